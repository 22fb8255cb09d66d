package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.map.MapProjection;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.widget.DraggableTab;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.util.Locale;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Toggle;
import javafx.scene.input.MouseEvent;

public class StartNewMapDialog {

	public MapUI startNewMap(MapDataSetup data, Worldographer worldographer) {
		return startNewMap(data, worldographer, false);
	}
	public MapUI startNewMap(MapDataSetup setup, Worldographer worldographer, boolean preview) {
		final MapData mapData = new MapData(setup);
		if (setup.filename != null) {
			mapData.setFile(setup.filename);
		}

		String lastViewLevel = setup.lastViewLevel;
		final ViewLevel initialvl;

		//If there is no lastViewLevel, use best guess for where they were.
		if (lastViewLevel != null && !"".equals(lastViewLevel)) {
			// A non-empty saved level must exactly match a ViewLevel constant name, or valueOf
			// throws IllegalArgumentException and the map does not open.
			initialvl = ViewLevel.valueOf(lastViewLevel);
		} else {
			// Without a saved level, start on the first level that has terrain, in the order
			// WORLD, CONTINENT, KINGDOM, PROVINCE, BATTLEMAT, SETTLEMENT. If none has terrain,
			// fall back to COSMIC without checking it.
			ViewLevel initvl = ViewLevel.WORLD;
			if (mapData.getTerrain(initvl) == null) {
				initvl = ViewLevel.CONTINENT;
			}
			if (mapData.getTerrain(initvl) == null) {
				initvl = ViewLevel.KINGDOM;
			}
			if (mapData.getTerrain(initvl) == null) {
				initvl = ViewLevel.PROVINCE;
			}
			if (mapData.getTerrain(initvl) == null) {
				initvl = ViewLevel.BATTLEMAT;
			}
			if (mapData.getTerrain(initvl) == null) {
				initvl = ViewLevel.SETTLEMENT;
			}
			if (mapData.getTerrain(initvl) == null) {
				initvl = ViewLevel.COSMIC;
			}

			// When any shapes exist, the first shape's level overrides the terrain-based guess,
			// even if that level has no terrain.
			if (mapData.getShapes() != null && mapData.getShapes().size() > 0) {
				initvl = mapData.getShapes().get(0).getCurrentShapeViewLevel();
				for (MapShape ms : mapData.getShapes()) {
					if (ms.getCurrentShapeViewLevel() != initvl) {
						// Shapes on other view levels are not handled; the first shape's level is used.
					}
				}
			}

			initialvl = initvl;
		}
		// This runs only after the view level is settled, so a bad saved level name stops here
		// before any usage is reported.
		pingUsage(setup);

		return setupMapUI(mapData, worldographer, preview, initialvl);
	}

