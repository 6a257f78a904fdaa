package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Frame loop and GL helpers shared by the wallpapers. Each frame positions the camera, shifts the
 * view by the vertical drag, draws the scene and, when it is on, the vignette over it.
 */
public abstract class BaseRenderer implements GLSurfaceView.Renderer {
	private static final String TAG = "BaseRenderer";
	/**
	 * View-space units the view moves per pixel of vertical drag.
	 */
	private static final float Y_OFFSET_SCALE = 0.02f;

	/**
	 * The vignette's full-screen quad as a triangle strip, x y z u v a vertex.
	 */
	private static final float[] QUAD = {
		-1, -1, 0, 0, 1,
		1, -1, 0, 1, 1,
		-1, 1, 0, 0, 0,
		1, 1, 0, 1, 0,
	};

	protected Context mContext;
	protected Resources mResources;
	protected boolean bDebug = true;

	protected float[] mMMatrix = new float[16];
	protected float[] mVMatrix = new float[16];
	protected float[] mProjMatrix = new float[16];
	protected float[] mMVPMatrix = new float[16];

	protected int maPositionHandle;
	protected int maTextureHandle;
	protected int mVignetteTextureID;

	protected long lastFrameTime;
	protected long cameraTimer;
	protected float angleYaw;
	protected float xOffset;
	protected float yOffset;
	protected int rotationDirection = 1;

	private boolean bVignette;
	private DummyShader mVignetteShader;
	private final FloatBuffer mQuad;

	public BaseRenderer(Context context, IWallpaper owner) {
		mContext = context;
		mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mQuad.put(QUAD).position(0);
	}

	protected abstract void loadModels();

	protected abstract void loadTextures();

	protected abstract void drawObjects();

	protected abstract void positionCamera();

	protected abstract void prepareBuffer(ModelContainer model);

	public void setResources(Resources resources) {
		mResources = resources;
	}

	public void setVignette(boolean value) {
		bVignette = value;
	}

	public void setXOffset(float xOffset) {
		this.xOffset = xOffset;
	}

	public void setYOffset(float yOffset) {
		this.yOffset = yOffset;
	}

	@Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);

		freeGLResources();
		// After a lost context the names freed above are unknown to GL, which flags an error for
		// them; that error is not the new shaders', whose lookups check for one.
		while (GLES20.glGetError() != GLES20.GL_NO_ERROR)
			;
		createShaders();
		loadTextures();
	}

	@Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 glUnused) {
		positionCamera();
		// A move along view-space y only changes the y of the view matrix's translation column.
		mVMatrix[13] += yOffset * Y_OFFSET_SCALE;

		drawObjects();

		if (bVignette)
			drawVignette();

		lastFrameTime = System.currentTimeMillis();
	}

	public void freeGLResources() {
		if (mVignetteShader != null)
			mVignetteShader.delete();
		unloadTexture(mVignetteTextureID);
	}

	protected void createShaders() {
		mVignetteShader = new DummyShader();
		maPositionHandle = mVignetteShader.maPositionHandle;
		maTextureHandle = mVignetteShader.maTextureHandle;
	}

	/**
	 * Draws the vignette texture over the whole screen. Blending is on meanwhile, with the blend
	 * function the caller chose.
	 */
	protected void drawVignette() {
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_BLEND);

		mVignetteShader.use();
		mQuad.position(0);
		GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false, 5 * 4, mQuad);
		GLES20.glEnableVertexAttribArray(maPositionHandle);
		mQuad.position(3);
		GLES20.glVertexAttribPointer(maTextureHandle, 2, GLES20.GL_FLOAT, false, 5 * 4, mQuad);
		GLES20.glEnableVertexAttribArray(maTextureHandle);

		Matrix.setIdentityM(mMVPMatrix, 0);
		GLES20.glUniformMatrix4fv(mVignetteShader.muMVPMatrixHandle, 1, false, mMVPMatrix, 0);
		setTexture2D(0, mVignetteTextureID, mVignetteShader.msTextureHandle);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		checkGlError("drawVignette");

		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	}

	protected int loadTexture(String asset) {
		return loadBitmapTexture(asset, true, false);
	}

	protected int loadTextureNonPremultiplied(String asset, boolean repeat) {
		return loadBitmapTexture(asset, false, repeat);
	}

	private int loadBitmapTexture(String asset, boolean premultiplied, boolean repeat) {
		int textureID = createTexture(repeat);
		try (InputStream input = mContext.getAssets().open(asset)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				options.inPremultiplied = premultiplied;
			Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
			if (bitmap == null)
				throw new IOException("Not an image");
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			bitmap.recycle();
		} catch (IOException e) {
			Log.e(TAG, "Could not load texture " + asset, e);
		}
		return textureID;
	}

	/**
	 * The asset holds ETC1 data in a PKM container, whatever its name ends in. It repeats, as the
	 * ground tiles need.
	 */
	protected int loadETC1Texture(String asset) {
		int textureID = createTexture(true);
		try (InputStream input = mContext.getAssets().open(asset)) {
			ETC1Util.loadTexture(GLES20.GL_TEXTURE_2D, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, input);
		} catch (IOException e) {
			Log.e(TAG, "Could not load texture " + asset, e);
		}
		return textureID;
	}

	private int createTexture(boolean repeat) {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
		int wrap = repeat ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE;
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
		return textures[0];
	}

	protected void unloadTexture(int textureID) {
		GLES20.glDeleteTextures(1, new int[] {textureID}, 0);
	}

	/**
	 * Puts the asset's bytes into a new GL buffer: handles[0] is the buffer, handles[1] the byte
	 * count.
	 */
	protected void loadResourceToBuffer(int target, String asset, int[] handles) {
		byte[] data;
		try {
			data = ModelContainer.readAsset(mContext, asset);
		} catch (IOException e) {
			throw new RuntimeException("Could not read " + asset, e);
		}
		ByteBuffer buffer = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder());
		buffer.put(data).position(0);

		GLES20.glGenBuffers(1, handles, 0);
		GLES20.glBindBuffer(target, handles[0]);
		GLES20.glBufferData(target, data.length, buffer, GLES20.GL_STATIC_DRAW);
		handles[1] = data.length;
	}

	/**
	 * An index buffer 0 .. 3 * triangles - 1 as unsigned shorts; handles[0] is the buffer.
	 */
	protected void fillBuffer(int target, int triangles, int[] handles) {
		int count = triangles * 3;
		ShortBuffer indices = ByteBuffer.allocateDirect(count * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		for (int i = 0; i < count; i++)
			indices.put((short) i);
		indices.position(0);

		GLES20.glGenBuffers(1, handles, 0);
		GLES20.glBindBuffer(target, handles[0]);
		GLES20.glBufferData(target, count * 2, indices, GLES20.GL_STATIC_DRAW);
	}

	protected void unbindBuffers() {
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	protected void setTexture2D(int unit, int texture, int uniform) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glUniform1i(uniform, unit);
	}

	protected void rotateMatrix(float[] m, int offset, float angle, float x, float y, float z) {
		Matrix.rotateM(m, offset, angle, x, y, z);
	}

	protected float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	protected void checkGlError(String op) {
		if (bDebug)
			BaseShader.checkGlError(op);
	}
}
