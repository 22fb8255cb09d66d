package com.obvibex.ographer.map;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.undo.UndoActionGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.geometry.Point2D;

public class MapLogic
{
    /**
     * Replace ISO mountain and volcano terrain with a random terrain of the matching sub-type and
     * place mountain or volcano features on the tile according to the surrounding terrain.
     * @return true if mountains were placed, otherwise the passed in value of changed
     */
    public static boolean replaceTerrainSingleHex(final UndoActionGroup uag,
                                                  final ViewLevel vl,
                                                  final MapData md,
                                                  final Terrain[][] terrain,
                                                  final Terrain[][] substituteTerrain,
                                                  final MapLayer mountainsLayer,
                                                  boolean changed,
                                                  final List<String> mountainTypes,
                                                  final List<String> mountainDeciduousTypes,
                                                  final List<String> mountainEvergreenTypes,
                                                  final List<String> mountainJungleTypes,
                                                  final List<String> mountainMixedTypes,
                                                  final List<String> mountainArcticTypes,
                                                  final List<String> volcanoTypes,
                                                  final List<String> arcticTerrainTypes,
                                                  final List<String> deciduousTerrainTypes,
                                                  final List<String> evergreenTerrainTypes,
                                                  final List<String> jungleTerrainTypes,
                                                  final List<String> mixedTerrainTypes,
                                                  final List<String> volcanoTerrainTypes,
                                                  final int row,
                                                  final int col) {
        // Terrain is indexed [col][row] throughout. Names containing "only" are skipped so that a
        // tile already turned into "Mountain Base Only" by the fallback branch below is not
        // processed again on a later pass.
        if(terrain[col][row].getTypeName().toLowerCase().contains("mountain") && terrain[col][row].getTypeName().toLowerCase().contains("iso ") &&
           !terrain[col][row].getTypeName().toLowerCase().contains("only")) {

            if(terrain[col][row].getTypeName().toLowerCase().contains("deciduous")) {
                // Picks a uniform index in [0, size). An empty type list makes get() throw, so
                // every list passed in must hold at least one entry. The same holds for the other
                // random picks below.
                Terrain t = new Terrain(deciduousTerrainTypes.get((int)(deciduousTerrainTypes.size()*Math.random())), true);
                List<Terrain> tl = new ArrayList<Terrain>();
                tl.add(t);
                // The new terrain keeps the old tile's elevation and resources, so only the visual
                // type changes.
                md.changeTerrain(uag, tl, new Point2D(col, row), vl, vl,
                                 true, null,
                                 false, false, false,
                                 terrain[col][row].getElevation(),
                                 terrain[col][row].getExtraInfo().getResources());
            }
            else if (terrain[col][row].getTypeName().toLowerCase().contains("evergreen")) {
                Terrain t = new Terrain(evergreenTerrainTypes.get((int)(evergreenTerrainTypes.size()*Math.random())), true);
                List<Terrain> tl = new ArrayList<Terrain>();
                tl.add(t);
                md.changeTerrain(uag, tl, new Point2D(col, row), vl, vl,
                                 true, null,
                                 false, false, false,
                                 terrain[col][row].getElevation(),
                                 terrain[col][row].getExtraInfo().getResources());
            }
            else if (terrain[col][row].getTypeName().toLowerCase().contains("jungle")) {
                Terrain t = new Terrain(jungleTerrainTypes.get((int)(jungleTerrainTypes.size()*Math.random())), true);
                List<Terrain> tl = new ArrayList<Terrain>();
                tl.add(t);
                md.changeTerrain(uag, tl, new Point2D(col, row), vl, vl,
                                 true, null,
                                 false, false, false,
                                 terrain[col][row].getElevation(),
                                 terrain[col][row].getExtraInfo().getResources());
            }
            else if (terrain[col][row].getTypeName().toLowerCase().contains("mixed")) {
                Terrain t = new Terrain(mixedTerrainTypes.get((int)(mixedTerrainTypes.size()*Math.random())), true);
                List<Terrain> tl = new ArrayList<Terrain>();
                tl.add(t);
                md.changeTerrain(uag, tl, new Point2D(col, row), vl, vl,
                                 true, null,
                                 false, false, false,
                                 terrain[col][row].getElevation(),
                                 terrain[col][row].getExtraInfo().getResources());
            }
            else if (terrain[col][row].getTypeName().toLowerCase().contains("arctic")) {
                Terrain t = new Terrain(arcticTerrainTypes.get((int)(arcticTerrainTypes.size()*Math.random())), true);
                List<Terrain> tl = new ArrayList<Terrain>();
                tl.add(t);
                md.changeTerrain(uag, tl, new Point2D(col, row), vl, vl,
                                 true, null,
                                 false, false, false,
                                 terrain[col][row].getElevation(),
                                 terrain[col][row].getExtraInfo().getResources());
            }
            else {
                // Fallback when no forest sub-type matched. The tile becomes a bare mountain base
                // for the map's orientation. For example, a ROWS map gets "ISO Rows/Mountain Base
                // Only".
                Terrain t = new Terrain("ISO " + (md.getTileOrientation() == HexOrientation.COLUMNS ? "Cols" : "Rows") + "/Mountain Base Only", true);
                List<Terrain> tl = new ArrayList<Terrain>();
                tl.add(t);
                md.changeTerrain(uag, tl, new Point2D(col, row), vl, vl,
                                 true, null,
                                 false, false, false,
                                 terrain[col][row].getElevation(),
                                 terrain[col][row].getExtraInfo().getResources());
            }
            // The feature list follows the same sub-type keywords and the same order as the
            // terrain choice above. A name holding two keywords therefore resolves the same way in
            // both places.
            List<String> mt = mountainTypes;
            if(terrain[col][row].getTypeName().toLowerCase().contains("deciduous")) {
                mt = mountainDeciduousTypes;
            }
            else if(terrain[col][row].getTypeName().toLowerCase().contains("evergreen")) {
                mt = mountainEvergreenTypes;
            }
            else if(terrain[col][row].getTypeName().toLowerCase().contains("jungle")) {
                mt = mountainJungleTypes;
            }
            else if(terrain[col][row].getTypeName().toLowerCase().contains("mixed")) {
                mt = mountainMixedTypes;
            }
            else if(terrain[col][row].getTypeName().toLowerCase().contains("arctic")) {
                mt = mountainArcticTypes;
            }
            // Neighbours are read from substituteTerrain when it is given, so the layout can be
            // judged against a grid other than the one being edited.
            Map<Integer, Terrain> adjacentTerrain =
                MapLogic.getAdjTerrainByDirections(substituteTerrain != null ? substituteTerrain : terrain,
                                                   md.getTileOrientation(),
                                                   col,
                                                   row);
            double centerX = 0;
            double centerY = 0;
            // In the ROWS layout all six directions are read without null checks, so this branch
            // expects every neighbour to be present in the map.
            if(md.getTileOrientation() == HexOrientation.ROWS) {
                boolean placedUpperLeft = false;
                boolean placedUpperRight = false;

                // Directions 3, 4 and 5 all being mountain puts a peak near the upper-left corner.
                // Here x is in [-80, -60) and y is in [-85, -65) from the tile center.
                if(adjacentTerrain.get(3).getTypeName().toLowerCase().contains("mountain") &&
                   adjacentTerrain.get(4).getTypeName().toLowerCase().contains("mountain") &&
                   adjacentTerrain.get(5).getTypeName().toLowerCase().contains("mountain")) {
                    //Add upper left mountain
                    addFeature(uag,vl,md,mountainsLayer,col,row,(Math.random() * 20 - 80),(Math.random() * 20 - 85), "mountain", mt);
                    placedUpperLeft = true;
                }
                if(adjacentTerrain.get(0).getTypeName().toLowerCase().contains("mountain") &&
                   adjacentTerrain.get(1).getTypeName().toLowerCase().contains("mountain") &&
                   adjacentTerrain.get(2).getTypeName().toLowerCase().contains("mountain")) {
                    //Add upper right mountain
                    addFeature(uag,vl,md,mountainsLayer,col,row,(Math.random() * 20 + 60),(Math.random() * 20 - 85), "mountain", mt);
                    placedUpperRight = true;
                }

                // Each side always gets one mountain. It goes in the mid band, y in [-50, 50),
                // unless that side already got an upper peak.
                if(!placedUpperLeft)
                    addFeature(uag,vl,md,mountainsLayer,col,row,(Math.random() * 30 - 70),(Math.random() * 100 - 50), "mountain", mt);
                if(!placedUpperRight)
                    addFeature(uag,vl,md,mountainsLayer,col,row,(Math.random() * 20 + 60),(Math.random() * 100 - 50), "mountain", mt);

                // A side with an upper peak also gets a matching lower peak, y in [65, 85), so the
                // tile stays balanced top and bottom.
                if(placedUpperLeft)
                    addFeature(uag,vl,md,mountainsLayer,col,row,(Math.random() * 20 - 80),(Math.random() * 20 + 65), "mountain", mt);
                if(placedUpperRight)
                    addFeature(uag,vl,md,mountainsLayer,col,row,(Math.random() * 20 + 60),(Math.random() * 20 + 65), "mountain", mt);

                // changed is set only when mountain features were placed. The volcano branch below
                // returns the passed-in value unchanged.
                changed = true;
            }
            // The COLUMNS layout null-checks each neighbour, so tiles on the map edge are handled.
            if(md.getTileOrientation() == HexOrientation.COLUMNS) {
                //Shift the center mountain toward adjacent mountains
                if(adjacentTerrain.get(0) != null && adjacentTerrain.get(0).getTypeName().toLowerCase().contains("mountain")) {
                    // Each mountain neighbour pulls the center peak 20 px toward it. With
                    // neighbours 0 and 5 both mountain, centerX = 20 and centerY = 40.
                    centerY += 20;
                }
                if(adjacentTerrain.get(1) != null && adjacentTerrain.get(1).getTypeName().toLowerCase().contains("mountain")) {
                    centerX -= 20; centerY += 20;
                }
                if(adjacentTerrain.get(2) != null && adjacentTerrain.get(2).getTypeName().toLowerCase().contains("mountain")) {
                    centerX -= 20; centerY -= 20;
                }
                if(adjacentTerrain.get(3) != null && adjacentTerrain.get(3).getTypeName().toLowerCase().contains("mountain")) {
                    centerY -= 20;
                }
                if(adjacentTerrain.get(4) != null && adjacentTerrain.get(4).getTypeName().toLowerCase().contains("mountain")) {
                    centerX += 20; centerY -= 20;
                }
                if(adjacentTerrain.get(5) != null && adjacentTerrain.get(5).getTypeName().toLowerCase().contains("mountain")) {
                    centerX += 20; centerY += 20;
                }

                // Only X is clamped to ±20. Y can reach ±60 when the three neighbours on one side
                // are all mountain, for example 0, 1 and 5 give +60.
                if(centerX > 20) centerX = 20;
                if(centerX < -20) centerX = -20;

                // Extra peaks are added toward neighbours 0, 5 and 1 only, so mountain chains look
                // joined on those sides.
                if(adjacentTerrain.get(0) != null && adjacentTerrain.get(0).getTypeName().toLowerCase().contains("mountain"))
                    addFeature(uag,vl,md,mountainsLayer,col,row,(Math.random() * 20 - 10),(Math.random() * 20 - 150), "mountain", mt);
                if(adjacentTerrain.get(5) != null && adjacentTerrain.get(5).getTypeName().toLowerCase().contains("mountain"))
                    addFeature(uag,vl,md,mountainsLayer,col,row,(Math.random() * 20 - 100),(Math.random() * 20 - 85), "mountain", mt);
                if(adjacentTerrain.get(1) != null && adjacentTerrain.get(1).getTypeName().toLowerCase().contains("mountain"))
                    addFeature(uag,vl,md,mountainsLayer,col,row,(Math.random() * 20 + 100),(Math.random() * 20 - 85), "mountain", mt);

                // The center peak spans 40 px in x, [centerX-20, centerX+20), and 20 px in y.
                addFeature(uag,vl,md,mountainsLayer,col,row,(Math.random() * 40 + centerX - 20),(Math.random() * 20 + centerY - 10), "mountain", mt);
                changed = true;

            }
        }
        else if(terrain[col][row].getTypeName().toLowerCase().contains("volcano") &&
                terrain[col][row].getTypeName().toLowerCase().contains("iso ") &&
                !terrain[col][row].getTypeName().toLowerCase().contains("base")) {

            // Volcano names containing "base" are skipped, so a tile is converted only once.
            Terrain t = new Terrain(volcanoTerrainTypes.get((int) (volcanoTerrainTypes.size() * Math.random())), true);
            List<Terrain> tl = new ArrayList<Terrain>();
            tl.add(t);
            md.changeTerrain(uag, tl, new Point2D(col, row), vl, vl,
                             true, null,
                             false, false, false,
                             terrain[col][row].getElevation(),
                             terrain[col][row].getExtraInfo().getResources());

            // Volcanoes use the mountains layer and a random offset in [-20, 20) on each axis.
            addFeature(uag, vl, md, mountainsLayer, col, row, (Math.random() * 40 - 20), (Math.random() * 40 - 20), "volcano", volcanoTypes);
        }
        return changed;
    }

