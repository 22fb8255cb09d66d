/*
 * Tests that drive the program's Edit, Options, Tools and Help menu items and check their effect
 * on the open map, the stored preferences or the main window. Each test starts the program,
 * usually opens a small map through MapJobSupport, and does every UI read and write inside fx so
 * that it runs on the FX thread. Dialogs are either captured and closed by closingDialogs or
 * answered by answering, which returns the captured dialog texts as strings split by bars. Where a
 * menu item only shows the Pro notice, the test calls the logic behind it (CopyDataHolder,
 * MapLogic, the controller) directly. Most tests put back what they changed in a finally block:
 * the map is closed, and the selection, preferences, theme or window size are restored.
 */
package com.obvibex.ographer.ui;

import static com.obvibex.ographer.FxTestSupport.answering;
import static com.obvibex.ographer.FxTestSupport.closingDialogs;
import static com.obvibex.ographer.FxTestSupport.fx;
import static com.obvibex.ographer.FxTestSupport.menuItem;
import static com.obvibex.ographer.FxTestSupport.restorePrefs;
import static com.obvibex.ographer.FxTestSupport.savePrefs;
import static com.obvibex.ographer.ui.MapJobSupport.addFeature;
import static com.obvibex.ographer.ui.MapJobSupport.closeMap;
import static com.obvibex.ographer.ui.MapJobSupport.mouseEvent;
import static com.obvibex.ographer.ui.MapJobSupport.openMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvibex.ographer.FxTestSupport;
import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.map.MapKeyEntry;
import com.obvibex.ographer.map.MapKeyType;
import com.obvibex.ographer.map.MapLogic;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.ResourceType;
import com.obvibex.ographer.ui.configure.ConfigureMapKeyFrame;
import com.obvibex.ographer.ui.dialog.ExpandShrinkTilesDialog;
import com.obvibex.ographer.undo.CopyDataHolder;
import com.obvibex.ographer.undo.UndoActionGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;

import org.junit.jupiter.api.Test;

/** Edit, Options, Tools and Help > Reset Properties, driven through the program's menus. */
public class EditToolsJobsTest {

	/** A click on a menu item as the menu's skin does it: check items toggle, then fire. */
	public static void click(MenuItem mi) {
		// Radio items only ever become selected, while check items flip. The state is set before
		// fire so that the item's action handler reads the new state, as it would after a real
		// click.
		if (mi instanceof RadioMenuItem r)
			r.setSelected(true);
		else if (mi instanceof CheckMenuItem c)
			c.setSelected(!c.isSelected());
		mi.fire();
	}

	/**
	 * Passes only if exactly one dialog was captured and its text begins with the "Pro Feature"
	 * heading and a bar. A second dialog or no dialog at all also fails.
	 */
	public static void assertProNotice(List<String> seen) {
		assertTrue(seen.size() == 1 && seen.get(0).startsWith("Pro Feature|"), "expected the Pro notice, saw " + seen);
	}

	/**
	 * getModelPtFromTerrain returns a pair; its key is used as x and its value as y, giving the
	 * model point for tile (i, j).
	 */
	static Point2D tileCentre(MapUI ui, int i, int j) {
		var p = ui.getModelPtFromTerrain(i, j);
		return new Point2D(p.getKey(), p.getValue());
	}

	// ---- Edit ----

	@Test
	void selectMapAreaByDraggingAndClearingOnToggle() throws Exception {
		Worldographer w = FxTestSupport.startProgram();
		MapUI ui = openMap();
		try {
			MenuItem select = menuItem("Edit", "Select Map Area (Drag Mouse)");
			// The first click turns on the drag-select mode; the assertion below checks the toggle
			// the drag handlers read.
			fx(() -> click(select));
			assertTrue(fx(() -> w.selectMapAreaToggle.isSelected()));
			fx(() -> {
				// Two drag events, then a release: the first drag fixes one corner and the last
				// position fixes the opposite one.
				w.handleMouseDragged(mouseEvent(MouseEvent.MOUSE_DRAGGED, new Point2D(20, 20), MouseButton.PRIMARY));
				w.handleMouseDragged(mouseEvent(MouseEvent.MOUSE_DRAGGED, new Point2D(120, 90), MouseButton.PRIMARY));
				w.handleMouseReleased(mouseEvent(MouseEvent.MOUSE_RELEASED, new Point2D(120, 90), MouseButton.PRIMARY));
			});
			List<Point2D> pts = fx(() -> new ArrayList<>(ui.selectPts));
			// The selection is kept as four rectangle corners in model coordinates. Corner 0 is
			// the start of the drag and corner 2 is the end, each converted from screen
			// coordinates.
			assertEquals(4, pts.size());
			assertEquals(fx(() -> ui.getModelCoordsFromScreenPt(20, 20)), pts.get(0));
			assertEquals(fx(() -> ui.getModelCoordsFromScreenPt(120, 90)), pts.get(2));

			// A second click on the toggle turns the mode off and must also empty the selection.
			fx(() -> click(select));
			assertTrue(fx(() -> ui.selectPts.isEmpty() && !w.selectMapAreaToggle.isSelected()));
		} finally {
			closeMap(ui);
		}
	}

