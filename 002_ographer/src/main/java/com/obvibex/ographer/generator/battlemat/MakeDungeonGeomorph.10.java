package com.obvibex.ographer.generator.battlemat;

import com.obvibex.ographer.data.BattlematDataExitInfo;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.typesstyles.TextureType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import javafx.geometry.Point2D;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polygon;

public class MakeDungeonGeomorph {

    //furnish bedroom room
    public static void makeDungeonBedroom(Random r, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes, MapLayer featurelayer,
                                          double tilesx, double tilesy, double offsetx, double offsety,
                                          double w, double h, int rotate, double doorx, double doory, double doorrotation) {
        // A negative doorrotation means no door is placed.
        if(doorrotation >= 0) {
            placeFeature(features, tilesx, tilesy, rotate, featurelayer, offsetx + doorx, offsety + doory, doorrotation, "Battlemat/Door Wood", "door");
        }

            //red, blue or plain bedding
            String funriturecolor = "";
            // Draws come in a fixed order, so the same seed reproduces the same room. Reordering
            // draws changes every later result.
            double funriturecolord = r.nextDouble();
            // Each colour has about a one-third chance. The remaining third keeps the empty
            // suffix, giving plain bedding.
            if      (funriturecolord < 0.33) { funriturecolor = " Red"; }
            else if (funriturecolord < 0.66) { funriturecolor = " Blue"; }
            double finishd = r.nextDouble();
            // Pine is the fallback for the top third of draws. The finish name is appended to
            // every furniture asset, so all pieces match.
            String finish = "Pine"; //Pine, Walnut, or Weathered
            if      (finishd < 0.33) { finish = "Walnut"; }
            else if (finishd < 0.66) { finish = "Weathered"; }

            //get bed location and orientation away from door
            double bedx = w - 0.9;
            double bedy = 1;
            double bedrotate = 90.0;
            double deskx = 0.4;
            double desky = 0.9;
            double deskrotate = 270.0;
            double chairx = 0.7;
            double chairy = 0.9;
            double chairrotate = 90.0;
            double cratex = w - 0.5;
            double cratey = h - 0.4;
            double crate2x = w - 1.2;
            double crate2y = h - 0.4;
            double tablex = w - 1;
            double tabley = h - 0.7;
            double tablerotate = 0.0;
            double chair1tablex = w - 0.8;
            double chair1tabley = h - 0.9;
            double chair1tablerotate = 0.0;
            double chair2tablex = w - 1.2;
            double chair2tabley = h - 0.9;
            double chair2tablerotate = 0.0;
            double bookcasex = 0.3;
            double bookcasey = 2;
            double bookcaserotate = 270;
            double bookcase2x = w - 0.3;
            double bookcase2y = 2;
            double bookcase2rotate = 90;

            // The default layout suits a door in the top-left area. Each branch moves pieces away
            // from the door's quadrant. A door beyond h is only logged, and the defaults are kept.
            if(doorx < w/2) {
                if(doory < h/2) {
                    desky = h - 0.9;
                    chairy = h - 0.9;
                } else if (doory > h) {
                    System.err.println("1 doorx,doory:" + doorx + "," + doory + " w,h:" + w + "," + h);
                }
            }
            else {
                // With the door in the upper right, the bed moves to the lower left and the first
                // bookcase moves to the top wall.
                if(doory < h/2) {
                    bedx = 1;
                    bedy = h - 0.9;
                    bedrotate = 180.0;
                    bookcasex = 1.2;
                    bookcasey = 0.3;
                    bookcaserotate = 0.0;
                }
                else if(doory <= h) {
                    cratex = 0.5;
                    crate2x = 1.2;
                    tablex = 1.0;
                    chair1tablex = 0.8;
                    chair2tablex = 1.2;
                } else {
                    System.err.println("2 doorx,doory:" + doorx + "," + doory + " w,h:" + w + "," + h);
                }
            }
            // The rug is placed before the furniture, at the room centre, with a random size from
            // 200 to 380. It uses the bed's rotation.
            if(r.nextBoolean()) {//rug
                double rugsize = 200 + r.nextDouble()*180;
                placeFeature(features, tilesx, tilesy, rotate, featurelayer, offsetx + w/2,
                        offsety + h/2, rugsize, -1.0, bedrotate, "Battlemat/Rug Square", "rug");
            }
            placeFeature(features, tilesx, tilesy, rotate, featurelayer, offsetx + bedx, offsety + bedy, bedrotate, "Battlemat/Bed Double" + funriturecolor + " " + finish, "bed");
            placeFeature(features, tilesx, tilesy, rotate, featurelayer, offsetx + chairx, offsety + chairy, chairrotate, "Battlemat/Chair " + finish, "chair");
            placeFeature(features, tilesx, tilesy, rotate, featurelayer, offsetx + deskx, offsety + desky, deskrotate, "Battlemat/Desk " + finish, "desk");
            placeFeature(features, tilesx, tilesy, rotate, featurelayer, offsetx + bookcasex, offsety + bookcasey, bookcaserotate, "Battlemat/Bookcase " + finish, "bookcase");
            if(r.nextBoolean()) { //2nd bookcase
                placeFeature(features, tilesx, tilesy, rotate, featurelayer, offsetx + bookcase2x, offsety + bookcase2y, bookcase2rotate, "Battlemat/Bookcase " + finish, "bookcase");
            }
            // Half the time a table with two chairs is added, a quarter of the time two crates,
            // and otherwise neither.
            double otherfeature = r.nextDouble();
            if(otherfeature < 0.5) { //table w/chairs
                placeFeature(features, tilesx, tilesy, rotate, featurelayer, offsetx + chair1tablex, offsety + chair1tabley, chair1tablerotate, "Battlemat/Chair " + finish, "chair");
                placeFeature(features, tilesx, tilesy, rotate, featurelayer, offsetx + chair2tablex, offsety + chair2tabley, chair2tablerotate, "Battlemat/Chair " + finish, "chair");
                placeFeature(features, tilesx, tilesy, rotate, featurelayer, offsetx + tablex, offsety + tabley, tablerotate, "Battlemat/Table Rectangle " + finish, "table");
            }
            else if(otherfeature < 0.75){
                placeFeature(features, tilesx, tilesy, rotate, featurelayer, offsetx + cratex, offsety + cratey, 0.0, "Battlemat/Crate Medium", "crate");
                placeFeature(features, tilesx, tilesy, rotate, featurelayer, offsetx + crate2x, offsety + crate2y, 0.0, "Battlemat/Crate Medium", "crate");
            }
    }

