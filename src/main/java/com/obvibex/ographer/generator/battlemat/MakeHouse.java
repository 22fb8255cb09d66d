/*
 * Builds a randomized house interior for a battlemat map. `generateHouse` draws floor textures and
 * one of four floor plans. It then calls the room helpers with fixed cell bounds, some of which
 * are drawn at random. Each helper passes its bounds to `BattlematDataGenerator.makeRoom` and adds
 * `Feature` objects (doors, windows, beds, chairs, tables and the like) to the shared `features`
 * list. Feature positions are cell coordinates multiplied by 300 and set for
 * `ViewLevel.BATTLEMAT`. `generateHouse` may also replace the `Terrain` grid with a larger blank
 * one, which is why the grid is returned rather than changed in place.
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
 * Holds no fields of its own; everything built is written into the shapes and features lists the
 * caller passes in, and every random choice comes from Math.random, so two calls with the same
 * arguments can give different houses.
 */
public class MakeHouse {

    /**
     * Splits the band from kitchenleft to kitchenright into a wide room and a one-cell-wide room
     * at the right end, with stairs in the wide part and one door on the bottom edge of each;
     * kitchenright must exceed kitchenleft by at least 1 or the narrow room overlaps the wide one.
     */
    public static void makeHouseMainStairs(List<MapShape> shapes, Polygon kitchenpoly, List<Feature> features, double kitchenleft, double kitchentop, double kitchenright, double kitchenbottom, String stroketexture, String filltexture, MapLayer ml, MapLayer shapelayer) {
        // The wide part stops at kitchenright - 1 so the second makeRoom call below can take the
        // last cell column; with bounds 1,4,5,5 from generateHouse this room covers x 1 to 4.
        BattlematDataGenerator.makeRoom(shapes, kitchenpoly, kitchenleft, kitchentop, kitchenright - 1, kitchenbottom, stroketexture, filltexture, shapelayer,"room");

        //Make stairs
        Feature kitchenfire1 = new Feature("Battlemat/Stairs Wood", false, false, false, false, null, 90d, null, 90d, 200d, false, false, null, "stairs", false, false, false, false, ml);
        // Stairs sit two cells in from the left edge and half a cell below the top: with left 1
        // and top 4 the point is (3 * 300, 4.5 * 300) = (900, 1350).
        kitchenfire1.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenleft + 2) * 300, ((kitchentop + 0.5) * 300)));
        features.add(kitchenfire1);

        //Make door
        Feature kitchendoor = new Feature("Battlemat/Door Wood", false, false, false, false, null, 0d, null, -1d, -1d, false, false, null, "door", false, false, false, false, ml);
        // y is kitchenbottom * 300 exactly, so the door lies on the bottom wall line, centred in
        // the first column: left 1, bottom 5 gives (450, 1500).
        kitchendoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenleft + 0.5) * 300, kitchenbottom * 300));
        features.add(kitchendoor);

        //Make Room
        BattlematDataGenerator.makeRoom(shapes, kitchenpoly, kitchenright - 1, kitchentop, kitchenright, kitchenbottom, stroketexture, filltexture, shapelayer,"room");

        //Make door
        Feature closetdoor = new Feature("Battlemat/Door Wood", false, false, false, false, null, 0d, null, -1d, -1d, false, false, null, "door", false, false, false, false, ml);
        // Centred in the narrow room on its bottom wall: right 5, bottom 5 gives (1350, 1500).
        closetdoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenright - 0.5) * 300, kitchenbottom * 300));
        features.add(closetdoor);
    }

    /**
     * Mirror of makeHouseMainStairs: here the one-cell room is at the left end and the wide room
     * with the stairs starts one cell in, which lets the upper floor line up with the lower one
     * when both are given the same width.
     */
    public static void makeHouseTopStairs(List<MapShape> shapes, Polygon kitchenpoly, List<Feature> features, double kitchenleft, double kitchentop, double kitchenright, double kitchenbottom, String stroketexture, String filltexture, MapLayer ml, MapLayer shapelayer) {
        // Wide room from kitchenleft + 1 to kitchenright; with the loft bounds 7,4,11,5 it covers
        // x 8 to 11.
        BattlematDataGenerator.makeRoom(shapes, kitchenpoly, kitchenleft + 1, kitchentop, kitchenright, kitchenbottom, stroketexture, filltexture, shapelayer,"room");

        //Make stairs
        Feature kitchenfire1 = new Feature("Battlemat/Stairs Wood", false, false, false, false, null, 90d, null, 90d, 200d, false, false, null, "stairs", false, false, false, false, ml);
        // Uses the same left + 2 offset as makeHouseMainStairs, so with left 7 the stairs land at
        // (2700, 1350), which lies inside the wide room because it starts at x 8.
        kitchenfire1.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenleft + 2) * 300, ((kitchentop + 0.5) * 300)));
        features.add(kitchenfire1);

        //Make door
        Feature kitchendoor = new Feature("Battlemat/Door Wood", false, false, false, false, null, 0d, null, -1d, -1d, false, false, null, "door", false, false, false, false, ml);
        // Door near the right end of the wide room: right 11, bottom 5 gives (3150, 1500).
        kitchendoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenright - 0.5) * 300, kitchenbottom * 300));
        features.add(kitchendoor);

        //Make Room
        BattlematDataGenerator.makeRoom(shapes, kitchenpoly, kitchenleft, kitchentop, kitchenleft + 1, kitchenbottom, stroketexture, filltexture, shapelayer,"room");

        //Make door
        Feature closetdoor = new Feature("Battlemat/Door Wood", false, false, false, false, null, 0d, null, -1d, -1d, false, false, null, "door", false, false, false, false, ml);
        // Centred under the narrow room: left 7 gives (2250, 1500).
        closetdoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenleft + 0.5) * 300, kitchenbottom * 300));
        features.add(closetdoor);
    }

    /**
     * Fills one room with a fireplace near the top wall, a door and two windows on the bottom
     * wall, a barrel, a bookcase by the left wall, and a table with six chairs near the
     * bottom-right corner; the room must be at least about three cells wide for the left-anchored
     * and right-anchored furniture not to overlap.
     */
    public static void makeHouseLargeFrontRoom(List<MapShape> shapes, Polygon kitchenpoly, List<Feature> features, double kitchenleft, double kitchentop, double kitchenright, double kitchenbottom, String stroketexture, String filltexture, MapLayer ml, MapLayer shapelayer) {
        //Furniture style
        String furniture = "Pine";
        // One draw picks the wood finish for the whole room: below 0.33 gives Walnut, below 0.66
        // gives Weathered, anything else keeps Pine, so ff = 0.5 yields Weathered and ff = 0.8
        // yields Pine; the name is appended to asset paths such as the bookcase and table below.
        double ff = Math.random();
        if (ff < 0.33) {
            furniture = "Walnut";
        } else if (ff < 0.66) {
            furniture = "Weathered";
        }

        BattlematDataGenerator.makeRoom(shapes, kitchenpoly, kitchenleft, kitchentop, kitchenright, kitchenbottom, stroketexture, filltexture, shapelayer,"room");

        //Add fireplace
        Feature kitchenfire1 = new Feature("Battlemat/Fireplace", false, false, false, false, null, 0d, null, 90d, 70d, false, false, null, "table", false, false, false, false, ml);
        // With bounds 1,5,5,8 the fireplace is at (900, 1560), just below the top wall line at y
        // 1500.
        kitchenfire1.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenleft + 2d) * 300d, (kitchentop + 0.2d) * 300d));
        features.add(kitchenfire1);

        Feature kitchendoor = new Feature("Battlemat/Door Wood", false, false, false, false, null, 0d, null, -1d, -1d, false, false, null, "door", false, false, false, false, ml);
        // Left bound 1 and bottom 8 give (450, 2400), on the bottom wall in the first column.
        kitchendoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenleft + 0.5d) * 300d, kitchenbottom * 300d));
        features.add(kitchendoor);

        Feature barrel1 = new Feature("Battlemat/Barrel Wood", false, false, false, false, null, 90d, null, -1d, -1d, false, false, null, "table", false, false, false, false, ml);
        // Left bound 1 and bottom 8 give (450, 2295), a little above the bottom wall and between
        // the door and the first window.
        barrel1.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenleft + 1.5d) * 300d, (kitchenbottom - 0.35d) * 300d));
        features.add(barrel1);

        Feature bookcase1 = new Feature("Battlemat/Bookcase " + furniture, false, false, false, false, null, 270d, null, 90d, 50d, false, false, null, "table", false, false, false, false, ml);
        // Only 0.2 cells from the left wall, with its y half a cell under the top: (360, 1650) for
        // bounds 1,5.
        bookcase1.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenleft + 0.2d) * 300d, (kitchentop + 0.5d) * 300d));
        features.add(bookcase1);

        // Built once so all six chairs use the same asset name.
        String chair = getChair(furniture);

        Feature chair1 = new Feature(chair, false, false, false, false, null, 180d, null, -1d, -1d, false, false, null, "chair", false, false, false, false, ml);
        // Three chairs per row at right - 1.5, right - 1 and right - 0.5; this row sits at bottom
        // - 0.25 and the second at bottom - 1.25, so with right 5 and bottom 8 the x values are
        // 1050, 1200, 1350 and the rows are at y 2325 and 2025.
        chair1.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenright - 1.5d) * 300d, (kitchenbottom - 0.25d) * 300d));
        features.add(chair1);

        Feature chair2 = new Feature(chair, false, false, false, false, null, 180d, null, -1d, -1d, false, false, null, "chair", false, false, false, false, ml);
        chair2.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenright - 1d) * 300d, (kitchenbottom - 0.25d) * 300d));
        features.add(chair2);

        Feature chair3 = new Feature(chair, false, false, false, false, null, 180d, null, -1d, -1d, false, false, null, "chair", false, false, false, false, ml);
        chair3.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenright - 0.5d) * 300d, (kitchenbottom - 0.25d) * 300d));
        features.add(chair3);

        Feature chair4 = new Feature(chair, false, false, false, false, null, 0d, null, -1d, -1d, false, false, null, "chair", false, false, false, false, ml);
        chair4.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenright - 1.5d) * 300d, (kitchenbottom - 1.25d) * 300d));
        features.add(chair4);

        Feature chair5 = new Feature(chair, false, false, false, false, null, 0d, null, -1d, -1d, false, false, null, "chair", false, false, false, false, ml);
        chair5.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenright - 1d) * 300d, (kitchenbottom - 1.25d) * 300d));
        features.add(chair5);

        Feature chair6 = new Feature(chair, false, false, false, false, null, 0d, null, -1d, -1d, false, false, null, "chair", false, false, false, false, ml);
        chair6.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenright - 0.5d) * 300d, (kitchenbottom - 1.25d) * 300d));
        features.add(chair6);

        Feature kitchentable1 = new Feature("Battlemat/Table Rectangle " + furniture, false, false, false, false, null, 0d, null, 200d, 100d, false, false, null, "table", false, false, false, false, ml);
        // Centred between the two chair rows at bottom - 0.75: right 5, bottom 8 gives (1200,
        // 2175), matching the middle chair of each row in x.
        kitchentable1.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenright - 1d) * 300d, (kitchenbottom - 0.75d) * 300d));
        features.add(kitchentable1);

        Feature window4 = new Feature("Battlemat/Window No Light", false, false, false, false, null, 0d, null, -1d, -1d, false, false, null, "window", false, false, false, false, ml);
        window4.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenleft + 1.5d) * 300d, kitchenbottom * 300d));
        // Windows are inserted at index 0 instead of appended, so they come before every feature
        // already in the list; window5, added next, then goes ahead of window4.
        features.add(0, window4);

        Feature window5 = new Feature("Battlemat/Window No Light", false, false, false, false, null, 0d, null, -1d, -1d, false, false, null, "window", false, false, false, false, ml);
        window5.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenleft + 2.5d) * 300d, kitchenbottom * 300d));
        // Sits one cell right of window4 on the same wall line: with left 1 the two windows are at
        // x 750 and 1050, the door at 450.
        features.add(0, window5);
    }

    /**
     * Fills one room with a fireplace and door on the left wall, a barrel in the top-right corner,
     * a bookcase on the bottom wall, a table by the right wall and one window on the bottom wall;
     * the finish is drawn the same way as in makeHouseLargeFrontRoom.
     */
    public static void makeHouseKitchen(List<MapShape> shapes, Polygon kitchenpoly, List<Feature> features, double kitchenleft, double kitchentop, double kitchenright, double kitchenbottom, String stroketexture, String filltexture, MapLayer ml, MapLayer shapelayer) {
        //Furniture style
        String furniture = "Pine";
        double ff = Math.random();
        if (ff < 0.33) {
            furniture = "Walnut";
        } else if (ff < 0.66) {
            furniture = "Weathered";
        }

        BattlematDataGenerator.makeRoom(shapes, kitchenpoly, kitchenleft, kitchentop, kitchenright, kitchenbottom, stroketexture, filltexture, shapelayer,"room");

        //Add fireplace
        Feature kitchenfire1 = new Feature("Battlemat/Fireplace", false, false, false, false, null, 270d, null, 90d, 70d, false, false, null, "table", false, false, false, false, ml);
        // A quarter cell in from the left wall and 1.5 cells above the bottom: bounds 6,6,8,8 give
        // (1875, 1950).
        kitchenfire1.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenleft + 0.25d) * 300d, (kitchenbottom - 1.5d) * 300d));
        features.add(kitchenfire1);

        Feature kitchendoor = new Feature("Battlemat/Door Wood", false, false, false, false, null, 90d, null, -1d, -1d, false, false, null, "door", false, false, false, false, ml);
        // x is exactly kitchenleft * 300, putting the door on the left wall line, half a cell
        // above the bottom: (1800, 2250) for left 6, bottom 8.
        kitchendoor.setLocation(ViewLevel.BATTLEMAT, new Point2D(kitchenleft * 300d, (kitchenbottom - 0.5d) * 300d));
        features.add(kitchendoor);

        Feature barrel1 = new Feature("Battlemat/Barrel Wood", false, false, false, false, null, 90d, null, -1d, -1d, false, false, null, "table", false, false, false, false, ml);
        // Offsets of 0.35 from the right and top walls keep the barrel in the top-right corner:
        // right 8, top 6 give (2295, 1905).
        barrel1.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenright - 0.35d) * 300d, (kitchentop + 0.35d) * 300d));
        features.add(barrel1);

        Feature bookcase1 = new Feature("Battlemat/Bookcase " + furniture, false, false, false, false, null, 180d, null, 90d, 50d, false, false, null, "table", false, false, false, false, ml);
        // Against the bottom wall, centred in the first column: (1950, 2340) for left 6, bottom 8.
        bookcase1.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenleft + 0.5d) * 300d, (kitchenbottom - 0.2d) * 300d));
        features.add(bookcase1);

        Feature kitchentable1 = new Feature("Battlemat/Table Rectangle " + furniture, false, false, false, false, null, 90d, null, 150d, 100d, false, false, null, "table", false, false, false, false, ml);
        // Half a cell in from the right wall, 0.75 above the bottom: (2250, 2175) for right 8,
        // bottom 8.
        kitchentable1.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenright - 0.5d) * 300d, (kitchenbottom - 0.75d) * 300d));
        features.add(kitchentable1);

        Feature window5 = new Feature("Battlemat/Window No Light", false, false, false, false, null, 0d, null, -1d, -1d, false, false, null, "window", false, false, false, false, ml);
        // Bottom-wall window in the second column, (2250, 2400) for left 6, bottom 8, and put at
        // the head of the list like the other windows.
        window5.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenleft + 1.5d) * 300d, kitchenbottom * 300d));
        features.add(0, window5);
    }

    /**
     * Builds one bedroom with a double bed near the top wall, a door on the bottom wall and a
     * window on the top wall; a chair and desk are added only when the room is at least three
     * cells tall.
     */
    public static void makeHouseBedroom(List<MapShape> shapes, List<Feature> features, String stroketexture, String filltexture, Polygon guestroompoly, double guestroomleft, double guestroomtop, double guestroomright, double guestroombottom, boolean shiftbedright, MapLayer ml, MapLayer shapelayer) {
        // The room is built before the finish is drawn; the order does not matter because makeRoom
        // here is not given the finish.
        BattlematDataGenerator.makeRoom(shapes, guestroompoly, guestroomleft, guestroomtop, guestroomright, guestroombottom, stroketexture, filltexture, shapelayer,"room");

        //Furniture style
        String furniture = "Pine";
        double ff = Math.random();
        if (ff < 0.33) {
            furniture = "Walnut";
        } else if (ff < 0.66) {
            furniture = "Weathered";
        }

        //Owner bedroom
        Feature ownerbed = new Feature(getDoubleBed(furniture), false, false, false, false, null, 0d, null, -1d, -1d, false, false, null, "bed", false, false, false, false, ml);
        // shiftbedright moves the bed a quarter cell further right: with left 3 and top 4 the bed
        // is at (1275, 1440) when true and (1200, 1440) when false.
        ownerbed.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft + (shiftbedright ? 1.25 : 1)) * 300d, (guestroomtop + 0.8d) * 300d));
        features.add(ownerbed);

        // Height check on the cell bounds: generateHouse passes top 4 or 5 with bottom 7 for its
        // small rooms, so only the top-4 case (height 3) gets a desk and chair, and the 3-to-5
        // guest room (height 2) never does.
        if ((guestroombottom - guestroomtop) >= 3) {
            Feature ownerchair = new Feature(getChair(furniture), false, false, false, false, null, 90d, null, -1d, -1d, false, false, null, "chair", false, false, false, false, ml);
            // With left 3 and bottom 7 the chair is at (1050, 1890) and the desk, placed 0.2 cells
            // further left at the same height, at (990, 1890).
            ownerchair.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft + 0.5d) * 300d, (guestroombottom - 0.7d) * 300d));
            features.add(ownerchair);

            Feature ownerdesk = new Feature(getDesk(furniture), false, false, false, false, null, 270d, null, -1d, -1d, false, false, null, "desk", false, false, false, false, ml);
            ownerdesk.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft + 0.3d) * 300d, (guestroombottom - 0.7d) * 300d));
            features.add(ownerdesk);
        }

        Feature ownerdoor = new Feature("Battlemat/Door Wood", false, false, false, false, null, 0d, null, -1d, -1d, false, false, null, "door", false, false, false, false, ml);
        // Door on the bottom wall one cell in from the left: (1200, 2100) for left 3, bottom 7,
        // which is the same x as the top window.
        ownerdoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft + 1d) * 300d, guestroombottom * 300d));
        features.add(ownerdoor);

        Feature window = new Feature("Battlemat/Window No Light", false, false, false, false, null, 0d, null, -1d, -1d, false, false, null, "window", false, false, false, false, ml);
        window.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft + 1d) * 300d, (guestroomtop) * 300d));
        // y is guestroomtop * 300, so the window lies on the top wall line, e.g. (1200, 1200) for
        // left 3, top 4, and is inserted at the head of the list.
        features.add(0, window);
    }

    /**
     * Builds a bedroom with the bed near the bottom-right, a chair and desk near the top-left, a
     * door on the left wall and a window on the right wall.
     */
    public static void makeHouseMasterBedroom(List<MapShape> shapes, List<Feature> features, String stroketexture, String filltexture, Polygon guestroompoly, double guestroomleft, double guestroomtop, double guestroomright, double guestroombottom, MapLayer ml, MapLayer shapelayer) {
        //Furniture style
        String furniture = "Pine";
        double ff = Math.random();
        if (ff < 0.33) {
            furniture = "Walnut";
        } else if (ff < 0.66) {
            furniture = "Weathered";
        }

        BattlematDataGenerator.makeRoom(shapes, guestroompoly, guestroomleft, guestroomtop, guestroomright, guestroombottom, stroketexture, filltexture, shapelayer,"room");

        //Owner bedroom
        Feature ownerbed = new Feature(getDoubleBed(furniture), false, false, false, false, null, 90d, null, -1d, -1d, false, false, null, "bed", false, false, false, false, ml);
        // With bounds 5,4,8,6 the bed is at (2175, 1500), three quarters of a cell in from the
        // right wall.
        ownerbed.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomright - 0.75d) * 300d, (guestroombottom - 1d) * 300d));
        features.add(ownerbed);

        Feature ownerchair = new Feature(getChair(furniture), false, false, false, false, null, 180d, null, -1d, -1d, false, false, null, "chair", false, false, false, false, ml);
        // The chair is at (1650, 1350) and the desk, just below, at (1710, 1290), both in the
        // top-left cell.
        ownerchair.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft + 0.5d) * 300d, (guestroomtop + 0.5d) * 300d));
        features.add(ownerchair);

        Feature ownerdesk = new Feature(getDesk(furniture), false, false, false, false, null, 0d, null, -1d, -1d, false, false, null, "desk", false, false, false, false, ml);
        ownerdesk.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft + 0.7d) * 300d, (guestroomtop + 0.3d) * 300d));
        features.add(ownerdesk);

        Feature ownerdoor = new Feature("Battlemat/Door Wood", false, false, false, false, null, 90d, null, -1d, -1d, false, false, null, "door", false, false, false, false, ml);
        // On the left wall line, half a cell above the bottom: (1500, 1650) for left 5, bottom 6.
        ownerdoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft) * 300d, (guestroombottom - 0.5d) * 300d));
        features.add(ownerdoor);

        Feature window = new Feature("Battlemat/Window No Light", false, false, false, false, null, 90d, null, -1d, -1d, false, false, null, "window", false, false, false, false, ml);
        // On the right wall line, one cell below the top: (2400, 1500) for right 8, top 4.
        window.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomright) * 300d, (guestroomtop + 1d) * 300d));
        features.add(0, window);
    }

    /**
     * Builds an upper-floor room with one double bed near the bottom-left and two single beds near
     * the bottom-right, plus a window on each side wall one cell above the bottom.
     */
    public static void makeHouseLoft(List<MapShape> shapes, List<Feature> features, String stroketexture, String filltexture, Polygon guestroompoly, double guestroomleft, double guestroomtop, double guestroomright, double guestroombottom, MapLayer ml, MapLayer shapelayer) {
        //Furniture style
        String furniture = "Pine";
        double ff = Math.random();
        if (ff < 0.33) {
            furniture = "Walnut";
        } else if (ff < 0.66) {
            furniture = "Weathered";
        }

        BattlematDataGenerator.makeRoom(shapes, guestroompoly, guestroomleft, guestroomtop, guestroomright, guestroombottom, stroketexture, filltexture, shapelayer,"room");

        //Owner bedroom
        Feature ownerbed = new Feature(getDoubleBed(furniture), false, false, false, false, null, 180d, null, -1d, -1d, false, false, null, "bed", false, false, false, false, ml);
        // With bounds 7,5,11,8 the double bed is at (2325, 2175) and the single beds below are at
        // (2850, 2175) and (3150, 2175).
        ownerbed.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft + .75d) * 300d, (guestroombottom - 0.75d) * 300d));
        features.add(ownerbed);

        // Drawn once, so both single beds share one colour, while the double bed above got its own
        // independent draw inside getDoubleBed.
        String bed = getBed(furniture);
        Feature bed1 = new Feature(bed, false, false, false, false, null, 180d, null, -1d, -1d, false, false, null, "bed", false, false, false, false, ml);
        bed1.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomright - 1.5d) * 300d, (guestroombottom - 0.75d) * 300d));
        features.add(bed1);

        Feature bed2 = new Feature(bed, false, false, false, false, null, 180d, null, -1d, -1d, false, false, null, "bed", false, false, false, false, ml);
        bed2.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomright - 0.5d) * 300d, (guestroombottom - 0.75d) * 300d));
        features.add(bed2);

        Feature window1 = new Feature("Battlemat/Window No Light", false, false, false, false, null, 90d, null, -1d, -1d, false, false, null, "window", false, false, false, false, ml);
        window1.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft) * 300d, (guestroombottom - 1d) * 300d));
        // Left wall window at (2100, 2100) for left 7, bottom 8; the right wall one below is at
        // (3300, 2100).
        features.add(0, window1);

        Feature window = new Feature("Battlemat/Window No Light", false, false, false, false, null, 90d, null, -1d, -1d, false, false, null, "window", false, false, false, false, ml);
        window.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomright) * 300d, (guestroombottom - 1d) * 300d));
        features.add(0, window);
    }

    /**
     * Builds a bedroom with the double bed near the top-left, a door on the right wall and a
     * window on the left wall; no chair or desk is placed here.
     */
    public static void makeHouseBedroomLeft(List<MapShape> shapes, List<Feature> features, String stroketexture, String filltexture, Polygon guestroompoly, double guestroomleft, double guestroomtop, double guestroomright, double guestroombottom, MapLayer ml, MapLayer shapelayer) {
//Furniture style
        String furniture = "Pine";
        double ff = Math.random();
        if (ff < 0.33) {
            furniture = "Walnut";
        } else if (ff < 0.66) {
            furniture = "Weathered";
        }

        BattlematDataGenerator.makeRoom(shapes, guestroompoly, guestroomleft, guestroomtop, guestroomright, guestroombottom, stroketexture, filltexture, shapelayer,"room");

        //Owner bedroom
        Feature ownerbed = new Feature(getDoubleBed(furniture), false, false, false, false, null, 270d, null, -1d, -1d, false, false, null, "bed", false, false, false, false, ml);
        // With bounds 5,6,7,8 the bed is at (1740, 2100).
        ownerbed.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft + 0.8d) * 300d, (guestroomtop + 1d) * 300d));
        features.add(ownerbed);

        Feature ownerdoor = new Feature("Battlemat/Door Wood", false, false, false, false, null, 90d, null, -1d, -1d, false, false, null, "door", false, false, false, false, ml);
        // On the right wall line, half a cell above the bottom: (2100, 2250) for right 7, bottom
        // 8; the window below is on the left wall at (1500, 2100).
        ownerdoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomright) * 300d, (guestroombottom - 0.5d) * 300d));
        features.add(ownerdoor);

        Feature window = new Feature("Battlemat/Window No Light", false, false, false, false, null, 90d, null, -1d, -1d, false, false, null, "window", false, false, false, false, ml);
        window.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft) * 300d, (guestroomtop + 1d) * 300d));
        features.add(0, window);
    }

    /**
     * Builds a living room with a bookcase on the left wall, a table with three chairs on each
     * long side, and a door on the bottom wall. windowsonsidesfront chooses side-wall windows or
     * bottom-wall windows, and windowright adds a second window on the right-hand side in either
     * mode.
     */
    public static void makeHouseMainRoom(List<MapShape> shapes, List<Feature> features, String stroketexture, String filltexture, Polygon guestroompoly, double guestroomleft, double guestroomtop, double guestroomright, double guestroombottom, boolean windowsonsidesfront, boolean windowright, MapLayer ml, MapLayer shapelayer) {
        //Furniture style
        String furniture = "Pine";
        double ff = Math.random();
        if (ff < 0.33) {
            furniture = "Walnut";
        } else if (ff < 0.66) {
            furniture = "Weathered";
        }

        BattlematDataGenerator.makeRoom(shapes, guestroompoly, guestroomleft, guestroomtop, guestroomright, guestroombottom, stroketexture, filltexture, shapelayer,"room");

        Feature bookcase1 = new Feature("Battlemat/Bookcase " + furniture, false, false, false, false, null, 270d, null, 90d, 50d, false, false, null, "table", false, false, false, false, ml);
        bookcase1.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft + 0.2d) * 300d, (guestroombottom - 0.5d) * 300d));
        features.add(bookcase1);

        // One name for all six chairs, as in makeHouseLargeFrontRoom.
        String chair = getChair(furniture);

        Feature chair1 = new Feature(chair, false, false, false, false, null, 270d, null, -1d, -1d, false, false, null, "chair", false, false, false, false, ml);
        // Chairs form two columns, at left + 0.8 and left + 1.6, on rows 1, 1.5 and 2 cells above
        // the bottom; bounds 3,5,6,8 give x 1140 and 1380 and y 2100, 1950 and 1800.
        chair1.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft + 0.8d) * 300d, (guestroombottom - 1d) * 300d));
        features.add(chair1);

        Feature chair2 = new Feature(chair, false, false, false, false, null, 270d, null, -1d, -1d, false, false, null, "chair", false, false, false, false, ml);
        chair2.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft + 0.8d) * 300d, (guestroombottom - 1.5d) * 300d));
        features.add(chair2);

        Feature chair3 = new Feature(chair, false, false, false, false, null, 270d, null, -1d, -1d, false, false, null, "chair", false, false, false, false, ml);
        chair3.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft + 0.8d) * 300d, (guestroombottom - 2d) * 300d));
        features.add(chair3);

        Feature chair4 = new Feature(chair, false, false, false, false, null, 90d, null, -1d, -1d, false, false, null, "chair", false, false, false, false, ml);
        chair4.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft + 1.6d) * 300d, (guestroombottom - 1d) * 300d));
        features.add(chair4);

        Feature chair5 = new Feature(chair, false, false, false, false, null, 90d, null, -1d, -1d, false, false, null, "chair", false, false, false, false, ml);
        chair5.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft + 1.6d) * 300d, (guestroombottom - 1.5d) * 300d));
        features.add(chair5);

        Feature chair6 = new Feature(chair, false, false, false, false, null, 90d, null, -1d, -1d, false, false, null, "chair", false, false, false, false, ml);
        chair6.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft + 1.6d) * 300d, (guestroombottom - 2d) * 300d));
        features.add(chair6);

        Feature kitchentable1 = new Feature("Battlemat/Table Rectangle " + furniture, false, false, false, false, null, 90d, null, 150d, 100d, false, false, null, "table", false, false, false, false, ml);
        // Centred between the chair columns on the middle row: (1260, 1950) for left 3, bottom 8.
        kitchentable1.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft + 1.2d) * 300d, (guestroombottom - 1.5d) * 300d));
        features.add(kitchentable1);

        Feature ownerdoor = new Feature("Battlemat/Door Wood", false, false, false, false, null, 0d, null, -1d, -1d, false, false, null, "door", false, false, false, false, ml);
        ownerdoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft + 1d) * 300d, guestroombottom * 300d));
        features.add(ownerdoor);

        // Both calls in generateHouse pass true, so only the side-wall branch is reached from this
        // file; it places windows at bottom - 1.5 on the left wall and, if windowright, the right
        // wall, e.g. (900, 1950) and (1800, 1950) for bounds 3,5,6,8.
        if (windowsonsidesfront) {
            Feature window1 = new Feature("Battlemat/Window No Light", false, false, false, false, null, 90d, null, -1d, -1d, false, false, null, "window", false, false, false, false, ml);
            window1.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft) * 300d, (guestroombottom - 1.5d) * 300d));
            features.add(0, window1);

            if (windowright) {
                Feature window = new Feature("Battlemat/Window No Light", false, false, false, false, null, 90d, null, -1d, -1d, false, false, null, "window", false, false, false, false, ml);
                window.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomright) * 300d, (guestroombottom - 1.5d) * 300d));
                features.add(0, window);
            }
        } else {
            // Bottom-wall variant: windows in the first and last columns, (1050, 2400) and (1650,
            // 2400) for bounds 3,5,6,8.
            Feature window1 = new Feature("Battlemat/Window No Light", false, false, false, false, null, 0d, null, -1d, -1d, false, false, null, "window", false, false, false, false, ml);
            window1.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomleft + 0.5d) * 300d, guestroombottom * 300d));
            features.add(0, window1);

            if (windowright) {
                Feature window = new Feature("Battlemat/Window No Light", false, false, false, false, null, 0d, null, -1d, -1d, false, false, null, "window", false, false, false, false, ml);
                window.setLocation(ViewLevel.BATTLEMAT, new Point2D((guestroomright - 0.5d) * 300d, guestroombottom * 300d));
                features.add(0, window);
            }
        }
    }

    /**
     * Returns a single-bed asset name with a random colour and the given finish, such as
     * "Battlemat/Bed Red Walnut".
     */
    public static String getBed(String furniture) {
        String[] opts = new String[]{"Battlemat/Bed", "Battlemat/Bed Red", "Battlemat/Bed Blue"};
        // Math.random is below 1, so the product is below 3 and the cast truncates to 0, 1 or 2,
        // each equally likely; 0.7 * 3 = 2.1 picks index 2.
        int r = (int) (Math.random() * opts.length);
        return opts[r] + " " + furniture;
    }

    /**
     * Double-bed variant of getBed with the same uniform pick over three colours, so each call
     * draws its colour independently.
     */
    public static String getDoubleBed(String furniture) {
        String[] opts = new String[]{"Battlemat/Bed Double", "Battlemat/Bed Double Red", "Battlemat/Bed Double Blue"};
        int r = (int) (Math.random() * opts.length);
        return opts[r] + " " + furniture;
    }

    /**
     * Builds the chair asset name from the finish alone, e.g. "Walnut" gives "Battlemat/Chair
     * Walnut"; getDesk below works the same way.
     */
    public static String getChair(String finish) {
        return "Battlemat/Chair " + finish;
    }

    public static String getDesk(String finish) {
        return "Battlemat/Desk " + finish;
    }

    /**
     * Picks floor textures and one of four plans, builds their rooms and features, may swap t for
     * a larger blank grid, then puts a ground shape spanning the final grid at the front of
     * shapes. Callers must use the returned array, since it can differ from the one passed in,
     * which this method never writes to.
     */
    public static Terrain[][] generateHouse(Terrain[][] t, List<MapShape> shapes, List<Feature> features, MapLayer ml, MapLayer shapelayer) {
        new ImagePattern(TextureType.ALL_TEXTURES.get("Rock Dark").getIcon(), 0d, 0d, 50d, 25d, false);

        //Determine floors
        String mainfloor = "Wood";
        // Main floor: below 0.3 Wood Dark, below 0.7 Wood Light, otherwise Wood, so mf = 0.5 gives
        // Wood Light.
        double mf = Math.random();
        if (mf < 0.3) {
            mainfloor = "Wood Dark";
        } else if (mf < 0.7) {
            mainfloor = "Wood Light";
        }

        String kitchenfloor = "Cobblestone Light";
        // Kitchen floor: below 0.33 Cobblestone Dark, below 0.66 Cobblestone, otherwise
        // Cobblestone Light.
        double kf = Math.random();
        if (kf < 0.33) {
            kitchenfloor = "Cobblestone Dark";
        } else if (kf < 0.66) {
            kitchenfloor = "Cobblestone";
        }

        String topfloor = "Wood Light";
        // Upper floor: below 0.33 Wood, below 0.66 Wood Dark, otherwise Wood Light; this is the
        // fill used for every bedroom and living room below.
        double tf = Math.random();
        if (tf < 0.33) {
            topfloor = "Wood";
        } else if (tf < 0.66) {
            topfloor = "Wood Dark";
        }

        // Plan choice: below 0.25 the two-level loft plan, below 0.6 two small rooms over a front
        // room, below 0.85 a five-room plan with closets, otherwise a four-room plan to the right;
        // rnd = 0.7 therefore gives the five-room plan.
        double rnd = Math.random();
        double maxX = 0, maxY = 0;

        if (rnd < 0.25) {
            // One draw sets both mainbottom and loftbottom, so a loft bottom of 8 (rnd2 below 0.3)
            // only ever comes with a main room bottom of 8 (rnd2 below 0.6).
            double rnd2 = Math.random();

            //Loft style
            //Main Interior Stairs
            Polygon backpoly = new Polygon();
            double backleft = 1d;
            double backtop = 4d;
            double backright = 5d;
            double backbottom = 5d;
            // Ground-floor stair strip x 1 to 5, y 4 to 5, directly above the front room that
            // starts at y 5.
            makeHouseMainStairs(shapes, backpoly, features, backleft, backtop, backright, backbottom, "Rock Dark", mainfloor, ml, shapelayer);

            //Room1
            Polygon mainpoly = new Polygon();
            double mainleft = 1d;
            double maintop = 5d;
            double mainright = 5d;
            double mainbottom = rnd2 < 0.6 ? 8d : 7d;
            makeHouseLargeFrontRoom(shapes, mainpoly, features, mainleft, maintop, mainright, mainbottom, "Rock Dark", kitchenfloor, ml, shapelayer);

            //Sunroof Gap
            MapShape upstairsOutside = BattlematDataGenerator.makeRoom(6d, 0d, t.length, t[0].length, "Rock Dark", 0, Color.LIGHTBLUE, shapelayer);
            shapes.add(upstairsOutside);

            Polygon loftpoly = new Polygon();
            double loftleft = 7d;
            double lofttop = 5d;
            double loftright = 11d;
            double loftbottom = rnd2 < 0.3 ? 8d : 7d;
            maxX = loftright;
            maxY = loftleft;
            // The loft spans x 7 to 11, offset six cells right of the front room, with the same
            // width of four cells, so it sits on the right side of the map.
            makeHouseLoft(shapes, features, "Rock Dark", mainfloor, loftpoly, loftleft, lofttop, loftright, loftbottom, ml, shapelayer);

            //Top stairs
            Polygon topbackpoly = new Polygon();
            double topbackleft = 7d;
            double topbacktop = 4d;
            double topbackright = 11d;
            double topbackbottom = 5d;
            // Upper stair strip at x 7 to 11, y 4 to 5, six cells right of the ground-floor strip;
            // its narrow room at x 7 to 8 mirrors the one at x 4 to 5.
            makeHouseTopStairs(shapes, topbackpoly, features, topbackleft, topbacktop, topbackright, topbackbottom, "Rock Dark", mainfloor, ml, shapelayer);

            // Grows the grid when it is narrower than 13 columns or shorter than 9 rows, e.g. 10
            // by 10 becomes 13 by 10; a dimension that is already large enough is kept.
            if (t.length < (topbackright + 2) || t[0].length < (topbackbottom + 4)) {
                Terrain[][] t2 = new Terrain[Math.max((int) (topbackright + 2), t.length)][Math.max((int) (topbackbottom + 4), t[0].length)];

                for (int i = 0; i < t2.length; i++) {
                    for (int j = 0; j < t2[i].length; j++) {
                        // Every cell of the new grid is a fresh Blank terrain; nothing from the
                        // passed-in grid is copied across.
                        t2[i][j] = new Terrain("Blank", false);
                    }
                }

                // From here on t refers to the new grid, so the sky and ground shapes below use
                // its size.
                t = t2;
            }

            //Add sky to corner on top
            MapShape sky = BattlematDataGenerator.makeRoom(topbackleft - 1, 0d, topbackright, t[0].length, "Rock Dark", 0, Color.LIGHTBLUE, shapelayer);
            shapes.add(0, sky);

            //End Loft Style
        } else if (rnd < 0.6) {
            // A single draw sets room1top: below 0.4 the room starts at row 4 and is three rows
            // tall, which makes makeHouseBedroom add a desk and chair.
            double rnd2 = Math.random();
            //Top small room
            Polygon room1poly = new Polygon();
            double room1left = 3d;
            double room1top = rnd2 < 0.4 ? 4d : 5d;
            double room1right = 5d;
            double room1bottom = 7d;
            // Both small rooms are three cells wide overall (3 to 5 and 5 to 7) and share the wall
            // at x 5; each has its own random top.
            makeHouseBedroom(shapes, features, "Rock Dark", topfloor, room1poly, room1left, room1top, room1right, room1bottom, true, ml, shapelayer);

            //Top small room
            double rnd3 = Math.random();
            Polygon room2poly = new Polygon();
            double room2left = 5d;
            double room2top = rnd3 < 0.4 ? 4d : 5d;
            double room2right = 7d;
            double room2bottom = 7d;
            makeHouseBedroom(shapes, features, "Rock Dark", topfloor, room2poly, room2left, room2top, room2right, room2bottom, true, ml, shapelayer);

            double rnd4 = Math.random();
            Polygon kitchenpoly = new Polygon();
            double kitchenleft = 3d;
            double kitchentop = 7d;
            double kitchenright = 7d;
            // The front room spans x 3 to 7 under both small rooms, with a bottom of 10 when rnd4
            // is below 0.4 and 9 otherwise.
            double kitchenbottom = rnd4 < 0.4 ? 10d : 9d;
            makeHouseLargeFrontRoom(shapes, kitchenpoly, features, kitchenleft, kitchentop, kitchenright, kitchenbottom, "Rock Dark", kitchenfloor, ml, shapelayer);

            // Grows when the grid has fewer than 9 columns or fewer rows than kitchenbottom + 4;
            // the new height is the larger of kitchenbottom + 2 and the old height, so an 8 by 8
            // grid with bottom 9 becomes 9 by 11.
            if (t.length < (kitchenright + 2) || t[0].length < (kitchenbottom + 4)) {
                Terrain[][] t2 = new Terrain[Math.max((int) (kitchenright + 2), t.length)][Math.max((int) (kitchenbottom + 2), t[0].length)];

                for (int i = 0; i < t2.length; i++) {
                    for (int j = 0; j < t2[i].length; j++) {
                        t2[i][j] = new Terrain("Blank", false);
                    }
                }

                t = t2;
            }
        } else if (rnd < 0.85) {
            //Main room
            Polygon roompoly = new Polygon();
            // Fixed five-room plan: living room x 3 to 6, y 5 to 8, with a kitchen at its right, a
            // master bedroom and guest bedroom above, and two small closets at the top right.
            double roomleft = 3d;
            double roomtop = 5d;
            double roomright = 6d;
            double roombottom = 8d;
            makeHouseMainRoom(shapes, features, "Rock Dark", topfloor, roompoly, roomleft, roomtop, roomright, roombottom, true, false, ml, shapelayer);

            //Kitchen
            Polygon kitchenpoly = new Polygon();
            double kitchenleft = 6d;
            double kitchentop = 6d;
            double kitchenright = 8d;
            double kitchenbottom = 8d;
            // The kitchen (x 6 to 8, y 6 to 8) shares the wall at x 6 with the living room and
            // sits under the master bedroom, which ends at y 6.
            makeHouseKitchen(shapes, kitchenpoly, features, kitchenleft, kitchentop, kitchenright, kitchenbottom, "Rock Dark", kitchenfloor, ml, shapelayer);

            //Master Bedroom
            Polygon roommasterpoly = new Polygon();
            double roommasterleft = 5d;
            double roommastertop = 4d;
            double roommasterright = 8d;
            double roommasterbottom = 6d;
            // Master bedroom x 5 to 8, y 4 to 6; its left-wall door at (1500, 1650) faces the
            // living room area.
            makeHouseMasterBedroom(shapes, features, "Rock Dark", topfloor, roommasterpoly, roommasterleft, roommastertop, roommasterright, roommasterbottom, ml, shapelayer);

            //Guest bedroom
            Polygon room2poly = new Polygon();
            double room2left = 3d;
            double room2top = 3d;
            double room2right = 5d;
            double room2bottom = 5d;
            // Guest room x 3 to 5, y 3 to 5 is only two rows tall, so no desk or chair is added,
            // and shiftbedright false keeps the bed one cell in from the left.
            makeHouseBedroom(shapes, features, "Rock Dark", topfloor, room2poly, room2left, room2top, room2right, room2bottom, false, ml, shapelayer);

            //Closet
            Polygon closetpoly = new Polygon();
            // Closet x 6 to 8, y 3 to 4, directly above the master bedroom.
            BattlematDataGenerator.makeRoom(shapes, closetpoly, 6d, 3d, 8d, 4d, "Rock Dark", topfloor, shapelayer,"room");

            Feature door = new Feature("Battlemat/Door Wood", false, false, false, false, null, 0d, null, -1d, -1d, false, false, null, "door", false, false, false, false, ml);
            // 6 * 300 + 300 = 2100 and 3 * 300 + 300 = 1200, putting the door at x 7 on the
            // closet's bottom wall, which is the master bedroom's top wall.
            door.setLocation(ViewLevel.BATTLEMAT, new Point2D(6d * 300d + 300d, 3d * 300d + 300d));
            features.add(door);

            Polygon closet2poly = new Polygon();
            BattlematDataGenerator.makeRoom(shapes, closet2poly, 5d, 3d, 6d, 4d, "Rock Dark", topfloor, shapelayer,"room");

            Feature door2 = new Feature("Battlemat/Door Wood", false, false, false, false, null, 90d, null, -1d, -1d, false, false, null, "door", false, false, false, false, ml);
            // Second closet x 5 to 6, y 3 to 4; its door at (1500, 1050) is on the left wall, half
            // a cell down, beside the guest room.
            door2.setLocation(ViewLevel.BATTLEMAT, new Point2D(5d * 300d, 3.5d * 300d));
            features.add(door2);

            // Same growth rule as the previous plan, using the kitchen's right 8 and bottom 8:
            // fewer than 10 columns or 12 rows triggers it, and the new height is at least 10.
            if (t.length < (kitchenright + 2) || t[0].length < (kitchenbottom + 4)) {
                Terrain[][] t2 = new Terrain[Math.max((int) (kitchenright + 2), t.length)][Math.max((int) (kitchenbottom + 2), t[0].length)];

                for (int i = 0; i < t2.length; i++) {
                    for (int j = 0; j < t2[i].length; j++) {
                        t2[i][j] = new Terrain("Blank", false);
                    }
                }

                t = t2;
            }
        } else {
            // Only room1top depends on this draw: below 0.4 it is 5 (two rows, no desk), otherwise
            // 4 (three rows, with desk and chair).
            double rnd2 = Math.random();

            //Kitchen
            Polygon kitchenpoly = new Polygon();
            double kitchenleft = 9d;
            double kitchentop = 6d;
            double kitchenright = 11d;
            double kitchenbottom = 8d;
            // Kitchen at the far right, x 9 to 11, y 6 to 8, beside the upper bedroom that ends at
            // x 9.
            makeHouseKitchen(shapes, kitchenpoly, features, kitchenleft, kitchentop, kitchenright, kitchenbottom, "Rock Dark", kitchenfloor, ml, shapelayer);

            //Top small room
            Polygon room1poly = new Polygon();
            double room1left = 7d;
            double room1top = rnd2 < 0.4 ? 5d : 4d;
            double room1right = 9d;
            double room1bottom = 7d;
            makeHouseBedroom(shapes, features, "Rock Dark", topfloor, room1poly, room1left, room1top, room1right, room1bottom, true, ml, shapelayer);

            //Left bedroom
            Polygon room2poly = new Polygon();
            double room2left = 5d;
            double room2top = 6d;
            double room2right = 7d;
            double room2bottom = 8d;
            // Left bedroom x 5 to 7, y 6 to 8; its right-wall door at (2100, 2250) opens toward
            // the living room that starts at x 7.
            makeHouseBedroomLeft(shapes, features, "Rock Dark", topfloor, room2poly, room2left, room2top, room2right, room2bottom, ml, shapelayer);

            //Main room
            Polygon roompoly = new Polygon();
            double roomleft = 7d;
            double roomtop = 7d;
            double roomright = 9d;
            double roombottom = 10d;
            // Living room x 7 to 9, y 7 to 10, under the upper bedroom, with windows on both side
            // walls at (2100, 2550) and (2700, 2550).
            makeHouseMainRoom(shapes, features, "Rock Dark", topfloor, roompoly, roomleft, roomtop, roomright, roombottom, true, true, ml, shapelayer);

            // Grows to at least 13 columns and 12 rows, the kitchen's right edge plus 2 and the
            // living room's bottom plus 2.
            if (t.length < (kitchenright + 2) || t[0].length < (roombottom + 2)) {
                Terrain[][] t2 = new Terrain[Math.max((int) (kitchenright + 2), t.length)][Math.max((int) (roombottom + 2), t[0].length)];

                for (int i = 0; i < t2.length; i++) {
                    for (int j = 0; j < t2[i].length; j++) {
                        t2[i][j] = new Terrain("Blank", false);
                    }
                }

                t = t2;
            }
        }
        
        
        //Make ground base
        MapShape ms = BattlematDataGenerator.makeRoomCreatePolygon(0, 0, t.length, t[0].length, "Rock Dark", 0, "Forest Floor", shapelayer,"ground");
        // Inserted at index 0 after every other shape, including the sky, so the ground ends up
        // first in the list.
        shapes.add(0, ms);
        
        // Either the caller's grid, untouched, or the new blank grid built by one of the growth
        // blocks.
        return t;
    }

}
