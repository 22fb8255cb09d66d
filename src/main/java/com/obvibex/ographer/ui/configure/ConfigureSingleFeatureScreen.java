/*
 * Window for editing one feature type, found by its key in Feature.featureTypes. createGrid lays
 * out the key, previews and file pickers for the main and alternate icons, and four spinners that
 * show size, height and offsets as percentages of a tile. Picked images wait in changedImage and
 * changedAltImage until Apply. applyChanges then writes the icons and the spinner values divided
 * by 100 back to the FeatureType and rebuilds the feature toolbox buttons. Reset restores the
 * values captured when the grid was built, and Reset To Original shows the built-in defaults.
 */
package com.obvibex.ographer.ui.configure;

import com.obvibex.ographer.io.FileSaveLoad;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.typesstyles.FeatureType;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.widget.FocusSpinner;

import java.io.File;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

public class ConfigureSingleFeatureScreen extends ConfigureScreen
{
	/**
	 * Null means no new image is pending, so applyChanges keeps the type's current icon. The file
	 * buttons and both reset buttons set these fields.
	 */
	Image changedImage;
	Image changedAltImage;
	
	/**
	 * These are placeholders: createFeatureRow replaces all four with FocusSpinner instances, so
	 * applyChanges relies on createGrid having built the row first.
	 */
	Spinner<Double> sizeSpinner = new Spinner<>();
	Spinner<Double> heightSpinner = new Spinner<>();
	Spinner<Double> offsetXSpinner = new Spinner<>();
	Spinner<Double> offsetYSpinner = new Spinner<>();
	
	final String typeName;

	public ConfigureSingleFeatureScreen(Worldographer worldographer, String typename)
	{
		super(worldographer, 600, 400);
		// typeName is assigned after super returns, so it is still null while setValues runs from
		// the superclass constructor.
		typeName = typename;
	}

	@Override
	public void setValues()
	{
		title = "Configure Individual Feature";
		configureLabel = "";
		configureTitle = "Configure Individual Feature Instructions";
		configureHeader = "Edit a Single Feature Type's Data/Settings.";
		configureScreenHelpText = "You may bulk edit these settings for many features at once via 'Configure Features' on the 'Configure' menu.\n"
				+ "<ul><li>Key: System name and usually the name of the feature shown to the user in tooltips and such.</li>\n"
				+ "<li>Icon: The current icon for the feature is displayed here. Change it to another file on your computer with the 'Choose File' button.</li>\n"
				+ "<li>Width: The size of the icon as a percentage of a tile's overall width</li>\n"
				+ "<li>Height: The height of an icon as a percentage of a tile's height. If this value is negative, Worldographer will keep the icon's height "
				+ "proportional to the icon's width.</li>\n"
				+ "<li>Alternate Icon: When showing a Batttlemat, Worldographer's Tools menu has an option to show the map in a 'Simplistic' style. These are "
				+ "typically line art icons.    Use the 'Choose File' button here to set/change the icon used in that simplistic style. (The same menu allows you "
				+ "to change the icons back to the 'Realistic' style.)</li>\n"
				+ "<li>Reset: Reset the values to what they were when you opened this window.</li>\n"
				+ "<li>Reset To Original: If the feature was part of Worldographer's built in icons, this button allows you to restore it to the default settings.</li></ul>";
	}
	
	@Override
	protected void applyChanges(boolean userinitiated)
	{
		System.out.println("Applying changes");
		// ft is dereferenced without a check, so typeName must be a key of Feature.featureTypes
		// when Apply is pressed.
		FeatureType ft = Feature.featureTypes.get(typeName);
		// Marks the type as edited, so the configuration and map files write it.
		ft.setDefaultAndUnchanged(false);
		
		if (changedImage!= null)
		{
			ft.setIcon(changedImage);
		}
		if (changedAltImage != null)
		{
			ft.setAlternateIcon(changedAltImage);
		}
		
		// The spinners show percent and the type stores fractions, so a size of 85 becomes 0.85
		// and an offset of -20 becomes -0.2.
		ft.setIconSize(sizeSpinner.getValue()/100);
		ft.setIconHeight(heightSpinner.getValue()/100);
		ft.setOffsetX(offsetXSpinner.getValue()/100);
		ft.setOffsetY(offsetYSpinner.getValue()/100);
		
		// Clearing and then updating rebuilds the toolbox buttons so they pick up the new icons
		// and sizes.
		worldographer.featuresToolbox.clearFeatureButtons();
		worldographer.featuresToolbox.updateFeatureButtons();
	}

