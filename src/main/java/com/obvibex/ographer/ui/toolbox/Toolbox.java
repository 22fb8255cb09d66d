package com.obvibex.ographer.ui.toolbox;

import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.dialog.StandardDialog;
import com.obvibex.ographer.util.SafePreferences;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * A base class for all Toolbox UI elements
 */
public abstract class Toolbox
{
	/**
	 * Null until createToolbox runs; open() treats a non-null stage as open, even after it has
	 * been closed.
	 */
	protected Stage stage;
	protected final Worldographer worldographer;

    /**
     * Preference keys are the subclass simple name plus -width, -height, -x or -y, so each toolbox
     * type keeps its own size and position.
     */
    SafePreferences prefs = new SafePreferences("com/obvibex/worldographer2025");

	public Toolbox(Worldographer worldographer)
	{
		this.worldographer = worldographer;
	}

	public abstract void setup(ToggleButton toggleButton);

	protected MapUI mapUI()
	{
		return worldographer.getMapUI();
	}

	public void close() {
		if(stage != null) {
			stage.close();
		}
	}

	/**
	 * Creates a Toolbox by building a new stage owned by the primary stage. Must be passed
	 * a Node (panes are nodes).
	 *
	 * @param name the window title
	 * @param imagefilename the icon image file
	 * @param content the node shown in the toolbox; must be a BorderPane if usescrollpane is false
	 * @param width default width
	 * @param height default height
	 * @param usescrollpane -- wraps the content in a scrollpane. Don't do this if scrolling already present! (avoid scrollpane in scrollpane)
	 */
	public void createToolbox(String name, String imagefilename, Node content, int width, int height, boolean usescrollpane)
	{
		createToolbox(worldographer.getPrimaryStage(), name, imagefilename, content, width, height, usescrollpane);
	}

	/**
	 * The width and height are used for the scene only when there is no scroll pane; after that,
	 * saved preferences override both.
	 */
	public void createToolbox(Stage primaryStage, String name, String imagefilename, Node content, double width, double height, boolean usescrollpane) {
		//build your new stage
		stage = new Stage();
		stage.getIcons().add(worldographer.from(imagefilename));
		stage.initOwner(primaryStage);
		stage.setTitle(name);

		Scene scene;

		if(usescrollpane) //use a scrollpane
		{
			BorderPane border = new BorderPane();
			ScrollPane sp = new ScrollPane();
			sp.setFitToHeight(true);
			sp.setFitToWidth(true);
			sp.setContent(content);
			border.setCenter(sp);
			scene = new Scene(border);
		}
		else
		{
			// Without a scroll pane the content is cast to BorderPane, so any other node throws
			// ClassCastException here.
			scene = new Scene((BorderPane)content, width, height);
		}

		width = prefs.getDouble(getClass().getSimpleName() + "-width", width);
		height = prefs.getDouble(getClass().getSimpleName() + "-height", height);
		stage.setWidth(width);
		stage.setHeight(height);

		// With no saved position the toolbox is centered on the main window. Example: main at
		// x=100, width 1000, toolbox 300 wide gives x=450.
		double x = prefs.getDouble(getClass().getSimpleName() + "-x", primaryStage.getX() + primaryStage.getWidth() / 2d - width / 2d);
		double y = prefs.getDouble(getClass().getSimpleName() + "-y", primaryStage.getY() + primaryStage.getHeight() / 2d - height / 2d);
		// Clamping keeps at least 60 pixels of the main window to the left of and above the
		// toolbox's corner, then stops negative coordinates; the upper bound is applied first, so
		// the zero floor wins when they conflict.
		x = Math.min(x, primaryStage.getX() + primaryStage.getWidth() - 60); //keep in main Worldographer window
		y = Math.min(y, primaryStage.getY() + primaryStage.getHeight() - 60); //keep in main Worldographer window
		x = Math.max(x, 0); // never less than zero
		y = Math.max(y, 0); // never less than zero
		stage.setX(x);
		stage.setY(y);

		stage.setScene(scene);
		// Values are saved on hiding, so both the close box and close() store the last size and
		// position.
		stage.setOnHiding(event -> {
			prefs.putDouble(getClass().getSimpleName() + "-width", stage.getWidth());
			prefs.putDouble(getClass().getSimpleName() + "-height", stage.getHeight());
			prefs.putDouble(getClass().getSimpleName() + "-x", stage.getX());
			prefs.putDouble(getClass().getSimpleName() + "-y", stage.getY());
		});
	}

	public boolean open() {
		return stage != null;
	}

	public void closeIfOpen(ToggleButton toggleButton) {
		if(open()) {
			toggleButton.setSelected(false); //if close button then set toggle not selected
			close();
		}
	}

