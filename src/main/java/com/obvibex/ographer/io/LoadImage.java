package com.obvibex.ographer.io;

import com.obvibex.ographer.ui.Worldographer;

import java.io.InputStream;

import javafx.scene.image.Image;

/**
 * Loads bundled images. A missing resource throws, so callers can fall back to another file.
 */
public class LoadImage {

	/** The image at path, relative to base's package. */
	public static Image image(Class<?> base, String path) {
		// A path that starts with "/" is resolved from the classpath root rather than from base's
		// package.
		InputStream in = base.getResourceAsStream(path);
		if (in == null) {
			throw new IllegalArgumentException("Image not found: " + base.getPackageName() + " " + path);
		}
		// A stream that is not a readable image does not throw here; JavaFX reports that through
		// the image's error state.
		return new Image(in);
	}

	/** The image at path relative to the main window's package (ui/), e.g. "other_imgs/question.png". */
	public static Image image(String path) {
		return image(Worldographer.class, path);
	}
}
