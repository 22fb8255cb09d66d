/*
 * Generates a randomized inn layout on a battlemat: it appends room outlines (MapShape) to the
 * caller's shapes list and furniture, doors and windows (Feature) to the caller's features list,
 * then returns a terrain grid that is large enough to hold the result. generateInn picks the
 * random textures and derives every room rectangle from a few fixed anchors on a grid of cells.
 * Each makeInn* helper draws one room and places its contents at cell coordinates times 300. The
 * ground floor is built first because its main room's right edge decides where the upper floor,
 * drawn further right, begins. The two lists are the only state the methods share, and each helper
 * only adds to them.
 */
package com.obvibex.ographer.generator.battlemat;

import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.TextureType;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polygon;

/**
 * Stateless holder of static helpers; every room helper receives the lists it fills plus the two
 * map layers passed in from generateInn.
 */
public class MakeInn {
	
	/**
	 * Mutates shapes and features in place and may return a different array than t, so callers
	 * must keep the returned grid; t is assumed non-empty because t[0] is read when checking its
	 * size.
	 */
	public static Terrain[][] generateInn(Terrain[][] t, List<MapShape> shapes, List<Feature> features, MapLayer ml, MapLayer shapelayer) {
    	// Non-proportional JavaFX pattern tiling the dark rock icon in 50 by 25 blocks; it is used
    	// only for the short wall around the upper-floor stair landing.
    	ImagePattern rockdktexture = new ImagePattern(TextureType.ALL_TEXTURES.get("Rock Dark").getIcon(), 0, 0, 50, 25, false);
    	
		// One shared wood species for the ground-floor rooms: below .33 gives Walnut, .33 to .66
		// gives Weathered, and the remaining third keeps Pine.
		String furniture = "Pine";
		double ff = Math.random();
		if (ff < .33) {
			furniture = "Walnut";
		} else if (ff < .66) {
			furniture = "Weathered";
		}

		// Common, owner, stair and main rooms and the privies all share this floor: below .2
		// Cobblestone Dark, .2 to .35 Cobblestone, .35 to .5 Wood, .5 to .65 Wood Dark, .65 to .85
		// Wood Light, and .85 or above keeps Cobblestone Light.
		String mainfloor = "Cobblestone Light";
		double mf = Math.random();
		if (mf < .2) {
			mainfloor = "Cobblestone Dark";
		} else if (mf < .35) {
			mainfloor = "Cobblestone";
		} else if (mf < .5) {
			mainfloor = "Wood";
		} else if (mf < .65) {
			mainfloor = "Wood Dark";
		} else if (mf < .85) {
			mainfloor = "Wood Light";
		}

		// The kitchen picks its own stone floor, split into thirds like the furniture choice.
		String kitchenfloor = "Cobblestone Light";
		double kf = Math.random();
		if (kf < .33) {
			kitchenfloor = "Cobblestone Dark";
		} else if (kf < .66) {
			kitchenfloor = "Cobblestone";
		}

		// The upper floor's rooms all share one wood floor, again chosen by thirds.
		String topfloor = "Wood Light";
		double tf = Math.random();
		if (tf < .33) {
			topfloor = "Wood";
		} else if (tf < .66) {
			topfloor = "Wood Dark";
		}

		Polygon kitchenpoly = new Polygon();
		// Anchor of the whole plan: with these values the kitchen spans x 3 to 9 and y 9 to 15 or
		// 13, and the other rooms are placed relative to these edges.
		double kitchenleft = 3;
		double kitchentop = 9;
		// The kitchen's right edge reuses the value of its top, so the kitchen is 6 cells wide and
		// its right wall at x 9 is also the main room's left wall.
		double kitchenright = kitchentop;
		double kitchenbottom = 15;
		// A half chance of a shorter kitchen; the shorter kitchen also shortens the main room and
		// the upper floor, and makeInnKitchen drops its second fireplace and bookcase for it.
		if (Math.random() < .5) {
			kitchenbottom = 13;
		}

		Polygon commonroompoly = new Polygon();
		// The common room fills x 3 to 9, y 3 to 7, directly above the owner room and the stair
		// cells.
		double commonroomtop = kitchentop - 6;
		double commonroombottom = kitchentop - 2;
		makeInnCommonRoom(shapes, features, "Rock Dark", mainfloor, commonroompoly,
				kitchenleft, commonroomtop, kitchenright, commonroombottom, ml, shapelayer);

		Polygon ownerroompoly = new Polygon();
		// The owner room takes x 3 to 6, y 7 to 9, so its bottom wall touches the kitchen's top
		// wall.
		double ownerroomtop = kitchentop - 2;
		double ownerroomright = kitchenleft + 3;
		makeInnOwnerRoom(shapes, features, "Rock Dark", mainfloor, ownerroompoly,
				kitchenleft, ownerroomtop, ownerroomright, kitchentop, ml, shapelayer, furniture);

		// Both stair cells sit at x 6 to 9 between the owner room and the main room: stairs up at
		// y 7 to 8 and stairs down at y 8 to 9.
		makeInnStairsDownMainFloor(shapes, features, kitchentop, "Rock Dark", mainfloor, 
				ownerroomright, ml, shapelayer);
		makeInnStairsUpMainFloor(shapes, features, kitchentop, "Rock Dark", mainfloor, 
				ownerroomright, ml, shapelayer);

		

		Polygon mainroompoly = new Polygon();
		double mainroomtop = kitchentop - 6;
		// The main room starts at the kitchen's right wall and is 4, 5 or 6 cells wide, because
		// the cast truncates random times 3 to 0, 1 or 2; it runs from y 3 down to the kitchen's
		// bottom.
		double mainroomright = kitchenright + 4 + (int) (Math.random() * 3);
		double mainroombottom = kitchenbottom;
		makeInnMainRoom(shapes, features, kitchentop, "Rock Dark", mainfloor, 
				commonroombottom, mainroompoly, kitchenright, mainroomtop, mainroomright, 
				mainroombottom, ml, shapelayer, furniture);

		makeInnKitchen(shapes, kitchenpoly, features, kitchenleft, kitchentop, 
				kitchenright, kitchenbottom, "Rock Dark", kitchenfloor, ml, shapelayer, furniture);
	
		// The double front door is centred on the main room's right wall; with a bottom of 15 that
		// is y (3 + 12 / 2) = 9, times 300.
		Feature maindoor = new Feature("Battlemat/Door Double Wood", false, false, false,
				false, null, 90, null, -1, -1, null, "door", false, false, false, false, ml);
   		maindoor.setLocation(ViewLevel.BATTLEMAT,
   				new Point2D(mainroomright*300, 
						(mainroomtop + (mainroombottom-mainroomtop)/2)*300));
   		features.add(maindoor);
		
		//Top Floor
   		
		double topfloorleft = mainroomright + 4;

		// The upper floor is 8 cells wide and begins 4 cells right of the main room, so it spans x
		// 17 to 25 at the narrowest and x 19 to 27 at the widest.
		double topfloorright = topfloorleft + 8;

		// The upper floor shares the kitchen's bottom, so both storeys cover the same rows.
		double topfloorbottom = kitchenbottom;
		// Ground cover for everything left of the upper floor's gap, 2 cells short of it and 4
		// rows past the bottom; it is inserted at index 0 so it comes before every shape already
		// in the list.
		MapShape forestFloor = BattlematDataGenerator.makeRoom(0, 0, topfloorleft-2, topfloorbottom+4, "Rock Dark", 0, "Forest Floor", shapelayer);
		shapes.add(0, forestFloor);
   		
		// Light blue fill for the band from 2 cells left to 2 cells right of the upper floor,
		// appended after all the ground-floor rooms.
		MapShape sky = BattlematDataGenerator.makeRoom(topfloorleft-2, 0, topfloorright+2, topfloorbottom+4, "Rock Dark", 0, Color.LIGHTBLUE, shapelayer);
		shapes.add(sky);
		
		//expand battlemat size
		if((t.length < topfloorright+2) || (t[0].length < topfloorbottom+4)) {
			// Each dimension becomes the larger of what the inn needs (upper floor right edge + 2
			// by bottom + 4, for example 29 by 19) and the old size; every cell of the new grid
			// holds a new Blank terrain.
			Terrain[][] t2 = new Terrain[Math.max((int)(topfloorright+2), t.length)][Math.max((int)(topfloorbottom+4), t[0].length)];
			for(int i=0; i<t2.length; i++) {
				for(int j=0; j<t2[i].length; j++) {
					t2[i][j] = new Terrain("Blank", false);
				}
			}
			// Only the local reference changes here, which is why the method returns t instead of
			// relying on the caller's array.
			t = t2;
		}
		
		// Outline of the whole upper floor; the guest rooms, large rooms and storage room are
		// drawn as separate rooms inside it.
		MapShape ms = BattlematDataGenerator.makeRoom(topfloorleft, commonroomtop, topfloorright, 
				topfloorbottom, "Rock Dark", .15, topfloor, shapelayer);
		shapes.add(ms);

		Feature stairsdown = new Feature("Battlemat/Stairs Wood", false, false, false, false,
				null, 90, null, 90, 180, null, "stairs", false, false, false, false, ml);
		// Upper-floor stairs down sit at y 7.5, the same row as the stairs up on the ground floor
		// at x 7, so the two flights line up across the storeys.
		stairsdown.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((topfloorleft + 4)*300,
							(ownerroomtop + .5)*300));
		features.add(stairsdown);
		// Path points in the 300-per-cell scale trace the 2 by 1 landing around those stairs, from
		// (left+3, 7) to (left+5, 7) to (left+5, 8) to (left+3, 8).
		makeWall(shapes, "Rock Dark", rockdktexture, shapelayer,
				(topfloorleft + 3)*300, ownerroomtop*300, 
				(topfloorleft + 5)*300, ownerroomtop*300, 
				(topfloorleft + 5)*300, (ownerroomtop+1)*300, 
				(topfloorleft + 3)*300, (ownerroomtop+1)*300);

