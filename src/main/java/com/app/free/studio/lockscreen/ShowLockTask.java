/*
 * Posted by ScreenReceiver to show the lock on the handler's thread through showOrHideLock(true).
 */
package com.app.free.studio.lockscreen;

final class ShowLockTask implements Runnable {
    private KeyguardService service;

    ShowLockTask(KeyguardService keyguardService) {
        this.service = keyguardService;
    }

    @Override
    public final void run() {
        this.service.showOrHideLock(true);
    }
}
