package com.obvibex.ographer.ui;

import com.obvibex.ographer.model.Feature;
import com.obvibex.ographer.model.HexOrientation;
import com.obvibex.ographer.model.MapData;
import com.obvibex.ographer.model.MapLabel;
import com.obvibex.ographer.model.MapLogic;
import com.obvibex.ographer.model.MapShape;
import com.obvibex.ographer.model.Note;
import com.obvibex.ographer.model.Terrain;
import com.obvibex.ographer.model.TextureType;
import com.obvibex.ographer.model.UndoAction;
import com.obvibex.ographer.model.UndoRedoHandler;
import java.util.List;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.geometry.Point2D;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.util.Pair;

public class MapScreen extends Application {

    private MapData mapData;
	ToggleGroup toggleGroup = new ToggleGroup();
	MapUI mapUI = null;
    UndoRedoHandler undoRedoHandler;

    //Tool Panel ToggleButtons
    ToggleButton noteButton;

	ToggleButton terrainCoastlineButton;
    ToggleButton terrainSelectButton;
    Spinner<Integer> terrainElevationSpinner;
    Spinner<Integer>[] terrainResourceSpinners;
    CheckBox overrideColorCB;
    ColorPicker overrideTerrainBGCP;

    //Tool Panel Feature Tab
    CheckBox featuresPlaceFreelyCB;
    CheckBox featuresHideTerrainIconCB;
    CheckBox featuresScaleHtCB;
	CheckBox featuresOverrideColorCB;
	CheckBox featuresGMOnlyCB;
	CheckBox featuresFillHexBottomCB;

    ColorPicker featuresOverrideColorBGCP;
    ColorPicker featuresLabelColorCP;
    ColorPicker featuresLabelOutlineColorCP;
    Spinner<Double> featuresScaleSpinner;
    Spinner<Double> featuresScaleHtSpinner;
    Spinner<Double> featuresRotateSpinner;

    Spinner<Double> featuresLabelScale;
    ToggleButton featuresSelectButton;
    CheckBox featureLabelOutline;
    CheckBox featuresLabelBold;
    CheckBox featuresLabelItalic;
    ComboBox<String> featureLabelStyleCombo;
    ComboBox<String> featuresLabelFontCombo;
    TextField featuresTagsTF;
    TextField featuresLabelTF;

    //Appear on Map Checkboxes
    CheckBox featureWorldCB;
    CheckBox featureContinentCB;
    CheckBox featureKingdomCB;
    CheckBox featureProvinceCB;

    //Tools Panel Shape Tab
    CheckBox shapesSnapCB;
    CheckBox shapesGMOnlyCB;
    RadioButton shapesNoFillCB;
    RadioButton shapesColorFillFB;
    RadioButton shapesTextureFillFB;
    ColorPicker shapesFillCP;
    Spinner<Double> shapesOpacitySpinner;
    Spinner<Double> strokeWidthSpinner;
	ToggleButton newOvalButton;
	ToggleButton newPolygonButton;
	ToggleButton newLineButton;
	ToggleButton newCurveButton;
	ToggleButton shapesSelectButton;
	ComboBox<MapData.Layer> shapesLayerCombo = new ComboBox(FXCollections.observableArrayList(layers));
    ComboBox<TextureType> shapesTextureFillCombo;
    TextField shapesTagsTF;

    //Effects
    CheckBox shapeDropShadowCB;
    CheckBox shapeInnerShadowCB;
    CheckBox shapeBoxBlurCB;
    Spinner<Double> shapeDropShadowSpreadTF;
    Spinner<Double> shapeDropShadowRadiusTF;
    Spinner<Double> shapeDropShadowOffsetXTF;
    Spinner<Double> shapeDropShadowOffsetYTF;
    ColorPicker shapeDropShadowCP;
    Spinner<Double> shapeInnerShadowChokeTF;
    Spinner<Double> shapeInnerShadowRadiusTF;
    Spinner<Double> shapeInnerShadowOffsetXTF;
    Spinner<Double> shapeInnerShadowOffsetYTF;
    ColorPicker shapeInnerShadowCP;
    Spinner<Double> shapeBoxBlurWidthTF;
    Spinner<Double> shapeBoxBlurHeightTF;
    Spinner<Integer> shapeBoxBlurIterTF;

