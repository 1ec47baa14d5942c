package com.renvaro.business;

import com.renvaro.business.request.AcknowledgeNotification;
import com.renvaro.business.request.RequestManager;
import com.renvaro.services.context.ServiceContext;

import java.util.UUID;

/**
 * A job that handles the server's notifications of one type, its name. Creating a job registers
 * it in the JobRegistry.
 */
public abstract class NamedSyncJob implements ServiceEventListener {

    private final String name;
    private UUID lastRegistered;

    protected NamedSyncJob(String name) {
        this.name = name;
        // The job is known to the registry as soon as it exists; a later job with the same name
        // takes its place there.
        JobRegistry.getInstance().register(this);
    }

    public String getName() {
        return name;
    }

    @Override
    public void onServiceEvent(ServiceContext context) {
        handle(context);
    }

    public abstract void handle(ServiceContext context);

    /** Acknowledges the notification to the server, once however often it is called. */
    protected void register(ServiceContext context) {
        synchronized (this) {
            // Only the last id is remembered, so an id seen again after a different one is
            // acknowledged again.
            if (context.getId().equals(lastRegistered)) {
                return;
            }
            lastRegistered = context.getId();
        }
        // The request is sent outside the lock, so a slow request does not block another thread
        // calling register.
        RequestManager.Instance.execute(new AcknowledgeNotification(context));
    }
}
