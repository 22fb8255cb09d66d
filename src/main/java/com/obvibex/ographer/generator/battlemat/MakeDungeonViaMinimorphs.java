/*
 * Lays out a grid of five-by-five sections, each filled with the same three corridor pieces and
 * wooden doors through Corridor.makeCorridorRotatable and placeFeature. Section (i, j) sits at
 * grid offset (5i, 5j). Both helpers use the same rotation mapping, so doors stay aligned with
 * their corridor when a rotation is given. Shapes and features are appended to the caller's lists.
 */
package com.obvibex.ographer.generator.battlemat;

import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.mapobjects.Terrain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import javafx.geometry.Point2D;

/**
 * Builds a dungeon from hard-coded corridor pieces, one plus-shaped piece per section of an X by Y grid.
 */
public class MakeDungeonViaMinimorphs {

	public static void makeDungeon(int seed, String wall, String floor, String deluxefloor, Terrain[][] t,
			List<MapShape> shapes, List<Feature> features, HashSet<Note> notes, int sectionswide, int sectionshigh, MapLayer featurelayer, MapLayer shapelayer) {
		Random r = new Random();
		// Seeding makes runs with the same seed draw the same sequence from r.
		r.setSeed(seed);
		for (int i = 0; i < sectionswide; i++) {
			for (int j = 0; j < sectionshigh; j++) {
				// Rotation is fixed at 0 here, so every piece is placed unrotated.
				int rotate = 0;
				// The last four arguments are 0 for a side of the section that lies on the grid
				// edge (top row, right column, bottom row, left column) and 1 otherwise.
				makeSimplePlus(r, shapes, features, wall, floor, i * 5, j * 5, rotate, featurelayer, shapelayer, j == 0 ? 0 : 1, 
						i == sectionswide-1 ? 0 : 1, j == sectionshigh-1 ? 0 : 1, i == 0 ? 0 : 1);
			}
		}
	}

	public static void makeSimplePlus(Random r, List<MapShape> shapes, List<Feature> features, String wallTexture, String floorTexture, 
			double offsetX, double offsetY, int rotate, MapLayer featureLayer, MapLayer shapeLayer, int top, int right, int bottom, int left) {
		List<double[]> wallPointLists = new ArrayList<>();
		// Pieces are in section units. list1 is the left arm from x 0 to 2 and list2 the right arm
		// from x 3 to 5, both spanning y 2 to 3; list3 is the vertical bar from x 2 to 3 over the
		// full height.
		double[] list1 = { 0, 2, 2, 2, 2, 3, 0, 3 };
		double[] list2 = { 5, 2, 3, 2, 3, 3, 5, 3 };
		double[] list3 = { 2, 5, 2, 0, 3, 0, 3, 5 };
		// Clearing the list between calls gives each piece its own floor polygon instead of one
		// polygon through all three outlines.
		wallPointLists.add(list1);
		Corridor.makeCorridorRotatable(shapes, wallTexture, floorTexture, offsetX, offsetY, rotate, shapeLayer, wallPointLists, 5);
		// Doors sit where each arm meets the bar, at (2, 2.5) and (3, 2.5) turned 90, and at the
		// bar's top end (2.5, 0).
		placeFeature(features, offsetX, offsetY, rotate, featureLayer, 2, 2.5, -1, -1, 90, "Battlemat/Door Wood", "door", 5);
		wallPointLists.clear();
		wallPointLists.add(list2);
		Corridor.makeCorridorRotatable(shapes, wallTexture, floorTexture, offsetX, offsetY, rotate, shapeLayer, wallPointLists, 5);
		placeFeature(features, offsetX, offsetY, rotate, featureLayer, 3, 2.5, -1, -1, 90, "Battlemat/Door Wood", "door", 5);
		wallPointLists.clear();
		wallPointLists.add(list3);
		Corridor.makeCorridorRotatable(shapes, wallTexture, floorTexture, offsetX, offsetY, rotate, shapeLayer, wallPointLists, 5);
		placeFeature(features, offsetX, offsetY, rotate, featureLayer, 2.5, 0, -1, -1, 0, "Battlemat/Door Wood", "door", 5);
	}

	/**
	 * Applies the same point rotation as Corridor.makeCorridorRotatable and adds the room rotation
	 * to the feature's own. For example, roomrotation 90 with (2, 2.5) in a section of 5 gives
	 * (2.5, 2), and rotation 90 becomes 180.
	 */
	public static void placeFeature(List<Feature> features, double offsetx, double offsety, int roomrotation, MapLayer featurelayer, double x, double y,
			double w, double h, double rotation, String name, String tag, int sectionSize) {
		if (roomrotation == 90) {
			double temp = x;
			x = sectionSize - y;
			y = temp;
			rotation += 90;
		} else if (roomrotation == 180) {
			x = sectionSize - x;
			y = sectionSize - y;
			rotation += 180;
		} else if (roomrotation == 270) {
			double temp = x;
			x = y;
			y = sectionSize - temp;
			rotation += 270;
		}
		Feature maindoor = new Feature(name, false, false, false, false, null, rotation, null, w, h, null, tag, false, false, false, false, featurelayer);
		// The position is scaled to map units after the section offset is added, which matches the
		// corridor coordinates.
		maindoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((offsetx + x) * 300, (offsety + y) * 300));
		features.add(maindoor);
	}

}
