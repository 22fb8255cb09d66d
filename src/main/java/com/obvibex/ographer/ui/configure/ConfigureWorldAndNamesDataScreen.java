/*
 * Edits the shared static tables in WorldAndNameData (naming rules and syllable sets per language,
 * feature attribute options, religion domains, culture attributes and terrain encounters) through
 * five tabs of a configuration screen. The tab builders and their section helpers draw rows from
 * the current data and register each editable text field, spinner and remove checkbox in a map
 * keyed by a composite string that names the data entry it came from. applyChanges reads those
 * maps back into WorldAndNameData, then carries out the checked removals, then rebuilds every tab
 * from the updated tables. Add buttons call applyChanges(false) before changing the data so typed
 * edits survive the rebuild, while Apply and Save call it with true, which also runs a naming
 * check against the settlement races. The bottom bar adds loading from and saving to a properties
 * file.
 */
package com.obvibex.ographer.ui.configure;

import com.obvibex.ographer.generator.city.CityDataGenerator;
import com.obvibex.ographer.generator.city.SettlementData;
import com.obvibex.ographer.generator.world.WorldAndNameData;
import com.obvibex.ographer.io.FileSaveLoad;
import com.obvibex.ographer.io.LoadGeneratorData;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.dialog.StandardDialog;
import com.obvibex.ographer.ui.widget.FocusSpinner;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.util.Pair;

public class ConfigureWorldAndNamesDataScreen extends ConfigureScreen {
	/**
	 * Set by createGrid; add buttons and applyChanges swap in freshly built grids through these
	 * fields, so createGrid must have run before any of them fire.
	 */
	Tab languagesTab;
	Tab featuresTab;
	Tab religionsTab;
	Tab culturesTab;
	Tab encountersTab;
	
	/**
	 * Shared across rebuilds: each createLanguageGrid call empties and refills its items and
	 * replaces its action handler rather than making a new combo.
	 */
	final ComboBox<String> languagesListCombo = new ComboBox<>();
	/**
	 * Keyed by the rule's child key, for example "PersonName.Elvish.R1"; applyChanges takes the
	 * text before the last dot as the parent key and the part after it as the rule name.
	 * conRuleSpinners and removeConRuleCBsMap use the same keys.
	 */
	final Map<String,TextField> conRuleTFs = new HashMap<>();
	final Map<String,Spinner<Integer>> conRuleSpinners = new HashMap<>();
	/**
	 * Keyed like conRuleTFs, as prefix, language, a dot and the set name; each field holds the
	 * set's syllables joined by commas.
	 */
	final Map<String,TextField> syllableTFs = new HashMap<>();
	final Map<String,CheckBox> removeConRuleCBsMap = new HashMap<>();
	final Map<String,CheckBox> removeSyllableSetCBsMap = new HashMap<>();
	
	final ComboBox<String> featuresListCombo = new ComboBox<>();
	/**
	 * Keyed by feature type and attribute joined by a tab, such as "Tower", a tab, "Condition";
	 * applyChanges turns the tab into a dot to get the options key "Tower.Condition".
	 * removeFeatureCBsMap shares these keys.
	 */
	final Map<String,TextField> featureTFs = new HashMap<>();
	final Map<String,CheckBox> removeFeatureCBsMap = new HashMap<>();
	
	/**
	 * Keyed by domain name, the same key DOMAINS_TO_SYMBOLS uses.
	 */
	final Map<String,TextField> religionTFs = new HashMap<>();
	final Map<String,CheckBox> removeReligionCBsMap = new HashMap<>();
	
	/**
	 * Keyed by the full CULTURE_ATTRRIBUTE_OPTIONS key, prefix included, so applyChanges writes
	 * back under it unchanged.
	 */
	final Map<String,TextField> cultureTFs = new HashMap<>();
	final Map<String,CheckBox> removeCultureCBsMap = new HashMap<>();

	/**
	 * Levels offered in the level combo; each one is used as a key in a terrain's map inside
	 * ENCOUNTERS_BY_TERRAIN.
	 */
	String[] levels = new String[] {"Major", "Medium", "Minor"};
	final ComboBox<String> terrainListCombo = new ComboBox<>();
	final ComboBox<String> encounterLevelListCombo = new ComboBox<>(FXCollections.observableList(Arrays.stream(levels).toList()));
	/**
	 * Keyed by terrain, level and encounter key joined by tabs; applyChanges splits on the tab
	 * into exactly these three parts. The value fields and remove checkboxes share the keys.
	 */
	final Map<String, TextField> encounterKeyTFs = new HashMap<>();
	final Map<String, TextField> encounterValueTFs = new HashMap<>();
	final Map<String, CheckBox> removeEncounterCBsMap = new HashMap<>();


	int numBuildingRows;

	public ConfigureWorldAndNamesDataScreen(Worldographer ms) {
		super(ms, 1060, 400);
	}

	/**
	 * Fills the inherited title and help fields; the help text is HTML markup whose source lines
	 * are joined with newline characters.
	 */
	@Override
	public void setValues() {
		final String newline = "\n";
		title = "Configure World & Name Data";
		configureLabel = "";
		configureTitle = "Configure World & Name Data Instructions";
		configureHeader = "Configure World & Name Data Data Instructions";
		configureScreenHelpText = "<p>These tabs control how names and feature, religion, and culture information are generated.</p>"+newline+
				"<p>Note: Some things (such as adding new rows of info) will automatically apply changes made so"+newline+
				"far.  But you must click 'apply' for any changes after to take effect otherwise.</p>"+newline+
				"<p>'Save Configuration' also performs an 'apply' before saving.</p>"+newline+newline+
				
				"<h3>Names By Language Tab</h3>"+newline+
				"<p>The most complex tab of this configuration dialog, start by selecting a language in the"+newline+
				"drop-down or adding one with the 'Add' Language button. You may also remove a language with the\n"+
				" 'Remove Selected' button after selecting a language.</p>"+newline+
				"<p>The tab has two main sections: one for Location Naming and another for Person Naming. The"+newline+
				"two sections are very similar.  However, note that the keys for person name syllable lists must"+newline+
				"start with 'M' and 'F' and each person name list must have at least one of each.</p>"+newline+
				"<ul>"+newline+
				"<li>'Add Construction Rule' and 'Add Syllable Set': Each button adds a new row for the chosen"+newline+
				"purpose.  This automatically applies your changes to date.</li>"+newline+
				"<li>A construction rule simply lists the syllable keys to combine, separated by commas. For"+newline+
				"example, if the rule is 'F1,F2' the system will look at the Fl and F2 syllables lists, pick one of each and combine them. So if F1 has \"Ash\" in the list and F2 has \"wyn\" in the Ashwyn is one possible name.</li>"+newline+
				"<li>The percentage represents the likelihood that rule is used. They must add up to 100%."+newline+
				"You'll want to make sure there is some chance of male and female person names because the"+newline+
				"person generator may randomly create men or women. Male syllable lists have keys that start"+newline+
				"with 'M' and female lists have keys starting with 'F'.</li>"+newline+
				"<li>Syllable sets are simple lists of syllables (or full names with the construction rule"+newline+
				"set to just one \"syllable\" which is actually a full name) separated by commas.</li>"+newline+
				"<li>'Remove Rule' and 'Remove Set' will remove that line from the possibilities when changes"+newline+
				" are next applied.</li>"+newline+
				"</ul>"+newline+

				"<h3>Feature Infomation Tab</h3>"+newline+
				"<p>Every feature added to the map can have details generated about it.  (Place the feature on"+newline+
				"the map, then select the feature, then click the 'Notes of Selected' button the first time.  \n" +
				"Thereafter, you can open the note the same way or by clicking on it on the map with the\n"+
				" 'Add/Edit/View Note' button on the 'View Options' drawer.</p>"+newline+
				"<p>The information generated is chosen based on the values here. Start by selecting a feature\n"+
				" in the drop-down or adding one with the 'Add New Feature Type' button. (Remove a Feature Type's " +
				"data generation settings with the 'Remove Selected' button after selecting a feature.)</p>"+newline+
				"<p>'Add New Attribute' will add a new attribute to this Feature Type. For example: Condition.\n"+
				" This will apply changes made so far. Then a new row will appear for 'Condition' and a blank field."+
				"  As the text above the fields lists, options should be separated by semicolons. \n" +
				"Each option can contain some value to vary where the variations are separated by commas and" +
				"\nsurrounded by brackets.  For example \"In ruins covered in [vines,ivy,dust].\"</p>"+newline+
				"<p>'Remove Option' removes that row of info when changes are next applied."+newline+

				"<h3>Religions Tab</h3>"+newline+
				"<p>This simply allows you to add domains and options for their holy symbols. The religions"+newline+
				"and domains are generated when you create a world/kingdom map.  Go to 'Data' in the menu " +
				"bar and select 'World Info' to see it. You may also re-generate it.</p>"+newline+
				"<p>The 'Add Domain' button will add a new row for another religion and its holy symbols.</p>"+newline+
				"<p>Each domain has its own row with a textfield for various holy symbol options separated"+newline+
				"by commas.</p>"+newline+
				"<p>A remove checkbox will remove that domain when changes are next applied.</p>"+newline+
	
				"<h3>Cultures Tab</h3>"+newline+
				"<p>As with religion information, the cultures data is used to create World Information"+newline+
				"(see above).</p>"+newline+
				"<p>This tab allows you to list attributes for each culture, and one of the comma separated"+newline+
				"values is randomly chosen.</p>"+newline+
				"<p>The 'Add New Attribute' button creates a new row for a new attribute. A remove checkbox"+newline+
				"will remove that attribute when changes are next applied.</p>"+newline+

				
				"<h3>Load/Save/Close/Apply</h3>"+newline+
				"<ul>"+newline+
				"<li>Load Configuration: Load saved settlement configuration data.</li>"+newline+
				"<li>Save Configuration: Save the current settlement configuration data. Implicitly calls"+newline+
						"'Apply' in case there are unsaved changes.</li>"+newline+
				"<li>Close: Closes the dialog without saving.</li>"+newline+
				"<li>Apply: Stores the configuration changes for use until Worldographer restarts.</li>"+newline+
				"</ul>";
	}
	
