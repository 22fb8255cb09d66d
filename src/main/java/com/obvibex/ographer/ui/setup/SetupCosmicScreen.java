/*
 * Builds a popup that sets up a cosmic sub-sector or sector map, and when Generate is pressed it
 * fills a MapDataSetup that StartNewMapDialog turns into a new map. start lays out the size pane
 * and the terrain pane. Their spinners and combos are fields, read later by the generate handler
 * and by makeSolarSystem. The handler saves the chosen sizes to preferences and fills a
 * width-by-height terrain grid. For each hex it rolls against the system chance and calls
 * makeSolarSystem, which appends a Feature and a Note to lists the setup keeps. All dice come from
 * one Random seeded from the seed spinner, so hex visiting order and draw order fix the outcome
 * for a given seed.
 */
package com.obvibex.ographer.ui.setup;

import com.obvibex.ographer.data.FeatureDecoration;
import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.generator.world.WorldAndNameData;
import com.obvibex.ographer.io.LoadImage;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.map.MapProjection;
import com.obvibex.ographer.map.component.NumberingData;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.LabelStyle;
import com.obvibex.ographer.model.typesstyles.ShapeStyle;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.dialog.StartNewMapDialog;
import com.obvibex.ographer.ui.widget.FocusSpinner;
import com.obvibex.ographer.ui.widget.PopupStage;
import com.obvibex.ographer.util.SafePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

/**
 * Extends PopupStage, which displays the scene built in start; the stage is kept in popupStage so
 * the generate handler can close it after handing off the setup.
 */
public class SetupCosmicScreen extends PopupStage {
	private Stage popupStage;
	private final Worldographer worldographer;

	/**
	 * Map size in hexes; the generate handler uses width as the first array index and height as
	 * the second, and the minimum of 1 keeps t[0] valid.
	 */
	private final Spinner<Integer> hexesWideSpinner = new FocusSpinner<>(1, 10000, 100);
	private final Spinner<Integer> hexesHighSpinner = new FocusSpinner<>(1, 10000, 50);
	/**
	 * Seed for the shared Random; the starting value is drawn once per screen and is neither saved
	 * to nor read from preferences.
	 */
	private final Spinner<Integer> seedSpinner = new FocusSpinner<>(1,10000000, (int)(Math.random() * 1000000));

	/**
	 * Percent chance that a star hex gets a system; it is compared against nextDouble(100), so 0
	 * never places one and 100 always does.
	 */
	private final Spinner<Integer> systemChanceSpinner = new FocusSpinner<>(0, 100, 50);

	/**
	 * Amber and red are rolled per system in makeSolarSystem, amber first.
	 */
	private final Spinner<Integer> amberChanceSpinner = new FocusSpinner<>(0, 100, 10);

	private final Spinner<Integer> redChanceSpinner = new FocusSpinner<>(0, 100, 10);

	/**
	 * Order matters: makeSolarSystem compares the combo value with entries 0 and 1, and any other
	 * choice gives the name and the code on two lines.
	 */
	String [] labelOptions = {"System Names", "Hex Codes", "Both"};
	ObservableList<String> labelOptionsList = FXCollections.observableArrayList(labelOptions);
	private final ComboBox<String> labelOptionsCombo = new ComboBox<>(labelOptionsList);

	/**
	 * Tile size in pixels, copied into setup.hexWidth and hexHeight; these defaults are replaced
	 * by stored preferences when getSizePane runs.
	 */
	private final Spinner<Double> hexWidthSpinner = new FocusSpinner<>(1.0,100000D, 46.18);
	private final Spinner<Double> hexHeightSpinner = new FocusSpinner<>(1.0,100000D, 40.0);
	
	/**
	 * Both buttons join one ToggleGroup in getTerrainPane; the handler tests only
	 * systemsMapButton, so if neither is selected the map comes out blank.
	 */
	private final RadioButton blankMapButton = new RadioButton("Blank Map");
	private final RadioButton systemsMapButton = new RadioButton("Generate Systems:");

	/**
	 * Each choice widens the population roll by one: 0..10, 0..11 or 0..12.
	 */
	String [] populations = {"Tens of billions", "Hundreds of billions", "Trillions"};
	ObservableList<String> populationsList = FXCollections.observableArrayList(populations);
	private final ComboBox<String> populationCombo = new ComboBox<>(populationsList);


	/**
	 * Holds the values written on Generate and read back as starting values when the panes are
	 * built.
	 */
	SafePreferences prefs = new SafePreferences("com/obvibex/worldographer2025");
	/**
	 * Null until Generate is pressed; each press replaces it with a new setup.
	 */
	MapDataSetup setup = null;

	/**
	 * Only stores the main window; the UI is built later in start.
	 */
	public SetupCosmicScreen(final Worldographer worldographer) {
		this.worldographer = worldographer;
	}

