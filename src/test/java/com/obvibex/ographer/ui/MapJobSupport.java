package com.obvibex.ographer.ui;

import static com.obvibex.ographer.FxTestSupport.fx;

import com.obvibex.ographer.FxTestSupport;
import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.map.MapLogic;
import com.obvibex.ographer.map.MapProjection;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.LabelStyle;
import com.obvibex.ographer.model.typesstyles.ShapeStyle;
import com.obvibex.ographer.ui.dialog.StartNewMapDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Pair;

/** Small maps made as File > New does it, and mouse events fired at their canvas. */
public final class MapJobSupport {
	/**
	 * Static helpers only; no instances.
	 */
	private MapJobSupport() {
	}

	/**
	 * Setup of a wide x high map of one terrain at level vl with 46.18 x 40 tiles and no nations
	 * (the SetupWorldRegionScreen "All one terrain" path).
	 */
	public static MapDataSetup oneTerrainSetup(String terrain, HexOrientation orientation, ViewLevel vl, int wide, int high) {
		// Terrain is indexed [x][y] (column, then row), and each tile gets its own Terrain object.
		MapDataSetup s = new MapDataSetup();
		Terrain[][] t = new Terrain[wide][high];
		for (int x = 0; x < wide; x++)
			for (int y = 0; y < high; y++)
				t[x][y] = new Terrain(terrain, true);
		s.setTerrainByViewLevel(vl, t);
		s.hexWidth = 46.18;
		s.hexHeight = 40;
		s.hexOrientation = orientation;
		s.view.triangleSize = 12;
		s.mapProjection = MapProjection.FLAT;
		s.numNations = 0;
		s.labelStyles = new HashMap<>();
		LabelStyle.setupLabelStyles(s.labelStyles, vl);
		s.shapeStyles = new HashMap<>();
		ShapeStyle.setupShapeStyles(s.shapeStyles, vl);
		// Runs last because elevations are set on the already filled terrain array.
		MapLogic.setElevations(t, orientation);
		return s;
	}

	/** Setup of a wide x high battlemat of one terrain with 50 px square tiles. */
	public static MapDataSetup battlematSetup(String terrain, int wide, int high) {
		MapDataSetup s = new MapDataSetup();
		Terrain[][] t = new Terrain[wide][high];
		// Each column array has length high, so every tile is filled.
		for (Terrain[] col : t)
			for (int y = 0; y < high; y++)
				col[y] = new Terrain(terrain, true);
		s.type = MapData.Type.BATTLEMAT;
		s.setTerrainByViewLevel(ViewLevel.BATTLEMAT, t);
		s.hexWidth = 50;
		s.hexHeight = 50;
		s.hexOrientation = HexOrientation.SQUARE;
		s.mapProjection = MapProjection.FLAT;
		s.labelStyles = new HashMap<>();
		LabelStyle.setupLabelStyles(s.labelStyles, ViewLevel.BATTLEMAT);
		s.shapeStyles = new HashMap<>();
		ShapeStyle.setupShapeStyles(s.shapeStyles, ViewLevel.BATTLEMAT);
		return s;
	}

	/** Opens the setup's map in a new tab, as File > New does. */
	public static MapUI openMap(MapDataSetup setup) throws Exception {
		// The setup is built on the caller's thread; only the map opening runs on the FX thread.
		Worldographer w = FxTestSupport.startProgram();
		return fx(() -> new StartNewMapDialog().startNewMap(setup, w));
	}

	/** Opens a new map tab the way the one-terrain branch of File > New World does. */
	public static MapUI openMap(String terrain, HexOrientation orientation, ViewLevel vl, int wide, int high) throws Exception {
		Worldographer w = FxTestSupport.startProgram();
		return fx(() -> new StartNewMapDialog().startNewMap(oneTerrainSetup(terrain, orientation, vl, wide, high), w));
	}

	public static MapUI openMap() throws Exception {
		return openMap("Blank", HexOrientation.COLUMNS, ViewLevel.WORLD, 8, 6);
	}

	/** A cols x rows world map of one terrain, 60 px square tiles and 3 nations, in a new tab of a 1400x900 main window. */
	public static MapUI newMap(Worldographer w, int cols, int rows, String terrain) throws Exception {
		// Setup, tab and window size all change on the FX thread, and the size is set after the
		// tab opens.
		return fx(() -> {
			MapDataSetup setup = oneTerrainSetup(terrain, HexOrientation.SQUARE, ViewLevel.WORLD, cols, rows);
			setup.hexWidth = 60;
			setup.hexHeight = 60;
			setup.numNations = 3;
			MapUI ui = new StartNewMapDialog().startNewMap(setup, w);
			w.getPrimaryStage().setWidth(1400);
			w.getPrimaryStage().setHeight(900);
			return ui;
		});
	}

