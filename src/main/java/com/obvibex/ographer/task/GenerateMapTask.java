/*
 * Builds a random world terrain grid as a JavaFX background task whose result is the same
 * MapDataSetup it was given, filled in place. call() runs fixed stages in order. It lays down
 * water (an unfolded icosahedral net with Empty cells outside it, or an all-ocean grid), grows
 * farmland blobs from random seeds and raises hills and mountains on them. It then adds forests,
 * coastal swamps, deserts, grassland, badlands, volcano features and climate bands, and finally
 * recentres flat maps, swaps substitute terrain types and optionally converts to isometric. Later
 * stages find their targets by type names written by earlier ones, such as Classic/Flat Farmland,
 * so reordering stages changes what they touch. All stages share one seeded Random and the grid's
 * Terrain objects, and deltatthreshold is set by the land stage before the recursive spread reads
 * it.
 */
package com.obvibex.ographer.task;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapDataSetTerrain;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.map.MapLogic;
import com.obvibex.ographer.map.MapProjection;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.setup.SetupWorldRegionScreen;
import com.obvibex.ographer.undo.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javafx.concurrent.Task;
import javafx.scene.shape.Polygon;
import javafx.util.Pair;

/**
 * Returns the MapDataSetup it was built with; every stage edits the Terrain objects inside the
 * grid that setup holds for viewLevel rather than building a separate result.
 */
public class GenerateMapTask extends Task<MapDataSetup> {
    /**
     * Shared with the caller: the constructor writes features, mapLayers and terrainStyle into it,
     * and the icosahedral builders replace its terrain grid for viewLevel.
     */
    final MapDataSetup setup;
    final ViewLevel viewLevel;
    final List<Feature> features;
    final List<MapLayer> mapLayers;
    final MapLayer featuresLayer;
    
    final SetupWorldRegionScreen.TerrainStyle terrainstyle;
    /**
     * Each frequency is read as a percentage, for example landFrequency/100d or
     * mountainFrequency*0.01, so 0 to 100 is the range the formulas below expect.
     */
    final int landFrequency, mountainFrequency, vegetationFrequency, desertFrequency, swampFrequency, swampContinueFrequency, icyFrequency, tropicalFrequency;
    final boolean isPreview;
    private final boolean driftCluster;
    /**
     * Stored as a fraction (the constructor multiplies by 0.01). It is the chance, on each of
     * three tries, that a land seed is redrawn toward the cluster anchor.
     */
    private final double cluster;

    String landForm;
    
    /**
     * Amount the recursive land spread lowers its spread chance per step; it stays 0 until
     * generateLandMountains sets it from the grid size.
     */
    double deltatthreshold = 0d;
    TreeMap<String,Polygon> terrainpolys;
    /**
     * Every generation stage draws from this one generator, so its sequence of draws is fixed by
     * the seed passed to the constructor.
     */
    Random random;

    /**
     * Keys are existing terrain type names and values are the names whose prefix picks the
     * replacement types in call().
     */
    Map<String, String> terrainSubstitutions;

    /**
     * Prepares the shared setup and wires the UI before the task runs: the status area listens to
     * messages and the cancel button is enabled and bound to this task.
     */
    public GenerateMapTask(Worldographer worldographer, MapDataSetup setup, ViewLevel vl, SetupWorldRegionScreen.TerrainStyle terrainstyle,
                           int landfreq, String landForm, double cluster, boolean driftCluster,
                           int mountainfreq, int vegfreq, int desertfreq, int swampfreq,
                           int swampcontinuefreq, int icyfreq, int tropicalfreq, boolean isPreview, int seed,
                           Map<String,String> terrainSubstitutions) {
        // Seeded from the caller, so the same seed gives the same sequence of random draws.
        random = new Random(seed);

        this.setup = setup;
        viewLevel = vl;
        
        features = new ArrayList<>();
        // The setup holds this very list, so volcano features added in call() with addAll become
        // part of the setup.
        setup.features = features;
        
        setup.terrainStyle = terrainstyle;
        
        mapLayers = new ArrayList<>();
        // Eight layers are registered in this order, from Labels down to Below All; only the
        // Features layer is kept in a field, because volcano features are attached to it.
        mapLayers.add(new MapLayer("Labels"));
        mapLayers.add(new MapLayer("Grid"));
        featuresLayer = new MapLayer("Features");
        mapLayers.add(featuresLayer);
        mapLayers.add(new MapLayer("Above Terrain"));
        mapLayers.add(new MapLayer("Terrain Land"));
        mapLayers.add(new MapLayer("Above Water"));
        mapLayers.add(new MapLayer("Terrain Water"));
        mapLayers.add(new MapLayer("Below All"));

        setup.mapLayers = mapLayers;
        
        this.terrainstyle = terrainstyle;
        this.landFrequency = landfreq;
        this.landForm = landForm;
        // Turns a percentage into a probability, for example 30 becomes 0.3.
        this.cluster = 0.01 * cluster;
        this.driftCluster = driftCluster;
        this.mountainFrequency = mountainfreq;
        this.vegetationFrequency = vegfreq;
        this.desertFrequency = desertfreq;
        this.swampFrequency = swampfreq;
        this.swampContinueFrequency = swampcontinuefreq;
        this.icyFrequency = icyfreq;
        this.tropicalFrequency = tropicalfreq;
        this.isPreview = isPreview;

        this.terrainSubstitutions = terrainSubstitutions;

        // Task.updateMessage sets messageProperty on the JavaFX application thread and may merge
        // rapid updates, so not every progress message reaches the status area.
        messageProperty().addListener((observable, oldValue, newValue) -> worldographer.addStatus(newValue));
        worldographer.getCancelButton().setDisable(false);
        // cancel() only marks the task cancelled; call() checks isCancelled between stages, so a
        // stage already running completes before the task stops.
        worldographer.getCancelButton().setOnAction(event -> {
            cancel();
            worldographer.getCancelButton().setDisable(true);
            Worldographer.getMapUI().draw();
        });
    }

