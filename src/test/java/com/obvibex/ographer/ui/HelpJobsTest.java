/*
 * Exercises the Help menu, the licence key item, the update check and the newui 3D view of a
 * running program that start() launches once. Most menu actions run through later(), and the
 * dialogs they open are answered with FxTestSupport's answer helpers before the returned future is
 * awaited, with a bound of 20 seconds. Tests that change user preferences or system properties
 * restore them in finally blocks. labels() and meshes() gather text and 3D nodes for the
 * assertions.
 */
package com.obvibex.ographer.ui;

import static com.obvibex.ographer.FxTestSupport.answer;
import static com.obvibex.ographer.FxTestSupport.answerWhen;
import static com.obvibex.ographer.FxTestSupport.later;
import static com.obvibex.ographer.FxTestSupport.menuItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.obvibex.ographer.FxTestSupport;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.stubs.UpdateServer;
import com.obvibex.ographer.ui.dialog.UpdaterDialog;

import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.MeshView;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Help menu, the update check, the licence key item and the newui view. */
public class HelpJobsTest {
	static Worldographer w;

	@BeforeAll
	static void start() throws Exception {
		w = FxTestSupport.startProgram();
	}

	/**
	 * Joins the text of every node with the "label" style class under root, one per line, so
	 * assertions can search it as one string.
	 */
	static String labels(Node root) {
		StringBuilder sb = new StringBuilder();
		for (Node n : root.lookupAll(".label"))
			if (n instanceof Label l)
				sb.append(l.getText()).append('\n');
		return sb.toString();
	}

	/** Unlicensed, the menu item asks for a key; a wrong one is refused, stores nothing, and the dialog says so. */
	@Test
	void licenceItemRefusesWrongKey() throws Exception {
		// The stored key before the attempt, which must be unchanged after the wrong key is
		// refused.
		String stored = UserPrefs.PREFS.get("lik2025", null);
		CompletableFuture<Void> job = later(() -> menuItem("Check/Update Worldographer 2025 License").fire());
		// The first key dialog receives a key in the expected five-group shape, and OK submits it.
		answer("License Key/Code", root -> ((TextField) root.lookup(".text-field")).setText("AAAAA-AAAAA-AAAAA-AAAAA"), "OK");
		StringBuilder second = new StringBuilder();
		// The second key dialog reports the refusal. Its labels are kept for the assertion, and it
		// is answered with the free mode choice.
		answer("License Key/Code", root -> second.append(labels(root)), "No (Free/Trial Mode)");
		job.get(20, TimeUnit.SECONDS);
		assertTrue(second.toString().contains("didn't work"), second.toString());
		assertEquals(stored, UserPrefs.PREFS.get("lik2025", null));
		assertFalse(UserPrefs.FULL);
	}

	/** Help > License shows the licence text; Help > Show Memory Usage shows the heap figures. */
	@Test
	void licenseAndMemoryDialogsShowTheirText() throws Exception {
		CompletableFuture<Void> job = later(() -> menuItem("License").fire());
		StringBuilder licence = new StringBuilder();
		// The callback returns false until the WebView has loaded, and reads the page text only
		// after loading has succeeded.
		answerWhen(s -> "End User License".equals(s.getTitle()), root -> {
			WebView view = (WebView) root.lookup(".web-view");
			if (view.getEngine().getLoadWorker().getState() != Worker.State.SUCCEEDED)
				return false;
			licence.append(view.getEngine().executeScript("document.body.textContent"));
			return true;
		}, "OK");
		job.get(20, TimeUnit.SECONDS);
		assertTrue(licence.toString().contains("End User License Agreement"), licence.toString());

		job = later(() -> menuItem("Show Memory Usage").fire());
		StringBuilder memory = new StringBuilder();
		answer("Memory Usage", root -> memory.append(labels(root)), "OK");
		job.get(20, TimeUnit.SECONDS);
		// The maximum heap is shown in whole megabytes using integer division. For example,
		// 4294967296 bytes / 1024 / 1024 gives "Max: 4096 MB".
		assertTrue(memory.toString().contains("Used: ") && memory.toString().contains("Max: " + Runtime.getRuntime().maxMemory() / 1024 / 1024 + " MB"), memory.toString());
	}

	/** Help > Show Log opens a window with the program's log, starting with the log-started line. */
	@Test
	void showLogOpensLogWindow() throws Exception {
		Stage log = FxTestSupport.fx(() -> {
			menuItem("Show Log").fire();
			for (Window win : Window.getWindows())
				if (win instanceof Stage s && s.isShowing() && s.getScene().getRoot().lookup(".text-area") == w.WLogger.logTextArea)
					return s;
			return null;
		});
		assertNotNull(log);
		assertTrue(FxTestSupport.fx(() -> w.WLogger.logTextArea.getText()).contains("Log started."));
		// The log window is closed with its Close button.
		answer(s -> s == log, root -> { }, "Close");
		assertFalse(FxTestSupport.fx(() -> log.isShowing()));
	}

