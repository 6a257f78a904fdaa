package org.nortavo.livewallpaperpumpkin;

import org.nortavo.livewallpapertulips.common.AnimationContainer;
import org.nortavo.livewallpapertulips.common.ModelContainer;

/**
 * Holds the GL handles for one mesh. numIndeces is the element count for the buffer
 * bufferIndecesID.
 */
public class FullModel {
	public ModelContainer model;
	public int textureID;
	public int lightMapID;

	public int bufferCoordsID;
	public int bufferIndecesID;
	public int numIndeces;

	public AnimationContainer shadow;
	public int shadowID;
}
