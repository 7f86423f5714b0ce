/*
 * Holds one notification in the form the lock screen shows it. create fills it from a package
 * name, a Notification and a post time: the app icon and label come from PackageManager, the title
 * and text from the extras or from a fallback, and the time is formatted. The cancel fields are
 * left for the caller to set.
 */
package com.app.free.studio.notifycation;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.format.DateFormat;

import java.util.Date;

public class NotificationInfo {
    public String packageName;
    public String title;
    public String text;
    public Drawable icon;
    public String time;
    public PendingIntent contentIntent;
    // What cancelling needs: the listener service's key (API 20+), or package, tag and id before.
    public String key;
    public String tag;
    public int id;

    static NotificationInfo create(Context context, String packageName, Notification n, long postTime) {
        NotificationInfo info = new NotificationInfo();
        info.packageName = packageName;
        PackageManager pm = context.getPackageManager();
        CharSequence label = null;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            info.icon = pm.getApplicationIcon(ai);
            label = pm.getApplicationLabel(ai);
        } catch (PackageManager.NameNotFoundException e) {
            info.icon = pm.getDefaultActivityIcon();
        }
        // Notification.extras exists from API 19. The title and text are null when the
        // notification doesn't set them.
        if (Build.VERSION.SDK_INT >= 19 && n.extras != null) {
            info.title = asString(n.extras.getCharSequence(Notification.EXTRA_TITLE));
            info.text = asString(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        } else {
            // Before API 19 a notification has no title or text extras: the app's name and the
            // ticker text stand in.
            info.title = asString(label);
            info.text = asString(n.tickerText);
        }
        // The time is formatted by the user's 12- or 24-hour setting and shows the time only, no
        // date.
        info.time = DateFormat.getTimeFormat(context).format(new Date(postTime));
        info.contentIntent = n.contentIntent;
        return info;
    }

    private static String asString(CharSequence cs) {
        return cs != null ? cs.toString() : null;
    }
}
