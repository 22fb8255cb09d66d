/*
 * Builds the context menu shown on a right click over the map, and each item handler keeps the
 * original mouse event so it can turn the click's scene coordinates into a terrain cell or model
 * point when the item fires. Items either change terrain flags in place, open a dialog, or hand
 * the work to MapLogic; the nation, road and hex crawl actions collect their edits in an
 * UndoActionGroup that is pushed to the controller's undo handler. The underlay colour action
 * snapshots the trace image at the map's display size, samples it for pixels equal to the clicked
 * colour, merges overlapping sample squares into polygons and adds them as map shapes. Some items
 * appear only at the world, continent and kingdom view levels.
 */
package com.obvibex.ographer.ui.gesture;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.information.Information;
import com.obvibex.ographer.information.Nation;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapLogic;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.widget.StyledDialog;
import com.obvibex.ographer.undo.Point;
import com.obvibex.ographer.undo.PointInt;
import com.obvibex.ographer.undo.UndoActionGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;
import javafx.scene.transform.Scale;
import javafx.util.Pair;

/**
 * Stateless holder of static helpers; every call to createRightClickMenu builds a new menu, and
 * the handlers share nothing but the arguments they capture.
 */
public class RightClickMenu {

    /**
     * Makes a new ContextMenu for one click. Each handler closes over t, mapUI and worldographer,
     * so the click position is converted to map coordinates only when an item is chosen, using the
     * map state at that moment. The GM-only toggles, nation and coastline items are always added;
     * the hex crawl submenu, road and terrain info items are added only at world, continent or
     * kingdom level.
     */
    public static ContextMenu createRightClickMenu(MouseEvent t, MapUI mapUI, Worldographer worldographer) {
        ContextMenu cm = new ContextMenu();

        //Hex crawl details submenu
        Menu genHexCrawlLocation = new Menu("Generate Random Hex Crawl Details");
        // The three hex crawl entries differ only in the level string they pass to
        // genHexCrawlHelper: "Minor", "Medium" or "Major".
        MenuItem minorGenHexCrawlLocation = new MenuItem("Minor");
        genHexCrawlLocation.getItems().add(minorGenHexCrawlLocation);
        minorGenHexCrawlLocation.setOnAction(event -> {
            String locLevel = "Minor";
            genHexCrawlHelper(t, mapUI, worldographer, locLevel);
        });

        MenuItem mediumGenHexCrawlLocation = new MenuItem("Medium");
        genHexCrawlLocation.getItems().add(mediumGenHexCrawlLocation);
        mediumGenHexCrawlLocation.setOnAction(event -> {
            String locLevel = "Medium";
            genHexCrawlHelper(t, mapUI, worldographer, locLevel);
        });

        MenuItem majorGenHexCrawlLocation = new MenuItem("Major");
        genHexCrawlLocation.getItems().add(majorGenHexCrawlLocation);
        majorGenHexCrawlLocation.setOnAction(event -> {
            String locLevel = "Major";
            genHexCrawlHelper(t, mapUI, worldographer, locLevel);
        });

        MenuItem genCoastItem = new MenuItem("Generate Coastline Here");
        genCoastItem.setOnAction(event -> {
            worldographer.generateCoastlineForTile(t);
        });

        MenuItem genEmpireItem = new MenuItem("Generate Nation/Empire Here");
        genEmpireItem.setOnAction(event -> {
            List<Information> nations = new ArrayList<>();
            // getNations fills the empty list from the map's information; the same list and its
            // order are used again after generation to work out the chosen nation's position.
            worldographer.getNations(mapUI.getMapData().getInformation(), nations);

            Dialog<ButtonType> d = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Generate Nations/Empires");
            d.setHeaderText("Choose the following options:");

            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(10, 10, 10, 10));
            grid.add(new javafx.scene.control.Label("Select the nation/empire to place:"), 0, 0);

            ComboBox<Object> nationCombo = new ComboBox<>(FXCollections.observableArrayList(nations));
            // Preselects the first nation so OK can be pressed without picking one.
            nationCombo.getSelectionModel().select(0);
            grid.add(nationCombo, 1, 0);
            grid.add(new javafx.scene.control.Label("Size limit (#settlements):"), 0, 1);
            // Settlement limit: at least 3, at most 10000, starting at 25.
            Spinner<Integer> sizeSpinner = new Spinner<>(3, 10000, 25);
            sizeSpinner.setEditable(true);
            grid.add(sizeSpinner, 1, 1);

            grid.add(new Label("Border Color:"), 0, 2);
            ColorPicker colorpicker = new ColorPicker(Color.DARKRED);
            grid.add(colorpicker, 1, 2);

            grid.add(new Label("Distance Between Towns/Forts/Etc. :"), 0, 3);
            // Starts from the saved preference empireFeatureDistances, or 3 when none is stored;
            // the spinner keeps the value between 2 and 10. The value chosen here is not written
            // back to the preferences.
            Spinner<Integer> distanceBetweenFeaturesSpinner = new Spinner<>(2, 10, UserPrefs.PREFS.getInt("empireFeatureDistances", 3));
            distanceBetweenFeaturesSpinner.setEditable(true);
            grid.add(distanceBetweenFeaturesSpinner, 1, 3);

            grid.add(new Label("Fill with translucency?"), 0, 4);
            CheckBox fillcheckbox = new CheckBox();
            grid.add(fillcheckbox, 1, 4);

            d.getDialogPane().setContent(grid);
            ButtonType yes = new ButtonType("OK");
            ButtonType cancel = new ButtonType("Cancel");
            d.getDialogPane().getButtonTypes().addAll(yes, cancel);

            // showAndWait blocks until the dialog closes, and only the OK button leads to any map
            // change; Cancel or closing the window does nothing.
            Optional<ButtonType> result = d.showAndWait();

            if (result.isPresent() && (result.get() == yes)) {
                UndoActionGroup uag = new UndoActionGroup();
                // terraintype stays 0 unless cell [0][0] or cell [5][5] has a type name containing
                // "ISO ", which sets it to 1; the flag is passed on to createNation.
                int terraintype = 0;
                Terrain[][] terrain = mapUI.getMapData().getTerrain(mapUI.viewLevel);
                Map<Point, Terrain> allEmpiresTerrain = new HashMap<>();
                List<Polygon> empirepolygons = new ArrayList<>();
                Color empirecolor = colorpicker.getValue();
                Map<Point, Terrain> empireTerrain = new HashMap<>();
                Set<Feature> empireFeatures = new HashSet<>();
                // Scene coordinates of the click become terrain grid coordinates; they are
                // truncated to int when handed to createNation.
                Point2D terrainclickedcoord = mapUI.getTerrainFromScenePt(t.getX(), t.getY());

                if (terrain != null && (terrain[0][0].getTypeName().contains("ISO ") || terrain[5][5].getTypeName().contains("ISO "))) {
                    terraintype = 1;
                }

                // Collects the location of every existing feature at the current view level,
                // truncated to whole numbers, so a feature at (12.7, 4.2) is stored as (12, 4);
                // features in the same truncated cell collapse into one Pair because the set
                // compares by value.
                Set<Pair<Integer, Integer>> featureLocations = new HashSet<>();
                for (Feature f : mapUI.getMapData().getFeatures()) {
                    Point2D loc = f.getLocation(mapUI.viewLevel);
                    featureLocations.add(new Pair<>((int) loc.getX(), (int) loc.getY()));
                }

                // The empty maps, list and set built above go into createNation and are then
                // handed to createNationPostActions, so both calls work on the same collections
                // and the same undo group.
                MapLogic.createNation(null,
                        mapUI.viewLevel, mapUI.getMapData(), uag, terrain, featureLocations, terraintype, 0, 1,
                        allEmpiresTerrain, empirepolygons, colorpicker.getValue(), empireTerrain, empireFeatures,
                        (int) terrainclickedcoord.getX(), (int) terrainclickedcoord.getY(),
                        (Nation) nationCombo.getSelectionModel().getSelectedItem(), mapUI.getMapData().getMapLayer("Features"), mapUI.getMapData().getNotes(),
                        sizeSpinner.getValue(), true, distanceBetweenFeaturesSpinner.getValue());

                // Borders are kept on their own layer; when the map has none yet, a new one is
                // placed directly before the Features layer so borders draw beneath features. If
                // no Features layer exists, the new layer is not inserted into the list but is
                // still passed on.
                MapLayer borderslayer = mapUI.getMapData().getMapLayer("Borders");
                if (borderslayer == null) {
                    borderslayer = new MapLayer("Borders"); //to go under Features Layer
                    List<MapLayer> layers = mapUI.getMapData().getMapLayers();
                    for (int i = 0; i < layers.size(); i++) {
                        if (layers.get(i).getName().equals("Features")) {
                            // Inserting at i pushes Features to i + 1, so the break is needed;
                            // otherwise the loop would meet Features again and keep inserting.
                            layers.add(i, borderslayer);
                            break;
                        }
                    }
                }

                // The nation number is its one-based position in the list, so picking the third
                // nation passes 3; the view level here comes from the static
                // Worldographer.getMapUI() rather than the mapUI argument.
                MapLogic.createNationPostActions(nations, mapUI.getMapData(),
                        uag, nations.indexOf((Nation) nationCombo.getSelectionModel().getSelectedItem()) + 1, allEmpiresTerrain,
                        empirepolygons, empirecolor, Worldographer.getMapUI().getViewLevel(), empireTerrain, empireFeatures, borderslayer, fillcheckbox.isSelected());

                // Pushed only after both generation steps, so a single undo removes the whole
                // nation, borders included.
                mapUI.getController().getUndoRedoHandler().push(uag);
                mapUI.draw();
            }
        });

