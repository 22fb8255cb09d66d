/*
 * Grows a dungeon outward from a centered Entrance room by following each room template's
 * adjacency list. Each room is placed against a randomly chosen free exit of the room it hangs
 * from, sometimes through a short connector. Placement writes both the terrain grid, which serves
 * as the occupancy map for overlap checks, and the caller's shape, feature and label lists. The
 * exits map carries each placed room's remaining exits down to its children. generate repeats
 * whole attempts until every required room fits, and otherwise restores the attempt that placed
 * the most rooms directly off the Entrance.
 */
package com.obvibex.ographer.generator.battlemat;

import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.mapobjects.Terrain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

//store each room's exit array, pick one of the exits at random

//connector rules
//to corridor: 75% of the time
//length: {1,1,1,2,2,3}
public class ProceduralDungeonGenerator {

	Map<String, ProceduralDungeonRoom> rooms = new HashMap<>();
	/**
	 * Remaining exits per placed room name. createRooms picks from the parent's list and removes
	 * the exit it used, so each exit holds at most one room.
	 */
	Map<String, List<Exit>> exits = new HashMap<>();
	Random random = new Random();
	/**
	 * Set when a required room below the Entrance's children fails to fit; it is reset at the
	 * start of each attempt.
	 */
	private boolean subtreeFailed;

	/**
	 * Indexed [x][y] in grid cells; one cell is 300 map units.
	 */
	Terrain[][] terrain;
	List<MapShape> shapes;
	List<Feature> features;
	List<MapLabel> labels;
	HashSet<Note> notes;
	MapLayer shapeLayer;
	MapLayer featureLayer;
	MapLayer labelLayer;
	
	/**
	 * The grid and collections belong to the caller and are filled in place. The seed fixes every
	 * random size, exit and connector choice.
	 */
	public ProceduralDungeonGenerator(int seed, Terrain[][] terrain, List<MapShape> shapes, List<Feature> features, List<MapLabel> labels,
			HashSet<Note> notes, MapLayer shapeLayer, MapLayer featureLayer, MapLayer labelLayer) {
		random.setSeed(seed);

		this.terrain = terrain;
		this.shapes = shapes;
		this.features = features;
		this.labels = labels;
		this.notes = notes;
		this.shapeLayer = shapeLayer;
		this.featureLayer = featureLayer;
		this.labelLayer = labelLayer;
	}
	
