/*
 * Draws a texture scaled uniformly by a time uniform, with the usual uMVPMatrix transform in the
 * vertex stage. The locations are stored after linking and read through the getters.
 */
package org.nortavo.livewallpaperpumpkin;

import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class InnerShader extends BaseShader {
	public InnerShader() {
		super();
	}

	public InnerShader(ShaderPreprocessing[] vertexProc, ShaderPreprocessing[] fragmentProc) {
		super(vertexProc, fragmentProc);
	}

	//--- variables
	private int uMVPMatrix;
	private int aPosition;
	private int aTextureCoord;
	private int sTexture;
	/**
	 * Holds the location of the GLSL uniform declared as time, not fTime, and is returned by
	 * getTime.
	 */
	private int fTime;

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

	public int getTime() {
		return fTime;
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

		// Multiplying the whole vec4 scales alpha too. Time 0 gives transparent black, time 0.5
		// halves every channel including alpha, and time 1.0 shows the texel unchanged.
		fragmentShaderCode =
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform float time;\n" +
			"uniform sampler2D sTexture;\n" +

			"/*UNIFORMS*/\n" +

			"void main(void)\n" +
			"{\n" +
			"  vec4 diffuse = texture2D(sTexture, vTextureCoord);\n" +
			"  gl_FragColor = diffuse * (time);\n" +
			"  /*POST_FRAGMENT*/;\n" +
			"}";
	}

	@Override
	protected void fillUniformsAttributes() {
		super.fillUniformsAttributes();

		// get uniform locations
		uMVPMatrix = getUniform("uMVPMatrix");

		// get attribute locations
		aPosition = getAttrib("aPosition");
		aTextureCoord = getAttrib("aTextureCoord");
		sTexture = getUniform("sTexture");
		fTime = getUniform("time");
	}
}
