package com.obvibex.ographer.undo;

/**
 * A terrain grid coordinate with value equality, usable as a HashSet key.
 */
public class PointInt {
	private final int x;
	private final int y;

	public PointInt(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof PointInt))
			return false;
		PointInt other = (PointInt) obj;
		return x == other.x && y == other.y;
	}

	@Override
	public int hashCode() {
		// (1,2) and (0,33) both hash to 33; such collisions are allowed because equals settles
		// them.
		return 31 * x + y;
	}

	@Override
	public String toString() {
		return x + "," + y;
	}
}
