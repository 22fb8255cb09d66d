/*
 * Base class for configuration windows that run as a JavaFX Application on a Stage owned by the
 * main Worldographer window. The constructor stores the window size and calls the subclass's
 * setValues to fill the title and help strings. start then lays out a BorderPane: a label and help
 * button on top, the subclass's grid in the centre, and Close and Apply buttons at the bottom.
 * Subclasses build the grid and decide in applyChanges what Apply writes back.
 */
package com.obvibex.ographer.ui.configure;

import com.obvibex.ographer.ui.Worldographer;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.TextAlignment;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.kordamp.ikonli.javafx.FontIcon;

public abstract class ConfigureScreen extends Application
{
	final Worldographer worldographer;
	Stage primaryStage;

	String title;
	String configureLabel;
	String configureTitle;
	String configureHeader;
	String configureScreenHelpText;
	
	protected final BorderPane border = new BorderPane();

	//Basic dialog sizes
	int width;
	int height;

	public ConfigureScreen(Worldographer worldographer, int width, int height)
	{
		this.worldographer = worldographer;
		this.width = width;
		this.height = height;
		
		// setValues runs inside this constructor, before any subclass field initialiser or
		// constructor body. An override should therefore only assign the string fields and must
		// not read subclass state.
		setValues();
		
        // Passes Worldographer.pingUsage a name built from the concrete subclass's simple name, so
        // each screen type reports under its own name.
        Worldographer.pingUsage("http://www.mapmaker.example/usage/configure_"+this.getClass().getSimpleName()+".txt");
	}
	
	public abstract void setValues();

	
	public void start(Stage primaryStage)
	{
		this.primaryStage = primaryStage;
		this.primaryStage.setTitle(title);
		
		// initOwner ties this window to the main stage, and it must be called before show because
		// a stage that is already visible rejects it.
		this.primaryStage.initOwner(worldographer.getPrimaryStage());
		
		// Both bars read the strings set in setValues, and createGrid is the subclass hook that
		// builds the editing controls.
		border.setTop(createTopBar());
		border.setBottom(createBottomBar());
		border.setCenter(createGrid());
		border.setPadding(new Insets(3));

		Scene scene = new Scene(border, width, height);

		this.primaryStage.setScene(scene);
		this.primaryStage.show();

	}

	protected abstract Node createGrid();
	
	protected HBox createBottomBar()
	{
		
		HBox box = new HBox();
		
		// The spacer grows to take the free width, which pushes the buttons to the right edge.
		Label spacer = new Label(" ");
		HBox.setHgrow(spacer, Priority.ALWAYS);
		spacer.setMaxWidth(Double.MAX_VALUE);
		box.getChildren().add(spacer);
		
		Label gap = new Label("     ");
		box.getChildren().add(gap);

		Button closeButton = new Button("Close");
		closeButton.setOnAction((event) ->
		{
			// Close discards edits without calling applyChanges. Both buttons first clear
			// Worldographer's shared color picker list.
			worldographer.colorPickerWithSelectorList.clear();
			primaryStage.close();
		});
		box.getChildren().add(closeButton);
		
		Button applyCloseButton = new Button("Apply");
		applyCloseButton.setOnAction((event) ->
		{
			worldographer.colorPickerWithSelectorList.clear();
			// Apply passes true to mark the change as user initiated and leaves the window open.
			applyChanges(true);
		});
		box.getChildren().add(applyCloseButton);

		return box;
	}
	
	protected abstract void applyChanges(boolean userinitiated);
	
	private HBox createTopBar()
	{
		
		HBox box = new HBox();
		
		Label label = new Label(configureLabel);
		HBox.setHgrow(label, Priority.ALWAYS);
		label.setMaxWidth(Double.MAX_VALUE);
		box.getChildren().add(label);

		Button helpButton = new Button("");
		helpButton.setPadding(new Insets(1, 1, 1, 1));
		FontIcon helpIcon = new FontIcon();
	    helpIcon.setStyle("-fx-icon-code:mdi2i-information;-fx-icon-size:32;");
		helpButton.setGraphic(helpIcon);
		
		helpButton.setTooltip(new Tooltip("Instructions"));
		helpButton.setStyle("-fx-font-size: 9px");
		helpButton.setTextAlignment(TextAlignment.CENTER);
		helpButton.setTextOverrun(OverrunStyle.ELLIPSIS);
		helpButton.setContentDisplay(ContentDisplay.TOP);

		helpButton.setOnAction((event) ->
		{
			Dialog<ButtonType> dialog = new Dialog<>();
			
			dialog.initOwner(primaryStage);
			dialog.setTitle(configureTitle);
			dialog.setHeaderText(configureHeader);
			
			
			//Now set the content of the window
			WebView view = new WebView();
			view.setMinSize(300, 300);
			view.setPrefSize(550, 350);
			WebEngine textengine = view.getEngine();
			// The help text is appended after a style block and loaded as HTML, so it may contain
			// markup such as lists; plain newlines render only as whitespace.
			textengine.loadContent("<style type=\"text/css\">p {font-family: Futura,Trebuchet MS,Arial,sans-serif; font-size:0.875em; padding: 0; margin: 0} h1,h2,h3 {font-family: Futura,Trebuchet MS,Arial,sans-serif; padding: 0; margin: 0}</style>"+configureScreenHelpText);

			dialog.getDialogPane().setContent(view);
			
			ButtonType yes = new ButtonType("OK");
			dialog.getDialogPane().getButtonTypes().addAll(yes);

			dialog.showAndWait();
		});
		
		box.getChildren().add(helpButton);

		return box;
	}
}
