package com.app.free.studio.settings;

import android.app.Activity;

/** Started beside the lock overlay on API 26 exactly. */
public class FullSettings extends Activity {
}
