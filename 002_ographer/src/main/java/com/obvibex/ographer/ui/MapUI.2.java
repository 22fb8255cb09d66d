package com.obvibex.ographer.ui;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapProjection;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.ui.toolbox.WLogger;
import com.obvibex.ographer.undo.PointInt;
import com.obvibex.ographer.util.ArraySet;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javafx.beans.InvalidationListener;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Point2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ScrollBar;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.scene.transform.Scale;
import javafx.util.Pair;

public class MapUI extends BorderPane {
	private boolean useAlternateIcons = false;
	private final WLogger WLogger;
	public final List<Point2D> selectPts = new ArrayList<>();

	public final ResizableCanvas canvas;
	public final ScrollBar hScrollBar = new ScrollBar();
	public final ScrollBar vScrollBar = new ScrollBar();
    final MapData mapData;
	public ViewLevel viewLevel;
    public Object hoverObject = null;

	private final ArraySet<MapObject> currentObjects = new ArraySet<>();

	WritableImage overviewImageOrig = null;
	public BufferedImage overviewImage = null;
	String noteFilter = "";
	Pair<Point2D, String> toolTipText = null;
	MapObject placingObject = null;

	public class ResizableCanvas extends Canvas
	{
		final boolean isFull;
		final boolean isShowCurrentArea;
		final boolean expedite;
		double scaleOverview;
		public boolean isDirty = true;

		public ResizableCanvas(boolean isfull, boolean expedite, boolean isshowcurrentarea)
		{
			isFull = isfull;
			this.expedite = expedite;
			isShowCurrentArea = isshowcurrentarea;
			// Without listeners a full canvas never redraws on resize.
			if(!isFull) //Full Canvas isn't resizable
			{
				// Redraw canvas when size changes.
				widthProperty().addListener(evt -> redraw());
				heightProperty().addListener(evt -> redraw());
			}
		}

		/**
		 * Recalculate both scroll bars and redraw the canvas.
		 */
		public void redraw() // redraw canvas
		{
			// Scroll bars must be updated first because draw reads their max to compute offsets.
			recalculateVerticalScrollBar();
			recalculateHorizontalScrollBar();

			draw();
		}


		/**
		 * set maximum and increments of horizontal ScrollBar
		 */
		public void recalculateHorizontalScrollBar()
		{
			// The maximum is in base-tile pixels, with the window width converted from current
			// tiles: a 900 px window with 100 px tiles subtracts 2700.
			hScrollBar.setMax(
					computeTotalMapWidthPixelsBaseTileSize()
					-(getWidth()*300.0/mapData.getTileWidth()));

		    //scroll 1/4 of a screen when clicking scroll arrows
			hScrollBar.setUnitIncrement(getWidth()/4);
			// scroll a screen when clicking scroll bar
			hScrollBar.setBlockIncrement(getWidth()/computeTotalMapWidthPixelsCurrentTileSize()*computeTotalMapWidthPixelsBaseTileSize());
		}


		/**
		 * set maximum and increments of vertical ScrollBar
		 */
		public void recalculateVerticalScrollBar()
		{
			vScrollBar.setMax(
					computeTotalMapHeightPixelsBaseTileSize()
							-(getHeight()*300.0/mapData.getTileHeight()));

			vScrollBar.setUnitIncrement(getHeight()/4);
			vScrollBar.setBlockIncrement(getHeight()/computeTotalMapHeightPixelsCurrentTileSize()*computeTotalMapHeightPixelsBaseTileSize());
		}

		/**
		 * Convenience method for when the HexTile which needs to be highlighted is not known.
		 */
		public void draw()
		{
			draw(-1, -1);
		}

