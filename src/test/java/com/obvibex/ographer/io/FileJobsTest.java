/*
 * Drives the running program from the test thread to check start-up, window and tab closing,
 * opening, merging, saving and importing maps, and saving and loading configuration. One program
 * and one temp directory are started in start() and shared by every test. The "recent" and
 * "lastUsedDir" preferences are saved first and put back after the last test. Work that touches
 * the UI goes through fx or later onto the FX thread, and loads finish later, so tests poll with
 * waitUntil. After each test every tab is closed, so each test starts with no maps open and tab
 * indexes count from 0.
 */
package com.obvibex.ographer.io;

import static com.obvibex.ographer.FxTestSupport.closeDialogs;
import static com.obvibex.ographer.FxTestSupport.fx;
import static com.obvibex.ographer.FxTestSupport.fxClosingDialogs;
import static com.obvibex.ographer.FxTestSupport.later;
import static com.obvibex.ographer.FxTestSupport.menuItem;
import static com.obvibex.ographer.FxTestSupport.waitUntil;
import static com.obvibex.ographer.ui.MapJobSupport.battlematSetup;
import static com.obvibex.ographer.ui.MapJobSupport.oneTerrainSetup;
import static com.obvibex.ographer.ui.MapJobSupport.openMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvibex.ographer.FxTestSupport;
import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.LabelStyle;
import com.obvibex.ographer.task.GenerateMapTask;
import com.obvibex.ographer.task.SaveMapTask;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.WorldographerMenuBar;
import com.obvibex.ographer.ui.dialog.LicenseDialog;
import com.obvibex.ographer.ui.setup.SetupWorldRegionScreen;
import com.obvibex.ographer.ui.widget.DraggableTab;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Start, window and tab handling, and the File/Configure menu jobs that read and write map files. */
class FileJobsTest {
	/**
	 * Tile type names; terrain is checked by comparing getTypeName() with these.
	 */
	static final String GRASS = "Floor/Grass";
	static final String COBBLE = "Floor/Cobblestone";
	static final String STONE = "Floor/Stone Dark";

	/**
	 * Shared by all tests because the program and the directory are created once in start().
	 */
	static Worldographer w;
	static Path dir;
	/**
	 * Values the two keys had before the tests ran; null means the key was unset, so restorePrefs
	 * removes it instead of putting it back.
	 */
	static String recent, lastUsedDir;

	@BeforeAll
	static void start() throws Exception {
		w = FxTestSupport.startProgram();
		dir = FxTestSupport.tempDir();
		// Read before any test runs, because the tests' saves and loads change these keys.
		recent = UserPrefs.PREFS.get("recent", null);
		lastUsedDir = UserPrefs.PREFS.get("lastUsedDir", null);
	}

	@AfterAll
	static void restorePrefs() {
		// Each pair is a key and its saved value. Preferences.put rejects a null value, so an
		// unset key is removed instead.
		for (String[] kv : new String[][] { { "recent", recent }, { "lastUsedDir", lastUsedDir } }) {
			if (kv[1] == null)
				UserPrefs.PREFS.remove(kv[0]);
			else
				UserPrefs.PREFS.put(kv[0], kv[1]);
		}
		// Flushed so the restored values reach the backing store and not only memory.
		FileSaveLoad.flushPrefs();
	}

	@Test
	void flushWritesTheProgramsPreferenceNode() throws Exception {
		// The nanoTime suffix makes the value unique, so finding it in the file shows that this
		// flush wrote it and not an earlier run.
		String value = "flush-" + System.nanoTime();
		UserPrefs.PREFS.put("flushCheck", value);
		try {
			FileSaveLoad.flushPrefs();
			// The store is looked for under the java.util.prefs.userRoot property, falling back to
			// user.home, in .java/.userPrefs/<root node>/prefs.xml.
			Path store = Path.of(System.getProperty("java.util.prefs.userRoot", System.getProperty("user.home")),
					".java", ".userPrefs", Worldographer.ROOT_NODE, "prefs.xml");
			assertTrue(Files.readString(store).contains(value));
		} finally {
			// Runs even when the assertion fails, and flushes again so the check key is not left
			// in the store.
			UserPrefs.PREFS.remove("flushCheck");
			FileSaveLoad.flushPrefs();
		}
	}

