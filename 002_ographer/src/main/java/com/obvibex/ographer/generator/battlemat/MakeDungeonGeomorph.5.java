package com.obvibex.ographer.generator.battlemat;

import com.obvibex.ographer.data.BattlematDataExitInfo;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import javafx.scene.shape.Polygon;

public class MakeDungeonGeomorph {

    // lays out the dining-hall geomorph: its corridors, doors, storage rooms, fireplaces and tables
    public static void dining(Random r, boolean starting, BattlematDataExitInfo entrance, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes, MapLayer featurelayer, MapLayer shapelayer, String wall, String floor, Polygon p, double sx, double sy, int top, int right, int bottom, int left, int rotate) {

        // These draws and every later nextBoolean/nextDouble call follow a fixed order, so a
        // seeded Random always yields the same layout. Adding, removing or reordering a draw
        // changes every room after it.
        boolean hastopleftroom = r.nextBoolean();
        boolean hastopcenterleftroom = r.nextBoolean();
        boolean hastopcenterrightroom = r.nextBoolean();
        boolean hastoprightroom = r.nextBoolean();
        // drawn but not used
        r.nextBoolean();

        // Coordinates are in grid units on a 20 by 20 tile, scaled by sx and sy. Wall runs stop
        // one unit short of each other (1.5 to 0.5) to leave a doorway; a gap-filling segment is
        // added only when its room is absent.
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
        // With no top exit (top == 0), this closes the 4 to 6 gap along the top edge. Any other
        // top value leaves it open.
        if (top == 0) tl.add(corridors1topleftclosed);
        tl.add(corridors1c);
        if (!hastopcenterleftroom) tl.add(notopcenterleft);
        tl.add(corridors1d);
        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, tl);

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
        // This is the same top-edge closure for the 14 to 16 gap, so both top openings follow the
        // same exit flag.
        if (top == 0) tl2.add(corridors1toprightclosed);
        tl2.add(corridors1g);
        if (!hastoprightroom) tl2.add(notoprightroom);
        tl2.add(corridors1h);
        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, tl2);

        double[] corridors1right1a = {18, 4, 20, 4};
        double[] noright = {20, 4, 20, 6};
        double[] corridors1right2 = {20, 6, 17.5, 6};
        double[] corridors1right3 = {16.5, 6, 16, 6};
        List<double[]> tl3 = new ArrayList<>();
        tl3.add(corridors1right1a);
        // With no right exit, this closes the right edge between y 4 and 6.
        if (right == 0) tl3.add(noright);
        tl3.add(corridors1right2);
        tl3.add(corridors1right3);
        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, tl3);

        double[] corridors1i = {16.5, 6, 6, 6};
        double[] corridors1lefttopopen = {4, 6, 0, 6};
        double[] corridors1lefttopopenb = {0, 4, 4, 4};
        double[] corridors1lefttopclosed = {4, 6, 4, 4};
        double[] corridors1j = {6, 4, 14, 4};
        double[] corridors1k = {16, 4, 18, 4};
        // Only left == 2 counts as an open left exit. Every other value gets the closed wall.
        if (left == 2) {
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, corridors1i, corridors1lefttopopen, corridors1lefttopopenb, corridors1j, corridors1k);
        } else {
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, corridors1i, corridors1lefttopclosed, corridors1j, corridors1k);
        }

        // The name is kept as spelled. The open variant runs the wall out to x 20 so the
        // bottom-right exit is reachable.
        double[] corridors1righbottomopen = {16, 18, 18, 18, 18, 14, 20, 14};
        double[] corridors1righbottomopenb = {20, 16, 20, 20, 16, 20};
        double[] corridors1righbottomclosed = {16, 18, 16, 20};
        if (right == 2) {
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, corridors1righbottomopen, corridors1righbottomopenb);
        } else {
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, corridors1righbottomclosed);
        }

        double[] corridors1bottomrightclosed = {16, 20, 14, 20};
        // This holds only the point (16,20), so no 16 to 14 wall is listed. Together with leaving
        // out corridors1bottomleftclosed, this opens both bottom gaps when bottom == 2.
        double[] corridors1bottomrightopen = {16, 20};
        double[] corridors1bottoma = {14, 20, 6, 20};
        double[] corridors1bottomleftclosed = {6, 20, 4, 20};
        // The 19.5 to 18.5 gap is the doorway of leftsmall5, whose door is placed at (4,19).
        double[] corridors1bottomb = {4, 20, 4, 19.5};
        double[] corridors1bottomc = {4, 18.5, 4, 16};
        // The 9.5 to 8.5 gap is the doorway into leftcenter, whose door is at (4,9).
        double[] corridors1lefta = {4, 14, 4, 9.5};
        double[] corridors1leftb = {4, 8.5, 4, 6};
        double[] corridors1leftc = {6, 6, 6, 18, 9, 18};
        double[] corridors1leftd = {11, 18, 16, 18};
        if (bottom == 2) {
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, corridors1bottomrightopen, corridors1bottoma, corridors1bottomb, corridors1bottomc, corridors1lefta, corridors1leftb, corridors1leftc, corridors1leftd);
        } else {
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, corridors1bottomrightclosed, corridors1bottoma, corridors1bottomleftclosed, corridors1bottomb, corridors1bottomc, corridors1lefta, corridors1leftb, corridors1leftc, corridors1leftd);
        }

        // These single-point arrays keep the left-edge path anchored at 16 and 14. When open, no
        // wall is listed between (0,16) and (0,14).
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

        // Each optional top room closes its own corridor gap with a wall loop that stops at 0.5
        // and 1.5, so the door at y 1 sits in the opening. A second draw decides whether it is
        // filled as a storage room.
        if (hastopleftroom) {
            double[] topleft = {4, 1.5, 4, 4, 0, 4, 0, 0, 4, 0, 4, 0.5};
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, topleft);
            placeFeature(features, sx, sy, rotate, featurelayer, 4, 1, 90, "Battlemat/Door Wood", "door");
            if (r.nextBoolean()) {
                makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, 0, 0, 4, 4, rotate, 4, 1);
            }
        }

        if (hastopcenterleftroom) {
            double[] topcenterleft = {6, 0.5, 6, 0, 10, 0, 10, 4, 6, 4, 6, 1.5};
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, topcenterleft);
            placeFeature(features, sx, sy, rotate, featurelayer, 6, 1, 90, "Battlemat/Door Wood", "door");
            if (r.nextBoolean()) {
                makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, 6, 0, 4, 4, rotate, 0, 1);
            }
        }

        if (hastopcenterrightroom) {
            double[] topcenterright = {14, 1.5, 14, 4, 10, 4, 10, 0, 14, 0, 14, 0.5};
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, topcenterright);
            placeFeature(features, sx, sy, rotate, featurelayer, 14, 1, 90, "Battlemat/Door Wood", "door");
            if (r.nextBoolean()) {
                makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, 10, 0, 4, 4, rotate, 4, 1);
            }
        }

        if (hastoprightroom) {
            double[] topright = {16, 0.5, 16, 0, 20, 0, 20, 4, 16, 4, 16, 1.5};
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, topright);
            placeFeature(features, sx, sy, rotate, featurelayer, 16, 1, 90, "Battlemat/Door Wood", "door");
            if (r.nextBoolean()) {
                makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, 16, 0, 4, 4, rotate, 0, 1);
            }
        }

        // The left-center room and the small rooms below it are always built. Only their storage
        // contents depend on a draw.
        double[] leftcenter = {4, 9.5, 4, 12, 0, 12, 0, 6, 4, 6, 4, 8.5};
        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftcenter);
        placeFeature(features, sx, sy, rotate, featurelayer, 4, 9, 90, "Battlemat/Door Wood", "door");
        if (r.nextBoolean()) {
            makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, 0, 6, 4, 6, rotate, 4, 3, 4, 4);
        }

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

        double[] bottomright = {18, 14, 18, 18, 14, 18, 14, 14};
        placeFeature(features, sx, sy, rotate, featurelayer, 17, 14, 0, "Battlemat/Door Wood", "door");
        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, bottomright);
        if (r.nextBoolean()) {
            makeDungeonStorageRoom(r, shapes, features, notes, featurelayer, sx, sy, 14, 14, 4, 4, rotate, 3, 0);
        }

        // Each finish has roughly a one-in-three chance: below .33 gives Walnut, below .66 gives
        // Weathered, otherwise Pine. One finish is shared by every table on the tile.
        String finish = "Pine";
        double finishd = r.nextDouble();
        if (finishd < .33) finish = "Walnut";
        else if (finishd < .66) finish = "Weathered";

        // The 17.5 to 16.5 gap on both long walls is where the double door at x 17 sits. The 7.5
        // to 6.5 gap on x 14 holds the door at (14,7) into the center hall.
        double[] centerright1 = {17.5, 6, 20, 6, 20, 14, 17.5, 14};
        double[] centerright2 = {16.5, 14, 14, 14, 14, 7.5};
        double[] centerright3 = {14, 6.5, 14, 6, 16.5, 6};
        placeFeature(features, sx, sy, rotate, featurelayer, 17, 6, 0, "Battlemat/Door Double Wood", "door");
        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, centerright1, centerright2, centerright3);
        // An x of 14.3 sets the fireplaces just inside the x 14 wall, facing into the right hall.
        placeFeature(features, sx, sy, rotate, featurelayer, 14.3, 9, 270, "Battlemat/Fireplace", "fireplace");
        placeFeature(features, sx, sy, rotate, featurelayer, 14.3, 11, 270, "Battlemat/Fireplace", "fireplace");
        placeFeature(features, sx, sy, rotate, featurelayer, 14.3, 13, 270, "Battlemat/Fireplace", "fireplace");

        placeFeature(features, sx, sy, rotate, featurelayer, 17, 8, 90, "Battlemat/Table Rectangle " + finish, "table");
        placeFeature(features, sx, sy, rotate, featurelayer, 17, 10, 90, "Battlemat/Table Rectangle " + finish, "table");
        placeFeature(features, sx, sy, rotate, featurelayer, 17, 12, 90, "Battlemat/Table Rectangle " + finish, "table");
        // An x of 19.45 keeps this column of tables against the x 20 wall.
        placeFeature(features, sx, sy, rotate, featurelayer, 19.45, 7, 90, "Battlemat/Table Rectangle " + finish, "table");
        placeFeature(features, sx, sy, rotate, featurelayer, 19.45, 9, 90, "Battlemat/Table Rectangle " + finish, "table");
        placeFeature(features, sx, sy, rotate, featurelayer, 19.45, 11, 90, "Battlemat/Table Rectangle " + finish, "table");
        placeFeature(features, sx, sy, rotate, featurelayer, 19.45, 13, 90, "Battlemat/Table Rectangle " + finish, "table");

            // center1 ends at 10.75 and center2 starts at 9.25, leaving a 1.5-unit opening for the
            // double door at x 10 on the bottom wall.
            double[] center1 = {14, 7.5, 14, 18, 10.75, 18};
            double[] center2 = {9.25, 18, 6, 18, 6, 6, 14, 6, 14, 6.5};
            placeFeature(features, sx, sy, rotate, featurelayer, 14, 7, 90, "Battlemat/Door Wood", "door");
                placeFeature(features, sx, sy, rotate, featurelayer, 10, 18, 0, "Battlemat/Door Double Wood", "door");

            placeTableAndChairs(features, featurelayer, sx, sy, 10, 7, rotate, finish);

            // i takes the values 7, 10 and 13, and j takes 9, 11, 13 and 15. That gives 12 table
            // sets in a grid inside the 6 to 14 hall, plus the three placed singly.
            for (int i = 7; i < 14; i += 3) {
                for (int j = 9; j < 16; j += 2) {
                    placeTableAndChairs(features, featurelayer, sx, sy, i, j, rotate, finish);
                }
            }
            placeTableAndChairs(features, featurelayer, sx, sy, 7, 17, rotate, finish);
            placeTableAndChairs(features, featurelayer, sx, sy, 13, 17, rotate, finish);

        // The center hall walls are drawn last, after its doors and tables, so its shape follows
        // those features in the shapes list.
        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, center1, center2);
    }

}
