/*
 * Builds a bulk-edit window that lists terrain types from the shared Terrain.terrainTypes map as
 * grid rows, narrowed by a keyword filter, and writes the edits back when Apply runs. createGrid
 * picks the matching keys and calls createTerrainRow for each one. That method registers the row's
 * controls in per-column maps, keyed by the terrain key or, for rows added with Add Row, by a
 * "temp###" key. applyChanges then walks those maps one column at a time: new rows become
 * TerrainType entries, existing entries are updated and flagged as user-modified when a value
 * differs, and removals run last before the terrain toolbox buttons are rebuilt.
 */
package com.obvibex.ographer.ui.configure;

import com.obvibex.ographer.io.FileSaveLoad;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.TerrainType;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.widget.ColorPickerWithSelector;
import com.obvibex.ographer.ui.widget.FocusSpinner;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

public class ConfigureTerrainScreen extends ConfigureScreen {
	/**
	 * Each map from here through keyTFsMap holds one control per row for a column. It is keyed by
	 * an existing terrain key or by the "temp###" key of an added row, and applyChanges reads the
	 * live control values from it.
	 */
	final Map<String, ColorPicker> backgroundCPsMap = new HashMap<>();
	/**
	 * Holds only rows with a pending icon change (file chosen, Reset undoing an applied icon, or
	 * Reset to Orig.), so a key's presence is what matters. The value may be null when the
	 * restored icon is null.
	 */
	final Map<String, Image> changedImagesMap = new HashMap<>();
	final Map<String, Spinner<Double>> sizeSpinnersMap = new HashMap<>();
	final Map<String, Spinner<Double>> offsetXSpinnersMap = new HashMap<>();
	final Map<String, Spinner<Double>> offsetYSpinnersMap = new HashMap<>();
	final Map<String, TextField> elevationTFsMap = new HashMap<>();
	final Map<String, ListView<String>> similarTerrainListViewMap = new HashMap<>();
	final Map<String, CheckBox> removeImageCBsMap = new HashMap<>();
	final Map<String, CheckBox> removeCBsMap = new HashMap<>();
	final Map<String, TextField> keyTFsMap = new HashMap<>();
	/**
	 * Maps a new row's temp key to the name it was stored under, so a later Apply with that row's
	 * Remove box checked can delete the entry by name.
	 */
	final Map<String, String> appliedNewRowNamesMap = new HashMap<>();
	final String filter; // Lowercase text matched against terrain keys
	/**
	 * Index of the next free row in the row grid; Add Row places its row here and advances it.
	 */
	int numTerrainRows;
	
	public ConfigureTerrainScreen(Worldographer worldographer, String filter) {
		super(worldographer, 1060, 400);
		// The three isometric choices map to fixed key substrings; any other filter is only
		// lowercased, so "All Terrain" becomes "all terrain", which createGrid treats specially.
		switch(filter) {
		case "Isometric Columns":
			this.filter = "iso cols"; break;
		case "Isometric Rows":
			this.filter = "iso rows"; break;
		case "Isometric":
			this.filter = "iso "; break;
		default:
			this.filter = filter.toLowerCase();	
		}
		
		// Cleared before createTerrainRow adds one selector per row to this shared list.
		worldographer.colorPickerWithSelectorList.clear();
	}


