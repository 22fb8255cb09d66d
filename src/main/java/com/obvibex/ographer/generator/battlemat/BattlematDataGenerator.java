/*
 * Procedurally builds battlemat content in two styles. The first style is three dungeon generators
 * that carve rooms into a Terrain grid and fill the caller's shape, feature and label lists. The
 * second is room builders that make one walled rectangle, put doors, windows and torches on its
 * walls, and then furnish it. All positions are in grid squares, and every square is 300 pixels,
 * so each placement multiplies by 300 when it writes a location and divides by 300 when it reads
 * one back. Furniture placement runs through checkAndPlaceFeature and getFeature, which share the
 * caller's set of padded bounding boxes, so anything placed earlier blocks later items. The order
 * of calls therefore decides which item gets a contested spot. breakUpRoomWallsForDoorsWindows can
 * then cut a room's walls around the doors and windows already in its object list.
 */
package com.obvibex.ographer.generator.battlemat;

import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapLogic;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.FeatureType;
import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.undo.Point;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.text.TextAlignment;

/**
 * All members are static and the class holds no fields, so every result lives in the grids, lists
 * and sets that callers pass in and that these methods change in place.
 */
public class BattlematDataGenerator {

	/**
	 * Grows a dungeon from a room centred in the grid by attaching new rooms to random open exits.
	 * Up to 5 rooms are added, and the loop gives up after 10 failed tries in a row. Each placed
	 * room is a polygon in shapes, floor squares in t and a door in features.
	 */
	public static void generateDungeon(Terrain[][] t, List<MapShape> shapes, List<Feature> features, List<MapLabel> maplabels, int roompercent, int corridorpercent, MapLayer mapLayer, MapLayer labelml,
      MapLayer shapelayer) {
		// Clamps the percentage to 1..90, so 0 becomes 1 and 95 becomes 90.
		if(roompercent < 1) roompercent = 1;
		if(roompercent > 90) roompercent = 90;

		int roomsquaresmax = (t.length * t[0].length) * roompercent / 100;

		int numRooms = 5;//default
		// Each side is the sum of two values in 1..4, giving 2..8 and favouring middle sizes.
		int roomwidth = ((int)(Math.random() * 4) + 1) + ((int)(Math.random() * 4) + 1);
		int roomheight = ((int)(Math.random() * 4) + 1) + ((int)(Math.random() * 4) + 1);
		// Centres the first room: on a 40-wide grid with width 5, x = 20 - 2 = 18, so columns
		// 18..22.
		int x = t.length / 2 - (roomwidth / 2);
		int y = t[0].length / 2 - (roomheight / 2);
		
		// Holds every unused room opening. makeRoomCreatePolygon appends four exits per room, and
		// the loop below draws from it and removes each exit it uses.
		List<Exit> exits = new ArrayList<>();
		System.out.println("made exits");

		// Passing exits makes this room contribute its four openings, one per wall, to the pool.
		MapShape initialRoom = BattlematDataGenerator.makeRoomCreatePolygon(x,
				y, x + roomwidth, y + roomheight, "Rock Dark", 0.1,
				"Pavers Light", shapelayer, "room", exits);
		shapes.add(initialRoom);

		// The bounds test skips squares outside the grid. Marking floor here is what makes
		// doRoomsOverlap treat these squares as taken.
		for(int j = x; j < x + roomwidth; j++) {
			for(int k = y; k < y + roomheight; k++) {
				if(j >= 0 && j < t.length && k >= 0 && k < t[j].length){
					t[j][k] = new Terrain("Floor/Stone Light", false);
				}
			}
		}

		//attach new rooms to random exits until numRooms are placed or 10 attempts in a row fail
		int maxCount = 0;
		// maxCount counts consecutive failures only, because a success resets it to 0, so the loop
		// can run long as long as rooms keep fitting.
		while(numRooms > 0 && maxCount < 10) {
			maxCount++;

			System.out.println("generate Dungeon numRooms:"+numRooms);
			// The pool is never empty here: the first room adds four exits, and each success
			// removes one and adds four more.
			Exit exit = exits.get((int)(Math.random() * exits.size()));
			// New rooms are larger than the first: each side is 2..12.
			roomwidth = ((int)(Math.random() * 6) + 1) + ((int)(Math.random() * 6) + 1);
			roomheight = ((int)(Math.random() * 6) + 1) + ((int)(Math.random() * 6) + 1);
			// preferCorridor is set only for exits of rooms wider and taller than 2. From those
			// exits there is an 80% chance the new room is thinned to 1 (60%) or 2 squares on the
			// side that lies along the exit's wall, which makes a corridor.
			if(exit.preferCorridor && Math.random() < 0.8) {
				//reduce dimension on same axis as exit angle.
				if(exit.angle ==0 || exit.angle==180) 
					roomwidth = Math.random() < 0.6 ?  1 : 2;
				else
					roomheight = Math.random() < 0.6 ? 1 : 2;
			}

			//get connecting location to this corridor exit
			if(exit.angle == 0) {
				//top edge of shape.. need to x subtract half of roomwidth in order to start param in right spot
				x = (int)(exit.x / 300.0 - 0.5) - roomwidth / 2;
				y = (int)(exit.y / 300.0) - roomheight;
			} else if(exit.angle == 90) {
				//right edge of shape.. need to y subtract half of roomheight in order to start param in right spot
				y = (int)(exit.y / 300.0 - 0.5) - roomheight / 2;
				// A right exit sits on the parent's right edge line, so the new room starts at
				// that column, just outside the parent.
				x = (int) (exit.x / 300.0);
			} else if(exit.angle == 180) {
				//bottom edge of shape.. need to x subtract half of roomwidth in order to start param in right spot
				x = (int)(exit.x / 300.0 - 0.5) - roomwidth / 2;
				// A bottom exit sits on the parent's bottom line, so the new room starts at that
				// row, just below the parent.
				y = (int) (exit.y / 300.0);
			} else if(exit.angle == 270) {
				//left edge of shape.. need to y subtract half of roomheight in order to start param in right spot
				y = (int)(exit.y / 300.0 - 0.5) - roomheight / 2;
				x = (int) (exit.x / 300.0);
			}
			System.out.println("exit:" + (exit.x / 300.0) + "," + (exit.y / 300.0) + "/" + exit.angle + " room x:" + x + " y:" + y + " roomWidth:" + roomwidth
					+ " roomHeight:" + roomheight);


			// A rejected spot leaves the exit in the pool for a later draw and counts toward the
			// 10-failure limit.
			if(doRoomsOverlap(t, x, y, roomwidth, roomheight)) continue;
			
			maxCount = 0;
			// The new room's four exits join the pool, including one on the wall it shares with
			// its parent.
			MapShape ms = BattlematDataGenerator.makeRoomCreatePolygon(x, y, x + roomwidth, y + roomheight, "Rock Dark", 0.1, "Pavers Light", shapelayer, "room", exits);
			shapes.add(ms);

			for(int j = x; j < x + roomwidth; j++) {
				for(int k = y; k < y + roomheight; k++) {
					if(j >= 0 && j < t.length && k >= 0 && k < t[j].length){
						t[j][k] = new Terrain("Floor/Stone Light", false);
					}
				}
			}
			
			// The door takes the exit's angle as its rotation and sits exactly on the exit's pixel
			// point on the shared wall.
			Feature door = new Feature("Battlemat/Door Wood", false, false, false, false, null, exit.angle, null, -1, -1,
					false, false, null, "door", false, false, false, false, mapLayer);
			door.setLocation(ViewLevel.BATTLEMAT, new Point2D(exit.x, exit.y));
			features.add(door);
			// Removing the used exit keeps a second room from being hung on the same opening.
			exits.remove(exit);

			numRooms--;
		}
    }

