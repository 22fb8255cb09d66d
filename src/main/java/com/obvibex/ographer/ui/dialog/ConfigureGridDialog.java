/*
 * Builds a grid-settings form prefilled from the map's current grid and view data, waits for the
 * user, and only when OK is pressed copies every control back and redraws the map. Five thickness
 * and colour pairs line up with indexes 0 to 4 of the grid's width and colour arrays. Indexes 0 to
 * 3 are the current level and up to three levels higher, and index 4 is the square grid. Six
 * spinners carry the world, continent and kingdom grid offsets held by the view. The square-grid
 * mode, hex orientation and tile-matching choices are packed into encoded grid values, so reading
 * and writing must use the same scheme.
 */
package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.widget.FocusSpinner;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

public class ConfigureGridDialog {

	/**
	 * Source of the map data that the form is prefilled from and written back to, and the target
	 * of the redraw after OK.
	 */
	private final MapUI mapUI;

	public ConfigureGridDialog(final MapUI mapUI) {
		this.mapUI = mapUI;
	}

	/**
	 * Builds the whole form, blocks in showAndWait until the dialog closes, then applies the
	 * values only if the OK instance was chosen, so Cancel or closing the window changes nothing.
	 */
	public void showConfigureGridDialog(final Stage parentStage) {

		// Set up dialog:
		final Dialog<ButtonType> d = new StyledDialog<ButtonType>(true,
				parentStage, "Configure Grid");
		d.setHeaderText("Use the Following Controls to Configure the Grid/Borders:");

		// Set up dialog fields:
		final GridPane grid = new GridPane();
		grid.setHgap(5);
		grid.setVgap(5);
		grid.setPadding(new Insets(5, 5, 5, 5));

		final Label clgrid = new Label("Current Level's Tile Grid");
		final Font f1 = clgrid.getFont();
		clgrid.setFont(Font.font(f1.getFamily(), FontWeight.BOLD, f1.getSize()));
		grid.add(clgrid, 0, 0, 2, 1);
		grid.add(new Label("Thickness:"), 0, 1);
		// Each level's thickness spinner starts from the matching entry of the grid's width array,
		// here index 0.
		final Spinner<Double> thicknessSpinner0 = new FocusSpinner<>(
				0.0, 10.0, mapUI.getMapData().getGrid().getWidth()[0]);
		thicknessSpinner0.setEditable(true);
		grid.add(thicknessSpinner0, 1, 1);
		grid.add(new Label("Color:"), 0, 2);
		final ColorPicker colorCP0 = new ColorPicker(mapUI.getMapData().getGrid().getColor()[0]);

		grid.add(colorCP0, 1, 2);

		final Label olhgrid = new Label("One Level Higher's Grid (if displayed)");
		// Takes the first heading's font, which is already bold by now, so this heading gets the
		// same bold family and size.
		final Font f2 = clgrid.getFont();
		olhgrid.setFont(Font.font(f2.getFamily(), FontWeight.BOLD, f2.getSize()));
		grid.add(olhgrid, 0, 3, 2, 1);
		grid.add(new Label("Thickness:"), 0, 4);
		final Spinner<Double> thicknessSpinner1 = new FocusSpinner<>(
				0.0, 10.0, mapUI.getMapData().getGrid().getWidth()[1]);
		thicknessSpinner1.setEditable(true);
		grid.add(thicknessSpinner1, 1, 4);
		grid.add(new Label("Color:"), 0, 5);
		final ColorPicker colorCP1 = new ColorPicker(mapUI.getMapData().getGrid().getColor()[1]);
		grid.add(colorCP1, 1, 5);

		final Label tlhgrid = new Label("Two Levels Higher's Grid (if displayed)");
		final Font f3 = clgrid.getFont();
		tlhgrid.setFont(Font.font(f3.getFamily(), FontWeight.BOLD, f3.getSize()));
		grid.add(tlhgrid, 0, 6, 2, 1);
		grid.add(new Label("Thickness:"), 0, 7);
		final Spinner<Double> thicknessSpinner2 = new FocusSpinner<>(
				0.0, 10.0, mapUI.getMapData().getGrid().getWidth()[2]);
		thicknessSpinner2.setEditable(true);
		grid.add(thicknessSpinner2, 1, 7);
		grid.add(new Label("Color:"), 0, 8);
		final ColorPicker colorCP2 = new ColorPicker(mapUI.getMapData().getGrid().getColor()[2]);
		grid.add(colorCP2, 1, 8);

		final Label thlhgrid = new Label("Three Levels Higher's Grid (if displayed)");
		final Font f4 = clgrid.getFont();
		thlhgrid.setFont(Font.font(f4.getFamily(), FontWeight.BOLD, f4.getSize()));
		grid.add(thlhgrid, 0, 9, 2, 1);
		grid.add(new Label("Thickness:"), 0, 10);
		final Spinner<Double> thicknessSpinner3 = new FocusSpinner<>(
				0.0, 10.0, mapUI.getMapData().getGrid().getWidth()[3]);
		thicknessSpinner3.setEditable(true);
		grid.add(thicknessSpinner3, 1, 10);
		grid.add(new Label("Color:"), 0, 11);
		final ColorPicker colorCP3 = new ColorPicker(mapUI.getMapData().getGrid().getColor()[3]);
		grid.add(colorCP3, 1, 11);

		
		// Starts at row 14, leaving rows 12 and 13 unused, so the offset section sits below the
		// level grids with a gap.
		final Label grid4l = new Label("Offset World Grid on Continent Level");
		final Font f4b = grid4l.getFont();
		grid4l.setFont(Font.font(f4b.getFamily(), FontWeight.BOLD, f4b.getSize()));
		grid.add(grid4l, 0, 14, 2, 1);

		grid.add(new Label("#Tiles Horizontal:"), 0, 15);
		// Offsets are counted in tiles and may be negative, so the spinner gets -1000 and 1000
		// around the stored view value.
		final Spinner<Double> wchorizspinner = new FocusSpinner<>(
				-1000.0, 1000.0, mapUI.getMapData().getView().getGridOffsetWorldContinentX());
		wchorizspinner.setEditable(true);
		grid.add(wchorizspinner, 1, 15);

		grid.add(new Label("#Tiles Vertical:"), 0, 16);
		final Spinner<Double> wcvertspinner = new FocusSpinner<>(
				-1000.0, 1000.0, mapUI.getMapData().getView().getGridOffsetWorldContinentY());
		wcvertspinner.setEditable(true);
		grid.add(wcvertspinner, 1, 16);

		final Label grid5l = new Label("Offset World Grid on Kingdom Level");
		final Font f5 = grid5l.getFont();
		grid5l.setFont(Font.font(f5.getFamily(), FontWeight.BOLD, f5.getSize()));
		grid.add(grid5l, 0, 17, 2, 1);

		grid.add(new Label("#Tiles Horizontal:"), 0, 18);
		final Spinner<Double> wkhorizspinner = new FocusSpinner<>(
				-1000.0, 1000.0, mapUI.getMapData().getView().getGridOffsetWorldKingdomX());
		wkhorizspinner.setEditable(true);
		grid.add(wkhorizspinner, 1, 18);

		grid.add(new Label("#Tiles Vertical:"), 0, 19);
		final Spinner<Double> wkvertspinner = new FocusSpinner<>(
				-1000.0, 1000.0, mapUI.getMapData().getView().getGridOffsetWorldKingdomY());
		wkvertspinner.setEditable(true);
		grid.add(wkvertspinner, 1, 19);

		final Label grid6l = new Label("Offset Continent Grid on Kingdom Level");
		final Font f6 = grid6l.getFont();
		grid6l.setFont(Font.font(f6.getFamily(), FontWeight.BOLD, f6.getSize()));
		grid.add(grid6l, 0, 20, 2, 1);

		grid.add(new Label("#Tiles Horizontal:"), 0, 21);
		final Spinner<Double> ckhorizspinner = new FocusSpinner<>(
				-1000.0, 1000.0, mapUI.getMapData().getView().getGridOffsetContinentKingdomX());
		ckhorizspinner.setEditable(true);
		grid.add(ckhorizspinner, 1, 21);

		grid.add(new Label("#Tiles Vertical:"), 0, 22);
		final Spinner<Double> ckvertspinner = new FocusSpinner<>(
				-1000.0, 1000.0, mapUI.getMapData().getView().getGridOffsetContinentKingdomY());
		ckvertspinner.setEditable(true);
		grid.add(ckvertspinner, 1, 22);

		final Label squaregrid = new Label("Square/Rectangular Grid");
		final Font f = squaregrid.getFont();
		squaregrid.setFont(Font.font(f.getFamily(), FontWeight.BOLD, f.getSize()));
		// Placed from column 2 onward, so the square-grid section forms a second column group to
		// the right of the level grids.
		grid.add(squaregrid, 2, 0, 2, 1);
		grid.add(new Label("Use Square Grid:"), 2, 1);

		HBox rbbox1 = new HBox();
		ToggleGroup tg1 = new ToggleGroup();
		RadioButton squaregridnorb = new RadioButton("No ");
		// The stored square value packs two choices: 0, 1 or 2 for No, Instead or In Addition,
		// plus 8 when hex rows line up. For example, 9 selects Instead together with Rows Line Up.
		// Only the values 0, 1, 2, 8, 9 and 10 select one of these three buttons.
		squaregridnorb.setSelected(mapUI.getMapData().getGrid().getSquare() == 0 || mapUI.getMapData().getGrid().getSquare() == 8);
		tg1.getToggles().add(squaregridnorb);
		rbbox1.getChildren().add(squaregridnorb);
		RadioButton squaregridinsteadrb = new RadioButton("Instead ");
		squaregridinsteadrb.setSelected(mapUI.getMapData().getGrid().getSquare() == 1 || mapUI.getMapData().getGrid().getSquare() == 9);
		tg1.getToggles().add(squaregridinsteadrb);
		rbbox1.getChildren().add(squaregridinsteadrb);
		RadioButton squaregridadditionrb = new RadioButton("In Addition");
		squaregridadditionrb.setSelected(mapUI.getMapData().getGrid().getSquare() == 2 || mapUI.getMapData().getGrid().getSquare() == 10);
		tg1.getToggles().add(squaregridadditionrb);
		rbbox1.getChildren().add(squaregridadditionrb);
		grid.add(rbbox1, 3, 1, 4, 1);

		grid.add(new Label("Hex Orienation (for Battlemats):"), 2, 2, 2, 1);
		ToggleGroup tg0 = new ToggleGroup();
		RadioButton hexcols = new RadioButton("Columns");
		tg0.getToggles().add(hexcols);
		// Values below 8 carry no row flag, so they mean hex columns. For example, 2 gives Columns
		// and 10 gives Rows Line Up.
		hexcols.setSelected(mapUI.getMapData().getGrid().getSquare() < 8);
		grid.add(hexcols, 4, 2);
		RadioButton hexrows = new RadioButton("Rows Line Up");
		tg0.getToggles().add(hexrows);
		hexrows.setSelected(mapUI.getMapData().getGrid().getSquare() >= 8);
		grid.add(hexrows, 5, 2, 2, 1);

		grid.add(new Label("Match Tile Dimensions:"), 2, 3);
		HBox rbbox2 = new HBox();
		ToggleGroup tg = new ToggleGroup();
		RadioButton dontmatchrb = new RadioButton("No ");
		tg.getToggles().add(dontmatchrb);
		// A positive stored width means explicit square dimensions. Zero or a negative width means
		// the grid follows the tile dimensions, and on OK that case is saved as -1.
		dontmatchrb.setSelected(mapUI.getMapData().getGrid().getSquareWidth() > 0);
		rbbox2.getChildren().add(dontmatchrb);
		RadioButton matchdimsrb = new RadioButton("Yes");
		tg.getToggles().add(matchdimsrb);
		matchdimsrb.setSelected(mapUI.getMapData().getGrid().getSquareWidth() <= 0);
		rbbox2.getChildren().add(matchdimsrb);
		grid.add(rbbox2, 3, 3, 4, 1);

		grid.add(new Label("  If No:"), 2, 4);
		grid.add(new Label("Width:"), 3, 4);
		// A negative stored size means "match tile dimensions"; show a default instead
		double valw = mapUI.getMapData().getGrid().getSquareWidth();
		if(valw < 0) valw = 40;
		final Spinner<Double> wspinner = new FocusSpinner<>(
				1.0, 1000.0, valw);
		wspinner.setMaxWidth(60);
		wspinner.setEditable(true);
		grid.add(wspinner, 4, 4);

		grid.add(new Label(" Height:"), 5, 4);
		double valh = mapUI.getMapData().getGrid().getSquareHeight();
		if(valh < 0) valh = 40;
		final Spinner<Double> hspinner = new FocusSpinner<>(
				1.0, 1000.0, valh);
		hspinner.setMaxWidth(60);
		hspinner.setEditable(true);
		grid.add(hspinner, 6, 4);

		grid.add(new Label("Offset X:"), 3, 5);
		// The square grid's own X and Y offsets accept negative values, just like the world and
		// continent offsets.
		final Spinner<Double> xspinner = new FocusSpinner<>(
				-1000.0, 1000.0, mapUI.getMapData().getGrid().getOffsetX());
		xspinner.setMaxWidth(60);
		xspinner.setEditable(true);
		grid.add(xspinner, 4, 5);

		grid.add(new Label(" Offset Y:"), 5, 5);
		final Spinner<Double> yspinner = new FocusSpinner<>(
				-1000.0, 1000.0, mapUI.getMapData().getGrid().getOffsetY());
		yspinner.setMaxWidth(60);
		yspinner.setEditable(true);
		grid.add(yspinner, 6, 5);

		grid.add(new Label("Thickness:"), 2, 6);
		final Spinner<Double> thicknessSpinnerSq = new FocusSpinner<>(
				0.0, 10.0, mapUI.getMapData().getGrid().getWidth()[4]);
		thicknessSpinnerSq.setEditable(true);
		grid.add(thicknessSpinnerSq, 3, 6, 4, 1);
		grid.add(new Label("Color:"), 2, 7);
		final ColorPicker colorCPSq = new ColorPicker(mapUI.getMapData().getGrid().getColor()[4]);
		grid.add(colorCPSq, 3, 7, 4, 1);

		d.getDialogPane().setContent(grid);
		// The wide minimum keeps both column groups visible side by side.
		d.getDialogPane().setMinWidth(800);

		// These button types are plain labels with no button data. The result check therefore
		// compares against this exact instance, and any other outcome counts as a cancel.
		final ButtonType yes = new ButtonType("OK");
		final ButtonType cancel = new ButtonType("Cancel");

		d.getDialogPane().getButtonTypes().addAll(yes, cancel);

		final Optional<ButtonType> result = d.showAndWait();
		if (result.isPresent() && result.get() == yes) {
			final MapData mapData = mapUI.getMapData();
			// Each colour and thickness is written back into the same array index it was read
			// from. Index 4 belongs to the square grid, not to a level.
			mapData.getGrid().getColor()[0] = colorCP0.getValue();
			mapData.getGrid().getWidth()[0] = thicknessSpinner0.getValue();
			
			mapData.getGrid().getColor()[1] = colorCP1.getValue();
			mapData.getGrid().getWidth()[1] = thicknessSpinner1.getValue();
			
			mapData.getGrid().getColor()[2] = colorCP2.getValue();
			mapData.getGrid().getWidth()[2] = thicknessSpinner2.getValue();
			
			mapData.getGrid().getColor()[3] = colorCP3.getValue();
			mapData.getGrid().getWidth()[3] = thicknessSpinner3.getValue();
			
			mapData.getGrid().getColor()[4] = colorCPSq.getValue();
			mapData.getGrid().getWidth()[4] = thicknessSpinnerSq.getValue();
			
			// The view offsets are written as raw spinner values with no rounding.
			mapData.getView().setGridOffsetContinentKingdomX(ckhorizspinner.getValue());
			mapData.getView().setGridOffsetContinentKingdomY(ckvertspinner.getValue());
			mapData.getView().setGridOffsetWorldContinentX(wchorizspinner.getValue());
			mapData.getView().setGridOffsetWorldContinentY(wcvertspinner.getValue());
			mapData.getView().setGridOffsetWorldKingdomX(wkhorizspinner.getValue());
			mapData.getView().setGridOffsetWorldKingdomY(wkvertspinner.getValue());
			// This rebuilds the packed square value read earlier. If No is selected the base is 0,
			// if Instead it is 1, and in every other case, including when no button was selected,
			// it is 2. Hex rows then add 8, so In Addition with rows gives 10.
			int gs = squaregridnorb.isSelected() ? 0 : squaregridinsteadrb
					.isSelected() ? 1 : 2;
			if (hexrows.isSelected())
				gs += 8;
			mapData.getGrid().setSquare(gs);

			// Only the No option stores the spinner sizes. Otherwise both sizes become -1, which
			// the next opening shows as Yes with the default of 40 in both spinners.
			if (dontmatchrb.isSelected()) {
				mapData.getGrid().setSquareHeight(hspinner.getValue());
				mapData.getGrid().setSquareWidth(wspinner.getValue());
			} else {
				mapData.getGrid().setSquareHeight(-1.0);
				mapData.getGrid().setSquareWidth(-1.0);
			}

			mapData.getGrid().setOffsetX(xspinner.getValue());
			mapData.getGrid().setOffsetY(yspinner.getValue());
			
			// Redraws the map once, after all the values are stored, so the new grid takes effect
			// right away.
			mapUI.draw();
		}
	}
}
