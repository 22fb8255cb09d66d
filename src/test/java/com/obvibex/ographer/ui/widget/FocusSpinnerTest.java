package com.obvibex.ographer.ui.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvibex.ographer.FxTestSupport;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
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
				double[] seen = {-1, 0, 0};
				spinner.valueProperty().addListener((o, a, b) -> seen[0] = b);
				TextField other = new TextField();
				Stage stage = new Stage();
				stage.setScene(new Scene(new VBox(spinner, other)));
				stage.show();

				spinner.requestFocus();
				spinner.getEditor().setText("42.5");
				other.requestFocus();
				seen[1] = spinner.getValue();

				spinner.requestFocus();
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
}