	/**
	 * Needs an "Entrance" entry, and every name listed as adjacent must also be a key in the map.
	 */
	public boolean generate(Map<String, ProceduralDungeonRoom> rooms) {

		this.rooms = rooms;
		boolean success = false;
		
		int tries = 0;
		int mostRooms = 0;
		int roomCount = 0;
		Terrain[][] bestTerrain = null;
		List<MapShape> bestShapes = null;
		List<Feature> bestFeatures = null;
		List<MapLabel> bestLabels = null;
		HashSet<Note> bestNotes = null;

		// At most 1000 attempts. The loop ends on the first attempt in which every Entrance child
		// and every required descendant fit.
		while (!success && tries++ < 1000) {
			
			// Keeps copies of the map from the attempt with the most rooms, since the originals
			// are cleared below.
			if (roomCount > mostRooms) {
				mostRooms = roomCount;
				bestTerrain = new Terrain[terrain.length][];
				for (int i=0; i < terrain.length; i++) {
					// Cloning rows copies references only. That is enough because the reset below
					// puts new Terrain objects into the cells instead of changing the saved ones;
					// the list copies are likewise shallow.
					bestTerrain[i] = terrain[i].clone();
				}
				bestShapes = new ArrayList<>(shapes);
				bestFeatures = new ArrayList<>(features);
				bestLabels = new ArrayList<>(labels);
				bestNotes = new HashSet<>(notes);
			}
			
			// reset the map for a fresh attempt
			for (int i=0; i < terrain.length; i++) {
				for (int j=0; j < terrain[i].length; j++) {
					terrain[i][j] = new Terrain("Blank", true);
				}
			}
			
			shapes.clear();
			features.clear();
			labels.clear();
			notes.clear();
			roomCount = 0;	//track number of rooms so we can keep the most complete set when finished
			subtreeFailed = false;
			
			//create Entrance room
			ProceduralDungeonRoom entranceRoom =  rooms.get("Entrance");
			// The Entrance always succeeds and replaces its own exit list in exits for this
			// attempt.
			createEntrance(rooms, "Entrance", entranceRoom.minWidth,entranceRoom.minHeight,entranceRoom.maxWidth,entranceRoom.maxHeight);

			//create list of all rooms that connect directly from the Entrance
			List<String> roomsFromEntrance = entranceRoom.adjacentRooms;

			// A trailing "-" is stripped here, but a child of the Entrance still ends the attempt
			// when it fails, whether it is marked or not.
			for (String roomName : roomsFromEntrance) {
				if (roomName.endsWith("-")) {
					roomName = roomName.substring(0,roomName.length()-1);
				}
				ProceduralDungeonRoom room = rooms.get(roomName);
				int singleRoomTries = 0;
				boolean roomSuccess = false; 
				// Up to 25 placements per child. A failed createRooms leaves nothing behind, so it
				// can simply be called again with new random draws.
				while (!roomSuccess && singleRoomTries++ < 25) {
					roomSuccess = createRooms(rooms, room.type, "Entrance", room.minWidth,room.minHeight,room.maxWidth,room.maxHeight);
				}
				
				if (roomSuccess) {
					// roomCount counts only Entrance children, so the best attempt is judged by
					// those rather than by the total number of rooms.
					roomCount++;
				}
				success = roomSuccess;
				
				if (!success) {
					System.out.println("tries: " + tries);
					break;
				}
			}
			// Even with all children placed, a failed required descendant sends the loop into
			// another attempt.
			success = success && !subtreeFailed;

		}
		
		// Copies the best attempt back into the grid and lists the caller passed in.
		if (!success && bestTerrain != null && roomCount < mostRooms) {
			// The final attempt is never snapshotted, so it is kept when it placed at least as
			// many Entrance children as the best earlier one.
			for (int i=0; i < terrain.length; i++) {
				System.arraycopy(bestTerrain[i], 0, terrain[i], 0, terrain[i].length);
			}
			shapes.clear();
			shapes.addAll(bestShapes);
			features.clear();
			features.addAll(bestFeatures);
			labels.clear();
			labels.addAll(bestLabels);
			notes.clear();
			notes.addAll(bestNotes);
		}
		// When false, the grid and lists hold a partial dungeon.
		return success;

	}
	
	
	
	

