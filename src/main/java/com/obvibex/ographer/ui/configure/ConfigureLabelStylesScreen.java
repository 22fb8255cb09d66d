/*
 * Builds a dialog that shows one row of editing widgets for each label style in the current map
 * and writes the edits back when Apply runs. createGrid puts a fixed header grid above a scrolling
 * row grid. It calls createTextRow once for each stored style, and again with a generated
 * "temptext###" key each time Add Row is clicked. createTextRow registers each row's widgets in
 * the per-column maps under that row's key, so applyChanges can find every column of a row by the
 * key alone. applyChanges saves new rows and existing scales first, then deletes rows marked
 * Remove, then copies each remaining column into the stored styles, and finally refreshes the
 * labels toolbox list.
 */
package com.obvibex.ographer.ui.configure;

import com.obvibex.ographer.model.typesstyles.LabelStyle;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.widget.FocusSpinner;

import java.util.HashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

/**
 * Each row is keyed either by a stored style name or by a "temptext###" key for a row added in
 * this dialog, and each map below holds one column's widgets under that key.
 */
public class ConfigureLabelStylesScreen extends ConfigureScreen {

	/**
	 * Every row puts a spinner here, so this map's key set lists every row and drives the
	 * add-and-scale pass in applyChanges.
	 */
	final Map<String, Spinner<Double>> sizeSpinnersMap = new HashMap<>();
	final Map<String, CheckBox> removeCBsMap = new HashMap<>();
	/**
	 * Only rows with no stored style get an entry here, because only they have an editable name
	 * field.
	 */
	final Map<String, TextField> keyTFsMap = new HashMap<>();

	final Map<String, ComboBox<String>> labelFontCombosMap = new HashMap<>();
	final Map<String, ColorPicker> labelColorBGCPsMap = new HashMap<>();
	final Map<String, Spinner<Double>> labelOutlineSizeSpinnersMap = new HashMap<>();
	final Map<String, ColorPicker> labelOutlineColorBGCPsMap = new HashMap<>();
	final Map<String, CheckBox> labelBoldCBsMap = new HashMap<>();
	final Map<String, CheckBox> labelItalicCBsMap = new HashMap<>();
	final Map<String, CheckBox> labelBackgroundCBsMap = new HashMap<>();
	final Map<String, ColorPicker> labelBackgroundColorCPsMap = new HashMap<>();
	final Map<String, CheckBox> labelDropShadowCBsMap = new HashMap<>();
	final Map<String, ColorPicker> labelDropShadowColorCPsMap = new HashMap<>();
	final Map<String, Spinner<Double>> labelDropShadowRadiusSpinnersMap = new HashMap<>();
	final Map<String, Spinner<Double>> labelDropShadowSpreadSpinnersMap = new HashMap<>();
	final Map<String, Spinner<Double>> labelLineSpacingSpinnersMap = new HashMap<>();

	/**
	 * Index of the next free row in the scrolling grid, advanced by each createTextRow call.
	 */
	int numTextRows;

	public ConfigureLabelStylesScreen(Worldographer worldographer) {
		super(worldographer, 1080, 400);
	}

