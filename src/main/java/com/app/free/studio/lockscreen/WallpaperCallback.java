/*
 * Operations on a wallpaper view: pause and resume rendering, switch active or idle, take touches,
 * show or hide, and hold a LockManagerView.
 */
package com.app.free.studio.lockscreen;

import android.view.MotionEvent;

import com.app.free.studio.view.LockManagerView;

/**
 * What LockManagerView drives on the live wallpaper.
 */
public interface WallpaperCallback {
    void pauseRendering();

    void resumeRendering();

    void setLockManagerView(LockManagerView view);

    void setActive(boolean active);

    void handleTouch(MotionEvent event);

    void setWallpaperVisibility(int visibility);
}