	/**
	 * Inserts Load at index 1 and Save at index 2 among the inherited bar's children, so the
	 * inherited bar must already hold at least one child.
	 */
	@Override
	protected HBox createBottomBar()
	{
		HBox bottombar = super.createBottomBar();
		
		Button loadButton = new Button("Load Configuration");
		loadButton.setOnAction((event) -> {

			// Asks first whether loaded entries merge into the current tables or replace them;
			// "Clear prior data" is selected by default.
			Dialog<ButtonType> numhexesdialog = new StyledDialog<>(true,  worldographer.getPrimaryStage(),
					"Worldographer World/Name Configuration Data Load");
			numhexesdialog.setHeaderText("Should the old data be kept/added to or cleared/remvoed?");
			
			RadioButton rb1 = new RadioButton("Keep/Add to prior data ");
			RadioButton rb2 = new RadioButton("Clear prior data");
			
			ToggleGroup bg = new ToggleGroup();
			bg.getToggles().add(rb1);
			bg.getToggles().add(rb2);
			rb2.setSelected(true);
			
			HBox hbox = new HBox();
			hbox.getChildren().add(rb1);
			hbox.getChildren().add(rb2);
			numhexesdialog.getDialogPane().setContent(hbox);
			ButtonType ok1 = new ButtonType("OK");
			ButtonType cancel = new ButtonType("Cancel");
			numhexesdialog.getDialogPane().getButtonTypes().addAll(ok1,cancel);
			
			Optional<ButtonType> result = numhexesdialog.showAndWait();
			// Only the Cancel choice stops here; OK goes on to the file chooser.
			if (result.isPresent() && result.get()==cancel) {
				return;
			}

		    FileChooser fc = new FileChooser();
			ExtensionFilter extFilter = 
                    new ExtensionFilter(" Properties File (*.properties)", "*.prop*");
	        fc.getExtensionFilters().add(extFilter);

        	
	    	// Starts the chooser in the last directory recorded by a load or save, when there is
	    	// one.
	    	File d = FileSaveLoad.getLastUsedDir();
			if (d != null) {
				fc.setInitialDirectory(d);
			}
			
			File f = fc.showOpenDialog(null);
			if (f != null) {
				// Clearing waits for a chosen file, so cancelling the file chooser keeps the data.
				if (rb2.isSelected()) {
					// Empties all nine shared tables, so the file's entries become the whole
					// configuration.
					WorldAndNameData.CULTURE_ATTRRIBUTE_OPTIONS.clear();
					WorldAndNameData.DOMAINS_TO_SYMBOLS.clear();
					WorldAndNameData.FEATURE_ATTRIBUTES_TO_OPTIONS.clear();
					WorldAndNameData.FEATURE_TYPES_TO_ATTRIBUTES.clear();
					WorldAndNameData.LOCATION_NAME_TYPES.clear();
					WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.clear();
					WorldAndNameData.NAME_TYPES_TO_SYLLABLES.clear();
					WorldAndNameData.PERSON_NAME_TYPES.clear();
					WorldAndNameData.ENCOUNTERS_BY_TERRAIN.clear();
				}
				try {	
					FileInputStream fis = new FileInputStream(f);
					// loadProps reads into the same static tables; with Keep/Add chosen, the
					// loaded entries go into the tables as they stand.
					WorldAndNameData.loadProps(fis);
					FileSaveLoad.updateLastUsedDir(f.getParentFile());
					
					// The screen's stage is closed rather than its tabs rebuilt, because the text
					// fields still hold the data from before the load; the message asks the user
					// to reopen the screen.
					primaryStage.close();
					StandardDialog.showDialog(worldographer.getPrimaryStage(), "Configuration Loaded", 
							"World and Name Data Loaded", 
							"Reopen the world and name configuration screen to\nsee the changes",
							null, null);
			    } catch (Exception e) {
					// Any exception from opening or reading the file is reported here with its
					// stack trace.
					StandardDialog.showException(worldographer.getPrimaryStage(), "Error", "Error", 
							"There was an error while loading your file.", 
							"The stacktrace was:", e);
			    }
			}			
		});		
		
		bottombar.getChildren().add(1,loadButton);
		
		Button saveButton = new Button("Save Configuration");
		saveButton.setOnAction((event) -> {

			// Applies the on-screen edits before exporting, so the file matches what is shown.
			// Because this runs with userinitiated true, the verification dialog appears before
			// the save chooser, even when the save is then cancelled.
			applyChanges(true);
			
		    FileChooser fc = new FileChooser();
			ExtensionFilter extFilter = 
                    new ExtensionFilter(" Properties File (*.properties)", "*.properties");
	        fc.getExtensionFilters().add(extFilter);

        	
	    	File d = FileSaveLoad.getLastUsedDir();
			if (d != null) {
				fc.setInitialDirectory(d);
			}
			
			File f = fc.showSaveDialog(null);
			if (f != null) {
				try {
					// The export string is built from the static tables, which the apply above has
					// just updated.
					String exportconfig = WorldAndNameData.createExportString();

					FileOutputStream fos = new FileOutputStream(f);
			        // Written as UTF-8 regardless of the platform default charset.
			        OutputStreamWriter w = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
		            w.write(exportconfig);
		            w.flush();
		            w.close();
		            
					FileSaveLoad.updateLastUsedDir(f.getParentFile());

					StandardDialog.showDialog(worldographer.getPrimaryStage(), "Configuration Saved", 
							"World/Name Configuration Saved", "The world and name configuration was successfully saved.", 
							null, null);
			    } catch (Exception e) {
					StandardDialog.showException(worldographer.getPrimaryStage(), "Error", "Error", 
							"There was an error while saving your file.", 
							"The stacktrace was:", e);
			    }
			}			
		});		
		
		bottombar.getChildren().add(2,saveButton);
		
		return bottombar;
	}	

	@Override
	protected Node createGrid() {
		// Builds the five tabs in order and stores each in its field; handlers inside the grids
		// reach their tab through these fields to swap in rebuilt content. The null arguments
		// build the combo-driven tabs with nothing selected, so their lower sections start empty.
		TabPane tabPane = new TabPane();
		
		
		languagesTab = new Tab("Names by Language", createLanguageGrid(null));
		tabPane.getTabs().add(languagesTab);

		featuresTab = new Tab("Feature Information", createFeaturesGrid(null));
		tabPane.getTabs().add(featuresTab);

		religionsTab = new Tab("Religions", createReligionsGrid());
		tabPane.getTabs().add(religionsTab);

		culturesTab = new Tab("Cultures", createCulturesGrid());
		tabPane.getTabs().add(culturesTab);

		encountersTab = new Tab("Encounters", createEncountersGrid(null));
		tabPane.getTabs().add(encountersTab);

		return tabPane;
	}

