package com.obvibex.ographer.map;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.information.Information;
import com.obvibex.ographer.information.Nation;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.task.GenerateEmpiresTask;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.undo.Point;
import com.obvibex.ographer.undo.PointInt;
import com.obvibex.ographer.undo.UndoAction;
import com.obvibex.ographer.undo.UndoActionGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polygon;
import javafx.scene.text.TextAlignment;
import javafx.util.Pair;

public class MapLogic {

    /**
     * Returns the in-bounds neighbour of tile (i, j) in the given direction (0-5), or null when
     * that neighbour would fall off the grid or the direction is not 0-5. With ROWS orientation
     * the diagonal neighbours depend on whether j is even or odd; otherwise they depend on whether
     * i is even or odd.
     */
    public static PointInt getAdjTerrainCoordByDirections(Terrain[][] terrain, HexOrientation ho, int i, int j, int direction) {
        if (ho.equals(HexOrientation.ROWS)) {
            if (i > 0 && direction == 4) {
                return new PointInt(i - 1, j);
            }
            if ((i + 1) < terrain.length && direction == 1) {
                return new PointInt(i + 1, j);
            }
            // In ROWS mode the diagonal offsets alternate by row parity. An even j reaches back to
            // i - 1 for directions 5 and 3, and an odd j reaches forward to i + 1 for directions 0
            // and 2.
            if (j % 2 == 0) {
                if (i > 0 && j > 0 && direction == 5) {
                    return new PointInt(i - 1, j - 1);
                }
                if (j > 0 && direction == 0) {
                    return new PointInt(i, j - 1);
                }
                if ((j + 1) < terrain[i].length && direction == 2) {
                    return new PointInt(i, j + 1);
                }
                if (i > 0 && (j + 1) < terrain[i].length && direction == 3) {
                    return new PointInt(i - 1, j + 1);
                }
            } else {
                if (j > 0 && direction == 5) {
                    return new PointInt(i, j - 1);
                }
                if ((i + 1) < terrain.length && j > 0 && direction == 0) {
                    return new PointInt(i + 1, j - 1);
                }
                if ((i + 1) < terrain.length && (j + 1) < terrain[i].length && direction == 2) {
                    return new PointInt(i + 1, j + 1);
                }
                if ((j + 1) < terrain[i].length && direction == 3) {
                    return new PointInt(i, j + 1);
                }
            }
        } else {
            if (j > 0 && direction == 0) {
                return new PointInt(i, j - 1);
            }
            if ((j + 1) < terrain[i].length && direction == 3) {
                return new PointInt(i, j + 1);
            }
            // In the other orientation the parity of the column i decides the offsets instead. An
            // even i shifts its diagonals to j - 1, and an odd i shifts them to j + 1.
            if (i % 2 == 0) {
                if (i > 0 && j > 0 && direction == 5) {
                    return new PointInt(i - 1, j - 1);
                }
                if (i > 0 && direction == 4) {
                    return new PointInt(i - 1, j);
                }
                if ((i + 1) < terrain.length && j > 0 && direction == 1) {
                    return new PointInt(i + 1, j - 1);
                }
                if ((i + 1) < terrain.length && direction == 2) {
                    return new PointInt(i + 1, j);
                }
            } else {
                if (i > 0 && direction == 5) {
                    return new PointInt(i - 1, j);
                }
                if (i > 0 && (j + 1) < terrain[i].length && direction == 4) {
                    return new PointInt(i - 1, j + 1);
                }
                if ((i + 1) < terrain.length && direction == 1) {
                    return new PointInt(i + 1, j);
                }
                if ((i + 1) < terrain.length && (j + 1) < terrain[i].length && direction == 2) {
                    return new PointInt(i + 1, j + 1);
                }
            }
        }
        // Reached for an edge tile whose neighbour is off the map, and for any direction outside
        // 0-5. Callers must handle null.
        return null;
    }


