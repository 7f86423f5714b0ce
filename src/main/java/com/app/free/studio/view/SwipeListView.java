package com.app.free.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ListView;

/**
 * A ListView whose rows can be swiped sideways. The row follows the finger and goes back when
 * released; a sideways travel of more than a third of the width fires onItemSwiped.
 */
public class SwipeListView extends ListView {

    public interface OnSwipeListener {
        void onItemSwiped(int position);
    }

    private OnSwipeListener swipeListener;
    private final int touchSlop;
    private float downX, downY;
    private int swipePosition = INVALID_POSITION;
    private View swipeRow;
    private boolean swiping;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Worked out before the switch, so on DOWN they hold the last gesture's values, which are
        // unused.
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                swipePosition = pointToPosition((int) downX, (int) downY);
                // A press between rows or below the last one leaves swipeRow null, so that touch
                // can't swipe.
                swipeRow = swipePosition == INVALID_POSITION ? null
                        : getChildAt(swipePosition - getFirstVisiblePosition());
                break;
            case MotionEvent.ACTION_MOVE:
                // The swipe is claimed at the touch slop, before the pager's larger paging slop,
                // and only for a move that is clearly sideways.
                if (!swiping && swipeRow != null && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > 2 * Math.abs(dy)) {
                    swiping = true;
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    // The list itself gets a cancel, so no press or click is left from this touch.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    // The row follows only the horizontal distance, left or right.
                    swipeRow.setTranslationX(dx);
                    // Once swiping, moves no longer reach the list, so it neither scrolls nor
                    // presses.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    // The row returns to place whether or not the swipe fires.
                    swipeRow.setTranslationX(0);
                    swipeRow = null;
                    // Fires only on UP, past a third of the width and still mostly sideways: on a
                    // 1080 px list that is over 360 px.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && swipeListener != null
                            && Math.abs(dx) > getWidth() / 3f && Math.abs(dx) > 2 * Math.abs(dy)) {
                        swipeListener.onItemSwiped(swipePosition);
                    }
                    // The list already had its cancel, so the ending event is kept from it.
                    return true;
                }
                swipeRow = null;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
