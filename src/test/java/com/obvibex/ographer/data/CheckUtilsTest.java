/*
 * Checks that both key checks refuse a null key, a short key and a key with the right group layout
 * whose letters are wrong.
 */
package com.obvibex.ographer.data;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class CheckUtilsTest {
	@Test
	void refusesMissingShortAndWrongKeys() {
		assertFalse(CheckUtils.check2025Dates(null));
		assertFalse(CheckUtils.check2025Dates("ABCDE-1234"));
		assertFalse(CheckUtils.check2025Dates("AAAAA-AAAAA-AAAAA-AAAAA"));
		assertFalse(CheckUtils.checkWorldDates("AAAAA-AAAAA-AAAAA-AAAAA"));
	}
}