	/** Before the first map opens there is no MapUI: Undo, Redo and Delete do nothing and World Info says no map is open. */
	@Test
	void menusBeforeAnyMapIsOpened() throws Exception {
		FxTestSupport.startProgram();
		// The test JVM may have opened maps already; put back the state right after start.
		Field current = Worldographer.class.getDeclaredField("mapUI");
		current.setAccessible(true);
		Object opened = fx(() -> current.get(null));
		try {
			fx(() -> {
				current.set(null, null);
				return null;
			});
			List<String> seen = closingDialogs(() -> {
				for (String name : List.of("Undo", "Redo", "Delete"))
					menuItem("Edit", name).fire();
				menuItem("Data", "World Info").fire();
			});
			// Undo, Redo and Delete must show nothing at all, so World Info's notice is the only
			// dialog captured.
			assertEquals(1, seen.size(), seen.toString());
			assertTrue(seen.get(0).startsWith("No Map Open|World Info needs a map."), seen.toString());
		} finally {
			fx(() -> {
				current.set(null, opened);
				return null;
			});
		}
	}

	/** A rectangle of model points around tiles (1,1)..(3,3) as Select Map Area leaves it. */
	static void selectArea(MapUI ui) throws Exception {
		// The corners lie 10 model units beyond the centres of tiles (1,1) and (3,3), so tile
		// (2,2) is well inside the area and tile (6,5) is outside it.
		fx(() -> {
			Point2D a = tileCentre(ui, 1, 1), b = tileCentre(ui, 3, 3);
			ui.selectPts.clear();
			ui.selectPts.add(new Point2D(a.getX() - 10, a.getY() - 10));
			ui.selectPts.add(new Point2D(b.getX() + 10, a.getY() - 10));
			ui.selectPts.add(new Point2D(b.getX() + 10, b.getY() + 10));
			ui.selectPts.add(new Point2D(a.getX() - 10, b.getY() + 10));
		});
	}

	@Test
	void deleteEmptiesTheSelectedAreaAndHonoursExcludeOptions() throws Exception {
		FxTestSupport.startProgram();
		// The map is 8 by 6 tiles of grassland; the first terrain index runs over the 8 and the
		// second over the 6.
		MapUI ui = openMap("Classic/Flat Grassland", HexOrientation.COLUMNS, ViewLevel.WORLD, 8, 6);
		try {
			Point2D c = tileCentre(ui, 2, 2);
			Feature inside = addFeature(ui, "Battlemat/Door Wood", c.getX(), c.getY());
			Feature outside = addFeature(ui, "Battlemat/Door Wood", tileCentre(ui, 6, 5).getX(), tileCentre(ui, 6, 5).getY());
			selectArea(ui);
			MenuItem excludeFeatures = menuItem("Edit", "Exclude Features");
			MenuItem delete = menuItem("Edit", "Delete");

			// Paste option "Exclude Features" on: the area loses its terrain but keeps the feature.
			fx(() -> click(excludeFeatures));
			// closingDialogs runs the item and closes any dialog it raises, so that the test never
			// blocks.
			closingDialogs(delete::fire);
			assertEquals("Empty", fx(() -> ui.getMapData().getTerrain(ViewLevel.WORLD)[2][2].getTypeName()));
			assertTrue(fx(() -> ui.getMapData().getFeatures().contains(inside)));
			// Undo brings the grass back, so the second Delete starts from a full map again and
			// only the feature option differs between the two runs.
			fx(() -> ui.getController().getUndoRedoHandler().handleUndo());
			assertEquals("Classic/Flat Grassland", fx(() -> ui.getMapData().getTerrain(ViewLevel.WORLD)[2][2].getTypeName()));

			// Option off: the feature inside goes too, the one outside stays.
			fx(() -> click(excludeFeatures));
			// With the option toggled back, the feature inside the area is deleted, while the
			// feature and terrain at (6,5) outside it stay.
			closingDialogs(delete::fire);
			assertFalse(fx(() -> ui.getMapData().getFeatures().contains(inside)));
			assertTrue(fx(() -> ui.getMapData().getFeatures().contains(outside)));
			assertEquals("Classic/Flat Grassland", fx(() -> ui.getMapData().getTerrain(ViewLevel.WORLD)[6][5].getTypeName()));
		} finally {
			// The selection is cleared before the map closes, so that no area carries over into
			// the next step.
			fx(() -> ui.selectPts.clear());
			closeMap(ui);
		}
	}

