/*
 * Holds the device's API level, read once when the class is first loaded.
 */
package com.app.free.studio.quick.tool;

import android.os.Build;

public final class QuickToolConfig {
    public static final int sdkVersion = Build.VERSION.SDK_INT;

    private QuickToolConfig() {
    }
}
