/*
 * Draws a textured mesh with a glowing light map. The vertex stage transforms by uMVPMatrix and
 * passes texture coordinates on. The fragment stage adds the light map, tinted by a constant
 * yellow-orange and scaled by fTime, on top of the diffuse texel. Locations of the matrix, both
 * samplers and fTime are stored after linking and read through the getters, so the glow strength
 * follows whatever value is written to fTime.
 */
package org.nortavo.livewallpaperpumpkin;

import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class AltarShader extends BaseShader {
	public AltarShader() {
		super();
	}

	public AltarShader(ShaderPreprocessing[] vertexProc, ShaderPreprocessing[] fragmentProc) {
		super(vertexProc, fragmentProc);
	}

	//--- variables
	private int uMVPMatrix;
	private int aPosition;
	private int aTextureCoord;
	private int sTexture;
	private int sLM;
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

	public int getsLM() {
		return sLM;
	}

	public int getfTime() {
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

		// Worked example: with fTime 0 the result is the diffuse texel alone. With fTime 0.5 and a
		// white light-map texel it adds (0.5, 0.41, 0.0, 0.5), alpha included. Components above
		// 1.0 saturate when written to a normalized color buffer.
		fragmentShaderCode =
				"precision mediump float;\n\n" +

						"varying vec2 vTextureCoord;\n\n" +

						"uniform sampler2D sTexture;\n" +
						"uniform sampler2D sLM;\n" +
						"uniform float fTime;\n" +

						"/*UNIFORMS*/\n\n" +

						"void main(void)\n" +
						"{\n" +
						"  const vec4 color = vec4(1.0, 0.821, 0.0, 1.0);\n" +
						"  vec4 diffuse = texture2D(sTexture, vTextureCoord);\n" +
						"  vec4 lm = texture2D(sLM, vTextureCoord);\n" +
						"  gl_FragColor = diffuse + lm * color * fTime;\n" +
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
		fTime = getUniform("fTime");
	}
}