    /**
     * Runs the stages in a fixed order, each guarded by isCancelled except the flat-map centering.
     * Returns the same setup object whose grid was edited in place.
     */
    @Override
    protected MapDataSetup call() throws InterruptedException {
        updateMessage("Starting . . .");

        // Replaced below for icosahedral maps by a fresh array that the builder also stores into
        // setup for this view level.
        Terrain[][] t = setup.getTerrainByViewLevel(viewLevel);
        
        int triangleSize;
        triangleSize = setup.view.triangleSize;

        if (!isCancelled()) {
            if (setup.mapProjection == MapProjection.ICOSAHEDRAL) {
                t = generateIcosahedralMap(setup, t, triangleSize);
            } else {
                // Non-icosahedral maps start as all ocean, overwriting whatever the grid held;
                // t[0] is read, so the grid must have at least one column.
                for (int y = 0; y < t[0].length; y++) {
                    for (int x = 0; x < t.length; x++) {
                        t[x][y] = new Terrain("Classic/Water Ocean", true);
                    }
                }
            }
        }

        // Remains (0, 0) if the task is cancelled before land generation.
        Pair<Double, Double> totalLandAndMountains = new Pair(0d, 0d);
        // Counts ocean cells, the only cells land may claim. In an icosahedral net the cells
        // outside the triangles stay Empty and are left out, so 1000 ocean cells and landFrequency
        // 30 give a land quota of 300.
        int totalNotEmptyTerrain = 0;
        if (!isCancelled()) {
            for (Terrain[] terrains : t) {
                for (Terrain terrain : terrains) {
                    // A null type name becomes Empty so the equals and contains calls in later
                    // stages never run on null.
                    if (terrain.getTypeName() == null) {
                        terrain.setType("Empty");
                    }
                    if (terrain.getTypeName().equals("Classic/Water Ocean")) {
                        totalNotEmptyTerrain++;
                    }
                }
            }
            totalLandAndMountains = generateLandMountains(setup, t, triangleSize, totalNotEmptyTerrain);
        }

        if (!isCancelled()) {
            // The volcano features returned by the vegetation stage are appended to the list the
            // setup already holds.
            setup.features.addAll(generateVegetation(t, totalNotEmptyTerrain, totalLandAndMountains, setup.hexOrientation, viewLevel, featuresLayer));
        }
        
        // Centering is skipped for other projections, where shifting columns would break the
        // icosahedral net and its aliased seam cells.
        if (setup.mapProjection == MapProjection.FLAT) {
            centerTerrain(t);
        }
        
        if (!isCancelled()) {
            // Builds, for each distinct substitute name, the list of known terrain types it may
            // become, then rewrites every cell whose current type is a substitution key.
            if (terrainSubstitutions.size() > 0) {
                updateMessage("Setting substitute terrain types.");
                // each substitute terrain maps to all terrain types sharing its name prefix
                Map<String, List<String>> substitutionsMap = new HashMap<>();
                for (String oldTerrain : terrainSubstitutions.keySet()) {
                    String terrainName = terrainSubstitutions.get(oldTerrain);
                    List<String> subs = substitutionsMap.get(terrainName);
                    if (subs == null) {
                        subs = new ArrayList<>();
                        // Drops the last two characters to get a prefix. With a substitute name
                        // ABCDE the prefix is ABC; types ABC, ABCxy and ABCxyz qualify (length
                        // differences 0, 2 and 3), while ABCwxyz (difference 4) does not. A name
                        // shorter than two characters makes substring throw
                        // StringIndexOutOfBoundsException.
                        String subTerrainName = terrainName.substring(0, terrainName.length()-2);
                        for (String name : Terrain.terrainTypes.keySet()) {
                            if (name.startsWith(subTerrainName)) {
                                int lengthDiff = Math.abs(name.length()-subTerrainName.length());
                                if (lengthDiff <= 3) {
                                    subs.add(name);
                                }
                            }
                        }
                        // Cached per substitute name, so keys sharing one substitute reuse a
                        // single prefix search.
                        substitutionsMap.put(terrainName, subs);
                    }
                }

                updateMessage("Substituting terrain map setup:"+substitutionsMap.size() );
                for (int i = 0; i < t.length; i++) {
                    updateMessage("Substituting terrain:"+i*t[i].length+"/"+t.length*t[i].length);
                    for (int j = 0; j < t[i].length; j++) {
                        // Cells whose current type is not a key in terrainSubstitutions keep their
                        // type.
                        String newTerrainType = terrainSubstitutions.get(t[i][j].getTypeName());
                        if (newTerrainType != null) {
                            List<String> alternateTerrainList = substitutionsMap.get(newTerrainType);
                            // One candidate from the prefix list is chosen uniformly for each
                            // cell, so neighbouring cells of the same old type can end up with
                            // different variants.
                            String alternateTerrainName = alternateTerrainList.get((int)(Math.random()*alternateTerrainList.size()));
                            if (newTerrainType != null) {
                                t[i][j].setType(alternateTerrainName, false);
                            }
                        }
                    }
                }
            }
            updateMessage("Substituting terrain done");

            // Isometric conversion happens only for the final map, never for previews, and only
            // after substitution so that it sees the substituted types.
            if (terrainstyle == SetupWorldRegionScreen.TerrainStyle.Isometric && !isPreview) {
                updateMessage("Setting isometric.");

                MapDataSetTerrain.setTerrainToIsometric(t, setup.features, null, setup.hexOrientation, null);
            }
        }

        updateMessage("Finished.");
        return setup;
    }

    /**
     * Rotates whole columns with wraparound so the band of land sits in the middle of a flat map.
     * A column counts as water when at least 97% of its cells have a type name containing water.
     * Example with 100 columns, first land column 30 and last 89: 10 water columns on the right,
     * shift (30-10)/2 = 10, and the land moves to columns 20 to 79 with 20 water columns on each
     * side.
     */
    public void centerTerrain(Terrain[][] t) {
        // If every column is mostly water, lastLandColumn stays at the last index and
        // firstLandColumn stays 0, so nothing shifts.
        int lastLandColumn=t.length-1;
        for (int i=t.length-1; i >=0; i--) {
            int waterCount = 0;
            for (int j = 0; j < t[i].length; j++) {
                if (t[i][j].getTypeName().toLowerCase(Locale.ROOT).contains("water")) {
                    waterCount++;
                }
            }
            // For a 40-cell column, 39 water cells give 0.975 and count as water, while 38 give
            // 0.95 and mark the land edge.
            if (1.0*waterCount/t[i].length < 0.97) { //Found the rightmost column that isn't almost entirely water
                lastLandColumn = i;
                break;
            }
        }

        int firstLandColumn = 0;
        for (int i=0; i < t.length; i++) {
            int waterCount = 0;
            for (int j = 0; j < t[i].length; j++) {
                if (t[i][j].getTypeName().toLowerCase(Locale.ROOT).contains("water")) {
                    waterCount++;
                }
            }
            if (1.0*waterCount/t[i].length < 0.97) { //Found the leftmost column that isn't almost entirely water
                firstLandColumn = i;
                break;
            }
        }

        if (firstLandColumn != 0 || lastLandColumn != t.length-1) {
            int waterColsRight = (t.length-1) - lastLandColumn;
            System.out.println("centering:"+firstLandColumn+":"+lastLandColumn+":"+waterColsRight);
            // A difference of up to one column between the left and right water margins is
            // tolerated without shifting.
            if (firstLandColumn - 1 > waterColsRight || firstLandColumn < waterColsRight - 1) {
                // Integer division truncates toward zero, and the shift is negative when more
                // water lies on the right; the wrap below handles both signs.
                int shift = (firstLandColumn - waterColsRight) / 2;
                System.out.println("shift:"+shift);

                // The rotation goes through a second array because shifting in place would
                // overwrite columns before they are read; only Terrain references are moved, and
                // t[0].length is used for every column, so the grid must be rectangular.
                Terrain[][] t2 = new Terrain[t.length][t[0].length];
                for (int i = 0; i < t.length; i++) {
                    int index = i + shift;
                    if (index < 0) {
                        index += t.length;
                    }
                    if (index >= t.length) {
                        index -= t.length;
                    }

                    for (int j = 0; j < t[i].length; j++) {
                        t2[i][j] = t[index][j];
                    }
                }
                // Copies back into the original array so the caller and the setup, which hold this
                // same array, see the rotated grid.
                for (int i = 0; i < t.length; i++) {
                    for (int j = 0; j < t[i].length; j++) {
                        t[i][j] = t2[i][j];
                    }
                }
            }
        }
    }

    /**
     * Converts grid indices into model coordinates for placing features. With COLUMNS, i=3 and j=2
     * give (3*225+150, 2*300+300) = (825, 900), because odd columns take the larger vertical
     * offset; with ROWS it is odd rows that take the larger horizontal offset.
     */
    public Pair<Double,Double> getModelPtFromTerrain(HexOrientation ho, double i, double j) {
        if (ho == HexOrientation.COLUMNS) {
            return new Pair<Double, Double>((i*225d) + 150d, j*300d + (i%2==1 ? 300 : 150));
        } else {
            return new Pair<Double, Double>(i*300d + (j%2 == 1 ? 300 : 150), 150d + (j*225d));
        }
    }

