/*
 * Handles keyboard input for the map editor through one static method, acting only when the
 * event's target is the Scene itself or a TabPane. Two Ctrl+Shift shortcuts edit the stored
 * preferences and work even with no map open; every later branch needs a MapUI and returns early
 * without one. Arrow keys and digit text scroll the view or move and rotate the selected features
 * and labels. Arrow-key moves push undo entries. Other branches fit the whole map on screen, zoom
 * around the canvas centre, or, under the platform shortcut modifier, change the selection and run
 * bulk rewrites of the map's shape list. The branches are independent if-statements tested in
 * order, so one key press can satisfy more than one of them.
 */
package com.obvibex.ographer.ui.gesture;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.io.FileSaveLoad;
import com.obvibex.ographer.map.LocationAndScale;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.PointUtility;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.dialog.StandardDialog;
import com.obvibex.ographer.undo.UndoAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineJoin;

/**
 * Stateless holder for the key handler; it keeps no fields, and all state it touches lives in the
 * MapUI, its map data and the toolbox controls reachable from the main window object.
 */
public class KeyPress {
    /**
     * wg is used in the first two branches, before mapUI is checked, so wg must not be null. mapUI
     * may be null. Its selection, scroll bars, canvas and map data are read and changed in place.
     */
    public static void handleKeyPress (KeyEvent event, MapUI mapUI, Worldographer wg) {
        // Key presses whose target is any other node, such as a focused text field or spinner,
        // fall outside this test, and the handler does nothing for them.
        if ((event.getTarget() instanceof javafx.scene.Scene) || (event.getTarget() instanceof TabPane)) {
            if (event.getCode() == KeyCode.U && event.isControlDown() && event.isShiftDown()) {
                // Nothing is changed unless the yes/no dialog returns true.
                boolean confirm = StandardDialog.showYesNoDialog(wg.getPrimaryStage(), "Remove License Keys?",
                        "Remove License Keys?",
                        "Are you sure you wish to remove your license keys?",
                        "Yes","No");

                if(confirm) {
                    // The stored key is overwritten with an empty string rather than the entry
                    // being removed. The message below tells the user that a restart is needed
                    // before the change is seen.
                    Preferences prefs = Preferences.userRoot().node("com/obvibex/worldographer2025");
                    prefs.put("lik2025", "");
                    // Preferences may be written to the backing store lazily, so the change is
                    // flushed at once rather than left until later.
                    FileSaveLoad.flushPrefs();
                    StandardDialog.showDialog(wg.getPrimaryStage(), "Licenses Removed",
                            "Licenses Removed",
                            "The licenses have been removed." + "\n\nRestart Worldographer for the change to take effect.", null, null);
                }

            }
            // Ctrl+Shift+R also runs without a map. A later Shortcut+Shift+R branch uses the same
            // letter but does not run while Ctrl is held.
            if (event.getCode() == KeyCode.R && event.isControlDown() && event.isShiftDown()) {
                boolean confirm = StandardDialog.showYesNoDialog(wg.getPrimaryStage(), "Remove Stored Settings",
                        "Remove Stored Settings",
                        "Are you sure you wish to reset all your settings to the defaults?",
                        "Yes","No");

                if(confirm) {
                    // clear() and the flush can fail when the preference store cannot be written.
                    // Any exception here lands in the catch block, which shows the manual-removal
                    // advice instead of the success message.
                    try {
                        Preferences prefs = Preferences.userRoot().node("com/obvibex/worldographer2025");
                        // The licence key is read before clear() and written back after it, so a
                        // settings reset keeps the registration.
                        String lik = prefs.get("lik2025","");
                        prefs.clear();
                        prefs.put("lik2025", lik);
                        FileSaveLoad.flushPrefs();
                        StandardDialog.showDialog(wg.getPrimaryStage(), "Settings Reset",
                                "Settings Reset",
                                "The settings have been reset." +
                                        "\n\nFor some settings, you must restart Worldographer for the change to take effect.", null, null);
                    } catch (Exception e) {
                        StandardDialog.showDialog(wg.getPrimaryStage(), "Settings Reset Failed",
                                "Settings Reset Failed",
                                "The settings couldn't be reset.\n\nYou'll need to edit your registry and remove any Worldographer or Inkwell Ideas properties.\n\nSearch for 'edit registry' and list your operating system for instructions.",
                                null, null);
                    }
                }

            }




            // Everything below reads map state, so with no map open only the two preference
            // shortcuts above can act.
            if (mapUI == null) return;

            /*
             * Full Scroll
             */
            if (event.getCode() == KeyCode.UP
                    || event.getCode() == KeyCode.DOWN
                    || event.getCode() == KeyCode.LEFT
                    || event.getCode() == KeyCode.RIGHT) {

                // The nudge distance is in model units and shrinks as tiles get wider. For
                // example, a tile width of 50 gives 300/50/2 = 3, and Shift raises it to 30. A
                // tile width of 300 gives 0.5.
                double adjust = 300.0 / mapUI.getMapData().getTileWidth() / 2;
                if (event.isShiftDown()) {
                        adjust *= 10;
                }
                // With an empty selection the arrows scroll by two tiles in scroll-bar units, for
                // example 2*tileWidth for Left and Right. adjust is not used here, so Shift has no
                // effect on this path.
                if (mapUI.getCurrentObjects().size() == 0) {
                    if (event.getCode() == KeyCode.UP) {
                        mapUI.vScrollBar.setValue(mapUI.vScrollBar.getValue() - 2*mapUI.getMapData().getTileHeight());
                    } else if (event.getCode() == KeyCode.DOWN) {
                        mapUI.vScrollBar.setValue(mapUI.vScrollBar.getValue() + 2*mapUI.getMapData().getTileHeight());
                    } else if (event.getCode() == KeyCode.LEFT) {
                        mapUI.hScrollBar.setValue(mapUI.hScrollBar.getValue() - 2*mapUI.getMapData().getTileWidth());
                    } else if (event.getCode() == KeyCode.RIGHT) {
                        mapUI.hScrollBar.setValue(mapUI.hScrollBar.getValue() + 2*mapUI.getMapData().getTileWidth());
                    }
                } else {
                    // Only Feature and MapLabel objects in the selection respond; any other
                    // selected type is passed over without a move or an undo entry.
                    for (MapObject mo : mapUI.getCurrentObjects()) {
                        if (mo instanceof Feature) {
                            Feature fs = (Feature) mo;
                            // oldloc is read before the move so that it can serve as the undo
                            // "before" value below.
                            Point2D oldloc = fs.getLocation(mapUI.getViewLevel());
                            if (event.getCode() == KeyCode.UP) {
                                fs.setLocation(mapUI.getViewLevel(), oldloc.getX(), oldloc.getY() - adjust);
                            } else if (event.getCode() == KeyCode.DOWN) {
                                fs.setLocation(mapUI.getViewLevel(), oldloc.getX(), oldloc.getY() + adjust);
                            } else if (event.getCode() == KeyCode.LEFT) {
                                // Alt+Left and Alt+Right change rotation by 1 degree, or 15 with
                                // Shift, by setting the features toolbox spinner's value.
                                // setRotate is not called on fs in this branch, and the location
                                // is left as it was.
                                if (event.isAltDown()) {
                                    double rotate = fs.getRotate() - (event.isShiftDown() ? 15 : 1);
                                    wg.featuresToolbox.featuresRotateSpinner.getValueFactory().setValue(rotate);
                                } else {
                                    fs.setLocation(mapUI.getViewLevel(), oldloc.getX() - adjust, oldloc.getY());
                                }
                            } else if (event.getCode() == KeyCode.RIGHT) {
                                if (event.isAltDown()) {
                                    double rotate = fs.getRotate() + (event.isShiftDown() ? 15 : 1);
                                    wg.featuresToolbox.featuresRotateSpinner.getValueFactory().setValue(rotate);
                                } else {
                                    fs.setLocation(mapUI.getViewLevel(), oldloc.getX() + adjust, oldloc.getY());
                                }
                            }

                            // The "after" location is read back from fs once setLocation has run.
                            // One undo entry is pushed for each feature on each key press, so
                            // nudging three selected features adds three entries.
                            mapUI.getController().getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY_LOCATION, UndoAction.Thing.FEATURE, fs,
                                    fs.getLocation(mapUI.viewLevel),
                                    oldloc,
                                    mapUI.viewLevel, null, null));

                            // The map is redrawn after each object rather than once after the
                            // loop.
                            mapUI.draw();
                        } else if (mo instanceof MapLabel) {
                            MapLabel ls = (MapLabel) mo;
                            // Labels store a separate location and scale for each view level; only
                            // the entry for the current level is moved.
                            LocationAndScale cur = ls.getLocationAndScaleByViewLevel().get(mapUI.getViewLevel());
                            if (cur == null || cur.getLocation() == null) continue; //can a MapLabel exist without a location?
                            double dx = 0, dy = 0;
                            if (event.getCode() == KeyCode.UP) {
                                dy= -adjust;
                            } else if (event.getCode() == KeyCode.DOWN) {
                                dy = adjust;
                            } else if (event.getCode() == KeyCode.LEFT) {
                                dx = -adjust;
                            } else if (event.getCode() == KeyCode.RIGHT) {
                                dx = adjust;
                            }
                            MapLabel old = ls.clone();
                            // The anchor and the optional curve points (control point 1, control
                            // point 2 and end point) all shift by the same dx, dy, so a curved
                            // label keeps its shape. Null points stay null. Example: with adjust 3
                            // and Right, a location (100,50) becomes (103,50), and a control point
                            // (120,40) becomes (123,40).
                            ls.setLocationAndScale(mapUI.getViewLevel(), new LocationAndScale(cur.getScale(), cur.getLocation().add(dx, dy),
                                    cur.getControlPoint1() == null ? null : cur.getControlPoint1().add(dx, dy),
                                    cur.getControlPoint2() == null ? null : cur.getControlPoint2().add(dx, dy),
                                    cur.getEndPoint() == null ? null : cur.getEndPoint().add(dx, dy)));
                            // The "before" snapshot was cloned ahead of the change. The "after"
                            // snapshot is a fresh clone, so later edits to the live label do not
                            // alter the undo record.
                            mapUI.getController().getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL, ls, ls.clone(), old, null, null, null));
                            mapUI.draw();
                        }
                    }
                }
                // Only the arrow branch consumes its event, which stops any further dispatch of
                // it. Digit, zoom and shortcut keys handled below are left unconsumed.
                event.consume();
            }

            /*
             * Dir Scroll
             */
            if("8".equals(event.getText())) {
                boolean triggered = false;
                for (MapObject mo : mapUI.getCurrentObjects()) {
                    if ((mo instanceof MapLabel)) {
                        ((MapLabel)mo).setRotate(((MapLabel)mo).getRotate() + 5);
                        // The spinner is set after each object, so with several objects selected
                        // it ends up showing the angle of the last one rotated.
                        wg.labelsToolbox.labelRotateSpinner.getValueFactory().setValue((((MapLabel)mo).getRotate()));
                        triggered = true;
                    } else if ((mo instanceof Feature)) {
                        ((Feature)mo).setRotate((((Feature)mo).getRotate() + 5));
                        wg.featuresToolbox.featuresRotateSpinner.getValueFactory().setValue((((Feature)mo).getRotate()));
                        triggered = true;
                    }
                }

                // If nothing else triggered from above, then do usual scroll action.
                if (!triggered) {  // Scroll image to the North
                    // decrement and increment move the bar by its own unit increment, not by a
                    // tile count.
                    mapUI.vScrollBar.decrement();
                }

                mapUI.draw();
            } else if("9".equals(event.getText())) { // Scroll image to the Northeast
                // The diagonal keys 9, 3, 1 and 7 always scroll, whatever the selection holds.
                mapUI.vScrollBar.decrement();
                mapUI.hScrollBar.increment();
                mapUI.draw();
            } else if("2".equals(event.getText())) {

                boolean triggered = false;
                for (MapObject mo : mapUI.getCurrentObjects()) {
                    if ((mo instanceof MapLabel)) {
                        ((MapLabel)mo).setRotate(((MapLabel)mo).getRotate() - 5);
                        wg.labelsToolbox.labelRotateSpinner.getValueFactory().setValue((((MapLabel)mo).getRotate()));
                        triggered = true;
                    } else if ((mo instanceof Feature)) {
                        ((Feature)mo).setRotate((((Feature)mo).getRotate() - 5));
                        wg.featuresToolbox.featuresRotateSpinner.getValueFactory().setValue((((Feature)mo).getRotate()));
                        triggered = true;
                    }
                }

                // If nothing else triggered from above, then do usual scroll action.
                if (!triggered) {  // Scroll image to the South
                    mapUI.vScrollBar.increment();
                }
                mapUI.draw();
            } else if("3".equals(event.getText())) { // Scroll image to the Southeast
                mapUI.vScrollBar.increment();
                mapUI.hScrollBar.increment();
                mapUI.draw();
            }


            // The digits are split across four separate if-chains (8/9/2/3, 6/1, 4/7 and 5). An
            // event carries a single text, so at most one of them matches.
            if("6".equals(event.getText())) {
                boolean triggered = false;
                for (MapObject mo : mapUI.getCurrentObjects()) {
                    if ((mo instanceof MapLabel)) {
                        ((MapLabel)mo).setRotate(((MapLabel)mo).getRotate() + 1);
                        wg.labelsToolbox.labelRotateSpinner.getValueFactory().setValue((((MapLabel)mo).getRotate()));
                        triggered = true;
                    } else if ((mo instanceof Feature)) {
                        ((Feature)mo).setRotate((((Feature)mo).getRotate() + 1));
                        wg.featuresToolbox.featuresRotateSpinner.getValueFactory().setValue((((Feature)mo).getRotate()));
                        triggered = true;
                    }
                }

                // If nothing else triggered from above, then do usual scroll action.
                if (!triggered) {  // Scroll image to the East
                    mapUI.hScrollBar.increment();
                }
                mapUI.draw();
            } else if("1".equals(event.getText())) { // Scroll image to the Southwest
                mapUI.vScrollBar.increment();
                mapUI.hScrollBar.decrement();
                mapUI.draw();
            }


            if("4".equals(event.getText())) {

                boolean triggered = false;
                for (MapObject mo : mapUI.getCurrentObjects()) {
                    if ((mo instanceof MapLabel)) {
                        ((MapLabel)mo).setRotate(((MapLabel)mo).getRotate() - 1);
                        wg.labelsToolbox.labelRotateSpinner.getValueFactory().setValue((((MapLabel)mo).getRotate()));
                        triggered = true;
                    } else if ((mo instanceof Feature)) {
                        ((Feature)mo).setRotate((((Feature)mo).getRotate() - 1));
                        wg.featuresToolbox.featuresRotateSpinner.getValueFactory().setValue((((Feature)mo).getRotate()));
                        triggered = true;
                    }
                }

                // If nothing else triggered from above, then do usual scroll action.
                if (!triggered) {  // Scroll image to the West
                    mapUI.hScrollBar.decrement();
                }
                mapUI.draw();
            } else if("7".equals(event.getText())) { // Scroll image to the Northwest
                mapUI.vScrollBar.decrement();
                mapUI.hScrollBar.decrement();
                mapUI.draw();
            }


            if("5".equals(event.getText())) { // Show entire map  (resizes)
                // The first terrain dimension is used as the column count (it is paired with
                // canvas width below) and [0].length as the row count. A map over 1000 in either
                // dimension asks first. Cancel returns from the whole handler, so the zoom and
                // shortcut branches are skipped for that key press.
                if (mapUI.getMapData().getTerrain(mapUI.getViewLevel()).length > 1000 || mapUI.getMapData().getTerrain(mapUI.getViewLevel())[0].length > 1000) {
                    boolean resize = StandardDialog.showYesNoDialog(wg.getPrimaryStage(), "Show Entire Large Map?",
                            "Show Entire Large Map?",
                            "Your map is over 1000 tiles across or high. Showing the full\nmap will draw slowly. Show full map anyway?",
                            "Yes", "Cancel");
                    if (!resize) return;
                }

                // All four map totals are set to 0 before the new tile sizes are applied.
                mapUI.totalMapWidthScreen = 0;
                mapUI.totalMapWidthBase = 0;
                mapUI.totalMapHeightScreen = 0;
                mapUI.totalMapHeightBase = 0;
                // Fits the width first: the canvas width is divided by the column count plus one.
                // Example: a 1200-pixel canvas with 99 columns gives 12. Column-oriented hex tiles
                // then get ×1.3, giving 15.6.
                double w = mapUI.canvas.getWidth()/(mapUI.getMapData().getTerrain(mapUI.getViewLevel()).length+1);
                if (mapUI.getMapData().getTileOrientation() == HexOrientation.COLUMNS) w *= 1.3; //*1.3 correction factor for hex tiles which overlap each other
                double oldw = wg.viewLevelBox.tileWidthSpinner.getValue();
                double oldh = wg.viewLevelBox.tileHeightSpinner.getValue();
                // Height follows from the current spinner ratio so tiles keep their proportions.
                // Example: old 50×43 with w = 15.6 gives h = 43*15.6/50 = 13.416.
                double h = (oldh*w)/oldw;
                // If the fitted height makes the map taller than the canvas, the fit is redone by
                // rows. Height then comes from the canvas height divided by rows plus one (×1.3
                // for row-oriented hexes), and width follows from the same ratio.
                if (mapUI.computeTotalMapHeightPixels(h) > mapUI.canvas.getHeight()) {
                    h = (mapUI.canvas.getHeight()/(mapUI.getMapData().getTerrain(mapUI.getViewLevel())[0].length+1));
                    if (mapUI.getMapData().getTileOrientation() == HexOrientation.ROWS) h *= 1.3; //*1.3 correction factor for hex tiles which overlap each other
                    w = (oldw*h)/oldh;
                }

                // The new sizes are applied through the tile width and height spinners; no map
                // field is written directly here.
                wg.viewLevelBox.tileWidthSpinner.getValueFactory().setValue(w);
                wg.viewLevelBox.tileHeightSpinner.getValueFactory().setValue(h);
                // Centres the map in view: half the map's base-size width, minus half the canvas
                // width converted into base units by 300/tileWidth. Example: base width 30000,
                // canvas 1200, tile width 15.6 gives 15000 - 600*300/15.6 ≈ 3461.5.
                mapUI.hScrollBar.setValue(mapUI.computeTotalMapWidthPixelsBaseTileSize()/2 - ((mapUI.canvas.getWidth()/2)*300/mapUI.getMapData().getTileWidth()));
                mapUI.vScrollBar.setValue(mapUI.computeTotalMapHeightPixelsBaseTileSize()/2 - ((mapUI.canvas.getHeight()/2)*300/mapUI.getMapData().getTileHeight()));
                mapUI.draw();

            }



            // Both zoom directions zoom around the model point under the canvas centre. "=" is
            // accepted too, since it shares a key with "+" on common layouts and needs no Shift.
            if ("+".equals(event.getText()) || "=".equals(event.getText())) {
                Point2D modelcoords = mapUI.getModelCoordsFromScreenPt(mapUI.canvas.getWidth()/2.0, mapUI.canvas.getHeight()/2.0);
                wg.viewLevelBox.zoomIn(modelcoords);
            }
            if ("-".equals(event.getText())) wg.viewLevelBox.zoomOut(mapUI.getModelCoordsFromScreenPt(
                    mapUI.canvas.getWidth()/2.0, mapUI.canvas.getHeight()/2.0));
            // isShortcutDown tests the platform's shortcut modifier, which JavaFX maps to Ctrl on
            // Windows and Linux and to Meta on macOS.
            if (event.isShortcutDown()) {
                if (event.getCode() == KeyCode.P) {
                    // Shortcut+P selects the mini-map pan toggle button.
                    wg.miniMapToolbox.panButton.setSelected(true);
                }

                if (event.getCode() == KeyCode.G) wg.shapesToolbox.controlGClick();
                if (event.getCode() == KeyCode.D) {
                  // Shortcut+D empties the live selection collection in place and redraws, leaving
                  // nothing selected.
                  mapUI.getCurrentObjects().clear();
                  mapUI.draw();
                }

                // Shift+Shortcut+L splits land shapes along a 10×3 sector grid, turns the lattice
                // into an icosahedral layout and adds two masking polygons. The coastline branch
                // further down tests only for L, so the same key press also runs it on the
                // selection afterwards.
                if (event.getCode() == KeyCode.L && event.isShiftDown()) {
                    Set<MapShape> toremove = new HashSet<>();
                    HashMap<Shape, Bounds> shapestobounds = new HashMap<>();
                    Set<MapShape> toadd = new LinkedHashSet<>();
                    // Both maxima start at 0, so the grid always spans from the origin (150,300)
                    // to at least the furthest positive extent of any shape.
                    double MAXX = 0;
                    double MAXY = 0;
                    for (MapShape ms : mapUI.getMapData().getShapes()) {
                        Bounds shapebounds = ms.getShape().getBoundsInLocal();
                        if (shapebounds.getMaxX() > MAXX) MAXX = shapebounds.getMaxX();
                        if (shapebounds.getMaxY() > MAXY) MAXY = shapebounds.getMaxY();
                    }


                    //break up the world into 10x3 sectors
                    double sectionwidth = (MAXX - 150)/10;
                    // The grid origin is (150,300). Example: MAXX 10150 and MAXY 6300 give sectors
                    // 1000 wide and 2000 high, and sector i=2, j=1 spans x 2150–3150 and y
                    // 2300–4300.
                    double sectionheight = (MAXY - 300)/3;

                    for (int i = 0; i < 10; i++) {
                        for (int j = 0; j < 3; j++) {
                            // Corners are listed as top-left, top-right, bottom-right,
                            // bottom-left.
                            double[] sectorpts = new double[]{i*sectionwidth+150,j*sectionheight+300,(i+1)*sectionwidth+150, j*sectionheight+300,
                                    (i+1)*sectionwidth+150, (j+1)*sectionheight+300, i*sectionwidth+150, (j+1)*sectionheight+300};
                            Polygon sectorpoly = new Polygon(sectorpts);
                            Bounds sectorpolybounds = sectorpoly.getBoundsInLocal();

                            for (MapShape ms : mapUI.getMapData().getShapes()) {
                                // The fill and stroke are cast to Color, so each shape's paint
                                // must be a Color or null; any other Paint would throw a
                                // ClassCastException here.
                                Color fillcolor = (Color) ms.getShape().getFill();
                                // A null fill stands for transparent black (blue 0) and a null
                                // stroke for transparent red (red 1). Neither value meets the
                                // keep-whole test below.
                                if (fillcolor == null) {
                                    fillcolor = new Color(0, 0, 0, 0);
                                }
                                Color strokecolor = (Color) ms.getShape().getStroke();
                                if (strokecolor == null) {
                                    strokecolor = new Color(1, 0, 0, 0);
                                }
                                if (ms.getShape() instanceof Path || fillcolor.getBlue() > 0.9 || strokecolor.getRed() < 0.1) {
                                    //paths, mostly blue fills and dark strokes are kept without splitting
                                    toadd.add(ms);
                                    continue;
                                }

                                // Bounds are cached per Shape, so each shape's bounds are computed
                                // once rather than once for each of the 30 sectors.
                                Bounds shapebounds = shapestobounds.get(ms.getShape());
                                if (shapebounds == null) {
                                    shapebounds = ms.getShape().getBoundsInLocal();
                                    shapestobounds.put(ms.getShape(), shapebounds);
                                }
                                // The bounding-box test is a cheap filter run before the costlier
                                // Shape.intersect call.
                                boolean boundsintersect = shapebounds.intersects(sectorpolybounds);
                                if (!boundsintersect) {
                                    //leave it as is because there is no intersection
                                    toadd.add(ms);
                                    continue;
                                }

                                // Shapes reaching this point are tested against the exact sector
                                // polygon. A Polygon that meets the sector is rebuilt from the
                                // intersection's outline points; anything else that meets it is
                                // kept whole.
                                Shape intersect = Shape.intersect(sectorpoly, ms.getShape());
                                if (!intersect.getBoundsInLocal().isEmpty()) {
                                    if (ms.getShape() instanceof Polygon && !(intersect instanceof Polygon)) {
                                        // The intersection may come back as several separate
                                        // outlines. Each becomes its own cloned MapShape, which
                                        // keeps the original's other properties.
                                        List<List<Point2D>> intersectptslists = MapShape.getShapePointsImproved(intersect);

                                        for (List<Point2D> intersectpts : intersectptslists) {
                                            double[] dpts = new double[intersectpts.size() * 2];
                                            for (int m = 0; m < dpts.length; m += 2) {
                                                //the first sector of the bottom row is moved to the far end
                                                if (i == 0 && j == 2) {
                                                    // Example: with sectors 1000 wide, a point at x =
                                                    // 400 in sector (0,2) moves to x = 10400.
                                                    dpts[m] = intersectpts.get(m / 2).getX() + sectionwidth * 10;
                                                } else {
                                                    dpts[m] = intersectpts.get(m / 2).getX();
                                                }
                                                dpts[m + 1] = intersectpts.get(m / 2).getY();
                                            }
                                            intersect = new Polygon(dpts);
                                            MapShape newms = ms.clone();
                                            newms.setShape(intersect);
                                            // Stroke, stroke width and fill are copied from the
                                            // original shape, and the line join is forced to round
                                            // for the new piece.
                                            intersect.setStroke(ms.getShape().getStroke());
                                            intersect.setStrokeWidth(ms.getShape().getStrokeWidth());
                                            intersect.setStrokeLineJoin(StrokeLineJoin.ROUND);
                                            intersect.setFill(ms.getShape().getFill());
                                            toadd.add(newms);
                                        }
                                        // The original is marked for removal because its pieces
                                        // replace it. It may already have been added to toadd from
                                        // a sector it did not meet, which is why toadd.removeAll
                                        // runs before the list is rebuilt.
                                        toremove.add(ms);
                                    } else {
                                        toadd.add(ms);
                                    }

                                }

                            }
                        }
                    }
                    // Removing the list from itself empties it, and toadd then becomes the whole
                    // shape list. Insertion order into toadd decides the new draw order.
                    toadd.removeAll(toremove);
                    mapUI.getMapData().getShapes().removeAll(mapUI.getMapData().getShapes());
                    mapUI.getMapData().getShapes().addAll(toadd);


                    //this section converts the lattice back to an icosahedral formation

                    sectionwidth *= 2;

                    // sectionwidth was doubled just before this loop. For paths, only MoveTo and
                    // LineTo points are converted, and other element types are left untouched.
                    for (MapShape ms : mapUI.getMapData().getShapes()) {

                        if (ms.getShape() instanceof Polygon) {
                            Polygon p = (Polygon) ms.getShape();
                            for (int ptcount = 0; ptcount < p.getPoints().size(); ptcount += 2) {
                                Point2D pt = PointUtility.convertPtToIcosahedral(sectionwidth, sectionheight, p.getPoints().get(ptcount), p.getPoints().get(ptcount + 1));
                                p.getPoints().set(ptcount, pt.getX());
                            }
                        } else if (ms.getShape() instanceof Path) {
                            Path pathShape = (Path) ms.getShape();
                            for (PathElement pe : pathShape.getElements()) {
                                if (pe instanceof javafx.scene.shape.MoveTo) {
                                    MoveTo mt = (MoveTo) pe;
                                    Point2D pt = PointUtility.convertPtToIcosahedral(sectionwidth, sectionheight, mt.getX(), mt.getY());
                                    mt.setX(pt.getX());
                                    mt.setY(pt.getY());
                                } else if (pe instanceof javafx.scene.shape.LineTo) {
                                    LineTo lt = (LineTo) pe;
                                    Point2D pt = PointUtility.convertPtToIcosahedral(sectionwidth, sectionheight, lt.getX(), lt.getY());
                                    lt.setX(pt.getX());
                                    lt.setY(pt.getY());
                                }
                            }
                        }
                    }

                    //add things to mask edges and hide still-missing areas

                    double v1 = 300 + sectionheight;
                    // Example: with sectors 1000 by 2000 before doubling, the row lines fall at v1
                    // = 2300, v2 = 4300 and v3 = 6300, and h1 = 1000.
                    double v2 = v1 + sectionheight;
                    double v3 = v2 + sectionheight;
                    double h1 = sectionwidth / 2;

                    // The top mask runs from the origin down to v1, then zig-zags between y = v1
                    // and y = 300 in steps of h1 starting at x = 150. It drops to v2 at 11*h1+150,
                    // reaches a right edge at 11*h1+450 and closes along y = 0.
                    double[] mask1 = new double[]{0,0, 0,v1, 150,v1, h1+150,300, 2*h1+150,v1, 3*h1+150,300, 4*h1+150,v1, 5*h1+150,300, 6*h1+150,v1, 7*h1+150,300, 
                                                8*h1+150,v1, 9*h1+150,300, 11*h1+150,v2, 11*h1+450,v2, 11*h1+450,0};

                    Polygon maskpoly1 = new Polygon(mask1);
                    // Each mask clones the first shape in the list to take on its style and other
                    // properties, so the list must not be empty at this point. Masks are appended
                    // last and so come after every other shape in the list order.
                    MapShape maskshape1 = mapUI.getMapData().getShapes().get(0).clone();
                    maskshape1.setShape(maskpoly1);
                    mapUI.getMapData().getShapes().add(maskshape1);

                    // The bottom mask zig-zags between v3 and v2 in steps of h1, then closes via
                    // the right edge down to v3 + 300 and back to x = 0.
                    double[] mask2 = new double[]{0,v1, 150,v1, 2*h1+150,v3, 3*h1+150,v2, 4*h1+150,v3, 5*h1+150,v2,  6*h1+150,v3, 7*h1+150,v2, 8*h1+150,v3, 9*h1+150,v2,
                                                10*h1+150,v3, 11*h1+150,v2, 11*h1+450,v2, 11*h1+450,v3+300, 0,v3+300};

                    Polygon maskpoly2 = new Polygon(mask2);
                    MapShape maskshape2 = mapUI.getMapData().getShapes().get(0).clone();
                    maskshape2.setShape(maskpoly2);
                    mapUI.getMapData().getShapes().add(maskshape2);

                    mapUI.draw();




                }

                // Shift+Alt+Shortcut+F converts every Polygon point, and every MoveTo and LineTo
                // point in each Path, with fixed section sizes of 10800 by 5850. It logs to
                // standard output and does not redraw.
                if (event.getCode() == KeyCode.F && event.isShiftDown() && event.isAltDown()) {
                    System.out.println("converting to flat");
                    int sectionwidth = 10800;
                    int sectionheight = 5850;




                    for (MapShape ms : mapUI.getMapData().getShapes()) {
                        if (ms.getShape() instanceof Polygon) {
                            Polygon p = (Polygon) ms.getShape();
                            for (int ptcount = 0; ptcount < p.getPoints().size(); ptcount+=2) {
                                Point2D pt = PointUtility.convertPtToFlat(sectionwidth, sectionheight, p.getPoints().get(ptcount), p.getPoints().get(ptcount+1));
                                p.getPoints().set(ptcount, pt.getX());
                            }

                        } else if (ms.getShape() instanceof Path) {
                            Path pathShape = (Path) ms.getShape();
                            for (PathElement pe : pathShape.getElements()) {
                                if (pe instanceof javafx.scene.shape.MoveTo) {
                                    MoveTo mt = (MoveTo)pe;
                                    Point2D pt = PointUtility.convertPtToFlat(sectionwidth, sectionheight, mt.getX(), mt.getY());
                                    mt.setX(pt.getX());
                                    mt.setY(pt.getY());
                                } else if (pe instanceof javafx.scene.shape.LineTo) {
                                    LineTo lt = (LineTo) pe;
                                    Point2D pt = PointUtility.convertPtToFlat(sectionwidth, sectionheight, lt.getX(), lt.getY());
                                    lt.setX(pt.getX());
                                    lt.setY(pt.getY());
                                }
                            }
                        }
                    }


                }

                // The enclosing test needs the shortcut modifier down and this one needs Ctrl up,
                // so this branch can run only where the shortcut modifier is not Ctrl. It is
                // distinct from the Ctrl+Shift+R settings reset above.
                if (event.getCode() == KeyCode.R && event.isShiftDown() && !event.isControlDown()) {
                    for (MapShape ms : mapUI.getMapData().getShapes()) {
                        // getTags is matched with contains, so any tag text holding "ocean" counts
                        // and gets a navy stroke.
                        if (ms.getTags().contains("ocean")) {
                            ms.getShape().setStroke(Color.NAVY);
                        }
                        if (ms.getShape() instanceof Path) {
                            Path pathShape = (Path) ms.getShape();
                            for (PathElement pe : pathShape.getElements()) {
                                if (pe instanceof javafx.scene.shape.LineTo) {
                                    LineTo lt = (LineTo) pe;
                                    // Every coordinate is scaled by 26/22, with x scaled about x =
                                    // 150 and y shifted up by 54.5454 afterwards. Example: x = 700
                                    // becomes 550*26/22 + 150 = 800. y = 300 becomes about
                                    // 354.5454 - 54.5454 = 300, so that line stays put.
                                    lt.setX((((lt.getX() - 150) * 26) / 22) + 150);
                                    lt.setY((lt.getY() * 26) / 22 - 54.5454);
                                } else if (pe instanceof javafx.scene.shape.MoveTo) {
                                    MoveTo mt = (MoveTo) pe;
                                    mt.setX((((mt.getX() - 150) * 26) / 22) + 150);
                                    mt.setY((mt.getY() * 26) / 22 - 54.5454);
                                } else if (pe instanceof javafx.scene.shape.CubicCurveTo) {
                                    CubicCurveTo ct = (CubicCurveTo) pe;
                                    ct.setX((((ct.getX() - 150) * 26) / 22) + 150);
                                    ct.setY((ct.getY() * 26) / 22 - 54.5454);
                                    ct.setControlX1((((ct.getControlX1() - 150) * 26) / 22) + 150);
                                    ct.setControlY1((ct.getControlY1() * 26) / 22 - 54.5454);
                                    ct.setControlX2((((ct.getControlX2() - 150) * 26) / 22) + 150);
                                    ct.setControlY2((ct.getControlY2() * 26) / 22 - 54.5454);
                                }
                            }
                        } else if (ms.getShape() instanceof Polygon) {
                            Polygon p = (Polygon) ms.getShape();
                            List<Double> newpts = new ArrayList<>();
                            int xy = 0;
                            // Polygon points are a flat x,y list, so xy counts positions and odd
                            // positions are y values.
                            for (Double d : p.getPoints()) {

                                if (xy % 2 == 1) {
                                    newpts.add(((d * 26) / 22) - 54.5454);
                                } else {
                                    newpts.add((((d - 150) * 26) / 22) + 150);
                                }
                                xy++;
                            }
                            // The whole point list is cleared and refilled with the scaled values
                            // rather than each point being set in place.
                            p.getPoints().remove(0, p.getPoints().size());
                            p.getPoints().addAll(newpts);
                        }
                    }
                    mapUI.draw();
                }
                // Shift+Shortcut+H cuts the first ocean-tagged shape into hexagon cells, one for
                // each terrain cell at the current view level. Cells are 300 wide and 300 tall,
                // columns sit 225 apart, and odd columns drop by 150. Example: i=1, j=0 spans x
                // 225–525 and y 150–450.
                if (event.getCode() == KeyCode.H && event.isShiftDown()) {
                    Terrain[][] ter = mapUI.getMapData().getTerrain(mapUI.getViewLevel());
                    // A HashSet is used here, so the new pieces are appended in no fixed order.
                    Set<MapShape> toadd = new HashSet<>();
                    MapShape ocean = null;
                    for (MapShape ms : mapUI.getMapData().getShapes()) {
                        if (ms.getTags().contains("ocean")) {
                            ocean = ms;
                            break;
                        }
                    }
                    if (ocean != null) {
                        for (int i = 0; i < ter.length; i++) {
                            for (int j = 0; j < ter[i].length; j++) {
                                double[] ptseven = new double[] {i*225,j*300+150, i*225+75, j*300, i*225+225, j*300, i*225+300, j*300+150,
                                        i*225+225, j*300+300, i*225+75, j*300+300, i*225, j*300+150};
                                double[] ptsodd = new double[] {i*225,j*300+300, i*225+75, j*300+150, i*225+225, j*300+150, i*225+300, j*300+300,
                                        i*225+225, j*300+450, i*225+75, j*300+450, i*225, j*300+300};
                                double[] pts;
                                if (i % 2 == 0) {
                                    pts = ptseven;
                                } else {
                                    pts = ptsodd;
                                }

                                Shape hexpoly = new Polygon(pts);

                                hexpoly.setFill(new Color(0.55, 0.7, 0.85, 1));
                                hexpoly.setStroke(Color.NAVY);
                                hexpoly.setStrokeWidth(0);
                                // Each piece clones the ocean shape, keeping its tags and other
                                // properties; only the Shape is replaced.
                                MapShape newms = ocean.clone();
                                hexpoly.setFill(new Color(0.55, 0.7, 0.85, 1));
                                // The stored shape is the intersection, and it receives the
                                // light-blue fill explicitly.
                                Shape intersect = Shape.intersect(hexpoly, ocean.getShape());
                                intersect.setFill(new Color(0.55, 0.7, 0.85, 1));
                                hexpoly.setStroke(Color.NAVY);
                                hexpoly.setStrokeWidth(0.5);
                                newms.setShape(intersect);
                                // Hex cells lying outside the ocean shape give empty bounds and
                                // are dropped.
                                if (!intersect.getBoundsInLocal().isEmpty()) {
                                    toadd.add(newms);
                                }
                            }
                        }
                    }
                    mapUI.getMapData().getShapes().remove(ocean);
                    mapUI.getMapData().getShapes().addAll(toadd);


                }

                // Shortcut+L, with or without Shift, works on each selected Polygon whose tags
                // contain "coastline" in any letter case. Its kept vertices are traced into a new
                // stroked Path, and the original polygon stays in place.
                if (event.getCode() == KeyCode.L && mapUI != null) { // Outline the coastline
                    for (MapObject mo : mapUI.getCurrentObjects()) {
                        if (mo instanceof MapShape ms) {
                            if ((ms.getShape() instanceof Polygon) && (ms.getTags().toLowerCase().contains("coastline"))) {

                                // The clone supplies the new shape's other properties; the
                                // selected shape itself is left unchanged.
                                MapShape copied = ms.clone();
                                Polygon polygon = ((Polygon) copied.getShape());
                                Path path = new Path();
                                List<Double> pts = polygon.getPoints();
                                boolean snappedpt = false;

                                // The bound pts.size()-1 keeps i+1 inside the list, so a trailing
                                // unpaired value would be skipped.
                                for (int i = 0; i<pts.size()-1; i+=2) {
                                    // A vertex is dropped when either coordinate is an exact
                                    // multiple of 37.5. Example: (75,40) is dropped because 75 %
                                    // 37.5 == 0, while (80,40) goes on to the next test.
                                    if (pts.get(i)%37.5 != 0 && pts.get(i+1)%37.5 != 0) {
                                        // A vertex that the point utility finds inside a coastline
                                        // polygon, given this shape and the vertex, is also
                                        // dropped.
                                        if (!PointUtility.isPointInAnyCoastlinePolygon(mapUI, ms.getShape(), pts.get(i), pts.get(i+1))) {
                                            // The first kept vertex starts the path and every
                                            // later one is joined with a straight LineTo. Dropped
                                            // vertices do not open a new subpath, so the line runs
                                            // straight across the gap.
                                            if (path.getElements().size() == 0) {
                                                MoveTo mt2 = new MoveTo(pts.get(i), pts.get(i + 1));
                                                path.getElements().add(mt2);
                                            } else {
                                                LineTo lt2 = new LineTo(pts.get(i), pts.get(i + 1));
                                                path.getElements().add(lt2);
                                            }
                                        } else {
                                            snappedpt = true;
                                        }
                                    }
                                    else {
                                        snappedpt = true;
                                    }
                                }
                                // Only when no vertex was dropped is the outline closed back to
                                // the first point; otherwise it stays open.
                                if (!snappedpt) {
                                    LineTo lt2 = new LineTo(pts.get(0), pts.get(1));
                                    path.getElements().add(lt2);
                                }

                                // If every vertex was dropped the path is empty and nothing is
                                // added.
                                if (path.getElements().size() > 0) {
                                    copied.setShape(path);
                                    copied.getShape().setStroke(Color.web("#001a80"));
                                    // The stroke width is in model units, so the outline scales
                                    // with zoom like the rest of the map.
                                    copied.getShape().setStrokeWidth(0.015);
                                    copied.getShape().setFill(null);
                                    mapUI.getController().addShapeComplete(copied);
                                    mapUI.draw();
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
