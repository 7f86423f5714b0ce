package com.app.free.studio.crop.util;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import com.app.free.studio.lockscreen.KeyguardService;

/**
 * Finds the foreground app from the usage-stats events (needs the usage access grant).
 */
public final class ForegroundApp {
    private ForegroundApp() {
    }

    /**
     * The package most recently moved to the foreground in the last day, or "" when the
     * service is not running, nothing is found, or the query fails.
     */
    public static String getForegroundPackage() {
        // The service is the Context used to reach the usage-stats manager. Without it, or below
        // API 22, the answer is "".
        KeyguardService service = KeyguardService.getInstance();
        if (Build.VERSION.SDK_INT < 22 || service == null || !KeyguardService.isRunning()) {
            return "";
        }
        try {
            UsageStatsManager manager = (UsageStatsManager) service.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            // A day back, so that an app the user has stayed in for long is still found.
            UsageEvents events = manager.queryEvents(now - 86400000L, now);
            UsageEvents.Event event = new UsageEvents.Event();
            String packageName = "";
            long latest = 0;
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                // With equal timestamps, the later event in the stream wins.
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND && event.getTimeStamp() >= latest) {
                    latest = event.getTimeStamp();
                    packageName = event.getPackageName();
                }
            }
            return packageName;
        } catch (Exception e) {
            return "";
        }
    }
}
