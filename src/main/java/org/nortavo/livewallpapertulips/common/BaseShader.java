package org.nortavo.livewallpapertulips.common;

import android.opengl.GLES20;
import android.util.Log;

/**
 * A GLSL program. The constructor does all the work: fillCode, the preprocessing of each source,
 * compiling, linking and fillUniformsAttributes. Subclasses only supply those two methods, and the
 * handles they fill must carry no initializer, since they are set while this constructor runs.
 */
public abstract class BaseShader {
	private static final String TAG = "BaseShader";

	protected String vertexShaderCode;
	protected String fragmentShaderCode;
	protected int programID;

	public BaseShader() {
		this(null, null);
	}

	/**
	 * Either array may be null, which leaves that source as fillCode wrote it.
	 */
	public BaseShader(ShaderPreprocessing[] vertexProc, ShaderPreprocessing[] fragmentProc) {
		fillCode();
		vertexShaderCode = preprocess(vertexShaderCode, vertexProc);
		fragmentShaderCode = preprocess(fragmentShaderCode, fragmentProc);

		int vertexShader = compile(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
		int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

		programID = GLES20.glCreateProgram();
		GLES20.glAttachShader(programID, vertexShader);
		GLES20.glAttachShader(programID, fragmentShader);
		GLES20.glLinkProgram(programID);
		// The program keeps the shaders; they are freed with it.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);

		int[] status = new int[1];
		GLES20.glGetProgramiv(programID, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE) {
			String log = GLES20.glGetProgramInfoLog(programID);
			Log.e(TAG, "Could not link program: " + log);
			GLES20.glDeleteProgram(programID);
			throw new RuntimeException("Could not link program: " + log);
		}

		fillUniformsAttributes();
	}

	protected abstract void fillCode();

	protected void fillUniformsAttributes() {
	}

	private static String preprocess(String code, ShaderPreprocessing[] processing) {
		if (processing != null) {
			for (ShaderPreprocessing step : processing) {
				code = code.replace(step.mMarker, step.mCode);
			}
		}
		return code;
	}

	private static int compile(int type, String code) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, code);
		GLES20.glCompileShader(shader);

		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE) {
			String log = GLES20.glGetShaderInfoLog(shader);
			Log.e(TAG, "Could not compile shader " + type + ": " + log);
			GLES20.glDeleteShader(shader);
			throw new RuntimeException("Could not compile shader " + type + ": " + log);
		}
		return shader;
	}

	protected int getUniform(String name) {
		int location = GLES20.glGetUniformLocation(programID, name);
		checkGlError("glGetUniformLocation " + name);
		return location;
	}

	protected int getAttrib(String name) {
		int location = GLES20.glGetAttribLocation(programID, name);
		checkGlError("glGetAttribLocation " + name);
		return location;
	}

	public static void checkGlError(String op) {
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			Log.e(TAG, op + ": glError " + error);
			throw new RuntimeException(op + ": glError " + error);
		}
	}

	public void use() {
		GLES20.glUseProgram(programID);
	}

	public void delete() {
		GLES20.glDeleteProgram(programID);
	}
}
