/*
 * Builds the Rooms tool window: a scrollable form with a fixed top grid for room size, textures,
 * per-wall door, window and torch counts and furniture style, and a lower pane rebuilt for the
 * chosen room type. setup creates the window through the inherited createToolbox and shows it.
 * createRoomDrawer lays out the form and wires roomTypeCombo so that each selection calls
 * updateDetailsPane, which clears the lower pane and hands it to one add...Controls method. The
 * controls are public fields, and the getSelected methods turn the selected feature buttons into
 * type names, so other code reads settings directly from this object. Feature buttons are kept in
 * one cache across rebuilds, while the per-category button lists are replaced on each rebuild.
 */
package com.obvibex.ographer.ui.toolbox;

import com.obvibex.ographer.io.LoadImage;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.widget.FocusSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * The spinners and combos live as long as the toolbox, so their values survive switching room
 * types and rebuilding the details pane.
 */
public class RoomToolbox extends Toolbox
{
	public ToggleButton newRoomButton = new ToggleButton("New Room");

	/**
	 * Room size uses Double spinners rather than Integer ones, so fractional sizes such as 5.5
	 * tiles can be held.
	 */
	public Spinner<Double> tilesWideSpinner = new FocusSpinner<Double>(0.0, 100.0, 5.0, 0.5);
	public Spinner<Double> tilesHighSpinner = new FocusSpinner<Double>(0.0, 100.0, 5.0, 0.5);
	
	/**
	 * One spinner per wall, in the order top, left, bottom, right, which the layout rows and the
	 * walls array also follow.
	 */
	public Spinner<Integer> doorsTopSpinner = new FocusSpinner<Integer>(0, 100, 1, 1);
	public Spinner<Integer> doorsLeftSpinner = new FocusSpinner<Integer>(0, 100, 1, 1);
	public Spinner<Integer> doorsBottomSpinner = new FocusSpinner<Integer>(0, 100, 1, 1);
	public Spinner<Integer> doorsRightSpinner = new FocusSpinner<Integer>(0, 100, 1, 1);
	
	public Spinner<Integer> windowsTopSpinner = new FocusSpinner<Integer>(0, 100, 1, 1);
	public Spinner<Integer> windowsLeftSpinner = new FocusSpinner<Integer>(0, 100, 1, 1);
	public Spinner<Integer> windowsBottomSpinner = new FocusSpinner<Integer>(0, 100, 1, 1);
	public Spinner<Integer> windowsRightSpinner = new FocusSpinner<Integer>(0, 100, 1, 1);
	
	public Spinner<Integer> torchesTopSpinner = new FocusSpinner<Integer>(0, 100, 1, 1);
	public Spinner<Integer> torchesLeftSpinner = new FocusSpinner<Integer>(0, 100, 1, 1);
	public Spinner<Integer> torchesBottomSpinner = new FocusSpinner<Integer>(0, 100, 1, 1);
	public Spinner<Integer> torchesRightSpinner = new FocusSpinner<Integer>(0, 100, 1, 1);
	
	/**
	 * These spinners are not in the top grid; they are attached to the details pane only when the
	 * room type that uses them is shown, and they keep their values between rebuilds.
	 */
	public Spinner<Integer> chairsSpinner = new FocusSpinner<Integer>(0, 8, 1, 1);
	public Spinner<Integer> sofasSpinner = new FocusSpinner<Integer>(0, 4, 1, 1);
	public Spinner<Integer> tablesSpinner = new FocusSpinner<Integer>(0, 20, 1, 1);
	public Spinner<Integer> bedsSpinner = new FocusSpinner<Integer>(0, 50, 1, 1);
	/**
	 * Shared by two room types: Library shows it with a percent label and Study shows it labelled
	 * as a maximum, and both read the same value.
	 */
	public Spinner<Integer> wallBookcasesSpinner = new FocusSpinner<Integer>(0, 100, 100, 10);

	// textures
	static ObservableList<TextureType> texturesList = FXCollections.observableArrayList(TextureType.ALL_TEXTURES.values());
	/**
	 * Both texture combos share the one static list built from every value of
	 * TextureType.ALL_TEXTURES, so they offer the same choices, but each keeps its own selection.
	 */
	public ComboBox<TextureType> floorTextureFillCombo = new ComboBox<TextureType>(texturesList);
	public ComboBox<TextureType> wallTextureStrokeCombo = new ComboBox<TextureType>(texturesList);

