package com.obvibex.ographer.map;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.undo.PointInt;
import com.obvibex.ographer.undo.UndoAction;
import com.obvibex.ographer.undo.UndoActionGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.geometry.Point2D;

public class MapLogic
{
    /**
     * Coast placement for a run of sides. The sides checked are sidescount consecutive directions
     * starting at firstwater and wrapping modulo 6; for example firstwater 4 and sidescount 3
     * checks 4, 5 and 0. The feature is placed only if every one of those sides is still in
     * waters.
     */
    private static void checkAnyNumSidesAddCoast(List<Double> waters, String fname, boolean hflip, boolean vflip, double rotate, Map<String, List<String>> shoreTypesToShores, MapData md, UndoActionGroup uag, ViewLevel vl, int i, int j, MapLayer ml, double firstwater, int sidescount)
    {
        // Nothing happens unless this feature name, lower-cased, maps to a non-empty list of shore
        // images. The lookup is repeated, so the map must not change between the two calls.
        if (shoreTypesToShores.get(fname.toLowerCase()) != null && shoreTypesToShores.get(fname.toLowerCase()).size() != 0)
        {
            boolean isValid = true;
            for (int k = 0; k < sidescount; k++)
            {
                // waters holds Double, and (firstwater + k) % 6 is a double that gets boxed to
                // Double, so contains() compares Double values. An entry stored as 1.0 matches; an
                // Integer 1 would never match.
                if (!waters.contains(((firstwater + k) % 6)))
                {
                    isValid = false;
                    break;
                }
            }
            if (isValid)
            {
                // Column-oriented tiles use a scale of 100 and row-oriented tiles use 115.
                int scale = (md.getTileOrientation() == HexOrientation.COLUMNS) ? 100 : 115;
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, hflip, vflip, rotate, fname, scale, shoreTypesToShores);

                // The covered sides are removed so a later call cannot place a second coast on the
                // same sides. Order matters: callers that try longer runs first keep them from
                // being split into shorter pieces.
                for (int k = 0; k < sidescount; k++)
                {
                    // The argument is a double, so this calls remove(Object) and drops the first
                    // equal Double value. It does not call remove(int index). Casting it to int
                    // would change which overload runs.
                    waters.remove((firstwater + k) % 6);
                }
            }
        }
    }
    /**
     * Places one randomly chosen shore image as a "coast" feature centred on tile (i, j). It is
     * shown only at the given view level. The caller must pass a name whose shore list is
     * non-empty, or get() on the random index fails.
     */
    private static void addSingleIsoCoastToTile(MapData md, UndoActionGroup uag, ViewLevel vl, int i, int j, MapLayer ml, boolean hflip, boolean vflip, double rotate, String fname, double scale, Map<String, List<String>> shoreTypesToShores)
    {
        List<String> possibleShores = shoreTypesToShores.get(fname.toLowerCase());
        // Math.random() is below 1, so the index is always in 0..size-1.
        String shore = possibleShores.get((int) (Math.random() * possibleShores.size()));
        // Shore images whose names do not start with " Isometric" (note the leading space) are
        // drawn 2.5% larger. For example, 100 becomes 102.5 and 115 becomes 117.875.
        if (!shore.startsWith(" Isometric"))
        {
            scale = scale * 1.025;
        }
        Feature coast = new Feature(shore, false, false, false, false, null, rotate, null,
                scale, -1, hflip, vflip, null, "coast",
                vl == ViewLevel.WORLD, vl == ViewLevel.CONTINENT, vl == ViewLevel.KINGDOM, vl == ViewLevel.PROVINCE,
                ml);
        // Tile centre for column layout. i * 300 * 3 / 4 is integer arithmetic, but 900 / 4 = 225
        // exactly, so it never truncates. For example, i = 3 gives x = 825.
        double locx = i * 300 * 3 / 4 + 150;
        // Odd columns are shifted down half a tile. The 149.9 + [0, 0.2) jitter puts y within 0.1
        // of the centre. For example, i = 3, j = 2 gives y of about 600 + 150 + 150 = 900.
        double locy = (j * 300) + (i % 2 == 0 ? 0 : 150) + 149.9 + (Math.random() * .2);
        // Row layout swaps the roles: odd rows shift right by 150, and rows step by 225
        // vertically.
        if (md.getTileOrientation() == HexOrientation.ROWS)
        {
            locx = (i * 300) + (j % 2 == 0 ? 0 : 150) + 150;
            locy = (j * 300 * 3 / 4) + 149.9 + (Math.random() * .2);
        }
        md.addNewFeature(vl, uag, coast, locx, locy);
    }
    /**
     * Adds coastline shapes on a water tile along every side that touches land, and records one
     * undo ADD per shape in uag. Each shape is tagged "Grid:i,jD", where D is the side.
     * Neighbouring tiles read these tags to join their coast ends to this one, so the tag format
     * must stay in step with the lookups below. Does nothing for tiles whose type name lacks
     * "water", ignoring case.
     */
    public static void addCoastlineToTile(UndoActionGroup uag, MapData md, List<MapShape> mapshapes, int i, int j, int averagewidth, ViewLevel vl, MapLayer ml, boolean changeToSea)
    {
        Terrain[][] terrain = md.getTerrain(vl);
        HexOrientation ho = md.getTileOrientation();
        boolean wascoast = false;
        // Widths below 7 are raised to 7. The width scales how far the random points may stray
        // from the tile edge, via averagewidth / 150.
        if (averagewidth < 7)
        {
            averagewidth = 7;
        }
        //Existing coast shapes keyed by their "Grid:" tag
        TreeMap<String, MapShape> coastsByCoord = new TreeMap<>();
        // Only the first "Grid:" tag of each shape is used. A later shape with the same tag
        // replaces an earlier one in the map, so the last shape in the list wins.
        for (MapShape ms1 : mapshapes)
        {
            String[] tags = ms1.getTags().split(" ");
            for (String tag : tags)
            {
                if (tag.startsWith("Grid:"))
                {
                    coastsByCoord.put(tag, ms1);
                    break;
                }
            }
        }
        // Only water tiles get coast. The test is a case-insensitive substring match on the type
        // name.
        if (terrain[i][j].getTypeName().toLowerCase().contains("water"))
        {
            //Point offsets below are relative to the tile centre (x, y)
            Map<Integer, Terrain> adjacentTerrain = getAdjTerrainByDirections(terrain, ho, i, j);
            // These x and y values are the column-layout centre. The row branch below recomputes
            // both, and its y has no jitter.
            double x = i * 300 * 3 / 4 + 150;
            double y = (j * 300) + (i % 2 == 0 ? 0 : 150) + 149.9 + (Math.random() * .2);
            // In column layout, directions are 0 = N, 1 = NE, 2 = SE, 3 = S, 4 = SW, 5 = NW, as
            // the variable names below show.
            if (ho == HexOrientation.COLUMNS)
            {
                Terrain north = adjacentTerrain.get(0);
                Terrain northeast = adjacentTerrain.get(1);
                Terrain southeast = adjacentTerrain.get(2);
                Terrain south = adjacentTerrain.get(3);
                Terrain southwest = adjacentTerrain.get(4);
                Terrain northwest = adjacentTerrain.get(5);
                if (isTerrainLand(north))
                {
                    // The mid point lies anywhere across the top edge in x. In y it runs from -125
                    // down to a depth that grows with the width; for example, width 7 gives -125
                    // to about -113.3.
                    double randommidx = -75 + (Math.random() * 150);
                    double randommidy = -125 + (Math.random() * 250 * averagewidth / 150);
                    // ltpt is near 1, so the end point sits near the corner at (-75, -150). With
                    // width 7, ltpt lies in (0.953, 1], and ltpt = 1 gives exactly (-75, -150).
                    double ltpt = 1 - (Math.random() * averagewidth / 150);
                    double ltptx = (ltpt * 75) - 150;
                    double ltpty = ltpt * -150;
                    double rtpt = 1 - (Math.random() * averagewidth / 150);
                    double rtptx = 150 - (rtpt * 75);
                    double rtpty = rtpt * -150;

                    //Line up with coast already placed on neighbouring tiles
                    PointInt nw = getAdjTerrainCoordByDirections(terrain, ho, i, j, 5);
                    if (nw != null)
                    {
                        MapShape nwnems = coastsByCoord.get("Grid:" + nw.getX() + "," + nw.getY() + "NE");
                        if (nwnems != null)
                        {
                            List<Point2D> pts = nwnems.getShapePoints();
                            // The neighbour's points are read only when it has more than 3 of
                            // them. Shorter shapes keep the random ends.
                            if (pts.size() > 3)
                            {
                                ltptx = pts.get(pts.size() - 3).getX() - x;
                                ltpty = pts.get(pts.size() - 3).getY() - y;
                            }
                        }
                    }
                    // The right end is joined to the start side of the NE neighbour's NW coast,
                    // its point 2. Which index is used depends on which end of the neighbour's
                    // curve touches this side.
                    PointInt ne = getAdjTerrainCoordByDirections(terrain, ho, i, j, 1);
                    if (ne != null)
                    {
                        MapShape nenwms = coastsByCoord.get("Grid:" + ne.getX() + "," + ne.getY() + "NW");
                        if (nenwms != null)
                        {
                            List<Point2D> pts = nenwms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                rtptx = pts.get(2).getX() - x;
                                rtpty = pts.get(2).getY() - y;
                            }
                        }
                    }

                    MapShape ms;
                    // About 60% of coasts are one curve through a single random mid point. The
                    // rest pass through two mid points.
                    if (Math.random() < .6)
                    {
                        //Single curve
                        ms = createCoast(mapshapes, x, y, -112.5, -225, -75, -150, ltptx, ltpty, randommidx, randommidy, rtptx, rtpty, 75, -150, 112.5, -225, null, north, 10, vl, ml, "Grid:" + i + "," + j + "N");
                    }
                    else
                    {
                        //Bendy angular curve
                        randommidx = -75 + (Math.random() * 75);
                        double randommidx2 = (Math.random() * 75);
                        double randommidy2 = -125 + (Math.random() * 250 * averagewidth / 150);
                        ms = createCoast(mapshapes, x, y, -112.5, -225, -75, -150, ltptx, ltpty, randommidx, randommidy, randommidx2, randommidy2, rtptx, rtpty, 75, -150, 112.5, -225, null, north, 6, vl, ml, "Grid:" + i + "," + j + "N");
                    }
                    // Each shape gets its own undo entry inside the group, so one undo removes all
                    // coast added by this call.
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
                    wascoast = true;
                }
                if (isTerrainLand(northeast))
                {
                    // One random value drives both edge1x and edge1y. This keeps edge1 on the
                    // straight line from (75, -150) to (150, 0), along the NE edge.
                    double random = Math.random();
                    double edge1x = 75 + (random * 75);
                    double edge1y = -150 + (random * 150);
                    // The mid point moves inward from edge1 by a random distance, two parts in x
                    // to one in y. For example, distance 9 moves it by (-6, +3).
                    double distance = Math.random() * 250 * averagewidth / 150;
                    double randommidx = edge1x - (distance * 2 / 3);
                    double randommidy = edge1y + (distance / 3);
                    double rtpt = Math.random() * averagewidth / 150;
                    double rtptx = rtpt * 75;
                    double rtpty = -150;
                    double ltpt = Math.random() * averagewidth / 150;
                    double ltptx = 150 - (ltpt * 75);
                    double ltpty = (ltpt * 150);
                    // Joins to the N neighbour's SE coast and the SE neighbour's N coast so the
                    // coastline continues across tiles.
                    PointInt n = getAdjTerrainCoordByDirections(terrain, ho, i, j, 0);
                    if (n != null)
                    {
                        MapShape nsms = coastsByCoord.get("Grid:" + n.getX() + "," + n.getY() + "SE");
                        if (nsms != null)
                        {
                            List<Point2D> pts = nsms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                rtptx = pts.get(pts.size() - 3).getX() - x;
                                rtpty = pts.get(pts.size() - 3).getY() - y;
                            }
                        }
                    }
                    PointInt se = getAdjTerrainCoordByDirections(terrain, ho, i, j, 2);
                    if (se != null)
                    {
                        MapShape senms = coastsByCoord.get("Grid:" + se.getX() + "," + se.getY() + "N");
                        if (senms != null)
                        {
                            List<Point2D> pts = senms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                ltptx = pts.get(2).getX() - x;
                                ltpty = pts.get(2).getY() - y;
                            }
                        }
                    }
                    MapShape ms;
                    if (Math.random() < .6)
                    {
                        //Single curve
                        ms = createCoast(mapshapes, x, y, 112.5, -225, 75, -150, rtptx, rtpty, randommidx, randommidy, ltptx, ltpty, 150, 0, 200, 0, null, northeast, 10, vl, ml, "Grid:" + i + "," + j + "NE");
                    }
                    else
                    {
                        //Bendy angular curve
                        distance = Math.random() * 250 * averagewidth / 150;
                        double edge1x2 = 120 + (random * 30);
                        double edge1y2 = -75 + (random * 75);
                        double distance2 = Math.random() * 250 * averagewidth / 150;
                        double randommidx2 = edge1x2 - (distance2 * 2 / 3);
                        double randommidy2 = edge1y2 + (distance2 / 3);
                        ms = createCoast(mapshapes, x, y, 112.5, -225, 75, -150, rtptx, rtpty, randommidx, randommidy, randommidx2, randommidy2, ltptx, ltpty, 150, 0, 200, 0, null, northeast, 10, vl, ml, "Grid:" + i + "," + j + "NE");
                    }
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
                    wascoast = true;
                }
                if (isTerrainLand(northwest))
                {
                    // This is the mirror of the NE case. edge1 runs along the NW edge from (-75,
                    // -150) to (-150, 0), and the mid point moves inward to the right.
                    double random = Math.random();
                    double edge1x = -75 - (random * 75);
                    double edge1y = -150 + (random * 150);
                    double distance = Math.random() * 250 * averagewidth / 150;
                    double randommidx = edge1x + (distance * 2 / 3);
                    double randommidy = edge1y + (distance / 3);
                    double ltpt = Math.random() * averagewidth / 150;
                    double ltptx = ltpt * -75;
                    double ltpty = -150;
                    double rtpt = Math.random() * averagewidth / 150;
                    double rtptx = (rtpt * 75) - 150;
                    double rtpty = (rtpt * 150);
                    // Direction 0 is the N neighbour. Its SW coast supplies the left end at that
                    // shape's point 2.
                    PointInt n = getAdjTerrainCoordByDirections(terrain, ho, i, j, 0);
                    if (n != null)
                    {
                        MapShape nsms = coastsByCoord.get("Grid:" + n.getX() + "," + n.getY() + "SW");
                        if (nsms != null)
                        {
                            List<Point2D> pts = nsms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                ltptx = pts.get(2).getX() - x;
                                ltpty = pts.get(2).getY() - y;
                            }
                        }
                    }
                    // Direction 4 is the SW neighbour. Its N coast supplies the right end.
                    PointInt sw = getAdjTerrainCoordByDirections(terrain, ho, i, j, 4);
                    if (sw != null)
                    {
                        MapShape senms = coastsByCoord.get("Grid:" + sw.getX() + "," + sw.getY() + "N");
                        if (senms != null)
                        {
                            List<Point2D> pts = senms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                rtptx = pts.get(pts.size() - 3).getX() - x;
                                rtpty = pts.get(pts.size() - 3).getY() - y;
                            }
                        }
                    }
                    MapShape ms;
                    if (Math.random() < .6)
                    {
                        //Single curve
                        ms = createCoast(mapshapes, x, y, -200, 0, -150, 0, rtptx, rtpty, randommidx, randommidy, ltptx, ltpty, -75, -150, -112.5, -225, null, northwest, 5, vl, ml, "Grid:" + i + "," + j + "NW");
                    }
                    else
                    {
                        //Bendy angular curve
                        distance = Math.random() * 250 * averagewidth / 150;
                        double edge1x2 = -75 - (random * 30);
                        double edge1y2 = -75 + (random * 75);
                        double distance2 = Math.random() * 250 * averagewidth / 150;
                        double randommidx2 = edge1x2 + (distance2 * 2 / 3);
                        double randommidy2 = edge1y2 + (distance2 / 3);
                        ms = createCoast(mapshapes, x, y, -200, 0, -150, 0, rtptx, rtpty, randommidx, randommidy, randommidx2, randommidy2, ltptx, ltpty, -75, -150, -112.5, -225, null, northwest, 5, vl, ml, "Grid:" + i + "," + j + "NW");
                    }
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
                    wascoast = true;
                }
                if (isTerrainLand(south))
                {
                    double randommidx = -75 + (Math.random() * 150);
                    // Here the mid depth uses averagewidth * 2 rather than a fraction of 150. For
                    // example, width 7 gives y between 111 and 125.
                    double randommidy = 125 - (Math.random() * averagewidth * 2);
                    // Unlike the north side, rtpt and ltpt here span the full 0..1 range, not
                    // values near 1.
                    double rtpt = Math.random();
                    double rtptx = 150 - (rtpt * 75);
                    double rtpty = (rtpt * 150);
                    double ltpt = Math.random();
                    double ltptx = -75 + (ltpt * -75);
                    double ltpty = 150 - (ltpt * 150);

                    //Line up with coast already placed on neighbouring tiles
                    PointInt se = getAdjTerrainCoordByDirections(terrain, ho, i, j, 2);
                    if (se != null)
                    {
                        MapShape senwms = coastsByCoord.get("Grid:" + se.getX() + "," + se.getY() + "SW");
                        if (senwms != null)
                        {
                            List<Point2D> pts = senwms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                rtptx = pts.get(pts.size() - 3).getX() - x;
                                rtpty = pts.get(pts.size() - 3).getY() - y;
                            }
                        }
                    }
                    PointInt sw = getAdjTerrainCoordByDirections(terrain, ho, i, j, 4);
                    if (sw != null)
                    {
                        MapShape swnms = coastsByCoord.get("Grid:" + sw.getX() + "," + sw.getY() + "SE");
                        if (swnms != null)
                        {
                            List<Point2D> pts = swnms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                ltptx = pts.get(2).getX() - x;
                                ltpty = pts.get(2).getY() - y;
                            }
                        }
                    }
                    MapShape ms;
                    if (Math.random() < .6)
                    {
                        //Single curve
                        ms = createCoast(mapshapes, x, y, 112.5, 225, 75, 150, rtptx, rtpty, randommidx, randommidy, ltptx, ltpty, -75, 150, -112.5, 225, null, south, 5, vl, ml, "Grid:" + i + "," + j + "S");
                    }
                    else
                    {
                        //Bendy angular curve
                        randommidx = Math.random() * 75;
                        double randommidx2 = -75 + (Math.random() * 75);
                        double randommidy2 = 125 - (Math.random() * averagewidth * 2);
                        ms = createCoast(mapshapes, x, y, 112.5, 225, 75, 150, rtptx, rtpty, randommidx, randommidy, randommidx2, randommidy2, ltptx, ltpty, -75, 150, -112.5, 225, null, south, 5, vl, ml, "Grid:" + i + "," + j + "S");
                    }
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
                    wascoast = true;
                }
                if (isTerrainLand(southeast))
                {
                    // This is the mirror of NE in the lower half. edge1 runs from (75, 150) to
                    // (150, 0), and the mid point moves up and inward.
                    double random = Math.random();
                    double edge1x = 75 + (random * 75);
                    double edge1y = 150 - (random * 150);
                    double distance = Math.random() * 250 * averagewidth / 150;
                    double randommidx = edge1x - (distance * 2 / 3);
                    double randommidy = edge1y - (distance / 3);
                    double rtpt = Math.random();
                    double rtptx = 150 - (rtpt * 75);
                    double rtpty = (rtpt * -150);
                    double ltpt = Math.random();
                    double ltptx = ltpt * 75;
                    double ltpty = 150;

                    // The NE neighbour's S coast and the S neighbour's NE coast supply the two
                    // ends.
                    PointInt ne = getAdjTerrainCoordByDirections(terrain, ho, i, j, 1);
                    if (ne != null)
                    {
                        MapShape nesms = coastsByCoord.get("Grid:" + ne.getX() + "," + ne.getY() + "S");
                        if (nesms != null)
                        {
                            List<Point2D> pts = nesms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                rtptx = pts.get(pts.size() - 3).getX() - x;
                                rtpty = pts.get(pts.size() - 3).getY() - y;
                            }
                        }
                    }
                    PointInt s = getAdjTerrainCoordByDirections(terrain, ho, i, j, 3);
                    if (s != null)
                    {
                        MapShape swnms = coastsByCoord.get("Grid:" + s.getX() + "," + s.getY() + "NE");
                        if (swnms != null)
                        {
                            List<Point2D> pts = swnms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                ltptx = pts.get(2).getX() - x;
                                ltpty = pts.get(2).getY() - y;
                            }
                        }
                    }
                    MapShape ms;
                    if (Math.random() < .6)
                    {
                        ms = createCoast(mapshapes, x, y, 200, 0, 150, 0, rtptx, rtpty, randommidx, randommidy, ltptx, ltpty, 75, 150, 112.5, 225, null, southeast, 5, vl, ml, "Grid:" + i + "," + j + "SE");
                    }
                    else
                    {
                        //Bendy angular curve
                        distance = Math.random() * 250 * averagewidth / 150;
                        double edge1x2 = 75 + (random * 30);
                        double edge1y2 = 75 + (random * 75);
                        double distance2 = Math.random() * 250 * averagewidth / 150;
                        double randommidx2 = edge1x2 - (distance2 * 2 / 3);
                        double randommidy2 = edge1y2 - (distance2 / 3);
                        ms = createCoast(mapshapes, x, y, 200, 0, 150, 0, rtptx, rtpty, randommidx, randommidy, randommidx2, randommidy2, ltptx, ltpty, 75, 150, 112.5, 225, null, southeast, 5, vl, ml, "Grid:" + i + "," + j + "SE");
                    }
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
                    wascoast = true;
                }
                if (isTerrainLand(southwest))
                {
                    // This is the mirror of SE. edge1 runs from (-75, 150) to (-150, 0).
                    double random = Math.random();
                    double edge1x = -75 - (random * 75);
                    double edge1y = 150 - (random * 150);
                    double distance = Math.random() * 250 * averagewidth / 150;
                    double randommidx = edge1x + (distance * 2 / 3);
                    double randommidy = edge1y - (distance / 3);
                    double rtpt = Math.random();
                    double rtptx = -150 + (rtpt * 75);
                    double rtpty = (rtpt * -150);
                    double ltpt = Math.random();
                    double ltptx = (ltpt * 75) - 75;
                    double ltpty = 150;

                    //Line up with coast already placed on neighbouring tiles
                    PointInt nw = getAdjTerrainCoordByDirections(terrain, ho, i, j, 0);
                    if (nw != null)
                    {
                        MapShape nwsms = coastsByCoord.get("Grid:" + nw.getX() + "," + nw.getY() + "S");
                        if (nwsms != null)
                        {
                            List<Point2D> pts = nwsms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                rtptx = pts.get(2).getX() - x;
                                rtpty = pts.get(2).getY() - y;
                            }
                        }
                    }
                    PointInt sw = getAdjTerrainCoordByDirections(terrain, ho, i, j, 4);
                    if (sw != null)
                    {
                        MapShape swnms = coastsByCoord.get("Grid:" + sw.getX() + "," + sw.getY() + "NW");
                        if (swnms != null)
                        {
                            List<Point2D> pts = swnms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                ltptx = pts.get(pts.size() - 3).getX() - x;
                                ltpty = pts.get(pts.size() - 3).getY() - y;
                            }
                        }
                    }
                    MapShape ms;
                    if (Math.random() < .6)
                    {
                        //Single curve
                        ms = createCoast(mapshapes, x, y, -112.5, 225, -75, 150, ltptx, ltpty, randommidx, randommidy, rtptx, rtpty, -150, 0, -200, 0, null, southwest, 5, vl, ml, "Grid:" + i + "," + j + "SW");
                    }
                    else
                    {
                        //Bendy angular curve
                        distance = Math.random() * 250 * averagewidth / 150;
                        double edge1x2 = -150 + (random * 30);
                        double edge1y2 = (random * 75);
                        double distance2 = Math.random() * 250 * averagewidth / 150;
                        double randommidx2 = edge1x2 + (distance2 * 2 / 3);
                        double randommidy2 = edge1y2 - (distance2 / 3);
                        ms = createCoast(mapshapes, x, y, -112.5, 225, -75, 150, ltptx, ltpty, randommidx, randommidy, randommidx2, randommidy2, rtptx, rtpty, -150, 0, -200, 0, null, southwest, 5, vl, ml, "Grid:" + i + "," + j + "SW");
                    }
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
                    wascoast = true;
                }
            }
            else
            {
                // In row layout, odd rows shift right by 150 and rows are spaced 225 apart. The
                // jittered y from above is discarded here.
                x = i * 300 + (j % 2 == 0 ? 0 : 150) + 150;
                y = j * 300 * 3 / 4 + 150;
                // In row layout, directions are 0 = NE, 1 = E, 2 = SE, 3 = SW, 4 = W, 5 = NW.
                Terrain northeast = adjacentTerrain.get(0);
                Terrain east = adjacentTerrain.get(1);
                Terrain southeast = adjacentTerrain.get(2);
                Terrain southwest = adjacentTerrain.get(3);
                Terrain west = adjacentTerrain.get(4);
                Terrain northwest = adjacentTerrain.get(5);
                if (isTerrainLand(west))
                {
                    // This is the west side, the row-layout equivalent of the column-layout north
                    // side with x and y swapped. The mid x depth grows with averagewidth * 2.
                    double randommidx = -125 + (Math.random() * averagewidth * 2);
                    double randommidy = -75 + (Math.random() * 150);
                    // The end points stay near the corners (-150, -75) and (-150, 75).
                    double ltpt = 1 - (Math.random() * averagewidth / 150);
                    double ltptx = ltpt * -150;
                    double ltpty = ltpt * 75 - 150;
                    double rtpt = 1 - (Math.random() * averagewidth / 150);
                    double rtptx = rtpt * -150;
                    double rtpty = 150 - (rtpt * 75);

                    //Line up with coast already placed on neighbouring tiles
                    PointInt nw = getAdjTerrainCoordByDirections(terrain, ho, i, j, 5);
                    if (nw != null)
                    {
                        MapShape nwswms = coastsByCoord.get("Grid:" + nw.getX() + "," + nw.getY() + "SW");
                        if (nwswms != null)
                        {
                            List<Point2D> pts = nwswms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                ltptx = pts.get(pts.size() - 3).getX() - x;
                                ltpty = pts.get(pts.size() - 3).getY() - y;
                            }
                        }
                    }
                    // Direction 3 is the SW neighbour in row layout.
                    PointInt sw = getAdjTerrainCoordByDirections(terrain, ho, i, j, 3);
                    if (sw != null)
                    {
                        MapShape nenwms = coastsByCoord.get("Grid:" + sw.getX() + "," + sw.getY() + "NW");
                        if (nenwms != null)
                        {
                            List<Point2D> pts = nenwms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                rtptx = pts.get(2).getX() - x;
                                rtpty = pts.get(2).getY() - y;
                            }
                        }
                    }

                    MapShape ms;
                    if (Math.random() < .6)
                    {
                        //Single curve
                        ms = createCoast(mapshapes, x, y, -225, -112.5, -150, -75, ltptx, ltpty, randommidx, randommidy, rtptx, rtpty, -150, 75, -225, 112.5, null, west, 10, vl, ml, "Grid:" + i + "," + j + "W");
                    }
                    else
                    {
                        //Bendy angular curve
                        randommidy = -(Math.random() * 75);
                        double randommidx2 = -125 + (Math.random() * averagewidth * 2);
                        double randommidy2 = (Math.random() * 75);
                        ms = createCoast(mapshapes, x, y, -225, -112.5, -150, -75, ltptx, ltpty, randommidx, randommidy, randommidx2, randommidy2, rtptx, rtpty, -150, 75, -225, 112.5, null, west, 10, vl, ml, "Grid:" + i + "," + j + "W");
                    }
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
                    wascoast = true;
                }
                if (isTerrainLand(east))
                {
                    // This mirrors the west side onto the east edge.
                    double randommidx = 125 - (Math.random() * averagewidth * 2);
                    double randommidy = -75 + (Math.random() * 150);
                    double ltpt = 1 - (Math.random() * averagewidth / 150);
                    double ltptx = ltpt * 150;
                    double ltpty = (ltpt * 75) - 150;
                    double rtpt = 1 - (Math.random() * averagewidth / 150);
                    double rtptx = rtpt * 150;
                    double rtpty = 150 - (rtpt * 75);

                    //Line up with coast already placed on neighbouring tiles
                    PointInt ne = getAdjTerrainCoordByDirections(terrain, ho, i, j, 0);
                    if (ne != null)
                    {
                        MapShape nenwms = coastsByCoord.get("Grid:" + ne.getX() + "," + ne.getY() + "SE");
                        if (nenwms != null)
                        {
                            List<Point2D> pts = nenwms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                ltptx = pts.get(2).getX() - x;
                                ltpty = pts.get(2).getY() - y;
                            }
                        }
                    }
                    PointInt se = getAdjTerrainCoordByDirections(terrain, ho, i, j, 2);
                    if (se != null)
                    {
                        MapShape senems = coastsByCoord.get("Grid:" + se.getX() + "," + se.getY() + "NE");
                        if (senems != null)
                        {
                            List<Point2D> pts = senems.getShapePoints();
                            if (pts.size() > 3)
                            {
                                rtptx = pts.get(pts.size() - 3).getX() - x;
                                rtpty = pts.get(pts.size() - 3).getY() - y;
                            }
                        }
                    }

                    MapShape ms;
                    if (Math.random() < .6)
                    {
                        //Single curve
                        ms = createCoast(mapshapes, x, y, 225, 112.5, 150, 75, rtptx, rtpty, randommidx, randommidy, ltptx, ltpty, 150, -75, 225, -112.5, null, east, 10, vl, ml, "Grid:" + i + "," + j + "E");
                    }
                    else
                    {
                        //Bendy angular curve
                        randommidy = (Math.random() * 75);
                        double randommidx2 = 125 - (Math.random() * averagewidth * 2);
                        double randommidy2 = -(Math.random() * 75);
                        ms = createCoast(mapshapes, x, y, 225, 112.5, 150, 75, rtptx, rtpty, randommidx, randommidy, randommidx2, randommidy2, ltptx, ltpty, 150, -75, 225, -112.5, null, east, 10, vl, ml, "Grid:" + i + "," + j + "E");
                    }
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
                    wascoast = true;
                }
                if (isTerrainLand(northeast))
                {
                    double random = Math.random();
                    // edge1 runs along the NE edge from (150, -75) to (0, -150). The mid point
                    // moves inward, one part in x to two in y.
                    double edge1x = 150 - (random * 150);
                    double edge1y = -75 - (random * 75);
                    double distance = Math.random() * 250 * averagewidth / 150;
                    double randommidx = edge1x - (distance / 3);
                    double randommidy = edge1y + (distance * 2 / 3);
                    // rtptx is fixed at 150, so the right end stays on the east corner line, with
                    // y between -75 and about -71.5 for width 7.
                    double rtpt = 1 - (Math.random() * averagewidth / 150);
                    double rtptx = 150;
                    double rtpty = -(rtpt * 75);
                    double ltpt = Math.random() * averagewidth / 150;
                    double ltptx = -ltpt * 150;
                    double ltpty = -150 + (ltpt * 75);

                    //Line up with coast already placed on neighbouring tiles
                    PointInt nw = getAdjTerrainCoordByDirections(terrain, ho, i, j, 5);
                    if (nw != null)
                    {
                        MapShape nwems = coastsByCoord.get("Grid:" + nw.getX() + "," + nw.getY() + "E");
                        if (nwems != null)
                        {
                            List<Point2D> pts = nwems.getShapePoints();
                            if (pts.size() > 3)
                            {
                                ltptx = pts.get(2).getX() - x;
                                ltpty = pts.get(2).getY() - y;
                            }
                        }
                    }
                    PointInt se = getAdjTerrainCoordByDirections(terrain, ho, i, j, 1);
                    if (se != null)
                    {
                        MapShape senwms = coastsByCoord.get("Grid:" + se.getX() + "," + se.getY() + "NW");
                        if (senwms != null)
                        {
                            List<Point2D> pts = senwms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                rtptx = pts.get(pts.size() - 3).getX() - x;
                                rtpty = pts.get(pts.size() - 3).getY() - y;
                            }
                        }
                    }
                    MapShape ms;
                    if (Math.random() < .6)
                    {
                        ms = createCoast(mapshapes, x, y, 225, -112.5, 150, -75, rtptx, rtpty, randommidx, randommidy, ltptx, ltpty, 0, -150, 0, -225, null, northeast, 10, vl, ml, "Grid:" + i + "," + j + "NE");
                    }
                    else
                    {
                        // Both edge points are redrawn over narrower ranges along the same edge.
                        // They reuse random, so the two mid points start from linked positions.
                        edge1x = 150 - (random * 75);
                        edge1y = -75 - (random * 30);
                        distance = Math.random() * 250 * averagewidth / 150;
                        double edge1x2 = 75 - (random * 75);
                        double edge1y2 = -120 - (random * 30);
                        double distance2 = Math.random() * 250 * averagewidth / 150;
                        randommidx = edge1x - (distance / 3);
                        randommidy = edge1y + (distance * 2 / 3);
                        double randommidx2 = edge1x2 - (distance2 / 3);
                        double randommidy2 = edge1y2 + (distance2 * 2 / 3);
                        ms = createCoast(mapshapes, x, y, 225, -112.5, 150, -75, rtptx, rtpty, randommidx, randommidy, randommidx2, randommidy2, ltptx, ltpty, 0, -150, 0, -225, null, northeast, 10, vl, ml, "Grid:" + i + "," + j + "NE");
                    }
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
                    wascoast = true;
                }
                if (isTerrainLand(southeast))
                {
                    double random = Math.random();
                    // This mirrors the NE case onto the SE edge.
                    double edge1x = 150 - (random * 150);
                    double edge1y = +75 + (random * 75);
                    double distance = Math.random() * 250 * averagewidth / 150;
                    double randommidx = edge1x - (distance / 3);
                    double randommidy = edge1y - (distance * 2 / 3);
                    double ltpt = Math.random() * averagewidth / 150;
                    double ltptx = -ltpt * 150;
                    double ltpty = 150 - (ltpt * 75);
                    double rtpt = 1 - (Math.random() * averagewidth / 150);
                    double rtptx = 150;
                    double rtpty = rtpt * 75;

                    //Line up with coast already placed on neighbouring tiles
                    PointInt sw = getAdjTerrainCoordByDirections(terrain, ho, i, j, 3);
                    if (sw != null)
                    {
                        MapShape swems = coastsByCoord.get("Grid:" + sw.getX() + "," + sw.getY() + "E");
                        if (swems != null)
                        {
                            List<Point2D> pts = swems.getShapePoints();
                            if (pts.size() > 3)
                            {
                                ltptx = pts.get(pts.size() - 3).getX() - x;
                                ltpty = pts.get(pts.size() - 3).getY() - y;
                            }
                        }
                    }
                    PointInt e = getAdjTerrainCoordByDirections(terrain, ho, i, j, 1);
                    if (e != null)
                    {
                        MapShape eswms = coastsByCoord.get("Grid:" + e.getX() + "," + e.getY() + "SW");
                        if (eswms != null)
                        {
                            List<Point2D> pts = eswms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                rtptx = pts.get(2).getX() - x;
                                rtpty = pts.get(2).getY() - y;
                            }
                        }
                    }

                    MapShape ms;
                    if (Math.random() < .6)
                    {
                        ms = createCoast(mapshapes, x, y, 0, 225, 0, 150, ltptx, ltpty, randommidx, randommidy, rtptx, rtpty, 150, 75, 225, 112.5, null, southeast, 10, vl, ml, "Grid:" + i + "," + j + "SE");
                    }
                    else
                    {
                        // Unlike the other two-point branches, the first mid point reuses the
                        // distance from the single-curve setup rather than drawing a new one.
                        edge1x = random * 75;
                        edge1y = 120 + (random * 30);
                        randommidx = edge1x - (distance / 3);
                        randommidy = edge1y - (distance * 2 / 3);
                        double edge1x2 = 75 + (random * 75);
                        double edge1y2 = 75 + (random * 30);
                        double distance2 = Math.random() * 250 * averagewidth / 150;
                        double randommidx2 = edge1x2 - (distance2 / 3);
                        double randommidy2 = edge1y2 - (distance2 * 2 / 3);
                        ms = createCoast(mapshapes, x, y, 0, 225, 0, 150, ltptx, ltpty, randommidx, randommidy, randommidx2, randommidy2, rtptx, rtpty, 150, 75, 225, 112.5, null, southeast, 10, vl, ml, "Grid:" + i + "," + j + "SE");
                    }
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
                    wascoast = true;
                }
                if (isTerrainLand(southwest))
                {
                    // edge1x and edge1y come from separate random draws here, so edge1 can lie
                    // anywhere in a box rather than on the edge line.
                    double edge1x = -Math.random() * 150;
                    double edge1y = 75 + (Math.random() * 75);
                    double distance = Math.random() * 250 * averagewidth / 150;
                    double randommidx = edge1x + (distance / 3);
                    double randommidy = edge1y - (distance * 2 / 3);
                    double ltpt = Math.random() * averagewidth / 150;
                    double ltptx = ltpt * 150;
                    double ltpty = 150 - (ltpt * 75);
                    double rtpt = 1 - (Math.random() * averagewidth / 150);
                    double rtptx = -150;
                    double rtpty = rtpt * 75;

                    //Line up with coast already placed on neighbouring tiles
                    PointInt sw = getAdjTerrainCoordByDirections(terrain, ho, i, j, 2);
                    if (sw != null)
                    {
                        MapShape swnwms = coastsByCoord.get("Grid:" + sw.getX() + "," + sw.getY() + "W");
                        if (swnwms != null)
                        {
                            List<Point2D> pts = swnwms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                ltptx = pts.get(2).getX() - x;
                                ltpty = pts.get(2).getY() - y;
                            }
                        }
                    }
                    // The W neighbour's SE coast supplies the right end.
                    PointInt w = getAdjTerrainCoordByDirections(terrain, ho, i, j, 4);
                    if (w != null)
                    {
                        MapShape swems = coastsByCoord.get("Grid:" + w.getX() + "," + w.getY() + "SE");
                        if (swems != null)
                        {
                            List<Point2D> pts = swems.getShapePoints();
                            if (pts.size() > 3)
                            {
                                rtptx = pts.get(pts.size() - 3).getX() - x;
                                rtpty = pts.get(pts.size() - 3).getY() - y;
                            }
                        }
                    }

                    MapShape ms;
                    if (Math.random() < .6)
                    {
                        ms = createCoast(mapshapes, x, y, -225, 112.5, -150, 75, rtptx, rtpty, randommidx, randommidy, ltptx, ltpty, 0, 150, 0, 225, null, southwest, 10, vl, ml, "Grid:" + i + "," + j + "SW");
                    }
                    else
                    {
                        edge1x = -Math.random() * 75 - 75;
                        edge1y = 75 + (Math.random() * 30);
                        distance = Math.random() * 250 * averagewidth / 150;
                        randommidx = edge1x + (distance / 3);
                        randommidy = edge1y - (distance * 2 / 3);
                        double edge1x2 = -Math.random() * 75;
                        double edge1y2 = 120 + (Math.random() * 30);
                        double distance2 = Math.random() * 250 * averagewidth / 150;
                        double randommidx2 = edge1x2 + (distance2 / 3);
                        double randommidy2 = edge1y2 - (distance2 * 2 / 3);
                        ms = createCoast(mapshapes, x, y, -225, 112.5, -150, 75, rtptx, rtpty, randommidx, randommidy, randommidx2, randommidy2, ltptx, ltpty, 0, 150, 0, 225, null, southwest, 10, vl, ml, "Grid:" + i + "," + j + "SW");
                    }
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
                    wascoast = true;
                }

                if (isTerrainLand(northwest))
                {
                    double random = Math.random();
                    // This mirrors the SE case onto the NW edge, with edge1 running from (0, -75)
                    // toward (-150, -150).
                    double edge1x = -random * 150;
                    double edge1y = -75 - (random * 75);
                    double distance = Math.random() * 250 * averagewidth / 150;
                    double randommidx = edge1x + (distance / 3);
                    double randommidy = edge1y + (distance * 2 / 3);
                    double ltpt = Math.random() * averagewidth / 150;
                    double ltptx = ltpt * 150;
                    double ltpty = -150 + (ltpt * 75);
                    double rtpt = 1 - (Math.random() * averagewidth / 150);
                    double rtptx = -150;
                    double rtpty = -(rtpt * 75);

                    //Line up with coast already placed on neighbouring tiles
                    PointInt w = getAdjTerrainCoordByDirections(terrain, ho, i, j, 4);
                    if (w != null)
                    {
                        MapShape wnems = coastsByCoord.get("Grid:" + w.getX() + "," + w.getY() + "NE");
                        if (wnems != null)
                        {
                            List<Point2D> pts = wnems.getShapePoints();
                            if (pts.size() > 3)
                            {
                                rtptx = pts.get(2).getX() - x;
                                rtpty = pts.get(2).getY() - y;
                            }
                        }
                    }
                    PointInt ne = getAdjTerrainCoordByDirections(terrain, ho, i, j, 0);
                    if (ne != null)
                    {
                        MapShape newms = coastsByCoord.get("Grid:" + ne.getX() + "," + ne.getY() + "W");
                        if (newms != null)
                        {
                            List<Point2D> pts = newms.getShapePoints();
                            if (pts.size() > 3)
                            {
                                ltptx = pts.get(pts.size() - 3).getX() - x;
                                ltpty = pts.get(pts.size() - 3).getY() - y;
                            }
                        }
                    }

                    MapShape ms;
                    if (Math.random() < .6)
                    {
                        //Single curve
                        ms = createCoast(mapshapes, x, y, 0, -225, 0, -150, ltptx, ltpty, randommidx, randommidy, rtptx, rtpty, -150, -75, -225, -112.5, null, northwest, 10, vl, ml, "Grid:" + i + "," + j + "NW");
                    }
                    else
                    {
                        edge1x = -random * 75;
                        edge1y = -37.5 - (random * 37.5);
                        distance = Math.random() * 250 * averagewidth / 150;
                        randommidx = edge1x + (distance / 3);
                        randommidy = edge1y + (distance * 2 / 3);
                        // The second edge point uses its own random draw, so the two mid points
                        // vary independently.
                        double random2 = Math.random();
                        double edge1x2 = -random2 * 75 - 75;
                        double edge1y2 = -75 - (random2 * 37.5);
                        double distance2 = Math.random() * 250 * averagewidth / 150;
                        double randommidx2 = edge1x2 + (distance2 / 3);
                        double randommidy2 = edge1y2 + (distance2 * 2 / 3);
                        ms = createCoast(mapshapes, x, y, 0, -225, 0, -150, ltptx, ltpty, randommidx, randommidy, randommidx2, randommidy2, rtptx, rtpty, -150, -75, -225, -112.5, null, northwest, 10, vl, ml, "Grid:" + i + "," + j + "NW");
                    }
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
                    wascoast = true;
                }
            }
            // When asked, an "... Ocean" tile that received coast here becomes the matching "...
            // Sea" type. Tiles that got no coast, and non-Ocean names, keep their terrain.
            if (changeToSea && wascoast && terrain[i][j].getTypeName().endsWith(" Ocean"))
            {
                // Removing 5 characters drops "Ocean" but keeps the space. For example, "Deep
                // Ocean" becomes "Deep " + "Sea" = "Deep Sea".
                String tname = terrain[i][j].getTypeName().substring(0, terrain[i][j].getTypeName().length() - 5) + "Sea";
                // The change happens only if that Sea type exists. Otherwise the tile is left
                // unchanged.
                if (Terrain.terrainTypes.containsKey(tname))
                {
                    List<Terrain> tl = new ArrayList<>();
                    tl.add(new Terrain(tname, true));
                    // The tile keeps its icy flag, background colour and GM-only flag, and the
                    // change is recorded in the same undo group as the coast shapes.
                    tl.get(0).setIcy(terrain[i][j].isIcy());
                    md.changeTerrain(uag, tl, new Point2D(i, j), vl, vl, true, terrain[i][j].getBackgroundColor(), terrain[i][j].isGmOnly(), terrain[i][j].isIcy(), false, -1000, null);
                }
            }
        }
    }
}
