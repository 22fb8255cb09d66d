/*
 * Generates a tower battlemat in which each drawn level of the tower is its own square room, laid
 * out left to right in a grid of cells that wraps to a new row after a set number of levels.
 * Levels run from the roof, one above the "levels above" count, down to the deepest basement, with
 * level 0 skipped. Each level gets an outer cell room, an inset floor room and a stair feature
 * partly enclosed by a wall path, always in the same corner. Level 1 also gets an outside door,
 * and levels below the roof are furnished by their "levelType" option through the room-building
 * and feature-placing helpers of BattlematDataGenerator. Every placement receives one shared set
 * of bounding boxes, results are appended to the caller's shapes and features lists, and the
 * terrain grid is enlarged at the end when the cells reach past it.
 */
package com.obvibex.ographer.generator.battlemat;

import static com.obvibex.ographer.generator.battlemat.BattlematDataGenerator.checkAndPlaceFeature;
import static com.obvibex.ographer.generator.battlemat.BattlematDataGenerator.isIntersect;
import static com.obvibex.ographer.generator.battlemat.BattlematDataGenerator.makeRoom;
import static com.obvibex.ographer.generator.battlemat.BattlematDataGenerator.placeFeature;

import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;

/**
 * Has no fields; the static method keeps all its working state in locals, so separate calls share
 * only the lists and grid they are handed.
 */
public class Tower {