	/**
	 * Builds the feature tab: a top row with the type combo and buttons, and a scrolling grid that
	 * the combo's handler fills with the selected type's attributes. Passing a type name selects
	 * it so its section is drawn at once.
	 */
	private Node createFeaturesGrid(String selectedfeature) {
		GridPane gp2 = new GridPane();

		ScrollPane scrollpane = new ScrollPane();
		GridPane gp1 = new GridPane();
		gp1.setHgap(3);
		gp1.setVgap(3);

		int count = 0;

		Label l1 = new Label("Select Feature:");
		gp1.add(l1, 0, 0);

	    // Refills the shared combo with the feature types in sorted order, since the TreeSet sorts
	    // the keys.
	    featuresListCombo.getItems().removeAll(featuresListCombo.getItems());
	    TreeSet<String> treeset = new TreeSet<>(WorldAndNameData.FEATURE_TYPES_TO_ATTRIBUTES.keySet());
	    featuresListCombo.getItems().addAll(treeset);
	    gp1.add(featuresListCombo, 1, 0);
	    // The handler is replaced on each rebuild so it points at this build's gp2; each selection
	    // empties the grid and redraws from row 0.
	    featuresListCombo.setOnAction((event) -> {
	    	
			gp2.getChildren().removeAll(gp2.getChildren());
			if (featuresListCombo.getSelectionModel().getSelectedItem() != null) {
				createFeatureSectionWrapper(gp2, 0, featuresListCombo.getSelectionModel().getSelectedItem());
			}
	    });
	    
	    // Selecting after the handler is attached lets the handler draw the section; the name may
	    // be a type from the add button below that has no attributes yet.
	    if (selectedfeature != null) {
	    	featuresListCombo.getSelectionModel().select(selectedfeature);
	    }

		Button removeSelected = new Button("Remove Selected");
		gp1.add(removeSelected, 2, 0);
		removeSelected.setOnAction((event -> {
			Alert alert = new Alert(AlertType.CONFIRMATION);
			alert.setTitle("Confirm Remove Selected");
			alert.setHeaderText("Confirm Remove Selected");
			alert.setContentText("Are you sure you wish to delete '" + featuresListCombo.getSelectionModel().getSelectedItem() +  "'?");

			Optional<ButtonType> result = alert.showAndWait();
			if (result.isPresent() && result.get() == ButtonType.OK){
				String fe = featuresListCombo.getSelectionModel().getSelectedItem();

				// The feature type's attributes are removed along with their "type.attr" option
				// entries. A type that was added but has no attributes yet has none to remove.
				Set<String> attrs = WorldAndNameData.FEATURE_TYPES_TO_ATTRIBUTES.remove(fe);
				if (attrs != null) {
					for (String attr : attrs) {
						WorldAndNameData.FEATURE_ATTRIBUTES_TO_OPTIONS.remove(fe + '.' + attr);
					}
				}
				
				//Update combo selection
			    featuresListCombo.getItems().removeAll(featuresListCombo.getItems());
			    TreeSet<String> ts = new TreeSet<>(WorldAndNameData.FEATURE_TYPES_TO_ATTRIBUTES.keySet());
			    featuresListCombo.getItems().addAll(ts);
			    // After the removal the first remaining type, if any, is selected so the lower
			    // grid shows a type that still exists.
			    featuresListCombo.getSelectionModel().select(0);

			    //Update existing contents
			    List<String> toRemove = new ArrayList<>();
			    // Field keys are the type name, a tab, then the attribute, so the prefix with a
			    // tab matches only this type: removing "Tower" leaves the fields of "Towers"
			    // alone.
			    for (String key : featureTFs.keySet()) {
			    	if (key.startsWith(fe + '\t')) {
			    		toRemove.add(key);
			    	}
			    }
			    // Its remove checkboxes are forgotten too, so a later apply does not look up the
			    // removed type's attributes.
			    toRemove.forEach(featureTFs.keySet()::remove);
			    toRemove.forEach(removeFeatureCBsMap.keySet()::remove);
			}
		}));

		Button addtablebutton = new Button("Add New Feature Type");
		addtablebutton.setOnAction((event) -> {
			TextInputDialog dialog = new TextInputDialog();
			dialog.setTitle("Add Feature Type");
			dialog.setHeaderText("Enter New Feature Name");
			dialog.setContentText("Feature Name:");

			Optional<String> result = dialog.showAndWait();
			if (result.isPresent()){
				// Saves typed edits first, because the rebuild makes new text fields from the
				// data. The new type is not stored here; it is only selected, and enters
				// FEATURE_TYPES_TO_ATTRIBUTES when its first attribute is added.
				applyChanges(false);
				
				featuresTab.setContent(createFeaturesGrid(result.get()));
			}
		});
		gp1.add(addtablebutton, 4, 0);

		
		gp2.setHgap(3);
		gp2.setVgap(3);
		
		numBuildingRows = count;
		scrollpane.setContent(gp2);
		
		scrollpane.setVvalue(0.0);

		BorderPane bp = new BorderPane();
		bp.setTop(gp1);
		bp.setCenter(scrollpane);
		
		return bp;
	}

	/**
	 * Lists each domain in DOMAINS_TO_SYMBOLS as a label, a field with its symbols joined by
	 * commas and a remove checkbox. The add button sits in row 0 of the scrolling grid, so domains
	 * start at row 1; gp1 stays empty here.
	 */
	private Node createReligionsGrid() {
		GridPane gp2 = new GridPane();

		ScrollPane scrollpane = new ScrollPane();
		GridPane gp1 = new GridPane();
		gp1.setHgap(3);
		gp1.setVgap(3);

		int count = 0;

		Button addtablebutton = new Button("Add Domain");
		gp2.add(addtablebutton,0,count);
		addtablebutton.setOnAction((event) -> {
			TextInputDialog dialog = new TextInputDialog();
			dialog.setTitle("Add Domain");
			dialog.setHeaderText("Enter New Domain Name");
			dialog.setContentText("Domain Name:");

			Optional<String> result = dialog.showAndWait();
			if (result.isPresent()){
				// The empty symbol set gives the new domain a row after the rebuild; applyChanges
				// leaves it alone since no field is registered for it yet.
				WorldAndNameData.DOMAINS_TO_SYMBOLS.put(result.get(), new TreeSet<>());
				applyChanges(false);
				religionsTab.setContent(createReligionsGrid());
			}
		});


		count++;
		for (String domain : WorldAndNameData.DOMAINS_TO_SYMBOLS.keySet()) {
			
			Label name = new Label(domain + " symbols:");
			gp2.add(name, 0, count);
			
			// Joins with commas, the separator applyChanges splits on: {Ankh, Sun} shows as
			// "Ankh,Sun" and splits back to the same set. An empty set shows an empty field, which
			// splits back to a set holding one empty string.
			StringBuilder optionstring = new StringBuilder();
			for (String opt : WorldAndNameData.DOMAINS_TO_SYMBOLS.get(domain)) {
				if (optionstring.length() > 0) {
					optionstring.append(",");
				}
				optionstring.append(opt);
			}
			TextField ftf = new TextField(optionstring.toString());
			ftf.setMinWidth(400);
			religionTFs.put(domain, ftf);
			gp2.add(ftf, 1, count);

			CheckBox removecb = new CheckBox("Remove");
			gp2.add(removecb,2,count);
			removeReligionCBsMap.put(domain, removecb);

			
			count++;
		}
		gp2.setHgap(3);
		gp2.setVgap(3);
		numBuildingRows = count; 
		scrollpane.setContent(gp2);

		BorderPane bp = new BorderPane();
		bp.setTop(gp1);
		bp.setCenter(scrollpane);

		return bp;

	}
	/**
	 * Builds the encounter tab: terrain combo, level combo and buttons on top, and a scrolling
	 * grid that shows the rows for the chosen terrain at the chosen level.
	 */
	private Node createEncountersGrid(String selectedTerrain) {
		GridPane gp2 = new GridPane();
		ScrollPane scrollpane = new ScrollPane();

		GridPane gp1 = new GridPane();
		gp1.setHgap(3);
		gp1.setVgap(3);

		int count = 0;

		Label l1 = new Label("Select Terrain & Level:");
		gp1.add(l1, 0, 0);

		// Refills the shared terrain combo with the terrains in ENCOUNTERS_BY_TERRAIN, sorted.
		terrainListCombo.getItems().removeAll(terrainListCombo.getItems());
		TreeSet<String> treeset = new TreeSet<>(WorldAndNameData.ENCOUNTERS_BY_TERRAIN.keySet());
		terrainListCombo.getItems().addAll(treeset);
		gp1.add(terrainListCombo, 1, 0);
		// Redraws the chosen terrain at whatever level the level combo currently holds.
		terrainListCombo.setOnAction((event) -> {

			gp2.getChildren().removeAll(gp2.getChildren());
			if (terrainListCombo.getSelectionModel().getSelectedItem() != null) {
				createEncounterSectionWrapper(gp2, 0,
						terrainListCombo.getSelectionModel().getSelectedItem(), encounterLevelListCombo.getSelectionModel().getSelectedItem());
			}
		});

		if (selectedTerrain != null) {
			terrainListCombo.getSelectionModel().select(selectedTerrain);
		}
		gp1.add(encounterLevelListCombo, 2,0);
		// Selects "Medium", index 1 of levels, on each rebuild.
		encounterLevelListCombo.getSelectionModel().select(1);
		// Changing the level redraws the same terrain at the new level; nothing is drawn until a
		// terrain is chosen.
		encounterLevelListCombo.setOnAction((event) -> {

			gp2.getChildren().removeAll(gp2.getChildren());
			if (terrainListCombo.getSelectionModel().getSelectedItem() != null) {
				createEncounterSectionWrapper(gp2, 0,
						terrainListCombo.getSelectionModel().getSelectedItem(), encounterLevelListCombo.getSelectionModel().getSelectedItem());
			}
		});
		if (selectedTerrain != null) {
			terrainListCombo.getSelectionModel().select(selectedTerrain);
		}

		Button removeSelected = new Button("Remove Selected");
		gp1.add(removeSelected, 3, 0);
		removeSelected.setOnAction(event -> {
			Alert alert = new Alert(AlertType.CONFIRMATION);
			alert.setTitle("Confirm Remove Selected");
			alert.setHeaderText("Confirm Remove Selected");
			alert.setContentText("Are you sure you wish to delete '" + terrainListCombo.getSelectionModel().getSelectedItem() +  "'?");

			Optional<ButtonType> result = alert.showAndWait();
			if (result.isPresent() && result.get() == ButtonType.OK){
				String fe = terrainListCombo.getSelectionModel().getSelectedItem();

				// Removes the terrain together with the maps of all its levels.
				WorldAndNameData.ENCOUNTERS_BY_TERRAIN.remove(fe);
				// Forgets the removed terrain's rows, so a later apply does not look it up.
				encounterKeyTFs.keySet().removeIf(key -> key.startsWith(fe + '\t'));
				removeEncounterCBsMap.keySet().removeIf(key -> key.startsWith(fe + '\t'));

				//Update combo selection
				terrainListCombo.getItems().removeAll(terrainListCombo.getItems());
				TreeSet<String> ts = new TreeSet<>(WorldAndNameData.ENCOUNTERS_BY_TERRAIN.keySet());
				terrainListCombo.getItems().addAll(ts);
				// Selects the first remaining terrain, if any.
				terrainListCombo.getSelectionModel().select(0);

			}
		});

		Button addTerrainButton = new Button("Add New Terrain Type");
		addTerrainButton.setOnAction((event) -> {
			TextInputDialog dialog = new TextInputDialog();
			dialog.setTitle("Add Terrain Type");
			dialog.setHeaderText("Enter New Terrain Name");
			dialog.setContentText("Terrain Name:");

			Optional<String> result = dialog.showAndWait();
			if (result.isPresent()){
				// Edits are applied before the tab is rebuilt with the new name passed in, since
				// the rebuild makes fresh fields from the data.
				applyChanges(false);

				encountersTab.setContent(createEncountersGrid(result.get()));
				// The new terrain is only added to the combo. Its map in ENCOUNTERS_BY_TERRAIN is
				// made when its first row is added.
				terrainListCombo.getItems().add(result.get());
				terrainListCombo.getSelectionModel().select(result.get());

			}
		});
		gp1.add(addTerrainButton, 4, 0);

		gp2.setHgap(3);
		gp2.setVgap(3);

		numBuildingRows = count;
		scrollpane.setContent(gp2);

		scrollpane.setVvalue(0.0);

		BorderPane bp = new BorderPane();
		bp.setTop(gp1);
		bp.setCenter(scrollpane);

		return bp;
	}
	
