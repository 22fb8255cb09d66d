package com.obvibex.ographer.ui.toolbox;

import com.obvibex.ographer.io.FileSaveLoad;
import com.obvibex.ographer.map.component.TraceData;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.widget.FocusSpinner;

import java.io.File;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;

/**
 * Trace Underlay tab/toolbox: an image drawn under the map to trace over. Its file, opacity,
 * size and top left corner are kept in the current map's TraceData; each change redraws the map.
 */
public class UnderlayToolbox extends Toolbox {
	public UnderlayToolbox(Worldographer worldographer) {
		super(worldographer);
	}

	@Override
	public void setup(ToggleButton toggleButton) {
		createToolbox("Trace Underlay", "other_imgs/trace_24.png", createTraceUnderlayDrawer(), 300, 260, true);

		stage.show();
		stage.setOnCloseRequest(event -> {
			toggleButton.setSelected(false);
		});
	}

	/** The current map's trace settings; read at each change, so the controls act on the map shown. */
	protected TraceData trace() {
		return mapUI().getMapData().getTrace();
	}

	protected void redraw() {
		mapUI().draw();
	}

	/**
	 * Builds the controls from the current map's trace values. Opacity is shown in percent, width
	 * and height in tiles (TraceData keeps hundreds of tiles), the top left corner in tiles.
	 */
	public Node createTraceUnderlayDrawer() {
		TraceData trace = trace();

		GridPane grid = new GridPane();
		grid.setAlignment(Pos.TOP_LEFT);
		grid.setHgap(5);
		grid.setVgap(5);
		grid.setPadding(new Insets(5, 5, 5, 5));

		Label fileLabel = new Label(trace.getImageFileName() == null ? "No image" : new File(trace.getImageFileName()).getName());
		fileLabel.setMaxWidth(200);
		grid.add(fileLabel, 0, 0, 2, 1);

		Spinner<Integer> opacitySpinner = new FocusSpinner<>(0, 100, (int) Math.round(trace.getOpacity() * 100));
		Spinner<Double> widthSpinner = new FocusSpinner<>(0.0, 10000.0, trace.getWidth() * 100);
		Spinner<Double> heightSpinner = new FocusSpinner<>(0.0, 10000.0, trace.getHeight() * 100);
		Spinner<Double> topLeftXSpinner = new FocusSpinner<>(-10000.0, 10000.0, trace.getTopLeftX());
		Spinner<Double> topLeftYSpinner = new FocusSpinner<>(-10000.0, 10000.0, trace.getTopLeftY());

		Button fileButton = new Button("Select/Change Image File");
		fileButton.setOnAction(event -> {
			File d = FileSaveLoad.getLastUsedDir();
			FileChooser fc = new FileChooser();
			fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Images (*.png, *.jpg, *.gif)", "*.png", "*.jpg", "*.jpeg", "*.gif"));
			if (d != null) {
				fc.setInitialDirectory(d);
			}
			fc.setTitle("Select Underlay Image");
			File f = fc.showOpenDialog(worldographer.getPrimaryStage());
			if (f != null) {
				FileSaveLoad.updateLastUsedDir(f.getParentFile());
				trace().setImageFileName(f.getAbsolutePath());
				fileLabel.setText(f.getName());
				// A size of zero would hide the image, so it starts out covering the map's tiles.
				Terrain[][] t = mapUI().getMapData().getTerrain(mapUI().getViewLevel());
				if (trace().getWidth() == 0 && t != null) {
					widthSpinner.getValueFactory().setValue((double) t.length);
				}
				if (trace().getHeight() == 0 && t != null && t.length > 0) {
					heightSpinner.getValueFactory().setValue((double) t[0].length);
				}
				redraw();
			}
		});
		grid.add(fileButton, 0, 1);

		Button removeButton = new Button("Remove");
		removeButton.setTooltip(new Tooltip("Remove the underlay image from the map."));
		removeButton.setOnAction(event -> {
			trace().setImageFileName(null);
			fileLabel.setText("No image");
			redraw();
		});
		grid.add(removeButton, 1, 1);

		grid.add(new Label("Opacity (%)"), 0, 2);
		opacitySpinner.setMaxWidth(90);
		opacitySpinner.valueProperty().addListener((obs, oldValue, newValue) -> {
			trace().setOpacity(newValue / 100.0);
			redraw();
		});
		grid.add(opacitySpinner, 1, 2);

		grid.add(new Label("Width (tiles)"), 0, 3);
		widthSpinner.setMaxWidth(90);
		widthSpinner.valueProperty().addListener((obs, oldValue, newValue) -> {
			trace().setWidth(newValue / 100.0);
			redraw();
		});
		grid.add(widthSpinner, 1, 3);

		grid.add(new Label("Height (tiles)"), 0, 4);
		heightSpinner.setMaxWidth(90);
		heightSpinner.valueProperty().addListener((obs, oldValue, newValue) -> {
			trace().setHeight(newValue / 100.0);
			redraw();
		});
		grid.add(heightSpinner, 1, 4);

		grid.add(new Label("Top Left X (tiles)"), 0, 5);
		topLeftXSpinner.setMaxWidth(90);
		topLeftXSpinner.valueProperty().addListener((obs, oldValue, newValue) -> {
			trace().setTopLeftX(newValue);
			redraw();
		});
		grid.add(topLeftXSpinner, 1, 5);

		grid.add(new Label("Top Left Y (tiles)"), 0, 6);
		topLeftYSpinner.setMaxWidth(90);
		topLeftYSpinner.valueProperty().addListener((obs, oldValue, newValue) -> {
			trace().setTopLeftY(newValue);
			redraw();
		});
		grid.add(topLeftYSpinner, 1, 6);

		return grid;
	}
}