    /**
     * Appends room shapes to shapes and features to features, and returns either the same terrain
     * array or a larger all-Blank replacement. The int casts unbox Integer values, so "levels
     * wrap", "levels above", "levels below" and "level width" must be present and hold Integers,
     * or the cast fails; a missing "stair location" fails at its contains call. terrain needs at
     * least one row because terrain[0] is read at the end.
     */
    public static Terrain[][] generateTower(Terrain[][] terrain, List<MapShape> shapes, List<Feature> features, MapLayer featureLayer, MapLayer shapelayer, Map<String, Object> options) {
        Polygon poly = new Polygon();

        // A fixed 20 by 20 square base room with a Forest Floor fill is laid first, whatever the
        // level count, and the level cells are drawn from the same origin.
        shapes.add(makeRoom(0,0,20,20,"Rock Dark", 0.0,"Forest Floor",shapelayer));

        // Wood finish appended to the door, wood bed, table, chair, desk, wardrobe and bookcase
        // names below: Walnut under 0.33, Weathered from 0.33 to under 0.66, otherwise Pine,
        // roughly one chance in three each.
        String furniture = "Pine";
        double type = Math.random();
        if( type < 0.33) {
            furniture = "Walnut";
        } else if (type < 0.66){
            furniture = "Weathered";
        }

        // One random number picks the floor texture for every inner room and the barracks side
        // rooms: Cobblestone Dark under 0.2 (20%), then Cobblestone, Wood and Wood Dark at 15%
        // each, Wood Light from 0.65 to under 0.85 (20%), and the Cobblestone Light default for
        // the last 15%.
        String mainfloor = "Cobblestone Light";
        type = Math.random();
        if( type < 0.2) {
            mainfloor = "Cobblestone Dark";
        } else if (type < 0.35){
            mainfloor = "Cobblestone";
        } else if (type < 0.50){
            mainfloor = "Wood";
        } else if (type < 0.65){
            mainfloor = "Wood Dark";
        } else if (type < 0.85){
            mainfloor = "Wood Light";
        }

        double breakpoint = Math.random();double parts = 1 + Math.random()*3;

        // Created once for the whole tower, not per level; the stair boxes are added to it
        // directly, and isIntersect and every placement helper call on every level receive it.
        Set<Rectangle> featureBoundingBoxes = new HashSet<>();

        boolean complete = false;
        // x and y are the column and row of the grid cell for the level being drawn, starting at
        // the top-left cell.
        int x=0,y=0,level = 0;

        // With "levels wrap" at 3, levels fill cells (0,0), (1,0), (2,0), then (0,1) and onward.
        int wrapLevels = (int)options.get("levels wrap");
        // Level numbers count down from here: with "levels above" 2 the roof is level 3, then 2, 1
        // (ground), then -1, -2 and so on; roof keeps that first number so the roof pass can be
        // recognised.
        level = (int)options.get("levels above") + 1;
        int roof = level;
        int bottomLevel = (int)options.get("levels below");
        int levelWidth = (int)options.get("level width");
        String purpose = (String) options.get("purpose");
        String stairLoc = (String) options.get("stair location");
        // Stair coordinates are measured from the cell's corner. The inner room starts 3 squares
        // in, so 4 is one square inside its top or left edge; "Lower" or "Right" gives 3 +
        // levelWidth - 1, one square inside the far edge, for example 8 against a room edge at 9
        // when levelWidth is 6.
        double stairLocX = 4, stairLocY = 4;
        if(stairLoc.contains("Lower")) {
            stairLocY = 3+levelWidth-1;
        }
        if(stairLoc.contains("Right")) {
            stairLocX = 3+levelWidth-1;
        }
        // Rotation follows the corner: upper left 270, upper right 0, lower right 90, lower left
        // 180. The test against 5 only separates the far side when 3 + levelWidth - 1 exceeds 5,
        // that is for levelWidth 4 or more; at levelWidth 3 a Lower or Right stair keeps the
        // upper-left rotation.
        double stairRotate = 270;
        if(stairLocX > 5 && stairLocY > 5) {
            stairRotate = 90;
        } else if (stairLocX > 5){
            stairRotate = 0;
        } else if (stairLocY > 5) {
            stairRotate = 180;
        }

        // Highest column and row reached, turned into grid-square extents after the loop to size
        // the terrain grid.
        int maxX = 0, maxY = 0;
        // One pass per level from the roof downward; each drawing pass ends by stepping one cell
        // right and one level down.
        while(!complete) {
            // The wrap check runs before anything is drawn, so a row never holds more than "levels
            // wrap" cells. With a value of 0 or less, y also advances before the first level, so
            // each level gets its own row starting at row 1.
            if(x >= wrapLevels){y++; x = 0;}
            if(x > maxX) {
                maxX = x;
            }
            if(y > maxY) {
                maxY = y;
            }


            String texture = null;
            // Outer cell fill: Forest Floor on the ground level, Cobblestone below ground, and
            // null above ground.
            if (level == 1) {
                texture = "Forest Floor";
            }
            // Level 0 only steps the counter. The completion test here ends the loop when no
            // levels below remain; otherwise the test after x++ ends the loop.
            if (level == 0) {
                level--;
                if(level < -bottomLevel) {
                    complete = true;
                }
                continue;
            } else if (level < 0) {
                //Below ground
                texture = "Cobblestone";
            }

            // Outer cell of levelWidth + 6 squares per side; with levelWidth 4 and x = 1 it spans
            // 10 to 20 across.
            poly = new Polygon();
            shapes.add(makeRoom(x * (levelWidth + 6), y * (levelWidth + 6), (x + 1) * (levelWidth + 6), (y + 1) * (levelWidth + 6), "Rock Dark", 0.0, texture, shapelayer));
            if (texture == null) {
                poly.setFill(Color.LIGHTBLUE);
            }//Above ground

            poly = new Polygon();
            // The inner room is inset 3 squares on every side, leaving exactly levelWidth squares:
            // for x = 1 and levelWidth 4, roomLeft is 13 and roomRight 17.
            double roomLeft = x*(levelWidth+6)+3, roomTop = y*(levelWidth+6)+3, roomRight = (x+1)*(levelWidth+6)-3, roomBottom = (y+1)*(levelWidth+6)-3;
            shapes.add(makeRoom(roomLeft, roomTop, roomRight, roomBottom, "Rock Dark", 0.15,mainfloor,shapelayer));

            // The stair feature goes on shapelayer, while the later features all use featureLayer;
            // its rotation is the same on every level.
            Feature stair = new Feature("Battlemat/Stairs Stone Spiral Square", false, false, false, false, null, stairRotate, null, -1, -1, false, false, null, "stair", false, false, false, false, shapelayer);
            // Feature positions are grid coordinates multiplied by 300, so one grid square is 300
            // units; the stair sits on the grid point (stairLocX, stairLocY) of this cell.
            stair.setLocation(ViewLevel.BATTLEMAT, new Point2D((x * (levelWidth+6) + stairLocX) * 300, (y * (levelWidth+6) + stairLocY) * 300));
            features.add(stair);

            // Wall drawn as one open polyline over the 2 by 2 block centred on the stair point.
            // For rotation 0 it runs from the left edge midpoint up, across the top, down the
            // whole right side and half way back along the bottom, leaving the lower-left
            // quarter's outer edges open. The other branches turn this pattern by their angle, so
            // the open quarter is upper left for 90, upper right for 180 and lower right for 270,
            // in each case facing the middle of the room.
            Path path = new Path();
            if(stairRotate == 0) {
                path.getElements().add(new MoveTo((x * (levelWidth+6) + stairLocX-1) * 300, (y * (levelWidth+6) + stairLocY) * 300));
                path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX-1) * 300, (y * (levelWidth+6) + stairLocY-1) * 300));
                path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX+1) * 300, (y * (levelWidth+6) + stairLocY-1) * 300));
                path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX+1) * 300, (y * (levelWidth+6) + stairLocY+1) * 300));
                path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX) * 300, (y * (levelWidth+6) + stairLocY+1) * 300));
            } else if(stairRotate == 90) {
                path.getElements().add(new MoveTo((x * (levelWidth+6) + stairLocX) * 300, (y * (levelWidth+6) + stairLocY-1) * 300));
                path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX+1) * 300, (y * (levelWidth+6) + stairLocY-1) * 300));
                path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX+1) * 300, (y * (levelWidth+6) + stairLocY+1) * 300));
                path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX-1) * 300, (y * (levelWidth+6) + stairLocY+1) * 300));
                path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX-1) * 300, (y * (levelWidth+6) + stairLocY) * 300));
            } else if(stairRotate == 180) {
                path.getElements().add(new MoveTo((x * (levelWidth+6) + stairLocX+1) * 300, (y * (levelWidth+6) + stairLocY) * 300));
                path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX+1) * 300, (y * (levelWidth+6) + stairLocY+1) * 300));
                path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX-1) * 300, (y * (levelWidth+6) + stairLocY+1) * 300));
                path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX-1) * 300, (y * (levelWidth+6) + stairLocY-1) * 300));
                path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX) * 300, (y * (levelWidth+6) + stairLocY-1) * 300));
            } else if(stairRotate == 270) {
                path.getElements().add(new MoveTo((x * (levelWidth+6) + stairLocX) * 300, (y * (levelWidth+6) + stairLocY+1) * 300));
                path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX-1) * 300, (y * (levelWidth+6) + stairLocY+1) * 300));
                path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX-1) * 300, (y * (levelWidth+6) + stairLocY-1) * 300));
                path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX+1) * 300, (y * (levelWidth+6) + stairLocY-1) * 300));
                path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX+1) * 300, (y * (levelWidth+6) + stairLocY) * 300));
            }
            // The wall path becomes its own room shape on featureLayer; the Dining branch later
            // appends more segments to the same path object.
            MapShape stairMS = makeRoom(path, "Rock Dark", null, 0.15, featureLayer, "room");
            shapes.add(stairMS);
            // A 600 by 600 box, two squares, centred on the stair, goes straight into the shared
            // set, so it is among the boxes every later collision check on this level receives.
            featureBoundingBoxes.add(new Rectangle((x * (levelWidth+6) + stairLocX) * 300 - 300, (y * (levelWidth+6) + stairLocY) * 300 - 300, 600, 600));

            // The pass where level still equals its starting value is the roof: a dashed Rock
            // Light outline over the inner room replaces all furnishing, and it gets no door.
            if(roof == level) {
                poly = new Polygon();
                MapShape ms = makeRoom(roomLeft, roomTop, roomRight, roomBottom, "Rock Light", 0.15,null,shapelayer);
                ms.setStrokeType(MapShape.StrokeType.DASHED);
                shapes.add(ms);

                // A purpose containing Wizard adds a magic circle at scale 200 by 200 at the roof
                // room's centre, cell corner + 3 + levelWidth / 2 on each axis, which is 5 squares
                // in for levelWidth 4.
                if(purpose.contains("Wizard")) {
                    Feature magicCircle = new Feature("Battlemat/Magic Circle", false, false, false, false, null, 0, null, 200, 200, false, false, null, "magic", false, false, false, false, featureLayer);
                    magicCircle.setLocation(ViewLevel.BATTLEMAT, new Point2D((x * (levelWidth + 6) + 3 + levelWidth / 2d) * 300, (y * (levelWidth + 6) + 3 + levelWidth / 2d) * 300));
                    features.add(magicCircle);
                }
            } else {
                //Add doors and rooms
                String levelType = (String) options.get("levelType" + (level));
                // levelType, looked up under "levelType" plus the level number such as
                // "levelType2" or "levelType-1", is compared with equals on the literal side, so a
                // missing entry leaves the level with nothing beyond the stair and, on level 1,
                // the door. At most one type branch below can match since each compares the same
                // string.
                boolean placed = false;
                //Add doors
                double scaleW = 260, scaleH = 260;
                // scaleW and scaleH, 260 by 260, size the door test and are reused by the throne
                // and statue tests in Audience Hall.
                int tries = 0;
                // Only the ground level gets an outside door. Up to 10 random wall choices are
                // tried; if every one collides the level has no door.
                while(!placed && level == 1 && tries < 10) {
                    // The rotation picks the wall: 0 top, 180 bottom, 90 left, 270 right, always
                    // at that wall's midpoint. With levelWidth 6 and the cell corner at 0,
                    // rotation 270 gives (9, 6).
                    int doorRotate = ((int)(Math.random()*4))*90;//rotate against a room
                    double doorLocX = x*(levelWidth+6) +3;
                    if(doorRotate == 0 || doorRotate == 180){//top or bottom
                        doorLocX += levelWidth / 2d;
                    } else if(doorRotate == 90){//left
                        doorLocX += 0;
                    } else {//right
                        doorLocX += levelWidth;
                    }
                    double doorLocY = y*(levelWidth+6) +3;
                    if(doorRotate == 90 || doorRotate == 270){ //left or right
                        doorLocY += levelWidth / 2d;
                    } else if (doorRotate == 0){
                        doorLocY += 0;
                    } else {
                        doorLocY += levelWidth;
                    }

                    Rectangle r = new Rectangle(doorLocX * 300 - scaleW/2,  doorLocY * 300 - scaleH/2, scaleW, scaleH);

                    // isIntersect gets the door's centre in grid squares and its size in
                    // 300-per-square units.
                    boolean intersect = isIntersect(featureBoundingBoxes, doorLocX, doorLocY, scaleW, scaleH);
                    if (!intersect) {//has feature been placed?

                        // The door takes the wood finish and the same rotation that chose its
                        // wall.
                        placeFeature(features, featureLayer, featureBoundingBoxes, doorRotate, doorLocX, doorLocY, -1, -1,  "Battlemat/Door "+furniture,"door");

                        placed = true;

                    }
                    tries++;
                }

                // Barracks and Jail share this branch only when levelWidth is exactly 4; other
                // widths go to the separate Barracks and Jail branches further down.
                if("Barracks".equals(levelType) || "Jail".equals(levelType)) {
                    if(levelWidth == 4) {
                        int rotate = 90;
                        String type2 = "Battlemat/Door "+furniture;
                        if("Barracks".equals(levelType)) {
                            // Barracks: two segments are appended to the stair's path across the
                            // open quarter's outer edges, and a door is placed on the second one.
                            // For rotation 0 the segments run from (sx, sy+1) to (sx-1, sy+1) to
                            // (sx-1, sy), and the door sits at (sx-1, sy+0.5), the middle of that
                            // last segment.
                            if(stairRotate == 0) {
                                path.getElements().add(new MoveTo((x * (levelWidth+6) + stairLocX) * 300, (y * (levelWidth+6) + stairLocY+1) * 300));
                                path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX-1) * 300, (y * (levelWidth+6) + stairLocY+1) * 300));
                                path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX-1) * 300, (y * (levelWidth+6) + stairLocY) * 300));
                                placeFeature(features,featureLayer,featureBoundingBoxes,rotate,x * (levelWidth+6) + stairLocX - 1, y * (levelWidth+6) + stairLocY + .5, -1, -1, type2, "door");
                            } else if(stairRotate == 90) {
                                path.getElements().add(new MoveTo((x * (levelWidth+6) + stairLocX-1) * 300, (y * (levelWidth+6) + stairLocY) * 300));
                                path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX-1) * 300, (y * (levelWidth+6) + stairLocY-1) * 300));
                                path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX) * 300, (y * (levelWidth+6) + stairLocY-1) * 300));
                                placeFeature(features,featureLayer,featureBoundingBoxes,rotate,x * (levelWidth+6) + stairLocX - 1, y * (levelWidth+6) + stairLocY - .5, -1, -1, type2, "door");
                            } else if(stairRotate == 180) {
                                path.getElements().add(new MoveTo((x * (levelWidth+6) + stairLocX+1) * 300, (y * (levelWidth+6) + stairLocY) * 300));
                                path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX+1) * 300, (y * (levelWidth+6) + stairLocY-1) * 300));
                                path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX) * 300, (y * (levelWidth+6) + stairLocY-1) * 300));
                                placeFeature(features,featureLayer,featureBoundingBoxes,rotate,x * (levelWidth+6) + stairLocX + 1, y * (levelWidth+6) + stairLocY - .5, -1, -1, type2, "door");
                            } else if(stairRotate == 270) {
                                path.getElements().add(new MoveTo((x * (levelWidth+6) + stairLocX+1) * 300, (y * (levelWidth+6) + stairLocY) * 300));
                                path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX+1) * 300, (y * (levelWidth+6) + stairLocY+1) * 300));
                                path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX) * 300, (y * (levelWidth+6) + stairLocY+1) * 300));
                                placeFeature(features,featureLayer,featureBoundingBoxes,rotate,x * (levelWidth+6) + stairLocX + 1, y * (levelWidth+6) + stairLocY + .5, -1, -1, type2, "door");
                            }
                        } else {
                            //Add portcullis
                            if(stairRotate == 0) {
                                // Jail: three one-square Bars pieces in a line along the stair
                                // block's side, starting at the open quarter and running two
                                // squares past the block; for rotation 0 they sit at x = sx-1 with
                                // y = sy+0.5, sy+1.5 and sy+2.5.
                                for(int i=0;i<3;i++) {
                                    placeFeature(features, featureLayer, featureBoundingBoxes, 90, x * (levelWidth+6) + stairLocX - 1, y * (levelWidth+6) + stairLocY + i + .5, -1, -1, "Battlemat/Bars", "door");
                                }
                            } else if(stairRotate == 90) {
                                for(int i=0;i<3;i++) {
                                    placeFeature(features, featureLayer, featureBoundingBoxes, 90, x * (levelWidth+6) + stairLocX - 1, y * (levelWidth+6) + stairLocY - i - .5, -1, -1, "Battlemat/Bars", "door");
                                }
                            } else if(stairRotate == 180) {
                                for(int i=0;i<3;i++) {
                                    placeFeature(features, featureLayer, featureBoundingBoxes, 90, x * (levelWidth+6) + stairLocX + 1, y * (levelWidth+6) + stairLocY - i - .5, -1, -1, "Battlemat/Bars", "door");
                                }
                            } else if(stairRotate == 270) {
                                for(int i=0;i<3;i++) {
                                    placeFeature(features, featureLayer, featureBoundingBoxes, 90, x * (levelWidth+6) + stairLocX + 1, y * (levelWidth+6) + stairLocY + i + .5, -1, -1, "Battlemat/Bars", "door");
                                }
                            }
                        }

                        // These four numbers fill the same argument slots as minX, rangeX, minY
                        // and rangeY in the straw-mat calls further down: a first value of room
                        // left + 0.85, a second of 0, a third of top + 0.4 and a fourth of
                        // levelWidth - 0.8.
                        double locX = x * (levelWidth+6)+3+.85;
                        double locY = 0;
                        double areaW = y * (levelWidth+6)+3.4;
                        double areaH = levelWidth-.8;

                        //beds
                        String area = "Battlemat/Bed "+furniture;
                        // Jail uses straw mats at rotation 0, while Barracks uses the wood-finish
                        // bed, turned 270 on the left wall and 90 on the right.
                        if("Jail".equals(levelType)) {
                            area = "Battlemat/Bed Strawmat";
                        }
                        String areaFeatureType = "bed";
                        // Ten attempts per wall, the second loop using room left + levelWidth -
                        // 0.85; the returned features are ignored, so how many beds appear depends
                        // on checkAndPlaceFeature and the room left.
                        for (int i = 0; i < 10; i++) {
                            checkAndPlaceFeature(features, featureLayer, featureBoundingBoxes, area, areaFeatureType, locX, locY, areaW, areaH, "Jail".equals(levelType)?0:270);
                        }
                        for (int i = 0; i < 10; i++) {
                            checkAndPlaceFeature(features, featureLayer, featureBoundingBoxes, area, areaFeatureType, x*(levelWidth+6)+3+levelWidth-.85, locY, areaW, areaH, "Jail".equals(levelType)?0:90);
                        }
                    } else if("Barracks".equals(levelType)) {
                        //Add rooms along both side walls with beds
                        int roomWidth = 2;
                        // Side room depth: 2 squares below levelWidth 6, a coin flip between 2 and
                        // 3 at exactly 6, and 3 above 6.
                        if(levelWidth >= 6) {
                            if(levelWidth == 6 && Math.random() < .5/*equal chance of either*/) {
                                roomWidth = 2;
                            } else {
                                roomWidth = 3;
                            }
                        }

                        //Left side
                        int top = y*(levelWidth+6)+3;
                        // Left-side rooms span the room's height minus the stair's two squares: a
                        // stair at upper left (270) pushes top down by 2, one at lower left (180)
                        // pulls bottom up by 2.
                        if(stairRotate == 270) {
                            top += 2;
                        }
                        int bottom = y*(levelWidth+6)+3+levelWidth;
                        if(stairRotate == 180) {
                            bottom -= 2;
                        }

                        // Rooms are stacked two squares high; when the span is odd the first is
                        // three high and i is bumped once more so later rooms stay in step. With
                        // levelWidth 7, the room top at 3 and the stair at upper left: top 5,
                        // bottom 10, span 5, so the rooms are 5 to 8 and 8 to 10.
                        for(int i=top;i < bottom;i+=2) {
                            int diff = 2;
                            if(i == top && (bottom-top)%2 == 1) {//If result is odd, make first room 3 high instead of 2
                                diff = 3;
                            }
                            // Each side room runs from the left wall roomWidth squares inward,
                            // with a door turned 90 on its inner edge one square below its top.
                            shapes.add(makeRoom(x*(levelWidth+6)+3, i, x*(levelWidth+6)+3+roomWidth, i+diff, "Rock Dark", 0.15,mainfloor,shapelayer));
                            placeFeature(features,featureLayer,featureBoundingBoxes,90,x * (levelWidth+6) + 3 + roomWidth, i+1, -1, -1, "Battlemat/Door "+furniture,"door");
                            if(diff == 3) {
                                i++;
                            }
                        }
                        //Right side
                        if(levelWidth >= 7 || roomWidth == 2 && levelWidth == 6) {
                            roomWidth = 3;
                        }

                        // The right side uses 3-square rooms for levelWidth 6 and up, whether the
                        // left drew 2 or 3 at width 6, and keeps 2 below 6. Its stair skip mirrors
                        // the left: upper right (0) moves top down, lower right (90) moves bottom
                        // up.
                        top = y*(levelWidth+6)+3;
                        if(stairRotate == 0) {
                            top += 2;
                        }
                        bottom = y*(levelWidth+6)+3+levelWidth;
                        if(stairRotate == 90) {
                            bottom -= 2;
                        }

                        for(int i=top;i < bottom;i+=2) {
                            int diff = 2;
                            if(i == top && (bottom-top)%2 == 1) {//If result is odd, make first room 3 high instead of 2
                                diff = 3;
                            }
                            shapes.add(makeRoom(x*(levelWidth+6)+3+levelWidth-roomWidth, i, x*(levelWidth+6)+3+levelWidth, i+diff, "Rock Dark", 0.15,mainfloor,shapelayer));
                            placeFeature(features,featureLayer,featureBoundingBoxes,90,x * (levelWidth+6) + 3 + levelWidth - roomWidth, i+1, -1, -1, "Battlemat/Door "+furniture,"door");
                            if(diff == 3) {
                                i++;
                            }
                        }

                        // Bed positions: x is 0.75 squares in from a side wall, and the row value
                        // starts at top + 0.5, the middle of the first square row.
                        double locX = x * (levelWidth+6)+3+.75;
                        double locY = 0;
                        double areaW = y * (levelWidth+6)+3.5;
                        double areaH = 0;

                        //beds
                        String area = "Battlemat/Bed "+furniture;
                        String areaFeatureType = "bed";

                        // levelWidth calls per wall, one per square row, with the row value
                        // stepped by i and a fourth value of 0; a new Random is made for each
                        // call, and only non-null results are added to features.
                        for(int i=0;i<=levelWidth-1;i++) {
                            Feature f = checkAndPlaceFeature(new Random(), false, featureLayer, featureBoundingBoxes, 65, -1, area, areaFeatureType, locX, locY, areaW + i, areaH, 270, 10, null, false);
                            if (f != null) {
                                features.add(f);
                            }
                        }

                        for(int i=0;i<=levelWidth-1;i++) {
                            Feature f = checkAndPlaceFeature(new Random(), false, featureLayer, featureBoundingBoxes, 65, -1, area, areaFeatureType, x * (levelWidth+6)+3+levelWidth-.75, locY, areaW + i, areaH, 90, 10, null, false);
                            if (f != null) {
                                features.add(f);
                            }
                        }
                    } else {
                        //Jail: bars and a table next to the stairs
                        if(stairRotate == 0) {
                            // Jail at other widths: six one-square Bars pieces outline a 2 by 2
                            // square that overlaps the stair block's open quarter, and a long
                            // table at scale 150 goes inside it. For rotation 0 the square spans x
                            // from sx-2 to sx and y from sy to sy+2, with the table at (sx-1.2,
                            // sy+1.2).
                            placeFeature(features, featureLayer, featureBoundingBoxes, 90, x * (levelWidth+6) + stairLocX, y * (levelWidth+6) + stairLocY + 1.5, -1, -1, "Battlemat/Bars", "door");
                            placeFeature(features, featureLayer, featureBoundingBoxes, 0, x * (levelWidth+6) + stairLocX - .5, y * (levelWidth+6) + stairLocY + 2, -1, -1, "Battlemat/Bars", "door");
                            placeFeature(features, featureLayer, featureBoundingBoxes, 0, x * (levelWidth+6) + stairLocX - 1.5, y * (levelWidth+6) + stairLocY + 2, -1, -1, "Battlemat/Bars", "door");
                            placeFeature(features, featureLayer, featureBoundingBoxes, 90, x * (levelWidth+6) + stairLocX - 2, y * (levelWidth+6) + stairLocY + 1.5, -1, -1, "Battlemat/Bars", "door");
                            placeFeature(features, featureLayer, featureBoundingBoxes, 90, x * (levelWidth+6) + stairLocX - 2, y * (levelWidth+6) + stairLocY + .5, -1, -1, "Battlemat/Bars", "door");
                            placeFeature(features, featureLayer, featureBoundingBoxes, 0, x * (levelWidth+6) + stairLocX - 1.5, y * (levelWidth+6) + stairLocY, -1, -1, "Battlemat/Bars", "door");
                            placeFeature(features, featureLayer, featureBoundingBoxes, 0, x * (levelWidth+6) + stairLocX - 1.2, y * (levelWidth+6) + stairLocY + 1.2, 150, -1, "Battlemat/Table Rectangle Long "+furniture, "table");
                        }
                        if(stairRotate == 90) {
                            placeFeature(features, featureLayer, featureBoundingBoxes, 90, x * (levelWidth+6) + stairLocX, y * (levelWidth+6) + stairLocY - 1.5, -1, -1, "Battlemat/Bars", "door");
                            placeFeature(features, featureLayer, featureBoundingBoxes, 0, x * (levelWidth+6) + stairLocX - .5, y * (levelWidth+6) + stairLocY - 2, -1, -1, "Battlemat/Bars", "door");
                            placeFeature(features, featureLayer, featureBoundingBoxes, 0, x * (levelWidth+6) + stairLocX - 1.5, y * (levelWidth+6) + stairLocY - 2, -1, -1, "Battlemat/Bars", "door");
                            placeFeature(features, featureLayer, featureBoundingBoxes, 90, x * (levelWidth+6) + stairLocX - 2, y * (levelWidth+6) + stairLocY - 1.5, -1, -1, "Battlemat/Bars", "door");
                            placeFeature(features, featureLayer, featureBoundingBoxes, 90, x * (levelWidth+6) + stairLocX - 2, y * (levelWidth+6) + stairLocY - .5, -1, -1, "Battlemat/Bars", "door");
                            placeFeature(features, featureLayer, featureBoundingBoxes, 0, x * (levelWidth+6) + stairLocX - 1.5, y * (levelWidth+6) + stairLocY, -1, -1, "Battlemat/Bars", "door");
                            placeFeature(features, featureLayer, featureBoundingBoxes, 0, x * (levelWidth+6) + stairLocX - 1.2, y * (levelWidth+6) + stairLocY - 1.2, 150, -1, "Battlemat/Table Rectangle Long "+furniture, "table");
                        }
                        if(stairRotate == 180) {
                            placeFeature(features, featureLayer, featureBoundingBoxes, 90, x * (levelWidth+6) + stairLocX, y * (levelWidth+6) + stairLocY - 1.5, -1, -1, "Battlemat/Bars", "door");
                            placeFeature(features, featureLayer, featureBoundingBoxes, 0, x * (levelWidth+6) + stairLocX + .5, y * (levelWidth+6) + stairLocY - 2, -1, -1, "Battlemat/Bars", "door");
                            placeFeature(features, featureLayer, featureBoundingBoxes, 0, x * (levelWidth+6) + stairLocX + 1.5, y * (levelWidth+6) + stairLocY - 2, -1, -1, "Battlemat/Bars", "door");
                            placeFeature(features, featureLayer, featureBoundingBoxes, 90, x * (levelWidth+6) + stairLocX + 2, y * (levelWidth+6) + stairLocY - 1.5, -1, -1, "Battlemat/Bars", "door");
                            placeFeature(features, featureLayer, featureBoundingBoxes, 90, x * (levelWidth+6) + stairLocX + 2, y * (levelWidth+6) + stairLocY - .5, -1, -1, "Battlemat/Bars", "door");
                            placeFeature(features, featureLayer, featureBoundingBoxes, 0, x * (levelWidth+6) + stairLocX + 1.5, y * (levelWidth+6) + stairLocY, -1, -1, "Battlemat/Bars", "door");
                            placeFeature(features, featureLayer, featureBoundingBoxes, 0, x * (levelWidth+6) + stairLocX + 1.2, y * (levelWidth+6) + stairLocY - 1.2, 150, -1, "Battlemat/Table Rectangle Long "+furniture, "table");
                        }
                        if(stairRotate == 270) {
                            placeFeature(features, featureLayer, featureBoundingBoxes, 90, x * (levelWidth+6) + stairLocX, y * (levelWidth+6) + stairLocY + 1.5, -1, -1, "Battlemat/Bars", "door");
                            placeFeature(features, featureLayer, featureBoundingBoxes, 0, x * (levelWidth+6) + stairLocX + .5, y * (levelWidth+6) + stairLocY + 2, -1, -1, "Battlemat/Bars", "door");
                            placeFeature(features, featureLayer, featureBoundingBoxes, 0, x * (levelWidth+6) + stairLocX + 1.5, y * (levelWidth+6) + stairLocY + 2, -1, -1, "Battlemat/Bars", "door");
                            placeFeature(features, featureLayer, featureBoundingBoxes, 90, x * (levelWidth+6) + stairLocX + 2, y * (levelWidth+6) + stairLocY + 1.5, -1, -1, "Battlemat/Bars", "door");
                            placeFeature(features, featureLayer, featureBoundingBoxes, 90, x * (levelWidth+6) + stairLocX + 2, y * (levelWidth+6) + stairLocY + .5, -1, -1, "Battlemat/Bars", "door");
                            placeFeature(features, featureLayer, featureBoundingBoxes, 0, x * (levelWidth+6) + stairLocX + 1.5, y * (levelWidth+6) + stairLocY, -1, -1, "Battlemat/Bars", "door");
                            placeFeature(features, featureLayer, featureBoundingBoxes, 0, x * (levelWidth+6) + stairLocX + 1.2, y * (levelWidth+6) + stairLocY + 1.2, 150, -1, "Battlemat/Table Rectangle Long "+furniture, "table");
                        }

                        //straw mats along all four walls
                        double minX = x * (levelWidth+6)+3+.75;
                        double rangeX = 0;
                        double minY = y * (levelWidth+6)+3.4;
                        double rangeY = levelWidth-.8;
                        String area = "Battlemat/Bed Strawmat";
                        String areaFeatureType = "bed";
                        // Straw mats along all four walls, ten attempts each. The left and right
                        // passes fix x 0.75 squares inside the wall with rangeX 0 and spread y
                        // over levelWidth - 0.8 from top + 0.4; the top and bottom passes below
                        // swap those roles and turn the mats to 90.
                        for (int i = 0; i < 10; i++) {
                            checkAndPlaceFeature(features, featureLayer, featureBoundingBoxes, area, areaFeatureType, minX, rangeX, minY, rangeY, 0.0);
                        }
                        minX = x * (levelWidth+6)+3+levelWidth-.75;
                        for (int i = 0; i < 10; i++) {
                            checkAndPlaceFeature(features, featureLayer, featureBoundingBoxes, area, areaFeatureType, minX, rangeX, minY, rangeY, 0.0);
                        }
                        minX = x * (levelWidth+6)+3+.4;
                        rangeX = levelWidth-.8;
                        minY = y * (levelWidth+6)+3.75;
                        rangeY = 0;
                        for (int i = 0; i < 10; i++) {
                            checkAndPlaceFeature(features, featureLayer, featureBoundingBoxes, area, areaFeatureType, minX, rangeX, minY, rangeY, 90.0);
                        }
                        minY = y * (levelWidth+6)+3+levelWidth-.75;
                        for (int i = 0; i < 10; i++) {
                            checkAndPlaceFeature(features, featureLayer, featureBoundingBoxes, area, areaFeatureType, minX, rangeX, minY, rangeY, 90.0);
                        }
                    }
                }




                // Storage lines all four walls with crates at rotation 0, each chosen Light or
                // Medium by a coin flip.
                if("Storage".equals(levelType)) {
                    //Add crates against walls
                    double locX = x * (levelWidth+6)+3+.4;
                    double locY = 0;
                    double areaW = y * (levelWidth+6)+3.4;
                    double areaH = levelWidth-.8;

                    // locX and areaW are the left and top bounds 0.4 squares in, and areaH,
                    // levelWidth - 0.8, is both the spread along a wall and the shift to the
                    // opposite wall; its slot decides which way the crates spread. With levelWidth
                    // 6 the spread is 5.2, so left + 0.4 + 5.2 lands 0.4 inside the right wall.
                    String areaFeatureType = "crate";
                    // 2*levelWidth attempts per wall. Each successful placement removes the
                    // entries that placement added to the bounding-box set.
                    for (int i = 0; i < levelWidth * 2; i++) {
                        // Because each crate's own entries are removed after it is placed, crates
                        // do not block later crates; each new crate is tested only against boxes
                        // that were present before the crates.
                        Set<Rectangle> prior = new HashSet<>(featureBoundingBoxes);
                        Feature f = checkAndPlaceFeature(features, featureLayer, featureBoundingBoxes, Math.random() < .5 ? "Battlemat/Crate Light" : "Battlemat/Crate Medium", areaFeatureType, locX, locY, areaW, areaH, 0);
                        if (f != null) {
                            featureBoundingBoxes.retainAll(prior);
                        }
                    }
                    // Right wall: x fixed at left + 0.4 + (levelWidth - 0.8), y spread as on the
                    // left wall.
                    for (int i = 0; i < levelWidth * 2; i++) {
                        Set<Rectangle> prior = new HashSet<>(featureBoundingBoxes);
                        Feature f = checkAndPlaceFeature(features, featureLayer, featureBoundingBoxes, Math.random() < .5 ? "Battlemat/Crate Light" : "Battlemat/Crate Medium", areaFeatureType, locX+areaH, locY, areaW, areaH, 0);
                        if (f != null) {
                            featureBoundingBoxes.retainAll(prior);
                        }
                    }
                    // Top wall: x spreads by areaH from the left bound while y is fixed at top +
                    // 0.4 with no spread.
                    for (int i = 0; i < levelWidth * 2; i++) {
                        Set<Rectangle> prior = new HashSet<>(featureBoundingBoxes);
                        Feature f = checkAndPlaceFeature(features, featureLayer, featureBoundingBoxes, Math.random() < .5 ? "Battlemat/Crate Light" : "Battlemat/Crate Medium", areaFeatureType, locX, areaH, areaW, locY, 0);
                        if (f != null) {
                            featureBoundingBoxes.retainAll(prior);
                        }
                    }
                    // Bottom wall: y fixed at top + 0.4 + areaH, which is 0.4 inside the bottom
                    // wall.
                    for (int i = 0; i < levelWidth * 2; i++) {
                        Set<Rectangle> prior = new HashSet<>(featureBoundingBoxes);
                        Feature f = checkAndPlaceFeature(features, featureLayer, featureBoundingBoxes, Math.random() < .5 ? "Battlemat/Crate Light" : "Battlemat/Crate Medium", areaFeatureType, locX, areaH, areaW+areaH, locY, 0);
                        if (f != null) {
                            featureBoundingBoxes.retainAll(prior);
                        }
                    }
                }

                // Dining runs a kitchen wall from a side wall to the stair block, cutting off a
                // two-square strip along the stair's wall with a door where it meets the block,
                // walls off a two-square pantry strip with its own door, and adds Cookery A
                // pieces, a long table, and a table with six chairs; each stair corner has its own
                // branch.
                if("Dining".equals(levelType)) {
                    //Add kitchen walls with fireplace, tables and chairs
                    Path pantryPath = new Path();

                    // Stair upper right: the kitchen wall runs along row sy + 1 from the left wall
                    // to the stair block and turns up to meet it, and the door sits on that short
                    // upright piece at (sx - 1, sy + 0.5). These segments are appended to the
                    // stair's path.
                    if(stairRotate == 0) {
                        path.getElements().add(new MoveTo((x * (levelWidth+6) + 3) * 300, (y * (levelWidth+6) + stairLocY+1) * 300));
                        path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX-1) * 300, (y * (levelWidth+6) + stairLocY+1) * 300));
                        path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX-1) * 300, (y * (levelWidth+6) + stairLocY) * 300));
                        placeFeature(features, featureLayer, featureBoundingBoxes, 90, x * (levelWidth+6) + stairLocX - 1, y * (levelWidth+6) + stairLocY + .5, -1, -1, "Battlemat/Door "+furniture, "door");

                        //pantry
                        path.getElements().add(new MoveTo((x * (levelWidth+6) + 3+2) * 300, (y * (levelWidth+6) + stairLocY+1) * 300));
                        path.getElements().add(new LineTo((x * (levelWidth+6) + 3+2) * 300, (y * (levelWidth+6) + 3+levelWidth) * 300));

                        // The pantry wall at left + 2 runs from the kitchen wall to the bottom
                        // wall; its door, rotation 0, sits on the kitchen wall at left + 1.5, the
                        // middle of the pantry's two-square top.
                        placeFeature(features,featureLayer,featureBoundingBoxes,0,x*(levelWidth+6)+3 + 1.5, y*(levelWidth+6)+stairLocY + 1, -1, -1,"Battlemat/Door "+furniture,"door");

                        // Two Cookery A pieces at x = left + 0.35: one turned 270 with a 0.3
                        // spread from top + 0.85, and one turned 0 fixed at top + 0.6.
                        double locX = x * (levelWidth+6)+3+.35;
                        double locY = 0;
                        double areaW = y * (levelWidth+6)+3.85;
                        double areaH = .3;
                        int rotate = 270;

                        String area = "Battlemat/Cookery A";
                        String areaFeatureType = "fireplace";
                        checkAndPlaceFeature(features, featureLayer, featureBoundingBoxes, area, areaFeatureType, locX, locY, areaW, areaH, rotate);

                        locX = x * (levelWidth+6)+3+.35;
                        locY = 0;
                        areaW = y * (levelWidth+6)+3+.6;
                        areaH = 0;
                        rotate = 0;
                        area = "Battlemat/Cookery A";
                        areaFeatureType = "fireplace";
                        checkAndPlaceFeature(features, featureLayer, featureBoundingBoxes, area, areaFeatureType, locX, locY, areaW, areaH, rotate);

                        //Add Table
                        area = "Battlemat/Table Rectangle Long "+furniture;
                        areaFeatureType = "fireplace";
                        // The long table is fixed at x = left + levelWidth - 3 and y = top + 0.35,
                        // inside the kitchen strip against the top wall.
                        checkAndPlaceFeature(features, featureLayer, featureBoundingBoxes, area, areaFeatureType, x * (levelWidth+6)+3+levelWidth-3, 0, y * (levelWidth+6)+3+.35, 0, 0);

                        // Table centre: halfway across the width beside the pantry and one square
                        // above the bottom wall; with levelWidth 6 and left = top = 3 that is (7,
                        // 8).
                        double tableX = x * (levelWidth+6)+3+2+ (levelWidth-2)/2d;
                        double tableY = y * (levelWidth+6)+3+levelWidth-1;

                        // Three chairs on each side, half a square off the table's centre line and
                        // at -0.5, 0 and +0.5 along it, turned 90 on the right and 270 on the
                        // left.
                        placeFeature(features,featureLayer,featureBoundingBoxes,90, tableX+.5, tableY,-1,-1,"Battlemat/Chair "+furniture, "chair");
                        placeFeature(features,featureLayer,featureBoundingBoxes,90, tableX+.5, tableY-.5,-1,-1,"Battlemat/Chair "+furniture, "chair");
                        placeFeature(features,featureLayer,featureBoundingBoxes,90, tableX+.5, tableY+.5,-1,-1,"Battlemat/Chair "+furniture, "chair");
                        placeFeature(features,featureLayer,featureBoundingBoxes,270, tableX-.5, tableY,-1,-1,"Battlemat/Chair "+furniture, "chair");
                        placeFeature(features,featureLayer,featureBoundingBoxes,270, tableX-.5, tableY-.5,-1,-1,"Battlemat/Chair "+furniture, "chair");
                        placeFeature(features,featureLayer,featureBoundingBoxes,270, tableX-.5, tableY+.5,-1,-1,"Battlemat/Chair "+furniture, "chair");

                        // The table itself, scale 220 by 100 and turned 90, is placed after its
                        // chairs.
                        placeFeature(features,featureLayer,featureBoundingBoxes,90, tableX, tableY,220,100,"Battlemat/Table Rectangle "+furniture, "chair");

                    } else if(stairRotate == 90) {
                        // Stair lower right: the upper-right layout flipped top to bottom, with
                        // the kitchen strip along the bottom wall, cookery at its left end, the
                        // long table against the bottom wall, and the pantry wall at left + 2
                        // running from the top wall down to the kitchen wall.
                        path.getElements().add(new MoveTo((x * (levelWidth+6) + 3) * 300, (y * (levelWidth+6) + stairLocY-1) * 300));
                        path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX-1) * 300, (y * (levelWidth+6) + stairLocY-1) * 300));
                        path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX-1) * 300, (y * (levelWidth+6) + stairLocY) * 300));
                        placeFeature(features,featureLayer,featureBoundingBoxes,90, x * (levelWidth+6) + stairLocX-1, y*(levelWidth+6)+stairLocY-.5,-1,-1,"Battlemat/Door "+furniture,"door");

                        double locX = x * (levelWidth+6)+3+.35;
                        double locY = 0;
                        double areaW = y * (levelWidth+6)+3+levelWidth-2+.85;
                        double areaH = .3;
                        int rotate = 270;

                        String area = "Battlemat/Cookery A";
                        String areaFeatureType = "fireplace";
                        checkAndPlaceFeature(features, featureLayer, featureBoundingBoxes, area, areaFeatureType, locX, locY, areaW, areaH, rotate);

                        //Add Table
                        area = "Battlemat/Table Rectangle Long "+furniture;
                        areaFeatureType = "fireplace";
                        checkAndPlaceFeature(features, featureLayer, featureBoundingBoxes, area, areaFeatureType, x * (levelWidth+6)+3+levelWidth-3, 0, y * (levelWidth+6)+3+levelWidth-.35, 0, 0);

                        path.getElements().add(new MoveTo((x * (levelWidth+6) + 3+2) * 300, (y * (levelWidth+6) + 3) * 300));
                        path.getElements().add(new LineTo((x * (levelWidth+6) + 3+2) * 300, (y * (levelWidth+6) + 3+levelWidth-2) * 300));

                        placeFeature(features,featureLayer,featureBoundingBoxes,0,x*(levelWidth+6)+3 + 1.5, y*(levelWidth+6)+stairLocY - 1, -1, -1,"Battlemat/Door "+furniture,"door");

                        // Table centre with levelWidth 6 and left = top = 3: (5 + 2, 3 + 2) = (7,
                        // 5).
                        double tableX = x * (levelWidth+6)+3+2+ (levelWidth-2)/2d;
                        double tableY = y * (levelWidth+6)+3+(levelWidth-2)/2d;

                        placeFeature(features,featureLayer,featureBoundingBoxes,90, tableX+.5, tableY,-1,-1,"Battlemat/Chair "+furniture, "chair");
                        placeFeature(features,featureLayer,featureBoundingBoxes,90, tableX+.5, tableY-.5,-1,-1,"Battlemat/Chair "+furniture, "chair");
                        placeFeature(features,featureLayer,featureBoundingBoxes,90, tableX+.5, tableY+.5,-1,-1,"Battlemat/Chair "+furniture, "chair");
                        placeFeature(features,featureLayer,featureBoundingBoxes,270, tableX-.5, tableY,-1,-1,"Battlemat/Chair "+furniture, "chair");
                        placeFeature(features,featureLayer,featureBoundingBoxes,270, tableX-.5, tableY-.5,-1,-1,"Battlemat/Chair "+furniture, "chair");
                        placeFeature(features,featureLayer,featureBoundingBoxes,270, tableX-.5, tableY+.5,-1,-1,"Battlemat/Chair "+furniture, "chair");

                        placeFeature(features,featureLayer,featureBoundingBoxes,90, tableX, tableY,220,100,"Battlemat/Table Rectangle "+furniture, "chair");
                    } else if(stairRotate == 180) {
                        // Stair lower left: the lower-right layout mirrored, with the kitchen wall
                        // starting at the right wall, cookery against the right wall turned 90,
                        // and the pantry wall two squares in from the right wall.
                        path.getElements().add(new MoveTo((x * (levelWidth+6) + 3+levelWidth) * 300, (y * (levelWidth+6) + stairLocY-1) * 300));
                        path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX+1) * 300, (y * (levelWidth+6) + stairLocY-1) * 300));
                        path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX+1) * 300, (y * (levelWidth+6) + stairLocY) * 300));
                        placeFeature(features,featureLayer,featureBoundingBoxes,90, x * (levelWidth+6) + stairLocX+1, y*(levelWidth+6)+stairLocY-.5,-1,-1,"Battlemat/Door "+furniture,"door");

                        double locX = x * (levelWidth+6)+3+levelWidth-.35;
                        double locY = 0;
                        double areaW = y * (levelWidth+6)+3+levelWidth-2+.85;
                        double areaH = .3;
                        int rotate = 90;

                        String area = "Battlemat/Cookery A";
                        String areaFeatureType = "fireplace";
                        checkAndPlaceFeature(features, featureLayer, featureBoundingBoxes, area, areaFeatureType, locX, locY, areaW, areaH, rotate);

                        //Add Table
                        area = "Battlemat/Table Rectangle Long "+furniture;
                        areaFeatureType = "fireplace";
                        checkAndPlaceFeature(features, featureLayer, featureBoundingBoxes, area, areaFeatureType, x * (levelWidth+6)+3+levelWidth-2, 0, y * (levelWidth+6)+3+levelWidth-.35, 0, 0);

                        path.getElements().add(new MoveTo((x * (levelWidth+6) + 3+levelWidth-2) * 300, (y * (levelWidth+6) + 3) * 300));
                        path.getElements().add(new LineTo((x * (levelWidth+6) + 3+levelWidth-2) * 300, (y * (levelWidth+6) + 3+levelWidth-2) * 300));

                        placeFeature(features,featureLayer,featureBoundingBoxes,0,x*(levelWidth+6)+3 + levelWidth - 1.5, y*(levelWidth+6)+stairLocY - 1, -1, -1,"Battlemat/Door "+furniture,"door");

                        double tableX = x * (levelWidth+6)+3+ (levelWidth-2)/2d;
                        double tableY = y * (levelWidth+6)+3+(levelWidth-2)/2d;

                        placeFeature(features,featureLayer,featureBoundingBoxes,90, tableX+.5, tableY,-1,-1,"Battlemat/Chair "+furniture, "chair");
                        placeFeature(features,featureLayer,featureBoundingBoxes,90, tableX+.5, tableY-.5,-1,-1,"Battlemat/Chair "+furniture, "chair");
                        placeFeature(features,featureLayer,featureBoundingBoxes,90, tableX+.5, tableY+.5,-1,-1,"Battlemat/Chair "+furniture, "chair");
                        placeFeature(features,featureLayer,featureBoundingBoxes,270, tableX-.5, tableY,-1,-1,"Battlemat/Chair "+furniture, "chair");
                        placeFeature(features,featureLayer,featureBoundingBoxes,270, tableX-.5, tableY-.5,-1,-1,"Battlemat/Chair "+furniture, "chair");
                        placeFeature(features,featureLayer,featureBoundingBoxes,270, tableX-.5, tableY+.5,-1,-1,"Battlemat/Chair "+furniture, "chair");

                        placeFeature(features,featureLayer,featureBoundingBoxes,90, tableX, tableY,220,100,"Battlemat/Table Rectangle "+furniture, "chair");
                    } else if(stairRotate == 270) {
                        // Stair upper left: the upper-right layout mirrored, with the kitchen
                        // strip along the top from the right wall and the pantry wall two squares
                        // in from the right, running down from the kitchen wall to the bottom
                        // wall.
                        path.getElements().add(new MoveTo((x * (levelWidth+6) + 3+levelWidth) * 300, (y * (levelWidth+6) + stairLocY+1) * 300));
                        path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX+1) * 300, (y * (levelWidth+6) + stairLocY+1) * 300));
                        path.getElements().add(new LineTo((x * (levelWidth+6) + stairLocX+1) * 300, (y * (levelWidth+6) + stairLocY) * 300));
                        placeFeature(features,featureLayer,featureBoundingBoxes,90, x * (levelWidth+6) + stairLocX+1, y*(levelWidth+6)+stairLocY+.5,-1,-1,"Battlemat/Door "+furniture,"door");

                        //pantry
                        path.getElements().add(new MoveTo((x * (levelWidth+6) + 3+levelWidth-2) * 300, (y * (levelWidth+6) + stairLocY+1) * 300));
                        path.getElements().add(new LineTo((x * (levelWidth+6) + 3+levelWidth-2) * 300, (y * (levelWidth+6) + 3+levelWidth) * 300));

                        placeFeature(features,featureLayer,featureBoundingBoxes,0,x*(levelWidth+6)+stairLocX + 2.5, y*(levelWidth+6)+stairLocY + 1, -1, -1,"Battlemat/Door "+furniture,"door");

                        double locX = x * (levelWidth+6)+3+levelWidth-.35;
                        double locY = 0;
                        double areaW = y * (levelWidth+6)+4;
                        double areaH = 0;
                        int rotate = 90;

                        String area = "Battlemat/Cookery A";
                        String areaFeatureType = "fireplace";
                        // A single Cookery A goes against the right wall, turned 90, at y = top +
                        // 1.
                        checkAndPlaceFeature(features, featureLayer, featureBoundingBoxes, area, areaFeatureType, locX, locY, areaW, areaH, rotate);

                        locX = x * (levelWidth+6)+3+2+1;
                        locY = 0;
                        areaW = y * (levelWidth+6)+3+.8;
                        areaH = 0;
                        rotate = 0;
                        area = "Battlemat/Cookery A";
                        areaFeatureType = "fireplace";
                        // The long table goes at left + 3.1 and top + 0.35, against the top wall.
                        checkAndPlaceFeature(features, featureLayer, featureBoundingBoxes, "Battlemat/Table Rectangle Long "+furniture, areaFeatureType, x * (levelWidth+6)+3+3.1, 0, y * (levelWidth+6)+3+.35, 0, 0);

                        // Table centre from left + (levelWidth - 2) / 2 and top + (levelWidth - 2)
                        // / 2; with levelWidth 6 and left = top = 3 that is (5, 5).
                        double tableX = x * (levelWidth+6)+3+ (levelWidth-2)/2d;
                        double tableY = y * (levelWidth+6)+3+(levelWidth-2)/2d;

                        placeFeature(features,featureLayer,featureBoundingBoxes,90, tableX+.5, tableY,-1,-1,"Battlemat/Chair "+furniture, "chair");
                        placeFeature(features,featureLayer,featureBoundingBoxes,90, tableX+.5, tableY-.5,-1,-1,"Battlemat/Chair "+furniture, "chair");
                        placeFeature(features,featureLayer,featureBoundingBoxes,90, tableX+.5, tableY+.5,-1,-1,"Battlemat/Chair "+furniture, "chair");
                        placeFeature(features,featureLayer,featureBoundingBoxes,270, tableX-.5, tableY,-1,-1,"Battlemat/Chair "+furniture, "chair");
                        placeFeature(features,featureLayer,featureBoundingBoxes,270, tableX-.5, tableY-.5,-1,-1,"Battlemat/Chair "+furniture, "chair");
                        placeFeature(features,featureLayer,featureBoundingBoxes,270, tableX-.5, tableY+.5,-1,-1,"Battlemat/Chair "+furniture, "chair");

                        placeFeature(features,featureLayer,featureBoundingBoxes,90, tableX, tableY,220,100,"Battlemat/Table Rectangle "+furniture, "chair");
                    }


                    // kitchenMS is built from path, which by now holds the stair wall plus every
                    // kitchen and pantry segment appended above.
                    MapShape kitchenMS = makeRoom(path, "Rock Dark", null, 0.15, featureLayer, "room");
                    shapes.add(kitchenMS);
                    MapShape pantryMS = makeRoom(pantryPath, "Rock Dark", null, 0.15, featureLayer, "room");
                    shapes.add(pantryMS);

                }

                // Leader's Chambers places a double bed, a desk with its chair, a wardrobe and a
                // bookcase against random walls, strictly in that order.
                if("Leader's Chambers".equals(levelType)) {
                    //Add room with bed, desk, wardrobe, etc

                    String[] items = new String[]{"Battlemat/Bed Double Blue "+furniture, "Battlemat/Desk "+furniture, "Battlemat/Wardrobe "+furniture, "Battlemat/Bookcase "+furniture};
                    // items, itemTags and the wall offsets are parallel arrays indexed by
                    // posInArray; the bed stands 0.9 squares off its wall, the desk 0.25, the
                    // wardrobe 0.4 and the bookcase 0.2.
                    String[] itemTags = new String[]{"bed", "desk", "wardrobe", "bookcase"};
                    //Move off wall
                    double[] offsetSpaceFromWall = new double[]{.9,.25,.4,.2};
                    int posInArray = 0;
                    // Up to 100 random attempts in total for all four items. posInArray only
                    // advances on success, so an item that keeps colliding uses up attempts meant
                    // for the ones after it, and whatever is still unplaced when the attempts run
                    // out is left out.
                    for (int i = 0; i < 100; i++) {
                        // Side 0 is the top wall facing 0, side 2 the bottom wall facing 180, side
                        // 3 the left wall facing 270, side 1 the right wall facing 90; loc picks a
                        // square along that wall and the item sits at its middle, loc + 0.5.
                        int side = (int)(Math.random()*4);
                        double itemX = 0,itemY=0;
                        int rotate = 0;
                        if(side == 0 || side == 2) {//N or S
                            int loc = (int)(Math.random() * (levelWidth));//0 at left of room, 1 second from left, etc
                            itemX = x * (levelWidth+6)+3+loc +.5;
                            if(side == 2) {
                                itemY = y * (levelWidth+6)+3+ (levelWidth)-offsetSpaceFromWall[posInArray];
                                rotate = 180;
                            } else {
                                itemY = y * (levelWidth+6)+3+ offsetSpaceFromWall[posInArray];
                            }
                        }

                        // Only the left and right walls move the first and last squares 0.04
                        // inward; items on the top and bottom walls keep the plain square centre.
                        if(side == 1 || side == 3) {//E or W
                            int loc = (int)(Math.random() * (levelWidth));//0 at top of room, 1 second from top, etc
                            itemY = y * (levelWidth+6)+3+loc + .5;
                            if(side == 3) {
                                itemX = x * (levelWidth+6)+3+offsetSpaceFromWall[posInArray];
                                rotate = 270;
                            } else {
                                itemX = x * (levelWidth+6)+3+ (levelWidth)-offsetSpaceFromWall[posInArray];
                                rotate = 90;
                            }
                            if(loc == 0 || loc == levelWidth - 1) { //Corner correction: nudge items in the first or last row inward
                                if(loc == 0) {
                                    itemY += .04;
                                } else {
                                    itemY -= .04;
                                }
                            }
                        }

                        // This Feature is built only to read the item's scale and is not added;
                        // the height falls back to the general scale when getScaleHtFallbackType
                        // is 0 or less.
                        Feature feature = new Feature(items[posInArray], false, false, false, false, null,rotate,null,-1,-1,false,false,null,itemTags[posInArray],false,false,false,false,featureLayer);
                        double ht = feature.getScaleHtFallbackType();
                        if(ht <= 0){
                            ht = feature.getScaleFallbackType();
                        }
                        // The test box is the scale and the height each multiplied by 3, width and
                        // height swapped on the left and right walls; an item of scale 100 and
                        // height 50 on the top wall gives a 300 by 150 box.
                        boolean intersect = isIntersect(featureBoundingBoxes, itemX, itemY, rotate == 0 || rotate == 180 ? feature.getScaleFallbackType() * 3 : ht * 3, rotate == 0 || rotate == 180 ? ht * 3 : feature.getScaleFallbackType() * 3);
                        if (!intersect) {
                            // A desk gets its chair 0.2 squares further from the wall, turned the
                            // opposite way by (rotate + 180) % 360 so that 90 becomes 270; the
                            // chair is placed before the desk and no isIntersect call is made for
                            // it.
                            if(items[posInArray].contains("Desk")) {
                                double chairX = itemX, chairY = itemY;
                                if(rotate == 0) {
                                    chairY += .2;
                                } else if(rotate == 180) {
                                    chairY -= .2;
                                } else if(rotate == 90) {
                                    chairX -= .2;
                                } else if(rotate == 270) {
                                    chairX += .2;
                                }
                                placeFeature(features,featureLayer,featureBoundingBoxes,(rotate+180)%360,chairX, chairY,-1,-1,"Battlemat/Chair "+furniture, "chair");
                            }

                            placed = true;
                            placeFeature(features, featureLayer, featureBoundingBoxes, rotate, itemX, itemY, -1, -1, items[posInArray], itemTags[posInArray]);
                            posInArray++;
                        }
                        // Stops as soon as all four items are down.
                        if(posInArray == items.length) {
                            break;
                        }
                    }

                }

                // Library adds either a sofa or two upholstered chairs at a random wall or in the
                // middle, then fills the walls with bookcases.
                if("Library".equals(levelType)) {
                    //Add seating and bookcases

                    //0 for north, 1 for east, 2 for south, 3 for west, 4 for center
                    int chairLoc = (int)(Math.random()*5);
                    // The defaults serve chairLoc 4, the centre: two chairs side by side at the
                    // centre ± 0.5 across and 0.25 above it, facing 0. North and south keep those
                    // x values and move y half a square inside the top or bottom wall; east and
                    // west stack the chairs at centre ± 0.5 down, half a square inside the side
                    // wall.
                    double chairLoc1X = x * (levelWidth+6)+3+levelWidth/2d-.5;
                    double chairLoc1Y = y * (levelWidth+6)+3+levelWidth/2d-.25;
                    double chairLoc2X = x * (levelWidth+6)+3+levelWidth/2d+.5;
                    double chairLoc2Y = y * (levelWidth+6)+3+levelWidth/2d-.25;
                    double chairRotate = 0;
                    if(chairLoc == 0) {
                        chairLoc1Y = y * (levelWidth+6)+3+.5;
                        chairLoc2Y = y * (levelWidth+6)+3+.5;
                    }
                    if(chairLoc == 1) {
                        chairLoc1X = x * (levelWidth+6)+3+levelWidth-.5;
                        chairLoc2X = x * (levelWidth+6)+3+levelWidth-.5;
                        chairLoc1Y = y * (levelWidth+6)+3+levelWidth/2d-.5;
                        chairLoc2Y = y * (levelWidth+6)+3+levelWidth/2d+.5;
                        chairRotate = 90;
                    }
                    if(chairLoc == 2) {
                        chairLoc1Y = y * (levelWidth+6)+3+levelWidth-.5;
                        chairLoc2Y = y * (levelWidth+6)+3+levelWidth-.5;
                        chairRotate = 180;
                    }
                    if(chairLoc == 3) {
                        chairLoc1X = x * (levelWidth+6)+3+.5;
                        chairLoc2X = x * (levelWidth+6)+3+.5;
                        chairLoc1Y = y * (levelWidth+6)+3+levelWidth/2d-.5;
                        chairLoc2Y = y * (levelWidth+6)+3+levelWidth/2d+.5;
                        chairRotate = 270;
                    }

                    // Half the time a sofa replaces the pair, re-centred along its wall or across
                    // the room for the centre, facing 180 on the south wall, 0 for north and
                    // centre, 90 on the east and 270 on the west.
                    if(Math.random() < .5) {//sofa
                        if(chairLoc == 0 || chairLoc == 2 || chairLoc == 4) {
                            chairLoc1X = x * (levelWidth+6)+3+levelWidth/2d;
                            if(chairLoc == 2) {
                                chairRotate = 180;
                            } else {
                                chairRotate = 0;
                            }
                        } else {
                            chairLoc1Y = y * (levelWidth+6)+3+levelWidth/2d;
                            if(chairLoc == 1) {
                                chairRotate = 90;
                            } else {
                                chairRotate = 270;
                            }
                        }

                        // The sofa's box is 450 by 150 along a top or bottom wall or in the centre
                        // and 150 by 450 against a side wall; if it collides no seating is placed
                        // at all.
                        boolean intersect = isIntersect(featureBoundingBoxes, chairLoc1X, chairLoc1Y, chairLoc == 0 || chairLoc == 2 || chairLoc == 4 ? (450) : 150.0, chairLoc == 0 || chairLoc == 2 || chairLoc == 4 ? 150.0 : (450));
                        if (!intersect) {
                            placeFeature(features,featureLayer,featureBoundingBoxes,(int)chairRotate,chairLoc1X, chairLoc1Y,-1,-1,"Battlemat/Sofa Modern Black", "chair");
                        }
                    } else {
                        //Place two chairs if there is room
                        boolean intersect = isIntersect(featureBoundingBoxes, chairLoc1X, chairLoc1Y, 150, 150.0);
                        // Each chair is tested and placed on its own with a 150 by 150 box, so one
                        // of the pair can appear without the other.
                        if (!intersect) {
                            placeFeature(features,featureLayer,featureBoundingBoxes,(int)chairRotate,chairLoc1X, chairLoc1Y,-1,-1,"Battlemat/Chair Upholstered Black", "chair");
                        }

                        boolean intersect2 = isIntersect(featureBoundingBoxes, chairLoc2X, chairLoc2Y, 150, 150.0);
                        if (!intersect2) {
                            placeFeature(features,featureLayer,featureBoundingBoxes,(int)chairRotate,chairLoc2X, chairLoc2Y,-1,-1,"Battlemat/Chair Upholstered Black", "chair");
                        }
                    }

                    //Put bookcases along the walls
                    for (int i = 0; i < 100; i++) {
                        // 100 random attempts, each picking a wall and a square on it as in the
                        // chambers and standing 0.2 off the wall; every attempt that passes
                        // isIntersect adds a bookcase, so the count depends on the free wall
                        // space.
                        int side = (int)(Math.random()*4);

                        double bookcaseX = 0,bookcaseY=0,rotate = 0,bookcaseW = 100;
                        if(side == 0 || side == 2) {//N or S
                            int loc = (int)(Math.random() * (levelWidth));//0 at left of room, 1 second from left, etc
                            bookcaseX = x * (levelWidth+6)+3 +loc +.5;
                            if(side == 2) {
                                bookcaseY = y * (levelWidth+6)+3+ (levelWidth)-.2;
                                rotate = 180;
                            } else {
                                bookcaseY = y * (levelWidth+6)+3+ .2;
                            }
                            // In the two end squares of a wall the bookcase narrows from 100 to 92
                            // and moves 0.04 inward. With levelWidth 6, loc 5 on the top wall
                            // gives x = left + 5.5 - 0.04 and a test box 276 wide.
                            if(loc == 0 || loc == levelWidth - 1) {//Corner correction: narrower bookcases nudged inward
                                bookcaseW = 92;
                                if(loc == 0) {
                                    bookcaseX += .04;
                                } else {
                                    bookcaseX -= .04;
                                }
                            }
                        }
                        if(side == 1 || side == 3) {//E or W
                            int loc = (int)(Math.random() * (levelWidth));//0 at top of room, 1 second from top, etc
                            bookcaseY = y * (levelWidth+6)+3+loc + .5;
                            if(side == 3) {
                                bookcaseX = x * (levelWidth+6)+3+.2;
                                rotate = 270;
                            } else {
                                bookcaseX = x * (levelWidth+6)+3+ (levelWidth)-.2;
                                rotate = 90;
                            }
                            if(loc == 0 || loc == levelWidth - 1) {//Corner correction: narrower bookcases nudged inward
                                bookcaseW = 92;
                                if(loc == 0) {
                                    bookcaseY += .04;
                                } else {
                                    bookcaseY -= .04;
                                }
                            }
                        }
                        // The test box is bookcaseW × 3 along the wall and 125 deep, swapped for
                        // the side walls; the bookcase is placed at scale bookcaseW by 41.67.
                        boolean intersect = isIntersect(featureBoundingBoxes, bookcaseX, bookcaseY, rotate == 0 || rotate == 180 ? bookcaseW*3 : 125, rotate == 0 || rotate == 180 ? 125 : bookcaseW*3);
                        if (!intersect) {
                            placeFeature(features,featureLayer,featureBoundingBoxes,(int)rotate,bookcaseX, bookcaseY,bookcaseW,41.67,"Battlemat/Bookcase "+furniture, "chair");
                        }
                    }
                }

                // Audience Hall lays a square rug, then a throne against a random wall, a bench on
                // the opposite wall, and four statues or corner columns.
                if("Audience Hall".equals(levelType)) {
                    //Put a rug/carpet down
                    Feature rug = placeFeature(features, featureLayer, featureBoundingBoxes, 0, x*(levelWidth+6) + 3 + levelWidth/2d,  y*(levelWidth+6) +3 + levelWidth/2d,(levelWidth-2.2)*100,(levelWidth-2.2)*100,"Battlemat/Rug Square", "rug");
                    // The rug is centred with scale (levelWidth - 2.2) × 100 on both axes, 380 for
                    // levelWidth 6. It is then taken out of features and reinserted at index
                    // size() - 1 of the shortened list; had placeFeature appended it as the last
                    // of n features, it ends at index n - 2.
                    features.remove(rug);
                    features.add(features.size()-1,rug);//Remove rug, put back one from end
                    featureBoundingBoxes.remove(rug);
                    placed = false;
                    tries = 0;
                    //Add throne
                    int throneRotate = 0;
                    // Up to ten random tries for the throne with the 260 by 260 test size; placed
                    // and tries are reset first because earlier loops on this level may have
                    // changed them.
                    while(!placed && tries < 10) {
                        // The rotation picks the wall, half a square off it at its midpoint: 0 the
                        // left wall, 180 the right, 90 the top, 270 the bottom. This differs from
                        // the door's mapping, where 0 meant the top wall.
                        throneRotate = (int)(Math.random()*4)*90;//rotate against a room
                        double throneLocX = x*(levelWidth+6) +3;
                        if(throneRotate == 90 || throneRotate == 270){ //left or right
                            throneLocX += levelWidth/2d;
                        } else if(throneRotate == 0) {
                            throneLocX += .5;
                        } else {
                            throneLocX += levelWidth-.5;
                        }
                        double throneLocY = y*(levelWidth+6) +3;
                        if(throneRotate == 0 || throneRotate == 180){//top or bottom
                            throneLocY += levelWidth/2d;
                        } else if (throneRotate == 90) {
                            throneLocY += .5;
                        } else {
                            throneLocY += levelWidth-.5;
                        }

                        Rectangle r = new Rectangle(throneLocX * 300 - scaleW/2,  throneLocY * 300 - scaleH/2, scaleW, scaleH);

                        boolean intersect = isIntersect(featureBoundingBoxes, throneLocX, throneLocY, scaleW, scaleH);
                        if (!intersect) {//has feature been placed?

                            String throneType = Math.random() < .5 ? "Battlemat/Throne Golden" : "Battlemat/Throne Wooden";
                            placeFeature(features, featureLayer, featureBoundingBoxes, throneRotate, throneLocX, throneLocY, -1, -1,  throneType, "throne");

                            placed = true;
                        }
                        tries++;
                    }
                    //Add bench opposite throne
                    placed = false;
                    tries = 0;
                    // The bench sits half a square off the wall opposite the throne, at its
                    // midpoint, turned (throneRotate + 90) % 360. Its position depends only on
                    // throneRotate, so every try tests the same spot, and throneRotate holds the
                    // last try's value even if no throne was placed.
                    while(!placed && tries < 10) {
                        double benchLocX = x*(levelWidth+6) +3;
                        if(throneRotate == 90 || throneRotate == 270){ //has throne left or right wall
                            benchLocX += levelWidth/2d;
                        } else if(throneRotate == 180) {
                            benchLocX += .5;
                        } else {
                            benchLocX += levelWidth-.5;
                        }
                        double benchLocY = y*(levelWidth+6) +3;
                        if(throneRotate == 0 || throneRotate == 180){//has throne top or bottom wall
                            benchLocY += levelWidth/2d;
                        } else if (throneRotate == 270) {
                            benchLocY += .5;
                        } else {
                            benchLocY += levelWidth-.5;
                        }

                        // Bench test box: 600 by 150 along the top or bottom wall, when the throne
                        // is at 90 or 270, otherwise 150 by 600.
                        double checkW = throneRotate == 90 || throneRotate == 270 ? 600 : 150.0;
                        double checkH = throneRotate == 90 || throneRotate == 270 ? 150 : 600.0;

                        boolean intersect = isIntersect(featureBoundingBoxes, benchLocX, benchLocY, checkW, checkH);
                        if (!intersect) {//has feature been placed?

                            placeFeature(features, featureLayer, featureBoundingBoxes, (throneRotate+90)%360, benchLocX, benchLocY, -1, -1,  "Battlemat/Bench Walnut", "throne");

                            placed = true;
                        }
                        tries++;
                    }
                    //Add some statues or columns
                    String statuesOrColumnsType = Math.random() < .5 ? "Battlemat/Statue" : "Battlemat/Column Corner";
                    // One type is chosen for all four corners. Each corner gets up to ten tries,
                    // but its spot is fixed, so the tries repeat the same test.
                    for(int i=0;i<4;i++) {
                        placed = false;
                        tries = 0;
                        while(!placed && tries < 10) {
                            // Corner by angle, one square in from both walls: 45 top right, 135
                            // bottom right, 225 bottom left, 315 top left; corner columns subtract
                            // 45 and use 0, 90, 180 and 270.
                            int rotate = i*90+45;//face into the room from a corner
                            double throneLocX = x*(levelWidth+6) + 3 + (rotate == 225 || rotate == 315 ? 1 : levelWidth-1);
                            double throneLocY = y*(levelWidth+6) + 3 + (rotate == 45 || rotate == 315 ? 1 : levelWidth-1);
                            //corner columns are not turned diagonally
                            if(statuesOrColumnsType.contains("Corner")) {
                                rotate -= 45;
                            }

                            Rectangle r = new Rectangle(throneLocX * 300 - scaleW/2,  throneLocY * 300 - scaleH/2, scaleW, scaleH);

                            boolean intersect = isIntersect(featureBoundingBoxes, throneLocX, throneLocY, scaleW, scaleH);
                            if (!intersect) {//has feature been placed?

                                placeFeature(features, featureLayer, featureBoundingBoxes, rotate, throneLocX, throneLocY, -1, -1,  statuesOrColumnsType, "statue");

                                placed = true;
                            }
                            tries++;
                        }
                    }

                }


            }

            // Step to the next cell and the next level down; with "levels below" 2 the levels -1
            // and -2 are drawn and the loop ends after -2, when level becomes -3.
            x++;
            //Go down to the next level
            level--;
            if(level < -bottomLevel) {
                complete = true;
            }
        }


        // Turns the highest cell indices into grid-square extents. With levelWidth 4, "levels
        // above" 2, "levels below" 1 and "levels wrap" 3, the drawn levels 3, 2, 1 and -1 fill
        // cells (0,0), (1,0), (2,0) and (0,1), so maxX = 3 × 10 = 30 and maxY = 2 × 10 = 20.
        maxX = (maxX+1)*(levelWidth+6);
        maxY = (maxY+1)*(levelWidth+6);

        //ensure tiles can account for the new max depth, in case we went beyond it
        if(terrain.length < maxX || terrain[0].length < maxY) {
            // The replacement is at least as large as the old grid on each axis; terrain.length is
            // matched against the x extent and terrain[0].length against the y extent.
            Terrain[][] t2 = new Terrain[Math.max(maxX,terrain.length)][Math.max(maxY,terrain[0].length)];
            System.out.println("t2:"+t2.length+":"+t2[0].length);
            for(int i=0;i<t2.length;i++) {
                for(int j=0;j<t2[i].length;j++) {
                    // Every cell of the new grid is a new Blank tile; nothing from the old grid is
                    // copied across.
                    t2[i][j] = new Terrain("Blank", false);
                }
            }
            terrain = t2;
        }

        // The array passed in comes back unchanged when it was already large enough.
        return terrain;
    }
}