	/**
	 * Reports true when the width by height block at (x, y) leaves the grid or when any of its
	 * squares has a type name without "Blank". For example, x = -1 or x + width = t.length + 1
	 * returns true at once. A width or height of 0 checks only the bounds.
	 */
	public static boolean doRoomsOverlap(Terrain[][] t, int x, int y, int width, int height) {
		if(x < 0 || y < 0 || (x + width) > t.length || (y + height) > t[0].length ) {
			//Out of bounds, so say "Yes, overlaps"
			return true;
		}
		for(int i = x; i < x + width; i++) {
			for(int j = y; j < y + height; j++) {
				// The test is contains, not equals, so any type name with "Blank" in it counts as
				// empty.
				if(!t[i][j].getTypeName().contains("Blank")) {
					System.out.println(t[i][j].getTypeName());
					return true;
				}
			}
		}
		return false;
	}

			
	/**
	 * Builds a dungeon by repeatedly picking an existing floor square and growing a room or
	 * corridor out of it into blank neighbours. The first room is labelled "1" and each added room
	 * gets the next number. It stops once the placed area reaches roompercent of the grid or after
	 * 500 failed attachments.
	 */
	public static void generateDungeonPrior(Terrain[][] t, List<MapShape> shapes, List<Feature> features, List<MapLabel> maplabels, int roompercent, int corridorpercent, MapLayer maplayer, MapLayer labelml,
      MapLayer shapelayer) {
		if(roompercent < 1) roompercent = 1;
		if(roompercent > 90) roompercent = 90;

		// Target area example: a 40 by 30 grid at 25% gives 1200 * 25 / 100 = 300 squares.
		int roomsquaresmax = (t.length * t[0].length) * roompercent / 100;

		int roomwidth = ((int)(Math.random() * 4) + 1) + ((int)(Math.random() * 4) + 1);
		int roomheight = ((int)(Math.random() * 4) + 1) + ((int)(Math.random() * 4) + 1);
		int x = t.length / 2 - (roomwidth / 2);
		int y = t[0].length / 2 - (roomheight / 2);
		//Make Initial Room

		MapShape ms = BattlematDataGenerator.makeRoomCreatePolygon(x, y, x + roomwidth, y + roomheight,
				"Rock Dark", 0.1, "Pavers Light", shapelayer, "room");
		shapes.add(ms);

		for(int j = x; j < x + roomwidth; j++) {
			for(int k = y; k < y + roomheight; k++) {
				if(j >= 0 && j < t.length && k >= 0 && k < t[j].length){
					t[j][k] = new Terrain("Floor/Stone Light", false);
				}
			}
		}

		//make Label for this room, put in center of starting room
		MapLabel ml = MapLabel.builder().style("Room").text("1").fontFace("Arial")
				.color(Color.BLACK).outlineSize(0.0).outlineColor(Color.BLACK)
				.backgroundColor(null).dropShadowColor(null)
				.dropShadowRadius(0.0).dropShadowSpread(0.0).rotate(0.0)
				.isWorld(true).isContinent(true).isKingdom(true).isProvince(true)
				.isBold(false).isItalic(false).gmOnly(false)
				.textAlignment(TextAlignment.CENTER).tags("room number")
				.mapLayer(labelml).build();
		// Puts the label at the grid's middle in pixels, which the first room is centred on: a
		// 40-wide grid gives (39 / 2) * 300 = 5850. 25.0 is the label scale.
		ml.setLocationAndScale(ViewLevel.BATTLEMAT, new Point2D(((t.length - 1) / 2.0) * 300, ((t[0].length - 1) / 2.0) * 300), 25.0);
		maplabels.add(ml);

		//Room creation loop target: roompercent of squares has rooms
		int roomsquarecounter = roomwidth * roomheight;
		int fails = 0;
		int nextx = -1;
		int nexty = -1;
		int nextx2 = -1;
		int nexty2 = -1;
		int counter = 2;
		// The loop ends on reaching the target area, or after 500 attachments that returned 0.
		// Other outcomes leave fails unchanged.
		while(roomsquarecounter < roomsquaresmax && fails < 500) {
			roomwidth = ((int)(Math.random() * 4) + 1) + ((int)(Math.random() * 4) + 1);
			roomheight = ((int) (Math.random() * 4) + 1) + ((int) (Math.random() * 4) + 1);

			//0 to 100, corridorpercent is likelyhood of rooms being corridors
			if (Math.random() < corridorpercent / 100.0) {
				if (Math.random() < 0.5) {//50% chance width is 1
					roomwidth = 1;
					roomheight += 3;
				} else {
					roomheight = 1;
					roomwidth += 3;
				}
			}

			// A start square left by the previous corridor is used exactly once and then cleared,
			// so corridors can chain end to end.
			if (nextx >= 0 && nexty >= 0) {
				x = nextx;
				y = nexty;
				nextx = -1;
				nexty = -1;
			} else {
				// Chooses x in 0..t.length - roomwidth, so a room of that width starting here
				// stays inside the grid.
				x = (int) (Math.random() * (t.length - roomwidth + 1));
				y = (int) (Math.random() * (t[0].length - roomheight + 1));
				nextx2 = -1;
				nexty2 = -1;
			}
			//check room x,y location are valid
			int fails2 = 0;
			// Redraws up to 100 times until the start square is existing floor. After 100 misses
			// the last draw is used anyway.
			while (!t[x][y].getTypeName().equals("Floor/Stone Light") && fails2 < 100) {
				x = (int) (Math.random() * (t.length - roomwidth + 1));
				y = (int) (Math.random() * (t[0].length - roomheight + 1));
				fails2++;
			}
			//check room area for 'clear locations'
			boolean clear = MakeDungeonGeomorph.generateDungeonCheckForClearArea(t, roomwidth, roomheight, x, y);
			if(!clear && nextx2 > 0) {
				//2nd chance, use 2nd sub-room corner for this room.
				int origx = x;
				int origy = y;
				x = nextx2;
				y = nexty2;
				clear = MakeDungeonGeomorph.generateDungeonCheckForClearArea(t, roomwidth, roomheight, x, y);
				if(!clear) {
					roomwidth = 1;
					roomheight = 1;
					clear = MakeDungeonGeomorph.generateDungeonCheckForClearArea(t, roomwidth, roomheight, x, y);
					if(!clear) {
						x = origx;
						y = origy;
						clear = MakeDungeonGeomorph.generateDungeonCheckForClearArea(t, roomwidth, roomheight, x, y);
					}
				}
			}
			if(!clear) {
				//room expansion direction: 0 up, 1 right, 2 down, 3 left
				List<Integer> nextdirections = new ArrayList<>();
				// Collects the blank neighbours of (x, y). This test uses exact equality with
				// "Blank", unlike the contains test in doRoomsOverlap.
				if(y > 0 && "Blank".equals(t[x][y-1].getTypeName()))
					nextdirections.add(0);
				if(x < t.length - 1 && "Blank".equals(t[x+1][y].getTypeName()))
					nextdirections.add(1);
				if(y < t[0].length -1 && "Blank".equals(t[x][y+1].getTypeName()))
					nextdirections.add(2);
				if(x > 0 && "Blank".equals(t[x-1][y].getTypeName()))
					nextdirections.add(3);
				if(nextdirections.size() > 0) {
					// Picks one of the open directions at random, each with equal chance.
					int nextdirection = nextdirections.get((int) (Math.random()*nextdirections.size()));
					if(nextdirection==2) {
						// Each helper returns the squares it placed, or 0 when the area was
						// blocked or too near the edge. A 0 is the only case that counts as a
						// failure.
						int roomsquarecounternew = addRoomCorridorBelow(t, shapes, features, maplabels, roomwidth, roomheight, x, y,
								counter, maplayer, labelml, shapelayer);
						roomsquarecounter += roomsquarecounternew;
						// After a success, a thin new room stores a start square at one of its
						// ends or sides in nextx and nexty, so the next pass grows from there
						// instead of a random floor square.
						if(roomsquarecounternew != 0) {
							counter++;
							if(roomwidth == 1) {
								double ca = Math.random();
								if(ca < 0.5) {
									nextx = x;
									nexty = y + roomheight;
								} else {
									nextx = x;
									nexty = y - 1;
								}
							}
							if(roomheight == 1) {
								double ca = Math.random();
								if(ca < 0.5)
									nextx = x - roomwidth / 2;
								else
									nextx = x + roomwidth / 2;
								nexty = y;
							}
						} else fails++;
					} else if(nextdirection==1) {
						int roomsquarecounternew = addRoomCorridorRight(t, shapes, features, maplabels, roomwidth, roomheight, x, y,
								counter, maplayer, labelml, shapelayer);
						roomsquarecounter += roomsquarecounternew;
						if(roomsquarecounternew != 0) {
							counter++;
							if(roomwidth == 1) {
								nextx = x + roomwidth;
								nexty = y + Math.random() < 0.5? roomheight /2 : -roomheight/2;
							}
							if(roomheight == 1) {
								double ca = Math.random();
								if(ca < 0.5)
									nextx = x - roomwidth / 2;
								else
									nextx = x + roomwidth / 2;
								nexty = y;
							}
						} else fails++;
					} else if(nextdirection==3) {
						int roomsquarecounternew = addRoomCorridorAbove(t, shapes, features, maplabels, roomwidth, roomheight, x, y,
								counter, maplayer, labelml, shapelayer);
						roomsquarecounter += roomsquarecounternew;
						if(roomsquarecounternew != 0) {
							counter++;
							if(roomwidth == 1) {
								nextx = x;
								nexty = y - roomheight;
							}
							if(roomheight == 1) {
								double ca = Math.random();
								if(ca < 0.5)
									nextx = x - roomwidth / 2;
								else
									nextx = x + roomwidth / 2;
								nexty = y;
							}
						} else fails++;
					} else {//==0
						int roomsquarecounternew = addRoomCorridorLeft(t, shapes, features, maplabels, roomwidth, roomheight, x, y,
								counter, maplayer, labelml, shapelayer);
						roomsquarecounter += roomsquarecounternew;
						if(roomsquarecounternew != 0) {
							counter++;
							if (roomwidth == 1) {
								nextx = x + roomwidth;
								nexty = y - Math.random() < 0.5 ? roomheight / 2 : -roomheight / 2;
							}
							if (roomheight == 1) {
								double ca = Math.random();
								if (ca < 0.5) {
									nextx = x;
									nexty = y - roomheight / 2;
								} else {
									nextx = x;
									nexty = y + roomheight / 2;
								}
							}
						} else fails++;
					}
				}
			}
		}
	}

	/**
	 * Builds a maze of rooms and halls on a private boolean grid. Each round picks a random
	 * existing room, picks a random wall on it and a door point along that wall, then tries to
	 * place a new room or hall beyond the door. It stops when the area returned by
	 * makeDungeonRoomNew reaches 29.5% of the grid or after 500 misses in a row.
	 */
	public static void generateDungeonB(Terrain[][] t, List<MapShape> shapes, List<Feature> features, MapLayer featuresML, MapLayer aboveTerrainML) {
		//Another maze/dungeon generator.
		double maxpercentfull = .295;
		// The grid is shared by every makeDungeonRoomNew call in this run. t itself is only read
		// for its dimensions.
		boolean[][] grid = new boolean[t.length][t[0].length];
		int count = 0;
		// Sizes come from (int)(random * 5 + 2), so each side is 2..6.
		int w = (int)(Math.random() * 5. + 2.); int h = (int)(Math.random() * 5. + 2.);
		// roomx is in 0..t.length - w - 1, so the first room fits inside the grid.
		int roomx = (int)(Math.random() * (t.length-w)); int roomy = (int)(Math.random() * (t[0].length-h));
		count += MakeDungeonGeomorph.makeDungeonRoomNew(shapes, grid, w, h, roomx, roomy, aboveTerrainML);

		double currentpercentfull = 0.0;
		// Stops after 500 rooms in a row that do not fit, for a grid where no further room fits.
		int fails = 0;
		while(currentpercentfull < maxpercentfull && fails < 500) {
			// Any room placed so far can be the parent. The cast requires every shape in the list,
			// including any already there from the caller, to be a Polygon.
			MapShape previous = shapes.get((int)(Math.random() * shapes.size()));
			int wall = (int)(Math.random() * 4);//0 n, 1 e, 2 s, 3 w
			Polygon p = (Polygon)previous.getShape();
			// The polygon's points are pixel coordinates, read by index and divided by 300 to get
			// squares.
			ObservableList<Double> pts = p.getPoints();
			int doorx = 0, doory = 0;
			w = (int)(Math.random() * 5. + 2.); h = (int)(Math.random() * 5. + 2.);
			double hallchance = Math.random();
			if(wall == 0) {
				// Wall 0: the door column is drawn uniformly between point 0's and point 2's x,
				// and the door row comes from point 1's y.
				doorx = (int)(((pts.get(2) - pts.get(0)) * Math.random() + pts.get(0))/300.0);
				doory = (int)(pts.get(1)/300);
				// There is a 30% chance of a hall one square wide with a doubled length of 4..12.
				if(hallchance < .3) {w = 1; h*=2;}
				// Centres the new room on the door column and ends it at the door row, so it lies
				// beyond that wall.
				roomx = doorx - w/2; roomy = doory - h;
			} else if(wall == 1) {
				doorx = (int)(pts.get(2)/300);
				doory = (int)(((pts.get(5) - pts.get(3)) * Math.random() + pts.get(3))/300.0);
				if(hallchance < .3) {w *= 2; h= 1;}
				roomx = doorx; roomy = doory - h/2;
			} else if(wall == 2) {
				doorx = (int)(((pts.get(2) - pts.get(0)) * Math.random() + pts.get(0))/300.0);
				doory = (int)(pts.get(5)/300);
				if(hallchance < .3) {w = 1; h*=2;}
				roomx = doorx - w/2; roomy = doory;
			} else if(wall == 3) {
				doorx = (int)(pts.get(4)/300);
				doory = (int)(((pts.get(5) - pts.get(3)) * Math.random() + pts.get(3))/300.0);
				if(hallchance < .3) {w *= 2; h= 1;}
				roomx = doorx - w; roomy = doory - h/2;
			}

			// A positive count means the room fit. Only then is a door added and the failure
			// streak reset.
			int newcount = MakeDungeonGeomorph.makeDungeonRoomNew(shapes, grid, w, h, roomx, roomy, aboveTerrainML);
			if(newcount > 0) {
				MakeDungeonGeomorph.addDungeonDoor(features, wall, doorx, doory, featuresML);
				fails = 0;
			} else fails++;
			count += newcount;
			// When a hall was placed, a second room of fresh size is tried at the hall's far end,
			// with its own door there. Its area is not added to count.
			if(newcount > 0 && hallchance < .3) {
				if(wall == 0) {
					doory = roomy; roomy -= h;
					w = (int)(Math.random() * 5. + 2.); h = (int)(Math.random() * 5. + 2.);
					newcount = MakeDungeonGeomorph.makeDungeonRoomNew(shapes, grid, w, h, roomx, roomy, aboveTerrainML);
					if(newcount > 0)
						MakeDungeonGeomorph.addDungeonDoor(features, wall, doorx, doory, featuresML);
				} else if(wall == 1) {
					doorx = roomx + w;
					w = (int)(Math.random() * 5. + 2.); h = (int)(Math.random() * 5. + 2.);
					newcount = MakeDungeonGeomorph.makeDungeonRoomNew(shapes, grid, w, h, roomx, roomy, aboveTerrainML);
					if(newcount > 0)
						MakeDungeonGeomorph.addDungeonDoor(features, wall, doorx, doory, featuresML);
				} else if(wall == 2) {
					doory = roomy + h;
					w = (int)(Math.random() * 5. + 2.); h = (int)(Math.random() * 5. + 2.);
					newcount = MakeDungeonGeomorph.makeDungeonRoomNew(shapes, grid, w, h, roomx, roomy, aboveTerrainML);
					if(newcount > 0)
						MakeDungeonGeomorph.addDungeonDoor(features, wall, doorx, doory, featuresML);
				} else if(wall == 3) {
					doorx = roomx; roomx -= w;
					w = (int)(Math.random() * 5. + 2.); h = (int)(Math.random() * 5. + 2.);
					newcount = MakeDungeonGeomorph.makeDungeonRoomNew(shapes, grid, w, h, roomx, roomy, aboveTerrainML);
					if(newcount > 0)
						MakeDungeonGeomorph.addDungeonDoor(features, wall, doorx, doory, featuresML);
				}
			}

			// Example: 354 placed squares on a 40 by 30 grid gives 354 / 1200 = 0.295, which ends
			// the loop.
			currentpercentfull = 1.0 * count / (t.length * t[0].length);
		}
	}

