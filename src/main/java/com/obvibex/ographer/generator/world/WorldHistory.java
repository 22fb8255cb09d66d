/*
 * Simulates civilizations growing over successive ages on the current map view. Each
 * advanceCivsAction call lets every village gather random shares of its own and neighbouring
 * tiles' resources. It turns those resources into upgrade choices, then either retypes the village
 * or founds a new one nearby. When no village, town or city exists, it seeds one village per child
 * of the "Nations" information entry. featuresToCivilization is filled only by placeVillage and
 * ties each placed settlement to its civilization name; addCivBorders redraws one tinted border
 * shape per civilization from that map, and each age's text log goes into agesLog.
 */
package com.obvibex.ographer.generator.world;

import com.obvibex.ographer.data.FeatureDecoration;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.information.Information;
import com.obvibex.ographer.information.Nation;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapLogic;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.undo.Point;
import com.obvibex.ographer.undo.PointInt;
import com.obvibex.ographer.undo.UndoActionGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javafx.scene.paint.Color;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polygon;
import javafx.scene.text.TextAlignment;
import javafx.util.Pair;

public class WorldHistory {
    MapUI mapUI;

    /**
     * Each advanceCivsAction call stores its log under key agesLog.size(), so ages are numbered 0,
     * 1, 2 and on in call order.
     */
    public Map<Integer,String> agesLog = new HashMap<>();
    /**
     * Only villages placed through placeVillage are entered here, so any other settlement has no
     * civilization and gets no border in addCivBorders.
     */
    Map<Feature,String> featuresToCivilization = new HashMap<>();
    /**
     * Border shapes added by addCivBorders, kept so the next call can take them off the map before
     * drawing new ones.
     */
    Map<MapShape,String> bordersToCivilization = new HashMap<>();
    List<Polygon> empirepolygons = new ArrayList<>();

    public WorldHistory(MapUI mapUI) {
        this.mapUI = mapUI;
    }

