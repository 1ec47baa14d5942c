package com.renvaro.business;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The sync jobs of the app by name; each job registers itself when it is created, and subscribes
 * to the notifications of its name on each notification monitor handed to subscribe().
 */
public final class JobRegistry {

    private static final JobRegistry instance = new JobRegistry();

    /**
     * Insertion order is kept, so monitors get jobs in creation order. A job with an existing name
     * replaces the earlier one in its place.
     */
    private final Map<String, NamedSyncJob> jobs = new LinkedHashMap<String, NamedSyncJob>();

    private JobRegistry() {
    }

    public static JobRegistry getInstance() {
        return instance;
    }

    public synchronized boolean isRegistered(String name) {
        return jobs.containsKey(name);
    }

    synchronized void register(NamedSyncJob job) {
        jobs.put(job.getName(), job);
    }

    public synchronized void subscribe(NotificationMonitor monitor) {
        for (NamedSyncJob job : jobs.values()) {
            // Names that already have a subscriber are skipped, so subscribing a monitor twice
            // adds nothing.
            if (!monitor.hasSubscriber(job.getName())) {
                monitor.addSubscriber(job, job.getName());
            }
        }
    }
}
