/*
 * Public input values for GridData.apply: five grid colors and widths, a square count and size,
 * and an offset. The defaults equal GridData's own starting values, so applying a fresh setup
 * leaves them as they were.
 */
package com.obvibex.ographer.map.component;

import javafx.scene.paint.Color;

public class GridDataSetup {
	public Color gridcolor0 = new Color(0,0,0,0.25);
	public Color gridcolor1 = new Color(0,0,0,0.25);
	public Color gridcolor2 = new Color(0,0,0,0.25);
	public Color gridcolor3 = new Color(0,0,0,0.25);
	public Color gridcolor4 = new Color(0,0,0,0.25);
	
	public double gridwidth0 = 1;
	public double gridwidth1 = 2;
	public double gridwidth2 = 3;
	/**
	 * Boxed so that null can mark it unset; apply then fills slots 3 and 4 from the other values.
	 */
	public Double gridwidth3 = 4d;
	public Double gridwidth4 = 1d;
	
	public int gridSquare = 0;
	public double gridSquareHeight = -1;
	public double gridSquareWidth = -1;
	public double gridOffsetX = 0;
	public double gridOffsetY = 0;
}
