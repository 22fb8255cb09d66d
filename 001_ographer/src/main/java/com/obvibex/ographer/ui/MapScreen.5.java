package com.obvibex.ographer.ui;

import com.obvibex.ographer.model.Feature;
import com.obvibex.ographer.model.HexOrientation;
import com.obvibex.ographer.model.MapData;
import com.obvibex.ographer.model.MapLabel;
import com.obvibex.ographer.model.Note;
import com.obvibex.ographer.model.Terrain;
import com.obvibex.ographer.model.UndoAction;
import com.obvibex.ographer.model.UndoRedoHandler;
import java.util.Optional;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.web.HTMLEditor;
import javafx.util.Pair;

public class MapScreen extends Application {
    private MapData mapData;
    ToggleGroup toggleGroup = new ToggleGroup();
    MapUI mapUI = null;
    UndoRedoHandler undoRedoHandler;
    CheckBox featuresPlaceFreelyCB;
    CheckBox featuresHideTerrainIconCB;
    CheckBox featuresOverrideColorCB;
    CheckBox featuresGMOnlyCB;
    CheckBox featuresFillHexBottomCB;
    ColorPicker featuresOverrideColorBGCP;
    ToggleButton featuresSelectButton;
    ToggleButton newOvalButton;
    ToggleButton newPolygonButton;

    ToggleButton newLineButton;
    ToggleButton newCurveButton;
    TextArea labelTA;
    ToggleButton labelSelectButton;
    ColorPicker labelColorBGCP;
    ColorPicker labelOutlineColorBGCP;
    Spinner<Double> labelScaleSpinner;
    Spinner<Double> labelRotateSpinner;
    CheckBox labelGMOnlyCB;
    CheckBox labelBoldCB;
    CheckBox labelItalicCB;
    CheckBox labelWorldCB;
    CheckBox labelContinentCB;
    CheckBox labelKingdomCB;
    CheckBox labelProvinceCB;
    TextField labelTagsTF;
    ComboBox<String> styleCombo;
    ComboBox<String> labelFontCombo;

    /**
     * Hover highlighting uses a 5-pixel box around each point in screen space. Shape vertices are
     * checked first, then features or labels depending on the active select tool. When nothing is
     * under the cursor, an existing hover is cleared with one redraw.
     */
    private void handleMouseMoved(MouseEvent event) {
        boolean triggered = false;

        //Shape points
        if (mapUI.currentShape != null) {
            for (Point2D pt : mapUI.currentShape.getShapePoints()) {
                Point2D shapeptonscreen = mapUI.getScreenCoordsFromModelCoords(pt.getX(), pt.getY());
                double diffx = Math.abs(shapeptonscreen.getX() - event.getX());
                double diffy = Math.abs(shapeptonscreen.getY() - event.getY());
                if (diffx < 5 && diffy < 5) {
                    mapUI.hover = pt;
                    mapUI.draw();
                    triggered = true;
                    // Only the first vertex hit is used. The feature and label loops below do not
                    // break, so the last hit among them sets hover.
                    break;
                }
            }
        }

        //Feature locations
        if (featuresSelectButton != null && featuresSelectButton.isSelected()) {
            for (Feature f : mapData.getFeatures()) {
                Point2D modelpt = f.getLocation(mapUI.getViewLevel());
                // Features with no position at the current view level are not hoverable.
                if (modelpt == null) {
                    continue;
                }
                Point2D featureptonscreen = mapUI.getScreenCoordsFromModelCoords(modelpt.getX(), modelpt.getY());
                double diffx = Math.abs(featureptonscreen.getX() - event.getX());
                double diffy = Math.abs(featureptonscreen.getY() - event.getY());
                if (diffx < 5 && diffy < 5) {
                    mapUI.hover = f.getLocation(mapUI.getViewLevel());
                    mapUI.draw();
                    triggered = true;
                }
            }
        } else if (labelSelectButton != null && labelSelectButton.isSelected()) {
            //Label locations
            for (MapLabel ml : mapData.getMapLabels()) {
                Point2D mlptonscreen = mapUI.getScreenCoordsFromModelCoords(ml
                                .getLocation(mapUI.getViewLevel(), mapData.getContinentFactor(), mapData.getKingdomFactor())
                                .getX(),
                        ml.getLocation(mapUI.getViewLevel(), mapData.getContinentFactor(), mapData.getKingdomFactor()).getY());
                double diffx = Math.abs(mlptonscreen.getX() - event.getX());
                double diffy = Math.abs(mlptonscreen.getY() - event.getY());
                if (diffx < 5 && diffy < 5) {
                    mapUI.hover = ml.getLocation(mapUI.getViewLevel(), mapData.getContinentFactor(), mapData.getKingdomFactor());
                    mapUI.draw();
                    triggered = true;
                }
            }
        }
        if (mapUI.hover != null && triggered == false) {
            mapUI.hover = null;
            mapUI.draw();
        }
    }

