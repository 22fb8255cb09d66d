package com.obvibex.ographer.generator.battlemat;

import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;

public class MakeDungeonGeomorph {
	
	/**
	 * This makes up to two rooms below a block that starts at offsetx,offsety. Each attempt picks
	 * a new random exit along the bottom edge. A failed attempt adds nothing, so the rooms list
	 * may gain 0, 1 or 2 entries.
	 */
	private static void tryToMakeRoomToTheBottom(List<Rectangle> rooms, boolean prefercorridor, boolean[][] checkoverlaps, List<MapShape> shapes, MapLayer shapelayer, MapLayer featurelayer, List<Feature> features,
			int offsetx, int offsety, String wall, String floor, int width, int height) {
		Rectangle success = null;
		
		//try a room on the bottom
		int tries = 0;
		while(success == null && tries < 3) {
			// The cast truncates toward zero, so the exit offset lands in 1..width-1. For width
			// 10, values from -1 up to 9 truncate to 0..8, and adding 1 gives 1..9. Offset 1 is
			// the most likely because both the negative and the small positive products truncate
			// to 0.
			int topexit = (int) (Math.random() * width - 1)+1;
			success = makeRoomBottom(prefercorridor, checkoverlaps,shapes,shapelayer,featurelayer,features, offsetx+topexit,offsety+height,wall,floor);
			tries++;
		}
		if(success != null) {
			rooms.add(success);
		}
		// This is reset so that a room from the first loop is not added a second time when the
		// second loop is skipped.
		success = null;
		
		//try to make another one on the same side if it fits
		if(width > 6)
		{
			tries = 0;
			while(success == null && tries < 3) {
				int topexit = (int) (Math.random() * width - 1)+1;
				success = makeRoomBottom(prefercorridor, checkoverlaps,shapes,shapelayer,featurelayer,features, offsetx+topexit,offsety+height,wall,floor);
				tries++;
			}
		}
		if(success != null) {
			rooms.add(success);
		}
	}
	
	private static void tryToMakeRoomToTheRight(List<Rectangle> rooms, boolean prefercorridor, boolean[][] checkoverlaps, List<MapShape> shapes, MapLayer shapelayer, MapLayer featurelayer, List<Feature> features,
			int offsetx, int offsety, String wall, String floor, int width, int height) {
		Rectangle success = null;
		
		//try a room
		int tries = 0;
		while(success == null && tries < 3) {
			int rightexit = (int) (Math.random() * height - 1)+1;
			success = makeRoomRight(prefercorridor, checkoverlaps,shapes,shapelayer,featurelayer,features, offsetx+width,offsety+rightexit,wall,floor);
			tries++;
		}
		if(success != null) {
			rooms.add(success);
		}
		success = null;
		
		//try another room
		if(height > 6)
		{
			tries = 0;
			// The second room on this side gets 5 attempts, compared with 3 for the first.
			while(success == null && tries < 5) {
				int anotherexit = (int) (Math.random() * height - 1)+1;
				success = makeRoomRight(prefercorridor, checkoverlaps,shapes,shapelayer,featurelayer,features, offsetx+width,offsety+anotherexit,wall,floor);
				tries++;
			}
		}
		if(success != null) {
			rooms.add(success);
		}
	}
	
	private static void tryToMakeRoomToTheLeft(List<Rectangle> rooms, boolean prefercorridor, boolean[][] checkoverlaps, List<MapShape> shapes, MapLayer shapelayer, MapLayer featurelayer, List<Feature> features,
			int offsetx, int offsety, String wall, String floor, int width, int height) {
		Rectangle success = null;
		
		//try a room
		int tries = 0;
		while(success == null && tries < 3) {
			int leftexit = (int) (Math.random() * height - 1)+1;
			success = makeRoomLeft(prefercorridor, checkoverlaps,shapes,shapelayer,featurelayer,features, offsetx,offsety+leftexit,wall,floor);
			tries++;
		}
		if(success != null) {
			rooms.add(success);
		}
		success = null;
		
		//try another room
		if(height > 6)
		{
			tries = 0;
			while(success == null && tries < 5) {
				int anotherexit = (int) (Math.random() * height - 1)+1;
				success = makeRoomLeft(prefercorridor, checkoverlaps,shapes,shapelayer,featurelayer,features, offsetx,offsety+anotherexit,wall,floor);
				tries++;
			}
		}
		if(success != null) {
			rooms.add(success);
		}
	}
	
