/*
 * Edits the settlement data held in the static CityDataGenerator.settlementData through four tabs:
 * building placement, per-building item and person tables, races, and comma-separated lists. Each
 * builder method reads settlementData, creates one widget per value and files it in a string-keyed
 * map under the name the row had when it was built. applyChanges walks those maps, treats a key
 * whose text field now differs as a rename, and writes new objects or setter calls back into
 * settlementData. It then rebuilds the placement, races and building-detail tabs so the maps hold
 * the new names. Loading a named preset or a file through Load Configuration replaces the data via
 * CityDataGenerator.parseSettings and closes the screen, so it must be reopened to show the new
 * values.
 */
package com.obvibex.ographer.ui.configure;

import com.obvibex.ographer.generator.city.CityDataGenerator;
import com.obvibex.ographer.generator.city.SettlementData;
import com.obvibex.ographer.io.FileSaveLoad;
import com.obvibex.ographer.io.LoadGeneratorData;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.dialog.StandardDialog;
import com.obvibex.ographer.ui.widget.FocusSpinner;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;

/**
 * Plugs into ConfigureScreen by overriding setValues, createBottomBar, applyChanges and
 * createGrid, and uses the inherited worldographer and primaryStage to own its dialogs and to
 * close itself after a load.
 */
public class ConfigureCityDataScreen extends ConfigureScreen {

	/**
	 * Held so that applyChanges and the Add Table and Add Row handlers can swap in freshly built
	 * content. The Other Info tab is not kept, because its text fields are fields of the class and
	 * keep their values without a rebuild.
	 */
	Tab buildingDescsTab, buildingPlacementTab, racesTab;
	/**
	 * One combo instance serves every rebuild of the Building Details tab. createBuildingsGrid
	 * empties and refills its items and replaces its action handler, and applyChanges reads its
	 * selection to reopen the same building after applying.
	 */
	final ComboBox<String> buildingscombo = new ComboBox<>();

	/**
	 * All race maps are keyed by the race name the row was built with. applyChanges iterates
	 * raceKeyTFsMap only, and treats a text field whose text differs from its key as a rename.
	 */
	final Map<String,TextField> raceKeyTFsMap = new HashMap<>();
	final Map<String,Spinner<Integer>> raceMinAgesSpinnersMap = new HashMap<>();
	final Map<String,Spinner<Integer>> raceMaxAgesSpinnersMap = new HashMap<>();
	final Map<String,Spinner<Integer>> raceChanceSpinnersMap = new HashMap<>();
	final Map<String,TextField> raceLangSourcesTFMap = new HashMap<>();
	final Map<String,CheckBox> removeRaceCBsMap = new HashMap<>();


	/**
	 * Item row widgets are keyed by building type, table title and item type joined by tab
	 * characters, for example 'Inn', 'Drinks' and 'Ale'. removeBuildingItemCBsMap also holds the
	 * table-level Remove Table boxes under the two-part key of building and title. These maps are
	 * never cleared, so entries from earlier rebuilds stay in them.
	 */
	final Map<String,TextField> buildingItemTypeTFs = new HashMap<>();
	final Map<String,Spinner<Integer>> buildingItemMinSpinners = new HashMap<>();
	final Map<String,Spinner<Integer>> buildingItemMaxSpinners = new HashMap<>();
	final Map<String,TextField> buildingItemUnitTFs = new HashMap<>();
	final Map<String,Spinner<Integer>> buildingItemAvailSpinners = new HashMap<>();
	final Map<String,Spinner<Integer>> buildingItemMaxQuantSpinners = new HashMap<>();
	final Map<String,CheckBox> removeBuildingItemCBsMap = new HashMap<>();

	/**
	 * Table title fields are keyed by building type and the title at build time, joined by a tab.
	 * applyChanges compares each field's text with the second key part to rename the table.
	 */
	final Map<String,TextField> buildingTableTFsMap = new HashMap<>();

	/**
	 * Person rows use the same three-part tab-joined keys as item rows. removeBuildingPersonCBsMap
	 * likewise mixes row keys with two-part Remove Table keys.
	 */
	final Map<String,TextField> buildingPersonTypeTFs = new HashMap<>();
	final Map<String,Spinner<Integer>> buildingPersonMinGroupsSpinners = new HashMap<>();
	final Map<String,Spinner<Integer>> buildingPersonMaxGroupsSpinners = new HashMap<>();
	final Map<String,Spinner<Integer>> buildingPersonMinPerGroupSpinners = new HashMap<>();
	final Map<String,Spinner<Integer>> buildingPersonMaxPerGroupSpinners = new HashMap<>();
	final Map<String,Spinner<Integer>> buildingPersonChanceAdvSpinners = new HashMap<>();
	final Map<String,Spinner<Integer>> buildingPersonChanceFemaleSpinners = new HashMap<>();
	final Map<String,Spinner<Integer>> buildingPersonChanceMinChildAgeSpinners = new HashMap<>();
	final Map<String,CheckBox> removeBuildingPersonCBsMap = new HashMap<>();

	/**
	 * Placement row widgets are keyed by the building key the row was built with. Rows added with
	 * Add Row get 'tempfeature###' plus a random number as key, and that is also their initial
	 * text. applyChanges iterates keyTFsMap only, so once keyTFsMap is cleared, stale entries in
	 * the sibling maps are never read.
	 */
	final Map<String,TextField> keyTFsMap = new HashMap<>();
	final Map<String,Spinner<Integer>> perPopulationSpinnersMap = new HashMap<>();
	final Map<String,CheckBox> onRoadCBsMap = new HashMap<>();
	final Map<String,CheckBox> farmCBsMap = new HashMap<>();
	final Map<String,ComboBox<String>> placementCombosMap = new HashMap<>();
	final Map<String,Spinner<Integer>> distanceSpinnersMap = new HashMap<>();
	final Map<String,CheckBox> denseCBsMap = new HashMap<>();
	final Map<String,CheckBox> removePlacementCBsMap = new HashMap<>();

	/**
	 * Word-list fields are keyed by list name. Building-name fields are keyed by the
	 * settlementData key, whose underscores are shown as spaces in the labels.
	 */
	final Map<String,TextField> wordlistTFsMap = new HashMap<>();
	final Map<String,TextField> buildingNameTFsMap = new HashMap<>();

	/**
	 * These four fields are created once and reused, so createOtherGrid only resets their text;
	 * applyChanges splits each one on commas.
	 */
	final TextField advBgTF = new TextField();
	final TextField occupationsTF = new TextField();
	final TextField quirksTF = new TextField();
	final TextField remainingBuildingsTF = new TextField();

	/**
	 * Its state is passed as the second argument of each parseSettings call made from the bottom
	 * bar.
	 */
	final CheckBox clearPriorDataCheckBox = new CheckBox("Clear Prior Data     ");

	/**
	 * Next free grid row for the Add Row handlers, so that new rows are appended after the last
	 * row built.
	 */
	int numRaceRows, numBuildingRows, numBuildingPlacementRows, numBuildingNamingRows;

	/**
	 * An empty race map is taken as settlement data that has not been loaded yet. In that case the
	 * medieval preset is parsed with clearing turned off.
	 */
	public ConfigureCityDataScreen(Worldographer worldographer) {
		super(worldographer,1060,400);

		if(CityDataGenerator.settlementData.getRaces().size() == 0) { //default in case it isn't set up yet
			LoadGeneratorData lgd = new LoadGeneratorData();
			InputStream is = lgd.getCityMedieval();
			CityDataGenerator.parseSettings(is,false);
		}

	}

