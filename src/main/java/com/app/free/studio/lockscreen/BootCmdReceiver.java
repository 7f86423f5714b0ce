/*
 * Starts KeyguardService for exactly two broadcasts: boot completion, and the lock action, which
 * adds the re-check extra. Every other action returns early, and nothing starts while the lock
 * preference is off.
 */
package com.app.free.studio.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts KeyguardService after boot, and with the re-check extra when the lock alarm fires.
 */
public class BootCmdReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Intent service = new Intent(context, KeyguardService.class);
        // The extra is put before the enabled check, so both actions share the start path below.
        if ("com.app.free.studio.lockscreen.lock".equals(action)) {
            service.putExtra("extra_rechek_lock", true);
        } else if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            return;
        }
        if (LockPrefs.isLockEnabled(context)) {
            // From API 26 a service started from the background must go through
            // startForegroundService and then call startForeground within a few seconds.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
        }
    }
}
