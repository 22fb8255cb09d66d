/*
 * Opens six configuration screens (dynamic terrain, settlement data, world and name data,
 * features, terrain and textures), each behind the UserPrefs.FULL flag. When the flag is set, the
 * screen is built on a fresh Stage through start and then shown. When it is clear, a
 * StandardDialog on the primary stage says a license is needed and nothing else opens. The
 * features and terrain paths first ask for a style from a shared category list, preselected to
 * "Classic", and only Continue goes on to open the screen with that style name. The class keeps no
 * state; every method takes the Worldographer it works on.
 */
package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.configure.ConfigureCityDataScreen;
import com.obvibex.ographer.ui.configure.ConfigureDynamicTerrainScreen;
import com.obvibex.ographer.ui.configure.ConfigureFeaturesScreen;
import com.obvibex.ographer.ui.configure.ConfigureTerrainScreen;
import com.obvibex.ographer.ui.configure.ConfigureTexturesScreen;
import com.obvibex.ographer.ui.configure.ConfigureWorldAndNamesDataScreen;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class ConfigurationDialog {

	/**
	 * Helper for launching DynamicTerrain configuration screen.
	 */
	public void launchConfigureDynamicTerrain(Worldographer worldographer) {
		// Licensed path: the screen gets its own new Stage, so it opens as a separate window
		// rather than inside the main one.
		if (UserPrefs.FULL) {
			Stage stage = new Stage();
			ConfigureDynamicTerrainScreen ss = new ConfigureDynamicTerrainScreen(worldographer);
			// start fills the Stage before show makes it visible; show does not wait, so this
			// method returns while the screen stays open.
			ss.start(stage);
			stage.show();
		} else {
			// Unlicensed path: only this notice appears, owned by the primary stage, with the
			// title, heading and body text passed in that order.
			StandardDialog.showDialog(worldographer.getPrimaryStage(),
					"License Required",
					"Configuring dynamic terrain data is only available if using a paid license.", //heading,
					"The free version of the city building functionality does not allow you to configure\n"
							+ "the settlement data (adjust buildings used, price lists, personalities, etc.).\n\n"
							+ "Go to store.vendor.example to get a city/village functionality license.\n"
							+ "Then go to the File menu and select Check/Update City/Village License.\n",
					null, "");
		}
	}

	/**
	 * Helper for launching CityData configuration screen.
	 */
	public void launchConfigureCityData(Worldographer worldographer) {
		// Same gate and launch order as the dynamic terrain screen, with settlement-specific
		// license text.
		if (UserPrefs.FULL) {
			Stage stage = new Stage();
			ConfigureCityDataScreen ss = new ConfigureCityDataScreen(worldographer);
			ss.start(stage);
			stage.show();
		} else {
			StandardDialog.showDialog(worldographer.getPrimaryStage(),
					"City/Village License Required",
					"Configuring settlement data is only available if using a City/Village license.", //heading,
					"The free version of the city building functionality does not allow you to configure\n"
							+ "the settlement data (adjust buildings used, price lists, personalities, etc.).\n\n"
							+ "Go to store.vendor.example to get a city/village functionality license.\n"
							+ "Then go to the File menu and select Check/Update City/Village License.\n",
					null, "");
		}
	}

	/**
	 * Helper for launching WorldAndNamesData configuration screen.
	 */
	public void launchConfigureWorldNameData(Worldographer worldographer) {
		// The world and name data screen follows the same gate, with the Pro-license text in the
		// notice.
		if (UserPrefs.FULL) {
			Stage stage = new Stage();
			ConfigureWorldAndNamesDataScreen ss = new ConfigureWorldAndNamesDataScreen(worldographer);
			ss.start(stage);
			stage.show();
		} else {
			StandardDialog.showDialog(worldographer.getPrimaryStage(),
					"Pro Feature",
					"Configuring world & name data is only available if using a Pro version license.", //heading,
					"Sorry, some features are reserved for our Pro/paid version. \n"
					+ "If you find the software useful, considering unlocking these special features and supporting \n"
					+ "the many hours of work to create Worldographer with a Pro license. \n"
					+ "See www.product-site.example for details.\n",
					null, "");
		}
	}

	/**
	 * Helper for launching Features configuration screen.
	 */
	public void launchConfigureFeatures(Worldographer worldographer) {
		if (UserPrefs.FULL) {
			// The style prompt is owned by the primary stage, and showAndWait below blocks until
			// it closes.
			Dialog<ButtonType> d = new StyledDialog<ButtonType>(true, worldographer.getPrimaryStage(), "Worldographer Configure Features");
			d.setHeaderText("Select the style of features you wish to configure.");

			GridPane gp = new GridPane();
			gp.add(new Label("Feature Style: "), 0, 1);
			// Choices come from the shared Worldographer.featureCategories list, so styles added
			// there appear here without changing this dialog.
			ComboBox<String> terrainStyleBox = new ComboBox<>(Worldographer.featureCategories);
			// "Classic" is preselected, so pressing Continue right away configures that style.
			terrainStyleBox.getSelectionModel().select("Classic");
			gp.add(terrainStyleBox, 1, 1);

			d.getDialogPane().setContent(gp);

			ButtonType yes = new ButtonType("Continue");
			ButtonType no = new ButtonType("Cancel");
			d.getDialogPane().getButtonTypes().addAll(yes, no);

			Optional<ButtonType> result = d.showAndWait();
			// Only Continue opens the screen; Cancel or closing the prompt leaves everything
			// unchanged.
			if (result.isPresent() && result.get() == yes) {
				String name = terrainStyleBox.getSelectionModel().getSelectedItem();

				Stage stage = new Stage();
				// The chosen style name tells the screen which feature category to edit.
				ConfigureFeaturesScreen ss = new ConfigureFeaturesScreen(worldographer, name);
				ss.start(stage);
				stage.show();
			} //else Don't bother if cancelled
		} else {
			StandardDialog.showDialog(worldographer.getPrimaryStage(),
					"Pro Feature",
					"Configuring features is only available if using a Pro version license.", //heading,
					"Sorry, some features are reserved for our Pro/paid version. If you find the software useful, considering unlocking these special features and supporting the many hours of work to create Worldographer with a Pro license. See www.product-site.example for details.", //Content
					null, "");
		}
	}

	/**
	 * Helper for launching Terrain configuration screen.
	 */
	public void launchConfigureTerrain(final Worldographer worldographer) {
		if (UserPrefs.FULL) {
			Dialog<ButtonType> d = new StyledDialog<ButtonType>(true, worldographer.getPrimaryStage(), "Worldographer Configure Terrain");
			d.setHeaderText("Select the style of terrain you wish to configure.");

			GridPane gp = new GridPane();
			// The warning spans both columns of row 0, above the style label and combo in row 1.
			gp.add(new Label("Note: Removing the main built-in classic terrain (farmland, hills, light forest, forested\n"
					+ "hills, mountains, etc.--all the terrain found on a newly generated map) will prevent the\n"
					+ "system from generating new maps maps until restarted even if you are using isometric\n"
					+ "terrain. Removing classic or isometric terrain will likely interfere with the tool that\n"
					+ "converts between these two terrain types.\n"), 0, 0, 2, 1);

			gp.add(new Label("Terrain Style: "), 0, 1);
			// Same flow as features, but the choices come from Worldographer.terrainCategories.
			ComboBox<String> terrainStyleBox = new ComboBox<>(Worldographer.terrainCategories);
			terrainStyleBox.getSelectionModel().select("Classic");
			gp.add(terrainStyleBox, 1, 1);

			d.getDialogPane().setContent(gp);

			ButtonType yes = new ButtonType("Continue");
			ButtonType no = new ButtonType("Cancel");
			d.getDialogPane().getButtonTypes().addAll(yes, no);

			Optional<ButtonType> result = d.showAndWait();
			if (result.isPresent() && result.get() == yes) {
				String name = terrainStyleBox.getSelectionModel().getSelectedItem();

				Stage stage = new Stage();
				// Opens the terrain editor for the chosen style name.
				ConfigureTerrainScreen ss = new ConfigureTerrainScreen(worldographer, name);
				ss.start(stage);
				stage.show();
			} //else Don't bother if cancelled
		} else {
			// The unlicensed notice matches the features one, with the body broken over several
			// lines.
			StandardDialog.showDialog(worldographer.getPrimaryStage(),
					"Pro Feature",
					"Configuring terrain is only available if using a Pro version license.", //heading,
					"Sorry, some features are reserved for our Pro/paid version. \n"
					+ "If you find the software useful, considering unlocking these special features and supporting \n"
					+ "the many hours of work to create Worldographer with a Pro license. \n"
					+ "See www.product-site.example for details.\n", //Content
					null, "");
		}
	}

	/**
	 * Helper for launching Textures configuration screen.
	 */
	public void launchConfigureTextures(Worldographer worldographer) {
		if (UserPrefs.FULL) {
			Stage stage = new Stage();
			// Textures need no style choice, so this opens directly, like the settlement and
			// world-data screens.
			ConfigureTexturesScreen ss = new ConfigureTexturesScreen(worldographer);
			ss.start(stage);
			stage.show();
		} else {
			StandardDialog.showDialog(worldographer.getPrimaryStage(),
					"Pro Feature",
					"Configuring textures is only available if using a Pro version license.", //heading,
					"Sorry, some features are reserved for our Pro/paid version. If you find the software useful, considering unlocking these special features and supporting the many hours of work to create Worldographer with a Pro license. See www.product-site.example for details.", //Content
					null, "");
		}
	}

}
