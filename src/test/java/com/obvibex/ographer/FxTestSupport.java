package com.obvibex.ographer;

import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.ui.Worldographer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Starts the JavaFX toolkit, and the program's main window once per test JVM the way main() and
 * start() do, with the update check pointed at a closed local port. Dialogs that start() or a job
 * opens with showAndWait are closed by {@link #closeDialogs()}.
 */
public final class FxTestSupport {
	private static Worldographer program;

	private FxTestSupport() {
	}

	public static synchronized void startToolkit() {
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
		}
		Platform.setImplicitExit(false);
	}

	/** The main window, started once: licence accepted as a user would, free-mode notice closed. */
	public static synchronized Worldographer startProgram() throws Exception {
		if (program != null)
			return program;
		System.setProperty("update.url", "http://127.0.0.1:9/versions");
		startToolkit();
		UserPrefs.PREFS.putBoolean("useragreed2025", true);
		Terrain.restoreDefaults();
		Feature.restoreDefaults(UserPrefs.CONFIG_FOLDER, UserPrefs.FULL);
		CompletableFuture<Worldographer> started = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				Worldographer w = new Worldographer();
				w.start(new Stage());
				started.complete(w);
			} catch (Throwable t) {
				started.completeExceptionally(t);
			}
		});
		long end = System.currentTimeMillis() + 60_000;
		while (!started.isDone() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			closeDialogs();
		}
		program = started.get(1, TimeUnit.SECONDS);
		return program;
	}

	/** Runs on the FX thread and waits for the result; exceptions are rethrown. */
	public static <T> T fx(Callable<T> call) throws Exception {
		if (Platform.isFxApplicationThread())
			return call.call();
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(60, TimeUnit.SECONDS);
	}

	public static void fx(Runnable run) throws Exception {
		fx(() -> {
			run.run();
			return null;
		});
	}

	/** Closes every showing window but the main one; returns the titles of those it closed. */
	public static List<String> closeDialogs() throws Exception {
		return fx(() -> {
			List<String> closed = new ArrayList<>();
			for (Window w : new ArrayList<>(Window.getWindows())) {
				if (w instanceof Stage s && s != Worldographer.primaryStage && s.isShowing()) {
					closed.add(s.getTitle());
					s.close();
				}
			}
			return closed;
		});
	}

	/** Runs a job that may open a modal dialog, closing dialogs until the job returns. */
	public static <T> T fxClosingDialogs(Callable<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		long end = System.currentTimeMillis() + 60_000;
		while (!result.isDone() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			closeDialogs();
		}
		return result.get(1, TimeUnit.SECONDS);
	}

	/** Waits until the FX thread has run everything queued so far. */
	public static void waitFx() throws Exception {
		fx(() -> null);
	}

	public static Path tempDir() throws Exception {
		return Files.createTempDirectory("mapjob");
	}
}