	@Test
	void cutCopyPasteShowNoticeThenHolderCopiesAndCuts() throws Exception {
		Worldographer w = FxTestSupport.startProgram();
		MapUI ui = openMap("Classic/Flat Grassland", HexOrientation.COLUMNS, ViewLevel.WORLD, 8, 6);
		try {
			Point2D c = tileCentre(ui, 2, 2);
			addFeature(ui, "Battlemat/Door Wood", c.getX(), c.getY());
			selectArea(ui);
			for (String name : List.of("Cut", "Copy", "Paste")) {
				MenuItem mi = menuItem("Edit", name);
				assertProNotice(closingDialogs(mi::fire));
			}
			// None of the three gated items changed the map: there is still only the one feature.
			assertEquals(1, fx(() -> ui.getMapData().getFeatures().size()));

			// Behind the check: what Copy and Paste call, with the menu's default options.
			fx(() -> {
				CopyDataHolder h = new CopyDataHolder(w, ui.selectPts, ui.viewLevel, ui, ui.getController().getUndoRedoHandler(),
						false, false, false, false, false);
				// The third argument picks copy (false) or cut (true). Pasting at the centre of
				// tile (5,3) adds one copy of the door, so the count goes from 1 to 2.
				h.copyCutData(ui.getMapData(), ui.getCurrentObjects(), false, false);
				Point2D target = tileCentre(ui, 5, 3);
				h.pasteData(ui, new Point2D(target.getX(), target.getY()), ui.viewLevel, true);
			});
			assertEquals(2, fx(() -> ui.getMapData().getFeatures().size()));

			// Cut removes the area's features and empties its terrain.
			fx(() -> {
				CopyDataHolder h = new CopyDataHolder(w, ui.selectPts, ui.viewLevel, ui, ui.getController().getUndoRedoHandler(),
						false, false, false, false, false);
				// A new holder cuts the same area. The original door at (2,2) is removed and the
				// pasted one at (5,3), outside the area, stays, which brings the count back to 1.
				h.copyCutData(ui.getMapData(), ui.getCurrentObjects(), true, false);
			});
			assertEquals(1, fx(() -> ui.getMapData().getFeatures().size()));
			assertEquals("Empty", fx(() -> ui.getMapData().getTerrain(ViewLevel.WORLD)[2][2].getTypeName()));
		} finally {
			fx(() -> ui.selectPts.clear());
			closeMap(ui);
		}
	}

	/** Copying an area that holds a selected feature, then pasting, adds one copy of that feature. */
	@Test
	void copyPasteOfAreaWithSelectedFeatureAddsOneCopy() throws Exception {
		Worldographer w = FxTestSupport.startProgram();
		MapUI ui = openMap("Classic/Flat Grassland", HexOrientation.COLUMNS, ViewLevel.WORLD, 8, 6);
		try {
			Point2D c = tileCentre(ui, 2, 2);
			Feature f = addFeature(ui, "Battlemat/Door Wood", c.getX(), c.getY());
			selectArea(ui);
			fx(() -> {
				// The door is both inside the area and selected. The expected count of 2 rather
				// than 3 shows that it is copied only once, not once as area content and once as a
				// selection.
				ui.getCurrentObjects().add(f);
				CopyDataHolder h = new CopyDataHolder(w, ui.selectPts, ui.viewLevel, ui, ui.getController().getUndoRedoHandler(),
						false, false, false, false, false);
				h.copyCutData(ui.getMapData(), ui.getCurrentObjects(), false, false);
				h.pasteData(ui, tileCentre(ui, 5, 3), ui.viewLevel, true);
			});
			assertEquals(2, fx(() -> ui.getMapData().getFeatures().size()));
		} finally {
			fx(() -> {
				ui.selectPts.clear();
				ui.getCurrentObjects().clear();
			});
			closeMap(ui);
		}
	}

	// ---- Options ----

	@Test
	void setThemeAppliesAndStoresTheTheme() throws Exception {
		FxTestSupport.startProgram();
		// The current theme, or "Cupertino Dark" when none is stored, is looked up as a menu item
		// too, so that the finally block can click it to restore the theme.
		String before = UserPrefs.PREFS.get("theme", "Cupertino Dark");
		MenuItem light = menuItem("Options", "Cupertino Light"), dracula = menuItem("Options", "Dracula"), old = menuItem("Options", before);
		try {
			fx(() -> click(light));
			assertEquals("Cupertino Light", UserPrefs.PREFS.get("theme", null));
			// Choosing the light theme must both store the name and add a stylesheet whose name
			// ends in light-mode-toggle.css to the main scene.
			assertTrue(fx(() -> Worldographer.primaryStage.getScene().getStylesheets().stream().anyMatch(s -> s.endsWith("light-mode-toggle.css"))));
			fx(() -> click(dracula));
			assertEquals("Dracula", UserPrefs.PREFS.get("theme", null));
		} finally {
			fx(() -> click(old));
		}
	}