	//room types
	public static String[] roomTypes = {"Empty/Hall", "Barracks", "Bedroom", "Dining", "Kitchen", "Library", "Study"};
	/**
	 * updateDetailsPane compares against these strings literally, so renaming an entry here
	 * without changing that method leaves the details pane empty for that type.
	 */
	static ObservableList<String> roomList = FXCollections.observableArrayList(roomTypes);
	public ComboBox<String> roomTypeCombo = new ComboBox<String>(roomList);

	//room options
	public static String[] furniture = {"Pine", "Walnut", "Weathered"};
	static ObservableList<String> furnitureStyles = FXCollections.observableArrayList(furniture);
	public ComboBox<String> furnitureStylesCombo  = new ComboBox<String>(furnitureStyles);
	
	/**
	 * Only placed in the details pane when Empty/Hall is the room type.
	 */
	public CheckBox centerDoorsCheckBox = new CheckBox("Center Doors if wall < 2 tiles wide");

	public static String[] statues = {"None", "Corners", "Center of Walls", "Center of Room"};
	static ObservableList<String> statuesList = FXCollections.observableArrayList(statues);
	public ComboBox<String> statuesCombo = new ComboBox<String>(statuesList);

	public static String[] bedType = {"Single", "Double", "Bunk"};
	static ObservableList<String> bedTypesList = FXCollections.observableArrayList(bedType);
	public ComboBox<String> bedTypeCombo = new ComboBox<String>(bedTypesList);	
	/**
	 * One list of wall names backs both the bed wall combo and the heat source wall combo.
	 */
	public static String[] walls = {"Top", "Left", "Bottom", "Right"};
	static ObservableList<String> wallsList = FXCollections.observableArrayList(walls);
	public ComboBox<String> bedWallsCombo = new ComboBox<String>(wallsList);	
	public ComboBox<String> heatSourcesWallsCombo = new ComboBox<String>(wallsList);		
	public static String[] cookSources = {"Cookery", "Firepit", "Fireplace"};
	static ObservableList<String> cookSourcesList = FXCollections.observableArrayList(cookSources);
	public ComboBox<String> heatSourcesCombo = new ComboBox<String>(cookSourcesList);
	
	/**
	 * Each type name maps to one button for the life of the toolbox, so the same button object can
	 * appear in one room type's pane and later in another's.
	 */
	private Map<String, ToggleButton> featureButtons = new HashMap<String, ToggleButton>();

	/**
	 * These lists hold the buttons shown per category and are replaced with new lists each time
	 * the matching add...Controls method runs. The getSelected methods read them, so they report
	 * the most recently built panes. chairButtons is rebuilt by both Dining and Study.
	 */
	List<ToggleButton> tableButtons = new ArrayList<>();
	List<ToggleButton> deskButtons = new ArrayList<>();
	List<ToggleButton> chairButtons = new ArrayList<>();
	List<ToggleButton> bookcaseButtons = new ArrayList<>();
	List<ToggleButton> bedButtons = new ArrayList<>();

	/**
	 * Only passes the main application object up to Toolbox; the form itself is built later, in
	 * setup.
	 */
	public RoomToolbox(Worldographer worldographer) {
		super(worldographer);
	}

	@Override
	public void setup(ToggleButton toggleButton)
	{
		// The form is built first and passed to createToolbox with the title and icon path, so the
		// stage exists before it is shown below.
		createToolbox("Rooms", "other_imgs/hide_all_but_24.png", createRoomDrawer(worldographer.toggleGroup), 370, 85, true);
		
		stage.show();
		// Closing the window unselects the button that opened it, so that button's state follows
		// whether the window is open.
		stage.setOnCloseRequest((event) -> {
			toggleButton.setSelected(false);
		});
	}

