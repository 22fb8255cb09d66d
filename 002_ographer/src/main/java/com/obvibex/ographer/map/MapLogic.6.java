package com.obvibex.ographer.map;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.TerrainType;
import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.undo.Point;
import com.obvibex.ographer.undo.UndoAction;
import com.obvibex.ographer.undo.UndoActionGroup;
import com.obvibex.ographer.undo.UndoRedoHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;
import javafx.util.Pair;

public class MapLogic {

    private static MapShape createCoast(List<MapShape> mapshapes, double x, double y,
                                          double firstxoffset, double firstyoffset,
                                          double startxoffset, double startyoffset,
                                          double priorjoinxoffset, double priorjoinyoffset,
                                          double midxoffset, double midyoffset,
                                          double nextjoinxoffset, double nextjoinyoffset,
                                          double endxoffset, double endyoffset,
                                          double lastxoffset, double lastyoffset,
                                          Point2D extrapt, Terrain t, int numpts,
                                          ViewLevel vl, MapLayer ml, String tag) {

        // Points go in drawing order: a fixed lead-in, a descent to the prior join, a randomized
        // run through the middle, then back out through the next join to a fixed tail. The Polygon
        // joins the last point to the first, so reordering these pairs changes the outline.
        List<Double> pts = new ArrayList<>();
        pts.add(x + firstxoffset);
        pts.add(y + firstyoffset);

        pts.add(x + startxoffset);
        pts.add(y + startyoffset);

        pts.add(x + priorjoinxoffset); //gradually drops off
        pts.add(y + priorjoinyoffset);
        // Jittered points between the prior join and the middle point make the coastline ragged
        // rather than straight. Each call adds numpts extra pairs.
        pts.addAll(addExtraPointsBetweenTwoPoints(x + priorjoinxoffset, y + priorjoinyoffset, x + midxoffset, y + midyoffset, numpts));

        pts.add(x + midxoffset);
        pts.add(y + midyoffset);
        pts.addAll(addExtraPointsBetweenTwoPoints(x + midxoffset, y + midyoffset, x + nextjoinxoffset, y + nextjoinyoffset, numpts));

        pts.add(x + nextjoinxoffset); //gradually rises again
        pts.add(y + nextjoinyoffset);

        pts.add(x + endxoffset);
        pts.add(y + endyoffset);

        pts.add(x + lastxoffset);
        pts.add(y + lastyoffset);
        
        // An optional extra vertex, offset from (x, y) like the others, used to close off an odd
        // corner of the shape.
        if (extrapt != null) {
            pts.add(x + extrapt.getX());
            pts.add(y + extrapt.getY());
        }

        Polygon p = new Polygon();
        p.getPoints().addAll(pts);
        MapShape ms = makeCoastPolygon(t, p, vl, ml);
        // Tags are appended after a space so the shape keeps its default tags. An empty tag adds
        // nothing.
        if (!Objects.equals(tag, "")) {
            ms.setTags(ms.getTags() + " " + tag);
        }
        mapshapes.add(ms);
        return ms;
    }

