package com.obvibex.ographer.generator.battlemat;
import com.obvibex.ographer.data.Direction;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import java.util.List;
import java.util.Random;

/**
 * Builds one 4x4 block of cells beside a corridor, adding wall outlines to shapes and doors and
 * beds to features. All coordinates are in block units relative to offsetx and offsety, before the
 * sx, sy scaling and the rotation are applied.
 */
public class MakeDungeonGeomorph {
    
    /**
     * Roll thresholds: below 0.50 gives one 4x4 cell, 0.50 to below 0.67 gives two 2x4 or 4x2
     * cells, and 0.67 or more gives only a wall line. hasRoomForSecond is read only in the EAST
     * branches, and a direction with no case adds nothing.
     */
    public static void blockCell(Random r, List<MapShape> shapes, List<Feature> features, MapLayer featurelayer,
                                MapLayer shapelayer,
                                String wall, String floor,
                                double sx, double sy,
                                int rotate, String doorOrPortcullis,
                                int offsetx, int offsety,
                                Direction directionofRoomFromCorridor, boolean hasRoomForSecond) {
        
        final double cellsize = r.nextDouble();
        //the roll picks one large cell, two small cells, or only a separating wall
        if(cellsize<0.50){
                switch (directionofRoomFromCorridor) {
                    case NORTH: {
                        // The outline is open on the corridor side: it starts at x+0.5, goes round
                        // the block and stops at x+1.5, leaving a one-unit gap from x+0.5 to x+1.5
                        // on the y+4 edge. The door placed next is centred in that gap at x+1.
                        double[] cellroomwallnorth = {offsetx +0.5,offsety +4,    offsetx,offsety +4, 
                                        offsetx,offsety,    offsetx+4,offsety,  offsetx+4,offsety +4,
                                        offsetx+1.5,offsety +4};
                        // The polyline is wrapped in a one-element array, so it is passed as a
                        // single path.
                        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{cellroomwallnorth});
                            // The door sits at the midpoint of the wall gap, so the door position
                            // and the gap must be moved together.
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +1, offsety +4, 0.0, doorOrPortcullis, "door");
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +0.5, offsety +0.8, 90.0, "Battlemat/Bed Strawmat", "bed");
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +1.25, offsety +0.8, 90.0, "Battlemat/Bed Strawmat", "bed");
                            // Each optional bed takes its own nextBoolean, so the number of draws
                            // from r depends on the direction and branch taken. Changing it shifts
                            // every later result for the same seed.
                            if(r.nextBoolean()){
                                placeFeature(features, sx, sy, rotate, featurelayer, offsetx +2.7, offsety +0.8, 90.0, "Battlemat/Bed Strawmat", "bed");
                            }
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +3.5, offsety +0.8, 90.0, "Battlemat/Bed Strawmat", "bed");     
                        break;
                    }

                    case EAST: {
                        // Same open outline on the west edge, with the gap from y+0.5 to y+1.5 and
                        // the door at y+1 turned 90 degrees to lie along the vertical wall.
                        double[] cellroomwalleast = {offsetx,offsety+0.5, 
                                offsetx,offsety,    offsetx+4,offsety,  offsetx+4,offsety +4, 
                                offsetx,offsety +4, offsetx,offsety +1.5};
                        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{cellroomwalleast});
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx, offsety +1, 90.0, doorOrPortcullis, "door");
                        placeFeature(features, sx, sy, rotate, featurelayer, offsetx +3.2, offsety +0.5, 0.0, "Battlemat/Bed Strawmat", "bed");
                        if(r.nextBoolean()){
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +3.2, offsety +1.3, 0.0, "Battlemat/Bed Strawmat", "bed");
                        }
                        if(r.nextBoolean()){
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +3.2, offsety +2.3, 0.0, "Battlemat/Bed Strawmat", "bed");
                        }
                        placeFeature(features, sx, sy, rotate, featurelayer, offsetx +3.2, offsety +3.5, 0.0, "Battlemat/Bed Strawmat", "bed");

                        break;
                    }

                    case SOUTH: {
                         // Gap on the y edge from x+2.5 to x+3.5, so this door is at x+3, not at
                         // x+1 as in the NORTH case.
                         double[] cellroomwallsouth = {offsetx + 3.5,offsety,    offsetx +4,offsety, 
                                                        offsetx + 4,offsety+4,   offsetx,offsety +4,
                                                        offsetx,offsety,        offsetx +2.5,offsety};
                        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{cellroomwallsouth});
                        placeFeature(features, sx, sy, rotate, featurelayer, offsetx +3, offsety, 0.0, doorOrPortcullis, "door");
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +0.5, offsety +3.2, 90.0, "Battlemat/Bed Strawmat", "bed");
                            if(r.nextBoolean()){
                                placeFeature(features, sx, sy, rotate, featurelayer, offsetx +1.4, offsety +3.2, 90.0, "Battlemat/Bed Strawmat", "bed");
                            }
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +2.7, offsety +3.2, 90.0, "Battlemat/Bed Strawmat", "bed");
                            if(r.nextBoolean()){
                                placeFeature(features, sx, sy, rotate, featurelayer, offsetx +3.5, offsety +3.2, 90.0, "Battlemat/Bed Strawmat", "bed");
                            }
                        break;
                    }
                    case WEST: {
                        // Gap on the x+4 edge from y+0.5 to y+1.5; beds are placed against the far
                        // wall at x+0.8.
                        double[] cellroomwallwest = {offsetx+4,offsety+1.5,  offsetx+4,offsety +4,
                                                    offsetx,offsety +4,         offsetx,offsety,
                                                    offsetx+4,offsety,          offsetx+4,offsety +0.5};
                        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{cellroomwallwest});
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +4, offsety +1, 90.0, doorOrPortcullis, "door");
                        placeFeature(features, sx, sy, rotate, featurelayer, offsetx +0.8, offsety +0.5, 0.0, "Battlemat/Bed Strawmat", "bed");
                        if(r.nextBoolean()){
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +0.8, offsety +1.3, 0.0, "Battlemat/Bed Strawmat", "bed");
                        }
                        if(r.nextBoolean()){
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +0.8, offsety +2.5, 0.0, "Battlemat/Bed Strawmat", "bed");
                        }
                        placeFeature(features, sx, sy, rotate, featurelayer, offsetx +0.8, offsety +3.5, 0.0, "Battlemat/Bed Strawmat", "bed");
                        break;
                    }
                }
            
            } else if(cellsize<0.67){
                
                //DOUBLE box normal
                switch (directionofRoomFromCorridor) {
                    case SOUTH: {
                        // The left 2x2 cell has a gap from x+0.5 to x+1.5 and its door at x+1. The
                        // right cell below repeats the pattern shifted by 2, with its door at x+3.
                        double[] cellroomwalls = {offsetx+1.5,offsety,  offsetx+2,offsety, offsetx+2,offsety+2,
                                            offsetx,offsety+2,  offsetx,offsety,
                                              offsetx+0.5,offsety};
                        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{cellroomwalls});
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +1, offsety, 0.0, doorOrPortcullis, "door");
                        placeFeature(features, sx, sy, rotate, featurelayer, offsetx +0.5, offsety +1.2, 90.0, "Battlemat/Bed Strawmat", "bed");
                        if(r.nextBoolean()){
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +1.5, offsety +1.2, 90.0, "Battlemat/Bed Strawmat", "bed");
                        }
                        // The second cell's outline runs back along x+2, so the shared middle wall
                        // is drawn by both cells.
                        double[] cellroomwalls2 = { offsetx +3.5,offsety,   offsetx+4,offsety,
                                                    offsetx+4,offsety +2,   offsetx+2,offsety+2, 
                                                    offsetx+2,offsety,      offsetx+2.5,offsety};
                        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{cellroomwalls2});
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +3, offsety, 0.0, doorOrPortcullis, "door");
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +2.5, offsety +1.2, 90.0, "Battlemat/Bed Strawmat", "bed");
                            if(r.nextBoolean()){
                                placeFeature(features, sx, sy, rotate, featurelayer, offsetx +3.5, offsety +1.2, 90.0, "Battlemat/Bed Strawmat", "bed");
                            }
                        break;
                    }
                    case EAST: {
                        // Top 2x2 cell of an EAST pair. The lower cell at y+2..y+4 is added only
                        // when hasRoomForSecond is set; otherwise the lower half is left empty.
                        double[] cellroomwalle = {offsetx,offsety+0.5,  offsetx,offsety,
                            offsetx+2,offsety,          offsetx+2,offsety+2,
                            offsetx,offsety+2,          offsetx,offsety+1.5};
                        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{cellroomwalle});
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx, offsety +1, 90.0, doorOrPortcullis, "door");
                        if(r.nextBoolean()){
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +1.2, offsety +0.5, 0.0, "Battlemat/Bed Strawmat", "bed");
                        }
                        placeFeature(features, sx, sy, rotate, featurelayer, offsetx +1.2, offsety +1.5, 0.0, "Battlemat/Bed Strawmat", "bed");
                        // When this is false, only the upper cell and its door exist, and the
                        // lower half gets no outline.
                        if(hasRoomForSecond){
                            double[] cellroomwalle2 = {offsetx,offsety+2.5,     offsetx,offsety+2,
                                                        offsetx+2,offsety+2,    offsetx+2,offsety +4,
                                                        offsetx,offsety +4,     offsetx,offsety +3.5};
                            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{cellroomwalle2});
                                placeFeature(features, sx, sy, rotate, featurelayer, offsetx, offsety +3, 90.0, doorOrPortcullis, "door");
                            if(r.nextBoolean()){
                                placeFeature(features, sx, sy, rotate, featurelayer, offsetx +1.2, offsety +2.5, 0.0, "Battlemat/Bed Strawmat", "bed");
                            }
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +1.2, offsety +3.5, 0.0, "Battlemat/Bed Strawmat", "bed");
                        }
                        
                        // When offsety is 12, an extra closing wall is drawn along the y edge
                        // across the full 4-unit width. Passing null as floor draws a wall line
                        // with no floor fill.
                        if(offsety==12){//clean up 
                            double[] extrae2 = {offsetx ,offsety, offsetx+4,offsety};
                            Corridor.makeCorridorRotatable(shapes, wall, null, sx, sy, rotate, shapelayer, new double[][]{extrae2});
                        }
                        break;
                    }

                    case NORTH: {
                        // In the NORTH pair, both cells sit in the upper half (y+2..y+4) with
                        // their doors on the y+4 edge. The lower half of the block is left
                        // unbuilt.
                        double[] cellroomwalln = {offsetx+0.5,offsety +4,    offsetx,offsety +4,
                                                    offsetx,offsety+2,  offsetx+2,offsety +2,
                                                    offsetx+2,offsety +4,    offsetx+1.5,offsety +4};
                        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{cellroomwalln});
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +1, offsety +4, 0.0, doorOrPortcullis, "door");
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +0.5, offsety +2.8, 90.0, "Battlemat/Bed Strawmat", "bed");
                            if(r.nextBoolean()){
                                placeFeature(features, sx, sy, rotate, featurelayer, offsetx +1.5, offsety +2.8, 90.0, "Battlemat/Bed Strawmat", "bed");
                            }
                            double[] cellroomwalln2 = {   offsetx+2.5,offsety +4,       offsetx+2,offsety +4,
                                                          offsetx+2,offsety +2,         offsetx+4,offsety +2,
                                                          offsetx+4,offsety +4,         offsetx+3.5,offsety +4};
                            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{cellroomwalln2});
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +3, offsety +4, 0.0, doorOrPortcullis, "door");
                            if(r.nextBoolean()){
                                placeFeature(features, sx, sy, rotate, featurelayer, offsetx +2.5, offsety +2.8, 90.0, "Battlemat/Bed Strawmat", "bed");
                            }
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +3.5, offsety +2.8, 90.0, "Battlemat/Bed Strawmat", "bed");
                        
                        // When offsetx is 8, the left edge is closed with a full-height wall from
                        // y to y+4. It matches the offsety==12 case in EAST.
                        if(offsetx==8){//clean up 
                            double[] extrae2 = {offsetx ,offsety, offsetx,offsety +4};
                            Corridor.makeCorridorRotatable(shapes, wall, null, sx, sy, rotate, shapelayer, new double[][]{extrae2});
                        }
                        break;
                    }

                    case WEST: {
                         // In the WEST pair, both cells sit in the right half (x+2..x+4), stacked
                         // vertically, with doors on the x+4 edge at y+1 and y+3. Unlike EAST, the
                         // second cell is always built.
                         double[] cellroomwallw = {offsetx+4,offsety+1.5,   offsetx+4,offsety +2,
                                                    offsetx+2,offsety +2,   offsetx+2,offsety,
                                                    offsetx+4,offsety,      offsetx+4,offsety +0.5};
                        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{cellroomwallw});
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +4, offsety +1, 90.0, doorOrPortcullis, "door");
                            if(r.nextBoolean()){
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +2.8, offsety +0.5, 0.0, "Battlemat/Bed Strawmat", "bed");
                        }
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +2.8, offsety +1.5, 0.0, "Battlemat/Bed Strawmat", "bed");
                             double[] cellroomwallw2 = {    offsetx+4,offsety+3.5,  offsetx+4,offsety +4,
                                                            offsetx+2,offsety +4,   offsetx+2,offsety+2,
                                                            offsetx+4,offsety +2,   offsetx+4,offsety +2.5};
                        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{cellroomwallw2});
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +4, offsety +3, 90.0, doorOrPortcullis, "door");
                            if(r.nextBoolean()){
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +2.8, offsety +2.5, 0.0, "Battlemat/Bed Strawmat", "bed");
                            }
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +2.8, offsety +3.5, 0.0, "Battlemat/Bed Strawmat", "bed");
                            break;
                    }
                }
            
        } else {
            
            
            switch (directionofRoomFromCorridor) {
                    case EAST: {
                        // Wall-only branch: a single wall with no floor. For EAST its length
                        // follows hasRoomForSecond: 4 units if set, otherwise 2 (for example, from
                        // y to y+2).
                        double[] extrae = {offsetx ,offsety, 
                                                     offsetx,offsety+(hasRoomForSecond?4:2)};
                        Corridor.makeCorridorRotatable(shapes, wall, null, sx, sy, rotate, shapelayer, new double[][]{extrae});
                        if(offsety==12){//clean up 
                            double[] extrae2 = {offsetx ,offsety, offsetx+4,offsety};
                            Corridor.makeCorridorRotatable(shapes, wall, null, sx, sy, rotate, shapelayer, new double[][]{extrae2});
                        }
                        break;
                    }

                    case NORTH: {
                        // The wall runs the full top edge, from x to x+4 at y+4, where the cell
                        // doors would otherwise be.
                        double[] extran = {offsetx,offsety +4,  offsetx+4,offsety +4};
                        Corridor.makeCorridorRotatable(shapes, wall, null, sx, sy, rotate, shapelayer, new double[][]{extran});
                        // Same left-edge closing wall as in the NORTH two-cell case when offsetx
                        // is 8.
                        if(offsetx==8){//clean up 
                            double[] extrae2 = {offsetx ,offsety, offsetx,offsety +4};
                            Corridor.makeCorridorRotatable(shapes, wall, null, sx, sy, rotate, shapelayer, new double[][]{extrae2});
                        }
                        break;
                    }

                    case WEST: {
                         double[] extra = {offsetx +4,offsety,  offsetx +4,offsety +4};
                        Corridor.makeCorridorRotatable(shapes, wall, null, sx, sy, rotate, shapelayer, new double[][]{extra});
                            break;
                    }
                    case SOUTH: {
                         double[] extras = {offsetx ,offsety, offsetx +4,offsety};
                        Corridor.makeCorridorRotatable(shapes, wall, null, sx, sy, rotate, shapelayer, new double[][]{extras});
                        break;
                    }
                }
        }
    }

}
