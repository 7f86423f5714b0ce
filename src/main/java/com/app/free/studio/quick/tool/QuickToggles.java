/*
 * Wraps the system switches the quick tools flip: Wi-Fi and Bluetooth go through their managers,
 * the ringer through AudioManager, and auto-rotate and brightness through Settings.System. Each
 * setter prints and swallows a SecurityException, so a missing permission leaves the state
 * unchanged instead of crashing the caller. The matching getters read the same source back.
 */
package com.app.free.studio.quick.tool;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

/** The quick-tools switches, on the system's own managers and settings. */
public final class QuickToggles {

    private QuickToggles() {
    }

    public static void setWifiEnabled(Context context, boolean enabled) {
        try {
            // The Wi-Fi service is looked up on the application context; a null manager makes the
            // call do nothing.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                wm.setWifiEnabled(enabled);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm != null && wm.isWifiEnabled();
    }

    public static void setBluetoothEnabled(boolean enabled) {
        // Without a default adapter the device has no Bluetooth, so there is nothing to switch.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        try {
            if (enabled) {
                adapter.enable();
            } else {
                adapter.disable();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // A missing adapter and a refused read both report Bluetooth as off.
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }

    public static void setRingerMode(Context context, int mode) {
        try {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(mode);
        } catch (SecurityException e) {
            // Leaving or entering silent mode needs Do Not Disturb access on API 24+.
            e.printStackTrace();
        }
    }

    public static boolean isMuted(Context context) {
        // Vibrate and silent both count as muted; only RINGER_MODE_NORMAL reads as not muted.
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode()
                != AudioManager.RINGER_MODE_NORMAL;
    }

    public static void setAutoRotate(Context context, boolean enabled) {
        try {
            // The setting stores 1 for on and 0 for off.
            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,
                    enabled ? 1 : 0);
        } catch (SecurityException e) {
            // API 23+ refuses without the user's write-settings grant.
            e.printStackTrace();
        }
    }

    public static boolean isAutoRotateEnabled(Context context) {
        // An absent setting reads as 0, so auto-rotate is reported as off.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static int getBrightness(Context context) {
        // Returns the raw system value; 128 comes back only when the setting is absent.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
    }
}
