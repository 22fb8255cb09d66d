/*
 * Replays recorded map edits in either direction. Callers push UndoAction records onto an
 * UndoStack. handleUndo and handleRedo take the current record from that stack and pass it to
 * undoRedo, with the old value plus isRedo false, or the new value plus isRedo true. undoRedo
 * branches first on the action kind and then on the kind of thing edited. It casts the record's
 * object, values and modifiers to concrete types, applies the chosen value to the live shape,
 * feature, label or MapData list, and then redraws through MapUI. All edits touch the MapData and
 * MapUI objects passed to the constructor, so changes show at once in the rest of the program.
 */
package com.obvibex.ographer.model;

import com.obvibex.ographer.model.MapData.Layer;
import com.obvibex.ographer.model.MapData.ViewLevel;
import com.obvibex.ographer.model.UndoAction.Action;
import com.obvibex.ographer.model.UndoAction.Thing;
import com.obvibex.ographer.ui.MapUI;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javafx.event.ActionEvent;
import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

public class UndoRedoHandler {
    /**
     * Holds the edit history. Which record getCurrentActionUndo and getCurrentActionRedo return,
     * and how the position moves, is decided inside UndoStack.
     */
    UndoStack undoStack = new UndoStack();

    /**
     * The model whose feature, label, shape and terrain collections are changed directly when a
     * record is replayed.
     */
    MapData mapData;
    /**
     * Used to redraw the map after every applied change. It is also the source of the view level
     * in old_handleRedo.
     */
    MapUI mapUI;

    public UndoRedoHandler(MapData md, MapUI mu){
        mapData = md;
        mapUI = mu;
    }

    /**
     * Only records an edit that the caller has already made on the model. Nothing is applied or
     * redrawn here.
     */
    public void push(UndoAction action){
        undoStack.add(action);
    }

    /**
     * A null record means there is nothing to undo. Otherwise the old value is passed with isRedo
     * false, so MODIFY-style cases restore the prior state, while ADD and REMOVE cases use the
     * flag to choose the reverse operation.
     */
    public void handleUndo(ActionEvent event) {
        UndoAction ua = undoStack.getCurrentActionUndo();
        if (ua == null){
            return;
        }

        undoRedo(ua,ua.getOldValue(),false);
    }

