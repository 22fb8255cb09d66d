/*
 * Checks that after Feature.restoreDefaults the registered Battlemat/Altar Gold type has icon
 * height 0.5 and the same x offset and alternate icon as its entry in Feature.DEFAULT_FEATURES.
 */
package com.obvibex.ographer.model.mapobjects;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvibex.ographer.FxTestSupport;
import com.obvibex.ographer.model.typesstyles.FeatureType;

import org.junit.jupiter.api.Test;

class FeatureTypesTest {
	@Test
	void restoredTypesKeepTheirHeightAndOffsets() {
		FxTestSupport.startToolkit();
		Feature.restoreDefaults(null, false);
		FeatureType altar = Feature.featureTypes.get("Battlemat/Altar Gold");
		assertEquals(0.5, altar.getIconHeight());
		FeatureType loaded = Feature.DEFAULT_FEATURES.get("Battlemat/Altar Gold");
		assertEquals(loaded.getOffsetX(), altar.getOffsetX());
		assertEquals(loaded.getAlternateIcon(), altar.getAlternateIcon());
	}
}