    /**
     * Either builder allocates a new grid and stores it in setup with setTerrainByViewLevel before
     * filling it, so the returned array is already the setup's grid.
     */
    private Terrain[][] generateIcosahedralMap(MapDataSetup setup, Terrain[][] t, int triangleSize) {
        updateMessage("Generating Icosahedral Map...");
        if (HexOrientation.ROWS == setup.hexOrientation) {
            t = setIcosahedralToWaterIfOrientationRows(setup, triangleSize);
        } else {
            t = setIcosahedralToWaterIfOrientationColumns(setup, triangleSize);
        }
        return t;
    }

    /**
     * Lays out five triangles side by side in three bands of rows: a top band whose rows grow by
     * one cell per row in each triangle, a full-width middle strip, and a bottom band that shrinks
     * again. Cells on shared edges are made to hold the same Terrain object, so a later setType on
     * either position changes both.
     */
    private Terrain[][] setIcosahedralToWaterIfOrientationRows(MapDataSetup setup, int triangleSize) {
        if (triangleSize % 2 == 1) {
        }
        // For triangleSize 10 the grid is 57 columns by 31 rows.
        Terrain[][] t = new Terrain[(int)((triangleSize*5.5)+2)][triangleSize*3+1];
        setup.setTerrainByViewLevel(viewLevel, t);

        for (int x = 0; x < t.length; x++) {
            for (int y = 0; y < t[x].length; y++) {
                // Every cell starts as its own Empty tile; only cells inside the net become ocean,
                // and Empty cells are skipped by land growth, mountain filling and climate.
                t[x][y] = new Terrain("Empty", true);
            }
        }

        //Water columns
        int offset;
        // y counts from 1 here, so y-1 is the row written.
        for (int y = 1;y < t[0].length+1; y++) {
            offset = 0;
            // For odd triangle sizes the odd rows are shifted one column to follow the hex offset.
            if (triangleSize % 2 == 1 && y % 2 == 1) {
                offset = 1;
            }
            if (y <= triangleSize) {
                // Centres the y cells of this row inside each triangle. With triangleSize 10 and
                // y=3, start is (10-2)/2 = 4, so cells 4 to 6 of each of the five triangles become
                // ocean.
                int start = (triangleSize - (y-1))/2;
                for (int j = 0; j < 5; j++) {
                    for (int i = start; i < start+y;i++) {

                        if (i == start+y-1) { //if last hex in row, set to first hex of next triangle
                            // The modulo wraps the fifth triangle back to the first; with
                            // triangleSize 10 and j=4, (5*10) % 50 = 0. After this assignment both
                            // positions hold the same object, so the seam counts as one tile.
                            t[j * triangleSize + i + offset][y - 1] = t[((j + 1) * triangleSize) % (triangleSize * 5) + start + offset][y - 1];
                        }
                        t[j*triangleSize+i+offset][y-1].setType("Classic/Water Ocean");
                    }
                }
                if (y == 1) { //Special handling for Very Top Point
                    for (int j = 1; j < 5; j++) {
                        // Makes the top apex of triangles two to five share the first triangle's
                        // apex object. With triangleSize 10, columns 15, 25, 35 and 45 of row 0
                        // all point at column 5.
                        t[(j+1)*triangleSize-triangleSize/2][0] = t[1*triangleSize-triangleSize/2][0];
                    }
                }
            } else if (y <= triangleSize*2+1) {
                for (int x = 0; x <= triangleSize*5; x++) {
                    // The middle strip spans 5*triangleSize+1 cells and shifts right by half the
                    // rows past the top band; with triangleSize 10 and y=15 the shift is
                    // (15-1-10)/2 = 2.
                    t[x+(y-1-triangleSize)/2+offset][y-1].setType("Classic/Water Ocean");
                    if (x == triangleSize*5) { //last hex in row should be first hex in same row
                        t[x + (y - 1 - triangleSize) / 2 + offset][y - 1] = t[(y - 1 - triangleSize) / 2 + offset][y - 1];
                    }
                }
            } else if (y <= triangleSize*3+1) {
                // Odd sizes drop the per-row shift in the bottom band, while even sizes move even
                // rows one column left instead.
                if (triangleSize % 2 == 1) {
                    offset = 0;
                }
                if (triangleSize % 2 == 0 && y%2==0) {
                    offset = -1;
                }
                // t[y] is a column whose length equals the row count, so this gives rows left to
                // the bottom. With triangleSize 10 and y=25, frombottom is 31-25 = 6, so seven
                // cells per triangle are written, starting 10-3 = 7 columns into the triangle.
                int frombottom = t[y].length-y;
                for (int j = 0; j < 5; j++) {
                    for (int i = 0; i <= frombottom;i++) {
                        t[j * triangleSize + (triangleSize-frombottom/2) + i + offset][y - 1].setType("Classic/Water Ocean");
                        if (i == frombottom) { //if last hex in row
                            //connects the end of the diagonal to the matching hex of the next triangle
                            int switchwith = j*triangleSize + (triangleSize-frombottom/2) + i + triangleSize-frombottom + offset;
                            if  (switchwith > triangleSize * 5) { //past the end: wrap around to 0 like (j+1)*triangleSize
                                switchwith = switchwith % (triangleSize * 5);
                            }
                            // As in the top band, the last cell of the row is aliased to its
                            // partner, so the edge between neighbouring triangles is one shared
                            // tile.
                            t[j*triangleSize + (triangleSize-frombottom/2) + i + offset][y - 1] = t[switchwith][y - 1];
                        }
                    }
                }
                if (y == t[0].length-1) { //Special handling for Very Bottom Point
                    for (int j = 1; j < 5; j++) {
                        // The five bottom points share one object; with triangleSize 10, columns
                        // 20, 30, 40 and 50 of the last row point at column 10.
                        t[(j+1)*triangleSize][t[0].length-1] = t[1*triangleSize][t[0].length-1];
                    }
                }
            }
        }
        return t;
    }

    /**
     * Same net for the other hex orientation, driven by counters rather than row formulas: the top
     * phase runs while topindent is non-negative and widens by two cells per step, the middle
     * phase writes a full strip, and the bottom phase narrows by two. The counters change on only
     * two of every three rows.
     */
    private Terrain[][] setIcosahedralToWaterIfOrientationColumns(MapDataSetup setup, int triangleSize) {
        // For triangleSize 8 the grid is 45 columns by 19 rows.
        Terrain[][] t = new Terrain[(int)(triangleSize*5.5)+1][(int)(triangleSize*2.25)+1];
        setup.setTerrainByViewLevel(viewLevel,t);

        for (int x = 0; x < t.length; x++) {
            for (int y = 0; y < t[x].length; y++) {
                t[x][y] = new Terrain("Empty", true);
            }
        }

        //Water columns
        int topindent = triangleSize /2;
        // Top triangles start one cell wide at the triangle's centre, and the bottom run starts
        // triangleSize-1 wide.
        int topdiff = 1;
        int middleindent = 1;
        int bottomindent = 0;
        int bottomdiff = triangleSize-1;
        for (int y = 0; y < t[0].length; y++) {
            if (topindent >= 0) {
                for (int j = 0; j < 5; j++) {
                    for (int i = topindent; i < topindent+topdiff;i++) {
                        // On the first row, and at the last cell of each run except rows where y%3
                        // == 2, the cell is aliased to the start of the next triangle's run, with
                        // the modulo wrapping the fifth triangle to the first.
                        if (y == 0 || i == topindent + topdiff - 1) {
                            if (y % 3 != 2) {
                                t[j * triangleSize + i][y] = t[((j + 1) * triangleSize + topindent) % (triangleSize * 5)][y];
                            }
                        }
                        t[j*triangleSize+i][y].setType("Classic/Water Ocean");
                    }
                }
                // With triangleSize 4 the counters go (2,1) after y=0 to (1,3), stay at y=1,
                // become (0,5) after y=2 and (-1,7) after y=3, so rows 0 to 3 form the top band
                // and row 4 starts the middle strip.
                if (y %3 != 1) {
                    topindent--;
                    topdiff = topdiff + 2;
                }
            } else if (middleindent <= triangleSize /2) {
                // Writes 5*triangleSize+1 cells starting at middleindent; this phase ends once
                // middleindent passes triangleSize/2.
                for (int i = middleindent; i <= middleindent+5*triangleSize; i++) {
                    t[i][y].setType("Classic/Water Ocean");
                }
                if (y %3 != 2) {
                    middleindent++;
                }
            } else {
                // Bottom runs are offset by the final middleindent, so they continue from where
                // the middle strip ended.
                for (int j = 0; j < 5; j++) {
                    for (int i = bottomindent; i < bottomindent+bottomdiff; i++) {
                        if (y == 0 || i == bottomindent + bottomdiff - 1) {
                            if (y %3 != 2) {
                                // Mirrors the top-band aliasing, so the shrinking diagonal edges
                                // of neighbouring triangles share tiles.
                                t[j * triangleSize + i + middleindent][y] = t[((j + 1) * triangleSize + bottomindent+middleindent) % (triangleSize * 5)][y];
                            }
                        }
                        t[j*triangleSize+i+middleindent][y].setType("Classic/Water Ocean");
                    }
                }
                if (y %3 != 2) {
                    bottomindent++;
                    bottomdiff = bottomdiff - 2;
                }
            }
        }
        return t;
    }

