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

	private boolean useAlternateIcons = false;

	private final MapController controller;
	private final WLogger WLogger;

	public static MapUI selectedMapUI = null;

	//Used for selecting map areas
	public final List<Point2D> selectPts = new ArrayList<>();

	boolean creatingDragSelectArea = false;

	//Used for dragging pathways etc. onto the Map
	Point2D dragPlaceFeatureLastPoint = null;

	public final ResizableCanvas canvas;
	public final ResizableCanvas overviewCanvas;

	//Used to store snapshots
	final ResizableCanvas snapShotCanvas;

	public final ScrollBar hScrollBar = new ScrollBar();
	public final ScrollBar vScrollBar = new ScrollBar();

	final MapData mapData;

	String hideTags = "";
	String showTags = "";

	public boolean selectingShapes = false;
	public ViewLevel viewLevel;

	public Object hoverObject = null;//used to hold thing currently hovering over
	public Object draggingObject = null;//the current original object during the drag
	public Object draggingObjectParentOrig = null;
	public final Map<MapObject, Point2D> alsoDragging = new HashMap<>();
	MapShape draggingObjectParent = null;
	Point2D dragStart = null;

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

	public Point2D curveTo1 = null;
	public Point2D curveTo2 = null;

	boolean addRandomness = UserPrefs.get("addRandomnessToNewTerrain", true);
	public double totalMapWidthBase = 0;//Width in pixels of Map when 300 is used for hex/tile size
	public double totalMapHeightBase = 0;//Height in pixels of Map when 300 is used for hex/tile size
	public double totalMapWidthScreen = 0;
	public double totalMapHeightScreen = 0;

	/** Used for displaying the overview */
	WritableImage overviewImageOrig = null;

	public BufferedImage overviewImage = null;

	public Map<String, DynamicTerrainSetting> dynamicTerrainSettingMap = new TreeMap<>();

	String noteFilter = "";

	/** Pairing is Location , Message */
	Pair<Point2D, String> toolTipText = null;

	MapObject placingObject;


	public MapUI(MapData md, ViewLevel initiaLevel, WLogger WLogger)
	{
		this.mapData = md;
		this.viewLevel = initiaLevel;
		controller = new MapController(md, this, WLogger);

		this.WLogger = WLogger;

		if (Worldographer.newui)
		{
			// In this mode the map is shown in its own window, and the canvas created below is
			// never added to this pane.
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
			canvas.heightProperty().bind(this.heightProperty().subtract(20));

			canvas.draw();
		}

		//SECONDARY CANVAS FOR OVERVIEW
		overviewCanvas = new ResizableCanvas(true, true, true);

		//Used to store snapshots
		snapShotCanvas = new ResizableCanvas(true, false, false);

		vScrollBar.setOrientation(Orientation.VERTICAL);

		// Any scroll movement redraws the main canvas.
		vScrollBar.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> canvas.draw());
		hScrollBar.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> canvas.draw());

		recaclulateMapSize();

		this.setRight(vScrollBar);

		BorderPane bottomPane = new BorderPane();
		bottomPane.setCenter(hScrollBar);
		// Blank padding keeps the horizontal bar from running under the vertical bar's column.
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

	public void setNoteFilter(String noteFilter)
	{
		// Stored lowercased so comparisons can be case-insensitive. A null filter throws
		// NullPointerException.
		this.noteFilter = noteFilter.toLowerCase();
	}

	public String getNoteFilter()
	{
		return noteFilter;
	}

	/** Clears the cached overview image. */
	public void resetOverview()
	{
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

	public double computeTotalMapWidthPixels(final double hexWidth, ViewLevel vl)
	{
		double totalMapWidthScreen;
		if(mapData.getTileOrientation() == HexOrientation.COLUMNS)
		{
			// Columns overlap by a quarter tile, and the last column adds that quarter back: 10
			// columns at width 100 give 10*75 + 25 = 775.
			totalMapWidthScreen = mapData.getTerrain(vl).length*hexWidth*3.0/4.0 + hexWidth/4;
		}
		else if(mapData.getTileOrientation() == HexOrientation.ROWS)
		{
			// Alternate rows are shifted by half a tile: 10 columns at width 100 give 1000 + 50 =
			// 1050.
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


	public double computeTotalMapHeightPixels(final double hexHeight, ViewLevel vl)
	{
		double totalMapHeightScreen;
		if(mapData.getTileOrientation() == HexOrientation.COLUMNS)
		{
			// Alternate columns are shifted down by half a tile: 10 rows at height 100 give 1000 +
			// 50 = 1050.
			totalMapHeightScreen = mapData.getTerrain(vl)[0].length*hexHeight + hexHeight/2;
		}
		else if(mapData.getTileOrientation() == HexOrientation.ROWS)
		{
			// Rows overlap by a quarter tile: 10 rows at height 100 give 750 + 25 = 775.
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
		// Computed only while the field is 0. After that the stored value is returned even if the
		// view level or grid size changes, unless the field is set back to 0.
		if(totalMapWidthBase == 0)
		{
			if(mapData.getTileOrientation() == HexOrientation.COLUMNS)
			{
				// 75 and 150 are a quarter and a half of the 300-pixel base tile, matching
				// computeTotalMapWidthPixels with a width of 300.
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

	public Rectangle getSnapShotArea(boolean selectingarea)
	{
		//Draw the snap shot maximum size
		int w = (int) computeTotalMapWidthPixelsCurrentTileSize();
		int h = (int) computeTotalMapHeightPixelsCurrentTileSize();
		Rectangle rect = new Rectangle(0,0,w,h);
		if(selectingarea)
		{
			// With fewer than two selection points the whole map is returned.
			if(selectPts.size() > 1)
			{
				double minx = Double.MAX_VALUE;
				double miny = Double.MAX_VALUE;
				// -Double.MAX_VALUE is the most negative double. Double.MIN_VALUE is positive and
				// would break the maximum for negative coordinates.
				double maxx = -Double.MAX_VALUE;
				double maxy = -Double.MAX_VALUE;
				for(Point2D pt:selectPts)
				{
					if(pt.getX() > maxx) maxx = pt.getX();
					if(pt.getX() < minx) minx = pt.getX();
					if(pt.getY() > maxy) maxy = pt.getY();
					if(pt.getY() < miny) miny = pt.getY();
				}
				// Zero scroll offsets keep the area in unscrolled map pixels at the current tile
				// size, the same space as the full-map rectangle above.
				Point2D startpt = getScreenCoordsFromModelCoords(minx, miny, 0,0, mapData.getTileWidth(),mapData.getTileHeight());
				Point2D endpt = getScreenCoordsFromModelCoords(maxx, maxy, 0,0, mapData.getTileWidth(),mapData.getTileHeight());
				// abs keeps the size non-negative regardless of which corner maps to which screen
				// point.
				w = (int) Math.abs(endpt.getX()-startpt.getX());
				h = (int)Math.abs(endpt.getY()-startpt.getY());
				rect = new Rectangle(startpt.getX(),startpt.getY(),w,h);
			}
		}
		return rect;
	}


	public BufferedImage getSnapShotMapAsImage(Rectangle rect)
	{
		//Loop through the rectangle taking 2000x2000 images
		int framesW = (int)((rect.getWidth()/2000) + ((rect.getWidth()%2000!=0)?1:0));
		int framesH = (int)((rect.getHeight()/2000) + ((rect.getHeight()%2000!=0)?1:0));

		snapShotCanvas.setWidth(2000);
		snapShotCanvas.setHeight(2000);

		// Sized exactly to the rectangle, so the right and bottom tiles are clipped where they
		// overhang. BufferedImage rejects a zero width or height, so an empty rectangle throws
		// here.
		BufferedImage overallbi = new BufferedImage( (int)rect.getWidth(),
				                          (int)rect.getHeight(),
				                          BufferedImage.TYPE_INT_ARGB);

		for(int i=0;i<framesW;i++)
		{
			for(int j=0;j<framesH;j++)
			{
				// Clears the reused canvas so the previous tile does not show through where this
				// tile draws nothing.
				snapShotCanvas.getGraphicsContext2D().clearRect(0,0,2000,2000);

				// Shifts the drawing origin by the tile's position plus the rectangle's origin, so
				// tile (i, j) renders the map region that starts (i*2000, j*2000) pixels from the
				// rectangle's corner.
				snapShotCanvas.draw(-1,-1, (i*2000)+rect.getX(),(j*2000)+rect.getY(),snapShotCanvas.getGraphicsContext2D(),false);

				SnapshotParameters ssparams = new SnapshotParameters();
				WritableImage wi = new WritableImage((int)snapShotCanvas.getWidth(), ((int)snapShotCanvas.getHeight()));
				snapShotCanvas.snapshot(ssparams, wi);

				BufferedImage bi = SwingFXUtils.fromFXImage(wi, null);
				// Tiles are placed at the same 2000-pixel offsets they were drawn from, relative
				// to the rectangle.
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
		Point2D coords;
		if(ismodelpt) {
			PointInt pair = getTerrainFromModelPt(x, y);
			coords = new Point2D(pair.getX(), pair.getY());
		} else {
			coords = getTerrainFromScenePt(x, y);
		}

		if(getMapData().getTileOrientation() == HexOrientation.COLUMNS)
		{
			// The hex centre in 300-unit model space: column 3, row 2 gives x = 3*225 + 150 = 825,
			// y = 600 + 300 = 900, because odd columns sit half a tile lower.
			x = (coords.getX()*300*3f/4 + 150);
			y = (coords.getY()*300 + ((coords.getX()%2 == 1)?300:150));
		}
		else if(getMapData().getTileOrientation() == HexOrientation.ROWS)
		{
			// Same as the column case with the axes exchanged: odd rows sit half a tile to the
			// right.
			y = coords.getY()*300*3f/4 + 150;
			x = coords.getX()*300 + ((coords.getY()%2 == 1)?300:150);

		}
		else if(getMapData().getTileOrientation() == HexOrientation.SQUARE)
		{
			//Round to the nearest 75 model units
			Point2D apt = getModelCoordsFromScreenPt(x,y);
			// Adding 37 before the integer division rounds to the nearest multiple of 75: 112
			// gives 75, 113 gives 150.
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
		int ay = (int) p1.getX() + ceil2((int) p1.getY());

		int bx = (int) p2.getX() - floor2((int) p2.getY());
		int by = (int) p2.getX() + ceil2((int) p2.getY());

		int dx = bx - ax;
		int dy = by - ay;

		if ((dx < 0 && dy < 0) || (dx > 0 && dy > 0))
			return Math.max(Math.abs(dx), Math.abs(dy));
		else
			return Math.abs(dx) + Math.abs(dy);
	}

	private static int floor2(final int x) {
		// Java division truncates toward zero, so negatives subtract 1 first: -3 gives -2, which
		// is floor(-1.5).
		return x >= 0 ? x >> 1 : (x - 1) / 2;
	}

	private static int ceil2(final int x) {
		// For negatives, truncation toward zero already is the ceiling: -3 / 2 gives -1.
		return x >= 0 ? (x + 1) >> 1 : x / 2;
	}


	/**
	 * Get distance measured in Tiles(Hexes) between two terrain points.
	 */
	public int getTileDistanceFromTerrainPoints(final Point2D measurePt1, final Point2D measurePt2)
	{
		//default should be the square value
		int result = (int)(Math.abs(measurePt2.getX()-measurePt1.getX()) + Math.abs(measurePt2.getY()-measurePt1.getY()));

		if(getMapData().getTileOrientation() == HexOrientation.ROWS)
		{
			result = calculateHexDistance(measurePt1, measurePt2);
		}
		else if(getMapData().getTileOrientation() == HexOrientation.COLUMNS)
		{
			// Simplify by swapping X and Y.
			final Point2D tempPt1 = new Point2D(measurePt1.getY(), measurePt1.getX());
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
		if(mapData.getTileOrientation() == HexOrientation.SQUARE)
		{
			// Scroll bar values are in model units of 300 per tile, so dividing by 300 converts
			// them to whole tiles.
			int i = (int) ((x / mapData.getTileWidth()) + hScrollBar.getValue()/300);
			int j = (int) ((y / mapData.getTileHeight()) + vScrollBar.getValue()/300);
			return new Point2D(i, j);
		}
		else if(mapData.getTileOrientation() == HexOrientation.COLUMNS)
		{
			// The scroll value is scaled from model units to screen pixels. Columns advance by
			// three quarters of a tile width.
			int i = (int) ((x + ((hScrollBar.getValue() * mapData.getTileWidth()) / 300)) / (mapData.getTileWidth() * 3.0 / 4.0));

			// The row depends on the column's parity, because odd columns are offset down by half
			// a tile height. So i must be computed first.
			int j = (int) (((i % 2 == 0 ? y : (y - mapData.getTileHeight() / 2.0))
					+ ((vScrollBar.getValue() * mapData.getTileHeight()) / 300)) / mapData.getTileHeight());

			return new Point2D(i,j);
		}
		else //Rows
		{
			// The row is found first, because each row's parity decides the half-tile horizontal
			// shift applied to x.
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
		// The inverse of the static screen conversion below with scroll values taken as model
		// units. A tile of any screen size spans 300 model units.
		return new Point2D(((x / mapData.getTileWidth()) * 300) + hScrollBar.getValue(), ((y / mapData.getTileHeight()) * 300) + vScrollBar.getValue());
	}

	/**
	 * Get screen coordiantes from model coordinates. Based on canvas size and scrollbar states.
	 */
	public Point2D getScreenCoordsFromModelCoords(final double x, final double y)
	{
		// The scroll position is taken as a fraction of its maximum, times the number of pixels by
		// which the map exceeds the canvas.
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
		// A model unit is 1/300 of a tile, so x = 600 at hex width 50 lands 100 pixels in before
		// scrolling.
		return new Point2D((x * hexw/300.0) - scrollbarh, (y * hexh/300.0) - scrollbarv);
	}

	/**
	 * Returns true if one of the object's semicolon separated tags matches one of the given tags.
	 * A "year:N" tag matches object tags of the form "years:start/end" (more ranges may follow, separated by ':')
	 * when N lies within one of the ranges.
	 */
	private boolean doesObjectMatchTags(String objectTags, String[] tagArray)
	{
		for(String s : tagArray)
		{
			// Matching is case-insensitive and ignores surrounding spaces on both sides.
			s = s.trim().toLowerCase();
			for(String t : objectTags.split(";"))
			{
				String featuretag = t.trim().toLowerCase();
				if(s.startsWith("year:"))
				{
					// An unparseable year stays 0.
					int yr = 0;
					try
					{
						yr = Integer.parseInt(s.substring(5));
					}
					catch(NumberFormatException e) {}
					if(featuretag.startsWith("years:"))
					{
						// The first part is "years" itself, so ranges start at index 1. Searching
						// "year:1200" matches "years:1100/1300:1500/1600".
						String[] yearranges = featuretag.split(":");
						for(int i = 1; i < yearranges.length; i++)
						{
							String[] years = yearranges[i].split("/");
							// Unparseable bounds become 0, and a range without "/" keeps end at 0.
							// Such a range only matches years of 0 or below.
							int start = 0;
							try
							{
								start = Integer.parseInt(years[0]);
							}
							catch(NumberFormatException e) {}
							int end = 0;
							if(years.length > 1)
							{
								try
								{
									end = Integer.parseInt(years[1]);
								}
								catch(NumberFormatException e) {}
							}
							if(yr >= start && yr <= end)
							{
								return true;
							}
						}
					}
				}
				else if(featuretag.equals(s))
				{
					return true;
				}
			}
		}
		return false;
	}

	public class ResizableCanvas extends Canvas
	{
		final boolean isFull;
		final boolean isShowCurrentArea;
		final boolean expedite;

		double scaleOverview;

		public boolean isDirty = true;
	}

	public static double getFontStringWidth(Font font, String s)
	{
		// Width comes from a throwaway Text node's layout bounds in the given font.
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
		return currentObjects;
	}


}
