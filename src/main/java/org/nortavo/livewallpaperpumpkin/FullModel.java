package org.nortavo.livewallpaperpumpkin;

import org.nortavo.livewallpapertulips.common.AnimationContainer;
import org.nortavo.livewallpapertulips.common.ModelContainer;

/**
 * Holds the GL handles for one mesh. numTriangles is the triangle count; the index buffer
 * bufferIndicesID holds three indices for each.
 */
public class FullModel {
	public ModelContainer model;
	public int textureID;
	public int lightMapID;

	public int bufferCoordsID;
	public int bufferIndicesID;
	public int numTriangles;

	public AnimationContainer shadow;
	public int shadowID;
}
