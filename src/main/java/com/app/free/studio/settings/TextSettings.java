package com.app.free.studio.settings;

import android.app.Activity;

/** Started beside the lock overlay on API 27 and later. */
public class TextSettings extends Activity {
}
