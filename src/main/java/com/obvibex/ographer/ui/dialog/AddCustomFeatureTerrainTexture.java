/*
 * Builds and runs a modal dialog that sets up a batch of imported image files as custom features
 * or custom terrain, depending on whether kind is "Features" or "Terrain", and then registers each
 * file with the matching type loader. The top rows hold "apply to all" controls whose listeners
 * copy their values into the per-file controls. Each file then gets two grid rows whose controls
 * are stored in maps keyed by file name. For terrain, a background color is estimated from the
 * image's central pixels, and values encoded in the file name can replace it. After OK, the maps
 * are read back for each file to choose a category, size, offsets and, for terrain, color and
 * elevation, and any new category is added to the shared list on Worldographer.
 */
package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.FeatureType;
import com.obvibex.ographer.model.typesstyles.TerrainType;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.widget.FocusSpinner;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class AddCustomFeatureTerrainTexture {
	/**
	 * Takes the count already loaded, adds one for each file registered after OK and returns that
	 * total; Cancel or closing the dialog returns 0 rather than the incoming count. kind is
	 * compared only against "Features" and "Terrain", and types fills every category combo box.
	 */
	public int addCustomFeatureTerrainTexture(Worldographer worldographer, List<File> files, String kind, int count, List<String> types) {
		Dialog<ButtonType> dialog = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Set Up Custom " + kind);
		dialog.setHeaderText("Select Prefixes/Categories for " + kind);

		GridPane grid = new GridPane();

		grid.add(new Label("Prefixes/Categories let you filter by feature groupings."), 0, 0, 10, 1);
		//First row - default combo box
		HBox allRow = new HBox();
		allRow.setAlignment(Pos.CENTER);
		Label allLabel = new Label("     Apply Category to all:");
		ComboBox<String> allCombo = new ComboBox<>(FXCollections.observableArrayList(types));
		allCombo.setMaxWidth(120);
		Label orLabel = new Label(" or create a new category:");
		TextField allTextField = new TextField();
		allTextField.setMaxWidth(120);

		allRow.getChildren().addAll(allLabel, allCombo, orLabel, allTextField);
		grid.add(allRow, 0, 1, 10, 1);

		// Per-file controls are kept in maps keyed by File.getName(), so two files with the same
		// name share one entry and the later row's controls are the ones read after OK.
		Map<String, ComboBox<String>> comboBoxMap = new HashMap<>();
		Map<String, TextField> textFieldMap = new HashMap<>();
		// The maps are still empty here; the handlers read them only when fired, after the loop
		// below has filled them, so picking a category applies it to every row's combo box.
		allCombo.setOnAction(event -> {
			for (ComboBox<String> combo : comboBoxMap.values()) {
				combo.setValue(allCombo.getValue());
			}
		});
		// Copies the text on each key release, so every row's new-category field mirrors the
		// shared one and, once non-blank, takes precedence over the combo boxes after OK.
		allTextField.setOnKeyReleased(event -> {
			for (TextField tf : textFieldMap.values()) {
				tf.setText(allTextField.getText());
			}
		});

		//default size
		grid.add(new Label("If you don't give a size (as a tile width percentage) Worldographer looks for a size in the filename.\n" +
				"If that isn't found it scales the image so 300 pixels = 100%. An image 225 pixels wide = 75%.\n" +
				"You can override that with the size settings on each row."), 0, 2, 10, 1);
		HBox sizeRow = new HBox();
		sizeRow.setAlignment(Pos.CENTER);
		Label l2 = new Label("     Apply Size to all: ");

		CheckBox overrideFileSizeAll = new CheckBox("Override File Name and Size: ");
		Spinner<Double> allSizeSpinner = new FocusSpinner<>(1, 1000, 100.0);
		allSizeSpinner.setMaxWidth(80);

		sizeRow.getChildren().addAll(l2, overrideFileSizeAll, allSizeSpinner, new Label("%"));
		// Height defaults to -1, as does each row's height spinner; the shared height control and
		// its listener exist only for features.
		Spinner<Double> allHeightSpinner = new FocusSpinner<>(-1, 1000, -1.0);
		allHeightSpinner.setMaxWidth(80);
		Map<String, Spinner<Double>> heightSpinnersMap = new HashMap<>();
		if (kind.equals("Features")) {
			sizeRow.getChildren().addAll(new Label(" Height:"), allHeightSpinner);

			allHeightSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
				if (overrideFileSizeAll.isSelected()) {
					for (Spinner<Double> spinner : heightSpinnersMap.values()) {
						spinner.getValueFactory().setValue(newValue);
					}
				}
			});
		}

		grid.add(sizeRow, 0, 3, 10, 1);

		Map<String, Spinner<Double>> sizeSpinnersMap = new HashMap<>();
		// Size changes reach the rows only while the shared override box is ticked; ticking it
		// later does not push the current shared size, it only ticks every row's checkbox.
		allSizeSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (overrideFileSizeAll.isSelected()) {
				for (Spinner<Double> spinner : sizeSpinnersMap.values()) {
					spinner.getValueFactory().setValue(newValue);
				}
			}
		});

		Map<String, CheckBox> sizeCheckBoxesMap = new HashMap<>();
		overrideFileSizeAll.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				for (CheckBox cb : sizeCheckBoxesMap.values()) {
					cb.setSelected(newValue);
				}
			}
		});

		grid.add(new Label("Some imported icon sets have extra space on one side and not others.  But Worldographer expects the same amount of space on\n" +
				"each side. Therefore you may need to offset the icon a bit."), 0, 4, 10, 1);
		HBox offsetBox = new HBox();
		Spinner<Double> allOffsetXSpinner = new Spinner<>(-1000.0, 1000.0, 0.0);
		allOffsetXSpinner.setEditable(true);
		allOffsetXSpinner.setMaxWidth(80);
		Spinner<Double> allOffsetYSpinner = new Spinner<>(-1000.0, 1000.0, 0.0);
		allOffsetYSpinner.setEditable(true);
		allOffsetYSpinner.setMaxWidth(80);

		offsetBox.getChildren().addAll(new Label("Offset X:"), allOffsetXSpinner, new Label("% tile width   Offset Y:"), allOffsetYSpinner, new Label("% tile height"));
		offsetBox.setAlignment(Pos.CENTER);
		grid.add(offsetBox, 0, 5, 10, 1);

		Map<String, Spinner<Double>> offsetXSpinnersMap = new HashMap<>();
		// Offsets, unlike size, are copied to every row whether or not any override box is ticked.
		allOffsetXSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {

			for (Spinner<Double> spinner : offsetXSpinnersMap.values()) {
				spinner.getValueFactory().setValue(newValue);
			}
		});
		Map<String, Spinner<Double>> offsetYSpinnersMap = new HashMap<>();
		allOffsetYSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {

			for (Spinner<Double> spinner : offsetYSpinnersMap.values()) {
				spinner.getValueFactory().setValue(newValue);
			}
		});

		grid.add(new Label("And some imported icon sets need just a specific hexagon area.  Specify it as a series of points (x1,y1,x2,y2,x3,y3,...):"), 0, 6, 10, 1);
		TextField polygonTF = new TextField();
		polygonTF.setMinWidth(400);
		// Prefills the polygon only when the first file's path contains the given marker; the same
		// polygon text is later passed for every file.
		if (!files.isEmpty() && files.getFirst().getPath().toLowerCase().contains("hex_kit")) {
			polygonTF.setText("185,152, 105,198, 25,152, 25,58, 105,13, 185,58");
		}

		HBox polygonBox = new HBox();
		polygonBox.getChildren().addAll(new Label("Polygon:"), polygonTF);
		polygonBox.setAlignment(Pos.CENTER);
		grid.add(polygonBox, 0, 7, 10, 1);

		Map<String, ColorPicker> backgroundCPs = new HashMap<>();
		Map<String, Spinner<Integer>> elevationSpinners = new HashMap<>();
		grid.add(new Label(" "), 0, 8);
		// Each file takes two grid rows starting at row 9: first its name, category, size and
		// height controls, then a row with offsets and, for terrain, background color and
		// elevation.
		int fCount = 9;
		for (File f : files) {
			TextField nameTF = new TextField(f.getName());
			nameTF.setMaxWidth(250);
			nameTF.setEditable(false);
			grid.add(nameTF, 0, fCount);

			grid.add(new Label(" Category:"), 1, fCount);

			ComboBox<String> typeCombo = new ComboBox<>(FXCollections.observableArrayList(types));
			typeCombo.setMaxWidth(100);
			comboBoxMap.put(f.getName(), typeCombo);
			grid.add(typeCombo, 2, fCount);

			grid.add(new Label(" or new category:"), 3, fCount);
			TextField textField = new TextField();
			textField.setMaxWidth(100);
			textFieldMap.put(f.getName(), textField);
			grid.add(textField, 4, fCount);

			grid.add(new Label("   "), 5, fCount);
			CheckBox overrideSizeCB = new CheckBox("Override Size:");
			sizeCheckBoxesMap.put(f.getName(), overrideSizeCB);
			grid.add(overrideSizeCB, 6, fCount);
			Spinner<Double> sizeSpinner = new FocusSpinner<>(0, 1000, 100.0);
			sizeSpinner.setMaxWidth(80);
			sizeSpinnersMap.put(f.getName(), sizeSpinner);
			grid.add(sizeSpinner, 7, fCount);
			if (kind.equals("Features")) {
				grid.add(new Label(" Height:"), 8, fCount);
				Spinner<Double> htSpinner = new FocusSpinner<>(-1, 1000, -1.0);
				htSpinner.setMaxWidth(80);
				heightSpinnersMap.put(f.getName(), htSpinner);
				grid.add(htSpinner, 9, fCount);
			}
			// cp stays null for features; only terrain rows get a color picker and an entry in
			// backgroundCPs.
			ColorPicker cp = null;
			if (kind.equals("Terrain")) {
				Image image = new Image(f.toURI().toString());
				PixelReader pr = image.getPixelReader();

				List<Color> colors = new ArrayList<>();
				// Samples a grid of points spanning 30% to 70% of the image's width and height in
				// 5% steps, keeping only pixels with some opacity so transparent areas do not pull
				// the average toward black.
				for (double i = .3; i <= .7; i = i + .05) {
					for (double j = .3; j <= .7; j = j + .05) {
						Color c = pr.getColor((int) (image.getWidth() * i), (int) (image.getHeight() * j));
						if (c.getOpacity() > 0) {
							colors.add(c);
						}
					}
				}
				double red = 0;
				double green = 0;
				double blue = 0;
				for (Color c : colors) {
					red += c.getRed();
					green += c.getGreen();
					blue += c.getBlue();
				}
				// Averages each channel, then lifts red 20% of the way toward 1; an average red of
				// 0.5 becomes 0.5 + 0.5 × 0.2 = 0.6. The result, made opaque and desaturated,
				// seeds the background picker.
				red = red / colors.size();
				red = red + ((1 - red) * .2);
				green = green / colors.size();
				blue = blue / colors.size();
				Color color = new Color(red, green, blue, 1);
				color = color.desaturate();
				cp = new ColorPicker(color);

				System.out.println("Terrain:" + f.getName() + " red:" + color.getRed() + " green:" + color.getGreen() + " blue:" + color.getBlue());

				cp.setMaxWidth(120);
				backgroundCPs.put(f.getName(), cp);
			}

			fCount++;
			// Offset and elevation spinners are built for every kind, but the elevation spinner is
			// shown and read only for terrain.
			Spinner<Double> offsetXSpinner = new Spinner<>(-1000.0, 1000.0, 0.0);
			offsetXSpinner.setEditable(true);
			offsetXSpinner.setMaxWidth(80);
			offsetXSpinnersMap.put(f.getName(), offsetXSpinner);

			Spinner<Double> offsetYSpinner = new Spinner<>(-1000.0, 1000.0, 0.0);
			offsetYSpinner.setEditable(true);
			offsetYSpinner.setMaxWidth(80);
			offsetYSpinnersMap.put(f.getName(), offsetYSpinner);

			Spinner<Integer> elevationSpinner = new Spinner<>(-100000, 100000, 1000, 1000);
			elevationSpinner.setMaxWidth(100);
			elevationSpinner.setEditable(true);
			// Picks a starting elevation from words in the file name, otherwise 1000; "mountains"
			// is tested before "mountain" because any name containing the first also contains the
			// second, so "Mountains.png" gets 6000 and "Mountain.png" 5000.
			if (f.getName().toLowerCase().contains("mountains")) {
				elevationSpinner.getValueFactory().setValue(6000);
			} else if (f.getName().toLowerCase().contains("mountain")) {
				elevationSpinner.getValueFactory().setValue(5000);
			} else if (f.getName().toLowerCase().contains("hill")) {
				elevationSpinner.getValueFactory().setValue(2000);
			} else if (f.getName().toLowerCase().contains("swamp")) {
				elevationSpinner.getValueFactory().setValue(100);
			} else if (f.getName().toLowerCase().contains("marsh")) {
				elevationSpinner.getValueFactory().setValue(100);
			} else if (f.getName().toLowerCase().contains("sea")) {
				elevationSpinner.getValueFactory().setValue(-1000);
			} else if (f.getName().toLowerCase().contains("ocean")) {
				elevationSpinner.getValueFactory().setValue(-2000);
			}

			elevationSpinners.put(f.getName(), elevationSpinner);

			HBox secondRowBox;
			if (kind.equals("Terrain")) {
				secondRowBox = new HBox(new Label("       "), new Label(" Background:"), cp, new Label("   Offset X:"), offsetXSpinner, new Label("%tile  Offset Y:"), offsetYSpinner, new Label("%tile   Elevation:"), elevationSpinner);
				//Check for generated custom file names and set values accordingly
				// values after the last "--": size-red-green-blue-opacity-elevation (percentages, "n" marks a negative elevation)
				if (f.getName().toLowerCase().contains("--")) {
					try {
					// Takes the text between the last "--" and the last dot; for
					// "grass--80-40-60-30-100-n500.png" that gives six values: size 80, red 0.4,
					// green 0.6, blue 0.3, opacity 1.0, and elevation -500 once the n becomes a
					// minus sign.
					String valstr = f.getName().substring(f.getName().lastIndexOf("--") + 2, f.getName().lastIndexOf("."));
					String[] vals = valstr.split("-");
					if (vals.length == 6) {
						Color color = new Color(Double.parseDouble(vals[1]) / 100,
								Double.parseDouble(vals[2]) / 100,
								Double.parseDouble(vals[3]) / 100,
								Double.parseDouble(vals[4]) / 100);
						cp.setValue(color);
						String elev = vals[5];
						if (elev.startsWith("n")) {
							elev = "-" + vals[5].substring(1);
						}
						elevationSpinner.getValueFactory().setValue(Integer.parseInt(elev));
						double size = Double.parseDouble(vals[0]);
						sizeSpinner.getValueFactory().setValue(size);
					}
					// or: size-hexcolor-elevation
					if (vals.length == 3) {
						// For "sand--75-0xc2b280-200.png" the 0x is stripped, giving color
						// #c2b280, elevation 200 and size 75. Any other count of values leaves the
						// defaults in place.
						String hexCode = vals[1];
						if (hexCode.startsWith("0x")) {
							hexCode = hexCode.substring(2);
						}
						Color color = Color.web("#" + hexCode);
						cp.setValue(color);
						String elev = vals[2];
						if (elev.startsWith("n")) {
							elev = "-" + vals[2].substring(1);
						}
						elevationSpinner.getValueFactory().setValue(Integer.parseInt(elev));
						double size = Double.parseDouble(vals[0]);
						sizeSpinner.getValueFactory().setValue(size);
					}
					} catch (IllegalArgumentException e) {
						// values in the name are not numbers or a color; keep the defaults
						System.out.println("Terrain:" + f.getName() + " values in name not used");
					}
				}
			} else {
				secondRowBox = new HBox(new Label("       "), new Label(" Offset X:"), offsetXSpinner, new Label("%tile  Offset Y:"), offsetYSpinner);
			}
			secondRowBox.setMinWidth(700);
			secondRowBox.setAlignment(Pos.CENTER);
			grid.add(secondRowBox, 0, fCount, 10, 1);

			fCount++;

		}
		ScrollPane sp = new ScrollPane();
		sp.setContent(grid);
		sp.setMinViewportWidth(800);
		sp.setMinViewportHeight(600);
		sp.setMaxHeight(800);

		VBox box = new VBox();
		box.getChildren().add(sp);

		dialog.getDialogPane().setContent(box);
		dialog.setWidth(800);
		dialog.setHeight(800);

		ButtonType okButton = new ButtonType("OK");
		ButtonType cancel = new ButtonType("Cancel");
		dialog.getDialogPane().getButtonTypes().addAll(okButton, cancel);

		Optional<ButtonType> result = dialog.showAndWait();

		// Any result other than empty or Cancel, which here can only be OK, registers the files.
		if (!result.isEmpty() && !(result.get() == cancel)) {
			for (File f : files) {
				// A non-blank new-category text wins; otherwise the combo box value is used, which
				// is null if nothing was chosen.
				String prefix = textFieldMap.get(f.getName()).getText();
				if ("".equals(prefix.trim())) {
					prefix = comboBoxMap.get(f.getName()).getValue();
				}

				String name = f.getName();
				String lowerCaseName = name.toLowerCase();

				if ("Features".equals(kind)) {
					// For features, no choice and the "No Prefix" entry both mean an empty prefix.
					if (prefix == null || prefix.equals("No Prefix")) {
						prefix = "";
					}
					// A new category, including the empty one, is added once to the shared list
					// before the file is loaded.
					if (!Worldographer.featureCategories.contains(prefix)) {
						Worldographer.featureCategories.add(prefix);
					}
					// Size and height are passed only when the row's override box is ticked,
					// otherwise -1; offsets are passed as fractions, so 25% becomes 0.25.
					FeatureType.loadUserFeatureSingleFile(prefix, Feature.featureTypes, f, null,
							sizeCheckBoxesMap.get(f.getName()).isSelected() ?
									sizeSpinnersMap.get(f.getName()).getValue() : -1,
							sizeCheckBoxesMap.get(f.getName()).isSelected() ?
									heightSpinnersMap.get(f.getName()).getValue() : -1,
							offsetXSpinnersMap.get(f.getName()).getValue() / 100,
							offsetYSpinnersMap.get(f.getName()).getValue() / 100,
							polygonTF.getText());
					count++;
				}

				if ("Terrain".equals(kind)) {
					// Null becomes an empty prefix before the switch, which would otherwise throw
					// on a null string.
					if (prefix == null) {
						prefix = "";
					}
					//keep the style name in either the prefix or the file name, not both
					switch (prefix) {
						// Choosing Classic for "classic_grass.png" yields an empty prefix, while
						// for "grass.png" it stays Classic; prefixes not listed here pass through
						// unchanged.
						case "Classic":
							if (lowerCaseName.contains("classic")) {
								prefix = "";
							} else {
								prefix = "Classic";
							}
							break;
						case "Cosmic":
							if (lowerCaseName.contains("cosmic")) {
								prefix = "";
							} else {
								prefix = "Cosmic";
							}
							break;
						case "Floor":
							if (lowerCaseName.contains("floor")) {
								prefix = "";
							} else {
								prefix = "Floor";
							}
							break;
						// The Isom. entries are renamed to ISO Cols and ISO Rows, and the name
						// check looks for "iso cols" or "iso rows" instead.
						case "Isom. Cols":
							if (lowerCaseName.contains("iso cols")) {
								prefix = "";
							} else {
								prefix = "ISO Cols";
							}
							break;
						case "Isom. Rows":
							if (lowerCaseName.contains("iso rows")) {
								prefix = "";
							} else {
								prefix = "ISO Rows";
							}
							break;
					}

					if (!Worldographer.terrainCategories.contains(prefix)) {
						Worldographer.terrainCategories.add(prefix);
					}
					// Terrain receives the offsets as raw percentages, along with the background
					// picker's color and the elevation spinner's value.
					TerrainType.loadUserTerrainSingleFile(prefix, Terrain.terrainTypes, f,
							sizeCheckBoxesMap.get(f.getName()).isSelected() ?
									sizeSpinnersMap.get(f.getName()).getValue() : -1,
							backgroundCPs.get(f.getName()).getValue(),
							offsetXSpinnersMap.get(f.getName()).getValue(),
							offsetYSpinnersMap.get(f.getName()).getValue(),
							elevationSpinners.get(f.getName()).getValue(),
							polygonTF.getText());
					count++;
				}
			}
			return count;
		}
		return 0;
	}
}
