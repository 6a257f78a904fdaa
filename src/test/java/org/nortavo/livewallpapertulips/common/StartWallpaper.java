package org.nortavo.livewallpapertulips.common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavo.livewallpaperpumpkin.Wallpaper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (mvn -B test -Dtest=StartWallpaper): plays the host for the real Wallpaper. Android
 * is Robolectric here, and it has no EGL, so the GL thread's drawing is played by calling the
 * renderer, while the home-screen offset scrolls from 0 to 1 as a launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWallpaper {

	@Test
	public void run() throws InterruptedException {
		Wallpaper service = Robolectric.buildService(Wallpaper.class).create().get();
		BaseWallpaper.WallpaperEngine engine = (BaseWallpaper.WallpaperEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onVisibilityChanged(true);

		BaseRenderer renderer = engine.renderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1080, 1920);
		System.out.println("engine " + engine.getClass().getName() + ", renderer " + renderer.getClass().getName());

		int frames = 0;
		for (int step = 0; step <= 10; step++) {
			engine.onOffsetsChanged(step / 10.0f, 0, 0.25f, 0, step * 108, 0);
			long end = System.currentTimeMillis() + 200;
			while (System.currentTimeMillis() < end) {
				renderer.onDrawFrame(null);
				frames++;
				Thread.sleep(16);
			}
			System.out.printf("step %2d: frames drawn %3d, xOffset %.2f, angleYaw %6.1f%n",
					step, frames, renderer.xOffset, renderer.angleYaw);
		}

		engine.onVisibilityChanged(false);
		engine.onDestroy();
	}
}
