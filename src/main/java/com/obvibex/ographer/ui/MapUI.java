package com.obvibex.ographer.ui;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.generator.world.DynamicTerrainSetting;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.map.LocationAndScale;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.model.MapController;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.ui.toolbox.WLogger;
import com.obvibex.ographer.undo.PointInt;
import com.obvibex.ographer.util.ArraySet;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javafx.beans.value.ChangeListener;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Pair;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.map.MapProjection;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.mapobjects.Terrain;
import java.util.ConcurrentModificationException;
import java.util.Set;
import javafx.beans.InvalidationListener;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.scene.transform.Scale;
import com.obvibex.ographer.undo.Point;
import java.util.Collection;
import java.util.HashSet;
import com.obvibex.ographer.map.MapKeyEntry;
import com.obvibex.ographer.map.MapKeyType;
import javafx.collections.ObservableList;
import javafx.scene.shape.Arc;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polygon;
import java.awt.Graphics;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.scene.paint.Paint;
import javafx.scene.transform.Rotate;
import com.obvibex.ographer.model.mapobjects.MapShape.StrokeType;
import com.obvibex.ographer.ui.toolbox.ShapesToolbox;
import com.obvibex.ographer.util.PointAndAngle;
import java.util.Objects;
import javafx.scene.effect.BoxBlur;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.InnerShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.CubicCurve;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Shape;
import java.util.Random;
import javafx.scene.shape.ClosePath;
import com.obvibex.ographer.map.component.NumberingData;
import com.obvibex.ographer.task.ChildMapTask;


public class MapUI extends BorderPane
{
	//Search info for adding and updating info:
	public String lastTerrainFilterCombo = null;
	public String lastFeatureFilterCombo = null;
	public String lastTerrainFilterText = "";
	public String lastFeatureFilterText = "";

	//SELECTION AREA LAST USED
	public boolean isSelectingArea = false;

	/** The text we're currently dragging into place. */
	public LocationAndScale dragStartLabelLocation;

	/**
	 * When true, terrain painting on the BATTLEMAT level gets the alternate flag, textured shape
	 * strokes and fills on that level are replaced by one averaged color, and features receive the
	 * flag at every level.
	 */
	private boolean useAlternateIcons = false;

	/**
	 * Built in the constructor from the same MapData and logger, with this view passed in so the
	 * controller can reach back to it.
	 */
	private final MapController controller;
	/**
	 * Sink for timing messages from every paint; the inner canvas reaches it as MapUI.this.WLogger
	 * because the field shares its name with its type.
	 */
	private final WLogger WLogger;

	public static MapUI selectedMapUI = null;

	//Used for selecting map areas
	public final List<Point2D> selectPts = new ArrayList<>();

	boolean creatingDragSelectArea = false;

	//Used for dragging pathways etc. onto the Map
	Point2D dragPlaceFeatureLastPoint = null;

	/**
	 * Main drawing surface; built as non-full and non-expedited, so it listens to its own size and
	 * recomputes the scroll bars and redraws whenever the width or height changes.
	 */
	public final ResizableCanvas canvas;
	/**
	 * Built full, expedited and showing the current area: it ignores the scroll offsets, paints
	 * the entire map at about 200 pixels tall and leaves its result in overviewImage with the
	 * visible window marked.
	 */
	public final ResizableCanvas overviewCanvas;

	//Used to store snapshots
	final ResizableCanvas snapShotCanvas;

	/**
	 * Both bars hold positions in model units, not pixels: getModelCoordsFromScreenPt adds the
	 * values straight to model coordinates, and the ResizableCanvas scales them into pixel offsets
	 * as value/max times the scrollable pixel range.
	 */
	public final ScrollBar hScrollBar = new ScrollBar();
	public final ScrollBar vScrollBar = new ScrollBar();

	/**
	 * Source of terrain grids per view level, layers, features, labels, shapes, notes and display
	 * settings; every paint reads it afresh, so changes show up on the next draw.
	 */
	final MapData mapData;

	/**
	 * Semicolon-separated tag lists; when non-empty, tagged features, labels and shapes are drawn
	 * only if they match showTags and are skipped if they match hideTags, while untagged objects
	 * pass both tests.
	 */
	String hideTags = "";
	String showTags = "";

	public boolean selectingShapes = false;
	public ViewLevel viewLevel;

	/**
	 * Drawn each paint with a 30 percent yellow overlay; a Point2D gets a dot, a Feature or a List
	 * of Features gets control points, and a MapLabel gets its bounding box.
	 */
	public Object hoverObject = null;//used to hold thing currently hovering over
	public Object draggingObject = null;//the current original object during the drag
	public Object draggingObjectParentOrig = null;
	/**
	 * Public map shared with the dragging code; nothing in this class reads it, so its entries are
	 * managed entirely by callers.
	 */
	public final Map<MapObject, Point2D> alsoDragging = new HashMap<>();
	MapShape draggingObjectParent = null;
	Point2D dragStart = null;

	/**
	 * The selection. Each paint overlays its members in 50 percent yellow, gives selected terrain
	 * tiles a thick yellow border, draws vertex markers on selected shapes and, with the terrain
	 * select tool, a distance line to the measure point.
	 */
	private final ArraySet<MapObject> currentObjects = new ArraySet<>();

	/** Pair = Original, Copy/Replacement */
	HashMap<MapShape, MapShape> dragShapeOrigsToCopies = null;

	/** Temporary point used for rescaling and rotating */
	Point2D selectedScaleNW = null;
	/** Temporary point used for rescaling and rotating */
	Point2D selectedScaleNE = null;
	/** Temporary point used for rescaling and rotating */
	Point2D selectedScaleSW = null;
	/** Temporary point used for rescaling and rotating */
	Point2D selectedScaleSE = null;
	/** Temporary point used for rescaling and rotating */
	Point2D selectedScalePt = null;
	final double initialScaleW = -1;
	double initialScaleH = -1;
	/** Temporary point used for rotating */
	Point2D selectedRotate = null;
	double initialRotate = -1;

	/**
	 * When set, these model points are appended to the vertex list of a selected shape before its
	 * markers are drawn.
	 */
	public Point2D curveTo1 = null;
	public Point2D curveTo2 = null;

	/**
	 * Read once from user preferences, defaulting to true, and passed to the nearest-neighbour
	 * fill that creates missing PROVINCE tiles during painting.
	 */
	boolean addRandomness = UserPrefs.get("addRandomnessToNewTerrain", true);
	/**
	 * A value of 0 makes computeTotalMapWidthPixelsBaseHexSize and its height twin compute these
	 * at 300 pixels per tile; any other value is returned as is, even if the terrain grid has been
	 * resized since.
	 */
	public double totalMapWidthBase = 0;//Width in pixels of Map when 300 is used for hex/tile size
	public double totalMapHeightBase = 0;//Height in pixels of Map when 300 is used for hex/tile size
	public double totalMapWidthScreen = 0;
	public double totalMapHeightScreen = 0;

	/** Used for displaying the overview */
	WritableImage overviewImageOrig = null;

	/**
	 * ARGB copy of the overview snapshot; paintOverviewBox draws the green window box straight
	 * onto it, so each expedited paint replaces it with a fresh image.
	 */
	public BufferedImage overviewImage = null;

	public Map<String, DynamicTerrainSetting> dynamicTerrainSettingMap = new TreeMap<>();

	/**
	 * Kept in lower case by the setter and matched as a substring of each note's lower-cased
	 * title; an empty string shows all notes.
	 */
	String noteFilter = "";

	/** Pairing is Location , Message */
	Pair<Point2D, String> toolTipText = null;

	/**
	 * Object being placed; each main paint draws it last as a preview at its own location, on top
	 * of every other layer.
	 */
	MapObject placingObject;


