/*
 * Checks that Base64.encodeObject turns a byte array into one line of text and that Import's
 * static decodeImageBytes, reached by reflection, turns it back into the same bytes.
 */
package com.obvibex.ographer.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.jupiter.api.Test;

class Base64Test {

	@Test
	void encodedObjectIsOneLineAndDecodesThroughImport() throws Exception {
		byte[] png = new byte[5000];
		// Seed 7 makes the 5000 bytes identical on every run.
		new Random(7).nextBytes(png);
		String encoded = Base64.encodeObject(png);
		assertFalse(encoded.contains("\n") || encoded.contains("\r"));

		Method decode = Class.forName("com.obvibex.ographer.io.Import").getDeclaredMethod("decodeImageBytes", String.class);
		decode.setAccessible(true);
		assertArrayEquals(png, (byte[]) decode.invoke(null, encoded));
	}
}
