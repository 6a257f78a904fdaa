package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * A live wallpaper drawn by a BaseRenderer on a GLSurfaceView that paints into the engine's
 * surface.
 */
public abstract class BaseWallpaper extends WallpaperService implements IWallpaper {

	public abstract class WallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		protected SharedPreferences mPreferences;
		protected BaseRenderer renderer;
		private WallpaperGLSurfaceView mGLSurfaceView;

		public WallpaperEngine(SharedPreferences preferences) {
			mPreferences = preferences;
			mPreferences.registerOnSharedPreferenceChangeListener(this);
		}

		protected abstract BaseRenderer getRenderer();

		protected void loadModels() {
			renderer.loadModels();
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			mGLSurfaceView = new WallpaperGLSurfaceView(BaseWallpaper.this);
			mGLSurfaceView.setEGLContextClientVersion(2);
			renderer = getRenderer();
			loadModels();
			mGLSurfaceView.setRenderer(renderer);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);

			if (visible)
				mGLSurfaceView.onResume();
			else
				mGLSurfaceView.onPause();
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
				int xPixelOffset, int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);

			renderer.setXOffset(xOffset);
		}

		/**
		 * Runs r on the GL thread, where the renderer's GL context is current.
		 */
		protected void queueEvent(Runnable r) {
			mGLSurfaceView.queueEvent(r);
		}

		@Override
		public void onDestroy() {
			mPreferences.unregisterOnSharedPreferenceChangeListener(this);
			mGLSurfaceView.onDestroy();

			super.onDestroy();
		}

		/**
		 * Draws into the engine's surface instead of a window of its own.
		 */
		private class WallpaperGLSurfaceView extends GLSurfaceView {
			WallpaperGLSurfaceView(Context context) {
				super(context);
			}

			@Override
			public SurfaceHolder getHolder() {
				return getSurfaceHolder();
			}

			/**
			 * Stops the GL thread, as leaving a window does.
			 */
			void onDestroy() {
				super.onDetachedFromWindow();
			}
		}
	}
}