	/**
	 * Lists each culture attribute with its options joined by semicolons and a remove checkbox;
	 * the add button sits on the top row.
	 */
	private Node createCulturesGrid() {
		GridPane gp2 = new GridPane();

		ScrollPane scrollpane = new ScrollPane();
		GridPane gp1 = new GridPane();
		gp1.setHgap(3);
		gp1.setVgap(3);

		int count = 0;

		Button addtablebutton = new Button("Add New Attribute");
		gp1.add(addtablebutton,1,count);
		addtablebutton.setOnAction((event) -> {
			TextInputDialog dialog = new TextInputDialog();
			dialog.setTitle("Add Culture Attribute"); 
			dialog.setHeaderText("Enter New Culture Attribute");
			dialog.setContentText("Attribute Name:");

			Optional<String> result = dialog.showAndWait();
			if (result.isPresent()){
				// Keys are stored with the "CultureData." prefix and the name trimmed, so the loop
				// below can strip exactly twelve characters; the empty option set makes the new
				// attribute appear as a row.
				WorldAndNameData.CULTURE_ATTRRIBUTE_OPTIONS.put("CultureData." + result.get().trim(), new TreeSet<>());
				applyChanges(false);
				culturesTab.setContent(createCulturesGrid());
			}
		});

		// Every key is taken to begin with the twelve-character "CultureData." prefix, so
		// "CultureData.Food" is labelled "Food:"; a key shorter than twelve characters makes
		// substring throw.
		for (String key : WorldAndNameData.CULTURE_ATTRRIBUTE_OPTIONS.keySet()) {
			// strip the "CultureData." prefix
			String k = key.substring(12);
			
			Label name = new Label(k + ":");
			gp2.add(name, 0, count);
			
			StringBuilder optionstring = new StringBuilder();
			for (String opt : WorldAndNameData.CULTURE_ATTRRIBUTE_OPTIONS.get(key)) {
				if (optionstring.length() > 0) {
					optionstring.append(";"); // options hold [a,b] lists, so ";" parts them as in the data file
				}
				optionstring.append(opt);
			}
			TextField ftf = new TextField(optionstring.toString());
			ftf.setMinWidth(400);
			cultureTFs.put(key, ftf);
			gp2.add(ftf, 1, count);

			CheckBox removecb = new CheckBox("Remove");
			gp2.add(removecb,2,count);
			removeCultureCBsMap.put(key, removecb);

			
			count++;
		}
		gp2.setHgap(3);
		gp2.setVgap(3);
		numBuildingRows = count; 
		scrollpane.setContent(gp2);

		BorderPane bp = new BorderPane();
		bp.setTop(gp1);
		bp.setCenter(scrollpane);

		return bp;
	}

	
	