    /**
     * Tries to add a room to the left of floor square (x, y). It covers columns x - roomwidth .. x
     * - 1 and roomheight rows centred on y. It returns roomwidth * roomheight on success and 0 if
     * the room is too near an edge or would overlap existing floor.
     */
    private static int addRoomCorridorLeft(Terrain[][] t, List<MapShape> shapes, List<Feature> features, List<MapLabel> labels,
    		int roomwidth, int roomheight, int x, int y, int counter, MapLayer ml, MapLayer labelml, MapLayer shapelayer) {
    	int roomsquarecounter = 0;
		// Keeps at least one square of margin from the grid edges. With roomwidth 3, x must be at
		// least 5, since x - 3 - 1 > 0.
		if(y - roomheight/2 > 0 && y + (roomheight+1)/2 < t[0].length-1 && x - roomwidth -1> 0) {
			boolean cantplace = false;
			for(int m = x-roomwidth; m<x; m++) {
				// Row range example: roomheight 5 gives y - 2 .. y + 2, and roomheight 4 gives y -
				// 2 .. y + 1, so it is always exactly roomheight rows.
				for(int n = y-roomheight/2; n<y+(roomheight+1)/2; n++) {
					if("Floor/Stone Light".equals(t[m][n].getTypeName())) {
						cantplace=true;
						// break leaves only the inner loop. The outer loop keeps scanning, but the
						// flag stays true, so nothing is placed.
						break;
					}
				}
			}
			if(!cantplace) {
				for(int m = x-roomwidth; m<x; m++) {
					for(int n = y-roomheight/2; n<y+(roomheight+1)/2; n++) {
						// Marking the squares as floor is what later overlap scans in this
						// generator test against.
						t[m][n].setType("Floor/Stone Light");
					}
				}
				MapShape ms = BattlematDataGenerator.makeRoomCreatePolygon(x-roomwidth, y-roomheight/2, x, y+(roomheight+1)/2,
						"Rock Dark", .1, "Pavers Light", shapelayer, "room");
				shapes.add(ms);
				roomsquarecounter = roomwidth * roomheight;
				Feature door = new Feature("Battlemat/Door Wood", false, false, false, false, null, 90, null, -1, -1,
						 false, false, null, "door", false, false, false, false, ml);
				// The door sits on the vertical line x * 300, between columns x - 1 and x, at the
				// middle of row y, turned 90 degrees.
				door.setLocation(ViewLevel.BATTLEMAT, new Point2D(x*300, (y+.5)*300));
				features.add(door);

				// The label text is the running room number passed in by the caller.
				MapLabel mlb = MapLabel.builder().style("Room").text(""+counter).fontFace("Arial")
						.color(Color.BLACK).outlineSize(0.0).outlineColor(Color.BLACK)
						.backgroundColor(null).dropShadowColor(null)
						.dropShadowRadius(0.0).dropShadowSpread(0.0).rotate(0.0)
						.isWorld(true).isContinent(true).isKingdom(true).isProvince(true)
						.isBold(false).isItalic(false).gmOnly(false)
						.textAlignment(TextAlignment.CENTER).tags("room number")
						.mapLayer(labelml).build();
				// Label x example: width 3 gives x - 1.5, the room's centre. Width 4 gives x -
				// 2.5, the middle of the square just left of the centre line.
				mlb.setLocationAndScale(ViewLevel.BATTLEMAT,
						new Point2D((x-(roomwidth%2==0?roomwidth+1:roomwidth)/2.) *300, (y+.5)*300), 25.0);
				labels.add(mlb);

			}
		}
		return roomsquarecounter;
	}

    /**
     * Tries to add a room above floor square (x, y). It covers rows y - roomheight .. y - 1 and
     * roomwidth columns centred on x. It returns the area, or 0 when blocked or too near an edge.
     */
    private static int addRoomCorridorAbove(Terrain[][] t, List<MapShape> shapes, List<Feature> features, List<MapLabel> labels,
    		int roomwidth, int roomheight, int x, int y, int counter, MapLayer ml, MapLayer labelml, MapLayer shapelayer) {
    	int roomsquarecounter = 0;
		// Same one-square margin as the left case, applied to the columns and to the top edge.
		if(x-roomwidth/2 > 0 && x + (roomwidth+1)/2 < t.length-1 && y-roomheight-1> 0) {
			boolean cantplace = false;
			for(int m = x-roomwidth/2; m<x+(roomwidth+1)/2; m++) {
				for(int n = y-roomheight; n<y; n++) {
					if("Floor/Stone Light".equals(t[m][n].getTypeName())) {
						cantplace=true;
						break;
					}
				}
			}
			if(!cantplace) {
				for(int m = x-roomwidth/2; m<x+(roomwidth+1)/2; m++) {
					for(int n = y-roomheight; n<y; n++) {
						t[m][n].setType("Floor/Stone Light");
					}
				}
				MapShape ms = BattlematDataGenerator.makeRoomCreatePolygon(x-roomwidth/2, y-roomheight,
						x+(roomwidth+1)/2, y, "Rock Dark", .1, "Pavers Light", shapelayer, "room");
				shapes.add(ms);
				roomsquarecounter = roomwidth * roomheight;
				Feature door = new Feature("Battlemat/Door Wood", false, false, false, false, null, 0, null, -1, -1,
						false, false, null, "door", false, false, false, false, ml);
				// The door lies on the horizontal line y * 300, between row y - 1 and row y, at
				// the middle of column x, with no rotation.
				door.setLocation(ViewLevel.BATTLEMAT, new Point2D((x+.5)*300, y*300));
				features.add(door);

				MapLabel mlb = MapLabel.builder().style("Room").text(""+counter).fontFace("Arial")
						.color(Color.BLACK).outlineSize(0.0).outlineColor(Color.BLACK)
						.backgroundColor(null).dropShadowColor(null)
						.dropShadowRadius(0.0).dropShadowSpread(0.0).rotate(0.0)
						.isWorld(true).isContinent(true).isKingdom(true).isProvince(true)
						.isBold(false).isItalic(false).gmOnly(false)
						.textAlignment(TextAlignment.CENTER).tags("room number")
						.mapLayer(labelml).build();
				// Label y mirrors the left case: height 3 gives y - 1.5, and height 4 gives y -
				// 2.5.
				mlb.setLocationAndScale(ViewLevel.BATTLEMAT, new Point2D((x+.5)*300,
						(y-(roomheight%2==0?roomheight+1:roomheight)/2.) *300), 25.0);
				labels.add(mlb);

			}
		}
		return roomsquarecounter;
	}
    
    /**
     * Tries to add a room to the right of floor square (x, y), covering columns x + 1 .. x +
     * roomwidth. It returns the area, or 0 when blocked or too near an edge.
     */
    private static int addRoomCorridorRight(Terrain[][] t, List<MapShape> shapes, List<Feature> features, List<MapLabel> labels,
    		int roomwidth, int roomheight, int x, int y, int counter, MapLayer ml, MapLayer labelml, MapLayer shapelayer) {
    	int roomsquarecounter = 0;
		// Requires x + roomwidth + 1 < t.length - 1, which keeps a margin from the right edge.
		if(y - roomheight/2 > 0 && y + (roomheight+1)/2 < t[0].length-1 && x + roomwidth + 1 < t.length-1) {
			boolean cantplace = false;
			for(int m = x+1; m<x+1+roomwidth; m++) {
				for(int n = y-roomheight/2; n<y+(roomheight+1)/2; n++) {
					if("Floor/Stone Light".equals(t[m][n].getTypeName())) {
						cantplace=true;
						break;
					}
				}
			}
			if(!cantplace) {
				for(int m = x+1; m<x+1+roomwidth; m++) {
					for(int n = y-roomheight/2; n<y+(roomheight+1)/2; n++) {
						t[m][n].setType("Floor/Stone Light");
					}
				}
				MapShape ms = BattlematDataGenerator.makeRoomCreatePolygon(x+1, y-roomheight/2, x+1+roomwidth, y+(roomheight+1)/2,
						"Rock Dark", .1, "Pavers Light", shapelayer, "room");
				shapes.add(ms);
				roomsquarecounter = roomwidth * roomheight;
				Feature door = new Feature("Battlemat/Door Wood", false, false, false, false, null, 90, null, -1, -1,
						false, false, null, "door", false, false, false, false, ml);
				// The door is on the line (x + 1) * 300, between column x and the new room's first
				// column.
				door.setLocation(ViewLevel.BATTLEMAT, new Point2D((x+1)*300, (y+.5)*300));
				features.add(door);

				MapLabel mlb = MapLabel.builder().style("Room").text(""+counter).fontFace("Arial")
						.color(Color.BLACK).outlineSize(0.0).outlineColor(Color.BLACK)
						.backgroundColor(null).dropShadowColor(null)
						.dropShadowRadius(0.0).dropShadowSpread(0.0).rotate(0.0)
						.isWorld(true).isContinent(true).isKingdom(true).isProvince(true)
						.isBold(false).isItalic(false).gmOnly(false)
						.textAlignment(TextAlignment.CENTER).tags("room number")
						.mapLayer(labelml).build();
				// Label x example: width 3 gives x + 1 + 1.5 = x + 2.5, the centre. Width 4 gives
				// x + 2.5 as well, the middle of the room's second column.
				mlb.setLocationAndScale(ViewLevel.BATTLEMAT,
						new Point2D((x+1+(roomwidth%2==0?roomwidth-1:roomwidth)/2.) *300, (y+.5)*300), 25.0);
				labels.add(mlb);

			}
		}
		return roomsquarecounter;
	}
    
    /**
     * Tries to add a room below floor square (x, y), covering rows y + 1 .. y + roomheight. It
     * returns the area, or 0 when blocked or too near an edge.
     */
    private static int addRoomCorridorBelow(Terrain[][] t, List<MapShape> shapes, List<Feature> features, List<MapLabel> labels,
    		int roomwidth, int roomheight, int x, int y, int counter, MapLayer ml, MapLayer labelml, MapLayer shapelayer) {
    	int roomsquarecounter = 0;
		if(x-roomwidth/2 > 0 && x + (roomwidth+1)/2 < t.length-1 && y+roomheight+1< t[0].length-1) {
			boolean cantplace = false;
			for(int m = x-roomwidth/2; m<x+(roomwidth+1)/2; m++) {
				for(int n = y+1; n<y+1+roomheight; n++) {
					if("Floor/Stone Light".equals(t[m][n].getTypeName())) {
						cantplace=true;
						break;
					}
				}
			}
			if(!cantplace) {
				for(int m = x-roomwidth/2; m<x+(roomwidth+1)/2; m++) {
					for(int n = y+1; n<y+1+roomheight; n++) {
						t[m][n].setType("Floor/Stone Light");
					}
				}
				MapShape ms = BattlematDataGenerator.makeRoomCreatePolygon(x-roomwidth/2, y+1,
						x+(roomwidth+1)/2, y+1+roomheight, "Rock Dark", .1, "Pavers Light", shapelayer, "room");
				shapes.add(ms);
				roomsquarecounter = roomwidth * roomheight;
				Feature door = new Feature("Battlemat/Door Wood", false, false, false, false, null, 0, null, -1, -1,
						false, false, null, "door", false, false, false, false, ml);
				// The door is on the line (y + 1) * 300, between row y and the new room's first
				// row.
				door.setLocation(ViewLevel.BATTLEMAT, new Point2D((x+.5)*300, (y+1)*300));
				features.add(door);

				MapLabel mlb = MapLabel.builder().style("Room").text(""+counter).fontFace("Arial")
						.color(Color.BLACK).outlineSize(0.0).outlineColor(Color.BLACK)
						.backgroundColor(null).dropShadowColor(null)
						.dropShadowRadius(0.0).dropShadowSpread(0.0).rotate(0.0)
						.isWorld(true).isContinent(true).isKingdom(true).isProvince(true)
						.isBold(false).isItalic(false).gmOnly(false)
						.textAlignment(TextAlignment.CENTER).tags("room number")
						.mapLayer(labelml).build();
				// Label y uses the same odd and even rule as the right case, measured from row y +
				// 1.
				mlb.setLocationAndScale(ViewLevel.BATTLEMAT, new Point2D((x+.5)*300,
						(y+1+(roomheight%2==0?roomheight-1:roomheight)/2.) *300), 25.0);
				labels.add(mlb);
			}

		}
		return roomsquarecounter;
	}

