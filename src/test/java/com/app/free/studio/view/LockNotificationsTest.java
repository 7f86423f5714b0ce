/*
 * Covers the lock's notification list as fed by NotificationListenerServiceImp. It checks what is
 * listed when the lock shows, how later posts merge into rows, how a row's intent waits for the
 * PIN, and what an incoming call does. showWithNote creates the listener with one notification
 * from com.a and one from the app's own package, then shows the lock. Every test calls it first,
 * and stopListener destroys that listener after each test.
 */
package com.app.free.studio.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.app.free.studio.LockTestBase;
import com.app.free.studio.firefly.locker.R;
import com.app.free.studio.notifycation.NotificationListenerServiceImp;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class LockNotificationsTest extends LockTestBase {
    private NotificationListenerServiceImp listener;

    private Notification note(String text, String action) {
        // Each notification carries a content intent with the given action, which the tests read
        // back from the next started activity.
        return new Notification.Builder(app, "c").setContentText(text).setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(PendingIntent.getActivity(app, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    /** The lock over one active notification of com.a (and one of our own, never listed). */
    private ListView showWithNote() {
        listener = Robolectric.buildService(NotificationListenerServiceImp.class).create().get();
        shadowOf(listener).addActiveNotification("com.a", 1, note("a1", "open.a"));
        shadowOf(listener).addActiveNotification(app.getPackageName(), 2, note("own", "open.own"));
        prefs().putInt("key_unlock_animation", 0).commit();
        // The lock's tasks run at once, so the listed notifications are loaded before it is looked at.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ListView list = (ListView) showLock().findViewById(R.id.list);
        // Clearing here leaves only the starts caused by the test's own taps and drags.
        shadowOf(app).clearNextStartedActivities();
        return list;
    }

    @After
    public void stopListener() {
        listener.onDestroy();
    }

    private void post(String pkg, String text) {
        // The notification is posted with id 3, no tag and this process's user, and idle runs the
        // main-looper work the post scheduled.
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, 3, null, 0, 0, note(text, "open.b"),
                Process.myUserHandle(), null, 0));
        idle();
    }

    private static String text(ListView list, int row) {
        // Builds the row from the adapter instead of reading a list child, so rows added after
        // show can be read without a layout pass.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.subtitle)).getText().toString();
    }

    @Test
    public void activeNotificationsListedAndATapOpensOne() {
        ListView list = showWithNote();
        // Only com.a's notification is shown, because the app's own is left out.
        assertEquals(1, list.getChildCount());
        assertEquals("a1", ((TextView) list.getChildAt(0).findViewById(R.id.subtitle)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("open.a", shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(service.getOverlay().isShown());
    }

    @Test
    public void postsJoinTheListOneRowPerPackage() {
        ListView list = showWithNote();
        post("com.b", "b1");
        post("com.a", "a2");
        post(app.getPackageName(), "own2");
        // Three posts give two rows. com.a's new text replaces a1 in its row, com.b adds one, and
        // the app's own post is ignored. com.a's row is expected first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("a2", text(list, 0));
        assertEquals("b1", text(list, 1));
    }

    @Test
    public void aSwipeWaitsForThePin() {
        prefs().putInt("key_password_type", 1).putString("key_password", "1234").commit();
        ListView list = showWithNote();
        LockManagerView lv = lockView();
        int[] row = new int[2], top = new int[2];
        list.getChildAt(0).getLocationInWindow(row);
        lv.getLocationInWindow(top);
        // The drag runs 20 px below the first row's top, in lock-view coordinates. The 230 px
        // sideways drag moves to the PIN page, item 2, instead of opening the row.
        float y = row[1] - top[1] + 20;
        drag(lv, 20, y, 250, y, 20);
        assertEquals(2, lv.customerPager.getCurrentItem());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Pressing 1, 2, 3, 4 enters the stored PIN, after which the row's pending intent is
        // expected to fire.
        for (int id : new int[] {R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4}) {
            lv.findViewById(id).performClick();
        }
        assertEquals("open.a", shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(service.getOverlay().isShown());
    }

    @Test
    public void aCallCancelsTheListedOnesAndHidesTheLock() {
        showWithNote();
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A ringing state plus the phone-state broadcast is expected to cancel com.a's
        // notification and hide the lock.
        broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // Only our own, never listed, is left.
        assertEquals(1, listener.getActiveNotifications().length);
        assertFalse(service.getOverlay().isShown());
    }
}
