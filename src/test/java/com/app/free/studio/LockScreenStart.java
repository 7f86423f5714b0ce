/*
 * Drives start-up end to end in one test method. The launcher activity is set up, the overlay
 * grant is switched on, and the service that activity queued is created and registered for
 * binding. A screen-off is then delivered, and the windows held by the window manager are
 * rendered. The order matters: the service is built from the very intent the activity left behind,
 * and the windows are captured only after the main looper has run the screen-off work.
 */
package com.app.free.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.app.free.studio.lockscreen.KeyguardService;
import com.app.free.studio.settings.LockScreenSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: runs the app in Robolectric as a device would. It launches the launcher activity, grants
 * the overlay permission, runs the service that the activity started, turns the screen off and saves
 * a PNG of each window that is shown under target/. Run by `mvn -q test -Dtest=LockScreenStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockScreenStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(LockScreenSettings.class).setup();
        System.out.println("launched LockScreenSettings");
        // This pops the first activity start the settings screen made, if any. Only its action is
        // printed, as "nothing" when none was queued.
        Intent permission = shadowOf(app).getNextStartedActivity();
        System.out.println("it opened: " + (permission == null ? "nothing" : permission.getAction()));

        ShadowSettings.setCanDrawOverlays(true);
        System.out.println("overlay permission granted");

        // This pops the oldest queued service start. The rest of the method depends on the
        // activity having started one.
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<KeyguardService> controller = Robolectric.buildService(KeyguardService.class, started);
        // The calls create() and then startCommand with flags 0 and start id 1 replay the
        // lifecycle Android runs for startService.
        KeyguardService service = controller.create().startCommand(0, 1).get();
        // Robolectric does not bind to services by itself. Registering the service's binder lets a
        // later bindService for this component get it back.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, KeyguardService.class),
                service.onBind(started));
        System.out.println("started " + started.getComponent().getShortClassName());

        // Turning the shadow power manager off makes it report the screen as not interactive.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Receivers of the broadcast run on the main looper, so isShown is read only after it
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("screen off: lock shown = " + service.getOverlay().isShown());

        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The shadow keeps each view added through addView and not removed, in order, which is how
        // the overlay windows are found.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        File dir = new File("target");
        dir.mkdirs();
        for (int i = 0; i < views.size(); i++) {
            View root = views.get(i);
            // Each root is measured and laid out at the full display size with EXACTLY specs
            // before drawing. Without a layout pass sized here, the image could come out empty.
            root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
            Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(dir, "window-" + i + ".png");
            FileOutputStream out = new FileOutputStream(png);
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("window " + i + " (" + root.getClass().getSimpleName() + ") saved to " + png.getPath());
        }
    }
}