    /**
     * Repeatedly picks a seed cell, grows a random blob around it and turns the blob's ocean cells
     * into farmland. It stops when the quota is met or after 100 attempts in a row that add
     * nothing, then raises mountains. The first value returned is the land quota, not the land
     * actually placed.
     */
    private Pair<Double,Double> generateLandMountains(MapDataSetup setup, Terrain[][] t, int triangleSize, int totalNotEmptyTerrain) {
        updateMessage("Generating land & mountains...");
        // The per-step decay shrinks as the map grows. For a 57 by 31 grid, (57+31)/4 = 22 by
        // integer division, giving about 0.045; a grid whose sides sum to less than 4 divides by
        // integer zero and gives Infinity.
        deltatthreshold = 1d/((t.length+t[0].length)/4); 
        
        double mf = 0.01*mountainFrequency;
        int land=0;
        // Truncated to a whole number first; 30% of 1000 ocean cells gives 300.
        double landQuota = (int)((landFrequency/100d)*totalNotEmptyTerrain);

        
        double mntns = 0;
        
        int lastx=-1;
        int lasty=-1;
        int fails = 0; 
        int priorland = 0;
        // The fails limit ends the loop even when too few ocean cells remain reachable to meet the
        // quota.
        while (land < landQuota && fails < 100) {
             
            int x,y = 0;
            // On small maps, or when landFrequency is 70 or more, seeds are drawn uniformly over
            // the whole grid.
            x = (int) ( random.nextDouble() *t.length);
            y = (int) ( random.nextDouble() *t[0].length);
            
            //clump land together only if world is not also very water-y
            if (t.length > 25 && t[0].length > 18
                    && landFrequency < 70) {
                
                // Keeps seeds away from the borders. With 100 columns, the x range is int(u*85) +
                // 7, so 7 to 91; rows lose a 4% margin at top and bottom in the same way.
                x = (int)(random.nextDouble()*(t.length-t.length*0.15))+(int)(t.length*0.075); 
                y = (int)(random.nextDouble()*(t[0].length-t[0].length*0.08))+(int)(t[0].length*0.04);
                
                // Each of three rounds, with probability cluster, draws another candidate and
                // keeps it when it lies closer (by squared distance) to the anchor, so a higher
                // cluster packs land around one spot.
                for(int i=0; i<3; i++) {
                    if(lastx >=0 && random.nextDouble() < cluster) {

                        int x2 = (int)(random.nextDouble()*(t.length-t.length*0.15))+(int)(t.length*0.075); 
                        int y2 = (int)(random.nextDouble()*(t[0].length-t[0].length*0.08))+(int)(t[0].length*0.04);
                        
                        int distance1 = ((lastx-x)*(lastx-x))+((lasty-y)*(lasty-y));
                        int distance2 = ((lastx-x2)*(lastx-x2))+((lasty-y2)*(lasty-y2));

                        if(distance2 < distance1) {
                            x=x2;
                            y=y2;
                        }
                    }
                }
                // The anchor is set by the first clumped seed; with driftCluster it follows every
                // new seed, letting the clump wander, and otherwise stays fixed.
                if(lastx < 0 || driftCluster) {
                    System.out.println( x + "," + y );
                    lastx=x; 
                    lasty=y;
                }
                
            }
            
            //make sure we're not trying to put land on an Empty tile
            if(t[x][y].getTypeName().equals("empty")) {
                continue; 
            }
            
            Map<Point, Terrain> terraintoadd = new HashMap<>();
            // Value 0, 1 or 2: 1 stretches blobs along rows, 2 along columns, and 0 spreads
            // evenly.
            int verthor = (int)(random.nextDouble()*3d);
            
            // An unrecognised landForm keeps the 0.9 default, the same as Mostly Large Continents.
            double maxThreshold = 0.9;
            if(landForm.equals("Small Islands")) {
                maxThreshold = 0.1; }
            else if(landForm.equals("Islands & Small Continents")) {
                maxThreshold = 0.3; }
            else if(landForm.equals("Continents & Some Islands")) {
                maxThreshold = 0.6; }
            else if(landForm.equals("Mostly Large Continents")) {
                maxThreshold = 0.9; }
            
            // The starting spread chance lies between 0.1 and 0.1 plus maxThreshold. For Small
            // Islands that is 0.1 to 0.2, so blobs die out after a few cells, while large
            // continents can start near 1.0.
            double thres = 0.1+(maxThreshold*random.nextDouble());
            generateLandHelper(x,y,t,terraintoadd,thres,verthor);

            // Only cells still ocean become farmland and count, so blobs overlapping earlier land
            // add less.
            for(Terrain ti:terraintoadd.values()) {
                if("Classic/Water Ocean".equals(ti.getTypeName())) {
                    ti.setType("Classic/Flat Farmland");
                    land++; 
                    updateMessage("Land:"+land+"/"+landQuota);
                }
            }
            
            //stop after 100 attempts in a row that added no land
            if(land == priorland) { fails++; }
            else { fails = 0; }
            // Remembers this attempt's total so the next pass can tell whether it added land.
            priorland = land;
        }
        
        // Mountains are sized from the land actually placed, not from the quota.
        Double mountains = generateMountains(t, mf, land, mntns, setup.hexOrientation);

        return new Pair<Double, Double>(landQuota, mountains);
    }
    
