package com.obvibex.ographer.generator.battlemat;

import com.obvibex.ographer.data.BattlematDataExitInfo;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import javafx.scene.shape.Polygon;

/**
 * Builds the room layouts for dungeon geomorphs, such as living quarters and
 * entrance halls.
 */
public class MakeDungeonGeomorph {

	/**
	 * Fixed 20x20 living-quarters layout with two columns of 4x4 bedrooms on either side of a
	 * corridor between x 10 and 12. A side value of 2 adds an opening on that side. The first draw
	 * from r decides whether both top rooms share the deluxe floor.
	 */
	public static void livingQuarters(Random r, boolean starting, BattlematDataExitInfo entrance, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes, MapLayer featurelayer, MapLayer shapelayer, String wall, String floor, String deluxefloor, Polygon p, double sx, double sy, int top, int right, int bottom, int left, int rotate)
	{
		
		boolean usedeluxefloor = r.nextBoolean();
		
		// Wall pieces are split into separate arrays wherever a gap must stay open. For example,
		// 5.5 to 4.5 at y 6 is the opening that links the entry corridor to the room below.
		if(left == 2 && top == 2)
		{
			//entrances at top and left
			double[] leftwall1 = {0, 4, 4, 4, 4, 0};
			double[] leftwall2 = {6, 0, 6, 6, 5.5, 6};
			double[] leftwall3 = {4.5, 6, 0, 6};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall2, leftwall3);
		}
		else
		{	
			if(left == 2)
			{
				double[] leftwall1 = {0, 4, 6, 4, 6, 6, 5.5, 6};
				double[] leftwall2 = {4.5, 6, 0, 6};
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall2);
			}
			if(top == 2)
			{
				double[] leftwall1 = {4, 0, 4, 6, 4.5, 6};
				double[] leftwall2 = {5.5, 6, 6, 6, 6, 0};
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall2);
			}
		}
		
		// Only built when there is a top or left entrance. Its open side, 4.5 to 5.5 at y 6,
		// matches the gap left by the entrance pieces above.
		if(top == 2 || left == 2)
		{
			double[] leftwall1 = {5.5, 6, 6, 6, 6, 10, 2, 10, 2, 6, 4.5, 6};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{leftwall1});
		}
		
		//CLOSE BOTTOM LEFT
		if(left == 2)
		{
			double[] leftwall1 = {0, 14, 4, 14, 4, 14.5};
			double[] leftwall2 = {4, 15.5, 4, 16, 0, 16};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall2);
		}
		else
		{
			double[] wall1 = {4, 14, 4, 16};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{wall1});
		}
		if(top == 2)
		{
			double[] wall1 = {14, 0, 14, 2, 16, 2, 16, 0};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{wall1});
		}
		if(right == 2)
		{
			double[] wall1 = {20, 6, 20, 8, 16, 8, 16, 2, 20, 2, 20, 4};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{wall1});
			//RIGHT DOOR
			double[] wall2a = {20, 16, 18, 16, 18, 15.5};
			double[] wall2b = {18, 14.5, 18, 14, 20, 14};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall2a, wall2b);
		}
		else{
			double[] wall2 = {18, 14, 18, 16};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{wall2});
		}
		// Each break between consecutive arrays is one-unit doorway gap. For example, 17.5 to 16.5
		// at x 10 holds the door at (x, 17). Joining arrays would wall over a door placed later.
		double[] wall1a = {4, 14.5, 4, 14, 6, 14, 6, 18, 10, 18, 10, 17.5};
		double[] wall1b = {10, 16.5, 10, 11.5};
		double[] wall1c = {10, 10.5, 10, 9.5}; //MIDDLE LEFT DOOR
		double[] wall1c2 = {10, 8.5, 10, 6, 10.5, 6};
		double[] wall1d = {11.5, 6, 12, 6, 12, 8.5}; //MIDDLE RIGHT DOOR
		double[] wall1d2 = {12, 9.5, 12, 10.5};
		double[] wall1e = {12, 11.5, 12, 16.5};
		double[] wall1f = {12, 17.5, 12, 18, 16, 18, 16, 14, 18, 14, 18, 14.5};
		double[] wall1g = {18, 15.5, 18, 20, 16, 20};	
		double[] closebottom1 = {16, 20, 14, 20};
		double[] wall1h = {14, 20, 6, 20};
		double[] closebottom2 = {6, 20, 4, 20};
		double[] wall1i = {4, 20, 4, 17.5};
		double[] wall1j = {4, 16.5, 4, 15.5};	
		// With a bottom door, the span from 16 to 14 and from 6 to 4 along y 20 is left out. The
		// straight run 14 to 6 stays, so the openings sit at the two corners.
		if(bottom == 2) //BOTTOM DOOR
		{
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1a, wall1b, wall1c, wall1c2, wall1d, wall1d2, wall1e, wall1f, wall1g, wall1h, wall1i, wall1j);
		}
		else
		{
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1a, wall1b, wall1c, wall1c2, wall1d, wall1d2, wall1e, wall1f, wall1g, closebottom1, wall1h, closebottom2, wall1i, wall1j);
		}

		//DIVIDE BOTTOM LEFT ROOM FROM MLB
		double[] blroom = {4,17.5, 4,20, 0,20, 0,16, 4,16, 4,16.5};
		Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{blroom});
		//DIVIDE MID-LEFT-BOTTOM ROOM FROM MLM
		double[] mblroom = {10,17.5, 10,18, 6,18, 6,14, 10,14, 10,16.5};
		Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{mblroom});
		//DIVIDE MID-LEFT-MID ROOM FROM MLT
		double[] mmlroom = {10,11.5, 10,14, 6,14, 6,10, 10,10, 10,10.5};
		Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{mmlroom});
		//DIVIDE MML2 ROOM FROM ML T
		double[] mml2room = {10,9.5, 10,10, 6,10, 6,6, 10,6, 10,8.5};
		Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{mml2room});
		//DIVIDE TOP ROOM
		double[] main1room = {10,3.5, 10,6, 6,6, 6,2, 10,2, 10,2.5};
		// Both halves of the top room use the same usedeluxefloor value, so their floors always
		// match.
		Corridor.makeCorridorRotatable(shapes, wall, usedeluxefloor ? deluxefloor : floor, sx, sy, rotate, shapelayer, new double[][]{main1room});
		double[] main2room = {10,3.5, 10,6, 10.5,6};
		double[] main2roomb = {11.5, 6, 16,6, 16,2, 10,2, 10,2.5};
		Corridor.makeCorridorRotatable(shapes, wall, usedeluxefloor ? deluxefloor : floor, sx, sy, rotate, shapelayer, main2room, main2roomb);
		
		//DIVIDE BOTTOM RIGHT ROOM FROM MRB
		double[] mbrroom = {12,16.5, 12,14, 16,14, 16,18, 12,18, 12,17.5};
		Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{mbrroom});
		//DIVIDE MRB ROOM FROM MRM
		double[] mmrroom = {12,10.5, 12,10, 16,10, 16,14, 12,14, 12,11.5};
		Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{mmrroom});
		//DIVIDE MRM2 FROM MRT
		double[] mmr2room = {12,8.5, 12,6, 16,6, 16,10, 12,10, 12,9.5};
		Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{mmr2room});

		
		
		
		//ADD DOORS
		if(right == 2)
		{
			// Door positions must line up with the centre of the wall gaps above, such as 14.5 to
			// 15.5 at x 18 for the right door. Moving a gap without moving its door leaves a door
			// standing in a wall.
			placeFeature(features, sx, sy, rotate, featurelayer, 18, 15, 90, "Battlemat/Door Wood", "door"); //RIGHT GROUP
		}
		if(left == 2)
		{
			placeFeature(features, sx, sy, rotate, featurelayer, 4, 15, 90, "Battlemat/Door Wood", "door"); //LEFT RIGHT GROUP
		}
			
		placeFeature(features, sx, sy, rotate, featurelayer, 4, 17, 90, "Battlemat/Door Wood", "door"); //BOTTOM LEFT ROOM
		placeFeature(features, sx, sy, rotate, featurelayer, 12, 17, 90, "Battlemat/Door Wood", "door"); //BOTTOM RIGHT ROOM
		placeFeature(features, sx, sy, rotate, featurelayer, 12, 11, 90, "Battlemat/Door Wood", "door"); //MIDDLE RIGHT BOTTOM ROOM
		placeFeature(features, sx, sy, rotate, featurelayer, 12, 9, 90, "Battlemat/Door Wood", "door"); //MIDDLE RIGHT BOTTOM2 ROOM
		placeFeature(features, sx, sy, rotate, featurelayer, 11, 6, 0, "Battlemat/Door Wood", "door"); //TOP TRoom
			
		// Draws from r after all the walls are built. The bedroom and furniture calls that follow
		// then see a draw sequence that depends on this order.
		if(r.nextBoolean())
		{
			placeFeature(features, sx, sy, rotate, featurelayer, 11, 19.4, 270, "Battlemat/Torch Lit", "torch"); //BOTTOM ROOM
		}	
		
		//Middle Left column 1
		makeDungeonBedroom(r, shapes, features, notes, featurelayer, sx, sy, 6, 14, 4, 4, rotate, 4, 3, 90);
		makeDungeonBedroom(r, shapes, features, notes, featurelayer, sx, sy, 6, 10, 4, 4, rotate, 4, 1, 90);
		makeDungeonBedroom(r, shapes, features, notes, featurelayer, sx, sy, 6, 6, 4, 4, rotate, 4, 3, 90);
		makeDungeonBedroom(r, shapes, features, notes, featurelayer, sx, sy, 6, 2, 4, 4, rotate, 4, 1, 90);
		
		//Middle Right column 2
		makeDungeonBedroom(r, shapes, features, notes, featurelayer, sx, sy, 12, 14, 4, 4, rotate, 0, 3, 90);
		makeDungeonBedroom(r, shapes, features, notes, featurelayer, sx, sy, 12, 10, 4, 4, rotate, 0, 1, 90);
		makeDungeonBedroom(r, shapes, features, notes, featurelayer, sx, sy, 12, 6, 4, 4, rotate, 0, 3, 90);
				
		addTableAndChairs(r, features, featurelayer, sx, sy, rotate, 12.5, 3, true); //TABLE AND CHAIR, TOP
		addTableAndChairs(r, features, featurelayer, sx, sy, rotate, 15, 5, false);
		//TABLE AND CHAIR, SOUTH WEST CHAIR
	}

	/**
	 * Builds an entrance hall whose double door sits at (10, mainhally). A side value of 2 opens
	 * that side; top == 0 widens the top wall span from x 6..14 to 4..16. When isentrance is true
	 * the bottom edge is always left open, whatever bottom is.
	 */
	public static void entrance(Random r, boolean starting, BattlematDataExitInfo entrance, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes, MapLayer featurelayer, MapLayer shapelayer, String wall, String floor, Polygon p, double sx, double sy, int top, int right, int bottom, int left, int rotate, boolean isentrance)
	{		
		// mainhally is an integer from 12 to 17 and is the y of the hall's bottom wall. Every
		// other bottom coordinate is measured from it, so with 12 the bottom corners drop to y 14
		// and stay inside the 20-unit tile.
		int mainhally = (int)(r.nextDouble() * 6) + 12;
		
		if(left == 2)
		{
			// Gives a value from 6 to 9, so the side room's bottom always lies between the left
			// wall top at y 4 and the corridor end at y 14.
			int roombottomy = (int)(r.nextDouble() * 4) + 6;
			double[] leftwall1 = {0, 4, 0, 2, 4, 2};
			double[] leftwall2 = {6, 4, 6, roombottomy, 4, roombottomy, 4, 16, 0, 16};
			double[] leftwall3 = {0, 14, 2, 14, 2, roombottomy, 0, roombottomy, 0, 6};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall2, leftwall3);
		}
		else
		{	
			double[] leftwall3 = {6, 4, 6, 10, 0, 10, 0, 2, 4, 2};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{leftwall3});
		}
		
		//TOP RIGHT
		if(right == 2)
		{
			// Gives a value from 6 to 11. It stays below the wall at y 6 and above the y 14
			// corridor edge, so rightwall2a never folds back over itself.
			int roombottomy = (int)(r.nextDouble() * 6) + 6;
			double[] rigthwall1a = {16, 2, 18, 4, 20, 4};
			double[] rigthwall1alt = {16, 2, 16, 0, 20, 0, 20, 4};
			double[] rigthwall1b = {20, 6,  16, 6, 14, 4};
			// Picks one of the two top-right corner shapes at random. This call consumes a draw
			// from r, so moving it changes every later random choice for the same seed.
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, r.nextBoolean() ? rigthwall1a : rigthwall1alt, rigthwall1b);
			
			double[] rightwall2a = {20, 16, 16, 16, 16, roombottomy, 20, roombottomy, 20, 14};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{rightwall2a});
		}
		else
		{
			double[] rigthwall1a = {16, 2, 20, 2, 20, 8, 16, 8, 16, 6, 14, 4};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{rigthwall1a});
		}
		
		// The gap from x 9 to 11 at y mainhally is the double-door opening. mainroom3 and
		// mainroom4 leave a narrower gap, 9.25 to 10.75, on the same line, so the door at x 10
		// sits in both.
		double[] bottomwall1 = {4, 20, 4, mainhally + 2, 6, mainhally, 9, mainhally};
		double[] bottomwall2 = {11, mainhally, 14, mainhally, 16, mainhally + 2, 16, 20};		
		if(isentrance)
		{
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, bottomwall1, bottomwall2);
		}
		else if(bottom == 2) //ADD DOOR
		{
			double[] bottomwall3 = {14, 20, 6, 20};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, bottomwall1, bottomwall2, bottomwall3);
		}
		else
		{
			double[] bottomwall3 = {16, 20, 4, 20};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, bottomwall1, bottomwall2, bottomwall3);
		}
		
		double[] mainroom1 = {6, 0, 14, 0};
		if(top == 0)
		{
			mainroom1[0] = 4;
			mainroom1[2] = 16;
		}
		
		// The half-unit diagonal breaks at (15.5, 2.5)-(14.5, 3.5) and at (5.5, 3.5)-(4.5, 2.5)
		// leave openings in the corners. They match the diagonal ends of rigthwall1b and leftwall2
		// at (14, 4) and (6, 4).
		double[] mainroom2 = {16, 0, 16, 2, 15.5, 2.5};
		double[] mainroom3 = {14.5, 3.5, 14, 4, 14, mainhally, 10.75, mainhally};
		double[] mainroom4 = {9.25, mainhally, 6, mainhally, 6, 4, 5.5, 3.5};
		double[] mainroom5 = {4.5, 2.5, 4, 2, 4, 0};
		Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, mainroom1, mainroom2, mainroom3, mainroom4, mainroom5);
		
		MakeDungeonGeomorph.placeFeature(features, sx, sy, rotate, featurelayer, 10, mainhally, 0, "Battlemat/Door Double Wood", "door");
		
		// 70% of tiles get columns: 40% are set 3.0 from the centre line x 10, and 30% are set 2.5
		// from it.
		double columns = r.nextDouble();
		if(columns < .7)
		{
			double columnoffsetx = 2.5;
			if(columns < .4)
			{
				columnoffsetx = 3.0;
			}
			// Pairs run every 2 units from y 3 while i < mainhally - 2. With mainhally 12 that
			// gives y 3, 5, 7 and 9, which keeps the last pair clear of the door.
			for(int i = 3; i < mainhally - 2; i += 2)
			{
				MakeDungeonGeomorph.placeFeature(features, sx, sy, rotate, featurelayer, 10 - columnoffsetx, i, 180, "Battlemat/Column Line", "column");
				MakeDungeonGeomorph.placeFeature(features, sx, sy, rotate, featurelayer, 10 + columnoffsetx, i, 0, "Battlemat/Column Line", "column");
			}
		}
		
		
		
	}
}