	@AfterEach
	void closeTabs() throws Exception {
		// Leftover dialogs are closed before the tabs are.
		closeDialogs();
		fx(() -> {
			// Iterates over a copy because closeTab removes tabs from the live list. The changed
			// flag is cleared first, because a changed map makes the close request ask first (see
			// closingAnUnsavedTabAsksFirst) and would block here.
			for (Tab t : new ArrayList<>(w.tabPane.getTabs())) {
				((MapUI) t.getContent()).getController().getUndoRedoHandler().setChanged(false);
				closeTab(t);
			}
		});
	}

	/** What the tab's close button does: the close request, then removal unless consumed. */
	static boolean closeTab(Tab t) {
		// The tab is both source and target. Calling the handler directly does not remove the tab,
		// so removal is done here when the handler did not consume the event. Returns true when
		// the tab was removed.
		Event e = new Event(t, t, Tab.TAB_CLOSE_REQUEST_EVENT);
		t.getOnCloseRequest().handle(e);
		if (!e.isConsumed())
			t.getTabPane().getTabs().remove(t);
		return !e.isConsumed();
	}

	static File writeMap(String name, MapDataSetup s) throws Exception {
		// Runs the save on the calling thread and then calls get, so the file is complete when
		// this returns and any failure of the task surfaces here.
		File f = dir.resolve(name).toFile();
		SaveMapTask task = new SaveMapTask(w, f, new MapData(s), ViewLevel.BATTLEMAT, 0, 0);
		task.run();
		task.get();
		return f;
	}

	static String type(MapUI m, ViewLevel vl, int x, int y) {
		// Grid indexed [x][y]. For example, (5, 3) on the 6 x 4 map in the start test is its last
		// tile.
		return m.getMapData().getTerrain(vl)[x][y].getTypeName();
	}

	static DialogPane showingDialog() throws Exception {
		// Looks on the FX thread for a showing stage other than the main window whose scene has a
		// node styled dialog-pane. Returns null when there is none.
		return fx(() -> {
			for (Window win : Window.getWindows())
				if (win instanceof Stage s && s != Worldographer.primaryStage && s.isShowing()) {
					Node pane = s.getScene().getRoot().lookup(".dialog-pane");
					if (pane != null)
						return (DialogPane) pane;
				}
			return null;
		});
	}

	static DialogPane awaitDialog() throws Exception {
		// Polls every 100 ms for up to 10 s and fails with "no dialog". The code that opens the
		// dialog must have been started with later or runLater, or this thread would be blocked.
		long end = System.currentTimeMillis() + 10_000;
		DialogPane p;
		while ((p = showingDialog()) == null) {
			assertTrue(System.currentTimeMillis() < end, "no dialog");
			Thread.sleep(100);
		}
		return p;
	}

	static void press(DialogPane p, String button) throws Exception {
		// The button is pressed on the FX thread.
		fx(() -> FxTestSupport.press(p, button));
	}

	@Test
	void startShowsLicenceAndNoticeAndOpensTheNamedMap() throws Exception {
		// licence dialog: asked while not yet accepted; Yes stores the acceptance
		UserPrefs.PREFS.remove("useragreed2025");
		// later starts the dialog without waiting, so this thread can find it and press Yes. get
		// then waits up to 10 s for the call to finish.
		CompletableFuture<Void> licence = later(() -> new LicenseDialog().showLicenseDialog(Worldographer.primaryStage));
		press(awaitDialog(), "Yes");
		licence.get(10, TimeUnit.SECONDS);
		assertTrue(UserPrefs.PREFS.getBoolean("useragreed2025", false));

		// fxClosingDialogs closes the notice that freeModeAlert opens. Returning true shows that
		// the call ran to its end.
		assertTrue(fxClosingDialogs(() -> {
			UserPrefs.freeModeAlert();
			return true;
		}));
		// The test program runs unlicensed, which is why the licence-gated menu items below show
		// notices.
		assertFalse(UserPrefs.FULL);

		// the map main() took from the command line is opened as start() does
		File f = writeMap("named map.wxx", battlematSetup(GRASS, 6, 4));
		// The static field is reset right after the load so the path does not carry into other
		// tests.
		FileSaveLoad.loadfile = f.getAbsolutePath();
		// Integer.MAX_VALUE for both anchors is what these tests pass to open a file as a new tab;
		// real anchors, as in the Open Into tests, merge instead. The load finishes later, hence
		// waitUntil.
		fx(() -> new FileSaveLoad(w).loadFile(new File(FileSaveLoad.loadfile), false, Integer.MAX_VALUE, Integer.MAX_VALUE, 0, false));
		FileSaveLoad.loadfile = "";
		waitUntil(() -> w.tabPane.getTabs().size() == 1);
		assertEquals("named map.wxx", fx(() -> ((DraggableTab) w.tabPane.getTabs().get(0)).getLabelText()));
		assertEquals(GRASS, type(Worldographer.getMapUI(), ViewLevel.BATTLEMAT, 5, 3));
	}