	@Override
	protected Node createGrid()
	{
		// Column 0 holds the labels for rows 0 to 6, and row 2 is kept free for the main icon's
		// file button in column 1. Columns 2 and 3 hold the alternate icon.
		GridPane gridPane = new GridPane();
		
		gridPane.setHgap(3);
		gridPane.setVgap(3);
	    
		Label keyTitleLabel = new Label("Key:");
		gridPane.add(keyTitleLabel, 0, 0);

		Label iconLabel = new Label("Icon:");
		gridPane.add(iconLabel, 0, 1);

		Label widthLabel = new Label("Width:");
		gridPane.add(widthLabel, 0, 3);

		Label heightLabel = new Label("Height:");
		gridPane.add(heightLabel, 0, 4);
		
		Label offsetX = new Label("Offset X:");
		gridPane.add(offsetX, 0, 5);

		Label offsetY = new Label("Offset Y:");
		gridPane.add(offsetY, 0, 6);
		
		Label alternateIconLabel = new Label("Alternate Icon:");
		gridPane.add(alternateIconLabel, 2, 1);

		createFeatureRow(gridPane, typeName);

		return gridPane;
	}
	private void createFeatureRow(GridPane gridPane, String key)
	{
		FeatureType ft = Feature.featureTypes.get(key);
		// These finals capture the state at build time for the Reset button. When the key has no
		// type, they fall back to 85 percent size and height and zero offsets.
		final Image initialIcon = ft == null? null : ft.getIcon();
		final Image initialAltIcon = ft == null? null : ft.getAlternateIcon();
		final double initialSize = (ft == null)? 85 : ft.getIconSize() * 100.0;
		final double initialHeight = (ft == null)? 85 : ft.getIconHeight() * 100.0;
		final double initialOffsetX = (ft == null)? 0 : ft.getOffsetX() * 100.0;
		final double initialOffsetY = (ft == null)? 0 : ft.getOffsetY() * 100.0;
		
		Label keylabel = new Label(key);
		gridPane.add(keylabel, 1, 0, 3, 1);

		ImageView iv1 = new ImageView(ft == null? null : ft.getIcon());
	    iv1.setFitWidth(100);
	    iv1.setFitHeight(100);
	    iv1.setPreserveRatio(true);
	    iv1.setSmooth(true);
	    iv1.setCache(true);
		Label imagelabel = new Label("", iv1);
		gridPane.add(imagelabel, 1, 1);
		
		Button iconfilebutton1 = new Button("Choose File");

		iconfilebutton1.setOnAction((event) ->
		{
			File lastDir = FileSaveLoad.getLastUsedDir();
			FileChooser fileChooser = new FileChooser();
			
			ExtensionFilter gifFilter = new ExtensionFilter("Graphic Interchange Format (*.gif)", "*.gif");
			ExtensionFilter jpgFilter = new ExtensionFilter("JPeG Graphics (*.jpg)", "*.jpg");
			ExtensionFilter pngFilter = new ExtensionFilter("Portable Network Graphics (*.png)", "*.png");
			
			// PNG is added first, then JPG and GIF. The chooser opens in the last used directory
			// when one is remembered.
			fileChooser.getExtensionFilters().add(pngFilter);
			fileChooser.getExtensionFilters().add(jpgFilter);
			fileChooser.getExtensionFilters().add(gifFilter);

			if(lastDir != null) {
				fileChooser.setInitialDirectory(lastDir);
			}
			fileChooser.setTitle("Select Image");
			File file = fileChooser.showOpenDialog(primaryStage);
			if (file != null)
			{
				// The image is loaded from a file: URL built from the absolute path, and the
				// chosen file's folder becomes the new last used directory.
				changedImage = new Image("file:"+file.getAbsolutePath());
				iv1.setImage(changedImage);
				FileSaveLoad.updateLastUsedDir(file.getParentFile());
			}
		});
		gridPane.add(iconfilebutton1, 1, 2);

		// The bounds are -100 and 1000 percent, and the start value converts the stored fraction,
		// so 0.85 shows as 85.
		sizeSpinner = new FocusSpinner<>(-100.0, 1000.0, (ft == null)? 85:ft.getIconSize() * 100.0);
		sizeSpinner.setMaxWidth(90);
		HBox sizeBox = new HBox(sizeSpinner, new Label("% of tile"));
		gridPane.add(sizeBox, 1, 3);
		sizeSpinner.setEditable(true);

		// The unit label notes that a negative height makes the icon height follow the width.
		heightSpinner = new FocusSpinner<>(-100.0, 1000.0, (ft == null)? 85:ft.getIconHeight() * 100.0);
		heightSpinner.setMaxWidth(90);
		HBox heightBox = new HBox(heightSpinner, new Label("% (Negative=\n  Use Width)"));
		gridPane.add(heightBox, 1, 4);
		heightSpinner.setEditable(true);

		// Offsets are limited to -100 to 100 percent of a tile.
		offsetXSpinner = new FocusSpinner<>(-100.0, 100.0, (ft == null)? 0:ft.getOffsetX() * 100.0);
		offsetXSpinner.setMaxWidth(90);
		HBox offsetXBox = new HBox(offsetXSpinner, new Label("% of tile"));
		gridPane.add(offsetXBox, 1, 5);
		offsetXSpinner.setEditable(true);

		offsetYSpinner = new FocusSpinner<>(-100.0, 100.0, (ft == null)? 0:ft.getOffsetY() * 100.0);
		offsetYSpinner.setMaxWidth(90);
		HBox offsetYBox = new HBox(offsetYSpinner, new Label("% of tile"));
		gridPane.add(offsetYBox, 1, 6);
		offsetYSpinner.setEditable(true);

		ImageView iv2 = new ImageView(ft == null? null : ft.getAlternateIcon());
	    iv2.setFitWidth(60);
	    iv2.setFitHeight(60);
	    iv2.setPreserveRatio(true);
	    iv2.setSmooth(true);
	    iv2.setCache(true);
		Label imagelabel2 = new Label("", iv2);
		gridPane.add(imagelabel2, 3, 1);
		
		Button iconfilebutton = new Button("Choose File");
		iconfilebutton.setMaxWidth(100);
		
		 
		// Same flow as the main icon button, but it fills changedAltImage and the smaller 60 pixel
		// preview in column 3.
		iconfilebutton.setOnAction((event) ->
		{
			File lastDir = FileSaveLoad.getLastUsedDir();
			FileChooser fileChooser = new FileChooser();
			
			ExtensionFilter gifFilter = new ExtensionFilter("Graphic Interchange Format (*.gif)", "*.gif");
			ExtensionFilter jpgFilter = new ExtensionFilter("JPeG Graphics (*.jpg)", "*.jpg");
			ExtensionFilter pngFilter = new ExtensionFilter("Portable Network Graphics (*.png)", "*.png");
			
			fileChooser.getExtensionFilters().add(pngFilter);
			fileChooser.getExtensionFilters().add(jpgFilter);
			fileChooser.getExtensionFilters().add(gifFilter);

			if(lastDir != null) {
				fileChooser.setInitialDirectory(lastDir);
			}
			fileChooser.setTitle("Select Image");
			File file = fileChooser.showOpenDialog(primaryStage);
			if (file != null)
			{
				changedAltImage = new Image("file:"+file.getAbsolutePath());
				iv2.setImage(changedAltImage);
				FileSaveLoad.updateLastUsedDir(file.getParentFile());
			}
		});
		gridPane.add(iconfilebutton, 3, 2);
	
		Button resetbutton = new Button("Reset");
		resetbutton.setOnAction((event) ->
		{
			// Reset restores the values that were shown when this window was opened.
			{
				// Setting changedImage back to the initial icon means Apply rewrites that icon. If
				// the initial icon was null, Apply keeps the type's current icon.
				iv1.setImage(initialIcon);
				changedImage = initialIcon;
				iv2.setImage(initialAltIcon);
				changedAltImage = initialAltIcon;
				
				// Values are restored in percent, as the spinners showed them when the window
				// opened, and only reach the type on Apply.
				sizeSpinner.getValueFactory().setValue(initialSize);
				heightSpinner.getValueFactory().setValue(initialHeight);
				offsetXSpinner.getValueFactory().setValue(initialOffsetX);
				offsetYSpinner.getValueFactory().setValue(initialOffsetY);
			}
		});	
		
		Button resetorigbutton = new Button("Reset To Original");
		resetorigbutton.setStyle("-fx-alignment: center ;");
		resetorigbutton.setOnAction((event) ->
		{
			// If restoreOneDefault returns null, nothing on screen changes. Otherwise both icons
			// and the size and height spinners take the default's values, while the offset
			// spinners keep theirs.
			FeatureType defaultType = Feature.restoreOneDefault(key);
			if (defaultType != null)
			{
				iv1.setImage(defaultType.getIcon());
				changedImage = defaultType.getIcon();
				iv2.setImage(defaultType.getAlternateIcon());
				changedAltImage = defaultType.getAlternateIcon();
				
				sizeSpinner.getValueFactory().setValue(defaultType.getIconSize()*100.0);
				heightSpinner.getValueFactory().setValue(defaultType.getIconHeight()*100.0);
			}
		});	
		
		// Both reset buttons sit right-aligned in column 3, row 4, below the alternate icon's file
		// button.
		HBox resetBox = new HBox(resetbutton, resetorigbutton);
		resetBox.setAlignment(Pos.CENTER_RIGHT);
		gridPane.add(resetBox, 3, 4);
	}
}
