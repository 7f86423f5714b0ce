/*
 * Reads notifications from accessibility events instead of a notification listener. Each
 * notification-state event that carries a Notification from another app becomes a
 * NotificationInfo. The info is always appended to a pending list, and is also passed to the
 * listener while setActive(true) holds. The list grows until clearPending or cancelNotifications
 * removes entries, and getNotifications returns a shallow copy of it. refresh runs on connect and
 * sets the service info so that only notification events arrive.
 */
package com.app.free.studio.notifycation;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.os.Parcelable;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads notifications on systems without a notification listener service, from the accessibility
 * events that the system sends when one is posted.
 */
public class NotificationService extends AccessibilityService {
    private static NotificationService instance;
    private final List<NotificationInfo> notifications = new ArrayList<NotificationInfo>();
    private NotificationListener listener;
    private boolean active;

    public static NotificationService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        // Service info set in code replaces what the service's declared configuration asked for.
        // refresh can be called again to apply it.
        refresh();
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        listener = null;
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            return;
        }
        // Toasts send the same event without a Notification.
        Parcelable data = event.getParcelableData();
        if (!(data instanceof Notification) || event.getPackageName() == null) {
            return;
        }
        String packageName = event.getPackageName().toString();
        // This app's own notifications are skipped, the same as in the listener service.
        if (packageName.equals(getPackageName())) {
            return;
        }
        Notification n = (Notification) data;
        NotificationInfo info = NotificationInfo.create(this, packageName, n,
                n.when != 0 ? n.when : System.currentTimeMillis());
        // The info is appended even when it is delivered live, so the pending list also holds
        // notifications already passed to the listener until it is cleared.
        notifications.add(info);
        NotificationListener l = listener;
        if (active && l != null) {
            l.onNotificationPosted(info);
        }
    }

    @Override
    public void onInterrupt() {
    }

    public List<NotificationInfo> getNotifications() {
        // A copy is returned so that callers can iterate or keep it while new events append to the
        // list.
        return new ArrayList<NotificationInfo>(notifications);
    }

    /** Empties the list gathered while the lock was not showing, once the lock has taken it. */
    public void clearPending() {
        notifications.clear();
    }

    public void refresh() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // Events of this type that come closer together than 100 ms reach the service as the last
        // of them.
        info.notificationTimeout = 100;
        setServiceInfo(info);
    }

    public void setListener(NotificationListener listener) {
        this.listener = listener;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** An accessibility service can't cancel other apps' notifications: they are only dropped here. */
    public void cancelNotifications(List<NotificationInfo> list) {
        if (list != null) {
            // removeAll matches with equals, which NotificationInfo does not override, so only
            // these same objects are removed. The ones from getNotifications qualify, since that
            // copy is shallow.
            notifications.removeAll(list);
        }
    }
}