	/** Closes the map's tab as the tab's close button does (unsaved prompt closed). */
	public static void closeMap(MapUI ui) throws Exception {
		// Closes every tab holding this MapUI; if none does, nothing happens.
		for (Tab tab : FxTestSupport.tabs())
			if (tab.getContent() == ui)
				FxTestSupport.closeTab(tab);
	}

	/** The world-level terrain of tile (i, j). */
	public static Terrain worldTerrain(MapUI ui, int i, int j) {
		return ui.getMapData().getTerrain(ViewLevel.WORLD)[i][j];
	}

	public static Feature addFeature(MapUI ui, String type, double x, double y) throws Exception {
		return fx(() -> {
			Feature f = new Feature(type, true, false, false, false, null, 0, null, 1, -1, null, "", true, true, true, true,
					ui.getMapData().getMapLayer("Features"));
			f.setLocation(ui.getViewLevel(), x, y);
			ui.getMapData().getFeatures().add(f);
			return f;
		});
	}

	/** No tool picked, nothing selected, the map scrolled to its top left. */
	public static void clearToolAndSelection(Worldographer w, MapUI ui) throws Exception {
		fx(() -> {
			// Selecting null leaves no palette tool picked.
			w.toggleGroup.selectToggle(null);
			ui.getCurrentObjects().clear();
			ui.hScrollBar.setValue(0);
			ui.vScrollBar.setValue(0);
		});
	}

	/** Picks the palette button whose user data passes the test, as a click on it does. */
	public static void pick(Worldographer w, Predicate<Object> data) {
		// The first matching button wins; when none matches, an AssertionError is thrown.
		for (Toggle t : w.toggleGroup.getToggles())
			if (data.test(t.getUserData())) {
				((ToggleButton) t).fire();
				return;
			}
		throw new AssertionError("no palette button");
	}

	/** Places the first palette feature passing the test on tile (i, j) with a click, then drops the tool; returns the feature. */
	public static Feature placeFeature(Worldographer w, MapUI ui, Predicate<Feature> type, int i, int j) {
		// The tool is dropped after the click so later clicks place nothing. The result is the
		// list's last feature, which is the placed one only if the click appended it; on an empty
		// list get(-1) throws.
		pick(w, o -> o instanceof Feature f && type.test(f));
		click(ui, tile(ui, i, j));
		w.toggleGroup.selectToggle(null);
		List<Feature> fs = ui.getMapData().getFeatures();
		return fs.get(fs.size() - 1);
	}

	/** A mouse event at p (for the main window's handlers), no modifier keys. */
	public static MouseEvent mouseEvent(EventType<MouseEvent> type, Point2D p, MouseButton b) {
		// Scene and screen coordinates are both p, the click count is 1, and the
		// primary-button-down flag is set only for PRIMARY.
		return new MouseEvent(type, p.getX(), p.getY(), p.getX(), p.getY(), b, 1, false, false, false, false,
				b == MouseButton.PRIMARY, false, false, false, false, false, null);
	}

	/** Canvas point of a tile's model point. */
	public static Point2D tile(MapUI ui, int i, int j) {
		Pair<Double, Double> m = ui.getModelPtFromTerrain(i, j);
		return ui.getScreenCoordsFromModelCoords(m.getKey(), m.getValue());
	}

	public static Point2D at(MapUI ui, double modelX, double modelY) {
		return ui.getScreenCoordsFromModelCoords(modelX, modelY);
	}

	/** Fires a mouse event at the canvas point p (canvas coordinates) as the scene would deliver it. */
	public static void mouse(MapUI ui, EventType<MouseEvent> type, Point2D p, MouseButton b, boolean shift, boolean ctrl) {
		// localToScreen gives null while the canvas is not in a showing window; screen coordinates
		// then fall back to scene coordinates.
		Point2D s = ui.canvas.localToScene(p);
		Point2D sc = ui.canvas.localToScreen(p);
		double sx = sc == null ? s.getX() : sc.getX(), sy = sc == null ? s.getY() : sc.getY();
		// The button-down flags follow b, so a RELEASED event still reports its button as down.
		// stillSincePress is true only for CLICKED.
		ui.canvas.fireEvent(new MouseEvent(null, ui.canvas, type, s.getX(), s.getY(), sx, sy, b, 1,
				shift, ctrl, false, false, b == MouseButton.PRIMARY, b == MouseButton.MIDDLE, b == MouseButton.SECONDARY,
				false, false, type == MouseEvent.MOUSE_CLICKED, null));
	}

	/** Pointer moved onto p, then pressed, released and clicked there. */
	public static void click(MapUI ui, Point2D p) {
		// The move comes first so hover state is already at p when the press arrives.
		mouse(ui, MouseEvent.MOUSE_MOVED, p, MouseButton.NONE, false, false);
		mouse(ui, MouseEvent.MOUSE_PRESSED, p, MouseButton.PRIMARY, false, false);
		mouse(ui, MouseEvent.MOUSE_RELEASED, p, MouseButton.PRIMARY, false, false);
		mouse(ui, MouseEvent.MOUSE_CLICKED, p, MouseButton.PRIMARY, false, false);
	}

