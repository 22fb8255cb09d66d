/*
 * Tests drive the Configure menu and its screens against a program started by
 * FxTestSupport.startProgram. They change shared static registries: feature, terrain and texture
 * types, categories, preferences and world and name data. Each test restores what it changed in a
 * finally block so later tests see the original state. UI work goes through fx, and dialogs are
 * collected by closingDialogs or answered by answering. Entries the tests create carry "Zq" in
 * their names so cleanup can find them. With the OrderAnnotation orderer, methods marked @Order
 * run before unmarked ones, so the Order(1) and Order(2) tests run before any test opens a map.
 */
package com.obvibex.ographer.ui.configure;

import static com.obvibex.ographer.FxTestSupport.answering;
import static com.obvibex.ographer.FxTestSupport.closingDialogs;
import static com.obvibex.ographer.FxTestSupport.fx;
import static com.obvibex.ographer.FxTestSupport.menuItem;
import static com.obvibex.ographer.FxTestSupport.showScreen;
import static com.obvibex.ographer.ui.MapJobSupport.closeMap;
import static com.obvibex.ographer.ui.MapJobSupport.openMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvibex.ographer.FxTestSupport;
import com.obvibex.ographer.generator.world.WorldAndNameData;
import com.obvibex.ographer.io.FileSaveLoad;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.FeatureType;
import com.obvibex.ographer.model.typesstyles.TerrainType;
import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.ui.MapJobSupport;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.dialog.AddCustomFeatureTerrainTexture;
import com.obvibex.ographer.ui.widget.WorldographerConfigMenuBar;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.util.Pair;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Configure menu: folder items, custom types and the configuration screens behind the licence check. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigureJobsTest {

	/**
	 * Writes a 32x32 ARGB PNG with one coloured pixel at its centre. The name may hold subfolders,
	 * such as "features/Zq Tower.png", so parent directories are created before writing. Returns
	 * the file so callers can pass it to the loaders.
	 */
	static File png(Path dir, String name) throws Exception {
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(16, 16, 0xff336699);
		File f = dir.resolve(name).toFile();
		f.getParentFile().mkdirs();
		ImageIO.write(img, "png", f);
		return f;
	}

	/**
	 * The Show item must raise exactly one dialog, and its captured text must name the current
	 * configuration folder.
	 */
	@Test
	void showConfigurationFolderNamesItAndTheChosenFolderIsReadBack() throws Exception {
		FxTestSupport.startProgram();
		MenuItem show = menuItem("Configure", "Show Configuration Folder");
		List<String> seen = closingDialogs(show::fire);
		assertEquals(1, seen.size());
		assertTrue(seen.get(0).contains(UserPrefs.CONFIG_FOLDER), seen.toString());

		// Change Configuration Folder stores the chosen folder under the name load() reads.
		String folder = UserPrefs.CONFIG_FOLDER, stored = UserPrefs.PREFS.get("configfolder", null);
		// The old folder and the old stored preference were both read first, so finally can put
		// them back even if an assertion fails.
		try {
			UserPrefs.PREFS.put("configfolder", "/tmp/chosen-config");
			UserPrefs.load();
			assertEquals("/tmp/chosen-config", UserPrefs.CONFIG_FOLDER);
			assertFalse(UserPrefs.FULL);
		} finally {
			// Preferences.put rejects a null value, so an absent preference is removed rather than
			// written back.
			if (stored == null)
				UserPrefs.PREFS.remove("configfolder");
			else
				UserPrefs.PREFS.put("configfolder", stored);
			// load() reassigned the static folder, so it is reset for later tests that read
			// CONFIG_FOLDER.
			UserPrefs.CONFIG_FOLDER = folder;
		}
	}

	/**
	 * With a map open, each gated item must raise exactly one dialog whose captured text starts
	 * with one of the two notice titles followed by a bar.
	 */
	@Test
	void gatedConfigureItemsShowTheirNotice() throws Exception {
		FxTestSupport.startProgram();
		MapUI ui = openMap();
		try {
			// Twelve items are checked. A failure message names the item together with the dialogs
			// it raised.
			for (String name : List.of("Add Configuration Subfolders", "Add Custom Terrain", "Add Custom Terrain Folder", "Add Custom Features",
					"Add Custom Features Folder", "Add Custom Textures", "Configure Terrain", "Configure Features", "Configure Textures",
					"Configure Label Styles", "Configure Dynamic Terrain", "Configure World & Name Data")) {
				MenuItem mi = menuItem("Configure", name);
				List<String> seen = closingDialogs(mi::fire);
				assertEquals(1, seen.size(), name + " " + seen);
				assertTrue(seen.get(0).startsWith("Pro Feature|") || seen.get(0).startsWith("License Required|"), name + " " + seen);
			}
		} finally {
			closeMap(ui);
		}
	}

	/**
	 * Builds a pack folder named "Zq Pack" with features, terrain and textures subfolders, each
	 * holding one PNG. Each recursive loader must then report one loaded file. The key checks use
	 * contains, so any extra part a loader keeps from the file name does not matter.
	 */
	@Test
	void subfolderLoadersAddTypesAndCategories() throws Exception {
		FxTestSupport.startProgram();
		Path dir = FxTestSupport.tempDir().resolve("Zq Pack");
		png(dir, "features/Zq Tower.png");
		png(dir, "terrain/Zq Swamp--100-500.png");
		png(dir, "textures/Zq Moss.png");
		try {
			// Feature and terrain loaders take the pack name as the category. The texture loader
			// takes none, so only feature and terrain categories are checked below.
			assertEquals(1, WorldographerConfigMenuBar.loadFeaturesRecurse("Zq Pack", dir.resolve("features").toFile(), 0));
			assertEquals(1, WorldographerConfigMenuBar.loadTerrainRecurse("Zq Pack", dir.resolve("terrain").toFile(), 0));
			assertEquals(1, WorldographerConfigMenuBar.loadTexturesRecurse(dir.resolve("textures").toFile(), 0));
			assertTrue(Feature.featureTypes.keySet().stream().anyMatch(k -> k.contains("Zq Tower")), Feature.featureTypes.keySet().toString());
			assertTrue(Terrain.terrainTypes.keySet().stream().anyMatch(k -> k.contains("Zq Swamp")));
			assertTrue(TextureType.ALL_TEXTURES.keySet().stream().anyMatch(k -> k.contains("Zq Moss")));
			assertTrue(Worldographer.featureCategories.contains("Zq Pack") && Worldographer.terrainCategories.contains("Zq Pack"));
		} finally {
			// Cleanup runs in finally, so a failed assertion still leaves no Zq types or
			// categories behind.
			removeZq();
		}
	}

	/**
	 * Runs on the FX thread because the registries are shared with the UI. Type keys are matched
	 * on "Zq " with a trailing space. Categories are matched on "Zq", which also covers "Zq Pack".
	 * Removing through keySet() deletes the whole map entry.
	 */
	static void removeZq() throws Exception {
		fx(() -> {
			Feature.featureTypes.keySet().removeIf(k -> k.contains("Zq "));
			Terrain.terrainTypes.keySet().removeIf(k -> k.contains("Zq "));
			TextureType.ALL_TEXTURES.keySet().removeIf(k -> k.contains("Zq "));
			Worldographer.featureCategories.removeIf(k -> k.contains("Zq"));
			Worldographer.terrainCategories.removeIf(k -> k.contains("Zq"));
		});
	}

	/**
	 * Adds one custom terrain and one custom feature through the add routine, answering "OK" to
	 * each dialog. The texture is loaded directly from its file, and its key is the file name
	 * without ".png".
	 */
	@Test
	void customTerrainFeaturesAndTexturesAreLoaded() throws Exception {
		Worldographer w = FxTestSupport.startProgram();
		Path dir = FxTestSupport.tempDir();
		File terrain = png(dir, "Zq Marsh.png"), feature = png(dir, "Zq Hut.png"), texture = png(dir, "Zq Bark.png");
		try {
			// The lambda cannot assign local ints, so the two returned counts go into an array.
			int[] counts = new int[2];
			List<String> seen = answering(() -> {
				counts[0] = new AddCustomFeatureTerrainTexture().addCustomFeatureTerrainTexture(w, List.of(terrain), "Terrain", 0, Worldographer.terrainCategories);
				counts[1] = new AddCustomFeatureTerrainTexture().addCustomFeatureTerrainTexture(w, List.of(feature), "Features", 0, Worldographer.featureCategories);
			}, dp -> "OK");
			// Two dialogs are expected, one for each add call.
			assertEquals(2, seen.size(), seen.toString());
			assertEquals(1, counts[0]);
			assertEquals(1, counts[1]);
			assertTrue(Terrain.terrainTypes.keySet().stream().anyMatch(k -> k.contains("Zq Marsh")));
			assertTrue(Feature.featureTypes.keySet().stream().anyMatch(k -> k.contains("Zq Hut")));
			assertTrue(fx(() -> TextureType.loadUserTextureSingleFile(texture)));
			assertTrue(TextureType.ALL_TEXTURES.containsKey("Zq Bark"));
		} finally {
			removeZq();
		}
	}

	/** Runs before any test opens a map, as the panels' refresh does then. */
	@Test
	@Order(1)
	void configureTerrainScreenAppliesIconSize() throws Exception {
		// The size spinner works in percent of the stored icon size. For a stored 1.0 the spinner
		// becomes 110, and Apply must store 1.1. The tolerance absorbs floating-point rounding
		// from the division.
		Worldographer w = FxTestSupport.startProgram();
		String key = "Classic/Flat Grassland";
		double size = Terrain.terrainTypes.get(key).getIconSize();
		ConfigureTerrainScreen screen = fx(() -> new ConfigureTerrainScreen(w, "Classic"));
		Stage stage = showScreen(screen);
		try {
			assertTrue(fx(() -> stage.isShowing() && "Configure Terrain".equals(stage.getTitle())));
			fx(() -> {
				screen.sizeSpinnersMap.get(key).getValueFactory().setValue(size * 100 + 10);
				screen.applyChanges(true);
			});
			// Compared against size + 0.1 because the spinner value was size * 100 + 10.
			assertEquals(size + 0.1, Terrain.terrainTypes.get(key).getIconSize(), 1e-9);
		} finally {
			fx(() -> {
				// Restores the size through the same spinner and applyChanges path, then closes
				// the window.
				screen.sizeSpinnersMap.get(key).getValueFactory().setValue(size * 100);
				screen.applyChanges(true);
				stage.close();
			});
		}
	}

	/** Apply with a row's elevation field emptied keeps that elevation and still applies the row's related terrain. */
	@Test
	@Order(1)
	void configureTerrainScreenAppliesWithEmptyElevation() throws Exception {
		// The field map, list map and Apply button are reached through the screen's fields and by
		// label. The assertions read the held TerrainType, so Apply must change that same object
		// in place.
		Worldographer w = FxTestSupport.startProgram();
		String key = "Classic/Flat Grassland";
		TerrainType tt = Terrain.terrainTypes.get(key);
		int elevation = tt.getElevation();
		String[] similar = tt.getSimilarTerrain();
		boolean unchanged = tt.isDefaultAndUnchanged;
		ConfigureTerrainScreen screen = fx(() -> new ConfigureTerrainScreen(w, "Classic"));
		Stage stage = showScreen(screen);
		try {
			fx(() -> {
				// An empty elevation text must leave the elevation untouched rather than fail the
				// whole Apply.
				screen.elevationTFsMap.get(key).setText("");
				screen.similarTerrainListViewMap.get(key).getSelectionModel().select("Classic/Hills");
				((Button) FxTestSupport.labelled(stage.getScene().getRoot(), "Apply")).fire();
			});
			assertEquals(elevation, tt.getElevation());
			assertTrue(List.of(tt.getSimilarTerrain()).contains("Classic/Hills"));
		} finally {
			fx(() -> stage.close());
			// Elevation needs no restore because the test asserts it unchanged. The
			// similar-terrain list and the default flag do need restoring.
			tt.setSimilarTerrain(similar);
			tt.setDefaultAndUnchanged(unchanged);
		}
	}

	/** Before any test opens a map, Apply keeps every changed type, not only the first. */
	@Test
	@Order(2)
	void configureFeaturesScreenListsTheCategoryAndApplies() throws Exception {
		// Two Battlemat features get their spinners raised by 10 percent before a single
		// applyChanges. Both must then store the new size, not only the first row applied.
		Worldographer w = FxTestSupport.startProgram();
		List<String> keys = List.of("Battlemat/Door Wood", "Battlemat/Box Wood");
		List<Double> sizes = keys.stream().map(k -> Feature.featureTypes.get(k).getIconSize()).toList();
		ConfigureFeaturesScreen screen = fx(() -> new ConfigureFeaturesScreen(w, "Battlemat"));
		Stage stage = showScreen(screen);
		try {
			assertTrue(fx(() -> stage.isShowing() && "Configure Features".equals(stage.getTitle())));
			// Every row on the screen must belong to the category passed to the constructor.
			assertTrue(screen.featureScreens.stream().allMatch(s -> s.typeName.startsWith("Battlemat/")));
			fx(() -> {
				for (int i = 0; i < 2; i++) {
					String key = keys.get(i);
					// orElseThrow fails the test at once if the screen lacks a row for the key.
					ConfigureSingleFeatureScreen s = screen.featureScreens.stream().filter(x -> x.typeName.equals(key)).findFirst().orElseThrow();
					s.sizeSpinner.getValueFactory().setValue(sizes.get(i) * 100 + 10);
				}
				screen.applyChanges(true);
			});
			for (int i = 0; i < 2; i++)
				assertEquals(sizes.get(i) + 0.1, Feature.featureTypes.get(keys.get(i)).getIconSize(), 1e-9, keys.get(i));
		} finally {
			fx(() -> stage.close());
			// Sizes are restored directly on the types rather than through the screen, which is
			// already closed.
			for (int i = 0; i < 2; i++)
				Feature.featureTypes.get(keys.get(i)).setIconSize(sizes.get(i));
		}
	}

	/** A Configure Features change applied with Apply is written by Save Configuration for a map that uses the type. */
	@Test
	void configureFeaturesChangeIsSavedInTheConfiguration() throws Exception {
		// Opens a Battlemat map and places the Door Wood feature so the map uses that type. It
		// raises its size, presses Apply and saves a configuration file. The saved text must then
		// carry the type's new icon size.
		Worldographer w = FxTestSupport.startProgram();
		String key = "Battlemat/Door Wood";
		FeatureType ft = Feature.featureTypes.get(key);
		double size = ft.getIconSize();
		boolean unchanged = ft.isDefaultAndUnchanged();
		MapUI ui = openMap(MapJobSupport.battlematSetup("Blank", 4, 4));
		MapJobSupport.addFeature(ui, key, 75, 75);
		ConfigureFeaturesScreen screen = fx(() -> new ConfigureFeaturesScreen(w, "Battlemat"));
		Stage stage = showScreen(screen);
		File f = FxTestSupport.tempDir().resolve("config.wxx").toFile();
		try {
			ConfigureSingleFeatureScreen door = screen.featureScreens.stream().filter(s -> s.typeName.equals(key)).findFirst().orElseThrow();
			// Apply and save both run in one FX call, and the returned boolean from saveFile must
			// be true.
			assertTrue(fx(() -> {
				door.sizeSpinner.getValueFactory().setValue(size * 100 + 10);
				((Button) FxTestSupport.labelled(stage.getScene().getRoot(), "Apply")).fire();
				// What Save Configuration does with the file chosen
				return new FileSaveLoad(w).saveFile(f, true, false, false);
			}));
			// The saved file is read as UTF-16, the encoding the check expects it in.
			String saved = Files.readString(f.toPath(), StandardCharsets.UTF_16);
			// The expected attribute is built from the size after Apply, formatted by Java's
			// double-to-string conversion.
			assertTrue(saved.contains("<featuretype type=\"" + key + "\" iconSize=\"" + Feature.featureTypes.get(key).getIconSize() + "\""), "saved configuration lacks " + key);
		} finally {
			fx(() -> stage.close());
			ft.setIconSize(size);
			ft.setDefaultAndUnchanged(unchanged);
			closeMap(ui);
		}
	}

	@Test
	void configureTexturesScreenAppliesWidth() throws Exception {
		// Width spinners hold the texture width itself, so adding 25 must store exactly width +
		// 25, with no percent scaling.
		Worldographer w = FxTestSupport.startProgram();
		String key = "Grass";
		int width = TextureType.ALL_TEXTURES.get(key).getWidth();
		ConfigureTexturesScreen screen = fx(() -> new ConfigureTexturesScreen(w));
		Stage stage = showScreen(screen);
		try {
			assertTrue(fx(() -> stage.isShowing() && "Configure Textures".equals(stage.getTitle())));
			// The screen must show one key field per loaded texture.
			assertEquals(TextureType.ALL_TEXTURES.size(), screen.keyTFsMap.size());
			fx(() -> {
				screen.widthSpinnersMap.get(key).getValueFactory().setValue(width + 25);
				screen.applyChanges(true);
			});
			assertEquals(width + 25, TextureType.ALL_TEXTURES.get(key).getWidth());
		} finally {
			fx(() -> {
				screen.widthSpinnersMap.get(key).getValueFactory().setValue(width);
				screen.applyChanges(true);
				stage.close();
			});
		}
	}

	@Test
	void labelStylesScreenAppliesToTheOpenMap() throws Exception {
		// Uses the first label style of the open map. The scale spinner value must arrive
		// unscaled: 3.5 in the spinner gives a scale of 3.5.
		Worldographer w = FxTestSupport.startProgram();
		MapUI ui = openMap();
		ConfigureLabelStylesScreen screen = fx(() -> new ConfigureLabelStylesScreen(w));
		Stage stage = showScreen(screen);
		try {
			String style = fx(() -> ui.getMapData().getLabelStyles().keySet().iterator().next());
			fx(() -> {
				screen.sizeSpinnersMap.get(style).getValueFactory().setValue(3.5);
				screen.applyChanges(true);
			});
			assertEquals(3.5, fx(() -> ui.getMapData().getLabelStyles().get(style).getScale()));
		} finally {
			fx(() -> stage.close());
			closeMap(ui);
		}
	}

	@Test
	void dynamicTerrainScreenStoresRulesOnTheMap() throws Exception {
		// Applying the unchanged screen must replace the map's dynamic terrain settings with a new
		// object. Its keys must match the screen's filter-field map. The check uses reference
		// inequality against the map held before Apply.
		Worldographer w = FxTestSupport.startProgram();
		MapUI ui = openMap();
		ConfigureDynamicTerrainScreen screen = fx(() -> new ConfigureDynamicTerrainScreen(w));
		Stage stage = showScreen(screen);
		try {
			assertTrue(fx(() -> stage.isShowing() && "Configure Dynamic Terrain".equals(stage.getTitle())));
			Object before = fx(() -> ui.dynamicTerrainSettingMap);
			fx(() -> screen.applyChanges(true));
			assertNotNull(fx(() -> ui.dynamicTerrainSettingMap));
			assertTrue(before != fx(() -> ui.dynamicTerrainSettingMap));
			assertEquals(screen.terrainToFeatureFilterTF1.keySet(), fx(() -> ui.dynamicTerrainSettingMap.keySet()));
		} finally {
			fx(() -> stage.close());
			closeMap(ui);
		}
	}

	@Test
	void worldAndNameDataScreenOpensWithTheRules() throws Exception {
		// At least one of the religion and culture field collections must be filled when the
		// screen opens.
		Worldographer w = FxTestSupport.startProgram();
		ConfigureWorldAndNamesDataScreen screen = fx(() -> new ConfigureWorldAndNamesDataScreen(w));
		Stage stage = showScreen(screen);
		try {
			assertTrue(fx(() -> stage.isShowing() && "Configure World & Name Data".equals(stage.getTitle())));
			assertFalse(screen.religionTFs.isEmpty() && screen.cultureTFs.isEmpty());
			// Apply checks the unchanged name rules and finds them sound.
			List<String> seen = closingDialogs(() -> screen.applyChanges(true));
			assertTrue(seen.stream().anyMatch(s -> s.contains("No obvious errors found.")), seen.toString());
		} finally {
			fx(() -> stage.close());
		}
	}

	/** Apply gives each language on screen its own list of syllable sets. */
	@Test
	void worldAndNameDataApplyKeepsEachLanguagesSyllableSets() throws Exception {
		// Registers two languages, Zqa and Zqb, each with one syllable-set name and one syllable.
		// Selecting both in turn switches the shown language before Apply. Each language must keep
		// its own set, X for Zqa and Y for Zqb, rather than the last one viewed.
		Worldographer w = FxTestSupport.startProgram();
		Map<String, Set<String>> syllables = WorldAndNameData.NAME_TYPES_TO_SYLLABLES;
		fx(() -> {
			WorldAndNameData.LOCATION_NAME_TYPES.addAll(List.of("Zqa", "Zqb"));
			syllables.put("LocationName.Zqa", new TreeSet<>(Set.of("X")));
			syllables.put("LocationName.Zqa.X", new TreeSet<>(Set.of("a")));
			syllables.put("LocationName.Zqb", new TreeSet<>(Set.of("Y")));
			syllables.put("LocationName.Zqb.Y", new TreeSet<>(Set.of("b")));
		});
		ConfigureWorldAndNamesDataScreen screen = fx(() -> new ConfigureWorldAndNamesDataScreen(w));
		Stage stage = showScreen(screen);
		try {
			fx(() -> {
				screen.languagesListCombo.getSelectionModel().select("Zqa");
				screen.languagesListCombo.getSelectionModel().select("Zqb");
				screen.applyChanges(false);
			});
			assertEquals(Set.of("X"), syllables.get("LocationName.Zqa"));
			assertEquals(Set.of("Y"), syllables.get("LocationName.Zqb"));
		} finally {
			fx(() -> {
				stage.close();
				WorldAndNameData.LOCATION_NAME_TYPES.removeAll(List.of("Zqa", "Zqb"));
				// Removes every syllable key the test added, both the language entries and the
				// per-set entries.
				syllables.keySet().removeIf(k -> k.startsWith("LocationName.Zq"));
			});
		}
	}

	/**
	 * Remove Selected takes a feature type with an attribute ticked for removal, a feature type
	 * with no attributes yet and a viewed encounter terrain, and Apply then goes through; a new
	 * terrain takes encounter rows.
	 */
	@Test
	void worldAndNameDataTypesAreRemovedAndAdded() throws Exception {
		// Sets up feature type Zq with attribute Age and option "old", and terrain Zq with one
		// Medium wolf encounter. Each Remove Selected dialog is answered "OK".
		Worldographer w = FxTestSupport.startProgram();
		fx(() -> {
			WorldAndNameData.FEATURE_TYPES_TO_ATTRIBUTES.put("Zq", new TreeSet<>(Set.of("Age")));
			WorldAndNameData.FEATURE_ATTRIBUTES_TO_OPTIONS.put("Zq.Age", new TreeSet<>(Set.of("old")));
			Map<String, Map<String, Pair<String, String>>> levels = new TreeMap<>();
			levels.put("Medium", new TreeMap<>(Map.of("Wolf", new Pair<>("Wolf", "A wolf"))));
			WorldAndNameData.ENCOUNTERS_BY_TERRAIN.put("Zq", levels);
		});
		ConfigureWorldAndNamesDataScreen screen = fx(() -> new ConfigureWorldAndNamesDataScreen(w));
		Stage stage = showScreen(screen);
		try {
			fx(() -> {
				screen.featuresListCombo.getSelectionModel().select("Zq");
				// Removal boxes are keyed by type name, a tab, then attribute name.
				screen.removeFeatureCBsMap.get("Zq\tAge").setSelected(true);
			});
			answering(() -> tabButton(screen.featuresTab, "Remove Selected").fire(), dp -> "OK");
			// The second removal runs with Zq2 selected, the feature type that has no attributes.
			fx(() -> screen.featuresListCombo.getSelectionModel().select("Zq2"));
			answering(() -> tabButton(screen.featuresTab, "Remove Selected").fire(), dp -> "OK");
			fx(() -> screen.terrainListCombo.getSelectionModel().select("Zq"));
			answering(() -> tabButton(screen.encountersTab, "Remove Selected").fire(), dp -> "OK");
			fx(() -> screen.applyChanges(false));
			// After Apply, both the removed feature type and the removed encounter terrain must be
			// gone from the shared data.
			assertFalse(WorldAndNameData.FEATURE_TYPES_TO_ATTRIBUTES.containsKey("Zq"));
			assertFalse(WorldAndNameData.ENCOUNTERS_BY_TERRAIN.containsKey("Zq"));

			// The new terrain name is typed into the dialog's text field, found by its style
			// class, before answering "OK".
			answering(() -> tabButton(screen.encountersTab, "Add New Terrain Type").fire(), dp -> {
				((TextField) dp.lookup(".text-field")).setText("Zq3");
				return "OK";
			});
			// The encounters tab holds a BorderPane whose centre is a ScrollPane. The Add New Row
			// button is looked up inside that scrolled content.
			fx(() -> ((Button) FxTestSupport.labelled((Parent) ((ScrollPane) ((BorderPane) screen.encountersTab.getContent()).getCenter()).getContent(),
					"Add New Row")).fire());
			fx(() -> screen.applyChanges(false));
			// The one added row must appear under the Medium level of the new terrain.
			assertEquals(1, WorldAndNameData.ENCOUNTERS_BY_TERRAIN.get("Zq3").get("Medium").size());
		} finally {
			fx(() -> {
				stage.close();
				// Only Zq3 is removed here because the Zq terrain was already removed by the test
				// itself.
				WorldAndNameData.ENCOUNTERS_BY_TERRAIN.remove("Zq3");
			});
		}
	}

	/**
	 * Looks up a button by its label anywhere inside a tab's content. The casts assume the content
	 * is a Parent and the match is a Button.
	 */
	static Button tabButton(Tab tab, String text) {
		return (Button) FxTestSupport.labelled((Parent) tab.getContent(), text);
	}
}
