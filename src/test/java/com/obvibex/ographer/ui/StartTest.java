/*
 * Starts the program through the test support and checks, on the FX thread, that the main stage
 * shows, that the menu bar field is set and that UserPrefs.FULL is false.
 */
package com.obvibex.ographer.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvibex.ographer.FxTestSupport;
import com.obvibex.ographer.io.UserPrefs;

import org.junit.jupiter.api.Test;

class StartTest {
	@Test
	void startsToMainWindowWithLicenceUnpassed() throws Exception {
		Worldographer w = FxTestSupport.startProgram();
		assertTrue(FxTestSupport.fx(() -> Worldographer.primaryStage.isShowing()));
		assertNotNull(w.worldographerMenuBar);
		assertFalse(UserPrefs.FULL);
	}
}
