/*
 * Generates world-level map decorations from a grid of Terrain hexes: river and coastline
 * polygons, empire overlays, settlement, wood and mine features, and adjusted elevations. Every
 * method is static and works on the shared Terrain[][] grid, where i is the horizontal index and j
 * the vertical one in both orientations. A HexOrientation decides how neighbours are found and how
 * a hex maps to pixels: flat-top COLUMNS hexes are 346 by 300, and pointy-top ROWS hexes are 300
 * by 346. The three neighbour lookups use the same parity-based offsets, and rivers, coastlines,
 * empires and resource sums are built on them. Rivers read elevations, so their courses change if
 * setElevations has run before them, and river sources also raise Crops and Animals values that
 * later resource sums read.
 */
package com.obvibex.ographer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Polygon;
import javafx.util.Pair;

/**
 * Holds no state of its own. Results are returned as lists or appended to lists the caller passes
 * in, and some methods change the Terrain objects in the grid in place, so those changes persist
 * between calls.
 */
public class MapLogic {
    
   //put rivers in highlands going to lowlands ending at water
    public static List<MapShape> addRivers(Terrain[][] terrain, HexOrientation ho,double hexWidth, double hexHeight, int numbertoadd)
    {
        // Builds up to numbertoadd river polygons. Each attempt starts on a random land hex and
        // steps to a random strictly lower neighbour until it reaches a hex with negative
        // elevation. An attempt succeeds only if that happens on the third step or later and no
        // later than the twenty-first. The course is drawn as a narrow band of offset points and
        // closed into one polygon. The outer loop also ends after 1000 fails, so a map with no
        // usable course still returns, possibly with an empty list.
        List<MapShape> mapshapes = new ArrayList<>();
        int count=0;
        int fails=0;
        // Terrain objects entered by earlier courses. A start hex found here is rejected, so new
        // sources avoid old beds. The start hex itself is never recorded, and entries are kept
        // even when the attempt fails. The downhill walk does not consult this list, so a later
        // course can still run through these hexes.
        List<Terrain> terrainused = new ArrayList<>();
        
        // Flat x,y list for one bank of the current river. It is reused by every attempt and
        // cleared at the end of each one.
        List<Double> points = new ArrayList<>();
        //pick a random land start hex
        while (count<numbertoadd && fails<1000)
        {
            // The start may fall anywhere in the grid, border included. x is picked first so that
            // y can use the length of that column.
            int x = (int)(Math.random()*terrain.length);
            int y = (int)(Math.random()*terrain[x].length);
            List<Point2D> othersidepoints = new ArrayList<>();
            // Water and desert hexes are never river sources. The checks are substring matches on
            // the lower-cased type name, so any type whose name contains either word is skipped.
            // These skips count as fails, so a map with no usable land still ends the loop once
            // the fail limit is reached.
            if (terrain[x][y].getTypeName().toLowerCase().contains("water") ||
                terrain[x][y].getTypeName().toLowerCase().contains("desert") ||
                terrainused.contains(terrain[x][y]))
            {
                fails++;
                continue;
            }
            
            // Random point inside the start hex's box. For COLUMNS, x*346*3/4 is integer
            // arithmetic, so column 1 begins at 259 and column 2 at 519. The point then lies 86 to
            // 259 to the right of that start, within the span of the flat top edge, and odd
            // columns are shifted 150 down. ROWS swaps the two axes and puts the half-hex shift on
            // odd rows.
            double priorx;
            double priory;

            if(ho == HexOrientation.COLUMNS)
            {
                priorx = (x*346*3/4 + 86 + Math.random()*173);
                priory = (y*300 + (x%2==0?0:150) + 75 + Math.random()*150);
            }
            else
            {
                priorx = (x*300 + (y%2==0?0:150) + 75 + Math.random()*150);
                priory = (y*346*3/4 + 86 + Math.random()*173);
            }

            // firstpoint is true until the source point has been stored. done and success are set
            // together only at a valid mouth, and longriver counts the steps already taken.
            boolean firstpoint = true;
            boolean done = false;
            boolean success = false;
            int longriver=0;
            
            // Before the walk, the source hex gains 10% Crops and Animals, capped at 90: 50
            // becomes 55 and 85 becomes 90. The int cast truncates, so 5 becomes 5.5 and then 5
            // again. This happens for every start that passes the checks above, whether or not the
            // attempt later produces a river.
            if (terrain[x][y].getResources().containsKey("Crops"))
            {
                double crops = terrain[x][y].getResources().get("Crops");
                terrain[x][y].getResources().put("Crops",(int)Math.min(90,crops*1.1));
            }
            if (terrain[x][y].getResources().containsKey("Animals"))
            {
                double animals = terrain[x][y].getResources().get("Animals");
                terrain[x][y].getResources().put("Animals",(int)Math.min(90,animals*1.1));
            }
            // Each pass moves one hex downhill. Every step goes to a strictly lower elevation, so
            // a course can never revisit a hex. The walk therefore ends at a negative-elevation
            // hex, at a hex with no lower neighbour, or at the step limit.
            while (!done)
            {
                //find hex in any direction that is lower
                Pair<Pair<Integer, Integer>, Terrain>minAdjTerrain = getAnyLowerAdjTerrain(terrain,ho,x,y);
                // A local low point, including a plateau of equal elevations, ends the attempt as
                // a fail.
                if (minAdjTerrain==null)
                {
                    fails++;
                    System.out.println("no min adj terrain");
                    break;
                }
                // The hex is recorded as used before the outcome of the attempt is known.
                terrainused.add(minAdjTerrain.getValue());
                x=minAdjTerrain.getKey().getKey();
                y=minAdjTerrain.getKey().getValue();
                System.out.println("x,y:"+x+","+y);
                double rise;
                double run;
                double slope;
                double nextx;
                double nexty;

                // The next point is chosen at random inside the new hex, using the same formulas
                // as for the source point.
                if(ho == HexOrientation.COLUMNS)
                {
                    nextx = (x*346*3/4 + 86 + Math.random()*173);
                    nexty = (y*300 + (x%2==0?0:150) + 75 + Math.random()*150);
                }
                else
                {
                    nextx = (x*300 + (y%2==0?0:150) + 75 + Math.random()*150);
                    nexty = (y*346*3/4 + 86 + Math.random()*173);
                }  
                System.out.println("nextx,y:"+nextx+","+nexty);
                rise=0;
                run=0;
                slope=0;
                // On the first step only the source point is stored, as a single vertex that
                // becomes the river's pointed tip, and no side points are added. The two-sided
                // band therefore begins at the first downhill hex.
                if (firstpoint)
                {
                    points.add(priorx); 
                    points.add(priory); 
                    firstpoint=false;
                    
                }
                else
                {
                    // Screen y grows downward, so rise is negated to make an upward segment
                    // positive. When run is 0, slope becomes plus or minus infinity, and
                    // addSidePoints still picks a branch from the sign of rise.
                    rise = -(nexty-priory);
                    run = nextx-priorx;
                    slope = rise/run;
                    
                    // Offsets the previous point onto both banks, then does the same for nine
                    // positions at i/10 of the segment for i from 1 to 9. Each position is shifted
                    // by up to a twentieth of the segment's x and y extent. The next point itself
                    // gets its side points on the following step, or at the mouth.
                    addSidePoints(points,othersidepoints,priorx,priory,rise,slope);
                    //add jittered side points along the segment to the next hex
                    double maxadjx = (nextx-priorx)/20;
                    double maxadjy = (nexty-priory)/20;
                    for (int i=1; i<10; i++)
                    {
                        double adjx = ((Math.random()*maxadjx*2)-maxadjx);
                        double adjy = ((Math.random()*maxadjy*2)-maxadjy);
                        double newx= (priorx+ ((nextx-priorx)/10d)*i);
                        double newy= priory + ((nexty-priory)/10d)*i;
                        addSidePoints(points,othersidepoints,newx+adjx,newy+adjy,rise,slope);
                    }
                }

                // The point just reached becomes the start of the next segment.
                priorx=nextx;
                priory=nexty;
                // Negative elevation marks the mouth. longriver holds the number of steps before
                // this one, so arriving on the first or second step (longriver 0 or 1) fails. The
                // third step is the earliest one that can succeed.
                if (terrain[x][y].getElevation()<0)
                {
                    if (longriver<2)
                    {
                        System.out.println("not long:"+longriver);
                        fails++;
                        break;
                    }
                    
                    // Closes the band at the mouth point, using the direction of the last segment.
                    addSidePoints(points,othersidepoints,priorx,priory,rise,slope);
                    success = true;
                    done = true;
                }
                // This runs even on the step that reached the mouth. On the twenty-first step
                // longriver becomes 21 and the loop breaks with a fail counted, but a success set
                // just above on that same step is kept.
                if (++longriver>20)
                {
                    System.out.println("too long");
                    fails++;
                    break;
                }
            }
            if (success)
            {
                //create polygon with narrow paths up and down of x and y points
                Polygon p = new Polygon();
                // The outline runs down one bank in travel order and then back up the other bank
                // in reverse. The vertices therefore go around the band and return to the single
                // source vertex at the tip.
                p.getPoints().addAll(points);
                for (int i=othersidepoints.size()-1; i>=0; i--)
                {
                    p.getPoints().add(othersidepoints.get(i).getX());
                    p.getPoints().add(othersidepoints.get(i).getY());
                }
     
                p.setStrokeWidth(0);
                // The fill is opaque blue and the stroke is zero, so only the band's area is
                // drawn.
                p.setFill(new Color(.2, .2, 1, 1));
                MapShape ms = new MapShape(MapData.ViewLevel.WORLD,MapData.ViewLevel.WORLD,p,false,MapShape.StrokeType.SIMPLE,false,"river",true,true,true,true);
                ms.setMapLayer(MapData.Layer.ABOVE_TERRAIN);
                mapshapes.add(ms);
                count++;
            }
            else
                fails++;
            
            // Both banks are emptied so the next attempt starts fresh. Shapes already built keep
            // their points, because addAll put the values into each polygon's own point list.
            points.clear();
            othersidepoints.clear();
        }
        System.out.println("#rivers:"+mapshapes.size()+"fails:"+fails);
        return mapshapes;
        
    }
    
