/*
 * Wraps a java.util.prefs node under the user root so callers never see an exception: each getter
 * returns the caller's default when the read throws, and each setter prints the error to standard
 * error and returns.
 */
package com.obvibex.ographer.util;

import java.util.prefs.Preferences;

/**
 * A preferences node whose reads and writes never throw: a failed read returns the default and a
 * failed write is skipped.
 */
public class SafePreferences {
	/**
	 * Stays null when the constructor could not open the node; each later call then throws
	 * NullPointerException inside its own try, so getters return the default and setters only log.
	 */
	private Preferences prefs;

	public SafePreferences(String node) {
		try {
			// node() creates the path when it is absent.
			prefs = Preferences.userRoot().node(node);
		} catch (Exception e) {
			System.err.println("Preferences unavailable: " + node + " " + e);
		}
	}

	public String get(String key, String def) {
		try {
			return prefs.get(key, def);
		} catch (Exception e) {
			return def;
		}
	}

	public void put(String key, String value) {
		try {
			prefs.put(key, value);
		} catch (Exception e) {
			System.err.println("Unable to store preference " + key + ": " + e);
		}
	}

	public boolean getBoolean(String key, boolean def) {
		try {
			// Preferences itself also returns def when the stored text is neither "true" nor
			// "false".
			return prefs.getBoolean(key, def);
		} catch (Exception e) {
			return def;
		}
	}

	public void putBoolean(String key, boolean value) {
		try {
			prefs.putBoolean(key, value);
		} catch (Exception e) {
			System.err.println("Unable to store preference " + key + ": " + e);
		}
	}

	public int getInt(String key, int def) {
		try {
			return prefs.getInt(key, def);
		} catch (Exception e) {
			return def;
		}
	}

	public void putInt(String key, int value) {
		try {
			prefs.putInt(key, value);
		} catch (Exception e) {
			System.err.println("Unable to store preference " + key + ": " + e);
		}
	}

	public double getDouble(String key, double def) {
		try {
			return prefs.getDouble(key, def);
		} catch (Exception e) {
			return def;
		}
	}

	public void putDouble(String key, double value) {
		try {
			prefs.putDouble(key, value);
		} catch (Exception e) {
			System.err.println("Unable to store preference " + key + ": " + e);
		}
	}
}
