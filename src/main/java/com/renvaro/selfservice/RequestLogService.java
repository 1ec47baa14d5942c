/*
 * Registered under the name "RequestLog": each handle call hands a RequestLogTask to a new
 * single-thread executor and then registers the job again. The task syncs data, flushes the log,
 * syncs once more and ignores any failure. start creates the job only when none is registered
 * under that name.
 */
package com.renvaro.selfservice;

import com.renvaro.business.DataSync;
import com.renvaro.business.JobRegistry;
import com.renvaro.business.NamedSyncJob;
import com.renvaro.logging.Logger;
import com.renvaro.services.context.ServiceContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestLogService extends NamedSyncJob
{
    private class RequestLogTask implements Runnable
    {
        RequestLogTask(ServiceContext request) {
            this.request = request;
        }
        private ServiceContext request;

        @Override
        public void run() {
            RequestLogService.this.register(request);

            // Every Throwable is swallowed, so a failed sync or flush never reaches the executor
            // thread.
            try {
                DataSync.sync();
                Logger.flush();
                DataSync.sync();
            } catch (Throwable e) {

            }
        }
    }

    private RequestLogService() {
        super("RequestLog");
    }

    @Override
    public void handle(ServiceContext request)
    {
        //  Ensure we do these jobs on a separate thread!
        ExecutorService executorService =
                Executors.newSingleThreadExecutor();
        executorService.execute(new RequestLogTask(request));
        // shutdown lets the queued task finish and then ends the thread. handle does not wait for
        // it.
        executorService.shutdown();
        register(request);
    }

    public static void start() {

        if (!JobRegistry.getInstance().isRegistered("RequestLog")) {
            new RequestLogService();
        }
    }
}
