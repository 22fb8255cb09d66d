package com.obvibex.ographer.ui;

import com.obvibex.ographer.model.Feature;
import com.obvibex.ographer.model.MapData;
import com.obvibex.ographer.model.MapShape;
import com.obvibex.ographer.model.TextureType;
import com.obvibex.ographer.model.UndoAction;
import com.obvibex.ographer.model.UndoRedoHandler;
import com.obvibex.ographer.model.Undoable;

import javafx.application.Application;
import javafx.event.ActionEvent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.paint.Paint;

public class MapScreen extends Application {

    /**
     * Spacing passed when generating a feature location for a newly enabled level.
     */
    double offset = 2.5;


    private MapData mapData;
    MapUI mapUI = null;

    CheckBox featuresScaleHtCB;
    CheckBox featuresGMOnlyCB;
    CheckBox featuresFillHexBottomCB;

    ColorPicker featuresLabelColorCP;
    ColorPicker featuresLabelOutlineColorCP;
    Spinner<Double> featuresScaleHtSpinner;
    CheckBox featureLabelOutline;
    CheckBox featuresLabelBold;
    CheckBox featuresLabelItalic;
    CheckBox featureWorldCB, featureContinentCB, featureKingdomCB, featureProvinceCB;
    RadioButton shapesNoFillCB;
    RadioButton shapesColorFillFB;
    RadioButton shapesTextureFillFB;
    RadioButton shapesColorStrokeFB;
    RadioButton shapesTextureStrokeFB;
    ColorPicker shapesFillCP;
    ColorPicker shapesStrokeCP;
    ComboBox<TextureType> shapesTextureStrokeCombo;
    ComboBox<TextureType> shapesTextureFillCombo;
    ComboBox<MapShape.StrokeType> strokeTypeCombo;
    CheckBox shapeWorldCB,shapeContinentCB,labelProvinceCB;

    UndoRedoHandler undoRedoHandler;
    /**
     * When false, handlers still apply changes but push nothing onto the undo stack.
     */
    boolean undoEnabled=true;

    private void onShapeContinentToggled(ActionEvent actionEvent) {
        if (mapUI.currentShape != null) {
            // Unticking the continent tag is refused while viewing the continent level, since the
            // shape would vanish from the view it is edited in; the box is forced back on and
            // nothing is recorded for undo.
            if (mapUI.viewLevel == MapData.ViewLevel.CONTINENT && !shapeContinentCB.isSelected()) {
                shapeContinentCB.setSelected(true);
                return; //ignore
            }
            mapUI.currentShape.setContinent(shapeContinentCB.isSelected());
            if (undoEnabled) {
                // Boolean tags are stored as new value then its negation, so undo restores the
                // opposite state of the box without reading the shape first.
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        Boolean.valueOf(shapeContinentCB.isSelected()), !Boolean.valueOf(shapeContinentCB.isSelected()), "continent", null, null));
            }