    /**
     * Appends one point to each bank at a small fixed offset from (priorx, priory). The offset
     * depends on which slope band the segment falls in (above 1, 0 to 1, -1 to 0, or at most -1)
     * and on the sign of rise. In every branch, the point added to othersidepoints mirrors the
     * points entry through (priorx, priory). Each call adds two doubles to points and one Point2D
     * to othersidepoints, so the two banks stay the same length. When rise is exactly 0, no branch
     * matches and nothing is added.
     */
    private static void addSidePoints(List<Double> points, List<Point2D> othersidepoints, double priorx, double priory, double rise, double slope) {
        // Example: from (100,100) to (150,200), rise is -100, run is 50 and slope is -2, so only
        // the last branch matches. points gets (90,105) and othersidepoints gets (110,95), about
        // 22 units apart.
        if (slope>1 &&rise>0)
        {
            points.add(priorx+10); 
            points.add(priory+5); 
            othersidepoints.add(new Point2D(priorx-10,priory-5));
        }
        else if(slope>1&&rise<0)
        {
            points.add(priorx-10); 
            points.add(priory-5); 
            othersidepoints.add(new Point2D(priorx+10,priory+5));    
        }
        else if (slope>0&&rise>0)
        {
            points.add(priorx+5); 
            points.add(priory+10); 
            othersidepoints.add(new Point2D(priorx-5,priory-10));            
        }
        else if(slope>0&&rise<0)
        {
            points.add(priorx-5); 
            points.add(priory-10); 
            othersidepoints.add(new Point2D(priorx+5,priory+10));
        }
        else if (slope>-1&&rise>0)
        {
            points.add(priorx+5); 
            points.add(priory+10); 
            othersidepoints.add(new Point2D(priorx-5,priory-10));            
        }
        else if (slope>-1&&rise<0)
        {
            points.add(priorx-5); 
            points.add(priory+10); 
            othersidepoints.add(new Point2D(priorx+5,priory-10));            
        }
        else if (rise>0)
        {
            points.add(priorx+10); 
            points.add(priory+5); 
            othersidepoints.add(new Point2D(priorx-10,priory-5));            
        }
        else if (rise<0)
        {
            points.add(priorx-10); 
            points.add(priory+5); 
            othersidepoints.add(new Point2D(priorx+10,priory-5));            
        }
    }
    
    /**
     * Returns a random neighbour whose elevation is strictly below that of hex (i,j), paired with
     * its coordinates, or null when no neighbour is lower. The neighbour offsets are the same as
     * in getAdjTerrain: for ROWS they depend on whether row j is even, for COLUMNS on whether
     * column i is even. Any offset that falls outside the grid is skipped.
     */
    public static Pair<Pair<Integer,Integer>,Terrain> getAnyLowerAdjTerrain(Terrain[][] terrain, HexOrientation ho, int i, int j)
    {
        int min = terrain[i][j].getElevation();
        // Keyed by javafx Pair, which compares by contents, so each neighbour coordinate can
        // appear only once.
        Map<Pair<Integer,Integer>,Terrain> possibleMatches = new HashMap<>();
        if (ho.equals(HexOrientation.ROWS))
        {    
            if (i>0)
            {
                Terrain west = terrain[i-1][j];
                if (west.getElevation()<min)
                    possibleMatches.put(new Pair(i-1,j),west);
            }
            if (i+1<terrain.length)
            {
                Terrain east = terrain[i+1][j];
                if (east.getElevation()<min)
                    possibleMatches.put(new Pair(i+1,j),east);
            }
            // Even rows sit half a hex to the left of odd rows. An even row's neighbours in the
            // rows above and below are therefore at i-1 and i, while an odd row's are at i and
            // i+1.
            if (j%2==0)
            {
                if (i>0&&j>0)
                {
                    Terrain northwest = terrain[i-1][j-1];
                    if (northwest.getElevation()<min)
                        possibleMatches.put(new Pair(i-1,j-1),northwest);
                }
                if (j>0)
                {
                    Terrain northeast = terrain[i][j-1];
                    if (northeast.getElevation()<min)
                        possibleMatches.put(new Pair(i,j-1),northeast);
                }
                if (j+1<terrain[i].length)
                {
                    Terrain southeast = terrain[i][j+1];
                    if (southeast.getElevation()<min)
                        possibleMatches.put(new Pair(i,j+1),southeast);
                }
                if (i>0&&j+1<terrain[i].length)
                {    
                    Terrain southwest = terrain[i-1][j+1];
                    if (southwest.getElevation()<min)
                        possibleMatches.put(new Pair(i-1,j+1),southwest);
                }
            }
            else
            {
                if (j>0)
                {
                    Terrain northwest = terrain[i][j-1];
                    if (northwest.getElevation()<min)
                        possibleMatches.put(new Pair(i,j-1),northwest);
                }
                if (i+1<terrain.length&&j>0)
                {
                    Terrain northeast = terrain[i+1][j-1];
                    if (northeast.getElevation()<min)
                        possibleMatches.put(new Pair(i+1,j-1),northeast);
                }
                if (i+1<terrain.length&&j+1<terrain[i].length)
                {    
                    Terrain southeast = terrain[i+1][j+1];
                    if (southeast.getElevation()<min)
                        possibleMatches.put(new Pair(i+1,j+1),southeast);
                }
                if (j+1<terrain[i].length)
                {
                    Terrain southwest = terrain[i][j+1];
                    if (southwest.getElevation()<min)
                        possibleMatches.put(new Pair(i,j+1),southwest);
                }    
            }
        }
        else
        {
            if (j>0)
            {
                Terrain north = terrain[i][j-1];
                if (north.getElevation()<min)
                    possibleMatches.put(new Pair(i,j-1),north);
            }
            if (j+1<terrain[i].length)
            {
                Terrain south = terrain[i][j+1];
                if (south.getElevation()<min)
                    possibleMatches.put(new Pair(i,j+1),south);
            }
            // Even columns sit 150 higher than odd ones. An even column therefore reaches rows j-1
            // and j in the adjacent columns, and an odd column reaches rows j and j+1.
            if (i%2==0)
            {
                if (i>0&&j>0)
                {
                    Terrain northwest = terrain[i-1][j-1];
                    if (northwest.getElevation()<min)
                        possibleMatches.put(new Pair(i-1,j-1),northwest);
                }
                if (i>0)
                {
                    Terrain southwest = terrain[i-1][j];
                    if (southwest.getElevation()<min)
                        possibleMatches.put(new Pair(i-1,j),southwest);
                }
                if (i+1<terrain.length&&j>0)
                {
                    Terrain northeast = terrain[i+1][j-1];
                    if (northeast.getElevation()<min)
                        possibleMatches.put(new Pair(i+1,j-1),northeast);
                }
                if (i+1<terrain.length)
                {    
                    Terrain southeast = terrain[i+1][j];
                    if (southeast.getElevation()<min)
                        possibleMatches.put(new Pair(i+1,j),southeast);
                }
            }
            else
            {
                if (i>0)
                {
                    Terrain northwest = terrain[i-1][j];
                    if (northwest.getElevation()<min)
                        possibleMatches.put(new Pair(i-1,j),northwest);
                }
                if (i>0&&j+1<terrain[i].length)
                {
                    Terrain southwest = terrain[i-1][j+1];
                    if (southwest.getElevation()<min)
                        possibleMatches.put(new Pair(i-1,j+1),southwest);
                }
                if (i+1<terrain.length)
                {
                    Terrain northeast = terrain[i+1][j];
                    if (northeast.getElevation()<min)
                        possibleMatches.put(new Pair(i+1,j),northeast);
                }
                if (i+1<terrain.length&&j+1<terrain[i].length)
                {    
                    Terrain southeast = terrain[i+1][j+1];
                    if (southeast.getElevation()<min)
                        possibleMatches.put(new Pair(i+1,j+1),southeast);
                }    
            }
            
        }
        if (possibleMatches.size()==0)
            return null;
        
        // The random index picks uniformly among all lower neighbours, not the lowest one, so
        // courses wander instead of following the steepest descent.
        Object key = possibleMatches.keySet().toArray()[(int)(Math.random()*possibleMatches.size())];
        Pair<Integer,Integer>typedkey = (Pair<Integer,Integer>)key;
        return new Pair(typedkey,possibleMatches.get(typedkey));
    }
    
