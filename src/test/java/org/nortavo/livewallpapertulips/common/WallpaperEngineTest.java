/*
 * Drives the real Wallpaper service and its engine under Robolectric, with the tests standing in
 * for the GL thread by calling the renderer callbacks directly with null GL objects. start()
 * creates the engine, makes it visible and gives it a 1080x1920 surface, and stop() destroys it
 * after each test. Settings are written to the app's SharedPreferences, and the renderer applies
 * them on its own. awaitField therefore polls private renderer fields through reflection until
 * they match or a deadline passes. The tests cover drawing, settings, page offsets, swipes,
 * vertical drags and the rewriting of shaders for each colour mode.
 */
package org.nortavo.livewallpapertulips.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavo.livewallpaperpumpkin.PumpkinRenderer;
import org.nortavo.livewallpaperpumpkin.Wallpaper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The real Wallpaper service and its engine, with the host's GL thread played by calling the
 * renderer directly.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperEngineTest {
	/**
	 * Set by start(); it stays null in a test that never starts, so stop() has nothing to destroy.
	 */
	private Wallpaper.PumpkinEngine engine;

	/**
	 * The preferences file named after the package, which the settings tests expect the engine to
	 * read.
	 */
	private SharedPreferences store() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * Calls follow the host's order: create, show, then surface created before surface changed.
	 */
	private BaseRenderer start() {
		Wallpaper service = Robolectric.buildService(Wallpaper.class).create().get();
		engine = (Wallpaper.PumpkinEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onVisibilityChanged(true);
		engine.renderer.onSurfaceCreated(null, null);
		engine.renderer.onSurfaceChanged(null, 1080, 1920);
		return engine.renderer;
	}

	@After
	public void stop() {
		if (engine != null)
			engine.onDestroy();
	}

	/**
	 * Walks from the runtime class up through its superclasses, because a private field may be
	 * declared in BaseRenderer or in a subclass; the lowest declaration found wins, and
	 * NoSuchFieldException follows once Object has been searched.
	 */
	private static Object field(Object target, String name) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				// declared further up
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Waits for the GL thread to have applied a queued change. */
	private void awaitField(String name, Object expected) throws Exception {
		// Polls every 10 ms for up to 5 s. On a timeout the final assertion reports the actual
		// value, and equals needs the same boxed type, so Integer 1 does not match Long 1.
		long end = System.currentTimeMillis() + 5000;
		while (!expected.equals(field(engine.renderer, name)) && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertEquals(name, expected, field(engine.renderer, name));
	}

	private static MotionEvent touch(int action, float x, float y) {
		// Down time, event time and meta state are all 0, so the events carry no real timing.
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	@Test
	public void drawsFramesForEverySetupAndPumpkin() {
		BaseRenderer renderer = start();
		PumpkinRenderer pumpkin = (PumpkinRenderer) renderer;
		// Two setups times three pumpkins gives six combinations, each drawn twice.
		for (int setup = 0; setup < 2; setup++) {
			for (int p = 0; p < 3; p++) {
				pumpkin.setCurrentSetup(setup);
				pumpkin.setCurrentPumpkin(p);
				// Clearing lastFrameTime shows that a drawn frame stamps it again.
				renderer.lastFrameTime = 0;
				renderer.onDrawFrame(null);
				renderer.onDrawFrame(null);
				assertTrue(renderer.lastFrameTime > 0);
			}
		}
	}

	@Test
	public void settingsReachTheRunningRenderer() throws Exception {
		start();
		store().edit()
				.putString("altar", "1")
				.putString("pumpkin", "2")
				.putString("color", "pumpkin-3.png")
				.putString("ground", "ground-2.png")
				.putString("candle", "candle-2.png")
				.putString("color_mode", "sepia")
				.putBoolean("vignette", true)
				.putBoolean("autorotate", true)
				.putBoolean("leaves", false)
				.commit();
		// The string settings are expected to arrive parsed: "1" becomes setup 1, and "sepia"
		// becomes ColorMode.Sepia.
		awaitField("currentSetup", 1);
		awaitField("currentPumpkin", 2);
		awaitField("pumpkinTexture", "pumpkin-3.png");
		awaitField("groundTexture", "ground-2.png");
		awaitField("candleTexture", "candle-2.png");
		awaitField("colorMode", ColorMode.Sepia);
		awaitField("bVignette", true);
		awaitField("bAutoRotate", true);
		awaitField("bLeaves", false);
		// The new altar model is in place for the next frame.
		assertEquals(new ModelContainer(RuntimeEnvironment.getApplication(), "models/pedestal.bin").getNumPolys(),
				((ModelContainer) field(engine.renderer, "modelAltar")).getNumPolys());
		engine.renderer.onDrawFrame(null);
	}

	@Test
	public void pageOffsetTurnsTheCameraUnlessAutoRotating() throws Exception {
		BaseRenderer renderer = start();
		// The rightmost page, offset 1.0, is expected to turn the camera to 50 degrees of yaw.
		engine.onOffsetsChanged(1.0f, 0, 0.25f, 0, 0, 0);
		assertEquals(1.0f, renderer.xOffset, 0);
		assertEquals(50.0f, renderer.angleYaw, 0.001f);

		store().edit().putBoolean("autorotate", true).commit();
		awaitField("bAutoRotate", true);
		// With autorotate on, the offset must leave yaw alone, so the value set here stays 0.
		renderer.angleYaw = 0;
		engine.onOffsetsChanged(0.0f, 0, 0.25f, 0, 0, 0);
		assertEquals(0.0f, renderer.angleYaw, 0);
	}

	@Test
	public void quickSwipeSpinsTheAutoRotatingCameraAndSlowDoesNot() throws Exception {
		// Written before start(), so the engine begins with autorotate already on.
		store().edit().putBoolean("autorotate", true).commit();
		start();

		engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 500, 800));
		// The events carry time 0, so only this real pause can make the swipe slow; its 100-pixel
		// leftward drag must give no spin.
		Thread.sleep(750);
		engine.onTouchEvent(touch(MotionEvent.ACTION_UP, 400, 800));
		// Mostly vertical, or too short: no spin either.
		engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 500, 800));
		// dx 40 against dy 200 is mostly vertical, and the next swipe is horizontal but only 30 px
		// long.
		engine.onTouchEvent(touch(MotionEvent.ACTION_UP, 540, 1000));
		engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 500, 800));
		engine.onTouchEvent(touch(MotionEvent.ACTION_UP, 530, 800));
		assertEquals(0.0f, (float) field(engine.renderer, "rotationImpulse"), 0);

		engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 500, 800));
		engine.onTouchEvent(touch(MotionEvent.ACTION_UP, 600, 810));
		// A quick 100-pixel swipe to the right gives an impulse of -12, opposite in sign to the
		// swipe.
		assertEquals(-12.0f, (float) field(engine.renderer, "rotationImpulse"), 0);

		engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 600, 800));
		engine.onTouchEvent(touch(MotionEvent.ACTION_UP, 500, 800));
		// The result is +12, not the sum of both swipes, so this swipe does not simply add to the
		// earlier one.
		assertEquals(12.0f, (float) field(engine.renderer, "rotationImpulse"), 0);

		// The spin turns the camera over the following frames.
		engine.renderer.lastFrameTime = System.currentTimeMillis();
		engine.renderer.onDrawFrame(null);
		// The first draw sets the frame time; the second, 50 ms later, lets the positive impulse
		// raise the yaw.
		float before = engine.renderer.angleYaw;
		Thread.sleep(50);
		engine.renderer.onDrawFrame(null);
		assertTrue(engine.renderer.angleYaw > before);
	}

	@Test
	public void verticalDragMovesTheView() {
		BaseRenderer renderer = start();
		renderer.onDrawFrame(null);
		// Cloned because the renderer updates mVMatrix in place.
		float[] before = renderer.mVMatrix.clone();

		engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 500, 1000));
		// A 5-pixel move must leave the vertical translation at index 13 unchanged.
		engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 500, 995));
		renderer.onDrawFrame(null);
		assertEquals(before[13], renderer.mVMatrix[13], 0.0001f);

		engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 500, 600));
		renderer.onDrawFrame(null);
		// A 400-pixel upward drag raises the vertical translation by exactly 8, and the horizontal
		// one at index 12 must not move.
		assertEquals(before[13] + 8.0f, renderer.mVMatrix[13], 0.0001f);
		assertEquals(before[12], renderer.mVMatrix[12], 0);
	}

	@Test
	public void colourModesReachEveryShader() throws Exception {
		BaseRenderer renderer = start();
		String[] shaders = {"shaderClouds", "shaderEATColored", "shaderPumpkin", "shaderGround", "shaderAT",
				"shaderAltar", "shaderInner", "shaderDiffuseProps", "shaderDiffuse"};
		for (ColorMode mode : ColorMode.values()) {
			((PumpkinRenderer) renderer).setColorMode(mode);
			// Recreating the surface rebuilds the shaders, so the new mode takes effect.
			renderer.onSurfaceCreated(null, null);
			renderer.onDrawFrame(null);
			for (String name : shaders) {
				String code = ((BaseShader) field(renderer, name)).fragmentShaderCode;
				// Only Normal keeps both placeholders; every other mode must replace them.
				assertEquals(mode + " " + name, mode == ColorMode.Normal, code.contains("/*POST_FRAGMENT*/"));
				assertEquals(mode + " " + name, mode == ColorMode.Normal, code.contains("/*UNIFORMS*/"));
			}
		}

		// After the loop these shaders hold the code for the last mode.
		String pumpkin = ((BaseShader) field(renderer, "shaderPumpkin")).fragmentShaderCode;
		String candles = ((BaseShader) field(renderer, "shaderDiffuse")).fragmentShaderCode;
		String props = ((BaseShader) field(renderer, "shaderDiffuseProps")).fragmentShaderCode;
		// LowContrast, the last mode: the candles get their own darker variant.
		assertTrue(candles.contains("gl_FragColor = brightnessContrast(gl_FragColor, 0.0, 0.8); gl_FragColor.rgb -= 0.11;;"));
		assertFalse(props.contains("-= 0.11"));
		// The helper function must be placed before main, and its call after main begins.
		assertTrue(pumpkin.indexOf("vec4 brightnessContrast(") < pumpkin.indexOf("void main"));
		assertTrue(pumpkin.indexOf("gl_FragColor = brightnessContrast(gl_FragColor, 0.0, 0.8);") > pumpkin.indexOf("void main"));

		((PumpkinRenderer) renderer).setColorMode(ColorMode.Grayscale);
		renderer.onSurfaceCreated(null, null);
		candles = ((BaseShader) field(renderer, "shaderDiffuse")).fragmentShaderCode;
		assertTrue(candles.contains("gl_FragColor = grayscale(gl_FragColor);"));
		// In Grayscale the candle and prop shaders share identical code, unlike the LowContrast
		// case above.
		assertEquals(candles, ((BaseShader) field(renderer, "shaderDiffuseProps")).fragmentShaderCode);
	}
}