    private void handleMouseDragged(MouseEvent event) {
        // This assumes a toggle in the group is always selected; otherwise getSelectedToggle()
        // returns null.
        Object data = toggleGroup.getSelectedToggle().getUserData();
        if (data instanceof Terrain) {
            placeTerrain(event, (Terrain) data);
        }

        //Clicking on the map could be placing a new shape vertex, or selecting the current shape to move a vertex, or unselect everything and select a new feature or label
        if (!event.isShiftDown() && !event.isControlDown() && (mapUI.currentShape != null
                || newOvalButton.isSelected() || newPolygonButton.isSelected()
                || newLineButton.isSelected() || newCurveButton.isSelected())) {
            placeShapeOrAddPoints(event); //adds points or places shape
            return;
        } else if (event.isControlDown() && mapUI.currentShape != null && mapUI.draggingObject == null) {
            //Move points on currently selected shape
            for (Point2D pt : mapUI.currentShape.getShapePoints()) {
                Point2D shapeptonscreen = mapUI.getScreenCoordsFromModelCoords(pt.getX(), pt.getY());
                double diffx = Math.abs(shapeptonscreen.getX() - event.getX());
                double diffy = Math.abs(shapeptonscreen.getY() - event.getY());
                if (diffx < 5 && diffy < 5) {
                    mapUI.draggingObject = pt;
                }
            }
        }

        // Hit-testing only happens when nothing is being dragged yet. Once a feature or label is
        // picked, later drag events move it without re-selecting. Features are tested before
        // labels, and a later label hit in the same pass overwrites the selection.
        if (mapUI.draggingObject == null) {
            //Feature locations
            for (Feature f : mapData.getFeatures()) {
                // Unlike the hover path, this does not skip features with no location at the
                // current view level.
                Point2D featureptonscreen = mapUI.getScreenCoordsFromModelCoords(f.getLocation(mapUI.getViewLevel()).getX(),
                        f.getLocation(mapUI.getViewLevel()).getY());
                double diffx = Math.abs(featureptonscreen.getX() - event.getX());
                double diffy = Math.abs(featureptonscreen.getY() - event.getY());
                if (diffx < 5 && diffy < 5) {
                    mapUI.selection = f;
                    if (f.getOverrideColor() != null) {
                        // The property controls are loaded from the picked feature so they reflect
                        // what is being moved.
                        featuresOverrideColorCB.setSelected(true);
                        featuresOverrideColorBGCP.setValue(f.getOverrideColor());
                    } else {
                        featuresOverrideColorCB.setSelected(false);
                        featuresOverrideColorBGCP.setValue(null);
                    }
                    featuresPlaceFreelyCB.setSelected(f.isPlaceFreely());
                    featuresHideTerrainIconCB.setSelected(f.isHideTerrainIcon());
                    featuresGMOnlyCB.setSelected(f.isGMOnly());
                    featuresFillHexBottomCB.setSelected(f.isFillHexBottom());

                    mapUI.draggingObject = f;
                    mapUI.dragStart = f.getLocation(mapUI.getViewLevel());
                    mapUI.draw();
                    break;
                }
            }
            //Label locations
            for (MapLabel ml : mapData.getMapLabels()) {
                Point2D mlptonscreen = mapUI.getScreenCoordsFromModelCoords(ml
                                .getLocation(mapUI.getViewLevel(), mapData.getContinentFactor(), mapData.getKingdomFactor())
                                .getX(),
                        ml.getLocation(mapUI.getViewLevel(), mapData.getContinentFactor(), mapData.getKingdomFactor()).getY());
                double diffx = Math.abs(mlptonscreen.getX() - event.getX());
                double diffy = Math.abs(mlptonscreen.getY() - event.getY());
                if (diffx < 5 && diffy < 5) {
                    mapUI.selection = ml;
                    labelTA.setText(ml.getText());
                    styleCombo.getSelectionModel().select(ml.getStyle());
                    // Null label colors leave the pickers at their previous values instead of
                    // clearing them.
                    if (ml.getColor() != null) {
                        labelColorBGCP.setValue(ml.getColor());
                    }
                    if (ml.getOutlineColor() != null) {
                        labelOutlineColorBGCP.setValue(ml.getOutlineColor());
                    }
                    labelFontCombo.getSelectionModel().select(ml.getFontFace());
                    labelTagsTF.setText(ml.getTags());
                    labelScaleSpinner.getValueFactory().setValue(ml.getScale());
                    labelRotateSpinner.getValueFactory().setValue(ml.getRotate());
                    labelGMOnlyCB.setSelected(ml.isGMOnly());
                    labelBoldCB.setSelected(ml.isBold());
                    labelItalicCB.setSelected(ml.isItalic());
                    labelWorldCB.setSelected(ml.isWorld());
                    labelContinentCB.setSelected(ml.isContinent());
                    labelKingdomCB.setSelected(ml.isKingdom());
                    labelProvinceCB.setSelected(ml.isProvince());

                    mapUI.draggingObject = ml;
                    mapUI.dragStart = ml.getLocation(mapUI.getViewLevel(), mapData.getContinentFactor(), mapData.getKingdomFactor());
                    mapUI.draw();
                    break;
                }
            }
        }

        if (mapUI.draggingObject != null) {
            double x = event.getX();
            double y = event.getY();
            // Unless place-freely is checked, features snap to the hex under the cursor. Labels
            // and free features take the unsnapped model coordinate.
            if (featuresPlaceFreelyCB.isSelected() == false && mapUI.draggingObject instanceof Feature) {
                Pair<Integer, Integer> coords = mapUI.getTerrainClicked(event.getX(), event.getY());
                // Snaps to a hex centre only for COLUMNS orientation, with hexes 346 wide and 300
                // tall in model units. Column spacing is three quarters of a width and odd columns
                // drop half a hex. For example, column 3, row 2 gives x = 3*346*3/4 + 173 = 951
                // (integer division) and y = 2*300 + 300 = 900. Any other orientation keeps the
                // raw screen x and y unconverted.
                if (mapData.getHexOrientation() == HexOrientation.COLUMNS) {
                    // Integer arithmetic truncates before the result is widened to double, so
                    // 346*3/4 per column is not exact.
                    x = coords.getKey() * 346 * 3 / 4 + 346 / 2;
                    y = coords.getValue() * 300 + (coords.getKey() % 2 == 1 ? 300 : 150);
                }
                ((Feature) mapUI.draggingObject).setLocation(mapUI.getViewLevel(), x, y);
            } else if (mapUI.draggingObject instanceof Feature) {
                ((Feature) mapUI.draggingObject).setLocation(mapUI.getViewLevel(), mapUI.getModelCoordsFromPointClicked(x, y));
            } else if (mapUI.draggingObject instanceof MapLabel) {
                ((MapLabel) mapUI.draggingObject).setLocation(mapUI.getViewLevel(), mapUI.getModelCoordsFromPointClicked(x, y));
            } else if (event.isControlDown() && (mapUI.draggingObject instanceof Point2D)) {
                //moves a point of the current shape
                Point2D newpt = mapUI.getModelCoordsFromPointClicked(x, y);
                // The shape point is replaced rather than mutated, so draggingObject is repointed
                // to the new instance. This lets the next drag event still find it.
                mapUI.currentShape.updatePoint((Point2D) mapUI.draggingObject, newpt);
                mapUI.draggingObject = newpt;
            }
            mapUI.draw();
        }
    }