	/**
	 * Returns a ScrollPane around a BorderPane: the fixed grid on top and a details pane in the
	 * centre that stays empty until a room type is chosen.
	 */
	public Node createRoomDrawer(ToggleGroup toggleGroup)
	{
		ScrollPane scrollPane = new ScrollPane();
		BorderPane mainPane = new BorderPane();
		scrollPane.setContent(mainPane);

		GridPane grid = new GridPane();
		mainPane.setTop(grid);
		grid.setAlignment(Pos.TOP_LEFT);
		grid.setHgap(5);
		grid.setVgap(5);
		grid.setPadding(new Insets(3, 3, 3, 3));

		Button instructionsbutton = new Button("", new ImageView(LoadImage.image("other_imgs/question.png")));
		instructionsbutton.setTooltip(new Tooltip("Help"));
		instructionsbutton.setOnAction(e -> {
			Dialog<ButtonType> d = new Dialog<>();
			d.setTitle("Fog of War/Exploration Instructions");
			d.setHeaderText("How to Use Fog of War/Exploration in Worldographer");
			WebView view = new WebView();
			view.setMinSize(300, 300);
			view.setPrefSize(550, 350);
			WebEngine textengine = view.getEngine();
			textengine.loadContent("<style type=\"text/css\">" +
					"p {font-family: Futura,Trebuchet MS,Arial,sans-serif; font-size:0.875em; " +
					"padding: 0; margin: 0}\n" +
					"h1,h2,h3 {font-family: Futura,Trebuchet MS,Arial,sans-serif; padding: 0; margin: 0}" +
					"</style>" +
					"<ul>\n" +
					"<p>" +
					"Note: You need to make sure the \"Show GM Only Items\" checkbox on the \"View Options\" drawer is unchecked for\n" +
					"the Fog of War feature to work properly.  Otherwise, that setting is forcing all of the map to be shown." +
					"</p>\n" +
					"<li>Select Area: Select an area by clicking the 'Select Map Area' button then click-dragging " +
					"an area on the map or\n" +
					"clicking the points of a polygon on the map. The selected area will turn yellow.\n" +
					"This area can either be set as the only area seen or the\n" +
					"area hidden (see below). The area hidden or seen will be tile-based (hex or square, depending on map\n" +
					"type).  If the selected area touches any portion of a tile, it is in the selected area and will be\n" +
					"hidden/seen.</li>\n" +					
					"<li>Temporarily Show All: In case you lose track of what is where, you can toggle this on and off to\n" +
					"show all the tiles on the map. Don't forget to hide your screen (turn off screen sharing) from your\n" +
					"players first. Press this button again to deselect it and all the tiles that were hidden will be hidden\n" +
					"again, including any changes you made (added hidden/shown tiles) while it was selected.</li>\n" +
					"<li>Hide All But Selected: Usually, once you select the initial region that the PCs know, click\n" +
					"this to hide the rest of the map. After that first use, you usually don't use this button again\n" +
					"unless there is some reason the PCs would forget an area and you want to start the exploration over.</li>\n" +
					"<li>Show Selected: This is probably the most commonly used button here (along with select area, which\n"+
					"can be left on).  Once you already have the next area the PCs can see selected on the map, click this\n" +
					"and that area will be shown.</li>\n" +
					"<li>Hide Selected: Did you accidentally reveal too much of the map?  Or is there a reason the PCs\n" +
					"no longer know an area? Select an area on the map and then click this button to hide that region.</li>" +
					"</ul>\n");
			d.getDialogPane().setContent(view);
			ButtonType yes = new ButtonType("OK");
			d.getDialogPane().getButtonTypes().addAll(yes);
			d.showAndWait();
		});
		instructionsbutton.setAlignment(Pos.TOP_CENTER);

		// Joining the application's toggle group makes New Room mutually exclusive with the other
		// tool buttons in that group.
		newRoomButton.setToggleGroup(toggleGroup);
		grid.add(newRoomButton, 0, 0);

		grid.add(roomTypeCombo, 1, 0);
		
		grid.add(new Label("Floor Texture:"), 0, 1);
		// The cell factory draws the dropdown entries and the button cell draws the closed combo;
		// both use ShapesToolbox.TextureListCell.
		floorTextureFillCombo.setCellFactory((ListView<TextureType> l) -> new ShapesToolbox.TextureListCell());
		floorTextureFillCombo.setButtonCell(new ShapesToolbox.TextureListCell());
		// If no texture is registered under this name, get returns null and the combo starts with
		// nothing selected.
		floorTextureFillCombo.getSelectionModel().select(TextureType.ALL_TEXTURES.get("Pavers Light"));
		grid.add(floorTextureFillCombo, 1, 1);
		
		grid.add(new Label("Wall Texture:"), 0, 2);
		wallTextureStrokeCombo.setCellFactory((ListView<TextureType> l) -> new ShapesToolbox.TextureListCell());
		wallTextureStrokeCombo.setButtonCell(new ShapesToolbox.TextureListCell());
		wallTextureStrokeCombo.getSelectionModel().select(TextureType.ALL_TEXTURES.get("Rock Dark"));		
		grid.add(wallTextureStrokeCombo, 1, 2);

		grid.add(new Label("Tiles Wide:"), 0, 3);
		tilesWideSpinner.setMaxWidth(80);
		grid.add(tilesWideSpinner, 1, 3);
		
		grid.add(new Label("Tiles High:"), 0, 4);
		tilesHighSpinner.setMaxWidth(80);
		grid.add(tilesHighSpinner, 1, 4);

		Label doorsLabel = new Label("Doors:");
		doorsLabel.setAlignment(Pos.TOP_LEFT);
		grid.add(doorsLabel, 0, 5);
		FlowPane doorsPane = new FlowPane();
		// Each wall-count row spans columns 1 and 2 and sits in a FlowPane, which wraps the four
		// label-spinner pairs onto more lines when the window is narrow.
		grid.add(doorsPane, 1, 5, 2, 1);
		doorsPane.getChildren().add(makeHBoxForLabelAndSpinner("Top:", 60, doorsTopSpinner));
		// The leading space separates this pair from the previous one, because the FlowPane has no
		// horizontal gap set.
		doorsPane.getChildren().add(makeHBoxForLabelAndSpinner(" Left:", 60, doorsLeftSpinner));
		doorsPane.getChildren().add(makeHBoxForLabelAndSpinner(" Bottom:", 60, doorsBottomSpinner));
		doorsPane.getChildren().add(makeHBoxForLabelAndSpinner(" Right:", 60, doorsRightSpinner));

		Label windowsLabel = new Label("Windows:");
		windowsLabel.setAlignment(Pos.TOP_LEFT);
		grid.add(windowsLabel, 0, 6);
		FlowPane windowsPane = new FlowPane();
		grid.add(windowsPane, 1, 6, 2, 1);
		windowsPane.getChildren().add(makeHBoxForLabelAndSpinner("Top:", 60, windowsTopSpinner));
		windowsPane.getChildren().add(makeHBoxForLabelAndSpinner(" Left:", 60, windowsLeftSpinner));
		windowsPane.getChildren().add(makeHBoxForLabelAndSpinner(" Bottom:", 60, windowsBottomSpinner));
		windowsPane.getChildren().add(makeHBoxForLabelAndSpinner(" Right:", 60, windowsRightSpinner));
		
		Label torchesLabel = new Label("Torches:");
		torchesLabel.setAlignment(Pos.TOP_LEFT);
		grid.add(torchesLabel, 0, 7);
		FlowPane torchesPane = new FlowPane();
		grid.add(torchesPane, 1, 7, 2, 1);
		torchesPane.getChildren().add(makeHBoxForLabelAndSpinner("Top:", 60, torchesTopSpinner));
		torchesPane.getChildren().add(makeHBoxForLabelAndSpinner(" Left:", 60, torchesLeftSpinner));
		torchesPane.getChildren().add(makeHBoxForLabelAndSpinner(" Bottom:", 60, torchesBottomSpinner));
		torchesPane.getChildren().add(makeHBoxForLabelAndSpinner(" Right:", 60, torchesRightSpinner));

		grid.add(new Label("Furniture:"), 0, 10);
		furnitureStylesCombo.setMaxWidth(150);
		grid.add(furnitureStylesCombo, 1, 10);
		// Selects by value; "Pine" is the first entry of the furniture array.
		furnitureStylesCombo.getSelectionModel().select("Pine");

		// Defaults are set here although these combos appear only later in the details pane, so
		// they already hold their first option whenever a room type shows them.
		statuesCombo.getSelectionModel().select(0);
		bedWallsCombo.getSelectionModel().select(0);
		bedTypeCombo.getSelectionModel().select(0);
		heatSourcesWallsCombo.getSelectionModel().select(0);
		heatSourcesCombo.getSelectionModel().select(0);


		GridPane detailsPane = new GridPane();
		mainPane.setCenter(detailsPane);

		// The details pane is rebuilt only from this handler, so nothing shows below the grid
		// until a room type is picked.
		roomTypeCombo.setOnAction((ActionEvent e) -> {
			updateDetailsPane(detailsPane);
		});
		return scrollPane;
	}

