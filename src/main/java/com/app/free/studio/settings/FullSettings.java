package com.app.free.studio.settings;

import android.app.Activity;

/**
 * Started beside the lock overlay on API 26 exactly. The lock window above it holds the focus; when
 * the focus comes back here the lock has gone, and the activity closes.
 */
public class FullSettings extends Activity {

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Any gain of focus closes it, so this window must not get focus while the lock is up.
        if (hasFocus) {
            finish();
        }
    }
}