	@Override
	public void setValues() {
		title = "Configure Terrain";
		configureLabel="";
		configureTitle = "Configure Terrain Instructions";
		configureHeader = "Bulk Edit Terrain Data/Settings.";
		configureScreenHelpText = "<p>Note you may also right click on a Terrain button (on the Terrain tab/toolbox) and choose 'Configure' to edit individual terrain.</p>\n"+
				"<h3>Add</h3><p>Click the 'Add Row' button to add a new terrain type to the system. You may have to scroll down to the new row.</p>"+
				"<h3>Configure</h3>\n<ul><li>Key: System name and usually the name of the terrain shown to the user in tooltips and such.</li>\n" + 
						"<li>BG Color: The background color of the terrain.  If the icon covers the full tile area, you won't see the background.</li>\n"+
						"<li>--The adjacent medicine dropper lets you select a color by clicking anywhere in Worldgrapher's windows.</li>\n"+
						"<li>Icon: The current icon for the terrain is displayed below. Change it to another file on your computer with the 'Choose File' button.</li>\n"+
						"<li>Remove: If you want to remove the icon and no longer have an icon for this terrain, select this.</li>\n"+
						"<li>Elevation: Set an elevation for the terrain. The defaults are in feet "
						+ "and when specific terrain is placed, it uses this number as well as the adjacent terrain's "
						+ "    elevation on the map to randomly set a new value. The final number can vary wildly in a thick mountain area for example.</li>\n"+
						"<li>Offset X: You can shift the location of the icon within the terrain's tile.  This is a percentage of a tile with 0 being "
						+ "centered. Negative values will move it left, positive go right.</li>\n"+
						"<li>Offset Y: As Offset X, but vertically. Negative values will move the icon up, positive down.</li>\n"+
						"<li>Related Terrain: Select any number of terrain that may be randomly substituted with this terrain for placing terrain when the 'Shuffle' button on the Terrain toolbox/tab is on. "
						+ "   (Note: Configuring this on the edit individual terrain is easier for this--it has a larger list.)</li>\n"+
						"<li>Reset: Reset's this row's data to what was here when you opened this window.</li></ul>\n"
						+ "<h3>Remove</h3>\n<p>Use the 'Remove' checkbox to remove that row's terrain from Worldographer then click 'Apply' on the bottom..  (Note: Default/built-in terrain will come back when Worldographer is re-launched.)</p>";
	}
	