    /**
	 * Checks if overlaps with any previously placed features and if there is sufficient room for the feature to be placed in the requested area + padding,
	 * then returns Feature (after adding it to the FeatureBoundsingBoxes) or null
	 * @param r
	 * @param evenSpacing whether the random offsets within the range are truncated to whole squares
	 * @param featureLayer
	 * @param featureBoundingBoxes Set that is updated if feature is successfully placed
	 * @param itemType type of feature (eg "Battlemat/Barstool Round Red"). Type is eg. "furniture, "barstool" or "chair" for an individual place in a room with many chairs
	 * @param minX
	 * @param rangeX
	 * @param minY
	 * @param rangeY
	 * @param rotate
	 * @param maxTries
	 * @param avoidEdgese Will move feature a bit if the feature is set along any edges. (for use with walls which already should respect boundaries)
	 * @return
	 */
	protected static Feature checkAndPlaceFeature(Random r, boolean evenSpacing, MapLayer featureLayer, Set<Rectangle> featureBoundingBoxes,
												   double width, double height,
												   String itemType, String itemTags, double minX, double rangeX, double minY, double rangeY, double rotate, int maxTries, ViewLevel viewLevel, boolean avoidEdgese) {
		// The result stays null unless some try finds a free spot, so maxTries of 0, or every try
		// hitting a box, returns null.
		boolean success = false;
		Feature result = null;

		//check for overlaps
		for (int triesx = 0; triesx < maxTries && !success; triesx++) {
			// With evenSpacing the random offset is cut to whole squares: rangeX 4 gives offsets
			// 0, 1, 2 or 3. A range of 0 makes every try test the same point.
			double xt = r.nextDouble() * rangeX;
			if(evenSpacing)
				xt = (int)xt;
			final double itemX = minX + xt;
			double yt = r.nextDouble() * rangeY;
			if(evenSpacing)
				yt = (int)yt;
			final double itemY = minY + yt;

			// This feature only exists to read its type's scale. The one actually placed is built
			// again by getFeature.
			Feature feature = new Feature(itemType, false, false,
					false, false, null, rotate, null, width, -1, false,
					false, null, itemTags, false, false, false,
					false, featureLayer);

			// When the type gives no height scale, the width scale is used, so the footprint is
			// square.
			double ht = feature.getScaleHtFallbackType();
			if(ht<=0) ht = feature.getScaleFallbackType();
			
			//check for intersect using tripled sizes to keep a padding between objects
			boolean intersect = isIntersect(featureBoundingBoxes, itemX, itemY,
					rotate == 0 || rotate == 180 ? feature.getScaleFallbackType() * 3d : ht * 3d,
					rotate == 0 || rotate == 180 ? ht * 3d : feature.getScaleFallbackType() * 3d);
			// The candidate box is three times the feature's size, and width and height swap for
			// any rotation other than 0 or 180, so 45 is treated like 90. The first free try wins.
			if (!intersect) {
				// getFeature records this feature's padded box in the shared set, which is what
				// later calls test against.
				result = getFeature(featureLayer, featureBoundingBoxes, (int) rotate, itemX, itemY, width, height, itemType, itemTags);
				success = true;
			}
		}

		// The edge nudge happens after the box was recorded, so the stored box keeps the unshifted
		// position.
		if(result != null && avoidEdgese) {
			//Shift position slightly away from edges if necessary
			if (viewLevel != null) {
				//not modifying ranges of 1 or less

				// left
				if (rangeX > 1d) {
					// Example with minX 2 and rangeX 4: a feature left of pixel 775 moves 25
					// right, and one right of (5 * 300) - 175 = 1325 moves 25 left.
					if (result.getLocation(viewLevel).getX() < (minX * 300d) + 175d) {
						result.setLocation(viewLevel, new Point2D(result.getLocation(viewLevel).getX() + 25d, result.getLocation(viewLevel).getY()));
					}

					// right
					if (result.getLocation(viewLevel).getX() > ((minX + rangeX - 1d) * 300d) - 175d) {
						result.setLocation(viewLevel, new Point2D(result.getLocation(viewLevel).getX() - 25d, result.getLocation(viewLevel).getY()));
					}
				}

				// top
				if (rangeY > 1d) {
					if (result.getLocation(viewLevel).getY() < (minY * 300d) + 175d) {
						result.setLocation(viewLevel, new Point2D(result.getLocation(viewLevel).getX(), result.getLocation(viewLevel).getY() + 25d));
					}

					// bottom
					if (result.getLocation(viewLevel).getY() > ((minY + rangeY - 1d) * 300d) - 175d) {
						result.setLocation(viewLevel, new Point2D(result.getLocation(viewLevel).getX(), result.getLocation(viewLevel).getY() - 25d));
					}
				}
			}
		}

		return result;
	}


	/**
	 * Checks if overlaps with any previously placed features and if there is sufficient room for the feature to be placed in the requested area + padding,
	 * then returns Feature (after adding it to the FeatureBoundsingBoxes) or null
	 * Note: Doesn't prefer feature location is center of space
	 * @param features
	 * @param featureLayer
	 * @param featureBoundingBoxes
	 * @param itemType type of feature (eg "Battlemat/Barstool Round Red"). Type is eg. "furniture, "barstool" or "chair" for an individual place in a room with many chairs
	 * @param minX
	 * @param rangeX
	 * @param minY
	 * @param rangeY
	 * @param rotate
	 * @return
	 */
	protected static Feature checkAndPlaceFeature(List<Feature> features, MapLayer featureLayer, Set<Rectangle> featureBoundingBoxes,
			   																String itemType, String itemTags, double minX, double rangeX, double minY, double rangeY, double rotate) {
		// Uses fixed defaults: a fresh Random, offsets not snapped to squares, the type's own
		// size, 10 tries and no edge nudge. The caller adds the returned feature to its list.
		return checkAndPlaceFeature(new Random(), false, featureLayer, featureBoundingBoxes, -1, -1, itemType, itemTags, minX, rangeX, minY, rangeY, rotate, 10, null, false);
	}


	/**
	 * Blind adds feature to list of features. Does _not_ check for overlaps and sufficient padding.
	 *
	 * @param features
	 * @param featureLayer
	 * @param featureBoundingBoxes Is passed in so it can be updated if feature is successfully placed
	 * @param rotate
	 * @param locX
	 * @param locY
	 * @param featureType type of feature (eg "Battlemat/Barstool Round Red"). Type is eg. "furniture, "barstool" or "chair" for an individual place in a room with many chairs
	 * @return
	 */
	protected static Feature placeFeature(List<Feature> features, MapLayer featureLayer, Set<Rectangle> featureBoundingBoxes, int rotate, double locX, double locY, double width, double height, String featureType, String tags) {
		// The padded box is still recorded, so later checked placements avoid this feature even
		// though it was not checked itself.
		Feature feature = getFeature(featureLayer, featureBoundingBoxes, rotate, locX, locY, width, height, featureType, tags);
		features.add(feature);
		return feature;
	}

	/**
	 *
	 * @param featureLayer
	 * @param featureBoundingBoxes Is passed in so it can be updated if feature is successfully placed
	 * @param rotate
	 * @param locX
	 * @param locY
	 * @param width
	 * @param height
	 * @param featureType type of feature (eg "Battlemat/Barstool Round Red"). Type is eg. "furniture, "barstool" or "chair" for an individual place in a room with many chairs
	 * @param tags
	 * @return
	 */
	protected static Feature getFeature(MapLayer featureLayer, Set<Rectangle> featureBoundingBoxes, int rotate, double locX, double locY, double width, double height, String featureType, String tags) {
		// Builds the feature at square coordinates converted to pixels, so locX 2.5 becomes pixel
		// 750.
		Feature feature = new Feature(featureType, false, false, false,
				false, null, rotate, null, width, height, false,
				false, null, tags, false, false, false, false,
				featureLayer);
		feature.setLocation(ViewLevel.BATTLEMAT, new Point2D(locX * 300d, locY * 300d));

		//update feature set to check for overlaps with later created features
		double ht = feature.getScaleHtFallbackType();
		if(ht<=0) ht = feature.getScaleFallbackType();

		// Doors always use the width scale for both sides, which gives them a square padding box.
		if(featureType.contains("Door")) ht = feature.getScaleFallbackType(); //override width/height for doors


		// Example for scale 100, height 50, rotation 0 at square (2, 3): box x = 600 - 150 = 450,
		// y = 900 - 75 = 825, size 300 by 150. The box is centred on the feature at three times
		// its size.
		featureBoundingBoxes.add(new Rectangle(
				//Triple the actual size to keep a padding
				rotate == 0 || rotate==180 ? locX * 300d - (feature.getScaleFallbackType() / 2d) * 3d : locX * 300d - (ht / 2d) * 3d,
				rotate == 0 || rotate==180 ? locY * 300d - (ht / 2d) * 3d : locY * 300d - (feature.getScaleFallbackType() / 2d) * 3d,
				rotate == 0 || rotate==180 ? feature.getScaleFallbackType() * 3d : ht * 3d,
				rotate == 0 || rotate==180 ? ht * 3d : feature.getScaleFallbackType() * 3d));
		return feature;
	}

	/**
	 * Checks if the desired position/size of the feature overlaps with a currently created/placed metafeatures
	 * @param featureBoundingBoxes
	 * @param locX
	 * @param locY
	 * @param fWidth
	 * @param fHeight
	 * @return
	 */
	protected static boolean isIntersect(Set<Rectangle> featureBoundingBoxes, double locX, double locY, double fWidth, double fHeight) {
		// Returns false for an empty set and stops at the first box that overlaps. The candidate
		// is centred on (locX * 300, locY * 300) with the full size the caller passes, which
		// checkAndPlaceFeature already triples.
		boolean intersect = false;
		for(Rectangle rect : featureBoundingBoxes) {
			intersect = rect.intersects((locX * 300d - fWidth / 2d), (locY * 300d - fHeight / 2d), fWidth, fHeight);
			if(intersect) break;
		}
		return intersect;
	}

	/**
	 * Builds the walled room with its doors, windows and torches, then puts a bed on bedWall and a
	 * desk and wardrobe on random walls. A desk also gets a chair in front of it. Each piece gets
	 * up to 5 wall choices and is left out if none fits. The list holds the room shape first, then
	 * features.
	 */
	public static List makeBedroom(Random r, double left, double top, double right, double bottom, String strokename, double strokewidth, String fillname,
																 String furnitureStyle, int doorsTop, int doorsLeft, int doorsBottom, int doorsRight,
																 int windowsTop, int windowsLeft, int windowsBottom, int windowsRight,
																 int torchesTop, int torchesLeft, int torchesBottom, int torchesRight,
																 MapLayer shapelayer, MapLayer featureLayer, Set<Rectangle> featureBoundingBoxes, ViewLevel viewLevel,
																 String bedWall, String bedType) {
		List objects = makeRoomWithDoorsAndWindows(r, left, top, right, bottom, strokename, strokewidth, fillname, furnitureStyle,
				doorsTop, doorsLeft, doorsBottom, doorsRight,
				windowsTop, windowsLeft, windowsBottom, windowsRight,
				torchesTop, torchesLeft, torchesBottom, torchesRight,
				shapelayer, featureLayer, featureBoundingBoxes, false, false);

		// "Single" adds nothing to the bed name, and any other value adds itself and a space, so
		// "Double" gives "Bed Double Red".
		if(bedType.equals("Single"))
			bedType = "";
		else
			bedType = bedType + " ";

		//place bed, desk, and wardrobe in random locations around walls
		String[] otherFurniture = {"Bed", "Desk", "Wardrobe", };
		for (String other : otherFurniture) {

			//pick random location around wall
			boolean placed = false;
			for(int tries=0; tries<5 && !placed; tries++) {
				String[] walls = new String[]{"Top", "Right", "Bottom", "Left"};
				String wall = walls[r.nextInt(4)];

				if(other.equals("Bed")) {
					wall = bedWall;
					other = other + " " + bedType + "Red";//furniture color fixed as red
				}
				// The icon size and height from this type set how far the piece sits from the wall
				// and how much room it has to slide along it.
				FeatureType ft = Feature.featureTypes.get("Battlemat/" + other + " " + furnitureStyle);

				double x = 0, y = 0;
				double rangeX = 0, rangeY = 0;
				int rotate = 0;

				// Example for a top wall with left 0, right 5 and icon size 1: x = 0.55, rangeX =
				// 3.9. Snapped offsets 0..3 give centres 0.55..3.55.
				if (wall.equals("Top") || wall.equals("Bottom")) {
					x = left + ft.getIconSize() / 2d + .05;
					if(wall.equals("Top"))
						y = top + ft.getIconHeight() / 2d + .05;
					else
						y = bottom - ft.getIconHeight() / 2d - .05;
					rangeX = right - left - ft.getIconSize() - 0.1;
					if(wall.equals("Bottom"))
						rotate = 180;
				} else {
					if (wall.equals("Left"))
						x = left + ft.getIconHeight() / 2d + .05;
					else
						x = right - ft.getIconHeight() / 2d - .05;
					y = top + ft.getIconSize() / 2d + .05;
					rangeY = bottom - top - ft.getIconSize() - 0.1;
					if(wall.equals("Right"))
						rotate = 90;
					else
						rotate = 270;
				}

				// Snaps to whole squares, makes 5 tries per wall choice and nudges the piece off
				// the room's edges.
				Feature f = BattlematDataGenerator.checkAndPlaceFeature(r, true, featureLayer, featureBoundingBoxes,
						-1, -1, "Battlemat/" + other + " " + furnitureStyle,
						"furniture", x, rangeX, y, rangeY, rotate, 5, viewLevel, true);
				if (f != null) {
					if(other.contains("Desk")) {
						//add chair if you can
						double chairX = f.getLocation(viewLevel).getX() / 300d;
						double chairY = f.getLocation(viewLevel).getY() / 300d;
						int chairRotate = 90;
						if(wall.equals("Top")) { chairY += 0.2; chairRotate = 180; }
						else if(wall.equals("Bottom")){ chairY -= 0.2; chairRotate = 0; }
						else if(wall.equals("Right")) {chairX -= 0.2;  chairRotate = 270; }
						else chairX += 0.2;
						// The chair skips the overlap check but its padded box is still recorded.
						Feature chair = getFeature(featureLayer, featureBoundingBoxes, chairRotate, chairX, chairY,
								-1, -1, "Battlemat/Chair " + furnitureStyle, "furniture");
						objects.add(chair);
					}
					objects.add(f);
					placed = true;
				}
			}
		}

		return objects;
	}

