package com.app.free.studio.libs;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.app.free.studio.lockscreen.LockPrefs;

import java.io.File;

/**
 * Applies a font file chosen by the user.
 */
public final class TextFontUtils {
    private TextFontUtils() {
    }

    /**
     * Sets the typeface whose file path is saved under prefKey; leaves the view alone when none is
     * saved or the file is missing or unreadable.
     */
    public static void applyFont(Context context, String prefKey, TextView textView, boolean bold) {
        String path = LockPrefs.getString(context, prefKey, "");
        // An empty path means nothing is saved. A path to a deleted file is skipped too.
        if (path == null || "".equals(path) || !new File(path).exists()) {
            return;
        }
        Typeface typeface;
        try {
            typeface = Typeface.createFromFile(path);
        } catch (RuntimeException e) {
            return;
        }
        // Bold asks for the bold style of the loaded face; otherwise NORMAL.
        textView.setTypeface(typeface, bold ? Typeface.BOLD : Typeface.NORMAL);
    }
}
