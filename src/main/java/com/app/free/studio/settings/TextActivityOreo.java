package com.app.free.studio.settings;

import android.app.Activity;

/** Opened from the lock screen by openTextActivity on API 26 and later. */
public class TextActivityOreo extends Activity {
}
