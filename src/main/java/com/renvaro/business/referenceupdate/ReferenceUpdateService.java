package com.renvaro.business.referenceupdate;

import com.renvaro.business.request.DownloadReferenceData;
import com.renvaro.business.request.DownloadReferenceDataBlock;
import com.renvaro.business.request.RequestManager;
import com.renvaro.business.request.RequestReferenceDataUpdate;
import com.renvaro.business.request.ServiceRequest;
import com.renvaro.common.ListenerDispatcher;
import com.renvaro.common.ValueEvent;
import com.renvaro.core.FileLocator;
import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;
import com.renvaro.services.referencedata.ReferenceDataItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Brings the reference data on the device (the form files among it) up to date: asks the
 * Reference Data service which items are new or newer than the versions held here, downloads
 * each, whole or in blocks, into the folder FileLocator looks in, and tells its listeners the
 * progress, the result and, when items changed, the update.
 */
public class ReferenceUpdateService
{
    /**
     * Items larger than this come down in blocks of this size.
     */
    private static final int BLOCK_SIZE = 64 * 1024;

    /**
     * Each notifier calls its listeners on the thread running update.
     */
    private final ListenerDispatcher<DataUpdateListener, ValueEvent<UpdateProgress>> progressNotifier =
            new ListenerDispatcher<DataUpdateListener, ValueEvent<UpdateProgress>>() {
                @Override
                protected void dispatch(DataUpdateListener listener, ValueEvent<UpdateProgress> event) {
                    listener.onDataUpdate(event);
                }
            };
    private final ListenerDispatcher<UpdateFinishedListener, UpdateResult> finishedNotifier =
            new ListenerDispatcher<UpdateFinishedListener, UpdateResult>() {
                @Override
                protected void dispatch(UpdateFinishedListener listener, UpdateResult result) {
                    listener.onUpdateFinished(result);
                }
            };
    private final ListenerDispatcher<ReferenceUpdateListener, ReferenceUpdateEvent> updateNotifier =
            new ListenerDispatcher<ReferenceUpdateListener, ReferenceUpdateEvent>() {
                @Override
                protected void dispatch(ReferenceUpdateListener listener, ReferenceUpdateEvent event) {
                    listener.onReferenceUpdate(event);
                }
            };

    public void addListener(DataUpdateListener listener)
    {
        progressNotifier.addListener(listener);
    }

    public void removeListener(DataUpdateListener listener)
    {
        progressNotifier.removeListener(listener);
    }

    public void addListener(UpdateFinishedListener listener)
    {
        finishedNotifier.addListener(listener);
    }

    public void removeListener(UpdateFinishedListener listener)
    {
        finishedNotifier.removeListener(listener);
    }

    public void addListener(ReferenceUpdateListener listener)
    {
        updateNotifier.addListener(listener);
    }

    /**
     * Runs one update on the calling thread; the listeners hear it on that thread too.
     */
    public synchronized UpdateResult update()
    {
        // Counts the items written; it stays correct if a later item throws.
        UpdateResult result;
        int done = 0;
        try {
            List<ReferenceDataItem> changed = findChangedItems();
            // The total is known before any download, because findChangedItems asks the service
            // about every item first.
            progressNotifier.dispatch(new ValueEvent<>(this, new UpdateProgress(null, changed.size())));
            for (ReferenceDataItem item : changed) {
                download(item);
                done++;
                progressNotifier.dispatch(new ValueEvent<>(this, new UpdateProgress(done, changed.size())));
            }
            // NoChanges only when the service named nothing; Failed replaces either result if
            // anything throws.
            result = changed.isEmpty() ? UpdateResult.NoChanges : UpdateResult.Updated;
        } catch (Exception e) {
            Logger.log(LogLevel.Error, e, "Reference data update failed");
            result = UpdateResult.Failed;
        }
        // Items written before a failure stay in place, so listeners hear of them even when the
        // result is Failed.
        if (done > 0) {
            updateNotifier.dispatch(new ReferenceUpdateEvent(this));
        }
        finishedNotifier.dispatch(result);
        return result;
    }

    /**
     * The service names one new or newer item at a time; each is added to the versions held, so
     * the next question names the next.
     */
    private List<ReferenceDataItem> findChangedItems() throws Exception
    {
        List<ReferenceDataItem> held = new ArrayList<>();
        File[] files = FileLocator.getFormDirectory().listFiles();
        if (files != null) {
            for (File file : files) {
                String version = FileLocator.getFileVersion(file.getName());
                if (version != null) {
                    // A version that is not a whole number throws here, and the update ends as
                    // Failed.
                    held.add(new ReferenceDataItem(file.getName(), null, Integer.parseInt(version), (int) file.length()));
                }
            }
        }
        List<ReferenceDataItem> changed = new ArrayList<>();
        // Each item the service names joins the list sent next, so the loop ends only when the
        // service names none.
        while (true) {
            RequestReferenceDataUpdate request = execute(new RequestReferenceDataUpdate(held));
            ReferenceDataItem item = request.getResult();
            if (item == null) {
                return changed;
            }
            changed.add(item);
            held.add(item);
        }
    }

    private void download(ReferenceDataItem item) throws Exception
    {
        // The whole item is fetched before the file is written, so a failed download leaves the
        // version held before in place.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // 64 KiB is 65536 bytes. An item of 150000 bytes comes in blocks at offsets 0, 65536 and
        // 131072, with lengths 65536, 65536 and 18928; an item of exactly 65536 bytes comes whole.
        if (item.getSize() <= BLOCK_SIZE) {
            content.write(data(execute(new DownloadReferenceData(item.getName())).getData(), item));
        } else {
            for (int offset = 0; offset < item.getSize(); offset += BLOCK_SIZE) {
                DownloadReferenceDataBlock block = new DownloadReferenceDataBlock(item.getName());
                block.setOffset(offset);
                block.setLength(Math.min(BLOCK_SIZE, item.getSize() - offset));
                content.write(data(execute(block).getData(), item));
            }
        }
        OutputStream out = new FileOutputStream(new File(FileLocator.getFormDirectory(), item.getName()));
        try {
            content.writeTo(out);
        } finally {
            out.close();
        }
        // Set only after the file is written, so an item whose write throws keeps the version held
        // before.
        FileLocator.setFileVersion(item.getName(), String.valueOf(item.getVersion()));
    }

    private static byte[] data(byte[] data, ReferenceDataItem item) throws IOException
    {
        // A request that reports success with no bytes still fails the whole update.
        if (data == null) {
            throw new IOException("No data came for reference data item " + item.getName());
        }
        return data;
    }

    private static <T extends ServiceRequest> T execute(T request) throws Exception
    {
        RequestManager.Instance.execute(request);
        if (!request.isSuccessful()) {
            Throwable error = request.getError();
            // Errors that are not Exceptions are wrapped, with the request's description as the
            // message, so update's catch sees every failure.
            throw error instanceof Exception ? (Exception) error : new IOException(request.getDescription(), error);
        }
        return request;
    }
}
