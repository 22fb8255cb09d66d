package com.obvibex.ographer.model;
import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.undo.Point;
import com.obvibex.ographer.undo.UndoAction;
import com.obvibex.ographer.undo.UndoActionGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.util.Pair;

/**
 * Routes interactions between the view and the data model.
 */
public class MapController {
	final MapUI mapUI;

	/**
	 * Spreads new terrain, picked at random from terrainList, from the given hex to the adjacent hexes of the old type
	 * (or to every hex of the old type when changeAllMatchingTerrain is set).
	 */
	private void changeAdjacentTerrain(UndoActionGroup uag, Integer x, Integer y, String oldtype, List<Terrain> terrainList, boolean origicy,
			byte[] terrainResources, boolean autoUpdateOtherLevelsItem, Color overrideTerrainBGCP, boolean terrainGMOnlyCB,
			boolean terrainIcyCB, boolean terrainOverrideValues, int elevation, boolean changeAllMatchingTerrain) {
		Terrain[][] t = mapUI.getMapData().getTerrain(mapUI.viewLevel);
		boolean initial = true;
		HashMap<Point2D, Terrain> needToChange = new HashMap<Point2D, Terrain>();
		HashMap<Point2D, Terrain> alreadyChanged = new HashMap<Point2D, Terrain>();
		// Every tile gets its own random pick from terrainList, so mixed lists scatter the types.
		// An empty list fails on get(0).
		needToChange.put(new Point2D(x, y), terrainList.get((int)(Math.random() * terrainList.size())));

		// This branch does not need adjacency: every tile of the old type and icy flag is queued,
		// then each is changed once. The start tile is changed too only when it matches, and the
		// random pick keyed by its point is replaced if it does.
		if(changeAllMatchingTerrain) {
			for(int i=0; i<t.length; i++) {
				for(int j=0; j<t[i].length; j++) {
					Terrain aTerrain = t[i][j];
					if(origicy == aTerrain.isIcy() && aTerrain.getTypeName().equals(oldtype)) {
						Point2D newPt = new Point2D(i, j);
						needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
					}
				}
			}
		
			for(Point2D pt : needToChange.keySet()) {
				List<Terrain> tl = new ArrayList<>();
				tl.add(needToChange.get(pt));
				changeTerrain(uag, tl, pt, mapUI.getViewLevel(), mapUI.getViewLevel(), terrainResources, 
						autoUpdateOtherLevelsItem, overrideTerrainBGCP, terrainGMOnlyCB, terrainIcyCB, terrainOverrideValues, elevation);
			}

		} else {
		while(needToChange.size()>0) {
			// Any entry may be taken next, so the fill order is arbitrary; only the set of tiles
			// reached matters, not the order they are visited in.
			Point2D pt = needToChange.keySet().stream().findAny().get();
			Terrain aTerrain = needToChange.remove(pt);

			// The start tile skips this check; every later tile must have the same icy flag as the
			// start tile, or it is dropped without being changed and its neighbours are not
			// queued.
			if(!initial && origicy != t[(int)pt.getX()][(int)pt.getY()].isIcy()) {
				continue;
			}

			//the starting hex is not changed here, only its neighbours
			boolean changed;
			// The start tile only seeds the flood: the random terrain drawn for it is thrown away,
			// and its neighbours are queued as if it had been changed.
			if(initial) {
				initial = false;
				changed = true;
			} else {
				List<Terrain> tl = new ArrayList<>();
				tl.add(aTerrain);
				// A tile is marked before changeTerrain runs, so a failed change still keeps it
				// from being queued again.
				alreadyChanged.put(pt, aTerrain);
				// When changeTerrain returns false the tile is not expanded, so the fill stops at
				// tiles it could not change.
				changed = changeTerrain(uag, tl, pt, mapUI.getViewLevel(), mapUI.getViewLevel(), terrainResources, 
						autoUpdateOtherLevelsItem, overrideTerrainBGCP, terrainGMOnlyCB, terrainIcyCB, terrainOverrideValues, elevation);
			}

			// Neighbours are only queued here, so their type is tested against oldtype when
			// queued, while the icy flag is tested when they are taken from the queue.
			if(changed) {
				if(mapUI.getMapData().getTileOrientation() == HexOrientation.COLUMNS) {
					//add up, down, adjacent if they match
					if(pt.getY() > 0 && (t[(int)pt.getX()][(int)pt.getY()-1].getTypeName().equals(oldtype) || oldtype == null)) {
						Point2D newPt = new Point2D(pt.getX(), pt.getY()-1);
						// Only tiles already processed are skipped; a tile still waiting can be
						// put again, which only replaces its randomly drawn terrain, since the map
						// keys are points.
						if(!alreadyChanged.containsKey(newPt)) {
							needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
						}
					}if(pt.getY() < t[0].length-1 && (t[(int)pt.getX()][(int)pt.getY()+1].getTypeName().equals(oldtype) || oldtype == null)) {
						Point2D newPt = new Point2D(pt.getX(), pt.getY()+1);
						if(!alreadyChanged.containsKey(newPt)) {
							needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
						}
					}if(pt.getX() % 2 == 0) {
						if(pt.getX() > 0 && (t[(int)pt.getX()-1][(int)pt.getY()].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX()-1, pt.getY());
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
						if(pt.getX() > 0 &&  pt.getY() > 0 && (t[(int)pt.getX()-1][(int)pt.getY()-1].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX()-1, pt.getY()-1);
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
						if(pt.getX() < t.length-1 && (t[(int)pt.getX()+1][(int)pt.getY()].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX()+1, pt.getY());
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
						if(pt.getX() < t.length-1 && pt.getY() > 0 && (t[(int)pt.getX()+1][(int)pt.getY()-1].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX()+1, pt.getY()-1);
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
					} else {
						if(pt.getX() > 0 && (t[(int)pt.getX()-1][(int)pt.getY()].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX()-1, pt.getY());
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
						if(pt.getX() > 0 && pt.getY() < t[0].length-1 && (t[(int)pt.getX()-1][(int)pt.getY()+1].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX()-1, pt.getY()+1);
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
						if(pt.getX() < t.length-1 && (t[(int)pt.getX()+1][(int)pt.getY()].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX()+1, pt.getY());
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
						if(pt.getX() < t.length-1 && pt.getY() < t[0].length-1 && (t[(int)pt.getX()+1][(int)pt.getY()+1].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX()+1, pt.getY()+1);
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
					}
				} else if(mapUI.getMapData().getTileOrientation() == HexOrientation.ROWS) {
					//add up, down, adjacent if they match
					if(pt.getX() > 0 && (t[(int)pt.getX()-1][(int)pt.getY()].getTypeName().equals(oldtype) || oldtype == null)) {
						Point2D newPt = new Point2D(pt.getX()-1, pt.getY());
						if(!alreadyChanged.containsKey(newPt)) {
							needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
						}
					}if(pt.getX() < t.length-1 && (t[(int)pt.getX()+1][(int)pt.getY()].getTypeName().equals(oldtype) || oldtype == null)) {
						Point2D newPt = new Point2D(pt.getX()+1, pt.getY());
						if(!alreadyChanged.containsKey(newPt)) {
							needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
						}
					}if(pt.getY() % 2 == 0) {
						if(pt.getX() > 0 &&  pt.getY() > 0 && (t[(int)pt.getX()-1][(int)pt.getY()-1].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX()-1, pt.getY()-1);
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
						if(pt.getY() > 0 && (t[(int)pt.getX()][(int)pt.getY()-1].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX(), pt.getY()-1);
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}if(pt.getX() > 0 && pt.getY() < t[0].length-1 && (t[(int)pt.getX()-1][(int)pt.getY()+1].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX()-1, pt.getY()+1);
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
						if(pt.getY() < t[0].length-1 && (t[(int)pt.getX()][(int)pt.getY()+1].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX(), pt.getY()+1);
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
					} else {
						if(pt.getY() > 0 && (t[(int)pt.getX()][(int)pt.getY()-1].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX(), pt.getY()-1);
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
						if(pt.getX() < t.length-1 &&  pt.getY() > 0 && (t[(int)pt.getX()+1][(int)pt.getY()-1].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX()+1, pt.getY()-1);
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
						if(pt.getY() < t[0].length-1 && (t[(int)pt.getX()][(int)pt.getY()+1].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX(), pt.getY()+1);
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
						if(pt.getX() < t.length-1 && pt.getY() < t[0].length-1 && (t[(int)pt.getX()+1][(int)pt.getY()+1].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX()+1, pt.getY()+1);
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
					}
				} else {
					//any other orientation: add all eight surrounding tiles if they match
					if(pt.getX() > 0 && (t[(int)pt.getX()-1][(int)pt.getY()].getTypeName().equals(oldtype) || oldtype == null)) {
						Point2D newPt = new Point2D(pt.getX()-1, pt.getY());
						if(!alreadyChanged.containsKey(newPt)) {
							needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
						}
					}
					if(pt.getX() < t.length-1 && (t[(int)pt.getX()+1][(int)pt.getY()].getTypeName().equals(oldtype) || oldtype == null)) {
						Point2D newPt = new Point2D(pt.getX()+1, pt.getY());
						if(!alreadyChanged.containsKey(newPt)) {
							needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
						}
					}
					if(pt.getX() > 0 && pt.getY() > 0 && (t[(int)pt.getX()-1][(int)pt.getY()-1].getTypeName().equals(oldtype) || oldtype == null)) {
						Point2D newPt = new Point2D(pt.getX()-1, pt.getY()-1);
						if(!alreadyChanged.containsKey(newPt)) {
							needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
						}
					}
					if(pt.getX() < t.length-1 && pt.getY() > 0 && (t[(int)pt.getX()+1][(int)pt.getY()-1].getTypeName().equals(oldtype) || oldtype == null)) {
						Point2D newPt = new Point2D(pt.getX()+1, pt.getY()-1);
						if(!alreadyChanged.containsKey(newPt)) {
							needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
						}
					}
					if(pt.getY() > 0 && (t[(int)pt.getX()][(int)pt.getY()-1].getTypeName().equals(oldtype) || oldtype == null)) {
						Point2D newPt = new Point2D(pt.getX(), pt.getY()-1);
						if(!alreadyChanged.containsKey(newPt)) {
							needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
						}
					}
					if(pt.getX() < t.length-1 && pt.getY() < t[0].length-1 && (t[(int)pt.getX()+1][(int)pt.getY()+1].getTypeName().equals(oldtype) || oldtype == null)) {
						Point2D newPt = new Point2D(pt.getX()+1, pt.getY()+1);
						if(!alreadyChanged.containsKey(newPt)) {
							needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
						}
					}
					if(pt.getX() > 0 && pt.getY() < t[0].length-1 && (t[(int)pt.getX()-1][(int)pt.getY()+1].getTypeName().equals(oldtype) || oldtype == null)) {
						Point2D newPt = new Point2D(pt.getX()-1, pt.getY()+1);
						if(!alreadyChanged.containsKey(newPt)) {
							needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
						}
					}
					if(pt.getY() < t[0].length-1 && (t[(int)pt.getX()][(int)pt.getY()+1].getTypeName().equals(oldtype) || oldtype == null)) {
						Point2D newPt = new Point2D(pt.getX(), pt.getY()+1);
						if(!alreadyChanged.containsKey(newPt)) {
							needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
						}
					}
				}
			}
		}
		}
	}
	
	public boolean changeTerrain(UndoActionGroup uag, List<Terrain> terrain, Point2D coords, ViewLevel vl, ViewLevel origviewlevel,
			byte[] terrainResources, boolean autoUpdateOtherLevelsItem, Color overrideTerrainBGCP, boolean terrainGMOnlyCB, 
			boolean terrainIcyCB, boolean terrainOverrideValues, int elevation) {
		
		return mapUI.getMapData().changeTerrain(uag, terrain, coords, vl, origviewlevel, autoUpdateOtherLevelsItem,
				overrideTerrainBGCP, terrainGMOnlyCB, terrainIcyCB, terrainOverrideValues, elevation, terrainResources);
	}
	
	/**
	 * Update a terrain's background color; add an undo operation to the undo/redo stack
	 */
	public void updateTerrainBackgroundColor(boolean undoEnabled, Terrain t, Color c) {
		// The copy is taken before the change, and a second copy is taken after it, so the undo
		// entry keeps the before and after states apart from the live object.
		Terrain old = t.clone();
		t.setBackgroundColor(c);
		
		if(undoEnabled) {
			mapUI.getController().getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.TERRAIN, t, t.clone(), old, null, null, null));
		}
	}

	public void updateTerrainElevation(boolean undoEnabled, Terrain t, int newval) {
		Terrain old = t.clone();
		t.setElevation(newval);

		if(undoEnabled) {
			mapUI.getController().getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.TERRAIN, t, t.clone(), old, null, null, null));
		}
	}

	public void updateExtraTerrainMapLayer(boolean undoEnabled, Terrain t, MapLayer newLayer) {
		// The two base layers are refused by name, so the terrain stays where it was and no undo
		// entry is pushed.
		if(newLayer.getName().equals("Terrain Land") || newLayer.getName().equals("Terrain Water")) {
			//not supported, cannot change to regular Land or Water layer
			return;
		}
		
		//move the terrain from its current layer to the new one
		UndoActionGroup uag = new UndoActionGroup();
		// Removal comes first so that the position it returns can be used to re-add the terrain.
		// If it returns null nothing is added, but any group is still pushed when undo is enabled.
		Pair<MapLayer, Point> mapLayerAndPoint = deleteTerrain(t, uag);
		if(mapLayerAndPoint != null) { //if successful, add terrain to new layer
			Pair<Double, Double> pt = new Pair<Double, Double>(mapLayerAndPoint.getValue().getX(), mapLayerAndPoint.getValue().getY());
			addExtraTerrain(t, newLayer, pt, uag);
		}
		
		if(undoEnabled) {
			// Removal and re-adding are pushed as one group, so a single undo reverses the move.
			getUndoRedoHandler().push(uag);	
		}
	}

	public void updateTerrainResource(boolean undoEnabled, Terrain t, byte newval, int index) {
		Terrain old = t.clone();
		// The resource array is written in place. An index outside the array throws before any
		// undo entry is pushed.
		t.getExtraInfo().getResources()[index] = newval;

		if(undoEnabled) {
			mapUI.getController().getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.TERRAIN, t, t.clone(), old, null, null, null));
		}
	}

	public void updateTerrainIcy(boolean undoEnabled, Terrain t, boolean newval) {
		Terrain old = t.clone();
		t.setIcy(newval);

		if(undoEnabled) {
			mapUI.getController().getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.TERRAIN, t, t.clone(), old, null, null, null));
		}
	}
}
