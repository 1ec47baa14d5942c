package com.renvaro.business.notifications;

import android.app.Notification;
import android.content.Context;

import com.renvaro.business.NotificationProvider;
import com.renvaro.business.R;

/**
 * Tells the user that the tasks could not be brought up to date, and why.
 */
public class FailedNotification implements NotificationProvider {
    private final Context context;
    private final String message;

    public FailedNotification(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public Notification getNotification() {
        // Shows the given message as the text, under the fixed failed title and icon.
        return Notifier.build(context, R.drawable.ic_sync_failed, R.string.business_sync_failed, message);
    }
}
