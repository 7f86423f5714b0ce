package com.app.free.studio.quick.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * The slide-up panel at the bottom of the clock page. Child 0 is the page content, child 1 the
 * panel. Collapsed, only the panel's first child (its handle) shows, below the content.
 */
public class QuickTool extends ViewGroup {

    /**
     * DRAGGING is only reported to the listener; passing it to setPanelState moves nothing.
     */
    public enum PanelState {
        EXPANDED, COLLAPSED, DRAGGING
    }

    /**
     * onPanelSlide fires on every offset change, each drag step included; onPanelStateChanged
     * fires on every setPanelState call and when a drag starts.
     */
    public interface PanelSlideListener {
        void onPanelSlide(float slideOffset);

        void onPanelStateChanged(PanelState newState);
    }

    private final int touchSlop;
    private PanelSlideListener slideListener;
    private OnClickListener fadeOnClickListener;
    /**
     * 0 is collapsed with only the handle showing, 1 fully open; setSlideOffset keeps it within 0
     * to 1.
     */
    private float slideOffset;
    /**
     * Set in onMeasure from the handle's measured height; 0 while there is no panel.
     */
    private int panelHeight;

    // The gesture in progress.
    private float downY, startOffset;
    private boolean downOnPanel, downOnContent, dragging;

    public QuickTool(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        slideListener = listener;
    }

    public void setFadeOnClickListener(OnClickListener listener) {
        fadeOnClickListener = listener;
    }

    public float getSlideOffset() {
        return slideOffset;
    }

    /** The collapsed height: the panel's handle. */
    public int getPanelHeight() {
        return panelHeight;
    }

    /**
     * The listener is told even when the offset is unchanged, and also for DRAGGING, which leaves
     * the panel where it is.
     */
    public void setPanelState(PanelState newState) {
        if (newState == PanelState.EXPANDED) {
            setSlideOffset(1);
        } else if (newState == PanelState.COLLAPSED) {
            setSlideOffset(0);
        }
        if (slideListener != null) {
            slideListener.onPanelStateChanged(newState);
        }
    }

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    /**
     * The panel's travel is its measured height minus the handle, never negative: a 600 px panel
     * with a 100 px handle slides 500 px.
     */
    private int getSlideRange() {
        View panel = getPanel();
        return panel != null ? Math.max(0, panel.getMeasuredHeight() - panelHeight) : 0;
    }

    /**
     * In an 1800 px view with a 100 px handle, a 500 px range and offset 0.5, this gives 1800 -
     * 100 - 250 = 1450.
     */
    private int getPanelTop() {
        return getHeight() - panelHeight - Math.round(slideOffset * getSlideRange());
    }

    private void setSlideOffset(float offset) {
        // Clamped, so a drag past either end stops at 0 or 1.
        slideOffset = Math.max(0, Math.min(1, offset));
        View panel = getPanel();
        if (panel != null) {
            // Shifts the laid-out panel directly rather than requesting a layout; onLayout later
            // computes the same top.
            panel.offsetTopAndBottom(getPanelTop() - panel.getTop());
        }
        if (slideListener != null) {
            slideListener.onPanelSlide(slideOffset);
        }
    }

    /**
     * The panel is measured first because the content's height depends on the handle.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        View panel = getPanel();
        panelHeight = 0;
        if (panel != null) {
            // AT_MOST lets the panel be as tall as its content, up to the whole view.
            measureChild(panel, widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            // The handle is the panel's first child, or the panel itself when it has no children.
            View handle = panel instanceof ViewGroup && ((ViewGroup) panel).getChildCount() > 0
                    ? ((ViewGroup) panel).getChildAt(0) : panel;
            panelHeight = handle.getMeasuredHeight();
        }
        if (getChildCount() > 0) {
            // The content always fills what the collapsed handle leaves, whatever the panel's
            // offset.
            measureChild(getChildAt(0), widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - panelHeight), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        if (getChildCount() > 0) {
            getChildAt(0).layout(0, 0, width, Math.max(0, (b - t) - panelHeight));
        }
        View panel = getPanel();
        if (panel != null) {
            int top = getPanelTop();
            panel.layout(0, top, width, top + panel.getMeasuredHeight());
        }
    }

    /*
     * LockManagerView forwards touches in the bottom band with its own coordinates, which lie a
     * status bar lower than ours; so anything at or below the panel's top, even past our bottom,
     * counts as on the panel.
     */
    private boolean isOnPanel(float y) {
        View panel = getPanel();
        return panel != null && y >= panel.getTop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // Kept so a drag moves the panel relative to where it was at the press.
                startOffset = slideOffset;
                dragging = false;
                downOnPanel = isOnPanel(downY);
                // A tap on the content above an open panel closes it, so the content doesn't get it.
                downOnContent = !downOnPanel && slideOffset >= 1;
                if (downOnContent) {
                    return true;
                }
                // The handle holds no controls: a press there owns the gesture at once.
                View panel = getPanel();
                // Collapsed, any press on the panel is taken. Open, only the top panelHeight band
                // is taken, and the rest goes to the panel's children.
                return downOnPanel && (slideOffset <= 0 || downY < panel.getTop() + panelHeight);
            case MotionEvent.ACTION_MOVE:
                // A press on the panel that moves past the slop, up or down, becomes a drag and is
                // taken from the children.
                if (downOnPanel && Math.abs(ev.getY() - downY) > touchSlop) {
                    startDrag();
                    dragTo(ev.getY());
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when the press was intercepted or no child took it.
                return downOnPanel || downOnContent;
            case MotionEvent.ACTION_MOVE:
                // The press is already ours here, so any vertical movement starts a drag without
                // waiting for the slop.
                if (!dragging && downOnPanel && ev.getY() != downY) {
                    startDrag();
                }
                if (dragging) {
                    dragTo(ev.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // The panel settles at the nearer end; exactly halfway collapses it.
                    setPanelState(slideOffset > .5f ? PanelState.EXPANDED : PanelState.COLLAPSED);
                } else if (downOnContent && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(ev.getY() - downY) <= touchSlop && fadeOnClickListener != null) {
                    // Reached only on an UP within the slop of the press; a cancel or a longer
                    // move fires nothing.
                    fadeOnClickListener.onClick(this);
                }
                // Cleared so events after the gesture fall through to the final return as
                // unclaimed.
                downOnPanel = false;
                downOnContent = false;
                return true;
        }
        return downOnPanel || downOnContent;
    }

    private void startDrag() {
        dragging = true;
        ViewParent parent = getParent();
        if (parent != null) {
            // From here the parent can no longer take the gesture.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        if (slideListener != null) {
            slideListener.onPanelStateChanged(PanelState.DRAGGING);
        }
    }

    private void dragTo(float y) {
        int range = getSlideRange();
        if (range > 0) {
            // Moving up raises the offset: from 0, 250 px up on a 500 px range gives 0.5. With no
            // range the offset stays put.
            setSlideOffset(startOffset + (downY - y) / range);
        }
        // Fully open ends the drag: LockManagerView stops forwarding the gesture at that point.
        if (slideOffset >= 1) {
            dragging = false;
            setPanelState(PanelState.EXPANDED);
        }
    }
}
