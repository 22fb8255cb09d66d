/*
 * Public fields holding street generation parameters: map size, segment length, circular layout,
 * street counts, variance and skip chance.
 */
package com.obvibex.ographer.generator.city;

public class StreetGenConfig {
	public int mapWidth;
	public int mapHeight;
	public double segmentLength;
	public boolean circular;
	public int numStreets;
	public int variance;
	public double skipChance;
	public int numStreetLinks;
	public int numLongerStreets;
	public int numShorterStreets;
}
