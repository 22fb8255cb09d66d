/*
 * Shows a checkbox and a text area, both passed in by the caller, in a window of their own, with a
 * Close button along the bottom. The constructor only stores these controls and the theme flag.
 * start lays them out, picks the stylesheet and shows the stage, and the Close button later closes
 * that same stage.
 */
package com.obvibex.ographer.ui;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

/** Outputs debug log */
public class LogScreen extends Application {
	final Worldographer        worldographer;
	      Stage                primaryStage;
	      /**
	       * Stage title, read once by start; the constructor leaves it unset.
	       */
	      String               title;
  final TextArea             textArea;
  final CheckBox             checkBox;
  final boolean              darkTheme;

    /**
     * Root layout, created with the instance and filled by start.
     */
    protected final BorderPane border = new BorderPane();

    public LogScreen(Worldographer worldographer, TextArea textArea,
    		CheckBox checkBox, boolean darkTheme) {
          this.worldographer = worldographer;
          this.textArea      = textArea;
          this.checkBox      = checkBox;
          this.darkTheme     = darkTheme;
    }

    @Override
    public void start(Stage primaryStage) {
          // Kept so the Close handler can reach this stage after start returns.
          this.primaryStage = primaryStage;
          this.primaryStage.setTitle   (title);

          border.setTop(checkBox);
          border.setCenter(textArea);
          border.setBottom(createBottomBar());

          // Fixed 400x400 initial size; the stylesheet follows the dark-theme flag handed in.
          Scene scene = new Scene(border, 400, 400);
          scene.getStylesheets().add(darkTheme ? "darksheet.css" : "stylesheet.css");
          this.primaryStage.setScene(scene);
          this.primaryStage.show();
    }

    protected HBox createBottomBar() {
          HBox box = new HBox();

          Label label = new Label(" ");
          // The empty label grows to take all spare width, which pushes the spacer and the Close
          // button to the right edge.
          HBox.setHgrow(label, Priority.ALWAYS);
          label.setMaxWidth(Double.MAX_VALUE);
          box.getChildren().add(label);

          Label spacer = new Label("     ");
          box.getChildren().add(spacer);

          Button closeButton = new Button("Close");
          closeButton.setOnAction(e -> primaryStage.close());
          box.getChildren().add(closeButton);

          return box;
    }
}
