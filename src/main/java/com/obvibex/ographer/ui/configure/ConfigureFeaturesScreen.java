package com.obvibex.ographer.ui.configure;

import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.typesstyles.FeatureType;
import com.obvibex.ographer.ui.Worldographer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.VBox;

/**
 * Bulk edit of the feature types of one category (as in the Features toolbox filter): one
 * ConfigureSingleFeatureScreen form per type, stacked in a scroll pane.
 */
public class ConfigureFeaturesScreen extends ConfigureScreen {
	final String category;
	/**
	 * Filled by createGrid with one form per listed type. Until then it is empty, and applyChanges
	 * only refreshes the toolbox.
	 */
	final List<ConfigureSingleFeatureScreen> featureScreens = new ArrayList<>();

	public ConfigureFeaturesScreen(Worldographer worldographer, String category) {
		super(worldographer, 700, 600);
		this.category = category;
	}

	@Override
	public void setValues() {
		title = "Configure Features";
		configureLabel = "";
		configureTitle = "Configure Features Instructions";
		configureHeader = "Bulk Edit Feature Data/Settings.";
		configureScreenHelpText = "<p>Note you may also right click on a Feature button (on the Features tab/toolbox) and choose 'Configure' to edit individual features.</p>\n"
				+ "<p>Each feature of the chosen style is listed with:</p>\n"
				+ "<ul><li>Key: System name and usually the name of the feature shown to the user in tooltips and such.</li>\n"
				+ "<li>Icon: The current icon for the feature. Change it to another file on your computer with the 'Choose File' button.</li>\n"
				+ "<li>Width: The size of the icon as a percentage of a tile's overall width</li>\n"
				+ "<li>Height: The height of an icon as a percentage of a tile's height. If this value is negative, the program will keep the icon's height "
				+ "proportional to the icon's width.</li>\n"
				+ "<li>Offset X/Y: Shifts the icon within its tile, as a percentage of a tile.</li>\n"
				+ "<li>Alternate Icon: The icon used when a Battlemat is shown in the 'Simplistic' style.</li>\n"
				+ "<li>Reset / Reset To Original: Restore the built-in settings of that feature.</li></ul>\n"
				+ "<p>Click 'Apply' to store the changes.</p>";
	}

	/** True when the type name belongs to the category, as the Features toolbox filter decides. */
	static boolean inCategory(String category, String typename) {
		// 'All Features' matches every type. Favorites are looked up with the name wrapped in
		// tabs, so 'Tree' does not match the entry for 'Big Tree'. Otherwise a type matches when
		// 'category/' appears anywhere in its name, ignoring case: category 'Hills' matches both
		// 'Hills/Mound' and 'Land/Hills/Mound'. Locale.ROOT keeps the lowercasing the same in
		// every locale.
		return "All Features".equals(category)
				|| ("Favorites".equals(category) && UserPrefs.FAVORITE_FEATURES.contains("\t" + typename + "\t"))
				|| typename.toLowerCase(Locale.ROOT).contains(category.toLowerCase(Locale.ROOT) + "/");
	}

	/** A spinner percentage against a stored fraction, ignoring the rounding of the *100 / 100 round trip. */
	private static boolean differs(double percent, double fraction) {
		// A spinner value of 25.0 against a stored 0.25 counts as unchanged. The 1e-9 tolerance
		// absorbs floating point error from the division.
		return Math.abs(percent / 100 - fraction) > 1e-9;
	}

	@Override
	protected void applyChanges(boolean userinitiated) {
		for (ConfigureSingleFeatureScreen s : featureScreens) {
			FeatureType ft = Feature.featureTypes.get(s.typeName);
			// Types that are no longer in Feature.featureTypes since the form was built are
			// skipped.
			if (ft == null) {
				continue;
			}
			// Only changed forms are applied, each through the single feature screen's own apply.
			if (s.changedImage != null || s.changedAltImage != null
					|| differs(s.sizeSpinner.getValue(), ft.getIconSize()) || differs(s.heightSpinner.getValue(), ft.getIconHeight())
					|| differs(s.offsetXSpinner.getValue(), ft.getOffsetX()) || differs(s.offsetYSpinner.getValue(), ft.getOffsetY())) {
				s.applyChanges(userinitiated);
			}
		}

		//Make the changes show up in the UI
		worldographer.featuresToolbox.clearFeatureButtons();
		worldographer.featuresToolbox.updateFeatureButtons();
	}

	@Override
	protected Node createGrid() {
		VBox box = new VBox(5);
		box.setPadding(new Insets(5, 5, 5, 5));
		for (String key : Feature.featureTypes.keySet()) {
			if (!inCategory(category, key)) {
				continue;
			}
			ConfigureSingleFeatureScreen s = new ConfigureSingleFeatureScreen(worldographer, key);
			// The form's file choosers are owned by this window.
			s.primaryStage = primaryStage;
			// Only forms of this category are kept, so Apply never touches types in other
			// categories.
			featureScreens.add(s);
			box.getChildren().add(s.createGrid());
			box.getChildren().add(new Separator());
		}

		ScrollPane scrollpane = new ScrollPane();
		scrollpane.setContent(box);
		return scrollpane;
	}
}
