/*
 * Runs as a long-lived service that decides when the lock overlay appears. onCreate registers
 * ScreenReceiver for screen on, screen off and user present. Outside simple mode it also registers
 * the actions in LockPrefs.packageList, and it may obtain an AlarmManager for a repeating alarm
 * aimed at BootCmdReceiver. Screen off either runs lockRunnable at once or posts it after a
 * configured delay, and screen on removes that pending post. Broadcasts for actions found in
 * packageList hide the overlay and start ForegroundWatchThread; other extra actions post
 * ShowLockTask. The shared isShowWindow flag lets the receiver, the handler and the watch threads
 * agree on when the lock should return.
 */
package com.app.free.studio.lockscreen;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.app.free.studio.firefly.locker.R;
import com.app.free.studio.libs.Native;
import com.app.free.studio.settings.LockScreenSettings;

import java.io.File;
import java.util.ArrayList;

public class KeyguardService extends Service {
    /**
     * Set in onCreate and returned by getInstance; it is null until the service has been created.
     */
    private static KeyguardService instance = null;
    /**
     * Set true in onCreate and false in onDestroy; isRunning reports it.
     */
    private static boolean running = false;
    ActivityManager activityManager;
    private TelephonyManager telephonyManager;
    LockOverlay overlay;
    private MediaPlayer mediaPlayer;
    AlarmManager alarmManager;
    /**
     * Screen-off delay in ms, read from LockPrefs on each ACTION_SCREEN_OFF; a value of 0 or less
     * locks at once.
     */
    private int screenOffDelay;
    private boolean newNotify;
    private boolean libraryPresent;
    /**
     * Period in ms for the repeating lock alarm; onCreate replaces this 10000 default with 60000.
     */
    private int repeatInterval = 10000;
    private PendingIntent alarmIntent;
    private ScreenReceiver screenReceiver;
    /**
     * Id of the widget whose view is cached in widgetView; 0 means none. It is first loaded from
     * the "key_widget_id" preference.
     */
    private int widgetId;
    /**
     * Ringtone choice read by ringRunnable: 1 to 10 select a bundled resource, and values above 10
     * select the stored ringtone URI.
     */
    private int ringIndex;
    private PowerManager powerManager;
    private boolean simpleMode = false;
    /**
     * True on API 23 and above, where drawing over other apps needs a permission the user grants.
     */
    private boolean overlayPermissionRequired = false;
    /**
     * False while a watch thread should keep polling and true once the lock is due; each watch
     * loop exits as soon as it sees true.
     */
    boolean isShowWindow = false;
    private boolean stopped = false;
    /**
     * Bound to the looper of the thread that constructs the service, which is the main thread for
     * a service, so work posted from the watch threads runs there.
     */
    Handler handler = new Handler();
    private AppWidgetHost widgetHost = null;
    private AppWidgetHostView widgetView = null;
    /**
     * Runs on screen off, either directly or after screenOffDelay. It marks the lock as due and
     * then shows it only while the screen is still off or when the screen state is unknown. The
     * repeating alarm is cancelled only on that path.
     */
    private Runnable lockRunnable = new Runnable() {
        @Override
        public final void run() {
            KeyguardService.this.isShowWindow = true;
            if (KeyguardService.this.powerManager == null || (KeyguardService.this.powerManager != null && !KeyguardService.this.powerManager.isScreenOn())) {
                KeyguardService.this.showLockIfAllowed(false);
                if (KeyguardService.this.alarmManager != null) {
                    KeyguardService.this.alarmManager.cancel(KeyguardService.this.alarmIntent);
                }
            }
            KeyguardService.this.onLockTimeout();
        }
    };
    // Releases the current player and loads the ringtone selected by ringIndex
    private Runnable ringRunnable = new Runnable() {
        @Override
        public final void run() {
            try {
                if (KeyguardService.this.mediaPlayer != null) {
                    KeyguardService.this.mediaPlayer.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Index 3 loads ringResIds[2]; index 11 loads the key_ring_uri preference, falling
            // back to the default notification sound.
            if (KeyguardService.this.ringIndex > 10) {
                KeyguardService.this.mediaPlayer = MediaPlayer.create(KeyguardService.this, Uri.parse(LockPrefs.getString(KeyguardService.this, "key_ring_uri", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())));
            } else {
                KeyguardService.this.mediaPlayer = MediaPlayer.create(KeyguardService.this, LockScreenSettings.ringResIds[KeyguardService.this.ringIndex - 1]);
            }
        }
    };
    /**
     * Packages that PackageWatchThread treats as allowed; while one of them is in the foreground,
     * the lock stays down.
     */
    ArrayList<String> watchedPackages = new ArrayList<>();
    /**
     * Read from LockPrefs in onCreate; it makes showOrHideLock toggle visibility instead of adding
     * or removing the window.
     */
    private boolean widgetMode = false;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public static KeyguardService getInstance() {
        return instance;
    }

    /**
     * The extras are checked in a fixed order and only the first match is handled. START_STICKY
     * asks the system to restart the service with a null intent after it is killed, which is
     * handled by the final branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // With "extra_lock" the preferences are refreshed and the service enters the
            // foreground. "extra_preview" passes force = true, so the lock shows even when locking
            // is disabled.
            if (intent.hasExtra("extra_lock") || intent.hasExtra("extra_preview")) {
                if (intent.hasExtra("extra_lock")) {
                    LockPrefs.refreshPrefs();
                    showForeground();
                }
                showLockIfAllowed(intent.hasExtra("extra_preview"));
            } else if (intent.hasExtra("extra_rechek_lock")) {
                // Acts only while locking is enabled, and shows the overlay only while the screen
                // is off.
                if (LockPrefs.isLockEnabled(this)) {
                    LockPrefs.refreshPrefs();
                    showForeground();
                    if (!this.powerManager.isScreenOn()) {
                        showOverlayWithFallback(this);
                    }
                }
            } else if (!this.newNotify) {
                if ("com.app.free.studio.FOREGROUND".equals(intent.getAction())) {
                    showForeground();
                } else if ("com.app.free.studio.BACKGROUND".equals(intent.getAction())) {
                    stopForeground(true);
                } else {
                    LockPrefs.refreshPrefs();
                    showForeground();
                }
            } else {
                // In the new notification mode only the foreground notification is refreshed, and
                // a failure is logged instead of stopping the start.
                try {
                    showForeground();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (LockPrefs.isLockEnabled(this)) {
            if (this.newNotify) {
                try {
                    showForeground();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!this.powerManager.isScreenOn()) {
                showOverlayWithFallback(this);
            }
        }
        // A service started with startForegroundService must call startForeground soon after
        // starting, so API 26 and above repeat it on every start; showForeground still skips this
        // while locking is disabled.
        if (Build.VERSION.SDK_INT >= 26) {
            showForeground();
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so that getInstance returns this service while the rest of setup runs.
        instance = this;
        this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        this.activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        this.overlay = new LockOverlay(this);
        this.powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        running = true;
        // In simple mode the custom action list is skipped, so only screen and user-present
        // broadcasts reach ScreenReceiver.
        this.simpleMode = LockPrefs.isSimpleMode();
        this.overlayPermissionRequired = Build.VERSION.SDK_INT >= 23;
        this.newNotify = LockPrefs.getBoolean(this, "kek_new_notify", false);
        this.screenReceiver = new ScreenReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Priority 1000 puts this receiver early in the delivery order of ordered broadcasts.
        intentFilter.setPriority(1000);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        if (!this.simpleMode) {
            try {
                // packageList holds actions separated by commas; "a.B,c.D" adds two actions. If
                // splitting fails, the error is logged and the screen actions stay registered.
                for (String action : LockPrefs.packageList.split(",")) {
                    intentFilter.addAction(action);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        registerReceiver(this.screenReceiver, intentFilter);
        this.widgetId = LockPrefs.getInt(this, "key_widget_id", 0);
        // The alarm's broadcast goes to BootCmdReceiver with this fixed action.
        Intent intent = new Intent(getApplicationContext(), BootCmdReceiver.class);
        intent.setAction("com.app.free.studio.lockscreen.lock");
        LockPrefs.refreshPrefs();
        this.repeatInterval = 60000;
        this.libraryPresent = new File("/data/data/" + getPackageName() + "/lib/libstudio.so").exists();
        // The repeating lock alarm is only used on older systems without the new notification mode
        if ((!this.libraryPresent || LockPrefs.getStoredSign(this).startsWith(Native.getRealTime())) && !this.newNotify && Build.VERSION.SDK_INT < 26) {
            this.alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        }
        // The intent is built even when alarmManager stays null, so cancel calls and SCREEN_ON
        // must check it for null.
        this.alarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.widgetMode = LockPrefs.isWidgetMode(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            running = false;
            this.stopped = false;
            try {
                // Unregistering is wrapped so that a failure here does not skip the rest of
                // teardown.
                unregisterReceiver(this.screenReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            stopForeground(true);
            // Drops pending lockRunnable, ringRunnable and other posted tasks so none runs after
            // destruction.
            this.handler.removeCallbacksAndMessages(null);
            if (this.mediaPlayer != null) {
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
            if (this.widgetHost != null) {
                this.widgetHost.stopListening();
            }
            onLockTimeout();
            // While locking is still enabled, the service restarts itself with the FOREGROUND
            // action, using startForegroundService on API 26 and above. Otherwise the repeating
            // alarm is cancelled.
            if (LockPrefs.isLockEnabled(this)) {
                Intent intent = new Intent("com.app.free.studio.FOREGROUND");
                intent.setClass(this, KeyguardService.class);
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            } else if (this.alarmManager != null) {
                this.alarmManager.cancel(this.alarmIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onLockTimeout();
        }
    }

    /**
     * Uses R.string.app_name as the notification id and does nothing while locking is disabled.
     */
    private void showForeground() {
        if (LockPrefs.isLockEnabled(this)) {
            startForeground(R.string.app_name, LockPrefs.buildNotification(this));
        }
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Stores the choice and posts ringRunnable after 500 ms. The player is only created there;
     * startPlayback starts it.
     */
    public final void playRingtoneDelayed(int index, long delayMs) {
        this.ringIndex = index;
        this.handler.postDelayed(this.ringRunnable, 500L);
    }

    public final boolean isPlaying() {
        return this.mediaPlayer != null && this.mediaPlayer.isPlaying();
    }

    /**
     * If ringRunnable has not yet created a player, the exception is logged and nothing plays.
     */
    public final void startPlayback() {
        try {
            this.mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showLockOverlay() {
        showOverlayWithFallback(this);
    }

    /**
     * On API 23 and above, a SecurityException from adding the window opens the system
     * overlay-permission screen for this package instead. NEW_TASK is required because a service
     * has no activity task.
     */
    private void showOverlayWithFallback(Context context) {
        if (this.overlayPermissionRequired) {
            try {
                this.overlay.show(context);
                return;
            } catch (SecurityException e) {
                e.printStackTrace();
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return;
            }
        }
        this.overlay.show(context);
    }

    /**
     * Creates the host on first use with host id 2048 and starts listening, so hosted widgets
     * receive updates.
     */
    public final AppWidgetHost getWidgetHost() {
        if (this.widgetHost == null) {
            this.widgetHost = new AppWidgetHost(getApplicationContext(), 2048);
            this.widgetHost.startListening();
        }
        return this.widgetHost;
    }

    public final LockOverlay getOverlay() {
        return this.overlay;
    }

    /**
     * Returns the cached view when the same id is requested again. Otherwise it builds a new view
     * sized to fill its parent and records the id. It returns null for id 0, for an id with no
     * provider info, or when creation throws.
     */
    public final AppWidgetHostView createWidgetView(int widgetId) {
        if (widgetId != 0) {
            try {
                if (this.widgetHost == null) {
                    this.widgetHost = new AppWidgetHost(getApplicationContext(), 2048);
                    this.widgetHost.startListening();
                }
                if (this.widgetView != null && this.widgetId == widgetId) {
                    return this.widgetView;
                }
                AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetId);
                if (appWidgetInfo != null) {
                    this.widgetView = this.widgetHost.createView(this, widgetId, appWidgetInfo);
                    this.widgetView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    this.widgetId = widgetId;
                    return this.widgetView;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Makes the next createWidgetView call build a new view, even for the same id.
     */
    public final void clearWidgetView() {
        this.widgetView = null;
        this.widgetId = 0;
    }

    private void onLockTimeout() {
    }

    void showLockIfAllowed(boolean force) {
        // Locks only when locking is enabled or forced, and only while no call is ringing or
        // active.
        if ((LockPrefs.isLockEnabled(this) || force) && (this.telephonyManager == null || this.telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)) {
            showOverlayWithFallback(this);
        }
    }

    /**
     * In widget mode the overlay stays attached and is only made visible or gone.
     */
    void showOrHideLock(boolean show) {
        if (this.widgetMode) {
            setLockVisibility(show ? View.VISIBLE : View.GONE);
        } else if (this.overlay != null) {
            if (show) {
                showOverlayWithFallback(this);
            } else {
                this.overlay.hide();
            }
        }
    }

    public final void setLockVisibility(int visibility) {
        if (this.overlay != null) {
            this.overlay.setVisibility(visibility);
        }
    }

    public final void addWatchedPackage(String packageName) {
        this.watchedPackages.add(packageName);
    }

    public final void clearWatchedPackages() {
        this.watchedPackages.clear();
    }

    /**
     * Clearing the flag first lets PackageWatchThread's loop run until a package that is not
     * watched comes to the front.
     */
    public final void startWatchThread() {
        this.isShowWindow = false;
        new PackageWatchThread(this).start();
    }

    /**
     * Returned from onBind so that a component in the same process can call getService directly.
     */
    public final class LocalBinder extends Binder {
        private KeyguardService service;

        public LocalBinder() {
            this.service = KeyguardService.this;
        }

        public final KeyguardService getService() {
            return this.service;
        }
    }

    final class ScreenReceiver extends BroadcastReceiver {
        private KeyguardService service;

        private ScreenReceiver() {
            this.service = KeyguardService.this;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // Turning the screen back on within the delay removes the pending lockRunnable, so
                // no lock is posted for that screen-off.
                this.service.handler.removeCallbacks(this.service.lockRunnable);
                if (LockPrefs.isLockEnabled(context) && this.service.alarmManager != null) {
                    // RTC does not wake the device; the alarm first fires now and then about every
                    // repeatInterval ms.
                    this.service.alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), this.service.repeatInterval, this.service.alarmIntent);
                }
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            } else {
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    this.service.screenOffDelay = LockPrefs.getScreenOffDelay(context);
                    // With a delay of 5000, lockRunnable runs 5 s later unless the screen comes on
                    // first. When locking is disabled or a call is active, nothing is posted.
                    if (this.service.screenOffDelay > 0) {
                        if (LockPrefs.isLockEnabled(context) && (this.service.telephonyManager == null || this.service.telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)) {
                            this.service.handler.removeCallbacks(this.service.lockRunnable);
                            this.service.handler.postDelayed(this.service.lockRunnable, this.service.screenOffDelay);
                            return;
                        }
                        return;
                    }
                    // With no delay, the runnable runs immediately on the receiver's thread.
                    this.service.lockRunnable.run();
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                } else {
                    // Any other action comes from the configured action list
                    if (!LockPrefs.packageList.contains(action)) {
                        if (!this.service.isShowWindow) {
                            this.service.isShowWindow = true;
                            this.service.handler.post(new ShowLockTask(this.service));
                            return;
                        }
                        return;
                    }
                    // A listed action that arrives while the overlay is shown hides it and starts
                    // ForegroundWatchThread, which restores the lock once the foreground app
                    // changes.
                    if (this.service.overlay != null && this.service.overlay.isShown()) {
                        this.service.showOrHideLock(false);
                        this.service.isShowWindow = false;
                        new ForegroundWatchThread(this.service).start();
                    }
                }
            }
        }
    }
}
