package com.obvibex.ographer.ui;

import static com.obvibex.ographer.FxTestSupport.fx;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.map.MapLogic;
import com.obvibex.ographer.map.MapProjection;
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

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.control.Tab;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.util.Pair;

/** A small one-terrain map made as File > New does it, and mouse events fired at its canvas. */
public final class MapJobSupport {
	private MapJobSupport() {
	}

	/** A cols x rows square-tile world map of one terrain, opened in a new tab (the SetupWorldRegionScreen "All one terrain" path). */
	public static MapUI newMap(Worldographer w, int cols, int rows, String terrain) throws Exception {
		return fx(() -> {
			Terrain[][] t = new Terrain[cols][rows];
			for (int x = 0; x < cols; x++)
				for (int y = 0; y < rows; y++)
					t[x][y] = new Terrain(terrain, true);
			MapDataSetup setup = new MapDataSetup();
			setup.setTerrainByViewLevel(ViewLevel.WORLD, t);
			setup.hexWidth = 60;
			setup.hexHeight = 60;
			setup.hexOrientation = HexOrientation.SQUARE;
			setup.view.triangleSize = 12;
			setup.mapProjection = MapProjection.FLAT;
			setup.numNations = 3;
			setup.labelStyles = new HashMap<>();
			LabelStyle.setupLabelStyles(setup.labelStyles, ViewLevel.WORLD);
			setup.shapeStyles = new HashMap<>();
			ShapeStyle.setupShapeStyles(setup.shapeStyles, ViewLevel.WORLD);
			MapLogic.setElevations(t, HexOrientation.SQUARE);
			setup.shapes = new ArrayList<>();
			setup.features = new ArrayList<>();
			MapUI ui = new StartNewMapDialog().startNewMap(setup, w);
			w.getPrimaryStage().setWidth(1400);
			w.getPrimaryStage().setHeight(900);
			return ui;
		});
	}

	/** Closes the tab holding the map (its unsaved prompt skipped) as the tab's close does. */
	public static void closeMap(Worldographer w, MapUI ui) throws Exception {
		fx(() -> {
			for (Tab tab : new ArrayList<>(w.tabPane.getTabs()))
				if (tab.getContent() == ui) {
					if (w.tabPane.getTabs().size() == 1)
						w.splitPane.getItems().remove(w.rightControls);
					w.tabPane.getTabs().remove(tab);
				}
			w.toggleGroup.selectToggle(null);
		});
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
		Point2D s = ui.canvas.localToScene(p);
		Point2D sc = ui.canvas.localToScreen(p);
		double sx = sc == null ? s.getX() : sc.getX(), sy = sc == null ? s.getY() : sc.getY();
		ui.canvas.fireEvent(new MouseEvent(null, ui.canvas, type, s.getX(), s.getY(), sx, sy, b, 1,
				shift, ctrl, false, false, b == MouseButton.PRIMARY, b == MouseButton.MIDDLE, b == MouseButton.SECONDARY,
				false, false, type == MouseEvent.MOUSE_CLICKED, null));
	}

	/** Pointer moved onto p, then pressed, released and clicked there. */
	public static void click(MapUI ui, Point2D p) {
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
		mouse(ui, MouseEvent.MOUSE_RELEASED, to[to.length - 1], MouseButton.PRIMARY, false, false);
		mouse(ui, MouseEvent.MOUSE_CLICKED, to[to.length - 1], MouseButton.PRIMARY, false, false);
	}

	public static void wheel(MapUI ui, Point2D p, double deltaY, boolean ctrl) {
		Point2D s = ui.canvas.localToScene(p);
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
		if (type.isInstance(n) && test.test(type.cast(n)) && !out.contains(n))
			out.add(type.cast(n));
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
		if (n instanceof Parent p)
			p.getChildrenUnmodifiable().forEach(c -> collect(c, type, test, out));
	}

	/** The content of the docked panel tab with this text. */
	public static Node panel(Worldographer w, String tabText) {
		return find(w.rightControls, TabPane.class, tp -> tp.getTabs().stream().anyMatch(t -> tabText.equals(t.getText())))
				.getTabs().stream().filter(t -> tabText.equals(t.getText())).findFirst().orElseThrow().getContent();
	}

	/**
	 * Runs opener on the FX thread (it shows a modal window), waits for a window whose title
	 * contains titlePart, runs act on its scene root on the FX thread, then waits for opener to end.
	 */
	public static void withWindow(Runnable opener, String titlePart, Consumer<Parent> act) throws Exception {
		CompletableFuture<Void> done = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				opener.run();
				done.complete(null);
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		Stage s = null;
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
		Stage st = s;
		fx(() -> act.accept(st.getScene().getRoot()));
		done.get(30, TimeUnit.SECONDS);
	}

	/** Presses the dialog button with this text. */
	public static void press(Parent dialogRoot, String text) {
		DialogPane dp = (DialogPane) dialogRoot;
		for (ButtonType bt : dp.getButtonTypes())
			if (bt.getText().equals(text)) {
				((Button) dp.lookupButton(bt)).fire();
				return;
			}
		throw new AssertionError("no button " + text);
	}
}
