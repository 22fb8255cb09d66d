/*
 * Asks for deciduous, evergreen and tropical vegetation percentages and starts a background task
 * that adds vegetation to a settlement map. First it checks that a map is open and, outside the
 * settlement view, shows an optional warning. The chosen values then go into a fresh MapDataSetup,
 * a status dialog opens and a Vegetation layer is ensured. Finally the task runs on a new thread
 * and redraws the map on success.
 */
package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.task.GenerateCityTask;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.widget.FocusSpinner;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.util.List;
import java.util.Optional;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;

public class GenerateVegetation {
	public void handleGenVegetationMI(Worldographer worldographer, MapUI mapUI) {
		if (mapUI.getMapData()==null) {
			StandardDialog.showNoMapOpenDialog("Generate Vegetation");
			return;
		}
		
		// Only Cancel stops here; OK or closing the warning continues.
		if (mapUI.viewLevel!=ViewLevel.SETTLEMENT) {
			Dialog<ButtonType> d2 = new StyledDialog<>();
			d2.setTitle("Generate Vegetation");
			d2.setHeaderText("Generate Vegetation is used for City/Village/Settlement maps.");
			d2.setContentText("This feature is the last step of making a city or village or settlement map.");
			ButtonType ok1 = new ButtonType("OK");
			ButtonType cancel = new ButtonType("Cancel");
			d2.getDialogPane().getButtonTypes().addAll(ok1,cancel);
			Optional<ButtonType> result = d2.showAndWait();

			if (result.isPresent() && result.get() == cancel) {
				return; 
			}	
		}
		
		{ //GENERATE Vegetation
			Dialog<ButtonType> d2 = new StyledDialog<>();
			d2.setTitle("Generate Vegetation Buildings");
			d2.setHeaderText("Select the percentage of vegetation:");

		    GridPane grid = new GridPane();
		    grid.setAlignment(Pos.CENTER);
		    grid.setHgap(5);
		    grid.setVgap(5);
		    grid.setPadding(new Insets(5, 5, 5, 5));
			grid.setAlignment(Pos.TOP_CENTER);

			// Each spinner is limited to 0 to 100 on its own, and the three values are passed on
			// separately.
			Spinner<Integer> deciduousSpinner = new FocusSpinner<Integer>(0, 100, 20);  
			Spinner<Integer> evergreenSpinner = new FocusSpinner<Integer>(0, 100, 5);
			Spinner<Integer> tropicalSpinner  = new FocusSpinner<Integer>(0, 100, 0);  

			grid.add(new Label("Decididuous:"), 0, 0);
			grid.add(deciduousSpinner, 1, 0);

			grid.add(new Label("Evergreen:"), 0, 1);
			grid.add(evergreenSpinner, 1, 1);
		    
			grid.add(new Label("Tropical:"), 0, 2);
			grid.add(tropicalSpinner, 1, 2);

			d2.getDialogPane().setContent(grid);
			ButtonType ok1 = new ButtonType("OK");
			ButtonType cancel = new ButtonType("Cancel");
			d2.getDialogPane().getButtonTypes().addAll(ok1,cancel);

			Optional<ButtonType> result = d2.showAndWait();

			// Only Cancel stops; closing the dialog any other way proceeds with the current
			// values.
			if (result.isPresent() && result.get() == cancel) {
				return; 
			}

			MapDataSetup setup = new MapDataSetup();
			setup.city.deciduous = deciduousSpinner.getValue();
			setup.city.tropical  = tropicalSpinner.getValue();
			setup.city.evergreen = evergreenSpinner.getValue();
			
			Dialog<ButtonType> d = new StyledDialog<>();
			d.setTitle("Worldographer City Vegetation");
			d.setHeaderText("Creating Vegetation");
			Label statusLabel = new Label("Creating Vegetation");
			d.getDialogPane().setContent(statusLabel);
			ButtonType ok = new ButtonType("OK");
			d.getDialogPane().getButtonTypes().addAll(ok);
			// Opened with show so the task can start while the dialog stays up until OK.
			d.show();

			// The layer is found by name, so later runs reuse the one created the first time.
			MapLayer veglayer = mapUI.getMapData().getMapLayer("Vegetation");
			
			if (veglayer==null) {
				veglayer = new MapLayer("Vegetation");

				//Insert the new layer next to the Features layer
				List<MapLayer> layers = mapUI.getMapData().getMapLayers();
				// The new layer goes right after the layer named Features; if there is none, the
				// loop ends and the layer is not added to the list.
				for (int i=0;i<layers.size();i++) {
					if (layers.get(i).getName().equals("Features")) {
						mapUI.getMapData().getMapLayers().add(i+1,veglayer);
						// When the layers table exists, it gets the layer at the same index so it
						// matches the map's list.
						if (worldographer.layersToolbox.layersTableView!=null) {
							worldographer.layersToolbox.layersTableView.getItems().add(i+1, veglayer);
						}
						break;
					}
				}
			}
			
	        EventHandler<WorkerStateEvent> onCompletion =
				(WorkerStateEvent t) -> {
					// Runs on the JavaFX application thread once the task succeeds.
					mapUI.draw();
			};

			
			
			GenerateCityTask generatemaptask = new GenerateCityTask(setup, worldographer, GenerateCityTask.CITYGEN.VEGETATION, mapUI);
			generatemaptask.setOnSucceeded(onCompletion);
			new Thread(generatemaptask).start();
			
		}
	}




}
