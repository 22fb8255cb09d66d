/*
 * Builds and runs a modal dialog that edits the map key settings kept in the map data: position,
 * column height, background, fonts for the title, scale and entry text, and the list of key
 * entries. The constructor does all of the work. It copies the saved entries, or fills them from
 * the terrain, features and shapes the map uses. It then builds the controls, shows the dialog and
 * waits, and on OK writes every control back into the settings and redraws the map. The entries
 * map is shared by the add buttons, the update buttons and the entries pane, and the pane is
 * rebuilt after each change so that its per-entry control arrays follow the map's key order, which
 * the OK step relies on.
 */
package com.obvibex.ographer.ui.configure;

import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapKeyEntry;
import com.obvibex.ographer.map.MapKeySettings;
import com.obvibex.ographer.map.MapKeyType;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.FeatureType;
import com.obvibex.ographer.model.typesstyles.TerrainType;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.widget.FocusSpinner;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

/**
 * Configure MapKey "Popup" window. Used by Worldographer.
 */
@SuppressWarnings(value = {"unchecked"})
public class ConfigureMapKeyFrame {

	// Outer layout grid. Row 0 holds the instructions, row 1 the position and height, and row 2
	// the background. Rows 4 to 6 hold the three text bars, rows 7 to 13 the entries pane, row 15
	// the add buttons and row 16 the update buttons.
	final GridPane gp;
	final TextField titleTF;
	final TextField scaleTF;
	final ComboBox<String> titleFontFaceList;
	final ComboBox<String> scaleFontFaceList;
	final ComboBox<String> entryFontFaceList;
	final ColorPicker titleCP;
	final ColorPicker scaleCP;
	final ColorPicker entryCP;
	final ColorPicker backgroundCP;
	final CheckBox titleBoldCB;
	final CheckBox titleItalicCB;
	final CheckBox scaleBoldCB;
	final CheckBox scaleItalicCB;
	final CheckBox entryBoldCB;
	final CheckBox entryItalicCB;
	final Spinner<Integer> titleScaleSpinner;
	final Spinner<Integer> scaleScaleSpinner;
	final Spinner<Integer> entryScaleSpinner;
	final Spinner<Integer> opacitySpinner;

	final MapData mapData;
	// The four per-entry arrays are parallel: index i holds the controls of the i-th entry in the
	// entries map's iteration order, and setupEntriesPane recreates all four each time it runs.
	private TextField[] nameTFs;
	private Spinner<Integer>[] orderSpinners;
	private Spinner<Integer>[] sizeSpinners;
	private ColorPicker[] backgroundCPs;

	ScrollPane entriesScrollPane;

	final Button addTerrainButton;
	final Button addFeatureButton;
	final Dialog<ButtonType> mainDialog;
	// Read by setupTerrainFeatureShapeData: when ticked, an entry already in the key keeps its
	// current label instead of going back to its type name.
	final CheckBox keepNamesCB = new CheckBox("Keep Labels");
	// When ticked, setupTerrainFeatureShapeData gives every entry it refreshes a fresh order
	// counted from 1, instead of keeping the entry's stored order.
	final CheckBox reOrderCB = new CheckBox("Reorder");
	

	final Spinner<Double> positionXSpinner;
	final Spinner<Double> positionYSpinner;
	final Spinner<Integer> heightSpinner;
	
	String titleText="Map Key";
	String scaleText="1 Hex = # Miles";
	// This is the next order number to hand out. Each entry that is added or refreshed takes the
	// current value and then increments it. Reorder, or a refill of an emptied key, starts it at 1
	// again, so the orders stay within the order spinners' range.
	int totalcount = 1;

	// Keyed by the entry type, an underscore and the type or tag name, so a name appears at most
	// once per type. The TreeMap keeps entries sorted by that key, and both the pane and the OK
	// step walk them in that order.
	Map<String,MapKeyEntry> entries = new TreeMap<>();

