package com.app.free.studio.settings;

import com.app.free.studio.firefly.locker.R;

/**
 * The built-in wallpapers, chosen by key_set_wallpaper (index 1 is the default).
 */
public final class IosWallpaper {
    /**
     * Indexed by the key_set_wallpaper value, so the order of entries is the mapping.
     */
    public static Integer[] wallpapers = {R.drawable.wallpaper_0, R.drawable.wallpaper_1, R.drawable.wallpaper_2};

    private IosWallpaper() {
    }
}