		/**
		 * Draw everything, taking the offsets from the scroll bars
		 * @param hexx	x position of tile to highlight
		 * @param hexy	y position of tile to highlight
		 */
		public void draw(int hexx, int hexy)
		{
			// The scroll position as a fraction of its max, times the scrollable pixels. Value 50
			// of 100, with a 5000 px map and a 1000 px window, gives an offset of 2000.
			double offseth = (hScrollBar.getValue() /hScrollBar.getMax()) * (computeTotalMapWidthPixelsCurrentTileSize() - getWidth());
			double offsetv = (vScrollBar.getValue() /vScrollBar.getMax()) * (computeTotalMapHeightPixelsCurrentTileSize() - getHeight());

			draw(hexx, hexy, offseth, offsetv);
		}

        public void draw(int hexx, int hexy, double offseth, double offsetv)
		{
			draw(hexx, hexy, offseth, offsetv, getGraphicsContext2D(), true);
		}

		/**
		 * Draw Everything, expedited or otherwise
		 * @param hexx  x Coordinate of hex to highlight (row)
		 * @param hexy  y Coordinate of hex to highlight (col)
		 * @param offseth horizontal offset (leftmost pixel of window)
		 * @param offsetv vertical offset (topmost pixel of window)
		 * @param gc graphics context to draw on
		 * @param drawselection true if selections should be drawn, else false
		 */
        public void draw(int hexx, int hexy, double offseth, double offsetv, GraphicsContext gc, boolean drawselection)
		{
			try
			{
				long drawStartTime = System.nanoTime();
				Font beginningfont = gc.getFont();
				double hexHeight = mapData.getTileHeight();
				double hexWidth = mapData.getTileWidth();
				// A missing terrain layer counts as visible.
				MapLayer waterTerrainLayer = mapData.getMapLayer("Terrain Water");
				MapLayer landTerrainLayer = mapData.getMapLayer("Terrain Land");
				boolean isWaterTerrainLayerVisible = true;
				if (waterTerrainLayer != null) {
					isWaterTerrainLayerVisible = waterTerrainLayer.isVisible();
				}
				boolean isLandTerrainLayerVisible = true;
				if (landTerrainLayer != null) {
					isLandTerrainLayerVisible = landTerrainLayer.isVisible();
				}
				Rectangle windowbounds = getWindowOffsetBounds(offseth, offsetv, hexHeight, hexWidth);
				double wpt75 = mapData.getTileWidth() * 0.75;
				double hpt75 = mapData.getTileHeight() * 0.75;

				StringBuilder drawTimeDetailed = new StringBuilder("drawCanvas Times Setup:"+(System.nanoTime()-drawStartTime)/1000);

				if (expedite)
				{
				    offseth = 0;
				    offsetv = 0;

					ViewLevel vl = getViewLevel();
					// Ratio of the selected view's tile size to the view actually drawn. It stays
					// 1 when no fallback happens.
					int greenboxfactor = 1; //Factor of each view compared to selected view
					// The overview gets too slow on big grids, so a view level with more than
					// 500*500 = 250,000 tiles falls back to the next coarser level, but only if
					// that level has terrain. greenboxfactor accumulates the factors passed
					// through, e.g. a province factor of 4 and a kingdom factor of 3 give 12.
					if (vl == ViewLevel.PROVINCE && mapData.getTerrain(vl).length*mapData.getTerrain(vl)[0].length > 500*500 &&
							mapData.getTerrain(ViewLevel.KINGDOM) != null)
					{
					    vl = ViewLevel.KINGDOM;
					    greenboxfactor = mapData.getView().getProvinceFactor();
                    }
					if (vl == ViewLevel.KINGDOM && mapData.getTerrain(vl).length*mapData.getTerrain(vl)[0].length > 500*500 &&
							mapData.getTerrain(ViewLevel.CONTINENT) != null)
					{
                        vl = ViewLevel.CONTINENT;
						greenboxfactor *= mapData.getView().getKingdomFactor();
                    }
					if (vl == ViewLevel.CONTINENT && mapData.getTerrain(vl).length*mapData.getTerrain(vl)[0].length > 500*500 &&
							mapData.getTerrain(ViewLevel.WORLD) != null)
					{
                        vl = ViewLevel.WORLD;
						greenboxfactor *= mapData.getView().getContinentFactor();
					}

					WLogger.addLogText("expediting greenboxfactor:" + greenboxfactor + " time:" + (System.nanoTime()-drawStartTime)/1000, true);
                    long afterGreenBoxTime = System.nanoTime();

					// The tile height is chosen so the second terrain dimension spans about 200
					// pixels, never below 1 pixel: 100 tiles give 2.0, 400 tiles give 0.5, clamped
					// to 1.
					hexHeight = Math.max(1,200.0/mapData.getTerrain(vl)[0].length);
					// Keeps the map's tile aspect ratio at the reduced size.
					hexWidth = hexHeight * mapData.getTileWidth() / mapData.getTileHeight();

					// In expedite mode the canvas is resized to the whole map, so the offsets
					// above are zeroed and everything is drawn from the origin.
					setWidth(computeTotalMapWidthPixels(hexWidth, vl));
					setHeight(computeTotalMapHeightPixels(hexHeight, vl));

					// The map is repainted only when marked dirty. Otherwise the existing canvas
					// content is snapshotted again.
					if(isDirty)
					{
						//Organize shapes by layer
						Map<String, List<MapShape>> shapesByLayer = new HashMap<>();
						for (MapShape ms : mapData.getShapes())
						{
							if (ms.getMapLayer() == null) continue;
							if (!shapesByLayer.containsKey(ms.getMapLayer().getName()))
							{
								shapesByLayer.put(ms.getMapLayer().getName(), new ArrayList<>());
							}
							shapesByLayer.get(ms.getMapLayer().getName()).add(ms);
						}

						Map<String, List<Feature>> featuresByLayer = new HashMap<>();
						Map<String, List<MapLabel>> labelsByLayer = new HashMap<>();

						WLogger.addLogText("expediting setup done:" + (System.nanoTime() - afterGreenBoxTime)/1000, true);
						long postSetupTime = System.nanoTime();

						// Starts at the last layer index. Each pass below returns the index where
						// it stopped, and the next pass resumes from there.
						int layercount = mapData.getMapLayers().size()-1;

						Map<String, Integer> terrainstartandendmap = new HashMap<>();

						terrainstartandendmap.put("xstart", 0);
						terrainstartandendmap.put("xend", mapData.getTerrain(vl).length);
						terrainstartandendmap.put("ystart", 0);
						terrainstartandendmap.put("yend", mapData.getTerrain(vl)[0].length);

						//Draw features and shapes below the water terrain
						if (vl == ViewLevel.BATTLEMAT || vl == ViewLevel.SETTLEMENT)
						{
                            // Only battlemat and settlement levels draw shapes in expedite mode.
                            // No features or labels are gathered for this pass, so those maps stay
                            // empty.
                            layercount = drawFeaturesLabelsShapesByLayers(terrainstartandendmap, offseth, offsetv, gc, hexHeight, hexWidth, windowbounds, featuresByLayer, new TreeMap<>(),
									labelsByLayer, shapesByLayer, layercount, "Terrain Water", vl, wpt75, hpt75, true, drawTimeDetailed);
						}
						WLogger.addLogText("expediting first draw features/shapes/labels:" + (System.nanoTime()-postSetupTime)/1000, true);

                        long postFirstTime = System.nanoTime();

						//Draw Terrain Water
						if (isWaterTerrainLayerVisible)
						{
							drawTerrainExpress(vl, gc, hexHeight, hexWidth,true,false,null);
						}

						WLogger.addLogText("expediting water:" + (System.nanoTime()-postFirstTime)/1000, true);

						long postWaterTime = System.nanoTime();

						//Draw Features and shapes in between
						if (vl == ViewLevel.BATTLEMAT || vl == ViewLevel.SETTLEMENT)
						{
							layercount = drawFeaturesLabelsShapesByLayers(terrainstartandendmap, offseth, offsetv, gc, hexHeight, hexWidth, windowbounds, featuresByLayer, new TreeMap<>(),
									labelsByLayer, shapesByLayer, layercount, "Terrain Land", vl, wpt75, hpt75, true, drawTimeDetailed);
						}

						WLogger.addLogText("expediting after water:" + (System.nanoTime()-postWaterTime)/1000, true);

						long postAfterWaterTime = System.nanoTime();

						//Draw Terrain Land
						if (isLandTerrainLayerVisible)
						{
							drawTerrainExpress(vl, gc, hexHeight, hexWidth,false,true,null);
						}

						WLogger.addLogText("expediting land:" + (System.nanoTime()-postAfterWaterTime)/1000, true);

						long postLandTime = System.nanoTime();

						//Draw Features and shapes on all remaining layers
						if (vl == ViewLevel.BATTLEMAT || vl == ViewLevel.SETTLEMENT)
						{
							// The stop name is chosen to match no layer, so this pass runs through
							// every layer still left.
							drawFeaturesLabelsShapesByLayers(terrainstartandendmap, offseth, offsetv, gc, hexHeight, hexWidth, windowbounds, featuresByLayer, new TreeMap<>(),
									labelsByLayer, shapesByLayer, layercount, "All remaining layers - this string shouldn't match", vl, wpt75, hpt75, true, drawTimeDetailed);
						}

						WLogger.addLogText("expediting after land:" + (System.nanoTime()-postLandTime)/1000, true);
						long postAfterLandTime = System.nanoTime();

						//Draw gmOnly terrain
						if (!mapData.getShow().isGMOnly())
							drawTerrainExpress(vl, gc, hexHeight, hexWidth,true,true,Color.LIGHTGRAY);


						WLogger.addLogText("expediting after gmonly:" + (System.nanoTime()-postAfterLandTime)/1000, true);
					}
					isDirty = false;

					if ((mapData.getMapProjection() == MapProjection.ICOSAHEDRAL))
					{
						paintIcosahedralMask(gc, mapData, offseth / greenboxfactor, offsetv / greenboxfactor, hexWidth, hexHeight, vl);
					}

					SnapshotParameters parameter = new SnapshotParameters();

					// Fits the overview inside 300x200 while keeping aspect. A 600x300 map gives
					// w=400, which is over 300, so h=300*300/600=150 and w=300. A 200x400 map
					// gives w=100, h=200.
					double w = (computeTotalMapWidthPixels(hexWidth, vl)*200 /computeTotalMapHeightPixels(hexHeight,vl));
					double h = 200;
					if(w > 300)
					{
						h = (computeTotalMapHeightPixels(hexHeight,vl)*300 /computeTotalMapWidthPixels(hexWidth, vl));
						w = 300;
					}
					overviewImageOrig = new WritableImage((int)w,
							(int)h);

					// The smaller ratio makes the whole canvas fit inside the overview image.
					scaleOverview = Math.min(w / getWidth(),
							h / getHeight());
					parameter.setTransform(new Scale(scaleOverview, scaleOverview));
					snapshot(parameter, overviewImageOrig);

					// An AWT copy of the overview is kept alongside the JavaFX image.
					overviewImage = new BufferedImage((int)overviewImageOrig.getWidth(), (int)overviewImageOrig.getHeight(),BufferedImage.TYPE_INT_ARGB);
					SwingFXUtils.fromFXImage(overviewImageOrig, overviewImage);

					// Tile size is divided by the accumulated factor so the green box is sized in
					// tiles of the selected view, not the coarser one drawn.
					double greenboxhexh = hexHeight/greenboxfactor;
					double greenboxhexw = hexWidth/greenboxfactor;

					drawOverviewBox(greenboxhexh, greenboxhexw);

					// Restore the font before the early return, since the normal path restores it
					// only at its end.
					gc.setFont(beginningfont);
					return;
				}

				// With a trace image underneath, a single-tile redraw cannot be done cleanly.
				// Forcing -1,-1 makes the whole canvas clear and repaint.
				if (mapData.getTrace().getImage() != null)
				{
					hexx = -1;
					hexy = -1;
				}

				long overallstarttime = System.nanoTime();
				long time = System.nanoTime();

				// Clear the whole canvas unless a single tile is being redrawn
				if (hexx < 0 && hexy < 0)
				{
					gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
				}

				//Organize features by layer
				Map<String, List<Feature>> featuresByLayer = new HashMap<>();
				TreeMap<String, TreeMap<Double, Feature>> yOrderedFeatures = new TreeMap<>();
				for(Feature f : mapData.getFeatures())
				{
					// Features with no location at the current view level, or with no layer, are
					// never drawn.
					if(f == null || f.getLocation(viewLevel) == null || f.getMapLayer() == null) continue;
					// Layers whose name contains "y-order", in any case, are sorted by their
					// features' Y at this view level, keyed by layer name, instead of keeping
					// insertion order.
					if(f.getMapLayer().getName().toLowerCase().contains("y-order"))
					{
						TreeMap<Double,Feature> featureMap = yOrderedFeatures.get(f.getMapLayer().getName());
						if(featureMap == null)
						{
							featureMap = new TreeMap<>();
							yOrderedFeatures.put(f.getMapLayer().getName(), featureMap);
						}
						double yKey = f.getLocation(viewLevel).getY();
						// Equal Y values would overwrite each other in the TreeMap. Each one is
						// bumped to the next larger double until free, so every feature is kept
						// and later duplicates sort just after earlier ones.
						while(featureMap.containsKey(yKey))
						{
							yKey = Math.nextUp(yKey);
						}
						featureMap.put(yKey, f);
					}
					else
					{
						String layerName = f.getMapLayer().getName();
						if(!featuresByLayer.containsKey(layerName))
						{
							featuresByLayer.put(layerName, new ArrayList<>());
						}
						List<Feature> objsList = featuresByLayer.get(layerName);
						objsList.add(f);
					}
				}

				//Organize labels by layer
				Map<String, List<MapLabel>> labelsByLayer = new HashMap<>();
				for(MapLabel ml : mapData.getMapLabels())
				{
					// Unlike shapes, labels have no null-layer check, so every label here must
					// have a layer.
					String layerName = ml.getMapLayer().getName();
					if(!labelsByLayer.containsKey(layerName))
					{
						labelsByLayer.put(layerName, new ArrayList<>());
					}
					List<MapLabel> objsList = labelsByLayer.get(layerName);
					objsList.add(ml);
				}

				//Organize shapes by layer
				Map<String, List<MapShape>> shapesByLayer = new HashMap<>();
				for (MapShape ms : mapData.getShapes())
				{
					if (ms.getMapLayer() == null) continue;
					if (!shapesByLayer.containsKey(ms.getMapLayer().getName()))
					{
						shapesByLayer.put(ms.getMapLayer().getName(), new ArrayList<>());
					}
					shapesByLayer.get(ms.getMapLayer().getName()).add(ms);
				}
				drawTimeDetailed.append(" Clear:" + (System.nanoTime() - time)/1000);
				time = System.nanoTime();

				drawTimeDetailed.append(" Area:" + offseth + "," + offsetv + " " + getWidth() +","+ getHeight());

				//Draw trace image
                if (mapData.getTrace().getImage() != null)
				{
					// The trace position and size are given in tiles. Hex columns overlap by a
					// quarter tile horizontally, and hex rows vertically, hence the 0.75 on that
					// axis only.
					double x = mapData.getTrace().getTopLeftX()*mapData.getTileWidth();
					double y = mapData.getTrace().getTopLeftY()*mapData.getTileHeight();
					double w = mapData.getTileWidth() * mapData.getTrace().getWidth();
					double h = mapData.getTileHeight() * mapData.getTrace().getHeight();

					if (mapData.getTileOrientation() == HexOrientation.COLUMNS)
					{
						x*=0.75;
						w*=0.75;
					}
					else if(mapData.getTileOrientation() == HexOrientation.ROWS)
					{
						y*=0.75;
						h*=0.75;
					}

					gc.drawImage(mapData.getTrace().getImage(), x-offseth, y-offsetv,w*100.0,h*100.0);
				}

				//calculate Hidden Terrain Icon Coords
				Set<PointInt> hiddenterraincoords = getHiddenTerrainIconCoords();

				//calculate Terrain Draw Start and Ends
				Map<String, Integer> terrainstartandendmap = calculateTerrainDrawStartAndEnds(hexx, hexy, offseth, offsetv, hexHeight, hexWidth);

				// Draw layers from bottom to top: terrain on its own layers, then features, labels and shapes
				for(int mlcount = mapData.getMapLayers().size()-1; mlcount >= 0; mlcount--)
				{
					MapLayer ml = mapData.getMapLayers().get(mlcount);
					String layerName = ml.getName();

					// Draw Terrain
					if (layerName.equals("Terrain Water"))
					{
						if (isWaterTerrainLayerVisible)
						{
							gc.setGlobalAlpha(calculateAlpha(mapData.getMapLayer("Terrain Water"), 1));
							drawTerrain(
									terrainstartandendmap, gc, offseth, offsetv, hexHeight, hexWidth, true, false, true,
									true, hiddenterraincoords, false, getViewLevel(),
									false);
						}
					}
					else if (layerName.equals("Terrain Land"))
					{
						if (isLandTerrainLayerVisible)
						{
							gc.setGlobalAlpha(calculateAlpha(mapData.getMapLayer("Terrain Land"), 1));
							drawTerrain(
									terrainstartandendmap, gc, offseth, offsetv, hexHeight, hexWidth, true, false, false,
									true, hiddenterraincoords, false, getViewLevel(),
									false);

							drawTerrain(
									terrainstartandendmap, gc, offseth, offsetv, hexHeight, hexWidth, true, false, false,
									true, hiddenterraincoords, false, getViewLevel(),
									true);
						}
					}

					drawFeaturesLabelsShapesByLayers(terrainstartandendmap, offseth, offsetv, gc, hexHeight, hexWidth, windowbounds,
							featuresByLayer, yOrderedFeatures, labelsByLayer, shapesByLayer, mlcount, layerName, viewLevel, wpt75, hpt75,	false, drawTimeDetailed);
				}
				// Per-layer alpha was set inside the loop and must not leak into notes, selection
				// and overlays.
				gc.setGlobalAlpha(1);

				WLogger.addLogText("drawCanvas drawFSLByLayers All Remaining:" + (System.nanoTime()-time)/1000, true);
				time = System.nanoTime();

				{
					//Show Notes
					if (mapData.getShow().isNotes())
					{
						double notesize = hexWidth / 6.0;
						for (Note n : mapData.getNotes())
						{
							// A note is skipped if it is not enabled for the current view level,
							// or if its parent is GM-only while GM-only display is off, or if the
							// parent's layer is hidden.
							if ((viewLevel == ViewLevel.WORLD    && !n.isWorld()) ||
							    (viewLevel == ViewLevel.CONTINENT && !n.isContinent()) ||
							    (viewLevel == ViewLevel.KINGDOM   && !n.isKingdom()) ||
							    (viewLevel == ViewLevel.PROVINCE  && !n.isProvince()) ||
							    (n.getParent() != null &&
							     ((n.getParent().isGmOnly() && !mapData.getShow().isGMOnly()) ||
								 (n.getParent().getMapLayer() != null && !n.getParent().getMapLayer().isVisible()))
							    )
							   ) continue;

							Point2D notePt = n.getLocation(viewLevel);
							if (notePt != null &&
								(noteFilter == null || noteFilter.equals("") ||
								n.getTitle().toLowerCase().contains(noteFilter))) //Filter by note text
							{
								Point2D pt = getScreenCoordsFromModelCoords(notePt.getX(), notePt.getY(), offseth, offsetv, hexWidth, hexHeight);
								// Culling allows a margin of notesize, so notes partly off the
								// left or top edge are still drawn.
								if (pt.getX() + notesize < 0 ||
										pt.getY() + notesize < 0 ||
										pt.getX() > windowbounds.getWidth() ||
										pt.getY() > windowbounds.getHeight())
								{

								} else //Draw only notes inside the window
								{
									Color c = new Color(n.getColor().getRed(),
											n.getColor().getGreen(),
											n.getColor().getBlue(),
											0.5);

									gc.setFill(c);
									gc.setStroke(new Color(0.5, 0.5, 0.5, 0.5));
									gc.fillRect(pt.getX() - notesize / 2, pt.getY() - notesize / 2, notesize, notesize);
									gc.strokeRect(pt.getX() - notesize / 2, pt.getY() - notesize / 2, notesize, notesize);
								}
							}
						}
					}


					if (hoverObject != null)
					{
						// Hover is drawn fainter (alpha 0.3) than the selection (0.5).
						drawSelectionOrHover(new Color(1, 1, 0, 0.3), hoverObject, offseth, offsetv, gc, hexHeight, hexWidth);
					}
					// Callers pass drawselection=false to render without selection highlights and
					// the selection polygon.
					if (currentObjects.size() > 0 && drawselection)
					{
						for (MapObject mo : currentObjects)
						{
							drawSelectionOrHover(new Color(1, 1, 0, 0.5), mo, offseth, offsetv, gc, hexHeight, hexWidth);
						}
					}

					if (!mapData.getShow().isGMOnly())
						drawTerrain(
								terrainstartandendmap, gc, offseth, offsetv, hexHeight, hexWidth, true, false, false,
								true, null, true, getViewLevel(), false);


					if ((mapData.getMapProjection() == MapProjection.ICOSAHEDRAL))
					{
						paintIcosahedralMask(gc, mapData, offseth, offsetv, mapData.getTileWidth(), mapData.getTileHeight(), viewLevel);
					}
				}
				WLogger.addLogText("drawCanvas mask time:" + (System.nanoTime()-time)/1000, true);

				//Show tooltip
				if (toolTipText != null)
				{
					gc.setFill(Color.BISQUE);
					gc.setStroke(Color.BLACK);
					gc.setFont(Font.font("Arial", FontWeight.NORMAL, FontPosture.REGULAR, 10));
					gc.setTextAlign(TextAlignment.LEFT);

					double textw = getFontStringWidth(gc.getFont(), toolTipText.getValue());
					String[] lines = toolTipText.getValue().split("\\n");
					// Each tooltip line is 12 px tall and the box sits with its bottom at the
					// anchor Y. For 3 lines the box is 36 px tall with its top at Y-35, and the
					// first baseline is at Y-24. Width is measured over the whole string.
					gc.fillRect(toolTipText.getKey().getX(), toolTipText.getKey().getY() - (lines.length * 12) + 1, textw, (lines.length) * 12);
					gc.setFill(Color.BLACK);
					gc.fillText(toolTipText.getValue(), toolTipText.getKey().getX(), toolTipText.getKey().getY() - (lines.length - 1) * 12);
				}

				//Draw Selection box
				if (selectPts.size() > 1 && drawselection)
				{
					gc.setFill(new Color(1, 1, 0, 0.25));
					double[] xs = new double[selectPts.size()];
					double[] ys = new double[selectPts.size()];
					int i = 0;
					for (Point2D pt : selectPts)
					{
						Point2D selectptscreen = getScreenCoordsFromModelCoords(pt.getX(), pt.getY(), offseth, offsetv, hexWidth, hexHeight);
						xs[i] = selectptscreen.getX();
						ys[i] = selectptscreen.getY();
						i++;
					}
					gc.fillPolygon(xs, ys, xs.length);
				}

				gc.setGlobalAlpha(1);  //Reset alpha before drawing the map key

				drawMapKey(gc, offseth, offsetv, windowbounds);

				gc.setFont(beginningfont);

				if(placingObject != null)
				{
					// A null center lets the feature paint at its own location. Only features that
					// fill the tile bottom are snapped to their tile's center.
					Point2D tilecenterpt = null;
					//Features that fill the tile bottom are centered on their tile
					if(placingObject instanceof Feature)
					{
						Feature f = (Feature)placingObject;
						if(((Feature) placingObject).isFillHexBottom())
						{
							Point2D floc = f.getLocation(viewLevel);
							PointInt tilecoord = mapData.getTerrainFromModelPt(floc.getX(), floc.getY());
							tilecenterpt = calculateTerrainPointXY(tilecoord.getX(), tilecoord.getY(), offseth, offsetv, hexWidth, hexHeight);
							tilecenterpt= tilecenterpt.add(hexWidth/2.0, hexHeight/2.0);
						}

						f.paint(gc, mapData, hexWidth, hexHeight,offseth,offsetv, mapData.getTileOrientation(), viewLevel, mapData.getShow().isGMOnlyGlow(), mapData.getShow().isFeatureLabels(), useAlternateIcons, tilecenterpt);
					}
					if(placingObject instanceof MapLabel)
					{
						((MapLabel) placingObject).paint(gc, mapData, hexWidth, hexHeight, offseth, offsetv, viewLevel, mapData.getTileOrientation(), 
								mapData.getView().getContinentFactor(), mapData.getView().getKingdomFactor(), mapData.getView().getProvinceFactor(), false);
					}
					if(placingObject instanceof MapShape)
					{
						drawShape(gc, offseth, offsetv, hexHeight, hexWidth, windowbounds, new HashMap<>(), (MapShape) placingObject, viewLevel, true);
					}

				}


				// The distance readout appears only while the terrain select tool is active, and
				// only for selected terrain tiles.
				if (Worldographer.getWorldographer() != null && Worldographer.getWorldographer().terrainToolbox.terrainSelectButton.isSelected())
				{
					for (MapObject mo : currentObjects)
					{
						if (mo instanceof Terrain)
						{
							Terrain t = (Terrain) mo;
							//Draw measure from current selected and Worldographer.measurePt
							Pair<Double, Double> terrainModelPt = getModelPtFromTerrain(t.getGridTempX(), t.getGridTempY());
							Point2D terrainScreenPt = getScreenCoordsFromModelCoords(terrainModelPt.getKey(), terrainModelPt.getValue());

							int distance = getTileDistanceFromTerrainPoints(new Point2D(t.getGridTempX(), t.getGridTempY()), Worldographer.getWorldographer().measurePt);
							Pair<Double, Double> modelPt = getModelPtFromTerrain(Worldographer.getWorldographer().measurePt.getX(), Worldographer.getWorldographer().measurePt.getY());
							Point2D screenPt = getScreenCoordsFromModelCoords(modelPt.getKey(), modelPt.getValue());

							gc.setLineWidth(3);
							Color c = Color.LIGHTGOLDENRODYELLOW;
							gc.strokeLine(terrainScreenPt.getX(), terrainScreenPt.getY(), screenPt.getX(), screenPt.getY());
							gc.setFill(new Color(c.getRed(), c.getGreen(), c.getBlue(), 0.7));
							// Draws a 70x26 label box around the measure point, behind the text.
							double[] xPts = {screenPt.getX() - 35, screenPt.getX() + 35, screenPt.getX() + 35, screenPt.getX() - 35};
							double[] yPts = {screenPt.getY() - 16, screenPt.getY() - 16, screenPt.getY() + 10, screenPt.getY() + 10};
							gc.fillPolygon(xPts, yPts, xPts.length);
							gc.setFill(Color.BLACK);
							Font f = new Font("Arial", 10);
							gc.setFont(f);
							gc.fillText("Distance from\nselected: " + distance, screenPt.getX() - 32, screenPt.getY() - 4);
						}
					}
				}
				drawTimeDetailed.append(" Total:"+(System.nanoTime()-overallstarttime)/1000);
				WLogger.addLogText("drawCanvas total paint time:" + (System.nanoTime()-overallstarttime)/1000, true);
				WLogger.addLogText(drawTimeDetailed.toString(), false);
			}
			catch(ConcurrentModificationException e)
			{
				System.err.println("ConcurrentModificationException when drawing.");
			}

		}
	}
}
