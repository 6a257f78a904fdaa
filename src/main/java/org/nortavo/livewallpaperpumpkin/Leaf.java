/*
 * Moves one leaf along a looping Spline3D and works out its heading, driven by the timestamps
 * passed to tick. Elapsed time builds up in currTimeMillis, and getRotation turns it into a loop
 * phase between 0 and 1 that picks the spline point. A small step further along the spline gives
 * the orientation angles. In the Sitting state the leaf waits until pauseTimer passes, then
 * resumes as TakingOff.
 */
package org.nortavo.livewallpaperpumpkin;

import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.Spline3D;

public class Leaf {
	protected enum State {
		Flying, StoppedFlying, Sitting, TakingOff,
	}

	protected static final float SIT_DURATION = 2000.0f;
	protected static final float HEIGHT_THRESHOLD = 1.0f;

	/**
	 * Null until the first fly call, because neither constructor sets it.
	 */
	protected Point3D currentPoint;
	protected Spline3D spline;
	protected Point3D currentRotation;
	protected long rotationInterval = 10000;
	protected long rotationTimer = 0;
	protected long currTimeMillis = 0;
	protected long lastSystemTimeMillis = 0;
	protected long pauseTimer = 0;
	protected long sitDuration;
	protected State currentState;
	protected float scale;
	private int diffuseTexture;
	private int alphaTexture;

	private float offsetX;
	private float offsetY;
	private float offsetZ;


	public Leaf() {
		currentRotation = new Point3D();
		currentState = State.Flying;
	}

	public Leaf(Spline3D spline, long rotationInterval, float scale, float offsX, float offsY, float offsZ) {
		currentRotation = new Point3D();
		this.spline = spline;
		this.rotationInterval = rotationInterval;
		this.scale = scale;
		this.currentState = State.Flying;
		offsetX = offsX;
		offsetY = offsY;
		offsetZ = offsZ;
	}

	public void setSpline(Spline3D spline) {
		this.spline = spline;
	}

	/**
	 * Returns the time elapsed since rotationTimer as a fraction of rotationInterval, and restarts
	 * the loop when the timer is unset or a full interval has passed. With interval 10000 and
	 * rotationTimer 2000, currTimeMillis 7000 gives 0.5. At 12001 the interval is exceeded,
	 * rotationTimer becomes 12001 and the result is 0. The clamp turns a negative ratio, when
	 * rotationTimer is ahead of currTimeMillis, into 0.
	 */
	protected double getRotation() {
		if (rotationTimer == 0 || currTimeMillis - rotationTimer > rotationInterval) {
			rotationTimer = currTimeMillis;
		}

		return Math.max(Math.min((double) (currTimeMillis - rotationTimer) / rotationInterval, 1), 0.0);
	}

	public Point3D getCurrentPoint() {
		return currentPoint;
	}

	public double getCurrentSplinePosition() {
		return getRotation();
	}

	public void reset() {
		this.rotationTimer = 0;
		this.currTimeMillis = 0;
	}

	public Point3D getCurrentRotation() {
		return currentRotation;
	}

	/**
	 * StoppedFlying has no case, so a leaf in that state stays put and its clocks do not advance.
	 */
	public void tick(long lastSystemTimeMillis) {
		switch (currentState) {
			case Flying:
				fly(lastSystemTimeMillis);
				break;
			case TakingOff:
				fly(lastSystemTimeMillis, true);
				break;
			case Sitting:
				sit(lastSystemTimeMillis);
				break;
		}
	}

	protected void sit(long lastSystemTimeMillis) {
		this.lastSystemTimeMillis = lastSystemTimeMillis;

		// Once the timestamp passes pauseTimer, the clock of the leaf jumps to pauseTimer and
		// rotationTimer moves on by sitDuration before flying resumes.
		if (lastSystemTimeMillis > pauseTimer) {
			currTimeMillis = this.pauseTimer;
			rotationTimer += sitDuration;
			currentState = State.TakingOff;
		}
	}

	protected void fly(long lastSystemTimeMillis) {
		fly(lastSystemTimeMillis, false);
	}

	protected void fly(long lastSystemTimeMillis, boolean takingOff) {
		// Only the gap since the last recorded timestamp is added; sit also records timestamps, so
		// time spent sitting is not counted here.
		currTimeMillis += (lastSystemTimeMillis - this.lastSystemTimeMillis);
		this.lastSystemTimeMillis = lastSystemTimeMillis;

		currentPoint = spline.getCurrentPoint(getRotation());
		double x = currentPoint.x;
		double y = currentPoint.y;
		double z = currentPoint.z;

		// The lookahead wraps past 1.0 to the start of the loop, so at phase 0.99995 the next
		// point is taken at 0.00005.
		double tmpRot = getRotation() + 0.0001;
		if (tmpRot > 1.0) {
			tmpRot = tmpRot - 1.0;
		}

		Point3D nextPoint = spline.getCurrentPoint(tmpRot);

		double anotherX = nextPoint.x;
		double anotherY = nextPoint.y;
		double anotherZ = nextPoint.z;

		// Each angle is the atan2 of the current-minus-next vector within one coordinate plane,
		// converted to degrees between -180 and 180.
		currentRotation.x = (float) (Math.atan2(z - anotherZ, y - anotherY) * 180.0 / Math.PI);
		currentRotation.y = (float) (Math.atan2(z - anotherZ, x - anotherX) * 180.0 / Math.PI);
		currentRotation.z = (float) (Math.atan2(y - anotherY, x - anotherX) * 180.0 / Math.PI);

		currentPoint = spline.getCurrentPoint(getRotation());
	}

	public float getScale() {
		return scale;
	}

	public int getDiffuseTexture() {
		return diffuseTexture;
	}

	public void setDiffuseTexture(int diffuseTexture) {
		this.diffuseTexture = diffuseTexture;
	}

	public int getAlphaTexture() {
		return alphaTexture;
	}

	public void setAlphaTexture(int alphaTexture) {
		this.alphaTexture = alphaTexture;
	}

	public float getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}

	public float getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}

	public float getOffsetZ() {
		return offsetZ;
	}

	public void setOffsetZ(float offsetZ) {
		this.offsetZ = offsetZ;
	}
}