	@Override
	public void setValues() {
		title = "Configure Settlement Data";
		configureLabel = "";
		configureTitle = "Configure Settlement Data Instructions";
		configureHeader = "Configure Settlement Data Instructions";
		configureScreenHelpText = """
			<p>These tabs control how settlements (cities & villages) are created.</p>
			<p>Note: You must click 'apply' for the changes to take effect.</p>
			<p>'Save Configuration' performs an 'apply' before saving.</p>

			<h3>Building Placement Tab</h3>
			<ul>
			<li>Key: Building name.  Uses a partial match to determine which buildings this row of settings will
			apply to.  So a 'Dwarven Inn' will use this row's data if the key is 'Inn' and there is no 'Dwarven Inn'
			also defined.</li>
			<li>#/Population: One of these buildings will be placed for every X people in the city/village. So a
			value of 500 and a city population of 5000 will result in 10 of these on the map.</li>
			<li>On Road: Should this building type be placed on a road?</li>
			<li>Is Farm: Some city generation algoritms in the future may use this.  Not used now.</li>
			<li>Placement: Should the building be placed near the city center, far away, or it doesn't matter?</li>
			<li>Distance: If placement is near or far, what is the dividing point (number of hexes).</li>
			<li>Dense?: Some city generation algoritms in the future may use this.  Not used now.</li>
			</ul>
			<h3>Building Descriptions Tab</h3>
			<p>Buildings can have data generated about them.  Select a building type from the drop-down
			and its current values will be displayed. Remove Selected will remove the data setup for the currently
			chosen building type. Clone Selected duplicates the currently selected building type as a new building
			type; it will prompt you for a name of the new building type. Add New prompts you for a new building
			type which initially has no data. A building can have several tables.  To add one, click the Add Table
			button. It will ask if the table is of items or people, then add it to the list of tables with a temporary
			 name. Change the table name/title by changing the value in the Title textbox.  Add a row by clicking the
			 Add Row button to the right side. Delete the entire table by clicking the Remove Table checkbox and
			 clicking Apply.<p>A person table has the following columns:<ul>
			<li>Group type: This is the column under the Person Table Title.  It allows you to specific
			this row generates a number of people of a type (cooks, waiters, barbers, whatever).</li><li>Min Groups:
			Minimum number of groups of this type of people.</li><li>Max Groups: Maximum number of groups of this
			type of people.</li><li>Min/Group: Minimum number of people in each group.</li><li>Max/group: Maximum
			number of people in each group.</li><li>%Adv.: Percent chance each member is an adventurer.</li><li>%Female:
			Percent chance each memeber is female.</li><li>Remove Row: Check this box to remove the row, and click
			Apply below.</li>
			</ul><p>An item table has the following columns:<ul><li>Item name: this is the first column
			under the Item Table Title. The item name should go in the textfield.<li><li>Min Price: Minimum price of
			the item.</li><li>Max Price: Maximum price of the item.</li><li>Unit: Enter the unit for the item prices.
			(gp, dollars, credits, etc.)</li><li>Available %: The chance that a store will have any in stock.</li>
			<li>Max Avail.: If a store has some in stock, the number will be between 1 and this number.</li><li>Remove
			Row: Check this box to remove the row, and click Apply below.</li>
			</ul>
			<h3>Races Tab</h3>
			<p>Use this table to enter the races found on your world.<ul><li>Name: name of the race.</li><li>Min
			Age: minimum age of an adult.</li><li>Max Age: maximum age or a member of the race.</li><li>Chance:
			All the values in this column should total 100. The number is the percent chance any person is a member of
			that race.</li><li>Language Sources: Comma separated list of the languages the race speaks and the percent
			chance of each.  The percentages for the race's languages should equal 100.</li><li>Remove: Check this
			box to remove the row, and click Apply below.</li></ul><h3>Other Info Tab</h3><p>Used to generate values
			and other miscellaneous data/settlement generation tasks:<ul><li>Adv. Background: Possible adventure
			backgrounds, comma separated.</li>
			<li>Occupation: Possible occupations, comma separated.</li>
			<li>Quirks: Possible quirks, comma separated.</li>
			<li>Remaining Buildings: Which buildings are used to fill out the settlement, comma separated. These
			will likely be the most common buildings on the map.</li>
			<li>Building Name Word Lists: Used with the Building Naming section (see below) these lists give
			possible values to substitute into possible building names.</li>
			<li>Building Naming: Templates for building names by building type. Any all-caps word is checked for
			a substitution word. Ex: If a value for shop is 'The MATERIAL Coin' and the MATERIAL word list is
			'Ivory, Ebony, Stone, Wooden, ...' then a shop name may be 'The Wooden Coin'.</li>
			</ul><h3>Load/Save/Close/Apply</h3><ul><li>Load Configuration: Load saved settlement configuration
			data.</li><li>Save Configuration: Save the current settlement configuration data. Implicitly calls
			'Apply' in case there are unsaved changes.</li><li>Close: Closes the dialog without saving.</li>
			<li>Apply: Stores the configuration changes for use until Worldographer restarts.</li></ul>""";
	}

	@Override
	protected HBox createBottomBar() {
		HBox bottombar = super.createBottomBar();

		bottombar.setPadding(new Insets(3,3,3,3));
		bottombar.getChildren().add(0,clearPriorDataCheckBox);

		Label loadLabel = new Label("Load Preset:");

		bottombar.setAlignment(Pos.CENTER);
		bottombar.getChildren().add(1,loadLabel);

		String[] presets = {"Medieval", "Modern", "Post-Apocalypse", "Futuristic Clean", "Futuristic Gritty", "Futuristic Retro", "Western"};

		ObservableList<String> presetList = FXCollections.observableArrayList(presets);

		ComboBox<String> presetCombo = new ComboBox<>(presetList);
		presetCombo.setMaxWidth(200);
		bottombar.getChildren().add(2,presetCombo);

		// Each named preset goes through loadCityDataAndShowDialog. Any other selection is opened
		// as a file path and parsed without closing the screen or confirming, and errors are shown
		// in an exception dialog.
		presetCombo.setOnAction((ActionEvent event) -> {
			String chosen = presetCombo.getSelectionModel().getSelectedItem();
			LoadGeneratorData lgd = new LoadGeneratorData();
			if(chosen.equals("Medieval")) {
				loadCityDataAndShowDialog(lgd.getCityMedieval());
			} else if(chosen.equals("Modern")) {
				loadCityDataAndShowDialog(lgd.getCityModern());
			} else if(chosen.equals("Post-Apocalypse")) {
				loadCityDataAndShowDialog(lgd.getCityPostApocalypse());
			} else if(chosen.equals("Futuristic Clean")) {
				loadCityDataAndShowDialog(lgd.getCitySFClean());
			} else if(chosen.equals("Futuristic Gritty")) {
				loadCityDataAndShowDialog(lgd.getCitySFGritty());
			} else if(chosen.equals("Futuristic Retro")) {
				loadCityDataAndShowDialog(lgd.getCitySFRetro());
			} else if(chosen.equals("Western")) {
				loadCityDataAndShowDialog(lgd.getCityWestern());
			} else {
				File f = new File(chosen);
				try {
					FileInputStream fis = new FileInputStream(f);
					CityDataGenerator.parseSettings(fis,clearPriorDataCheckBox.isSelected());
				} catch(Exception e) {
					StandardDialog.showException(worldographer.getPrimaryStage(), "Error", "Error", "There was an error while loading your file.", "The stacktrace was:", e);
				}
			}
		});


		Button loadButton = new Button("Load Configuration");

		// Asks for an XML file, starting in the last-used directory when one is recorded;
		// cancelling yields null and nothing happens. After a successful parse the directory is
		// remembered and the screen closes, because its widgets still show the old data. Any
		// exception from opening or parsing is reported instead, and the screen stays open.
		loadButton.setOnAction((ActionEvent event) -> {
			FileChooser fc = new FileChooser();

			FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(" XML (*.xml)", "*.xml");
			fc.getExtensionFilters().add(extFilter);

			File d = FileSaveLoad.getLastUsedDir();
			if (d != null) {
				fc.setInitialDirectory(d);
			}

			File f = fc.showOpenDialog(null);

			if (f != null) {
				try {
					FileInputStream fis = new FileInputStream(f);
					CityDataGenerator.parseSettings(fis,clearPriorDataCheckBox.isSelected());
					FileSaveLoad.updateLastUsedDir(f.getParentFile());

					primaryStage.close();
					StandardDialog.showDialog(worldographer.getPrimaryStage(), "Configuration Loaded",
							"Settlement Configuration Loaded", "Reopen the settlement configuration to see the changes",
							null, null);
				} catch(Exception e) {
					StandardDialog.showException(worldographer.getPrimaryStage(), "Error", "Error", "There was an error while loading your file.", "The stacktrace was:", e);
				}
			}
		});

		bottombar.getChildren().add(3,loadButton);


		Button saveButton = new Button("Save Configuration");

		// Applies the widget values before exporting, so the file holds what the screen shows.
		// applyChanges shows its own result dialog first, and the data stays applied even if the
		// chooser is then cancelled.
		saveButton.setOnAction((ActionEvent event) -> {

			applyChanges(true);

			FileChooser fc = new FileChooser();

			FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(" XML (*.xml)", "*.xml");
			fc.getExtensionFilters().add(extFilter);

			File d = FileSaveLoad.getLastUsedDir();
			if (d != null) {
				fc.setInitialDirectory(d);
			}

			//Show save dialog
			File f = fc.showSaveDialog(null);

			if (f != null) {
				try {
					// The export string is built before the file is opened, so an exception here
					// leaves an existing file at that path untouched.
					String exportconfig = CityDataGenerator.settlementData.createExportString();

					FileOutputStream fos = new FileOutputStream(f);
					OutputStreamWriter w = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
					// The declaration names utf-8, which matches the charset given to the writer
					// above.
					w.write("<?xml version='1.0' encoding='utf-8'?>\n");
					w.write(exportconfig);
					w.flush();
					w.close();
					// The directory is recorded only after the write and close have succeeded.
					FileSaveLoad.updateLastUsedDir(f.getParentFile());


					StandardDialog.showDialog(worldographer.getPrimaryStage(), "Configuration Saved",
							"Settlement Configuration Saved", "The settlement configuration was successfully saved.",
							null, null);
				}  catch(Exception e) {
					StandardDialog.showException(worldographer.getPrimaryStage(), "Error", "Error", "There was an error while saving your file.", "The stacktrace was:", e);
				}
			}
		});

		bottombar.getChildren().add(4,saveButton);

		return bottombar;
	}

	/**
	 * Shared by the named presets. It parses the stream, honouring Clear Prior Data, and then
	 * closes this screen, since its widgets were built from the previous data.
	 */
	private void loadCityDataAndShowDialog(InputStream is) {
		CityDataGenerator.parseSettings(is,clearPriorDataCheckBox.isSelected());

		primaryStage.close();
		StandardDialog.showDialog(worldographer.getPrimaryStage(), "Configuration Loaded",
				"Settlement Configuration Loaded", "Reopen the settlement configuration to see the changes.",
				null, null);
	}

