/*
 * Edits the blur settings held in the current map data: a checkbox turns blur on or off, and five
 * spinners set top bleed, bottom bleed, blur start, blur end and randomness. Stored fractions are
 * shown as whole percentages. OK divides each spinner value back by 100, writes it into the blur
 * object and redraws the map, while Cancel skips that write-back.
 */
package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.widget.FocusSpinner;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

public class ConfigureBlurDialog {
	/**
	 * Source of the MapData whose blur object is read and written, and of the view that is redrawn
	 * after changes.
	 */
	private final MapUI mapUI;

	public ConfigureBlurDialog(MapUI mapUI) {
		this.mapUI = mapUI;
	}

	public void showConfigureGridDialog(final Stage parentStage) {
		Dialog<ButtonType> d = new StyledDialog<ButtonType>(true, parentStage, "Configure Blur");
		d.setHeaderText("Use the Following Controls to Configure the Blur ot tile/terrain color backgrounds:");

		GridPane grid = new GridPane();
		grid.setHgap(5);
		grid.setVgap(5);
		grid.setPadding(new Insets(5, 5, 5, 5));

		// Each control is added at the current row and row++ then moves to the next, so inserting
		// a control shifts every one below it.
		int row = 0;

		{
			CheckBox blurCheckBox = new CheckBox("Blur Tile Color Background Colors (as tile percentages)");
			Font f1 = blurCheckBox.getFont();
			blurCheckBox.setFont(Font.font(f1.getFamily(), FontWeight.BOLD, f1.getSize()));
			blurCheckBox.setSelected(mapUI.getMapData().getBlur().blur);
			// This handler writes each toggle straight into the map data, so a changed checkbox
			// stays applied even if the dialog is then cancelled.
			blurCheckBox.setOnAction((e) -> mapUI.getMapData().getBlur().blur = blurCheckBox.isSelected());
			// Placed at column 2, spanning four columns and one row, above the label and spinner
			// pairs in columns 2 and 3.
			grid.add(blurCheckBox, 2, row++, 4,1);

			grid.add(new Label("Top Bleed:"), 2, row);
			// Fractions are shown as whole percentages from 0 to 100; a stored 0.29 appears as
			// 29, because the product is rounded to the nearest whole percentage.
			Spinner<Integer> topBleedSpinner = new FocusSpinner<>(0, 100, (int)Math.round(mapUI.getMapData().getBlur().topBleed*100));
			topBleedSpinner.setEditable(true);
			topBleedSpinner.setPrefWidth(80);
			grid.add(topBleedSpinner, 3, row++);

			grid.add(new Label("Bottom Bleed:"), 2, row);
			Spinner<Integer> bottomBleedSpinner = new FocusSpinner<>(0, 100, (int)Math.round(mapUI.getMapData().getBlur().bottomBleed*100));
			bottomBleedSpinner.setEditable(true);
			bottomBleedSpinner.setPrefWidth(80);
			grid.add(bottomBleedSpinner, 3, row++);

			grid.add(new Label("Blur Start:"), 2, row);
			Spinner<Integer> blurStartSpinner = new FocusSpinner<>(0, 100, (int)Math.round(mapUI.getMapData().getBlur().blurStart*100));
			blurStartSpinner.setEditable(true);
			blurStartSpinner.setPrefWidth(80);
			grid.add(blurStartSpinner, 3, row++);

			grid.add(new Label("Blur End:"), 2, row);
			Spinner<Integer> blurEndSpinner = new FocusSpinner<>(0, 100, (int)Math.round(mapUI.getMapData().getBlur().blurEnd*100));
			blurEndSpinner.setEditable(true);
			blurEndSpinner.setPrefWidth(80);
			grid.add(blurEndSpinner, 3, row++);

			grid.add(new Label("Randomness:"), 2, row);
			Spinner<Integer> blurRandomnessSpinner = new FocusSpinner<>(0, 100, (int)Math.round(mapUI.getMapData().getBlur().randomness*100));
			blurRandomnessSpinner.setEditable(true);
			blurRandomnessSpinner.setPrefWidth(80);
			grid.add(blurRandomnessSpinner, 3, row++);

			// The note spans five columns so its longer text is not squeezed into the label
			// column.
			grid.add(new Label("Note: \nYou may want to move the 'Terrain Water' layer above 'Terrain Land'."), 2, row++, 5,1);
			d.getDialogPane().setContent(grid);
			
			d.getDialogPane().getButtonTypes().add(ButtonType.OK);
			d.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
			
			Optional<ButtonType> result = d.showAndWait();
			// Only OK applies the spinner values; Cancel, or closing with no result, leaves them
			// unchanged.
			if (result.isPresent() && result.get() == ButtonType.OK) {
				MapData mapData = mapUI.getMapData();
				
				// Re-reads the checkbox so the final state is stored along with the spinner
				// values.
				mapData.getBlur().blur = blurCheckBox.isSelected();
				// Dividing by 100.0 gives a double fraction, so 29 becomes 0.29; integer division
				// by 100 would give 0.
				mapData.getBlur().topBleed = topBleedSpinner.getValue()/100.0;
				mapData.getBlur().bottomBleed = bottomBleedSpinner.getValue()/100.0;
				mapData.getBlur().blurStart = blurStartSpinner.getValue()/100.0;
				mapData.getBlur().blurEnd = blurEndSpinner.getValue()/100.0;
				mapData.getBlur().randomness = blurRandomnessSpinner.getValue()/100.0;

				// Redraws so the new blur settings show on the map at once.
				mapUI.draw();
			}
		}
	}
}
