/*
 * Draws ground as a tiled diffuse texture modulated by a light map, with the usual uMVPMatrix
 * transform in the vertex stage. The locations for the matrix, the attributes and both samplers
 * are stored after linking and read through the getters.
 */
package org.nortavo.livewallpaperpumpkin;

import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class GroundShader extends BaseShader {
	public GroundShader() {
		super();
	}

	public GroundShader(ShaderPreprocessing[] vertexProc, ShaderPreprocessing[] fragmentProc) {
		super(vertexProc, fragmentProc);
	}

	//--- variables
	private int uMVPMatrix;
	private int aPosition;
	private int aTextureCoord;
	private int sTexture;
	private int sLM;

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

	public int getsLM() {
		return sLM;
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

		// The diffuse texture is sampled at five times the coordinates, so it repeats five times
		// across the mesh when its wrap mode is GL_REPEAT; a coordinate of 0.3 reads the diffuse
		// texture at 1.5. The light map uses the raw coordinates and spans the mesh once. Because
		// the two are multiplied, a black light-map texel gives black ground.
		fragmentShaderCode =
			"precision mediump float;\n" +

			"\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform sampler2D sTexture;\n" +
			"uniform sampler2D sLM;\n" +

			"/*UNIFORMS*/\n" +

			"\n" +
			"void main(void)\n" +
			"{\n" +
			"  vec4 diffuse = texture2D(sTexture, vTextureCoord * 5.0);\n" +
			"  vec4 lm = texture2D(sLM, vTextureCoord);\n" +
			"  gl_FragColor = diffuse * lm;\n" +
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
		sLM = getUniform("sLM");
	}
}
