/*
 * Tests that FocusSpinner commits typed text when it loses focus and keeps its old value when the
 * text is not a number. Each test shows the spinner in a Stage beside a TextField so that focus
 * can move away from it on the FX thread. The first test passes its results back through a
 * CompletableFuture. The second runs through FxTestSupport.fx and swaps the FX thread's uncaught
 * exception handler so that anything thrown is collected.
 */
package com.obvibex.ographer.ui.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvibex.ographer.FxTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FocusSpinnerTest {

	@BeforeAll
	static void startFx() {
		FxTestSupport.startToolkit();
	}

	/** Typed text becomes the value (and listeners fire) when focus moves away; bad text reverts. */
	@Test
	void commitsTypedTextOnFocusLoss() throws Exception {
		CompletableFuture<Object[]> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				FocusSpinner<Double> spinner = new FocusSpinner<>(0.0, 100.0, 5.0);
				// seen[0] is the last value the listener received, starting at -1 so a missing
				// event shows; seen[1] and seen[2] are the values read after each focus loss.
				double[] seen = {-1, 0, 0};
				spinner.valueProperty().addListener((o, a, b) -> seen[0] = b);
				TextField other = new TextField();
				Stage stage = new Stage();
				stage.setScene(new Scene(new VBox(spinner, other)));
				stage.show();

				spinner.requestFocus();
				spinner.getEditor().setText("42.5");
				// Moving focus away commits "42.5", which lies inside 0 to 100, so the value and
				// the listener both become 42.5.
				other.requestFocus();
				seen[1] = spinner.getValue();

				spinner.requestFocus();
				// This non-numeric text must leave the value at 42.5 and restore the editor text
				// to "42.5".
				spinner.getEditor().setText("abc");
				other.requestFocus();
				seen[2] = spinner.getValue();
				stage.close();
				result.complete(new Object[] {seen, spinner.getEditor().getText()});
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		Object[] out = result.get(10, TimeUnit.SECONDS);
		double[] seen = (double[]) out[0];
		assertEquals(42.5, seen[0]);
		assertEquals(42.5, seen[1]);
		assertEquals(42.5, seen[2]);
		assertEquals("42.5", out[1]);
	}

	/** Text that is not a number, committed with Enter or by leaving the box, keeps the old value and throws nothing. */
	@Test
	void badTextKeepsTheValueWithoutException() throws Exception {
		List<Throwable> thrown = new ArrayList<>();
		String[] out = FxTestSupport.fx(() -> {
			Thread fxThread = Thread.currentThread();
			Thread.UncaughtExceptionHandler handler = fxThread.getUncaughtExceptionHandler();
			// Collects any exception reaching the handler; the original handler is restored in the
			// finally block.
			fxThread.setUncaughtExceptionHandler((t, e) -> thrown.add(e));
			FocusSpinner<Double> spinner = new FocusSpinner<>(0.0, 360.0, 30.0);
			TextField other = new TextField();
			Stage stage = new Stage();
			try {
				stage.setScene(new Scene(new VBox(spinner, other)));
				stage.show();
				spinner.requestFocus();
				spinner.getEditor().setText("abc");
				try {
					// A RuntimeException thrown directly by the Enter handler is also recorded, so
					// the test fails at the assertion instead of aborting.
					spinner.getEditor().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
				} catch (RuntimeException e) {
					thrown.add(e);
				}
				String afterEnter = spinner.getEditor().getText() + " " + spinner.getValue();
				spinner.getEditor().setText("abc");
				other.requestFocus();
				return new String[] { afterEnter, spinner.getEditor().getText() + " " + spinner.getValue() };
			} finally {
				stage.close();
				fxThread.setUncaughtExceptionHandler(handler);
			}
		});
		assertEquals(List.of(), thrown);
		// "30 30.0" is the starting value 30.0, shown in the editor as "30", so the bad text was
		// dropped.
		assertEquals("30 30.0", out[0]);
		assertEquals("30 30.0", out[1]);
	}
}