	@Override
	protected void applyChanges(boolean userinitiated) {

		// Each comma list is cleared and refilled from its field. split keeps spaces and interior
		// empty entries but drops trailing ones: 'Sage, Smith,' gives 'Sage' and ' Smith', and an
		// empty field gives one empty string.
		CityDataGenerator.settlementData.adventurerBackgrounds.clear();
		String[] abs = advBgTF.getText().split(",");
		for(String ab : abs) {
			CityDataGenerator.settlementData.adventurerBackgrounds.add(ab);
		}

		CityDataGenerator.settlementData.occupations.clear();
		String[] ocs = occupationsTF.getText().split(",");
		for(String oc : ocs) {
			CityDataGenerator.settlementData.occupations.add(oc);
		}

		CityDataGenerator.settlementData.quirks.clear();
		String[] qus = quirksTF.getText().split(",");
		for(String qu : qus) {
			CityDataGenerator.settlementData.quirks.add(qu);
		}

		CityDataGenerator.settlementData.remainingBuildings.clear();
		String[] rbs = remainingBuildingsTF.getText().split(",");
		for(String rb : rbs) {
			CityDataGenerator.settlementData.remainingBuildings.add(rb);
		}

		// Only lists that have a field are replaced; lists in settlementData without one keep
		// their values. Arrays.asList gives a fixed-size list backed by the split array.
		for(String key : wordlistTFsMap.keySet()) {
			CityDataGenerator.settlementData.wordLists.put(key, Arrays.asList(wordlistTFsMap.get(key).getText().split(",")));
		}

		// A placement row whose text differs from its key is a rename. The old entry is dropped
		// and a new Building is stored under the text: key 'Inn' with text 'Tavern' removes 'Inn'
		// and puts 'Tavern'. For rows added with Add Row the removal finds nothing. If two rows
		// have the same text, both write the same entry and the last one visited wins, in HashMap
		// iteration order.
		for(String key : keyTFsMap.keySet()) {
			String newkey = keyTFsMap.get(key).getText();

			if(!Objects.equals(newkey, key)) {
				CityDataGenerator.settlementData.buildings.remove(key);
			}

			// A checked Remove drops the old key. After a rename that key is already gone, and the
			// new name is not added.
			if(!removePlacementCBsMap.get(key).isSelected()) {
				// A fresh Building replaces any stored one, so every field comes from the row's
				// widgets.
				SettlementData.Building building = new SettlementData.Building(newkey,
						perPopulationSpinnersMap.get(key).getValue(), onRoadCBsMap.get(key).isSelected(),
						farmCBsMap.get(key).isSelected(), placementCombosMap.get(key).getValue(),
						distanceSpinnersMap.get(key).getValue(), denseCBsMap.get(key).isSelected());
				CityDataGenerator.settlementData.buildings.put(newkey, building);
			} else {
				CityDataGenerator.settlementData.buildings.remove(key);
			}
		}

		for(String key : buildingNameTFsMap.keySet()) {
			CityDataGenerator.settlementData.specialBuildingNames.put(key, Arrays.asList(buildingNameTFsMap.get(key).getText().split(",")));
		}

		// Warnings gathered across races and languages. They are shown at the end, but the data is
		// written either way.
		StringBuilder errorstring = new StringBuilder();

		// Sum of the Chance column over rows not marked Remove, checked against 100 after the
		// loop. Races with a chance of 0 add nothing but are still stored.
		int racepercentage = 0;
		for(String key : raceKeyTFsMap.keySet()) {
			String newkey = raceKeyTFsMap.get(key).getText();

			if(!Objects.equals(newkey, key)) {
				CityDataGenerator.settlementData.races.remove(key);
			}

			if(!removeRaceCBsMap.get(key).isSelected()) {
				racepercentage += raceChanceSpinnersMap.get(key).getValue();
				// The new Race takes its name from the field text, so it matches newkey. Its
				// language list is filled only from the language field below, and putting it
				// replaces whatever the stored race had.
				SettlementData.Race race = new SettlementData.Race(raceKeyTFsMap.get(key).getText(),
						raceMinAgesSpinnersMap.get(key).getValue(), raceMaxAgesSpinnersMap.get(key).getValue(),
						raceChanceSpinnersMap.get(key).getValue());
				String[] langs = raceLangSourcesTFMap.get(key).getText().split(",");
				double percenttotal = 0;
				// Language text alternates name,percent. Pairs are read two at a time, so a
				// trailing name with no percent is ignored. For example, "Common,70,Elvish,30,Orc"
				// yields two languages totalling 100. A pair with a non-numeric percent is skipped
				// and reported in the warnings.
				for(int i = 0; i < langs.length - 1; i += 2) {
					int percent;
					try {
						percent = Integer.parseInt(langs[i + 1].trim());
					} catch(NumberFormatException e) {
						if(errorstring.length() != 0) {
							errorstring.append("\n");
						}
						errorstring.append(key).append("'s language percentage for ").append(langs[i].trim()).append(" is not a number.");
						continue;
					}
					percenttotal += percent;
					SettlementData.Language lang = new SettlementData.Language(langs[i].trim(), percent);
					race.languages.add(lang);
				}
				// The percents are integers, so this comparison is exact. A race whose language
				// field is empty splits into one empty string, runs the pair loop zero times and
				// totals 0, so it always gets this warning. 'Common,60,Elvish,30' totals 90 and
				// also warns.
				if(percenttotal != 100) {
					if(errorstring.toString().equals("")) {
						errorstring = new StringBuilder(key + "'s language percentages don't add up to 100.");
					} else {
						errorstring.append("\n").append(key).append("'s language percentages don't add up to 100.");
					}
				}
				// Stored under the field text, so a renamed race ends up under its new name only.
				CityDataGenerator.settlementData.races.put(newkey, race);
			} else {
				CityDataGenerator.settlementData.races.remove(key);
			}

		}
		// The overall race-total warning is placed first, inserted ahead of any per-race messages
		// already collected.
		if(racepercentage != 100) {
			if(errorstring.toString().equals("")) {
				errorstring = new StringBuilder("The overall race percentages don't add up to 100.");
			} else {
				errorstring.insert(0,"The overall race percentages don't add up to 100.\n");
			}
		}


		//remove things that have been removed or names changed
		Map<String,String> changedtabnames = new HashMap<>();
		// changedtabnames maps each old table title to its new one, so the row loops below can
		// find a renamed table; it is keyed by title alone, not by building. Tables are handled
		// before rows because row keys still carry the old title. A row keyed 'Inn', 'Drinks',
		// 'Ale' whose table became 'Bar' is looked up under 'Bar'.
		for(String key : buildingTableTFsMap.keySet()) {
			// The -1 limit keeps trailing empty parts, so a table with an empty title still yields
			// two parts.
			String[] keyparts = key.split("\t",-1);
			String buildingkey = keyparts[0];
			String tabkey = keyparts[1];

			// Keys left from earlier rebuilds can name a building since removed with Remove
			// Selected; those keys are skipped.
			if(CityDataGenerator.settlementData.specialBuildingTabInfo.get(buildingkey) == null) {
				continue;
			}

			// Only one of the two checkbox maps holds a given table-level key, depending on
			// whether the table lists items or people, so both maps are checked for null.
			if(removeBuildingItemCBsMap.get(key) != null && removeBuildingItemCBsMap.get(key).isSelected()) {
				CityDataGenerator.settlementData.specialBuildingTabInfo.get(buildingkey).remove(tabkey);
			} else if(removeBuildingPersonCBsMap.get(key) != null && removeBuildingPersonCBsMap.get(key).isSelected()) {
				CityDataGenerator.settlementData.specialBuildingTabInfo.get(buildingkey).remove(tabkey);
			}  else {
				// A rename moves the same table object to the new key and sets its name. Nothing
				// happens when no table is stored under the old title.
				String newtabkey = buildingTableTFsMap.get(key).getText();
				if(!Objects.equals(tabkey, newtabkey)) {
					Map<String, SettlementData.SpecialBuildingTabInfo> tabinfos = CityDataGenerator.settlementData.specialBuildingTabInfo.get(buildingkey);
					SettlementData.SpecialBuildingTabInfo tabinfo = tabinfos.get(tabkey);
					if(tabinfo != null) {
						tabinfos.remove(tabkey);
						tabinfo.setName(newtabkey);
						tabinfos.put(newtabkey, tabinfo);

						changedtabnames.put(tabkey, newtabkey);
					}
				}
			}
		}

		// Person rows are matched by type, through a linear search of the table's values, not by
		// map key. A person's map key can lag behind its type after an earlier rename. The table
		// is looked up under its new title when this pass renamed it; a table removed above yields
		// null, and the row is skipped.
		for(String key : buildingPersonTypeTFs.keySet()) {
			String[] keyparts = key.split("\t",-1);
			String buildingkey = keyparts[0];
			String tabkey = keyparts[1];
			String changedtabkey = changedtabnames.get(tabkey);
			if(changedtabkey != null) {
				tabkey = changedtabkey;
			}
			String personkey = keyparts[2];
			String newkey = buildingPersonTypeTFs.get(key).getText();

			Map<String, SettlementData.SpecialBuildingTabInfo> tabinfos = CityDataGenerator.settlementData.specialBuildingTabInfo.get(buildingkey);
			if(tabinfos != null) {
				// The cast relies on keys in the person maps, which are only filled while building
				// person tables.
				SettlementData.SpecialBuildingPersonTabInfo tabinfo = (SettlementData.SpecialBuildingPersonTabInfo)tabinfos.get(tabkey);
				SettlementData.Person person = null;
				if(tabinfo != null && tabinfo.getPeople() != null) {
					for(SettlementData.Person it : tabinfo.getPeople().values()) {
						if(it.getType().equals(personkey)) {
							person = it;
							break;
						}
					}
					// Updates the existing Person in place, including its type; its key in the
					// table's map stays as it was.
					if(person != null) {
						person.setType(newkey);
						person.setMingroups(buildingPersonMinGroupsSpinners.get(key).getValue());
						person.setMaxgroups(buildingPersonMaxGroupsSpinners.get(key).getValue());
						person.setMinpergroup(buildingPersonMinPerGroupSpinners.get(key).getValue());
						person.setMaxpergroup(buildingPersonMaxPerGroupSpinners.get(key).getValue());
						person.setChanceadventurer(buildingPersonChanceAdvSpinners.get(key).getValue());
						person.setChancefemale(buildingPersonChanceFemaleSpinners.get(key).getValue());
						person.setChildrenMinAgePercent(buildingPersonChanceMinChildAgeSpinners.get(key).getValue());
					}
					if(removeBuildingPersonCBsMap.get(key).isSelected() && person != null) {
						// Removal goes through the values view, so the row is found by its object
						// even when its map key still holds an earlier type.
						tabinfo.getPeople().values().remove(person);
					}
				}
			}
		}

		// Item rows follow the same steps as person rows: lookup under a renamed title, search by
		// type, update in place, and removal of the object through the values view.
		for(String key : buildingItemTypeTFs.keySet()) {
			String[] keyparts = key.split("\t",-1);
			String buildingkey = keyparts[0];
			String tabkey = keyparts[1];
			String changedtabkey = changedtabnames.get(tabkey);
			if(changedtabkey != null) {
				tabkey = changedtabkey;
			}
			String itemkey = keyparts[2];
			String newkey = buildingItemTypeTFs.get(key).getText();

			Map<String, SettlementData.SpecialBuildingTabInfo> tabinfos = CityDataGenerator.settlementData.specialBuildingTabInfo.get(buildingkey);
			if(tabinfos != null) {
				SettlementData.SpecialBuildingItemTabInfo tabinfo = (SettlementData.SpecialBuildingItemTabInfo)tabinfos.get(tabkey);
				SettlementData.Item item = null;
				if(tabinfo != null && tabinfo.getItems() != null) {
					for(SettlementData.Item it : tabinfo.getItems().values()) {
						if(it.getType().equals(itemkey)) {
							item = it;
							break;
						}
					}
					if(item != null) {
						// The new type is what the next rebuild shows and keys the row widgets by,
						// while the item's map key does not change.
						item.setType(newkey);
						item.setMin(buildingItemMinSpinners.get(key).getValue());
						item.setMax(buildingItemMaxSpinners.get(key).getValue());
						item.setAvailability(buildingItemAvailSpinners.get(key).getValue());
						item.setMaxquantity(buildingItemMaxQuantSpinners.get(key).getValue());
						item.setUnit(buildingItemUnitTFs.get(key).getText());
					}
					if(removeBuildingItemCBsMap.get(key).isSelected() && item != null) {
						tabinfo.getItems().values().remove(item);
					}
				}
			}
		}


		// All three editable tabs are rebuilt from settlementData after applying, so every widget
		// map is refilled with keys that match the stored names. Stale keys from before a rename
		// stay in the building maps, because those are never cleared; the placement and race key
		// maps are cleared so old keys are not applied again.
		String building = buildingscombo.getSelectionModel().getSelectedItem();
		// Building Details reopens on the building selected before applying, with the scroll reset
		// to the top. The Add Table and Add Row handlers then rebuild once more with their saved
		// scroll position.
		buildingDescsTab.setContent(createBuildingsGrid(building, 0));
		// Cleared before the rebuild, so that the next apply iterates only the freshly built rows.
		// The building-detail maps are not cleared here.
		keyTFsMap.clear();
		raceKeyTFsMap.clear();
		buildingPlacementTab.setContent(createBuildingPlacementGrid());
		racesTab.setContent(createRacesGrid());
		// One of these two dialogs is shown on every call, including the calls made automatically
		// before Add Table and Add Row.
		if(!errorstring.toString().equals("")) {
			StandardDialog.showDialog(worldographer.getPrimaryStage(), "Settlement Data Warnings",
					"Settlement Data Warnings", "There were errors with the settlement data. The data was saved, but the results may not be as expected.",
					errorstring.toString(), "Details:");
		} else {
			StandardDialog.showDialog(worldographer.getPrimaryStage(), "Settlement Data Applied", "Settlement Data Applied", "Your changes have been successfully applied.\nGenerating data will use the new information.", null, "");
		}
	}

