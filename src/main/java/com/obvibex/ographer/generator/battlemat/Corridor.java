/*
 * Turns lists of grid-unit wall points into map shapes. All the lists together form one floor
 * polygon, and each list also becomes its own open wall path. Coordinates are multiplied by 300 to
 * get map units, and each shape goes through BattlematDataGenerator.makeRoom before it is appended
 * to the caller's list. The rotatable variants first rotate the points within a square section and
 * add a section offset. The varargs overloads only wrap their arrays in a list and delegate.
 */
package com.obvibex.ographer.generator.battlemat;

import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.model.mapobjects.MapShape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polygon;

public class Corridor {
	
	/**
	 * Arrays.asList wraps the caller's arrays themselves, so each array still arrives as one wall
	 * list.
	 */
	public static void makeCorridor(List<MapShape> shapes, String walltexture, String floortexture,
			MapLayer shapelayer, double[]... wallpointlists) {
		List<double[]> ptlists = new ArrayList<double[]>(Arrays.asList(wallpointlists));
		makeCorridor(shapes, walltexture, floortexture, shapelayer, ptlists);
	}
	
	public static void makeCorridor(List<MapShape> shapes, String walltexture, String floortexture,
			MapLayer shapelayer, List<double[]> wallpointlists) {
		// The floor outline follows the lists in the order given, e.g. walls {0,0,4,0} and
		// {4,2,0,2} give the rectangle (0,0), (1200,0), (1200,600), (0,600).
		List<Double> allpts = new ArrayList<Double>();
		for (double[] pts : wallpointlists) {
			for (double pt : pts) {
				allpts.add(pt * 300);
			}
		}
		Polygon floor = new Polygon();
		floor.getPoints().addAll(allpts);
		
		MapShape floorms = BattlematDataGenerator.makeRoom(floor, null, floortexture, shapelayer, "room");
		shapes.add(floorms);
		for (double[] wallpoints : wallpointlists) {
			Path wall = new Path();
			// Points are x,y pairs, so an odd-length array makes wallpoints[i + 1] throw. The
			// first pair starts the path and the rest draw straight segments, so the path stays
			// open unless the last pair repeats the first.
			for (int i=0; i < wallpoints.length; i+=2) {
				if (i == 0) 
					wall.getElements().add(new MoveTo(wallpoints[i] * 300, wallpoints[i + 1] * 300));
				else
					wall.getElements().add(new LineTo(wallpoints[i] * 300, wallpoints[i + 1] * 300));
			}
			MapShape wallms = BattlematDataGenerator.makeRoom(wall, walltexture, null, 0.22, shapelayer, "room");
			shapes.add(wallms);
		}
	}
	
	public static void makeCorridorRotatable(List<MapShape> shapes, String walltexture, String floortexture, double offsetx, double offsety,
			int rotate, MapLayer shapelayer, List<double[]> wallpointlists) {
		makeCorridorRotatable(shapes, walltexture, floortexture, offsetx, offsety, rotate, shapelayer, wallpointlists, 20);
	}
	
	/**
	 * sectionSize is the side of the square the rotation turns within; the overload without it
	 * uses 20.
	 */
	public static void makeCorridorRotatable(List<MapShape> shapes, String walltexture, String floortexture, double offsetx, double offsety,
			int rotate, MapLayer shapelayer, List<double[]> wallpointlists, int sectionSize) {
		List<Double> allpts = new ArrayList<Double>();
		for (double[] pts : wallpointlists) {
			// Rotation writes back into the caller's arrays. That is why the wall loop below reads
			// already-rotated values without rotating again, and why reusing the same arrays in a
			// second call rotates them twice.
			for (int i=0; i < pts.length; i+=2) {
				// A rotation of 90 maps (x, y) to (size - y, x), so with size 5 the point (0, 2)
				// becomes (3, 0). Values other than 90, 180 and 270 leave points unchanged.
				if (rotate == 90) {
					double temp = pts[i];
					pts[i] = sectionSize - pts[i+1];
					pts[i+1] = temp;
				} else if (rotate == 180) {
					pts[i] = sectionSize - pts[i];
					pts[i+1] = sectionSize - pts[i+1];
				} else if (rotate == 270) {
					double temp = pts[i];
					pts[i] = pts[i+1];
					pts[i+1] = sectionSize - temp;
				}
				
				// The offset is added in grid units before scaling, so offsetx 5 shifts every
				// point by 1500 map units.
				allpts.add((offsetx + pts[i]) * 300);
				allpts.add((offsety + pts[i+1]) * 300);
			}
		}
		Polygon floor = new Polygon();
		floor.getPoints().addAll(allpts);
		
		MapShape floorms = BattlematDataGenerator.makeRoom(floor, null, floortexture, shapelayer, "room");
		shapes.add(floorms);
		for (double[] wallpoints : wallpointlists) {
			Path wall = new Path();
			for (int i=0; i < wallpoints.length; i+=2) {
				if (i == 0) 
					wall.getElements().add(new MoveTo((offsetx + wallpoints[i]) * 300, (offsety + wallpoints[i + 1]) * 300));
				else
					wall.getElements().add(new LineTo((offsetx + wallpoints[i]) * 300, (offsety + wallpoints[i + 1]) * 300));
			}
			MapShape wallms = BattlematDataGenerator.makeRoom(wall, walltexture, null, 0.22, shapelayer, "room");
			shapes.add(wallms);
		}
	}
	
	public static void makeCorridorRotatable(List<MapShape> shapes, String walltexture, String floortexture, double offsetx, double offsety,
			int rotate, MapLayer shapelayer, double[]... wallpointlists) {
		List<double[]> list = new ArrayList<>(Arrays.asList(wallpointlists));
		makeCorridorRotatable(shapes, walltexture, floortexture, offsetx, offsety, rotate, shapelayer, list);
	}
	
}
