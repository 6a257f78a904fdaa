package org.nortavo.livewallpapertulips.common;

/**
 * The plain textured shader: the texel as it is, at the projected position.
 */
public class DummyShader extends BaseShader {
	public DummyShader() {
		super();
	}

	public DummyShader(ShaderPreprocessing[] vertexProc, ShaderPreprocessing[] fragmentProc) {
		super(vertexProc, fragmentProc);
	}

	//--- variables
	public int muMVPMatrixHandle;
	/**
	 * Like the other handles, this is set by fillUniformsAttributes from inside super(). Java runs
	 * field initializers only after super() returns, so an initializer here would overwrite the
	 * looked-up value.
	 */
	public int maPositionHandle;
	public int maTextureHandle;
	public int msTextureHandle;

	//--- code
	@Override
	protected void fillCode() {
		// With no step replacing it, each marker stays a GLSL comment, and the ';' after
		// POST_VERTEX is then an empty statement.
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

		// GLSL ES gives fragment shaders no default float precision, so this line must come first.
		fragmentShaderCode =
			"precision mediump float;\n" +

			"varying mediump vec2 vTextureCoord;\n" +
			"uniform sampler2D sTexture;\n" +

			"/*UNIFORMS*/\n" +

			"void main() {\n" +
			"  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
			"  /*POST_FRAGMENT*/;\n" +
			"}\n";
	}

	@Override
	protected void fillUniformsAttributes() {
		super.fillUniformsAttributes();

		muMVPMatrixHandle = getUniform("uMVPMatrix");
		maPositionHandle = getAttrib("aPosition");
		maTextureHandle = getAttrib("aTextureCoord");
		msTextureHandle = getUniform("sTexture");
	}
}