        MenuItem generateRoadFromThisFeature = new MenuItem("Generate Road From Feature Here To Nearest Settlement");
        // Looks for a feature whose location, converted from model coordinates to a terrain cell,
        // equals the clicked cell. The first match gets a road and ends the loop; if nothing
        // matches, the handler does nothing.
        generateRoadFromThisFeature.setOnAction(event -> {
            //First we need to find the Feature that this RMC is associated with (if present)
            Feature found = null;

            Point2D clickLocation = mapUI.getTerrainFromScenePt(t.getX(), t.getY());
            for (Feature f : mapUI.getMapData().getFeatures()) {
                Point2D modelPt = f.getLocation(mapUI.viewLevel);
                PointInt fLocation = mapUI.getTerrainFromModelPt(modelPt.getX(), modelPt.getY());

                if (fLocation.getX() == clickLocation.getX()
                        && fLocation.getY() == clickLocation.getY()) {
                    found = f;

                    //Then generate a road from this feature to the nearest settlement
                    UndoActionGroup uag = new UndoActionGroup();
                    // Road colour is a dark grey with each channel at 0.1; the edits land in the
                    // new undo group.
                    MapLogic.generateRegionRoads(null, worldographer, mapUI, uag, found, true, true, true, false, Color.color(.1, .1, .1));

                    //Permit undo
                    mapUI.getController().getUndoRedoHandler().push(uag);

                    mapUI.draw();


                    break;
                }
            }
        });