    /**
     * Adds a random feature of the given types at the center of tile i,j shifted by the offsets.
     */
    private static void addFeature(final UndoActionGroup uag,
                                   final ViewLevel vl,
                                   final MapData md,
                                   MapLayer ml,
                                   final int i,
                                   final int j,
                                   final double offsetx,
                                   final double offsety,
                                   String tags,
                                   final List<String> featureTypes) {

        // The feature type is chosen uniformly from featureTypes, which must not be empty.
        Feature feature = new Feature(featureTypes.get((int) (Math.random() * featureTypes.size())),
                        true, false, false, false, null, 0.0,
                        null,-1.0,-1.0,false,
                        false, null, tags, true,
                        true, true, true, ml);

        double locx = 0;
        double locy = 0;

        // Tiles are 300 px. Along the packed axis they step 225 px, because 300*3/4 = 225. Integer
        // math stays exact, since i*900 is always divisible by 4.
        if(md.getTileOrientation() == HexOrientation.COLUMNS) {
            //Tile center in pixels, tiles are 300 wide and high
            locx = i * 300 * 3 / 4 + 150;

            // Odd columns are shifted half a tile down. For i=3 and j=2: locx = 3*225+150 = 825,
            // and locy = 600+150+150 = 900.
            locy = (j * 300) + (i % 2 == 0 ? 0 : 150);
            locy += 150;
        }
        if(md.getTileOrientation() == HexOrientation.ROWS) {

            // In the ROWS layout odd rows shift half a tile right, the mirror of the COLUMNS case.
            locx = (i * 300) + (j % 2 == 0 ? 0 : 150);
            locx += 150;

            locy = j * 300 * 3 / 4 + 150;
        }

        locx += offsetx;
        locy += offsety;

        feature.setLocation(vl, new Point2D(locx, locy));

        // Exactly one visibility flag is set, matching the view level the feature was placed on.
        feature.setWorld(vl==ViewLevel.WORLD);
        feature.setContinent(vl==ViewLevel.CONTINENT);
        feature.setKingdom(vl==ViewLevel.KINGDOM);
        feature.setProvince(vl==ViewLevel.PROVINCE);

        md.addNewFeature(vl, uag, feature, locx, locy);
    }