	/**
	 * Builds the walled room, puts a randomly turned desk with its chair at the centre, then lines
	 * the walls with bookcases, each square of wall getting one with bookcaseChance percent.
	 */
	public static List makeStudy(Random r, double left, double top, double right, double bottom, String strokename, double strokewidth, String fillname,
															 String furnitureStyle, int doorsTop, int doorsLeft, int doorsBottom, int doorsRight,
															 int windowsTop, int windowsLeft, int windowsBottom, int windowsRight,
															 int torchesTop, int torchesLeft, int torchesBottom, int torchesRight,
															 MapLayer shapelayer, MapLayer featureLayer, Set<Rectangle> featureBoundingBoxes, ViewLevel viewLevel,
															 List<String> desks, List<String> chairs, List<String> bookcases, int bookcaseChance) {

		List objects = makeRoomWithDoorsAndWindows(r, left, top, right, bottom, strokename, strokewidth, fillname, furnitureStyle,
				doorsTop, doorsLeft, doorsBottom, doorsRight,
				windowsTop, windowsLeft, windowsBottom, windowsRight,
				torchesTop, torchesLeft, torchesBottom, torchesRight,
				shapelayer, featureLayer, featureBoundingBoxes, false, false);
		boolean success = false;

		//place desk and chair in center, then bookcases along the walls

		//desk
		String deskType;
		// An empty list falls back to the desk of furnitureStyle. Otherwise a desk is drawn
		// uniformly from the list.
		if(desks.size() == 0) deskType = "Battlemat/Desk " + furnitureStyle; //Default (should pass in list of available furniture/floors)
		else deskType = desks.get((int)(r.nextDouble() * desks.size()));

		int[] rotates = {0,90,180,270};
		int deskRotate = rotates[(int)(r.nextDouble()*4)];
		// Both ranges are 0, so all 5 tries test the exact centre. The desk is placed only if
		// nothing placed before covers it.
		Feature desk = checkAndPlaceFeature(r, true, featureLayer, featureBoundingBoxes,
				-1, -1, deskType,
				"furniture", left + (right - left) / 2d, 0, top + (bottom-top)/2d, 0, deskRotate, 5, viewLevel, true);

		if(desk != null) {
			//add chair if you can/chair
			double chairX = desk.getLocation(viewLevel).getX() / 300d;
			double chairY = desk.getLocation(viewLevel).getY() / 300d;
			int chairRotate = 180;
			// Shifts the chair 0.2 squares toward the side opposite the desk's facing and turns it
			// toward the desk.
			if(deskRotate == 180) { chairY -= 0.2; chairRotate = 0; }
			else if(deskRotate == 90) {chairX -= 0.2;  chairRotate = 270; }
			else if(deskRotate == 270){
				chairX += 0.2; chairRotate = 90;
			}else chairY += 0.2; 
			String chairType;
			if(chairs.size() == 0) chairType = "Battlemat/Chair " + furnitureStyle;
			else chairType = chairs.get((int)(r.nextDouble() * chairs.size()));
			Feature chair = getFeature(featureLayer, featureBoundingBoxes, chairRotate, chairX, chairY,
					-1, -1, chairType, "furniture");
			objects.add(chair);
			objects.add((desk));
		}

		//add bookcases
		BattlematDataGenerator.addItemsAlongWalls(r, left, top, right, bottom, bookcases, "bookcase", featureLayer, featureBoundingBoxes,
				viewLevel, bookcaseChance, objects);


		return objects;
	}

	/**
	 * Builds the walled room, then lays up to maxTables tables of one randomly chosen type on a
	 * grid filled from the middle outward. Each table gets chairs on all four sides, and the
	 * tables and chairs go after the room, doors, windows and torches in the returned list.
	 */
	public static List makeDiningRoom(Random r, double left, double top, double right, double bottom, String strokename, double strokewidth, String fillname,
																		String furnitureStyle, int doorsTop, int doorsLeft, int doorsBottom, int doorsRight,
																		int windowsTop, int windowsLeft, int windowsBottom, int windowsRight,
																		int torchesTop, int torchesLeft, int torchesBottom, int torchesRight,
																		MapLayer shapelayer, MapLayer featureLayer, Set<Rectangle> featureBoundingBoxes, ViewLevel viewLevel,
																		//Lists of types of tables/chairs to place. 
																		List<String> tableOptions, List<String> chairOptions, int maxTables) {
		List objects = makeRoomWithDoorsAndWindows(r, left, top, right, bottom, strokename, strokewidth, fillname, furnitureStyle,
				doorsTop, doorsLeft, doorsBottom, doorsRight,
				windowsTop, windowsLeft, windowsBottom, windowsRight,
				torchesTop, torchesLeft, torchesBottom, torchesRight,
				shapelayer, featureLayer, featureBoundingBoxes, false, false);
		double squares = (right - left) * (bottom - top);

		double roomWidth = (right - left);
		double roomHeight = (bottom - top);

		Random random = new Random();
		List<Feature> tables = new ArrayList<>();
		// The table and chair types come from Math.random, not r, so a seeded r does not fix them.
		String tableType = tableOptions.get((int)(tableOptions.size() * Math.random()));
		Feature table = new Feature(tableType, false, false,
				false, false, null, 0, null, -1, -1, false,
				false, null, "table", false, false, false,
				false, featureLayer);
		// Example: a room 6 squares wide and a table scale of 150 gives 6 / ((150 + 50) / 100) = 3
		// tables across.
		int tablesWide = (int)(roomWidth/((table.getScaleFallbackType()+50)/100d));
		int tablesHigh = (int)(roomHeight/((table.getScaleHtFallbackType()+50)/100d));
		//Cap the # of tables to maxtables by modifying rows/columns of table
		if(maxTables < tablesHigh*tablesWide) {
			// Shrinks the larger count to fit maxTables, rounding up: 3 across, 4 down and a cap
			// of 6 give (int)(6 / 3 + 0.99) = 2 down.
			if(tablesHigh>=tablesWide)
				tablesHigh = (int)(maxTables *1. / tablesWide+.99);
			else
				tablesWide = (int)(maxTables *1. / tablesHigh+.99);
		}
		String chairType = chairOptions.get((int)(chairOptions.size() * Math.random()));

		List<Point> tableLocationsOrig = new ArrayList<>();
		double dx = roomWidth / tablesWide;
		double dy = roomHeight / tablesHigh;
		int tableLocationCount = 0;
		for(int i=0; i<tablesWide; i++) {
			for(int j=0; j<tablesHigh; j++) {
				// Each location is a cell centre relative to the room's top-left corner, and left
				// and top are added at placement.
				tableLocationsOrig.add(new Point(dx*i+dx/2,dy*j + dy/2));
				tableLocationCount++;
			}
		}

		List<Point> tableLocations = new ArrayList<>();
		for(int i=0; i<tableLocationCount; i++) {
			//take the middle remaining table position
			Point pt = tableLocationsOrig.get(tableLocationsOrig.size()/2);
			tableLocations.add(pt);
			tableLocationsOrig.remove(pt);
		}

		// Tables are checked only against each other, not against the doors, windows and torches
		// in featureBoundingBoxes.
		Set<Rectangle> tableBoundingBoxes = new HashSet<>();
		for(int i=0; i<maxTables; i++) {
			double rangeX = 0, rangeY = 0, rotate = 0;
			// The cap can leave fewer cells than maxTables, so the loop ends when the cells run
			// out.
			if(i >= tableLocations.size()) break;

			Feature tablef = checkAndPlaceFeature(r, true, featureLayer, tableBoundingBoxes,
					-1, -1, tableType,
					"furniture", tableLocations.get(i).getX() + left, rangeX, tableLocations.get(i).getY() + top,
					rangeY, rotate, 5, viewLevel, true);
			if(tablef != null) {
				//chairs on left and right of each table
				int endChairs = (int)(tablef.getScaleHtFallbackType() / 75d);
				double chairDY = tablef.getScaleFallbackType()/endChairs;
				for(int j=0; j<endChairs; j++) {
					// Every chair gets a new empty set, so its first try always succeeds and no
					// chair box is kept for later items.
					Feature chairLeft = checkAndPlaceFeature(r, true, featureLayer, new HashSet<Rectangle>(),
							-1, -1, chairType,
							"furniture", tableLocations.get(i).getX() + left - (tablef.getScaleFallbackType()*.45 / 100d), rangeX,
							tableLocations.get(i).getY() + top - (tablef.getScaleHtFallbackType() / 100d) + (j+.5)*chairDY/100d, rangeY, rotate+270, 5, viewLevel, true);
					tables.add(chairLeft);

					Feature chairRight = checkAndPlaceFeature(r, true, featureLayer, new HashSet<Rectangle>(),
							-1, -1, chairType,
							"furniture", tableLocations.get(i).getX() + left + (tablef.getScaleFallbackType()*.45 / 100d), rangeX,
							tableLocations.get(i).getY() + top - (tablef.getScaleHtFallbackType() / 100d) + (j+.5)*chairDY/100d, rangeY, rotate+90, 5, viewLevel, true);
					tables.add(chairRight);
				}
				//chairs on top and bottom of each table
				int sideChairs = (int)(tablef.getScaleFallbackType() / 75d);
				// Example for scale 150: 2 chairs, chairDX = 60, and x offsets of 0.15 + 0.3 -
				// 0.75 = -0.3 and 0.15 + 0.9 - 0.75 = 0.3, symmetric about the table.
				double chairDX = (tablef.getScaleFallbackType()-30)/sideChairs;
				for(int j=0; j<sideChairs; j++) {
					Feature chairTop = checkAndPlaceFeature(r, true, featureLayer, new HashSet<Rectangle>(),
							-1, -1, chairType,
							"furniture", tableLocations.get(i).getX() + left + .15 + (j + .5) * chairDX / 100d - (tablef.getScaleFallbackType() / 2d / 100d), rangeX,
							tableLocations.get(i).getY() + top - (tablef.getScaleHtFallbackType() * .45 / 100d), rangeY, rotate+0, 5, viewLevel, true);
					tables.add(chairTop);
					Feature chairBottom = checkAndPlaceFeature(r,true, featureLayer, new HashSet<Rectangle>(),
							-1, -1, chairType,
							"furniture",  tableLocations.get(i).getX() + left + .15 + (j + .5) * chairDX / 100d - (tablef.getScaleFallbackType() / 2d / 100d), rangeX,
							tableLocations.get(i).getY() + top + (tablef.getScaleHtFallbackType() * .45 / 100d), rangeY, rotate+180, 5, viewLevel, true);
					tables.add(chairBottom);
				}
				// Chairs go into the list before their table.
				tables.add(tablef);
			}

		}
		objects.addAll(tables);


		String[] otherFurniture = {};
		for (String other : otherFurniture) {

			//pick random location around wall
			boolean placed = false;
			for(int tries=0; tries<5 && !placed; tries++) {
				String[] walls = new String[]{"Top", "Right", "Bottom", "Left"};
				String wall = walls[r.nextInt(4)];

				FeatureType ft = Feature.featureTypes.get("Battlemat/" + other);

				double x = 0, y = 0;
				double rangeX = 0, rangeY = 0;
				int rotate = 0;

				double extraOffset = 0.05; //distance from the wall
				if(other.contains("Cookery") || other.contains("Fireplace")) extraOffset = 0;

				if (wall.equals("Top") || wall.equals("Bottom")) {
					x = left + ft.getIconSize() / 2d + .05;
					if(wall.equals("Top"))
						y = top + ft.getIconHeight() / 2d + extraOffset;
					else
						y = bottom - ft.getIconHeight() / 2d - extraOffset;
					rangeX = right - left - ft.getIconSize() - 0.1;
					if(wall.equals("Bottom"))
						rotate = 180;
				} else {
					if (wall.equals("Left"))
						x = left + ft.getIconHeight() / 2d + extraOffset;
					else
						x = right - ft.getIconHeight() / 2d - extraOffset;
					y = top + ft.getIconSize() / 2d + .05;
					rangeY = bottom - top - ft.getIconSize() - 0.1;
					if(wall.equals("Right"))
						rotate = 90;
					else
						rotate = 270;
				}

				Feature f = BattlematDataGenerator.checkAndPlaceFeature(r, true, featureLayer, featureBoundingBoxes,
						-1, -1,  "Battlemat/" + other,
						"furniture" , x, rangeX, y, rangeY, rotate, 5, viewLevel, true);
				if (f != null) {
					objects.add(f);
					placed = true;
				}
			}
		}

		return objects;
	}

