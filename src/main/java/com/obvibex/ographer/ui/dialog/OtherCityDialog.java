/*
 * Asks for a city/village license key until a typed key passes CheckUtils.checkCityDates or the
 * user chooses free mode, then records the outcome in UserPrefs.FULL_CITY. A key already stored in
 * user preferences is checked first, so the dialog appears only when that stored key fails. An
 * accepted key is saved to the same preference node and flushed. When licensed, user-defined
 * textures, terrain and features are then loaded from the config folder.
 */
package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.data.CheckUtils;
import com.obvibex.ographer.io.FileSaveLoad;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.typesstyles.FeatureType;
import com.obvibex.ographer.model.typesstyles.TerrainType;
import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class OtherCityDialog {
    public void showOtherCityDialog() {
        // The key is stored under "liks" in this node; when there is no entry, the empty string is
        // passed to the same check.
        Preferences prefs = Preferences.userRoot().node("com/obvibex/worldographer");
        String s = prefs.get("liks", "");
        boolean valid = CheckUtils.checkCityDates(s);

        // Set after a failed attempt, so every later pass shows the hint label above the input
        // field.
        boolean haderror = false;
        // Each pass builds a new dialog; the loop ends only when a typed key passes the check or
        // at the break in the free-mode branch.
        while (!valid) {
            Dialog<ButtonType> d = new StyledDialog<>();
            d.setTitle("City/Town/Village Key/Code");
            d.setHeaderText("");
            VBox vbox = new VBox();
            if (haderror) {
                vbox.getChildren().add(new Label("Your license key didn't work.  Double check 1's vs. L's and 0's vs O's."));
            }
            HBox box = new HBox();
            box.getChildren().add(new Label("Enter key/code: "));
            TextField tf = new TextField("");
            box.getChildren().add(tf);
            vbox.getChildren().add(box);
            d.getDialogPane().setContent(vbox);
            ButtonType yes = new ButtonType("OK");
            // CANCEL_CLOSE lets closing the window count as this button; the result then holds it
            // or is empty, and both go to the free-mode branch.
            ButtonType no = new ButtonType("No (Free/Trial Mode)", ButtonBar.ButtonData.CANCEL_CLOSE);

            d.getDialogPane().getButtonTypes().addAll(yes, no);

            Optional<ButtonType> result = d.showAndWait();
            // The identity comparison works because yes is the same instance added to the pane.
            if (result.isPresent() && result.get() == yes) {
                // Trimming drops spaces copied along with the key.
                s = tf.getText().trim();
                valid = CheckUtils.checkCityDates(s);
                if (valid) {
                    // The key is saved only after it passes the check, so later calls skip the
                    // dialog.
                    prefs.put("liks", s);
                    FileSaveLoad.flushPrefs();

                    // put up a dialog to acknowledge their support
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("License Accepted");
                    alert.setContentText("Your license key was accepted.\n\nThank you for supporting the many hours\nof development behind the city/village mapping!\n");
                    alert.showAndWait();
                } else {
                    haderror = true;
                }
            } else {
                //go with free mode
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Free/Trial City/Village Functionality");
                alert.setContentText("A city/village license key:\n" +
                        "* Populations over 5000 when creating a settlement.\n" +
                        "* Configuring terrain, features, textures, grid.\n" +
                        "* Expanding/Reducing columns & rows of terrain on a map.\n" +
                        "* Add Notes to the map.\n"+
                        "* Trace an underlaid image.\n"+
                        "* And a full/pro licenses supports continued development.\n\n" +
                        "Go to https://store.cartography.example to get a license.\n");
                alert.showAndWait();
                // valid stays false, so the flag below is cleared and no user content is loaded.
                break;
            }
        }

        if (valid) {
            // open the remote file for this key; the result is not used and failures are ignored
            try {
                URL propsURL = new URL("http://www.cartography.example/world-con/" + s + ".txt");
                new BufferedReader(new InputStreamReader(propsURL.openStream()));
            } catch (Exception ex) {
            }
        }

        // Assigned on every call, so a declined or failed key also clears an earlier true value.
        UserPrefs.FULL_CITY = valid;

        if (UserPrefs.FULL_CITY) {
            // load the user's own textures, terrain and features from the config folder
            TextureType.loadUserTextures(UserPrefs.CONFIG_FOLDER);
            TerrainType.loadUserTerrain(Terrain.DEFAULT_TERRAIN, UserPrefs.CONFIG_FOLDER);
            FeatureType.loadUserFeatures(Feature.DEFAULT_FEATURES, UserPrefs.CONFIG_FOLDER);
            // Runs after loadUserFeatures has been given DEFAULT_FEATURES; putAll replaces any
            // entries in featureTypes that have equal keys.
            Feature.featureTypes.putAll(Feature.DEFAULT_FEATURES);
        }
    }
}
