/*
 * Builds a textured GLSL program with alpha testing. The vertex stage multiplies each position by
 * uMVPMatrix and forwards the texture coordinate, and the fragment stage outputs the sampled texel
 * or drops it. Once BaseShader has compiled and linked the sources written in fillCode,
 * fillUniformsAttributes stores the handle locations. Callers read them through the getters to
 * bind the matrix, vertex arrays and texture unit.
 */
package org.nortavo.livewallpaperpumpkin;

import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class ATShader extends BaseShader {
	public ATShader() {
		super();
	}

	public ATShader(ShaderPreprocessing[] vertexProc, ShaderPreprocessing[] fragmentProc) {
		super(vertexProc, fragmentProc);
	}

	//--- variables
	private int uMVPMatrix;
	private int aPosition;
	private int aTextureCoord;
	private int sTexture;

	public int getuMVPMatrix() {
		return uMVPMatrix;
	}

	public int getaPosition() {
		return aPosition;
	}

	public int getaTextureCoord() {
		return aTextureCoord;
	}

	public int getsTexture() {
		return sTexture;
	}

	//--- code
	@Override
	protected void fillCode() {
		// This matrix member variable provides a hook to manipulate
		// the coordinates of the objects that use this vertex shader
		vertexShaderCode =
			"uniform highp mat4 uMVPMatrix;\n" +

			"attribute highp vec4 aPosition;\n" +
			"attribute highp vec2 aTextureCoord;\n" +
			"varying mediump vec2 vTextureCoord;\n" +

			"/*UNIFORMS*/\n" +

			"void main() {\n" +
			"  gl_Position = uMVPMatrix * aPosition;\n" +
			"  vTextureCoord = aTextureCoord;\n" +
			"  /*POST_VERTEX*/;\n" +
			"}\n";

		// Fragments whose texel alpha is under 0.5 are discarded rather than blended, so cut-out
		// edges stay hard; an alpha of exactly 0.5 is kept.
		fragmentShaderCode =
			"precision mediump float;\n" +

			"varying mediump vec2 vTextureCoord;\n" +
			"uniform sampler2D sTexture;\n" +

			"/*UNIFORMS*/\n" +

			"void main() {\n" +
			"  vec4 base = texture2D(sTexture, vTextureCoord);\n" +
			"  if(base.a < 0.5){ discard; }\n" +
			"  gl_FragColor = base;\n" +
			"  /*POST_FRAGMENT*/;\n" +
			"}\n";
	}

	@Override
	protected void fillUniformsAttributes() {
		// The parent lookup runs first, and each name passed below must match its GLSL identifier
		// exactly.
		super.fillUniformsAttributes();

		// get uniform locations
		uMVPMatrix = getUniform("uMVPMatrix");

		// get attribute locations
		aPosition = getAttrib("aPosition");
		aTextureCoord = getAttrib("aTextureCoord");
		sTexture = getUniform("sTexture");
	}
}
