/*
 * Exercises the world/kingdom and cosmic map jobs against one running program. Some tests go
 * through menu items, setup screens and dialogs as a user would, and others call the generation
 * tasks and MapLogic directly. start() launches the program once, and world() builds one shared
 * 40x30 world map the first time it is needed. Tests reselect that map's tab with selectWorld()
 * before acting on it. runWithDialogs records each dialog a job opens and answers it. Shapes,
 * features and terrain that one test adds to the shared world are still there for the next test,
 * so the tests are not independent.
 */
package com.obvibex.ographer.task;

import static com.obvibex.ographer.FxTestSupport.gridNext;
import static com.obvibex.ographer.FxTestSupport.gridSpinner;
import static com.obvibex.ographer.FxTestSupport.labelled;
import static com.obvibex.ographer.FxTestSupport.menuItem;
import static com.obvibex.ographer.FxTestSupport.nodes;
import static com.obvibex.ographer.FxTestSupport.stageTitled;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvibex.ographer.FxTestSupport;
import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.generator.world.WorldAndNameData;
import com.obvibex.ographer.information.Information;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapLogic;
import com.obvibex.ographer.map.MapProjection;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.ui.MapJobSupport;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.dialog.CreateChildMapDialog;
import com.obvibex.ographer.ui.dialog.GenerateRiversDialog;
import com.obvibex.ographer.ui.dialog.MapLevelDialog;
import com.obvibex.ographer.ui.dialog.StartNewMapDialog;
import com.obvibex.ographer.undo.UndoActionGroup;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Pair;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** World/kingdom map jobs: File > New World and Cosmic, the Generate menu, Data items, the level combo. */
class WorldJobsTest {

	/**
	 * The running program returned by startProgram, shared by every test and helper.
	 */
	static Worldographer w;
	/**
	 * Tabs open before any test ran. closeNewTabs closes only the tabs that are not in this list.
	 */
	static final List<Tab> tabsBefore = new ArrayList<>();
	/**
	 * Cached result of world(). It is null until the first call, and later calls return it without
	 * generating again.
	 */
	static MapUI world;
	/**
	 * The tab holding the shared world. It is captured right after generation, while the new map's
	 * tab is still the selected one.
	 */
	static Tab worldTab;

	@BeforeAll
	static void start() throws Exception {
		// The program is started once for the whole class, and the tabs it opens with are
		// remembered before any test adds more.
		w = FxTestSupport.startProgram();
		tabsBefore.addAll(FxTestSupport.tabs());
	}

	/**
	 * The setup screen makes a 40x30 world; the checked coasts/rivers/empires/hex crawl/roads
	 * are skipped without the licence.
	 */
	@Test
	void newWorldMapSkipsFollowUpsWithoutLicence() throws Exception {
		// The first test to call world() pays for the setup screen and the generation, and later
		// tests reuse the result.
		MapUI mapUI = world();
		MapData data = mapUI.getMapData();
		assertEquals(ViewLevel.WORLD, mapUI.getViewLevel());
		// The terrain is indexed [column][row], so the outer length is "Hexes Wide" (40) and the
		// inner length is "Hexes High" (30).
		Terrain[][] t = data.getTerrain(ViewLevel.WORLD);
		assertEquals(40, t.length);
		assertEquals(30, t[0].length);
		int water = 0;
		for (Terrain[] col : t) {
			for (Terrain x : col) {
				// Terrain generation must fill every tile, so no tile may keep the "Empty" type.
				assertFalse(x.getTypeName().equals("Empty"));
				water += x.getTypeName().contains("Water") ? 1 : 0;
			}
		}
		// The map has 40 * 30 = 1200 tiles, so a water count strictly between 0 and 1200 shows
		// that both water and land were generated.
		assertTrue(water > 0 && water < 1200, "water and land: " + water);
		// This is the premise of the test: without the licence flag, the follow-up steps ticked in
		// world() must be skipped.
		assertFalse(UserPrefs.FULL);
		assertTrue(data.getShapes().isEmpty(), "no coasts, rivers or roads");
		// Volcano features come from terrain generation itself, so they are the only features
		// allowed when the gated steps did not run.
		assertTrue(data.getFeatures().stream().allMatch(f -> f.getTypeName().startsWith("Classic/Natural Volcano")), "no nations or hex crawl features, only volcanoes");
		// The four nation entries come from the "# Nations:" spinner in world(), even though the
		// empires step itself was skipped.
		assertEquals(4, nations(data).size());
	}

	/** A new map's information holds nations, cultures and 3-12 religions; none for 0 nations. */
	@Test
	void newMapInfoHasNationsReligionsCultures() {
		// With 3 nations the generated information has five top sections in a fixed order, and
		// index 1 (Nations) has one child per nation.
		List<Information> info = WorldAndNameData.generateAllInfo(3);
		assertEquals(List.of("Intro", "Nations", "Cultures", "Religions", "Timelines"), info.stream().map(Information::getName).toList());
		assertEquals(3, info.get(1).children.size());
		assertFalse(info.get(2).children.isEmpty());
		// The number of religions is checked against the inclusive range 3..12.
		assertTrue(info.get(3).children.size() >= 3 && info.get(3).children.size() <= 12);
		// With zero nations only a single section comes back.
		assertEquals(1, WorldAndNameData.generateAllInfo(0).size());
	}

