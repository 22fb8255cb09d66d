package com.obvibex.ographer.ui;

import static com.obvibex.ographer.FxTestSupport.fx;
import static com.obvibex.ographer.FxTestSupport.menuItem;
import static com.obvibex.ographer.ui.MapJobSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obvibex.ographer.FxTestSupport;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;

import javafx.geometry.Point2D;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Mouse on the map canvas and Edit > Undo/Redo. */
class MouseUndoJobsTest {
	/**
	 * The map is filled with GRASS and HILLS differs from it, so a painted tile can be told apart
	 * from an untouched one.
	 */
	static final String GRASS = "Classic/Flat Grassland";
	static final String HILLS = "Classic/Hills";
	static Worldographer w;
	static MapUI ui;

	/**
	 * All tests share one map. Each test works on its own tiles, so a paint left by one test
	 * cannot make another test's check pass or fail.
	 */
	@BeforeAll
	static void open() throws Exception {
		w = FxTestSupport.startProgram();
		ui = newMap(w, 30, 20, GRASS);
	}

	@AfterAll
	static void close() throws Exception {
		closeMap(ui);
	}

	@BeforeEach
	void noTool() throws Exception {
		// Each test starts with no tool and nothing selected, so a tool picked in one test cannot
		// act on the next test's clicks.
		clearToolAndSelection(w, ui);
	}

	/** Click paints the picked terrain; Edit>Undo puts the old back, Redo the new. */
	@Test
	void clickPaintsTerrainAndUndoRedoRevertIt() throws Exception {
		fx(() -> {
			pick(w, o -> o instanceof Terrain t && t.getTypeName().equals(HILLS));
			click(ui, tile(ui, 2, 2));
			assertEquals(HILLS, worldTerrain(ui, 2, 2).getTypeName());
			// A neighbouring tile keeps the old terrain, so the click painted only the tile under
			// the pointer.
			assertEquals(GRASS, worldTerrain(ui, 3, 3).getTypeName());
			menuItem("Edit", "Undo").fire();
			assertEquals(GRASS, worldTerrain(ui, 2, 2).getTypeName());
			menuItem("Edit", "Redo").fire();
			assertEquals(HILLS, worldTerrain(ui, 2, 2).getTypeName());
		});
	}

	/** Drag paints each tile passed; release ends it, the click after the drag is skipped. */
	@Test
	void dragPaintsTilesPassed() throws Exception {
		fx(() -> {
			pick(w, o -> o instanceof Terrain t && t.getTypeName().equals(HILLS));
			drag(ui, tile(ui, 0, 5), tile(ui, 1, 5), tile(ui, 2, 5));
			assertEquals(HILLS, worldTerrain(ui, 1, 5).getTypeName());
			assertEquals(HILLS, worldTerrain(ui, 2, 5).getTypeName());
			// The release must clear the drag flag. If the flag stayed set, the next click in a
			// later test would be handled as the end of a drag.
			assertFalse(Worldographer.WAS_DRAGGING);
		});
	}

	/** With the feature Select tool: a click selects a feature, a drag moves it, the release pushes its undo. */
	@Test
	void dragMovesSelectedFeatureAndReleaseRecordsUndo() throws Exception {
		fx(() -> {
			// Fixes the rotation the new feature gets, so its placement does not depend on a value
			// an earlier test left in the spinner.
			w.featuresToolbox.featuresRotateSpinner.getValueFactory().setValue(0.0);
			pick(w, o -> o instanceof Feature f && f.getTypeName().startsWith("Classic/"));
			Point2D p = tile(ui, 4, 1);
			click(ui, p);
			// A newly placed feature is the last entry in the map's feature list.
			Feature f = ui.getMapData().getFeatures().get(ui.getMapData().getFeatures().size() - 1);
			w.featuresToolbox.featuresSelectButton.fire();
			// Placing freely keeps the moved feature where the drag leaves it, instead of at a
			// tile position.
			w.featuresToolbox.featuresPlaceFreelyCB.setSelected(true);
			Point2D start = f.getLocation(ViewLevel.WORLD);
			Point2D from = at(ui, start.getX(), start.getY());
			click(ui, from);
			assertTrue(ui.getCurrentObjects().contains(f), "selected");
			// The 1-pixel step starts the drag before the long move. The 60 screen pixels must
			// come to more than 100 world units for the check below to pass.
			drag(ui, from, from.add(1, 0), from.add(60, 0));
			assertTrue(f.getLocation(ViewLevel.WORLD).getX() > start.getX() + 100, "moved");
			menuItem("Edit", "Undo").fire();
			// Undo must bring back the exact start point, not one near it.
			assertEquals(start, f.getLocation(ViewLevel.WORLD));
			w.featuresToolbox.featuresPlaceFreelyCB.setSelected(false);
		});
	}