    /**
     * changeto is the value to apply in MODIFY-style cases. ADD, REMOVE and the arc branch ignore
     * it and read the record's own fields, choosing by isRedo. Each branch casts getObject and
     * changeto to the type expected for its action and thing, so a record built with other types
     * fails with a ClassCastException. A thing with no branch under an action leaves the map
     * unchanged and is not redrawn.
     */
    public void undoRedo(UndoAction ua, Object changeto, boolean isRedo){
        if(ua==null){return;}

		switch(ua.getAction()){
		case ADD:
			// A point added to an existing shape. getObject is the MapShape, and how the point is
			// stored depends on the JavaFX shape type.
			if (ua.getThing().equals(Thing.LINE_PT)) {
				if(((MapShape) ua.getObject()).getShape() instanceof Polygon){
					Polygon p = (Polygon)(((MapShape) ua.getObject()).getShape());
					Point2D pt = ((Point2D)ua.getNewValue());
					// Redo appends the x,y pair to the end of the flat coordinate list, whatever
					// its earlier position. For example [0,0, 10,0] plus point (5,5) becomes [0,0,
					// 10,0, 5,5].
					if(isRedo){
						p.getPoints().add(pt.getX());
						p.getPoints().add(pt.getY());
					} else {
						// Undo rebuilds the list and keeps only the pairs not equal to the point,
						// so every matching pair is dropped, duplicates included. For example
						// [0,0, 5,5, 10,0, 5,5] without (5,5) becomes [0,0, 10,0]. The step of two
						// relies on the list always holding whole x,y pairs.
						List<Double> retain = new ArrayList<>();
						for(int i=0; i<p.getPoints().size(); i=i+2) {
							Point2D polypt = new Point2D(p.getPoints().get(i),p.getPoints().get(i+1));
							if(!polypt.equals(pt)){
								retain.add(p.getPoints().get(i));
								retain.add(p.getPoints().get(i+1));
							}
						}
						p.getPoints().setAll(retain);
					}
				} else if (((MapShape) ua.getObject()).getShape() instanceof Path){
					Path p = ((Path)((MapShape) ua.getObject()).getShape());
					if(isRedo){
						// modifier1 holds the element's index in the path. Undo removes the first
						// element equal to the stored PathElement rather than removing by index.
						p.getElements().add((Integer)ua.getModifier1(),((PathElement)ua.getNewValue()));
					} else {
						p.getElements().remove(ua.getNewValue());
					}
				} else if(((MapShape) ua.getObject()).getShape() instanceof Arc){
					Arc a = ((Arc)((MapShape) ua.getObject()).getShape());
					if(isRedo){
						// For an arc, the new value is the center and modifier1 holds the radii.
						// On undo the old value gives the previous center and modifier2 gives the
						// previous radii, so adding a point reshapes the arc instead of adding an
						// element.
						a.setCenterX(((Point2D)ua.getNewValue()).getX());
						a.setCenterY(((Point2D)ua.getNewValue()).getY());
						a.setRadiusX(((Point2D)ua.getModifier1()).getX());
						a.setRadiusY(((Point2D)ua.getModifier1()).getY());
					} else {
						a.setCenterX(((Point2D)ua.getOldValue()).getX());
						a.setCenterY(((Point2D)ua.getOldValue()).getY());
						a.setRadiusX(((Point2D)ua.getModifier2()).getX());
						a.setRadiusY(((Point2D)ua.getModifier2()).getY());
					}
				}
				mapUI.draw();
			} else if (ua.getThing().equals(Thing.FEATURE)) {
				// Redo adds the feature at the end of the list, so it is drawn in the last
				// position rather than its former one.
				if(isRedo){
					mapData.getFeatures().add((Feature) ua.getObject());
				} else {
					mapData.getFeatures().remove((Feature) ua.getObject());
				}
				mapUI.draw();
			} else if (ua.getThing().equals(Thing.LABEL)) {
				if(isRedo){
					mapData.getMapLabels().add((MapLabel) ua.getObject());
				} else {
					mapData.getMapLabels().remove((MapLabel) ua.getObject());
				}
				mapUI.draw();
            }
            break;

		case MODIFY:
			if (ua.getThing().equals(Thing.TERRAIN)) {
				// modifier3 names the view level's terrain grid, modifier1 and modifier2 are the
				// two grid indices, and changeto is the new terrain type string.
				mapData.getTerrain((ViewLevel)ua.getModifier3())[(int) ua.getModifier1()][(int) ua.getModifier2()].setType((String) changeto);
				mapUI.draw();
			} else if (ua.getThing().equals(Thing.FEATURE)) {
				Feature f = (Feature) ua.getObject();
				// modifier1 names which boolean flag changed. An unknown key changes nothing, but
				// the map is still redrawn.
				if("fillhexbottom".equals(ua.getModifier1())){
					f.setFillHexBottom((Boolean)changeto);
				} else if ("placefreely".equals(ua.getModifier1())){
					f.setPlaceFreely((Boolean)changeto);
				} else if ("hideterrainicon".equals(ua.getModifier1())){
					f.setHideTerrainIcon((Boolean)changeto);
				}

				mapUI.draw();
			} else if (ua.getThing().equals(Thing.SHAPE)) {
				MapShape ms = (MapShape) ua.getObject();
				// Here the old and new values are whole snapshots. makeIdenticalTo copies the
				// snapshot's state onto the live object, so one record can restore many properties
				// at once.
				ms.makeIdenticalTo((Undoable) changeto);
				mapUI.draw();
			} else if (ua.getThing().equals(Thing.LABEL)) {
				MapLabel ml = (MapLabel) ua.getObject();
				ml.makeIdenticalTo((Undoable) changeto);
				mapUI.draw();
            }
            break;

		case MODIFY_BOX_BLUR:
			if (ua.getThing().equals(Thing.SHAPE)) {
				// modifier1 names the single box blur setting that changed. Any other value, null
				// included, means changeto is a Properties object carrying all four settings.
				MapShape ms = (MapShape) ua.getObject();
				if("enabled".equals(ua.getModifier1())){
					ms.setBoxBlur((Boolean) changeto);
					mapUI.draw();
				} else if("iterations".equals(ua.getModifier1())){
					ms.setBbIterations((Integer) changeto);
					mapUI.draw();
				} else if("width".equals(ua.getModifier1())){
					ms.setBbWidth((Double) changeto);
					mapUI.draw();
				} else if("height".equals(ua.getModifier1())){
					ms.setBbHeight((Double) changeto);
					mapUI.draw();
				} else { //All settings at once, held in a Properties object
					Properties props = (Properties)changeto;
					ms.setBoxBlur((Boolean)props.get("enabled"));
					ms.setBbIterations((Integer)props.get("iterations"));
					ms.setBbWidth((Double)props.get("width"));
					ms.setBbHeight((Double)props.get("height"));
					mapUI.draw();
				}
            }
            break;

		case MODIFY_GRADIENT_EDGE:
			if (ua.getThing().equals(Thing.SHAPE)) {
				MapShape ms = (MapShape) ua.getObject();
				ms.setGradientEdge((Boolean) changeto);
				mapUI.draw();
            }
            break;

		case MODIFY_CLOSURE:
			if (ua.getThing().equals(Thing.SHAPE)) {
				MapShape ms = (MapShape) ua.getObject();
				((Arc)ms.getShape()).setType((ArcType) changeto);
				mapUI.draw();
            }
            break;

		case MODIFY_COLOR:
			if (ua.getThing().equals(Thing.FEATURE)) {
				Feature f = (Feature) ua.getObject();
				f.setOverrideColor((Color) changeto);
				mapUI.draw();
			} else if (ua.getThing().equals(Thing.LABEL)) {
				MapLabel ml = (MapLabel) ua.getObject();
				ml.setColor((Color) changeto);
				mapUI.draw();
            }
            break;

		case MODIFY_DROP_SHADOW:
			if (ua.getThing().equals(Thing.SHAPE)) {
				// Same scheme as box blur: a known modifier1 key sets one drop shadow property,
				// and anything else treats changeto as Properties holding all six settings.
				MapShape ms = (MapShape) ua.getObject();
				if("enabled".equals(ua.getModifier1())){
					ms.setDropShadow((Boolean) changeto);
					mapUI.draw();
				} else if("spread".equals(ua.getModifier1())){
					ms.setDsSpread((Double) changeto);
					mapUI.draw();
				} else if("radius".equals(ua.getModifier1())){
					ms.setDsRadius((Double) changeto);
					mapUI.draw();
				} else if("offsetx".equals(ua.getModifier1())){
					ms.setDsOffsetX((Double) changeto);
					mapUI.draw();
				} else if("offsety".equals(ua.getModifier1())){
					ms.setDsOffsetY((Double) changeto);
					mapUI.draw();
				} else if("color".equals(ua.getModifier1())){
					ms.setDsColor((Color) changeto);
					mapUI.draw();
				} else { //All settings at once, held in a Properties object

					Properties props = (Properties)changeto;
					ms.setDropShadow((Boolean)props.get("enabled"));
					ms.setDsColor((Color)props.get("color"));
					ms.setDsOffsetX((Double)props.get("offsetx"));
					ms.setDsOffsetY((Double)props.get("offsety"));
					ms.setDsSpread((Double)props.get("spread"));
					ms.setDsRadius((Double)props.get("radius"));
					mapUI.draw();
				}
            }
            break;

		case MODIFY_END_ANGLE:
			if (ua.getThing().equals(Thing.SHAPE)) {
				MapShape ms = (MapShape) ua.getObject();
				((Arc)ms.getShape()).setLength((Double) changeto);
				mapUI.draw();
            }
            break;

		case MODIFY_FILL:
			if (ua.getThing().equals(Thing.SHAPE)) {
				MapShape ms = (MapShape) ua.getObject();
				ms.getShape().setFill((Paint) changeto);
				// Textures travel in the modifiers: modifier2 is applied on redo and modifier3 on
				// undo. They are applied only when at least one is set. If a fill change had no
				// texture before (modifier3 null) and has one now, undo sets the texture to null.
				if(ua.getModifier2()!=null || ua.getModifier3()!=null){
					ms.setFillTexture(isRedo?(TextureType)ua.getModifier2():(TextureType)ua.getModifier3());
				}
				mapUI.draw();
            }
            break;

		case MODIFY_FONT:
			if (ua.getThing().equals(Thing.LABEL)) {
				MapLabel ml = (MapLabel) ua.getObject();
				ml.setFontFace((String) changeto);
				mapUI.draw();
            }
            break;

		case MODIFY_GM_ONLY:
			if (ua.getThing().equals(Thing.LABEL)) {
				MapLabel ml = (MapLabel) ua.getObject();
				ml.setGMOnly((Boolean) changeto);
				mapUI.draw();
			} else if (ua.getThing().equals(Thing.FEATURE)) {
				Feature f = (Feature) ua.getObject();
				f.setGMOnly((Boolean) changeto);
				mapUI.draw();
			} else if (ua.getThing().equals(Thing.SHAPE)) {
				((MapShape) ua.getObject()).setGmOnly((Boolean) changeto);
				mapUI.draw();
            }
            break;

		case MODIFY_HEIGHT:
			if (ua.getThing().equals(Thing.FEATURE)) {
				Feature f = (Feature) ua.getObject();
				f.setScaleHt((Double) changeto);
				mapUI.draw();
            }
            break;

		case MODIFY_INNER_SHADOW:
			// Same scheme as drop shadow, with choke in place of spread.
			if (ua.getThing().equals(Thing.SHAPE)) {
				MapShape ms = (MapShape) ua.getObject();
				if("enabled".equals(ua.getModifier1())){
					ms.setInnerShadow((Boolean) changeto);
					mapUI.draw();
				} else if("choke".equals(ua.getModifier1())){
					ms.setInsChoke((Double) changeto);
					mapUI.draw();
				} else if("radius".equals(ua.getModifier1())){
					ms.setInsRadius((Double) changeto);
					mapUI.draw();
				} else if("offsetx".equals(ua.getModifier1())){
					ms.setInsOffsetX((Double) changeto);
					mapUI.draw();
				} else if("offsety".equals(ua.getModifier1())){
					ms.setInsOffsetY((Double) changeto);
					mapUI.draw();
				} else if("color".equals(ua.getModifier1())){
					ms.setInsColor((Color) changeto);
					mapUI.draw();
				} else { //All settings at once, held in a Properties object

					Properties props = (Properties)changeto;
					ms.setInnerShadow((Boolean)props.get("enabled"));
					ms.setInsColor((Color)props.get("color"));
					ms.setInsOffsetX((Double)props.get("offsetx"));
					ms.setInsOffsetY((Double)props.get("offsety"));
					ms.setInsChoke((Double)props.get("choke"));
					ms.setInsRadius((Double)props.get("radius"));
					mapUI.draw();
				}
            }
            break;

		case MODIFY_LABEL:
			if (ua.getThing().equals(Thing.FEATURE)) {
				Feature f = (Feature) ua.getObject();
				// The record targets the feature, but text, style and color changes go to the
				// feature's own label.
				MapLabel ml = f.getLabel();

				//Determine what about the label has changed (if appropriate)
                if("text".equals(ua.getModifier1())){
	    			if(changeto instanceof String){
	    				ml.setText((String)changeto);
	    			} else if (changeto instanceof MapLabel){
	    				f.setLabel((MapLabel)changeto);
	    			}
	    		} else if ("bold".equals(ua.getModifier1())) {
					ml.setBold((Boolean) changeto);
				} else if ("italic".equals(ua.getModifier1())) {
					ml.setItalic((Boolean) changeto);
                } else if ("size".equals(ua.getModifier1())) {
                    ml.setScale((Double) changeto);
                } else if ("outlinecolor".equals(ua.getModifier1())) {
                    ml.setOutlineColor((Color) changeto);
                } else if ("color".equals(ua.getModifier1())) {
                    ml.setColor((Color) changeto);
				} else if ("font".equals(ua.getModifier1())) {
					ml.setFontFace((String) changeto);
                }

				mapUI.draw();
            }
            break;

		case MODIFY_LAYER:
			if (ua.getThing().equals(Thing.SHAPE)) {
				MapShape ms = (MapShape) ua.getObject();
				// The shape moves between map layers. The model's shape list is unchanged, so
				// drawing order within a layer stays the same.
				ms.setMapLayer((Layer) changeto);
				mapUI.draw();
            }
			break;

		case MODIFY_OUTLINE_COLOR:
			if (ua.getThing().equals(Thing.LABEL)) {
				MapLabel ml = (MapLabel) ua.getObject();
				ml.setOutlineColor((Color) changeto);
				mapUI.draw();
            }
            break;

		case MODIFY_OPACITY:
			if (ua.getThing().equals(Thing.SHAPE)) {
				MapShape ms = (MapShape) ua.getObject();
				ms.getShape().setOpacity((Double) changeto);
				mapUI.draw();
            }
            break;

		case MODIFY_ROTATION:
			if (ua.getThing().equals(Thing.LABEL)) {
				MapLabel ml = (MapLabel) ua.getObject();
				ml.setRotate((Double) changeto);
				mapUI.draw();
			} else if (ua.getThing().equals(Thing.FEATURE)) {
				Feature f = (Feature) ua.getObject();
				f.setRotate((Double) changeto);
				mapUI.draw();
            }
            break;

		case MODIFY_SIZE:
			if (ua.getThing().equals(Thing.FEATURE)) {
				Feature f = (Feature) ua.getObject();
				f.setScale((Double) changeto);
				mapUI.draw();
			} else if (ua.getThing().equals(Thing.LABEL)) {
				MapLabel ml = (MapLabel) ua.getObject();
				ml.setScale((Double) changeto);
				mapUI.draw();
            }
            break;

		case MODIFY_SNAP:
			if (ua.getThing().equals(Thing.SHAPE)) {
				MapShape ms = (MapShape) ua.getObject();
				// The shape is cast but no stored value is applied. The branch only redraws.
				mapUI.draw();
            }
            break;

		case MODIFY_START_ANGLE:
			if (ua.getThing().equals(Thing.SHAPE)) {
				MapShape ms = (MapShape) ua.getObject();
				((Arc)ms.getShape()).setStartAngle((Double) changeto);
				mapUI.draw();
            }
            break;

		case MODIFY_STROKE:
			if (ua.getThing().equals(Thing.SHAPE)) {
				if("strokewidth".equals(ua.getModifier1())){
					MapShape ms = (MapShape) ua.getObject();
					ms.getShape().setStrokeWidth((Double) changeto);
					mapUI.draw();
				} else if("strokecolor".equals(ua.getModifier1())){
					MapShape ms = (MapShape) ua.getObject();
					ms.getShape().setStroke((Paint) changeto);
					// Stroke color records carry textures in the same way as fill: modifier2 is
					// applied on redo and modifier3 on undo.
					if(ua.getModifier2()!=null || ua.getModifier3()!=null){
						ms.setStrokeTexture(isRedo?(TextureType)ua.getModifier2():(TextureType)ua.getModifier3());
					}
					mapUI.draw();
				} else if("linecap".equals(ua.getModifier1())){
					MapShape ms = (MapShape) ua.getObject();
					ms.getShape().setStrokeLineCap((StrokeLineCap) changeto);
					mapUI.draw();
				} else if("linejoin".equals(ua.getModifier1())){
					MapShape ms = (MapShape) ua.getObject();
					ms.getShape().setStrokeLineJoin((StrokeLineJoin) changeto);
					mapUI.draw();
				}
            }
            break;

		case MODIFY_STYLE:
			// The three thing checks are separate ifs, not else-ifs. A record has one thing, so at
			// most one branch runs.
			if (ua.getThing().equals(Thing.LABEL)) {
				MapLabel ml = (MapLabel) ua.getObject();
				if ("bold".equals(ua.getModifier1())) {
					ml.setBold((Boolean) changeto);
				} else if ("italic".equals(ua.getModifier1())) {
					ml.setItalic((Boolean) changeto);
				} else{
					// Any modifier1 other than bold or italic, null included, treats changeto as
					// the label's whole style string.
					ml.setStyle(((String) changeto));
				}
				mapUI.draw();
			}
			if (ua.getThing().equals(Thing.FEATURE)) {
				Feature f = (Feature) ua.getObject();
				MapLabel ml = f.getLabel();
				// For a feature, the style always applies to its label as a string, whatever
				// modifier1 holds.
				ml.setStyle(((String) changeto));
				mapUI.draw();
			}
			if (ua.getThing().equals(Thing.SHAPE)) {
				MapShape ms = (MapShape) ua.getObject();
				// For a shape, the style value is a MapShape.StrokeType, not a string.
				ms.setStrokeType(((MapShape.StrokeType) changeto));
				mapUI.draw();
            }
            break;

		case MODIFY_TAGS:
			if (ua.getThing().equals(Thing.LABEL)) {
				MapLabel ml = (MapLabel) ua.getObject();
				// modifier1 names one boolean scope tag. Any other value means changeto is the
				// full tags string. Features and shapes below follow the same rule.
				if ("world".equals(ua.getModifier1())){
					ml.setWorld((Boolean) changeto);
				} else if ("continent".equals(ua.getModifier1())){
					ml.setContinent((Boolean) changeto);
				} else if ("kingdom".equals(ua.getModifier1())){
					ml.setKingdom((Boolean) changeto);
				} else if ("province".equals(ua.getModifier1())){
					ml.setProvince((Boolean) changeto);
				} else {
					ml.setTags(((String) changeto));
				}
				mapUI.draw();
			}
			if (ua.getThing().equals(Thing.FEATURE)) {
				Feature f = (Feature) ua.getObject();
				if ("world".equals(ua.getModifier1())){
					f.setWorld((Boolean) changeto);
				} else if ("continent".equals(ua.getModifier1())){
					f.setContinent((Boolean) changeto);
				} else if ("kingdom".equals(ua.getModifier1())){
					f.setKingdom((Boolean) changeto);
				} else if ("province".equals(ua.getModifier1())){
					f.setProvince((Boolean) changeto);
				} else {
					f.setTags(((String) changeto));
				}
				mapUI.draw();
			}
			if (ua.getThing().equals(Thing.SHAPE)) {
				MapShape ms = (MapShape) ua.getObject();
				if ("world".equals(ua.getModifier1())){
					ms.setWorld((Boolean) changeto);
				} else if ("continent".equals(ua.getModifier1())){
					ms.setContinent((Boolean) changeto);
				} else if ("kingdom".equals(ua.getModifier1())){
					ms.setKingdom((Boolean) changeto);
				} else if ("province".equals(ua.getModifier1())){
					ms.setProvince((Boolean) changeto);
				} else {
					ms.setTags(((String) changeto));
				}
				mapUI.draw();
            }
            break;

		case MODIFY_TEXT:
			if (ua.getThing().equals(Thing.LABEL)) {
				MapLabel ml = (MapLabel) ua.getObject();
				ml.setText(((String) changeto));
				mapUI.draw();
            }
            break;

		case REMOVE:
			// Mirror of ADD: redo removes and undo adds back. A restored item is appended to the
			// end of its list, so its drawing order can differ from before the removal.
			if (ua.getThing().equals(Thing.FEATURE)) {
				if(isRedo){
					mapData.getFeatures().remove((Feature) ua.getObject());
				} else {
					mapData.getFeatures().add((Feature) ua.getObject());
				}
				mapUI.draw();
			}

			if (ua.getThing().equals(Thing.LABEL)) {
				if(isRedo){
					mapData.getMapLabels().remove((MapLabel) ua.getObject());
				} else {
					mapData.getMapLabels().add((MapLabel) ua.getObject());
				}
				mapUI.draw();
			}
			if (ua.getThing().equals(Thing.SHAPE)) {
				if(isRedo){
					mapData.getShapes().remove((MapShape) ua.getObject());
				} else {
					mapData.getShapes().add((MapShape) ua.getObject());
				}
				mapUI.draw();
            }
            break;

		// The object is removed first and then inserted at changeto, so the index counts positions
		// after removal. For example, features [A,B,C] with A and index 2 give [B,C] and then
		// [B,C,A]. An index greater than the shortened list's size throws
		// IndexOutOfBoundsException.
		case REORDER:
			if (ua.getThing().equals(Thing.FEATURE)) {
				mapData.getFeatures().remove((Feature) ua.getObject());
				// Casting the Object to int unboxes a stored Integer. A value of another type
				// fails with a ClassCastException.
				mapData.getFeatures().add((int) changeto, (Feature) ua.getObject());
				mapUI.draw();
			} else if (ua.getThing().equals(Thing.SHAPE)) {
				mapData.getShapes().remove((MapShape) ua.getObject());
				mapData.getShapes().add((int) changeto, (MapShape) ua.getObject());
				mapUI.draw();
            }
            break;
		// Action kinds without a case do nothing and do not redraw.
		default:
			break;
        }
    }