	/**
	 * Builds the dialog with the size pane on the left, the terrain pane on the right and the
	 * Generate button at the bottom, all wrapped in a ScrollPane.
	 */
	@Override
	public void start(Stage popStage) {
		popupStage = popStage;

		popStage.setTitle("Worldographer Cosmic Sub/Sector Setup Screen");
		final BorderPane border = new BorderPane();
		border.setPadding(new Insets(10, 12, 10, 10));

		border.setLeft(getSizePane());
		border.setRight(getTerrainPane());

		Button generateButton = new Button("Generate Map");

		// Runs the whole generation in the event handler: build the setup, save the choices, fill
		// the terrain, add systems, then pass the setup to StartNewMapDialog and close this stage.
		generateButton.setOnAction((ActionEvent event) -> {

			// Indexed [x][y], so t.length is the width and t[0].length the height.
			Terrain[][] t = new Terrain[hexesWideSpinner.getValue()][hexesHighSpinner.getValue()];
			setup = new MapDataSetup();

			//Empty layer for Cosmic
			for (int y = 0; y < t[0].length; y++) {
				for (int x = 0; x < t.length; x++) {
					t[x][y] = new Terrain("Empty", true);
				}
			}

			//Setup  styles
			Map<String, LabelStyle> labelStyleMap = new HashMap<>();
			// The style maps are filled in place for the cosmic view level and then attached to
			// the setup.
			LabelStyle.setupLabelStyles(labelStyleMap, ViewLevel.COSMIC);
			setup.labelStyles = labelStyleMap;
			Map<String, ShapeStyle> shapeStyleMap = new HashMap<>();
			ShapeStyle.setupShapeStyles(shapeStyleMap, ViewLevel.COSMIC);
			setup.shapeStyles = shapeStyleMap;

			setup.type = MapData.Type.WORLD;
			setup.cosmicTerrain = t;
			setup.hexWidth = hexWidthSpinner.getValue();
			setup.hexHeight = hexHeightSpinner.getValue();
			setup.hexOrientation = HexOrientation.COLUMNS;
			setup.mapProjection = MapProjection.FLAT;
			setup.generateOneTerrain = true;
			setup.solidTerrain = "Blank";

			// featureLayer is kept in a variable because every generated Feature and its label are
			// assigned to it in makeSolarSystem.
			List<MapLayer> mapLayers = new ArrayList<>();
            MapLayer featureLayer = new MapLayer("Features");
            mapLayers.add(new MapLayer("Labels"));
			mapLayers.add(featureLayer);
			mapLayers.add(new MapLayer("Above Terrain"));
			mapLayers.add(new MapLayer("Terrain Land"));
			mapLayers.add(new MapLayer("Above Water"));
			mapLayers.add(new MapLayer("Terrain Water"));
			mapLayers.add(new MapLayer("Below All"));

			setup.mapLayers = mapLayers;
			
			String mapType = "Cosmic"; 
			
			setup.generate = mapType;

			HashSet<Note> notes = new HashSet<>();
			setup.notes = notes;
			
			List<Feature> features = new ArrayList<>();

			// Store the user's choices
			prefs.put("generateCosmic", blankMapButton.isSelected() ? "BLANK" : "COSMIC");
			// Numbers are stored as their string form so getSizePane can parse them back with
			// Integer.parseInt or Double.parseDouble.
			prefs.put("cosmicHexWidth", hexWidthSpinner.getValue()+"");
			prefs.put("cosmicHexHeight", hexHeightSpinner.getValue()+"");
			prefs.put("cosmicTilesWide", hexesWideSpinner.getValue()+"");
			prefs.put("cosmicTilesHigh", hexesHighSpinner.getValue()+"");
	        prefs.put("systemChance", systemChanceSpinner.getValue()+"");

			prefs.put("initialView", ViewLevel.COSMIC+"");

			// This second grid replaces the first in setup.cosmicTerrain; each cell is either
			// Cosmic/Stars or Blank.
			Terrain[][] t2 = new Terrain[hexesWideSpinner.getValue()][hexesHighSpinner.getValue()];
			// Every system roll draws from this one Random, visiting hexes column by column, so
			// the same seed and settings give the same dice in the same order.
			final Random random = new Random(seedSpinner.getValue());
			
			for (int i = 0; i < t2.length; i++) {
				for (int j = 0; j < t2[i].length; j++) {
					if(systemsMapButton.isSelected()) {
						t2[i][j] = new Terrain("Cosmic/Stars", true);
						// nextDouble(100) lies in [0,100); with a chance of 50, a draw of 49.7
						// places a system and a draw of 50.0 does not.
						if(random.nextDouble(100) < systemChanceSpinner.getValue()) {
							makeSolarSystem(featureLayer, random, features, notes, i, j);
						} // end if chance
					
					} else {
						t2[i][j] = new Terrain("Blank", true);
					}

				}//j
			}//i
			setup.cosmicTerrain = t2;

			List<MapShape> shapes = new ArrayList<>();
			List<MapLabel> labels = new ArrayList<>();

			setup.shapes = shapes;
			setup.features = features;
			setup.labels = labels;
			// Notes start hidden, while grid numbers are shown in gray at the top of each hex with
			// a "." separator.
			setup.show.notes = false;

			setup.show.gridNumbers = true;
			setup.grid.gridcolor0 = Color.GRAY;
			setup.numbering.setSeparator(".");
			setup.numbering.setFontColor(Color.GRAY);
			setup.numbering.setPosition(NumberingData.NumberPosition.TOP);
			// Inserted at index 1 after the list is built, so Features and every later layer move
			// down one place.
			setup.mapLayers.add(1, new MapLayer("Grid")); //Add grid above default labels
			
			// Hands over the finished setup; this stage closes only after startNewMap returns.
			new StartNewMapDialog().startNewMap(setup, worldographer);
			
			popupStage.close();
		});

		//Put the generate button in a grid at the bottom
		GridPane grid = new GridPane();
		grid.setAlignment(Pos.CENTER_RIGHT);
		grid.setHgap(5);
		grid.setVgap(5);
		grid.setPadding(new Insets(5, 5, 5, 5));
		grid.add(generateButton, 0, 1);
		border.setBottom(grid);
		
		ScrollPane sp = new ScrollPane();
		sp.setContent(border);

		// Passes the scroll pane, the main window and the stage to PopupStage for display.
		setLocationAndPopup(sp, worldographer, popupStage);
	}//Start

