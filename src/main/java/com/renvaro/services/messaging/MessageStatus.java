package com.renvaro.services.messaging;

/**
 * The state of a message: received and not yet read, read, or deleted.
 */
public enum MessageStatus {
    /**
     * The names must match the status strings the service sends, because the client reads them
     * with valueOf.
     */
    Received,
    Read,
    Deleted
}
