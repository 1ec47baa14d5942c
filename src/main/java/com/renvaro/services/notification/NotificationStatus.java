package com.renvaro.services.notification;

/**
 * How a wait for a notification ended.
 */
public enum NotificationStatus {
    /**
     * The names must match the status strings of the service exactly, because valueOf is
     * case-sensitive.
     */
    ItemPending,
    NoItem,
    CancelledWait
}
