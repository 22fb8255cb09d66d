/*
 * Drives the running program to build battlemaps in three ways: through the battlemat setup
 * screen, by calling the building and dungeon generators directly, and by clicking the map with
 * the Rooms toolbox. One program instance is started for the whole class. The first newBattlemat
 * call in a test records the tabs already open, and closeNewTabs closes only the tabs opened after
 * that. Every step that touches the user interface is wrapped in an FxTestSupport.fx call.
 */
package com.obvibex.ographer.generator.battlemat;

import static com.obvibex.ographer.FxTestSupport.gridSpinner;
import static com.obvibex.ographer.FxTestSupport.labelled;
import static com.obvibex.ographer.FxTestSupport.menuItem;
import static com.obvibex.ographer.FxTestSupport.nodes;
import static com.obvibex.ographer.FxTestSupport.stageTitled;
import static com.obvibex.ographer.ui.MapJobSupport.mouseEvent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvibex.ographer.FxTestSupport;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.setup.SetupBattlematScreen.SectionTypes;
import com.obvibex.ographer.ui.toolbox.RoomToolbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BattlematJobsTest {

	/**
	 * Shared by every test in the class and started once in start, so maps opened by one test stay
	 * open until closeNewTabs runs.
	 */
	static Worldographer w;
	/**
	 * The tabs open before the current test's first map. It is cleared after each test so that the
	 * next test records its own baseline.
	 */
	final List<Tab> tabsBefore = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		w = FxTestSupport.startProgram();
	}

	/**
	 * The setup screen makes a dungeon of random rooms, a dungeon of sections and a house;
	 * the licensed generators and the section lists are disabled.
	 */
	@Test
	void setupScreenGeneratesDungeonsAndHouse() throws Exception {
		// Each choice goes through the whole setup dialog, so the gated-button and section-list
		// checks below run three times.
		for (String choice : new String[] { "Generate Random Room Dungeon", "Generate Dungeon via Sections:", "Generate House" }) {
			MapUI mapUI = newBattlemat(choice, root -> {
				// The gated buttons are found by their full label text, including the line break
				// and space before the licence note.
				for (String gated : new String[] { "Inn", "Smith", "Store", "Tavern", "Tower" }) {
					assertTrue(labelled(root, "Generate " + gated + " \n(Need Battlemat License)").isDisabled(), gated);
				}
				// A section list is recognised as a ListView whose items include the Entrance
				// section type.
				assertTrue(nodes(root).stream().filter(n -> n instanceof ListView<?> l && l.getItems().contains(SectionTypes.Entrance)).allMatch(Node::isDisabled));
				// Two by two sections are set here because this callback runs before newBattlemat
				// selects the choice and fires Generate Map.
				gridSpinner(root, "# Sections Wide:").getValueFactory().setValue(2);
				gridSpinner(root, "# Sections High:").getValueFactory().setValue(2);
			});
			MapData data = mapUI.getMapData();
			assertEquals(ViewLevel.BATTLEMAT, mapUI.getViewLevel(), choice);
			assertFalse(data.getShapes().isEmpty(), choice);
			// A door feature shows that the generator placed rooms connected by doors, not just
			// bare shapes.
			assertTrue(data.getFeatures().stream().anyMatch(f -> f.getTypeName().startsWith("Battlemat/Door")), choice);
		}
	}

	/** Inn, smith, store, tavern, tower and required sections, run from behind the licence check. */
	@Test
	void gatedGeneratorsBuildWhenCalledDirectly() throws Exception {
		MapLayer features = new MapLayer("Features");
		MapLayer above = new MapLayer("Above Terrain");
		// The level-type keys are numbered 1, 2 and -1, one key for each of the two levels above
		// and the one level below set further down.
		Map<String, Object> tower = new HashMap<>();
		tower.put("levelType1", "Library");
		tower.put("levelType2", "Storage");
		tower.put("levelType-1", "Jail");
		tower.put("stair location", "Upper Left");
		tower.put("levels above", 2);
		tower.put("levels below", 1);
		tower.put("levels wrap", 2);
		tower.put("level width", 5);
		tower.put("purpose", "Wizard Tower");
		for (String kind : new String[] { "Inn", "Smith", "Store", "Tavern", "Tower" }) {
			List<MapShape> shapes = new ArrayList<>();
			List<Feature> placed = new ArrayList<>();
			// Each generator gets a new 40 by 40 grid and new lists, so the emptiness checks below
			// see only what that generator added.
			Terrain[][] t = FxTestSupport.fx(() -> switch (kind) {
				case "Inn" -> MakeInn.generateInn(blank(40), shapes, placed, features, above);
				case "Smith" -> MakeSmith.generateSmith(blank(40), shapes, placed, features, above);
				case "Store" -> MakeStore.generateStore(blank(40), shapes, placed, features, above);
				case "Tavern" -> MakeTavern.generateTavern(blank(40), shapes, placed, features, above);
				default -> Tower.generateTower(blank(40), shapes, placed, features, above, tower);
			});
			// A filled first cell shows that the returned grid holds terrain objects, not only an
			// allocated array.
			assertTrue(t.length > 0 && t[0][0] != null, kind);
			assertFalse(shapes.isEmpty(), kind);
			assertFalse(placed.isEmpty(), kind);
		}

		List<MapShape> shapes = new ArrayList<>();
		List<Feature> placed = new ArrayList<>();
		HashSet<Note> notes = new HashSet<>();
		// Throne Room is passed as a required section, so the golden throne asserted below must
		// come from that section being placed.
		FxTestSupport.fx(() -> MakeDungeonGeomorph.generate(7, List.of(SectionTypes.Throne_Room), List.of(SectionTypes.Prison_Block), "Rock Dark", "Pavers Light",
				"Tile Deluxe", blank(40), shapes, placed, notes, 2, 2, features, above));
		assertFalse(shapes.isEmpty());
		assertTrue(placed.stream().anyMatch(f -> f.getTypeName().equals("Battlemat/Throne Golden")));
	}

	/** With New Room on, a click on a battlemat adds a room of each type from the Rooms toolbox. */
	@Test
	void roomsToolboxAddsEachRoomType() throws Exception {
		MapData data = newBattlemat("Blank Map", root -> { }).getMapData();
		try {
			for (String type : RoomToolbox.roomTypes) {
				// The click point moves 450 px right for each room type so that rooms do not land
				// on each other. The first type is clicked at x 200 and the second at x 650.
				double x = 200 + 450 * List.of(RoomToolbox.roomTypes).indexOf(type);
				// Counts are taken before each click so that the assertions test growth caused by
				// this room type alone.
				int shapes = data.getShapes().size();
				int features = data.getFeatures().size();
				FxTestSupport.fx(() -> {
					w.roomToolbox.newRoomButton.setSelected(true);
					w.roomToolbox.roomTypeCombo.setValue(type);
					w.handleMouseClicked(mouseEvent(MouseEvent.MOUSE_CLICKED, new Point2D(x, 400), MouseButton.PRIMARY));
				});
				assertTrue(data.getShapes().size() > shapes, type);
				assertTrue(data.getFeatures().size() > features, type);
			}
		} finally {
			// New Room is turned off even when an assertion fails, so clicks in later tests do not
			// add rooms.
			FxTestSupport.fx(() -> w.roomToolbox.newRoomButton.setSelected(false));
		}
	}

	/**
	 * Builds a size by size grid indexed as [column][y], with a separate Blank terrain object in
	 * every cell.
	 */
	static Terrain[][] blank(int size) {
		Terrain[][] t = new Terrain[size][size];
		for (Terrain[] column : t) {
			for (int y = 0; y < size; y++) {
				column[y] = new Terrain("Blank", true);
			}
		}
		return t;
	}

	/** Opens the setup screen from the File menu, sets a small map and the choice, then Generate Map. */
	MapUI newBattlemat(String choice, java.util.function.Consumer<Parent> more) throws Exception {
		// Tab list from before this map opens, compared at the end to prove that Generate Map
		// added a tab.
		List<Tab> tabs = FxTestSupport.tabs();
		// Only the first map opened in a test sets the baseline, so a test that opens several maps
		// still closes all of them.
		if (tabsBefore.isEmpty()) {
			tabsBefore.addAll(tabs);
		}
		FxTestSupport.fx(() -> menuItem("New Battlemat/Dungeon Map").fire());
		// The setup stage is looked up in a second fx call, after the menu action that opens it
		// has run.
		FxTestSupport.fx(() -> {
			Parent root = stageTitled("Battlemat Setup Screen").getScene().getRoot();
			gridSpinner(root, "Tiles Wide:").getValueFactory().setValue(40);
			gridSpinner(root, "Tiles High:").getValueFactory().setValue(40);
			// The caller's extra setup runs after the 40 by 40 size is set and before the choice
			// is selected and Generate Map is fired.
			more.accept(root);
			((RadioButton) nodes(root).stream().filter(n -> n instanceof RadioButton r && r.getText().startsWith(choice)).findFirst().orElseThrow()).setSelected(true);
			((Button) labelled(root, "Generate Map")).fire();
		});
		// Waits for pending FX work before the new tab is counted.
		FxTestSupport.waitFx();
		assertTrue(FxTestSupport.fx(() -> w.tabPane.getTabs().size() > tabs.size()), choice);
		// The static getter is taken to be the map that Generate Map just opened.
		return FxTestSupport.fx(() -> Worldographer.getMapUI());
	}

	@AfterEach
	void closeNewTabs() throws Exception {
		FxTestSupport.closeNewTabs(tabsBefore);
		tabsBefore.clear();
	}
}