    /**
     * Take the setup data and launch the main worldographer screen accounting for processing that the GUI
     * components will do that requires certain settings to be set in the correct order and such.
     * @param mapData  The map data for this particular view of the map/file.
     * @param worldographer  The main app object which is connected with this particular view of the map.
     * @param preview  If true, only the MapUI is created and returned.
     * @param initialvl  The view level to start on.
     * */
    public MapUI setupMapUI(final MapData mapData, final Worldographer worldographer,  boolean preview, final ViewLevel initialvl) {

    	// The MapUI is built before the preview check, so a preview gets a fully constructed view
    	// that is never attached to the app.
    	MapUI mapUI = new MapUI(mapData, initialvl, worldographer.WLogger);
    	//A preview only needs the MapUI, without adding it to the app
		if (preview) {
			return mapUI;
		}
    	// This must come before any Worldographer.getMapUI() call below, since those calls read
    	// the map set here.
    	worldographer.setMapUI(mapUI);

	    if (mapData.getTileOrientation() == HexOrientation.SQUARE) {
	        mapData.getGrid().setSquare(1);
	    }

		mapData.setupUndoRedoHandler(worldographer.WLogger);

		// Unsaved maps are named from a shared counter, which only advances for them. For example,
		// two new maps give "Map 1" and "Map 2" when the count starts at 1, and loaded files leave
		// the count unchanged.
		String tabname = "Map " + Worldographer.mapcount;
		if (mapData.getFile() != null) {
			tabname = mapData.getFile().getName();
		} else {
			Worldographer.mapcount++;
		}

		DraggableTab tab = new DraggableTab(tabname);
		System.out.println("Adding MapUI: " + tabname);
		tab.setContent(Worldographer.getMapUI());
		System.out.println("Added MapUI: " + tabname);
		// Closing the last tab also removes the right-hand controls from the split pane. This
		// happens only if the close is not cancelled.
		tab.setOnCloseRequest(e -> {
			if (((MapUI)tab.getContent()).getController().getUndoRedoHandler().isChanged()) {
				StyledDialog<ButtonType> d = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Confirm Close");
				d.setHeaderText("Changes Not Saved.");
				d.getDialogPane().setContent(new Label("Changes you've made to the map you're closing haven't been saved.\n\nAre you sure you wish to close the tab?"));
				ButtonType yes = new ButtonType("OK");
				ButtonType cancel = new ButtonType("Cancel");
				d.getDialogPane().getButtonTypes().addAll(yes, cancel);

			     Optional<ButtonType> result = d.showAndWait();
			     // Only an explicit Cancel keeps the tab open; closing the dialog any other way
			     // lets the close go ahead.
			     if (result.isPresent() && result.get() == cancel) {
			    	 e.consume();
			     } else {
			    	 if (worldographer.tabPane.getTabs().size()==1) {
			    		 worldographer.splitPane.getItems().remove(worldographer.rightControls);
			    	 }
			     }
			} else {
				if (worldographer.tabPane.getTabs().size()==1) {
					worldographer.splitPane.getItems().remove(worldographer.rightControls);
				}
			}

		});
		worldographer.tabPane.getTabs().add(tab);
		worldographer.tabPane.getSelectionModel().select(tab);

		//Add listeners and controls the first time a tab is added
		if (worldographer.tabPane.getTabs().size()==1) {
			worldographer.toggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
				@Override
				public void changed(ObservableValue<? extends Toggle> observable,
						Toggle oldToggle, Toggle newToggle) {
					Worldographer.getMapUI().hoverObject = null;
					Worldographer.getMapUI().getCurrentObjects().clear();
					if (!worldographer.viewOptions.noteButton.isSelected() ) {
						Worldographer.getMapUI().getMapData().getShow().setNotes(false); //Hide notes unless the note button is selected
					}
					Worldographer.getMapUI().draw(); //Redraw so the previous tool's highlighting is cleared
				}
			});