        // Sets the GM-only flag on every terrain cell at the current view level, then flips the
        // clicked cell.
        MenuItem gmOnlyAllItem = new MenuItem("Set All Terrain GM Only Except This");
        gmOnlyAllItem.setOnAction(event -> {
            Point2D terrainclickedcoord = mapUI.getTerrainFromScenePt(t.getX(), t.getY());
            Terrain[][] terrain = mapUI.getMapData().getTerrain(mapUI.viewLevel);
            for (Terrain[] terrains : terrain) {
                for (Terrain value : terrains) {
                    value.setGmOnly(true);
                }
            }
            // The clicked cell was just set to true by the loop, so negating it always leaves that
            // cell false, which makes it the only visible one.
            terrain[(int) terrainclickedcoord.getX()][(int) terrainclickedcoord.getY()].setGmOnly(!terrain[(int) terrainclickedcoord.getX()][(int) terrainclickedcoord.getY()].isGmOnly());
            mapUI.draw();
        });

        MenuItem gmOnlyOffItem = new MenuItem("Turn Off GM Only on All Terrain");
        // Clears the GM-only flag on every terrain cell at the current view level; no undo group
        // is recorded.
        gmOnlyOffItem.setOnAction(event -> {
            Terrain[][] terrain = mapUI.getMapData().getTerrain(mapUI.viewLevel);
            for (Terrain[] terrains : terrain) {
                for (Terrain value : terrains) {
                    value.setGmOnly(false);
                }
            }
           mapUI.draw();
        });