    /**
     * Mirror of handleUndo: the record's new value and isRedo true re-apply the edit, and a null
     * record means there is nothing to redo.
     */
    public void handleRedo(ActionEvent event) {
    	UndoAction ua = undoStack.getCurrentActionRedo();
    	if (ua == null){
            return;
        }
    	undoRedo(ua, ua.getNewValue(), true);
    }

	/**
	 * A separate redo path that applies getNewValue directly for a smaller set of action kinds,
	 * checked in else-if order. Kinds and things it does not list fall through without changes or
	 * a redraw.
	 */
	public void old_handleRedo(ActionEvent event) {
		UndoAction ua = undoStack.getCurrentActionRedo();
		if (ua == null){
			return;
		}

		if(ua.getAction().equals(Action.MODIFY)){
			if (ua.getThing().equals(Thing.TERRAIN)){
	    		// Here the terrain grid comes from the UI's current view level, matched to
	    		// MapData.ViewLevel by constant name, and the new type is read from getObject.
	    		// valueOf throws IllegalArgumentException if no constant has that name.
	    		mapData.getTerrain(ViewLevel.valueOf(mapUI.getViewLevel().name()))[(int)ua.getModifier1()][(int)ua.getModifier2()].setType((String) ua.getObject());
	    		mapUI.draw();
	    	} else if (ua.getThing().equals(Thing.FEATURE)) {
				Feature f = (Feature) ua.getObject();
				// In this path a feature modification is replayed as a whole snapshot copy, as
				// shapes and labels are in undoRedo.
				f.makeIdenticalTo((Undoable) ua.getNewValue());

	    		mapUI.draw();
	    	} else if (ua.getThing().equals(Thing.SHAPE)) {
    			MapShape ms = (MapShape) ua.getObject();
    			ms.makeIdenticalTo((Undoable) ua.getNewValue());
	    		mapUI.draw();
	    	} else if (ua.getThing().equals(Thing.LABEL)) {
    			MapLabel ml = (MapLabel) ua.getObject();
    			ml.makeIdenticalTo((Undoable) ua.getNewValue());
	    		mapUI.draw();
	    	}
		} else if(ua.getAction().equals(Action.MODIFY_TEXT)){
			if (ua.getThing().equals(Thing.LABEL)) {
				MapLabel ml = (MapLabel) ua.getObject();
				ml.setText((String) ua.getNewValue());
				mapUI.draw();
			}
		} else if(ua.getAction().equals(Action.MODIFY_ROTATION)){
			if (ua.getThing().equals(Thing.LABEL)) {
				MapLabel ml = (MapLabel) ua.getObject();
				ml.setRotate((Double)ua.getNewValue());
				mapUI.draw();
			}
		} else if(ua.getAction().equals(Action.MODIFY_STYLE)){
			if (ua.getThing().equals(Thing.LABEL)) {
				MapLabel ml = (MapLabel) ua.getObject();
				// These calls are made on modifier1 itself, so this branch requires modifier1 to
				// be non-null.
				if(ua.getModifier1().equals("bold")) {
					ml.setBold((Boolean) ua.getNewValue());
				} else if(ua.getModifier1().equals("italic")) {
					ml.setItalic((Boolean) ua.getNewValue());
				} else{
					ml.setStyle(((String) ua.getNewValue()));
				}
				mapUI.draw();
			}
		} else if(ua.getAction().equals(Action.MODIFY_GM_ONLY)){
			if (ua.getThing().equals(Thing.LABEL)) {
				MapLabel ml = (MapLabel) ua.getObject();
				ml.setGMOnly((Boolean) ua.getNewValue());
				mapUI.draw();
			}
		} else if(ua.getAction().equals(Action.MODIFY_TAGS)){
			if (ua.getThing().equals(Thing.LABEL)) {
				MapLabel ml = (MapLabel) ua.getObject();
				if (ua.getModifier1().equals("world")) {
					ml.setWorld((Boolean) ua.getNewValue());
				} else if (ua.getModifier1().equals("continent")) {
					ml.setContinent((Boolean) ua.getNewValue());
				} else if (ua.getModifier1().equals("kingdom")) {
					ml.setKingdom((Boolean) ua.getNewValue());
				} else if (ua.getModifier1().equals("province")) {
					ml.setProvince((Boolean) ua.getNewValue());
				} else {
					ml.setTags(((String) ua.getNewValue()));
				}
				mapUI.draw();
			}
		} else if(ua.getAction().equals(Action.MODIFY_FONT)){
			if (ua.getThing().equals(Thing.LABEL)) {
				MapLabel ml = (MapLabel) ua.getObject();
				ml.setFontFace((String) ua.getNewValue());
				mapUI.draw();
			}
		} else if(ua.getAction().equals(Action.MODIFY_COLOR)){
			if (ua.getThing().equals(Thing.FEATURE)) {
				Feature f = (Feature) ua.getObject();
				f.setOverrideColor((Color) ua.getNewValue());
				mapUI.draw();
			}if (ua.getThing().equals(Thing.LABEL)) {
				MapLabel ml = (MapLabel) ua.getObject();
				ml.setColor((Color) ua.getNewValue());
				mapUI.draw();
			}
		} else if(ua.getAction().equals(Action.MODIFY_OUTLINE_COLOR)){
			if (ua.getThing().equals(Thing.LABEL)) {
				MapLabel ml = (MapLabel) ua.getObject();
				ml.setOutlineColor((Color) ua.getNewValue());
				mapUI.draw();
			}
		} else if(ua.getAction().equals(Action.MODIFY_SIZE)){
			if (ua.getThing().equals(Thing.FEATURE)) {
				Feature f = (Feature) ua.getObject();
				f.setScale((Double)ua.getNewValue());
				mapUI.draw();
			}
		} else if(ua.getAction().equals(Action.ADD)){
			if (ua.getThing().equals(Thing.FEATURE)) {
				// Only feature additions are replayed here. The feature is appended to the end of
				// the list.
				mapData.getFeatures().add((Feature) ua.getObject());
				mapUI.draw();
			}
		} else if(ua.getAction().equals(Action.REORDER)){
			if (ua.getThing().equals(Thing.FEATURE)) {
				// As in undoRedo, the index is applied after removal: shapes [A,B,C] with C and
				// index 0 give [C,A,B].
				mapData.getFeatures().remove((Feature) ua.getObject());
				mapData.getFeatures().add((int)ua.getNewValue(), (Feature) ua.getObject());
				mapUI.draw();
			} else if (ua.getThing().equals(Thing.SHAPE)) {
				mapData.getShapes().remove((MapShape) ua.getObject());
				mapData.getShapes().add((int)ua.getNewValue(), (MapShape) ua.getObject());
				mapUI.draw();
			}
		}
	}

}