	/**
	 * Rolls one system's statistics, writes them as HTML list items, and adds a Feature with label
	 * and decorations plus a Note at hex (i, j). Each statistic feeds later ones. Size drives
	 * atmosphere and hydrographics, population drives government and starport, and government
	 * drives law. The starport and the rest then set tech. featureLayer, features and notes belong
	 * to the caller and are changed here.
	 */
	private void makeSolarSystem(MapLayer featureLayer, Random random, List<Feature> features, HashSet<Note> notes, int  i, int j) {
		// The 0..10 draw is always taken, and the wider choices draw again, so switching the combo
		// shifts every later roll for the same seed.
		int population = random.nextInt(11);
		if(populationCombo.getValue().equals("Hundreds of billions")) {
			population = random.nextInt(12);
		} else if(populationCombo.getValue().equals("Trillions")){
			population = random.nextInt(13);
		}
		// Values 10 to 12 are written as the letters A to C for the hex code.
		String populationType =  "" + population;
		if(population == 10)
			populationType = "A"; 
		if(population == 11)
			populationType = "B";
		if(population == 12)
			populationType = "C";
		
		// Builds the digits after the leading 1: one zero per population step, with a comma before
		// every third. For population 4 the loop gives "0,000", shown as 10,000+.
		StringBuilder populationStr = new StringBuilder();
		for(int k = 0; k < population+1; k++) {
			if(k % 3 == 0 && k != 0) {
				populationStr.insert(0, ",");
			}
			if(k < population) {
				populationStr.insert(0, "0");
			}
		}
		String text = "<li>Population: 1"+populationStr+"+</li>\n";
		// Population 0 means an empty world, shown as 0 rather than as 1 followed by digits.
		if(population == 0)
			text = "<li>Population: 0</li>\n";
		
		// Size runs 0 to 10, and each step is 1600 km, so size 5 reads 8000km.
		int size = random.nextInt(11);
		if(size == 0)
			text += "<li>Size: Less than 1000km</li>"; 
		else 
			text += "<li>Size: "+(size*1600)+"km</li>";
		///////////////////////////////////////
		int atmosphere = random.nextInt(6) + random.nextInt(6) - 5 + size;
		// Two draws of 0..5 minus 5 give -5..5 around the size. For example, size 8 with draws 3
		// and 4 gives 10, coded A (Exotic). Clamping to 0..15 keeps each value tied to one letter
		// and one description below.
		if(atmosphere < 0)
			atmosphere = 0;
		if(atmosphere > 15)
			atmosphere = 15;
		String atmosphereType = "" + atmosphere;
		if(atmosphere == 10)
			atmosphereType = "A";
		if(atmosphere == 11)
			atmosphereType = "B";
		if(atmosphere == 12)
			atmosphereType = "C";
		if(atmosphere == 13)
			atmosphereType = "D";
		if(atmosphere == 14)
			atmosphereType = "E";
		if(atmosphere == 15)
			atmosphereType = "F";
		if(atmosphere == 0)
			text += "<li>Atmosphere: None (0.00; Vacc Suit Required)</li>";
		if(atmosphere == 1)
			text += "<li>Atmosphere: Trace (0.001-0.09; Vacc Suit Required)</li>";
		if(atmosphere == 2)
			text += "<li>Atmosphere: Very Thin, Tainted (0.01-0.42; Respirator, Filter Required)</li>";
		if(atmosphere == 3)
			text += "<li>Atmosphere: Very Thin (0.01-0.42; Respirator Required)</li>";
		if(atmosphere == 4)
			text += "<li>Atmosphere: Thin, Tainted (0.43-0.7; Filter Required)</li>";
		if(atmosphere == 5)
			text += "<li>Atmosphere: Thin (0.43-0.7)</li>";
		if(atmosphere == 6)
			text += "<li>Atmosphere: Standard (0.71-1.49)</li>";
		if(atmosphere == 7)
			text += "<li>Atmosphere: Standard, Tainted (0.71-1.49; Filter Required)</li>";
		if(atmosphere == 8)
			text += "<li>Atmosphere: Dense (1.5-2.49)</li>";
		if(atmosphere == 9)
			text += "<li>Atmosphere: Dense, Tainted (1.5-2.49; Filter Required)</li>";
		if(atmosphere == 10)
			text += "<li>Atmosphere: Exotic (Varies, Air Supply Required)</li>";
		if(atmosphere == 11)
			text += "<li>Atmosphere: Corrosive (Varies, Vacc Suit Required)</li>";
		if(atmosphere == 12)
			text += "<li>Atmosphere: Insidious (Varies, Vacc Suit Required)</li>";
		if(atmosphere == 13)
			text += "<li>Atmosphere: Very Dense (2.5+)</li>";
		if(atmosphere == 14)
			text += "<li>Atmosphere: Low (0.5 or less)</li>";
		if(atmosphere == 15)
			text += "<li>Atmosphere: Unusual (Varies)</li>";
		
		
		// Base roll is 2..12 before the atmosphere modifiers, and it is clamped to 2..12 below, so
		// the temperature bands after the clamp always match one branch.
		int temperature = random.nextInt(6)+random.nextInt(6)+2;
		// Atmosphere shifts the roll: thin air cools, dense or exotic air warms, and corrosive or
		// insidious air adds 6. For example, atmosphere 11 with a base of 7 gives 13, clamped to
		// 12 (Boiling).
		if(atmosphere == 2 || atmosphere == 3)
			temperature = temperature - 2;
		if(atmosphere == 4 || atmosphere == 5 || atmosphere == 14)
			temperature = temperature - 1;
		if(atmosphere == 8 || atmosphere == 9)
			temperature = temperature + 1;
		if(atmosphere == 10 || atmosphere == 13 || atmosphere == 15)
			temperature += 2;
		if(atmosphere == 11 || atmosphere == 12)
			temperature += 6;
			
		if(temperature < 2)
			temperature = 2;
		if(temperature > 12)
			temperature = 12;
		
		if(temperature == 2) {
			text += "<li>Temperature: Frozen (-51C or less)</li>";
		} else if(temperature == 3 || temperature == 4) {
			text += "<li>Temperature: Cold (-51C to 0C)</li>";
		} else if(temperature > 4 && temperature < 10) {
			text += "<li>Temperature: Temperate (0C to 30C)</li>";
		} else if(temperature == 10 || temperature == 11) {
			text += "<li>Temperature: Hot (31C to 80C)</li>";
		} else if(temperature == 12) {
			text += "<li>Temperature: Boiling (81C or more)</li>";
		}
		
		// Starts around the size like atmosphere, then forces worlds of size 0 or 1 to 0 before
		// the penalties. Atmosphere 0-1 or 10 and up subtracts 4, and temperature 10-11 or 12
		// subtracts 2 or 6, before the floor at 0.
		int hydrographics = random.nextInt(6) + random.nextInt(6) - 5 + size;
		if(size == 0 || size == 1)
			hydrographics = 0;
		if(atmosphere <= 1 || atmosphere >= 10)
			hydrographics -= 4;
		if(temperature >= 12)
			hydrographics -= 6;
		else if(temperature >= 10) 
			hydrographics -= 2;
		if(hydrographics < 0)
			hydrographics = 0;
		String hydrographicsType = "" + hydrographics;
		// Values above 10 are capped at 10 and coded A, so the hydrographics text below always
		// finds a matching branch.
		if(hydrographics >= 10) {
			hydrographics = 10;
			hydrographicsType = "A"; 
		}
		if(hydrographics == 0)
			text += "<li>Hydrographics: 0-5% (Desert world)</li>";
		else if(hydrographics == 1)
			text += "<li>Hydrographics: 6-15% (Dry world)</li>";
		else if(hydrographics == 2)
			text += "<li>Hydrographics: 16-25% (A few small seas)</li>";
		else if(hydrographics == 3)
			text += "<li>Hydrographics: 26-35% (Small seas and oceans)</li>";
		else if(hydrographics == 4)
			text += "<li>Hydrographics: 36-45% (Wet World)</li>";
		else if(hydrographics == 5)
			text += "<li>Hydrographics: 46-55% (A large ocean)</li>";
		else if(hydrographics == 6)
			text += "<li>Hydrographics: 56-65% (Large oceans)</li>";
		else if(hydrographics == 7)
			text += "<li>Hydrographics: 66-75% (Earth-like world)</li>";
		else if(hydrographics == 8)
			text += "<li>Hydrographics: 76-85% (Only a few islands/archipelagos)</li>";
		else if(hydrographics == 9)
			text += "<li>Hydrographics: 86-95% (Almost entirely water)</li>";
		else if(hydrographics == 10)
			text += "<li>Hydrographics: 96-100% (Waterworld)</li>";
	
		
		// Government centres on population; population 12 with draws 5 and 5 gives 17, capped at
		// 15 (F). Clamping at both ends keeps it a valid index into the 16 entries of
		// governmentsArray.
		int government = random.nextInt(6) + random.nextInt(6) - 5 + population;
		String governmentType = "" + government;
		if(government < 0) {
			government = 0;
			governmentType = "0";
		}
		if(government == 10)
			governmentType = "A";
		if(government == 11)
			governmentType = "B";
		if(government == 12)
			governmentType = "C";
		if(government == 13)
			governmentType = "D";
		if(government == 14)
			governmentType = "E";
		if(government >= 15) {
			government = 15;
			governmentType = "F";
		}
		
		
		String [] governmentsArray = {"None", "Company/Corporation", 
				"Participating Democracy", "Self-perpetuating Oligarchy", 
				"Representative Democracy", "Feudal Technocracy", "Captive Government", 
				"Balkanization", "Civil Service Bureaucracy", "Impersonal Bureaucracy",
				"Charismatic Dictator", "Non-Charismatic Leader", "Charismatic Oligarchy",
				"Religious Dictatorship", "Religious Autocracy", "Totalitarian Oligarchy"};
		text += "<li>Government: " + governmentsArray[government] + "</li>";
		
		// Law centres on government and is clamped to 0..9, matching the 10 entries of
		// lawBansArray; it goes into the hex code as a plain digit.
		int law = random.nextInt(6) + random.nextInt(6) - 5 + government;
		if(law < 0) 
			law = 0;
		if(law > 9) 
			law = 9;
		String lawBansArray[] = {"No Restrictions",
				"Poison gas, explosives, undetectable weapons, WMD", 
				"Portable energy weapons (except ship-mounted weapons)", 
				"Heavy weapons",
				"Light assault weapons and submachine guns",
				"Personal concealable weapons", 
				"All firearms except shotguns and stunners; carrying weapons discouraged",
				"Shotguns",
				"All bladed weapons, stunners", 
				"All weapons"};
		text += "<li>Law Level: "+law+" Weapon Restrictions: " + lawBansArray[law]+"</li>";
		
		
		// Drawn after law, so the starport takes the next two values from the shared Random.
		char starportClass = getStarportClass(population, random);
		
		// One die plus modifiers from starport, size, atmosphere, hydrographics, population and
		// government. Nothing clamps it, so class X with a roll of 1 and no bonuses ends at -3,
		// printed as is.
		int tech = random.nextInt(6) + 1; 
		if(starportClass == 'A')
			tech += 6;
		if(starportClass == 'B')
			tech += 4;
		if(starportClass == 'C')
			tech += 2;
		if(starportClass == 'X')
			tech -= 4;
		
		if(size == 0 || size == 1)
			tech += 2;
		if(size >= 2 && size <= 4)
			tech += 1;
		
		if(atmosphere <=3 || atmosphere >= 10)
			tech += 1;
		if(hydrographics == 0 || hydrographics == 9)
			tech += 1;
		if(hydrographics == 10)
			tech += 2;
		
		if(population >= 1 && population <= 5)
			tech += 1;
		if(population == 8)
			tech += 1;
		if(population == 9)
			tech += 2;
		if(population == 10)
			tech += 4;
		
		if(government == 0 || government == 5)
			tech += 1;
		if(government == 7)
			tech += 2;
		if(government == 13 || government == 14)
			tech -= 2;
		
		text += "<li>Tech Level: "+tech+"</li>";
		
		
		// Each base type gets its own 2..12 roll against a threshold set by starport class. Naval
		// arises only at A or B and corsair only at D, E or X, so the two never occur together.
		boolean militaryBase = false;
		boolean navalBase = false;
		boolean scoutBase = false;
		boolean corsairBase = false;
		if(starportClass == 'A') {
			militaryBase = (random.nextInt(6) + random.nextInt(6) + 2) >= 8;
			navalBase = (random.nextInt(6) + random.nextInt(6) + 2) >= 8;
			scoutBase = (random.nextInt(6) + random.nextInt(6) + 2) >= 10;
		} else if (starportClass == 'B') {
			militaryBase = (random.nextInt(6) + random.nextInt(6) + 2) >= 8;
			navalBase = (random.nextInt(6) + random.nextInt(6) + 2) >= 8;
			scoutBase = (random.nextInt(6) + random.nextInt(6) + 2) >= 9;
		} else if (starportClass == 'C') {
			militaryBase = (random.nextInt(6) + random.nextInt(6) + 2) >= 10;
			scoutBase = (random.nextInt(6) + random.nextInt(6) + 2) >= 9;
		} else if (starportClass == 'D') {
			corsairBase = (random.nextInt(6) + random.nextInt(6) + 2) >= 12;
			scoutBase = (random.nextInt(6) + random.nextInt(6) + 2) >= 8;
		} else {//E or X
			corsairBase = (random.nextInt(6) + random.nextInt(6) + 2) >= 10;			
		}
		
		
		// Joined with trailing ", " and then trimmed, so "Military, Scout, " becomes "Military,
		// Scout"; with no bases the string stays empty.
		String bases =  "" + (militaryBase ? "Military, " : "") + (navalBase ? "Naval, " : "") +
							(scoutBase ? "Scout, " : "") + (corsairBase ? "Corsair, " : ""); 
		if(bases.length() > 2) {
			bases = bases.substring(0, bases.length()-2);
		}
		text += "<li>Bases: "+bases+"</li>";

		// Classes E and X keep None, and better ports get more facilities and easier Highport
		// rolls: A needs 6 or more, D needs 12.
		String facilities = "None";
		if(starportClass == 'A') {
			facilities = "Shipyard (all), Repair";
			if((random.nextInt(6) + random.nextInt(6) + 2) >= 6)
				facilities += ", Highport";
		} else if(starportClass == 'B') {
			facilities = "Shipyard (spacecraft), Repair";
			if((random.nextInt(6) + random.nextInt(6) + 2) >= 8)	
				facilities += ", Highport";
		} else if(starportClass == 'C') {
			facilities = "Shipyard (small craft), Repair";
			if((random.nextInt(6) + random.nextInt(6) + 2) >= 10)
				facilities += ", Highport";
		} else if(starportClass == 'D') {
			facilities = "Limited Repair";
			if((random.nextInt(6) + random.nextInt(6) + 2) >= 12)
				facilities += ", Highport";
		}
		text += "<li>Facilities: "+facilities+"</li>";
		
		
		// Each code is tested on its own, so a world can carry several; the final ", " is cut off,
		// and an empty builder shows None.
		StringBuilder tradeCodes = new StringBuilder();
		
		if(atmosphere >= 4 && atmosphere <= 9 &&
				hydrographics >= 4 && hydrographics <= 8 &&
				population >= 5 && population <= 7)
			tradeCodes.append("Agriculture, ");
		
		if(size == 0 && atmosphere == 0 && hydrographics == 0)
			tradeCodes.append("Asteroid, ");
			
		if(population == 0 && government == 0 && law == 0)
			tradeCodes.append("Barren, ");
		
		if(atmosphere >= 2 && atmosphere <= 9 && hydrographics == 0)
			tradeCodes.append("Desert, ");
		
		if(atmosphere >= 10 && hydrographics >= 1)
			tradeCodes.append("Fluid Oceans, ");
		
		if(size >= 6 && size <= 8 && (atmosphere == 5 || atmosphere == 6 || atmosphere == 8) &&
				hydrographics >= 5 && hydrographics <= 7)
			tradeCodes.append("Garden,  ");
		
		if(population >= 9)
			tradeCodes.append("High Population, ");
		
		if(tech >= 12)
			tradeCodes.append("High Tech, ");
		
		if(atmosphere <= 1 && hydrographics >= 1)
			tradeCodes.append("Ice-Capped, ");
		
		if((atmosphere <= 2 || atmosphere == 4 || atmosphere == 7 || atmosphere == 9 || atmosphere == 10 || atmosphere == 11 || atmosphere == 12) &&
				(population >= 9))
			tradeCodes.append("Industrial, ");
		
		if(population <= 3)
			tradeCodes.append("Low Population, ");
		
		if(population >= 1 && tech <= 5)
			tradeCodes.append("Low Tech, ");
		
		if(atmosphere <= 3 && hydrographics <= 3 && population >= 6)
			tradeCodes.append("Non-Agricultural, ");
		
		if(population >= 4 && population <= 6)
			tradeCodes.append("Non-Industrial, ");
		
		if(atmosphere >= 2 && atmosphere <= 5 && hydrographics <= 3 )
			tradeCodes.append("Poor, ");
		
		if((atmosphere == 6 || atmosphere == 8) && 
				population >= 6 && population <= 8 &&
				government >= 4 && government <= 9)
			tradeCodes.append("Rich, ");
		
		if(atmosphere == 0)
			tradeCodes.append("Vacuum, ");
		if((atmosphere >= 3 && atmosphere <= 9 || atmosphere >= 13) && hydrographics >= 10)
			tradeCodes.append("Waterworld, ");
		
		String tradeCodeString = "None";
		if(!tradeCodes.isEmpty())
			tradeCodeString = tradeCodes.substring(0, tradeCodes.length()-2);

		text += "<li>Trade Codes: "+tradeCodeString+"</li>";
		
		// Size 0 gives an asteroid field or a space station; otherwise the planet icon follows water and temperature
		String iconType;
		if(size == 0) {
			iconType = random.nextBoolean() ? "Cosmic/Asteroids" : "Cosmic/Space Station";
		} else {
			// Hydrographics below 3 counts as low water, 3 to 7 as medium, and 8 or more as high;
			// temperature below 5 is low, 5 to 9 medium, and 10 or more high.
			if(hydrographics < 3) {
				if(temperature < 5) // low temperature
					iconType = "Cosmic/Planet Low Water Low Temperature";
				else if(temperature < 10)
					iconType = "Cosmic/Planet Low Water Medium Temperature";
				else
					iconType = "Cosmic/Planet Low Water High Temperature";

			} else if(hydrographics < 8) {
				if(temperature < 5) // low temperature
					iconType = "Cosmic/Planet Medium Water Low Temperature";
				else if(temperature < 10)
					iconType = "Cosmic/Planet Medium Water Medium Temperature";
				else
					iconType = "Cosmic/Planet Medium Water High Temperature";

			} else {
				if(temperature < 5) // low temperature
					iconType = "Cosmic/Planet High Water Low Temperature";
				else if(temperature < 10)
					iconType = "Cosmic/Planet High Water Medium Temperature";
				else
					iconType = "Cosmic/Planet High Water High Temperature";
			}
		}
        Feature f = new Feature(iconType);
        f.setUUID(UUID.randomUUID().toString());

		// Scale grows with size in four bands: 0-3, 4-5, 6-7 and 8-10.
		if(size < 4) {
			f.setScale(40);
		} else if(size < 6) {
			f.setScale(55);
		} else if(size < 8) {
			f.setScale(70);
		} else {
			f.setScale(85);
		}

		// Only these four atmospheres tint the icon; every other value leaves the icon's own
		// colours.
		if(atmosphere == 10) {// Exotic Atmosphere
			f.setOverrideColor(Color.LIME);
		} else if(atmosphere == 11) {// Corrosive Atmosphere
			f.setOverrideColor(Color.GOLDENROD);
		} else if(atmosphere == 12) {// Insidious Atmosphere
			f.setOverrideColor(Color.FIREBRICK);
		} else if(atmosphere == 15) {// Unusual Atmosphere
			f.setOverrideColor(Color.MEDIUMPURPLE);
		}
		
        // Columns are 225 units apart and rows 300, and odd columns are pushed down a further 150
        // to stagger them, so i=1, j=0 gives (375, 300). The Note below uses the same point.
        f.setLocation(ViewLevel.COSMIC, i * 225 + 150, j * 300 + (i % 2 == 0 ? 150 : 300));
        f.setMapLayer(featureLayer);

		// Random flips and a rotation drawn from [-20, 20) apply only to planets; these extra
		// draws are skipped for size 0.
		if(size != 0) {
			// * Feature is a planet, not an asteroid/space-station
			f.setHorizontalFlip(random.nextBoolean());
			f.setVerticalFlip(random.nextBoolean());
			f.setRotate(random.nextDouble(-20,20));
		}

        // Picks a name style with the shared Random, then asks the name generator for a location
        // name; the name call is not given this Random.
        List<String> languages = WorldAndNameData.LOCATION_NAME_TYPES;
        String languageStr = languages.get(random.nextInt(languages.size())); 
        String name = WorldAndNameData.getNameDynamic(languageStr, WorldAndNameData.NameType.LocationName, null); 
        
        String nameByPopulation = name;
        // * Populous worlds get upper-case names, sparsely populated ones lower-case names.
        if(population >= 9) { 
        	nameByPopulation = name.toUpperCase(Locale.ROOT);
        } else if(population <= 3) {
        	nameByPopulation = name.toLowerCase(Locale.ROOT);
        }

		// Starport, size (10 as A), atmosphere, hydrographics, population, government, law, then
		// tech after a dash. For example, class B, size 5, atmosphere 6, hydrographics 7,
		// population 8, government 9, law 4 and tech 10 give "B567894-10".
		String hexCode = starportClass + String.valueOf((size == 10 ? "A" : size)) + atmosphereType + hydrographicsType + populationType + governmentType + law + "-" + tech;
		String labelText = nameByPopulation +"\n" + hexCode;

		// Entry 0 shows only the name and entry 1 only the code; anything else keeps both on two
		// lines.
		if(labelOptionsCombo.getValue().equals(labelOptions[0])) { //system Names
			labelText = nameByPopulation;
		} else if(labelOptionsCombo.getValue().equals(labelOptions[1])) { //hex codes
			labelText = hexCode;
		}

		f.setLabel(MapLabel.builder()
				.style("Star System")
				.text(labelText)
				.fontFace("Arial")
				.color(Color.WHITE)
				.outlineSize(0d)
				.outlineColor(Color.WHITE)
				.backgroundColor(Color.RED)
				.dropShadowColor(null)
				.dropShadowRadius(0d).dropShadowSpread(0d)
				.rotate(0d)
				.isWorld(true)
				.isContinent(true)
				.isKingdom(true)
				.isProvince(true)
				.isBold(false)
				.isItalic(false)
				.gmOnly(false)
				.textAlignment(TextAlignment.CENTER)
				.tags("")
				 .mapLayer(featureLayer)
				 .build());
		f.setLabelPosition(180);

        
		// Six decoration slots: slot 0 always holds the starport letter, slot 1 a military base,
		// and slot 2 a naval or a corsair base, which share it because they never occur together.
		// Bases are found by text match on the bases string.
		f.setFeatureDecorations(new FeatureDecoration[6]);

		f.getFeatureDecorations()[0] = new FeatureDecoration(""+starportClass, Color.LIGHTGRAY, 0);

		if(bases.contains("Military")) 
			f.getFeatureDecorations()[1] = new FeatureDecoration("◆", Color.LIGHTGRAY, 315);
		
		if(bases.contains("Naval")) 
			f.getFeatureDecorations()[2] = new FeatureDecoration("✭", Color.LIGHTGRAY, 270);
		
		if(bases.contains("Corsair"))
			f.getFeatureDecorations()[2] = new FeatureDecoration("✦", Color.LIGHTGRAY, 225);


		f.setLabelDistance(-15);
        
		//Amber and red warnings
		if(random.nextInt(100) < amberChanceSpinner.getValue()) {
			// Red is tried only when the amber roll misses, so with 10% each, red lands on about
			// 9% of systems and amber on 10%.
			f.setRing(Color.YELLOW);
        } else if (random.nextInt(100) < redChanceSpinner.getValue()) {
			f.setRing(Color.RED);
		}
		features.add(f);

		// The Note sits on the feature's point and is titled with the name as generated, not the
		// case-adjusted label, plus the hex code; the HTML list becomes its details.
		Note note = new Note(ViewLevel.COSMIC, i * 225 + 150, j * 300 + (i % 2 == 0 ? 150 : 300));
		note.setTitle(name +  " " + hexCode);
		note.setDetails(text);
		note.setParent(f);
		notes.add(note);
	}