    /**
     * Quota is land times the mountain fraction, so 300 land at 20% needs 60. Each pass picks a
     * centre and walks it in a straight line by one random step vector, painting a fuzzy disc at
     * every step. Farmland becomes hills and counts; hills become mountains only when the centre
     * cell is already hills.
     */
    private double generateMountains(Terrain[][] t, double mf, int land, double mountainCount, HexOrientation hexOrientation) {
        int mountainQuota = (int)(land*mf);
        // One sixtieth of the longer side, at least 2; a 300-wide map gives 5.
        int maxRadius = Math.max(t.length,t[0].length)/60;    
        if(maxRadius < 2) { maxRadius = 2; }
        
        while(mountainCount < mountainQuota) {

            // Radius is drawn below maxRadius and raised to at least 2.
            int radius = (maxRadius > 2) ? (int)(maxRadius*random.nextDouble()) : maxRadius;
            if(radius < 2) { radius = 2; }
            
            double chanceRepeat = 1d;
            updateMessage("Mountains added:"+(int)mountainCount+"/"+mountainQuota); 
            // Each pass adds 0.1 even if its discs find no farmland, so the loop ends after at
            // most ten passes per unit of quota.
            mountainCount+=0.1; //First generate the 'center' of the coalescing circles
            
            double moveX=0, moveY=0;
            // The centre is kept at least one radius inside the grid horizontally and vertically.
            double xa = (random.nextDouble()*(t.length-radius*2))+radius;
            double ya = (random.nextDouble()*(t[(int)xa].length-radius*2))+radius;
            // repeat is drawn once while chanceRepeat shrinks by 0.95 per step, so repeat = 0.5
            // gives 14 steps, since 0.95^13 ≈ 0.513 but 0.95^14 ≈ 0.488.
            double repeat = random.nextDouble();
            while (mountainCount < mountainQuota && repeat < chanceRepeat) {
                chanceRepeat*=0.95;
                // The first step only chooses the step vector without moving; every later step
                // moves by that same vector, giving a chain of discs.
                if ( moveX==0 && moveY==0) {
                    moveX = radius*random.nextDouble()*(random.nextBoolean()?1:-1);
                    moveY = radius*random.nextDouble()*(random.nextBoolean()?1:-1);
                } else {
                    xa += (moveX);
                    ya += (moveY);
                }
                
                // Disc radius varies between half and one and a half times radius; radius 4 gives
                // 2 to 5.
                int r = (int)(radius - (radius*0.5) + (radius*random.nextDouble()));
                    
                // Leaving the grid ends this chain; the outer loop then starts a new centre.
                if(xa<0 || ya<0 || xa>=t.length || ya>=t[0].length) {
                    break; //stop if beyond border
                }
                //generate circle of mountain clumps
                for (int x = (int)(xa-r); x < (int)(xa+r); x++) {
                    // Distances are truncated to whole cells, which slightly enlarges the disc.
                    int dx = (int)Math.abs(xa - x);
                    for (int y = (int)(ya-r); y < (int)(ya+r); y++) {
                        int dy = (int)Math.abs(ya-y);
                        int distanceSquared = dx*dx + dy*dy;
                        // The bound r² times (1 - u*v) is close to r² most of the time, since the
                        // product of two uniform draws is usually small, so only cells near the
                        // rim are randomly dropped.
                        if (distanceSquared <= r*r * ( 1.0 - random.nextDouble()*random.nextDouble()) ) { 
                            //fuzz edges a bit
                            
                            if(x>=0 && y>=0 && x<t.length && y<t[0].length) {
                                
                                if("Classic/Flat Farmland".equals(t[x][y].getTypeName())) {
                                    mountainCount+=1;
                                    t[x][y].setType("Classic/Hills");
                                } else if("Classic/Hills".equals(t[(int)xa][(int)ya].getTypeName())
                                        && "Classic/Hills".equals(t[x][y].getTypeName())) {
                                    // Turning hills into mountains does not add to the count, only
                                    // conversions from farmland do.
                                    t[x][y].setType("Classic/Mountains");
                                    
                                    //Fill in mountain center more
                                    Map<Point, Terrain> adjTerrain = MapLogic.getAdjTerrainPoint(t, hexOrientation, x, y);
                                    for(Terrain adjT : adjTerrain.values()) {
                                        // Each neighbour of a new mountain has a 50% chance to
                                        // become mountains too, whatever its current land type, as
                                        // long as it is not ocean or Empty; these conversions are
                                        // not counted.
                                        if(random.nextDouble() < 0.5 && "Classic/Hills".equals(t[(int)xa][(int)ya].getTypeName())
                                                && !"Classic/Water Ocean".equals(adjT.getTypeName()) && !"Empty".equals(adjT.getTypeName())) { adjT.setType("Classic/Mountains"); }
                                    }
                                }
                                
                            }
                        }
                    }
                }
            }
        }
        
        return mountainCount;
    }
    
    /**
     * Recursive flood fill: each neighbour joins with probability threshold and then spreads
     * further with a lower threshold, until the threshold is negative or the draws fail.
     * terrainToAdd holds the chosen cells and stops revisits. With a decay of 0.045 and a starting
     * threshold of 0.5, chains run about 11 steps, or up to about 16 along a favoured direction.
     */
    private void generateLandHelper(int x, int y,  Terrain[][]t, Map<Point,Terrain> terrainToAdd, double threshold, int verthor) {
        if(threshold < 0) { return; }
        
        Map<Point,Terrain> adjacent = MapLogic.getAdjTerrainPoint(t, setup.hexOrientation, x, y);
        // A neighbour is taken only if the draw passes, it is not already in the blob, and its
        // type name does not contain Empty, so blobs never cross outside an icosahedral net.
        for(Point key : adjacent.keySet()) {
            //Don't generate terrain on Empty tiles
            if( random.nextDouble() < threshold && !terrainToAdd.containsKey(key) && (!t[(int)key.getX()][(int)key.getY()].getTypeName().contains("Empty")) ) {
                terrainToAdd.put(key,t[(int)key.getX()][(int)key.getY()]);
                
                double newthreshold = threshold - deltatthreshold;
                // Steps in the favoured direction (same row for 1, same column for 2) cost two
                // thirds of the decay and other steps four thirds, so blobs reach farther along
                // that axis.
                if(verthor == 1 && key.getY() == y) {
                    newthreshold = threshold - (deltatthreshold-(deltatthreshold/3d)); 
                } else if(verthor == 1 && key.getY() != y) {
                    newthreshold = threshold - (deltatthreshold+(deltatthreshold/3d)); 
                } else if(verthor == 2 && key.getX() == x) {
                    newthreshold = threshold - (deltatthreshold-(deltatthreshold/3d)); 
                } else if(verthor == 2 && key.getX() != x) {
                    newthreshold = threshold - (deltatthreshold+(deltatthreshold/3d)); 
                }

                generateLandHelper((int)key.getX(), (int)key.getY(), t, terrainToAdd, newthreshold, verthor);
            }
        }
    }

    /**
     * Order matters: forests first, then swamps from coastal forest, deserts sized from the
     * farmland still left, grassland and badlands, volcanoes, and climate last so it sees every
     * forest and swamp name. totalland is the land quota from the land stage, not the land
     * actually placed.
     */
    public List<Feature> generateVegetation(Terrain[][] t, int landQuota, Pair<Double, Double> totalLandAndMountains, HexOrientation ho, final ViewLevel vl, MapLayer featureLayer) {
        updateMessage("Generating vegetation...");
        double totalland = totalLandAndMountains.getKey();
        double mountains = totalLandAndMountains.getValue();

        // With a land quota of 300 and vegetationFrequency 40, 120 forest conversions are needed.
        int vegQuota = (int)(totalland*(vegetationFrequency*0.01));
        addVegetation(t, vegQuota);
        convertSomeVegetationToSwamps(t, ho);


        //get amount of farmland remaining to assign desert
        int remainingFarmland = 0;
        for (int i = 0; i < t.length; i++) {
            for (int j = 0; j < t[i].length; j++) {
                // Counts farmland left after forests and swamps, so a heavily forested map gets
                // fewer deserts.
                if (t[i][j].getTypeName().contains("Farmland")) {
                    remainingFarmland++;
                }
            }
        }

        // desertFrequency is a percentage of that remaining farmland; 200 left at 25% gives 50.
        int desertQuota = (int)(remainingFarmland*(desertFrequency*0.01));
        addDesert(desertQuota, t, (int)totalland, vegQuota, (int)mountains, ho);
        List<Feature> features = addVolcanoes((int)totalland, t, ho, vl, featureLayer);
        
        // Runs after volcano islands are placed, so new island mountains can also turn icy.
        applyClimate(t);

        return features;
    }