		double guestroomtop;
		double guestroomleft;
		double guestroombottom;
		double guestroomright = topfloorleft + 2;

		// The upper floor's height from y 3 modulo 3 decides how its rows split into guest rooms;
		// with the shown bottoms a height of 10 gives 1 and a height of 12 gives 0.
		int modthree = (int)(topfloorbottom - commonroomtop) % 3;

		// Left column of guest rooms, 2 cells wide. For a bottom of 15 (modthree 0) this gives
		// four 3-row rooms: 3-6, 6-9, 9-12 and 12-15. For a bottom of 13 (modthree 1) the two
		// branches below give 3-5, 5-8, 8-11 and 11-13.
		for (double i = commonroomtop; i < topfloorbottom; i += 3) {
			Polygon guestroompoly = new Polygon();
			guestroomtop = i;
			guestroombottom = guestroomtop + 3;
			// When the height is not a multiple of 3, the first room is cut to 2 rows, and
			// decrementing i makes the next room start right at its bottom instead of one row
			// lower.
			if ((modthree == 1 || modthree == 2) && i == commonroomtop) {
				guestroombottom = i + 2;
				i--;
			}
			// With a remainder of 1 the last room is also cut to 2 rows. Trace for bottom 13: i =
			// 11 gives bottom 13, then i drops to 10 and the += 3 step ends the loop at 13.
			if (modthree == 1 && i >= topfloorbottom - 2) {
				guestroombottom = i + 2;
				i--;
			}
			makeInnGuestRoom(shapes, features, "Rock Dark", topfloor, guestroompoly, topfloorleft, guestroomtop,
					guestroomright, guestroombottom, ml, shapelayer);
		}

		// Mirrors the left column on the right wall (x from right-2 to right) with the identical
		// row split, so each pair of rooms faces across the middle corridor.
		for (double i = commonroomtop; i < topfloorbottom; i += 3) {
			Polygon guestroompoly = new Polygon();
			guestroomleft = topfloorright - 2;
			guestroomtop = i;
			guestroombottom = guestroomtop + 3;
			if ((modthree == 1 || modthree == 2) && i == commonroomtop) {
				guestroombottom = i + 2;
				i--;
			}
			if (modthree == 1 && i >= topfloorbottom - 2) {
				guestroombottom = i + 2;
				i--;
			}
			makeInnGuestRoomReverse(shapes, features, "Rock Dark", topfloor, guestroompoly, guestroomleft,
					guestroomtop, topfloorright, guestroombottom, ml, shapelayer);
		}

