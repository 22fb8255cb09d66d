package com.obvibex.ographer.model;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.undo.UndoAction;
import com.obvibex.ographer.undo.UndoAction.Action;
import com.obvibex.ographer.undo.UndoAction.Thing;
import com.obvibex.ographer.undo.UndoActionGroup;
import java.util.List;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

public class MapController {
	
	final MapUI mapUI;
	
	/**
	 * Adds to a caller-supplied group and never pushes it. The caller owns the group and decides
	 * when it reaches the undo handler.
	 */
	public void updateShapeWorld(boolean undoEnabled, MapShape ms, boolean newValue, UndoActionGroup uag) {
		// The clone is taken before the setter so it keeps the pre-change state. Moving it below
		// setWorld would make the old and new snapshots identical.
		MapShape old = ms.clone();	
		ms.setWorld(newValue);		
		if(undoEnabled) {
			// The second ms.clone() snapshots the post-change state. The live ms is passed as
			// well, so undo and redo can restore that same object from either copy.
			uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "world", null, null));
		}
	}
	
	/**
	 * Collects one action per MapShape into a single group, so one undo reverts the change on
	 * every selected shape. Objects that are not MapShapes are ignored.
	 */
	public void updateShapeContinent(boolean undoEnabled, List<MapObject> mapshapes, boolean newValue) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				updateShapeContinent(undoEnabled,ms,newValue,uag);
			}
		}
		
		if(undoEnabled) {
			// The group is pushed even when the list held no MapShapes, which leaves an empty
			// entry in the undo history.
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Single-shape form used by the list overload. It only records into uag and leaves pushing to
	 * the caller.
	 */
	public void updateShapeContinent(boolean undoEnabled, MapShape ms, boolean newValue, UndoActionGroup uag) {
		MapShape old = ms.clone();		
		ms.setContinent(newValue);
		
		if(undoEnabled) {
			uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "continent", null, null));
		}
	}
	
	public void updateShapeKingdom(boolean undoEnabled, List<MapObject> mapshapes, boolean newValue) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				updateShapeKingdom(undoEnabled,ms,newValue,uag);
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Single-shape form. It records into the shared group without pushing, so several shapes undo
	 * together.
	 */
	public void updateShapeKingdom(boolean undoEnabled, MapShape ms, boolean newValue, UndoActionGroup uag) {
		MapShape old = ms.clone();	
		ms.setKingdom(newValue);		
		if(undoEnabled) {
			uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "kingdom", null, null));
		}
	}
	
	public void updateShapeProvince(boolean undoEnabled, List<MapObject> mapshapes, boolean newValue) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				updateShapeProvince(undoEnabled,ms,newValue,uag);
			}
		}		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Single-shape form. It records into the shared group without pushing.
	 */
	public void updateShapeProvince(boolean undoEnabled, MapShape ms, boolean newValue, UndoActionGroup uag) {
		MapShape old = ms.clone();		
		ms.setProvince(newValue);		
		if(undoEnabled) {
			uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "province", null, null));
		}
	}
	
	public void updateShapeMapLayer(boolean undoEnabled, List<MapObject> mapshapes, MapLayer layer) {
		UndoActionGroup uag = new UndoActionGroup();		
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				MapShape old = ms.clone();
				
				// A null layer, or a shape already on this layer, is skipped, so no undo action is
				// recorded for a move that changes nothing.
				if(layer != null && !layer.equals(old.getMapLayer())) { 
					ms.setMapLayer(layer);
					uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
				}	
			}
		}
		
		// Unlike the other bulk updates, an empty group is not pushed, so a layer change that
		// moves no shape leaves the undo history unchanged.
		if(undoEnabled && !uag.getActions().isEmpty()) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * The action is added to the group even when undo is disabled. The group is then simply
	 * dropped, because only the push checks undoEnabled.
	 */
	public void updateShapeSnap(boolean undoEnabled, List<MapObject> mapshapes, boolean newValue) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				MapShape old = ms.clone();
				ms.setSnapVertices(newValue);
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	public void updateShapeMatchTileBorder(boolean undoEnabled, List<MapObject> mapshapes, boolean newValue) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				MapShape old = ms.clone();
				ms.setMatchTileBorders(newValue);
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	public void updateShapeStrokeLineCap(boolean undoEnabled, List<MapObject> mapshapes, StrokeLineCap lineCap) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				MapShape old = ms.clone();	
				// Changes the underlying JavaFX shape directly, not a MapShape field. The clone
				// must capture the shape's stroke settings for undo to restore them.
				ms.getShape().setStrokeLineCap(lineCap);
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "linecap", null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}

	public void updateShapeStrokeLineJoin(boolean undoEnabled, List<MapObject> mapshapes, StrokeLineJoin lineJoin) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				MapShape old = ms.clone();	
				ms.getShape().setStrokeLineJoin(lineJoin);
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "linejoin", null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	public void updateShapeArcStart(boolean undoEnabled, List<MapObject> mapshapes, Double start) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			// Only shapes whose JavaFX node is an Arc are touched; other MapShapes and non-shape
			// objects are skipped without adding an undo action.
			if(mo instanceof MapShape && ((MapShape)mo).getShape() instanceof Arc) {
				MapShape ms = (MapShape) mo;
				Arc arc = (Arc) ms.getShape();
				MapShape old = ms.clone();	
				arc.setStartAngle(start);
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	public void updateShapeArcExtent(boolean undoEnabled, List<MapObject> mapshapes, Double extent) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape && ((MapShape)mo).getShape() instanceof Arc) {
				MapShape ms = (MapShape) mo;
				Arc arc = (Arc) ms.getShape();
				MapShape old = ms.clone();	
				// The extent is stored as the Arc's length property, in degrees, as JavaFX defines
				// it.
				arc.setLength(extent);
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	public void updateShapeArcType(boolean undoEnabled, List<MapObject> mapshapes, ArcType type) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape && ((MapShape)mo).getShape() instanceof Arc) {
				MapShape ms = (MapShape) mo;
				Arc arc = (Arc) ms.getShape();
				MapShape old = ms.clone();	
				arc.setType(type);
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * @param detail "width" "distance" "length" or "separation";
	 * 		any other value returns without changes.
	 */
	public void updateExtraLineDetail(boolean undoEnabled, List<MapObject> mapshapes, double newVal, String detail) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				// The snapshot comes before the detail check. If the check hits the else branch,
				// the method returns with this copy unused.
				MapShape old = ms.clone();
				
				if(detail.equals("width")) {
					ms.setExtraLineWidth(newVal);
				} else if(detail.equals("distance")) {
					ms.setExtraLineDistance(newVal);
				} else if(detail.equals("length")) {
					ms.setExtraLineLength(newVal);
				} else if(detail.equals("separation")) {
					ms.setExtraLineSeparation(newVal);
				} else {
					// Exits the whole method, not just this shape. No group is pushed, and the
					// loop stops at the first MapShape it reaches, so nothing in the list is
					// modified.
					return;
				}
				
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	public void updateShapeDropShadow(boolean undoEnabled, List<MapObject> mapshapes, Boolean enabled, Color c,
			double xOff, double yOff, double spread, double radius) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				// All six drop-shadow settings change together and are recorded as one action per
				// shape, so undo restores the whole effect at once.
				ms.setDropShadow(enabled);
				ms.setDsColor(c);
				ms.setDsOffsetX(xOff);
				ms.setDsOffsetY(yOff);
				ms.setDsSpread(spread);
				ms.setDsRadius(radius);
				
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	public void updateShapeDropShadowSpread(boolean undoEnabled, List<MapObject> mapshapes, Double spread) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setDsSpread(spread);
			
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "spread", null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	public void updateShapeDropShadowRadius(boolean undoEnabled, List<MapObject> mapshapes, Double radius) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setDsRadius(radius);
			
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "radius", null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	public void updateShapeDropShadowOffsetX(boolean undoEnabled, List<MapObject> mapshapes, Double offset) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setDsOffsetX(offset);
			
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "offsetx", null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}

	public void updateShapeDropShadowOffsetY(boolean undoEnabled, List<MapObject> mapshapes, Double offset) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setDsOffsetY(offset);
			
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "offsety", null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}

	
	public void updateShapeDropShadowColor(boolean undoEnabled, List<MapObject> mapshapes, Color c) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setDsColor(c);
			
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "dscolor", null, null));
			}
		}
		
		if(undoEnabled) {
			// Reaches the undo handler through mapUI's controller rather than this object. It only
			// reaches the same handler if that controller is this instance.
			mapUI.getController().getUndoRedoHandler().push(uag);
		}
	}

	public void updateShapeBoxBlur(boolean undoEnabled, List<MapObject> mapshapes, 
			Boolean enabled, Double width, Double height, Integer iterations) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				// Enable flag, size and iteration count are set together and undone as a single
				// action for each shape.
				ms.setBoxBlur(enabled);
				ms.setBbWidth(width);
				ms.setBbHeight(height);
				ms.setBbIterations(iterations);
				
				// The action is only built when undo is enabled, which avoids the second clone
				// when undo is off.
				if(undoEnabled) {
					uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
				}
			}
		}
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	public void updateShapeInnerShadow(boolean undoEnabled, List<MapObject> mapshapes, 
			Boolean enabled, Color c, double xOff, double yOff, double choke, double radius) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				// All six inner-shadow settings are set together and undone as one action for each
				// shape.
				ms.setInnerShadow(enabled);
				ms.setInsColor(c);
				ms.setInsOffsetX(xOff);
				ms.setInsOffsetY(yOff);
				ms.setInsChoke(choke);
				ms.setInsRadius(radius);
				
				if(undoEnabled) {
					uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
				}
			}
		}
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	public void updateShapeInnerShadowChoke(boolean undoEnabled, List<MapObject> mapshapes, Double choke) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setInsChoke(choke);
			
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "choke", null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	public void updateShapeInnerShadowRadius(boolean undoEnabled, List<MapObject> mapshapes, Double radius) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setInsRadius(radius);
			
				// "radius" is the same property tag the drop-shadow radius update uses. The tag
				// alone does not show which effect changed; only the snapshots do.
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "radius", null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	public void updateShapeInnerShadowOffsetX(boolean undoEnabled, List<MapObject> mapshapes, Double offset) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setInsOffsetX(offset);
			
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "offsetx", null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	public void updateShapeInnerShadowOffsetY(boolean undoEnabled, List<MapObject> mapshapes, Double offset) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setInsOffsetY(offset);
			
				if(undoEnabled) {
					uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "offsety", null, null));
				}
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	public void updateShapeInnerShadowColor(boolean undoEnabled, List<MapObject> mapshapes, Color c) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setInsColor(c);
			
				if(undoEnabled) {
					// This tag is "color", while the drop-shadow color update uses "dscolor".
					uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "color", null, null));
				}
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	public void updateShapeBBWidth(boolean undoEnabled, List<MapObject> mapshapes, Double width) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setBbWidth(width);
			
				if(undoEnabled) {
					// The "width" tag is for the box-blur width. It is the same string that
					// updateExtraLineDetail accepts as a detail name, but that method uses no tag.
					uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "width", null, null));
				}
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	public void updateShapeBBHeight(boolean undoEnabled, List<MapObject> mapshapes, Double height) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setBbHeight(height);
			
				if(undoEnabled) {
					uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "height", null, null));
				}
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	public void updateShapeBBIterations(boolean undoEnabled, List<MapObject> mapshapes, Integer iterations) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				// The Integer is passed as it is. A null argument reaches setBbIterations
				// unchanged, and this method adds no check or default.
				ms.setBbIterations(iterations);
			
				if(undoEnabled) {
					uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "iterations", null, null));
				}
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
}
