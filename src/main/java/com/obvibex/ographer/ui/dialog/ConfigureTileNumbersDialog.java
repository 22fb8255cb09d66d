/*
 * Builds a tile-numbering form from the map's numbering settings: font name, colour, style and
 * size, label position, column/row order, the first column and row, a separator and zero-padding.
 * It waits for the user in a modal dialog. Only when OK is chosen does it copy every control back
 * into the numbering data and redraw the map. The style, position, order and padding choices come
 * from fixed lists of enum constants in a set order.
 */
package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.component.NumberingData.FontStyle;
import com.obvibex.ographer.map.component.NumberingData.NumberPosition;
import com.obvibex.ographer.map.component.NumberingData.OrderNumbers;
import com.obvibex.ographer.map.component.NumberingData.PrePadNums;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.widget.FocusSpinner;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class ConfigureTileNumbersDialog {

	/**
	 * The map UI is passed on each call rather than held in a field, so one instance can serve any
	 * map.
	 */
	public void showConfigureTileNumbersDialog(final Stage parentStage, final MapUI mapUI) {
		final Dialog<ButtonType> d = new StyledDialog<ButtonType>(true,
				parentStage, "Configure Tile Numbers");

		d.setHeaderText("Use the Following Controls to Configure Tile Numbers:");

		final GridPane grid = new GridPane();
		grid.setHgap(5);
		grid.setVgap(5);
		grid.setPadding(new Insets(5, 5, 5, 5));

		// Set up dialog fields:

		Label l = new Label("Font Settings:");
		grid.add(l, 0, 0, 6, 1);
		grid.add(new Label("Font:"), 0, 1);
		// The font choices are every family the platform reports, and the stored font name is
		// preselected from that list.
		ObservableList<String> options = FXCollections
				.observableArrayList(Font.getFamilies());
		final ComboBox<String> fontCombo = new ComboBox<String>(options);
		fontCombo.getSelectionModel().select(
				mapUI.getMapData().getNumbering().getFontName());
		grid.add(fontCombo, 1, 1);
		grid.add(new Label("Color:"), 0, 2);
		final ColorPicker fontCP = new ColorPicker(mapUI.getMapData().getNumbering()
				.getFontColor());
		grid.add(fontCP, 1, 2);

		grid.add(new Label("Style:"), 0, 3);
		// Only these three styles are offered, in this order, and the stored style is then
		// selected from them.
		List<FontStyle> stylelist = new ArrayList<FontStyle>();
		stylelist.add(FontStyle.PLAIN);
		stylelist.add(FontStyle.BOLD);
		stylelist.add(FontStyle.ITALIC);
		final ComboBox<FontStyle> fontStyleCombo = new ComboBox<FontStyle>(
				FXCollections.observableArrayList(stylelist));
		fontStyleCombo.getSelectionModel().select(
				mapUI.getMapData().getNumbering().getFontStyle());
		grid.add(fontStyleCombo, 1, 3);

		grid.add(new Label("Size:"), 0, 4);
		// The font size is an integer spinner prefilled with the stored size and passed the values
		// 1 and 50.
		final Spinner<Integer> fontSizeSpinner = new FocusSpinner<Integer>(
				1, 50, mapUI.getMapData().getNumbering().getFontSize());
		fontSizeSpinner.setEditable(true);
		grid.add(fontSizeSpinner, 1, 4);

		l = new Label("Position Settings:");
		grid.add(l, 0, 5, 6, 1);
		grid.add(new Label("Numbers on:"), 0, 6);
		List<NumberPosition> numsonlist = new ArrayList<NumberPosition>();
		numsonlist.add(NumberPosition.TOP);
		numsonlist.add(NumberPosition.MIDDLE);
		numsonlist.add(NumberPosition.BOTTOM);
		final ComboBox<NumberPosition> numsOnCombo = new ComboBox<NumberPosition>(
				FXCollections.observableArrayList(numsonlist));
		numsOnCombo.getSelectionModel().select(
				mapUI.getMapData().getNumbering().getPosition());
		grid.add(numsOnCombo, 1, 6);

		grid.add(new Label("Order Numbers:"), 0, 7);
		List<OrderNumbers> ordernumslist = new ArrayList<OrderNumbers>();
		ordernumslist.add(OrderNumbers.COL_ROW);
		ordernumslist.add(OrderNumbers.ROW_COL);
		final ComboBox<OrderNumbers> orderNumsCombo = new ComboBox<OrderNumbers>(
				FXCollections.observableArrayList(ordernumslist));
		orderNumsCombo.getSelectionModel().select(
				mapUI.getMapData().getNumbering().getOrder());
		grid.add(orderNumsCombo, 1, 7);

		l = new Label("Sequence Settings:");
		grid.add(l, 0, 9, 6, 1);
		grid.add(new Label("1st Column:"), 0, 10);
		// The first column and first row may be negative or zero, because the spinners are passed
		// -10000 and 10000.
		final Spinner<Integer> firstColSpinner = new FocusSpinner<Integer>(-10000, 10000, mapUI
				.getMapData().getNumbering().getFirstColumn());
		firstColSpinner.setEditable(true);
		grid.add(firstColSpinner, 1, 10);
		grid.add(new Label("Separator:"), 0, 11);
		// The separator is free text and is saved exactly as typed, including an empty string.
		final TextField rowcolseparator = new TextField(mapUI
				.getMapData().getNumbering().getSeparator());
		grid.add(rowcolseparator, 1, 11);
		grid.add(new Label("1st Row:"), 0, 12);
		final Spinner<Integer> firstRowSpinner = new FocusSpinner<Integer>(-10000, 10000, mapUI
				.getMapData().getNumbering().getFirstRow());
		firstRowSpinner.setEditable(true);
		grid.add(firstRowSpinner, 1, 12);
		grid.add(new Label("Pre-Pad #'s:"), 0, 13);
		// The NO choice is listed last, after the three zero-padding widths.
		List<PrePadNums> prepadlist = new ArrayList<PrePadNums>();
		prepadlist.add(PrePadNums.ZERO);
		prepadlist.add(PrePadNums.DOUBLE_ZERO);
		prepadlist.add(PrePadNums.TRIPLE_ZERO);
		prepadlist.add(PrePadNums.NO);
		final ComboBox<PrePadNums> prePadCombo = new ComboBox<PrePadNums>(
				FXCollections.observableArrayList(prepadlist));
		prePadCombo.getSelectionModel().select(
				mapUI.getMapData().getNumbering().getPrePadNums());
		grid.add(prePadCombo, 1, 13);

		d.getDialogPane().setContent(grid);

		final ButtonType yes = new ButtonType("OK");
		final ButtonType cancel = new ButtonType("Cancel");

		d.getDialogPane().getButtonTypes().addAll(yes, cancel);

		// The dialog blocks until it closes. Only the OK instance commits, so Cancel or closing
		// the window leaves the numbering untouched.
		final Optional<ButtonType> result = d.showAndWait();
		if (result.isPresent() && result.get() == yes) {
			final MapData mapData = mapUI.getMapData();
			// The font name comes from the selected item, which is null when nothing was selected.
			mapData.getNumbering().setFontName(fontCombo.getSelectionModel().getSelectedItem());
			mapData.getNumbering().setFontColor(fontCP.getValue());

			// The integer is read once and passed to setFontSize.
			Integer size = fontSizeSpinner.getValue();
			mapData.getNumbering().setFontSize(size);
			mapData.getNumbering().setFontStyle(fontStyleCombo.getSelectionModel().getSelectedItem());
			mapData.getNumbering().setFirstColumn(firstColSpinner.getValue());
			mapData.getNumbering().setFirstRow(firstRowSpinner.getValue());
			// These combos are not editable, so their value follows the selection shown to the
			// user.
			mapData.getNumbering().setOrder(orderNumsCombo.getValue());
			mapData.getNumbering().setPosition(numsOnCombo.getValue());
			mapData.getNumbering().setPrePadNums(prePadCombo.getValue());
			mapData.getNumbering().setSeparator(rowcolseparator.getText());
			// The map is redrawn only after every numbering field has been updated.
			mapUI.draw();
		}
	}
}
