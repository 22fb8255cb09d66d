package com.obvibex.ographer.map;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.undo.UndoActionGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapLogic {

    /**
     * Picks shore overlay pieces for the isometric tile at (i, j) from which neighbours are water.
     * It tries pieces covering several water sides first, from 5 sides down to 2, then falls back
     * to one piece per water side still listed. Placement is random, so running it twice on the
     * same map can give different shores.
     */
    private static void addISOCoastsToTile(final UndoActionGroup uag, MapData md, int i, int j, ViewLevel vl, final MapLayer ml, Map<String, List<String>> shoreTypesToShores, boolean isRocky, Terrain[][] terrain, final HexOrientation ho) {

        // The keys are direction indexes, and their numbering depends on ho. That is why the
        // COLUMNS and ROWS branches map the same which value to different pieces and directions.
        final Map<Integer, Terrain> adjacentTerrain = getAdjTerrainByDirections(terrain, ho, i, j);

        // The column and row layouts use different piece names (ending in COL or ROW) and
        // different direction tables, so the two branches must not be merged or swapped.
        if (ho == HexOrientation.COLUMNS) {
            List<Double> waters = new ArrayList<Double>();
            for (Integer index : adjacentTerrain.keySet()) {
                // The type name is lower-cased and then searched for "water", so "Deep Water" and
                // "WATER" both count as water. A neighbour with a null terrain or type name would
                // throw here.
                if (adjacentTerrain.get(index).getTypeName().toLowerCase().contains("water")) {
                    // Directions are stored as Double, not Integer. The later waters.contains(0d)
                    // checks compare with Double.equals, which would never match a boxed Integer,
                    // so changing this type silently drops every single-side shore.
                    waters.add(index * 1d);
                }
            }

            // randomly try multi-side shore pieces, largest first, while enough water sides remain
            for (int count = 0; waters.size() >= 5 && count < 6; count++) {
                // The loop re-reads waters.size() on each pass, so any side taken out of waters by
                // a placement can end it early. The count caps the random tries at 6, so a loop
                // that never places a piece still ends. Math.random() * 6 truncates to a which
                // value from 0 to 5, each about equally likely.
                int which = (int) (Math.random() * 6);
                if (which == 0) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "5 Edge Angle COL", false, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 0d, 5);
                }
                if (which == 1) {
                    // For the Side pieces, one of the two flags is a coin flip, so either mirror
                    // image may be used. The last two arguments are the starting direction and the
                    // number of sides the piece needs.
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "5 Edge Side COL", Math.random() < .5, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 1d, 5);
                }
                if (which == 2) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "5 Edge Angle COL", true, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 2d, 5);
                }
                if (which == 3) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "5 Edge Angle COL", true, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 3d, 5);
                }
                if (which == 4) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "5 Edge Side COL", Math.random() < .5, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 4d, 5);
                }
                if (which == 5) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "5 Edge Angle COL", false, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 5d, 5);
                }
            }

            // This pass is for 4-side pieces, with up to 10 random tries. It runs only while at
            // least 4 water sides remain after the 5-side pass.
            for (int count = 0; waters.size() >= 4 && count < 10; count++) {
                int which = (int) (Math.random() * 6);
                if (which == 0) {
                    // For the Angle Angle pieces the second flag is random, while the 4 Edge Angle
                    // Side pieces use fixed flag pairs for each direction.
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "4 Edge Angle Angle COL", false, Math.random() < .5, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 0d, 4);
                }
                if (which == 1) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "4 Edge Angle Side COL", false, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 1d, 4);
                }
                if (which == 2) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "4 Edge Angle Side COL", true, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 2d, 4);
                }
                if (which == 3) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "4 Edge Angle Angle COL", true, Math.random() < .5, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 3d, 4);
                }
                if (which == 4) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "4 Edge Angle Side COL", true, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 4d, 4);
                }
                if (which == 5) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "4 Edge Angle Side COL", false, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 5d, 4);
                }
            }

            // This pass is for 3-side pieces, with up to 15 random tries, because smaller pieces
            // need more attempts to cover the remaining sides.
            for (int count = 0; waters.size() >= 3 && count < 15; count++) {
                int which = (int) (Math.random() * 6);
                if (which == 0) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Angle Side COL", false, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 0d, 3);
                }
                if (which == 1) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Angle Side COL", false, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 1d, 3);
                }
                if (which == 2) {
                    // Here which 2 passes direction 3d and which 4 passes 2d, so which is not
                    // always the direction. Check each call's last-but-one argument when changing
                    // the direction table.
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Angle Side COL", true, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 3d, 3);
                }
                if (which == 3) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Angle Side COL", true, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 4d, 3);
                }
                if (which == 4) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Side Angle COL", Math.random() < .5, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 2d, 3);
                }
                if (which == 5) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Side Angle COL", Math.random() < .5, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 5d, 3);
                }
            }

            // This pass is for 2-side pieces, with up to 15 tries. Any sides still in waters after
            // it are handled one at a time below.
            for (int count = 0; waters.size() >= 2 && count < 15; count++) {
                int which = (int) (Math.random() * 6);
                if (which == 0) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Side COL", false, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 0d, 2);
                }
                if (which == 1) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Angle COL", false, Math.random() < .5, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 1d, 2);
                }
                if (which == 2) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Side COL", false, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 2d, 2);
                }
                if (which == 3) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Side COL", true, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 3d, 2);
                }
                if (which == 4) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Angle COL", true, Math.random() < .5, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 4d, 2);
                }
                if (which == 5) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Side COL", true, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 5d, 2);
                }
            }

            // Every direction still in waters gets its own piece, so a tile with water sides
            // always ends with at least one shore attempt. Each check is an independent if, so
            // several single pieces can be added to one tile.
            if (waters.contains(0d)) {
                //add remaining water sides to this tile
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, Math.random() < .5, true, 0d, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Side COL", 100d, shoreTypesToShores);
            }
            // In the COLUMNS layout, directions 0 and 3 use the Side piece with a random flip, and
            // the other four use the Angle piece with a fixed flag pair.
            if (waters.contains(1d)) {
                //add remaining water sides to this tile
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, false, true, 0d, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle COL", 100d, shoreTypesToShores);
            }
            if (waters.contains(2d)) {
                //add remaining water sides to this tile
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, false, false, 0d, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle COL", 100d, shoreTypesToShores);
            }
            if (waters.contains(3d)) {
                //add remaining water sides to this tile
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, Math.random() < .5, false, 0d, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Side COL", 100d, shoreTypesToShores);
            }
            if (waters.contains(4d)) {
                //add remaining water sides to this tile
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, true, false, 0d, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle COL", 100d, shoreTypesToShores);
            }
            if (waters.contains(5d)) {
                //add remaining water sides to this tile
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, true, true, 0d, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle COL", 100d, shoreTypesToShores);
            }

        } else {

            // This list is built in the same way as in the COLUMNS branch and keeps the same
            // Double rule, which the contains checks below depend on.
            List<Double> waters = new ArrayList<Double>();
            for (Integer index : adjacentTerrain.keySet()) {
                if (adjacentTerrain.get(index).getTypeName().toLowerCase().contains("water")) {
                    waters.add(index * 1d);
                }
            }

            // randomly try multi-side shore pieces, largest first, while enough water sides remain
            for (int count = 0; waters.size() >= 5 && count < 10; count++) {
                // In the ROWS layout, which is offset from the direction by one: which 0 places at
                // 1d and which 5 wraps to 0d. Keep this offset if pieces are added or reordered.
                int which = (int) (Math.random() * 6);
                if (which == 0) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "5 Edge Angle ROW", true, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 1d, 5);
                }
                if (which == 1) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "5 Edge Side ROW", true, Math.random() < .5, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 2d, 5);
                }
                if (which == 2) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "5 Edge Angle ROW", true, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 3d, 5);
                }
                if (which == 3) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "5 Edge Angle ROW", false, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 4d, 5);
                }
                if (which == 4) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "5 Edge Side ROW", false, Math.random() < .5, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 5d, 5);
                }
                if (which == 5) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "5 Edge Angle ROW", false, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 0d, 5);
                }
            }
            // This pass is for 4-side ROW pieces, with up to 10 tries. It runs only while at least
            // 4 water sides remain.
            for (int count = 0; waters.size() >= 4 && count < 10; count++) {
                int which = (int) (Math.random() * 6);
                if (which == 0) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "4 Edge Angle Angle ROW", Math.random() < .5, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 1d, 4);
                }
                if (which == 1) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "4 Edge Angle Side ROW", true, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 2d, 4);
                }
                if (which == 2) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "4 Edge Angle Side ROW", true, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 3d, 4);
                }
                if (which == 3) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "4 Edge Angle Angle ROW", Math.random() < .5, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 4d, 4);
                }
                if (which == 4) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "4 Edge Angle Side ROW", false, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 5d, 4);
                }
                if (which == 5) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "4 Edge Angle Side ROW", false, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 0d, 4);
                }
            }
            // This pass is for 3-side ROW pieces, with up to 15 tries. Angle Side Angle is used
            // only for directions 3 and 0, and the other directions use Angle Angle Side.
            for (int count = 0; waters.size() >= 3 && count < 15; count++) {
                int which = (int) (Math.random() * 6);
                if (which == 0) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Angle Side ROW", false, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 1d, 3);
                }
                if (which == 1) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Angle Side ROW", true, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 2d, 3);
                }
                if (which == 2) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Side Angle ROW", true, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 3d, 3);
                }
                if (which == 3) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Angle Side ROW", true, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 4d, 3);
                }
                if (which == 4) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Angle Side ROW", false, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 5d, 3);
                }
                if (which == 5) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Side Angle ROW", false, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 0d, 3);
                }
            }

            // This pass is for 2-side ROW pieces, with up to 15 tries. Angle Angle pieces at
            // directions 2 and 5 take a random first flag.
            for (int count = 0; waters.size() >= 2 && count < 15; count++) {
                int which = (int) (Math.random() * 6);
                if (which == 0) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Side Angle ROW", false, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 0d, 2);
                }
                if (which == 1) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Side Angle ROW", false, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 1d, 2);
                }
                if (which == 2) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Angle ROW", Math.random() < .5, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 2d, 2);
                }
                if (which == 3) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Side Angle ROW", true, false, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 3d, 2);
                }
                if (which == 4) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Side Angle ROW", true, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 4d, 2);
                }
                if (which == 5) {
                    checkAnyNumSidesAddCoast(waters, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle Angle ROW", Math.random() < .5, true, 0d, shoreTypesToShores, md, uag, vl, i, j, ml, 5d, 2);
                }
            }

            // In the ROWS layout, directions 1 and 4 use the Side piece with a random second flag,
            // and the other four use the Angle piece with a fixed flag pair. This is the reverse
            // of the COLUMNS arrangement.
            if (waters.contains(0d)) {
                //add remaining water sides to this tile
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, false, true, 0d, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle ROW", 100d, shoreTypesToShores);
            }
            if (waters.contains(1d)) {
                //add remaining water sides to this tile
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, false, Math.random() < .5, 0d, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Side ROW", 100d, shoreTypesToShores);
            }
            if (waters.contains(2d)) {
                //add remaining water sides to this tile
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, false, false, 0d, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle ROW", 100d, shoreTypesToShores);
            }
            if (waters.contains(3d)) {
                //add remaining water sides to this tile
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, true, false, 0d, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle ROW", 100d, shoreTypesToShores);
            }
            if (waters.contains(4d)) {
                //add remaining water sides to this tile
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, true, Math.random() < .5, 0d, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Side ROW", 100d, shoreTypesToShores);
            }
            if (waters.contains(5d)) {
                //add remaining water sides to this tile
                addSingleIsoCoastToTile(md, uag, vl, i, j, ml, true, true, 0d, "Isometric Region/Shore " + (isRocky ? "Rocky " : "") + "Angle ROW", 100d, shoreTypesToShores);
            }
        }
    }

}