	/**
	 * Builds the language tab: a combo with Remove, Clone and Add buttons on top, and a scrolling
	 * grid the combo fills with the chosen language's location and person naming sections.
	 */
	private Node createLanguageGrid(String selectedlanguage) {
		GridPane gp2 = new GridPane();

		ScrollPane scrollpane = new ScrollPane();
		GridPane gp1 = new GridPane();
		gp1.setHgap(3);
		gp1.setVgap(3);

		int count = 0;

		Label l1 = new Label("Select Language:");
		gp1.add(l1, 0, 0);

	    languagesListCombo.getItems().removeAll(languagesListCombo.getItems());
	    
	    // Offers the sorted union of location and person name types, so a language present in only
	    // one of them still appears once.
	    Set<String> languages = new TreeSet<>();
	    languages.addAll(WorldAndNameData.LOCATION_NAME_TYPES);
	    languages.addAll(WorldAndNameData.PERSON_NAME_TYPES);
	    languagesListCombo.getItems().addAll(languages);
	    gp1.add(languagesListCombo, 1, 0);
	    languagesListCombo.setOnAction((event) -> {
	    	
			gp2.getChildren().removeAll(gp2.getChildren());
			
			if (languagesListCombo.getSelectionModel().getSelectedItem() != null) {
				createLanguageSectionWrapper(gp2, 0, languagesListCombo.getSelectionModel().getSelectedItem());
			}
	    });
	    
	    // Selecting after the handler is attached draws the named language's section, such as a
	    // language just added.
	    if (selectedlanguage != null) {
		    languagesListCombo.getSelectionModel().select(selectedlanguage);
	    }

		Button removeSelected = new Button("Remove Selected");
		gp1.add(removeSelected, 2, 0);
		removeSelected.setOnAction((event -> {
			if (languagesListCombo.getSelectionModel().getSelectedItem() != null) {
				Alert alert = new Alert(AlertType.CONFIRMATION);
				alert.setTitle("Confirm Remove Selected");
				alert.setHeaderText("Confirm Remove Selected");
				alert.setContentText("Are you sure you wish to delete '"
						+ languagesListCombo.getSelectionModel().getSelectedItem() + "'?");

				Optional<ButtonType> result = alert.showAndWait();
				if (result.isPresent() && result.get() == ButtonType.OK) {
					
					//Syllables
					Iterator<String> nameiter = WorldAndNameData.NAME_TYPES_TO_SYLLABLES.keySet().iterator();
					while(nameiter.hasNext()) {
						String k = nameiter.next();
						if ( k.equals("LocationName." + languagesListCombo.getSelectionModel().getSelectedItem()) 
								|| k.startsWith("LocationName." + languagesListCombo.getSelectionModel().getSelectedItem() + ".")) {
							nameiter.remove();
						}
						else if ( k.equals("PersonName." + languagesListCombo.getSelectionModel().getSelectedItem()) 
								|| k.startsWith("PersonName." + languagesListCombo.getSelectionModel().getSelectedItem() + ".")) {
							nameiter.remove();
						}
						
					}
					//Construction Rules
					Iterator<String> syllableiter = WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.keySet().iterator();
					while(syllableiter.hasNext()) {
						String k = syllableiter.next(); 
						if ( k.equals("LocationName." + languagesListCombo.getSelectionModel().getSelectedItem()) 
								|| k.startsWith("LocationName." + languagesListCombo.getSelectionModel().getSelectedItem() + ".")) {
							syllableiter.remove();
						}
						else if ( k.equals("PersonName." + languagesListCombo.getSelectionModel().getSelectedItem()) 
								|| k.startsWith("PersonName." + languagesListCombo.getSelectionModel().getSelectedItem() + ".")) {
							syllableiter.remove();
						}
					}
					
					// Dropped from both type sets, whichever ones held it.
					WorldAndNameData.LOCATION_NAME_TYPES.remove(languagesListCombo.getSelectionModel().getSelectedItem());
					WorldAndNameData.PERSON_NAME_TYPES.remove(languagesListCombo.getSelectionModel().getSelectedItem());
					
					//Update combo selection
					languagesListCombo.getItems().remove(languagesListCombo.getSelectionModel().getSelectedItem());
					// Selects the first remaining language after the removed one is taken out of
					// the combo.
					languagesListCombo.getSelectionModel().select(0);

				}
			}
		}));
		
		Button cloneSelected = new Button("Clone Selected");
		cloneSelected.setOnAction((event -> {
			if (languagesListCombo.getSelectionModel().getSelectedItem() != null) {
				TextInputDialog dialog = new TextInputDialog("");
				dialog.setTitle("Clone Language");
				dialog.setHeaderText("Clone Language");
				dialog.setContentText("Enter the language name:");

				Optional<String> result = dialog.showAndWait();
				if (result.isPresent()) {	
					System.out.println("clone new name:"+result.get());

					// Copies are gathered in a separate map and put in after the scan, since
					// putting into NAME_TYPES_TO_SYLLABLES while iterating its key set would break
					// the iteration.
					Map<String,Set<String>> toaddsyllablesets = new TreeMap<>();
					for (String k : WorldAndNameData.NAME_TYPES_TO_SYLLABLES.keySet()) {
						// restofkey is what follows the source name in the key: for
						// "PersonName.Elvish.F1" with source "Elvish" it is ".F1", so a clone
						// named "Dwarvish" gets "PersonName.Dwarvish.F1". It is computed for every
						// key but used only for the source's keys.
						String restofkey = k.substring(k.indexOf(languagesListCombo.getSelectionModel().getSelectedItem())
								+languagesListCombo.getSelectionModel().getSelectedItem().length());

						if ( k.equals("LocationName." + languagesListCombo.getSelectionModel().getSelectedItem())
								|| k.startsWith("LocationName." + languagesListCombo.getSelectionModel().getSelectedItem() + ".")) {
							// The clone gets copies of the source's sets, so in-place edits to one
							// language's sets do not show up in the other.
							toaddsyllablesets.put("LocationName." + result.get() + restofkey, new TreeSet<>(WorldAndNameData.NAME_TYPES_TO_SYLLABLES.get(k)));
						}
						else if ( k.equals("PersonName." + languagesListCombo.getSelectionModel().getSelectedItem())
								|| k.startsWith("PersonName." + languagesListCombo.getSelectionModel().getSelectedItem() + ".")) {
							toaddsyllablesets.put("PersonName." + result.get() + restofkey, new TreeSet<>(WorldAndNameData.NAME_TYPES_TO_SYLLABLES.get(k)));
						}
					}
					for (String k : toaddsyllablesets.keySet()) {
						WorldAndNameData.NAME_TYPES_TO_SYLLABLES.put(k,toaddsyllablesets.get(k));
					}
					
					Map<String,Set<String>> toaddconrules = new TreeMap<>();
					for (String k : WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.keySet()) {
						String restofkey = k.substring(k.indexOf(languagesListCombo.getSelectionModel().getSelectedItem())
								+languagesListCombo.getSelectionModel().getSelectedItem().length());

						if ( k.equals("LocationName." + languagesListCombo.getSelectionModel().getSelectedItem())
								|| k.startsWith("LocationName." + languagesListCombo.getSelectionModel().getSelectedItem() + ".")) {
							// Rule sets are copied the same way; the parent set's "name:fraction"
							// entries come along, so the clone starts with the source's
							// percentages.
							toaddconrules.put("LocationName." + result.get() + restofkey, new TreeSet<>(WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.get(k)));
						}
						else if ( k.equals("PersonName." + languagesListCombo.getSelectionModel().getSelectedItem())
								|| k.startsWith("PersonName." + languagesListCombo.getSelectionModel().getSelectedItem() + ".")) {
							toaddconrules.put("PersonName." + result.get() + restofkey, new TreeSet<>(WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.get(k)));
						}
					}
					for (String k : toaddconrules.keySet()) {
						WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.put(k,toaddconrules.get(k));
					}

					
					// The clone goes into both type sets whatever the source was in, and is
					// selected in the combo, which draws its section.
					WorldAndNameData.LOCATION_NAME_TYPES.add(result.get());
					WorldAndNameData.PERSON_NAME_TYPES.add(result.get());
					
					languagesListCombo.getItems().add(result.get());
					languagesListCombo.getSelectionModel().select(result.get());
				}
			}
		}));
		gp1.add(cloneSelected, 3, 0);
		
		Button addtablebutton = new Button("Add Language");
		addtablebutton.setOnAction((event) -> {
			TextInputDialog dialog = new TextInputDialog();
			dialog.setTitle("New Language");
			dialog.setHeaderText("Enter New Language Name");
			dialog.setContentText("Langauge Name:");

			Optional<String> result = dialog.showAndWait();
			if (result.isPresent()){
				// Edits are saved before the rebuild makes new fields from the data. The new
				// language has no rules or sets yet, so its sections show only the add buttons.
				applyChanges(false);
				
				WorldAndNameData.LOCATION_NAME_TYPES.add(result.get());
				WorldAndNameData.PERSON_NAME_TYPES.add(result.get());
				
			    languagesListCombo.getItems().removeAll(languagesListCombo.getItems());
			    languagesListCombo.getItems().addAll(WorldAndNameData.LOCATION_NAME_TYPES);
				
				languagesTab.setContent(createLanguageGrid(result.get()));
			}
		});
		gp1.add(addtablebutton, 4, 0);

		gp2.setHgap(3);
		gp2.setVgap(3);

		numBuildingRows = count;
		scrollpane.setContent(gp2);
		
		scrollpane.setVvalue(0.0);

		BorderPane bp = new BorderPane();
		bp.setTop(gp1);
		bp.setCenter(scrollpane);

		return bp;
	}
 
 	/**
 	 * Draws one feature type's heading, add-attribute button, instructions and one row per
 	 * attribute, starting at row count, and registers each row's field and checkbox in featureTFs
 	 * and removeFeatureCBsMap.
 	 */
 	private void createFeatureSectionWrapper(GridPane gp2, int count, String featuretype) {
		Label l = new Label(featuretype); 
		Font f = l.getFont();
		l.setFont(Font.font(f.getFamily(), FontWeight.BOLD, 20));
		gp2.add(l, 0, count);
		
		//Add attribute button
		Button addtablebutton = new Button("Add New Attribute");
		addtablebutton.setOnAction((event) -> {
			TextInputDialog dialog = new TextInputDialog();
			dialog.setTitle("Add Feature Data for Feature Type");
			dialog.setHeaderText("Enter New Feature Data Name");
			dialog.setContentText("Feature Data Name:");

			Optional<String> result = dialog.showAndWait();
			if (result.isPresent()){
				// Edits are applied first so they survive the rebuild. The type's attribute set is
				// created when missing, which is how a newly added type enters
				// FEATURE_TYPES_TO_ATTRIBUTES.
				applyChanges(false);
				Set<String> ftoa = WorldAndNameData.FEATURE_TYPES_TO_ATTRIBUTES.get(featuretype);
				if (ftoa == null) ftoa = new TreeSet<>();
				ftoa.add(result.get());
				WorldAndNameData.FEATURE_TYPES_TO_ATTRIBUTES.put(featuretype,ftoa);
				
				// Each new attribute gets an options set holding one empty string, so the rows
				// below find options to join and its field starts empty.
				Set<String> al = new TreeSet<>();
				al.add("");
				WorldAndNameData.FEATURE_ATTRIBUTES_TO_OPTIONS.put(featuretype + "." + result.get(), al);
				
				featuresTab.setContent(createFeaturesGrid(featuretype));
			}
		});
		
		gp2.add(addtablebutton,1,count);
		count++;

		Label instrlabel = new Label("Separate options by ;'s. Use [] and commas for variations: Option 1;Option [a,b,c];3rd choice");
		gp2.add(instrlabel, 0, count, 4, 1);
		count++;
		

		// A type with no attribute set draws only the heading, add button and instructions.
		Set<String> attributes = WorldAndNameData.FEATURE_TYPES_TO_ATTRIBUTES.get(featuretype);
		if (attributes != null) {
			
			for (String key : attributes) {
				// The trimmed name is used for the option lookup, the label and the field keys.
				key = key.trim();



				Set<String> options = WorldAndNameData.FEATURE_ATTRIBUTES_TO_OPTIONS.get(featuretype + "." + key);
				
				Label syllname = new Label(key + " values:");
				gp2.add(syllname, 0, count);
				
				// Options are joined with semicolons, the separator applyChanges splits on;
				// {"Intact", "In ruins"} shows as "In ruins;Intact", in TreeSet order.
				StringBuilder optionstring = new StringBuilder();
				for (String opt : options) {
					if (optionstring.length() > 0) {
						optionstring.append(";");
					}
					optionstring.append(opt);
				}
				TextField ftf = new TextField(optionstring.toString());
				ftf.setMinWidth(400);
				// keyed by feature type and attribute, separated by a tab
				featureTFs.put(featuretype + '\t' + key, ftf);
				gp2.add(ftf, 1, count);

				CheckBox removecb = new CheckBox("Remove Option");
				gp2.add(removecb,2,count);
				removeFeatureCBsMap.put(featuretype + '\t' + key, removecb);

				count++;			
			}
		}

		Button resetbutton = new Button("Reset");
		resetbutton.setOnAction((event -> {
		}));
		
		
		count++;
	}
 
