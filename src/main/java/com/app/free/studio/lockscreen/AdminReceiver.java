package com.app.free.studio.lockscreen;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin (force-lock policy) that lets the lock screen call lockNow().
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