    /**
     * Same as the other createCoast, but it takes a second middle point so the randomized stretch
     * can bend twice, as for a hook. It adds numpts jittered pairs on each of three segments
     * instead of two.
     */
    private static MapShape createCoast(List<MapShape> mapshapes, double x, double y,
                                          double firstxoffset, double firstyoffset,
                                          double startxoffset, double startyoffset,
                                          double priorjoinxoffset, double priorjoinyoffset,
                                          double midxoffset, double midyoffset,
                                          double midxoffset2, double midyoffset2,
                                          double nextjoinxoffset, double nextjoinyoffset,
                                          double endxoffset, double endyoffset,
                                          double lastxoffset, double lastyoffset,
                                          Point2D extrapt, Terrain t, int numpts,
                                          ViewLevel vl, MapLayer ml, String tag) {

        List<Double> pts = new ArrayList<>();
        pts.add(x + firstxoffset);
        pts.add(y + firstyoffset);

        pts.add(x + startxoffset);
        pts.add(y + startyoffset);

        pts.add(x + priorjoinxoffset); //gradually drops off
        pts.add(y + priorjoinyoffset);
        pts.addAll(addExtraPointsBetweenTwoPoints(x + priorjoinxoffset, y + priorjoinyoffset, x + midxoffset, y + midyoffset, numpts));

        pts.add(x + midxoffset);
        pts.add(y + midyoffset);
        pts.addAll(addExtraPointsBetweenTwoPoints(x + midxoffset, y + midyoffset, x + midxoffset2, y + midyoffset2, numpts));

        pts.add(x + midxoffset2); //in case of a hook or more complex curve
        pts.add(y + midyoffset2);
        pts.addAll(addExtraPointsBetweenTwoPoints(x + midxoffset2, y + midyoffset2, x + nextjoinxoffset, y + nextjoinyoffset, numpts));

        pts.add(x + nextjoinxoffset); //gradually rises again
        pts.add(y + nextjoinyoffset);

        pts.add(x + endxoffset);
        pts.add(y + endyoffset);

        pts.add(x + lastxoffset);
        pts.add(y + lastyoffset);

        if (extrapt != null) {
            pts.add(x + extrapt.getX());
            pts.add(y + extrapt.getY());
        }

        Polygon p = new Polygon();
        p.getPoints().addAll(pts);
        MapShape ms = makeCoastPolygon(t, p, vl, ml);
        if (!Objects.equals(tag, "")) {
            ms.setTags(ms.getTags() + " " + tag);
        }
        mapshapes.add(ms);
        return ms;
    }