	@Test
	void editingChecksAndAutosaveAreStoredInPrefs() throws Exception {
		FxTestSupport.startProgram();
		// Each pair holds a menu label and the preference key its check item writes.
		String[][] checks = { { "Auto-update Other Map Levels", "autoUpdateOtherLevels" },
				{ "Select New Feature When Placed", "selectFeatureWhenPlaced" },
				{ "Add Edges to Shapes Not Just Points", "addEdgesToShapes" },
				{ "Select Shapes by Clicking Inside Polygons", "selectInsidePolygons" },
				{ "Scroll Wheel Zooms In/Out", "scrollWheelZoom" },
				{ "Autosave (file~.wxx)", "autoSave" } };
		for (String[] check : checks) {
			CheckMenuItem mi = (CheckMenuItem) menuItem("Options", check[0]);
			// The raw stored value, or null when the key is absent, is kept so that the finally
			// block can restore the preference exactly, including removing it.
			String stored = UserPrefs.PREFS.get(check[1], null);
			boolean was = fx(() -> mi.isSelected());
			try {
				fx(() -> click(mi));
				// The default passed to UserPrefs.get is the opposite of the expected value, so
				// the assertion can only pass if the click really wrote the key. For example, with
				// was = false the expected value is true and a missing key would give false.
				assertEquals(!was, UserPrefs.get(check[1], was), check[0]);
				fx(() -> click(mi));
				assertEquals(was, UserPrefs.get(check[1], !was), check[0]);
			} finally {
				if (stored == null)
					UserPrefs.PREFS.remove(check[1]);
				else
					UserPrefs.PREFS.put(check[1], stored);
			}
		}
	}

	@Test
	void hoverTooltipNamesEachResource() throws Exception {
		Worldographer w = FxTestSupport.startProgram();
		MapUI ui = openMap("Classic/Flat Grassland", HexOrientation.COLUMNS, ViewLevel.WORLD, 8, 6);
		CheckMenuItem hover = (CheckMenuItem) menuItem("Options", "Show Details on Hover");
		try {
			// Seven distinct bytes, so each resource's value shows which slot of the array it came
			// from. A type with value 0 must show as its name followed by ":10".
			byte[] res = { 10, 11, 12, 13, 14, 15, 16 };
			fx(() -> ui.getMapData().getTerrain(ViewLevel.WORLD)[2][2].setResources(res));
			fx(() -> click(hover));
			String text = fx(() -> {
				Point2D c = tileCentre(ui, 2, 2);
				// The move event is given at the screen position of tile (2,2)'s centre, so the
				// hover handler finds that tile and fills the tooltip text.
				w.handleMouseMoved(mouseEvent(MouseEvent.MOUSE_MOVED, ui.getScreenCoordsFromModelCoords(c.getX(), c.getY()), MouseButton.NONE));
				return ui.getToolTipText().getValue();
			});
			for (ResourceType rt : ResourceType.values())
				assertTrue(text.contains(rt.name() + ":" + res[rt.value()]), rt + " in " + text);
		} finally {
			fx(() -> {
				// The check is cleared directly rather than clicked, so that no handler runs, and
				// the tooltip is emptied before the map closes.
				hover.setSelected(false);
				ui.setToolTipText(null);
			});
			closeMap(ui);
		}
	}

	@Test
	void windowSizeItemResizesTheMainWindow() throws Exception {
		FxTestSupport.startProgram();
		// The window size is recorded first so that the finally block can put it back.
		double[] before = fx(() -> new double[] { Worldographer.primaryStage.getWidth(), Worldographer.primaryStage.getHeight() });
		MenuItem size = menuItem("Options", "Window Size 1440x810");
		try {
			fx(() -> size.fire());
			assertEquals(1440, fx(() -> Worldographer.primaryStage.getWidth()));
			assertEquals(810, fx(() -> Worldographer.primaryStage.getHeight()));
		} finally {
			fx(() -> {
				Worldographer.primaryStage.setWidth(before[0]);
				Worldographer.primaryStage.setHeight(before[1]);
			});
		}
	}

	// ---- Tools ----

