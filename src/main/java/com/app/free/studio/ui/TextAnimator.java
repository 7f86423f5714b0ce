/*
 * Runs one endless ValueAnimator that sweeps a single SlideText's shine from 0 to 1 every 2.5
 * seconds and jumps back to 0 each time. start moves the sweep to another view, stop cancels it
 * and parks the shine at 0, and release also forgets the view.
 */
package com.app.free.studio.ui;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

/**
 * Moves the shine of a SlideText across it over and over.
 */
public class TextAnimator {
    private static final long SWEEP_MS = 2500;

    private ValueAnimator animator;
    private SlideText text;

    public void start(final SlideText slideText) {
        // Asking again for the view that is already animating keeps the running sweep instead of
        // restarting it.
        if (animator != null && text == slideText) {
            return;
        }
        // The previous view's sweep is cancelled and its shine reset before the new view takes
        // over.
        stop(text);
        text = slideText;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(SWEEP_MS);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                slideText.setShineOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    public void stop(SlideText slideText) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (slideText != null) {
            slideText.setShineOffset(0);
        }
    }

    public void release() {
        // Clearing text after stopping means the next start always builds a fresh animator.
        stop(text);
        text = null;
    }
}
