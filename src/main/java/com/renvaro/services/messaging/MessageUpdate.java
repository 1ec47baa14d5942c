package com.renvaro.services.messaging;

import java.util.UUID;

/**
 * The state of one message, as the device knows it or as the Messaging service reports a change.
 */
public class MessageUpdate {

    private final UUID id;
    private final MessageStatus status;

    /**
     * This carries the device's own list into getMessageUpdates and the service's answer back out,
     * where Deleted marks messages the service no longer has.
     */
    public MessageUpdate(UUID id, MessageStatus status) {
        this.id = id;
        this.status = status;
    }

    public UUID getId() {
        return id;
    }

    public MessageStatus getStatus() {
        return status;
    }
}