	@Test
	void gatedToolsShowTheirNoticeAndLeaveTheMap() throws Exception {
		FxTestSupport.startProgram();
		MapUI ui = openMap("Classic/Flat Grassland", HexOrientation.COLUMNS, ViewLevel.WORLD, 8, 6);
		try {
			// Each tool's notice names that tool.
			String[][] tools = { { "Expand/Shrink Columns/Rows", "Expanding/Shrinking" }, { "Break Up Walls", "walls" },
					{ "Terrain Wizard", "Terrain Wizard" }, { "Switch Terrain to Isometric Style", "Switching Terrain" },
					{ "Switch Terrain to Classic Style", "Switching Terrain" }, { "Make Isometric Mountains Features", "Isometric Mountains" },
					{ "Convert Underlay", "Convert Underlay" }, { "Setup Map Key", "Map Key" } };
			for (String[] tool : tools) {
				MenuItem mi = menuItem("Tools", tool[0]);
				List<String> seen = closingDialogs(mi::fire);
				assertProNotice(seen);
				// The captured text is split on bars; the second field is the notice's message.
				assertTrue(seen.get(0).split("\\|")[1].contains(tool[1]), seen.toString());
			}
			// After all the gated items the map still has 8 columns, and its first tile is still
			// grass.
			assertEquals(8, fx(() -> ui.getMapData().getTerrain(ViewLevel.WORLD).length));
			assertEquals("Classic/Flat Grassland", fx(() -> ui.getMapData().getTerrain(ViewLevel.WORLD)[0][0].getTypeName()));
			// The style items appear once on a world map.
			MenuItem iso = menuItem("Tools", "Switch Terrain to Isometric Style");
			// Compares by identity, so the count shows that the item is in its menu exactly once,
			// not once per rebuild of the menu.
			assertEquals(1, fx(() -> iso.getParentMenu().getItems().stream().filter(m -> m == iso).count()));
		} finally {
			closeMap(ui);
		}
	}

	@Test
	void expandShrinkDialogAddsColumns() throws Exception {
		Worldographer w = FxTestSupport.startProgram();
		MapUI ui = openMap();
		try {
			// answering builds the dialog, lets the callback set its controls, then presses the
			// button whose label the callback returns.
			answering(() -> new ExpandShrinkTilesDialog(w.getPrimaryStage(), ui, "Tiles"), dp -> {
				List<Node> spinners = new ArrayList<>(dp.lookupAll(".spinner"));
				@SuppressWarnings("unchecked")
				Spinner<Integer> right = (Spinner<Integer>) spinners.get(3);
				right.getValueFactory().setValue(2);
				return "OK";
			});
			assertEquals(10, fx(() -> ui.getMapData().getTerrain(ViewLevel.WORLD).length));
			assertEquals(6, fx(() -> ui.getMapData().getTerrain(ViewLevel.WORLD)[0].length));
		} finally {
			closeMap(ui);
		}
	}

	/** Margins that would remove every column leave the map and its objects as they were, and say so. */
	@Test
	@SuppressWarnings("unchecked")
	void expandShrinkDialogRefusesMarginsThatRemoveEveryColumn() throws Exception {
		Worldographer w = FxTestSupport.startProgram();
		MapUI ui = openMap();
		try {
			Point2D c = tileCentre(ui, 2, 2);
			Feature f = addFeature(ui, "Battlemat/Door Wood", c.getX(), c.getY());
			List<String> seen = answering(() -> new ExpandShrinkTilesDialog(w.getPrimaryStage(), ui, "Tiles"), dp -> {
				List<Node> spinners = new ArrayList<>(dp.lookupAll(".spinner"));
				// Spinners 2 and 3 are the left and right margins. At -5 each, 8 - 5 - 5 = -2
				// columns would remain, which the dialog must refuse.
				for (int i = 2; i < spinners.size(); i++) // left and right margins
					((Spinner<Integer>) spinners.get(i)).getValueFactory().setValue(-5);
				return "OK";
			});
			// The refusal is one of the captured dialog texts; the map width and the door's
			// location are then checked as unchanged.
			assertTrue(seen.stream().anyMatch(s -> s.contains("|The map was not changed.|")), seen.toString());
			assertEquals(8, fx(() -> ui.getMapData().getTerrain(ViewLevel.WORLD).length));
			assertEquals(c, fx(() -> f.getLocation(ViewLevel.WORLD)));
		} finally {
			closeMap(ui);
		}
	}