	/**
	 * Caps the spinner width, then puts the label before the spinner in a row centred vertically.
	 * The raw Spinner parameter lets one helper accept spinners of any value type.
	 */
	private HBox makeHBoxForLabelAndSpinner(String labelText, int maxSpinnerWidth, @SuppressWarnings("rawtypes") Spinner spinner)
	{
		spinner.setMaxWidth(maxSpinnerWidth);
		HBox box = new HBox(new Label(labelText), spinner);
		box.setAlignment(Pos.CENTER_LEFT);
		return box;
	}

	/**
	 * Clears the pane first because each add...Controls method only adds; without the clear, the
	 * previous type's controls would stay. Reused controls such as the spinners and cached buttons
	 * can be added again after the clear has detached them. A value matched by no branch leaves
	 * the pane empty.
	 */
	private void updateDetailsPane(GridPane detailsPane)
	{
		detailsPane.getChildren().clear();

		if (roomTypeCombo.getValue().equals("Empty/Hall"))
		{
			detailsPane.add(centerDoorsCheckBox, 0, 0, 2, 1);
		}
		else if (roomTypeCombo.getValue().equals("Library"))
		{
			addLibraryControls(detailsPane);
		}
		else if (roomTypeCombo.getValue().equals("Bedroom"))
		{
			addBedroomControls(detailsPane);
		}
		else if (roomTypeCombo.getValue().equals("Barracks"))
		{
			addBarracksControls(detailsPane);
		}
		else if (roomTypeCombo.getValue().equals("Dining"))
		{
			addDiningControls(detailsPane);
		}
		else if (roomTypeCombo.getValue().equals("Kitchen"))
		{
			addKitchenControls(detailsPane);
		}				
		else if (roomTypeCombo.getValue().equals("Study"))
		{
			addStudyControls(detailsPane);
		}
	}