    //table with three chairs on each long side
    public static void placeTableAndChairs(List<Feature> features, MapLayer featurelayer,
                                           double sx, double sy, int x, int y, int rotate, String finish) {
        // Three chairs sit 0.6 apart half a tile above the table centre, facing 0. Three more sit
        // half a tile below, turned 180 to face the table.
        placeFeature(features, sx, sy, rotate, featurelayer, x + .6, y - .5, 0.0, "Battlemat/Chair " + finish, "chair");
        placeFeature(features, sx, sy, rotate, featurelayer, x   , y - .5, 0.0, "Battlemat/Chair " + finish, "chair");
        placeFeature(features, sx, sy, rotate, featurelayer, x - .6, y - .5, 0.0, "Battlemat/Chair " + finish, "chair");

        placeFeature(features, sx, sy, rotate, featurelayer, x + .6, y + .5, 180.0, "Battlemat/Chair " + finish, "chair");
        placeFeature(features, sx, sy, rotate, featurelayer, x   , y + .5, 180.0, "Battlemat/Chair " + finish, "chair");
        placeFeature(features, sx, sy, rotate, featurelayer, x - .6, y + .5, 180.0, "Battlemat/Chair " + finish, "chair");

        // The table is placed after its chairs.
        placeFeature(features, sx, sy, rotate, featurelayer, x, y, 0.0, "Battlemat/Table Rectangle " + finish, "table");
    }