	/**
	 * Rolls two dice of 1..6, adds 1 for population 8 or more and another for 10 or more, and
	 * subtracts 1 for 4 or less and another for 2 or less. The sum then maps to a class: 2 or less
	 * gives X, 11 or more gives A. Population 9 rolling 5 and 5 gives 11, class A.
	 */
	private char getStarportClass(int population, Random random) {
		int a = random.nextInt(6) + 1;
		int b = random.nextInt(6) + 1;
		
		int sum =  a + b;
		if(population >= 8)
			sum += 1;
		if(population >= 10)
			sum += 1;
		if(population <= 4)
			sum -= 1;
		if(population <= 2)
			sum -= 1;
		
		if(sum <= 2) 
			return 'X';
		if(sum <= 4) 
			return 'E';
		if(sum <= 6) 
			return 'D';
		if(sum <= 8) 
			return 'C';
		if(sum <= 10) 
			return 'B';
		
		return 'A';
	}

	/**
	 * Builds the left column, taking starting values from stored preferences; a stored value that
	 * does not parse as a number makes parseInt or parseDouble throw while the pane is built.
	 */
	private GridPane getSizePane() {
		// ############ BOX 1 #####################
		GridPane grid = new GridPane();
		grid.setAlignment(Pos.CENTER);
		grid.setHgap(5);
		grid.setVgap(5);
		grid.setPadding(new Insets(5, 5, 5, 5));

		// Replaces the CENTER alignment set just above.
		grid.setAlignment(Pos.TOP_CENTER);
		grid.setMinWidth(160);

		Label titlelabel = new Label("Map Attributes");
		titlelabel.setFont(Font.font("Tahoma", FontWeight.NORMAL, 20));

		grid.add(titlelabel, 0, 0, 2, 1);

		// Tiles wide spinner
		Label wideLabel = new Label("Tiles Wide:");
		grid.add(wideLabel, 0, 1);
		hexesWideSpinner.getValueFactory().setValue(Integer.parseInt(prefs.get("cosmicTilesWide", "32")));
		hexesWideSpinner.setMinWidth(100);
		hexesWideSpinner.setMaxWidth(100);
		grid.add(hexesWideSpinner, 1, 1);

		// Tiles high spinner
		Label highLabel = new Label("Tiles High:");
		grid.add(highLabel, 0, 2);
		hexesHighSpinner.getValueFactory().setValue(Integer.parseInt(prefs.get("cosmicTilesHigh", "40")));
		hexesHighSpinner.setMinWidth(100);
		hexesHighSpinner.setMaxWidth(100);
		grid.add(hexesHighSpinner, 1, 2);

		Label defualts = new Label("Use default #Tiles:");
		grid.add(defualts, 0, 3);
		Button sectorButton = new Button("Sector");
		// The presets write straight to the value factories, so the new sizes show at once and are
		// read on Generate.
		sectorButton.setOnAction((event) -> {
			hexesWideSpinner.getValueFactory().setValue(32);
			hexesHighSpinner.getValueFactory().setValue(40);
		});


		Button subsectorButton = new Button("Sub-Sector");
		subsectorButton.setOnAction((event) -> {
			hexesWideSpinner.getValueFactory().setValue(8);
			hexesHighSpinner.getValueFactory().setValue(10);
		});

		grid.add(subsectorButton, 1, 3);
		grid.add(sectorButton, 1, 4);


		Label widthLabel = new Label("Tile Width (pixels):");
		grid.add(widthLabel, 0, 6);
		hexWidthSpinner.getValueFactory().setValue(Double.parseDouble(prefs.get("cosmicHexWidth", "46.18")));
		hexWidthSpinner.setMinWidth(100);
		hexWidthSpinner.setMaxWidth(100);
		// allow editable spinner
		hexWidthSpinner.setEditable(true);
		grid.add(hexWidthSpinner, 1, 6);

		Label heightLabel = new Label("Tile Height (pixels):");
		grid.add(heightLabel, 0, 7);
		hexHeightSpinner.getValueFactory().setValue(Double.parseDouble(prefs.get("cosmicHexHeight", "40")));
		hexHeightSpinner.setMinWidth(100);
		hexHeightSpinner.setMaxWidth(100);
		hexHeightSpinner.setEditable(true);
		grid.add(hexHeightSpinner, 1, 7);

		return grid;
	}


