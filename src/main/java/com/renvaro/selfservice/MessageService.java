/*
 * Registered under the name "Message": each handle call refreshes the message store and then
 * registers the job again with the request. start creates the job only when none is registered
 * under that name.
 */
package com.renvaro.selfservice;

import com.renvaro.business.JobRegistry;
import com.renvaro.business.NamedSyncJob;
import com.renvaro.business.messaging.MessageStore;
import com.renvaro.services.context.ServiceContext;

public class MessageService extends NamedSyncJob
{
    private MessageService() {
        super("Message");
    }

    @Override
    public void handle(ServiceContext request) {

        MessageStore.Instance.refresh();
        register(request);
    }

    public static void start() {

        if (!JobRegistry.getInstance().isRegistered("Message")) {
            new MessageService();
        }
    }
}
