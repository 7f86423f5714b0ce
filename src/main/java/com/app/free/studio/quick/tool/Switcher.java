package com.app.free.studio.quick.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * An on/off control. setChecked from code is silent; a tap flips it and then tells the
 * OnSwitchListener.
 */
public class Switcher extends ToggleButton {

    public interface OnSwitchListener {
        void onSwitchChanged(Switcher switcher, boolean enabled);
    }

    private OnSwitchListener switchListener;

    public Switcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        switchListener = listener;
    }

    /**
     * The listener sees the state after the toggle, and only for clicks. setChecked from code
     * never reaches it.
     */
    @Override
    public boolean performClick() {
        // CompoundButton.performClick toggles, then runs the click listener.
        boolean handled = super.performClick();
        if (switchListener != null) {
            switchListener.onSwitchChanged(this, isChecked());
        }
        return handled;
    }
}
