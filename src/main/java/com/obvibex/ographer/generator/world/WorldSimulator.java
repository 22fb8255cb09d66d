/*
 * Seeds a world map with starting villages when it has no settlements yet. advance counts features
 * whose type names contain Village, Town, City or Capital (case-sensitive). Only if there are none
 * does it sample up to 300 random interior tiles of the world-level terrain, placing a village
 * wherever the surrounding resource sums pass its thresholds, until startingFactions villages
 * stand. The constructor can empty the map's information list first.
 */
package com.obvibex.ographer.generator.world;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapLogic;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.Terrain;

import java.util.Map;

import javafx.geometry.Point2D;

public class WorldSimulator {
    final MapData mapData;
    final int startingFactions = 6;
    
    public WorldSimulator(MapData md, boolean clearInfo) {
        this.mapData = md;
        if (clearInfo) {
            md.getInformation().clear();
        }
    }

    public void advance() {
        Terrain[][] terrain = mapData.getTerrain(ViewLevel.WORLD);
        int terraintype = 0;
        // Terrain counts as isometric when tile [0][0] or [5][5] has "ISO " in its type name; this
        // picks the isometric village type and size 50.
        if (terrain != null && ((terrain[0][0].getTypeName().contains("ISO ") ||
                terrain[5][5].getTypeName().contains("ISO ")))) {
            terraintype = 1;
        }
        int citytownvillagecount = 0;
        for (Feature f : mapData.getFeatures()) {
            if (f.getTypeName().contains("Village") ||
                    f.getTypeName().contains("Town") ||
                    f.getTypeName().contains("City") ||
                    f.getTypeName().contains("Capital")) {
                citytownvillagecount++;
            }
        }
        if (citytownvillagecount == 0) {
            int count = 0;
            int villagesplaced = 0;
            while (count < 300 && villagesplaced < startingFactions) {
                count++;
                // Indices run from 1 to length-2, which keeps villages off the outer ring of
                // tiles.
                int x = (int) (Math.random() * (terrain.length - 2)) + 1;
                int y = (int) (Math.random() * (terrain[x].length - 2)) + 1;
                Map<String, Integer> resourcessum =
                        MapLogic.getAdjacentResourcesSum(terrain, mapData.getTileOrientation(), x, y);
                // A tile qualifies when crops plus animals around it exceed 300 and lumber, metals
                // and rock together exceed 200.
                if (resourcessum.get("Crops") != null &&
                        (resourcessum.get("Crops") + resourcessum.get("Animals") > 300) &&
                        (resourcessum.get("Lumber") + resourcessum.get("Metals") + resourcessum.get("Rock") > 200)
                ) {

                    Feature village = new Feature(
                            terraintype == 0 ? "Settlement Village" :
                                    "Settlement Isometric Medieval Village A",
                            false, false, false, false,
                            null, 0, null, terraintype == 0 ? 75 : 50,
                            -1, false, false, null, "",
                            true, true, true, true,
                            mapData.getMapLayer("Features"));
                    // Integer arithmetic turns the tile into a hex centre for 300-unit tiles. By
                    // default odd columns shift down half a tile, so x=3, y=2 gives (825, 900);
                    // with ROWS the roles swap and odd rows shift right, giving (1050, 600).
                    double locx = x * 300 * 3 / 4 + 150;
                    double locy = y * 300 + (x % 2 == 0 ? 0 : 150) + 150;
                    if (mapData.getTileOrientation() == HexOrientation.ROWS) {
                        locx = x * 300 + (y % 2 == 0 ? 0 : 150) + 150;
                        locy = y * 300 * 3 / 4 + 150;
                    }
                    village.setLocation(ViewLevel.WORLD, new Point2D(locx, locy));

                    // The village is added straight to the feature list, with no undo group.
                    mapData.getFeatures().add(village);
                    villagesplaced++;
                }
            }

        }
    }
}
