/*
 * Holds five grid line widths and five colors that pair by index, plus a square count, a square
 * size and an offset, all filled in from a GridDataSetup by apply. The getters hand out the live
 * arrays, so a caller writing into them changes this object.
 */
package com.obvibex.ographer.map.component;

import javafx.scene.paint.Color;

public class GridData {
		public double[] width = new double[]{1,2,3,4,1};
		public Color[] color = new Color[] {new Color(0,0,0,0.25), new Color(0,0,0,0.25), new Color(0,0,0,0.25), new Color(0,0,0,0.25), new Color(0,0,0,0.25)};
		private int square = 0;
		private double squareWidth = -1;
		private double squareHeight = -1;
		private double offsetX = 0;
		private double offsetY = 0;
		public double[] getWidth() {
			return width;
		}
		public Color[] getColor() {
			return color;
		}
		public double getOffsetX() {
			return offsetX;
		}
		public void setOffsetX(double offsetX) {
			this.offsetX = offsetX;
		}
		public double getOffsetY() {
			return offsetY;
		}
		public void setOffsetY(double offsetY) {
			this.offsetY = offsetY;
		}
		public double getSquareWidth() {
			return squareWidth;
		}
		public void setSquareWidth(double squareWidth) {
			this.squareWidth = squareWidth;
		}
		public double getSquareHeight() {
			return squareHeight;
		}
		public void setSquareHeight(double squareHeight) {
			this.squareHeight = squareHeight;
		}
		public int getSquare() {
			return square;
		}
		public void setSquare(int square) {
			this.square = square;
		}		
		
		/**
		 * Precondition: setup is non-null and both arrays have at least five slots, since indices
		 * 0 to 4 are written.
		 */
		public void apply(GridDataSetup setup) {
			getColor()[0] = setup.gridcolor0;
			getColor()[1] = setup.gridcolor1;
			getColor()[2] = setup.gridcolor2;
			getColor()[3] = setup.gridcolor3!=null ? setup.gridcolor3 : getColor()[3];
			getColor()[4] = setup.gridcolor4!=null ? setup.gridcolor4 : getColor()[4];

			// Slots 3 and 4 settle here. With gridcolor4 set, slot 4 takes it and slot 3 takes
			// gridcolor3 when that is set. With gridcolor4 null, slot 4 takes gridcolor3 if set,
			// or keeps its earlier value, and slot 3 becomes opaque black.
			if(setup.gridcolor4!=null) {
				getColor()[4] = setup.gridcolor4;
				if(setup.gridcolor3!=null) {
					getColor()[3] = setup.gridcolor3;
				}						
			}
			else {
				if(setup.gridcolor3!=null) {
					getColor()[4] = setup.gridcolor3;
				}					
				getColor()[3] = Color.BLACK;
			}
			
			getWidth()[0] = setup.gridwidth0;
			getWidth()[1] = setup.gridwidth1;
			getWidth()[2] = setup.gridwidth2;
			// Widths follow the same fallback, except slot 3 becomes one more than slot 2.
			// Example: gridwidth2 3, gridwidth3 4 and gridwidth4 null give slot 4 = 4 and slot 3 =
			// 3 + 1 = 4.
			if(setup.gridwidth4!=null) {
				getWidth()[4] = setup.gridwidth4;
				if(setup.gridwidth3!=null) {
					getWidth()[3] = setup.gridwidth3;
				}					
			}
			else {
				if(setup.gridwidth3!=null) {
					getWidth()[4] = setup.gridwidth3;
				}			
				getWidth()[3] = getWidth()[2]+1;
			}
			
			
			// Square and offset values are copied as given; -1 square sizes pass through
			// unchanged.
			square = setup.gridSquare;
			squareHeight = setup.gridSquareHeight;
			squareWidth = setup.gridSquareWidth;						
			offsetX = setup.gridOffsetX;
			offsetY = setup.gridOffsetY;
		}
		
	}
