/*
 * A translucent OpenGL ES 2 surface that serves as the wallpaper layer through WallpaperCallback.
 * The callbacks pause or resume the GL thread, switch between continuous and on-demand rendering,
 * request one redraw per touch and set the view's visibility. setWallpaperAlpha writes a value
 * from the calling thread that the renderer reads on the GL thread at its next frame.
 */
package com.app.free.studio.libs;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.app.free.studio.lockscreen.WallpaperCallback;
import com.app.free.studio.view.LockManagerView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The live wallpaper surface. Its renderer is a plain stand-in: it only clears the surface to one
 * plain colour at the alpha given by setWallpaperAlpha; no wallpaper scene is drawn.
 */
public class LiveWallpaperView extends GLSurfaceView implements WallpaperCallback {
    private final ColorRenderer renderer = new ColorRenderer();
    private LockManagerView lockManagerView;

    public LiveWallpaperView(Context context) {
        super(context);
        // GLSurfaceView needs the client version and the config chooser before setRenderer, which
        // may be called only once, so this order is required.
        setEGLContextClientVersion(2);
        // This asks for 8 bits per RGBA channel, a 16-bit depth buffer and no stencil. The alpha
        // bits, together with the TRANSLUCENT holder format, let what lies below show through.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setRenderer(renderer);
    }

    /**
     * The value is not clamped. requestRender draws one frame even in on-demand mode. Example:
     * alpha 0.5 clears to roughly (0.05, 0.07, 0.11, 0.5).
     */
    public void setWallpaperAlpha(float alpha) {
        renderer.alpha = alpha;
        requestRender();
    }

    @Override
    public void pauseRendering() {
        onPause();
    }

    @Override
    public void resumeRendering() {
        onResume();
    }

    @Override
    public void setLockManagerView(LockManagerView view) {
        lockManagerView = view;
    }

    @Override
    public void setActive(boolean active) {
        // When inactive, frames are drawn only on requestRender, as setWallpaperAlpha and
        // handleTouch call it.
        setRenderMode(active ? RENDERMODE_CONTINUOUSLY : RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void handleTouch(MotionEvent event) {
        // The event's data is not used: each touch only causes one redraw.
        requestRender();
    }

    @Override
    public void setWallpaperVisibility(int visibility) {
        setVisibility(visibility);
    }

    private static final class ColorRenderer implements GLSurfaceView.Renderer {
        /**
         * This is volatile because the UI thread writes it and the GL thread reads it.
         */
        volatile float alpha = 1f;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // The field is read once, so all four clear components use the same value even if it
            // changes mid-frame.
            float a = alpha;
            // Dark slate blue, premultiplied for the translucent surface.
            GLES20.glClearColor(0.10f * a, 0.14f * a, 0.22f * a, a);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
    }
}