	@Override
	protected Node createGrid() {
		final TabPane tabPane = new TabPane();

		buildingPlacementTab = new Tab("Building Placement",createBuildingPlacementGrid());
		tabPane.getTabs().add(buildingPlacementTab);

		buildingDescsTab = new Tab("Building Details",createBuildingsGrid(null, 0));
		tabPane.getTabs().add(buildingDescsTab);

		racesTab = new Tab("Races",createRacesGrid());
		tabPane.getTabs().add(racesTab);

		Tab othertab = new Tab("Other Info",createOtherGrid());
		tabPane.getTabs().add(othertab);

		return tabPane;
	}

	/**
	 * The header labels sit in their own grid above the scroll pane so they stay visible, and
	 * their fixed widths match the widths given to each row's widgets. Rows are built in sorted
	 * key order, for example 'Inn' before 'Temple'.
	 */
	protected Node createBuildingPlacementGrid() {
		GridPane gp1 = new GridPane();
		gp1.setHgap(3);
		gp1.setVgap(3);

		Label l1 = new Label("Key");
		l1.setMinWidth(200);
		l1.setMaxWidth(200);
		gp1.add(l1,0,0);

		Label l2 = new Label("#/Population");
		l2.setMinWidth(100);
		l2.setMaxWidth(100);
		gp1.add(l2,1,0);

		Label l3 = new Label("On Road?");
		l3.setMinWidth(60);
		l3.setMaxWidth(60);
		gp1.add(l3,2,0);

		Label l4 = new Label("Is Farm?");
		l4.setMinWidth(60);
		l4.setMaxWidth(60);
		gp1.add(l4,3,0);

		Label l5 = new Label("Placement");
		l5.setMinWidth(100);
		l5.setMaxWidth(100);
		gp1.add(l5,4,0);

		Label l6 = new Label("Distance");
		l6.setMinWidth(100);
		l6.setMaxWidth(100);
		gp1.add(l6,5,0);

		Label l7 = new Label("Dense?");
		l7.setMinWidth(60);
		l7.setMaxWidth(60);
		gp1.add(l7,6,0);

		GridPane gp2 = new GridPane();
		gp2.setHgap(3);
		gp2.setVgap(3);
		int count = 0;

		Set<String> set = CityDataGenerator.settlementData.buildings.keySet();
		TreeSet<String> sortedset = new TreeSet<>(set);
		for(String key : sortedset) {
			count = createBuildingPlacementRow(gp2, count, key);
		}
		numBuildingPlacementRows = count;

		ScrollPane scrollpane = new ScrollPane();
		scrollpane.setContent(gp2);

		BorderPane bp = new BorderPane();
		bp.setTop(gp1);
		bp.setCenter(scrollpane);

		HBox bottombox = new HBox();
		Button addrowbutton = new Button("Add Row");
 		addrowbutton.setOnAction((ActionEvent event) -> {
			 // The random suffix makes the key unlikely to collide with existing rows in the maps.
			 // The row has no Building in settlementData until Apply. Setting the scroll value to
			 // 1.0 brings the appended row into view.
			 numBuildingPlacementRows = createBuildingPlacementRow(gp2, numBuildingPlacementRows,"tempfeature###" + Math.random());
			 scrollpane.setVvalue(1.0);
		 });
		bottombox.getChildren().add(addrowbutton);

		bp.setBottom(bottombox);

		return bp;
	}