    private static void makeDungeonRoomOrCorridor(Random r, boolean starting, BattlematDataExitInfo entrance,
                                                  List<MapShape> shapes, List<Feature> features, HashSet<Note> notes, MapLayer featurelayer,
                                                  MapLayer shapelayer, boolean[][] usedtiles, List<BattlematDataExitInfo> exits,
                                                  Polygon p, double sx, double sy, int w, int h, double offsetx, double offsety) {
        // Rooms run from sx,sy to ex,ey in tile units, where w and h are whole tiles.
        double ex = sx + w;
        double ey = sy + h;

        boolean success = makeDungeonRoomShape(shapes, usedtiles, p, sx, sy, ex, ey, shapelayer);

        //note with the room size at the center point
        Note n = new Note(ViewLevel.BATTLEMAT, (sx + w/2.0) * 300.0, (sy + h/2.0) * 300.0);
        n.setTitle(w + "," + h);
        notes.add(n);

        // A failed shape gets no exits or walls. The feature sitting exactly on the entrance point
        // is dropped, so no door leads into a room that was never built. Matching uses exact
        // double equality. If nothing matches, found stays null and remove(null) leaves the list
        // unchanged.
        if(!success) { //remove the placeholder feature that matches the entrance location
            Feature found = null;
            for(Feature f: features) {
                Point2D pt = f.getLocation(ViewLevel.BATTLEMAT);
                if(pt.getX() == entrance.x && pt.getY() == entrance.y) {
                    found = f;
                    break;
                }
            }
            features.remove(found);

            return;
        }

        //starting room gets at least 3 exits in total, up to 1-3 per side depending on its size
        int exitsnorth = 0;
        int exitssouth = 0;
        int exitseast = 0;
        int exitswest = 0;
        if(starting) {
            // All four counts are redrawn together until they sum to at least 3. Each count lies
            // in 0..n-1, where n is 2, 3 or 4 depending on whether the side exceeds 4 or 8 tiles.
            // The smallest room can still reach 4, so the loop can end. Non-starting rooms get no
            // random exits.
            while(exitsnorth + exitssouth + exitseast + exitswest < 3) {
                exitssouth = (int) (r.nextDouble() * (w > 8 ? 4 : w > 4 ? 3 : 2));
                exitswest = (int) (r.nextDouble() * (h > 8 ? 4 : h > 4 ? 3 : 2));
                exitsnorth = (int) (r.nextDouble() * (w > 8 ? 4 : w > 4 ? 3 : 2));
                exitseast = (int) (r.nextDouble() * (h > 8 ? 4 : h > 4 ? 3 : 2));
            }
        }

        /* add entrance and exits on each side, create Door where needed*/
        //go east
        List<BattlematDataExitInfo> corridorsanddirectionseast = new ArrayList<>();
        // The entrance side comes from type % 12: 9 is east, 6 north, 0 south and 3 west. The
        // entrance is added with type 0.0, below 12, so the wall leaves a gap for it but places no
        // door.
        if(entrance!= null && entrance.type % 12 == 9) {
            BattlematDataExitInfo exit = new BattlematDataExitInfo(ex, sy + offsety, 0.0, -1.0, -1.0);
            corridorsanddirectionseast.add(exit);
        }
        for(int i=0; i < exitseast; i++) {
            // This picks a doorway centre on a half-tile step strictly inside the side. With h =
            // 3, (int)(5 * r) gives 0..4, then +1 and /2 give 0.5..2.5 from sy. A doorway at
            // either end is limited to width 1 so it cannot run past the corner.
            double doorway1 = sy + (((int)( (h * 2 - 1) * r.nextDouble())) + 1)/2.0;
            int maxwidth = -1;
            if(doorway1 == sy + 0.5 || doorway1 == ey - 0.5) {
                maxwidth = 1;
            }
            BattlematDataExitInfo exit = new BattlematDataExitInfo(ex, doorway1, 15, -1.0, maxwidth);
            exits.add(exit);
            corridorsanddirectionseast.add(exit);
        }
        //add wall going south/north
        makeWallGoingNorthSouth(shapes, features, exits, ex, sy, ey, corridorsanddirectionseast, shapelayer, featurelayer);

        //go north
        List<BattlematDataExitInfo> corridorsanddirectionsnorth = new ArrayList<>();
        if(entrance!= null && entrance.type % 12 == 6) {
            BattlematDataExitInfo exit = new BattlematDataExitInfo(sx + offsetx, sy, 0.0, -1.0, -1.0);
            corridorsanddirectionsnorth.add(exit);
        }
        for(int i=0; i < exitsnorth; i++) {
            double doorway1 = sx + (((int)( (w * 2 - 1) * r.nextDouble())) + 1)/2.0;
            int maxwidth = -1;
            if(doorway1 == sx + 0.5 || doorway1 == ex - 0.5) {
                maxwidth = 1;
            }
            BattlematDataExitInfo exit = new BattlematDataExitInfo(doorway1, sy, 12, maxwidth, -1.0);
            exits.add(exit);
            corridorsanddirectionsnorth.add(exit);
        }
        //add wall going east/west
        makeWallGoingWestEast(shapes, features, exits, sx, ex, sy, corridorsanddirectionsnorth, shapelayer, featurelayer);

        //go south
        List<BattlematDataExitInfo> corridorsanddirectionssouth = new ArrayList<>();
        if(entrance!= null && entrance.type % 12 == 0) {
            BattlematDataExitInfo exit = new BattlematDataExitInfo(sx + offsetx, ey, 0.0, -1.0, -1.0);
            corridorsanddirectionssouth.add(exit);
        }
        for(int i=0; i < exitssouth; i++) {
            double doorway1 = sx + (((int)( (w * 2 - 1) * r.nextDouble())) + 1)/2.0;
            int maxwidth = -1;
            if(doorway1 == sx + 0.5 || doorway1 == ex - 0.5) {
                maxwidth = 1;
            }
            BattlematDataExitInfo exit = new BattlematDataExitInfo(doorway1, sy + h, 18, maxwidth, -1.0);
            exits.add(exit);
            corridorsanddirectionssouth.add(exit);
        }
        //add wall going east/west
        makeWallGoingWestEast(shapes, features, exits, sx, ex, ey, corridorsanddirectionssouth, shapelayer, featurelayer);

        //go west
        List<BattlematDataExitInfo> corridorsanddirectionswest = new ArrayList<>();
        if(entrance!= null && entrance.type % 12 == 3) {
            BattlematDataExitInfo exit = new BattlematDataExitInfo(sx, sy + offsety, 0.0, -1.0, -1.0);
            corridorsanddirectionswest.add(exit);
        }
        for(int i=0; i < exitswest; i++) {
            double doorway1 = sy + (((int)( (h * 2 - 1) * r.nextDouble())) + 1)/2.0;
            int maxwidth = -1;
            if(doorway1 == sy + 0.5 || doorway1 == ey - 0.5) {
                maxwidth = 1;
            }
            BattlematDataExitInfo exit = new BattlematDataExitInfo(sx, doorway1, 21, -1.0, maxwidth);
            exits.add(exit);
            corridorsanddirectionswest.add(exit);
        }
        //add wall going north/south
        makeWallGoingNorthSouth(shapes, features, exits, sx, sy, ey, corridorsanddirectionswest, shapelayer, featurelayer);
    }

