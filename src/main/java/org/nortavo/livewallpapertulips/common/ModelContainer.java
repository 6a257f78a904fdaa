package org.nortavo.livewallpapertulips.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A model read whole from an asset: raw little-endian float32, no header, 5 floats a vertex
 * (x y z u v) or 8 with normals (x y z u v nx ny nz), three vertices a triangle.
 */
public class ModelContainer {
	private final FloatBuffer mBuffer;
	private final int mNumPolys;

	public ModelContainer(Context context, String asset) {
		this(context, asset, false);
	}

	public ModelContainer(Context context, String asset, boolean normals) {
		byte[] data;
		try {
			data = readAsset(context, asset);
		} catch (IOException e) {
			throw new RuntimeException("Could not read model " + asset, e);
		}
		FloatBuffer floats = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
		mBuffer = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mBuffer.put(floats).position(0);
		mNumPolys = mBuffer.capacity() / (normals ? 8 : 5);
	}

	static byte[] readAsset(Context context, String asset) throws IOException {
		try (InputStream input = context.getAssets().open(asset)) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			for (int read; (read = input.read(chunk)) != -1; ) {
				output.write(chunk, 0, read);
			}
			return output.toByteArray();
		}
	}

	public FloatBuffer getBuffer() {
		return mBuffer;
	}

	/**
	 * The vertex count, as glDrawArrays(GL_TRIANGLES, 0, n) takes it.
	 */
	public int getNumPolys() {
		return mNumPolys;
	}
}