	/**
	 * Rebuilds the table and chair lists from scratch. Names are matched case-insensitively; for
	 * example "Battlemat/Table Rectangle Weathered" lowercases to "battlemat/table rectangle
	 * weathered", which contains "table " and so is listed among tables.
	 */
	private void addDiningControls(GridPane detailsPane)
	{
		tableButtons = new ArrayList<>();
		chairButtons = new ArrayList<>();
		detailsPane.add(new Label("Max Tables:"), 0, 1);
		detailsPane.add(tablesSpinner, 1, 1);

		detailsPane.add(new Label("Table Types:"), 0, 3, 2, 1);

		HBox tablesBox = new HBox();
		HBox chairsBox = new HBox();
		for (String fName : Feature.featureTypes.keySet())
		{
			// A name that matches both table and chair goes only to tables, because the chair test
			// sits in the else branch.
			if (fName.toLowerCase().contains(" table") || fName.toLowerCase().contains("table ") || fName.equalsIgnoreCase("table"))
			{
				ToggleButton fButton = makeFeatureToggleButton(new Feature(fName), 80);
				if (fName.equals("Battlemat/Table Rectangle Weathered"))
				{
					// The default is reselected on every rebuild. Because the cached button keeps
					// its state, a user who cleared it sees it selected again after switching to
					// another room type and back.
					fButton.setSelected(true);
				}
				tablesBox.getChildren().add(fButton);
				tableButtons.add(fButton);
			}
			else if (fName.toLowerCase().contains(" chair") || fName.toLowerCase().contains("chair ") || fName.equalsIgnoreCase("chair"))
			{
				ToggleButton fButton = makeFeatureToggleButton(new Feature(fName), 80);
				if (fName.equals("Battlemat/Chair Weathered"))
				{
					fButton.setSelected(true);
				}
				chairsBox.getChildren().add(fButton);
				chairButtons.add(fButton);
			}
		}
		// Each row of buttons sits in its own ScrollPane spanning both columns, so a long row
		// scrolls sideways instead of widening the form.
		detailsPane.add(new ScrollPane(tablesBox), 0, 4, 2, 1);
		detailsPane.add(new Label("Chair Types:"), 0, 5, 2, 1);
		detailsPane.add(new ScrollPane(chairsBox), 0, 6, 2, 1);
	}