    private static boolean makeDungeonRoomShape(List<MapShape> shapes, boolean[][] usedtiles, Polygon p, double sx, double sy, double ex, double ey, MapLayer shapesML) {
        //check if any usedtiles in rectangle are true
        int minx = (int)Math.min(sx,ex);
        // Adding 0.5 before truncating rounds a half-tile end up to cover its tile. For example,
        // ex = 5.5 gives maxx = 6.
        int maxx = (int)Math.max(sx + 0.5, ex + 0.5);
        int miny = (int)Math.min(sy,ey);
        int maxy = (int)Math.max(sy + 0.5, ey + 0.5);

        // The whole rectangle is checked before anything is marked. A clash or an out-of-grid tile
        // returns false with usedtiles and shapes untouched.
        for(int i = minx; i < maxx; i++) {
            if(i < 0 || i >= usedtiles.length) {
                return false;
            }
            for(int j = miny; j < maxy; j++) {
                if(j < 0 || j >= usedtiles[i].length) {
                    return false;
                }
                if(usedtiles[i][j]) {
                    return false;
                }
            }
        }

        //add polygon to shapes
        p.getPoints().addAll(sx * 300.0, sy * 300.0,
                sx * 300.0, ey * 300.0,
                ex * 300.0, ey * 300.0,
                ex * 300.0, sy * 300.0);
        MapShape ms = new MapShape(ViewLevel.BATTLEMAT, ViewLevel.BATTLEMAT,
                    p, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false, "room",
                    0, 0, 0, 0, true, true, true, true, shapesML);
        p.setStrokeWidth(0.0);
        ms.setFillTexture(TextureType.ALL_TEXTURES.get("Cobblestone Light"));
        //set the polygon's fill directly as well
        ImagePattern newtexture = new ImagePattern(TextureType.ALL_TEXTURES.get("Cobblestone Light").getIcon(), 0, 0, 50, 25, false);
        p.setFill(newtexture);
        // Index 0 keeps the floor below walls and shapes added later.
        shapes.add(0, ms); //insert as bottom shape

        //update usedtiles
        for(int i = minx; i < maxx; i++) {
            for(int j = miny; j < maxy; j++) {
                usedtiles[i][j] = true;
            }
        }

        return true;
    }

