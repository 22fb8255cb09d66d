/*
 * Records map edits on an UndoStack and replays them backward or forward against the shared
 * MapData. push merges an incoming action into the top entry when it arrives within 100 ms of it,
 * so a burst of edits becomes one UndoActionGroup. handleUndo and handleRedo move the stack mark
 * and pass each action, with its old or new value, to undoRedo. undoRedo switches on the action
 * kind and then on the thing. How each field of an UndoAction is read depends on that pair, so the
 * code that builds actions must fill the fields in the layout undoRedo expects.
 */
package com.obvibex.ographer.undo;

import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.ui.toolbox.WLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;
import javafx.util.Pair;

/**
 * Registers changes to the map (eg adding or moving a feature or drawing a polygon)
 * and allows those changes to be backed out of (undo) as well as reapplied again (redo).
 */
public class UndoRedoHandler
{	
	/**
	 * Holds the entries and the mark; handleUndo also reads its list size directly for the log
	 * line.
	 */
	final UndoStack undoStack = new UndoStack();
	
	final MapData mapData;
	private final WLogger loggerUI;
	/**
	 * Set to true by every push, undo and redo, even one that finds nothing to undo; only
	 * setChanged puts it back to false.
	 */
	boolean changed = false;
	
	public UndoRedoHandler(MapData mapData, WLogger loggerUI)
	{
		this.mapData = mapData;
		this.loggerUI = loggerUI;
	}
	
	/** add the action to the undo stack. Actions pushed within 100 ms of the previous one are grouped with it.
	 */ 
	public void push(UndoAction action)
	{
		loggerUI.addLogText("Undo/Redo push:"+action, false);		
		changed = true;
		
		// Peeking does not move the mark, and null means there is no entry before the mark, so a
		// push onto an empty history is never grouped.
		if (getTopAction() != null) //null if there is nothing to undo
		{
			UndoAction previous = getTopAction();
			// Grouping window: if the top entry is stamped 1000 and this action 1050, then 1100 >
			// 1050 and the two merge; an action stamped 1100 or later stays separate.
			if (previous.getTimestamp() + 100 > action.getTimestamp()) //this might be a group edit
			{
				UndoActionGroup group;
				if (previous instanceof UndoActionGroup) //already a group so add to group
				{
					// Popping moves the mark back one, so the add at the end truncates from there
					// and the group replaces the popped entry instead of sitting beside it; an
					// existing group is extended in place.
					group = (UndoActionGroup)undoStack.getCurrentActionUndo();
				}
				else //not already a group, create one and add the current set
				{
					group = new UndoActionGroup();
					// The popped single action becomes the first member, which keeps edit order
					// for the reverse walk in handleUndo.
					group.addAction( undoStack.getCurrentActionUndo() );
				}
				// An incoming group is flattened into the merged one, so groups never nest and
				// undo goes member by member.
				if (action instanceof UndoActionGroup) //action is a group, add its members
				{
					UndoActionGroup newgroup = (UndoActionGroup)action;
					for (UndoAction ua : newgroup.getActions())
					{
						group.addAction( ua );
					}
				}
				else
				{
					group.addAction( action );
				}
				// Restamping with the current time makes the window slide: each further push
				// within 100 ms of the last one joins the same group, however long the burst
				// lasts.
				group.setTimestamp( System.currentTimeMillis() );
				action = group;
			}
		}
		
		// Adding drops any redo entries past the mark and trims the oldest entries beyond the
		// stack limit.
		undoStack.add( action );
	}

	public boolean isChanged()
	{
		return changed;
	}
	public void setChanged( boolean changed )
	{
		this.changed = changed;
	}

	public UndoAction getTopAction()
	{
		return undoStack.getCurrentActionNoPop();
	}

	/**
	 * Undoes the top action; the members of a group are undone in reverse order.
	 */
	public void handleUndo()
	{
		changed = true;
		UndoAction ua = undoStack.getCurrentActionUndo();
		// Logged before the null check; the count also includes entries past the mark that can
		// only be redone.
		loggerUI.addLogText("#Undos:"+undoStack.actions.size()+" Undo:"+ua, false);
		if (ua == null) return;
		if (ua instanceof UndoActionGroup)
		{
			UndoActionGroup gua = (UndoActionGroup)ua;
			// Members are undone last first, so a later change that builds on an earlier one is
			// reverted before it.
			for (int i = gua.getActions().size()-1; i >= 0; i--)
			{
				undoRedo(gua.getActions().get(i), gua.getActions().get(i).getOldValue(), false);
			}
		}
		else undoRedo(ua, ua.getOldValue(), false);		
	}