	/** Press at a, drag through the points, release at the last. */
	public static void drag(MapUI ui, Point2D a, Point2D... to) {
		mouse(ui, MouseEvent.MOUSE_PRESSED, a, MouseButton.PRIMARY, false, false);
		for (Point2D p : to)
			mouse(ui, MouseEvent.MOUSE_DRAGGED, p, MouseButton.PRIMARY, false, false);
		// to must not be empty, or to[to.length - 1] throws ArrayIndexOutOfBoundsException.
		mouse(ui, MouseEvent.MOUSE_RELEASED, to[to.length - 1], MouseButton.PRIMARY, false, false);
		mouse(ui, MouseEvent.MOUSE_CLICKED, to[to.length - 1], MouseButton.PRIMARY, false, false);
	}

	public static void wheel(MapUI ui, Point2D p, double deltaY, boolean ctrl) {
		Point2D s = ui.canvas.localToScene(p);
		// deltaY is passed as both the delta and the total delta, with no text scroll units. The
		// scene point also stands in for the screen point.
		ui.canvas.fireEvent(new ScrollEvent(null, ui.canvas, ScrollEvent.SCROLL, s.getX(), s.getY(), s.getX(), s.getY(),
				false, ctrl, false, false, false, false, 0, deltaY, 0, deltaY, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
				ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
	}

	/** Every node of the type under root passing the test, looking into tabs, scroll and split panes. */
	public static <T> List<T> findAll(Node root, Class<T> type, Predicate<T> test) {
		List<T> out = new ArrayList<>();
		collect(root, type, test, out);
		return out;
	}

	public static <T> T find(Node root, Class<T> type, Predicate<T> test) {
		List<T> all = findAll(root, type, test);
		if (all.isEmpty())
			throw new AssertionError("no " + type.getSimpleName());
		return all.get(0);
	}

	private static <T> void collect(Node n, Class<T> type, Predicate<T> test, List<T> out) {
		if (n == null)
			return;
		// contains skips a node reached twice, e.g. content found both through its pane and as a
		// scene child. Order is first found first.
		if (type.isInstance(n) && test.test(type.cast(n)) && !out.contains(n))
			out.add(type.cast(n));
		// Tab contents are reached through getTabs, whether or not the skin has added them as
		// children.
		if (n instanceof TabPane tp)
			tp.getTabs().forEach(t -> collect(t.getContent(), type, test, out));
		if (n instanceof ScrollPane sp)
			collect(sp.getContent(), type, test, out);
		if (n instanceof SplitPane sp)
			sp.getItems().forEach(c -> collect(c, type, test, out));
		if (n instanceof TitledPane tp)
			collect(tp.getContent(), type, test, out);
		if (n instanceof DialogPane dp)
			collect(dp.getContent(), type, test, out);
		// The generic child walk comes after the special cases; repeats are filtered above.
		if (n instanceof Parent p)
			p.getChildrenUnmodifiable().forEach(c -> collect(c, type, test, out));
	}

	/** The content of the docked panel tab with this text. */
	public static Node panel(Worldographer w, String tabText) {
		// Uses the first TabPane under rightControls that has such a tab, so orElseThrow only
		// fails if no pane matches, and find throws first.
		return find(w.rightControls, TabPane.class, tp -> tp.getTabs().stream().anyMatch(t -> tabText.equals(t.getText())))
				.getTabs().stream().filter(t -> tabText.equals(t.getText())).findFirst().orElseThrow().getContent();
	}

	/**
	 * Runs opener on the FX thread (it shows a modal window), waits for a window whose title
	 * contains titlePart, runs act on its scene root on the FX thread, then waits for opener to end.
	 */
	public static void withWindow(Runnable opener, String titlePart, Consumer<Parent> act) throws Exception {
		// The opener runs through later because the modal window blocks it until closed.
		CompletableFuture<Void> done = FxTestSupport.later(opener);
		Stage s = null;
		// Polls up to 200 times at 100 ms, about 20 s.
		for (int i = 0; i < 200 && s == null; i++) {
			Thread.sleep(100);
			s = fx(() -> {
				for (Window win : Window.getWindows())
					if (win instanceof Stage st && st.isShowing() && st.getTitle() != null && st.getTitle().contains(titlePart))
						return st;
				return null;
			});
		}
		if (s == null)
			throw new AssertionError("no window " + titlePart + (done.isDone() ? " (opener ended)" : ""));
		// An effectively final copy for the lambda.
		Stage st = s;
		fx(() -> act.accept(st.getScene().getRoot()));
		// act must close the window, or the opener never returns and this times out after 30 s.
		done.get(30, TimeUnit.SECONDS);
	}
}