    /**
     * A null tile counts as not land. The "water" test ignores case, but "Empty" and "Blank" must
     * match exactly.
     */
    public static boolean isTerrainLand(Terrain t)
    {
        return t != null &&
               !t.getTypeName().toLowerCase().contains("water") &&
               !t.getTypeName().equals("Empty") &&
               !t.getTypeName().equals("Blank");
    }

    public static void addClassicCoastlineToTile(final UndoActionGroup uag,
                                                 final MapData md,
                                                 final int i,
                                                 final int j,
                                                 final ViewLevel vl,
                                                 final MapLayer ml,
                                                 final boolean changeToSea,
                                                 final Map<String, List<String>> shoreTypesToShores,
                                                 final String extraKey) {

        Terrain[][] terrain = md.getTerrain(vl);
        HexOrientation ho = md.getTileOrientation();

        boolean wascoast = false;

        // Keys are kept sorted by the TreeMap.
        Map<String,List<String>> landBoundariesRequired = new TreeMap<String,List<String>>();
        //Never add coast edges to Water
        if (!terrain[i][j].getTypeName().toLowerCase().contains("water")) {
            // Coast pieces are drawn only on land tiles. Water tiles get coast edges only from
            // their land neighbours' own passes.
            addClassicCoastsToTile(uag, md, i, j, vl, ml, shoreTypesToShores, terrain, ho, extraKey);
        }
        //Turn a water tile next to land into sea
        if (changeToSea && terrain[i][j].getTypeName().toLowerCase().contains("water")) {
            // The icy state is captured before the change so the new sea tile keeps it.
            boolean wasIcy = terrain[i][j].isIcy();
            Map<Integer, Terrain> adjacentTerrain = MapLogic.getAdjTerrainByDirections(terrain, ho, i, j);
            for (Terrain t : adjacentTerrain.values()) {
                // Any non-water neighbour turns this water tile into sea. The check runs once for
                // each land neighbour.
                if (!t.getTypeName().toLowerCase().contains("water")) {
                    Terrain newt = new Terrain("Classic/Water Sea", true);
                    newt.setIcy(wasIcy);
                    List<Terrain> tl = new ArrayList<Terrain>();
                    tl.add(newt);
                    md.changeTerrain(uag, tl, new Point2D(i, j), vl, vl,
                                     true, null,
                                     false, terrain[i][j].isIcy(), false,
                                     terrain[i][j].getElevation(),
                                     terrain[i][j].getExtraInfo().getResources());
                }
            }
        }
    }

