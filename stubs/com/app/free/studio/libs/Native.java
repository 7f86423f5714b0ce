// A stand-in in stubs/ for the app's native library libstudio.so, which can't be had. The signature
// the library hides is unknown and is not made up: the two sign methods return a fresh random UUID
// on every call, so they never equal or prefix anything the project stores and the checks never pass.
package com.app.free.studio.libs;

import android.content.Context;
import android.view.WindowManager;

import java.util.UUID;

public class Native {
    public static String getLegalSign() {
        return UUID.randomUUID().toString();
    }

    public static String getRealTime() {
        return UUID.randomUUID().toString();
    }

    /**
     * Lock window flags, full screen over the status bar.
     */
    public int getRFlag1(Context context) {
        return WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
    }

    /**
     * Lock window flags that keep the system status bar.
     */
    public int getRFlag2(Context context) {
        return WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
    }
}
