package com.app.free.studio.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.app.free.studio.firefly.locker.R;
import com.app.free.studio.lockscreen.KeyguardService;

/**
 * The launcher activity: starts the lock service, asks for the overlay permission when it is
 * missing, and closes.
 */
public class LockScreenSettings extends Activity {
    /**
     * The built-in unlock sounds; unlock sound index n (1 to 10) plays ringResIds[n - 1].
     */
    public static int[] ringResIds = {R.raw.ring1, R.raw.ring2, R.raw.ring3, R.raw.ring4, R.raw.ring5,
            R.raw.ring6, R.raw.ring7, R.raw.ring8, R.raw.ring9, R.raw.ring10};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started on every launch, before the permission check, so the service runs even without
        // overlay access.
        startService(new Intent(this, KeyguardService.class));
        // Settings.canDrawOverlays exists only from API 23 on, so earlier versions skip the
        // prompt.
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }
        // Closes in every case; the permission screen, if opened, stands on its own.
        finish();
    }
}
