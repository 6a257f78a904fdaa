package org.nortavo.livewallpapertulips.common;

/**
 * Placeholder for a mesh's animation data; the pumpkin wallpaper has none.
 */
public class AnimationContainer {
}
