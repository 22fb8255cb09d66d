/*
 * Generates dungeon battlemat layouts and appends the resulting wall shapes, furniture features
 * and notes to lists owned by the caller. The seeded path starts in generate, which picks a
 * section type for each 20x20 cell of a grid, a quarter-turn rotation, and an open (2) or closed
 * (0) flag for each side, then calls one section builder such as squareRooms, randomRooms, vaults,
 * hall, dining or prisonBlock. Every builder lays out its walls in unrotated local coordinates
 * from 0 to 20 and passes them, with the section origin and angle, to
 * Corridor.makeCorridorRotatable. placeFeature applies the same rotation to furniture and scales
 * positions by 300 map units per grid unit. All builders draw from one shared Random, so the order
 * of draws decides the layout for a given seed; the remaining generators (morph tiles, scattered
 * rooms, a grown start area) use Math.random and boolean occupancy grids instead.
 */
package com.obvibex.ographer.generator.battlemat;

import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import javafx.scene.shape.Polygon;
import com.obvibex.ographer.data.BattlematDataExitInfo;
import com.obvibex.ographer.data.Direction;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.ui.setup.SetupBattlematScreen.SectionTypes;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.model.typesstyles.TextureType;
import java.util.TreeMap;
import javafx.geometry.Point2D;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import java.util.Set;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;


/**
 * Holds no fields and only static methods; every call works on the Random, lists and grids its
 * caller passes in, appending shapes, features and notes to them in place.
 */
public class MakeDungeonGeomorph {

    //reference lines are center.
    public static void squareRooms(Random random,  List<MapShape> mapwallwalls, List<Feature> mapwallfeatures, HashSet<Note> mapwallnotes,
                                   MapLayer featurelayer, MapLayer wallslayer, String wall, String floor,
                                   Polygon basegeomorph, double sx, double sy, int top, int right, int bottom, int left,
                                   int rotatemap) {

        //side values: 0 = wall, 2 = open

        //determine which rooms to add
        boolean toprightroom = random.nextBoolean();
        // Lays a square ring corridor (outer edge 4..16, inner edge 6..14) with exit stubs and up
        // to sixteen 4x4 rooms: four along the top, four along the bottom, two each at right and
        // left, and four filling the inner square. All sixteen flags are fair coins drawn before
        // any geometry, and the room-type rolls below follow in source order, so adding, removing
        // or reordering a draw changes every layout produced from a given seed.
        boolean topcenterroom1 = random.nextBoolean();
        boolean topcenterroom2 = random.nextBoolean();
        boolean topleftroom = random.nextBoolean();
        boolean rightcenterroom1 = random.nextBoolean();
        boolean rightcenterroom2 = random.nextBoolean();
        boolean leftcenterroom1 = random.nextBoolean();
        boolean leftcenterroom2 = random.nextBoolean();
        boolean bottomrightroom = random.nextBoolean();
        boolean bottomcenterroom1 = random.nextBoolean();
        boolean bottomcenterroom2 = random.nextBoolean();
        boolean bottomleftroom = random.nextBoolean();
        boolean innerbottomleftroom = random.nextBoolean();
        boolean innerbottomrightroom = random.nextBoolean();
        boolean innertopleftroom = random.nextBoolean();
        boolean innertoprightroom = random.nextBoolean();


        //TOP boundaries/walls of room
        double[] topleftcorner = {4,4};
        // Top band of the ring lies between y=4 and y=6, from x=4 to x=16. Each two-point piece
        // whose name starts with no seals one gap; when that gap must stay open, the one-point
        // corner next to it is added to the list instead.
        double[] notopleft = {4,4,6,4};
        double[] topouterwall = {6,4,14,4};
        double[] notopright = {14,4,16,4};
        double[] toprightcorner = {16,4};
        double[] norighttop = {16,4,16,6};
        double[] toprightcorner2 = {16,6};
        double[] topinnerwall = {14,6,6,6};
        double[] topleftcorner2 = {4,6};
        double[] nolefttop = {4,6,4,4};

        // Pieces go clockwise around the band: top-left corner, outer wall on y=4, top-right
        // corner, east end on x=16, inner wall on y=6, west end on x=4; the list order is the
        // order the outline is passed on.
        List<double[]> topwall = new ArrayList<>();

        //top shape corners/walls
        if(top == 0 && !topleftroom && !topcenterroom1)
            topwall.add(notopleft);
        else
            topwall.add(topleftcorner);

        topwall.add(topouterwall);

        // Same rule for the second mouth x 14..16, whose stub is built for an open top or either
        // of the two right-hand top rooms.
        if(top == 0 && !toprightroom && !topcenterroom2)
            topwall.add(notopright);
        else
            topwall.add(toprightcorner);

        // The band's east end, x=16 between y 4 and 6, continues into the upper right stub when
        // the right side is open or the upper right room exists, and is sealed otherwise; the test
        // matches the one that builds that stub.
        if(right == 0 && !rightcenterroom1)
            topwall.add(norighttop);

        topwall.add(toprightcorner2);
        topwall.add(topinnerwall);
        topwall.add(topleftcorner2);

        // West end mirrors the east end, keyed on the left side and the upper left room.
        if(left == 0 && !leftcenterroom1)
            topwall.add(nolefttop);


        // One call per outline; the section origin (sx, sy) and rotation go with it, so these
        // local 0..20 coordinates are turned the same way placeFeature turns the doors.
        Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, topwall);

        //bottom
        double[] bottomleftcorner = {4,16};
        // Bottom band between y=14 and y=16 mirrors the top band, with its stubs running down to
        // y=20.
        double[] nobottomleft = {4,16,6,16};
        double[] bottomouterwall = {6,16,14,16};
        double[] nobottomright = {14,16,16,16};
        double[] bottomrightcorner = {16,16};
        double[] norightbottom = {16,16,16,14};
        double[] bottomrightcorner2 = {16,14};
        double[] bottominnerwall = {14,14,6,14};
        double[] bottomleftcorner2 = {4,14};
        double[] noleftbottom = {4,14,4,16};

        List<double[]> bottomwall = new ArrayList<>();

        // Sealed under the same rule as the top mouth: bottom side closed and neither of the two
        // bottom-left rooms present.
        if(bottom == 0 && !bottomleftroom && !bottomcenterroom1)
            bottomwall.add(nobottomleft);
        else
            bottomwall.add(bottomleftcorner);

        bottomwall.add(bottomouterwall);

        if(bottom == 0 && !bottomrightroom && !bottomcenterroom2)
            bottomwall.add(nobottomright);
        else
            bottomwall.add(bottomrightcorner);

        // East end of the bottom band opens into the lower right stub (y 14..16) under the same
        // condition that builds that stub.
        if(right == 0 && !rightcenterroom2)
            bottomwall.add(norightbottom);

        bottomwall.add(bottomrightcorner2);
        bottomwall.add(bottominnerwall);
        bottomwall.add(bottomleftcorner2);

