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

/**
 * Builds one 20 by 20 geomorph: a ring corridor (4 to 16) with a centre cross, plus up to sixteen
 * optional 4 by 4 rooms around and inside it. Coordinates are in grid units; sx, sy and rotatemap
 * go unchanged to every Corridor and placeFeature call, so all pieces share one origin and
 * rotation.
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
        // The sixteen room flags are drawn in a fixed order, followed by one nextDouble per room
        // that is built. Reordering these draws, or adding one, changes every map made from the
        // same seed.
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
        // Each array is either a 2-value point or a 4-value segment, listed in path order around
        // the top band (y 4 to 6). A lone point lets the path turn a corner without closing that
        // side. The matching "no" segment is used instead when the side has to be sealed.
        double[] notopleft = {4,4,6,4};
        double[] topouterwall = {6,4,14,4};
        double[] notopright = {14,4,16,4};
        double[] toprightcorner = {16,4};
        double[] norighttop = {16,4,16,6};
        double[] toprightcorner2 = {16,6};
        double[] topinnerwall = {14,6,6,6};
        double[] topleftcorner2 = {4,6};
        double[] nolefttop = {4,6,4,4};

        // Order matters: the entries run clockwise from the top-left, so swapping one breaks the
        // outline the path traces.
        List<double[]> topwall = new ArrayList<>();

        //top shape corners/walls
        if(top == 0 && !topleftroom && !topcenterroom1)
            topwall.add(notopleft);
        else
            topwall.add(topleftcorner);

        topwall.add(topouterwall);

        // Same rule for the top-right stub at x 14 to 16, which serves topcenterroom2 and
        // toprightroom.
        if(top == 0 && !toprightroom && !topcenterroom2)
            topwall.add(notopright);
        else
            topwall.add(toprightcorner);

        // The right end of the top band stays open when the right edge is open (any value other
        // than 0) or when the right centre room 1 needs the stub at y 4 to 6.
        if(right == 0 && !rightcenterroom1)
            topwall.add(norighttop);

        topwall.add(toprightcorner2);
        topwall.add(topinnerwall);
        topwall.add(topleftcorner2);

        // Closes the band's left end from (4,6) back to (4,4), which completes the loop. It is
        // left out when the left stub is in use.
        if(left == 0 && !leftcenterroom1)
            topwall.add(nolefttop);


        Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, topwall);

        //bottom
        double[] bottomleftcorner = {4,16};
        // Mirror of the top band, at y 14 to 16, with the same sealing rules applied to the
        // bottom-side flags.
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

        if(bottom == 0 && !bottomleftroom && !bottomcenterroom1)
            bottomwall.add(nobottomleft);
        else
            bottomwall.add(bottomleftcorner);

        bottomwall.add(bottomouterwall);

        if(bottom == 0 && !bottomrightroom && !bottomcenterroom2)
            bottomwall.add(nobottomright);
        else
            bottomwall.add(bottomrightcorner);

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
            // Stub from the ring to the top edge, x 4 to 6, y 0 to 4. Each side wall has a
            // one-unit gap at y 0.5 to 1.5 that is sealed (noroom) unless the room beside it
            // exists; that gap becomes the room's doorway.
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

            // Across the map edge at y 0 only when the top side is a wall. Because this block also
            // runs when top is 2, the stub can stay open there to join the next geomorph.
            if(top == 0)
                topwall1.add(notop);

            topwall1.add(wall2);

            if(!topcenterroom1)
                topwall1.add(noroom2);

            topwall1.add(wall2b);

            Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, topwall1);

            //top left room, from 0,0 to 4,4
            if(topleftroom) {
                // The room outline starts and ends at the doorway edges (y 0.5 and 1.5) rather
                // than forming a closed square. This leaves the one-unit opening for the door.
                double[] room = {4, .5, 4, 0, 0, 0, 0, 4, 4, 4,   4, 1.5};
                Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, room);
                // Door at the doorway midpoint (4,1). It is rotated 90 because the doorway lies on
                // a vertical wall. Doors on horizontal walls below use 0.
                placeFeature(mapwallfeatures, sx, sy, rotatemap, featurelayer, 4, 1, 90, "Battlemat/Door Wood", "door");

                //random choice:
                double roomtype = random.nextDouble();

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
                double[] room = {6, .5, 6, 0, 10, 0, 10, 4, 6, 4,   6, 1.5};
                Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, room);
                placeFeature(mapwallfeatures, sx, sy, rotatemap, featurelayer, 6, 1, 90, "Battlemat/Door Wood", "door");

                //random choice:
                double roomtype = random.nextDouble();

                if(roomtype < .33) {
                    makeDungeonStorageRoom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 6, 0, 4, 4, rotatemap, 6, 1);
                }
                else if(roomtype < .67) {
                    makeDungeonBedroom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 6, 0, 4, 4, rotatemap, 6, 1, -1);
                }
            }

        }

        //top right, top corridors
        if(top == 2 || topcenterroom2 || toprightroom)
        {
            // Same layout as the left stub, moved to x 14 to 16. The left wall's gap serves
            // topcenterroom2 and the right wall's gap serves toprightroom.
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
                // This outline is traced from x 14 toward 10, the reverse of the left rooms, so
                // that it still begins and ends at the doorway in the x 14 wall.
                double[] room = {14, .5, 14, 0, 10, 0, 10, 4, 14, 4,   14, 1.5};
                Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, room);
                placeFeature(mapwallfeatures, sx, sy, rotatemap, featurelayer, 14, 1, 90, "Battlemat/Door Wood", "door");

                //random choice:
                double roomtype = random.nextDouble();

                if(roomtype < .33) {
                    makeDungeonStorageRoom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 10, 0, 4, 4, rotatemap, 4, 1);
                }
                else if(roomtype < .67) {
                    makeDungeonBedroom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 10, 0, 4, 4, rotatemap, 4, 1, -1);
                }
            }

            //top right room: top 16,0  to 20,0 to 20,4 to 16,4   16,.5
            if(toprightroom)
            {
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
            // Right stub, y 4 to 6 and x 16 to 20. Its doorway gap lies in the lower wall at x
            // 18.5 to 19.5, so the room below opens upward. The door therefore sits at (19,6) with
            // rotation 0.
            double[] wall1 = {16,4,20,4};
            double[] noright = {20,4,20,6};
            double[] wall2 = {20,6,19.5,6};
            double[] noroom = {19.5,6,18.5,6};
            double[] wall2b = {18.5,6,16,6};


            List<double[]> rightwall1 = new ArrayList<>();

            rightwall1.add(wall1);

            // The end wall at x 20 is added only for a walled right side. An open side leaves the
            // stub running off the map edge.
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


        // Lower right stub, mirrored about y 10. Its doorway at y 14 serves the room spanning y 10
        // to 14.
        if(right == 2 || rightcenterroom2)
        {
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
                    // The room corner is (16,10) here, so the door at (19,14) becomes (3,4) in
                    // room-relative terms.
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
            // Left stubs mirror the right ones. The doorway runs from x 0.5 to 1.5 and the door is
            // at x 1.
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
                    makeDungeonStorageRoom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 0, 6, 4, 4, rotatemap, 1, 0);
                }
                else if(roomtype < .67) {
                    makeDungeonBedroom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 0, 6, 4, 4, rotatemap, 1, 0, -1);
                }
            }
        }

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

            // Unlike leftcenterroom1, this room spans y 10 to 14 below its stub, so its corner
            // passed on is (0,10).
            if(leftcenterroom2)
            {
                double[] room = {1.5,14, 4,14, 4,10, 0,10, 0,14,  .5,14};
                Corridor.makeCorridorRotatable(mapwallwalls, wall, floor, sx, sy, rotatemap, wallslayer, room);
                placeFeature(mapwallfeatures, sx, sy, rotatemap, featurelayer, 1, 14, 0, "Battlemat/Door Wood", "door");

                //random choice:
                double roomtype = random.nextDouble();

                if(roomtype < .33) {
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
            // Bottom stubs mirror the top ones, with the doorway gaps at y 18.5 to 19.5 and the
            // doors at y 19.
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
                    makeDungeonStorageRoom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 16, 16, 4, 4, rotatemap, 0, 3);
                }
                else if(roomtype < .67) {
                    makeDungeonBedroom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 16, 16, 4, 4, rotatemap, 0, 3, -1);
                }
            }

        }

        if(bottom == 2 || bottomleftroom || bottomcenterroom1)
        {
            double[] wall1 = {4,16,4,18.5};
            double[] noroom1 = {4,18.5,4,19.5};
            double[] wall1b = {4,19.5,4,20};
            // Although named notop, this closes the bottom edge at y 20, and only when the bottom
            // side is a wall.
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
                    makeDungeonStorageRoom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 6, 16, 4, 4, rotatemap, 0, 3);
                }
                else if(roomtype < .67) {
                    makeDungeonBedroom(random, mapwallwalls, mapwallfeatures, mapwallnotes, featurelayer, sx, sy, 6, 16, 4, 4, rotatemap, 0, 3, -1);
                }
            }

        }

        //inner rooms, or walls where no room is placed
        double[] vertcorridor3 = {6,10,6,14,10,14};
        if (innerbottomleftroom)
        {
            // Door gap at y 10.5 to 11.5 on the x 6 wall, opening into the left ring arm. The door
            // is at (6,11).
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
            // A null floor is passed because this call draws only a wall line with no enclosed
            // floor. Rooms and corridors elsewhere pass the floor.
            Corridor.makeCorridorRotatable(mapwallwalls, wall, null, sx, sy, rotatemap, wallslayer, vertcorridor3);
        }


        double[] vertcorridor4 = {14,10,14,14,10,14};
        if(innerbottomrightroom)
        {
            // Mirror of the room above. Its doorway is on the x 14 wall and opens into the right
            // ring arm.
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
            // The upper inner rooms place their doorway just above y 10 (8.5 to 9.5), on the same
            // wall as the lower rooms. This keeps the two doors one unit apart and separate.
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

        // Wall for the empty upper-right quadrant: down the x 14 side from y 10 to 6, then along y
        // 6 to the centre at x 10.
        double[] vertcorridor6 = {14,10,14,6,10,6};
        if(innertoprightroom)
        {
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
}