	/** Join Shapes merges every selected polygon into the first. */
	@Test
	void joinShapesMergesThreeOverlappingPolygons() throws Exception {
		FxTestSupport.startProgram();
		MapUI ui = openMap();
		try {
			int before = fx(() -> {
				MapLayer layer = ui.getMapData().getMapLayers().get(0);
				for (int x = 0; x < 3; x++) {
					// Three 300-wide squares at x = 0, 200 and 400, each overlapping the next by
					// 100, so together they form one connected region.
					MapShape ms = new MapShape(ViewLevel.WORLD, ViewLevel.WORLD, new Polygon(x * 200, 0, x * 200 + 300, 0, x * 200 + 300, 300, x * 200, 300),
							MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false, "", 0, 0, 0, 0, false, false, false, false, layer);
					ui.getMapData().getShapes().add(ms);
					// Each shape is also selected, because joinShapes works on the current
					// selection.
					ui.getCurrentObjects().add(ms);
				}
				return ui.getMapData().getShapes().size();
			});
			fx(() -> ui.getController().joinShapes(true));
			// Checked against the count taken before the join, since the map may already hold
			// shapes. Three shapes merged into one leaves two fewer.
			assertEquals(before - 2, fx(() -> ui.getMapData().getShapes().size()));
		} finally {
			fx(() -> ui.getCurrentObjects().clear());
			closeMap(ui);
		}
	}

	@Test
	void breakUpWallsCutsTheWallAroundTheDoor() throws Exception {
		FxTestSupport.startProgram();
		List<MapShape> shapes = new ArrayList<>();
		fx(() -> {
			// One horizontal wall along y = 300 from x 0 to 600, and one vertical wall along x =
			// 900 from y 0 to 1200.
			for (Path p : List.of(new Path(new MoveTo(0, 300), new LineTo(600, 300)), new Path(new MoveTo(900, 0), new LineTo(900, 1200))))
				shapes.add(new MapShape(ViewLevel.BATTLEMAT, ViewLevel.BATTLEMAT, p, MapShape.CreationType.BASIC,
						MapShape.StrokeType.SIMPLE, false, "wall", 0, 0, 0, 0, false, false, false, false, new MapLayer("Walls")));
			Feature door = new Feature("Battlemat/Door Wood"), turned = new Feature("Battlemat/Door Wood"), window = new Feature("Battlemat/Window No Light");
			door.setLocation(ViewLevel.BATTLEMAT, 300, 300);
			// a door and a window turned, as the mouse wheel turns them, to stand in the vertical wall
			turned.setLocation(ViewLevel.BATTLEMAT, 900, 300);
			turned.setRotate(-90);
			window.setLocation(ViewLevel.BATTLEMAT, 900, 900);
			window.setRotate(-270);
			// the boxes the menu item makes of the map's doors and windows
			MapLogic.breakUpARoomOrWallForDoorsWindows(shapes, WorldographerMenuBar.doorWindowBoxes(List.of(door, turned, window)));
		});
		// each door and window is 300 long: the gap is as long, centred on it
		assertEquals(List.of(List.of(new Point2D(450, 300), new Point2D(600, 300)), List.of(new Point2D(0, 300), new Point2D(150, 300)),
				List.of(new Point2D(900, 1050), new Point2D(900, 1200)), List.of(new Point2D(900, 450), new Point2D(900, 750)),
				List.of(new Point2D(900, 0), new Point2D(900, 150))),
				shapes.stream().map(MapShape::getShapePoints).toList());
	}

	@Test
	void terrainWizardFillsBlanksFromNeighbours() throws Exception {
		FxTestSupport.startProgram();
		MapUI ui = openMap();
		try {
			fx(() -> {
				Terrain[][] t = ui.getMapData().getTerrain(ViewLevel.WORLD);
				// Only two opposite corners get terrain; the rest of the map is expected to be
				// filled from them.
				t[0][0] = new Terrain("Classic/Flat Grassland", true);
				t[7][5] = new Terrain("Classic/Water Ocean", true);
				MapLogic.nearestNeighborFill(ui, ui.getController().getUndoRedoHandler(), ViewLevel.WORLD, t, false, null);
			});
			Terrain[][] t = fx(() -> ui.getMapData().getTerrain(ViewLevel.WORLD));
			for (Terrain[] col : t)
				for (Terrain ter : col)
					assertNotEquals("Blank", ter.getTypeName());
			// Tile (1,0) is next to the grass corner and tile (6,5) is next to the ocean corner,
			// so each takes its nearest neighbour's type.
			assertEquals("Classic/Flat Grassland", t[1][0].getTypeName());
			assertEquals("Classic/Water Ocean", t[6][5].getTypeName());
		} finally {
			closeMap(ui);
		}
	}

