/*
 * Holds one doorway: its position in map units, a facing angle in degrees that decides where the
 * next room is placed, and a corridor preference flag.
 */
package com.obvibex.ographer.generator.battlemat;

class Exit {

	public double x;
	public double y;
	public double angle;
	public boolean preferCorridor;

	public Exit(final double x, final double y, final double angle, final boolean preferCorridor) {
		this.x = x;
		this.y = y;
		this.angle = angle;
		this.preferCorridor = preferCorridor;
	}

}