    private void handleMouseReleased(MouseEvent event) {
        if (mapUI.draggingObject != null) {
            double x = event.getX();
            double y = event.getY();

            if (featuresPlaceFreelyCB.isSelected() == false && mapUI.draggingObject instanceof Feature) {
                Pair<Integer, Integer> coords = mapUI.getTerrainClicked(event.getX(), event.getY());
                // This repeats the snapping from the drag handler, so the release position matches
                // the last drag frame. The two copies must stay identical.
                if (mapData.getHexOrientation() == HexOrientation.COLUMNS) {
                    x = coords.getKey() * 346 * 3 / 4 + 346 / 2;
                    y = coords.getValue() * 300 + (coords.getKey() % 2 == 1 ? 300 : 150);
                }
                ((Feature) mapUI.draggingObject).setLocation(mapUI.getViewLevel(), x, y);
            } else if (mapUI.draggingObject instanceof Feature) {
                ((Feature) mapUI.draggingObject).setLocation(mapUI.getViewLevel(), mapUI.getModelCoordsFromPointClicked(x, y));
            } else if (mapUI.draggingObject instanceof MapLabel) {
                ((MapLabel) mapUI.draggingObject).setLocation(mapUI.getViewLevel(), mapUI.getModelCoordsFromPointClicked(x, y));
            }

            // Only feature moves produce an undo entry. Label drags are cleared below without one,
            // so a label move cannot be undone.
            if (mapUI.draggingObject instanceof Feature) {
                //undo/redo
                Feature featureoldloc = (Feature) ((Feature) mapUI.draggingObject).clone();
                featureoldloc.setLocation(mapUI.getViewLevel(), mapUI.dragStart);

                undoRedoHandler.push(new UndoAction(
                        UndoAction.Action.MODIFY,
                        UndoAction.Thing.FEATURE,
                        mapUI.draggingObject,
                        ((Feature) mapUI.draggingObject).clone(),
                        featureoldloc,
                        null, null, null));

                mapUI.draggingObject = null;
            } else if (mapUI.draggingObject instanceof MapLabel) {
                mapUI.draggingObject = null;
            }

            mapUI.draw();
        }
    }

