/*
 * Shows a popup where the user sets up a new battlemat map and picks a generator, then builds a
 * MapDataSetup and hands it to StartNewMapDialog. The constructor fills the two section list
 * views, and start lays out the window from getSizePane and getTerrainPane. Those two panes also
 * restore earlier choices from prefs and create the three texture combo boxes. The Generate Map
 * handler then reads every control, saves the choices back to prefs and fills a blank terrain
 * grid. It runs the one selected generator on that grid and the shared shape, feature and label
 * lists, and closes the window.
 */
package com.obvibex.ographer.ui.setup;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.generator.battlemat.MakeDungeonGeomorph;
import com.obvibex.ographer.generator.battlemat.MakeHouse;
import com.obvibex.ographer.generator.battlemat.MakeInn;
import com.obvibex.ographer.generator.battlemat.MakeSmith;
import com.obvibex.ographer.generator.battlemat.MakeStore;
import com.obvibex.ographer.generator.battlemat.MakeTavern;
import com.obvibex.ographer.generator.battlemat.ProceduralDungeonGenerator;
import com.obvibex.ographer.generator.battlemat.ProceduralDungeonRoom;
import com.obvibex.ographer.generator.battlemat.Tower;
import com.obvibex.ographer.io.LoadImage;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.map.MapLogic;
import com.obvibex.ographer.map.MapProjection;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.LabelStyle;
import com.obvibex.ographer.model.typesstyles.ShapeStyle;
import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.WorldographerMenuBar;
import com.obvibex.ographer.ui.dialog.StandardDialog;
import com.obvibex.ographer.ui.dialog.StartNewMapDialog;
import com.obvibex.ographer.ui.widget.FocusSpinner;
import com.obvibex.ographer.ui.widget.PopupStage;
import com.obvibex.ographer.ui.widget.StyledDialog;
import com.obvibex.ographer.util.SafePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

/**
 * The stage passed to start is kept in popupStage; the inherited setLocationAndPopup shows the
 * layout on it.
 */
public class SetupBattlematScreen extends PopupStage {
	/**
	 * Null until start runs; getPrimaryStage returns it, and the Generate handler closes it once
	 * the new map has been started.
	 */
	private Stage popupStage;
	private final Worldographer worldographer;
	/**
	 * The map size in tiles, limited to 1 through 10000 each way; getSizePane replaces these
	 * starting values with the saved tilesWide and tilesHigh.
	 */
	private final Spinner<Integer> hexesWideSpinner = new FocusSpinner<>(1, 10000,100);
	private final Spinner<Integer> hexesHighSpinner = new FocusSpinner<>(1, 10000,50);
	/**
	 * Each seed spinner starts at a random value below 1000000, so every opening offers a fresh
	 * seed unless the user types one. seedSpinner feeds the room dungeon and seedSpinner2 the
	 * section dungeon.
	 */
	private final Spinner<Integer> seedSpinner = new FocusSpinner<>(1,10000000, (int)(Math.random()*1000000) );
	private final Spinner<Integer> seedSpinner2 = new FocusSpinner<>(1,10000000, (int)(Math.random()*1000000) );
	/**
	 * The section dungeon size in 20x20 sections, from 2 to 20 each way; the Generate handler
	 * sizes the grid from these.
	 */
	private final Spinner<Integer> sectionsWideSpinner = new FocusSpinner<>(2, 20,5);
	private final Spinner<Integer> sectionsHighSpinner = new FocusSpinner<>(2, 20,5);
	/**
	 * Tile size in pixels; getSizePane overwrites these starting values with the saved tileWidth
	 * and tileHeight, or 75 when none is saved.
	 */
	private final Spinner<Double> hexWidthSpinner = new FocusSpinner<>(1.0, 100000.0,46.18);
	private final Spinner<Double> hexHeightSpinner = new FocusSpinner<>(1.0, 100000.0,40.0);

     /**
      * getTerrainPane puts every generator choice in one toggle group, so at most one is selected.
      * The Generate handler tests them in turn to decide which generator runs.
      */
     private final RadioButton blankMapButton = new RadioButton("Blank Map");
        private final RadioButton genDungeonButton = new RadioButton("Generate Random Room Dungeon");
        private final RadioButton genDungeonSectionsButton = new RadioButton("Generate Dungeon via Sections:                    ");
        private final RadioButton genHouseButton = new RadioButton("Generate House");
        private final RadioButton genInnButton = new RadioButton("Generate Inn");
        private final RadioButton genSmithButton = new RadioButton("Generate Smith");
        private final RadioButton genStoreButton = new RadioButton("Generate Store");
        private final RadioButton genTavernButton = new RadioButton("Generate Tavern");
        private final RadioButton genTowerButton = new RadioButton("Generate Tower");
        /**
         * Both lists hold every SectionTypes value and allow several selections. The first names
         * sections to require and the second names sections to exclude.
         */
        private final ListView<SectionTypes> sectionsListView = new ListView<>();
        private final ListView<SectionTypes> sectionsExcludeListView = new ListView<>();

        /**
         * Created in getTerrainPane rather than here, so they stay null until start has built that
         * pane.
         */
        private ComboBox<TextureType> floorTextureCombo;
    	private ComboBox<TextureType> wallTextureCombo;
    	private ComboBox<TextureType> deluxeFloorCombo;

        /**
         * Holds the room configuration text that parseProceduralDungeonRoomsSetup reads;
         * getTerrainPane fills it with a working example.
         */
        private TextArea proceduralDungeonConfig = new TextArea();

	/**
	 * Stores the last settings under this preference node. The Generate handler writes them and
	 * the pane builders read them back the next time the screen opens.
	 */
	SafePreferences  prefs = new SafePreferences("com/obvibex/worldographer2025");
    /**
     * Replaced with a fresh MapDataSetup on every press of Generate Map.
     */
    MapDataSetup setup = null;

	/**
	 * Only the list contents and selection modes are set here; all other layout waits for start.
	 */
	public SetupBattlematScreen(Worldographer ms) {
		worldographer = ms;

		//set selection mode to multiple
		sectionsListView.setItems(FXCollections.observableArrayList(SectionTypes.values()));

		// MULTIPLE mode is needed because several section types can be required at once, and the
		// Generate handler reads the whole selected list.
		sectionsListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

		sectionsExcludeListView.setItems(FXCollections.observableArrayList(SectionTypes.values()));

		sectionsExcludeListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
	}

