/*
 * Checks that UserPrefs.load leaves FULL false for each of two values stored under "lik2025", then
 * puts back whatever value was stored before.
 */
package com.obvibex.ographer.io;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class UserPrefsTest {

	@Test
	void licenceFlagStaysFalseWithoutAValidStoredKey() {
		String stored = UserPrefs.PREFS.get("lik2025", null);
		try {
			for (String key : new String[] { "", "00000-00000-00000" }) {
				UserPrefs.PREFS.put("lik2025", key);
				UserPrefs.load();
				assertFalse(UserPrefs.FULL, "key '" + key + "'");
			}
		} finally {
			// Puts back the earlier entry, or removes it when none existed.
			if (stored == null) UserPrefs.PREFS.remove("lik2025");
			else UserPrefs.PREFS.put("lik2025", stored);
		}
	}
}