	@Override
	public void setValues() {
		title = "Configure Label Styles";
		this.configureLabel = "";
		this.configureTitle = "Configure Label Styles Instructions";
		this.configureHeader = "Configure Label Styles Instructions";
		// The help text is an HTML fragment, so ampersands are written as &amp;.
		this.configureScreenHelpText = "<p>This dialog allows you to add, configure, and remove label styles. Note for all color pickers, you can set the color to be semi-transparent by going to 'custom color' after you click the color picker.</p><p>Remember to click the 'Apply' button at the bottom to save changes.  'Close' only closes the dialog--it does not save your changes.</p>"
				+"<h3>Add</h3><p>Click the 'Add Row' button at the bottom of the configuration window. A new line will appear at the bottom of the main area's grid.(You may have to scroll down to see it.) See the 'Configure' section below for details about each column for the new row.</p>"
				+"<h3>Configure</h3><p>Each line of the main grid corresponds to a label style.</li><ul>"
				+"<li>Key: Name of this label style.</li>"
				+"<li>Font: Name of the font to use for this label style.</li>"
				+"<li>Color: The main color of the text that uses this style.</li>"
				+"<li>Outline Size &amp; Color: The thickness of any outline for the text, as a percentage of the font's size, "
				+ "as well as a color picker to choose the color.</li>"
				+"<li>Size: The style's font size, as a percentage of a tile's (hex or square) height.</li>"
				+"<li>Bold: Check this box to make the style bold.</li>"
				+"<li>Italic: Check this box to make the style italic.</li>"
				+"<li>Has Background &amp; Color: Check this box if you'd like a colored box to appear under the text, "
				+ "and use the color picker to choose the color.</li>"
				+"<li>Line Spacing: The space between the lines of a multi-line label: 1 is normal, 2 is double spacing.</li>"
				+ "</ul>"
				+"<h3>Remove</h3><p>To remove any style from the system, check the 'Remove' checkbox (last column) for that style's "
				+ "row.  Then click 'Apply' on the bottom.</p>";
	}