    /**
     * Fills every "Blank" cell (only those inside selectedArea, when one is given) with a copy of
     * the nearest non-Blank cell's terrain, measured in grid steps. All changes go into one undo
     * group, so a single undo reverts the whole fill.
     */
    public static void nearestNeighborFill(MapUI mapUI, UndoRedoHandler undoRedoHandler, ViewLevel vl, Terrain[][] terrain, boolean addRandomnessToNewTerrain, Shape selectedArea) {

        //Analyze current map...
        Terrain[][] terrainorig = new Terrain[terrain.length][terrain[0].length];
        for (int x = 0; x < terrain.length; x++) {
            for (int y = 0; y < terrain[0].length; y++) {
                terrainorig[x][y] = new Terrain(terrain[x][y].getTypeName(), true);
            }
        }

        // The group is pushed before it has any actions. Actions added below land in this same
        // pushed group.
        UndoActionGroup uag = new UndoActionGroup();
        undoRedoHandler.push(uag);

        //Do the filling, based on map analysis above:
        for (int x = 0; x < terrain.length; x++) {
            for (int y = 0; y < terrain[0].length; y++) {

                Pair<Double, Double> pair = mapUI.getModelPtFromTerrain(x, y);
                if ((selectedArea == null || selectedArea.contains(new Point2D(pair.getKey(), pair.getValue()))) //Fill everything if no area specified
                        && terrain[x][y].getTypeName().equals("Blank")) {

                    // Uses a strict < comparison, so when two sources are equally close the first
                    // one found wins.
                    double closestdistance = Double.MAX_VALUE;
                    Terrain t = null;
                    for (int xdiff = 0; xdiff < terrain.length; xdiff++) {
                        for (int ydiff = 0; ydiff < terrain[0].length; ydiff++) {

                            if ((x + xdiff < terrain.length) && (y + ydiff < terrain[0].length)
                                    && !terrainorig[x + xdiff][y + ydiff].getTypeName().equals("Blank")) {
                                // Euclidean distance in cell indices. For example, xdiff 3 and
                                // ydiff 4 gives 5.
                                double tempcd = Math.sqrt(xdiff * xdiff + ydiff * ydiff);
                                if (tempcd < closestdistance) {
                                    closestdistance = tempcd;
                                    t = terrainorig[x + xdiff][y + ydiff];
                                }
                            }
                            if ((x - xdiff >= 0) && (y - ydiff >= 0)
                                    && !terrainorig[x - xdiff][y - ydiff].getTypeName().equals("Blank")) {
                                double tempcd = Math.sqrt(xdiff * xdiff + ydiff * ydiff);
                                if (tempcd < closestdistance) {
                                    closestdistance = tempcd;
                                    t = terrainorig[x - xdiff][y - ydiff];
                                }
                            }
                            if ((x + xdiff < terrain.length) && (y - ydiff >= 0)
                                    && !terrainorig[x + xdiff][y - ydiff].getTypeName().equals("Blank")) {
                                double tempcd = Math.sqrt(xdiff * xdiff + ydiff * ydiff);
                                if (tempcd < closestdistance) {
                                    closestdistance = tempcd;
                                    t = terrainorig[x + xdiff][y - ydiff];
                                }
                            }
                            if ((x - xdiff >= 0) && (y + ydiff < terrain[0].length)
                                    && !terrainorig[x - xdiff][y + ydiff].getTypeName().equals("Blank")) {
                                double tempcd = Math.sqrt(xdiff * xdiff + ydiff * ydiff);
                                if (tempcd < closestdistance) {
                                    closestdistance = tempcd;
                                    t = terrainorig[x - xdiff][y + ydiff];
                                }
                            }
                        }
                    }
                    // A null t means no non-Blank source was reachable, so the cell stays Blank
                    // and no undo action is recorded.
                    if (t != null) {
                        Terrain oldt = terrain[x][y];
                        // A fresh Terrain is created for each cell so filled cells never share one
                        // instance with the source.
                        terrain[x][y] = new Terrain(getNewType(t.getTypeName(), addRandomnessToNewTerrain), true);
                        uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.TERRAIN, null, terrain[x][y], oldt, x, y, vl));
                    }
                }
            }
        }
    }

    /**
     * Maps a terrain type name to a possibly varied one. With randomness on, there is a 10% chance
     * of switching to one of the type's similar terrains first. Names ending in " A" to " E" are
     * then swapped for a random lettered sibling that exists in terrainTypes. oldtype must be a
     * key in terrainTypes.
     */
    public static String getNewType(String oldtype, boolean addRandomnessToNewTerrain) {

        //Go find a similar terrain (if exists):
        TerrainType tt = Terrain.terrainTypes.get(oldtype);
        if (addRandomnessToNewTerrain
                && tt.getSimilarTerrain() != null
                && tt.getSimilarTerrain().length > 0
                && Math.random() < .1) {
            //Set new terrain based on "similar terrain" so that there's some variety
            oldtype = tt.getSimilarTerrain()[(int) (Math.random() * tt.getSimilarTerrain().length)];
        }

        //Next, if it is terrain with A/B/C appendage, choose among those so that some variety
        if (!oldtype.endsWith(" A") && !oldtype.endsWith(" B") && !oldtype.endsWith(" C") && !oldtype.endsWith(" D") && !oldtype.endsWith(" E")) {
            return oldtype;
        } else {
            // Strips the two-character suffix. For example, "Forest B" becomes "Forest", and the
            // siblings "Forest A" through "Forest Z" are then looked up.
            String ot = oldtype.substring(0, oldtype.length() - 2);
            List<String> types = new ArrayList<>();
            String[] suffixes = new String[]{" A", " B", " C", " D", " E", " F", " G", " H", " I", " J", " K", " L", " M", " N", " O", " P", " Q", " R", " S", " T", " U", " V", " W", " X", " Y", " Z"};
            for (String suf : suffixes) {
                TerrainType t = Terrain.terrainTypes.get(ot + suf);
                if (t != null) {
                    types.add(t.getType());
                }
            }
            // Picks uniformly among the siblings found. Since the input's own variant normally
            // exists, the list is expected to hold at least one entry.
            return types.get((int) (Math.random() * types.size()));
        }
    }

    /**
     * Isometric ("ISO ") terrains get an image texture chosen by keywords in their name, falling
     * back to "Grass". Other terrains get a flat colour: white when icy, otherwise the terrain's
     * own background colour, otherwise its type's default colour.
     */
    private static MapShape makeCoastPolygon(Terrain t, Polygon p, ViewLevel currentvl, MapLayer ml) {
        // A stroke width of 0 lets adjacent coast pieces blend without an outline.
        p.setStrokeWidth(0);
        String texturename = "Grass";
        // The keyword checks run in order, so a name matching several keywords takes the first
        // branch. For example, a deciduous forest name that also mentions hills gets "Forest
        // Deciduous".
        if (t.getTypeName().startsWith("ISO ")) {
            if (t.getTypeName().toLowerCase().contains("forest") && t.getTypeName().toLowerCase().contains("deciduous")) {
                texturename = "Forest Deciduous";
            } else if (t.getTypeName().toLowerCase().contains("forest") && t.getTypeName().toLowerCase().contains("evergreen")) {
                texturename = "Forest Evergreen";
            } else if (t.getTypeName().toLowerCase().contains("desert") && t.getTypeName().toLowerCase().contains("rocky")) {
                texturename = "Desert Rocky";
            } else if (t.getTypeName().toLowerCase().contains("desert") && t.getTypeName().toLowerCase().contains("cactus")) {
                texturename = "Desert Rocky";
            } else if (t.getTypeName().toLowerCase().contains("desert") && t.getTypeName().toLowerCase().contains("sandy")) {
                texturename = "Desert Sandy";
            } else if (t.getTypeName().toLowerCase().contains("jungle")) {
                texturename = "Jungle";
            } else if (t.getTypeName().toLowerCase().contains("badlands")) {
                texturename = "Badlands";
            } else if (t.getTypeName().toLowerCase().contains("grassland")) {
                texturename = "Grassland";
            } else if (t.getTypeName().toLowerCase().contains("hills")) {
                texturename = "Hills";
            } else if (t.getTypeName().toLowerCase().contains("mountain")) {
                texturename = "Mountain";
            } else if (t.getTypeName().toLowerCase().contains("swamp")) {
                texturename = "Swamp";
            } else if (t.getTypeName().toLowerCase().contains("volcano")) {
                texturename = "Volcano";
            }

            TextureType tt = TextureType.ALL_TEXTURES.get(texturename);
            Image fillicon = tt.getIcon();
            p.setFill(new ImagePattern(fillicon, 0.0, 0.0, 100.0, 173.0, false));

            MapShape ms = new MapShape(ViewLevel.WORLD, currentvl, p, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE,
                    false, "coastline", 0, 0, 0, 0, true, true, true, true, ml);
            ms.setFillTexture(TextureType.ALL_TEXTURES.get(tt.getType()));
            return ms;
        } else {
            if (t.isIcy()) {
                p.setFill(Color.WHITE);
            } else if (t.getBackgroundColor() != null) {
                p.setFill(t.getBackgroundColor());
            } else {
                p.setFill(t.getType().getBgColor());
            }
            MapShape ms = new MapShape(ViewLevel.WORLD, currentvl, p, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE,
                    false, "coastline", 0, 0, 0, 0, true, true, true, true, ml);
            return ms;
        }
    }

    /**
     * Returns numtoadd interleaved x,y pairs that walk from the prior point toward the next one,
     * each jittered by up to half a step on each axis. For example, prior 0 and next 10 with
     * numtoadd 5 gives a step of 2 and x values near 0, 2, 4, 6, 8, each off by up to ±1. The
     * first pair sits at the prior point plus jitter, and the next point itself is never included.
     * When numtoadd is 0 the loop does not run and the list is empty.
     */
    private static List<Double> addExtraPointsBetweenTwoPoints(double priorx, double priory, double nextx, double nexty, int numtoadd) {
        List<Double> pts = new ArrayList<>();
        // Half the per-step distance, so a jittered point can never pass its neighbour's slot. The
        // sign follows the direction of travel.
        double maxadjx = ((nextx - priorx) / numtoadd) / 2;
        double maxadjy = ((nexty - priory) / numtoadd) / 2;
        for (int i = 0; i < numtoadd; i++) {
            // Uniform in [-maxadjx, +maxadjx).
            double adjx = Math.random() * maxadjx * 2 - maxadjx;
            double adjy = Math.random() * maxadjy * 2 - maxadjy;
            pts.add(priorx + ((nextx - priorx) / numtoadd * i) + adjx);
            pts.add(priory + ((nexty - priory) / numtoadd * i) + adjy);
        }
        return pts;
    }

    /**
     * Returns the up to six hex neighbours of cell (i, j), keyed by their grid position.
     * Neighbours that fall off the grid are left out, so edge cells return fewer entries. Which
     * diagonals apply depends on the parity of j for ROWS or of i for COLUMNS, since alternate
     * lines are offset.
     */
    public static Map<Point, Terrain> getAdjTerrainPoint(Terrain[][] terrain, HexOrientation ho, int i, int j) {
        Map<Point, Terrain> out = new HashMap<>();
        if (ho.equals(HexOrientation.ROWS)) {
            if (i > 0) {
                out.put(new Point(i - 1, j), terrain[i - 1][j]);
            }
            if (i + 1 < terrain.length) {
                out.put(new Point(i + 1, j), terrain[i + 1][j]);
            }
            if (j % 2 == 0) { //even rows are offset to the left (e.g., 0,0 polygon is below 1,0)
                if (i > 0 && j > 0) {
                    out.put(new Point(i - 1, j - 1), terrain[i - 1][j - 1]);
                }
                if (j > 0) {
                    out.put(new Point(i, j - 1), terrain[i][j - 1]);
                }
                if (j + 1 < terrain[i].length) {
                    out.put(new Point(i, j + 1), terrain[i][j + 1]);
                }
                if (i > 0 && j + 1 < terrain[i].length) {
                    out.put(new Point(i - 1, j + 1), terrain[i - 1][j + 1]);
                }
            } else {
                if (j > 0) {
                    out.put(new Point(i, j - 1), terrain[i][j - 1]); //5
                }
                if (i + 1 < terrain.length && j > 0) {
                    out.put(new Point(i + 1, j - 1), terrain[i + 1][j - 1]);//0
                }
                if (i + 1 < terrain.length && j + 1 < terrain[i].length) {
                    out.put(new Point(i + 1, j + 1), terrain[i + 1][j + 1]);
                }
                if (j + 1 < terrain[i].length) {
                    out.put(new Point(i, j + 1), terrain[i][j + 1]);//3
                }
            }
        } else { //ho.equals(HexOrientation.COLUMNS)
            if (j > 0) {
                out.put(new Point(i, j - 1), terrain[i][j - 1]); // 0
            }
            if (j + 1 < terrain[i].length) {
                out.put(new Point(i, j + 1), terrain[i][j + 1]);//3
            }
            // Even columns look to the j-1 row for their diagonals, and odd columns look to the
            // j+1 row.
            if (i % 2 == 0) {
                if (i > 0 && j > 0) {
                    out.put(new Point(i - 1, j - 1), terrain[i - 1][j - 1]);//5
                }
                if (i > 0) {
                    out.put(new Point(i - 1, j), terrain[i - 1][j]);//4
                }
                if (i + 1 < terrain.length && j > 0) {
                    out.put(new Point(i + 1, j - 1), terrain[i + 1][j - 1]);//1
                }
                if (i + 1 < terrain.length) {
                    out.put(new Point(i + 1, j), terrain[i + 1][j]);//2
                }
            } else {
                if (i > 0) {
                    out.put(new Point(i - 1, j), terrain[i - 1][j]);//5
                }
                if (i > 0 && j + 1 < terrain[i].length) {
                    out.put(new Point(i - 1, j + 1), terrain[i - 1][j + 1]);//4
                }
                if (i + 1 < terrain.length) {
                    out.put(new Point(i + 1, j), terrain[i + 1][j]);//1
                }
                if (i + 1 < terrain.length && j + 1 < terrain[i].length) {
                    out.put(new Point(i + 1, j + 1), terrain[i + 1][j + 1]);//2
                }
            }
        }
        return out;
    }

    /**
     * The same neighbour selection as getAdjTerrainPoint, but keyed by direction 0 to 5 instead of
     * position. Missing keys mean the neighbour is off the grid. The numbering matches the
     * direction notes in getAdjTerrainPoint.
     */
    public static Map<Integer, Terrain> getAdjTerrainByDirections(Terrain[][] terrain, HexOrientation ho, int i, int j) {
        Map<Integer, Terrain> out = new HashMap<>();
        if (ho.equals(HexOrientation.ROWS)) {
            if (i > 0) {
                out.put(4, terrain[i - 1][j]);
            }
            if (i + 1 < terrain.length) {
                out.put(1, terrain[i + 1][j]);
            }
            // For even rows the diagonal neighbours are at i-1 and i, and for odd rows at i and
            // i+1.
            if (j % 2 == 0) { //even rows are offset to the left (e.g., 0,0 polygon is below 1,0)
                if (i > 0 && j > 0) {
                    out.put(5, terrain[i - 1][j - 1]);
                }
                if (j > 0) {
                    out.put(0, terrain[i][j - 1]);
                }
                if (j + 1 < terrain[i].length) {
                    out.put(2, terrain[i][j + 1]);
                }
                if (i > 0 && j + 1 < terrain[i].length) {
                    out.put(3, terrain[i - 1][j + 1]);
                }
            } else {
                if (j > 0) {
                    out.put(5, terrain[i][j - 1]);
                }
                if (i + 1 < terrain.length && j > 0) {
                    out.put(0, terrain[i + 1][j - 1]);
                }
                if (i + 1 < terrain.length && j + 1 < terrain[i].length) {
                    out.put(2, terrain[i + 1][j + 1]);
                }
                if (j + 1 < terrain[i].length) {
                    out.put(3, terrain[i][j + 1]);
                }
            }
        } else { //ho.equals(HexOrientation.COLUMNS)
            if (j > 0) {
                out.put(0, terrain[i][j - 1]);
            }
            if (j + 1 < terrain[i].length) {
                out.put(3, terrain[i][j + 1]);
            }
            if (i % 2 == 0) {
                if (i > 0 && j > 0) {
                    out.put(5, terrain[i - 1][j - 1]);
                }
                if (i > 0) {
                    out.put(4, terrain[i - 1][j]);
                }
                if (i + 1 < terrain.length && j > 0) {
                    out.put(1, terrain[i + 1][j - 1]);
                }
                if (i + 1 < terrain.length) {
                    out.put(2, terrain[i + 1][j]);
                }
            } else {
                if (i > 0) {
                    out.put(5, terrain[i - 1][j]);
                }
                if (i > 0 && j + 1 < terrain[i].length) {
                    out.put(4, terrain[i - 1][j + 1]);
                }
                if (i + 1 < terrain.length) {
                    out.put(1, terrain[i + 1][j]);
                }
                if (i + 1 < terrain.length && j + 1 < terrain[i].length) {
                    out.put(2, terrain[i + 1][j + 1]);
                }
            }
        }
        return out;
    }
}