    public void advanceCivsAction(){
        // Unless UserPrefs.FULL is set, nothing happens at all: no log entry and no redraw.
        if (UserPrefs.FULL) {
            StringBuilder log = new StringBuilder("");


            MapData mapData = mapUI.getMapData();

            int numCivsOnMap = 0;

            // Settlement type names are matched case-insensitively. Towns and cities count toward
            // numCivsOnMap, but only villages gather resources and upgrade below.
            for (int k = 0; k < mapData.getFeatures().size(); k++) {
                Feature f = mapData.getFeatures().get(k);
                if (f.getTypeName().toLowerCase().contains("village") ||
                        f.getTypeName().toLowerCase().contains("town") ||
                        f.getTypeName().toLowerCase().contains("city")) {
                    numCivsOnMap++;

                }
                if (f.getTypeName().toLowerCase().contains("village")) {
                    PointInt terrainPt = mapUI.getTerrainFromModelPt(
                            f.getLocation(mapUI.getViewLevel()).getX(), f.getLocation(mapUI.getViewLevel()).getY());
                    Terrain t = mapData.getTerrain(mapUI.getViewLevel())[terrainPt.getX()][terrainPt.getY()];
                    int[] resources = f.getResources();
                    // Each of the six direction passes adds a truncated random fraction of the
                    // village's own tile resources, plus the same for that neighbour when it
                    // exists, so the own tile is sampled six times per age. Example: own-tile
                    // crops of 40 with Math.random 0.5 adds 20.
                    for (int i = 0; i < 6; i++) {
                        PointInt pt =
                                MapLogic.getAdjTerrainCoordByDirections(mapData.getTerrain(mapUI.getViewLevel()), mapData.getTileOrientation(), terrainPt.getX(), terrainPt.getY(), i);
                        for (int j = 0; j < t.getExtraInfo().getResources().length; j++) {
                            resources[j] += (int) (t.getExtraInfo().getResources()[j] * Math.random());
                        }
                        // A null neighbour is skipped and contributes nothing.
                        if (pt != null) {
                            Terrain tt = mapData.getTerrain(mapUI.getViewLevel())[pt.getX()][pt.getY()];
                            for (int j = 0; j < t.getExtraInfo().getResources().length; j++) {
                                resources[j] += (int) (tt.getExtraInfo().getResources()[j] * Math.random());
                            }
                        }
                    }
                    // Besides listing options, this call writes the village's population into its
                    // first decoration.
                    List<String> upgradeVillageOptions = getUpgradeVillageOptions(f);
                    // When no option qualifies, the resources are left as they are and keep
                    // accumulating into the next age; any upgrade clears all seven slots below.
                    if (upgradeVillageOptions.size() > 0) {
                        // The pick is uniform over list entries, so an option listed twice, like
                        // the town, is twice as likely.
                        int upgradeVillageIndex = new Random().nextInt(upgradeVillageOptions.size());
                        String oldVillageName = f.getLabel().getText();
                        log.append("Upgrade village:").append(oldVillageName).append(" to ").append(upgradeVillageOptions).
                                append(": ").append(upgradeVillageIndex).append("\n");
                        // Only the "Classic/Settlement Village" option contains "Village".
                        // Choosing it leaves this village's type unchanged and founds a second
                        // village nearby instead.
                        if (upgradeVillageOptions.get(upgradeVillageIndex).contains("Village")) {
                            boolean placedVillage = false;
                            int villageTries = 0;
                            // placeVillage returns a value above the limit once a village was placed
                            while (!placedVillage && villageTries < 100) {
                                villageTries++;
                                // Each axis moves 1 to 3 tiles in a random direction and never 0;
                                // for example, nextInt 1 with true gives an offset of -2. Targets
                                // outside the grid are discarded but still use up a try.
                                int newx = terrainPt.getX() + ((new Random().nextInt(3)) + 1) * (new Random().nextBoolean() ? -1 : 1);
                                int newy = terrainPt.getY() + ((new Random().nextInt(3)) + 1) * (new Random().nextBoolean() ? -1 : 1);
                                if (newx >= 0 && newx < mapData.getTerrain(mapUI.getViewLevel()).length
                                        && newy >= 0 && newy < mapData.getTerrain(mapUI.getViewLevel())[0].length) {
                                    // civ is null for a village not in featuresToCivilization, and
                                    // getSettlementName then returns an empty name.
                                    String civ = featuresToCivilization.get(f);
                                    String villageName = getSettlementName(civ);
                                    // Passing a null spacing list skips the distance check, so
                                    // only water can refuse the spot; each attempt gets its own
                                    // undo group.
                                    villageTries = placeVillage(mapUI, log, mapData, newx, newy, null, civ, villageName, new UndoActionGroup(), villageTries);
                                }
                            }
                        } else {
                            f.setType(upgradeVillageOptions.get(upgradeVillageIndex));
                        }
                        //reset resources to 0
                        f.getResources()[0] = 0;
                        f.getResources()[1] = 0;
                        f.getResources()[2] = 0;
                        f.getResources()[3] = 0;
                        f.getResources()[4] = 0;
                        f.getResources()[5] = 0;
                        f.getResources()[6] = 0;
                    }
                }
            }

            // Seeding happens after the scan, so on a map with no settlements the first age only
            // places initial villages.
            if (numCivsOnMap == 0) {
                createCivsInitialVillages(mapUI, log);
            }
            // Borders are rebuilt every age so they include villages founded or seeded above.
            addCivBorders();
            agesLog.put(agesLog.size(), log.toString());
            mapUI.draw();
        }
    }

