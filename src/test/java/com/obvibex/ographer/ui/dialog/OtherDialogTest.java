package com.obvibex.ographer.ui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.obvibex.ographer.io.UserPrefs;

import org.junit.jupiter.api.Test;

class OtherDialogTest {

	/** A key the check refuses is not stored and leaves the licence flag as it was. */
	@Test
	void refusedKeyStoresNothing() {
		// Snapshot of the stored key and the licence flag before the call.
		String stored = UserPrefs.PREFS.get("lik2025", null);
		boolean full = UserPrefs.FULL;

		// The check must refuse this key and return false.
		assertFalse(OtherDialog.applyKey("AAAAA-AAAAA-AAAAA-AAAAA"));

		assertEquals(stored, UserPrefs.PREFS.get("lik2025", null));
		assertEquals(full, UserPrefs.FULL);
	}
}
