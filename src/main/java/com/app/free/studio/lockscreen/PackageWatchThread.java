/*
 * Keeps the lock down while the user stays in one of the service's watched packages. After a
 * one-second pause it polls every 200 ms and reads the foreground package in a way chosen by API
 * level. When that package is not in watchedPackages, or the list is null, it sets isShowWindow
 * and posts showLockIfAllowed(false) to the service's handler. Setting the flag also ends the
 * loop.
 */
package com.app.free.studio.lockscreen;

import android.app.ActivityManager;
import android.os.Build;

import com.app.free.studio.crop.util.ForegroundApp;

import java.util.Iterator;

// Polls the foreground app until it is no longer one of the watched packages
final class PackageWatchThread extends Thread {
    final KeyguardService service;

    PackageWatchThread(KeyguardService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        try {
            // Gives the watched app time to reach the foreground before the first check.
            sleep(1000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        while (!this.service.isShowWindow) {
            try {
                sleep(200L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (this.service.watchedPackages != null) {
                String foregroundPackage = "";
                if (Build.VERSION.SDK_INT >= 22) {
                    foregroundPackage = ForegroundApp.getForegroundPackage();
                } else if (Build.VERSION.SDK_INT >= 21) {
                    Iterator<ActivityManager.RunningAppProcessInfo> iterator = this.service.activityManager.getRunningAppProcesses().iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        ActivityManager.RunningAppProcessInfo info = iterator.next();
                        // Unlike ForegroundWatchThread, this path also requires
                        // IMPORTANCE_FOREGROUND. If no process qualifies, the package stays "" and
                        // counts as not watched.
                        if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && info.pkgList.length == 1) {
                            foregroundPackage = info.pkgList[0];
                            break;
                        }
                    }
                } else {
                    foregroundPackage = this.service.activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
                }
                Iterator<String> packages = this.service.watchedPackages.iterator();
                // Linear search: with the list [a, b] and c in the foreground, notWatched stays
                // true and the lock is scheduled.
                boolean notWatched = true;
                while (true) {
                    if (!packages.hasNext()) {
                        break;
                    } else if (packages.next().equals(foregroundPackage)) {
                        notWatched = false;
                        break;
                    }
                }
                if (notWatched) {
                    this.service.isShowWindow = true;
                }
            } else {
                this.service.isShowWindow = true;
            }
            // Posts whenever the flag is true here, including when another part of the service set
            // it during the sleep; the loop then exits.
            if (this.service.isShowWindow) {
                this.service.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        PackageWatchThread.this.service.showLockIfAllowed(false);
                    }
                });
            }
        }
    }
}
