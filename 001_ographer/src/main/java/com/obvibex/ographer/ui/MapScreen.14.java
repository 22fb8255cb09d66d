package com.obvibex.ographer.ui;
import com.obvibex.ographer.model.MapData;
import com.obvibex.ographer.model.MapLabel;
import com.obvibex.ographer.model.UndoAction;
import com.obvibex.ographer.model.UndoRedoHandler;
import java.util.Properties;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

public class MapScreen extends Application {

	private MapData mapData;
	MapUI mapUI = null;
	UndoRedoHandler undoRedoHandler;
	/**
	 * When false, handlers still change the map but push no undo entry. Removing a label and
	 * reordering shapes push regardless of this flag.
	 */
	boolean undoEnabled = true;

	// Shape drawer controls.
	CheckBox                   shapesSnapCB;
	CheckBox                   shapesGMOnlyCB;
	/**
	 * The combo lists the values held in layers at construction time; later changes to that source
	 * are not reflected unless it is an observable list.
	 */
	ComboBox<MapData.Layer>    shapesLayerCombo = new ComboBox<>(FXCollections.observableArrayList(layers));
	ComboBox<StrokeLineCap>    strokeLineCapCombo;
	ComboBox<StrokeLineJoin>   strokeLineJoinCombo;
	ComboBox<ArcType>          arcTypeCombo = new ComboBox<>(FXCollections.observableArrayList(ArcType.values()));
	CheckBox                   shapeKingdomCB;
	CheckBox                   shapeProvinceCB;
	CheckBox                   shapeDropShadowCB;
	CheckBox                   shapeInnerShadowCB;
	CheckBox                   shapeBoxBlurCB;
	CheckBox                   gradientEdgeCB;
	Spinner<Double>            shapeDropShadowSpreadTF;
	Spinner<Double>            shapeDropShadowRadiusTF;
	Spinner<Double>            shapeDropShadowOffsetXTF;
	Spinner<Double>            shapeDropShadowOffsetYTF;
	ColorPicker                shapeDropShadowCP;
	Spinner<Double>            shapeInnerShadowChokeTF;
	Spinner<Double>            shapeInnerShadowRadiusTF;
	Spinner<Double>            shapeInnerShadowOffsetXTF;
	Spinner<Double>            shapeInnerShadowOffsetYTF;
	ColorPicker                shapeInnerShadowCP;
	Spinner<Double>            shapeBoxBlurWidthTF;
	Spinner<Double>            shapeBoxBlurHeightTF;
	Spinner<Integer>           shapeBoxBlurIterTF;

	// Label drawer controls.
	ColorPicker labelColorBGCP;           // label colour picker

	CheckBox labelGMOnlyCB;               // "GM Only" checkbox for labels
	CheckBox labelWorldCB;                // world-level checkbox for labels
	CheckBox labelContinentCB;            // continent-level checkbox
	CheckBox labelKingdomCB;              // kingdom-level checkbox
	CheckBox labelProvinceCB;             // province-level checkbox

