/*
 * Exposes a single method that returns an Android Notification.
 */
package com.renvaro.business;

import android.app.Notification;

public interface NotificationProvider
{
    Notification getNotification();
}
