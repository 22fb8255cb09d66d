package com.obvibex.ographer.ui;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.LocationAndScale;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.undo.Point;
import com.obvibex.ographer.undo.PointInt;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * UI for Hexographer map editor
 */
public class MapUI extends BorderPane {
	final MapData mapData;
	public ViewLevel viewLevel;

	public BufferedImage overviewImage = null;
	public class ResizableCanvas extends Canvas {
		final boolean isShowCurrentArea;
		final boolean expedite;
		double scaleOverview;
		private void drawSelectionOrHover(Color c, Object obj, double offseth,
				double offsetv, GraphicsContext gc, double hexHeight,
				double hexWidth) {
			// A bare Point2D is a model-space point and gets a 5-pixel-radius dot.
			if (obj instanceof Point2D) {
				Point2D mpt = (Point2D) obj;
				Point2D pt = getScreenCoordsFromModelCoords(mpt.getX(),
						mpt.getY(), offseth, offsetv, hexWidth, hexHeight);
				gc.setFill(c);
				int radius = 5;
				gc.fillOval(pt.getX() - radius, pt.getY() - radius, radius * 2, radius * 2);
			} else if (obj instanceof MapShape) {
				MapShape ms = (MapShape) obj;

				ms.getShapePoints();
			} else if (obj instanceof List<?>) {
				List<?> selections = (List<?>) obj;

				for (Object o : selections) {
					if (o instanceof Feature) {
						// Entries in the list that are not Features are ignored.
						drawSelectionFeature(c, offseth, offsetv, gc,
								hexHeight, hexWidth, (Feature) o);
					}
				}
			} else if (obj instanceof Feature) {
				Feature selectedf = (Feature) obj;
				drawSelectionFeature(c, offseth, offsetv, gc, hexHeight,
						hexWidth, selectedf);
			} else if (obj instanceof MapLabel) {
				List<Point2D> labelscreencontrolpts = null;
				MapLabel selectedml = (MapLabel) obj;
				labelscreencontrolpts = selectedml
						.getRotatedBoundingBoxPoints(mapData, hexWidth,
								hexHeight,
								mapData.getView().getContinentFactor(),
								mapData.getView().getKingdomFactor(),
								mapData.getView().getProvinceFactor(), offseth,
								offsetv, getViewLevel(), true);
				//if control points, draw them
				if (selectedml.getLocationAndScaleByViewLevel().get(viewLevel) != null && 
						((LocationAndScale) selectedml.getLocationAndScaleByViewLevel().get(viewLevel)).getControlPoint1() != null) {
					// A label with a control point at this view level gets its rotated box swapped
					// for a padded, axis-aligned rectangle around those points before the fill.
					drawSelectionControlPoints(gc, labelscreencontrolpts, false);
					
					// Rectangle to Polygon assuming already rotated and need to back into rectangle
					double minX = Double.MAX_VALUE;
					double minY = Double.MAX_VALUE;
					// Negative MAX_VALUE is the lowest double; Double.MIN_VALUE is the smallest
					// positive value and would not work as a starting maximum.
					double maxX = -Double.MAX_VALUE;
					double maxY = -Double.MAX_VALUE;
					for (Point2D pt : labelscreencontrolpts) {
						if (pt.getX() < minX) {
							// Each bound is stored with its 5-pixel margin already applied, so
							// later points are compared against the padded value, not the raw one.
							minX = pt.getX() - 5.0;
						}
						if (pt.getX() > maxX) {
							maxX = pt.getX() + 5.0;
						}

						if (pt.getY() < minY) {
							minY = pt.getY() - 5.0;
						}
						if (pt.getY() > maxY) {
							maxY = pt.getY() + 5.0;
						}
					}

					List<Point2D> pts = new ArrayList<>();
					pts.add(new Point2D(minX, minY));
					pts.add(new Point2D(maxX, minY));
					pts.add(new Point2D(maxX, maxY));
					pts.add(new Point2D(minX, maxY));
					labelscreencontrolpts = pts;
				} else {
					drawSelectionControlPoints(gc, labelscreencontrolpts, true);
				}

				if (labelscreencontrolpts != null) {
					gc.setFill(c);

					// Only the first four points are used, so the list must hold at least four, in
					// drawing order.
					double[] polyxpts = {
						labelscreencontrolpts.get(0).getX(),
						labelscreencontrolpts.get(1).getX(),
						labelscreencontrolpts.get(2).getX(),
						labelscreencontrolpts.get(3).getX()
					};
					double[] polyypts = {
						labelscreencontrolpts.get(0).getY(),
						labelscreencontrolpts.get(1).getY(),
						labelscreencontrolpts.get(2).getY(),
						labelscreencontrolpts.get(3).getY()
					};
					
					gc.fillPolygon(polyxpts, polyypts, polyxpts.length);
				}

			}
		}