    /**
     * Scans every cell once, starting at a random cell and wrapping around, so the order in which
     * swamps seed and spread varies with the seed. A flat forest cell next to water has a
     * swampFrequency percent chance to become swamp and start a spread.
     */
    private void convertSomeVegetationToSwamps(Terrain[][] t, HexOrientation ho) {
        updateMessage("Converting to Swamp...");

        int startx = random.nextInt(t.length);
        int starty = random.nextInt(t[startx].length);

        // With 50 columns and startx 30, columns 30 to 49 are scanned first, then 0 to 29.
        for (int i = startx; i < startx+t.length; i++) {
            int tx = i % t.length;
            for (int j = starty; j < starty+t[0].length; j++) {
                int ty = j % t[0].length;
                if (t[tx][ty].getTypeName().toLowerCase(Locale.ROOT).contains("flat forest")) {
                    Map<Point, Terrain> adjacentTerrain = MapLogic.getAdjTerrainPoint(t, ho, tx, ty);
                    boolean coast = false;
                    for (Terrain adjTerrain : adjacentTerrain.values()) {
                        // Any neighbour whose type name contains water, in any case, makes the
                        // cell coastal.
                        if (adjTerrain.getTypeName().toLowerCase(Locale.ROOT).contains("water")) { 
                            coast = true;
                        }
                    }
                    if (coast && random.nextDouble() < swampFrequency/100d) {
                        t[tx][ty].setType("Classic/Flat Swamp");
                        // A fresh visited list per seed, so separate swamps may spread over the
                        // same forest again.
                        List<Terrain> alreadyChecked = new ArrayList<>();
                        convertSwampRecurse(t, adjacentTerrain, alreadyChecked, ho, 0);
                    }
                }
            }
        }
    }

    /**
     * Depth-first spread through flat forest, each neighbour converting with
     * swampContinueFrequency percent chance. Depth is capped at t.length/10, so a 57-column map
     * allows depths 0 to 4.
     */
    private void convertSwampRecurse(Terrain[][] t, Map<Point, Terrain> adjacentTerrain, List<Terrain> alreadyChecked, HexOrientation ho, int k) {
        for (Point key : adjacentTerrain.keySet()) {
            Terrain oneTerrain = adjacentTerrain.get(key);
            // Neighbours in the visited list are skipped, whether they converted or failed the
            // draw.
            if (k < t.length/10 && !alreadyChecked.contains(oneTerrain)
                    && oneTerrain.getTypeName().toLowerCase(Locale.ROOT).contains("flat forest")
                    && random.nextDouble() < swampContinueFrequency/100d) {
                oneTerrain.setType("Classic/Flat Swamp");
                convertSwampRecurse(t, MapLogic.getAdjTerrainPoint(t, ho, (int)key.getX(), (int)key.getY()), alreadyChecked, ho, k + 1);
            }
            // Marked visited after its own recursion has run, so a failed draw is not retried
            // later in this spread.
            alreadyChecked.add(oneTerrain);
        }
    }

    /**
     * Paints fuzzy desert discs until the counter reaches the quota, then adds grassland discs and
     * scattered badlands. The counter rises once per disc as well as per converted cell, so the
     * quota bounds passes as much as desert cells.
     */
    private void addDesert(int desertquota, Terrain[][] t, int totalland, int vegCount, int mountainCount, HexOrientation tileorientation) {
        updateMessage("Adding deserts...");

        // One sixtieth of the longer side, at least 2, as in the mountain stage.
        int maxRadius = Math.max(t.length,t[0].length)/60;
        if(maxRadius < 2) { maxRadius = 2; }
        
        int desert = 0;
        while (desert < desertquota) {
            updateMessage("Desert added:"+desert+"/"+desertquota);
            // The per-pass increment guarantees progress even when a disc hits no farmland.
            desert++; //First generate the 'center' of the coalescing circles

            // Unlike the mountain stage, radius is not raised to 2 here; a radius of 0 paints
            // nothing and only the counter moves.
            int radius = (maxRadius > 2) ? (int)(maxRadius*random.nextDouble()) : maxRadius;

            int xa = (int)(random.nextDouble()*(t.length-radius*2))+radius;
            int ya = (int)(random.nextDouble()*(t[xa].length-radius*2))+radius;
            //prefer latitudes near the 1/3 and 2/3 lines
            for(int i=0; i<10; i++) {
                // Ten redraws keep whichever row lies nearest the one-third or two-thirds line.
                // With 30 rows the lines are 10 and 20: ya = 3 is 7 away, so a draw of 18 (2 away)
                // replaces it.
                int ya30NSMinDistance =
                        Math.min(Math.abs(ya-(t[0].length/3)),Math.abs(ya-((t[0].length*2)/3)));
                int yc = (int)(random.nextDouble()*(t[xa].length-radius*2))+radius;
                int yc30NSMinDistance =
                        Math.min(Math.abs(yc-(t[0].length/3)),Math.abs(yc-((t[0].length*2)/3)));
                if(yc30NSMinDistance < ya30NSMinDistance) { ya = yc; }
            }

            //generate circle of desert
            for (int x = xa-radius; x < xa+radius; x++) {
                // The disc centre is at least one radius from every edge, so indices inside the
                // square stay in bounds.
                int dx = Math.abs(xa - x);
                for (int y = ya-radius; y < ya+radius; y++) {
                    int dy = Math.abs(ya-y);
                    int distanceSquared = dx*dx + dy*dy;
                    // Farmland becomes rocky desert and counts; rocky desert hit again becomes
                    // sandy, so overlapping discs give sandy cores.
                    if (distanceSquared <= radius*radius * ( 1.0 - (random.nextDouble()*random.nextDouble())) ) { //fuzz edges a bit
                        if(t[x][y].getTypeName().contains("Farmland")) {
                            desert++;
                            t[x][y].setType("Classic/Flat Desert Rocky");
                            
                            //Replace forests adjacent to deserts with other terrain
                            Map<Point,Terrain> adjacentTerrain = MapLogic.getAdjTerrainPoint(t, tileorientation, x, y);
                            for(Terrain adjT : adjacentTerrain.values()) {
                                if(adjT.getTypeName().contains("Forest")) {
                                    // Forests beside new desert lose their trees but keep their
                                    // relief: mountain forest becomes Mountains, hill forest
                                    // becomes Hills, and other forest becomes Flat Grassland.
                                    if(adjT.getTypeName().contains("Mountains")) { adjT.setType("Classic/Mountains"); }
                                    else if(adjT.getTypeName().contains("Hills")) { adjT.setType("Classic/Hills"); }
                                    else { adjT.setType("Classic/Flat Grassland"); }
                                }
                            }
                        } else if("Classic/Flat Desert Rocky".equals(t[x][y].getTypeName())) {
                            t[x][y].setType("Classic/Flat Desert Sandy");
                        }
                    }
                }
            }
        }
        
        //make some grassland, replacing or forming incidentally desert
        int grasslandQuota = (int) ((totalland - mountainCount - vegCount - desert) * 0.10d);


        System.out.println("totalland:"+totalland+" mountain:"+mountainCount + " veg:"+vegCount+" desert:"+desert + " grass:"+grasslandQuota);


        // Grassland quota is 10% of land left after mountains, forests and desert counters; 300 -
        // 60 - 120 - 50 = 70 gives 7. If the subtraction goes negative the quota is negative and
        // no grassland is added.
        double grasslandCount = 0;
        while (grasslandCount < grasslandQuota) {
            updateMessage("Grassland added:"+(int)grasslandCount+"/"+grasslandQuota);
            // Each pass adds 0.1 so the loop ends even when centres keep missing inland farmland.
            grasslandCount += 0.1; //First generate the 'center' of the coalescing circles

            int radius=0;
            // The drawn value stays below maxRadius/4, so a maxRadius of 10 gives at most 2; the
            // clamp then makes most grassland discs radius 2.
            radius = (maxRadius > 2) ? (int)((maxRadius/2)*(random.nextDouble()/2d)) : maxRadius;
            if (radius < 2) {
                radius = 2;
            }

            // The centre is at least 2 cells from every edge, so the eight neighbour checks below
            // stay inside the grid.
            int xa = (int) (random.nextDouble() * (t.length - radius * 2)) + radius;
            int ya = (int) (random.nextDouble() * (t[xa].length - radius * 2)) + radius;

            //only start grassland on farmland away from the coast
            if ("Classic/Flat Farmland".equals(t[xa][ya].getTypeName())
                && !"Classic/Water Ocean".equals(t[xa - 1][ya].getTypeName())
                && !"Classic/Water Ocean".equals(t[xa + 1][ya].getTypeName())
                && !"Classic/Water Ocean".equals(t[xa][ya - 1].getTypeName())
                && !"Classic/Water Ocean".equals(t[xa][ya + 1].getTypeName())
                && !"Classic/Water Ocean".equals(t[xa - 1][ya - 1].getTypeName())
                && !"Classic/Water Ocean".equals(t[xa - 1][ya + 1].getTypeName())
                && !"Classic/Water Ocean".equals(t[xa + 1][ya - 1].getTypeName())
                && !"Classic/Water Ocean".equals(t[xa + 1][ya + 1].getTypeName())) {
                //generate circle of grassland
                for (int x = xa - radius; x < xa + radius; x++) {
                    // Only the centre was tested for farmland and coast; inside the disc any
                    // non-Empty cell, whatever its type, is turned into grassland.
                    int dx = Math.abs(xa - x);
                    for (int y = ya - radius; y < ya + radius; y++) {
                        int dy = Math.abs(ya - y);
                        int distanceSquared = dx * dx + dy * dy;
                        // Using one uniform draw instead of a product drops more rim cells, so
                        // grassland patches come out more ragged than forest or desert discs.
                        if (distanceSquared <= radius * radius * (1.0 - (random.nextDouble()))) {
                            //fuzz edges a bit
                            if (!"Empty".equals(t[x][y].getTypeName())) {
                                t[x][y].setType("Classic/Flat Grassland");
                                grasslandCount += 1;
                            }
                        }
                    }
                }
            }
        }
        
        
        //add in rare bits of Badlands 
        for(int i=0; i<(totalland/60); i++) {
            // totalland/60 tries are made, so 300 land gives 5; each try converts a random cell
            // only if it is mountains, hills or rocky desert.
            updateMessage("Badlands added:"+i+"/"+(totalland/60));
            int xa = (int)(random.nextDouble()*t.length);
            int ya = (int)(random.nextDouble()*t[xa].length);
            
            if( ("Classic/Mountains".equals(t[xa][ya].getTypeName())
                    || "Classic/Hills".equals(t[xa][ya].getTypeName())
                    || "Classic/Flat Desert Rocky".equals(t[xa][ya].getTypeName())) 
                    && !"Empty".equals(t[xa][ya].getTypeName())) {
                t[xa][ya].setType("Classic/Other Badlands");
            }
        }  
    }