	/**
	 * Bed names need a space before or after "bed", as in "battlemat/bed blue pine". Unlike the
	 * other categories there is no exact-name test, so a type named just "bed" is not listed.
	 */
	private void addBarracksControls(GridPane detailsPane)
	{
		bedButtons = new ArrayList<>();

		detailsPane.add(new Label("Bed Types:"), 0, 3, 2, 1);

		HBox bedsBox = new HBox();
		for (String fName : Feature.featureTypes.keySet())
		{
			if (fName.toLowerCase().contains(" bed") || fName.toLowerCase().contains("bed "))
			{
				ToggleButton fButton = makeFeatureToggleButton(new Feature(fName), 80);
				if (fName.equals("Battlemat/Bed Blue Pine"))
				{
					fButton.setSelected(true);
				}
				bedsBox.getChildren().add(fButton);
				bedButtons.add(fButton);
			}
		}
		detailsPane.add(new ScrollPane(bedsBox), 0, 4, 2, 1);
	}

	/**
	 * Resets the desk, bookcase and chair lists, so after this runs getSelectedChairs reports
	 * Study's chair buttons rather than Dining's. The bookcase spinner placed here is the same one
	 * the Library pane uses.
	 */
	private void addStudyControls(GridPane detailsPane)
	{
		deskButtons = new ArrayList<>();
		bookcaseButtons = new ArrayList<>();
		chairButtons = new ArrayList<>();
		
		detailsPane.add(new Label("Max Bookcases:"), 0, 1);
		detailsPane.add(wallBookcasesSpinner, 1, 1);

		detailsPane.add(new Label("Desk Types:"), 0, 3, 2, 1);

		HBox desksBox = new HBox();
		HBox chairsBox = new HBox();
		HBox bookcasesBox = new HBox();
		for (String fName : Feature.featureTypes.keySet())
		{
			if (fName.toLowerCase().contains(" desk") || fName.toLowerCase().contains("desk ") || fName.equalsIgnoreCase("desk"))
			{
				ToggleButton fButton = makeFeatureToggleButton(new Feature(fName), 80);
				if (fName.equals("Battlemat/Desk Walnut"))
				{
					fButton.setSelected(true);
				}
				desksBox.getChildren().add(fButton);
				deskButtons.add(fButton);
			}
			else if (fName.toLowerCase().contains(" chair") || fName.toLowerCase().contains("chair ") || fName.equalsIgnoreCase("chair"))
			{
				ToggleButton fButton = makeFeatureToggleButton(new Feature(fName), 80);
				if (fName.equals("Battlemat/Chair Walnut"))
				{
					fButton.setSelected(true);
				}
				chairsBox.getChildren().add(fButton);
				chairButtons.add(fButton);
			}
			else if (fName.toLowerCase().contains(" bookcase") || fName.toLowerCase().contains("bookcase ") || fName.equalsIgnoreCase("bookcase"))
			{
				ToggleButton fButton = makeFeatureToggleButton(new Feature(fName), 80);
				if (fName.equals("Battlemat/Bookcase Walnut"))
				{
					fButton.setSelected(true);
				}
				bookcasesBox.getChildren().add(fButton);
				bookcaseButtons.add(fButton);
			}
		}
		detailsPane.add(new ScrollPane(desksBox), 0, 4, 2, 1);
		detailsPane.add(new Label("Chair Types:"), 0, 5, 2, 1);
		detailsPane.add(new ScrollPane(chairsBox), 0, 6, 2, 1);
		detailsPane.add(new Label("Bookcase Types:"), 0, 7, 2, 1);
		detailsPane.add(new ScrollPane(bookcasesBox), 0, 8, 2, 1);
	}

	/**
	 * Casts each button's user data back to the Feature stored by makeFeatureToggleButton and
	 * collects the type names of selected buttons in list order. Returns an empty list when the
	 * Dining pane was never built or nothing is selected.
	 */
	public List<String> getSelectedTables()
	{
		List<String> selectedTables = new ArrayList<>();
		for (ToggleButton tb : tableButtons)
		{
			if (tb.isSelected())
			{
				selectedTables.add(((Feature)tb.getUserData()).getTypeName());
			}
		}
		return selectedTables;
	}

