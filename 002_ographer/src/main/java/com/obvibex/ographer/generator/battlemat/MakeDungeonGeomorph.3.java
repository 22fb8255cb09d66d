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
 * Each method draws wall polylines on a 20x20 grid and places doors in the same grid units. Every
 * polyline and feature is passed the same sx, sy and rotate, so all pieces rotate and offset
 * together. A side value of 2 marks an open exit on that side.
 */
public class MakeDungeonGeomorph {

	/**
	 * The r, starting, entrance, notes and p parameters are accepted but only r is read here.
	 */
	public static void randomRooms(Random r, boolean starting, BattlematDataExitInfo entrance, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes, MapLayer featurelayer, MapLayer shapelayer, String wall, String floor, Polygon p, final double sx, final double sy, final int top, final int right, final int bottom, final int left, final int rotate)
	{
		// Both rolls are taken only when top or left is open (==2); short-circuiting skips
		// r.nextDouble() otherwise, so the number of draws from r, and every later random value,
		// depends on which sides are open.
		boolean middleleft = ((top==2 || left==2) && r.nextDouble() < .7);  //70% to keep middle
		boolean topleft = ((top==2 || left==2) && r.nextDouble() < .7);  //70%

		// Each wall set below leaves a one-unit gap (4.5 to 5.5 or similar) wherever a door or
		// opening belongs. The "no..." segments fill that gap when the matching room is not
		// generated.
		if (left==2 && top==2)  //corner left
		{
			double[] leftwall1 = {0,4, 4,4, 4,0};
			double[] leftwall2 = {6,0, 6,4.5};
			double[] notopleft = {6,4.5, 6,5.5};
			double[] leftwall3 = {6,5.5, 6,6, 5.5,6};
			double[] nomiddleleft = {5.5,6, 4.5,6};
			double[] leftwall4 = {4.5,6, 0,6};
			// The order of segments passed matters only in that each one starts where the previous
			// one ended, so the chain stays continuous. Dropping a "no..." segment leaves its gap
			// open.
			if (middleleft && topleft)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall2, leftwall3, leftwall4);
			else if (topleft)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall2, leftwall3, nomiddleleft, leftwall4);
			else if (middleleft)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall2, notopleft, leftwall3, leftwall4);
			else
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall2, notopleft, leftwall3, nomiddleleft, leftwall4);
			// The door sits in the gap at x 4.5 to 5.5 on y=6, the same gap nomiddleleft closes.
			if (middleleft)
				placeFeature(features, sx, sy, rotate, featurelayer, 5,6, 0, "Battlemat/Door Wood", "door");
		}
		else if (left==2)  //straight left
		{
			double[] leftwall1 = {0,4, 6,4, 6,4.5};
			double[] notopleft = {6,4.5, 6,5.5};
			double[] leftwall3 = {6,5.5, 6,6, 5.5,6};
			double[] nomiddleleft = {5.5,6, 4.5,6};
			double[] leftwall4 = {4.5,6, 0,6};
			if (middleleft && topleft)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall3, leftwall4);
			else if (topleft)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall3, nomiddleleft, leftwall4);
			else if (middleleft)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, notopleft,leftwall3, leftwall4);
			else
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, notopleft, leftwall3, nomiddleleft, leftwall4);
			if (middleleft)
				placeFeature(features, sx, sy, rotate, featurelayer, 5,6, 0, "Battlemat/Door Wood", "door");
		}
		else if (top==2) //straight top
		{

			double[] leftwall2 = {6,0, 6,4.5};
			double[] notopleft = {6,4.5, 6,5.5};
			double[] leftwall3 = {6,5.5, 6,6, 5.5,6};
			double[] nomiddleleft = {5.5,6, 4.5,6};
			double[] leftwall4 = {4.5,6, 4,6, 4,0};
			if (middleleft && topleft)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall2, leftwall3, leftwall4);
			else if (topleft)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall2,  leftwall3, nomiddleleft, leftwall4);
			else if (middleleft)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall2, notopleft, leftwall3, leftwall4);
			else
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall2, notopleft, leftwall3, nomiddleleft, leftwall4);
			
			if (middleleft)
				placeFeature(features, sx, sy, rotate,  featurelayer, 5,6, 0, "Battlemat/Door Wood", "door");
		}


		//TOP STUFF
		if(topleft)
		{
			// Either 0 or 2, the y of the top edge of the room reached through the door at (6,5);
			// 0 puts the room against the tile edge.
			int topx = ((int)(r.nextDouble() * 2))*2;
			double[] wall1 = { 6,4.5, 6,topx, 10,topx, 10,6, 6,6, 6,5.5 };
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][] {wall1});
				
			// Fills the 6,4.5 to 6,5.5 gap left open by omitting notopleft; the rotation of 90
			// aligns the door with that vertical wall.
			placeFeature(features, sx, sy, rotate, featurelayer, 6,5, 90, "Battlemat/Door Wood", "door");
		}

		//Left lower
		boolean bottomleft = (left==2||bottom==2) && r.nextDouble() < .5;  //50% percent

		if (middleleft)
		{
			// A value from 0 to 2, the x of the left wall of the middle-left room; it never
			// exceeds 2, so the room always spans past the door gap at x 4.5 to 5.5.
			int rightx = (int)(r.nextDouble()*3);  //three possibilities (4 on the left isn't an option)
			double[] wall1 = {5.5,6, 8,6, 8,12, 5.5,12};
			double[] nobottomleft = {5.5,12, 4.5,12};
			double[] wall2 = {4.5,12, rightx,12, rightx,6, 4.5,6};

			if (bottomleft)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, wall2);
			else
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, nobottomleft, wall2);
		}
		// This block runs whenever bottom or left is open, so its door at (5,14) is always placed
		// in that case, even when the room itself is only partly open.
		if (bottom==2 || left==2)  //Corner Bottom Left
		{
			double[] openleft1 = {2,16, 0,16};
			double[] openleft2 = {0,14, 2,14};
			double[] closedleft = {2,16, 2,14};
			double[] wall1 = {2,14, 4.5,14};
			double[] wall2 = {5.5,14, 8,14};
			double[] closedright = {8,14, 8,16};
			double[] wall3 = {8,16, 8,20, 6,20};
			double[] closedbottom = {6,20, 4,20};
			double[] wall4 = {4,20, 2,20, 2,16};

			// When only left is open, closedright and closedbottom seal the room's other sides.
			// When only bottom is open, closedleft seals the left side and the right side stays
			// open to the corridor built in the bottom==2 block.
			if (bottom==2 && left==2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, openleft1, openleft2, wall1, wall2, wall3, wall4);
			else if (bottom==2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, closedleft, wall1, wall2, wall3, wall4);
			else if (left==2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, openleft1, openleft2, wall1, wall2, closedright, wall3, closedbottom, wall4);
			
			placeFeature(features, sx, sy, rotate, featurelayer, 5,14, 0, "Battlemat/Door Wood", "door");

			//smaller rooms
			double[] smallroom1 = {4.5,14, 4,14, 4,12, 4.5,12};
			double[] closed = {4.5,12, 5.5,12};
			double[] smallroom2 = {5.5,12, 6,12, 6,14, 5.5,14};
			
			// The door at y=12 is added only when both the middle-left room and the bottom-left
			// room exist, because it connects them. Otherwise the gap is closed.
			if (middleleft && bottomleft)
			{
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, smallroom1, smallroom2);
				placeFeature(features, sx, sy, rotate,  featurelayer, 5,12, 0, "Battlemat/Door Wood", "door");
			}
			else
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, smallroom1, closed, smallroom2);

		}

		if (bottom==2)
		{
			double[] openleft1 = {12,16, 8,16};
			double[] openleft2 = {8,14, 12,14};
			double[] wall1 = {12,14, 12,10, 12.5,10};
			double[] wall2 = {13.5,10, 14,10, 14,14, 18,14, 18,20, 16,20};
			double[] wall3 = {14,20, 12,20, 12,16};

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, openleft1, openleft2, wall1, wall2, wall3);
		}

		if (top==2)
		{
			double[] wall1 = {14,0, 14,2, 16,2, 16,0};

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][] {wall1});
		}

		if (right == 2)
		{
			double[] wall1 = {20,16, 18,16, 18,9.5};
			double[] wall2 = {18,8.5, 18,4, 20,4};
			double[] wall3 = {20,6, 20,14};

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, wall2, wall3);
		}

		// Exactly one of closedbottom or closedright is dropped for each open side. When both
		// sides are open, neither is drawn, and both doors at (18,9) and (13,10) are placed.
		if (right == 2 || bottom == 2)
		{
			// A value from 2 to 5, the y of the top wall of the right-hand room; the room always
			// reaches down to y=10, so it is 5 to 8 units tall.
			int topy = ((int)(r.nextDouble()*4))+2;
			double[] closedbottom = {13.5,10, 12.5,10};
			double[] wall1 = {12.5,10, 10,10, 10,topy, 18,topy, 18,8.5};
			double[] closedright = {18,8.5, 18,9.5};
			double[] wall2 = {18,9.5, 18,10, 13.5,10};

			if (right == 2 && bottom == 2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, wall2);
			else if (right == 2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, closedbottom, wall1, wall2);
			else if (bottom == 2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, closedright, wall2);

			if (right==2)
				placeFeature(features, sx, sy, rotate,  featurelayer, 18,9, 90, "Battlemat/Door Wood", "door");
			if (bottom==2)
				placeFeature(features, sx, sy, rotate,  featurelayer, 13,10, 0, "Battlemat/Door Wood", "door");
		}
	}


	public static void vaults(Random r, boolean starting, BattlematDataExitInfo entrance, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes, MapLayer featurelayer, MapLayer shapelayer, String wall, String floor, Polygon p, final double sx, final double sy, final int top, final int right, final int bottom, final int left, final int rotate)
	{
		if (left==2 && top==2)  //corner left
		{
			double[] leftwall1 = {0,4, 4,0};
			double[] leftwall2 = {6,0, 0,6};

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall2);
		}
		else if (left==2)  //straight left
		{
			// A value from 4 to 7; the room's bottom wall sits at 4+ht, so y runs from 8 to 11.
			int ht = ((int)(r.nextDouble()*4))+4;
			double[] leftwall1 = {0,4, 4,4, 4,4+ht, 0,4+ht, 0,6};

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{leftwall1});
		}
		else if (top==2) //straight top
		{
			// A value from 4 to 7, the y of the bottom wall of the top-left room.
			int ht = ((int)(r.nextDouble()*4))+4;
			double[] leftwall1 = {4,0, 0,0, 0,ht, 4,ht, 4,2, 6,2, 6,0};
			
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{leftwall1});
		}

		//TOP STUFF
		if (right==2 || top==2)
		{
			double[] rightwall1 = {16,0, 20,0, 20,4};
			double[] rightwall2 = {20,6, 14,0};

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, rightwall1, rightwall2);
		}

		if (right==0 && top==2)
		{
			double[] rightwall1 = {20,4, 20,6};

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{rightwall1});
		}

		if (top==0 && right==2)
		{
			double[] rightwall1 = {14,0, 16,0};

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{rightwall1});
		}

		// The seven branches cover every non-empty combination of left, bottom and right, so
		// exactly one outer wall set is drawn.
		if (left==2 || bottom==2 || right==2)
		{
			double[] wall1 = {4,20, 4,18, 2,18};
			double[] closedleft = {2,18, 2,16};
			double[] openleft1 = {2,18, 0,18, 0,16};
			double[] openleft2 = {0,14, 2,14, 2,16};
			double[] wall2 = {2,16, 2.5,16};
			double[] wall3 = {3.5,16, 6,16, 6,18, 16,18};
			double[] closedright = {16,18, 16,20};
			double[] openright1 = {16,18, 18,18, 18,14, 20,14};
			double[] openright2 = {20,16, 20,20, 16,20};
			double[] closedbottom = {16,20, 4,20};
			double[] openbottom = {14,20, 6,20};

			if (left==2 && bottom==2 && right==2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, openleft1, openleft2, wall2, wall3, openright1, openright2, openbottom);
			else if (left==2 && bottom==2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, openleft1, openleft2, wall2, wall3, closedright, openbottom);
			else if (right==2 && bottom==2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, closedleft, wall2, wall3, openright1, openright2, openbottom);
			else if (left==2 && right==2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, openleft1, openleft2, wall2, wall3, openright1, openright2, closedbottom);
			else if (left==2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, openleft1, openleft2, wall2, wall3, closedright, closedbottom);
			else if (bottom==2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, closedleft, wall2, wall3, closedright, openbottom);
			else if (right==2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, closedleft, wall2, wall3, openright1, openright2, closedbottom);

			// Uses Math.random() rather than r, so the count of interior rooms is not reproducible
			// from the seed that drives the rest of the layout. The range is 1 to 6.
			int interiorrooms = ((int)(Math.random()*6))+1;  //1 to 6 interior rooms, always at least one

			placeFeature(features, sx, sy, rotate, featurelayer, 3,16, 0, "Battlemat/Door Wood", "door");

			double[] lowerleftroom1 = {2.5,16, 2,16, 2,12, 6,12, 6,12.5};
			double[] lowerleftroom2 = {6,13.5, 6,16, 3.5,16};

			// The rooms chain outward: each count above N opens the next room's door and recurses,
			// and the count equal to N closes that gap. For example, 3 yields the lower-left,
			// lower-center and lower-right rooms.
			if (interiorrooms == 1)
			{
				//don't open
				double[] close = {6,12, 6,14};
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, lowerleftroom1, close, lowerleftroom2);
			}
			else
			{
				//open
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, lowerleftroom1, lowerleftroom2);
				placeFeature(features, sx, sy, rotate, featurelayer, 6,13, 90, "Battlemat/Door Wood", "door");

				double[] lowercenterroom1 = {6,12.5, 6,12, 12,12, 12,14.5};
				double[] lowercenterroom2 = {12,15.5, 12,18, 6,18, 6,13.5};

				if (interiorrooms == 2)
				{
					double[] close = { 12,14, 12,16};
					Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, lowercenterroom1, close, lowercenterroom2);
				}
				else
				{
					Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, lowercenterroom1, lowercenterroom2);
					placeFeature(features, sx, sy, rotate, featurelayer, 12,15, 90, "Battlemat/Door Wood", "door");

					double[] lowerrightroom1 = {12,14.5, 12,12, 12.5,12};
					double[] lowerrightroom2 = {13.5,12, 18,12, 18,18, 12,18, 12,15.5};

					if (interiorrooms == 3)
					{
						double[] close = {12,12, 14,12};
						Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, lowerrightroom1, close, lowerrightroom2);
					}
					else
					{
						Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, lowerrightroom1, lowerrightroom2);
						// 00 is just the integer 0, the same horizontal rotation used elsewhere.
						placeFeature(features, sx, sy, rotate, featurelayer, 13,12, 00, "Battlemat/Door Wood", "door");

						double[] middlerightroom1 = {12.5,12, 10,12, 10,11.5};
						double[] middlerightroom2 = {10,10.5, 10,8, 16,8, 16,12, 13.5,12};

						if (interiorrooms == 4)
						{
							double[] close = {10,10, 10,12};
							Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, middlerightroom1, close, middlerightroom2);
						}
						else
						{
							Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, middlerightroom1, middlerightroom2);  //middle
							placeFeature(features, sx, sy, rotate, featurelayer, 10,11, 90, "Battlemat/Door Wood", "door");

							double[] middleleftroom1 = {10,11.5, 10,12, 4,12, 4,6, 4.5,6};
							double[] middleleftroom2 = {5.5,6, 10,6, 10,10.5};

							if (interiorrooms == 5)
							{
								double[] close = {4,6, 6,6};
								Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, middleleftroom1, close, middleleftroom2);
							}
							else
							{
								Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, middleleftroom1, middleleftroom2);
								placeFeature(features, sx, sy, rotate, featurelayer, 5,6, 0, "Battlemat/Door Wood", "door");

								double[] toproom1 = {4.5,6, 4,6, 4,2, 16,2, 16,6, 5.5,6};

								Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{toproom1});
								// Both doors placed in this branch use the same position (5,6) and
								// rotation, so two identical door features are added.
								placeFeature(features, sx, sy, rotate, featurelayer, 5,6, 0, "Battlemat/Door Wood", "door");
							}
						}
					}
				}
			}
		}
	}

}