 	/**
 	 * Clears the grid and lists the encounters for one terrain and level. The add-row button
 	 * makes the terrain's map and the level's map when they do not exist yet.
 	 */
 	private void createEncounterSectionWrapper(GridPane gp2, int count, String terrainType, String level) {
		// The grid is emptied first because the add-row button calls this method again on the same
		// grid to redraw it.
		gp2.getChildren().clear();
		Label l = new Label(terrainType);
		Font f = l.getFont();
		l.setFont(Font.font(f.getFamily(), FontWeight.BOLD, 20));
		gp2.add(l, 0, count);

		Button addOptionGroup = new Button("Add New Row");
		// An effectively final copy lets the handler pass the start row, since count changes
		// below.
		int finalCount = count;
		addOptionGroup.setOnAction((event) -> {
			// computeIfAbsent makes the terrain's map and then the level's map on first use, so a
			// terrain that so far exists only in the combo gains its data here.
			Map<String, Map<String,Pair<String,String>>> oneTerrainsEncounters = WorldAndNameData.ENCOUNTERS_BY_TERRAIN.computeIfAbsent(terrainType, k -> new TreeMap<>());
			Map<String, Pair<String,String>> oneTerrainAndLevelsEncounters = oneTerrainsEncounters.computeIfAbsent(level, k -> new TreeMap<>());

			// The key is "New " plus a whole number from 0 to 9999; Math.random() of 0.4217 gives
			// "New 4217". A key already present is overwritten by put. No apply runs first, and
			// the redraw makes fresh fields from the data.
			String key = "New " + (int)(Math.random() * 10_000);
			oneTerrainAndLevelsEncounters.put(key,new Pair<>(key,"Enter new description"));
			createEncounterSectionWrapper(gp2, finalCount, terrainType,level);
		});
		gp2.add(addOptionGroup,1,count);
		count++;


		Label instrlabel = new Label("Separate options by ;'s. Use [] and commas for variations: Option 1;Option [a,b,c];3rd choice");
		gp2.add(instrlabel, 0, count, 4, 1);
		count++;

		// Nothing is listed when the terrain has no map yet or no level is chosen.
		Map<String, Map<String,Pair<String,String>>> oneTerrainsEncounters = WorldAndNameData.ENCOUNTERS_BY_TERRAIN.get(terrainType);
		if (oneTerrainsEncounters != null && level != null) {

			Map<String, Pair<String,String>> oneTerrainAndLevelsEncounters = oneTerrainsEncounters.get(level);
			if (oneTerrainAndLevelsEncounters != null) {
				for (String key : oneTerrainAndLevelsEncounters.keySet()) {
					Pair<String, String> idToDesc = oneTerrainAndLevelsEncounters.get(key);
					TextField encounterKeyTF = new TextField(key);
					// Each row registers under terrain, level and key joined by tabs; applyChanges
					// writes the key field and description field back under that key.
					encounterKeyTFs.put(terrainType + "\t" + level + "\t" + key, encounterKeyTF);
					gp2.add(encounterKeyTF, 0, count);

					TextField encounterValueTF = new TextField(idToDesc.getValue());
					encounterValueTFs.put(terrainType + "\t" + level + "\t" + key, encounterValueTF);
					encounterValueTF.setMinWidth(400);
					gp2.add(encounterValueTF, 1, count);

					CheckBox removecb = new CheckBox("Remove Option");
					gp2.add(removecb, 2, count);
					removeEncounterCBsMap.put(terrainType + "\t" + level + "\t" + key, removecb);

					count++;
				}
			}
		}

		Button resetbutton = new Button("Reset");
		resetbutton.setOnAction((event -> {
		}));
		count++;
	}
 
	/**
	 * Draws the language heading, then the Location Naming part and the Person Naming part, each
	 * with add-rule and add-set buttons above the rows that createLanguageSection draws; each call
	 * returns the row after its last row so the next part follows.
	 */
	private void createLanguageSectionWrapper(GridPane gp2, int count, String languagetype) {
		Label l = new Label(languagetype);
		
		Font f = l.getFont();
		l.setFont(Font.font(f.getFamily(), FontWeight.BOLD, 20));
		gp2.add(l, 0, count);
		
		

		count++;

		Label locname = new Label("Location Naming");
		locname.setFont(Font.font(f.getFamily(), FontWeight.BOLD, 16));
		gp2.add(locname, 0, count);
		
		Button addlocrule = new Button("Add Construction Rule");
		addlocrule.setOnAction((event) -> {
			TextInputDialog dialog = new TextInputDialog();
			dialog.setTitle("New Construction Rule");
			dialog.setHeaderText("Enter New Rule Name");
			dialog.setContentText("Construction Rule Name:");

			Optional<String> result = dialog.showAndWait();
			if (result.isPresent()){
				// Applies edits first. A new rule enters the parent set as "name:0", a 0% share,
				// and its child key gets the placeholder syllable keys "A,B,C" as one entry:
				// language "Elvish" and name "R2" store "R2:0" under "LocationName.Elvish" and
				// {"A,B,C"} under "LocationName.Elvish.R2".
				applyChanges(false);
				
	            Set<String> conrulekeys = WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.get("LocationName." + languagetype);
	            if (conrulekeys == null) {
	            	conrulekeys = new TreeSet<>();
	            }
	            conrulekeys.add(result.get()+":0");
	            WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.put("LocationName." + languagetype, conrulekeys);

	            Set<String> vals = new TreeSet<>();
	            vals.add("A,B,C");
	            WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.put("LocationName." + languagetype + '.' + result.get(),vals);
	            
	            languagesTab.setContent(createLanguageGrid(languagetype));
			}  				
			
		});
		gp2.add(addlocrule, 1, count);
		
		Button addlocsyllables = new Button("Add Syllable Set");
		addlocsyllables.setOnAction((event) -> {
			TextInputDialog dialog = new TextInputDialog();
			dialog.setTitle("New Syllable Set");
			dialog.setHeaderText("Enter Syllable Set Name");
			dialog.setContentText("Syllable Set Name:");

			Optional<String> result = dialog.showAndWait();
			if (result.isPresent()){
				// A syllable set's parent set holds plain names with no share. The placeholder
				// "A,B,C" is a single entry here; the next apply splits the field on commas into
				// A, B and C.
				applyChanges(false);
			
	            Set<String> sskeys = WorldAndNameData.NAME_TYPES_TO_SYLLABLES.get("LocationName." + languagetype);
	            if (sskeys == null) {
	            	sskeys = new TreeSet<>();
	            }
	            sskeys.add(result.get());
	            WorldAndNameData.NAME_TYPES_TO_SYLLABLES.put("LocationName." + languagetype, sskeys);

	            Set<String> vals = new TreeSet<>();
	            vals.add("A,B,C");
	            WorldAndNameData.NAME_TYPES_TO_SYLLABLES.put("LocationName." + languagetype + '.' + result.get(),vals);

	            languagesTab.setContent(createLanguageGrid(languagetype));
			}  				
		});
		gp2.add(addlocsyllables, 2, count);
		

		count++;

		// Location rows start below the buttons; the returned row places the Person Naming heading
		// after them.
		count = createLanguageSection(gp2, count, languagetype, "LocationName.");

		Label personname = new Label("Person Naming");
		personname.setFont(Font.font(f.getFamily(), FontWeight.BOLD, 16));
		gp2.add(personname, 0, count);
		
		Button addpersonrule = new Button("Add Construction Rule");
		gp2.add(addpersonrule, 1, count);
		addpersonrule.setOnAction((event) -> {
			TextInputDialog dialog = new TextInputDialog();
			dialog.setTitle("New Construction Rule");
			dialog.setHeaderText("Enter New Rule Name");
			dialog.setContentText("Construction Rule Name:");

			Optional<String> result = dialog.showAndWait();
			if (result.isPresent()){
				// Same as the location rule handler above, but under the "PersonName." prefix.
				applyChanges(false);
				
	            Set<String> conrulekeys = WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.get("PersonName." + languagetype);
	            if (conrulekeys == null) {
	            	conrulekeys = new TreeSet<>();
	            }
	            conrulekeys.add(result.get()+":0");
	            WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.put("PersonName." + languagetype, conrulekeys);

	            Set<String> vals = new TreeSet<>();
	            vals.add("A,B,C");
	            WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.put("PersonName." + languagetype + '.' + result.get(),vals);
	            
	            languagesTab.setContent(createLanguageGrid(languagetype));
			}  				
			
		});
		
		Button addpersonsyllables = new Button("Add Syllable Set");
		gp2.add(addpersonsyllables, 2, count);
		addpersonsyllables.setOnAction((event) -> {
			TextInputDialog dialog = new TextInputDialog();
			dialog.setTitle("New Syllable Set");
			dialog.setHeaderText("Enter Syllable Set Name");
			dialog.setContentText("Syllable Set Name:");

			Optional<String> result = dialog.showAndWait();
			if (result.isPresent()){
				// Same as the location syllable handler above, but under the "PersonName." prefix.
				applyChanges(false);
			
	            Set<String> sskeys = WorldAndNameData.NAME_TYPES_TO_SYLLABLES.get("PersonName." + languagetype);
	            if (sskeys == null) {
	            	sskeys = new TreeSet<>();
	            }
	            sskeys.add(result.get());
	            WorldAndNameData.NAME_TYPES_TO_SYLLABLES.put("PersonName." + languagetype, sskeys);

	            Set<String> vals = new TreeSet<>();
	            vals.add("A,B,C");
	            WorldAndNameData.NAME_TYPES_TO_SYLLABLES.put("PersonName." + languagetype + '.' + result.get(),vals);

	            languagesTab.setContent(createLanguageGrid(languagetype));
			}  				
			
		});

		
		count++;
		count = createLanguageSection(gp2, count, languagetype, "PersonName.");

		Button resetbutton = new Button("Reset");
		resetbutton.setOnAction((event -> {
		}));
		
		
	}
	
	
	/**
	 * Draws the rule rows, then the syllable set rows, for one prefix ("LocationName." or
	 * "PersonName.") and language, and returns the next free row.
	 */
	private int createLanguageSection(GridPane gp2, int count, String languagetype, String prefix) {
		Set<String> constructionrules = WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.get(prefix + languagetype);
		if (constructionrules != null) {
			for (String conrule : constructionrules) {
				// Each parent entry must hold a colon between name and fraction: "R1:0.25" gives
				// name "R1" and a spinner value of 25, the int cast truncating toward zero.
				String key = conrule.substring(0, conrule.indexOf(':'));
				String percent = conrule.substring(conrule.indexOf(':')+1);
				double percentdouble = Double.parseDouble(percent)*100.0;
				Set<String> syllablekeylist = WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.get(prefix + languagetype + '.' + key);
				// The rule's syllable keys are the first entry of its child set, a comma-separated
				// string such as "F1,F2".
				String syllablekeys = (String)syllablekeylist.toArray()[0];

				Label conrulename = new Label("Construction Rule " + key + ":");
				gp2.add(conrulename, 0, count);
				
				TextField conruletf = new TextField(syllablekeys);
				conRuleTFs.put(prefix + languagetype + '.' + key, conruletf);
				gp2.add(conruletf, 1, count);
				
				// The spinner is limited to 0 to 100 percent; applyChanges divides its value by
				// 100 to store the fraction.
				Spinner<Integer> percentspinner = new FocusSpinner<>(0,100,(int)percentdouble);
				conRuleSpinners.put(prefix + languagetype + '.' + key, percentspinner);
				gp2.add(percentspinner, 2, count);
				gp2.add(new Label("%"), 3, count);

				CheckBox removecb = new CheckBox("Remove Rule");
				removeConRuleCBsMap.put(prefix + languagetype + '.' + key, removecb);
				gp2.add(removecb,4,count);

				
				count++;
			}
		}

		Set<String> syllablegroups = WorldAndNameData.NAME_TYPES_TO_SYLLABLES.get(prefix + languagetype);
		if (syllablegroups != null) {
			for (String key : syllablegroups) {
				Set<String> syllablekeylist = WorldAndNameData.NAME_TYPES_TO_SYLLABLES.get(prefix + languagetype + '.' + key);
				// Joins the set's syllables with commas in TreeSet order; an empty set gives an
				// empty field.
				StringBuilder syllablekeys = new StringBuilder();
				if (syllablekeylist.size() > 0)
					syllablekeys = new StringBuilder(syllablekeylist.toArray()[0].toString());
				for (int i=1;i<syllablekeylist.size();i++) {
					syllablekeys.append(',').append(syllablekeylist.toArray()[i]);
				}
				Label syllname = new Label("Syllable Set " + key + ":");
				gp2.add(syllname, 0, count);
				
				TextField sylltf = new TextField(syllablekeys.toString());
				syllableTFs.put(prefix + languagetype + '.' + key, sylltf);
				// The field spans three columns, covering the rule rows' field, spinner and %
				// label, so both kinds of row keep their checkbox in column 4.
				gp2.add(sylltf, 1, count,3,1);

				CheckBox removecb = new CheckBox("Remove Set");
				gp2.add(removecb,4,count);
				removeSyllableSetCBsMap.put(prefix + languagetype + '.' + key, removecb);

				
				count++;
			}
		}
		
		return count;
	}


