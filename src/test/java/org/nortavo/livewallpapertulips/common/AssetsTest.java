/*
 * Checks under Robolectric that the packaged model and texture assets load through ModelContainer
 * and have the byte layout their loaders expect. One test reads a pumpkin model both as raw bytes
 * and with normals, then compares the count and one float between them; it also checks a plain
 * model and a missing one. The other test gathers asset names from fixed lists, string-array
 * resources and every renderer setup. It then checks that each model file holds whole triangles,
 * that PNGs start with their signature, and that each PKM file has a power-of-two size and an ETC1
 * payload of the right length.
 */
package org.nortavo.livewallpapertulips.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavo.livewallpaperpumpkin.PumpkinRenderer;
import org.nortavo.livewallpaperpumpkin.R;
import org.nortavo.livewallpaperpumpkin.SceneSetup;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The assets that the renderer and the settings name, as the app's apk holds them.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
	/**
	 * The eight-byte signature that every PNG in the list must start with.
	 */
	private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
	/**
	 * The six-byte magic that opens each PKM (ETC1) texture file.
	 */
	private static final byte[] PKM = {'P', 'K', 'M', ' ', '1', '0'};

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void modelsAreReadWithAndWithoutNormals() throws IOException {
		byte[] pumpkin = ModelContainer.readAsset(context, "models/pumpkin-1.bin");
		ModelContainer withNormals = new ModelContainer(context, "models/pumpkin-1.bin", true);
		// The file stores 8 four-byte floats per vertex, so a 3,200-byte file gives 3200 / 4 / 8 =
		// 100, and getNumPolys must report that same number.
		assertEquals(pumpkin.length / 4 / 8, withNormals.getNumPolys());
		ByteBuffer raw = ByteBuffer.wrap(pumpkin).order(ByteOrder.LITTLE_ENDIAN);
		// Byte offset 4*8 + 4*2 = 40 is float 10 of the file, and buffer index 8 + 2 is also 10,
		// so the loaded buffer must keep the file's little-endian float at that place unchanged.
		assertEquals(raw.getFloat(4 * 8 + 4 * 2), withNormals.getBuffer().get(8 + 2), 0);

		ModelContainer plain = new ModelContainer(context, "models/leaf.bin");
		assertEquals(6, plain.getNumPolys());
		// The buffer must come back rewound, so callers can read it from the start.
		assertEquals(0, plain.getBuffer().position());

		// A missing asset must throw a RuntimeException; the AssertionError is an Error, so the
		// catch below does not swallow it.
		try {
			new ModelContainer(context, "models/missing.bin");
			throw new AssertionError("a missing model is taken");
		} catch (RuntimeException expected) {
			// thrown
		}
	}

	@Test
	public void everyNamedAssetIsInItsLoadersFormat() throws IOException {
		Resources res = context.getResources();
		List<String> models = new ArrayList<>(Arrays.asList("pumpkin-1.bin", "pumpkin-2.bin", "pumpkin-3.bin",
				"inner-1.bin", "inner-2.bin", "inner-3.bin", "ground.bin", "hemisphere.bin", "branches.bin",
				"candle.bin", "flame.bin", "props.bin", "leaf.bin"));
		List<String> png = new ArrayList<>(Arrays.asList("vignette.png", "sky1.png", "branches.png", "flame.png"));
		List<String> pkm = new ArrayList<>(Arrays.asList("inner.png", "altar.png", "sky1_clouds.png",
				"leaf1.pkm", "leaf2.pkm", "leaf3.pkm", "leaf4.pkm",
				"leaf1_alpha.pkm", "leaf2_alpha.pkm", "leaf3_alpha.pkm", "leaf4_alpha.pkm"));
		// Candle choices are named PNG files, while the colour and ground choices below are
		// checked as PKM data.
		png.addAll(Arrays.asList(res.getStringArray(R.array.candle_values)));
		pkm.addAll(Arrays.asList(res.getStringArray(R.array.color_values)));
		pkm.addAll(Arrays.asList(res.getStringArray(R.array.ground_values)));
		// Each setup adds its own model and three texture names; repeated names are simply checked
		// again.
		for (SceneSetup setup : PumpkinRenderer.arrSetups) {
			models.add(setup.getModelName());
			pkm.addAll(Arrays.asList(setup.getTextureName(), setup.getLightmapName(), setup.getGroundLMName()));
		}

		for (String name : models) {
			int floatsPerVertex = name.startsWith("pumpkin") ? 8 : 5;
			// A whole triangle is 3 vertices of 4-byte floats: 96 bytes for a pumpkin model and 60
			// for the others.
			assertEquals(name, 0, ModelContainer.readAsset(context, "models/" + name).length % (4 * floatsPerVertex * 3));
		}
		for (String name : png)
			assertArrayEquals(name, PNG, Arrays.copyOf(ModelContainer.readAsset(context, "textures/" + name), PNG.length));
		for (String name : pkm) {
			ByteBuffer data = ByteBuffer.wrap(ModelContainer.readAsset(context, "textures/" + name));
			assertArrayEquals(name, PKM, Arrays.copyOf(data.array(), PKM.length));
			// ByteBuffer reads big-endian by default, so these are the header's width and height
			// at bytes 8 and 10.
			int width = data.getShort(8), height = data.getShort(10);
			// x & (x - 1) is zero only for a power of two or zero: 256 & 255 = 0, but 96 & 95 =
			// 64.
			assertEquals(name, 0, width & (width - 1));
			assertEquals(name, 0, height & (height - 1));
			// ETC1: 8 bytes a 4 x 4 block, after the 16-byte header
			assertEquals(name, 16 + width * height / 2, data.capacity());
		}
	}
}