	@Override
	protected void applyChanges(boolean userinitiated) {

		//Add new styles and update the scale of existing ones
		for(String key : sizeSpinnersMap.keySet()) {
			// A temporary key marks a row added in this dialog, which has no stored style yet.
			if(key.startsWith("temptext###")) {
				CheckBox cb = removeCBsMap.get(key);

				// A new row with Remove checked is dropped here and never saved.
				if(!cb.isSelected()) { //if not marked for removal, save it
					// The style is stored under the typed name, not under the temporary key, so a
					// typed name equal to an existing style's name replaces that entry at the put
					// below.
					String name = keyTFsMap.get(key).getText();

					// Background and drop shadow colors are passed only when their checkbox is
					// ticked, otherwise null, while the radius and spread are passed in either
					// case.
					LabelStyle ls = new LabelStyle(name, 
							labelFontCombosMap.get(key).getValue(), //Font
							labelColorBGCPsMap.get(key).getValue(), //Color
							labelOutlineSizeSpinnersMap.get(key).getValue(), //Outline size
							labelOutlineColorBGCPsMap.get(key).getValue(), //Outline color
							sizeSpinnersMap.get(key).getValue(), //Spinner scale
							labelBoldCBsMap.get(key).isSelected(), //Bold
							labelItalicCBsMap.get(key).isSelected(), //Italic
							labelBackgroundCBsMap.get(key).isSelected()?labelBackgroundColorCPsMap.get(key).getValue():null, //background color
							labelDropShadowCBsMap.get(key).isSelected()?labelDropShadowColorCPsMap.get(key).getValue():null,
							labelDropShadowRadiusSpinnersMap.get(key).getValue(),
							labelDropShadowSpreadSpinnersMap.get(key).getValue()
					);
					// Line spacing is not among the constructor arguments, so it is set
					// afterwards.
					ls.setLineSpacing(labelLineSpacingSpinnersMap.get(key).getValue());
					Worldographer.getMapUI().getMapData().getLabelStyles().put(name, ls);
				}
			} else {
				// Only the scale of existing rows is written in this pass; their other columns are
				// copied by the loops further down, and the null check skips keys no longer in the
				// map.
				LabelStyle existing = Worldographer.getMapUI().getMapData().getLabelStyles().get(key);
				if(existing != null) {
				existing.setScale(sizeSpinnersMap.get(key).getValue());
				}
			}
		}

		//Remove any styles that need removal
		for(String key : removeCBsMap.keySet()) {
			//temporary rows are not stored styles yet
			if(key.startsWith("temp###") || key.startsWith("tempfeature###") || key.startsWith("temptext###")) {
				// New rows were already saved or dropped in the first pass.
				continue;
			}

			CheckBox cb = removeCBsMap.get(key);
			if(cb.isSelected()) { //remove it
				// Removal runs after additions. For example, if a new row is typed as "Ocean" and
				// the existing "Ocean" row is marked Remove, the first pass stores the new style
				// under "Ocean" and this line then deletes it.
				Worldographer.getMapUI().getMapData().getLabelStyles().remove(key);
			}
		}

		//Update the properties of the existing styles
		for(String key : labelBoldCBsMap.keySet()) {
			if(!key.startsWith("temptext###") && Worldographer.getMapUI().getMapData().getLabelStyles().get(key) != null) {
				Worldographer.getMapUI().getMapData().getLabelStyles().get(key).setBold(labelBoldCBsMap.get(key).isSelected());
			}
		}	
		for(String key : labelItalicCBsMap.keySet()) {
			if(!key.startsWith("temptext###") && Worldographer.getMapUI().getMapData().getLabelStyles().get(key) != null) {
				Worldographer.getMapUI().getMapData().getLabelStyles().get(key).setItalic(labelItalicCBsMap.get(key).isSelected());
			}
		}
		for(String key : labelFontCombosMap.keySet()) {
			if(!key.startsWith("temptext###") && Worldographer.getMapUI().getMapData().getLabelStyles().get(key) != null) {
				Worldographer.getMapUI().getMapData().getLabelStyles().get(key).setFontFace(labelFontCombosMap.get(key).getValue());
			}
		}
		for(String key : labelColorBGCPsMap.keySet()) {
			if(!key.startsWith("temptext###") && Worldographer.getMapUI().getMapData().getLabelStyles().get(key) != null) {
				Worldographer.getMapUI().getMapData().getLabelStyles().get(key).setColor(labelColorBGCPsMap.get(key).getValue());
			}
		}
		for(String key : labelOutlineSizeSpinnersMap.keySet()) {
			if(!key.startsWith("temptext###") && Worldographer.getMapUI().getMapData().getLabelStyles().get(key) != null) {
				Worldographer.getMapUI().getMapData().getLabelStyles().get(key).setOutlineSize(labelOutlineSizeSpinnersMap.get(key).getValue());
			}
		}
		for(String key : labelOutlineColorBGCPsMap.keySet()) {
			if(!key.startsWith("temptext###") && Worldographer.getMapUI().getMapData().getLabelStyles().get(key) != null) {
				Worldographer.getMapUI().getMapData().getLabelStyles().get(key).setOutlineColor(labelOutlineColorBGCPsMap.get(key).getValue());
			}
		}
		// An unticked background box stores null whatever the picker shows, matching how
		// createTextRow ticks the box only for a non-null background color.
		for(String key : labelBackgroundCBsMap.keySet()) {
			if(!key.startsWith("temptext###") && Worldographer.getMapUI().getMapData().getLabelStyles().get(key) != null) {
				boolean selected = labelBackgroundCBsMap.get(key).isSelected();

				//Use the picked color, or clear it when unchecked
				if(selected) {
					Worldographer.getMapUI().getMapData().getLabelStyles().get(key).setBackgroundColor(labelBackgroundColorCPsMap.get(key).getValue());
				} else {
					Worldographer.getMapUI().getMapData().getLabelStyles().get(key).setBackgroundColor(null); 
				}
			}
		}
		// Same rule as the background: an unticked drop shadow box clears the color to null.
		for(String key : labelDropShadowCBsMap.keySet()) {
			if(!key.startsWith("temptext###") && Worldographer.getMapUI().getMapData().getLabelStyles().get(key) != null) {
				boolean selected = labelDropShadowCBsMap.get(key).isSelected();

				//Use the picked color, or clear it when unchecked
				if(selected) {
					Worldographer.getMapUI().getMapData().getLabelStyles().get(key).setDropShadowColor(labelDropShadowColorCPsMap.get(key).getValue());
				} else {
					Worldographer.getMapUI().getMapData().getLabelStyles().get(key).setDropShadowColor(null); 
				}
			}
		}
		for(String key : labelDropShadowRadiusSpinnersMap.keySet()) {
			if(!key.startsWith("temptext###") && Worldographer.getMapUI().getMapData().getLabelStyles().get(key) != null) {
				Worldographer.getMapUI().getMapData().getLabelStyles().get(key).setDropShadowRadius(labelDropShadowRadiusSpinnersMap.get(key).getValue());
			}
		}
		for(String key : labelDropShadowSpreadSpinnersMap.keySet()) {
			if(!key.startsWith("temptext###") && Worldographer.getMapUI().getMapData().getLabelStyles().get(key) != null) {
				Worldographer.getMapUI().getMapData().getLabelStyles().get(key).setDropShadowSpread(labelDropShadowSpreadSpinnersMap.get(key).getValue());
			}
		}
		for(String key : labelLineSpacingSpinnersMap.keySet()) {
			if(!key.startsWith("temptext###") && Worldographer.getMapUI().getMapData().getLabelStyles().get(key) != null) {
				Worldographer.getMapUI().getMapData().getLabelStyles().get(key).setLineSpacing(labelLineSpacingSpinnersMap.get(key).getValue());
			}
		}

		// Refreshes the toolbox's style list so that added and removed names show there.
		worldographer.labelsToolbox.updateTextStylesList();
	}

