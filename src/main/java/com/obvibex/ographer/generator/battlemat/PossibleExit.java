/*
 * Mutable holder for an exit's position, facing angle and corridor preference.
 */
package com.obvibex.ographer.generator.battlemat;

class PossibleExit {

	public double x;
	public double y;
	public double angle;
	public boolean preferCorridor;

}
