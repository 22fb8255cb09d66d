/*
 * Shows a hex map as a scrollable JavaFX pane: a canvas fills the center, with a vertical
 * scrollbar on the right and a horizontal one at the bottom, and every scrollbar move or canvas
 * resize repaints that canvas. The inner canvas class paints in a fixed back-to-front order: trace
 * image, shape layers between water and land hexes, features, labels, grid, notes, hover and
 * selection marks, then an optional icosahedral mask. Positions are kept in model units, and the
 * outer class converts between those, screen pixels and hex indices using the current hex size and
 * the scrollbar values. Display state such as tag filters, view level, selection and trace-image
 * placement lives in fields that setters change and the next draw reads.
 */
package com.obvibex.ographer.ui;

import com.obvibex.ographer.model.Feature;
import com.obvibex.ographer.model.HexOrientation;
import com.obvibex.ographer.model.MapData;
import com.obvibex.ographer.model.MapLabel;
import com.obvibex.ographer.model.MapProjection;
import com.obvibex.ographer.model.MapShape;
import com.obvibex.ographer.model.Note;
import com.obvibex.ographer.model.Terrain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.effect.BoxBlur;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.InnerShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.paint.Paint;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.util.Pair;


/**
 * The scrollbars hold positions in model units. Their maxima come from the model-unit map size
 * minus the visible area, and are recomputed on every main-canvas resize and by
 * recaclulateMapSize.
 */
public class MapUI extends BorderPane {

	/**
	 * Main view and the only canvas placed in the pane; its size is bound to the stack pane.
	 */
	ResizableCanvas canvas;
	/**
	 * Full-map canvas that also marks the area the main canvas shows; it registers no resize
	 * listeners.
	 */
	ResizableCanvas overviewCanvas;
	/**
	 * Full-map canvas without the visible-area box.
	 */
	ResizableCanvas snapShotCanvas;
	StackPane stackPane;
	ScrollBar hScrollBar = new ScrollBar();
	ScrollBar vScrollBar = new ScrollBar();

	MapData mapData;
	/**
	 * Semicolon-separated tag lists that drawFeatures, drawLabels and drawShapes use as filters;
	 * an empty string turns that filter off.
	 */
	String hideTags = "";
	String showTags = "";
	boolean showNotes = false;
	boolean showGrid = true;
	/**
	 * Picks which terrain grid, which shape level flags and which feature or label locations are
	 * drawn.
	 */
	MapData.ViewLevel viewLevel = MapData.ViewLevel.WORLD;
	/**
	 * Draw highlights a Terrain cell (matched by identity), a Feature or a MapLabel; any other
	 * object gets no highlight.
	 */
	Object selection = null;

	Point2D hover = null; //model
	Object draggingObject = null;
	Point2D dragStart = null;
	/**
	 * Shape being edited: while it is non-null the hover marker shrinks and this shape's points
	 * are drawn as coloured dots.
	 */
	MapShape currentShape = null;
	Point2D curveTo1 = null;
	Point2D curveTo2 = null;
	/**
	 * Optional background image, drawn first at traceTopLeftX/Y shifted by the scroll offset and
	 * scaled by traceWidth and traceHeight.
	 */
	Image traceImage = null;
	/**
	 * Becomes the global alpha for everything painted after the trace image in a draw, until draw
	 * resets alpha to 1.
	 */
	double traceOpacity = 1.0;
	int traceTopLeftX, traceTopLeftY;
	double traceWidth = 1.0, traceHeight = 1.0; //scaling factor
	/**
	 * When false, GM-only terrain, shapes, features and labels are skipped.
	 */
	boolean showGMOnly = false;




	/**
	 * Builds the three canvases with the map's orientation, binds the main one to the stack pane's
	 * size, and wires both scrollbars so any value change repaints the main canvas. Scroll maxima
	 * are computed once here and again whenever the main canvas changes width or height.
	 */
	public MapUI(MapData md) {
		mapData = md;
		canvas = new ResizableCanvas(mapData.getHexOrientation(), false, false);
		overviewCanvas = new ResizableCanvas(mapData.getHexOrientation(), true, true);
		snapShotCanvas = new ResizableCanvas(mapData.getHexOrientation(), true, false);

		stackPane = new StackPane();
		stackPane.getChildren().add(canvas);
		setCenter(stackPane);

		// Once bound, the canvas follows the pane, and its width and height listeners redraw and
		// reset the scroll maxima.
		canvas.widthProperty().bind(stackPane.widthProperty());
		canvas.heightProperty().bind(stackPane.heightProperty());


		vScrollBar.setOrientation(Orientation.VERTICAL);
		vScrollBar.valueProperty().addListener(new ChangeListener<Number>() {
		    @Override
		    public void changed(ObservableValue<? extends Number> ov,Number old_val, Number new_val) {
		        canvas.draw();
		    }
		});

		hScrollBar.valueProperty().addListener(new ChangeListener<Number>() {
		    @Override
		    public void changed(ObservableValue<? extends Number> ov,Number old_val, Number new_val) {
		        canvas.draw();
		    }
		});

		// The canvas has not been laid out yet, so these maxima use its initial size; the resize
		// listeners replace them once the pane gets a real size.
		recaclulateMapSize();


		setRight(vScrollBar);

		BorderPane bottomPane = new BorderPane();
		bottomPane.setCenter(hScrollBar);
		// Fills the bottom-right corner so the horizontal bar ends beside the vertical bar's
		// column.
		bottomPane.setRight(new Label("    "));
		setBottom(bottomPane);

		canvas.draw();
	}







	public boolean isShowGrid() {
		return showGrid;
	}




	/**
	 * Like the other setters here, this only stores the value; nothing repaints until draw is
	 * called.
	 */
	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}




	public Image getTraceImage() {
		return traceImage;
	}




	/**
	 * With null, draw skips the trace image and leaves global alpha at its incoming value.
	 */
	public void setTraceImage(Image traceImage) {
		this.traceImage = traceImage;
	}




	public double getTraceOpacity() {
		return traceOpacity;
	}




	public void setTraceOpacity(double traceOpacity) {
		this.traceOpacity = traceOpacity;
	}




	public int getTraceTopLeftX() {
		return traceTopLeftX;
	}




	public void setTraceTopLeftX(int traceTopLeftX) {
		this.traceTopLeftX = traceTopLeftX;
	}




	public int getTraceTopLeftY() {
		return traceTopLeftY;
	}




	public void setTraceTopLeftY(int traceTopLeftY) {
		this.traceTopLeftY = traceTopLeftY;
	}




	public double getTraceWidth() {
		return traceWidth;
	}




	public void setTraceWidth(double traceWidth) {
		this.traceWidth = traceWidth;
	}




	public double getTraceHeight() {
		return traceHeight;
	}




	public void setTraceHeight(double traceHeight) {
		this.traceHeight = traceHeight;
	}




	public Object getSelection() {
		return selection;
	}




	/**
	 * Only Terrain, Feature and MapLabel selections are highlighted by draw.
	 */
	public void setSelection(Object selection) {
		this.selection = selection;
	}




	public boolean isShowGMOnly() {
		return showGMOnly;
	}




	public void setShowGMOnly(boolean showGMOnly) {
		this.showGMOnly = showGMOnly;
	}




	/**
	 * Returns the flag that turns on note markers in draw.
	 */
	public boolean isShowGMNotes() {
		return showNotes;
	}




	public void setShowNotes(boolean showNotes) {
		this.showNotes = showNotes;
	}




	public String getHideTags() {
		return hideTags;
	}




	public void setHideTags(String hideTags) {
		this.hideTags = hideTags;
	}




	public String getShowTags() {
		return showTags;
	}




	public void setShowTags(String showTags) {
		this.showTags = showTags;
	}




	public MapData.ViewLevel getViewLevel() {
		return viewLevel;
	}




	/**
	 * The level decides which terrain grid sizes the map, but the scroll maxima are not recomputed
	 * here; recaclulateMapSize does that.
	 */
	public void setViewLevel(MapData.ViewLevel viewLevel) {
		this.viewLevel = viewLevel;
	}




	/**
	 * Resets both scrollbar maxima from the model-unit map size and the main canvas's current
	 * size.
	 */
	public void recaclulateMapSize() {
		canvas.recalculateHorizontalScrollBar(mapData.getHexOrientation());
		canvas.recalculateVerticalScrollBar(mapData.getHexOrientation());
	}

