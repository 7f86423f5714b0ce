/*
 * Manages the full-screen lock window that is added through WindowManager. The constructor
 * prepares two sets of layout params: viewParams for the lock view and transparentParams with
 * alpha 0. show picks the window type by API level, inflates the lock layout into a FrameLayout
 * container when none exists, and adds the container. hide removes the container and drops the
 * views, so the next show inflates them again. The shown flag tracks whether the container is
 * attached, and synchronized methods keep show, hide and the callback consistent across threads.
 */
package com.app.free.studio.lockscreen;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.app.free.studio.firefly.locker.R;
import com.app.free.studio.libs.Native;
import com.app.free.studio.settings.FullSettings;
import com.app.free.studio.settings.TextSettings;
import com.app.free.studio.view.LockManagerView;

public final class LockOverlay {
    private FrameLayout container;
    private Native nativeHelper = new Native();
    /**
     * Fired and then cleared by hide or clearCallback, so each registered callback runs at most
     * once.
     */
    private OverlayCallback callback;
    private boolean newSdk;
    private boolean overlayPermissionNeeded;
    private View lockView;
    private View secondaryView;
    /**
     * True while the container is attached to the window manager.
     */
    private boolean shown;
    private boolean useSystemStatusBar;
    private WindowManager windowManager;
    private WindowManager.LayoutParams viewParams;
    private WindowManager.LayoutParams transparentParams;

    public interface OverlayCallback {
        void onOverlayHidden();
    }

    public LockOverlay(Context context) {
        this.overlayPermissionNeeded = Build.VERSION.SDK_INT >= 23;
        this.newSdk = Build.VERSION.SDK_INT >= 26;
        this.shown = false;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.viewParams = new WindowManager.LayoutParams();
        this.viewParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        this.viewParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.viewParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.transparentParams = new WindowManager.LayoutParams();
        this.transparentParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        this.transparentParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.transparentParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Alpha 0 makes the window invisible.
        this.transparentParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        this.transparentParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        this.transparentParams.alpha = 0.0f;
        this.viewParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        if (Native.getLegalSign().equals(LockPrefs.getStoredSign(context))) {
            this.viewParams.format = -3;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            // The windows extend into the display cutout.
            this.viewParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            this.transparentParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    @TargetApi(23)
    public final synchronized void show(Context context) {
        // Without overlay permission on API 23 and above, show returns quietly and shown stays
        // false.
        if (this.overlayPermissionNeeded && !Settings.canDrawOverlays(context)) {
            return;
        }
        // A second show while the window is attached only reapplies visibility; adding the same
        // container to WindowManager twice would throw.
        if (!this.shown) {
            this.useSystemStatusBar = LockPrefs.getBoolean(context, "key_use_system_status_bar", false);
            // On API 26 and above, unless the system status bar is kept, an activity is also
            // started: FullSettings on API 26 exactly and TextSettings above it.
            if (this.newSdk && !this.useSystemStatusBar) {
                Intent intent = new Intent(context, Build.VERSION.SDK_INT == 26 ? FullSettings.class : TextSettings.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
            }
            // lockView is null on the first show and after every hide, so the layout is inflated
            // each time the overlay is added again.
            if (this.lockView == null) {
                if (Build.VERSION.SDK_INT >= 19 && this.newSdk) {
                    // API 26 and above require this type in place of the older system window
                    // types.
                    this.viewParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    this.transparentParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    this.viewParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                    this.transparentParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                }
                // The window flags come from the native helper, and the helper method is chosen by
                // the system-status-bar preference.
                this.viewParams.flags = this.useSystemStatusBar ? this.nativeHelper.getRFlag2(context) : this.nativeHelper.getRFlag1(context);
                this.container = new FrameLayout(context);
                this.lockView = View.inflate(context, R.layout.activity_main, null);
                Native.getLegalSign().equals(LockPrefs.getStoredSign(context));
                this.viewParams.format = -3;
                LockManagerView lockManagerView = (LockManagerView) this.lockView.findViewById(R.id.lockview);
                // Gives the lock view a reference back to this overlay.
                lockManagerView.setLockOverlay(this);
                this.container.addView(this.lockView);
            }
            this.windowManager.addView(this.container, this.viewParams);
        }
        setVisibility(View.VISIBLE);
        this.shown = true;
    }

    /**
     * Fires the callback first, then removes the container only if it was attached. shown ends
     * false even when nothing was removed.
     */
    public final synchronized void hide() {
        try {
            if (this.callback != null) {
                this.callback.onOverlayHidden();
                this.callback = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.windowManager != null && this.shown) {
            this.windowManager.removeView(this.container);
            this.lockView = null;
            this.container = null;
            this.secondaryView = null;
        }
        this.shown = false;
    }

    /**
     * Fires and clears the callback like hide but leaves the window attached.
     */
    public final synchronized void clearCallback() {
        try {
            if (this.callback != null) {
                this.callback.onOverlayHidden();
                this.callback = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final synchronized boolean isShown() {
        return this.shown;
    }

    public final synchronized View getLockView() {
        return this.lockView;
    }

    public final synchronized void setCallback(OverlayCallback callback) {
        this.callback = callback;
    }

    /**
     * Skips views that are null, for example after hide; it is not synchronized, unlike most other
     * members.
     */
    public final void setVisibility(int visibility) {
        if (this.container != null) {
            this.container.setVisibility(visibility);
        }
        if (this.lockView != null) {
            this.lockView.setVisibility(visibility);
        }
    }

    /**
     * Maps a level of 0 to 255 onto 0.0 to 1.0, so 128 gives about 0.502. Any failure while
     * updating the layout is logged.
     */
    public final void setBrightness(int level) {
        try {
            this.viewParams.screenBrightness = level / 255.0f;
            this.windowManager.updateViewLayout(this.container, this.viewParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
