package com.obvibex.ographer.generator.battlemat;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.TextureType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.geometry.Point2D;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

public class MakeDungeonGeomorph
{
    static void addDungeonDoor(List<Feature> features, int wall, int x, int y, MapLayer ml)
    {
        // Walls 1 and 3 get a door turned 90 degrees and sit on the cell's left edge halfway down;
        // other walls sit on the top edge halfway across.
        Feature door = new Feature("Battlemat/Door Wood", false, false, false, false, null,(wall == 1 || wall == 3) ? 90:0, null, -1, -1, false, false, null, "door", false, false, false, false, ml);
        if(wall == 1 || wall == 3){
            door.setLocation(ViewLevel.BATTLEMAT, new Point2D(((double)x*300), ((double)y + 0.5)*300.0));
        }else{
            door.setLocation(ViewLevel.BATTLEMAT, new Point2D(((double)x + 0.5)*300.0, ((double)y)*300));
        }
        features.add(door);
    }
    
    
    /**
     * Marks a w by h block of grid cells as used and adds one room shape spanning it; returns the
     * number of cells claimed, or 0 when nothing was placed.
     */
    static int makeDungeonRoomNew(List<MapShape> shapes, boolean[][] grid, int w, int h, int x1, int y1, MapLayer aboveTerrainML)
    {
        // Rejects any room whose far edge reaches the last row or column, so a room may never
        // touch the grid's high edge; returns 0 when it does not fit.
        if(x1 + w >= grid.length || y1 + h >= grid[0].length || x1 < 0 || y1 < 0) {
            return 0;
        }

        // Checks every cell before changing anything, so a rejected room leaves the grid and the
        // shape list untouched.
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
        
        // Corners run clockwise from top-left in 300-unit cells, so point indices 0 and 1 are the
        // left and top edges and 4 and 5 are the right and bottom edges; the corridor code reads
        // the corners back by these indices.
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
        // For w=3 and h=2 this marks six cells and returns 6.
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
    
    /**
     * Returns false as soon as any cell in the area already holds stone-light floor; cells outside
     * the terrain array are skipped, so an area that runs off the map can still count as clear.
     */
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

    /**
     * Places rooms until their total cell count reaches roompercent of the map; the percentage is
     * clamped to 1..90.
     */
    public static void generateDungeonX(Terrain[][] t, List<MapShape> shapes, List<Feature> features, int roompercent, boolean connect, MapLayer shapelayer){
        if(roompercent < 1){
            roompercent = 1;
        }
        if(roompercent > 90){
            roompercent = 90;
        }
        
        // A 20 by 10 map at 30 percent gives 60 cells of rooms.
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
            // A one-wide room is widened to two unless it is one by one, so only single cells may
            // be one tile thick.
            if (roomwidth == 1 && roomheight != 1) {
                roomwidth = 2;
            }
            if (roomheight == 1 && roomwidth != 1) {
                roomheight = 2;
            }
            // The random origin keeps the whole room inside the map; at full width the only choice
            // is 0.
            x = (int)(Math.random() * ((t.length - roomwidth) + 1));
            y = (int)(Math.random() * ((t[0].length - roomheight) + 1));
            
            boolean clear = generateDungeonCheckForClearArea(t, roomwidth, roomheight, x, y);

            if(!clear){
                // A blocked spot does not count as progress, so the loop runs until enough cells
                // are placed; with too little free space it may not end.
                i--;
            } else {
                // The loop counter tracks placed cells, so a 3 by 4 room advances it by 12 in
                // total.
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
            
            // Each pass takes the first unconnected room and replaces the list with an empty one,
            // so the loop ends after one pass.
            while(unconnectedrooms.size() > 0){
                MapShape roomtoconnect = unconnectedrooms.remove(0);
                unconnectedrooms = new ArrayList<>();
                Polygon roomtoconnectpoly = (Polygon) roomtoconnect.getShape();
                
                double roomtoconnectpolyleft = roomtoconnectpoly.getPoints().get(0); 
                double roomtoconnectpolytop = roomtoconnectpoly.getPoints().get(1);
                double roomtoconnectpolyright = roomtoconnectpoly.getPoints().get(4); 
                double roomtoconnectpolybottom = roomtoconnectpoly.getPoints().get(5); 
                
                // Needs at least two rooms, or the retry below never picks a different one.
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
                // When the rooms do not overlap vertically, y1..y2 spans the gap between them;
                // when they do, both are set to the higher top.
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
                // Same rule on the horizontal axis: x1..x2 is the gap between the rooms, or a
                // single point when they overlap.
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

                // Grows the corridor one 300-unit cell at a time to the right, stopping at the
                // first room it touches.
                for(double i = x1; i < x2; i+=300.0){
                    Polygon corridor = new Polygon(new double[]{x1 -1, y1 -1, i+300.0+1, y1+300.0+1});
                    for(MapShape room:allrooms){
                        if(room == roomtoconnect){
                            System.out.println("no connect:" + room.getShape());
                            continue;
                        }

                        if(Shape.intersect(corridor, room.getShape()) != null){
                            connected = true;
                            
                            // Once a hit is found, the probe is replaced by a one-cell-tall
                            // corridor rectangle from x1 to the reached cell.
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
                        
                    // When no horizontal corridor reaches a room, it tries growing down from x2
                    // instead.
                    for(double i = y1; i < y2; i+=300.0){
                        Shape corridor = new Polygon(new double[]{x2 -1, y1 -1, x2+300.0+1, y1+i+300.0 +1});
                        for(MapShape room:allrooms){
                            if(room == roomtoconnect){
                                continue;
                            }

                            if(Shape.intersect(corridor, room.getShape()) != null){
                                connected = true;
                                // The corridor shape is the overlap of a horizontal strip and a
                                // vertical strip.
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
    
    /**
     * Tries up to 100 random spots to place at most 10 rooms, and records doors where a new room
     * shares an edge with an earlier one.
     */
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

            // x is rounded down to even; y is halved and shifted by 2 without rounding.
            x = ((int)(Math.random() * (t.length))/2)*2;
            y = ((int)(Math.random() * (t[0].length))/2) + 2;
            // Widths and heights are even numbers from 4 to 12.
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
                    // A shared vertical edge means the new room sits directly left of the earlier
                    // one.
                    if((roomrect.getX()+ roomrect.getWidth()) == aroom.getX()){
                        double aroomy = aroom.getY();
                        double aroomyh = aroom.getY() + aroom.getHeight();
                        if((roomy >= aroomy && roomy <= aroomyh) || (aroomy >= roomy && aroomy <= roomyh)){
                            int min = (int) Math.max(aroomy, roomy);
                            int max = (int) Math.min(aroomyh, roomyh);
                            // The door row is picked inside the span where the two rooms overlap
                            // vertically.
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
                
                // Rooms are added after the adjacency check so a room is never compared with
                // itself.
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
        // The start room is 4 by 10 cells at the offset; its cells are marked so later rooms
        // cannot overlap it.
        BattlematDataGenerator.makeRoom(shapes, new Polygon(), 0+offsetx, 0+offsety, 4+offsetx, 10+offsety, wall, floor, shapelayer, "room");
        for(int i = 0+offsetx; i < 4+offsetx; i++){
            for(int j = 0+offsety; j < 10+offsety; j++){
                checkoverlaps[i][j] = true;
            }
        }
        
        List<Rectangle> rooms = new ArrayList<>();
        
        rooms.add(new Rectangle(offsetx, offsety, 4, 10));
        
        int tries = 0;
        // Grows up to 20 rooms by picking a random existing room and trying one of four
        // directions; 5000 tries caps the loop when space runs out.
        while(rooms.size() < 20 && tries < 5000){
            Rectangle selected = rooms.get((int)(Math.random() * rooms.size()));
            // Only rooms larger than 2 in both sides lean toward a corridor next.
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
        // A corridor preference rerolls values above 2 up to twice, which makes 0 to 2 (the long
        // two-wide shapes) more likely.
        int rnd = (int)(Math.random()*11);
        if(isprefercorridor && rnd > 2){
            rnd = (int) (Math.random()*11);
        }
        if(isprefercorridor && rnd > 2){
            rnd = (int) (Math.random()*11);
        }
        
        int width = 6;
        int height = 2;
        
        // The test for 1 appears twice, so the 14 by 2 shape is never chosen; 0 keeps the default
        // 6 by 2.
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

        // Vertical rooms swap width and height.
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

            // Centres the new room vertically on the exit point; a door goes on its left edge at
            // mid height.
            offsety -= height /2;

            // Returns null without adding a door or shape if the space is taken.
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
            // The room extends left from the exit point, so its right edge meets the exit where
            // the door goes.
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
            // The top exit is an offset from 1 up to about width-1 along the top edge, so it
            // avoids the left corner.
            int topexit = ((int) (Math.random() * width - 1)) + 1;
            success = makeRoomTop(prefercorridor, checkoverlaps, shapes, shapelayer, featurelayer, features, offsetx + topexit, offsety, wall, floor);
            tries++;
        }
        
        if(success != null){
            rooms.add(success);
        }
        
        // The second attempt starts again from null so the first result is not added twice.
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
    
}