	@Test
	void closingTheWindowListsUnsavedMaps() throws Exception {
		// Only the second map is marked changed, so the dialog must name it and must not name the
		// first.
		openMap(battlematSetup(GRASS, 4, 4));
		MapUI changed = openMap(battlematSetup(GRASS, 4, 4));
		String name = fx(() -> ((DraggableTab) w.tabPane.getTabs().get(1)).getLabelText());
		fx(() -> changed.getController().getUndoRedoHandler().setChanged(true));
		// with nothing unsaved the handler exits the JVM, so only the unsaved case is run here
		assertTrue(fx(() -> changed.getController().getUndoRedoHandler().isChanged()));

		// The request is built by hand. later is used because the handler shows a dialog and waits
		// for an answer.
		WindowEvent close = new WindowEvent(Worldographer.primaryStage, WindowEvent.WINDOW_CLOSE_REQUEST);
		CompletableFuture<Void> job = later(() -> Worldographer.primaryStage.getOnCloseRequest().handle(close));
		DialogPane d = awaitDialog();
		String text = fx(() -> ((Label) d.getContent()).getText());
		// Each unsaved map is a line "• name" ending in a newline.
		assertTrue(text.contains("\u2022 " + name + "\n"), text);
		assertFalse(text.contains("\u2022 " + fx(() -> ((DraggableTab) w.tabPane.getTabs().get(0)).getLabelText()) + "\n"), text);
		press(d, "Cancel");
		job.get(10, TimeUnit.SECONDS);
		// Cancel consumes the request, so the main window stays open.
		assertTrue(close.isConsumed());
		assertTrue(fx(() -> Worldographer.primaryStage.isShowing()));
	}

	@Test
	void closingAnUnsavedTabAsksFirst() throws Exception {
		MapUI m = openMap(battlematSetup(GRASS, 4, 4));
		// Index 0 is the only tab, because every tab was closed after the previous test.
		Tab tab = fx(() -> w.tabPane.getTabs().get(0));
		fx(() -> m.getController().getUndoRedoHandler().setChanged(true));

		CompletableFuture<Boolean> kept = new CompletableFuture<>();
		// runLater does not wait, so this thread can press Cancel. Cancel consumes the request,
		// closeTab returns false, and kept completes with true.
		Platform.runLater(() -> kept.complete(!closeTab(tab)));
		press(awaitDialog(), "Cancel");
		assertTrue(kept.get(10, TimeUnit.SECONDS));
		assertEquals(1, fx(() -> w.tabPane.getTabs().size()));

		CompletableFuture<Boolean> closed = new CompletableFuture<>();
		Platform.runLater(() -> closed.complete(closeTab(tab)));
		// Asking again and answering OK lets the request through, and closeTab removes the tab.
		press(awaitDialog(), "OK");
		assertTrue(closed.get(10, TimeUnit.SECONDS));
		assertEquals(0, fx(() -> w.tabPane.getTabs().size()));
	}

	@Test
	void selectingATabMakesItsMapCurrentWithItsMenus() throws Exception {
		// A world map is made from a battlemat setup: the type is WORLD, there are no nations, the
		// battlemat terrain is dropped, and the world terrain is a 4 x 4 Hills grid.
		MapDataSetup world = battlematSetup(GRASS, 4, 4);
		world.type = MapData.Type.WORLD;
		world.numNations = 0;
		world.setTerrainByViewLevel(ViewLevel.BATTLEMAT, null);
		world.battleMatTerrain = null;
		world.worldTerrain = battlematSetup("Classic/Hills", 4, 4).battleMatTerrain;
		MapUI worldMap = openMap(world);
		MapUI dungeon = openMap(battlematSetup(GRASS, 4, 4));
		assertSame(dungeon, Worldographer.getMapUI());
		// While the dungeon map is current, the world-only item is not in the menus, so menuItem
		// throws.
		assertThrows(Exception.class, () -> menuItem("Generate Coasts"));

		fx(() -> w.tabPane.getSelectionModel().select(0));
		assertSame(worldMap, Worldographer.getMapUI());
		assertNotNull(menuItem("Generate Coasts"));
		fx(() -> w.tabPane.getSelectionModel().select(1));
		assertSame(dungeon, Worldographer.getMapUI());
		assertNotNull(menuItem("Switch Icons to Realistic Style"));
	}

