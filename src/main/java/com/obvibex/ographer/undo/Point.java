package com.obvibex.ographer.undo;

/**
 * A point with double coordinates and value equality, usable as a HashMap or TreeMap key
 * (ordered by x, then y).
 */
public class Point implements Comparable<Point> {
	public final double x;
	public final double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	@Override
	public int compareTo(Point o) {
		int c = Double.compare(x, o.x);
		return c != 0 ? c : Double.compare(y, o.y);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Point))
			return false;
		Point other = (Point) obj;
		// Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, matching compareTo and
		// Double.hashCode so map lookups agree.
		return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(x) + Double.hashCode(y);
	}

	@Override
	public String toString() {
		return x + "," + y;
	}
}
