package org.nortavo.livewallpapertulips.common;

/**
 * One substitution in a shader's source: BaseShader replaces every occurrence of the marker with
 * the code.
 */
public class ShaderPreprocessing {
	final String mMarker;
	final String mCode;

	public ShaderPreprocessing(String marker, String code) {
		mMarker = marker;
		mCode = code;
	}
}