	/**
	 * The terrain pane must be built here, before the button can be pressed, because it creates
	 * the texture combo boxes the handler reads.
	 */
	@Override
	public void start(Stage popStage) {
		popupStage = popStage;

		popupStage.setTitle("Worldographer Battlemat Setup Screen");
		BorderPane border = new BorderPane();
		border.setPadding(new Insets(10,12,10,10));
		border.setLeft(getSizePane());
		border.setRight(getTerrainPane());


		Button generateButton = new Button("Generate Map");
		// Builds the map in a fixed order: setup fields, saved prefs, a blank grid, one generator,
		// door and window splitting, styles, then the new map. Every generator writes into the
		// shapes, features, labels and notes lists that setup already points at.
		generateButton.setOnAction((event) -> {

			// This grid, filled with "Empty" tiles, is stored as the BATTLEMAT terrain through
			// setTerrainByViewLevel. The grid built by the generators goes into battleMatTerrain.
			Terrain[][] t = new Terrain[hexesWideSpinner.getValue()][hexesHighSpinner.getValue()];
	    	setup = new MapDataSetup();

	    	// y runs over the second index and x over the first, so the array is indexed
	    	// [column][row] and sized width by height.
	    	for(int y = 0; y < t[0].length; y++) {
	    		for(int x = 0; x < t.length; x++) {
	    			t[x][y] = new Terrain("Empty",true);
	    		}
	    	}

	    	// Square tiles on a flat projection; the hex-named size fields carry the tile width
	    	// and height in pixels.
	    	setup.type = MapData.Type.BATTLEMAT;
	    	setup.setTerrainByViewLevel(ViewLevel.BATTLEMAT, t);
	    	setup.hexWidth = hexWidthSpinner.getValue();
	    	setup.hexHeight = hexHeightSpinner.getValue();
	    	setup.hexOrientation = HexOrientation.SQUARE;
	    	setup.mapProjection = MapProjection.FLAT;
	    	setup.generateOneTerrain = true;
	    	setup.solidTerrain = "Blank";

			// The generators are given layers by index (0 Labels, 1 Features, 2 Above Terrain), so
			// this order must stay fixed while they run.
			List<MapLayer> mapLayers = new ArrayList<>();
			mapLayers.add(new MapLayer("Labels"));
			mapLayers.add(new MapLayer("Features"));
			mapLayers.add(new MapLayer("Above Terrain"));
			mapLayers.add(new MapLayer("Terrain Land"));
			mapLayers.add(new MapLayer("Above Water"));
			mapLayers.add(new MapLayer("Terrain Water"));
			mapLayers.add(new MapLayer("Below All"));
			setup.mapLayers = mapLayers;

			// Each later check overwrites the earlier ones, but the shared toggle group allows
			// only one selection. When nothing is selected the value stays "Blank", which matches
			// no saved-choice test in getTerrainPane.
			String mapType = "Blank";
			if(genDungeonButton.isSelected()) {mapType = "DUNGEON";}
			if(genDungeonSectionsButton.isSelected()) {mapType = "DUNGEON SECTIONS";}
			if(blankMapButton.isSelected()) {mapType = "BLANK";}
			if(genHouseButton.isSelected()) {mapType = "HOUSE";}
			if(genInnButton.isSelected()) {mapType = "INN";}
			if(genSmithButton.isSelected()) {mapType = "SMITH";}
			if(genStoreButton.isSelected()) {mapType = "STORE";}
			if(genTavernButton.isSelected()) {mapType = "TAVERN";}
			if(genTowerButton.isSelected()) {mapType = "TOWER";}
			// The same string is saved as "generate" and compared again in getTerrainPane to
			// restore which radio button is selected.
			setup.generate = mapType;

			// The same set is given to setup and to the dungeon generators, so notes they add
			// reach the map.
			HashSet<Note> notes = new HashSet<>();
			setup.notes = notes;

			// Numbers are saved as text with string concatenation. getSizePane parses them back,
			// Integer.parseInt for tile counts and Double.valueOf for pixel sizes such as "46.18".
			prefs.put("generate", mapType);
			prefs.put("tileWidth", ""+hexWidthSpinner.getValue());
			prefs.put("tileHeight", ""+hexHeightSpinner.getValue());
			prefs.put("tilesWide", ""+hexesWideSpinner.getValue());
			prefs.put("tilesHigh", ""+ hexesHighSpinner.getValue());
			prefs.put("initialView",""+ ViewLevel.BATTLEMAT);

			Map<ViewLevel,Terrain[][]> terrainmap = new HashMap<>();

			// By default the generator grid has the tile size chosen on the left; the sections
			// branch below replaces it.
			Terrain[][] t2 = new Terrain[hexesWideSpinner.getValue()][hexesHighSpinner.getValue()];

			// The section settings are saved only when this generator is chosen, so other choices
			// leave the earlier saved values as they are.
			if(genDungeonSectionsButton.isSelected()) {
				prefs.putInt("sectionsWide", sectionsWideSpinner.getValue());
				prefs.putInt("sectionsHigh", sectionsHighSpinner.getValue());
				//Required sections
				List<SectionTypes> sections = sectionsListView.getSelectionModel().getSelectedItems();
				// Saved with the spaced enum names, for example "Dining Area,Vaults".
				// getTerrainPane turns them back into constants by replacing spaces with
				// underscores.
				String sectionString = makeSectionsIntoString(sections);
				prefs.put("sectionsRequired",sectionString);
				//Excluded sections
				List<SectionTypes> sectionsExcluded = sectionsExcludeListView.getSelectionModel().getSelectedItems();
				String sectionsExcludedString = makeSectionsIntoString(sectionsExcluded);
				prefs.put("sectionsExcluded",sectionsExcludedString);

				prefs.put("wallTexture",""+wallTextureCombo.getSelectionModel().getSelectedItem().getType());
				prefs.put("floorTexture",""+floorTextureCombo.getSelectionModel().getSelectedItem().getType());
				prefs.put("floorDeluxeTexture",""+deluxeFloorCombo.getSelectionModel().getSelectedItem().getType());
				// Each section covers 20x20 tiles, so 5 sections wide by 4 high gives a 100 by 80
				// grid, whatever the tile counts on the left say.
				t2 = new Terrain[sectionsWideSpinner.getValue() * 20][sectionsHighSpinner.getValue() * 20];
			}

			//default should be a blank white canvas
			for(int i=0; i<t2.length; i++) {
				for(int j=0; j<t2[i].length; j++) {
					t2[i][j] = new Terrain("Blank", true);
				}
			}

			// Fresh lists are tied to setup first, so whatever the generators add to them ends up
			// in the new map.
			List<MapShape> shapes = new ArrayList<>();
			List<Feature> features = new ArrayList<>();
			List<MapLabel> labels = new ArrayList<>();
			setup.shapes = shapes;
			setup.features = features;
			setup.labels = labels;

			// Each generator gets layer 1 (Features) and layer 2 (Above Terrain). The simple
			// building generators return the grid they drew, which replaces t2.
			if(genInnButton.isSelected()) {

				t2 = MakeInn.generateInn(t2, shapes, features, mapLayers.get(1), mapLayers.get(2));
			} else if(genDungeonButton.isSelected()) {
				// Parse errors come back as a single "ERROR" entry whose first adjacent-room
				// string holds the message to show, and generation then stops without creating a
				// map.
				Map<String, ProceduralDungeonRoom> rooms = parseProceduralDungeonRoomsSetup();
				if(rooms.containsKey("ERROR")) {
					StandardDialog.showDialog(getPrimaryStage(), "Error Parsing Room Configuration","Error Parsing Room Configuration",rooms.get("ERROR").adjacentRooms.get(0),null,"Close");
					return;
				}

				// Generate dungeon rooms
				ProceduralDungeonGenerator dunGen = new ProceduralDungeonGenerator(seedSpinner.getValue(), t2, shapes, features, labels, notes, mapLayers.get(2), mapLayers.get(1), mapLayers.get(0));
				// Its result is not assigned back, so the dungeon is drawn into t2 and the shared
				// lists that were passed to the constructor.
				dunGen.generate(rooms);
			} else if(genDungeonSectionsButton.isSelected()) {
				// Lists from the selection models; they are only read here and copied before
				// anything is removed.
				List<SectionTypes> selected = sectionsListView.getSelectionModel().getSelectedItems();
				List<SectionTypes> excluded = sectionsExcludeListView.getSelectionModel().getSelectedItems();

				// Excluding all twelve section types leaves nothing to place, so the handler shows
				// an error and returns.
				if(excluded.size() == SectionTypes.values().length) {
					StandardDialog.showDialog(worldographer.getPrimaryStage(), "Battlemat Generator", "Incorrect Settings", "You can't exclude all the section types.", null,null);
					return;
				}
				//Check to see if the selected & excluded are even compatible
				List<SectionTypes> checkselected = new ArrayList<>(selected);
				// Removing excluded types from a copy of the required ones shows whether any
				// required type survives. For example, requiring Vaults while excluding Vaults and
				// Entrance leaves nothing.
				for(SectionTypes exclude : excluded) {
					checkselected.remove(exclude);
				}
				// Empty lists on either side are allowed; the error only fires when required types
				// exist and all of them are excluded.
				if(excluded.size()>0 && selected.size()>0 && checkselected.size() == 0) { //bad data, this would make it impossible for the program to determine what to build
					StandardDialog.showDialog(worldographer.getPrimaryStage(), "Battlemat Generator", "Incorrect Settings", "You can't exclude all the selected section types.", null,null);
					return;
				}

				// The textures are passed by their toString names and the size in sections, and
				// the dungeon is drawn into t2 and the shared lists in place.
				MakeDungeonGeomorph.generate(seedSpinner2.getValue(), selected, excluded, wallTextureCombo.getSelectionModel().getSelectedItem().toString(), floorTextureCombo.getSelectionModel().getSelectedItem().toString(), deluxeFloorCombo.getSelectionModel().getSelectedItem().toString(), t2, shapes, features, notes, sectionsWideSpinner.getValue(), sectionsHighSpinner.getValue(), mapLayers.get(1), mapLayers.get(2));
			} else if(genHouseButton.isSelected()) {

				t2 = MakeHouse.generateHouse(t2, shapes, features, mapLayers.get(1), mapLayers.get(2));
			} else if(genSmithButton.isSelected()) {

				t2 = MakeSmith.generateSmith(t2, shapes, features, mapLayers.get(1), mapLayers.get(2));
			} else if(genStoreButton.isSelected()) {

				t2 = MakeStore.generateStore(t2, shapes, features, mapLayers.get(1), mapLayers.get(2));
			} else if(genTavernButton.isSelected()) {

				t2 = MakeTavern.generateTavern(t2, shapes, features, mapLayers.get(1), mapLayers.get(2));
			} else if(genTowerButton.isSelected()) {
				//Part 1 get sizes
				StyledDialog<ButtonType> d = new StyledDialog<>(true, worldographer.getPrimaryStage(),"Customize Tower (pt 1)");
				// The first dialog asks for level counts, level width, stair corner and purpose.
				// Stair corner and purpose start at random choices, picked with Math.random over
				// each array's length.
				d.setHeaderText("Select Tower Options");
				GridPane gp = new GridPane();
				Label info = new Label("Select the number of levels above and below ground here,\nthen pick specific themes per level on the next screen.");
				gp.add(info,0,0,2,1);

				gp.add(new Label("Number of Levels Above Ground: "), 0, 1);
				// The arguments are minimum, maximum, initial value and step, so levels above
				// start at 2 and levels below at 1.
				Spinner<Integer> aboveLevelsSpinner = new FocusSpinner<>(1,200, 2,1);
				gp.add(aboveLevelsSpinner, 1, 1);

				gp.add(new Label("Number of Levels Below Ground: "), 0, 2);
				Spinner<Integer> belowLevelsSpinner = new FocusSpinner<>(1,200, 1,1);
				gp.add(belowLevelsSpinner, 1, 2);

				gp.add(new Label("Number of Levels Before Wrapping: "), 0, 3);
				Spinner<Integer> levelsBeforeWrapping = new FocusSpinner<>(1,200, 2,1);
				gp.add(levelsBeforeWrapping, 1, 3);

				gp.add(new Label("Width of Each Level: "), 0, 4);
				Spinner<Integer> levelWidth = new FocusSpinner<>(4,200, 5,1);
				gp.add(levelWidth, 1, 4);

				gp.add(new Label("Stair Location"), 0, 5);
				String[] stairs = new String[] {"Upper Left","Upper Right","Lower Left","Lower Right"};
				ComboBox<String> stairChoice = new ComboBox<>(FXCollections.observableArrayList(stairs));
				int selectionS = (int)(Math.random() * (stairs.length));
				stairChoice.getSelectionModel().select(selectionS);
				gp.add(stairChoice, 1, 5);

				gp.add(new Label("Purpose"), 0, 6);
				String[] purposes = new String[] {"Wizard Tower","Guard Post"};
				ComboBox<String> purpose = new ComboBox<>(FXCollections.observableArrayList(purposes));
				int selectionP = (int)(Math.random() * (purposes.length));
				purpose.getSelectionModel().select(selectionP);
				gp.add(purpose, 1, 6);

				d.getDialogPane().setContent(gp);
				ButtonType ok = new ButtonType("OK");
				d.getDialogPane().getButtonTypes().addAll(ok);

				// Only OK is offered. Any other result skips the tower, and the map is still
				// created from the blank t2.
				Optional<ButtonType> result = d.showAndWait();
				if (result.isPresent() && result.get() == ok) {
					// Collects everything Tower.generateTower reads. Level keys are "levelType"
					// plus the level number above ground, and "levelType-" plus the depth below
					// ground.
					Map<String, Object> options = new HashMap<>();
					//Part 2 get types, if they selected Cancel then skip

					Dialog<ButtonType> d2 = new StyledDialog<>(true,worldographer.getPrimaryStage(),"Customize Tower (pt 2)");
					// One row per level, each with a combo of the seven level types.
					d2.setHeaderText("Describe Tower Levels");
					GridPane gp2 = new GridPane();
					Label info2 = new Label("Select the purpose of each tower level:\n");
					gp2.add(info2,0,0,2,1);

					String[] levelTypes = new String[] {"Audience Hall","Leader's Chambers","Dining","Library","Storage","Barracks","Jail"};

					// count gives the grid row for each above-ground level; row 0 holds the info
					// label.
					int count = 0;

					// Levels are listed from the top down, so with 3 above ground the rows read
					// Level 3, Level 2, Level 1.
					for(int i=aboveLevelsSpinner.getValue(); i>0; i--) {
						int finalI = i;
						Label levelLabel = new Label("Level "+i+":");
						levelLabel.setMaxWidth(100);
						levelLabel.setMinWidth(100);
						gp2.add(levelLabel, 0, count+1);
						//Add List of Styles to select from
						ComboBox<String> levelType = new ComboBox<>(FXCollections.observableArrayList(levelTypes));
						levelType.setMaxWidth(200);
						levelType.setMinWidth(200);
						// Updates the option whenever the user changes the combo; the put after
						// the random preselection records the starting value in case the user
						// leaves it alone.
						levelType.setOnAction(event2 -> {
							options.put("levelType"+ finalI,levelType.getValue());
						});

							//Never start with the first level type
							int selection = (int)( (levelTypes.length-1) * Math.random());
							// (7 - 1) * random gives indices 0 to 5, and rejecting 0 leaves 1 to
							// 5, from "Leader's Chambers" to "Barracks".
							while(selection == 0) {
								selection = (int)( (levelTypes.length-1) * Math.random());
							}
							levelType.getSelectionModel().select(selection);
							options.put("levelType"+ finalI,levelType.getValue());
						gp2.add(levelType, 1, count+1);

						count++;
					}

					// Below-ground rows are placed at i + 1 + offset. With 2 levels above ground,
					// Level -1 goes in row 4 and Level -2 in row 5.
					int offset = aboveLevelsSpinner.getValue();
					// Depths are counted from 1, so the labels read Level -1, Level -2 and so on.
					for(int i=1; i<=belowLevelsSpinner.getValue(); i++) {
						int finalI = i;
						Label levelLabel = new Label("Level -"+i+":");
						levelLabel.setMaxWidth(100);
						levelLabel.setMinWidth(100);
						// Integer 0 to 2 plus 7 - 3 gives indices 4 to 6, that is "Storage",
						// "Barracks" or "Jail".
						gp2.add(levelLabel, 0, i+1+offset);
						//Add List of Styles to select from
						ComboBox<String> levelType = new ComboBox<>(FXCollections.observableArrayList(levelTypes));
						levelType.setMaxWidth(200);
						levelType.setMinWidth(200);

						levelType.setOnAction(event2 -> {
							options.put("levelType-"+ finalI,levelType.getValue());
						});

							//Pick one of the last three level types
							int selection = (int) ( 3 * Math.random()) + levelTypes.length -3;
							levelType.getSelectionModel().select(selection);
							options.put("levelType-"+ finalI,levelType.getValue());
						gp2.add(levelType, 1, i+1+offset);
					}
					d2.getDialogPane().setContent(gp2);

					ButtonType ok2 = new ButtonType("OK");
					d2.getDialogPane().getButtonTypes().addAll(ok2);

					// The tower is generated only when both dialogs end with OK; the values from
					// part 1 are added to options only at that point.
					Optional<ButtonType> result2 = d2.showAndWait();
					if (result2.isPresent() && result2.get() == ok2) {
						//Store these for later
						options.put("stair location",stairChoice.getValue());
						// Spinner values are stored as Integer objects and the combo values as
						// Strings, so the generator has to read each key with the matching type.
						options.put("levels above",aboveLevelsSpinner.getValue());
						options.put("levels below",belowLevelsSpinner.getValue());
						options.put("levels wrap",levelsBeforeWrapping.getValue());
						options.put("level width",levelWidth.getValue());
						options.put("purpose",purpose.getValue());

						// Like the other building generators it returns the grid it drew, which
						// becomes the battlemat terrain.
						t2 = Tower.generateTower(t2, shapes, features, mapLayers.get(1), mapLayers.get(2), options);
					}
				}
			}

			// Runs for every generator choice, including the blank map, on whatever features the
			// chosen generator added.
			List<Rectangle> doorWindowBoundingBoxes = WorldographerMenuBar.doorWindowBoxes(setup.features);

			// The boxes from the previous line are applied to the shared shape list, which setup
			// also holds, so the split shapes are what the new map gets.
			MapLogic.breakUpARoomOrWallForDoorsWindows(setup.shapes, doorWindowBoundingBoxes);

			// Battlemat label and shape styles are filled into fresh maps that setup takes over.
			Map<String,LabelStyle> labelStyleMap = new HashMap<>();
			LabelStyle.setupLabelStyles(labelStyleMap,ViewLevel.BATTLEMAT);
	    	setup.labelStyles = labelStyleMap;
	    	Map<String,ShapeStyle> shapeStyleMap = new HashMap<>();
			ShapeStyle.setupShapeStyles(shapeStyleMap,ViewLevel.BATTLEMAT);
			setup.shapeStyles = shapeStyleMap;

			terrainmap.put(ViewLevel.BATTLEMAT, t2);
			setup.battleMatTerrain = t2;

			// The Grid layer is inserted at index 1 only after every generator has run, because
			// inserting it earlier would shift the Features and Above Terrain indices they were
			// given.
			setup.mapLayers.add(1,new MapLayer("Grid"));

			// The stage closes only after the new map has been started; the early returns above
			// leave the screen open so the user can change the settings.
			new StartNewMapDialog().startNewMap(setup, worldographer);
			popupStage.close();

		});
		GridPane grid = new GridPane();
		grid.setAlignment(Pos.CENTER_RIGHT);
		grid.setHgap(5);
		grid.setVgap(5);
		grid.setPadding(new Insets(5,5,5,5));
		grid.add(generateButton, 0, 1);
		border.setBottom(grid);

		ScrollPane sp = new ScrollPane();
		// Both scroll bars are always shown so the wide two-pane layout can be scrolled on small
		// screens.
		sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
		sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
		sp.setContent(border);
		setLocationAndPopup(sp,worldographer,popupStage);
	}

