package org.nortavo.livewallpapertulips.common;

/**
 * The wallpaper service that owns a renderer.
 */
public interface IWallpaper {
}