    /**
     * Places empires at random land locations whose adjacent resources are
     * rich enough. Each empire gets a capital, surrounding settlements and a
     * bordered, labelled region. Returns the newly inserted Borders layer with
     * its index, or null if no layer was inserted.
     */
    public static Pair<Integer, MapLayer> addEmpires(GenerateEmpiresTask empiresTask, Worldographer worldographer, List<Information> nations, ViewLevel vl, MapData mapData, UndoActionGroup uag, int numbertoadd, javafx.scene.paint.Color onecolor, boolean fill, Set<Note> notes, int sizeLimit, int distanceBetweenFeatures) {

        Pair<Integer, MapLayer> newml = null;

        Terrain[][] terrain = mapData.getTerrain(vl);
        int terraintype = 0;
        // Takes the map for isometric art if either sample tile's type name contains "ISO ". This
        // indexes terrain[5][5], so the map must be at least 6 by 6 or it throws.
        if (terrain != null && (terrain[0][0].getTypeName().contains("ISO ") || terrain[5][5].getTypeName().contains("ISO "))) {
            terraintype = 1;
        }

        int numempirescount = 0;

        Color[] colors = new Color[]{new Color(1.0, 1.0, 1.0, 1.0),
                new Color(0.0, 0.0, 0.0, 1.0),
                new Color(1.0, 0.0, 0.0, 1.0),
                new Color(0.0, 1.0, 0.0, 1.0),
                new Color(0.0, 0.0, 1.0, 1.0),
                new Color(1.0, 1.0, 0.0, 1.0),
                new Color(0.0, 1.0, 1.0, 1.0),
                new Color(1.0, 0.0, 1.0, 1.0),
                new Color(0.5, 0.0, 0.0, 1.0),
                new Color(0.0, 0.5, 0.0, 1.0),
                new Color(0.0, 0.0, 0.5, 1.0),
                new Color(0.5, 0.5, 0.0, 1.0),
                new Color(0.0, 0.5, 0.5, 1.0),
                new Color(0.5, 0.0, 0.5, 1.0),
                new Color(0.75, 0.0, 0.0, 1.0),
                new Color(0.0, 0.75, 0.0, 1.0),
                new Color(0.0, 0.0, 0.75, 1.0),
                new Color(0.75, 0.75, 0.0, 1.0),
                new Color(0.0, 0.75, 0.75, 1.0),
                new Color(0.75, 0.0, 0.75, 1.0),
                new Color(0.25, 0.0, 0.0, 1.0),
                new Color(0.0, 0.25, 0.0, 1.0),
                new Color(0.0, 0.0, 0.25, 1.0),
                new Color(0.25, 0.25, 0.0, 1.0),
                new Color(0.0, 0.25, 0.25, 1.0),
                new Color(0.25, 0.0, 0.25, 1.0)
        };

        if (onecolor != null) {
            colors = new Color[1];
            colors[0] = onecolor;
        }

        int fails = 0;

        Map<Point, Terrain> allEmpiresTerrain = new HashMap<>();

        Set<Pair<Integer, Integer>> featureLocations = new HashSet<>();
        // Stops when enough empires exist or after 100 straight failed picks. The fail count only
        // rises on an occupied or water tile and is reset after each pass that gets past those
        // checks.
        while (numempirescount < numbertoadd && fails < 100) {
            empiresTask.updateMessage("Placing Empire #" + (numempirescount + 1) + "/" + numbertoadd + " (fails:" + fails + "/100)");

            List<Polygon> empirepolygons = new ArrayList<>();

            // Colours cycle once the empire count passes the palette size, so with 26 colours the
            // 27th empire reuses the first. With onecolor set, every empire shares that one
            // colour.
            Color empirecolor = colors[numempirescount % colors.length];

            Map<Point, Terrain> empireTerrain = new HashMap<>();
            Set<Feature> empireFeatures = new HashSet<>();

            // The pick skips the outer ring of tiles. For 40 columns, x falls in 1..38, so
            // getAdjacentResourcesSum and the neighbour lookups always have room on each side.
            int x = (int) (Math.random() * (terrain.length - 2)) + 1;
            int y = (int) (Math.random() * (terrain[x].length - 2)) + 1;
            if (allEmpiresTerrain.containsKey(new Point(x, y))) {
                fails++;
                continue;
            }
            if (terrain[x][y].getTypeName().toLowerCase().contains("water")) {
                fails++;
                continue;
            }

            // The Borders layer is created at most once. It goes just before the Features layer,
            // and newml records its index for the caller. If there is no Features layer, the new
            // layer is never added to the list.
            MapLayer bordersLayer = mapData.getMapLayer("Borders");
            if (bordersLayer == null) {
                bordersLayer = new MapLayer("Borders");
                List<MapLayer> layers = mapData.getMapLayers();
                for (int i = 0; i < layers.size(); i++) {
                    if (layers.get(i).getName().equals("Features")) {
                        layers.add(i, bordersLayer);
                        newml = new Pair<>(i, bordersLayer);
                        break;
                    }
                }
            }

            Map<String, Integer> resourcessum = getAdjacentResourcesSum(terrain, mapData.getTileOrientation(), x, y);
            // A start tile qualifies only if crops plus animals around it exceed 300 and lumber,
            // metals and rock together exceed 200. The null check covers only Crops, so the map
            // must also hold Animals, Lumber, Metals and Rock whenever Crops is present.
            if (resourcessum.get("Crops") != null && resourcessum.get("Crops") + resourcessum.get("Animals") > 300 && resourcessum.get("Lumber") + resourcessum.get("Metals") + resourcessum.get("Rock") > 200) {

                Nation nation = null;
                // Nations are matched to empires by position: empire n takes nations[n] when that
                // entry exists. Otherwise the name comes from creatureLocationName with a null
                // nation.
                if (nations != null && (numempirescount < nations.size()) && nations.get(numempirescount) != null) {
                    nation = (Nation) nations.get(numempirescount);
                }

                numempirescount = createNation(empiresTask, vl, mapData, uag, terrain, featureLocations, terraintype, numempirescount, numbertoadd, allEmpiresTerrain, empirepolygons, empirecolor, empireTerrain, empireFeatures, x, y, nation, mapData.getMapLayer("Features"), notes, sizeLimit, true, distanceBetweenFeatures);
            }

            empiresTask.updateMessage("Placing Empire #" + numempirescount + "/" + numbertoadd + " (fails:" + fails + "/100) Post actions");
            // This runs even when the resource check failed, but then the polygon list and
            // territory are empty, so only the fail count is reset.
            createNationPostActions(nations, mapData, uag, numempirescount, allEmpiresTerrain, empirepolygons, empirecolor, Worldographer.getMapUI().getViewLevel(), empireTerrain, empireFeatures, bordersLayer, fill);
            fails = 0;
            empiresTask.updateMessage("Placing Empire #" + numempirescount + "/" + numbertoadd + " (fails:" + fails + "/100) Done");
        }

        return newml;
    }