	@Override
	protected void applyChanges(boolean userinitiated) {
		// First pass over rows with a pending icon: new rows are created here, including their
		// offsets, while existing rows only receive the icon.
		for(String key: changedImagesMap.keySet()) {
			// The "temp###" prefix marks a row added with Add Row, not yet backed by a
			// TerrainType.
			if(key.startsWith("temp###")) {
				CheckBox cb = removeCBsMap.get(key);
				if(cb.isSelected()) {
					//Skip it; they don't want this one
				} else {
					String name = keyTFsMap.get(key).getText();
					// A blank name gets a generated one: substring(6) keeps the last '#' and the
					// random suffix, so key "temp###0.42" yields "No Name #0.42".
					if(name.trim().equals("")) {
						//Make this unique
						name = "No Name " + key.substring(6);
						//Sync with UI
						keyTFsMap.get(key).setText(name);
					}
					// Spinners show percent and the model stores a fraction, so a size of 85
					// becomes 0.85; elevation text that does not parse becomes 0.
					TerrainType tt = new TerrainType(name, changedImagesMap.get(key), sizeSpinnersMap.get(key).getValue()/100, backgroundCPsMap.get(key).getValue(), parseElevation(elevationTFsMap.get(key).getText(), 0), false );
					tt.setOffsetXDecimal(offsetXSpinnersMap.get(key).getValue()/100);
					tt.setOffsetYDecimal(offsetYSpinnersMap.get(key).getValue()/100);
					applyNewRowSimilarTerrain(key, tt);
					Terrain.terrainTypes.put(name,tt);
					appliedNewRowNamesMap.put(key, name);
				}
			} else {
				// Mark existing terrain as user-modified whenever the icon changed, including via
				// the 'Reset to Orig.' button.
				Terrain.terrainTypes.get(key).setDefaultAndUnchanged(false);
				Terrain.terrainTypes.get(key).setIcon(changedImagesMap.get(key));
			}
		}
		// Runs after the icon pass, so a checked Remove Image wins over a file chosen in the same
		// row; new rows are skipped here.
		for(String key: removeImageCBsMap.keySet()) {
			CheckBox ricb = removeImageCBsMap.get(key);
			if(ricb.isSelected() && !key.startsWith("temp###")) {
				//Remove the icon from this terrain
				TerrainType tt = Terrain.terrainTypes.get(key);
				
				tt.setIcon(null);
				tt.setDefaultAndUnchanged(false);
			}
		}
		for(String key: backgroundCPsMap.keySet()) {
			if(!key.startsWith("temp###")) {
				TerrainType tt = Terrain.terrainTypes.get(key);
				// An existing row is flagged as modified only when its stored color is non-null
				// and differs; the picker's color is written in either case.
				if(tt.getBgColor() != null && !tt.getBgColor().equals(backgroundCPsMap.get(key).getValue())) {
					tt.setBgColor(backgroundCPsMap.get(key).getValue());
					tt.setDefaultAndUnchanged(false);
				}
				tt.setBgColor(backgroundCPsMap.get(key).getValue());
			} else {
				// New rows with no pending icon are created in this pass instead, with a null
				// icon; rows with a pending icon were already created in the first pass.
				if(!changedImagesMap.containsKey(key)) {
					//Skip new rows marked for removal
					CheckBox cb = removeCBsMap.get(key);
					if(cb.isSelected()) {
						//Skip it; they don't want this one
					} else {
						String name = keyTFsMap.get(key).getText();
						if(name.trim().equals("")) {
							//Make this unique
							name = "No Name " + key.substring(6);
							//Sync with UI
							keyTFsMap.get(key).setText(name);
						}
						TerrainType tt = new TerrainType(name, changedImagesMap.get(key), sizeSpinnersMap.get(key).getValue()/100, backgroundCPsMap.get(key).getValue(), parseElevation(elevationTFsMap.get(key).getText(), 0), false );
						applyNewRowSimilarTerrain(key, tt);
						Terrain.terrainTypes.put(name,tt);
						appliedNewRowNamesMap.put(key, name);
					}
				} else {
					//This is handled up above where we handle changedImagesMap
				}
			}
		}
		for(String key: sizeSpinnersMap.keySet()) {
			if(!key.startsWith("temp###")) {
				TerrainType tt = Terrain.terrainTypes.get(key);
				// Exact comparison of the stored fraction with spinner/100, e.g. stored 0.85
				// against a spinner showing 85.
				if(tt.getIconSize() != sizeSpinnersMap.get(key).getValue()/100) {
					tt.setIconSize(sizeSpinnersMap.get(key).getValue()/100);
					tt.setDefaultAndUnchanged(false);
				}
			}
		}
		for(String key: offsetXSpinnersMap.keySet()) {
			if(!key.startsWith("temp###")) {
				TerrainType tt = Terrain.terrainTypes.get(key);
				if(tt.getOffsetXDecimal() != offsetXSpinnersMap.get(key).getValue()/100) {
					tt.setOffsetXDecimal(offsetXSpinnersMap.get(key).getValue()/100);
					tt.setDefaultAndUnchanged(false);
				}
			}
		}
		for(String key: offsetYSpinnersMap.keySet()) {
			if(!key.startsWith("temp###")) {
				TerrainType tt = Terrain.terrainTypes.get(key);
				if(tt.getOffsetYDecimal() != offsetYSpinnersMap.get(key).getValue()/100) {
					tt.setOffsetYDecimal(offsetYSpinnersMap.get(key).getValue()/100);
					tt.setDefaultAndUnchanged(false);
				}
			}
		}
		for(String key: elevationTFsMap.keySet()) {
			if(!key.startsWith("temp###")) {
				TerrainType tt = Terrain.terrainTypes.get(key);
				// Text that is empty or too long for an int keeps the current elevation.
				int elevation = parseElevation(elevationTFsMap.get(key).getText(), tt.getElevation());
				if(tt.getElevation() != elevation) {
					tt.setElevation(elevation);
					tt.setDefaultAndUnchanged(false);
				}
			}
		}
		for(String key: similarTerrainListViewMap.keySet()) {
			if(!key.startsWith("temp###")) {
				TerrainType tt = Terrain.terrainTypes.get(key);
				List<String> items = similarTerrainListViewMap.get(key).getSelectionModel().getSelectedItems();
				boolean terrainChanged = false;

				// A null stored list counts as changed only if something is selected. Equal-sized
				// lists are compared by membership, so the same terrain in a different order is
				// not a change.
				if(tt.getSimilarTerrain() == null) {
					if(items.size() > 0) {
						terrainChanged = true;
					}
				} else if(items.size() != tt.getSimilarTerrain().length) {
					terrainChanged = true;
				} else {
					for(int i=0; i < items.size(); i++) {
						if(!items.contains(tt.getSimilarTerrain()[i])) {
							terrainChanged = true;
						}
					}
				}
				if(terrainChanged) {
					tt.setSimilarTerrain(items.toArray(new String[0]));
					tt.setDefaultAndUnchanged(false);
				}
			}
		}
		// Removal runs last, so edits made earlier to a removed row have no lasting effect.
		// A new row that was applied earlier is stored under its name.
		for(String key: removeCBsMap.keySet()) {
			// Keys without a temp prefix name existing terrain and are removed directly.
			if(!key.startsWith("temp###") && !key.startsWith("tempfeature###") && !key.startsWith("temptext###") ) {
				CheckBox cb = removeCBsMap.get(key);
				if(cb.isSelected()) {
					Terrain.terrainTypes.remove(key);
				}
			} else if(removeCBsMap.get(key).isSelected() && appliedNewRowNamesMap.containsKey(key)) {
				// remove() returns the stored name and forgets the mapping, so a repeated Apply
				// does not try the same removal again.
				Terrain.terrainTypes.remove(appliedNewRowNamesMap.remove(key));
			}
		}
		
		//Make the changes show up in the UI
		worldographer.terrainToolbox.clearTerrainButtons();
		// Toolbox buttons are cleared and rebuilt from the updated map.
		worldographer.terrainToolbox.updateTerrainButtonsFlow();
	}
	
