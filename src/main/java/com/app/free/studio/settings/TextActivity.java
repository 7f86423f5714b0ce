package com.app.free.studio.settings;

import android.app.Activity;

/** Opened from the lock screen by openTextActivity below API 26. */
public class TextActivity extends Activity {
}
