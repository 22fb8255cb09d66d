/*
 * Tests the settlement-data generator: parsing an XML settings file, merging a second file into
 * it, exporting and re-reading, and building names and notes from the loaded word lists and tabs.
 * CityDataGenerator.settlementData is static state shared by all tests, so load re-parses SETTINGS
 * with clearing before each test. parseSettings with clearPrior false adds to what is already
 * loaded. The shipped medieval data is used only when the loader returns a stream, and otherwise
 * those checks are skipped.
 */
package com.obvibex.ographer.generator.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvibex.ographer.io.LoadGeneratorData;
import com.obvibex.ographer.model.NoteTable;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CityDataGeneratorTest {

	/**
	 * One Inn building, one race with one culture, an Inn with a person tab and an item tab, and
	 * word lists that fill the MATERIAL and ANIMAL words in the inn name template. The XML entity
	 * &amp; is read back as a plain '&' in "Ale & Bread".
	 */
	private static final String SETTINGS = """
			<?xml version='1.0' encoding='utf-8'?>
			<datagen>
			<buildings>
			<building type="Inn" densepack="false" distance="2" isfarm="false" onroad="true" sv="300" placement="near"/></buildings>
			<races>
			<race name="Human" minAge="15" maxAge="80" chance="100"><culture name="Common" chance="100"/>
			</race>
			</races>
			<adventurer_backgrounds options="Soldier,Sage"/>
			<occupations options="Baker,Smith"/>
			<quirks options="Whistles"/>
			<remaining_buildings options="Structure/Medieval House A"/>
			<special_buildings options="Inn"/>
				<Inn_tabs>
					<Inn_tab name="Residents" type="person">
						<person type="Family" mingroups="1" maxgroups="2" minpergroup="3" maxpergroup="4" chanceadventurer="10" chancefemale="50" childrenMinAgePercent="33"/>
					</Inn_tab>
					<Inn_tab name="Menu" type="item">
						<item type="Ale &amp; Bread" min="1" max="3" unit="cp" availability="100" maxquantity="5"/>
					</Inn_tab>
				</Inn_tabs>
			<special_building_names options="Inn"/>
			<inn_names options="The MATERIAL ANIMAL"/>
			<wordlists options="MATERIAL,ANIMAL"/>
			<material_words options="Oak,Stone"/>
			<animal_words options="Boar"/>
			</datagen>
			""";

	private static void parse(String xml, boolean clearPrior) {
		// Bytes are encoded as UTF-8 to match the XML declaration in the settings text.
		CityDataGenerator.parseSettings(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), clearPrior);
	}

	@BeforeEach
	void load() {
		// Clearing drops anything a previous test added, such as the building put in by the
		// markup-character test.
		parse(SETTINGS, true);
	}

	@Test
	void parsesSettingsAndMerges() {
		SettlementData sd = CityDataGenerator.settlementData;
		assertEquals(300, sd.buildings.get("Inn").getPerPopulation());
		assertEquals("Common", sd.races.get("Human").languages.get(0).getName());
		SettlementData.SpecialBuildingItemTabInfo menu = (SettlementData.SpecialBuildingItemTabInfo) sd.specialBuildingTabInfo.get("Inn").get("Menu");
		assertEquals("cp", menu.getItems().get("Ale & Bread").getUnit());
		assertEquals(33, ((SettlementData.SpecialBuildingPersonTabInfo) sd.specialBuildingTabInfo.get("Inn").get("Residents")).getPeople().get("Family").getChildrenMinAgePercent());

		// Without clearing, a second file adds to the data already there.
		parse("<datagen><races><race name=\"Elf\" minAge=\"100\" maxAge=\"700\" chance=\"0\"/></races><occupations options=\"Baker,Fletcher\"/></datagen>", false);
		// Both races being present shows that the Human race survived the second parse and was not
		// replaced by it.
		assertTrue(sd.races.containsKey("Human") && sd.races.containsKey("Elf"));
		// Baker,Smith merged with Baker,Fletcher gives 3 occupations, not 4, so the repeated Baker
		// is counted once.
		assertEquals(3, sd.occupations.size());

		InputStream shipped = new LoadGeneratorData().getCityMedieval();
		if (shipped != null) {
			CityDataGenerator.parseSettings(shipped, true);
			assertFalse(sd.races.isEmpty());
			assertFalse(sd.buildings.isEmpty());
			assertFalse(sd.specialBuildingTabInfo.isEmpty());
		}
	}

	@Test
	void exportThenImportGivesSameData() {
		InputStream shipped = new LoadGeneratorData().getCityMedieval();
		if (shipped != null) {
			CityDataGenerator.parseSettings(shipped, true);
		}
		// Compares export strings, not objects, so the export must produce the same text, in the
		// same order, after a re-parse.
		String export = CityDataGenerator.settlementData.createExportString();
		parse(export, true);
		assertEquals(export, CityDataGenerator.settlementData.createExportString());
	}

	/** A building whose name holds '&' and '"' is exported to a file that reads back with that name. */
	@Test
	void exportedBuildingNameWithMarkupCharactersReadsBack() {
		// '&' and '"' must be escaped in the exported attribute, or the re-parse below would fail
		// or read a different name.
		String name = "Smith & \"Sons\"";
		// The 100 passed here is the value getPerPopulation must return after the export and
		// re-import.
		CityDataGenerator.settlementData.buildings.put(name, new SettlementData.Building(name, 100, true, false, "near", 1, false));
		parse(CityDataGenerator.settlementData.createExportString(), true);
		assertEquals(100, CityDataGenerator.settlementData.buildings.get(name).getPerPopulation());
	}

	@Test
	void nameReplacesCapitalWords() {
		String name = CityDataGenerator.getName("Structure/Medieval Inn A");
		// MATERIAL is replaced by Oak or Stone and ANIMAL by Boar. The type name after the slash
		// is added in parentheses.
		assertTrue(name.matches("The (Oak|Stone) Boar \\(Medieval Inn A\\)"), name);
	}

	@Test
	void noteHasPeopleTable() {
		Map<String, Object> note = CityDataGenerator.getNoteData("Structure/Medieval Inn A");
		NoteTable residents = (NoteTable) note.get("Residents");
		// With at least one group of at least three people (mingroups 1, minpergroup 3), the
		// residents table must have three or more rows.
		assertTrue(residents.getData().size() >= 3);
		assertFalse(residents.getHeadings().getH().isEmpty());
		NoteTable menu = (NoteTable) note.get("Menu");
		assertEquals("Ale & Bread", menu.getData().get(0).getA());
		// The item tab's table has no headings, and column A of its first row holds the item name.
		assertTrue(menu.getHeadings().getH().isEmpty());
	}
}
