/*
 * Runs a lock screen built from three swipeable pages kept in pages: a transparent page that
 * unlocks when reached, a main page with clock, notification list, camera button and a slide-up
 * quick tool panel, and a PIN page. onFinishInflate reads preferences, orders the pages by page
 * mode, picks one of two pager types and sets up wallpaper, notifications and quick controls.
 * onAttachedToWindow then registers the screen, call and dialog receiver and binds
 * KeyguardService, and onDetachedFromWindow undoes both and frees the bitmaps. Pager callbacks
 * feed handlePageScrolled and handlePageSelected, which dim the pages, fade a blurred wallpaper,
 * and either unlock directly or route camera, alarm, calculator, calendar and notification
 * requests through the PIN page as pending flags. unlock() gives vibration and sound feedback,
 * informs the callback from setLockScreenListener and hides the overlay from setLockOverlay,
 * optionally after an exit animation.
 */
package com.app.free.studio.view;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.free.studio.customer.CustomerPager;
import com.app.free.studio.customer.CustomerPagerBase;
import com.app.free.studio.customer.CustomerViewPager;
import com.app.free.studio.customer.SwipeViewPager;
import com.app.free.studio.firefly.locker.R;
import com.app.free.studio.libs.LiveWallpaperView;
import com.app.free.studio.libs.TextFontUtils;
import com.app.free.studio.libs.ViewAnimator;
import com.app.free.studio.lockscreen.KeyguardService;
import com.app.free.studio.lockscreen.LockOverlay;
import com.app.free.studio.lockscreen.LockPrefs;
import com.app.free.studio.lockscreen.WallpaperCallback;
import com.app.free.studio.notifycation.NotificationInfo;
import com.app.free.studio.notifycation.NotificationListener;
import com.app.free.studio.notifycation.NotificationListenerServiceImp;
import com.app.free.studio.notifycation.NotificationService;
import com.app.free.studio.quick.tool.MusicControls;
import com.app.free.studio.quick.tool.QuickTool;
import com.app.free.studio.quick.tool.QuickToggles;
import com.app.free.studio.quick.tool.QuickToolConfig;
import com.app.free.studio.quick.tool.Switcher;
import com.app.free.studio.settings.IosWallpaper;
import com.app.free.studio.settings.TextActivity;
import com.app.free.studio.settings.TextActivityOreo;
import com.app.free.studio.ui.SlideText;
import com.app.free.studio.ui.TextAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LockManagerView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener,
        SeekBar.OnSeekBarChangeListener, NotificationListener, Switcher.OnSwitchListener {
    /**
     * Index of the transparent page inside pages. onFinishInflate sets it to 0 for page modes 0
     * and 2 and to 2 for modes 1 and 3. Selecting this page makes handlePageSelected jump back to
     * page 1.
     */
    private static int HOME_PAGE_INDEX = 0;
    /**
     * Public and static, so every instance and every other class reading it see the value written
     * by the most recently inflated view: 2 for page modes 0 and 2, 0 for modes 1 and 3. The main
     * page is always index 1.
     */
    public static int PIN_PAGE_INDEX = 2;
    /**
     * Mirrors the value that setWallpaperStyle also writes to the "key_is_wpaper_style"
     * preference.
     */
    public static boolean wallpaperStyle = false;
    /**
     * Used as both the key and the value of the extra that openTextActivity adds when the PIN has
     * already been verified.
     */
    public static String EXTRA_EME = "extra_eme";
    /**
     * Chooses the notification source: NotificationListenerServiceImp loaded through
     * NotificationLoadTask when true, otherwise NotificationService read synchronously during
     * inflation.
     */
    private boolean useNotificationListener;
    private LiveView liveView;
    Context context;

    /**
     * Exactly one of these two pagers is created in onFinishInflate: customerPager for page modes
     * 0 and 1, swipePager for higher modes. Code throughout tests which one is non-null before
     * moving pages.
     */
    SwipeViewPager swipePager;
    CustomerPager customerPager;
    /**
     * Assigned only for a static wallpaper with blur enabled; otherwise it stays null and fadeView
     * returns at once.
     */
    View wallpaperView;

    private ImageView cameraButton;
    private SlideText slideText;
    private boolean useSystemStatusBar;
    private AudioManager audioManager;
    private TextAnimator textAnimator;
    private LockOverlay.OverlayCallback lockScreenListener;
    LockOverlay lockOverlay;
    /**
     * True when the stored password type is anything other than 0. Decides whether actions go
     * through the PIN page or run directly.
     */
    boolean pinEnabled;
    /**
     * True only for password type 1. The PIN page is then dimmed through
     * PasswordView.setBackgroundAlpha instead of a plain black background color.
     */
    private boolean pinStyle;
    private boolean screenLocked;
    PowerManager powerManager;
    boolean blurEffect = false;
    /**
     * Delay in milliseconds that scheduleRelock passes to postDelayed for lockTask; 0 or less
     * disables relocking.
     */
    private int relockDelay;
    private Vibrator vibrator;
    private boolean unlockSoundEnabled;

    DevicePolicyManager devicePolicyManager;
    /**
     * Secure mode from LockPrefs. It makes onNotificationPosted keep only one entry per package
     * and makes the camera button go through the PIN page.
     */
    boolean lockMode;
    /**
     * Affects maxAlpha, whether fadeView animates, and whether the camera button opens the text
     * activity before Android 8.
     */
    boolean wakeEnabled;

    /**
     * wallpaperBitmap is decoded by loadWallpaper. blurredBitmap is built from a quarter-size copy
     * of it by WallpaperLoadTask. Both are recycled and cleared in onDetachedFromWindow.
     */
    private Bitmap wallpaperBitmap, blurredBitmap;
    private TelephonyManager telephonyManager;
    private final MusicInfoReceiver musicInfoReceiver = new MusicInfoReceiver();
    /**
     * Holds the three page views in pager order. Both adapters serve views straight from this
     * list, so its order must match HOME_PAGE_INDEX and PIN_PAGE_INDEX, with the main page always
     * at index 1.
     */
    List<View> pages = new ArrayList<View>();
    /**
     * Starts on the main page and is updated by handlePageSelected. The scroll handler and the
     * quick tool slide listener compare it with 1 and with PIN_PAGE_INDEX.
     */
    int currentPage = 1;

    private FrameLayout backgroundLayout;
    private NotificationAdapter notificationAdapter;
    private NotificationListenerServiceImp notificationListener;

    private WallpaperLoadTask wallpaperTask;
    private NotificationLoadTask notificationTask;

    public final void setLockScreenListener(LockOverlay.OverlayCallback lsc) {
        lockScreenListener = lsc;
    }

    /**
     * Darkest dimming applied to the pages. onFinishInflate sets it to 0.6 or 0.3 and copies it
     * into wallpaperFader.target.
     */
    private float maxAlpha = .6f;
    private boolean noWallpaper;
    private WallpaperFader wallpaperFader = new WallpaperFader();
    /**
     * Page mode from preferences. Modes 0 and 2 put the PIN page on the right (index 2), modes 1
     * and 3 put it on the left (index 0); modes up to 1 use CustomerPager.
     */
    private int pageMode = 0;
    /**
     * width and height track the current view size. minWidth and minHeight are the saved sizes
     * read at inflation; onSizeChanged persists a new size only when it exceeds them.
     */
    private int width, height, minWidth, minHeight;

    private Camera flashCamera;
    private boolean flashOn;
    private boolean quickToolTouched;
    private Switcher musicSwitch;
    private TextView musicTitle;
    private SeekBar brightnessBar;
    QuickTool quickTool;

    /**
     * Synchronized because it runs on throwaway worker threads started from onClick. The flag is
     * flipped before it is applied, so two quick taps alternate on and off.
     */
    private synchronized void toggleFlashlight() {
        setFlashlight(flashOn = !flashOn);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);

    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * Each dimension is compared with the value read at inflation, not with the last one saved.
     * Example: saved width 720, new width 1080, so 1080 is stored; a later 720 is not stored
     * because it does not exceed 720.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;

        if (width > minWidth) {
            LockPrefs.putInt(context, "key_scr_width", width);
        }
        if (height > minHeight) {
            LockPrefs.putInt(context, "key_scr_height", height);
        }
    }

    /**
     * Has an effect only when a live wallpaper callback exists. The screen on and off branches of
     * PhoneStateReceiver call it to resume and pause rendering.
     */
    public final void setLiveViewPaused(boolean liveViewPaused) {
        if (wallpaperCallback != null) {
            if (liveViewPaused) {
                wallpaperCallback.pauseRendering();
            } else {
                wallpaperCallback.resumeRendering();
            }
        }
    }

    /**
     * Opens the camera lazily and keeps it in flashCamera until onDetachedFromWindow releases it.
     * Torch mode is applied and then the preview is started, on API 11 and later with a
     * SurfaceTexture as preview target. Turning off sets flash mode off and stops the preview. Any
     * exception is printed and dropped.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void setFlashlight(boolean on) {
        try {
            if (flashCamera == null) {
                flashCamera = Camera.open();
            }
            Camera.Parameters parameters = flashCamera.getParameters();
            if (!on) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                flashCamera.setParameters(parameters);
                flashCamera.stopPreview();
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                flashCamera.setParameters(parameters);
                if (QuickToolConfig.sdkVersion >= 11) {
                    SurfaceTexture mPreviewTexture = new SurfaceTexture(0);
                    flashCamera.setPreviewTexture(mPreviewTexture);
                }
                flashCamera.startPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects every installed package whose lower-cased name contains "calcul". It tries the
     * launch intent of the first match and, if that has none, of the second. Example: a match
     * without a launcher activity followed by one with a launcher opens the second. unlock() runs
     * whether or not anything was started.
     */
    public final void openCalculator() {
        Context context = this.context;
        PackageManager pm = context.getPackageManager();
        Intent intent = null;

        List<String> foundApps = new ArrayList<String>();
        try {
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            for (PackageInfo pi : packages) {
                String pkgName = pi.packageName.toString();
                if (pkgName.toLowerCase(Locale.US).contains("calcul")) {
                    foundApps.add(pi.packageName);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Packages are tried in the order getInstalledPackages returned them; a third or later
        // match is never tried.
        if (foundApps.size() > 0) {
            intent = pm.getLaunchIntentForPackage(foundApps.get(0));
        }
        if (intent == null && foundApps.size() > 1) {
            intent = pm.getLaunchIntentForPackage(foundApps.get(1));
        }
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        unlock();
    }

    /**
     * Fires the standard set-alarm intent as a new task. A missing handler is ignored, and the
     * screen unlocks either way.
     */
    public final void openAlarm() {
        Context context = this.context;
        try {
            Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
        }
        unlock();
    }

    /**
     * Fires an insert intent as a new task, then unlocks even if starting it failed.
     */
    public final void addCalendarEvent() {
        try {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            // On API 14 and later the intent targets the calendar events content URI; on older
            // versions it carries no data.
            if (Build.VERSION.SDK_INT >= 14) {
                intent.setData(CalendarContract.Events.CONTENT_URI);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        unlock();
    }

    /**
     * Does nothing until onServiceConnected has set up the music controls and musicSwitch is
     * non-null. The switch and label follow AudioManager.isMusicActive.
     */
    final void updateMusicState() {
        if (musicSwitch != null) {
            musicSwitch.setChecked(audioManager.isMusicActive());
            if (audioManager.isMusicActive()) {
                musicTitle.setText(R.string.music_play);
            } else {
                musicTitle.setText(R.string.music_pause);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        if (seekBar == null) {
            ((AudioManager) null).setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        } else if (seekBar == brightnessBar) {
            if (lockOverlay != null) {
                lockOverlay.setBrightness(progress);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Wifi and bluetooth store the requested state in a field and apply it on a new thread, which
     * reads that field. The thread skips the call when the view has been detached in the meantime.
     */
    @Override
    public final void onSwitchChanged(Switcher switcher, boolean enabled) {
        switch (switcher.getId()) {
            case R.id.tool_wifi:
                wifiEnabled = enabled;
                new Thread() {
                    @Override
                    public final void run() {
                        if (!detached) {
                            QuickToggles.setWifiEnabled(context, wifiEnabled);
                        }
                    }
                }.start();
                break;
            case R.id.quick_bluetooth:
                bluetoothEnabled = enabled;
                new Thread() {
                    @Override
                    public final void run() {
                        if (!detached) {
                            QuickToggles.setBluetoothEnabled(bluetoothEnabled);
                        }
                    }
                }.start();
                break;
            case R.id.quick_mute:
                // The ringer changes only when it is not already silent: checked selects vibrate,
                // unchecked selects normal. Failures are printed and the switch keeps its new
                // position.
                try {
                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                        QuickToggles.setRingerMode(context, enabled ? AudioManager.RINGER_MODE_VIBRATE
                                : AudioManager.RINGER_MODE_NORMAL);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.quick_orientation:
                QuickToggles.setAutoRotate(context, enabled);
                break;
        }
    }

    /**
     * Music buttons send commands through MusicControls. Flash toggles on a worker thread. Clock,
     * calculator and calendar run directly without a PIN; with a PIN they set a pending flag on
     * the PasswordView, collapse the quick tool and move to the PIN page.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.music_play:
                // The command is chosen from the current playback state: playing sends "pause" and
                // shows the pause label, anything else sends "play" and shows the play label.
                String action = "play";
                if (audioManager.isMusicActive()) {
                    action = "pause";
                    musicTitle.setText(R.string.music_pause);
                } else {
                    musicTitle.setText(R.string.music_play);
                }
                MusicControls.sendAction(context, action);
                break;
            // Previous and next assume playback and show the play label at once. The real state is
            // re-read by musicRefreshTask 3000 ms later, and any pending refresh is removed first
            // so only one stays queued.
            case R.id.music_prev:
                MusicControls.sendAction(context, "previous");
                musicSwitch.setChecked(true);
                musicTitle.setText(R.string.music_play);

                handler.removeCallbacks(musicRefreshTask);
                handler.postDelayed(musicRefreshTask, 3000);
                break;
            case R.id.music_next:
                MusicControls.sendAction(context, "next");
                musicSwitch.setChecked(true);
                musicTitle.setText(R.string.music_play);
                handler.removeCallbacks(musicRefreshTask);
                handler.postDelayed(musicRefreshTask, 3000);
                break;
            case R.id.quick_flash:
                new Thread() {
                    @Override
                    public final void run() {
                        if (!detached) {
                            toggleFlashlight();
                        }
                    }
                }.start();
                break;
            // The alarm cannot start before verification, so the request is parked on the
            // PasswordView and the pager moves to the PIN page.
            case R.id.quick_clock:
                if (pinEnabled) {
                    PasswordView p = (PasswordView) pages.get(PIN_PAGE_INDEX)
                            .findViewById(R.id.ios7_pin_password);
                    p.setAlarmPending(true);
                    quickTool.setPanelState(QuickTool.PanelState.COLLAPSED);
                    if (swipePager != null) {
                        swipePager.setCurrentItem(PIN_PAGE_INDEX);
                    } else if (customerPager != null) {
                        customerPager.setCurrentItem(PIN_PAGE_INDEX);
                    }
                } else {
                    openAlarm();
                }
                break;
            case R.id.quick_calculator:
                if (pinEnabled) {
                    PasswordView p = (PasswordView) pages.get(PIN_PAGE_INDEX)
                            .findViewById(R.id.ios7_pin_password);
                    p.setCalculatorPending(true);
                    quickTool.setPanelState(QuickTool.PanelState.COLLAPSED);
                    if (swipePager != null) {
                        swipePager.setCurrentItem(PIN_PAGE_INDEX);
                    } else if (customerPager != null) {
                        customerPager.setCurrentItem(PIN_PAGE_INDEX);
                    }
                } else {
                    openCalculator();
                }
                break;
            case R.id.quick_calender:
                if (pinEnabled) {
                    PasswordView p = (PasswordView) pages.get(PIN_PAGE_INDEX)
                            .findViewById(R.id.ios7_pin_password);
                    p.setCalendarPending(true);
                    quickTool.setPanelState(QuickTool.PanelState.COLLAPSED);
                    if (swipePager != null) {
                        swipePager.setCurrentItem(PIN_PAGE_INDEX);
                    } else if (customerPager != null) {
                        customerPager.setCurrentItem(PIN_PAGE_INDEX);
                    }
                } else {
                    addCalendarEvent();
                }
                break;
        }
    }

    /**
     * Last states requested through the switches. The threads started in onSwitchChanged read
     * them, as do wifiTask and bluetoothTask.
     */
    private boolean bluetoothEnabled, wifiEnabled;

    /**
     * Registered in onServiceConnected for "com.android.music.metachanged". The title comes from
     * the first present extra among "track", "TRACK_NAME" and "com.amazon.mp3.track". If none is
     * present the label stays unchanged. The label is updated through handler.
     */
    final class MusicInfoReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, final Intent intent) {
            try {
                String title = null;
                if (intent.hasExtra("track")) {
                    title = intent.getStringExtra("track");
                }
                if (title == null && intent.hasExtra("TRACK_NAME")) {
                    title = intent.getStringExtra("TRACK_NAME");
                }
                if (title == null && intent.hasExtra("com.amazon.mp3.track")) {
                    title = intent.getStringExtra("com.amazon.mp3.track");
                }
                if (title != null) {
                    final String trackTitle = title;
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            musicTitle.setText(trackTitle);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Listener for CustomerPager. Any scroll while the quick tool panel is open collapses it and
     * resets quickExpanded and quickIdle; scroll and selection then go to the shared handlers.
     */
    final class CustomerPageListener implements CustomerViewPager.OnPageChangeListener {
        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (quickTool.getSlideOffset() > 0) {
                quickExpanded = false;
                quickIdle = false;
                quickTool.setPanelState(QuickTool.PanelState.COLLAPSED);
            }
            handlePageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public final void onPageSelected(int position) {
            handlePageSelected(position);
        }
    }

    /**
     * Same behaviour as CustomerPageListener, but for the stock ViewPager callback interface used
     * by SwipeViewPager; scroll state changes are ignored.
     */
    final class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (quickTool.getSlideOffset() > 0) {
                quickExpanded = false;
                quickIdle = false;
                quickTool.setPanelState(QuickTool.PanelState.COLLAPSED);
            }
            handlePageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
        }

        @Override
        public final void onPageSelected(int position) {
            handlePageSelected(position);
        }
    }

    // Shared scroll handling for both pager types: dims the wallpaper and pin page,
    // or unlocks once the transparent page is reached when no PIN is set.
    private void handlePageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        try {
            // Stays true only when positionOffset falls in the band checked for the current mode.
            // It decides whether swiping is disabled (with a PIN) or the screen unlocks (without
            // one).
            boolean inRange = true;
            if (pinEnabled) {
                boolean showWallpaper;
                boolean pinReached;
                float alpha;
                float wallpaperAlpha;
                // Modes 1 and 3 have the PIN page at index 0, left of the main page, so the
                // dimming grows as the offset falls toward 0. Modes 0 and 2 have it at index 2, so
                // the dimming grows with the offset.
                if (pageMode != 0 && pageMode != 2) {
                    // Example with maxAlpha 0.6 and offset 0.25: alpha is 0.75 × 0.6 = 0.45 and
                    // wallpaperAlpha is 0.75.
                    alpha = (1 - Math.abs(positionOffset)) * maxAlpha;
                    wallpaperAlpha = 1 - Math.abs(positionOffset);
                    // True while scrolling between the PIN page and the main page, or when settled
                    // on the main or PIN page at the matching end offset. Only then is the dimming
                    // applied directly from the offset.
                    showWallpaper = position == PIN_PAGE_INDEX && positionOffset > 0 && positionOffset < 1
                            || (currentPage == 1 && positionOffset == 1)
                            || (currentPage == PIN_PAGE_INDEX && positionOffset == 0);
                    pinReached = position == PIN_PAGE_INDEX && positionOffset >= 1;
                    // In these modes swiping is disabled while the offset lies between 0.2 and 0.4
                    // and neither of the first two cases applies.
                    if (!(positionOffset >= .2f && positionOffset <= .4f)) {
                        inRange = false;
                    }
                } else {
                    // Example with maxAlpha 0.3 and offset 0.5: alpha is 0.15, so the color below
                    // is argb(38, 0, 0, 0), because 0.15 × 255 = 38.25 is truncated.
                    alpha = Math.abs(positionOffset) * maxAlpha;
                    wallpaperAlpha = Math.abs(positionOffset);
                    // In modes 0 and 2 the PIN page is at index 2, so scrolling from position 1
                    // with a positive offset moves toward it.
                    showWallpaper = position == 1 && positionOffset > 0
                            || (currentPage == 1 && positionOffset == 0);
                    pinReached = position == PIN_PAGE_INDEX && positionOffset <= -1;
                    if (!(positionOffset >= .6f && positionOffset <= .8f)) {
                        inRange = false;
                    }
                }
                // A single black color with the computed alpha dims both the PIN page and the main
                // page background, so they fade together.
                final int color = Color.argb((int) (alpha * 255), 0, 0, 0);
                if (showWallpaper) {
                    fadeView(wallpaperView, wallpaperAlpha, false);
                    if (pinStyle) {
                        ((PasswordView) pages.get(PIN_PAGE_INDEX).findViewById(
                                R.id.ios7_pin_password)).setBackgroundAlpha(alpha);
                    } else {
                        pages.get(PIN_PAGE_INDEX).findViewById(R.id.ios7_pin_password)
                                .setBackgroundColor(color);
                    }
                    pages.get(1).findViewById(R.id.backgroud)
                            .setBackgroundColor(color);
                    if (wallpaperCallback != null && blurEffect
                            && (wallpaperCallback instanceof LiveWallpaperView)) {
                        ((LiveWallpaperView) wallpaperCallback).setWallpaperAlpha(wallpaperAlpha);
                        setLiveAlpha(wallpaperAlpha);
                    }
                    // While the offset drives the dimming, the fader is stopped and given the
                    // current level, so a later fade continues from there instead of jumping.
                    wallpaperFader.cancelled = true;
                    wallpaperFader.current = blurEffect ? wallpaperAlpha : alpha;
                    wallpaperFader.liveAlpha = wallpaperAlpha;
                } else if (pinReached) {
                    // Reaching the PIN page restarts the fader 10 ms later; it then steps the
                    // dimming up to maxAlpha on its own.
                    handler.removeCallbacks(wallpaperFader);
                    wallpaperFader.cancelled = false;
                    handler.postDelayed(wallpaperFader, 10);
                } else if (inRange) {
                    if (customerPager != null) {
                        customerPager.setSwipeEnabled(false);
                    } else if (swipePager != null) {
                        swipePager.setSwipeEnabled(false);
                    }
                }
            } else {
                // Without a PIN the bands are swapped between the modes. One band disables swiping
                // and the other triggers unlock: modes 1 and 3 unlock at offsets 0.6 to 0.8, modes
                // 0 and 2 at 0.2 to 0.4.
                if (pageMode != 0 && pageMode != 2) {
                    if (!(positionOffset >= .6f && positionOffset <= .8f)) {
                        inRange = false;
                    }
                    if (positionOffset >= .2f && positionOffset <= .4f) {
                        if (customerPager != null) {
                            customerPager.setSwipeEnabled(false);
                        } else if (swipePager != null) {
                            swipePager.setSwipeEnabled(false);
                        }
                    }
                } else {
                    if (!(positionOffset >= .2f && positionOffset <= .4f)) {
                        inRange = false;
                    }
                    if (positionOffset >= .6f && positionOffset <= .8f) {
                        if (customerPager != null) {
                            customerPager.setSwipeEnabled(false);
                        } else if (swipePager != null) {
                            swipePager.setSwipeEnabled(false);
                        }
                    }
                }
                // The unlocking flag lets repeated scroll callbacks inside the band call unlock()
                // only once; nothing shown resets it.
                if (inRange && !unlocking) {
                    unlocking = true;
                    unlock();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the selected page. The transparent page snaps back to the main page and clears the
     * wallpaper fade; the PIN page snaps back when no PIN is set. Returning to the main page
     * resets the PasswordView and clears its camera and notification pending flags, so a request
     * abandoned by swiping back does not fire later.
     */
    private void handlePageSelected(int position) {
        try {
            currentPage = position;
            if (position == HOME_PAGE_INDEX) {
                if (customerPager != null) {
                    customerPager.setCurrentItem(1);
                } else if (swipePager != null) {
                    swipePager.setCurrentItem(1);
                }
                fadeView(wallpaperView, 0, false);
            } else if (position == PIN_PAGE_INDEX) {
                if (!pinEnabled) {
                    if (customerPager != null) {
                        customerPager.setCurrentItem(1);
                    } else if (swipePager != null) {
                        swipePager.setCurrentItem(1);
                    }
                }
            } else {
                ((PasswordView) pages.get(PIN_PAGE_INDEX).findViewById(R.id.ios7_pin_password)).reset();
                ((PasswordView) pages.get(PIN_PAGE_INDEX).findViewById(R.id.ios7_pin_password)).setCameraPending(false);
                ((PasswordView) pages.get(PIN_PAGE_INDEX).findViewById(R.id.ios7_pin_password)).setNotificationPending(false);
                fadeView(wallpaperView, 0, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one bitmap stretched over the current size of this view with SRC transfer mode, so its
     * pixels replace whatever is underneath. It reports itself opaque and sizes itself from the
     * view rather than from its bounds.
     */
    final class WallpaperDrawable extends Drawable {

        private final Bitmap bitmap;
        private final Paint paint;
        private int intrinsicWidth, intrinsicHeight;
        private Rect srcRect, dstRect;
        private LockManagerView owner;

        /**
         * The intrinsic size starts from the saved screen size, forced to portrait. It is then
         * replaced by the view's measured size when onSizeChanged has already run.
         */
        private WallpaperDrawable(Bitmap wallpaper, Context context) {
            owner = LockManagerView.this;
            this.bitmap = wallpaper;

            intrinsicWidth = LockPrefs.getScreenWidth(context);
            intrinsicHeight = LockPrefs.getScreenHeight(context);
            // keep portrait orientation: swap without a temporary
            if (intrinsicWidth > intrinsicHeight) {
                // Example: a saved size of 1920 by 1080 gives 3000, then 1920 as height, then 1080
                // as width.
                intrinsicWidth = intrinsicWidth + intrinsicHeight;
                intrinsicHeight = intrinsicWidth - intrinsicHeight;
                intrinsicWidth = intrinsicWidth - intrinsicHeight;
            }

            if (LockManagerView.this.width > 0 && LockManagerView.this.height > 0) {
                intrinsicWidth = LockManagerView.this.width;
                intrinsicHeight = LockManagerView.this.height;
            }
            // The whole bitmap is the source, so the destination rectangle alone decides the
            // scaling.
            srcRect = new Rect(0, 0, wallpaper.getWidth(), wallpaper.getHeight());
            dstRect = new Rect(0, 0, intrinsicWidth, intrinsicHeight);
            paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }

        @Override
        public final void draw(Canvas canvas) {
            // The destination is re-synced with the view's size on every draw, which covers size
            // changes after construction.
            if (owner.height > 0 && dstRect.bottom != owner.height) {
                dstRect.bottom = owner.height;
            }
            if (owner.width > 0 && dstRect.right != owner.width) {
                dstRect.right = owner.width;
            }
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
            }
        }

        @Override
        public final int getOpacity() {
            return PixelFormat.OPAQUE;
        }

        /**
         * These setters throw, so this drawable must not be handed to code that sets alpha, color
         * filter, dither or filtering on its drawable.
         */
        @Override
        public final void setAlpha(int alpha) {
            throw new UnsupportedOperationException("Not supported with this drawable");
        }

        @Override
        public final void setColorFilter(ColorFilter cf) {
            throw new UnsupportedOperationException("Not supported with this drawable");
        }

        @Override
        public final void setDither(boolean dither) {
            throw new UnsupportedOperationException("Not supported with this drawable");
        }

        @Override
        public final void setFilterBitmap(boolean filter) {
            throw new UnsupportedOperationException("Not supported with this drawable");
        }

        @Override
        public final int getIntrinsicWidth() {
            return intrinsicWidth;
        }

        @Override
        public final int getIntrinsicHeight() {
            return intrinsicHeight;
        }

        @Override
        public final int getMinimumWidth() {
            return intrinsicWidth;
        }

        @Override
        public final int getMinimumHeight() {
            return intrinsicHeight;
        }

        /**
         * Bounds are ignored: drawing always starts at 0,0 and uses dstRect.
         */
        @Override
        public final void setBounds(int left, int top, int right, int bottom) {
        }
    }

    /**
     * Builds the blurred wallpaper off the main thread and installs it on the main thread. It
     * reads wallpaperBitmap, so loadWallpaper has to run before execute, as onFinishInflate does.
     */
    final class WallpaperLoadTask extends AsyncTask<Void, Void, Void> {
        private LockManagerView owner;

        @Override
        protected final Void doInBackground(Void... params) {
            try {
                if (owner.wallpaperBitmap != null) {
                    // The bitmap is shrunk to a quarter of each side before blurring; a 1080 by
                    // 1920 wallpaper becomes 270 by 480.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(owner.wallpaperBitmap, owner.wallpaperBitmap.getWidth() / 4,
                            owner.wallpaperBitmap.getHeight() / 4, true);
                    owner.blurredBitmap = LockPrefs.blurBitmap(scaledBitmap, owner.context);
                    // createScaledBitmap can return its source when no scaling is needed, so the
                    // copy is recycled only when it is a separate bitmap.
                    if (scaledBitmap != owner.wallpaperBitmap) {
                        scaledBitmap.recycle();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Sets the blurred drawable on wallpaperView. If notifications arrived before the blur was
         * ready, it fades the wallpaper in once and marks it shown.
         */
        @Override
        protected final void onPostExecute(Void result) {
            if (owner.blurredBitmap != null) {
                WallpaperDrawable d = owner.new WallpaperDrawable(owner.blurredBitmap, owner.context);
                owner.wallpaperView.setBackgroundDrawable(d);

                if (!owner.wallpaperShown && owner.notifications != null && owner.notifications.size() > 0) {
                    owner.fadeView(owner.wallpaperView, 1, true);
                    owner.wallpaperShown = true;
                }
            }
            super.onPostExecute(result);
        }

        private WallpaperLoadTask() {
            this.owner = LockManagerView.this;
        }
    }

    /**
     * Loads the notifications the listener service already holds, in the background, then attaches
     * this view as listener on the main thread. That order puts the initial batch in the list
     * before onNotificationPosted can add to it.
     */
    final class NotificationLoadTask extends AsyncTask<Void, Void, Void> {
        private LockManagerView owner;

        @Override
        protected final Void doInBackground(Void... params) {
            if (owner.notificationListener != null) {
                try {
                    owner.notifications.addAll(owner.notificationListener.getNotifications());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Void result) {
            try {
                if (owner.notificationListener != null) {
                    owner.notificationListener.setListener(owner);
                    if (owner.notificationAdapter != null && owner.notifications != null) {
                        if (owner.notifications.size() > 0) {
                            // The list is refreshed only when the initial batch is non-empty.
                            owner.notificationAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }

        private NotificationLoadTask() {
            this.owner = LockManagerView.this;
        }
    }

    /**
     * Only the context is stored; all setup happens in onFinishInflate, so this view must be
     * inflated from a layout that provides the child IDs used there.
     */
    public LockManagerView(Context context) {
        super(context);
        this.context = context;
    }

    public LockManagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The flags read here are fixed for the life of the view; a preference change needs a new
        // inflation.
        lockMode = LockPrefs.isSecureMode();

        wakeEnabled = LockPrefs.isWakeEnabled(context);
        noWallpaper = LockPrefs.isNoWallpaper(context);
        minWidth = LockPrefs.getSavedScreenWidth(context);
        minHeight = LockPrefs.getSavedScreenHeight(context);

        // With the system status bar in use, the layout's own bar is removed from layout.
        useSystemStatusBar = LockPrefs.getBoolean(context, "key_use_system_status_bar", false);
        if (useSystemStatusBar) {
            findViewById(R.id.staus_bar).setVisibility(View.GONE);
        }

        if (Build.VERSION.SDK_INT >= 19) {
            LockPrefs.setupStatusBar(this, useSystemStatusBar);
        }
        // Decides between NotificationListenerServiceImp and NotificationService further down.
        useNotificationListener = LockPrefs.isNotificationListenerSupported();
        pinEnabled = LockPrefs.getPasswordType(context) != 0;
        if (LockPrefs.isVibrateEnabled(context)) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        final int unlockSound = LockPrefs.getUnlockSound(context);
        // Any sound value above 0 enables playback on unlock and the delayed preload in
        // onServiceConnected.
        unlockSoundEnabled = unlockSound > 0;

        // The three page views are inflated detached and placed into pages below in the order the
        // page mode requires.
        View quickTimeScreen = View.inflate(context, R.layout.quick_time_screen, null);
        View pinView = View.inflate(context, R.layout.pin_password_verify, null);
        View transparentView = View.inflate(context, R.layout.transparent, null);
        // When a widget package is stored and "key_hide_widget_click" is true (default), tapping
        // the empty area of the main page shows or hides the widget container.
        if (!"".equals(LockPrefs.getWidgetPackage(context))) {
            if (LockPrefs.getBoolean(context, "key_hide_widget_click", true)) {
                quickTimeScreen.findViewById(R.id.empty).setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                widgetsContainer
                                        .setVisibility(widgetsContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                            }
                        });
            }
        }
        cameraButton = (ImageView) quickTimeScreen.findViewById(R.id.camera);
        widgetsContainer = (FrameLayout) quickTimeScreen.findViewById(R.id.widgets_here);

        // Rewrites the static page indexes and fills pages so that list position equals pager
        // position; the main page always sits in the middle.
        pageMode = LockPrefs.getPageMode(context);
        switch (pageMode) {
            case 0:
            case 2:
                PIN_PAGE_INDEX = 2;
                HOME_PAGE_INDEX = 0;
                pages.add(HOME_PAGE_INDEX, transparentView);
                pages.add(1, quickTimeScreen);
                pages.add(PIN_PAGE_INDEX, pinView);
                break;
            case 1:
            case 3:
                PIN_PAGE_INDEX = 0;
                HOME_PAGE_INDEX = 2;
                pages.add(PIN_PAGE_INDEX, pinView);
                pages.add(1, quickTimeScreen);
                pages.add(HOME_PAGE_INDEX, transparentView);
                break;
        }

        LinearLayout pagerLayout = (LinearLayout) findViewById(R.id.viewpagerLayout);
        // Modes 0 and 1 use CustomerPager, higher modes SwipeViewPager. Both start on the main
        // page at index 1 and report to their own listener type.
        if (pageMode <= 1) {
            customerPager = new CustomerPager(context);
            pagerLayout.addView(customerPager);
            customerPager.setAdapter(new CustomerPagerAdapter());
            customerPager.setCurrentItem(1);
            customerPager.setOnPageChangeListener(new CustomerPageListener());
        } else {
            swipePager = new SwipeViewPager(context);
            pagerLayout.addView(swipePager);
            swipePager.setAdapter(new LockPagerAdapter());
            swipePager.setCurrentItem(1);
            swipePager.setOnPageChangeListener(new PageChangeListener());
        }

        // Without a PIN the PIN page is still in the pager but invisible; handlePageSelected
        // bounces back from it.
        if (!pinEnabled) {
            pinView.setVisibility(View.INVISIBLE);
        }
        PasswordView pv = (PasswordView) pinView.findViewById(R.id.ios7_pin_password);
        // Gives the PasswordView a reference to this view.
        pv.setLockManager(LockManagerView.this);

        SwipeListView notificationList = (SwipeListView) quickTimeScreen.findViewById(R.id.list);
        int defaultTextId = LockPrefs.getDefaultLockTextId(context);
        String defaultText = getResources().getString(defaultTextId);
        // The stored unlock text falls back to the resource chosen by
        // LockPrefs.getDefaultLockTextId.
        String unlockText = LockPrefs.getString(context, "key_lock_text", defaultText);
        slideText = (SlideText) quickTimeScreen.findViewById(R.id.slide_text);
        // The text animator exists only when the unlock text is shown. setSlideTextActive checks
        // for null, so a hidden text is never animated.
        if (LockPrefs.getBoolean(context, "key_unlock_text_display", true)) {
            textAnimator = new TextAnimator();
            LockPrefs.applyTextSize(context, slideText, "key_unlock_text_new_size", 2);
            slideText.setText(unlockText);
            TextFontUtils.applyFont(context, "key_lock_text_font", slideText, false);
            slideText.setTextColor(LockPrefs.getInt(context, "key_unlock_text_color", Color.GRAY));
            slideText.setup();
        } else {
            slideText.setVisibility(View.INVISIBLE);
        }

        boolean enableCamera = LockPrefs.getBoolean(context, "key_enable_camera", true);
        // The click listener is attached only when the camera button is visible.
        // dispatchTouchEvent also treats an invisible camera button as a signal to leave the quick
        // tool alone.
        cameraButton.setVisibility(enableCamera ? View.VISIBLE : View.INVISIBLE);
        if (cameraButton.getVisibility() == View.VISIBLE) {
            cameraButton.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    onCameraClick();
                }
            });
        }

        final SharedPreferences prefs = LockPrefs.getPreferences(context);
        boolean showClock = prefs.getBoolean("key_clock_display", true);
        boolean showDate = prefs.getBoolean("key_date_display", true);
        // The clock view is hidden only when both clock and date are turned off.
        if (!showClock && !showDate) {
            quickTimeScreen.findViewById(R.id.digital_clock).setVisibility(View.INVISIBLE);
        }

        // The listener path loads asynchronously when an instance exists. The service path copies
        // pending notifications right away, clears them, refreshes, and registers this view.
        if (useNotificationListener) {
            notificationListener = NotificationListenerServiceImp.getInstance();
            if (notificationListener != null) {
                notificationTask = new NotificationLoadTask();
                notificationTask.execute();
            }
        } else {
            notificationService = NotificationService.getInstance();
            if (notificationService != null) {
                notifications.addAll(notificationService.getNotifications());
                notificationService.clearPending();
                notificationService.refresh();
                notificationService.setListener(this);
                notificationService.setActive(true);
            }
        }

        liveView = (LiveView) findViewById(R.id.liveView);
        notificationAdapter = new NotificationAdapter(context);
        notificationList.setAdapter(notificationAdapter);
        // A swiped item acts like a click: it remembers the position, then launches the
        // notification directly or defers it behind the PIN page.
        notificationList.setOnSwipeListener(new SwipeListView.OnSwipeListener() {
            @Override
            public final void onItemSwiped(final int pos) {
                try {
                    selectedNotification = pos;
                    if (pinEnabled) {
                        PasswordView passwordView = (PasswordView) pages.get(PIN_PAGE_INDEX)
                                .findViewById(R.id.ios7_pin_password);
                        passwordView.setNotificationPending(true);
                        if (customerPager != null) {
                            customerPager.setCurrentItem(PIN_PAGE_INDEX);
                        } else if (swipePager != null) {
                            swipePager.setCurrentItem(PIN_PAGE_INDEX);
                        }
                    } else {
                        launchSelectedNotification();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (wakeEnabled) {
            notificationList.setSelector(R.drawable.half_bg);
        }
        notificationList.setOnItemClickListener(this);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        screenLocked = false;
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        relockDelay = LockPrefs.getRelockDelay(context);

        new File("/data/data/" + context.getPackageName() + "/lib/libstudio.so").exists();

        blurEffect = LockPrefs.getBoolean(context, "key_blur_effect", true);
        // Example: blur on and wake off gives 0.3; blur off, or wake on, gives 0.6. The fader uses
        // the same value as its target.
        maxAlpha = !blurEffect || wakeEnabled ? .6f : .3f;
        wallpaperFader.target = maxAlpha;
        pinStyle = LockPrefs.getPasswordType(context) == 1;
        backgroundLayout = (FrameLayout) findViewById(R.id.background);
        // The live wallpaper path needs wake enabled, "key_enable_wake" (default true from API
        // 19), and API 14 or later.
        boolean wakeWallpaper = wakeEnabled
                && LockPrefs.getBoolean(context, "key_enable_wake", Build.VERSION.SDK_INT >= 19)
                && Build.VERSION.SDK_INT >= 14;
        // With no wallpaper or wake mode, a LiveWallpaperView is added and starts inactive, and
        // the static bitmap is loaded only when animations are enabled. Otherwise the live area is
        // hidden and the static wallpaper is always loaded.
        if (noWallpaper || wakeWallpaper) {
            LinearLayout myView = (LinearLayout) findViewById(R.id.myview);
            LiveWallpaperView liveWallpaper = new LiveWallpaperView(context);
            if (Build.VERSION.SDK_INT >= 11) {
                liveWallpaper.setPreserveEGLContextOnPause(true);
            }

            wallpaperCallback = liveWallpaper;

            myView.addView(liveWallpaper, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            wallpaperCallback.setLockManagerView(this);
            wallpaperCallback.setActive(false);
            if (LockPrefs.isAnimationEnabled()) {
                loadWallpaper();
            }
        } else {
            findViewById(R.id.myview).setVisibility(GONE);
            loadWallpaper();
            if (blurEffect) {
                // With blur, the blurred layer starts fully transparent and is faded in later by
                // the fader, the quick tool panel or the first notification.
                wallpaperView = findViewById(R.id.wallpaper);
                ViewHelper.setAlpha(wallpaperView, 0);
                wallpaperTask = new WallpaperLoadTask();
                wallpaperTask.execute();
            }
        }

        // If the screen is off at inflation, live rendering is paused 500 ms later, but only if
        // the screen is still off by then.
        if (powerManager.isScreenOn()) {
            setSlideTextActive(true);
            liveView.setRunning(true);
        } else if (wallpaperCallback != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (!powerManager.isScreenOn()) {
                        wallpaperCallback.pauseRendering();
                    }
                }
            }, 500);
        }

        // quick tool
        quickTimeScreen.findViewById(R.id.tool_box_main).setBackgroundColor(0x5AFFFFFF);
        // These buttons use this view's onClick. The four switches below get the current system
        // state before onSwitchChanged is attached as their listener, so setting that initial
        // state does not go through those listeners.
        quickTimeScreen.findViewById(R.id.quick_flash).setOnClickListener(this);
        quickTimeScreen.findViewById(R.id.quick_calculator).setOnClickListener(this);
        quickTimeScreen.findViewById(R.id.quick_clock).setOnClickListener(this);
        ((Switcher) quickTimeScreen.findViewById(R.id.tool_wifi))
                .setChecked(QuickToggles.isWifiEnabled(context));
        ((Switcher) quickTimeScreen.findViewById(R.id.quick_bluetooth))
                .setChecked(QuickToggles.isBluetoothEnabled());
        ((Switcher) quickTimeScreen.findViewById(R.id.quick_orientation))
                .setChecked(QuickToggles.isAutoRotateEnabled(context));
        ((Switcher) quickTimeScreen.findViewById(R.id.quick_mute))
                .setChecked(QuickToggles.isMuted(context));
        ((Switcher) quickTimeScreen.findViewById(R.id.tool_wifi)).setOnSwitchListener(this);
        ((Switcher) quickTimeScreen.findViewById(R.id.quick_bluetooth)).setOnSwitchListener(this);
        ((Switcher) quickTimeScreen.findViewById(R.id.quick_orientation)).setOnSwitchListener(this);
        ((Switcher) quickTimeScreen.findViewById(R.id.quick_mute)).setOnSwitchListener(this);
        quickTimeScreen.findViewById(R.id.quick_calender).setOnClickListener(this);

        // Brightness runs on a 0 to 255 scale and starts from the current system value.
        brightnessBar = ((SeekBar) quickTimeScreen.findViewById(R.id.seekbar_brightness));
        brightnessBar.setMax(255);
        brightnessBar.setProgress(QuickToggles.getBrightness(context));
        brightnessBar.setOnSeekBarChangeListener(this);

        quickTool = (QuickTool) quickTimeScreen.findViewById(
                R.id.sliding_layout);
        // As the panel opens, the notification list and slide text fade out inversely; a slide
        // offset of 0.4 leaves them at 0.6 alpha. A fully open panel refreshes music state and
        // marks the panel expanded.
        quickTool.setPanelSlideListener(new QuickTool.PanelSlideListener() {
            @Override
            public final void onPanelSlide(float slideOffset) {
                ViewHelper.setAlpha(findViewById(R.id.list), 1 - slideOffset);
                ViewHelper.setAlpha(findViewById(R.id.slide_text), 1 - slideOffset);
                if (slideOffset >= 1.00f) {
                    updateMusicState();
                    quickExpanded = true;
                } else {
                    quickExpanded = false;
                }

                // quickIdle becomes true only when the panel is fully closed. The wallpaper
                // follows the slide only on the main page once that has happened, so a panel
                // collapsed by a page scroll does not drive it.
                if (quickTool.getSlideOffset() <= 0) {
                    quickIdle = true;
                }
                if (currentPage == 1 && quickIdle) {
                    if (wallpaperCallback != null && blurEffect
                            && (wallpaperCallback instanceof LiveWallpaperView)) {
                        ((LiveWallpaperView) wallpaperCallback).setWallpaperAlpha(slideOffset);
                        setLiveAlpha(slideOffset);
                    }
                    fadeView(wallpaperView, slideOffset, false);
                }
            }

            @Override
            public final void onPanelStateChanged(QuickTool.PanelState state) {
                // The camera shortcut is hidden while the panel is dragged and shown again once it
                // collapses.
                if (QuickTool.PanelState.DRAGGING == state) {
                    findViewById(R.id.quick_camera).setVisibility(View.INVISIBLE);
                } else if (QuickTool.PanelState.COLLAPSED == state) {
                    findViewById(R.id.quick_camera).setVisibility(View.VISIBLE);
                }
            }
        });
        // Tapping the faded area outside the panel collapses it.
        quickTool.setFadeOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                quickTool.setPanelState(QuickTool.PanelState.COLLAPSED);
            }
        });

    }

    /**
     * Three paths. Secure mode with a PIN either opens the text activity (wake mode before Android
     * 8) or parks the camera request behind the PIN page. A PIN without secure mode launches the
     * camera straight away. No PIN launches the default camera and unlocks.
     */
    private void onCameraClick() {
        String cameraPackage = null;
        if (pinEnabled) {
            if (lockMode) {
                if (wakeEnabled && Build.VERSION.SDK_INT < 26) {
                    openTextActivity(false);
                } else {
                    ((PasswordView) pages.get(PIN_PAGE_INDEX).findViewById(R.id.ios7_pin_password))
                            .setCameraPending(true);
                    if (customerPager != null) {
                        customerPager.setCurrentItem(PIN_PAGE_INDEX);
                    } else if (swipePager != null) {
                        swipePager.setCurrentItem(PIN_PAGE_INDEX);
                    }
                }
            } else {
                // The first activity that handles the still-image camera action supplies the
                // package. KeyguardService gets it as a watched package and starts its watch
                // thread only when both the package and the service exist.
                List<ResolveInfo> list = context.getPackageManager()
                        .queryIntentActivities(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA), 0);
                if (list != null && list.size() > 0) {
                    cameraPackage = list.get(0).activityInfo.packageName;
                    if (keyguardService != null) {
                        keyguardService.addWatchedPackage(cameraPackage);
                    }
                }
                if (cameraPackage != null && keyguardService != null) {
                    keyguardService.startWatchThread();
                }
                launchCamera(cameraPackage);
                // The overlay is only set to GONE here, not hidden or dropped, so lockOverlay
                // stays set.
                if (lockOverlay != null) {
                    lockOverlay.setVisibility(View.GONE);
                }
            }
        } else {
            launchCamera(null);
            unlock();
        }
    }

    /**
     * Decodes the wallpaper into wallpaperBitmap and sets it as background of the background
     * layout. Any failure is swallowed and leaves the previous background.
     */
    private void loadWallpaper() {
        InputStream stream = null;
        // Index into IosWallpaper.wallpapers for the built-in image, default 1; used only when no
        // readable gallery file exists.
        int wallpaperIndex = LockPrefs.getInt(context, "key_set_wallpaper", 1);
        String path = LockPrefs.getString(context, "key_gallery_wallpaper_crop", "");
        // The cropped gallery image is preferred. The full gallery image is used only when no crop
        // is stored, and a built-in wallpaper is used when neither is stored or readable.
        if ("".equals(path)) {
            path = LockPrefs.getString(context, "key_gallery_wallpaper", "");
        }
        WallpaperDrawable drawable = null;
        try {
            if (!"".equals(path) && new File(path).canRead()) {
                // The first decode reads only the dimensions; the second decodes pixels with a
                // sample size. Example: a 4000 by 3000 image with a live wallpaper uses
                // inSampleSize 4 and decodes at 1000 by 750.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                FileInputStream boundsStream = new FileInputStream(path);
                BitmapFactory.decodeStream(boundsStream, null, options);
                int screenWidth = LockPrefs.getScreenWidth(context);
                int screenHeight = LockPrefs.getScreenHeight(context);
                if (wallpaperCallback != null) {
                    options.inSampleSize = 4;
                } else {
                    options.inSampleSize = LockPrefs.calculateInSampleSize(options, screenWidth, screenHeight);
                }
                options.inJustDecodeBounds = false;
                wallpaperBitmap = BitmapFactory.decodeStream(stream = new FileInputStream(path), null, options);
                // A decoded image still larger than the screen in either dimension is scaled to
                // the screen size with LockPrefs.scaleBitmap.
                if (wallpaperBitmap != null
                        && (wallpaperBitmap.getWidth() > screenWidth || wallpaperBitmap.getHeight() > screenHeight)) {
                    wallpaperBitmap = LockPrefs.scaleBitmap(wallpaperBitmap, LockPrefs.getScreenWidth(context),
                            LockPrefs.getScreenHeight(context));
                }
                drawable = new WallpaperDrawable(wallpaperBitmap, context);
                boundsStream.close();
            } else {
                // Built-in images are decoded at full size, or at a quarter of each side when a
                // live wallpaper is active.
                stream = getResources().openRawResource(IosWallpaper.wallpapers[wallpaperIndex].intValue());
                if (wallpaperCallback != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = 4;
                    wallpaperBitmap = BitmapFactory.decodeStream(stream, null, options);
                } else {
                    wallpaperBitmap = BitmapFactory.decodeStream(stream);
                }
                drawable = new WallpaperDrawable(wallpaperBitmap, context);
            }
        } catch (Exception e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
        // The background is replaced only after a successful decode; on failure the layout keeps
        // what it had.
        if (drawable != null) {
            backgroundLayout.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Returns without change when there is no target view, the blur is not ready, a notification
     * has already made the wallpaper fully shown, or the quick tool is expanded.
     */
    final void fadeView(View view, float alpha, boolean animated) {
        if (view == null || blurredBitmap == null || wallpaperShown || quickExpanded) {
            return;
        }
        // In wake mode an animated call fades in or out over 500 ms, and a direct call first makes
        // a GONE view visible again. Without wake mode the alpha is set directly even when an
        // animation is requested.
        if (wakeEnabled) {
            if (animated) {
                if (alpha > .0f) {
                    ViewHelper.setAlpha(view, 1f);
                    viewAnimator.fadeIn(view, 500L, 0L);
                } else {
                    viewAnimator.fadeOut(view, 500L, 0L);
                }
            } else {
                if (view.getVisibility() == View.GONE) {
                    view.setVisibility(View.VISIBLE);
                }
                ViewHelper.setAlpha(view, alpha);
            }
        } else {
            ViewHelper.setAlpha(view, alpha);
        }
    }

    /**
     * In secure mode, notifications with an empty package name are dropped, and a package already
     * in the list is not added again. Its entry is updated only when both texts are non-null and
     * differ.
     */
    @Override
    public final void onNotificationPosted(NotificationInfo info) {
        try {
            if (lockMode) {
                if (!"".equals(info.packageName)) {
                    // only one entry per package; an existing entry just gets its text updated
                    boolean isNew = true;
                    for (NotificationInfo existing : notifications) {
                        if (info.packageName.equals(existing.packageName)) {
                            if (info.text != null && existing.text != null && !info.text.equals(existing.text)) {
                                notificationAdapter.update(info, false);
                            }
                            isNew = false;
                            break;
                        }
                    }
                    if (isNew) {
                        notificationAdapter.update(info, true);
                    }
                }
            } else {
                // Outside secure mode every posted notification is appended, duplicates included.
                notificationAdapter.update(info, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a click on a notification: with a PIN it is deferred behind the PIN page, otherwise
     * it is sent and the screen unlocks.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            selectedNotification = position;
            if (pinEnabled) {
                ((PasswordView) pages.get(PIN_PAGE_INDEX).findViewById(R.id.ios7_pin_password))
                        .setNotificationPending(true);
                if (customerPager != null) {
                    customerPager.setCurrentItem(PIN_PAGE_INDEX);
                } else if (swipePager != null) {
                    swipePager.setCurrentItem(PIN_PAGE_INDEX);
                }
            } else {
                launchSelectedNotification();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the shared notifications list. All changes to that list go through update(), which
     * applies them on the handler's thread.
     */
    final class NotificationAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        /**
         * Read once from "key_notification_color" (default white) and applied to title, text and
         * time of every row.
         */
        private int textColor;

        final class ViewHolder {
            ImageView icon;
            TextView title, subtitle, time;
        }

        public NotificationAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            textColor = LockPrefs.getInt(LockManagerView.this.context,
                    "key_notification_color", Color.WHITE);
        }

        @Override
        public final int getCount() {
            return notifications != null ? notifications.size() : 0;
        }

        /**
         * Returns the position itself; row data is read from notifications by index.
         */
        @Override
        public final Object getItem(int position) {
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through a ViewHolder stored as the view tag. A bad position is
         * printed, leaving the row's previous content.
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                NotificationInfo ni = notifications.get(position);
                holder.icon.setImageDrawable(ni.icon);
                holder.title.setText(ni.title);
                holder.subtitle.setText(ni.text);
                holder.time.setText(ni.time);
                holder.title.setTextColor(textColor);
                holder.subtitle.setTextColor(textColor);
                holder.time.setTextColor(textColor);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return convertView;
        }

        /**
         * Posts the change so the list is mutated on the handler's thread. With add set to false,
         * only the text of the first entry with the same package changes.
         */
        public final void update(final NotificationInfo notificationInfo, final boolean add) {
            NotificationAdapter.this.getOuter().handler.post(new Runnable() {
                public final void run() {
                    // After onDetachedFromWindow the list is null, so late updates do nothing.
                    if (getOuter().notifications != null) {
                        // With blur, the first notification fades the blurred wallpaper in and
                        // sets wallpaperShown, after which fadeView ignores every further fade.
                        if (getOuter().blurEffect) {
                            fadeView(wallpaperView, 1.0f, true);
                            wallpaperShown = true;
                        }
                        if (!add) {
                            for (NotificationInfo n : getOuter().notifications) {
                                if (notificationInfo.packageName.equals(n.packageName)) {
                                    n.text = notificationInfo.text;
                                    break;
                                }
                            }
                        } else {
                            getOuter().notifications.add(notificationInfo);
                        }
                        notifyDataSetChanged();
                    }
                }
            });
        }

        final LockManagerView getOuter() {
            return LockManagerView.this;
        }
    }

    /**
     * Adapter for SwipeViewPager that hands out the existing views in pages, so views are added
     * and removed, never recreated.
     */
    final class LockPagerAdapter extends PagerAdapter {
        private LockManagerView owner;

        private LockPagerAdapter() {
            owner = LockManagerView.this;
        }

        @Override
        public final void destroyItem(View container, int position, Object object) {
            ((SwipeViewPager) container).removeView(owner.pages.get(position));
        }

        @Override
        public final int getCount() {
            return owner.pages.size();
        }

        /**
         * The page view itself is the key object, which is why isViewFromObject compares by
         * identity.
         */
        @Override
        public final Object instantiateItem(View container, int position) {
            SwipeViewPager vp = (SwipeViewPager) container;
            vp.addView(owner.pages.get(position), 0);
            return owner.pages.get(position);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Same page-serving logic as LockPagerAdapter, written against CustomerPagerBase for
     * CustomerPager.
     */
    final class CustomerPagerAdapter extends CustomerPagerBase {
        private LockManagerView owner;

        private CustomerPagerAdapter() {
            owner = LockManagerView.this;
        }

        @Override
        public final void destroyItem(View container, int position) {
            ((CustomerPager) container).removeView(owner.pages.get(position));
        }

        @Override
        public final int getCount() {
            return owner.pages.size();
        }

        @Override
        public final Object instantiateItem(View container, int position) {
            CustomerPager vp = (CustomerPager) container;
            vp.addView(owner.pages.get(position), 0);
            return owner.pages.get(position);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Registered in onAttachedToWindow and unregistered in onDetachedFromWindow; the two calls
     * must stay paired.
     */
    private PhoneStateReceiver screenReceiver = new PhoneStateReceiver();

    /**
     * Reacts to call state, screen on and off, and system dialogs being closed.
     */
    final class PhoneStateReceiver extends BroadcastReceiver {
        private LockManagerView owner;

        private PhoneStateReceiver() {
            owner = LockManagerView.this;
        }

        @Override
        public final void onReceive(Context context, Intent i) {
            try {
                String action = i.getAction();
                if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                    TelephonyManager tm = (TelephonyManager) owner.context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    int callState = tm.getCallState();
                    // Any ringing or active call cancels the notifications in the active source
                    // and hides and drops the overlay.
                    if (callState != TelephonyManager.CALL_STATE_IDLE) {
                        if (owner.useNotificationListener) {
                            if (owner.notificationListener != null) {
                                owner.notificationListener.cancelNotifications(owner.notifications);
                            }
                        } else {
                            if (owner.notificationService != null) {
                                owner.notificationService.cancelNotifications(owner.notifications);
                            }
                        }
                        if (owner.lockOverlay != null) {
                            owner.lockOverlay.hide();
                            owner.lockOverlay = null;
                        }
                    }
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    // Screen on restarts the slide text and live view, resumes live rendering and
                    // refreshes music state. Before Android 8 it also starts the polling loop that
                    // hides the overlay during calls.
                    owner.liveView.setRunning(true);
                    owner.setSlideTextActive(true);

                    if (owner.isRelockEnabled()) {
                        owner.scheduleRelock();
                    }
                    owner.setLiveViewPaused(false);
                    if (owner.musicSwitch != null) {
                        owner.handler.postDelayed(owner.musicRefreshTask, 0);
                    }
                    if (Build.VERSION.SDK_INT < 26) {
                        if (owner.lockOverlay != null && owner.screenCheckTask != null) {
                            owner.handler.postDelayed(owner.screenCheckTask, owner.screenCheckDelay);
                        }
                    }
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    // Screen off stops the animations, drops any pending relock and pauses live
                    // rendering.
                    owner.setSlideTextActive(false);
                    owner.liveView.setRunning(false);
                    owner.handler.removeCallbacks(owner.lockTask);
                    owner.setLiveViewPaused(true);
                } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                    // Closing system dialogs shows the overlay and sets dialogsClosed, which stops
                    // screenCheckTask from hiding it while the call lasts.
                    if (owner.lockOverlay != null) {
                        owner.dialogsClosed = true;
                        owner.lockOverlay.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isRelockEnabled() {
        return false;
    }

    /**
     * Replaces any pending lockTask, so only one relock is queued.
     */
    private void scheduleRelock() {
        if (relockDelay > 0) {
            handler.removeCallbacks(lockTask);
            handler.postDelayed(lockTask, relockDelay);
        }
    }

    /**
     * Position recorded by click or swipe. launchSelectedNotification may read it later, after PIN
     * verification.
     */
    int selectedNotification;

    /**
     * Sends the stored content intent; an out-of-range index or failed send is printed. The screen
     * unlocks either way.
     */
    public final void launchSelectedNotification() {
        try {
            notifications.get(selectedNotification).contentIntent.send();
        } catch (Exception e) {
            e.printStackTrace();
        }
        unlock();
    }

    /**
     * Starts the still-image camera as a new task, limited to one package when a name is given.
     */
    public final void launchCamera(String packageName) {
        try {
            Intent cameraIntent = new Intent(
                    MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            cameraIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            if (packageName != null) {
                cameraIntent.setPackage(packageName);
            }
            context.startActivity(cameraIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set only by handlePageScrolled before it calls unlock(), so unlock runs once per scroll
     * gesture sequence.
     */
    private boolean unlocking;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_SCREEN_ON);
        f.addAction(Intent.ACTION_SCREEN_OFF);
        f.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        f.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // The receiver is registered with priority 1000 for screen on, screen off, phone state and
        // close-system-dialogs broadcasts.
        f.setPriority(1000);

        // Before Android 8, an already-on screen starts the screen check loop here, because no
        // screen-on broadcast will come for it.
        if (Build.VERSION.SDK_INT < 26) {
            if (powerManager.isScreenOn() && screenCheckTask != null) {
                handler.postDelayed(screenCheckTask, screenCheckDelay);
            }
        }
        context.registerReceiver(screenReceiver, f);
        // Binding fills keyguardService asynchronously; code that uses it before
        // onServiceConnected runs finds it null.
        try {
            context.bindService(new Intent(this.context, KeyguardService.class), serviceConnection,
                    Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        setWallpaperStyle(true);
    }

    /**
     * Works only with a live wallpaper and the preference enabled. Turning the style on is skipped
     * while the system keyguard is in restricted input mode, and turning it off always applies.
     */
    private void setWallpaperStyle(boolean show) {
        if (wallpaperCallback != null) {
            if (LockPrefs.isWallpaperStyleEnabled(context)) {
                try {
                    if (!show || !((KeyguardManager) context
                            .getSystemService(Context.KEYGUARD_SERVICE))
                            .inKeyguardRestrictedInputMode()) {
                        wallpaperStyle = show;
                        LockPrefs.putBoolean(context, "key_is_wpaper_style", show);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tears down in a fixed order: flag detached for worker threads, stop queued runnables, detach
     * listeners, free bitmaps, unregister receivers, unbind the service and drop the notification
     * list.
     */
    @Override
    protected void onDetachedFromWindow() {
        detached = true;
        setWallpaperStyle(false);
        try {
            handler.removeCallbacks(wallpaperFader);
            handler.removeCallbacks(lockTask);
            handler.removeCallbacks(flashToggleTask);
            // Clearing the field also ends the loop, since screenCheckTask reposts itself only
            // while the field is non-null.
            if (screenCheckTask != null) {
                handler.removeCallbacks(screenCheckTask);
                screenCheckTask = null;
            }
            handler.removeCallbacks(wifiTask);
            handler.removeCallbacks(bluetoothTask);
            lockScreenListener = null;
            if (textAnimator != null) {
                textAnimator.release();
            }
            try {
                if (notificationTask != null) {
                    notificationTask.cancel(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (notificationListener != null) {
                notificationListener.setListener(null);
            }

            wallpaperFader.cancelled = true;
            if (notificationService != null) {
                notificationService.setListener(null);
                // stopOnDetach is never changed in the class, so the service is always deactivated
                // here.
                if (stopOnDetach) {
                    notificationService.setActive(false);
                }
                notificationService = null;
            }

            // After recycling, the drawables built from these bitmaps must not draw again.
            if (wallpaperBitmap != null) {
                wallpaperBitmap.recycle();
                wallpaperBitmap = null;
            }
            if (blurredBitmap != null) {
                blurredBitmap.recycle();
                blurredBitmap = null;
            }
            widgetsContainer.removeAllViews();
            context.unregisterReceiver(screenReceiver);
            // The music receiver is registered together with setting musicTitle, so a non-null
            // title means there is a registration to undo.
            if (musicTitle != null) {
                context.unregisterReceiver(musicInfoReceiver);
            }
            context.unbindService(serviceConnection);
            notifications.clear();
            // Nulling the list makes the adapter report zero rows and makes queued update() calls
            // do nothing.
            notifications = null;
            keyguardService = null;
            if (wallpaperTask != null) {
                if (wallpaperTask.getStatus() != AsyncTask.Status.FINISHED) {
                    wallpaperTask.cancel(true);
                }
            }
            if (wallpaperCallback != null) {
                wallpaperCallback.setLockManagerView(null);
            }
            if (flashCamera != null) {
                flashCamera.release();
                flashCamera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDetachedFromWindow();
    }

    /**
     * quickExpanded is true only while the panel is fully open; quickIdle marks that the panel has
     * returned to fully closed.
     */
    boolean quickExpanded, quickIdle = true;

    /**
     * Every touch outside the PIN page is also handed to the live wallpaper. A gesture that starts
     * in the bottom panel-height strip of the main page is fed to the quick tool, and if the quick
     * tool consumes it the pager never sees it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            if (wallpaperCallback != null && currentPage != PIN_PAGE_INDEX) {
                wallpaperCallback.handleTouch(event);
            }
            // The quick tool is skipped on the PIN page, when the camera button is invisible, and
            // while the panel is expanded.
            boolean quickToolHandled = false;
            // forward touches near the bottom edge of the middle page to the quick tool panel
            if (!((customerPager != null && customerPager.getCurrentItem() == LockManagerView.PIN_PAGE_INDEX)
                    || cameraButton.getVisibility() == View.INVISIBLE || quickExpanded
                    || (swipePager != null && swipePager.getCurrentItem() == PIN_PAGE_INDEX)
                    || cameraButton.getVisibility() == View.INVISIBLE)) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        quickToolTouched = false;
                        // Only page modes 0 and 1 arm the quick tool. Example: view height 1920
                        // and panel height 300 arm it for a down event below y = 1620.
                        if (pageMode == 0 || pageMode == 1) {
                            if (customerPager != null && customerPager.getCurrentItem() == 1) {
                                if (event.getY() > height - quickTool.getPanelHeight()) {
                                    quickToolTouched = true;
                                }
                            }
                        }
                        break;
                    }

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {

                        // Up and cancel reach the quick tool once and clear the flag, so the check
                        // after the switch does not forward them a second time.
                        if (quickToolTouched) {
                            quickToolTouched = false;
                            quickToolHandled = quickTool.dispatchTouchEvent(event);
                        } else {
                            quickToolTouched = false;
                        }

                        break;
                    }
                }
                // Down and move events of an armed gesture are forwarded here.
                if (quickToolTouched) {
                    quickToolHandled = quickTool.dispatchTouchEvent(event);
                }
            }
            if (quickToolHandled) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private boolean wallpaperShown = false;

    /**
     * Picks the activity class by API level; pinVerified adds EXTRA_EME so the receiving activity
     * can tell a verified start.
     */
    public final void openTextActivity(boolean pinVerified) {
        Intent i = new Intent(context, Build.VERSION.SDK_INT >= 26 ? TextActivityOreo.class : TextActivity.class);
        if (pinVerified) {
            i.putExtra(EXTRA_EME, EXTRA_EME);
        }
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(i);
    }

    /**
     * Needed before unlock() can hide anything; the overlay is dropped after it is hidden.
     */
    public final void setLockOverlay(LockOverlay overlay) {
        lockOverlay = overlay;
    }

    KeyguardService keyguardService;
    /**
     * Only onServiceConnected does work. It clears watched packages, restores the stored app
     * widget, sets up music controls and preloads the unlock sound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof KeyguardService.LocalBinder) {
                int id;
                keyguardService = ((KeyguardService.LocalBinder) service).getService();
                keyguardService.clearWatchedPackages();
                id = LockPrefs.getWidgetId(context);
                // The widget view is built only when a widget ID is stored and its provider still
                // exists, and it replaces any earlier content of the container.
                if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    try {
                        AppWidgetProviderInfo widget = AppWidgetManager.getInstance(context)
                                .getAppWidgetInfo(id);
                        if (widget != null) {
                            widgetView = keyguardService.createWidgetView(id);
                            int[] size = LockPrefs.getWidgetSize(context, widget);
                            if (size[0] == 3 && size[1] == 1) {
                                size[0] = 4;
                                size[1] = 1;
                            }

                            widgetsContainer.removeAllViews();
                            // The widget fills the width and wraps its height.
                            widgetsContainer.addView(widgetView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                try {
                    View pageTwo = pages.get(1);

                    // Before Android 8, music controls appear only when music is playing and the
                    // service itself is not playing; otherwise the music block is removed from
                    // layout.
                    if (Build.VERSION.SDK_INT < 26 && audioManager.isMusicActive()
                            && !keyguardService.isPlaying()) {
                        pageTwo.findViewById(R.id.music_layout).setVisibility(View.VISIBLE);
                        musicSwitch = (Switcher) pageTwo.findViewById(R.id.music_play);
                        musicTitle = (TextView) pageTwo.findViewById(R.id.music_title);
                        // Registering here is what makes onDetachedFromWindow unregister
                        // musicInfoReceiver, which it does only when musicTitle is set.
                        context.registerReceiver(musicInfoReceiver, new IntentFilter("com.android.music.metachanged"));
                        TextFontUtils.applyFont(context, "key_date_font", musicTitle, true);
                        pageTwo.findViewById(R.id.music_prev).setOnClickListener(
                                LockManagerView.this);
                        pageTwo.findViewById(R.id.music_next).setOnClickListener(
                                LockManagerView.this);
                        musicSwitch.setOnClickListener(LockManagerView.this);
                        updateMusicState();
                    } else {
                        pageTwo.findViewById(R.id.music_layout).setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // An unlock sound above 0 is preloaded about 500 ms after binding.
                if (unlockSoundEnabled) {
                    keyguardService.playRingtoneDelayed(LockPrefs.getUnlockSound(context),
                            500L);
                }
            }
        }
    };

    /**
     * Gives feedback, notifies the overlay callback, then hides the overlay at once or after an
     * exit animation. Exceptions are printed so unlock never throws to its caller.
     */
    public final void unlock() {
        try {
            if (vibrator != null) {
                vibrator.vibrate(30);
            }
            // The unlock sound is skipped whenever the ringer is silent.
            if (unlockSoundEnabled && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                try {
                    keyguardService.startPlayback();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (lockScreenListener != null) {
                lockScreenListener.onOverlayHidden();
            }
            if (lockOverlay != null) {
                // With animations enabled, the live wallpaper is hidden first and the stored
                // animation type is read; type 0 or animations off hides the overlay immediately.
                int animType = 0;
                if (LockPrefs.isAnimationEnabled()) {
                    if (wallpaperCallback != null) {
                        wallpaperCallback.setWallpaperVisibility(GONE);
                    }
                    animType = LockPrefs.getUnlockAnimation(context);
                }
                // Hides the pager and, with a PIN, the blurred layer so only the overlay's lock
                // view animates out.
                if (animType > 0) {
                    if (pinEnabled) {
                        if (wallpaperView != null) {
                            wallpaperView.setVisibility(View.GONE);
                        }
                    }
                    if (customerPager != null) {
                        customerPager.setVisibility(View.INVISIBLE);
                    } else if (swipePager != null) {
                        swipePager.setVisibility(View.INVISIBLE);
                    }
                    ViewAnimator viewAnimator = new ViewAnimator();
                    // The overlay is hidden on the handler's thread after the animation ends, and
                    // only if no other path has dropped it already.
                    viewAnimator.setOnAnimationEndListener(new ViewAnimator.OnAnimationEndListener() {
                        @Override
                        public final void onAnimationEnd() {
                            handler.post(new Runnable() {
                                public final void run() {
                                    if (lockOverlay != null) {
                                        lockOverlay.hide();
                                        lockOverlay = null;
                                    }
                                }
                            });
                        }
                    });
                    // The overlay callback is cleared before animating; this method already called
                    // onOverlayHidden itself.
                    lockOverlay.clearCallback();
                    View av = lockOverlay.getLockView();

                    // Types 1 to 10 each pick one exit animation, some in two directions; any
                    // other positive value falls back to a 500 ms fade.
                    switch (animType) {
                        case 1:
                            viewAnimator.fadeOut(av, 500L, 0L);
                            break;
                        case 2:
                            viewAnimator.zoomOut(av, 500L, 0L);
                            break;
                        case 3:
                            viewAnimator.shrinkOut(av);
                            break;
                        case 4:
                            viewAnimator.slideOut(av, 500L, 0);
                            break;
                        case 5:
                            viewAnimator.slideOut(av, 500L, 1);
                            break;
                        case 6:
                            viewAnimator.flipOut(av, 500L, 0);
                            break;
                        case 7:
                            viewAnimator.flipOut(av, 500L, 1);
                            break;
                        case 8:
                            viewAnimator.rotateOut(av, 500L, 0);
                            break;
                        case 9:
                            viewAnimator.rotateOut(av, 500L, 1);
                            break;
                        case 10:
                            viewAnimator.bounceOut(av);
                            break;
                        default:
                            viewAnimator.fadeOut(lockOverlay.getLockView(), 500L, 0L);
                            break;
                    }
                } else {
                    lockOverlay.hide();
                    lockOverlay = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts or stops the slide text animation; does nothing when the unlock text is hidden.
     */
    private void setSlideTextActive(boolean active) {
        if (textAnimator != null) {
            if (active) {
                textAnimator.start(slideText);
            } else {
                textAnimator.stop(slideText);
            }
        }
    }

    /**
     * Dims the live view inversely to the wallpaper: wallpaper alpha 0.7 leaves it at 0.3. Only
     * while it runs and a live wallpaper exists.
     */
    private void setLiveAlpha(float alpha) {
        if (liveView.isRunning() && wallpaperCallback != null) {
            ViewHelper.setAlpha(findViewById(R.id.liveView), 1 - alpha);
        }
    }

    private NotificationService notificationService;
    /**
     * Shared by the adapter, the load task, the receivers and unlock paths. After inflation it is
     * changed only through update() on the handler's thread, and it is set to null on detach.
     */
    private ArrayList<NotificationInfo> notifications = new ArrayList<NotificationInfo>();
    /**
     * Holds the restored app widget view; emptied on detach.
     */
    FrameLayout widgetsContainer = null;
    private AppWidgetHostView widgetView = null;
    private boolean stopOnDetach = true;
    /**
     * Created with the looper of the thread that builds this view, so every runnable posted here
     * runs on that thread.
     */
    Handler handler = new Handler();
    private ViewAnimator viewAnimator = new ViewAnimator();
    /**
     * Set only on the live wallpaper path of onFinishInflate; null means a static wallpaper is in
     * use.
     */
    WallpaperCallback wallpaperCallback = null;
    /**
     * Checked by the worker threads from onClick and onSwitchChanged so they skip their action
     * once the view is gone.
     */
    private boolean detached;

    /**
     * Interval in milliseconds between runs of screenCheckTask.
     */
    private long screenCheckDelay = 500;
    /**
     * Set when system dialogs close with an overlay present; screenCheckTask then stops hiding the
     * overlay and resets the flag once the call becomes idle.
     */
    private boolean dialogsClosed;

    /**
     * Raises the dimming of both pages by 0.05 every 10 ms until it reaches target (maxAlpha).
     * Setting cancelled stops it at the next run.
     */
    final class WallpaperFader implements Runnable {

        private LockManagerView owner = LockManagerView.this;
        public boolean cancelled = false;
        public float current, liveAlpha;
        private float viewAlpha;

        private WallpaperFader() {
        }

        /**
         * target is replaced by maxAlpha in onFinishInflate; finalLive is the live wallpaper alpha
         * applied on the final step.
         */
        public float target = 1;
        private float finalLive = 1;

        /**
         * Example from 0.3 to target 0.6: about six steps of 0.05, each about 10 ms apart. On the
         * step that reaches the target the value is clamped and the blurred layer jumps to full
         * alpha.
         */
        @Override
        public final void run() {
            if (!cancelled && current < target) {
                current += 0.05f;
                viewAlpha = current;
                if (current >= target) {
                    current = target;
                    viewAlpha = 1f;
                    liveAlpha = finalLive;
                }
                if (owner.wallpaperCallback != null && owner.blurEffect
                        && (owner.wallpaperCallback instanceof LiveWallpaperView)) {
                    ((LiveWallpaperView) owner.wallpaperCallback).setWallpaperAlpha(liveAlpha);
                    owner.setLiveAlpha(liveAlpha);
                }
                owner.fadeView(owner.wallpaperView, viewAlpha, false);
                // The same black dimming color goes to the PIN page and the main page background,
                // matching the scroll handler.
                int color = Color.argb((int) (current * 255), 0, 0, 0);
                if (owner.pinStyle) {
                    ((PasswordView) owner.pages.get(PIN_PAGE_INDEX).findViewById(
                            R.id.ios7_pin_password)).setBackgroundAlpha(current);
                } else {
                    owner.pages.get(PIN_PAGE_INDEX).findViewById(R.id.ios7_pin_password)
                            .setBackgroundColor(color);
                }
                owner.pages.get(1).findViewById(R.id.backgroud)
                        .setBackgroundColor(color);
            }
            // Reposts itself until cancelled or done.
            if (!cancelled && current < target) {
                owner.handler.postDelayed(this, 10);
            }
        }
    }

    /**
     * While a call is active, and unless system dialogs were closed, the overlay is set to GONE.
     * When the call ends the flag resets and the overlay is shown again. It repeats every 500 ms
     * while the screen is on and the field is still set.
     */
    private Runnable screenCheckTask = new Runnable() {
        @Override
        public final void run() {
            try {
                if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                    if (!dialogsClosed) {
                        if (lockOverlay != null) {
                            lockOverlay.setVisibility(GONE);
                        }
                    }
                } else {
                    dialogsClosed = false;
                    if (lockOverlay != null) {
                        lockOverlay.setVisibility(View.VISIBLE);
                    }
                }
                if (powerManager.isScreenOn()) {
                    if (screenCheckTask != null) {
                        handler.postDelayed(screenCheckTask, screenCheckDelay);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Runnable flashToggleTask = new Runnable() {
        @Override
        public final void run() {
            setFlashlight(!flashOn);
            flashOn ^= true;
        }
    };
    private Runnable bluetoothTask = new Runnable() {
        @Override
        public final void run() {
            QuickToggles.setBluetoothEnabled(bluetoothEnabled);
        }
    };
    /**
     * Applies the last requested wifi state from wifiEnabled.
     */
    private Runnable wifiTask = new Runnable() {
        @Override
        public final void run() {
            QuickToggles.setWifiEnabled(context, wifiEnabled);
        }
    };

    /**
     * Re-reads playback state. It is posted 3000 ms after previous or next and immediately on
     * screen on.
     */
    private Runnable musicRefreshTask = new Runnable() {
        @Override
        public final void run() {
            updateMusicState();
        }
    };

    /**
     * Locks the device through DevicePolicyManager, only while the screen is on. A failure, such
     * as missing device admin rights, is printed.
     */
    private Runnable lockTask = new Runnable() {
        @Override
        public final void run() {
            try {
                if (powerManager.isScreenOn()) {
                    devicePolicyManager.lockNow();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Runnable hideTask = new Runnable() {
        public final void run() {
            if (lockOverlay != null) {
                lockOverlay.hide();
            }
        }
    };

}