    /**
     * Paints fuzzy forest discs until vegCount reaches the quota, moving disc centres away from
     * nearby mountains on the side chosen by latitude. Farmland, hills and mountains gain forest,
     * and existing flat forest thickens to heavy forest.
     */
    private int addVegetation(Terrain[][] t, int vegquota) {
        updateMessage("Adding Vegetation...");
        int vegCount = 0;

        // One sixtieth of the longer side, at least 2; the drawn radius below may still be 0 or 1,
        // which paints little or nothing.
        int maxRadius = Math.max(t.length, t[0].length) / 60;
        if (maxRadius < 2) {
            maxRadius = 2;
        }

        while (vegCount < vegquota) {
            int radius = (maxRadius > 2) ? (int) (maxRadius * random.nextDouble()) : maxRadius;
            //first generate the 'center' of the coalescing circles
            updateMessage("Vegetation added:" + vegCount + "/" + vegquota);
            int xa = (int) (random.nextDouble() * (t.length - radius * 2)) + radius;
            int ya = (int) (random.nextDouble() * (t[xa].length - radius * 2)) + radius;

                /* Avoid growing Forests in front of Mountains.
                 *
                 * If there is a mountain nearby in the checked direction, pick a new location and
                 * try again up to 100 times
                 */
            int numberHexesToCheck = t.length / 30;
            // Up to 100 relocations; if the check fails every time, the last freshly drawn centre
            // is used without a check. numberHexesToCheck is t.length/30, so a 57-column map looks
            // only one cell each way.
            for (int j = 0; j < 100; j++) {
                boolean fail = false;

                double latitudeAsDecimal = ya * 1.0 / t[0].length; //Between 17 - 29% and 71 - 83% check west, otherwise check east
                if ((latitudeAsDecimal > 0.17 && latitudeAsDecimal < 0.29)
                        || (latitudeAsDecimal > 0.71 && latitudeAsDecimal < 0.83)) {
                    // Looks at up to numberHexesToCheck cells to the west in the same row for a
                    // name containing mountain, in any case.
                    for (int i = Math.max(0, xa - numberHexesToCheck); i < xa; i++) {
                        if (t[i][ya].getTypeName().toLowerCase().contains("mountain")) {
                            fail = true;
                            break;
                        }
                    }
                } else { //check eastward
                    for (int i = Math.min(t.length - 1, xa + numberHexesToCheck); i > xa; i--) {
                        if (t[i][ya].getTypeName().toLowerCase().contains("mountain")) {
                            fail = true;
                            break;
                        }
                    }
                }

                if (!fail) {
                    break;
                }
                // The new centre keeps the same radius margin from the edges as the first draw.
                xa = (int) (random.nextDouble() * (t.length - radius * 2)) + radius;
                ya = (int) (random.nextDouble() * (t[xa].length - radius * 2)) + radius;
            }

            //generate circle of forest
            for (int x = xa - radius; x < xa + radius; x++) {
                // dx and dy keep their sign because only their squares are used.
                int dx = x - xa;
                for (int y = ya - radius; y < ya + radius; y++) {
                    int dy = y - ya;

                    if (x >= 0 && y >= 0 && x < t.length && y < t[0].length) { //Except at edges of map
                        int distanceSquared = dx * dx + dy * dy;
                        // The same fuzzed-rim test as the mountain discs, so only cells near the
                        // edge are randomly dropped.
                        if (distanceSquared <= radius * radius * (1.0 - (random.nextDouble() * random.nextDouble()))) { //fuzz edges a bit
                            if ("Classic/Flat Farmland".equals(t[x][y].getTypeName())) {
                                vegCount++;
                                t[x][y].setType("Classic/Flat Forest Deciduous");
                            } else if (t[x][y].getTypeName().contains("Classic/Flat Forest")) { //thicken existing flatland forest
                                vegCount++;
                                t[x][y].setType("Classic/Flat Forest Deciduous Heavy");
                            } else if ("Classic/Hills".equals(t[x][y].getTypeName())) {
                                vegCount++;
                                t[x][y].setType("Classic/Hills Forest Deciduous");
                            } else if ("Classic/Mountains".equals(t[x][y].getTypeName())) {
                                vegCount++;
                                t[x][y].setType("Classic/Mountains Forest Deciduous");
                            }
                        }
                    }
                }
            }
        }
        return vegCount;
    }