			if (!worldographer.worldographerMenuBar.toolboxMenuItem.isSelected()) {
				worldographer.createRightTabControls(initialvl);
			}
		}

		//Set toolbox filters for the initial view level
		if (initialvl.equals(ViewLevel.BATTLEMAT)) {
			worldographer.terrainToolbox.terrainFilterComboBox.getSelectionModel().select("Floor");
			worldographer.featuresToolbox.featureFilterComboBox.getSelectionModel().select("Battlemat");
		} else if (initialvl.equals(ViewLevel.COSMIC)) {
			worldographer.terrainToolbox.terrainFilterComboBox.getSelectionModel().select("Cosmic");
			worldographer.featuresToolbox.featureFilterComboBox.getSelectionModel().select("Cosmic");
		} else if (initialvl.equals(ViewLevel.SETTLEMENT)) {
			worldographer.terrainToolbox.terrainFilterComboBox.getSelectionModel().select("Floor");
			worldographer.featuresToolbox.featureFilterComboBox.getSelectionModel().select("Structure");
		} else { //Start on Classic unless map ratio indicates otherwise
			// This is the tile width-to-height ratio. For example, 70/40 = 1.75 selects the column
			// isometric filters, 64/48 ≈ 1.33 selects row isometric, and 1.0 selects Classic. If
			// both values are integers, the division truncates and never lands in either isometric
			// range.
			double ratio = Worldographer.getMapUI().getMapData().getTileWidth()/Worldographer.getMapUI().getMapData().getTileHeight();
			if (ratio > 1.65 && ratio < 1.8) {
				worldographer.terrainToolbox.terrainFilterComboBox.getSelectionModel().select("ISO Cols");
				worldographer.featuresToolbox.featureFilterComboBox.getSelectionModel().select("Isometric Region");
			} else if (ratio > 1.25 && ratio < 1.4) {
				worldographer.terrainToolbox.terrainFilterComboBox.getSelectionModel().select("ISO Rows");
				worldographer.featuresToolbox.featureFilterComboBox.getSelectionModel().select("Isometric Region");
			} else {
				worldographer.terrainToolbox.terrainFilterComboBox.getSelectionModel().select("Classic");
				worldographer.featuresToolbox.featureFilterComboBox.getSelectionModel().select("Classic");
			}
		}

		worldographer.terrainToolbox.updateTerrainButtonsFlow();
		worldographer.featuresToolbox.updateFeatureButtons();

		// Handlers are added on every call, but each new MapUI has its own canvas, so handlers do
		// not stack on one canvas.
		Worldographer.getMapUI().canvas
			.addEventHandler(MouseEvent.MOUSE_MOVED, event -> worldographer.handleMouseMoved(event) );
		Worldographer.getMapUI().canvas
			.addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> worldographer.handleMouseDragged(event) );
		Worldographer.getMapUI().canvas
			.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> worldographer.handleMouseReleased(event) );
		Worldographer.getMapUI().canvas
			.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> worldographer.handleMouseClicked(event) );
		Worldographer.getMapUI().canvas
			.addEventHandler(MouseEvent.MOUSE_EXITED, event -> worldographer.handleMouseExited(event) );
		Worldographer.getMapUI().canvas.setOnScroll(event -> worldographer.handleScrollEvent(event, mapData) );
		return Worldographer.getMapUI();
    }

	/** Determine the map size and such as well as the tile style for the purposes of tracking usage.*/
	private void pingUsage(final MapDataSetup setup) {
		// The later checks win, so the reported level is the last non-null terrain in this order.
		// This differs from the order used in startNewMap. WORLD is kept when every terrain is
		// null.
		ViewLevel vl = ViewLevel.WORLD;
		if (setup.worldTerrain != null) { vl = ViewLevel.WORLD; }
		if (setup.continentTerrain != null)   { vl = ViewLevel.CONTINENT; }
		if (setup.provinceTerrain != null)    { vl = ViewLevel.PROVINCE; }
		if (setup.kingdomTerrain != null)     { vl = ViewLevel.KINGDOM; }
		if (setup.settlementTerrain != null)  { vl = ViewLevel.SETTLEMENT; }
		if (setup.battleMatTerrain != null)   { vl = ViewLevel.BATTLEMAT; }
		if (setup.cosmicTerrain != null)      { vl = ViewLevel.COSMIC; }


		// For non-flat projections the size is reported by triangle size rather than columns and
		// rows.
		String size = "triangle-"+setup.view.triangleSize; //reports the triangle size as the map size
		MapProjection mapProjection = setup.mapProjection;
		if (mapProjection == MapProjection.FLAT) {
			Terrain[][] ter = setup.getTerrainByViewLevel(vl);
			// This expects the chosen level's terrain to be non-null with at least one column.
			// Otherwise indexing ter[0] fails.
			int columns = ter.length;
			int rows = ter[0].length;
			size = columns+"-"+rows;
		}

		String orientation = setup.hexOrientation.toString();
		if (orientation.contains(" ")) {
			// Only the first word of the orientation name is kept. For example, a name like "Flat
			// Top" gives "Flat".
			orientation = orientation.substring(0,orientation.indexOf(" "));
		}

		String loadOrCreate = "Create";
		if (setup.filename!=null) {
			loadOrCreate = "Load";
		}

		//No terrain style saved, so guess based on terrain in use
		Object terrainStyle = setup.terrainStyle;
		if (terrainStyle == null) {
			Terrain[][] ter = setup.getTerrainByViewLevel(vl);
			//Just pick 5 random terrains to examine
			for (int i=0; i < 5; i++) {
				// Five random cells are sampled, so the guess can vary between runs. Any terrain
				// type name containing "iso" marks the style as Isometric.
				Terrain random = ter[(int)(Math.random()*ter.length)][(int)(Math.random()*ter[0].length)];
				if (random.getTypeName().toLowerCase(Locale.ROOT).contains("iso")) {
					terrainStyle = "Isometric";
					break;
				}
			}
			//Still null?
			if (terrainStyle == null) {
				terrainStyle = "Classic";
			}
		}

		// The result is one URL path segment made of the parts joined by underscores, for example
		// Create_WORLD_Classic_Flat_FLAT_40-30.txt.
		Worldographer.pingUsage("http://www.mapmaker.example/usage/"+
				loadOrCreate+"_"+
				vl+"_"+
				terrainStyle+"_"+
				orientation+"_"+
				mapProjection+"_"+
				size+
				".txt");
	}
}