    /**
     * Places one village per child of each information entry named "Nations", each at a random
     * tile. Chosen tiles are recorded in villageLocations so placeVillage keeps later villages
     * apart, and all placements share one undo group.
     */
    private void createCivsInitialVillages(MapUI mapUI, StringBuilder log) {
        MapData mapData = mapUI.getMapData();
        UndoActionGroup uag = new UndoActionGroup();
        List<Point> villageLocations = new ArrayList<>();
        for (int i = 0; i < mapData.getInformation().size(); i++) {
            System.out.println("i:" + i + " info:" + mapData.getInformation().get(i).getName());
            if (mapData.getInformation().get(i).getName().equals("Nations")) {
                int count = mapData.getInformation().get(i).children.size();

                int tries = 0;
                for (int j = 0; j < count; j++) {
                    // Up to 1000 random tiles are tried per nation. On success placeVillage hands
                    // back 2112, which passes the 2000 check below, resets tries to 0 for the next
                    // nation and breaks.
                    for (; tries < 1000; tries++) {
                        int x = new Random().nextInt(mapData.getTerrain(mapUI.getViewLevel()).length);
                        int y = new Random().nextInt(mapData.getTerrain(mapUI.getViewLevel())[0].length);
                        String civ = mapData.getInformation().get(i).children.get(j).getName();
                        String name = MapLogic.creatureLocationName(((Nation) mapData.getInformation().get(i).children.get(j)));
                        tries = placeVillage(mapUI, log, mapData, x, y, villageLocations, civ, name, uag, tries);
                        if (tries > 2000) {
                            tries = 0;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a classic village at terrain tile (x, y) unless the tile's type name contains "water"
     * in any case, or, when villageLocations is given, the tile lies too close to an earlier
     * village. It returns 2112 after placing and tries unchanged otherwise, so callers detect
     * success by the returned count.
     */
    private int placeVillage(MapUI mapUI, StringBuilder log, MapData mapData, int x, int y, List<Point> villageLocations, String civ, String villageName, UndoActionGroup uag, int tries) {
        if (!mapData.getTerrain(mapUI.getViewLevel())[x][y].getTypeName().toLowerCase().contains("water")) {
            boolean nearbyVillage = false;
            // Too close means both axis distances are under a fifth of the smaller grid side.
            // Example: a 50x40 grid gives 8, so with a prior village at (10,10), (15,17) is
            // refused but (15,18) is allowed because 8 is not under 8.
            int minDistance = Math.min(mapData.getTerrain(mapUI.getViewLevel()).length/5,mapData.getTerrain(mapUI.getViewLevel())[0].length/5);
            if (villageLocations != null) {
                for (Point priorVillageLocation : villageLocations) {
                    if (Math.abs(priorVillageLocation.getX()-x) < minDistance &&
                    Math.abs(priorVillageLocation.getY()-y) < minDistance) {
                        nearbyVillage = true;
                    }
                }
            }
            if (!nearbyVillage) {
                // With terraintype 0, the classic village type and size 75 are chosen.
                int terraintype = 0;
                Feature village = new Feature(
                        terraintype == 0 ? "Classic/Settlement Village" : "Isometric Region/Settlement Medieval Village A",
                        false, false, false, false,
                        null, 0, null, terraintype == 0 ? 75 : 50,
                        -1, false, false, null, "village political",
                        true, true, true, true,
                        mapData.getMapLayer("Features"));
                village.setLabel(MapLabel.builder()
                        .style("City")
                        .text(villageName)
                        .fontFace("Arial")
                        .color(Color.BLACK)
                        .outlineSize(0)
                        .outlineColor(Color.BLACK)
                        .backgroundColor(null)
                        .dropShadowColor(null).dropShadowRadius(0).dropShadowSpread(0)
                        .rotate(0)
                        .isWorld(true).isContinent(true).isKingdom(true).isProvince(true)
                        .isBold(false).isItalic(false)
                        .gmOnly(false)
                        .textAlignment(TextAlignment.CENTER)
                        .tags("village political")
                        .mapLayer(mapData.getMapLayer("Features"))
                        .build());
                village.setLabelDistance(50);
                // Slot 0 at 345.09 holds the population text and slot 1 at 15.09 the military
                // strength. getPopulation and getMilitaryStrength only read a slot whose location
                // equals these exact values, so both places must change together.
                village.getFeatureDecorations()[0] = new FeatureDecoration("0", Color.MAROON, 345.09);
                village.getFeatureDecorations()[1] = new FeatureDecoration("0", Color.MAROON, 15.09);
                // Terrain indices are converted to model coordinates before the feature is added
                // under the given undo group.
                Pair<Double, Double> loc = mapUI.getModelPtFromTerrain(x, y);
                mapData.addNewFeature(mapUI.getViewLevel(),
                        uag, village, loc.getKey(), loc.getValue());

                if (villageLocations != null)
                    villageLocations.add(new Point(x, y));

                featuresToCivilization.put(village, civ);
                log.append("Added village:" + village.getTypeName() + "of " + civ + " to " + x + "," + y + "\n");
                // 2112 is above both callers' limits (100 and 2000), which is how they learn a
                // village was placed.
                tries = 2112;
            }
        }
        return tries;
    }

    /**
     * Lists the types a village can become from its seven resource counts, read in slot order
     * animals, brick, crops, gems, lumber, metals, rock. Example: animals 120, lumber 150 and all
     * others 0 gives town, fort, tower and village; a shrine needs gems over 100, and a logging
     * camp needs lumber over 200.
     */
    private List<String> getUpgradeVillageOptions(Feature f) {
        int people = getPopulation(f);
        int militaryStrength = getMilitaryStrength(f);
        List<String> options = new ArrayList<>();
        int animals = f.getResources()[0];
        int brick = f.getResources()[1];
        int crops = f.getResources()[2];
        int gems = f.getResources()[3];
        int lumber = f.getResources()[4];
        int metals = f.getResources()[5];
        int rock = f.getResources()[6];

        // Population rises by one only when both animals and crops exceed 100. The new value goes
        // only into the decoration text and does not affect any option.
        if (animals > 100 && crops > 100)
            people++;

        f.getFeatureDecorations()[0].setText(people + "");

        if ((animals > 100 || crops > 100) &&
                (lumber > 100 || rock > 100 || brick > 100))
            options.add("Classic/Settlement Town");
        if ((animals > 50 || crops > 50) &&
                (lumber > 100 || rock > 100 || brick > 100 || metals > 100))
            options.add("Classic/Military Fort");
        if ((animals > 50 || crops > 50) &&
                (lumber > 100 || rock > 100 || brick > 100))
            options.add("Classic/Building Tower");
        if ((animals > 50 || crops > 50) &&
                (gems > 100) &&
                (lumber > 100 || rock > 100|| brick > 100))
            options.add("Classic/Building Shrine");
        if ((animals > 50 || crops > 50) &&
                (lumber > 200))
            options.add("Classic/Resource Logging Camp");
        // Town is listed a second time here, which doubles its weight in the caller's random pick.
        if ((animals > 50 || crops > 50) &&
                (metals > 200 || gems > 200 || rock > 200|| brick > 200))
            options.add("Classic/Settlement Town");
        if (((animals > 100 || crops > 100)  &&
                (lumber > 50 || brick > 50) ))
            options.add("Classic/Settlement Village");

        return options;
    }

    /**
     * Hues step by 360 divided by half the count (at least 1), so indices cycle through the same
     * hues and differ by saturation and brightness. Example: count 6 steps by 120, giving hues 0,
     * 120, 240, 0, 120, 240, with i=0 as (0, 0.9, 0.4) and i=3 as (0, 1, 0.5). A count of 0
     * returns an empty array.
     */
    public static Color[] generateContrastingColors(int count) {
        Color[] colors = new Color[count];
        for (int i = 0; i < count; i++) {
            // Calculate hue to ensure contrast
            double hue = (i * (360.0 / Math.max(1, count/2))) % 360;  // Evenly spaced hues

            // Adjust saturation and brightness for more contrast
            double saturation = i % 2 == 0 ? 0.9 : 0.6;  // Alternating high and low saturation
            double brightness = i % 2 == 0 ? 0.9 : 0.5;  // Alternating high and low brightness
            // The i mod 4 cases override the alternating values: 0 darkens to 0.4, 1 brightens to
            // 0.9, 2 lowers saturation to 0.5, and 3 raises it to 1.
            if (i %4 == 0)
                brightness = 0.4;
            if (i %4 == 1)
                brightness = 0.9;
            if (i %4 == 2)
                saturation = 0.5;
            if (i %4 == 3)
                saturation = 1;


            // Create color with calculated attributes
            colors[i] = Color.hsb(hue, saturation, brightness);
        }
        return colors;
    }

    /**
     * Redraws civilization borders from featuresToCivilization. Each settlement claims its own
     * tile and up to six neighbours, each civilization's tiles are merged into one outline, and
     * that outline is added as a world-level shape with a translucent fill.
     */
    public void addCivBorders() {
        MapData mapData = mapUI.getMapData();

        Map<String  /*civname*/, List<Polygon>>
        civTerrains = new HashMap<>();
        // Removing earlier border shapes first keeps repeated ages from stacking outlines.
        for (MapShape ms : bordersToCivilization.keySet()) {
            mapData.getShapes().remove(ms);
        }

        //for each settlement, add +-1 in every direction to terrains list
        for (Feature f : featuresToCivilization.keySet()) {
            PointInt coordinate =
                    mapUI.getTerrainFromModelPt(f.getLocation(mapUI.getViewLevel()).getX(), f.getLocation(mapUI.getViewLevel()).getY());
            String civName = featuresToCivilization.get(f);
            List<Polygon> civTerrain = civTerrains.get(civName);
            if (civTerrain == null) {
                civTerrain = new ArrayList<>();
                civTerrains.put(civName, civTerrain);
            }
            civTerrain.add(MapLogic.createTerrainPolygon(mapData.getTileOrientation(), Integer.valueOf(coordinate.getX()), Integer.valueOf(coordinate.getY())));
            for (int i = 0; i < 6; i++) {
                PointInt adj =
                        MapLogic.getAdjTerrainCoordByDirections(mapData.getTerrain(mapUI.getViewLevel()), mapData.getTileOrientation(), coordinate.getX(), coordinate.getY(), i);
                if (adj != null) {
                    Polygon p = MapLogic.createTerrainPolygon(mapData.getTileOrientation(), adj.getX(), adj.getY());
                    civTerrain.add(p);
                }
            }
        }

        // Borders live in the "Features" layer, which is created and appended when absent.
        MapLayer borderLayer = mapData.getMapLayer("Features");
        if (borderLayer == null) {
            borderLayer = new MapLayer("Features");
            mapData.getMapLayers().add(borderLayer);
        }
        // One color per civilization is handed out in HashMap key order, so colors follow that
        // iteration order rather than a fixed assignment per civilization.
        Color[] colors = WorldHistory.generateContrastingColors(civTerrains.size());
        int count = 0;
        for (String civName : civTerrains.keySet()) {
            List<Polygon> polys = civTerrains.get(civName);
            List<Double> bounds = new ArrayList<>();
            Polygon empirepolygon = MapLogic.convertPathToPolygon((Path) MapLogic.makeOverallPolygon3(polys,
                    mapData.getMapLabels()), bounds);
            // A fill alpha of 0.12 keeps the terrain visible, and the stroke reuses the same color
            // at 0.8 alpha.
            Color fillcolor = new Color(colors[count].getRed(), colors[count].getGreen(), colors[count].getBlue(), 0.12);
            empirepolygon.setFill(fillcolor);
            empirepolygon.setStroke(new Color(fillcolor.getRed(), fillcolor.getGreen(), fillcolor.getBlue(), 0.8));
            empirepolygon.setStrokeWidth(0.05);
            MapShape ms = new MapShape(ViewLevel.WORLD, mapUI.getViewLevel(), empirepolygon,
                    MapShape.CreationType.BASIC,
                    MapShape.StrokeType.SIMPLE, false, civName, 0,
                    0, 0, 0,
                    true, true, true, true, borderLayer);
            ms.setSnapVertices(true);
            mapData.getShapes().add(ms);
            count++;
            bordersToCivilization.put(ms, civName);
        }

    }

    /**
     * Looks the civilization up among children of "Nations" entries and builds a name from that
     * nation. It returns an empty string when civName matches no child or is null.
     */
    private String getSettlementName(String civName) {
        String name="";
        MapData mapData = mapUI.getMapData();
        for (int i = 0; i < mapData.getInformation().size(); i++) {
            System.out.println("i:" + i + " info:" + mapData.getInformation().get(i).getName());
            if (mapData.getInformation().get(i).getName().equals("Nations")) {
                for (int j = 0; j < mapData.getInformation().get(i).children.size(); j++) {
                    if (mapData.getInformation().get(i).children.get(j).getName().equals(civName)) {
                        name = MapLogic.creatureLocationName(((Nation) mapData.getInformation().get(i).children.get(j)));
                        break;
                    }
                }
            }
        }
        return name;
    }

    /**
     * Returns 0 unless slot 1 exists at location 15.09 and its text parses as an integer.
     */
    public static int getMilitaryStrength(Feature f) {
        if (f.getFeatureDecorations()[1] == null || f.getFeatureDecorations()[1].getLocation() != 15.09)
            return 0;
        String s = f.getFeatureDecorations()[1].getText();
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    /**
     * Returns 0 unless slot 0 exists at location 345.09 and its text parses as an integer.
     */
    public static int getPopulation(Feature f) {
        if (f.getFeatureDecorations()[0] == null || f.getFeatureDecorations()[0].getLocation() != 345.09)
            return 0;
        String s = f.getFeatureDecorations()[0].getText();
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

}