	/**
	 * Builds the controller, the three canvases and the scroll bars, then computes scroll bar
	 * ranges. The scroll listeners redraw only the main canvas, whatever the view flag.
	 */
	public MapUI(MapData md, ViewLevel initiaLevel, WLogger WLogger)
	{
		this.mapData = md;
		this.viewLevel = initiaLevel;
		controller = new MapController(md, this, WLogger);

		this.WLogger = WLogger;

		// In this branch the map is shown in a separate Stage by MapScene, and the main canvas is
		// built but neither added to this pane nor bound to its size.
		if (Worldographer.newui)
		{
			Stage stage = new Stage();
			MapScene ss = new MapScene(mapData, viewLevel);
			ss.start(stage);
			stage.show();

			canvas = new ResizableCanvas(false, false,false);
		}
		else
		{
			//MAIN CANVAS
			canvas = new ResizableCanvas(false, false,false);
			this.setCenter(canvas);

			//Bind the Canvas size to the BorderPane, leaving room for the scroll bars.
			canvas.widthProperty().bind(this.widthProperty().subtract(20));
			// Binding to the pane size minus 20 pixels leaves room for the vertical bar on the
			// right and the horizontal bar below; each size change fires the canvas's redraw
			// listener.
			canvas.heightProperty().bind(this.heightProperty().subtract(20));

			canvas.draw();
		}

		//SECONDARY CANVAS FOR OVERVIEW
		overviewCanvas = new ResizableCanvas(true, true, true);

		//Used to store snapshots
		snapShotCanvas = new ResizableCanvas(true, false, false);

		vScrollBar.setOrientation(Orientation.VERTICAL);

		// Any scroll movement repaints the main canvas with offsets recomputed from the new
		// values.
		vScrollBar.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> canvas.draw());
		hScrollBar.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> canvas.draw());

		// Sets the scroll bar maxima from the map and canvas size; draw divides by these maxima,
		// so they must be set before offsets mean anything.
		recaclulateMapSize();

		this.setRight(vScrollBar);

		BorderPane bottomPane = new BorderPane();
		bottomPane.setCenter(hScrollBar);
		// A blank label to the right of the horizontal bar keeps it from running underneath the
		// vertical bar's column.
		bottomPane.setRight(new Label("    "));

		this.setBottom(bottomPane);
	}

	public MapController getController() {
		return controller;
	}

	public void setAddRandomness(boolean addRandomness)
	{
		this.addRandomness = addRandomness;
	}

	public Pair<Point2D, String> getToolTipText()
	{
		return toolTipText;
	}

	public void setToolTipText(Pair<Point2D, String> toolTipText)
	{
		this.toolTipText = toolTipText;
	}

	public boolean isUseAlternateIcons()
	{
		return useAlternateIcons;
	}

	public void setUseAlternateIcons(boolean useAlternateIcons)
	{
		this.useAlternateIcons = useAlternateIcons;
	}

	public Canvas getCanvas()
	{
		return canvas;
	}

	public MapData getMapData()
	{
		return mapData;
	}

	/**
	 * Stores the filter in lower case so the note loop can compare it to lower-cased titles; a
	 * null argument throws NullPointerException from toLowerCase.
	 */
	public void setNoteFilter(String noteFilter)
	{
		this.noteFilter = noteFilter.toLowerCase();
	}

	public String getNoteFilter()
	{
		return noteFilter;
	}

	/** Clears the cached overview image. */
	public void resetOverview()
	{
		// Dropping the cached image is all this does; drawMapKey calls it at the end of every key
		// drawing.
		overviewImageOrig = null;
	}

	public String getHideTags()
	{
		return hideTags;
	}


	/**
	 * Set tags used to hide objects from the list / map.
	 * @param hideTags String list of tags.
	 * @see #doesObjectMatchTags(String, String[])
	 */
	public void setHideTags(String hideTags) {
		this.hideTags = hideTags;
	}


	public String getShowTags()
	{
		return showTags;
	}


	/**
	 * Set tags used to show objects.
	 * @param showTags String list of tags.
	 * @see #doesObjectMatchTags(String, String[])
	 */
	public void setShowTags(String showTags) {
		this.showTags = showTags;
	}


	public ViewLevel getViewLevel() {
		return viewLevel;
	}


	public void setViewLevel(ViewLevel viewLevel) {
		this.viewLevel = viewLevel;
	}

	public MapObject getPlacingObject()
	{
		return placingObject;
	}

	public void setPlacingObject(MapObject placingObject)
	{
		this.placingObject = placingObject;
	}

	/**
	 * Both bar ranges depend on the main canvas size and the current tile size, so this is the
	 * step to repeat after zooming or resizing.
	 */
	public void recaclulateMapSize()
	{
		canvas.recalculateHorizontalScrollBar();
		canvas.recalculateVerticalScrollBar();
	}

	public double computeTotalMapWidthPixelsCurrentTileSize()
	{
		return computeTotalMapWidthPixels(mapData.getTileWidth());
	}

	public double computeTotalMapHeightPixelsCurrentTileSize()
	{
		return computeTotalMapHeightPixels(mapData.getTileHeight());
	}

	public double computeTotalMapWidthPixels(final double hexWidth)
	{
		return computeTotalMapWidthPixels(hexWidth, viewLevel);
	}

	/**
	 * Map width in pixels for the given tile width at level vl; the terrain array is indexed
	 * [x][y], so its length is the column count. Example with 10 columns of width 40: COLUMNS
	 * gives 10*40*0.75+10 = 310, ROWS gives 10*40+20 = 420 and squares give 400.
	 */
	public double computeTotalMapWidthPixels(final double hexWidth, ViewLevel vl)
	{
		double totalMapWidthScreen;
		if(mapData.getTileOrientation() == HexOrientation.COLUMNS)
		{
			// Flat-topped hexes in columns overlap by a quarter width, so each column adds three
			// quarters and the last adds the remaining quarter.
			totalMapWidthScreen = mapData.getTerrain(vl).length*hexWidth*3.0/4.0 + hexWidth/4;
		}
		else if(mapData.getTileOrientation() == HexOrientation.ROWS)
		{
			// Rows of pointy hexes: odd rows are shifted half a tile right, so the total grows by
			// half a tile.
			totalMapWidthScreen = mapData.getTerrain(vl).length*hexWidth + hexWidth/2;
		}
		else //Square; height is same as width
		{
			totalMapWidthScreen = mapData.getTerrain(vl).length*hexWidth;
		}
		return totalMapWidthScreen;
	}
	
	public double computeTotalMapHeightPixels(final double hexHeight)
	{
		return computeTotalMapHeightPixels(hexHeight, viewLevel);
	}


	/**
	 * Height counterpart of the width computation, using the row count terrain[0].length; it
	 * throws on a grid with no columns. Example 8 rows of height 40: COLUMNS 8*40+20 = 340, ROWS
	 * 8*40*0.75+10 = 250, squares 320.
	 */
	public double computeTotalMapHeightPixels(final double hexHeight, ViewLevel vl)
	{
		double totalMapHeightScreen;
		if(mapData.getTileOrientation() == HexOrientation.COLUMNS)
		{
			totalMapHeightScreen = mapData.getTerrain(vl)[0].length*hexHeight + hexHeight/2;
		}
		else if(mapData.getTileOrientation() == HexOrientation.ROWS)
		{
			totalMapHeightScreen = mapData.getTerrain(vl)[0].length*hexHeight*3.0/4.0 + hexHeight/4;
		}
		else //Square
		{
			totalMapHeightScreen = mapData.getTerrain(vl)[0].length*hexHeight;
		}

		return totalMapHeightScreen;
	}

	/**
	 * Used for when the gridsize is actual sized at base hex size (300)
	 */
	public double computeTotalMapWidthPixelsBaseTileSize()
	{
		return computeTotalMapWidthPixelsBaseHexSize();
	}

	/**
	 * Used for when the gridsize is actual sized at base hex size (300)
	 */
	public double computeTotalMapWidthPixelsBaseHexSize()
	{
		// Same formulas as the pixel version with a fixed tile size of 300, which is exactly the
		// map size in model units; cached in totalMapWidthBase after the first call.
		if(totalMapWidthBase == 0)
		{
			if(mapData.getTileOrientation() == HexOrientation.COLUMNS)
			{
				// Example: 100 columns give 100*300*0.75+75 = 22575 model units.
				totalMapWidthBase = mapData.getTerrain(viewLevel).length*300.0*3.0/4.0 + 75.0;
			}
			else if(mapData.getTileOrientation() == HexOrientation.ROWS)
			{
				totalMapWidthBase = mapData.getTerrain(viewLevel).length*300.0 + 150.0;
			}
			else //Square
			{
				totalMapWidthBase = mapData.getTerrain(viewLevel).length*300.0;
			}
		}


		return totalMapWidthBase;
	}

	/**
	 * Used for when the gridsize is actual sized at base hex size (300)
	 */
	public double computeTotalMapHeightPixelsBaseTileSize()
	{
		return computeTotalMapHeightPixelsBaseHexSize();
	}

	/**
	 * Used for when the gridsize is actual sized at base hex size (300)
	 */
	public double computeTotalMapHeightPixelsBaseHexSize()
	{
		if(totalMapHeightBase == 0)
		{
			if(mapData.getTileOrientation() == HexOrientation.COLUMNS)
			{
				totalMapHeightBase = mapData.getTerrain(viewLevel)[0].length*300.0 + 150.0;
			}
			else if(mapData.getTileOrientation() == HexOrientation.ROWS)
			{
				totalMapHeightBase = mapData.getTerrain(viewLevel)[0].length*300.0*3.0/4.0 + 75.0;
			}
			else //Square
			{
				totalMapHeightBase = mapData.getTerrain(viewLevel)[0].length*300.0;
			}
		}


		return totalMapHeightBase;
	}

	/**
	 * Area to export, in map pixels at the current tile size. With no selection, or fewer than two
	 * selection points, it is the whole map starting at (0,0).
	 */
	public Rectangle getSnapShotArea(boolean selectingarea)
	{
		//Draw the snap shot maximum size
		int w = (int) computeTotalMapWidthPixelsCurrentTileSize();
		int h = (int) computeTotalMapHeightPixelsCurrentTileSize();
		Rectangle rect = new Rectangle(0,0,w,h);
		if(selectingarea)
		{
			// The selection points are model coordinates; their bounding box is converted with
			// zero scroll offsets so the result is in absolute map pixels. Example with tile size
			// 60: corners (300,600) and (900,1200) become the rectangle x 60, y 120, 120 by 120.
			if(selectPts.size() > 1)
			{
				double minx = Double.MAX_VALUE;
				double miny = Double.MAX_VALUE;
				double maxx = -Double.MAX_VALUE;
				double maxy = -Double.MAX_VALUE;
				for(Point2D pt:selectPts)
				{
					if(pt.getX() > maxx) maxx = pt.getX();
					if(pt.getX() < minx) minx = pt.getX();
					if(pt.getY() > maxy) maxy = pt.getY();
					if(pt.getY() < miny) miny = pt.getY();
				}
				Point2D startpt = getScreenCoordsFromModelCoords(minx, miny, 0,0, mapData.getTileWidth(),mapData.getTileHeight());
				Point2D endpt = getScreenCoordsFromModelCoords(maxx, maxy, 0,0, mapData.getTileWidth(),mapData.getTileHeight());
				w = (int) Math.abs(endpt.getX()-startpt.getX());
				h = (int)Math.abs(endpt.getY()-startpt.getY());
				rect = new Rectangle(startpt.getX(),startpt.getY(),w,h);
			}
		}
		return rect;
	}


	/**
	 * Renders the rectangle in 2000 by 2000 pixel frames on snapShotCanvas and stitches them into
	 * one ARGB image. Example: a width of 4500 gives 4500/2000 = 2.25, truncated to 2, plus 1 for
	 * the remainder, so 3 frames across.
	 */
	public BufferedImage getSnapShotMapAsImage(Rectangle rect)
	{
		//Loop through the rectangle taking 2000x2000 images
		int framesW = (int)((rect.getWidth()/2000) + ((rect.getWidth()%2000!=0)?1:0));
		int framesH = (int)((rect.getHeight()/2000) + ((rect.getHeight()%2000!=0)?1:0));

		// The snapshot canvas is fixed at 2000 square; since it is built full it has no size
		// listeners, so this resize does not trigger a draw.
		snapShotCanvas.setWidth(2000);
		snapShotCanvas.setHeight(2000);

		// The output is sized to the rectangle; parts of the last frames that fall beyond it are
		// clipped by drawImage.
		BufferedImage overallbi = new BufferedImage( (int)rect.getWidth(),
				                          (int)rect.getHeight(),
				                          BufferedImage.TYPE_INT_ARGB);

		for(int i=0;i<framesW;i++)
		{
			for(int j=0;j<framesH;j++)
			{
				snapShotCanvas.getGraphicsContext2D().clearRect(0,0,2000,2000);

				// The frame's top-left pixel is passed as the scroll offset, so each pass paints a
				// different window of the map; selection overlays are turned off for export.
				snapShotCanvas.draw(-1,-1, (i*2000)+rect.getX(),(j*2000)+rect.getY(),snapShotCanvas.getGraphicsContext2D(),false);

				SnapshotParameters ssparams = new SnapshotParameters();
				WritableImage wi = new WritableImage((int)snapShotCanvas.getWidth(), ((int)snapShotCanvas.getHeight()));
				snapShotCanvas.snapshot(ssparams, wi);

				BufferedImage bi = SwingFXUtils.fromFXImage(wi, null);
				// Each frame is copied to its offset in the overall image, frames ordered column
				// by column.
				overallbi.getGraphics().drawImage(bi, (i * 2000), ((j*2000)), null);

			}
		}



		return overallbi;
	}


	public void draw()
	{
		draw (-1,-1);
	}

	public void draw(int hexx, int hexy)
	{
		canvas.draw(hexx,hexy);
	}


	/**
	 * The model point for (i,j) tile coordinate.
	 * Note that this is not the modelpoint for the center (unless rounded) you get when clicking
	 * on any part of the tile @see getSnapFeatureModelPt()
	 */
	public Pair<Double,Double> getModelPtFromTerrain(double i, double j)
	{
		return mapData.getModelPtFromTerrain((int)i, (int)j);
	}


	/**
	 *  Returns coordinates for when using snap to hex.
	 *  Uses the center of the hex for the coordinates.
	 *
	 *  @param x The x coordinate, model or screen depending on ismodelpt.
	 *  @param y The y coordinate, model or screen depending on ismodelpt.
	 *  @param ismodelpt If true, x,y is a model point.  If false, x,y is screen and will be converted.
	 */
	public Point2D getSnapFeatureModelPt(double x, double y, boolean ismodelpt)
	{
		// ismodelpt picks the conversion used to find the tile: model points through the map data,
		// screen points through the scroll bars.
		Point2D coords;
		if(ismodelpt) {
			PointInt pair = getTerrainFromModelPt(x, y);
			coords = new Point2D(pair.getX(), pair.getY());
		} else {
			coords = getTerrainFromScenePt(x, y);
		}

		// Returns the tile's center in model units. Example for COLUMNS, tile (3,2): x = 3*225+150
		// = 825, and since column 3 is odd the y center moves down half a tile, y = 600+300 = 900.
		if(getMapData().getTileOrientation() == HexOrientation.COLUMNS)
		{
			x = (coords.getX()*300*3f/4 + 150);
			y = (coords.getY()*300 + ((coords.getX()%2 == 1)?300:150));
		}
		else if(getMapData().getTileOrientation() == HexOrientation.ROWS)
		{
			y = coords.getY()*300*3f/4 + 150;
			x = coords.getX()*300 + ((coords.getY()%2 == 1)?300:150);

		}
		else if(getMapData().getTileOrientation() == HexOrientation.SQUARE)
		{
			//Round to the nearest 75 model units
			Point2D apt = ismodelpt ? new Point2D(x, y) : getModelCoordsFromScreenPt(x,y);
			// Square tiles snap to the nearest multiple of 75 model units instead: 110 becomes
			// (147/75)*75 = 75 and 113 becomes (150/75)*75 = 150. The cast truncates toward zero,
			// so negative values round differently.
			x=  (int)(apt.getX()+37)/75 * 75;
			y=  (int)(apt.getY()+37)/75 * 75;
		}

		return new Point2D(x, y);
	}

	/**
	 * Returns the distance in hexes between two offset tile coordinates.
	 */
	public static int calculateHexDistance(final Point2D p1, final Point2D p2) {
		// Convert offset coordinates to axial coordinates
		int ax = (int) p1.getX() - floor2((int) p1.getY());
		// Offset coordinates are converted to the two axial axes using floor and ceiling of half
		// the row. Example: (0,0) gives (0,0) and (1,2) gives (1-1, 1+1) = (0,2).
		int ay = (int) p1.getX() + ceil2((int) p1.getY());

		int bx = (int) p2.getX() - floor2((int) p2.getY());
		int by = (int) p2.getX() + ceil2((int) p2.getY());

		// With the axial deltas, a move where both grow in the same direction is diagonal and
		// costs the larger delta; otherwise the steps add. Example: (0,0) to (3,0) gives deltas 3
		// and 3, distance 3; (0,0) to (1,2) gives 0 and 2, distance 2.
		int dx = bx - ax;
		int dy = by - ay;

		if ((dx < 0 && dy < 0) || (dx > 0 && dy > 0))
			return Math.max(Math.abs(dx), Math.abs(dy));
		else
			return Math.abs(dx) + Math.abs(dy);
	}

	/**
	 * Floor of x/2 for negative values too, where Java's division truncates toward zero: -3 gives
	 * (-4)/2 = -2.
	 */
	private static int floor2(final int x) {
		return x >= 0 ? x >> 1 : (x - 1) / 2;
	}

	/**
	 * Ceiling of x/2: 3 gives 4>>1 = 2 and -3 gives -3/2 = -1.
	 */
	private static int ceil2(final int x) {
		return x >= 0 ? (x + 1) >> 1 : x / 2;
	}


	/**
	 * Get distance measured in Tiles(Hexes) between two terrain points.
	 */
	public int getTileDistanceFromTerrainPoints(final Point2D measurePt1, final Point2D measurePt2)
	{
		//default should be the square value
		int result = (int)(Math.abs(measurePt2.getX()-measurePt1.getX()) + Math.abs(measurePt2.getY()-measurePt1.getY()));

		// Square maps keep the Manhattan sum computed above; hex maps replace it with the hex
		// distance.
		if(getMapData().getTileOrientation() == HexOrientation.ROWS)
		{
			result = calculateHexDistance(measurePt1, measurePt2);
		}
		else if(getMapData().getTileOrientation() == HexOrientation.COLUMNS)
		{
			// Simplify by swapping X and Y.
			final Point2D tempPt1 = new Point2D(measurePt1.getY(), measurePt1.getX());
			// calculateHexDistance is written for offset rows, so for column hexes the axes are
			// swapped first and the same formula applies.
			final Point2D tempPt2 = new Point2D(measurePt2.getY(), measurePt2.getX());

			result = calculateHexDistance(tempPt1, tempPt2);
		}

		return result;
	}

	/**
	 * Get the Terrain coordinate from a scene pt.
	 *
	 * @param x The x coordinate of the pt
	 * @param y The y coordinate of the pt
	 * @return the Terrain coordinate ones (X and Y)
	 */
	public Point2D getTerrainFromScenePt(final double x, final double y)
	{
		// Square case: scene pixels divided by tile size plus the scroll value in tiles. Example
		// tile width 50, x 120, scroll 600: 2.4 + 2 = 4.4, truncated to column 4.
		if(mapData.getTileOrientation() == HexOrientation.SQUARE)
		{
			int i = (int) ((x / mapData.getTileWidth()) + hScrollBar.getValue()/300);
			int j = (int) ((y / mapData.getTileHeight()) + vScrollBar.getValue()/300);
			return new Point2D(i, j);
		}
		else if(mapData.getTileOrientation() == HexOrientation.COLUMNS)
		{
			// Column hexes: the scroll value is first turned into pixels, then the column comes
			// from bands three quarters of a tile wide; the slanted hex edges are not tested, so a
			// point near one falls in the band it lies in.
			int i = (int) ((x + ((hScrollBar.getValue() * mapData.getTileWidth()) / 300)) / (mapData.getTileWidth() * 3.0 / 4.0));

			// Odd columns are drawn half a tile lower, so half a tile is taken off y before
			// dividing by the tile height.
			int j = (int) (((i % 2 == 0 ? y : (y - mapData.getTileHeight() / 2.0))
					+ ((vScrollBar.getValue() * mapData.getTileHeight()) / 300)) / mapData.getTileHeight());

			return new Point2D(i,j);
		}
		else //Rows
		{
			// Row hexes mirror the column case: rows come from bands three quarters of a tile tall
			// and odd rows lose half a tile of x first.
			int j = (int) ((y + ((vScrollBar.getValue() * mapData.getTileHeight()) / 300)) / (mapData.getTileHeight() * 3.0 / 4.0));
			int i = (int) (((j % 2 == 0 ? x :
					(x - mapData.getTileWidth() / 2.0)) + ((hScrollBar.getValue() * mapData.getTileWidth()) / 300)) / mapData.getTileWidth());

			return new Point2D(i, j);
		}
	}

	public PointInt getTerrainFromModelPt(double x, double y) {
		return mapData.getTerrainFromModelPt(x, y);
	}

	public Point2D getModelCoordsFromScreenPt(final double x, final double y)
	{
		// Pixels scale to model units by 300 over the tile size, then the scroll value, already in
		// model units, is added. Example tile width 60, x 90 and scroll 3000: 450 + 3000 = 3450.
		return new Point2D(((x / mapData.getTileWidth()) * 300) + hScrollBar.getValue(), ((y / mapData.getTileHeight()) * 300) + vScrollBar.getValue());
	}

	/**
	 * Get screen coordiantes from model coordinates. Based on canvas size and scrollbar states.
	 */
	public Point2D getScreenCoordsFromModelCoords(final double x, final double y)
	{
		// The pixel offset is the scroll fraction value/max applied to the scrollable pixel range,
		// the same formula ResizableCanvas.draw uses, so converted points land on the drawn
		// content.
		double offseth = (hScrollBar.getValue()/hScrollBar.getMax())*(computeTotalMapWidthPixelsCurrentTileSize()-canvas.getWidth());
		double offsetv = (vScrollBar.getValue()/vScrollBar.getMax())*(computeTotalMapHeightPixelsCurrentTileSize()-canvas.getHeight());
		return getScreenCoordsFromModelCoords(x,y, offseth, offsetv, mapData.getTileWidth(), mapData.getTileHeight());
	}

	/**
	 * Get the screen coords based on scrollbar offsets and tile size, does not use canvas size.
	 *
	 * @param x model x
	 * @param y model y
	 * @param scrollbarh scrollbarh in pixels
	 * @param scrollbarv scrollbarv in pixels
	 * @param hexw width in pixels of hex or tile
	 * @param hexh height in pixels of hex or tile
	 * @return the screen point
	 */
	public static Point2D getScreenCoordsFromModelCoords(final double x, final double y , double scrollbarh, double scrollbarv, double hexw, double hexh)
	{
		// Model units scale to pixels by the tile size over 300 before the pixel offset is taken
		// away. Example model x 450, tile width 60, offset 40: 90 - 40 = 50.
		return new Point2D((x * hexw/300.0) - scrollbarh, (y * hexh/300.0) - scrollbarv);
	}

	/**
	 * Returns true if one of the object's semicolon separated tags matches one of the given tags.
	 * A "year:N" tag matches object tags of the form "years:start/end" (more ranges may follow, separated by ':')
	 * when N lies within one of the ranges.
	 */
	private boolean doesObjectMatchTags(String objectTags, String[] tagArray)
	{
		// Both sides are trimmed and lower-cased, so matching ignores case and spaces around tags.
		// The first query tag that matches any object tag returns true.
		for(String s : tagArray)
		{
			s = s.trim().toLowerCase();
			for(String t : objectTags.split(";"))
			{
				String featuretag = t.trim().toLowerCase();
				if(s.startsWith("year:"))
				{
					// An unparsable year falls back to 0, so "year:abc" behaves as a query for
					// year 0.
					int yr = 0;
					try
					{
						yr = Integer.parseInt(s.substring(5));
					}
					catch(NumberFormatException e) {}
					// Example: query "year:1200" against object tag "years:1100/1150:1190/1250"
					// splits into ranges 1100 to 1150 and 1190 to 1250; the second holds 1200, so
					// the object matches.
					if(featuretag.startsWith("years:"))
					{
						String[] yearranges = featuretag.split(":");
						for(int i = 1; i < yearranges.length; i++)
						{
							String[] years = yearranges[i].split("/");
							int start = 0;
							try
							{
								start = Integer.parseInt(years[0]);
							}
							catch(NumberFormatException e) {}
							int end = 0;
							// A range with no "/end" keeps end at 0, so it matches only years from
							// start up to 0.
							if(years.length > 1)
							{
								try
								{
									end = Integer.parseInt(years[1]);
								}
								catch(NumberFormatException e) {}
							}
							// Both ends are inclusive.
							if(yr >= start && yr <= end)
							{
								return true;
							}
						}
					}
				}
				else if(featuretag.equals(s))
				{
					// Plain tags must be equal after trimming and lower-casing; a partial match is
					// not enough.
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Canvas that paints the map; it can reach MapUI's fields directly as an inner class, so it
	 * shares the scroll bars, map data, view level, selection and filters with the outer view.
	 */
	public class ResizableCanvas extends Canvas
	{
		/**
		 * Full canvases (overview and snapshot) have no size listeners, so they can be resized
		 * inside a paint without starting another paint.
		 */
		final boolean isFull;
		final boolean isShowCurrentArea;
		/**
		 * Set for the overview: draw paints the whole map at a tiny tile size, snapshots it and
		 * returns early, skipping the normal layered paint.
		 */
		final boolean expedite;

		/**
		 * Scale of the last overview snapshot, kept so drawOverviewBox can size the window box in
		 * the same proportion.
		 */
		double scaleOverview;

		/**
		 * Expedited paints redraw the map content only while this is true and clear it afterwards,
		 * so the overview keeps showing the old content until something sets it back to true.
		 */
		public boolean isDirty = true;

		public ResizableCanvas(boolean isfull, boolean expedite, boolean isshowcurrentarea)
		{
			isFull = isfull;
			this.expedite = expedite;
			isShowCurrentArea = isshowcurrentarea;
			// The listeners fire on every width or height change, including those caused by the
			// binding to the pane size.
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
			// Ranges are recomputed before the paint because draw divides by the scroll maxima.
			recalculateVerticalScrollBar();
			recalculateHorizontalScrollBar();

			draw();
		}


		/**
		 * set maximum and increments of horizontal ScrollBar
		 */
		public void recalculateHorizontalScrollBar()
		{
			// The range is the map width minus the window width, both in model units. Example:
			// 22575 model units wide, canvas 800 pixels, tile 40: the window spans 800*300/40 =
			// 6000, so max is 16575.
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
			// Vertical counterpart; the unit increment is a quarter of the canvas height and the
			// block increment is the window height expressed in model units.
			vScrollBar.setMax(
					computeTotalMapHeightPixelsBaseTileSize()
							-(getHeight()*300.0/mapData.getTileHeight()));

			// A quarter of the canvas height in pixels, used as a step in scroll units, which are
			// model units.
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
			// Converts scroll positions to pixel offsets. Example: value 8000 of max 16000, map
			// 4000 pixels wide, canvas 800: 0.5*(4000-800) = 1600 pixels.
			double offseth = (hScrollBar.getValue() /hScrollBar.getMax()) * (computeTotalMapWidthPixelsCurrentTileSize() - getWidth());
			double offsetv = (vScrollBar.getValue() /vScrollBar.getMax()) * (computeTotalMapHeightPixelsCurrentTileSize() - getHeight());

			draw(hexx, hexy, offseth, offsetv);
		}

        public void draw(int hexx, int hexy, double offseth, double offsetv)
		{
			// Paints on this canvas's own context, with selection overlays drawn.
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
			// Any ConcurrentModificationException raised while the map collections change under
			// the loops abandons the rest of this paint and prints a message; the next paint
			// starts over.
			try
			{
				long drawStartTime = System.nanoTime();
				// The font is restored before each normal return because features, labels and the
				// map key change it.
				Font beginningfont = gc.getFont();
				double hexHeight = mapData.getTileHeight();
				double hexWidth = mapData.getTileWidth();
				MapLayer waterTerrainLayer = mapData.getMapLayer("Terrain Water");
				MapLayer landTerrainLayer = mapData.getMapLayer("Terrain Land");
				// Layer visibility defaults to true when the map has no terrain layer of that
				// name.
				boolean isWaterTerrainLayerVisible = true;
				if (waterTerrainLayer != null) {
					isWaterTerrainLayerVisible = waterTerrainLayer.isVisible();
				}
				boolean isLandTerrainLayerVisible = true;
				if (landTerrainLayer != null) {
					isLandTerrainLayerVisible = landTerrainLayer.isVisible();
				}
				// Visible area in model units, used to skip features, labels and shapes that
				// cannot appear.
				Rectangle windowbounds = getWindowOffsetBounds(offseth, offsetv, hexHeight, hexWidth);
				double wpt75 = mapData.getTileWidth() * 0.75;
				double hpt75 = mapData.getTileHeight() * 0.75;

				StringBuilder drawTimeDetailed = new StringBuilder("drawCanvas Times Setup:"+(System.nanoTime()-drawStartTime)/1000);

				// Overview path: offsets are zeroed because the whole map is painted from its
				// origin.
				if (expedite)
				{
				    offseth = 0;
				    offsetv = 0;

					ViewLevel vl = getViewLevel();
					int greenboxfactor = 1; //Factor of each view compared to selected view
					// A level with more than 500*500 tiles is swapped for its parent level when
					// that exists, up to three steps; greenboxfactor gathers the level factors so
					// the window box can be scaled back. Example: a 600 by 600 PROVINCE grid with
					// a KINGDOM grid is drawn from KINGDOM and the factor becomes the province
					// factor.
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

					// Tile height is chosen so the map is about 200 pixels tall, at least 1 pixel.
					// Example: 100 rows give 2 pixels, while 400 rows would give 0.5 and are
					// raised to 1.
					hexHeight = Math.max(1,200.0/mapData.getTerrain(vl)[0].length);
					// Width keeps the map's tile aspect ratio.
					hexWidth = hexHeight * mapData.getTileWidth() / mapData.getTileHeight();

					// The overview canvas resizes to the whole map at this tiny tile size; being
					// full, it has no listener that would start another paint.
					setWidth(computeTotalMapWidthPixels(hexWidth, vl));
					setHeight(computeTotalMapHeightPixels(hexHeight, vl));

					// The costly map paint runs only when marked dirty; otherwise the existing
					// canvas content is snapshotted again.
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

						// These stay empty in this path, so the layer walk paints only extra
						// terrain and shapes, never features or labels.
						Map<String, List<Feature>> featuresByLayer = new HashMap<>();
						Map<String, List<MapLabel>> labelsByLayer = new HashMap<>();

						WLogger.addLogText("expediting setup done:" + (System.nanoTime() - afterGreenBoxTime)/1000, true);
						long postSetupTime = System.nanoTime();

						// Layers are painted from the last index down to 0, so index 0 ends up on
						// top.
						int layercount = mapData.getMapLayers().size()-1;

						// The whole grid is used as range, since the overview shows everything.
						Map<String, Integer> terrainstartandendmap = new HashMap<>();

						terrainstartandendmap.put("xstart", 0);
						terrainstartandendmap.put("xend", mapData.getTerrain(vl).length);
						terrainstartandendmap.put("ystart", 0);
						terrainstartandendmap.put("yend", mapData.getTerrain(vl)[0].length);

						//Draw features and shapes below the water terrain
						if (vl == ViewLevel.BATTLEMAT || vl == ViewLevel.SETTLEMENT)
						{
                            // Layers below the water terrain are painted first, one per call,
                            // stopping at the "Terrain Water" layer; each call returns the next
                            // lower index.
                            while (layercount >= 0 && mapData.getMapLayer("Terrain Water") != null
                                    && !"Terrain Water".equals(mapData.getMapLayers().get(layercount).getName()))
                                layercount = drawFeaturesLabelsShapesByLayers(terrainstartandendmap, offseth, offsetv, gc, hexHeight, hexWidth, windowbounds, featuresByLayer, new TreeMap<>(),
									labelsByLayer, shapesByLayer, layercount, "Terrain Water", vl, wpt75, hpt75, true, drawTimeDetailed);
						}
						WLogger.addLogText("expediting first draw features/shapes/labels:" + (System.nanoTime()-postSetupTime)/1000, true);

                        long postFirstTime = System.nanoTime();

						//Draw Terrain Water
						if (isWaterTerrainLayerVisible)
						{
							// Water tiles are painted as flat rectangles, one per tile, in their
							// background colors.
							drawTerrainExpress(vl, gc, hexHeight, hexWidth,true,false,null);
						}

						WLogger.addLogText("expediting water:" + (System.nanoTime()-postFirstTime)/1000, true);

						long postWaterTime = System.nanoTime();

						//Draw Features and shapes in between
						if (vl == ViewLevel.BATTLEMAT || vl == ViewLevel.SETTLEMENT)
						{
							// Layers between water and land terrain, stopping at the "Terrain
							// Land" layer.
							while (layercount >= 0 && mapData.getMapLayer("Terrain Land") != null
									&& !"Terrain Land".equals(mapData.getMapLayers().get(layercount).getName()))
								layercount = drawFeaturesLabelsShapesByLayers(terrainstartandendmap, offseth, offsetv, gc, hexHeight, hexWidth, windowbounds, featuresByLayer, new TreeMap<>(),
									labelsByLayer, shapesByLayer, layercount, "Terrain Land", vl, wpt75, hpt75, true, drawTimeDetailed);
						}

						WLogger.addLogText("expediting after water:" + (System.nanoTime()-postWaterTime)/1000, true);

						long postAfterWaterTime = System.nanoTime();

						//Draw Terrain Land
						if (isLandTerrainLayerVisible)
						{
							// Land tiles are painted after the water tiles and the layers between
							// them, so land covers both.
							drawTerrainExpress(vl, gc, hexHeight, hexWidth,false,true,null);
						}

						WLogger.addLogText("expediting land:" + (System.nanoTime()-postAfterWaterTime)/1000, true);

						long postLandTime = System.nanoTime();

						//Draw Features and shapes on all remaining layers
						if (vl == ViewLevel.BATTLEMAT || vl == ViewLevel.SETTLEMENT)
						{
							// The name passed matches no layer, so the loop runs down to index 0.
							while (layercount >= 0)
								layercount = drawFeaturesLabelsShapesByLayers(terrainstartandendmap, offseth, offsetv, gc, hexHeight, hexWidth, windowbounds, featuresByLayer, new TreeMap<>(),
									labelsByLayer, shapesByLayer, layercount, "All remaining layers - this string shouldn't match", vl, wpt75, hpt75, true, drawTimeDetailed);
						}

						WLogger.addLogText("expediting after land:" + (System.nanoTime()-postLandTime)/1000, true);
						// The GM-only pass that follows runs only while GM-only content is hidden:
						// it repaints every tile and fills the hidden GM-only ones light gray.
						long postAfterLandTime = System.nanoTime();

						//Draw gmOnly terrain
						if (!mapData.getShow().isGMOnly())
							drawTerrainExpress(vl, gc, hexHeight, hexWidth,true,true,Color.LIGHTGRAY);


						WLogger.addLogText("expediting after gmonly:" + (System.nanoTime()-postAfterLandTime)/1000, true);
					}
					// Cleared even when nothing was repainted, so later overview paints reuse the
					// content until something marks it dirty again.
					isDirty = false;

					// Offsets are 0 here, so the mask is placed at the map origin.
					if ((mapData.getMapProjection() == MapProjection.ICOSAHEDRAL))
					{
						paintIcosahedralMask(gc, mapData, offseth / greenboxfactor, offsetv / greenboxfactor, hexWidth, hexHeight, vl);
					}

					SnapshotParameters parameter = new SnapshotParameters();

					// The snapshot fits within 300 by 200 pixels keeping the map's aspect ratio.
					// Example: a 600 by 300 map first gives w = 600*200/300 = 400, which is over
					// 300, so h becomes 300*300/600 = 150 and w 300.
					double w = (computeTotalMapWidthPixels(hexWidth, vl)*200 /computeTotalMapHeightPixels(hexHeight,vl));
					double h = 200;
					if(w > 300)
					{
						h = (computeTotalMapHeightPixels(hexHeight,vl)*300 /computeTotalMapWidthPixels(hexWidth, vl));
						w = 300;
					}
					overviewImageOrig = new WritableImage((int)w,
							(int)h);

					// The smaller ratio makes the whole canvas fit the image.
					scaleOverview = Math.min(w / getWidth(),
							h / getHeight());
					parameter.setTransform(new Scale(scaleOverview, scaleOverview));
					snapshot(parameter, overviewImageOrig);

					// SwingFXUtils fills this preallocated ARGB buffer, so the window box can then
					// be painted on it with AWT calls.
					overviewImage = new BufferedImage((int)overviewImageOrig.getWidth(), (int)overviewImageOrig.getHeight(),BufferedImage.TYPE_INT_ARGB);
					SwingFXUtils.fromFXImage(overviewImageOrig, overviewImage);

					// The window box is measured at the selected level, so the drawn level's tile
					// size is divided back by the factor gathered above.
					double greenboxhexh = hexHeight/greenboxfactor;
					double greenboxhexw = hexWidth/greenboxfactor;

					// The arguments land in the (height, width) parameters in that order.
					drawOverviewBox(greenboxhexh, greenboxhexw);

					gc.setFont(beginningfont);
					return;
				}

				// With a trace image the whole canvas is repainted, because redrawing one tile
				// would leave the image under it stale.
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
					// A paint for one tile keeps the rest of the canvas and only redraws the area
					// around that tile.
					gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
				}

				//Organize features by layer
				Map<String, List<Feature>> featuresByLayer = new HashMap<>();
				// Features on layers whose name contains "y-order" are kept sorted by model y so
				// lower features paint later and over higher ones; other features keep list order
				// per layer.
				TreeMap<String, TreeMap<Double, Feature>> yOrderedFeatures = new TreeMap<>();
				for(Feature f : mapData.getFeatures())
				{
					if(f == null || f.getLocation(viewLevel) == null || f.getMapLayer() == null) continue;
					// Features with no location at this level or no layer were skipped just above,
					// so the getters here have values.
					if(f.getMapLayer().getName().toLowerCase().contains("y-order"))
					{
						TreeMap<Double,Feature> featureMap = yOrderedFeatures.get(f.getMapLayer().getName());
						if(featureMap == null)
						{
							featureMap = new TreeMap<>();
							yOrderedFeatures.put(f.getMapLayer().getName(), featureMap);
						}
						double yKey = f.getLocation(viewLevel).getY();
						// Equal y values get the next larger double so no feature replaces another
						// in the map. Example: two features at 450.0 become keys 450.0 and
						// 450.00000000000006.
						while(featureMap.containsKey(yKey))
						{
							yKey = Math.nextUp(yKey);
						}
						featureMap.put(yKey, f);
					}
					else
					{
						// Layers are matched by name, so two layers with the same name share one
						// list.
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
				// Labels are grouped by layer name like features, without a null check on the
				// layer.
				for(MapLabel ml : mapData.getMapLabels())
				{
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
				// Shapes without a layer are left out of the paint.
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
					// The trace's top-left and size are in tiles; they become pixels through the
					// tile size and are drawn under everything else.
					double x = mapData.getTrace().getTopLeftX()*mapData.getTileWidth();
					double y = mapData.getTrace().getTopLeftY()*mapData.getTileHeight();
					double w = mapData.getTileWidth() * mapData.getTrace().getWidth();
					double h = mapData.getTileHeight() * mapData.getTrace().getHeight();

					// For hexes, one axis advances three quarters of a tile per step, so that axis
					// is scaled by 0.75.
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

					gc.drawImage(mapData.getTrace().getImage(), x-offseth, y-offsetv,w,h);
				}

				//calculate Hidden Terrain Icon Coords
				Set<PointInt> hiddenterraincoords = getHiddenTerrainIconCoords();

				//calculate Terrain Draw Start and Ends
				Map<String, Integer> terrainstartandendmap = calculateTerrainDrawStartAndEnds(hexx, hexy, offseth, offsetv, hexHeight, hexWidth);

				// Draw layers from bottom to top: terrain on its own layers, then features, labels and shapes
				for(int mlcount = mapData.getMapLayers().size()-1; mlcount >= 0; mlcount--)
				{
					// The terrain layers paint the terrain grid at their own depth, and every
					// layer, terrain ones included, then gets its own extra terrain, shapes,
					// features, labels and grid.
					MapLayer ml = mapData.getMapLayers().get(mlcount);
					String layerName = ml.getName();

					// Draw Terrain
					if (layerName.equals("Terrain Water"))
					{
						// Water tiles are painted on the water layer, with its opacity times any
						// trace opacity.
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
							// Land tiles are painted twice: first without blur and then with blur
							// set, which passes the map's blur settings to each tile only when
							// those settings have blur turned on.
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

					// The returned index is ignored here because the loop already steps through
					// every layer.
					drawFeaturesLabelsShapesByLayers(terrainstartandendmap, offseth, offsetv, gc, hexHeight, hexWidth, windowbounds,
							featuresByLayer, yOrderedFeatures, labelsByLayer, shapesByLayer, mlcount, layerName, viewLevel, wpt75, hpt75,	false, drawTimeDetailed);
				}
				// Layer opacities were applied as the global alpha, so it is reset before
				// overlays.
				gc.setGlobalAlpha(1);

				WLogger.addLogText("drawCanvas drawFSLByLayers All Remaining:" + (System.nanoTime()-time)/1000, true);
				time = System.nanoTime();

				{
					//Show Notes
					if (mapData.getShow().isNotes())
					{
						// Note squares are one sixth of a tile wide; for example 10 pixels at a
						// tile width of 60.
						double notesize = hexWidth / 6.0;
						for (Note n : mapData.getNotes())
						{
							// A note is skipped when it is not shown at the current level, or when
							// its parent is GM-only while GM-only content is hidden, or sits on a
							// hidden layer.
							if ((viewLevel == ViewLevel.WORLD    && !n.isWorld()) ||
							    (viewLevel == ViewLevel.CONTINENT && !n.isContinent()) ||
							    (viewLevel == ViewLevel.KINGDOM   && !n.isKingdom()) ||
							    (viewLevel == ViewLevel.PROVINCE  && !n.isProvince()) ||
							    (n.getParent() != null &&
							     ((n.getParent().isGmOnly() && !mapData.getShow().isGMOnly()) ||
								 (n.getParent().getMapLayer() != null && !n.getParent().getMapLayer().isVisible()))
							    )
							   ) continue;

							// Notes without a position at this level are not drawn.
							Point2D notePt = n.getLocation(viewLevel);
							if (notePt != null &&
								(noteFilter == null || noteFilter.equals("") ||
								n.getTitle().toLowerCase().contains(noteFilter))) //Filter by note text
							{
								Point2D pt = getScreenCoordsFromModelCoords(notePt.getX(), notePt.getY(), offseth, offsetv, hexWidth, hexHeight);
								if (pt.getX() + notesize < 0 ||
										pt.getY() + notesize < 0 ||
										pt.getX() > windowbounds.getWidth() ||
										pt.getY() > windowbounds.getHeight())
								{

								} else //Draw only notes inside the window
								{
									// The note color is drawn at half opacity with a
									// half-transparent gray outline, centered on the point.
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


					// Hover is drawn before the selection, so a selected object under the cursor
					// gets both overlays.
					if (hoverObject != null)
					{
						drawSelectionOrHover(new Color(1, 1, 0, 0.3), hoverObject, offseth, offsetv, gc, hexHeight, hexWidth);
					}
					// Selection overlays are left out of exports, which pass drawselection false.
					if (currentObjects.size() > 0 && drawselection)
					{
						for (MapObject mo : currentObjects)
						{
							drawSelectionOrHover(new Color(1, 1, 0, 0.5), mo, offseth, offsetv, gc, hexHeight, hexWidth);
						}
					}

					// While GM-only content is hidden, GM-only tiles are painted again on top of
					// everything painted so far, with LIGHTGRAY passed as their color.
					if (!mapData.getShow().isGMOnly())
						drawTerrain(
								terrainstartandendmap, gc, offseth, offsetv, hexHeight, hexWidth, true, false, false,
								true, null, true, getViewLevel(), false);


					// The mask uses the real tile size, unlike the overview, which passes its
					// reduced one.
					if ((mapData.getMapProjection() == MapProjection.ICOSAHEDRAL))
					{
						paintIcosahedralMask(gc, mapData, offseth, offsetv, mapData.getTileWidth(), mapData.getTileHeight(), viewLevel);
					}
				}
				WLogger.addLogText("drawCanvas mask time:" + (System.nanoTime()-time)/1000, true);

				//Show tooltip
				if (toolTipText != null)
				{
					// Tooltip text is 10-point Arial on a bisque box; each line counts as 12
					// pixels.
					gc.setFill(Color.BISQUE);
					gc.setStroke(Color.BLACK);
					gc.setFont(Font.font("Arial", FontWeight.NORMAL, FontPosture.REGULAR, 10));
					gc.setTextAlign(TextAlignment.LEFT);

					// The width is measured on the whole string, newlines included, and used as
					// the box width.
					double textw = getFontStringWidth(gc.getFont(), toolTipText.getValue());
					String[] lines = toolTipText.getValue().split("\\n");
					// The box sits above the anchor point. Example with 3 lines at y 100: it spans
					// 65 to 101, and the text starts at 100-24 = 76 so the last line ends at the
					// anchor.
					gc.fillRect(toolTipText.getKey().getX(), toolTipText.getKey().getY() - (lines.length * 12) + 1, textw, (lines.length) * 12);
					gc.setFill(Color.BLACK);
					gc.fillText(toolTipText.getValue(), toolTipText.getKey().getX(), toolTipText.getKey().getY() - (lines.length - 1) * 12);
				}

				//Draw Selection box
				if (selectPts.size() > 1 && drawselection)
				{
					// The selection polygon, in model points, is filled at 25 percent yellow after
					// converting each point with the current offsets.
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
					// Any number of points from two up is filled; two points enclose no area.
					gc.fillPolygon(xs, ys, xs.length);
				}

				gc.setGlobalAlpha(1);  //Reset alpha before drawing the map key

				// The key is painted after selection and tooltip, so it covers them where they
				// overlap.
				drawMapKey(gc, offseth, offsetv, windowbounds);

				gc.setFont(beginningfont);

				// The object being placed is painted last so it shows above the map while it
				// follows the cursor.
				if(placingObject != null)
				{
					Point2D tilecenterpt = null;
					//Features that fill the tile bottom are centered on their tile
					if(placingObject instanceof Feature)
					{
						Feature f = (Feature)placingObject;
						// Features that fill the tile bottom are drawn at the center of the tile
						// under their location rather than at the location itself.
						if(((Feature) placingObject).isFillHexBottom())
						{
							Point2D floc = f.getLocation(viewLevel);
							PointInt tilecoord = mapData.getTerrainFromModelPt(floc.getX(), floc.getY());
							tilecenterpt = calculateTerrainPointXY(tilecoord.getX(), tilecoord.getY(), offseth, offsetv, hexWidth, hexHeight);
							tilecenterpt= tilecenterpt.add(hexWidth/2.0, hexHeight/2.0);
						}

						// The computed tile center is passed to paint; for other features it stays
						// null.
						f.paint(gc, mapData, hexWidth, hexHeight,offseth,offsetv, mapData.getTileOrientation(), viewLevel, mapData.getShow().isGMOnlyGlow(), mapData.getShow().isFeatureLabels(), useAlternateIcons, tilecenterpt);
					}
					if(placingObject instanceof MapLabel)
					{
						((MapLabel) placingObject).paint(gc, mapData, hexWidth, hexHeight, offseth, offsetv, viewLevel, mapData.getTileOrientation(), 
								mapData.getView().getContinentFactor(), mapData.getView().getKingdomFactor(), mapData.getView().getProvinceFactor(), false);
					}
					if(placingObject instanceof MapShape)
					{
						// Drawn like any other shape with an empty image cache and not expedited,
						// so it also gets selection markers when selected.
						drawShape(gc, offseth, offsetv, hexHeight, hexWidth, windowbounds, new HashMap<>(), (MapShape) placingObject, viewLevel, true);
					}

				}


				// With the terrain select tool active, each selected tile gets a line to the
				// measure point and a box showing the tile distance between them.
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

							// Distance is counted in tiles by the orientation-aware method, from
							// the tile's stored grid position to the measure point.
							int distance = getTileDistanceFromTerrainPoints(new Point2D(t.getGridTempX(), t.getGridTempY()), Worldographer.getWorldographer().measurePt);
							Pair<Double, Double> modelPt = getModelPtFromTerrain(Worldographer.getWorldographer().measurePt.getX(), Worldographer.getWorldographer().measurePt.getY());
							Point2D screenPt = getScreenCoordsFromModelCoords(modelPt.getKey(), modelPt.getValue());

							gc.setLineWidth(3);
							Color c = Color.LIGHTGOLDENRODYELLOW;
							gc.strokeLine(terrainScreenPt.getX(), terrainScreenPt.getY(), screenPt.getX(), screenPt.getY());
							gc.setFill(new Color(c.getRed(), c.getGreen(), c.getBlue(), 0.7));
							// The label box is 70 by 26 pixels, sitting mostly above the measure
							// point.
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
				// Timings are in microseconds: nanoseconds divided by 1000.
				drawTimeDetailed.append(" Total:"+(System.nanoTime()-overallstarttime)/1000);
				WLogger.addLogText("drawCanvas total paint time:" + (System.nanoTime()-overallstarttime)/1000, true);
				WLogger.addLogText(drawTimeDetailed.toString(), false);
			}
			catch(ConcurrentModificationException e)
			{
				// Nothing is rethrown, so the partly painted frame stays on screen until the next
				// paint.
				System.err.println("ConcurrentModificationException when drawing.");
			}

		}
		/**
		 * Overlay for one hovered or selected object, chosen by its runtime type; other types draw
		 * nothing.
		 */
		private void drawSelectionOrHover(Color c, Object obj, double offseth,
				double offsetv, GraphicsContext gc, double hexHeight,
				double hexWidth) {
			// A point gets a filled circle of radius 5 pixels in the overlay color.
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
					// From a list only Features are drawn; other elements are ignored.
					if (o instanceof Feature) {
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
				// The label's rotated box comes back in screen points: four corners, then any
				// control points.
				labelscreencontrolpts = selectedml
						.getRotatedBoundingBoxPoints(mapData, hexWidth,
								hexHeight,
								mapData.getView().getContinentFactor(),
								mapData.getView().getKingdomFactor(),
								mapData.getView().getProvinceFactor(), offseth,
								offsetv, getViewLevel(), true);
				//if control points, draw them
				if (selectedml.getLocationAndScaleByViewLevel().get(viewLevel) != null && 
						selectedml.getLocationAndScaleByViewLevel().get(viewLevel).getControlPoint1() != null) {
					// Labels that follow control points get all their points marked and are then
					// outlined by an axis-aligned box around those points.
					drawSelectionControlPoints(gc, labelscreencontrolpts, false);
					
					// Rectangle to Polygon assuming already rotated and need to back into rectangle
					double minX = Double.MAX_VALUE;
					double minY = Double.MAX_VALUE;
					double maxX = -Double.MAX_VALUE;
					double maxY = -Double.MAX_VALUE;
					for (Point2D pt : labelscreencontrolpts) {
						if (pt.getX() < minX) {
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

					// The padded extremes, 5 pixels outside the points, replace the rotated
					// points, so the fill below covers the whole curved label.
					List<Point2D> pts = new ArrayList<>();
					pts.add(new Point2D(minX, minY));
					pts.add(new Point2D(maxX, minY));
					pts.add(new Point2D(maxX, maxY));
					pts.add(new Point2D(minX, maxY));
					labelscreencontrolpts = pts;
				} else {
					// Unconstrained labels get only the rotate handles, the points after the four
					// corners, marked; the corners are filled as the box below.
					drawSelectionControlPoints(gc, labelscreencontrolpts, true);
				}

				// The first four points are filled as a quadrilateral, so the list needs at least
				// four entries.
				if (labelscreencontrolpts != null) {
					gc.setFill(c);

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

		/**
		 * Overlay sized to the feature's icon: a centre dot, corner handles and a rotate handle.
		 */
		private void drawSelectionFeature(Color c, double offseth,
				double offsetv, GraphicsContext gc, double hexHeight,
				double hexWidth, Feature selectedf) {
			Point2D modelpt = selectedf.getLocation(viewLevel);
			if (modelpt != null) {
				Point2D pt = getScreenCoordsFromModelCoords(modelpt.getX(),
						modelpt.getY(), offseth, offsetv, hexWidth, hexHeight);
				gc.setFill(c);
				double scale = selectedf.getScale();
				// A scale of 0 or less means the icon's default size, converted to percent.
				if (scale <= 0) { // -1 uses icon default
					scale = selectedf.getType().getIconSize() * 100;
				}
				// Example: scale 150 with tile width 40 gives a 60 pixel wide box.
				double w = (scale / 100) * hexWidth;
				// A negative height scale reuses the width scale; otherwise the height scale is
				// applied to the tile height.
				double h = (selectedf.getScaleHt() < 0 ? (scale / 100)
						* hexHeight : (selectedf.getScaleHt() / 100)
						* hexHeight);
				drawSelectionControlPoints(gc, selectedf, pt, w, h);
			}
		}
		/**
		 * Paints grid numbers, the square grid and the higher-level outlines, in that order, under
		 * the Grid layer's opacity.
		 */
		private void drawGrid(double offseth, double offsetv,
				GraphicsContext gc, double hexHeight, double hexWidth,
				Map<String, Integer> terrainstartandendmap) {
			// The Grid layer's opacity applies even when this is reached through a differently
			// named layer match.
			gc.setGlobalAlpha(calculateAlpha(mapData.getMapLayer("Grid"), 1));
			// Numbers are painted by drawTerrain with terrain painting off, so only the text is
			// drawn.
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
				drawSquareGrid(gc, offseth, offsetv, hexHeight, hexWidth);
			}

			// Square settings 1 and 9 draw only the square grid, 2 and 10 draw both, and any other
			// value draws only the outlines.
			if (mapData.getShow().isGrid()
					&& mapData.getGrid().getSquare() != 1
					&& mapData.getGrid().getSquare() != 9) {
				drawHigherLevelGrid(gc, offseth, offsetv, hexHeight, hexWidth);
			}
			
		}
		/**
		 * Combined opacity: layer opacity (1 when there is no layer) times the object's own, times
		 * the trace opacity when a trace image is shown below full opacity. Example: 0.8 * 0.5 *
		 * 0.5 = 0.2.
		 */
		private double calculateAlpha(MapLayer layer, double otherObjectAlpha) {
			double alpha = (layer != null)?layer.getOpacity():1.0;
			alpha = alpha*otherObjectAlpha;
			// Everything drawn fades with a translucent trace so the trace image shows through.
			if (mapData.getTrace().getImage() != null
					&& mapData.getTrace().getOpacity() < 1.0){
				alpha *= mapData.getTrace().getOpacity();
			}
			return alpha;
		}
		/**
		 * Paints the layer at index layercount and returns the index one lower, whatever
		 * lastlayername is; the callers' loop conditions decide where to stop. Hidden layers are
		 * skipped but still counted down.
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
			MapLayer currentMapLayer = mapData
					.getMapLayers().get(layercount);
			// The layer's alpha applies to everything painted for it below.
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
								// Extra tiles have no grid index, hence -1, -1; they are painted
								// with their own background color.
								Point2D screenPt = getScreenCoordsFromModelCoords(pt.getX(), pt.getY(), offseth, offsetv, hexWidth, hexHeight);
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
				drawTimeDetailed.append(" ExtraTerrain-"+currentMapLayer.getName()+":" + (System
						.nanoTime() - time) / (1000));
				time = System.nanoTime();
				List<MapShape> layerShapes = shapesByLayer
						.get(currentMapLayer.getName());
				// Expedited paints skip shapes on the WORLD, CONTINENT, KINGDOM and PROVINCE
				// levels.
				if (layerShapes != null && layerShapes.size() > 0 && 
						 (!expedited || (vl != ViewLevel.WORLD && vl != ViewLevel.CONTINENT && vl != ViewLevel.KINGDOM && vl != ViewLevel.PROVINCE)) ) {
					drawShapeHelper(gc, layerShapes, offseth, offsetv,
							hexHeight, hexWidth, vl, windowbounds, expedited);
				}
				drawTimeDetailed.append(" Shapes-"+currentMapLayer.getName()+":" + (System
						.nanoTime() - time) / (1000));
				time = System.nanoTime();
				// Layers named with "y-order" take features from the y-sorted map, painted in
				// ascending y.
				if (currentMapLayer.getName().toLowerCase().contains("y-order")) { // DRAW FEATURES BY Y-ORDER //NOTE: Features are still grouped by Layer _and_ Y-Order within Layer
					
					// A y-order layer with no features has no entry, hence the null check.
					if (yOrderedFeatures.get(currentMapLayer.getName()) != null){
						Collection<Feature> layerFeatures = yOrderedFeatures
								.get(currentMapLayer.getName()).values();
						if (layerFeatures != null && layerFeatures.size() > 0) {
							drawFeatures(gc, offseth, offsetv, hexHeight,
									hexWidth, layerFeatures, windowbounds);
						}
					}
				} else { // DRAW FEATURES BY LAYER
					// Other layers paint features in list order.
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
				// Labels are painted after shapes and features, so they sit on top within their
				// layer.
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
			// One layer is done per call; the next lower index is returned.
			layercount--;
			if (layercount >= 0
					&& mapData.getMapLayers().get(layercount).getName()
							.equals(lastlayername)) {
				return layercount;
			} else {

				return layercount;
			}
		}

		/**
		 * Draws straight grid lines across the whole canvas, shifted with panning, using grid
		 * color and width slot 4.
		 */
		private void drawSquareGrid(GraphicsContext gc, double offseth,
				double offsetv, double hexHeight, double hexWidth) {

			// Slot 4 of the grid width and color arrays belongs to the square grid; slots 0 to 3
			// are used by the outlines.
			gc.setLineWidth(mapData.getGrid().getWidth()[4]);
			Color c = mapData.getGrid().getColor()[4];
			gc.setStroke(new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getOpacity()));

			//Column ("Vertical") Orientation
			if (mapData.getTileOrientation() == HexOrientation.COLUMNS) {
				// Without a custom square width, cells default to the hex column spacing, three
				// quarters of a tile wide and one tile tall, with an x offset of an eighth of a
				// tile.
				double adjx;
				double adjy;
				double offsetx;
				double offsety;

				//adjust to custom square grid
				adjx = (mapData.getGrid().getSquareWidth() > 0) ? mapData
						.getGrid().getSquareWidth() : hexWidth * 3 / 4;
				adjy = (mapData.getGrid().getSquareHeight() > 0) ? mapData
						.getGrid().getSquareHeight() : hexHeight;
				// Custom offsets are used only when a custom square width is set, even for the y
				// offset.
				offsetx = (mapData.getGrid().getSquareWidth() > 0) ? mapData
						.getGrid().getOffsetX() : hexWidth / 8;
				offsety = (mapData.getGrid().getSquareWidth() > 0) ? mapData
						.getGrid().getOffsetY() : 0;

				// adjust for panning
				offsetx -= offseth % adjx;
				// The remainder of the pan offset shifts the lines so they move with the map.
				// Example: cells 30 wide, offset 100: 100 % 30 = 10, so lines move 10 pixels left.
				offsety -= offsetv % adjy;

				// draw vertical lines
				for (double i = 0; i < getWidth(); i += adjx) {
					// Lines start at the shifted position and step every cell until the canvas
					// width is reached.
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
				// Row hexes swap the defaults: full tile width, three quarters of a tile tall, y
				// offset of an eighth of a tile.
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

				// Square tiles default to one cell per tile with no offset.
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
				// Here a negative shift is wrapped back into 0..cell, so the first line never
				// starts left of the canvas.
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

		/**
		 * Draws the window box onto overviewImage, only on canvases built to show the current
		 * area.
		 */
		void drawOverviewBox(double hexHeight, double hexWidth) {

			double factor = 1;
			// The tile sizes are scaled by the snapshot scale so the box matches the shrunken
			// image.
			if (isShowCurrentArea) {
				paintOverviewBox(overviewImage.getGraphics(), hexWidth*scaleOverview
						* factor, hexHeight*scaleOverview  * factor);
			}
		}

		/**
		 * Tiles whose terrain icon should be hidden: one entry for every feature that asks for it
		 * and is shown.
		 */
		private Set<PointInt> getHiddenTerrainIconCoords(){
			Set<PointInt> hiddenterraincoords = new HashSet<>();
			for (Feature f : mapData.getFeatures()) {
				// GM-only features do not hide icons while GM-only content is hidden, since they
				// are not drawn.
				if (f == null || !f.isHideTerrainIcon() || f.isGmOnly() && !mapData.getShow().isGMOnly()){
					continue;
				}
				Point2D pt = f.getLocation(viewLevel);
				if (pt == null) {
					continue;
				}
				// The feature's model point is mapped to its tile; duplicates collapse in the set.
				PointInt coord = getTerrainFromModelPt(pt.getX(), pt.getY());
				hiddenterraincoords.add(coord);
			}
			return hiddenterraincoords;
		}

        /**
         * Draw centered at provided pt the configured Map Key 
         * @param gc
         * @param offseth
         * @param offsetv
         * @param windowbounds
         */
        private void drawMapKey(GraphicsContext gc, double offseth, double offsetv, Rectangle windowbounds) {
            // Paints the key box, title, scale and ordered entries at a grid position given in the
            // key settings.
            gc.setTextAlign(TextAlignment.LEFT);
            // No key settings means no key.
            if(mapData.getMapKeySettings() == null) return;
            
            //Don't draw if height is 0 or 1, allow taller
            int ht = mapData.getMapKeySettings().height;
            // height is the number of entry rows per column; a value of 0 or 1 turns the key off.
            if(ht <= 1) return;
            
            Double posx = mapData.getMapKeySettings().positionx;
            Double posy = mapData.getMapKeySettings().positiony;
            ViewLevel vl = mapData.getMapKeySettings().viewlevel;
            // The key position is held as a tile position and converted to the model point of that
            // tile.
            Pair<Double, Double> mapkeymodelpt = getModelPtFromTerrain(posx, posy); //TODO, currently using posx/posy as grid position for placing labels
            Map<String, WritableImage> imagecache = new HashMap<>();
            
            // The position is stored for the key's own level; this factor converts it to the level
            // being drawn.
            double conversionfactor = MapObject.getConversionFactor(viewLevel, vl,
                    mapData.getView().getContinentFactor(),
                    mapData.getView().getKingdomFactor(), mapData.getView().getProvinceFactor());
            
            //Modify factor by view factor to calculate new mappings from viewing location to current
            double xposition = mapkeymodelpt.getKey() *conversionfactor;
            // The key is laid out in model units from here on, then converted to screen points for
            // each item.
            double yposition = mapkeymodelpt.getValue() *conversionfactor;
            
            //Map keys
            Map<String, MapKeyEntry> entries = mapData.getMapKeySettings().entries;   
            //Sort keys by order number
            Map<Integer, MapKeyEntry> sortedentries = new TreeMap<>();
            
            //Widest label width for the entry font
            double wideststring = 0;
            // The entry font size is the tile height times entryScale percent.
            Font font;
            
            //Get default font for maps
            font = Font.font(mapData.getMapKeySettings().entryFontFace,
                    mapData.getMapKeySettings().entryFontBold?FontWeight.BOLD:FontWeight.NORMAL,
                    mapData.getMapKeySettings().entryFontItalic?FontPosture.ITALIC:FontPosture.REGULAR,
                    mapData.getTileHeight() * mapData.getMapKeySettings().entryScale / 100.0);
            // The font is set on the canvas and on the measuring Text so widths match what is
            // drawn.
            gc.setFont(font);
            
            
            //For measuring text size
            Text texttest = new Text();
            texttest.setFont(font);

            // The widest label is taken over all entries, including those with order 0 or less
            // that are not drawn.
            for(MapKeyEntry mke: entries.values()) {
                texttest.setText(mke.getLabel());
                double w = texttest.getLayoutBounds().getWidth();
                if(w > wideststring) {
                    wideststring = w;
                }
                // Only positive orders are listed; entries sharing an order number replace one
                // another, so only the last one with that order is drawn.
                if(mke.getOrder() > 0) { //Put all positive order entries in sorted list
                    sortedentries.put(mke.getOrder(), mke);
                }
            }
            // Columns are the ceiling of entries over rows. Example: 7 entries with 3 rows give 2
            // plus 1 for the remainder, 3 columns.
            int numcolumns = (sortedentries.size() / ht);
            if((sortedentries.size() % ht) > 0) { //Handle remainders
                numcolumns++;
            }

            //Size of one map key row in model units
            final double GRIDPIXELS = 300; 
            
            // The text height is the height of the last measured label, turned into model units.
            double textheight = texttest.getLayoutBounds().getHeight() *GRIDPIXELS / mapData.getTileHeight();
            double wideststringscreen = wideststring;
            // The widest label is also kept in pixels for the box width, then turned into model
            // units for column spacing.
            wideststring = wideststring *GRIDPIXELS / mapData.getTileWidth();
            // Top-left anchor of the key on screen.
            Point2D screenpt = getScreenCoordsFromModelCoords(xposition, yposition, offseth, offsetv, mapData.getTileWidth(), mapData.getTileHeight());
            //Draw background
            Color fill = mapData.getMapKeySettings().backgroundColor;
            fill = new Color(fill.getRed(), fill.getGreen(), fill.getBlue(), ((double)mapData.getMapKeySettings().backgroundOpacity / 100));
            // The box reaches half a tile left of and one tile above the anchor; each column adds
            // the widest label plus four thirds of a tile, and the height is the rows plus 1.75
            // tiles. Example: tile 60, 3 rows, 2 columns, widest 100: 420 by 285 pixels.
            gc.setFill(fill);
            
            
            //Each column holds an icon, spacing and the widest label; extra height leaves room for title and scale
            gc.fillRect(screenpt.getX() - mapData.getTileWidth()/2.0, screenpt.getY() - mapData.getTileHeight(), (numcolumns *(wideststringscreen + 4.0*mapData.getTileWidth()/3.0)) + mapData.getTileWidth(), (ht *mapData.getTileHeight())+1.75*mapData.getTileHeight());
                   
            
            //Draw title
            drawMapKeyTitle(gc, screenpt);

            //Draw scale below the title, or beside it if there are several columns
            screenpt = (numcolumns == 1) ? getScreenCoordsFromModelCoords(xposition, yposition +GRIDPIXELS, offseth, offsetv, mapData.getTileWidth(), mapData.getTileHeight()) : getScreenCoordsFromModelCoords(xposition +400.0 + wideststring, yposition, offseth, offsetv, mapData.getTileWidth(), mapData.getTileHeight());
            // A single column puts the scale text one row below the title; with more columns it
            // goes right of the title by one column step.
            drawMapKeyScale(gc, screenpt);

            //Loop through drawing entries based on Order all moved if title is 2 rows tall instead of 1
            double ypositionorig = yposition;
            // Entries start one row lower when the scale takes the row under the title, plus 75
            // units of padding.
            yposition = (numcolumns == 1) ? yposition + GRIDPIXELS : yposition;
            yposition += 75; //some padding for spacing from edges of grid (block)
            
            //yposition and x change here
            double wpt75 = mapData.getTileWidth()*0.75;
            double hpt75 = mapData.getTileHeight()*0.75;
            // Entries are drawn in ascending order number, one 300-unit row each.
            for(MapKeyEntry mke: sortedentries.values()) {
                if(mke.getOrder() > 0) {
                    //Ordered
                    
                    //If too tall, move to next column
                    if(yposition > ypositionorig + ht*GRIDPIXELS) {
                        // Wraps to the next column once the position passes the key height.
                        // Example with several columns and 3 rows: entries at 75, 375 and 675 past
                        // the top; the next position 975 exceeds 900, so a new column starts.
                        yposition = (numcolumns == 1) ? ypositionorig + GRIDPIXELS : ypositionorig;
                        yposition += 75; //some padding for spacing from edges of grid (block)
                        // Each column is 400 model units plus the widest label to the right of the
                        // last.
                        xposition +=400.0 + wideststring;
                    }
                    // Terrain entries paint one tile of the keyed terrain type in the entry's
                    // color.
                    if(MapKeyType.EE_TERRAIN == mke.getType()) {
                        //Draw Terrain EE_TERRAIN
                        Terrain t = new Terrain(mke.getKey(), false);
                        t.setBackgroundColor(mke.getColor());
                        screenpt = getScreenCoordsFromModelCoords(xposition, yposition, offseth, offsetv, mapData.getTileWidth(), mapData.getTileHeight());
                        t.paint(gc, -1, -1, screenpt.getX(), screenpt.getY(), mapData.getTileWidth(), mapData.getTileHeight(), wpt75, hpt75, Color.BLACK, mapData.getTileOrientation(), true, true, true, null, isUseAlternateIcons(), null);
                    }
                    // Feature entries paint a blank tile in the entry color, then the feature icon
                    // centered in it.
                    if(MapKeyType.LL_FEATURE == mke.getType()) {
                        //Draw Terrain LL_FEATURE
                        Terrain t = new Terrain("Blank", false);
                        t.setBackgroundColor(mke.getColor());
                        screenpt = getScreenCoordsFromModelCoords(xposition, yposition, offseth, offsetv, mapData.getTileWidth(), mapData.getTileHeight());
                        t.paint(gc, -1, -1, screenpt.getX(), screenpt.getY(), mapData.getTileWidth(), mapData.getTileHeight(), wpt75, hpt75, Color.BLACK, mapData.getTileOrientation(), true, true, true, null, isUseAlternateIcons(), null);
                        //Draw icon on top of ^
                        Feature f = new Feature(mke.getKey());
                        // Adding 150 units, half a tile, centers the feature in the tile whose
                        // top-left is the entry position.
                        f.setLocation(getViewLevel(), new Point2D(xposition+150, yposition+150));
                        f.setScale(mke.getScale());
                        f.paint(gc, mapData, mapData.getTileWidth(), mapData.getTileHeight(), offseth, offsetv, mapData.getTileOrientation(), viewLevel, false, false, useAlternateIcons, null);
                    }
                    // Shape entries copy the first map shape whose tags equal the entry key and
                    // fit the copy into the entry box; with no match nothing is drawn.
                    if(MapKeyType.SS_SHAPE == mke.getType()) {
                        //Draw shape SS_SHAPE
                        MapShape ms = null;
                        for(MapShape m: mapData.getShapes()) {
                            if(m.getTags().equals(mke.getKey())) {
                                ms = m.clone();
                                break;
                            }
                        }
                        if(ms != null) { //just in case, it should be non-null
                            // Polygons become a square inset 25 units from the box edges.
                            if(ms.getShape() instanceof Polygon){
                                Polygon p = (Polygon)ms.getShape();
                                ObservableList<Double> pts = p.getPoints();
                                pts.remove(0, pts.size());
                                pts.add(xposition +25d); //+25 to center in box with margins
                                pts.add(yposition +25d);
                                pts.add(xposition +25d); //+25 to center in box with margins
                                pts.add(yposition +GRIDPIXELS-25d);
                                pts.add(xposition +GRIDPIXELS-25d);
                                pts.add(yposition +GRIDPIXELS-25d);
                                pts.add(xposition +GRIDPIXELS-25d);
                                pts.add(yposition +25d);
                            }
                            // Paths become a horizontal line across the middle of the box.
                            if(ms.getShape() instanceof Path){
                                Path p = (Path)ms.getShape();
                                p.getElements().remove(0, p.getElements().size());
                                MoveTo mt = new MoveTo(xposition +25d, yposition +GRIDPIXELS/2d);
                                p.getElements().add(mt);
                                LineTo lt = new LineTo(xposition +GRIDPIXELS-25d, yposition +GRIDPIXELS/2d);
                                p.getElements().add(lt);
                            }
                            // Arcs are centered near the box corner with a radius of 250 units.
                            if(ms.getShape() instanceof Arc){
                                Arc a = (Arc)ms.getShape();
                                a.setCenterX(xposition +25d); //+25 to center in box with margins
                                a.setCenterY(yposition +25d);
                                a.setRadiusX(GRIDPIXELS-50d); //-50 for margins
                                a.setRadiusY(GRIDPIXELS-50d);
                            }
                            // Drawn with the current scroll offsets, as the rest of the key.
                            drawShape(gc, offseth, offsetv, mapData.getTileHeight(), mapData.getTileWidth(), windowbounds, imagecache, ms, viewLevel, false);
                        }
                    }
                    //Draw text
                    String text = mke.getLabel();
                    // Labels start 310 units right of the entry position, past the icon box, and
                    // sit about in the middle of the row.
                    screenpt = getScreenCoordsFromModelCoords(xposition +310, yposition+150+textheight/2, offseth, offsetv, mapData.getTileWidth(), mapData.getTileHeight());
                    
                    //Setup entry text font
                    font = Font.font(mapData.getMapKeySettings().entryFontFace,
                            mapData.getMapKeySettings().entryFontBold?FontWeight.BOLD:FontWeight.NORMAL,
                            mapData.getMapKeySettings().entryFontItalic?FontPosture.ITALIC:FontPosture.REGULAR,
                            mapData.getTileHeight() * mapData.getMapKeySettings().entryScale / 100.0);
                    gc.setFont(font);
                    gc.setFill(mapData.getMapKeySettings().entryFontColor);
                    // The baseline is raised by a tenth of a tile.
                    gc.fillText(text, screenpt.getX(), screenpt.getY() - mapData.getTileHeight() /10.0);
                   
                    //Move to next entry row
                    yposition +=GRIDPIXELS;
                }
            }
            // Every key paint drops the cached overview image.
            resetOverview();
        }
        
        /**
         * Scale text is drawn at the point given, in its own font; the size is tile height times
         * scaleScale percent, for example 60 * 50/100 = 30.
         */
        private void drawMapKeyScale(GraphicsContext gc, Point2D screenpt) {
            String scale = mapData.getMapKeySettings().scaleText; 
            
            //Setup isn't global, each entry on the Map Key must indicate font, size, bold/italics.
            Font font = Font.font(mapData.getMapKeySettings().scaleFontFace,
                    mapData.getMapKeySettings().scaleFontBold?FontWeight.BOLD:FontWeight.NORMAL,
                    mapData.getMapKeySettings().scaleFontItalic?FontPosture.ITALIC:FontPosture.REGULAR,
                    mapData.getTileHeight() * mapData.getMapKeySettings().scaleScale / 100.0);
            gc.setFont(font);
            gc.setFill(mapData.getMapKeySettings().scaleFontColor);
            gc.fillText(scale, screenpt.getX(), screenpt.getY());
        }
        
        /**
         * Title text is drawn at the key anchor in its own font, sized like the scale text from
         * titleScale.
         */
        private void drawMapKeyTitle(GraphicsContext gc, Point2D screenpt) {
            String title = mapData.getMapKeySettings().titleText; 
            
            //Setup isn't global, each entry on the Map Key must indicate font, size, bold/italics.
            Font font = Font.font(mapData.getMapKeySettings().titleFontFace,
                    mapData.getMapKeySettings().titleFontBold?FontWeight.BOLD:FontWeight.NORMAL,
                    mapData.getMapKeySettings().titleFontItalic?FontPosture.ITALIC:FontPosture.REGULAR,
                    mapData.getTileHeight() * mapData.getMapKeySettings().titleScale / 100.0);
            gc.setFont(font);
            gc.setFill(mapData.getMapKeySettings().titleFontColor);
            gc.fillText(title, screenpt.getX(), screenpt.getY());
        }
        
        //Draw Grid Higher levels
        private void drawHigherLevelGrid(GraphicsContext gc, double offseth, double offsetv, double h, double w) {
            // Outlines of coarser levels are drawn over the current tiles, each in the color and
            // width of its slot; a width of 0 turns a slot off.
            double cf, wf, kf;
            double userChosenOffsetX, userChosenOffsetY;
            double pf;

            // Slot 0 outlines the current level's own tiles at factor 1.
            if (mapData.getGrid().getWidth()[0] != 0) {
                gc.setStroke(mapData.getGrid().getColor()[0]);
                gc.setLineWidth(mapData.getGrid().getWidth()[0]);
                drawHigherLevelGridHelper(gc, offseth, offsetv, h, w, 1, w, h, mapData.getTerrain(viewLevel), true);
            }
            // CONTINENT view outlines WORLD tiles, each spanning continent-factor tiles.
            if (viewLevel == ViewLevel.CONTINENT) {
                //Continent Primary
                if (mapData.getGrid().getWidth()[1] != 0) {
                    //World outlines over continents
                    cf = mapData.getView().getContinentFactor();

                    // User offsets are in tiles: for columns x moves three quarters of a tile per
                    // unit and y a full tile; otherwise x moves a full tile and y three quarters.
                    userChosenOffsetX = mapData.getTileOrientation() == HexOrientation.COLUMNS ?  mapData.getView().getGridOffsetWorldContinentX() *w*0.75 :  mapData.getView().getGridOffsetWorldContinentX() *w;
                    userChosenOffsetY = mapData.getTileOrientation() == HexOrientation.COLUMNS ?  mapData.getView().getGridOffsetWorldContinentY() *h :  mapData.getView().getGridOffsetWorldContinentY() *h*0.75;
                    drawHigherLevelGridHelperSetup(gc, mapData.getTerrain(ViewLevel.WORLD), mapData.getGrid().getColor()[1], mapData.getGrid().getWidth()[1], offseth, offsetv, userChosenOffsetX, userChosenOffsetY, h, w, cf);
                }
            }

            // KINGDOM view outlines CONTINENT tiles in slot 1 and WORLD tiles in slot 2.
            if (viewLevel == ViewLevel.KINGDOM) {
                //Continent L1
                if (mapData.getGrid().getWidth()[1] != 0) {
                    //Draw continents
                    kf = mapData.getView().getKingdomFactor();
                    
                    userChosenOffsetX = mapData.getTileOrientation() == HexOrientation.COLUMNS ?  mapData.getView().getGridOffsetContinentKingdomX() *w*0.75 :  mapData.getView().getGridOffsetContinentKingdomX() *w;
                    userChosenOffsetY = mapData.getTileOrientation() == HexOrientation.COLUMNS ?  mapData.getView().getGridOffsetContinentKingdomY() *h :  mapData.getView().getGridOffsetContinentKingdomY() *h*0.75;
                    
                    drawHigherLevelGridHelperSetup(gc, mapData.getTerrain(ViewLevel.CONTINENT), mapData.getGrid().getColor()[1], mapData.getGrid().getWidth()[1], offseth, offsetv, userChosenOffsetX, userChosenOffsetY, h, w, kf);
                }
                //World L2
                if (mapData.getGrid().getWidth()[2] != 0) {
                    // A world tile spans continent factor times kingdom factor kingdom tiles.
                    wf = mapData.getView().getContinentFactor()
                            * mapData.getView().getKingdomFactor();
                    userChosenOffsetX = mapData.getTileOrientation() == HexOrientation.COLUMNS ?  mapData.getView().getGridOffsetWorldKingdomX() *w*0.75 :  mapData.getView().getGridOffsetWorldKingdomX() *w;
                    userChosenOffsetY = mapData.getTileOrientation() == HexOrientation.COLUMNS ?  mapData.getView().getGridOffsetWorldKingdomY() *h :  mapData.getView().getGridOffsetWorldKingdomY() *h*0.75;
                    
                    drawHigherLevelGridHelperSetup(gc, mapData.getTerrain(ViewLevel.WORLD), mapData.getGrid().getColor()[2], mapData.getGrid().getWidth()[2], offseth, offsetv, userChosenOffsetX, userChosenOffsetY, h, w, wf);
                }
            }

            // PROVINCE view outlines KINGDOM, CONTINENT and WORLD tiles in slots 1 to 3, each with
            // the product of the factors below it.
            if (viewLevel == ViewLevel.PROVINCE) {
                //Kingdom L1
                if (mapData.getGrid().getWidth()[1] != 0) {
                    //Draw Kingdoms                    
                    pf = mapData.getView().getProvinceFactor();
                    
                    //offset user chosen base on Tile Orientation
                    userChosenOffsetX = mapData.getTileOrientation() == HexOrientation.COLUMNS ?  mapData.getView().getGridOffsetKingdomProvinceX() *w*0.75 :  mapData.getView().getGridOffsetKingdomProvinceX() *w;
                    userChosenOffsetY = mapData.getTileOrientation() == HexOrientation.COLUMNS ?  mapData.getView().getGridOffsetKingdomProvinceY() *h :  mapData.getView().getGridOffsetKingdomProvinceY() *h*0.75;
                    
                    drawHigherLevelGridHelperSetup(gc, mapData.getTerrain(ViewLevel.KINGDOM), mapData.getGrid().getColor()[1], mapData.getGrid().getWidth()[1], offseth, offsetv, userChosenOffsetX, userChosenOffsetY, h, w, pf);
                }
                //Continent L2
                if (mapData.getGrid().getWidth()[2] != 0) {
                    //Draw continents outlines 
                    kf = mapData.getView().getKingdomFactor() * mapData.getView().getProvinceFactor();
                    
                    // CONTINENT outlines here reuse the continent-kingdom grid offsets.
                    userChosenOffsetX = mapData.getTileOrientation() == HexOrientation.COLUMNS ?  mapData.getView().getGridOffsetContinentKingdomX() *w*0.75 :  mapData.getView().getGridOffsetContinentKingdomX() *w;
                    userChosenOffsetY = mapData.getTileOrientation() == HexOrientation.COLUMNS ?  mapData.getView().getGridOffsetContinentKingdomY() *h :  mapData.getView().getGridOffsetContinentKingdomY() *h*0.75;
                    
                    drawHigherLevelGridHelperSetup(gc, mapData.getTerrain(ViewLevel.CONTINENT), mapData.getGrid().getColor()[2], mapData.getGrid().getWidth()[2], offseth, offsetv, userChosenOffsetX, userChosenOffsetY, h, w, kf);
                }
                //World L3
                if (mapData.getGrid().getWidth()[3] != 0) {
                    //Draw "world" outlines
                    wf = mapData.getView().getContinentFactor()
                            * mapData.getView().getKingdomFactor()
                            * mapData.getView().getProvinceFactor();
                    
                    // WORLD outlines here reuse the world-kingdom grid offsets.
                    userChosenOffsetX = mapData.getTileOrientation() == HexOrientation.COLUMNS ?  mapData.getView().getGridOffsetWorldKingdomX() *w*0.75 :  mapData.getView().getGridOffsetWorldKingdomX() *w;
                    userChosenOffsetY = mapData.getTileOrientation() == HexOrientation.COLUMNS ?  mapData.getView().getGridOffsetWorldKingdomY() *h :  mapData.getView().getGridOffsetWorldKingdomY() *h*0.75;
                    
                    drawHigherLevelGridHelperSetup(gc, mapData.getTerrain(ViewLevel.WORLD), mapData.getGrid().getColor()[3], mapData.getGrid().getWidth()[3], offseth, offsetv, userChosenOffsetX, userChosenOffsetY, h, w, wf);
                }
            }
        }
        /**
         * Sets the stroke, then shifts the scroll offsets by the user offset and scales the
         * outline size by the factor.
         */
        private void drawHigherLevelGridHelperSetup(final GraphicsContext gc, Terrain[][] terrain, Color gridcolor, double linewidth, double offseth, double offsetv, double userChosenOffsetX, double userChosenOffsetY, double h, double w, double factor)
        {
            gc.setStroke(gridcolor);
            gc.setLineWidth(linewidth);

            // Subtracting the user offset from the scroll offset moves the outlines right and down
            // by that amount.
            drawHigherLevelGridHelper(gc, offseth - userChosenOffsetX, offsetv - userChosenOffsetY, h, w, factor, w * factor, h * factor, terrain, false);
        }

        /*Used to draw the kingdomFactor level grid outlines or the provinceFactor level grid outlines
         * cf - currentfactor
         */
        private void drawHigherLevelGridHelper(GraphicsContext gc, double offseth, double offsetv, double h, double w, double cf, double wc, double hc, Terrain[][] terrain, boolean iscurrentlevel)
        {
            // A level with no terrain grid has nothing to outline.
            if (terrain == null)
                return;
            //draw the six points of each hexagon outline
            if (mapData.getTileOrientation() == HexOrientation.COLUMNS || (mapData.getTileOrientation() == HexOrientation.SQUARE && mapData.getGrid().getSquare() < 8)) {
                // Column hexes and square settings below 8 use flat-topped column layout; the rest
                // use row layout.
                double squareadjforx = 0;
                if (mapData.getTileOrientation() == HexOrientation.SQUARE) {
                    //scale up the square size slightly to avoid drawing double lines
                    squareadjforx = wc * .08;
                    // Square outlines are widened by a third and shifted by 8 percent of the cell
                    // so adjacent outlines do not draw double lines.
                    wc *= 1.33;
                }
                // Coarser levels get one extra column, and on even columns one extra row, so
                // outlines at the map's far edge are completed.
                for (int i = 0; i < terrain.length + (iscurrentlevel ? 0 : 1); i++) //iterate over columns
                {
                    double basex = 0;
                    if (mapData.getTileOrientation() == HexOrientation.SQUARE) {
                        basex = (i * w * cf - (w * cf) / 2) - offseth + w / 4 + squareadjforx;
                    } else {
                        // Columns step three quarters of an outline width. Example tile 40, factor
                        // 4, column 2: 240 - 80 + 20 = 180 pixels before the scroll offset.
                        basex = (i * w * cf * 3) / 4 - (w * cf) / 2 - offseth + w / 2;    //by 3/4s because the line starts to overlap where it should just connect (looks bad)
                    }

                    // x grows with the column, so columns left of the window are skipped and the
                    // first one past the right edge ends the loop.
                    if (basex + w * cf < 0)
                        continue;
                    else if (basex - w * cf > getWidth())
                        break;    //if it's outside the visible window, don't draw it!

                    //in an odd column, draw first shifted halfway down
                    double basey = 0;
                    for (int j = 0; j < terrain[0].length + (iscurrentlevel || i % 2 == 1 ? 0 : 1); j++) //iterate over rows
                    {
                        // Odd columns are shifted down half an outline height.
                        basey = j * h * cf - (h * cf) / 2 + (i % 2 == 1 ? (h * cf) / 2 : 0) - offsetv + h / 2;

                        // Rows whose bottom is above the window are skipped; the first row below
                        // the window ends the loop.
                        if ((j + 1) * h * cf - (h * cf) / 2 + (i % 2 == 1 ? (h * cf) : (h * cf) / 2) - offsetv + h / 2 < 0)
                            continue;
                        else if (basey > getHeight())
                            break;    //if it's outside the visible window, don't draw it!

                        // Flat-topped hexagon vertices, clockwise from the left middle: top-left,
                        // top-right, right middle, bottom-right, bottom-left.
                        double xs[] = {
                                basex,
                                basex + wc / 4,
                                basex + (wc * 3) / 4,
                                basex + wc,
                                basex + (wc * 3) / 4,
                                basex + wc / 4
                        };
                        double ys[] = {
                                basey + hc / 2,
                                basey,
                                basey,
                                basey + hc / 2,
                                basey + hc,
                                basey + hc
                        };
                        gc.strokePolygon(xs, ys, xs.length);
                    }
                }
            } else //ROWS tileOrientation, and SQUARE grids with a square setting of 8 or more
            {
                // Square outlines in row layout are made taller by a third and shifted by 8
                // percent, mirroring the column case.
                double squareadjfory = 0;
                if (mapData.getTileOrientation() == HexOrientation.SQUARE) {
                    //scale up the square size slightly to avoid drawing double lines
                    squareadjfory = hc * .08;
                    hc *= 1.33;
                }
                // Unlike the column layout, off-screen tiles are skipped with continue here rather
                // than ending the loop.
                for (int i = 0; i < terrain.length + (iscurrentlevel ? 0 : 1); i++) //iterate over columns
                {
                    for (int j = 0; j < terrain[0].length + (iscurrentlevel || i % 2 == 1 ? 0 : 1); j++) //iterate over rows
                    {
                        //in an odd row, shift the tile halfway across
                        double basex = i * w * cf - (w * cf) / 2 + (j % 2 == 1 ? (w * cf) / 2 : 0) - offseth + w / 2;
                        // Odd rows are shifted right half an outline width.
                        if (basex + w * cf < 0 || basex - w * cf > getWidth())
                            continue;    //if it's outside the visible window, don't draw it!

                        double basey = 0;
                        if (mapData.getTileOrientation() == HexOrientation.SQUARE) {
                            basey = j * h * cf - (h * cf) / 2 - offsetv + h / 4 + squareadjfory;
                        } else //HexOrientation.ROWS
                        {
                            // Row hexes step three quarters of an outline height.
                            basey = (j * h * cf * 3) / 4 - (h * cf) / 2 - offsetv + h / 2;    //by 3/4s because the line starts to overlap where it should just connect (looks bad)
                        }
                        if (basey + h * cf < 0 || basey - h * cf > getHeight())
                            continue;    //if it's outside the visible window, don't draw it!

                        // Pointy-topped hexagon vertices: upper left, top, upper right, lower
                        // right, bottom, lower left.
                        double xs[] = {
                                basex,
                                basex + wc / 2,
                                basex + wc,
                                basex + wc,
                                basex + wc / 2,
                                basex
                        };
                        double ys[] = {
                                basey + hc / 4,
                                basey,
                                basey + hc / 4,
                                basey + (hc * 3) / 4,
                                basey + hc,
                                basey + (hc * 3) / 4
                        };
                        gc.strokePolygon(xs, ys, xs.length);
                    }
                }
            }
        }

        /**
         * Marks a feature's centre, its four corners rotated with it and a rotate handle; w and h
         * are the icon size in pixels.
         */
        private void drawSelectionControlPoints(GraphicsContext gc, Feature selectedf, Point2D pt, double w, double h)
        {
            //Draw centerpoint
            double d = Math.min(w, h);
            // The centre dot is as wide as the smaller icon side, in the caller's fill color.
            gc.fillOval(pt.getX() - d / 2, pt.getY() - d / 2, d, d);

            // Corner and handle dots use half-transparent red.
            gc.setFill(new Color(1, .0, .0, .5));

            //Draw the corner points
            Rotate rotate = new Rotate();
            // Corners rotate with the feature about its centre.
            rotate.setAngle(selectedf.getRotate());
            rotate.setPivotX(pt.getX());
            rotate.setPivotY(pt.getY());

            Point2D pt1 = rotate.transform(pt.getX() - w / 2, pt.getY() - h / 2);
            Point2D pt2 = rotate.transform(pt.getX() + w / 2, pt.getY() + h / 2);
            Point2D pt3 = rotate.transform(pt.getX() - w / 2, pt.getY() + h / 2);
            Point2D pt4 = rotate.transform(pt.getX() + w / 2, pt.getY() - h / 2);

            // Corner handles appear only for an explicit scale of 0 or more, not for the icon
            // default of -1.
            if (selectedf.getScale() >= 0) {
                gc.fillOval(pt1.getX() - 3, pt1.getY() - 3, 6, 6);
                gc.fillOval(pt2.getX() - 3, pt2.getY() - 3, 6, 6);
                gc.fillOval(pt3.getX() - 3, pt3.getY() - 3, 6, 6);
                gc.fillOval(pt4.getX() - 3, pt4.getY() - 3, 6, 6);
            }
            //Draw the rotate handle
            double diffx = Math.cos(Math.toRadians(selectedf.getRotate())) * w / 2;
            // The handle sits half the width from the centre in the rotation direction. Example:
            // rotation 90, width 60: 0 across, 30 pixels down.
            double diffy = Math.sin(Math.toRadians(selectedf.getRotate())) * w / 2;

            gc.setStroke(new Color(.0, .0, .0, .5));
            gc.setLineWidth(1);

            // These add to the context's current path without stroking it here.
            gc.moveTo(pt.getX(), pt.getY());
            gc.lineTo(pt.getX() + diffx, pt.getY() + diffy);
            gc.fillOval(pt.getX() + diffx - 3, pt.getY() + diffy - 3, 6, 6);

            if (selectedf.getScale() >= 0) {
                gc.strokeOval(pt1.getX() - 3, pt1.getY() - 3, 6, 6);
                gc.strokeOval(pt2.getX() - 3, pt2.getY() - 3, 6, 6);
                gc.strokeOval(pt3.getX() - 3, pt3.getY() - 3, 6, 6);
                gc.strokeOval(pt4.getX() - 3, pt4.getY() - 3, 6, 6);
            }
            gc.strokeOval(pt.getX() + diffx - 3, pt.getY() + diffy - 3, 6, 6);
        }

        //Draw the control points
        private void drawSelectionControlPoints(GraphicsContext gc, List<Point2D> points, boolean rotateOnly)
        {
            // rotateOnly skips the four corner points and marks only the points after them.
            int start = rotateOnly ? 4 : 0;

            // A label without box points draws nothing.
            if (points == null)
                return;

            for (int i = start; i < points.size(); i++) {
                Point2D pt = points.get(i);

                //Draw the corner points
                gc.setFill(new Color(1, .0, .0, .5));
                gc.fillOval(pt.getX() - 3, pt.getY() - 3, 6, 6);

                gc.setStroke(new Color(.0, .0, .0, .5));
                gc.setLineWidth(1);
                gc.strokeOval(pt.getX() - 3, pt.getY() - 3, 6, 6);
            }
        }

        /**
         * Paints on the AWT overview image, not on a JavaFX canvas.
         */
        private void paintOverviewBox(Graphics gc, double hexWidth, double hexHeight)
        {
            // paints the overview box, translucent green with a yellow border
            java.awt.Color c = new java.awt.Color(0, 255, 0, 80);
            gc.setColor(c);
            // Scroll values are model units, so multiplying by the overview tile size over 300
            // gives overview pixels. Example: scroll 6000 with 2-pixel overview tiles: 40 pixels.
            Point2D pt = new Point2D(hScrollBar.getValue() * hexWidth / 300, vScrollBar.getValue() * hexHeight / 300);
            // The box size is the main canvas size scaled from main tile pixels to overview tile
            // pixels. Example: 800 pixels with tiles of 40 and overview tiles of 2: 40 pixels
            // wide.
            gc.fillRect((int) pt.getX(), (int) pt.getY(),
                    (int) (canvas.getWidth() * hexWidth / mapData.getTileWidth()), (int) (canvas.getHeight() * hexHeight / mapData.getTileHeight()));
            gc.setColor(java.awt.Color.YELLOW);
            // The yellow border is drawn one pixel outside the filled box.
            gc.drawRect((int) pt.getX() - 1, (int) pt.getY() - 1,
                    (int) (canvas.getWidth() * hexWidth / mapData.getTileWidth()) + 1, (int) (canvas.getHeight() * hexHeight / mapData.getTileHeight()) + 1);
        }

        /**
         * Paints one layer's features after the level, window, GM-only and tag checks.
         */
        private void drawFeatures(GraphicsContext gc, double offseth, double offsetv, double hexHeight, double hexWidth, Collection<Feature> layerfeatures, Rectangle windowbounds)
        {
            // Empty or missing layers return at once.
            if (layerfeatures == null || layerfeatures.size() == 0) return;
            // Features are painted in the collection's order, so later ones overlap earlier ones.
            for (Feature f : layerfeatures) {
                //skip features that are not shown at the current ViewLevel
                if (viewLevel == ViewLevel.WORLD && !f.isWorld() ||
                        viewLevel == ViewLevel.CONTINENT && !f.isContinent() ||
                        viewLevel == ViewLevel.KINGDOM && !f.isKingdom() ||
                        viewLevel == ViewLevel.PROVINCE && !f.isProvince()) {
                    continue;
                }
                Point2D floc = f.getLocation(viewLevel);
                if (floc == null) continue;

                //check and see if the features are currently on screen
                double fw = f.getScaleFallbackType() * 3;
                // A height scale of 0 or less falls back to the width scale.
                double fth = f.getScaleHtFallbackType();
                if (fth <= 0) fth = f.getScaleFallbackType();
                double fh = fth * 3;
                // The on-screen test uses a box reaching three times the scale values on each side
                // of the location, in model units, against the window bounds.
                Bounds flocrect = new BoundingBox(floc.getX() - fw, floc.getY() - fh, fw * 2, fh * 2);
                // A feature off screen is still drawn when its label may reach into the window.
                if (!windowbounds.intersects(flocrect)) {
                    //if the features aren't on screen, BUT their labels might be...
                    if (f.getLabel() == null || "".equals(f.getLabel().getText()) || !mapData.getShow().isFeatureLabels())
                        continue;

                    //calculate the bounds of the labels
                    Point2D modelpt = f.getLocation(viewLevel);
                    if (modelpt == null) return;
                    MapLabel label = f.getLabel();
                    gc.setFont(label.getFont(mapData, hexHeight, viewLevel, 1, 1));

                    //check if the label is within the window
                    if (label.getLocationAndScaleByViewLevel() == null || label.getLocation(viewLevel) == null)
                        label.setLocationAndScale(viewLevel, new Point2D(modelpt.getX(),
                                modelpt.getY() + f.getLabelDistance() / 100.0 * 300 + gc.getFont().getSize() / 2.0 * 300 / hexHeight), label.getScale(viewLevel));

                    // The label's location was filled in just above when missing, so it is
                    // available here; the label location is changed on the feature's label for
                    // later paints.
                    Text text = label.getTextObjectQuick(mapData, viewLevel, label.getLocation(viewLevel).getX(), label.getLocation(viewLevel).getY(),
                            hexHeight, mapData.getView().getContinentFactor(), mapData.getView().getKingdomFactor(), mapData.getView().getProvinceFactor(), true);
                    if (text == null) continue;
                    Bounds b = text.getBoundsInLocal();
                    // The label's bounds are enlarged to a square on its larger side before
                    // testing against the window.
                    double x = b.getMinX() + b.getWidth() / 2 * 300 / hexWidth;
                    double y = b.getMinY() + b.getHeight() / 2 * 300 / hexHeight;
                    double maxwh = Math.max(b.getWidth() * 300, b.getHeight() * 300);
                    if (!windowbounds.intersects(x - maxwh / 2, y - maxwh / 2, maxwh, maxwh))
                        continue;
                }
                // Shown features pass the GM-only check first; tag checks apply only to tagged
                // features.
                if (f.isGmOnly() && !mapData.getShow().isGMOnly())
                    continue;
                else if (!f.getTags().equals("")) {
                    //Check if it matches the show tags
                    if (!showTags.equals("")) {
                        String[] showTagArray = showTags.split(";");
                        boolean found = doesObjectMatchTags(f.getTags(), showTagArray);
                        //if it does not include at least one of the query tags, skip it
                        if (!found) continue;
                    }
                    //Check if it matches hide tags
                    if (!hideTags.equals("")) {
                        String[] hideTagArray = hideTags.split(";");
                        boolean found = doesObjectMatchTags(f.getTags(), hideTagArray);
                        //if it includes at least one of the query tags, skip it
                        if (found) continue;
                    }
                }

                Point2D tilecenterpt = null;

                // Fill-bottom features are anchored at their tile's centre instead of their stored
                // location.
                if (f.isFillHexBottom()) {
                    final PointInt tilecoord = mapData.getTerrainFromModelPt(floc.getX(), floc.getY());
                    tilecenterpt = calculateTerrainPointXY(tilecoord.getX(), tilecoord.getY(), offseth, offsetv, hexWidth, hexHeight);
                    //offset the drawing to the center of the hex
                    tilecenterpt = tilecenterpt.add(hexWidth / 2, hexHeight / 2);
                }

                // Features receive the screen tile centre, or null to use their own location.
                f.paint(gc, mapData, hexWidth, hexHeight, offseth, offsetv, mapData.getTileOrientation(), viewLevel, mapData.getShow().isGMOnlyGlow(), mapData.getShow().isFeatureLabels(), useAlternateIcons, tilecenterpt);
            }
        }

        /**
         * Paints one layer's labels after the level, window, GM-only and tag checks.
         */
        private void drawLabels(GraphicsContext gc, MapData md, double offseth, double offsetv, double hexHeight, double hexWidth, List<MapLabel> labels, Rectangle windowbounds)
        {
            if (labels == null) return;
            for (MapLabel ml : labels) {
                // Labels with no position at this level are skipped.
                if (ml.getLocation(viewLevel) == null) continue;
                if (getViewLevel() == ViewLevel.WORLD && !ml.isWorld() ||
                        getViewLevel() == ViewLevel.CONTINENT && !ml.isContinent() ||
                        getViewLevel() == ViewLevel.KINGDOM && !ml.isKingdom() ||
                        getViewLevel() == ViewLevel.PROVINCE && !ml.isProvince())
                    continue;
                // The text node is built from the label's model position for the window test.
                final Text text = ml.getTextObjectQuick(md, viewLevel, ml.getLocation(viewLevel).getX(), ml.getLocation(viewLevel).getY(),
                        hexHeight, mapData.getView().getContinentFactor(), mapData.getView().getKingdomFactor(), mapData.getView().getProvinceFactor(), true);
                if (text == null) continue;
                Bounds b = text.getBoundsInLocal();
                // As with feature labels, the bounds are turned into a square on the larger side
                // before testing.
                double x = b.getMinX() + b.getWidth() / 2 * 300 / hexWidth;
                double y = b.getMinY() + b.getHeight() / 2 * 300 / hexHeight;
                double maxwh = Math.max(b.getWidth() * 300, b.getHeight() * 300);
                if (!windowbounds.intersects(x - maxwh / 2, y - maxwh / 2, maxwh, maxwh))
                    continue;
                // Untagged labels skip both tag filters.
                if (ml.isGmOnly() && !mapData.getShow().isGMOnly())
                    continue;
                else if (!ml.getTags().equals("")) {
                    //Check if it matches the show tags
                    if (!showTags.equals("")) {
                        String[] showTagArray = showTags.split(";");
                        boolean found = doesObjectMatchTags(ml.getTags(), showTagArray);
                        //if it does not include at least one of the query tags, skip it
                        if (!found) continue;
                    }
                    //Check if it matches hide tags
                    if (!hideTags.equals("")) {
                        String[] hideTagArray = hideTags.split(";");
                        boolean found = doesObjectMatchTags(ml.getTags(), hideTagArray);
                        //if it includes at least one of the query tags, skip it
                        if (found) continue;
                    }
                }
                // Labels paint with the level factors and the GM-only glow setting.
                ml.paint(gc, md, hexWidth, hexHeight, offseth, offsetv, viewLevel, mapData.getTileOrientation(),
                        mapData.getView().getContinentFactor(), mapData.getView().getKingdomFactor(),
                        mapData.getView().getProvinceFactor(), mapData.getShow().isGMOnlyGlow());
            }
        }

        /**
         * Converts the visible canvas to model units, the space features and shapes are positioned
         * in.
         */
        private Rectangle getWindowOffsetBounds(double offseth, double offsetv, double hexHeight, double hexWidth)
        {
            //offset values are in pixels, but all the features themselves are in model units (300 per tile)
            double w = getWidth() * 300 / hexWidth;
            // Example: a 600-pixel tall canvas with tiles of 60 covers 3000 model units.
            double h = getHeight() * 300 / hexHeight;
            // The pixel offsets become model offsets the same way, so the rectangle is the visible
            // window in model units.
            offseth = offseth * 300 / hexWidth;
            offsetv = offsetv * 300 / hexHeight;
            return new Rectangle(offseth, offsetv, w, h);
        }

        /* Helper method that draws the given shapes
         * iterates through the dataset and fills out the gc along the way
         */
        private void drawShapeHelper(GraphicsContext gc, List<MapShape> shapes, double offseth, double offsetv, double hexHeight, double hexWidth, ViewLevel vl, Rectangle windowbounds, boolean expedited)
        {
            // Nothing to paint for a missing or empty list.
            if (shapes == null || shapes.size() == 0) {
                return;
            }
            // drawShape changes stroke, width and dashes, so they are saved here and restored
            // after the layer.
            final Paint origstroke = gc.getStroke();
            final double origlinewidth = gc.getLineWidth();
            // One cache per call: scaled texture images are reused by shapes of this layer sharing
            // a texture type.
            final Map<String, WritableImage> imagecache = new HashMap<>();
            int numskipped = 0;
            for (MapShape ms : shapes) {
                numskipped += drawShape(gc, offseth, offsetv, hexHeight, hexWidth, windowbounds, imagecache, ms, vl, expedited);
            }

            // Restores what was saved above and removes any dash pattern.
            gc.setStroke(origstroke);
            gc.setLineWidth(origlinewidth);
            gc.setLineDashes(null);	//undo the dashes, if any
        }

        /**
         * Averaged texture colors per texture type, kept across paints; each is computed from 8
         * randomly chosen pixels.
         */
        private final HashMap<String, Color> textureColors = new HashMap<>();

		/**
		 * Paints one shape and returns 1 when it was skipped as off screen, 0 otherwise, including
		 * when it was filtered out.
		 */
		private int drawShape(final GraphicsContext gc, final double offseth, final double offsetv, final double hexHeight, final double hexWidth, final Rectangle windowbounds, final Map<String, WritableImage> imagecache, final MapShape ms, final ViewLevel vl, final boolean expedited) {
			// Shapes not shown at the current level return without painting.
			if (vl == ViewLevel.WORLD && !ms.isWorld()) {
				ms.getShape(mapData, vl);
				return 0;
			} else if (vl == ViewLevel.CONTINENT && !ms.isContinent()) {
				ms.getShape(mapData, vl);
				return 0;
			} else if (vl == ViewLevel.KINGDOM && !ms.isKingdom()) {
				ms.getShape(mapData, vl);
				return 0;
			} else if (vl == ViewLevel.PROVINCE && !ms.isProvince()) {
				ms.getShape(mapData, vl);
				return 0;
			} else if (ms.getShape(mapData, vl) != null && !windowbounds.intersects(ms.getShape(mapData, vl).getBoundsInLocal()) && !expedited) {
				// Paths with a single element are still painted even when their bounds miss the
				// window.
				if (ms.getShape() instanceof Path && ((Path) ms.getShape()).getElements().size() == 1) {
					//Paths with a single element are exempt from the window bounds test
				} else {
					//Do not draw if outside of visual bounds
					ms.getShape(mapData, vl);
					return 1;
				}
			}

			// Untagged shapes skip both tag filters.
			if (!ms.getTags().equals("")) {
				if (!showTags.equals("")) {
					final String[] showTagArray = showTags.split(";");
					final boolean found = doesObjectMatchTags(ms.getTags(), showTagArray);
					if (!found) return 0;
				}

				if (!hideTags.equals("")) {
					final String[] hideTagArray = hideTags.split(";");
					final boolean found = doesObjectMatchTags(ms.getTags(), hideTagArray);
					if (found) return 0;
				}
			}

			// GM-only shapes are painted only while GM-only content is shown.
			if (!ms.isGmOnly() || mapData.getShow().isGMOnly()) {
				final Shape s = ms.getShape(mapData, vl);
				if (s == null) {
					return 0;
				}

				final Paint stroke = s.getStroke();
				// Image strokes with a texture are either replaced by a color on the BATTLEMAT
				// level or drawn as a tiled texture.
				if (stroke instanceof ImagePattern && ms.getStrokeTexture() != null) {
					// With alternate icons on the BATTLEMAT level the texture becomes one color.
					if (useAlternateIcons && vl == ViewLevel.BATTLEMAT) {
						//On the BattleMat use a single averaged color instead of the stroke image

						Color c = textureColors.get(ms.getStrokeTexture().getType());
						// The color is computed once per texture type and reused.
						if (c == null) {
							//Calculate a single color to represent a stroke and cache it.
							final Image im = ((ImagePattern) stroke).getImage();
							double red = 0.0;
							double green = 0.0;
							double blue = 0.0;
							double opacity = 0.0;
							// Eight random pixels are averaged; color and opacity are summed and
							// divided by 8.
							for (int i = 0; i < 8; i++) {
								final Color cx = im.getPixelReader().getColor((int) (Math.random() * im.getWidth()), (int) (Math.random() * im.getHeight()));
								red += cx.getRed();
								green += cx.getGreen();
								blue += cx.getBlue();
								opacity += cx.getOpacity();
							}
							c = new Color(red / 8, green / 8, blue / 8, opacity / 8);
							textureColors.put(ms.getStrokeTexture().getType(), c);
						}
						gc.setStroke(c);
					} else {
						// Texture images are scaled to the map's tile size once per layer and
						// cached by type.
						WritableImage croppedImage = imagecache.get(ms.getStrokeTexture().getType());
						final int texturew = ms.getStrokeTexture().getWidth();
						// The texture tile is the texture width in model units scaled to pixels;
						// both sides come from the width, so the tile is square. Example: texture
						// 150, tile 60: 30 pixels.
						double w = texturew * mapData.getTileWidth() / 300.0;
						double h = texturew * mapData.getTileWidth() / 300.0;

						//Enlarge by half a pixel when the fraction is at most 0.5
						if (w - (int) w <= 0.5) {
							// Example: 30.0 has fraction 0 and becomes 30.5, while 30.7 stays as
							// it is.
							w += 0.5;
						}
						if (h - (int) h <= 0.5) {
							h += 0.5;
						}

						// The snapshot of the scaled ImageView becomes the cached pattern image.
						if (croppedImage == null) {
							final Image i = ((ImagePattern) stroke).getImage();
							final ImageView imageView = new ImageView(i);
							imageView.setFitWidth(w);
							imageView.setFitHeight(h);
							imageView.setSmooth(true);
							croppedImage = imageView.snapshot(null, null);
							imagecache.put(ms.getStrokeTexture().getType(), croppedImage);
						}

						if (croppedImage != null) {
							// The pattern is anchored by the scroll offset modulo its size so the
							// texture moves with the map while panning.
							gc.setStroke(new ImagePattern(croppedImage, w - offseth % w, h - offsetv % h, w, h, false));
						} else {
							gc.setStroke(new Color(0.0, 0.0, 0.0, 0.0));
						}
					}
				} else if (stroke instanceof ImagePattern) {
					// An image stroke without texture data is painted transparent.
					gc.setStroke(new Color(0.0, 0.0, 0.0, 0.0));
				} else {
					// A null stroke becomes transparent; any other paint is used as is.
					gc.setStroke(Objects.requireNonNullElseGet(stroke, () -> new Color(0.0, 0.0, 0.0, 0.0)));
				}

				final Paint fill = s.getFill();
				// Fills follow the same rules as strokes: averaged color on BATTLEMAT with
				// alternate icons, otherwise a cached texture scaled to the tile size.
				if (fill instanceof ImagePattern && ms.getFillTexture() != null) {
					if (useAlternateIcons && vl == ViewLevel.BATTLEMAT) {
						//On the BattleMat use a single averaged color instead of the fill image
						Color c = textureColors.get(ms.getFillTexture().getType());
						if (c == null) {
							final Image im = ((ImagePattern) fill).getImage();
							double red = 0.0;
							double green = 0.0;
							double blue = 0.0;
							double opacity = 0.0;
							for (int i = 0; i < 8; i++) {
								final Color cx = im.getPixelReader().getColor((int) (Math.random() * im.getWidth()), (int) (Math.random() * im.getHeight()));
								red += cx.getRed();
								green += cx.getGreen();
								blue += cx.getBlue();
								opacity += cx.getOpacity();
							}
							c = new Color(red / 8, green / 8, blue / 8, opacity / 8);
							textureColors.put(ms.getFillTexture().getType(), c);
						}
						gc.setFill(c);
					} else {
						// The fill cache shares the stroke cache, keyed only by texture type.
						WritableImage croppedImage = imagecache.get(ms.getFillTexture().getType());

						double w = ms.getFillTexture().getWidth() * mapData.getTileWidth() / 300.0;
						double h = ms.getFillTexture().getWidth() * mapData.getTileWidth() / 300.0;

						//Enlarge by half a pixel when the fraction is at most 0.5
						if (w - (int) w <= 0.5) {
							w += 0.5;
						}
						if (h - (int) h <= 0.5) {
							h += 0.5;
						}

						// The fill ImageView gets the truncated size, while the pattern below uses
						// the half-pixel size.
						if (croppedImage == null) {
							final Image i = ((ImagePattern) fill).getImage();
							final ImageView imageView = new ImageView(i);
							imageView.setFitWidth((int) w);
							imageView.setFitHeight((int) h);
							imageView.setSmooth(true);
							croppedImage = imageView.snapshot(null, null);
							imagecache.put(ms.getFillTexture().getType(), croppedImage);
						}

						if (croppedImage != null) {
							// Anchored to the scroll offset so the fill moves with the map.
							gc.setFill(new ImagePattern(croppedImage, w - offseth % w, h - offsetv % h, w, h, false));
						} else {
							gc.setFill(new Color(0.0, 0.0, 0.0, 0.0));
						}
					}
				} else if (fill instanceof ImagePattern) {
					gc.setFill(new Color(0.0, 0.0, 0.0, 0.0));
				} else {
					gc.setFill(Objects.requireNonNullElseGet(fill, () -> new Color(0.0, 0.0, 0.0, 0.0)));
				}

				// Dash and gap lengths are twice the stroke width times the tile width. Example:
				// stroke 0.05, tile 60: 6 pixels each.
				if (ms.getStrokeType() == StrokeType.DASHED) {
					gc.setLineDashes(new double[]{s.getStrokeWidth() * mapData.getTileWidth() * 2, s.getStrokeWidth() * mapData.getTileWidth() * 2});
				} else if (ms.getStrokeType() == StrokeType.DOTTED) {
					// Dotted lines are zero-length dashes separated by gaps of that same length.
					gc.setLineDashes(new double[]{0.0, s.getStrokeWidth() * mapData.getTileWidth() * 2});
				} else {
					gc.setLineDashes(null);
				}

				gc.setLineCap(s.getStrokeLineCap());
				gc.setLineJoin(s.getStrokeLineJoin());

				// Stroke width is in tiles and becomes pixels through the tile width; expedited
				// paints cap it at one pixel.
				double strokewidth = s.getStrokeWidth() * hexWidth;
				if (expedited && strokewidth > 1) {
					strokewidth = 1;
				}
				gc.setLineWidth(strokewidth);
				// Effects build on each other: drop shadow first, inner shadow taking it as input,
				// then box blur over both, with sizes scaled by tile size over 300.
				if (mapData.getShow().isShadows() && ms.isDropShadow() && ms.getDsColor() != null) {
					final DropShadow ds = new DropShadow();
					ds.setSpread(ms.getDsSpread());
					ds.setRadius(ms.getDsRadius() * mapData.getTileWidth() / 300.0);
					ds.setColor(ms.getDsColor());
					ds.setOffsetX(ms.getDsOffsetX() * mapData.getTileWidth() / 300.0);
					ds.setOffsetY(ms.getDsOffsetY() * mapData.getTileHeight() / 300.0);

					gc.setEffect(ds);
				}

				// The inner shadow wraps whatever effect is already set, so both apply.
				if (mapData.getShow().isShadows() && ms.isInnerShadow() && ms.getInsColor() != null) {
					final InnerShadow is = new InnerShadow();
					is.setOffsetX(ms.getInsOffsetX() * mapData.getTileWidth() / 300.0);
					is.setOffsetY(ms.getInsOffsetY() * mapData.getTileHeight() / 300.0);
					// getEffect(null) returns the current effect without copying it into a holder.
					if (gc.getEffect(null) != null) {
						is.setInput(gc.getEffect(null));
					}

					is.setColor(ms.getInsColor());
					is.setChoke(ms.getInsChoke());
					is.setRadius(ms.getInsRadius() * mapData.getTileWidth() / 300.0);

					gc.setEffect(is);
				}

				// Box blur wraps the effects set before it.
				if (mapData.getShow().isShadows() && ms.isBoxBlur()) {
					final BoxBlur bb = new BoxBlur();
					if (gc.getEffect(null) != null) {
						bb.setInput(gc.getEffect(null));
					}
					bb.setHeight(ms.getBbHeight() * mapData.getTileHeight() / 300.0);
					bb.setWidth(ms.getBbWidth() * mapData.getTileWidth() / 300.0);
					bb.setIterations(ms.getBbIterations());

					gc.setEffect(bb);
				}

				// The GM-only glow, a red half-transparent halo, replaces any effect set above
				// instead of chaining.
				if (mapData.getShow().isGMOnlyGlow() && ms.isGmOnly()) {
					final DropShadow ds = new DropShadow();
					ds.setSpread(2);
					ds.setRadius(2);
					ds.setColor(new Color(1.0, 0.0, 0.0, 0.5));
					ds.setOffsetX(0.0);
					ds.setOffsetY(0.0);

					gc.setEffect(ds);
				}

				// Polygons, arcs and paths paint themselves; other shape types draw nothing here.
				if (s instanceof Polygon) {
					final Polygon p = (Polygon) s;
					drawPolygon(gc, offseth, offsetv, hexHeight, hexWidth, ms, p);
				} else if (s instanceof Arc) {
					final Arc a = (Arc) s;

					// Arcs with their own opacity combine it with the layer opacity for this shape
					// only; the previous alpha comes back afterwards.
					final double alpha = gc.getGlobalAlpha();
					if (a.getOpacity() != 1.0) {
						gc.setGlobalAlpha(calculateAlpha(ms.getMapLayer(), a.getOpacity()));
					}

					final Point2D centerPt = getScreenCoordsFromModelCoords(a.getCenterX(), a.getCenterY(), offseth, offsetv, hexWidth, hexHeight);
					// Zero offsets make this a pure scaling of the radii into pixels.
					final Point2D radius = getScreenCoordsFromModelCoords(a.getRadiusX(), a.getRadiusY(), 0.0, 0.0, hexWidth, hexHeight);

					// Fill and stroke are each drawn only when present; a stroke width of 0 skips
					// the outline.
					if (s.getFill() != null) {
						gc.fillArc(centerPt.getX() - radius.getX(), centerPt.getY() - radius.getY(), radius.getX() * 2.0, radius.getY() * 2.0, a.getStartAngle(), a.getLength(), a.getType());
					}

					if (s.getStrokeWidth() != 0.0) {
						gc.strokeArc(centerPt.getX() - radius.getX(), centerPt.getY() - radius.getY(), radius.getX() * 2.0, radius.getY() * 2.0, a.getStartAngle(), a.getLength(), a.getType());
					}

					// Effects apply to this shape only and are cleared after it.
					gc.setEffect(null);
					gc.setGlobalAlpha(alpha);
				} else if (s instanceof Path) {
					final Path p = (Path) s;

					// Path opacity works as for arcs, restored after the path.
					final double alpha = gc.getGlobalAlpha();
					if (p.getOpacity() != 1.0) {
						gc.setGlobalAlpha(calculateAlpha(ms.getMapLayer(), p.getOpacity()));
					}

					// drawPath only builds the path on the context; it is stroked just below.
					drawPath(gc, offseth, offsetv, hexHeight, hexWidth, ms, p);

					// The main line is stroked before extra lines, so hatches and ties lie over
					// it.
					gc.stroke();

					// Cross hatch, railroad and elevation styles add extra lines along the path,
					// drawn with the extra line width.
					if (ms.getStrokeType() == StrokeType.CROSS_HATCH || ms.getStrokeType() == StrokeType.RAILROAD || ms.getStrokeType() == StrokeType.ELEVATION || ms.getStrokeType() == StrokeType.ELEV_INVERTED) {
						gc.setLineWidth(ms.getExtraLineWidth() / 100.0 * hexWidth);
						drawPathExtraLines(gc, offseth, offsetv, hexHeight, hexWidth, ms, p);
						gc.stroke();
					}

					// The path is filled after stroking, with the fill set above.
					gc.fill();
					gc.setEffect(null);
					gc.setGlobalAlpha(alpha);
				}

				// Coast shapes get a second pass: their points are filled as a polygon with no
				// stroke, with effects cleared.
				if (ms.getStrokeType() == StrokeType.COAST) {
					gc.setEffect(null);
					// The point list is flattened into alternating x and y values for the Polygon
					// constructor.
					final double[] pts = new double[ms.getShapePoints().size() * 2];
					int count = 0;
					for (final Point2D pt : ms.getShapePoints()) {
						pts[count] = pt.getX();
						count++;
						pts[count] = pt.getY();
						count++;
					}

					// A stroke width of 0 makes drawPolygon fill without outlining.
					final Polygon poly = new Polygon(pts);
					poly.setStrokeWidth(0.0);
					drawPolygon(gc, offseth, offsetv, hexHeight, hexWidth, ms, poly);
				}

				// Expedited paints stop before the vertex markers.
				if (expedited) {
					//Point markers are not drawn in expedited mode
					return 0;
				}
				// Markers show for selected shapes, and for every shape while the shapes select
				// tool is active with nothing selected.
				if (getCurrentObjects().contains(ms) || (getCurrentObjects().size() == 0 && ShapesToolbox.shapesSelectButton != null && ShapesToolbox.shapesSelectButton.isSelected())) {
					final List<Point2D> pts = ms.getShapePoints();
					boolean isCurve = false;
					if (ms.getShape() instanceof Path) {
						// A path counts as a curve when one of its first five elements is a cubic
						// curve.
						for (int i = 0; i < Math.min(5, ((Path) ms.getShape()).getElements().size()); i++) {
							final PathElement pe = ((Path) ms.getShape()).getElements().get(i);
							if (pe instanceof CubicCurveTo) {
								isCurve = true;
								break;
							}
						}
					}
					// The pending curve handles are added to the point list used for markers.
					if (curveTo1 != null) {
						pts.add(curveTo1);
					}
					if (curveTo2 != null) {
						pts.add(curveTo2);
					}

					// One 5-pixel dot per point.
					for (int i = 0; i < pts.size(); i++) {
						//draw a dot at each vertex
						final Point2D modelPt = pts.get(i);
						final Point2D pt = getScreenCoordsFromModelCoords(modelPt.getX(), modelPt.getY(), offseth, offsetv, hexWidth, hexHeight);
						// With the select tool active and nothing selected, all points show as
						// light cyan dots with gray rims.
						if (getCurrentObjects().size() == 0 && ShapesToolbox.shapesSelectButton != null && ShapesToolbox.shapesSelectButton.isSelected()) {
							//empty shapes tool selection, show LIGHTCYAN
							gc.setFill(Color.LIGHTCYAN);
							gc.fillOval(pt.getX() - 2, pt.getY() - 2, 5, 5);
							gc.setStroke(Color.GRAY);
							gc.setLineWidth(1.0);
							gc.strokeOval(pt.getX() - 2, pt.getY() - 2, 5, 5);
						} else if (i == 0) {
							gc.setFill(Color.GREEN);
							gc.fillOval(pt.getX() - 2, pt.getY() - 2, 5, 5);
						} else if (i == pts.size() - 1 && !isCurve || (isCurve && pts.size() % 3 == 1 && i == pts.size() - 3)) {
							// For straight shapes the last point is red; for curves whose point
							// count leaves remainder 1 when divided by 3, it is the point three
							// from the end. Example with 7 curve points: 0 green, 4 red, 2, 3, 5
							// and 6 yellow, 1 aqua.
							gc.setFill(Color.RED);
							gc.fillOval(pt.getX() - 2, pt.getY() - 2, 5, 5);
						} else if (isCurve && (i % 3 == 0 || i % 3 == 2)) {
							// On curves, points whose index leaves remainder 0 or 2 modulo 3 are
							// yellow; the rest are aqua.
							gc.setFill(Color.YELLOW);
							gc.fillOval(pt.getX() - 2, pt.getY() - 2, 5, 5);
						} else {
							gc.setFill(Color.AQUA);
							gc.fillOval(pt.getX() - 2, pt.getY() - 2, 5, 5);
						}
					}
				}
			}

			// Painted and filtered-out shapes all return 0.
			return 0;
		}

		/**
		 * Fills and strokes a polygon from its flat list of model x,y pairs, converting each pair
		 * to screen.
		 */
		private void drawPolygon(final GraphicsContext gc, final double offseth, final double offsetv, final double hexHeight, final double hexWidth, final MapShape ms, final Polygon p) {

			// An odd count of values leaves the last one unused.
			final double[] xs = new double[p.getPoints().size() / 2];
			final double[] ys = new double[p.getPoints().size() / 2];
			for (int i = 0; i < p.getPoints().size() - 1; i += 2) {
				final double x = p.getPoints().get(i);
				final double y = p.getPoints().get(i + 1);
				final Point2D pt = getScreenCoordsFromModelCoords(x, y, offseth, offsetv, hexWidth, hexHeight);
				xs[i / 2] = pt.getX();
				final double yVal = pt.getY();
				ys[i / 2] = yVal;
			}

			// Polygon opacity combines with the layer opacity for this polygon only.
			final double alpha = gc.getGlobalAlpha();
			if (p.getOpacity() != 1.0) {
				gc.setGlobalAlpha(calculateAlpha(ms.getMapLayer(), p.getOpacity()));
			}

			// A null fill skips filling.
			if (p.getFill() != null) {
				gc.fillPolygon(xs, ys, xs.length);
			}

			// Gradient edges stroke the outline several times, wider and fainter each time, so the
			// edge fades out.
			if (ms.isGradientEdge() && mapData.getShow().isShadows()) {
				final double origstrokewidth = p.getStrokeWidth();
				final double sw = origstrokewidth * hexWidth * 2;
				// Example: stroke 0.1 at tile width 80 gives sw = 16 and 4 loops; passes 1 to 3
				// draw widths 4, 8 and 12 at alphas 0.1875, 0.125 and 0.0625 times the layer
				// opacity.
				final int numLoops = (int) (sw / 4);
				for (double i = 1; i < numLoops; i += 1.0) {
					gc.setGlobalAlpha(calculateAlpha(ms.getMapLayer(), ((1 - i / numLoops) / 4)));
					gc.setLineWidth(sw * i / numLoops);
					gc.strokePolygon(xs, ys, xs.length);
				}
				// The polygon's stroke width is set back to the value read before the loop.
				p.setStrokeWidth(origstrokewidth);
			} else if (p.getStrokeWidth() > 0) {
				gc.strokePolygon(xs, ys, xs.length);
			}

			// Alpha and effect are reset for the next shape.
			gc.setGlobalAlpha(alpha);
			gc.setEffect(null);
		}

		/**
		 * Draws text along a chain of Bezier curves, one character at a time, each rotated to the
		 * curve direction at its position.
		 */
		public void drawTextOnMultiSegmentPath(final GraphicsContext gc, final String text, final List<CubicCurve> segments) {
			double currentPos = 0.0; // Tracks "distance walked" along the path

			for (int i = 0; i < text.length(); i++) {
				final String charStr = String.valueOf(text.charAt(i));
				// Each character is measured with the context's current font.
				final double charWidth = getTextWidth(gc, charStr);

				// Use a "center-walk" so the character hangs correctly over the line
				final double targetDistance = currentPos + (charWidth / 2.0);

				// The character's centre is placed at the walked distance plus half its width.
				final PointAndAngle pa = getPointOnPath(segments, targetDistance);

				if (pa != null) {
					// save and restore keep each character's translate and rotate from affecting
					// the next.
					gc.save(); // Save state before transformation

					// 1. Move to the curve's coordinate
					gc.translate(pa.x, pa.y);
					// 2. Rotate to match the tangent angle
					gc.rotate(pa.angle);

					// 3. Draw character. Since we translated/rotated,
					// we draw so the character is centered at (0,0)
					gc.fillText(charStr, -charWidth / 2.0, 0);

					gc.restore(); // Restore to "normal" orientation
				}
				// Advance the distance by the character width for the next char
				currentPos += charWidth;
			}
		}

		/**
		 * Finds the point at a walked distance along the chain by adding up approximate curve
		 * lengths.
		 */
		private PointAndAngle getPointOnPath(final List<CubicCurve> segments, final double distance) {
			double accumulatedLength = 0.0;

			for (final CubicCurve curve : segments) {
				final double curveLength = approximateLength(curve);

				// The first curve that reaches the distance holds the point.
				if (distance <= accumulatedLength + curveLength) {
					// The target distance lies within this specific curve
					final double localT = (distance - accumulatedLength) / curveLength;
					return calculateBezierPointAndAngle(curve, localT);
				}

				accumulatedLength += curveLength;
			}
			// Characters beyond the chain's end are not drawn.
			return null; // Path is shorter than target distance
		}

        // Approximates the curve length by summing 100 straight segments
        private double approximateLength(CubicCurve c) {
            // Sums 100 straight pieces between points of the curve at t steps of 0.01.
            double length = 0;
            double prevX = c.getStartX();
            double prevY = c.getStartY();
            // The last step reaches t = 1, the curve's end point.
            for (int i = 1; i <= 100; i++) {
                double t = i / 100.0;
                Point2D p = getBezierPoint(c, t);
                length += Math.sqrt(Math.pow(p.getX() - prevX, 2) + Math.pow(p.getY() - prevY, 2));
                prevX = p.getX();
                prevY = p.getY();
            }
            return length;
        }

        // Point on the cubic bezier at parameter t (0..1)
        private Point2D getBezierPoint(CubicCurve c, double t) {
            // Standard cubic Bezier in Bernstein form: weights (1-t)^3, 3(1-t)^2 t, 3(1-t)t^2 and
            // t^3 on start, two controls and end.
            double invT = 1 - t;
            double x = Math.pow(invT, 3) * c.getStartX() + 3 * Math.pow(invT, 2) * t * c.getControlX1()
                    + 3 * invT * Math.pow(t, 2) * c.getControlX2() + Math.pow(t, 3) * c.getEndX();
            double y = Math.pow(invT, 3) * c.getStartY() + 3 * Math.pow(invT, 2) * t * c.getControlY1()
                    + 3 * invT * Math.pow(t, 2) * c.getControlY2() + Math.pow(t, 3) * c.getEndY();
            return new Point2D(x, y);
        }

        // Point on the cubic bezier at t plus the tangent angle there, in degrees
        private PointAndAngle calculateBezierPointAndAngle(CubicCurve c, double t) {
            // Same point formula as getBezierPoint, plus its derivative for the tangent.
            double invT = 1 - t;
            double x = Math.pow(invT, 3) * c.getStartX() + 3 * Math.pow(invT, 2) * t * c.getControlX1()
                    + 3 * invT * Math.pow(t, 2) * c.getControlX2() + Math.pow(t, 3) * c.getEndX();
            double y = Math.pow(invT, 3) * c.getStartY() + 3 * Math.pow(invT, 2) * t * c.getControlY1()
                    + 3 * invT * Math.pow(t, 2) * c.getControlY2() + Math.pow(t, 3) * c.getEndY();
            // first derivative of the curve
            double dx = 3 * Math.pow(invT, 2) * (c.getControlX1() - c.getStartX())
                    + 6 * invT * t * (c.getControlX2() - c.getControlX1())
                    + 3 * Math.pow(t, 2) * (c.getEndX() - c.getControlX2());
            // The derivative is a quadratic Bezier on the control point differences, times 3.
            double dy = 3 * Math.pow(invT, 2) * (c.getControlY1() - c.getStartY())
                    + 6 * invT * t * (c.getControlY2() - c.getControlY1())
                    + 3 * Math.pow(t, 2) * (c.getEndY() - c.getControlY2());
            // atan2 of the tangent gives the direction in degrees for the character rotation.
            return new PointAndAngle(x, y, Math.toDegrees(Math.atan2(dy, dx)));
        }

        /**
         * Width of one string in the context's current font, measured on an off-screen Text node.
         */
        private double getTextWidth(GraphicsContext gc, String charStr) {
            Text textNode = new Text(charStr);
            textNode.setFont(gc.getFont());
            return textNode.getLayoutBounds().getWidth();
        }

        /**
         * Builds the shape's path on the context in screen coordinates; the caller strokes and
         * fills it.
         */
        private void drawPath(GraphicsContext gc, double offseth, double offsetv, double hexHeight, double hexWidth, MapShape ms, Path p) {
            List<CubicCurve> cubicCurve = new ArrayList<>();
            // Coast paths get a null fill here.
            if (ms.getStrokeType() == MapShape.StrokeType.COAST) {
                gc.setFill(null);
            }

            // A new path discards whatever the context held, such as the handle lines from
            // selection overlays.
            gc.beginPath();
            Point2D prevpt = null;

            double distancesincelasthash = 0;
            // Rail spacing is a percentage of the tile width. Example: separation 10 at tile 60: 6
            // pixels to each side.
            double railwidthoffset = (hexWidth / 100 * ms.getExtraLineSeparation());
            for (int i = 0; i < p.getElements().size(); i++) {
                PathElement pe = p.getElements().get(i);
                // Moves start a new subpath and become the previous point for rails and curves.
                if (pe instanceof MoveTo mt) {
                    Point2D pt = getScreenCoordsFromModelCoords(mt.getX(), mt.getY(), offseth, offsetv, hexWidth, hexHeight);
                    gc.moveTo(pt.getX(), pt.getY());
                    prevpt = pt;
                } else if (pe instanceof ClosePath) {
                    gc.closePath();
                } else if (pe instanceof LineTo lt) {
                    Point2D pt = getScreenCoordsFromModelCoords(lt.getX(), lt.getY(), offseth, offsetv, hexWidth, hexHeight);
                    // Railroad paths draw no centre line, only the two rails added below.
                    if (ms.getStrokeType() != MapShape.StrokeType.RAILROAD) {
                        gc.lineTo(pt.getX(), pt.getY());
                    }
                    if (prevpt != null && ms.getStrokeType() == MapShape.StrokeType.ELEVATION || ms.getStrokeType() == MapShape.StrokeType.ELEV_INVERTED) {
                        prevpt = pt;
                    }
                    // Each railroad segment is drawn as two lines, offset by the rail spacing
                    // perpendicular to the segment on either side.
                    if (ms.getStrokeType() == MapShape.StrokeType.RAILROAD) {
                        // The previous point has to exist; a path that starts with a line and no
                        // move would fail here.
                        Point2D ptb = new Point2D(prevpt.getX(), prevpt.getY());
                        double distance = ptb.distance(pt);

                        double slopex = pt.getX() - ptb.getX();
                        double slopey = pt.getY() - ptb.getY();
                        // Dividing the perpendicular by the segment length makes the rail offset
                        // the same for any segment length.
                        double hypotlength = Math.sqrt(slopex * slopex + slopey * slopey);

                        // two parallel rails, offset to either side of the segment
                        gc.moveTo(ptb.getX() - slopey * railwidthoffset / hypotlength, ptb.getY() + slopex * railwidthoffset / hypotlength);
                        // The first rail sits on one side of the segment, the second rail on the
                        // other.
                        gc.lineTo(pt.getX() - slopey * railwidthoffset / hypotlength, pt.getY() + slopex * railwidthoffset / hypotlength);

                        gc.moveTo(ptb.getX() + slopey * railwidthoffset / hypotlength, ptb.getY() - slopex * railwidthoffset / hypotlength);
                        gc.lineTo(pt.getX() + slopey * railwidthoffset / hypotlength, pt.getY() - slopex * railwidthoffset / hypotlength);

                        distancesincelasthash += distance;

                        prevpt = pt;
                    }
                } else if (pe instanceof CubicCurveTo cubicTo) {
                    Point2D c1pt = getScreenCoordsFromModelCoords(cubicTo.getControlX1(), cubicTo.getControlY1(), offseth, offsetv, hexWidth, hexHeight);
                    Point2D c2pt = getScreenCoordsFromModelCoords(cubicTo.getControlX2(), cubicTo.getControlY2(), offseth, offsetv, hexWidth, hexHeight);
                    Point2D pt = getScreenCoordsFromModelCoords(cubicTo.getX(), cubicTo.getY(), offseth, offsetv, hexWidth, hexHeight);

                    // Curves are added to the path in screen coordinates.
                    gc.bezierCurveTo(c1pt.getX(), c1pt.getY(), c2pt.getX(), c2pt.getY(), pt.getX(), pt.getY());

                    // The curve is also collected, in screen space, as a CubicCurve from the
                    // previous point.
                    if (prevpt != null) {
                        CubicCurve cc =  new CubicCurve(prevpt.getX(), prevpt.getY(),
                                c1pt.getX(), c1pt.getY(),
                                c2pt.getX(), c2pt.getY(),
                                pt.getX(), pt.getY() );

                        cubicCurve.add( cc );

                    }
                    prevpt = pt;
                }
            }
        }


        /**
         * Adds hatch marks, elevation ticks or railroad ties at a fixed spacing along each
         * straight segment.
         */
        private void drawPathExtraLines(GraphicsContext gc, double offseth, double offsetv, double hexHeight, double hexWidth, MapShape ms, Path p) {
            // Starts a separate path so the extra lines can be stroked apart from the main line.
            gc.beginPath();
            Point2D prevpt = null;

            double distancesincelasthash = 0;
            // Spacing is a percentage of the tile width; 0 falls back to a sixth of a tile.
            double threshold = ms.getExtraLineDistance() / 100.0 * hexWidth;
            if (threshold == 0) {
                threshold = hexWidth / 6;
            }
            // Tick length is also a tile-width percentage, defaulting to an eighth of a tile.
            double elevationLength = ms.getExtraLineLength() / 100.0 * hexWidth;
            if (elevationLength == 0) {
                elevationLength = hexWidth / 8;
            }

            // An extra width of 0 keeps the current line width.
            double extraLineWidth = ms.getExtraLineWidth() / 100.0 * hexWidth;
            if (extraLineWidth == 0) {
                extraLineWidth = gc.getLineWidth();
            }

            // Leftover distance carries over from segment to segment, so ticks keep an even
            // spacing around corners. Example with spacing 10: a 25-pixel segment gets ticks at 10
            // and 20 and carries 5, so the next segment's first tick comes 5 pixels in.
            for (int i = 0; i < p.getElements().size(); i++) {
                PathElement pe = p.getElements().get(i);
                if (pe instanceof MoveTo mt) {
                    Point2D pt = getScreenCoordsFromModelCoords(mt.getX(), mt.getY(), offseth, offsetv, hexWidth, hexHeight);
                    gc.moveTo(pt.getX(), pt.getY());
                    prevpt = pt;
                } else if (pe instanceof ClosePath) {
                    gc.closePath();
                } else if (pe instanceof LineTo lt) {
                    Point2D pt = getScreenCoordsFromModelCoords(lt.getX(), lt.getY(), offseth, offsetv, hexWidth, hexHeight);
                    // Cross hatches run from each tick point to a point shifted along the segment
                    // and pushed sideways by the tick length.
                    if (ms.getStrokeType() == MapShape.StrokeType.CROSS_HATCH) {
                        Point2D ptb = new Point2D(prevpt.getX(), prevpt.getY());
                        Point2D ptCrossHatchDestination = null;
                        double distance = ptb.distance(pt);
                        double slopex;
                        double slopey;
                        int crossCount = 0;
                        double crossHatchDistanceX = 0;
                        double crossHatchDistanceY = 0;
                        double crossHatchDistanceFactor = Math.random() * 0.5 + 0.25;
                        // Seeding from the segment's start pixel makes the hatch offsets repeat
                        // between paints while that pixel stays the same; the Math.random factor
                        // above is replaced before any hatch uses it, because crossCount starts at
                        // 0.
                        Random r = new Random((int) ptb.getX() + (int) ptb.getY());
                        // Loops while the distance walked since the last tick plus what remains of
                        // the segment reaches the spacing.
                        while (distance + distancesincelasthash >= threshold) {
                            slopex = pt.getX() - ptb.getX();
                            slopey = pt.getY() - ptb.getY();
                            // Fraction of the remaining segment up to the next tick point.
                            double proportion = (threshold - distancesincelasthash) / distance;
                            double intersectx = slopex * proportion;
                            double intersecty = slopey * proportion;
                            double hypotlength = Math.sqrt(slopex * slopex + slopey * slopey);
                            // The tick point becomes the start of the remaining part of the
                            // segment.
                            ptb = new Point2D(ptb.getX() + intersectx, ptb.getY() + intersecty);

                            // pick a new random offset every third hatch
                            if (crossCount % 3 == 0) {
                                // A new random factor every third hatch, between -0.35 and 0.65.
                                crossHatchDistanceFactor = (r.nextDouble() - 0.5) + .15;
                            }
                            crossCount++;
                            // The hatch end is moved along the segment by the factor times the
                            // step just taken.
                            crossHatchDistanceX = ptb.getX() + intersectx * crossHatchDistanceFactor;
                            crossHatchDistanceY = ptb.getY() + intersecty * crossHatchDistanceFactor;

                            gc.setLineWidth(extraLineWidth);
                            gc.moveTo(ptb.getX(), ptb.getY());
                            if (ms.getStrokeType() == MapShape.StrokeType.CROSS_HATCH) {
                                gc.lineTo(crossHatchDistanceX - slopey * elevationLength / hypotlength, crossHatchDistanceY + slopex * elevationLength / hypotlength);
                            } else {
                                gc.lineTo(crossHatchDistanceX + slopey * elevationLength / hypotlength, crossHatchDistanceY - slopex * elevationLength / hypotlength);
                            }
                            // Moving back to the segment end keeps the hatch from joining the next
                            // stroke.
                            gc.moveTo(pt.getX(), pt.getY());

                            // After a tick, the count restarts from the tick point.
                            distancesincelasthash = 0;
                            distance = ptb.distance(pt);
                        }

                        // What remains after the last tick carries to the next segment.
                        distancesincelasthash += distance;
                        prevpt = pt;
                    }

                    if (prevpt != null && ms.getStrokeType() == MapShape.StrokeType.ELEVATION || ms.getStrokeType() == MapShape.StrokeType.ELEV_INVERTED) {
                        Point2D ptb = new Point2D(prevpt.getX(), prevpt.getY());
                        double distance = ptb.distance(pt);
                        double slopex;
                        double slopey;
                        // Elevation ticks stand perpendicular to the segment at each spacing
                        // point, on one side for ELEVATION and the other for ELEV_INVERTED.
                        while (distance + distancesincelasthash >= threshold) {
                            slopex = pt.getX() - ptb.getX();
                            slopey = pt.getY() - ptb.getY();
                            double proportion = (threshold - distancesincelasthash) / distance;
                            double intersectx = slopex * proportion;
                            double intersecty = slopey * proportion;
                            double hypotlength = Math.sqrt(slopex * slopex + slopey * slopey);
                            ptb = new Point2D(ptb.getX() + intersectx, ptb.getY() + intersecty);

                            gc.setLineWidth(extraLineWidth);
                            gc.moveTo(ptb.getX(), ptb.getY());
                            // The side is chosen by rotating the segment direction by 90 degrees
                            // one way or the other.
                            if (ms.getStrokeType() == MapShape.StrokeType.ELEVATION) {
                                gc.lineTo(ptb.getX() - slopey * elevationLength / hypotlength, ptb.getY() + slopex * elevationLength / hypotlength);
                            } else {
                                gc.lineTo(ptb.getX() + slopey * elevationLength / hypotlength, ptb.getY() - slopex * elevationLength / hypotlength);
                            }
                            gc.moveTo(pt.getX(), pt.getY());

                            distancesincelasthash = 0;
                            distance = ptb.distance(pt);
                        }

                        distancesincelasthash += distance;
                        prevpt = pt;

                    }
                    // Railroad ties cross the segment at each spacing point, reaching the tick
                    // length to both sides.
                    if (ms.getStrokeType() == MapShape.StrokeType.RAILROAD) {
                        Point2D ptb = new Point2D(prevpt.getX(), prevpt.getY());
                        double distance = ptb.distance(pt);
                        double slopex;
                        double slopey;
                        double hypotlength;
                        // railroad ties across the segment
                        while (distance + distancesincelasthash >= threshold) {
                            slopex = pt.getX() - ptb.getX();
                            slopey = pt.getY() - ptb.getY();
                            hypotlength = Math.sqrt(slopex * slopex + slopey * slopey);
                            double proportion = (threshold - distancesincelasthash) / distance;

                            double intersectx = slopex * proportion;
                            double intersecty = slopey * proportion;
                            ptb = new Point2D(ptb.getX() + intersectx, ptb.getY() + intersecty);

                            // A tie runs from one side of the track to the other through the tick
                            // point.
                            gc.moveTo(ptb.getX() - slopey * elevationLength / hypotlength, ptb.getY() + slopex * elevationLength / hypotlength);
                            gc.lineTo(ptb.getX() + slopey * elevationLength / hypotlength, ptb.getY() - slopex * elevationLength / hypotlength);
                            gc.moveTo(pt.getX(), pt.getY());

                            distancesincelasthash = 0;
                            distance = ptb.distance(pt);
                        }

                        distancesincelasthash += distance;
                        prevpt = pt;

                    }
                } else if (pe instanceof CubicCurveTo cubicTo) {
                    // Curve segments are added to the path but get no ticks.
                    Point2D c1pt = getScreenCoordsFromModelCoords(cubicTo.getControlX1(), cubicTo.getControlY1(), offseth, offsetv, hexWidth, hexHeight);
                    Point2D c2pt = getScreenCoordsFromModelCoords(cubicTo.getControlX2(), cubicTo.getControlY2(), offseth, offsetv, hexWidth, hexHeight);
                    Point2D pt = getScreenCoordsFromModelCoords(cubicTo.getX(), cubicTo.getY(), offseth, offsetv, hexWidth, hexHeight);
                    gc.bezierCurveTo(c1pt.getX(), c1pt.getY(), c2pt.getX(), c2pt.getY(), pt.getX(), pt.getY());
                }
            }
        }


        /**
         * Picks the tile range to paint. With no highlighted tile it is the visible window, one
         * extra tile before and two after; with one it is two tiles around that tile, clipped to
         * the grid.
         */
        private Map<String, Integer> calculateTerrainDrawStartAndEnds(int hexx, int hexy, double offseth, double offsetv, double hexHeight, double  hexWidth) {
            // The range is computed on the current level's grid, indexed [x][y].
            Terrain[][] t = mapData.getTerrain(viewLevel);

            // Example for tile (5,7): x 3 up to but not including 7 and y 5 up to but not
            // including 9.
            int xstart = Math.max(hexx - 2, 0);
            int xend = hexx < 0 ? t.length : Math.min(hexx + 2, t.length);
            int ystart = Math.max(hexy - 2, 0);
            int yend = hexy < 0 ? t[0].length : Math.min(hexy + 2, t[0].length);

            //If one of them (probably both) are zero, reset start to the first canvas point
            if (xstart == 0 && ystart == 0) {
                // When both starts are 0 the start is replaced by the tile at the window's
                // top-left, less one; this also applies to a highlighted tile within two tiles of
                // the corner.
                PointInt start = getTerrainFromModelPt(((offseth * 300) / hexWidth), ((offsetv * 300) / hexHeight));
                xstart = Math.max(start.getX() - 1, 0);
                ystart = Math.max(start.getY() - 1, 0);
            }

            //If both are at the map's bounds, reset end to the last visible canvas point
            if (xend == t.length && yend == t[0].length) {
                // When both ends reach the grid edge the end is replaced by the tile at the
                // window's bottom-right plus two, clipped to the grid.
                PointInt end = getTerrainFromModelPt(((offseth + getWidth()) * 300) / hexWidth, ((offsetv + getHeight()) * 300) / hexHeight);
                xend = Math.min(end.getX() + 2, t.length);
                yend = Math.min(end.getY() + 2, t[0].length);
            }

            // The caller reads the four bounds by these keys.
            Map<String, Integer> out = new HashMap<>();

            out.put("xstart", xstart);
            out.put("xend", xend);
            out.put("ystart", ystart);
            out.put("yend", yend);

            return out;
        }

        // Set the GM-only flag of every terrain tile the selection touches
        public void setTerrainGMOnly(Shape polyselected, boolean gmonly) {
            // Zero offsets make the tile polygons land in absolute map pixels, so the selection
            // shape has to be given in the same space.
            final double offseth = 0;
            final double offsetv = 0;
            final Terrain[][] t = mapData.getTerrain(viewLevel);

            final double wpt75 = mapData.getTileWidth() * .75;
            final double hpt75 = mapData.getTileHeight() * .75;

            // Shape.intersect needs painted shapes, so the selection and each tile get a fill and
            // stroke.
            polyselected.setStrokeWidth(1);
            polyselected.setStroke(Color.RED);
            polyselected.setFill(Color.RED);

            // Every tile of the current level is tested, visible or not.
            for (int y = 0; y < t[0].length; y++) {
                for (int x = 0; x < t.length; x++) {
                    // Tiles without a type are left unchanged.
                    if (t[x][y].getType() != null) {
                        Point2D pt = calculateTerrainPointXY(x, y, offseth, offsetv, mapData.getTileWidth(), mapData.getTileHeight());
                        Polygon terrainp = t[x][y].getPolygon(pt.getX(), pt.getY(), mapData.getTileWidth(), mapData.getTileHeight(), wpt75, hpt75, mapData.getTileOrientation());

                        terrainp.setFill(Color.RED);
                        terrainp.setStrokeWidth(1);
                        terrainp.setStroke(Color.RED);

                        // The intersection of a tile with the selection is an empty Path when they
                        // do not overlap.
                        Shape s = Shape.intersect(terrainp, polyselected);

                        //path with no elements means no overlap
                        if (s instanceof Path && ((Path) s).getElements().size() > 0) {
                            // Both flags are set on every tile that overlaps the selection.
                            t[x][y].setGmOnly(gmonly);
                            t[x][y].setTempGMOnly(gmonly);
                        }
                    }
                }
            }
        }
		/**
		 * Paints a tile range at the current level: terrain, grid numbers, GM-only overlays and
		 * selection borders. Flags pick water or land, numbers, fill, GM-only-only and blur.
		 */
		private void drawTerrain(Map<String, Integer> startsandendsmap, GraphicsContext gc, double offseth,
				double offsetv, double hexHeight, double hexWidth, boolean paintterrain, boolean paintnumbers,
				boolean onlywater,
				boolean fill, Set<PointInt> hiddenterraincoords, boolean onlyGMOnly, ViewLevel vl, boolean blur) {
			// The static Terrain timing counters are reset for each call.
			Terrain.drawImageTime = 0;
			Terrain.calcLocTime = 0;
			Terrain.setupTime = 0;
			Terrain.offsetTime = 0;
			// The grid is read for the current view level; the vl parameter only decides whether
			// missing tiles are created.
			Terrain[][] t = mapData.getTerrain(viewLevel);
			int xstart = startsandendsmap.get("xstart");
			int xend = startsandendsmap.get("xend");
			int ystart = startsandendsmap.get("ystart");
			int yend = startsandendsmap.get("yend");

			final Font prefont = gc.getFont();
			// Number font size is a percentage of the tile height.
			final double fontsize = (double) mapData.getNumbering().getFontSize() / 100
					* mapData.getTileHeight();
			// The number font is set once for the whole pass and the previous font restored at the
			// end.
			if (paintnumbers) {
				FontWeight fw = FontWeight.NORMAL;
				if (mapData.getNumbering().getFontStyle() == NumberingData.FontStyle.BOLD)
					fw = FontWeight.BOLD;
				FontPosture fp = FontPosture.REGULAR;
				if (mapData.getNumbering().getFontStyle() == NumberingData.FontStyle.ITALIC)
					fp = FontPosture.ITALIC;
				final Font f = Font.font(mapData.getNumbering().getFontName(), fw, fp, fontsize);
				gc.setTextAlign(TextAlignment.CENTER);
				gc.setFont(f);
			}

			// Slot 0 of grid width and color also outlines each tile.
			gc.setLineWidth(mapData.getGrid().getWidth()[0]);
			final Color gridcolor = mapData.getGrid().getColor()[0];
			final double wpt75 = mapData.getTileWidth() * 0.75;
			final double hpt75 = mapData.getTileHeight() * 0.75;
			long terraincopytime = 0;
			long terraincopyfinishtime = 0;
			long nearestneighborfilltime = 0;
			long paintterrainandbordertime = 0;
			long calcterrainpttime = 0;
			long paintnumberstime = 0;

			// Created once, at the first missing PROVINCE tile of the pass.
			Terrain[][] terraincopy = null;
			Map<Point2D, Terrain> selectedTerrain = new HashMap<>();
			// Rows are walked in half steps: even columns paint on whole steps and odd columns on
			// half steps, so tiles are painted by vertical position. Example: 2.0 paints even
			// columns of row 2 and 2.5 odd columns of row 2.
			for (double yVal = ystart; yVal < yend; yVal += 0.5) {// going in 0.5 increments
				// Row labels start from the numbering's first row instead of 0.
				final int ynumber = (int) yVal + mapData.getNumbering().getFirstRow();
				String ystr = "";
				if (paintnumbers) {

					// Padding fills the number to a minimum width: ZERO to 2 digits, DOUBLE_ZERO
					// to 3, TRIPLE_ZERO to 4. Example with DOUBLE_ZERO: 7 becomes "007", 42
					// becomes "042" and -5 becomes "-005".
					if (ynumber > -10 && ynumber < 10
							&& (mapData.getNumbering().getPrePadNums() == NumberingData.PrePadNums.ZERO
									|| mapData.getNumbering().getPrePadNums() == NumberingData.PrePadNums.DOUBLE_ZERO
									|| mapData.getNumbering().getPrePadNums() == NumberingData.PrePadNums.TRIPLE_ZERO)) {
						ystr = "0";
					}
					if (ynumber > -100 && ynumber < 100
							&& (mapData.getNumbering().getPrePadNums() == NumberingData.PrePadNums.TRIPLE_ZERO
									|| mapData.getNumbering().getPrePadNums() == NumberingData.PrePadNums.DOUBLE_ZERO))
						ystr = "0" + ystr;
					if (ynumber > -1000 && ynumber < 1000
							&& mapData.getNumbering().getPrePadNums() == NumberingData.PrePadNums.TRIPLE_ZERO)
						ystr = "0" + ystr;

					// A minus sign goes before the padding.
					if (ynumber < 0)
						ystr = "-" + ystr + Math.abs(ynumber);
					else
						ystr = ystr + ynumber;
				}
				// Columns run within the computed range.
				for (int x = xstart; x < xend; x++) {
					final int y = (int) yVal;
					// Each tile is painted once in the pass for its column parity.
					if ((x % 2 == 0) ? (y == yVal) : (y != yVal)) {// just one update per y, as y gives two rows
						// A missing tile at PROVINCE level is created on demand from the parent
						// level by a nearest-neighbour fill.
						if (t[x][y] == null) { // provide filler terrain
							if (vl == ViewLevel.PROVINCE) {
								long time = System.nanoTime();
								// The copy area reaches two province factors beyond the drawn
								// range, clipped to the grid.
								final int xcopystart = Math.max(0,
										xstart - (mapData.getView().getProvinceFactor() * 2));
								final int ycopystart = Math.max(0,
										ystart - (mapData.getView().getProvinceFactor() * 2));
								final int xcopyend = Math.min(t.length,
										xend + (mapData.getView().getProvinceFactor() * 2));
								final int ycopyend = Math.min(t[0].length,
										yend + (mapData.getView().getProvinceFactor() * 2));
								// The copy and its log line happen once per pass.
								if (terraincopy == null) {
									MapUI.this.WLogger
											.addLogText(
													"Generating Province: " + xcopystart + "," + ycopystart
															+ ":" + xcopyend + "," + ycopyend,
													false);
									terraincopy = new Terrain[xcopyend - xcopystart][ycopyend - ycopystart];
									terraincopytime += System.nanoTime() - time;
									time = System.nanoTime();
									for (int xc = xcopystart; xc < xcopyend; xc++) {
										if (ycopyend - ycopystart >= 0){
											System.arraycopy(t[xc], ycopystart, terraincopy[xc - xcopystart], 0,
												ycopyend - ycopystart);
										}
									}
								}
								terraincopyfinishtime += System.nanoTime() - time;
								time = System.nanoTime();
								// The fill is given the live grid and this tile's position; the
								// null check below runs again afterwards, so a filled tile is
								// painted in the same pass.
								ChildMapTask.runNearestNeighborFillProvinceSingle(mapData, t, x, y,
										mapData.getView().getProvinceFactor(), addRandomness);
								nearestneighborfilltime += System.nanoTime() - time;
							}

						}
						// Tiles still missing or without a type are skipped.
						if (t[x][y] != null && t[x][y].getType() != null) {
							long time = System.nanoTime();
							Point2D pt = calculateTerrainPointXY(x, y, offseth, offsetv, hexWidth, hexHeight);
							// GM-only pass: only GM-only tiles are painted, with LIGHTGRAY passed,
							// and no numbers.
							if (onlyGMOnly) {
								if (t[x][y].isGmOnly()) {
									t[x][y].paint(gc, x, y, pt.getX(), pt.getY(), hexWidth, hexHeight, wpt75,
											hpt75, gridcolor, mapData.getTileOrientation(), false,
											false, fill, Color.LIGHTGRAY, MapUI.this.isUseAlternateIcons() && viewLevel == ViewLevel.BATTLEMAT, null);
								}
							}

							else {
								calcterrainpttime += System.nanoTime() - time;
								time = System.nanoTime();
								if (paintnumbers) {
									// Column labels start from the numbering's first column.
									final int xnumber = x + mapData.getNumbering().getFirstColumn();
									String xstr = "";
									if (xnumber > -10 && xnumber < 10
											&& (mapData.getNumbering().getPrePadNums() == NumberingData.PrePadNums.ZERO
											|| mapData.getNumbering()
													.getPrePadNums() == NumberingData.PrePadNums.DOUBLE_ZERO
											|| mapData.getNumbering()
													.getPrePadNums() == NumberingData.PrePadNums.TRIPLE_ZERO))
										xstr = "0";
									if (xnumber > -100 && xnumber < 100
											&& (mapData.getNumbering()
													.getPrePadNums() == NumberingData.PrePadNums.TRIPLE_ZERO
													|| mapData.getNumbering()
															.getPrePadNums() == NumberingData.PrePadNums.DOUBLE_ZERO))
										xstr = "0" + xstr;
									if (xnumber > -1000 && xnumber < 1000 && mapData.getNumbering()
											.getPrePadNums() == NumberingData.PrePadNums.TRIPLE_ZERO)
										xstr = "0" + xstr;

									if (xnumber < 0)
										xstr = "-" + xstr + Math.abs(xnumber);
									else
										xstr = xstr + xnumber;
									// Column then row by default, swapped for ROW_COL order,
									// joined by the separator.
									String text = (xstr + mapData.getNumbering().getSeparator() + ystr);
									if (mapData.getNumbering().getOrder() == NumberingData.OrderNumbers.ROW_COL)
										text = (ystr + mapData.getNumbering().getSeparator() + xstr);
									// Number placement depends on orientation and the chosen
									// position; with neither TOP nor MIDDLE the default place is
									// used.
									if (mapData.getTileOrientation() == HexOrientation.ROWS) {
										// Row hexes advance three quarters of a tile per row, and
										// odd rows are centred half a tile further right.
										double texty = y * hexHeight * 3.0 / 4.0 - offsetv - hexHeight / 6.0;
										if (mapData.getNumbering().getPosition() == NumberingData.NumberPosition.TOP)
											texty = y * hexHeight * 3.0 / 4.0 - offsetv - hexHeight / 2.0 - fontsize
													+ hexHeight / 7.0;
										else if (mapData.getNumbering()
												.getPosition() == NumberingData.NumberPosition.MIDDLE)
											texty = y * hexHeight * 3.0 / 4.0 - offsetv - hexHeight / 7.0
													- hexHeight / 4.0;
										t[x][y].paintText(gc, text,
												x * hexWidth + (y % 2 == 0 ? 0 : hexWidth / 2.0) + hexWidth / 2.0
														- offseth,
												texty, hexHeight,
												mapData.getNumbering().getFontColor());
									} else if (mapData.getTileOrientation() == HexOrientation.COLUMNS) {
										// Column hexes shift odd columns half a tile down.
										final double baseH = y * hexHeight + (x % 2 == 0 ? 0 : hexHeight / 2.0);
										double texty = baseH - offsetv - 0 - hexHeight / 20.0;
										if (mapData.getNumbering().getPosition() == NumberingData.NumberPosition.TOP)
											texty = baseH - offsetv - hexHeight / 2.0 - fontsize - hexHeight / 20.0;
										if (mapData.getNumbering().getPosition() == NumberingData.NumberPosition.MIDDLE)
											texty = baseH - offsetv - fontsize - hexHeight / 5.0;
										t[x][y].paintText(gc, text, x * hexWidth * 3.0 / 4.0 - offseth + hexWidth / 2.0,
												texty, hexHeight,
												mapData.getNumbering().getFontColor());
									} else {
										// Square tiles sit on a plain grid.
										final double baseH = y * hexHeight;
										double texty = baseH - offsetv - 0 - hexHeight / 20.0;
										if (mapData.getNumbering().getPosition() == NumberingData.NumberPosition.TOP)
											texty = baseH - offsetv - hexHeight / 2.0 - fontsize - hexHeight / 20.0;
										if (mapData.getNumbering().getPosition() == NumberingData.NumberPosition.MIDDLE)
											texty = baseH - offsetv - fontsize - hexHeight / 5.0;
										t[x][y].paintText(gc, text, x * hexWidth - offseth + hexWidth / 2.0,
												texty, hexHeight,
												mapData.getNumbering().getFontColor());
									}
								}
								// Water is detected from the type name containing "Water", "Sea"
								// or "Ocean", case-sensitive; the express painter tests for
								// "water" in lower case instead.
								final boolean iswater = t[x][y].getTypeName().contains("Water")
										|| t[x][y].getTypeName().contains("Sea")
										|| t[x][y].getTypeName().contains("Ocean");
								paintnumberstime += System.nanoTime() - time;
								// The water pass paints only water tiles and the land pass only
								// the others; GM-only tiles are painted only while GM-only content
								// is shown.
								if (((onlywater && iswater) || (!onlywater && !iswater))
										&& (!t[x][y].isGmOnly() || mapData.getShow().isGMOnly())) {
									time = System.nanoTime();
									if (paintterrain) {
										boolean painticon;
										// Icons are hidden on tiles listed by features that ask
										// for it.
										if (hiddenterraincoords != null)
											painticon = !hiddenterraincoords.contains(new PointInt(x, y));
										else
											painticon = true;
										// Blur settings go to the tile only when the map's blur is
										// on and this pass asks for blur.
										t[x][y].paint(gc, x, y, pt.getX(), pt.getY(), hexWidth, hexHeight, wpt75,
												hpt75, gridcolor, mapData.getTileOrientation(), painticon,
												false, fill, null, MapUI.this.isUseAlternateIcons() && viewLevel == ViewLevel.BATTLEMAT,
												mapData.getBlur().blur && blur?mapData.getBlur():null);
									}
									paintterrainandbordertime += System.nanoTime() - time;
									// While GM-only content is shown with glow, GM-only tiles get
									// a red border.
									if (mapData.getShow().isGMOnly() && mapData.getShow().isGMOnlyGlow()
											&& t[x][y].isGmOnly())
										t[x][y].paintBorder(gc, pt.getX(), pt.getY(), hexWidth, hexHeight, Color.RED,
												mapData.getTileOrientation());
									// Selected tiles are remembered with their screen point so
									// their borders can be drawn after all tiles.
									for (MapObject mo : currentObjects) {
										if (mo == t[x][y])
											selectedTerrain.put(pt, t[x][y]);
									}
								}
							}
						}
					}

				}
			}
			// Selection borders are drawn at three times the current line width, after the loop so
			// no neighbour tile covers them.
			double lineWidth = gc.getLineWidth();
			gc.setLineWidth(lineWidth * 3);
			for (Point2D selected : selectedTerrain.keySet()) {
				Terrain selectedT = selectedTerrain.get(selected);
				selectedT.paintBorder(gc, selected.getX(), selected.getY(), hexWidth, hexHeight, Color.YELLOW,
						mapData.getTileOrientation());
			}
			// The line width is put back for later drawing.
			gc.setLineWidth(lineWidth);
			gc.setFont(prefont);
		}

		/**
		 * Top-left of a tile's bounding box in screen pixels; callers add half a tile to get the
		 * centre.
		 */
		public Point2D calculateTerrainPointXY(int x, int y, double offseth, double offsetv, double hexWidth,
				double hexHeight) {

			// Example for COLUMNS, tile (3,2), 40 by 36 pixels, no offsets: x 3*30 = 90, and as
			// column 3 is odd, y 72+18 = 90.
			if (mapData.getTileOrientation() == HexOrientation.COLUMNS) {
				return new Point2D(x * hexWidth * 3.0 / 4.0 - offseth,
						y * hexHeight + (x % 2 == 0 ? 0 : hexHeight / 2.0) - offsetv);
			} else if (mapData.getTileOrientation() == HexOrientation.ROWS) {
				// Rows: odd rows move right half a tile and rows step three quarters of a tile
				// down.
				return new Point2D(x * hexWidth + (y % 2 == 0 ? 0 : hexWidth / 2.0) - offseth,
						y * hexHeight * 3.0 / 4.0 - offsetv);
			} else {
				// Square tiles are a plain grid.
				return new Point2D(x * hexWidth - offseth, y * hexHeight - offsetv);
			}
		}

		/**
		 * Overview painter: every tile of the grid becomes one filled rectangle with no icons,
		 * borders or culling.
		 */
		private void drawTerrainExpress(ViewLevel vl, GraphicsContext gc, double hexHeight, double hexWidth,
				boolean paintwater, boolean paintland, Paint overrideFill) {
			// These fractions place each rectangle centred on the tile's grid point.
			final double wpt75 = hexWidth * 0.75;
			final double hpt75 = hexHeight * 0.75;
			final double wpt5 = hexWidth * 0.5;
			final double hpt5 = hexHeight * 0.5;
			// Uses the vl grid passed in, which may be a parent level chosen for the overview.
			Terrain[][] t = mapData.getTerrain(vl);
			// The three loops differ only in where the rectangle goes.
			if (mapData.getTileOrientation() == HexOrientation.COLUMNS) {
				for (int y = 0; y < t[0].length; y++) {
					for (int x = 0; x < t.length; x++) {
						if (t[x][y] != null && t[x][y].getType() != null) {
							// A tile is shown unless it is GM-only while GM-only content is
							// hidden.
							boolean showtile = (!t[x][y].isGmOnly()
									|| (t[x][y].isGmOnly() && mapData.getShow().isGMOnly())) ? true : false;
							// Water here means a type whose type string contains "water" in any
							// case.
							if ((paintwater && t[x][y].getType().getType().toLowerCase().contains("water"))
									|| (paintland && !t[x][y].getType().getType().toLowerCase().contains("water"))) {
								// Fill priority: "Empty" tiles black, icy tiles alice blue for
								// water names and white otherwise, then the tile's own background
								// color, then its type's color.
								if (t[x][y].getTypeName().equals("Empty"))
									gc.setFill(Color.BLACK);
								else if (t[x][y].isIcy()) {
									if (t[x][y].getTypeName().toLowerCase().contains("water"))
										gc.setFill(Color.ALICEBLUE);
									else
										gc.setFill(Color.WHITE);
								} else if (t[x][y].getBackgroundColor() != null)
									gc.setFill(t[x][y].getBackgroundColor());
								else
									gc.setFill(t[x][y].getType().getBgColor());
								// Hidden tiles take the override fill when one is given; with none
								// they keep their normal color.
								if (!showtile && overrideFill != null)
									gc.setFill(overrideFill);
								// Example for COLUMNS with 2-pixel tiles, tile (3,1): x = 4.5 - 1
								// = 3.5 and y = 2 + 1 - 1 = 2.
								gc.fillRect(x * wpt75 - wpt5, y * hexHeight + (x % 2 == 0 ? 0 : hpt5) - hpt5,
										hexWidth, hexHeight);
							}
						}
					}
				}
			} else if (mapData.getTileOrientation() == HexOrientation.ROWS) {
				for (int y = 0; y < t[0].length; y++) {
					for (int x = 0; x < t.length; x++) {
						if (t[x][y] != null && t[x][y].getType() != null) {
							boolean showtile = (!t[x][y].isGmOnly()
									|| (t[x][y].isGmOnly() && mapData.getShow().isGMOnly())) ? true : false;
							if ((paintwater && t[x][y].getType().getType().toLowerCase().contains("water"))
									|| (paintland && !t[x][y].getType().getType().toLowerCase().contains("water"))) {
								if (t[x][y].getTypeName().equals("Empty"))
									gc.setFill(Color.BLACK);
								else if (t[x][y].isIcy()) {
									if (t[x][y].getTypeName().toLowerCase().contains("water"))
										gc.setFill(Color.ALICEBLUE);
									else
										gc.setFill(Color.WHITE);
								} else if (t[x][y].getBackgroundColor() != null)
									gc.setFill(t[x][y].getBackgroundColor());
								else
									gc.setFill(t[x][y].getType().getBgColor());
								if (!showtile && overrideFill != null)
									gc.setFill(overrideFill);
								// Rows: odd rows move half a tile right, and rows step three
								// quarters of a tile.
								gc.fillRect(x * hexWidth + (y % 2 == 0 ? 0 : wpt5) - wpt5, y * hpt75 - hpt5, hexWidth,
										hexHeight);
							}
						}
					}
				}
			} else {
				for (int y = 0; y < t[0].length; y++) {
					for (int x = 0; x < t.length; x++) {
						if (t[x][y] != null && t[x][y].getType() != null) {
							boolean showtile = (!t[x][y].isGmOnly()
									|| (t[x][y].isGmOnly() && mapData.getShow().isGMOnly())) ? true : false;
							if ((paintwater && t[x][y].getType().getType().toLowerCase().contains("water"))
									|| (paintland && !t[x][y].getType().getType().toLowerCase().contains("water"))) {
								if (t[x][y].getTypeName().equals("Empty"))
									gc.setFill(Color.BLACK);
								else if (t[x][y].isIcy()) {
									if (t[x][y].getTypeName().toLowerCase().contains("water"))
										gc.setFill(Color.ALICEBLUE);
									else
										gc.setFill(Color.WHITE);
								} else if (t[x][y].getBackgroundColor() != null)
									gc.setFill(t[x][y].getBackgroundColor());
								else
									gc.setFill(t[x][y].getType().getBgColor());
								if (!showtile && overrideFill != null)
									gc.setFill(overrideFill);
								// Square rectangles are placed at the tile corner with no centring
								// shift.
								gc.fillRect(x * hexWidth, y * hexHeight, hexWidth, hexHeight);
							}
						}
					}
				}
			}
		}
        /**
         * Covers the map outside the icosahedral net with the mask color, using one polygon along
         * the top and one along the bottom.
         */
        public void paintIcosahedralMask(GraphicsContext gc, MapData data, double offseth, double offsetv, double hexWidth, double hexHeight, ViewLevel vl) {

            // The triangle size for the level sets where the zigzag points fall.
            final double triangleSize = data.getView().getTriangleSize(vl);

            gc.setFill(data.getMaskColor());
            // Column hexes and all other orientations use different point sets.
            if (data.getTileOrientation() == HexOrientation.COLUMNS) {
                /*
                 * paint geodesic border
                 *
                 * looking at the outside map, to check the various inflection points, the
                 * visible width is determined by either the odd or even maps, hence here we
                 * check if the size is odd or even, and thereby define the width by multiples
                 * of either width or width/2:
                 */
                double[] x2s = getNorthXsColumns(triangleSize, hexWidth, offseth);
                double[] y2s = getNorthYsColumns(triangleSize, hexWidth, hexHeight, offsetv, vl);
                // Both polygons are filled with the same mask color.
                gc.fillPolygon(x2s, y2s, x2s.length);

                double[] xs = getSouthXsColumns(triangleSize, hexWidth, offseth);
                double[] ys = getSouthYsColumns(triangleSize, hexHeight, offsetv, vl);
                gc.fillPolygon(xs, ys, xs.length);

            } else {
                // Row layout points.
                double[] x2s = getNorthXsRows(triangleSize, hexWidth, offseth);
                double[] y2s = getNorthYsRows(triangleSize, hexHeight, offsetv);
                gc.fillPolygon(x2s, y2s, x2s.length);

                double[] xs = getSouthXsRows(triangleSize, hexWidth, offseth);
                double[] ys = getSouthYsRows(triangleSize, hexHeight, offsetv);
                gc.fillPolygon(xs, ys, xs.length);
            }
        }

        /**
         * If tileOrientation == COLUMNS
         */
        public double[] getNorthXsColumns(double triangleSize, double hexWidth, double offseth) {
            // The x points step by half a triangle along the top edge, shifted by half a tile for
            // even sizes and a full tile for odd.
            double offset = (triangleSize % 2 == 0) ? hexWidth / 2 : hexWidth;
            // The points alternate between the base line and the top, forming the zigzag, and
            // close back to x 0.
            double[] xs = {
                0,
                offset,
                triangleSize * .5 * hexWidth * 3 / 4 + offset,
                triangleSize * 1.0 * hexWidth * 3 / 4 + offset,
                triangleSize * 1.5 * hexWidth * 3 / 4 + offset,
                triangleSize * 2.0 * hexWidth * 3 / 4 + offset,
                triangleSize * 2.5 * hexWidth * 3 / 4 + offset,
                triangleSize * 3.0 * hexWidth * 3 / 4 + offset,
                triangleSize * 3.5 * hexWidth * 3 / 4 + offset,
                triangleSize * 4.0 * hexWidth * 3 / 4 + offset,
                triangleSize * 4.5 * hexWidth * 3 / 4 + offset,
                triangleSize * 5.5 * hexWidth * 3 / 4 + offset,
                triangleSize * 5.5 * hexWidth * 3 / 4 + hexWidth * 3 + offset,
                triangleSize * 5.5 * hexWidth * 3 / 4 + hexWidth * 3 + offset,
                0,
            };

            // Panning shifts every point by the scroll offset.
            for (int i = 0; i < xs.length; i++) {
                xs[i] -= offseth;
            }
            return xs;
        }

        /**
         * If tileOrientation == COLUMNS
         */
        public double[] getNorthYsColumns(double triangleSize, double hexWidth, double hexHeight, double offsetv, ViewLevel vl) {
            double ys[];
            double ht3quarter = hexHeight * 3 / 4;
            // The vertical shift depends on whether the triangle size is a multiple of 4.
            double offset = (triangleSize % 4 == 0) ? 0 : hexWidth / 2;

            ys = new double[]{
                    triangleSize * ht3quarter + hexHeight / 2 + offset,
                    triangleSize * ht3quarter + hexHeight / 2 + offset,
                    .5 * hexHeight + offset,
                    triangleSize * ht3quarter + hexHeight / 2 + offset,
                    .5 * hexHeight + offset,
                    triangleSize * ht3quarter + hexHeight / 2 + offset,
                    .5 * hexHeight + offset,
                    triangleSize * ht3quarter + hexHeight / 2 + offset,
                    .5 * hexHeight + offset,
                    triangleSize * ht3quarter + hexHeight / 2 + offset,
                    .5 * hexHeight + offset,
                    2 * triangleSize * ht3quarter + hexHeight / 2 + offset,
                    2 * triangleSize * ht3quarter + hexHeight / 2 + offset,
                    -hexHeight,
                    -hexHeight
            };
            // CONTINENT and KINGDOM views push positive points down and others up by half the
            // level factor in tiles.
            for (int i = 0; i < ys.length; i++) {
                if (ys[i] > 0) {
                    if (vl == ViewLevel.CONTINENT) {
                        ys[i] += hexHeight * getMapData().getView().getContinentFactor() / 2;
                    }
                    if (vl == ViewLevel.KINGDOM) {
                        ys[i] += hexHeight * getMapData().getView().getKingdomFactor() * getMapData().getView().getContinentFactor() / 2;
                    }
                } else {
                    if (vl == ViewLevel.CONTINENT) {
                        ys[i] -= hexHeight * getMapData().getView().getContinentFactor() / 2;
                    }
                    if (vl == ViewLevel.KINGDOM) {
                        ys[i] -= hexHeight * getMapData().getView().getKingdomFactor() * getMapData().getView().getContinentFactor() / 2;
                    }
                }
                // Panning shifts every point by the vertical offset.
                ys[i] -= offsetv;
            }
            return ys;
        }

        public double[] getSouthXsColumns(double triangleSize, double hexWidth, double offseth) {
            // The southern x points match the northern ones, with one truncated to a whole pixel.
            double offset = (triangleSize % 2 == 0) ? hexWidth / 2 : hexWidth;
            double[] xs = {
                    0,
                    offset,
                    (int) (triangleSize * 1.0 * hexWidth * 3 / 4) + offset,
                    triangleSize * 1.5 * hexWidth * 3 / 4 + offset,
                    triangleSize * 2.0 * hexWidth * 3 / 4 + offset,
                    triangleSize * 2.5 * hexWidth * 3 / 4 + offset,
                    triangleSize * 3.0 * hexWidth * 3 / 4 + offset,
                    triangleSize * 3.5 * hexWidth * 3 / 4 + offset,
                    triangleSize * 4.0 * hexWidth * 3 / 4 + offset,
                    triangleSize * 4.5 * hexWidth * 3 / 4 + offset,
                    triangleSize * 5.0 * hexWidth * 3 / 4 + offset,
                    triangleSize * 5.5 * hexWidth * 3 / 4 + offset,
                    triangleSize * 5.5 * hexWidth * 3 / 4 + hexWidth * 3 + offset,
                    triangleSize * 5.5 * hexWidth * 3 / 4 + hexWidth * 3 + offset,
                    0,
            };
            for (int i = 0; i < xs.length; i++) {

                xs[i] -= offseth;
            }
            return xs;
        }

        public double[] getSouthYsColumns(double triangleSize, double hexHeight, double offsetv, ViewLevel vl) {
            double ys[];
            double ht3quarter = hexHeight * 3 / 4;
            // Southern y points alternate between two and three triangle heights, then run below
            // the map.
            double offset = (triangleSize % 4 == 0) ? hexHeight / 2 : hexHeight;

            ys = new double[]{
                    triangleSize * ht3quarter + offset,
                    triangleSize * ht3quarter + offset,
                    3 * triangleSize * ht3quarter + offset,
                    (2 * triangleSize) * ht3quarter + offset,
                    (3 * triangleSize) * ht3quarter + offset,
                    (2 * triangleSize) * ht3quarter + offset,
                    3 * triangleSize * ht3quarter + offset,
                    (2 * triangleSize) * ht3quarter + offset,
                    (3 * triangleSize) * ht3quarter + offset,
                    2 * triangleSize * ht3quarter + offset,
                    (3 * triangleSize) * ht3quarter + offset,
                    2 * triangleSize * ht3quarter + offset,
                    (2 * triangleSize) * ht3quarter + offset,
                    (3 * triangleSize + 3) * ht3quarter + offset,
                    (3 * triangleSize + 3) * ht3quarter + offset,
                    (3 * triangleSize + 3) * ht3quarter + offset

            };
            for (int i = 0; i < ys.length; i++) {

                if (ys[i] == (triangleSize * 3 + 2) * ht3quarter + offset) {
                    if (vl == ViewLevel.CONTINENT) {
                        ys[i] += hexHeight * getMapData().getView().getContinentFactor() / 2;
                    }
                    if (vl == ViewLevel.KINGDOM) {
                        ys[i] += hexHeight * getMapData().getView().getKingdomFactor() * getMapData().getView().getContinentFactor() / 2;
                    }
                }
                if (vl == ViewLevel.CONTINENT) {
                    ys[i] += hexHeight * getMapData().getView().getContinentFactor() / 2;
                }
                if (vl == ViewLevel.KINGDOM) {
                    ys[i] += hexHeight * getMapData().getView().getKingdomFactor() * getMapData().getView().getContinentFactor() / 2;
                }
                // Panning shifts every point after the level adjustments.
                ys[i] -= offsetv;
            }
            return ys;
        }

        /**
         * If tileOrientation == ROWS
         */
        public double[] getNorthXsRows(double triangleSize, double hexWidth, double offseth) {
            // Row layout steps a full tile per unit instead of three quarters.
            double offset = (triangleSize % 2 == 0) ? hexWidth / 2 : hexWidth;
            double[] xs = {
                    0,
                    offset,
                    triangleSize * .5 * hexWidth + offset,
                    triangleSize * 1.0 * hexWidth + offset,
                    triangleSize * 1.5 * hexWidth + offset,
                    triangleSize * 2.0 * hexWidth + offset,
                    triangleSize * 2.5 * hexWidth + offset,
                    triangleSize * 3.0 * hexWidth + offset,
                    triangleSize * 3.5 * hexWidth + offset,
                    triangleSize * 4.0 * hexWidth + offset,
                    triangleSize * 4.5 * hexWidth + offset,
                    triangleSize * 5.5 * hexWidth + offset,
                    triangleSize * 5.5 * hexWidth + hexWidth * 3 + offset,
                    triangleSize * 5.5 * hexWidth + hexWidth * 3 + offset,
                    0,
            };

            for (int i = 0; i < xs.length; i++) {
                xs[i] -= offseth;
            }
            return xs;
        }

        public double[] getNorthYsRows(double triangleSize, double hexHeight, double offsetv) {
            double ys[];
            double ht3quarter = hexHeight * 3 / 4;

            // Northern row points alternate between the top and one triangle below it, 3 pixels
            // lower.
            ys = new double[]{
                    (.5 + triangleSize) * ht3quarter + 3,
                    (.5 + triangleSize) * ht3quarter + 3,
                    .5 * ht3quarter + 3,
                    (.5 + triangleSize) * ht3quarter + 3,
                    .5 * ht3quarter + 3,
                    ((.5 + triangleSize) * ht3quarter) + 3,
                    .5 * ht3quarter + 3,
                    ((.5 + triangleSize) * ht3quarter) + 3,
                    .5 * ht3quarter + 3,
                    ((.5 + triangleSize) * ht3quarter) + 3,
                    .5 * ht3quarter + 3,
                    ((.5 + 2 * triangleSize) * ht3quarter) + 3,
                    ((.5 + 2 * triangleSize) * ht3quarter) + 3,
                    0,
                    0
            };
            for (int i = 0; i < ys.length; i++) {
                // Panning applies to every point.
                ys[i] -= offsetv;
            }
            return ys;
        }

        public double[] getSouthXsRows(double triangleSize, double hexWidth, double offseth) {
            double offset = (triangleSize % 2 == 0) ? hexWidth / 2 : hexWidth;
            double[] xs = {
                    0,
                    offset,
                    (int) (triangleSize * 1.0 * hexWidth) + offset,
                    triangleSize * 1.5 * hexWidth + offset,
                    triangleSize * 2.0 * hexWidth + offset,
                    triangleSize * 2.5 * hexWidth + offset,
                    triangleSize * 3.0 * hexWidth + offset,
                    triangleSize * 3.5 * hexWidth + offset,
                    triangleSize * 4.0 * hexWidth + offset,
                    triangleSize * 4.5 * hexWidth + offset,
                    triangleSize * 5.0 * hexWidth + offset,
                    triangleSize * 5.5 * hexWidth + offset,
                    triangleSize * 5.5 * hexWidth + hexWidth * 3 + offset,
                    triangleSize * 5.5 * hexWidth + hexWidth * 3 + offset,
                    0,
            };
            for (int i = 0; i < xs.length; i++) {

                xs[i] -= offseth;
            }
            return xs;
        }

        public double[] getSouthYsRows(double triangleSize, double hexHeight, double offsetv) {
            double ys[];
            double ht3quarter = hexHeight * 3 / 4;

            ys = new double[]{
                    (.5 + triangleSize) * ht3quarter + 3,
                    (.5 + triangleSize) * ht3quarter + 3,
                    (.5 + 3 * triangleSize) * ht3quarter + 3,
                    ((.5 + 2 * triangleSize) * ht3quarter) + 3,
                    (.5 + 3 * triangleSize) * ht3quarter + 3,
                    ((.5 + 2 * triangleSize) * ht3quarter) + 3,
                    (.5 + 3 * triangleSize) * ht3quarter + 3,
                    ((.5 + 2 * triangleSize) * ht3quarter) + 3,
                    (.5 + 3 * triangleSize) * ht3quarter + 3,
                    ((.5 + 2 * triangleSize) * ht3quarter) + 3,
                    (.5 + 3 * triangleSize) * ht3quarter + 3,
                    (((.5 + 2 * triangleSize) * ht3quarter)) + 3,
                    ((.5 + 2 * triangleSize) * ht3quarter) + 3,
                    ((1.5 + 3 * triangleSize) * ht3quarter) + 3,
                    ((1.5 + 3 * triangleSize) * ht3quarter) + 3,
                    ((1.5 + 3 * triangleSize) * ht3quarter) + 3,
            };
            for (int i = 0; i < ys.length; i++) {
                ys[i] -= offsetv;
            }
            return ys;
        }

        /**
         * Tests a screen point against a label's box using pixel offsets from the scroll bars.
         */
        public boolean isInsideLabelBoundingBox(MapLabel ml, Point2D pt) {
            // Scroll values are model units, so multiplying by current pixels over base units
            // gives pixel offsets.
            final double offseth = (hScrollBar.getValue() * computeTotalMapWidthPixelsCurrentTileSize()) / computeTotalMapWidthPixelsBaseTileSize();
            final double offsetv = (vScrollBar.getValue() * computeTotalMapHeightPixelsCurrentTileSize()) / computeTotalMapHeightPixelsBaseTileSize();
            return ml.isInsideLabelBoundingBox(mapData, mapData.getTileWidth(), mapData.getTileHeight(), mapData.getView().getContinentFactor(), mapData.getView().getKingdomFactor(), mapData.getView().getProvinceFactor(), offseth, offsetv, viewLevel, pt);
        }

        @Override
        public boolean isResizable() {
            // Reporting resizable lets the BorderPane size the canvas, which the width and height
            // listeners then react to.
            return true;
        }

        @Override
        public double prefWidth(double height) {
            // The preferred size is whatever size is currently set.
            return getWidth();
        }

        @Override
        public double prefHeight(double width) {
            return getHeight();
        }

	}

	/**
	 * Measures text width by laying out an off-screen Text node in the given font; newlines make
	 * it as wide as the longest line.
	 */
	public static double getFontStringWidth(Font font, String s)
	{
		Text text = new Text(s);
		text.setFont(font);
		return text.getLayoutBounds().getWidth();
	}

	/**
	 * Get objects currently displayed on map
	 * @return the current objects
	 */
	public ArraySet<MapObject> getCurrentObjects()
	{
		// Returns the live set, not a copy: changes made through it show up in the next paint.
		return currentObjects;
	}
}
