/*
 * The vertex stage multiplies rm_Vertex by view_proj_matrix and passes rm_TexCoord0 through, and
 * the fragment stage outputs the sampled texel. The sources carry the same three splice markers as
 * DummyShader, so the two-array constructor can add code before compiling. The getters return the
 * locations that fillUniformsAttributes looked up, so a renderer can bind attributes and uniforms.
 */
package org.nortavo.livewallpapertulips.common.shaders;

import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

/**
 * Plain texture, unlit. The candles, flames and props use it.
 */
public class DiffuseShader extends BaseShader {

	/**
	 * These have no initializers because fillUniformsAttributes sets them during the super() call,
	 * and an initializer would run afterwards.
	 */
	protected int mview_proj_matrix;
	protected int mrm_Vertex;
	protected int mrm_TexCoord0;
	protected int sTexture;

	public int getView_proj_matrix() {
		return mview_proj_matrix;
	}

	public int getRm_Vertex() {
		return mrm_Vertex;
	}

	public int getRm_TexCoord0() {
		return mrm_TexCoord0;
	}

	public int getSTexture() {
		return sTexture;
	}

	public DiffuseShader() {
		super();
	}

	public DiffuseShader(ShaderPreprocessing[] vertexPost,
			ShaderPreprocessing[] fragmentPost) {
		super(vertexPost, fragmentPost);
	}

	@Override
	protected void fillCode() {
		vertexShaderCode =
			"uniform mat4 view_proj_matrix;\n"
			+"\n"
			+"attribute vec4 rm_Vertex;\n"
			+"attribute vec2 rm_TexCoord0;\n"
			+"\n"
			+"varying vec2 vTexCoord;\n"
			+"/*UNIFORMS*/\n"
			+"\n"
			+"void main(void)\n"
			+"{\n"
			+"  gl_Position = view_proj_matrix * rm_Vertex;\n"
			+"  vTexCoord = rm_TexCoord0;\n"
			+"  /*POST_VERTEX*/;\n"
			+"}"
			;

		// Each marker stays a comment unless a preprocessing step replaces it.
		fragmentShaderCode =
			"precision mediump float;\n"
			+"\n"
			+"varying vec2 vTexCoord;\n"
			+"uniform sampler2D sTexture;\n"
			+"/*UNIFORMS*/\n"
			+"\n"
			+"void main(void)\n"
			+"{\n"
			+"  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
			+"  /*POST_FRAGMENT*/;\n"
			+"}"
			;
	}

	@Override
	protected void fillUniformsAttributes() {
		super.fillUniformsAttributes();

		mview_proj_matrix = getUniform("view_proj_matrix");

		mrm_Vertex = getAttrib("rm_Vertex");
		mrm_TexCoord0 = getAttrib("rm_TexCoord0");

		sTexture = getUniform("sTexture");
	}
}