	/** Each click with the fractal Polygon tool is one undo step: Undo takes back the jagged edge the last click drew. */
	@Test
	void fractalPolygonClickIsOneUndoStep() throws Exception {
		// The finally block turns the fractal option off even when a check fails, so later tests
		// draw plain polygons.
		try {
			fx(() -> {
				w.shapesToolbox.shapeFractalCB.setSelected(true);
				find(panel(w, "Shapes"), ToggleButton.class, b -> "Polygon".equals(b.getText())).fire();
				click(ui, tile(ui, 10, 10));
			});
			Thread.sleep(150); // a user's next click comes later than the undo stack's 100 ms grouping
			MapShape ms = fx(() -> {
				click(ui, tile(ui, 14, 10));
				return ui.getMapData().getShapes().get(ui.getMapData().getShapes().size() - 1);
			});
			assertTrue(fx(() -> ms.getShapePoints().size()) > 2, "jagged edge");
			fx(() -> menuItem("Edit", "Undo").fire());
			// Undo removes only the edge drawn by the second click, so the single point from the
			// first click remains.
			assertEquals(1, fx(() -> ms.getShapePoints().size()));
		} finally {
			fx(() -> w.shapesToolbox.shapeFractalCB.setSelected(false));
		}
	}

	/** Move with the terrain Select tool marks the tile under the pointer. */
	@Test
	void moveWithSelectToolTracksTile() throws Exception {
		fx(() -> {
			w.terrainToolbox.terrainSelectButton.fire();
			mouse(ui, MouseEvent.MOUSE_MOVED, tile(ui, 3, 4), MouseButton.NONE, false, false);
			// measurePt holds tile indices, not pixels.
			assertEquals(new Point2D(3, 4), w.measurePt);
			// Firing the button a second time turns the Select tool off again.
			w.terrainToolbox.terrainSelectButton.fire();
		});
	}

	/** Wheel zooms by 10% per notch, keeping the model point under the pointer. */
	@Test
	void wheelZoomsAroundPointer() throws Exception {
		fx(() -> {
			// The scroll-wheel setting is saved here and put back at the end of the test.
			boolean zoom = w.worldographerMenuBar.scrollWheelItem.isSelected();
			w.worldographerMenuBar.scrollWheelItem.setSelected(true);
			double before = ui.getMapData().getTileWidth();
			Point2D p = tile(ui, 5, 4);
			Point2D model = ui.getModelCoordsFromScreenPt(p.getX(), p.getY());
			// A delta of 40 is one notch. For example, a tile width of 50 becomes 55.
			wheel(ui, p, 40, false);
			assertEquals(before * 1.1, ui.getMapData().getTileWidth(), 1e-6);
			Point2D after = ui.getModelCoordsFromScreenPt(p.getX(), p.getY());
			// A tolerance of 30 model units allows for rounding in the point the zoom is anchored
			// on.
			assertEquals(model.getX(), after.getX(), 30);
			assertEquals(model.getY(), after.getY(), 30);
			// Zooms back out, so later tests work at about the starting scale.
			wheel(ui, p, -40, false);
			w.worldographerMenuBar.scrollWheelItem.setSelected(zoom);
		});
	}

	/** Right-click opens the map menu; its GM-only item toggles the clicked tile. */
	@Test
	void rightClickMenuTogglesGmOnly() throws Exception {
		fx(() -> {
			mouse(ui, MouseEvent.MOUSE_CLICKED, tile(ui, 6, 1), MouseButton.SECONDARY, false, false);
			assertNotNull(w.contextMenu);
			MenuItem gm = w.contextMenu.getItems().stream().filter(i -> "Toggle GM Only This Location".equals(i.getText()))
					.findFirst().orElseThrow();
			// The menu is hidden before its item is fired. The item still acts on the tile the
			// right-click chose.
			w.contextMenu.hide();
			gm.fire();
			assertTrue(worldTerrain(ui, 6, 1).isGmOnly());
			// Only the clicked tile changes, not its neighbour.
			assertFalse(worldTerrain(ui, 5, 1).isGmOnly());
		});
	}

	/** Eyedropper: with a picker's toggle on, a map click samples the screen colour under the pointer into it and turns the toggle off. */
	@Test
	void eyedropperPicksScreenColour() throws Exception {
		fx(() -> {
			Point2D p = tile(ui, 7, 7).add(3, 3);
			// The eyedropper reads the screen under the real pointer, so the pointer is moved
			// there. The 3-pixel offset keeps it off the tile border.
			new javafx.scene.robot.Robot().mouseMove(ui.canvas.localToScreen(p));
		});
		// The sleep runs off the FX thread, which lets the pointer move take effect before the
		// click.
		Thread.sleep(300);
		fx(() -> {
			// Reads the map's own rendering at the same pixel the pointer is on.
			javafx.scene.paint.Color shown = ui.canvas.snapshot(null, null).getPixelReader()
					.getColor((int) tile(ui, 7, 7).getX() + 3, (int) tile(ui, 7, 7).getY() + 3);
			var picker = w.shapesToolbox.shapesFillCPWSelector;
			// Seeds the picker, so the value read after the click must come from the click.
			picker.getColorPicker().setValue(javafx.scene.paint.Color.web("#123456"));
			picker.getSelectorButton().setSelected(true);
			click(ui, tile(ui, 7, 7));
			assertFalse(picker.getSelectorButton().isSelected());
			// A tolerance of 0.02 per channel allows for small differences between the snapshot
			// and the screen.
			assertEquals(shown.getRed(), picker.getColorPicker().getValue().getRed(), 0.02);
			assertEquals(shown.getGreen(), picker.getColorPicker().getValue().getGreen(), 0.02);
			assertEquals(shown.getBlue(), picker.getColorPicker().getValue().getBlue(), 0.02);
		});
	}
}
