package com.obvibex.ographer.model;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.undo.Point;
import com.obvibex.ographer.undo.UndoAction;
import com.obvibex.ographer.undo.UndoActionGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.util.Pair;

public class MapController {
	final MapData mapData;

	final MapUI mapUI;

	/**
	 * Sets gradient-edge on every MapShape in the list and skips other objects. With undo on, all
	 * changes go into one group so a single undo reverts them together.
	 */
	public void updateShapeGradientEdge(boolean undoEnabled, List<MapObject> mapshapes, boolean selected) {
		UndoActionGroup uag = new UndoActionGroup();
		for (MapObject mo : mapshapes) {
			if (mo instanceof MapShape ms) {
				// The clone taken before the change is the undo state, and the clone taken after
				// it is the redo state.
				MapShape old = ms.clone();
				ms.setGradientEdge(selected);
				if (undoEnabled)
					uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, ms.clone(),
							old, null, null, null));
			}
		}
		if (undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}


	/**
	 * Returns true when the clicked tile changed, or in wide-area mode when any tile did. A null
	 * terrain list does nothing and returns false.
	 */
	public boolean placeTerrain(double x, double y, List<Terrain> terrain, boolean isWideArea, boolean isPaintBucket, boolean isDynamic,
  									  byte[] terrainResources, boolean autoUpdateOtherLevelsItem, Color overrideTerrainBGCP,
									  boolean terrainGMOnlyCB, boolean terrainIcyCB, boolean terrainOverrideValues, int elevation, boolean changeAllMatchingTerrain) {
		boolean anychanged = false;
		Point2D coords;
		if (terrain != null) {
			coords = mapUI.getTerrainFromScenePt(x, y);
			// The type and icy flag are read before any change so the paint bucket can compare
			// neighbours against the tile's original state.
			String oldType = mapData.getTerrain(mapUI.getViewLevel())[(int) coords.getX()][(int) coords.getY()].getTypeName();
			boolean origIcy = mapData.getTerrain(mapUI.getViewLevel())[(int) coords.getX()][(int) coords.getY()].isIcy();
			if (isWideArea && !isPaintBucket) {
				UndoActionGroup uag = new UndoActionGroup();
				// The centre tile receives the whole terrain list, while the surrounding tiles
				// each get one type chosen at random.
				anychanged = changeTerrain(uag, terrain, coords, mapUI.getViewLevel(),  mapUI.getViewLevel(), terrainResources, autoUpdateOtherLevelsItem, overrideTerrainBGCP, terrainGMOnlyCB, terrainIcyCB, terrainOverrideValues, elevation);
				boolean changed = changeWideAreaTerrain(uag, (int) coords.getX(), (int) coords.getY(), terrain, terrainResources, autoUpdateOtherLevelsItem, overrideTerrainBGCP, terrainGMOnlyCB, terrainIcyCB, terrainOverrideValues, elevation);
				if (changed)
					anychanged = true;

				// In wide-area mode the group is pushed even when nothing changed; in the other
				// modes it is pushed only when the centre tile changed.
				getUndoRedoHandler().push(uag);
			}
			else {
				UndoActionGroup uag = new UndoActionGroup();
				anychanged = changeTerrain(uag, terrain, coords, mapUI.getViewLevel(), mapUI.getViewLevel(), terrainResources, autoUpdateOtherLevelsItem, overrideTerrainBGCP, terrainGMOnlyCB, terrainIcyCB, terrainOverrideValues, elevation);
				if (isPaintBucket) {
					Set<String> terrainChangedCoords = new HashSet<>();
					// Holds the key of the starting tile as "x:y".
					terrainChangedCoords.add((int) coords.getX() + ":" + (int) coords.getY());
					changeAdjacentTerrain(uag, (int)coords.getX(), (int)coords.getY(), oldType, terrain, origIcy, terrainResources, autoUpdateOtherLevelsItem, overrideTerrainBGCP, terrainGMOnlyCB, terrainIcyCB, terrainOverrideValues, elevation, changeAllMatchingTerrain);
				}

				// Features are scattered only when the clicked tile itself changed, not when the
				// paint bucket changed only neighbours.
				if (anychanged) {
					if (isDynamic) {
						//TODO: Move this code to mapUI for terrain getOrCreateTerrain()
						Map<String, Integer> featureTypeNamesToPoints = new HashMap<>();

						Terrain changed = mapData.getTerrain(mapUI.getViewLevel())[(int) coords.getX()][(int) coords.getY()];
						int maxValuePts = 0;
						String changedTypeName  = changed.getTypeName();
						// Only the text after the last "/" is compared against the dynamic terrain
						// names.
						if(changedTypeName.contains("/"))
							changedTypeName = changedTypeName.substring(changedTypeName.lastIndexOf('/')+1);
						for (String dynamicTerrainName : mapUI.dynamicTerrainSettingMap.keySet()) {
							// This is a substring test, so one terrain name can pick up the
							// settings of several dynamic entries, and maxValuePts ends up as the
							// last one visited.
							if (dynamicTerrainName.contains(changedTypeName)) {
								maxValuePts = mapUI.dynamicTerrainSettingMap.get(dynamicTerrainName).getMaxPts();
								Map<String, Integer> featureNamePartsToMatch = mapUI.dynamicTerrainSettingMap.get(dynamicTerrainName).getFeatureFilters();
								for (String ftName : Feature.featureTypes.keySet()) {
									for (String featureNameParts : featureNamePartsToMatch.keySet()) {
										if (featureNameParts.trim().equals("")) {
											continue; //No key/text or Filter/Point Value entered
										}
										String[] parts = featureNameParts.toLowerCase().split(" ");
										boolean matchAll = true;
										for (String part : parts) {
											// A part starting with "-" excludes feature types
											// containing the rest of the word. Example: filter
											// "tree -dead" matches "Oak Tree" but not "Dead Tree".
											if (part.startsWith("-")) {
												//NOT Filter Part
												if (ftName.toLowerCase().contains(part.substring(1))) {
													matchAll = false;
													break;
												}
											}
											else if (!ftName.toLowerCase().contains(part)) {
												matchAll = false;
												break;
											}
										}
										if (matchAll) {
											// When several filters match one feature type, the
											// last one visited sets its points, and HashMap order
											// decides which that is.
											featureTypeNamesToPoints.put(ftName, featureNamePartsToMatch.get(featureNameParts));
										}
									}
								}
							}
						}

						// A fixed snapshot of the keys, so random indexes by position select the
						// same names used to size the draw.
						List matchingFeatureNames = Arrays.asList(featureTypeNamesToPoints.keySet().toArray());

						MapLayer ml = mapData.getOrCreateMapLayer("Above Terrain Y-Ordered", "Terrain Land");
						Point2D modelCoords = mapUI.getModelCoordsFromScreenPt(x, y);
						// The seed comes from the model coordinates, so clicking the same spot
						// scatters the same features in the same places each time. Example: model
						// point (350.7, 12.2) gives seed 350 + 12 * 1000 = 12350.
						Random r = new Random((long) modelCoords.getX() + (long) modelCoords.getY() * 1_000);
						int tries = 0;
						int valuePoints = 0;
						if (featureTypeNamesToPoints.size() > 0) {
							List<Point> priorLocations = new ArrayList<>();
							// The loop stops after 15 draws even when the point budget is not met,
							// so a budget that cannot be filled exactly never loops forever.
							while (tries < 15 && valuePoints < maxValuePts) {
								tries++;
								String t = (String) matchingFeatureNames.get(r.nextInt(featureTypeNamesToPoints.size()));
								int numValuePts = featureTypeNamesToPoints.get(t);
								if (valuePoints + numValuePts <= maxValuePts) {
									// Offsets fall in 0..200 and are shifted by -100 below, so
									// features land within a 200 x 200 square centred on the
									// click.
									double ptx = 200 * r.nextDouble();
									double pty = 200 * r.nextDouble();
									//TODO: Going to need to adjust for Hex adjustment - Also needs switch/case cleanup
									//TODO: Update for Pt

									//Ensure that there is sufficient space for multi-point Features
									boolean overlaps = false;
									for (Point pt : priorLocations) {
										// A candidate counts as overlapping if it is close on
										// either axis alone, not only on both. Example: with a
										// 2-point feature the gap must be at least 30 units in x
										// and in y from every earlier placement.
										if (Math.abs(pt.getX() - ptx) < (numValuePts * 15)) {
											overlaps = true;
											break;
										}
										else if (Math.abs(pt.getY() - pty) < (numValuePts * 15)) {
											overlaps = true;
											break;
										}
									}
									if (!overlaps) {
										valuePoints += numValuePts;

										Point2D pt = new Point2D(modelCoords.getX() - 100 + ptx, modelCoords.getY() - 100 + pty);
										mapUI.getController().placeFeature(uag, mapUI.getViewLevel(), pt,
												t, true, false, false, false,
												null, 0, null, -1, -1, false, false,
												0, 180, "", true, true, true,
												true, ml, "", "", null, null, 0,
												null, null, null, 0, 0, 0, true,
												true, true, true, false, false,
												false, 1, "", null, 1);
									}
								}
							}
						}
					}
					getUndoRedoHandler().push(uag);
				}
			}
		}
		return anychanged;
	}

	private boolean changeWideAreaTerrain(UndoActionGroup uag, Integer x, Integer y, List<Terrain> terrain, byte[] terrainResources, boolean autoUpdateOtherLevelsItem, Color overrideTerrainBGCP, boolean terrainGMOnlyCB, boolean terrainIcyCB, boolean terrainOverrideValues, int elevation) {
		boolean anychanged = false;
		Terrain t[][] = mapUI.getMapData().getTerrain(mapUI.viewLevel);
		List<Pair<Terrain, Point2D>> needToChange = new ArrayList<>();
		// A terrain is drawn at random from the list for every tile, so each neighbour can get a
		// different type; an empty list throws here before any tile changes.
		needToChange.add(new Pair<>(terrain.get((int) (Math.random() * terrain.size())), new Point2D(x, y)));
		Pair<Terrain, Point2D> thisterrain = needToChange.remove(0); //The central tile is changed by the caller; only its neighbours are collected below

		//TODO: Replace with single level run for below but also add in account for 3D
		//***************       WIDE AREA BRUSH         ************
		if (mapUI.getMapData().getTileOrientation() == HexOrientation.COLUMNS) {
			// Bounds checks leave edge tiles with fewer neighbours instead of indexing outside the
			// grid.
			if (thisterrain.getValue().getY() > 0)
				needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX(), thisterrain.getValue().getY() - 1)));
			if (thisterrain.getValue().getY() < t[0].length - 1)
				needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX(), thisterrain.getValue().getY() + 1)));

			// Even and odd columns of column-oriented hexes have their diagonal neighbours on
			// different rows, so the offsets flip with x parity.
			if (thisterrain.getValue().getX() % 2 == 0) {
				if (thisterrain.getValue().getX() > 0)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() - 1, thisterrain.getValue().getY())));
				if (thisterrain.getValue().getX() > 0)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() - 1, thisterrain.getValue().getY() - 1)));
				if (thisterrain.getValue().getX() < t.length - 1)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() + 1, thisterrain.getValue().getY())));
				if (thisterrain.getValue().getX() < t.length - 1)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() + 1, thisterrain.getValue().getY() - 1)));
			} else {
				if (thisterrain.getValue().getX() > 0)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() - 1, thisterrain.getValue().getY())));
				if (thisterrain.getValue().getX() > 0)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() - 1, thisterrain.getValue().getY() + 1)));
				if (thisterrain.getValue().getX() < t.length - 1)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() + 1, thisterrain.getValue().getY())));
				if (thisterrain.getValue().getX() < t.length - 1)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() + 1, thisterrain.getValue().getY() + 1)));
			}

		} else if (mapUI.getMapData().getTileOrientation() == HexOrientation.ROWS) {
			// x is checked against t[0].length here, while the other branches check it against
			// t.length.
			if (thisterrain.getValue().getX() > 0)
				needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() - 1, thisterrain.getValue().getY())));
			if (thisterrain.getValue().getX() < t[0].length - 1)
				needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() + 1, thisterrain.getValue().getY())));

			// Even and odd rows of row-oriented hexes have their diagonal neighbours in different
			// columns, so the offsets flip with y parity.
			if (thisterrain.getValue().getY() % 2 == 0) {
				if (thisterrain.getValue().getX() > 0)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() - 1, thisterrain.getValue().getY() - 1)));
				if (thisterrain.getValue().getY() > 0)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX(), thisterrain.getValue().getY() - 1)));
				if (thisterrain.getValue().getX() > 0)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() - 1, thisterrain.getValue().getY() + 1)));
				if (thisterrain.getValue().getY() < t[0].length - 1)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX(), thisterrain.getValue().getY() + 1)));
			} else {
				if (thisterrain.getValue().getY() > 0)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX(), thisterrain.getValue().getY() - 1)));
				if (thisterrain.getValue().getX() < t.length - 1)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() + 1, thisterrain.getValue().getY() - 1)));
				if (thisterrain.getValue().getY() < t[0].length - 1)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX(), thisterrain.getValue().getY() + 1)));
				if (thisterrain.getValue().getX() < t.length - 1)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() + 1, thisterrain.getValue().getY() + 1)));
			}
		}

		// Each neighbour is changed through a one-element list so changeTerrain uses exactly the
		// type chosen for that tile.
		for (Pair<Terrain, Point2D> ter : needToChange) {
			//Possibly need to get the id of the terrain object for 3d maps should not prevent changes, but output a warning
			List<Terrain> tl = new ArrayList<>();
			tl.add(ter.getKey());
			boolean changed = changeTerrain(uag, tl, ter.getValue(), mapUI.getViewLevel(), mapUI.getViewLevel(), terrainResources, autoUpdateOtherLevelsItem, overrideTerrainBGCP, terrainGMOnlyCB, terrainIcyCB, terrainOverrideValues, elevation);
			if (changed) {
				anychanged = true;
			}
		}

		return anychanged;
	}



}