	/** The cosmic setup screen makes a cosmic map of stars, with systems at 100% chance. */
	@Test
	void newCosmicMap() throws Exception {
		// Firing the menu item opens the cosmic setup stage, which stageTitled then finds by its
		// title.
		FxTestSupport.fx(() -> menuItem("New Sub/Sector Cosmic Map").fire());
		Stage stage = FxTestSupport.fx(() -> stageTitled("Cosmic Sub/Sector Setup Screen"));
		Parent root = stage.getScene().getRoot();
		FxTestSupport.fx(() -> {
			// 8 tiles wide by 6 high gives 48 tiles. With a 100% system chance every tile gets a
			// system, which is why the test expects at least 48 features.
			gridSpinner(root, "Tiles Wide:").getValueFactory().setValue(8);
			gridSpinner(root, "Tiles High:").getValueFactory().setValue(6);
			((RadioButton) labelled(root, "Generate Systems:")).setSelected(true);
			gridSpinner(root, "  System Chance (%):").getValueFactory().setValue(100);
			((Button) labelled(root, "Generate Map")).fire();
		});
		// Generate Map makes the new cosmic map the current MapUI.
		MapUI mapUI = FxTestSupport.fx(() -> Worldographer.getMapUI());
		// Pressing Generate Map must also close the setup screen.
		assertFalse(FxTestSupport.fx(stage::isShowing));
		assertEquals(ViewLevel.COSMIC, mapUI.getViewLevel());
		Terrain[][] t = mapUI.getMapData().getTerrain(ViewLevel.COSMIC);
		assertEquals(8, t.length);
		assertEquals(6, t[0].length);
		// Interior tiles of a cosmic map carry the stars background type.
		assertEquals("Cosmic/Stars", t[3][3].getTypeName());
		assertTrue(mapUI.getMapData().getFeatures().size() >= 48, "a system in every tile");
		// The cosmic map's tab is the selected one after generation, so closing it removes only
		// this test's map.
		FxTestSupport.closeTab(FxTestSupport.fx(() -> w.tabPane.getSelectionModel().getSelectedItem()));
	}

	/** The gated menu items show the Pro notice and leave the map as it was. */
	@Test
	void gatedGenerateItemsShowNotice() throws Exception {
		// The map's counts are taken before the gated items run, so the test can prove that
		// nothing changed.
		MapUI mapUI = world();
		selectWorld();
		int shapes = mapUI.getMapData().getShapes().size();
		int features = mapUI.getMapData().getFeatures().size();
		// Each gated item must open exactly one dialog, titled "Pro Feature", which is closed with
		// OK. The item name serves as the assertion message.
		for (String item : new String[] { "Generate Child Map As New Map", "(Re)Generate Map Level", "--Delete Map Level", "Generate Coasts",
				"Generate Rivers", "Generate Nations/Empires", "Generate Hex Crawl Locations", "Generate Roads", "Update World/Name Data File" }) {
			assertEquals(List.of("Pro Feature"), runWithDialogs(() -> menuItem(item).fire(), null, "OK"), item);
		}
		assertEquals(shapes, mapUI.getMapData().getShapes().size());
		assertEquals(features, mapUI.getMapData().getFeatures().size());
		assertEquals(ViewLevel.WORLD, mapUI.getViewLevel());
		// The gated "(Re)Generate Map Level" must not have created a continent level.
		assertNull(mapUI.getMapData().getTerrain(ViewLevel.CONTINENT));
	}

	/** Coasts from behind the check add coastline shapes; Delete All Coasts removes them. */
	@Test
	void coastsGeneratedThenDeleted() throws Exception {
		MapUI mapUI = world();
		selectWorld();
		// The group collects the task's undoable changes. Here it is never pushed to the map's
		// undo handler.
		UndoActionGroup uag = new UndoActionGroup();
		// The task is built directly instead of through the gated menu item. The first flag and
		// the coast style string select the coast step, and Random(1) makes the run repeatable.
		GenerateEmpiresTask task = new GenerateEmpiresTask(true, false, false, false, false, w, mapUI, null, uag, "Colored coast shapes (adds land)", true, 0, "", 0, null, false,
				mapUI.getMapData().getNotes(), 0, new Random(1), 0, 0, false, false, false, false, null, null, 0);
		// The task runs synchronously on the FX thread, so the bounded get() afterwards returns at
		// once. get() rethrows any failure of the run, and a non-null result marks success.
		FxTestSupport.fx(task::run);
		assertNotNull(task.get(1, TimeUnit.SECONDS));
		assertTrue(coastlines(mapUI) > 0);
		// The coast step also converts coastal ocean terrain to sea, which the substring count
		// over the current level detects.
		assertTrue(terrainNamed(mapUI, "Sea") > 0, "coastal ocean turned to sea");

		// Deleting coasts opens no dialog, which is why the list of titles is empty. Afterwards no
		// shape tagged "coastline" may remain.
		assertEquals(List.of(), runWithDialogs(() -> menuItem("--Delete All Coasts").fire(), null, "OK"));
		assertEquals(0, coastlines(mapUI));
	}

