package com.obvibex.ographer.ui.widget;

import com.obvibex.ographer.ui.Worldographer;

import javafx.application.Application;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Screen;
import javafx.stage.Stage;

/** Base of the windows that pop up over the main window (setup screens, world book). */
public abstract class PopupStage extends Application {

	/**
	 * Shows the scroll pane in popupStage, owned by the main window and styled like it, sized to
	 * its content but never larger than the screen, and centred on the screen. The scroll pane is
	 * wrapped in a root pane: as the scene root the dark theme leaves its labels unreadable.
	 */
	protected void setLocationAndPopup(ScrollPane sp, Worldographer worldographer, Stage popupStage) {
		Stage owner = worldographer.getPrimaryStage();
		// initOwner has to come before the stage is first shown, because JavaFX rejects it on a
		// stage that is already showing.
		popupStage.initOwner(owner);

		Scene scene = new Scene(new BorderPane(sp));
		// The stylesheets are copied once, so later stylesheet changes on the owner do not reach
		// this popup.
		scene.getStylesheets().addAll(owner.getScene().getStylesheets());
		popupStage.setScene(scene);
		// The stage is shown before it is sized, because its width and height are only known once
		// it is on screen.
		popupStage.show();

		Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
		if (popupStage.getWidth() > bounds.getWidth()) {
			popupStage.setWidth(bounds.getWidth());
		}
		if (popupStage.getHeight() > bounds.getHeight()) {
			popupStage.setHeight(bounds.getHeight());
		}
		// Centring uses the clamped size. Example: visual bounds starting at 0 and 1920 wide, with
		// a stage 800 wide, give X = 560.
		popupStage.setX(bounds.getMinX() + (bounds.getWidth() - popupStage.getWidth()) / 2);
		popupStage.setY(bounds.getMinY() + (bounds.getHeight() - popupStage.getHeight()) / 2);
	}
}
