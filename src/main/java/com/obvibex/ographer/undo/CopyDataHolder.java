package com.obvibex.ographer.undo;

import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javafx.geometry.Point2D;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;
import javafx.util.Pair;

/**
 * This class holds a copy of map data (typically from a selection) for pasting later. 
 * The data could be pasted into the current map or another map
 */
public class CopyDataHolder {
	final List<Point2D> sourcePts;
	final ViewLevel sourceVL;
	final Polygon sourcePolygon;
	Double minSourceX;
	Double minSourceY;

	final ArrayList<MapLayer> layers = new ArrayList<>();
	final List<MapShape> shapes = new ArrayList<>();
	final List<Feature> features = new ArrayList<>();
	final List<MapLabel> labels = new ArrayList<>();
	final TreeMap<Point, Terrain> terrain = new TreeMap<>(); //Core terrain, keyed by terrain grid coordinate
	final Map<MapLayer,Map<Point,Terrain>> extraTerrainByLayer = new HashMap<>();//Extra terrain. All copied/pasted using a point based key

	final UndoRedoHandler sourceUndoRedoHandler;
	final MapUI sourceUI;

	final Worldographer worldographer;

	final boolean excludeTerrain;
	final boolean excludeExtraTerrain;
	final boolean excludeFeatures;
	final boolean excludeShapes;
	final boolean excludeLabels;

	/**
	 * Holds an extra terrain together with its layer and point. 
	 */
	class ExtraTerrainHolder {
		MapLayer mapLayer;
		Point point;
		Terrain terrain;
		
		public ExtraTerrainHolder(MapLayer mapLayer, Point point, Terrain t) {
			this.mapLayer = mapLayer;
			this.point = point;
			this.terrain = t;
		}
	}
	/**
	 * Constructor builds the selection polygon from the source points
	 * @param w program
	 * @param sourcePts set of points in the original MapUI that defines the bounds of what is selected
	 * @param mapui source map
	 * @param uah source map's undo/redo handler
	 */
	public CopyDataHolder(Worldographer w, List<Point2D> sourcePts, ViewLevel sourceVL, 
			MapUI mapui, UndoRedoHandler uah, boolean excludeTerrain, boolean excludeExtraTerrain, boolean excludeFeatures, boolean excludeShapes, boolean excludeLabels) {
		this.worldographer = w;
		this.sourcePts = sourcePts;
		this.sourceVL = sourceVL;
		this.sourceUI = mapui;
		this.sourceUndoRedoHandler = uah;
		this.excludeTerrain = excludeTerrain;
		this.excludeExtraTerrain = excludeExtraTerrain;
		this.excludeFeatures = excludeFeatures;
		this.excludeShapes = excludeShapes;
		this.excludeLabels = excludeLabels;

		int i = 0;
		// Evaluated before the null check below, so sourcePts must not be null even though the
		// loop guards against it.
		double[] pts = new double[sourcePts.size()*2];

		// Stays at Double.MAX_VALUE when there are no source points; pasteData then lowers it from
		// the copied objects' locations.
		minSourceX = Double.MAX_VALUE;
		minSourceY = Double.MAX_VALUE;		
		
		if (this.sourcePts != null) {
			for (Point2D pt : sourcePts) {
				pts[i] = pt.getX();
				i++;
				pts[i] = pt.getY();
				i++;
				if (pt.getX() < minSourceX) minSourceX = pt.getX();
				if (pt.getY() < minSourceY) minSourceY = pt.getY();
			}
		}
		// A null or empty list leaves the polygon with no points; pasteData treats that as "no
		// selection bounds" and derives the center from the copied objects instead.
		sourcePolygon = new Polygon(pts);
	}

