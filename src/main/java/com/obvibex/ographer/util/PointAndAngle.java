package com.obvibex.ographer.util;

/**
 * A point on a path and the path's tangent angle there, in degrees.
 */
public class PointAndAngle {
	/**
	 * All three fields are final and set once, in the constructor.
	 */
	public final double x;
	public final double y;
	public final double angle;

	public PointAndAngle(double x, double y, double angle) {
		this.x = x;
		this.y = y;
		this.angle = angle;
	}
}
