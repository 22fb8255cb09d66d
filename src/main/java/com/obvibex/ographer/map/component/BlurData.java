/*
 * Holds blur settings: an on/off switch, off by default, plus fractional bleed, range and
 * randomness values.
 */
package com.obvibex.ographer.map.component;

public class BlurData {
	public boolean blur = false;
	public double topBleed = .33;
	public double bottomBleed = .65;
	public double blurStart = .4;
	public double blurEnd =  .95;
	public double randomness = .1; 
}
