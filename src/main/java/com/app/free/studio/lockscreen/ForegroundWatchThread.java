/*
 * Runs after the lock overlay is hidden because a listed broadcast arrived. About half a second
 * later it records the package in the foreground, then polls every 500 ms until the service's
 * isShowWindow flag turns true. When the polled package differs from the recorded one, it sets the
 * flag and posts showOrHideLock(true) to the service's handler, so the overlay is shown on the
 * handler's thread and not on this worker thread. The API level picks one of three ways to read
 * the foreground package.
 */
package com.app.free.studio.lockscreen;

import android.app.ActivityManager;
import android.os.Build;

import com.app.free.studio.crop.util.ForegroundApp;

import java.util.Iterator;

// Waits until the foreground app changes, then shows the lock again
final class ForegroundWatchThread extends Thread {
    /**
     * Shared with the service: this thread reads and writes its isShowWindow flag and uses its
     * activityManager and handler.
     */
    final KeyguardService service;

    ForegroundWatchThread(KeyguardService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        try {
            // Lets the foreground switch settle before the starting package is recorded; an
            // interrupt is only logged and the thread continues.
            sleep(500L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String startPackage = "";
        if (Build.VERSION.SDK_INT >= 22) {
            startPackage = ForegroundApp.getForegroundPackage();
        } else if (Build.VERSION.SDK_INT >= 21) {
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = this.service.activityManager.getRunningAppProcesses().iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                ActivityManager.RunningAppProcessInfo info = iterator.next();
                // Takes the first listed process that holds exactly one package and skips
                // processes that share several. If none qualifies, startPackage stays "".
                if (info.pkgList.length == 1) {
                    startPackage = info.pkgList[0];
                    break;
                }
            }
        } else {
            startPackage = this.service.activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
        }
        // The loop ends once isShowWindow becomes true, whether it is set below or elsewhere in
        // the service.
        while (!this.service.isShowWindow) {
            try {
                sleep(500L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String currentPackage = "";
            if (Build.VERSION.SDK_INT >= 22) {
                currentPackage = ForegroundApp.getForegroundPackage();
            } else if (Build.VERSION.SDK_INT >= 21) {
                Iterator<ActivityManager.RunningAppProcessInfo> iterator = this.service.activityManager.getRunningAppProcesses().iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    ActivityManager.RunningAppProcessInfo info = iterator.next();
                    if (info.pkgList.length == 1) {
                        currentPackage = info.pkgList[0];
                        break;
                    }
                }
            } else {
                currentPackage = this.service.activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
            }
            // Setting the flag before posting ends the loop after this pass, so one package change
            // posts one show.
            if (!startPackage.equals(currentPackage)) {
                this.service.isShowWindow = true;
                this.service.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        ForegroundWatchThread.this.service.showOrHideLock(true);
                    }
                });
            }
        }
    }
}
