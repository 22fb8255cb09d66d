package com.obvibex.ographer.generator.battlemat;

import com.obvibex.ographer.data.BattlematDataExitInfo;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.ui.setup.SetupBattlematScreen.SectionTypes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import javafx.scene.shape.Polygon;

public class MakeDungeonGeomorph
{	

	//Prison block: two rows of cells with a side room and optional corridors
	public static void prisonBlock1(Random r, boolean starting, BattlematDataExitInfo entrance, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes, MapLayer featurelayer, MapLayer shapelayer, String wall, String floor, Polygon p, double sx, double sy, int top, int right, int bottom, int left, int rotate )
	{
		// Openings on the left, top and right edges are cut only where the edge value is 2,
		// meaning a neighbour section lies there.
		if(left==2)
		{
			double leftwall1[] = { 0d,4d , 2d,4d,  2d,6.5d };
			double leftwall2[] = { 2d,7.5d , 2d,16d , 0d,16d };
			double leftwall3[] = { 0d,14d , 0d,6d };
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall2, leftwall3);
		}
		if(top==2)
		{
			double topcorr1a[] = { 4d,0d , 4d,4d };
			double topcorr1b[] = { 6d,4d , 6d,0d };
			
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, topcorr1a, topcorr1b);
			
			double topcorr2a[] = { 14d,0d , 14d,2d };
			double topcorr2b[] = { 16d,2d , 16d,0d };
			
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, topcorr2a, topcorr2b);
		}
		
		if(right==2)
		{
			double rigthwall1a[] = { 18d, 16d, 18d, 4d, 20d, 4d  };
			double rigthwall1b[] = { 20d,6d, 20d,14d  };
			double rigthwall1c[] = { 20d,16d, 20d, 18d, 18d, 18d  };
			
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, rigthwall1a, rigthwall1b, rigthwall1c);
		}
		
		if(bottom==2)
		{
			double bottomwall1a[] = { 4d,20d, 4d,16d, 12d, 16d  };
			double bottomwall1b[] = { 12d, 18d, 6d, 18d, 6d, 20d  };

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, bottomwall1a, bottomwall1b);
		}
		
		// The lower-right room is built when either of those sides is open; the segment list
		// depends on which side is closed so the wall runs unbroken there.
		if(bottom==2 || right==2)
		{
			double bottomwall2a[] = { 12d, 16.5d, 12d,14d, 18d, 14d, 18, 16.5d  };
			double bottomwall2b[] = {  18, 16.5d, 18, 17.5d };
			double bottomwall2c[] = { 18, 17.5d, 18, 20, 16, 20 };
			double bottomwall2d[] = { 16, 20, 14, 20 };
			double bottomwall2e[] = { 14, 20, 12, 20, 12, 17.5d };
			double bottomwall2f[] = { 12, 17.5d, 12, 16.5d };

			if(bottom==0)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, bottomwall2a, bottomwall2c, bottomwall2d, bottomwall2e, bottomwall2f);
			else if(right==0)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, bottomwall2a, bottomwall2b, bottomwall2c, bottomwall2e);
			else
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, bottomwall2a, bottomwall2c, bottomwall2e);
		}
		
		// Cell rows end at x 16 or 18, so each pass of the i loop below adds four or five cell
		// pairs.
		int maxx = 16;
		if(r.nextBoolean()) {maxx=18;}
		
			double mainroom1[] = { 8d, 4.5d, 8d, 2d, maxx, 2d, maxx, 8d, 8d, 8d, 8d, 5.5d };
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, mainroom1);
			double mainroom2[] = { 8d, 10.5d, 8d, 8d, maxx, 8d, maxx, 14d, 8d, 14d, 8d, 11.5d };
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, mainroom2);
			
			// j takes only 4 and 10; each pass builds a row of cells above the line y=j and
			// another below y=j+2, with a 2-unit aisle between them.
			for(int j=4;j<12;j+=6)
			{
				for(int i=8;i<maxx;i+=2)
				{
					// The wall leaves a gap from i+0.6 to i+1.4 on the aisle side where the
					// portcullis at i+1 sits.
					double [] wall1 = { i+1.4d, j, i+2, j, i+2, j-2, i, j-2, i, j, i + 0.6d, j };
					Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1);
					placeFeature(features, sx, sy, rotate, featurelayer, i+1, j, 0d, "Battlemat/Porticullis" , "door" );
					placeFeature(features, sx, sy, rotate, featurelayer, i+0.5d, j-1.2d, 90d, "Battlemat/Bed Strawmat" , "bed" );
					
					double [] wall3 = { i+1.4d, j+2, i+2, j+2, i+2, j+4, i, j+4, i, j+2, i + 0.6d, j+2 };
					Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall3);
					placeFeature(features, sx, sy, rotate, featurelayer, i+1, j+2, 0d, "Battlemat/Porticullis" , "door" );
					placeFeature(features, sx, sy, rotate, featurelayer, i+0.5d, j+3.2d, 90d, "Battlemat/Bed Strawmat" , "bed" );
				}
			}
			
			double smallerroom[] = { 6d, 12d, 8d, 12d, 8d, 16d, 4d, 16d, 4d,12d };
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, smallerroom);
		
		//Left Room
			double leftroom1[] = { 2d, 6.5d, 2d, 4d, 4.5d, 4d };
			double notop[] = { 4.5d, 4d, 5.5d,  4d };
			double leftroom2[] = { 5.5d,  4d, 8d, 4d, 8d, 4.5d };
			double leftroom3[] = { 8d, 5.5d, 8d, 10.5d };
			double leftroom4[] = { 8d, 11.5d, 8d, 12d, 5.5d, 12d };
			double leftroom5[] = { 4.5d,12d, 2d, 12d, 2d, 7.5d };
			double noleft[] = { 2d, 7.5d, 2d, 6.5d };

			List<double[]> tl2 = new ArrayList<double[]>();
			tl2.add(leftroom1);
			
			// The 4.5 to 5.5 segment is a doorway gap; it is closed with wall only when there is
			// no top neighbour, and the door below goes in only when it is open.
			if(top==0) {tl2.add(notop);}
			tl2.add(leftroom2);

			tl2.add(leftroom3);
			tl2.add(leftroom4);
			tl2.add(leftroom5);
			
			// Likewise the left gap between y 6.5 and 7.5 is walled only when the left side is on
			// the grid border.
			if(left==0) {tl2.add(noleft);}
			
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, tl2 );
			//Add Simple Doors
			if(top!=0)
				placeFeature(features, sx, sy, rotate, featurelayer, 5d, 4d, 0d, "Battlemat/Door Wood" , "door" );
			if(left!=0)
				placeFeature(features, sx, sy, rotate, featurelayer, 2d, 7d, 90d, "Battlemat/Door Wood" , "door" );
			placeFeature(features, sx, sy, rotate, featurelayer, 5d, 12d, 0d, "Battlemat/Door Wood" , "door" );
			placeFeature(features, sx, sy, rotate, featurelayer, 8d, 5d, 90d, "Battlemat/Door Wood" , "door" );
			placeFeature(features, sx, sy, rotate, featurelayer, 8d, 11d, 90d, "Battlemat/Door Wood" , "door" );
			
			// About a third of draws give Walnut, a third Weathered, and the rest Pine.
			double finishd = r.nextDouble();
			String finish = "Pine";
			if(finishd<0.33d)
				finish = "Walnut";
			else if(finishd<0.66d)
				finish = "Weathered";
			placeTableAndChairs(features, featurelayer, sx, sy, 3, 5, rotate, finish);
			placeTableAndChairs(features, featurelayer, sx, sy, 3, 10, rotate, finish);
	}

	
	public static void generate(int seed, List<SectionTypes> required, List<SectionTypes> excluded, String wall, String floor, String deluxefloor, Terrain[][] t, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes, int sectionswide, int sectionshigh, MapLayer featurelayer, MapLayer shapelayer)
	{
		Random r = new Random();
		r.setSeed(seed);
		
		//Required Sections
		SectionTypes[][] requiredsectionsassigned = new SectionTypes[sectionswide][sectionshigh];
		
		// The entrance is placed before the other required sections, so the redraw loop below
		// treats its cell as taken.
		boolean hasentrance = true;
		for(SectionTypes st: excluded)
		{
			if(st==SectionTypes.Entrance)
			{
				hasentrance = false;
				break;
			}
		}
		if(hasentrance)
		{
			// Entrance lands in one of the four corner sections: each axis picks index 0 or the
			// last index with equal odds, e.g. on a 3x2 grid only (0,0), (2,0), (0,1) or (2,1) can
			// be chosen.
			int entrancesectionx = (int) (r.nextDouble()*2);
			int entrancesectiony = (int) (r.nextDouble()*2);
			if(entrancesectionx==1) {entrancesectionx = sectionswide-1;}
			if(entrancesectiony==1) {entrancesectiony = sectionshigh-1;}
			
			requiredsectionsassigned[entrancesectionx][entrancesectiony] = SectionTypes.Entrance;
		}
		
		for(SectionTypes st: required)
		{
			int x = (int) (r.nextDouble()*sectionswide);
			int y = (int) (r.nextDouble()*sectionshigh);
			int count = 0;
			// Gives up after 50 redraws and overwrites whatever sits in the last cell drawn, so
			// with more required types than sections, earlier assignments (even the entrance) can
			// be replaced.
			while(requiredsectionsassigned[x][y]!=null && count<50)
			{
				x = (int) (r.nextDouble()*sectionswide);
				y = (int) (r.nextDouble()*sectionshigh);
				count++;
			}
			requiredsectionsassigned[x][y] = st;
		}
		
		//each section's top left corner is at (20*i, 20*j)
		for(int i=0;i<sectionswide;i++)
		{
			// Edge flags use 0 for a side on the outer border of the grid and 2 for a side shared
			// with a neighbour, where geomorph code adds corridor openings.
			int left = (i==0)?0:2; //Left
			int right = (i==sectionswide-1)?0:2; //Right
			
			for(int j=0;j<sectionshigh;j++)
			{
				int top = (j==0)?0:2; //Top
				int bottom = (j==sectionshigh-1)?0:2; //Bottom

				
				// Drawn for every section, even when overridden below, so the random sequence and
				// thus the whole map stay the same for a given seed.
				int rotate = (int)(r.nextDouble()*4);
				//Force rotations for entrance
				boolean entrance = false;
				if(requiredsectionsassigned[i][j]==SectionTypes.Entrance)
				{
					entrance = true;
					// A corner entrance checks the column before the row, so at (0,0) the rotation
					// comes from i==0 and the j==0 case is never reached.
					if(i==0) {rotate=1;}
					else if(i==sectionswide-1) {rotate=3;}
					else if(j==0) {rotate=2;}
					else if(j==sectionshigh-1) {rotate=0;}
				}
				
				int leftupdated = left;
				int rightupdated = right;
				
				// Remaps the grid-side flags into the section's unrotated frame so the geomorph
				// opens where the neighbours actually are; top and bottom are reassigned in place,
				// so left and right are first copied into separate variables.
				if(rotate==3)
				{
					leftupdated = bottom;
					rightupdated = top;
					top = left;
					bottom = right;
				}
				else if(rotate==2)
				{
					leftupdated = right;
					rightupdated = left;
					int temp = top;
					top = bottom;
					bottom = temp;
				}
				else if(rotate==1)
				{
					leftupdated = top;
					rightupdated = bottom;
					top = right;
					bottom = left;
				}
				// Always draws a random type, even when a required type will replace it, which
				// keeps the random sequence aligned.
				SectionTypes section = SectionTypes.values()[(int)(r.nextDouble()*SectionTypes.values().length)];
				if(requiredsectionsassigned[i][j]!=null)
				{
					section = (requiredsectionsassigned[i][j]);
				}
				// Redraws until the type is not excluded; if every type is excluded this never
				// ends, and a required type that is also excluded gets replaced.
				while(excluded.contains(section))
				{
					section = SectionTypes.values()[(int)(r.nextDouble()*SectionTypes.values().length)];
				}
				
				if(section==SectionTypes.Entrance)
				{
					// Only this branch receives the forced-entrance flag; a randomly drawn
					// Entrance section gets entrance false and its random rotation.
					entrance(r, true, null, shapes, features, notes, featurelayer, shapelayer, wall, floor, new Polygon(), 20*i, 20*j, top, rightupdated, bottom, leftupdated, rotate*90, entrance);
				}
				else if(section==SectionTypes.Prison_Block)
				{
					if(r.nextBoolean())
						prisonBlock1( r, true, null, shapes, features, notes, featurelayer, shapelayer, wall, floor, new Polygon(), 20*i, 20*j, top, rightupdated, bottom, leftupdated, rotate*90 );
					else
						prisonBlock( r, true, null, shapes, features, notes, featurelayer, shapelayer, wall, floor, new Polygon(), 20*i, 20*j, top, rightupdated, bottom, leftupdated, rotate*90 );
				}
				else if(section==SectionTypes.Dining_Area)
				{
					dining( r, true, null, shapes, features, notes, featurelayer, shapelayer, wall, floor, new Polygon(),20*i, 20*j, top, rightupdated, bottom, leftupdated, rotate*90 );
				}
				else if(section==SectionTypes.Living_Area)
				{
					livingQuarters( r, true, null, shapes, features, notes, featurelayer, shapelayer, wall, floor, deluxefloor, new Polygon(),20*i, 20*j, top, rightupdated, bottom, leftupdated, rotate*90 );
				}
				else if(section==SectionTypes.Vaults)
				{
					vaults( r, true, null, shapes, features, notes, featurelayer, shapelayer, wall, floor, new Polygon(),20*i, 20*j, top, rightupdated, bottom, leftupdated, rotate*90 );
				}
				else if(section==SectionTypes.Square_Rooms)
				{
					squareRooms( r, shapes, features, notes, featurelayer, shapelayer, wall, floor, new Polygon(),20*i, 20*j, top, rightupdated, bottom, leftupdated, rotate*90 );
				}
				else if(section==SectionTypes.Great_Hall)
				{
					hall( r, true, null, shapes, features, notes, featurelayer, shapelayer, wall, floor, new Polygon(),20*i, 20*j, top, rightupdated, bottom, leftupdated, rotate*90, "Worship_Area" );
				}
				else if(section==SectionTypes.Throne_Room)
				{
					hall( r, true, null, shapes, features, notes, featurelayer, shapelayer, wall, floor, new Polygon(),20*i, 20*j, top, rightupdated, bottom, leftupdated, rotate*90, "Throne_Room" );
				}
				else if(section==SectionTypes.Random_Rooms_1)
				{
					randomRooms( r, true, null, shapes, features, notes, featurelayer, shapelayer, wall, floor, new Polygon(),20*i, 20*j, top, rightupdated, bottom, leftupdated, rotate*90 );
				}
				else if(section==SectionTypes.Random_Rooms_2)
				{
					randomRooms2( r, true, null, shapes, features, notes, featurelayer, shapelayer, wall, floor, new Polygon(),20*i, 20*j, top, rightupdated, bottom, leftupdated, rotate*90 );
				}
				else
				{
					randomRooms3( r, true, null, shapes, features, notes, featurelayer, shapelayer, wall, floor, new Polygon(),20*i, 20*j, top, rightupdated, bottom, leftupdated, rotate*90 );
				}
		}
	}
	}
	
	/**
	 * Puts a table at (x,y) with three chairs on each long side; vertical turns the chairs to
	 * 90/270 degrees and the table to 180, otherwise chairs face 180/0 and the table 90.
	 */
	public static void addTableAndChairs(Random r, List<Feature> features, MapLayer featurelayer, double sx, double sy, int rotate, double x, double y, boolean vertical)
	{
			double finishd = r.nextDouble();
			String finish = "Pine";
			if(finishd<0.33d)
				finish = "Walnut";
			else if(finishd<0.66d)
				finish = "Weathered";
			placeFeature(features, sx, sy, rotate, featurelayer, vertical?x+.5d:x-.5d, vertical?y-.5d:y+.5d, vertical?90d:180d, "Battlemat/Chair "+finish, "chair" );
			placeFeature(features, sx, sy, rotate, featurelayer, vertical?x+.5d:x, vertical?y:y+.5d, vertical?90d:180d, "Battlemat/Chair "+finish, "chair" );
			placeFeature(features, sx, sy, rotate, featurelayer, x+.5d, y+.5d, vertical?90d:180d, "Battlemat/Chair "+finish, "chair" );
			placeFeature(features, sx, sy, rotate, featurelayer, x-.5d, y-.5d, vertical?270d:0d, "Battlemat/Chair "+finish, "chair" );
			placeFeature(features, sx, sy, rotate, featurelayer, vertical?x-.5d:x, vertical?y:y-.5d, vertical?270d:0d, "Battlemat/Chair "+finish, "chair" );
			placeFeature(features, sx, sy, rotate, featurelayer, vertical?x-.5d:x+.5d, vertical?y+.5d:y-.5d, vertical?270d:0d, "Battlemat/Chair "+finish, "chair" );
			placeFeature(features, sx, sy, rotate, featurelayer, x, y, vertical?180d:90d, "Battlemat/Table Rectangle "+finish, "table" );
	}

	/**
	 * Fills the room in 2x2 blocks, putting crates and barrels only in blocks along the walls;
	 * doorways are (x,y) pairs relative to the offset, and any block holding one stays empty.
	 */
	public static void makeDungeonStorageRoom(Random r, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes, MapLayer featurelayer, double tilesx, double tilesy, double offsetx, double offsety, double w, double h, int rotate, double... doorways)
	{
			for(double i=offsetx;i<offsetx+w;i+=2)
			{
				for(double j=offsety;j<offsety+h;j+=2)
				{
					//skip 2x2 cells that contain a doorway point
					boolean doorhere = false;
					// Reads the doorways two at a time, so an odd count throws
					// ArrayIndexOutOfBoundsException on the last value.
					for(int k=0;k<doorways.length;k+=2)
					{
						// The bounds are inclusive, so a doorway exactly on a block edge clears
						// both blocks next to it, e.g. a doorway at x 2 clears the blocks starting
						// at 0 and at 2.
						if(i<=doorways[k]+offsetx && (i+2)>=doorways[k]+offsetx && j<=doorways[k+1]+offsety && (j+2)>=doorways[k+1]+offsety)
							doorhere = true;
					}
					if(!doorhere)
					{
						String item1 = "Battlemat/Barrel Wood";
						// Each item stays a barrel with chance about 0.33, otherwise it becomes a
						// crate, Light or Medium with equal odds.
						if(r.nextDouble()>0.33)
							item1 = "Battlemat/Crate "+((r.nextBoolean())?"Light":"Medium");
						String item2 = "Battlemat/Barrel Wood";
						if(r.nextDouble()>0.33)
							item2 = "Battlemat/Crate "+((r.nextBoolean())?"Light":"Medium");
						String item3 = "Battlemat/Barrel Wood";
						if(r.nextDouble()>0.33)
							item3 = "Battlemat/Crate "+((r.nextBoolean())?"Light":"Medium");
						
						// The edge tests are not exclusive: a corner block passes two of them and
						// gets items along both walls, placing twice at the shared corner point.
						if(i<offsetx+1)
						{
							placeFeature(features, tilesx, tilesy, rotate, featurelayer, i+.5d, j+.5d, r.nextBoolean()?90d:0d, item1, "crate" );
							placeFeature(features, tilesx, tilesy, rotate, featurelayer, i+.5d, j+1.5d, r.nextBoolean()?90d:0d, item2, "crate" );
							if(r.nextDouble()<0.4)
								placeFeature(features, tilesx, tilesy, rotate, featurelayer, i+.5d, j+1d, r.nextBoolean()?90d:0d, item3, "crate" );
						}
						if(i>=offsetx + w - 2)
						{
							placeFeature(features, tilesx, tilesy, rotate, featurelayer, i+1.5d, j+.5d, r.nextBoolean()?90d:0d, item1, "crate" );
							placeFeature(features, tilesx, tilesy, rotate, featurelayer, i+1.5d, j+1.5d, r.nextBoolean()?90d:0d, item2, "crate" );
							if(r.nextDouble()<0.4)
								placeFeature(features, tilesx, tilesy, rotate, featurelayer, i+1.5d, j+1d, r.nextBoolean()?90d:0d, item3, "crate" );
						}
						if(j<offsety+1)
						{
							placeFeature(features, tilesx, tilesy, rotate, featurelayer, i+.5d, j+.5d, r.nextBoolean()?90d:0d, item1, "crate" );
							placeFeature(features, tilesx, tilesy, rotate, featurelayer, i+1.5d, j+.5d, r.nextBoolean()?90d:0d, item2, "crate" );
							if(r.nextDouble()<0.4)
								placeFeature(features, tilesx, tilesy, rotate, featurelayer, i+1d, j+.5d, r.nextBoolean()?90d:0d, item3, "crate" );
						}
						if(j>=offsety + h - 2)
						{
							placeFeature(features, tilesx, tilesy, rotate, featurelayer, i+.5d, j+1.5d, r.nextBoolean()?90d:0d, item1, "crate" );
							placeFeature(features, tilesx, tilesy, rotate, featurelayer, i+1.5d, j+1.5d, r.nextBoolean()?90d:0d, item2, "crate" );
							if(r.nextDouble()<0.4)
								placeFeature(features, tilesx, tilesy, rotate, featurelayer, i+1d, j+1.5d, r.nextBoolean()?90d:0d, item3, "crate" );
						}

					}
				}
			}
	}

}
