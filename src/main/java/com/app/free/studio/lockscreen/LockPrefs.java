/*
 * Wraps the default SharedPreferences with typed getters and setters by key. It caches four values
 * (simple, secure and animation flags and the package list) in static fields. Every Context-taking
 * accessor goes through getPreferences, which reloads that cache whenever it sees a different
 * application context. Until the first such call, the no-argument getters return the field
 * defaults. putInt and putBoolean don't touch the cache, so a written cached key stays stale until
 * refreshPrefs runs. The rest are helpers: screen size, status-bar flags, the service
 * notification, widget cell size, text size and bitmap sampling, scaling and blurring.
 */
package com.app.free.studio.lockscreen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.app.free.studio.firefly.locker.R;

/**
 * Static access to the app's default SharedPreferences. The no-argument members return values
 * cached by refreshPrefs(), read through the application context of the latest call that passes
 * a Context (a new application context reloads them).
 */
public final class LockPrefs {
    /**
     * Reusing this id on each build is harmless: creating a channel whose id already exists does
     * not reset the user's settings for it.
     */
    private static final String CHANNEL_ID = "lock_service";

    /**
     * Compared by identity in getPreferences to decide when the cached fields must be reloaded.
     */
    private static Context appContext;
    /**
     * These initial values equal the defaults refreshPrefs passes, so readings before and after
     * loading agree on an empty preference file.
     */
    private static boolean simpleMode = false;
    private static boolean secureMode = true;
    private static boolean animationEnabled = true;

    /**
     * Comma-separated extra broadcast actions that KeyguardService listens for; never null.
     */
    public static String packageList = "";

    private LockPrefs() {
    }