	/**
	 * Builds one placement row at grid row count and returns count plus one. When no Building is
	 * stored for the key, as for Add Row, defaults apply: 0 per population, on road, not a farm,
	 * placement 'any', distance 12, not dense.
	 */
	private int createBuildingPlacementRow(GridPane gp2, int count, String key) {
		SettlementData.Building ft =  CityDataGenerator.settlementData.buildings.get(key);

		TextField typeTF = new TextField(key);
		gp2.add(typeTF,0,count);
		typeTF.setMaxWidth(200);
		typeTF.setMinWidth(200);
		keyTFsMap.put(key, typeTF);

		Spinner<Integer> popspinner = new FocusSpinner<>(0, 10000000, ft==null?0:ft.getPerPopulation());
		popspinner.setMaxWidth(100);
		popspinner.setMinWidth(100);
		gp2.add(popspinner,1,count);
		popspinner.setEditable(true);
		perPopulationSpinnersMap.put(key, popspinner);

		CheckBox onroadcb = new CheckBox();
		onroadcb.setSelected(ft==null || ft.isOnRoad());
		onroadcb.setMaxWidth(60);
		onroadcb.setMinWidth(60);
		gp2.add(onroadcb,2,count);
		onRoadCBsMap.put(key, onroadcb);

		CheckBox farmcb = new CheckBox();
		farmcb.setSelected(ft!=null && ft.isFarm());
		farmcb.setMaxWidth(60);
		farmcb.setMinWidth(60);
		gp2.add(farmcb,3,count);
		farmCBsMap.put(key, farmcb);

		ObservableList<String> placements = FXCollections.observableArrayList(
				"", "any", "away", "near");
		ComboBox<String> placementCombo = new ComboBox<>(placements);
		placementCombo.getSelectionModel().select(ft !=null?ft.getPlacement():"any");
		placementCombo.setMaxWidth(100);
		placementCombo.setMinWidth(100);
		gp2.add(placementCombo, 4, count);
		placementCombosMap.put(key, placementCombo);

		// A plain Spinner, not a FocusSpinner, and never made editable, so the distance changes
		// only through the arrows, within 0 to 100.
		Spinner<Integer> distanceSpinner = new Spinner<>(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 100, ft != null ? ft.getDistance() : 12));
		distanceSpinner.setMaxWidth(100);
		distanceSpinner.setMinWidth(100);
		gp2.add(distanceSpinner,5,count);
		distanceSpinnersMap.put(key, distanceSpinner);

		CheckBox densecb = new CheckBox();
		densecb.setSelected(ft!=null && ft.isDense());
		densecb.setMaxWidth(60);
		densecb.setMinWidth(60);
		gp2.add(densecb,6,count);
		denseCBsMap.put(key, densecb);

		CheckBox removecb = new CheckBox("Remove");
		onroadcb.setMaxWidth(60);
		onroadcb.setMinWidth(60);
		gp2.add(removecb,7,count);
		removePlacementCBsMap.put(key, removecb);