	@Test
	void statusCancelStopsTheGenerator() throws Exception {
		openMap(battlematSetup(GRASS, 4, 4));
		MapDataSetup s = new MapDataSetup();
		// Built on the FX thread. The test expects the constructed task to have enabled Cancel;
		// firing Cancel cancels the task and disables the button again.
		GenerateMapTask task = fx(() -> new GenerateMapTask(w, s, ViewLevel.WORLD, SetupWorldRegionScreen.TerrainStyle.Classic,
				50, "", 50, false, 50, 50, 50, 50, 50, 50, 50, false, 1, new HashMap<>()));
		assertFalse(fx(() -> w.getCancelButton().isDisabled()));
		fx(() -> w.getCancelButton().fire());
		assertTrue(task.isCancelled());
		assertTrue(fx(() -> w.getCancelButton().isDisabled()));
	}

	@Test
	void openAndOpenRecent() throws Exception {
		File f = writeMap("recent.wxx", battlematSetup(COBBLE, 5, 5));
		// File>Open hands the chosen file to loadFile
		fx(() -> new FileSaveLoad(w).loadFile(f, false, Integer.MAX_VALUE, Integer.MAX_VALUE, 0, false));
		waitUntil(() -> w.tabPane.getTabs().size() == 1);
		assertEquals(COBBLE, type(Worldographer.getMapUI(), ViewLevel.BATTLEMAT, 4, 4));
		// Opening a file makes its folder the last used directory.
		assertEquals(f.getParentFile(), FileSaveLoad.getLastUsedDir());

		// The top Open Recent item is the file's full path. Firing it opens the same file in a
		// second tab.
		Menu recentMenu = (Menu) menuItem("Open Recent");
		MenuItem first = fx(() -> recentMenu.getItems().get(0));
		assertEquals(f.toString(), first.getText());
		fx(() -> first.fire());
		waitUntil(() -> w.tabPane.getTabs().size() == 2);
		assertEquals(f, Worldographer.getMapUI().getMapData().getFile());
	}

	@Test
	void openIntoThisMapMergesAtTheAnchor() throws Exception {
		// Trace: the 2 x 2 piece, doubled, covers 4 x 4 tiles from (3,2), that is x 3..6 and y
		// 2..5. So (3,2) and (6,5) become cobble, while (7,5) and (2,2) stay grass.
		File piece = writeMap("piece.wxx", battlematSetup(COBBLE, 2, 2));
		MapUI m = openMap(battlematSetup(GRASS, 8, 8));
		// the values the Open Into dialog passes: anchor x 3, y 2, no rotation, doubled
		fx(() -> new FileSaveLoad(w).loadFile(piece, false, 3, 2, 0, true));
		// The load finishes later, so the test waits for the far corner of the merged block.
		waitUntil(() -> COBBLE.equals(type(m, ViewLevel.BATTLEMAT, 6, 5)));
		assertEquals(COBBLE, type(m, ViewLevel.BATTLEMAT, 3, 2));
		assertEquals(GRASS, type(m, ViewLevel.BATTLEMAT, 7, 5));
		assertEquals(GRASS, type(m, ViewLevel.BATTLEMAT, 2, 2));
		// The merge goes into the current map and opens no tab.
		assertEquals(1, fx(() -> w.tabPane.getTabs().size()));
	}

