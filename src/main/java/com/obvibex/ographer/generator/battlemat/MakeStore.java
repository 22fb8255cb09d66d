/*
 * Generates a random store battlemat. The ground floor is a main room with a shallower storage
 * room directly above it, sharing its top wall. On a coin flip there is also an upstairs, drawn as
 * a separate footprint three units to the right of the main room and split into a living room
 * above two bedrooms. Room outlines go into the shapes list through
 * BattlematDataGenerator.makeRoom, and furniture, doors and windows go into the features list,
 * positioned in grid units multiplied by 300. generateStore lays out the rooms, grows the terrain
 * grid with blank cells if it is too small, and finally puts a ground shape covering the whole
 * grid at the front of the shapes list.
 */
package com.obvibex.ographer.generator.battlemat;

import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.TextureType;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Polygon;

/**
 * Every method is static and works by appending to the shapes and features lists it is given.
 */
public class MakeStore {

    //Builds a store: main room with a storage room behind it, and optionally an upstairs with a living room and two bedrooms
    public static Terrain[][] generateStore(Terrain[][] t, List<MapShape> shapes, List<Feature> features, MapLayer ml, MapLayer shapelayer) {
        // Texture for the ground shape that is laid over the whole grid at the end.
        String base = "Forest Floor";
        new ImagePattern(TextureType.ALL_TEXTURES.get("Rock Dark").getIcon(), 0, 0, 50, 25, false);

        // Main room floor: 30% Wood Dark, 40% Wood Light, and the remaining 30% Wood.
        String mainfloor = "Wood";
        double mf = Math.random();
        if (mf < 0.3) {
            mainfloor = "Wood Dark";
        } else if (mf < 0.7) {
            mainfloor = "Wood Light";
        }

        // Storage floor: roughly even thirds of Cobblestone Dark, Cobblestone and Cobblestone
        // Light.
        String storagefloor = "Cobblestone Light";
        double kf = Math.random();
        if (kf < .33) {
            storagefloor = "Cobblestone Dark";
        } else if (kf < .66) {
            storagefloor = "Cobblestone";
        }

        // Upstairs floor: roughly even thirds of Wood, Wood Dark and Wood Light.
        String topfloor = "Wood Light";
        double tf = Math.random();
        if (tf < .33) {
            topfloor = "Wood";
        } else if (tf < .66) {
            topfloor = "Wood Dark";
        }

        Polygon mainpoly = new Polygon();
        // (int)(Math.random()*n) yields 0 to n-1, so the main room spans x 3 to 7 or 8 and y 5 to
        // 9, 10 or 11. That makes it 4 or 5 wide and 4 to 6 tall.
        double mainleft = 3;
        double maintop = 5;
        double mainright = (int) (Math.random() * 2) + 7;
        double mainbottom = (int) (Math.random() * 3) + 9;
        makeStoreMainRoom(shapes, features, "Rock Dark", mainfloor, mainpoly, mainleft, maintop, mainright, mainbottom, ml, shapelayer);

        // 50% chance of an upstairs. This also decides where the upper crate row goes further
        // down.
        boolean hasupperlevel = Math.random() < .5;

        Polygon storagepoly = new Polygon();
        double storageleft = 3;
        // storagetop is 3 or 2, so the storage room is 2 or 3 deep. It shares the wall at y 5 and
        // the right edge with the main room.
        double storagetop = 5 - ((int) (Math.random() * 2) + 2);
        double storagebottom = 5;
        BattlematDataGenerator.makeRoom(shapes, storagepoly, storageleft, storagetop, mainright, storagebottom, "Rock Dark", storagefloor, shapelayer, "room");
        // Outside door on the storage room's top wall, half a unit in from its left edge.
        Feature backdoor = new Feature("Battlemat/Door Wood", false, false, false, false, null, 0, null, -1, -1, false, false,
                null, "door", false, false, false, false, ml);
        backdoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((storageleft + .5) * 300, (storagetop) * 300));
        features.add(backdoor);
        // Connecting door on the wall at y 5 shared by the storage and main rooms.
        Feature srdoor = new Feature("Battlemat/Door Wood", false, false, false, false, null, 0, null, -1, -1, false, false,
                null, "door", false, false, false, false, ml);
        srdoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((storageleft + .5) * 300, (storagebottom) * 300));
        features.add(srdoor);

        if (hasupperlevel) {

            Polygon stairwallpoly = new Polygon();
            // Top and bottom are both storagetop + 1, so this zero-height room acts as a wall line
            // across the last three units of the storage room. It closes off a stair corner, which
            // the door at mainright - 0.5 opens into.
            BattlematDataGenerator.makeRoom(shapes, stairwallpoly, mainright - 3, storagetop + 1, mainright, storagetop + 1, "Rock Dark", storagefloor, shapelayer, "room");
            Feature stairdoor = new Feature("Battlemat/Door Wood", false, false, false, false, null, 0, null, -1, -1, false, false,
                    null, "door", false, false, false, false, ml);
            stairdoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((mainright - .5) * 300, (storagetop + 1) * 300));
            features.add(stairdoor);
            // Three crates packed into the stair corner beside the stairs.
            Feature box0 = new Feature("Battlemat/Box Wood", false, false, false, false, null, 0, null, 50, 50, false, false,
                    null, "table", false, false, false, false, ml);
            box0.setLocation(ViewLevel.BATTLEMAT, new Point2D((mainright - 1.1) * 300, (storagetop + .6) * 300));
            features.add(box0);
            Feature box1 = new Feature("Battlemat/Box Wood", false, false, false, false, null, 0, null, 50, 50, false, false,
                    null, "table", false, false, false, false, ml);
            box1.setLocation(ViewLevel.BATTLEMAT, new Point2D((mainright - .7) * 300, (storagetop + .2) * 300));
            features.add(box1);
            Feature box2 = new Feature("Battlemat/Box Wood", false, false, false, false, null, 0, null, 50, 50, false, false,
                    null, "table", false, false, false, false, ml);
            box2.setLocation(ViewLevel.BATTLEMAT, new Point2D((mainright - .25) * 300, (storagetop + .3) * 300));
            features.add(box2);
            // The stairs sit at mainright - 2. makeStoreUpstairsMainroom uses the same offset from
            // its right edge, so both ends line up relative to their rooms.
            Feature stair1 = new Feature("Battlemat/Stairs Wood", false, false, false, false, null, 90, null, 90, 200, false, false,
                    null, "stairs", false, false, false, false, ml);
            stair1.setLocation(ViewLevel.BATTLEMAT, new Point2D((mainright - 2) * 300, (storagetop + .5) * 300));
            features.add(stair1);

            // The upstairs starts three units right of the main room, matches its width and spans
            // y from storagetop to mainbottom. With mainright 7, mainbottom 10 and storagetop 3:
            // the bedrooms run x 10 to 12 and 12 to 14 over y 7 to 10, and the living room runs x
            // 10 to 14 over y 3 to 7. The - 1 leaves the living room one unit taller than the
            // bedrooms.
            double bedroom1left = mainright + 3;
            double bedroom1right = mainright + 3 + (mainright - mainleft) / 2;
            double bedroomtop = mainbottom - (mainbottom - storagetop - 1) / 2;
            // The first bedroom gets windowleft and the second gets windowright, so their
            // furniture mirrors across the shared wall at bedroom1right.
            makeStoreUpstairsBedroom(shapes, features, "Rock Dark", topfloor, new Polygon(), bedroom1left, bedroomtop, bedroom1right, mainbottom,
                    true, false, ml, shapelayer);

            double bedroom2right = mainright + 3 + (mainright - mainleft);
            makeStoreUpstairsBedroom(shapes, features, "Rock Dark", topfloor, new Polygon(), bedroom1right, bedroomtop, bedroom2right, mainbottom,
                    false, true, ml, shapelayer);

            makeStoreUpstairsMainroom(shapes, features, "Rock Dark", topfloor, new Polygon(), bedroom1left, storagetop, bedroom2right, bedroomtop, ml, shapelayer);


            // The grid is compared as [x][y]: its width must reach two units past the upstairs and
            // its height two units past the main room's bottom. Example: a 10x10 grid with
            // bedroom2right 14 and mainbottom 11 becomes 16x13, filled with Blank terrain.
            if (t.length < bedroom2right + 2 || t[0].length < mainbottom + 2) {
                Terrain[][] t2 = new Terrain[Math.max((int) (bedroom2right + 2), t.length)][Math.max((int) (mainbottom + 2), t[0].length)];
                for (int i = 0; i < t2.length; i++) {
                    for (int j = 0; j < t2[i].length; j++) {
                        t2[i][j] = new Terrain("Blank", false);
                    }
                }
                t = t2;
            }

            // Light blue backdrop spanning one unit either side of the upstairs and the full grid
            // height. List.add at index 1 needs at least one shape already in the list. The later
            // insert of the forest floor at index 0 pushes the backdrop to index 2.
            MapShape sky = BattlematDataGenerator.makeRoom(bedroom1left - 1, 0, bedroom2right + 1, t[0].length, "Rock Dark", 0, Color.LIGHTBLUE, shapelayer);
            shapes.add(1, sky);

        } else if (t.length < mainright + 2 || t[0].length < mainbottom + 2) {
            // Without an upstairs, the grid only needs to cover the main room plus a two-unit
            // margin on the right and bottom.
            Terrain[][] t2 = new Terrain[Math.max((int) (mainright + 2), t.length)][Math.max((int) (mainbottom + 2), t[0].length)];
            for (int i = 0; i < t2.length; i++) {
                for (int j = 0; j < t2[i].length; j++) {
                    t2[i][j] = new Terrain("Blank", false);
                }
            }
            t = t2;
        }

        // Ground shape over the whole grid, possibly enlarged, placed first in the list ahead of
        // every room and the sky.
        MapShape forestFloor = BattlematDataGenerator.makeRoom(0, 0, t.length, t[0].length, "Rock Dark", 0, base, shapelayer);
        shapes.add(0, forestFloor);

        //Basement Storage area crates
        for (double i = storageleft + 1.1; i < mainright - .2; i += .45) {
            // Crates along the storage room's bottom wall at y 4.75, every 0.45 units from x 4.1.
            // With mainright 8 this gives nine crates, from 4.1 to 7.7, stopping before 7.8.
            Feature box1 = new Feature("Battlemat/Box Wood", false, false, false, false, null, 0, null, 50, 50, false, false,
                    null, "table", false, false, false, false, ml);
            box1.setLocation(ViewLevel.BATTLEMAT, new Point2D((i) * 300, (storagebottom - .25) * 300));
            features.add(box1);
        }
        // This second run is at the same height but starts 0.22 further right and stops 0.25
        // sooner, so its crates sit in the gaps of the first run.
        for (double i = storageleft + 1.32; i < mainright - .45; i += .45) {
            Feature box1 = new Feature("Battlemat/Box Wood", false, false, false, false, null, 0, null, 50, 50, false, false,
                    null, "table", false, false, false, false, ml);
            box1.setLocation(ViewLevel.BATTLEMAT, new Point2D((i) * 300, (storagebottom - .25) * 300));
            features.add(box1);
        }
        // A second pair of rows is added only when the storage room is 3 deep (storagetop 2). It
        // starts one unit further in and ends one unit earlier than the bottom rows.
        if ((storagebottom - storagetop) > 2) {
            double y = storagetop + .25;
            // With an upstairs the rows move down to y 3.25, below the stair wall at storagetop +
            // 1 = 3.
            if (hasupperlevel) y = storagetop + 1.25;

            for (double i = storageleft + 2.1; i < mainright - 1.2; i += .45) {
                Feature box1 = new Feature("Battlemat/Box Wood", false, false, false, false, null, 0, null, 50, 50, false, false,
                        null, "table", false, false, false, false, ml);
                box1.setLocation(ViewLevel.BATTLEMAT, new Point2D((i) * 300, (y) * 300));
                features.add(box1);
            }
            for (double i = storageleft + 2.32; i < mainright - 1.45; i += .45) {
                Feature box1 = new Feature("Battlemat/Box Wood", false, false, false, false, null, 0, null, 50, 50, false, false,
                        null, "table", false, false, false, false, ml);
                box1.setLocation(ViewLevel.BATTLEMAT, new Point2D((i) * 300, (y) * 300));
                features.add(box1);
            }
        }

        // This can be a new, larger array rather than the one passed in, so callers must use the
        // returned grid.
        return t;
    }

    //Upstairs living room: stairs, two tables with six chairs, a fireplace and two windows
    private static void makeStoreUpstairsMainroom(List<MapShape> shapes, List<Feature> features, String stroketexture, String filltexture, Polygon mainroompoly,
                                                  double mainroomleft, double mainroomtop, double mainroomright, double mainroombottom, MapLayer ml, MapLayer shapelayer) {
        // Furniture finish, roughly even thirds of Walnut, Weathered and Pine, used for the chairs
        // and both tables.
        String furniture = "Pine";
        double ff = Math.random();
        if (ff < .33) {
            furniture = "Walnut";
        } else if (ff < .66) {
            furniture = "Weathered";
        }

        BattlematDataGenerator.makeRoom(shapes, mainroompoly, mainroomleft, mainroomtop, mainroomright, mainroombottom, stroketexture, filltexture, shapelayer, "room");

        // Stairs half a unit below the top wall at right - 2, the same spot relative to the right
        // edge as the ground floor stairs.
        Feature stair1 = new Feature("Battlemat/Stairs Wood", false, false, false, false, null, 90, null, 90, 200, false, false,
                null, "stairs", false, false, false, false, ml);
        stair1.setLocation(ViewLevel.BATTLEMAT, new Point2D((mainroomright - 2) * 300, (mainroomtop + .5) * 300));
        features.add(stair1);

        Polygon stairwallpoly = new Polygon();
        // Zero-height wall at top + 1 from right - 3 to right - 1. It leaves the last unit before
        // the right wall open, where the ground floor has a door instead.
        BattlematDataGenerator.makeRoom(shapes, stairwallpoly, mainroomright - 3, mainroomtop + 1, mainroomright - 1, mainroomtop + 1, "Rock Dark", filltexture, shapelayer, "room");
        Polygon stairwallpoly2 = new Polygon();
        // Zero-width wall from (right - 3, top + 1) back to the top wall, closing the left side of
        // the stair corner.
        BattlematDataGenerator.makeRoom(shapes, stairwallpoly2, mainroomright - 3, mainroomtop + 1, mainroomright - 3, mainroomtop, "Rock Dark", filltexture, shapelayer, "room");


        //Tables
        String chair = MakeHouse.getChair(furniture);
        // All six chairs surround the first table at (left + 1.2, top + 2.1). Three sit at top +
        // 1.7, and three at top + 2.5 are built with 180 instead of 0, each set at x offsets 0.8,
        // 1.2 and 1.6.
        Feature chair1 = new Feature(chair, false, false, false, false, null, 0, null, -1, -1, false, false,
                null, "chair", false, false, false, false, ml);
        chair1.setLocation(ViewLevel.BATTLEMAT, new Point2D((mainroomleft + .8) * 300, (mainroomtop + 1.7) * 300));
        features.add(chair1);
        Feature chair2 = new Feature(chair, false, false, false, false, null, 0, null, -1, -1, false, false,
                null, "chair", false, false, false, false, ml);
        chair2.setLocation(ViewLevel.BATTLEMAT, new Point2D((mainroomleft + 1.2) * 300, (mainroomtop + 1.7) * 300));
        features.add(chair2);
        Feature chair3 = new Feature(chair, false, false, false, false, null, 0, null, -1, -1, false, false,
                null, "chair", false, false, false, false, ml);
        chair3.setLocation(ViewLevel.BATTLEMAT, new Point2D((mainroomleft + 1.6) * 300, (mainroomtop + 1.7) * 300));
        features.add(chair3);
        Feature chair4 = new Feature(chair, false, false, false, false, null, 180, null, -1, -1, false, false,
                null, "chair", false, false, false, false, ml);
        chair4.setLocation(ViewLevel.BATTLEMAT, new Point2D((mainroomleft + .8) * 300, (mainroomtop + 2.5) * 300));
        features.add(chair4);
        Feature chair5 = new Feature(chair, false, false, false, false, null, 180, null, -1, -1, false, false,
                null, "chair", false, false, false, false, ml);
        chair5.setLocation(ViewLevel.BATTLEMAT, new Point2D((mainroomleft + 1.2) * 300, (mainroomtop + 2.5) * 300));
        features.add(chair5);
        Feature chair6 = new Feature(chair, false, false, false, false, null, 180, null, -1, -1, false, false,
                null, "chair", false, false, false, false, ml);
        chair6.setLocation(ViewLevel.BATTLEMAT, new Point2D((mainroomleft + 1.6) * 300, (mainroomtop + 2.5) * 300));
        features.add(chair6);

        Feature kitchentable1 = new Feature("Battlemat/Table Rectangle " + furniture, false, false, false, false, null, 0, null, 125, 100, false, false,
                null, "table", false, false, false, false, ml);
        kitchentable1.setLocation(ViewLevel.BATTLEMAT, new Point2D((mainroomleft + 1.2) * 300, (mainroomtop + 2.1) * 300));
        features.add(kitchentable1);

        // The second table mirrors the first from the right wall; no chairs are placed at it.
        Feature kitchentable2 = new Feature("Battlemat/Table Rectangle " + furniture, false, false, false, false, null, 0, null, 125, 100, false, false,
                null, "table", false, false, false, false, ml);
        kitchentable2.setLocation(ViewLevel.BATTLEMAT, new Point2D((mainroomright - 1.2) * 300, (mainroomtop + 2.1) * 300));
        features.add(kitchentable2);

        Feature kitchenfire1 = new Feature("Battlemat/Fireplace", false, false, false, false, null, 180, null, 90, 70, false, false,
                null, "table", false, false, false, false, ml);
        // Fireplace centred on the bottom wall, 0.2 above it. With left 10 and right 14 it sits at
        // x 12.
        kitchenfire1.setLocation(ViewLevel.BATTLEMAT, new Point2D((mainroomleft + (mainroomright - mainroomleft) / 2) * 300, (mainroombottom - .2) * 300));
        features.add(kitchenfire1);

        // One window on each side wall, two units below the top wall.
        Feature window1 = new Feature("Battlemat/Window No Light", false, false, false, false, null, 90, null, -1, -1, false, false,
                null, "Window", false, false, false, false, ml);

        window1.setLocation(ViewLevel.BATTLEMAT, new Point2D((mainroomleft) * 300, (mainroomtop + 2) * 300));
        features.add(window1);

        Feature window2 = new Feature("Battlemat/Window No Light", false, false, false, false, null, 90, null, -1, -1, false, false,
                null, "Window", false, false, false, false, ml);

        window2.setLocation(ViewLevel.BATTLEMAT, new Point2D((mainroomright) * 300, (mainroomtop + 2) * 300));
        features.add(window2);
    }

    /**
     * Upstairs bedroom with a double bed, desk and chair, a door and a window.
     * Furniture is mirrored depending on whether the window side is left or right.
     */
    private static void makeStoreUpstairsBedroom(List<MapShape> shapes, List<Feature> features, String stroketexture, String filltexture, Polygon guestroompoly,
                                                 double guestroomleft, double guestroomtop, double guestroomright, double guestroombottom, boolean windowleft,
                                                 boolean windowright, MapLayer ml, MapLayer shapelayer) {
        // Finish for bed, desk and chair, roughly even thirds of Walnut, Weathered and Pine.
        String furniture = "Pine";
        double ff = Math.random();
        if (ff < .33) {
            furniture = "Walnut";
        } else if (ff < .66) {
            furniture = "Weathered";
        }

        BattlematDataGenerator.makeRoom(shapes, guestroompoly, guestroomleft, guestroomtop, guestroomright, guestroombottom, stroketexture, filltexture, shapelayer, "room");

        String bed = MakeHouse.getDoubleBed(furniture);
        Feature ownerbed = new Feature(bed, false, false, false, false, null, 180, null, -1, -1, false, false,
                null, "bed", false, false, false, false, ml);
        // windowleft is tested first, so it wins if both flags are set. If neither is set, this
        // and the following features are added without a location from this method. Example for a
        // windowleft room at x 10 to 12, y 7 to 10: the bed goes at (11.2, 9.2) times 300, in the
        // bottom-right corner.
        if (windowleft) {
            ownerbed.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomright - .8) * 300, (guestroombottom - .8) * 300));
        } else if (windowright) {
            ownerbed.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft + .8) * 300, (guestroombottom - .8) * 300));
        }
        features.add(ownerbed);
        Feature ownerchair = new Feature(MakeHouse.getChair(furniture), false, false, false, false, null, 90, null, -1, -1, false, false,
                null, "chair", false, false, false, false, ml);
        // Chair and desk sit 0.7 below the top wall on the window side, the desk 0.3 and the chair
        // 0.5 from the side wall, so the chair is just inside the desk.
        if (windowleft) {
            ownerchair.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft + .5) * 300, (guestroomtop + .7) * 300));
        } else if (windowright) {
            ownerchair.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomright - .5) * 300, (guestroomtop + .7) * 300));
            // The mirrored layout turns the chair to 270.
            ownerchair.setRotate(270);
        }
        features.add(ownerchair);
        Feature ownerdesk = new Feature(MakeHouse.getDesk(furniture), false, false, false, false, null, 270, null, -1, -1, false, false,
                null, "desk", false, false, false, false, ml);
        if (windowleft) {
            ownerdesk.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft + .3) * 300, (guestroomtop + .7) * 300));
        } else if (windowright) {
            ownerdesk.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomright - .3) * 300, (guestroomtop + .7) * 300));
            // The mirrored layout turns the desk to 90.
            ownerdesk.setRotate(90);
        }
        features.add(ownerdesk);
        Feature ownerdoor = new Feature("Battlemat/Door Wood", false, false, false, false, null, 0, null, -1, -1, false, false,
                null, "door", false, false, false, false, ml);
        if (windowleft) {
            // Door on the top wall, one unit from the side away from the window. This wall is the
            // living room's bottom wall, so the door leads there.
            ownerdoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomright - 1) * 300, (guestroomtop) * 300));
        } else if (windowright) {
            ownerdoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft + 1) * 300, (guestroomtop) * 300));
        }
        features.add(ownerdoor);
        Feature window = new Feature("Battlemat/Window No Light", false, false, false, false, null, 0, null, -1, -1, false, false,
                null, "Window", false, false, false, false, ml);
        if (windowleft) {
            // Window on the bottom wall, 0.65 from the window-side corner.
            window.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft + .65) * 300, (guestroombottom) * 300));
        } else if (windowright) {
            window.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomright - .65) * 300, (guestroombottom) * 300));
        }
        features.add(window);
    }

    private static void makeStoreMainRoom(List<MapShape> shapes, List<Feature> features, String stroketexture, String filltexture,
                                          Polygon roompoly, double roomleft, double roomtop, double roomright, double roombottom, MapLayer ml, MapLayer shapelayer) {
        // Finish for the bookcases and long tables, roughly even thirds of Walnut, Weathered and
        // Pine.
        String furniture = "Pine";
        double ff = Math.random();
        if (ff < .33) {
            furniture = "Walnut";
        } else if (ff < .66) {
            furniture = "Weathered";
        }

        BattlematDataGenerator.makeRoom(shapes, roompoly, roomleft, roomtop, roomright, roombottom, stroketexture, filltexture, shapelayer, "room");

        //BookCase
        if (Math.random() < .7) {
            // Each side wall independently has a 70% chance of a bookcase row, one per unit from
            // top + 1.5 while below the bottom wall. Top 5 and bottom 10 give y 6.5, 7.5, 8.5 and
            // 9.5, which is four per wall.
            for (double y = roomtop + 1.5; y < roombottom; y += 1) {
                Feature bookcase1 = new Feature("Battlemat/Bookcase " + furniture, false, false, false, false, null, 270, null, -1, -1, false, false,
                        null, "table", false, false, false, false, ml);
                bookcase1.setLocation(ViewLevel.BATTLEMAT, new Point2D((roomleft + .2) * 300, (y) * 300));
                features.add(bookcase1);
            }
        }

        if (Math.random() < .7) {
            for (double y = roomtop + 1.5; y < roombottom; y += 1) {
                Feature bookcase1 = new Feature("Battlemat/Bookcase " + furniture, false, false, false, false, null, 90, null, -1, -1, false, false,
                        null, "table", false, false, false, false, ml);
                bookcase1.setLocation(ViewLevel.BATTLEMAT, new Point2D((roomright - .2) * 300, (y) * 300));
                features.add(bookcase1);
            }
        }

        //Table
        for (double d = roombottom - 1; d > roomtop + 1.5; d -= 2) {
            // Pairs of long tables along both sides, starting one unit above the bottom wall and
            // stepping up by 2 while still below top + 1.5. Bottom 10 with top 5 gives rows at 9
            // and 7; bottom 9 gives only 8.
            Feature table1 = new Feature("Battlemat/Table Rectangle Long " + furniture, false, false, false, false, null, 90, null, -1, -1, false, false,
                    null, "table", false, false, false, false, ml);
            table1.setLocation(ViewLevel.BATTLEMAT, new Point2D((roomleft + 1.1) * 300, (d) * 300));
            features.add(table1);

            Feature table2 = new Feature("Battlemat/Table Rectangle Long " + furniture, false, false, false, false, null, 90, null, -1, -1, false, false,
                    null, "table", false, false, false, false, ml);
            table2.setLocation(ViewLevel.BATTLEMAT, new Point2D((roomright - 1.1) * 300, (d) * 300));
            features.add(table2);
        }

        // A room width of exactly 5 (right edge 8) adds one centre table 2.5 in and 1.75 above the
        // bottom wall, between the side pairs.
        if (roomright - roomleft == 5) {
            Feature tablem = new Feature("Battlemat/Table Rectangle Long " + furniture, false, false, false, false, null, 90, null, -1, -1, false, false,
                    null, "table", false, false, false, false, ml);
            tablem.setLocation(ViewLevel.BATTLEMAT, new Point2D((roomleft + 2.5) * 300, (roombottom - 1.75) * 300));
            features.add(tablem);

        }

        // Rooms wider than 5 instead get two centre tables, 0.7 either side of the midline.
        if (roomright - roomleft > 5) {
            Feature tablem = new Feature("Battlemat/Table Rectangle Long " + furniture, false, false, false, false, null, 90, null, -1, -1, false, false,
                    null, "table", false, false, false, false, ml);
            tablem.setLocation(ViewLevel.BATTLEMAT, new Point2D((roomleft + (roomright - roomleft) / 2 - 0.7) * 300, (roombottom - 1.25) * 300));
            features.add(tablem);
            Feature tablem2 = new Feature("Battlemat/Table Rectangle Long " + furniture, false, false, false, false, null, 90, null, -1, -1, false, false,
                    null, "table", false, false, false, false, ml);
            tablem2.setLocation(ViewLevel.BATTLEMAT, new Point2D((roomleft + (roomright - roomleft) / 2 + 0.7) * 300, (roombottom - 1.25) * 300));
            features.add(tablem2);
        }

        // Rooms taller than 4 get a crosswise table built with 0 instead of 90, centred 0.9 below
        // the top wall. From generateStore, where the top is 5, this means a bottom of 10 or 11.
        if (roombottom - roomtop > 4) {
            Feature tablem = new Feature("Battlemat/Table Rectangle Long " + furniture, false, false, false, false, null, 0, null, -1, -1, false, false,
                    null, "table", false, false, false, false, ml);
            tablem.setLocation(ViewLevel.BATTLEMAT, new Point2D((roomleft + (roomright - roomleft) / 2) * 300, (roomtop + 0.9) * 300));
            features.add(tablem);
        }


        // Front door centred on the bottom wall. With left 3 and right 7 it is at x 5.
        Feature ownerdoor = new Feature("Battlemat/Door Wood", false, false, false, false, null, 0, null, -1, -1, false, false,
                null, "door", false, false, false, false, ml);
        ownerdoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((roomleft + (roomright - roomleft) / 2) * 300, (roombottom) * 300));
        features.add(ownerdoor);

        // Front windows on the bottom wall, one unit in from each corner.
        Feature windowf1 = new Feature("Battlemat/Window No Light", false, false, false, false, null, 0, null, -1, -1, false, false,
                null, "Window", false, false, false, false, ml);
        windowf1.setLocation(ViewLevel.BATTLEMAT, new Point2D((roomleft + 1) * 300, (roombottom) * 300));
        features.add(windowf1);
        Feature windowf2 = new Feature("Battlemat/Window No Light", false, false, false, false, null, 0, null, -1, -1, false, false,
                null, "Window", false, false, false, false, ml);
        windowf2.setLocation(ViewLevel.BATTLEMAT, new Point2D((roomright - 1) * 300, (roombottom) * 300));
        features.add(windowf2);

        // Side windows half a unit below the top wall, next to the wall shared with the storage
        // room.
        Feature windowl = new Feature("Battlemat/Window No Light", false, false, false, false, null, 90, null, -1, -1, false, false,
                null, "Window", false, false, false, false, ml);
        windowl.setLocation(ViewLevel.BATTLEMAT, new Point2D((roomleft) * 300, (roomtop + 0.5) * 300));
        features.add(windowl);

        Feature windowr = new Feature("Battlemat/Window No Light", false, false, false, false, null, 90, null, -1, -1, false, false,
                null, "Window", false, false, false, false, ml);
        windowr.setLocation(ViewLevel.BATTLEMAT, new Point2D((roomright) * 300, (roomtop + 0.5) * 300));
        features.add(windowr);
    }


}
