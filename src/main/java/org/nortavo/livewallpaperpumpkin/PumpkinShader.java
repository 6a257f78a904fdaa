/*
 * Supplies the GLSL source for drawing the pumpkin and looks up the locations of its matrices,
 * vertex attributes and texture sampler. The vertex stage projects each vertex and passes on its
 * view-space normal, a vector toward the eye and the texture coordinate. The fragment stage either
 * shows the texture unlit or lights it with a wrapped diffuse term plus a rim sheen.
 */
package org.nortavo.livewallpaperpumpkin;

import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class PumpkinShader extends BaseShader {

	/**
	 * Location handles, zero until fillUniformsAttributes stores the looked-up values.
	 */
	protected int aTextureCoord;
	protected int sTexture;
	protected int mview_proj_matrix;
	protected int mview_matrix;
	protected int mrm_Vertex;
	protected int mrm_Normal;
	
	public int getView_proj_matrix() {
		return mview_proj_matrix;
	}
	
	public int getView_matrix() {
		return mview_matrix;
	}
	
	public int getRm_Vertex() {
		return mrm_Vertex;
	}
	
	public int getRm_Normal() {
		return mrm_Normal;
	}
	
	public int getATextureCoord() {
		return aTextureCoord;
	}
	
	public int getSTexture() {
		return sTexture;
	}
	
	public PumpkinShader() {
		super();
	}
	
	public PumpkinShader(ShaderPreprocessing[] vertexPost,
			ShaderPreprocessing[] fragmentPost) {
		super(vertexPost, fragmentPost);
	}


	@Override
	protected void fillCode() {
		// The marker comments are GLSL comments, so the source still compiles if they are left in
		// place. vViewVec negates the view-space position, giving the direction from the vertex
		// toward the eye at the view origin.
		vertexShaderCode = 
			"precision mediump float;\n"

			+"uniform mat4 view_proj_matrix;\n"
			+"uniform mat4 view_matrix;\n"
			+"\n"
			+"attribute vec4 rm_Vertex;\n"
			+"attribute vec3 rm_Normal;\n"
			+"attribute vec2 aTextureCoord;\n"
			+"\n"
			+"varying vec2 vTextureCoord;\n"
			+"varying vec3 vNormal;\n"
			+"varying vec3 vViewVec;\n"
			+"/*UNIFORMS*/\n"
			+"\n"
			+"void main(void)\n"
			+"{\n"
			+"  gl_Position = view_proj_matrix * rm_Vertex;\n"
			+"  vNormal = vec3(view_matrix * vec4(rm_Normal, 0.0));\n"
			+"  vViewVec = -vec3(view_matrix * rm_Vertex);\n"
			+"\n"
			+"  vTextureCoord = aTextureCoord;\n"
			
			+"  /*POST_VERTEX*/;\n"
			+"}"
			;
		
		// Texels with y above 0.7 are drawn as sampled. Elsewhere diffuse maps the normal-light
		// dot product from [-1, 1] to [0, 1], so a normal facing away gets 0 rather than a
		// negative value. shine is (1 - cosView²)^10: 1 where the surface is seen edge-on, about
		// 0.056 at cosView 0.5, adding up to 0.68 to each channel at silhouettes.
		fragmentShaderCode =
			"precision mediump float;\n"
			+"\n"
			+"varying vec3 vNormal;\n"
			+"varying vec3 vViewVec;\n"
			+"varying vec2 vTextureCoord;\n"
			+"\n"
			+"uniform sampler2D sTexturePumpkin;\n"
			+"/*UNIFORMS*/\n"
			+"\n"
			+"void main(void)\n"
			+"{\n"
			+"const float sheen = 0.68;\n"
			+"const float noiseScale = 0.05;\n"
			+"const float furriness = 10.0;\n"
			+"const vec4 lightDir = vec4(0.267260, 0.267260, -0.925820, 0.0);\n"
			+"\n"
			+"  vec4 color = texture2D(sTexturePumpkin, vTextureCoord/*vec2(0.0,0.0)*/);\n"     
    	    +"  if(vTextureCoord.y > 0.7) {\n" //leaves
    	    +"     gl_FragColor = color;\n"
    	    +"  }"
    	    +"  else {" // pumpkin  
    	    +"    float diffuse = 0.5 * (1.0 + dot(vNormal, vec3(lightDir.x, lightDir.y, -lightDir.z))); // this lightDir is -z of the d3d version.\n"
    	    +"    float cosView = clamp(dot(normalize(vViewVec), vNormal), 0.0, 1.0);\n"
    	    +"    float shine = pow(1.0 - cosView * cosView, furriness);\n" //fur
    	    +"    gl_FragColor = (color + sheen * shine) * diffuse;\n"
    	    +"  }"

			+"  /*POST_FRAGMENT*/;\n"
			+"}"
			;
	}

	@Override
	protected void fillUniformsAttributes() {
		super.fillUniformsAttributes();

		// Each name must match its identifier in the GLSL above exactly; super runs first for the
		// base handles.
		mview_proj_matrix = getUniform("view_proj_matrix");
		mview_matrix = getUniform("view_matrix");
		
		mrm_Vertex = getAttrib("rm_Vertex");
		mrm_Normal = getAttrib("rm_Normal");
		
		aTextureCoord = getAttrib("aTextureCoord");
		sTexture = getUniform("sTexturePumpkin");
	}	
	
}