    //Generic, could be reused anywhere
    public static boolean makeWallGoingNorthSouth(List<MapShape> shapes, List<Feature> features, List<BattlematDataExitInfo> exits, double x, double sy, double ey, List<BattlematDataExitInfo> corridorsanddirections, MapLayer shapeml, MapLayer featureml) {
        // The wall starts at sy. Each opening adds a LineTo and MoveTo pair, and a final LineTo
        // closes the run at ey.
        Path wallPath = new Path();
        wallPath.getElements().add(new MoveTo(x * 300.0, sy * 300.0));

        // Openings are keyed by their coordinate along the wall so the path runs in order. Two
        // openings at the same position collapse into one, and the later type wins.
        TreeMap<Double,Double> sortedcorridorsanddirections = new TreeMap<>();
        for(BattlematDataExitInfo entry: corridorsanddirections) {
            sortedcorridorsanddirections.put(entry.y, entry.type);
        }
        for(Double entry: sortedcorridorsanddirections.keySet()) {
            Double val = sortedcorridorsanddirections.get(entry);
            // Each opening cuts a one-tile gap: the wall is drawn up to half a tile before the
            // centre, then the pen jumps to half a tile after it.
            wallPath.getElements().add(new LineTo(x * 300.0, (entry - 0.5) * 300.0 ));

            // A negative type marks a gap with no exit. The new exit's width is limited by the
            // distance to the nearer end of the wall.
            if(val >= 0) {
                double maxwidth = Math.min(entry - sy, ey - entry);
                exits.add(new BattlematDataExitInfo(x, sy + entry, val, maxwidth, -1.0));

                // Types 12 and above are doors. The door is rotated 90 to lie across a north-south
                // wall.
                if(val >= 12) { //door
                    Feature door1 = new Feature("Battlemat/Door Wood", false, false, false, false, null,
                            90, null, -1, -1, false, false, null, "door", false, false, false, false, featureml);
                    door1.setLocation(ViewLevel.BATTLEMAT, new Point2D(x * 300.0, entry * 300.0));
                    features.add(door1);
                }
            }
            wallPath.getElements().add(new MoveTo(x * 300.0, (entry + 0.5) * 300.0 ));
        }

        wallPath.getElements().add(new LineTo(x * 300.0, ey * 300.0));
        MapShape wallShape = new MapShape(ViewLevel.BATTLEMAT, ViewLevel.BATTLEMAT,
                    wallPath, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false, "wall",
                    0, 0, 0, 0, true, true, true, true, shapeml);
        // The 0.22 stroke width is the wall thickness. The texture is set on both the shape and
        // the path so each carries it.
        wallPath.setStrokeWidth(0.22);
        wallShape.setStrokeTexture(TextureType.ALL_TEXTURES.get("Rock Dark"));
        //set the path's stroke directly as well
        ImagePattern newtexture = new ImagePattern(TextureType.ALL_TEXTURES.get("Rock Dark").getIcon(), 0, 0, 50, 25, false);
        wallPath.setStroke(newtexture);
        // With no fill, only the stroked wall shows and the open path is not filled.
        wallPath.setFill(null); //transparent
        shapes.add(wallShape);
        return true;
    }

