/*
 * Checks where the lock's background and blur layer get their picture: a built-in choice, gallery
 * files, a blurred layer that appears once notifications exist, and the live wallpaper view.
 * LockPrefs' blur and sample-size helpers are also tested on their own. Colours are read by
 * drawing a drawable into a 320x470 bitmap and sampling its centre. relock hides the overlay and
 * shows it again so the lock picks up new preferences, and the tests fetch views anew after each
 * relock. Native graphics mode gives real pixels to sample.
 */
package com.app.free.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.app.free.studio.firefly.locker.R;
import com.app.free.studio.libs.LiveWallpaperView;
import com.app.free.studio.lockscreen.LockPrefs;
import com.app.free.studio.notifycation.NotificationListenerServiceImp;
import com.app.free.studio.view.LockManagerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockWallpaperTest extends LockTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The colour a drawable paints in the middle of the lock window. */
    private static int colour(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 320, 470);
        drawable.draw(new Canvas(bitmap));
        // The sample is taken at the centre pixel, (160, 235).
        return bitmap.getPixel(160, 235);
    }

    private int background() {
        return colour(lockView().findViewById(R.id.background).getBackground());
    }

    /**
     * Writes a 1000x1500 PNG of one colour into the temporary folder and returns its path, so the
     * preference points at a real file to decode.
     */
    private String png(String name, int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(1000, 1500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        File file = folder.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getPath();
    }

    private void relock() {
        service.getOverlay().hide();
        showLock();
    }

    @Test
    public void builtInWallpaper() {
        prefs().putInt("key_set_wallpaper", 2).commit();
        showLock();
        assertEquals(0xFF4A148C, background());
    }

    @Test
    public void galleryWallpaperScaledToScreen() throws Exception {
        prefs().putString("key_gallery_wallpaper", png("full.png", Color.RED)).commit();
        showLock();
        assertEquals(Color.RED, background());
        // When a cropped image is also set, it is expected to take precedence over the full one.
        prefs().putString("key_gallery_wallpaper_crop", png("crop.png", Color.BLUE)).commit();
        relock();
        assertEquals(Color.BLUE, background());
        // wallpaperBitmap is private, so it is read by reflection; renaming that field breaks this
        // test.
        Field field = LockManagerView.class.getDeclaredField("wallpaperBitmap");
        field.setAccessible(true);
        Bitmap bitmap = (Bitmap) field.get(lockView());
        // The 1000x1500 source is expected to come back exactly 320x470.
        assertEquals("320x470", bitmap.getWidth() + "x" + bitmap.getHeight());
        // a lost image gives way to the built-in wallpaper
        new File(folder.getRoot(), "crop.png").delete();
        relock();
        // The missing crop falls back to the built-in colour, not to full.png, which is still on
        // disk.
        assertEquals(0xFF0D47A1, background());
    }

    @Test
    public void blurredWallpaperFadesInWithNotifications() throws Exception {
        showLock();
        View blur = lockView().findViewById(R.id.wallpaper);
        // The blurred drawable arrives later, so this polls up to 50 times 100 ms until one is
        // set. With no notifications its alpha is then expected to be 0.
        for (int i = 0; i < 50 && blur.getBackground() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(0f, blur.getAlpha(), 0f);
        // The listener service is created so its shadow can hold one active notification for the
        // next lock. It is destroyed only after the wait.
        ServiceController<NotificationListenerServiceImp> listener =
                Robolectric.buildService(NotificationListenerServiceImp.class).create();
        ((ShadowNotificationListenerService) Shadow.extract(listener.get())).addActiveNotification("com.example.mail", 1,
                new Notification.Builder(app, "mail").setContentTitle("Mail").build());
        relock();
        blur = lockView().findViewById(R.id.wallpaper);
        for (int i = 0; i < 50 && blur.getAlpha() < 1f; i++) {
            Thread.sleep(100);
            idle();
        }
        listener.destroy();
        assertEquals(1f, blur.getAlpha(), 0f);
        // The blur layer is expected to carry the same centre colour as the built-in wallpaper
        // seen in the gallery test.
        assertEquals(0xFF0D47A1, colour(blur.getBackground()));
    }

    @Test
    public void liveWallpaperWithoutWallpaperOrWithWake() {
        prefs().putBoolean("key_no_wallpaper", true).commit();
        showLock();
        ViewGroup live = lockView().findViewById(R.id.myview);
        assertTrue(live.getChildAt(0) instanceof LiveWallpaperView);
        prefs().putBoolean("key_no_wallpaper", false).putBoolean("key_wake_mode", true).commit();
        relock();
        live = lockView().findViewById(R.id.myview);
        assertTrue(live.getChildAt(0) instanceof LiveWallpaperView);
        prefs().putBoolean("key_wake_mode", false).commit();
        relock();
        live = lockView().findViewById(R.id.myview);
        // With neither no-wallpaper nor wake mode set, the live container is GONE and empty.
        assertEquals(View.GONE, live.getVisibility());
        assertNull(live.getChildAt(0));
    }

    @Test
    public void blurTurnsSharpEdgeIntoRamp() {
        // A 60x4 image, black in columns 0 to 29 and white in 30 to 59, makes one vertical edge.
        Bitmap edge = Bitmap.createBitmap(60, 4, Bitmap.Config.ARGB_8888);
        edge.eraseColor(Color.BLACK);
        for (int x = 30; x < 60; x++) {
            for (int y = 0; y < 4; y++) {
                edge.setPixel(x, y, Color.WHITE);
            }
        }
        Bitmap blurred = LockPrefs.blurBitmap(edge, app);
        for (int x = 1; x < 60; x++) {
            // Packed ARGB ints are compared directly. For opaque greys a brighter pixel gives a
            // larger int, for example black -16777216 and white -1, so row 2 must never get darker
            // left to right.
            assertTrue(blurred.getPixel(x, 2) >= blurred.getPixel(x - 1, 2));
        }
        // The ends stay pure black and pure white, so the blur does not spread across the whole
        // width.
        assertEquals(Color.BLACK, blurred.getPixel(0, 0));
        assertEquals(Color.WHITE, blurred.getPixel(59, 3));
        // the ramp reaches ten pixels either side of the edge
        assertTrue(Color.red(blurred.getPixel(20, 1)) > 0 && Color.red(blurred.getPixel(39, 1)) < 255);
    }

    @Test
    public void sampleSizeKeepsBothSidesAtLeastRequested() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 1000;
        options.outHeight = 1500;
        // At 1000x1500 against 320x470, halving once gives 500x750, still at least the request.
        // Halving again would give 250 wide, below 320, so the result is 2.
        assertEquals(2, LockPrefs.calculateInSampleSize(options, 320, 470));
        // Halving to 750 rows would fall below the requested 1000, so there is no reduction.
        assertEquals(1, LockPrefs.calculateInSampleSize(options, 320, 1000));
        assertEquals(1, LockPrefs.calculateInSampleSize(options, 0, 0));
        options.outWidth = 1280;
        options.outHeight = 1880;
        // For 1280x1880, halving gives 640x940, and halving again gives 320x470, which meets the
        // request exactly, so the result is 4.
        assertEquals(4, LockPrefs.calculateInSampleSize(options, 320, 470));
    }
}
