package com.obvibex.ographer.model;
import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.ResourceType;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.undo.UndoAction;
import com.obvibex.ographer.undo.UndoActionGroup;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.transform.Scale;

public class MapController {
	final MapUI mapUI;
	final MapData mapData;
	
	
	public void convertUnderlay(boolean onlyBlanks, List<Terrain> selectedterrain) {
		MapData mapData = mapUI.getMapData();
		
		//Convert coordinates relative to the underlay start point
		int rightx = (int) (mapData.getTrace().getTopLeftX() * mapData.getTileWidth() * (mapData.getTileOrientation() == HexOrientation.COLUMNS? .75:1));
		int uppery = (int) (mapData.getTrace().getTopLeftY() * mapData.getTileHeight() * (mapData.getTileOrientation() == HexOrientation.ROWS? .75:1));
		Terrain t;

		Image image = mapData.getTrace().getImage();
		
		//Open image for processing
        ImageView iv1 = new ImageView();
        iv1.setImage(image);
        ImageView iv2 = new ImageView();
        iv2.setImage(image);
		
		//Size of the underlay as displayed on the map
        int imagedisplaywidth = (int)(mapData.getTrace().getWidth()*100.0*mapData.getTileWidth()*3.0/4.0 + mapData.getTileWidth()/2.0);
        int imagedisplayheight = (int)(mapData.getTrace().getHeight()*100.0*mapData.getTileHeight() + mapData.getTileHeight()/2.0);
        if (mapData.getTileOrientation() == HexOrientation.ROWS) {						
            imagedisplaywidth = (int)(mapData.getTrace().getWidth()*100.0*mapData.getTileWidth() + mapData.getTileWidth()/2.0);
            imagedisplayheight = (int)(mapData.getTrace().getHeight()*100.0*mapData.getTileHeight()*3.0/4.0 + mapData.getTileHeight()/2.0);
        }

	    WritableImage wimg = new WritableImage(imagedisplaywidth, imagedisplayheight);
	    SnapshotParameters ssparams = new SnapshotParameters();
	    // The snapshot scales the source image to its displayed size. This lets map pixel
	    // positions be read straight from wimg.
	    ssparams.setTransform(new Scale(imagedisplaywidth/image.getWidth(), imagedisplayheight/image.getHeight()));
	    iv2.snapshot(ssparams, wimg);
		
	    Terrain[][] terrain = mapData.getTerrain(mapUI.getViewLevel());	    
		UndoActionGroup uag = new UndoActionGroup();
		for (int i=0; i<terrain.length; i++) {			
			for (int j=0; j<terrain[i].length; j++) {
				// When onlyBlanks is set, only tiles with type name "Blank" are converted.
				if (!onlyBlanks || "Blank".equals(terrain[i][j].getTypeName())) {
					//Get the right color for this hex/tile/region
					Color color;
					if (mapData.getTileOrientation() == HexOrientation.COLUMNS) {
						// Get XY coords for hex center, adjusted for underlay offset
						int ax = (int)(i*mapData.getTileWidth()*3.0/4.0 + mapData.getTileWidth()/2.0);
						ax -= rightx;
						// Odd columns are shifted down by half a tile, so the centre is sampled
						// there.
						int ay = (int)(j*mapData.getTileHeight()+mapData.getTileHeight()/2.0 + (i%2==1?mapData.getTileHeight()/2.0:0));
						ay -= uppery;
						// Tile centres that fall outside the underlay are left unchanged.
						if (ax < 0 || ay < 0 || ax >= wimg.getWidth() || ay >= wimg.getHeight())							
							continue;
						color = wimg.getPixelReader().getColor(ax, ay);
					} else {
						// Get XY coords for hex center, adjusted for underlay offset
						int ax = (int)(i*mapData.getTileWidth()+mapData.getTileWidth()/2.0 + (j%2==1?mapData.getTileWidth()/2.0:0));
						ax -= rightx;
						int ay = (int)(j*mapData.getTileHeight()*3.0/4.0+mapData.getTileHeight()/2.0);
						ay -= uppery;
						if (ax < 0 || ay < 0 || ax >= wimg.getWidth() || ay >= wimg.getHeight())							
							continue;
						color = wimg.getPixelReader().getColor(ax, ay);				
					} 
					
					double red = color.getRed();
					double green = color.getGreen();
					double blue = color.getBlue();
					
					//Check user selected terrain(s) for closest match
					Terrain bestmatch = null;
					
					// The match uses the sum of the absolute channel differences, each in the
					// range 0 to 1. Any real match is therefore below this start value. Ties keep
					// the terrain listed first.
					double bestdiff = Integer.MAX_VALUE;
					for (Terrain ti:selectedterrain) {
						// Terrains with no background colour can never be chosen. If none have
						// one, the tile is skipped.
						if (ti.getType().getBgColor() == null) continue;
						double reddiff = Math.abs(red-ti.getType().getBgColor().getRed());
						double greendiff = Math.abs(green-ti.getType().getBgColor().getGreen());
						double bluediff = Math.abs(blue-ti.getType().getBgColor().getBlue());
						if (reddiff+greendiff+bluediff < bestdiff) {
							bestdiff = reddiff+greendiff+bluediff;
							bestmatch = ti;
						}							
					}							
	
					//Write hex to map
					if (bestmatch != null) { 
						t = new Terrain(bestmatch.getTypeName(), true);
						byte[] resources = new byte[ResourceType.values().length];
						for (int k=0; k<ResourceType.values().length; k++) {
							resources[k] = 0;
						}
						
						List<Terrain> tl = new ArrayList<>();
						tl.add(t);
						// Every change joins one group, so the whole conversion undoes as a single
						// step.
						mapUI.getController().changeTerrain(uag, tl, new Point2D(i,j), mapUI.viewLevel, mapUI.viewLevel, resources, true, null, false, false, false, 0);					
					}
				}
			}
		}
		// The group is pushed even when no tile changed.
		getUndoRedoHandler().push(uag);
	}
	
