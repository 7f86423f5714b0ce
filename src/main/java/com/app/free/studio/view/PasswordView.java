/*
 * Builds a PIN entry from ten digit buttons and a delete button, and shows one dot per typed
 * digit. After each digit, the saved PIN is read from LockPrefs under key_password. Once the entry
 * is as long as the saved PIN, the two are compared and the entry is cleared. On a match, one
 * pending action set through the set...Pending methods runs, or the screen simply unlocks. reset
 * drops every pending action.
 */
package com.app.free.studio.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.free.studio.firefly.locker.R;
import com.app.free.studio.lockscreen.LockPrefs;

/**
 * The PIN pad of the PIN page. Typed digits show as dots; once as many digits as the saved PIN has
 * are typed, the entry is checked. A right PIN runs the pending action (or unlocks), a wrong one
 * clears the entry.
 */
public class PasswordView extends LinearLayout {
    /**
     * Digit buttons in the order 0 to 9: the button at index i types the digit '0' + i.
     */
    private static final int[] DIGIT_IDS = {R.id.pin_0, R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4,
            R.id.pin_5, R.id.pin_6, R.id.pin_7, R.id.pin_8, R.id.pin_9};

    private final StringBuilder entry = new StringBuilder();
    private TextView entryView;
    private LockManagerView lockManager;
    private boolean cameraPending, notificationPending, alarmPending, calculatorPending, calendarPending;

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        entryView = (TextView) findViewById(R.id.pin_entry);
        for (int i = 0; i < DIGIT_IDS.length; i++) {
            // Each listener captures its own digit, so the button at index 3 types '3'.
            final char digit = (char) ('0' + i);
            findViewById(DIGIT_IDS[i]).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addDigit(digit);
                }
            });
        }
        findViewById(R.id.pin_delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete removes only the last digit and does nothing on an empty entry.
                if (entry.length() > 0) {
                    entry.setLength(entry.length() - 1);
                    showEntry();
                }
            }
        });
    }

    public void setLockManager(LockManagerView lockManager) {
        this.lockManager = lockManager;
    }

    /**
     * Clears the entry and drops any pending action: the user has left the PIN page.
     */
    public void reset() {
        cameraPending = notificationPending = alarmPending = calculatorPending = calendarPending = false;
        clearEntry();
    }

    public void setBackgroundAlpha(float alpha) {
        // Alpha runs from 0 to 1 over black; 0.5 gives an alpha byte of 127.
        setBackgroundColor(Color.argb((int) (alpha * 255), 0, 0, 0));
    }

    public void setCameraPending(boolean pending) {
        cameraPending = pending;
    }

    public void setNotificationPending(boolean pending) {
        notificationPending = pending;
    }

    public void setAlarmPending(boolean pending) {
        alarmPending = pending;
    }

    public void setCalculatorPending(boolean pending) {
        calculatorPending = pending;
    }

    public void setCalendarPending(boolean pending) {
        calendarPending = pending;
    }

    private void addDigit(char digit) {
        entry.append(digit);
        showEntry();
        // The saved PIN is read on every digit, so a change to it takes effect from the next
        // digit.
        String saved = LockPrefs.getString(getContext(), "key_password", "");
        // With a saved PIN of "1234", the digits 1, 2 and 3 only add dots; the fourth digit
        // triggers the comparison.
        if (entry.length() < saved.length()) {
            return;
        }
        boolean right = saved.equals(entry.toString());
        // A wrong PIN keeps the pending action for the next try.
        clearEntry();
        if (right) {
            verified();
        }
    }

    private void verified() {
        // The flags are copied and cleared before any action runs, so a pending action fires at
        // most once and a later plain unlock starts with none. When several are set, only the
        // first in the order camera, notification, alarm, calculator, calendar runs.
        boolean camera = cameraPending, notification = notificationPending, alarm = alarmPending,
                calculator = calculatorPending, calendar = calendarPending;
        cameraPending = notificationPending = alarmPending = calculatorPending = calendarPending = false;
        // Without a lock manager the flags are still cleared, but nothing runs.
        if (lockManager == null) {
            return;
        }
        // Each of these actions unlocks by itself, except the camera launch.
        if (camera) {
            lockManager.launchCamera(null);
            lockManager.unlock();
        } else if (notification) {
            lockManager.launchSelectedNotification();
        } else if (alarm) {
            lockManager.openAlarm();
        } else if (calculator) {
            lockManager.openCalculator();
        } else if (calendar) {
            lockManager.addCalendarEvent();
        } else {
            lockManager.unlock();
        }
    }

    private void clearEntry() {
        entry.setLength(0);
        showEntry();
    }

    private void showEntry() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < entry.length(); i++) {
            // One filled circle per typed digit; the digits themselves are never shown.
            dots.append('\u25CF');
        }
        entryView.setText(dots);
    }
}
