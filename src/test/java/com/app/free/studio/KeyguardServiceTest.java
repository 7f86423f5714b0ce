/*
 * Drives KeyguardService under Robolectric through screen, call, preference, broadcast,
 * usage-stats and process changes, and checks when the lock overlay shows and hides. Each test
 * sets preferences through prefs() and shadow system services, starts or feeds the service,
 * advances the main looper with idle or idleFor, and reads the result through locked() or the
 * service's shadow. The watch tests poll with waitLocked, which sleeps in real time between looper
 * idles. Tests that lower Build.VERSION.SDK_INT set it back to 35 in a finally block.
 */
package com.app.free.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.app.free.studio.firefly.locker.R;
import com.app.free.studio.lockscreen.KeyguardService;
import com.app.free.studio.lockscreen.LockPrefs;
import com.app.free.studio.settings.LockScreenSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class KeyguardServiceTest extends LockTestBase {
    /**
     * Usage events are stamped from 30 s in the past, and each added event takes the next
     * millisecond, so they stay in order and before the current time.
     */
    private long eventTime = System.currentTimeMillis() - 30000;

    private Intent keyguard() {
        return new Intent(app, KeyguardService.class);
    }

    /** The lock window is attached and visible. */
    private boolean locked() {
        // A lock view that is missing, detached or under a hidden parent counts as unlocked.
        View view = service.getOverlay().getLockView();
        return view != null && view.isShown();
    }

    /** The screen turns from on to off; the power manager broadcasts each change itself. */
    private void screenOff() {
        // Turning the screen on first makes the following off a real change.
        setScreenOn(true);
        setScreenOn(false);
        idle();
    }

    /** Hands the service the intent that app code last started it with, as Android would. */
    private void deliverStarted() {
        // getNextStartedService also removes that intent from the shadow's record, so each call
        // delivers a new start; 0 is the flags and 2 the start id.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        idle();
    }

    /** Waits up to tenths * 100 ms for the lock, each step bringing app pkg + step forward if pkg is set. */
    private boolean waitLocked(int tenths, String pkg) throws InterruptedException {
        UsageStatsManager usage = app.getSystemService(UsageStatsManager.class);
        // For tenths 15 the loop waits up to 1.5 s and stops early once locked. With pkg
        // "com.example.other", each step brings "com.example.other0", then "com.example.other1"
        // and so on to the front, so the foreground app changes every step.
        for (int i = 0; i < tenths && !locked(); i++) {
            if (pkg != null) {
                shadowOf(usage).addEvent(pkg + i, ++eventTime, UsageEvents.Event.MOVE_TO_FOREGROUND);
            }
            Thread.sleep(100);
            idle();
        }
        return locked();
    }

    @Test
    public void screenOffLocks() {
        // Starting the service alone shows nothing; the lock comes only when the screen turns off.
        startService(keyguard());
        assertFalse(locked());
        screenOff();
        assertTrue(locked());
    }

    @Test
    public void screenOffDelayCallAndLockingOff() {
        prefs().putInt("key_screen_off_delay", 5000).commit();
        startService(keyguard());
        screenOff();
        // With a 5000 ms delay the lock is still absent at 4900 ms and appears once the remaining
        // 100 ms pass.
        idleFor(4900);
        assertFalse(locked());
        idleFor(100);
        assertTrue(locked());
        service.getOverlay().hide();
        // SCREEN_ON within the delay cancels the pending lock
        screenOff();
        idleFor(1000);
        setScreenOn(true);
        idle();
        // A zero next-task time means nothing is left scheduled on the main looper, so the pending
        // lock was removed.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // no lock during a call, delayed or at once
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        screenOff();
        // The 5000 ms delay is still set, so 6000 ms lets it run out, and no lock appears while
        // the call is off-hook.
        idleFor(6000);
        assertFalse(locked());
        prefs().putInt("key_screen_off_delay", 0).commit();
        // With a zero delay the immediate path is checked, and the call blocks it as well.
        screenOff();
        assertFalse(locked());
        // no lock with locking off
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The call state is back to idle, so only the disabled preference keeps the lock away.
        prefs().putBoolean("key_enable_lock", false).commit();
        screenOff();
        assertFalse(locked());
    }

    @Test
    public void lockRequestShowsLockInForeground() {
        // extra_lock shows the lock at once and keeps the service in the foreground under the
        // notification id R.string.app_name.
        startService(keyguard().putExtra("extra_lock", true));
        assertTrue(locked());
        assertEquals(R.string.app_name, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void previewAndRecheckRequests() {
        // Locking is off, and the 60 s delay puts any screen-off lock far past the end of the
        // test.
        prefs().putBoolean("key_enable_lock", false).putInt("key_screen_off_delay", 60000).commit();
        startService(keyguard().putExtra("extra_lock", true));
        assertFalse(locked());
        // A preview request shows the lock even with locking off.
        service.onStartCommand(keyguard().putExtra("extra_preview", true), 0, 2);
        idle();
        assertTrue(locked());
        service.getOverlay().hide();
        // With the recorded starts cleared, later checks see only the starts caused by what
        // follows.
        shadowOf(app).clearStartedServices();
        // with locking off neither the alarm's broadcast nor a re-check locks the screen that is off
        screenOff();
        broadcast("com.app.free.studio.lockscreen.lock");
        // With locking off, the lock broadcast starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
        service.onStartCommand(keyguard().putExtra("extra_rechek_lock", true), 0, 3);
        idle();
        assertFalse(locked());
        // with locking on, the alarm's re-check locks only while the screen is off
        prefs().putBoolean("key_enable_lock", true).commit();
        setScreenOn(true);
        idle();
        broadcast("com.app.free.studio.lockscreen.lock");
        // The broadcast starts the service again, but delivering that start while the screen is on
        // does not lock.
        deliverStarted();
        assertFalse(locked());
        screenOff();
        broadcast("com.app.free.studio.lockscreen.lock");
        deliverStarted();
        assertTrue(locked());
    }

    @Test
    public void foregroundIntentsAndRestartOnDestroy() {
        // The action is paired with an explicit class, so the start reaches KeyguardService.
        Intent foreground = new Intent("com.app.free.studio.FOREGROUND").setClass(app, KeyguardService.class);
        startService(foreground);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // BACKGROUND leaves the foreground where a started service may (below API 26)
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            service.onStartCommand(new Intent("com.app.free.studio.BACKGROUND"), 0, 2);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertNull(shadowOf(service).getLastForegroundNotification());
        // A second FOREGROUND start, with start id 3, brings the notification back.
        service.onStartCommand(foreground, 0, 3);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        service.onDestroy();
        assertTrue(shadowOf(service).isForegroundStopped());
        // Destroying the service starts it again with a FOREGROUND intent aimed at
        // KeyguardService.
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals("com.app.free.studio.FOREGROUND", restart.getAction());
        assertEquals(KeyguardService.class.getName(), restart.getComponent().getClassName());
        // with locking off the service neither enters the foreground nor comes back
        prefs().putBoolean("key_enable_lock", false).commit();
        // With locking off, the same FOREGROUND start posts no notification, and destroy starts
        // nothing.
        startService(foreground);
        assertNull(shadowOf(service).getLastForegroundNotification());
        service.onDestroy();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void listedActionHidesLockUntilForegroundAppChanges() throws Exception {
        // The list is comma-separated; its second entry is the action broadcast below.
        prefs().putString("key_package_list", "com.example.OTHER,com.example.ACTION").commit();
        showLock();
        // com.example.app is the foreground app when the action arrives.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent("com.example.app", eventTime,
                UsageEvents.Event.MOVE_TO_FOREGROUND);
        broadcast("com.example.ACTION");
        // For 1.5 s no new app comes forward and the lock stays hidden; in the following 4 s a new
        // package comes forward at each step, and the lock returns.
        assertFalse(waitLocked(15, null));
        assertTrue(waitLocked(40, "com.example.other"));
    }

    @Test
    public void simpleModeIgnoresListedActions() {
        // The same listed action is broadcast, but simple mode is on.
        prefs().putString("key_package_list", "com.example.ACTION").putBoolean("key_simple_mode", true).commit();
        showLock();
        broadcast("com.example.ACTION");
        assertTrue(locked());
    }

    @Test
    public void watchedPackageKeepsLockAwayUntilLeft() throws Exception {
        showLock();
        // The overlay is hidden directly, so the test can see whether watching brings the lock
        // back.
        service.getOverlay().setVisibility(View.GONE);
        // the user has stayed in the camera for 90 s
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent("com.example.camera",
                System.currentTimeMillis() - 90000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // The camera event is 90 s old, so the camera is already in front when watching starts.
        service.addWatchedPackage("com.example.camera");
        service.startWatchThread();
        // While the camera stays in front for 2 s the lock stays away; once com.example.home0 and
        // the names after it come forward, it returns within 4 s.
        assertFalse(waitLocked(20, null));
        assertTrue(waitLocked(40, "com.example.home"));
    }

    @Test
    public void watchedPackageOnApi21IsTheForegroundProcess() throws Exception {
        showLock();
        service.getOverlay().setVisibility(View.GONE);
        service.addWatchedPackage("com.example.camera");
        // Here the foreground process, not a usage event, puts the camera in front.
        processes("com.example.sync", "com.example.camera");
        // SDK_INT is 21 before the watch starts and is restored in finally even if an assertion
        // fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 21);
        try {
            service.startWatchThread();
            assertFalse(waitLocked(20, null));
            // The camera drops to background importance, and home becomes the foreground process.
            processes("com.example.camera", "com.example.home");
            assertTrue(waitLocked(40, null));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    /** A background process, then the one in front. */
    private void processes(String background, String foreground) {
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        for (String pkg : new String[] {background, foreground}) {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(pkg, 0, new String[] {pkg});
            // Only the package named as foreground gets IMPORTANCE_FOREGROUND; the other gets
            // IMPORTANCE_SERVICE.
            info.importance = pkg.equals(foreground) ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    : ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
            list.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(list);
    }

    @Test
    public void unlockSoundPlays() {
        String uri = "content://media/external/audio/media/7";
        // Unlock sound 3 maps to ringResIds[2]; both that resource and the ring URI get a 2000 ms
        // media entry, so the shadow player can prepare either source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
                + LockScreenSettings.ringResIds[2]), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(2000, 0));
        prefs().putInt("key_unlock_sound", 3).putString("key_ring_uri", uri).commit();
        showLock();
        // A second spent locked plays nothing; the sound starts only on unlock.
        idleFor(1000);
        assertFalse(service.isPlaying());
        lockView().unlock();
        assertTrue(service.isPlaying());
        // After playRingtoneDelayed and 500 ms, an explicit startPlayback still leaves the player
        // playing.
        service.playRingtoneDelayed(11, 0);
        idleFor(500);
        service.startPlayback();
        assertTrue(service.isPlaying());
    }

    @Test
    public void widgetViewForBoundId() {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("com.example.clock", "com.example.clock.Widget");
        // Only id 7 is bound, to a provider in com.example.clock.
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(7, info);
        startService(keyguard());
        assertEquals(7, service.createWidgetView(7).getAppWidgetId());
        // Repeated calls for one id return the same view instance, while ids 0 and 8 have no bound
        // widget and give null.
        assertSame(service.createWidgetView(7), service.createWidgetView(7));
        assertNull(service.createWidgetView(0));
        assertNull(service.createWidgetView(8));
    }

    @Test
    public void unlockAnimationsHideOverlay() {
        startService(keyguard());
        // Animation 0 hides the overlay at once; every other value leaves it shown right after
        // unlock and gone within 1000 ms.
        for (int animation = 0; animation <= 10; animation++) {
            prefs().putInt("key_unlock_animation", animation).commit();
            showLock();
            lockView().unlock();
            assertEquals("animation " + animation, animation > 0, service.getOverlay().isShown());
            idleFor(1000);
            assertFalse("animation " + animation, service.getOverlay().isShown());
        }
        // with animations off the overlay goes at once
        prefs().putBoolean("key_enable_animation", false).commit();
        LockPrefs.refreshPrefs();
        showLock();
        lockView().unlock();
        assertFalse(service.getOverlay().isShown());
    }

    @Test
    public void launcherStartsServiceAndAsksForOverlay() {
        // Without overlay permission, the launcher starts the service and opens the
        // overlay-permission screen for this package.
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildActivity(LockScreenSettings.class).setup();
        assertEquals(KeyguardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", ask.getAction());
        assertEquals("package:" + app.getPackageName(), ask.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        // With permission granted, the service still starts, but no activity is opened.
        Robolectric.buildActivity(LockScreenSettings.class).setup();
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
