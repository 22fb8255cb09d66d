/*
 * Reads each display flag from one node of the user's Java preferences as the object is built.
 * When a key is absent, getBoolean returns the default given. ShowData.apply then copies these
 * flags in.
 */
package com.obvibex.ographer.map.component;

import java.util.prefs.Preferences;

public class ShowDataSetup {

	public boolean notes = Preferences.userRoot().node("com/obvibex/worldographer2025").getBoolean("showNotes", false);
	
	/**
	 * The preferences default here is true, unlike ShowData's starting value.
	 */
	public boolean GMOnly = Preferences.userRoot().node("com/obvibex/worldographer2025").getBoolean("showGMOnly", true);
	public boolean GMOnlyGlow = Preferences.userRoot().node("com/obvibex/worldographer2025").getBoolean("showGMOnlyGlow", false);
	
	public boolean featureLabels = Preferences.userRoot().node("com/obvibex/worldographer2025").getBoolean("showFeatureLabels", true);
	
	public boolean grid = Preferences.userRoot().node("com/obvibex/worldographer2025").getBoolean("showGrid", true);
	
	/**
	 * Read from the key showNumbers, whose name does not match the field name.
	 */
	public boolean gridNumbers = Preferences.userRoot().node("com/obvibex/worldographer2025").getBoolean("showNumbers", true);
	
	
	public boolean shadows = Preferences.userRoot().node("com/obvibex/worldographer2025").getBoolean("showShadows", true);
}
