/*
 * Tests the lock screen's quick-tool panel, its app shortcuts, the music controls and the widget
 * area under Robolectric. Each test sets preferences or system state first, then calls showLock
 * from LockTestBase so the lock reads that state as it is built. The test then clicks or drags the
 * lock's views and checks the results: Wi-Fi, Bluetooth, ringer mode, system settings, window
 * brightness, started activities and sent broadcasts.
 */
package com.app.free.studio.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.free.studio.LockTestBase;
import com.app.free.studio.firefly.locker.R;
import com.app.free.studio.lockscreen.KeyguardService;
import com.app.free.studio.quick.tool.QuickTool;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LockToolsTest extends LockTestBase {

    /** Taps the flash and waits up to 3 s for its thread to leave the torch in the given mode. */
    private static void flash(View button, Camera.Parameters torch, String mode) throws InterruptedException {
        button.performClick();
        // Polls every 20 ms and stops as soon as the mode matches. On a timeout, the assert below
        // fails and reports the last mode it saw.
        for (int i = 0; i < 150 && !mode.equals(torch.getFlashMode()); i++) {
            Thread.sleep(20);
        }
        assertEquals(mode, torch.getFlashMode());
    }

    /**
     * The click is handled synchronously, so the ringer mode read right after it already reflects
     * the tap.
     */
    private static int ringer(AudioManager am, View mute) {
        mute.performClick();
        return am.getRingerMode();
    }

    /** Shows the lock, taps a quick tool, and returns what it started once the lock is gone. */
    private Intent open(int id) {
        LockManagerView lv = showLock();
        // Clearing first means getNextStartedActivity returns only what this tap started, or null
        // if nothing was started.
        shadowOf(app).clearNextStartedActivities();
        lv.findViewById(id).performClick();
        // The lock overlay must be hidden by the tap itself, even when no activity could be
        // started.
        assertFalse(service.getOverlay().isShown());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void quickToolsSlideUpAndSetTheSystem() throws Exception {
        LockManagerView lv = showLock();
        // Starts in the middle of the panel's band (height minus half the panel) and drags to y=50
        // in 20 steps, so the panel opens fully to offset 1.
        drag(lv, 100, lv.getHeight() - lv.quickTool.getPanelHeight() / 2f, 100, 50, 20);
        assertEquals(1f, lv.quickTool.getSlideOffset(), 0);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // Wi-Fi starts on and Bluetooth off, so one tap on each toggle shows up as a flip.
        assertTrue(wifi.isWifiEnabled() && !bt.isEnabled());
        for (int id : new int[] {R.id.tool_wifi, R.id.quick_bluetooth, R.id.quick_mute, R.id.quick_orientation}) {
            lv.findViewById(id).performClick();
        }
        // Up to 150 × 20 ms = 3 s for the Wi-Fi and Bluetooth changes, which the tool does not
        // finish within the click.
        for (int i = 0; i < 150 && (wifi.isWifiEnabled() || !bt.isEnabled()); i++) {
            Thread.sleep(20);
        }
        assertTrue(!wifi.isWifiEnabled() && bt.isEnabled());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, app.getSystemService(AudioManager.class).getRingerMode());
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        ((SeekBar) lv.findViewById(R.id.seekbar_brightness)).setProgress(51);
        // Progress 51 must end up as a brightness of 0.2 on the layout params of the lock's parent
        // window, not in a system setting.
        assertEquals(.2f, ((WindowManager.LayoutParams) ((View) lv.getParent()).getLayoutParams()).screenBrightness, 1e-6);
        // Robolectric's cameras share one Parameters per id: opened first here, the app's camera gets it too.
        Camera.Parameters torch = Camera.open(0).getParameters();
        // The first tap turns the torch on and the second turns it off. Each tap waits, because
        // the mode is set off the calling thread.
        flash(lv.findViewById(R.id.quick_flash), torch, Camera.Parameters.FLASH_MODE_TORCH);
        flash(lv.findViewById(R.id.quick_flash), torch, Camera.Parameters.FLASH_MODE_OFF);
    }

    @Test
    public void panelSnapsBackAndSwitchesStartFromTheSystem() {
        AudioManager am = app.getSystemService(AudioManager.class);
        // These values are set before showLock so the switches take their start state from the
        // system.
        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        LockManagerView lv = showLock();
        QuickTool qt = lv.quickTool;
        int h = lv.getHeight();
        // Less than half way up falls back; a press above the band moves nothing.
        drag(lv, 100, h - 5, 100, h - 60, 5);
        assertEquals(0f, qt.getSlideOffset(), 0);
        drag(lv, 100, h / 2f, 100, 50, 20);
        assertEquals(0f, qt.getSlideOffset(), 0);
        // Opened, a tap on the content above closes it.
        drag(lv, 100, h - 5, 100, 50, 20);
        assertEquals(1f, qt.getSlideOffset(), 0);
        // A drag of zero length at y=80 acts as a tap on the content above the open panel.
        drag(lv, 100, 80, 100, 80, 1);
        assertEquals(0f, qt.getSlideOffset(), 0);

        lv.findViewById(R.id.quick_orientation).performClick();
        // A default of -1 keeps a missing setting apart from the expected 0.
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
        View mute = lv.findViewById(R.id.quick_mute);
        // From vibrate, a tap on mute gives normal.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ringer(am, mute));
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // From silent, the tap leaves the ringer in silent.
        assertEquals(AudioManager.RINGER_MODE_SILENT, ringer(am, mute));
    }

    @Test
    public void quickAppsOpenAndUnlock() {
        // Stored before the first showLock, so every lock in this test reads it.
        prefs().putInt("key_unlock_animation", 0).commit();
        assertEquals(AlarmClock.ACTION_SET_ALARM, open(R.id.quick_clock).getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, open(R.id.quick_calender).getData());
        // No calculator: it still unlocks.
        assertNull(open(R.id.quick_calculator));
        // A launcher activity is registered so the calculator tool can resolve something to start.
        ComponentName calc = new ComponentName("com.x.calculator", "com.x.calculator.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(calc);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(calc, launcher);
        assertEquals(calc, open(R.id.quick_calculator).getComponent());

        // A PIN lock with "1234" defers the calculator: the tap turns to pager page 2 instead of
        // starting it.
        prefs().putInt("key_password_type", 1).putString("key_password", "1234").commit();
        LockManagerView lv = showLock();
        lv.findViewById(R.id.quick_calculator).performClick();
        assertEquals(2, lv.customerPager.getCurrentItem());
        shadowOf(app).clearNextStartedActivities();
        for (int id : new int[] {R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4}) {
            lv.findViewById(id).performClick();
        }
        // Only after the right PIN does the deferred calculator start and the overlay hide.
        assertEquals(calc, shadowOf(app).getNextStartedActivity().getComponent());
        assertFalse(service.getOverlay().isShown());
    }

    @Test
    public void musicControlsSendCommandsAndShowTheTrack() {
        // Music is reported as playing, so the play button sends "pause".
        shadowOf(app.getSystemService(AudioManager.class)).setIsMusicActive(true);
        startService(new Intent(app, KeyguardService.class));
        // The controls show below API 26 only: the lock is inflated as on such a system.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        LockManagerView lv;
        try {
            lv = showLock();
        } finally {
            // Set back to 35 even if showLock throws.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertEquals(View.VISIBLE, lv.findViewById(R.id.music_layout).getVisibility());
        for (int id : new int[] {R.id.music_play, R.id.music_prev, R.id.music_next}) {
            lv.findViewById(id).performClick();
        }
        List<String> sent = new ArrayList<>();
        // Collects the command extra of each music-service broadcast, in the order it was sent.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.music.musicservicecommand".equals(i.getAction())) {
                sent.add(i.getStringExtra("command"));
            }
        }
        assertEquals(Arrays.asList("pause", "previous", "next"), sent);
        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "Song"));
        // Runs the main looper so the lock's receiver handles the metadata broadcast before the
        // title is read.
        idle();
        assertEquals("Song", ((TextView) lv.findViewById(R.id.music_title)).getText().toString());
    }

    @Test
    public void boundWidgetShowsAndATapHidesIt() {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("com.w", "com.w.P");
        info.initialLayout = R.layout.transparent;
        // Widget id 5 and package "com.w" must match the stored preferences for the lock to host
        // this widget.
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(5, info);
        prefs().putInt("key_widget_id", 5).putString("key_widget_package", "com.w").commit();
        LockManagerView lv = showLock();
        View widgets = lv.findViewById(R.id.widgets_here);
        // Exactly one hosted view is expected for the single bound id.
        assertEquals(1, lv.widgetsContainer.getChildCount());
        // Each tap on the empty area toggles the widget area: the first hides it and the second
        // shows it again.
        lv.findViewById(R.id.empty).performClick();
        assertEquals(View.GONE, widgets.getVisibility());
        lv.findViewById(R.id.empty).performClick();
        assertEquals(View.VISIBLE, widgets.getVisibility());
    }
}
