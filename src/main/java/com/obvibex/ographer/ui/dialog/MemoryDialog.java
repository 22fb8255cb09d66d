package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.ui.widget.StyledDialog;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class MemoryDialog {

	/**
	 * Shows the heap in use, allocated and allowed, in MiB, as read when the dialog opens. The bar
	 * is the used share of the maximum heap.
	 */
	public void show(Stage parentStage) {
		Runtime rt = Runtime.getRuntime();
		// Used heap is allocated minus free. For example, 256 MiB total with 96 MiB free gives 160
		// MiB.
		long used = rt.totalMemory() - rt.freeMemory();

		Dialog<ButtonType> d = new StyledDialog<>(true, parentStage, "Memory Usage");
		d.setHeaderText("Memory Usage");
		// The bar shows used heap over max heap, so 160 of 1024 MiB shows 0.16.
		ProgressBar memBar = new ProgressBar((double) used / rt.maxMemory());
		memBar.setMaxWidth(Double.MAX_VALUE);
		// Integer division rounds down, so 1.9 MiB shows as 1 MB.
		Label memLabel = new Label("Used: " + used / 1024 / 1024 + " MB\n"
				+ "Total: " + rt.totalMemory() / 1024 / 1024 + " MB\n"
				+ "Max: " + rt.maxMemory() / 1024 / 1024 + " MB");
		VBox vbox = new VBox(5, memBar, memLabel);
		vbox.setPadding(new Insets(5));
		d.getDialogPane().setContent(vbox);
		d.getDialogPane().getButtonTypes().add(ButtonType.OK);
		d.showAndWait();
	}
}