	/**
	 * Works like getSelectedTables over bedButtons, which only the Barracks pane fills.
	 */
	public List<String> getSelectedBeds()
	{
		List<String> selectedBeds = new ArrayList<>();
		for (ToggleButton tb : bedButtons)
		{
			if (tb.isSelected())
			{
				selectedBeds.add(((Feature)tb.getUserData()).getTypeName());
			}
		}
		return selectedBeds;
	}

	/**
	 * Works like getSelectedTables over bookcaseButtons, which only the Study pane fills.
	 */
	public List<String> getSelectedBookcases()
	{
		List<String> selectedTables = new ArrayList<>();
		for (ToggleButton tb : bookcaseButtons)
		{
			if (tb.isSelected())
			{
				selectedTables.add(((Feature)tb.getUserData()).getTypeName());
			}
		}
		return selectedTables;
	}

	/**
	 * Works like getSelectedTables over deskButtons, which only the Study pane fills.
	 */
	public List<String> getSelectedDesks()
	{
		List<String> selectedTables = new ArrayList<>();
		for (ToggleButton tb : deskButtons)
		{
			if (tb.isSelected())
			{
				selectedTables.add(((Feature)tb.getUserData()).getTypeName());
			}
		}
		return selectedTables;
	}

	/**
	 * chairButtons is filled by either Dining or Study, whichever was built last, so the result
	 * follows that pane.
	 */
	public List<String> getSelectedChairs()
	{
		List<String> selectedChairs = new ArrayList<>();
		for (ToggleButton tb : chairButtons)
		{
			if (tb.isSelected())
			{
				selectedChairs.add(((Feature)tb.getUserData()).getTypeName());
			}
		}
		return selectedChairs;
	}
	
	/**
	 * Only reattaches combos whose defaults were set in createRoomDrawer, and leaves the button
	 * lists as they were.
	 */
	private void addBedroomControls(GridPane detailsPane)
	{
		detailsPane.add(new Label("Bed Wall:"), 0, 1);
		detailsPane.add(bedWallsCombo, 1, 1);
		detailsPane.add(new Label("Bed Type:"), 0, 2);
		detailsPane.add(bedTypeCombo, 1, 2);		
	}


	/**
	 * Like the bedroom pane, this reuses combos defaulted in createRoomDrawer and creates no
	 * feature buttons.
	 */
	private void addKitchenControls(GridPane detailsPane)
	{
		detailsPane.add(new Label("Heat Source Wall:"), 0, 1);
		detailsPane.add(heatSourcesWallsCombo, 1, 1);
		detailsPane.add(new Label("Heat Source:"), 0, 2);
		detailsPane.add(heatSourcesCombo, 1, 2);		
	}
	
	private void addLibraryControls(GridPane detailsPane)
	{
		detailsPane.add(new Label("Statues:"), 0, 0);
		detailsPane.add(statuesCombo, 1, 0);	
		
		detailsPane.add(new Label("Sofas:"), 0, 1);
		detailsPane.add(sofasSpinner, 1, 1);

		detailsPane.add(new Label("Chairs:"), 0, 2);
		detailsPane.add(chairsSpinner, 1, 2);

		detailsPane.add(new Label("Wall Bookcases:"), 0, 3);
		// The spinner and a percent label share one HBox so they fit in a single grid cell.
		HBox bookcases = new HBox();
		bookcases.getChildren().add(wallBookcasesSpinner);
		bookcases.getChildren().add(new Label("%")); 
		detailsPane.add(bookcases, 1, 3);		
	}
	
	// Buttons are cached per feature type so selections persist across room type changes
	private ToggleButton makeFeatureToggleButton(Feature f, int size)
	{
		// Lookup is by type name, so a later Feature object with the same name gets the first
		// button, which keeps the Feature stored on that first call.
		ToggleButton button = featureButtons.get(f.getTypeName());
		if (button == null)
		{
			Image icon = f.type().getIcon();
			ImageView iv = new ImageView(icon);
			// Fitting both width and height with the ratio preserved scales the icon so its longer
			// side equals size, for example 80 pixels for every call in this class.
			iv.setPreserveRatio(true);
			iv.setFitHeight(size);
			iv.setFitWidth(size);
			button = new ToggleButton("", iv);
			// The getSelected methods cast this user data back to Feature to read the type name.
			button.setUserData(f);
			button.setTooltip(new Tooltip(f.getTypeName()));
			featureButtons.put(f.getTypeName(), button);
		}
		return button;
	}

}