	  /**
	   * Builds the walled room, then puts the cooking piece on cookWall and a rectangular table of
	   * furnitureStyle on a random wall. Each gets up to 5 tries and is left out if none fits.
	   */
	  public static List makeKitchen(Random r, double left, double top, double right, double bottom, String strokename, double strokewidth, String fillname,
																  String furnitureStyle, int doorsTop, int doorsLeft, int doorsBottom, int doorsRight,
																  int windowsTop, int windowsLeft, int windowsBottom, int windowsRight,
																  int torchesTop, int torchesLeft, int torchesBottom, int torchesRight,
																  MapLayer shapelayer, MapLayer featureLayer, Set<Rectangle> featureBoundingBoxes, ViewLevel viewLevel, String cookWall, String cookType) {
		    // Plain "Cookery" becomes "Cookery A", and any other cookType is used as given.
		    if(cookType.equals("Cookery"))
			cookType = cookType + " A";
		    List objects = makeRoomWithDoorsAndWindows(r, left, top, right, bottom, strokename, strokewidth, fillname, furnitureStyle,
				doorsTop, doorsLeft, doorsBottom, doorsRight,
				windowsTop, windowsLeft, windowsBottom, windowsRight,
				torchesTop, torchesLeft, torchesBottom, torchesRight,
				shapelayer, featureLayer, featureBoundingBoxes, false, false);

		    //cookery goes on the given wall, table along a random wall
		    String[] otherFurniture = {cookType, "Table Rectangle " + furnitureStyle};

		    for (String other : otherFurniture) {

			//pick random location around wall
			boolean placed = false;
			for(int tries=0; tries<5 && !placed; tries++) {
			    String[] walls = new String[]{"Top", "Right", "Bottom", "Left"};
			    String wall = walls[r.nextInt(4)];
			    // Only the first entry, the cooking piece, is forced onto cookWall. The table
			    // keeps its random wall.
			    if(other.equals(otherFurniture[0]))
				wall = cookWall;

			    FeatureType ft = Feature.featureTypes.get("Battlemat/" + other);

			    double x = 0, y = 0;
			    double rangeX = 0, rangeY = 0;
			    int rotate = 0;

			    double extraOffset = 0.05;
			    // Cooking pieces and fireplaces sit flush against the wall. Other pieces keep 0.05
			    // squares of gap.
			    if(other.contains("Cookery") || other.contains("Fireplace")) extraOffset = 0;

			    // For a top or bottom wall the piece slides along x over the wall's length minus
			    // its icon size, and it is turned 180 on the bottom wall.
			    if (wall.equals("Top") || wall.equals("Bottom")) {
				x = left + ft.getIconSize() / 2d + .05;
				if(wall.equals("Top"))
				    y = top + ft.getIconHeight() / 2d + extraOffset;
				else
				    y = bottom - ft.getIconHeight() / 2d - extraOffset;
				rangeX = right - left - ft.getIconSize() - 0.1;
				if(wall.equals("Bottom"))
				    rotate = 180;
			    } else {
				if (wall.equals("Left"))
				    x = left + ft.getIconHeight() / 2d + extraOffset;
				else
				    x = right - ft.getIconHeight() / 2d - extraOffset;
				y = top + ft.getIconSize() / 2d + .05;
				rangeY = bottom - top - ft.getIconSize() - 0.1;
				if(wall.equals("Right"))
				    rotate = 90;
				else
				    rotate = 270;
			    }

			    Feature f = BattlematDataGenerator.checkAndPlaceFeature(r, true, featureLayer, featureBoundingBoxes,
										    -1, -1,  "Battlemat/" + other,
										    "furniture" , x, rangeX, y, rangeY, rotate, 5, viewLevel, true);
			    if (f != null) {
				objects.add(f);
				placed = true;
			    }
			}
		    }

		    return objects;
		}

		/**
		 * Builds the walled room, then a centred rug, then sofas, a ring of upholstered chairs,
		 * statues laid out by the statues setting, bookcases along the walls and a row of chairs
		 * along the top. Each stage checks against the boxes of all stages before it, so earlier
		 * stages claim space first.
		 */
		public static List makeLibrary(Random r, double left, double top, double right, double bottom, String strokename, double strokewidth, String fillname,
																 String furnitureStyle, int doorsTop, int doorsLeft, int doorsBottom, int doorsRight,
																 int windowsTop, int windowsLeft, int windowsBottom, int windowsRight,
																 int torchesTop, int torchesLeft, int torchesBottom, int torchesRight,
																 MapLayer shapelayer, MapLayer featureLayer, Set<Rectangle> featureBoundingBoxes, ViewLevel viewLevel, String statues, int wallBookcaseChance, int numSofas, int numChairs) {
		List objects = makeRoomWithDoorsAndWindows(r, left, top, right, bottom, strokename, strokewidth, fillname, furnitureStyle,
				doorsTop, doorsLeft, doorsBottom, doorsRight,
				windowsTop, windowsLeft, windowsBottom, windowsRight,
				torchesTop, torchesLeft, torchesBottom, torchesRight,
				shapelayer, featureLayer, featureBoundingBoxes, false, false);

		//rug covering most of the room
		Feature rug = BattlematDataGenerator.getFeature(featureLayer, new HashSet<Rectangle>(), 0,
				left+(right-left)/2, top+(bottom-top)/2, (right-left)/9d*100*(5+r.nextInt(3)), (bottom-top)/9d*100*(5+r.nextInt(3)),
				"Battlemat/Rug Square", "rug");
		// The rug covers 5/9 to 7/9 of each side, so a 9-square room gives 500..700. Its box goes
		// into a throwaway set, so later furniture may sit on it.
		if (rug != null) {
			objects.add(rug);
		}

		//sofas facing the center from the walls
		if(numSofas > 0) {
			// The random start index changes which walls get sofas first. With adjust 3 and 2
			// sofas, i = 3 and 4 give the left wall and then the top wall.
			int sofaAdjust = r.nextInt(4);
			for (int i=sofaAdjust; i<numSofas+sofaAdjust; i++) {
				// Sofas sit 1.35 squares in from the wall centres, facing inward, with width scale
				// 90 and a single try each. More than 4 sofas reuse positions that are already
				// blocked.
				double[] xs = {left + (right - left) / 2.0, left + (right - left) / 2.0, right - 1.35, left + 1.35};
				double[] ys = {top + 1.35, bottom - 1.35, top + (bottom - top) / 2.0, top + (bottom - top) / 2.0};
				double[] rotates = {0, 180, 90, 270};

				Feature sofa = BattlematDataGenerator.checkAndPlaceFeature(r, true, featureLayer, featureBoundingBoxes,
						90, -1, "Battlemat/Sofa Modern Red",
						"sofa", xs[i%4], 0, ys[i%4], 0, rotates[i%4], 1, viewLevel, true);
				if (sofa != null) {
					objects.add(sofa);
				}
			}
		}

		//chairs upholstered just inside or outside rug
		if(numChairs > 0) {
			int placed = 0;
			int tries = 0;
			// Draws from 12 spots about 1 square around the centre. It stops when numChairs are
			// placed or after 20 failures, and drawing a taken spot is a failure because its box
			// is already recorded.
			while(placed < numChairs && tries < 20) {
				int i = r.nextInt(12);
				double[] xs = {left + (right - left) / 2.0 - 1.0,
						left + (right - left) / 2.0 - 0.35,
						left + (right - left) / 2.0 + 0.35,
						left + (right - left) / 2.0 + 1.0,
						left + (right - left) / 2.0 + 1.1,
						left + (right - left) / 2.0 + 1.1,
						left + (right - left) / 2.0 + 1.0,
						left + (right - left) / 2.0 + 0.35,
						left + (right - left) / 2.0 - 0.35,
						left + (right - left) / 2.0 - 1.0,
						left + (right - left) / 2.0 - 1.1,
						left + (right - left) / 2.0 - 1.1};
				double[] ys = {top + (bottom - top) / 2.0 - 1.0,
						top + (bottom - top) / 2.0 - 1.1,
						top + (bottom - top) / 2.0 - 1.1,
						top + (bottom - top) / 2.0 - 1.0,
						top + (bottom - top) / 2.0 - .35,
						top + (bottom - top) / 2.0 + .35,
						top + (bottom - top) / 2.0 + 1.0,
						top + (bottom - top) / 2.0 + 1.1,
						top + (bottom - top) / 2.0 + 1.1,
						top + (bottom - top) / 2.0 + 1.0,
						top + (bottom - top) / 2.0 + 0.35,
						top + (bottom - top) / 2.0 - 0.35};

				// Rotations turn each chair roughly toward the centre, with diagonal angles at the
				// four corners of the ring.
				double[] rotates = {45 + 270, 0, 0, 45, 90, 90, 45 + 90, 180, 180, 35 + 180, 270, 270};
				Feature chair = BattlematDataGenerator.checkAndPlaceFeature(r, true, featureLayer, featureBoundingBoxes,
						-1, -1, "Battlemat/Chair Upholstered Red",
						"chair", xs[i], 0, ys[i], 0, rotates[i], 1, viewLevel, true);

				if (chair != null) {
					objects.add(chair);
					placed++;
				} else {
					tries++;
				}
			}
		}

		//statues in corners or room, in center of walls, etc.
		if (statues.equals("Corners")) { //Corners
			// Statues stand half a square in from each corner and are turned diagonally.
			double[] xs = {left + (0.5), right - (0.5), right - (0.5), left + (0.5)};
			double[] ys = {top + (0.5), top + (0.5), bottom - (0.5), bottom - (0.5)};
			double[] rotates = {270 + 45, 45, 90 + 45, 180 + 35};

			for (int i = 0; i < xs.length; i++) {
				Feature statue = BattlematDataGenerator.checkAndPlaceFeature(r, true, featureLayer, featureBoundingBoxes,
						90, -1, "Battlemat/Statue",
						"statue", xs[i], 0, ys[i], 0, rotates[i], 1, viewLevel, true);
				if (statue != null) {
					objects.add(statue);
				}
			}
		} else if (statues.equals("Center of Walls")) {//Center of Walls
			// Statues stand half a square in from the middle of each wall. The rotations give
			// their facing, not their place.
			double[] xs = {left + (right - left) / 2.0, right - (0.5), left + (right - left) / 2.0, left + (0.5)};
			double[] ys = {top + (0.5), top + (bottom - top) / 2.0, bottom - (0.5), top + (bottom - top) / 2.0};
			double[] rotates = {0, 90, 180, 270};//statue orientation, not location
			for (int i = 0; i < xs.length; i++) {
				Feature statue = BattlematDataGenerator.checkAndPlaceFeature(r, true, featureLayer, featureBoundingBoxes,
						90, -1, "Battlemat/Statue",
						"statue", xs[i], 0, ys[i], 0, rotates[i], 1, viewLevel, true);
				if (statue != null) {
					objects.add(statue);
				}
			}

		} else if (statues.equals("Center of Room")) {//Center of Room
			// The single centre statue takes a random facing in steps of 45 degrees.
			Feature statue = BattlematDataGenerator.checkAndPlaceFeature(r, true, featureLayer, featureBoundingBoxes,
					-1, -1, "Battlemat/Statue",
					"statue", left + (right - left) / 2.0, 0, top + (bottom - top) / 2.0, 0, r.nextInt(8) * 45, 1, viewLevel, true);
			if (statue != null) {
				objects.add(statue);
			}
		}

		//bookcases along walls
		List<String> bookcases = new ArrayList<>();
		// Only the bookcase of furnitureStyle is offered, with wallBookcaseChance percent per
		// square of wall.
		bookcases.add("Battlemat/Bookcase " + furnitureStyle);
		BattlematDataGenerator.addItemsAlongWalls(r, left, top, right, bottom, bookcases, "bookcase", featureLayer, featureBoundingBoxes,
				viewLevel, wallBookcaseChance, objects);


		//chairs along the top of the room
		for(int i=0; i<right-left; i++) {
			// Each pass makes one try at a random whole-square column from left + 0.5, 0.2 squares
			// below the top line. Drawing a column already used fails, so fewer chairs than the
			// room is wide may appear.
			Feature chair = BattlematDataGenerator.checkAndPlaceFeature(r, true, featureLayer, featureBoundingBoxes,
					-1, -1, "Battlemat/Chair Upholstered Red",
					"chair", left+.5, right - left, top+.2, 0, 0, 1, viewLevel, true);
			if (chair != null) {
				objects.add(chair);
			}
		}

		return objects;
	}

