/*
 * Receives one call for each notification posted by another app, already converted to a
 * NotificationInfo.
 */
package com.app.free.studio.notifycation;

public interface NotificationListener {
    void onNotificationPosted(NotificationInfo info);
}