            mapUI.draw();
        }
    }

    private void onShapeWorldToggled(ActionEvent actionEvent) {
        if (mapUI.currentShape != null) {
            // The world tag cannot be removed while viewing the world level; the box is re-ticked
            // and the handler returns before touching the shape or the undo stack.
            if (mapUI.viewLevel == MapData.ViewLevel.WORLD && !shapeWorldCB.isSelected()) {
                shapeWorldCB.setSelected(true);
                return; //ignore
            }
            mapUI.currentShape.setWorld(shapeWorldCB.isSelected());
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        Boolean.valueOf(shapeWorldCB.isSelected()), !Boolean.valueOf(shapeWorldCB.isSelected()), "world", null, null));
            }
            mapUI.draw();
        }
    }

    private void onShapeTextureFillSelected(ActionEvent actionEvent) {
        if(mapUI.currentShape != null && shapesTextureFillFB.isSelected()) {
            Object oldval = mapUI.currentShape.getFillTexture();
            // The previous paint is read from the shape drawn for the current orientation, level
            // and factors, so undo can restore the exact paint object as well as the texture type.
            Object oldvaltexture = mapUI.currentShape.getShape(mapData.getHexOrientation(), mapUI.viewLevel, mapData.getContinentFactor(), mapData.getKingdomFactor()).getFill();
            // The texture icon is tiled as a 50 by 25 pattern anchored at 0,0 in absolute units,
            // so tiles keep that size whatever the shape's bounds. The combo must have a selection
            // here or getSelectedItem returns null.
            Paint newtexture = new ImagePattern(shapesTextureFillCombo.getSelectionModel().getSelectedItem().getIcon(), 0, 0, 50, 25, false);
            // The undo entry carries both the texture type and the built paint, new first and old
            // second, so undo and redo need not rebuild the pattern.
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_FILL, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        shapesTextureFillCombo.getValue(), oldval, "strokecolor", newtexture, oldvaltexture));
            }
            // The texture type is stored on the shape so it can be rebuilt later; the paint is
            // then set on the rendered shape for the current view.
            mapUI.currentShape.setFillTexture(shapesTextureFillCombo.getValue());
            mapUI.currentShape.getShape(mapData.getHexOrientation(), mapUI.viewLevel, mapData.getContinentFactor(), mapData.getKingdomFactor()).setFill(
                    newtexture
                    );
            mapUI.draw();
        }
    }

    private void onShapeTextureFillChanged(ActionEvent actionEvent) {
        if(mapUI.currentShape != null && shapesTextureFillFB.isSelected()) {

            Object oldval = mapUI.currentShape.getFillTexture();
            Object oldvaltexture = mapUI.currentShape.getShape(mapData.getHexOrientation(), mapUI.viewLevel, mapData.getContinentFactor(), mapData.getKingdomFactor()).getFill();
            // Same pattern sizing as the selection handler; the combo must hold a selection.
            Paint newtexture = new ImagePattern(shapesTextureFillCombo.getSelectionModel().getSelectedItem().getIcon(), 0, 0, 50, 25, false);
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_FILL, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        shapesTextureFillCombo.getValue(), oldval, "strokecolor", newtexture, oldvaltexture));
            }

            mapUI.currentShape.setFillTexture(shapesTextureFillCombo.getValue());
            mapUI.currentShape.getShape(mapData.getHexOrientation(), mapUI.viewLevel, mapData.getContinentFactor(), mapData.getKingdomFactor()).setFill(
                    newtexture
                    );
            mapUI.draw();
        }
    }

    private void onShapeColorFillSelected(ActionEvent actionEvent) {
        if (mapUI.currentShape != null && shapesColorFillFB.isSelected()) {
            if (undoEnabled) {
                // The old fill is read before it is replaced; reading it after setFill would store
                // the new colour as the undo value.
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_FILL, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        shapesFillCP.getValue(), mapUI.currentShape.getShape().getFill(), null, null, null));
            }
            mapUI.currentShape.getShape().setFill(shapesFillCP.getValue());
            mapUI.draw();
        }
    }

    private void onShapeColorFillChanged(ActionEvent actionEvent) {
        if (mapUI.currentShape != null && shapesColorFillFB.isSelected()) {
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_FILL, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        shapesFillCP.getValue(), mapUI.currentShape.getShape().getFill(), null, null, null));
            }
            mapUI.currentShape.getShape().setFill(shapesFillCP.getValue());
            mapUI.draw();
        }
    }

    /**
     * Choosing no fill stores null as the new value, so undo restores whatever paint was there.
     */
    private void onShapeNoFillSelected(ActionEvent actionEvent) {
        if (mapUI.currentShape != null && shapesNoFillCB.isSelected()) {
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_FILL, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        null, mapUI.currentShape.getShape().getFill(), null, null, null));
            }
            mapUI.currentShape.getShape(mapData.getHexOrientation(), mapUI.viewLevel, mapData.getContinentFactor(), mapData.getKingdomFactor()).setFill(null);
            mapUI.draw();
        }
    }

    private void onShapeTextureStrokeSelected(ActionEvent actionEvent) {
        if (mapUI.currentShape != null && shapesTextureStrokeFB.isSelected()) {
            Object oldval = mapUI.currentShape.getStrokeTexture();
            Object oldvaltexture = mapUI.currentShape.getShape(mapData.getHexOrientation(), mapUI.viewLevel, mapData.getContinentFactor(), mapData.getKingdomFactor()).getStroke();
            // The stroke pattern uses the same 50 by 25 tile as fills.
            Paint newtexture = new ImagePattern(shapesTextureStrokeCombo.getSelectionModel().getSelectedItem().getIcon(), 0, 0, 50, 25, false);
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_STROKE, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        shapesTextureStrokeCombo.getValue(), oldval, "strokecolor", newtexture, oldvaltexture));
            }
            // The texture type is recorded before the paint is applied, mirroring the fill
            // handlers.
            mapUI.currentShape.setStrokeTexture(shapesTextureStrokeCombo.getValue());
            mapUI.currentShape.getShape(mapData.getHexOrientation(), mapUI.viewLevel, mapData.getContinentFactor(), mapData.getKingdomFactor()).setStroke(
                    newtexture
                    );
            mapUI.draw();
        }
    }

    private void onShapeTextureStrokeChanged(ActionEvent actionEvent) {
        if (mapUI.currentShape != null && shapesTextureStrokeFB.isSelected()) {
            Object oldval = mapUI.currentShape.getStrokeTexture();
            Object oldvaltexture = mapUI.currentShape.getShape(mapData.getHexOrientation(), mapUI.viewLevel, mapData.getContinentFactor(), mapData.getKingdomFactor()).getStroke();
            Paint newtexture = new ImagePattern(shapesTextureStrokeCombo.getSelectionModel().getSelectedItem().getIcon(), 0, 0, 50, 25, false);
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_STROKE, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        shapesTextureStrokeCombo.getValue(), oldval, "strokecolor", newtexture, oldvaltexture));
            }
            mapUI.currentShape.setStrokeTexture(shapesTextureStrokeCombo.getValue());
            mapUI.currentShape.getShape(mapData.getHexOrientation(), mapUI.viewLevel, mapData.getContinentFactor(), mapData.getKingdomFactor()).setStroke(
                    newtexture
                    );
            mapUI.draw();
        }
    }

    private void onShapeColorStrokeSelected(ActionEvent actionEvent) {
        if (mapUI.currentShape != null && shapesColorStrokeFB.isSelected()) {
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_STROKE, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        shapesStrokeCP.getValue(), mapUI.currentShape.getShape().getStroke(), "strokecolor", null, null));
            }
            mapUI.currentShape.getShape().setStroke(shapesStrokeCP.getValue());
            mapUI.draw();
        }
    }

    private void onShapeColorStrokeChanged(ActionEvent actionEvent) {
        if (mapUI.currentShape != null && shapesColorStrokeFB.isSelected()) {
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_STROKE, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        shapesStrokeCP.getValue(), mapUI.currentShape.getShape().getStroke(), "strokecolor", null, null));
            }
            mapUI.currentShape.getShape().setStroke(shapesStrokeCP.getValue());
            mapUI.draw();
        }
    }

    /**
     * The stroke type from the combo replaces the shape's current one; the old type is saved first
     * for undo.
     */
    private void onShapeStrokeTypeChanged(ActionEvent actionEvent) {
        if (mapUI.currentShape != null) {
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_STYLE, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        strokeTypeCombo.getValue(), mapUI.currentShape.getStrokeType(), null, null, null));
            }
            mapUI.currentShape.setStrokeType(strokeTypeCombo.getValue());
            mapUI.draw();
        }
    }

    private void onShapeRemoveRequested(ActionEvent actionEvent) {
        if (mapUI.currentShape != null) {
            // A clone is kept as the old value because the live shape is removed from the map
            // below and the undo needs a copy to restore.
            Undoable oldval = mapUI.currentShape.clone();

            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        null, oldval, null, null, null));
            }
            // Removal must come after the undo push so the entry holds the shape while it is still
            // in the list.
            mapData.getShapes().remove(mapUI.currentShape);
            // Selection, hover and current shape are all cleared so nothing keeps pointing at the
            // removed shape before the redraw.
            mapUI.currentShape = null;
            mapUI.selection = null;
            mapUI.hover = null;
            mapUI.draw();
        }
    }

    private void onFeatureItalicToggled(ActionEvent actionEvent) {
        // The null test is kept ahead of the type test; only features have labels to change.
        if (mapUI.selection != null && mapUI.selection instanceof Feature) {
            undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_LABEL, UndoAction.Thing.FEATURE, mapUI.selection,
                    Boolean.valueOf(featuresLabelItalic.isSelected()), !Boolean.valueOf(featuresLabelItalic.isSelected()), "italic", null, null));
            ((Feature) mapUI.selection).getLabel().setItalic(featuresLabelItalic.isSelected());
            mapUI.draw();
        }
    }

    private void onFeatureBoldToggled(ActionEvent actionEvent) {
        if (mapUI.selection != null && mapUI.selection instanceof Feature) {
            undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_LABEL, UndoAction.Thing.FEATURE, mapUI.selection,
                    Boolean.valueOf(featuresLabelBold.isSelected()), !Boolean.valueOf(featuresLabelBold.isSelected()), "bold", null, null));
            ((Feature) mapUI.selection).getLabel().setBold(featuresLabelBold.isSelected());
            mapUI.draw();
        }
    }

    private void onFeatureOutlineColorChanged(ActionEvent actionEvent) {
        if (mapUI.selection != null && mapUI.selection instanceof Feature) {
            // An unticked outline box means no outline: null is stored rather than the picker
            // colour.
            Color newval = featureLabelOutline.isSelected() ? featuresLabelOutlineColorCP.getValue() : null;
            undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_LABEL, UndoAction.Thing.FEATURE, mapUI.selection,
                    newval, ((Feature) mapUI.selection).getLabel().getOutlineColor(), "outlinecolor", null, null));
            ((Feature) mapUI.selection).getLabel().setOutlineColor(newval);
            mapUI.draw();
        }
    }

    private void onFeatureOutlineColorPicked(ActionEvent actionEvent) {
        if (mapUI.selection != null && mapUI.selection instanceof Feature) {
            Color newval = featureLabelOutline.isSelected() ? featuresLabelOutlineColorCP.getValue() : null;
            undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_LABEL, UndoAction.Thing.FEATURE, mapUI.selection,
                    newval, ((Feature) mapUI.selection).getLabel().getOutlineColor(), "outlinecolor", null, null));
            ((Feature) mapUI.selection).getLabel().setOutlineColor(newval);
            mapUI.draw();
        }
    }

    private void onFeatureLabelColorChanged(ActionEvent actionEvent) {
        if (mapUI.selection != null && mapUI.selection instanceof Feature) {
            undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_LABEL, UndoAction.Thing.FEATURE, mapUI.selection,
                    featuresLabelColorCP.getValue(), ((Feature) mapUI.selection).getLabel().getColor(), "color", null, null));
            ((Feature) mapUI.selection).getLabel().setColor(featuresLabelColorCP.getValue());
            mapUI.draw();
        }
    }

    private void onFeatureProvinceToggled(ActionEvent actionEvent) {
        if (mapUI.selection != null && mapUI.selection instanceof Feature) {
            // While the province level is shown the province tag stays on; the box is re-ticked
            // and no undo entry is made.
            if (mapUI.viewLevel == MapData.ViewLevel.PROVINCE && !featureProvinceCB.isSelected()) {
                featureProvinceCB.setSelected(true);
                return; //ignore
            }
            ((Feature) mapUI.selection).setProvince(featureProvinceCB.isSelected());
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.FEATURE, mapUI.selection,
                        Boolean.valueOf(featureProvinceCB.isSelected()), !Boolean.valueOf(featureProvinceCB.isSelected()), "province", null, null));
            }
        }
    }

    private void onFeatureKingdomToggled(ActionEvent actionEvent) {
        if (mapUI.selection != null && mapUI.selection instanceof Feature) {
            // While the kingdom level is shown the kingdom tag stays on; the box is re-ticked and
            // no undo entry is made.
            if (mapUI.viewLevel == MapData.ViewLevel.KINGDOM && !featureKingdomCB.isSelected()) {
                featureKingdomCB.setSelected(true);
                return; //ignore
            }
            ((Feature) mapUI.selection).setKingdom(featureKingdomCB.isSelected());
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.FEATURE, mapUI.selection,
                        Boolean.valueOf(featureKingdomCB.isSelected()), !Boolean.valueOf(featureKingdomCB.isSelected()), "kingdom", null, null));
            }
        }
    }

    private void onFeatureContinentToggled(ActionEvent actionEvent) {
        if (mapUI.selection != null && mapUI.selection instanceof Feature) {
            // While the continent level is shown this tag stays on; the early return skips both
            // the location update and the undo entry.
            if (mapUI.viewLevel == MapData.ViewLevel.CONTINENT && !featureContinentCB.isSelected()) {
                featureContinentCB.setSelected(true);
                return; //ignore
            }
            if (featureContinentCB.isSelected()) {
                // The location at this level is only generated when the continent factor is
                // positive and the feature has none yet, so re-checking a box keeps a location
                // already placed; "offset" is passed as the spacing for the generated position.
                if (mapData.getContinentFactor() > 0 && ((Feature)mapUI.selection).getLocation(MapData.ViewLevel.CONTINENT) == null) {
                    mapData.updateFeatureLocationNewLevel(MapData.ViewLevel.CONTINENT, offset, (Feature) mapUI.selection);
                }
            } else {
                ((Feature)mapUI.selection).setLocation(MapData.ViewLevel.CONTINENT, null);
            }
            ((Feature) mapUI.selection).setContinent(featureContinentCB.isSelected());
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.FEATURE, mapUI.selection,
                        Boolean.valueOf(featureContinentCB.isSelected()), !Boolean.valueOf(featureContinentCB.isSelected()), "continent", null, null));
            }
        }
    }

    private void onFeatureWorldToggled(ActionEvent actionEvent) {
        if (mapUI.selection != null && mapUI.selection instanceof Feature) {
            // While the world level is shown this tag stays on; the early return skips both the
            // location update and the undo entry.
            if (mapUI.viewLevel == MapData.ViewLevel.WORLD && !featureWorldCB.isSelected()) {
                featureWorldCB.setSelected(true);
                return; //ignore
            }
            if (featureWorldCB.isSelected()) {
                // A world location is only generated when the continent factor is positive and
                // none exists yet, so toggling the box on again keeps an earlier placement.
                if (mapData.getContinentFactor() > 0 && ((Feature)mapUI.selection).getLocation(MapData.ViewLevel.WORLD) == null) {
                    mapData.updateFeatureLocationNewLevel(MapData.ViewLevel.WORLD, offset, (Feature) mapUI.selection);
                }
            } else {
                ((Feature)mapUI.selection).setLocation(MapData.ViewLevel.WORLD, null);
            }
            ((Feature) mapUI.selection).setWorld(featureWorldCB.isSelected());
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.FEATURE, mapUI.selection,
                        Boolean.valueOf(featureWorldCB.isSelected()), !Boolean.valueOf(featureWorldCB.isSelected()), "world", null, null));
            }
        }
    }

    /**
     * The GM-only flag is recorded with the new value first and its negation as the old one.
     */
    private void onFeatureGMOnlyToggled(ActionEvent actionEvent) {
        if (mapUI.selection != null && mapUI.selection instanceof Feature) {
            ((Feature) mapUI.selection).setGMOnly(featuresGMOnlyCB.isSelected());
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_GM_ONLY, UndoAction.Thing.FEATURE, mapUI.selection,
                        Boolean.valueOf(featuresGMOnlyCB.isSelected()), !Boolean.valueOf(featuresGMOnlyCB.isSelected()), null, null, null));
            }

            mapUI.draw();
        }
    }

    private void onFeatureScaleHeightChanged(ActionEvent actionEvent) {
        if (mapUI.selection != null && mapUI.selection instanceof Feature) {
            // When the scale box is off, -1 is stored as the height, which marks the feature as
            // unscaled; undo gets the same -1 as its new value.
            if (featuresScaleHtCB.isSelected()) {
                if (undoEnabled) {
                    // The spinner value is boxed as Double and the old height is read before
                    // setScaleHt overwrites it.
                    undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_HEIGHT, UndoAction.Thing.FEATURE, mapUI.selection,
                            featuresScaleHtSpinner.getValue(), ((Feature) mapUI.selection).getScaleHt() ,null, null, null));
                }
                ((Feature) mapUI.selection).setScaleHt(featuresScaleHtSpinner.getValue());
            } else {
                if (undoEnabled) {
                    undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_HEIGHT, UndoAction.Thing.FEATURE, mapUI.selection,
                            -1, ((Feature) mapUI.selection).getScaleHt() ,null, null, null));
                }
                ((Feature) mapUI.selection).setScaleHt(-1.0);
            }
            mapUI.draw();
        }
    }

    /**
     * The undo entry is tagged "fillhexbottom" so undo knows which boolean to flip back.
     */
    private void onFeatureFillHexBottomToggled(ActionEvent actionEvent) {
        if (mapUI.selection != null && mapUI.selection instanceof Feature) {
            ((Feature) mapUI.selection).setFillHexBottom(featuresFillHexBottomCB.isSelected());
            undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, mapUI.selection,
                    Boolean.valueOf(featuresFillHexBottomCB.isSelected()), !Boolean.valueOf(featuresFillHexBottomCB.isSelected()), "fillhexbottom", null,null));

        }
    }

}
