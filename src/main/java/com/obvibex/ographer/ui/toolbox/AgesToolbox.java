/*
 * Builds the "Through The Ages" tool window, which holds a combo of age numbers, a read-only text
 * area showing the log of the chosen age, and a Next Age button. Each map shown in the main window
 * gets its own WorldHistory, kept in a map keyed by its MapUI and created on the first Next Age
 * press for that map. Pressing Next Age advances that history, rebuilds the combo with one entry
 * per logged age and selects the newest. The combo's handler then reads the log of the selected
 * age from the history of whichever map is current.
 */
package com.obvibex.ographer.ui.toolbox;

import com.obvibex.ographer.generator.world.WorldHistory;
import com.obvibex.ographer.io.LoadImage;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class AgesToolbox extends Toolbox {
	/**
	 * Holds one WorldHistory per MapUI, created lazily by the Next Age handler; nothing here
	 * removes entries, so a history lasts as long as its MapUI key is held.
	 */
	Map<MapUI, WorldHistory> histories = new HashMap<>();

	public AgesToolbox(Worldographer worldographer) {
		super(worldographer);
	}

	/**
	 * Builds the drawer and the window and shows it, then links the window's close request to
	 * deselecting the toggle that opened it, so the toggle stays in step with the window.
	 */
	@Override
	public void setup(ToggleButton toggleButton) {
		createToolbox("Through The Ages", "other_imgs/hide_all_but_24.png", createAgesDrawer(), 370, 85, true);

		stage.show();
		stage.setOnCloseRequest(event -> {
			toggleButton.setSelected(false);
		});
	}

	/**
	 * Places the ages label and the combo on row 0, the text area spanning three columns on row 1,
	 * and Next Age on row 2.
	 */
	public GridPane createAgesDrawer() {
		GridPane grid = new GridPane();
		grid.setAlignment(Pos.CENTER);
		grid.setHgap(5);
		grid.setVgap(5);
		grid.setPadding(new Insets(3, 3, 3, 3));

		Button instructionsbutton = new Button("", new ImageView(LoadImage.image("other_imgs/question.png")));;
		instructionsbutton.setTooltip(new Tooltip("Help"));
		instructionsbutton.setOnAction(event -> {
			final Dialog<ButtonType> dialog = new Dialog<>();
			dialog.setTitle("Through The Ages Instructions");
			dialog.setHeaderText("How to Use Through The Ages in Worldographer");
			final WebView view = new WebView();
			view.setMinSize(300, 300);
			view.setPrefSize(550, 350);
			final WebEngine textengine = view.getEngine();
			textengine.loadContent("<style type=\"text/css\">p {font-family: Futura,Trebuchet MS,Arial,sans-serif; font-size:0.875em; padding: 0; margin: 0}\n" +
                                   "h1,h2,h3 {font-family: Futura,Trebuchet MS,Arial,sans-serif; padding: 0; margin: 0}</style><ul>\n" +
                    "<p>Note: You need to make sure the \"Show GM Only Items\" checkbox on the \"View Options\" drawer is unchecked for\n" +
					"the Fog of War feature to work properly.  Otherwise, that setting is forcing all of the map to be shown.</p>\n" +
					"<li>Select Area: Select an area by clicking the 'Select Map Area' button then click-dragging an area on the map or\n" +
					"clicking the points of a polygon on the map. The selected area will turn yellow.\n" +
					"This area can either be set as the only area seen or the\n" +
					"area hidden (see below). The area hidden or seen will be tile-based (hex or square, depending on map\n" +
					"type).  If the selected area touches any portion of a tile, it is in the selected area and will be\n" +
					"hidden/seen.</li>\n" +
					"<li>Temporarily Show All: In case you lose track of what is where, you can toggle this on and off to\n" +
					"show all the tiles on the map. Don't forget to hide your screen (turn off screen sharing) from your\n" +
					"players first. Press this button again to deselect it and all the tiles that were hidden will be hidden\n" +
					"again, including any changes you made (added hidden/shown tiles) while it was selected.</li>\n" +
					"<li>Hide All But Selected: Usually, once you select the initial region that the PCs know, click\n" +
					"this to hide the rest of the map. After that first use, you usually don't use this button again\n" +
					"unless there is some reason the PCs would forget an area and you want to start the exploration over.</li>\n" +
					"<li>Show Selected: This is probably the most commonly used button here (along with select area, which\n" +
					"can be left on).  Once you already have the next area the PCs can see selected on the map, click this\n" +
					"and that area will be shown.</li>\n" +
					"<li>Hide Selected: Did you accidentally reveal too much of the map?  Or is there a reason the PCs\n" +
					"no longer know an area? Select an area on the map and then click this button to hide that region.</li>" +
					"</ul>\n");
			dialog.getDialogPane().setContent( view );
			final ButtonType yes = new ButtonType( "OK" );
		});

		// The post-increment in each grid.add call moves placement down one row after the last
		// cell of that row.
		int row=0;

		TextArea historyTA = new TextArea();
		historyTA.setEditable(false);
		historyTA.setWrapText(true);
		historyTA.setPrefRowCount(10);

		ComboBox<Integer> agesCombo = new ComboBox<Integer>();
		// Looks up the history of the map that is current when the event fires, not the one
		// current when this drawer was built. The guard skips the update when that map has no
		// history yet, when nothing is selected (index -1) or when the index is past the end of
		// the log.
		agesCombo.setOnAction(event -> {
			WorldHistory history = histories.get(worldographer.getMapUI());
			int index = agesCombo.getSelectionModel().getSelectedIndex();
			if (history != null && index >= 0 && index < history.agesLog.size()) {
				historyTA.setText(history.agesLog.get(index));
			}
		});

		Label agesLabel = new Label("Ages:");
		grid.add(agesLabel, 0, row);
		grid.add(agesCombo, 1, row++);
		grid.add(historyTA, 0, row++, 3, 1);

		// Advances the current map's history by one age and refreshes the combo to match.
		Button nextAgeButton = new Button("Next Age");
		nextAgeButton.setOnAction(event -> {
			// A map without a history gets a new one, stored under its MapUI so later presses and
			// the combo handler find the same object.
			WorldHistory history = histories.get(worldographer.getMapUI());
			if (history == null) {
				history = new WorldHistory(worldographer.getMapUI());
				histories.put(worldographer.getMapUI(), history);
			}
			history.advanceCivsAction();
			// The items are this map's ages, counting from 1 up to the log size after advancing,
			// so the ages are numbered 1, 2, 3… in the order they were created.
			agesCombo.getItems().clear();
			for (int i = 1; i <= history.agesLog.size(); i++) {
				agesCombo.getItems().add(Integer.valueOf(i));
			}
			// Selects the last index; with three ages logged, that is index 2, shown as "3", and
			// the combo's handler then puts agesLog.get(2) in the text area.
			agesCombo.getSelectionModel().select(history.agesLog.size() - 1);
		});
		grid.add(nextAgeButton, 0, row);

		return grid;
	}
}