	/**
	 * Size is the minimum plus a truncated fraction of the range, so it runs from min to max - 1.
	 * For example, min 3, max 6 and a draw of 0.9 give 3 + 2 = 5, and max is reached only when it
	 * equals min.
	 */
	private boolean createEntrance(Map<String, ProceduralDungeonRoom> roomMap, String roomName, int minWidth, int minHeight, int maxWidth,
			int maxHeight) {
		int roomWidth	= (int)(random.nextDouble()*(maxWidth - minWidth))  + minWidth;
		int roomHeight	= (int)(random.nextDouble()*(maxHeight - minHeight))  + minHeight;
		// Centers the room on the grid; any cells that fall outside the grid are skipped when
		// marking.
		int x = terrain.length/2 - roomWidth/2;
		int y = terrain[0].length/2 - roomHeight/2;
		
		//draw in table
		for (int j = x; j < x+roomWidth ; j++) {
			for (int k = y; k < y+roomHeight; k++) {
				if (j >= 0 && j < terrain.length && k>= 0 && k< terrain[j].length)
					terrain[j][k] = new Terrain("Floor/Stone Light",false);
			}
		}
		
		List<Exit> exitList = new ArrayList<>();
		
		//draw room
		MapShape ms = BattlematDataGenerator.makeRoomCreatePolygon(x, y, x+roomWidth, y+roomHeight, "Rock Dark", 0.10, "Pavers Light", shapeLayer, "room", exitList);
		shapes.add(ms);
		
		// The list given to makeRoomCreatePolygon is the one stored under the room name, and
		// createRooms later picks its exits from it.
		exits.put(roomName,exitList);
		//put label in room
		MapLabel ml = MapLabel.builder().style("Room").text(roomName).fontFace("Arial").
				color(Color.BLACK).outlineSize(0).outlineColor(Color.BLACK).
				backgroundColor(null).dropShadowColor(null).dropShadowRadius(0).dropShadowSpread(0).rotate(0).
				isWorld(true).isContinent(true).isKingdom(true).isProvince(true).isBold(false).isItalic(false).gmOnly(false).
				textAlignment(TextAlignment.CENTER).tags("room number").mapLayer(labelLayer).build();
		ml.setLocationAndScale(ViewLevel.BATTLEMAT, new Point2D((x+roomWidth/2) * 300, (y+roomHeight/2) * 300),25d);
		labels.add(ml);
		
		return true;
	}
	
	
	/**
	 * roomName is the template type. It serves as the key for its own adjacency list and as its
	 * label and exits key, and priorRoomName must already have an exit list in exits. Returns
	 * false only when the connector or the room would overlap, after undoing anything it added.
	 * Returns true once the room is placed, whatever its children do.
	 */
	private boolean createRooms(Map<String, ProceduralDungeonRoom> roomMap, String roomName, String priorRoomName, int minWidth, int minHeight, int maxWidth,
			int maxHeight) {
		List<String> roomList = roomMap.get(roomName).adjacentRooms;
		
		int roomWidth	= (int)(random.nextDouble()*(maxWidth - minWidth))  + minWidth;
		int roomHeight	= (int)(random.nextDouble()*(maxHeight - minHeight))  + minHeight;

		// Rooms whose name contains "hall" in any case are narrowed to 2 cells on one random axis,
		// unless a side is already 2 or less.
		if (roomName.toLowerCase().contains("hall")) {
			if (roomWidth > 2 && roomHeight > 2) {
				if (random.nextBoolean()) {
					roomWidth = 2;
				} else {
					roomHeight = 2;
				}
			}
		}
		// The centered position is only a fallback for exit angles other than 0, 90, 180 and 270.
		int x = terrain.length/2 - roomWidth/2;
		int y = terrain[0].length/2 - roomHeight/2;
		
		//From prior room's Exit, get the real room position
		List<Exit> priorExitList = exits.get(priorRoomName);
		// Uniform pick from the parent's remaining exits; an empty list makes get(0) throw.
		Exit exit = priorExitList.get((int)(random.nextDouble()*priorExitList.size()));
		//ROOM LOCATION BASED ONLY ON THE COMING FROM ROOM
		if (exit.angle == 0) {
			// Dividing by 300 and subtracting .5 turns the exit coordinate into a cell index, e.g.
			// exit.x 1650 gives (int)5.0 = 5. The room is then centered on that column by
			// subtracting half its width.
			x = (int)(exit.x/300d - .5 ) - roomWidth/2;
			y = (int)(exit.y/300d);
		} else if (exit.angle == 90) {
			y = (int)(exit.y/300d - .5 ) - roomHeight/2;
			x = (int)(exit.x/300d);
		} else if (exit.angle == 180) {
			x = (int)(exit.x/300d - .5 ) - roomWidth/2;
			y = (int)(exit.y/300d);
			
		} else if (exit.angle == 270) {
			y = (int)(exit.y/300d - .5 ) - roomHeight/2;
			x = (int)(exit.x/300d);
		}
		
		// The door position, moved below to the far end of a connector when one is added.
		double exitX = exit.x;
		double exitY = exit.y;
		
		int connectorW = 0, connectorH = 0, connectorX = 0, connectorY = 0;
		
		//75% of the time add a short connector; otherwise the two spaces join directly
		if (random.nextDouble() < 0.75) {
			// Connector length is 1 half the time, 2 a third of the time and 3 a sixth of the
			// time. It runs along the exit direction and is 1 cell wide across it.
			final int[] lengthOpts = new int[] { 1,1,1,2,2,3 };
			connectorW = (	(exit.angle == 90 || exit.angle == 270) ? lengthOpts[random.nextInt(6)] : 1);
			connectorH = (	(exit.angle == 0 || exit.angle == 180) ? lengthOpts[random.nextInt(6)] : 1);
			
			// These replace the room's x and y, so after a connector the room lines up with the
			// connector's corner rather than being centered on the exit. Angle 0 puts the
			// connector above the exit row, and 270 puts it left of the exit column.
			if (exit.angle == 0) {
				x = (int)(exit.x/300d - .5 ) - connectorW/2;
				y = (int)(exit.y/300d) - connectorH;
			} else if (exit.angle == 90) {
				y = (int)(exit.y/300d - .5 ) - connectorH/2;
				x = (int)(exit.x/300d);
			} else if (exit.angle == 180) {
				x = (int)(exit.x/300d - .5 ) - connectorW/2;
				y = (int)(exit.y/300d);
			} else if (exit.angle == 270) {
				y = (int)(exit.y/300d - .5 ) - connectorH/2;
				x = (int)(exit.x/300d) - connectorW;
			}
			
			//check if there is room in the table!
			if (BattlematDataGenerator.doRoomsOverlap(terrain, x, y, connectorW, connectorH)) {
					System.out.println("corridor overlap");
					// will not fit
					return false;
			}
			// Saved so the connector cells can be blanked if the room itself then fails to fit.
			connectorX = x;
			connectorY = y;
			//put door there: door along the direction the exit is facing
			Feature door;
			// This is the first of two doors: it sits at the parent's exit, and the second goes at
			// the room end of the connector.
			door = new Feature("Battlemat/Door Wood", false,false,false,false,null,exit.angle,null,-1,-1,false,false,null,"door",false,false,false,false,featureLayer);
			door.setLocation(ViewLevel.BATTLEMAT, new Point2D(exit.x,exit.y));
			features.add(door);
			
			//put label in room
			MapLabel ml = MapLabel.builder().style("Room").text("*" + roomName).fontFace("Arial").
					color(Color.BLACK).outlineSize(0).outlineColor(Color.BLACK).
					backgroundColor(null).dropShadowColor(null).dropShadowRadius(0).dropShadowSpread(0).rotate(0).
					isWorld(true).isContinent(true).isKingdom(true).isProvince(true).isBold(false).isItalic(false).gmOnly(false).
					textAlignment(TextAlignment.CENTER).tags("room number").mapLayer(labelLayer).build();
			// The connector label uses fractional halves, so a 1-wide connector is labeled at its
			// cell center.
			ml.setLocationAndScale(ViewLevel.BATTLEMAT, new Point2D((x+connectorW/2d) * 300, (y+connectorH/2d) * 300),25d);
			labels.add(ml);
			
			//draw connector polygon
			MapShape ms = BattlematDataGenerator.makeRoomCreatePolygon(x, y, x+connectorW, y+connectorH, "Rock Dark", 0.15, "Pavers Light", shapeLayer, "room", new ArrayList<Exit>());
			// The connector's exit list is never stored in exits, so no room can hang from a
			// connector.
			shapes.add(ms);

			
			//draw in table a section of floor
			for (int j = x; j < x+connectorW ; j++) {
				for (int k = y; k < y+connectorH; k++) {
					if (j >= 0 && j < terrain.length && k>= 0 && k< terrain[j].length)
						terrain[j][k] = new Terrain("Floor/Stone Light",false);
				}
			}
			
			//move the door and room position past the connector
			if (exit.angle == 0) {
				// For angles 0 and 270, the room coordinate is already the connector's far corner
				// and is shifted by the room size below; for 90 and 180 it moves past the
				// connector here.
				exitY -= connectorH*300;
				
			} else if (exit.angle == 90) {
				exitX += connectorW*300;
				x += connectorW;

			} else if (exit.angle == 180) {
				exitY += connectorH*300;
				y += connectorH;
				
			} else if (exit.angle == 270) {
				exitX -= connectorW*300;
			}
			
		} 
		
		// Rooms opening up or left must end at the exit, so their origin moves back by their own
		// size. For example, angle 0 with y 6 and height 4 puts the room on rows 2 to 5.
		if (exit.angle == 0) {
			y -= roomHeight;
		} else if (exit.angle == 270) {
			x -= roomWidth;
		}
		
		System.out.println("x:" + x + " y:" + y + " angle:" + exit.angle + " roomWidth:" + roomWidth + " roomHeight:" + roomHeight);
		
		//check if there is room in the table!
		if (BattlematDataGenerator.doRoomsOverlap(terrain, x, y, roomWidth, roomHeight)) {
				System.out.println("room overlap");
				if (connectorW > 0) {
					// The connector's door, label and shape were the last items appended, so
					// removing the last element of each list undoes exactly those three.
					features.remove(features.size()-1);
					labels.remove(labels.size()-1);
					shapes.remove(shapes.size()-1);
					for (int j = connectorX; j < connectorX+connectorW ; j++) {
						for (int k = connectorY; k < connectorY+connectorH; k++) {
							if (j >= 0 && j < terrain.length && k>= 0 && k< terrain[j].length)
								terrain[j][k] = new Terrain("Blank", true);
						}
					}
				}
				// will not fit
				return false;
		}
		
		//remove used exit
		priorExitList.remove(exit);

		//put door there
		Feature door;
        // Only now, with the room known to fit, is the exit taken out of the parent's list, so
        // failed tries leave it for the next retry. This door sits at the connector's far end, or
        // at the original exit when there is no connector.
        door = new Feature("Battlemat/Door Wood", false,false,false,false,null,exit.angle,null,-1,-1,false,false,null,"door",false,false,false,false,featureLayer);
		door.setLocation(ViewLevel.BATTLEMAT, new Point2D(exitX,exitY));
		features.add(door);
		
		//put label in room
		MapLabel ml = MapLabel.builder().style("Room").text(roomName).fontFace("Arial").
				color(Color.BLACK).outlineSize(0).outlineColor(Color.BLACK).
				backgroundColor(null).dropShadowColor(null).dropShadowRadius(0).dropShadowSpread(0).rotate(0).
				isWorld(true).isContinent(true).isKingdom(true).isProvince(true).isBold(false).isItalic(false).gmOnly(false).
				textAlignment(TextAlignment.CENTER).tags("room number").mapLayer(labelLayer).build();
		// Integer halves put the label on the left or top edge of the middle cell for odd sizes,
		// e.g. width 5 gives x + 2.
		ml.setLocationAndScale(ViewLevel.BATTLEMAT, new Point2D((x+roomWidth/2) * 300, (y+roomHeight/2) * 300),25d);
		labels.add(ml);
		
		List<Exit> exitList = new ArrayList<>();
		// Registered before the children recurse, since they look up this list by name.
		exits.put(roomName,exitList);
		//draw room shape
		MapShape ms = BattlematDataGenerator.makeRoomCreatePolygon(x, y, x+roomWidth, y+roomHeight, "Rock Dark", 0.15, "Pavers Light", shapeLayer, "room", exitList);
		shapes.add(ms);

		System.out.println("added:" + roomName);
		//draw in table
		for (int j = x; j < x+roomWidth ; j++) {
			for (int k = y; k < y+roomHeight; k++) {
				if (j >= 0 && j < terrain.length && k>= 0 && k< terrain[j].length)
					terrain[j][k] = new Terrain("Floor/Stone Light",false);
			}
		}
		
		// Failures of required rooms deeper in the subtree are recorded in subtreeFailed; only the
		// overlap of this room decides the return value.
		if (roomList != null && !roomList.isEmpty()) {
			for (String nextRoomName : roomList) {
				// A trailing "-" makes a child optional: its failure is ignored, while a required
				// failure only sets subtreeFailed.
				boolean optional = nextRoomName.endsWith("-");
				if (optional) {
					nextRoomName = nextRoomName.substring(0,nextRoomName.length()-1);
				}
				ProceduralDungeonRoom room = roomMap.get(nextRoomName);
				// Each listed name must be a key in roomMap, otherwise reading room.type throws.
				if (!createRooms(roomMap, room.type, roomName, room.minWidth,room.minHeight,room.maxWidth,room.maxHeight) && !optional) {
					subtreeFailed = true;
				}
			}
		}
		
		
		return true;
	}

}
