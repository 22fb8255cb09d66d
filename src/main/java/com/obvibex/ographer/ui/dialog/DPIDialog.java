/*
 * Asks the user for an image DPI in a modal dialog that holds an explanatory label and a spinner.
 */
package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.widget.FocusSpinner;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.util.Optional;

import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class DPIDialog {


    /**
     * Blocks until the dialog closes. It returns the spinner value when OK was the result and -1
     * otherwise, so callers can read any negative value as "no DPI chosen".
     */
    public double promptForDPI( Worldographer worldographer) {

        Dialog<ButtonType> dialog = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Select Image DPI");
        dialog.setHeaderText("Select Image DPI (Dots Per Inch)");

        Label info = new Label("Dots per inch (2.54 cm) is a bit of metadata added to the file. (The\n" +
                "tile width & height is used for the number of pixels in the image.)\n\n"+
                "It doesn't affect how many dots are in the image, but some image\n" +
                "editors and printers use it for the default display size of an image.\n\n" +
                "72dpi is typical for screen images, 300dpi is typical for printed\n"+
                "images, although the human eye only sees about 150dpi.\n");

        VBox vbox = new VBox();
        vbox.getChildren().add(info);

        HBox hbox = new HBox();

        hbox.getChildren().add(new Label("Enter DPI: "));

        // The spinner runs from 72 to 600 in steps of 1.0 and starts at 72, so any value returned
        // on OK lies in that range.
        Spinner<Double> dpiSpinner = new FocusSpinner<>(72.0, 600.0, 72.0, 1.0);
        hbox.getChildren().add(dpiSpinner);
        vbox.getChildren().add(hbox);

        hbox.setAlignment(Pos.CENTER);

        dialog.getDialogPane().setContent(vbox);
        ButtonType ok = new ButtonType("OK");
        dialog.getDialogPane().getButtonTypes().addAll(ok);

        Optional<ButtonType> result = dialog.showAndWait();

        if(result.isPresent() && result.get() == ok) {
            return dpiSpinner.getValue();
        } else {
            // Reached whenever the dialog ends without OK as its result.
            return -1;
        }

    }





}