	@Override
	protected Node createGrid() {
		// The header is a separate grid placed at the top of the BorderPane, so it stays visible
		// while the rows scroll.
		GridPane gp1 = new GridPane();
		gp1.setPadding(new Insets(5, 3, 5, 3));
		gp1.setHgap(0);

		//Header row
		Label l1 = new Label("Key");
		// Equal min and max widths fix each header cell's width to line it up with the row widget
		// beneath it, for example Key at 110 over the 110-wide key field.
		l1.setMinWidth(110);
		l1.setMaxWidth(110);
		gp1.add(l1, 0,0);
		Label l2 = new Label("Font");
		l2.setMinWidth(95);
		l2.setMaxWidth(95);
		gp1.add(l2, 1,0);
		Label l3 = new Label("Color");
		l3.setMinWidth(80);
		l3.setMaxWidth(80);
		gp1.add(l3, 2,0);
		Label l4 = new Label("Outline Size\n(tile ht%)");
		l4.setMinWidth(75);
		l4.setMaxWidth(75);
		gp1.add(l4, 3,0);
		Label lColor = new Label("Outline\nColor");
		lColor.setMinWidth(75);
		lColor.setMaxWidth(75);
		gp1.add(lColor, 4,0);
		Label l5 = new Label("Size\n(tile ht%)");
		l5.setMinWidth(70);
		l5.setMaxWidth(70);
		gp1.add(l5, 5,0);
		Label l6 = new Label("Bold");
		Font f = l6.getFont();
		// Rebuilds the label font with the same family and size but bold weight.
		f = Font.font(f.getFamily(), FontWeight.BOLD, FontPosture.REGULAR, f.getSize());
		l6.setFont(f);
		l6.setMinWidth(30);
		l6.setMaxWidth(30);
		gp1.add(l6, 6,0);
		Label l7 = new Label("Italic");
		Font f2 = l7.getFont();
		f2 = Font.font(f2.getFamily(), FontWeight.NORMAL, FontPosture.ITALIC, f2.getSize());
		l7.setFont(f2);
		l7.setMinWidth(35);
		l7.setMaxWidth(35);
		gp1.add(l7, 7,0);
		Label l8 = new Label("Background\n     & Color");
		l8.setMinWidth(90);
		l8.setMaxWidth(90);
		// Spans columns 8 and 9, over the 15-wide checkbox and the 75-wide picker, giving 90 in
		// total.
		gp1.add(l8, 8,0,2,1);
		
		Label lDS = new Label("Drop Shadow\n     & Color");
		lDS.setMinWidth(90);
		lDS.setMaxWidth(90);
		// Spans columns 10 and 11, over the drop shadow checkbox and its picker.
		gp1.add(lDS, 10,0,2,1);
		
		Label lRad = new Label("Radius\n(tile ht%)");
		lRad.setMinWidth(75);
		lRad.setMaxWidth(75);
		gp1.add(lRad, 12,0);
		
		Label lSpread = new Label("Spread");
		lSpread.setMinWidth(75);
		lSpread.setMaxWidth(75);
		gp1.add(lSpread, 13,0);
		
		Label l9 = new Label("Line Spacing\n(1.0=default)");
		l9.setMinWidth(110);
		l9.setMaxWidth(110);
		// Spans columns 14 and 15, over the line spacing spinner and the Reset button.
		gp1.add(l9, 14,0,2,1);
		
		Label l10 = new Label("Remove");
		l10.setMinWidth(40);
		gp1.add(l10, 16,0);


		// Holds the style rows and is the only part placed inside the scroll pane.
		GridPane gp2 = new GridPane();
		gp2.setPadding(new Insets(5, 3, 5, 3));
		gp2.setHgap(0);
		gp2.setVgap(3);

		int count = 0;
		// Each call returns the next row index, so the stored styles fill rows 0, 1, 2 and onward
		// in the map's key iteration order.
		for(String key : Worldographer.getMapUI().getMapData().getLabelStyles().keySet()) {
			count = createTextRow(gp2, count, key);
		}

		// Saved so that Add Row continues below the last stored style.
		numTextRows = count;

		ScrollPane scrollpane = new ScrollPane();
		scrollpane.setContent(gp2);
		BorderPane bp=new BorderPane();
		bp.setTop(gp1);

		HBox bottombox = new HBox();
		Button addrowbutton = new Button("Add Row");
		addrowbutton.setOnAction(event->{
			// The "temptext###" prefix marks the row as new for applyChanges, and the random
			// suffix gives each added row its own entry in every map.
			numTextRows = createTextRow(gp2, numTextRows, "temptext###"+Math.random());
			// A value of 1.0 scrolls to the bottom, where the new row is placed.
			scrollpane.setVvalue(1.0);
		});
		bottombox.getChildren().add(addrowbutton);

		bp.setBottom(bottombox);
		bp.setCenter(scrollpane);

		return bp;
	}

