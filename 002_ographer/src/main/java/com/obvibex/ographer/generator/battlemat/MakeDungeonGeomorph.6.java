package com.obvibex.ographer.generator.battlemat;

import com.obvibex.ographer.data.BattlematDataExitInfo;
import com.obvibex.ographer.data.Direction;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import javafx.scene.shape.Polygon;

public class MakeDungeonGeomorph {

	/**
	 * Builds a prison block geomorph: a main hall, a guard room with table and chairs,
	 * a small room beside it and a set of cells along the hall. Values of 2 for
	 * top/right/bottom/left open an exit corridor on that side.
	 */
	public static void prisonBlock(Random r,boolean starting, BattlematDataExitInfo entrance, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes,
            MapLayer featurelayer, MapLayer shapelayer, 
            String wall, String floor,
            Polygon p,
            double sx, double sy, int top, int right, int bottom, int left, int rotate) {

		// A single finish is picked here and used for the guard room table and chairs: below .33
		// gives Walnut, below .66 Weathered, otherwise Pine.
		double finishd = r.nextDouble();
		String finish = "Pine";
		if (finishd < .33) {
			finish = "Walnut";
		}else if (finishd <.66) {
			finish = "Weathered";
		}
		
		// A single choice is used for every cell door and the guard room door, so the whole block
		// uses either wooden doors or portcullises.
		String doorOrPortcullis = r.nextBoolean() ? "Battlemat/Door Wood" : "Battlemat/Porticullis";

		//main hall floor, drawn without walls
		double mainhall[] = { 8,6, 8,10, 18,10, 18,12, 8,12, 8,18, 6,18, 6,6 };

		// The wall style is passed as null, so only the hall floor is drawn; its walls come from
		// the cells and exit pieces placed later.
		Corridor.makeCorridorRotatable(shapes, null, floor, sx,sy, rotate,shapelayer, mainhall);


		if(left == 2) {
			double leftwall1[] = { 0,4, 4,4, 4,4.5 };
			double leftwall2[] = { 4,5.5, 4,6, 0,6 };
			Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,leftwall1,leftwall2);//leftside
			placeFeature(features,sx,sy,rotate,featurelayer,4,5,90,"Battlemat/Door Wood","door"); 
			
			if(bottom == 2) {
				// When the bottom exit is open as well, the left corridor wall runs on to 6,20 so
				// it joins the bottom-left wall piece instead of closing at 0,16.
				double blwall1[] = { 0,14, 2,14,  2,18, 6,18, 6,20 };
				double blwall2[] = { 4,20, 0,20,  0,16 };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,blwall1,blwall2);//bottomleftside split for bottom exit
			}else {
				double blwall1[] = { 0,14, 2,14, 2,16, 0,16 };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,blwall1);//bottomleftside
			}
		}
		
		if(top == 2) {
			double tlwall1[] = { 4,0, 4,2, 4.5,2 };
			double tlwall2[] = { 5.5,2, 6,2, 6,0 };
			Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,tlwall1,tlwall2);//topleftside
			placeFeature(features,sx,sy,rotate,featurelayer,5,2,0,"Battlemat/Door Wood","door");  
			
			if(right == 2) {
				double trwall1[] = { 16,0, 16,2, 18,2, 18,4, 20,4 };
				double trwall2[] = { 20,6, 10,6, 10,5.5 };
				double trwall3[] = { 10,4.5, 10,4, 14, 4, 14,0 };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,trwall1,trwall2,trwall3);
			}else {
				double trwall1[] = { 16,0, 16,2, 18,2, 18,6, 10,6, 10,5.5 };
				double trwall3[] = { 10,4.5, 10,4, 14,4, 14,0 };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,trwall1,trwall3);//topsideright split for door
			}
			
			// With a top exit but no left exit, the right-side corridor walls are drawn a second
			// time from 10,4 to 20,4, so the door at 10,5 still has its wall gap from 10,4.5 to
			// 10,5.5.
			if(left == 0) {
				double trwall1[] = { 10,4.5, 10,4, 20,4  };
				double trwall3[] = { 20,6, 10,6, 10,5.5 };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,trwall1,trwall3);//topsideright split for door
			}
		}else {
			if(right == 2) {
				double trwall1[] = { 10,4.5, 10,4, 20,4  };
				double trwall3[] = { 20,6, 10,6, 10,5.5 };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,trwall1,trwall3);//topsideright split for door
			}
		}
		
		// This door into the guard room is always placed, whichever exits are open.
		placeFeature(features,sx,sy,rotate,featurelayer,10,5,90,"Battlemat/Door Wood","door"); 

		if(right == 2) {
			if(bottom == 2) {
				//split so the bottom door fits between 16.5 and 17.5
				double brwall1[] = { 20,14,  16,14,  16,16, 16.5,16 };
				double brwall3[] = { 17.5,16, 20,16 };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,brwall1,brwall3);//rightbottomside split for bottom exit
			}else {
				double brwall1[] = { 20,14,  16,14,  16,16,  20,16 };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,brwall1);//rightbottomside
			}
		}
		
		if(bottom == 2) {
			if(right == 2) {
				double brwall1[] = { 14,20,  14,16,  16.5,16 };
				double brwall3[] = { 17.5,16, 18,16,  18,20, 16,20 };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,brwall1,brwall3);//rightbottomside split for bottom exit
			
				placeFeature(features,sx,sy,rotate,featurelayer,17,16,0,"Battlemat/Door Wood","door");
			}else {
				double brwall1[] = { 14,20,  14,16,  18,16,  18,20, 16,20 };					
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,brwall1);//rightbottomside
			}
			if(left == 0) {
				double blwall1[] = { 4,20,  4,18,  6,18, 6,20};					
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,blwall1);//bottomleftside
			}
		}
			
		//top left room at 4-10, 2-6; wall pieces are left out where an exit passes through
		double topleftroom1[] = { 5.5,2, 10,2, 10,2.5 };
		double topleftroom2[] = { 10,3.5,  10,4.5  };
		// This piece fills the gap at 10,4.5 to 10,5.5 that the right-side corridor walls
		// otherwise leave open at the door placed at 10,5; it is only added when neither a top nor
		// a right exit is drawn.
		double topleftroomnorightortop[] = {  10,4.5,  10,5.5  };
		double topleftroom3[] = { 10,5.5, 10,6,  7.5,6  };
		double topleftroom4[] = { 6.5,6,   4,6,   4,5.5 };
		// Fills the left wall gap at 4,4.5 to 4,5.5; it is left out when left is 2, because the
		// left exit door sits at 4,5.
		double topleftroomnoleft[] = { 4,5.5, 4,4.5 };
		double topleftroom5[] = {  4,4.5, 4,2,  4.5,2 };
		// Fills the top wall gap at 4.5,2 to 5.5,2; it is left out when top is 2, because the top
		// exit door sits at 5,2.
		double topleftroomnotop[] = { 4.5,2, 5.5,2 };
		
		// Both guard room doors are always placed; only the wall pieces around them change with
		// the exits.
		placeFeature(features,sx,sy,rotate,featurelayer,7,6,0,doorOrPortcullis,"door"); 
		placeFeature(features,sx,sy,rotate,featurelayer,10,3,90,"Battlemat/Door Wood","door");  
		
		placeTableAndChairs(features,featurelayer,sx,sy,7,4,rotate,finish);
		
		if( top == 2 ) {
			if( left == 2) {
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,topleftroom1,topleftroom2,topleftroom3,topleftroom4,topleftroom5);
			}else {
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,topleftroom1,topleftroom2,topleftroom3,topleftroom4,topleftroomnoleft,topleftroom5);
			}
		}else {
			if( left == 2) {
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,topleftroom1,topleftroom2,topleftroom3,topleftroom4,topleftroom5,topleftroomnotop);
			}else if ( right == 2) {
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,topleftroom1,topleftroom2,topleftroom3,topleftroom4,topleftroomnoleft,topleftroom5,topleftroomnotop);
			}else {
				// With no exit on top, left or right, the 4.5 to 5.5 gap on the right wall is
				// closed as well, and the top gap is closed by topleftroomnotop, so the room is
				// sealed except for its two doors.
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,topleftroom1,topleftroom2,topleftroomnorightortop,topleftroom3,topleftroom4,topleftroomnoleft,topleftroom5,topleftroomnotop);
			}
		}

		//small room next to the top left room, either large or small
		if( r.nextBoolean() ) {
			double centertoproom[] = { 10,2.5, 10,0, 14,0, 14,4, 10,4, 10,3.5  };
			Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,centertoproom);
		}else {
			double centertoproom[] = { 10,2.5, 10,2, 12,2, 12,4, 10,4, 10,3.5  };
			Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,centertoproom);
		}

		//cells along the main hall
		int offsetx = 2;
		int offsety = 6;
		blockCell(r,shapes,features,featurelayer,shapelayer,wall,floor,sx,sy,rotate, doorOrPortcullis, offsetx,offsety,Direction.WEST,true);
		blockCell(r,shapes,features,featurelayer,shapelayer,wall,floor,sx,sy,rotate,  doorOrPortcullis,2,10,Direction.WEST,true);
		blockCell(r,shapes,features,featurelayer,shapelayer,wall,floor,sx,sy,rotate, doorOrPortcullis,2,14,Direction.WEST,true);
		blockCell(r,shapes,features,featurelayer,shapelayer,wall,floor,sx,sy,rotate, doorOrPortcullis,8,12,Direction.EAST,true);
		// This cell is called with the last flag false, unlike every other cell here.
		blockCell(r,shapes,features,featurelayer,shapelayer,wall,floor,sx,sy,rotate, doorOrPortcullis,8,16,Direction.EAST,false);

		// Cells facing north sit above the hall, with their door on the bottom wall.
		blockCell(r,shapes,features,featurelayer,shapelayer,wall,floor,sx,sy,rotate, doorOrPortcullis,8,6,Direction.NORTH,true);
		blockCell(r,shapes,features,featurelayer,shapelayer,wall,floor,sx,sy,rotate, doorOrPortcullis,12,6,Direction.NORTH,true);
		blockCell(r,shapes,features,featurelayer,shapelayer,wall,floor,sx,sy,rotate, doorOrPortcullis,16,6,Direction.NORTH,true);
		blockCell(r,shapes,features,featurelayer,shapelayer,wall,floor,sx,sy,rotate, doorOrPortcullis,12,12,Direction.SOUTH,true);

		// These single cells fill corners that the cell blocks above do not cover.
		blockSingleCell(r,shapes,features,featurelayer,shapelayer,wall,floor,sx,sy,rotate, doorOrPortcullis,6,18,Direction.SOUTH);
		blockSingleCell(r,shapes,features,featurelayer,shapelayer,wall,floor,sx,sy,rotate, doorOrPortcullis,16,12,Direction.SOUTH);
		blockSingleCell(r,shapes,features,featurelayer,shapelayer,wall,floor,sx,sy,rotate, doorOrPortcullis,18,10,Direction.EAST);
	}
	

	/**
	 * Builds a 2x2 cell at the offset. Usually it is a closed cell with a door toward the
	 * corridor and one or two straw beds; otherwise only the wall on the corridor side is drawn.
	 */
	public static void blockSingleCell(Random r, List<MapShape> shapes, List<Feature> features,
			MapLayer featurelayer, MapLayer shapelayer, String wall, String floor, double sx, double sy, int rotate, String doorOrPortcullis, 
			 int offsetx, int offsety,Direction directionofRoomFromCorridor) {

		// Roughly 70 percent of calls build a closed cell; the rest draw only the wall on the
		// corridor side, which leaves an open alcove.
		double cellsize = r.nextDouble();
		
		if(cellsize < 0.7) { //closed cell with door and beds
			switch(directionofRoomFromCorridor) {
			case WEST:
				// The outline starts and ends at the corridor wall, leaving the gap from
				// offsety+.5 to offsety+1.5 for the door at offsety+1. For example, at offset 2,6
				// the gap runs from 2,6.5 to 2,7.5 on the wall x=4.
				double cellroomwallwest[] = { offsetx+2,offsety+1.5, offsetx+2,offsety+2, offsetx,offsety+2, offsetx,offsety, offsetx+2,offsety, offsetx+2,offsety+.5 };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,cellroomwallwest);

				placeFeature(features,sx,sy,rotate,featurelayer,offsetx+2,offsety+1,90,doorOrPortcullis,"door");
				// The second bed is optional here; each cell always has at least one bed.
				if(r.nextBoolean()) {
					placeFeature(features,sx,sy,rotate,featurelayer,offsetx+0.8,offsety+0.5,0,"Battlemat/Bed Strawmat","door");
				}
				placeFeature(features,sx,sy,rotate,featurelayer,offsetx+0.8,offsety+1.6,0,"Battlemat/Bed Strawmat","door");
			
				break;
			case EAST:
				double cellroomwalleast[] = { offsetx,offsety+.5, offsetx,offsety, offsetx+2,offsety, offsetx+2,offsety+2, offsetx,offsety+2, offsetx,offsety+1.5 };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,cellroomwalleast);

				placeFeature(features,sx,sy,rotate,featurelayer,offsetx,offsety+1,90,doorOrPortcullis,"door");
				placeFeature(features,sx,sy,rotate,featurelayer,offsetx+1.2,offsety+.5,0,"Battlemat/Bed Strawmat","door");
				if(r.nextBoolean()) {
					placeFeature(features,sx,sy,rotate,featurelayer,offsetx+1.2,offsety+1.6,0,"Battlemat/Bed Strawmat","door");
				}

				break;
			case NORTH:
				double cellroomwallnorth[] = { offsetx+.5,offsety+2, offsetx,offsety+2, offsetx,offsety, offsetx+2,offsety,  offsetx+2,offsety+2, offsetx+1.5,offsety+2  };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,cellroomwallnorth);
				
				placeFeature(features,sx,sy,rotate,featurelayer,offsetx+1,offsety+2,0,doorOrPortcullis,"door");
				placeFeature(features,sx,sy,rotate,featurelayer,offsetx+.4,offsety+.8,90,"Battlemat/Bed Strawmat","door");
				if(r.nextBoolean()) {
					placeFeature(features,sx,sy,rotate,featurelayer,offsetx+1.5,offsety+.8,90,"Battlemat/Bed Strawmat","door");
				}
				break;
			case SOUTH:
				double cellroomwallsouth[] = { offsetx+1.5,offsety, offsetx+2,offsety, offsetx+2,offsety+2,  offsetx,offsety+2,  offsetx,offsety, offsetx+.5,offsety };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,cellroomwallsouth);
				placeFeature(features,sx,sy,rotate,featurelayer,offsetx+1,offsety,0,doorOrPortcullis,"door");
				if(r.nextBoolean()) {
					placeFeature(features,sx,sy,rotate,featurelayer,offsetx+.4,offsety+1.2,90,"Battlemat/Bed Strawmat","door");
				}
				placeFeature(features,sx,sy,rotate,featurelayer,offsetx+1.5,offsety+1.2,90,"Battlemat/Bed Strawmat","door");
				
				break;
			// Directions not listed here add nothing to the map.
			default:
				break;
			}
		
		}else { //only the wall on the corridor side
			switch(directionofRoomFromCorridor) {
			case WEST:
				double wallwest[] = { offsetx+2,offsety, offsetx+2,offsety+2 };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,wallwest);
				break;
			case EAST:
				double walleast[] = { offsetx,offsety,   offsetx,offsety+2 };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,walleast);
				break;
			case NORTH:
				double walln[] = {     offsetx,offsety+2,  offsetx+2,offsety+2 };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,walln);
				break;
			case SOUTH:
				double walls[] = {offsetx,offsety,     offsetx+2,offsety };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,walls);
				break;
			default:
				break;
			}
		}
	}
}