		private void drawSelectionFeature(Color c, double offseth,
				double offsetv, GraphicsContext gc, double hexHeight,
				double hexWidth, Feature selectedf) {
			Point2D modelpt = selectedf.getLocation(viewLevel);
			if (modelpt != null) {
				Point2D pt = getScreenCoordsFromModelCoords(modelpt.getX(),
						modelpt.getY(), offseth, offsetv, hexWidth, hexHeight);
				gc.setFill(c);
				double scale = selectedf.getScale();
				// A scale of 0 or below takes the type's icon size as a percentage, e.g. an icon
				// size of 0.5 gives 50, so w = 0.5 * hexWidth.
				if (scale <= 0) { // -1 uses icon default
					scale = selectedf.getType().getIconSize() * 100;
				}
				double w = (scale / 100) * hexWidth;
				// A negative height scale reuses the width scale, which keeps the icon's aspect
				// ratio.
				double h = (selectedf.getScaleHt() < 0 ? (scale / 100)
						* hexHeight : (selectedf.getScaleHt() / 100)
						* hexHeight);
				drawSelectionControlPoints(gc, selectedf, pt, w, h);
			}
		}
		private void drawGrid(double offseth, double offsetv,
				GraphicsContext gc, double hexHeight, double hexWidth,
				Map<String, Integer> terrainstartandendmap) {
			gc.setGlobalAlpha(calculateAlpha(mapData.getMapLayer("Grid"), 1));
			if (mapData.getShow().isGridNumbers()) {
				drawTerrain(terrainstartandendmap, gc, offseth, offsetv,
						hexHeight, hexWidth, false, mapData.getShow()
								.isGridNumbers(), false, false, null, false,
						getViewLevel(), false); // IS SHOW GRID NUMBERS
			}

			//If Square Grid (more complicated pattern)
			if (mapData.getShow().isGrid()
					&& (mapData.getGrid().getSquare() == 1
							|| mapData.getGrid().getSquare() == 2
							|| mapData.getGrid().getSquare() == 9 || mapData
							.getGrid().getSquare() == 10)) {
				// Grid types 1, 2, 9 and 10 draw a square grid.
				drawSquareGrid(gc, offseth, offsetv, hexHeight, hexWidth);
			}

			// Types 2 and 10 also pass this test, so they get both the square grid and the
			// higher-level grid.
			if (mapData.getShow().isGrid()
					&& mapData.getGrid().getSquare() != 1
					&& mapData.getGrid().getSquare() != 9) {
				drawHigherLevelGrid(gc, offseth, offsetv, hexHeight, hexWidth);
			}
			
		}
		/**
		 * Opacities multiply: a layer at 0.8 with a trace image at 0.5 gives 0.4. A null layer
		 * counts as 1.0, and the trace only counts when it has an image and is below 1.0.
		 */
		private double calculateAlpha(MapLayer layer, double otherObjectAlpha) {
			double alpha = (layer != null)?layer.getOpacity():1.0;
			alpha = alpha*otherObjectAlpha;
			if (mapData.getTrace().getImage() != null
					&& mapData.getTrace().getOpacity() < 1.0){
				alpha *= mapData.getTrace().getOpacity();
			}
			return alpha;
		}
		/**
		 * Draws one layer (extra terrain, shapes, features, labels, then grid) at index layercount
		 * and returns the index of the next layer down.
		 */
		private int drawFeaturesLabelsShapesByLayers(
				Map<String, Integer> terrainstartandendmap, double offseth,
				double offsetv, GraphicsContext gc, double hexHeight,
				double hexWidth, Rectangle windowbounds,
				Map<String, List<Feature>> featuresByLayer,
				TreeMap<String, TreeMap<Double, Feature>> yOrderedFeatures,
				Map<String, List<MapLabel>> labelsByLayer,
				Map<String, List<MapShape>> shapesByLayer, int layercount,
				String lastlayername, ViewLevel vl, double wpt75, double hpt75, boolean expedited, StringBuilder drawTimeDetailed) {
			long time = System.nanoTime();
			// layercount must be a valid index into getMapLayers().
			MapLayer currentMapLayer = (MapLayer) mapData
					.getMapLayers().get(layercount);
			if (currentMapLayer.isVisible()){
				gc.setGlobalAlpha(calculateAlpha(currentMapLayer, 1));
				time = System.nanoTime();
				//draw extra terrain if any
				Map<MapLayer, Map<Point,Terrain>> allExtraTerrain = mapData.getExtraTerrainByLayer();
				if (allExtraTerrain != null) {
					Map<Point,Terrain> extraTerrain = allExtraTerrain.get(currentMapLayer);
					if (extraTerrain != null) {
						for( Point pt : extraTerrain.keySet()){
							Terrain singleTerrain = extraTerrain.get(pt);
							if (singleTerrain != null ) {
								Point2D screenPt = getScreenCoordsFromModelCoords(pt.getX(), pt.getY(), offseth, offsetv, hexWidth, hexHeight);
								// Alternate icons are used only at the BATTLEMAT view level.
								singleTerrain.paint(gc, -1,
										-1
												, screenPt.getX(), screenPt.getY(), hexWidth, hexHeight,
										wpt75, hpt75, null, mapData.getTileOrientation(),
										true, false, true,
										singleTerrain.getBackgroundColor(),
										(isUseAlternateIcons() && viewLevel == ViewLevel.BATTLEMAT),null);
							}
						}
					}
				}
				// Nanoseconds divided by 1000, so the logged times are in microseconds.
				drawTimeDetailed.append(" ExtraTerrain-"+currentMapLayer.getName()+":" + (System
						.nanoTime() - time) / (1000));
				time = System.nanoTime();
				List<MapShape> layerShapes = shapesByLayer
						.get(currentMapLayer.getName());
				// In expedited mode, shapes are skipped at the world, continent, kingdom and
				// province levels.
				if (layerShapes != null && layerShapes.size() > 0 && 
						 (!expedited || (vl != ViewLevel.WORLD && vl != ViewLevel.CONTINENT && vl != ViewLevel.KINGDOM && vl != ViewLevel.PROVINCE)) ) {
					drawShapeHelper(gc, layerShapes, offseth, offsetv,
							hexHeight, hexWidth, vl, windowbounds, expedited);
				}
				drawTimeDetailed.append(" Shapes-"+currentMapLayer.getName()+":" + (System
						.nanoTime() - time) / (1000));
				time = System.nanoTime();
				// Any layer whose name contains "y-order" in any case draws from the TreeMap, so
				// features appear in ascending key order.
				if (currentMapLayer.getName().toLowerCase().contains("y-order")) { // DRAW FEATURES BY Y-ORDER //NOTE: Features are still grouped by Layer _and_ Y-Order within Layer
					
					if (yOrderedFeatures.get(currentMapLayer.getName()) != null){
						Collection<Feature> layerFeatures = yOrderedFeatures
								.get(currentMapLayer.getName()).values();
						if (layerFeatures != null && layerFeatures.size() > 0) {
							drawFeatures(gc, offseth, offsetv, hexHeight,
									hexWidth, layerFeatures, windowbounds);
						}
					}
				} else { // DRAW FEATURES BY LAYER
					List<Feature> layerFeatures = featuresByLayer
							.get(currentMapLayer.getName());
					if (layerFeatures != null && layerFeatures.size() > 0) {
						drawFeatures(gc, offseth, offsetv, hexHeight,
								hexWidth, layerFeatures, windowbounds);
					}
				}
				drawTimeDetailed.append(" Features-"+currentMapLayer.getName()+":" + (System
						.nanoTime() - time) / (1000));
				time = System.nanoTime();
				// Map Labels
				List<MapLabel> layerLabels = labelsByLayer.get(currentMapLayer
						.getName());
				if (layerLabels != null && layerLabels.size() > 0) {
					drawLabels(gc, mapData, offseth, offsetv, hexHeight,
							hexWidth, layerLabels, windowbounds);
				}
				drawTimeDetailed.append(" Labels-"+currentMapLayer.getName()+":" + (System
						.nanoTime() - time) / (1000));
				// the grid is drawn as part of the Grid layer
				if ("grid".equalsIgnoreCase(currentMapLayer.getName()) && !expedite){
					long timegrid = System.nanoTime();
					drawGrid(offseth, offsetv, gc, hexHeight, hexWidth, terrainstartandendmap);
					drawTimeDetailed.append(" Grid:" + currentMapLayer.getName()+":" + (System
							.nanoTime() - timegrid) / (1000));
				}
			}
			// The returned index is one lower whether or not that layer matches lastlayername. -1
			// means no layers remain.
			layercount--;
			if (layercount >= 0
					&& ((MapLayer) mapData.getMapLayers().get(layercount)).getName()
							.equals(lastlayername)) {
				return layercount;
			} else {

				return layercount;
			}
		}