	/**
	 * Builds the walled room and then puts beds drawn from bedStyles along the walls, with a 90%
	 * chance for each square of wall.
	 */
	public static List makeBarracks(Random r, double left, double top, double right, double bottom, String strokename, double strokewidth, String fillname, String furnitureStyle, int doorsTop, int doorsLeft, int doorsBottom, int doorsRight, int windowsTop, int windowsLeft, int windowsBottom, int windowsRight, int torchesTop, int torchesLeft, int torchesBottom, int torchesRight, MapLayer shapelayer, MapLayer featureLayer, Set<Rectangle> featureBoundingBoxes, ViewLevel viewLevel, List<String> bedStyles, Integer numBeds) {
		List objects = makeRoomWithDoorsAndWindows(r, left, top, right, bottom, strokename, strokewidth, fillname, furnitureStyle,
				doorsTop, doorsLeft, doorsBottom, doorsRight,
				windowsTop, windowsLeft, windowsBottom, windowsRight,
				torchesTop, torchesLeft, torchesBottom, torchesRight,
				shapelayer, featureLayer, featureBoundingBoxes, false, false);

		BattlematDataGenerator.addItemsAlongWalls(r, left, top, right, bottom, bedStyles, "bed", featureLayer, featureBoundingBoxes,
				viewLevel, 90, objects);

		return objects;
	}

	//fill the longer walls first (random order when the room is square)
	private static void addItemsAlongWalls(Random r, double left, double top, double right, double bottom, List<String> itemTypes, String tags, MapLayer featureLayer, Set<Rectangle> featureBoundingBoxes, ViewLevel viewLevel, int chanceWallHasObject, List objects) {
		// Rotation 0 is the top wall, 180 the bottom, 270 the left and 90 the right. Walls filled
		// first take the corners, since later items must avoid their boxes.
		if(right-left > bottom-top || (right-left==bottom-top && r.nextBoolean())) {
			BattlematDataGenerator.addFeaturesAlongTopBottomWall(r, left, top, right, bottom, itemTypes, tags, featureLayer,
					featureBoundingBoxes, viewLevel, chanceWallHasObject, objects, 0);
			BattlematDataGenerator.addFeaturesAlongTopBottomWall(r, left, top, right, bottom, itemTypes, tags, featureLayer,
					featureBoundingBoxes, viewLevel, chanceWallHasObject, objects, 180);
			BattlematDataGenerator.addFeaturesAlongLeftRightWall(r, left, top, right, bottom, itemTypes, tags, featureLayer,
					featureBoundingBoxes, viewLevel, chanceWallHasObject, objects, 270);
			BattlematDataGenerator.addFeaturesAlongLeftRightWall(r, left, top, right, bottom, itemTypes, tags, featureLayer,
					featureBoundingBoxes, viewLevel, chanceWallHasObject, objects, 90);
		} else {
			BattlematDataGenerator.addFeaturesAlongLeftRightWall(r, left, top, right, bottom, itemTypes, tags, featureLayer,
					featureBoundingBoxes, viewLevel, chanceWallHasObject, objects, 270);
			BattlematDataGenerator.addFeaturesAlongLeftRightWall(r, left, top, right, bottom, itemTypes, tags, featureLayer,
					featureBoundingBoxes, viewLevel, chanceWallHasObject, objects, 90);
			BattlematDataGenerator.addFeaturesAlongTopBottomWall(r, left, top, right, bottom, itemTypes, tags, featureLayer,
					featureBoundingBoxes, viewLevel, chanceWallHasObject, objects, 0);
			BattlematDataGenerator.addFeaturesAlongTopBottomWall(r, left, top, right, bottom, itemTypes, tags, featureLayer,
					featureBoundingBoxes, viewLevel, chanceWallHasObject, objects, 180);
		}
	}

	/**
	 * Makes one placement chance per square of wall height. Rotation 270 uses the left wall and
	 * any other value uses the right.
	 */
	private static void addFeaturesAlongLeftRightWall(Random r, double left, double top, double right, double bottom, List<String> itemTypes, String tags, MapLayer featureLayer, Set<Rectangle> featureBoundingBoxes, ViewLevel viewLevel, int chanceWallHasObject, List objects, double rotate) {
		for(int i = 0; i < bottom-top; i++) {
			// A chance of 90 means nextInt(100) < 90, which is true 90 times in 100.
			if(r.nextInt(100)<chanceWallHasObject) {
				//pick random item type
				String fName = itemTypes.get(r.nextInt(itemTypes.size()));
				if(fName.toLowerCase().contains("bookcase")) {
					// Bookcases use a fixed scale of 99 by 42 and stand 0.22 squares in from the
					// wall line, centred on the square's row.
					Feature bookcase = checkAndPlaceFeature(r, true, featureLayer, featureBoundingBoxes, 99, 42, fName, tags,
							(rotate==270?left + .22:right - .22), 0, top + .5 + i, 0, rotate, 1, viewLevel, true);
					if (bookcase != null) {
						objects.add(bookcase);
						
						//shrink and reposition the bookcases at the ends of the wall
						if(i==0 || i == bottom-top-1) {
							bookcase.setScale(93); bookcase.setScaleHt(42);
							if(i==0) {
								double y = top + .57;
								bookcase.setLocation(viewLevel, 300d*(rotate==270?left + .22:right - .22), 300d*y);
							}else {
								double y = top - .57 + i;
								bookcase.setLocation(viewLevel, 300d*(rotate==270?left + .22:right - .22), 300d*y);
							}
						}
					}
				}else {
					// Other items stand in from the wall by 0.52 of their type's icon height,
					// which is just over half their depth.
					Feature f = checkAndPlaceFeature(r, true, featureLayer, featureBoundingBoxes, -1, -1, fName,
							tags, 
							(rotate==270?left + Feature.featureTypes.get(fName).getIconHeight()*.52:right - Feature.featureTypes.get(fName).getIconHeight()*.52), 
							0, top + .5 + i, 0, rotate, 1, viewLevel, true);
					System.out.println("f result:" + f);
					if (f != null) {
						objects.add(f);
					}
				}
			}
		}
	}

	/**
	 * Mirrors the left and right version for the top and bottom walls: one chance per square of
	 * width, with rotation 0 on the top wall and any other value on the bottom.
	 */
	private static void addFeaturesAlongTopBottomWall(Random r, double left, double top, double right, double bottom, List<String> itemTypes, String tags, MapLayer featureLayer, Set<Rectangle> featureBoundingBoxes, ViewLevel viewLevel, int chanceWallHasObject, List objects, double rotate) {
		for(int i = 0; i < right-left; i++) {
			if(r.nextInt(100)<chanceWallHasObject) {
				//pick random item type
				String fName = itemTypes.get(r.nextInt(itemTypes.size()));
				// Bookcases use the same 99 by 42 scale and 0.22 inset as on the side walls.
				if(fName.toLowerCase().contains("bookcase")) {
					Feature f = checkAndPlaceFeature(r, true, featureLayer, featureBoundingBoxes, 99, 42, fName, tags, left +.5+i, 0, 
							(rotate==0?top + .22:bottom - .22), 0, rotate, 1, viewLevel, true);
					if (f != null) {
						objects.add(f);
						
						//shrink and reposition the bookcases at the ends of the wall
						if(i==0 || i == right-left-1) {
							f.setScale(93); f.setScaleHt(42);
							if(i==0) {
								double x = left + .57;
								f.setLocation(viewLevel, 300d*x, 300d*(rotate==0?top + .22:bottom - .22));
							}else {
								double x = left - .57 + i;
								f.setLocation(viewLevel, 300d*x, 300d*(rotate==0?top + .22:bottom - .22));
							}
						}
					}
				}else {
					// Other items stand in from the top or bottom line by 0.52 of their icon
					// height.
					Feature f = checkAndPlaceFeature(r, true, featureLayer, featureBoundingBoxes, -1, -1, fName,
							tags, left +.5+i, 0, 
							(rotate==0?top + Feature.featureTypes.get(fName).getIconHeight()*.52:bottom - Feature.featureTypes.get(fName).getIconHeight()*.52), 
							0, rotate, 1, viewLevel, true);
					if (f != null) {
						objects.add(f);
					}

				}
			}
		}
	}


	/**
	 * Also adds walls for this room before adding doors and windows
	 * @param r
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 * @param strokename
	 * @param strokewidth
	 * @param fillname
	 * @param furnitureStyle
	 * @param doorsTop
	 * @param doorsLeft
	 * @param doorsBottom
	 * @param doorsRight
	 * @param windowsTop
	 * @param windowsLeft
	 * @param windowsBottom
	 * @param windowsRight
	 * @param shapelayer
	 * @param featureLayer
	 * @param featureBoundingBoxes
	 * @param centerDoors Force doors in rooms 2 squares wide to be centered on opposite walls
	 * @param centerWindows
	 * @return
	 */
	public static List makeRoomWithDoorsAndWindows(Random r, double left, double top, double right, double bottom,
                                                    String strokename, double strokewidth, String fillname, String furnitureStyle,
                                                    int doorsTop, int doorsLeft, int doorsBottom, int doorsRight,
                                                    int windowsTop, int windowsLeft, int windowsBottom, int windowsRight,
                                                    int torchesTop, int torchesLeft, int torchesBottom, int torchesRight,
                                                    MapLayer shapelayer, MapLayer featureLayer, Set<Rectangle> featureBoundingBoxes, boolean centerDoors, boolean centerWindows) {
		// The room shape is always the list's first element. Doors, windows and then torches are
		// placed in that order against the shared boxes, so doors claim wall space first. Torches
		// follow the centerWindows flag.
		List objects = new ArrayList();
		MapShape room = BattlematDataGenerator.makeRoomCreatePolygon(left, top, right, bottom, strokename, strokewidth, fillname, shapelayer, "room");
		objects.add(room);
		// The door type is "Battlemat/Door " followed by furnitureStyle.
		addDoorsWindowsTorchesToWalls(doorsTop, centerDoors, right, left, r, featureLayer, featureBoundingBoxes, "Battlemat/Door " + furnitureStyle, "door", top, objects, doorsBottom, bottom, doorsLeft, doorsRight);
		addDoorsWindowsTorchesToWalls(windowsTop, centerWindows, right, left, r, featureLayer, featureBoundingBoxes, "Battlemat/Window No Light", "window", top, objects, windowsBottom, bottom, windowsLeft, windowsRight);
		addDoorsWindowsTorchesToWalls(torchesTop, centerWindows, right, left, r, featureLayer, featureBoundingBoxes, "Battlemat/Torch Lit", "torch", top, objects, torchesBottom, bottom, torchesLeft, torchesRight);

		return objects;
	}

