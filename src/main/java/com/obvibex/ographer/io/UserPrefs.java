package com.obvibex.ographer.io;

import com.obvibex.ographer.data.CheckUtils;
import com.obvibex.ographer.ui.Worldographer;

import java.io.File;
import java.util.prefs.Preferences;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

/**
 * Program-wide settings kept in the preferences node Worldographer.ROOT_NODE. Until load() runs
 * the licence flags are false and the configuration folder is the default one.
 */
public class UserPrefs {
	public static final Preferences PREFS = Preferences.userRoot().node(Worldographer.ROOT_NODE);

	// Set only by load(), from the stored key passing CheckUtils.check2025Dates.
	public static boolean FULL = false;
	public static boolean FULL_CITY = false;
	public static boolean FULL_BATTLEMAT = false;

	// Default: the folder 001 used, ~/<main class name in lower case>.
	public static String CONFIG_FOLDER = System.getProperty("user.home") + File.separator
			+ Worldographer.class.getSimpleName().toLowerCase();
	// Favourite type names run together; callers search them with contains.
	public static String FAVORITE_FEATURES = "";
	public static String FAVORITE_TERRAIN = "";

	/** Reads the configuration folder, the favourites and the stored licence key. */
	public static void load() {
		// The current folder is the fallback, so without a stored value the default built at class
		// initialisation stays.
		CONFIG_FOLDER = PREFS.get("configfolder", CONFIG_FOLDER);
		FAVORITE_FEATURES = PREFS.get("favorites features", "");
		FAVORITE_TERRAIN = PREFS.get("favorites terrain", "");
		// Only FULL is set from the stored key; FULL_CITY and FULL_BATTLEMAT keep whatever value
		// they already hold.
		FULL = CheckUtils.check2025Dates(PREFS.get("lik2025", ""));
	}

	/** At start, without a valid licence key: tells the user the program runs in free mode. */
	public static void freeModeAlert() {
		if (!FULL) {
			Alert alert = new Alert(AlertType.INFORMATION);
			alert.setTitle("Free Mode");
			alert.setHeaderText("Running in Free Mode");
			alert.setContentText("No valid license key is stored, so Pro features are disabled "
					+ "(cut/copy/paste, generators, configuration screens, custom icons and more).\n\n"
					+ "To enter a license key, use File > Check/Update License.");
			// showAndWait blocks until the dialog is closed, and like any JavaFX dialog it must be
			// called on the FX application thread.
			alert.showAndWait();
		}
	}

	/** An on/off option (autoSave, scrollWheelZoom, toolboxes, ...). */
	public static boolean get(String key, boolean def) {
		// Returns def when the key is absent or its stored text is neither "true" nor "false",
		// ignoring case.
		return PREFS.getBoolean(key, def);
	}

	public static void set(String key, boolean value) {
		// Preferences may write the change to its backing store later rather than at once.
		PREFS.putBoolean(key, value);
	}
}