	@Override
	protected Node createGrid() {
		// The header grid sits outside the scroll pane, so the column labels stay visible while
		// the rows scroll. Most minimum widths match the widths set on the row controls, e.g. the
		// Icon label's 160 spans the 60-wide image and the 100-wide button.
		GridPane gp1 = new GridPane();
		gp1.setPadding(new Insets(5, 5, 5, 5));
		gp1.setHgap(3);
		gp1.setVgap(3);
	
		Label l1= new Label("Key");
		l1.setMinWidth(150);
		gp1.add(l1, 0, 0);
		Label l2= new Label("BG Color");
		l2.setMinWidth(120);
		gp1.add(l2, 1, 0);
		Label l3= new Label("Icon");
		l3.setMinWidth(160);
		gp1.add(l3, 2,0,2,1);
		Label l6= new Label("Remove");		l6.setMinWidth(80);
		gp1.add(l6, 4, 0);
		Label l4= new Label("Size");		l4.setMinWidth(70);
		gp1.add(l4, 5, 0);
		Label l5= new Label("Elevation");	l5.setMinWidth(60);
		gp1.add(l5, 6, 0);
		Label offX= new Label("Offset X");	offX.setMinWidth(70);
		gp1.add(offX, 7, 0);
		Label offY= new Label("Offset Y");	offY.setMinWidth(70);
		gp1.add(offY, 8, 0);
		Label l7= new Label("Related Terrain");	l7.setMinWidth(100);
		gp1.add(l7, 9, 0);
		
		GridPane gp2 = new GridPane();
		gp2.setPadding(new Insets(5, 5, 5, 5));
		gp2.setHgap(3);
		gp2.setVgap(3);

		int count=0;
		List<String> filteredTerrain = new ArrayList<>();
		for(String key: Terrain.terrainTypes.keySet()) {
			// A key is kept when the filter is "all terrain", when the lowercased key contains the
			// filter, or when the filter is "classic" and the key mentions none of cosmic, floor,
			// iso cols or iso rows. For example, "Forest" passes "classic", while "Iso Cols
			// Forest" does not.
			if(!(filter.equals("all terrain") || key.toLowerCase().contains(filter) || (filter.equals("classic") && !( 
					key.toLowerCase().contains("cosmic") || key.toLowerCase().contains("floor") || key.toLowerCase().contains("iso cols") || key.toLowerCase().contains("iso rows") )
				))) {
				continue;
			}
			// The related-terrain choices for each row are this filtered set plus that row's
			// current related terrain.
			filteredTerrain.add(key); //Save for later for "similar terrain" listing
		}
		// Rows are built only after the whole filtered list is known, because each row's
		// related-terrain list starts as a copy of it.
		for(String key: filteredTerrain) {
			count = createTerrainRow(gp2, count, key, filteredTerrain);
		}
		numTerrainRows = count;
		
		ScrollPane scrollpane = new ScrollPane();
		scrollpane.setContent(gp2);

		BorderPane bp = new BorderPane();
		bp.setTop(gp1);
		HBox bottombox = new HBox();
		Button addrowbutton = new Button("Add Row");
		addrowbutton.setOnAction(event -> {
			// The random suffix keeps each added row's key distinct, and passing filteredTerrain
			// gives new rows the same related-terrain choices as the others.
			numTerrainRows = createTerrainRow(gp2, numTerrainRows, "temp###" + Math.random(), filteredTerrain);
			scrollpane.setVvalue(scrollpane.getVmax()+20); //Scrolls down window a bit.
		});
		bottombox.getChildren().add(addrowbutton);
		bp.setBottom(bottombox);
		bp.setCenter(scrollpane);
		
		return bp;
	}