    public static void addISOCoastlineToTile(final UndoActionGroup uag,
                                             final MapData md,
                                             final int i,
                                             final int j,
                                             final ViewLevel vl,
                                             final MapLayer ml,
                                             final boolean changeToSea,
                                             final Map<String, List<String>> shoreTypesToShores,
                                             final boolean isRocky) {

        Terrain[][] terrain = md.getTerrain(vl);
        HexOrientation ho = md.getTileOrientation();
        // Same order as the classic version: draw coast edges on land first, then optionally
        // convert water beside land into sea.
        if (!terrain[i][j].getTypeName().toLowerCase().contains("water")) {
            addISOCoastsToTile(uag, md, i, j, vl, ml, shoreTypesToShores, isRocky, terrain, ho);
        }

        if (changeToSea) {
            //Turn a water tile next to land into sea
            if (terrain[i][j].getTypeName().toLowerCase().contains("water")) {
                Map<Integer, Terrain> adjacentTerrain = MapLogic.getAdjTerrainByDirections(terrain, ho, i, j);
                for (Terrain t : adjacentTerrain.values()) {
                    if (!t.getTypeName().toLowerCase().contains("water")) {

                        boolean wasIcy = terrain[i][j].isIcy();

                        // The sea type name is built from the map orientation so it matches the
                        // ISO tile set in use.
                        Terrain newt = new Terrain("ISO " + (md.getTileOrientation() == HexOrientation.COLUMNS ? "Cols" : "Rows") + "/Water Sea", true);
                        newt.setIcy(wasIcy);
                        List<Terrain> tl = new ArrayList<Terrain>();
                        tl.add(newt);
                        md.changeTerrain(uag, tl, new Point2D(i, j), vl, vl,
                                         true, null,
                                         false, terrain[i][j].isIcy(), false,
                                         terrain[i][j].getElevation(),
                                         terrain[i][j].getExtraInfo().getResources());
                    }
                }
            }
        }
    }

