package com.renvaro.selfservice;

import com.renvaro.business.JobRegistry;
import com.renvaro.business.NamedSyncJob;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.UserSession;
import com.renvaro.services.context.ServiceContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sync job named "UserProperties". The constructor is private, and register() creates an instance
 * only when no job with that name is registered yet.
 */
public class UserPropertiesUpdater extends NamedSyncJob {
    private UserPropertiesUpdater() {
        super("UserProperties");
    }

    @Override
    public void handle(ServiceContext serviceContext) {
        // The refresh runs on its own single-use thread, so handle returns without waiting.
        // shutdown lets that thread end once its task is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new PropertiesSyncRunnable(serviceContext));
        executor.shutdown();

        // The context is registered here and again on the worker thread, so the two calls can
        // happen in either order.
        register(serviceContext);
    }

    public static void register() {
        if (!JobRegistry.getInstance().isRegistered("UserProperties")) {
            // The instance is not kept here. Creating it through the super constructor is assumed
            // to be what registers it.
            new UserPropertiesUpdater();
        }
    }

    private class PropertiesSyncRunnable implements Runnable {
        private ServiceContext serviceContext;

        PropertiesSyncRunnable(ServiceContext serviceContext) {
            this.serviceContext = serviceContext;
        }

        @Override
        public void run() {
            UserPropertiesUpdater.this.register(serviceContext);
            UserSession session = AuthManager.getInstance().getCurrentSession();
            try {
                // Without a current session there are no user properties to refresh.
                if (session != null) {
                    session.refreshUserProperties();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
}
