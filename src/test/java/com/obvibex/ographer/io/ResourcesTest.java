/*
 * Checks the bundled data after starting the JavaFX toolkit once: terrain and feature types
 * against their properties file and a list of literal names, the texture count and icons, the
 * world-book generators, seven settlement files, and the stylesheets and toolbar icons. Most
 * checks read static registries or generators, so the tests keep no instance state.
 * CityDataGenerator.parseSettings leaves its result in the static settlementData field, so each
 * file's data must be read right after its own parse and before the next one.
 */
package com.obvibex.ographer.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvibex.ographer.FxTestSupport;
import com.obvibex.ographer.generator.city.CityDataGenerator;
import com.obvibex.ographer.generator.city.SettlementData;
import com.obvibex.ographer.generator.world.WorldAndNameData;
import com.obvibex.ographer.model.typesstyles.FeatureType;
import com.obvibex.ographer.model.typesstyles.TerrainType;
import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.ui.Worldographer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javafx.util.Pair;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Loads every bundled data file through the program's own loaders. */
class ResourcesTest {

	/**
	 * Runs once before any test, so the JavaFX toolkit is up before icons and images are loaded.
	 */
	@BeforeAll
	static void startFx() {
		FxTestSupport.startToolkit();
	}

	/**
	 * Joins the prefix to each suffix in order: names("Classic/", "Hills", "Mountains") gives
	 * ["Classic/Hills", "Classic/Mountains"], and no suffixes give an empty list.
	 */
	private static List<String> names(String prefix, String... suffixes) {
		List<String> out = new ArrayList<>();
		for (String s : suffixes) {
			out.add(prefix + s);
		}
		return out;
	}

	@Test
	void everyTerrainAndFeatureLoadsAndLiteralNamesExist() throws Exception {
		Map<String, TerrainType> terrain = TerrainType.setupDefaults();
		Map<String, FeatureType> features = FeatureType.setupDefaults();
		Properties props = new Properties();
		try (InputStream in = new LoadGeneratorData().getTerrainProperties()) {
			props.load(in);
		}
		// Every entry is read as a terrain or a feature: none fails to parse or misses its icon.
		assertEquals(props.size(), terrain.size() + features.size());
		// The size equality alone would pass on a file that parses cleanly but has lost most of
		// its entries; the lower bounds catch that case.
		assertTrue(terrain.size() > 100 && features.size() > 200);

		// Spot-checked terrain names; each assertNotNull passes the name as its message, so a
		// failure shows which entry is missing.
		List<String> t = new ArrayList<>(List.of("Blank", "Empty", "Border Only", "Floor/Stone Light", "Cosmic/Stars",
				"ISO Cols/Water Sea", "ISO Rows/Water Sea", "ISO Cols/Mountain Base Only", "ISO Rows/Mountain Base Only"));
		t.addAll(names("Classic/", "Water Ocean", "Water Sea", "Ocean", "Flat Grassland", "Flat Moor", "Flat Swamp", "Flat Farmland",
				"Flat Desert Rocky", "Flat Desert Sandy", "Hills", "Mountains", "Other Badlands"));
		// Each forest kind adds four names: "Deciduous" gives Classic/Flat Forest Deciduous,
		// Classic/Flat Forest Deciduous Heavy, Classic/Hills Forest Deciduous and
		// Classic/Mountains Forest Deciduous.
		for (String f : new String[] { "Deciduous", "Evergreen", "Jungle" }) {
			t.addAll(names("Classic/", "Flat Forest " + f, "Flat Forest " + f + " Heavy", "Hills Forest " + f, "Mountains Forest " + f));
		}
		for (String name : t) {
			assertNotNull(terrain.get(name), name);
		}
		// The ocean type must be read with a negative elevation.
		assertTrue(terrain.get("Classic/Water Ocean").getElevation() < 0);

		List<String> f = new ArrayList<>(names("Classic/", "Natural Volcano", "Natural Volcano Dormant", "Resource Mines",
				"Resource Logging Camp", "Settlement Capital", "Settlement City", "Settlement Town", "Settlement Village",
				"Military Fort", "Building Tower", "Building Shrine"));
		f.addAll(names("Cosmic/", "Asteroids", "Space Station"));
		f.addAll(names("Isometric Region/", "Settlement Medieval Village A", "Settlement Medieval Town A", "Settlement Medieval City A",
				"Other Volcano A", "Other Volcano B", "Other Volcano C", "Other Medieval Mine A", "Other Medieval Logging Camp A"));
		f.addAll(names("Structure/Medieval ", "Walltower", "Gatehouse"));
		f.addAll(names("Classic Water/Classic ", "Shore Mouth One Side A", "River Origin A", "River 0-1 D", "River 0-2 B", "River 0-3 C"));
		f.addAll(names("Battlemat/", "Door Wood", "Door Double Wood", "Bed Double Blue Walnut", "Table Rectangle Long Weathered",
				"Semi-Real Tropical Cluster 3", "Dungeon Key/Code", "Stairs Stone Spiral Square"));
		// Three water levels by three temperatures give nine planet names, such as Cosmic/Planet
		// Low Water High Temperature.
		for (String w : new String[] { "Low", "Medium", "High" }) {
			for (String temp : new String[] { "Low", "Medium", "High" }) {
				f.add("Cosmic/Planet " + w + " Water " + temp + " Temperature");
			}
		}
		// Each of the nine shore shapes adds a plain and a Rocky name, eighteen in all: "Side COL"
		// gives Isometric Region/Shore Side COL A and Isometric Region/Shore Rocky Side COL A.
		for (String shore : new String[] { "Side COL", "Side ROW", "Angle COL", "Angle ROW", "Side Angle ROW", "Angle Side COL",
				"Angle Angle Side ROW", "4 Edge Angle Angle COL", "5 Edge Side ROW" }) {
			f.add("Isometric Region/Shore " + shore + " A");
			f.add("Isometric Region/Shore Rocky " + shore + " A");
		}
		for (String name : f) {
			assertNotNull(features.get(name), name);
		}
	}