	boolean hadSavedValues = false; 
	MapKeySettings mapKeySettings;

	String[] LINE_LABELS = {"Major Border", "Minor Border", "Sea Fill", "Coastline ", "River ", "Road ", "Trail ", "Elevation", "Shipping Lane"};

	/**
	 * Constructor.
	 *
	 * @param worldographer the application providing the primary stage
	 * @param mapUI the map to be edited
	 */
	public ConfigureMapKeyFrame(Worldographer worldographer, MapUI mapUI) {//Retrieve any previously defined mapKeySettings

		// The dialog is modal and the constructor blocks in showAndWait below, so any OK changes
		// are applied before the constructor returns.
		mapData = mapUI.getMapData();
		mapKeySettings = mapUI.getMapData().getMapKeySettings();
		// With no saved entries, the key is filled from what the map currently uses, with rivers,
		// coasts and mouths left out.
		if (mapKeySettings.entries.size() > 0) {
			hadSavedValues = true;
			// The dialog works on a copy of the saved entries, so Cancel leaves the saved key as
			// it was. OK stores the copy.
			entries = new TreeMap<>(mapKeySettings.entries);
		} else {
			setupTerrainFeatureShapeData(false);
		}

		mainDialog = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Worldographer Configure Map Key");

		gp = new GridPane();
		gp.setHgap(5);
		gp.setVgap(5);
		gp.setPadding(new Insets(5, 5, 5, 5));

		// The font families are copied into one array that seeds the three font combo boxes, and
		// each combo box gets its own observable list built from it.
		List<String> fonts = Font.getFamilies();
		String[] fontarray = new String[fonts.size()];
		for (int i = 0; i < fontarray.length; i++) {
			fontarray[i] = fonts.get(i);
		}

		backgroundCP = new ColorPicker(mapKeySettings.backgroundColor);
		// Opacity is kept as a whole percentage from 0 to 100.
		opacitySpinner  = new FocusSpinner<>(0, 100, mapKeySettings.backgroundOpacity);

		titleTF = new TextField();
		titleFontFaceList = new ComboBox(FXCollections.observableArrayList(fontarray));
		titleCP = new ColorPicker();
		titleBoldCB = new CheckBox("Bold");
		titleItalicCB = new CheckBox("Italic");
		// The 75 is only a starting value, because setupTextBarUI later sets each of these
		// spinners to the saved scale.
		titleScaleSpinner = new FocusSpinner<>(1, 1000, 75);
		scaleTF = new TextField();
		scaleFontFaceList = new ComboBox(FXCollections.observableArrayList(fontarray));
		scaleCP = new ColorPicker();
		scaleBoldCB = new CheckBox("Bold");
		scaleItalicCB = new CheckBox("Italic");
		scaleScaleSpinner = new FocusSpinner<>(1, 1000, 75);

		entryFontFaceList = new ComboBox(FXCollections.observableArrayList(fontarray));
		entryCP = new ColorPicker();
		entryBoldCB = new CheckBox("Bold");
		entryItalicCB = new CheckBox("Italic");
		entryScaleSpinner = new FocusSpinner<>(1, 1000, 75);
		
		double x = mapKeySettings.positionx;
		double y = mapKeySettings.positiony;
		//Adjust key spinner values to the currently displayed maplevel
		if(mapKeySettings.viewlevel == null) {//no saved view level: use the current one
			mapKeySettings.viewlevel = mapUI.viewLevel;
			//do NOT adjust conversion factor in this case
		}
		
		double cv = 1; //conversion value 
		// Positions are stored in the units of the view level they were saved at, so a key opened
		// at another level is converted for display. For example, a saved x of 10 with a factor of
		// 2 opens the spinner at 20. On OK the shown values are stored together with the current
		// view level.
		if(mapUI.viewLevel != mapKeySettings.viewlevel) {
			cv = MapObject.getConversionFactor(mapUI.viewLevel, mapKeySettings.viewlevel, 
					mapData.getView().getContinentFactor(), mapData.getView().getKingdomFactor(), mapData.getView().getProvinceFactor()); 
		}
		positionXSpinner = new FocusSpinner<>(0.000,1000, x*cv);
		positionXSpinner.setEditable(true);
		positionYSpinner = new FocusSpinner<>(0.000,1000, y*cv);
		positionYSpinner.setEditable(true);
		
		// A height of -1, the spinner's lower bound, turns the key off, as the instruction text
		// tells the user.
		heightSpinner = new FocusSpinner<>(-1, 1000, mapKeySettings.height);
		heightSpinner.setEditable(true);
		
		mainDialog.setHeaderText("Worldographer Configure map Key");

		mainDialog.getDialogPane().setContent(gp);

		gp.setMinWidth(900);

		addTerrainButton = new Button("Add Terrain");
		// Asks for one terrain type and adds it with the type's background color and its icon size
		// as a percentage, so an icon size of 0.8 becomes 80. Choosing a terrain already in the
		// key replaces that entry, label included, with these defaults and the next order number.
		addTerrainButton.setOnAction(e -> {

			Dialog<ButtonType> d2 = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Add Terrain to Map Key");
			d2.setHeaderText("Add Terrain to Map Key");
			VBox box = new VBox();
			box.getChildren().add(new Label("Select the terrain type you want to add to the map key.\nIt will appear as a new row in the map key dialog."));
			ComboBox<String> tCombo = new ComboBox(FXCollections.observableArrayList(Terrain.terrainTypes.keySet()));
			box.getChildren().add(tCombo);
			d2.getDialogPane().setContent(box);

			ButtonType ok = new ButtonType("OK");
			ButtonType cancel = new ButtonType("Cancel");
			d2.getDialogPane().getButtonTypes().addAll(ok, cancel);
			Optional<ButtonType> result = d2.showAndWait();
			if (result.isPresent()) {
				// Nothing is added on Cancel, when the small dialog is closed, or on OK with no
				// selection.
				if (result.get() == ok && tCombo.getSelectionModel().getSelectedItem() != null) {
					String s = tCombo.getSelectionModel().getSelectedItem();
					TerrainType tt = Terrain.terrainTypes.get(s);
					entries.put(MapKeyType.EE_TERRAIN + "_" + s, new MapKeyEntry(MapKeyType.EE_TERRAIN, s, s, totalcount, tt.getBgColor(), (int) (tt.getIconSize() * 100)));
					totalcount++;
					// The pane must be rebuilt after every change to entries so that the control
					// arrays match the map again before OK reads them by index.
					setupEntriesPane();
				}
			}
		});
		addFeatureButton = new Button("Add Feature");
		// Works like the terrain button, but feature entries get no color, and their size comes
		// from the feature type's icon size times 100.
		addFeatureButton.setOnAction(e -> {

			Dialog<ButtonType> d2 = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Add Feature to Map Key");
			d2.setHeaderText("Add Feature to Map Key");
			VBox box = new VBox();
			box.getChildren().add(new Label("Select the feature type you want to add to the map key.\nIt will appear as a new row in the map key dialog."));
			ComboBox<String> tCombo = new ComboBox(FXCollections.observableArrayList(Feature.featureTypes.keySet()));
			box.getChildren().add(tCombo);
			d2.getDialogPane().setContent(box);

			ButtonType ok = new ButtonType("OK");
			ButtonType cancel = new ButtonType("Cancel");
			d2.getDialogPane().getButtonTypes().addAll(ok, cancel);
			Optional<ButtonType> result = d2.showAndWait();
			if (result.isPresent()) {
				if (result.get() == ok && tCombo.getSelectionModel().getSelectedItem() != null) {
					String s = tCombo.getSelectionModel().getSelectedItem();
					FeatureType ft = Feature.featureTypes.get(s);
					entries.put(MapKeyType.LL_FEATURE + "_" + s, new MapKeyEntry(MapKeyType.LL_FEATURE, s, s, totalcount, null, (int)(ft.getIconSize() * 100)));
					totalcount++;
					setupEntriesPane();
				}
			}
		});

		setupUI();

		mainDialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK,ButtonType.CANCEL);