		// Two 2-wide rooms in the middle strip, at x left+3 to left+5: one in the first 4 rows and
		// one in the last 4 rows; the flag places each window on that room's outer wall.
		makeInnGuestRoomLarge(true, shapes, features, "Rock Dark", topfloor, new Polygon(), topfloorleft + 3,
					commonroomtop, topfloorleft + 5, commonroomtop + 4, ml, shapelayer);
		makeInnGuestRoomLarge(false, shapes, features, "Rock Dark", topfloor, new Polygon(), topfloorleft + 3, 
					topfloorbottom - 4, topfloorleft + 5, topfloorbottom, ml, shapelayer);
		
		// The storage room fills y 9 to 11 between the landing and the lower large room, which
		// only exactly fills the gap when the floor is 12 rows tall (modthree 0); with 10 rows the
		// two large rooms leave no such gap.
		if (modthree == 0) {
			makeInnStorageRoom(shapes, features, topfloor,
					ownerroomtop, topfloorleft, topfloorright, topfloorbottom, ml, shapelayer);
		}

		// The privies go below the kitchen and main room, outside the main floor's bottom wall.
		makeInnPrivies(shapes, features, kitchenright, kitchenbottom, mainfloor, ml, shapelayer);
		
		return t; //so that it expands with more rows if needed
	}

	/**
	 * The storage room's rectangle runs from x left+3 to right-3, which is 2 cells for an 8-wide
	 * floor, and from 2 rows below the owner room's top down to 4 rows above the floor's bottom.
	 */
	private static void makeInnStorageRoom(List<MapShape> shapes, List<Feature> features, String filltexture,
			double ownerroomtop, double topfloorleft, double topfloorright, double topfloorbottom, MapLayer ml, MapLayer shapelayer) {
			
		// With the shown values this gives y 9 to 11, directly under the stair landing, whose
		// bottom edge is at y 8.
		shapes.add(BattlematDataGenerator.makeRoom(topfloorleft + 3, ownerroomtop + 2, topfloorright - 3, 
				topfloorbottom - 4, "Rock Dark", .15, filltexture, shapelayer));

		Feature box = new Feature("Battlemat/Box Wood", false, false, false, false, null, 0, null, -1, -1,
				null, "box", false, false, false, false, ml);
		box.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((topfloorleft + 3.5)*300, 
							(ownerroomtop + 2.5)*300));
		features.add(box);

		Feature box2 = new Feature("Battlemat/Box Wood", false, false, false, false, null, 0, null, -1, -1,
				null, "box", false, false, false, false, ml);
		box2.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((topfloorleft + 3.5)*300, 
							(ownerroomtop + 3.5)*300));
		features.add(box2);
		
		// The door sits on the storage room's top wall at x left+4.5, facing the landing; the two
		// boxes are stacked in its left column at y 9.5 and 10.5.
		Feature door = new Feature("Battlemat/Door Wood", false, false, false, false, null, 0, null, -1, -1,
				null, "door", false, false, false, false, ml);
		door.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((topfloorleft + 4.5)*300, 
							(ownerroomtop + 2)*300));
		features.add(door);
		
	}

	/**
	 * Builds four 1 by 1 privy cells in a row, each with a door on its bottom wall and the privy
	 * fixture set 0.25 cells below its top.
	 */
	private static void makeInnPrivies(List<MapShape> shapes, List<Feature> features, double kitchenright,
			double kitchenbottom, String filltexture, MapLayer ml, MapLayer shapelayer) {

		for (int i = 0; i < 4; i++) {

			// Cell i spans x (kitchenright - 2 + i) to one cell further right; with kitchenright 9
			// the four cells cover x 7 to 11 at 2 to 3 rows below the kitchen's bottom.
			MapShape ms = BattlematDataGenerator.makeRoom(kitchenright - 2 + i, kitchenbottom + 2, kitchenright - 1 + i, 
					kitchenbottom +3, "Rock Dark", .15, filltexture, shapelayer);
			shapes.add(ms);

			Feature door = new Feature("Battlemat/Door Wood", false, false, false, false, null, 0, null, -1, -1,
					null, "door", false, false, false, false, ml);
			// The door and the privy share the cell's horizontal centre, for example x 7.5 * 300 =
			// 2250 for the first cell.
			door.setLocation(ViewLevel.BATTLEMAT,
					new Point2D((kitchenright - 2 + i + .5)*300,
								(kitchenbottom + 3)*300));
			features.add(door);
			
			Feature privy = new Feature("Battlemat/Privy", false, false, false, false, null, 0, null, -1, -1,
					null, "privy", false, false, false, false, ml);
			privy.setLocation(ViewLevel.BATTLEMAT,
					new Point2D((kitchenright - 2 + i + .5)*300,
								(kitchenbottom + 2.25)*300));
			features.add(privy);
		}
	}

	/**
	 * Fills the kitchen with fireplaces on its right wall, barrels in its top-left corner,
	 * bookcases on its left wall, two tables, and doors on both side walls.
	 */
	private static void makeInnKitchen(List<MapShape> shapes, Polygon kitchenpoly, List<Feature> features,
			double kitchenleft, double kitchentop, double kitchenright, double kitchenbottom, 
			String stroketexture, String filltexture, MapLayer ml, MapLayer shapelayer, String furniture) {
		MapShape ms = BattlematDataGenerator.makeRoom(kitchenleft, kitchentop, kitchenright, 
				kitchenbottom, stroketexture, .15, filltexture, shapelayer);
		shapes.add(ms);
		
		Feature kitchenfire1 = new Feature("Battlemat/Fireplace", false, false, false, false,
				null, 90, null, -1, -1, null, "table", false, false, false, false, ml);
		kitchenfire1.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((kitchenright - .25)*300, 
							(kitchenbottom - 1)*300));
		features.add(kitchenfire1);

		// A second fireplace, 2 rows above the first, fits only in the taller kitchen; the caller
		// passes 13 or 15, so only 15 qualifies, and the bookcases follow the same rule.
		if (kitchenbottom > 13) {
			Feature kitchenfire2 = new Feature("Battlemat/Fireplace", false, false, false, false, 
					null, 90, null, -1, -1, null, "table", false, false, false, false, ml);
			kitchenfire2.setLocation(ViewLevel.BATTLEMAT,
					new Point2D((kitchenright - .25)*300, 
								(kitchenbottom - 3)*300));
			features.add(kitchenfire2);
		}
		
		Feature kitchendoor = new Feature("Battlemat/Door Wood", false, false, false, false,
				null, 90, null, -1, -1, null, "door", false, false, false, false, ml);
		// Both doors sit at y kitchentop + 1.5 (10.5): this one on the right wall leads into the
		// main room, and the back door on the left wall leads outside.
		kitchendoor.setLocation(ViewLevel.BATTLEMAT, 
				new Point2D((kitchenright)*300, 
							(kitchentop + 1.5)*300));
		features.add(kitchendoor);

		Feature barrel1 = new Feature("Battlemat/Barrel Wood", false, false, false, false,
				null, 90, null, -1, -1, null, "table", false, false, false, false, ml);
		barrel1.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((kitchenleft + .35)*300, 
							(kitchentop + .35)*300));
		features.add(barrel1);

		Feature barrel2 = new Feature("Battlemat/Barrel Wood", false, false, false, false,
				null, 90, null, -1, -1, null, "table", false, false, false, false, ml);
		barrel2.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((kitchenleft + .95)*300, 
							(kitchentop + .35)*300));
		features.add(barrel2);

		Feature barrel3 = new Feature("Battlemat/Barrel Wood", false, false, false, false,
				null, 90, null, -1, -1, null, "table", false, false, false, false, ml);
		barrel3.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((kitchenleft + .35)*300, 
							(kitchentop + .95)*300));
		features.add(barrel3);

		Feature bookcase1 = new Feature("Battlemat/Bookcase " + furniture, false, false, false, false,
				null, 270, null, 180, -1, null, "table", false, false, false, false, ml);
		bookcase1.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((kitchenleft + .25)*300,
						(kitchenbottom - 1)*300));
		features.add(bookcase1);

		if (kitchenbottom > 13) {
			Feature bookcase2 = new Feature("Battlemat/Bookcase " + furniture, false, false, false, false,
					null, 270, null, 180, -1, null, "table", false, false, false, false, ml);
			bookcase2.setLocation(ViewLevel.BATTLEMAT,
					new Point2D((kitchenleft + .25)*300,
							(kitchenbottom - 3)*300));
			features.add(bookcase2);
		}

		Feature kitchentable1 = new Feature("Battlemat/Table Rectangle " + furniture, false, false, false, false,
				null, 0, null, 300, 100, null, "table", false, false, false, false, ml);
		kitchentable1.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((kitchenleft + 3)*300, 
						(kitchenbottom - .5)*300));
		features.add(kitchentable1);

		Feature kitchentable2 = new Feature("Battlemat/Table Rectangle " + furniture, false, false, false, false,
				null, 0, null, 300, 100, null, "table", false, false, false, false, ml);
		kitchentable2.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((kitchenleft + 3)*300, 
							(kitchenbottom - 2.25)*300));
		features.add(kitchentable2);

		// The back door and the window at y 12 both sit on the left outer wall, at x 3.
		Feature backdoor = new Feature("Battlemat/Door Wood", false, false, false, false,
				null, 90, null, -1, -1, null, "door", false, false, false, false, ml);
		backdoor.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((kitchenleft)*300, 
						(kitchentop + 1.5) * 300));
		features.add(backdoor);

		Feature window = new Feature("Battlemat/Window No Light", false, false, false, false,
				null, 90, null, -1, -1, null, "window", false, false, false, false, ml);
		window.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((kitchenleft)*300, 
						(kitchentop + 3)*300));
		features.add(window);
			
		Feature window5 = new Feature("Battlemat/Window No Light", false, false, false, false,
				null, 0, null, -1, -1, null, "window", false, false, false, false, ml);
		window5.setLocation(ViewLevel.BATTLEMAT, 
				new Point2D((kitchenleft + 3)*300, 
						(kitchenbottom)*300));
		features.add(window5);

	}

	/**
	 * Draws the main room with a grid of bench tables, two fireplaces on its left wall, a bar with
	 * stools in its lower-left corner, and windows on its top, bottom and right walls.
	 */
	private static void makeInnMainRoom(List<MapShape> shapes, List<Feature> features, 
			double kitchentop, String stroketexture, String filltexture, double commonroombottom, 
			Polygon mainroompoly, double mainroomleft, double mainroomtop, double mainroomright, 
			double mainroombottom, MapLayer ml, MapLayer shapelayer, String furniture) {
		

		MapShape ms = BattlematDataGenerator.makeRoom(mainroomleft, mainroomtop, mainroomright, 
				mainroombottom, stroketexture, .15, filltexture, shapelayer);
		shapes.add(ms);

		// Table width is half the room width minus 1.5, so widths of 4, 5 and 6 give 1.25, 1.75
		// and 2.25 cells; a width of exactly 1 is widened to 2.
		double tablew = (mainroomright - mainroomleft - 1.5) / 2;
		// Rows per column: (height + 1) / 1.5 truncated, so a height of 10 gives 7 and a height of
		// 12 gives 8.
		int numtables = (int) ((mainroombottom - mainroomtop + 1.0) / 1.5);
		// Row spacing spreads the tables over the height minus 1.5, for example 8.5 / 7 ≈ 1.21.
		// The outer loop then walks columns leftward from the right wall in steps of tablew + .25
		// while they stay more than 2 cells from the left wall; for a 4-wide room from x 9 to 13
		// that is i = 13 and i = 11.5, with table centres at 12.375 and 10.875.
		double tableh = (mainroombottom - mainroomtop - 1.5) / numtables;

		if (tablew == 1) {
			tablew = 2;
		}
		//TODO replace with iterator or whatever. Will need to fix logic on the for statement
		for (double i = mainroomright; i > mainroomleft + 2; i = i - tablew - .25) {
			// Rows start 0.75 below the top and stop 0.75 above the bottom; because the step is
			// fractional, the last row falls wherever the accumulated sum lands.
			for (double j = mainroomtop + .75; j <= mainroombottom - .75; j += tableh) {
				// Skips tables in the rightmost column that lie within one cell above or below the
				// room's vertical centre, keeping the front door clear, since it is centred on
				// that same right wall.
				if (!(i == mainroomright && (j > (mainroomtop + (mainroombottom - mainroomtop) / 2 - 1))
						&& j < (mainroomtop + (mainroombottom - mainroomtop) / 2 + 1))) {
					// Leaves the lower-left area empty (more than 6 rows down and left of x
					// left+4) for the bar and stools placed below.
					if (!(j > mainroomtop + 6 && i < mainroomleft + 4)) {
						Feature table1 = new Feature("Battlemat/Table Benches Rectangle " + furniture, false, false,
								false, false, null, 0, null, tablew * 100, 100, false,
								false, null, "table", false, false, false, false, ml);
						// Each table's x is its column edge minus half its width, so the table's
						// right edge sits on the column line i.
						table1.setLocation(ViewLevel.BATTLEMAT, 
								new Point2D((i - tablew / 2)*300, 
											j*300));
						features.add(table1);
					}
				}
			}
		}
		
		// Both fireplaces sit on the left wall shared with the ground-floor stairs and the common
		// room: one at y kitchentop (9) and one at y commonroombottom - 0.75 (6.25).
		Feature mainfire1 = new Feature("Battlemat/Fireplace", false, false, false, false,
				null, 270, null, -1, -1, null, "fireplace", false, false, false, false, ml);
		mainfire1.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((mainroomleft + .25)*300, 
							(kitchentop)*300));
		features.add(mainfire1);

		Feature mainfire2 = new Feature("Battlemat/Fireplace", false, false, false, false, 
				null, 270, null, -1, -1, null, "fireplace", false, false, false, false, ml);
		mainfire2.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((mainroomleft + .25)*300, 
							(commonroombottom - .75)*300));
		features.add(mainfire2);

		// The bar takes whatever height is left after 7 rows, so heights of 10 and 12 give bars of
		// 3 and 5 cells.
		double barsize = mainroombottom - mainroomtop - 7;

		// Stools every 0.75 cells along the bar, from 0.5 below its top until the room's bottom;
		// for a bottom of 13 and a bar of 3 they land at y 10.5, 11.25, 12 and 12.75.
		for (double i = mainroombottom - barsize + .5; i < mainroombottom; i += .75) {
			Feature stool = new Feature("Battlemat/Stool " + furniture, false, false, false, false, null,
					90, null, 50, 50, null, "stool", false, false, false, false, ml);
			stool.setLocation(ViewLevel.BATTLEMAT,
					new Point2D((mainroomleft + 1.9)*300, 
								(i)*300));
			features.add(stool);
		}

		// The long table is centred vertically on the bar's span, 1.5 cells from the left wall,
		// with a length of barsize * 100.
		Feature bartable1 = new Feature("Battlemat/Table Rectangle Long " + furniture, false, false, false, false,
				null, 90, null, barsize * 100, 100, null, "table", false, false, false, false, ml);
		bartable1.setLocation(ViewLevel.BATTLEMAT, 
				new Point2D((mainroomleft + 1.5)*300, 
							(mainroombottom - barsize / 2)*300));
		features.add(bartable1);

		Feature window1 = new Feature("Battlemat/Window No Light", false, false, false, false, null,
				0, null, -1, -1, null, "window", false, false, false, false, ml);
		window1.setLocation(ViewLevel.BATTLEMAT, 
				new Point2D((mainroomleft + 2)*300, 
							(mainroomtop)*300));
		features.add(window1);

		Feature window2 = new Feature("Battlemat/Window No Light", false, false, false, false, null,
				0, null, -1, -1, null, "window", false, false, false, false, ml);
		window2.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((mainroomleft + 2)*300, 
							(mainroombottom)*300));
		features.add(window2);


		Feature window3 = new Feature("Battlemat/Window No Light", false, false, false, false, null,
				90, null, -1, -1, null, "window", false, false, false, false, ml);
		// The right-wall windows sit 2 cells below the top and 2 cells above the bottom, away from
		// the central front door.
		window3.setLocation(ViewLevel.BATTLEMAT, 
				new Point2D(mainroomright*300, 
							(mainroomtop + 2)*300));
		features.add(window3);

		Feature window4 = new Feature("Battlemat/Window No Light", false, false, false, false, null,
				90, null, -1, -1, null, "window", false, false, false, false, ml);
		window4.setLocation(ViewLevel.BATTLEMAT,
				new Point2D(mainroomright*300, 
							(mainroombottom - 2)*300));
		features.add(window4);

	}

	/**
	 * Lays out a narrow guest room against the upper floor's left wall: a bed at the top, a chair
	 * and desk at the bottom, a door on the right wall facing the corridor, and a window on the
	 * outer left wall.
	 */
	private static void makeInnGuestRoom(List<MapShape> shapes, List<Feature> features, String stroketexture,
			String filltexture, Polygon guestroompoly, double guestroomleft,
			double guestroomtop, double guestroomright, double guestroombottom, MapLayer ml,
			MapLayer shapelayer) {
		
		// Each guest room rolls its own wood by thirds, so neighbouring rooms can differ from each
		// other and from the ground floor.
		String furniture = "Pine";
		double ff = Math.random();
		if (ff < .33) {
			furniture = "Walnut";
		} else if (ff < .66) {
			furniture = "Weathered";
		}
		
		MapShape ms = BattlematDataGenerator.makeRoom(guestroomleft, guestroomtop, guestroomright, 
				guestroombottom, stroketexture, .15, filltexture, shapelayer);
		shapes.add(ms);

			Feature ownerbed = new Feature(MakeHouse.getDoubleBed(furniture), false, false, false, false,
					null, 270, null, -1, -1, null, "bed", false, false, false, false, ml);
			// Rooms cut to 2 rows by the caller (height below 2.5) pull the bed up to 0.6 instead
			// of 0.75 below the top.
			if (guestroombottom - guestroomtop < 2.5) {
				ownerbed.setLocation(ViewLevel.BATTLEMAT,
						new Point2D((guestroomleft + .8)*300, 
								(guestroomtop + .6)*300));
			} else {
				ownerbed.setLocation(ViewLevel.BATTLEMAT,
						new Point2D((guestroomleft + .8)*300, 
								(guestroomtop + .75)*300));
			}
			features.add(ownerbed);

			Feature ownerchair = new Feature(MakeHouse.getChair(furniture), false, false, false, false, null,
					0, null, -1, -1, null, "chair", false, false, false, false, ml);
			ownerchair.setLocation(ViewLevel.BATTLEMAT,
					new Point2D((guestroomleft + .7)*300, 
								(guestroombottom - .5)*300));
			features.add(ownerchair);

			Feature ownerdesk = new Feature(MakeHouse.getDesk(furniture), false, false, false, false, null,
					180, null, -1, -1, null, "desk", false, false, false, false, ml);
			ownerdesk.setLocation(ViewLevel.BATTLEMAT,
					new Point2D((guestroomleft + .7)*300, 
							(guestroombottom - .3)*300));
			features.add(ownerdesk);

			// The door and the window both sit near the bottom, 0.5 and 0.75 cells up, on opposite
			// walls.
			Feature ownerdoor = new Feature("Battlemat/Door Wood", false, false, false, false, null,
					90, null, -1, -1, null, "door", false, false, false, false, ml);
			ownerdoor.setLocation(ViewLevel.BATTLEMAT,
					new Point2D((guestroomright)*300, 
							(guestroombottom - .5)*300));
			features.add(ownerdoor);

			Feature window = new Feature("Battlemat/Window No Light", false, false, false, false, null, 90, null, -1, -1,
					null, "window", false, false, false, false, ml);
			window.setLocation(ViewLevel.BATTLEMAT,
					new Point2D((guestroomleft)*300, 
							(guestroombottom - .75)*300));
			features.add(window);
	}

	/**
	 * Mirror of makeInnGuestRoom for the right column: the furniture is measured from the right
	 * wall, the door is on the left wall facing the corridor, and the window is on the outer right
	 * wall.
	 */
	private static void makeInnGuestRoomReverse(List<MapShape> shapes, List<Feature> features, String stroketexture,
			String filltexture, Polygon guestroompoly, double guestroomleft,
			double guestroomtop, double guestroomright, double guestroombottom, MapLayer ml,
			MapLayer shapelayer) {
		
		String furniture = "Pine";
		double ff = Math.random();
		if (ff < .33) {
			furniture = "Walnut";
		} else if (ff < .66) {
			furniture = "Weathered";
		}
		
		MapShape ms = BattlematDataGenerator.makeRoom(guestroomleft, guestroomtop, guestroomright,
				guestroombottom, stroketexture, .15, filltexture, shapelayer);
		shapes.add(ms);
	
			Feature ownerbed = new Feature(MakeHouse.getDoubleBed(furniture), false, false, false, false, null,
				90, null, -1, -1, null, "bed", false, false, false, false, ml);
			if (guestroombottom - guestroomtop < 2.5) {
				ownerbed.setLocation(ViewLevel.BATTLEMAT,
						new Point2D((guestroomright - .8)*300, 
								(guestroomtop + .6)*300));
			} else {
				ownerbed.setLocation(ViewLevel.BATTLEMAT,
						new Point2D((guestroomright - .8)*300, 
								(guestroomtop + .75)*300));
			}
			features.add(ownerbed);

			Feature ownerchair = new Feature(MakeHouse.getChair(furniture), false, false, false, false, null,
					0, null, -1, -1, null, "chair", false, false, false, false, ml);
			ownerchair.setLocation(ViewLevel.BATTLEMAT,
					new Point2D((guestroomright - .7)*300, 
							(guestroombottom - .5)*300));
			features.add(ownerchair);

			Feature ownerdesk = new Feature(MakeHouse.getDesk(furniture), false, false, false, false,
					null, 180, null, -1, -1, null, "desk", false, false, false, false, ml);
			ownerdesk.setLocation(ViewLevel.BATTLEMAT,
					new Point2D((guestroomright - .7)*300, 
							(guestroombottom - .3)*300));
			features.add(ownerdesk);

			Feature ownerdoor = new Feature("Battlemat/Door Wood", false, false, false, false, null, 90,
					null, -1, -1, null, "door", false, false, false, false, ml);
			// Here the door goes on guestroomleft, which is the corridor side for the right-hand
			// column.
			ownerdoor.setLocation(ViewLevel.BATTLEMAT,
					new Point2D((guestroomleft)*300, 
							(guestroombottom - .5)*300));
			features.add(ownerdoor);

			Feature window = new Feature("Battlemat/Window No Light", false, false, false, false, null,
					90, null, -1, -1, null, "window", false, false, false, false, ml);
			window.setLocation(ViewLevel.BATTLEMAT,
					new Point2D((guestroomright)*300, 
							(guestroombottom - .75)*300));
			features.add(window);
	}

	/**
	 * Draws a 2-wide, 4-row room holding two copies of the same bed, a chair and a desk; the door
	 * is on its left wall and the flag puts the window on the top wall (true) or the bottom wall
	 * (false).
	 */
	private static void makeInnGuestRoomLarge(boolean top, List<MapShape> shapes, List<Feature> features,
			String stroketexture, String filltexture, Polygon guestroompoly, double guestroomleft,
			double guestroomtop, double guestroomright, double guestroombottom, MapLayer ml, 
			MapLayer shapelayer) {
		
		String furniture = "Pine";
		double ff = Math.random();
		if (ff < .33) {
			furniture = "Walnut";
		} else if (ff < .66) {
			furniture = "Weathered";
		}
		
		MapShape ms = BattlematDataGenerator.makeRoom(guestroomleft, guestroomtop, guestroomright,
				guestroombottom, stroketexture, .15, filltexture, shapelayer);
		shapes.add(ms);
	
		// The bed name is looked up once so that both beds share the room's randomly chosen wood.
		String bed = MakeHouse.getDoubleBed(furniture);
		Feature bed1 = new Feature(bed, false, false, false, false, null, 90, null, -1, -1,
				null, "bed", false, false, false, false, ml);
		bed1.setLocation(ViewLevel.BATTLEMAT, 
				new Point2D((guestroomright - .8)*300, 
						(guestroomtop + .75)*300));
		features.add(bed1);

		Feature bed2 = new Feature(bed, false, false, false, false, null, 90, null, -1, -1,
				null, "bed", false, false, false, false, ml);
		bed2.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((guestroomright - .8)*300, 
						(guestroomtop + 2.5)*300));
		features.add(bed2);

		Feature ownerchair = new Feature(MakeHouse.getChair(furniture), false, false, false, false, null,
				0, null, -1, -1, null, "chair", false, false, false, false, ml);
		ownerchair.setLocation(ViewLevel.BATTLEMAT,
					new Point2D((guestroomleft + 1)*300, 
							(guestroombottom - .5)*300));
		features.add(ownerchair);

		Feature ownerdesk = new Feature(MakeHouse.getDesk(furniture), false, false, false, false, null,
				180, null, -1, -1, null, "desk", false, false, false, false, ml);
		ownerdesk.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((guestroomleft + 1)*300, 
						(guestroombottom - .3)*300));
		features.add(ownerdesk);

		Feature ownerdoor = new Feature("Battlemat/Door Wood", false, false, false, false, null,
				90, null, -1, -1, null, "door", false, false, false, false, ml);
		ownerdoor.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((guestroomleft)*300, 
						(guestroomtop + 2)*300));
		features.add(ownerdoor);

		Feature window = new Feature("Battlemat/Window No Light", false, false, false, false, null, 0, null,
				-1, -1, null, "window", false, false, false, false, ml);
		// The caller passes true for the room at the upper floor's top edge and false for the one
		// at its bottom edge, so the window always lands on an outer wall.
		if (top) {
			window.setLocation(ViewLevel.BATTLEMAT, 
					new Point2D((guestroomleft + 1)*300, 
							(guestroomtop)*300));
		} else {
			window.setLocation(ViewLevel.BATTLEMAT, 
					new Point2D((guestroomleft + 1)*300, 
							(guestroombottom)*300));
		}
		features.add(window);

	}

	/**
	 * Furnishes the owner room: the bed is in its top-left, the chair and desk are on its right
	 * side, the door is on its bottom wall and the window is on its left outer wall.
	 */
	private static void makeInnOwnerRoom(List<MapShape> shapes, List<Feature> features, String stroketexture,
			String filltexture, Polygon ownerroompoly, double ownerroomleft, 
			double ownerroomtop, double ownerroomright, double ownerroombottom, 
			MapLayer ml, MapLayer shapelayer, String furniture) {

		MapShape ms = BattlematDataGenerator.makeRoom(ownerroomleft, ownerroomtop, 
				ownerroomright, ownerroombottom, stroketexture, .15, filltexture, shapelayer);
		shapes.add(ms);
		
		Feature ownerbed = new Feature(MakeHouse.getDoubleBed(furniture), false, false, false, false, null, 0, 
				null, -1, -1, null, "bed", false, false, false, false, ml);
		// The bed moves closer to the left wall in rooms narrower than 2.5 cells; the caller's
		// room is 3 wide, which selects the (1, 0.8) offset.
		if (ownerroomright - ownerroomleft < 2.5) {
			ownerbed.setLocation(ViewLevel.BATTLEMAT, 
					new Point2D((ownerroomleft + .6)*300, 
							(ownerroomtop + .75)*300));
		} else {
			ownerbed.setLocation(ViewLevel.BATTLEMAT, 
					new Point2D((ownerroomleft + 1)*300,
							(ownerroomtop + .8)*300));
		}
		features.add(ownerbed);

		Feature ownerchair = new Feature("Battlemat/Chair " + furniture, false, false, false, false, null, 270, null, -1, -1,
				null, "chair", false, false, false, false, ml);
		ownerchair.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((ownerroomright - .5)*300, 
							(ownerroombottom - .7)*300));
		features.add(ownerchair);

		Feature ownerdesk = new Feature("Battlemat/Desk " + furniture, false, false, false, false, null, 90, null, -1, -1,
				null, "desk", false, false, false, false, ml);
		ownerdesk.setLocation(ViewLevel.BATTLEMAT, 
				new Point2D((ownerroomright - .3)*300, 
							(ownerroombottom - .7)*300));
		features.add(ownerdesk);

		Feature ownerdoor = new Feature("Battlemat/Door Wood", false, false, false, false, null, 0, 
				null, -1, -1, null, "door", false, false, false, false, ml);
		// The door at x left+1.5 on the bottom wall opens onto the kitchen, whose top wall is the
		// same line.
		ownerdoor.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((ownerroomleft + 1.5)*300, 
							(ownerroombottom)*300));
		features.add(ownerdoor);

		Feature window = new Feature("Battlemat/Window No Light", false, false, false, false, null, 90,
				null, -1, -1, null, "window", false, false, false, false, ml);
		window.setLocation(ViewLevel.BATTLEMAT, 
				new Point2D((ownerroomleft)*300, 
							(ownerroomtop + 1)*300));
		features.add(window);
		
	}

	/**
	 * Draws the stairs-up cell above the stairs-down cell, from the owner room's right wall to 3
	 * cells further right, with its door on the right wall at y 7.5 leading into the main room.
	 */
	private static void makeInnStairsUpMainFloor(List<MapShape> shapes, List<Feature> features,
			double kitchentop, String stroketexture, String filltexture, double ownerroomright, 
			MapLayer ml, MapLayer shapelayer) {
		
		Polygon stairsuppoly = new Polygon();
		// Rows kitchentop - 2 to kitchentop - 1 (7 to 8) put this cell directly above the
		// stairs-down cell built by the companion method.
		double stairsuptop = kitchentop - 2;
		double stairsupright = ownerroomright + 3;
		double stairsupbottom = kitchentop - 1;
		
		MapShape ms = BattlematDataGenerator.makeRoom(ownerroomright, stairsuptop, 
				stairsupright, stairsupbottom, stroketexture, .15, filltexture, shapelayer);
		shapes.add(ms);

		Feature stairsup = new Feature("Battlemat/Stairs Wood", false, false, false, false,
				null, 270, null, 90, 180, null, "stairs", false, false, false, false, ml);

		stairsup.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((ownerroomright + 1) * 300, 
						(stairsuptop + .5)*300));
				features.add(stairsup);

		Feature stairsupdoor = new Feature("Battlemat/Door Wood", false, false, false, false, null, 90, null, -1, -1,
				null, "door", false, false, false, false, ml);
		// stairsupright equals ownerroomright + 3 (9), the main room's left wall, so this door
		// connects the two rooms.
		stairsupdoor.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((stairsupright)*300,
							(stairsuptop + .5)*300));
				features.add(stairsupdoor);
	
	}

	/**
	 * Draws the stairs-down cell in the last row before the kitchen (y 8 to 9), with its door on
	 * the bottom wall leading into the kitchen.
	 */
	private static void makeInnStairsDownMainFloor(List<MapShape> shapes, List<Feature> features, double kitchentop, 
			String stroketexture, String filltexture, double ownerroomright, MapLayer ml, 
			MapLayer shapelayer) {
		Polygon stairsdownpoly = new Polygon();
		double stairsdowntop = kitchentop - 1;
		double stairsdownright = ownerroomright + 3;
		
		MapShape ms = BattlematDataGenerator.makeRoom(ownerroomright, stairsdowntop, stairsdownright, 
				kitchentop, stroketexture, .15, filltexture, shapelayer);
		shapes.add(ms);
		
		Feature stairsdown = new Feature("Battlemat/Stairs Wood", false, false, false, false,
				null, 90, null, 90, 180, null, "stairs", false, false, false, false, ml);
		
		stairsdown.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((ownerroomright + 1)*300, 
							(stairsdowntop + .5)*300));
				features.add(stairsdown);

		Feature stairsdowndoor = new Feature("Battlemat/Door Wood", false, false, false, false, null, 
				0, null, -1, -1, null, "door", false, false, false, false, ml);
		// The door is 0.5 cells in from the cell's right end, at (8.5, 9), on the wall shared with
		// the kitchen's top.
		stairsdowndoor.setLocation(ViewLevel.BATTLEMAT,
				new Point2D((stairsdownright - .5)*300, 
							(kitchentop)*300));
				features.add(stairsdowndoor);

	}

	/**
	 * Fills the common room with two rows of straw mats, adds a door on its right wall leading
	 * into the main room, and adds windows on its top and left outer walls.
	 */
	private static void makeInnCommonRoom(List<MapShape> shapes, List<Feature> features, String stroketexture,
			String filltexture, Polygon commonroompoly, double commonroomleft,
			double commonroomtop, double commonroomright, double commonroombottom, 
			MapLayer ml, MapLayer shapelayer) {
		
		MapShape ms = BattlematDataGenerator.makeRoom(commonroomleft, commonroomtop, commonroomright, 
				commonroombottom, stroketexture, .15, filltexture, shapelayer);
		shapes.add(ms);
		
		// Mat centres step one cell (300) from 0.5 cells inside the left wall while staying more
		// than 75 units short of the right wall; for x 3 to 9 this gives 1050 to 2550, which is
		// six columns and twelve mats in total.
		for (double d = (commonroomleft + .5)*300; 
				d < commonroomright*300 - 75; d += 300) {

			Feature strawmat = new Feature("Battlemat/Bed Strawmat", false, false, false, false, null, 
					90, null, -1, -1, null, "bed", false, false, false, false, ml);
			strawmat.setLocation(ViewLevel.BATTLEMAT, 
					new Point2D(d, (commonroombottom - .75)*300));
			features.add(strawmat);


			Feature strawmat1 = new Feature("Battlemat/Bed Strawmat", false, false, false, false, null, 
					90, null, -1, -1, null, "bed", false, false, false, false, ml);
			strawmat1.setLocation(ViewLevel.BATTLEMAT,
					new Point2D(d, (commonroomtop + .75)*300));
			features.add(strawmat1);


		}

		Feature commonroomdoor = new Feature("Battlemat/Door Wood", false, false, false, false, null, 90,
				null, -1, -1, null, "door", false, false, false, false, ml);
	
		// The door is centred on the right wall at y 3 + (7 - 3) / 2 = 5.
		commonroomdoor.setLocation(ViewLevel.BATTLEMAT,
				new Point2D(commonroomright*300, 
						(commonroomtop + (commonroombottom - commonroomtop)/2)*300));
		features.add(commonroomdoor);

		Feature window1 = new Feature("Battlemat/Window No Light", false, false, false, false, null, 0,
				null, -1, -1, null, "window", false, false, false, false, ml);
		window1.setLocation(ViewLevel.BATTLEMAT,
					new Point2D((commonroomleft + 3)*300, 
							(commonroomtop)*300));
		features.add(window1);

		Feature window2 = new Feature("Battlemat/Window No Light", false, false, false, false, null, 90,
				null, -1, -1, null, "window", false, false, false, false, ml);
		window2.setLocation(ViewLevel.BATTLEMAT, 
				new Point2D(commonroomleft*300, 
						(commonroomtop + 2)*300));
		features.add(window2);
	
	}
	
    /**
     * Builds an open stroked polyline as a wall MapShape and adds it to shapes; pts holds x,y
     * pairs already in the 300-per-cell scale.
     */
    public static void makeWall(List<MapShape> shapes, String strokename, ImagePattern stroketexture, MapLayer shapelayer, double... pts) {
    	Path p = new Path();
		MapShape kitchenms = new MapShape(ViewLevel.BATTLEMAT, 
				ViewLevel.BATTLEMAT, p, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false, "wall", 
				0, 0, 0, 0, true, true, true, true, shapelayer);
		// The stroke width is 0.1, and the fill is cleared below, so only the line is painted and
		// the path's interior is not filled.
		p.setStrokeWidth(.1);
		kitchenms.setStrokeTexture(TextureType.ALL_TEXTURES.get(strokename));
    	// A null pattern is replaced with one built from the named texture's icon, using the same
    	// 50 by 25 tiling as generateInn's dark rock pattern.
    	if (stroketexture == null) {
    		stroketexture = new ImagePattern(TextureType.ALL_TEXTURES.get(strokename).getIcon(), 0, 0, 50, 25, false);
    	}
    	p.setStroke(stroketexture);
    	p.setFill(null);
		shapes.add(kitchenms);
        // The first pair becomes a MoveTo and every later pair a LineTo, so four pairs draw three
        // segments; an odd number of values throws ArrayIndexOutOfBoundsException when pts[i + 1]
        // is read.
        for (int i = 0; i < pts.length; i += 2) {
        	if (i == 0) {
        		MoveTo moveTo = new MoveTo();
                moveTo.setX(pts[i]);
                moveTo.setY(pts[i + 1]);
                p.getElements().add(moveTo);
        	}
        	else {
                LineTo lineTo = new LineTo();
                lineTo.setX(pts[i]);
                lineTo.setY(pts[i + 1]);
                p.getElements().add(lineTo);
        	}
                
        }


    }

}
