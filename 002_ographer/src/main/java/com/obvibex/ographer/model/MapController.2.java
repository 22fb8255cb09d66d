package com.obvibex.ographer.model;

import com.obvibex.ographer.data.FeatureDecoration;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.undo.UndoAction;
import com.obvibex.ographer.undo.UndoActionGroup;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.text.TextAlignment;

public class MapController {
	final MapData mapData;
	final MapUI mapUI;
	/**
	 * Each modify action stores the live object, a clone of the new state and a clone of the old
	 * state; the old clone is taken before the change.
	 */
	public void updateFeatureFlipHorizontal(boolean undoEnabled, Feature f, boolean selected) {
		Feature old = f.clone();
		f.setHorizontalFlip(selected);
		if(undoEnabled) getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, null, null, null));
	}

	public void updateFeatureFlipVertical(boolean undoEnabled, Feature f, boolean selected) {
		Feature old = f.clone();
		f.setVerticalFlip(selected);
		if(undoEnabled) getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, null, null, null));
	}
	/**
	 * Each object gets its own undo entry with a kind derived from its class; any object that
	 * isn't terrain, a shape or a label is recorded as a feature.
	 */
	public void updateGMOnly(boolean undoEnabled, List<MapObject> mapobjects, boolean selected) {
		for(MapObject mo : mapobjects) {
			MapObject old = mo.clone();
			mo.setGmOnly(selected);

			UndoAction.Thing thing = UndoAction.Thing.FEATURE;
			if(mo instanceof Terrain) {
				thing = UndoAction.Thing.TERRAIN;
			} else if (mo instanceof MapShape) {
				thing = UndoAction.Thing.MAP_SHAPE;
			} else if (mo instanceof MapLabel) {
				thing = UndoAction.Thing.LABEL;
			}
			if(undoEnabled) getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, thing, mo, mo.clone(), old, null, null, null));
		}
	}

	public void updateFeatureWorld(boolean undoEnabled, Feature f, boolean selected) {
		updateFeatureLevel(undoEnabled, f, ViewLevel.WORLD, selected, "world");
	}

	public void updateFeatureContinent(boolean undoEnabled, Feature f, boolean selected) {
		updateFeatureLevel(undoEnabled, f, ViewLevel.CONTINENT, selected, "continent");
	}

	public void updateFeatureKingdom(boolean undoEnabled, Feature f, boolean selected) {
		updateFeatureLevel(undoEnabled, f, ViewLevel.KINGDOM, selected, "kingdom");
	}

	public void updateFeatureProvince(boolean undoEnabled, Feature f, boolean selected) {
		updateFeatureLevel(undoEnabled, f, ViewLevel.PROVINCE, selected, "province");
	}

	/**
	 * Sets the per-level visibility flag. When a feature is turned on for a level other than the
	 * one being viewed, and that level has terrain, its position is copied over from the current
	 * view's coordinates so it stays in place. The undo entry keeps the level's old and new
	 * location along with the before/after clones.
	 */
	private void updateFeatureLevel(boolean undoEnabled, Feature f, ViewLevel level, boolean selected, String modifier) {
		Feature old = f.clone();
		Point2D oldloc = f.getLocation(level);
		// Snapshot and old location are taken before anything changes, so undo restores the prior
		// state.
		setFeatureLevelFlag(f, level, selected);
		if (selected && mapUI.viewLevel != level && mapUI.getMapData().getTerrain(level) != null) {
			//Attempt to sync gui viewlvl coords to update coord for this map to maintain its position in space
			Point2D here = f.getLocation(mapUI.viewLevel);
			// A feature with no location at the current view level keeps whatever location it
			// already had at the target level.
			if (here != null) {
				f.setLocation(level, mapUI.getMapData().calculateCoordinateAtNewLevel(mapUI.viewLevel, level, here));
			}
		}
		if(undoEnabled) getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, modifier, oldloc, f.getLocation(level) ));
	}

	/**
	 * A view level not listed here leaves the feature's flags unchanged.
	 */
	private static void setFeatureLevelFlag(Feature f, ViewLevel level, boolean selected) {
		switch (level) {
			case WORLD -> f.setWorld(selected);
			case CONTINENT -> f.setContinent(selected);
			case KINGDOM -> f.setKingdom(selected);
			case PROVINCE -> f.setProvince(selected);
		}
	}
	public void updateFeatureLabelDistance(boolean undoEnabled, Feature f, int newValue) {
		Feature old = f.clone();
		f.setLabelDistance(newValue);
		if(undoEnabled) getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, "distance", null, null ));
	}

	public void updateFeatureLabelPosition(boolean undoEnabled, Feature f, Double newValue) {
		Feature old = f.clone();
		f.setLabelPosition(newValue);
		if(undoEnabled) getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, "position", null, null ));
	}
	public void updateFeatureLabelRotation(boolean undoEnabled, Feature f, Double newValue) {
		// A feature without a label is left alone and records no undo entry.
		if(f.getLabel() == null) return;
		Feature old = f.clone();
		f.getLabel().setRotate(newValue);
		if(undoEnabled) getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, "label rotation", null, null ));
	}

	/**
	 * A null decoration clears the slot. Otherwise a fresh copy is stored, so later edits to fd
	 * don't reach the feature. The index must be within the decoration array.
	 */
	public void updateFeatureDecoration(boolean undoEnabled, Feature f, int index, FeatureDecoration fd) {
		Feature old = f.clone();
		if (fd == null) {
			f.getFeatureDecorations()[index] = null;
		} else {
		f.getFeatureDecorations()[index] = new FeatureDecoration(fd.getText(), fd.getColor(), fd.getLocation());
		}
		if(undoEnabled) getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, index, null, null ));
	}

	public void updateFeatureDecorationString(boolean undoEnabled, Feature f, int index, String newValue) {
		Feature old = f.clone();
		// The slot at index must already hold a decoration; these setters edit it in place.
		f.getFeatureDecorations()[index].setText(newValue);
		if(undoEnabled) getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, index, null, null ));
	}

	public void updateFeatureDecorationLocation(boolean undoEnabled, Feature f, int index, Double loc) {
		Feature old = f.clone();
		f.getFeatureDecorations()[index].setLocation(loc);
		if(undoEnabled) getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, index, null, null ));
	}

	public void updateFeatureDecorationColor(boolean undoEnabled, Feature f, int index, Color color) {
		Feature old = f.clone();
		f.getFeatureDecorations()[index].setColor(color);
		if(undoEnabled) getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, index, null, null ));
	}

	/**
	 * Moves each selected feature to the end of the list (drawn last, on top). With several
	 * features selected, they keep their relative order. Returns false, with nothing pushed, when
	 * no feature was in the list.
	 */
	public boolean moveFeatureTop(List<MapObject> mapobjects) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapobjects) {
			if (mo instanceof Feature) {
				Feature feature = (Feature) mo;
				int oldindex = mapUI.getMapData().getFeatures().indexOf(feature);
				mapUI.getMapData().getFeatures().remove(feature);
				mapUI.getMapData().getFeatures().add(feature);
				uag.addAction(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.FEATURE, feature, mapUI.getMapData().getFeatures().indexOf(feature), oldindex, null, null, null));
			}
		}
		if(uag.getActions().size() > 0) {
			getUndoRedoHandler().push(uag);
			return true;
		}
		return false;
	}

	/**
	 * Moves each selected feature to index 0. With several selected, the last one processed ends
	 * up at the very bottom.
	 */
	public boolean moveFeatureBottom(List<MapObject> mapobjects) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapobjects) {
			if (mo instanceof Feature) {
				Feature feature = (Feature) mo;
				int oldindex = mapUI.getMapData().getFeatures().indexOf(feature);
				mapUI.getMapData().getFeatures().remove(feature);
				mapUI.getMapData().getFeatures().add(0, feature);
				uag.addAction(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.FEATURE, feature, mapUI.getMapData().getFeatures().indexOf(feature), oldindex, null, null, null));
			}
		}
		if(uag.getActions().size() > 0) {
			getUndoRedoHandler().push(uag);
			return true;
		}
		return false;
	}

	/**
	 * Moves each selected feature one step down in draw order, measured only against features
	 * whose boxes overlap it at the current view level. Non-features in the list are ignored. Each
	 * feature is one action, grouped into a single undo step.
	 */
	public boolean moveFeatureDown(List<MapObject> mapobjects) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapobjects) {
			if (mo instanceof Feature) {
				Feature feature = (Feature) mo;
				int oldindex = mapUI.getMapData().getFeatures().indexOf(feature);
				Point2D pt = feature.getLocation(mapUI.viewLevel);
				// Box half-width is 1.5 times the scale; half-height uses the height scale when it
				// is positive, else the width scale. For example, scale 10 with height scale 0 at
				// (100,100) gives a box from (85,85) to (115,115).
				double x = pt.getX() - feature.getScaleFallbackType() * 1.5;
				double y = pt.getY() - (feature.getScaleHtFallbackType() > 0 ? feature.getScaleHtFallbackType() * 1.5 : feature.getScaleFallbackType() * 1.5);
				double oppx = pt.getX() + feature.getScaleFallbackType() * 1.5;
				double oppy = pt.getY() + (feature.getScaleHtFallbackType() > 0 ? feature.getScaleHtFallbackType() * 1.5 : feature.getScaleFallbackType() * 1.5);
				Polygon featureshape = new Polygon();
				featureshape.getPoints().addAll(
						x, y,
						oppx, y,
						oppx, oppy,
						x, oppy);

				mapUI.getMapData().getFeatures().remove(feature);

				boolean readded = false;
				// Walks toward lower indices from the slot just below the old position; after the
				// remove, index oldindex-1 still holds the same neighbour it did before.
				for (int i = oldindex - 1; i >= 0; i--) {
					// The cast assumes every entry in the feature list is a Feature.
					Feature f = (Feature) mapUI.getMapData().getFeatures().get(i);
					Point2D fpt = f.getLocation(mapUI.viewLevel);
					double fx = fpt.getX() - f.getScaleFallbackType() * 1.5;
					double fy = fpt.getY() - (f.getScaleHtFallbackType() > 0 ? f.getScaleHtFallbackType() * 1.5 : f.getScaleFallbackType() * 1.5);
					double foppx = fpt.getX() + f.getScaleFallbackType() * 1.5;
					double foppy = fpt.getY() + (f.getScaleHtFallbackType() > 0 ? f.getScaleHtFallbackType() * 1.5 : f.getScaleFallbackType() * 1.5);
					Polygon fshape = new Polygon();
					fshape.getPoints().addAll(
							fx, fy,
							foppx, fy,
							foppx, foppy,
							fx, foppy);
					if (featureshape.intersects(fshape.getBoundsInLocal())) {
						// Inserting at i places the feature directly beneath the first overlapping
						// feature found below it, so it moves past exactly one overlapping
						// neighbour; features that don't overlap are skipped.
						mapUI.getMapData().getFeatures().add(Math.min(mapUI.getMapData().getFeatures().size(), i), feature);
						uag.addAction(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.FEATURE, feature, mapUI.getMapData().getFeatures().indexOf(feature), oldindex, null, null, null));
						readded = true;
						break;
					}
				}
				// No overlapping feature below, so the feature goes to the very bottom (index 0)
				// even if features that don't overlap sat below it.
				if (!readded) {
					mapUI.getMapData().getFeatures().add(0, feature);
					uag.addAction(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.FEATURE, feature, mapUI.getMapData().getFeatures().indexOf(feature), oldindex, null, null, null));
				}
			}
		}
		if(uag.getActions().size() > 0) {
			getUndoRedoHandler().push(uag);
			return true;
		}
		return false;
	}

	public boolean moveFeatureUp(List<MapObject> mapobjects) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapobjects) {
			if (mo instanceof Feature) {
				Feature feature = (Feature) mo;
				int oldindex = mapUI.getMapData().getFeatures().indexOf(feature);
				Point2D pt = feature.getLocation(mapUI.viewLevel);
				double x = pt.getX() - feature.getScaleFallbackType() * 1.5;
				double y = pt.getY() - (feature.getScaleHtFallbackType() > 0 ? feature.getScaleHtFallbackType() * 1.5 : feature.getScaleFallbackType() * 1.5);
				double oppx = pt.getX() + feature.getScaleFallbackType() * 1.5;
				double oppy = pt.getY() + (feature.getScaleHtFallbackType() > 0 ? feature.getScaleHtFallbackType() * 1.5 : feature.getScaleFallbackType() * 1.5);
				Polygon featureshape = new Polygon();
				featureshape.getPoints().addAll(
						x, y,
						oppx, y,
						oppx, oppy,
						x, oppy);

				mapUI.getMapData().getFeatures().remove(feature);

				boolean readded = false;
				// After the remove, index oldindex holds the feature that sat just above this one,
				// so the search toward the top starts there.
				for (int i = oldindex; i < mapUI.getMapData().getFeatures().size(); i++) {
					Feature f = (Feature) mapUI.getMapData().getFeatures().get(i);
					Point2D fpt = f.getLocation(mapUI.viewLevel);
					double fx = fpt.getX() - f.getScaleFallbackType() * 1.5;
					double fy = fpt.getY() - (f.getScaleHtFallbackType() > 0 ? f.getScaleHtFallbackType() * 1.5 : f.getScaleFallbackType() * 1.5);
					double foppx = fpt.getX() + f.getScaleFallbackType() * 1.5;
					double foppy = fpt.getY() + (f.getScaleHtFallbackType() > 0 ? f.getScaleHtFallbackType() * 1.5 : f.getScaleFallbackType() * 1.5);
					Polygon fshape = new Polygon();
					fshape.getPoints().addAll(
							fx, fy,
							foppx, fy,
							foppx, foppy,
							fx, foppy);
					if (featureshape.intersects(fshape.getBoundsInLocal())) {
						// Inserting at i+1 places the feature just above the first overlapping
						// feature; i+1 never exceeds size, so the min only guards the bound.
						int newindex = Math.min(mapUI.getMapData().getFeatures().size(), i + 1);
						mapUI.getMapData().getFeatures().add(newindex, feature);
						uag.addAction(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.FEATURE, feature, newindex, oldindex, null, null, null));
						readded = true;
						break;
					}
				}
				// No overlapping feature above, so the feature goes to the top (end of the list).
				if (!readded) {
					mapUI.getMapData().getFeatures().add(feature);
					uag.addAction(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.FEATURE, feature, mapUI.getMapData().getFeatures().indexOf(feature), oldindex, null, null, null));
				}
			}
		}
		if(uag.getActions().size() > 0) {
			getUndoRedoHandler().push(uag);
			return true;
		}
		return false;
	}

	public void renameLayer(MapLayer mapLayer, String newName) {
		UndoActionGroup uag = new UndoActionGroup();
		String oldName = mapLayer.getName();
		mapLayer.setName(newName);
		// Undo keeps both names, so undo and redo can swap between them.
		getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LAYER, mapLayer, newName, oldName, null, null, null));
		getUndoRedoHandler().push(uag);
	}

	public MapLabel placeMapLabel(ViewLevel vl, String style, String text, String fontFace, Color color, double outlineSize, Color outlineColor, Color backgroundColor, Color dropShadowColor, double dropShadowRadius, double dropShadowSpread, double rotate, boolean isWorld, boolean isContinent, boolean isKingdom, boolean isProvince, boolean isBold, boolean isItalic, boolean gmOnly, TextAlignment textAlign, double adjustScaleFactor, String tags, MapLayer layer, Point2D pt, Point2D controlPt1, Point2D controlPt2, Point2D endPt, double scale) {
		// With no layer given, labels go to the "Labels" layer, which is created and inserted at
		// index 1 when missing; this requires at least one layer to already exist.
		if(layer == null) {
			layer = mapUI.getMapData().getMapLayer("Labels");
			if (layer == null) {
				layer = new MapLayer("Labels");
				mapUI.getMapData().getMapLayers().add(1, layer);
			}
		}
		MapLabel ml = MapLabel.builder().style(style).text(text).fontFace(fontFace).color(color).outlineSize(outlineSize).outlineColor(outlineColor).backgroundColor(backgroundColor).dropShadowColor(dropShadowColor).dropShadowRadius(dropShadowRadius).dropShadowSpread(dropShadowSpread).rotate(rotate).isWorld(isWorld).isContinent(isContinent).isKingdom(isKingdom).isProvince(isProvince).isBold(isBold).isItalic(isItalic).gmOnly(gmOnly).textAlignment(textAlign).tags(tags).mapLayer(layer).build();
		// The label is placed at the view level reported by the UI; the vl argument is not used.
		mapData.addNewMapLabel(mapUI.getViewLevel(), ml, pt, controlPt1, controlPt2, endPt, scale);
		getUndoRedoHandler().push(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LABEL, ml, null, null, null, null, null));
		return ml;
	}

	public void deleteLabel(MapLabel label) {
		mapUI.getMapData().getMapLabels().remove(label);
		getUndoRedoHandler().push(new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.LABEL, label, null, null, null, null, null));
	}

	public void updateLabelColor(boolean undoEnabled, MapLabel label, Color newValue) {
		MapLabel old = label.clone();
		label.setColor(newValue);
		if (undoEnabled)
			getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL, label, label.clone(), old, null, null, null));
	}

	public void updateLabelOutlineSize(boolean undoEnabled, MapLabel label, Double newValue) {
		MapLabel old = label.clone();
		label.setOutlineSize(newValue);
		if (undoEnabled)
			getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL, label, label.clone(),old, null, null, null));
	}

	public void updateLabelLineSpacing(boolean undoEnabled, MapLabel label, Double newValue) {
		MapLabel old = label.clone();
		label.setLineSpacing(newValue);
		if (undoEnabled)
			getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL, label, label.clone(),old, null, null, null));
	}
	public void updateLabelOutlineColor(boolean undoEnabled, MapLabel label, Color newValue) {
		MapLabel old = label.clone();
		label.setOutlineColor(newValue);
		if (undoEnabled)
			getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL, label, label.clone(),old, null, null, null));
	}
}
