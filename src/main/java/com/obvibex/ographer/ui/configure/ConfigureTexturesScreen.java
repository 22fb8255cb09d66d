/*
 * Builds a bulk edit window for the textures in TextureType.ALL_TEXTURES. createGrid lays out a
 * fixed header and a scrolling grid; createTextureRow adds one row per texture key and registers
 * that row's text field, width spinner and Remove checkbox in maps under the same key. A chosen
 * image is only staged in a map until applyChanges runs. applyChanges reads every row from these
 * maps: it adds new textures, updates the image and width of existing ones, then removes checked
 * rows, and finally refreshes the Shapes toolbox texture lists.
 */
package com.obvibex.ographer.ui.configure;

import com.obvibex.ographer.io.FileSaveLoad;
import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.widget.FocusSpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Bulk edit of TextureType.ALL_TEXTURES: name, repeat width in pixels and image of each texture.
 * Rows added with 'Add Row' use "temp###" keys until applyChanges stores them under their name.
 */
public class ConfigureTexturesScreen extends ConfigureScreen {
	/**
	 * A row key is present only after Choose File or Reset on that row, so for an existing texture
	 * a missing key means its image is left as it is.
	 */
	final Map<String, Image> changedImagesMap = new HashMap<>();
	/**
	 * Every row puts its widgets into this map and the two below under the same key, and
	 * applyChanges calls get on them without null checks because of that.
	 */
	final Map<String, Spinner<Integer>> widthSpinnersMap = new HashMap<>();
	final Map<String, CheckBox> removeCBsMap = new HashMap<>();
	final Map<String, TextField> keyTFsMap = new HashMap<>();
	/**
	 * Grid row index where the next row goes; Add Row appends there and stores the returned index.
	 */
	int numTextureRows;

	public ConfigureTexturesScreen(Worldographer worldographer) {
		super(worldographer, 700, 400);
	}

	@Override
	public void setValues() {
		title = "Configure Textures";
		configureLabel = "";
		configureTitle = "Configure Textures Instructions";
		configureHeader = "Bulk Edit Texture Data/Settings.";
		configureScreenHelpText = "<h3>Add</h3><p>Click the 'Add Row' button to add a new texture. Give it a name and choose an image file; "
				+ "rows without an image are not added. You may have to scroll down to the new row.</p>"
				+ "<h3>Configure</h3>\n<ul><li>Key: System name of the texture, shown in the texture lists of the Shapes tab/toolbox.</li>\n"
				+ "<li>Image: The current image of the texture. Change it to another file on your computer with the 'Choose File' button.</li>\n"
				+ "<li>Width: How many pixels wide one copy of the image is drawn on the map (a tile is about 300). Smaller numbers repeat the image more often.</li>\n"
				+ "<li>Reset: Resets this row's data to what was here when you opened this window.</li></ul>\n"
				+ "<h3>Remove</h3>\n<p>Use the 'Remove' checkbox to remove that row's texture then click 'Apply' on the bottom. "
				+ "(Note: Default/built-in textures will come back when the program is re-launched.)</p>";
	}

	@Override
	protected void applyChanges(boolean userinitiated) {
		for (String key : new ArrayList<>(keyTFsMap.keySet())) {
			if (removeCBsMap.get(key).isSelected()) {
				continue; // Removed below (existing rows) or never added (new rows)
			}
			// The width is read before the branch, so new and existing rows both use the spinner's
			// current value.
			int width = widthSpinnersMap.get(key).getValue();
			if (key.startsWith("temp###")) {
				// A new texture needs an image to be drawn, so rows without one are skipped.
				Image image = changedImagesMap.get(key);
				if (image != null) {
					String name = keyTFsMap.get(key).getText();
					if (name.trim().equals("")) {
						// substring(7) drops the seven-character "temp###" prefix, so the key
						// "temp###0.42" gives "No Name 0.42". Writing it back to the field lets
						// the removal loop find the texture under this name.
						name = "No Name " + key.substring(7);
						keyTFsMap.get(key).setText(name);
					}
					// Map.put replaces any texture already stored under the same name.
					TextureType.ALL_TEXTURES.put(name, new TextureType(name, image, false, width));
				}
			} else {
				TextureType tt = TextureType.ALL_TEXTURES.get(key);
				if (tt == null) {
					continue;
				}
				// This uses containsKey rather than a null check because Reset stages the opening
				// image, which is then set again on Apply.
				if (changedImagesMap.containsKey(key)) {
					tt.setIcon(changedImagesMap.get(key));
					tt.setDefaultAndUnchanged(false);
				}
				// The texture is marked as no longer default only when the width really changed.
				if (tt.getWidth() != width) {
					tt.setWidth(width);
					tt.setDefaultAndUnchanged(false);
				}
			}
		}
		// Removal runs last, so edits made to a removed row have no lasting effect.
		for (String key : removeCBsMap.keySet()) {
			// Existing rows are removed by their key, which is the map key.
			if (!key.startsWith("temp###") && removeCBsMap.get(key).isSelected()) {
				TextureType.ALL_TEXTURES.remove(key);
			} else if (key.startsWith("temp###") && removeCBsMap.get(key).isSelected()) {
				// A new row that was applied earlier is stored under its name.
				String name = keyTFsMap.get(key).getText();
				TextureType added = TextureType.ALL_TEXTURES.get(name);
				// The identity check on the Image object removes only a texture added from this
				// row, and not another one that happens to use the same name.
				if (added != null && added.getIcon() == changedImagesMap.get(key)) {
					TextureType.ALL_TEXTURES.remove(name);
				}
			}
		}

		//Make the changes show up in the UI
		worldographer.shapesToolbox.updateTextures();
	}