		Optional<ButtonType> result = mainDialog.showAndWait();

		// Settings are written only on OK. Cancel or closing the dialog leaves them and the saved
		// entries unchanged.
		if (result.isPresent() && result.get() == ButtonType.OK) {
			//Put the settings into the MapKeySettings object
			mapKeySettings.positionx = positionXSpinner.getValue();
			mapKeySettings.positiony = positionYSpinner.getValue();
			mapKeySettings.viewlevel = mapUI.getViewLevel();
			mapKeySettings.height = heightSpinner.getValue();
			mapKeySettings.backgroundColor = backgroundCP.getValue();
			mapKeySettings.backgroundOpacity = opacitySpinner.getValue();
			mapKeySettings.titleText = titleTF.getText();
			mapKeySettings.titleFontFace = titleFontFaceList.getValue();
			mapKeySettings.titleFontColor = titleCP.getValue();
			mapKeySettings.titleFontBold = titleBoldCB.isSelected();
			mapKeySettings.titleFontItalic = titleItalicCB.isSelected();
			mapKeySettings.titleScale = titleScaleSpinner.getValue();
			mapKeySettings.scaleText = scaleTF.getText();
			mapKeySettings.scaleFontFace = scaleFontFaceList.getValue();
			mapKeySettings.scaleFontColor = scaleCP.getValue();
			mapKeySettings.scaleFontBold = scaleBoldCB.isSelected();
			mapKeySettings.scaleFontItalic = scaleItalicCB.isSelected();
			mapKeySettings.scaleScale = scaleScaleSpinner.getValue();
			mapKeySettings.entryFontFace = entryFontFaceList.getValue();
			mapKeySettings.entryFontColor = entryCP.getValue();
			mapKeySettings.entryFontBold = entryBoldCB.isSelected();
			mapKeySettings.entryFontItalic = entryItalicCB.isSelected();
			mapKeySettings.entryScale = entryScaleSpinner.getValue();

			int entrycount = 0;

			// Controls are matched to entries by position. The loop walks entries in the same key
			// order that the last setupEntriesPane call used to fill the arrays, so entrycount
			// always picks the controls of the entry in hand.
			for (MapKeyEntry mke : entries.values()) {
				mke.setLabel(nameTFs[entrycount].getText());
				mke.setOrder(orderSpinners[entrycount].getValue());
				mke.setScale(sizeSpinners[entrycount].getValue());
				mke.setColor(backgroundCPs[entrycount].getValue());

				entrycount++;
			}

			// The dialog's own map replaces the saved one, together with every entry added,
			// refreshed or cleared while the dialog was open.
			mapKeySettings.entries = entries;
			
			//redraw
			mapUI.draw();
		}
	}

	// Lays out one text bar on the given row of the outer grid, in columns 0 to 8: a bold row
	// label, an optional text field, the font list, a color picker, the bold and italic boxes and
	// a height spinner, each preset from the saved value. A null text field leaves column 1 empty.
	private void setupTextBarUI(int row, String rowlabelstr, TextField tf, String text, ComboBox<String> fontlist, String face, ColorPicker fontcp, Color color, CheckBox boldCB, boolean isBold, CheckBox italicCB, boolean isItalic, Spinner<Integer> scaleSpinner, int scale) {
		Label rowlabel = new Label(rowlabelstr);
		Font f = rowlabel.getFont();
		rowlabel.setFont(Font.font(f.getFamily(), FontWeight.BOLD, f.getSize()));
		gp.add(rowlabel, 0, row);
		if (tf != null) {
			tf.setText(text);
			gp.add(tf, 1, row);
		}
		gp.add(new Label("Font:"), 2, row);
		fontlist.getSelectionModel().select(face);
		fontlist.setMaxWidth(150);
		gp.add(fontlist, 3, row);
		fontcp.setValue(color);
		gp.add(fontcp, 4, row);
		f = boldCB.getFont();
		// The Bold box is drawn in bold and the Italic box in italics, each keeping its current
		// family and size.
		f = Font.font(f.getFamily(), FontWeight.BOLD, FontPosture.REGULAR, f.getSize());
		boldCB.setFont(f);
		boldCB.setSelected(isBold);
		gp.add(boldCB, 5, row);
		Font f2 = italicCB.getFont();
		f2 = Font.font(f2.getFamily(), FontWeight.NORMAL, FontPosture.ITALIC, f2.getSize());
		italicCB.setFont(f2);
		italicCB.setSelected(isItalic);
		gp.add(italicCB, 6, row);

		scaleSpinner.getValueFactory().setValue(scale);
		scaleSpinner.setEditable(true);
		scaleSpinner.setMaxWidth(70);
		gp.add(new Label("Tile Height %:"), 7, row);
		gp.add(scaleSpinner, 8, row);

	}

	// Adds one entry's controls on the given row and stores them at index entrycount of the
	// parallel arrays. The order spinner runs from 0 up to the totalcount passed in.
	private void setupEntry(GridPane entriesGridPane, int rowcount, int entrycount, MapKeyEntry mke, int totalcount) {
		entriesGridPane.add(new Label(mke.getKey()), 0, rowcount);

		String name = mke.getLabel();
		//Removes "Classic/Flat " or "Classic/" prefixes from the display name
		if(name.startsWith("Classic/Flat ")) {
			name = name.substring("Classic/Flat ".length());
		}
		if(name.startsWith("Classic/")) {
			name = name.substring("Classic/".length());
		}
		
		nameTFs[entrycount] = new TextField(name);
		entriesGridPane.add(nameTFs[entrycount], 1, rowcount);
		backgroundCPs[entrycount] = new ColorPicker(mke.getColor());
		// Shapes also get a color picker and a size spinner, though these are never placed in the
		// grid. That way every array index is filled and OK can read all four arrays for every
		// entry.
		sizeSpinners[entrycount] = new FocusSpinner<>(0, 1000, mke.getScale());
		sizeSpinners[entrycount].setEditable(true);

		if (mke.getType() != MapKeyType.SS_SHAPE) {
			entriesGridPane.add(backgroundCPs[entrycount], 2, rowcount);
			entriesGridPane.add(sizeSpinners[entrycount], 3, rowcount);
		}
		sizeSpinners[entrycount].setMaxWidth(80);
		orderSpinners[entrycount] = new FocusSpinner<>(0, totalcount, mke.getOrder());
		orderSpinners[entrycount].setEditable(true);
		orderSpinners[entrycount].setMaxWidth(80);
		entriesGridPane.add(orderSpinners[entrycount], 4, rowcount);

	}

	// Fills the outer grid once, from the constructor, before the dialog is shown. The two update
	// buttons and the add buttons only rebuild the entries pane.
	public void setupUI() {
		HBox settings1 = new HBox();
		settings1.setAlignment(Pos.CENTER);
		gp.add(new Label("Instructions: Set the hex number where the upper left corner of the map key should be located.\nHeight is number of entries in each column.  New columns are added as needed. Set height to -1 to turn off the map key."), 0, 0, 8, 1);
		settings1.getChildren().add(new Label("Upper Left X"));
		settings1.getChildren().add(positionXSpinner);
		settings1.getChildren().add(new Label("  Upper Left Y"));
		settings1.getChildren().add(positionYSpinner);

		settings1.getChildren().add(new Label("  Height"));
		settings1.getChildren().add(heightSpinner);
		gp.add(settings1, 0, 1, 9, 1);

		HBox settings2 = new HBox();
		settings2.setAlignment(Pos.CENTER);

		settings2.getChildren().add(new Label("Background Color"));
		settings2.getChildren().add(backgroundCP);
		settings2.getChildren().add(new Label("  Opacity"));
		settings2.getChildren().add(opacitySpinner);
		gp.add(settings2, 0, 2, 9, 1);

		// Title and scale rows get text fields. The Entry row passes null and empty text because
		// entry labels are edited row by row in the entries pane.
		setupTextBarUI(4, "Title", titleTF, mapKeySettings.titleText, titleFontFaceList, mapKeySettings.titleFontFace, titleCP,mapKeySettings.titleFontColor, titleBoldCB, mapKeySettings.titleFontBold, titleItalicCB, mapKeySettings.titleFontItalic, titleScaleSpinner, mapKeySettings.titleScale);
		setupTextBarUI(5, "Scale", scaleTF, mapKeySettings.scaleText, scaleFontFaceList, mapKeySettings.scaleFontFace, scaleCP,mapKeySettings.scaleFontColor, scaleBoldCB, mapKeySettings.scaleFontBold, scaleItalicCB, mapKeySettings.scaleFontItalic, scaleScaleSpinner, mapKeySettings.scaleScale);
		setupTextBarUI(6, "Entry", null, "", entryFontFaceList, mapKeySettings.entryFontFace, entryCP,mapKeySettings.entryFontColor, entryBoldCB, mapKeySettings.entryFontBold, entryItalicCB, mapKeySettings.entryFontItalic, entryScaleSpinner, mapKeySettings.entryScale);

		setupEntriesPane();

		HBox addBox = new HBox(addTerrainButton, addFeatureButton);

		gp.add(addBox, 6, 15, 3, 1);

		HBox bottombox = new HBox();
		bottombox.setAlignment(Pos.CENTER);
		Button clearautoconfigbutton = new Button("Clear & Update");
		// Clear & Update empties the key first, which also restarts the orders at 1. Only what the
		// map uses now is kept, with labels, colors and sizes back at their defaults.
		clearautoconfigbutton.setOnAction(e -> {
			entries.clear();
			setupTerrainFeatureShapeData(false);
			setupEntriesPane();
		});
		bottombox.getChildren().add(clearautoconfigbutton);
		bottombox.getChildren().add(new Label(" "));
		Button reautoconfigbutton = new Button("Update Entries");
		// Update Entries keeps every current entry and adds entries for names newly found on the
		// map. Entries still in use are refreshed with their color and size kept, and entries the
		// map no longer uses stay in the key.
		reautoconfigbutton.setOnAction(e -> {
			setupTerrainFeatureShapeData(false);
			setupEntriesPane();
		});
		bottombox.getChildren().add(reautoconfigbutton);
		bottombox.getChildren().add(new Label(" "));
		bottombox.getChildren().add(keepNamesCB);
		bottombox.getChildren().add(new Label(" "));
		bottombox.getChildren().add(reOrderCB);

		gp.add(bottombox, 0, 16, 9, 1);

	}

	// Rebuilds the entries pane from scratch, recreating the four control arrays at the size of
	// entries and filling them in iteration order. For example, two terrains and one feature fill
	// row 0 with TERRAIN and row 1 with the header, rows 2 and 3 with the terrains, row 4 with
	// FEATURES, row 5 with the header and row 6 with the feature.
	private void setupEntriesPane() {
		int count = 0;
		int entrycount = 0;
		nameTFs = new TextField[entries.size()];
		backgroundCPs = new ColorPicker[entries.size()];
		orderSpinners = new FocusSpinner[entries.size()];
		sizeSpinners = new FocusSpinner[entries.size()];
		MapKeyType mkt = null;
		// This local value, not the field of the same name, is the upper bound of every order
		// spinner: the number of entries in the key.
		int totalcount = entries.size();
		GridPane entriesGridPane = new GridPane();
		for (MapKeyEntry mke : entries.values()) {
			// A type heading and a column header row are added whenever the type differs from the
			// previous entry's. The type-prefixed keys keep entries of one type next to each
			// other, so each heading appears once.
			if (mke.getType() != mkt) {
				if (mke.getType() == MapKeyType.EE_TERRAIN) {
					Label label = new Label("TERRAIN");
					Font f = label.getFont();
					label.setFont(Font.font(f.getFamily(), FontWeight.BOLD, f.getSize()));
					entriesGridPane.add(label, 0, count);
				}
				if (mke.getType() == MapKeyType.LL_FEATURE) {
					Label label = new Label("FEATURES");
					Font f = label.getFont();
					label.setFont(Font.font(f.getFamily(), FontWeight.BOLD, f.getSize()));
					entriesGridPane.add(label, 0, count);
					Label l = new Label("Note: Excludes Features with Coast, River, or Mouth in the name.");
					entriesGridPane.add(l, 1, count, 3, 1);
				}
				if (mke.getType() == MapKeyType.SS_SHAPE) {
					Label label = new Label("SHAPES");
					Font f = label.getFont();
					label.setFont(Font.font(f.getFamily(), FontWeight.BOLD, f.getSize()));
					entriesGridPane.add(label, 0, count);
				}
				count++;
				
				//Header Text (appears only the first time for Terrain, Features, and Shapes)
				entriesGridPane.add(new Label("Key"), 0, count);
				entriesGridPane.add(new Label("Label"), 1, count);
				// Shapes show no color or size, so their header leaves those two columns blank.
				if (mke.getType() != MapKeyType.SS_SHAPE) {
					entriesGridPane.add(new Label("Color"), 2, count);
					entriesGridPane.add(new Label("Size"), 3, count);
				} else {
					entriesGridPane.add(new Label(" "), 2, count);
					entriesGridPane.add(new Label(" "), 3, count);
				}
				entriesGridPane.add(new Label("Order"), 4, count);
				mkt = mke.getType();
				count++;
			}
			setupEntry(entriesGridPane, count, entrycount, mke, totalcount);
			count++;
			entrycount++;
		}
		entriesScrollPane = new ScrollPane(entriesGridPane);
		entriesScrollPane.setMaxHeight(300);
		entriesScrollPane.setMinHeight(300);
		// The pane spans rows 7 to 13 of the outer grid, between the text bars and the add
		// buttons.
		gp.add(entriesScrollPane, 0, 7, 9, 7);
	}

	/**
	 * Adds all the currently used terrain, feature and shape entries to "entries"
	 *
	 */
	private void setupTerrainFeatureShapeData(boolean includeRiversCoasts) {
		// Every name found gets an entry. New names get defaults, and existing entries are rebuilt
		// with their color and size kept. The field totalcount numbers them terrain first, then
		// features, then shapes, each group in name order, and goes up for every name even when
		// the old order is kept. With Reorder ticked, three terrains and two features get orders 1
		// to 5. Every call shown passes false, so rivers, coasts and mouths are left out.
		boolean reorder = reOrderCB.isSelected();
		boolean keepname = keepNamesCB.isSelected();
		if (reorder || entries.isEmpty()) {
			totalcount = 1;
		}

		// TreeSets drop duplicate names and sort them, and that sorted order sets the order
		// numbers handed out below.
		Set<String> terrainset = new TreeSet<>();
		Set<String> featureset = new TreeSet<>();
		Set<String> shapesset = new TreeSet<>();

        // Terrain from the world, continent and kingdom grids goes into one set, so a type used at
        // several levels gets a single entry.
        collectTerrainUsed(terrainset, ViewLevel.WORLD);
        collectTerrainUsed(terrainset, ViewLevel.CONTINENT);
        collectTerrainUsed(terrainset, ViewLevel.KINGDOM);

		for (Feature f : mapData.getFeatures()) {
			// As the note in the key says, any type name with river, coast or mouth in it, in any
			// case, is left out.
			if (!includeRiversCoasts && (f.getTypeName().toLowerCase().contains("river") || f.getTypeName().toLowerCase().contains("coast") || f.getTypeName().toLowerCase().contains("mouth"))) {
				continue; //skip rivers
			}
			featureset.add(f.getTypeName());
		}

		for(MapShape ms : mapData.getShapes()) {
			// Exclude Coastlines Shapes
			if(!ms.getTags().toLowerCase().startsWith("coastline")) {
				shapesset.add(ms.getTags());
			}
		}

		for (String s : terrainset) {

			MapKeyEntry entry = entries.get(MapKeyType.EE_TERRAIN + "_" + s);
			if (entry != null) {
				// For an existing entry, color and size are kept, the label is kept only with Keep
				// Labels ticked, and the order is kept unless Reorder is ticked.
				entries.put(MapKeyType.EE_TERRAIN + "_" + s, new MapKeyEntry(MapKeyType.EE_TERRAIN, s, keepname?entry.getLabel():s, (reorder?totalcount:entry.getOrder()), entry.getColor(), entry.getScale()));
			} else {
				TerrainType tt = Terrain.terrainTypes.get(s);
				// A new terrain entry takes the type's background color and its icon size times
				// 100 as the size percentage.
				entries.put(MapKeyType.EE_TERRAIN + "_" + s, new MapKeyEntry(MapKeyType.EE_TERRAIN, s, s, totalcount, tt.getBgColor(), (int) (tt.getIconSize() * 100)));
			}
			totalcount++;

		}

		for (String s : featureset) {
			MapKeyEntry entry = entries.get(MapKeyType.LL_FEATURE + "_" + s);
			if (entry != null) {
				entries.put(MapKeyType.LL_FEATURE + "_" + s, new MapKeyEntry(MapKeyType.LL_FEATURE, s, keepname?entry.getLabel():s, (reorder?totalcount:entry.getOrder()), entry.getColor(), entry.getScale()));
			} else {
				// New features start with no color and a size of 80, unlike the Add Feature
				// button, which uses the type's icon size.
				entries.put(MapKeyType.LL_FEATURE + "_" + s, new MapKeyEntry(MapKeyType.LL_FEATURE, s, s, totalcount, null, 80));
			}
			totalcount++;
		}

		for (String s : shapesset) {
			MapKeyEntry entry = entries.get(MapKeyType.SS_SHAPE + "_" + s);
			if (entry != null) {
				entries.put(MapKeyType.SS_SHAPE + "_" + s, new MapKeyEntry(MapKeyType.SS_SHAPE, s, keepname?entry.getLabel():s, (reorder?totalcount:entry.getOrder()), entry.getColor(), entry.getScale()));
			} else {
				// New shapes also start with no color and a size of 80. The size spinner is not
				// shown for shapes, so this value stays unless the entry is rebuilt.
				entries.put(MapKeyType.SS_SHAPE + "_" + s, new MapKeyEntry(MapKeyType.SS_SHAPE, s, s, totalcount, null, 80));
			}
			totalcount++;
		}
	}

    // Adds the type name of every cell in the terrain grid of the given level, reading each column
    // by its own length. A level with no grid adds nothing.
    private void collectTerrainUsed(Set<String> terrainset, ViewLevel vl) {
        if(mapData.getTerrain(vl) !=null) {
            for(int x=0; x< mapData.getTerrain(vl).length; x++) {
                for(int y=0; y<mapData.getTerrain(vl)[x].length; y++) {
                    terrainset.add(mapData.getTerrain(vl)[x][y].getTypeName());
                }
            }
        }
    }

}