		return ++count;
	}

	/**
	 * Builds the Other Info tab from settlementData's lists. Rows 1 to 4 hold the fixed comma
	 * lists and row 5 the word-list heading. One row per word list follows from row 6, then the
	 * Building Naming heading, then one row per building-name template. numBuildingNamingRows
	 * tracks the next free row for Add Row.
	 */
	private Node createOtherGrid() {
		GridPane gp1 = new GridPane();
		gp1.setHgap(3);
		gp1.setVgap(3);

		Label l1 = new Label("List Name");
		l1.setMinWidth(150);
		l1.setMaxWidth(150);
		gp1.add(l1,0,0);

		Label l2 = new Label("Values (comma separated list; no spaces unless you're padding a value)");
		l2.setMinWidth(550);
		l2.setMaxWidth(550);
		gp1.add(l2,1,0);

		gp1.add(new Label("Adv. Background:"),0,1);
		advBgTF.setText(listToString(CityDataGenerator.settlementData.adventurerBackgrounds));
		gp1.add(advBgTF, 1, 1);

		gp1.add(new Label("Occupations:"),0,2);
		occupationsTF.setText(listToString(CityDataGenerator.settlementData.occupations));
		gp1.add(occupationsTF, 1, 2);

		gp1.add(new Label("Quirks:"),0,3);
		quirksTF.setText(listToString(CityDataGenerator.settlementData.quirks));
		gp1.add(quirksTF, 1, 3);

		gp1.add(new Label("Remaining Buildings:"),0,4);
		remainingBuildingsTF.setText(listToString(CityDataGenerator.settlementData.remainingBuildings));
		gp1.add(remainingBuildingsTF, 1, 4);

		gp1.add(new Label("Building Name Word Lists:"),0,5);
		numBuildingNamingRows = 6;
		for(String key : CityDataGenerator.settlementData.wordLists.keySet()) {
			TextField wordlistTF = new TextField(listToString(CityDataGenerator.settlementData.wordLists.get(key)));
			wordlistTFsMap.put(key, wordlistTF);
			gp1.add(new Label(key),0,numBuildingNamingRows);
			gp1.add(wordlistTF, 1, numBuildingNamingRows);
			numBuildingNamingRows++;
		}

		gp1.add(new Label("Building Naming:"),0,numBuildingNamingRows);
		numBuildingNamingRows++;
		for(String key : CityDataGenerator.settlementData.specialBuildingNames.keySet()) {
			TextField bnTF = new TextField(listToString(CityDataGenerator.settlementData.specialBuildingNames.get(key)));
			buildingNameTFsMap.put(key, bnTF);
			// Keys store spaces as underscores and the labels show spaces, so key 'General_Store'
			// is shown as 'General Store'.
			String name = key.replaceAll("_", " ");
			gp1.add(new Label(name),0,numBuildingNamingRows);
			gp1.add(bnTF, 1, numBuildingNamingRows);
			numBuildingNamingRows++;
		}

		ScrollPane scrollpane = new ScrollPane();
		scrollpane.setContent(gp1);

		BorderPane bp = new BorderPane();
		bp.setCenter(scrollpane);

		HBox bottombox = new HBox();
		Button addrowbutton = new Button("Add Row");
		// Asks whether to add a word list or a building-name row; a null name means Cancel was
		// pressed. The new field starts empty and takes effect only on Apply, which reads the map
		// it was put in.
		addrowbutton.setOnAction((ActionEvent event) -> {
			RadioButton wordlistrb = new RadioButton("Word List");
			wordlistrb.setSelected(true);
			RadioButton buildingnamerb = new RadioButton("Building Name");
			ToggleGroup rbg = new ToggleGroup();
			wordlistrb.setToggleGroup(rbg);
			buildingnamerb.setToggleGroup(rbg);
			String name = promptForBuildingKeyDialog(wordlistrb, buildingnamerb);
			if(name != null) {
				if (wordlistrb.isSelected()) {
					TextField wlTF = new TextField("");
					wordlistTFsMap.put(name, wlTF);
					gp1.add(new Label(name), 0, numBuildingNamingRows);
					gp1.add(wlTF, 1, numBuildingNamingRows);
					numBuildingNamingRows++;
					scrollpane.setVvalue(1.0);
				} else {
					TextField bnTF = new TextField("");
					// Spaces become underscores to match the stored key form; unlike the rows
					// built above, the label here shows the underscore form.
					String k = name.replaceAll(" ", "_");
					buildingNameTFsMap.put(k, bnTF);
					gp1.add(new Label(k), 0, numBuildingNamingRows);
					gp1.add(bnTF, 1, numBuildingNamingRows);
					numBuildingNamingRows++;
					scrollpane.setVvalue(1.0);
				}
			}

		});
		bottombox.getChildren().add(addrowbutton);

		bp.setBottom(bottombox);

		return bp;
	}

	/**
	 * The radio buttons are created by the caller and only placed here, so the caller reads the
	 * user's choice from them after the dialog closes. Only the Cancel button returns null; a
	 * dialog closed without a button still returns the typed text.
	 */
	private String promptForBuildingKeyDialog(RadioButton wordlistrb, RadioButton buildingnamerb) {
		Dialog<ButtonType> dialog = new StyledDialog<>(true, worldographer.getPrimaryStage(),"Worldographer Word List Building Type");
		dialog.setHeaderText("Word List or Building Type Name");

		Label questionLabel = new Label("Enter the world list or building type name: ");
		TextField tf = new TextField();

		GridPane gp = new GridPane();
		gp.add(wordlistrb, 0, 0);
		gp.add(buildingnamerb, 1, 0);
		gp.add(questionLabel, 0, 1);
		gp.add(tf, 1, 1);
		gp.add(new Label("Note: A new word list will appear at the bottom of the building name\nsection until the Configure Settlement Data dialog is reopened."), 0, 2, 2, 1);

		dialog.getDialogPane().setContent(gp);

		ButtonType ok = new ButtonType("OK");
		ButtonType cancel = new ButtonType("Cancel");
		dialog.getDialogPane().getButtonTypes().addAll(ok,cancel);

		Optional<ButtonType> result = dialog.showAndWait();
		if(result.isPresent() && result.get() == cancel) {
			return null;
		}

		return tf.getText();
	}

	/**
	 * Joins entries with bare commas, the form applyChanges splits again: 'Sage' and 'Smith' give
	 * 'Sage,Smith'. An entry that itself contains a comma becomes two entries after the next
	 * Apply.
	 */
	private String listToString(List<String> list) {
		StringBuilder out = new StringBuilder();

		for(String s : list) {
			if(out.length() != 0) {
				out.append(",");
			}
			out.append(s);
		}

		return out.toString();
	}

	/**
	 * Builds the Building Details tab: a top bar with the shared combo and the Remove, Clone and
	 * Add New buttons, above a scrolling grid that the combo's handler fills through
	 * createBuildingRow. selectedbuilding is reselected and vscrollvalue restored, so a rebuild
	 * returns to the previous view.
	 */
	private Node createBuildingsGrid(String selectedbuilding, double vscrollvalue) {
		GridPane gp2 = new GridPane();

		ScrollPane scrollpane = new ScrollPane();

		GridPane gp1 = new GridPane();
		gp1.setHgap(3);
		gp1.setVgap(3);

		int count = 0;

		Label l1 = new Label("Select Building:");
		gp1.add(l1,0,0);

		// The combo's items are refilled in sorted order. Its handler is replaced so that it
		// writes into this call's grid rather than into a grid from an earlier build.
		buildingscombo.getItems().removeAll(buildingscombo.getItems());
		Set<String> set = CityDataGenerator.settlementData.specialBuildingTabInfo.keySet();
		TreeSet<String> treeset = new TreeSet<>(set);
		buildingscombo.getItems().addAll(treeset);
		gp1.add(buildingscombo,1,0);
		buildingscombo.setOnAction(event -> {
			gp2.getChildren().removeAll(gp2.getChildren());
			if(buildingscombo.getSelectionModel().getSelectedItem() != null) {
				createBuildingRow(gp2, 0, buildingscombo.getSelectionModel().getSelectedItem(), scrollpane);
			}
		});
		// The selection is made after the handler is installed, so the value change fills the new
		// grid.
		if(selectedbuilding != null) {
			buildingscombo.getSelectionModel().select(selectedbuilding);
		}

		Button removeSelected = new Button("Remove Selected");
		gp1.add(removeSelected,2,0);
		// Removal takes effect in settlementData at once, without Apply, and the combo then
		// selects its first remaining item.
		removeSelected.setOnAction((ActionEvent event) -> {
			if(buildingscombo.getSelectionModel().getSelectedItem() != null) {
				Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
				alert.setTitle("Confirm Remove Selected");
				alert.setHeaderText("Confirm Remove Selected");
				alert.setContentText("Are you sure you wish to delete '" + buildingscombo.getSelectionModel().getSelectedItem() + "'?");
				Optional<ButtonType> result = alert.showAndWait();
				if(result.get() == ButtonType.OK) {
					CityDataGenerator.settlementData.specialBuildingTabInfo.remove(buildingscombo.getSelectionModel().getSelectedItem());
					buildingscombo.getItems().removeAll(buildingscombo.getItems());
					Set<String> set2 = CityDataGenerator.settlementData.specialBuildingTabInfo.keySet();
					TreeSet<String> treeset2 = new TreeSet<>(set2);
					buildingscombo.getItems().addAll(treeset2);
					buildingscombo.getSelectionModel().select(0);
				}
			}
		});


		Button cloneSelected = new Button("Clone Selected");
		// Copies the stored tables of the selected type, not unsaved widget edits, into new maps
		// holding new Person and Item objects, so editing the clone does not change the original.
		// Table and row keys are kept as they are. A name that already exists has its tables
		// replaced.
		cloneSelected.setOnAction((ActionEvent event) -> {
			if(buildingscombo.getSelectionModel().getSelectedItem() != null) {
				TextInputDialog dialog = new TextInputDialog("");
				dialog.setTitle("Clone Building Type");
				dialog.setHeaderText("Clone Building Type");
				dialog.setContentText("Enter the building type name:");
				Optional<String> result = dialog.showAndWait();
				if(result.isPresent()) {
					Map<String, SettlementData.SpecialBuildingTabInfo> newmap = new HashMap<>();
					Map<String, SettlementData.SpecialBuildingTabInfo> sbtimap = CityDataGenerator.settlementData.specialBuildingTabInfo.get(buildingscombo.getSelectionModel().getSelectedItem());
					for(String k : sbtimap.keySet()) {
						SettlementData.SpecialBuildingTabInfo info = sbtimap.get(k);
						if(info instanceof SettlementData.SpecialBuildingPersonTabInfo) {
							SettlementData.SpecialBuildingPersonTabInfo personinfo = (SettlementData.SpecialBuildingPersonTabInfo)info;
							Map<String,SettlementData.Person> newpeople = new HashMap<>();
							String type = personinfo.getType();
							String name = personinfo.getName();
							for(String k2 : personinfo.getPeople().keySet()) {
								SettlementData.Person oldperson = personinfo.getPeople().get(k2);
								SettlementData.Person newperson = new SettlementData.Person(oldperson.getType(),
										oldperson.getMingroups(), oldperson.getMaxgroups(), oldperson.getMinpergroup(),
										oldperson.getMaxpergroup(), oldperson.getChanceadventurer(),
										oldperson.getChancefemale(), oldperson.getChildrenMinAgePercent());
								newpeople.put(k2,newperson);
							}
							SettlementData.SpecialBuildingPersonTabInfo newpersontab = new SettlementData.SpecialBuildingPersonTabInfo(name, type, newpeople);
							newmap.put(k,newpersontab);
						} else if(info instanceof SettlementData.SpecialBuildingItemTabInfo) {
							SettlementData.SpecialBuildingItemTabInfo iteminfo = (SettlementData.SpecialBuildingItemTabInfo)info;
							Map<String,SettlementData.Item> newitems = new HashMap<>();
							String type = iteminfo.getType();
							String name = iteminfo.getName();
							for(String k2 : iteminfo.getItems().keySet()) {
								SettlementData.Item olditem = iteminfo.getItems().get(k2);
								SettlementData.Item newitem = new SettlementData.Item(olditem.getType(), olditem.getUnit(),
										olditem.getMin(), olditem.getMax(), olditem.getAvailability(),
										olditem.getMaxquantity());
								newitems.put(k2,newitem);
							}
							SettlementData.SpecialBuildingItemTabInfo newitemtab = new SettlementData.SpecialBuildingItemTabInfo(name, type, newitems);
							newmap.put(k,newitemtab);
						}
					}
					CityDataGenerator.settlementData.specialBuildingTabInfo.put(result.get(), newmap);

					buildingscombo.getItems().removeAll(buildingscombo.getItems());
					Set<String> set2 = CityDataGenerator.settlementData.specialBuildingTabInfo.keySet();
					TreeSet<String> treeset2 = new TreeSet<>(set2);
					buildingscombo.getItems().addAll(treeset2);
					buildingscombo.getSelectionModel().select(result.get());
				}
			}
		});
		gp1.add(cloneSelected, 3,0);

		Button addNew = new Button("Add New");
		gp1.add(addNew, 4,0);
		// Stores an empty table map under the typed name at once; if the name already exists, its
		// tables are replaced by the empty map.
		addNew.setOnAction((ActionEvent event) -> {
				TextInputDialog dialog = new TextInputDialog("");
				dialog.setTitle("Add New Building Type");
				dialog.setHeaderText("Add New Building Type");
				dialog.setContentText("Enter the building type name:");
				Optional<String> result = dialog.showAndWait();
				if(result.isPresent()) {
					Map<String, SettlementData.SpecialBuildingTabInfo> sbtimap = new HashMap<>();
					CityDataGenerator.settlementData.specialBuildingTabInfo.put(result.get(), sbtimap);

					buildingscombo.getItems().removeAll(buildingscombo.getItems());
					Set<String> set2 = CityDataGenerator.settlementData.specialBuildingTabInfo.keySet();
					TreeSet<String> treeset2 = new TreeSet<>(set2);
					buildingscombo.getItems().addAll(treeset2);
					buildingscombo.getSelectionModel().select(result.get());
				}
		});


		gp2.setHgap(3);
		gp2.setVgap(3);
		// count is still 0 here; the rows are built later by the combo handler.
		numBuildingRows = count;

		scrollpane.setContent(gp2);
		scrollpane.setVvalue(vscrollvalue);

		BorderPane bp = new BorderPane();
		bp.setTop(gp1);
		bp.setCenter(scrollpane);

		return bp;
	}



	/**
	 * Fills the details grid for one building type: a bold title row with Add Table, then for each
	 * table a header row followed by one row per item or person. Each widget is filed under
	 * building type, table title and row type joined by tabs, so applyChanges can find the row
	 * again.
	 */
	private void createBuildingRow(GridPane gp2, int count, String buildingtype, ScrollPane parentscrollpane) {
		Map<String, SettlementData.SpecialBuildingTabInfo> tabsMap = CityDataGenerator.settlementData.specialBuildingTabInfo.get(buildingtype);

		Label l = new Label(buildingtype);
		Font f = l.getFont();
		l.setFont(Font.font(f.getFamily(), FontWeight.BOLD, 20));
		gp2.add(l,0,count);
		l.setMaxWidth(160);
		l.setMinWidth(160);

		Button addtablebutton = new Button("Add Table");
		gp2.add(addtablebutton,1,count);
		addtablebutton.setMaxWidth(70);
		addtablebutton.setMinWidth(70);
		// Offers Item or Person. On OK it applies pending edits first, because the rebuild below
		// discards every widget. It then adds an empty table titled '* New ' plus the current
		// millisecond time and rebuilds at the saved scroll position. tabsMap is the same map that
		// applyChanges edits in place, so the new table lands in settlementData.
		addtablebutton.setOnAction((ActionEvent event) -> {
			List<String> choices = new ArrayList<>();
			choices.add("Item");
			choices.add("Person");

			ChoiceDialog<String> dialog = new ChoiceDialog<>("Item", choices);
			dialog.setTitle("Select New Building Table Type");
			dialog.setHeaderText("Select the building's new table type:");
			dialog.setContentText("Type:");

			Optional<String> result = dialog.showAndWait();
			if(result.isPresent()) {
				double v = parentscrollpane.getVvalue();
				applyChanges(false);
				long time = System.currentTimeMillis();
				if(result.get().equals("Item")) {
					tabsMap.put("* New " + time, new SettlementData.SpecialBuildingItemTabInfo("* New " + time, "Item", new HashMap<>()));
				} else {
					tabsMap.put("* New " + time, new SettlementData.SpecialBuildingPersonTabInfo("* New " + time, "Person", new HashMap<>()));
				}
				buildingDescsTab.setContent(createBuildingsGrid(buildingtype, v));
			}
		});

		count++;

		for(SettlementData.SpecialBuildingTabInfo tabinfo : tabsMap.values()) {
			HBox hbox = new HBox();
			// Item tables are recognised by instanceof; every other table is labelled Person.
			Label tabname = new Label((tabinfo instanceof SettlementData.SpecialBuildingItemTabInfo ? "Item" : "Person") + " Table, Title:");
			hbox.getChildren().add(tabname);
			TextField tf = new TextField(tabinfo.getName());
			tf.setMaxWidth(60);
			tf.setMinWidth(60);
			// This two-part key is what applyChanges splits into building type and table title.
			buildingTableTFsMap.put(buildingtype + "\t" + tabinfo.getName(), tf);
			hbox.getChildren().add(tf);
			gp2.add(hbox,0,count);
			hbox.setMaxWidth(160);
			hbox.setMinWidth(160);

			if(tabinfo instanceof SettlementData.SpecialBuildingItemTabInfo) {
				Label l2 = new Label("Min Price");
				l2.setMinWidth(70);
				l2.setMaxWidth(70);
				gp2.add(l2, 1, count);

				Label l3 = new Label("Max Price");
				l3.setMinWidth(70);
				l3.setMaxWidth(70);
				gp2.add(l3, 2, count);

				Label l4 = new Label("Unit");
				l4.setMinWidth(70);
				l4.setMaxWidth(70);
				gp2.add(l4, 3, count);

				Label l5 = new Label("Available %");
				l5.setMinWidth(70);
				l5.setMaxWidth(70);
				gp2.add(l5, 4, count);

				Label l6 = new Label("Max Avail.");
				l6.setMinWidth(60);
				l6.setMaxWidth(60);
				gp2.add(l6, 5, count);

				Button addbutton = new Button("Add Row");
				addbutton.setMaxWidth(70);
				addbutton.setMinWidth(70);
				gp2.add(addbutton,7,count);
				// Applies pending edits before adding an empty item priced 0 to 0 in 'gp', then
				// rebuilds at the saved scroll position.
				addbutton.setOnAction((ActionEvent event) -> {
					double v = parentscrollpane.getVvalue();
					applyChanges(false);
					long time = System.currentTimeMillis();
					((SettlementData.SpecialBuildingItemTabInfo)tabinfo).getItems().put("* New " + time, new SettlementData.Item("* New " + time, "gp", 0, 0, 0, 0));
					buildingDescsTab.setContent(createBuildingsGrid(buildingtype, v));
				});

				CheckBox removexcb = new CheckBox("Remove Table");
				removexcb.setMaxWidth(100);
				removexcb.setMinWidth(100);
				gp2.add(removexcb, 8, count);
				removeBuildingItemCBsMap.put(buildingtype + "\t" + tabinfo.getName(), removexcb);

				count++;

				// Rows are ordered by map key, while widgets are keyed by the item's type; after a
				// rename the two differ, so a renamed item keeps its old position. Two items with
				// the same type share one key, and only the last row's widgets remain in the maps.
				TreeSet<String> treeset = new TreeSet<>(((SettlementData.SpecialBuildingItemTabInfo) tabinfo).getItems().keySet());
				for(String itemname : treeset) {
					SettlementData.Item item = ((SettlementData.SpecialBuildingItemTabInfo) tabinfo).getItems().get(itemname);
					TextField itemtypeTF = new TextField(item.getType());
					gp2.add(itemtypeTF, 0, count);
					itemtypeTF.setMaxWidth(160);
					itemtypeTF.setMinWidth(160);
					buildingItemTypeTFs.put(buildingtype + "\t" + tabinfo.getName() + "\t" + item.getType(), itemtypeTF);

					// Spinner ranges: minimum price 0 to 100,000; maximum price 0 to
					// 1,000,000,000; availability and maximum quantity 0 to 100.
					Spinner<Integer> minspinner = new FocusSpinner<>(0, 100_000, item.getMin());
					minspinner.setMaxWidth(70);
					minspinner.setMinWidth(70);
					gp2.add(minspinner, 1, count);
					minspinner.setEditable(true);
					buildingItemMinSpinners.put(buildingtype + "\t" + tabinfo.getName() + "\t" + item.getType(), minspinner);

					Spinner<Integer> maxspinner = new FocusSpinner<>(0, 1_000_000_000, item.getMax());
					maxspinner.setMaxWidth(70);
					maxspinner.setMinWidth(70);
					gp2.add(maxspinner, 2, count);
					maxspinner.setEditable(true);
					buildingItemMaxSpinners.put(buildingtype + "\t" + tabinfo.getName() + "\t" + item.getType(), maxspinner);

					TextField unitTF = new TextField(item.getUnit());
					gp2.add(unitTF, 3, count);
					unitTF.setMaxWidth(70);
					unitTF.setMinWidth(70);
					buildingItemUnitTFs.put(buildingtype + "\t" + tabinfo.getName() + "\t" + item.getType(), unitTF);

					Spinner<Integer> availspinner = new FocusSpinner<>(0, 100, item.getAvailability());
					availspinner.setMaxWidth(70);
					availspinner.setMinWidth(70);
					gp2.add(availspinner, 4, count);
					availspinner.setEditable(true);
					buildingItemAvailSpinners.put(buildingtype + "\t" + tabinfo.getName() + "\t" + item.getType(), availspinner);

					Spinner<Integer> maxquantspinner = new FocusSpinner<>(0, 100, item.getMaxquantity());
					maxquantspinner.setMaxWidth(60);
					maxquantspinner.setMinWidth(60);
					gp2.add(maxquantspinner, 5, count);
					maxquantspinner.setEditable(true);
					buildingItemMaxQuantSpinners.put(buildingtype + "\t" + tabinfo.getName() + "\t" + item.getType(), maxquantspinner);

					CheckBox removecb = new CheckBox("Remove Row");
					removecb.setMaxWidth(100);
					removecb.setMinWidth(100);
					gp2.add(removecb, 7, count);
					removeBuildingItemCBsMap.put(buildingtype + "\t" + tabinfo.getName() + "\t" + item.getType(), removecb);

					count++;
				}
			} else if(tabinfo instanceof SettlementData.SpecialBuildingPersonTabInfo) {

				Label l2 = new Label("Min Groups");
				l2.setMinWidth(70);
				l2.setMaxWidth(70);
				gp2.add(l2,1,count);

				Label l3 = new Label("Max Groups");
				l3.setMinWidth(70);
				l3.setMaxWidth(70);
				gp2.add(l3,2,count);

				Label l5= new Label("Min/Group");
				l5.setMinWidth(70);
				l5.setMaxWidth(70);
				gp2.add(l5,3,count);

				Label l6= new Label("Max/Group");
				l6.setMinWidth(70);
				l6.setMaxWidth(70);
				gp2.add(l6,4,count);

				Label l7= new Label("% Adv.");
				l7.setMinWidth(60);
				l7.setMaxWidth(60);
				gp2.add(l7,5,count);

				Label l8= new Label("% Female");
				l8.setMinWidth(60);
				l8.setMaxWidth(60);
				gp2.add(l8,6,count);

				Label l9= new Label("Min Child Age %");
				l9.setTooltip(new Tooltip("If children are part of this group, sets their minimum age percentage.  The maximum age of the chlldren is\n" +
						"the minimum Age of the people of that Race/Ancestry (human, dwarf, etc.). '-1' means no children are part\n" +
						"of this group. Ex: A Min Child Age % of 33 and a minimum age of that race of 15 gives a min child age 5."));
				l9.setMinWidth(95);
				l9.setMaxWidth(95);
				gp2.add(l9,7,count);

				Button addbutton = new Button("Add Row");
				addbutton.setMaxWidth(80);
				addbutton.setMinWidth(80);
				gp2.add(addbutton,8,count);
				// Same apply-then-add steps as for item rows. A new person has every count and
				// chance at 0 and a child age of -1. The rebuild reopens the combo's current
				// selection rather than buildingtype.
				addbutton.setOnAction((ActionEvent event) -> {
					double v = parentscrollpane.getVvalue();
					applyChanges(false);
					long time = System.currentTimeMillis();
					((SettlementData.SpecialBuildingPersonTabInfo)tabinfo).getPeople().put("* New " + time, new SettlementData.Person("* New " + time, 0, 0, 0, 0, 0,0, -1));
					buildingDescsTab.setContent(createBuildingsGrid(buildingscombo.getSelectionModel().getSelectedItem(), v));
				});

				CheckBox removexcb = new CheckBox("Remove Table");
				removexcb.setMaxWidth(100);
				removexcb.setMinWidth(100);
				gp2.add(removexcb, 9, count);
				removeBuildingPersonCBsMap.put(buildingtype + "\t" + tabinfo.getName(), removexcb);

				count++;

				// Person rows are ordered and keyed the same way as item rows: sorted by map key,
				// with widgets keyed by type.
				TreeSet<String> treeset = new TreeSet<>(((SettlementData.SpecialBuildingPersonTabInfo) tabinfo).getPeople().keySet());
				for(String personname : treeset) {

					SettlementData.Person person = ((SettlementData.SpecialBuildingPersonTabInfo) tabinfo).getPeople().get(personname);
					TextField persontypeTF = new TextField(person.getType());
					gp2.add(persontypeTF, 0, count);
					persontypeTF.setMaxWidth(160);
					persontypeTF.setMinWidth(160);
					buildingPersonTypeTFs.put(buildingtype + "\t" + tabinfo.getName() + "\t" + person.getType(), persontypeTF);

					Spinner<Integer> mingroupsspinner = new FocusSpinner<>(0, 10_000, person.getMingroups());
					mingroupsspinner.setMaxWidth(70);
					mingroupsspinner.setMinWidth(70);
					gp2.add(mingroupsspinner, 1, count);
					mingroupsspinner.setEditable(true);
					buildingPersonMinGroupsSpinners.put(buildingtype + "\t" + tabinfo.getName() + "\t" + person.getType(), mingroupsspinner);

					Spinner<Integer> maxgroupsspinner = new FocusSpinner<>(0, 10_000, person.getMaxgroups());
					maxgroupsspinner.setMaxWidth(70);
					maxgroupsspinner.setMinWidth(70);
					gp2.add(maxgroupsspinner, 2, count);
					maxgroupsspinner.setEditable(true);
					buildingPersonMaxGroupsSpinners.put(buildingtype + "\t" + tabinfo.getName() + "\t" + person.getType(), maxgroupsspinner);

					Spinner<Integer> minpergroupspinner = new FocusSpinner<>(0, 10_000, person.getMinpergroup());
					minpergroupspinner.setMaxWidth(70);
					minpergroupspinner.setMinWidth(70);
					gp2.add(minpergroupspinner, 3, count);
					minpergroupspinner.setEditable(true);
					buildingPersonMinPerGroupSpinners.put(buildingtype + "\t" + tabinfo.getName() + "\t" + person.getType(), minpergroupspinner);

					Spinner<Integer> maxpergroupspinner = new FocusSpinner<>(0, 10_000, person.getMaxpergroup());
					maxpergroupspinner.setMaxWidth(70);
					maxpergroupspinner.setMinWidth(70);
					gp2.add(maxpergroupspinner, 4, count);
					maxpergroupspinner.setEditable(true);
					buildingPersonMaxPerGroupSpinners.put(buildingtype + "\t" + tabinfo.getName() + "\t" + person.getType(), maxpergroupspinner);

					Spinner<Integer> chanceadvspinner = new FocusSpinner<>(0, 100, person.getChanceadventurer());
					chanceadvspinner.setMaxWidth(60);
					chanceadvspinner.setMinWidth(60);
					gp2.add(chanceadvspinner, 5, count);
					chanceadvspinner.setEditable(true);
					buildingPersonChanceAdvSpinners.put(buildingtype + "\t" + tabinfo.getName() + "\t" + person.getType(), chanceadvspinner);

					Spinner<Integer> chancefemalespinner = new FocusSpinner<>(0, 100, person.getChancefemale());
					chancefemalespinner.setMaxWidth(60);
					chancefemalespinner.setMinWidth(60);
					gp2.add(chancefemalespinner, 6, count);
					chancefemalespinner.setEditable(true);
					buildingPersonChanceFemaleSpinners.put(buildingtype + "\t" + tabinfo.getName() + "\t" + person.getType(), chancefemalespinner);

					// The range starts at -1, the tooltip's value for a group with no children; 33
					// with a race minimum age of 15 gives a minimum child age of 5.
					Spinner<Integer> minChildAgeSpinner = new FocusSpinner<>(-1, 100, person.getChildrenMinAgePercent());
					minChildAgeSpinner.setMaxWidth(60);
					minChildAgeSpinner.setMinWidth(60);
					gp2.add(minChildAgeSpinner, 7, count);
					minChildAgeSpinner.setEditable(true);
					buildingPersonChanceMinChildAgeSpinners.put(buildingtype + "\t" + tabinfo.getName() + "\t" + person.getType(), minChildAgeSpinner);

					CheckBox removecb = new CheckBox("Remove Row");
					removecb.setMaxWidth(100);
					removecb.setMinWidth(100);
					gp2.add(removecb, 8, count);
					removeBuildingPersonCBsMap.put(buildingtype + "\t" + tabinfo.getName() + "\t" + person.getType(), removecb);

					count++;

				}
			}
		}

		Button resetbutton = new Button("Reset");
		resetbutton.setOnAction((ActionEvent event) -> {
		});
		count++;

	}

	/**
	 * Races are listed in the map's own value order, not sorted as the placement rows are. Headers
	 * sit in a fixed grid above the scroll pane, with widths matching the row widgets.
	 */
	private Node createRacesGrid() {
		GridPane gp1 = new GridPane();
		gp1.setHgap(3);
		gp1.setVgap(3);

		Label l1 = new Label("Name");
		l1.setMinWidth(200);
		l1.setMaxWidth(200);
		gp1.add(l1,0,0);

		Label l2 = new Label("Min Age");
		l2.setMinWidth(80);
		l2.setMaxWidth(80);
		gp1.add(l2,1,0);

		Label l3 = new Label("Max Age");
		l3.setMinWidth(80);
		l3.setMaxWidth(80);
		gp1.add(l3,2,0);

		Label l4 = new Label("Chance");
		l4.setMinWidth(80);
		l4.setMaxWidth(80);
		gp1.add(l4,3,0);

		Label l5 = new Label("Language Sources (Lang1,%,Lang2,%,...)");
		l5.setMinWidth(260);
		l5.setMaxWidth(260);
		gp1.add(l5,4,0);


		int count = 0;

		GridPane gp2 = new GridPane();
		gp2.setHgap(3);
		gp2.setVgap(3);

		for(SettlementData.Race race: CityDataGenerator.settlementData.getRaces().values()) {
			count = createRaceRow(gp2, count, race);
		}
		numRaceRows = count;

		ScrollPane scrollpane = new ScrollPane();
		scrollpane.setContent(gp2);

		BorderPane bp = new BorderPane();
		bp.setTop(gp1);
		bp.setCenter(scrollpane);

		HBox bottombox = new HBox();
		Button addrowbutton = new Button("Add Row");
		// Unlike placement Add Row, the new race is put into settlementData at once. It is stored
		// under 'New ' plus the current millisecond time, with ages 10 to 100, chance 0 and no
		// languages. The next Apply therefore warns about its language total until languages are
		// entered.
		addrowbutton.setOnAction((ActionEvent event) -> {
			String name = "New " + System.currentTimeMillis();
			SettlementData.Race r = new SettlementData.Race(name, 10, 100, 0);
			CityDataGenerator.settlementData.getRaces().put(name, r);
			numRaceRows = createRaceRow(gp2, numRaceRows, r);
			scrollpane.setVvalue(1.0);
		});
		bottombox.getChildren().add(addrowbutton);

		bp.setBottom(bottombox);

		return bp;
	}

	/**
	 * Builds one race row at grid row count and returns the next row index. Every widget is keyed
	 * by race.getName(), the key that applyChanges compares with the field text.
	 */
	private int createRaceRow(GridPane gp2, int count, SettlementData.Race race) {
		TextField tf = new TextField(race.getName());
		gp2.add(tf,0,count);
		tf.setMaxWidth(200);
		tf.setMinWidth(200);
		raceKeyTFsMap.put(race.getName(), tf);

		Spinner<Integer> minagespinner = new FocusSpinner<>(0, 100_000, race.getMinAge());
		minagespinner.setMaxWidth(80);
		minagespinner.setMinWidth(80);
		gp2.add(minagespinner,1,count);
		minagespinner.setEditable(true);
		raceMinAgesSpinnersMap.put(race.getName(), minagespinner);

		Spinner<Integer> maxagespinner = new FocusSpinner<>(0, 100_000, race.getMaxAge());
		maxagespinner.setMaxWidth(80);
		maxagespinner.setMinWidth(80);
		gp2.add(maxagespinner,2,count);
		maxagespinner.setEditable(true);
		raceMaxAgesSpinnersMap.put(race.getName(), maxagespinner);

		Spinner<Integer> chancespinner = new FocusSpinner<>(0, 100, race.getChance());
		chancespinner.setMaxWidth(80);
		chancespinner.setMinWidth(80);
		gp2.add(chancespinner,3,count);
		chancespinner.setEditable(true);
		raceChanceSpinnersMap.put(race.getName(), chancespinner);


		// Writes languages as alternating name and percent, the form applyChanges parses in pairs:
		// Common 70 and Elvish 30 give 'Common,70,Elvish,30'.
		StringBuilder langvalue = new StringBuilder();
		for(SettlementData.Language c : race.languages) {
			if (langvalue.length() != 0) {
				langvalue.append(",");
			}
			langvalue.append(c.getName()).append(",").append(c.getChance());
		}
		TextField langtf = new TextField(langvalue.toString());
		gp2.add(langtf,4,count);
		langtf.setMaxWidth(260);
		langtf.setMinWidth(260);
		raceLangSourcesTFMap.put(race.getName(), langtf);

		CheckBox removecb = new CheckBox("Remove");
		removecb.setMaxWidth(80);
		removecb.setMinWidth(80);
		gp2.add(removecb,5,count);
		removeRaceCBsMap.put(race.getName(), removecb);

		return ++count;
	}
}