	private void convertLineToPolygonHelper(List<Point2D> pts, List<Point2D> ptsOut, int i, double width) {
		//find the first set of new points, append to new pt list

		// rise/run -> rise = run*slope		
		int otherpt = i-1;
		if (otherpt < 0)
			otherpt = i+1;
		// Needs at least two points; with a single point the neighbour index i+1 is out of range.
		// A vertical segment gives a run of 0, so slopeA becomes infinite and the perpendicular
		// slope becomes 0.
		double riseA = pts.get(i).getY()-pts.get(otherpt).getY();
		double runa = pts.get(i).getX()-pts.get(otherpt).getX();
		double slopeA = riseA/runa;		
		// Only the magnitude is kept. The signs are restored afterwards from the relative position
		// of the two points, so this value is never negative.
		double perpendicularSlopeA = Math.abs(-1/slopeA);
		
		// Conditionally solve the algebra
		double perpendicularRunA = width;
        if (perpendicularSlopeA != -1)
        	perpendicularRunA = Math.sqrt(Math.abs((width * width / (1 + perpendicularSlopeA))));
        // The rise is whatever remains of the width after the run, so run and rise together always
        // span the full width. For example, with width 2 and a perpendicular slope of 1, run is
        // sqrt(2) and rise is sqrt(2).
        double perpendicularRiseA = Math.sqrt(Math.abs(width * width - perpendicularRunA * perpendicularRunA));
        
        // Flip signs if needed
        if (pts.get(i).getX()>pts.get(otherpt).getX()) {
        	if (pts.get(i).getY()<pts.get(otherpt).getY()) {
	            perpendicularRunA = -perpendicularRunA;
        	}
            perpendicularRiseA = -perpendicularRiseA;
        } else if (pts.get(i).getY()<pts.get(otherpt).getY()) {
            perpendicularRunA = -perpendicularRunA;
        }

        // Offset points on both sides of the line
        double newX1a = pts.get(i).getX() + perpendicularRunA;
        double newY1a = pts.get(i).getY() + perpendicularRiseA;
        double newX2a = pts.get(i).getX() - perpendicularRunA;
        double newY2a = pts.get(i).getY() - perpendicularRiseA;
        
        // The points on one side are appended and the points on the other side are prepended.
        // Calling this for each index in order therefore builds one closed outline that runs down
        // one side and back up the other.
        ptsOut.add(new Point2D(newX1a, newY1a));
        ptsOut.add(0, new Point2D(newX2a, newY2a));

		// The last point only gets its offset from the previous segment, so the second offset pair
		// is skipped there.
		if ((i+2)>=pts.size()) {
			return;
		}
		
		//find the second set of new points, append to new pt list
		// rise/run	
		otherpt = i+1;
		// This repeats the offset step using the following segment instead of the preceding one. A
		// joint point therefore gets an offset pair for each adjoining segment.
		double rise = pts.get(otherpt).getY()-pts.get(i).getY();
		double run = pts.get(otherpt).getX()-pts.get(i).getX();
		double slope = rise/run;		
		double perpendicularSlope = Math.abs(-1/slope);
		
		double perpendicularRun = width*width;
        if (perpendicularSlope != -1)
        	perpendicularRun = Math.sqrt(Math.abs((width * width / (1 + perpendicularSlope))));
        double perpendicularRise = Math.sqrt(Math.abs(width * width - perpendicularRun * perpendicularRun));
        if (pts.get(otherpt).getX()>pts.get(i).getX()) {
        	if (pts.get(otherpt).getY()<pts.get(i).getY()) {
	            perpendicularRun = -perpendicularRun;
        	}
        	perpendicularRise = -perpendicularRise;
        } else if (pts.get(otherpt).getY()<pts.get(i).getY()) {
            perpendicularRun = -perpendicularRun;
        }
        double newX1 = pts.get(i).getX() + perpendicularRun;
        double newY1 = pts.get(i).getY() + perpendicularRise;
        double newX2 = pts.get(i).getX() - perpendicularRun;
        double newY2 = pts.get(i).getY() - perpendicularRise;
                
        ptsOut.add(new Point2D(newX1, newY1));
        ptsOut.add(0, new Point2D(newX2, newY2));
	}
	