	/** In a dark theme Help > Show Log uses the dark sheet, so the log's light text stands on a dark background. */
	@Test
	void showLogInDarkThemeHasDarkBackground() throws Exception {
		String theme = UserPrefs.PREFS.get("theme", null);
		// The dark theme is stored before Show Log opens the window, so the log window picks up
		// the dark sheet.
		UserPrefs.PREFS.put("theme", "Cupertino Dark");
		try {
			double brightness = FxTestSupport.fx(() -> {
				menuItem("Show Log").fire();
				Parent root = w.WLogger.logTextArea.getScene().getRoot();
				// CSS is applied first so the content region's background is resolved before it is
				// read.
				root.applyCss();
				Region content = (Region) root.lookup(".text-area .content");
				Color fill = (Color) content.getBackground().getFills().get(0).getFill();
				((Stage) root.getScene().getWindow()).close();
				return fill.getBrightness();
			});
			// An HSB brightness below 0.5 counts as a dark background.
			assertTrue(brightness < 0.5, "log background brightness " + brightness);
		} finally {
			// The previous theme is restored, and the key is removed if there was none before.
			if (theme == null)
				UserPrefs.PREFS.remove("theme");
			else
				UserPrefs.PREFS.put("theme", theme);
		}
	}

	/** The check reads the versions file from update.url: outdated against a newer one, and lists the newer changes. */
	@Test
	void updateCheckReadsLocalServer() throws Exception {
		Path versions = FxTestSupport.tempDir().resolve("versions.properties");
		// The file holds the current version, the version list, and the change notes of each
		// version separated by ';'.
		Files.writeString(versions, "current=2.10\nversions=2.10;2.09\n2.10=Faster export;New dice\n2.09=Old change\n");
		// Port 0 lets the OS pick a free port, which is then read back from the server's address.
		HttpServer server = UpdateServer.start(0, versions);
		String old = System.getProperty("update.url");
		System.setProperty("update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/versions");
		try {
			// 2.09 is older than the current 2.10, so it is outdated. 2.10 is not.
			assertTrue(new UpdaterDialog().checkIsOutdated("2.09"));
			assertFalse(new UpdaterDialog().checkIsOutdated("2.10"));

			// With an update the check also opens the download page; that part runs only where no browser can be opened.
			assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
			WebView view = FxTestSupport.fx(() -> {
				WebView v = new WebView();
				new UpdaterDialog().getUpdateWebView(v, "2.09");
				return v;
			});
			// Polls every 100 ms for at most 20 seconds until the page has loaded.
			long end = System.currentTimeMillis() + 20_000;
			while (FxTestSupport.fx(() -> view.getEngine().getLoadWorker().getState()) != Worker.State.SUCCEEDED && System.currentTimeMillis() < end)
				Thread.sleep(100);
			String text = FxTestSupport.fx(() -> (String) view.getEngine().executeScript("document.body.textContent"));
			// Only changes newer than 2.09 are listed, so the notes for 2.10 appear and those for
			// 2.09 do not.
			assertTrue(text.contains("Version 2.10:") && text.contains("Faster export") && text.contains("New dice"), text);
			assertFalse(text.contains("Old change"), text);
		} finally {
			System.setProperty("update.url", old);
			server.stop(0);
		}
	}

	/**
	 * Recursively counts the MeshView nodes under n, including n itself.
	 */
	static long meshes(Node n) {
		long count = n instanceof MeshView ? 1 : 0;
		if (n instanceof Parent p)
			for (Node c : p.getChildrenUnmodifiable())
				count += meshes(c);
		return count;
	}

	/** With the newui argument a map opens in the 3D MapScene window, one hex per terrain tile. */
	@Test
	void newuiOpensMapScene() throws Exception {
		// A 4x3 blank battlemat, which has 12 terrain tiles.
		MapDataSetup s = MapJobSupport.battlematSetup("Blank", 4, 3);
		Stage scene = FxTestSupport.fx(() -> {
			// newui is set only while the MapUI is built and is reset in finally, so later maps
			// get the normal view.
			Worldographer.newui = true;
			try {
				new MapUI(new MapData(s), ViewLevel.BATTLEMAT, w.WLogger);
			} finally {
				Worldographer.newui = false;
			}
			for (Window win : Window.getWindows())
				if (win instanceof Stage st && st.isShowing() && "Molecule Sample Application".equals(st.getTitle()))
					return st;
			return null;
		});
		assertNotNull(scene);
		long hexes = FxTestSupport.fx(() -> {
			long n = meshes(scene.getScene().getRoot());
			// The 3D window is closed once its meshes have been counted.
			scene.close();
			return n;
		});
		// 12 terrain hexes and the sample pyramid
		assertEquals(13, hexes);
	}
}
