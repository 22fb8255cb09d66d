package com.obvibex.ographer.generator.battlemat;

import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.shape.Polygon;

public class MakeDungeonGeomorph {

    /**
     * Lays out a 20x20-unit tile: four corner corridors, a centre room, and optional top and
     * bottom rooms. Corridor openings sit at 4..6 and 14..16 on each edge so they line up with the
     * neighbouring tiles.
     */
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
            // Gives a top-room height of 2, 4 or 6 units. The room spans y from 6 - toproomsize up
            // to 6, so it never rises above the tile's top edge.
            int toproomsize = 2 * ((int) (Math.random() * 3) + 1);

            BattlematDataGenerator.makeRoom(shapes, new Polygon(), 6+ offsetx, 6- toproomsize+ offsety, 14+ offsetx, 6+ offsety, wall, floor, shapelayer, "room");

            if(connectLeft) {
                Feature door = new Feature( "Battlemat/Door Wood", false,false,false,false, null, 90.0, null, -1.0, -1.0, false, false, null, "door", false,false,false,false, featurelayer);
                // The doors here are at y = 5, between the side corridors and the top room. They
                // are rotated 90 because they sit in vertical walls.
                door.setLocation(ViewLevel.BATTLEMAT, new Point2D((offsetx + 6)*300,(offsety + 5)*300));
                features.add(door);
            }
            if(connectRight) {
                Feature door = new Feature( "Battlemat/Door Wood", false,false,false,false, null, 90.0, null, -1.0, -1.0, false, false, null, "door", false,false,false,false, featurelayer);
                door.setLocation(ViewLevel.BATTLEMAT, new Point2D((offsetx + 14)*300,(offsety + 5)*300));
                features.add(door);
            }