	/**
	 * Writes every registered field back into WorldAndNameData, then carries out the checked
	 * removals, then rebuilds all five tabs from the result; removals come after the writes so a
	 * checked row is not written back again. userinitiated adds the naming check at the end.
	 */
	@Override
	protected void applyChanges(boolean userinitiated)
	{
		List<String> personsubkeys = new ArrayList<>();
		List<String> locationsubkeys = new ArrayList<>();
		// Rule names are split off by prefix: keys starting with "PersonName" go to personsubkeys
		// and all others to locationsubkeys.
		for (String conrulekey : conRuleTFs.keySet()) {
			
			if (conrulekey.startsWith("PersonName")) {
				personsubkeys.add(conrulekey.substring(conrulekey.lastIndexOf('.')+1));
			}
			else {
				locationsubkeys.add(conrulekey.substring(conrulekey.lastIndexOf('.')+1));
			}
		}
		
//construction rule
		Map<String,Set<String>> overallrulemap = new HashMap<>();
		int personsubkeycount = 0;
		int locationsubkeycount = 0;
		// This loop visits the unchanged conRuleTFs keys in the same order as the first, so the
		// n-th PersonName key here matches personsubkeys.get(n) and the two counters keep each
		// list in step.
		for (String conrulekey : conRuleTFs.keySet()) {
			String overallkey = conrulekey.substring(0, conrulekey.lastIndexOf('.'));
			if (conrulekey.startsWith("PersonName")) { 
				if (overallrulemap.get(overallkey) == null) { 
					overallrulemap.put(overallkey, new TreeSet<>());
				}
				// Builds the parent entry from the spinner: rule "R1" at 25 becomes "R1:0.25".
				overallrulemap.get(overallkey).add(personsubkeys.get(personsubkeycount) + ":" + (conRuleSpinners.get(conrulekey).getValue() / 100.0));
				personsubkeycount++;
			}
			else {
				if (overallrulemap.get(overallkey) == null) {
					overallrulemap.put(overallkey,  new TreeSet<>());
				}
				overallrulemap.get(overallkey).add(locationsubkeys.get(locationsubkeycount) + ":" + (conRuleSpinners.get(conrulekey).getValue() / 100.0));
				locationsubkeycount++;
			}
			
			Set<String> al = new TreeSet<>();
			al.add(conRuleTFs.get(conrulekey).getText());
			// The child key holds a single entry, the field's text as typed, not split on commas.
			WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.put(conrulekey, al);
		}
		// Each parent with registered rule fields is replaced by the set built above; parents with
		// none keep their stored lists.
		for (String k : overallrulemap.keySet()) {
			WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.remove(k);
			WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.put(k, overallrulemap.get(k));
		}
		
//syllables
		Map<String,Set<String>> overallsyllmap = new HashMap<>();
		for (String syllkey : syllableTFs.keySet()) {
			// As with the rules, each set name (the key's last dot-segment) goes to its own
			// language's parent key.
			String overallkey = syllkey.substring(0, syllkey.lastIndexOf('.'));
			if (overallsyllmap.get(overallkey) == null) {
				overallsyllmap.put(overallkey, new TreeSet<>());
			}
			overallsyllmap.get(overallkey).add(syllkey.substring(syllkey.lastIndexOf('.')+1));
			
			// Splits on commas into a sorted set, dropping duplicates: "Ash,wyn,Ash" becomes {Ash,
			// wyn}.
			Set<String> al = new TreeSet<>(Arrays.asList(syllableTFs.get(syllkey).getText().split(",")));
			WorldAndNameData.NAME_TYPES_TO_SYLLABLES.put(syllkey, al);
		}
		// Replaces each language's whole list of set names with the sets on screen.
		for (String k : overallsyllmap.keySet()) {
			WorldAndNameData.NAME_TYPES_TO_SYLLABLES.put(k, overallsyllmap.get(k));
		}

		for (String domain : religionTFs.keySet()) {
			// Symbols split on commas, the separator the religion fields are joined with.
			TreeSet<String> al = new TreeSet<>(Arrays.asList(religionTFs.get(domain).getText().split(",")));
			WorldAndNameData.DOMAINS_TO_SYMBOLS.put(domain, al);
		}

		for (String cultureattr : cultureTFs.keySet()) {
			// Culture options split on semicolons, matching how createCulturesGrid joins them.
			TreeSet<String> al = new TreeSet<>(Arrays.asList(cultureTFs.get(cultureattr).getText().split(";")));
			WorldAndNameData.CULTURE_ATTRRIBUTE_OPTIONS.put(cultureattr, al);
		}

		Map<String,Set<String>> featureattributes = new HashMap<>(); 
		for (String key : featureTFs.keySet()) {
			// The tab-joined field key becomes the dotted options key: "Tower", a tab and
			// "Condition" give "Tower.Condition".
			String keynotab = key.replace('\t','.');
			Set<String> set = new TreeSet<>(Arrays.asList(featureTFs.get(key).getText().split(";")));
			WorldAndNameData.FEATURE_ATTRIBUTES_TO_OPTIONS.put(keynotab, set);
			String fe = key.substring(0, key.indexOf("\t"));
			String attr = key.substring(key.indexOf("\t")+1);
			if (featureattributes.containsKey(fe)) {
				featureattributes.get(fe).add(attr);
			}
			else {
				Set<String> al = new TreeSet<>();
				al.add(attr);
				featureattributes.put(fe, al);
			}
		}
		// Each feature type with registered fields has its attribute set replaced by the
		// attributes that have fields.
		for (String key : featureattributes.keySet()) {
			WorldAndNameData.FEATURE_TYPES_TO_ATTRIBUTES.put(key, featureattributes.get(key));
		}

		for (String key : encounterKeyTFs.keySet()) {
			// Rows marked for removal are skipped here and deleted in the removal pass below. The
			// key's three tab-separated parts name the terrain, the level and the old encounter
			// key, and the terrain and level maps must exist.
			if (!removeEncounterCBsMap.get(key).isSelected()) {
				String[] splitkey = key.split("\t");
				Map<String, Map<String,Pair<String,String>>> terrainEncounters = WorldAndNameData.ENCOUNTERS_BY_TERRAIN.get(splitkey[0]);
				Map<String,Pair<String,String>> terrainLevelEncounters = terrainEncounters.get(splitkey[1]);
				// A changed key field renames the entry: with old key "New 4217" and field
				// "Wolves", the old entry is removed and the pair ("Wolves", description) is
				// stored under "Wolves".
				if (!splitkey[2].equals(encounterKeyTFs.get(key).getText())) {
					terrainLevelEncounters.remove(splitkey[2]);
				}
				Pair<String,String> pair = new Pair<>(encounterKeyTFs.get(key).getText(), encounterValueTFs.get(key).getText());
				terrainLevelEncounters.put(encounterKeyTFs.get(key).getText(), pair);
			}
		}

		for (String key : removeConRuleCBsMap.keySet()) {
			CheckBox cb = removeConRuleCBsMap.get(key);
			if (cb.isSelected()) {
				// Removes the rule's child key, then the parent entry whose name before the colon
				// matches: "LocationName.Elvish.R1" gives parent "LocationName.Elvish" and name
				// "R1", so "R1:0.25" is removed.
				WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.remove(key);
				
				String topkey = key.substring(0, key.lastIndexOf('.'));
				String endkey = key.substring(key.lastIndexOf('.')+1);
				Set<String> l = WorldAndNameData.NAME_TYPES_TO_CONSTRUCTION_RULES.get(topkey);
				String toremove = null;
				for (String k : l) {
					if (endkey.equals(k.substring(0,k.indexOf(':')))) {
						toremove = k;
					}
				}
				if (toremove != null)
					l.remove(toremove);
			}
		}

		for (String key : removeSyllableSetCBsMap.keySet()) {
			CheckBox cb = removeSyllableSetCBsMap.get(key);
			if (cb.isSelected()) {
				WorldAndNameData.NAME_TYPES_TO_SYLLABLES.remove(key);
				
				String topkey = key.substring(0, key.lastIndexOf('.'));
				String endkey = key.substring(key.lastIndexOf('.')+1);
				Set<String> l = WorldAndNameData.NAME_TYPES_TO_SYLLABLES.get(topkey);
				// Syllable parent sets hold plain names, so the set name is removed directly.
				l.remove(endkey);
			}
		}
		
		for (String key : removeCultureCBsMap.keySet()) {
			CheckBox cb = removeCultureCBsMap.get(key);
			if (cb.isSelected()) {
				WorldAndNameData.CULTURE_ATTRRIBUTE_OPTIONS.remove(key);
			}
		}

		for (String key : removeReligionCBsMap.keySet()) {
			CheckBox cb = removeReligionCBsMap.get(key);
			if (cb.isSelected()) {
				WorldAndNameData.DOMAINS_TO_SYMBOLS.remove(key);
			}
		}
		
		for (String key : removeFeatureCBsMap.keySet()) {
			CheckBox cb = removeFeatureCBsMap.get(key);
			if (cb.isSelected()) {
				String fe = key.substring(0, key.indexOf("\t"));
				String attr = key.substring(key.indexOf("\t")+1);
				Set<String> attrs = WorldAndNameData.FEATURE_TYPES_TO_ATTRIBUTES.get(fe);
				// Drops the attribute from its type and deletes its "type.attr" options entry.
				attrs.remove(attr);
				WorldAndNameData.FEATURE_ATTRIBUTES_TO_OPTIONS.remove(fe + '.' + attr);
			}
		}

		for (String key : removeEncounterCBsMap.keySet()) {
			CheckBox cb = removeEncounterCBsMap.get(key);
			if (cb.isSelected()) {
				String[] keys = key.split("\t");
				// Removes the key in the third part, the one the row was registered under.
				Map<String, Map<String, Pair<String,String>>> terrainEncounters = WorldAndNameData.ENCOUNTERS_BY_TERRAIN.get(keys[0]);
				Map<String, Pair<String,String>> encountersById = terrainEncounters.get(keys[1]);
				encountersById.remove(keys[2]);
			}
		}

		// Every tab is rebuilt from the updated data, so remove checkboxes start unchecked and
		// fields show the stored values; the rebuilt grids register their widgets again under the
		// same keys.
		languagesTab.setContent(createLanguageGrid(null));

		featuresTab.setContent(createFeaturesGrid(null));
	
		religionsTab.setContent(createReligionsGrid());

		culturesTab.setContent(createCulturesGrid());

		encountersTab.setContent(createEncountersGrid(null));

		// The naming check runs only for Apply and Save, not for the applies done by add buttons.
		if ( userinitiated ) {
			verifyLanguages();
		}
	}


