/*
 * Reads notifications through the system notification listener from API 18. A static instance is
 * set on create and on connect and cleared on disconnect or destroy, so callers find the live
 * service through getInstance. getNotifications snapshots the active notifications,
 * onNotificationPosted forwards each new one to the single listener, and cancelNotifications
 * removes them from the status bar. Every path skips this app's own notifications and converts
 * through toInfo.
 */
package com.app.free.studio.notifycation;

import android.annotation.TargetApi;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationListenerServiceImp extends NotificationListenerService {
    private static NotificationListenerServiceImp instance;
    private NotificationListener listener;

    public static NotificationListenerServiceImp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        instance = this;
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        // The instance is cleared only if it still points here, so a newer instance set in the
        // meantime is kept.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        listener = null;
        super.onDestroy();
    }

    public void setListener(NotificationListener listener) {
        this.listener = listener;
    }

    public List<NotificationInfo> getNotifications() {
        List<NotificationInfo> list = new ArrayList<NotificationInfo>();
        StatusBarNotification[] active = getActiveNotifications();
        if (active != null) {
            for (StatusBarNotification sbn : active) {
                // The app's own notifications, such as the ongoing one from
                // LockPrefs.buildNotification, are left out.
                if (!getPackageName().equals(sbn.getPackageName())) {
                    list.add(toInfo(sbn));
                }
            }
        }
        return list;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The listener is read once, so a setListener(null) or onDestroy between the check and the
        // call cannot make it null.
        NotificationListener l = listener;
        if (l != null && !getPackageName().equals(sbn.getPackageName())) {
            l.onNotificationPosted(toInfo(sbn));
        }
    }

    public void cancelNotifications(List<NotificationInfo> list) {
        if (list == null) {
            return;
        }
        for (NotificationInfo info : list) {
            // cancelNotification(key) exists from API 21. On API 20 key is set, but the
            // package/tag/id form is still used.
            if (Build.VERSION.SDK_INT >= 21) {
                cancelNotification(info.key);
            } else {
                cancelNotification(info.packageName, info.tag, info.id);
            }
        }
    }

    private NotificationInfo toInfo(StatusBarNotification sbn) {
        NotificationInfo info = NotificationInfo.create(this, sbn.getPackageName(), sbn.getNotification(),
                sbn.getPostTime());
        info.tag = sbn.getTag();
        info.id = sbn.getId();
        // getKey exists from API 20. Below it key stays null and only tag and id are filled.
        if (Build.VERSION.SDK_INT >= 20) {
            info.key = sbn.getKey();
        }
        return info;
    }
}