            // This door sits on the shared wall at y = 6 between the top room and the centre room,
            // so it is always placed once the top room exists.
            Feature door = new Feature( "Battlemat/Door Wood", false,false,false,false, null, 0.0, null, -1.0, -1.0, false, false, null, "door", false,false,false,false, featurelayer);
            door.setLocation(ViewLevel.BATTLEMAT, new Point2D((offsetx + 10)*300,(offsety + 6)*300));
            features.add(door);
        }

        //Bottom rooms
        if (connectBottom) {
            // The two bottom rooms are drawn independently, so either one, both or neither may
            // appear.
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

            // Both thresholds are below .50, so this connecting door at x = 12 is only added when
            // both bottom rooms exist. It appears with about a 9% chance.
            if (r < .30 && s < .30) {
                Feature door = new Feature( "Battlemat/Door Wood", false,false,false,false, null, 90.0, null, -1.0, -1.0, false, false, null, "door", false,false,false,false, featurelayer);
                door.setLocation(ViewLevel.BATTLEMAT, new Point2D((offsetx + 12)*300,(offsety + 15)*300));
                features.add(door);
            }

        }
    }

    /**
     * Corner corridor joining the top and left openings. When both sides connect, it gives an
     * inner and an outer wall turning the corner. When only one side connects, it gives a closed
     * three-sided stub reaching the centre at 6.
     */
    private static void makeDungeonTopLeftElbow(List<MapShape> shapes, MapLayer shapelayer, boolean connectTop,
                                                boolean connectLeft, int offsetx, int offsety, String wall, String floor) {
        if (connectTop) {
            if (connectLeft) {

                // This is the inner wall of the elbow, going from the left edge at y = 4 to the
                // top edge at x = 4.
                double[] wall1 = {0+offsetx,4+offsety, 4+offsetx,4+offsety, 4+offsetx,0+offsety};
                // This is the outer wall of the elbow, going from the top edge at x = 6 to the
                // left edge at y = 6.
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

    /**
     * Mirror of the top-left elbow, using the corridor at x 14..16 and y 4..6.
     */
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

    /**
     * Bottom-right elbow, using x 14..16 and y 14..16. It keeps the same two-wall or single-stub
     * rule.
     */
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

    /**
     * Bottom-left elbow, using x 4..6 and y 14..16.
     */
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
        // Each tile covers 10 grid units, so the loop below indexes t in steps of 10; i runs along
        // x and j along y.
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
                // The three tile styles are chosen with roughly equal odds, one uniform draw per
                // tile.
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

    /**
     * A 10x10 octagon with 4-unit corner cuts and edge openings at 4..6. It is drawn either as a
     * corridor outline or as a filled room with doors.
     */
    public static void makeMiniMorph001(List<MapShape> shapes, MapLayer shapelayer, MapLayer featurelayer, List<Feature> features, boolean connectTop, boolean connectRight, boolean connectBottom, boolean connectLeft, int offsetx, int offsety) {
        String floor = "Cobblestone Light";
        String wall = "Rock Dark";

        // In the corridor variant, each diagonal wall is always drawn. The straight 2-unit
        // segments between them close an opening only when that side has no neighbour.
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


            // The walls list is passed in order, going clockwise from the top-left diagonal.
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
                // Doors sit at the middle of each connected edge, at position 5. Top and bottom
                // doors use rotation 0, while left and right doors use 90.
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

    /**
     * A plus-shaped corridor around a central square of 4..6 by 4..6. Each arm runs to the tile
     * edge when that side connects and is otherwise capped by a single segment across the square.
     */
    private static void makeMiniMorph002(List<MapShape> shapes, MapLayer shapelayer, MapLayer featurelayer, List<Feature> features, boolean connectTop, boolean connectRight, boolean connectBottom, boolean connectLeft, int offsetx, int offsety) {
        String floor = "Cobblestone Light";
        String wall = "Rock Dark";

        // No doors or features are placed in this style; only walls are added.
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

    /**
     * Each connected side gets its own room-like corridor. A coin flip picks the larger outline
     * (wall1) or the smaller one (wall2). A tile with no connections draws nothing.
     */
    private static void makeMiniMorph003(List<MapShape> shapes, MapLayer shapelayer, MapLayer featurelayer, List<Feature> features, boolean connectTop, boolean connectRight, boolean connectBottom, boolean connectLeft,
                                         int offsetx, int offsety) {
        String floor = "Cobblestone Light";
        String wall = "Rock Dark";

        if (connectTop) {
            List<double[]> walls = new ArrayList<>();
            // Both outlines start and end at the edge opening at x 4..6 and leave it open toward
            // the neighbour.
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


        // A door is added only where two connected sides' rooms meet. Each position lies on the
        // wall shared by that pair.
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
            // Rotation 0 is used here because this door lies on the horizontal wall at y = 6.
            addDoor(featurelayer, features,3+offsetx, 6+offsety, 0);

        }
    }


    //Places a feature at room coordinates, rotated with the room
    public static void placeFeature(List<Feature> features, double offsetx, double offsety, int roomrotation, MapLayer featurelayer, double x, double y, double rotation,
                                    String name, String tag) {

        placeFeature(features, offsetx, offsety, roomrotation, featurelayer, x, y, -1, -1, rotation, name, tag);
    }
    /**
     * Only roomrotation values of 90, 180 and 270 move the point. Any other value, including 0,
     * leaves x, y and rotation as given.
     */
    public static void placeFeature(List<Feature> features, double offsetx, double offsety, int roomrotation, MapLayer featurelayer, double x, double y,
                                    double w, double h,
                                    double rotation, String name, String tag) {

        //Rotate the coordinates within the 20x20 room and turn the feature with it
        if (roomrotation == 90) {
            double temp = x;
            // With a 90 turn, (x, y) becomes (20 - y, x). For example, (2, 5) moves to (15, 2).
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
            // With a 270 turn, (x, y) becomes (y, 20 - x). For example, (2, 5) moves to (5, 18).
            y = 20 - temp;
            rotation += 270;
        }

        Feature maindoor = new Feature(name, false, false, false, false, null, rotation, null, w, h, null, tag, false, false, false, false, featurelayer);
        // Grid units are scaled by 300 to get battlemat coordinates, with the offset added before
        // the scaling.
        maindoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((offsetx + x) * 300, (offsety + y) * 300));
        features.add(maindoor);
    }

}
