/*
 * Runs the pumpkin wallpaper service, whose engine builds a PumpkinRenderer loaded with the stored
 * settings, turns touches into view offset and speed changes, and forwards each later settings
 * change to the renderer. Each change is wrapped in a Runnable passed to queueEvent, and that
 * Runnable reads the setting only when it runs.
 */
package org.nortavo.livewallpaperpumpkin;

import android.content.SharedPreferences;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.BaseWallpaper;

public class Wallpaper extends BaseWallpaper {
	
	/**
	 * Drag state is kept on the service, not the engine, so every engine it creates shares it.
	 */
	private float prevX;
	private float prevY;
	private long lastTouchTime;
	
	@Override
	public WallpaperService.Engine onCreateEngine() {
		// The engine reads the store named by the package name.
		return new PumpkinEngine(getSharedPreferences(getPackageName(), MODE_PRIVATE));
	}
	
	public class PumpkinEngine extends WallpaperEngine {
		
		public PumpkinEngine(SharedPreferences preferences) {
			super(preferences);
		}
		
		@Override
		protected void loadModels() {
			super.loadModels();
		}
		
		public void changeAltarModel(int index) {
			
		}		
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			
			// Needed for onTouchEvent below to receive events.
			setTouchEventsEnabled(true);
		}
		
		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				prevX = event.getX();
				prevY = event.getY();
				lastTouchTime = System.currentTimeMillis();
			}
			// vertical drag shifts the view
			if(event.getAction() == MotionEvent.ACTION_MOVE) {
				// prevY is set only on ACTION_DOWN, so dy is the total drag from where the touch
				// began: down at y 500 and a move to 470 gives 30. Moves under 10 pixels either
				// way are ignored.
				float dy = prevY - event.getY();
				if(Math.abs(dy) >= 10.0f) {
					renderer.setYOffset(dy);
				}
			}
			// a quick horizontal swipe changes the speed
			if(event.getAction() == MotionEvent.ACTION_UP) {
				float dx = event.getX() - prevX;
				float dy = event.getY() - prevY;
				// The ratio test keeps mostly horizontal swipes: dx 120 with dy 40 gives 3 and
				// passes, while dx 40 with dy 100 gives 0.4 and fails. With dy 0 the float
				// division gives infinity and passes. The swipe must also end within 700 ms of the
				// touch-down.
				if (Math.abs(dx) > 30 && Math.abs(dx / dy) > 0.5f) {
					if ((System.currentTimeMillis() - lastTouchTime) < 700)
						((PumpkinRenderer)renderer).changeSpeed(dx);
				}
			}
		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// Each matching key queues its own update, so several keys changing together queue
			// several updates.
			if(key.equals(Prefs.OPT_ALTAR)) {
				queueEvent(new Runnable() {	
					@Override
					public void run() {
						// changeAltarModel and setCurrentSetup receive the same altar index, read
						// once for each call.
						changeAltarModel(Prefs.getAltar(mPreferences));
						((PumpkinRenderer)renderer).setCurrentSetup(Prefs.getAltar(mPreferences));
					}
				});
			}
			if(key.equals(Prefs.OPT_PUMPKIN)) {
				queueEvent(new Runnable() {	
					@Override
					public void run() {
						((PumpkinRenderer)renderer).setCurrentPumpkin(Prefs.getPumpkin(mPreferences));
					}
				});
			}
			if(key.equals(Prefs.OPT_COLOR)) {
				queueEvent(new Runnable() {	
					@Override
					public void run() {
						((PumpkinRenderer)renderer).setPumpkinTexture(Prefs.getColor(mPreferences));
					}
				});
			}
			if(key.equals(Prefs.OPT_GROUND)) {
				queueEvent(new Runnable() {	
					@Override
					public void run() {
						((PumpkinRenderer)renderer).setGroundTexture(Prefs.getGround(mPreferences));
					}
				});
			}
			if(key.equals(Prefs.OPT_CANDLE)) {
				queueEvent(new Runnable() {	
					@Override
					public void run() {
						((PumpkinRenderer)renderer).setCandleTexture(Prefs.getCandle(mPreferences));
					}
				});
			}
			if(key.equals(Prefs.OPT_VIGNETTE)) {
				queueEvent(new Runnable() {	
					@Override
					public void run() {
						renderer.setVignette(Prefs.getVignette(prefs));
					}
				});
			}
			if(key.equals(Prefs.OPT_AUTOROTATE)) {
				queueEvent(new Runnable() {	
					@Override
					public void run() {
						((PumpkinRenderer)renderer).setAutoRotate(Prefs.getAutoRotate(prefs));
					}
				});
			}
			if(key.equals(Prefs.OPT_LEAVES)) {
				queueEvent(new Runnable() {	
					@Override
					public void run() {
						((PumpkinRenderer)renderer).setLeaves(Prefs.getLeaves(prefs));
					}
				});
			}
			if(key.equals(Prefs.OPT_COLOR_MODE)) {
				queueEvent(new Runnable() {	
					@Override
					public void run() {
						((PumpkinRenderer)renderer).setColorMode(Prefs.getColorMode(prefs));
					}
				});
			}
		}
		
		@Override
		protected BaseRenderer getRenderer() {
			// The renderer is loaded with every stored setting before it is returned, so it starts
			// out matching the settings.
			PumpkinRenderer renderer = new PumpkinRenderer(getApplicationContext(), Wallpaper.this);
			renderer.setResources(getResources());
			changeAltarModel(Prefs.getAltar(mPreferences));
			renderer.setCurrentSetup(Prefs.getAltar(mPreferences));
			renderer.setCurrentPumpkin(Prefs.getPumpkin(mPreferences));
			renderer.setPumpkinTexture(Prefs.getColor(mPreferences));
			renderer.setGroundTexture(Prefs.getGround(mPreferences));
			renderer.setCandleTexture(Prefs.getCandle(mPreferences));
			renderer.setVignette(Prefs.getVignette(mPreferences));
			renderer.setAutoRotate(Prefs.getAutoRotate(mPreferences));
			renderer.setLeaves(Prefs.getLeaves(mPreferences));
			renderer.setColorMode(Prefs.getColorMode(mPreferences));
			return renderer;
		}
		
	}
}