	/**
	 * Builds the right column with the blank or generate choice and the system options. The
	 * population and label combos are reset to Trillions and System Names each time rather than
	 * restored from preferences.
	 */
	private Node getTerrainPane() {
		HBox mainbox = new HBox();
		// ############ BOX 3 #####################
		GridPane innergrid2 = new GridPane();
		innergrid2.setAlignment(Pos.CENTER);
		innergrid2.setHgap(5);
		innergrid2.setVgap(5);
		mainbox.setMinWidth(400);
		
		
		ToggleGroup tggroup = new ToggleGroup();

		// Title
		Label scenetitle = new Label("Cosmic Sub/Sector Setup");
		scenetitle.setFont(Font.font("Tahoma", FontWeight.NORMAL, 20));
		innergrid2.add(scenetitle, 0, 0, 2, 1);
		
		blankMapButton.setToggleGroup(tggroup);
		// Both radio buttons read the same stored key, so a value other than BLANK or COSMIC
		// leaves neither selected.
		blankMapButton.setSelected(prefs.get("generateCosmic", "COSMIC").equals("BLANK"));
		innergrid2.add(blankMapButton, 0, 1, 2, 1);

		systemsMapButton.setSelected(prefs.get("generateCosmic", "COSMIC").equals("COSMIC"));
		systemsMapButton.setToggleGroup(tggroup);
		innergrid2.add(systemsMapButton, 0, 2, 2, 1);


		HBox gensectionsbox = new HBox();
		Button helpButton = new Button("", new ImageView(LoadImage.image("other_imgs/question.png")));
		gensectionsbox.getChildren().add(helpButton);
		helpButton.setPadding(new Insets(1, 1, 1, 1));
		// Opens a modal dialog showing the HTML text in a WebView and waits until OK is pressed.
		helpButton.setOnAction((event) -> {
			Dialog<ButtonType> d = new Dialog<>();
			d.setTitle("Generate Dungeon By Sections");
			d.setHeaderText("Instructions");
			WebView view = new WebView();
			view.setMinSize(300, 300);
			view.setPrefSize(550, 350);
			String configureText = 
					"<p>Generating a dungeon via sections will add a number of 20x20 sections to the dungeons similar (but not the same) as DungeonMorphs by Quillstone Games.</p>" + 
					"<ul><li><b># Sections Wide &amp; High:</b> These fields let you specify the map size.  Because each section is 20x20, if you set your map up as 5x4, your map will be 100x80 tiles.</li>"+
					"<li><b>Sections Required &amp; Exclude:</b> Each section has a design which is the purpose of that dungeon area. You can use these multi-select boxes to either require specific sections (if there are enough spots) which will be randomly used or ensure some are not included at all. Note: This is a pro feature--these boxes are disabled in the free version.</li>"+
					"<li><b>Wall, Floor, and Deluxe Floor Texture:</b> These fields are used for the lines &amp; fills of the dungeon.</li>"+
					"<li><b>Random Seed:</b> This generator lets you give it a random seed.  Giving it the same seed with the same other settings will result in the same dungeon.  This will not be true from one update to another if we make changes to the generator.</li></ul>";
					WebEngine textengine = view.getEngine();
					textengine.loadContent("<style type=\"text/css\">p {font-family: Futura,Trebuchet MS,Arial,sans-serif; font-size:0.875em; padding: 0; margin: 0} h1,h2,h3 {font-family: Futura,Trebuchet MS,Arial,sans-serif; padding: 0; margin: 0}</style>" + configureText);
					d.getDialogPane().setContent(view);
					ButtonType yes = new ButtonType("OK");
					d.getDialogPane().getButtonTypes().addAll(yes);
					d.showAndWait();
		});


		innergrid2.setPadding(new Insets(3,3,3,23));
		

		// System Chance
		innergrid2.add(new Label("  System Chance (%):"), 0, 5);
		systemChanceSpinner.setMinWidth(100);
		systemChanceSpinner.setMaxWidth(100);
		innergrid2.add(systemChanceSpinner, 1, 5);

		// Max population
		innergrid2.add(new Label( "  Max Population (%):"), 0, 6);
		populationCombo.getSelectionModel().select(2); //trillions

		innergrid2.add(populationCombo, 1, 6);

		// Amber Flagged Systems Chance
		innergrid2.add(new Label( "  Amber Chance (%):"), 0, 7);
		amberChanceSpinner.setMinWidth(100);
		amberChanceSpinner.setMaxWidth(100);
		innergrid2.add(amberChanceSpinner, 1, 7);

		// Red Flagged Systems Chance
		innergrid2.add(new Label("  Red Chance (%):"), 0, 8);
		redChanceSpinner.setMinWidth(100);
		redChanceSpinner.setMaxWidth(100);
		innergrid2.add(redChanceSpinner, 1, 8);

		// Label Options Combo box
		innergrid2.add(new Label("  Label Options:"), 0, 9);
		innergrid2.add(labelOptionsCombo, 1, 9);
		labelOptionsCombo.getSelectionModel().select(0); //starts with Names Only 


		innergrid2.add(new Label( "  Random Seed:"), 0, 12);
		innergrid2.add(seedSpinner, 1, 12);
		seedSpinner.setMinWidth(100);
		seedSpinner.setMaxWidth(100);

		mainbox.getChildren().add(innergrid2);
		return mainbox;
	}

	/**
	 * Null until start has run.
	 */
	public Stage getPopupStage() {
		return popupStage;
	}
}
