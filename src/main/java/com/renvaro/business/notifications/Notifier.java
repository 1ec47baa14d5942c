/*
 * Posts the notifications that NotificationProvider objects build, and builds them for providers
 * from an icon, a title resource and a text. From Android 8.0 both steps use the one sync channel:
 * show creates it before each notify, since a notification sent to a channel that does not exist
 * is not shown there.
 */
package com.renvaro.business.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.NotificationProvider;
import com.renvaro.business.R;

/**
 * Shows the app's notifications through Android's NotificationManager, on the sync channel.
 */
public final class Notifier {
    /**
     * Shared by show, which creates the channel, and build, which posts to it.
     */
    private static final String CHANNEL_ID = "sync";

    private Notifier() {
    }

    /**
     * Shows the notification, in place of any shown before with the same id.
     */
    public static void show(int id, NotificationProvider provider) {
        Context context = AndroidContext.getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so calling
            // this on every show is allowed.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.business_sync_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(id, provider.getNotification());
    }

    static Notification build(Context context, int icon, int title, String text) {
        // The constructor taking a channel id exists only from Android 8.0; older versions use the
        // one without it.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        return builder.setSmallIcon(icon).setContentTitle(context.getString(title)).setContentText(text).build();
    }
}