    //Tools Panel Labels Tab
    TextArea labelTA;
    ToggleButton labelSelectButton;
    ColorPicker labelColorBGCP;
    ColorPicker labelOutlineColorBGCP;
    Spinner<Double> labelScaleSpinner;
    Spinner<Double> labelRotateSpinner;
    CheckBox labelOutlineCB;
    CheckBox labelGMOnlyCB;
    CheckBox labelBoldCB;
    CheckBox labelItalicCB;

    //Appear on Map Checkboxes
    CheckBox labelWorldCB;
    CheckBox labelContinentCB;
    CheckBox labelKingdomCB;
    CheckBox labelProvinceCB;

    TextField labelTagsTF;
    ComboBox<String> styleCombo;
    ComboBox<String> labelFontCombo;


    private void handleMouseClicked(MouseEvent t) {

        if (noteButton.isSelected()) {
            Note n = findOrCreateNoteByLocation(mapUI.getModelCoordsFromPointClicked(t.getX(), t.getY()));
            popNoteDialog(n);
        }

        //shape drawing trumps all other actions
        if (!t.isShiftDown() && (mapUI.currentShape != null || newOvalButton.isSelected()
                || newPolygonButton.isSelected()|| newLineButton.isSelected()
                || newCurveButton.isSelected())) {

            placeShapeOrAddPoints(t);
            return;
        }

		if (terrainSelectButton.isSelected()) {
            Pair<Integer, Integer> coords = mapUI.getTerrainClicked(t.getX(), t.getY());
            // Terrain is indexed [key][value] in the grid for the current view level, so the pair
            // from getTerrainClicked must stay within that array's bounds.
            Terrain tx = mapData.getTerrain(mapUI.getViewLevel())[coords.getKey()][coords.getValue()];
            mapUI.selection = tx;
            terrainElevationSpinner.getValueFactory().setValue(tx.getElevation());
            // Resource spinners line up with Terrain.RESOURCE_KEYS by index, so the spinner array
            // needs at least that many entries.
            for (int i = 0; i< Terrain.RESOURCE_KEYS.length; i++) {
                terrainResourceSpinners[i].getValueFactory().setValue(tx.getResources().get(Terrain.RESOURCE_KEYS[i]));
            }
            if (tx.getBackgroundColor() == null) {
                overrideColorCB.setSelected(false);
            } else {
                overrideColorCB.setSelected(true);
                overrideTerrainBGCP.setValue(tx.getBackgroundColor());

            }

            mapUI.draw();
		}

        if (terrainCoastlineButton.isSelected()) {
            Pair<Integer, Integer> coords = mapUI.getTerrainClicked(t.getX(), t.getY());

            // Coastline generation works on the raw hex grid and adds its result to the map's
            // shape list before the redraw.
            MapLogic.addCoastlineToHex(mapData.getTerrain(mapUI.getViewLevel()), mapData.getHexOrientation(), mapData.getShapes(),coords.getKey(), coords.getValue());
            mapUI.draw();
        }

		if (featuresSelectButton.isSelected()) {
		    boolean triggered = false;
			for (Feature f : mapData.getFeatures()) {
			    Point2D modelpt = f.getLocation(mapUI.getViewLevel());
			    if (modelpt != null) {

                    Point2D featureptonscreen = mapUI.getScreenCoordsFromModelCoords(modelpt.getX(), modelpt.getY());
                    double diffx = Math.abs(featureptonscreen.getX() - t.getX());
                    double diffy = Math.abs(featureptonscreen.getY() - t.getY());
                    // The hit test is a 5-pixel square in screen space around the feature's
                    // location for the current view level. Features with no location on this level
                    // are skipped. When several features are in range, the last one in list order
                    // ends up selected.
                    if (diffx < 5 && diffy < 5) {
                        mapUI.selection = f;
                        if (f.getOverrideColor() != null) {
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
                        mapUI.draw();
                        triggered = true;

                    }
                }
            }
            // A click that hits nothing clears any previous selection and redraws, but only if
            // something was selected, which avoids a redundant draw.
            if (mapUI.selection != null && !triggered) {
                mapUI.selection = null;
                mapUI.draw();
            }

        }

        if (labelSelectButton.isSelected()) {
            boolean triggered = false;
            for (MapLabel ml : mapData.getMapLabels()) {
                // Every label whose bounding box contains the click is loaded into the panel, so
                // overlapping labels leave the last one in the list selected.
                if (mapUI.canvas.isInsideLabelBoundingBox(ml, new Point2D(t.getX(), t.getY()))) {
                    mapUI.selection = ml;
                    labelTA.setText(ml.getText());
                    styleCombo.getSelectionModel().select(ml.getStyle());

                    // Colour pickers keep their previous value when the label has no colour or
                    // outline, and the outline checkbox records whether an outline exists.
                    if (ml.getColor() != null) {
                        labelColorBGCP.setValue(ml.getColor());
                    }
                    if (ml.getOutlineColor() != null) {
                        labelOutlineColorBGCP.setValue(ml.getOutlineColor());
                    }
                    labelOutlineCB.setSelected(ml.getOutlineColor() != null);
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
                    mapUI.draw();
                    triggered = true;
                }
            }

            if (mapUI.selection != null && !triggered) {
                mapUI.selection = null;
                mapUI.draw();
            }

        }

		//if shift-clicking on a point in a shape, delete it
        if (t.isShiftDown() && mapUI.currentShape != null && (
                newPolygonButton.isSelected() || newLineButton.isSelected()
                        || newCurveButton.isSelected() || shapesSelectButton.isSelected())) {
            for (Point2D pt : mapUI.currentShape.getShapePoints()) {
                Point2D shapeptonscreen = mapUI.getScreenCoordsFromModelCoords(pt.getX(), pt.getY());
                double diffx = Math.abs(shapeptonscreen.getX() - t.getX());
                double diffy = Math.abs(shapeptonscreen.getY() - t.getY());

                if (diffx < 5 && diffy < 5) {
                    mapUI.draggingObject = pt;
                    mapUI.currentShape.removePoint(pt);
                    mapUI.draw();
                }
            }
        }

        //Shape Selection and Fill guidance
        Point2D modelpt = mapUI.getModelCoordsFromPointClicked(t.getX(), t.getY());
        if (shapesSelectButton.isSelected() && mapUI.currentShape == null) {

            boolean triggered = false;
            for (int i = 0; i < mapData.getShapes().size(); i++) {
                MapShape ms = mapData.getShapes().get(i);

                // A shape is hit either by containment or by a click within 20 model units of a
                // vertex, so open lines and curves with no interior can still be selected. Every
                // matching shape is visited and the last one in list order wins.
                if (ms.getShape().contains(modelpt) || isClickNearShapePoint(modelpt, ms.getShapePoints())) {
                    mapUI.currentShape = ms;

                    // The spinner shows stroke width scaled up by 347, so whatever writes the
                    // spinner back to the shape must divide by the same factor or the width will
                    // drift each time a shape is selected.
                    strokeWidthSpinner.getValueFactory().setValue(ms.getShape().getStrokeWidth() * 347.0);
                    if (ms.getShape().getFill() == null) {
                        shapesNoFillCB.setSelected(true);

                    } else if (ms.getShape().getFill() instanceof Color) {
                        shapesColorFillFB.setSelected(true);
                        shapesFillCP.setValue((Color) ms.getShape().getFill());

                    } else if (ms.getShape().getFill() instanceof ImagePattern) {
                        shapesTextureFillFB.setSelected(true);
                        shapesTextureFillCombo.getSelectionModel().select(ms.getFillTexture());

                    } else {
                        shapesNoFillCB.setSelected(true);
                    }

                    // Opacity is stored as 0..1 but shown as a percentage, so 0.4 displays as 40.
                    shapesOpacitySpinner.getValueFactory().setValue(ms.getShape().getOpacity() * 100);
                    shapesTagsTF.setText(ms.getTags());
                    shapesLayerCombo.getSelectionModel().select(ms.getMapLayer());
                    shapesGMOnlyCB.setSelected(ms.isGmOnly());
                    shapesSnapCB.setSelected(ms.isSnapVertices());

                    shapeDropShadowCB.setSelected(ms.isDropShadow());
                    shapeInnerShadowCB.setSelected(ms.isInnerShadow());
                    shapeBoxBlurCB.setSelected(ms.isBoxBlur());

                    shapeDropShadowSpreadTF.getValueFactory().setValue(ms.getDsSpread());
                    shapeDropShadowRadiusTF.getValueFactory().setValue(ms.getDsRadius());
                    shapeDropShadowOffsetXTF.getValueFactory().setValue(ms.getDsOffsetX());
                    shapeDropShadowOffsetYTF.getValueFactory().setValue(ms.getDsOffsetY());
                    shapeDropShadowCP.setValue(ms.getDsColor());

                    shapeInnerShadowChokeTF.getValueFactory().setValue(ms.getInsChoke());
                    shapeInnerShadowRadiusTF.getValueFactory().setValue(ms.getInsRadius());
                    shapeInnerShadowOffsetXTF.getValueFactory().setValue(ms.getInsOffsetX());
                    shapeInnerShadowOffsetYTF.getValueFactory().setValue(ms.getInsOffsetY());
                    shapeInnerShadowCP.setValue(ms.getInsColor());

                    shapeBoxBlurWidthTF.getValueFactory().setValue(ms.getBbWidth());
                    shapeBoxBlurHeightTF.getValueFactory().setValue(ms.getBbHeight());
                    shapeBoxBlurIterTF.getValueFactory().setValue(ms.getBbIterations());

                    mapUI.draw();
                    triggered = true;
                }
            }
            // Note that this clears mapUI.selection, not currentShape. Only the terrain, feature
            // and label branches set that field.
            if (mapUI.selection != null && !triggered) {
                mapUI.selection = null;
                mapUI.draw();
            }

        }


		//User may be placing a Terrain, Feature or Label
        Object o = toggleGroup.getSelectedToggle();
        if (o == null)
            return;

        o = toggleGroup.getSelectedToggle().getUserData();
        if (o == null)
            return;

        if (o instanceof Terrain) {
            placeTerrain(t, (Terrain)o);
        }

        else if (o instanceof Feature) {
            Feature f = (Feature)o;
            if (f == null)
                return;

            // The label attached to a placed feature takes its settings from the feature tab. It
            // is never GM-only, appears on no map level flags, has rotation 0 and no tags.
            MapLabel ml = new MapLabel(
                    featureLabelStyleCombo.getSelectionModel().getSelectedItem(),
                    featuresLabelTF.getText(),
                    featuresLabelFontCombo.getSelectionModel().getSelectedItem(),
                    featuresLabelColorCP.getValue(),
                    featureLabelOutline.isSelected() ? featuresLabelOutlineColorCP.getValue() : null,
                    0,
                    featuresLabelScale.getValue(),
                    false,
                    false,
                    false,
                    false,
                    featuresLabelBold.isSelected(),
                    featuresLabelItalic.isSelected(),
                    false,
                    "");

            // The palette Feature acts as a template: each click builds a new Feature from its
            // type name plus the current panel settings, so placed features do not share state. A
            // height scale of -1 is passed when height scaling is turned off.
            Feature fclone = new Feature(f.getTypeName(),
                    featuresPlaceFreelyCB.isSelected(),
                    featuresHideTerrainIconCB.isSelected(),
                    featuresGMOnlyCB.isSelected(),
                    featuresFillHexBottomCB.isSelected(),
                    (Double)featuresRotateSpinner.getValue(),
                    featuresOverrideColorCB.isSelected() ? featuresOverrideColorBGCP.getValue() : null,
                    (Double)featuresScaleSpinner.getValue(),
                    featuresScaleHtCB.isSelected() ? (Double)featuresScaleHtSpinner.getValue() : -1,
            ml,
                    featuresTagsTF.getText(),
                    featureWorldCB.isSelected(),
                    featureContinentCB.isSelected(),
                    featureKingdomCB.isSelected(),
                    featureProvinceCB.isSelected());


            double x = t.getX();
            double y = t.getY();
            if (!featuresPlaceFreelyCB.isSelected()) {
                Pair<Integer, Integer> coords = mapUI.getTerrainClicked(t.getX(), t.getY());
                if (mapData.getHexOrientation() == HexOrientation.COLUMNS) {
                    // Snaps the feature to the centre of the clicked hex in model units; for
                    // example, the column layout maps key 2, value 1 to x = 2*346*3/4 + 173 = 692
                    // and y = 1*300 + 150 = 450, because even columns sit half a row higher than
                    // odd ones. The integer arithmetic truncates before the result widens to
                    // double.
                    x = (coords.getKey() * 346 * 3) / 4 + 173;
                    y = coords.getValue() * 300 + (coords.getKey() % 2 == 1 ? 300 : 150);
                } else {
                    // Mirror of the column case with the axes swapped: rows are offset by 3/4 of
                    // 346 and odd rows shift by a full 300 instead of 150. For example, key 1,
                    // value 2 gives y = 692 and x = 450.
                    y = (coords.getValue() * 346 * 3) / 4 + 173;
                    x = coords.getKey() * 300 + (coords.getValue() % 2 == 1 ? 300 : 150);
                }
                fclone.setLocation(mapUI.getViewLevel(), x, y);

                //copy the feature's location to the other of the CONTINENT and WORLD views
                if (mapUI.getViewLevel() == MapData.ViewLevel.CONTINENT) {
                    // A snapped feature placed in CONTINENT view also gets a WORLD location, and
                    // one placed in WORLD gets a CONTINENT location, so it shows on both. The
                    // conversion passes a 2.5 factor. Other view levels get no copy, and freely
                    // placed features are never copied.
                    mapData.updateFeatureLocationNewLevel(MapData.ViewLevel.WORLD, 2.5, fclone);
                }
                if (mapUI.getViewLevel() == MapData.ViewLevel.WORLD) {
                    mapData.updateFeatureLocationNewLevel(MapData.ViewLevel.CONTINENT, 2.5, fclone);
                }

            } else {
                // Free placement converts the screen click to model coordinates instead of
                // snapping to a hex centre, and the location is set only for the current view
                // level.
                fclone.setLocation(mapUI.getViewLevel(), mapUI.getModelCoordsFromPointClicked(x,y));
            }
            // The feature is added to the map before the undo entry is pushed, so undoing it has
            // something to remove.
            mapData.getFeatures().add(fclone);
            undoRedoHandler.push(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.FEATURE, fclone, null, null, null, null, null));
            mapUI.draw();
        }
        else if (o instanceof MapLabel) {

            if(o == null)
                return;

            MapLabel ml = new MapLabel(

                    styleCombo.getSelectionModel().getSelectedItem(),
                    labelTA.getText(),
                    labelFontCombo.getSelectionModel().getSelectedItem(),
                    labelColorBGCP.getValue(),
                    labelOutlineCB.isSelected() ? labelOutlineColorBGCP.getValue() : null,
                    0,
                    labelScaleSpinner.getValue(),
                    labelWorldCB.isSelected(),
                    labelContinentCB.isSelected(),
                    labelKingdomCB.isSelected(),
                    labelProvinceCB.isSelected(),
                    labelBoldCB.isSelected(),
                    labelItalicCB.isSelected(),
                    labelGMOnlyCB.isSelected(),
                    labelTagsTF.getText());

            double x = t.getX();
            double y = t.getY();
            // Labels are always positioned freely at the click's model coordinates for the current
            // view level only.
            ml.setLocation(mapUI.getViewLevel(), mapUI.getModelCoordsFromPointClicked(x,y));

            mapData.getMapLabels().add(ml);
            undoRedoHandler.push(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LABEL, ml, null, null, null, null, null));
            mapUI.draw();
        }

    }

    /**
     * Both points are model coordinates, and the 20-unit tolerance is a square box rather than a
     * radius. An empty point list returns false.
     */
    private boolean isClickNearShapePoint(Point2D clickpt, List<Point2D> shapePoints) {
        for (Point2D shapept : shapePoints) {
            if (Math.abs(shapept.getX()-clickpt.getX()) < 20 &&
                    Math.abs(shapept.getY()-clickpt.getY()) < 20) {
                return true;
            }
        }

        return false;
    }

}
