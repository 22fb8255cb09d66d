/*
 * Holds one process-wide dark-mode flag, off by default, and maps it to the matching stylesheet
 * file name.
 */
package com.obvibex.ographer.ui;

public class VisualMode {

	private static boolean _darkMode = false;

	public static void setDarkMode(boolean darkMode) {
		_darkMode = darkMode;
	}
	public static boolean darkMode() {
		return _darkMode;
	}

	public static String modeStyle() {
		return darkMode() ? "darksheet.css" : "stylesheet.css";
	}

}