    public static void createNationPostActions(List<Information> nations, MapData mapData, UndoActionGroup uag, int numempirescount, Map<Point, Terrain> allEmpiresTerrain, List<Polygon> empirepolygons, javafx.scene.paint.Color empirecolor, ViewLevel viewLevel, Map<Point, Terrain> empireTerrain, Set<Feature> empireFeatures, MapLayer bordersml, boolean fill) {
        Map<Point, Terrain> toAdd = new HashMap<>();
        // Pulls in outside neighbours that touch the territory from only one or two sides. This
        // fills notches so the merged border is smoother.
        for (Point key : empireTerrain.keySet()) {
            Map<Point, Terrain> adjTerrain = getAdjTerrainPoint(mapData.getTerrain(viewLevel), mapData.getTileOrientation(), (int) key.getX(), (int) key.getY());
            Map<Point, Terrain> adjTerrainNotInEmpire = new HashMap<>();
            for (Point k2 : adjTerrain.keySet()) {
                // check that terrain is in the same empire. if not, then add it
                if (!empireTerrain.containsKey(k2)) {
                    adjTerrainNotInEmpire.put(k2, adjTerrain.get(k2));
                }
            }
            if (adjTerrainNotInEmpire.size() == 1 || adjTerrainNotInEmpire.size() == 2) {
                for (Point k2 : adjTerrainNotInEmpire.keySet()) {
                    toAdd.put(k2, adjTerrainNotInEmpire.get(k2));
                    empirepolygons.add(createTerrainPolygon(mapData.getTileOrientation(), (int) k2.getX(), (int) k2.getY()));

                }
            }
        }

        // Added only after the loop, because changing empireTerrain while iterating its keySet
        // would throw ConcurrentModificationException.
        for (Point key : toAdd.keySet()) {
            empireTerrain.put(key, toAdd.get(key));
        }

        for (Point key : empireTerrain.keySet()) {
            allEmpiresTerrain.put(key, empireTerrain.get(key));
        }

        for (Feature feature : empireFeatures) {
        }

        if (empirepolygons.size() > 0) {

            //Convert the path into a polygon.
            List<Double> bounds = new ArrayList<>();
            // The bounds list is filled by convertPathToPolygon as min x, min y, width, height.
            // The label below is centred at min plus half the size.
            Polygon empirepolygon = convertPathToPolygon((Path) makeOverallPolygon3(empirepolygons, mapData.getMapLabels()), bounds);

            Color fillcolor = new Color(empirecolor.getRed(), empirecolor.getGreen(), empirecolor.getBlue(), 0.12);
            if (fill) {
                empirepolygon.setFill(fillcolor);
            } else {
                empirepolygon.setFill(null);
            }
            empirepolygon.setStroke(empirecolor);
            // The border stroke is thin. The fill uses the empire colour at 0.12 alpha so terrain
            // stays visible beneath it.
            empirepolygon.setStrokeWidth(0.05);

            String name = "empire " + numempirescount;
            // numempirescount has already been raised by createNation, so the current empire's
            // nation sits at index numempirescount - 1.
            if (nations != null && ((numempirescount - 1) < nations.size()) && nations.get(numempirescount - 1) != null) {
                name = nations.get(numempirescount - 1).getName();
            }
            MapShape ms
                    = new MapShape(ViewLevel.WORLD, viewLevel, empirepolygon, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false,
                            name, 0, 0, 0, 0, true, true, true, true, bordersml);
            ms.setSnapVertices(true);
            mapData.getShapes().add(ms);

            // Unlike in createNation, a Labels layer made here is not added to the map's layer
            // list.
            MapLayer mapLayer = mapData.getMapLayer("Labels");
            if (mapLayer == null) {
                mapLayer = new MapLayer("Labels");
            }

            uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));