	/**
	 * Creates one row in the bulk edit grid for the given terrain key
	 * @return count--tracking how many rows of information we're showing so we put each new row under the previous
	 */
	private int createTerrainRow(GridPane gp2, int count, String key, List<String> filteredTerrain) {
		// A null tt means a new row, so defaults are used below: editable key, blue background, no
		// icon, size 85%, elevation 0 and zero offsets.
		TerrainType tt = Terrain.terrainTypes.get(key);
		// Terrain Type
		TextField tf = new TextField("");
		tf.setMaxWidth(150);
		tf.setMinWidth(150);
		gp2.add(tf, 0, count);
		keyTFsMap.put(key, tf);
		
		if(tt != null) {
			// Existing keys are locked because applyChanges finds the terrain by this key.
			tf.setText(key);
			tf.setEditable(false);
		}
		
		// BG Color
		final ColorPicker terrainBGCP = new ColorPicker(tt == null ? Color.BLUE : tt.getBgColor());
		backgroundCPsMap.put(key, terrainBGCP);
		// The wrapper adds the eyedropper button, and registering it in the shared list ties it to
		// the main window.
		ColorPickerWithSelector terrainColorPickerWSelector = new ColorPickerWithSelector(terrainBGCP);
		terrainColorPickerWSelector.setMaxWidth(120);
		gp2.add(terrainColorPickerWSelector.getNode(), 1, count);
		worldographer.colorPickerWithSelectorList.add(terrainColorPickerWSelector);
		
		// Icon
		ImageView iv = new ImageView(tt == null ? null : tt.getIcon());	//Shows the current icon, replaced when the user chooses a file
		iv.setFitWidth(60);		iv.setFitHeight(60);	iv.setPreserveRatio(true);		iv.setSmooth(true);		iv.setCache(true);
		
		Label imagelabel = new Label("",iv);
		gp2.add(imagelabel, 2, count);
		
		// === Button - Choose File
		Button iconfilebutton = new Button("Choose File");
		iconfilebutton.setMaxWidth(100);
		// A chosen file is loaded through a file: URL, shown at once and recorded in
		// changedImagesMap so Apply uses it; its folder becomes the next starting directory.
		iconfilebutton.setOnAction(event -> {
			File d = FileSaveLoad.getLastUsedDir();
			FileChooser fc = new FileChooser();
			FileChooser.ExtensionFilter extFilter1 = new FileChooser.ExtensionFilter("Graphic Interchange Format (*.gif)", "*.gif");
			FileChooser.ExtensionFilter extFilter2 = new FileChooser.ExtensionFilter("JPeG Graphics (*.jpg)", "*.jpg");
			FileChooser.ExtensionFilter extFilter3 = new FileChooser.ExtensionFilter("Portable Network Graphics (*.png)", "*.png");
			fc.getExtensionFilters().add(extFilter3);
			fc.getExtensionFilters().add(extFilter2);
			fc.getExtensionFilters().add(extFilter1);
			if(d!=null) {
				fc.setInitialDirectory(d);
			}
			fc.setTitle("Select Image");
			File f = fc.showOpenDialog(primaryStage);
			if(f != null) {
				Image image = new Image("file:"+f.getAbsolutePath());
				iv.setImage(image);
				changedImagesMap.put(key,image);
				FileSaveLoad.updateLastUsedDir(f.getParentFile());
			}
		});
		
		gp2.add(iconfilebutton, 3, count);	

		CheckBox removeImageCB = new CheckBox("Remove\nImage");
		removeImageCB.setMaxWidth(80);
		removeImageCBsMap.put(key, removeImageCB);
		gp2.add(removeImageCB, 4, count);

		// === Size of Icon
		Spinner<Double> sizespinner = new FocusSpinner<Double>(1.0,400.0,tt == null ? 85.0 : tt.getIconSize()*100.0);
		sizespinner.setMaxWidth(70);
		gp2.add(sizespinner, 5, count);
		sizespinner.setEditable(true);
		sizeSpinnersMap.put(key, sizespinner);

		// === Elevation
		TextField elevationTF = new TextField();
		// Integer-only parsing, used by the formatter below to accept or reject each edit.
		DecimalFormat format = new DecimalFormat("######" );
		format.setParseIntegerOnly(true);
		elevationTF.setText(Integer.toString(tt==null ? 0 : tt.getElevation()));
		
		//Numerical mask of Text Field
		elevationTF.setTextFormatter( new TextFormatter<String>((TextFormatter.Change c) -> {
			if ( c.getControlNewText().isEmpty() ) {
				return c;
			}
			ParsePosition parsePosition = new ParsePosition( 0 );
			Object object = format.parse( c.getControlNewText(), parsePosition );
			
			if ( object == null || parsePosition.getIndex() < c.getControlNewText().length() ) {
				return null;
			}
			else {
				return c;
			}
		}));
		
		elevationTF.setMaxWidth(60);
		gp2.add(elevationTF, 6, count);
		elevationTFsMap.put(key, elevationTF);
		
		// === Offset X
		Spinner<Double> offsetXSpinner = new Spinner<Double>(-1000.0,1000.0, tt==null ? 0.0 : tt.getOffsetXDecimal()*100.0);
		offsetXSpinner.setEditable(true);
		offsetXSpinner.setMaxWidth(70);
		gp2.add(offsetXSpinner, 7, count);
		offsetXSpinnersMap.put(key, offsetXSpinner);

		// === Offset Y
		Spinner<Double> offsetYSpinner = new Spinner<Double>(-1000.0,1000.0, tt==null ? 0.0 : tt.getOffsetYDecimal()*100.0);
		offsetYSpinner.setEditable(true);
		offsetYSpinner.setMaxWidth(70);
		gp2.add(offsetYSpinner, 8, count);
		offsetYSpinnersMap.put(key, offsetYSpinner);
		
		// === SimilarTerrain
		ListView<String> similarTerrainListView = new ListView<String>();
    	// Each row gets its own copy of the filtered keys. Related terrain outside the filter is
    	// appended so that it stays selectable.
    	ObservableList<String> items = FXCollections.observableArrayList (filteredTerrain);
        similarTerrainListView.setItems(items);
        similarTerrainListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        if(tt != null && tt.getSimilarTerrain() != null) {
        	for(String similar : tt.getSimilarTerrain()) {
        		if(!items.contains(similar)) {
        			items.add(similar);
        		}
        		similarTerrainListView.getSelectionModel().select(similar);
        	}
        }
        similarTerrainListView.setMaxSize(140,80);
        
        similarTerrainListViewMap.put(key, similarTerrainListView);
        gp2.add(similarTerrainListView, 9, count);

		//RESET BOX
		Button resetbutton = new Button("Reset");
		resetbutton.setMaxWidth(60);		resetbutton.setMinWidth(60);
		// Captured after the row is filled, so Reset returns to what the window opened with, even
		// after an Apply.
		final Color origBgColor = terrainBGCP.getValue();
		final Image origIcon = iv.getImage();
		final String origElevation = elevationTF.getText();
		final Double origSize = sizespinner.getValue();
		final Double origOffsetX = offsetXSpinner.getValue();
		final Double origOffsetY = offsetYSpinner.getValue();
		final List<String> origSimilar = new ArrayList<>(similarTerrainListView.getSelectionModel().getSelectedItems());
		resetbutton.setOnAction(event -> {
			// Restores the values this row showed when the window opened.
			terrainBGCP.setValue(origBgColor);
			iv.setImage(origIcon);
			TerrainType current = Terrain.terrainTypes.get(key);
			// If an Apply already changed the stored icon, the original is queued so the next
			// Apply restores it; otherwise any pending icon change is dropped.
			if(current != null && current.getIcon() != origIcon) {
				changedImagesMap.put(key, origIcon); // puts the icon back after an Apply
			} else {
				changedImagesMap.remove(key);
			}
			removeImageCB.setSelected(false);
			elevationTF.setText(origElevation);
			sizespinner.getValueFactory().setValue(origSize);
			offsetXSpinner.getValueFactory().setValue(origOffsetX);
			offsetYSpinner.getValueFactory().setValue(origOffsetY);
			// Restores this row's original item list, which Reset to Orig. may have replaced.
			similarTerrainListView.setItems(items);
			similarTerrainListView.getSelectionModel().clearSelection();
			for(String similar : origSimilar) {
				similarTerrainListView.getSelectionModel().select(similar);
			}
		});	
		
		VBox resetRemoveBox = new VBox();
		resetRemoveBox.setAlignment(Pos.CENTER_LEFT);
		Button resetToDefaultButton = new Button("Reset to Orig.");  
		resetToDefaultButton.setOnAction(event -> {
			// Builds a fresh defaults map; keys absent from it, such as new rows or user-added
			// terrain, leave the row unchanged.
			Map<String, TerrainType> terraindefaults = TerrainType.setupDefaults();
			TerrainType tt2 = terraindefaults.get(key);
			if(tt2 != null) {
				terrainBGCP.setValue(tt2.getBgColor());
				iv.setImage(tt2.getIcon());
				// Always queued, so Apply sets the default icon and flags the terrain as modified.
				changedImagesMap.put(key, tt2.getIcon());
				elevationTF.setText(Integer.toString(tt2.getElevation()));
				sizespinner.getValueFactory().setValue(tt2.getIconSize()*100.0);
				offsetXSpinner.getValueFactory().setValue(tt2.getOffsetXDecimal()*100.0);
				offsetYSpinner.getValueFactory().setValue(tt2.getOffsetYDecimal()*100.0);
				// Unlike the initial list, this one holds every current terrain key rather than
				// only the filtered ones.
				ObservableList<String> items2 = FXCollections.observableArrayList (Terrain.terrainTypes.keySet());
				similarTerrainListView.setItems(items2);
				similarTerrainListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
				if(tt2 != null && tt2.getSimilarTerrain() != null) {
		        	for(String similar : tt2.getSimilarTerrain()) {
		        		similarTerrainListView.getSelectionModel().select(similar);
		        	}
		        }
			}
		});

		
		gp2.add(resetRemoveBox, 10, count);
		
		//REMOVE CHECKBOX
		CheckBox removeCB = new CheckBox("Remove");
		removeCBsMap.put(key, removeCB);
		
		resetRemoveBox.getChildren().addAll(resetToDefaultButton,resetbutton, removeCB);
		// Returns the next free row index for the following call.
		count++;
		return count;
	}

	/**
	 * Returns the parsed int, or the fallback when the text is empty or not a valid int: "120"
	 * gives 120, while "" or "99999999999" gives the fallback.
	 */
	static int parseElevation(String text, int fallback) {
		try {
			return Integer.parseInt(text);
		} catch(NumberFormatException e) { // empty, or too many digits for an int
			return fallback;
		}
	}

	/**
	 * Sets related terrain only when something is selected; otherwise the value set by the
	 * TerrainType constructor is kept.
	 */
	private void applyNewRowSimilarTerrain(String key, TerrainType tt) {
		List<String> items = similarTerrainListViewMap.get(key).getSelectionModel().getSelectedItems();
		if(!items.isEmpty()) {
			tt.setSimilarTerrain(items.toArray(new String[0]));
		}
	}
}