    private static void addClassicCoastsToTile(final UndoActionGroup uag,
                                               MapData md,
                                               final int i,
                                               final int j,
                                               ViewLevel vl,
                                               MapLayer ml,
                                               Map<String, List<String>> shoreTypesToShores,
                                               final Terrain[][] terrain,
                                               final HexOrientation ho,
                                               final String extraKey) {
        // Caps the random attempts per edge count. This keeps each loop bounded when no placement
        // fits the remaining water sides.
        int maxTries = 20;
        Map<Integer, Terrain> adjacentTerrain = MapLogic.getAdjTerrainByDirections(terrain,
                                                                                   ho,
                                                                                   i, j);
        // One flip is chosen per tile, so all coast pieces on the tile mirror the same way and
        // their rotations stay consistent.
        boolean horizontalFlip = Math.random() < 0.5;
        // The ROWS layout is the COLUMNS layout turned 30 degrees, so every rotation gets this
        // added.
        int extraRowRotate = ho == HexOrientation.COLUMNS ? 0 : 30;//rows are rotated +30 degrees
        List<Double> waters = new ArrayList<Double>();
        //Compute if any side of adjacent terrain is water
        for (Integer index : adjacentTerrain.keySet()) {
            if (adjacentTerrain.get(index).getTypeName().toLowerCase().contains("water")) {
                // Directions are stored as Doubles so the later waters.contains(0.0) and similar
                // checks match. Storing Integers would make those lookups fail.
                waters.add(1.0 * index);
            }
        }

        int count = 0;
        // Larger runs of water edges are tried first, so one wide coast piece covers several sides
        // before single pieces are used. Each try picks a random starting side, 0 to 5.
        while (waters.size() >= 5 && count < maxTries) {
            count++;
            int which = (int) (Math.random() * 6);
            // Rotation is 60 degrees per starting side plus an offset for the flip. For example,
            // which=2, no flip, on a ROWS map: (120+0)%360+30 = 150.
            checkAnyNumSidesAddCoast(waters, "Coasts 5 " + extraKey + "Water Edges", horizontalFlip,
                false,
                ((which * 60) + (horizontalFlip ? 240 : 0)) % 360 + extraRowRotate,
                shoreTypesToShores, md, uag, vl, i, j, ml, which, 5);
        }

        count = 0;
        while (waters.size() >= 4 && count < maxTries) {
            count++;
            int which = (int) (Math.random() * 6);
            // The 4-edge piece uses its own base offset, 300 with no flip. For example, which=2
            // gives (120+300)%360 = 60 on a COLUMNS map.
            checkAnyNumSidesAddCoast(waters, "Coasts 4 " + extraKey + "Water Edges", horizontalFlip,
                false,
                ((which * 60) + (horizontalFlip ? 240 : 300)) % 360 + extraRowRotate,
                shoreTypesToShores, md, uag, vl, i, j, ml, which, 4);
        }

        count = 0;
        while (waters.size() >= 3 && count < maxTries) {
            count++;
            int which = (int) (Math.random() * 6);
            checkAnyNumSidesAddCoast(waters, "Coasts 3 " + extraKey + "Water Edges", horizontalFlip,
                false, ((which * 60) + 240) % 360 + extraRowRotate, shoreTypesToShores,
                md, uag, vl, i, j, ml, which, 3);
        }

        count = 0;
        while (waters.size() >= 2 && count < maxTries) {
            count++;
            int which = (int) (Math.random() * 6);
            checkAnyNumSidesAddCoast(waters, "Coasts 2 " + extraKey + "Water Edges", horizontalFlip,
                false,
                ((which * 60) + (horizontalFlip ? 240 : 180)) % 360 + extraRowRotate,
                shoreTypesToShores, md, uag, vl, i, j, ml, which, 2);
        }

        //Process any remaining single shore items
        if (waters.contains(0.0)) {
            addSingleIsoCoastToTile(md, uag, vl, i, j, ml, horizontalFlip,
                false,
                (horizontalFlip ? 240 : 120) + extraRowRotate, "Coasts 1 " + extraKey + "Water Edge",
                ho == HexOrientation.COLUMNS ? 100 : 115, shoreTypesToShores);
        }
        if (waters.contains(1.0)) {
            addSingleIsoCoastToTile(md, uag, vl, i, j, ml, horizontalFlip,
                false,
                (horizontalFlip ? 300 : 180) + extraRowRotate, "Coasts 1 " + extraKey + "Water Edge",
                ho == HexOrientation.COLUMNS ? 100 : 115, shoreTypesToShores);
        }
        if (waters.contains(2.0)) {
            addSingleIsoCoastToTile(md, uag, vl, i, j, ml, horizontalFlip,
                false,
                (horizontalFlip ? 0 : 240) + extraRowRotate, "Coasts 1 " + extraKey + "Water Edge",
                ho == HexOrientation.COLUMNS ? 100 : 115, shoreTypesToShores);
        }
        if (waters.contains(3.0)) {
            addSingleIsoCoastToTile(md, uag, vl, i, j, ml, horizontalFlip,
                false,
                (horizontalFlip ? 60 : 300) + extraRowRotate, "Coasts 1 " + extraKey + "Water Edge",
                ho == HexOrientation.COLUMNS ? 100 : 115, shoreTypesToShores);
        }
        if (waters.contains(4.0)) {
            addSingleIsoCoastToTile(md, uag, vl, i, j, ml, horizontalFlip,
                false,
                (horizontalFlip ? 120 : 0) + extraRowRotate, "Coasts 1 " + extraKey + "Water Edge",
                ho == HexOrientation.COLUMNS ? 100 : 115, shoreTypesToShores);
        }
        if (waters.contains(5.0)) {
            addSingleIsoCoastToTile(md, uag, vl, i, j, ml, horizontalFlip,
                false,
                (horizontalFlip ? 180 : 60) + extraRowRotate, "Coasts 1 " + extraKey + "Water Edge",
                ho == HexOrientation.COLUMNS ? 100 : 115, shoreTypesToShores);
        }
    }

}
