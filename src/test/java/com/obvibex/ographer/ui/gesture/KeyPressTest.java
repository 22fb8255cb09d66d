/*
 * Fires key presses at the main window's scene and checks what each shortcut changed: stored
 * preferences, scrolling, the selected feature, zoom, toolbox toggles and map shapes. The
 * preference tests save the stored preferences first, restore them in finally, and let answering
 * reply "Yes" to the confirmation. The map tests open a fresh one-terrain map and close it in
 * finally.
 */
package com.obvibex.ographer.ui.gesture;

import static com.obvibex.ographer.FxTestSupport.fx;
import static com.obvibex.ographer.FxTestSupport.answering;
import static com.obvibex.ographer.FxTestSupport.restorePrefs;
import static com.obvibex.ographer.FxTestSupport.savePrefs;
import static com.obvibex.ographer.ui.MapJobSupport.addFeature;
import static com.obvibex.ographer.ui.MapJobSupport.closeMap;
import static com.obvibex.ographer.ui.MapJobSupport.openMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvibex.ographer.FxTestSupport;
import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;

import java.util.List;

import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polygon;

import org.junit.jupiter.api.Test;

/**
 * Keys pressed on the main window, as the platform reports them: with Ctrl held a letter key
 * brings no text (or the shifted capital), so the shortcuts go by key code.
 */
class KeyPressTest {

	/** A key press sent to the main window's scene, where the program's key filter sits. */
	static void press(String text, KeyCode code, boolean shift, boolean ctrl, boolean alt) {
		Scene scene = Worldographer.primaryStage.getScene();
		// The scene is both source and target, and the character is CHAR_UNDEFINED on every call.
		// Handlers therefore see only the given text, key code and modifier flags, with meta
		// always false.
		Event.fireEvent(scene, new KeyEvent(scene, scene, KeyEvent.KEY_PRESSED, KeyEvent.CHAR_UNDEFINED, text, code, shift, ctrl, alt, false));
	}

	@Test
	void ctrlShiftUBlanksTheLicenceKeyOnYes() throws Exception {
		FxTestSupport.startProgram();
		byte[] saved = savePrefs();
		try {
			UserPrefs.PREFS.put("lik2025", "stored-key");
			// The reply function answers "Yes" to whatever dialog appears, and the first recorded
			// text must begin with that dialog's title followed by a bar.
			List<String> seen = answering(() -> press("U", KeyCode.U, true, true, false), dp -> "Yes");
			assertTrue(seen.get(0).startsWith("Remove License Keys?|"), seen.toString());
			// A get with a null default returns null only for a missing entry, so this requires
			// the key to be overwritten with an empty string rather than removed.
			assertEquals("", UserPrefs.PREFS.get("lik2025", null));
			assertFalse(UserPrefs.FULL);
		} finally {
			restorePrefs(saved);
		}
	}

	@Test
	void ctrlShiftRClearsSettingsButKeepsTheLicenceKey() throws Exception {
		FxTestSupport.startProgram();
		byte[] saved = savePrefs();
		try {
			UserPrefs.PREFS.put("lik2025", "stored-key");
			// The theme entry is a marker: its absence afterwards shows that the clear ran, while
			// the licence entry checked next must survive it.
			UserPrefs.PREFS.put("theme", "Dracula");
			List<String> seen = answering(() -> press("R", KeyCode.R, true, true, false), dp -> "Yes");
			assertTrue(seen.get(0).startsWith("Remove Stored Settings|"), seen.toString());
			assertEquals("stored-key", UserPrefs.PREFS.get("lik2025", null));
			assertEquals(null, UserPrefs.PREFS.get("theme", null));
		} finally {
			restorePrefs(saved);
		}
	}

	@Test
	void arrowsScrollOrNudgeDigitsRotateShortcutDDeselects() throws Exception {
		FxTestSupport.startProgram();
		MapUI ui = openMap("Classic/Flat Grassland", HexOrientation.COLUMNS, ViewLevel.WORLD, 60, 40);
		try {
			double v = fx(() -> ui.vScrollBar.getValue());
			fx(() -> press("", KeyCode.DOWN, false, false, false));
			assertTrue(fx(() -> ui.vScrollBar.getValue()) > v);

			Feature f = addFeature(ui, "Battlemat/Door Wood", 600, 600);
			fx(() -> ui.getCurrentObjects().add(f));
			// With the feature selected, RIGHT must nudge it: its world x has to pass the 600 it
			// was placed at.
			fx(() -> press("", KeyCode.RIGHT, false, false, false));
			assertTrue(fx(() -> f.getLocation(ViewLevel.WORLD).getX()) > 600);
			fx(() -> press("8", KeyCode.DIGIT8, false, false, false));
			assertEquals(5, fx(() -> f.getRotate()));

			// With Ctrl held the event carries no text, so only its key code names the letter.
			fx(() -> press("", KeyCode.D, false, true, false));
			assertTrue(fx(() -> ui.getCurrentObjects().isEmpty()));
		} finally {
			closeMap(ui);
		}
	}

