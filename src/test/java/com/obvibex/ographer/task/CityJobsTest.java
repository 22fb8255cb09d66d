/*
 * Drives settlement-map generation in the running program: setup-screen generation, the Generate
 * menu steps, the settlement data screen and its presets, and notes on placed structures. One
 * program is started once, and medieval settlement data is parsed before any test. Maps are made
 * by filling the File menu's setup screen. Dialogs are answered by title through answering, which
 * fires OK or closes the window. A generator is known to have finished when the map's top undo
 * action differs from the one recorded before it started. Tabs opened during a test are closed
 * after it.
 */
package com.obvibex.ographer.task;

import static com.obvibex.ographer.FxTestSupport.gridSpinner;
import static com.obvibex.ographer.FxTestSupport.labelled;
import static com.obvibex.ographer.FxTestSupport.menuItem;
import static com.obvibex.ographer.FxTestSupport.nodes;
import static com.obvibex.ographer.FxTestSupport.stageTitled;
import static com.obvibex.ographer.ui.MapJobSupport.mouseEvent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvibex.ographer.FxTestSupport;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.generator.city.CityDataGenerator;
import com.obvibex.ographer.io.LoadGeneratorData;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.configure.ConfigureCityDataScreen;
import com.obvibex.ographer.undo.UndoAction;
import com.obvibex.ographer.undo.UndoActionGroup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CityJobsTest {

	/**
	 * Shared by all tests because the program is started once in start().
	 */
	static Worldographer w;
	/**
	 * Tabs open before newCityMap ran. closeNewTabs closes any others after each test.
	 */
	final List<Tab> tabsBefore = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		w = FxTestSupport.startProgram();
		// The generators need settlement data. everyCityStyleLoads swaps presets and then parses
		// these settings again.
		CityDataGenerator.parseSettings(new LoadGeneratorData().getCityMedieval(), true);
	}

	/** The setup screen's Generate Map starts a settlement map and runs every step on it. */
	@Test
	void newCityMapGeneratesEveryPart() throws Exception {
		// Not blank, so Generate Map runs every step. before is null because a fresh map has no
		// top action yet.
		MapUI mapUI = newCityMap(false);
		waitForTask(mapUI, null);
		MapData data = mapUI.getMapData();
		assertEquals(ViewLevel.SETTLEMENT, mapUI.getViewLevel());
		for (String tag : new String[] { "background", "coast", "river", "main road", "wall", "road" }) {
			assertTrue(count(data, tag) > 0, tag);
		}
		// Buildings are features labelled in the Building style. Each needs a note whose parent is
		// that feature and whose title holds the type's last path part in parentheses, for example
		// "(Medieval Inn)" for a type ending "/Medieval Inn".
		List<Feature> buildings = data.getFeatures().stream().filter(f -> f.getLabel() != null && "Building".equals(f.getLabel().getStyle())).toList();
		assertFalse(buildings.isEmpty());
		for (Feature b : buildings) {
			Note n = data.getNotes().stream().filter(x -> x.getParent() == b).findFirst().orElse(null);
			assertNotNull(n, b.getTypeName());
			assertTrue(n.getTitle().contains("(" + b.getTypeName().substring(b.getTypeName().lastIndexOf('/') + 1) + ")"), n.getTitle());
		}
		assertTrue(data.getFeatures().stream().anyMatch(f -> f.getMapLayer() == data.getMapLayer("Vegetation")));
		// Exactly one Vegetation layer shows that the layer was not added twice.
		assertEquals(1, data.getMapLayers().stream().filter(l -> l.getName().equals("Vegetation")).count());
	}

	/**
	 * On a blank settlement map each Generate menu item adds its part with the values
	 * entered in its dialog. Coast is refused without a licence (its task is run directly) and
	 * buildings are capped at 5000 people.
	 */
	@Test
	void generateMenuAddsEachPart() throws Exception {
		MapUI mapUI = newCityMap(true);
		MapData data = mapUI.getMapData();
		// The pause lets any late generation show up. A null top action then shows that the blank
		// map ran no undoable step.
		Thread.sleep(300);
		assertNull(mapUI.getController().getUndoRedoHandler().getTopAction());
		// Unlicensed, the menu item shows only the Pro Feature notice and adds no coast.
		assertEquals(List.of("Pro Feature"), fireAnswering("Generate Coast", Map.of()));
		assertEquals(0, count(data, "coast"));

		MapDataSetup coast = new MapDataSetup();
		coast.city.hasCoast = true;
		coast.city.coastStart = 1;
		coast.city.coastEnd = 3;
		UndoAction before = mapUI.getController().getUndoRedoHandler().getTopAction();
		// Built on the FX thread and run on the test thread, which bypasses the licence check. The
		// coast runs from clock hour 1 to clock hour 3.
		FxTestSupport.fx(() -> new GenerateCityTask(coast, w, GenerateCityTask.CITYGEN.COAST, mapUI)).run();
		waitForTask(mapUI, before);
		assertTrue(count(data, "coast") > 0);

		step(mapUI, "Generate River", Map.of());
		assertTrue(count(data, "river") > 0);
		step(mapUI, "Generate Main Roads", Map.of("Generate Main Roads", root -> {
			// Clock hours for the two main roads. Exactly two main road shapes must result.
			clocks((Parent) gridNode(root, "Main Road 1:", 1), 9, 3);
			clocks((Parent) gridNode(root, "Main Road 2:", 1), 0, 6);
		}));
		assertEquals(2, count(data, "main road"));
		step(mapUI, "Generate Wall", Map.of("Generate Wall", root -> {
			gridSpinner(root, "#Towers:").getValueFactory().setValue(5);
			gridSpinner(root, "Radius (#tiles):").getValueFactory().setValue(3);
		}));
		assertTrue(count(data, "wall") > 0);
		// Counted before the step, so only the streets added by it are measured.
		int roads = count(data, "road");
		step(mapUI, "Generate Streets", Map.of("Generate Streets", root -> {
			((ComboBox<?>) gridNode(root, "Street Layout:", 2)).getSelectionModel().select(0);
			gridSpinner(root, "Number of Streets:").getValueFactory().setValue(10);
		}));
		assertTrue(count(data, "road") > roads);
		// A polygon layout in the colour road style draws its rings in the colour
		roads = count(data, "road");
		step(mapUI, "Generate Streets", Map.of("Generate Streets", root -> {
			((ComboBox<?>) gridNode(root, "Street Layout:", 2)).getSelectionModel().select(4);
			gridSpinner(root, "Number of Streets:").getValueFactory().setValue(8);
			gridSpinner(root, "Skip %:").getValueFactory().setValue(1);
			((RadioButton) labelled(root, "Color:")).setSelected(true);
		}));
		// skip(roads) passes over the road shapes that existed before, which assumes new shapes
		// are appended at the end. At least one new ring must have a Color stroke.
		assertTrue(data.getShapes().stream().filter(s -> "road".equals(s.getTags())).skip(roads).anyMatch(s -> s.getShape().getStroke() instanceof Color));

		// 6000 people are cut to 5000; once the first are placed the run is cancelled.
		before = mapUI.getController().getUndoRedoHandler().getTopAction();
		// A population of 6000 brings up the Population Limit notice after the buildings dialog,
		// in that order.
		assertEquals(List.of("Generate Settlement Buildings", "Population Limit"), fireAnswering("Generate/Place Buildings",
				Map.of("Generate Settlement Buildings", root -> gridSpinner(root, "Population:").getValueFactory().setValue(6000))));
		long end = System.currentTimeMillis() + 30_000;
		// Polls for up to 30 s for a status line such as "12/5000 residents". [1-9]\d* rules out
		// 0, so at least one building has been placed, and (?s) lets the pattern span newlines.
		while (!FxTestSupport.fx(() -> w.getStatusList().getItems().stream().anyMatch(m -> m.matches("(?s).*[1-9]\\d*/5000 residents.*"))) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		FxTestSupport.fx(() -> w.getCancelButton().fire());
		// The cancelled run must still push its undo group, or this wait would not end.
		waitForTask(mapUI, before);
		assertTrue(FxTestSupport.fx(() -> w.getStatusList().getItems().stream().anyMatch(m -> m.matches("(?s).*[1-9]\\d*/5000 residents.*"))));
		// Notes attached to structure features show that buildings were placed before the cancel.
		assertTrue(data.getNotes().stream().anyMatch(n -> n.getParent() != null && n.getParent().getTypeName().toLowerCase().startsWith("structure")));

		step(mapUI, "Generate Vegetation", Map.of());
		assertTrue(data.getFeatures().stream().anyMatch(f -> f.getMapLayer() == data.getMapLayer("Vegetation")));
		assertEquals(1, data.getMapLayers().stream().filter(l -> l.getName().equals("Vegetation")).count());
	}

	/** A wall asked for on a map whose roads do not cross ends at once and places no tower. */
	@Test
	void wallWithoutCrossingRoadsEnds() throws Exception {
		MapUI mapUI = newCityMap(true);
		MapData data = mapUI.getMapData();
		FxTestSupport.fx(() -> {
			// Both roads have slope 600/800 = 0.75, and the second is 200 units lower at every x,
			// so they never cross.
			for (javafx.scene.shape.Path p : List.of(new javafx.scene.shape.Path(new MoveTo(100, 100), new LineTo(900, 700)),
					new javafx.scene.shape.Path(new MoveTo(100, 300), new LineTo(900, 900)))) {
				data.getShapes().add(new MapShape(ViewLevel.SETTLEMENT, ViewLevel.SETTLEMENT, p, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE,
						false, "road", 0, 0, 0, 0, false, false, false, false, data.getMapLayer("Above Terrain")));
			}
		});
		GenerateCityTask task = FxTestSupport.fx(() -> new GenerateCityTask(new MapDataSetup(), w, GenerateCityTask.CITYGEN.WALL, mapUI));
		// assertTimeoutPreemptively runs the call on another thread and fails after 5 s, so a wall
		// search that never ends fails the test instead of hanging it.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> task.generateStraightRoadOrWall(new UndoActionGroup(), 5000, 5000, 5, 900, null, mapUI,
				data.getMapLayer("Features"), 0, "Cobblestone", false, null, null));
		assertFalse(data.getFeatures().stream().anyMatch(f -> f.getTypeName().endsWith("Medieval Walltower")));
	}

	static int count(MapData data, String tag) {
		// Tags must match exactly, so "road" does not count "main road" shapes.
		return (int) data.getShapes().stream().filter(s -> tag.equals(s.getTags())).count();
	}

	/** Fires a Generate item, answers its dialogs and waits for the generator it starts. */
	static List<String> step(MapUI mapUI, String item, Map<String, Consumer<Parent>> answers) throws Exception {
		// The top action is recorded before firing so waitForTask can tell when a new one appears.
		UndoAction before = mapUI.getController().getUndoRedoHandler().getTopAction();
		List<String> seen = fireAnswering(item, answers);
		waitForTask(mapUI, before);
		return seen;
	}

	/**
	 * Fires the menu item; each dialog it opens gets the answer for its title (if any), then OK,
	 * or is closed when it has no OK button. Returns the dialog titles in order.
	 */
	static List<String> fireAnswering(String item, Map<String, Consumer<Parent>> answers) throws Exception {
		return answering(() -> menuItem(item).fire(), answers);
	}

	/** Runs the job on the FX thread and answers the windows it opens (not those open before) as fireAnswering does. */
	static List<String> answering(Runnable job, Map<String, Consumer<Parent>> answers) throws Exception {
		// Windows open before the job are listed so that only the ones the job opens are answered.
		List<Window> open = FxTestSupport.fx(() -> new ArrayList<>(Window.getWindows()));
		List<String> seen = new ArrayList<>();
		FxTestSupport.answeringWindows(job, s -> {
			if (open.contains(s)) {
				return;
			}
			seen.add(s.getTitle());
			Parent root = s.getScene().getRoot();
			// A title with no answer gets a consumer that does nothing.
			answers.getOrDefault(s.getTitle(), r -> { }).accept(root);
			// The first button labelled OK anywhere in the window accepts it. A window without
			// one, such as a notice with other buttons, is closed instead.
			Node ok = nodes(root).stream().filter(n -> n instanceof Button b && "OK".equals(b.getText())).findFirst().orElse(null);
			if (ok != null) {
				((Button) ok).fire();
			} else {
				s.close();
			}
		});
		return seen;
	}

	/**
	 * Licence-gated: the menu shows its notice; behind the check the screen's Apply keeps
	 * the data as it was, and the export read back with Clear Prior Data gives the same data.
	 */
	@Test
	void settlementDataScreenAppliesExportsAndReimports() throws Exception {
		// Unlicensed, the menu item shows only the licence notice.
		assertEquals(List.of("City/Village License Required"), fireAnswering("Configure Settlement Data", Map.of()));

		// Snapshot of the export string. Apply with no edits must leave it identical, and
		// re-parsing the export must also give it back.
		String before = CityDataGenerator.settlementData.createExportString();
		Stage stage = FxTestSupport.showScreen(FxTestSupport.fx(() -> new ConfigureCityDataScreen(w)));
		assertEquals(List.of("Settlement Data Applied"), answering(() -> ((Button) labelled(stage.getScene().getRoot(), "Apply")).fire(), Map.of()));
		assertEquals(before, CityDataGenerator.settlementData.createExportString());
		FxTestSupport.fx(stage::close);

		Path file = FxTestSupport.tempDir().resolve("settlement.xml");
		// The export is saved with an XML declaration in front and parsed with prior data cleared.
		Files.writeString(file, "<?xml version='1.0' encoding='utf-8'?>\n" + before);
		CityDataGenerator.parseSettings(Files.newInputStream(file), true);
		assertEquals(before, CityDataGenerator.settlementData.createExportString());
	}

	/**
	 * Each preset of the settlement data screen replaces the data: races, buildings that match a
	 * structure feature, and building names whose word lists are filled in.
	 */
	@Test
	void everyCityStyleLoads() throws Exception {
		try {
			for (String preset : new String[] { "Medieval", "Modern", "Post-Apocalypse", "Futuristic Clean", "Futuristic Gritty", "Futuristic Retro", "Western" }) {
				// Each preset gets a fresh screen, because loading a preset closes the screen
				// (checked below).
				Stage stage = FxTestSupport.showScreen(FxTestSupport.fx(() -> new ConfigureCityDataScreen(w)));
				// Races are cleared first, so non-empty races afterwards prove that the preset
				// filled them.
				CityDataGenerator.settlementData.races.clear();
				List<String> seen = answering(() -> {
					((CheckBox) labelled(stage.getScene().getRoot(), "Clear Prior Data     ")).setSelected(true);
					// The preset combo is the third child of the row that holds the label.
					ComboBox<?> presets = (ComboBox<?>) labelled(stage.getScene().getRoot(), "Load Preset:").getParent().getChildrenUnmodifiable().get(2);
					// Selecting the preset's index loads it. The only window the load opens is the
					// Configuration Loaded notice.
					presets.getSelectionModel().select(List.of(presets.getItems().toArray()).indexOf(preset));
				}, Map.of());
				assertEquals(List.of("Configuration Loaded"), seen, preset);
				assertFalse(FxTestSupport.fx(stage::isShowing));
				assertFalse(CityDataGenerator.settlementData.races.isEmpty(), preset);
				for (String building : CityDataGenerator.settlementData.buildings.keySet()) {
					// Every building with a positive per-population figure must match a structure
					// feature type whose name contains the building's name, ignoring case.
					if (CityDataGenerator.settlementData.buildings.get(building).getPerPopulation() > 0) {
						assertTrue(Feature.featureTypes.keySet().stream().anyMatch(t -> t.toLowerCase().contains("structure/") && t.toLowerCase().contains(building.toLowerCase())), preset + ": " + building);
					}
				}
				for (String key : CityDataGenerator.settlementData.specialBuildingNames.keySet()) {
					String name = CityDataGenerator.getName("Structure/" + key);
					// Fails when a generated name has a word of two or more capitals, digits or
					// underscores starting with a capital, followed later by an opening
					// parenthesis.
					assertFalse(name.matches(".*\\b[A-Z][A-Z0-9_]+\\b.*\\(.*"), preset + ": " + name);
				}
			}
		} finally {
			// Runs even when a preset fails, so later tests get the medieval data again.
			CityDataGenerator.parseSettings(new LoadGeneratorData().getCityMedieval(), true);
		}
	}

	/**
	 * A structure placed with the Features toolbox gets a note holding a generated name and
	 * the building's tables; Generate on an emptied note fills both again.
	 */
	@Test
	void placedStructureGetsGeneratedNote() throws Exception {
		MapUI mapUI = newCityMap(true);
		MapData data = mapUI.getMapData();
		// The first feature type ending in "Medieval Inn".
		String type = Feature.featureTypes.keySet().stream().filter(t -> t.endsWith("Medieval Inn")).findFirst().orElseThrow();
		Feature placed = FxTestSupport.fx(() -> {
			// A primary click at (200,150) places the feature, which is then the last in the list.
			w.featuresToolbox.placeFeature(mouseEvent(MouseEvent.MOUSE_CLICKED, new Point2D(200, 150), MouseButton.PRIMARY), new Feature(type));
			return data.getFeatures().get(data.getFeatures().size() - 1);
		});
		assertEquals(type, placed.getTypeName());
		Note note = data.getNotes().stream().filter(n -> n.getParent() == placed).findFirst().orElseThrow();
		assertTrue(note.getTitle().endsWith("(Medieval Inn)"), note.getTitle());
		assertFalse(note.getTableData().isEmpty());

		FxTestSupport.fx(() -> {
			// Empties the title and details, then asks the note to generate itself again for the
			// same type.
			note.setTitle("");
			note.setDetails(new java.util.HashMap<>());
			note.generateNoteInfo(ViewLevel.SETTLEMENT, type);
		});
		assertTrue(note.getTitle().endsWith("(Medieval Inn)"), note.getTitle());
		assertFalse(note.getTableData().isEmpty());
	}

	/** Fills the setup screen opened from the File menu with a small map and presses Generate Map. */
	MapUI newCityMap(boolean blank) throws Exception {
		// Recorded before the new map's tab appears, so closeNewTabs can tell it apart.
		tabsBefore.addAll(FxTestSupport.tabs());
		FxTestSupport.fx(() -> menuItem("New City/Town/Village Map").fire());
		// The setup stage must already be showing when the fired item returns on the FX thread.
		Parent root = FxTestSupport.fx(() -> stageTitled("City/Town/Village Setup Screen").getScene().getRoot());
		FxTestSupport.fx(() -> {
			// A 16 x 12 map with population 60, coast, river and a wall of 5 towers at radius 3.
			gridSpinner(root, "Hexes Wide:").getValueFactory().setValue(16);
			gridSpinner(root, "Hexes High:").getValueFactory().setValue(12);
			((CheckBox) labelled(root, "Blank Map (place roads/buildings/etc. later)")).setSelected(blank);
			nextSpinner(root, "Population: ", 0).getValueFactory().setValue(60);
			((CheckBox) labelled(root, "Has Coast:")).setSelected(true);
			((CheckBox) labelled(root, "Has River:")).setSelected(true);
			((CheckBox) labelled(root, "Has Wall: ")).setSelected(true);
			nextSpinner(root, "#Towers:", 0).getValueFactory().setValue(5);
			nextSpinner(root, " Radius (#hexes):", 0).getValueFactory().setValue(3);
			// Clock-hour indexes, where 0 is 12:00. For example, the coast runs from 1 to 3.
			clocks(root, " Coast Begin & End: ", 1, 3);
			clocks(root, " River Begin & End: ", 10, 6);
			clocks(root, "Main Road 1 Begin & End: ", 9, 3);
			clocks(root, "Main Road 2 Begin & End: ", 0, 6);
			((ComboBox<?>) labelled(root, "Street Layout: ").getParent().getChildrenUnmodifiable().get(1)).getSelectionModel().select(0);
			nextSpinner(root, " # Streets:", 0).getValueFactory().setValue(10);
			nextSpinner(root, "Deciduous:", 0).getValueFactory().setValue(20);
			((Button) labelled(root, "Generate Map")).fire();
		});
		// Generate Map makes the new map the current one.
		return FxTestSupport.fx(() -> Worldographer.getMapUI());
	}

	@AfterEach
	void closeNewTabs() throws Exception {
		FxTestSupport.closeNewTabs(tabsBefore);
	}

	/** Waits until the generator has pushed its undo group onto the map's undo stack. */
	static void waitForTask(MapUI mapUI, UndoAction before) throws Exception {
		// Identity comparison: any new top action counts, even one equal to the old one. waitFx
		// then lets queued FX work finish.
		FxTestSupport.waitUntil(() -> mapUI.getController().getUndoRedoHandler().getTopAction() != before);
		FxTestSupport.waitFx();
	}

	/** The skip-th spinner after the label in the same box. */
	@SuppressWarnings("unchecked")
	static <T> Spinner<T> nextSpinner(Parent root, String label, int skip) {
		Node l = labelled(root, label);
		List<Node> row = l.getParent().getChildrenUnmodifiable();
		// Walks the siblings after the label. skip is tested before it is decremented, so skip 0
		// returns the first spinner and skip 1 the second.
		for (int i = row.indexOf(l) + 1; i < row.size(); i++) {
			if (row.get(i) instanceof Spinner && skip-- == 0) {
				return (Spinner<T>) row.get(i);
			}
		}
		throw new AssertionError("no spinner after " + label);
	}

	/** Selects the begin and end clock hours (0 = 12:00) in the two combos after the label. */
	static void clocks(Parent root, String label, int begin, int endHour) {
		Node l = labelled(root, label);
		List<Node> row = l.getParent().getChildrenUnmodifiable();
		// The begin and end combos are the two siblings right after the label.
		int i = row.indexOf(l);
		((ComboBox<?>) row.get(i + 1)).getSelectionModel().select(begin);
		((ComboBox<?>) row.get(i + 2)).getSelectionModel().select(endHour);
	}

	/** Selects the begin and end clock hours in the first two combos of the box. */
	static void clocks(Parent box, int begin, int endHour) {
		((ComboBox<?>) box.getChildrenUnmodifiable().get(0)).getSelectionModel().select(begin);
		((ComboBox<?>) box.getChildrenUnmodifiable().get(1)).getSelectionModel().select(endHour);
	}

	/** The node in the label's grid row at that column. */
	static Node gridNode(Parent root, String label, int column) {
		Node l = labelled(root, label);
		for (Node n : l.getParent().getChildrenUnmodifiable()) {
			// Matches a sibling with the label's row index and the given column index.
			if (GridPane.getRowIndex(n).equals(GridPane.getRowIndex(l)) && GridPane.getColumnIndex(n) == column) {
				return n;
			}
		}
		throw new AssertionError("no cell by " + label);
	}
}
