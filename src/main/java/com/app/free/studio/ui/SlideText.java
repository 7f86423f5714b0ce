package com.app.free.studio.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The unlock text, with a white shine that TextAnimator moves across it.
 */
public class SlideText extends TextView {
    private LinearGradient shine;
    private final Matrix shineMatrix = new Matrix();
    private float shineWidth;

    public SlideText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the shine from the current text colour; call it after the colour is set.
     */
    public void setup() {
        int color = getCurrentTextColor();
        // The band is three text sizes wide: 40 px text gives a 120 px band.
        shineWidth = getTextSize() * 3;
        // Outside the band the gradient clamps to the text colour, so only the band shines.
        shine = new LinearGradient(0, 0, shineWidth, 0, new int[]{color, Color.WHITE, color},
                new float[]{0f, .5f, 1f}, Shader.TileMode.CLAMP);
        getPaint().setShader(shine);
        // Starts the band just left of the text, so nothing is lit until the sweep begins.
        setShineOffset(0);
    }

    /**
     * Places the shine: 0 is just left of the text, 1 just right of it.
     */
    void setShineOffset(float fraction) {
        // Before setup there is no shader, so nothing moves.
        if (shine == null) {
            return;
        }
        // The shader works in the text layout's coordinates, so the sweep spans the drawn lines.
        float left = 0, right = getWidth();
        // Until a layout exists, the view's own width is the sweep.
        Layout layout = getLayout();
        if (layout != null && layout.getLineCount() > 0) {
            left = Float.MAX_VALUE;
            right = -Float.MAX_VALUE;
            for (int i = 0; i < layout.getLineCount(); i++) {
                left = Math.min(left, layout.getLineLeft(i));
                right = Math.max(right, layout.getLineRight(i));
            }
        }
        // The band's left edge runs from left - shineWidth to right, starting and ending off the
        // text: text from 10 to 210 with a 120 px band sweeps from -110 to 210.
        shineMatrix.setTranslate(left - shineWidth + fraction * (right - left + shineWidth), 0);
        shine.setLocalMatrix(shineMatrix);
        invalidate();
    }
}
