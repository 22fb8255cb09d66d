/*
 * Builds a dialog that edits one terrain type's background color, icon, icon size, elevation, icon
 * offsets and related-terrain list, and writes those values back into the shared
 * Terrain.terrainTypes map. createGrid reads the type named by typeName to fill the controls and
 * keeps them in fields. applyChanges later reads those same fields, turning percentages into
 * fractions, and then rebuilds the terrain toolbox buttons. The reset button fills the controls
 * from the map returned by TerrainType.setupDefaults(). createGrid must therefore run before
 * applyChanges or a reset, since both read controls that createGrid creates.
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
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

public class ConfigureSingleTerrainScreen extends ConfigureScreen {

    //Background Color	
    final ColorPicker backgroundCP = new ColorPicker();

    /**
     * Stays null until a file is picked or a reset runs; applyChanges replaces the icon only when
     * this is non-null, so leaving the icon alone keeps the stored one.
     */
    Image changedImage; //Placed in Icon View & Used if "save" (apply) is clicked
    /**
     * Holds the icon size as a percentage of tile width; applyChanges divides by 100 before
     * storing.
     */
    Spinner<Double> sizeSpinner;
    /**
     * Offsets are percentages of a tile, with 0 meaning centered; they are divided by 100 when
     * applied.
     */
    Spinner<Double> offsetXSpinner;
    Spinner<Double> offsetYSpinner;
    TextField elevationTF;

    //Terrain Similar list
    ListView<String> similarTerrainListView;
    /**
     * applyChanges reads this after the new-image step, so a ticked box clears the icon even when
     * a new file was also chosen.
     */
    final CheckBox removeImageCB = new CheckBox("Remove Image");

    /**
     * Key used both in Terrain.terrainTypes and in the defaults map built by the reset button.
     */
    final String typeName;

    public ConfigureSingleTerrainScreen(Worldographer ms, String typename) {
        super(ms, 800, 600);
        typeName = typename;

        // Empties the application's shared list of selector color pickers; createGrid then
        // registers this screen's background picker in that list.
        worldographer.colorPickerWithSelectorList.clear();
    }

    @Override
    public void setValues() {
        title = "Configure Individual Terrain";
        configureLabel = "";

        configureTitle = "Configure Individual Terrain Instructions";
        configureHeader = "Edit a Single Terrain Type's Data/Settings.";

        // The help text carries HTML list markup, so whatever displays it must render HTML.
        configureScreenHelpText = "You may bulk edit these settings for many terrain at once via 'Configure Terrain' on the 'Configure' menu.\n"
                                  + "<ul><li>Key: System name and usually the name of the terrain shown to the user in tooltips and such.</li>\n"
                                  + "<li>BG Color: The background color of the terrain.  If the icon covers the full tile area, you won't see the background.</li>\n"
                                  + "<li>--The adjacent medicine dropper lets you select a color by clicking anywhere in Worldgrapher's windows.</li>\n"
                                  + "<li>Icon: The current icon for the terrain is displayed here. Change it to another file on your computer with the 'Choose File' button.</li>\n"
                                  + "<li>Remove Image: If you want to remove the icon and no longer have an icon for this terrain, select this.</li>\n"
                                  + "<li>Size: The size of the icon as a percentage of the tile's overall width</li>\n"
                                  + "<li>Elevation: Set an elevation for the terrain. The defaults are in feet and when specific terrain is placed, it uses this number "
                                  + "as well as the adjacent terrain's     elevation on the map to randomly set a new value. The final number can vary wildly in a thick mountain area for example.</li>\n"
                                  + "<li>Offset X: You can shift the location of the icon within the terrain's tile.  This is a percentage of a "
                                  + "tile with 0 being centered. Negative values will move it left, positive go right.</li>\n"
                                  + "<li>Offset Y: As Offset X, but vertically. Negative values will move the icon up, positive down.</li>\n"
                                  + "<li>Related Terrain: Select any number of terrain that may be randomly substituted with this terrain for placing terrain when the 'Shuffle' button on the Terrain toolbox/tab is on.    (Type text in the Filter box and click 'Update' to narrow down the list of terrain.  Note: If you update the filter, previously chosen terrain is forgotten.)</li>\n"
                                  + "<li>Reset All Fields: Reset the values to what they were when you opened this window.</li></ul>";
    }

    @Override
    protected void applyChanges(boolean userinitiated) { //Save Configuration
        // Edits the stored TerrainType in place, so every other holder of this map entry sees the
        // new values.
        TerrainType tt = Terrain.terrainTypes.get(typeName);
        tt.setDefaultAndUnchanged(false);

        if (changedImage != null) {
            tt.setIcon(changedImage);
        }

        System.out.println("changed icon: " + changedImage);

        //If Remove image is checked, remove the image.
        if (removeImageCB.isSelected()) {
            tt.setIcon(null);
        }

        //Set Background Color
        tt.setBgColor(backgroundCP.getValue());
        // Spinner values are percentages, so a spinner value of 85 is stored as an icon size of
        // 0.85.
        tt.setIconSize(sizeSpinner.getValue() / 100);

        System.out.println("changed size " + sizeSpinner.getValue());
        // For example, an Offset X of -25 is stored as -0.25, a quarter tile to the left.
        tt.setOffsetXDecimal(offsetXSpinner.getValue() / 100);
        tt.setOffsetYDecimal(offsetYSpinner.getValue() / 100);

        // Text that is empty or too long for an int keeps the current elevation.
        tt.setElevation(ConfigureTerrainScreen.parseElevation(elevationTF.getText(), tt.getElevation()));

        //Update Terrain's Similar Terrain by getting user's Selected options
        List<String> items = similarTerrainListView.getSelectionModel().getSelectedItems();
        // Only names in the list's current items can be selected, so after a filter the stored
        // similar terrain is just what was picked from the filtered list; no selection stores an
        // empty array.
        tt.setSimilarTerrain(items.toArray(new String[0]));

        // The toolbox buttons are cleared and then rebuilt so they show the edited icon and color.
        worldographer.terrainToolbox.clearTerrainButtons();
        worldographer.terrainToolbox.updateTerrainButtonsFlow();
    }

    @Override
    protected Node createGrid() {
        //GridPane of All Elements
        GridPane gp1 = new GridPane();
        gp1.setPadding(new Insets(5, 5, 5, 5));
        gp1.setHgap(3);
        gp1.setVgap(3);

        //Left Vertical Column
        Label l1 = new Label("Key:");
        gp1.add(l1, 0, 0);
        Label l2 = new Label("BG Color:");
        gp1.add(l2, 0, 1);

        Label l3 = new Label("Icon:");
        gp1.add(l3, 0, 2);

        Label l4 = new Label("Size:");
        gp1.add(l4, 0, 5);

        Label l5 = new Label("Elevation:");
        gp1.add(l5, 0, 6);

        Label offX = new Label("Offset X:");
        gp1.add(offX, 0, 7);

        Label offY = new Label("Offset Y:");
        gp1.add(offY, 0, 8);

        //Related Terrain column
        Label l7 = new Label("Related Terrain:");
        gp1.add(l7, 2, 1);

        TerrainType tt = Terrain.terrainTypes.get(typeName);
        //Key (name) 
        if (tt != null) {
            // A known key is shown as a fixed label; a key missing from the map gets an empty
            // 160-pixel text field instead.
            Label keylabel = new Label(typeName);
            gp1.add(keylabel, 1, 0, 4, 1);
        } else {
            TextField tf = new TextField("");
            tf.setMaxWidth(160);
            tf.setMinWidth(160);
            gp1.add(tf, 1, 0, 4, 1);
        }

        //Background Color Picker
        backgroundCP.setValue(tt.getBgColor());
        // Wraps the picker with the eyedropper selector; adding it to the shared list is what lets
        // clicks elsewhere in the application supply a color.
        ColorPickerWithSelector terrainColorPickerWSelector = new ColorPickerWithSelector(backgroundCP);
        terrainColorPickerWSelector.setMaxWidth(160);
        gp1.add(terrainColorPickerWSelector.getNode(), 1, 1);
        worldographer.colorPickerWithSelectorList.add(terrainColorPickerWSelector);

        // The preview is scaled to fit a 100 by 100 box with its aspect ratio kept.
        ImageView iv = new ImageView(tt == null ? null : tt.getIcon());
        iv.setFitWidth(100);
        iv.setFitHeight(100);
        iv.setPreserveRatio(true);
        iv.setSmooth(true);
        iv.setCache(true);
        Label imagelabel = new Label("", iv);
        gp1.add(imagelabel, 1, 2);

        //Choose File Button is part of Icon row
        Button iconfilebutton = new Button("Choose File");
        iconfilebutton.setMaxWidth(100);
        iconfilebutton.setOnAction((event) -> {
            // Opens the chooser in the last used directory when one is known. On a pick, the image
            // is loaded from a file: URL, shown in the preview and held in changedImage until
            // applied, and the parent directory is remembered. Cancelling returns null and changes
            // nothing.
            File d = FileSaveLoad.getLastUsedDir();
            FileChooser fc = new FileChooser();
            FileChooser.ExtensionFilter extFilter1 = new FileChooser.ExtensionFilter("Graphic Interchange Format (*.gif)", "*.gif");
            FileChooser.ExtensionFilter extFilter2 = new FileChooser.ExtensionFilter("JPeG Graphics (*.jpg)", "*.jpg");
            FileChooser.ExtensionFilter extFilter3 = new FileChooser.ExtensionFilter("Portable Network Graphics (*.png)", "*.png");
            // PNG is added first, so it is the first filter in the chooser's list.
            fc.getExtensionFilters().add(extFilter3);
            fc.getExtensionFilters().add(extFilter2);
            fc.getExtensionFilters().add(extFilter1);
            if (d != null) {
                fc.setInitialDirectory(d);
            }
            fc.setTitle("Select Image");
            File f = fc.showOpenDialog(primaryStage);
            if (f != null) {
                Image image = new Image("file:" + f.getAbsolutePath());
                iv.setImage(image);
                changedImage = image; //Keep track of the changed image - apply it if "Save Changes" button clicked
                FileSaveLoad.updateLastUsedDir(f.getParentFile());
            }
        });
        gp1.add(iconfilebutton, 1, 3);

        //Remove Image checkbox
        gp1.add(removeImageCB, 1, 4);

        // Allows 1 to 400 percent; a stored size of 0.85 starts the spinner at 85, and 85 is also
        // used when no type was found.
        sizeSpinner = new FocusSpinner(1, 400, tt == null ? 85 : tt.getIconSize() * 100);
        sizeSpinner.setMaxWidth(70);
        gp1.add(sizeSpinner, 1, 5);
        sizeSpinner.setEditable(true);

        DecimalFormat format = new DecimalFormat("######");
        // Integer-only parsing stops at the first non-digit, which the filter below relies on to
        // spot trailing junk.
        format.setParseIntegerOnly(true);

        elevationTF = new TextField();
        elevationTF.setText(Integer.toString(tt == null ? 0 : tt.getElevation()));
        elevationTF.setTextFormatter(new TextFormatter<>((TextFormatter.Change c) -> {
            // Empty text is allowed so the field can be cleared while typing, and applyChanges
            // then keeps the current elevation.
            if (c.getControlNewText().isEmpty()) {
                return c;
            }

            // A change is accepted only when the whole new text parses. For "12a" the parse
            // returns 12 but stops at index 2, which is less than length 3, so the keystroke is
            // rejected and the field keeps "12".
            ParsePosition parsePosition = new ParsePosition(0);
            Object object = format.parse(c.getControlNewText(), parsePosition);

            if (object == null || parsePosition.getIndex() < c.getControlNewText().length()) {
                return null;
            } else {
                return c;
            }
        }));

        elevationTF.setMaxWidth(70);
        gp1.add(elevationTF, 1, 6);

        // The range of -1000 to 1000 percent lets the icon move up to ten tiles either way.
        offsetXSpinner = new Spinner(-1000, 1000, tt.getOffsetXDecimal() * 100);
        offsetXSpinner.setEditable(true);
        offsetXSpinner.setMaxWidth(80);
        gp1.add(offsetXSpinner, 1, 7);

        offsetYSpinner = new Spinner(-1000, 1000, tt.getOffsetYDecimal() * 100);
        offsetYSpinner.setEditable(true);
        offsetYSpinner.setMaxWidth(80);
        gp1.add(offsetYSpinner, 1, 8);

        //Filter controls for the Related Terrain list
        gp1.add(new Label("Filter:"), 3, 1);
        //Terrain list filter
        TextField filterTF = new TextField();

        // Pressing Enter in the filter field does the same as the Update button; other keys only
        // print the event.
        filterTF.setOnKeyReleased((event) -> {
            System.out.println("event:" + event);
            if (event.getCode() == KeyCode.ENTER) {
                updateTerrainList(filterTF);
            }
        });
        gp1.add(filterTF, 4, 1);

        //Update Button For Terrain Filter List
        Button updateButton = new Button("Update");
        updateButton.setOnAction((event) -> {
            updateTerrainList(filterTF);
        });
        gp1.add(updateButton, 5, 1);

        //Terrain Similar TerrainList
        similarTerrainListView = new ListView();
        // Starts from every terrain key, with multiple selection on, and preselects the names
        // already stored as similar to this type.
        ObservableList<String> items = FXCollections.observableArrayList(Terrain.terrainTypes.keySet());
        similarTerrainListView.setItems(items);
        similarTerrainListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE); // Allow more than one
        if (tt.getSimilarTerrain() != null) {
            for (String similar : tt.getSimilarTerrain()) {
                similarTerrainListView.getSelectionModel().select(similar);
            }
        }
        similarTerrainListView.setMaxSize(500, Double.MAX_VALUE);
        similarTerrainListView.setPrefHeight(Double.MAX_VALUE);

        //Terrain Similar TerrainList
        gp1.add(similarTerrainListView, 3, 2, 3, 10);

        //Function Button - Reset to Defaults	
        Button resetbutton = getResetButton(iv);

        VBox resetRemoveBox = new VBox();
        resetRemoveBox.setAlignment(Pos.CENTER_RIGHT);
        resetRemoveBox.getChildren().add(resetbutton);

        // The reset button sits at the top right, across columns 4 and 5 of the key row.
        gp1.add(resetRemoveBox, 4, 0, 2, 1);

        return gp1;
    }

    /**
     * Replaces the list with the keys that contain the filter text, ignoring case; for example,
     * filter "HIL" keeps a key "Hills". Empty or null filter text leaves the list empty, not full.
     * Replacing the items drops any earlier selection.
     */
    private void updateTerrainList(TextField filterTF) {
        ObservableList<String> items = FXCollections.observableArrayList();
        if ((filterTF.getText() != null) && (!filterTF.getText().isEmpty())) {
            Set<String> originalList = Terrain.terrainTypes.keySet();
            items.clear();
            for (String s : originalList) {
                if (s.toLowerCase().contains(filterTF.getText().toLowerCase())) {
                    items.add(s);
                }
            }
        }
        similarTerrainListView.setItems(items);
    }

    /**
     * The preview ImageView is passed in so the handler can show the default icon. A typeName with
     * no entry in the defaults map makes the button do nothing.
     */
    private Button getResetButton(final ImageView iv) {
        Button resetbutton = new Button("Reset To Original");
        resetbutton.setOnAction((event) -> {
            Map<String, TerrainType> terraindefaults = TerrainType.setupDefaults();

            TerrainType tt2 = terraindefaults.get(typeName);

            if (tt2 != null) {
                backgroundCP.setValue(tt2.getBgColor());
                iv.setImage(tt2.getIcon());
                // The default icon is held in changedImage so that applyChanges writes it even if
                // another file was picked before the reset.
                changedImage = tt2.getIcon(); //Remember the image.. in case a new image is chosen and then this is clicked. True image must be reset so save it
                elevationTF.setText(Integer.toString(tt2.getElevation()));
                // Default fractions are scaled back to spinner percentages, so 0.85 becomes 85.
                sizeSpinner.getValueFactory().setValue(tt2.getIconSize() * 100);
                offsetXSpinner.getValueFactory().setValue(tt2.getOffsetXDecimal() * 100);
                offsetYSpinner.getValueFactory().setValue(tt2.getOffsetYDecimal() * 100);
                //Terrain Similar TerrainList
                ObservableList<String> items = FXCollections.observableArrayList(Terrain.terrainTypes.keySet());
                // The list is rebuilt from every terrain key, which removes any active filter, and
                // then the default similar terrain is selected.
                similarTerrainListView.setItems(items);
                similarTerrainListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE); // Allow more than one
                if ((tt2 != null) && (tt2.getSimilarTerrain() != null)) {
                    for (String similar : tt2.getSimilarTerrain()) {
                        similarTerrainListView.getSelectionModel().select(similar);
                    }
                }
            }
        });
        return resetbutton;
    }

}