//Based on orientation and horizontal(columns) saw tooth arrangement
	public double computeTotalMapWidthPixelsCurrentHexSize() {
		// Terrain is indexed [column][row], so length is the column count. In COLUMNS layout
		// neighbouring columns overlap by a quarter hex: 10 columns at hexWidth 40 give 10*30 + 10
		// = 310 px. In row layout the half-hex shift of odd rows adds half a width: 10*40 + 20 =
		// 420 px.
		if(mapData.getHexOrientation() == HexOrientation.COLUMNS) {
			return mapData.getTerrain(viewLevel).length * mapData.getHexWidth() * 3.0/4.0 + mapData.getHexWidth()/4.0;
		} else {
			return mapData.getTerrain(viewLevel).length * mapData.getHexWidth() + mapData.getHexWidth()/2.0;
		}
	}

	//Based on orientation and horizontal(columns) saw tooth arrangement
	public double computeTotalMapHeightPixelsCurrentHexSize() {
		// Row count is read from the first column, so the grid needs at least one column. In
		// COLUMNS layout the half-hex stagger adds half a height: 10 rows at hexHeight 30 give 300
		// + 15 = 315 px.
		if(mapData.getHexOrientation() == HexOrientation.COLUMNS) {
			return mapData.getTerrain(viewLevel)[0].length * mapData.getHexHeight() + mapData.getHexHeight()/2.0;
		} else {
			return mapData.getTerrain(viewLevel)[0].length * mapData.getHexHeight() * 3.0/4.0 + mapData.getHexHeight()/4.0;
		}
	}

	//in model coords
	public double computeTotalMapWidthPixelsBaseHexSize() {
		// Same sizes in model units, where one screen hex width corresponds to 346 units in
		// COLUMNS layout and 300 in row layout, matching the conversion methods below. Example:
		// 100 columns in COLUMNS layout give 100*259.5 + 86 = 26036 units.
		if(mapData.getHexOrientation() == HexOrientation.COLUMNS) {
			return mapData.getTerrain(viewLevel).length * 346.0 * 3.0/4.0 + 86.0;
		} else {
			return mapData.getTerrain(viewLevel).length * 300.0 + 300.0/2.0;
		}
	}

	//in model coords
	public double computeTotalMapHeightPixelsBaseHexSize() {
		// In row layout the height is the row count times 259.5 plus 86; the column count plays no
		// part.
		if(mapData.getHexOrientation() == HexOrientation.COLUMNS) {
			return mapData.getTerrain(viewLevel)[0].length * 300.0 + 300.0/2.0;
		} else {
			return mapData.getTerrain(viewLevel)[0].length * 346.0 * 3.0/4.0 + 86.0;
		}
	}

    /**
     * Full redraw; -1 for both indices means no single hex is targeted.
     */
    public void draw() {
    	draw(-1, -1);
    }

    /**
     * A non-negative hex index limits the terrain passes to that cell's neighbourhood and skips
     * the clear, while shapes, features, labels and overlays are still repainted in full.
     */
    public void draw(int hexx, int hexy) {
    	canvas.draw(hexx, hexy);
    }


	/**
	 * Turns screen pixels into column and row indices. In COLUMNS layout columns step
	 * three-quarter hex widths and odd columns sit half a hex lower, so y is shifted back before
	 * dividing by the hex height; the model-unit scroll value is first scaled to pixels. Example
	 * at zero scroll, hexWidth 40, hexHeight 30: x 65 gives column 65/30 = 2 and y 50 gives row 1;
	 * x 35 gives column 1, so y becomes 35, still row 1. The int cast truncates toward zero, so
	 * small negative results also give index 0.
	 */
	public Pair<Integer, Integer> getTerrainClicked(double x, double y) {
		double xoffset = hScrollBar.getValue();

		if(mapData.getHexOrientation() == HexOrientation.COLUMNS) {
			int i = (int) (( x + hScrollBar.getValue()*(mapData.getHexWidth()/346.0))/(mapData.getHexWidth() * 3.0/4.0));
			int j = (int) ((((i%2 == 0) ? y : y-mapData.getHexHeight()/2.0) + (vScrollBar.getValue()/300.0)*mapData.getHexHeight()) / mapData.getHexHeight());
			return new Pair<Integer,Integer>(i, j);
		} else {
			// Row layout swaps the roles: rows step three-quarter hex heights and odd rows shift
			// half a width to the right.
			int j = (int) ((y + vScrollBar.getValue()*(mapData.getHexHeight()/346.0))/(mapData.getHexHeight() * 3.0/4.0));
			int i = (int) (( ((j%2 == 0) ? x : x-mapData.getHexWidth()/2.0) + hScrollBar.getValue()*(mapData.getHexWidth()/300.0))/(mapData.getHexWidth()));
			return new Pair<Integer,Integer>(i, j);
		}
	}


	/**
	 * Inverse scaling of getScreenCoordsFromModelCoords: pixels are divided by the hex size,
	 * multiplied by the model extent per hex, and the raw scrollbar value, already in model units,
	 * is added. Example, COLUMNS, hexWidth 40, scroll 100: x 20 gives 20/40*346 + 100 = 273.
	 */
	public Point2D getModelCoordsFromPointClicked(double x, double y) {
		if(mapData.getHexOrientation() == HexOrientation.COLUMNS) {
			return new Point2D((x/mapData.getHexWidth())*346.0 + hScrollBar.getValue(),
							(y/mapData.getHexHeight())*300.0 + vScrollBar.getValue());
		} else {
			return new Point2D((x/mapData.getHexWidth())*300.0 + hScrollBar.getValue(),
					(y/mapData.getHexHeight())*346.0 + vScrollBar.getValue());
		}
	}

	/**
	 * Uses the same pixel offset as ResizableCanvas.draw: the scroll fraction times the part of
	 * the full map that does not fit in the canvas. Example: a value at half the maximum, a 1000
	 * px map and a 400 px canvas give an offset of 300 px.
	 */
	public Point2D getScreenCoordsFromModelCoords(double x, double y) {
		double offseth = (hScrollBar.getValue()/hScrollBar.getMax()) * (computeTotalMapWidthPixelsCurrentHexSize()-canvas.getWidth());
		double offsetv = (vScrollBar.getValue()/vScrollBar.getMax()) * (computeTotalMapHeightPixelsCurrentHexSize()-canvas.getHeight());

		return getScreenCoordsFromModelCoords(x, y, offseth, offsetv, mapData.getHexWidth(), mapData.getHexHeight(), mapData.getHexOrientation());
	}

	/**
	 * Scales a model point to pixels for the given hex size and subtracts pixel offsets; zero
	 * offsets give pure scaling, as drawShapes uses for arc radii. Example, COLUMNS, hexw 40:
	 * model x 865 becomes 100 px, and an offset of 30 leaves 70.
	 */
	public static Point2D getScreenCoordsFromModelCoords(double x, double y, double scrollbarh, double scrollbarv, double hexw, double hexh, HexOrientation orientation) {
		Point2D out;
		if(orientation == HexOrientation.COLUMNS) {
			out = new Point2D(x*hexw/346 - scrollbarh, y*hexh/300 - scrollbarv);
		} else {
			out = new Point2D(x*hexw/300 - scrollbarh, y*hexh/346 - scrollbarv);
		}

		return out;
	}


	/**
	 * Canvas that paints the map. The isFull variant sizes itself to the whole map and ignores
	 * scrolling; isShowCurrentArea adds a green box for the main view's area.
	 */
	class ResizableCanvas extends Canvas {
		boolean isFull, isShowCurrentArea;

		public ResizableCanvas(HexOrientation orientation, boolean isfull, boolean isshowcurrentarea) {
			this.isFull = isfull;
			this.isShowCurrentArea = isshowcurrentarea;

			// Full-map canvases set their own size inside draw, so only the scrolling canvas
			// redraws and resets the scroll maxima on resize.
			if (!this.isFull) {
				widthProperty().addListener(evt -> draw());
				widthProperty().addListener(evt -> recalculateHorizontalScrollBar(orientation));

				heightProperty().addListener(evt -> draw());
				heightProperty().addListener(evt -> recalculateVerticalScrollBar(orientation));
			}
		}

		/**
		 * Maximum is the model width of the map minus the canvas width in model units, so a value
		 * at the maximum puts the map's right edge at the canvas edge in draw. Example, COLUMNS,
		 * 100 columns, hexWidth 40, canvas 400 px: 26036 - 400*346/40 = 26036 - 3460 = 22576.
		 */
		public void recalculateHorizontalScrollBar(HexOrientation orientation) {
			hScrollBar.setMax(computeTotalMapWidthPixelsBaseHexSize()-getWidth()*(orientation==HexOrientation.COLUMNS ? 346.0: 300.0)/mapData.getHexWidth());

		}

		/**
		 * Same rule vertically; the model extent per hex height is 300 in COLUMNS layout and 346
		 * in row layout, the reverse of the horizontal pair.
		 */
		public void recalculateVerticalScrollBar(HexOrientation orientation) {
			vScrollBar.setMax(computeTotalMapHeightPixelsBaseHexSize()-getHeight()*(orientation==HexOrientation.COLUMNS ? 300.0 : 346.0)/mapData.getHexHeight());

		}

		@Override
		public boolean isResizable() {
			return true;
		}

		public void draw() {
			draw(-1,-1);
		}

		public void draw(int hexx, int hexy) {
			draw(hexx, hexy, getGraphicsContext2D());
		}

		/**
		 * Paints one frame into gc. Later layers cover earlier ones, so the order matters: trace
		 * image, shapes below all, water hexes, shapes above water, land hexes, shapes above
		 * terrain, features, labels, a pass that draws only grid and selection borders, then
		 * notes, hover and selection marks, the icosahedral mask and the area box.
		 */
		public void draw(int hexx, int hexy, GraphicsContext gc) {
			long l1 = System.currentTimeMillis();

			// Pixel offsets: scroll fraction of the maximum times how far the full map at the
			// current hex size overruns this canvas.
			double offseth = (hScrollBar.getValue()/hScrollBar.getMax()) * (computeTotalMapWidthPixelsCurrentHexSize()-getWidth());
			double offsetv = (vScrollBar.getValue()/vScrollBar.getMax()) * (computeTotalMapHeightPixelsCurrentHexSize()-getHeight());

			// A full-map canvas ignores scrolling and grows to the map's size at the current hex
			// size before painting.
			if(isFull) {
				offseth = 0; offsetv = 0;
				setWidth(computeTotalMapWidthPixelsCurrentHexSize());
				setHeight(computeTotalMapHeightPixelsCurrentHexSize());
			}

			double hexHeight = mapData.getHexHeight();
			double hexWidth = mapData.getHexWidth();



			// a full redraw clears the canvas first; single-hex redraws paint over it
	        if(hexx < 0 && hexy < 0)
	            gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());



			// Full-map canvases of grids with more than 1000 rows skip map painting and show only
			// the area box.
			if(mapData.getTerrain(viewLevel)[0].length > 1000 && isFull) {
				paintOverviewBox(gc);
				return;
			}

			// The image itself is drawn at the incoming alpha; traceOpacity takes effect only for
			// what is painted after it.
			if(traceImage != null) {
				//NOTE: We do not mulitply image width/height by hex scaling since we only calculate traceWidth/Height by model coord based dragging
				gc.drawImage(traceImage, traceTopLeftX-offseth, traceTopLeftY-offsetv, traceImage.getWidth()*traceWidth, traceImage.getHeight()*traceHeight);
				gc.setGlobalAlpha(traceOpacity);
			}

			// BELOW_ALL shapes come first so only the trace image lies under them.
			drawShapes(gc, offseth, offsetv, hexHeight, hexWidth, MapData.Layer.BELOW_ALL);
			// First terrain pass paints only water hexes, selected by the last argument.
			drawTerrain(hexx, hexy, gc, offseth, offsetv, hexHeight, hexWidth, true, false, false, true);
			drawShapes(gc, offseth, offsetv, hexHeight, hexWidth, MapData.Layer.ABOVE_WATER);
			// Second pass paints land hexes over the ABOVE_WATER shapes.
			drawTerrain(hexx, hexy, gc, offseth, offsetv, hexHeight, hexWidth, true, false, false, false);
			drawShapes(gc, offseth, offsetv, hexHeight, hexWidth, MapData.Layer.ABOVE_TERRAIN);

			// Features and labels start from a 1 px line width whatever the shapes left.
			gc.setLineWidth(1.0);
			drawFeatures(gc, offseth, offsetv, hexHeight, hexWidth);
			drawLabels(gc, offseth, offsetv, hexHeight, hexWidth);

			// Final terrain pass paints no fill: it draws selection borders for land hexes and,
			// when showGrid is set, the grid lines over features and labels.
			drawTerrain(hexx, hexy, gc, offseth, offsetv, hexHeight, hexWidth, false, showGrid, true, false);

			if(showNotes) {
				// Notes at the current view level appear as 10 px yellow squares centred on their
				// model position.
				for(Note n : mapData.getNotes().values()) {
					if(n.getViewLevel() == viewLevel) {
						gc.setFill(new Color(1.0, 1.0, 0.0, 1.0));
						Point2D pt = getScreenCoordsFromModelCoords(n.getX(), n.getY(), offseth, offsetv, hexWidth, hexHeight, mapData.getHexOrientation());
						gc.fillRect(pt.getX()-5f, pt.getY()-5f, 10, 10);
					}
				}
			}

			// Translucent orange disc at the hovered model point, radius 15 px, or 5 px while a
			// shape is being edited.
			if(hover != null) {
				int radius = 15;
				if(currentShape != null) {//assume drawing shape
					radius = 5;
				}

				Point2D pt = getScreenCoordsFromModelCoords(hover.getX(), hover.getY(), offseth, offsetv, hexWidth, hexHeight, mapData.getHexOrientation());
				gc.setFill(new Color(1.0, 0.6, 0.0, 0.4));
				gc.fillOval(pt.getX()-radius, pt.getY()-radius, radius*2, radius*2);
			}


			// Features with no location at this level get no highlight; a MapLabel's location is
			// scaled by the continent and kingdom factors.
			if(selection != null) {
				if(selection instanceof Feature) {
					Point2D modelpt = ((Feature) selection).getLocation(viewLevel);
					if(modelpt !=null) {
						Point2D pt = getScreenCoordsFromModelCoords(modelpt.getX(), modelpt.getY(), offseth, offsetv, hexWidth, hexHeight, mapData.getHexOrientation());
						gc.setFill(new Color(1.0, 1.0, 0.0, 0.5));
						gc.fillOval(pt.getX()-15, pt.getY()-15, 30, 30);
					}
				}

				if(selection instanceof MapLabel) {
					Point2D modelpt = ((MapLabel) selection).getLocation(viewLevel, mapData.getContinentFactor(), mapData.getKingdomFactor());
					Point2D pt = getScreenCoordsFromModelCoords(modelpt.getX(), modelpt.getY(), offseth, offsetv, hexWidth, hexHeight, mapData.getHexOrientation());
					gc.setFill(new Color(1.0, 1.0, 0.0, 0.5));
					gc.fillOval(pt.getX()-15, pt.getY()-15, 30, 30);
				}
			}

			// Painted after all map content, so it covers everything under its polygons.
			if(mapData.getMapProjection() == MapProjection.ICOSAHEDRAL) {
				paintIcosahedralMask(gc, mapData);
			}

			// Ends the trace opacity's effect before the area box is painted.
			gc.setGlobalAlpha(1.0);

			if(isShowCurrentArea) {
				paintOverviewBox(gc);
			}
		}

		/**
		 * Box origin is the scroll value turned into pixels at the current hex size and its size
		 * is the main canvas's size, so on a full-map canvas it outlines what the main view shows.
		 */
		private void paintOverviewBox(GraphicsContext gc) {
			gc.setFill(new Color(0.0, 1.0, 0.0, 0.5));
			Point2D pt;
			if(mapData.getHexOrientation() == HexOrientation.COLUMNS) {
				pt = new Point2D(hScrollBar.getValue()*mapData.getHexWidth()/346.0, vScrollBar.getValue()*mapData.getHexHeight()/300.0);
			} else {
				pt = new Point2D(hScrollBar.getValue()*mapData.getHexWidth()/300.0, vScrollBar.getValue()*mapData.getHexHeight()/346.0);
			}
			gc.fillRect(pt.getX(), pt.getY(), canvas.getWidth(), canvas.getHeight());
		}











		/**
		 * Paints each feature that passes the GM-only and tag filters. An item with no tags always
		 * passes the tag filters. Otherwise a non-empty showTags needs at least one of its
		 * trimmed, semicolon-separated tags to equal a show tag, and a non-empty hideTags drops it
		 * if any tag equals a hide tag, so hiding wins. Example: tags "city; port" pass showTags
		 * "port" but are dropped by hideTags "city".
		 */
		private void drawFeatures(GraphicsContext gc, double offseth,
				double offsetv, double hexHeight, double hexWidth) {
			for(Feature f : mapData.getFeatures()) {
				if(f.isGMOnly() && !isShowGMOnly()) {
					continue;
				}

				if(f.getTags().equals("") == false) {
					if(showTags.equals("") == false) {
						String[] showTagArray = showTags.split(";");
						boolean found = false;
						for(String s : showTagArray) {
							s= s.trim();
							for(String t : f.getTags().split(";")) {
								if(t.trim().equals(s)) {
									found = true;
								}
							}
						}
						if(found == false) {
							continue;
						}
					}

					if(hideTags.equals("") == false) {
						String[] hideTagArray = hideTags.split(";");
						boolean found = false;
						for(String h : hideTagArray) {
							h = h.trim();
							for(String t : f.getTags().split(";")) {
								if(t.trim().equals(h)) {
									found = true;
								}
							}
						}
						if(found == true) {
							continue;
						}
					}
				}

				// Features draw themselves from the pixel offsets and hex size rather than from
				// pre-converted points.
				f.paint(gc, hexWidth, hexHeight, offseth, offsetv, Color.DARKGRAY, mapData.getHexOrientation(), viewLevel);
			}
		}




		/**
		 * Same GM-only and tag filtering as drawFeatures, applied to map labels.
		 */
		private void drawLabels(GraphicsContext gc, double offseth,
				double offsetv, double hexHeight, double hexWidth) {
			for(MapLabel ml : mapData.getMapLabels()) {
				if(ml.isGMOnly() && !isShowGMOnly()) {
					continue;
				}

				if(ml.getTags().equals("") == false) {
					if(showTags.equals("") == false) {
						String[] showTagArray = showTags.split(";");
						boolean found = false;
						for(String s : showTagArray) {
							s= s.trim();
							for(String t : ml.getTags().split(";")) {
								if(t.trim().equals(s)) {
									found = true;
								}
							}
						}
						if(found == false) {
							continue;
						}
					}

					if(hideTags.equals("") == false) {
						String[] hideTagArray = hideTags.split(";");
						boolean found = false;
						for(String h : hideTagArray) {
							h = h.trim();
							for(String t : ml.getTags().split(";")) {
								if(t.trim().equals(h)) {
									found = true;
								}
							}
						}
						if(found == true) {
							continue;
						}
					}
				}

				ml.paint(gc, hexWidth, hexHeight, offseth, offsetv, Color.DARKGRAY, mapData.getHexOrientation(), viewLevel);
			}
		}


		/**
		 * Converts the visible pixel window into a model-unit rectangle: offsets and canvas size
		 * are divided by the hex size and multiplied by the model extent per hex. Example,
		 * COLUMNS, hexWidth 40, offset 300 px, width 400 px: x 2595, width 3460.
		 */
		private Rectangle getWindowOffsetBounds(double offseth, double offsetv, double hexHeight, double hexWidth) {
			double  w;
			double  h;
			if (mapData.getHexOrientation() == HexOrientation.COLUMNS) {
				w = getWidth() * 346.0/hexWidth;
				h = getHeight() * 300.0/hexHeight;
				offseth = offseth * 346.0/hexWidth;
				offsetv = offsetv * 300.0/hexHeight;
			} else {
				w = getWidth() * 300.0/hexWidth;
				h = getHeight() * 346.0/hexHeight;
				offseth = offseth * 300.0/hexWidth;
				offsetv = offsetv * 346.0/hexHeight;
			}

			return new Rectangle(offseth, offsetv, w, h);
		}

		/**
		 * Paints the shapes of one layer. A shape is skipped if its bounds miss the visible model
		 * window, it belongs to another layer, it lacks the flag for the current view level, it
		 * fails the tag filters (same rules as drawFeatures) or it is GM-only while those are
		 * hidden. Stroke and line width are restored after the loop; global alpha is reset after
		 * each polygon and effects after each polygon or path.
		 */
		private void drawShapes(GraphicsContext gc, double offseth, double offsetv, double hexHeight, double hexWidth, MapData.Layer layer) {
			Paint origstroke = gc.getStroke();
			Double origlinewidth = gc.getLineWidth();
			double origalpha = gc.getGlobalAlpha();

			Rectangle windowbounds = getWindowOffsetBounds(offseth, offsetv, hexHeight, hexWidth);
			// Scaled textures are cached by texture type for this call only, so shapes sharing a
			// type reuse one snapshot.
			Map<String, WritableImage> imagecache = new HashMap<>();

			for(MapShape ms : mapData.getShapes()) {

				if(!windowbounds.intersects(ms.getShape().getBoundsInLocal())) {
					continue;
				}

				if(ms.getMapLayer() != layer) {
					continue;
				}
				// Each of the four view levels checks its own flag on the shape.
				if((viewLevel == MapData.ViewLevel.WORLD && !ms.isWorld())
						||(viewLevel == MapData.ViewLevel.CONTINENT && !ms.isContinent())
						||(viewLevel == MapData.ViewLevel.KINGDOM && !ms.isKingdom())
						||(viewLevel == MapData.ViewLevel.PROVINCE && !ms.isProvince())) {
					continue;
				}

				if(ms.getTags().equals("") == false) {
					if(showTags.equals("") == false) {
						String[] showTagArray = showTags.split(";");
						boolean found = false;
						for(String s : showTagArray) {
							s= s.trim();
							for(String t : ms.getTags().split(";")) {
								if(t.trim().equals(s)) {
									found = true;
								}
							}
						}
						if(found == false) {
							continue;
						}
					}

					if(hideTags.equals("") == false) {
						String[] hideTagArray = hideTags.split(";");
						boolean found = false;
						for(String h : hideTagArray) {
							h = h.trim();
							for(String t : ms.getTags().split(";")) {
								if(t.trim().equals(h)) {
									found = true;
								}
							}
						}
						if(found == true) {
							continue;
						}
					}
				}


				if(ms.isGmOnly() && !isShowGMOnly()) {
					continue;
				}


				// The shape for the current orientation and level supplies fill, stroke and
				// geometry; its coordinates are still in model units.
				Shape s = ms.getShape(mapData.getHexOrientation(), viewLevel, mapData.getContinentFactor(), mapData.getKingdomFactor());
				Paint fill = s.getFill();

				if(fill instanceof ImagePattern && ms.getFillTexture() != null) {

					WritableImage croppedImage = imagecache.get(ms.getFillTexture().getType());
					// Texture tile size follows the hex size: at hexWidth 40 and hexHeight 30 the
					// tile is (int)20.1 = 20 by (int)17.4 = 17 pixels.
					int w = (int)(174 * mapData.getHexWidth()/346);
					int h = (int)(174 * mapData.getHexHeight()/300);
					if(croppedImage == null) {
						Image i = ((ImagePattern) fill).getImage();

						// scale the texture to the current hex size
						ImageView imageView = new ImageView(i);
						imageView.setFitWidth(w);
						imageView.setFitHeight(h);
						imageView.setSmooth(true);
						// take a snapshot of the scaled image
						croppedImage = imageView.snapshot(null, null);
						imagecache.put(ms.getFillTexture().getType(), croppedImage);
					}

					// The tile is anchored at the canvas origin in absolute pixels (proportional
					// false), not at the shape.
					gc.setFill(new ImagePattern(croppedImage,0,0,w,h,false));
				} else {
					gc.setFill(fill);
				}

				gc.setStroke(s.getStroke());

				// Dash lengths scale with the hex width: strokeWidth 0.1 at hexWidth 40 gives
				// dashes and gaps of 12 px. DOTTED uses zero-length dashes with the same gap, so
				// only the line caps show.
				if(ms.getStrokeType() == MapShape.StrokeType.DASHED) {
					gc.setLineDashes(new double[] {s.getStrokeWidth()*mapData.getHexWidth()*3, s.getStrokeWidth()*mapData.getHexWidth()*3});
				} else if(ms.getStrokeType() == MapShape.StrokeType.DOTTED) {
					gc.setLineDashes(new double[] { 0, s.getStrokeWidth()*mapData.getHexWidth()*3});
				} else {
					gc.setLineDashes(null);
				}

				gc.setLineCap(s.getStrokeLineCap());
				gc.setLineJoin(s.getStrokeLineJoin());
				// Stroke widths are stored in hex-width units; 0.1 at hexWidth 40 draws 4 px
				// lines.
				gc.setLineWidth(s.getStrokeWidth()*mapData.getHexWidth());

				if(s instanceof javafx.scene.shape.Polygon) {
					javafx.scene.shape.Polygon p = (javafx.scene.shape.Polygon) s;

					// Effects chain in a fixed order: the drop shadow is set first, an inner
					// shadow takes the current effect as its input, and a box blur wraps whatever
					// came before.
					if(ms.isDropShadow()) {
						DropShadow ds = new DropShadow();
						ds.setSpread(ms.getDsSpread());
						ds.setRadius(ms.getDsRadius());
						ds.setColor(ms.getDsColor());
						ds.setOffsetX(ms.getDsOffsetX());
						ds.setOffsetY(ms.getDsOffsetY());
						gc.setEffect(ds);
					}

					if(ms.isInnerShadow()) {
						InnerShadow is = new InnerShadow();
						is.setOffsetX(ms.getInsOffsetX());
						is.setOffsetY(ms.getInsOffsetY());

						if(gc.getEffect(null) != null) {
							is.setInput(gc.getEffect(null));
						}

						is.setColor(ms.getInsColor());
						is.setChoke(ms.getInsChoke());
						is.setRadius(ms.getInsRadius());
						gc.setEffect(is);
					}

					if(ms.isBoxBlur()) {
						BoxBlur bb = new BoxBlur();
						if(gc.getEffect(null) != null) {
							bb.setInput(gc.getEffect(null));
						}
						bb.setHeight(ms.getBbHeight());
						bb.setWidth(ms.getBbWidth());
						bb.setIterations(ms.getBbIterations());
						gc.setEffect(bb);
					}

					// Polygon points are a flat x,y list; each pair is converted to screen pixels.
					double[] xs = new double[p.getPoints().size()/2];
					double[] ys = new double[p.getPoints().size()/2];
					for(int i=0; i<p.getPoints().size(); i+=2) {
						double x = p.getPoints().get(i);
						double y = p.getPoints().get(i+1);

						Point2D pt = getScreenCoordsFromModelCoords(x, y, offseth, offsetv, hexWidth, hexHeight, mapData.getHexOrientation());
						xs[i/2] = pt.getX();
						ys[i/2] = pt.getY();
					}
					// Shape opacity applies through global alpha and is reset to the incoming
					// alpha after the shape.
					if(s.getOpacity() != 1.0) gc.setGlobalAlpha(s.getOpacity());
					gc.fillPolygon(xs, ys, xs.length);

					// Gradient edge: strokes from width sw, which is 346 times the stroke width in
					// pixels, down in steps of 4, each narrower stroke more opaque with alpha
					// (sw+1-i)/sw. Example, strokeWidth 0.05: sw = 17.3, widths 17.3, 13.3, 9.3,
					// 5.3, 1.3 with alpha about 0.06, 0.29, 0.52, 0.75, 0.98.
					if(ms.isGradientEdge()) {
						double origstrokewidth = s.getStrokeWidth();
						double sw = 346 * origstrokewidth;
						gc.setGlobalAlpha(1.0/sw);

						for (double i=sw; i > 0; i-=4.0) {
							gc.setGlobalAlpha(1/sw * (sw+1-i));
							gc.setLineWidth(i);
							gc.strokePolygon(xs,ys,xs.length);
						}

						s.setStrokeWidth(origstrokewidth);
					} else if(s.getStrokeWidth() > 0) {
						gc.strokePolygon(xs,ys,xs.length);
					}


					// Restores the alpha this call started with and drops the effect chain so the
					// next shape starts with no effect.
					gc.setGlobalAlpha(origalpha);
					gc.setEffect(null);
				} else if(s instanceof javafx.scene.shape.Arc) {
					//scale radius and translate center
					javafx.scene.shape.Arc a = (javafx.scene.shape.Arc) s;
					Point2D centerpt = getScreenCoordsFromModelCoords(a.getCenterX(), a.getCenterY(), offseth, offsetv, hexWidth, hexHeight, mapData.getHexOrientation());
					// The radius goes through the same point conversion as the center, but with
					// zero offset, so it is only scaled.
					Point2D radius = getScreenCoordsFromModelCoords(a.getRadiusX(), a.getRadiusY(), 0, 0, hexWidth, hexHeight, mapData.getHexOrientation());

					gc.fillArc(centerpt.getX(), centerpt.getY(), radius.getX(), radius.getY(), a.getStartAngle(), a.getLength(), a.getType());
					if (s.getStrokeWidth() != 0)
						gc.strokeArc(centerpt.getX(), centerpt.getY(), radius.getX(), radius.getY(), a.getStartAngle(), a.getLength(), a.getType());

				} else if(s instanceof javafx.scene.shape.Path) {
					// Paths get the same effect chain as polygons but are only stroked, never
					// filled; MoveTo, LineTo and CubicCurveTo are converted and any other element
					// type is left out of the drawn path.
					javafx.scene.shape.Path p = (javafx.scene.shape.Path) s;



					if(ms.isDropShadow()) {
						DropShadow ds = new DropShadow();
						ds.setSpread(ms.getDsSpread());
						ds.setRadius(ms.getDsRadius());
						ds.setColor(ms.getDsColor());
						ds.setOffsetX(ms.getDsOffsetX());
						ds.setOffsetY(ms.getDsOffsetY());
						gc.setEffect(ds);
					}

					if(ms.isInnerShadow()) {
						InnerShadow is = new InnerShadow();
						is.setOffsetX(ms.getInsOffsetX());
						is.setOffsetY(ms.getInsOffsetY());

						if(gc.getEffect(null) != null) {
							is.setInput(gc.getEffect(null));
						}

						is.setColor(ms.getInsColor());
						is.setChoke(ms.getInsChoke());
						is.setRadius(ms.getInsRadius());
						gc.setEffect(is);
					}

					if(ms.isBoxBlur()) {
						BoxBlur bb = new BoxBlur();
						if(gc.getEffect(null) != null) {
							bb.setInput(gc.getEffect(null));
						}
						bb.setHeight(ms.getBbHeight());
						bb.setWidth(ms.getBbWidth());
						bb.setIterations(ms.getBbIterations());
						gc.setEffect(bb);
					}

					gc.beginPath();

					for(int i=0; i<p.getElements().size(); i++) {
						PathElement pe = p.getElements().get(i);
						if(pe instanceof javafx.scene.shape.MoveTo) {
							javafx.scene.shape.MoveTo mt = (javafx.scene.shape.MoveTo) pe;
							Point2D pt = getScreenCoordsFromModelCoords(mt.getX(), mt.getY(), offseth, offsetv, hexWidth, hexHeight, mapData.getHexOrientation());
							gc.moveTo(pt.getX(), pt.getY());
						} else if(pe instanceof javafx.scene.shape.LineTo) {
							javafx.scene.shape.LineTo lt = (javafx.scene.shape.LineTo) pe;
							Point2D pt = getScreenCoordsFromModelCoords(lt.getX(), lt.getY(), offseth, offsetv, hexWidth, hexHeight, mapData.getHexOrientation());
							gc.lineTo(pt.getX(), pt.getY());
						} else if(pe instanceof javafx.scene.shape.CubicCurveTo) {
							javafx.scene.shape.CubicCurveTo cubicTo = (javafx.scene.shape.CubicCurveTo) pe;
							Point2D c1pt = getScreenCoordsFromModelCoords(cubicTo.getControlX1(), cubicTo.getControlY1(), offseth, offsetv, hexWidth, hexHeight, mapData.getHexOrientation());
							Point2D c2pt = getScreenCoordsFromModelCoords(cubicTo.getControlX2(), cubicTo.getControlY2(), offseth, offsetv, hexWidth, hexHeight, mapData.getHexOrientation());
							Point2D pt = getScreenCoordsFromModelCoords(cubicTo.getX(), cubicTo.getY(), offseth, offsetv, hexWidth, hexHeight, mapData.getHexOrientation());
							gc.bezierCurveTo(c1pt.getX(), c1pt.getY(), c2pt.getX(), c2pt.getY(), pt.getX(), pt.getY());
						}
					}

					gc.stroke();
					gc.setEffect(null);
				}

				// For the shape being edited each point gets a 5 px dot: red for the first, green
				// for the last, aqua between. Matching is by reference, so a one-point shape shows
				// red.
				if(currentShape == ms) {
					List<Point2D> pts = ms.getShapePoints();
					for(Point2D modelpt : pts) {
						Point2D pt = getScreenCoordsFromModelCoords(modelpt.getX(), modelpt.getY(), offseth, offsetv, hexWidth, hexHeight, mapData.getHexOrientation());
						if(modelpt == pts.get(0)) {
							gc.setFill(Color.RED);
						} else if(modelpt == pts.get(pts.size()-1)) {
							gc.setFill(Color.GREEN);
						} else {
							gc.setFill(Color.AQUA);
						}
						gc.fillOval(pt.getX()-2, pt.getY()-2, 5, 5);
					}
				}
			}
			// Hands back the caller's stroke and line width; fill, dashes, caps and joins stay as
			// the last shape left them.
			gc.setStroke(origstroke);
			gc.setLineWidth(origlinewidth);

		}




		/**
		 * Paints part or all of the terrain grid, indexed [x][y]. A negative hexx or hexy selects
		 * the full range on that axis; otherwise x covers hexx-1 and hexx and y covers only hexy,
		 * so hexx 5, hexy 3 covers cells (4,3) and (5,3). A type name containing Sea or Ocean
		 * counts as water, and onlywater picks water or land. Rows and columns lying wholly
		 * outside the canvas are skipped.
		 */
		private void drawTerrain(int hexx, int hexy, GraphicsContext gc,
				double offseth, double offsetv, double hexHeight, double hexWidth, boolean paintterrain, boolean paintborder, boolean paintnumbers, boolean onlywater) {
			Terrain[][] t = mapData.getTerrain(viewLevel);

			// Clamped at 0 so column 0 has no left neighbour to include.
			int xstart = hexx-1 < 0 ? 0 : hexx-1;
			int xend = hexx < 0 ? t.length : hexx+1;
			int ystart = hexy < 0 ? 0 : hexy;
			int yend = hexy < 0 ? t[0].length : hexy+1;

			int count = 0;
			if(mapData.getHexOrientation() == HexOrientation.COLUMNS) {
				for(int y=ystart; y < yend; y++) {
					if(y * hexHeight + hexHeight/2.0 - offsetv + hexWidth < 0 || y * hexHeight + 0 - offsetv > getHeight()) {
						continue;
					}
					for(int x=xstart; x<xend; x++) {
						boolean iswater = t[x][y].getTypeName().contains("Sea") || t[x][y].getTypeName().contains("Ocean");
						//Paints Water first
						if(onlywater && !iswater || !onlywater && iswater) {
							continue; //Skip land if only painting water, or skip water if only painting land
						}

						if(t[x][y].isGMOnly() && !isShowGMOnly()) {
							continue;
						}

						// In COLUMNS layout column x starts at x three-quarter hex widths and odd
						// columns drop half a hex height; the same corner goes to paint,
						// paintTopIcon and paintBorder.
						if(x * hexWidth*3.0/4.0 - offseth + hexWidth < 0 || x * hexWidth*3.0/4.0 - offseth > getWidth()) {
							continue;
						}

						count++;
						if(paintterrain) {
							t[x][y].paint(gc, x * hexWidth*3.0/4.0 - offseth, y * hexHeight + (x%2 == 0 ? 0 : hexHeight/2.0) - offsetv, hexWidth, hexHeight, Color.DARKGRAY, mapData.getHexOrientation());
						}

						// Top icons are painted with their hex in this layout; the row-layout
						// branch paints none.
						if(paintterrain && t[x][y].getType().getTopIcon() != null) {
							t[x][y].paintTopIcon(gc, x * hexWidth*3.0/4.0 - offseth, y * hexHeight + (x%2 == 0 ? 0 : hexHeight/2.0) - offsetv, hexWidth, hexHeight, Color.DARKGRAY, mapData.getHexOrientation());
						}

						// The selection border is drawn in every pass that reaches this hex,
						// including the final pass with fill painting off.
						if(selection == t[x][y]) {
							t[x][y].paintBorder(gc, x * hexWidth*3.0/4.0 - offseth, y * hexHeight + (x%2 == 0 ? 0 : hexHeight/2.0) - offsetv, hexWidth, hexHeight, Color.YELLOW, mapData.getHexOrientation());
						}
					}
				}
			} else {
				for(int y=ystart; y < yend; y++) {
					if(y * hexHeight*3.0/4.0 - offsetv + hexHeight < 0 || y * hexHeight*3.0/4.0 - offsetv > getHeight()) {
						continue;
					}
					for(int x=xstart; x<xend; x++) {
						boolean iswater = t[x][y].getTypeName().contains("Sea") || t[x][y].getTypeName().contains("Ocean");
						//Paints Water first
						if(onlywater && !iswater || !onlywater && iswater) {
							continue; //Skip land if only painting water, or skip water if only painting land
						}

						// In row layout columns step a full hex width, odd rows shift half a width
						// right, and rows step three-quarter hex heights.
						if(x * hexWidth - offseth + hexWidth < 0 || x * hexWidth - offseth > getWidth()) {
							continue;
						}

						count++;

						if(t[x][y].isGMOnly() && !isShowGMOnly()) {
							continue;
						}

						if(paintterrain) {
							t[x][y].paint(gc, x * hexWidth + (y%2 == 0 ? 0 : hexWidth/2.0) - offseth, y * hexHeight*3.0/4.0 - offsetv, hexWidth, hexHeight, Color.DARKGRAY, mapData.getHexOrientation());
						}

						if(selection == t[x][y]) {
							t[x][y].paintBorder(gc, x * hexWidth + (y%2 == 0 ? 0 : hexWidth/2.0) - offseth, y * hexHeight*3.0/4.0 - offsetv, hexWidth, hexHeight, Color.YELLOW, mapData.getHexOrientation());
						}

					}
				}
			}


			// Grid lines use the same index range as the hexes but ignore the water/land split,
			// GM-only flags and culling.
			if(paintborder) {
				drawTerrainBorder(gc, offseth, offsetv, hexHeight, hexWidth, paintborder,
						xstart, xend, ystart, yend);
			}
		}




		/**
		 * Strokes hex outlines in dark grey as six segments per step. In COLUMNS layout it walks
		 * every other column per row; in row layout every other row per column. Vertical positions
		 * in COLUMNS layout come from a counter that is 0 at ystart, and horizontal positions in
		 * row layout from a counter that is 0 at xstart.
		 */
		private void drawTerrainBorder(GraphicsContext gc, double offseth,
				double offsetv, double hexHeight, double hexWidth,
				boolean paintborder, int xstart, int xend,
				int ystart, int yend) {
			if(paintborder) {
				gc.setStroke(Color.DARKGRAY);

				if(mapData.getHexOrientation() == HexOrientation.COLUMNS) {
					int rowcount = 0;
					for(int y=ystart; y < yend; y++) {
						for(int x=xstart; x<xend; x+=2) {
							gc.strokeLine(x * hexWidth*3.0/4.0 - offseth, rowcount * hexHeight - offsetv + hexHeight/2.0, x * hexWidth*3.0/4.0 - offseth + hexWidth/4.0, rowcount * hexHeight - offsetv);
							gc.strokeLine(x * hexWidth*3.0/4.0 - offseth + hexWidth/4.0, rowcount * hexHeight - offsetv, x * hexWidth*3.0/4.0 - offseth + hexWidth*3.0/4.0, rowcount * hexHeight - offsetv);
							gc.strokeLine(x * hexWidth*3.0/4.0 - offseth + hexWidth*3.0/4.0, rowcount * hexHeight - offsetv, x * hexWidth*3.0/4.0 - offseth + hexWidth, rowcount * hexHeight - offsetv + hexHeight/2.0);
							gc.strokeLine(x * hexWidth*3.0/4.0 - offseth + hexWidth, rowcount * hexHeight - offsetv + hexHeight/2.0, x * hexWidth*3.0/4.0 - offseth + hexWidth*3.0/2.0, rowcount * hexHeight - offsetv + hexHeight/2.0);
							gc.strokeLine(x * hexWidth*3.0/4.0 - offseth, rowcount * hexHeight - offsetv + hexHeight/2.0, x * hexWidth*3.0/4.0 - offseth + hexWidth/4.0, rowcount * hexHeight - offsetv + hexHeight);
							gc.strokeLine(x * hexWidth*3.0/4.0 - offseth + hexWidth*3.0/4.0, rowcount * hexHeight - offsetv + hexHeight, x * hexWidth*3.0/4.0 - offseth + hexWidth, rowcount * hexHeight - offsetv + hexHeight/2.0);
						}
						rowcount++;
					}
				} else {
					int colcount = 0;
					for(int x=xstart; x<xend; x++) {
						for(int y=ystart; y < yend; y+=2) {
							gc.strokeLine(colcount * hexWidth - offseth + hexWidth/2.0, y * hexHeight*3.0/4.0 - offsetv, colcount * hexWidth - offseth, y * hexHeight*3.0/4.0 - offsetv + hexHeight/4.0);
							gc.strokeLine(colcount * hexWidth - offseth, y * hexHeight*3.0/4.0 - offsetv + hexHeight/4.0, colcount * hexWidth - offseth, y * hexHeight*3.0/4.0 - offsetv + hexHeight*3.0/4.0);
							gc.strokeLine(colcount * hexWidth - offseth, y * hexHeight*3.0/4.0 - offsetv + hexHeight*3.0/4.0, colcount * hexWidth - offseth + hexWidth/2.0, y * hexHeight*3.0/4.0 - offsetv + hexHeight);
							gc.strokeLine(colcount * hexWidth - offseth + hexWidth/2.0, y * hexHeight*3.0/4.0 - offsetv + hexHeight, colcount * hexWidth - offseth + hexWidth/2.0, y * hexHeight*3.0/4.0 - offsetv + hexHeight*3.0/2.0);
							gc.strokeLine(colcount * hexWidth - offseth + hexWidth/2.0, y * hexHeight*3.0/4.0 - offsetv, colcount * hexWidth - offseth + hexWidth, y * hexHeight*3.0/4.0 - offsetv + hexHeight/4.0);
							gc.strokeLine(colcount * hexWidth - offseth + hexWidth, y * hexHeight*3.0/4.0 - offsetv + hexHeight*3.0/4.0, colcount * hexWidth - offseth + hexWidth/2.0, y * hexHeight*3.0/4.0 - offsetv + hexHeight);

						}
						colcount++;
					}
				}
			}
		}

		/**
		 * Fills two opaque black polygons, one above and one below the map, whose zigzag edges are
		 * built from the view level's triangle size; orientation picks the column or row
		 * coordinate builders. Each builder already subtracts the scroll offset, so the mask moves
		 * with the map.
		 */
		public void paintIcosahedralMask(GraphicsContext gc, MapData data) {
			double triangleSize = data.getTriangleSize(viewLevel);
			double hexWidth = data.getHexWidth();
			double hexHeight = data.getHexHeight();
			// This fill stays set after the mask, since draw only resets global alpha afterwards.
			gc.setFill(new Color(0,0,0,1));

			if(data.getHexOrientation() == HexOrientation.COLUMNS) {
				double[] x2s = getNorthXsColumns(triangleSize, hexWidth, hexHeight);
				double[] y2s = getNorthYsColumns(triangleSize, hexWidth, hexHeight);

				gc.fillPolygon(x2s, y2s, x2s.length);

				double[] xs = getSouthXsColumns(triangleSize, hexWidth, hexHeight);
				double[] ys = getSouthYsColumns(triangleSize, hexWidth, hexHeight);

				gc.fillPolygon(xs, ys, xs.length);
			} else {
				double[] x2s = getNorthXsRows(triangleSize, hexWidth, hexHeight);
				double[] y2s = getNorthYsRows(triangleSize, hexWidth, hexHeight);

				gc.fillPolygon(x2s, y2s, x2s.length);

				double[] xs = getSouthXsRows(triangleSize, hexWidth, hexHeight);
				double[] ys = getSouthYsRows(triangleSize, hexWidth, hexHeight);

				gc.fillPolygon(xs, ys, xs.length);
			}

		}


		/**
		 * X coordinates of the upper mask: steps of half a triangle size measured in three-quarter
		 * hex widths, shifted by half a hex width for even triangle sizes and a full width for odd
		 * ones, ending three hex widths past the last step and back at x 0. Example, triangleSize
		 * 4, hexWidth 40: offset 20, third point 4*0.5*30 + 20 = 80.
		 */
		public double[] getNorthXsColumns(double triangleSize, double hexWidth, double hexHeight) {
			double offset = triangleSize%2 == 0 ? hexWidth/2.0 : hexWidth;

			double[] xs = {
				0,                                 offset,
				triangleSize * .5 * hexWidth*3.0/4.0 +  offset, triangleSize * 1 * hexWidth*3.0/4.0 +  offset,
				triangleSize * 1.5 * hexWidth*3.0/4.0 +  offset, triangleSize * 2 * hexWidth*3.0/4.0 +  offset,
				triangleSize * 2.5 * hexWidth*3.0/4.0 +  offset, triangleSize * 3 * hexWidth*3.0/4.0 +  offset,
				triangleSize * 3.5 * hexWidth*3.0/4.0 +  offset, triangleSize * 4 * hexWidth*3.0/4.0 +  offset,
				triangleSize * 4.5 * hexWidth*3.0/4.0 +  offset, triangleSize * 5.5 * hexWidth*3.0/4.0 +  offset,
				triangleSize * 5.5 * hexWidth*3.0/4.0 +  hexWidth*3.0 +  offset, triangleSize * 5.5 * hexWidth*3.0/4.0 +  hexWidth*3.0 +  offset,
				0
			};

			for(int i=0; i<xs.length; i++) {
				// Same pixel offset as draw: the scroll fraction times the overrun of the map
				// beyond the canvas.
				xs[i] -= (hScrollBar.getValue()/hScrollBar.getMax()) * (computeTotalMapWidthPixelsCurrentHexSize()-getWidth());
			}

			return xs;
		}

		/**
		 * Alternates between a base line at triangleSize three-quarter hex heights plus half a hex
		 * and points at half a hex height, five of them; the right end drops to twice the base
		 * depth before the last two points return to y 0. The extra offset is 0 when triangleSize
		 * is a multiple of 4 and half a hex width otherwise.
		 */
		public double[] getNorthYsColumns(double triangleSize, double hexWidth, double hexHeight) {
			double ht3quarter = hexHeight*3.0/4.0;
			double offset = triangleSize%4 == 0 ? 0 : hexWidth/2.0;

			double[] ys = {
				triangleSize * ht3quarter + hexHeight/2.0 + offset,
				triangleSize * ht3quarter + hexHeight/2.0 + offset,
				.5 * hexHeight + offset,
				triangleSize * ht3quarter + hexHeight/2.0 + offset,
				.5 * hexHeight + offset,
				triangleSize * ht3quarter + hexHeight/2.0 + offset,
				.5 * hexHeight + offset,
				triangleSize * ht3quarter + hexHeight/2.0 + offset,
				.5 * hexHeight + offset,
				triangleSize * ht3quarter + hexHeight/2.0 + offset,
				.5 * hexHeight + offset,
				2 * triangleSize * ht3quarter + hexHeight/2.0 + offset,
				2 * triangleSize * ht3quarter + hexHeight/2.0 + offset,
				0,
				0
			};

			for(int i=0; i<ys.length; i++) {
				ys[i] -= (vScrollBar.getValue()/vScrollBar.getMax()) * (computeTotalMapHeightPixelsCurrentHexSize()-getHeight());
			}

			return ys;
		}

		/**
		 * Lower-mask X coordinates: like the upper set, but the zigzag points start one triangle
		 * size in and advance by half a triangle size; the third value is truncated to an int
		 * before the offset is added.
		 */
		public double[] getSouthXsColumns(double triangleSize, double hexWidth, double hexHeight) {
			double offset = triangleSize%2 == 0 ? hexWidth/2.0 : hexWidth;

			double[] xs = {
				0,                                1.0*offset,
				(int)(triangleSize * 1 * hexWidth*3.0/4.0) +  offset, triangleSize * 1.5 * hexWidth*3.0/4.0 +  offset,
				triangleSize * 2 * hexWidth*3.0/4.0 +  offset, triangleSize * 2.5 * hexWidth*3.0/4.0 +  offset,
				triangleSize * 3 * hexWidth*3.0/4.0 +  offset, triangleSize * 3.5 * hexWidth*3.0/4.0 +  offset,
				triangleSize * 4 * hexWidth*3.0/4.0 +  offset, triangleSize * 4.5 * hexWidth*3.0/4.0 +  offset,
				triangleSize * 5 * hexWidth*3.0/4.0 +  offset, triangleSize * 5.5 * hexWidth*3.0/4.0 +  offset,
				triangleSize * 5.5 * hexWidth*3.0/4.0 +  hexWidth*3.0 +  offset, triangleSize * 5.5 * hexWidth*3.0/4.0 +  hexWidth*3.0 +  offset,
				0
			};

			for(int i=0; i<xs.length; i++) {
				xs[i] -= (hScrollBar.getValue()/hScrollBar.getMax()) * (computeTotalMapWidthPixelsCurrentHexSize()-getWidth());
			}

			return xs;
		}

		/**
		 * Zigzags between two and three triangle sizes of three-quarter hex heights, then runs
		 * along a bottom line at three triangle sizes plus two three-quarter heights. The offset
		 * is half a hex width when triangleSize is a multiple of 4 and a full hex height
		 * otherwise.
		 */
		public double[] getSouthYsColumns(double triangleSize, double hexWidth, double hexHeight) {
			double ht3quarter = hexHeight*3.0/4.0;
			double offset = triangleSize%4 == 0 ? hexWidth/2.0 : hexHeight;


			double[] ys = {
				triangleSize * ht3quarter + offset,
				triangleSize * ht3quarter + offset,
				triangleSize * 3 * ht3quarter + offset,
				triangleSize * 2 * ht3quarter + offset,
				triangleSize * 3 * ht3quarter + offset,
				triangleSize * 2 * ht3quarter + offset,
				triangleSize * 3 * ht3quarter + offset,
				triangleSize * 2 * ht3quarter + offset,
				triangleSize * 3 * ht3quarter + offset,
				triangleSize * 2 * ht3quarter + offset,
				triangleSize * 3 * ht3quarter + offset,
				triangleSize * 2 * ht3quarter + offset,
				triangleSize * 2 * ht3quarter + offset,
				(triangleSize * 3 + 2) * ht3quarter + offset,
				(triangleSize * 3 + 2) * ht3quarter + offset,
				(triangleSize * 3 + 2) * ht3quarter + offset
			};

			for(int i=0; i<ys.length; i++) {
				ys[i] -= (vScrollBar.getValue()/vScrollBar.getMax()) * (computeTotalMapHeightPixelsCurrentHexSize()-getHeight());
			}

			return ys;
		}

		/**
		 * Row-layout upper X set: the same pattern as the column version in whole hex widths
		 * instead of three-quarter widths.
		 */
		public double[] getNorthXsRows(double triangleSize, double hexWidth, double hexHeight) {
			double offset = triangleSize%2 == 0 ? hexWidth/2.0 : hexWidth;

			double[] xs = {
				0,                                offset,
				triangleSize * .5 * hexWidth +  offset, triangleSize * 1 * hexWidth +  offset,
				triangleSize * 1.5 * hexWidth +  offset, triangleSize * 2 * hexWidth +  offset,
				triangleSize * 2.5 * hexWidth +  offset, triangleSize * 3 * hexWidth +  offset,
				triangleSize * 3.5 * hexWidth +  offset, triangleSize * 4 * hexWidth +  offset,
				triangleSize * 4.5 * hexWidth +  offset, triangleSize * 5.5 * hexWidth +  offset,
				triangleSize * 5.5 * hexWidth +  hexWidth*3.0 +  offset, triangleSize * 5.5 * hexWidth +  hexWidth*3.0 +  offset,
				0
			};

			for(int i=0; i<xs.length; i++) {
				xs[i] -= (hScrollBar.getValue()/hScrollBar.getMax()) * (computeTotalMapWidthPixelsCurrentHexSize()-getWidth());
			}

			return xs;
		}

		/**
		 * Row-layout upper Y set built on a step of three-quarters of a hex height plus 0.5, with
		 * 3 added to every point except the two closing zeros; the first value is truncated to an
		 * int.
		 */
		public double[] getNorthYsRows(double triangleSize, double hexWidth, double hexHeight) {
			double ht3quarter = hexHeight*3.0/4.0 + 0.5;

			double[] ys = {
				(int)(((triangleSize + 0.5) * ht3quarter) + 3.0),
				(triangleSize + 0.5) * ht3quarter + 3.0,
				.5 * ht3quarter + 3.0,
				(triangleSize + 0.5) * ht3quarter + 3.0,
				.5 * ht3quarter + 3.0,
				(triangleSize + 0.5) * ht3quarter + 3.0,
				.5 * ht3quarter + 3.0,
				(triangleSize + 0.5) * ht3quarter + 3.0,
				.5 * ht3quarter + 3.0,
				(triangleSize + 0.5) * ht3quarter + 3.0,
				.5 * ht3quarter + 3.0,
				(2 * triangleSize + .5) * ht3quarter + 3.0,
				(2 * triangleSize + .5) * ht3quarter + 3.0,
				0,
				0
			};

			for(int i=0; i<ys.length; i++) {
				ys[i] -= (vScrollBar.getValue()/vScrollBar.getMax()) * (computeTotalMapHeightPixelsCurrentHexSize()-getHeight());
			}

			return ys;
		}

		/**
		 * Row-layout lower X set, matching getSouthXsColumns in whole hex widths.
		 */
		public double[] getSouthXsRows(double triangleSize, double hexWidth, double hexHeight) {
			double offset = triangleSize%2 == 0 ? hexWidth/2.0 : hexWidth;

			double[] xs = {
				0,                                 offset,
				(int)(triangleSize * 1 * hexWidth) +  offset, triangleSize * 1.5 * hexWidth +  offset,
				triangleSize * 2 * hexWidth +  offset, triangleSize * 2.5 * hexWidth +  offset,
				triangleSize * 3 * hexWidth +  offset, triangleSize * 3.5 * hexWidth +  offset,
				triangleSize * 4 * hexWidth +  offset, triangleSize * 4.5 * hexWidth +  offset,
				triangleSize * 5 * hexWidth +  offset, triangleSize * 5.5 * hexWidth +  offset,
				triangleSize * 5.5 * hexWidth +  hexWidth*3.0 +  offset, triangleSize * 5.5 * hexWidth +  hexWidth*3.0 +  offset,
				0
			};

			for(int i=0; i<xs.length; i++) {
				xs[i] -= (hScrollBar.getValue()/hScrollBar.getMax()) * (computeTotalMapWidthPixelsCurrentHexSize()-getWidth());
			}

			return xs;
		}

		/**
		 * Zigzags between 2T + 0.5 and 3T + 0.5 steps, where T is triangleSize, then runs along a
		 * bottom line at 3T + 1.5 steps, each value plus 3, using the same step as getNorthYsRows.
		 */
		public double[] getSouthYsRows(double triangleSize, double hexWidth, double hexHeight) {
			double ht3quarter = hexHeight*3.0/4.0 + 0.5;

			double[] ys = {
				(triangleSize + 0.5) * ht3quarter + 3,
				(triangleSize + 0.5) * ht3quarter + 3,
				(triangleSize * 3 + 0.5) * ht3quarter + 3,
				(triangleSize * 2 + 0.5) * ht3quarter + 3,
				(triangleSize * 3 + 0.5) * ht3quarter + 3,
				(triangleSize * 2 + 0.5) * ht3quarter + 3,
				(triangleSize * 3 + 0.5) * ht3quarter + 3,
				(triangleSize * 2 + 0.5) * ht3quarter + 3,
				(triangleSize * 3 + 0.5) * ht3quarter + 3,
				(triangleSize * 2 + 0.5) * ht3quarter + 3,
				(triangleSize * 3 + 0.5) * ht3quarter + 3,
				(triangleSize * 2 + 0.5) * ht3quarter + 3,
				(triangleSize * 2 + 0.5) * ht3quarter + 3,
				(triangleSize * 3 + 1.5) * ht3quarter + 3,
				(triangleSize * 3 + 1.5) * ht3quarter + 3,
				(triangleSize * 3 + 1.5) * ht3quarter + 3,

			};

			for(int i=0; i<ys.length; i++) {
				ys[i] -= (vScrollBar.getValue()/vScrollBar.getMax()) * (computeTotalMapHeightPixelsCurrentHexSize()-getHeight());
			}

			return ys;
		}








		/**
		 * Reports the current size as the preferred size, so layout keeps whatever size the
		 * bindings or draw set.
		 */
		@Override
		public double prefWidth(double height) {
			return getWidth();
		}

		@Override
		public double prefHeight(double width) {
			return getHeight();
		}


		/**
		 * Hit test for a label against a point, using the same pixel scroll offsets as draw so the
		 * label's box lines up with what is on screen.
		 */
		public boolean isInsideLabelBoundingBox(MapLabel label, Point2D pt) {
			double offseth = (hScrollBar.getValue()/hScrollBar.getMax()) * (computeTotalMapWidthPixelsCurrentHexSize()-getWidth());
			double offsetv = (vScrollBar.getValue()/vScrollBar.getMax()) * (computeTotalMapHeightPixelsCurrentHexSize()-getHeight());
			return label.isInsideLabelBoundingBox(getGraphicsContext2D(), mapData.getHexWidth(), mapData.getHexHeight(), offseth, offsetv, mapData.getHexOrientation(), viewLevel, pt);
		}


	}






}
