/*
 * Holds one scene arrangement: the altar model, positions for the two candles and their flames,
 * and the names of the texture, lightmap, model and ground lightmap to use. It is a plain holder,
 * and every field stays null until its setter is called.
 */
package org.nortavo.livewallpaperpumpkin;

import org.nortavo.livewallpapertulips.common.ModelContainer;

public class SceneSetup {

	private ModelContainer altarModel;
	private float[] leftCandlePos;
	private float[] rightCandlePos;
	private float[] leftFlamePos;
	private float[] rightFlamePos;
	private String textureName;
	private String lightmapName;
	private String modelName;
	private String groundLMName;
	
	/**
	 * Position arrays are stored and returned by reference, not copied, so changing an array after
	 * setting it, or one obtained from a getter, changes the stored position too.
	 */
	public void setLeftCandlePos(float[] leftCandlePos) {
		this.leftCandlePos = leftCandlePos;
	}
	public float[] getLeftCandlePos() {
		return leftCandlePos;
	}
	public void setRightCandlePos(float[] rightCandlePos) {
		this.rightCandlePos = rightCandlePos;
	}
	public float[] getRightCandlePos() {
		return rightCandlePos;
	}
	public void setLeftFlamePos(float[] leftFlamePos) {
		this.leftFlamePos = leftFlamePos;
	}
	public float[] getLeftFlamePos() {
		return leftFlamePos;
	}
	public void setRightFlamePos(float[] rightFlamePos) {
		this.rightFlamePos = rightFlamePos;
	}
	public float[] getRightFlamePos() {
		return rightFlamePos;
	}
	public void setAltarModel(ModelContainer altarModel) {
		this.altarModel = altarModel;
	}
	public ModelContainer getAltarModel() {
		return altarModel;
	}
	public void setTextureName(String textureName) {
		this.textureName = textureName;
	}
	public String getTextureName() {
		return textureName;
	}
	public void setLightmapName(String lightmapName) {
		this.lightmapName = lightmapName;
	}
	public String getLightmapName() {
		return lightmapName;
	}
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}
	public String getModelName() {
		return modelName;
	}
	public String getGroundLMName() {
		return groundLMName;
	}
	public void setGroundLMName(String groundLMName) {
		this.groundLMName = groundLMName;
	}

}
