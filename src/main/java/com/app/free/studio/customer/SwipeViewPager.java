package com.app.free.studio.customer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * The support library's ViewPager (android.support.v4.view.ViewPager) with one swipe switch.
 * Turning it off in the middle of a drag stops the drag where it is, and the end of that gesture
 * snaps the pager back to its current page. The next ACTION_DOWN turns it on again.
 */
public class SwipeViewPager extends ViewPager {
    /**
     * Every ACTION_DOWN sets this back to true, so setSwipeEnabled(false) lasts one gesture at
     * most.
     */
    private boolean swipeEnabled = true;

    public SwipeViewPager(Context context) {
        super(context);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // This has to run before the check below, so each gesture starts enabled.
        if (action == MotionEvent.ACTION_DOWN) {
            swipeEnabled = true;
        }
        // A real cancel always reaches ViewPager, so its drag state is cleared even while
        // disabled.
        if (swipeEnabled || action == MotionEvent.ACTION_CANCEL) {
            return super.onInterceptTouchEvent(ev);
        }
        if (action == MotionEvent.ACTION_UP) {
            // The intercept side also ends its drag tracking with a cancel, so no fling starts
            // from it.
            MotionEvent cancel = asCancel(ev);
            super.onInterceptTouchEvent(cancel);
            // obtain() made a copy owned here. The copy is recycled; the original is not.
            cancel.recycle();
        }
        // While disabled, no drag may start from here: the children keep the gesture.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            swipeEnabled = true;
        }
        if (swipeEnabled || action == MotionEvent.ACTION_CANCEL) {
            return super.onTouchEvent(ev);
        }
        if (action == MotionEvent.ACTION_UP) {
            // Cancel instead of up: ViewPager settles back on its current item, with no fling.
            MotionEvent cancel = asCancel(ev);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        // Moves are swallowed, but the gesture stays with the pager so that its up arrives here.
        return true;
    }

    /**
     * Same event data, with the action changed to cancel. The caller must recycle it.
     */
    private static MotionEvent asCancel(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        return cancel;
    }
}
