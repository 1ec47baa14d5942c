package com.renvaro.services.notification;

import com.renvaro.services.context.ServiceContext;

/**
 * The answer to a wait for a notification: how the wait ended, and the notification where one
 * is pending.
 */
public class NotificationResponse {

    private final NotificationStatus status;
    private final ServiceContext notification;

    /**
     * notification is null wherever the answer holds no "notification" object.
     */
    public NotificationResponse(NotificationStatus status, ServiceContext notification) {
        this.status = status;
        this.notification = notification;
    }

    public NotificationStatus getStatus() {
        return status;
    }

    public ServiceContext getNotification() {
        return notification;
    }
}
