package com.obvibex.ographer.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Base64 encoding for images written into XML and JSON text: one line, no line breaks. The
 * reader is Import.decodeImageBytes (Java-serialised byte[], not gzipped).
 */
public class Base64 {

	/** Java-serialises the object (e.g. PNG bytes as a byte[]) and encodes the result. */
	public static String encodeObject(Serializable obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the ObjectOutputStream flushes its buffer, so the bytes are read only after the
		// try block.
		try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
			oos.writeObject(obj);
		}
		return encodeBytes(bytes.toByteArray());
	}

	public static String encodeBytes(byte[] source) {
		// This is the standard alphabet with padding and no line breaks, so the text stays on one
		// line.
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/** Callers pass 8 (don't break lines), which is what encodeBytes always does. */
	public static String encodeBytes(byte[] source, int options) {
		return encodeBytes(source);
	}
}
