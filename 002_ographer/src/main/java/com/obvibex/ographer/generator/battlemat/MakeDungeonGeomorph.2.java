package com.obvibex.ographer.generator.battlemat;

import com.obvibex.ographer.data.BattlematDataExitInfo;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import javafx.scene.shape.Polygon;

/**
 * Builds dungeon battlemat tiles on a 20 by 20 unit grid from wall polylines, optional side rooms,
 * doors and storage contents. Each side code is 2 when that side has an exit, 0 when it is closed;
 * other values are treated as closed by some branches and ignored by others.
 */
public class MakeDungeonGeomorph
{

	/**
	 * Variant with a left room, a top corridor band with two rooms off it, a right exit room and a
	 * bottom-left chamber. Every random draw happens in a fixed order, so a given seed always
	 * yields the same tile; adding or reordering draws changes every tile made after that point.
	 */
	public static void randomRooms3(Random r, boolean starting, BattlematDataExitInfo entrance, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes,
									MapLayer featurelayer, MapLayer shapelayer, String wall, String floor, Polygon polygon, double sx,  double sy,
									int top, int right, int bottom, int left, int rotate)
	{
		// These three flags are drawn up front, even when their sections are skipped, so the later
		// draws stay aligned for the same seed.
		boolean hasleftcenterroom = r.nextBoolean();
		boolean hastopcenterroom = r.nextBoolean();
		boolean hastoprightroom = r.nextBoolean();

		// A left room alone also forces this corridor, so the room always has a passage to open
		// onto.
		if (left == 2 || hasleftcenterroom)
		{
			double[] left1 = new double[]{ 0, 4, 4, 4 };
			double[] left2 = new double[]{ 4, 6, 1.5, 6 };
			// The gap from 0.5 to 1.5 at y 6 is the doorway to the left room; this segment closes
			// it when there is no room.
			double[] noroom = new double[]{ 1.5, 6, 0.5, 6 };
			double[] left3 = new double[]{ 0.5, 6, 0, 6 };
			double[] noleft = new double[]{ 0, 6, 0, 4 };

			List<double[]> list = new ArrayList<>();
			list.add(left1);
			list.add(left2);
			if (!hasleftcenterroom)
				list.add(noroom);
			list.add(left3);
			if (left == 0)
				list.add(noleft);

			// The segments are listed so each one starts where the previous one ends, and the list
			// is passed as one piece. Reordering entries or dropping an optional one on the wrong
			// side breaks that chain.
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, list);

			if (hasleftcenterroom)
			{
				int ht = r.nextBoolean() ? 4 : 6;
				// The room polyline starts and ends on the doorway edges (1.5 and 0.5), which
				// leaves the door gap at x 1 open. With ht 6, for example, the room spans y 6 to
				// 12.
				double[] room = new double[]{ 1.5, 6, 4, 6, 4, 6 + ht, 0, 6 + ht, 0, 6, 0.5, 6 };
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, room);

				//Add Door
				MakeDungeonGeomorph.placeFeature(features, sx, sy,  rotate, featurelayer, 1, 6, 0, "Battlemat/Door Wood", "door");

				if (r.nextBoolean())
					makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, 0, 6, 4, ht, rotate, 1, 6);
			}
		}

		// The top band draws whenever any of top, right or left is open. A bottom-only exit leaves
		// it out.
		if (top == 2 || right == 2 || left == 2)
		{
			double[] top1 = new double[]{ 4, 6, 4, 0 };
			// Each "no" segment fills an exit or doorway gap. The plain segments before and after
			// it leave that gap open when it is skipped.
			double[] notop = new double[]{ 4, 0, 6, 0 };
			double[] top2a = new double[]{ 6, 0, 6, 0.5 };
			double[] noroom = new double[]{ 6, 0.5, 6, 1.5 };
			double[] top2b = new double[]{ 6, 1.5, 6, 4 };
			double[] top3 = new double[]{ 6, 4, 14, 4, 14, 0  };
			double[] notop2 = new double[]{ 14, 0, 16, 0 };
			double[] top4a = new double[]{ 16, 0, 16, 0.5 };
			double[] noroomb = new double[]{ 16, 0.5, 16, 1.5 };
			double[] top4b = new double[]{ 16, 1.5, 16, 4 };
			double[] noright = new double[]{ 16, 4, 16, 6 };
			double[] tob5 = new double[]{ 16, 6, 6, 6 };
			double[] nobottom = new double[]{ 6, 6, 4, 6 };
			double[] end = new double[]{ 4, 6 };

			List<double[]> list = new ArrayList<>();
			list.add(top1);
			if (top == 0)
				list.add(notop);
			list.add(top2a);
			if (!hastopcenterroom)
				list.add(noroom);
			list.add(top2b);
			list.add(top3);
			if (top == 0)
				list.add(notop2);
			list.add(top4a);
			if (!hastoprightroom)
				list.add(noroomb);
			list.add(top4b);
			if (right == 0)
				list.add(noright);
			list.add(tob5);
			// When the bottom is open, the chain still ends at (4, 6) so the next segment
			// connects, but the 4 to 6 span stays open.
			if (bottom == 0)
				list.add(nobottom);
			else
				list.add(end);

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, list);

			if (hastopcenterroom)
			{
				double[] room = new double[]{ 6, 0.5, 6, 0, 14, 0, 14, 4, 6, 4, 6, 1.5 };
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, room);

				//Add Door
				MakeDungeonGeomorph.placeFeature(features, sx, sy,  rotate, featurelayer, 6, 1, 90, "Battlemat/Door Wood", "door");

				if (r.nextBoolean())
					makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, 6, 0, 8, 4, rotate, 6, 1);
			}

			if (hastoprightroom)
			{
				double[] room = new double[]{ 16, 0.5, 16, 0, 20, 0, 20, 4, 16, 4, 16, 1.5 };
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, room);

				//Add Door
				MakeDungeonGeomorph.placeFeature(features, sx, sy,  rotate, featurelayer, 16, 1, 90, "Battlemat/Door Wood", "door");

				if (r.nextBoolean())
					makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, 16, 0, 4, 4, rotate, 16, 1);
			}
		}

		if (right == 2)
		{
			// Short dead end near the bottom of the right edge. It is not tied to any exit flag
			// except right.
			double[] deadend = new double[]{ 20, 14, 18, 14, 18, 16, 20, 16 };
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, deadend);
			double[] rightwall1 = new double[]{ 16, 4, 20, 4 };
			double[] rightwall2 = new double[]{ 20, 6, 19.5, 6 };
			double[] rightwall2b = new double[]{ 18.5, 6, 16, 6 };
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, rightwall1, rightwall2, rightwall2b);

			double ht = 6;
			if (r.nextBoolean())
			{
				ht = 8;
			}
			// The right room starts at the 19.5 doorway edge. With ht 8 it reaches y 14, which is
			// where the dead end begins.
			double[] wall1 = new double[]{ 19.5, 6, 20, 6, 20, 6 + ht, 16, 6 + ht, 16, 7.5 };
			boolean hascenterroom = r.nextBoolean();
			double[] noroom = new double[]{ 16, 7.5, 16, 6.5 };
			double[] wall2 = new double[]{ 16, 6.5, 16, 6, 18.5, 6 };
			List<double[]> list = new ArrayList<>();

			list.add(wall1);
			if (!hascenterroom)
				list.add(noroom);
			list.add(wall2);
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, list);

			//Add Door
			MakeDungeonGeomorph.placeFeature(features, sx, sy,  rotate, featurelayer, 19, 6, 0, "Battlemat/Door Wood", "door");

			if (r.nextBoolean())
				makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, 16, 6, 4, ht, rotate, 19, 6);

			if (hascenterroom)
			{
				// Walls for the center room behind the right room, entered through the 6.5 to 7.5
				// gap at x 16.
				double[] room1 = new double[]{ 16, 7.5, 16, 16, 6, 6, 16, 6, 16, 6.5 };
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, room1);

				//Add Door
				MakeDungeonGeomorph.placeFeature(features, sx, sy,  rotate, featurelayer, 16, 6 + 1, 90, "Battlemat/Door Wood", "door");
			}
		}

		if (bottom == 2)
		{
			// Diagonal walls that join the bottom exit to the central hall corners at (4, 6) and
			// (6, 6).
			double[] wall1 = new double[]{ 14, 20, 14, 16, 4, 6 };
			double[] wall2 = new double[]{ 6, 6, 16, 16, 16, 20 };
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, wall2);
		}

		if (bottom == 2 || left == 2)
		{
			// The bottom-left chamber top is y 12 or 14 and its right side is x 6 or 8. The left
			// and bottom exit gaps stay at 14 to 16 and 4 to 6.
			double topy = 14;
			if (r.nextBoolean())
				topy = 12;
			double rightx = 6;
			if (r.nextBoolean())
				rightx = 8;

			double[] wall1 = new double[]{ 0, 14, 0, topy, rightx, topy, rightx, 20, 6, 20 };
			double[] nobottom = new double[]{ 6, 20, 4, 20 };
			double[] wall2 = new double[]{ 4, 20, 0, 20, 0, 16 };
			double[] noleft = new double[]{ 0, 16, 0, 14 };
			List<double[]> list = new ArrayList<>();
			list.add(wall1);
			if (bottom == 0)
				list.add(nobottom);
			list.add(wall2);
			if (left == 0)
				list.add(noleft);

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, list);
		}
	}

	/**
	 * Variant with a bottom-right hub, a bottom-left stepped or square chamber, a top-right room
	 * and a top-left block with two optional rooms. The five room flags are always drawn first, in
	 * this order, so results stay reproducible for a seed.
	 */
	public static void randomRooms2(Random r, boolean starting, BattlematDataExitInfo entrance, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes,
									MapLayer featurelayer, MapLayer shapelayer, String wall, String floor, Polygon polygon, double sx,  double sy,
									int top, int right, int bottom, int left, int rotate)
	{
		boolean hastopleftroom = r.nextBoolean();
		boolean hastopcenterroom = r.nextBoolean();
		boolean hastoprightroom = r.nextBoolean();
		boolean hascenterleftroom = r.nextBoolean();
		boolean hasbottomrightroom = r.nextBoolean();

		if (bottom == 2 || right == 2)
		{
			double[] hasbottom1 = new double[]{ 16, 18, 16, 20 };
			double[] nobottom = new double[]{ 16, 18, 14, 18 };
			double[] hasbottom2 = new double[]{ 14, 20, 14, 18 };
			double[] wall1 = new double[]{ 14, 18, 14, 16, 10, 16 };
			double[] wall2 = new double[]{ 10, 14, 14.5, 14 };
			// The 14.5 to 15.5 gap at y 14 is the bottom-right room doorway. The room polyline
			// begins and ends on those same points.
			double[] nobottomrightroom = new double[]{ 14.5, 14, 15.5, 14 };
			double[] wall3 = new double[]{ 15.5, 14, 18, 14 };
			double[] hasright1 = new double[]{ 18, 14, 20, 14 };
			double[] noright = new double[]{ 18, 14, 18, 16 };
			double[] hasright2 = new double[]{ 20, 16, 18, 16 };
			double[] wall4 = new double[]{ 18, 16, 18, 18, 16, 18 };

			List<double[]> list = new ArrayList<>();
			if (bottom == 2)
			{
				list.add(hasbottom1);
				list.add(hasbottom2);
			}
			else
				list.add(nobottom);

			list.add(wall1);
			list.add(wall2);
			if (!hasbottomrightroom)
				list.add(nobottomrightroom);
			list.add(wall3);
			if (right == 2)
			{
				list.add(hasright1);
				list.add(hasright2);
			}
			else
				list.add(noright);
			list.add(wall4);

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, list);

			if (hasbottomrightroom)
			{
				double roomex = r.nextBoolean() ? 18 : 16;
				// roomex 18 or 16 makes the room 6 or 4 wide from x 12. The storage call gets that
				// width as roomex - 12.
				double[] room = new double[]{ 14.5, 14, 12, 14, 12, 10, roomex, 10, roomex, 14, 15.5, 14 };
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, room);

				//Add Door
				MakeDungeonGeomorph.placeFeature(features, sx, sy,  rotate, featurelayer, 15, 14, 0, "Battlemat/Door Wood", "door");

				if (r.nextBoolean())
					makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, 12, 10, roomex - 12, 4, rotate, 15, 14);
			}
		}
		if (bottom == 2 || left == 2)
		{
			// This draw happens only when the branch runs, so later random values depend on which
			// exits are open.
			boolean isbottomleftroom3x3 = r.nextBoolean();

			double[] hasleft1 = new double[]{ 2, 16, 0, 16 };
			double[] noleft = new double[]{ 2, 16, 2, 14 };
			double[] hasleft2 = new double[]{ 0, 14, 2, 14 };
			double[] wall3x3a = new double[]{ 2, 14, 2, 12, 4, 12, 4, 10, 4.5, 10 };
			// This gap segment is shared by both chamber shapes. In each one, the chain reaches
			// 4.5 and then resumes at 5.5 at y 10.
			double[] nocenterleftroom = new double[]{ 4.5, 10, 5.5, 10 };
			double[] wall3x3b = new double[]{ 5.5, 10, 6, 10, 6, 12, 8, 12, 8, 14, 10, 14 };
			double[] wall3x3c = new double[]{ 10, 16, 8, 16, 8, 18, 6, 18 };
			double[] hasbottom1 = new double[]{ 6, 18, 6, 20 };
			double[] nobottom = new double[]{ 6, 18, 4, 18 };
			double[] hasbottom2 = new double[]{ 4, 20, 4, 18 };
			double[] wall4 = new double[]{ 4, 18, 2, 18, 2, 16 };

			List<double[]> list = new ArrayList<>();

			if (left == 2)
			{
				list.add(hasleft1);
				list.add(hasleft2);
			}
			else
				list.add(noleft);

			if (isbottomleftroom3x3)
			{
				list.add(wall3x3a);
				if (!hascenterleftroom)
					list.add(nocenterleftroom);
				list.add(wall3x3b);
				list.add(wall3x3c);
			}
			else
			{
				double[] wall4x4a = new double[]{ 2, 14, 2, 10, 4.5, 10 };
				double[] wall4x4b = new double[]{ 5.5, 10, 10, 10, 10, 14 };
				double[] wall4x4c = new double[]{ 10, 16, 10, 18, 6, 18 };
				list.add(wall4x4a);
				if (!hascenterleftroom)
					list.add(nocenterleftroom);
				list.add(wall4x4b);
				list.add(wall4x4c);
			}

			if (bottom == 2)
			{
				list.add(hasbottom1);
				list.add(hasbottom2);
			}
			else
				list.add(nobottom);


			list.add(wall4);

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, list);

			// A statue goes in the 3x3 notch only when no center-left doorway opens there.
			if (!hascenterleftroom && isbottomleftroom3x3)
				MakeDungeonGeomorph.placeFeature(features, sx, sy,  rotate, featurelayer, 5, 11, 0, "Battlemat/Statue", "statue");
		}

		//Add corridor for room
		if (top == 2 || right == 2)
		{
			// Each value is either of two numbers with equal odds. Neither one is used below; the
			// room draws its own corners.
			double toprightroomx = 10 + ((int)(r.nextDouble() * 2)) * 2; //10 or 12
			double toprightroomy = 2 + ((int)(r.nextDouble() * 2)) * 2; //2 or 4

			double[] noright = new double[]{ 20, 4, 20, 6 };
			double[] wall1 = new double[]{ 20, 6, 18, 6, 18, 5.5 };
			double[] notoprightroom = new double[]{ 18, 5.5, 18, 4.5 };
			double[] wall2 = new double[]{ 18, 4.5, 18, 2, 14, 2, 14, 0 };
			double[] wall3 = new double[]{ 16, 0, 20, 0, 20, 4 };

			// With the top closed, only the short inner walls are drawn, so the top-right room
			// closes the corner itself.
			if (top == 0)
			{
				double[] wall4 = new double[]{ 18, 4.5, 18, 4, 20, 4 };
				if (hastoprightroom)
					Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, wall4);
				else
					Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, notoprightroom, wall4);
			}
			else
			{
				List<double[]> list = new ArrayList<>();
				if (right == 0)
					list.add(noright);
				list.add(wall1);
				if (!hastoprightroom)
					list.add(notoprightroom);
				list.add(wall2);
				list.add(wall3);

				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, list);
			}

			if (hastoprightroom)
			{
				double roomstartx = 10;
				if (r.nextBoolean())
					roomstartx = 12;
				double roomstarty = 4;
				if (r.nextBoolean())
					roomstarty = 2;

				double[] room = new double[]{ 18, 5.5, 18, 10, roomstartx, 10, roomstartx, roomstarty, 18, roomstarty, 18, 4.5 };
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, room);

				//Add Door
				MakeDungeonGeomorph.placeFeature(features, sx, sy,  rotate, featurelayer, 18, 5, 90, "Battlemat/Door Wood", "door");

				// Storage is always filled here, unlike the other rooms, which roll for it. Its
				// offsets are relative to the room corner, for example a start of (12, 4) gives
				// size 6 by 6.
				makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, roomstartx, roomstarty, 18 - roomstartx, 10 - roomstarty, rotate, 18 - roomstartx, 5 - roomstarty);
			}
		}


		//Add corridor for room
		if (top == 2 || left == 2)
		{
			// A top-center room pushes the block's right wall from x 6 to x 10.
			double topcenterroomex = 6;

			if (hastopcenterroom)
				topcenterroomex = 10;

			double[] nolefttopcorridor = new double[]{ 4, 6, 4, 4 };
			double[] leftwall1 = new double[]{ 0, 4, 4, 4 };
			double[] leftwall2 = new double[]{ 4, 4, 4, 3.5 };
			double[] notopleftroom = new double[]{ 4, 3.5, 4, 2.5 };
			double[] leftwall3 = new double[]{ 4, 2.5, 4, 0 };
			double[] notop = new double[]{ 4, 0, 6, 0 };
			double[] leftwall4 = new double[]{ 6, 0, topcenterroomex, 0, topcenterroomex, 6, 5.5, 6 };
			double[] nocenterleftroom = new double[]{ 5.5, 6, 4.5, 6 };
			double[] leftwall5 = new double[]{ 4.5, 6, 4, 6 };
			double[] leftwall6 = new double[]{ 4, 6, 0, 6 };

			List<double[]> list = new ArrayList<>();
			// With the left closed, a short wall replaces the left edge run and leftwall6 is
			// skipped, so the chain goes from (4, 6) back up to (4, 4).
			if (left == 0)
				list.add(nolefttopcorridor);
			else
				list.add(leftwall1);
			list.add(leftwall2);
			if (!hastopleftroom)
				list.add(notopleftroom);
			list.add(leftwall3);
			if (top == 0)
				list.add(notop);
			list.add(leftwall4);
			if (!hascenterleftroom)
				list.add(nocenterleftroom);
			list.add(leftwall5);
			if (left == 2)
				list.add(leftwall6);

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, list);

			if (hastopleftroom)
			{
				double[] room = new double[]{ 4, 3.5, 4, 4, 0, 4, 0, 0, 4, 0, 4, 2.5 };
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, room);

				//Add Door
				MakeDungeonGeomorph.placeFeature(features, sx, sy,  rotate, featurelayer, 4, 3, 90, "Battlemat/Door Wood", "door");

				if (r.nextBoolean())
					makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, 0, 0, 4, 4, rotate, 4, 3);
			}

			if (hascenterleftroom)
			{
				double roomsx = r.nextBoolean() ? 0 : 2; //0 or 2
				double roomex = r.nextBoolean() ? 8 : 10; //8 or 10

				// The room is drawn as two halves split at the x 4.5 to 5.5 doorway, so both y 6
				// and y 10 keep door gaps at x 5.
				double[] room1 = new double[]{ 5.5, 6, roomex, 6, roomex, 10, 5.5, 10 };
				double[] room2 = new double[]{ 4.5, 10, roomsx, 10, roomsx, 6, 4.5, 6 };
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, room1, room2);

				//Add Door
				MakeDungeonGeomorph.placeFeature(features, sx, sy,  rotate, featurelayer, 5, 10, 0, "Battlemat/Door Wood", "door");

				// This check always passes inside this block, so the second door and the storage
				// contents are always added.
				if (hascenterleftroom)
				{
					//Add Door
					MakeDungeonGeomorph.placeFeature(features, sx, sy,  rotate, featurelayer, 5, 6, 0, "Battlemat/Door Wood", "door");

					// The two trailing coordinate pairs name both door cells, so the storage
					// contents keep clear of each doorway.
					makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, roomsx, 6, roomex - roomsx, 4, rotate, 5, 10, 5, 6);
				}

			}
		}
	}

}
