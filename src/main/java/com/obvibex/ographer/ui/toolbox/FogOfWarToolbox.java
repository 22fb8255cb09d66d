/*
 * Builds the "Fog of War/Explore" tool window, a row of buttons that hide and reveal tiles for
 * players by setting the GM-only flag of each Terrain on the map's current view level. Area
 * selection uses the main window's shared selectMapAreaToggle, which joins the main toggle group
 * and is kept in step with the menu bar's select item. Hide Selected and Show Selected pass their
 * flag to the main window's setSelectedGMOnly. Temporarily Show All saves every tile's GM-only
 * flag before clearing it and restores the saved flags when released. Every action ends by
 * redrawing the current MapUI.
 */
package com.obvibex.ographer.ui.toolbox;

import com.obvibex.ographer.io.LoadImage;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.ui.Worldographer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.TextAlignment;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class FogOfWarToolbox extends Toolbox {
	public FogOfWarToolbox(Worldographer worldographer) {
		super(worldographer);
	}

	/**
	 * Shows the window and deselects the opening toggle when the window is closed, so the toggle
	 * matches whether the window is open.
	 */
	@Override
	public void setup(ToggleButton toggleButton) {
		createToolbox("Fog of War/Explore", "other_imgs/hide_all_but_24.png", createFogOfWarDrawer(), 370, 85, true);

		stage.show();
		stage.setOnCloseRequest(event -> {
			toggleButton.setSelected(false);
		});
	}

	/**
	 * Puts all controls into one HBox in this order: select area, temporary show all, hide all but
	 * selected, show selected, hide selected, then help, with blank labels for spacing. The box
	 * goes in grid row 0 and a reminder label in row 1.
	 */
	public GridPane createFogOfWarDrawer() {
		GridPane grid = new GridPane();
		grid.setAlignment(Pos.CENTER);
		grid.setHgap(5);
		grid.setVgap(5);
		grid.setPadding(new Insets(3, 3, 3, 3));

		HBox box = new HBox();

		Button instructionsbutton = new Button("", new ImageView(LoadImage.image("other_imgs/question.png")));;
		instructionsbutton.setTooltip(new Tooltip("Help"));
		// Opens a help dialog that renders the HTML text in a WebView; showAndWait blocks until
		// the single OK button closes it.
		instructionsbutton.setOnAction(event -> {
			final Dialog<ButtonType> dialog = new Dialog<>();
			dialog.setTitle("Fog of War/Exploration Instructions");
			dialog.setHeaderText("How to Use Fog of War/Exploration in Worldographer");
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
			dialog.getDialogPane().getButtonTypes().addAll( yes );
			dialog.showAndWait();
		});
		instructionsbutton.setAlignment(Pos.TOP_CENTER);

		// The toggle belongs to the main window, so this styles an existing shared control rather
		// than a new one; in the main toggle group, selecting it deselects the other toggles of
		// that group.
		worldographer.selectMapAreaToggle.setToggleGroup(worldographer.toggleGroup);
		worldographer.selectMapAreaToggle.setStyle("-fx-font-size: 10px");
		worldographer.selectMapAreaToggle.setTextAlignment(TextAlignment.CENTER);
		worldographer.selectMapAreaToggle.setTextOverrun(OverrunStyle.ELLIPSIS);
		worldographer.selectMapAreaToggle.setContentDisplay(ContentDisplay.TOP);
		worldographer.selectMapAreaToggle.setMinWidth(60);
		worldographer.selectMapAreaToggle.setTooltip(new Tooltip("Select an area by clicking the 'Select Map Area' button then click-dragging an area on the map or\n" +
			"clicking the points of a polygon on the map. The selected area will turn yellow."));
		box.getChildren().add(worldographer.selectMapAreaToggle);
		// Copies this toggle's state to the menu bar's select item, then clears any points already
		// picked, so selection starts empty whether the mode was just turned on or off.
		worldographer.selectMapAreaToggle.setOnAction(event -> {
			worldographer.worldographerMenuBar.selectItem.setSelected(worldographer.selectMapAreaToggle.isSelected());

			// Clear select Pts
			worldographer.getMapUI().selectPts.clear();
			worldographer.getMapUI().draw();
		});

		box.getChildren().add(new Label(" "));

		ToggleButton tempShowAll = new ToggleButton("Temporarily\nShow All", new ImageView(LoadImage.image("other_imgs/temp_show_all.png")));
		tempShowAll.setTooltip(new Tooltip("Toggle this to show all the tiles on the map. Don't forget to hide your screen from your\n" +
			"players first. Press this button again to deselect it and all the tiles that were hidden will be hidden again, including\n" +
			"any changes you made (added hidden/shown tiles) while it was selected."));
		tempShowAll.setStyle("-fx-font-size: 10px");
		tempShowAll.setTextAlignment(TextAlignment.CENTER);
		tempShowAll.setTextOverrun(OverrunStyle.ELLIPSIS);
		tempShowAll.setContentDisplay(ContentDisplay.TOP);
		tempShowAll.setMinWidth(60);
		box.getChildren().add(tempShowAll);
		// On press, each tile's current GM-only flag is copied to its temp flag before being
		// cleared, so that release can put it back. On release, GM-only is set from the temp flag
		// read through getExtraInfo(), so tiles hidden or shown while pressed return to their
		// saved state. Each branch works on the view level that is current when it runs.
		tempShowAll.setOnAction(event -> {
			if (tempShowAll.isSelected()) {
				MapData mapData = worldographer.getMapUI().getMapData();
				Terrain[][] t = mapData.getTerrain(worldographer.getMapUI().getViewLevel());

				for (Terrain[] terrains : t) {
					// Each row is walked up to the length of the first row, t[0].length, so rows
					// are taken to be equally long.
					for (int j = 0; j < t[0].length; j++) {
						terrains[j].setTempGMOnly(terrains[j].isGmOnly());
						terrains[j].setGmOnly(false);
					}
				}
			} else {
				// restore gmOnly settings
				MapData mapData = worldographer.getMapUI().getMapData();
				Terrain[][] t = mapData.getTerrain(worldographer.getMapUI().getViewLevel());

				for (Terrain[] terrains : t) {
					for (int j = 0; j < t[0].length; j++) {
						terrains[j].setGmOnly(terrains[j].getExtraInfo().isTempGMOnly());
					}
				}
			}

			worldographer.getMapUI().draw();
		});

		box.getChildren().add(new Label("  "));

		Button hideallbutselectedbutton = new Button("Hide All But\nSelected", new ImageView(LoadImage.image("other_imgs/hide_all_but.png")));
		hideallbutselectedbutton.setTooltip(new Tooltip("Usually, once you select the initial region that the PCs know, click this to hide\n" +
			"the rest of the map. After that first use, you usually don't use this button again\n" +
			"unless there is some reason the PCs would forget an area and you want to start over."));
		hideallbutselectedbutton.setStyle("-fx-font-size: 10px");
		hideallbutselectedbutton.setTextAlignment(TextAlignment.CENTER);
		hideallbutselectedbutton.setTextOverrun(OverrunStyle.ELLIPSIS);
		hideallbutselectedbutton.setContentDisplay(ContentDisplay.TOP);
		hideallbutselectedbutton.setMinWidth(60);
		box.getChildren().add(hideallbutselectedbutton);
		// Sets every tile on the current view level to GM-only first, then calls
		// setSelectedGMOnly(false), the same call Show Selected makes. The order matters: called
		// before the loop, that call's effect on the selection would be overwritten by the blanket
		// hide.
		hideallbutselectedbutton.setOnAction(event -> {
			MapData mapData = worldographer.getMapUI().getMapData();
			Terrain[][] t = mapData.getTerrain(worldographer.getMapUI().getViewLevel());

			for (Terrain[] terrains : t) {
				for (int j = 0; j < t[0].length; j++) {
					terrains[j].setGmOnly(true);
				}
			}

			worldographer.setSelectedGMOnly(false);
			worldographer.getMapUI().draw();
		});

		box.getChildren().add(new Label(" "));

		Button showselectedbutton = new Button("Show\nSelected", new ImageView(LoadImage.image("other_imgs/show_selected.png")));
		showselectedbutton.setTooltip(new Tooltip("Once you already have the next area the PCs can see selected on the map (via 'Select area')\n" +
				"click this and that area will be shown."));
		showselectedbutton.setStyle("-fx-font-size: 10px");
		showselectedbutton.setTextAlignment(TextAlignment.CENTER);
		showselectedbutton.setTextOverrun(OverrunStyle.ELLIPSIS);
		showselectedbutton.setContentDisplay(ContentDisplay.TOP);
		showselectedbutton.setMinWidth(60);
		box.getChildren().add(showselectedbutton);
		// Show Selected and Hide Selected differ only in the flag they pass to setSelectedGMOnly;
		// which tiles count as selected is decided there.
		showselectedbutton.setOnAction(event -> {
			worldographer.setSelectedGMOnly(false);
			worldographer.getMapUI().draw();
		});

		Button hideselectedbutton = new Button("Hide\nSelected", new ImageView(LoadImage.image("other_imgs/hide_selected.png")));
		hideselectedbutton.setTooltip(new Tooltip("Select an area on the map and then click this button to hide that region."));
		hideselectedbutton.setStyle("-fx-font-size: 10px");
		hideselectedbutton.setTextAlignment(TextAlignment.CENTER);
		hideselectedbutton.setTextOverrun(OverrunStyle.ELLIPSIS);
		hideselectedbutton.setContentDisplay(ContentDisplay.TOP);
		hideselectedbutton.setMinWidth(60);
		box.getChildren().add(hideselectedbutton);
		hideselectedbutton.setOnAction(event -> {
			worldographer.setSelectedGMOnly(true);
			worldographer.getMapUI().draw();
		});

		box.getChildren().add(new Label("  "));

		box.getChildren().add(instructionsbutton);

		grid.add(box, 0, 0);


		// Stays visible under the buttons, repeating the help note that the GM Only show setting
		// must be off for hidden tiles to stay hidden.
		grid.add(new Label("Make sure the GM Only \"Show\" checkbox  is off.\n(On the bottom of the Worldographer window.)"), 0, 1);

		return grid;
	}
}
