package com.obvibex.ographer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.ui.Worldographer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Starts the JavaFX toolkit, and the program's main window once per test JVM the way main() and
 * start() do, with the update check pointed at a closed local port. Dialogs that start() or a job
 * opens with showAndWait are closed by {@link #closeDialogs()}. Also drives the program as a user
 * would: menus, dialogs, setup screens, map tabs.
 */
public final class FxTestSupport {
	private static Worldographer program;

	private FxTestSupport() {
	}

	public static synchronized void startToolkit() {
		// startup throws IllegalStateException once the toolkit is running, so repeat calls fall
		// through to setImplicitExit.
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
		}
		// Without this, closing the last window would end the FX toolkit, and later tests could
		// not start it again.
		Platform.setImplicitExit(false);
	}

	/** The main window, started once: licence accepted as a user would, free-mode notice closed. */
	public static synchronized Worldographer startProgram() throws Exception {
		if (program != null)
			return program;
		System.setProperty("update.url", "http://127.0.0.1:9/versions");
		startToolkit();
		// This is stored before start() runs, so the agreement is already recorded when the window
		// starts.
		UserPrefs.PREFS.putBoolean("useragreed2025", true);
		Terrain.restoreDefaults();
		Feature.restoreDefaults(UserPrefs.CONFIG_FOLDER, UserPrefs.FULL);
		// start() does not return while a showAndWait dialog is open, so such dialogs are closed
		// from this thread until it does.
		program = fxClosingDialogs(() -> {
			Worldographer w = new Worldographer();
			w.start(new Stage());
			return w;
		});
		return program;
	}

	/** Runs a job on the FX thread without waiting, for jobs that open modal dialogs. */
	public static <T> CompletableFuture<T> later(Callable<T> call) {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			// Throwable is caught so the future always completes. A failure reaches get() as an
			// ExecutionException.
			try {
				result.complete(call.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result;
	}

	public static CompletableFuture<Void> later(Runnable run) {
		return later(() -> {
			run.run();
			return null;
		});
	}

	/** Runs on the FX thread and waits for the result; exceptions are rethrown. */
	public static <T> T fx(Callable<T> call) throws Exception {
		// On the FX thread the job runs directly. Waiting on a queued job here would never end,
		// since the queue cannot run until this call returns.
		if (Platform.isFxApplicationThread())
			return call.call();
		// Off the FX thread, a failure arrives wrapped in ExecutionException, and a job still
		// running after 60 seconds gives TimeoutException.
		return later(call).get(60, TimeUnit.SECONDS);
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
			// The list is copied because closing a window removes it from Window.getWindows()
			// during the loop.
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
		CompletableFuture<T> result = later(call);
		long end = System.currentTimeMillis() + 60_000;
		while (!result.isDone() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			// The job's showAndWait runs a nested event loop, so this fx call still gets onto the
			// FX thread while the job is blocked.
			closeDialogs();
		}
		// Past the minute, a job that is still blocked makes get throw TimeoutException after one
		// more second.
		return result.get(1, TimeUnit.SECONDS);
	}

	/**
	 * Runs job on the FX thread and, until it returns (polling at least once), hands every showing
	 * window but the main one to answer on the FX thread.
	 */
	public static void answeringWindows(Runnable job, Consumer<Stage> answer) throws Exception {
		CompletableFuture<Void> done = later(job);
		long end = System.currentTimeMillis() + 60_000;
		do {
			Thread.sleep(100);
			fx(() -> {
				// A copy again, since answer may close windows.
				for (Window win : new ArrayList<>(Window.getWindows()))
					if (win instanceof Stage s && s != Worldographer.primaryStage && s.isShowing())
						answer.accept(s);
			});
		} while (!done.isDone() && System.currentTimeMillis() < end);
		done.get(1, TimeUnit.SECONDS);
	}

	/**
	 * Runs a job on the FX thread; every dialog it opens is recorded as "title|header|content" and
	 * answered with the button the function names (null closes it). Other windows are closed.
	 */
	public static List<String> answering(Runnable job, Function<DialogPane, String> answer) throws Exception {
		List<String> seen = new ArrayList<>();
		answeringWindows(job, s -> {
			// A window whose root is a DialogPane is answered. Any other window is recorded by
			// title alone and closed.
			if (s.getScene() != null && s.getScene().getRoot() instanceof DialogPane dp) {
				seen.add(s.getTitle() + "|" + dp.getHeaderText() + "|" + dp.getContentText());
				pressOrClose(s, dp, answer.apply(dp));
			} else {
				seen.add(s.getTitle());
				s.close();
			}
		});
		return seen;
	}

	public static List<String> closingDialogs(Runnable job) throws Exception {
		// Null names no button, so pressOrClose closes every dialog.
		return answering(job, dp -> null);
	}

	/** The dialog's button with this text, or null. */
	public static Button dialogButton(DialogPane pane, String text) {
		for (ButtonType bt : pane.getButtonTypes())
			if (bt.getText().equals(text))
				return (Button) pane.lookupButton(bt);
		return null;
	}

	/** Presses the dialog button with this text. */
	public static void press(Parent dialogRoot, String text) {
		Button b = dialogButton((DialogPane) dialogRoot, text);
		if (b == null)
			throw new AssertionError("no button " + text);
		b.fire();
	}

	/** Presses the dialog's button with this text, or closes its window when it has none. */
	public static void pressOrClose(Stage window, DialogPane pane, String text) {
		Button b = dialogButton(pane, text);
		if (b != null)
			b.fire();
		else
			window.close();
	}

	/** Waits for a showing window that matches and that the caller has read or filled (true), then presses the button. */
	public static void answerWhen(Predicate<Stage> which, Predicate<Node> fill, String button) throws Exception {
		long end = System.currentTimeMillis() + 20_000;
		while (System.currentTimeMillis() < end) {
			boolean done = fx(() -> {
				for (Window win : new ArrayList<>(Window.getWindows())) {
					// Unlike the other helpers, this does not skip the main window.
					if (win instanceof Stage s && s.isShowing() && which.test(s)) {
						Node root = s.getScene().getRoot();
						// A false fill ends this poll without pressing anything. The whole search
						// runs again 100 ms later.
						if (!fill.test(root))
							return false;
						for (Node n : root.lookupAll(".button"))
							if (n instanceof Button b && button.equals(b.getText())) {
								b.fire();
								return true;
							}
					}
				}
				return false;
			});
			if (done)
				return;
			Thread.sleep(100);
		}
		// Reached after 20 seconds with no matching window that both accepted the fill and had the
		// button.
		throw new AssertionError("no window to press " + button);
	}

	public static void answer(Predicate<Stage> which, Consumer<Node> fill, String button) throws Exception {
		answerWhen(which, root -> {
			fill.accept(root);
			return true;
		}, button);
	}

	public static void answer(String title, Consumer<Node> fill, String button) throws Exception {
		answer(s -> title.equals(s.getTitle()), fill, button);
	}

	/** The menu item with this text in any menu of the main window's menu bar, searching sub-menus. */
	public static MenuItem menuItem(String text) {
		return menuItem(null, text);
	}

	/** The menu item with this text in the named top menu (any when null), searching sub-menus; read on the FX thread. */
	public static MenuItem menuItem(String menu, String text) {
		// Off the FX thread the lookup is rerun there. Checked exceptions become
		// IllegalStateException so callers need not declare them.
		if (!Platform.isFxApplicationThread()) {
			try {
				return fx(() -> menuItem(menu, text));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		MenuBar bar = (MenuBar) Worldographer.primaryStage.getScene().getRoot().lookup(".menu-bar");
		for (Menu m : bar.getMenus())
			if (menu == null || menu.equals(m.getText())) {
				MenuItem found = itemInMenu(m, text);
				if (found != null)
					return found;
			}
		throw new AssertionError("no menu item " + (menu == null ? "" : menu + " > ") + text);
	}

	private static MenuItem itemInMenu(Menu menu, String text) {
		for (MenuItem i : menu.getItems()) {
			// The search is depth first in item order, so the first match wins. A sub-menu whose
			// own text matches is returned itself.
			if (text.equals(i.getText()))
				return i;
			if (i instanceof Menu sub && itemInMenu(sub, text) != null)
				return itemInMenu(sub, text);
		}
		return null;
	}

	/** Waits (up to a minute) until the check, run on the FX thread, holds. */
	public static void waitUntil(Callable<Boolean> check) throws Exception {
		long end = System.currentTimeMillis() + 60_000;
		while (!fx(check)) {
			// The check always runs at least once. After a minute of false results the test fails.
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}

	/** Waits until the FX thread has run everything queued so far. */
	public static void waitFx() throws Exception {
		// Platform.runLater runs jobs in the order they were posted, so this empty job finishes
		// only after all earlier ones.
		fx(() -> null);
	}

	public static Path tempDir() throws Exception {
		return Files.createTempDirectory("mapjob");
	}

	/** The user preferences as they are now, for {@link #restorePrefs(byte[])}. */
	public static byte[] savePrefs() throws Exception {
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		UserPrefs.PREFS.exportSubtree(saved);
		return saved.toByteArray();
	}

	public static void restorePrefs(byte[] saved) throws Exception {
		// Cleared first so that keys added since savePrefs do not survive the import.
		UserPrefs.PREFS.clear();
		Preferences.importPreferences(new ByteArrayInputStream(saved));
		// Set again so the licence stays accepted whatever the snapshot held.
		UserPrefs.PREFS.putBoolean("useragreed2025", true);
	}

	// --- setup screens and other windows ---

	/** Opens a screen in a window of its own, as ConfigurationDialog does, and returns the window. */
	public static Stage showScreen(Application screen) throws Exception {
		return fx(() -> {
			Stage stage = new Stage();
			screen.start(stage);
			// show() is called whether or not the screen's start() already showed the stage.
			stage.show();
			return stage;
		});
	}

	/** The showing window whose title ends with this text. */
	public static Stage stageTitled(String end) {
		// Untitled windows are skipped. Among matches, the first in Window.getWindows() order
		// wins.
		for (Window win : Window.getWindows())
			if (win instanceof Stage s && s.isShowing() && s.getTitle() != null && s.getTitle().endsWith(end))
				return s;
		throw new AssertionError("no window " + end);
	}

	/** The node and every node below it in the scene graph. */
	public static List<Node> nodes(Node root) {
		List<Node> list = new ArrayList<>();
		addNodes(root, list);
		return list;
	}

	private static void addNodes(Node n, List<Node> list) {
		// Pre-order: the node comes first, then each child's subtree in child order.
		list.add(n);
		if (n instanceof Parent p)
			for (Node c : p.getChildrenUnmodifiable())
				addNodes(c, list);
	}

	/** The labelled control (Label, CheckBox, Button...) showing that text. */
	public static Node labelled(Parent root, String text) {
		for (Node n : nodes(root))
			if (n instanceof Labeled l && text.equals(l.getText()))
				return n;
		throw new AssertionError("no control " + text);
	}

	/** The first node of the type right of the label in its grid row (any sibling when the label is not in a grid). */
	public static <T> T gridNext(Parent root, String label, Class<T> type) {
		Node l = labelled(root, label);
		// Both are null for a node outside a GridPane. A null row accepts any row, and a null
		// column accepts any column.
		Integer row = GridPane.getRowIndex(l);
		Integer labelColumn = GridPane.getColumnIndex(l);
		// Only siblings are searched, and the first in child order wins, not the nearest column.
		// With the label at column 0 and spinners at columns 3 and 1, whichever spinner comes
		// first among the children is returned.
		for (Node n : l.getParent().getChildrenUnmodifiable()) {
			Integer column = GridPane.getColumnIndex(n);
			if (n != l && type.isInstance(n) && (row == null || row.equals(GridPane.getRowIndex(n)))
					&& (column == null || labelColumn == null || column > labelColumn))
				return type.cast(n);
		}
		throw new AssertionError("no " + type.getSimpleName() + " by " + label);
	}

	/** The spinner right of the label in its grid row. */
	@SuppressWarnings("unchecked")
	public static <T> Spinner<T> gridSpinner(Parent root, String label) {
		// The raw Spinner.class loses T, hence the unchecked cast.
		return gridNext(root, label, Spinner.class);
	}

	// --- map tabs ---

	/** The main window's map tabs as they are now. */
	public static List<Tab> tabs() throws Exception {
		// A copy, so later tab changes do not alter the returned list.
		return fx(() -> new ArrayList<>(program.tabPane.getTabs()));
	}

	/** Closes the tab as its close button does, closing the dialogs (the unsaved prompt) it opens. */
	public static void closeTab(Tab t) throws Exception {
		fxClosingDialogs(() -> {
			// Calling the handler does not remove the tab, so it is removed here after the handler
			// has run.
			t.getOnCloseRequest().handle(new Event(Tab.TAB_CLOSE_REQUEST_EVENT));
			return program.tabPane.getTabs().remove(t);
		});
	}

	/** Closes the dialogs, then every tab not among those open before. */
	public static void closeNewTabs(List<Tab> before) throws Exception {
		// Leftover dialogs are closed first so that none is open while the tabs close.
		closeDialogs();
		for (Tab t : tabs())
			if (!before.contains(t))
				closeTab(t);
	}
}