    //Generic, could be reused anywhere
    public static boolean makeWallGoingWestEast(List<MapShape> shapes, List<Feature> features, List<BattlematDataExitInfo> exits, double sx, double ex, double y, List<BattlematDataExitInfo> corridorsanddirections, MapLayer shapeml, MapLayer featureml) {
        Path wallPath = new Path();
        wallPath.getElements().add(new MoveTo(sx * 300.0, y * 300.0));

        TreeMap<Double,Double> sortedcorridorsanddirections = new TreeMap<>();
        for(BattlematDataExitInfo entry: corridorsanddirections) {
            sortedcorridorsanddirections.put(entry.x, entry.type);
        }
        for(Double entry: sortedcorridorsanddirections.keySet()) {
            Double val = sortedcorridorsanddirections.get(entry);
            // The same one-tile gap around each opening, here along x.
            wallPath.getElements().add(new LineTo((entry - 0.5) * 300.0, y * 300.0));
            if(val >= 0) {
                double maxwidth = Math.min(entry - sx, ex - entry);
                exits.add(new BattlematDataExitInfo(sx + entry, y, val, maxwidth, -1.0));

                // Types 12 and above are doors. Rotation 0 suits an east-west wall, unlike the 90
                // used for north-south walls.
                if(val >= 12) { //door
                    Feature door1 = new Feature("Battlemat/Door Wood", false, false, false, false, null,
                            0, null, -1, -1, false, false, null, "door", false, false, false, false, featureml);
                    door1.setLocation(ViewLevel.BATTLEMAT, new Point2D(entry * 300.0, y * 300.0));
                    features.add(door1);
                }
            }
            wallPath.getElements().add(new MoveTo((entry + 0.5) * 300.0, y * 300.0));
        }

        wallPath.getElements().add(new LineTo(ex * 300.0, y * 300.0));
        MapShape wallShape = new MapShape(ViewLevel.BATTLEMAT, ViewLevel.BATTLEMAT,
                wallPath, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false, "wall",
                0, 0, 0, 0, true, true, true, true, shapeml);
        wallPath.setStrokeWidth(0.22);
        wallShape.setStrokeTexture(TextureType.ALL_TEXTURES.get("Rock Dark"));
        //set the path's stroke directly as well
        ImagePattern newtexture = new ImagePattern(TextureType.ALL_TEXTURES.get("Rock Dark").getIcon(), 0, 0, 50, 25, false);
        wallPath.setStroke(newtexture);
        wallPath.setFill(null); //transparent
        shapes.add(wallShape);
        return true;
    }
}
