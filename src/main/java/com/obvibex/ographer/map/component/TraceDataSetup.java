/*
 * Plain holder for a trace image file name, opacity, size and top-left position.
 */
package com.obvibex.ographer.map.component;

public class TraceDataSetup {
	public String imageFileName;
	public double opacity = 1;
	public double width;
	public double height;
	public double topLeftX;
	public double topLeftY;
}