        MenuItem gmOnlyItem = new MenuItem("Toggle GM Only This Location");
        gmOnlyItem.setOnAction(event -> {
            Point2D terrainclickedcoord = mapUI.getTerrainFromScenePt(t.getX(), t.getY());
            Terrain[][] terrain = mapUI.getMapData().getTerrain(mapUI.viewLevel);
            // Flips the flag on the clicked cell only, leaving every other cell as it was.
            terrain[(int) terrainclickedcoord.getX()][(int) terrainclickedcoord.getY()].setGmOnly(!terrain[(int) terrainclickedcoord.getX()][(int) terrainclickedcoord.getY()].isGmOnly());
            mapUI.draw();
        });

        // Turns every area of the underlay image that matches the colour under the cursor into
        // coastline shapes.
        MenuItem convertUnderlayColorItem = new MenuItem("Convert Underlay Color");
        convertUnderlayColorItem.setOnAction(event -> {
            MapData mapData = mapUI.getMapData();
            Image image = mapData.getTrace().getImage();

            ImageView iv1 = new ImageView();
            iv1.setImage(image);

            ImageView iv2 = new ImageView();
            iv2.setImage(image);

            // Display size of the underlay. In the default case the width takes three quarters of
            // traceWidth × tileWidth × 100 plus half a tile; for a trace width of 10 and a tile
            // width of 1 that gives 10 × 1 × 100 × 0.75 + 0.5 = 750.5, truncated to 750, and a
            // height of 10 gives 1000.
            int imagedisplaywidth = (int) (mapData.getTrace().getWidth() * mapData.getTileWidth() * 100.0 * 3.0 / 4.0 + mapData.getTileWidth() / 2.0);
            int imagedisplayheight = (int) (mapData.getTrace().getHeight() * mapData.getTileHeight() * 100.0 + mapData.getTileHeight() / 2.0);

            // With ROWS orientation the three-quarter factor moves from the width to the height.
            if (mapData.getTileOrientation() == HexOrientation.ROWS) {
                imagedisplaywidth = (int) (mapData.getTrace().getWidth() * mapData.getTileWidth() * 100.0 + mapData.getTileWidth() / 2.0);
                imagedisplayheight = (int) (mapData.getTrace().getHeight() * mapData.getTileHeight() * 100.0 * 3.0 / 4.0 + mapData.getTileHeight() / 2.0);
            }

            WritableImage wimg = new WritableImage(imagedisplaywidth, imagedisplayheight);
            SnapshotParameters ssparams = new SnapshotParameters();
            // Scales the image from its own pixel size to the display size, so a 1500-pixel-wide
            // image shown 750 wide is scaled by 0.5 on x.
            ssparams.setTransform(new Scale(imagedisplaywidth / image.getWidth(), imagedisplayheight / image.getHeight()));
            iv2.snapshot(ssparams, wimg);

            UndoActionGroup uag = new UndoActionGroup();
            // The click's x and y are read directly as pixel coordinates in the snapshot.
            Color colorToMatch = wimg.getPixelReader().getColor((int) t.getX(), (int) t.getY());
            System.out.println(colorToMatch);

            List<Shape> largePolygons = new ArrayList<>();
            // One small square for each sampled pixel that exactly equals the clicked colour.
            List<Shape> polygons = checkColorMatchFullImage(wimg, colorToMatch);
            System.out.println("polys:" + polygons.size());

            // Repeats full passes over the list. Each pass finds the first pair of shapes that
            // intersect, unions them, and restarts, because removing and inserting changes the
            // indexes. The loop ends after a pass that finds no overlap.
            boolean hadoverlap = true;
            List<Shape> toremove = new ArrayList<>();
            Shape s = null;
            while (hadoverlap) {
                hadoverlap = false;
                for (int i = 0; i < polygons.size(); i++) {
                    Shape p1 = polygons.get(i);

                    for (int j = i + 1; j < polygons.size(); j++) {
                        Shape p2 = polygons.get(j);
                        //check for overlapping polys
                        s = Shape.intersect(p1, p2);
                        // Shape.intersect returns a Path; an empty element list means the two
                        // shapes do not overlap.
                        if (s != null && ((Path) s).getElements().size() > 0) {
                            //if so, merge into one and keep track of which to remove
                            s = Shape.union(p1, p2);
                            hadoverlap = true;
                            toremove.add(p1);
                            toremove.add(p2);
                            System.out.println("overlapped:" + polygons.size());
                            break;
                        }
                    }
                    if (hadoverlap) {
                        //Abandon trying to run the rest of the logic as it's using indexes.
                        //This code will be rerun until there are no more overlaps
                        break;
                    }
                }
                if (hadoverlap) {
                    //remove all overlapped polys
                    polygons.removeAll(toremove);
                    //create Polygon from merged overlaps
                    Polygon polygon = new Polygon();
                    // Rebuilds a Polygon from the union path by copying the coordinates of each
                    // MoveTo and LineTo in order; other element types, such as ClosePath, add no
                    // points.
                    Path p = (Path) s;
                    for (int i = 0; i < p.getElements().size(); i++) {
                        PathElement pe = p.getElements().get(i);
                        if (pe instanceof LineTo) { //LineTo and MoveTo both extend PathElement
                            polygon.getPoints().add(((LineTo) pe).getX());
                            polygon.getPoints().add(((LineTo) pe).getY());
                        } else if (pe instanceof MoveTo) {
                            polygon.getPoints().add(((MoveTo) pe).getX());
                            polygon.getPoints().add(((MoveTo) pe).getY());
                        }
                    }
                    // More than 100 coordinates means more than 50 vertices; such polygons go to
                    // largePolygons and take no further part in overlap checks, while polygons
                    // with no points are dropped.
                    if (polygon.getPoints().size() > 100) {
                        //don't check large polys later
                        largePolygons.add(polygon);
                    } else if (polygon.getPoints().size() > 0) {
                        polygons.add(0, polygon);//inserting at 0 puts at the front for earlier overlap checks
                    }
                }
            }
            // Large polygons rejoin the list only after merging has finished.
            polygons.addAll(largePolygons);
            for (Shape polygon : polygons) {
                // The cast holds because both the sample squares and the merged results are
                // Polygon instances.
                Polygon poly = (Polygon) polygon;
                // Even indexes are x and odd are y; each is multiplied by 300 and divided by the
                // tile width or height, so x = 150 with a tile width of 50 becomes 150 × 300 / 50
                // = 900.
                for (int i = 0; i < poly.getPoints().size(); i++) {
                    //convert points to model coords:
                         poly.getPoints().set(i,
                                poly.getPoints().get(i)
                                        * 300.0
                                        / (i % 2 == 0 ? mapData.getTileWidth() : mapData.getTileHeight()));
                }
                polygon.setFill(Color.BLUE);

                MapLayer ml = mapUI.getMapData().getMapLayer("Above Terrain");
                // Each polygon becomes a coastline shape on the "Above Terrain" layer, created at
                // world level.
                MapShape ms = new MapShape(ViewLevel.WORLD, mapUI.viewLevel, polygon, MapShape.CreationType.BASIC,
                        MapShape.StrokeType.SIMPLE, false, "coastline", 0, 0, 0, 0, true, true, true, true, ml);
                mapUI.getMapData().getShapes().add(ms);
                System.out.println("added shape:" + polygon);
                mapUI.draw();
            }


        });

