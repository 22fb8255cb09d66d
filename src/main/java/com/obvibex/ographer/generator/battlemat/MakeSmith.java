/*
 * Builds a randomly varied smithy layout on a battlemat. generateSmith picks floor textures,
 * chooses a horizontal or vertical arrangement, and calls the room helpers. Each helper passes the
 * shared shapes list to BattlematDataGenerator.makeRoom and appends its furniture to the shared
 * features list. Room bounds are in grid units, and every feature position and open outline
 * multiplies them by 300. Afterwards generateSmith enlarges the terrain grid if the layout reaches
 * past it and inserts a whole-grid forest floor shape at the front of the shapes list, so callers
 * must keep the returned grid.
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
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polygon;

public class MakeSmith {
    /**
     * Lays out one smithy and returns the terrain grid to keep using. t is indexed [x][y]: right
     * edges are checked against t.length and bottom edges against t[0].length. t must have at
     * least one row because t[0] is read. ml goes to every Feature and shapelayer to every room
     * shape.
     */
    public static Terrain[][] generateSmith(Terrain[][] t, List<MapShape> shapes, List<Feature> features, MapLayer ml, MapLayer shapelayer) {
        new ImagePattern(TextureType.ALL_TEXTURES.get("Rock Dark").getIcon(), 0, 0, 50, 25, false);

        // Main floor: a draw below 0.3 gives Wood Dark, 0.3 up to 0.7 gives Wood Light, and the
        // remaining 30% keeps Wood.
        String mainfloor = "Wood";
        double mf = Math.random();
        if (mf < 0.3) {
            mainfloor = "Wood Dark";
        } else if (mf < 0.7) {
            mainfloor = "Wood Light";
        }

        // The yard floor is split in near thirds: below 0.33 Cobblestone Dark, below 0.66
        // Cobblestone, otherwise Cobblestone Light.
        String kitchenfloor = "Cobblestone Light";
        double kf = Math.random();
        if (kf < 0.33) {
            kitchenfloor = "Cobblestone Dark";
        } else if (kf < 0.66) {
            kitchenfloor = "Cobblestone";
        }

        // Bedroom floor, again in near thirds: below 0.33 Wood, below 0.66 Wood Dark, otherwise
        // the default Wood Light.
        String topfloor = "Wood Light";
        double tf = Math.random();
        if (tf < 0.33) {
            topfloor = "Wood";
        } else if (tf < 0.66) {
            topfloor = "Wood Dark";
        }

        // Half of the draws take the horizontal layout: two stacked bedrooms, a front room, a
        // showroom and a yard to the right. The other half take the vertical layout with one
        // bedroom, a front room and a yard.
        double rnd = Math.random();
        if (rnd < 0.5) {  //Horizontal Option
            double rnd2 = Math.random();
            double rnd3;

            //Outside
            double rnd4 = Math.random();
            // kitchenbottom is shared by the yard and the front room. A draw below 0.4 gives 7,
            // otherwise 8, so the yard bottom is 8 or 9 and always one row below the front room.
            double kitchenbottom = rnd4 < 0.4 ? 7 : 8;
            Polygon outsidepoly = new Polygon();
            double outsideleft = 9;
            // rnd2 sets both the yard top and, unless overridden below, the first bedroom's
            // bottom: below 0.5 gives 6, otherwise 7. The yard top also becomes the showroom
            // bottom, so the showroom runs from y 4 down to the yard.
            double outsidetop = rnd2 < 0.5 ? 6 : 7;
            double outsideright = 11;
            double outsidebottom = kitchenbottom + 1;
            makeSmithOutsideB(shapes, outsidepoly, features, outsideleft, outsidetop, outsideright, outsidebottom, "Rock Dark", kitchenfloor, ml, shapelayer);

            //Add Furniture
            //Bedroom
            Polygon room1poly = new Polygon();
            double room1left = 3;
            double room1top = 4;
            double room1right = 5;
            double room1bottom = (rnd2 < 0.5 ? 6 : 7);
            // A front room ending at 7 forces the first bedroom to end at 6. For example, rnd2 =
            // 0.8 and rnd4 = 0.2 give 6 instead of 7; otherwise the rnd2 choice stands.
            room1bottom = (kitchenbottom == 7 ? 6 : room1bottom);
            makeSmithBedroom(shapes, features, "Rock Dark", topfloor, room1poly, room1left, room1top, room1right, room1bottom, false, ml, shapelayer);

            //Bedroom 2
            rnd3 = Math.random();
            Polygon room2poly = new Polygon();
            double room2left = 3;
            // The second bedroom starts exactly where the first ends, so the two stack in the x 3
            // to 5 column with no gap. It is 2 rows tall when rnd3 is above 0.5 and 3 rows
            // otherwise.
            double room2top = room1bottom;
            double room2right = 5;
            double room2bottom = room2top + (rnd3 > 0.5 ? 2 : 3);
            makeSmithBedroom(shapes, features, "Rock Dark", topfloor, room2poly, room2left, room2top, room2right, room2bottom, false, ml, shapelayer);

            //Front room
            Polygon kitchenpoly = new Polygon();
            // The front room spans x 5 to 9, sharing x 5 with the bedrooms' right edge and x 9
            // with the showroom's left edge.
            double kitchenleft = 5;
            double kitchentop = 4;
            double kitchenright = 9;
            makeSmithFrontRoomB(shapes, kitchenpoly, features, kitchenleft, kitchentop, kitchenright, kitchenbottom, "Rock Dark", mainfloor, ml, shapelayer);
            
            //Attached Showroom
            Polygon showroompoly = new Polygon();
            // The showroom starts at the front room's right wall, so the door makeSmithFrontRoomB
            // places at kitchenright opens into it. It shares x 9 to 11 with the yard below it.
            double showroomleft = kitchenright;
            double showroomtop = 4;
            double showroomright = showroomleft + 2;
            double showroombottom = outsidetop;
            makeSmithShowroom(shapes, showroompoly, features, showroomleft, showroomtop, showroomright, showroombottom, "Rock Dark", mainfloor, ml, shapelayer);
            
            // The grid needs two units beyond the yard: width at least 13 and height at least
            // outsidebottom + 2, which is 10 or 11. When either is short, a grid at the larger
            // size in each dimension replaces t. Every cell of the new grid is a new Blank
            // terrain, and nothing from the old grid is copied into it.
            if (t.length < outsideright + 2 || t[0].length < outsidebottom + 2) {
                Terrain[][] t2 = new Terrain[(int) Math.max(outsideright + 2, t.length)][(int) Math.max(outsidebottom + 2, t[0].length)];
                for (int i = 0; i < t2.length; i++) {
                    for (int j = 0; j < t2[i].length; j++) {
                        t2[i][j] = new Terrain("Blank", false);
                    }
                }
                t = t2;
            }

        } else {//Option 2 - vertical
            rnd = Math.random();

            //Outside
            Polygon outsidepoly = new Polygon();
            // The vertical yard spans x 7 to 9 and y 4 to 6. makeSmithOutside extends its floor
            // two rows further down to 8 and leaves the bottom side without a wall.
            double outsideleft = 7;
            double outsidetop = 4;
            double outsideright = 9;
            double outsidebottom = 6;
            makeSmithOutside(shapes, outsidepoly, features, outsideleft, outsidetop, outsideright, outsidebottom, "Rock Dark", kitchenfloor, ml, shapelayer);

            //Kitchen
            rnd = Math.random();
            Polygon kitchenpoly = new Polygon();
            double kitchenleft = 4;
            double kitchentop = 5;
            double kitchenright = 7;
            // Front room height: a draw below 0.4 makes it end at 10, five rows below top 5,
            // otherwise at 9. Only the five-row case gets a bookcase, because makeSmithFrontRoom
            // tests height > 4.5.
            double kitchenbottom = rnd < 0.4 ? 10 : 9;
            makeSmithFrontRoom(shapes, kitchenpoly, features, kitchenleft, kitchentop, kitchenright, kitchenbottom, "Rock Dark", mainfloor, ml, shapelayer);

            //Bedroom
            rnd = Math.random();
            Polygon room1poly = new Polygon();
            double room1left = 3;
            double room1top = 4;
            double room1right = 5;
            // The bedroom spans y 4 to 7, three rows, so makeSmithBedroom always adds its extra
            // bed or bookcase. doorMiddle true puts the door at y 5.5 instead of 4.5.
            double room1bottom = 7;
            makeSmithBedroom(shapes, features, "Rock Dark", topfloor, room1poly, room1left, room1top, room1right, room1bottom, true, ml, shapelayer);

            // Same growth rule as the horizontal branch, but height follows the front room: width
            // at least 11 and height at least 11 or 12.
            if (t.length < outsideright + 2 || t[0].length < kitchenbottom + 2) {
                Terrain[][] t2 = new Terrain[(int) Math.max(outsideright + 2, t.length)][(int) Math.max(kitchenbottom + 2, t[0].length)];
                for (int i = 0; i < t2.length; i++) {
                    for (int j = 0; j < t2[i].length; j++) {
                        t2[i][j] = new Terrain("Blank", false);
                    }
                }
                t = t2;
            }
        }

        // Runs after any grid growth so the forest floor gets the final bounds 0, 0, t.length,
        // t[0].length. Inserting at index 0 puts it ahead of every shape already in the list.
        MapShape forestFloor = BattlematDataGenerator.makeRoom(0, 0, t.length, t[0].length, "Rock Dark", 0, "Forest Floor", shapelayer);
        shapes.add(0, forestFloor);

        // This may be a different array from the t passed in.
        return t;
    }

    /**
     * Adds a bedroom: its room shape plus beds, door and window, all placed as offsets from the
     * top-left corner. guestroomright reaches only makeRoom. The door at guestroomleft + 2
     * therefore sits on the right wall only for two-unit-wide rooms, which is what generateSmith
     * passes. doorMiddle moves the door from 0.5 to 1.5 rows below the top.
     */
    public static void makeSmithBedroom(List<MapShape> shapes, List<Feature> features, String stroketexture, String filltexture,
            Polygon guestroompoly, double guestroomleft, double guestroomtop, double guestroomright, double guestroombottom, boolean doorMiddle, MapLayer ml, MapLayer shapelayer) {
        String furniture;
        Feature ownerbed, ownerdoor, bookcase1, bed1, bed2, bed;

        //determine furniture based on wood finish
        furniture = "Pine";
        double ff = Math.random();
        if (ff < 0.33) {
            furniture = "Walnut";
        } else if (ff < 0.66) {
            furniture = "Weathered";
        }

        //bedroom
        BattlematDataGenerator.makeRoom(shapes, guestroompoly, guestroomleft, guestroomtop, guestroomright, guestroombottom, stroketexture, filltexture, shapelayer, "room");
        String sbed = MakeHouse.getBed(furniture);
        // Even odds between one double bed near the top-left and two single beds side by side at
        // left + 0.4 and left + 1.3, all 0.8 rows below the top.
        if (Math.random()<0.5){
            ownerbed = new Feature(MakeHouse.getDoubleBed(furniture), false, false, false, false, null, 0, null, -1, -1, false, false, null, "bed", false, false, false, false, ml);
            ownerbed.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (guestroomleft+1), 300 * (guestroomtop+0.8)));
            features.add(ownerbed);
        } else{
            bed1 = new Feature(sbed, false, false, false, false, null, 0, null, -1, -1, false, false, null, "bed", false, false, false, false, ml);
            bed1.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (guestroomleft+0.4), 300 * (guestroomtop+0.8)));
            features.add(bed1);
            bed2 = new Feature(sbed, false, false, false, false, null, 0, null, -1, -1, false, false, null, "bed", false, false, false, false, ml);
            bed2.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (guestroomleft+1.3), 300 * (guestroomtop+0.8)));
            features.add(bed2);
        }
        // Rooms at least three rows tall get a second piece by the bottom wall: a single bed 0.4
        // above it or a full bookcase 0.2 above it. Two-row rooms get neither.
        if (guestroombottom-guestroomtop >= 3){
            if (Math.random()<0.5){
                bed = new Feature(sbed, false, false, false, false, null, 270, null, -1, -1, false, false, null, "bed", false, false, false, false, ml);
                bed.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (guestroomleft+0.8), 300 * (guestroombottom-.4)));
                features.add(bed);
            }else{
                bookcase1 = new Feature("Battlemat/Bookcase Full", false, false, false, false, null, 180, null, -1, -1, false, false, null, "bookcase", false, false, false, false, ml);
                bookcase1.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (guestroomleft+1), 300 * (guestroombottom-.2)));
                features.add(bookcase1);
            }
        }
        ownerdoor = new Feature("Battlemat/Door Wood", false, false, false, false, null, 90, null, -1, -1, false, false, null, "door", false, false, false, false, ml);
        ownerdoor.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (guestroomleft+2), 300 * (guestroomtop+(doorMiddle?1.5:0.5))));
        features.add(ownerdoor);
        
        // The window sits on the left wall, 1.5 rows below the top.
        Feature window = new Feature("Battlemat/Window No Light", false, false, false, false, null, 90, null, -1, -1, false, false, null, "Window", false, false, false, false, ml);
        window.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * guestroomleft, 300 * (guestroomtop+1.5)));
        features.add(window);
    }

    /**
     * Furnishes the vertical layout's front room: a door on the right wall near the top, a
     * fireplace near the left wall, an optional bookcase, and a table with six chairs anchored to
     * the bottom-right corner. Two windows go on the bottom wall. With kitchenright 7 and
     * kitchenbottom 9, the chairs sit at x 5, 5.5 and 6 in rows 8.65 and 7.65, and the table sits
     * at (5.5, 8.15). Each of these is then multiplied by 300.
     */
    private static void makeSmithFrontRoom(List<MapShape> shapes, Polygon kitchenpoly, List<Feature> features, double kitchenleft, double kitchentop, double kitchenright, double kitchenbottom, String stroketexture, String filltexture, MapLayer ml, MapLayer shapelayer) {
        String furniture;
        Feature kitchendoor, fireplace, bookcase1, chair1, chair2, chair3, chair4, chair5, chair6, kitchentable1, window4, window5;

        //determine furniture based on wood finish
        furniture = "Pine";
        double ff = Math.random();
        if (ff < 0.33) {
            furniture = "Walnut";
        } else if (ff < 0.66) {
            furniture = "Weathered";
        }

        //Kitchen
        BattlematDataGenerator.makeRoom(shapes, kitchenpoly, kitchenleft, kitchentop, kitchenright, kitchenbottom, stroketexture, filltexture, shapelayer, "room");
        kitchendoor = new Feature("Battlemat/Door Wood", false, false, false, false, null, 90, null, -1, -1, false, false, null, "door", false, false, false, false, ml);
        kitchendoor.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * kitchenright, 300 * (kitchentop + .5)));
        features.add(kitchendoor);

        fireplace = new Feature("Battlemat/Fireplace", false, false, false, false, null, 270, null, 120, -1, false, false, null, "table", false, false, false, false, ml);
        fireplace.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenleft + 1.2), 300 * (kitchentop + 1.5)));
        features.add(fireplace);

        //add bookcases - if kitchen is long enough
        if (kitchenbottom - kitchentop > 4.5) {
            bookcase1 = new Feature("Battlemat/Bookcase " + furniture, false, false, false, false, null, 270, null, 90, 50, false, false, null, "table", false, false, false, false, ml);
            bookcase1.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenleft+0.2), 300 * (kitchenbottom-2)));
            features.add(bookcase1);
        }

        //Dining Table Chairs
        String chair = MakeHouse.getChair(furniture);
        chair1 = new Feature(chair, false, false, false, false, null, 180, null, -1, -1, false, false, null, "chair", false, false, false, false, ml);
        chair1.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenright - 2), 300 * (kitchenbottom-.35)));
        features.add(chair1);
        
        chair2 = new Feature(chair, false, false, false, false, null, 180, null, -1, -1, false, false, null, "chair", false, false, false, false, ml);
        chair2.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenright - 1.5), 300 * (kitchenbottom-.35)));
        features.add(chair2);
        
        chair3 = new Feature(chair, false, false, false, false, null, 180, null, -1, -1, false, false, null, "chair", false, false, false, false, ml);
        chair3.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenright - 1), 300 * (kitchenbottom-.35)));
        features.add(chair3);
        
        chair4 = new Feature(chair, false, false, false, false, null, 0, null, -1, -1, false, false, null, "chair", false, false, false, false, ml);
        chair4.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenright - 2), 300 * (kitchenbottom-1.35)));
        features.add(chair4);
        
        chair5 = new Feature(chair, false, false, false, false, null, 0, null, -1, -1, false, false, null, "chair", false, false, false, false, ml);
        chair5.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenright - 1.5), 300 * (kitchenbottom-1.35)));
        features.add(chair5);
        
        chair6 = new Feature(chair, false, false, false, false, null, 0, null, -1, -1, false, false, null, "chair", false, false, false, false, ml);
        chair6.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenright - 1), 300 * (kitchenbottom-1.35)));
        features.add(chair6);
        
        kitchentable1 = new Feature("Battlemat/Table Rectangle " + furniture, false, false, false, false, null, 0, null, 200, 100, false, false, null, "table", false, false, false, false, ml);
        kitchentable1.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenright - 1.5), 300 * (kitchenbottom-0.85)));
        features.add(kitchentable1);


        // Windows sit on the bottom wall, half a unit in from each corner.
        window4 = new Feature("Battlemat/Window No Light", false, false, false, false, null, 0, null, -1, -1, false, false, null, "Window", false, false, false, false, ml);
        window4.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenleft + 0.5), 300 * kitchenbottom));
        features.add(window4);
        window5 = new Feature("Battlemat/Window No Light", false, false, false, false, null, 0, null, -1, -1, false, false, null, "Window", false, false, false, false, ml);
        window5.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenright - 0.5), 300 * kitchenbottom));
        features.add(window5);
    }
    
        /**
         * Horizontal-layout variant of the front room. It keeps the same right-wall door but
         * centres the table group horizontally and puts the fireplace on the top wall. It always
         * adds a bookcase on the right wall and moves both windows to the top wall.
         */
        private static void makeSmithFrontRoomB(List<MapShape> shapes, Polygon kitchenpoly, List<Feature> features, double kitchenleft, double kitchentop, double kitchenright, double kitchenbottom, String stroketexture, String filltexture, MapLayer ml, MapLayer shapelayer) {
        String furniture;
        Feature kitchendoor, fireplace, bookcase1, chair1, chair2, chair3, chair4, chair5, chair6, kitchentable1, window4, window5;

        //determine furniture based on wood finish
        furniture = "Pine";
        double ff = Math.random();
        if (ff < 0.33) {
            furniture = "Walnut";
        } else if (ff < 0.66) {
            furniture = "Weathered";
        }

        //Kitchen
        BattlematDataGenerator.makeRoom(shapes, kitchenpoly, kitchenleft, kitchentop, kitchenright, kitchenbottom, stroketexture, filltexture, shapelayer, "room");
        // The door is on the right wall 0.5 below the top. In the horizontal layout that is the
        // wall shared with the showroom.
        kitchendoor = new Feature("Battlemat/Door Wood", false, false, false, false, null, 90, null, -1, -1, false, false, null, "door", false, false, false, false, ml);
        kitchendoor.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * kitchenright, 300 * (kitchentop + .5)));
        features.add(kitchendoor);
        
        // Horizontal midpoint of the room. For the x 5 to 9 room that generateSmith passes it is
        // 7, so the chairs land at x 6.5, 7 and 7.5 and the table at 7.
        double center = kitchenleft + (((kitchenright - kitchenleft)/2));

        fireplace = new Feature("Battlemat/Fireplace", false, false, false, false, null, 0, null, -1,-1, false, false, null, "table", false, false, false, false, ml);
        fireplace.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (center), 300 * (kitchentop + .45)));
        features.add(fireplace);

        //add bookcase on the right wall
            bookcase1 = new Feature("Battlemat/Bookcase " + furniture, false, false, false, false, null, 90, null, 90, 50, false, false, null, "bookcase", false, false, false, false, ml);
            bookcase1.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenright-.25),300 * (kitchentop+1.5)));
            features.add(bookcase1);

        //Dining Table Chairs
        String chair = MakeHouse.getChair(furniture);

        chair1 = new Feature(chair, false, false, false, false, null, 180, null, -1, -1, false, false, null, "chair", false, false, false, false, ml);
        chair1.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (center - .5),300 * (kitchenbottom-.35)));
        features.add(chair1);
       
        chair2 = new Feature(chair, false, false, false, false, null, 180, null, -1, -1, false, false, null, "chair", false, false, false, false, ml);
        chair2.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (center),300 * (kitchenbottom-.35)));
        features.add(chair2);
        
        chair3 = new Feature(chair, false, false, false, false, null, 180, null, -1, -1, false, false, null, "chair", false, false, false, false, ml);
        chair3.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (center + .5),300 * (kitchenbottom-.35)));
        features.add(chair3);
        
        chair4= new Feature(chair, false, false, false, false, null, 0, null, -1, -1, false, false, null, "chair", false, false, false, false, ml);
        chair4.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (center - .5),300 * (kitchenbottom-1.35)));
        features.add(chair4);
        
        chair5 = new Feature(chair, false, false, false, false, null, 0, null, -1, -1, false, false, null, "chair", false, false, false, false, ml);
        chair5.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (center),300 * (kitchenbottom-1.35)));
        features.add(chair5);
        
        chair6 = new Feature(chair, false, false, false, false, null, 0, null, -1, -1, false, false, null, "chair", false, false, false, false, ml);
        chair6.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (center + .5),300 * (kitchenbottom-1.35)));
        features.add(chair6);
       
        kitchentable1 = new Feature("Battlemat/Table Rectangle " + furniture, false, false, false, false, null, 0, null, 200, 100, false, false, null, "table", false, false, false, false, ml);
        kitchentable1.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * center, 300 * (kitchenbottom-.85)));
        features.add(kitchentable1);

        // Windows sit on the top wall half a unit from each corner, the wall opposite the one
        // makeSmithFrontRoom uses.
        window4 = new Feature("Battlemat/Window No Light", false, false, false, false, null, 0, null, -1, -1, false, false, null, "Window", false, false, false, false, ml);
        window4.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenleft + 0.5),300 * kitchentop));
        features.add(window4);
        
        window5 = new Feature("Battlemat/Window No Light", false, false, false, false, null, 0, null, -1, -1, false, false, null, "Window", false, false, false, false, ml);
        window5.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenright - 0.5),300 * kitchentop));
        features.add(window5);
    }
    

    /**
     * Builds the vertical layout's yard. It adds a floor rectangle two rows deeper than the given
     * bottom, then a three-sided wall from makeOpenRoom that leaves the bottom open, plus an
     * anvil, forge, two coal bins and a well. With generateSmith's values 7, 4, 9, 6, the floor
     * runs to y 8. The anvil lands at (8.6, 7.5), the forge on the right edge at y 6.35, and the
     * well at (7.5, 7.5).
     */
    private static void makeSmithOutside(List<MapShape> shapes, Polygon kitchenpoly, List<Feature> features, double kitchenleft, double kitchentop, double kitchenright, double kitchenbottom, String stroketexture, String filltexture, MapLayer ml, MapLayer shapelayer) {
        Feature anvil, forge, barrel1, barrel2, barrel3;
        // This rectangle gets the floor texture and a null stroke. The wall texture goes only to
        // the open outline built on the next line.
        BattlematDataGenerator.makeRoom(shapes, kitchenpoly, kitchenleft, kitchentop, kitchenright, kitchenbottom+2, null, filltexture, shapelayer, "room");
        makeOpenRoom(shapes, kitchenpoly, kitchenleft, kitchentop, kitchenright, kitchenbottom, stroketexture, null, shapelayer);

        //add anvil
        anvil = new Feature("Battlemat/Anvil", false, false, false, false, null, 0, null, -1, -1, false, false, null, "anvil", false, false, false, false, ml);
        anvil.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenright-.4), 300 * (kitchentop + 3.5)));
        features.add(anvil);
       
        //add forge
        forge = new Feature("Battlemat/Forge B", false, false, false, false, null, 90, null, -1, -1, false, false, null, "forge", false, false, false, false, ml);
        forge.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * kitchenright, 300 * (kitchentop + 2.35)));
        features.add(forge);
        
        //throw the coal bins out top
        barrel1 = new Feature("Battlemat/Coal Bin", false, false, false, false, null, 90, null, -1, -1, false, false, null, "coal bin", false, false, false, false, ml);
        barrel1.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenleft + 1.45), 300 * (kitchentop + 0.5)));
        features.add(barrel1);
        barrel2 = new Feature("Battlemat/Coal Bin", false, false, false, false, null, 0, null, -1, -1, false, false, null, "coal bin", false, false, false, false, ml);
        barrel2.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenleft + 0.55), 300 * (kitchentop + 0.5)));
        features.add(barrel2);
      
        barrel3 = new Feature("Battlemat/Well", false, false, false, false, null, 45, null, -1, -1, false, false, null, "well", false, false, false, false, ml);
        barrel3.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenleft + .5), 300 * (kitchenbottom + 1.5)));
        features.add(barrel3);
    }
    

    /**
     * Builds the horizontal layout's yard. It adds a stroke-only rectangle from kitchenleft - 5 to
     * kitchenleft and a floored rectangle from kitchenleft to kitchenright, both reaching two rows
     * past the given bottom, then the open three-sided wall. The anvil and forge go in the area
     * left of the yard: with left 9 and bottom 9, the anvil is at (6.5, 10.5) and the forge at
     * (5.7, 9.5). The coal bins stack along the yard's left edge.
     */
    private static void makeSmithOutsideB(List<MapShape> shapes, Polygon kitchenpoly, List<Feature> features, double kitchenleft, double kitchentop, double kitchenright, double kitchenbottom, String stroketexture, String filltexture, MapLayer ml, MapLayer shapelayer) {
        Feature anvil, forge, barrel1, barrel2, barrel3;
        BattlematDataGenerator.makeRoom(shapes, kitchenpoly, kitchenleft-5, kitchentop, kitchenleft, kitchenbottom+2, stroketexture, null, shapelayer, "room");
        BattlematDataGenerator.makeRoom(shapes, kitchenpoly, kitchenleft, kitchentop, kitchenright, kitchenbottom+2, null, filltexture, shapelayer, "room");
        makeOpenRoom(shapes, kitchenpoly, kitchenleft, kitchentop, kitchenright, kitchenbottom, stroketexture, null, shapelayer);

        //add anvil
        anvil = new Feature("Battlemat/Anvil", false, false, false, false, null, 135, null, -1, -1, false, false, null, "anvil", false, false, false, false, ml);
        anvil.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenleft-2.5), 300 * (kitchenbottom + 1.5)));
        features.add(anvil);
       
        //add forge
        forge = new Feature("Battlemat/Forge B", false, false, false, false, null, 270, null, -1, -1, true, false, null, "forge", false, false, false, false, ml);
        forge.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenleft-3.3), 300 * (kitchenbottom + 0.5)));
        features.add(forge);
        
        //throw the coal bins out top
        barrel1 = new Feature("Battlemat/Coal Bin", false, false, false, false, null, 90, null, -1, -1, false, false, null, "coal bin", false, false, false, false, ml);
        barrel1.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenleft + 0.55), 300 * (kitchentop + 0.55)));
        features.add(barrel1);
        barrel2 = new Feature("Battlemat/Coal Bin", false, false, false, false, null, 0, null, -1, -1, false, false, null, "coal bin", false, false, false, false, ml);
        barrel2.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenleft + 0.55), 300 * (kitchentop + 1.45)));
        features.add(barrel2);
      
        barrel3 = new Feature("Battlemat/Well", false, false, false, false, null, 45, null, -1, -1, false, false, null, "well", false, false, false, false, ml);
        // The well sits half a unit inside the yard's left edge, half a row below the given
        // bottom, in the floored strip beneath the open side.
        barrel3.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenleft + .5), 300 * (kitchenbottom + 0.5)));
        features.add(barrel3);
    }
    
        /**
         * Fills the shop between the front room and the yard. The main door goes on the bottom
         * wall 1.5 from the left, and in generateSmith that wall is the yard's top edge. A spear
         * barrel goes in the bottom-left corner, a weapon rack near the top, and a window on the
         * right wall half a unit above the bottom.
         */
        private static void makeSmithShowroom(List<MapShape> shapes, Polygon kitchenpoly, List<Feature> features, double kitchenleft, double kitchentop, double kitchenright, double kitchenbottom, String stroketexture, String filltexture, MapLayer ml, MapLayer shapelayer) {
        Feature spearbarrel, maindoor, weaponrack, window5;

        //Shop
        BattlematDataGenerator.makeRoom(shapes, kitchenpoly, kitchenleft, kitchentop, kitchenright, kitchenbottom, stroketexture, filltexture, shapelayer, "room");

        maindoor = new Feature("Battlemat/Door Wood", false, false, false, false, null, 0, null, -1, -1, false, false, null, "door", false, false, false, false, ml);
        maindoor.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenleft + 1.5), 300 * kitchenbottom));
        features.add(maindoor);
        
        spearbarrel = new Feature("Battlemat/Spear Barrel", false, false, false, false, null, 0, null, -1, -1, false, false, null, "spear barrel", false, false, false, false, ml);
        spearbarrel.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenleft + 0.4), 300 * (kitchenbottom - 0.4)));
        features.add(spearbarrel);
        
        weaponrack = new Feature("Battlemat/Weapon Rack", false, false, false, false, null, 90, null, -1, -1, false, false, null, "weapon rack", false, false, false, false, ml);
        weaponrack.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * (kitchenleft + 1.7), 300 * (kitchentop + 0.6)));
        features.add(weaponrack);
        
        window5 = new Feature("Battlemat/Window No Light", false, false, false, false, null, 90, null, -1, -1, false, false, null, "Window", false, false, false, false, ml);
        window5.setLocation(ViewLevel.BATTLEMAT, new Point2D(300 * kitchenright, 300 * (kitchenbottom - 0.5)));
        features.add(window5);
    }

    /**
     * Builds a three-sided outline: from bottom-left up to top-left, across to top-right, then
     * down to bottom-right. No segment runs back along the bottom, so that side stays open.
     * Coordinates are grid units times 300, matching the feature positions.
     */
    public static void makeOpenRoom(List<MapShape> shapes, Polygon kitchenpoly, double kitchenleft, double kitchentop, double kitchenright, double kitchenbottom, String strokename, String fillname, MapLayer shapelayer) {
        Path path = new Path();
        path.getElements().add(new MoveTo(kitchenleft * 300, kitchenbottom * 300));
        path.getElements().add(new LineTo(kitchenleft * 300, kitchentop * 300));
        path.getElements().add(new LineTo(kitchenright * 300, kitchentop * 300));
        path.getElements().add(new LineTo(kitchenright * 300, kitchenbottom * 300));
        // This makeRoom overload takes the finished path instead of bounds and returns the shape,
        // which this method appends to shapes itself.
        MapShape kitchenms = BattlematDataGenerator.makeRoom(path, strokename, fillname, shapelayer, "room");
        shapes.add(kitchenms);
    }
}