		private void drawSquareGrid(GraphicsContext gc, double offseth,
				double offsetv, double hexHeight, double hexWidth) {

			// Index 4 of the grid width and color arrays holds the square-grid style.
			gc.setLineWidth(mapData.getGrid().getWidth()[4]);
			Color c = mapData.getGrid().getColor()[4];
			gc.setStroke(new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getOpacity()));

			//Column ("Vertical") Orientation
			if (mapData.getTileOrientation() == HexOrientation.COLUMNS) {
				double adjx;
				double adjy;
				double offsetx;
				double offsety;

				//adjust to custom square grid
				adjx = (mapData.getGrid().getSquareWidth() > 0) ? mapData
						.getGrid().getSquareWidth() : hexWidth * 3 / 4;
				adjy = (mapData.getGrid().getSquareHeight() > 0) ? mapData
						.getGrid().getSquareHeight() : hexHeight;
				// The custom offsets, including offsetY, apply only when a custom square width is
				// set.
				offsetx = (mapData.getGrid().getSquareWidth() > 0) ? mapData
						.getGrid().getOffsetX() : hexWidth / 8;
				offsety = (mapData.getGrid().getSquareWidth() > 0) ? mapData
						.getGrid().getOffsetY() : 0;

				// adjust for panning
				offsetx -= offseth % adjx;
				offsety -= offsetv % adjy;

				// draw vertical lines
				for (double i = 0; i < getWidth(); i += adjx) {
					gc.strokeLine(i + offsetx, 0, i + offsetx, getHeight());
				}
				// draw horizontal lines
				for (double j = 0; j < getHeight(); j += adjy) {
					gc.strokeLine(0, j + offsety, getWidth(), j + offsety);
				}
			} else if (mapData.getTileOrientation() == HexOrientation.ROWS) { //Row ("Horizontal") Orientation
				double adjx;
				double adjy;
				double offsetx;
				double offsety;

				//adjust to custom square grid
				adjx = (mapData.getGrid().getSquareWidth() > 0) ? mapData
						.getGrid().getSquareWidth() : hexWidth;
				adjy = (mapData.getGrid().getSquareHeight() > 0) ? mapData
						.getGrid().getSquareHeight() : hexHeight * 3 / 4;
				offsetx = (mapData.getGrid().getSquareWidth() > 0) ? mapData
						.getGrid().getOffsetX() : 0;
				offsety = (mapData.getGrid().getSquareWidth() > 0) ? mapData
						.getGrid().getOffsetY() : hexHeight / 8;

				// adjust for panning
				offsetx -= offseth % adjx;
				offsety -= offsetv % adjy;

				// draw vertical lines
				for (double i = 0; i < getWidth(); i += adjx) {
					gc.strokeLine(i + offsetx, 0, i + offsetx, getHeight());
				}
				// draw horizontal lines
				for (double j = 0; j < getHeight(); j += adjy) {
					gc.strokeLine(0, j + offsety, getWidth(), j + offsety);
				}
			} else { // unknown orientation, do a square

				double adjx;
				double adjy;
				double offsetx;
				double offsety;

				//adjust to custom square grid
				adjx = (mapData.getGrid().getSquareWidth() > 0) ? mapData
						.getGrid().getSquareWidth() : hexWidth;
				adjy = (mapData.getGrid().getSquareHeight() > 0) ? mapData
						.getGrid().getSquareHeight() : hexHeight;
				offsetx = (mapData.getGrid().getSquareWidth() > 0) ? mapData
						.getGrid().getOffsetX() : 0;
				offsety = (mapData.getGrid().getSquareWidth() > 0) ? mapData
						.getGrid().getOffsetY() : 0;

				// adjust for panning
				offsetx -= offseth % adjx;
				// Java's % keeps the sign of offseth, so a negative start is moved forward by one
				// spacing. With offseth 50 and adjx 40: 0 - 10 = -10, which becomes 30.
				if (offsetx < 0) {
					offsetx += adjx;
				}
				offsety -= offsetv % adjy;
				if (offsety < 0) {
					offsety += adjy;
				}

				// draw vertical lines
				for (double i = 0; i < getWidth(); i += adjx) {
					gc.strokeLine(i + offsetx, 0, i + offsetx, getHeight());
				}
				// draw horizontal lines
				for (double j = 0; j < getHeight(); j += adjy) {
					gc.strokeLine(0, j + offsety, getWidth(), j + offsety);
				}
			}
		}

		void drawOverviewBox(double hexHeight, double hexWidth) {

			double factor = 1;
			if (isShowCurrentArea) {
				// overviewImage must be non-null whenever isShowCurrentArea is set.
				paintOverviewBox(overviewImage.getGraphics(), hexWidth*scaleOverview
						* factor, hexHeight*scaleOverview  * factor);
			}
		}

		private Set<PointInt> getHiddenTerrainIconCoords(){
			Set<PointInt> hiddenterraincoords = new HashSet<>();
			for (Feature f : mapData.getFeatures()) {
				// && binds tighter than ||. Skipped are null features, features that don't hide
				// terrain icons, and GM-only features while GM-only content is hidden.
				if (f == null || !f.isHideTerrainIcon() || f.isGmOnly() && !mapData.getShow().isGMOnly()){
					continue;
				}
				Point2D pt = f.getLocation(viewLevel);
				if (pt == null) {
					continue;
				}
				PointInt coord = getTerrainFromModelPt(pt.getX(), pt.getY());
				// The set keeps one entry per cell even when several features hide the same
				// terrain icon.
				hiddenterraincoords.add(coord);
			}
			return hiddenterraincoords;
		}

	}

}