	@Test
	void zoomKeysFitKeyAndShortcutsForPanAndSnap() throws Exception {
		Worldographer w = FxTestSupport.startProgram();
		MapUI ui = openMap("Classic/Flat Grassland", HexOrientation.COLUMNS, ViewLevel.WORLD, 60, 40);
		// Read before any key is pressed, so the Ctrl+G check can compare against its opposite and
		// finally can restore it.
		boolean snap = fx(() -> w.shapesToolbox.shapesSnapCB.isSelected());
		try {
			double tw = fx(() -> w.viewLevelBox.tileWidthSpinner.getValue());
			// Zoom shows in the tile width spinner. "=" must raise it, and "-" must bring it below
			// the zoomed width, though not necessarily back to tw.
			fx(() -> press("=", KeyCode.EQUALS, false, false, false));
			double zoomed = fx(() -> w.viewLevelBox.tileWidthSpinner.getValue());
			assertTrue(zoomed > tw);
			fx(() -> press("-", KeyCode.MINUS, false, false, false));
			assertTrue(fx(() -> w.viewLevelBox.tileWidthSpinner.getValue()) < zoomed);

			// "5" must fit the whole map inside the canvas at the new tile size, and the extra
			// pixel on each bound allows for rounding.
			fx(() -> press("5", KeyCode.DIGIT5, false, false, false));
			assertTrue(fx(() -> ui.computeTotalMapWidthPixelsCurrentTileSize() <= ui.canvas.getWidth() + 1
					&& ui.computeTotalMapHeightPixelsCurrentTileSize() <= ui.canvas.getHeight() + 1));

			fx(() -> press("", KeyCode.P, false, true, false));
			assertTrue(fx(() -> w.miniMapToolbox.panButton.isSelected()));
			fx(() -> press("", KeyCode.G, false, true, false));
			assertEquals(!snap, fx(() -> w.shapesToolbox.shapesSnapCB.isSelected()));
		} finally {
			fx(() -> {
				w.miniMapToolbox.panButton.setSelected(false);
				w.shapesToolbox.shapesSnapCB.setSelected(snap);
			});
			closeMap(ui);
		}
	}

	/**
	 * pts is read as alternating x and y values, so eight numbers give a four-corner polygon at
	 * world level on the "Features" layer.
	 */
	static MapShape polygon(MapUI ui, String tags, double... pts) {
		return new MapShape(ViewLevel.WORLD, ViewLevel.WORLD, new Polygon(pts), MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE,
				false, tags, 0, 0, 0, 0, true, true, true, true, ui.getMapData().getMapLayer("Features"));
	}

	@Test
	void shortcutLOutlinesCoastsAndShiftHCutsTheOceanIntoHexes() throws Exception {
		FxTestSupport.startProgram();
		MapUI ui = openMap("Classic/Flat Grassland", HexOrientation.COLUMNS, ViewLevel.WORLD, 8, 6);
		try {
			// A selected square tagged coastline; after Ctrl+L there must be exactly two shapes,
			// one of them a new shape with a Path outline.
			MapShape coast = fx(() -> polygon(ui, "coastline", 101, 101, 401, 101, 401, 401, 101, 401));
			fx(() -> {
				ui.getMapData().getShapes().add(coast);
				ui.getCurrentObjects().add(coast);
				press("", KeyCode.L, false, true, false);
			});
			assertEquals(2, fx(() -> ui.getMapData().getShapes().size()));
			assertTrue(fx(() -> ui.getMapData().getShapes().stream().anyMatch(s -> s != coast && s.getShape() instanceof Path)));

			// The ocean square is added unselected. Shift+Ctrl+H must remove it and leave more
			// than four ocean-tagged shapes in its place.
			MapShape ocean = fx(() -> polygon(ui, "ocean", 0, 0, 900, 0, 900, 900, 0, 900));
			fx(() -> {
				ui.getCurrentObjects().clear();
				ui.getMapData().getShapes().add(ocean);
				press("H", KeyCode.H, true, true, false);
			});
			assertFalse(fx(() -> ui.getMapData().getShapes().contains(ocean)));
			assertTrue(fx(() -> ui.getMapData().getShapes().stream().filter(s -> s.getTags().contains("ocean")).count()) > 4);
		} finally {
			closeMap(ui);
		}
	}
}