	/** The rivers dialog (behind the check) runs the rivers step (10 per 10000 tiles: 1 here) into a Rivers layer. */
	@Test
	void riversDialogAddsRivers() throws Exception {
		MapUI mapUI = world();
		selectWorld();
		// Each river starts at a random tile; should a run end with none, or its walk not end (the
		// user would press Cancel), the user tries again.
		for (int i = 0; i < 3 && mapUI.getMapData().getShapes().stream().noneMatch(s -> "river".equals(s.getTags())); i++) {
			// The top undo action before the run. It is compared by identity afterwards to detect
			// that a new group was pushed.
			Object before = mapUI.getController().getUndoRedoHandler().getTopAction();
			// Threads alive before the dialog. Any thread that is not in this set afterwards was
			// started by the rivers task.
			Set<Thread> threads = Thread.getAllStackTraces().keySet();
			List<String> titles = runWithDialogs(() -> new GenerateRiversDialog(w, mapUI).showGenerateRiversDialog(), pane -> {
				// 10 rivers per 10000 tiles on the 1200-tile world gives 10 * 1200 / 10000 = 1.2,
				// that is, one river.
				FxTestSupport.<Integer>gridSpinner((Parent) pane.getContent(), "Rivers #/10000 tiles:").getValueFactory().setValue(10);
				((ComboBox<String>) gridNext((Parent) pane.getContent(), "River type:", ComboBox.class)).getSelectionModel().select("Shapes - Classic");
			}, "OK");
			// The rivers dialog must be the only dialog the job opens.
			assertEquals(List.of("Generate Rivers"), titles);
			// The task's own thread ends when it succeeds or fails; the dialog pushes the undo group only on success.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// "Thread-" is the default name prefix of an unnamed java.lang.Thread, which is
				// how the task's worker thread is told apart from other new threads.
				if (!threads.contains(t) && t.getName().startsWith("Thread-")) {
					// Each wait is bounded at 5 seconds. A walk that has not ended by then is
					// cancelled through the program's Cancel button, as a user would do, and given
					// another 5 seconds.
					t.join(5_000);
					if (t.isAlive()) {
						FxTestSupport.fx(() -> w.getCancelButton().fire());
						t.join(5_000);
					}
					assertFalse(t.isAlive(), "rivers task did not end after Cancel");
				}
			}
			// Draining the FX queue lets the undo push, posted from the task's thread, happen
			// before the check.
			FxTestSupport.waitFx();
			assertTrue(mapUI.getController().getUndoRedoHandler().getTopAction() != before, "rivers task failed: no undo group pushed");
		}
		// A successful river run also creates a "Rivers" map layer.
		assertNotNull(mapUI.getMapData().getMapLayer("Rivers"));
		assertTrue(mapUI.getMapData().getShapes().stream().anyMatch(s -> "river".equals(s.getTags())));
	}

	/** Nations, then roads between their settlements, then hex crawl locations. */
	@Test
	void empiresRoadsAndHexCrawl() throws Exception {
		MapUI mapUI = world();
		selectWorld();
		MapData data = mapUI.getMapData();
		UndoActionGroup uag = new UndoActionGroup();
		// This shorter constructor runs the empires step from the nation entries that are already
		// in the world's information.
		GenerateEmpiresTask empires = new GenerateEmpiresTask(w, mapUI, nations(data), uag, 4, null, false, data.getNotes(), 20, 2);
		FxTestSupport.fx(empires::run);
		// get() rethrows a failure of the run, so reaching the next line means the empires step
		// succeeded.
		empires.get(1, TimeUnit.SECONDS);
		// Nations show up as labels tagged "political nation", and their settlements as features
		// tagged "political".
		assertTrue(data.getLabels().stream().anyMatch(l -> l.getTags().contains("political nation")), "nation labels");
		assertTrue(data.getFeatures().stream().anyMatch(f -> f.getTags().contains("political")), "settlements");

		// Only the fifth step flag is set, which runs the roads step between the settlements just
		// placed. Random(2) makes it repeatable, and black and tan are the road colours.
		GenerateEmpiresTask roads = new GenerateEmpiresTask(false, false, false, false, true, w, mapUI, null, uag, "", false, 0, "", 0, null, false, data.getNotes(), 0, new Random(2), 0, 0,
				true, false, false, true, javafx.scene.paint.Color.BLACK, javafx.scene.paint.Color.TAN, 0);
		FxTestSupport.fx(roads::run);
		roads.get(1, TimeUnit.SECONDS);
		assertTrue(data.getShapes().stream().anyMatch(s -> s.getTags().contains("road")), "roads");

		// Hex crawl locations may land as notes or as features, so the test checks that the sum of
		// both grows.
		int notes = data.getNotes().size();
		int features = data.getFeatures().size();
		// The hex crawl step is called through MapLogic on the FX thread with a fixed seed.
		FxTestSupport.fx(() -> MapLogic.genHexCrawlLocations(w, null, mapUI, uag, new Random(3), 1.0, 1.0));
		assertTrue(data.getNotes().size() + data.getFeatures().size() > notes + features, "hex crawl locations");
	}

	/**
	 * As their menu items start them, on a worker thread, on the world map holding a
	 * textured shape (as Rivers "Shapes - Textured" leaves): both tasks succeed and the layers
	 * they add reach the layer list.
	 */
	@Test
	void empiresAndRoadsOnWorkerThreadWithTexturedShape() throws Exception {
		MapUI mapUI = world();
		selectWorld();
		MapData data = mapUI.getMapData();
		// A straight path in model coordinates from (150, 150) to (3000, 2000), long enough to
		// cross much of the world.
		Path path = new Path(new MoveTo(150, 150), new LineTo(3000, 2000));
		MapShape textured = new MapShape(ViewLevel.WORLD, ViewLevel.WORLD, path, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false, "", 0, 0, 0, 0, true, true, true, true,
				data.getMapLayer("Features"));
		// Both the shape's stroke texture and the path's stroke use the Sea texture, mirroring a
		// textured river shape.
		textured.setStrokeTexture(TextureType.ALL_TEXTURES.get("Sea"));
		path.setStroke(new ImagePattern(TextureType.ALL_TEXTURES.get("Sea").getIcon(), 0, 0, 50, 25, false));
		// The shape list is changed on the FX thread.
		FxTestSupport.fx(() -> data.getShapes().add(textured));
		try {
			UndoActionGroup uag = new UndoActionGroup();
			GenerateEmpiresTask empires = new GenerateEmpiresTask(w, mapUI, nations(data), uag, 4, null, false, data.getNotes(), 20, 2);
			GenerateEmpiresTask roads = new GenerateEmpiresTask(false, false, false, false, true, w, mapUI, null, uag, "", false, 0, "", 0, null, false, data.getNotes(), 0, new Random(2), 0, 0,
					true, false, false, true, javafx.scene.paint.Color.BLACK, javafx.scene.paint.Color.TAN, 0);
			// Each task is started on a new thread and waited for, up to 60 seconds, before the
			// next one starts. This way roads run only after the empires step has finished.
			for (GenerateEmpiresTask task : List.of(empires, roads)) {
				new Thread(task).start();
				task.get(60, TimeUnit.SECONDS);
			}
			// Draining the FX queue first lets any layer additions the tasks posted reach the
			// toolbox table.
			FxTestSupport.waitFx();
			assertTrue(FxTestSupport.fx(() -> w.layersToolbox.layersTableView.getItems().containsAll(List.of(data.getMapLayer("Borders"), data.getMapLayer("Roads")))));
		} finally {
			// The textured shape is removed even when an assertion fails, so later tests see the
			// world without it.
			FxTestSupport.fx(() -> data.getShapes().remove(textured));
		}
	}

	/** Regenerate Resources (not gated) gives every tile new resource values after OK. */
	@Test
	void regenerateResources() throws Exception {
		MapUI mapUI = world();
		selectWorld();
		// Every resource byte of every world tile is set to -7, a marker that regeneration must
		// overwrite.
		for (Terrain[] col : mapUI.getMapData().getTerrain(ViewLevel.WORLD)) {
			for (Terrain t : col) {
				java.util.Arrays.fill(t.getExtraInfo().getResources(), (byte) -7);
			}
		}
		// The item opens exactly one dialog, which is confirmed with OK.
		assertEquals(List.of("Regenerate Resources"), runWithDialogs(() -> menuItem("Regenerate Resources").fire(), null, "OK"));
		for (Terrain[] col : mapUI.getMapData().getTerrain(ViewLevel.WORLD)) {
			for (Terrain t : col) {
				for (byte b : t.getExtraInfo().getResources()) {
					// The tile type is the assertion message, which shows where a marker byte
					// survived.
					assertTrue(b != -7, t.getTypeName());
				}
			}
		}
	}

	/** Behind the check: a loaded data file's entries join the name/world data. */
	@Test
	void updateWorldNameDataFile() {
		// Properties text is read as ISO-8859-1, as Properties.load(InputStream) expects. The key
		// "CultureData.Testcolour" must then appear in the culture HTML as the list item
		// "Testcolour: Ochre".
		WorldAndNameData.loadProps(new ByteArrayInputStream("CultureData.Testcolour=Ochre\n".getBytes(StandardCharsets.ISO_8859_1)));
		assertTrue(WorldAndNameData.generateCultureData().contains("<li>Testcolour: Ochre</li>"));
	}

	/** Terrain Stats lists each terrain's count and share of the current level. */
	@Test
	void terrainStats() throws Exception {
		MapUI mapUI = world();
		selectWorld();
		List<String> text = new ArrayList<>();
		// The dialog's content is a TextArea, and its text is copied before OK closes the dialog.
		assertEquals(List.of("Terrain Stats"), runWithDialogs(() -> menuItem("Terrain Stats").fire(), pane -> text.add(((TextArea) pane.getContent()).getText()), "OK"));
		int total = 0;
		// Each line has the form "name:count=share". For example, "Sea:12=..." gives the name
		// "Sea" and the count 12. Spaces around the count would make parseInt throw.
		for (String line : text.get(0).split("\n")) {
			String name = line.substring(0, line.indexOf(':'));
			int n = Integer.parseInt(line.substring(line.indexOf(':') + 1, line.indexOf('=')));
			// The reported count must match the number of tiles on the current level whose type
			// name equals the name exactly.
			assertEquals(terrainNamed(mapUI, name, true), n, name);
			total += n;
		}
		// The counts must cover all 40 * 30 = 1200 world tiles, each counted once.
		assertEquals(1200, total);
	}

	/** Without the licence, choosing another level in the combo reverts silently. */
	@Test
	void viewLevelComboRevertsWithoutLicence() throws Exception {
		MapUI mapUI = world();
		selectWorld();
		// Choosing CONTINENT opens no dialog, hence the empty list. The combo returns to WORLD and
		// no continent terrain is created.
		List<String> titles = runWithDialogs(() -> w.viewLevelBox.viewLevelCombo.getSelectionModel().select(ViewLevel.CONTINENT), null, "OK");
		assertEquals(List.of(), titles);
		assertEquals(ViewLevel.WORLD, FxTestSupport.fx(() -> w.viewLevelBox.viewLevelCombo.getValue()));
		assertEquals(ViewLevel.WORLD, mapUI.getViewLevel());
		assertNull(mapUI.getMapData().getTerrain(ViewLevel.CONTINENT));
	}

	/**
	 * Behind the check: the level dialog offers the neighbour level, ChildMapTask makes it
	 * (2 tiles per tile) and the view switches to it; the delete dialog names the level to drop.
	 */
	@Test
	void generateAndDeleteMapLevel() throws Exception {
		MapUI mapUI = world();
		selectWorld();
		MapData data = mapUI.getMapData();
		// A two-slot array lets the dialog lambdas hand their results back.
		ViewLevel[] chosen = new ViewLevel[2];
		// With null the dialog offers WORLD. Given WORLD, it offers the neighbour level,
		// CONTINENT.
		runWithDialogs(() -> chosen[0] = new MapLevelDialog(w).showGenerateMapLevelDialog(null), null, "OK");
		runWithDialogs(() -> chosen[1] = new MapLevelDialog(w).showGenerateMapLevelDialog(chosen[0]), null, "OK");
		assertEquals(ViewLevel.WORLD, chosen[0]);
		assertEquals(ViewLevel.CONTINENT, chosen[1]);

		// The continent is generated at 2 tiles per tile, so the 40x30 world becomes 80x60.
		generateContinent(data);
		assertEquals(ViewLevel.CONTINENT, mapUI.getViewLevel());
		assertEquals(80, data.getTerrain(ViewLevel.CONTINENT).length);
		assertEquals(60, data.getTerrain(ViewLevel.CONTINENT)[0].length);

		// The level ComboBox is the second child of the dialog content. Choosing CONTINENT and
		// pressing OK returns that level.
		runWithDialogs(() -> chosen[0] = new MapLevelDialog(w).showDeleteMapLevelDialog(),
				pane -> ((ComboBox<ViewLevel>) ((Parent) pane.getContent()).getChildrenUnmodifiable().get(1)).getSelectionModel().select(ViewLevel.CONTINENT), "OK");
		assertEquals(ViewLevel.CONTINENT, chosen[0]);
		// Cancel makes the delete dialog return null.
		runWithDialogs(() -> chosen[1] = new MapLevelDialog(w).showDeleteMapLevelDialog(), null, "Cancel");
		assertNull(chosen[1]);
		// The dialog only names the level to drop, so the test switches back to WORLD with the
		// world-to-continent factor and clears the continent terrain itself. This restores the
		// shared world for later tests.
		FxTestSupport.fx(() -> {
			double factor = MapObject.getConversionFactor(ViewLevel.WORLD, ViewLevel.CONTINENT, 2, data.getView().getKingdomFactor(), data.getView().getProvinceFactor());
			w.viewLevelBox.switchMapViewLevel(ViewLevel.WORLD, ViewLevel.CONTINENT, factor, null);
			data.setTerrain(null, ViewLevel.CONTINENT);
		});
		assertEquals(ViewLevel.WORLD, mapUI.getViewLevel());
	}

	/**
	 * On an isometric map: under a tile's "Mountains" feature the child level gets the
	 * orientation's mountain terrain, which replaceMountains turns into forest or bare mountain base.
	 */
	@Test
	void childLevelKeepsIsometricMountains() throws Exception {
		// A 5x5 isometric world map with columns orientation, filled with grassland.
		MapUI iso = MapJobSupport.openMap("ISO Cols/Grassland A", HexOrientation.COLUMNS, ViewLevel.WORLD, 5, 5);
		try {
			MapData data = iso.getMapData();
			// The mountain features are placed on a layer named "Mountains".
			MapLayer mountains = new MapLayer("Mountains");
			FxTestSupport.fx(() -> data.getMapLayers().add(mountains));
			// Two mountain features sit in column 2: the deciduous variant at row 1 and the ISO
			// variant at row 3.
			for (Object[] m : new Object[][] { { "Deciduous A", 1 }, { "ISO A", 3 } }) {
				// The model point of tile (2, row) is where the feature is placed.
				Pair<Double, Double> p = iso.getModelPtFromTerrain(2, (int) m[1]);
				Feature f = MapJobSupport.addFeature(iso, "Isometric Region/Mountain Transparent " + m[0], p.getKey(), p.getValue());
				FxTestSupport.fx(() -> f.setMapLayer(mountains));
			}
			// A shore feature at tile (0, 2) must leave sea terrain somewhere on the child level.
			Pair<Double, Double> shore = iso.getModelPtFromTerrain(0, 2);
			MapJobSupport.addFeature(iso, "Isometric Region/Shore Side COL A", shore.getKey(), shore.getValue());
			generateContinent(data);
			Terrain[][] t = data.getTerrain(ViewLevel.CONTINENT);
			// At 2 tiles per tile, parent tile (2, 1) maps to child tile (4, 2) and parent tile
			// (2, 3) to child tile (4, 6). The deciduous mountain becomes forest, and the ISO
			// mountain becomes bare mountain base.
			assertTrue(t[4][2].getTypeName().contains("Deciduous Forest"), t[4][2].getTypeName());
			assertEquals("ISO Cols/Mountain Base Only", t[4][6].getTypeName());
			assertTrue(java.util.Arrays.stream(t).flatMap(java.util.Arrays::stream).anyMatch(ter -> ter.getTypeName().equals("ISO Cols/Water Sea")));
		} finally {
			// The isometric map is closed even when an assertion fails.
			MapJobSupport.closeMap(iso);
		}
	}

	/**
	 * On an isometric kingdom map with a shore feature, the task making the province level (2 tiles
	 * per tile) succeeds and puts sea under the shore.
	 */
	@Test
	void provinceLevelTakesIsometricShore() throws Exception {
		// A 5x5 isometric kingdom map, so the province level is generated beneath it.
		MapUI iso = MapJobSupport.openMap("ISO Cols/Grassland A", HexOrientation.COLUMNS, ViewLevel.KINGDOM, 5, 5);
		try {
			MapData data = iso.getMapData();
			Pair<Double, Double> shore = iso.getModelPtFromTerrain(2, 2);
			MapJobSupport.addFeature(iso, "Isometric Region/Shore Side COL A", shore.getKey(), shore.getValue());
			// The province factor is set to 2 to match the factor passed to the task, which gives
			// 5 * 2 = 10 columns.
			FxTestSupport.fx(() -> data.getView().setProvinceFactor(2));
			// The task is constructed on the FX thread but run on its own thread. A failure
			// surfaces from get() within 30 seconds.
			ChildMapTask task = FxTestSupport.fx(() -> new ChildMapTask(iso, ViewLevel.KINGDOM, ViewLevel.PROVINCE, new Label(), 2, false));
			new Thread(task).start();
			assertDoesNotThrow(() -> task.get(30, TimeUnit.SECONDS));
			Terrain[][] t = data.getTerrain(ViewLevel.PROVINCE);
			assertEquals(10, t.length);
			// Tiles are checked for null before their type is read.
			assertTrue(Arrays.stream(t).flatMap(Arrays::stream).anyMatch(ter -> ter != null && ter.getTypeName().equals("ISO Cols/Water Sea")));
		} finally {
			MapJobSupport.closeMap(iso);
		}
	}

	/**
	 * On a desert map with no resources there is no tile to start a river or found a capital on:
	 * the rivers and empires steps give up and end, placing nothing.
	 */
	@Test
	void riversAndEmpiresEndOnBarrenDesert() throws Exception {
		// An 8x8 world made entirely of sandy desert.
		MapUI desert = MapJobSupport.openMap("Classic/Flat Desert Sandy", HexOrientation.COLUMNS, ViewLevel.WORLD, 8, 8);
		try {
			MapData data = desert.getMapData();
			Terrain[][] t = data.getTerrain(ViewLevel.WORLD);
			// Every resource byte is zeroed, so no tile qualifies as a river start or a capital
			// site.
			Arrays.stream(t).flatMap(Arrays::stream).forEach(ter -> Arrays.fill(ter.getExtraInfo().getResources(), (byte) 0));
			List<MapShape> rivers = new ArrayList<>();
			// assertTimeoutPreemptively runs the call on another thread and abandons it after 10
			// seconds, so a search that never gives up fails the test instead of hanging it.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> MapLogic.addRivers(new UndoActionGroup(), t, ViewLevel.WORLD, HexOrientation.COLUMNS, null, "Features",
					new ArrayList<>(), rivers, 3, null), "rivers");
			// The task is only passed to addEmpires as an argument and is never run itself.
			GenerateEmpiresTask task = new GenerateEmpiresTask(w, desert, List.of(), new UndoActionGroup(), 2, null, false, data.getNotes(), 20, 2);
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> MapLogic.addEmpires(task, w, List.of(), ViewLevel.WORLD, data, new UndoActionGroup(), 2, null, false,
					data.getNotes(), 20, 2), "empires");
			assertTrue(rivers.isEmpty());
			// The desert map opened with no features, so any feature here would have to come from
			// the empires step.
			assertTrue(data.getFeatures().isEmpty(), "no capitals or settlements");
		} finally {
			MapJobSupport.closeMap(desert);
		}
	}

	/** The Through the Ages tab is in the side panel; without the licence Next Age adds no age. */
	@Test
	void throughTheAgesTabGated() throws Exception {
		MapUI mapUI = world();
		selectWorld();
		// The side panel's TabPanes are searched on the FX thread for the tab titled "Through the
		// Ages". The result is null if there is none.
		Tab ages = FxTestSupport.fx(() -> {
			for (Node n : Worldographer.primaryStage.getScene().getRoot().lookupAll(".tab-pane")) {
				for (Tab t : ((javafx.scene.control.TabPane) n).getTabs()) {
					if ("Through the Ages".equals(t.getText())) {
						return t;
					}
				}
			}
			return null;
		});
		assertNotNull(ages);
		// The feature count before Next Age must be unchanged afterwards.
		int features = mapUI.getMapData().getFeatures().size();
		FxTestSupport.fx(() -> ((Button) labelled((Parent) ages.getContent(), "Next Age")).fire());
		assertEquals(features, mapUI.getMapData().getFeatures().size());
		// The first TextArea in the tab must stay empty, since no age text was added.
		assertEquals("", FxTestSupport.fx(() -> ((TextArea) nodes(ages.getContent()).stream().filter(n -> n instanceof TextArea).findFirst().get()).getText()));
	}

	/** Behind the check: the world level copied into a map of its own opens in a new tab. */
	@Test
	void childMapAsNewMap() throws Exception {
		MapUI mapUI = world();
		selectWorld();
		// The tab count before the copy. Exactly one new tab is expected afterwards.
		int tabs = FxTestSupport.fx(() -> w.tabPane.getTabs().size());
		MapUI child = FxTestSupport.fx(() -> {
			// A new MapData built from the world level of the current map.
			MapData copy = new MapData(mapUI.getMapData(), ViewLevel.WORLD);
			MapLogic.adjustShapesLabelsFeatures(copy, ViewLevel.WORLD, new Point2D(0, 0), ViewLevel.WORLD, 1e9, 1e9);
			// setupMapUI opens the copy in a tab of its own and returns its MapUI.
			return new StartNewMapDialog().setupMapUI(copy, w, false, ViewLevel.WORLD);
		});
		assertEquals(tabs + 1, FxTestSupport.fx(() -> w.tabPane.getTabs().size()));
		assertTrue(child != mapUI);
		// The tile at [5][5] keeps its terrain type in the copy.
		assertEquals(mapUI.getMapData().getTerrain(ViewLevel.WORLD)[5][5].getTypeName(), child.getMapData().getTerrain(ViewLevel.WORLD)[5][5].getTypeName());
		// The copy's tab is the selected one, so it is the one that gets closed.
		FxTestSupport.closeTab(FxTestSupport.fx(() -> w.tabPane.getSelectionModel().getSelectedItem()));
	}

	@AfterAll
	static void closeNewTabs() throws Exception {
		// Only the tabs that were not open before the tests are closed.
		FxTestSupport.closeNewTabs(tabsBefore);
	}

	// --- the world map made once through File > New World/Kingdom Map ---

	static synchronized MapUI world() throws Exception {
		// synchronized guards the lazy creation, so the world is generated only once and every
		// caller gets the same MapUI.
		if (world != null) {
			return world;
		}
		// The setup screen is opened through the menu, as a user would.
		FxTestSupport.fx(() -> menuItem("New World/Kingdom Map").fire());
		Stage stage = FxTestSupport.fx(() -> stageTitled("World/Kingdom Setup Screen"));
		Parent root = stage.getScene().getRoot();
		FxTestSupport.fx(() -> {
			((ComboBox<MapProjection>) gridNext(root, "Map Projection:", ComboBox.class)).getSelectionModel().select(MapProjection.FLAT);
			((ComboBox<ViewLevel>) gridNext(root, "Initial View Level:", ComboBox.class)).getSelectionModel().select(ViewLevel.WORLD);
			// 40x30 hexes and the fixed seed 4242 make the generated world the same from run to
			// run.
			gridSpinner(root, "Hexes Wide:").getValueFactory().setValue(40);
			gridSpinner(root, "Hexes High:").getValueFactory().setValue(30);
			gridSpinner(root, "Random Seed:").getValueFactory().setValue(4242);
			((RadioButton) labelled(root, "Generate terrain:")).setSelected(true);
			((RadioButton) labelled(root, "Is a full world")).setSelected(true);
			// Four nations are requested, and every follow-up step is ticked. Without the licence
			// these steps must be skipped, as the first test checks.
			gridSpinner(root, "# Nations:").getValueFactory().setValue(4);
			for (String box : new String[] { "Generate Coasts:", "Generate Rivers  #/10000 tiles:", "Generate Empires", "Generate Hex Crawl ", "Generate Roads" }) {
				((CheckBox) labelled(root, box)).setSelected(true);
			}
		});
		// Each change above started a preview; the user presses Generate once it shows.
		FxTestSupport.waitUntil(() -> FxTestSupport.fx(() -> nodes(root).stream().anyMatch(n -> n instanceof Label l && "Finished.".equals(l.getText()))));
		// Generate Map is pressed only after a "Finished." label shows, meaning the preview has
		// finished.
		FxTestSupport.fx(() -> ((Button) labelled(root, "Generate Map")).fire());
		// The setup stage closes when generation is done. Draining the FX queue then lets the new
		// map become current before it is read.
		FxTestSupport.waitUntil(() -> !FxTestSupport.fx(stage::isShowing));
		FxTestSupport.waitFx();
		world = FxTestSupport.fx(() -> Worldographer.getMapUI());
		// Right after generation the selected tab holds the new world, so it is stored for
		// selectWorld.
		worldTab = FxTestSupport.fx(() -> w.tabPane.getSelectionModel().getSelectedItem());
		return world;
	}

	/** Generates the continent level (2 tiles per tile) of the current map as CreateChildMapDialog does, waiting for "Finished.". */
	static void generateContinent(MapData data) throws Exception {
		// The continent factor is set to the same 2 passed to createChildMap.
		FxTestSupport.fx(() -> data.getView().setContinentFactor(2));
		FxTestSupport.fx(() -> new CreateChildMapDialog(w).createChildMap(ViewLevel.WORLD, ViewLevel.CONTINENT, 2, data));
		// The progress dialog "Worldographer New Level" is polled until its content label reads
		// "Finished.".
		FxTestSupport.waitUntil(() -> FxTestSupport.fx(() -> {
			Stage s = stageTitled("Worldographer New Level");
			return ((Label) ((DialogPane) s.getScene().getRoot()).getContent()).getText().equals("Finished.");
		}));
		FxTestSupport.waitFx();
		// The progress dialog is closed so later dialog lookups do not find it.
		FxTestSupport.closeDialogs();
	}

	/**
	 * Selecting the stored tab makes the shared world the current map. The assertion fails fast if
	 * another map is current.
	 */
	static void selectWorld() throws Exception {
		FxTestSupport.fx(() -> w.tabPane.getSelectionModel().select(worldTab));
		assertTrue(FxTestSupport.fx(() -> Worldographer.getMapUI()) == world);
	}

	/**
	 * Returns the children list of the "Nations" section itself, not a copy, or an immutable empty
	 * list when the section is missing.
	 */
	static List<Information> nations(MapData data) {
		for (Information i : data.getInformation()) {
			if ("Nations".equals(i.getName())) {
				return i.children;
			}
		}
		return List.of();
	}

	static long coastlines(MapUI mapUI) {
		// Counts the shapes whose tag string contains "coastline".
		return mapUI.getMapData().getShapes().stream().map(MapShape::getTags).filter(t -> t.contains("coastline")).count();
	}

	static int terrainNamed(MapUI mapUI, String part) {
		// Counts by substring, so "Sea" also matches any type name that contains it.
		return terrainNamed(mapUI, part, false);
	}

	/**
	 * Counts tiles of the map's current view level. With exact set the whole type name must match,
	 * otherwise a substring is enough.
	 */
	static int terrainNamed(MapUI mapUI, String name, boolean exact) {
		int n = 0;
		for (Terrain[] col : mapUI.getMapData().getTerrain(mapUI.getViewLevel())) {
			for (Terrain t : col) {
				n += (exact ? t.getTypeName().equals(name) : t.getTypeName().contains(name)) ? 1 : 0;
			}
		}
		return n;
	}

	// --- driving the program as a user would ---

	/**
	 * Runs job on the FX thread. Each dialog it opens is recorded by title, handed to act (if any),
	 * then closed with its button labelled press. Returns the titles in order.
	 */
	static List<String> runWithDialogs(Runnable job, Consumer<DialogPane> act, String press) throws Exception {
		List<String> titles = new ArrayList<>();
		// An identity set, so each window is handled once even if the callback sees the same
		// window more than once.
		Set<Window> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		FxTestSupport.answeringWindows(job, s -> {
			// Only windows whose root is a DialogPane count as dialogs. Other windows are ignored
			// and not recorded.
			if (s.getScene().getRoot() instanceof DialogPane pane && seen.add(s)) {
				titles.add(s.getTitle());
				if (act != null) {
					act.accept(pane);
				}
				// The dialog is closed with the named button, or closed directly.
				FxTestSupport.pressOrClose(s, pane, press);
			}
		});
		return titles;
	}
}
