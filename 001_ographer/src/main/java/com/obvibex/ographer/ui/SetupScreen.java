/*
 * Collects map-size, hex-geometry, projection and terrain-generation settings in a JavaFX window.
 * When Generate Map is pressed, it builds a Terrain grid indexed [x][y] and a settings map, passes
 * them to MapScreen.startNewMap and closes the window. Generation is a pipeline of methods that
 * rewrite the same array in place: lay out ocean (a flat rectangle or an unfolded icosahedral
 * net), grow land and mountains, add forests, deserts, grassland, swamps, badlands, volcanoes and
 * climate, and optionally rename cells for isometric icons. Placement relies on Math.random, so
 * runs differ. The combo boxes only get their items and defaults when start builds the panes, so
 * start must run before the button is used.
 */
package com.obvibex.ographer.ui;

import com.obvibex.ographer.model.Feature;
import com.obvibex.ographer.model.HexOrientation;
import com.obvibex.ographer.model.MapLogic;
import com.obvibex.ographer.model.MapProjection;
import com.obvibex.ographer.model.MapShape;
import com.obvibex.ographer.model.Terrain;

import de.thomasbolz.javafx.NumberSpinner;

import java.awt.Point;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Pair;

/**
 * Runs as a JavaFX Application whose start method builds the whole window. The MapScreen passed in
 * at construction is the only receiver of the generated data.
 */
public class SetupScreen extends Application {
    /**
     * Kept so the Generate Map handler can close the window and getPrimaryStage can return it.
     */
    private Stage primaryStage;
    /**
     * Receives the finished settings map through startNewMap.
     */
    private MapScreen mapScreen;
    
    /**
     * Classic keeps the generic terrain names. Isometric makes the handler run
     * setTerrainToIsometric once generation is complete.
     */
    public enum TerrainStyle {
        Classic, Isometric;
    }
    
    // Interface widgets
    private NumberSpinner hexesWideSpinner = new NumberSpinner(new BigDecimal(80), new BigDecimal(1));
    /**
     * Spinners are read through getNumber() only when Generate Map is pressed. The hexes-wide and
     * hexes-high counts give the flat grid's x and y extents. The pixel width and height are
     * copied into the settings map unchanged.
     */
    private NumberSpinner hexesHighSpinner = new NumberSpinner(new BigDecimal(60), new BigDecimal(1));
    private NumberSpinner hexWidthSpinner  = new NumberSpinner(new BigDecimal(173), new BigDecimal(1));
    private NumberSpinner hexHeightSpinner = new NumberSpinner(new BigDecimal(100), new BigDecimal(1));
    /**
     * Triangle size is the hex count along one edge of an icosahedral face. Besides sizing that
     * net, it also scales the land-quota deduction and the climate bands, on flat maps as well.
     */
    private NumberSpinner triangleSizeSpinner = new NumberSpinner(new BigDecimal(10), new BigDecimal(1));
    
    /**
     * Both buttons join one toggle group in getTerrainPane, so only one is selected at a time. The
     * handler only tests genTerrainButton.
     */
    private RadioButton oneTerrainButton = new RadioButton("All one terrain:");
    private RadioButton genTerrainButton = new RadioButton("Generate terrain:");
    
    /**
     * These two share their own toggle group, with the full-world button preselected.
     */
    private RadioButton isFullWorldButton = new RadioButton("Is a full world");
    private RadioButton isRegionButton = new RadioButton("Is one region");
    
    /**
     * Each frequency combo holds a percentage from addWorldPaneRow. The generators divide it by
     * ten with integer division, so 35 becomes 3 and 5 becomes 0.
     */
    private ComboBox<Integer> landFrequencyCombo = new ComboBox<>();
    private ComboBox<Integer> mountainFrequencyCombo = new ComboBox<>();
    private ComboBox<Integer> vegetationFrequencyCombo = new ComboBox<>();
    private ComboBox<Integer> temperatureCombo = new ComboBox<>();
    /**
     * The orientation chosen here picks the icosahedral layout and the "Rows "/"Cols " part of
     * isometric names, and it is passed to MapLogic.setElevations.
     */
    private ComboBox<HexOrientation> orientationCombo = new ComboBox<>();
    private ComboBox<MapProjection> projectionCombo = new ComboBox<>();
    /**
     * Items are the key set of Terrain.DEFAULT_TERRAIN. The selected name is fed straight to new
     * Terrain when one terrain fills the map.
     */
    private ComboBox<String> terrainCombo = new ComboBox<>(FXCollections.observableArrayList(Terrain.DEFAULT_TERRAIN.keySet()));
    /**
     * Isometric is preselected in getTerrainPane.
     */
    private ComboBox<TerrainStyle> terrainStyleCombo = new ComboBox<>(FXCollections.<TerrainStyle>observableArrayList(TerrainStyle.Classic, TerrainStyle.Isometric));

    CheckBox standardRandomCheckBox = new CheckBox("Standard Random Terrain");
    CheckBox manyIslandsRandomCheckBox = new CheckBox("Many Islands Terrain");
    CheckBox mostlyLandRandomCheckBox = new CheckBox("Mostly Land Terrain");
    CheckBox worldBuildCheckBox = new CheckBox("World-Build");
    CheckBox solidFillCheckBox = new CheckBox("All One Terrain: (select below)");

    /**
     * Only stores the MapScreen. No widget is placed or filled until start runs.
     */
    public SetupScreen(MapScreen ms) {
        this.mapScreen = ms;
    }