	@Test
	void iconStyleItemsOnABattlematSwitchIcons() throws Exception {
		FxTestSupport.startProgram();
		MapUI ui = openMap("Floor/Grass", HexOrientation.SQUARE, ViewLevel.BATTLEMAT, 6, 6);
		try {
			MenuItem simple = menuItem("Tools", "Switch Icons to Simple Style"), realistic = menuItem("Tools", "Switch Icons to Realistic Style");
			// These are plain items, so fire is enough. Simple style turns the alternate icons on
			// and Realistic style turns them off.
			fx(() -> simple.fire());
			assertTrue(fx(() -> ui.isUseAlternateIcons()));
			fx(() -> realistic.fire());
			assertFalse(fx(() -> ui.isUseAlternateIcons()));
		} finally {
			closeMap(ui);
		}
	}

	@Test
	void isometricMountainsBecomeFeatures() throws Exception {
		FxTestSupport.startProgram();
		MapUI ui = openMap("ISO Rows/Other Grass A", HexOrientation.ROWS, ViewLevel.WORLD, 6, 6);
		try {
			boolean changed = fx(() -> {
				// A mountain range inside the map (the ROWS branch reads all six neighbours).
				for (int i = 2; i <= 3; i++)
					for (int j = 2; j <= 3; j++)
						ui.getMapData().getTerrain(ViewLevel.WORLD)[i][j] = new Terrain("ISO Rows/Mountain Base A", true);
				// The target layer is added to the map before the call, so that the features
				// replaceMountains makes belong to a layer the map has.
				MapLayer layer = new MapLayer("Mountains");
				ui.getMapData().getMapLayers().add(layer);
				// Returns whether anything was replaced. Afterwards the mountain tiles keep only a
				// base type, and the peaks become features.
				return MapLogic.replaceMountains(new UndoActionGroup(), ViewLevel.WORLD, ui.getMapData(),
						ui.getMapData().getTerrain(ViewLevel.WORLD), layer);
			});
			assertTrue(changed);
			assertTrue(fx(() -> ui.getMapData().getFeatures().stream().anyMatch(f -> f.getTypeName().startsWith("Isometric Region/Mountain"))));
			assertEquals("ISO Rows/Mountain Base Only", fx(() -> ui.getMapData().getTerrain(ViewLevel.WORLD)[2][2].getTypeName()));
		} finally {
			closeMap(ui);
		}
	}

