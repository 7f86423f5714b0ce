package com.app.free.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.app.free.studio.lockscreen.KeyguardService;
import com.app.free.studio.view.LockManagerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/**
 * Plays the device for the tests: the user's overlay grant, the started and bound KeyguardService,
 * the screen, broadcasts, the main looper and touches.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LockTestBase {
    /**
     * Set again before every test. `service` stays null until startService or showLock runs.
     */
    protected Application app;
    protected KeyguardService service;

    @Before
    public void grantOverlay() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with the overlay permission already granted.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Callers must commit() the editor, and must do so before the lock is shown if it is to see
     * the values.
     */
    protected SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    /** Starts KeyguardService as Android does and lets the lock view bind to it. */
    protected KeyguardService startService(Intent intent) {
        // create() and then one start with flags 0 and startId 1, as the system would do. The
        // onBind result is registered so that a bindService for the component gets this binder.
        service = Robolectric.buildService(KeyguardService.class, intent).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, KeyguardService.class),
                service.onBind(intent));
        idle();
        return service;
    }

    /** Sends SCREEN_ON or SCREEN_OFF too, when the state changes. */
    protected void setScreenOn(boolean on) {
        // Does not idle the looper; callers idle after it.
        shadowOf((PowerManager) app.getSystemService(PowerManager.class)).turnScreenOn(on);
    }

    protected void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    /** The screen goes off, the lock shows, and the user wakes the screen. */
    protected LockManagerView showLock() {
        // Only the first call in a test starts the service. Later calls reuse it.
        if (service == null) {
            startService(new Intent(app, KeyguardService.class));
        }
        // Idling between the off and the on lets each change be handled on its own.
        setScreenOn(false);
        idle();
        setScreenOn(true);
        idle();
        return lockView();
    }

    /**
     * Only valid after `service` is set.
     */
    protected LockManagerView lockView() {
        return (LockManagerView) service.getOverlay().getLockView();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike idle(), this moves the clock forward, so delayed posts also run.
     */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger pressed at (x0, y0), moved in steps to (x1, y1) and lifted. */
    protected static void drag(View view, float x0, float y0, float x1, float y1, int steps) {
        // The uptime clock is the one idleFor advances. Events are 10 ms apart: with 20 steps the
        // moves fall at +10…+200 ms and the up at +210 ms. With steps ≤ 0 there is only a down and
        // an up.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= steps; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * steps + 10, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }
}