	@Test
	void openIntoThisMapTurnsAWideMapAQuarter() throws Exception {
		// a 6 x 3 piece, its first tile and a feature on it marked, into a 10 x 10 map at (1,1) turned 90, at (5,1) turned 270
		MapDataSetup piece = battlematSetup(COBBLE, 6, 3);
		// Tile (0,0) is marked STONE, and the feature sits at battlemat point (150,150), so their
		// places after turning show where the piece's corner went.
		piece.battleMatTerrain[0][0] = new Terrain(STONE, true);
		piece.features = new ArrayList<>(List.of(new Feature("Battlemat/Altar Gold")));
		piece.features.get(0).setLocation(ViewLevel.BATTLEMAT, 150, 150);
		piece.features.get(0).setMapLayer(new MapLayer("Features"));
		File f = writeMap("wide.wxx", piece);
		MapUI m = openMap(battlematSetup(GRASS, 10, 10));
		// Turned a quarter either way, the 6 x 3 piece covers 3 x 6 tiles: x 1..3 at anchor (1,1)
		// and x 5..7 at anchor (5,1), both y 1..6. At 90 the marked tile lands at (3,1); at 270 it
		// lands at (5,6).
		fx(() -> new FileSaveLoad(w).loadFile(f, false, 1, 1, 90, false));
		fx(() -> new FileSaveLoad(w).loadFile(f, false, 5, 1, 270, false));
		// A second feature shows that the second load has finished.
		waitUntil(() -> m.getMapData().getFeatures().size() == 2);
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 10; y++) {
				boolean covered = y >= 1 && y <= 6 && (x >= 1 && x <= 3 || x >= 5 && x <= 7);
				String expected = x == 3 && y == 1 || x == 5 && y == 6 ? STONE : covered ? COBBLE : GRASS;
				assertEquals(expected, type(m, ViewLevel.BATTLEMAT, x, y), x + "," + y);
			}
		List<Point2D> at = fx(() -> m.getMapData().getFeatures().stream().map(ft -> ft.getLocation(ViewLevel.BATTLEMAT)).toList());
		// Features keep load order: the 90 turn put its feature at (1050,450) and the 270 turn put
		// its feature at (1650,1950).
		assertEquals(List.of(new Point2D(1050, 450), new Point2D(1650, 1950)), at);
	}

	@Test
	void dungeonGeomorphLoadsEachCellIntoTheBlankMapThatSavesAndOpens() throws Exception {
		File piece = writeMap("geo.wxx", battlematSetup(COBBLE, 3, 3));
		// the blank map of a 2 x 2 layout of 3-tile maps, as the menu's handler makes it
		MapUI m = openMap(WorldographerMenuBar.geomorphSetup(6, 6));
		// two cells: loadFile at each cell's offset, turned by a quarter-turn step
		fx(() -> new FileSaveLoad(w).loadFile(piece, false, 3, 0, 90, false));
		fx(() -> new FileSaveLoad(w).loadFile(piece, false, 0, 3, 0, false));
		waitUntil(() -> COBBLE.equals(type(m, ViewLevel.BATTLEMAT, 5, 2)) && COBBLE.equals(type(m, ViewLevel.BATTLEMAT, 2, 5)));
		assertEquals(COBBLE, type(m, ViewLevel.BATTLEMAT, 3, 0));
		assertEquals("Empty", type(m, ViewLevel.BATTLEMAT, 0, 0));
		assertEquals("Empty", type(m, ViewLevel.BATTLEMAT, 5, 5));
		assertEquals(1, fx(() -> w.tabPane.getTabs().size()));

		File saved = dir.resolve("geomorph.wxx").toFile();
		// The merged map is saved and reopened to show that the placed cells and the empty cells
		// survive the round trip.
		SaveMapTask save = new SaveMapTask(w, saved, m.getMapData(), ViewLevel.BATTLEMAT, 0, 0);
		save.run();
		save.get();
		fx(() -> new FileSaveLoad(w).loadFile(saved, false, Integer.MAX_VALUE, Integer.MAX_VALUE, 0, false));
		waitUntil(() -> w.tabPane.getTabs().size() == 2);
		assertEquals(COBBLE, type(Worldographer.getMapUI(), ViewLevel.BATTLEMAT, 2, 5));
		assertEquals("Empty", type(Worldographer.getMapUI(), ViewLevel.BATTLEMAT, 0, 0));
	}

	@Test
	void aGeneratedWorldWithVolcanoesOpensAgain() throws Exception {
		// the world generator's volcanoes on a world of mountains: two tries, each on a mountain
		MapDataSetup world = oneTerrainSetup("Classic/Mountains", HexOrientation.COLUMNS, ViewLevel.WORLD, 8, 5);
		GenerateMapTask generator = fx(() -> new GenerateMapTask(w, new MapDataSetup(), ViewLevel.WORLD, SetupWorldRegionScreen.TerrainStyle.Classic,
				50, "", 50, false, 50, 50, 50, 50, 50, 50, 50, false, 1, new HashMap<>()));
		// The returned list becomes the setup's features before saving, so the reopened map can be
		// compared with it.
		world.features = generator.addVolcanoes(80, world.worldTerrain, HexOrientation.COLUMNS, ViewLevel.WORLD, new MapLayer("Features"));
		assertEquals(2, world.features.size());
		File f = dir.resolve("volcanoes.wxx").toFile();
		SaveMapTask save = new SaveMapTask(w, f, new MapData(world), ViewLevel.WORLD, 0, 0);
		save.run();
		save.get();

		fx(() -> new FileSaveLoad(w).loadFile(f, false, Integer.MAX_VALUE, Integer.MAX_VALUE, 0, false));
		waitUntil(() -> w.tabPane.getTabs().size() == 1);
		List<Feature> opened = Worldographer.getMapUI().getMapData().getFeatures();
		// UUIDs must come back in the same order. The second volcano's type and world location
		// must come back unchanged.
		assertEquals(world.features.stream().map(Feature::getUUID).toList(), opened.stream().map(Feature::getUUID).toList());
		assertEquals(world.features.get(1).getTypeName(), opened.get(1).getTypeName());
		assertEquals(world.features.get(1).getLocation(ViewLevel.WORLD), opened.get(1).getLocation(ViewLevel.WORLD));
	}

	@Test
	void saveAndSaveAsWriteTheMap() throws Exception {
		File f = dir.resolve("saved.wxx").toFile();
		MapUI m = openMap(battlematSetup(COBBLE, 4, 3));
		fx(() -> {
			// Giving the map a file lets Save write there directly. The changed flag lets the test
			// see Save clear it.
			m.getMapData().setFile(f);
			m.getController().getUndoRedoHandler().setChanged(true);
		});
		fx(() -> menuItem("Save").fire());
		waitUntil(() -> f.length() > 0);
		assertFalse(fx(() -> m.getController().getUndoRedoHandler().isChanged()));
		// A successful save puts the file's path at the start of the recent list.
		assertTrue(UserPrefs.PREFS.get("recent", "").startsWith(f.toString()));

		// A save whose write fails leaves the map marked changed
		fx(() -> m.getController().getUndoRedoHandler().setChanged(true));
		// The target is inside a regular file, so the write must fail. saveFile still returns
		// true, the error appears as a dialog, and the map stays marked changed.
		assertTrue(fx(() -> new FileSaveLoad(w).saveFile(new File(f, "in-a-file.wxx"), false, false, false)));
		waitUntil(() -> closeDialogs().contains("Error Saving File"));
		assertTrue(fx(() -> m.getController().getUndoRedoHandler().isChanged()));

		// Save As hands the chosen file to saveFile, then names the map and its tab after it
		File as = dir.resolve("saved-as.wxx").toFile();
		// The Save As write is checked by reopening the file and reading the far corner, (3,2) of
		// the 4 x 3 map.
		assertTrue(fx(() -> new FileSaveLoad(w).saveFile(as, false, true, false)));
		waitUntil(() -> as.length() > 0);
		fx(() -> new FileSaveLoad(w).loadFile(as, false, Integer.MAX_VALUE, Integer.MAX_VALUE, 0, false));
		waitUntil(() -> w.tabPane.getTabs().size() == 2);
		assertEquals(COBBLE, type(Worldographer.getMapUI(), ViewLevel.BATTLEMAT, 3, 2));
	}

	static File legacy(String name, String... lines) throws Exception {
		// Writes the lines joined by newlines, plus a final newline: a header line, then one
		// terrain name per line.
		Path p = dir.resolve(name);
		Files.writeString(p, String.join("\n", lines) + "\n");
		return p.toFile();
	}

	@Test
	void legacyImportsOpenAsMaps() throws Exception {
		File hxm = legacy("world.hxm", "2, 2, 1", "Grassland", "Ocean", "Hills", "Ocean");
		// the menu hands importFile the chosen view level and (-1, -1) for a new map
		fx(() -> new FileSaveLoad(w).importFile(hxm, ViewLevel.WORLD, -1, -1, null));
		assertEquals(1, fx(() -> w.tabPane.getTabs().size()));
		MapUI world = Worldographer.getMapUI();
		assertEquals("Classic/Hills", type(world, ViewLevel.WORLD, 1, 0));

		// into the current map: refused behind the licence, the importer itself merges at the anchor
		CompletableFuture<Void> gated = later(() -> menuItem("Import Hexographer 1 Map Into Current Map").fire());
		DialogPane notice = awaitDialog();
		assertTrue(fx(() -> notice.getHeaderText()).contains("Pro version"));
		press(notice, "OK");
		gated.get(10, TimeUnit.SECONDS);
		File small = legacy("small.hxm", "1, 1, 1", "Hills");
		// Called directly, the importer writes the single hill at anchor (1,1) of the current
		// world map and adds no tab.
		fx(() -> new FileSaveLoad(w).importFile(small, ViewLevel.WORLD, 1, 1, null));
		assertEquals("Classic/Hills", type(world, ViewLevel.WORLD, 1, 1));
		assertEquals(1, fx(() -> w.tabPane.getTabs().size()));

		File dgo = legacy("dungeon.dgo", "2, 1, 1", "Stone Floor", "Wall");
		// The dungeon import with square orientation opens a battlemat map. Tile (1,0) reads
		// Floor/Stone Dark.
		fx(() -> new FileSaveLoad(w).importFile(dgo, ViewLevel.BATTLEMAT, -1, -1, HexOrientation.SQUARE));
		assertEquals(ViewLevel.BATTLEMAT, Worldographer.getMapUI().getViewLevel());
		assertEquals("Floor/Stone Dark", type(Worldographer.getMapUI(), ViewLevel.BATTLEMAT, 1, 0));

		File cgx = legacy("city.cgx", "2, 1, 1", "Grass", "Road");
		// The city importer opens a settlement map, making three tabs in all.
		fx(() -> new FileSaveLoad(w).importCityFile(cgx));
		assertEquals(ViewLevel.SETTLEMENT, Worldographer.getMapUI().getViewLevel());
		assertEquals("Floor/Cobblestone", type(Worldographer.getMapUI(), ViewLevel.SETTLEMENT, 1, 0));
		assertEquals(3, fx(() -> w.tabPane.getTabs().size()));
	}

	@Test
	void configurationSavesAndLoadsStyles() throws Exception {
		MapUI m = openMap(battlematSetup(GRASS, 4, 4));
		// The custom style's scale is 33.0, which is what the load must carry over.
		LabelStyle custom = new LabelStyle("Test Config Style", "Courier", javafx.scene.paint.Color.PURPLE, 1.0, javafx.scene.paint.Color.WHITE, 33.0, true, false, null, null, 0, 0);
		fx(() -> m.getMapData().getLabelStyles().put(custom.getName(), custom));
		File cfg = dir.resolve("styles.wxx").toFile();
		// Save Configuration: the chosen file goes to saveFile with configonly
		assertTrue(fx(() -> new FileSaveLoad(w).saveFile(cfg, true, true, false)));
		assertTrue(cfg.length() > 0);

		MapUI other = openMap(battlematSetup(GRASS, 4, 4));
		// The new map lacks the style, so finding it after the load shows the load added it.
		assertFalse(other.getMapData().getLabelStyles().containsKey("Test Config Style"));
		// Load Configuration: loadFile with configonly merges the styles into the current map
		fx(() -> new FileSaveLoad(w).loadFile(cfg, true, Integer.MAX_VALUE, Integer.MAX_VALUE, 0, false));
		waitUntil(() -> other.getMapData().getLabelStyles().containsKey("Test Config Style"));
		assertEquals(33.0, other.getMapData().getLabelStyles().get("Test Config Style").getScale());
		// The configuration load merges into the current map and opens no tab; the two tabs are
		// the two maps opened here.
		assertEquals(2, fx(() -> w.tabPane.getTabs().size()));
	}

	@Test
	void autosaveWritesBesideTheMap() throws Exception {
		File f = dir.resolve("auto.wxx").toFile();
		MapUI m = openMap(battlematSetup(COBBLE, 4, 4));
		fx(() -> {
			m.getMapData().setFile(f);
			m.getController().getUndoRedoHandler().setChanged(true);
		});
		String before = UserPrefs.PREFS.get("recent", "");
		// AutoSave's save step
		new FileSaveLoad(w).saveFile(dir.resolve("auto-autosave.wxx").toFile(), false, false, true);
		waitUntil(() -> dir.resolve("auto-autosave.wxx").toFile().length() > 0);
		assertTrue(fx(() -> m.getController().getUndoRedoHandler().isChanged()));
		assertEquals(before, UserPrefs.PREFS.get("recent", ""));
	}
}