            MapLabel label = MapLabel.builder().style("Nation").text(name).fontFace("Arial")
                    .color(Color.WHITE)
                    .outlineSize(0.0).outlineColor(Color.WHITE)
                    .backgroundColor(null).dropShadowColor(null).dropShadowRadius(0.0)
                    .dropShadowSpread(0.0).rotate(0.0)
                    .isWorld(true).isContinent(true).isKingdom(false).isProvince(false).isBold(false).isItalic(false)
                    .gmOnly(false).textAlignment(TextAlignment.CENTER)
                    .tags("political nation")
                    .mapLayer(mapLayer)
                    .build();

            // The label is placed in WORLD coordinates, then copied to KINGDOM and CONTINENT only
            // for levels that have terrain.
            label.setLocationAndScale(ViewLevel.WORLD, new Point2D((bounds.get(2) / 2) + bounds.get(0), (bounds.get(3) / 2) + bounds.get(1)), 75.0);

            if (mapData.getTerrain(ViewLevel.KINGDOM) != null) {
                mapData.updateMapLabelLocationNewLevel(ViewLevel.WORLD, ViewLevel.KINGDOM, label);
            }
            if (mapData.getTerrain(ViewLevel.CONTINENT) != null) {
                mapData.updateMapLabelLocationNewLevel(ViewLevel.WORLD, ViewLevel.CONTINENT, label);
            }