    /**
     * A note within 50 model units on both axes at the current view level is reused. If several
     * qualify, the last one iterated wins. Otherwise a new Note is returned but not added to
     * mapData here.
     */
    private Note findOrCreateNoteByLocation(Point2D coords) {
        Note found = null;
        for (Note candidate : mapData.getNotes().values()) {
            if (mapUI.getViewLevel() == candidate.getViewLevel()) {
                if (Math.abs(coords.getX() - candidate.getX()) < 50
                        && Math.abs(coords.getY() - candidate.getY()) < 50) {
                    found = candidate;
                }
            }
        }

        if (found == null) {
            found = new Note(mapUI.getViewLevel(), coords.getX(), coords.getY());
        }

        return found;
    }

    /**
     * The dialog edits a title and HTML details. Its result is produced by the converter. The
     * ifPresent handler is empty, so nothing is applied to the note here.
     */
    private void popNoteDialog(Note note) {
// Create the custom dialog.
        Dialog<Pair<String, String>> dialog = new Dialog<>();
        dialog.setTitle("Note: " + note.getTitle());
        dialog.setHeaderText("Note");

// Set the button types.
        ButtonType saveButtonType = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveButtonType, ButtonType.CANCEL);

// Create the title, details labels and fields.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        TextField title = new TextField(note.getTitle());
        title.setPromptText("Title");
        HTMLEditor details = new HTMLEditor();
        details.setHtmlText(note.getDetails());

        grid.add(new Label("Title:"), 0, 0);
        grid.add(title, 0, 1);
        grid.add(new Label("Details:"), 0, 2);
        grid.add(details, 0, 3);

        dialog.getDialogPane().setContent(grid);

// Request focus on the title field by default.
        Platform.runLater(() -> title.requestFocus());

// Convert the result when a dialog button is clicked.
        dialog.setResultConverter(dialogButton -> _lambda$popNoteDialog$2(saveButtonType, note, title, details,
                dialogButton));

        Optional<Pair<String, String>> result = dialog.showAndWait();

        result.ifPresent(usernamePassword -> {
        });
    }

}
