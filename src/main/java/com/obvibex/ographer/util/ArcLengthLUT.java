package com.obvibex.ographer.util;

import javafx.scene.shape.CubicCurve;

/**
 * Samples a cubic Bezier, optionally pushed `offset` px perpendicular to its tangent, with
 * an arc-length LUT so distances map evenly onto the (parallel) path. Simple
 * vertex offset, with no handling of self-intersections.
 */
public class ArcLengthLUT {
	private final double[] ts;
	private final double[] lengths;
	private final double totalLength;

	public ArcLengthLUT(CubicCurve c, int samples) {
		this(c, 0, samples);
	}

	public ArcLengthLUT(CubicCurve c, double offset, int samples) {
		// samples segments need samples + 1 points; with samples = 4, ts holds 0, 0.25, 0.5, 0.75
		// and 1.
		ts = new double[samples + 1];
		lengths = new double[samples + 1];
		double prevX = 0, prevY = 0, total = 0;
		for (int i = 0; i <= samples; i++) {
			double t = (double) i / samples;
			double omt = 1 - t;
			double x = Math.pow(omt, 3) * c.getStartX()
					+ 3 * Math.pow(omt, 2) * t * c.getControlX1()
					+ 3 * omt * Math.pow(t, 2) * c.getControlX2()
					+ Math.pow(t, 3) * c.getEndX();
			double y = Math.pow(omt, 3) * c.getStartY()
					+ 3 * Math.pow(omt, 2) * t * c.getControlY1()
					+ 3 * omt * Math.pow(t, 2) * c.getControlY2()
					+ Math.pow(t, 3) * c.getEndY();
			// The tangent comes from the base curve's derivative, also when the path is offset.
			double dx = 3 * Math.pow(omt, 2) * (c.getControlX1() - c.getStartX())
					+ 6 * omt * t * (c.getControlX2() - c.getControlX1())
					+ 3 * Math.pow(t, 2) * (c.getEndX() - c.getControlX2());
			double dy = 3 * Math.pow(omt, 2) * (c.getControlY1() - c.getStartY())
					+ 6 * omt * t * (c.getControlY2() - c.getControlY1())
					+ 3 * Math.pow(t, 2) * (c.getEndY() - c.getControlY2());
			double len = Math.hypot(dx, dy);
			// Where the derivative vanishes, such as at a cusp or when control points sit on
			// the endpoints, the sample is left on the base curve rather than divided by zero.
			if (len > 1e-9) {
				// (-dy, dx) / len is the unit left-hand normal of the tangent, the same normal
				// MapLabel.drawLineOnCurve translates along.
				x += (-dy / len) * offset;
				y += (dx / len) * offset;
			}
			// Lengths are cumulative chord lengths over samples + 1 points. Because of that,
			// lengths[0] is always 0 and the array never decreases, which the binary search
			// below relies on.
			if (i > 0) total += Math.hypot(x - prevX, y - prevY);
			ts[i] = t;
			lengths[i] = total;
			prevX = x;
			prevY = y;
		}
		// This is a sum of chords, so it can fall slightly short of the true arc length. More
		// samples close the gap.
		totalLength = total;
	}

	public double getTotalLength() {
		return totalLength;
	}

	/**
	 * d is measured along the sampled (offset) path, but the t returned is the base curve's
	 * parameter.
	 */
	public double getTForDistance(double d) {
		// Distances outside the curve clamp to its ends.
		if (d <= 0) return 0;
		if (d >= totalLength) return 1;
		int lo = 0, hi = lengths.length - 1;
		// Binary search for the pair of samples whose lengths bracket d, then a linear
		// interpolation of t between them. If two neighbouring lengths are equal, the span is
		// 0 and ts[lo] is returned, so there is no division by zero.
		while (hi - lo > 1) {
			int mid = (lo + hi) >>> 1;
			// This keeps lengths[lo] < d <= lengths[hi]. It holds from the start, since lengths[0]
			// = 0 < d and the last length is totalLength > d.
			if (lengths[mid] < d) lo = mid;
			else hi = mid;
		}
		double span = lengths[hi] - lengths[lo];
		double f = (span <= 0) ? 0 : (d - lengths[lo]) / span;
		return ts[lo] + (ts[hi] - ts[lo]) * f;
	}
}