	/**
	 * Shows one dialog combining the report from WorldAndNameData.verify() with the race languages
	 * in the settlement data that have no matching person name type.
	 */
	private void verifyLanguages(){
		// With no races loaded there is nothing to compare, so the default medieval city settings
		// are parsed into CityDataGenerator first.
		if (CityDataGenerator.settlementData.getRaces().size()==0) {
			CityDataGenerator.parseSettings(new LoadGeneratorData().getCityMedieval(), false);
		}

		StringBuilder verify = new StringBuilder(WorldAndNameData.verify());

		StringBuilder languagematches = new StringBuilder();
		Set<String> languagemisses = new TreeSet<>();
		for (String s : CityDataGenerator.settlementData.races.keySet()) {
			SettlementData.Race r = CityDataGenerator.settlementData.races.get(s);
			for (SettlementData.Language l : r.languages) {
				boolean found = false;
				for (String nametype : WorldAndNameData.PERSON_NAME_TYPES) {
					// Matching ignores case, so a race language "elvish" matches the name type
					// "Elvish".
					if (nametype.equalsIgnoreCase(l.getName())) {
						found = true;
						break;
					}
				}

				if (found) {
					if (languagematches.toString().equals("")) {
						languagematches = new StringBuilder("The following languages used for names (race languages in the Configure \n" +
								"Settlement Data dialog had matching entries in World & Name Data: \n" + l.getName());
					}
					else {
						languagematches.append(", ").append(l.getName());
					}
				}
				else {
					// Misses go into a TreeSet, so each is listed once, in sorted order, even when
					// several races share it.
					languagemisses.add(l.getName());
				}
			}
		}

		if (languagemisses.size() > 0) {
			verify.append("\n")
					.append("The following languages used for names (race languages in the Configure Settlement ")
					.append("Data dialog) had no matching entries in World & Name Data: ");

			boolean first = true;
			// Joins the misses with ", " after the lead text, giving for example "Dwarvish,
			// Orcish".
			for (String s : languagemisses) {
				if ( first ) {
					verify.append(s);
					first = false;
				}
				else {
					verify.append(", ").append(s);
				}
			}
		}



		boolean empty = false;
		// A report that is blank after trimming counts as no problems; empty then selects the
		// short message and leaves out the expandable details.
		if (verify.toString().trim().equals("")) {
			verify = new StringBuilder("No problems found with naming information.");
			empty = true;
		}

		StandardDialog.showDialog(worldographer.getPrimaryStage(), "Language Names Verification",
				"Language Names Verification",
				"The system has checked over your language naming settings:\n" + (empty?"No obvious errors found.":"Expand for errors:"),
				empty ? null : verify.toString(),
				"");
	}
 
	
 }
