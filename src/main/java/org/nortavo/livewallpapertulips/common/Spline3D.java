package org.nortavo.livewallpapertulips.common;

/**
 * A uniform Catmull-Rom path through the points 1 .. n-2; points 0 and n-1 only steer its ends.
 * t = 0 is point 1 and t = 1 is point n-2, each segment taking an equal share of t.
 */
public class Spline3D {
	private final double[] mX;
	private final double[] mY;
	private final double[] mZ;

	public Spline3D(double[] x, double[] y, double[] z) {
		mX = x;
		mY = y;
		mZ = z;
	}

	/**
	 * t is clamped to [0, 1], so a slightly negative t gives point 1.
	 */
	public Point3D getCurrentPoint(double t) {
		int segments = mX.length - 3;
		double position = Math.max(0.0, Math.min(1.0, t)) * segments;
		int segment = Math.min((int) position, segments - 1);
		double u = position - segment;

		Point3D point = new Point3D();
		point.x = (float) interpolate(mX, segment, u);
		point.y = (float) interpolate(mY, segment, u);
		point.z = (float) interpolate(mZ, segment, u);
		return point;
	}

	private static double interpolate(double[] p, int i, double u) {
		double p0 = p[i], p1 = p[i + 1], p2 = p[i + 2], p3 = p[i + 3];
		return 0.5 * (2.0 * p1
				+ (p2 - p0) * u
				+ (2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3) * u * u
				+ (3.0 * p1 - p0 - 3.0 * p2 + p3) * u * u * u);
	}
}
