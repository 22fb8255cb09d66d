/*
 * Collects settings for placing buildings on a settlement map and hands them to a background
 * generation task. The menu handler checks that a map is open, warns outside the settlement view,
 * turns any selected points into a polygon and shows a settings dialog. Only when there is a
 * selection does that dialog get a filterable panel of per-type counts and on-road flags.
 * createBuildingsPane fills that panel and stores its controls in two maps shared with the
 * handler, which reads them into MapDataSetup after OK. The handler then caps the population when
 * needed, shows a status dialog and starts the task on a new thread, redrawing the map on success.
 */
package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.typesstyles.FeatureType;
import com.obvibex.ographer.task.GenerateCityTask;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.setup.SetupCityScreen;
import com.obvibex.ographer.ui.widget.FocusSpinner;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Polygon;

public class GenerateBuildingsDialog {
	public void handleGenBuildingsMI(Worldographer worldographer, MapUI mapUI) {
		// With no map data there is nothing to build on, so a notice is shown and the handler
		// stops.
		if (worldographer.getMapUI().getMapData()==null) {
			StandardDialog.showNoMapOpenDialog("Generate Settlement Buildings");
			return;
		}
		
		// Outside the settlement view this is only a warning: OK or closing the dialog continues,
		// and only Cancel stops.
		if (worldographer.getMapUI().viewLevel!=ViewLevel.SETTLEMENT) {
 			Dialog<ButtonType> d2 = new StyledDialog<>();
			d2.setTitle("Generate Settlement Buildings");
			d2.setHeaderText("Generate Settlement Buildings is used for City/Village/Settlement maps.");
			d2.setContentText("This feature is one of the last steps of making a city or village or settlement map.");
			ButtonType ok1 = new ButtonType("OK");
			ButtonType cancel = new ButtonType("Cancel");
			d2.getDialogPane().getButtonTypes().addAll(ok1,cancel);
			Optional<ButtonType> result = d2.showAndWait();

			if (result.isPresent() && result.get() == cancel) {
				return; 
			}	
		}
		
		// Stays null when nothing is selected, which also leaves out the per-type building panel
		// below.
		Polygon selectedAreaPoly = null;

		//If user has selected any points, build the selected area from them
		if ( mapUI.selectPts!=null && mapUI.selectPts.size()>0 ) {
			selectedAreaPoly = new Polygon();
			// Points go in as flat x, y pairs, so a selection of (10,20) and (30,40) becomes [10,
			// 20, 30, 40].
			for (Point2D pt : mapUI.selectPts) {
				selectedAreaPoly.getPoints().add(pt.getX());
				selectedAreaPoly.getPoints().add(pt.getY());
			}
		}
	
		MapDataSetup setup = new MapDataSetup();

		setup.selectedAreaPoly = selectedAreaPoly;
		
		{ //GENERATE BUILDINGS
			Dialog<ButtonType> d2 = new StyledDialog<>();
			d2.setTitle("Generate Settlement Buildings");
			d2.setHeaderText("Select the settings for placing buildings:");
	
		    GridPane grid = new GridPane();
		    grid.setAlignment(Pos.CENTER);
		    grid.setHgap(5);
		    grid.setVgap(5);
		    grid.setPadding(new Insets(5, 5, 5, 5));
			grid.setAlignment(Pos.TOP_CENTER);

			// Population ranges from 1 to 10,000,000 and starts at 5000, the most allowed without
			// the full city preference.
			Spinner<Integer> populationSpinner = new FocusSpinner<Integer>(1, 10000000, 5000) ;  
			grid.add(new Label("Population:"), 0, 3);
			grid.add(populationSpinner, 1, 3);
		    
		    CheckBox denseCB = new CheckBox("Dense Buildings");
		    grid.add(denseCB,1,4);
		    
		    grid.add(new Label("Building Road Distance:"), 0, 5);
		    // Distance is given as 0 to 400 percent of a tile, starting at 20.
		    Spinner<Integer> extraPushBackSpinner = new FocusSpinner<Integer>(0, 400, 20);
		    extraPushBackSpinner.setMaxWidth(100);
		    HBox epbox = new HBox();
		    epbox.getChildren().add(extraPushBackSpinner);
		    epbox.getChildren().add(new Label("% tile"));
		    grid.add(epbox, 1, 5);
		         
		    // Starts on the first option; the chosen string is copied to setup.city.buildingLabels
		    // as is.
		    ComboBox<String> buildingLabelCombo = new ComboBox<>( FXCollections.observableArrayList(SetupCityScreen.buildingLabelOptions) );
			buildingLabelCombo.getSelectionModel().select(0);

			grid.add(new Label("Building Labels:"), 0, 6);
		    grid.add(buildingLabelCombo, 1, 6);

		    // Both maps are keyed by feature type name, filled by createBuildingsPane and read
		    // after OK. With no selection they stay empty, and the setup's building counts and
		    // on-road flags are not set here.
		    Map<String,Spinner<Integer>> spinners = new HashMap<>();
		    Map<String,CheckBox> onRoads = new HashMap<>();
		    
		    // With a selection, the Filter row and the building panel are placed below the
		    // label combo, from row 7 on.
		    if (selectedAreaPoly!=null) { //"FILTER:"
		    	FlowPane buildingsPane = new FlowPane();
			    
			    Label filterLabel = new Label("Filter:");
			    grid.add(filterLabel, 0, 7);

				TextField filterTextField    = new TextField(""); 
				grid.add(filterTextField, 1, 7);
					
				// Pressing Enter rebuilds the panel, reusing the existing controls for the matching
				// types.
				filterTextField.setOnAction(event -> 
					createBuildingsPane(buildingsPane, spinners, onRoads, filterTextField.getText()));
				
			    // A null filter lists every structure type.
			    createBuildingsPane(buildingsPane, spinners, onRoads, null);//no filtering at start; let users select individuals 
			    
			    ScrollPane sp = new ScrollPane(buildingsPane);
			    sp.setMaxSize(400, 400);
		    	
			    // The scroll pane starts at column 0, row 8, and spans two columns and four rows.
			    grid.add(sp,0,8, 2,4);
		    }
		    
			d2.getDialogPane().setContent(grid);
			ButtonType ok1 = new ButtonType("OK");
			ButtonType cancel = new ButtonType("Cancel");
			d2.getDialogPane().getButtonTypes().addAll(ok1,cancel);

			Optional<ButtonType> result = d2.showAndWait();

			// Only Cancel skips generation; OK or closing the dialog proceeds.
			if (result.isPresent() && result.get() == cancel) {
				return; //Skip Generate Steps
			}
			
			// Every spinner created so far counts, including those hidden by the current filter,
			// but only values above zero are kept. A type set to 3 and another left at 0 give a
			// one-entry map.
			if (spinners.size()>0) {
				Map<String,Integer> buildingCounts = new HashMap<>();
				for ( String key : spinners.keySet() ) {
					Integer val = spinners.get(key).getValue();
					if (val>0) {
						buildingCounts.put(key, val);
					}
				}
				setup.city.buildingCounts = buildingCounts;
			}

			if (onRoads.size()>0) {
				Map<String,Boolean> onRoadVals = new HashMap<>();
				// All on-road flags are copied, whether checked or not and whether hidden by the
				// filter or not.
				for ( String key : onRoads.keySet() ) {
					Boolean val = onRoads.get(key).isSelected();
					onRoadVals.put(key, val);
				}
				setup.city.buildingsOnRoads = onRoadVals;
			}

			setup.city.population = populationSpinner.getValue();
			setup.city.dense = denseCB.isSelected();
			setup.city.extraPushBack = extraPushBackSpinner.getValue();
			setup.city.buildingLabels = buildingLabelCombo.getValue();
			
			Integer pop = setup.city.population;

			// Without UserPrefs.FULL_CITY the population is clamped before the task starts, so
			// 12000 becomes 5000; the dialog only reports the change.
			if (pop>5000 && !UserPrefs.FULL_CITY) {
				setup.city.population = 5000;

				Dialog<ButtonType> d3 = new StyledDialog<>();
				d3.setTitle("Population Limit");
				d3.setHeaderText("Population Limit");
				Label statusLabel2 = new Label("The free version of the city building functionality limits cities to\n"
				+ "adding 5000 people at a time. Your population will be reduced to 5000.\n\n"
				+ "Go to store.mapshop.example to get a city/village building license.\n"
				+ "Then go to the File menu and select Check/Update City/Village License.\n");

				d3.getDialogPane().setContent(statusLabel2);
				ButtonType ok2 = new ButtonType("OK");
				d3.getDialogPane().getButtonTypes().addAll(ok2);

				d3.showAndWait();
			}
			
		}
	
		
		Dialog<ButtonType> d = new StyledDialog<>();
		d.setTitle("Worldographer Place Buildings");
		d.setHeaderText("Worldographer Place Buildings                  "); //spaces are for width hack

		Label statusLabel = new Label("Adding buildings               \n   "); //spaces are for width hack
		d.getDialogPane().setContent(statusLabel);
		ButtonType ok = new ButtonType("OK");
		d.getDialogPane().getButtonTypes().addAll(ok);
		// Uses show rather than showAndWait, so the handler goes on to start the task while this
		// dialog stays open until OK.
		d.show();
		
        // JavaFX runs succeeded handlers on the application thread, so the redraw happens there; a
        // failed task does not redraw.
        EventHandler<WorkerStateEvent> onCompletion =
			(WorkerStateEvent t) -> {
				mapUI.draw();
		};

			
		GenerateCityTask generatemaptask = new GenerateCityTask(setup, worldographer, GenerateCityTask.CITYGEN.BUILDINGS, mapUI);
		generatemaptask.setOnSucceeded(onCompletion);
		new Thread(generatemaptask).start();
	}	