	public void handleRedo()
	{
		changed = true;
		UndoAction ua = undoStack.getCurrentActionRedo();
		loggerUI.addLogText("Redo:"+ua, false);	
		if (ua == null) return;
		if (ua instanceof UndoActionGroup)
		{
			UndoActionGroup gua = (UndoActionGroup)ua;
			// Redo replays members in the order they were pushed, with each member's new value.
			for (int i = 0; i < gua.getActions().size(); i++)
			{
				undoRedo(gua.getActions().get(i), gua.getActions().get(i).getNewValue(), true);
			}
		}
		else undoRedo(ua, ua.getNewValue(), true);	
	}

	/** The real work of undo and redo. Passes in a UndoAction (and thus the nature of the change)
	 *  and the changeto value, which is either the final value (newValue)
	 *  or the initial value (oldValue) for the object changed.
	 * 
	 * @param ua the action to be reverted or reapplied
	 * @param changeto the value desired, either initial or final
	 * @param isRedo true if redo, so going forward not back
	 */
	public void undoRedo(UndoAction ua, Object changeto, boolean isRedo)
	{
		if (ua == null) return;
		// Dispatch is by action kind, then by thing, and a pair with no branch does nothing.
		// Several branches read newValue, oldValue or the modifiers directly instead of changeto,
		// and pick the direction from isRedo.
		switch (ua.getAction())
		{
			case ADD:
				if (ua.getThing().equals(UndoAction.Thing.LINE_PT))
				{
					// For LINE_PT on a polygon, newValue is the Point2D that was appended.
					if (((MapShape)ua.getObject()).getShape() instanceof Polygon)
					{
						Polygon p = (Polygon) ((MapShape)ua.getObject()).getShape();
						Point2D pt = (Point2D)ua.getNewValue();
						if (isRedo)
						{
							// Redo appends the point at the end of the flat x,y list, not at a
							// stored index.
							p.getPoints().add( pt.getX() );
							p.getPoints().add( pt.getY() );
						}
						else //remove it
						{
							List<Double> pts = new ArrayList<>();
							// Walks the flat list one x,y pair at a time and keeps each pair that
							// differs from the point. Every matching pair is dropped: with points
							// [0,0,5,5,9,9] and pt (5,5), the result is [0,0,9,9].
							for (int i = 0; i < p.getPoints().size(); i++)
							{
								Point2D polypt = new Point2D(p.getPoints().get(i), p.getPoints().get(i+1));
								if (!polypt.equals( pt ))
								{
									pts.add( p.getPoints().get( i ));
									pts.add( p.getPoints().get( i+1 ));
								}
								i++; //skip the y value
							}
							//forcing this to force update for display
							p.getPoints().setAll( pts );  
						}					
					}
					else if ( ((MapShape)ua.getObject()).getShape() instanceof Path )
					{
						Path pa = (Path) ((MapShape)ua.getObject()).getShape();
						if (isRedo)
						{
							// For a path, modifier1 holds the element index, so redo reinserts at
							// the same position; undo removes the element given in newValue.
							pa.getElements().add( (Integer)ua.getModifier1(), (PathElement)ua.getNewValue() );
						}
						else //remove it
						{
							pa.getElements().remove( ua.getNewValue() );
						}
					}
					else if (((MapShape)ua.getObject()).getShape() instanceof Arc)
					{
						Arc arc = (Arc) ((MapShape)ua.getObject()).getShape();
						if (isRedo)
						{
							// For an arc, redo takes the center from newValue and the radii from
							// modifier1, while undo takes the center from oldValue and the radii
							// from modifier2; each Point2D carries the x and y radius.
							arc.setCenterX( ((Point2D)ua.getNewValue()).getX() );
							arc.setCenterY( ((Point2D)ua.getNewValue()).getY() );
							arc.setRadiusX( ((Point2D)ua.getModifier1()).getX() );
							arc.setRadiusY( ((Point2D)ua.getModifier1()).getY() );
						}
						else //remove it
						{
							arc.setCenterX( ((Point2D)ua.getOldValue()).getX() );
							arc.setCenterY( ((Point2D)ua.getOldValue()).getY() );

							arc.setRadiusX( ((Point2D)ua.getModifier2()).getX() );
							arc.setRadiusY( ((Point2D)ua.getModifier2()).getY() );
						}
					}
				}
				else if (ua.getThing().equals(UndoAction.Thing.FEATURE))
				{
					if (isRedo)
					{
						// Features, labels, shapes and notes are re-added at the end of their
						// lists, and undo removes the same object again.
						mapData.getFeatures().add((Feature)ua.getObject());
					}
					else //remove it
					{
						mapData.getFeatures().remove((Feature)ua.getObject());
					}
				}
				else if (ua.getThing().equals(UndoAction.Thing.LABEL))
				{
					if (isRedo)
					{
						mapData.getMapLabels().add((MapLabel)ua.getObject());
					}
					else //remove it
					{
						mapData.getMapLabels().remove((MapLabel)ua.getObject());
					}
				}
				else if (ua.getThing().equals(UndoAction.Thing.MAP_SHAPE)) // MapShape is any type of Shape
				{
					if (isRedo)
					{
						mapData.getShapes().add((MapShape)ua.getObject());
					}
					else //remove it
					{
						mapData.getShapes().remove((MapShape)ua.getObject());
					}
				}
				else if (ua.getThing().equals(UndoAction.Thing.NOTE))
				{
					if (isRedo)
					{
						mapData.getNotes().add((Note)ua.getObject());
					}
					else //remove it
					{
						mapData.getNotes().remove((Note)ua.getObject());
					}
				}
				else if (ua.getThing().equals(UndoAction.Thing.TERRAIN))
				{
					@SuppressWarnings("unchecked")
					Pair<MapLayer,Point> mapLayerAndLocation = (Pair<MapLayer, Point>) ua.getModifier1();
					if (isRedo)
					{
						Map<Point,Terrain> locAndTerrain = mapData.getExtraTerrainByLayer().get(mapLayerAndLocation.getKey());
						locAndTerrain.put( mapLayerAndLocation.getValue(), (Terrain)ua.getObject()  );
					}
					else //remove it
					{
						Map<Point,Terrain> locAndTerrain = mapData.getExtraTerrainByLayer().get(mapLayerAndLocation.getKey());
						locAndTerrain.remove( mapLayerAndLocation.getValue() );
					}
				}
				else if (ua.getThing().equals(UndoAction.Thing.LAYER))
				{
					MapLayer ml = ((MapLayer)ua.getObject());
					// modifier1 is the layer's list index: redo reinserts at that index, and undo
					// removes the layer object wherever it now sits.
					Integer index = ((Integer)ua.getModifier1());
					if (isRedo)
					{
						mapData.getMapLayers().add( index, ml );
					}
					else //remove it
					{
						mapData.getMapLayers().remove(ml);
					}
				}
				break;
			case MODIFY:
				if (ua.getThing().equals(UndoAction.Thing.TERRAIN))
				{
					// Without a view level in modifier3, the stored Terrain object is brought to
					// changeto through makeEqual. With a view level, the cell at
					// [modifier1][modifier2] of that level's terrain grid is changed instead.
					if (ua.getModifier3() == null)
					{
						Terrain t = ((Terrain)ua.getObject());
						t.makeEqual( (Terrain)changeto );
					}
					else
					{
						mapData.getTerrain( (ViewLevel)ua.getModifier3() )
							[(Integer)ua.getModifier1()][(Integer)ua.getModifier2()]	
								.makeEqual( (Terrain)changeto );
					}
				}
				else if (ua.getThing().equals(UndoAction.Thing.FEATURE))
				{
					Feature f = ((Feature)ua.getObject());
					f.makeIdenticalTo( (Feature)changeto );
				}
				else if (ua.getThing().equals(UndoAction.Thing.MAP_SHAPE)) //also LINE, POLY
				{
					MapShape ms = ((MapShape)ua.getObject());
					// changeto may be a whole Shape, which replaces the current one, or an
					// Undoable snapshot applied through makeIdenticalTo.
					if (changeto instanceof Shape) ms.setShape( (Shape)changeto );
					else ms.makeIdenticalTo( (Undoable)changeto );
				}
				else if (ua.getThing().equals(UndoAction.Thing.SHAPE_PTS))
				{
					MapShape ms = ((MapShape)ua.getObject());
					// SHAPE_PTS stores whole Shape values holding the old or new points, so the
					// shape is swapped rather than edited point by point.
					ms.setShape( (Shape)changeto );
				}
				else if (ua.getThing().equals(UndoAction.Thing.LABEL))
				{
					MapLabel ml = ((MapLabel)ua.getObject());
					ml.makeIdenticalTo( (Undoable)changeto );
				}
				else if (ua.getThing().equals(UndoAction.Thing.LAYER))
				{
					((MapLayer)ua.getObject()).setName( (String)changeto );
				}
				break;
			case MODIFY_LABEL:
				if (ua.getThing().equals(UndoAction.Thing.FEATURE))
				{
					Feature f = ((Feature)ua.getObject());
					MapLabel ml = f.getLabel();
					// modifier1 names the label property that changed, and changeto is that
					// property's value, cast to the matching type.
					if ("text".equals(ua.getModifier1()))
					{
						// A text change may be a String set on the existing label, or a whole
						// MapLabel that replaces the feature's label; any other type is ignored.
						if (changeto instanceof String) ml.setText( (String) changeto );
						else
						{
							if (changeto instanceof MapLabel) f.setLabel( (MapLabel)changeto );
						}
					}
					else if ("bold".equals(ua.getModifier1()))
					{
						ml.setBold( (Boolean)changeto );							
					}
					else if ("italic".equals(ua.getModifier1()))
					{
						ml.setItalic( (Boolean)changeto );
					}
					else if ("size".equals(ua.getModifier1()))
					{
						//size changes are not undone here
					}
					else if ("outlinecolor".equals(ua.getModifier1()))
					{
						ml.setOutlineColor( (Color) changeto );
					}
					else if ("color".equals(ua.getModifier1()))
					{
						ml.setColor( (Color) changeto );
					}
					else if ("font".equals(ua.getModifier1()))
					{
						ml.setFontFace( (String) changeto );
					}
				}			
				break;
			case MODIFY_LOCATION:
				if (ua.getThing().equals(UndoAction.Thing.FEATURE))
				{
					Feature f = ((Feature)ua.getObject());
					// For features and notes, modifier1 is the view level whose position changes,
					// and changeto is the point for that level.
					f.setLocation( (ViewLevel)ua.getModifier1(), (Point2D)changeto );
				}
				if (ua.getThing().equals(UndoAction.Thing.NOTE))
				{
					Note n = ((Note)ua.getObject());
					n.setLocation( (ViewLevel)ua.getModifier1(), (Point2D)changeto );
				}
				if (ua.getThing().equals(UndoAction.Thing.LABEL))
				{
					MapLabel ml = ((MapLabel)ua.getObject());
					ViewLevel vl = ((ViewLevel)ua.getModifier1());
					// The label keeps its current scale at that level, so only its position
					// changes.
					ml.setLocationAndScale( vl, (Point2D)changeto, ml.getScale(vl) );
				}
				if (ua.getThing().equals(UndoAction.Thing.MAP_SHAPE)) //also LINE, POLY
				{
					MapShape ms = ((MapShape) ua.getObject());
					Shape shape = ms.getShape();
					// Undo moves the shape by new minus old. The release handler stores the drag
					// start as the new value and the release point as the old one, so the shape goes
					// back to where the drag began. Redo swaps the two points.
					Point2D laterpos = (Point2D) ua.getNewValue();
					Point2D earlypos = (Point2D) ua.getOldValue();
					if (isRedo)
					{
						laterpos = (Point2D) ua.getOldValue();
						earlypos = (Point2D) ua.getNewValue();
					}
					
					// Example: with newValue (10,10) and oldValue (30,40), undo shifts by
					// (-20,-30) and redo by (20,30).
					double diffx = laterpos.getX() - earlypos.getX();
					double diffy = laterpos.getY() - earlypos.getY();
					
					if (shape instanceof Polygon)
					{
						Polygon poly = (Polygon) shape;
						// Points are stored as x,y pairs; the extra i++ below makes each pass
						// shift one pair.
						for (int i = 0; i < poly.getPoints().size(); i++)
						{
							try	{
								poly.getPoints().set(i, poly.getPoints().get(i) + diffx ); //remember x,y,x,y...
								poly.getPoints().set(i+1, poly.getPoints().get(i+1) + diffy );
							}
							catch (ArrayIndexOutOfBoundsException e) {/*must have been empty, carry on*/}
							i++;
						}
					}					
					else if (shape instanceof Arc)
					{
						Arc arc = (Arc) shape;
						arc.setCenterX( arc.getCenterX() + diffx );
						arc.setCenterY( arc.getCenterY() + diffy );
					}
					else if (shape instanceof Path)
					{
						Path path = (Path)shape;
						// Only MoveTo, LineTo and CubicCurveTo elements are shifted; any other
						// element kind keeps its coordinates.
						for (int i = 0; i < path.getElements().size(); i++)
						{
							final PathElement pe = path.getElements().get(i);
							if (pe instanceof MoveTo)
							{
								final MoveTo mt = (MoveTo)pe;
								mt.setX( mt.getX() + diffx );
								mt.setY( mt.getY() + diffy );
							}
							else if (pe instanceof LineTo)
							{
								final LineTo lt = (LineTo)pe;
								lt.setX( lt.getX() + diffx );
								lt.setY( lt.getY() + diffy );
							}
							else if (pe instanceof CubicCurveTo) //curves i.e. Bezier
							{
								final CubicCurveTo ct = (CubicCurveTo)pe;
								ct.setX( ct.getX() + diffx );
								ct.setY( ct.getY() + diffy );
								// Both control points move with the end point, so the curve keeps
								// its form.
								ct.setControlX1( ct.getControlX1() + diffx );
								ct.setControlY1( ct.getControlY1() + diffy );
								ct.setControlX2( ct.getControlX2() + diffx );
								ct.setControlY2( ct.getControlY2() + diffy );
							}
						}
					}
				}				
				break;			
			case MODIFY_SHAPE:
				if (ua.getThing().equals(UndoAction.Thing.MAP_SHAPE)) //also LINE, POLY
				{
					MapShape ms = ((MapShape) ua.getObject());
					// MODIFY_SHAPE replaces the shape outright with the stored old or new Shape.
					ms.setShape( (Shape)changeto );							
				}
				break;
			case REMOVE:
				// REMOVE mirrors ADD: redo removes the object again and undo reinserts it.
				// Restored features, labels, shapes and notes go to the end of their lists, while
				// a layer returns to the index in modifier1.
				if (ua.getThing().equals(UndoAction.Thing.FEATURE))
				{
					if (isRedo)
					{
						mapData.getFeatures().remove((Feature)ua.getObject());
					}
					else //unremoving it
					{
						mapData.getFeatures().add((Feature)ua.getObject());
					}
				}
				else if (ua.getThing().equals(UndoAction.Thing.LABEL))
				{
					if (isRedo)
					{
						mapData.getMapLabels().remove((MapLabel)ua.getObject());
					}
					else //unremoving it
					{
						mapData.getMapLabels().add((MapLabel)ua.getObject());
					}
				}
				else if (ua.getThing().equals(UndoAction.Thing.MAP_SHAPE)) // MapShape is any type of Shape
				{
					if (isRedo)
					{
						mapData.getShapes().remove((MapShape)ua.getObject());
					}
					else //unremoving it
					{
						mapData.getShapes().add((MapShape)ua.getObject());
					}
				}
				else if (ua.getThing().equals(UndoAction.Thing.NOTE))
				{
					if (isRedo)
					{
						mapData.getNotes().remove((Note)ua.getObject());
					}
					else //unremoving it
					{
						mapData.getNotes().add((Note)ua.getObject());
					}
				}
				else if (ua.getThing().equals(UndoAction.Thing.TERRAIN))
				{
					@SuppressWarnings("unchecked")
					Pair<MapLayer,Point> mapLayerAndLocation = (Pair<MapLayer, Point>) ua.getModifier1();
					if (isRedo)
					{
						Map<Point,Terrain> locAndTerrain = mapData.getExtraTerrainByLayer().get(mapLayerAndLocation.getKey());
						locAndTerrain.remove( mapLayerAndLocation.getValue() );
					}
					else //unremoving it
					{
						Map<Point,Terrain> locAndTerrain = mapData.getExtraTerrainByLayer().get(mapLayerAndLocation.getKey());
						locAndTerrain.put( mapLayerAndLocation.getValue(), (Terrain)ua.getObject() );
					}
				}
				else if (ua.getThing().equals(UndoAction.Thing.LAYER))
				{
					MapLayer ml = ((MapLayer)ua.getObject());
					Integer index = ((Integer)ua.getModifier1());
					if (isRedo)
					{
						mapData.getMapLayers().remove( ml );
					}
					else //unremoving it
					{
						mapData.getMapLayers().add(index, ml);
					}
				}
				break;
			case REORDER: //implemented for Features and MapShapes
				if (ua.getThing().equals(UndoAction.Thing.FEATURE))
				{				
					// changeto is the target index: the old index for undo, the new one for redo.
					// The object is removed first, so the index counts positions in the list
					// without it.
					mapData.getFeatures().remove((Feature)ua.getObject());
					mapData.getFeatures().add((int)changeto, (Feature)ua.getObject() );
				}
				else if (ua.getThing().equals(UndoAction.Thing.MAP_SHAPE))
				{				
					mapData.getShapes().remove((MapShape)ua.getObject());
					mapData.getShapes().add((int)changeto, (MapShape)ua.getObject() );
				}
				break;
		}		
	}	
}