	  	/**
	  	 * Makes the given number of attempts on each wall in turn: top, bottom, left, right. Each
	  	 * attempt has 5 snapped tries, no edge nudge, and a failed attempt is dropped without
	  	 * notice.
	  	 */
	  	private static void addDoorsWindowsTorchesToWalls(int numFeaturesTop, boolean centerFeatures, double right, double left, Random r, MapLayer featureLayer, Set<Rectangle> featureBoundingBoxes, String itemType, String itemTags, double top, List objects, int numFeaturesBottom, double bottom, int numFeaturesLeft, int numFeaturesRight) {
		for(int i=0; i<numFeaturesTop; i++) {
			int rotate = 0;
			// Torches turn 90 degrees from the doors and windows on the same wall.
			if(itemTags.contains("torch")) rotate = 90;
			Feature feature = null;
			// On a wall exactly 2 squares long with centring on, the item goes on the line between
			// the two squares, at left + 1.
			if(centerFeatures && right - left == 2) {
				feature = checkAndPlaceFeature(r, true, featureLayer, featureBoundingBoxes,
						-1, -1, itemType, itemTags,left+1, 0, (itemTags.contains("torch")?top + .55:top),
						0, rotate, 5, null, false);
			}else {
				// Snapped offsets give positions left + 0.5 + k. Doors and windows sit on the wall
				// line itself, while torches stand 0.55 squares inside.
				feature = checkAndPlaceFeature(r, true, featureLayer, featureBoundingBoxes,
						-1, -1, itemType, itemTags,left+.5, right - left, (itemTags.contains("torch")?top + .55:top),
						0, rotate, 5, null, false);
			}
			if(feature != null) {
				objects.add(feature);
			}
		}
		for(int i=0; i<numFeaturesBottom; i++) {
			int rotate = 180;
			if(itemTags.contains("torch")) rotate = 270;
			Feature feature = null;
			if(centerFeatures && right - left == 2) {
				feature = checkAndPlaceFeature(r, true, featureLayer, featureBoundingBoxes,
						-1, -1, itemType, itemTags,left+1, 0, (itemTags.contains("torch")?bottom - .55:bottom),
						0, rotate, 5, null, false);
			}else {
				feature = checkAndPlaceFeature(r, true, featureLayer, featureBoundingBoxes,
						-1, -1, itemType, itemTags, left + .5, right - left, (itemTags.contains("torch")?bottom - .55:bottom),
						0, rotate, 5, null, false);
			}
			if(feature != null) {
				objects.add(feature);
			}
		}
		for(int i=0; i<numFeaturesLeft; i++) {
			int rotate = 270;
			if(itemTags.contains("torch")) rotate = 0;
			Feature feature = null;
			// The left wall uses the same rules turned on their side: centred at top + 1 for a
			// height of 2, otherwise at top + 0.5 + k.
			if(centerFeatures && bottom - top == 2) {
				feature = checkAndPlaceFeature(r, true, featureLayer, featureBoundingBoxes,
						-1, -1, itemType, itemTags, (itemTags.contains("torch")?left + .55:left), 0, top + 1, 0, rotate, 5, null, false);
			}else {
				feature = checkAndPlaceFeature(r, true, featureLayer, featureBoundingBoxes, -1, -1, itemType, itemTags, (itemTags.contains("torch")?left + .55:left), 0, top +.5, bottom - top, rotate, 5, null, false);
			}
			if(feature != null) {
				objects.add(feature);
			}
		}
		for(int i=0; i<numFeaturesRight; i++) {
			int rotate = 90;
			if(itemTags.contains("torch")) rotate = 180;
			Feature feature = null;
			if(centerFeatures && bottom - top == 2) {
				feature = checkAndPlaceFeature(r, true, featureLayer, featureBoundingBoxes, -1, -1, itemType, itemTags, (itemTags.contains("torch")?right - .55:right), 0, top + 1, 0, rotate, 5, null, false);
			}else {
				feature = checkAndPlaceFeature(r, true, featureLayer, featureBoundingBoxes, -1, -1, itemType, itemTags, (itemTags.contains("torch")?right - .55:right), 0, top +.5, bottom - top, rotate, 5, null, false);
			}
			if(feature != null) {
				objects.add(feature);
			}
		}
	}

	/**
	 * Builds a box for each feature in objects whose type name contains "door" or "window" in any
	 * case. It then lets MapLogic split the given room's walls around those boxes and appends the
	 * resulting shapes to objects.
	 */
	public static void breakUpRoomWallsForDoorsWindows(List objects, MapShape room) {
		//Collect bounding boxes of doors and windows so the room walls can be broken up around them
		List<Rectangle> doorWindowBoundingBoxes = new ArrayList<>();
		for(Object o : objects) {
			if(o instanceof  Feature) {
				Feature f = (Feature)o;
				Point2D fpt = f.getLocation(ViewLevel.BATTLEMAT);
				if(fpt != null && (f.getTypeName().toLowerCase().contains("door") || f.getTypeName().toLowerCase().contains("window"))) {
					// The width is 1.5 times the width scale. A result under 5 becomes 10, so a
					// scale of 3 gives 10.
					double fw = f.getScaleFallbackType() * 1.5d; //keep a padding when breaking up wall for a door.
					if (fw < 5) fw = 10;
					double fx = fpt.getX() - fw;

					// The height uses the explicit height scale, then the width scale times the
					// icon's height-to-size ratio, then the type's height and width fallbacks. For
					// example, scale 60 with a 100 by 50 icon gives 30, and 1.5 times that is 45.
					double htFactor = f.getScaleHt();
					if(htFactor<=0 && f.getType().getIconHeight()>0)
						htFactor = (f.getScale()*f.getType().getIconHeight())/f.getType().getIconSize();
					if(htFactor<=0)
						htFactor = f.getScaleHtFallbackType();
					if(htFactor<=0)
						htFactor = f.getScaleFallbackType();
					double fh = htFactor * 1.5d;
					if (fh < 10) fh = 10;
					double fy = fpt.getY() - fh;
					doorWindowBoundingBoxes.add(new Rectangle(fx, fy, fw, fh));
				}
			}	
		}
		// The room is wrapped in a one-element list for MapLogic, and whatever that list holds
		// afterwards is added to objects.
		List<MapShape> shapes = new ArrayList<>();
		shapes.add(room);
		MapLogic.breakUpARoomOrWallForDoorsWindows(shapes, doorWindowBoundingBoxes);
		objects.addAll(shapes);
	}
	
	/**
	 * Same as makeRoomCreatePolygon with the tag "room". The exit openings it computes are thrown
	 * away.
	 */
	public static MapShape makeRoom(double left, double top, double right, double bottom, String strokename, double strokewidth, Object fillname, MapLayer shapelayer) {
		return BattlematDataGenerator.makeRoomCreatePolygon(left, top, right, bottom, strokename, strokewidth, fillname, shapelayer, "room");
	}

	/**
	 * Creates a rectangular room in the Battlemat with the given tags
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 * @param strokename
	 * @param strokewidth
	 * @param fillname Texture name or Color
	 * @param shapelayer
	 * @return
	 */
	public static MapShape makeRoomCreatePolygon(double left, double top, double right, double bottom, String strokename, double strokewidth, Object fillname, MapLayer shapelayer, String tags) {
		// Uses a list of its own, so the four computed exits are discarded.
		List<Exit> exits = new ArrayList<>();
		return makeRoomCreatePolygon(left, top, right, bottom, strokename, strokewidth, fillname, shapelayer, tags, exits);
	}
	
	public static MapShape makeRoomCreatePolygon(double left, double top, double right, double bottom, String strokename, double strokewidth, Object fillname, MapLayer shapelayer, String tags, List<Exit> exits) {
		Polygon poly = new Polygon();
		// Points run top-left, bottom-left, bottom-right, top-right in pixels. generateDungeonB
		// reads polygon points by index.
		poly.getPoints().addAll(new Double[]{
	    	left * 300, top * 300,
	    	left * 300, bottom * 300,
	    	right * 300, bottom * 300,
	    	right * 300, top * 300
		});
		MapShape ms = BattlematDataGenerator.makeRoom(poly, strokename, fillname, strokewidth, shapelayer, tags, exits);
		if(ms != null) {
			//one possible exit at a random square on each wall
			double leftDoorY = top + (int)(Math.random() * (int)(bottom - top - 1)) + .5;
			double rightDoorY = top + (int)(Math.random() * (int)(bottom - top - 1)) + .5;
			double topDoorX = left + (int)(Math.random() * (int)(right- left - 1)) + .5;
			double bottomDoorX = left + (int)(Math.random() * (int)(right- left - 1)) + .5;
			System.out.println("left: "+left+" right:"+right+" top:"+top+" bottom:"+bottom);
			// A room with either side of 2 squares or less counts as a corridor.
			boolean isCorridor = Math.abs(top-bottom)<=2||Math.abs(right-left)<=2;
			// Each Exit gets the door point in pixels, an angle of 270, 90, 0 or 180 for the left,
			// right, top and bottom walls, and the negation of isCorridor.
			exits.add(new Exit(left * 300, leftDoorY * 300, 270, !isCorridor));
			exits.add(new Exit(right * 300, rightDoorY * 300, 90, !isCorridor));
			exits.add(new Exit(topDoorX * 300, top * 300, 0, !isCorridor));
			exits.add(new Exit(bottomDoorX * 300, bottom * 300, 180, !isCorridor));
		}
		return ms;
	}
	
	/**
	 * Appends the four corners in pixels to the given polygon, after any points it already holds,
	 * and adds the room to shapes with a wall width of 0.1.
	 */
	public static void makeRoom(List<MapShape> shapes, Polygon kitchenpoly, double kitchenleft, double kitchentop, double kitchenright, double kitchenbottom, String strokename, Object fillname, MapLayer shapelayer, String tags) {
		kitchenpoly.getPoints().addAll(new Double[]{
			kitchenleft * 300, kitchentop * 300,
			kitchenleft * 300, kitchenbottom * 300,
			kitchenright * 300, kitchenbottom * 300,
			kitchenright * 300, kitchentop * 300
		});
		MapShape kitchenms = BattlematDataGenerator.makeRoom(kitchenpoly, strokename, fillname, shapelayer, tags);
		shapes.add(kitchenms);
	}


	/**
	 * Uses the default wall width of 0.1.
	 */
	public static MapShape makeRoom(Shape kitchenpoly, String strokename, Object fillname, MapLayer shapelayer, String tags) {
		return makeRoom(kitchenpoly, strokename, fillname, 0.1, shapelayer, tags);
	}

	/**
	 * Makes a room shape from the given shape with the given wall texture, fill and wall width
	 * @param poly shape of the room
	 * @param strokename
	 * @param fillname Texture name or Color
	 * @param wallwidth stroke width of the walls
	 * @param shapelayer
	 * @param tags
	 * @return
	 */
	public static MapShape makeRoom(Shape poly, String strokename, Object fillname, double wallwidth, MapLayer shapelayer, String tags) {
		// Supplies an empty list of its own for the exits argument.
		List<Exit> exits = new ArrayList<>();
		return makeRoom(poly, strokename, fillname, wallwidth, shapelayer, tags, exits);
	}

		/**
		 * Makes a room shape from the given shape with the given wall texture, fill and wall width
		 * @param poly shape of the room
		 * @param strokename
		 * @param fillname Texture name or Color
		 * @param wallwidth stroke width of the walls
		 * @param shapelayer
		 * @param tags
		 * @return
		 */
		public static MapShape makeRoom(Shape poly, String strokename, Object fillname, double wallwidth, MapLayer shapelayer, String tags, List<Exit> exits) {
		// Makes a basic, simple-stroke shape that belongs to the battlemat view, on the given
		// layer.
		MapShape ms = new MapShape(ViewLevel.BATTLEMAT, ViewLevel.BATTLEMAT, poly, MapShape.CreationType.BASIC,
				MapShape.StrokeType.SIMPLE, false, tags, 0, 0, 0,
				0, true, true, true, true, shapelayer);

		poly.setStrokeWidth(wallwidth);
		if (strokename != null) {
			// The texture repeats in absolute 50 by 25 pixel tiles anchored at 0,0. The texture is
			// also stored on the MapShape alongside the painted stroke.
			ImagePattern stroketexture = new ImagePattern(TextureType.ALL_TEXTURES.get(strokename).getIcon(), 0.0, 0.0, 50, 25, false);
			ms.setStrokeTexture(TextureType.ALL_TEXTURES.get(strokename));
			poly.setStroke(stroketexture);
		} else {
			poly.setStroke(null);
		}
		if (fillname != null) {
			// A Color fills the shape directly. Any other object is looked up as a texture name,
			// painted as a tiled pattern and stored on the MapShape.
			if(fillname instanceof Color)
				poly.setFill((Color)fillname);
			else {
				ImagePattern filltexture = new ImagePattern(TextureType.ALL_TEXTURES.get(fillname).getIcon(), 0.0, 0.0, 50, 25, false);
				ms.setFillTexture(TextureType.ALL_TEXTURES.get(fillname));
				poly.setFill(filltexture);
			}
		} else {
			// A null fill or stroke clears that paint, so the shape is drawn without it.
			poly.setFill(null);
		}
		return ms;
	}
}
