package com.renvaro.business.notifications;

import android.app.Notification;
import android.content.Context;

import com.renvaro.business.NotificationProvider;
import com.renvaro.business.R;

/**
 * Tells the user that some tasks could not be brought up to date, and why.
 */
public class PartialFailureNotification implements NotificationProvider {
    private final Context context;
    private final String message;

    public PartialFailureNotification(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public Notification getNotification() {
        // Shows the given message as the text, under the fixed partial-failure title and icon.
        return Notifier.build(context, R.drawable.ic_sync_partial, R.string.business_sync_partial, message);
    }
}