	@Test
	void everyTextureLoads() {
		// The count is exact, so adding or removing a texture means updating this number.
		assertEquals(55, TextureType.ALL_TEXTURES.size());
		for (TextureType tt : TextureType.ALL_TEXTURES.values()) {
			// isError is true when the icon failed to load, and the texture's text becomes the
			// failure message.
			assertFalse(tt.getIcon().isError(), tt.toString());
		}
	}

	@Test
	void worldBookGeneratesNamesReligionsCulturesAndEncounters() {
		assertEquals("", WorldAndNameData.verify());
		// Each location language must give both a location name and, with "F" as the last
		// argument, a person name other than the fallback text "no name".
		for (String language : WorldAndNameData.LOCATION_NAME_TYPES) {
			assertFalse(WorldAndNameData.getNameDynamic(language, WorldAndNameData.NameType.LocationName, null).equals("no name"));
			assertFalse(WorldAndNameData.getNameDynamic(language, WorldAndNameData.NameType.PersonName, "F").equals("no name"));
		}
		// The set drops duplicates, so its size is three only when all three generated domains
		// differ.
		assertEquals(3, new HashSet<>(List.of(WorldAndNameData.generate3Domains())).size());
		// Intro, Nations, Cultures, Religions and Timelines for a new world map.
		assertEquals(5, WorldAndNameData.generateAllInfo(4).size());
		assertTrue(WorldAndNameData.generateCultureData().contains("<li>"));
		// The castle feature must get generated note text, not text starting with "No data".
		assertFalse(WorldAndNameData.generateFeatureNoteData("Classic/Military Castle").startsWith("No data"));
		// One water terrain and one land terrain with different levels; the test only checks that
		// a pair comes back for each.
		Pair<String, String> water = WorldAndNameData.generateRandomEncounter("Classic/Water Sea", "Minor");
		Pair<String, String> land = WorldAndNameData.generateRandomEncounter("Classic/Flat Grassland", "Major");
		assertNotNull(water);
		assertNotNull(land);
	}

