/*
 * Composites scrolling clouds and stars over a sky texture by replacing only the fragment source,
 * keeping the vertex source the parent sets. Changing fOffset slides the clouds sideways, and
 * starsCoeff scales stars that appear where the sky texture is transparent. Both are set through
 * the public location fields.
 */
package org.nortavo.livewallpaperpumpkin;

import android.opengl.GLES20;

import org.nortavo.livewallpapertulips.common.DummyShader;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class CloudsShader extends DummyShader {
	public CloudsShader() {
		super();
	}

	public CloudsShader(ShaderPreprocessing[] vertexProc, ShaderPreprocessing[] fragmentProc) {
		super(vertexProc, fragmentProc);
	}

	//--- variables
	public int sClouds;
	public int fOffset;
	public int starsCoeff;

	//--- code
	@Override
	protected void fillCode(){
		super.fillCode();

		// Example: where base.a is 0 and starsCoeff is 1, stars starts at 1.0; a clouds red of
		// 0.25 scales it to 0.5, and red at or above 0.75 hides it. The scalar is added to all
		// four channels before base * clouds brightens the result.
		fragmentShaderCode =
				"precision mediump float;\n" +

				"varying mediump vec2 vTextureCoord;\n" +

				"uniform sampler2D sTexture;\n" +
				"uniform sampler2D sClouds;\n" +
				"uniform float fOffset;\n" +
				"uniform float starsCoeff;\n" +

				"/*UNIFORMS*/\n" +

				"void main() {\n" +
				" const float CLOUDS_COVERAGE = 12.0;\n" +
				" vec4 base = texture2D(sTexture, vTextureCoord);\n" +
				" vec4 clouds = texture2D(sClouds, vec2(vTextureCoord.x + fOffset, vTextureCoord.y));\n" +
				" float stars = (1.0 - base.a) * starsCoeff;\n" +
				" stars *= clamp(0.75 - clouds.r, 0.0, 1.0);\n" +
				" base = base + stars;\n" +
				" gl_FragColor = base + base * clouds;\n" +
				"  /*POST_FRAGMENT*/;\n" +
				"}";
	}

	@Override
	protected void fillUniformsAttributes() {
		super.fillUniformsAttributes();

		// get uniform locations
		sClouds = GLES20.glGetUniformLocation(programID, "sClouds");

		fOffset = GLES20.glGetUniformLocation(programID, "fOffset");
		checkGlError("glGetUniformLocation fOffset");
		// Both of these uniforms affect the output color, so -1 means the name is missing from the
		// source; this step then throws instead of leaving an invalid location.
		if (fOffset == -1) {
			throw new RuntimeException("Could not get uniform location for fOffset");
		}

		starsCoeff = GLES20.glGetUniformLocation(programID, "starsCoeff");
		checkGlError("glGetUniformLocation starsCoeff");
		if (starsCoeff == -1) {
			throw new RuntimeException("Could not get uniform location for starsCoeff");
		}
	}
}
