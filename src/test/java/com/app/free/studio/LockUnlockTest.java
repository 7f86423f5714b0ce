/*
 * Exercises ways of leaving the lock: page swipes, the PIN pad, the quick action buttons, the
 * camera button and notification rows. It also covers the unlock text and its moving shine. Each
 * test writes preferences first and then calls showLock or lock, so the lock is built with them.
 * lock also drops the activities started while showing, so started() only sees what the test's own
 * touches launched. Actions chosen on the lock are expected to wait on the PIN page, pager item 2,
 * and fire only once the right PIN closes the overlay.
 */
package com.app.free.studio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.app.free.studio.firefly.locker.R;
import com.app.free.studio.lockscreen.LockPrefs;
import com.app.free.studio.notifycation.NotificationInfo;
import com.app.free.studio.settings.TextSettings;
import com.app.free.studio.ui.SlideText;
import com.app.free.studio.view.LockManagerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

public class LockUnlockTest extends LockTestBase {
    private static final String CAMERA = MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA;

    private static ViewPager pager(View v) {
        // The pager is the first child of the viewpagerLayout container, not that view itself.
        return (ViewPager) ((ViewGroup) v.findViewById(R.id.viewpagerLayout)).getChildAt(0);
    }

    /** A finger across the pager: towards the PIN page (the unlocking way) or away from it. */
    private static void swipe(View v, int mode, boolean unlockWay) {
        // The drag runs between 5% and 95% of the width at y=200, in 20 moves. For a width of 320
        // a leftward swipe goes from x=304 to x=16.
        float l = v.getWidth() * .05f, r = v.getWidth() * .95f;
        // The swipe is leftward when unlockWay equals "mode is even". So even modes unlock
        // leftward and odd modes rightward. For example, mode 1 with unlockWay true gives left
        // false, a drag from l to r.
        boolean left = unlockWay == (mode % 2 == 0);
        drag(v, left ? r : l, 200, left ? l : r, 200, 20);
    }

    /** Presses the PIN pad's keys: digits, and D for delete. */
    private void pin(View v, String keys) {
        for (char c : keys.toCharArray()) {
            // Keys map to view ids named pin_<digit> or pin_delete, looked up by name at run time
            // through getIdentifier. Renaming those ids breaks this helper.
            String n = c == 'D' ? "delete" : String.valueOf(c);
            v.findViewById(app.getResources().getIdentifier("pin_" + n, "id", app.getPackageName())).performClick();
        }
        // performClick runs at once; idle then lets any work the keys posted on the main looper
        // run.
        idle();
    }

    /** Shows the lock and forgets the activities started so far (the overlay's own). */
    private LockManagerView lock() {
        LockManagerView v = showLock();
        shadowOf(app).clearNextStartedActivities();
        return v;
    }

    private String started() {
        Intent i = shadowOf(app).getNextStartedActivity();
        // null means no activity start is queued. Otherwise the action tells which one it was.
        return i == null ? null : i.getAction();
    }

    /** An app with one activity that answers the action. */
    private void install(String pkg, String action, String category) {
        // Registers a fake activity pkg.A whose filter takes the action and category, so resolving
        // such an intent finds it.
        ComponentName c = new ComponentName(pkg, pkg + ".A");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(action);
        f.addCategory(category);
        pm.addIntentFilterForActivity(c, f);
    }

    private boolean shown() {
        return service.getOverlay().isShown();
    }

    @Test
    public void swipeUnlocksTheOneWayOnlyInEveryPageMode() {
        prefs().putInt("key_unlock_animation", 0).commit();
        // Each round calls showLock again on the same service, which the previous round's unlock
        // left hidden.
        for (int mode = 0; mode < 4; mode++) {
            prefs().putInt("key_page_mode", mode).commit();
            LockManagerView v = showLock();
            ViewPager p = pager(v);
            swipe(v, mode, false);
            // No frames are drawn here, so the pager's settling scroll is stepped by hand.
            idleFor(1000);
            p.computeScroll();
            assertTrue(shown());
            assertEquals(1, p.getCurrentItem());
            // Item 1 with scrollX equal to one view width shows the wrong-way swipe settled back
            // on page 1 and did not unlock.
            assertEquals(v.getWidth(), p.getScrollX());
            // After the unlocking-way swipe the overlay is expected gone at once, with no extra
            // looper time.
            swipe(v, mode, true);
            assertFalse(shown());
        }
    }

