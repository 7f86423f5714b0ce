/*
 * Draws one soft white radial glow whose centre circles the view's middle once every 12 seconds
 * while running. Each frame advances the phase by the real time since the previous frame and then
 * posts the next frame, so the speed does not depend on the frame rate. When stopped, the glow
 * stays at its last phase.
 */
package com.app.free.studio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A translucent glow that drifts slowly over the lock screen while running, and stands still
 * otherwise.
 */
public class LiveView extends View {
    private static final long CYCLE_MS = 12000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean running;
    private long lastFrame;
    private float phase;
    private float radius;

    public LiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRunning(boolean running) {
        if (this.running == running) {
            return;
        }
        this.running = running;
        // With lastFrame reset, the first frame after a restart adds no time, so the stopped
        // period does not jump the glow forward.
        lastFrame = 0;
        if (running) {
            invalidate();
        }
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A 1080 x 1920 view gets a radius of 640; the gradient fades from alpha 0x40 at the
        // centre to transparent at the edge.
        radius = Math.max(w, h) / 3f;
        if (radius > 0) {
            paint.setShader(new RadialGradient(0, 0, radius, 0x40FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (running) {
            long now = SystemClock.uptimeMillis();
            if (lastFrame != 0) {
                // A 16 ms frame adds 16/12000, about 0.0013, to the phase, and the modulo keeps it
                // in [0, 1).
                phase = (phase + (now - lastFrame) / (float) CYCLE_MS) % 1f;
            }
            lastFrame = now;
        }
        if (radius > 0) {
            // The centre moves on a slow ellipse around the middle of the view.
            double angle = phase * 2 * Math.PI;
            float cx = getWidth() / 2f + (float) Math.cos(angle) * getWidth() / 4f;
            float cy = getHeight() / 2f + (float) Math.sin(angle) * getHeight() / 4f;
            canvas.save();
            // The shader is centred on (0, 0), so the canvas is moved each frame instead of the
            // gradient being rebuilt.
            canvas.translate(cx, cy);
            canvas.drawCircle(0, 0, radius, paint);
            canvas.restore();
        }
        if (running) {
            postInvalidateOnAnimation();
        }
    }
}
