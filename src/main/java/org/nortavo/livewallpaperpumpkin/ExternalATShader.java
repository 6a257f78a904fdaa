/*
 * Renders a texture whose transparency comes from a second mask texture instead of its own alpha.
 * The vertex stage transforms by uMVPMatrix and forwards coordinates, and the fragment stage drops
 * pixels where the mask is dark. After linking, all five locations sit in public fields. Each
 * lookup throws a RuntimeException naming the handle when GL reports -1, so a broken program fails
 * during setup rather than drawing with invalid locations.
 */
package org.nortavo.livewallpaperpumpkin;

import android.opengl.GLES20;

import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class ExternalATShader extends BaseShader {
	public ExternalATShader() {
		super();
	}

	public ExternalATShader(ShaderPreprocessing[] vertexProc, ShaderPreprocessing[] fragmentProc) {
		super(vertexProc, fragmentProc);
	}

	//--- variables
	public int uMVPMatrix;
	public int aPosition;
	public int aTextureCoord;
	public int sTexture;
	public int sAlpha;

	//--- code
	@Override
	protected void fillCode(){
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
						"}";

		// Both textures are sampled at the same coordinates, so the mask must share the layout of
		// the color texture; a red value below 0.5 discards the fragment.
		fragmentShaderCode =
				"precision mediump float;\n" +

						"varying mediump vec2 vTextureCoord;\n" +

						"uniform sampler2D sTexture;\n" +
						"uniform sampler2D sAlpha;\n" +

						"/*UNIFORMS*/\n" +

						"void main() {\n" +
						" vec4 base = texture2D(sTexture, vTextureCoord);\n" +
						" if(texture2D(sAlpha, vTextureCoord).r < 0.5){ discard; }\n" +
						" gl_FragColor = base;\n" +
						"  /*POST_FRAGMENT*/;\n" +
						"}";
	}

	@Override
	protected void fillUniformsAttributes() {
		super.fillUniformsAttributes();

		// get uniform locations
		uMVPMatrix = GLES20.glGetUniformLocation(programID, "uMVPMatrix");
		checkGlError("glGetUniformLocation uMVPMatrix");
		if (uMVPMatrix == -1) {
			throw new RuntimeException("Could not get attrib location for uMVPMatrix");
		}

		// get attribute locations
		aPosition = GLES20.glGetAttribLocation(programID, "aPosition");
		checkGlError("glGetAttribLocation aPosition");
		if (aPosition == -1) {
			throw new RuntimeException("Could not get attrib location for aPosition");
		}

		aTextureCoord = GLES20.glGetAttribLocation(programID, "aTextureCoord");
		checkGlError("glGetAttribLocation aTextureCoord");
		if (aTextureCoord == -1) {
			throw new RuntimeException("Could not get attrib location for aTextureCoord");
		}

		sTexture = GLES20.glGetUniformLocation(programID, "sTexture");
		checkGlError("glGetUniformLocation sTexture");
		if (sTexture == -1) {
			throw new RuntimeException("Could not get attrib location for sTexture");
		}

		sAlpha = GLES20.glGetUniformLocation(programID, "sAlpha");
		checkGlError("glGetUniformLocation sAlpha");
		if (sAlpha == -1) {
			throw new RuntimeException("Could not get attrib location for sAlpha");
		}
	}
}