	/**
	 * Runs after the toggle has already changed; an unselected toggle closes the toolbox, and a
	 * refused open resets the toggle to unselected. A null menu item skips the Use Toolboxes
	 * check.
	 */
	public void openCloseButton(ToggleButton toggleButton, CheckBox toolboxMenuItem) {
		if (!toggleButton.isSelected()) {
			//close if already open
			if (open()) {
				close();
			}
		} else if (mapUI() == null || mapUI().getMapData() == null) {
			toggleButton.setSelected(false);
			StandardDialog.showDialog(worldographer.getPrimaryStage(), "Map Needed", null, "You must have a map created/opened to open toolboxes.", null, null);
		} else if (toolboxMenuItem == null || toolboxMenuItem.isSelected()) {
			setup(toggleButton);
		} else {
			toggleButton.setSelected(false);
			StandardDialog.showDialog(worldographer.getPrimaryStage(), "Use Toolboxes Must Be Checked", null, "The Use Toolboxes not Drawers menu item on the Toolboxes menu must be checked if you want to use toolboxes.", null, null);
		}
	}

	public static ToggleButton makeToggleButtonWithStyleIcon(String label, String styleCode, int size, String style, String tooltip, ToggleGroup toggleGroup, int w, int h) {
		ToggleButton button = new ToggleButton(label);
		button.setToggleGroup(toggleGroup);
		FontIcon fontIcon = new FontIcon();
		fontIcon.setStyle("-fx-icon-code:" + styleCode + ";-fx-icon-size:" + size + ";");
		button.setGraphic(fontIcon);
		button.setStyle(style);
		button.setTooltip(new Tooltip(tooltip));
		button.setTextAlignment(TextAlignment.CENTER);
		button.setTextOverrun(OverrunStyle.ELLIPSIS);
		button.setContentDisplay(ContentDisplay.TOP);
		// A width or height of zero or less leaves that dimension unconstrained; a positive value
		// fixes it exactly.
		if (w > 0) {
			button.setMaxWidth(w);
			button.setMinWidth(w);
		}
		if (h > 0) {
			button.setMaxHeight(h);
			button.setMinHeight(h);
		}
		return button;
	}

	public static Button makeButtonWithStyleIcon(String label, String styleCode, int size, String style, String tooltip, int w, int h) {
		Button button = new Button(label);
		FontIcon fontIcon = new FontIcon();
		fontIcon.setStyle("-fx-icon-code:" + styleCode + ";-fx-icon-size:" + size + ";");
		button.setGraphic(fontIcon);
		button.setStyle(style);
		button.setTooltip(new Tooltip(tooltip));
		button.setTextAlignment(TextAlignment.CENTER);
		button.setTextOverrun(OverrunStyle.ELLIPSIS);
		button.setContentDisplay(ContentDisplay.TOP);
		if (w > 0) {
			button.setMaxWidth(w);
			button.setMinWidth(w);
		}
		if (h > 0) {
			button.setMaxHeight(h);
			button.setMinHeight(h);
		}
		return button;
	}


	/**
	 * Used on filters with text fields, this splits the lower-cased filter text on spaces and separates
	 * the words into negative matches (words starting with '-', without the '-') and positive matches.
	 * The results are meant to be checked with matchesFilter.
	 *
	 * @param tf the filter text field
	 * @param textToMatchArrayTemp words used if the text field has no text
	 * @param negativeMatchers receives the negative matches
	 * @param positiveMatchers receives the positive matches
	 */
	public void setupMatchers(TextField tf, String[] textToMatchArrayTemp, List<String> negativeMatchers, List<String> positiveMatchers) {
		// The fallback array is used only when the text is null; an empty field splits into one
		// empty word, which the length check drops. A lone "-" adds an empty negative matcher, and
		// every name contains that, so nothing matches.
		if (tf.getText() != null) {
			textToMatchArrayTemp = tf.getText().toLowerCase().split(" ");
		}
		for (int i = 0; i < textToMatchArrayTemp.length; i++) {
			if (textToMatchArrayTemp[i].length() > 0) {
				if (textToMatchArrayTemp[i].charAt(0) == '-') {
					negativeMatchers.add(textToMatchArrayTemp[i].substring(1, textToMatchArrayTemp[i].length()));
				} else {
					positiveMatchers.add(textToMatchArrayTemp[i]);
				}
			}
		}
	}

	/**
	 * Returns if the typename matches the text for example "dog" would match "dogleg clothed in zombie skin"; "-dog" would not match it;
	 * if the text filter were -zombie would not match either
	 */
	static boolean matchesFilter(List<String> positiveMatchers, List<String> negativeMatchers, String typename) {
		boolean textMatches = true;
		// All positive words must appear; a name is not lowercased here, so callers must pass it
		// lowercased to match.
		for (String textFromFilter : positiveMatchers) { //check the text only
			if (!typename.contains(textFromFilter)) {
				textMatches = false; //AND: since we don't find the text, not a match
				break;
			}
		}
		// Any negative word found rejects the name, even when all positive words match.
		for (String textFromFilter : negativeMatchers) {  //check the text only
			if (typename.contains(textFromFilter)) textMatches = false; //don't match since in negative
		}
		return textMatches;
	}


}