	public MapLayer addLayer(int index, String name) {
		MapLayer ml = new MapLayer(name);
		mapUI.getMapData().getMapLayers().add(index, ml);
		// This version records its own undo step. Use the overload that takes an UndoActionGroup
		// to fold the step into a larger action.
		mapUI.getController().getUndoRedoHandler().push(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LAYER, ml, null, null, index, null, null));
		return ml;
	}
	
	public MapLayer addLayer(UndoActionGroup uag, int index, String name) {
		MapLayer ml = new MapLayer(name);
		mapUI.getMapData().getMapLayers().add(index, ml);
		uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LAYER, ml, null, null, index, null, null));
		return ml;
	}
	
	public void removeLayer(MapLayer ml, int index) {
		UndoActionGroup uag = new UndoActionGroup();
		
		List<Feature> todeletef = new ArrayList<>();
		// Matches are collected first and deleted afterwards. Deleting inside the loop would
		// modify the list being iterated.
		for (Feature f:mapUI.getMapData().getFeatures()) {
			if (f.getMapLayer().equals(ml)) {
				mapUI.getCurrentObjects().remove(f);
				todeletef.add(f);
			}
		}
		for (Feature f:todeletef) {
			deleteFeature(f, uag);
		}
		
		List<MapShape> todeletems = new ArrayList<MapShape>();
		for (MapShape ms:mapUI.getMapData().getShapes()) {
			if (ms.getMapLayer().equals(ml)) {
				mapUI.getCurrentObjects().remove(ms);
				todeletems.add(ms);
			}
		}
		for (MapShape ms:todeletems) {
			deleteShape(ms, uag);
		}
		
		List<MapLabel> todeletelabels = new ArrayList<>();
		for (MapLabel l:mapUI.getMapData().getMapLabels()) {
			// Labels are matched by identity, while features and shapes are matched with equals.
			if (l.getMapLayer() == ml) {
				mapUI.getCurrentObjects().remove(l);
				todeletelabels.add(l);
			}
		}
		for (MapLabel l:todeletelabels) {
			mapData.getMapLabels().remove(l);
			uag.addAction(new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.LABEL, l, null, null, null, null, null));
		}
		// The layer index is recorded before the removal, so an undo can put the layer back at its
		// old position.
		uag.addAction(new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.LAYER, ml, null, null, index, null, null));
		mapData.getMapLayers().remove(ml);
		
		getUndoRedoHandler().push(uag);
	}
}