	/**
	 * Turns the config text into rooms keyed by name, one line per room such as
	 * "Hall=2,2,8,8,Hall2,Monks Quarters-". The first problem found stops parsing, and the result
	 * holds only an "ERROR" room whose first adjacent entry is the message. On success, a later
	 * line with the same name replaces an earlier one.
	 */
	private Map<String, ProceduralDungeonRoom> parseProceduralDungeonRoomsSetup() {
		Set<String> allAdjacentRooms = new HashSet<>();

		//Each line should start with roomname = 4 comma separated integers (min width, min height, max width, max height) then if there are adjacent rooms comma separated list
		//Entrance must exist as a room for it to work
        String configString = proceduralDungeonConfig.getText();
        // Splitting on "\n" drops trailing empty lines, but a blank line between rooms has no "="
        // and is reported as an error.
        String[] configLines = configString.split("\n");

        Map<String, ProceduralDungeonRoom> rooms = new HashMap<>();

        for(String configLine : configLines) {

            // indexOf returns -1 when there is no "=", and 0 when the line starts with one; both
            // mean the room name is missing.
            int keySplit = configLine.indexOf("=");
            if(keySplit < 1) {
                List<String> adjRooms = new ArrayList<>();
                adjRooms.add("Each line must start with a room name followed by an equals sign.");
                ProceduralDungeonRoom room = new ProceduralDungeonRoom("ERROR", 0,0,0,0, adjRooms);
            	rooms.put("ERROR", room);
            	return rooms;

            }
            String key = configLine.substring(0,keySplit);
            // Values are split on commas without trimming. The first four must be the sizes, and
            // everything after them names adjacent rooms.
            String[] values = configLine.substring(keySplit+1).split(",");
            List<String> adjRooms = new ArrayList<>();
            // Starting at index 4 skips the four sizes; the names are also collected across all
            // lines so they can be checked once every room is known.
            for(int i = 4; i < values.length; i++) {
            	adjRooms.add(values[i]);
            	allAdjacentRooms.add(values[i]);
            }
            int minWidth = 0;
            int minHeight = 0;
            int maxWidth = 0;
            int maxHeight = 0;

            // Catches both a non-integer value, such as one with a space before it, and a line
            // with fewer than four values, which overruns the array.
            try {
	            minWidth = Integer.valueOf(values[0]);
	            minHeight = Integer.valueOf(values[1]);
	            maxWidth = Integer.valueOf(values[2]);
	            maxHeight = Integer.valueOf(values[3]);
            } catch(Exception e) {
            	adjRooms.clear();
            	adjRooms.add("After the equals sign, you must have 4 integers (whole numbers) separated by commas:\nminimum width, minimum height, maximum width, maximum height.");
                ProceduralDungeonRoom room = new ProceduralDungeonRoom("ERROR", 0,0,0,0, adjRooms);
            	rooms.put("ERROR", room);
            	return rooms;

            }
            // The room takes the name exactly as written before the "=", so referenced names must
            // match it character for character.
            ProceduralDungeonRoom room = new ProceduralDungeonRoom(key, minWidth, minHeight, maxWidth, maxHeight, adjRooms);
            rooms.put(key, room);
        }

        //Check that an entrance exists. If not, error
        if(!rooms.containsKey("Entrance")) {

            // Entrance is required because the help text describes it as the room the dungeon
            // starts from.
            List<String> adjRooms = new ArrayList<>();
            adjRooms.add("The configuration must have a line starting with 'Entrance=' (not including the ' marks).");
            ProceduralDungeonRoom room = new ProceduralDungeonRoom("ERROR", 0,0,0,0, adjRooms);
        	rooms.put("ERROR", room);
        	return rooms;

        }
        //Check that all adjacent rooms listed have entries. If not error
        for(String adjRoom : allAdjacentRooms) {
        	// A trailing "-" marks a room as optional; it is removed before the lookup, so
        	// "Shrine-" must match a line starting "Shrine=".
        	if(adjRoom.endsWith("-")) {
        		adjRoom = adjRoom.substring(0, adjRoom.length()-1);
        	}
        	// Only the first missing name found is reported; the order comes from a HashSet, so it
        	// need not follow the text.
        	if(!rooms.containsKey(adjRoom)) {
                List<String> adjRooms = new ArrayList<>();
                adjRooms.add("Each adjacent room listed after the numbers on each line must have a row starting with that room name.\nThe first missing room is: "+adjRoom);
                ProceduralDungeonRoom room = new ProceduralDungeonRoom("ERROR", 0,0,0,0, adjRooms);
            	rooms.put("ERROR", room);
            	return rooms;

        	}
        }

        // No "ERROR" key is present here, which is what the Generate handler checks before
        // generating.
        return rooms;
    }