        // Stays null unless the view level is world, continent or kingdom.
        MenuItem infoItem = null; //only add for some level views
        cm.getItems().addAll(gmOnlyItem, gmOnlyAllItem, gmOnlyOffItem, genEmpireItem, genCoastItem);

        if (mapUI.getViewLevel() == ViewLevel.WORLD ||
                mapUI.getViewLevel() == ViewLevel.CONTINENT ||
                mapUI.getViewLevel() == ViewLevel.KINGDOM) {
            infoItem = new MenuItem("Terrain Info");
            infoItem.setOnAction(event -> {
                Point2D terrainclickedcoord = mapUI.getTerrainFromScenePt(t.getX(), t.getY());
                Terrain[][] terrain = mapUI.getMapData().getTerrain(mapUI.viewLevel);
                // The clicked cell is read at the current view level; its values are shown but not
                // edited in this dialog.
                Terrain ter = terrain[(int) terrainclickedcoord.getX()][(int) terrainclickedcoord.getY()];

                Dialog<ButtonType> d = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Terrain Info");
                d.setHeaderText("Terrain Info " + mapUI.getViewLevel() + " Level: " + terrainclickedcoord.getX() + "," + terrainclickedcoord.getY());

                GridPane grid = new GridPane();
                grid.setHgap(3);
                grid.setVgap(3);
                grid.setPadding(new Insets(3, 3, 3, 3));
                grid.add(new Label("Elevation:"), 0, 0);
                grid.add(new Label(ter.getElevation() + ""), 1, 0);
                grid.add(new Label("Animals:"), 0, 1);
                // The resources array is read by position, 0 to 6, in the order of the labels
                // Animals, Brick, Crops, Gems, Lumber, Metals and Rock, laid out two per row.
                grid.add(new Label(ter.getExtraInfo().getResources()[0] + ""), 1, 1);
                grid.add(new Label("Brick:"), 2, 1);
                grid.add(new Label(ter.getExtraInfo().getResources()[1] + ""), 3, 1);
                grid.add(new Label("Crops:"), 0, 2);
                grid.add(new Label(ter.getExtraInfo().getResources()[2] + ""), 1, 2);
                grid.add(new Label("Gems:"), 2, 2);
                grid.add(new Label(ter.getExtraInfo().getResources()[3] + ""), 3, 2);
                grid.add(new Label("Lumber:"), 0, 3);
                grid.add(new Label(ter.getExtraInfo().getResources()[4] + ""), 1, 3);
                grid.add(new Label("Metals:"), 2, 3);
                grid.add(new Label(ter.getExtraInfo().getResources()[5] + ""), 3, 3);
                grid.add(new Label("Rock:"), 0, 4);
                grid.add(new Label(ter.getExtraInfo().getResources()[6] + ""), 1, 4);
                grid.add(new Label("To edit: Select terrain and use the controls\nat the bottom of the terrain drawer."), 0, 5, 4, 1);

                d.getDialogPane().setContent(grid);
                ButtonType cancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
                d.getDialogPane().getButtonTypes().addAll(cancel);
                // show() returns at once, unlike showAndWait, so the redraw below runs while the
                // dialog is still open.
                d.show();

                mapUI.draw();
            });

            cm.getItems().add(genHexCrawlLocation);
            cm.getItems().add(generateRoadFromThisFeature);
            cm.getItems().add(infoItem);
        }