    /**
     * When getApplicationContext returns null, the passed context is used as the cache key
     * instead. The returned preferences come from the passed context, which is the same
     * per-package default file.
     */
    public static SharedPreferences getPreferences(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        // appContext is assigned before refreshPrefs because refreshPrefs reads from it. The first
        // call always lands here, since appContext starts null.
        if (app != appContext) {
            appContext = app;
            refreshPrefs();
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Reloads the cached values; does nothing before any Context has been seen.
     */
    public static void refreshPrefs() {
        // This covers a call made before any accessor has passed a Context.
        if (appContext == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        simpleMode = prefs.getBoolean("key_simple_mode", false);
        secureMode = prefs.getBoolean("key_secure_mode", true);
        animationEnabled = prefs.getBoolean("key_enable_animation", true);
        String list = prefs.getString("key_package_list", "");
        packageList = list != null ? list : "";
    }

    public static boolean isSimpleMode() {
        return simpleMode;
    }

    public static boolean isSecureMode() {
        return secureMode;
    }

    public static boolean isAnimationEnabled() {
        return animationEnabled;
    }

    /**
     * Notification listener services exist from API 18, the level NotificationListenerServiceImp
     * targets. Below it the accessibility-based NotificationService is the alternative.
     */
    public static boolean isNotificationListenerSupported() {
        return Build.VERSION.SDK_INT >= 18;
    }

    /**
     * This defaults to true: the lock is on when the key was never written.
     */
    public static boolean isLockEnabled(Context context) {
        return getBoolean(context, "key_enable_lock", true);
    }

    public static String getStoredSign(Context context) {
        return getString(context, "key_sign", "");
    }

    /**
     * The foreground-service notification; on API 26+ it goes to a low-importance channel.
     */
    public static Notification buildNotification(Context context) {
        String title = context.getString(R.string.app_name);
        Notification.Builder builder;
        // From API 26 a notification needs a channel. Low importance keeps this ongoing
        // notification silent.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, title,
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // setOngoing(true) stops the user from swiping it away while the service runs.
        return builder.setContentTitle(title)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setOngoing(true)
                .build();
    }

    public static int getScreenOffDelay(Context context) {
        return getInt(context, "key_screen_off_delay", 0);
    }

    public static boolean isWidgetMode(Context context) {
        return getBoolean(context, "key_widget_mode", false);
    }

    public static boolean isWakeEnabled(Context context) {
        return getBoolean(context, "key_wake_mode", false);
    }

    public static boolean isNoWallpaper(Context context) {
        return getBoolean(context, "key_no_wallpaper", false);
    }

    public static int getSavedScreenWidth(Context context) {
        return getInt(context, "key_scr_width", 0);
    }

    public static int getSavedScreenHeight(Context context) {
        return getInt(context, "key_scr_height", 0);
    }

    /**
     * A saved value of 0 or less means nothing was saved, so the current display metrics are used.
     * The height getter below follows the same rule.
     */
    public static int getScreenWidth(Context context) {
        int width = getSavedScreenWidth(context);
        return width > 0 ? width : context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        int height = getSavedScreenHeight(context);
        return height > 0 ? height : context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Without the system status bar the lock view hides it and lays out over its area.
     */
    public static void setupStatusBar(View root, boolean useSystemStatusBar) {
        // With the system bar wanted, nothing is cleared, so flags set earlier on the view stay.
        // IMMERSIVE_STICKY lets a swipe show the bars briefly without clearing the fullscreen
        // flags.
        if (!useSystemStatusBar) {
            root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public static int getPasswordType(Context context) {
        return getInt(context, "key_password_type", 0);
    }

    public static boolean isVibrateEnabled(Context context) {
        return getBoolean(context, "key_vibrate", true);
    }

    public static int getUnlockSound(Context context) {
        return getInt(context, "key_unlock_sound", 0);
    }

    public static String getWidgetPackage(Context context) {
        return getString(context, "key_widget_package", "");
    }

    public static int getWidgetId(Context context) {
        return getInt(context, "key_widget_id", 0);
    }

    /**
     * Home-screen cells {columns, rows} for the provider's minimum size: cells = (dp + 30) / 70.
     */
    public static int[] getWidgetSize(Context context, AppWidgetProviderInfo info) {
        float density = context.getResources().getDisplayMetrics().density;
        // Pixels become dp, then cells. Example at density 2: minWidth 360 px gives 180 dp and
        // (180 + 30) / 70 = 3 columns. minHeight 80 px gives 40 dp, which is 1 row. Anything under
        // 40 dp computes 0 and is raised to 1.
        int widthDp = (int) (info.minWidth / density);
        int heightDp = (int) (info.minHeight / density);
        return new int[]{Math.max(1, (widthDp + 30) / 70), Math.max(1, (heightDp + 30) / 70)};
    }

    public static int getPageMode(Context context) {
        return getInt(context, "key_page_mode", 0);
    }

    public static int getDefaultLockTextId(Context context) {
        return R.string.unlock_text;
    }

    /**
     * The size index saved under key gives a text size of 14 + 2 * index sp.
     */
    public static void applyTextSize(Context context, TextView textView, String key, int defaultIndex) {
        // The saved index is used, or defaultIndex when the key is missing. For example, index 3
        // gives 20 sp.
        int index = getInt(context, key, defaultIndex);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + 2 * index);
    }

    public static int getRelockDelay(Context context) {
        return getInt(context, "key_relock_delay", 0);
    }

    public static int getUnlockAnimation(Context context) {
        return getInt(context, "key_unlock_animation", 1);
    }

    public static boolean isWallpaperStyleEnabled(Context context) {
        return getBoolean(context, "key_wallpaper_style", false);
    }

    /**
     * The largest power of two that keeps both decoded sides at least the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        // A zero or negative request means no downsampling.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sampleSize;
        }
        int halfWidth = options.outWidth / 2;
        int halfHeight = options.outHeight / 2;
        // options must already hold the source size, as left by a bounds-only decode. Example: a
        // 4000x3000 source with a 1000x750 request has halves of 2000x1500. Sample 1 passes and
        // becomes 2. Sample 2 gives 1000x750, which still passes, so it becomes 4. Sample 4 gives
        // 500, which fails, so 4 is returned and the decode is 1000x750.
        while (halfWidth / sampleSize >= reqWidth && halfHeight / sampleSize >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Three passes of a separable box blur (close to a Gaussian), returned as a new mutable bitmap.
     */
    public static Bitmap blurBitmap(Bitmap source, Context context) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Two full-size int buffers are needed because each pass reads one array and writes the
        // other.
        int[] pixels = new int[width * height];
        int[] temp = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // Radius 6 gives a 13-pixel window. Three box passes in each direction approximate a
        // Gaussian.
        int radius = 6;
        for (int pass = 0; pass < 3; pass++) {
            // Rows go from pixels into temp with stride 1, then columns go from temp back into
            // pixels with stride width. Each pass therefore ends in pixels, which the next pass
            // and setPixels read.
            for (int y = 0; y < height; y++) {
                boxBlurLine(pixels, temp, y * width, 1, width, radius);
            }
            for (int x = 0; x < width; x++) {
                boxBlurLine(temp, pixels, x, width, height, radius);
            }
        }
        // The result is always ARGB_8888, whatever the source config, and the source bitmap is
        // left unchanged.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Averages each pixel of one row or column over 2 * radius + 1 neighbours, repeating the edge
     * pixels beyond the ends, with a running sum per channel.
     */
    private static void boxBlurLine(int[] in, int[] out, int start, int stride, int length, int radius) {
        // Each channel sum stays at most 13 * 255 in int. The division truncates, so every output
        // channel rounds down.
        int size = 2 * radius + 1;
        int a = 0, r = 0, g = 0, b = 0;
        // The first window spans -radius..radius, with indices clamped to the line. For radius 6,
        // pixel 0 is counted 7 times and pixels 1 to 6 once each. Clamping also covers lines
        // shorter than the window.
        for (int i = -radius; i <= radius; i++) {
            int p = in[start + Math.min(Math.max(i, 0), length - 1) * stride];
            // Alpha needs the unsigned shift because an ARGB int with alpha 128 or more is
            // negative. The other channels are masked with 0xff instead.
            a += p >>> 24;
            r += (p >> 16) & 0xff;
            g += (p >> 8) & 0xff;
            b += p & 0xff;
        }
        for (int i = 0; i < length; i++) {
            // Pixel i is written from the window i-radius..i+radius. Then the pixel at i-radius
            // leaves and the one at i+radius+1 enters, both clamped, which gives the window for
            // i+1.
            out[start + i * stride] = ((a / size) << 24) | ((r / size) << 16) | ((g / size) << 8) | (b / size);
            int leaving = in[start + Math.max(i - radius, 0) * stride];
            int entering = in[start + Math.min(i + radius + 1, length - 1) * stride];
            a += (entering >>> 24) - (leaving >>> 24);
            r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
            g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
            b += (entering & 0xff) - (leaving & 0xff);
        }
    }
}