    @Override
    public void start(final Stage primaryStage) {
        // Stored for the Generate Map handler, which closes it after handing over the map.
        this.primaryStage = primaryStage;
        primaryStage.setTitle("Hexographer Setup Screen");
        BorderPane border = new BorderPane();
        // Building the two side panes also fills and presets the combos that the button handler
        // later reads, so this must happen before any click.
        border.setLeft(getSizePane());
        border.setRight(getTerrainPane());
        
        Button generateButton = new Button("Generate Map");
        // Runs on the JavaFX thread when the button fires. It reads every widget, builds or
        // generates the grid, fills data and hands everything to mapScreen.
        generateButton.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                // data carries string-keyed entries for MapScreen.startNewMap: terrain, hex sizes,
                // orientation, triangle size, projection, the generation flag, solid terrain, icon
                // style, notes, shapes and features.
                Map<String,Object> data = new HashMap<>();
                // The first index is x (width) and the second is y (height). Both counts must be
                // at least 1, since the loops and later steps read t[0].
                Terrain[][] t = new Terrain[hexesWideSpinner.getNumber().intValue()][hexesHighSpinner.getNumber().intValue()];
                for (int y=0; y<t[0].length; y++) {
                    for (int x=0; x<t.length; x++) {
                        t[x][y] = new Terrain("Empty");
                    }
                }
                // For an icosahedral projection, an array of nulls replaces the Empty grid. The
                // one-terrain branch fills it, while generation replaces it again. For
                // triangleSize 10 it is (int)(57.0) = 57 columns by 31 rows.
                if (projectionCombo.getValue().equals(MapProjection.ICOSAHEDRAL)) {
                    int triangleSize = triangleSizeSpinner.getNumber().intValue();
                    t = new Terrain[(int)(triangleSize*5.5+2.0)][triangleSize*3+1];
                }
                // This entry is overwritten by the icosahedral generators with their own array, so
                // data and t end up referring to the same grid.
                data.put("terrain",t);                        
                data.put("hexWidth",hexWidthSpinner.getNumber().doubleValue());
                data.put("hexHeight",hexHeightSpinner.getNumber().doubleValue());
                data.put("hexOrientation",orientationCombo.getValue());
                data.put("triangleSize",triangleSizeSpinner.getNumber().intValue());
                data.put("mapProjection",projectionCombo.getValue());
                // Stores the generate button's selected state, which is true when random
                // generation was chosen.
                data.put("generateOneTerrain",genTerrainButton.isSelected());
                data.put("solidTerrain",terrainCombo.getSelectionModel().getSelectedItem());
                data.put("iconStyle", terrainStyleCombo.getSelectionModel().getSelectedItem());
                // Notes start as an empty map keyed by string, each value itself a string-keyed
                // map.
                data.put("notes", new HashMap<String,Map<String,Object>>());
                // Random path: lay out ocean, then land, vegetation and climate, all working on
                // one shared array.
                if (genTerrainButton.isSelected()) {
                    // Read back from data as an Integer and unboxed. The land and climate steps
                    // use this value even on flat maps.
                    int triangleSize = (int)data.get("triangleSize");
                    if (projectionCombo.getValue().equals(MapProjection.ICOSAHEDRAL)) {
                        // t must take the returned array, because the icosahedral helpers allocate
                        // a new one instead of filling the old one.
                        t = generateIcosahedralMap(data, t, triangleSize);
                    }
                    else {
                        // Flat maps start as all ocean, so every cell is a land candidate.
                        for (int y = 0; y < t[0].length; y++) {
                            for (int x = 0; x < t.length; x++) {
                                t[x][y] = new Terrain("Water Ocean");
                            }
                        }
                    }
                    // The pair carries the land quota and the ocean-cell count into the vegetation
                    // quotas.
                    Pair<Integer, Integer> quotaAndTotalLand = generateLandMountains(data, t, triangleSize);
                    generateVegetation(data, t, triangleSize, quotaAndTotalLand);
                    // Runs after applyClimate so the Evergreen and Jungle names produced there are
                    // converted too.
                    if (terrainStyleCombo.getSelectionModel().getSelectedItem().equals(TerrainStyle.Isometric))
                        setTerrainToIsometric(t, orientationCombo.getValue());
                }
                else { // make them the same terrain
                    // Each cell gets its own Terrain built from the selected name, so later edits
                    // to one hex do not change the others.
                    for (int y=0; y<t[0].length; y++) {
                        for (int x=0; x<t.length; x++) {
                            t[x][y] = new Terrain(terrainCombo.getSelectionModel().getSelectedItem());
                        }
                    }
                }
                int numhexes = t.length * t[0].length;
                // Elevations are set on whichever grid was built, after all terrain names are
                // final.
                MapLogic.setElevations(t, orientationCombo.getValue());
                List<MapShape> shapes = new ArrayList<>();
                List<Feature> features = new ArrayList<>();
                // shapes and features start as empty lists, so the map opens with none.
                data.put("shapes", shapes);
                data.put("features", features);
                System.out.println("starting map:");
                // The window is closed only after startNewMap has received the data.
                mapScreen.startNewMap(data);
                primaryStage.close();
            }
        });
        
        // The bottom grid holds just the Generate Map button, right-aligned.
        GridPane grid = new GridPane();
        grid.setAlignment(Pos.CENTER_RIGHT);
        grid.setHgap(5);
        grid.setVgap(5);
        grid.setPadding(new Insets(5, 5, 5, 5));
        grid.add(generateButton, 0, 1);
        border.setBottom(grid);
        
        // The scene is 640 by 400 pixels, with the size pane on the left and the terrain pane on
        // the right.
        Scene scene = new Scene(border, 640, 400);
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent t) {
                // Only logs the key text and modifier states to standard output. No key triggers
                // an action.
                System.out.println(t.getText()+" alt:"+t.isAltDown()+" shift:"+t.isShiftDown()+" control:"+t.isControlDown()+" shortcut:"+t.isShortcutDown());
            }
            
        });
        primaryStage.setScene(scene);
        primaryStage.show();
        
    }
    
    /**
     * Dispatches on the orientation stored in data: ROWS uses the row layout, and any other value
     * uses the column layout. Both helpers allocate and store a fresh array, which is returned for
     * the caller to adopt.
     */
    private Terrain[][] generateIcosahedralMap(Map<String,Object> data, Terrain[][] t, int triangleSize) {
        // hexes on the icosahedral surface become ocean, the rest stay empty
        if (HexOrientation.ROWS == (HexOrientation)data.get("hexOrientation")) {
            // The row layout stacks each triangle's hexes in horizontal rows. The column layout
            // below packs three rows into two steps of growth.
            t = setIcosahedralToWaterIfOrientationRows(data, t, triangleSize);
        }
        else {
            t = setIcosahedralToWaterIfOrientationColumns(data, t, triangleSize);
        }
        return t;
    }

    /**
     * Lays out the unfolded icosahedron for row-oriented hexes as ocean on an Empty background. It
     * ties together cells on shared face edges by storing the same Terrain object in two slots, so
     * a type change on one also shows on the other.
     */
    private Terrain[][] setIcosahedralToWaterIfOrientationRows(Map<String,Object> data, Terrain[][] t, int triangleSize) {
        // Width is five triangle edges, plus half an edge rounded up, plus one column for the row
        // stagger; height is three edges plus one. For triangleSize 10 that is 50 + 5 + 1 = 56
        // columns by 31 rows.
        t = new Terrain[triangleSize*5+(triangleSize+1)/2+1][triangleSize*3+1];
        // Writing the new array back keeps the "terrain" entry equal to the grid that the later
        // stages fill.
        data.put("terrain",t);
        
        // Every slot first gets its own Empty Terrain. The aliasing below then makes some slots
        // share one object.
        for (int x=0; x<t.length; x++) {
            for (int y=0; y<t[x].length; y++) {
                t[x][y] = new Terrain("Empty");
                System.out.println(x+":"+y+" set");
            }
        }
        // y runs 1-based up to the height, and row index y-1 is the one written. Rows
        // 1..triangleSize form the five upward triangles, the next triangleSize+1 rows form the
        // middle strip, and the rest form the downward triangles.
        for (int y = 1; y < t[0].length+1; y++) {
            // With an odd triangleSize, odd rows shift one column right so the hex rows stagger.
            // The bottom band resets this offset.
            int offset = 0;
            if (triangleSize%2==1 && y%2==1)
                offset = 1;
            if (y <= triangleSize) {
                // Each triangle row y holds y cells, starting at (triangleSize-(y-1))/2 within its
                // block of triangleSize columns, so the shape widens by one cell per row. For
                // triangleSize 10, row 1 has one cell at offset 5, and row 10 has ten cells from
                // offset 0.
                int start = (triangleSize-(y-1)) / 2;
                for (int j=0; j<5; j++) {
                    for (int i = start; i < start+y; i++) {
                        // The last cell of each triangle row is replaced by the first cell of the
                        // same row in the next triangle, with the fifth wrapping to the first
                        // through the modulo. Adjacent faces therefore share their edge hex.
                        if (i == start+y-1)
                            t[j*triangleSize+i+offset][y-1] = t[((j+1)*triangleSize)%(triangleSize*5)+start+offset][y-1];
                        t[j*triangleSize+i+offset][y-1].setType("Water Ocean");
                    }
                }
                if (y == 1) {
                    for (int j=1; j<5; j++) { // the top vertices of the northern triangles share one hex
                        t[(j+1)*triangleSize-(triangleSize/2)][0] = t[1*triangleSize-(triangleSize/2)][0];
                    }
                }
            }
            else if (y <= triangleSize*2+1) {
                // Middle rows turn 5*triangleSize+1 cells to ocean, shifted right by half the rows
                // already in this band. The final cell is then aliased to the row's first cell,
                // closing the strip into a loop. For triangleSize 10, row 21 covers columns 5..55,
                // and 55 shares 5's Terrain.
                for (int x=0; x<=triangleSize*5; x++) {
                    t[x+(y-1-triangleSize)/2+offset][y-1].setType("Water Ocean");
                    if (x == triangleSize*5)
                        t[x+(y-1-triangleSize)/2+offset][y-1] = t[(y-1-triangleSize)/2+offset][y-1];
                }
            }
            else if (y <= triangleSize*3+1) {
                // In the bottom band, odd triangle sizes drop the stagger, while even sizes shift
                // even rows one column left.
                if (triangleSize%2==1)
                    offset = 0;
                if (triangleSize%2==0 && y%2==0)
                    offset = -1;
                // frombottom is the number of rows left below this one: the height minus y, since
                // every column's length is the height. Each downward triangle row therefore has
                // frombottom+1 cells, shrinking to one on the last row.
                int frombottom = t[y].length-y;
                for (int j=0; j<5; j++) {
                    for (int i=0; i<=frombottom; i++) {
                        t[j*triangleSize+(triangleSize-(frombottom/2))+i+offset][y-1].setType("Water Ocean");
                        if (i == frombottom) {
                            // The last cell of each triangle row is tied to a cell
                            // triangleSize-frombottom columns further on, wrapped back when it
                            // passes 5*triangleSize. The narrowing triangles thus share edge hexes
                            // with the next face.
                            int switchwith = j*triangleSize+(triangleSize-(frombottom/2))+i+triangleSize-frombottom+offset;
                            if (switchwith > triangleSize*5) {
                                switchwith = switchwith % (triangleSize*5);
                            }
                            t[j*triangleSize+(triangleSize-(frombottom/2))+i+offset][y-1] = t[switchwith][y-1];
                        }
                    }
                }
                // One step before the end, the bottom row's tip cells for triangles 2 to 5 are
                // pointed at triangle 1's, so all five bottom tips become one Terrain, matching
                // the shared top tip.
                if (y == t[0].length-1) {
                    for (int j=1; j<5; j++) {
                        t[(j+1)*triangleSize][t[0].length-1] = t[1*triangleSize][t[0].length-1];
                    }
                }
            }
        }
        return t;
    }

    /**
     * Lays out the unfolded icosahedron for column-oriented hexes as ocean on an Empty background.
     * Edge cells are shared by storing one Terrain object in two slots, as in the row layout.
     */
    private Terrain[][] setIcosahedralToWaterIfOrientationColumns(Map<String,Object> data, Terrain[][] t, int triangleSize) {
        // Column orientation packs the rows tighter: width is (int)(5.5*triangleSize)+1 and height
        // is (int)(2.25*triangleSize)+1, for example 56 by 23 for triangleSize 10.
        t = new Terrain[(int)(triangleSize*5.5)+1][(int)(triangleSize*2.25)+1];
        // Stored back so the "terrain" entry matches the grid being filled.
        data.put("terrain",t);
        
        for (int x=0; x<t.length; x++) {
            for (int y=0; y<t[x].length; y++) {
                t[x][y] = new Terrain("Empty");
            }
        }
        
        // The counters drive the three bands. topindent and topdiff give where each top-triangle
        // row starts and how many cells it has, middleindent is the shift of the middle strip, and
        // bottomindent and bottomdiff play the same role for the downward triangles.
        int topindent = triangleSize / 2;
        int topdiff = 1;
        int middleindent = 1;
        int bottomindent = 0;
        int bottomdiff = triangleSize-1;
        
        // A row belongs to the top band while topindent is non-negative, then to the middle band
        // while middleindent is at most triangleSize/2, then to the bottom band. For triangleSize
        // 10 that gives rows 0-8, 9-15 and 16-22.
        for (int y = 0; y < t[0].length; y++) {
            if (topindent >= 0) {
                for (int j=0; j<5; j++) {
                    for (int i=topindent; i<topindent+topdiff; i++) {
                        // On the first row, and at the last cell of each span, the cell is aliased
                        // to the first cell of the next triangle's span, wrapping mod
                        // 5*triangleSize. Rows where y%3 is 2 are skipped.
                        if ((y == 0 || i == topindent + topdiff - 1) && y%3 != 2) {
                            t[j*triangleSize+i][y] = t[((j+1)*triangleSize+topindent)%(triangleSize*5)][y];
                        }
                        t[j*triangleSize+i][y].setType("Water Ocean");
                    }
                }
                // Spans grow on two rows out of every three: the indent drops by one and the width
                // grows by two, while rows with y%3 == 1 repeat the previous span. For
                // triangleSize 10 the spans are 1, 3, 3, 5, 7, 7, 9, 11 and 11 cells.
                if (y%3 != 1) {
                    topindent--;
                    topdiff += 2;
                }
            }
            else if (middleindent <= triangleSize / 2) {
                // The middle strip fills 5*triangleSize+1 consecutive cells starting at
                // middleindent. middleindent grows by one except on rows where y%3 is 2.
                for (int i=middleindent; i<=middleindent+triangleSize*5; i++) {
                    t[i][y].setType("Water Ocean");
                }
                if (y%3 != 2) {
                    middleindent++;
                }
            }
            else {
                // Bottom spans are shifted right by the final middleindent and shrink by two cells
                // on two rows out of every three. Their last cell is aliased to the matching start
                // in the next triangle, as in the top band.
                for (int j=0; j<5; j++) {
                for (int i=bottomindent; i<bottomindent+bottomdiff; i++) {
                    if ((y == 0 || i == bottomindent + bottomdiff - 1) && y % 3 != 2) {
                        System.out.println((j*triangleSize+i+middleindent)+","+y+":"+((j+1)*triangleSize+bottomindent+middleindent)%(triangleSize*5)+"y"+y);
                        t[j*triangleSize+i+middleindent][y] = t[((j+1)*triangleSize+bottomindent+middleindent)%(triangleSize*5)][y];
                    }
                    t[j*triangleSize+i+middleindent][y].setType("Water Ocean");
                }
                }
                if (y%3 != 2) {
                    bottomindent++;
                    bottomdiff -= 2;
                }
            }
        }
        
        return t;
    }

    /**
     * Turns ocean into land in random diamond-shaped blobs and single cells until a land quota is
     * met, raising some land to hills and mountains along the way. It then adds hill and mountain
     * blobs until a mountain quota is met. It returns the land quota and the ocean count it came
     * from.
     */
    private Pair<Integer, Integer> generateLandMountains(Map<String, Object> data, Terrain[][] t, int triangleSize) {
        // Percentages become tenths by integer division, so the default 30% gives landFrequency 3
        // and 40% gives mountainFrequency 4.
        int landFrequency = (landFrequencyCombo.getValue()/ 10);
        int mountainFrequency = (mountainFrequencyCombo.getValue()/ 10);
        // mf serves both as the chance that a blob also raises existing land and as the ratio of
        // the mountain quota to land placed. A mountainFrequency of 4 gives 0.4.
        double mf = .1*mountainFrequency;
        // generate land
        int land = 0;
        int totalland = 0;
        // Counts ocean cells as the land candidates; Empty cells around an icosahedral net are not
        // counted. A cell without a type name is set to Empty first, so the equals call never
        // meets null.
        for (int x=0; x<t.length; x++) {
            for (int y=0; y<t[x].length; y++) {
                if (t[x][y].getTypeName() == null)
                    t[x][y].setType("Empty");
                if (t[x][y].getTypeName().equals("Water Ocean")) {
                    totalland++;
                }
            }
        }
        // The candidate count is reduced by 11*triangleSize, using the spinner value on flat maps
        // too. For a flat 80x60 grid with triangleSize 10: 4800 - 110 = 4690.
        totalland -= 11*triangleSize;
        // The land fraction scales the candidates: 30% of 4690 gives quota (int)(0.3*4690) = 1407.
        int quota = (int)((landFrequency/10.) * totalland);
        double mntns = 0.;
        System.out.println("quota:"+quota);
        // land rises by one on every pass before any cell changes, so the loop ends after at most
        // quota passes even when no ocean is hit. Converted cells add to land and end it sooner.
        while (land < quota) {
            land++;
            // Radius is 5 for land frequencies up to 5. Above that it is the frequency minus one,
            // so 8 gives 7. Cells join a blob when their Manhattan distance to the centre is below
            // the radius.
            int radius = 5;
            if (landFrequency > 5) {
                radius = landFrequency;
            }
            if (radius > 5) {
                radius--;
            }
            // One random draw picks the kind of growth: below .333 one large blob, between .333
            // and .666 two smaller blobs, above .666 ten single cells. A draw of exactly .333 or
            // .666 changes nothing but still counts one toward land.
            double choice = Math.random();
            if (choice < .333) { // big blobs of land
                boolean changeToHills = Math.random() < mf;
                // The centre x lies in 4..t.length-5 and y in 4..height-5. Every grid cell is then
                // tested against the distance rule, so only the part of a blob inside the grid is
                // touched.
                int xa = (int)(Math.random()*(t.length-8))+4;
                int ya = (int)(Math.random()*(t[xa].length-8))+4;
                for (int x=0; x<t.length; x++) {
                    for (int y=0; y<t[x].length; y++) {
                        int dx = Math.abs(x - xa);
                        int dy = Math.abs(y - ya);
                        // Inside a blob, ocean becomes farmland. When changeToHills is set,
                        // existing farmland becomes hills and hills become mountains, so
                        // overlapping blobs build up relief.
                        if (dy + dx < radius) {
                            if ("Water Ocean".equals(t[x][y].getTypeName())) {
                                t[x][y].setType("Flat Farmland");
                                // Cells on the centre's row or column do not add to land, so a
                                // blob counts fewer cells than it converts.
                                if (x!=xa && y!=ya)
                                    land++;
                            }
                            else if ("Flat Farmland".equals(t[x][y].getTypeName()) && changeToHills) {
                                mntns += 1;
                                t[x][y].setType("Hills");
                            }
                            else if ("Hills".equals(t[x][y].getTypeName()) && changeToHills) {
                                t[x][y].setType("Mountains");
                            }
                        }
                    }
                }
            }
            // The smaller blobs use one less than the large radius, 4 with the defaults. Their
            // centres stay at least three cells from the edges.
            radius--;
            if (choice > .333 && choice < .666) { // smaller blobs of land
                for (int i=0; i<2; i++) {
                    boolean changeToHills = Math.random() < mf;
                    int xa = (int) (Math.random() * (t.length - 6)) + 3;
                    int ya = (int) (Math.random() * (t[xa].length - 6)) + 3;
                    for (int x = 0; x < t.length; x++) {
                        for (int y = 0; y < t[x].length; y++) {
                            int dx = Math.abs(x - xa);
                            int dy = Math.abs(y - ya);
                            if (dy + dx < radius) {
                                if (i < 8 && ("Water Ocean".equals(t[x][y].getTypeName()))) {
                                    t[x][y].setType("Flat Farmland");
                                    land++;
                                } else if ("Flat Farmland".equals(t[x][y].getTypeName()) && changeToHills) {
                                    mntns += 1;
                                    t[x][y].setType("Hills");
                                } else if ("Hills".equals(t[x][y].getTypeName()) && changeToHills) {
                                    t[x][y].setType("Mountains");
                                }
                            }
                        }
                    }
                }
            }
            // Single cells may fall anywhere, edges included. Ocean becomes farmland or mountains
            // with equal odds, while existing farmland or hills are raised one step.
            if (choice > .666) { // small clusters of land
                for (int i=0; i<10; i++) {
                    int x = (int)(Math.random()*t.length);
                    int y = (int)(Math.random()*t[x].length);
                    if ("Water Ocean".equals(t[x][y].getTypeName())) {
                        if (Math.random() < .5)
                            t[x][y].setType("Flat Farmland");
                        else {
                            mntns += 1;
                            t[x][y].setType("Mountains");
                        }
                        land++;
                    }
                    else if ("Flat Farmland".equals(t[x][y].getTypeName())) {
                        mntns += 1;
                        t[x][y].setType("Hills");
                    }
                    else if ("Hills".equals(t[x][y].getTypeName())) {
                        t[x][y].setType("Mountains");
                    }
                }
            }
        }

        // The mountain quota is mf times land as counted above, per-pass increments included. With
        // land 1500 and mf 0.4 that is 600, minus the hills already counted in mntns.
        int mntnquota = (int)(land*mf);
        while (mntns < mntnquota) {
            // Each pass adds 0.1 before searching, so the loop ends after at most ten passes per
            // missing unit, even if no farmland is left to raise.
            mntns += .1;
            int xa = (int)(Math.random()*(t.length-6))+3;
            int ya = (int)(Math.random()*(t[xa].length-6))+3;
            for (int x=0; x<t.length; x++) {
                for (int y=0; y<t[x].length; y++) {
                    int dx = Math.abs(x - xa);
                    int dy = Math.abs(y - ya);
                    int radius = 3;
                    if (dy + dx < radius) {
                        if ("Flat Farmland".equals(t[x][y].getTypeName())) {
                            mntns += 1;
                            t[x][y].setType("Hills");
                        }
                        else if ("Hills".equals(t[x][y].getTypeName())) {
                            t[x][y].setType("Mountains");
                        }
                    }
                }
            }
        }
        // Returned as a raw Pair: the key is the land quota and the value is the candidate count,
        // both unboxed by generateVegetation.
        return new Pair(quota, totalland);  // quota = targeted land hexes, totalland = candidate hexes
    }
    
    /**
     * Derives the forest quota and temperature level from the combo percentages, then runs the
     * later stages in a fixed order. Forests come first so that the desert stage can turn them
     * into desert at low vegetation. Volcanoes follow on the mountains that remain, and climate
     * comes last, converting the forests' Deciduous names.
     */
    private void generateVegetation(Map<String, Object> data, Terrain[][] t, int triangleSize, Pair<Integer, Integer> quotaAndTotalLand) {
        int quota = quotaAndTotalLand.getKey();
        int totalland = quotaAndTotalLand.getValue();
        int vegetationFrequency = vegetationFrequencyCombo.getValue()/10;
        // Vegetation tenths times 0.07 times the land quota: with 50% and quota 1407 that is
        // (int)(1407*0.35) = 492 forest conversions.
        int vegquota = (int)(quota * (vegetationFrequency*.07));
        // The default 70% becomes temperature 7. applyClimate compares this 0..10 level against
        // odd-numbered thresholds.
        int temperature = temperatureCombo.getValue()/10;
        
        addVegetation(t, (int)vegquota);
        addDesert(vegetationFrequency, t, totalland, quota);
        addVolcanoes(totalland, t);
        applyClimate(temperature, triangleSize, t);
    }
    
    /**
     * Renames generic terrain to isometric icon names made of "ISO ", then "Rows " or "Cols " from
     * the hex orientation, then a type-specific suffix. Most types pick an A or B variant at
     * random. Names matched by no branch, Empty among them, keep their generic type.
     */
    private void setTerrainToIsometric(Terrain[][] t, HexOrientation ho) {
        String orientation = "";
        if (HexOrientation.ROWS == ho) {
            orientation = "Rows ";
        }
        else {
            orientation = "Cols ";
        }
        
        // Names are compared with equals, so at most one branch matches each cell, and the rename
        // happens once per cell.
        for (int x=0; x<t.length; x++) {
            for (int y=0; y<t[x].length; y++) {
                if (t[x][y].getTypeName().equals("Water Ocean"))
                    t[x][y].setType("ISO "+orientation+"Water Ocean");
                else if (t[x][y].getTypeName().equals("Flat Farmland")) {
                    if (Math.random() < .5)
                        t[x][y].setType("ISO "+orientation+"Grass");
                    else
                        t[x][y].setType("ISO "+orientation+"Farmland A");
                }
                else if (t[x][y].getTypeName().equals("Hills")) {
                    double d = Math.random();
                    if (d < .5)
                        t[x][y].setType("ISO "+orientation+"Hills A");
                    else
                        t[x][y].setType("ISO "+orientation+"Hills B");
                }
                else if (t[x][y].getTypeName().equals("Hills Forest Deciduous")) {
                    if (Math.random() < .5)
                        t[x][y].setType("ISO "+orientation+"Hills Deciduous Forest A");
                    else
                        t[x][y].setType("ISO "+orientation+"Hills Deciduous Forest A");
                }
                else if (t[x][y].getTypeName().equals("Hills Forest Evergreen")) {
                    if (Math.random() < .5)
                        t[x][y].setType("ISO "+orientation+"Hills Evergreen Forest A");
                    else
                        t[x][y].setType("ISO "+orientation+"Hills Evergreen Forest A");
                }                
                else if (t[x][y].getTypeName().equals("Other Badlands")) {
                    double d = Math.random();
                    if (d < .5)
                        t[x][y].setType("ISO "+orientation+"Badlands A");
                    else
                        t[x][y].setType("ISO "+orientation+"Badlands B");
                }
                else if (t[x][y].getTypeName().equals("Mountains")) {
                    double d = Math.random();
                    if (d < .5)
                        t[x][y].setType("ISO "+orientation+"Mountain Base A");
                    else
                        t[x][y].setType("ISO "+orientation+"Mountain Base B");
                }
                else if (t[x][y].getTypeName().equals("Flat Forest Deciduous")) {
                    double d = Math.random();
                    if (d < .5)
                        t[x][y].setType("ISO "+orientation+"Deciduous Light Forest A");
                    else
                        t[x][y].setType("ISO "+orientation+"Deciduous Light Forest B");
                }
                else if (t[x][y].getTypeName().equals("Flat Forest Deciduous Heavy")) {
                    double d = Math.random();
                    if (d < .5)
                        t[x][y].setType("ISO "+orientation+"Deciduous Heavy Forest A");
                    else
                        t[x][y].setType("ISO "+orientation+"Deciduous Heavy Forest B");
                }
                else if (t[x][y].getTypeName().equals("Flat Forest Evergreen")) {
                    double d = Math.random();
                    if (d < .5)
                        t[x][y].setType("ISO "+orientation+"Evergreen Light Forest A");
                    else
                        t[x][y].setType("ISO "+orientation+"Evergreen Light Forest B");
                }
                else if (t[x][y].getTypeName().equals("Flat Forest Evergreen Heavy")) {
                    double d = Math.random();
                    if (d < .5)
                        t[x][y].setType("ISO "+orientation+"Evergreen Heavy Forest A");
                    else
                        t[x][y].setType("ISO "+orientation+"Evergreen Heavy Forest B");
                }
                else if (t[x][y].getTypeName().equals("Flat Desert Rocky")) {
                    double d = Math.random();
                    if (d < .5)
                        t[x][y].setType("ISO "+orientation+"Rocky Desert A");
                    else
                        t[x][y].setType("ISO "+orientation+"Rocky Desert B");
                }
                else if (t[x][y].getTypeName().equals("Flat Desert Sandy")) {
                    double d = Math.random();
                    if (d < .5)
                        t[x][y].setType("ISO "+orientation+"Sandy Desert A");
                    else
                        t[x][y].setType("ISO "+orientation+"Sandy Desert B");
                }
                else if (t[x][y].getTypeName().equals("Flat Forest Jungle")) {
                    double d = Math.random();
                    if (d < .5)
                        t[x][y].setType("ISO "+orientation+"Jungle Light A");
                    else
                        t[x][y].setType("ISO "+orientation+"Jungle Light B");
                }
                else if (t[x][y].getTypeName().equals("Flat Forest Jungle Heavy")) {
                    double d = Math.random();
                    if (d < .5)
                        t[x][y].setType("ISO "+orientation+"Jungle Heavy A");
                    else
                        t[x][y].setType("ISO "+orientation+"Jungle Heavy B");
                }
                else if (t[x][y].getTypeName().equals("Hills Forest Jungle")) {
                    // The jungle hill and mountain names produced by applyClimate reuse the
                    // deciduous forest icons, with one variant each.
                    t[x][y].setType("ISO "+orientation+"Hills Deciduous Forest A");
                }
                else if (t[x][y].getTypeName().equals("Mountains Forest Jungle")) {
                    t[x][y].setType("ISO "+orientation+"Mountain Deciduous Forest A");
                }
                else if (t[x][y].getTypeName().equals("Mountain Volcano")) {
                    double d = Math.random();
                    if (d < .5)
                        t[x][y].setType("ISO "+orientation+"Volcano A");
                    else
                        t[x][y].setType("ISO "+orientation+"Volcano B");
                }
                else if (t[x][y].getTypeName().equals("Mountains Forest Deciduous")) {
                    double d = Math.random();
                    if (d < .5)
                        t[x][y].setType("ISO "+orientation+"Mountain Deciduous Forest A");
                    else
                        t[x][y].setType("ISO "+orientation+"Mountain Deciduous Forest B");
                }
                else if (t[x][y].getTypeName().equals("Mountains Forest Evergreen")) {
                    double d = Math.random();
                    if (d < .5)
                        t[x][y].setType("ISO "+orientation+"Mountain Evergreen Forest A");
                    else
                        t[x][y].setType("ISO "+orientation+"Mountain Evergreen Forest B");
                }
                else if (t[x][y].getTypeName().equals("Flat Grassland")) {
                    // Grassland has a single icon, so no random draw is made.
                    t[x][y].setType("ISO "+orientation+"Grassland");
                }
                else if (t[x][y].getTypeName().equals("Flat Swamp")) {
                    double d = Math.random();
                    if (d < .5)
                        t[x][y].setType("ISO "+orientation+"Swamp A");
                    else
                        t[x][y].setType("ISO "+orientation+"Swamp B");
                }

            }
        }        
    }

    /**
     * Places rocky desert, deepening to sandy where it repeats, then grassland inland and swamps
     * beside water, then badlands, all in place on t. Lower vegetation means more desert: both the
     * number of blob passes and the desert quota scale with 10 minus the vegetation level.
     */
    private void addDesert(int vegetationFrequency, Terrain[][] t, int totalland, int quota) {
        // add desert
        final int MEDIUM = 5;
        double desert = 0;
        // Runs (10 - vegetationFrequency) * 7 passes, which is 35 at the default level 5 and none
        // at 10. Each pass covers a 13-cell diamond of Manhattan radius 2.
        for (int i=0; i<(10-vegetationFrequency)*7; i++) {
            int xa = (int)(Math.random()*(t.length-6))+3;
            int ya = (int)(Math.random()*(t[xa].length-6))+3;
            for (int x=0; x<t.length; x++) {
                for (int y=0; y<t[x].length; y++) {
                    int dx = Math.abs(x - xa);
                    int dy = Math.abs(y - ya);
                    if (dy + dx < 3) {
                        // the mountain check looks west for some rows and east for the others
                        if (ya >= 5 && (ya <= 8 || ya >= 13)) {
                            // Whether a diamond may turn to desert depends only on its centre.
                            // Centre rows 5-8 and 13 onward test the cells one and two columns
                            // west for a Mountains name; other rows test east. Below MEDIUM
                            // vegetation the mountain test is bypassed.
                            if ((xa> 1 && t[xa-1][ya].getTypeName().contains("Mountains")) || (xa> 2 && t[xa-2][ya].getTypeName().contains("Mountains")) || vegetationFrequency < MEDIUM) {
                                // Below MEDIUM, forest cells turn to desert as well as farmland.
                                // Existing rocky desert deepens to sandy, and that change is not
                                // counted.
                                if ("Flat Farmland".equals(t[x][y].getTypeName()) || (vegetationFrequency < MEDIUM && t[x][y].getTypeName().contains("Forest"))) {
                                    desert += 1;
                                    t[x][y].setType("Flat Desert Rocky");
                                }
                                else if ("Flat Desert Rocky".equals(t[x][y].getTypeName())) {
                                    t[x][y].setType("Flat Desert Sandy");
                                }
                            }
                        }
                        else {
                            if ((xa< t.length-2 && t[xa+1][ya].getTypeName().contains("Mountains")) || (xa< t.length-3 && t[xa+2][ya].getTypeName().contains("Mountains")) || vegetationFrequency < MEDIUM) {
                                if ("Flat Farmland".equals(t[x][y].getTypeName()) || (vegetationFrequency < MEDIUM && t[x][y].getTypeName().contains("Forest"))) {
                                    desert += 1;
                                    t[x][y].setType("Flat Desert Rocky");
                                }
                                else if ("Flat Desert Rocky".equals(t[x][y].getTypeName())) {
                                    t[x][y].setType("Flat Desert Sandy");
                                }                                
                            }
                        }
                    }
                }
            }
        }
        // The desert quota is quota * (10 - vegetation) * 0.035, so (int)(1407 * 5 * 0.035) = 246
        // rocky cells at the defaults. The loop below tops up what the row-based passes left
        // short.
        int desertquota = (int)(quota*((10 - vegetationFrequency)*.035));
        System.out.println("desert:" + desert + "/" + desertquota);
        while (desert < desertquota) {
            // Adding 0.1 per pass bounds the loop even when no farmland remains within reach.
            desert += .1;
            int xa = (int) (Math.random() * (t.length - 6)) + 3;
            int ya = (int) (Math.random() * (t[xa].length - 6)) + 3;
            for (int x = 0; x < t.length; x++) {
                for (int y = 0; y < t[x].length; y++) {
                    int dx = Math.abs(x - xa);
                    int dy = Math.abs(y - ya);
                    int radius = 3;
                    if (dy + dx < radius) {
                        if ("Flat Farmland".equals(t[x][y].getTypeName())) {
                            desert += 1;
                            t[x][y].setType("Flat Desert Rocky");
                        } else if ("Flat Desert Rocky".equals(t[x][y].getTypeName())) {
                            t[x][y].setType("Flat Desert Sandy");
                        }
                    }
                }
            }
        }
        // add grassland inland and swamps near water
        for (int i=0; i<totalland / 20; i++) {
            // There are totalland/20 attempts, 234 for 4690 candidates. Centres lie at least three
            // cells inside every edge, so the eight neighbour reads below stay within the array.
            int xa = (int) (Math.random() * (t.length - 6)) + 3;
            int ya = (int) (Math.random() * (t[xa].length - 6)) + 3;
            if ("Flat Farmland".equals(t[xa][ya].getTypeName())) {
                // A farmland centre with no ocean among its eight neighbours seeds a grassland
                // patch: the centre and its four orthogonal neighbours become Flat Grassland
                // unless they are Empty.
                if (!"Water Ocean".equals(t[xa - 1][ya].getTypeName()) &&
                        !"Water Ocean".equals(t[xa + 1][ya].getTypeName()) &&
                        !"Water Ocean".equals(t[xa][ya - 1].getTypeName()) &&
                        !"Water Ocean".equals(t[xa][ya + 1].getTypeName()) &&
                        !"Water Ocean".equals(t[xa - 1][ya - 1].getTypeName()) &&
                        !"Water Ocean".equals(t[xa - 1][ya + 1].getTypeName()) &&
                        !"Water Ocean".equals(t[xa + 1][ya - 1].getTypeName()) &&
                        !"Water Ocean".equals(t[xa + 1][ya + 1].getTypeName())) { // grassland
                    for (int x = 0; x < t.length; x++) {
                        for (int y = 0; y < t[x].length; y++) {
                            int dx = Math.abs(x - xa);
                            int dy = Math.abs(y - ya);
                            if (dy + dx < 2 && !"Empty".equals(t[x][y].getTypeName())) {
                                t[x][y].setType("Flat Grassland");
                            }
                        }
                    }
                } else if (i < 24) { // swamp
                    // Only the first 24 attempts can make swamps. The centre always becomes Flat
                    // Swamp, and each non-Empty orthogonal neighbour, ocean included, has an even
                    // chance to follow.
                    for (int x = 0; x < t.length; x++) {
                        for (int y = 0; y < t[x].length; y++) {
                            int dx = Math.abs(x - xa);
                            int dy = Math.abs(y - ya);
                            if (dx + dy == 0) {
                                t[x][y].setType("Flat Swamp");
                            } else if (dy + dx < 2 && Math.random() < .5 && !"Empty".equals(t[x][y].getTypeName())) {
                                t[x][y].setType("Flat Swamp");
                            }
                        }
                    }
                }
            }
        }

        // totalland/60 cells are picked anywhere on the grid, 78 for 4690. Each pick that is
        // Mountains, Hills or Flat Desert Rocky becomes Other Badlands; other picks change
        // nothing.
        for (int i=0; i<totalland / 60; i++) {
            int xa = (int) (Math.random() * t.length);
            int ya = (int) (Math.random() * t[xa].length);
            if (("Mountains".equals(t[xa][ya].getTypeName()) || "Hills".equals(t[xa][ya].getTypeName()) || "Flat Desert Rocky".equals(t[xa][ya].getTypeName())) &&
                     !"Empty".equals(t[xa][ya].getTypeName())) {
                t[xa][ya].setType("Other Badlands");
            }
        }
    }

    /**
     * Grows forests in diamonds of Manhattan radius 2 until at least vegquota conversions have
     * been made, and returns that count. There is no pass limit, so with a positive quota the grid
     * must hold convertible cells. Turning any Flat Forest cell into heavy forest also counts, so
     * forests keep thickening once farmland runs out.
     */
    private int addVegetation(Terrain[][] t, int vegquota) {
        int vegcount = 0;
        // add forests until the quota is met
        while (vegcount < vegquota) {
            // Centres stay three cells inside every edge, so the one- and two-column neighbour
            // reads below stay in bounds.
            int xa = (int) (Math.random() * (t.length-6))+3;
            int ya = (int) (Math.random() * (t[xa].length-6))+3;
            for (int x=0; x<t.length; x++) {
                for (int y=0; y<t[x].length; y++) {
                    int dx = Math.abs(x - xa);
                    int dy = Math.abs(y - ya);
                    if (dy + dx < 3) {
                        // Uses the same row rule as addDesert: centre rows 5-8 and 13 onward look
                        // west, other rows look east.
                        if (ya >= 5 && (ya <= 8 || ya >= 13)) {
                            // The test uses the centre's neighbours, not each cell's. A Mountains
                            // cell one or two columns on that side therefore makes continue skip
                            // every cell of this pass, so the pass converts nothing.
                            if ((xa> 1 && t[xa-1][ya].getTypeName().contains("Mountains")) || (xa> 2 && t[xa-2][ya].getTypeName().contains("Mountains"))) // no forest next to mountains on this side
                                continue;
                            // Farmland becomes light deciduous forest, any Flat Forest becomes
                            // heavy deciduous, and hills or mountains get their forested forms.
                            // Each change adds one to vegcount.
                            if ("Flat Farmland".equals(t[x][y].getTypeName())) {
                                vegcount++;
                                t[x][y].setType("Flat Forest Deciduous");
                            }
                            else if (t[x][y].getTypeName().contains("Flat Forest")) {
                                vegcount++;
                                t[x][y].setType("Flat Forest Deciduous Heavy");
                            }
                            else if ("Hills".equals(t[x][y].getTypeName())) {
                                vegcount++;
                                t[x][y].setType("Hills Forest Deciduous");
                            }
                            else if ("Mountains".equals(t[x][y].getTypeName())) {
                                vegcount++;
                                t[x][y].setType("Mountains Forest Deciduous");
                            }

                        }

                        else {
                            // Same conversions as above, with the mountain test looking east of
                            // the centre.
                            if ((xa< t.length-2 && t[xa+1][ya].getTypeName().contains("Mountains")) || (xa< t.length-3 && t[xa+2][ya].getTypeName().contains("Mountains"))) // no forest next to mountains on this side
                                continue;
                            if ("Flat Farmland".equals(t[x][y].getTypeName())) {
                                vegcount++;
                                t[x][y].setType("Flat Forest Deciduous");
                            }
                            else if (t[x][y].getTypeName().contains("Flat Forest")) {
                                vegcount++;
                                t[x][y].setType("Flat Forest Deciduous Heavy");
                            }
                            else if ("Hills".equals(t[x][y].getTypeName())) {
                                vegcount++;
                                t[x][y].setType("Hills Forest Deciduous");
                            }
                            else if ("Mountains".equals(t[x][y].getTypeName())) {
                                vegcount++;
                                t[x][y].setType("Mountains Forest Deciduous");
                            }
                        }
                    }
                }
            }
        }
        return vegcount;
    }

    /**
     * Turns random mountain cells into volcanoes, then scatters volcanoes over the ocean. Each
     * ocean volcano may get a second one nearby.
     */
    public void addVolcanoes(int totalland, Terrain[][] t) {
        // add volcanoes
        for (int i=0; i<totalland / 40; i++) {
            // Makes totalland/40 picks, 117 for 4690. Any name containing Mountains qualifies,
            // forested mountains included, and a pick that misses does nothing.
            int xa = (int) (Math.random() * t.length);
            int ya = (int) (Math.random() * t[xa].length);
            if (t[xa][ya].getTypeName().contains("Mountains")) {
                t[xa][ya].setType("Mountain Volcano");
            }
        }
        // add underwater volcanoes
        for (int i=0; i<(t.length*t[0].length)/300; i++) {
            // Makes width*height/300 picks, 16 on an 80x60 grid. Any name containing Ocean
            // qualifies.
            int xa = (int) (Math.random() * t.length);
            int ya = (int) (Math.random() * t[xa].length);
            if (t[xa][ya].getTypeName().contains("Ocean")) {
                t[xa][ya].setType("Mountain Volcano");
                // Offsets are whole numbers from -2 to 2 on each axis, so the companion lands
                // within two cells, possibly on the same cell.
                int dx = (int)(Math.random()*5)-2;
                int dy = (int)(Math.random()*5)-2;
                // The strict > 0 tests exclude row 0 and column 0. The companion is placed only if
                // that cell is ocean as well.
                if (xa+dx > 0 && xa+dx < t.length && ya+dy > 0 && ya+dy < t[0].length) {
                    System.out.println(t.length+","+t[0].length+" add volcano:"+(xa+dx)+","+(ya+dy));
                    if (t[xa+dx][ya+dy].getTypeName().contains("Ocean"))
                        t[xa+dx][ya+dy].setType("Mountain Volcano");
                }
            }
        }
    }
    /**
     * Applies cold near the top and bottom rows and heat near the middle row: it moves Deciduous
     * names to Evergreen or Jungle and marks cells icy. Band limits are multiples of
     * triangleSize/7 counted from the nearer edge, using the spinner value on flat maps too.
     */
    public void applyClimate(int temperature, int triangleSize, Terrain[][] t) {
        for (int x=0; x<t.length; x++) {
            for (int y=0; y<t[x].length; y++) {
                // Empty cells around an icosahedral net are left untouched.
                if (t[x][y].getTypeName().equals("Empty"))
                    continue;
                // Each nested test asks whether the cell is more than k*triangleSize/7 rows from
                // both edges, for k = 1..7. The first failing test picks the band, so the else
                // blocks run from the deepest, warmest nesting out to the coldest. For
                // triangleSize 10 the limits are 1, 2, 4, 5, 7, 8 and 10 rows.
                if (y > triangleSize/7 && t[x].length-y > triangleSize/7) { // bands get colder towards the top and bottom edges
                    if (y > 2*triangleSize/7 && t[x].length-y > 2*triangleSize/7) {
                        if (y > 3*triangleSize/7 && t[x].length-y > 3*triangleSize/7) {
                            if (y > 4*triangleSize/7 && t[x].length-y > 4*triangleSize/7) {
                                if (y > 5*triangleSize/7 && t[x].length-y > 5*triangleSize/7) {
                                    if (y > 6*triangleSize/7 && t[x].length-y > 6*triangleSize/7) {
                                        if (y > 7 * triangleSize / 7 && t[x].length - y > 7 * triangleSize / 7) {
                                            // Cells past all seven limits are affected only within
                                            // 8*triangleSize/7 rows of an edge (11 for
                                            // triangleSize 10). There, temperature 1 or less gives
                                            // a 35% chance of evergreen.
                                            if (y <= 8 * triangleSize / 7 || t[x].length - y <= 8 * triangleSize / 7) {
                                                if (temperature <= 1 && Math.random() < .35) {
                                                    if (t[x][y].getTypeName().contains("Deciduous"))
                                                        t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                                                }
                                            }
                                        } else {
                                            // Band seven: temperature up to 1 gives a 75% chance
                                            // of evergreen, and up to 3 a further 35% chance. Both
                                            // draws can apply, so at temperature 1 the chance is 1
                                            // - 0.25*0.65, about 84%.
                                            if (temperature <= 1 && Math.random() < .75) {
                                                if (t[x][y].getTypeName().contains("Deciduous"))
                                                    t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                                            }
                                            if (temperature <= 3 && Math.random() < .35) {
                                                if (t[x][y].getTypeName().contains("Deciduous"))
                                                    t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                                            }
                                        }
                                    } else {
                                        // Band six: each band further out lowers the temperature
                                        // needed for the same effect by two. Here temperature 1 or
                                        // less brings ice at 35% and a certain evergreen change,
                                        // and settings up to 3 or 5 only chance evergreen.
                                        if (temperature <= 1) {
                                            if (Math.random() < .35) {
                                                t[x][y].setIcy(true);
                                            }
                                            if (t[x][y].getTypeName().contains("Deciduous"))
                                                t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                                        }
                                        if (temperature <= 3 && Math.random() < .75) {
                                            if (t[x][y].getTypeName().contains("Deciduous"))
                                                t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                                        }
                                        if (temperature <= 5 && Math.random() < .35) {
                                            if (t[x][y].getTypeName().contains("Deciduous"))
                                                t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                                        }
                                    }
                                } else {
                                    // Band five: ice comes at 75% for temperature up to 1 and at
                                    // 35% up to 3. Evergreen is certain up to 3, with 75% and 35%
                                    // chances up to 5 and 7.
                                    if (temperature <= 1) {
                                        if (Math.random() < .75) {
                                            t[x][y].setIcy(true);
                                        }
                                        if (t[x][y].getTypeName().contains("Deciduous"))
                                            t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                                    }
                                    if (temperature <= 3) {
                                        if (Math.random() < .35) {
                                            t[x][y].setIcy(true);
                                        }
                                        if (t[x][y].getTypeName().contains("Deciduous"))
                                            t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                                    }
                                    if (temperature <= 5 && Math.random() < .75) {
                                        if (t[x][y].getTypeName().contains("Deciduous"))
                                            t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                                    }
                                    if (temperature <= 7 && Math.random() < .35) {
                                        if (t[x][y].getTypeName().contains("Deciduous"))
                                            t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                                    }
                                }
                            } else {
                                // Band four: temperature 1 or less always ices, with ice chances
                                // of 75% and 35% up to 3 and 5. Evergreen is certain up to 5, with
                                // chances up to 7 and 9.
                                if (temperature <= 1) {
                                    t[x][y].setIcy(true);
                                    if (t[x][y].getTypeName().contains("Deciduous"))
                                        t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                                }
                                if (temperature <= 3) {
                                    if (Math.random() < .75) {
                                        t[x][y].setIcy(true);
                                    }
                                    if (t[x][y].getTypeName().contains("Deciduous"))
                                        t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                                }
                                if (temperature <= 5) {
                                    if (Math.random() < .35) {
                                        t[x][y].setIcy(true);
                                    }
                                    if (t[x][y].getTypeName().contains("Deciduous"))
                                        t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                                }
                                if (temperature <= 7 && Math.random() < .75) {
                                    if (t[x][y].getTypeName().contains("Deciduous"))
                                        t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                                }
                                if (temperature <= 9 && Math.random() < .35) {
                                    if (t[x][y].getTypeName().contains("Deciduous"))
                                        t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                                }
                            }
                        } else {
                            // Band three: ice is certain up to 3, 75% up to 5 and 35% up to 7.
                            // Evergreen is certain up to 7 and 75% up to 9.
                            if (temperature <= 3) {
                                t[x][y].setIcy(true);
                                if (t[x][y].getTypeName().contains("Deciduous"))
                                    t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                            }
                            if (temperature <= 5) {
                                if (Math.random() < .75) {
                                    t[x][y].setIcy(true);
                                }
                                if (t[x][y].getTypeName().contains("Deciduous"))
                                    t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                            }
                            if (temperature <= 7) {
                                if (Math.random() < .35) {
                                    t[x][y].setIcy(true);
                                }
                                if (t[x][y].getTypeName().contains("Deciduous"))
                                    t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                            }
                            if (temperature <= 9 && Math.random() < .75) {
                                if (t[x][y].getTypeName().contains("Deciduous"))
                                    t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                            }
                        }
                    } else {
                        // Band two: ice is certain up to 5, 75% up to 7 and 35% up to 9. Evergreen
                        // is certain up to 9.
                        if (temperature <= 5) {
                            t[x][y].setIcy(true);
                            if (t[x][y].getTypeName().contains("Deciduous"))
                                t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                        }
                        if (temperature <= 7) {
                            if (Math.random() < .75) {
                                t[x][y].setIcy(true);
                            }
                            if (t[x][y].getTypeName().contains("Deciduous"))
                                t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                        }
                        if (temperature <= 9) {
                            if (Math.random() < .35) {
                                t[x][y].setIcy(true);
                            }
                            if (t[x][y].getTypeName().contains("Deciduous"))
                                t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                        }
                    }
                } else {
                    // Band one, the rows nearest an edge: temperature up to 7 always ices, and up
                    // to 9 ices at 75%, with evergreen certain in both. Only level 10, the 100%
                    // setting, escapes.
                    if (temperature <= 7) {
                        t[x][y].setIcy(true);
                        if (t[x][y].getTypeName().contains("Deciduous"))
                            t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));

                    }
                    if (temperature <= 9) {
                        if (Math.random() < .75) {
                            t[x][y].setIcy(true);
                        }
                        if (t[x][y].getTypeName().contains("Deciduous"))
                            t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Evergreen"));
                    }
                }

                double distancefromequator;
                // Distance is measured from the middle row at height/2, row 30 of 60. This runs
                // after the cold bands, so only names still containing Deciduous can become
                // Jungle.
                distancefromequator = Math.abs(y - t[0].length/2.);
                // Within one row of the middle, temperature 5 or more turns every deciduous cell
                // to jungle, and 3 or 4 does so at 65%. For a height of 60, only row 30 qualifies.
                if (distancefromequator < 1.) {
                    if (temperature >= 5) {
                        if (t[x][y].getTypeName().contains("Deciduous"))
                            t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Jungle"));
                    }
                    else if (temperature >= 3 && Math.random() < .65) {
                        if (t[x][y].getTypeName().contains("Deciduous"))
                            t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Jungle"));
                    }
                } else if (distancefromequator < 2.) {
                    // One to two rows out, the thresholds rise by two: 7 or more always, 5 or 6 at
                    // 75%, 3 or 4 at 35%.
                    if (temperature >= 7) {
                        if (t[x][y].getTypeName().contains("Deciduous"))
                            t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Jungle"));
                    }
                    else if (temperature >= 5) {
                        if (Math.random() < .75 && t[x][y].getTypeName().contains("Deciduous"))
                            t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Jungle"));
                    }
                    else if (temperature >= 3 && Math.random() < .35) {
                        if (t[x][y].getTypeName().contains("Deciduous"))
                            t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Jungle"));
                    }
                } else if (distancefromequator < 3.) {
                    // Two to three rows out: 9 or more always, 7 or 8 at 75%, 5 or 6 at 35%.
                    if (temperature >= 9) {
                        if (t[x][y].getTypeName().contains("Deciduous"))
                            t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Jungle"));
                    }
                    else if (temperature >= 7) {
                        if (Math.random() < .75 && t[x][y].getTypeName().contains("Deciduous"))
                            t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Jungle"));
                    }
                    else if (temperature >= 5 && Math.random() < .35) {
                        if (t[x][y].getTypeName().contains("Deciduous"))
                            t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Jungle"));
                    }
                } else if (distancefromequator < 4.) {
                    // Three to four rows out, only 9 or more (at 75%) and 7 or 8 (at 35%) can make
                    // jungle.
                    if (temperature >= 9) {
                        if (Math.random() < .75) {
                            if (t[x][y].getTypeName().contains("Deciduous"))
                                t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Jungle"));
                        }
                    }
                    else if (temperature >= 7 && Math.random() < .35) {
                        if (t[x][y].getTypeName().contains("Deciduous"))
                            t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Jungle"));
                    }
                } else if (distancefromequator < 4.) {
                    if (temperature >= 9 && Math.random() < .35) {
                        if (t[x][y].getTypeName().contains("Deciduous"))
                            t[x][y].setType(t[x][y].getTypeName().replace("Deciduous", "Jungle"));
                    }
                }
            }
        }
    }
    
    /**
     * Picks one random capital per colour on a cell whose getType is neither "Empty" nor "Ocean".
     * It then gives each gray-backed cell that passes the same test the colour of its nearest
     * capital.
     */
    public void assignNations(Terrain[][] t) {
        // With the single colour here, every cell that qualifies becomes blue.
        Color[] colors = {Color.BLUE};
        Point[] capitals = new Point[colors.length];
        for (int i=0; i<capitals.length; i++) {
            capitals[i] = null;
            // The capital search has no attempt limit and repeats until a qualifying cell is
            // drawn.
            while (capitals[i] == null) {
                int x = (int) (Math.random()*t.length);
                int y = (int) (Math.random()*t[0].length);
                if (!"Empty".equals(t[x][y].getType()) && !"Ocean".equals(t[x][y].getType())) {
                    capitals[i] = new Point(x,y);
                }
            }
        }
        for (int x=0; x<t.length; x++) {
            for (int y=0; y<t[x].length; y++) {
                Terrain h = t[x][y];
                if (Color.GRAY.equals(h.getBackgroundColor()) && !"Empty".equals(h.getType()) && !"Ocean".equals(h.getType())) {
                    int mindistance = Integer.MAX_VALUE;
                    int mindistanceindex = 0;
                    for (int i=0; i<capitals.length; i++) {
                        // Distance is the squared Euclidean distance. Its horizontal term is the
                        // smaller of |x - cx| and |x - t.length - cx|, and ties keep the earlier
                        // capital because only a strictly smaller distance replaces it.
                        int distancex = Math.min(Math.abs(x-capitals[i].x), Math.abs(x-t.length-capitals[i].x));
                        int distancey = y-capitals[i].y;
                        int distance = distancex*distancex+distancey*distancey;
                        if (distance < mindistance) {
                            mindistance = distance;
                            mindistanceindex = i;
                        }
                    }
                    h.setBackgroundColor(colors[mindistanceindex]);
                }
            }
        }
    }    

    /**
     * Builds the left pane: orientation and projection choices, a swappable sub-grid for the size
     * inputs, and the pixel-size spinners. It also fills and presets the orientation and
     * projection combos that the button handler reads.
     */
    private GridPane getSizePane() {
    // arrange all your elements in their respective layouts
        GridPane grid = new GridPane();
        grid.setAlignment(Pos.CENTER);
        grid.setHgap(5);
        grid.setVgap(5);
        grid.setPadding(new Insets(5, 5, 5, 5));
        // This TOP_CENTER alignment replaces the CENTER set just above.
        grid.setAlignment(Pos.TOP_CENTER);
        Label titlelabel = new Label("Map Attributes");
        titlelabel.setFont(Font.font("Tahoma", FontWeight.NORMAL, 20));
        grid.add(titlelabel, 0, 0, 2, 1);
        Label orientationLabel = new Label("Hex Orientation:");
        // COLUMNS is listed first and preselected, so the column layout and "Cols " icon names
        // apply unless ROWS is chosen.
        orientationCombo.getItems().addAll(HexOrientation.COLUMNS, HexOrientation.ROWS);
        orientationCombo.setValue(HexOrientation.COLUMNS);
        grid.add(orientationLabel, 0, 1);
        grid.add(orientationCombo, 1, 1);
        GridPane flatgrid = new GridPane();
        GridPane isogrid = new GridPane();
        Label projectionLabel = new Label("Map Projection:");
        // FLAT is preselected. Choosing ICOSAHEDRAL swaps the hexes-wide/high sub-grid for the
        // triangle-size one in the same place, rows 3-4 across two columns.
        projectionCombo.getItems().addAll(MapProjection.FLAT, MapProjection.ICOSAHEDRAL);
        projectionCombo.setValue(MapProjection.FLAT);
        // The listener fires only when the value actually changes. Each call removes the grid on
        // show and adds the other, so one size sub-grid is visible at a time.
        projectionCombo.valueProperty().addListener(new ChangeListener<MapProjection>() {
            @Override
            public void changed(ObservableValue ov, MapProjection old, MapProjection newp) {
                if (newp == MapProjection.FLAT) {
                    grid.getChildren().remove(isogrid);
                    grid.add(flatgrid, 0, 3, 2, 2);
                }
                else {
                    grid.getChildren().remove(flatgrid);
                    grid.add(isogrid, 0, 3, 2, 2);
                }
            }
            
        });
        grid.add(projectionLabel, 0, 2);
        grid.add(projectionCombo, 1, 2);
        flatgrid.setAlignment(Pos.CENTER);
        flatgrid.setHgap(10);
        flatgrid.setVgap(10);
        flatgrid.setPadding(new Insets(10, 10, 10, 10));
        Label wideLabel = new Label("Hexes Wide:");
        flatgrid.add(wideLabel, 0, 0);
        flatgrid.add(hexesWideSpinner, 1, 0);
        Label highLabel = new Label("Hexes High:");
        flatgrid.add(highLabel, 0, 1);
        flatgrid.add(hexesHighSpinner, 1, 1);
        isogrid.setAlignment(Pos.CENTER);
        isogrid.setHgap(10);
        isogrid.setVgap(10);
        isogrid.setPadding(new Insets(10, 10, 10, 10));
        Label tsLabel = new Label("Triangle Side Size:");
        isogrid.add(tsLabel, 0, 0);
        isogrid.add(triangleSizeSpinner, 1, 0);
        Label tshLabel = new Label("(Number of hexes on one edge of each\ntriangle in the icosahedral map.)");
        isogrid.add(tshLabel, 0, 1, 2, 1);
        // flatgrid is shown first to match the FLAT preset.
        grid.add(flatgrid, 0, 3, 2, 2);
        
        // The pixel sizes sit at rows 5 and 6, below the swappable rows 3-4.
        Label widthLabel = new Label("Hex Width (pixels):");
        grid.add(widthLabel, 0, 5);
        grid.add(hexWidthSpinner, 1, 5);
        Label heightLabel = new Label("Hex Height (pixels):");
        grid.add(heightLabel, 0, 6);
        grid.add(hexHeightSpinner, 1, 6);
        
        return grid;
    }
    
    /**
     * Adds one labelled percentage row: the combo gets the fixed list of percentages and the
     * preset value, with a "%" label in column 2.
     */
    private void addWorldPaneRow(GridPane grid, String labelText, ComboBox<Integer> combo, int row, Integer preset) {
        // Generation divides these values by ten with integer division, so 5 becomes 0 and 45
        // becomes 4.
        Integer[] percents = {0,5,10,15,20,25,30,35,40,45,50,55,60,65,70,75,80,90,95,100};
        combo.getItems().addAll(percents);
        combo.setValue(preset);
        Label lfLabel = new Label(labelText);
        grid.add(lfLabel, 0, row);
        grid.add(combo, 1, row);
        Label percentLabel = new Label("%");
        grid.add(percentLabel, 2, row);
    }

    /**
     * Builds the right pane: the one-terrain or generate choice, the terrain-name combo, the
     * world-or-region choice, the four percentage rows and the icon style. It sets every default
     * the handler relies on.
     */
    private GridPane getTerrainPane() {
    // arrange all your elements in their respective layouts
        GridPane grid = new GridPane();
        grid.setAlignment(Pos.CENTER);
        grid.setHgap(5);
        grid.setVgap(5);
        grid.setPadding(new Insets(5, 5, 5, 5));
        grid.setAlignment(Pos.TOP_CENTER);
        
        // Grouping the two radio buttons means choosing either one deselects the other.
        ToggleGroup tggroup = new ToggleGroup();
        
        Text scenetitle = new Text("Terrain Generation");
        scenetitle.setFont(Font.font("Tahoma", FontWeight.NORMAL, 20));
        grid.add(scenetitle, 0, 0, 2, 1);
        grid.add(oneTerrainButton, 0, 1, 2, 1);
        oneTerrainButton.setToggleGroup(tggroup);
        GridPane innergrid = new GridPane();
        innergrid.setAlignment(Pos.CENTER);
        innergrid.setHgap(3);
        innergrid.setVgap(3);
        innergrid.setPadding(new Insets(3, 3, 3, 3));
        // "Farmland" is preselected for the one-terrain fill, and its name is passed straight to
        // new Terrain.
        terrainCombo.getSelectionModel().select("Farmland");
        innergrid.add(terrainCombo, 0, 0);
        grid.add(innergrid, 0, 2, 2, 1);
        genTerrainButton.setToggleGroup(tggroup);
        grid.add(genTerrainButton, 0, 3, 2, 1);
        // Generate is the default, so the random pipeline runs unless the user switches to one
        // terrain.
        genTerrainButton.setSelected(true);
        GridPane innergrid2 = new GridPane();
        innergrid2.setAlignment(Pos.CENTER);
        innergrid2.setHgap(5);
        innergrid2.setVgap(5);
        innergrid2.setPadding(new Insets(3, 3, 3, 3));
        innergrid2.add(isRegionButton, 0, 0, 2, 1);
        innergrid2.add(isFullWorldButton, 0, 1, 2, 1);
        ToggleGroup wrgroup = new ToggleGroup();
        isRegionButton.setToggleGroup(wrgroup);
        isFullWorldButton.setToggleGroup(wrgroup);
        isFullWorldButton.setSelected(true);
        // Defaults are land 30, mountains 40, vegetation 50 and temperature 70, giving levels 3,
        // 4, 5 and 7 after division by ten.
        addWorldPaneRow(innergrid2,"Land Frequency", landFrequencyCombo, 2, 30);
        addWorldPaneRow(innergrid2,"Mountain Frequency", mountainFrequencyCombo, 3, 40);
        addWorldPaneRow(innergrid2,"Vegetation Frequency", vegetationFrequencyCombo, 4, 50);
        addWorldPaneRow(innergrid2,"Temperature", temperatureCombo, 5, 70);
        Label terrainstylelabel = new Label("Terrain Style:");
        innergrid2.add(terrainstylelabel, 0, 6);
        // Isometric is preselected, so generated maps get ISO names unless Classic is chosen.
        terrainStyleCombo.getSelectionModel().select(TerrainStyle.Isometric);
        innergrid2.add(terrainStyleCombo, 1, 6);
        grid.add(innergrid2, 0, 4, 2, 6);

        return grid;
    }

    /**
     * @return the primaryStage
     */
    public Stage getPrimaryStage() {
        // Null until start has run.
        return primaryStage;
    }
}
