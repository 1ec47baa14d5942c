package com.renvaro.business.notifications;

import android.app.Notification;
import android.content.Context;

import com.renvaro.business.NotificationProvider;
import com.renvaro.business.R;

/**
 * Tells the user that the tasks on the device have been brought up to date.
 */
public class SyncNotification implements NotificationProvider {
    private final Context context;

    public SyncNotification(Context context) {
        this.context = context;
    }

    @Override
    public Notification getNotification() {
        // Both title and text come from resources; nothing here varies between syncs.
        return Notifier.build(context, R.drawable.ic_sync_done, R.string.business_sync_done, context.getString(R.string.business_sync_done_text));
    }
}