	@Test
	void settlementFilesParseAndNameStructures() throws Exception {
		// Lowercased names of every feature whose path contains "structure/", used to match
		// settlement buildings without regard to case.
		Set<String> structures = new HashSet<>();
		for (String ft : FeatureType.setupDefaults().keySet()) {
			if (ft.toLowerCase().contains("structure/")) {
				structures.add(ft.toLowerCase());
			}
		}
		LoadGeneratorData lgd = new LoadGeneratorData();
		InputStream[] files = { lgd.getCityMedieval(), lgd.getCityModern(), lgd.getCityPostApocalypse(), lgd.getCitySFClean(),
				lgd.getCitySFGritty(), lgd.getCitySFRetro(), lgd.getCityWestern() };
		// Seven settlement styles, parsed in turn; parseSettings replaces
		// CityDataGenerator.settlementData, so sd is taken after each parse.
		for (InputStream in : files) {
			CityDataGenerator.parseSettings(in, true);
			SettlementData sd = CityDataGenerator.settlementData;
			assertFalse(sd.races.isEmpty() || sd.occupations.isEmpty() || sd.specialBuildingTabInfo.isEmpty() || sd.wordLists.isEmpty());
			for (SettlementData.Building b : sd.buildings.values()) {
				// A building passes when its lowercased name is a substring of some structure
				// feature name, as "walltower" is of "structure/medieval walltower".
				assertTrue(structures.stream().anyMatch(s -> s.contains(b.getName().toLowerCase())), b.getName());
			}
			for (String r : sd.remainingBuildings) {
				assertTrue(structures.stream().anyMatch(s -> s.contains(r.toLowerCase())), r);
			}
			// Every template word in capitals names a word list, so generated names have none left.
			for (String key : sd.specialBuildingNames.keySet()) {
				String name = CityDataGenerator.getName("Structure/X " + key);
				// The pattern finds a whole word of two or more characters made of capitals,
				// digits and underscores, such as "ADJ_1"; a lone capital "A" or a word like "Inn"
				// does not match.
				assertFalse(name.matches(".*\\b[A-Z][A-Z0-9_]+\\b.*"), name);
			}
			// The file reads back the same after a round trip through createExportString.
			String exported = sd.createExportString();
			// Counted before the re-parse, because parsing the exported text replaces
			// settlementData.
			int buildings = sd.buildings.size();
			CityDataGenerator.parseSettings(new ByteArrayInputStream(exported.getBytes(StandardCharsets.UTF_8)), true);
			assertEquals(buildings, CityDataGenerator.settlementData.buildings.size());
		}
	}

	@Test
	void startResourcesExist() {
		// Class.getResource looks up each stylesheet next to Worldographer's package and returns
		// null when the file is absent.
		for (String css : new String[] { "light-mode-toggle.css", "dark-mode-toggle.css", "restore-scrollbar.css" }) {
			assertNotNull(Worldographer.class.getResource(css), css);
		}
		for (String icon : new String[] { "cornerlogo", "labels_24", "hide_all_but_24", "layers_24", "features_24", "new_polygon_24",
				"minimap_24", "terrain_24", "trace_24", "question", "temp_show_all", "hide_all_but", "show_selected", "hide_selected",
				"configure", "move_to_top", "move_up", "move_down", "move_to_bottom", "rotation", "delete_selected", "select_area" }) {
			// Toolbar icons are loaded through the single-argument LoadImage.image from
			// other_imgs/; an icon that fails to load reports isError.
			assertFalse(LoadImage.image("other_imgs/" + icon + ".png").isError(), icon);
		}
	}
}
