/*
 * Decides whether the full battlemat and dungeon features are on by checking a key kept in user
 * preferences. If the stored key fails CheckUtils.checkBattlematDates, a dialog asks for one until
 * a key passes or the user declines; a passing key is saved and the preferences are flushed. A
 * valid key then triggers a request to a per-key address, with any errors ignored. The result sets
 * UserPrefs.FULL_BATTLEMAT, which also controls whether user textures, terrain and features are
 * loaded from the config folder.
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
import java.net.URLEncoder;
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

public class OtherBattlematDialog {
	public void showOtherBattlematDialog() {
		
		Preferences prefs = Preferences.userRoot().node("com/obvibex/worldographer");
		String     key    = prefs.get("likb", "");
		boolean valid     = CheckUtils.checkBattlematDates(key);
		boolean hadError  = false;
			
		// A stored key that passes skips every prompt.
		while (!valid) {

			Dialog<ButtonType> d = new StyledDialog<>();
			d.setTitle("Battlemat/Dungeon Key/Code");
			d.setHeaderText("");
			
			VBox vbox = new VBox();
			if (hadError) {
				vbox.getChildren().add(new Label("Your license key didn't work.  Double check 1's vs. L's and 0's vs O's."));
			}
	
			HBox box = new HBox();
			box.getChildren().add(new Label("Enter key/code: "));
	
			TextField tf = new TextField("");
			box.getChildren().add(tf);
			vbox.getChildren().add(box );
			
			d.getDialogPane().setContent(vbox);
			ButtonType yes = new ButtonType("OK");
			ButtonType no  = new ButtonType("No (Free/Trial Mode)",ButtonBar.ButtonData.CANCEL_CLOSE);
			d.getDialogPane().getButtonTypes().addAll(yes, no);
			
			Optional<ButtonType> result = d.showAndWait();

			// Only the OK button tests the key, after trimming spaces.
			if (result.isPresent() && result.get() == yes) {
				key = tf.getText().trim();
				valid = CheckUtils.checkBattlematDates(key);
				if (valid) {
					prefs.put("likb",key);
					FileSaveLoad.flushPrefs();
					Alert alert = new Alert(Alert.AlertType.INFORMATION);
					alert.setTitle("License Accepted");
					alert.setContentText("Your license key was accepted.\n\nThank you for supporting the many hours\n" + 
							"of development behind the battlemat mapping!\n");
					alert.showAndWait();
				} else {
					// Marks the failure so the next prompt shows the warning line, then asks
					// again.
					hadError = true;
					continue;
				}
			} else {
				
				// The decline button or closing the dialog ends the loop with valid still false.
				Alert alert = new Alert(Alert.AlertType.INFORMATION);
				alert.setTitle("Free/Trial Battlemat/Dungeon Functionality");
				alert.setContentText("A battlemat/dungeon license key allows:\n" + 
							"* More building layouts to be auto-generated.\n" + 
							"* Configure tiles, features, textures, grid.\n" + 
							"* Expanding/Reducing columns & rows of tiles on a map.\n" + 
							"* Add Notes to the map.\n" + 
							"* Trace an underlaid image.\n" + 
							"* Terrain Wizard (nearest neighbor fill of a partly blank map).\n" + 
							"* And a full/pro licenses supports continued development.\n\n" + 
							"Go to https://store.mapshop.example to get a license.\n");
				alert.showAndWait();
				break; //No further checks
			}
		}	
		
		if (valid) {
			try {
				// The key is URL-encoded as UTF-8 so it forms a valid path segment; any exception,
				// such as a network failure, is caught and does not change the result.
				URL propsURL = new URL("https://www.mapmaker.example/world-con/" + URLEncoder.encode(key, "UTF-8") + ".txt");
				//Only opens the stream; the contents are not read
				new BufferedReader(new InputStreamReader(propsURL.openStream()));
			} catch (Exception e) {
				//ignored
			}

		}
		
		// Set in both cases, so declining leaves it false.
		UserPrefs.FULL_BATTLEMAT  = valid;

		//Load User textures, terrain, features:
		if (UserPrefs.FULL_BATTLEMAT) {
			TextureType.loadUserTextures(UserPrefs.CONFIG_FOLDER);
			TerrainType.loadUserTerrain(Terrain.DEFAULT_TERRAIN, UserPrefs.CONFIG_FOLDER);
			FeatureType.loadUserFeatures(Feature.DEFAULT_FEATURES, UserPrefs.CONFIG_FOLDER);
			// The defaults map handed to loadUserFeatures is copied into the active feature types,
			// replacing entries that have the same key.
			Feature.featureTypes.putAll(Feature.DEFAULT_FEATURES);
		}
	}
}
