/*
 * These tests check that Spline3D passes through its inner points and clamps t, and that Leaf
 * follows such a path as tick is given rising times. The expected position is elapsed milliseconds
 * over the interval. For example, 2500 ms into a 10000 ms interval is t = 0.25, and the leaf's
 * point is compared with the spline's point at that t.
 */
package org.nortavo.livewallpaperpumpkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.Spline3D;

/**
 * A leaf's path, as PumpkinRenderer builds it: a Spline3D through the inner points.
 */
public class LeafTest {
	/**
	 * Eight points give five segments. Points 1 and 6 are both zeros, so the path starts and ends
	 * at the origin.
	 */
	private static final double[] X = {0, 0, -130, -33, 49, 116, 0, 0};
	private static final double[] Y = {0, 0, 81, 98, 96, 84, 0, 0};
	private static final double[] Z = {0, 0, -57, 2, -11, -36, 0, 0};

	private static void assertPoint(double x, double y, double z, Point3D p) {
		assertEquals(x, p.x, 0.001);
		assertEquals(y, p.y, 0.001);
		assertEquals(z, p.z, 0.001);
	}

	@Test
	public void splinePassesThroughItsInnerPointsAndHoldsAtItsEnds() {
		Spline3D spline = new Spline3D(X, Y, Z);
		// With five segments, point i is reached at t = (i - 1) / 5; for example, point 3 is at t
		// = 0.4.
		int segments = X.length - 3;
		for (int i = 1; i <= X.length - 2; i++)
			assertPoint(X[i], Y[i], Z[i], spline.getCurrentPoint((i - 1) / (double) segments));
		// -0.0001 and 1.5 lie outside [0, 1] and are clamped to points 1 and 6.
		assertPoint(X[1], Y[1], Z[1], spline.getCurrentPoint(-0.0001));
		assertPoint(X[6], Y[6], Z[6], spline.getCurrentPoint(1.5));
		// Half way from point 1 to point 2, Catmull-Rom gives (-p0 + 9 p1 + 9 p2 - p3) / 16.
		Point3D half = spline.getCurrentPoint(0.5 / segments);
		// Here p0 = p1 = 0, so x is (-1170 + 33) / 16 = -71.0625.
		assertEquals((-X[0] + 9 * X[1] + 9 * X[2] - X[3]) / 16, half.x, 0.001);
		assertEquals((-Z[0] + 9 * Z[1] + 9 * Z[2] - Z[3]) / 16, half.z, 0.001);
	}

	@Test
	public void leafMovesAlongItsPathAsTimePasses() {
		Spline3D spline = new Spline3D(X, Y, Z);
		Leaf leaf = new Leaf(spline, 10000, 0.12f, 0, 0, 0);
		long now = 1_000_000;
		// After the first tick, the test expects the leaf at t = 0, which is point 1.
		leaf.tick(now);
		assertPoint(X[1], Y[1], Z[1], leaf.getCurrentPoint());

		leaf.tick(now + 2500);
		assertEquals(0.25, leaf.getCurrentSplinePosition(), 0.0001);
		Point3D expected = spline.getCurrentPoint(0.25);
		assertPoint(expected.x, expected.y, expected.z, leaf.getCurrentPoint());

		leaf.tick(now + 5000);
		expected = spline.getCurrentPoint(0.5);
		assertPoint(expected.x, expected.y, expected.z, leaf.getCurrentPoint());
	}

	@Test
	public void leafStartsItsPathAgainAfterReset() {
		Spline3D spline = new Spline3D(X, Y, Z);
		Leaf leaf = new Leaf(spline, 10000, 0.12f, 0, 0, 0);
		long now = 1_000_000;
		leaf.tick(now);
		leaf.tick(now + 2500);
		// After reset, the test expects the tick at +2600 to count as a fresh start, so +5100 is
		// 2500 ms in, giving t = 0.25.
		leaf.reset();
		leaf.tick(now + 2600);
		assertPoint(X[1], Y[1], Z[1], leaf.getCurrentPoint());

		leaf.tick(now + 5100);
		assertEquals(0.25, leaf.getCurrentSplinePosition(), 0.0001);
		Point3D expected = spline.getCurrentPoint(0.25);
		assertPoint(expected.x, expected.y, expected.z, leaf.getCurrentPoint());
		// The rotation must still be a number after a restarted path.
		assertFalse(Float.isNaN(leaf.getCurrentRotation().z));
	}

	@Test
	public void leafMadeWithoutAPathFliesOnceItIsGivenOne() {
		Spline3D spline = new Spline3D(X, Y, Z);
		Leaf leaf = new Leaf();
		leaf.setSpline(spline);
		long now = 1_000_000;
		leaf.tick(now);
		leaf.tick(now + 2500);
		// The default interval is 10000 ms.
		Point3D expected = spline.getCurrentPoint(0.25);
		assertPoint(expected.x, expected.y, expected.z, leaf.getCurrentPoint());
		assertFalse(Float.isNaN(leaf.getCurrentRotation().z));
	}
}