        return cm;
    }

    /**
     * Hands MapLogic both the terrain cell under the click and the click's model point, then
     * pushes the undo group only if generation recorded at least one action, so no empty undo step
     * appears.
     */
    private static void genHexCrawlHelper(MouseEvent t, MapUI mapUI, Worldographer worldographer, String locLevel) {
        Point2D terrainclickedcoord = mapUI.getTerrainFromScenePt(t.getX(), t.getY());
        Terrain[][] terrain = mapUI.getMapData().getTerrain(mapUI.viewLevel);
        Terrain ter = terrain[(int) terrainclickedcoord.getX()][(int) terrainclickedcoord.getY()];
        Point2D modelPt = mapUI.getModelCoordsFromScreenPt(t.getX(), t.getY());

        UndoActionGroup uag = new UndoActionGroup();
        MapLogic.getHexCrawlLocation(modelPt, ter, mapUI.getMapData(),
                mapUI.viewLevel, worldographer, locLevel, uag, true);
        if (uag.getActions().size() > 0) {
            mapUI.getController().getUndoRedoHandler().push(uag);
        }
    }

    //Samples every third pixel and adds a small square for each exact color match
    private static List<Shape> checkColorMatchFullImage(WritableImage wimg, Color colorToMatch) {
        // Samples start at 1 and step by 3 (1, 4, 7, ...), and each square reaches 2 on each side,
        // so neighbouring samples overlap: the squares at 1 and 4 span -1 to 3 and 2 to 6, sharing
        // 2 to 3. This overlap is what lets the merge loop join neighbours into one polygon.
        // Matching uses exact Color equality.
        List<Shape> polys = new ArrayList<>();

        for (int i = 1; i < wimg.getWidth(); i+=3) {
            for (int j = 1; j < wimg.getHeight(); j+=3) {
                //get color at pixel
                Color c = wimg.getPixelReader().getColor(i, j);
                if (c.equals(colorToMatch)) {
                    Polygon p = new Polygon();
                    p.getPoints().add(i -  2.0);
                    p.getPoints().add(j - 2.0);
                    p.getPoints().add(i + 2.0);
                    p.getPoints().add(j - 2.0);
                    p.getPoints().add(i + 2.0);
                    p.getPoints().add(j + 2.0);
                    p.getPoints().add(i - 2.0);
                    p.getPoints().add(j + 2.0);
                    p.setFill(Color.RED);
                    polys.add(p);
                    System.out.println("added");
                }
            }
        }
        return polys;
    }

    /**
     * Flood fill over vertical runs: it marks the start pixel, scans up and then down the same
     * column while pixels match and are unvisited, and records each new pixel. It then recurses
     * into the columns to the left and right of every recorded pixel. The result builds up in
     * colorMatchArray.
     */
    private static void checkColorMatch(WritableImage wimg, Color colorToMatch, boolean[][] colorMatchArray, int xcount, int ycount) {
        // Columns outside the array end the call at once, and that is how the recursion stops at
        // the left and right edges.
        if (xcount < 0) {
            return;
        }
        if (xcount > colorMatchArray.length - 1) {
            return;
        }
        if (!colorMatchArray[xcount][ycount]) {
            colorMatchArray[xcount][ycount] = true;
        }

        List<Point2D> newPts = new ArrayList<>();
        //Axis 1 up
        int startycount = ycount;
        // Walks upward from just above the start and stops at the first pixel that fails the match
        // or was already visited; the downward scan below works the same way, toward the last row.
        for (ycount = ycount - 1; ycount >= 0; ycount--) {
            //get color at pixel
            Color c = wimg.getPixelReader().getColor(xcount, ycount);

            if (checkColorMatchOnePixel(wimg, colorToMatch, colorMatchArray, xcount, ycount, c)) {
                if (colorMatchArray[xcount][ycount]) {
                    //already visited, can exit
                    break;
                }
                newPts.add(new Point2D(xcount, ycount));
                colorMatchArray[xcount][ycount] = true;
            } else {
                //not a colormatch, can exit
                break;
            }
        }
        //Axis 1 down:
        for (ycount = startycount + 1; ycount < colorMatchArray[0].length; ycount++) {
            //get color at pixel
            Color c = wimg.getPixelReader().getColor(xcount, ycount);

            if (checkColorMatchOnePixel(wimg, colorToMatch, colorMatchArray, xcount, ycount, c)) {
                if (colorMatchArray[xcount][ycount]) {
                    //already visited, can exit
                    break;
                }
                newPts.add(new Point2D(xcount, ycount));
                colorMatchArray[xcount][ycount] = true;
            } else {
                //not a colormatch, can exit
                break;
            }
        }

        // Only pixels added in this call start new column scans, and the visited flags keep a
        // pixel from being scanned twice.
        for (Point2D pt : newPts) {
            checkColorMatch(wimg, colorToMatch, colorMatchArray, (int) pt.getX() + 1, (int) pt.getY());
            checkColorMatch(wimg, colorToMatch, colorMatchArray, (int) pt.getX() - 1, (int) pt.getY());
        }
    }

    /**
     * A channel matches only when it lies strictly between 0.99 and 1.01 times the target's value;
     * for a target red of 0.5 that is the open range 0.495 to 0.505. All three channels must
     * match, and only c and colorToMatch are read.
     */
    private static boolean checkColorMatchOnePixel(WritableImage wimg, Color colorToMatch, boolean[][] colorMatchArray, int xcount, int ycount, Color c) {
        if (c.getRed() > colorToMatch.getRed() * .99 && c.getRed() < colorToMatch.getRed() * 1.01 &&
                c.getGreen() > colorToMatch.getGreen() * .99 && c.getGreen() < colorToMatch.getGreen() * 1.01 &&
                c.getBlue() > colorToMatch.getBlue() * .99 && c.getBlue() < colorToMatch.getBlue() * 1.01) {
            //matches!
            return true;
        }
        return false;
    }

}
