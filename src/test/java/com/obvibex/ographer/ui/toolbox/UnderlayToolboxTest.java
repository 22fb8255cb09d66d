/*
 * Tests that the trace underlay drawer shows TraceData values in percent and writes edits back in
 * TraceData's own units. The toolbox is built with a null argument, and trace() and redraw() are
 * overridden so it reads and writes a standalone TraceData and counts redraws. The FX thread
 * builds the drawer and sets five spinners, while the test thread waits on futures before checking
 * the results.
 */
package com.obvibex.ographer.ui.toolbox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvibex.ographer.FxTestSupport;
import com.obvibex.ographer.map.component.TraceData;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UnderlayToolboxTest {

	@BeforeAll
	static void startFx() {
		FxTestSupport.startToolkit();
	}

	/** The drawer's spinners (percent, tiles) are stored in TraceData's units and each change redraws. */
	@Test
	@SuppressWarnings("unchecked")
	void spinnersStoreTraceValuesInTraceDataUnits() throws Exception {
		TraceData trace = new TraceData();
		// A width of 0.5 should appear as 50 in the width spinner, which the check of shownWidth
		// relies on.
		trace.setWidth(0.5);
		int[] redraws = {0};
		UnderlayToolbox toolbox = new UnderlayToolbox(null) {
			@Override
			protected TraceData trace() {
				return trace;
			}

			@Override
			protected void redraw() {
				redraws[0]++;
			}
		};
		CompletableFuture<Double> shownWidth = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				GridPane grid = (GridPane) toolbox.createTraceUnderlayDrawer();
				// Spinners in grid order: opacity, width, height, top-left x, top-left y, as the
				// assertions below show.
				List<Node> spinners = grid.getChildren().stream().filter(n -> n instanceof Spinner).toList();
				// Read before any edit, so it holds the width as first displayed.
				shownWidth.complete(((Spinner<Double>) spinners.get(1)).getValue());
				((Spinner<Integer>) spinners.get(0)).getValueFactory().setValue(40);
				((Spinner<Double>) spinners.get(1)).getValueFactory().setValue(120.0);
				((Spinner<Double>) spinners.get(2)).getValueFactory().setValue(80.0);
				((Spinner<Double>) spinners.get(3)).getValueFactory().setValue(3.0);
				((Spinner<Double>) spinners.get(4)).getValueFactory().setValue(-2.0);
			} catch (Throwable t) {
				shownWidth.completeExceptionally(t);
			}
		});
		assertEquals(50.0, shownWidth.get(10, TimeUnit.SECONDS));
		// Platform.runLater runs tasks in order, so once this empty task completes, the five
		// setValue calls queued before it have finished.
		CompletableFuture<Void> done = new CompletableFuture<>();
		Platform.runLater(() -> done.complete(null));
		done.get(10, TimeUnit.SECONDS);
		// 40 percent is stored as 0.4, 120 as 1.2 and 80 as 0.8, while the tile offsets 3 and -2
		// are stored unchanged.
		assertEquals(0.4, trace.getOpacity(), 1e-9);
		assertEquals(1.2, trace.getWidth(), 1e-9);
		assertEquals(0.8, trace.getHeight(), 1e-9);
		assertEquals(3.0, trace.getTopLeftX(), 1e-9);
		assertEquals(-2.0, trace.getTopLeftY(), 1e-9);
		// Each of the five spinner changes triggers exactly one redraw.
		assertEquals(5, redraws[0]);
	}
}