    /**
     * Makes totalland/40 random tries on land, 300 giving 7, and puts a volcano feature on any
     * mountain cell hit. It then makes width*height/300 tries at sea (57 by 31 gives 5); each
     * ocean hit becomes a mountain island with a volcano and may gain one more volcanic cell
     * nearby.
     */
    public List<Feature> addVolcanoes(int totalland, Terrain[][] t, HexOrientation ho,
                                      final ViewLevel vl, MapLayer featuresLayer) {
        updateMessage("Adding volcanoes...");
        List<Feature> features = new ArrayList<>();
        
        for(int i=0; i<(totalland/40); i++) {
            // Land tries land anywhere; only cells whose type contains Mountains, including
            // forested mountains, receive a volcano.
            int xa = (int)(random.nextDouble()*t.length);
            int ya = (int)(random.nextDouble()*t[xa].length);

            if(t[xa][ya].getTypeName().contains("Mountains")) {
                    Feature f = new Feature("Classic/Natural Volcano");
                    // Half the volcanoes are replaced by the dormant kind.
                    if(random.nextDouble() < 0.5) { f = new Feature("Classic/Natural Volcano Dormant"); } 

                    // Features are placed in model coordinates derived from the grid cell, on the
                    // Features layer, with the terrain icon left visible.
                    Pair<Double, Double> modelPt = getModelPtFromTerrain(ho, xa,ya);
                    f.setLocation(vl,modelPt.getKey(),modelPt.getValue() );
                    f.setMapLayer(featuresLayer);
                    f.setHideTerrainIcon(false);
                    features.add(f);
            }
        }

        //Volcanoes in the ocean create small islands
        for(int i=0; i<(t.length * t[0].length/300); i++) {
            // Ocean tries use the grid area, so larger maps get more volcanic islands regardless
            // of land amount.
            int xa = (int)(random.nextDouble()*t.length);
            int ya = (int)(random.nextDouble()*t[xa].length);
        
            if(t[xa][ya].getTypeName().contains("Classic/Water Ocean")) {
                // The island cell becomes Mountains before climate runs, so it can still turn icy
                // later.
                t[xa][ya].setType("Classic/Mountains");

                //Volcano
                Feature f = new Feature("Classic/Natural Volcano");
                if(random.nextDouble() < 0.5) { f = new Feature("Classic/Natural Volcano Dormant"); } 
                Pair<Double, Double> modelPt = getModelPtFromTerrain(ho, xa,ya);
                f.setLocation(vl,modelPt.getKey(),modelPt.getValue() );
                f.setMapLayer(featuresLayer);
                f.setHideTerrainIcon(false);
                features.add(f);
                System.out.println(t[xa][ya].getTypeName()+"added volc:"+xa+","+ya);
                
                //Now build the island a little
                int dx = (int)(random.nextDouble()*5)-2;
                // Each offset lies in -2 to 2; a draw of 0.1 gives int(0.5) - 2 = -2.
                int dy = (int)(random.nextDouble()*5)-2;
                // The lower bounds use > 0, so the second island cell never goes into row 0 or
                // column 0.
                if(xa+dx > 0 && xa+dx < t.length
                        && ya+dy > 0 && ya+dy < t[0].length
                        && t[xa+dx][ya+dy].getTypeName().contains("Classic/Water Ocean")) {
                    t[xa+dx][ya+dy].setType("Classic/Mountains");

                    //Volcano
                    Feature f2 = new Feature("Classic/Natural Volcano");
                    if(random.nextDouble() < 0.5) { f2 = new Feature("Classic/Natural Volcano Dormant"); }
                    Pair<Double, Double> modelPt2 = getModelPtFromTerrain(ho, xa+dx,ya+dy);
                    f2.setLocation(vl,modelPt2.getKey(),modelPt2.getValue() );
                    f2.setMapLayer(featuresLayer);
                    f2.setHideTerrainIcon(false);
                    features.add(f2);
                }
            }
        }

        return features;
    }
    
    /**
     * Assigns ice and forest kinds by distance from the middle row. The ice pass runs first, so
     * cells whose Deciduous was changed to Evergreen are no longer jungle candidates in the
     * tropical pass.
     */
    public void applyClimate(Terrain[][] t) {
        updateMessage("Applying climate...");
        for(int x=0; x<t.length; x++) {
            updateMessage("Climate applied:"+x*t[0].length+"/"+t.length*t[0].length);
            for(int y=0; y<t[x].length; y++) {
                // Empty cells are skipped. The percentage divides by half the row count truncated,
                // so with 31 rows the centre is 15.5 over 15: row 0 gives about 103 and row 15
                // about 3, letting edge rows exceed 100.
                if(!t[x][y].getTypeName().equals("Empty")) {
                    //0 at the equator, 100 at the poles
                    double percentfromequator = (Math.abs(y-(t[x].length/2d))/(t[x].length/2))*100d;

                    // icyFrequency 0 turns the ice pass off entirely.
                    if(icyFrequency != 0) {

                        // With icyFrequency 20: above 85 every cell is icy, above 80 up to 85 65%
                        // are, and above 75 up to 80 35% are. In all three bands Deciduous becomes
                        // Evergreen and flat swamp becomes moor whatever the ice draw, and
                        // icyFrequency 100 makes every cell icy.
                        if (!(percentfromequator > 100 - icyFrequency + 5)
                                && icyFrequency != 100) {
                            if(percentfromequator > 100 - icyFrequency) {
                                if(random.nextDouble() < 0.65) {
                                    t[x][y].setIcy(true);
                                }

                                if(t[x][y].getTypeName().contains("Deciduous")) {
                                    t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                                }

                                if(t[x][y].getTypeName().equals("Classic/Flat Swamp")) {
                                    t[x][y].setType("Classic/Flat Moor");
                                }
                            } 
                            else if (percentfromequator > 100 - icyFrequency - 5) {
                                // The outer 5-point fringe of the ice band gets the lower 35%
                                // chance.
                                if(random.nextDouble() < 0.35) {
                                    t[x][y].setIcy(true);
                                }

                                if(t[x][y].getTypeName().contains("Deciduous")) {
                                    t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                                }

                                if(t[x][y].getTypeName().equals("Classic/Flat Swamp")) {
                                    t[x][y].setType("Classic/Flat Moor");
                                }
                            }
                        } else { //All tiles are icy past this latitude
                            t[x][y].setIcy(true);

                            if(t[x][y].getTypeName().contains("Deciduous")) {
                                t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                            }
                            if(t[x][y].getTypeName().equals("Classic/Flat Swamp")) {
                                t[x][y].setType("Classic/Flat Moor");
                            }
                        }
                    }

                    // With tropicalFrequency 30: below 25 every Deciduous cell becomes Jungle,
                    // from 25 up to 30 65% do, and from 30 up to 35 35% do; 100 makes all of them
                    // Jungle. Even at 0, cells under 5 points from the middle row keep a 35%
                    // chance.
                    if (!(percentfromequator < tropicalFrequency - 5)
                            && tropicalFrequency != 100) {
                        if(percentfromequator < tropicalFrequency) {
                            if(random.nextDouble() < 0.65) {

                                if(t[x][y].getTypeName().contains("Deciduous")) {
                                    t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Jungle"));
                                }
                            }
                        } else {
                            // The fringe just outside the tropical band uses the lower 35% chance.
                            if (percentfromequator < tropicalFrequency + 5) {
                                if (random.nextDouble() < 0.35) {

                                    if (t[x][y].getTypeName().contains("Deciduous")) {
                                        t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Jungle"));
                                    }
                                }
                            }
                        }
                    } else { //All forests are jungle this close to the equator
                        // Only names containing Deciduous change, so Evergreen forests set by the
                        // ice pass stay as they are.
                        if(t[x][y].getTypeName().contains("Deciduous")) {
                            t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Jungle"));
                        }
                    }
                }
            }
        }
    }
}
