/*
 * Checks that LoadImage throws a RuntimeException for a missing resource path, so callers can
 * catch it and fall back.
 */
package com.obvibex.ographer.io;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class LoadImageTest {

	@Test
	void missingResourceThrowsSoCallersCanFallBack() {
		assertThrows(RuntimeException.class, () -> LoadImage.image(LoadImage.class, "textures/none.png"));
	}
}