	/**
	 * Adds one row at index count and returns count + 1; a key found in the map's styles pre-fills
	 * every widget, while any other key gets the defaults below.
	 */
	private int createTextRow(GridPane gp2, int count, String key) {
		LabelStyle ls = Worldographer.getMapUI().getMapData().getLabelStyles().get(key);
		if(ls != null) {
			// The field is read-only and not put in keyTFsMap, so a stored style's name cannot be
			// changed from this dialog.
			final TextField keylabel = new TextField(key);
			keylabel.setMaxWidth(110);
			keylabel.setMinWidth(110);
			keylabel.setEditable(false);
			gp2.add(keylabel, 0, count);
		} else {
			// A new row starts with a blank editable name, which applyChanges reads through
			// keyTFsMap.
			TextField tf = new TextField("");
			tf.setMaxWidth(110);
			tf.setMinWidth(110);
			gp2.add(tf, 0, count);
			keyTFsMap.put(key, tf);
		}

		// Lists every installed font family, and the list is built again for each row.
		ObservableList<String> foptions =  FXCollections.observableArrayList(Font.getFamilies());
		final ComboBox<String> labelFontCombo = new ComboBox<>(foptions);
		// Selects the first family as a fallback, then a stored style's own face replaces it.
		labelFontCombo.getSelectionModel().select(0);
		labelFontCombosMap.put(key, labelFontCombo);
		if(ls != null)	{
			labelFontCombo.getSelectionModel().select(ls.getFontFace());						
		}
		labelFontCombo.setMaxWidth(95);
		labelFontCombo.setMinWidth(95);
		gp2.add(labelFontCombo, 1, count);

		// New rows start with yellow text; stored rows show their own color.
		final ColorPicker labelColorBGCP = new ColorPicker(ls==null?Color.YELLOW:ls.getColor());
		// The shared custom colors are added only when the picker has at most one custom color.
		if(labelColorBGCP.getCustomColors().size()<=1) {
			labelColorBGCP.getCustomColors().addAll(Worldographer.customColors);
		}
		labelColorBGCPsMap.put(key, labelColorBGCP);
		labelColorBGCP.setMaxWidth(80);
		labelColorBGCP.setMinWidth(80);
		gp2.add(labelColorBGCP, 2, count);

		// New rows start with an outline size of 0.
		final Spinner<Double> labelOutlineSizeSpinner = new FocusSpinner<>(0.0, 100.0, ls==null?0.0:ls.getOutlineSize());
		labelOutlineSizeSpinnersMap.put(key, labelOutlineSizeSpinner);
		labelOutlineSizeSpinner.setMaxWidth(75);
		labelOutlineSizeSpinner.setMinWidth(75);
		gp2.add(labelOutlineSizeSpinner, 3, count);

		final ColorPicker labelOutlineColorBGCP = new ColorPicker();
		labelOutlineColorBGCPsMap.put(key, labelOutlineColorBGCP);
		labelOutlineColorBGCP.setMaxWidth(75);
		labelOutlineColorBGCP.setMinWidth(75);
		// The outline picker takes the style's color only when the style has one; otherwise it
		// keeps the picker's own default.
		if(ls!=null && ls.getOutlineColor()!=null) {
			labelOutlineColorBGCP.setValue(ls.getOutlineColor());
		}
		if(labelOutlineColorBGCP.getCustomColors().size()<=1) {
		}
		gp2.add(labelOutlineColorBGCP, 4, count);


		// New rows start at 75, while stored rows get their own scale a few lines below; the
		// spinner is editable so a value can be typed in.
		Spinner<Double> labelScaleSpinner = new FocusSpinner<>(1.0, 1000.0, 75.0);
		sizeSpinnersMap.put(key, labelScaleSpinner);
		labelScaleSpinner.setMaxWidth(70);
		labelScaleSpinner.setMinWidth(70);
		if(ls != null) {
			labelScaleSpinner.getValueFactory().setValue(ls.getScale());
		}
		gp2.add(labelScaleSpinner, 5, count);
		labelScaleSpinner.setEditable(true);

		CheckBox labelBoldCB = new CheckBox("");
		if(ls != null)	{
			labelBoldCB.setSelected(ls.isBold());
		}
		Font f = labelBoldCB.getFont();
		labelBoldCB.setMaxWidth(30);
		labelBoldCB.setMinWidth(30);
		f = Font.font(f.getFamily(), FontWeight.BOLD, FontPosture.REGULAR, f.getSize());
		labelBoldCB.setFont(f);
		labelBoldCBsMap.put(key, labelBoldCB);
		gp2.add(labelBoldCB, 6, count);

		CheckBox labelItalicCB = new CheckBox("");
		if(ls != null) {
			labelItalicCB.setSelected(ls.isItalic());
		}	
		f = labelItalicCB.getFont();
		labelItalicCB.setMaxWidth(35);
		labelItalicCB.setMinWidth(35);
		f = Font.font(f.getFamily(), FontWeight.NORMAL, FontPosture.ITALIC, f.getSize());
		labelItalicCB.setFont(f);
		labelItalicCBsMap.put(key, labelItalicCB);
		gp2.add(labelItalicCB, 7, count);

		CheckBox labelBackgroundCB = new CheckBox("");
		labelBackgroundCBsMap.put(key, labelBackgroundCB);
		labelBackgroundCB.setMaxWidth(15);
		labelBackgroundCB.setMinWidth(15);
		// The box is ticked exactly when the style has a background color, since applyChanges
		// treats null as no background.
		if(ls!=null && ls.getBackgroundColor()!=null) {
			labelBackgroundCB.setSelected(true);
		}
		gp2.add(labelBackgroundCB,  8, count);


		// Wheat is shown when there is no stored background color, and it is only saved if the box
		// is ticked at Apply.
		final ColorPicker labelBackgroundColorBGCP = new ColorPicker(Color.WHEAT);
		labelBackgroundColorCPsMap.put(key, labelBackgroundColorBGCP);
		labelBackgroundColorBGCP.setMaxWidth(75);
		labelBackgroundColorBGCP.setMinWidth(75);
		if(ls!=null && ls.getBackgroundColor()!=null) {
			labelBackgroundColorBGCP.setValue(ls.getBackgroundColor());
		}
		gp2.add(labelBackgroundColorBGCP, 9, count);
		
		//Drop Shadow
		CheckBox labelDropShadowCB = new CheckBox("");
		labelDropShadowCBsMap.put(key, labelDropShadowCB);
		labelDropShadowCB.setMaxWidth(15);
		labelDropShadowCB.setMinWidth(15);
		// Ticked only when the style has a drop shadow color, mirroring the null check in
		// applyChanges.
		if(ls!=null && ls.getDropShadowColor()!=null) {
			labelDropShadowCB.setSelected(true);
		}
		gp2.add(labelDropShadowCB,  10, count);


		final ColorPicker labelDropShadowColorBGCP = new ColorPicker(Color.WHEAT);
		labelDropShadowColorCPsMap.put(key, labelDropShadowColorBGCP);
		labelDropShadowColorBGCP.setMaxWidth(75);
		labelDropShadowColorBGCP.setMinWidth(75);
		if(ls!=null && ls.getDropShadowColor()!=null) {
			labelDropShadowColorBGCP.setValue(ls.getDropShadowColor());
		}
		gp2.add(labelDropShadowColorBGCP, 11, count);

		// New rows start with a drop shadow radius of 5.0, the value passed to the LabelStyle
		// constructor if left unchanged.
		final Spinner<Double> labelDropShadowRadiusSpinner = new FocusSpinner<>(0.0, 100.0, ls==null?5.0:ls.getDropShadowRadius());
		labelDropShadowRadiusSpinnersMap.put(key, labelDropShadowRadiusSpinner);
		labelDropShadowRadiusSpinner.setMaxWidth(75);
		labelDropShadowRadiusSpinner.setMinWidth(75);
		gp2.add(labelDropShadowRadiusSpinner, 12, count);

		// New rows start with a spread of 0.2; stored rows show their own spread.
		final Spinner<Double> labelDropShadowSpreadSpinner = new FocusSpinner<>(0.0, 1.0, (ls==null?0.2:ls.getDropShadowSpread()),0.1);
		labelDropShadowSpreadSpinnersMap.put(key, labelDropShadowSpreadSpinner);
		labelDropShadowSpreadSpinner.setMaxWidth(75);
		labelDropShadowSpreadSpinner.setMinWidth(75);
		gp2.add(labelDropShadowSpreadSpinner, 13, count);
		

		// New rows start at a line spacing of 1.0, which the header marks as the default.
		final Spinner<Double> labelLineSpacingSpinner = new FocusSpinner<>(0.5, 3.0, ls==null?1.0:ls.getLineSpacing(), 0.05);
		labelLineSpacingSpinnersMap.put(key, labelLineSpacingSpinner);
		labelLineSpacingSpinner.setMaxWidth(75);
		labelLineSpacingSpinner.setMinWidth(75);
		gp2.add(labelLineSpacingSpinner, 14, count);

		Button resetbutton = new Button("Reset");
		resetbutton.setMaxWidth(65);
		resetbutton.setMinWidth(65);
		gp2.add(resetbutton, 15, count);

		CheckBox removeCB = new CheckBox("");
		removeCB.setMaxWidth(30);
		removeCB.setMinWidth(30);
		// applyChanges reads this box to drop a new row or delete a stored style.
		removeCBsMap.put(key, removeCB);
		gp2.add(removeCB, 16, count);
		// Returns the index of the next free row for the following call.
		count++;
		return count;
	}	
	
}
