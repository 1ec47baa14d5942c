/*
 * Walks the log directory and sends every .log file, then every file in each task folder under
 * Attachments, one request per file through the shared RequestManager. send deletes a file only
 * when its request succeeded, so a file whose request failed stays for the next sync.
 */
package com.renvaro.business;

import com.renvaro.business.request.RequestManager;
import com.renvaro.business.request.ServiceRequest;
import com.renvaro.business.request.UploadLog;
import com.renvaro.business.request.UploadLogAttachment;
import com.renvaro.logging.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Sends what waits on the device: the logs that Logger.flush() closed, and the files kept for a
 * task under Logs/Attachments/&lt;task id&gt;/. A file is deleted once it has been sent.
 */
public final class DataSync {

    private DataSync() {
    }

    public static void sync() throws IOException {
        File logDirectory = Logger.getLogDirectory();
        File[] logs = logDirectory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(".log");
            }
        });
        for (File log : logs) {
            // The file name without its suffix names the log: "a.log" gives "a".
            String logId = log.getName().substring(0, log.getName().length() - ".log".length());
            send(new UploadLog(logId, log.getName(), Files.readAllBytes(log.toPath())), log);
        }

        // listFiles yields null when Attachments does not exist, which is read as no tasks.
        File[] tasks = new File(logDirectory, "Attachments").listFiles();
        for (File task : tasks == null ? new File[0] : tasks) {
            for (File attachment : task.listFiles()) {
                send(new UploadLogAttachment(task.getName(), attachment.getPath(), Files.readAllBytes(attachment.toPath())), attachment);
            }
        }
    }

    private static void send(ServiceRequest request, File file) {
        RequestManager.Instance.execute(request);
        if (request.isSuccessful()) {
            file.delete();
        }
    }
}