    @Test
    public void activityBesideTheLockClosesOnceTheLockHasGone() {
        prefs().putInt("key_unlock_animation", 0).commit();
        LockManagerView v = showLock();
        // showLock is expected to have started TextSettings next to the lock. The test builds it
        // from that same intent, so it runs as the started activity would.
        Intent beside = shadowOf(app).getNextStartedActivity();
        assertEquals(TextSettings.class.getName(), beside.getComponent().getClassName());
        ActivityController<TextSettings> c = Robolectric.buildActivity(TextSettings.class, beside).setup();
        // The lock window above it holds the focus.
        c.windowFocusChanged(false);
        // Losing focus while the lock is up must not finish the activity. Only regaining focus
        // after unlock() does.
        assertFalse(c.get().isFinishing());
        v.unlock();
        assertFalse(shown());
        c.windowFocusChanged(true);
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void pinPageTakesTheSwipeAndOnlyTheRightPinUnlocks() {
        prefs().putString("key_password", "1234").putInt("key_password_type", 1)
                .putInt("key_unlock_animation", 0).commit();
        LockManagerView v = lock();
        // An action chosen and then left with a swipe back to the clock page is dropped.
        v.findViewById(R.id.quick_clock).performClick();
        // In mode 0 the wrong-way swipe keeps item 1. The unlocking one reaches item 2, the PIN
        // page, and the lock stays because a PIN is set.
        swipe(v, 0, false);
        assertEquals(1, pager(v).getCurrentItem());
        swipe(v, 0, true);
        assertTrue(shown());
        assertEquals(2, pager(v).getCurrentItem());
        TextView entry = (TextView) v.findViewById(R.id.pin_entry);
        // Four wrong keys clear the entry and keep the lock, so a full-length wrong PIN resets
        // instead of waiting for more.
        pin(v, "1255");
        assertTrue(shown());
        assertEquals("", entry.getText().toString());
        // D on an empty entry and then 1, 2, 9 gives three characters. The next D removes the 9,
        // leaving 12, and 34 completes 1234.
        pin(v, "D129");
        assertEquals(3, entry.length());
        pin(v, "D");
        assertEquals(2, entry.length());
        pin(v, "34");
        assertFalse(shown());
        // The clock action picked earlier was dropped by the swipe back, so the unlock starts
        // nothing.
        assertNull(started());
    }

    @Test
    public void pendingActionRunsAfterThePin() {
        prefs().putString("key_password", "1234").putInt("key_password_type", 2)
                .putInt("key_unlock_animation", 0).commit();
        install("my.calculator", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        // An id of 0 selects the notification path: a notification whose intent has action N is
        // posted and its first row is tapped. The actions array is paired with ids by position.
        int[] ids = {R.id.quick_clock, R.id.quick_calender, R.id.quick_calculator, 0};
        String[] actions = {AlarmClock.ACTION_SET_ALARM, Intent.ACTION_INSERT, Intent.ACTION_MAIN, "N"};
        for (int i = 0; i < ids.length; i++) {
            LockManagerView v = lock();
            if (ids[i] != 0) {
                v.findViewById(ids[i]).performClick();
            } else {
                post(v);
                ((ListView) v.findViewById(R.id.list)).performItemClick(null, 0, 0);
            }
            idle();
            assertEquals(2, pager(v).getCurrentItem());
            assertNull(started());
            // A wrong PIN first: the action still waits for the right one.
            pin(v, "99991234");
            // The first four keys, 9999, are wrong and clear the entry; then 1234 matches. Only
            // then does the action saved for this index start.
            assertEquals(actions[i], started());
            assertFalse(shown());
        }
    }

    @Test
    public void cameraButtonWithAndWithoutPin() throws Exception {
        prefs().putInt("key_unlock_animation", 0).commit();
        lock().findViewById(R.id.camera).performClick();
        // With no PIN set, the camera starts straight away and the lock goes.
        assertEquals(CAMERA, started());
        assertFalse(shown());

        prefs().putString("key_password", "1234").putInt("key_password_type", 1).commit();
        LockManagerView v = lock();
        v.findViewById(R.id.camera).performClick();
        idle();
        // With a PIN set, the camera press only moves to the PIN page and starts nothing yet.
        assertEquals(2, pager(v).getCurrentItem());
        assertNull(started());
        pin(v, "1234");
        assertEquals(CAMERA, started());
        assertFalse(shown());

        prefs().putBoolean("key_secure_mode", false).commit();
        // The secure-mode change is pushed into LockPrefs before the lock is shown again.
        LockPrefs.refreshPrefs();
        install("cam", CAMERA, Intent.CATEGORY_DEFAULT);
        v = lock();
        v.findViewById(R.id.camera).performClick();
        // With an app answering the camera action, the intent is expected to name that package.
        // The lock view is hidden as GONE rather than removed.
        assertEquals("cam", shadowOf(app).getNextStartedActivity().getPackage());
        assertEquals(View.GONE, v.getVisibility());
        // The watcher looks first after 1 s, then every 200 ms.
        long now = System.currentTimeMillis();
        usage().addEvent("cam", now - 2000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // The test sleeps in real time, not looper time, because it expects the watcher to be
        // paced by the wall clock. At 1.5 s the latest event is still the camera's, so the view
        // stays hidden.
        Thread.sleep(1500);
        idle();
        assertEquals(View.GONE, v.getVisibility());
        usage().addEvent("other", now - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // A foreground event for another package is read as the camera app having left. The loop
        // polls up to 50 times 100 ms, about 5 s, for the view to return.
        for (int i = 0; i < 50 && v.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(View.VISIBLE, v.getVisibility());
    }

    private ShadowUsageStatsManager usage() {
        return shadowOf((UsageStatsManager) app.getSystemService(UsageStatsManager.class));
    }

    @Test
    public void unlockTextShowsSavedLookAndShinesWhileScreenOn() {
        // Frames come only as the test moves the clock, not all at once while idling.
        ShadowChoreographer.setPaused(true);
        prefs().putString("key_lock_text", "Hi there").putInt("key_unlock_text_color", 0xFF112233)
                .putInt("key_unlock_text_new_size", 3).commit();
        View v = showLock();
        idleFor(100);
        // The window's views are attached only now, so it is this screen-on that the lock hears.
        broadcast(Intent.ACTION_SCREEN_ON);
        SlideText t = (SlideText) v.findViewById(R.id.slide_text);
        assertEquals("Hi there", t.getText().toString());
        assertEquals(0xFF112233, t.getCurrentTextColor());
        assertEquals(20 * app.getResources().getDisplayMetrics().scaledDensity, t.getTextSize(), .01f);
        float a = shineLater(t);
        // While the screen is on, two readings 30 frames apart differ by more than 0.5 px. After
        // SCREEN_OFF they match within 0.01, so the shine has stopped.
        assertNotEquals(a, shineLater(t), .5f);
        broadcast(Intent.ACTION_SCREEN_OFF);
        a = shineLater(t);
        assertEquals(a, shineLater(t), .01f);
    }

    /** Where the shine is after 30 frames. */
    private static float shineLater(SlideText t) {
        for (int i = 0; i < 30; i++) {
            // Thirty 16 ms steps, about 480 ms, move the clock so the paused choreographer hands
            // out frames one step at a time.
            idleFor(16);
        }
        Matrix m = new Matrix();
        t.getPaint().getShader().getLocalMatrix(m);
        float[] f = new float[9];
        m.getValues(f);
        // The shine position is the x translation of the text shader's local matrix, which needs
        // the paint to have a shader set.
        return f[Matrix.MTRANS_X];
    }

    @Test
    public void notificationRowFiresOnSidewaysSwipeOnly() {
        prefs().putInt("key_unlock_animation", 0).commit();
        LockManagerView v = lock();
        post(v);
        int[] a = new int[2], b = new int[2];
        v.findViewById(R.id.list).getLocationInWindow(a);
        v.getLocationInWindow(b);
        // The list's window position is turned into lock-view coordinates, 100 px right and 10 px
        // down from the list's top-left, which lands on the row post() added.
        float x = a[0] - b[0] + 100, y = a[1] - b[1] + 10;
        // A 150 px drag down the row starts nothing and keeps the lock. The same length sideways
        // starts action N.
        drag(v, x, y, x, y + 150, 20);
        assertNull(started());
        assertTrue(shown());
        drag(v, x, y, x + 150, y, 20);
        assertEquals("N", started());
    }

    /** A notification whose content intent starts action "N". */
    private void post(LockManagerView v) {
        NotificationInfo n = new NotificationInfo();
        n.packageName = "p";
        n.contentIntent = PendingIntent.getActivity(app, 0, new Intent("N"), PendingIntent.FLAG_IMMUTABLE);
        v.onNotificationPosted(n);
        // Advances 100 ms of looper time so that work from the post, including any delayed, runs
        // before the list is touched.
        idleFor(100);
    }
}