            mapData.getMapLabels().add(label);
            uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LABEL, label, null, null, null, null, null));
        }
    }

    /**
     * Places the capital, grows the territory around it and adds up to sizeLimit further
     * settlements. Returns the empire count raised by one.
     */
    public static int createNation(GenerateEmpiresTask empiresTask, ViewLevel vl, MapData mapData, UndoActionGroup uag, Terrain[][] terrain, Set<Pair<Integer, Integer>> allFeatureTerrainLocations, int terraintype, int numempirescount, int totalEmpiresCount, Map<Point, Terrain> allEmpiresTerrain, List<Polygon> empirepolygons, javafx.scene.paint.Color empirecolor, Map<Point, Terrain> empireTerrain, Set<Feature> empireFeatures, int x, int y, Nation nation, MapLayer ml, Set<Note> notes, int sizeLimit, boolean placeFreely, int distanceBetweenFeatures) {
        //create capital city feature at empire center
        Feature feature = new Feature((terraintype == 0 ? "Classic/Settlement Capital" : "Isometric Region/Settlement Medieval City A"), false, false, false, false, null, 0, null, (terraintype == 0 ? 75 : 50), -1, false, false, null, "", true, true, true, true, ml);
        String name = creatureLocationName(nation);

        MapLayer layer = mapData.getMapLayer("Labels");
        if (layer == null) {
            layer = new MapLayer("Labels");
            // Inserting at index 0 puts a new Labels layer first in the list.
            mapData.getMapLayers().add(0, layer);
        }
        feature.setLabel(MapLabel.builder().style("City").text(name).fontFace("Arial").color(Color.BLACK)
                .outlineSize(0.0).outlineColor(Color.BLACK)
                .backgroundColor(null).dropShadowColor(null).dropShadowRadius(0.0)
                .dropShadowSpread(0.0).rotate(0.0)
                .isWorld(true).isContinent(true).isKingdom(true).isProvince(true).isBold(false).isItalic(false)
                .gmOnly(false).textAlignment(TextAlignment.CENTER)
                .tags("town political")
                .mapLayer(layer)
                .build());
        feature.setLabelDistance(50);

        // Converts tile indices to model coordinates on a 300-unit grid, where rows overlap by a
        // quarter. With placeFreely, a random offset between -100 and +100 is added. For example,
        // x = 4 and y = 2 with no offset gives locx = 4*900/4 + 150 = 1050 and locy = 600 + 0 +
        // 150 = 750.
        double locx = x * 300 * 3 / 4 + 150 - (placeFreely ? -100 + Math.random() * 200 : 0);
        // x*300*3/4 uses integer arithmetic, but since x*900 is divided by 4 exactly only when x
        // is a multiple of 4, it truncates for other x. With x = 1 the result is 225.
        double locy = y * 300 + (x % 2 == 0 ? 0 : 150) + 150;
        if (mapData.getTileOrientation() == HexOrientation.ROWS) {
            locx = x * 300 + (y % 2 == 0 ? 0 : 150) + 150 - (placeFreely ? -100 + Math.random() * 200 : 0);
            locy = y * 300 * 3 / 4 + 150 - (placeFreely ? -100 + Math.random() * 200 : 0);
        }

        // The capital's tile is recorded so that later settlement placement can keep its distance
        // from it.
        allFeatureTerrainLocations.add(new Pair<>(x, y));

        mapData.addNewFeature(vl, uag, feature, locx, locy);

        Note n = new Note(vl, locx, locy);
        n.setTitle(name + " - capital");
        // Note details are generated only when the new note has none.
        if (n.getDetails() == null || n.getDetails().equals("")) {
            n.generateNoteInfo(n.getOriginalViewLevel(), feature.getTypeName());
        }

        n.setParent(feature);
        mapData.addNewNote(vl, uag, n);

        empireFeatures.add(feature);
        Polygon p = createTerrainPolygon(mapData.getTileOrientation(), x, y);
        empirepolygons.add(p);

        numempirescount++;
        empireTerrain.put(new Point(x, y), terrain[x][y]);

        //Grow empire territory
        int empireGrowSize = distanceBetweenFeatures;
        growEmpire(terrain, mapData.getTileOrientation(), empireTerrain, x, y, empireGrowSize, empirecolor, empirepolygons, (nation != null ? nation.getName() : "") + ":  ");

        //Add features around empire
        for (int i = 0; i < sizeLimit; i++) {
            boolean foundcity = false;
            int foundcityfails = 0;
            addCityTownVillageToEmpire(empiresTask, numempirescount, totalEmpiresCount, nation, vl, mapData, allEmpiresTerrain, empireTerrain, empireFeatures, sizeLimit, allFeatureTerrainLocations, terraintype, x, y, foundcity, foundcityfails, empirecolor, -1, -1, empirepolygons, uag, ml, notes, empireGrowSize, placeFreely);
        }
        return numempirescount;
    }

    public static void generateRegionRoads(GenerateEmpiresTask task, Worldographer worldographer, MapUI mapUI, UndoActionGroup uag, Feature selectedFeature, boolean includeVillages, boolean includeRuins, boolean useCurves, boolean fractalize, Color color) {
        Pair<Integer, MapLayer> roadsML = null;
        MapData mapData = mapUI.getMapData();
        MapLayer roadsLayer = mapData.getMapLayer("Roads");
        if (roadsLayer == null) {
            roadsLayer = new MapLayer("Roads");
            List<MapLayer> layers = mapData.getMapLayers();
            for (int i = 0; i < layers.size(); i++) {
                if (layers.get(i).getName().equals("Features")) {
                    // The Roads layer goes just after Features and is mirrored in the layers table
                    // at the same index. Without a Features layer it is never added.
                    layers.add(i + 1, roadsLayer);
                    roadsML = new Pair<>(i + 1, roadsLayer);
                    worldographer.layersToolbox.layersTableView.getItems().add(roadsML.getKey(), roadsML.getValue());
                    break;
                }
            }
        }
        List<Point2D> roadTerrainPoints = getRoadEndPointsByTerrainCoords(mapUI);
        HashSet<Point2D> featurePoints = getFeaturePointsFiltered(mapUI, includeVillages, includeRuins, roadTerrainPoints);
        Map<Double, Pair<Point2D, Point2D>> distancesToFeatures = generateRegionRoadsComputeDistancesToFeatures(featurePoints);
        List<Point2D> roadPoints = new ArrayList<>();
        for (Point2D pt : roadTerrainPoints) {
            Pair<Double, Double> cpt = mapUI.getMapData().getModelPtFromTerrain((int) pt.getX(), (int) pt.getY());
            roadPoints.add(new Point2D(cpt.getKey(), cpt.getValue()));
        }

        // With no existing roads, a first road is seeded so later roads have something to connect
        // to.
        if (roadPoints.size() == 0) {
            generateRegionRoadsMakeFirstRoad(mapUI, uag, useCurves, fractalize, featurePoints, distancesToFeatures, roadPoints, roadsLayer, color);
        }

        // When a feature is selected, only its road is made and the function returns without
        // redrawing.
        if (selectedFeature != null) {
            generateRegionRoadsMakeRoadForSelectedFeature(mapUI, uag, selectedFeature, useCurves, fractalize, featurePoints, roadPoints, roadsLayer, color);
            return;
        }

        String type = "Cities/Towns";
        if (includeRuins || includeVillages) {
            if (includeVillages && includeRuins) {
                type = "Villages/Ruins";
            } else if (includeVillages) {
                type = "Villages";
            } else {
                type = "Ruins";
            }
        }

        if (task != null) {
            task.updateMessage("Features remaining to check for " + type + " & make roads:" + featurePoints.size());
        } else {
            worldographer.addStatus("Features remaining to check for " + type + " & make roads:" + featurePoints.size());
        }
        // Each pass must remove entries from featurePoints, or this loop never ends.
        while (featurePoints.size() > 0) {
            generateRegionRoadsMakeRoadsForRemainingFeatures(mapUI, uag, useCurves, fractalize, featurePoints, distancesToFeatures, roadPoints, roadsLayer, color);
            if (task != null) {
                task.updateMessage("Features remaining to check for " + type + " & make roads:" + featurePoints.size());
            } else {
                worldographer.addStatus("Features remaining to check for " + type + " & make roads:" + featurePoints.size());
            }
        }
        mapUI.draw();
    }

}
