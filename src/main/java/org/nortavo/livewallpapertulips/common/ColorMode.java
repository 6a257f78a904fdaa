package org.nortavo.livewallpapertulips.common;

/**
 * Colour filters that the renderers apply to every fragment shader.
 */
public enum ColorMode {
	Normal, Grayscale, BlackAndWhite, Sepia, HighContrast, LowContrast
}