	// Applies the chosen colour to the currently selected label.
	private void _lambda$createLabelsDrawer$71(ActionEvent event) {
		if (this.mapUI.selection != null && this.mapUI.selection instanceof MapLabel) {
			// Old colour is read before setColor so undo can restore it; reading it afterwards
			// would store the new colour twice.
			Object oldval = ((MapLabel)mapUI.selection).getColor();
			((MapLabel)mapUI.selection).setColor(labelColorBGCP.getValue());

			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_COLOR, UndoAction.Thing.LABEL,
						mapUI.selection, labelColorBGCP.getValue(), oldval, null, null, null));
			}
			mapUI.draw();
		}
	}

	// Removes the currently selected label from the map.
	private void _lambda$createLabelsDrawer$70(ActionEvent event) {
		if (this.mapUI.selection != null && this.mapUI.selection instanceof MapLabel) {
			mapData.getMapLabels().remove(mapUI.selection);
			// Pushed even when undoEnabled is false, unlike the modify handlers, and before the
			// selection is cleared so the action still holds the removed label.
			undoRedoHandler.push( new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.LABEL,
					mapUI.selection, null, null, null, null, null));
			// Both selection and hover are cleared because they may still point at the removed
			// label.
			mapUI.selection = null;
			mapUI.hover = null;
			mapUI.draw();
		}
	}

	// Toggles the province-level flag on the selected label.
	private void _lambda$createLabelsDrawer$69(ActionEvent event) {
		// Label tag handlers change the flag without calling draw(), unlike the colour and GM-only
		// handlers.
		if (this.mapUI.selection != null && this.mapUI.selection instanceof MapLabel) {
			((MapLabel)mapUI.selection).setProvince(labelProvinceCB.isSelected());
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.LABEL,
						mapUI.selection, labelProvinceCB.isSelected(),
						!labelProvinceCB.isSelected(), "province", null, null));
			}
		}
	}

	// Toggles the kingdom-level flag on the selected label.
	private void _lambda$createLabelsDrawer$68(ActionEvent event) {
		if (this.mapUI.selection != null && this.mapUI.selection instanceof MapLabel) {
			((MapLabel)mapUI.selection).setKingdom(labelKingdomCB.isSelected());
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.LABEL,
						mapUI.selection, labelKingdomCB.isSelected(),
						!labelKingdomCB.isSelected(), "kingdom", null, null));
			}
		}
	}

	// Toggles the continent-level flag on the selected label.
	private void _lambda$createLabelsDrawer$67(ActionEvent event) {
		if (this.mapUI.selection != null && this.mapUI.selection instanceof MapLabel) {
			((MapLabel)mapUI.selection).setContinent(labelContinentCB.isSelected());
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.LABEL,
						mapUI.selection, labelContinentCB.isSelected(),
						!labelContinentCB.isSelected(), "continent", null, null));
			}
		}
	}

	// Toggles the world-level flag on the selected label.
	private void _lambda$createLabelsDrawer$66(ActionEvent event) {
		if (this.mapUI.selection != null && this.mapUI.selection instanceof MapLabel) {
			((MapLabel)mapUI.selection).setWorld(labelWorldCB.isSelected());
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.LABEL,
						mapUI.selection, labelWorldCB.isSelected(),
						!labelWorldCB.isSelected(), "world", null, null));
			}
		}
	}

	// Toggles the GM-only flag on the selected label.
	private void _lambda$createLabelsDrawer$65(ActionEvent event) {
		if (this.mapUI.selection != null && this.mapUI.selection instanceof MapLabel) {
			((MapLabel)mapUI.selection).setGMOnly(labelGMOnlyCB.isSelected());

			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_GM_ONLY, UndoAction.Thing.LABEL,
						mapUI.selection, labelGMOnlyCB.isSelected(),
						!labelGMOnlyCB.isSelected(), null, null, null));
			}
			mapUI.draw();
		}
	}

	// Toggles the gradient edge on the selected shape.
	private void _lambda$createShapesDrawer$64(ActionEvent event) {
		if (mapUI.currentShape != null) {
			// For shape edits the undo entry is pushed before the setter, so the old value read
			// from the shape (or derived from the checkbox) is still the pre-change state.
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_GRADIENT_EDGE, UndoAction.Thing.SHAPE,
						mapUI.currentShape, gradientEdgeCB.isSelected(),
						!gradientEdgeCB.isSelected(), null, null, null));
			}
			mapUI.currentShape.setGradientEdge(gradientEdgeCB.isSelected());
			mapUI.draw();
		}
	}

	// Applies new box-blur settings from the UI to the selected shape.
	private void _lambda$createShapesDrawer$63(ActionEvent event) {
		if (mapUI.currentShape != null) {
			// Snapshot both the old and new values before applying, so undo can restore
			// the full box blur state at once.
			Properties oldisprops = new Properties();
			// Old box-blur values are read from the shape and new ones from the controls before
			// any setter runs; both maps use the keys enabled, width, height and iterations.
			oldisprops.put("enabled", mapUI.currentShape.isBoxBlur());
			oldisprops.put("width",   mapUI.currentShape.getBbWidth());
			oldisprops.put("height",  mapUI.currentShape.getBbHeight());
			oldisprops.put("iterations", mapUI.currentShape.getBbIterations());

			Properties newisprops = new Properties();
			newisprops.put("enabled",    shapeBoxBlurCB.isSelected());
			newisprops.put("width",      shapeBoxBlurWidthTF.getValue());
			newisprops.put("height",     shapeBoxBlurHeightTF.getValue());
			newisprops.put("iterations", shapeBoxBlurIterTF.getValue());
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_BOX_BLUR, UndoAction.Thing.SHAPE,
						mapUI.currentShape, newisprops,
						oldisprops, null, null, null));
			}
			mapUI.currentShape.setBoxBlur(shapeBoxBlurCB.isSelected());
			mapUI.currentShape.setBbWidth(shapeBoxBlurWidthTF.getValue());
			mapUI.currentShape.setBbHeight(shapeBoxBlurHeightTF.getValue());
			mapUI.currentShape.setBbIterations(shapeBoxBlurIterTF.getValue());
			mapUI.draw();
		}
	}

	// Applies a new inner-shadow colour from the UI to the selected shape.
	private void _lambda$createShapesDrawer$62(ActionEvent event) {
		if (mapUI.currentShape != null) {
			// The colour is read once into newval so the undo entry and the setter use the same
			// value.
			Color newval = shapeInnerShadowCP.getValue();
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_INNER_SHADOW, UndoAction.Thing.SHAPE,
						mapUI.currentShape, newval,
						mapUI.currentShape.getInsColor(), "color", null, null));

			}
			mapUI.currentShape.setInsColor(newval);
			mapUI.draw();
		}
	}

	// Applies all inner-shadow parameters from the UI to the selected shape, pushing
	// an undo entry containing the full before/after property snapshot.
	private void _lambda$createShapesDrawer$61(ActionEvent event) {
		if (mapUI.currentShape != null) {
			// Capture old properties before mutating.
			Properties oldisprops = new Properties();
			// Snapshot key set: enabled, color, offsetx, offsety, choke, radius. The "new"
			// snapshot below stores the choke spinner under "spread", so the two maps carry
			// different key sets.
			oldisprops.put("enabled", mapUI.currentShape.isInnerShadow());
			oldisprops.put("color",   mapUI.currentShape.getInsColor());
			oldisprops.put("offsetx", mapUI.currentShape.getInsOffsetX());
			oldisprops.put("offsety", mapUI.currentShape.getInsOffsetY());
			oldisprops.put("choke",   mapUI.currentShape.getInsChoke());
			oldisprops.put("radius",  mapUI.currentShape.getInsRadius());

			Properties newisprops = new Properties();
			newisprops.put("enabled",  shapeInnerShadowCB.isSelected());
			newisprops.put("color",    shapeInnerShadowCP.getValue());
			newisprops.put("offsetx",  shapeInnerShadowOffsetXTF.getValue());
			newisprops.put("offsety",  shapeInnerShadowOffsetYTF.getValue());
			// Stored under "spread" while the old snapshot uses "choke"; whatever reads these keys
			// on undo or redo sees different names for the same value.
			newisprops.put("spread",   shapeInnerShadowChokeTF.getValue());
			newisprops.put("radius",   shapeInnerShadowRadiusTF.getValue());
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_INNER_SHADOW, UndoAction.Thing.SHAPE,
						mapUI.currentShape, newisprops,
						oldisprops, null, null, null));

			}
			mapUI.currentShape.setInnerShadow(shapeInnerShadowCB.isSelected());
			mapUI.currentShape.setInsColor(shapeInnerShadowCP.getValue());
			mapUI.currentShape.setInsOffsetX(shapeInnerShadowOffsetXTF.getValue());
			mapUI.currentShape.setInsOffsetY(shapeInnerShadowOffsetYTF.getValue());
			mapUI.currentShape.setInsChoke(shapeInnerShadowChokeTF.getValue());
			mapUI.currentShape.setInsRadius(shapeInnerShadowRadiusTF.getValue());
			mapUI.draw();
		}
	}

	// Applies a new drop-shadow colour from the UI to the selected shape.
	private void _lambda$createShapesDrawer$60(ActionEvent event) {
		if (mapUI.currentShape != null) {
			Color newval = shapeDropShadowCP.getValue();
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_DROP_SHADOW, UndoAction.Thing.SHAPE,
						mapUI.currentShape, newval,
						mapUI.currentShape.getDsColor(), "color", null, null));

			}
			mapUI.currentShape.setDsColor(newval);
			mapUI.draw();
		}
	}

	// Applies all drop-shadow parameters from the UI to the selected shape, pushing
	// an undo entry containing the full before/after property snapshot.
	private void _lambda$createShapesDrawer$59(ActionEvent event) {
		if (mapUI.currentShape != null) {
			// Capture old properties before mutating.
			Properties olddsprops = new Properties();
			// Old and new drop-shadow snapshots share the keys enabled, color, offsetx, offsety,
			// spread and radius, so undo and redo can apply either map the same way.
			olddsprops.put("enabled", mapUI.currentShape.isDropShadow());
			olddsprops.put("color",   mapUI.currentShape.getDsColor());
			olddsprops.put("offsetx", mapUI.currentShape.getDsOffsetX());
			olddsprops.put("offsety", mapUI.currentShape.getDsOffsetY());
			olddsprops.put("spread",  mapUI.currentShape.getDsSpread());
			olddsprops.put("radius",  mapUI.currentShape.getDsRadius());

			Properties newdsprops = new Properties();
			newdsprops.put("enabled",  shapeDropShadowCB.isSelected());
			newdsprops.put("color",    shapeDropShadowCP.getValue());
			newdsprops.put("offsetx",  shapeDropShadowOffsetXTF.getValue());
			newdsprops.put("offsety",  shapeDropShadowOffsetYTF.getValue());
			newdsprops.put("spread",   shapeDropShadowSpreadTF.getValue());
			newdsprops.put("radius",   shapeDropShadowRadiusTF.getValue());
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_DROP_SHADOW, UndoAction.Thing.SHAPE,
						mapUI.currentShape, newdsprops,
						olddsprops, null, null, null));

			}
			mapUI.currentShape.setDropShadow(shapeDropShadowCB.isSelected());
			mapUI.currentShape.setDsColor(shapeDropShadowCP.getValue());
			mapUI.currentShape.setDsOffsetX(shapeDropShadowOffsetXTF.getValue());
			mapUI.currentShape.setDsOffsetY(shapeDropShadowOffsetYTF.getValue());
			mapUI.currentShape.setDsSpread(shapeDropShadowSpreadTF.getValue());
			mapUI.currentShape.setDsRadius(shapeDropShadowRadiusTF.getValue());
			mapUI.draw();
		}
	}

	// Moves the selected shape to the start of the shape list.
	private void _lambda$createShapesDrawer$58(ActionEvent event) {
		if (mapUI.currentShape != null) {
			// Index must be read before removal; after remove() the shape is absent and indexOf
			// would return -1.
			int oldindex = mapData.getShapes().indexOf(mapUI.currentShape);
			mapData.getShapes().remove(mapUI.currentShape);
			mapData.getShapes().add(0, mapUI.currentShape);
			// New index is read back from the list rather than assumed to be 0, and the pair (new,
			// old) is what a REORDER undo needs. This push ignores undoEnabled, unlike the
			// property edits.
			undoRedoHandler.push(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.SHAPE,
					mapUI.currentShape, mapData.getShapes().indexOf(mapUI.currentShape), oldindex,
					null, null, null));

			mapUI.draw();
		}
	}

	// Moves the selected shape one place earlier in the shape list.
	private void _lambda$createShapesDrawer$57(ActionEvent event) {
		if (mapUI.currentShape != null) {
			int oldindex = mapData.getShapes().indexOf(mapUI.currentShape);
			mapData.getShapes().remove(mapUI.currentShape);
			// Index is taken after removal, so oldindex-1 is the slot just before the shape's old
			// position; Math.max keeps a shape already at index 0 at 0. Example: shapes [A,B,C],
			// moving C (index 2) gives remove -> [A,B], insert at 1 -> [A,C,B].
			mapData.getShapes().add(Math.max(0, oldindex-1), mapUI.currentShape);
			undoRedoHandler.push(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.SHAPE,
					mapUI.currentShape, mapData.getShapes().indexOf(mapUI.currentShape), oldindex,
					null, null, null));

			mapUI.draw();
		}
	}

	// Moves the selected shape one place later in the shape list.
	private void _lambda$createShapesDrawer$56(ActionEvent event) {
		if (mapUI.currentShape != null) {
			int oldindex = mapData.getShapes().indexOf(mapUI.currentShape);
			mapData.getShapes().remove(mapUI.currentShape);
			// After removal the list is one shorter, so oldindex+1 lands one place later, and
			// Math.min clamps it to the new size (append). Example: [A,B,C], moving A (index 0)
			// gives [B,C], insert at 1 -> [B,A,C]; moving C (index 2) gives [A,B], min(2,3)=2 ->
			// [A,B,C].
			mapData.getShapes().add(Math.min(mapData.getShapes().size(), oldindex+1), mapUI.currentShape);
			undoRedoHandler.push(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.SHAPE,
					mapUI.currentShape, mapData.getShapes().indexOf(mapUI.currentShape), oldindex,
					null, null, null));
			mapUI.draw();
		}
	}

	// Moves the selected shape to the end of the shape list.
	private void _lambda$createShapesDrawer$55(ActionEvent event) {
		if (mapUI.currentShape != null) {
			int oldindex = mapData.getShapes().indexOf(mapUI.currentShape);
			mapData.getShapes().remove(mapUI.currentShape);
			mapData.getShapes().add(mapUI.currentShape);
			undoRedoHandler.push(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.SHAPE,
					mapUI.currentShape, mapData.getShapes().indexOf(mapUI.currentShape), oldindex,
					null, null, null));
			mapUI.draw();
		}
	}

	// Changes the closure type of an Arc shape.
	private void _lambda$createShapesDrawer$54(ActionEvent event) {
		// Only Arc shapes have a closure type; for other shapes the handler does nothing.
		if (mapUI.currentShape != null && mapUI.currentShape.getShape() instanceof Arc) {
			if (mapUI.currentShape != null && mapUI.currentShape.getShape() instanceof Arc) {
				Arc arc = (Arc)mapUI.currentShape.getShape();

				if (undoEnabled) {
					//Push this onto the undo stack
					undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_CLOSURE, UndoAction.Thing.SHAPE,
							mapUI.currentShape, arcTypeCombo.getSelectionModel().getSelectedItem(),
							arc.getType(), null ,null, null));
				}

				arc.setType(arcTypeCombo.getSelectionModel().getSelectedItem());
				mapUI.draw();
			}
		}
	}

	// Applies a new line-join style to the stroke of the selected shape.
	private void _lambda$createShapesDrawer$53(ActionEvent event) {
		if (mapUI.currentShape != null) {
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_STROKE, UndoAction.Thing.SHAPE,
						mapUI.currentShape, strokeLineJoinCombo.getSelectionModel().getSelectedItem(),
						mapUI.currentShape.getShape().getStrokeLineJoin(), "linejoin", null, null));
			}

			mapUI.currentShape.getShape().setStrokeLineJoin(strokeLineJoinCombo.getSelectionModel().getSelectedItem());
			mapUI.draw();
		}
	}

	// Applies a new line-cap style to the stroke of the selected shape.
	private void _lambda$createShapesDrawer$52(ActionEvent event) {
		if (mapUI.currentShape != null) {
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_STROKE, UndoAction.Thing.SHAPE,
						mapUI.currentShape, strokeLineCapCombo.getSelectionModel().getSelectedItem(),
						mapUI.currentShape.getShape().getStrokeLineCap(), "linecap", null, null));
			}

			mapUI.currentShape.getShape().setStrokeLineCap(strokeLineCapCombo.getSelectionModel().getSelectedItem());
			mapUI.draw();
		}
	}

	// Toggles whether the selected shape snaps its vertices.
	private void _lambda$createShapesDrawer$51(ActionEvent event) {
		if (mapUI.currentShape != null) {
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_SNAP, UndoAction.Thing.SHAPE,
						mapUI.currentShape, shapesSnapCB.isSelected(),
						!shapesSnapCB.isSelected(), null, null, null));
			}
			mapUI.currentShape.setSnapVertices(shapesSnapCB.isSelected());
			mapUI.draw();
		}
	}

	// Toggles the GM-only visibility flag on the selected shape.
	private void _lambda$createShapesDrawer$50(ActionEvent event) {
		if (mapUI.currentShape != null) {
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_GM_ONLY, UndoAction.Thing.SHAPE,
						mapUI.currentShape, shapesGMOnlyCB.isSelected(),
						!shapesGMOnlyCB.isSelected(), null, null, null));

			}
			mapUI.currentShape.setGmOnly(shapesGMOnlyCB.isSelected());
			mapUI.draw();
		}
	}

	// Moves the selected shape to a different map layer.
	private void _lambda$createShapesDrawer$49(ActionEvent event) {
		if (mapUI.currentShape != null) {
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_LAYER, UndoAction.Thing.SHAPE,
						mapUI.currentShape, shapesLayerCombo.getSelectionModel().getSelectedItem(),
						mapUI.currentShape.getMapLayer(), null, null, null));

			}
			mapUI.currentShape.setMapLayer(shapesLayerCombo.getSelectionModel().getSelectedItem());
			mapUI.draw();
		}
	}

	// Toggles the shape's province-level flag; while the province level is viewed
	// the flag can't be cleared and the checkbox is re-checked instead.
	private void _lambda$createShapesDrawer$48(ActionEvent event) {
		if (mapUI.currentShape != null) {
			// Clearing the flag that matches the current view level is refused: the checkbox is
			// put back to checked and nothing is changed, pushed or redrawn.
			if (mapUI.viewLevel == MapData.ViewLevel.PROVINCE && !shapeProvinceCB.isSelected()) {
				shapeProvinceCB.setSelected(true);
			} else {
				mapUI.currentShape.setProvince(shapeProvinceCB.isSelected());
				if (undoEnabled) {
					//Push this onto the undo stack
					undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.SHAPE,
							mapUI.currentShape, shapeProvinceCB.isSelected(),
							!shapeProvinceCB.isSelected(), "province", null, null));
				}
				mapUI.draw();
			}
		}
	}

	// Toggles the shape's kingdom-level flag; while the kingdom level is viewed
	// the flag can't be cleared and the checkbox is re-checked instead.
	private void _lambda$createShapesDrawer$47(ActionEvent event) {
		if (mapUI.currentShape != null) {
			// Same rule as the province toggle: the kingdom flag can't be cleared while viewing
			// the kingdom level; setSelected(true) restores the box and the shape is left as is.
			if (mapUI.viewLevel == MapData.ViewLevel.KINGDOM && !shapeKingdomCB.isSelected()) {
				shapeKingdomCB.setSelected(true);
			} else {
				mapUI.currentShape.setKingdom(shapeKingdomCB.isSelected());

				if (undoEnabled) {
					//Push this onto the undo stack
					undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.SHAPE,
							mapUI.currentShape, shapeKingdomCB.isSelected(),
							!shapeKingdomCB.isSelected(), "kingdom", null, null));
				}
				mapUI.draw();
			}
		}
	}
}