        if(left == 0 && !leftcenterroom2)
            bottomwall.add(noleftbottom);

        Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, bottomwall);


        //vertical center
        double[] vertcorridor1a = {4,14,4,6};
        // Outer walls of the vertical corridors on the left (x 4..6) and right (x 14..16) sides
        // between y=6 and y=14; the walls facing the inner square are drawn again at the end by
        // the four inner quarters.
        double[] vertcorridor1b = {6,6};
        double[] vertcorridor1c = {6,14};

        Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, vertcorridor1a, vertcorridor1b, vertcorridor1c);

        double[] vertcorridor2a = {14,6};
        double[] vertcorridor2b = {16,6,16,14};
        double[] vertcorridor2d = {14,14};
        Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, vertcorridor2a, vertcorridor2b, vertcorridor2d);

        //TOP LEVEL ****************************************

        //top corridors
        if(top == 2 || topleftroom || topcenterroom1)
        {
            // The stub x 4..6 runs from the band up to y=0. Each side has a door gap between y=0.5
            // and y=1.5; a noroom piece seals the gap of a room that does not exist, and notop
            // seals the mouth at y=0 when the top side is closed, leaving a dead end that still
            // reaches its rooms.
            double[] wall1 = {4,4,4,1.5};
            double[] noroom1 = {4,1.5,4,.5};
            double[] wall1b = {4,.5,4,0};
            double[] notop = {4,0,6,0};
            double[] wall2 = {6,0,6,.5};
            double[] noroom2 = {6,.5,6,1.5};
            double[] wall2b = {6,1.5,6,4};

            List<double[]> topwall1 = new ArrayList<>();

            topwall1.add(wall1);

            if(!topleftroom)
                topwall1.add(noroom1);

            topwall1.add(wall1b);

            if(top == 0)
                topwall1.add(notop);

            topwall1.add(wall2);

            if(!topcenterroom1)
                topwall1.add(noroom2);

            topwall1.add(wall2b);

            Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, topwall1);

            //top left room, from 0,0 to 4,4
            if(topleftroom) {
                // The room 0..4 by 0..4 is traced from (4,0.5) around to (4,1.5), so its outline
                // stops at both edges of the gap the stub left open. The door placed next sits in
                // the middle of that gap at (4,1), turned 90 to lie along the vertical wall.
                double[] room = {4, .5, 4, 0, 0, 0, 0, 4, 4, 4,   4, 1.5};
                Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, room);
                placeFeature(mapwallfeatures, sx, sy, rotatemap, featurelayer, 4, 1, 90, "Battlemat/Door Wood", "door");

                //random choice:
                double roomtype = random.nextDouble();

                // roomtype below 0.33 gives storage, below 0.67 a bedroom, and otherwise the room
                // stays empty. The trailing pair is the door relative to the room origin, here
                // (4,1) from (0,0), so storage leaves the cell touching it free and the bedroom
                // keeps its bed away from it; the bedroom gets -1 as door rotation because the
                // door is already placed.
                if(roomtype < .33) {
                    makeDungeonStorageRoom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 0, 0, 4, 4, rotatemap, 4, 1);
                }
                else if(roomtype < .67) {
                    makeDungeonBedroom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 0, 0, 4, 4, rotatemap, 4, 1, -1);
                }
            }

            //TOP  center room1, from 6,0 to 10,4
            if(topcenterroom1)
            {
                // Room east of the stub, x 6..10. Relative to its origin (6,0) the door at (6,1)
                // is at (0,1), which is the pair the storage and bedroom calls receive.
                double[] room = {6, .5, 6, 0, 10, 0, 10, 4, 6, 4,   6, 1.5};
                Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, room);
                placeFeature(mapwallfeatures, sx, sy, rotatemap, featurelayer, 6, 1, 90, "Battlemat/Door Wood", "door");

                //random choice:
                double roomtype = random.nextDouble();

                if(roomtype < .33) {
                    makeDungeonStorageRoom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 6, 0, 4, 4, rotatemap, 0, 1);
                }
                else if(roomtype < .67) {
                    makeDungeonBedroom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 6, 0, 4, 4, rotatemap, 0, 1, -1);
                }
            }

        }

        //top right, top corridors
        if(top == 2 || topcenterroom2 || toprightroom)
        {
            // Second top stub at x 14..16, built and gapped under the same rules as the first,
            // with rooms at 10..14 and 16..20 on either side.
            double[] wall1 = {14,4,14,1.5};
            double[] noroom1  = {14,1.5,14,.5};
            double[] wall1b = {14,.5,14,0};
            double[] notop = {14,0,16,0};
            double[] wall2 = {16,0,16,.5};
            double[] noroom = {16,.5,16,1.5};
            double[] wall3 = {16,1.5,16,4};

            List<double[]> topwall2 = new ArrayList<>();
            topwall2.add(wall1);

            if(!topcenterroom2)
                topwall2.add(noroom1);

            topwall2.add(wall1b);

            if(top == 0)
                topwall2.add(notop);

            topwall2.add(wall2);

            if(!toprightroom)
                topwall2.add(noroom);

            topwall2.add(wall3);

            Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, topwall2);

            //top  center room2, from 10,0 to 14,4
            if(topcenterroom2)
            {
                // Traced from the gap edge (14,0.5) west to x=10 and back to (14,1.5), so this
                // room lies west of the stub and shares its gapped wall.
                double[] room = {14, .5, 14, 0, 10, 0, 10, 4, 14, 4,   14, 1.5};
                Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, room);
                placeFeature(mapwallfeatures, sx, sy, rotatemap, featurelayer, 14, 1, 90, "Battlemat/Door Wood", "door");

                //random choice:
                double roomtype = random.nextDouble();

                if(roomtype < .33) {
                    // From this room's origin (10,0) the door at (14,1) is (4,1).
                    makeDungeonStorageRoom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 10, 0, 4, 4, rotatemap, 4, 1);
                }
                else if(roomtype < .67) {
                    makeDungeonBedroom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 10, 0, 4, 4, rotatemap, 4, 1, -1);
                }
            }

            //top right room: top 16,0  to 20,0 to 20,4 to 16,4   16,.5
            if(toprightroom)
            {
                // Room 16..20 east of the stub; from its origin (16,0) the door at (16,1) is
                // (0,1).
                double[] room = {16, .5, 16, 0, 20, 0, 20, 4, 16, 4,   16, 1.5};
                Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, room);
                placeFeature(mapwallfeatures, sx, sy, rotatemap, featurelayer, 16, 1, 90, "Battlemat/Door Wood", "door");

                //random choice:
                double roomtype = random.nextDouble();

                if(roomtype < .33) {
                    makeDungeonStorageRoom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 16, 0, 4, 4, rotatemap, 0, 1);
                }
                else if(roomtype < .67) {
                    makeDungeonBedroom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 16, 0, 4, 4, rotatemap, 0, 1, -1);
                }
            }
        }

        //RIGHT corridor
        if(right == 2 || rightcenterroom1)
        {
            // Right stub: y 4..6 from x=16 out to x=20, with a door gap on its lower wall between
            // x=18.5 and x=19.5 for the room below it.
            double[] wall1 = {16,4,20,4};
            double[] noright = {20,4,20,6};
            double[] wall2 = {20,6,19.5,6};
            double[] noroom = {19.5,6,18.5,6};
            double[] wall2b = {18.5,6,16,6};


            List<double[]> rightwall1 = new ArrayList<>();

            rightwall1.add(wall1);

            // The far end at x=20 is sealed only when the right side is closed; the stub then
            // exists only to reach its room.
            if(right == 0)
                rightwall1.add(noright);

            rightwall1.add(wall2);

            if(!rightcenterroom1)
                rightwall1.add(noroom);

            rightwall1.add(wall2b);

            Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, rightwall1);

            //Right  center room1, 16,6 to 20,6 to 20,10 to 16,10    18.5 to 19.5
            if(rightcenterroom1)
            {
                // Room x 16..20, y 6..10, traced from one gap edge (19.5,6) round to the other
                // (18.5,6). The door at (19,6) lies along a horizontal wall, hence rotation 0, and
                // relative to origin (16,6) it is (3,0).
                double[] room = {19.5,6, 20,6, 20,10, 16,10, 16,6,  18.5,6};
                Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, room);
                placeFeature(mapwallfeatures, sx, sy, rotatemap, featurelayer, 19, 6, 0, "Battlemat/Door Wood", "door");

                //random choice:
                double roomtype = random.nextDouble();

                if(roomtype < .33) {
                    makeDungeonStorageRoom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 16, 6, 4, 4, rotatemap, 3, 0);
                }
                else if(roomtype < .67) {
                    makeDungeonBedroom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 16, 6, 4, 4, rotatemap, 3, 0, -1);
                }
            }

        }


        if(right == 2 || rightcenterroom2)
        {
            // Lower right stub, y 14..16, mirrors the upper one; its room x 16..20, y 10..14 lies
            // above it, so the gap is on the stub's upper wall y=14.
            double[] wall1 = {16,16,20,16};
            double[] noright = {20,16,20,14};
            double[] wall2 = {20,14,19.5,14};
            double[] noroom = {19.5,14,18.5,14};
            double[] wall2b = {18.5,14,16,14};

            List<double[]> rightwall2 = new ArrayList<>();

            rightwall2.add(wall1);

            if(right == 0)
                rightwall2.add(noright);

            rightwall2.add(wall2);

            if(!rightcenterroom2)
                rightwall2.add(noroom);

            rightwall2.add(wall2b);

            Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, rightwall2);

            //Right  center room2, 16,14 to 20,14 to 20,10 to 16,10    18.5 to 19.5
            if(rightcenterroom2)
            {
                double[] room = {19.5,14, 20,14, 20,10, 16,10, 16,14,  18.5,14};
                Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, room);
                placeFeature(mapwallfeatures, sx, sy, rotatemap, featurelayer, 19, 14, 0, "Battlemat/Door Wood", "door");

                //random choice:
                double roomtype = random.nextDouble();

                if(roomtype < .33) {
                    // From origin (16,10) the door at (19,14) is (3,4), on the room's bottom edge.
                    makeDungeonStorageRoom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 16, 10, 4, 4, rotatemap, 3, 4);
                }
                else if(roomtype < .67) {
                    makeDungeonBedroom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 16, 10, 4, 4, rotatemap, 3, 4, -1);
                }
            }

        }

        //LEFT corridor
        if(left == 2 || leftcenterroom1)
        {
            // Left stubs mirror the right ones: corridor x 0..4 with its door gap between x=0.5
            // and x=1.5.
            double[] wall1 = {4,4,0,4};
            double[] noleft = {0,4,0,6};
            double[] wall2 = {0,6,.5,6};
            double[] noroom = {.5,6,1.5,6};
            double[] wall2b = {1.5,6,4,6};


            List<double[]> leftwall1 = new ArrayList<>();

            leftwall1.add(wall1);

            if(left == 0)
                leftwall1.add(noleft);

            leftwall1.add(wall2);

            if(!leftcenterroom1)
                leftwall1.add(noroom);

            leftwall1.add(wall2b);

            Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, leftwall1);

            //Left  center room1, 0,6 to 4,6 to 4,10 to 0,10    .5 to 1.5
            if(leftcenterroom1)
            {
                double[] room = {1.5,6, 4,6, 4,10, 0,10, 0,6,  .5,6};
                Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, room);
                placeFeature(mapwallfeatures, sx, sy, rotatemap, featurelayer, 1, 6, 0, "Battlemat/Door Wood", "door");

                //random choice:
                double roomtype = random.nextDouble();

                if(roomtype < .33) {
                    // Room x 0..4, y 6..10; from origin (0,6) the door at (1,6) is (1,0).
                    makeDungeonStorageRoom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 0, 6, 4, 4, rotatemap, 1, 0);
                }
                else if(roomtype < .67) {
                    makeDungeonBedroom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 0, 6, 4, 4, rotatemap, 1, 0, -1);
                }
            }
        }

        // Lower left stub y 14..16, with its room x 0..4, y 10..14 above it.
        if(left == 2 || leftcenterroom2)
        {
            double[] wall1 = {4,16,0,16};
            double[] noleft = {0,16,0,14};
            double[] wall2 = {0,14,.5,14};
            double[] noroom = {.5,14,1.5,14};
            double[] wall2b = {1.5,14,4,14};


            List<double[]> leftwall1 = new ArrayList<>();

            leftwall1.add(wall1);

            if(left == 0)
                leftwall1.add(noleft);

            leftwall1.add(wall2);

            if(!leftcenterroom2)
                leftwall1.add(noroom);

            leftwall1.add(wall2b);

            Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, leftwall1);

            if(leftcenterroom2)
            {
                double[] room = {1.5,14, 4,14, 4,10, 0,10, 0,14,  .5,14};
                Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, room);
                placeFeature(mapwallfeatures, sx, sy, rotatemap, featurelayer, 1, 14, 0, "Battlemat/Door Wood", "door");

                //random choice:
                double roomtype = random.nextDouble();

                if(roomtype < .33) {
                    // From origin (0,10) the door at (1,14) is (1,4).
                    makeDungeonStorageRoom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 0, 10, 4, 4, rotatemap, 1, 4);
                }
                else if(roomtype < .67) {
                    makeDungeonBedroom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 0, 10, 4, 4, rotatemap, 1, 4, -1);
                }
            }
        }


        //bottom, corridors from right to left
        if(bottom == 2 || bottomcenterroom2 || bottomrightroom)
        {
            // Bottom stubs mirror the top ones: x 14..16 here and x 4..6 further down, from y=16
            // to y=20, door gaps between y=18.5 and y=19.5, and the mouth at y=20 sealed when the
            // bottom side is closed.
            double[] wall1 = {14,16,14,18.5};
            double[] noroom1 = {14,18.5,14,19.5};
            double[] wall1b = {14,19.5,14,20};
            double[] nobottom = {14,20,16,20};
            double[] wall2 = {16,20,16,19.5};
            double[] noroom = {16,19.5,16,18.5};
            double[] wall3 = {16,18.5,16,16};

            List<double[]> bottomwall2 = new ArrayList<>();
            bottomwall2.add(wall1);

            if(!bottomcenterroom2)
                bottomwall2.add(noroom1);

            bottomwall2.add(wall1b);

            if(bottom == 0)
                bottomwall2.add(nobottom);

            bottomwall2.add(wall2);

            if(!bottomrightroom)
                bottomwall2.add(noroom);

            bottomwall2.add(wall3);

            Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, bottomwall2);

            //bottom  center room2, 10,20 to 10,16,14,16  14,18.5
            if(bottomcenterroom2)
            {
                // Room x 10..14, y 16..20 west of the stub; from origin (10,16) the door at
                // (14,19) is (4,3).
                double[] room = {14,19.5, 14,20, 10,20, 10,16, 14,16,   14,18.5};
                Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, room);
                placeFeature(mapwallfeatures, sx, sy, rotatemap, featurelayer, 14, 19, 90, "Battlemat/Door Wood", "door");

                //random choice:
                double roomtype = random.nextDouble();

                if(roomtype < .33) {
                    makeDungeonStorageRoom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 10, 16, 4, 4, rotatemap, 4, 3);
                }
                else if(roomtype < .67) {
                    makeDungeonBedroom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 10, 16, 4, 4, rotatemap, 4, 3, -1);
                }
            }

            //bottom right room: top 16,16  to 20,16 to 20,20 to 16,20   16,19.5
            if(bottomrightroom)
            {
                double[] room = {16,19.5, 16,20, 20,20, 20,16, 16,16,   16,18.5};
                Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, room);
                placeFeature(mapwallfeatures, sx, sy, rotatemap, featurelayer, 16, 19, 90, "Battlemat/Door Wood", "door");

                //random choice:
                double roomtype = random.nextDouble();

                if(roomtype < .33) {
                    // From origin (16,16) the door at (16,19) is (0,3).
                    makeDungeonStorageRoom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 16, 16, 4, 4, rotatemap, 0, 3);
                }
                else if(roomtype < .67) {
                    makeDungeonBedroom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 16, 16, 4, 4, rotatemap, 0, 3, -1);
                }
            }

        }

        if(bottom == 2 || bottomleftroom || bottomcenterroom1)
        {
            // Lower-left bottom stub; the piece named notop here seals its mouth at y=20.
            double[] wall1 = {4,16,4,18.5};
            double[] noroom1 = {4,18.5,4,19.5};
            double[] wall1b = {4,19.5,4,20};
            double[] notop = {4,20,6,20};
            double[] wall2 = {6,20,6,19.5};
            double[] noroom2 = {6,19.5,6,18.5};
            double[] wall2b = {6,18.5,6,16};

            List<double[]> bottomwall1 = new ArrayList<>();
            bottomwall1.add(wall1);

            if(!bottomleftroom)
                bottomwall1.add(noroom1);

            bottomwall1.add(wall1b);

            if(bottom == 0)
                bottomwall1.add(notop);

            bottomwall1.add(wall2);

            if(!bottomcenterroom1)
                bottomwall1.add(noroom2);

            bottomwall1.add(wall2b);

            Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, bottomwall1);


            //bottom left room 4,16 to 0,16 to 0,20 to 4,20   4,19.5
            if(bottomleftroom) {
                double[] room = {4, 19.5, 4, 20, 0, 20, 0, 16, 4, 16, 4, 18.5};
                Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, room);
                placeFeature(mapwallfeatures, sx, sy, rotatemap, featurelayer, 4, 19, 90, "Battlemat/Door Wood", "door");
                //random choice:
                double roomtype = random.nextDouble();

                if(roomtype < .33) {
                    // From origin (0,16) the door at (4,19) is (4,3).
                    makeDungeonStorageRoom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 0, 16, 4, 4, rotatemap, 4, 3);
                }
                else if(roomtype < .67) {
                    makeDungeonBedroom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 0, 16, 4, 4, rotatemap, 4, 3, -1);
                }
            }

            //bottom  center room1, 10,20 to 10,16,6,16  6,18.5
            if(bottomcenterroom1)
            {
                double[] room = {6,19.5, 6,20, 10,20, 10,16,    6,16, 6,18.5};
                Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, room);
                placeFeature(mapwallfeatures, sx, sy, rotatemap, featurelayer, 6, 19, 90, "Battlemat/Door Wood", "door");

                //random choice:
                double roomtype = random.nextDouble();

                if(roomtype < .33) {
                    // From origin (6,16) the door at (6,19) is (0,3).
                    makeDungeonStorageRoom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 6, 16, 4, 4, rotatemap, 0, 3);
                }
                else if(roomtype < .67) {
                    makeDungeonBedroom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 6, 16, 4, 4, rotatemap, 0, 3, -1);
                }
            }

        }

        //inner rooms, or walls where no room is placed
        double[] vertcorridor3 = {6,10,6,14,10,14};
        // Each quarter of the inner square 6..14 becomes either a 4x4 room whose door opens onto
        // the vertical corridor beside it, or, when its flag is false, only the quarter's two
        // walls that face the ring.
        if (innerbottomleftroom)
        {
            // Door gap y 10.5..11.5 on x=6; from origin (6,10) the door at (6,11) is (0,1).
            double[] room = {6,10.5, 6,10, 10,10, 10,14,   6,14, 6,11.5};
            Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, room);
            placeFeature(mapwallfeatures, sx, sy, rotatemap, featurelayer, 6, 11, 90, "Battlemat/Door Wood", "door");

            //random choice:
            double roomtype = random.nextDouble();

            if(roomtype < .33) {
                makeDungeonStorageRoom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 6, 10, 4, 4, rotatemap, 0, 1);
            }
            else if(roomtype < .67) {
                makeDungeonBedroom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 6, 10, 4, 4, rotatemap, 0, 1, -1);
            }
        }
        else {
            // Empty quarter: walls on x=6 from y 10 to 14 and on y=14 from x 6 to 10, passed with
            // null in place of the floor name.
            Corridor.makeCorridorRotatable(mapwallwalls, wall, null, sx, sy, rotatemap, wallslayer, vertcorridor3);
        }


        double[] vertcorridor4 = {14,10,14,14,10,14};
        if(innerbottomrightroom)
        {
            // Mirror of the lower-left quarter on x 10..14; from origin (10,10) the door at
            // (14,11) is (4,1).
            double[] room = {14,10.5, 14,10, 10,10, 10,14,  14,14, 14,11.5};
            Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, room);
            placeFeature(mapwallfeatures, sx, sy, rotatemap, featurelayer, 14, 11, 90, "Battlemat/Door Wood", "door");

            //random choice:
            double roomtype = random.nextDouble();

            if(roomtype < .33) {
                makeDungeonStorageRoom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 10, 10, 4, 4, rotatemap, 4, 1);
            }
            else if(roomtype < .67) {
                makeDungeonBedroom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 10, 10, 4, 4, rotatemap, 4, 1, -1);
            }

        }
        else {
            Corridor.makeCorridorRotatable(mapwallwalls, wall, null, sx, sy, rotatemap, wallslayer, vertcorridor4);
        }

        //upper inner rooms
        double[] vertcorridor5 = {6,10,6,6,10,6};
        if(innertopleftroom) {
            // Upper-left quarter with its gap at y 8.5..9.5; from origin (6,6) the door at (6,9)
            // is (0,3).
            double[] room = {6,9.5, 6,10, 10,10, 10,6,    6,6, 6,8.5};
            Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, room);
            placeFeature(mapwallfeatures, sx, sy, rotatemap, featurelayer, 6, 9, 90, "Battlemat/Door Wood", "door");

            //random choice:
            double roomtype = random.nextDouble();

            if(roomtype < .33) {
                makeDungeonStorageRoom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 6, 6, 4, 4, rotatemap, 0, 3);
            }
            else if(roomtype < .67) {
                makeDungeonBedroom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 6, 6, 4, 4, rotatemap, 0, 3, -1);
            }
        }
        else {
            Corridor.makeCorridorRotatable(mapwallwalls, wall, null, sx, sy, rotatemap, wallslayer, vertcorridor5);
        }

        double[] vertcorridor6 = {14,10,14,6,10,6};
        if(innertoprightroom)
        {
            // From origin (10,6) the door at (14,9) is (4,3).
            double[] room = {14,9.5, 14,10, 10,10, 10,6,    14,6, 14,8.5};
            Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, room);
            placeFeature(mapwallfeatures, sx, sy, rotatemap, featurelayer, 14, 9, 90, "Battlemat/Door Wood", "door");

            //random choice:
            double roomtype = random.nextDouble();

            if(roomtype < .33) {
                makeDungeonStorageRoom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 10, 6, 4, 4, rotatemap, 4, 3);
            }
            else if(roomtype < .67) {
                makeDungeonBedroom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 10, 6, 4, 4, rotatemap, 4, 3, -1);
            }
        }
        else {
            Corridor.makeCorridorRotatable(mapwallwalls, wall, null, sx, sy, rotatemap, wallslayer, vertcorridor6);
        }


    }

	/**
	 * Lays a section with a left stub and room, a top corridor loop with two top rooms, a right
	 * stub with a room of height 6 or 8, and a lower-left corner room; each part is built only for
	 * the open sides named in its test, and storage is added on coin flips.
	 */
	public static void randomRooms3(Random r, boolean starting, BattlematDataExitInfo entrance, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes,
									MapLayer featurelayer, MapLayer shapelayer, String wall, String floor, Polygon polygon, double sx,  double sy,
									int top, int right, int bottom, int left, int rotate)
	{
		// The three room flags are drawn first whatever the sides, so the draws inside each part
		// always come after them in a fixed order.
		boolean hasleftcenterroom = r.nextBoolean();
		boolean hastopcenterroom = r.nextBoolean();
		boolean hastoprightroom = r.nextBoolean();

		// Left stub y 4..6 from x=0 to x=4, with a door gap between x=0.5 and x=1.5 on its lower
		// wall; built when the left side is open or the room below it exists.
		if (left == 2 || hasleftcenterroom)
		{
			double[] left1 = new double[]{ 0, 4, 4, 4 };
			double[] left2 = new double[]{ 4, 6, 1.5, 6 };
			double[] noroom = new double[]{ 1.5, 6, 0.5, 6 };
			double[] left3 = new double[]{ 0.5, 6, 0, 6 };
			double[] noleft = new double[]{ 0, 6, 0, 4 };

			List<double[]> list = new ArrayList<>();
			list.add(left1);
			list.add(left2);
			if (!hasleftcenterroom)
				list.add(noroom);
			list.add(left3);
			// A closed left side seals the stub's outer end at x=0, leaving a dead end that only
			// reaches the room.
			if (left == 0)
				list.add(noleft);

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, list);

			if (hasleftcenterroom)
			{
				// ht is 4 or 6, so the room spans y 6..10 or y 6..12; the same value is passed on
				// as the storage room's height.
				int ht = r.nextBoolean() ? 4 : 6;
				double[] room = new double[]{ 1.5, 6, 4, 6, 4, 6 + ht, 0, 6 + ht, 0, 6, 0.5, 6 };
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, room);

				//Add Door
				MakeDungeonGeomorph.placeFeature(features, sx, sy,  rotate, featurelayer, 1, 6, 0, "Battlemat/Door Wood", "door");

				// Storage on a coin flip; the pair (1,0) is relative to origin (0,6), that is, the
				// door at (1,6).
				if (r.nextBoolean())
					makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, 0, 6, 4, ht, rotate, 1, 0);
			}
		}

		// This loop is built when top, right or left is open, so with only the bottom open neither
		// it nor the two top rooms appear.
		if (top == 2 || right == 2 || left == 2)
		{
			// Pieces run from (4,6) up to y=0, down the stub side x=6 to y=4, across y=4 to x=14,
			// up to y=0, down x=16 to y=6 and back along y=6; the optional pieces seal the two top
			// mouths, the two door gaps at y 0.5..1.5, the right end and the bottom-left end.
			double[] top1 = new double[]{ 4, 6, 4, 0 };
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
			// With the bottom closed the outline is closed back to (4,6); otherwise only the point
			// (4,6) is added and the gap from x 4 to 6 on y=6 stays open.
			if (bottom == 0)
				list.add(nobottom);
			else
				list.add(end);

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, list);

			if (hastopcenterroom)
			{
				// Top room spans x 6..14, twice the squareRooms width, so storage gets width 8;
				// its pair (0,1) from origin (6,0) is the door at (6,1).
				double[] room = new double[]{ 6, 0.5, 6, 0, 14, 0, 14, 4, 6, 4, 6, 1.5 };
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, room);

				//Add Door
				MakeDungeonGeomorph.placeFeature(features, sx, sy,  rotate, featurelayer, 6, 1, 90, "Battlemat/Door Wood", "door");

				if (r.nextBoolean())
					makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, 6, 0, 8, 4, rotate, 0, 1);
			}

			if (hastoprightroom)
			{
				// Top-right room 16..20; the door at (16,1) is (0,1) from origin (16,0).
				double[] room = new double[]{ 16, 0.5, 16, 0, 20, 0, 20, 4, 16, 4, 16, 1.5 };
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, room);

				//Add Door
				MakeDungeonGeomorph.placeFeature(features, sx, sy,  rotate, featurelayer, 16, 1, 90, "Battlemat/Door Wood", "door");

				if (r.nextBoolean())
					makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, 16, 0, 4, 4, rotate, 0, 1);
			}
		}

		// The right-side pieces and their room appear only with the right side open.
		if (right == 2)
		{
			// Closed pocket x 18..20, y 14..16 at the lower right opening.
			double[] deadend = new double[]{ 20, 14, 18, 14, 18, 16, 20, 16 };
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, deadend);
			double[] rightwall1 = new double[]{ 16, 4, 20, 4 };
			double[] rightwall2 = new double[]{ 20, 6, 19.5, 6 };
			double[] rightwall2b = new double[]{ 18.5, 6, 16, 6 };
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, rightwall1, rightwall2, rightwall2b);

			// ht is 6 or 8, so the room under the right stub reaches y=12 or y=14.
			double ht = 6;
			if (r.nextBoolean())
			{
				ht = 8;
			}
			// Room outline x 16..20 from (19.5,6) round to x=16, where a gap between y=6.5 and
			// y=7.5 is left when hascenterroom is set and sealed by noroom otherwise.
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

			// Storage on a coin flip; (3,0) from origin (16,6) is the door at (19,6), and ht is
			// the room height.
			if (r.nextBoolean())
				makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, 16, 6, 4, ht, rotate, 3, 0);

			if (hascenterroom)
			{
				double[] room1 = new double[]{ 16, 7.5, 16, 16, 6, 6, 16, 6, 16, 6.5 };
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, room1);

				//Add Door
				MakeDungeonGeomorph.placeFeature(features, sx, sy,  rotate, featurelayer, 16, 6 + 1, 90, "Battlemat/Door Wood", "door");
			}
		}

		if (bottom == 2)
		{
			double[] wall1 = new double[]{ 14, 20, 14, 16, 4, 6 };
			double[] wall2 = new double[]{ 6, 6, 16, 16, 16, 20 };
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, wall2);
		}

		// Lower-left corner room, built when the bottom or left side is open. Its top edge is y=14
		// or y=12 and its right edge x=6 or x=8, one coin each.
		if (bottom == 2 || left == 2)
		{
			double topy = 14;
			if (r.nextBoolean())
				topy = 12;
			double rightx = 6;
			if (r.nextBoolean())
				rightx = 8;

			// Outline runs from the left edge (0,14) up to topy, right to rightx, down to y=20 and
			// back to (6,20); nobottom and noleft seal the bottom gap x 4..6 and the left gap y
			// 14..16 when those sides are closed.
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
	 * Lays a section with a bottom-right corridor elbow, a lower-left room in one of two outlines,
	 * a top-right L corridor and a top-left corridor, each built only when a side it touches is
	 * open; up to five rooms hang off them, with storage on coin flips and always in the top-right
	 * room.
	 */
	public static void randomRooms2(Random r, boolean starting, BattlematDataExitInfo entrance, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes,
									MapLayer featurelayer, MapLayer shapelayer, String wall, String floor, Polygon polygon, double sx,  double sy,
									int top, int right, int bottom, int left, int rotate)
	{
		// The five room flags are drawn first, before the side tests decide which of them are
		// used.
		boolean hastopleftroom = r.nextBoolean();
		boolean hastopcenterroom = r.nextBoolean();
		boolean hastoprightroom = r.nextBoolean();
		boolean hascenterleftroom = r.nextBoolean();
		boolean hasbottomrightroom = r.nextBoolean();

		// Corridor along y 14..16 from x=10 eastward, with an arm down to the bottom edge between
		// x 14 and 16 and one out to the right edge through x 18..20.
		if (bottom == 2 || right == 2)
		{
			double[] hasbottom1 = new double[]{ 16, 18, 16, 20 };
			double[] nobottom = new double[]{ 16, 18, 14, 18 };
			double[] hasbottom2 = new double[]{ 14, 20, 14, 18 };
			double[] wall1 = new double[]{ 14, 18, 14, 16, 10, 16 };
			double[] wall2 = new double[]{ 10, 14, 14.5, 14 };
			double[] nobottomrightroom = new double[]{ 14.5, 14, 15.5, 14 };
			double[] wall3 = new double[]{ 15.5, 14, 18, 14 };
			double[] hasright1 = new double[]{ 18, 14, 20, 14 };
			double[] noright = new double[]{ 18, 14, 18, 16 };
			double[] hasright2 = new double[]{ 20, 16, 18, 16 };
			double[] wall4 = new double[]{ 18, 16, 18, 18, 16, 18 };

			List<double[]> list = new ArrayList<>();
			// With the bottom closed, nobottom walls the arm off at y=18 instead of running its
			// two sides down to y=20.
			if (bottom == 2)
			{
				list.add(hasbottom1);
				list.add(hasbottom2);
			}
			else
				list.add(nobottom);

			list.add(wall1);
			list.add(wall2);
			// Gap x 14.5..15.5 on y=14 opens up into the bottom-right room; sealed when that room
			// is absent.
			if (!hasbottomrightroom)
				list.add(nobottomrightroom);
			list.add(wall3);
			// Right closed: noright walls the corridor off at x=18.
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
				// Room from x=12 to x=16 or 18, y 10..14, with its door gap on the corridor wall.
				double roomex = r.nextBoolean() ? 18 : 16;
				double[] room = new double[]{ 14.5, 14, 12, 14, 12, 10, roomex, 10, roomex, 14, 15.5, 14 };
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, room);

				//Add Door
				MakeDungeonGeomorph.placeFeature(features, sx, sy,  rotate, featurelayer, 15, 14, 0, "Battlemat/Door Wood", "door");

				// Storage width roomex-12 is 4 or 6; (3,4) from origin (12,10) is the door at
				// (15,14).
				if (r.nextBoolean())
					makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, 12, 10, roomex - 12, 4, rotate, 3, 4);
			}
		}
		if (bottom == 2 || left == 2)
		{
			// Picks a stepped outline or a plain box x 2..10, y 10..18 for the lower-left room.
			// Both leave x=10 open between y 14 and 16, where the elbow corridor starts, and a gap
			// x 4.5..5.5 on y=10 toward the center-left room.
			boolean isbottomleftroom3x3 = r.nextBoolean();

			double[] hasleft1 = new double[]{ 2, 16, 0, 16 };
			double[] noleft = new double[]{ 2, 16, 2, 14 };
			double[] hasleft2 = new double[]{ 0, 14, 2, 14 };
			double[] wall3x3a = new double[]{ 2, 14, 2, 12, 4, 12, 4, 10, 4.5, 10 };
			double[] nocenterleftroom = new double[]{ 4.5, 10, 5.5, 10 };
			double[] wall3x3b = new double[]{ 5.5, 10, 6, 10, 6, 12, 8, 12, 8, 14, 10, 14 };
			double[] wall3x3c = new double[]{ 10, 16, 8, 16, 8, 18, 6, 18 };
			double[] hasbottom1 = new double[]{ 6, 18, 6, 20 };
			double[] nobottom = new double[]{ 6, 18, 4, 18 };
			double[] hasbottom2 = new double[]{ 4, 20, 4, 18 };
			double[] wall4 = new double[]{ 4, 18, 2, 18, 2, 16 };

			List<double[]> list = new ArrayList<>();

			// Left open: the arm at y 14..16 runs out to x=0; otherwise noleft walls it at x=2.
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

			// Bottom open: the arm x 4..6 runs to y=20; otherwise nobottom walls it at y=18.
			if (bottom == 2)
			{
				list.add(hasbottom1);
				list.add(hasbottom2);
			}
			else
				list.add(nobottom);


			list.add(wall4);

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, list);

			// Stepped outline with the gap on y=10 sealed: a statue stands at (5,11), just inside
			// it.
			if (!hascenterleftroom && isbottomleftroom3x3)
				MakeDungeonGeomorph.placeFeature(features, sx, sy,  rotate, featurelayer, 5, 11, 0, "Battlemat/Statue", "statue");
		}

		//Add corridor for room
		if (top == 2 || right == 2)
		{
			double toprightroomx = 10 + ((int)(r.nextDouble() * 2)) * 2; //10 or 12
			double toprightroomy = 2 + ((int)(r.nextDouble() * 2)) * 2; //2 or 4

			// L corridor joining the top opening (x 14..16) and the right opening (y 4..6) through
			// the strip x 18..20; its west wall x=18 has a gap at y 4.5..5.5 for the door into the
			// top-right room.
			double[] noright = new double[]{ 20, 4, 20, 6 };
			double[] wall1 = new double[]{ 20, 6, 18, 6, 18, 5.5 };
			double[] notoprightroom = new double[]{ 18, 5.5, 18, 4.5 };
			double[] wall2 = new double[]{ 18, 4.5, 18, 2, 14, 2, 14, 0 };
			double[] wall3 = new double[]{ 16, 0, 20, 0, 20, 4 };

			// Top closed: only a short pocket off the right opening is drawn, from (20,6) west to
			// x=18, past the door gap and back out along y=4; the L is not drawn.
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
				// noright seals the right opening when only the top is open.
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
				// The room's west edge is x=10 or 12 and its top y=4 or 2, one coin each; it
				// always ends at x=18 and y=10 and is always filled with storage.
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

				// Worked case: roomstartx 10 and roomstarty 4 give a room 8 wide and 6 high and
				// the pair (8,1), which from origin (10,4) is the door at (18,5).
				makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, roomstartx, roomstarty, 18 - roomstartx, 10 - roomstarty, rotate, 18 - roomstartx, 5 - roomstarty);
			}
		}


		//Add corridor for room
		if (top == 2 || left == 2)
		{
			// Top-left corridor, built when the top or left is open. Its east wall sits at x=10
			// when hastopcenterroom is set and at x=6 otherwise, so that flag widens this
			// corridor; no separate room is drawn for it.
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
			// Left closed: nolefttopcorridor seals x=4 between y 4 and 6; left open: leftwall1
			// runs the upper wall of the left arm from x=0.
			if (left == 0)
				list.add(nolefttopcorridor);
			else
				list.add(leftwall1);
			list.add(leftwall2);
			// Gap y 2.5..3.5 on x=4 for the top-left room's door, sealed when the room is absent.
			if (!hastopleftroom)
				list.add(notopleftroom);
			list.add(leftwall3);
			// Top closed: notop seals the mouth x 4..6 at y=0.
			if (top == 0)
				list.add(notop);
			list.add(leftwall4);
			// Gap x 4.5..5.5 on y=6 into the center-left room, sealed when that room is absent.
			if (!hascenterleftroom)
				list.add(nocenterleftroom);
			list.add(leftwall5);
			// The lower wall of the left arm, x 0..4 on y=6, is drawn only with the left side
			// open.
			if (left == 2)
				list.add(leftwall6);

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, list);

			if (hastopleftroom)
			{
				// Room 0..4 by 0..4 around the gap on x=4; the door at (4,3) is also (4,3) from
				// origin (0,0).
				double[] room = new double[]{ 4, 3.5, 4, 4, 0, 4, 0, 0, 4, 0, 4, 2.5 };
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, room);

				//Add Door
				MakeDungeonGeomorph.placeFeature(features, sx, sy,  rotate, featurelayer, 4, 3, 90, "Battlemat/Door Wood", "door");

				if (r.nextBoolean())
					makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, 0, 0, 4, 4, rotate, 4, 3);
			}

			if (hascenterleftroom)
			{
				// Center-left room spans y 6..10 with its west edge at x=0 or 2 and east edge at 8
				// or 10; it is drawn as two halves that leave gaps between x 4.5 and 5.5 on both
				// y=6 and y=10.
				double roomsx = r.nextBoolean() ? 0 : 2; //0 or 2
				double roomex = r.nextBoolean() ? 8 : 10; //8 or 10

				double[] room1 = new double[]{ 5.5, 6, roomex, 6, roomex, 10, 5.5, 10 };
				double[] room2 = new double[]{ 4.5, 10, roomsx, 10, roomsx, 6, 4.5, 6 };
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, room1, room2);

				//Add Door
				MakeDungeonGeomorph.placeFeature(features, sx, sy,  rotate, featurelayer, 5, 10, 0, "Battlemat/Door Wood", "door");

				if (hascenterleftroom)
				{
					//Add Door
					MakeDungeonGeomorph.placeFeature(features, sx, sy,  rotate, featurelayer, 5, 6, 0, "Battlemat/Door Wood", "door");

					// Two doorways are passed, (5-roomsx,4) and (5-roomsx,0), both relative to
					// origin (roomsx,6); for roomsx=2 they are (3,4) and (3,0), the doors at
					// (5,10) and (5,6), so storage skips the cells touching either door.
					makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, roomsx, 6, roomex - roomsx, 4, rotate, 5 - roomsx, 4, 5 - roomsx, 0);
				}

			}
		}
	}

	/**
	 * Lays a section with a top-left corridor feeding an optional top room and middle room, a
	 * lower-left room joined to the middle room by a short passage, a bottom L corridor, a right
	 * corridor and a right-hand room whose door gaps follow the open sides.
	 */
	public static void randomRooms(Random r, boolean starting, BattlematDataExitInfo entrance, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes, MapLayer featurelayer, MapLayer shapelayer, String wall, String floor, Polygon p, final double sx, final double sy, final int top, final int right, final int bottom, final int left, final int rotate)
	{
		// The && short-circuits, so with top and left both closed no number is drawn and both
		// flags are false; how many draws happen, and so every later roll, depends on the open
		// sides.
		boolean middleleft = ((top==2 || left==2) && r.nextDouble() < .7);  //70% to keep middle
		boolean topleft = ((top==2 || left==2) && r.nextDouble() < .7);  //70%

		// Corner case: the corridor enters from the left (y 4..6) and the top (x 4..6) and turns
		// at (4,4). Its east wall x=6 has a gap at y 4.5..5.5 for the top room and its south wall
		// y=6 a gap at x 4.5..5.5 for the middle room.
		if (left==2 && top==2)  //corner left
		{
			double[] leftwall1 = {0,4, 4,4, 4,0};
			double[] leftwall2 = {6,0, 6,4.5};
			double[] notopleft = {6,4.5, 6,5.5};
			double[] leftwall3 = {6,5.5, 6,6, 5.5,6};
			double[] nomiddleleft = {5.5,6, 4.5,6};
			double[] leftwall4 = {4.5,6, 0,6};
			// The four branches pass the same walls and add notopleft and nomiddleleft only for
			// rooms that are not built, so each gap stays open exactly when its room exists.
			if (middleleft && topleft)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall2, leftwall3, leftwall4);
			else if (topleft)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall2, leftwall3, nomiddleleft, leftwall4);
			else if (middleleft)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall2, notopleft, leftwall3, leftwall4);
			else
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall2, notopleft, leftwall3, nomiddleleft, leftwall4);
			// Door in the gap x 4.5..5.5 on y=6, lying along the horizontal wall.
			if (middleleft)
				placeFeature(features, sx, sy, rotate, featurelayer, 5,6, 0, "Battlemat/Door Wood", "door");
		}
		else if (left==2)  //straight left
		{
			// Left only: the corridor runs from x=0 to its east wall at x=6, with the same two
			// gaps.
			double[] leftwall1 = {0,4, 6,4, 6,4.5};
			double[] notopleft = {6,4.5, 6,5.5};
			double[] leftwall3 = {6,5.5, 6,6, 5.5,6};
			double[] nomiddleleft = {5.5,6, 4.5,6};
			double[] leftwall4 = {4.5,6, 0,6};
			if (middleleft && topleft)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall3, leftwall4);
			else if (topleft)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall3, nomiddleleft, leftwall4);
			else if (middleleft)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, notopleft,leftwall3, leftwall4);
			else
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, notopleft, leftwall3, nomiddleleft, leftwall4);
			if (middleleft)
				placeFeature(features, sx, sy, rotate, featurelayer, 5,6, 0, "Battlemat/Door Wood", "door");
		}
		else if (top==2) //straight top
		{

			// Top only: the corridor comes down between x=4 and x=6 and ends at y=6, with the same
			// two gaps.
			double[] leftwall2 = {6,0, 6,4.5};
			double[] notopleft = {6,4.5, 6,5.5};
			double[] leftwall3 = {6,5.5, 6,6, 5.5,6};
			double[] nomiddleleft = {5.5,6, 4.5,6};
			double[] leftwall4 = {4.5,6, 4,6, 4,0};
			if (middleleft && topleft)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall2, leftwall3, leftwall4);
			else if (topleft)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall2,  leftwall3, nomiddleleft, leftwall4);
			else if (middleleft)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall2, notopleft, leftwall3, leftwall4);
			else
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall2, notopleft, leftwall3, nomiddleleft, leftwall4);
			
			if (middleleft)
				placeFeature(features, sx, sy, rotate,  featurelayer, 5,6, 0, "Battlemat/Door Wood", "door");
		}


		//TOP STUFF
		if(topleft)
		{
			// topx is 0 or 2 and is the top edge of the room x 6..10 that reaches down to y=6; the
			// outline starts and ends on the gap y 4.5..5.5 on x=6, where the door at (6,5)
			// stands.
			int topx = ((int)(r.nextDouble() * 2))*2;
			double[] wall1 = { 6,4.5, 6,topx, 10,topx, 10,6, 6,6, 6,5.5 };
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][] {wall1});
				
			placeFeature(features, sx, sy, rotate, featurelayer, 6,5, 90, "Battlemat/Door Wood", "door");
		}

		//Left lower
		boolean bottomleft = (left==2||bottom==2) && r.nextDouble() < .5;  //50% percent

		// Middle room below the corridor, y 6..12, from x=rightx to x=8, with door gaps at x
		// 4.5..5.5 on both y=6 and y=12; the lower gap is sealed unless bottomleft is set.
		if (middleleft)
		{
			int rightx = (int)(r.nextDouble()*3);  //three possibilities (4 on the left isn't an option)
			double[] wall1 = {5.5,6, 8,6, 8,12, 5.5,12};
			double[] nobottomleft = {5.5,12, 4.5,12};
			double[] wall2 = {4.5,12, rightx,12, rightx,6, 4.5,6};

			// bottomleft is drawn only when left or bottom is open, and otherwise is false without
			// a draw.
			if (bottomleft)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, wall2);
			else
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, nobottomleft, wall2);
		}
		// Lower-left room x 2..8, y 14..20, with an arm to the left at y 14..16 and one to the
		// bottom at x 4..6; its top wall keeps a gap at x 4.5..5.5 for the door at (5,14).
		if (bottom==2 || left==2)  //Corner Bottom Left
		{
			double[] openleft1 = {2,16, 0,16};
			double[] openleft2 = {0,14, 2,14};
			double[] closedleft = {2,16, 2,14};
			double[] wall1 = {2,14, 4.5,14};
			double[] wall2 = {5.5,14, 8,14};
			double[] closedright = {8,14, 8,16};
			double[] wall3 = {8,16, 8,20, 6,20};
			double[] closedbottom = {6,20, 4,20};
			double[] wall4 = {4,20, 2,20, 2,16};

			// The three branches cover every case the enclosing test lets through. closedright
			// seals x=8 between y 14 and 16 unless the bottom is open, in which case that gap
			// meets the passage built in the bottom block.
			if (bottom==2 && left==2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, openleft1, openleft2, wall1, wall2, wall3, wall4);
			else if (bottom==2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, closedleft, wall1, wall2, wall3, wall4);
			else if (left==2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, openleft1, openleft2, wall1, wall2, closedright, wall3, closedbottom, wall4);
			
			// Door in the gap x 4.5..5.5 on y=14, always placed.
			placeFeature(features, sx, sy, rotate, featurelayer, 5,14, 0, "Battlemat/Door Wood", "door");

			//smaller rooms
			double[] smallroom1 = {4.5,14, 4,14, 4,12, 4.5,12};
			// Short passage x 4..6, y 12..14 between the middle room and the lower-left room; its
			// upper end gets a door when both middleleft and bottomleft are set, and closed seals
			// it otherwise.
			double[] closed = {4.5,12, 5.5,12};
			double[] smallroom2 = {5.5,12, 6,12, 6,14, 5.5,14};
			
			if (middleleft && bottomleft)
			{
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, smallroom1, smallroom2);
				placeFeature(features, sx, sy, rotate,  featurelayer, 5,12, 0, "Battlemat/Door Wood", "door");
			}
			else
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, smallroom1, closed, smallroom2);

		}

		// Bottom open: a passage from x=8 east along y 14..16 into an area x 12..18 that reaches
		// the bottom opening x 14..16, with a strip x 12..14 going up to y=10 and a gap there
		// between x 12.5 and 13.5.
		if (bottom==2)
		{
			double[] openleft1 = {12,16, 8,16};
			double[] openleft2 = {8,14, 12,14};
			double[] wall1 = {12,14, 12,10, 12.5,10};
			double[] wall2 = {13.5,10, 14,10, 14,14, 18,14, 18,20, 16,20};
			double[] wall3 = {14,20, 12,20, 12,16};

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, openleft1, openleft2, wall1, wall2, wall3);
		}

		if (top==2)
		{
			// A 2-deep pocket x 14..16 stops the second top opening at y=2.
			double[] wall1 = {14,0, 14,2, 16,2, 16,0};

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][] {wall1});
		}

		if (right == 2)
		{
			// Right open: a corridor x 18..20 from the right opening at y 4..6 down to the one at
			// y 14..16, with a gap on x=18 at y 8.5..9.5 for the door into the right-hand room.
			double[] wall1 = {20,16, 18,16, 18,9.5};
			double[] wall2 = {18,8.5, 18,4, 20,4};
			double[] wall3 = {20,6, 20,14};

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, wall2, wall3);
		}

		if (right == 2 || bottom == 2)
		{
			// topy is 2 to 5, the top edge of the room x 10..18 that reaches down to y=10. Its
			// south gap (x 12.5..13.5 on y=10) is sealed unless the bottom is open and its east
			// gap (y 8.5..9.5 on x=18) unless the right is open.
			int topy = ((int)(r.nextDouble()*4))+2;
			double[] closedbottom = {13.5,10, 12.5,10};
			double[] wall1 = {12.5,10, 10,10, 10,topy, 18,topy, 18,8.5};
			double[] closedright = {18,8.5, 18,9.5};
			double[] wall2 = {18,9.5, 18,10, 13.5,10};

			if (right == 2 && bottom == 2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, wall2);
			else if (right == 2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, closedbottom, wall1, wall2);
			else if (bottom == 2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, closedright, wall2);

			// Doors go only into gaps left open: (18,9) turned 90 on the east wall, (13,10) on the
			// south wall.
			if (right==2)
				placeFeature(features, sx, sy, rotate,  featurelayer, 18,9, 90, "Battlemat/Door Wood", "door");
			if (bottom==2)
				placeFeature(features, sx, sy, rotate,  featurelayer, 13,10, 0, "Battlemat/Door Wood", "door");
		}
	}


	/**
	 * Builds a vault section: corridors along the open sides and, when left, bottom or right is
	 * open, a chain of one to six interior rooms in which each room opens only into the next, so
	 * they form a single path from the door at (3,16).
	 */
	public static void vaults(Random r, boolean starting, BattlematDataExitInfo entrance, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes, MapLayer featurelayer, MapLayer shapelayer, String wall, String floor, Polygon p, final double sx, final double sy, final int top, final int right, final int bottom, final int left, final int rotate)
	{
		if (left==2 && top==2)  //corner left
		{
			// Two diagonal walls cut the top-left corner, joining the left opening (y 4..6) to the
			// top opening (x 4..6).
			double[] leftwall1 = {0,4, 4,0};
			double[] leftwall2 = {6,0, 0,6};

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall2);
		}
		else if (left==2)  //straight left
		{
			// ht is 4 to 7; the left opening leads into a dead-end room x 0..4 from y=4 to y=4+ht,
			// whose outline ends at (0,6) so x=0 stays open between y 4 and 6.
			int ht = ((int)(r.nextDouble()*4))+4;
			double[] leftwall1 = {0,4, 4,4, 4,4+ht, 0,4+ht, 0,6};

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{leftwall1});
		}
		else if (top==2) //straight top
		{
			// Top only: the opening x 4..6 ends in a pocket 2 deep that opens west into a room x
			// 0..4 from y=0 down to ht (4 to 7).
			int ht = ((int)(r.nextDouble()*4))+4;
			double[] leftwall1 = {4,0, 0,0, 0,ht, 4,ht, 4,2, 6,2, 6,0};
			
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{leftwall1});
		}

		//TOP STUFF
		if (right==2 || top==2)
		{
			// A diagonal from the right opening (20,6) to the top opening (14,0) joins the two,
			// and the corner 16..20 above it is walled.
			double[] rightwall1 = {16,0, 20,0, 20,4};
			double[] rightwall2 = {20,6, 14,0};

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, rightwall1, rightwall2);
		}

		// Only one of the pair open: the other mouth is sealed here, x=20 between y 4 and 6, or
		// below, y=0 between x 14 and 16.
		if (right==0 && top==2)
		{
			double[] rightwall1 = {20,4, 20,6};

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{rightwall1});
		}

		if (top==0 && right==2)
		{
			double[] rightwall1 = {14,0, 16,0};

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{rightwall1});
		}

		if (left==2 || bottom==2 || right==2)
		{
			// Lower corridor along y 18..20 from x=4 to x=16, with arms to the left and right
			// openings through columns x 0..2 and x 18..20 and a bottom mouth x 6..14; the gap x
			// 2.5..3.5 on y=16 leads into the room chain.
			double[] wall1 = {4,20, 4,18, 2,18};
			double[] closedleft = {2,18, 2,16};
			double[] openleft1 = {2,18, 0,18, 0,16};
			double[] openleft2 = {0,14, 2,14, 2,16};
			double[] wall2 = {2,16, 2.5,16};
			double[] wall3 = {3.5,16, 6,16, 6,18, 16,18};
			double[] closedright = {16,18, 16,20};
			double[] openright1 = {16,18, 18,18, 18,14, 20,14};
			double[] openright2 = {20,16, 20,20, 16,20};
			double[] closedbottom = {16,20, 4,20};
			double[] openbottom = {14,20, 6,20};

			// The seven branches match the seven non-empty combinations of left, bottom and right,
			// so every case the enclosing test admits draws one set.
			if (left==2 && bottom==2 && right==2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, openleft1, openleft2, wall2, wall3, openright1, openright2, openbottom);
			else if (left==2 && bottom==2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, openleft1, openleft2, wall2, wall3, closedright, openbottom);
			else if (right==2 && bottom==2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, closedleft, wall2, wall3, openright1, openright2, openbottom);
			else if (left==2 && right==2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, openleft1, openleft2, wall2, wall3, openright1, openright2, closedbottom);
			else if (left==2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, openleft1, openleft2, wall2, wall3, closedright, closedbottom);
			else if (bottom==2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, closedleft, wall2, wall3, closedright, openbottom);
			else if (right==2)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1, closedleft, wall2, wall3, openright1, openright2, closedbottom);

			// Drawn from r, so the count of interior rooms is reproducible from the seed that
			// drives the rest of the layout. The range is 1 to 6.
			int interiorrooms = ((int)(r.nextDouble()*6))+1;  //1 to 6 interior rooms, always at least one

			// The door into the first interior room, always placed in the gap x 2.5..3.5 on y=16.
			placeFeature(features, sx, sy, rotate, featurelayer, 3,16, 0, "Battlemat/Door Wood", "door");

			// Lower-left room x 2..6, y 12..16; its east gap at y 12.5..13.5 gets a door only when
			// a second room follows. Worked case: interiorrooms=3 opens this room and the
			// lower-center one and seals the third, the lower-right room, with
			// close={12,12,14,12}.
			double[] lowerleftroom1 = {2.5,16, 2,16, 2,12, 6,12, 6,12.5};
			double[] lowerleftroom2 = {6,13.5, 6,16, 3.5,16};

			if (interiorrooms == 1)
			{
				//don't open
				double[] close = {6,12, 6,14};
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, lowerleftroom1, close, lowerleftroom2);
			}
			else
			{
				//open
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, lowerleftroom1, lowerleftroom2);
				placeFeature(features, sx, sy, rotate, featurelayer, 6,13, 90, "Battlemat/Door Wood", "door");

				// Lower-center room x 6..12, y 12..18, entered from the west gap; its east gap at
				// y 14.5..15.5 leads to the third room.
				double[] lowercenterroom1 = {6,12.5, 6,12, 12,12, 12,14.5};
				double[] lowercenterroom2 = {12,15.5, 12,18, 6,18, 6,13.5};

				if (interiorrooms == 2)
				{
					double[] close = { 12,14, 12,16};
					Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, lowercenterroom1, close, lowercenterroom2);
				}
				else
				{
					Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, lowercenterroom1, lowercenterroom2);
					placeFeature(features, sx, sy, rotate, featurelayer, 12,15, 90, "Battlemat/Door Wood", "door");

					// Lower-right room x 12..18, y 12..18; its north gap at x 12.5..13.5 leads to
					// the fourth room.
					double[] lowerrightroom1 = {12,14.5, 12,12, 12.5,12};
					double[] lowerrightroom2 = {13.5,12, 18,12, 18,18, 12,18, 12,15.5};

					if (interiorrooms == 3)
					{
						double[] close = {12,12, 14,12};
						Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, lowerrightroom1, close, lowerrightroom2);
					}
					else
					{
						Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, lowerrightroom1, lowerrightroom2);
						placeFeature(features, sx, sy, rotate, featurelayer, 13,12, 00, "Battlemat/Door Wood", "door");

						// Middle-right room x 10..16, y 8..12; its west gap at y 10.5..11.5 leads
						// to the fifth room.
						double[] middlerightroom1 = {12.5,12, 10,12, 10,11.5};
						double[] middlerightroom2 = {10,10.5, 10,8, 16,8, 16,12, 13.5,12};

						if (interiorrooms == 4)
						{
							double[] close = {10,10, 10,12};
							Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, middlerightroom1, close, middlerightroom2);
						}
						else
						{
							Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, middlerightroom1, middlerightroom2);  //middle
							placeFeature(features, sx, sy, rotate, featurelayer, 10,11, 90, "Battlemat/Door Wood", "door");

							// Middle-left room x 4..10, y 6..12; its north gap at x 4.5..5.5 leads
							// to the top room.
							double[] middleleftroom1 = {10,11.5, 10,12, 4,12, 4,6, 4.5,6};
							double[] middleleftroom2 = {5.5,6, 10,6, 10,10.5};

							if (interiorrooms == 5)
							{
								double[] close = {4,6, 6,6};
								Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, middleleftroom1, close, middleleftroom2);
							}
							else
							{
								Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, middleleftroom1, middleleftroom2);
								placeFeature(features, sx, sy, rotate, featurelayer, 5,6, 0, "Battlemat/Door Wood", "door");

								// Top room x 4..16, y 2..6, the sixth and last in the chain.
								double[] toproom1 = {4.5,6, 4,6, 4,2, 16,2, 16,6, 5.5,6};

								Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{toproom1});
								placeFeature(features, sx, sy, rotate, featurelayer, 5,6, 0, "Battlemat/Door Wood", "door");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds a fixed block of living quarters: entry corridors on the open sides, two columns of
	 * 4x4 bedrooms at x 6..10 and x 12..16 on either side of a central passage x 10..12, two top
	 * rooms with table groups, and a bottom corridor. Only the floor choice, the torch and what
	 * the bedroom and table helpers roll are random.
	 */
	public static void livingQuarters(Random r, boolean starting, BattlematDataExitInfo entrance, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes, MapLayer featurelayer, MapLayer shapelayer, String wall, String floor, String deluxefloor, Polygon p, double sx, double sy, int top, int right, int bottom, int left, int rotate)
	{
		
		// One coin decides whether both top rooms use deluxefloor in place of floor.
		boolean usedeluxefloor = r.nextBoolean();
		
		if(left == 2 && top == 2)
		{
			//entrances at top and left
			double[] leftwall1 = {0, 4, 4, 4, 4, 0};
			// Left and top both open: the corridor turns at (4,4) and ends on the gap x 4.5..5.5
			// on y=6 that leads into the small room below.
			double[] leftwall2 = {6, 0, 6, 6, 5.5, 6};
			double[] leftwall3 = {4.5, 6, 0, 6};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall2, leftwall3);
		}
		else
		{	
			if(left == 2)
			{
				double[] leftwall1 = {0, 4, 6, 4, 6, 6, 5.5, 6};
				double[] leftwall2 = {4.5, 6, 0, 6};
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall2);
			}
			if(top == 2)
			{
				double[] leftwall1 = {4, 0, 4, 6, 4.5, 6};
				double[] leftwall2 = {5.5, 6, 6, 6, 6, 0};
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall2);
			}
		}
		
		if(top == 2 || left == 2)
		{
			// Small room x 2..6, y 6..10 below the entry corridor, reached through the gap x
			// 4.5..5.5 on y=6.
			double[] leftwall1 = {5.5, 6, 6, 6, 6, 10, 2, 10, 2, 6, 4.5, 6};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{leftwall1});
		}
		
		//CLOSE BOTTOM LEFT
		if(left == 2)
		{
			// Left open: an arm at y 14..16 runs into x=4, where a gap at y 14.5..15.5 holds the
			// door at (4,15); left closed: x=4 is walled there.
			double[] leftwall1 = {0, 14, 4, 14, 4, 14.5};
			double[] leftwall2 = {4, 15.5, 4, 16, 0, 16};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall2);
		}
		else
		{
			double[] wall1 = {4, 14, 4, 16};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{wall1});
		}
		if(top == 2)
		{
			// A 2-deep pocket x 14..16 stops the second top opening at y=2.
			double[] wall1 = {14, 0, 14, 2, 16, 2, 16, 0};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{wall1});
		}
		if(right == 2)
		{
			// Right open: a room x 16..20, y 2..8 opens onto the right edge between y 4 and 6, and
			// a lower arm y 14..16 reaches x=18, where a gap at y 14.5..15.5 holds the door at
			// (18,15).
			double[] wall1 = {20, 6, 20, 8, 16, 8, 16, 2, 20, 2, 20, 4};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{wall1});
			//RIGHT DOOR
			double[] wall2a = {20, 16, 18, 16, 18, 15.5};
			double[] wall2b = {18, 14.5, 18, 14, 20, 14};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall2a, wall2b);
		}
		else{
			double[] wall2 = {18, 14, 18, 16};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{wall2});
		}
		// Walls of the central passage x 10..12 and the bottom corridor y 18..20, split at every
		// door gap: y 16.5..17.5, 10.5..11.5 and 8.5..9.5 on both x=10 and x=12, x 10.5..11.5 on
		// y=6 into the top room, and on x=4 and x=18 for the side entries.
		double[] wall1a = {4, 14.5, 4, 14, 6, 14, 6, 18, 10, 18, 10, 17.5};
		double[] wall1b = {10, 16.5, 10, 11.5};
		double[] wall1c = {10, 10.5, 10, 9.5}; //MIDDLE LEFT DOOR
		double[] wall1c2 = {10, 8.5, 10, 6, 10.5, 6};
		double[] wall1d = {11.5, 6, 12, 6, 12, 8.5}; //MIDDLE RIGHT DOOR
		double[] wall1d2 = {12, 9.5, 12, 10.5};
		double[] wall1e = {12, 11.5, 12, 16.5};
		double[] wall1f = {12, 17.5, 12, 18, 16, 18, 16, 14, 18, 14, 18, 14.5};
		double[] wall1g = {18, 15.5, 18, 20, 16, 20};	
		double[] closebottom1 = {16, 20, 14, 20};
		double[] wall1h = {14, 20, 6, 20};
		double[] closebottom2 = {6, 20, 4, 20};
		double[] wall1i = {4, 20, 4, 17.5};
		double[] wall1j = {4, 16.5, 4, 15.5};	
		// Bottom open: the corridor keeps its mouths at x 4..6 and 14..16; otherwise closebottom1
		// and closebottom2 seal them.
		if(bottom == 2) //BOTTOM DOOR
		{
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1a, wall1b, wall1c, wall1c2, wall1d, wall1d2, wall1e, wall1f, wall1g, wall1h, wall1i, wall1j);
		}
		else
		{
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1a, wall1b, wall1c, wall1c2, wall1d, wall1d2, wall1e, wall1f, wall1g, closebottom1, wall1h, closebottom2, wall1i, wall1j);
		}

		//DIVIDE BOTTOM LEFT ROOM FROM MLB
		double[] blroom = {4,17.5, 4,20, 0,20, 0,16, 4,16, 4,16.5};
		Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{blroom});
		//DIVIDE MID-LEFT-BOTTOM ROOM FROM MLM
		double[] mblroom = {10,17.5, 10,18, 6,18, 6,14, 10,14, 10,16.5};
		Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{mblroom});
		//DIVIDE MID-LEFT-MID ROOM FROM MLT
		double[] mmlroom = {10,11.5, 10,14, 6,14, 6,10, 10,10, 10,10.5};
		Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{mmlroom});
		//DIVIDE MML2 ROOM FROM ML T
		double[] mml2room = {10,9.5, 10,10, 6,10, 6,6, 10,6, 10,8.5};
		Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{mml2room});
		//DIVIDE TOP ROOM
		double[] main1room = {10,3.5, 10,6, 6,6, 6,2, 10,2, 10,2.5};
		// main1room and main2room meet on x=10, whose stretch between y 2.5 and 3.5 is left out of
		// both; both take the same floor choice.
		Corridor.makeCorridorRotatable(shapes, wall, usedeluxefloor ? deluxefloor : floor, sx, sy, rotate, shapelayer, new double[][]{main1room});
		double[] main2room = {10,3.5, 10,6, 10.5,6};
		double[] main2roomb = {11.5, 6, 16,6, 16,2, 10,2, 10,2.5};
		Corridor.makeCorridorRotatable(shapes, wall, usedeluxefloor ? deluxefloor : floor, sx, sy, rotate, shapelayer, main2room, main2roomb);
		
		//DIVIDE BOTTOM RIGHT ROOM FROM MRB
		double[] mbrroom = {12,16.5, 12,14, 16,14, 16,18, 12,18, 12,17.5};
		Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{mbrroom});
		//DIVIDE MRB ROOM FROM MRM
		double[] mmrroom = {12,10.5, 12,10, 16,10, 16,14, 12,14, 12,11.5};
		Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{mmrroom});
		//DIVIDE MRM2 FROM MRT
		double[] mmr2room = {12,8.5, 12,6, 16,6, 16,10, 12,10, 12,9.5};
		Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{mmr2room});

		
		
		
		//ADD DOORS
		if(right == 2)
		{
			placeFeature(features, sx, sy, rotate, featurelayer, 18, 15, 90, "Battlemat/Door Wood", "door"); //RIGHT GROUP
		}
		if(left == 2)
		{
			placeFeature(features, sx, sy, rotate, featurelayer, 4, 15, 90, "Battlemat/Door Wood", "door"); //LEFT RIGHT GROUP
		}
			
		placeFeature(features, sx, sy, rotate, featurelayer, 4, 17, 90, "Battlemat/Door Wood", "door"); //BOTTOM LEFT ROOM
		placeFeature(features, sx, sy, rotate, featurelayer, 12, 17, 90, "Battlemat/Door Wood", "door"); //BOTTOM RIGHT ROOM
		placeFeature(features, sx, sy, rotate, featurelayer, 12, 11, 90, "Battlemat/Door Wood", "door"); //MIDDLE RIGHT BOTTOM ROOM
		placeFeature(features, sx, sy, rotate, featurelayer, 12, 9, 90, "Battlemat/Door Wood", "door"); //MIDDLE RIGHT BOTTOM2 ROOM
		placeFeature(features, sx, sy, rotate, featurelayer, 11, 6, 0, "Battlemat/Door Wood", "door"); //TOP TRoom
			
		// Half the time a lit torch on the bottom corridor's south wall at (11,19.4), turned 270.
		if(r.nextBoolean())
		{
			placeFeature(features, sx, sy, rotate, featurelayer, 11, 19.4, 270, "Battlemat/Torch Lit", "torch"); //BOTTOM ROOM
		}	
		
		//Middle Left column 1
		makeDungeonBedroom(r, shapes, features, notes, featurelayer, sx, sy, 6, 14, 4, 4, rotate, 4, 3, 90);
		// Each bedroom call gets door rotation 90, so it places its own door at origin plus the
		// relative door point; the left column's doors land on x=10, for example (6,10)+(4,1) =
		// (10,11), and the right column's on x=12.
		makeDungeonBedroom(r, shapes, features, notes, featurelayer, sx, sy, 6, 10, 4, 4, rotate, 4, 1, 90);
		makeDungeonBedroom(r, shapes, features, notes, featurelayer, sx, sy, 6, 6, 4, 4, rotate, 4, 3, 90);
		makeDungeonBedroom(r, shapes, features, notes, featurelayer, sx, sy, 6, 2, 4, 4, rotate, 4, 1, 90);
		
		//Middle Right column 2
		makeDungeonBedroom(r, shapes, features, notes, featurelayer, sx, sy, 12, 14, 4, 4, rotate, 0, 3, 90);
		makeDungeonBedroom(r, shapes, features, notes, featurelayer, sx, sy, 12, 10, 4, 4, rotate, 0, 1, 90);
		makeDungeonBedroom(r, shapes, features, notes, featurelayer, sx, sy, 12, 6, 4, 4, rotate, 0, 3, 90);
				
		// Each group draws its own finish inside addTableAndChairs; the first is vertical at
		// (12.5,3), the second horizontal at (15,5).
		addTableAndChairs(r, features, featurelayer, sx, sy, rotate, 12.5, 3, true); //TABLE AND CHAIR, TOP
		addTableAndChairs(r, features, featurelayer, sx, sy, rotate, 15, 5, false);
		//TABLE AND CHAIR, SOUTH WEST CHAIR
	}

	/**
	 * Builds the entrance hall: a main hall from y=0 down to mainhally with a double door on its
	 * south wall, side rooms on the left and right, and a south area that is left fully open when
	 * isentrance is set, which generate pairs with a rotation that turns that side toward the map
	 * edge.
	 */
	public static void entrance(Random r, boolean starting, BattlematDataExitInfo entrance, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes, MapLayer featurelayer, MapLayer shapelayer, String wall, String floor, Polygon p, double sx, double sy, int top, int right, int bottom, int left, int rotate, boolean isentrance)
	{		
		// mainhally is 12 to 17, the y of the main hall's south wall.
		int mainhally = (int)(r.nextDouble() * 6) + 12;
		
		if(left == 2)
		{
			// roombottomy is 6 to 9. Above it a room spans x 0..6 from y=2; below it a 2-wide
			// passage x 2..4 runs down to the lower-left opening at y 14..16.
			int roombottomy = (int)(r.nextDouble() * 4) + 6;
			double[] leftwall1 = {0, 4, 0, 2, 4, 2};
			double[] leftwall2 = {6, 4, 6, roombottomy, 4, roombottomy, 4, 16, 0, 16};
			double[] leftwall3 = {0, 14, 2, 14, 2, roombottomy, 0, roombottomy, 0, 6};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall2, leftwall3);
		}
		else
		{	
			// Left closed: a closed room x 0..6, y 2..10 beside the hall.
			double[] leftwall3 = {6, 4, 6, 10, 0, 10, 0, 2, 4, 2};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{leftwall3});
		}
		
		//TOP RIGHT
		if(right == 2)
		{
			// roombottomy is 6 to 11 here; it is the top of the lower-right room.
			int roombottomy = (int)(r.nextDouble() * 6) + 6;
			double[] rigthwall1a = {16, 2, 18, 4, 20, 4};
			double[] rigthwall1alt = {16, 2, 16, 0, 20, 0, 20, 4};
			double[] rigthwall1b = {20, 6,  16, 6, 14, 4};
			// A coin chooses a diagonal corner from (16,2) to (18,4) or a square one through
			// (16,0) and (20,0); the second piece runs back along y=6 to x=16 and diagonally up to
			// (14,4).
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, r.nextBoolean() ? rigthwall1a : rigthwall1alt, rigthwall1b);
			
			// Lower-right room x 16..20 from roombottomy down to y=16, open at the right edge
			// between y 14 and 16.
			double[] rightwall2a = {20, 16, 16, 16, 16, roombottomy, 20, roombottomy, 20, 14};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{rightwall2a});
		}
		else
		{
			// Right closed: a room x 16..20, y 2..8, with the same diagonal from (16,6) to (14,4).
			double[] rigthwall1a = {16, 2, 20, 2, 20, 8, 16, 8, 16, 6, 14, 4};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{rigthwall1a});
		}
		
		// South walls of the hall bend out diagonally from (6,mainhally) to (4,mainhally+2) and
		// from (14,mainhally) to (16,mainhally+2), leaving x 9..11 free for the double door.
		double[] bottomwall1 = {4, 20, 4, mainhally + 2, 6, mainhally, 9, mainhally};
		double[] bottomwall2 = {11, mainhally, 14, mainhally, 16, mainhally + 2, 16, 20};		
		// isentrance: no wall on y=20, so the whole span x 4..16 is open; bottom open: bottomwall3
		// {14,20,6,20} leaves the mouths x 4..6 and 14..16; otherwise the span is fully closed.
		if(isentrance)
		{
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, bottomwall1, bottomwall2);
		}
		else if(bottom == 2) //ADD DOOR
		{
			double[] bottomwall3 = {14, 20, 6, 20};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, bottomwall1, bottomwall2, bottomwall3);
		}
		else
		{
			double[] bottomwall3 = {16, 20, 4, 20};
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, bottomwall1, bottomwall2, bottomwall3);
		}
		
		// Top wall of the hall on y=0. Normally x 6..14 is walled so the mouths x 4..6 and 14..16
		// stay open; with the top closed both ends are pushed out to 4 and 16, closing the whole
		// span.
		double[] mainroom1 = {6, 0, 14, 0};
		if(top == 0)
		{
			mainroom1[0] = 4;
			mainroom1[2] = 16;
		}
		
		// Hall walls on x=6 and x=14 with cut top corners; gaps are left on the diagonals between
		// (15.5,2.5) and (14.5,3.5) and between (5.5,3.5) and (4.5,2.5), and on y=mainhally
		// between x 9.25 and 10.75 for the double door.
		double[] mainroom2 = {16, 0, 16, 2, 15.5, 2.5};
		double[] mainroom3 = {14.5, 3.5, 14, 4, 14, mainhally, 10.75, mainhally};
		double[] mainroom4 = {9.25, mainhally, 6, mainhally, 6, 4, 5.5, 3.5};
		double[] mainroom5 = {4.5, 2.5, 4, 2, 4, 0};
		Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, mainroom1, mainroom2, mainroom3, mainroom4, mainroom5);
		
		MakeDungeonGeomorph.placeFeature(features, sx, sy, rotate, featurelayer, 10, mainhally, 0, "Battlemat/Door Double Wood", "door");
		
		// columns below 0.7 places two rows of columns, 3 from the center line x=10 when below 0.4
		// and 2.5 otherwise; 30% of halls get none.
		double columns = r.nextDouble();
		if(columns < .7)
		{
			double columnoffsetx = 2.5;
			if(columns < .4)
			{
				columnoffsetx = 3.0;
			}
			// Worked case: mainhally 14 gives i = 3, 5, 7, 9, 11, five pairs facing each other
			// across x=10.
			for(int i = 3; i < mainhally - 2; i += 2)
			{
				MakeDungeonGeomorph.placeFeature(features, sx, sy, rotate, featurelayer, 10 - columnoffsetx, i, 180, "Battlemat/Column Line", "column");
				MakeDungeonGeomorph.placeFeature(features, sx, sy, rotate, featurelayer, 10 + columnoffsetx, i, 0, "Battlemat/Column Line", "column");
			}
		}
		
		
		
	}

    // lays out the dining-hall geomorph: its corridors, doors, storage rooms, fireplaces and tables
    public static void dining(Random r, boolean starting, BattlematDataExitInfo entrance, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes, MapLayer featurelayer, MapLayer shapelayer, String wall, String floor, Polygon p, double sx, double sy, int top, int right, int bottom, int left, int rotate) {

        // The four top rooms are optional; the left-center room, the five left closets, the
        // bottom-right room, the side dining room and the central hall are always built.
        boolean hastopleftroom = r.nextBoolean();
        boolean hastopcenterleftroom = r.nextBoolean();
        boolean hastopcenterrightroom = r.nextBoolean();
        boolean hastoprightroom = r.nextBoolean();
        // drawn but not used
        r.nextBoolean();

        // Top-left stub x 4..6 from y=4 up to y=0, with a door gap at y 0.5..1.5 on each side,
        // sealed when its room is absent, and the mouth at y=0 sealed when the top is closed.
        double[] corridors1a = {4, 4, 4, 1.5};
        double[] notopleft = {4, 1.5, 4, 0.5};
        double[] corridors1b = {4, 0.5, 4, 0};
        double[] corridors1topleftclosed = {4, 0, 6, 0};

        double[] corridors1c = {6, 0, 6, 0.5};
        double[] notopcenterleft = {6, 0.5, 6, 1.5};
        double[] corridors1d = {6, 1.5, 6, 4};
        List<double[]> tl = new ArrayList<>();
        tl.add(corridors1a);
        if (!hastopleftroom) tl.add(notopleft);
        tl.add(corridors1b);
        if (top == 0) tl.add(corridors1topleftclosed);
        tl.add(corridors1c);
        if (!hastopcenterleftroom) tl.add(notopcenterleft);
        tl.add(corridors1d);
        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, tl);

        // Second top stub x 14..16 under the same rules; its east side continues along y=4 to
        // x=18.
        double[] corridors1e = {14, 4, 14, 1.5};
        double[] toprightcenterroom = {14, 1.5, 14, 0.5};
        double[] corridors1f = {14, 0.5, 14, 0};
        double[] corridors1toprightclosed = {14, 0, 16, 0};

        double[] corridors1g = {16, 0, 16, 0.5};
        double[] notoprightroom = {16, 0.5, 16, 1.5};
        double[] corridors1h = {16, 1.5, 16, 4, 18, 4};
        List<double[]> tl2 = new ArrayList<>();
        tl2.add(corridors1e);
        if (!hastopcenterrightroom) tl2.add(toprightcenterroom);
        tl2.add(corridors1f);
        if (top == 0) tl2.add(corridors1toprightclosed);
        tl2.add(corridors1g);
        if (!hastoprightroom) tl2.add(notoprightroom);
        tl2.add(corridors1h);
        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, tl2);

        // Right arm y 4..6 from x=18 to the edge; its lower wall stops at x=17.5 and resumes at
        // 16.5, leaving the gap for the double door at (17,6).
        double[] corridors1right1a = {18, 4, 20, 4};
        double[] noright = {20, 4, 20, 6};
        double[] corridors1right2 = {20, 6, 17.5, 6};
        double[] corridors1right3 = {16.5, 6, 16, 6};
        List<double[]> tl3 = new ArrayList<>();
        tl3.add(corridors1right1a);
        if (right == 0) tl3.add(noright);
        tl3.add(corridors1right2);
        tl3.add(corridors1right3);
        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, tl3);

        // South wall of the top corridor along y=6 and north wall along y=4. Left open: both
        // continue to x=0; left closed: x=4 is walled between y 4 and 6.
        double[] corridors1i = {16.5, 6, 6, 6};
        double[] corridors1lefttopopen = {4, 6, 0, 6};
        double[] corridors1lefttopopenb = {0, 4, 4, 4};
        double[] corridors1lefttopclosed = {4, 6, 4, 4};
        double[] corridors1j = {6, 4, 14, 4};
        double[] corridors1k = {16, 4, 18, 4};
        if (left == 2) {
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, corridors1i, corridors1lefttopopen, corridors1lefttopopenb, corridors1j, corridors1k);
        } else {
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, corridors1i, corridors1lefttopclosed, corridors1j, corridors1k);
        }

        // Right open: a lower area x 16..20 reaches the right opening at y 14..16 and the bottom
        // edge; right closed: x=16 is walled between y 18 and 20.
        double[] corridors1righbottomopen = {16, 18, 18, 18, 18, 14, 20, 14};
        double[] corridors1righbottomopenb = {20, 16, 20, 20, 16, 20};
        double[] corridors1righbottomclosed = {16, 18, 16, 20};
        if (right == 2) {
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, corridors1righbottomopen, corridors1righbottomopenb);
        } else {
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, corridors1righbottomclosed);
        }

        // Left corridor x 4..6 from y=6 down to the bottom corridor y 18..20. Walls on x=4 have
        // gaps at y 8.5..9.5 and 18.5..19.5 for closet and room doors and stay open between y 14
        // and 16 for the left arm; y=18 has a gap x 9..11 for the double door.
        double[] corridors1bottomrightclosed = {16, 20, 14, 20};
        double[] corridors1bottomrightopen = {16, 20};
        double[] corridors1bottoma = {14, 20, 6, 20};
        double[] corridors1bottomleftclosed = {6, 20, 4, 20};
        double[] corridors1bottomb = {4, 20, 4, 19.5};
        double[] corridors1bottomc = {4, 18.5, 4, 16};
        double[] corridors1lefta = {4, 14, 4, 9.5};
        double[] corridors1leftb = {4, 8.5, 4, 6};
        double[] corridors1leftc = {6, 6, 6, 18, 9, 18};
        double[] corridors1leftd = {11, 18, 16, 18};
        // Bottom open: the outline starts at the point (16,20), so the mouth x 14..16 stays open,
        // and corridors1bottomleftclosed is left out, so x 4..6 does too.
        if (bottom == 2) {
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, corridors1bottomrightopen, corridors1bottoma, corridors1bottomb, corridors1bottomc, corridors1lefta, corridors1leftb, corridors1leftc, corridors1leftd);
        } else {
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, corridors1bottomrightclosed, corridors1bottoma, corridors1bottomleftclosed, corridors1bottomb, corridors1bottomc, corridors1lefta, corridors1leftb, corridors1leftc, corridors1leftd);
        }

        // Left arm y 14..16 from x=4 out to the edge, or walled at x=0 when the left is closed.
        double[] corridors1left1 = {4, 16};
        double[] corridors1leftclosed = {0, 16, 0, 14};
        double[] corridors1leftopen1 = {0, 16};
        double[] corridors1leftopen2 = {0, 14};
        double[] corridors1left2 = {4, 14};
        if (left == 2) {
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, corridors1left1, corridors1leftopen1, corridors1leftopen2, corridors1left2);
        } else {
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, corridors1left1, corridors1leftclosed, corridors1left2);
        }

        if (hastopleftroom) {
            // Room 0..4 by 0..4 around the gap on x=4; storage pair (4,1) from origin (0,0) is the
            // door at (4,1).
            double[] topleft = {4, 1.5, 4, 4, 0, 4, 0, 0, 4, 0, 4, 0.5};
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, topleft);
            placeFeature(features, sx, sy, rotate, featurelayer, 4, 1, 90, "Battlemat/Door Wood", "door");
            if (r.nextBoolean()) {
                makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, 0, 0, 4, 4, rotate, 4, 1);
            }
        }

        if (hastopcenterleftroom) {
            // Room x 6..10; from origin (6,0) the door at (6,1) is (0,1).
            double[] topcenterleft = {6, 0.5, 6, 0, 10, 0, 10, 4, 6, 4, 6, 1.5};
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, topcenterleft);
            placeFeature(features, sx, sy, rotate, featurelayer, 6, 1, 90, "Battlemat/Door Wood", "door");
            if (r.nextBoolean()) {
                makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, 6, 0, 4, 4, rotate, 0, 1);
            }
        }

        if (hastopcenterrightroom) {
            // Room x 10..14; from origin (10,0) the door at (14,1) is (4,1).
            double[] topcenterright = {14, 1.5, 14, 4, 10, 4, 10, 0, 14, 0, 14, 0.5};
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, topcenterright);
            placeFeature(features, sx, sy, rotate, featurelayer, 14, 1, 90, "Battlemat/Door Wood", "door");
            if (r.nextBoolean()) {
                makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, 10, 0, 4, 4, rotate, 4, 1);
            }
        }

        if (hastoprightroom) {
            // Room x 16..20; from origin (16,0) the door at (16,1) is (0,1).
            double[] topright = {16, 0.5, 16, 0, 20, 0, 20, 4, 16, 4, 16, 1.5};
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, topright);
            placeFeature(features, sx, sy, rotate, featurelayer, 16, 1, 90, "Battlemat/Door Wood", "door");
            if (r.nextBoolean()) {
                makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, 16, 0, 4, 4, rotate, 0, 1);
            }
        }

        // Left-center room x 0..4, y 6..12. Storage gets two doorways from origin (0,6): (4,3) for
        // the door at (4,9) and (4,4). In its 4x6 grid the first clears the cell at (2,2) and the
        // second the cells at (2,2) and (2,4), so storage keeps to the west half and the top-right
        // cell.
        double[] leftcenter = {4, 9.5, 4, 12, 0, 12, 0, 6, 4, 6, 4, 8.5};
        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftcenter);
        placeFeature(features, sx, sy, rotate, featurelayer, 4, 9, 90, "Battlemat/Door Wood", "door");
        if (r.nextBoolean()) {
            makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, 0, 6, 4, 6, rotate, 4, 3, 4, 4);
        }

        // Four 2x2 closets at x 0..4 above and below the left arm (y 12..14 and y 16..18), each
        // with its door on the arm, and a fifth at x 2..4, y 18..20 with its door at (4,19).
        double[] leftsmall1 = {0.5, 14, 0, 14, 0, 12, 2, 12, 2, 14, 1.5, 14};
        placeFeature(features, sx, sy, rotate, featurelayer, 1, 14, 0, "Battlemat/Door Wood", "door");
        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftsmall1);

        double[] leftsmall2 = {2.5, 14, 2, 14, 2, 12, 4, 12, 4, 14, 3.5, 14};
        placeFeature(features, sx, sy, rotate, featurelayer, 3, 14, 0, "Battlemat/Door Wood", "door");
        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftsmall2);

        double[] leftsmall3 = {0.5, 16, 0, 16, 0, 18, 2, 18, 2, 16, 1.5, 16};
        placeFeature(features, sx, sy, rotate, featurelayer, 1, 16, 0, "Battlemat/Door Wood", "door");
        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftsmall3);

        double[] leftsmall4 = {2.5, 16, 2, 16, 2, 18, 4, 18, 4, 16, 3.5, 16};
        placeFeature(features, sx, sy, rotate, featurelayer, 3, 16, 0, "Battlemat/Door Wood", "door");
        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftsmall4);

        double[] leftsmall5 = {4, 19.5, 4, 20, 2, 20, 2, 18, 4, 18, 4, 18.5};
        placeFeature(features, sx, sy, rotate, featurelayer, 4, 19, 90, "Battlemat/Door Wood", "door");
        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftsmall5);

        // Room x 14..18, y 14..18; the door at (17,14) is (3,0) relative to origin (14,14) for
        // storage.
        double[] bottomright = {18, 14, 18, 18, 14, 18, 14, 14};
        placeFeature(features, sx, sy, rotate, featurelayer, 17, 14, 0, "Battlemat/Door Wood", "door");
        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, bottomright);
        if (r.nextBoolean()) {
            makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, 14, 14, 4, 4, rotate, 3, 0);
        }

        // One finish, Pine, Walnut or Weathered at about a third each, is shared by every table
        // and chair in this section.
        String finish = "Pine";
        double finishd = r.nextDouble();
        if (finishd < .33) finish = "Walnut";
        else if (finishd < .66) finish = "Weathered";

        // Side dining room x 14..20, y 6..14 entered by the double door at (17,6); its west wall
        // x=14 has a gap at y 6.5..7.5 for the door into the central hall, and three fireplaces
        // stand along that wall.
        double[] centerright1 = {17.5, 6, 20, 6, 20, 14, 17.5, 14};
        double[] centerright2 = {16.5, 14, 14, 14, 14, 7.5};
        double[] centerright3 = {14, 6.5, 14, 6, 16.5, 6};
        placeFeature(features, sx, sy, rotate, featurelayer, 17, 6, 0, "Battlemat/Door Double Wood", "door");
        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, centerright1, centerright2, centerright3);
        placeFeature(features, sx, sy, rotate, featurelayer, 14.3, 9, 270, "Battlemat/Fireplace", "fireplace");
        placeFeature(features, sx, sy, rotate, featurelayer, 14.3, 11, 270, "Battlemat/Fireplace", "fireplace");
        placeFeature(features, sx, sy, rotate, featurelayer, 14.3, 13, 270, "Battlemat/Fireplace", "fireplace");

        // Tables in two columns: three at x=17 (y 8, 10, 12) and four along the east wall at
        // x=19.45 (y 7 to 13).
        placeFeature(features, sx, sy, rotate, featurelayer, 17, 8, 90, "Battlemat/Table Rectangle " + finish, "table");
        placeFeature(features, sx, sy, rotate, featurelayer, 17, 10, 90, "Battlemat/Table Rectangle " + finish, "table");
        placeFeature(features, sx, sy, rotate, featurelayer, 17, 12, 90, "Battlemat/Table Rectangle " + finish, "table");
        placeFeature(features, sx, sy, rotate, featurelayer, 19.45, 7, 90, "Battlemat/Table Rectangle " + finish, "table");
        placeFeature(features, sx, sy, rotate, featurelayer, 19.45, 9, 90, "Battlemat/Table Rectangle " + finish, "table");
        placeFeature(features, sx, sy, rotate, featurelayer, 19.45, 11, 90, "Battlemat/Table Rectangle " + finish, "table");
        placeFeature(features, sx, sy, rotate, featurelayer, 19.45, 13, 90, "Battlemat/Table Rectangle " + finish, "table");

            // Central hall x 6..14, y 6..18, its walls split at x 9.25..10.75 on y=18 for the
            // double door at (10,18) and at y 6.5..7.5 on x=14 for the side door; the outline is
            // passed last, after the furniture.
            double[] center1 = {14, 7.5, 14, 18, 10.75, 18};
            double[] center2 = {9.25, 18, 6, 18, 6, 6, 14, 6, 14, 6.5};
            placeFeature(features, sx, sy, rotate, featurelayer, 14, 7, 90, "Battlemat/Door Wood", "door");
                placeFeature(features, sx, sy, rotate, featurelayer, 10, 18, 0, "Battlemat/Door Double Wood", "door");

            placeTableAndChairs(features, featurelayer, sx, sy, 10, 7, rotate, finish);

            // i takes 7, 10 and 13 and j takes 9, 11, 13 and 15, giving twelve table groups in a 3
            // by 4 grid, plus the three placed singly around it.
            for (int i = 7; i < 14; i += 3) {
                for (int j = 9; j < 16; j += 2) {
                    placeTableAndChairs(features, featurelayer, sx, sy, i, j, rotate, finish);
                }
            }
            placeTableAndChairs(features, featurelayer, sx, sy, 7, 17, rotate, finish);
            placeTableAndChairs(features, featurelayer, sx, sy, 13, 17, rotate, finish);

        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, center1, center2);
    }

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

		// One finish roll, Pine, Walnut or Weathered, shared by the guard room table and chairs.
		double finishd = r.nextDouble();
		String finish = "Pine";
		if (finishd < .33) {
			finish = "Walnut";
		}else if (finishd <.66) {
			finish = "Weathered";
		}
		
		// One coin picks wooden doors or portcullises for every cell and for the guard room's hall
		// door in this section.
		String doorOrPortcullis = r.nextBoolean() ? "Battlemat/Door Wood" : "Battlemat/Porticullis";

		//main hall floor, drawn without walls
		double mainhall[] = { 8,6, 8,10, 18,10, 18,12, 8,12, 8,18, 6,18, 6,6 };

		// Main hall floor passed with null for the wall name: a stem x 6..8 from y=6 to y=18 and a
		// branch y 10..12 running east to x=18.
		Corridor.makeCorridorRotatable(shapes, null, floor, sx,sy, rotate,shapelayer, mainhall);


		// Left open: an arm y 4..6 from the edge to x=4, where a gap at y 4.5..5.5 holds the door
		// at (4,5) into the guard room.
		if(left == 2) {
			double leftwall1[] = { 0,4, 4,4, 4,4.5 };
			double leftwall2[] = { 4,5.5, 4,6, 0,6 };
			Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,leftwall1,leftwall2);//leftside
			placeFeature(features,sx,sy,rotate,featurelayer,4,5,90,"Battlemat/Door Wood","door"); 
			
			// Bottom also open: the lower-left walls leave room for the bottom mouth x 4..6 next
			// to the left opening at y 14..16; otherwise that opening is a closed 2-deep pocket.
			if(bottom == 2) {
				double blwall1[] = { 0,14, 2,14,  2,18, 6,18, 6,20 };
				double blwall2[] = { 4,20, 0,20,  0,16 };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,blwall1,blwall2);//bottomleftside split for bottom exit
			}else {
				double blwall1[] = { 0,14, 2,14, 2,16, 0,16 };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,blwall1);//bottomleftside
			}
		}
		
		// Top open: an arm x 4..6 from the edge to y=2, where a gap at x 4.5..5.5 holds the door
		// at (5,2).
		if(top == 2) {
			double tlwall1[] = { 4,0, 4,2, 4.5,2 };
			double tlwall2[] = { 5.5,2, 6,2, 6,0 };
			Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,tlwall1,tlwall2);//topleftside
			placeFeature(features,sx,sy,rotate,featurelayer,5,2,0,"Battlemat/Door Wood","door");  
			
			// Top and right open: a corridor y 4..6 runs from x=10 out to the right opening, and
			// the second top opening x 14..16 comes down into it.
			if(right == 2) {
				double trwall1[] = { 16,0, 16,2, 18,2, 18,4, 20,4 };
				double trwall2[] = { 20,6, 10,6, 10,5.5 };
				double trwall3[] = { 10,4.5, 10,4, 14, 4, 14,0 };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,trwall1,trwall2,trwall3);
			}else {
				// Right closed: the same corridor ends at x=18.
				double trwall1[] = { 16,0, 16,2, 18,2, 18,6, 10,6, 10,5.5 };
				double trwall3[] = { 10,4.5, 10,4, 14,4, 14,0 };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,trwall1,trwall3);//topsideright split for door
			}
			
			if(left == 0) {
				double trwall1[] = { 10,4.5, 10,4, 20,4  };
				double trwall3[] = { 20,6, 10,6, 10,5.5 };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,trwall1,trwall3);//topsideright split for door
			}
		}else {
			// Top closed: the corridor y 4..6 is built only for an open right side, as straight
			// walls from x=10 to x=20.
			if(right == 2) {
				double trwall1[] = { 10,4.5, 10,4, 20,4  };
				double trwall3[] = { 20,6, 10,6, 10,5.5 };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,trwall1,trwall3);//topsideright split for door
			}
		}
		
		// The door at (10,5) between the guard room and the corridor is always placed.
		placeFeature(features,sx,sy,rotate,featurelayer,10,5,90,"Battlemat/Door Wood","door"); 

		// Right open: a lower-right arm y 14..16 from the edge to x=16; with the bottom also open
		// its lower wall keeps a gap x 16.5..17.5 where the door at (17,16) joins the bottom area.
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
		
		// Bottom open: an area x 14..18 from y=16 down to the bottom mouth x 14..16, reached
		// through that gap when the right is open and walled on y=16 otherwise.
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
			// Bottom open, left closed: a pocket x 4..6 from the bottom edge up to y=18.
			if(left == 0) {
				double blwall1[] = { 4,20,  4,18,  6,18, 6,20};					
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,blwall1);//bottomleftside
			}
		}
			
		//top left room at 4-10, 2-6; wall pieces are left out where an exit passes through
		double topleftroom1[] = { 5.5,2, 10,2, 10,2.5 };
		// Guard room x 4..10, y 2..6. Its pieces leave half-tile gaps at y 2.5..3.5 on x=10 (side
		// room), y 4.5..5.5 on x=10 (corridor), x 6.5..7.5 on y=6 (hall), y 4.5..5.5 on x=4 (left)
		// and x 4.5..5.5 on y=2 (top).
		double topleftroom2[] = { 10,3.5,  10,4.5  };
		double topleftroomnorightortop[] = {  10,4.5,  10,5.5  };
		double topleftroom3[] = { 10,5.5, 10,6,  7.5,6  };
		double topleftroom4[] = { 6.5,6,   4,6,   4,5.5 };
		double topleftroomnoleft[] = { 4,5.5, 4,4.5 };
		double topleftroom5[] = {  4,4.5, 4,2,  4.5,2 };
		double topleftroomnotop[] = { 4.5,2, 5.5,2 };
		
		// The hall door at (7,6) uses the section's door-or-portcullis choice; the side room door
		// at (10,3) is always wood.
		placeFeature(features,sx,sy,rotate,featurelayer,7,6,0,doorOrPortcullis,"door"); 
		placeFeature(features,sx,sy,rotate,featurelayer,10,3,90,"Battlemat/Door Wood","door");  
		
		// Table with six chairs at (7,4) in the guard room.
		placeTableAndChairs(features,featurelayer,sx,sy,7,4,rotate,finish);
		
		// The left gap stays open only with the left open and the top gap only with the top open;
		// the corridor gap at x=10 is sealed only when top, left and right are all closed.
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
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,topleftroom1,topleftroom2,topleftroomnorightortop,topleftroom3,topleftroom4,topleftroomnoleft,topleftroom5,topleftroomnotop);
			}
		}

		//small room next to the top left room, either large or small
		if( r.nextBoolean() ) {
			// Side room east of the guard room, either x 10..14, y 0..4 or x 10..12, y 2..4, both
			// around the gap on x=10 at y 2.5..3.5.
			double centertoproom[] = { 10,2.5, 10,0, 14,0, 14,4, 10,4, 10,3.5  };
			Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,centertoproom);
		}else {
			double centertoproom[] = { 10,2.5, 10,2, 12,2, 12,4, 10,4, 10,3.5  };
			Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,centertoproom);
		}

		//cells along the main hall
		int offsetx = 2;
		int offsety = 6;
		// Cell slots of 4x4: three WEST of the stem at x 2..6, y 6..18; two EAST of it at x 8..12,
		// the lower one passing false so the two-cell outcome builds only its upper cell; three
		// NORTH of the branch at y 6..10 and one SOUTH of it at y 12..16.
		blockCell(r,shapes,features,featurelayer,shapelayer,wall,floor,sx,sy,rotate, doorOrPortcullis, offsetx,offsety,Direction.WEST,true);
		blockCell(r,shapes,features,featurelayer,shapelayer,wall,floor,sx,sy,rotate,  doorOrPortcullis,2,10,Direction.WEST,true);
		blockCell(r,shapes,features,featurelayer,shapelayer,wall,floor,sx,sy,rotate, doorOrPortcullis,2,14,Direction.WEST,true);
		blockCell(r,shapes,features,featurelayer,shapelayer,wall,floor,sx,sy,rotate, doorOrPortcullis,8,12,Direction.EAST,true);
		blockCell(r,shapes,features,featurelayer,shapelayer,wall,floor,sx,sy,rotate, doorOrPortcullis,8,16,Direction.EAST,false);

		blockCell(r,shapes,features,featurelayer,shapelayer,wall,floor,sx,sy,rotate, doorOrPortcullis,8,6,Direction.NORTH,true);
		blockCell(r,shapes,features,featurelayer,shapelayer,wall,floor,sx,sy,rotate, doorOrPortcullis,12,6,Direction.NORTH,true);
		blockCell(r,shapes,features,featurelayer,shapelayer,wall,floor,sx,sy,rotate, doorOrPortcullis,16,6,Direction.NORTH,true);
		blockCell(r,shapes,features,featurelayer,shapelayer,wall,floor,sx,sy,rotate, doorOrPortcullis,12,12,Direction.SOUTH,true);

		// Single 2x2 cells: (6,18) south of the stem's end, (16,12) south of the branch and
		// (18,10) east of the branch's end.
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

		// Below 0.7 the closed cell is built and further coins are drawn for the optional bed, so
		// each cell's outcome changes how many numbers the following cells consume.
		double cellsize = r.nextDouble();
		
		if(cellsize < 0.7) { //closed cell with door and beds
			switch(directionofRoomFromCorridor) {
			case WEST:
				// WEST: the corridor is on the cell's east side, so the outline starts and ends on
				// x=offsetx+2 around the gap y+0.5..y+1.5, where the door at (offsetx+2,
				// offsety+1) stands; beds lie along the west wall.
				double cellroomwallwest[] = { offsetx+2,offsety+1.5, offsetx+2,offsety+2, offsetx,offsety+2, offsetx,offsety, offsetx+2,offsety, offsetx+2,offsety+.5 };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,cellroomwallwest);

				placeFeature(features,sx,sy,rotate,featurelayer,offsetx+2,offsety+1,90,doorOrPortcullis,"door");
				if(r.nextBoolean()) {
					placeFeature(features,sx,sy,rotate,featurelayer,offsetx+0.8,offsety+0.5,0,"Battlemat/Bed Strawmat","door");
				}
				placeFeature(features,sx,sy,rotate,featurelayer,offsetx+0.8,offsety+1.6,0,"Battlemat/Bed Strawmat","door");
			
				break;
			case EAST:
				// EAST: the same outline mirrored, starting and ending on x=offsetx, with the door
				// at (offsetx, offsety+1).
				double cellroomwalleast[] = { offsetx,offsety+.5, offsetx,offsety, offsetx+2,offsety, offsetx+2,offsety+2, offsetx,offsety+2, offsetx,offsety+1.5 };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,cellroomwalleast);

				placeFeature(features,sx,sy,rotate,featurelayer,offsetx,offsety+1,90,doorOrPortcullis,"door");
				placeFeature(features,sx,sy,rotate,featurelayer,offsetx+1.2,offsety+.5,0,"Battlemat/Bed Strawmat","door");
				if(r.nextBoolean()) {
					placeFeature(features,sx,sy,rotate,featurelayer,offsetx+1.2,offsety+1.6,0,"Battlemat/Bed Strawmat","door");
				}

				break;
			case NORTH:
				// NORTH: the corridor is below, so the gap x+0.5..x+1.5 is on y=offsety+2, with
				// the door at (offsetx+1, offsety+2) and the beds turned 90 near the top.
				double cellroomwallnorth[] = { offsetx+.5,offsety+2, offsetx,offsety+2, offsetx,offsety, offsetx+2,offsety,  offsetx+2,offsety+2, offsetx+1.5,offsety+2  };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,cellroomwallnorth);
				
				placeFeature(features,sx,sy,rotate,featurelayer,offsetx+1,offsety+2,0,doorOrPortcullis,"door");
				placeFeature(features,sx,sy,rotate,featurelayer,offsetx+.4,offsety+.8,90,"Battlemat/Bed Strawmat","door");
				if(r.nextBoolean()) {
					placeFeature(features,sx,sy,rotate,featurelayer,offsetx+1.5,offsety+.8,90,"Battlemat/Bed Strawmat","door");
				}
				break;
			case SOUTH:
				// SOUTH: the gap is on y=offsety, with the door at (offsetx+1, offsety) and beds
				// near the bottom.
				double cellroomwallsouth[] = { offsetx+1.5,offsety, offsetx+2,offsety, offsetx+2,offsety+2,  offsetx,offsety+2,  offsetx,offsety, offsetx+.5,offsety };
				Corridor.makeCorridorRotatable(shapes,wall,floor,sx,sy,rotate,shapelayer,cellroomwallsouth);
				placeFeature(features,sx,sy,rotate,featurelayer,offsetx+1,offsety,0,doorOrPortcullis,"door");
				if(r.nextBoolean()) {
					placeFeature(features,sx,sy,rotate,featurelayer,offsetx+.4,offsety+1.2,90,"Battlemat/Bed Strawmat","door");
				}
				placeFeature(features,sx,sy,rotate,featurelayer,offsetx+1.5,offsety+1.2,90,"Battlemat/Bed Strawmat","door");
				
				break;
			default:
				break;
			}
		
		}else { //only the wall on the corridor side
			switch(directionofRoomFromCorridor) {
			case WEST:
				// Only the 2-long wall on the corridor side: the east edge for WEST, the west edge
				// for EAST, the bottom for NORTH and the top for SOUTH.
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

    /**
     * Builds the wall segments, the doors, the torches and the room furnishings
     * for a hall geomorph, depending on which sides are open and on the section type.
     */
    public static void hall(Random r, boolean starting, BattlematDataExitInfo entrance, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes, MapLayer featurelayer, 
        MapLayer shapelayer,  String wall, String floor, final Polygon p, final double sx, final double sy, int top, int right, int bottom, int left, int rotate, 
        final String sectiontype) 
    {
        boolean roominsteadofcorridor;
        double[] wallx;
        double ex;
  
        // Left open: ex is 2 or 4 and is the east wall of a strip x 0..ex from y=6 down to y=16
        // that joins the left openings at y 4..6 and y 14..16; the top wall y=4 keeps a gap
        // between x 0.5 and 1.5.
        if(left==2) //Entry on left wall
        {
            roominsteadofcorridor = r.nextBoolean();
            ex = 2;
            if(roominsteadofcorridor) { ex = 4; }
            double[] leftwall1 = new double[]{1.5,4,4,4};
            double[] leftwall2 = new double[]{4,6,ex,6,ex,16,0,16};
            
            //corridor to left            
            double[] leftwall3 = new double[]{0,14,0,6};
            double[] leftwall4 = new double[]{0, 4, 0.5, 4};
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall2, leftwall3, leftwall4);
            
            // That gap either opens into a 4x4 room x 0..4, y 0..4 above it or is sealed by wallx,
            // one chance in two.
            if(r.nextDouble()<0.5)
            {
                //door into a room
                double[] room = new double[]{0.5,4,0,4,0,0,4,0,4,4,1.5,4};
                Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, room);                                
            }
            else
            {
                //doorway
                wallx = new double[]{0.5,4,1.5,4};
                Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wallx);
            }
        }
        else
        {
            // Left closed: a room x 0..4, y 2..8 whose east side x=4 is open between y 4 and 6,
            // facing the main room's door at (4,5).
            double[] leftwall3 = new double[]{4,6,4,8,0,8,0,2,4,2,4,4};
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall3);
        }
        if(top==2) 
        {
            //Entry on top wall
            double[] topwall1 = new double[]{4,0,4,4,16,4,16,0};
            double[] topwall2 = new double[]{14,0,14,2,6,2,6,0};
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, topwall1, topwall2);
        }
        if(right==2)
        {
            // Right open: the upper arm y 4..6 runs in to x=16 by the main room's east door.
            double[] rigthwall1a = new double[]{20,4,16,4};
            double[] rigthwall1b = new double[]{16,6,20,6};
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, rigthwall1a, rigthwall1b);
            // A lower area x 16..20, y 14..20 joins the right opening at y 14..16 to the gap at
            // (16,19) in the bottom corridor.
            double[] rightwall2a = new double[]{20,14,18,14,18,18,16,18};
            double[] rightwall2b = new double[]{16,20,20,20,20,16};
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, rightwall2a, rightwall2b);
        }
        else
        {
            //wall segments - build only    
            double[] rigthwall1a = new double[]{16,4,18,4,18,20,16,20};
            // Right closed: a strip x 16..18 from y=4 to y=20 whose west side x=16 is walled only
            // between y 6 and 18, leaving openings beside the east door and at the bottom corridor
            // door (16,19).
            double[] rigthwall1b = new double[]{16,18,16,6};        

            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, rigthwall1a, rigthwall1b);
        }
        if(bottom==2)
        {
            //main door entrance into the room. 
            double[] bottomwall1 = new double[]{4,20,4,18,8,18,8,16};
            // Bottom open: a vestibule x 8..12, y 16..18 below the double door opens onto a
            // corridor y 18..20 from x=4 to x=16, with mouths x 4..6 and 14..16 on the edge and a
            // gap y 18.5..19.5 on x=16 for the door at (16,19).
            double[] bottomwall2 = new double[]{12,16,12,18,16,18,16,18.5};
            double[] bottomwall3 = new double[]{16,19.5,16,20};
            double[] bottomwall4 = new double[]{14,20,6,20};
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, bottomwall1, bottomwall2, bottomwall3, bottomwall4);
        }
        else
        {
            //wall segments - build only    
            double[] bottomwall1 = new double[]{12,16,16,16,16,18,16,18.5};
            // Bottom closed: a closed area x 4..16, y 16..20 under the main room, open only to the
            // double door above and through the gap at (16,19).
            double[] bottomwall2 = new double[]{16,19.5,16,20,4,20,4,16,9,16};        

            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, bottomwall1, bottomwall2);
        }        

        // Main room x 4..16, y 4..16; gaps at y 4.5..5.5 on x=4 and x=16 for the side doors and x
        // 9..11 on y=16 for the double door.
        double[] mainroom1 = new double[]{4,4.5, 4,4, 16,4, 16,4.5};
        double[] mainroom2 = new double[]{16,5.5, 16,16, 11,16};
        double[] mainroom3 = new double[]{9,16, 4,16, 4,5.5};
        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, mainroom1,mainroom2,mainroom3);        

        // The wider overload: 230 is the double door's w and -1 its h.
        placeFeature( features, sx, sy, rotate, featurelayer, 10, 16,230,-1,0, "Battlemat/Door Double Wood", "door"  );
        placeFeature( features, sx, sy, rotate, featurelayer, 4,5,90, "Battlemat/Door Wood", "door"  );
        placeFeature( features, sx, sy, rotate, featurelayer, 16,5,90, "Battlemat/Door Wood", "door"  );
        placeFeature( features, sx, sy, rotate, featurelayer, 16,19,90, "Battlemat/Door Wood", "door"  );
        // Eight lit torches, two on each wall, set 0.4 in from it and turned to face into the
        // room.
        placeFeature( features, sx, sy, rotate, featurelayer, 7,4.6,90, "Battlemat/Torch Lit", "torch"  );
        placeFeature( features, sx, sy, rotate, featurelayer, 13,4.6,90, "Battlemat/Torch Lit", "torch"  );
        placeFeature( features, sx, sy, rotate, featurelayer, 7,15.4,270, "Battlemat/Torch Lit", "torch"  );
        placeFeature( features, sx, sy, rotate, featurelayer, 13,15.4,270, "Battlemat/Torch Lit", "torch"  );
        placeFeature( features, sx, sy, rotate, featurelayer, 4.6,8,0, "Battlemat/Torch Lit", "torch"  );
        placeFeature( features, sx, sy, rotate, featurelayer, 4.6,12,0, "Battlemat/Torch Lit", "torch"  );
        placeFeature( features, sx, sy, rotate, featurelayer, 15.4,8,180, "Battlemat/Torch Lit", "torch"  );
        placeFeature( features, sx, sy, rotate, featurelayer, 15.4,12,180, "Battlemat/Torch Lit", "torch"  );

        // sectiontype must not be null; a value other than the two names compared here leaves the
        // hall without furnishings.
        if(sectiontype.equals("Worship_Area"))
        {
            // thirdrow adds an outer bench to each of the eight bench rows.
            boolean thirdrow = r.nextBoolean();
            double finishd = r.nextDouble();
            String finish = "Pine";
            if(finishd<0.33) { finish  = "Walnut";}
            else if (finishd<0.66) { finish  = "Weathered"; }
            
           //altar
            placeFeature( features, sx, sy, rotate, featurelayer, 10,10,400,-1,0, "Battlemat/Dais Circular", "dais"  );
            // Dais and altar share the centre (10,10) with widths 400 and 160; the benches below
            // form eight rows fanning out from it, each 1, 2 and optionally 3 steps out, widening
            // from 180 to 240 to 300 with height 60, each row at one fixed angle.
            placeFeature( features, sx, sy, rotate, featurelayer, 10,10,160,-1,0, "Battlemat/Altar Gold", "altar"  );
            
            //pews
            placeFeature( features, sx, sy, rotate, featurelayer, 8,8,180,60,315, "Battlemat/Bench " + finish, "bench"  );
            // Rows follow the diagonals and the axes: NW at angle 315, north 0, NE 45, south 0, SW
            // 45, east 90, west 90, SE 135.
            placeFeature( features, sx, sy, rotate, featurelayer, 7.25,7.25,240,60,315, "Battlemat/Bench " + finish, "bench"  );
            if(thirdrow)
            {
                placeFeature( features, sx, sy, rotate, featurelayer, 6.5,6.5,300,60,315, "Battlemat/Bench " + finish, "bench"  );                            
            }
            placeFeature( features, sx, sy, rotate, featurelayer, 10,7,180,60,0, "Battlemat/Bench " + finish, "bench"  );
            placeFeature( features, sx, sy, rotate, featurelayer, 10,6,240,60,0, "Battlemat/Bench " + finish, "bench"  );
            if(thirdrow)
            {
                placeFeature( features, sx, sy, rotate, featurelayer, 10,5,300,60,0, "Battlemat/Bench " + finish, "bench"  );                            
            }
            placeFeature( features, sx, sy, rotate, featurelayer, 12,8,180,60,45, "Battlemat/Bench " + finish, "bench"  );
            placeFeature( features, sx, sy, rotate, featurelayer, 12.75,7.25,240,60,45, "Battlemat/Bench " + finish, "bench"  );
            if(thirdrow)
            {
                placeFeature( features, sx, sy, rotate, featurelayer, 13.5,6.5,300,60,45, "Battlemat/Bench " + finish, "bench"  );                            
            }                
            placeFeature( features, sx, sy, rotate, featurelayer, 10,13,180,60,0, "Battlemat/Bench " + finish, "bench"  );
            placeFeature( features, sx, sy, rotate, featurelayer, 10,14,240,60,0, "Battlemat/Bench " + finish, "bench"  );
            if(thirdrow)
            {
                placeFeature( features, sx, sy, rotate, featurelayer, 10,15,300,60,0, "Battlemat/Bench " + finish, "bench"  );                            
            }  
            placeFeature( features, sx, sy, rotate, featurelayer, 8,12,180,60,45, "Battlemat/Bench " + finish, "bench"  );
            placeFeature( features, sx, sy, rotate, featurelayer, 7.25,12.75,240,60,45, "Battlemat/Bench " + finish, "bench"  );
            if(thirdrow)
            {
                placeFeature( features, sx, sy, rotate, featurelayer, 6.5,13.5,300,60,45, "Battlemat/Bench " + finish, "bench"  );                            
            }              
            placeFeature( features, sx, sy, rotate, featurelayer, 13,10,180,60,90, "Battlemat/Bench " + finish, "bench"  );
            placeFeature( features, sx, sy, rotate, featurelayer, 14,10,240,60,90, "Battlemat/Bench " + finish, "bench"  );
            if(thirdrow)
            {
                placeFeature( features, sx, sy, rotate, featurelayer, 15,10,300,60,90, "Battlemat/Bench " + finish, "bench"  );                            
            }      
            placeFeature( features, sx, sy, rotate, featurelayer, 7,10,180,60,90, "Battlemat/Bench " + finish, "bench"  );
            placeFeature( features, sx, sy, rotate, featurelayer, 6,10,240,60,90, "Battlemat/Bench " + finish, "bench"  );
            if(thirdrow)
            {
                placeFeature( features, sx, sy, rotate, featurelayer, 5,10,300,60,90, "Battlemat/Bench " + finish, "bench"  );                            
            }  
            placeFeature( features, sx, sy, rotate, featurelayer, 12,12,180,60,135, "Battlemat/Bench " + finish, "bench"  );
            placeFeature( features, sx, sy, rotate, featurelayer, 12.75,12.75,240,60,135, "Battlemat/Bench " + finish, "bench"  );
            if(thirdrow) 
            {
                placeFeature( features, sx, sy, rotate, featurelayer, 13.5,13.5,300,60,135, "Battlemat/Bench " + finish, "bench"  );                            
            }  
        }
        
        if(sectiontype.equals("Throne_Room"))
        {
            
            // Rug under the centre 70% of the time, width 600 turned 90.
            if(r.nextDouble()<0.7)
            {
                placeFeature( features, sx, sy, rotate, featurelayer, 10,10,600,-1,90, "Battlemat/Rug", "rug"  );                
            }
            
            // Rectangular dais at the north end under the throne line on y=5.
            placeFeature( features, sx, sy, rotate, featurelayer, 10.1,5.5,500,-1,0, "Battlemat/Dais Rectangular", "dais"  );
            
            // Curtains come in pairs, one on each side wall: one coin for the north pair at y=5,
            // another for the south pair at y=15.
            if(r.nextBoolean())
            {   
                //west = left
                placeFeature( features, sx, sy, rotate, featurelayer, 4.25,5,180,-1,270, "Battlemat/Curtain", "curtain"  );                                
                //east
                placeFeature( features, sx, sy, rotate, featurelayer, 15.75,5,180,-1,90, "Battlemat/Curtain", "curtain"  );                                                
            }
            
            if(r.nextBoolean())
            {   
                //west = left
                placeFeature( features, sx, sy, rotate, featurelayer, 4.25,15,180,-1,270, "Battlemat/Curtain", "curtain"  );                                
                //east
                placeFeature( features, sx, sy, rotate, featurelayer, 15.75,15,180,-1,90, "Battlemat/Curtain", "curtain"  );                                                
            }
            
            // statues below 0.8 places four statues at y 9 and 13 on both sides; below 0.4 two
            // more at y=11.
            double statues = r.nextDouble();
            if(statues<0.8)
            {
                placeFeature( features, sx, sy, rotate, featurelayer, 6,9,270,  "Battlemat/Statue", "statue"  );  
                placeFeature( features, sx, sy, rotate, featurelayer, 6,13,270, "Battlemat/Statue", "statue"   ); 
                placeFeature( features, sx, sy, rotate, featurelayer, 14,9,90,  "Battlemat/Statue", "statue"  );
                placeFeature( features, sx, sy, rotate, featurelayer, 14,13,90, "Battlemat/Statue", "statue"   ); 
                if(statues<0.4)
                {
                    placeFeature( features, sx, sy, rotate, featurelayer, 6,11,270,  "Battlemat/Statue", "statue"  );
                    placeFeature( features, sx, sy, rotate, featurelayer, 14,11,90, "Battlemat/Statue", "statue"   ); 
                }      
            }
            // Each else-if draws a new number, so the outcomes are single throne 0.3, pair
            // 0.7x0.6=0.42, group of four 0.7x0.4x0.8=0.224 and group of five 0.7x0.4x0.2=0.056.
            if(r.nextDouble()<0.3)
            {
                placeFeature( features, sx, sy, rotate, featurelayer, 10,5,90,  "Battlemat/Throne Golden", "throne"  ); 
            }
            else if(r.nextDouble()<0.6)
            {
                //double throne
                placeFeature( features, sx, sy, rotate, featurelayer, 9.5,5,90,  "Battlemat/Throne Golden", "throne"  ); 
                placeFeature( features, sx, sy, rotate, featurelayer, 10.5,5,90,  "Battlemat/Throne Golden", "throne"  );
            }
            else if(r.nextDouble()<0.8)
            {
                //throne group
                placeFeature( features, sx, sy, rotate, featurelayer, 8.5,5,90,  "Battlemat/Throne Golden", "throne"  );
                placeFeature( features, sx, sy, rotate, featurelayer, 9.5,5,90,  "Battlemat/Throne Golden", "throne"  ); 
                placeFeature( features, sx, sy, rotate, featurelayer, 10.5,5,90,  "Battlemat/Throne Golden", "throne"  );
                placeFeature( features, sx, sy, rotate, featurelayer, 11.5,5,90,  "Battlemat/Throne Golden", "throne"  );
            }
            else
            {
                //throne group
                placeFeature( features, sx, sy, rotate, featurelayer, 8,5,90,  "Battlemat/Throne Golden", "throne"  );
                placeFeature( features, sx, sy, rotate, featurelayer, 9,5,90,  "Battlemat/Throne Golden", "throne"  ); 
                placeFeature( features, sx, sy, rotate, featurelayer, 10,5,90,  "Battlemat/Throne Golden", "throne"  );
                placeFeature( features, sx, sy, rotate, featurelayer, 11,5,90,  "Battlemat/Throne Golden", "throne"  );
                placeFeature( features, sx, sy, rotate, featurelayer, 12,5,90,  "Battlemat/Throne Golden", "throne"  );
            }
            
            // advisorchairs below 0.4 places three chairs on the west and three on the east, 0.4
            // to 0.7 only the east three, and otherwise none.
            double advisorchairs = r.nextDouble();
            if(advisorchairs<0.4)
            {
                //left - West
                placeFeature( features, sx, sy, rotate, featurelayer, 4.5,6.5,270,  "Battlemat/Chair Wood", "chair"  );
                placeFeature( features, sx, sy, rotate, featurelayer, 4.5,7,270,  "Battlemat/Chair Wood", "chair"  );
                placeFeature( features, sx, sy, rotate, featurelayer, 4.5,7.5,270,  "Battlemat/Chair Wood", "chair"  );  
            }
            if(advisorchairs<0.7)
            {
                //right - East
                placeFeature( features, sx, sy, rotate, featurelayer, 15.5,6.5,90,  "Battlemat/Chair Wood", "chair"  );
                placeFeature( features, sx, sy, rotate, featurelayer, 15.5,7,90,  "Battlemat/Chair Wood", "chair"  );
                placeFeature( features, sx, sy, rotate, featurelayer, 15.5,7.5,90,  "Battlemat/Chair Wood", "chair"  );  
            } 

        }

    }
    
    /**
     * Fills a 4x4 slot at (offsetx, offsety) beside a corridor; Direction says on which side of
     * the corridor the slot lies, and doors go on the slot's corridor side. hasRoomForSecond is
     * read only in the EAST cases, and the extra walls at offsety 12 or offsetx 8 are tied to the
     * slots prisonBlock uses.
     */
    public static void blockCell(Random r, List<MapShape> shapes, List<Feature> features, MapLayer featurelayer,
                                MapLayer shapelayer,
                                String wall, String floor,
                                double sx, double sy,
                                int rotate, String doorOrPortcullis,
                                int offsetx, int offsety,
                                Direction directionofRoomFromCorridor, boolean hasRoomForSecond) {
        
        // Thresholds: below 0.5 one 4x4 cell, 0.5 to 0.67 two 2x2 cells, 0.67 and above only the
        // wall on the corridor side.
        final double cellsize = r.nextDouble();
        //the roll picks one large cell, two small cells, or only a separating wall
        if(cellsize<0.50){
                switch (directionofRoomFromCorridor) {
                    case NORTH: {
                        // The outline starts and ends on the south edge around the gap
                        // x+0.5..x+1.5, where the door at (offsetx+1, offsety+4) stands; three or
                        // four beds line the north wall.
                        double[] cellroomwallnorth = {offsetx +0.5,offsety +4,    offsetx,offsety +4, 
                                        offsetx,offsety,    offsetx+4,offsety,  offsetx+4,offsety +4,
                                        offsetx+1.5,offsety +4};
                        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{cellroomwallnorth});
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +1, offsety +4, 0.0, doorOrPortcullis, "door");
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +0.5, offsety +0.8, 90.0, "Battlemat/Bed Strawmat", "bed");
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +1.25, offsety +0.8, 90.0, "Battlemat/Bed Strawmat", "bed");
                            if(r.nextBoolean()){
                                placeFeature(features, sx, sy, rotate, featurelayer, offsetx +2.7, offsety +0.8, 90.0, "Battlemat/Bed Strawmat", "bed");
                            }
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +3.5, offsety +0.8, 90.0, "Battlemat/Bed Strawmat", "bed");     
                        break;
                    }

                    case EAST: {
                        // EAST: the gap y+0.5..y+1.5 is on the west edge x=offsetx; two to four
                        // beds line the east wall at x+3.2.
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
                         // SOUTH: the gap is toward the east end of the north edge, x+2.5..x+3.5,
                         // with the door at (offsetx+3, offsety); two to four beds line the south
                         // wall.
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
                        // WEST: the gap y+0.5..y+1.5 is on the east edge x=offsetx+4; two to four
                        // beds line the west wall.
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
                        // Two 2x2 cells side by side, x 0..2 and 2..4, each with its own door on
                        // the north edge at x+1 and x+3.
                        double[] cellroomwalls = {offsetx+1.5,offsety,  offsetx+2,offsety, offsetx+2,offsety+2,
                                            offsetx,offsety+2,  offsetx,offsety,
                                              offsetx+0.5,offsety};
                        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{cellroomwalls});
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +1, offsety, 0.0, doorOrPortcullis, "door");
                        placeFeature(features, sx, sy, rotate, featurelayer, offsetx +0.5, offsety +1.2, 90.0, "Battlemat/Bed Strawmat", "bed");
                        if(r.nextBoolean()){
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +1.5, offsety +1.2, 90.0, "Battlemat/Bed Strawmat", "bed");
                        }
                        // The second cell shares the wall x=offsetx+2 with the first.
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
                        // EAST: the upper 2x2 cell, door at (offsetx, offsety+1).
                        double[] cellroomwalle = {offsetx,offsety+0.5,  offsetx,offsety,
                            offsetx+2,offsety,          offsetx+2,offsety+2,
                            offsetx,offsety+2,          offsetx,offsety+1.5};
                        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, new double[][]{cellroomwalle});
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx, offsety +1, 90.0, doorOrPortcullis, "door");
                        if(r.nextBoolean()){
                            placeFeature(features, sx, sy, rotate, featurelayer, offsetx +1.2, offsety +0.5, 0.0, "Battlemat/Bed Strawmat", "bed");
                        }
                        placeFeature(features, sx, sy, rotate, featurelayer, offsetx +1.2, offsety +1.5, 0.0, "Battlemat/Bed Strawmat", "bed");
                        // Only this case reads hasRoomForSecond; the other directions always build
                        // both small cells.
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
                        
                        // An extra wall along the slot's top edge when offsety is 12, passed with
                        // null for the floor; in prisonBlock only the EAST slot at (8,12) matches.
                        if(offsety==12){//clean up 
                            double[] extrae2 = {offsetx ,offsety, offsetx+4,offsety};
                            Corridor.makeCorridorRotatable(shapes, wall, null, sx, sy, rotate, shapelayer, new double[][]{extrae2});
                        }
                        break;
                    }

                    case NORTH: {
                        // NORTH: both cells sit in the lower half, y+2..y+4, with doors on the
                        // bottom edge at x+1 and x+3; the upper half is left empty.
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
                        
                        // An extra wall on the slot's west edge when offsetx is 8; in prisonBlock
                        // only the NORTH slot at (8,6) matches.
                        if(offsetx==8){//clean up 
                            double[] extrae2 = {offsetx ,offsety, offsetx,offsety +4};
                            Corridor.makeCorridorRotatable(shapes, wall, null, sx, sy, rotate, shapelayer, new double[][]{extrae2});
                        }
                        break;
                    }

                    case WEST: {
                         // WEST: both cells sit in the east half, x+2..x+4, with doors on the east
                         // edge at y+1 and y+3.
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
                        // The corridor-side wall is 4 long, or 2 when hasRoomForSecond is false.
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
                        // NORTH: wall along the slot's bottom edge, plus the same west-edge wall
                        // when offsetx is 8.
                        double[] extran = {offsetx,offsety +4,  offsetx+4,offsety +4};
                        Corridor.makeCorridorRotatable(shapes, wall, null, sx, sy, rotate, shapelayer, new double[][]{extran});
                        if(offsetx==8){//clean up 
                            double[] extrae2 = {offsetx ,offsety, offsetx,offsety +4};
                            Corridor.makeCorridorRotatable(shapes, wall, null, sx, sy, rotate, shapelayer, new double[][]{extrae2});
                        }
                        break;
                    }

                    case WEST: {
                         // WEST: wall on the east edge; the SOUTH case below uses the top edge.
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

	//Prison block: two rows of cells with a side room and optional corridors
	public static void prisonBlock1(Random r, boolean starting, BattlematDataExitInfo entrance, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes, MapLayer featurelayer, MapLayer shapelayer, String wall, String floor, Polygon p, double sx, double sy, int top, int right, int bottom, int left, int rotate )
	{
		// Left open: a corridor x 0..2 from the left opening at y 4..6 down to the one at y
		// 14..16, with a gap on x=2 at y 6.5..7.5 for the door at (2,7) into the left room.
		if(left==2)
		{
			double leftwall1[] = { 0d,4d , 2d,4d,  2d,6.5d };
			double leftwall2[] = { 2d,7.5d , 2d,16d , 0d,16d };
			double leftwall3[] = { 0d,14d , 0d,6d };
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall2, leftwall3);
		}
		if(top==2)
		{
			// Top open: a stub x 4..6 down to y=4, where the door at (5,4) leads into the left
			// room, and a 2-deep pocket at x 14..16.
			double topcorr1a[] = { 4d,0d , 4d,4d };
			double topcorr1b[] = { 6d,4d , 6d,0d };
			
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, topcorr1a, topcorr1b);
			
			double topcorr2a[] = { 14d,0d , 14d,2d };
			double topcorr2b[] = { 16d,2d , 16d,0d };
			
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, topcorr2a, topcorr2b);
		}
		
		if(right==2)
		{
			// Right open: a corridor x 18..20 from y=4 down to y=18, open to the edge at y 4..6
			// and y 14..16.
			double rigthwall1a[] = { 18d, 16d, 18d, 4d, 20d, 4d  };
			double rigthwall1b[] = { 20d,6d, 20d,14d  };
			double rigthwall1c[] = { 20d,16d, 20d, 18d, 18d, 18d  };
			
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, rigthwall1a, rigthwall1b, rigthwall1c);
		}
		
		if(bottom==2)
		{
			// Bottom open: a corridor up from the edge at x 4..6 to y=16 and along y 16..18 east
			// to x=12.
			double bottomwall1a[] = { 4d,20d, 4d,16d, 12d, 16d  };
			double bottomwall1b[] = { 12d, 18d, 6d, 18d, 6d, 20d  };

			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, bottomwall1a, bottomwall1b);
		}
		
		if(bottom==2 || right==2)
		{
			// Lower-right room x 12..18, y 14..20 with gaps at y 16.5..17.5 on x=18 and on x=12
			// and a bottom mouth x 14..16.
			double bottomwall2a[] = { 12d, 16.5d, 12d,14d, 18d, 14d, 18, 16.5d  };
			double bottomwall2b[] = {  18, 16.5d, 18, 17.5d };
			double bottomwall2c[] = { 18, 17.5d, 18, 20, 16, 20 };
			double bottomwall2d[] = { 16, 20, 14, 20 };
			double bottomwall2e[] = { 14, 20, 12, 20, 12, 17.5d };
			double bottomwall2f[] = { 12, 17.5d, 12, 16.5d };

			// Bottom closed: bottomwall2d seals the mouth and bottomwall2f the gap on x=12,
			// leaving only the gap toward the right corridor. Right closed: bottomwall2b seals the
			// right gap and the x=12 gap and mouth stay open. Both open: all three stay open.
			if(bottom==0)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, bottomwall2a, bottomwall2c, bottomwall2d, bottomwall2e, bottomwall2f);
			else if(right==0)
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, bottomwall2a, bottomwall2b, bottomwall2c, bottomwall2e);
			else
				Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, bottomwall2a, bottomwall2c, bottomwall2e);
		}
		
		// maxx is 16 or 18, the east edge of both cell blocks.
		int maxx = 16;
		if(r.nextBoolean()) {maxx=18;}
		
			// Two rooms x 8..maxx, y 2..8 and y 8..14, with west gaps at y 4.5..5.5 and 10.5..11.5
			// for the doors at (8,5) and (8,11).
			double mainroom1[] = { 8d, 4.5d, 8d, 2d, maxx, 2d, maxx, 8d, 8d, 8d, 8d, 5.5d };
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, mainroom1);
			double mainroom2[] = { 8d, 10.5d, 8d, 8d, maxx, 8d, maxx, 14d, 8d, 14d, 8d, 11.5d };
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, mainroom2);
			
			// j takes 4 and 10, one value per block, and i steps by 2 from 8 while below maxx.
			// Each pass builds one cell above the line y=j and one below y=j+2, so maxx 16 gives 4
			// columns x 2 blocks x 2 = 16 cells with the corridor rows y 4..6 and 10..12 between
			// them.
			for(int j=4;j<12;j+=6)
			{
				for(int i=8;i<maxx;i+=2)
				{
					// Cell x i..i+2, y j-2..j, with a gap x i+0.6..i+1.4 on y=j for the portcullis
					// at (i+1, j) and a straw bed near its back wall.
					double [] wall1 = { i+1.4d, j, i+2, j, i+2, j-2, i, j-2, i, j, i + 0.6d, j };
					Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall1);
					placeFeature(features, sx, sy, rotate, featurelayer, i+1, j, 0d, "Battlemat/Porticullis" , "door" );
					placeFeature(features, sx, sy, rotate, featurelayer, i+0.5d, j-1.2d, 90d, "Battlemat/Bed Strawmat" , "bed" );
					
					// Mirror cell x i..i+2, y j+2..j+4, its portcullis at (i+1, j+2).
					double [] wall3 = { i+1.4d, j+2, i+2, j+2, i+2, j+4, i, j+4, i, j+2, i + 0.6d, j+2 };
					Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wall3);
					placeFeature(features, sx, sy, rotate, featurelayer, i+1, j+2, 0d, "Battlemat/Porticullis" , "door" );
					placeFeature(features, sx, sy, rotate, featurelayer, i+0.5d, j+3.2d, 90d, "Battlemat/Bed Strawmat" , "bed" );
				}
			}
			
			// Small room x 4..8, y 12..16 below the left room, reached through the door at (5,12).
			double smallerroom[] = { 6d, 12d, 8d, 12d, 8d, 16d, 4d, 16d, 4d,12d };
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, smallerroom);
		
		//Left Room
			double leftroom1[] = { 2d, 6.5d, 2d, 4d, 4.5d, 4d };
			// Left room x 2..8, y 4..12, with gaps x 4.5..5.5 on y=4 (top), y 6.5..7.5 on x=2
			// (left), y 4.5..5.5 and 10.5..11.5 on x=8 (cell rooms) and x 4.5..5.5 on y=12 (small
			// room); notop and noleft seal the first two when those sides are closed.
			double notop[] = { 4.5d, 4d, 5.5d,  4d };
			double leftroom2[] = { 5.5d,  4d, 8d, 4d, 8d, 4.5d };
			double leftroom3[] = { 8d, 5.5d, 8d, 10.5d };
			double leftroom4[] = { 8d, 11.5d, 8d, 12d, 5.5d, 12d };
			double leftroom5[] = { 4.5d,12d, 2d, 12d, 2d, 7.5d };
			double noleft[] = { 2d, 7.5d, 2d, 6.5d };

			List<double[]> tl2 = new ArrayList<double[]>();
			tl2.add(leftroom1);
			
			if(top==0) {tl2.add(notop);}
			tl2.add(leftroom2);

			tl2.add(leftroom3);
			tl2.add(leftroom4);
			tl2.add(leftroom5);
			
			if(left==0) {tl2.add(noleft);}
			
			Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, tl2 );
			//Add Simple Doors
			if(top!=0)
				placeFeature(features, sx, sy, rotate, featurelayer, 5d, 4d, 0d, "Battlemat/Door Wood" , "door" );
			// Doors go only into the top and left gaps that stayed open; the three inner doors are
			// always placed.
			if(left!=0)
				placeFeature(features, sx, sy, rotate, featurelayer, 2d, 7d, 90d, "Battlemat/Door Wood" , "door" );
			placeFeature(features, sx, sy, rotate, featurelayer, 5d, 12d, 0d, "Battlemat/Door Wood" , "door" );
			placeFeature(features, sx, sy, rotate, featurelayer, 8d, 5d, 90d, "Battlemat/Door Wood" , "door" );
			placeFeature(features, sx, sy, rotate, featurelayer, 8d, 11d, 90d, "Battlemat/Door Wood" , "door" );
			
			double finishd = r.nextDouble();
			String finish = "Pine";
			if(finishd<0.33d)
				finish = "Walnut";
			else if(finishd<0.66d)
				finish = "Weathered";
			// Two table groups in the left room, at (3,5) and (3,10), sharing the finish drawn
			// just above.
			placeTableAndChairs(features, featurelayer, sx, sy, 3, 5, rotate, finish);
			placeTableAndChairs(features, featurelayer, sx, sy, 3, 10, rotate, finish);
	}

	
	/**
	 * Fills a sectionswide by sectionshigh grid of 20x20 sections from one seed, placing an
	 * entrance and the required types first, then choosing a type, rotation and side flags for
	 * every section and calling its builder.
	 */
	public static void generate(int seed, List<SectionTypes> required, List<SectionTypes> excluded, String wall, String floor, String deluxefloor, Terrain[][] t, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes, int sectionswide, int sectionshigh, MapLayer featurelayer, MapLayer shapelayer)
	{
		// Seeded so that the same seed, lists and grid size rebuild the same map; every random
		// choice made by the builders called below is drawn from r.
		Random r = new Random();
		r.setSeed(seed);
		
		//Required Sections
		SectionTypes[][] requiredsectionsassigned = new SectionTypes[sectionswide][sectionshigh];
		
		// The entrance is placed unless Entrance is among the excluded types; it is assigned
		// before the required list is handled.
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
			// Each coordinate becomes 0 or the last index, so the entrance lands in one of the
			// four corner sections; on a grid one section wide both choices are 0.
			int entrancesectionx = (int) (r.nextDouble()*2);
			int entrancesectiony = (int) (r.nextDouble()*2);
			if(entrancesectionx==1) {entrancesectionx = sectionswide-1;}
			if(entrancesectiony==1) {entrancesectiony = sectionshigh-1;}
			
			requiredsectionsassigned[entrancesectionx][entrancesectiony] = SectionTypes.Entrance;
		}
		
		// Each required type gets a random slot, retried up to 50 times while the slot is taken;
		// after that the last slot drawn is used as it is, replacing whatever was assigned there.
		for(SectionTypes st: required)
		{
			int x = (int) (r.nextDouble()*sectionswide);
			int y = (int) (r.nextDouble()*sectionshigh);
			int count = 0;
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
			// Sides on the map border are closed (0) and inner sides open (2), so two neighbouring
			// sections always agree that their shared edge is open.
			int left = (i==0)?0:2; //Left
			int right = (i==sectionswide-1)?0:2; //Right
			
			for(int j=0;j<sectionshigh;j++)
			{
				int top = (j==0)?0:2; //Top
				int bottom = (j==sectionshigh-1)?0:2; //Bottom

				
				// rotate is 0 to 3 quarter turns and is passed on as rotate*90.
				int rotate = (int)(r.nextDouble()*4);
				//Force rotations for entrance
				boolean entrance = false;
				// Entrance sections are turned so their open local bottom faces the outer edge:
				// for i==0, rotate 1 sends the local bottom midpoint (10,20) to (0,10), the map's
				// left edge; the last column uses 3, the first row 2 and the last row 0. A corner
				// section meets the column test first.
				if(requiredsectionsassigned[i][j]==SectionTypes.Entrance)
				{
					entrance = true;
					if(i==0) {rotate=1;}
					else if(i==sectionswide-1) {rotate=3;}
					else if(j==0) {rotate=2;}
					else if(j==sectionshigh-1) {rotate=0;}
				}
				
				// left and right belong to the column loop, so they are copied before remapping;
				// top and bottom are declared per section and are overwritten in place.
				int leftupdated = left;
				int rightupdated = right;
				
				// Worked case, rotate 1 (90): placeFeature maps the local left midpoint (0,10) to
				// (10,0), the top, so the local left flag takes the world top value; likewise
				// local top takes right, local right takes bottom and local bottom takes left. The
				// 3 and 2 cases follow the same mapping for 270 and 180.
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
				// A random type is drawn for every section even when a required type overrides it,
				// so each section always consumes this draw.
				SectionTypes section = SectionTypes.values()[(int)(r.nextDouble()*SectionTypes.values().length)];
				if(requiredsectionsassigned[i][j]!=null)
				{
					section = (requiredsectionsassigned[i][j]);
				}
				// Redraws while the type is excluded, including a required type that is also
				// excluded; the excluded list must leave at least one type or this loop does not
				// end.
				while(excluded.contains(section))
				{
					section = SectionTypes.values()[(int)(r.nextDouble()*SectionTypes.values().length)];
				}
				
				if(section==SectionTypes.Entrance)
				{
					entrance(r, true, null, shapes, features, notes, featurelayer, shapelayer, wall, floor, new Polygon(), 20*i, 20*j, top, rightupdated, bottom, leftupdated, rotate*90, entrance);
				}
				else if(section==SectionTypes.Prison_Block)
				{
					// Prison blocks use either builder on a coin flip.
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
					// Great_Hall and Throne_Room both use hall, differing only in the furnishing
					// name passed last.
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
					// Every type not matched above goes to randomRooms3.
					randomRooms3( r, true, null, shapes, features, notes, featurelayer, shapelayer, wall, floor, new Polygon(),20*i, 20*j, top, rightupdated, bottom, leftupdated, rotate*90 );
				}
		}
	}
	}
	
	/**
	 * Places a table and six chairs centred on (x,y) in section coordinates, drawing one number
	 * from r for the finish. Vertical example at (12.5,3): chairs at x=13 facing 90 and x=12
	 * facing 270, each at y 2.5, 3 and 3.5, table turned 180. Horizontal example at (15,5): chairs
	 * at y=5.5 facing 180 and y=4.5 facing 0, each at x 14.5, 15 and 15.5, table turned 90.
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
	 * Fills a w by h room at (offsetx, offsety) with barrels and crates along its walls, working
	 * in 2x2 cells; doorways holds room-relative x,y pairs whose cells are left empty. Positions
	 * are relative to the section origin (tilesx, tilesy) and turned by rotate through
	 * placeFeature.
	 */
	public static void makeDungeonStorageRoom(Random r, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes, MapLayer featurelayer, double tilesx, double tilesy, double offsetx, double offsety, double w, double h, int rotate, double... doorways)
	{
			// Cells start every 2 units from the origin, so a 4x4 room has cells at (0,0), (0,2),
			// (2,0) and (2,2) relative to it.
			for(double i=offsetx;i<offsetx+w;i+=2)
			{
				for(double j=offsety;j<offsety+h;j+=2)
				{
					//skip 2x2 cells that contain a doorway point
					boolean doorhere = false;
					for(int k=0;k<doorways.length;k+=2)
					{
						// A doorway counts when it lies inside the cell or on its border, so a
						// point on a shared edge clears both cells. Worked case: a 4x4 room with
						// doorway (4,1) clears only the cell at (2,0), since 2<=4<=4 and 0<=1<=2,
						// while (0,0) fails because 2<4.
						if(i<=doorways[k]+offsetx && (i+2)>=doorways[k]+offsetx && j<=doorways[k+1]+offsety && (j+2)>=doorways[k+1]+offsety)
							doorhere = true;
					}
					if(!doorhere)
					{
						// Each of the three items is a barrel with chance 0.33, otherwise a light
						// or medium crate; they are drawn for every free cell, including inner
						// cells that match no wall below.
						String item1 = "Battlemat/Barrel Wood";
						if(r.nextDouble()>0.33)
							item1 = "Battlemat/Crate "+((r.nextBoolean())?"Light":"Medium");
						String item2 = "Battlemat/Barrel Wood";
						if(r.nextDouble()>0.33)
							item2 = "Battlemat/Crate "+((r.nextBoolean())?"Light":"Medium");
						String item3 = "Battlemat/Barrel Wood";
						if(r.nextDouble()>0.33)
							item3 = "Battlemat/Crate "+((r.nextBoolean())?"Light":"Medium");
						
						// Cells on the west wall get two items in a column plus a third between
						// them 40% of the time; the next three tests do the same for the east,
						// north and south walls, and a corner cell matches two of them.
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

    //furnish bedroom room
    public static void makeDungeonBedroom(Random r, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes, MapLayer featurelayer,
                                          double tilesx, double tilesy, double offsetx, double offsety,
                                          double w, double h, int rotate, double doorx, double doory, double doorrotation) {
        // Furnishes a w by h room at (offsetx, offsety) with a double bed, desk, chair, bookcases
        // and either a table or crates, arranged away from the door at (doorx, doory) relative to
        // the origin; a negative doorrotation means the caller already placed the door.
        if(doorrotation >= 0) {
            placeFeature(features, tilesx, tilesy, rotate, featurelayer, offsetx + doorx, offsety + doory, doorrotation, "Battlemat/Door Wood", "door");
        }

            //red, blue or plain bedding
            String funriturecolor = "";
            // Bedding colour Red, Blue or none and wood finish each take about a third; the colour
            // string carries its own leading space so the plain case joins cleanly.
            double funriturecolord = r.nextDouble();
            if      (funriturecolord < 0.33) { funriturecolor = " Red"; }
            else if (funriturecolord < 0.66) { funriturecolor = " Blue"; }
            double finishd = r.nextDouble();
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

            // Worked cases for a 4x4 room: door (0,1) is west and upper, so desk and chair move
            // down to y=3.1; door (4,1) is east and upper, so the bed moves to (1,3.1) turned 180
            // and the bookcase to (1.2,0.3); door (4,3) is east and lower, so crates, table and
            // chairs move to the west side.
            if(doorx < w/2) {
                if(doory < h/2) {
                    desky = h - 0.9;
                    chairy = h - 0.9;
                } else if (doory > h) {
                    // A door point beyond the room's bottom keeps the default layout and writes
                    // the values to standard error; a west door in the lower half, up to h, also
                    // keeps the default.
                    System.err.println("1 doorx,doory:" + doorx + "," + doory + " w,h:" + w + "," + h);
                }
            }
            else {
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
            if(r.nextBoolean()) {//rug
                // Half the rooms get a square rug centred in the room, width 200 to 380 with h -1,
                // turned with the bed.
                double rugsize = 200 + r.nextDouble()*180;
                placeFeature(features, tilesx, tilesy, rotate, featurelayer, offsetx + w/2,
                        offsety + h/2, rugsize, -1.0, bedrotate, "Battlemat/Rug Square", "rug");
            }
            placeFeature(features, tilesx, tilesy, rotate, featurelayer, offsetx + bedx, offsety + bedy, bedrotate, "Battlemat/Bed Double" + funriturecolor + " " + finish, "bed");
            placeFeature(features, tilesx, tilesy, rotate, featurelayer, offsetx + chairx, offsety + chairy, chairrotate, "Battlemat/Chair " + finish, "chair");
            placeFeature(features, tilesx, tilesy, rotate, featurelayer, offsetx + deskx, offsety + desky, deskrotate, "Battlemat/Desk " + finish, "desk");
            placeFeature(features, tilesx, tilesy, rotate, featurelayer, offsetx + bookcasex, offsety + bookcasey, bookcaserotate, "Battlemat/Bookcase " + finish, "bookcase");
            // A second bookcase on the east wall on a coin flip.
            if(r.nextBoolean()) { //2nd bookcase
                placeFeature(features, tilesx, tilesy, rotate, featurelayer, offsetx + bookcase2x, offsety + bookcase2y, bookcase2rotate, "Battlemat/Bookcase " + finish, "bookcase");
            }
            // otherfeature below 0.5 adds a table with two chairs, 0.5 to 0.75 two medium crates,
            // and otherwise nothing.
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
        // Places a table at (x,y) with three chairs on each long side, 0.6 apart along x and 0.5
        // above or below; the north row faces 0 and the south row 180. Draws nothing from a
        // Random; the finish comes from the caller.
        placeFeature(features, sx, sy, rotate, featurelayer, x + .6, y - .5, 0.0, "Battlemat/Chair " + finish, "chair");
        placeFeature(features, sx, sy, rotate, featurelayer, x   , y - .5, 0.0, "Battlemat/Chair " + finish, "chair");
        placeFeature(features, sx, sy, rotate, featurelayer, x - .6, y - .5, 0.0, "Battlemat/Chair " + finish, "chair");

        placeFeature(features, sx, sy, rotate, featurelayer, x + .6, y + .5, 180.0, "Battlemat/Chair " + finish, "chair");
        placeFeature(features, sx, sy, rotate, featurelayer, x   , y + .5, 180.0, "Battlemat/Chair " + finish, "chair");
        placeFeature(features, sx, sy, rotate, featurelayer, x - .6, y + .5, 180.0, "Battlemat/Chair " + finish, "chair");

        placeFeature(features, sx, sy, rotate, featurelayer, x, y, 0.0, "Battlemat/Table Rectangle " + finish, "table");
    }

    /**
     * Builds one rectangular room at (sx, sy) of size w by h in grid units, marks it in usedtiles,
     * notes its size, then walls each side with doorways: the entrance side matching entrance.type
     * plus random exits that are appended to exits for later corridors.
     */
    private static void makeDungeonRoomOrCorridor(Random r, boolean starting, BattlematDataExitInfo entrance,
                                                  List<MapShape> shapes, List<Feature> features, HashSet<Note> notes, MapLayer featurelayer,
                                                  MapLayer shapelayer, boolean[][] usedtiles, List<BattlematDataExitInfo> exits,
                                                  Polygon p, double sx, double sy, int w, int h, double offsetx, double offsety) {
        // ex and ey are the far edges in grid units; positions are multiplied by 300 when shapes
        // and features are made.
        double ex = sx + w;
        double ey = sy + h;

        // Fails without drawing anything when any covered tile is used or outside usedtiles.
        boolean success = makeDungeonRoomShape(shapes, usedtiles, p, sx, sy, ex, ey, shapelayer);

        //note with the room size at the center point
        Note n = new Note(ViewLevel.BATTLEMAT, (sx + w/2.0) * 300.0, (sy + h/2.0) * 300.0);
        // The note sits at the room centre and its title is the size, such as "4,6".
        n.setTitle(w + "," + h);
        notes.add(n);

        // On failure the feature whose battlemat location equals the entrance point is removed and
        // nothing else is added.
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
        // A starting room rerolls all four counts until they total at least 3. Each side allows 0
        // to 1, 0 to 2 or 0 to 3 exits as its length is up to 4, up to 8 or larger.
        if(starting) {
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
        // The entrance side follows type modulo 12: 9 east, 6 north, 0 south, 3 west; it gets type
        // 0.0, which makes a doorway in the wall with no door feature.
        if(entrance!= null && entrance.type % 12 == 9) {
            BattlematDataExitInfo exit = new BattlematDataExitInfo(ex, sy + offsety, 0.0, -1.0, -1.0);
            corridorsanddirectionseast.add(exit);
        }
        for(int i=0; i < exitseast; i++) {
            // Doorways fall on half-unit steps inside the side. Worked case h=4: (h*2-1)=7, so
            // floor(7*u) is 0..6, plus 1 gives 1..7, halved gives sy+0.5 up to sy+3.5.
            double doorway1 = sy + (((int)( (h * 2 - 1) * r.nextDouble())) + 1)/2.0;
            int maxwidth = -1;
            // A doorway at either end gets maxwidth 1, as a corridor there can only be 1 wide.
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
            // New exits carry type 12 north, 18 south, 15 east and 21 west, each 12 or more, so
            // the wall builders also add a door for them.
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

    /**
     * Adds a rectangular room polygon from (sx, sy) to (ex, ey) as the bottom-most shape and marks
     * its tiles used, or returns false without changes when any tile is used or out of range.
     */
    private static boolean makeDungeonRoomShape(List<MapShape> shapes, boolean[][] usedtiles, Polygon p, double sx, double sy, double ex, double ey, MapLayer shapesML) {
        //check if any usedtiles in rectangle are true
        int minx = (int)Math.min(sx,ex);
        // Adding 0.5 before truncating rounds a half-unit far edge up: sx=2, ex=5.5 covers tiles 2
        // to 5, while ex=5 covers 2 to 4.
        int maxx = (int)Math.max(sx + 0.5, ex + 0.5);
        int miny = (int)Math.min(sy,ey);
        int maxy = (int)Math.max(sy + 0.5, ey + 0.5);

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
        // Inserted at index 0 so the room floor sits under everything already in shapes.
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
        // Draws one wall on x from sy to ey as a path broken by a 1-unit gap at each entry's y;
        // entries with non-negative type are also recorded in exits, and those of 12 or more get a
        // door turned 90. Always returns true.
        Path wallPath = new Path();
        wallPath.getElements().add(new MoveTo(x * 300.0, sy * 300.0));

        TreeMap<Double,Double> sortedcorridorsanddirections = new TreeMap<>();
        for(BattlematDataExitInfo entry: corridorsanddirections) {
            sortedcorridorsanddirections.put(entry.y, entry.type);
        }
        for(Double entry: sortedcorridorsanddirections.keySet()) {
            Double val = sortedcorridorsanddirections.get(entry);
            wallPath.getElements().add(new LineTo(x * 300.0, (entry - 0.5) * 300.0 ));

            if(val >= 0) {
                double maxwidth = Math.min(entry - sy, ey - entry);
                exits.add(new BattlematDataExitInfo(x, entry, val, maxwidth, -1.0));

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
        wallPath.setStrokeWidth(0.22);
        wallShape.setStrokeTexture(TextureType.ALL_TEXTURES.get("Rock Dark"));
        //set the path's stroke directly as well
        ImagePattern newtexture = new ImagePattern(TextureType.ALL_TEXTURES.get("Rock Dark").getIcon(), 0, 0, 50, 25, false);
        wallPath.setStroke(newtexture);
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
            wallPath.getElements().add(new LineTo((entry - 0.5) * 300.0, y * 300.0));
            if(val >= 0) {
                double maxwidth = Math.min(entry - sx, ex - entry);
                exits.add(new BattlematDataExitInfo(entry, y, val, maxwidth, -1.0));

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

    private static void makeDungeonMorphPrison1(List<MapShape> shapes, MapLayer shapelayer, MapLayer featurelayer,
                                                List<Feature> features, boolean connectTop, boolean connectRight, boolean connectBottom,
                                                boolean connectLeft, int offsetx, int offsety) {
        String floor = "Cobblestone Light";
        String wall = "Rock Dark";

        makeDungeonTopLeftElbow(shapes, shapelayer, connectTop, connectLeft, offsetx, offsety, wall, floor);

        makeDungeonTopRightElbow(shapes, shapelayer, connectTop, connectRight, offsetx, offsety, wall, floor);

        makeDungeonBottomRightElbow(shapes, shapelayer, connectBottom, connectRight, offsetx, offsety, wall, floor);

        makeDungeonBottomLeftElbow(shapes, shapelayer, connectBottom, connectLeft, offsetx, offsety, wall, floor);

        //Center room
        BattlematDataGenerator.makeRoom(shapes, new Polygon(), 4+ offsetx, 6+ offsety, 16+ offsetx, 14+ offsety, wall, floor, shapelayer, "room");


        //Top room
        if (connectTop || connectLeft || connectRight) {
            int toproomsize = 2 * ((int) (Math.random() * 3) + 1);

            BattlematDataGenerator.makeRoom(shapes, new Polygon(), 6+ offsetx, 6- toproomsize+ offsety, 14+ offsetx, 6+ offsety, wall, floor, shapelayer, "room");

            if(connectLeft) {
                Feature door = new Feature( "Battlemat/Door Wood", false,false,false,false, null, 90.0, null, -1.0, -1.0, false, false, null, "door", false,false,false,false, featurelayer);
                door.setLocation(ViewLevel.BATTLEMAT, new Point2D((offsetx + 6)*300,(offsety + 5)*300));
                features.add(door);
            }
            if(connectRight) {
                Feature door = new Feature( "Battlemat/Door Wood", false,false,false,false, null, 90.0, null, -1.0, -1.0, false, false, null, "door", false,false,false,false, featurelayer);
                door.setLocation(ViewLevel.BATTLEMAT, new Point2D((offsetx + 14)*300,(offsety + 5)*300));
                features.add(door);
            }

            Feature door = new Feature( "Battlemat/Door Wood", false,false,false,false, null, 0.0, null, -1.0, -1.0, false, false, null, "door", false,false,false,false, featurelayer);
            door.setLocation(ViewLevel.BATTLEMAT, new Point2D((offsetx + 10)*300,(offsety + 6)*300));
            features.add(door);
        }

        //Bottom rooms
        if (connectBottom) {
            double r = Math.random();
            double s = Math.random();
            if (r < .50) {
                BattlematDataGenerator.makeRoom(shapes, new Polygon(), 6+ offsetx, 14+ offsety, 12+ offsetx, 20+ offsety, wall, floor, shapelayer, "room");


                Feature door = new Feature( "Battlemat/Door Wood", false,false,false,false, null, 90.0, null, -1.0, -1.0, false, false, null, "door", false,false,false,false, featurelayer);
                door.setLocation(ViewLevel.BATTLEMAT, new Point2D((offsetx + 6)*300,(offsety + 19)*300));
                features.add(door);
            }
            if (s < .50) {
                BattlematDataGenerator.makeRoom(shapes, new Polygon(), 12+ offsetx, 14+ offsety, 14+ offsetx, 16+ offsety, wall, floor, shapelayer, "room");


                Feature door = new Feature( "Battlemat/Door Wood", false,false,false,false, null, 90.0, null, -1.0, -1.0, false, false, null, "door", false,false,false,false, featurelayer);
                door.setLocation(ViewLevel.BATTLEMAT, new Point2D((offsetx + 14)*300,(offsety + 15)*300));
                features.add(door);
            }

            if (r < .30 && s < .30) {
                Feature door = new Feature( "Battlemat/Door Wood", false,false,false,false, null, 90.0, null, -1.0, -1.0, false, false, null, "door", false,false,false,false, featurelayer);
                door.setLocation(ViewLevel.BATTLEMAT, new Point2D((offsetx + 12)*300,(offsety + 15)*300));
                features.add(door);
            }

        }
    }

    private static void makeDungeonTopLeftElbow(List<MapShape> shapes, MapLayer shapelayer, boolean connectTop,
                                                boolean connectLeft, int offsetx, int offsety, String wall, String floor) {
        if (connectTop) {
            if (connectLeft) {

                double[] wall1 = {0+offsetx,4+offsety, 4+offsetx,4+offsety, 4+offsetx,0+offsety};
                double[] wall2 = {6+offsetx,0+offsety, 6+offsetx,6+offsety, 0+offsetx,6+offsety};
                Corridor.makeCorridor(shapes, wall, floor, shapelayer, wall1, wall2);
            } else {

                double[] wall1 = {4+offsetx,0+offsety, 4+offsetx,6+offsety, 6+offsetx,6+offsety, 6+offsetx,0+offsety};
                Corridor.makeCorridor(shapes, wall, floor, shapelayer, new double[][]{ wall1 } );
            }
        } else if (connectLeft) {

            double[] wall1 = {0+offsetx,4+offsety, 6+offsetx,4+offsety, 6+offsetx,6+offsety, 0+offsetx,6+offsety};
            Corridor.makeCorridor(shapes, wall, floor, shapelayer, new double[][]{ wall1 } );
        }
    }

    private static void makeDungeonTopRightElbow(List<MapShape> shapes, MapLayer shapelayer, boolean connectTop,
                                                 boolean connectRight, int offsetx, int offsety, String wall, String floor) {
        if (connectTop) {
            if (connectRight) {
                double[] wall1 = {16+offsetx,0+offsety, 16+offsetx,4+offsety, 20+offsetx,4+offsety};
                double[] wall2 = {20+offsetx,6+offsety, 14+offsetx,6+offsety, 14+offsetx,0+offsety};
                Corridor.makeCorridor(shapes, wall, floor, shapelayer, wall1, wall2);
            } else {
                double[] wall1 = {14+offsetx,0+offsety, 14+offsetx,6+offsety, 16+offsetx,6+offsety, 16+offsetx,0+offsety};
                Corridor.makeCorridor(shapes, wall, floor, shapelayer, new double[][]{ wall1 } );
            }
        } else if (connectRight) {

            double[] wall1 = {20+offsetx,4+offsety, 14+offsetx,4+offsety, 14+offsetx,6+offsety, 20+offsetx,6+offsety};
            Corridor.makeCorridor(shapes, wall, floor, shapelayer, new double[][]{ wall1 } );
        }
    }

    private static void makeDungeonBottomRightElbow(List<MapShape> shapes, MapLayer shapelayer,
                                                    boolean connectBottom, boolean connectRight, int offsetx, int offsety, String wall, String floor) {
        if (connectBottom) {
            if (connectRight) {
                double[] wall1 = {14+offsetx,20+offsety, 14+offsetx,14+offsety, 20+offsetx,14+offsety};
                double[] wall2 = {20+offsetx,16+offsety, 16+offsetx,16+offsety, 16+offsetx,20+offsety};
                Corridor.makeCorridor(shapes, wall, floor, shapelayer, wall1, wall2);
            } else {

                double[] wall1 = {14+offsetx,20+offsety, 14+offsetx,14+offsety, 16+offsetx,14+offsety, 16+offsetx,20+offsety};
                Corridor.makeCorridor(shapes, wall, floor, shapelayer, new double[][]{ wall1 } );
            }
        } else if (connectRight) {

            double[] wall1 = {20+offsetx,14+offsety, 14+offsetx,14+offsety, 14+offsetx,16+offsety, 20+offsetx,16+offsety};
            Corridor.makeCorridor(shapes, wall, floor, shapelayer, new double[][]{ wall1 } );
        }
    }

    private static void makeDungeonBottomLeftElbow(List<MapShape> shapes, MapLayer shapelayer,
                                                   boolean connectBottom, boolean connectLeft, int offsetx, int offsety, String wall, String floor) {
        if (connectBottom) {
            if (connectLeft) {
                double[] wall1 = {0+offsetx,14+offsety, 6+offsetx,14+offsety, 6+offsetx,20+offsety};
                double[] wall2 = {4+offsetx,20+offsety, 4+offsetx,16+offsety, 0+offsetx,16+offsety};
                Corridor.makeCorridor(shapes, wall, floor, shapelayer, wall1, wall2);
            } else {
                double[] wall1 = {4+offsetx,20+offsety, 4 +offsetx,14+offsety, 6+offsetx,14+offsety, 6+offsetx,20+offsety};
                Corridor.makeCorridor(shapes, wall, floor, shapelayer, new double[][]{ wall1 } );
            }
        } else if (connectLeft) {

            double[] wall1 = {0+offsetx,14+offsety, 6+offsetx,14+offsety, 6+offsetx,16+offsety, 0+offsetx,16+offsety};
            Corridor.makeCorridor(shapes, wall, floor, shapelayer, new double[][]{ wall1 } );
        }
    }


    //Creates "Morph" shaped dungeon drawings
    public static void generateDungeonMorphs( Terrain[][] t, List<MapShape> shapes, List<Feature> features,List<MapLabel> maplabels,int tileswide,int tileshigh, boolean connect, MapLayer featurelayer, MapLayer labelml, MapLayer shapelayer) {
        boolean[][] doorways = new boolean[t.length - 1][t[0].length - 1];
        boolean[][] checkoverlaps = new boolean[t.length * 2][t[0].length * 2];

        String floor = "Cobblestone Light";
        String wall = "Rock Dark";

        int y = (int) (Math.random() * t[0].length / 2) + t[0].length / 4 - 5;

        //Fill the map with 10x10 morph tiles, each connected to its neighbours
        for (int i = 0; i < t.length; i += 10) {
            for (int j = 0; j < t[i].length; j += 10) {
                //Morph tiles
                double rnd = Math.random();
                if (rnd < .333) {
                    makeMiniMorph001(shapes, shapelayer, featurelayer, features, j > 0, i < t.length - 10, j < t[i].length - 10, i > 0, i, j);
                } else if (rnd < .666) {
                    makeMiniMorph002(shapes, shapelayer, featurelayer, features, j > 0, i < t.length - 10, j < t[i].length - 10, i > 0, i, j);
                } else {
                    makeMiniMorph003(shapes, shapelayer, featurelayer, features, j > 0, i < t.length - 10, j < t[i].length - 10, i > 0, i, j);
                }
            }
        }
    }

    public static void makeMiniMorph001(List<MapShape> shapes, MapLayer shapelayer, MapLayer featurelayer, List<Feature> features, boolean connectTop, boolean connectRight, boolean connectBottom, boolean connectLeft, int offsetx, int offsety) {
        String floor = "Cobblestone Light";
        String wall = "Rock Dark";

        if (Math.random() < .5) {
            List<double[]> walls = new ArrayList<>();
            double[] wall1 = {offsetx, 4 + offsety, 4 + offsetx, offsety};
            walls.add(wall1);
            if (!connectTop) {
                double[] wall1b = {4 + offsetx, offsety, 6 + offsetx, offsety};  //DOORWAY
                walls.add(wall1b);
            }
            double[] wall2 = {6 + offsetx, offsety, 10 + offsetx, 4 + offsety};
            walls.add(wall2);
            if (!connectRight) {
                double[] wall1b = {10 + offsetx, 4 + offsety, 10 + offsetx, 6 + offsety}; //DOORWAY
                walls.add(wall1b);
            }
            double[] wall3 = {10 + offsetx, 6 + offsety, 6 + offsetx, 10 + offsety};
            walls.add(wall3);
            if (!connectBottom) {
                double[] wall1b = {6 + offsetx, 10 + offsety, 4 + offsetx, 10 + offsety}; //DOORWAY
                walls.add(wall1b);
            }
            double[] wall4 = {4 + offsetx, 10 + offsety, offsetx, 6 + offsety};
            walls.add(wall4);
            if (!connectLeft) {
                double[] wall1b = {offsetx, 6 + offsety, offsetx, 4 + offsety}; //DOORWAY
                walls.add(wall1b);
            }


            Corridor.makeCorridor(shapes, wall, floor, shapelayer, walls);

        } else {
            //MAKE ROOM

            Polygon p = new Polygon();
            p.getPoints().add(offsetx * 300.0);
            p.getPoints().add((4 + offsety) * 300.0);

            p.getPoints().add((4 + offsetx) * 300.0);
            p.getPoints().add(offsety * 300.0);

            p.getPoints().add((6 + offsetx) * 300.0);
            p.getPoints().add((offsety) * 300.0);

            p.getPoints().add((10 + offsetx) * 300.0);
            p.getPoints().add((4 + offsety) * 300.0);

            p.getPoints().add((10 + offsetx) * 300.0);
            p.getPoints().add((6 + offsety) * 300.0);

            p.getPoints().add((6 + offsetx) * 300.0);
            p.getPoints().add((10 + offsety) * 300.0);

            p.getPoints().add((4 + offsetx) * 300.0);
            p.getPoints().add((10 + offsety) * 300.0);

            p.getPoints().add((offsetx) * 300.0);
            p.getPoints().add((6 + offsety) * 300.0);


            MapShape ms = BattlematDataGenerator.makeRoom(p, wall, floor, shapelayer, "room");

            shapes.add(ms);

            if (connectTop) {
                addDoor(featurelayer, features,5+offsetx, offsety, 0);
            }
            if (connectBottom) {
                addDoor(featurelayer, features,5+offsetx, 10+offsety, 0);
            }
            if (connectLeft) {
                addDoor(featurelayer, features,offsetx, 5+offsety, 90);
            }
            if (connectRight) {
                addDoor(featurelayer, features,10+offsetx, 5+offsety, 90);
            }
        }
    }

    private static void makeMiniMorph002(List<MapShape> shapes, MapLayer shapelayer, MapLayer featurelayer, List<Feature> features, boolean connectTop, boolean connectRight, boolean connectBottom, boolean connectLeft, int offsetx, int offsety) {
        String floor = "Cobblestone Light";
        String wall = "Rock Dark";

        List<double[]> walls = new ArrayList<>();
        if (connectTop) {
            double[] wall1 = {4 + offsetx, 4 + offsety, 4 + offsetx, 0 + offsety};
            double[] wall2 = {6 + offsetx, 0 + offsety, 6 + offsetx, 4 + offsety};
            walls.add(wall1);
            walls.add(wall2);
        } else {
            double[] wall1 = {4 + offsetx, 4 + offsety, 6 + offsetx, 4 + offsety};//DOORWAY
            walls.add(wall1);
        }

        if (connectRight) {
            double[] wall1 = {6 + offsetx, 4 + offsety, 10 + offsetx, 4 + offsety};
            double[] wall2 = {10 + offsetx, 6 + offsety, 6 + offsetx, 6 + offsety};
            walls.add(wall1);
            walls.add(wall2);
        } else {
            double[] wall2 = {6 + offsetx, 4 + offsety, 6 + offsetx, 6 + offsety};
            walls.add(wall2);
        }

        if (connectBottom) {
            double[] wall3 = {6 + offsetx, 6 + offsety, 6 + offsetx, 10 + offsety};
            double[] wall4 = {4 + offsetx, 10 + offsety, 4 + offsetx, 6 + offsety};
            walls.add(wall3);
            walls.add(wall4);
        } else {
            double[] wall3 = {6 + offsetx, 6 + offsety, 4 + offsetx, 6 + offsety};
            walls.add(wall3);
        }

        if (connectLeft) {
            double[] wall3 = {4 + offsetx, 6 + offsety, 0 + offsetx, 6 + offsety};
            double[] wall4 = {0 + offsetx, 4 + offsety, 4 + offsetx, 4 + offsety};
            walls.add(wall3);
            walls.add(wall4);
        } else {
            double[] wall4 = {4 + offsetx, 6 + offsety, 4 + offsetx, 4 + offsety};
            walls.add(wall4);
        }


        Corridor.makeCorridor(shapes, wall, floor, shapelayer, walls);
    }

    private static void makeMiniMorph003(List<MapShape> shapes, MapLayer shapelayer, MapLayer featurelayer, List<Feature> features, boolean connectTop, boolean connectRight, boolean connectBottom, boolean connectLeft,
                                         int offsetx, int offsety) {
        String floor = "Cobblestone Light";
        String wall = "Rock Dark";

        if (connectTop) {
            List<double[]> walls = new ArrayList<>();
            double[] wall1 = {4 + offsetx, 0 + offsety, 4 + offsetx, 4 + offsety, 10 + offsetx, 4 + offsety, 10 + offsetx, 0 + offsety, 6 + offsetx, 0+ offsety};
            double[] wall2 = {4 + offsetx, 0 + offsety, 4 + offsetx, 4 + offsety, 8 + offsetx, 4 + offsety, 8 + offsetx, 0 + offsety, 6 + offsetx, 0+ offsety};

            if (Math.random() < .5)
                walls.add(wall1);
            else walls.add(wall2);

            Corridor.makeCorridor(shapes, wall, floor, shapelayer, walls);
        }

        if (connectRight) {
            List<double[]> walls = new ArrayList<>();
            double[] wall1 = {10 + offsetx, 4 + offsety, 6 + offsetx, 4 + offsety, 6 + offsetx, 10 + offsety, 10 + offsetx, 10 + offsety, 10 + offsetx, 6 + offsety};
            double[] wall2 = {10 + offsetx, 4 + offsety, 6 + offsetx, 4 + offsety, 6 + offsetx, 8 + offsety, 10 + offsetx, 8 + offsety, 10 + offsetx, 6 + offsety};

            if (Math.random() < .5)
                walls.add(wall1);
            else walls.add(wall2);

            Corridor.makeCorridor(shapes, wall, floor, shapelayer, walls);
        }

        if (connectBottom) {
            List<double[]> walls = new ArrayList<>();
            double[] wall1 = {4 + offsetx, 10 + offsety, 0 + offsetx, 10 + offsety, 0 + offsetx, 6 + offsety, 6 + offsetx, 6 + offsety, 6 + offsetx, 10 + offsety};
            double[] wall2 = {4 + offsetx, 10 + offsety, 2 + offsetx, 10 + offsety, 2 + offsetx, 6 + offsety, 6 + offsetx, 6 + offsety, 6 + offsetx, 10 + offsety};

            if (Math.random() < .5)
                walls.add(wall1);
            else walls.add(wall2);

            Corridor.makeCorridor(shapes, wall, floor, shapelayer, walls);
        }

        if (connectLeft) {
            List<double[]> walls = new ArrayList<>();
            double[] wall1 = {0 + offsetx, 4 + offsety, 0 + offsetx, 0 + offsety, 4 + offsetx, 0 + offsety, 4 + offsetx, 6 + offsety, 0 + offsetx, 6 + offsety};
            double[] wall2 = {0 + offsetx, 4 + offsety, 0 + offsetx, 2 + offsety, 4 + offsetx, 2 + offsety, 4 + offsetx, 6 + offsety, 0 + offsetx, 6 + offsety};

            if (Math.random() < .5)
                walls.add(wall1);
            else walls.add(wall2);

            Corridor.makeCorridor(shapes, wall, floor, shapelayer, walls);
        }


        if (connectTop && connectRight) {
            addDoor(featurelayer, features,7+offsetx, 4+offsety, 0);
        }


        if (connectTop && connectLeft) {
            addDoor(featurelayer, features,4+offsetx, 3+offsety, 90);
        }


        if (connectBottom && connectRight) {
            addDoor(featurelayer, features,6+offsetx, 7+offsety, 90);
        }


        if (connectBottom && connectLeft) {
            addDoor(featurelayer, features,3+offsetx, 6+offsety, 0);

        }
    }


    //Places a feature at room coordinates, rotated with the room
    public static void placeFeature(List<Feature> features, double offsetx, double offsety, int roomrotation, MapLayer featurelayer, double x, double y, double rotation,
                                    String name, String tag) {

        placeFeature(features, offsetx, offsety, roomrotation, featurelayer, x, y, -1, -1, rotation, name, tag);
    }
    public static void placeFeature(List<Feature> features, double offsetx, double offsety, int roomrotation, MapLayer featurelayer, double x, double y,
                                    double w, double h,
                                    double rotation, String name, String tag) {

        //Rotate the coordinates within the 20x20 room and turn the feature with it
        if (roomrotation == 90) {
            double temp = x;
            x = 20 - y;
            y = temp;
            rotation += 90;
        } else if (roomrotation == 180) {
            x = 20 - x;
            y = 20 - y;
            rotation += 180;
        } else if (roomrotation == 270) {
            double temp = x;
            x = y;
            y = 20 - temp;
            rotation += 270;
        }

        Feature maindoor = new Feature(name, false, false, false, false, null, rotation, null, w, h, null, tag, false, false, false, false, featurelayer);
        maindoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((offsetx + x) * 300, (offsety + y) * 300));
        features.add(maindoor);
    }
    static void addDungeonDoor(List<Feature> features, int wall, int x, int y, MapLayer ml)
    {
        Feature door = new Feature("Battlemat/Door Wood", false, false, false, false, null,(wall == 1 || wall == 3) ? 90:0, null, -1, -1, false, false, null, "door", false, false, false, false, ml);
        if(wall == 1 || wall == 3){
            door.setLocation(ViewLevel.BATTLEMAT, new Point2D(((double)x*300), ((double)y + 0.5)*300.0));
        }else{
            door.setLocation(ViewLevel.BATTLEMAT, new Point2D(((double)x + 0.5)*300.0, ((double)y)*300));
        }
        features.add(door);
    }
    
    
    static int makeDungeonRoomNew(List<MapShape> shapes, boolean[][] grid, int w, int h, int x1, int y1, MapLayer aboveTerrainML)
    {
        if(x1 + w >= grid.length || y1 + h >= grid[0].length || x1 < 0 || y1 < 0) {
            return 0;
        }

        for (int i = x1; i < x1 + w; i++)
        {
            for (int j = y1; j < y1 + h; j++)
            {
                if (grid[i][j] == true)
                {
                    return 0;
                }
            }
        }
        
        Polygon p = new Polygon();
        
        p.getPoints().addAll(new Double[]{
                (x1) * 300.0, (y1) * 300.0,
                (x1 + w) * 300.0, (y1) * 300.0,
                (x1 + w) * 300.0, (y1 + h) * 300.0,
                (x1) * 300.0, (y1 + h) * 300.0
        });
        MapShape ms = new MapShape(ViewLevel.BATTLEMAT, ViewLevel.BATTLEMAT, p, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false, "room", 0, 0, 0, 0, true, true, true, true, aboveTerrainML);
        
        p.setStrokeWidth(.1);
        ms.setStrokeTexture(TextureType.ALL_TEXTURES.get("Rock Dark"));
        ImagePattern stroketexture = new ImagePattern(TextureType.ALL_TEXTURES.get("Rock Dark").getIcon(), 0, 0, 50, 25, false);
        p.setStroke(stroketexture);
        
        ms.setFillTexture(TextureType.ALL_TEXTURES.get("Cobblestone Light"));
        ImagePattern filltexture = new ImagePattern(TextureType.ALL_TEXTURES.get("Cobblestone Light").getIcon(), 0, 0, 50, 25, false);
        
        p.setFill(filltexture);
        
        shapes.add(ms);
        
        int count = 0;
        for (int i = x1; i < x1 + w; i++)
        {
            for (int j = y1; j < y1 + h; j++)
            {
                grid[i][j] = true;
                count++;
            }
        }
        
        return count;
    }
    
    static boolean generateDungeonCheckForClearArea(Terrain[][] t, int roomwidth, int roomheight, int x, int y)
    {
        for (int j = x; j < x + roomwidth; j++) {
            for (int k = y; k < y + roomheight; k++) {
                if (j >= 0 && j < t.length && k >= 0 && k < t[j].length) {
                    Terrain existing = t[j][k];

                    if ("Floor/Stone Light".equals(existing.getTypeName())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static void generateDungeonX(Terrain[][] t, List<MapShape> shapes, List<Feature> features, int roompercent, boolean connect, MapLayer shapelayer){
        if(roompercent < 1){
            roompercent = 1;
        }
        if(roompercent > 90){
            roompercent = 90;
        }
        
        int roomsquares = (t.length * t[0].length) * roompercent / 100;
        
        int roomwidth;
        int roomheight;
        int x;
        int y;
        
        int prevx = -1;
        int prevy = -1;
        int prevw = -1;
        int prevh = -1;

        int roomcount = 0;
        for (int i = 0; i < (roomsquares); i++) {
            roomwidth = (int)(Math.random() * 6) + 1;
            roomheight = (int)(Math.random() * 6) + 1;
            if (roomwidth == 1 && roomheight != 1) {
                roomwidth = 2;
            }
            if (roomheight == 1 && roomwidth != 1) {
                roomheight = 2;
            }
            x = (int)(Math.random() * ((t.length - roomwidth) + 1));
            y = (int)(Math.random() * ((t[0].length - roomheight) + 1));
            
            boolean clear = generateDungeonCheckForClearArea(t, roomwidth, roomheight, x, y);

            if(!clear){
                i--;
            } else {
                i += (roomwidth * roomheight) - 1; // -1 because for loop will ++ too
                BattlematDataGenerator.makeRoom(shapes, new Polygon(), x, y, x+roomwidth, y+roomheight, "Cobblestone Dark", "Cobblestone Light", shapelayer, "room");
                for (int j = x; j < x + roomwidth; j++) {
                    for (int k = y; k < y + roomheight; k++) {
                        if (j >= 0 && j < t.length && k >= 0 && k < t[j].length) {
                            t[j][k] = new Terrain("Floor/Stone Light", false);
                        }
                    }
                }

                roomcount++;
            }
        }
        
        if(connect){
            List<Set<MapShape>> connectedroomgroups = new ArrayList<>();
            List<MapShape> unconnectedrooms = new ArrayList<>(shapes);
            List<MapShape> allrooms = new ArrayList<>(shapes);
            
            while(unconnectedrooms.size() > 0){
                MapShape roomtoconnect = unconnectedrooms.remove(0);
                unconnectedrooms = new ArrayList<>();
                Polygon roomtoconnectpoly = (Polygon) roomtoconnect.getShape();
                
                double roomtoconnectpolyleft = roomtoconnectpoly.getPoints().get(0); 
                double roomtoconnectpolytop = roomtoconnectpoly.getPoints().get(1);
                double roomtoconnectpolyright = roomtoconnectpoly.getPoints().get(4); 
                double roomtoconnectpolybottom = roomtoconnectpoly.getPoints().get(5); 
                
                MapShape otherroom = allrooms.get((int) (Math.random() * allrooms.size()));
                
                while(otherroom == roomtoconnect){
                    otherroom = allrooms.get((int) (Math.random() * allrooms.size()));
                }
                Polygon otherroompoly = (Polygon) otherroom.getShape();
                
                double otherroompolyleft = otherroompoly.getPoints().get(0);
                double otherroompolytop = otherroompoly.getPoints().get(1);
                double otherroompolyright = otherroompoly.getPoints().get(4);
                double otherroompolybottom = otherroompoly.getPoints().get(5);
                
                double y1;
                double y2;
                if(otherroompolytop > roomtoconnectpolybottom){
                    y1 = roomtoconnectpolybottom;
                    y2 = otherroompolytop;
                }else if(otherroompolybottom < roomtoconnectpolytop){
                    y1 = otherroompolybottom;
                    y2 = roomtoconnectpolytop;
                }else{
                    y1 = Math.min(otherroompolytop, roomtoconnectpolytop);
                    y2 = y1;
                }
                
                double x1;
                double x2;
                if(otherroompolyleft > roomtoconnectpolyright){
                    x1 = roomtoconnectpolyright;
                    x2 = otherroompolyleft;
                }else if(otherroompolyright < roomtoconnectpolyleft){
                    x1 = otherroompolyright;
                    x2 = roomtoconnectpolyleft;
                }else{
                    x1 = Math.min(otherroompolyleft, roomtoconnectpolyleft);
                    x2 = x1;
                }

                boolean connected = false;

                for(double i = x1; i < x2; i+=300.0){
                    Polygon corridor = new Polygon(new double[]{x1 -1, y1 -1, i+300.0+1, y1+300.0+1});
                    for(MapShape room:allrooms){
                        if(room == roomtoconnect){
                            System.out.println("no connect:" + room.getShape());
                            continue;
                        }

                        if(Shape.intersect(corridor, room.getShape()) != null){
                            connected = true;
                            
                            corridor = new Polygon(new double[]{x1, y1, i+300.0, y1, i+300.0, y1+300.0, x1, y1+300.0});
                            
                            boolean roomisingroup = false;
                            for(Set<MapShape> connectedroomgroup:connectedroomgroups){
                                if(connectedroomgroup.contains(room)){
                                    roomisingroup = true;
                                    connectedroomgroup.add(roomtoconnect);
                                    break;
                                }
                            }
                            if(!roomisingroup){
                                Set<MapShape> roomgroup = new HashSet<>();
                                roomgroup.add(roomtoconnect);
                                roomgroup.add(room);
                            }
                            unconnectedrooms.remove(roomtoconnect);

                            shapes.add(BattlematDataGenerator.makeRoom(corridor, "Cobblestone Dark", "Cobblestone", shapelayer, "room"));
                            break;
                        }else{
                            System.out.println("no connect:" + room.getShape());
                        }
                    }

                    if(connected){
                        break;
                    }
                }
                if(!connected){
                        
                    for(double i = y1; i < y2; i+=300.0){
                        Shape corridor = new Polygon(new double[]{x2 -1, y1 -1, x2+300.0+1, y1+i+300.0 +1});
                        for(MapShape room:allrooms){
                            if(room == roomtoconnect){
                                continue;
                            }

                            if(Shape.intersect(corridor, room.getShape()) != null){
                                connected = true;
                                corridor = Shape.intersect(new Polygon(new double[]{x1, y1, x2+300.0, y1, x2+300.0, y1+300.0, x1, y1+300.0}),
                                        new Polygon(new double[]{x2, y1, x2+300.0, y1, x2+300.0, y1+i+300.0, x2, y1+i+300.0}));

                                boolean roomisingroup = false;
                                for(Set<MapShape> connectedroomgroup:connectedroomgroups){
                                    if(connectedroomgroup.contains(room)){
                                        roomisingroup = true;
                                        connectedroomgroup.add(roomtoconnect);
                                        break;
                                    }
                                }
                                if(!roomisingroup){
                                    Set<MapShape> roomgroup = new HashSet<>();
                                    roomgroup.add(roomtoconnect);
                                    roomgroup.add(room);
                                }
                                unconnectedrooms.remove(roomtoconnect);

                                shapes.add(BattlematDataGenerator.makeRoom(corridor, "Cobblestone Dark", "Cobblestone", shapelayer, "room"));
                                break;
                            }
                        }

                        if(connected){
                            break;
                        }
                    }
                }
            }
        }

    }
    
    public static void generateDungeonRandomRoomsConnected(Terrain[][] t, List<MapShape> shapes, List<Feature> features, List<MapLabel> maplabels, int tileswide, int tileshigh, boolean connect, MapLayer featurelayer, MapLayer labelml, MapLayer shapelayer){
        int rooms = 10;
        int roomsplaced = 0;
        int tries = 0;
        String floor = "Cobblestone Light";
        String wall = "Rock Dark";
        int x;
        int y;
        int w;
        int h;
        boolean[][] tilesused = new boolean[t.length][t[0].length];
        
        
        List<Rectangle> notconnectedrooms = new ArrayList<>();
        List<Rectangle> allrooms = new ArrayList<>();
        while(roomsplaced < rooms && tries < 100){
            tries++;

            x = ((int)(Math.random() * (t.length))/2)*2;
            y = ((int)(Math.random() * (t[0].length))/2) + 2;
            w = ((int)(Math.random() * 5) + 2)*2;
            h = ((int)(Math.random() * 5) + 2)*2;
            if(checkIfRoomAvailable(tilesused, x, y, w, h)){
                BattlematDataGenerator.makeRoom(shapes, new Polygon(), x, y, x + w, y + h, wall, floor, shapelayer, "room");
                for(int i = x; i < x+w; i++){
                    for(int j = y; j < y+h; j++){
                        tilesused[i][j] = true;
                    }
                }
                roomsplaced++;
                
                boolean connected = false;
                Rectangle roomrect = new Rectangle(x, y, w, h);
                double roomy = roomrect.getY();
                double roomyh = roomrect.getY() + roomrect.getHeight();
                for(Rectangle aroom: allrooms){
                    if((roomrect.getX()+ roomrect.getWidth()) == aroom.getX()){
                        double aroomy = aroom.getY();
                        double aroomyh = aroom.getY() + aroom.getHeight();
                        if((roomy >= aroomy && roomy <= aroomyh) || (aroomy >= roomy && aroomy <= roomyh)){
                            int min = (int) Math.max(aroomy, roomy);
                            int max = (int) Math.min(aroomyh, roomyh);
                            int doory = min + (int) (Math.random()*(max - min)) + 1;
                            addDoor(featurelayer, features, (int) aroom.getX(), doory, 90);
                            connected = true;
                            notconnectedrooms.remove(aroom);
                        }
                        if(roomrect.getY() >= aroom.getY() && roomrect.getY() <= (aroom.getY() + aroom.getHeight())){
                            addDoor(featurelayer, features, (int) aroom.getX(), (int) roomrect.getY() + 1, 90);
                            connected = true;
                            notconnectedrooms.remove(aroom);
                        }else if(aroom.getY() >= roomrect.getY() && aroom.getY() <= (roomrect.getY() + roomrect.getHeight())){
                            addDoor(featurelayer, features, (int) aroom.getX(), (int) aroom.getY() + 1, 80);
                            connected = true;
                            notconnectedrooms.remove(aroom);
                        }
                    }else if((roomrect.getY()+ roomrect.getHeight()) == aroom.getY()){
                        
                        if(roomrect.getX() >= aroom.getX() && roomrect.getX() <= (aroom.getX() + aroom.getWidth())){
                            addDoor(featurelayer, features, (int) aroom.getX() + 1, (int) roomrect.getY(), 0);
                            connected = true;
                            notconnectedrooms.remove(aroom);
                        }else if(aroom.getX() >= roomrect.getX() && aroom.getX() <= (roomrect.getX() + roomrect.getWidth())){
                            addDoor(featurelayer, features, (int) aroom.getX() + 1, (int) aroom.getY(), 10);
                            connected = true;
                            notconnectedrooms.remove(aroom);
                        }
                    }
                }
                
                allrooms.add(roomrect);
                if(!connected){
                    notconnectedrooms.add(roomrect);
                }
            }
        }
        
        for(boolean[] pos : tilesused ){
            
            for(boolean pos2 : pos ){
                System.out.print(pos2?"X":"_");
            }
            
        }
    }
    
    /**
     * Dungeon - Makes a start area
     */
    private static void makeDungeonStartArea(boolean checkoverlaps[][], List<MapShape> shapes, MapLayer shapelayer, MapLayer featurelayer, List<Feature> features, int offsetx, int offsety, String wall, String floor) {
        BattlematDataGenerator.makeRoom(shapes, new Polygon(), 0+offsetx, 0+offsety, 4+offsetx, 10+offsety, wall, floor, shapelayer, "room");
        for(int i = 0+offsetx; i < 4+offsetx; i++){
            for(int j = 0+offsety; j < 10+offsety; j++){
                checkoverlaps[i][j] = true;
            }
        }
        
        List<Rectangle> rooms = new ArrayList<>();
        
        rooms.add(new Rectangle(offsetx, offsety, 4, 10));
        
        int tries = 0;
        while(rooms.size() < 20 && tries < 5000){
            Rectangle selected = rooms.get((int)(Math.random() * rooms.size()));
            boolean prefercorridor = (selected.getWidth() > 2) && (selected.getHeight() > 2);
            double direction = Math.random();
            if(direction < .25){
                tryToMakeRoomToTheRight(rooms, prefercorridor, checkoverlaps, shapes, shapelayer, featurelayer, features, (int) selected.getX(), (int) selected.getY(), wall, floor, (int) selected.getWidth(), (int) selected.getHeight() );
            }else if(direction < .5){
                tryToMakeRoomToTheTop(rooms, prefercorridor, checkoverlaps, shapes, shapelayer, featurelayer, features, (int) selected.getX(), (int) selected.getY(), wall, floor, (int) selected.getWidth() );
            }else if(direction < .75){
                tryToMakeRoomToTheLeft(rooms, prefercorridor, checkoverlaps, shapes, shapelayer, featurelayer, features, (int) selected.getX(), (int) selected.getY(), wall, floor, (int) selected.getWidth(), (int) selected.getHeight() );
            }else{
                tryToMakeRoomToTheBottom(rooms, prefercorridor, checkoverlaps, shapes, shapelayer, featurelayer, features, (int) selected.getX(), (int) selected.getY(), wall, floor, (int) selected.getWidth(), (int) selected.getHeight() );
            }
            tries++;
            System.out.println(direction + " dungeon rooms:" + rooms.size() + " tries:" + tries);
        }
    }
    
    /**
     * Adds to the same connectedroomgroup or creates new if this is an unconnected room
     * Removes roomtoconnect from the unconnectrooms list;
     */
    private static void connectRoom(List<Set<MapShape>> connectedroomgroups, List<MapShape> unconnectedrooms, MapShape roomtoconnect, MapShape room)
    {
        boolean roomisingroup = false;
        for(Set<MapShape> connectedroomgroup:connectedroomgroups){
            if(connectedroomgroup.contains(room)){
                roomisingroup = true;
                connectedroomgroup.add(roomtoconnect);
                break;
            }
        }
        if(!roomisingroup){
            Set<MapShape> roomgroup = new HashSet<>();
            roomgroup.add(roomtoconnect);
            roomgroup.add(room);
        }
        unconnectedrooms.remove(roomtoconnect);
    }
    
        /**
     * Depending on whether the room is being generated vertically or horizontally, and on whether 
     * we've been asked to generate a "corridor" or not, I return the dimensions the 
     * room will be (unrotated)
     */
    private static Point2D getRoomDimensions(boolean isVert, boolean isprefercorridor)
    {
        int rnd = (int)(Math.random()*11);
        if(isprefercorridor && rnd > 2){
            rnd = (int) (Math.random()*11);
        }
        if(isprefercorridor && rnd > 2){
            rnd = (int) (Math.random()*11);
        }
        
        int width = 6;
        int height = 2;
        
        if (rnd == 1)
        {
            width = 10;
            height = 2;
        }
        else if (rnd == 1)
        {
            width = 14;
            height = 2;
        }
        else if (rnd == 2)
        {
            width = 18;
            height = 2;
        }
        else if (rnd == 3)
        {
            width = 4;
            height = 4;
        }
        else if (rnd == 4)
        {
            width = 6;
            height = 6;
        }
        else if (rnd == 5)
        {
            width = 6;
            height = 4;
        }
        else if (rnd == 6)
        {
            width = 8;
            height = 6;
        }
        else if (rnd == 7)
        {
            width = 10;
            height = 6;
        }
        else if (rnd == 8)
        {
            width = 10;
            height = 8;
        }
        else if (rnd == 9)
        {
            width = 10;
            height = 10;
        }
        else if(rnd == 10)
        {
            width = 2;
            height = 2;
        }

        if (isVert)
        {
            return new Point2D(height, width);
        }

        return new Point2D(width, height);
    }
    
    private static Rectangle makeRoomRight(boolean isprefercorridor, boolean[][] checkoverlaps, List<MapShape> shapes, MapLayer shapelayer, MapLayer featurelayer, List<Feature> features, int offsetx, int offsety, String wall, String floor) {

            Point2D dims = getRoomDimensions(false, isprefercorridor);
            int width = (int) dims.getX();
            int height = (int) dims.getY();

            offsety -= height /2;

            boolean canplace = checkCanPlaceRoom(checkoverlaps, offsetx, offsety, width, height);
            if(!canplace){
                return null;
            }
            
            Feature door1 = new Feature("Battlemat/Door Wood", false, false, false, false, null,90, null, -1, -1, false, false, null, "door", false, false, false, false, featurelayer);
            door1.setLocation(ViewLevel.BATTLEMAT, new Point2D(offsetx * 300, (offsety + (height / 2)) * 300));
            features.add(door1);
            
            BattlematDataGenerator.makeRoom(shapes, new Polygon(), 0+offsetx, 0+offsety, width +offsetx, height +offsety, wall, floor, shapelayer, "room");
            updateCantPlace(checkoverlaps, offsetx, offsety, width, height);
            return new Rectangle(offsetx, offsety, width, height);
    }
    
    private static Rectangle makeRoomLeft(boolean isprefercorridor, boolean[][] checkoverlaps, List<MapShape> shapes, MapLayer shapelayer, MapLayer featurelayer, List<Feature> features, int offsetx, int offsety, String wall, String floor) {

            Point2D dims = getRoomDimensions(false, isprefercorridor);
            int width = (int) dims.getX();
            int height = (int) dims.getY();

            offsety -= height /2;
            offsetx -= width;
            boolean canplace = checkCanPlaceRoom(checkoverlaps, offsetx, offsety, width, height);
            if(!canplace){
                return null;
            }
            
            Feature door1 = new Feature("Battlemat/Door Wood", false, false, false, false, null,90, null, -1, -1, false, false, null, "door", false, false, false, false, featurelayer);
            door1.setLocation(ViewLevel.BATTLEMAT, new Point2D((offsetx + width) * 300, (offsety + (height / 2)) * 300));
            features.add(door1);
            
            BattlematDataGenerator.makeRoom(shapes, new Polygon(), 0+offsetx, 0+offsety, width +offsetx, height +offsety, wall, floor, shapelayer, "room");
            updateCantPlace(checkoverlaps, offsetx, offsety, width, height);
            return new Rectangle(offsetx, offsety, width, height);
    }
    
    /**
     * Tries up to 3 times to place a room above the given room, and, when the
     * room is wider than 6, up to 3 more times to place a second one
     */
    private static void tryToMakeRoomToTheTop(List<Rectangle> rooms,boolean prefercorridor, boolean[][] checkoverlaps, List<MapShape> shapes, MapLayer shapelayer, MapLayer featurelayer, List<Feature> features, int offsetx, int offsety, String wall, String floor, int width ) {
        Rectangle success = null;
        int tries = 0;
        
        while(success == null && tries < 3){
            int topexit = ((int) (Math.random() * width - 1)) + 1;
            success = makeRoomTop(prefercorridor, checkoverlaps, shapes, shapelayer, featurelayer, features, offsetx + topexit, offsety, wall, floor);
            tries++;
        }
        
        if(success != null){
            rooms.add(success);
        }
        
        success = null;
        
        if(width > 6){
            tries = 0;
            while(success == null && tries < 3){
                int topexit = ((int) (Math.random() * width - 1)) + 1;
                success = makeRoomTop(prefercorridor, checkoverlaps, shapes, shapelayer, featurelayer, features, offsetx + topexit, offsety, wall, floor);
                tries++;
            }
        }
        
        if(success != null){
            rooms.add(success);
        }

    }
	
	private static void tryToMakeRoomToTheBottom(List<Rectangle> rooms, boolean prefercorridor, boolean[][] checkoverlaps, List<MapShape> shapes, MapLayer shapelayer, MapLayer featurelayer, List<Feature> features,
			int offsetx, int offsety, String wall, String floor, int width, int height) {
		Rectangle success = null;
		
		//try a room on the bottom
		int tries = 0;
		while(success == null && tries < 3) {
			int topexit = (int) (Math.random() * width - 1)+1;
			success = makeRoomBottom(prefercorridor, checkoverlaps,shapes,shapelayer,featurelayer,features, offsetx+topexit,offsety+height,wall,floor);
			tries++;
		}
		if(success != null) {
			rooms.add(success);
		}
		success = null;
		
		//try to make another one on the same side if it fits
		if(width > 6)
		{
			tries = 0;
			while(success == null && tries < 3) {
				int topexit = (int) (Math.random() * width - 1)+1;
				success = makeRoomBottom(prefercorridor, checkoverlaps,shapes,shapelayer,featurelayer,features, offsetx+topexit,offsety+height,wall,floor);
				tries++;
			}
		}
		if(success != null) {
			rooms.add(success);
		}
	}
	
	private static void tryToMakeRoomToTheRight(List<Rectangle> rooms, boolean prefercorridor, boolean[][] checkoverlaps, List<MapShape> shapes, MapLayer shapelayer, MapLayer featurelayer, List<Feature> features,
			int offsetx, int offsety, String wall, String floor, int width, int height) {
		Rectangle success = null;
		
		//try a room
		int tries = 0;
		while(success == null && tries < 3) {
			int rightexit = (int) (Math.random() * height - 1)+1;
			success = makeRoomRight(prefercorridor, checkoverlaps,shapes,shapelayer,featurelayer,features, offsetx+width,offsety+rightexit,wall,floor);
			tries++;
		}
		if(success != null) {
			rooms.add(success);
		}
		success = null;
		
		//try another room
		if(height > 6)
		{
			tries = 0;
			while(success == null && tries < 5) {
				int anotherexit = (int) (Math.random() * height - 1)+1;
				success = makeRoomRight(prefercorridor, checkoverlaps,shapes,shapelayer,featurelayer,features, offsetx+width,offsety+anotherexit,wall,floor);
				tries++;
			}
		}
		if(success != null) {
			rooms.add(success);
		}
	}
	
	private static void tryToMakeRoomToTheLeft(List<Rectangle> rooms, boolean prefercorridor, boolean[][] checkoverlaps, List<MapShape> shapes, MapLayer shapelayer, MapLayer featurelayer, List<Feature> features,
			int offsetx, int offsety, String wall, String floor, int width, int height) {
		Rectangle success = null;
		
		//try a room
		int tries = 0;
		while(success == null && tries < 3) {
			int leftexit = (int) (Math.random() * height - 1)+1;
			success = makeRoomLeft(prefercorridor, checkoverlaps,shapes,shapelayer,featurelayer,features, offsetx,offsety+leftexit,wall,floor);
			tries++;
		}
		if(success != null) {
			rooms.add(success);
		}
		success = null;
		
		//try another room
		if(height > 6)
		{
			tries = 0;
			while(success == null && tries < 5) {
				int anotherexit = (int) (Math.random() * height - 1)+1;
				success = makeRoomLeft(prefercorridor, checkoverlaps,shapes,shapelayer,featurelayer,features, offsetx,offsety+anotherexit,wall,floor);
				tries++;
			}
		}
		if(success != null) {
			rooms.add(success);
		}
	}
	
	private static Rectangle makeRoomTop(boolean prefercorridor, boolean[][] checkoverlaps, List<MapShape> shapes, MapLayer shapelayer, MapLayer featurelayer, List<Feature> features,
			int offsetx, int offsety, String wall, String floor) {
		Point2D dims = getRoomDimensions(true, prefercorridor);
		int width = (int)dims.getX();
		int height = (int)dims.getY();
		
		offsety -= height;
		offsetx -= width/2;

		boolean canplace = checkCanPlaceRoom(checkoverlaps, offsetx, offsety, width, height);
		
		
		//place room if we can
		if(!canplace)
			return null;
		else {
			Feature door1 = new Feature("Battlemat/Door Wood", false, false, false, false, null, 0, null, -1, -1, false, false, null, "door", false, false, false, false, featurelayer);			
			door1.setLocation(ViewLevel.BATTLEMAT, new Point2D((offsetx+width/2)*300, (offsety+height)*300));
			features.add(door1);
			
			BattlematDataGenerator.makeRoom(shapes, new Polygon(), 0+offsetx, 0+offsety, width+offsetx, height+offsety, wall, floor, shapelayer,"room");
			
			updateCantPlace(checkoverlaps, offsetx, offsety, width, height);
			
			return new Rectangle(offsetx,offsety,width,height);
		}
	}
	
	private static Rectangle makeRoomBottom(boolean prefercorridor, boolean[][] checkoverlaps,List<MapShape> shapes, MapLayer shapelayer, MapLayer featurelayer, List<Feature> features,
			int offsetx, int offsety, String wall, String floor) {
		Point2D dims = getRoomDimensions(true, prefercorridor);
		int width = (int)dims.getX();
		int height = (int)dims.getY();
		
		offsetx -= width/2;
		
		boolean canplace = checkCanPlaceRoom(checkoverlaps, offsetx, offsety, width, height);
		
		//place room if we can
		if(!canplace)
			return null;
		else {
			Feature door1 = new Feature("Battlemat/Door Wood", false, false, false, false, null, 0, null, -1, -1, false, false, null, "door", false, false, false, false, featurelayer);			
			door1.setLocation(ViewLevel.BATTLEMAT, new Point2D((offsetx+width/2)*300, offsety*300));
			features.add(door1);
			
			BattlematDataGenerator.makeRoom(shapes, new Polygon(), 0+offsetx, 0+offsety, width+offsetx, height+offsety, wall, floor, shapelayer,"room");
			
			updateCantPlace(checkoverlaps, offsetx, offsety, width, height);
			
			return new Rectangle(offsetx,offsety,width,height);
		}
	}
	
	private static void updateCantPlace(boolean[][] checkoverlaps, int offsetx, int offsety, int width, int height) {
		for(int i = 0+offsetx; i < width+offsetx; i++ ) {
			for(int j = 0+offsety; j < height+offsety; j++ ) {
				checkoverlaps[i][j] = true;
			}
		}
	}

	private static boolean checkCanPlaceRoom(boolean[][] checkoverlaps, int offsetx, int offsety, int width, int height) {
		boolean canplace = true;
		for(int i = 0+offsetx; i < width+offsetx; i++ ) {
			if(i < 0 || i >= checkoverlaps.length/2) {
				canplace = false;
				break;
			}
			
			for(int j = 0+offsety; j < height+offsety; j++ ) {
				if(j < 0 || j >= checkoverlaps[0].length/2) {
					canplace = false;
					break;
				}
				else if(checkoverlaps[i][j]) {
					canplace = false;
					break;
				}
				
				if(!canplace)
					break;
			}
		}
		return canplace;
	}
	
	public static void addDoor(MapLayer featurelayer, List<Feature> features,
			int offsetx, int offsety, double rotate) {
		Feature door1 = new Feature("Battlemat/Door Wood", false, false, false, false, null, rotate, null, -1, -1, false, false, null, "door", false, false, false, false, featurelayer);
		door1.setLocation(ViewLevel.BATTLEMAT, new Point2D(offsetx*300, offsety*300));
		features.add(door1);
	}
	
	public static boolean checkIfRoomAvailable(boolean[][] tilesused, int x, int y, int w, int h) {
		for(int i = x; i < x + w; i++) {
			for(int j = y; j < y + h; j++) {
				if(i >= tilesused.length)
					return false;
				
				if(j >= tilesused[i].length)
					return false;
				
				if(tilesused[i][j])
					return false;
			}
		}
		return true;
	}
}
