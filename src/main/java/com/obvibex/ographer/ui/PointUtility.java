package com.obvibex.ographer.ui;

import com.obvibex.ographer.model.mapobjects.MapShape;

import javafx.geometry.Point2D;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;

/**
 * Maps points between a flattened map and its icosahedral layout. Inputs carry a 150 x and 300 y
 * drawing offset, which is removed first and restored on return.
 */
public class PointUtility {
	
	//converts a point on a Icosahedral world to a flattened version
	public static Point2D convertPtToFlat(double sectionwidth, double sectionheight, double x, double y) {
		//offset x and y by how much we shifted for creating icosahedral
		x = x - 150.0;
		// y only picks the band and is always returned unchanged; only x is moved.
		y = y - 300.0;
		
		//is this in the first section (the 0-6 horizontal sections)?
		if (y<sectionheight) {
			// The stretch factor grows toward the pole. With sectionheight 100 and y 25 it is 4,
			// so a point 5 left of a midpoint ends 20 left of it. A y of 0 gives an infinite
			// factor.
			double percentdistancefrompoleto60inverse = sectionheight/y;
			//find the right horizontal section
			for (int k=4;k>=0;k--) {
				// Sections are tried from the rightmost (k=4) down, so the first threshold below x
				// picks the section. An x at or below 0 matches none and falls through unchanged.
				double threshold = k*sectionwidth;
				double midpoint = threshold + sectionwidth/2;
				if (x>midpoint) {
					return new Point2D(midpoint + (x-midpoint)*percentdistancefrompoleto60inverse + 150.0,y+ 300.0);
				}
				if (x > threshold) {
					//we are in this section k
					return new Point2D(midpoint - (midpoint-x)*percentdistancefrompoleto60inverse + 150.0,y+ 300.0);
				}
			}
		} else if (y>sectionheight*2) {
			//this is in the last section 120 in the 0.5-5.5 horizontal sections
			double percentdistancefrompoleto120inverse = sectionheight/(sectionheight*3 - y);
			//find the right horizontal section
			for (int k=4;k>=0;k--) {
				// Bottom-band sections sit half a section right of the top band's. Their factor
				// grows toward y = 3*sectionheight.
				double threshold = (k+0.5)*sectionwidth;
				double midpoint = threshold + sectionwidth/2;
				if (x>midpoint) {
					return new Point2D(midpoint + (x-midpoint)*percentdistancefrompoleto120inverse + 150.0,y+ 300.0);
				}
				if (x > threshold) {
					//we are in this section k
					return new Point2D(midpoint - (midpoint-x)*percentdistancefrompoleto120inverse + 150.0,y+ 300.0);
				}
			}
		} else {
			//this is the flat section, check if x<sectionwidth/2 and apply percent
			double percentdistancefrom60to120 = ((y-sectionheight)/(sectionheight));
			// Points left of a diagonal are moved right by five section widths. The diagonal runs
			// from x 0 at y=sectionheight to sectionwidth/2 at y=2*sectionheight.
			if ((x < sectionwidth/2) && (x<(sectionwidth/2)*percentdistancefrom60to120)) {
				return new Point2D(x+sectionwidth*5 + 150.0, y+300.0);
			}
		}
		
		// Points outside every section, and middle-band points right of the diagonal, keep their
		// position.
		return new Point2D(x + 150.0,y+ 300.0);
	}
	
	//converts a point on a flattened world to a Icosahedral version
	public static Point2D convertPtToIcosahedral(double sectionwidth, double sectionheight, double x, double y) {
		//offset x and y by how much we shifted for creating icosahedral
		x = x - 150.0;
		y = y - 300.0;
		
		//is this in the first section (the 0-6 horizontal sections)?
		if (y<sectionheight) {
			// This is the reciprocal of the factor in convertPtToFlat. With sectionheight 100 and
			// y 25 it is 0.25, so 20 from a midpoint shrinks to 5.
			double percentdistancefrompoleto60 = y/sectionheight;
			//find the right horizontal section
			for (int k=4;k>=0;k--) {
				double threshold = k*sectionwidth;
				double midpoint = threshold + sectionwidth/2;
				if (x>midpoint) {
					return new Point2D(150.0 + midpoint + (x-midpoint)*percentdistancefrompoleto60,y+ 300.0);
				}
				if (x > threshold) {
					//we are in this section k
					return new Point2D(150.0 + midpoint - (midpoint-x)*percentdistancefrompoleto60,y+ 300.0);
				}
			}
		} else if (y>sectionheight*2) {
			//this is in the last section 120 in the 0.5-5.5 horizontal sections
			double percentdistancefrompoleto120 = (sectionheight*3 - y)/sectionheight;
			//find the right horizontal section
			for (int k=4;k>=0;k--) {
				double threshold = (k+0.5)*sectionwidth;
				double midpoint = threshold + sectionwidth/2;
				if (x>midpoint) {
					return new Point2D(150.0 + midpoint + (x-midpoint)*percentdistancefrompoleto120,y+ 300.0);
				}
				if (x > threshold) {
					//we are in this section k
					return new Point2D(150.0 + midpoint - (midpoint-x)*percentdistancefrompoleto120,y+ 300.0);
				}
			}
		} else {
			//this is the flat section, check if x<sectionwidth/2 and apply percent
			double percentdistancefrom60to120 = ((y-sectionheight)/(sectionheight));
			// This is the same five-width shift as in convertPtToFlat, not its reverse.
			if ((x < sectionwidth/2) && (x<(sectionwidth/2)*percentdistancefrom60to120)) {
				return new Point2D(150.0 + x+sectionwidth*5, y+300.0);
			}
		}
		
		return new Point2D(x + 150.0,y+ 300.0);
	}
	
	/**
	 * Tag match is a case-insensitive substring. shapetoskip is excluded by identity, only
	 * Polygons are tested, and the first hit returns true.
	 */
	public static boolean isPointInAnyCoastlinePolygon(MapUI mapUI, Shape shapetoskip, double x, double y) {
		for (MapShape ms : mapUI.getMapData().getShapes()) {
			if (ms.getTags().toLowerCase().contains("coastline") && ms.getShape() != shapetoskip) {
				if (ms.getShape() instanceof Polygon) {
					if (ms.getShape().contains(x, y)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