	/**
	 * Joins the sections with commas and no spaces after them, for example "Entrance,Great Hall".
	 * The spaced names come from SectionTypes.toString, and an empty list gives an empty string.
	 */
	private String makeSectionsIntoString(List<SectionTypes> sections) {
		StringBuilder sectionString = new StringBuilder();
		// first keeps a comma from being put before the first entry.
		boolean first = true;
		for(SectionTypes st : sections) {
			if(!first) {
				sectionString.append(",");
			} else {
				first = false;
			}

			sectionString.append(st);
		}
		return sectionString.toString();
	}

	/**
	 * Builds the left pane with the tile count and tile size spinners, each loaded with the value
	 * saved by the last Generate press.
	 */
	private GridPane getSizePane() {
		GridPane grid = new GridPane();
		grid.setAlignment(Pos.CENTER);
		grid.setHgap(5);
		grid.setVgap(5);
		grid.setPadding(new Insets(5,5,5,5));

		grid.setAlignment(Pos.TOP_CENTER);
		grid.setMinWidth(160);

		Label titlelabel = new Label("Map Attributes");
		titlelabel.setFont(Font.font("Tahoma", FontWeight.NORMAL, 20));
		grid.add(titlelabel, 0, 0, 2, 1);

		Label wideLabel = new Label("Tiles Wide:");
		grid.add(wideLabel, 0, 1);
		// parseInt throws if the saved text is not a whole number; the Generate handler saves
		// these from Integer spinners.
		hexesWideSpinner.getValueFactory().setValue(Integer.parseInt(prefs.get("tilesWide","100")));
		hexesWideSpinner.setMinWidth(70);
		hexesWideSpinner.setMaxWidth(70);
		grid.add(hexesWideSpinner, 1, 1);
		Label highLabel = new Label("Tiles High:");
		grid.add(highLabel, 0, 2);
			hexesHighSpinner.getValueFactory().setValue(Integer.parseInt(prefs.get("tilesHigh","50")));
		hexesHighSpinner.setMinWidth(70);
		hexesHighSpinner.setMaxWidth(70);
		grid.add(hexesHighSpinner, 1, 2);

        Label widthLabel = new Label("Tile Width (pixels):");
        grid.add(widthLabel, 0, 6);
        // The saved text comes from a Double, such as "46.18", and "75" is the default when
        // nothing is saved.
        hexWidthSpinner.getValueFactory().setValue(Double.valueOf(prefs.get("tileWidth","75")));
        hexWidthSpinner.setMinWidth(70);
        hexWidthSpinner.setMaxWidth(70);
        hexWidthSpinner.setEditable(true);
        grid.add(hexWidthSpinner, 1, 6);
        Label heightLabel = new Label("Tile Height (pixels):");
        grid.add(heightLabel, 0, 7);
        hexHeightSpinner.getValueFactory().setValue(Double.valueOf(prefs.get("tileHeight","75")));
        hexHeightSpinner.setMinWidth(70);
        hexHeightSpinner.setMaxWidth(70);
        hexHeightSpinner.setEditable(true);
        grid.add(hexHeightSpinner, 1, 7);

		return grid;

	}