	@Override
	protected Node createGrid() {
		GridPane gp1 = new GridPane();
		gp1.setPadding(new Insets(5, 5, 5, 5));
		gp1.setHgap(3);
		gp1.setVgap(3);

		Label l1 = new Label("Key");
		l1.setMinWidth(180);
		gp1.add(l1, 0, 0);
		Label l2 = new Label("Image");
		l2.setMinWidth(170);
		gp1.add(l2, 1, 0, 2, 1);
		Label l3 = new Label("Width (pixels)");
		l3.setMinWidth(90);
		gp1.add(l3, 3, 0);

		GridPane gp2 = new GridPane();
		gp2.setPadding(new Insets(5, 5, 5, 5));
		gp2.setHgap(3);
		gp2.setVgap(3);

		int count = 0;
		// Rows follow the key order of ALL_TEXTURES when the window opens.
		List<String> keys = new ArrayList<>(TextureType.ALL_TEXTURES.keySet());
		for (String key : keys) {
			count = createTextureRow(gp2, count, key);
		}
		numTextureRows = count;

		ScrollPane scrollpane = new ScrollPane();
		scrollpane.setContent(gp2);

		BorderPane bp = new BorderPane();
		bp.setTop(gp1);
		HBox bottombox = new HBox();
		Button addrowbutton = new Button("Add Row");
		addrowbutton.setOnAction(event -> {
			// The random suffix gives each added row its own key in all four maps.
			numTextureRows = createTextureRow(gp2, numTextureRows, "temp###" + Math.random());
			scrollpane.setVvalue(scrollpane.getVmax() + 20); //Scrolls down window a bit.
		});
		bottombox.getChildren().add(addrowbutton);
		bp.setBottom(bottombox);
		bp.setCenter(scrollpane);

		return bp;
	}

	/**
	 * Creates one row in the bulk edit grid for the given texture key
	 * @return the grid row index for the next row
	 */
	private int createTextureRow(GridPane gp2, int count, String key) {
		TextureType tt = TextureType.ALL_TEXTURES.get(key);
		// Values when the window opened, for the row's Reset button
		final Image origImage = tt == null ? null : tt.getIcon();
		// A new row has no texture yet, so its width spinner starts at 174 pixels.
		final int origWidth = tt == null ? 174 : tt.getWidth();

		TextField tf = new TextField("");
		tf.setMaxWidth(180);
		tf.setMinWidth(180);
		gp2.add(tf, 0, count);
		keyTFsMap.put(key, tf);
		// Only new rows are editable; an existing key is the map key.
		if (tt != null) {
			tf.setText(key);
			tf.setEditable(false);
		}

		ImageView iv = new ImageView(origImage);
		iv.setFitWidth(60);		iv.setFitHeight(60);	iv.setPreserveRatio(true);		iv.setSmooth(true);		iv.setCache(true);
		Label imagelabel = new Label("", iv);
		imagelabel.setMinWidth(65);
		gp2.add(imagelabel, 1, count);

		Button iconfilebutton = new Button("Choose File");
		iconfilebutton.setMaxWidth(100);
		iconfilebutton.setOnAction(event -> {
			File d = FileSaveLoad.getLastUsedDir();
			FileChooser fc = new FileChooser();
			fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Portable Network Graphics (*.png)", "*.png"));
			fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("JPeG Graphics (*.jpg)", "*.jpg"));
			fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Graphic Interchange Format (*.gif)", "*.gif"));
			if (d != null) {
				fc.setInitialDirectory(d);
			}
			fc.setTitle("Select Image");
			File f = fc.showOpenDialog(primaryStage);
			if (f != null) {
				// The path is turned into a "file:" URL for the Image constructor.
				Image image = new Image("file:" + f.getAbsolutePath());
				iv.setImage(image);
				// Staged only; applyChanges copies it into the texture type.
				changedImagesMap.put(key, image);
				FileSaveLoad.updateLastUsedDir(f.getParentFile());
			}
		});
		gp2.add(iconfilebutton, 2, count);

		// The spinner range keeps every stored width between 1 and 10000 pixels.
		Spinner<Integer> widthSpinner = new FocusSpinner<>(1, 10000, origWidth);
		widthSpinner.setEditable(true);
		widthSpinner.setMaxWidth(90);
		gp2.add(widthSpinner, 3, count);
		widthSpinnersMap.put(key, widthSpinner);

		VBox resetRemoveBox = new VBox();
		resetRemoveBox.setAlignment(Pos.CENTER_LEFT);
		Button resetbutton = new Button("Reset");
		resetbutton.setMaxWidth(60);		resetbutton.setMinWidth(60);
		resetbutton.setOnAction(event -> {
			// Staging the opening image puts it back even after an Apply.
			if (tt != null) {
				changedImagesMap.put(key, origImage);
			} else {
				// For a new row, dropping the staged image makes applyChanges skip that row again.
				changedImagesMap.remove(key);
			}
			iv.setImage(origImage);
			widthSpinner.getValueFactory().setValue(origWidth);
		});
		CheckBox removeCB = new CheckBox("Remove");
		removeCBsMap.put(key, removeCB);
		resetRemoveBox.getChildren().addAll(resetbutton, removeCB);
		gp2.add(resetRemoveBox, 4, count);

		// Each call uses exactly one grid row.
		count++;
		return count;
	}
}