	/**
	 * Rebuilds the panel with one box per feature type whose name contains "structure" and, when
	 * given, the filter text, both matched case-insensitively. An empty filter counts as no
	 * filter, and the same pane is returned.
	 */
	public FlowPane createBuildingsPane(FlowPane flowPane, Map<String,Spinner<Integer>> spinners, 
			Map<String,CheckBox> onRoadBoxes, String filter) {
		if ("".equals(filter)) {
			filter = null;
		}
		
		// Clearing removes the old boxes, but entries in the maps stay and are reused for the
		// same key.
		flowPane.getChildren().clear();
	    flowPane.setMaxWidth(550);
	    flowPane.setVgap(5);
	    flowPane.setHgap(5);
			
		
		// Boxes appear in the iteration order of Feature.featureTypes.
		for (String key : Feature.featureTypes.keySet()) {			    
			if (  key.toLowerCase().contains("structure")
					&&  ( filter==null || key.toLowerCase().contains(filter.toLowerCase()) )) {
				VBox box = new VBox(); 
				box.setAlignment(Pos.BOTTOM_CENTER);
				
				FeatureType ft = Feature.featureTypes.get(key);
				ImageView iconView = new ImageView(ft.getIcon()); 
				double w = ft.getIcon().getWidth(), h=ft.getIcon().getHeight();
				
				// Scales the icon so its longer side is 60 pixels while keeping its shape; a 120
				// by 80 icon shows at 60 by 40.
				if (w>h) {
					iconView.setFitWidth(60);
					iconView.setFitHeight(60 * h/w);
				} else {
					iconView.setFitHeight(60);
					iconView.setFitWidth(60 * w/h);
				}
				box.getChildren().add(iconView);
				
				// Reusing the existing spinner keeps a count typed before refiltering; new
				// spinners run from 0 to 1000 and start at 0.
				Spinner<Integer> spinner = spinners.computeIfAbsent(key, k -> new FocusSpinner<Integer>(0, 1000, 0));
				spinner.setMaxWidth(55);
				box.getChildren().add(spinner);

				// New on-road boxes start checked; existing ones keep their state.
				CheckBox onRoad = onRoadBoxes.get(key);
				if (onRoad==null) {
					onRoad = new CheckBox("On Road?");
					onRoad.setSelected(true);
					onRoadBoxes.put(key, onRoad);
				}
				box.getChildren().add(onRoad);
				
				
				Label keyLabel = new Label(key);
				keyLabel.setTooltip(new Tooltip(key));
				keyLabel.setMaxWidth(90);
				// Long names are cut at the start, so their ending stays visible within 90 pixels;
				// the tooltip shows the full name.
				keyLabel.setTextOverrun(OverrunStyle.LEADING_ELLIPSIS);
				box.getChildren().add(keyLabel);
				
				flowPane.getChildren().add(box);
			}
		}	
		
		return flowPane;
	}
	




}