	/**
	 * Builds the generator choices. The left column holds the blank map and building generators;
	 * the right holds the section and room dungeon settings. It also creates the texture combo
	 * boxes the Generate handler needs and restores every saved choice from prefs.
	 */
	private Node getTerrainPane() {
		HBox mainbox = new HBox();
		VBox leftsidebox = new VBox();
		leftsidebox.setPadding(new Insets(5,5,5,5));
		leftsidebox.setAlignment(Pos.TOP_LEFT);
		mainbox.setMinWidth(400);

		// One toggle group spans both columns, which is what lets the Generate handler treat the
		// generator buttons as a single choice.
		ToggleGroup tggroup = new ToggleGroup();

		Label scenetitle = new Label("Battlemat Generation");
		scenetitle.setFont(Font.font("Tahoma", FontWeight.NORMAL, 20));
		leftsidebox.getChildren().add(scenetitle);


            leftsidebox.getChildren().add(blankMapButton);
            blankMapButton.setToggleGroup(tggroup);
            // Each button compares the saved "generate" value with its own code, so at most one of
            // them starts selected. "BLANK" is the default when nothing is saved.
            blankMapButton.setSelected(prefs.get("generate", "BLANK").equals("BLANK"));


	        genHouseButton.setToggleGroup(tggroup);
	        leftsidebox.getChildren().add(genHouseButton);
	        genHouseButton.setSelected(prefs.get("generate", "BLANK").equals("HOUSE"));

	        // Without the full license, each building generator except the house is disabled and
	        // its label says a battlemat license is needed.
	        if(!UserPrefs.FULL) {
	        	genInnButton.setDisable(true);
	        	genInnButton.setText("Generate Inn \n(Need Battlemat License)");
	        }
	        genInnButton.setToggleGroup(tggroup);
	        leftsidebox.getChildren().add(genInnButton);
	        genInnButton.setSelected(prefs.get("generate", "BLANK").equals("INN"));

	        if(!UserPrefs.FULL) {
	        	genSmithButton.setDisable(true);
	        	genSmithButton.setText("Generate Smith \n(Need Battlemat License)");
	        }
	        genSmithButton.setToggleGroup(tggroup);
	        leftsidebox.getChildren().add(genSmithButton);
	        genSmithButton.setSelected(prefs.get("generate", "BLANK").equals("SMITH"));

	        if(!UserPrefs.FULL) {
	        	genStoreButton.setDisable(true);
	        	genStoreButton.setText("Generate Store \n(Need Battlemat License)");
	        }
	        genStoreButton.setToggleGroup(tggroup);
	        leftsidebox.getChildren().add(genStoreButton);
	        genStoreButton.setSelected(prefs.get("generate", "BLANK").equals("STORE"));

	        if(!UserPrefs.FULL) {
	        	genTavernButton.setDisable(true);
	        	genTavernButton.setText("Generate Tavern \n(Need Battlemat License)");
	        }
	        genTavernButton.setToggleGroup(tggroup);
	        leftsidebox.getChildren().add(genTavernButton);
	        genTavernButton.setSelected(prefs.get("generate", "BLANK").equals("TAVERN"));

	        if(!UserPrefs.FULL) {
	        	genTowerButton.setDisable(true);
	        	genTowerButton.setText("Generate Tower \n(Need Battlemat License)");
	        }
	        genTowerButton.setToggleGroup(tggroup);
	        leftsidebox.getChildren().add(genTowerButton);
	        genTowerButton.setSelected(prefs.get("generate", "BLANK").equals("TOWER"));

        VBox rightsidebox = new VBox();
        rightsidebox.setAlignment(Pos.CENTER);
        rightsidebox.setPadding(new Insets(28,5,5,5));
        rightsidebox.setAlignment(Pos.TOP_LEFT);

        HBox gensectionsbox = new HBox();
        gensectionsbox.getChildren().add(genDungeonSectionsButton);
        // Shows the section help in a WebView, with the styled HTML set directly through
        // loadContent.
        Button helpButton = new Button("", new ImageView(LoadImage.image("other_imgs/question.png")));
        gensectionsbox.getChildren().add(helpButton);
        helpButton.setPadding(new Insets(1,1,1,1));
        helpButton.setOnAction(event1 -> {

            Dialog<ButtonType> d = new Dialog<>();
            d.setTitle("Generate Dungeon By Sections");
            d.setHeaderText("Instructions");

            WebView view = new WebView();


            view.setMinSize(300, 300);
            view.setPrefSize(550, 350);

            // The example in this text follows the 20-tiles-per-section rule used by the Generate
            // handler: 5 by 4 sections make 100 by 80 tiles.
            String configureText = "<p>Generating a dungeon via sections will add a number of 20x20 sections to the dungeons similar (but not the same) as DungeonMorphs by Quillmark Studio.</p>"
            		+ "<ul><li><b># Sections Wide &amp; High:</b> These fields let you specify the map size.  Because each section is 20x20, if you set your map up as 5x4, your map will be 100x80 tiles."
            		+ "</li><li><b>Sections Required &amp; Exclude:</b> Each section has a design which is the purpose of that dungeon area. You can use these multi-select boxes to either require specific sections (if there are enough spots) which will be randomly used or ensure some are not included at all. Note: This is a pro feature--these boxes are disabled in the free version."
            		+ "</li><li><b>Wall, Floor, and Deluxe Floor Texture:</b> These fields are used for the lines &amp; fills of the dungeon."
            		+ "</li><li><b>Random Seed:</b> This generator lets you give it a random seed.  Giving it the same seed with the same other settings will result in the same dungeon.  This will not be true from one update to another if we make changes to the generator."
            		+ "</li></ul>";

            WebEngine textengine = view.getEngine();
            textengine.loadContent("<style type=\"text/css\">p {font-family: Futura,Trebuchet MS,Arial,sans-serif; font-size:0.875em; padding: 0; margin: 0} h1,h2,h3 {font-family: Futura,Trebuchet MS,Arial,sans-serif; padding: 0; margin: 0}</style>"+configureText);
			d.getDialogPane().setContent(view);

            ButtonType yes = new ButtonType("OK");
            d.getDialogPane().getButtonTypes().addAll(yes);
            d.showAndWait();
        });



        // The saved code is read once into mapType here, while the other buttons each read it
        // again.
        genDungeonSectionsButton.setToggleGroup(tggroup);
        String mapType = prefs.get("generate", "BLANK");
        genDungeonSectionsButton.setSelected(mapType.equals("DUNGEON SECTIONS"));
        rightsidebox.getChildren().add(gensectionsbox);

        GridPane innergrid3 = new GridPane();
        innergrid3.setAlignment(Pos.CENTER);
        innergrid3.setHgap(3);
        innergrid3.setVgap(3);
        innergrid3.setPadding(new Insets(3,3,3,23));

        innergrid3.add(new Label("# Sections Wide:"), 0, 0);
        innergrid3.add(sectionsWideSpinner, 1, 0);
        sectionsWideSpinner.setMinWidth(80);
        sectionsWideSpinner.setMaxWidth(80);
		// getInt falls back to 5 sections each way when nothing is saved.
		sectionsWideSpinner.getValueFactory().setValue(prefs.getInt("sectionsWide",5));
        innergrid3.add(new Label("# Sections High:"), 0, 1);
        innergrid3.add(sectionsHighSpinner, 1, 1);
        sectionsHighSpinner.setMinWidth(80);
        sectionsHighSpinner.setMaxWidth(80);
		sectionsHighSpinner.getValueFactory().setValue(prefs.getInt("sectionsHigh", 5));


        innergrid3.add(new Label("Sections Required:"), 0, 2);
        //set which are selected from preferences
		String sections = prefs.get("sectionsRequired", "");
		// Splitting an empty saved string gives one empty piece, which the trim test skips.
		for(String s : sections.split(",")) {
			if(!s.trim().equals("")) {
	            // Turns the spaced names from makeSectionsIntoString back into constant names, so
	            // "Great Hall" becomes Great_Hall. valueOf throws if a saved name matches no
	            // constant.
	            s = s.trim().replaceAll(" ", "_");

				SectionTypes st = SectionTypes.valueOf(s);
				sectionsListView.getSelectionModel().select(st);
			}
		}

        sectionsListView.setMaxHeight(80);
        sectionsListView.setMinWidth(120);
        sectionsListView.setMaxWidth(120);
        innergrid3.add(sectionsListView, 0, 3);
        innergrid3.add(new Label("To Exclude:"), 1, 2);
        //set which are selected from preferences
        sections = prefs.get("sectionsExcluded", "");
		for(String s : sections.split(",")) {
			if(!s.trim().equals("")) {
	            s = s.trim().replaceAll(" ", "_");

				SectionTypes st = SectionTypes.valueOf(s);
				sectionsExcludeListView.getSelectionModel().select(st);
			}
		}
        sectionsExcludeListView.setMaxHeight(80);
        sectionsExcludeListView.setMinWidth(120);
        sectionsExcludeListView.setMaxWidth(120);
        // Without the full license, both section lists are disabled, but any selections restored
        // above stay in them.
        if(!UserPrefs.FULL) {
        	sectionsListView.setDisable(true);
        	sectionsExcludeListView.setDisable(true);
        }
        innergrid3.add(sectionsExcludeListView, 1, 3);

        innergrid3.add(new Label("Wall Texture:"), 0, 4);
        // The three combos share one list of every texture. Each starts on a default texture, then
        // switches to the saved one if that name is found in ALL_TEXTURES.
        ObservableList<TextureType> texturesList = FXCollections.observableArrayList(TextureType.ALL_TEXTURES.values());
    	wallTextureCombo = new ComboBox(texturesList);
    	wallTextureCombo.getSelectionModel().select(TextureType.ALL_TEXTURES.get("Rock Dark"));
    	String wallTextureName = prefs.get("wallTexture","Rock Dark");
    	// An unknown saved name gives null from the map, so the default selection is kept.
    	if(TextureType.ALL_TEXTURES.get(wallTextureName) != null) {
    		this.wallTextureCombo.getSelectionModel().select(TextureType.ALL_TEXTURES.get(wallTextureName));
    	}
    	innergrid3.add(wallTextureCombo, 1, 4);
        floorTextureCombo = new ComboBox(texturesList);
    	floorTextureCombo.getSelectionModel().select(TextureType.ALL_TEXTURES.get("Pavers Light"));
    	String floorTextureName = prefs.get("floorTexture","Pavers Light");
    	if(TextureType.ALL_TEXTURES.get(floorTextureName) != null) {
    		this.floorTextureCombo.getSelectionModel().select(TextureType.ALL_TEXTURES.get(floorTextureName));
    	}
        innergrid3.add(new Label("Floor Texture:"), 0, 5);
        innergrid3.add(floorTextureCombo, 1, 5);
        deluxeFloorCombo = new ComboBox(texturesList);
        deluxeFloorCombo.getSelectionModel().select(TextureType.ALL_TEXTURES.get("Tile Deluxe"));
        String floorDeluxeTextureName = prefs.get("floorDeluxeTexture","Tile Deluxe");
    	if(TextureType.ALL_TEXTURES.get(floorDeluxeTextureName) != null) {
    		this.deluxeFloorCombo.getSelectionModel().select(TextureType.ALL_TEXTURES.get(floorDeluxeTextureName));
    	}
        innergrid3.add(new Label("Deluxe Fl. Texture:"), 0, 6);
        innergrid3.add(deluxeFloorCombo, 1, 6);

        // Row 7 is left empty, which adds a gap before the seed.
        innergrid3.add(new Label("Random Seed:"), 0, 8);
        innergrid3.add(seedSpinner2, 1, 8);
         seedSpinner2.setMinWidth(80);
        seedSpinner2.setMaxWidth(80);
        rightsidebox.getChildren().add(innergrid3);


        // The room dungeon button sits under the section settings but is in the same toggle group.
        genDungeonButton.setToggleGroup(tggroup);
        genDungeonButton.setSelected(prefs.get("generate", "BLANK").equals("DUNGEON"));
        rightsidebox.getChildren().add(genDungeonButton);

        GridPane innergrid2 = new GridPane();
        innergrid2.setAlignment(Pos.CENTER);
        innergrid2.setHgap(5);
        innergrid2.setVgap(5);
        innergrid2.setPadding(new Insets(3,3,3,23));
        innergrid2.add(new Label("Data Setup"), 0, 0);

        Button helpRoomsButton = new Button("", new ImageView(LoadImage.image("other_imgs/question.png")));
        // The help button is first put next to the section button. Adding it to innergrid2 below
        // moves it there, since a JavaFX node has only one parent.
        gensectionsbox.getChildren().add(helpRoomsButton);
        helpRoomsButton.setPadding(new Insets(1,1,1,1));
        helpRoomsButton.setOnAction(event -> {

            Dialog<ButtonType> d = new Dialog<>();
            d.setTitle("Generate Dungeon By Rooms");
            d.setHeaderText("Instructions");

            WebView view = new WebView();


            view.setMinSize(300, 300);
            view.setPrefSize(550, 350);

            String configureText = "<p>Generating a dungeon via rooms will add rooms to the map.</p>"
            		+ "<ul><li>The first line should start with 'Entrance=' then list the minimum width and height in squares then maximum of the entrance chamber, followed by the rooms that lead off from it."
            		+ "</li><li>Each room that leads off from the Entrance must have its own line starting with that room name and following the same format. Ex: Hall=2,2,8,8,Hall2,Monks Quarters..."
            		+ "</li><li>And each room listed in that line will need its own line, and so on."
            		+ "</li><li>Any room with 'Hall' in the name will be 1 or 2 squares wide or tall even if they are '2,2,8,8'. So it will never be 4x4 for example."
            		+ "</li><li>Any room ending it '-' when referenced in another room's line will be optional--sometimes the algorithm will add it, sometimes not. But do not add the '-' for the beginning of a line."
            		+ "</li><li>Note that the 'Entrance' created won't have an outside door or stairs going up. You should add that as appropriate."
            		+ "<li>Please don't try to make infinite loops. :)</li></ul>";

            WebEngine textEngine = view.getEngine();
            textEngine.loadContent("<style type=\"text/css\">p {font-family: Futura,Trebuchet MS,Arial,sans-serif; font-size:0.875em; padding: 0; margin: 0} h1,h2,h3 {font-family: Futura,Trebuchet MS,Arial,sans-serif; padding: 0; margin: 0}</style>"+configureText);
			d.getDialogPane().setContent(view);

            ButtonType yes = new ButtonType("OK");
            d.getDialogPane().getButtonTypes().addAll(yes);
            d.showAndWait();
        });
        innergrid2.add(helpRoomsButton, 1, 0);
		// The example config meets every parse rule. Each room named after the sizes, optional or
		// not, has its own line, and Entrance is present.
		proceduralDungeonConfig.setText("Entrance=2,2,4,4,Shrine-,Shrine2-,Hall\nShrine=2,2,4,4\nShrine2=2,2,4,4"
				+ "\nHall=2,2,8,8,Hall2,Monks Quarters-,Library-,Study-\nHall2=2,2,8,8,Crypt1-,Crypt2,Great Crypt"
				+ "\nCrypt1=3,3,5,5\nGreat Crypt=4,4,6,6\nCrypt2=3,3,5,5,Secret Exit-\nMonks Quarters=3,3,5,5\nLibrary=3,3,5,5"
				+ "\nStudy=2,2,4,4\nSecret Exit=1,2,1,2");
		proceduralDungeonConfig.setMaxWidth(300);
		proceduralDungeonConfig.setMaxHeight(120);
		innergrid2.add(proceduralDungeonConfig, 0, 1,2,2);
        innergrid2.add(new Label("Random Seed:"), 0, 4);
        innergrid2.add(seedSpinner, 1, 4);
         seedSpinner.setMinWidth(80);
        seedSpinner.setMaxWidth(80);
        rightsidebox.getChildren().add(innergrid2);
        mainbox.getChildren().add(leftsidebox);
        mainbox.getChildren().add(rightsidebox);
		return mainbox;
	}

	/**
	 * Returns null until start has run; the room config error dialog uses it as its owner.
	 */
	public Stage getPrimaryStage() {
		return popupStage;
	}

	/**
	 * The section kinds the dungeon geomorph generator can be asked to require or exclude.
	 * Underscores in the constant names become spaces for display and in the saved preferences.
	 */
	public enum SectionTypes {
		Entrance,
		Dining_Area,
		Great_Hall,
		Living_Area,
		Prison_Block,
		Random_Rooms_1,
		Random_Rooms_2,
		Random_Rooms_3,
		Square_Rooms,
		Throne_Room,
		Worship_Area,
		Vaults;

		/**
		 * Both list views show these spaced names, and makeSectionsIntoString saves them;
		 * getTerrainPane reverses the change before calling valueOf.
		 */
		@Override
		public String toString() {
			String s = super.toString();
			s = s.replaceAll("_", " ");
			return s;
		}
	}

}
