package com.app.free.studio.libs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * Fade-in and the exit animations of the lock view. The listener is told when an exit animation
 * ends.
 */
public class ViewAnimator {
    private static final long DEFAULT_DURATION = 500L;

    /**
     * One listener for every exit animation. Setting another replaces it.
     */
    private OnAnimationEndListener listener;

    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    public void setOnAnimationEndListener(OnAnimationEndListener listener) {
        this.listener = listener;
    }

    /**
     * Always starts from alpha 0, whatever the current alpha. The listener is not told when it
     * ends.
     */
    public void fadeIn(View view, long duration, long delay) {
        view.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        animator.start();
    }

    public void fadeOut(View view, long duration, long delay) {
        // Starts from the current alpha, so a partly faded view does not jump back to opaque.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 0f);
        animator.setStartDelay(delay);
        startExit(animator, duration);
    }

    /**
     * Grows to 1.5 times its size while fading out.
     */
    public void zoomOut(View view, long duration, long delay) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 1.5f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 1.5f),
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f));
        animator.setStartDelay(delay);
        startExit(animator, duration);
    }

    /**
     * Shrinks to nothing about its centre while fading out.
     */
    public void shrinkOut(View view) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 0f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 0f),
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f));
        startExit(animator, DEFAULT_DURATION);
    }

    /**
     * Slides off to the left (direction 0) or to the right (1).
     */
    public void slideOut(View view, long duration, int direction) {
        // Before layout the width is 0. The screen width is used then, so the view still leaves
        // the screen.
        float distance = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", 0f,
                direction == 0 ? -distance : distance);
        startExit(animator, duration);
    }

    /**
     * Turns about the vertical axis until edge-on, left edge away (direction 0) or right edge
     * away (1).
     */
    public void flipOut(View view, long duration, int direction) {
        // Scaled by density so the perspective looks alike on all screens; at density 3 this is
        // 24000.
        view.setCameraDistance(8000 * view.getResources().getDisplayMetrics().density);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("rotationY", 0f, direction == 0 ? 90f : -90f),
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f));
        startExit(animator, duration);
    }

    /**
     * Swings away about a bottom corner while fading: counter-clockwise about the bottom-left
     * corner (direction 0) or clockwise about the bottom-right corner (1).
     */
    public void rotateOut(View view, long duration, int direction) {
        // The pivots stay on the view after the animation ends.
        view.setPivotX(direction == 0 ? 0f : view.getWidth());
        view.setPivotY(view.getHeight());
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("rotation", 0f, direction == 0 ? -90f : 90f),
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f));
        startExit(animator, duration);
    }

    /**
     * Dips, swells, then shrinks away while fading in the last part.
     */
    public void bounceOut(View view) {
        // Five keyframes evenly spaced. At 500 ms each step is 125 ms, so alpha stays 1 until 375
        // ms and fades over the last 125 ms.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 0.9f, 1.1f, 1.1f, 0.3f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 0.9f, 1.1f, 1.1f, 0.3f),
                PropertyValuesHolder.ofFloat("alpha", 1f, 1f, 1f, 1f, 0f));
        startExit(animator, DEFAULT_DURATION);
    }

    /**
     * Every exit goes through here so that the listener fires. A cancelled animator also ends, so
     * it notifies too.
     */
    private void startExit(Animator animator, long duration) {
        animator.setDuration(duration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener is read when the animation ends, so the one set last is told.
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        });
        animator.start();
    }
}