    //add coastline polygons where water hexes border land for world level map
    public static List<MapShape> addCoastlines(Terrain[][] terrain, HexOrientation ho)
    {
        // Visits every hex in the grid. addCoastlineToHex ignores land hexes, so each water-land
        // border is drawn once, from the water side.
        List<MapShape> mapshapes = new ArrayList<>();
        for (int i=0; i<terrain.length; i++)
        {
            for (int j=0; j<terrain[i].length; j++)
            {
                addCoastlineToHex(terrain,ho,mapshapes,i,j);
            }
        }
        return mapshapes;
    }
    
    /**
     * For a water hex, adds one beach polygon for each land neighbour, along the edge the two
     * hexes share, filled to look like that neighbour. Each polygon starts and ends about 50 units
     * outside the water hex on the land side. Between those ends runs a jagged line inside the
     * water hex, built from three random control points with jittered points from
     * addExtraPointsBetweenTwoPoints between them. Off-grid neighbours come back as null and are
     * skipped, and a land hex passed in produces nothing.
     */
    public static void addCoastlineToHex(Terrain[][] terrain, HexOrientation ho,List<MapShape> mapshapes,int i, int j)
    {
        if (terrain[i][j].getTypeName().toLowerCase().contains("water"))
        {
            // Direction numbers follow the diagram above getAdjTerrainByDirections, and a missing
            // key means that neighbour lies outside the grid.
            Map<Integer, Terrain> adjacentTerrain = getAdjTerrainByDirections(terrain, ho, i, j);
            
            //ROWS is pointy top
            
            double x;
            double y;
            
            // Top-left corner of the flat-top hex's 346 by 300 box. The integer
            // multiply-then-divide gives 259 for i = 1 and 519 for i = 2, and odd columns drop
            // 150. The ROWS branch below replaces both values.
            x = i * 346*3/4;
            y = j * 300 +
                        (i%2==0 ? 0 : 150);
                
            if (ho==HexOrientation.COLUMNS)
            {
                //6 directions of adjacent to this water tile
                Terrain north = adjacentTerrain.get(0);
                Terrain northeast = adjacentTerrain.get(1);
                Terrain southeast = adjacentTerrain.get(2);
                Terrain south = adjacentTerrain.get(3);
                Terrain southwest = adjacentTerrain.get(4);
                Terrain northwest = adjacentTerrain.get(5);
                
                // Any neighbour whose lower-cased type name lacks "water" counts as land and gets
                // a beach.
                if (north!=null && !north.getTypeName().toLowerCase().contains("water"))
                {
                    //make a simple beach polygon
                    List<Double> pts = new ArrayList<>();
                    pts.add(x+60); pts.add(y-50);
                    pts.add(x+96); pts.add(y+20);
                    // The three inland control points sit at x+123, x+173 and x+223, each at a
                    // random depth 20 to 90 below the hex top, so the beach edge differs from hex
                    // to hex.
                    double randomy1 = 20 + Math.random()*70;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+96,y+20,x+123,y+randomy1,5));
                    pts.add(x+123);pts.add(y+randomy1);
                    double randomy2 = 20 + Math.random()*70;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+123,y+randomy1,x+173,y+randomy2,5));
                    pts.add(x+173);pts.add(y+randomy2);
                    double randomy3 = 20 + Math.random()*70;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+173,y+randomy2,x+223,y+randomy3,5));
                    pts.add(x+223);pts.add(y+randomy3);
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+223,y+randomy3,x+255,y+10,5));
                    pts.add(x+250);pts.add(y+20);
                    pts.add(x+286);pts.add(y-50);
                    Polygon p = new Polygon();
                    p.getPoints().addAll(pts);
                    mapshapes.add(makeCoastPolygon(north,p));
                }    
                if (northeast!=null && !northeast.getTypeName().toLowerCase().contains("water"))
                {
                    //make a simple beach polygon
                    List<Double> pts = new ArrayList<>();
                    pts.add(x+286); pts.add(y-50);
                    pts.add(x+250); pts.add(y+20);
                    // Control points follow the north-east edge downward: depths of 25-65, 60-100
                    // and 95-135, with x in the 235-310 range.
                    double randomx1 = 235+Math.random()*40;
                    double randomy1 = 25+Math.random()*40;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+250,y+20,x+randomx1,y+randomy1,5));
                    pts.add(x+randomx1);pts.add(y+randomy1);
                    double randomx2 = 235+Math.random()*40;
                    double randomy2 = 60+Math.random()*40;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx1,y+randomy1,x+randomx2,y+randomy2,5));
                    pts.add(x+randomx2);pts.add(y+randomy2);
                    double randomx3 = 270+Math.random()*40;
                    double randomy3 = 95+Math.random()*40;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx2,y+randomy2,x+randomx3,y+randomy3,5));
                    pts.add(x+randomx3);pts.add(y+randomy3);
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx3,y+randomy3,x+336,y+150,5));
                    pts.add(x+326);pts.add(y+150);
                    pts.add(x+396);pts.add(y+150);
                    Polygon p = new Polygon();
                    p.getPoints().addAll(pts);
                    mapshapes.add(makeCoastPolygon(northeast,p));           
                }
                if (southeast!=null && !southeast.getTypeName().toLowerCase().contains("water"))
                {
                    //make a simple beach polygon
                    List<Double> pts = new ArrayList<>();
                    pts.add(x+396); pts.add(y+150);
                    pts.add(x+326); pts.add(y+150);
                    double randomx1 = 270+Math.random()*40;
                    double randomy1 = 165+Math.random()*40;
                    // A count of 10 here puts ten points in each gap, with jitter of up to a tenth
                    // of the gap instead of a fifth.
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+336,y+150,x+randomx1,y+randomy1,10));
                    pts.add(x+randomx1);pts.add(y+randomy1);
                    double randomx2 = 235+Math.random()*40;
                    double randomy2 = 200+Math.random()*40;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx1,y+randomy1,x+randomx2,y+randomy2,10));
                    pts.add(x+randomx2);pts.add(y+randomy2);
                    double randomx3 = 235+Math.random()*40;
                    double randomy3 = 235+Math.random()*40;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx2,y+randomy2,x+randomx3,y+randomy3,10));
                    pts.add(x+randomx3);pts.add(y+randomy3);
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx3,y+randomy3,x+255,y+290,10));
                    pts.add(x+255);pts.add(y+290);
                    pts.add(x+286);pts.add(y+350);
                    Polygon p = new Polygon();
                    p.getPoints().addAll(pts);
                    mapshapes.add(makeCoastPolygon(southeast,p));           
                }
                // Mirror of the north beach along the bottom edge, with control depths of 220 to
                // 290 and points running from right to left.
                if (south!=null && !south.getTypeName().toLowerCase().contains("water"))
                {
                    //make a simple beach polygon
                    List<Double> pts = new ArrayList<>();
                    pts.add(x+286); pts.add(y+350);
                    pts.add(x+255); pts.add(y+290);
                    double randomy1 = 220+Math.random()*70;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+255,y+290,x+223,y+randomy1,5));
                    pts.add(x+223);pts.add(y+randomy1);
                    double randomy2 = 220+Math.random()*70;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+225,y+randomy1,x+173,y+randomy2,5));
                    pts.add(x+173);pts.add(y+randomy2);
                    double randomy3 = 220+Math.random()*70;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+173,y+randomy2,x+123,y+randomy3,5));
                    pts.add(x+123);pts.add(y+randomy3);
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+123,y+randomy3,x+91,y+290,5));
                    pts.add(x+91);
                    pts.add(y+290);
                    pts.add(x+60); pts.add(y+350);
                    Polygon p = new Polygon();
                    p.getPoints().addAll(pts);
                    mapshapes.add(makeCoastPolygon(south,p));
                }
                if (southwest!=null && !southwest.getTypeName().toLowerCase().contains("water"))
                {
                    //make a simple beach polygon
                    List<Double> pts = new ArrayList<>();
                    // Runs up the south-west edge from the bottom-left vertex toward the left
                    // point at half height (y+150), with control x narrowing from 75-115 to 40-80.
                    pts.add(x+60); pts.add(y+350);
                    pts.add(x+91); pts.add(y+290);
                    double randomx1 = 75+Math.random()*40;
                    double randomy1 = 235+Math.random()*40;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+91,y+290,x+randomx1,y+randomy1,5));
                    pts.add(x+randomx1);pts.add(y+randomy1);
                    double randomx2 = 75+Math.random()*40;
                    double randomy2 = 200+Math.random()*40;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx1,y+randomy1,x+randomx2,y+randomy2,5));
                    pts.add(x+randomx2);pts.add(y+randomy2);
                    double randomx3 = 40+Math.random()*40;
                    double randomy3 = 165+Math.random()*40;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx2,y+randomy2,x+randomx3,y+randomy3,5));
                    pts.add(x+randomx3);pts.add(y+randomy3);
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx3,y+randomy3,x+20,y+150,10));
                    pts.add(x+20);pts.add(y+150);
                    pts.add(x-50);pts.add(y+150);
                    Polygon p = new Polygon();
                    p.getPoints().addAll(pts);
                    mapshapes.add(makeCoastPolygon(southwest,p));           
                }    
                if (northwest!=null && !northwest.getTypeName().toLowerCase().contains("water"))
                {
                    //make a simple beach polygon
                    List<Double> pts = new ArrayList<>();
                    // Runs from the left point at half height up to the top-left vertex, mirroring
                    // the north-east beach.
                    pts.add(x-50); pts.add(y+150);
                    pts.add(x+20); pts.add(y+150);
                    double randomx1 = 40+Math.random()*40;
                    double randomy1 = 95+Math.random()*40;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+20,y+150,x+randomx1,y+randomy1,10));
                    pts.add(x+randomx1);pts.add(y+randomy1);
                    double randomx2 = 75+Math.random()*40;
                    double randomy2 = 60+Math.random()*40;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx1,y+randomy1,x+randomx2,y+randomy2,10));
                    pts.add(x+randomx2);pts.add(y+randomy2);
                    double randomx3 = 75+Math.random()*40;
                    double randomy3 = 25+Math.random()*40;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx2,y+randomy2,x+randomx3,y+randomy3,10));
                    pts.add(x+randomx3);pts.add(y+randomy3);
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx3,y+randomy3,x+96,y+20,10));
                    pts.add(x+96);pts.add(y+20);
                    pts.add(x+60);pts.add(y-50);
                    Polygon p = new Polygon();
                    p.getPoints().addAll(pts);
                    mapshapes.add(makeCoastPolygon(northwest,p));           
                }
            }
            else //ROWs pointy top
            {
                //x  and y flip
                x = i*300+(j%2==0 ? 0 : 150);
                // Pointy-top hexes are 300 wide and 346 tall. x steps 300 per column, with odd
                // rows shifted 150 right, and y uses the integer step 346*3/4, which is 259 for j
                // = 1.
                y = j * 346*3/4;
                
                //6 directions of adjacent to this water tile
                Terrain northeast = adjacentTerrain.get(0);
                Terrain east = adjacentTerrain.get(1);
                Terrain southeast = adjacentTerrain.get(2);
                Terrain southwest = adjacentTerrain.get(3);
                Terrain west = adjacentTerrain.get(4);
                Terrain northwest = adjacentTerrain.get(5);
                
                if (northeast!=null && !northeast.getTypeName().toLowerCase().contains("water"))
                {
                    //make a simple beach polygon
                    List<Double> pts = new ArrayList<>();
                    // Starts at the top vertex (x+150) and ends past the upper-right corner near
                    // (x+280, y+86), with control points stepping to the right and downward.
                    pts.add(x+150); pts.add(y-50);
                    pts.add(x+150); pts.add(y+20);
                    double randomx1 = 150 + Math.random()*40;
                    double randomy1 = 20 + Math.random()*30;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+150,y+20,x+randomx1,y+randomy1,5));
                    pts.add(x+randomx1);pts.add(y+randomy1);
                    double randomx2 = 190 + Math.random()*40;
                    double randomy2 = 52 + Math.random()*30;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx1,y+randomy1,x+randomx2,y+randomy2,5));
                    pts.add(x+randomx2);pts.add(y+randomy2);
                    double randomx3 = 220 + Math.random()*40;
                    double randomy3 = 64 + Math.random()*30;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx2,y+randomy2,x+randomx3,y+randomy3,5));
                    pts.add(x+randomx3);pts.add(y+randomy3);
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx3,y+randomy3,x+280,y+86,5));
                    pts.add(x+280);pts.add(y+86);
                    pts.add(x+350);pts.add(y+61);
                    Polygon p = new Polygon();
                    p.getPoints().addAll(pts);
                    mapshapes.add(makeCoastPolygon(northeast,p));
                }
                if (east!=null && !east.getTypeName().toLowerCase().contains("water"))
                {
                    //make a simple beach polygon
                    List<Double> pts = new ArrayList<>();
                    // Follows the right side from y+86 down to y+260. The control x stays between
                    // 240 and 280 while y moves through three bands: 86-136, 145-195 and 205-255.
                    pts.add(x+350); pts.add(y+61);
                    pts.add(x+280); pts.add(y+86);
                    double randomx1 = 240 + Math.random()*40;
                    double randomy1 = 86 + Math.random()*50;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+280,y+86,x+randomx1,y+randomy1,5));
                    pts.add(x+randomx1);pts.add(y+randomy1);
                    double randomx2 = 240 + Math.random()*40;
                    double randomy2 = 145 + Math.random()*50;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx1,y+randomy1,x+randomx2,y+randomy2,5));
                    pts.add(x+randomx2);pts.add(y+randomy2);
                    double randomx3 = 240 + Math.random()*40;
                    double randomy3 = 205 + Math.random()*50;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx2,y+randomy2,x+randomx3,y+randomy3,5));
                    pts.add(x+randomx3);pts.add(y+randomy3);
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx3,y+randomy3,x+280,y+260,5));
                    pts.add(x+280);pts.add(y+260);
                    pts.add(x+350);pts.add(y+275);
                    Polygon p = new Polygon();
                    p.getPoints().addAll(pts);
                    mapshapes.add(makeCoastPolygon(east,p));           
                }
                if (southeast!=null && !southeast.getTypeName().toLowerCase().contains("water"))
                {
                    //make a simple beach polygon
                    List<Double> pts = new ArrayList<>();
                    // Runs from the lower-right corner down to the bottom vertex at (x+150, y+326)
                    // and ends 70 units below it.
                    pts.add(x+350); pts.add(y+275);
                    pts.add(x+280); pts.add(y+260);
                    double randomx1 = 210 + Math.random()*40;
                    double randomy1 = 242 + Math.random()*20;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+280,y+260,x+randomx1,y+randomy1,5));
                    pts.add(x+randomx1);pts.add(y+randomy1);
                    double randomx2 = 175 + Math.random()*40;
                    double randomy2 = 274 + Math.random()*20;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx1,y+randomy1,x+randomx2,y+randomy2,5));
                    pts.add(x+randomx2);pts.add(y+randomy2);
                    double randomx3 = 140 + Math.random()*40;
                    double randomy3 = 299 + Math.random()*20;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx2,y+randomy2,x+randomx3,y+randomy3,5));
                    pts.add(x+randomx3);pts.add(y+randomy3);
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx3,y+randomy3,x+150,y+326,5));
                    pts.add(x+150);pts.add(y+326);
                    pts.add(x+150);pts.add(y+396);
                    Polygon p = new Polygon();
                    p.getPoints().addAll(pts);
                    mapshapes.add(makeCoastPolygon(southeast,p));           
                }
                if (southwest!=null && !southwest.getTypeName().toLowerCase().contains("water"))
                {
                    //make a simple beach polygon
                    List<Double> pts = new ArrayList<>();
                    // Mirror of the south-east beach, from the bottom vertex to the lower-left
                    // corner.
                    pts.add(x+150); pts.add(y+396);
                    pts.add(x+150); pts.add(y+326);
                    double randomx1 = 120 + Math.random()*40;
                    double randomy1 = 299 + Math.random()*20;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+150,y+326,x+randomx1,y+randomy1,5));
                    pts.add(x+randomx1);pts.add(y+randomy1);
                    double randomx2 = 85 + Math.random()*40;
                    double randomy2 = 274 + Math.random()*20;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx1,y+randomy1,x+randomx2,y+randomy2,5));
                    pts.add(x+randomx2);pts.add(y+randomy2);
                    double randomx3 = 50 + Math.random()*40;
                    double randomy3 = 242 + Math.random()*20;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx2,y+randomy2,x+randomx3,y+randomy3,5));
                    pts.add(x+randomx3);pts.add(y+randomy3);
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx3,y+randomy3,x+20,y+260,5));
                    pts.add(x+20);pts.add(y+260);
                    pts.add(x-50);pts.add(y+275);
                    Polygon p = new Polygon();
                    p.getPoints().addAll(pts);
                    mapshapes.add(makeCoastPolygon(southwest,p));           
                } 
                if (west!=null && !west.getTypeName().toLowerCase().contains("water"))
                {
                    //make a simple beach polygon
                    List<Double> pts = new ArrayList<>();
                    // Follows the left side upward, mirroring the east beach with control x
                    // between 20 and 60.
                    pts.add(x-50); pts.add(y+275);
                    pts.add(x+20); pts.add(y+260);
                    double randomx1 = 20 + Math.random()*40;
                    double randomy1 = 205 + Math.random()*50;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+20,y+260,x+randomx1,y+randomy1,5));
                    pts.add(x+randomx1);pts.add(y+randomy1);
                    double randomx2 = 20 + Math.random()*40;
                    double randomy2 = 145 + Math.random()*50;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx1,y+randomy1,x+randomx2,y+randomy2,5));
                    pts.add(x+randomx2);pts.add(y+randomy2);
                    double randomx3 = 20 + Math.random()*40;
                    double randomy3 = 86 + Math.random()*50;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx2,y+randomy2,x+randomx3,y+randomy3,5));
                    pts.add(x+randomx3);pts.add(y+randomy3);
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx3,y+randomy3,x+20,y+86,5));
                    pts.add(x+20);pts.add(y+86);
                    pts.add(x-50);pts.add(y+61);
                    Polygon p = new Polygon();
                    p.getPoints().addAll(pts);
                    mapshapes.add(makeCoastPolygon(west,p));           
                }    
                if (northwest!=null && !northwest.getTypeName().toLowerCase().contains("water"))
                {
                    //make a simple beach polygon
                    List<Double> pts = new ArrayList<>();
                    // Runs from the upper-left corner to the top vertex, mirroring the north-east
                    // beach.
                    pts.add(x-50); pts.add(y+61);
                    pts.add(x+20); pts.add(y+86);
                    double randomx1 = 30 + Math.random()*40;
                    double randomy1 = 65 + Math.random()*30;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+20,y+86,x+randomx1,y+randomy1,5));
                    pts.add(x+randomx1);pts.add(y+randomy1);
                    double randomx2 = 85 + Math.random()*40;
                    double randomy2 = 45 + Math.random()*30;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx1,y+randomy1,x+randomx2,y+randomy2,5));
                    pts.add(x+randomx2);pts.add(y+randomy2);
                    double randomx3 = 110 + Math.random()*40;
                    double randomy3 = 40 + Math.random()*30;
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx2,y+randomy2,x+randomx3,y+randomy3,5));
                    pts.add(x+randomx3);pts.add(y+randomy3);
                    pts.addAll(addExtraPointsBetweenTwoPoints(x+randomx3,y+randomy3,x+155,y+20,5));
                    pts.add(x+150);pts.add(y+20);
                    pts.add(x+150);pts.add(y-50);
                    Polygon p = new Polygon();
                    p.getPoints().addAll(pts);
                    mapshapes.add(makeCoastPolygon(northwest,p));           
                }   
            }
        }
        
        
    }
    
    /**
     * Colours a beach polygon to look like the land hex t. For type names that start with the
     * case-sensitive prefix "ISO ", the first matching lower-cased substring test picks a texture
     * name, with grass as the fallback; a name containing deciduous, forest and hills gets
     * deciduous_forest because that test comes first. Any other type is filled with its type's
     * background colour instead of an image. Both branches return a WORLD-level shape on the
     * ABOVE_WATER layer.
     */
    private static MapShape makeCoastPolygon(Terrain t, Polygon p) {
        p.setStrokeWidth(0);
        String texturename = "grass";
        if (t.getTypeName().startsWith("ISO "))
        {
            if (t.getTypeName().toLowerCase().contains("forest")&&t.getTypeName().toLowerCase().contains("deciduous"))
                texturename="deciduous_forest";
            else if (t.getTypeName().toLowerCase().contains("forest")&&t.getTypeName().toLowerCase().contains("evergreen"))
                texturename="evergreen_forest";
            else if (t.getTypeName().toLowerCase().contains("desert")&&t.getTypeName().toLowerCase().contains("rocky"))
                texturename="rocky_desert";
            else if (t.getTypeName().toLowerCase().contains("desert")&&t.getTypeName().toLowerCase().contains("sandy"))
                texturename="sandy_desert";
            else if (t.getTypeName().toLowerCase().contains("badlands"))
                texturename="badlands";
            else if (t.getTypeName().toLowerCase().contains("grassland"))
                texturename="grassland";
            else if (t.getTypeName().toLowerCase().contains("hills"))
                texturename="hills";
            else if (t.getTypeName().toLowerCase().contains("mountain"))
                texturename="mountain";
            else if (t.getTypeName().toLowerCase().contains("swamp"))
                texturename="swamp-no-trees";
            else if (t.getTypeName().toLowerCase().contains("volcano"))
                texturename="volcano";
           
            // Every texture name chosen above needs an entry in ALL_TEXTURES. If one is missing,
            // tt is null and getIcon throws.
            TextureType tt = TextureType.ALL_TEXTURES.get(texturename);
            Image fillicon = tt.getIcon();
            // With proportional set to false, the anchor is in absolute map units. The image
            // therefore repeats every 100 by 173 units from the map origin, and neighbouring beach
            // pieces share one continuous tiling.
            p.setFill(new ImagePattern(fillicon,0,0,100,173,false));
            MapShape ms = new MapShape(MapData.ViewLevel.WORLD,MapData.ViewLevel.WORLD,p,false,MapShape.StrokeType.SIMPLE,false,"coastline",true,true,true,true);
            ms.setMapLayer(MapData.Layer.ABOVE_WATER);
            ms.setFillTexture(TextureType.ALL_TEXTURES.get(tt.getType()));
            return ms;
        }
        else
        {
            p.setFill(t.getType().getBgColor());
            MapShape ms = new MapShape(MapData.ViewLevel.WORLD,MapData.ViewLevel.WORLD,p,false,MapShape.StrokeType.SIMPLE,false,"coastline",true,true,true,true);
            ms.setMapLayer(MapData.Layer.ABOVE_WATER);
            return ms;            
        }
    }

    /**
     * Returns count jittered points spaced along the line from the first point toward the second,
     * as a flat x,y list of 2*count values. Point i sits at fraction i/count, so the first is near
     * the start and the end point itself is never included; callers add it next. Each coordinate
     * moves up to one step either way. Example: from (0,0) to (50,100) with count 5, the steps are
     * 10 and 20, giving base points (0,0), (10,20), (20,40), (30,60) and (40,80), each within ±10
     * in x and ±20 in y.
     */
    private static List<Double> addExtraPointsBetweenTwoPoints(double priorx, double priory, double nextx, double nexty, int count) {
        List<Double> pts = new ArrayList<>();
        double maxadjx = (nextx-priorx)/count;
        double maxadjy = (nexty-priory)/count;
        for (int i=0; i<count; i++)
        {
            double adjx = ((Math.random()*maxadjx*2)-maxadjx);
            double adjy = ((Math.random()*maxadjy*2)-maxadjy);
           
            pts.add( priorx+ ((nextx-priorx) / count)*i+adjx);
            pts.add( priory+ ((nexty-priory) / count)*i + adjy );
        }
    
        return pts;
                    
    }
    
    /**
     * Uses the same neighbour offsets as getAnyLowerAdjTerrain but without the elevation test.
     * Results are keyed by "i,j" strings, which callers split on the comma and parse back into
     * coordinates. An interior hex yields six entries.
     */
    public static Map<String,Terrain> getAdjTerrain(Terrain[][] terrain, HexOrientation ho, int i, int j)
    {
        //only neighbors inside the map are returned, so edge hexes have fewer
        Map<String,Terrain> out = new HashMap<>(); 
        if (ho.equals(HexOrientation.ROWS))
        {    
            if (i>0)
               out.put((i-1)+","+j,terrain[i-1][j]);
            if (i+1<terrain.length)
                out.put((i+1)+","+j,terrain[i+1][j]);
            if (j%2==0)
            {

                if (i>0&&j>0)
                {
                    out.put((i-1)+","+(j-1),terrain[i-1][j-1]);
                }
                if (j>0)
                {
                    out.put((i)+","+(j-1),terrain[i][j-1]);
                }
                if (j+1<terrain[i].length)
                {
                    out.put((i)+","+(j+1),terrain[i][j+1]);
                }
                if (i>0&&j+1<terrain[i].length)
                {    
                    out.put((i-1)+","+(j+1),terrain[i-1][j+1]);
                }
            }
            else
            {
                if (j>0)
                {
                    out.put((i)+","+(j-1),terrain[i][j-1]);
                }
                if (i+1<terrain.length&&j>0)
                {
                    out.put((i+1)+","+(j-1),terrain[i+1][j-1]);
                }
                if (i+1<terrain.length&&j+1<terrain[i].length)
                {    
                    out.put((i+1)+","+(j+1),terrain[i+1][j+1]);
                }
                if (j+1<terrain[i].length)
                {
                    out.put((i)+","+(j+1),terrain[i][j+1]);
                }    
            }
        }
        else
        {
            if (j>0)
            {
                out.put((i)+","+(j-1),terrain[i][j-1]);
            }
            if (j+1<terrain[i].length)
            {
                out.put((i)+","+(j+1),terrain[i][j+1]);
            }
            if (i%2==0)
            {
                if (i>0&&j>0)
                {
                    out.put((i-1)+","+(j-1),terrain[i-1][j-1]);
                }
                if (i>0)
                {
                    out.put((i-1)+","+(j),terrain[i-1][j]);
                }
                if (i+1<terrain.length&&j>0)
                {
                    out.put((i+1)+","+(j-1),terrain[i+1][j-1]);
                }
                if (i+1<terrain.length)
                {    
                    out.put((i+1)+","+(j),terrain[i+1][j]);
                }
            }
            else
            {
                if (i>0)
                {
                    out.put((i-1)+","+(j),terrain[i-1][j]);
                }
                if (i>0&&j+1<terrain[i].length)
                {
                    out.put((i-1)+","+(j+1),terrain[i-1][j+1]);
                }
                if (i+1<terrain.length)
                {
                    out.put((i+1)+","+(j),terrain[i+1][j]);
                }
                if (i+1<terrain.length&&j+1<terrain[i].length)
                {    
                    out.put((i+1)+","+(j+1),terrain[i+1][j+1]);
                }    
            }
            
        }
        return out;
    }
    
    /*
    * Direction keys of the returned map.
    *
    * COLUMNS (flat top hexes):
    *   0
    * 5   1
    *   X
    * 4   2
    *   3
    *
    * ROWS (pointy top hexes):
    * 0 northeast, 1 east, 2 southeast, 3 southwest, 4 west, 5 northwest
    */     
    
    //based on terrain array orientation and neighbor orientation for hex rendering (flat vs pointy)
    public static Map<Integer,Terrain> getAdjTerrainByDirections(Terrain[][] terrain, HexOrientation ho, int i, int j)
    {
        //only neighbors inside the map are returned, so edge hexes have fewer
        Map<Integer,Terrain> out = new HashMap<>(); 
        // Returns the same neighbours as getAdjTerrain, keyed by direction number from the diagram
        // above. Example for COLUMNS: even column 2, row 4 sits at y = 1200, and column 1, row 3
        // sits at 3*300 + 150 = 1050. That makes column 1, row 3 the upper-left neighbour,
        // numbered 5. For an odd column, the same slot is column i-1, row j.
        if (ho.equals(HexOrientation.ROWS))
        {    
            if (i>0)
               out.put(4,terrain[i-1][j]);
            if (i+1<terrain.length)
                out.put(1,terrain[i+1][j]);
            if (j%2==0)
            {

                if (i>0&&j>0)
                {
                    out.put(5,terrain[i-1][j-1]);
                }
                if (j>0)
                {
                    out.put(0,terrain[i][j-1]);
                }
                if (j+1<terrain[i].length)
                {
                    out.put(2,terrain[i][j+1]);
                }
                if (i>0&&j+1<terrain[i].length)
                {    
                    out.put(3,terrain[i-1][j+1]);
                }
            }
            else
            {
                if (j>0)
                {
                    out.put(5,terrain[i][j-1]);
                }
                if (i+1<terrain.length&&j>0)
                {
                    out.put(0,terrain[i+1][j-1]);
                }
                if (i+1<terrain.length&&j+1<terrain[i].length)
                {    
                    out.put(2,terrain[i+1][j+1]);
                }
                if (j+1<terrain[i].length)
                {
                    out.put(3,terrain[i][j+1]);
                }    
            }
        }
        else
        {
            if (j>0)
            {
                out.put(0,terrain[i][j-1]);
            }
            if (j+1<terrain[i].length)
            {
                out.put(3,terrain[i][j+1]);
            }
            if (i%2==0)
            {
                if (i>0&&j>0)
                {
                    out.put(5,terrain[i-1][j-1]);
                }
                if (i>0)
                {
                    out.put(4,terrain[i-1][j]);
                }
                if (i+1<terrain.length&&j>0)
                {
                    out.put(1,terrain[i+1][j-1]);
                }
                if (i+1<terrain.length)
                {    
                    out.put(2,terrain[i+1][j]);
                }
            }
            else
            {
                if (i>0)
                {
                    out.put(5,terrain[i-1][j]);
                }
                if (i>0&&j+1<terrain[i].length)
                {
                    out.put(4,terrain[i-1][j+1]);
                }
                if (i+1<terrain.length)
                {
                    out.put(1,terrain[i+1][j]);
                }
                if (i+1<terrain.length&&j+1<terrain[i].length)
                {    
                    out.put(2,terrain[i+1][j+1]);
                }    
            }
            
        }
        return out;
    }
    
    /**
     * Places numbertoadd empires. Each one is a capital city with a translucent coloured
     * territory, followed by five rounds that each try to place a settlement or resource feature
     * on the territory's edge. A capital candidate must be a random non-border land hex whose
     * own-plus-neighbour sums have Crops + Animals above 400 and Lumber + Metals + Rock above 300.
     * Up to 1000 rejected candidates are tolerated. Features are appended to the caller's features
     * list and overlay polygons to shapes.
     */
    public static void addEmpires(Terrain[][] terrain, HexOrientation ho, List<Feature>features,List<MapShape>shapes,int numbertoadd)
    {
        int numempirescount = 0;
        // Eight colours used in turn, so the ninth empire reuses the first colour.
        Color[] colors = {Color.CORAL, Color.CORNSILK, Color.CRIMSON, Color.DARKGRAY, Color.DARKMAGENTA, Color.FIREBRICK, Color.FLORALWHITE, Color.LIME};
        int fails=0;
        Map<String,Terrain> allEmpiresTerrain = new HashMap<>();
        
        while (numempirescount<numbertoadd && fails<1000)
        {
            Color empirecolor = colors[numempirescount % colors.length];
            Map<String,Terrain> empireTerrain = new HashMap<>();
        
            // Gives values from 1 to length-2, so the border rows and columns never hold a
            // capital. x is picked first so that y can use that column's length.
            int x = (int)(Math.random()*(terrain.length-2))+1;
            int y = (int)(Math.random()*(terrain[x].length-2))+1;
            // Only the capital hex is checked against earlier empires. Growth never consults
            // allEmpiresTerrain, so territories and overlays of different empires can overlap.
            if (allEmpiresTerrain.containsKey(x+","+y))
            {
                fails++;
                continue; //don't add any new in case they might put a city directly on top of another city
            } 
            if (terrain[x][y].getTypeName().toLowerCase().contains("water"))
            {
                fails++;
                continue;
            }
            Map<String,Integer>resourcessum = getAdjacentResourcesSum(terrain,ho,x,y);
            // Only Crops is checked for null. Animals, Lumber, Metals and Rock are unboxed
            // directly, so they must be present whenever Crops is.
            if (resourcessum.get("Crops") != null && resourcessum.get("Crops")+resourcessum.get("Animals")>400 && resourcessum.get("Lumber")+resourcessum.get("Metals")+resourcessum.get("Rock")>300)
            {
                Feature city = new Feature("Settlement Isometric City 1A",true,false,false,false,0.,null,50.,-1.,null,"",true,true,true,true);
                // Hex centre in pixels. For COLUMNS at x = 3, y = 2: 3*346*3/4 + 173 = 778 + 173 =
                // 951, and 2*300 + 150 + 150 = 900, where one 150 is the odd-column shift.
                double locx = x*346*3/4 + 173;
                double locy = y*300 + (x%2==0?0:150) + 150;
                if (ho==HexOrientation.ROWS)
                {
                    locx = x*300+(y%2==0 ? 0 : 150) + 150;
                    locy = y * 346*3/4 + 173;
                }
                System.out.println("loc:"+locx+","+locy+" crops:"+resourcessum.get("Crops")+" animals:"+resourcessum.get("Animals"));
                city.setLocation(MapData.ViewLevel.WORLD,new Point2D(locx,locy));
                features.add(city);
                numempirescount++; //only incremented if somewhere found that is good enough for a city
                
                
                //empire addition
                //add starting city hex to the empire
                empireTerrain.put(x+","+y,terrain[x][y]);
                // The capital is put in the territory before growth, so growEmpire never draws an
                // overlay on it. Growth depth 2 reaches up to three rings out; see growEmpire.
                growEmpire(terrain,ho,shapes,empireTerrain,x,y,2,empirecolor);
                
                //find town or city loc
                //loop through amount to generate
                for (int i=0; i<5; i++)
                {
                    // These start fresh each round. The callee receives copies of the values, so
                    // each of the five rounds gets its own ten tries.
                    boolean foundcity = false;
                     int foundcityfails = 0;
                    
                    addCityTownVillageToEmpire(terrain, ho, features, shapes, empireTerrain, x, y, foundcity, foundcityfails,empirecolor,-1,-1);
                }
            } 
            else
            {
                fails++;
            }
            // Merged after every candidate. For a rejected candidate empireTerrain is still empty,
            // so nothing is added.
            for (String key: empireTerrain.keySet())
            {
                allEmpiresTerrain.put(key, empireTerrain.get(key));
            }
        }
        System.out.println("addCities:"+numempirescount+":"+fails);
    }

    /**
     * Makes up to 10 tries to place one feature on a random land hex at the empire's current edge,
     * never on (excludex, excludey). A candidate needs neighbourhood sums with Crops + Animals
     * above 300 and Lumber + Metals + Rock above 100. The branches below then choose the feature;
     * some grow the empire, and some start a nested search first. foundcity and foundcityfails are
     * parameters so that the nested search continues from the caller's fail count.
     */
    private static void addCityTownVillageToEmpire(Terrain[][] terrain, HexOrientation ho, List<Feature> features, List<MapShape> shapes, Map<String, Terrain> empireTerrain, int x, int y, boolean foundcity, int foundcityfails, Color empirecolor,int excludex,int excludey)
    {
        while (!foundcity && foundcityfails<10)
        {
            // Recomputed on every try, because growth in an earlier try or in a nested call can
            // move the edge. The empire must have at least one edge hex, or the random index into
            // the empty key array below is out of range.
            Map<String,Terrain>edgeTerrain = computeEdgeTerrain(terrain,ho,empireTerrain);
            String k = (String)edgeTerrain.keySet().toArray()[(int)(edgeTerrain.size()*Math.random())]; //pick random edge:
            String[] loc = k.split(",");
            int cx = Integer.parseInt(loc[0]);
            int cy = Integer.parseInt(loc[1]);
            // A water edge hex and the excluded hex each use up one of the ten tries.
            if (terrain[cx][cy].getTypeName().toLowerCase().contains("water") || (cx==excludex && cy==excludey))
            {
                foundcityfails++;
                continue;
            }
            Map<String,Integer>resourcessum = getAdjacentResourcesSum(terrain,ho,cx,cy);
            if (resourcessum.get("Crops") != null && resourcessum.get("Crops")+resourcessum.get("Animals")>300 && resourcessum.get("Lumber")+resourcessum.get("Metals")+resourcessum.get("Rock")>100)
            {
                // This village is the default when no branch below replaces it. That happens when
                // Metals and Rock are both at most 50, Lumber is at most 150, and Lumber + Metals
                // + Rock is at most 200; in that case the empire does not grow.
                Feature city2 = new Feature("Settlement Isometric Village 1A",true,false,false,false,0.,null,50.,-1.,null,"",true,true,true,true);
                if (resourcessum.get("Metals")<=50 && resourcessum.get("Rock")<=50) //if too much metals or rock then add a mine instead
                { 
                    if (resourcessum.get("Lumber")>150) //lots of lumber: add a lumber resource and look for another spot
                    {    
                        city2 = new Feature("Resource Wood",true,false,false,false,0.,null,50.,-1.,null,"",true,true,true,true);
                        System.out.println("timber!"+resourcessum.get("Lumber"));
                        // The nested search excludes only this hex and inherits foundcity false
                        // and the current fail count, so it gets the tries that remain out of ten.
                        // Its feature, if any, is added before this wood feature.
                        addCityTownVillageToEmpire(terrain, ho, features, shapes, empireTerrain, x, y, foundcity, foundcityfails,empirecolor,cx,cy);
                    }    
                    else if (resourcessum.get("Lumber")+resourcessum.get("Metals")+resourcessum.get("Rock")>300)
                    {
                        city2 = new Feature("Settlement Isometric City 1A",true,false,false,false,0.,null,50.,-1.,null,"",true,true,true,true);
                        // A sum above 300 upgrades to a city and grows with depth 1, which reaches
                        // up to two rings around it.
                        growEmpire(terrain,ho,shapes,empireTerrain,cx,cy,1,empirecolor);
                    }
                    else if (resourcessum.get("Lumber")+resourcessum.get("Metals")+resourcessum.get("Rock")>200)
                    {
                        city2 = new Feature("Settlement Isometric Village 1A",true,false,false,false,0.,null,50.,-1.,null,"",true,true,true,true);
                        // Depth 2 reaches up to three rings, one ring further than the city branch
                        // above.
                        growEmpire(terrain,ho,shapes,empireTerrain,cx,cy,2,empirecolor);
                    }
                }    
                else
                {
                    // Either Metals or Rock above 50 gives a mine, followed by a nested search as
                    // in the wood case. For example, Metals 60 and Rock 10 takes this branch
                    // whatever the Lumber value is.
                    city2 = new Feature("Resource Isometric Mine 1A",true,false,false,false,0.,null,50.,-1.,null,"",true,true,true,true);
                    System.out.println("mine!"+resourcessum.get("Metals")+":"+resourcessum.get("Rock"));
                    addCityTownVillageToEmpire(terrain, ho, features, shapes, empireTerrain, x, y, foundcity, foundcityfails,empirecolor,cx,cy);
                }
                // Hex centre, using the same formulas as the capital in addEmpires.
                double locx2 = cx*346*3/4 + 173;    
                double locy2 = cy*300 + (cx%2==0?0:150) + 150;
                if (ho==HexOrientation.ROWS)
                {
                    locx2 = cx*300+(cy%2==0 ? 0 : 150)+ 150;
                    locy2 = cy * 346*3/4 + 173;
                }
                city2.setLocation(MapData.ViewLevel.WORLD,new Point2D(locx2,locy2));
                features.add(city2);
                // Ends this search. Any nested search started above kept its own loop state.
                foundcity=true;
            }
            else
                foundcityfails++;
        }
    }

    /**
     * Returns the empire hexes that have at least one in-grid neighbour outside the empire.
     * Membership is tested with containsValue on the Terrain objects rather than by coordinate
     * key, so the result depends on how Terrain defines equality, and each neighbour check scans
     * the whole map. A hex whose neighbours are all off the grid or inside the empire is not an
     * edge.
     */
    private static Map<String, Terrain> computeEdgeTerrain(Terrain[][] terrain, HexOrientation ho, Map<String, Terrain> empireTerrain) {
        Map<String,Terrain>edgeTerrain = new HashMap<>();
        for (String key:empireTerrain.keySet())
        {
            Terrain t = empireTerrain.get(key);
            //an empire hex is an edge if any neighbor is outside the empire
            String[]coords = key.split(",");
            Integer x = Integer.parseInt(coords[0]);
            Integer y = Integer.parseInt(coords[1]);
            Map<String,Terrain> adjterrainmap = getAdjTerrain(terrain,ho,x,y);
            for (String adjterrainkey:adjterrainmap.keySet())
            {
                Terrain adjterrain = adjterrainmap.get(adjterrainkey);
                if (!empireTerrain.containsValue(adjterrain)) //edge
                    edgeTerrain.put(key,t);
            }
        }
        return edgeTerrain;                    
    }
    
    
    
    /**
     * Adds each neighbour of (ix, iy) that has a Crops entry to empireTerrain. For any such
     * neighbour not already present, it draws a hex in the empire colour at alpha .25. It then
     * recurses from each of those neighbours with empiregrowsize - 1 while empiregrowsize is above
     * 0. Neighbours are still added at depth 0, so depth 2 covers up to three rings: the first at
     * 2, the second at 1 and the third at 0. Neighbours without Crops are neither added nor passed
     * through, so growth stops at them.
     */
    private static void growEmpire(Terrain[][] terrain, HexOrientation ho, List<MapShape> shapes,Map<String,Terrain> empireTerrain, int ix, int iy, int empiregrowsize,Color empirecolor) 
    {
        Map<String,Terrain> t = getAdjTerrain(terrain,ho,ix,iy);
        for (String key:t.keySet())
        {
            Terrain t1 = t.get(key);
            
            //empires only grow into hexes with crops
            if (t1.getResources().get("Crops")==null)
                continue;
            
            String[]coords = key.split(",");
            
            Integer x = Integer.parseInt(coords[0]);
            Integer y = Integer.parseInt(coords[1]);
            // Hexes already in the territory get no second overlay, though the recursion below
            // still runs through them.
            if (!empireTerrain.containsKey(key))
            {
               //make a polygon
                Polygon p = new Polygon();

                if(ho == HexOrientation.ROWS)
                {
                    // Pointy-top outline, 300 wide and 346 tall: the top centre, the right side
                    // from 86 to 260, the bottom centre, then the left side.
                    double hexx = x*300+(y%2==0 ? 0 : 150);
                    double hexy = y * 346*3/4;
                    p.getPoints().add(hexx+150);
                    p.getPoints().add(hexy);
                    p.getPoints().add(hexx+300);
                    p.getPoints().add(hexy+86);
                    p.getPoints().add(hexx+300);
                    p.getPoints().add(hexy+260);
                    p.getPoints().add(hexx+150);
                    p.getPoints().add(hexy+346);
                    p.getPoints().add(hexx);
                    p.getPoints().add(hexy+260);
                    p.getPoints().add(hexx);
                    p.getPoints().add(hexy+86);
                }
                else
                {
                    // Flat-top outline, 346 wide and 300 tall: top and bottom edges from 86 to
                    // 260, with side points at half height, 150.
                    double hexx = x.intValue()*(346.0 * 3.0 / 4.0);
                    double hexy = y*300 + (x%2==0?0:150);
                    p.getPoints().add(hexx+86);
                    p.getPoints().add(hexy);
                    p.getPoints().add(hexx+260);
                    p.getPoints().add(hexy);
                    p.getPoints().add(hexx+346);
                    p.getPoints().add(hexy+150);
                    p.getPoints().add(hexx+260);
                    p.getPoints().add(hexy+300);
                    p.getPoints().add(hexx+86);
                    p.getPoints().add(hexy+300);
                    p.getPoints().add(hexx);
                    p.getPoints().add(hexy+150);
                }    
                p.setStrokeWidth(0);
                // Keeps the empire's RGB but sets alpha to .25, so the terrain underneath stays
                // visible.
                Color c = new Color(empirecolor.getRed(),empirecolor.getGreen(),empirecolor.getBlue(),.25);
                p.setFill(c);
                //translucent empire overlay for this hex
                MapShape ms = new MapShape(MapData.ViewLevel.WORLD,MapData.ViewLevel.WORLD,p,false,MapShape.StrokeType.SIMPLE,false,"river",true,true,true,true);
                ms.setMapLayer(MapData.Layer.ABOVE_TERRAIN);
                shapes.add(ms);
            }    
            // Runs for existing keys as well, storing the same neighbour Terrain again.
            empireTerrain.put(key, t1);
            //grow empire out more
            if (empiregrowsize>0)
                growEmpire(terrain,ho,shapes,empireTerrain,Integer.parseInt(coords[0]),Integer.parseInt(coords[1]),empiregrowsize-1,empirecolor);   
        }
    }
    
    /**
     * Places up to numbertoadd standalone settlements, sized by the Crops + Animals sum over a hex
     * and its neighbours. Above 300 gives a city, above 200 a town and above 100 a village;
     * anything lower counts as a fail. For example, a sum of 250 gives a town. Candidates are
     * random non-border, non-water hexes, and no hex is marked as taken, so two features can share
     * a location. The loop ends after numbertoadd placements or 1000 fails.
     */
    public static List<Feature> addCities(Terrain[][] terrain, HexOrientation ho, int numbertoadd)
    {
        List<Feature>features = new ArrayList<>();
        int count=0;
        int fails=0;
        while (count<numbertoadd && fails<1000)
        {
            int x = (int)(Math.random()*(terrain.length-2))+1;
            int y = (int)(Math.random()*(terrain[x].length-2))+1;
            if (terrain[x][y].getTypeName().toLowerCase().contains("water"))
            {
                fails++;
                continue;
            }
            Map<String,Integer>resourcessum = getAdjacentResourcesSum(terrain,ho,x,y);
            // Both Crops and Animals must appear in the sums. A hex lacking either one misses all
            // three tiers and is counted as a fail.
            if (resourcessum.get("Crops") != null && resourcessum.get("Animals") != null && resourcessum.get("Crops")+resourcessum.get("Animals")>300)
            {
                Feature city = new Feature("Settlement Isometric City 1A",true,false,false,false,0.,null,50.,-1.,null,"",true,true,true,true);
                // Hex centre, with axes swapped for ROWS.
                double locx = x*346*3/4 + 173;
                double locy = y*300 + (x%2==0?0:150) + 150;
                if (ho==HexOrientation.ROWS)
                {
                    locx = x*300+(y%2==0 ? 0 : 150) + 150;
                    locy = y * 346*3/4 + 173;
                }
                
                System.out.println("loc:"+locx+","+locy+" crops:"+resourcessum.get("Crops")+" animals:"+resourcessum.get("Animals"));
                city.setLocation(MapData.ViewLevel.WORLD,new Point2D(locx,locy));
                features.add(city);
                count++;
            }    
            else if (resourcessum.get("Crops") != null && resourcessum.get("Animals") != null && resourcessum.get("Crops")+resourcessum.get("Animals")>200)
            {
                Feature city = new Feature("Settlement Isometric Town 1A",true,false,false,false,0.,null,50.,-1.,null,"",true,true,true,true);
                double locx = x*346*3/4 + 173;
                double locy = y*300 + (x%2==0?0:150) + 150;
                if (ho==HexOrientation.ROWS)
                {
                    locx = x*300+(y%2==0 ? 0 : 150) + 150;
                    locy = y * 346*3/4 + 173;
                }
                
                System.out.println("loc:"+locx+","+locy+" crops:"+resourcessum.get("Crops")+" animals:"+resourcessum.get("Animals"));
                city.setLocation(MapData.ViewLevel.WORLD,new Point2D(locx,locy));
                features.add(city);
                count++;
            }
            else if (resourcessum.get("Crops") != null && resourcessum.get("Animals") != null && resourcessum.get("Crops")+resourcessum.get("Animals")>100)
            {
                Feature city = new Feature("Settlement Isometric Village 1A",true,false,false,false,0.,null,50.,-1.,null,"",true,true,true,true);
                double locx = x*346*3/4 + 173;
                double locy = y*300 + (x%2==0?0:150) + 150;
                if (ho==HexOrientation.ROWS)
                {
                    locx = x*300+(y%2==0 ? 0 : 150) + 150;
                    locy = y * 346*3/4 + 173;
                }
                
                System.out.println("loc:"+locx+","+locy+" crops:"+resourcessum.get("Crops")+" animals:"+resourcessum.get("Animals"));
                city.setLocation(MapData.ViewLevel.WORLD,new Point2D(locx,locy));
                features.add(city);
                count++;
            }    
            else
                fails++;
        }
        System.out.println("addCities:"+count+":"+fails);
        return features;
    }
    
    /**
     * Sums each of hex (i,j)'s own resource keys over the hex and its in-grid neighbours. Keys the
     * centre lacks never appear, and a neighbour lacking a key adds nothing for it. Example: a
     * centre with Crops 60 and Animals 20, and six neighbours with Crops 50 and no Animals, gives
     * Crops 360 and Animals 20.
     */
    public static Map<String,Integer> getAdjacentResourcesSum(Terrain[][] terrain, HexOrientation ho, int i, int j)
    {
        Map<String,Integer>resources = new HashMap<>();
        for (String key:terrain[i][j].getResources().keySet())
        {
            resources.put(key,terrain[i][j].getResources().get(key)); //initalize resources to region values
        }

        Map<String,Terrain> adjTerrain = getAdjTerrain(terrain, ho, i, j);
        for (Terrain t:adjTerrain.values())
        {
            for (String key:terrain[i][j].getResources().keySet())
            {
                Integer d1 = resources.get(key);
                Integer d2 = t.getResources().get(key);
                if (d1!=null&&d2!=null)
                    resources.put(key, (d1+d2));
            }
            
        }
        return resources;
    }

    //adjusts elevations toward those of neighboring hexes, visiting hexes in random order
    public static void setElevations(Terrain[][] terrain, HexOrientation ho) //ho.columns for now
    { 
        //random keys give a random visiting order
        Map<String,Terrain>terrainmap = new TreeMap<>();
        // The TreeMap sorts its keys as strings, so iteration follows the random prefix and the i
        // and j parts are parsed back out afterwards. Elevations change in place, so mountain
        // hexes visited later see values that earlier visits have already raised. Only a COLUMNS
        // branch exists, so for ROWS the loop changes nothing.
        for (int i=0; i<terrain.length; i++)
        {
            for (int j=0; j<terrain[i].length; j++)
            {
                // The coordinates in the key keep every key unique even if two random numbers are
                // equal, so no hex is dropped.
                terrainmap.put(Math.random()+" "+i+" "+j,terrain[i][j]);
                
            }
            
        }
        for (String k : terrainmap.keySet())
        {
            // Field 0 is the random prefix, and fields 1 and 2 are i and j.
            String[] vals = k.split(" ");
            int i = Integer.parseInt(vals[1]);
            int j = Integer.parseInt(vals[2]);
            Terrain t = terrainmap.get(k);
            
            //adjust by up to 10% per surrounding hex
            if (ho.equals(HexOrientation.COLUMNS))
            {
                //6 directions adjacent to this tile
                if (j>0)
                {
                    // These are the same six offsets as the COLUMNS case of getAdjTerrain, each
                    // checked against the grid bounds before use.
                    Terrain north = terrain[i][j-1];
                    adjustTerrainElevation(t,north);
                }    
                if (j+1<terrain[i].length)
                {
                    Terrain south = terrain[i][j+1];
                    adjustTerrainElevation(t,south);
                }    
                if (i%2==0) //alternating columns
                {
                    if (i>0&&j>0)
                    {
                        Terrain northwest = terrain[i-1][j-1];
                        adjustTerrainElevation(t,northwest);
                    }
                    if (i>0)
                    {
                        Terrain southwest = terrain[i-1][j];
                        adjustTerrainElevation(t,southwest);
                    }
                    if (i+1<terrain.length&&j>0)
                    {
                        Terrain northeast = terrain[i+1][j-1];
                        adjustTerrainElevation(t,northeast);
                    }
                    if (i+1<terrain.length)
                    {    
                        Terrain southeast = terrain[i+1][j];
                        adjustTerrainElevation(t,southeast);
                    }
                }
                else //non alternating columns
                {
                    if (i>0)
                    {
                        Terrain northwest = terrain[i-1][j];
                        adjustTerrainElevation(t,northwest);
                    }
                    if (i>0&&j+1<terrain[i].length)
                    {
                        Terrain southwest = terrain[i-1][j+1];
                        adjustTerrainElevation(t,southwest);
                    }
                    if (i+1<terrain.length)
                    {
                        Terrain northeast = terrain[i+1][j];
                        adjustTerrainElevation(t,northeast);
                    }
                    if (i+1<terrain.length&&j+1<terrain[i].length)
                    {    
                        Terrain southeast = terrain[i+1][j+1];
                        adjustTerrainElevation(t,southeast);
                    }    
                }
            }    
        }    
        
    }
            
    /**
     * Changes only t, and only by a random fraction of a reference value. A mountain rises only
     * next to another mountain: first by up to 10% of that neighbour's current elevation, then,
     * unless its name contains forest, by up to 10% of its own new value. Other land moves toward
     * the neighbour by a random tenth of the gap between their types' base elevations, not their
     * current ones.
     */
    public static void adjustTerrainElevation(Terrain t, Terrain adjacentt)
    {
        if(adjacentt.getTypeName().toLowerCase().contains("water"))
            return; //water neighbors don't change elevation
        
        // A mountain next to any land that is not mountain stays unchanged.
        if (t.getTypeName().toLowerCase().contains("mountain"))
        {
            if (adjacentt.getTypeName().toLowerCase().contains("mountain"))
            {    
                // The int cast truncates, so small gains are lost: a neighbour at elevation 8 adds
                // at most 0.
                t.setElevation( t.getElevation()+(int)(adjacentt.getElevation()*.1*Math.random()));
                //mountains get taller
                if (!t.getTypeName().toLowerCase().contains("forest"))
                    t.setElevation(t.getElevation()+(int)(t.getElevation()*.1*Math.random()));
            }    
        }
        else 
        {
            // Example: type elevations of 100 and 40 give 60 * .1 * random, which is 0 to 5 after
            // truncation, subtracted from t. When t's type is the lower one the difference is
            // negative, so t rises. Because base elevations are used, repeated calls keep moving t
            // in the same direction rather than settling.
            int difference = (int)((t.getType().getElevation() - adjacentt.getType().getElevation())*.1*Math.random());
            t.setElevation( t.getElevation()-difference);
        }
    }        
}
