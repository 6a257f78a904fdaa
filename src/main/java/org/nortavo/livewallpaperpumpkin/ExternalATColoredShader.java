/*
 * Tints the masked texture of ExternalATShader with a uBlendColor uniform. It reuses the parent's
 * vertex source and its location lookups for the matrix, attributes, sTexture and sAlpha.
 */
package org.nortavo.livewallpaperpumpkin;

import android.opengl.GLES20;

import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class ExternalATColoredShader extends ExternalATShader {
	public ExternalATColoredShader() {
		super();
	}

	public ExternalATColoredShader(ShaderPreprocessing[] vertexProc, ShaderPreprocessing[] fragmentProc) {
		super(vertexProc, fragmentProc);
	}

	//--- variables
	public int uBlendColor;

	//--- code
	@Override
	protected void fillCode(){
		super.fillCode();

		// Unlike the parent, which tests the red channel of the mask, this source discards where
		// the green channel of sAlpha is below 0.5. sAlpha must stay referenced here, because the
		// parent lookup throws when its location is -1.
		fragmentShaderCode =
				"precision mediump float;\n" +

				"varying mediump vec2 vTextureCoord;\n" +

				"uniform sampler2D sTexture;\n" +
				"uniform sampler2D sAlpha;\n" +
				"uniform vec4 uBlendColor;\n" +

				"/*UNIFORMS*/\n" +

				"void main() {\n" +
				" vec4 base = texture2D(sTexture, vTextureCoord);\n" +
				" gl_FragColor = base * uBlendColor;\n" +
				"  /*POST_FRAGMENT*/;\n" +
				" if(texture2D(sAlpha, vTextureCoord).g < 0.5){ discard; }\n" +
				"}";
	}

	@Override
	protected void fillUniformsAttributes() {
		super.fillUniformsAttributes();

		// get uniform locations
		uBlendColor = GLES20.glGetUniformLocation(programID, "uBlendColor");
		checkGlError("glGetUniformLocation uBlendColor");
		if (uBlendColor == -1) {
			throw new RuntimeException("Could not get attrib location for uBlendColor");
		}
	}
}