	@Test
	void convertUnderlayPicksTerrainByColour() throws Exception {
		FxTestSupport.startProgram();
		MapUI ui = openMap();
		try {
			Terrain grass = new Terrain("Classic/Flat Grassland", true), ocean = new Terrain("Classic/Water Ocean", true);
			// Left half filled with grass's background colour and right half with ocean's, so the
			// conversion can only pick a terrain by its colour.
			BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 100; x++)
				for (int y = 0; y < 100; y++)
					img.setRGB(x, y, argb((x < 50 ? grass : ocean).getType().getBgColor()));
			File f = FxTestSupport.tempDir().resolve("underlay.png").toFile();
			ImageIO.write(img, "png", f);
			fx(() -> {
				// The image is set as the map's trace underlay with width and height scales, then
				// converted with grass and ocean as the only choices.
				ui.getMapData().getTrace().setImageFileName(f.getAbsolutePath());
				ui.getMapData().getTrace().setWidth(0.08);
				ui.getMapData().getTrace().setHeight(0.07);
				ui.getController().convertUnderlay(true, List.of(grass, ocean));
			});
			// Column 0 reads from the left half of the image and column 7 from the right, giving
			// grass and ocean.
			assertEquals("Classic/Flat Grassland", fx(() -> ui.getMapData().getTerrain(ViewLevel.WORLD)[0][1].getTypeName()));
			assertEquals("Classic/Water Ocean", fx(() -> ui.getMapData().getTerrain(ViewLevel.WORLD)[7][1].getTypeName()));
		} finally {
			closeMap(ui);
		}
	}

	static int argb(javafx.scene.paint.Color c) {
		// Builds an opaque packed pixel from the colour's 0..1 channels, truncating each one to 8
		// bits. For example, red 1.0, green 0.5 and blue 0 give 0xffff7f00, because 0.5 * 255 =
		// 127.5 truncates to 0x7f.
		return 0xff000000 | ((int) (c.getRed() * 255) << 16) | ((int) (c.getGreen() * 255) << 8) | (int) (c.getBlue() * 255);
	}

	@Test
	void mapKeyFrameStoresTheKeyOnOk() throws Exception {
		Worldographer w = FxTestSupport.startProgram();
		MapUI ui = openMap("Classic/Flat Grassland", HexOrientation.COLUMNS, ViewLevel.WORLD, 8, 6);
		try {
			// Pressing OK right away must still store a key built from the map: one entry for the
			// grass terrain, and the map's view level.
			List<String> seen = answering(() -> new ConfigureMapKeyFrame(w, ui), dp -> "OK");
			assertTrue(seen.get(0).contains("Configure Map Key|"), seen.toString());
			assertTrue(fx(() -> ui.getMapData().getMapKeySettings().entries.keySet().stream().anyMatch(k -> k.contains("Classic/Flat Grassland"))));
			assertEquals(ViewLevel.WORLD, fx(() -> ui.getMapData().getMapKeySettings().viewlevel));
		} finally {
			closeMap(ui);
		}
	}

	/** Cancel leaves a saved key as it was, after Clear & Update rebuilt the dialog's entries. */
	@Test
	void mapKeyFrameCancelKeepsTheSavedKey() throws Exception {
		Worldographer w = FxTestSupport.startProgram();
		MapUI ui = openMap("Classic/Flat Grassland", HexOrientation.COLUMNS, ViewLevel.WORLD, 8, 6);
		try {
			MapKeyEntry saved = new MapKeyEntry(MapKeyType.EE_TERRAIN, "Classic/Flat Grassland", "Meadow", 1, Color.GREEN, 80);
			// The entry is stored under the type name joined to the terrain name with an
			// underscore, the same key the assertion reads.
			fx(() -> ui.getMapData().getMapKeySettings().entries.put(MapKeyType.EE_TERRAIN + "_Classic/Flat Grassland", saved));
			answering(() -> new ConfigureMapKeyFrame(w, ui), dp -> {
				((Button) FxTestSupport.labelled(dp, "Clear & Update")).fire();
				return "Cancel";
			});
			// assertSame requires the very same object, so Cancel must discard the dialog's
			// rebuilt entries rather than copy equal ones back.
			assertSame(saved, fx(() -> ui.getMapData().getMapKeySettings().entries.get(MapKeyType.EE_TERRAIN + "_Classic/Flat Grassland")));
		} finally {
			closeMap(ui);
		}
	}

	/**
	 * Clear & Update, and Reorder with Update Entries, number the entries from 1 within the
	 * order spinners' range; features with river, coast or mouth in their names stay out.
	 */
	@Test
	void mapKeyFrameNumbersEntriesAndLeavesOutWaterFeatures() throws Exception {
		Worldographer w = FxTestSupport.startProgram();
		MapUI ui = openMap("Classic/Flat Grassland", HexOrientation.COLUMNS, ViewLevel.WORLD, 8, 6);
		try {
			// Two of the four features have Mouth or Coasts in their names and are left out of the
			// key. With the grass terrain, that leaves three entries.
			for (String type : List.of("Classic/Natural Volcano", "Classic/Symbol Oasis", "Classic Water/Classic Shore Mouth One Side A",
					"Classic Water/Coasts 1 Blue Water Edge A"))
				addFeature(ui, type, 500, 500);
			answering(() -> new ConfigureMapKeyFrame(w, ui), dp -> {
				((Button) FxTestSupport.labelled(dp, "Clear & Update")).fire();
				return "OK";
			});
			assertEquals(List.of(1, 2, 3), keyOrders(ui));
			// A second session runs Update Entries once plain and once with Reorder, and the
			// orders must still run 1, 2, 3.
			answering(() -> new ConfigureMapKeyFrame(w, ui), dp -> {
				((Button) FxTestSupport.labelled(dp, "Update Entries")).fire();
				((CheckBox) FxTestSupport.labelled(dp, "Reorder")).setSelected(true);
				((Button) FxTestSupport.labelled(dp, "Update Entries")).fire();
				return "OK";
			});
			assertEquals(List.of(1, 2, 3), keyOrders(ui));
		} finally {
			closeMap(ui);
		}
	}

	static List<Integer> keyOrders(MapUI ui) throws Exception {
		// The orders of all entries, sorted, so the comparison does not depend on the map's
		// iteration order.
		return fx(() -> ui.getMapData().getMapKeySettings().entries.values().stream().map(MapKeyEntry::getOrder).sorted().toList());
	}

	// ---- Help ----

	@Test
	void resetPropertiesClearsAllButTheLicenceKey() throws Exception {
		FxTestSupport.startProgram();
		// A full snapshot of the preferences, restored in the finally block, because Reset
		// Properties clears nearly all of them.
		byte[] saved = savePrefs();
		try {
			UserPrefs.PREFS.put("lik2025", "stored-key");
			UserPrefs.PREFS.put("theme", "Dracula");
			closingDialogs(() -> menuItem("Help", "Reset Properties").fire());
			// The key "lik2025" must survive the reset, while "theme" must be gone.
			assertEquals("stored-key", UserPrefs.PREFS.get("lik2025", null));
			assertEquals(null, UserPrefs.PREFS.get("theme", null));
		} finally {
			restorePrefs(saved);
		}
	}
}