	/**
	 * Called by Copy or Cut. This function copies data to class member variables and also handles
	 * removing data for the cut operation.
	 * @param md
	 * @param selectedObjs
	 * @param cut
	 * @param delete
	 */
	public void copyCutData(MapData md, List<MapObject> selectedObjs, boolean cut, boolean delete) {
		UndoActionGroup uag = new UndoActionGroup();

		//The following are gathered while iterating and afterwards used to perform the cut operation
		List<Feature> removeFeatures = new ArrayList<>();
		List<MapLabel> removeLabels = new ArrayList<>();
		List<MapShape> removeShapes = new ArrayList<>();
		List<ExtraTerrainHolder> removeExtraTerrain = new ArrayList<>();
		
		//Copies all layer names
		for (MapLayer layer : md.getMapLayers()) {
			// Only the layer names are kept. addNeededLayers uses them to test whether a
			// "Features" layer existed in the source.
			this.layers.add(new MapLayer(layer.getName()));
		}
			
		if (!delete) {
			//Add each selected object to copied list
			boolean hasTerrainIndividuallySelected = false;
	
			for (MapObject mo : selectedObjs) {
	
				//---Copy data section---
				if (!delete) {
					if (mo instanceof Feature) {
						features.add((Feature)mo);
					} else if (mo instanceof MapLabel) {
						labels.add((MapLabel)mo);
					} else if (mo instanceof MapShape) {
						shapes.add((MapShape)mo);
					} else if (mo instanceof Terrain) {
						//found in extra terrain?
						boolean foundExtraTerrain = false;
						for (MapLayer ml : md.getExtraTerrainByLayer().keySet()) {
							Map<Point,Terrain> extraTerrainByPts = md.getExtraTerrainByLayer().get(ml);
							for (Point pt : extraTerrainByPts.keySet()) {
								Terrain t = extraTerrainByPts.get(pt);
								// Identity comparison: an extra terrain counts as selected only if
								// it is the very instance held in the map. Anything not found here
								// is treated as core grid terrain.
								if (mo == t) {
									//is extra terrain
									foundExtraTerrain = true;
									
									//push to map layers terrain
									Map<Point, Terrain> copiedExtraTerrainByPts = extraTerrainByLayer.get(ml);
									if (copiedExtraTerrainByPts == null) {
										copiedExtraTerrainByPts = new HashMap<>();
										this.extraTerrainByLayer.put(ml, copiedExtraTerrainByPts);
									}
									copiedExtraTerrainByPts.put(pt, extraTerrainByPts.get(pt));
								}
							}
						}
						if (!foundExtraTerrain) {
							hasTerrainIndividuallySelected = true;
						}
					} 
				}
	
				//---Cut data section---
				if (cut) {
					//Among selectedObjs, collect the objects to remove
					if (mo instanceof Feature) {
						removeFeatures.add((Feature)mo);
					} else if (mo instanceof MapLabel) {
						removeLabels.add((MapLabel)mo);
					} else if (mo instanceof MapShape) {
						removeShapes.add((MapShape)mo);
					} else if (mo instanceof Terrain) {
						for (MapLayer ml : md.getExtraTerrainByLayer().keySet()) {
							Map<Point,Terrain> extraTerrainByPts = md.getExtraTerrainByLayer().get(ml);
							for (Point pt : extraTerrainByPts.keySet()) {
								Terrain t = extraTerrainByPts.get(pt);
								if (mo == t) {
									removeExtraTerrain.add(new ExtraTerrainHolder(ml, pt, t));
								}
							}
						}
					} 
				}
			}
			
			// Individually selected core terrain is found by scanning the whole grid for the
			// selected instances, so a cell can be stored here and again by the polygon scan
			// below. The map key is the same, so the later clone wins.
			if (hasTerrainIndividuallySelected) {
				//Store the terrain data Worldographer thinks is selected.
				for (int i = 0; i < md.getTerrain(sourceVL).length; i++) {
					for (int j = 0; j < md.getTerrain(sourceVL)[i].length; j++) {
						Terrain t = md.getTerrain(sourceVL)[i][j];
						if (selectedObjs.contains(t)) {
							this.terrain.put(new Point(i,j), t.clone());
						}
					}
				}
			}
			
		}
		// An empty polygon skips area selection entirely, so only the individually selected
		// objects are copied.
		if (this.sourcePolygon.getPoints().size() > 0) {
			if (!excludeFeatures) {
				for (Feature f : md.getFeatures()) {
					if (f.getLocation(sourceVL) == null) continue;
					if (sourcePolygon.contains (f.getLocation(sourceVL)) && (delete || !selectedObjs.contains(f))) {
						if (!delete) features.add(f.clone());
						if (cut) removeFeatures.add(f);
					}
				}
			}

			if (!excludeLabels) {
				for (MapLabel ml : md.getLabels()) {
					if (ml.getLocation(sourceVL) == null) continue;
					if (sourcePolygon.contains (ml.getLocation(sourceVL)) && (delete || !selectedObjs.contains(ml))) {
						if (!delete) labels.add(ml.clone());
						if (cut) removeLabels.add(ml);
					}
				}
			}
			
			if (!excludeShapes) {
				for (MapShape ms : md.getShapes()) {
					// Shapes are taken when any part overlaps the selection, not only when they
					// lie fully inside it.
					if (!Shape.intersect(ms.getShape(), sourcePolygon).getBoundsInLocal().isEmpty() && (delete || !selectedObjs.contains(ms))) {
						if (!delete) this.shapes.add(ms.clone());
						if (cut) removeShapes.add(ms);
					}
				}
			}
			
			if (!excludeExtraTerrain) {
				for (MapLayer ml : md.getExtraTerrainByLayer().keySet()) {
					Map<Point,Terrain> extraTerrainByPts = md.getExtraTerrainByLayer().get(ml);
					for (Point pt : extraTerrainByPts.keySet()) {
						// Extra terrain is keyed by model point, so the polygon test uses the key
						// directly rather than converting grid coordinates.
						if (sourcePolygon.contains (pt.getX(),pt.getY())) {
							if (!delete) {
								Map<Point, Terrain> copiedExtraTerrainByPts = extraTerrainByLayer.get(ml);
								if (copiedExtraTerrainByPts == null) {
									copiedExtraTerrainByPts = new HashMap<>();
									this.extraTerrainByLayer.put(ml, copiedExtraTerrainByPts);
								}
								copiedExtraTerrainByPts.put(pt, extraTerrainByPts.get(pt));
							}
							if (cut) removeExtraTerrain.add(new ExtraTerrainHolder(ml, pt, extraTerrainByPts.get(pt)));
						}
					}
				}
			}
		}
		
		//Remove the separate list of individually selected
		//Features, labels and shapes. The individual terrain has already been copied above.
		for (Feature f : removeFeatures) {
			md.getFeatures().remove(f);
			uag.addAction(new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.FEATURE, f, null, null, null,null,null));
		}
		for (MapLabel ml : removeLabels) {
			md.getLabels().remove(ml);
			uag.addAction(new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.LABEL, ml, null, null, null,null,null));			
		}
		for (MapShape ms : removeShapes) {
			md.getShapes().remove(ms);
			uag.addAction(new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.MAP_SHAPE, ms, null, null, null,null,null));
		}
		for (ExtraTerrainHolder eth : removeExtraTerrain) {
			// Extra terrain is removed through the controller, which records its own undo action
			// into the same group.
			this.sourceUI.getController().deleteTerrain(eth.terrain, uag);
		}
		
		if (!excludeTerrain) {
			//Iterate through all terrain for all points in the cut, and copy/delete them
			PointInt startTerrainLoc = sourceUI.getTerrainFromModelPt(this.minSourceX,this.minSourceY);
			for (int i=startTerrainLoc.getX();i<md.getTerrain(sourceVL).length;i++) {
				for (int j=startTerrainLoc.getY();j<md.getTerrain(sourceVL)[i].length;j++) {
					Pair<Double, Double> pair = sourceUI.getModelPtFromTerrain(i, j);
					if (this.sourcePolygon.contains (new Point2D(pair.getKey(), pair.getValue()))) {
						if (!delete) this.terrain.put(new Point(i,j), md.getTerrain(sourceVL)[i][j].clone());
						if (cut || delete) {
							// A cut or delete replaces each cell with a fresh "Empty" terrain. The
							// old cell is cloned into the MODIFY action so undo can restore it.
							Terrain newTerrain = new Terrain("Empty", true);
							uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.TERRAIN, null, newTerrain, md.getTerrain(sourceVL)[i][j].clone(), i, j, sourceVL));
							md.getTerrain(sourceVL)[i][j] = newTerrain;
						}
					}
				}
			}
		}
	
		this.sourceUndoRedoHandler.push(uag);
	}
	
	/**
	 * Move data held by this CopyHolder to the passed in MapUI
	 * @param destinationUI
	 * @param destinationCenter
	 * @param currentVL
	 * @param alignPasteWithGrid
	 */
	public void pasteData(MapUI destinationUI, Point2D destinationCenter, ViewLevel currentVL, boolean alignPasteWithGrid) {
		final Set<String> neededLayers = new HashSet<>();
		Point2D sourceCenter;
		
		//Calculate center of source
		if (sourcePolygon == null || sourcePolygon.getPoints().size() <= 0) {
			//Iterate through all data to get min (x,y) point
			Double maxSourceX = -Double.MAX_VALUE;
			Double maxSourceY = -Double.MAX_VALUE;;
			
			for (Feature f : features) {
				if (f.getLocation(sourceVL).getX() < minSourceX) minSourceX = f.getLocation(sourceVL).getX();
				if (f.getLocation(sourceVL).getY() < minSourceY) minSourceY = f.getLocation(sourceVL).getY();
				if (f.getLocation(sourceVL).getX() > maxSourceX) maxSourceX = f.getLocation(sourceVL).getX();
				if (f.getLocation(sourceVL).getY() > maxSourceY) maxSourceY = f.getLocation(sourceVL).getY();
			}
			for (MapLabel l : labels) {
				if (l.getLocation(sourceVL).getX() < minSourceX) minSourceX = l.getLocation(sourceVL).getX();
				if (l.getLocation(sourceVL).getY() < minSourceY) minSourceY = l.getLocation(sourceVL).getY();
				if (l.getLocation(sourceVL).getX() > maxSourceX) maxSourceX = l.getLocation(sourceVL).getX();
				if (l.getLocation(sourceVL).getY() > maxSourceY) maxSourceY = l.getLocation(sourceVL).getY();
			}
			for (MapShape ms : shapes) {
				List<Point2D> pts = ms.getShapePoints();
				for (Point2D pt : pts) {
					if (pt.getX() < minSourceX) minSourceX = pt.getX();
					if (pt.getY() < minSourceY) minSourceY = pt.getY();
					if (pt.getX() > maxSourceX) maxSourceX = pt.getX();
					if (pt.getY() > maxSourceY) maxSourceY = pt.getY();
				}
			}
			
			for (Point coordinate : terrain.keySet()) {
				// Terrain coordinates are converted with the destination map's geometry, which can
				// differ from the source map.
				Pair<Double, Double> pt = destinationUI.getMapData().getModelPtFromTerrain((int) coordinate.x, (int) coordinate.y);
				if (pt.getKey() < minSourceX) minSourceX = pt.getKey();
				if (pt.getValue() < minSourceY) minSourceY = pt.getValue();
				if (pt.getKey() > maxSourceX) maxSourceX = pt.getKey();
				if (pt.getValue() > maxSourceY) maxSourceY = pt.getValue();
			}
			
			//Now calculate center
			sourceCenter = new Point2D((maxSourceX-minSourceX)/2+minSourceX,
					(maxSourceY-minSourceY)/2+minSourceY);
			
		} else {//Had source Polygon and points
			
			Double maxSourceX = -Double.MAX_VALUE;;
			Double maxSourceY = -Double.MAX_VALUE;;
			Double minSourceX = Double.MAX_VALUE;
			Double minSourceY = Double.MAX_VALUE;
			for (int i=0; i<sourcePolygon.getPoints().size(); i+=2) {
				if (sourcePolygon.getPoints().get(i) > maxSourceX) maxSourceX = sourcePolygon.getPoints().get(i);
				if (sourcePolygon.getPoints().get(i) < minSourceX) minSourceX = sourcePolygon.getPoints().get(i);
				if (sourcePolygon.getPoints().get(i+1) > maxSourceY) maxSourceY = sourcePolygon.getPoints().get(i+1);
				if (sourcePolygon.getPoints().get(i+1) < minSourceY) minSourceY = sourcePolygon.getPoints().get(i+1);
			}
			
			//Now calculate center
			sourceCenter = new Point2D((maxSourceX-minSourceX)/2+minSourceX,
					(maxSourceY-minSourceY)/2+minSourceY);
		}
		
		if (alignPasteWithGrid) {
			//then round center point to the terrain grid
			int xInt = (int) ((sourceCenter.getX()+38.0) / 75.0);
			int yInt = (int) ((sourceCenter.getY()+38.0) / 75.0);
			
			sourceCenter = new Point2D (xInt * 75, yInt * 75);
		}
		
		//Get difference
		double diffX = (destinationCenter.getX() - sourceCenter.getX());
		double diffY = (destinationCenter.getY() - sourceCenter.getY());
		
		UndoActionGroup uag = new UndoActionGroup();
		
		if (!excludeFeatures) {
			for (Feature f : features) {
				// Layers are matched by name, because the copied objects still reference the
				// source map's layer objects.
				if (destinationUI.getMapData().getMapLayer(f.getMapLayer().getName()) == null) {
					neededLayers.add(f.getMapLayer().getName());
				}
			}
		}
		if (!excludeLabels) { 
			for (MapLabel ml : labels) {
				if (destinationUI.getMapData().getMapLayer(ml.getMapLayer().getName()) == null) {
					neededLayers.add(ml.getMapLayer().getName());
				}
			}
		}
		if (!excludeShapes) {
			for (MapShape ms : shapes) {
				if (destinationUI.getMapData().getMapLayer(ms.getMapLayer().getName()) == null) {
					neededLayers.add(ms.getMapLayer().getName());
				}
			}
		}
		if (!excludeExtraTerrain) {
			for (MapLayer ml : extraTerrainByLayer.keySet()) {
				if (destinationUI.getMapData().getMapLayer(ml.getName()) == null) {
					neededLayers.add(ml.getName());
				}
			}
		}

		//Now take all that data and paste it onto the passed in destinationUI
		addNeededLayers(destinationUI, uag, neededLayers);

		if (!excludeFeatures) {
			for (Feature f : features) {
				Feature clone = f.clone();
				//get difference and add to this location
				Point2D destination = new Point2D(clone.getLocation(sourceVL).getX() + diffX,
						clone.getLocation(sourceVL).getY() + diffY);

				// Snapped features are offset by 37 before snapping, which is about half of a 75
				// unit cell.
				if (!clone.isPlaceFreely()) {//Snap it
					destination = sourceUI.getSnapFeatureModelPt(
							destination.getX()-37.0, destination.getY()-37.0, true);
				}

				clone.setLocation(currentVL, destination);
				destinationUI.getMapData().getFeatures().add(clone);
				uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.FEATURE, clone, null, null, null,null,null));
			}
		}

		if (!excludeLabels) {
			for (MapLabel ml : labels) {
				MapLabel clone = ml.clone();
				//get difference and add to this location
				Point2D destination = new Point2D(clone.getLocation(sourceVL).getX() + diffX,
						clone.getLocation(sourceVL).getY() + diffY);
				
				clone.setLocationAndScale(currentVL, destination, clone.getScale(currentVL));
				destinationUI.getMapData().getMapLabels().add(clone);
				uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LABEL, clone, null, null, null,null,null));			
			}
		}
		
		if (!excludeShapes) {
			for (MapShape ms : shapes) {
				MapShape clone = ms.clone();
				//get difference and add to this location
				double moveX = diffX;
				double moveY = diffY;
				
				if (clone.isSnapVertices()) {
					// Snapping shapes move only by whole 75 unit steps so their vertices stay on
					// the grid. The offset is rounded to the nearest step, so for example a diffX
					// of 200 gives a move of 225.
					moveX = Math.round(diffX / 75.0)*75;
					moveY = Math.round(diffY / 75.0)*75;
				}
				
				clone.move(moveX, moveY);
				destinationUI.getMapData().getShapes().add(clone);
				System.out.println("added shape");
				
				uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, clone, null, null, null,null,null));
			}
		}
		
		if (!excludeTerrain) {
			for (Point coordinate : terrain.keySet()) {
				int i = (int) coordinate.getX();
				int j = (int) coordinate.getY();
				
				//Get the model point of the original selected terrain
				Pair<Double, Double> copiedCoordinate = destinationUI.getMapData().getModelPtFromTerrain(i, j);
				//Get the model point of the current selected terrain since it may be different (e.g. differently sized map)
				Terrain t = terrain.get(coordinate);
				// The source grid cell is mapped to a model point, shifted, and then mapped back
				// to a destination cell. This keeps the paste correct when the two grids differ in
				// size.
				PointInt terrainLoc = destinationUI.getMapData().getTerrainFromModelPt(
						copiedCoordinate.getKey() + diffX, copiedCoordinate.getValue() + diffY);
				
				List<Terrain> tl = new ArrayList<>();
				tl.add(t);
				destinationUI.getMapData().changeTerrain(uag, 
						tl,
						new Point2D(terrainLoc.getX(), terrainLoc.getY()), 
						currentVL, currentVL, true, null,
						t.isGmOnly(), t.isIcy(), false, t.getElevation(), 
						t.getExtraInfo().getResources());
			}
		}

		if (!excludeExtraTerrain) {
			for (MapLayer ml : extraTerrainByLayer.keySet()) {
				Map<Point,Terrain> pointTerrainMap = extraTerrainByLayer.get(ml);
				for (Point pt : pointTerrainMap.keySet()) {
					Terrain t = pointTerrainMap.get(pt);
					//get difference and add to this location
					Terrain newTerrain = t.clone();
					double x = pt.getX()+diffX;
					double y = pt.getY()+diffY;
					destinationUI.getController().addExtraTerrain(newTerrain, ml, new Pair(x, y), uag);
				}
			}
		}
		
		//===Add whatever is in uag to the undoRedoHandler===
		destinationUI.getController().getUndoRedoHandler().push(uag);
		destinationUI.draw();
	}

	/**
	 * This fills in any needed map layers and updates toolbox as needed.
	 * @param destinationUI
	 * @param uag
	 * @param neededLayers
	 */
	private void addNeededLayers(MapUI destinationUI, UndoActionGroup uag, Set<String> neededLayers) {
		boolean pastFeatures = false;
		boolean pastTerrainLand = false;
		boolean pastTerrainWater = false;
		boolean hasFeaturesLayer = false;
		
		for (MapLayer ml : this.layers) {
			if (ml.getName().equals("Features")) {
				hasFeaturesLayer = true;
			}
		}
		
		for (String neededLayerName : neededLayers) {
			if (neededLayerName.equals("Features")) {
				// These flags stay set for the rest of the loop. Once a name is seen, later layers
				// are placed after it too, so the outcome depends on the Set's iteration order.
				pastFeatures = true;
				hasFeaturesLayer = true;
			}
			if (neededLayerName.equals("Terrain Land")) {
				pastTerrainLand = true;
			}
			if (neededLayerName.equals("Terrain Water")) {
				pastTerrainWater = true;
			}
			
			//only add layers the destination map doesn't have yet
			if (destinationUI.getMapData().getMapLayer(neededLayerName) == null) {
				//Once "Terrain Water" was seen, add it right after Terrain Water
				//else once "Terrain Land" was seen, add it right after Terrain Land
				//else once "Features" was seen, add it right after Features
				//else if there is a Features layer, add it right before Features
				//else, add it at the beginning
				
				HashMap<String, Integer> map = new HashMap<>();
				int count = 0;
				for (MapLayer currentLayer : destinationUI.getMapData().getMapLayers()) {
					map.put(currentLayer.getName(), count);
					count++;
				}
				if (pastTerrainWater && map.containsKey("Terrain Water")) {
					System.out.println("adding pastTerrainWater "+neededLayerName);
					// Used only when the destination already has a layer with this name.
					destinationUI.getController().addLayer(uag, map.get("Terrain Water")+1, neededLayerName);
				} else if (pastTerrainLand && map.containsKey("Terrain Land")) {
					System.out.println("adding pastTerrainLand "+neededLayerName);
					destinationUI.getController().addLayer(uag, map.get("Terrain Land")+1, neededLayerName);
				} else if (pastFeatures && map.containsKey("Features")) {
					System.out.println("adding pastFeatures "+neededLayerName);
					destinationUI.getController().addLayer(uag, map.get("Features")+1, neededLayerName);
				} else if (hasFeaturesLayer && map.containsKey("Features")) {
					System.out.println("adding features "+neededLayerName);
					// Inserts at the index of "Features", placing the layer directly before it.
					destinationUI.getController().addLayer(uag, map.get("Features"), neededLayerName);
				} else {
					System.out.println("adding else "+neededLayerName);
					destinationUI.getController().addLayer(uag, 0, neededLayerName);					
				}
			}
		}
		// Refreshed once after all insertions, rather than per layer.
		this.worldographer.updateLayersToolbox();
		
		System.out.println("Layers:"+sourceUI.getMapData().getMapLayers());
	}
}
