/*
 * Checks that SafePreferences swallows failures: for an illegal node path and for a node removed
 * after construction, writes do not throw and each checked read returns the default it was given.
 */
package com.obvibex.ographer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

class SafePreferencesTest {

	@Test
	void failuresReturnTheDefaultInsteadOfThrowing() throws Exception {
		// "//" makes the node path illegal; a removed node makes every access throw.
		SafePreferences bad = new SafePreferences("com/obvibex//bad");
		String path = "com/obvibex/ographer-test-safeprefs";
		SafePreferences removed = new SafePreferences(path);
		Preferences.userRoot().node(path).removeNode();

		for (SafePreferences p : new SafePreferences[] { bad, removed }) {
			// These writes must neither throw nor take effect, so the reads below still see their
			// defaults, including "i" reading 5 after putInt stored 3.
			p.put("k", "v");
			p.putInt("i", 3);
			assertEquals("def", p.get("k", "def"));
			assertTrue(p.getBoolean("b", Boolean.TRUE));
			assertEquals(5, p.getInt("i", 5));
			assertEquals(2.5, p.getDouble("d", 2.5));
		}
	}
}
