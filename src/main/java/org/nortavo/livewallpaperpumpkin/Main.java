/*
 * Supplies Wallpaper as the class that the inherited MainActivity obtains through
 * getWallpaperClass.
 */
package org.nortavo.livewallpaperpumpkin;

import org.nortavo.livewallpapertulips.common.MainActivity;

public class Main extends MainActivity {

    @Override
    protected Class<?> getWallpaperClass() {
        return Wallpaper.class;
    }
}