	private static Rectangle makeRoomTop(boolean prefercorridor, boolean[][] checkoverlaps, List<MapShape> shapes, MapLayer shapelayer, MapLayer featurelayer, List<Feature> features,
			int offsetx, int offsety, String wall, String floor) {
		Point2D dims = getRoomDimensions(true, prefercorridor);
		int width = (int)dims.getX();
		int height = (int)dims.getY();
		
		// The room is shifted so that its bottom edge sits on the requested exit row and it is
		// centred on the exit column. For width 5 it starts 2 tiles to the left.
		offsety -= height;
		offsetx -= width/2;

		boolean canplace = checkCanPlaceRoom(checkoverlaps, offsetx, offsety, width, height);
		
		
		//place room if we can
		if(!canplace)
			return null;
		else {
			Feature door1 = new Feature("Battlemat/Door Wood", false, false, false, false, null, 0, null, -1, -1, false, false, null, "door", false, false, false, false, featurelayer);			
			// Tile coordinates are multiplied by 300 to get battlemat positions. The door sits
			// centred on the room's bottom edge, which is the row where the caller asked for the
			// exit.
			door1.setLocation(ViewLevel.BATTLEMAT, new Point2D((offsetx+width/2)*300, (offsety+height)*300));
			features.add(door1);
			
			BattlematDataGenerator.makeRoom(shapes, new Polygon(), 0+offsetx, 0+offsety, width+offsetx, height+offsety, wall, floor, shapelayer,"room");
			
			// This must run only after checkCanPlaceRoom returned true, because it writes to every
			// cell without checking bounds.
			updateCantPlace(checkoverlaps, offsetx, offsety, width, height);
			
			return new Rectangle(offsetx,offsety,width,height);
		}
	}
	
	private static Rectangle makeRoomBottom(boolean prefercorridor, boolean[][] checkoverlaps,List<MapShape> shapes, MapLayer shapelayer, MapLayer featurelayer, List<Feature> features,
			int offsetx, int offsety, String wall, String floor) {
		Point2D dims = getRoomDimensions(true, prefercorridor);
		int width = (int)dims.getX();
		int height = (int)dims.getY();
		
		// Only the horizontal centring is applied, because the room grows downward from the exit
		// row.
		offsetx -= width/2;
		
		boolean canplace = checkCanPlaceRoom(checkoverlaps, offsetx, offsety, width, height);
		
		//place room if we can
		if(!canplace)
			return null;
		else {
			Feature door1 = new Feature("Battlemat/Door Wood", false, false, false, false, null, 0, null, -1, -1, false, false, null, "door", false, false, false, false, featurelayer);			
			// The door goes on the room's top edge, at the exit row that was passed in.
			door1.setLocation(ViewLevel.BATTLEMAT, new Point2D((offsetx+width/2)*300, offsety*300));
			features.add(door1);
			
			BattlematDataGenerator.makeRoom(shapes, new Polygon(), 0+offsetx, 0+offsety, width+offsetx, height+offsety, wall, floor, shapelayer,"room");
			
			updateCantPlace(checkoverlaps, offsetx, offsety, width, height);
			
			return new Rectangle(offsetx,offsety,width,height);
		}
	}
	
	/**
	 * This marks the cells offsetx..offsetx+width-1 by offsety..offsety+height-1 as taken, the
	 * same half-open box that checkCanPlaceRoom tests.
	 */
	private static void updateCantPlace(boolean[][] checkoverlaps, int offsetx, int offsety, int width, int height) {
		for(int i = 0+offsetx; i < width+offsetx; i++ ) {
			for(int j = 0+offsety; j < height+offsety; j++ ) {
				checkoverlaps[i][j] = true;
			}
		}
	}

	private static boolean checkCanPlaceRoom(boolean[][] checkoverlaps, int offsetx, int offsety, int width, int height) {
		boolean canplace = true;
		for(int i = 0+offsetx; i < width+offsetx; i++ ) {
			// Only the lower half of each array dimension counts as placeable. A grid of length 40
			// accepts column indices 0..19, so callers must size checkoverlaps at twice the usable
			// area.
			if(i < 0 || i >= checkoverlaps.length/2) {
				canplace = false;
				break;
			}
			
			for(int j = 0+offsety; j < height+offsety; j++ ) {
				if(j < 0 || j >= checkoverlaps[0].length/2) {
					canplace = false;
					break;
				}
				else if(checkoverlaps[i][j]) {
					canplace = false;
					break;
				}
				
				if(!canplace)
					break;
			}
		}
		return canplace;
	}
	
	public static void addDoor(MapLayer featurelayer, List<Feature> features,
			int offsetx, int offsety, double rotate) {
		Feature door1 = new Feature("Battlemat/Door Wood", false, false, false, false, null, rotate, null, -1, -1, false, false, null, "door", false, false, false, false, featurelayer);
		// The rotation lets the same door feature face any wall.
		door1.setLocation(ViewLevel.BATTLEMAT, new Point2D(offsetx*300, offsety*300));
		features.add(door1);
	}
	
	public static boolean checkIfRoomAvailable(boolean[][] tilesused, int x, int y, int w, int h) {
		for(int i = x; i < x + w; i++) {
			for(int j = y; j < y + h; j++) {
				// Cells past the end of the grid count as unavailable. Any in-range cell that is
				// already used also rejects the room.
				if(i >= tilesused.length)
					return false;
				
				if(j >= tilesused[i].length)
					return false;
				
				if(tilesused[i][j])
					return false;
			}
		}
		return true;
	}

}
