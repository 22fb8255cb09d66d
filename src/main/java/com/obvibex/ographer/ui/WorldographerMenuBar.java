package com.obvibex.ographer.ui;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.generator.world.WorldAndNameData;
import com.obvibex.ographer.information.Information;
import com.obvibex.ographer.io.FileSaveLoad;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapDataSetTerrain;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.map.MapLogic;
import com.obvibex.ographer.map.MapProjection;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.LabelStyle;
import com.obvibex.ographer.model.typesstyles.ShapeStyle;
import com.obvibex.ographer.task.ExportNotesTask;
import com.obvibex.ographer.task.GenerateEmpiresTask;
import com.obvibex.ographer.ui.configure.ConfigureMapKeyFrame;
import com.obvibex.ographer.ui.dialog.BlueColorShiftDialog;
import com.obvibex.ographer.ui.dialog.ChildMapNumTilesDialog;
import com.obvibex.ographer.ui.dialog.CityGeneratorUI;
import com.obvibex.ographer.ui.dialog.ConvertUnderlayMapDialog;
import com.obvibex.ographer.ui.dialog.CreateChildMapDialog;
import com.obvibex.ographer.ui.dialog.DPIDialog;
import com.obvibex.ographer.ui.dialog.ExpandShrinkTilesDialog;
import com.obvibex.ographer.ui.dialog.ExportPDFDialog;
import com.obvibex.ographer.ui.dialog.GenerateRiversDialog;
import com.obvibex.ographer.ui.dialog.LicenseDialog;
import com.obvibex.ographer.ui.dialog.MapLevelDialog;
import com.obvibex.ographer.ui.dialog.MemoryDialog;
import com.obvibex.ographer.ui.dialog.OtherDialog;
import com.obvibex.ographer.ui.dialog.StandardDialog;
import com.obvibex.ographer.ui.dialog.StartNewMapDialog;
import com.obvibex.ographer.ui.dialog.UpdaterDialog;
import com.obvibex.ographer.ui.setup.SetupBattlematScreen;
import com.obvibex.ographer.ui.setup.SetupCityScreen;
import com.obvibex.ographer.ui.setup.SetupCosmicScreen;
import com.obvibex.ographer.ui.setup.SetupWorldRegionScreen;
import com.obvibex.ographer.ui.toolbox.ViewLevelBox;
import com.obvibex.ographer.ui.widget.FocusSpinner;
import com.obvibex.ographer.ui.widget.StyledDialog;
import com.obvibex.ographer.ui.widget.WorldographerConfigMenuBar;
import com.obvibex.ographer.undo.CopyDataHolder;
import com.obvibex.ographer.undo.PointInt;
import com.obvibex.ographer.undo.UndoAction;
import com.obvibex.ographer.undo.UndoActionGroup;
import com.obvibex.ographer.util.Base64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.TreeMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.animation.PathTransition;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.transform.Rotate;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;
import javafx.util.Pair;

import javax.imageio.ImageIO;

/**
 * Menus and items that are added, removed or read outside createMenuBar are held as fields, so the
 * setup*Menu methods and the private handlers can reach them after the bar is built.
 */
public class WorldographerMenuBar {
	/**
	 * The one MenuBar, placed on the left of the BorderPane that createMenuBar returns. Its menus
	 * start as File, Edit, Options, Tools, Configure, Data, Help (indices 0 to 6), so inserting a
	 * Generate menu at index 5 puts it between Configure and Data.
	 */
	final MenuBar menuBar = new MenuBar();
	/**
	 * Assigned in createMenuBar; setupWorldKingdomMenu and setupBattlematMenu insert their
	 * style-switch pair at positions 1 and 2, directly after the Expand/Shrink item at position 0.
	 */
	Menu menuTools;

	/**
	 * Both Generate menus carry the same title; setupWorldKingdomMenu and setupSettlementMenu each
	 * show one of them and remove the other, and setupBattlematMenu removes both.
	 */
	Menu menuGenerateWorld;
	Menu menuGenerateCity;

	/**
	 * Created in createMenuBarFile and refilled by updateRecentMapsMenu, which therefore needs
	 * createMenuBar to have run first or getItems() is called on null.
	 */
	Menu openRecentMap;
	/**
	 * Generator items for the world/kingdom and settlement Generate menus; each gets its handler
	 * in createMenuBar.
	 */
	MenuItem genChildMapItem, genMapLevelItem, deleteMapLevelItem, genCoastsItem, genRiversItem, regenResourcesItem
	   , delCoastsItem, genEmpiresItem, getHexCrawlItem, genCoastItem, genRiverItem, genRegionRoadsItem
	   , genMainRoadsItem, genWallItem, genBuildingsItem, genVegetationItem;
	/**
	 * selectItem mirrors its state onto the toolbar's select-area toggle; autoSaveItem saves its
	 * state under the "autoSave" preference, which defaults to true.
	 */
	public CheckMenuItem selectItem, autoSaveItem;
	MenuItem windowSizeItem;
	/**
	 * Created with no handler and no stored default here, so it starts unchecked each time the bar
	 * is built.
	 */
	CheckMenuItem showHoverDetailsItem;

	/**
	 * Public so other code can read them; each writes its checked state to a UserPrefs key as soon
	 * as it is toggled.
	 */
	public CheckMenuItem autoUpdateOtherLevelsItem, selectFeatureWhenPlaced, addEdgesToShapesItem;
	CheckMenuItem selectInsidePolygonsItem;
	public CheckMenuItem scrollWheelItem;
	/**
	 * The two terrain-style items and the two icon-style items are swapped in and out of menuTools
	 * by the setup*Menu methods according to the kind of map shown.
	 */
	MenuItem switchTerrainClassicMenuItem, switchTerrainIsoMenuItem, switchIconsRealMenuItem, switchIconsSimpleMenuItem;

	/**
	 * The exclude options are read at the moment Cut, Copy or Delete runs and passed into a new
	 * CopyDataHolder; alignPasteWithGridMI is read at Paste time and starts checked.
	 */
	CheckMenuItem excludeTerrainMI, excludeExtraTerrainMI, excludeFeaturesMI, excludeShapesMI, excludeLabelsMI, alignPasteWithGridMI;

	/**
	 * Chooses between floating toolboxes (checked) and the right-hand tab pane (unchecked); it is
	 * also handed to every toolbox's openCloseButton so the toolbox can tell which mode is active.
	 */
	public CheckBox toolboxMenuItem;

	/**
	 * Shared application object through which every handler reaches the stage, toolboxes, status
	 * line and clipboard.
	 */
	public final Worldographer worldographer;
	/**
	 * One settlement generator UI, created once in the constructor and reused by every settlement
	 * Generate item.
	 */
	private final CityGeneratorUI generatorUI;
	/**
	 * Looks the map UI up again on each call, so a handler always acts on the map that is open
	 * when it runs, not on the one open when the bar was built.
	 */
	MapUI mapUI () { return Worldographer.getMapUI(); }

	/** The blank battlemat, tilesWide x tilesHigh, that Make Dungeon Geomorph Map loads its pieces into. */
	public static MapDataSetup geomorphSetup(int tilesWide, int tilesHigh) {
		// The array is indexed [x][y], so its length is the width and tx[0].length the height,
		// matching the tilesWide and tilesHigh arguments.
		Terrain[][] tx = new Terrain[tilesWide][tilesHigh];

		MapDataSetup setup = new MapDataSetup();

		// Each cell gets its own new Terrain object rather than one shared instance, so changing
		// one cell's object does not show up in the other cells.
		for(int y=0; y<tx[0].length; y++)
			for(int x=0; x<tx.length; x++)
				tx[x][y] = new Terrain("Empty", true);

		// The same array is stored twice, as the battlemat level's terrain and as
		// battleMatTerrain, so both fields refer to one grid.
		setup.type = MapData.Type.BATTLEMAT;
		setup.setTerrainByViewLevel( ViewLevel.BATTLEMAT, tx );
		// Every geomorph map uses 50 by 50 square tiles on a flat projection, and the pieces
		// loaded afterwards are placed onto this grid.
		setup.hexWidth = 50;
		setup.hexHeight = 50;
		setup.hexOrientation = HexOrientation.SQUARE;
		setup.mapProjection = MapProjection.FLAT;
		setup.generateOneTerrain = true;
		setup.solidTerrain = "Blank";
		setup.battleMatTerrain = tx;
		// The label and shape style maps start empty and are filled with the battlemat defaults,
		// so the new map has its styles before any piece is loaded into it.
		setup.labelStyles = new HashMap<>();
		LabelStyle.setupLabelStyles(setup.labelStyles, ViewLevel.BATTLEMAT);
		setup.shapeStyles = new HashMap<>();
		ShapeStyle.setupShapeStyles(setup.shapeStyles, ViewLevel.BATTLEMAT);
		return setup;
	}

	/** The boxes around the doors and windows on the battlemat that Break Up Walls and the battlemat generators cut the walls at. */
	public static List<Rectangle> doorWindowBoxes(List<Feature> features) {
		List<Rectangle> doorWindowBoundingBoxes = new ArrayList<>();
		// Features with no battlemat location are skipped. The name test is a lowercase substring
		// match, so a type name such as "Trapdoor" or "Window Bars" counts as well as "Door".
		for (Feature f : features) { //Make temp shapes for doors or windows
			Point2D fpt = f.getLocation( ViewLevel.BATTLEMAT );
			if (fpt != null && (f.getTypeName().toLowerCase().contains("door") || f.getTypeName().toLowerCase().contains("window"))) {
				// Width is the feature's scale times 1.5, with a floor: a result below 5 is raised
				// to 10. Scale 2 gives 3, raised to 10; scale 4 gives 6, kept as is, so widths
				// between 5 and 10 pass through unchanged.
				double fw = f.getScaleFallbackType() * 1.5;
				if(fw<5) fw = 10;
				// Height factor fallbacks, in order: the feature's own height scale; then scale
				// times icon height divided by icon size, when the type has an icon height; then
				// the type's height scale; then the type's plain scale. Scale 2 with icon height
				// 50 and icon size 100 gives 1.0.
				double htFactor = f.getScaleHt();
				if(htFactor<=0 && f.getType().getIconHeight()>0) htFactor = (f.getScale() * f.getType().getIconHeight()) / f.getType().getIconSize();
				if(htFactor<=0) htFactor = f.getScaleHtFallbackType();
				if(htFactor<=0) htFactor = f.getScaleFallbackType();
				// A height factor of 1.0 gives 1.5, which is raised to the floor of 10; unlike the
				// width, any height below 10 is raised.
				double fh = htFactor * 1.5;
				if(fh<10) fh = 10;
				// Turns near 90 or 270 degrees swap the width and height, as on a vertical wall.
				// Negative turns (the mouse wheel and the Rotate spinner give them) are taken into 0-360 first.
				double turn = (f.getRotate() % 360 + 360) % 360;
				// The bounds are strict, so exactly 45, 135, 225 or 315 degrees keep the sizes as
				// they are. A rotation of -90 becomes (-90 + 360) % 360 = 270 and swaps width and
				// height; 100 swaps too; 180 does not.
				if((turn > 45 && turn < 135) || (turn > 225 && turn < 315)) {
					double temp = fh;
					fh = fw;
					fw = temp;
				}
				// With a location of (100, 200), fw 10 and fh 6 this gives the box Rectangle(90,
				// 194, 10, 6).
				double fx = fpt.getX() - fw;
				double fy = fpt.getY() - fh;
				// x and y are the top-left corner: location minus half-size. The half-sizes
				// are passed, as breakUpARoomOrWallForDoorsWindows doubles them.
				doorWindowBoundingBoxes.add(new Rectangle(fx, fy, fw, fh));
			}
		}
		// An empty feature list, or one with no doors or windows, gives an empty list.
		return doorWindowBoundingBoxes;
	}

	/**
	 * Only stores the application object and builds the settlement generator UI; no menu exists
	 * until createMenuBar is called.
	 */
	public WorldographerMenuBar (Worldographer worldographer) {
		this.worldographer = worldographer;
		generatorUI = new CityGeneratorUI(worldographer);
	}

	/**
	 * Builds every menu and the toolbox and status strips and returns a BorderPane with the menu
	 * bar on the left, the status pane in the centre and the toolbox buttons on the right.
	 * createMenuBarFile runs early because the File menu, and openRecentMap with it, must exist
	 * before anything calls updateRecentMapsMenu.
	 */
	public Node createMenuBar() {
		//**FILE MENU**
		Menu menuFile = new Menu("File");
		//** EDIT MENU**
		Menu menuEdit = new Menu("Edit");
		//**OPTIONS MENU**
		Menu menuOptions = new Menu("Options");
		//**TOOLS MENU**
		menuTools = new Menu("Tools");
		//**CONFIGURE MENU**
		Menu menuConfigure = new Menu("Configure");
		//**CITY/FORT/DUNGEON MENU ITEMS**
		menuGenerateCity = new Menu("Generate");
		//**WORLD/KINGDOM MENU ITEMS**
		menuGenerateWorld = new Menu("Generate");
		//**DATA MENU**
		Menu menuData = new Menu("Data");
		//**HELP MENU**
		Menu menuHelp = new Menu("Help");
		//** UPDATE MENU **
		Menu menuUpdate = new Menu("Update Available");

		// Shown only in the extra update menu, which exists only when the outdated check below
		// returns true.
		MenuItem updateMI = new MenuItem("Get Update Info");
		updateMI.setOnAction(event -> {
			new UpdaterDialog().getUpdateInfo(worldographer.getPrimaryStage(), "2.09");
		});

		// The menus go onto the bar while still empty; their items are added further down, and
		// JavaFX shows the items added later.
		menuBar.getMenus().addAll(menuFile, menuEdit, menuOptions, menuTools, menuConfigure, menuData, menuHelp);
		// When the check returns true the update menu is appended after Help, at index 7, so it
		// does not shift the index-5 slot used for the Generate menus.
		if(new UpdaterDialog().checkIsOutdated("2.09")) {
			menuUpdate.getItems().addAll(updateMI);
			menuBar.getMenus().add(menuUpdate);
		}

		// The BorderPane returned at the end; the menu bar is its left child, the status pane its
		// centre and the toolbox strip its right child.
		BorderPane box = new BorderPane();
		box.setLeft(menuBar);

		createMenuBarFile(menuFile);

		// Passed to WorldographerConfigMenuBar further down, which places it in the Configure
		// menu.
		MenuItem saveConfig = new MenuItem("Save Configuration");
		saveConfig.setOnAction(event -> {
			// The success alert appears only when saveAsFile returns true; on false this handler
			// shows nothing more.
			boolean success = new FileSaveLoad(worldographer).saveAsFile(true);
			if(success) {
				Alert alert = new Alert(Alert.AlertType.INFORMATION);
				alert.setTitle("Save Successful");
				alert.setHeaderText("Save Successful");
				alert.setContentText("The file was successfully saved.");
				alert.showAndWait();
			}
		});

		// Also handed to WorldographerConfigMenuBar for the Configure menu.
		MenuItem loadConfig = new MenuItem("Load Configuration");
		loadConfig.setOnAction(event -> {
			FileChooser fc = new FileChooser();
			FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Worldographer XML (*.wxx)", "*.wxx" );
			fc.getExtensionFilters().add(extFilter);

			File d = FileSaveLoad.getLastUsedDir();
			if(d!=null)
				fc.setInitialDirectory(d);
	
			File f = fc.showOpenDialog(worldographer.getPrimaryStage());
			if(f !=null) {
				// Same call as File > Open except for the second argument, true here and false
				// there; the two Integer.MAX_VALUE positions, rotation 0 and no doubling are the
				// values Open also passes.
				new FileSaveLoad(worldographer).loadFile(f, true, Integer.MAX_VALUE,Integer.MAX_VALUE, 0, false );
			}
		});

		// Undo and Redo return silently when no map with data is open, without the no-map dialog
		// that other items show.
		MenuItem undoItem = new MenuItem("Undo");
		undoItem.setAccelerator(new KeyCodeCombination(KeyCode.Z, KeyCombination.SHORTCUT_DOWN));
		undoItem.setOnAction(event -> {
			if ( worldographer.getMapUI() == null || worldographer.getMapUI().getMapData() == null ) {
				return;
			}
			// After the undo handler restores the earlier state, the selection controls and layer
			// list are refreshed before the redraw so they match what is drawn.
			worldographer.getMapUI().getController().getUndoRedoHandler().handleUndo();

			worldographer.updateSelectionControls();
			worldographer.updateLayersToolbox();
			worldographer.getMapUI().draw();
		});
		MenuItem redoItem = new MenuItem("Redo");
		redoItem.setAccelerator(new KeyCodeCombination(KeyCode.Y, KeyCombination.SHORTCUT_DOWN));
		redoItem.setOnAction(event -> {
			if ( worldographer.getMapUI() == null || worldographer.getMapUI().getMapData() == null ) {
				return;
			}
			worldographer.getMapUI().getController().getUndoRedoHandler().handleRedo();

			worldographer.updateSelectionControls();
			worldographer.updateLayersToolbox();
			worldographer.getMapUI().draw();
		});

		// Each toggle clears the selection points, whether selection mode is being switched on or
		// off, so a new drag always starts a fresh area.
		selectItem = new CheckMenuItem("Select Map Area (Drag Mouse)");
		selectItem.setOnAction(event -> {
			worldographer.getMapUI().selectPts.clear();
			// Keeps the toolbar toggle in step with this menu item.
			worldographer.selectMapAreaToggle.setSelected(selectItem.isSelected());
			worldographer.getMapUI().draw();
		});

		// Only the grid-alignment option starts checked; every exclude option starts off, so Cut
		// and Copy take terrain, features, shapes and labels unless told otherwise.
		Menu cutCopyPasteOptions = new Menu("Cut/Copy/Paste Options");
		alignPasteWithGridMI = new CheckMenuItem("Align Paste With Grid");
		alignPasteWithGridMI.setSelected(true);
		excludeTerrainMI = new CheckMenuItem("Exclude Terrain");
		excludeExtraTerrainMI = new CheckMenuItem("Exclude Terrain on non-Terrain Layers");
		excludeFeaturesMI = new CheckMenuItem("Exclude Features");
		excludeShapesMI = new CheckMenuItem("Exclude Shapes");
		excludeLabelsMI = new CheckMenuItem("Exclude Labels");

		cutCopyPasteOptions.getItems().addAll(alignPasteWithGridMI, excludeTerrainMI, excludeExtraTerrainMI, excludeFeaturesMI, excludeShapesMI, excludeLabelsMI);

		// Cut and Copy build a new CopyDataHolder each time, replacing whatever was held before,
		// from the current selection points, view level and exclude options.
		MenuItem cutItem = new MenuItem("Cut");
		cutItem.setAccelerator(new KeyCodeCombination(KeyCode.X, KeyCombination.SHORTCUT_DOWN));
		cutItem.setOnAction(event -> {
			if(UserPrefs.FULL) {
				if ( worldographer.getMapUI() == null || worldographer.getMapUI().getMapData() == null ) {
					return;
				}
				worldographer.copyDataHolder = new CopyDataHolder(worldographer, worldographer.getMapUI().selectPts, worldographer.getMapUI().viewLevel, worldographer.getMapUI(), worldographer.getMapUI().getController().getUndoRedoHandler(), excludeTerrainMI.isSelected(), excludeExtraTerrainMI.isSelected(), excludeFeaturesMI.isSelected(), excludeShapesMI.isSelected(), excludeLabelsMI.isSelected());
				// Differs from Copy only in the third argument, true here and false there; Cut
				// also redraws afterwards, while Copy does not.
				worldographer.copyDataHolder.copyCutData(worldographer.getMapUI().getMapData(), worldographer.getMapUI().getCurrentObjects(), true, false);
				worldographer.getMapUI().draw();
			}else {
				StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Cut/Copy/Paste is only available if using a Pro version license.",
						"Sorry, some features are reserved for our Pro/paid version. \nIf you find the software useful, considering unlocking these special features and supporting \nthe many hours of work to create Worldographer with a Pro license. \nSee www.mapvendor.example for details.\n", null, "");
			}
		});

		// Same as Cut, without the redraw, because Copy passes false as the third argument.
		MenuItem copyItem = new MenuItem("Copy");
		copyItem.setAccelerator(new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN));
		copyItem.setOnAction(event -> {
			if(UserPrefs.FULL) {
				if ( worldographer.getMapUI() == null || worldographer.getMapUI().getMapData() == null ) {
					return;
				}
				worldographer.copyDataHolder = new CopyDataHolder(worldographer, worldographer.getMapUI().selectPts, worldographer.getMapUI().viewLevel, worldographer.getMapUI(), worldographer.getMapUI().getController().getUndoRedoHandler(), excludeTerrainMI.isSelected(), excludeExtraTerrainMI.isSelected(), excludeFeaturesMI.isSelected(), excludeShapesMI.isSelected(), excludeLabelsMI.isSelected());
				worldographer.copyDataHolder.copyCutData(worldographer.getMapUI().getMapData(), worldographer.getMapUI().getCurrentObjects(), false, false);
			}else {
				StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Cut/Copy/Paste is only available if using a Pro version license.",
						"Sorry, some features are reserved for our Pro/paid version. \nIf you find the software useful, considering unlocking these special features and supporting \nthe many hours of work to create Worldographer with a Pro license. \nSee www.mapvendor.example for details.\n", null, "");
			}
		});

		// Paste and Delete delegate to pasteItemAction and deleteItemAction further down.
		MenuItem pasteItem = new MenuItem("Paste");
		pasteItem.setAccelerator(new KeyCodeCombination(KeyCode.V, KeyCombination.SHORTCUT_DOWN));
		pasteItem.setOnAction(event -> pasteItemAction());

		// Bound to the Delete key alone, without the shortcut modifier the other edit items need.
		MenuItem deleteItem = new MenuItem("Delete");
		deleteItem.setAccelerator(new KeyCodeCombination(KeyCode.DELETE));
		deleteItem.setOnAction(event -> deleteItemAction());

		//*** SETUP EDIT MENU ****
		menuEdit.getItems().addAll(selectItem, cutCopyPasteOptions, cutItem, copyItem, pasteItem, new SeparatorMenuItem(), undoItem, redoItem, new SeparatorMenuItem(),deleteItem);

		//*** SETUP TOOLBOXES CHECKBOX AND TOOLBOX BUTTONS

		ToggleButton minimapMI = new ToggleButton("", new ImageView(worldographer.from("other_imgs/minimap_24.png")));
		// Eight icon-only toggles, one per toolbox; each is bound below to its toolbox's
		// openCloseButton together with toolboxMenuItem.
		ToggleButton layersMI = new ToggleButton("", new ImageView(worldographer.from("other_imgs/layers_24.png")));
		ToggleButton terrainMI = new ToggleButton("", new ImageView(worldographer.from("other_imgs/terrain_24.png")));
		ToggleButton featuresMI = new ToggleButton("", new ImageView(worldographer.from("other_imgs/features_24.png")));
		ToggleButton shapesMI = new ToggleButton("", new ImageView(worldographer.from("other_imgs/new_polygon_24.png")));
		ToggleButton labelsMI = new ToggleButton("", new ImageView(worldographer.from("other_imgs/labels_24.png")));
		ToggleButton fogOfWarMI = new ToggleButton("", new ImageView(worldographer.from("other_imgs/hide_all_but_24.png")));
		ToggleButton traceUnderlayMI = new ToggleButton("", new ImageView(worldographer.from("other_imgs/trace_24.png")));

		// The starting state is read straight from the Preferences node, while the handler saves
		// it through UserPrefs.set under the same "toolboxes" key.
		toolboxMenuItem = new CheckBox("Use Toolboxes:");
		toolboxMenuItem.selectedProperty().setValue(Preferences.userRoot().node("com/obvibex/worldographer2025").getBoolean("toolboxes", false));
		toolboxMenuItem.setOnAction((e)->{
			// Checked means floating toolboxes: the right-hand tab controls are emptied and the
			// tab pane is taken out of the split pane.
			if(toolboxMenuItem.isSelected()) {
				if(worldographer.rightControls!=null)
					worldographer.rightControls.getItems().removeAll(worldographer.rightControls.getItems());
				worldographer.splitPane.getItems().remove(worldographer.rightControls);
			}else {
				// Unchecked: any floating toolbox that is open is closed first, so a toolbox never
				// shows in both forms at once.
				worldographer.miniMapToolbox.closeIfOpen(minimapMI);
				worldographer.layersToolbox.closeIfOpen(layersMI);
				worldographer.terrainToolbox.closeIfOpen(terrainMI);
				worldographer.featuresToolbox.closeIfOpen(featuresMI);
				worldographer.shapesToolbox.closeIfOpen(shapesMI);
				worldographer.labelsToolbox.closeIfOpen(labelsMI);
				worldographer.fogOfWarToolbox.closeIfOpen(fogOfWarMI);
				worldographer.underlayToolbox.closeIfOpen(traceUnderlayMI);

				// The right tab pane is rebuilt for the current view level only when a map with
				// data is open, and the divider then sits at 75 percent of the width.
				if(mapUI()!=null && mapUI().getMapData()!=null) {
					worldographer.createRightTabControls(mapUI().getViewLevel());
					worldographer.splitPane.setDividerPosition(0, 0.75);
				}
			} 
			// Saved on every toggle, so the next start restores the same mode.
			UserPrefs.set("toolboxes", toolboxMenuItem.isSelected());
		});
		
		// Each button passes toolboxMenuItem as well as itself, so the toolbox knows whether to
		// float or use the tab pane.
		minimapMI.setTooltip(new Tooltip("Mini-Map"));
		minimapMI.setOnAction(e->worldographer.miniMapToolbox.openCloseButton(minimapMI,toolboxMenuItem));
		layersMI.setTooltip(new Tooltip("Layers"));
		layersMI.setOnAction(e->worldographer.layersToolbox.openCloseButton(layersMI,toolboxMenuItem));
		terrainMI.setTooltip(new Tooltip("Terrain"));
		terrainMI.setOnAction(e->worldographer.terrainToolbox.openCloseButton(terrainMI,toolboxMenuItem) );
		featuresMI.setTooltip(new Tooltip("Features"));
		featuresMI.setOnAction(e->worldographer.featuresToolbox.openCloseButton(featuresMI,toolboxMenuItem));
		shapesMI.setTooltip(new Tooltip("Shapes"));
		shapesMI.setOnAction(e->worldographer.shapesToolbox.openCloseButton(shapesMI,toolboxMenuItem));
		labelsMI.setTooltip(new Tooltip("Labels"));
		labelsMI.setOnAction(e->worldographer.labelsToolbox.openCloseButton(labelsMI,toolboxMenuItem));
		fogOfWarMI.setTooltip(new Tooltip("Fog of War/Explore"));
		fogOfWarMI.setOnAction(e->worldographer.fogOfWarToolbox.openCloseButton(fogOfWarMI,toolboxMenuItem));
		traceUnderlayMI.setTooltip(new Tooltip("Trace Underlay"));
		traceUnderlayMI.setOnAction(e->worldographer.underlayToolbox.openCloseButton(traceUnderlayMI,toolboxMenuItem));

		// The strip grows to fill the space and aligns its buttons to the right, beside the menu
		// bar on the left.
		HBox toolboxes = new HBox();
		HBox.setHgrow(toolboxes, Priority.ALWAYS);
		toolboxes.getChildren().addAll(toolboxMenuItem,minimapMI,layersMI,terrainMI,featuresMI,shapesMI,labelsMI,fogOfWarMI,traceUnderlayMI);
		toolboxes.setAlignment(Pos.BASELINE_RIGHT);

		box.setRight(toolboxes);

		// The status list is capped at 40 pixels high and allowed to grow as wide as it can.
		worldographer.getStatusList().setMaxHeight(40);
        worldographer.getStatusList().setPrefWidth(Double.MAX_VALUE);
        
        BorderPane statusPane=new BorderPane();
		Label statusL = new Label("  Status:");
		HBox statusLB=new HBox();
		statusLB.setAlignment(Pos.CENTER_LEFT);
		statusLB.getChildren().add(statusL);
		statusPane.setLeft(statusLB);
		statusPane.setCenter(worldographer.getStatusList());
		statusPane.setRight(worldographer.getCancelButton());
		// The cancel button is disabled only when it has no action handler at this moment; this
		// line does not track later changes to the handler.
		worldographer.getCancelButton().setDisable(worldographer.getCancelButton().getOnAction()==null);
		box.setCenter(statusPane);
		statusPane.setPadding(new Insets(0, 5, 0, 5));
		
		//*** SETUP OPTIONS MENU ***
		Menu themeMI = new Menu("Set Theme");
		// The saved theme name is compared with each radio item's text; when it matches none of
		// them, no item starts selected.
		String theme = UserPrefs.PREFS.get("theme", "Cupertino Dark");
		RadioMenuItem darkThemeMI = new RadioMenuItem("Cupertino Dark");
		if(theme.equals(darkThemeMI.getText())) {
			darkThemeMI.setSelected(true);
		}
		// The theme is applied only when the item becomes selected; the ToggleGroup below keeps
		// exactly one of the three chosen.
		darkThemeMI.setOnAction(event-> {
			if(darkThemeMI.isSelected())
			Worldographer.setTheme(darkThemeMI.getText());	
		});
		RadioMenuItem lightThemeMI = new RadioMenuItem("Cupertino Light");
		if(theme.equals(lightThemeMI.getText())) {
			lightThemeMI.setSelected(true);
		}
		lightThemeMI.setOnAction(event-> {
			if(lightThemeMI.isSelected())
			Worldographer.setTheme(lightThemeMI.getText());
		});
		RadioMenuItem draculaThemeMI = new RadioMenuItem("Dracula");
		if(theme.equals(draculaThemeMI.getText())) {
			draculaThemeMI.setSelected(true);
		}
		draculaThemeMI.setOnAction(event-> {
			if(draculaThemeMI.isSelected())
			Worldographer.setTheme(draculaThemeMI.getText());
		});
		// The group makes the three theme items mutually exclusive, so selecting one deselects the
		// others.
		ToggleGroup themeGroup = new ToggleGroup();
		themeGroup.getToggles().addAll(darkThemeMI,lightThemeMI, draculaThemeMI);

		themeMI.getItems().addAll(darkThemeMI,lightThemeMI,draculaThemeMI);

		// Each option below starts from its UserPrefs value, defaulting to true for auto-update
		// and scroll-wheel zoom and false for the others, and saves its new state as soon as it is
		// toggled.
		autoUpdateOtherLevelsItem = new CheckMenuItem("Auto-update Other Map Levels");
		autoUpdateOtherLevelsItem.selectedProperty().setValue(UserPrefs.get("autoUpdateOtherLevels", true));
		autoUpdateOtherLevelsItem.setOnAction(event -> UserPrefs.set("autoUpdateOtherLevels", autoUpdateOtherLevelsItem.isSelected()));

		selectFeatureWhenPlaced = new CheckMenuItem("Select New Feature When Placed");
		selectFeatureWhenPlaced.selectedProperty().setValue(UserPrefs.get("selectFeatureWhenPlaced", false));
		selectFeatureWhenPlaced.setOnAction(event -> UserPrefs.set("selectFeatureWhenPlaced", selectFeatureWhenPlaced.isSelected()));

		addEdgesToShapesItem = new CheckMenuItem("Add Edges to Shapes Not Just Points");
		addEdgesToShapesItem.selectedProperty().setValue(UserPrefs.get("addEdgesToShapes", false));
		addEdgesToShapesItem.setOnAction(event -> UserPrefs.set("addEdgesToShapes", addEdgesToShapesItem.isSelected()));

		selectInsidePolygonsItem = new CheckMenuItem("Select Shapes by Clicking Inside Polygons");
		selectInsidePolygonsItem.selectedProperty().setValue(UserPrefs.get("selectInsidePolygons", false));
		selectInsidePolygonsItem.setOnAction(event -> UserPrefs.set("selectInsidePolygons", selectInsidePolygonsItem.isSelected()));

		scrollWheelItem = new CheckMenuItem("Scroll Wheel Zooms In/Out");
		scrollWheelItem.selectedProperty().setValue(UserPrefs.get("scrollWheelZoom", true));
		scrollWheelItem.setOnAction(event -> UserPrefs.set("scrollWheelZoom", scrollWheelItem.isSelected()));

		showHoverDetailsItem = new CheckMenuItem("Show Details on Hover");

		// The autosave option defaults to on when no preference has been saved yet.
		autoSaveItem = new CheckMenuItem("Autosave (file~.wxx)");
		autoSaveItem.selectedProperty().setValue(UserPrefs.get("autoSave", true));
		autoSaveItem.setOnAction(event -> UserPrefs.set("autoSave", autoSaveItem.isSelected()));

		// Sets the primary stage to exactly 1440 by 810 pixels, matching the item's label.
		windowSizeItem = new MenuItem("Window Size 1440x810");
		windowSizeItem.setOnAction(event -> {
			Worldographer.getWorldographer().getPrimaryStage().setWidth(1440);
			Worldographer.getWorldographer().getPrimaryStage().setHeight(810);
		});

		// Options menu order: theme submenu first, then the check items, with the window-size item
		// last.
		menuOptions.getItems().addAll(themeMI, autoUpdateOtherLevelsItem,
				showHoverDetailsItem,
				selectFeatureWhenPlaced, selectInsidePolygonsItem, addEdgesToShapesItem, scrollWheelItem, autoSaveItem, windowSizeItem);

		//*** SETUP WORLD/KINGDOM GENERATION MENU ***

		genRiversItem = new MenuItem("Generate Rivers");
		// When UserPrefs.FULL is false, this and the similar items only show an informational
		// dialog and change nothing.
		genRiversItem.setOnAction(event -> {
			if(UserPrefs.FULL) {
				// Shows the no-map dialog and returns, so nothing further runs when no map is
				// open.
				if ( mapUI() == null || ( mapUI()).getMapData() == null ) {
					StandardDialog.showNoMapOpenDialog(worldographer.getPrimaryStage(), "Generate Rivers");
					return;
				}
				// The rivers dialog does its own work; the usage call runs once the dialog method
				// returns.
				new GenerateRiversDialog(worldographer, mapUI()).showGenerateRiversDialog();
			Worldographer.pingUsage("http://www.mapvendor.example/usage/menu_generateRivers.txt");
			}else {
				StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Generate Rivers is only available if using a Pro version license.",
						"Sorry, some features are reserved for our Pro/paid version. \nIf you find the software useful, considering unlocking these special features and supporting \nthe many hours of work to create Worldographer with a Pro license. \nSee www.mapvendor.example for details.\n", null, "");
			}
		} );
		// These items hand their work to the private methods below this one.
		genChildMapItem = new MenuItem("Generate Child Map As New Map");
		genChildMapItem.setOnAction(event -> genChildMapAction());
		genMapLevelItem = new MenuItem("(Re)Generate Map Level");
		genMapLevelItem.setOnAction(event -> generateMapLevelAction());
		deleteMapLevelItem = new MenuItem("--Delete Map Level");
		deleteMapLevelItem.setOnAction(event -> deleteMapLevelAction());
		regenResourcesItem = new MenuItem("Regenerate Resources");
		regenResourcesItem.setOnAction(event -> regenrateResourcesDialog());
		genCoastsItem = new MenuItem("Generate Coasts");
		genCoastsItem.setOnAction(event -> genCoastsAction());
		delCoastsItem = new MenuItem("--Delete All Coasts");
		delCoastsItem.setOnAction(event -> deleteCoastsAction());
		genEmpiresItem = new MenuItem("Generate Nations/Empires");
		genEmpiresItem.setOnAction(event -> generateEmpiresAction());
		genRegionRoadsItem = new MenuItem("Generate Roads");
		genRegionRoadsItem.setOnAction(event -> generateRegionRoadsPrompt());
		getHexCrawlItem = new MenuItem("Generate Hex Crawl Locations");
		getHexCrawlItem.setOnAction(event -> generateHexCrawlAction());
		
		// Order of the world/kingdom Generate menu, which setupWorldKingdomMenu puts on the bar.
		menuGenerateWorld.getItems().addAll( genChildMapItem, genMapLevelItem, deleteMapLevelItem ,genCoastsItem, delCoastsItem, genRiversItem, genEmpiresItem, getHexCrawlItem, genRegionRoadsItem,regenResourcesItem );

		// The settlement items call the generator UI directly, with no UserPrefs.FULL or open-map
		// test at this level.
		genCoastItem = new MenuItem("Generate Coast");
		genCoastItem.setOnAction(event -> {
			generatorUI.handleGenCoastMI();
			Worldographer.pingUsage("http://www.mapvendor.example/usage/menu_generateCityCoasts.txt");
		});

		genRiverItem = new MenuItem("Generate River");
		genRiverItem.setOnAction(event -> {
			generatorUI.handleGenRiverMI();
			Worldographer.pingUsage("http://www.mapvendor.example/usage/menu_generateCityRivers.txt");
		});

		genMainRoadsItem = new MenuItem("Generate Main Roads");
		genMainRoadsItem.setOnAction(event -> {
			generatorUI.handleGenMainRoadsMI();
			Worldographer.pingUsage("http://www.mapvendor.example/usage/menu_generateCityMainRoads.txt");
		});

		genWallItem = new MenuItem("Generate Wall");
		// Of the settlement generators, only the wall item makes no usage call.
		genWallItem.setOnAction(event -> generatorUI.handleGenWallMI());

		MenuItem genStreetsItem = new MenuItem("Generate Streets");
		genStreetsItem.setOnAction(event -> {
			generatorUI.handleGenStreetsMI();
			Worldographer.pingUsage("http://www.mapvendor.example/usage/menu_generateCityStreets.txt");
		});

		genBuildingsItem = new MenuItem("Generate/Place Buildings");
		genBuildingsItem.setOnAction(event -> {
			generatorUI.handleGenBuildingsMI(worldographer, mapUI());
			Worldographer.pingUsage("http://www.mapvendor.example/usage/menu_generateCityBuildings.txt");
		});

		genVegetationItem = new MenuItem("Generate Vegetation");
		genVegetationItem.setOnAction(event -> {
			generatorUI.handleGenVegetationMI(worldographer, mapUI());
			Worldographer.pingUsage("http://www.mapvendor.example/usage/menu_generateCityVegetation.txt");
		});

		// Order of the settlement Generate menu, which setupSettlementMenu puts on the bar.
		menuGenerateCity.getItems().addAll(genCoastItem, genRiverItem, genMainRoadsItem, genWallItem, genStreetsItem,genBuildingsItem, genVegetationItem );

		//*** TOOLS MENU ***

		MenuItem expandShrinkMapItem = new MenuItem("Expand/Shrink Columns/Rows");
		// Shows the expand/shrink dialog for the open map; when UserPrefs.FULL is false only the
		// informational dialog appears.
		expandShrinkMapItem.setOnAction(event -> {
			if(UserPrefs.FULL) {
				if ( mapUI() == null || mapUI().getMapData() == null ) {
					StandardDialog.showNoMapOpenDialog(worldographer.getPrimaryStage(), "Expand/Shrink Columns/Rows");
					return;
				}
				new ExpandShrinkTilesDialog(worldographer.getPrimaryStage(), mapUI(), "Tiles");

			}else {
				StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Expanding/Shrinking the map columns/rows is only available if using a Pro version license.",
						"Sorry, some features are reserved for our Pro/paid version. \nIf you find the software useful, considering unlocking these special features and supporting \nthe many hours of work to create Worldographer with a Pro license. \nSee www.mapvendor.example for details.\n", null, "");
			}
			// Runs after both branches, so it is reached both when the dialog was shown and when
			// the informational dialog was, but not after the early no-map return.
			Worldographer.pingUsage("http://www.mapvendor.example/usage/menu_expandShrinkColsRows.txt");
		});

		// Fills the current level's terrain with a nearest-neighbour pass, limited to the selected
		// area when one exists.
		MenuItem terrainWizardMapItem = new MenuItem("Terrain Wizard");
		terrainWizardMapItem.setOnAction(event -> {
			if(UserPrefs.FULL) {
				if ( mapUI() == null || mapUI().getMapData() == null ) {
					StandardDialog.showNoMapOpenDialog(worldographer.getPrimaryStage(), "Terrain Wizard");
					return;
				}
				// The selection points are flattened into the x, y, x, y list a Polygon expects;
				// with no selection null is passed.
				Polygon selectedArea = null;
				if(mapUI().selectPts!=null && mapUI().selectPts.size()>0) {
					selectedArea = new Polygon();
					for(Point2D pt : mapUI().selectPts) {
						selectedArea.getPoints().add(pt.getX());
						selectedArea.getPoints().add(pt.getY());
					}
				}
				// Whether the fill shuffles terrain comes from the terrain toolbox's shuffle
				// toggle at the moment of the click; the undo handler is passed so the fill
				// records its own edits.
				MapLogic.nearestNeighborFill(mapUI(), mapUI().getController().getUndoRedoHandler(),
						mapUI().viewLevel, mapUI().getMapData().getTerrain( mapUI().viewLevel ),
						worldographer.terrainToolbox.shuffleTerrainToggle.isSelected(), selectedArea);
				mapUI().draw();
				Worldographer.pingUsage("http://www.mapvendor.example/usage/menu_terrainWizard.txt");
			}else {
				StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Terrain Wizard is only available if using a Pro version license.",
						"Sorry, some features are reserved for our Pro/paid version. \nIf you find the software useful, considering unlocking these special features and supporting \nthe many hours of work to create Worldographer with a Pro license. \nSee www.mapvendor.example for details.\n", null, "");
			}
		});

		// Converts the current level's terrain and features to the isometric style.
		switchTerrainIsoMenuItem = new MenuItem("Switch Terrain to Isometric Style");
		switchTerrainIsoMenuItem.setOnAction(event -> {
			if(UserPrefs.FULL) {
				if ( mapUI() == null || mapUI().getMapData() == null ) {
					StandardDialog.showNoMapOpenDialog(worldographer.getPrimaryStage(), "Switch Terrain to Isometric Style");
					return;
				}
				// The undo handler is passed in, so the conversion records its own undo entries;
				// the isometric call also needs the tile orientation, while the classic call below
				// does not.
				MapDataSetTerrain.setTerrainToIsometric(mapUI().getMapData().getTerrain( mapUI().viewLevel ), mapUI().getMapData().getFeatures(), mapUI().viewLevel, mapUI().getMapData().getTileOrientation(), mapUI().getController().getUndoRedoHandler());
				mapUI().draw();
				Worldographer.pingUsage("http://www.mapvendor.example/usage/menu_switchToIsometric.txt");
				worldographer.addStatus("Terrain switched to isometric.", false);
			} else {
				StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Switching Terrain is only available if using a Pro version license.",
						"Sorry, some features are reserved for our Pro/paid version. \nIf you find the software useful, considering unlocking these special features and supporting \nthe many hours of work to create Worldographer with a Pro license. \nSee www.mapvendor.example for details.\n", null, "");
			}
		});

		// Converts the current level's terrain and features back to the classic style.
		switchTerrainClassicMenuItem = new MenuItem("Switch Terrain to Classic Style");
		switchTerrainClassicMenuItem.setOnAction(event -> {
			if(UserPrefs.FULL) {
				if ( mapUI() == null || mapUI().getMapData() == null ) {
					StandardDialog.showNoMapOpenDialog(worldographer.getPrimaryStage(), "Switch Terrain to Classic Style");
					return;
				}
				// Same as the isometric switch without the tile orientation argument.
				MapDataSetTerrain.setTerrainToClassic(mapUI().getMapData().getTerrain( mapUI().viewLevel ), mapUI().getMapData().getFeatures(), mapUI().viewLevel, mapUI().getController().getUndoRedoHandler());
				mapUI().draw();
				Worldographer.pingUsage("http://www.mapvendor.example/usage/menu_switchToClassic.txt");
				worldographer.addStatus("Terrain switched to classic.", false);
			} else {
				StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Switching Terrain is only available if using a Pro version license.",
						"Sorry, some features are reserved for our Pro/paid version. \nIf you find the software useful, considering unlocking these special features and supporting \nthe many hours of work to create Worldographer with a Pro license. \nSee www.mapvendor.example for details.\n", null, "");

			}
		});

		// The icon-style switches have no UserPrefs.FULL test; they only set a flag on the map UI
		// and redraw.
		switchIconsRealMenuItem = new MenuItem("Switch Icons to Realistic Style");
		switchIconsRealMenuItem.setOnAction(event -> {
			if ( mapUI() == null || mapUI().getMapData() == null ) {
				StandardDialog.showNoMapOpenDialog(worldographer.getPrimaryStage(), "Switch Icons to Realistic Style");
				return;
			}
			// false selects the realistic icons here and true the simple ones in the next item;
			// saveImage later reads this flag when deciding whether to ask for a blue shift.
			mapUI().setUseAlternateIcons(false);
			mapUI().draw();
			worldographer.addStatus("Map icons switched to realistic style.", false);
			Worldographer.pingUsage("http://www.mapvendor.example/usage/menu_switchIconsToRealistic.txt");
		});

		switchIconsSimpleMenuItem = new MenuItem("Switch Icons to Simple Style");
		switchIconsSimpleMenuItem.setOnAction(event -> {
			if ( mapUI() == null || mapUI().getMapData() == null ) {
				StandardDialog.showNoMapOpenDialog(worldographer.getPrimaryStage(), "Switch Icons to Simple Style");
				return;
			}
			mapUI().setUseAlternateIcons(true);
			mapUI().draw();
			worldographer.addStatus("Map icons switched to simple style.", false);
			Worldographer.pingUsage("http://www.mapvendor.example/usage/menu_switchIconsToSimple.txt");
		});

		// Turns isometric mountain terrain into features on a "Mountains" layer, creating that
		// layer when the map lacks one.
		final MenuItem isoMountainsMenuItem = new MenuItem("Make Isometric Mountains Features");
		isoMountainsMenuItem.setOnAction(event -> {
			if(UserPrefs.FULL) {
				if ( mapUI() == null || mapUI().getMapData() == null ) {
					StandardDialog.showNoMapOpenDialog(worldographer.getPrimaryStage(), "Isometric Mountains Features");
					return;
				}
				// Collects every change so a single undo step reverses the whole conversion.
				UndoActionGroup uag = new UndoActionGroup();
				MapLayer mountainsLayer = mapUI().getMapData().getMapLayer("Mountains");
				// The new layer goes in front of the first layer whose lowercased name contains
				// "above terrain", or at the end when none does. With layers [Labels, Above
				// Terrain, Terrain] the index is 1.
				if(mountainsLayer==null) {
					mountainsLayer = new MapLayer("Mountains");
					int count = 0;
					while(count<mapUI().getMapData().getMapLayers().size() && !mapUI().getMapData().getMapLayers().get(count).getName().toLowerCase().contains("above terrain")) count++;
					// The layer is inserted at the same index in the map's layer list and in the
					// layers table, keeping the two in the same order.
					mapUI().getMapData().getMapLayers().add(count, mountainsLayer);
					worldographer.addToLayersTableView(count,mountainsLayer);
				}

				boolean changed = MapLogic.replaceMountains(uag, mapUI().viewLevel, mapUI().getMapData(), mapUI().getMapData().getTerrain(mapUI().getViewLevel()), mountainsLayer);
				// The undo group is pushed only when something changed; otherwise the user is told
				// the map has no isometric mountain terrain.
				if(changed) {
					mapUI().getController().getUndoRedoHandler().push(uag);
					mapUI().draw();
					Worldographer.pingUsage("http://www.mapvendor.example/usage/menu_switchMountainsToIsometric.txt");
				} else {
					StandardDialog.showDialog(worldographer.getPrimaryStage(), "No Isometric Mountains", "No Isometric Mountains",
							"Your map was not changed because it had no \nisometric style mountain terrain.", null, "");
				}

			} else {
				StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Make Isometric Mountains into Features is only available if using a Pro version license.",
						"Sorry, some features are reserved for our Pro/paid version. \nIf you find the software useful, considering unlocking these special features and supporting \nthe many hours of work to create Worldographer with a Pro license. \nSee www.mapvendor.example for details.\n", null, "");
			}
		});
		
		// Hands the open map and the terrain toolbox to the underlay conversion dialog.
		final MenuItem convertUnderlayMenuItem = new MenuItem("Convert Underlay");
		convertUnderlayMenuItem.setOnAction((e)->{
			if(UserPrefs.FULL) {
				if(mapUI()==null || mapUI().getMapData()==null) {
					StandardDialog.showNoMapOpenDialog(worldographer.getPrimaryStage(), "Convert Underlay");
					return;
				}
				ConvertUnderlayMapDialog dialog = new ConvertUnderlayMapDialog();
				dialog.convertUnderlayMap(worldographer, mapUI(), worldographer.terrainToolbox);
				Worldographer.pingUsage("http://www.mapvendor.example/usage/menu_convertUnderlay.txt");
			}else {
				StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Convert Underlay is only available if using a Pro version license.",
						"Sorry, some features are reserved for our Pro/paid version. \nIf you find the software useful, considering unlocking these special features and supporting \nthe many hours of work to create Worldographer with a Pro license. \nSee www.mapvendor.example for details.\n", null, "");
			}
		});
		
		// Constructing the frame is all this handler does; it is given the application object and
		// the open map.
		final MenuItem mapkeyMI = new MenuItem("Setup Map Key");
		mapkeyMI.setOnAction((e)->{
			if(UserPrefs.FULL) {
				if(mapUI()==null || mapUI().getMapData()==null) {
					StandardDialog.showNoMapOpenDialog(worldographer.getPrimaryStage(), "Setup Map Key");
					return;
				}
				new ConfigureMapKeyFrame(worldographer, mapUI());
				Worldographer.pingUsage("http://www.mapvendor.example/usage/menu_mapKey.txt");
			}else {
				StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "The Map Key is only available if using a Pro version license.",
						"Sorry, some features are reserved for our Pro/paid version. \nIf you find the software useful, considering unlocking these special features and supporting \nthe many hours of work to create Worldographer with a Pro license. \nSee www.mapvendor.example for details.\n", null, "");
			}
		});
		
		// Splits the map's wall shapes around every door and window.
		final MenuItem breakUpWallsMI = new MenuItem("Break Up Walls");
		breakUpWallsMI.setOnAction((e)->{
			if(UserPrefs.FULL) {
				if(mapUI()==null || mapUI().getMapData()==null) {
					StandardDialog.showNoMapOpenDialog(worldographer.getPrimaryStage(), "Break Up Walls");
					return;
				}

				// Builds the door and window boxes from all features, using the static helper
				// above.
				List<Rectangle> doorWindowBoundingBoxes = doorWindowBoxes(mapUI().mapData.getFeatures());

				// Works straight on the map's shape list; no undo group is made or pushed here.
				MapLogic.breakUpARoomOrWallForDoorsWindows(mapUI().mapData.getShapes(), doorWindowBoundingBoxes);
				mapUI().draw();
				Worldographer.pingUsage("http://www.mapvendor.example/usage/menu_mapKey.txt");
			}else {
				StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Breaking up walls is only available if using a Pro version license.",
						"Sorry, some features are reserved for our Pro/paid version. \nIf you find the software useful, considering unlocking these special features and supporting \nthe many hours of work to create Worldographer with a Pro license. \nSee www.mapvendor.example for details.\n", null, "");
			}
		});

		// Tools menu starting order; the setup*Menu methods later rearrange positions 1 and 2.
		menuTools.getItems().addAll(expandShrinkMapItem, breakUpWallsMI, terrainWizardMapItem, switchTerrainIsoMenuItem, switchTerrainClassicMenuItem, isoMountainsMenuItem, convertUnderlayMenuItem, mapkeyMI);

		//*** SETUP CONFIGURE MENU ***

		new WorldographerConfigMenuBar().createMenuBarConfig(worldographer, menuConfigure, saveConfig, loadConfig);

		//*** DATA MENU *****
		//Setup Data Menu

		MenuItem setWorldBookFileItem = new MenuItem("Update World/Name Data File");
		// Loads a properties file as the world and name data, then records its path.
		setWorldBookFileItem.setOnAction(event -> {
			if (UserPrefs.FULL) {

				File d = FileSaveLoad.getLastUsedDir();

				FileChooser fc = new FileChooser();
				// The "*.prop*" pattern matches both .properties and any other extension that
				// starts with .prop.
				FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Properties (*.properties)", "*.prop*");
				fc.getExtensionFilters().add(extFilter);
				if (d != null) {
					fc.setInitialDirectory(d);
				}
				File f = fc.showOpenDialog(worldographer.getPrimaryStage());

				if (f != null) {
					try {
						// datafile is set only after loadProps returns without throwing, so a
						// failed load leaves the old path in place.
						WorldAndNameData.loadProps(new FileInputStream(f));
						WorldAndNameData.datafile = f.getPath();
					} catch (FileNotFoundException e) {
						// A file that cannot be opened is shown as an exception dialog and
						// printed; the usage call below still runs.
						StandardDialog.showException(worldographer.getPrimaryStage(), "Error", "Error", "There was an error while opening the file.", "The exception stacktrace was:",e);
						e.printStackTrace();
					}
				}
				// Runs whether a file was chosen, the chooser was cancelled or the file could not
				// be opened.
				Worldographer.pingUsage("http://www.mapvendor.example/usage/menu_updateWorldNameDataFile.txt");
			} else {
				StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Updating the World/Name data file is a Pro version license.",
						"Sorry, some features are reserved for our Pro/paid version. \nIf you find the software useful, considering unlocking these special features and supporting \nthe many hours of work to create Worldographer with a Pro license. \nSee www.mapvendor.example for details.\n", null, "");
			}
		});
		// Opens the world information for the open map in a separate window.
		MenuItem worldInfoItem = new MenuItem("World Info");
		worldInfoItem.setOnAction(event -> {
			if ( mapUI() == null || mapUI().getMapData() == null ) {
				StandardDialog.showNoMapOpenDialog(worldographer.getPrimaryStage(), "World Info");
				return;
			}
			Stage stage = new Stage();

			// The information list is handed over directly from the map data, not copied here.
			WorldBook wb = new WorldBook(worldographer, mapUI().getMapData().getInformation());
			wb.start(stage);

			stage.show();
			Worldographer.pingUsage("https://www.mapvendor.example/usage/menu_worldInfo.txt");
		});

		// Counts the tiles of each terrain type on the current level and shows each type's count
		// and share of the whole.
		MenuItem terrainStatsItem = new MenuItem("Terrain Stats");
		terrainStatsItem.setOnAction(event -> {
			Terrain[][] ter = mapUI().getMapData().getTerrain( mapUI().getViewLevel() );
			// A TreeMap keeps the terrain names in alphabetical order in the report.
			TreeMap<String, Integer> stats = new TreeMap<>();
			for ( Terrain[] terrains : ter ) {
				for ( Terrain terrain : terrains ) {
					Integer num = stats.get(terrain.getTypeName());
					if ( num == null ) { num = 0; };
					num++;
					stats.put(terrain.getTypeName(), num);
				}
			}
			// The total is columns times rows, which assumes every column has as many rows as the
			// first.
			double total = ter.length * ter[0].length;
			StringBuilder sb = new StringBuilder();
			for ( String key : stats.keySet()) {
				Integer val = stats.get(key);
				// The share is rounded half up: 37 of 120 tiles is 30.83 percent, plus 0.5 gives
				// 31. The rounded shares need not add up to 100; three types with one tile each
				// show 33 percent apiece, 99 in all.
				sb.append(key).append(":").append(val).append("=").append((int)( (double)val / total * 100 + 0.5 ) ).append("%\n");
			}
			TextArea ta = new TextArea(sb.toString());
			ta.setEditable(false);
			StandardDialog.showContentDialog(worldographer.getPrimaryStage(), "Terrain Stats", "Your current map level has:", ta);
			Worldographer.pingUsage("http://www.mapvendor.example/usage/menu_terrainStats.txt");
		});

		// The Data menu holds the data-file loader, World Info and Terrain Stats.
		menuData.getItems().addAll(setWorldBookFileItem, worldInfoItem, terrainStatsItem);

		//*** HELP MENU ***

		//Setup Help Menu

		MenuItem license = new MenuItem("License");
		license.setOnAction(event -> new LicenseDialog().viewLicense(worldographer.getPrimaryStage() ) );

		// Opens the log in its own window, reusing the logger's shared text area and checkbox.
		MenuItem log = new MenuItem("Show Log");
		log.setOnAction(event -> {
			// The last argument is true unless the saved theme is the light one.
			LogScreen logDialog = new LogScreen(worldographer, worldographer.WLogger.logTextArea, worldographer.WLogger.logMinorCheckBox,
					!"Cupertino Light".equals(UserPrefs.PREFS.get("theme", "Cupertino Dark")));
			logDialog.start(new Stage());
			// A timestamped line is added to the log each time the window is opened.
			worldographer.WLogger.addLogText("Log started. " + Instant.now().toString(), false);
		});

		MenuItem memory = new MenuItem("Show Memory Usage");
		memory.setOnAction(event -> {
			MemoryDialog memoryDialog = new MemoryDialog();
			memoryDialog.show(worldographer.getPrimaryStage());
		});

		// Clears every preference except one: the single key read first is written back after the
		// clear and then flushed.
		MenuItem clearProperties = new MenuItem("Reset Properties");
		clearProperties.setOnAction(event -> {
			try {
				// The value is read before clear() removes it, so it can be put back afterwards.
				String key = UserPrefs.PREFS.get("lik2025", "");
				UserPrefs.PREFS.clear();
				UserPrefs.PREFS.put("lik2025", key);
				UserPrefs.PREFS.flush();
				Worldographer.getWorldographer().addStatus("Properties reset.");
			} catch (BackingStoreException e) {
				Worldographer.getWorldographer().addStatus("Properties failed to rest.");
				throw new RuntimeException(e);
			}
		});

		menuHelp.getItems().addAll(license, log, memory, clearProperties);

		return box;
	}

	/**
	 * Copies the selected area of the current level into a new map, opens that map, then
	 * optionally builds a child level on it.
	 */
	private void genChildMapAction() {
	    if (UserPrefs.FULL) {
	        // The flag is set before the checks below, so it is already set even when the handler
	        // returns early.
	        ViewLevelBox.dontRecalculateViewLevels = true;

	        if (mapUI() == null || mapUI().getMapData() == null) {
	            StandardDialog.showNoMapOpenDialog(worldographer.getPrimaryStage(), "Generate Child Map As Separate Map");
	            return;
	        }
	        // A selection needs at least two points to give a bounding box.
	        if (mapUI().selectPts == null || mapUI().selectPts.size() < 2) {
	            StandardDialog.showDialog(worldographer.getPrimaryStage(), "No Area Selected",
	                    "You must select an area of the map to use as the basis of the new map.",
	                    "To Select an area, choose 'Select Map Area' from the edit menu, then click one corner of the area you wish to use and drag to the opposite corner. The selected area should have a yellow tint.", null, "");
	            return;
	        }

	        // The new level is asked for relative to the current one, before any copying starts.
	        ViewLevel basevl = mapUI().getViewLevel();
	        ViewLevel newvl = new MapLevelDialog(worldographer).showGenerateMapLevelDialog(basevl);
	        // The new MapData is built from the current map at the base level; its terrain is cut
	        // down to the selection further below.
	        MapData destinationMapData = new MapData(mapUI().getMapData(), basevl);

	        // The bounding box of the selection points, in model coordinates.
	        double minX = Double.MAX_VALUE;
	        double maxX = -Double.MAX_VALUE;
	        double minY = Double.MAX_VALUE;
	        double maxY = -Double.MAX_VALUE;

	        for (Point2D ptx : mapUI().selectPts) {
	            if (ptx.getX() < minX) minX = ptx.getX();
	            if (ptx.getX() > maxX) maxX = ptx.getX();
	            if (ptx.getY() < minY) minY = ptx.getY();
	            if (ptx.getY() > maxY) maxY = ptx.getY();
	        }

	        Point2D topLeft = new Point2D(minX, minY);
	        Point2D bottomRight = new Point2D(maxX, maxY);

	        // With column-staggered tiles an odd column is moved one to the left, and with
	        // row-staggered tiles an odd row one up, so the block always starts on an even index
	        // in the staggered direction. Tile (7, 4) with COLUMNS becomes (6, 4).
	        PointInt topLeftTile = mapUI().getTerrainFromModelPt(topLeft.getX(), topLeft.getY());
	        if (mapUI().mapData.getTileOrientation() == HexOrientation.COLUMNS) {
	            if (topLeftTile.getX() % 2 == 1) {
	                topLeftTile = new PointInt(topLeftTile.getX() - 1, topLeftTile.getY());
	            }
	        } else if (mapUI().mapData.getTileOrientation() == HexOrientation.ROWS) {
	            if (topLeftTile.getY() % 2 == 1) {
	                topLeftTile = new PointInt(topLeftTile.getX(), topLeftTile.getY() - 1);
	            }
	        }

	        // The model coordinates of the adjusted top-left tile, used for the shift below.
	        Pair<Double, Double> topLeftCoords = MapData.getModelPtFromTerrain(topLeftTile.getX(), topLeftTile.getY(), mapUI().getMapData().getTileOrientation());
	        PointInt bottomRightTile = mapUI().getTerrainFromModelPt(bottomRight.getX(), bottomRight.getY());
	        Terrain[][] oldT = destinationMapData.getTerrain(basevl);
	        // The width works out to bottomRight.x minus topLeft.x and the height to bottomRight.y
	        // minus topLeft.y. From (6, 4) to (20, 15) that is 14 by 11 tiles; the bottom-right
	        // tile's own column and row are not copied.
	        Terrain[][] t = new Terrain[oldT.length - topLeftTile.getX() - (oldT.length - bottomRightTile.getX())][oldT[0].length - topLeftTile.getY() - (oldT[0].length - bottomRightTile.getY())];
	        
	        // The new grid holds the same Terrain objects as the old one, offset by the top-left
	        // tile; no terrain is cloned here.
	        for (int i = 0; i < t.length; i++) {
	            for (int j = 0; j < t[i].length; j++) {
	                t[i][j] = oldT[i + topLeftTile.getX()][j + topLeftTile.getY()];
	            }
	            destinationMapData.setTerrain(t, basevl);
	        }
	        
	        // Shapes, labels and features are shifted so the top-left tile's model point lands at
	        // (150, 150). A top-left point of (900, 600) gives a shift of (-750, -450).
	        Point2D diff = new Point2D(-topLeftCoords.getKey() + 150, -topLeftCoords.getValue() + 150);
	        System.out.println("diff:" + diff.getX() + "," + diff.getY());
	        
	        // The model width and height of the cut grid, passed on to the shift.
	        Pair<Double, Double> wh = destinationMapData.getModelPtFromTerrain(t.length, t[0].length);
	        
	        MapLogic.adjustShapesLabelsFeatures(destinationMapData, basevl, diff, basevl, wh.getKey(), wh.getValue());
	        // The copied map is opened in the UI before the tile-count dialog, so the dialog reads
	        // the view-level combo of the new map.
	        new StartNewMapDialog().setupMapUI(destinationMapData, worldographer, false, basevl);
	        
	        // Asks how many tiles of the new level fit in one base tile; a value of 0 or below
	        // skips child-level creation.
	        int numhexes = new ChildMapNumTilesDialog().showChildMapNumTilesDialog(worldographer, worldographer.viewLevelBox.viewLevelCombo.getSelectionModel().getSelectedItem(), worldographer.viewLevelBox);       
	        
	        if (numhexes > 0) {
	            // Each pair is matched in either direction: Kingdom with Province sets the
	            // province factor, Kingdom with Continent the kingdom factor, World with Continent
	            // the continent factor. Any other pair sets no factor but still creates the child
	            // map.
	            if ((newvl == ViewLevel.KINGDOM && basevl == ViewLevel.PROVINCE) || (newvl == ViewLevel.PROVINCE && basevl == ViewLevel.KINGDOM)) {
	            	destinationMapData.getView().setProvinceFactor(numhexes);
	            }else if((newvl == ViewLevel.KINGDOM && basevl == ViewLevel.CONTINENT) || (newvl == ViewLevel.CONTINENT && basevl == ViewLevel.KINGDOM)) {
	            	destinationMapData.getView().setKingdomFactor(numhexes);
	            }else if((newvl == ViewLevel.WORLD && basevl == ViewLevel.CONTINENT) || (newvl == ViewLevel.CONTINENT && basevl == ViewLevel.WORLD)) {
	            	destinationMapData.getView().setContinentFactor(numhexes);
	            }
	            // The child level is built on the copied map, not on the map the selection came
	            // from.
	            new CreateChildMapDialog(worldographer).createChildMap(basevl, newvl, numhexes, destinationMapData);
	        }
	        
	    } else {
	        StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature",
	                "Switching view levels is only available if using a Pro version license.",
	                "Sorry, some features are reserved for our Pro/paid version. \nIf you find the software useful, considering unlocking these special features and supporting \nthe many hours of work to create Worldographer with a Pro license. \nSee www.mapvendor.example for details.\n", null, "");
	    }
	}


	/**
	 * Asks for road options, saves them, then generates roads on a background task.
	 */
	private void generateRegionRoadsPrompt() {
		if(UserPrefs.FULL) {
			// Straight is the only option with no flag of its own: the task gets curves and
			// fractal flags, and Straight leaves both false.
			String[] lineOptions = {"Straight", "Fractal-ish", "Curves"};
			Dialog<ButtonType> d = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Generate Roads");
			d.setHeaderText("Choose the following options:");
			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(10);
			grid.setPadding(new Insets(10, 10, 10, 10));
			// Every control starts from its saved preference, so the dialog reopens with the last
			// choices.
			CheckBox includeVillagesCheckBox = new CheckBox("Include Villages/Forts");
			includeVillagesCheckBox.setSelected(UserPrefs.PREFS.getBoolean("villagesRoadsCheckbox",false));
			grid.add(includeVillagesCheckBox,0,0,2,1);
			CheckBox includeRuinsCheckBox = new CheckBox("Include Ruins");
			includeRuinsCheckBox.setSelected(UserPrefs.PREFS.getBoolean("ruinsRoadsCheckbox",false));
			grid.add(includeRuinsCheckBox,0,1,2,1);

			grid.add(new Label("Line Type:"),0,2);
			ComboBox<String> lineOptionsComboBox = new ComboBox<>(FXCollections.observableArrayList(lineOptions));
			// Selecting by string picks the list item equal to the saved style; a saved value not
			// in the list leaves nothing selected.
			lineOptionsComboBox.getSelectionModel().select(UserPrefs.PREFS.get("roadStyle", "Fractal-ish"));
			grid.add(lineOptionsComboBox,1,2);
			grid.add(new Label("City/Town Road Color:"), 0,3);
			// Colors are saved with Color.toString, whose 0x-prefixed form Color.valueOf reads
			// back the next time.
			ColorPicker colorPicker = new ColorPicker(Color.valueOf(UserPrefs.PREFS.get("roadsColor", "#1a1a1a")));
			grid.add(colorPicker,1,3);
			grid.add(new Label("Village/Ruins Road Color:"), 0,4);
			ColorPicker colorPicker2 = new ColorPicker(Color.valueOf(UserPrefs.PREFS.get("roadsSecondaryColor", "#d2b48c")));
			grid.add(colorPicker2,1,4);

			d.getDialogPane().setContent(grid);
			ButtonType yes = new ButtonType("OK");
			ButtonType cancel = new ButtonType("Cancel");
			d.getDialogPane().getButtonTypes().addAll(yes,cancel);
			Optional<ButtonType> result = d.showAndWait();
			// Only OK saves and runs; Cancel or closing the dialog changes nothing.
			if ((result.isPresent()) && (result.get() == yes)){
				UserPrefs.PREFS.put("roadsColor", colorPicker.getValue().toString());
				UserPrefs.PREFS.put("roadStyle", lineOptionsComboBox.getValue());
				UserPrefs.PREFS.putBoolean("villagesRoadsCheckbox",includeVillagesCheckBox.isSelected());
				UserPrefs.PREFS.putBoolean("ruinsRoadsCheckbox", includeRuinsCheckBox.isSelected());
				UserPrefs.PREFS.put("roadsSecondaryColor", colorPicker2.getValue().toString());
				flushPrefs();

				UndoActionGroup uag = new UndoActionGroup();
				// The same task class handles coasts and roads: in this constructor the position
				// of the one true flag among the first five picks the job, first for coasts and
				// fifth for roads. The last flags carry the village, ruins, curves and fractal
				// choices and the two colors.
				GenerateEmpiresTask task = new GenerateEmpiresTask(false, false, false, false, true, worldographer, mapUI(), null, uag, "", false, 0, "", 0, null, false, mapUI().getMapData().getNotes(), 0, new Random(), 0, 0, includeVillagesCheckBox.isSelected(), includeRuinsCheckBox.isSelected(), "Curves".equals(lineOptionsComboBox.getSelectionModel().getSelectedItem()), "Fractal-ish".equals(lineOptionsComboBox.getSelectionModel().getSelectedItem()), colorPicker.getValue(), colorPicker2.getValue(), 0);
				// Runs on the JavaFX thread after the task succeeds, so the undo group is pushed
				// and the map drawn only once all roads exist; a failed task pushes nothing.
				task.setOnSucceeded(event -> {
					worldographer.addStatus("Roads generated.", false);
					mapUI().getController().getUndoRedoHandler().push(uag);
					mapUI().draw();
				});
				// The task runs on a new thread so the interface stays responsive while roads are
				// generated.
				new Thread(task).start();
			}
		} else {
			StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Generate Roads is only available if using a Pro version license.",
					"Sorry, some features are reserved for our Pro/paid version. \nIf you find the software useful, considering unlocking these special features and supporting \nthe many hours of work to create Worldographer with a Pro license. \nSee www.mapvendor.example for details.\n", null, "");
		}
	}

	/**
	 * Generates nations on the world level, seeded with any existing nation entries.
	 */
	private void generateEmpiresAction() {
		if(UserPrefs.FULL) {
			if ( mapUI() == null || mapUI().getMapData() == null ) {
				StandardDialog.showNoMapOpenDialog(worldographer.getPrimaryStage(), "Generate Nations/Empires");
				return;
			}
			// Runs only on the World level and otherwise explains why and returns.
			if ( mapUI().viewLevel != ViewLevel.WORLD ) {
				StandardDialog.showDialog(worldographer.getPrimaryStage(), "Wrong View Level", "The Nations/Empires Generator isn't optimized for non-World levels.",
						"Generating nations & empires uses distances based on typical world level hexes.\nPlease switch to that view level before generating nations & empires.\n", null, "");
				return;
			}
			// With no "Nations" entry the count defaults to 5 and nations stays null.
			List<Information> infos = mapUI().getMapData().getInformation();
			int numnations = 5;
			List<Information> nations = null;
			if(infos!=null) {
				// When an information entry is named "Nations", its child count becomes the
				// default count and its children are passed to the task; if several entries have
				// that name, the last one wins.
				for(Information info : infos) {
					if("Nations".equals(info.getName())) {
						numnations = info.children.size();
						nations = info.children;
					}
				}
			}

			Dialog<ButtonType> d = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Generate Nations/Empires");
			d.setHeaderText("Choose the following options:");
			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(10);
			grid.setPadding(new Insets(10, 10, 10, 10));

			grid.add(new Label("# Nations/Empires:"),0,0);
			// Nation count ranges from 1 to 400 and is not saved to preferences, unlike the other
			// fields.
			Spinner<Integer> empiresSpinner = new FocusSpinner<>(1, 400, numnations);
			empiresSpinner.setEditable(true);
			grid.add(empiresSpinner, 1, 0);

			grid.add(new Label("Size limit (#settlements):"),0,1);
			// Settlement limit ranges from 3 to 10000 and defaults to 20.
			Spinner<Integer> sizeSpinner = new Spinner<>(3, 10000, UserPrefs.PREFS.getInt( "empiresNum", 20 ));
			sizeSpinner.setEditable(true);
			grid.add(sizeSpinner, 1, 1);

			CheckBox empiresOneColorCheckBox = new CheckBox("All one color?");
			empiresOneColorCheckBox.setSelected( UserPrefs.PREFS.getBoolean("empiresOneColorChecked", false)  );
			grid.add(empiresOneColorCheckBox, 0, 2);

			// The color is used only when "All one color?" is checked; otherwise null is passed to
			// the task.
			ColorPicker colorpicker = new ColorPicker(Color.valueOf(UserPrefs.PREFS.get( "empireColor", "#b80000" )));
			grid.add(colorpicker, 1, 2);

			CheckBox fillcheckbox = new CheckBox("Fill with translucency");
			fillcheckbox.setSelected( UserPrefs.PREFS.getBoolean("empiresTranslucencyChecked", false)  );
			grid.add(fillcheckbox, 1, 3 );

			grid.add(new Label("Distance Between Towns/Forts/Etc. :"),0,4);
			// Distance between towns and forts ranges from 2 to 10 and defaults to 3.
			Spinner<Integer> distanceBetweenFeaturesSpinner = new Spinner<>(2, 10, UserPrefs.PREFS.getInt( "empireFeatureDistances", 3 ));
			distanceBetweenFeaturesSpinner.setEditable(true);
			grid.add(distanceBetweenFeaturesSpinner, 1, 4);

			d.getDialogPane().setContent(grid);
			ButtonType yes = new ButtonType("OK");
			ButtonType cancel = new ButtonType("Cancel");
			d.getDialogPane().getButtonTypes().addAll(yes,cancel);
			Optional<ButtonType> result = d.showAndWait();

			// Only OK saves the settings and starts the task.
			if ((result.isPresent()) && (result.get() == yes)){
				UserPrefs.PREFS.putInt("empiresNum", sizeSpinner.getValue() );
				UserPrefs.PREFS.putBoolean("empiresOneColorChecked", empiresOneColorCheckBox.isSelected() );
				UserPrefs.PREFS.putBoolean("empiresTranslucencyChecked", fillcheckbox.isSelected());
				UserPrefs.PREFS.put("empireColor", colorpicker.getValue().toString() );
				UserPrefs.PREFS.putInt("empireFeatureDistances", distanceBetweenFeaturesSpinner.getValue());
				flushPrefs();

				Worldographer.pingUsage("http://www.mapvendor.example/usage/menu_generateEmpires.txt");
				UndoActionGroup uag = new UndoActionGroup();
				// Uses the task's shorter constructor for nation generation; the map's notes are
				// passed as well.
				GenerateEmpiresTask task = new GenerateEmpiresTask(worldographer, mapUI(), nations, uag, empiresSpinner.getValue(), empiresOneColorCheckBox.isSelected() ? colorpicker.getValue() : null, fillcheckbox.isSelected() , mapUI().getMapData().getNotes(), sizeSpinner.getValue(), distanceBetweenFeaturesSpinner.getValue());
				// The undo group is pushed only on success, after the task has filled it on its
				// own thread.
				task.setOnSucceeded(event -> {
					worldographer.addStatus("Empires generated.", false);
					mapUI().getController().getUndoRedoHandler().push(uag);
					mapUI().draw();
				});
				new Thread(task).start();
			}
		} else {
			StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Generate Empires is only available if using a Pro version license.",
					"Sorry, some features are reserved for our Pro/paid version. \nIf you find the software useful, considering unlocking these special features and supporting \nthe many hours of work to create Worldographer with a Pro license. \nSee www.mapvendor.example for details.\n", null, "");
		}
	}

	/**
	 * Places hex crawl locations on the current level with separate chances for land and water
	 * tiles.
	 */
	private void generateHexCrawlAction() {
		if(UserPrefs.FULL) {
			Dialog<ButtonType> d = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Generate Hex Crawl Locations");
			d.setHeaderText("Choose the following options:");
			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(10);
			grid.setPadding(new Insets(10, 10, 10, 10));

			grid.add(new Label("Location Chance on Land:"),0,0);
			// Chances are whole percentages from 0 to 100, with saved defaults of 15 for land and
			// 2 for water.
			Spinner<Integer> landSpinner = new FocusSpinner<>(0, 100, UserPrefs.PREFS.getInt( "hexCrawlLandChance", 15 ));
			landSpinner.setEditable(true);
			grid.add(landSpinner, 1, 0);

			grid.add(new Label("Location Chance on Water:"),0,1);
			Spinner<Integer> waterSpinner = new FocusSpinner<>(0, 100, UserPrefs.PREFS.getInt( "hexCrawlWaterChance", 2 ));
			waterSpinner.setEditable(true);
			grid.add(waterSpinner, 1, 1);

			d.getDialogPane().setContent(grid);
			ButtonType yes = new ButtonType("OK");
			ButtonType cancel = new ButtonType("Cancel");
			d.getDialogPane().getButtonTypes().addAll(yes,cancel);
			Optional<ButtonType> result = d.showAndWait();

			// Only OK saves and runs the generator.
			if ((result.isPresent()) && (result.get() == yes)){
				UserPrefs.PREFS.putInt("hexCrawlLandChance", (landSpinner.getValue()) );
				UserPrefs.PREFS.putInt("hexCrawlWaterChance", waterSpinner.getValue());
				flushPrefs();
				UndoActionGroup uag = new UndoActionGroup();
				// Percentages become fractions before the call, so 15 becomes 0.15. Unlike roads
				// and empires this runs on the JavaFX thread, and its undo group is pushed right
				// after it returns.
				MapLogic.genHexCrawlLocations(worldographer, null, mapUI(), uag, new Random(), (landSpinner.getValue())/100.0, waterSpinner.getValue()/100.0);
				worldographer.addStatus("Hex crawls generated.", false);
				mapUI().getController().getUndoRedoHandler().push(uag);
				mapUI().draw();
			}
		} else {
			StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Generate Hex Crawl Locations is only available if using a Pro version license.",
					"Sorry, some features are reserved for our Pro/paid version. \nIf you find the software useful, considering unlocking these special features and supporting \nthe many hours of work to create Worldographer with a Pro license. \nSee www.mapvendor.example for details.\n", null, "");
		}
	}

	/**
	 * Any flush error is ignored; the values already put stay set in the preference node.
	 */
	private static void flushPrefs() {
		try {
			UserPrefs.PREFS.flush();
		} catch (Exception ignored) {
		}
	}

    /**
     * Removes every coastline shape and coast feature from the map as one undoable step.
     */
    private void deleteCoastsAction() {
        if ( mapUI() == null || mapUI().getMapData() == null ) {
            StandardDialog.showNoMapOpenDialog(worldographer.getPrimaryStage(), "Delete Coasts");
            return;
        }

        // Confirmation is asked only off the World level; on the World level the coasts are
        // deleted without asking.
        if ( mapUI().viewLevel != ViewLevel.WORLD ) {
            Dialog<ButtonType> dialog = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Delete Coasts");
            dialog.setHeaderText( "Delete all shapes with the tag \"coastline\" and features with the tag \"coast\"?" );
            dialog.setContentText("Are you sure you wish to delete all coastlines?");
            ButtonType okButton = new ButtonType( "OK" );
            ButtonType cancel = new ButtonType( "Cancel" );
            dialog.getDialogPane().getButtonTypes().addAll( okButton, cancel );
            Optional<ButtonType> result = dialog.showAndWait();

            // Only an explicit Cancel stops the delete; any other result, including closing the
            // dialog, goes ahead.
            if((result.isPresent()) && (result.get() == cancel)){
                return;
            }
        }

        // All removals go into one group, which is pushed even when nothing matched.
        UndoActionGroup uag = new UndoActionGroup();
        Iterator<MapShape> iter = mapUI().getMapData().getShapes().iterator();
        while(iter.hasNext()) {
            MapShape ms = iter.next();
            // Tags are lowercased and searched for "coastline"; Iterator.remove deletes the shape
            // during the loop without a ConcurrentModificationException.
            if ( ms.getTags().toLowerCase().contains("coastline")){
                iter.remove();
                uag.addAction(new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.MAP_SHAPE, ms, null, ms, null, null, null));
            }
        }
        Iterator<Feature> fiter = mapUI().getMapData().getFeatures().iterator();
        while(fiter.hasNext()) {
            Feature f = fiter.next();
            // For features the test is "coast", which also matches a tag of "coastline".
            if ( f.getTags().toLowerCase().contains("coast")){
                fiter.remove();
                uag.addAction(new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.FEATURE, f, null, f, null, null, null));
            }
        }

        // Undo adds back everything removed in both loops.
        mapUI().getController().getUndoRedoHandler().push(uag);

        mapUI().draw();
        worldographer.addStatus("Coasts deleted.", false);
    }

	/**
	 * Asks for a coast style and whether to turn nearby water into sea, then generates coasts on a
	 * background task.
	 */
	private void genCoastsAction() {
		if(UserPrefs.FULL) {
			if ( mapUI() == null || mapUI().getMapData() == null ) {
				StandardDialog.showNoMapOpenDialog(worldographer.getPrimaryStage(), "Generate Coasts");
				return;
			}

			Dialog<ButtonType> dialog = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Generate Coasts");
			dialog.setHeaderText( "Change Coastal Terrain to Sea.");
			dialog.setContentText("Do you wish to also change coastal waters from ocean to sea?\nNote: If you plan to use map levels (world/continent/etc.), polygons are best.");

			CheckBox seaCB = new CheckBox("Convert adjacent water hexes to sea?");
			// The sea option starts from the "coastsConvertOceans" preference.
			seaCB.setSelected(UserPrefs.PREFS.getBoolean("coastsConvertOceans", false));

			// The options used when no extra coast features exist, and the base of the longer list
			// below.
			String[] options = {"Isometric coast features (adds water)", "Classic coasts features (adds water)", "Colored coast shapes (adds land)"};
			boolean haveRingLordWaterEdges = false;
			// Scans the loaded feature type names; one containing "water edge" but not "blue" adds
			// a fourth coast-feature option to the list.
			for(String fname : Feature.featureTypes.keySet()){
				if(fname.toLowerCase().contains("water edge") && !fname.toLowerCase().contains("blue")){
					haveRingLordWaterEdges = true;
					break;
				}
			}
			if(haveRingLordWaterEdges){
				String[] ringLordOptions = {"Isometric coast features (adds water)", "Classic coasts features (adds water)", "Ring Lord coasts features (adds water)", "Colored coast shapes (adds land)"};
				options = ringLordOptions;
			}

			ComboBox<String> coastsCombo = new ComboBox<>(FXCollections.observableArrayList(options));
			// The stored choice defaults to colored coast shapes.
			String coast = (UserPrefs.PREFS.get("coastType", "Colored coast shapes (adds land)"));
			// A stored value containing "shapess" is mapped to the current shapes option so the
			// combo can still select it.
			if(coast.contains("shapess"))//misspelled stored value
				coast = "Colored coast shapes (adds land)";
			coastsCombo.getSelectionModel().select(coast);

			VBox vbox = new VBox();
			vbox.getChildren().add(seaCB);
			vbox.getChildren().add(coastsCombo);
			dialog.getDialogPane().setContent(vbox);

			ButtonType okButton = new ButtonType( "OK" );
			ButtonType cancel = new ButtonType( "Cancel" );
			dialog.getDialogPane().getButtonTypes().addAll( okButton, cancel );
			Optional<ButtonType> result = dialog.showAndWait();

			// Only OK saves the choices and starts the task.
			if ((result.isPresent()) && (result.get() == okButton)){

				UserPrefs.PREFS.put("coastType", coastsCombo.getValue());
				UserPrefs.PREFS.putBoolean("coastsConvertOceans", seaCB.isSelected());

				flushPrefs();

				UndoActionGroup uag = new UndoActionGroup();
				// The first flag being true selects coast generation; the chosen style text and
				// the sea option are the only other values this job sets.
				GenerateEmpiresTask task = new GenerateEmpiresTask(true, false, false, false, false, worldographer, mapUI(), null, uag, coastsCombo.getValue(), seaCB.isSelected(), 0, "", 0, null, false, mapUI().getMapData().getNotes(), 0, new Random(), 0, 0, false, false, false, false,null,null, 0);

				task.setOnSucceeded(event -> {
					mapUI().getController().getUndoRedoHandler().push(uag);
					mapUI().draw();
					worldographer.addStatus("Coastline generated.", false);
				});
				new Thread(task).start();
			}
			// Runs whether the dialog ended with OK or Cancel.
			Worldographer.pingUsage("http://www.mapvendor.example/usage/menu_generateCoasts.txt");

		} else {
			StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Generate Coasts is only available if using a Pro version license.",
					"Sorry, some features are reserved for our Pro/paid version. \nIf you find the software useful, considering unlocking these special features and supporting \nthe many hours of work to create Worldographer with a Pro license. \nSee www.mapvendor.example for details.\n", null, "");
		}
	}

	/**
	 * Deletes the terrain of one chosen level, first moving the view off that level when it is the
	 * one on screen.
	 */
	private void deleteMapLevelAction() {
		if(UserPrefs.FULL) {
			if ( mapUI() == null || ( mapUI()).getMapData() == null ) {
				StandardDialog.showNoMapOpenDialog(worldographer.getPrimaryStage(), "Delete Map Level");
				return;
			}

			// A null result means the dialog was cancelled, and nothing happens.
			ViewLevel vl = new MapLevelDialog(worldographer).showDeleteMapLevelDialog();
			if(vl!=null) {

				// When the deleted level is on screen the combo switches to another level that
				// still has terrain: Kingdom falls back to Continent then World, Continent to
				// Kingdom then World, World to Continent then Kingdom. Other levels, or a level
				// with no remaining fallback, leave the combo as it is.
				if (vl==mapUI().getViewLevel()) { //ensure viewport updates
					if (vl==ViewLevel.KINGDOM) {
						if (mapUI().getMapData().getTerrain(ViewLevel.CONTINENT)!=null) {
							worldographer.viewLevelBox.viewLevelCombo.getSelectionModel().select(ViewLevel.CONTINENT);
						} else if (mapUI().getMapData().getTerrain(ViewLevel.WORLD)!=null) {
							worldographer.viewLevelBox.viewLevelCombo.getSelectionModel().select(ViewLevel.WORLD);
						}
					} else if (vl==ViewLevel.CONTINENT) {
						if (mapUI().getMapData().getTerrain(ViewLevel.KINGDOM)!=null) {
							worldographer.viewLevelBox.viewLevelCombo.getSelectionModel().select(ViewLevel.KINGDOM);
						} else if (mapUI().getMapData().getTerrain(ViewLevel.WORLD)!=null) {
							worldographer.viewLevelBox.viewLevelCombo.getSelectionModel().select(ViewLevel.WORLD);
						}
					} else if (vl==ViewLevel.WORLD) {
						if (mapUI().getMapData().getTerrain(ViewLevel.CONTINENT)!=null) {
							worldographer.viewLevelBox.viewLevelCombo.getSelectionModel().select(ViewLevel.CONTINENT);
						} else if (mapUI().getMapData().getTerrain(ViewLevel.KINGDOM)!=null) {
							worldographer.viewLevelBox.viewLevelCombo.getSelectionModel().select(ViewLevel.KINGDOM);
						}
					}
				}
				// Setting the terrain to null is what removes the level; it runs after any switch
				// of the view.
				mapUI().getMapData().setTerrain(null, vl);
			}

		} else {
			StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Multiple view levels is only available if using a Pro version license.",
					"Sorry, some features are reserved for our Pro/paid version. \nIf you find the software useful, considering unlocking these special features and supporting \nthe many hours of work to create Worldographer with a Pro license. \nSee www.mapvendor.example for details.\n", null, "");
		}
	}

	/**
	 * Regenerates resource values on the current level after confirmation; it acts only on the
	 * World, Continent, Kingdom and Province levels.
	 */
	private void regenrateResourcesDialog() {
		// On any other level the handler does nothing and shows no message.
		if(mapUI().viewLevel == ViewLevel.WORLD ||
			mapUI().viewLevel == ViewLevel.CONTINENT ||
			mapUI().viewLevel == ViewLevel.KINGDOM ||
			mapUI().viewLevel == ViewLevel.PROVINCE ) {
			Dialog<ButtonType> dialog = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Regenerate Resources");
			dialog.setHeaderText( "Regenerate Animal, Brick, Lumber, etc. Values");
			dialog.setContentText("This will regenerate the values for your maps various resources.  Do you wish to continue?");

			ButtonType okButton = new ButtonType( "OK" );
			ButtonType cancel = new ButtonType( "Cancel" );
			dialog.getDialogPane().getButtonTypes().addAll( okButton, cancel );
			Optional<ButtonType> result = dialog.showAndWait();

			// Only an explicit Cancel stops it; closing the dialog any other way continues.
			if((result.isPresent()) && (result.get() == cancel))
				return;

			// The controller regenerates the values for the current level, and then the map is
			// redrawn.
			mapUI().getController().regenerateResources(mapUI().viewLevel);
			mapUI().draw();
			worldographer.addStatus("The resources of this map level were regenerated.", false);
		}
	}
	
	/**
	 * Creates or replaces a level on the current map from a chosen base level, or deletes a level
	 * when the tile count is 0.
	 */
	private void generateMapLevelAction() {
		if(UserPrefs.FULL) {
			// Set before the no-map check, so it is already set even when the handler returns
			// early.
			ViewLevelBox.dontRecalculateViewLevels = true;
			
			if ( mapUI() == null || ( mapUI()).getMapData() == null ) {
				StandardDialog.showNoMapOpenDialog(worldographer.getPrimaryStage(), "(Re)Generate Map Level");
				return;
			}

			// The first dialog gets null and picks the base level; the second picks the new level
			// relative to that base.
			ViewLevel basevl = new MapLevelDialog(worldographer).showGenerateMapLevelDialog(null);
			ViewLevel newvl = new MapLevelDialog(worldographer).showGenerateMapLevelDialog(basevl);
			// The tile count decides the branch below: 0 deletes a level, a positive value builds
			// one, and a negative value does nothing.
			int numhexes = new ChildMapNumTilesDialog().showChildMapNumTilesDialog(worldographer, worldographer.viewLevelBox.viewLevelCombo.getSelectionModel().getSelectedItem(), worldographer.viewLevelBox);

			// A count of 0 clears the Kingdom level, or the Continent level when the World level
			// is on screen.
			if ( numhexes == 0 ) {
				ViewLevel vl = ViewLevel.KINGDOM;
				if ( mapUI().getViewLevel() == ViewLevel.WORLD ) {
					vl = ViewLevel.CONTINENT;
				}
				mapUI().getMapData().setTerrain(null, vl);

			} else	if ( numhexes > 0 ) {

				// Sets the same factor for each level pair as genChildMapAction does.
				if ((newvl == ViewLevel.KINGDOM && basevl == ViewLevel.PROVINCE) || (newvl == ViewLevel.PROVINCE && basevl == ViewLevel.KINGDOM)) {
					mapUI().getMapData().getView().setProvinceFactor(numhexes);
				}else if((newvl == ViewLevel.KINGDOM && basevl == ViewLevel.CONTINENT) || (newvl == ViewLevel.CONTINENT && basevl == ViewLevel.KINGDOM)) {
					mapUI().getMapData().getView().setKingdomFactor(numhexes);
				}else if((newvl == ViewLevel.WORLD && basevl == ViewLevel.CONTINENT) || (newvl == ViewLevel.CONTINENT && basevl == ViewLevel.WORLD)) {
					mapUI().getMapData().getView().setContinentFactor(numhexes);
				}
				// Unlike genChildMapAction, the level is built on the current map itself, not on a
				// copy.
				new CreateChildMapDialog(worldographer).createChildMap(basevl, newvl, numhexes, mapUI().getMapData() );
			}

		} else {
			StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Switching view levels is only available if using a Pro version license.",
					"Sorry, some features are reserved for our Pro/paid version. \nIf you find the software useful, considering unlocking these special features and supporting \nthe many hours of work to create Worldographer with a Pro license. \nSee www.mapvendor.example for details.\n", null, "");
		}
	}


	private void deleteItemAction() {
		if ( worldographer.getMapUI() == null || worldographer.getMapUI().getMapData() == null ) {
			return;
		}
		//If something is selected, then that is the actual region to cut
		//Otherwise, just assume they wanted the feature
		if ( worldographer.getMapUI().selectPts.size() > 2 ) {
			// With more than two selection points the area is cut: both final flags are true here,
			// while Cut passes true and false.
			worldographer.copyDataHolder = new CopyDataHolder(worldographer, mapUI().selectPts, mapUI().viewLevel, mapUI(), mapUI().getController().getUndoRedoHandler(), excludeTerrainMI.isSelected(), excludeExtraTerrainMI.isSelected(), excludeFeaturesMI.isSelected(), excludeShapesMI.isSelected(), excludeLabelsMI.isSelected());
			worldographer.copyDataHolder.copyCutData(mapUI().getMapData(), mapUI().getCurrentObjects(), true, true);
		}

		// The toolboxes remove their own selected feature and label whether or not an area was cut
		// first.
		worldographer.featuresToolbox.deleteFeature();
		worldographer.labelsToolbox.deleteLabel();

		// Shapes are collected first so deleteShape does not run while the current-objects list is
		// being iterated.
		List<MapShape> shapesToDelete = new ArrayList<>();
		for (MapObject mo : mapUI().getCurrentObjects()) {
			if (mo instanceof MapShape ms) {
				shapesToDelete.add(ms);
			}
		}
		// Passes null as the second argument for each selected shape.
		for (MapShape ms : shapesToDelete) {
			mapUI().getController().deleteShape(ms, null);
		}

		// Clears the hover reference so the redraw does not highlight a deleted object.
		mapUI().hoverObject = null;
		mapUI().draw();
		mapUI().draw();
	}

	/**
	 * Pastes the held data at the mouse, or at the centre of the selected area when one exists.
	 */
	private void pasteItemAction() {
		if(UserPrefs.FULL) {
			if ( worldographer.getMapUI() == null || worldographer.getMapUI().getMapData() == null ) {
				return;
			}
			//No selected area? Paste at the mouse location
			if ( worldographer.getMapUI().selectPts.size() == 0 ) {
				// Screen mouse position is turned into model coordinates, then moved up by 600: a
				// model point of (1000, 2000) pastes at (1000, 1400).
				Point2D modelXY = worldographer.getMapUI().getModelCoordsFromScreenPt(worldographer.mouseLocation.getX(), worldographer.mouseLocation.getY());
				double x = modelXY.getX();
				double y = modelXY.getY() - 600;
				worldographer.copyDataHolder.pasteData(worldographer.getMapUI(), new Point2D(x, y), worldographer.getMapUI().viewLevel, alignPasteWithGridMI.isSelected());
				//Have an area? Calculate its middle and paste there
			} else {

				// The centre of the selection's bounding box: corners (100, 200) and (500, 600)
				// give (300, 400).
				double minx = Double.MAX_VALUE;
				double miny = Double.MAX_VALUE;
				double maxx = -Double.MAX_VALUE;
				double maxy = -Double.MAX_VALUE;
				for ( Point2D pt : worldographer.getMapUI().selectPts ) {
					if ( pt.getX() < minx ) { minx = pt.getX(); }
					if ( pt.getY() < miny ) { miny = pt.getY(); }
					if ( pt.getX() > maxx ) { maxx = pt.getX(); }
					if ( pt.getY() > maxy ) { maxy = pt.getY(); }
				}
				double x = minx + (maxx - minx) / 2;
				double y = miny +  (maxy - miny) / 2;
				worldographer.copyDataHolder.pasteData(worldographer.getMapUI(), new Point2D(x, y), worldographer.getMapUI().viewLevel, alignPasteWithGridMI.isSelected());
			}
			worldographer.getMapUI().draw();
		} else {
			StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Cut/Copy/Paste is only available if using a Pro version license.",
					"Sorry, some features are reserved for our Pro/paid version. \nIf you find the software useful, considering unlocking these special features and supporting \nthe many hours of work to create Worldographer with a Pro license. \nSee www.mapvendor.example for details.\n", null, "");
		}
	}


	//*** FILE MENU ITEMS ***
	private void createMenuBarFile(Menu menuFile) {
		// Each New item opens its own setup screen in a fresh Stage; the setup screen creates the
		// map.
		MenuItem newMap = new MenuItem("New World/Kingdom Map");
		// New, Open and Export Image use CONTROL_DOWN while Save and the edit items use
		// SHORTCUT_DOWN, which is Command on macOS and Control elsewhere.
		newMap.setAccelerator(new KeyCodeCombination(KeyCode.N, KeyCombination.CONTROL_DOWN));
		newMap.setOnAction(event -> {
			Stage stage = new Stage();

			SetupWorldRegionScreen ss = new SetupWorldRegionScreen(worldographer);
			ss.start(stage);
			stage.show();
		});

		MenuItem newCosmicMap = new MenuItem("New Sub/Sector Cosmic Map");
		newCosmicMap.setOnAction(event -> {
			Stage stage = new Stage();
	
			SetupCosmicScreen ss = new SetupCosmicScreen(worldographer);
			ss.start(stage);
			stage.show();
		});

		MenuItem newCityMap = new MenuItem("New City/Town/Village Map");
		newCityMap.setOnAction(event -> {
			Stage stage = new Stage();

			SetupCityScreen ss = new SetupCityScreen(worldographer);
			ss.start(stage);
			stage.show();
		});

		MenuItem newBattlematMap = new MenuItem("New Battlemat/Dungeon Map");
		newBattlematMap.setOnAction(event -> {
			Stage stage = new Stage();

			SetupBattlematScreen ss = new SetupBattlematScreen(worldographer);
			ss.start(stage);
			stage.show();
		});


		// Opens a single .wxx map, starting in the last used folder when there is one.
		MenuItem openMap = new MenuItem("Open");
		openMap.setAccelerator(new KeyCodeCombination(KeyCode.O, KeyCombination.CONTROL_DOWN));
		openMap.setOnAction(event -> {
			FileChooser fc = new FileChooser();
			FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Worldographer XML (*.wxx)", "*.wxx" );
			fc.getExtensionFilters().add(extFilter);

			File d = FileSaveLoad.getLastUsedDir();
			if(d!=null)
				fc.setInitialDirectory(d);

			// A cancelled chooser returns null and nothing is loaded.
			File f = fc.showOpenDialog(worldographer.getPrimaryStage());
			if(f !=null)
				new FileSaveLoad(worldographer).loadFile(f, false, Integer.MAX_VALUE, Integer.MAX_VALUE,0, false );
		});

		// Built here so updateRecentMapsMenu has a menu to fill; it is filled at once from the
		// stored list.
		openRecentMap = new Menu("Open Recent");
		updateRecentMapsMenu();

		// Loads another map into the current one at a chosen tile, with optional rotation and
		// doubling.
		MenuItem openIntoMap = new MenuItem("Open Into This Map...");
		openIntoMap.setOnAction(event -> {
			Dialog<ButtonType> dialog = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Open Into Map");
			dialog.setHeaderText( "Open Into Map");
			dialog.setContentText("Loading map...");

			GridPane gp = new GridPane();
			gp.setHgap(5);
			gp.setVgap(5);

			gp.add(new Label("Note: You'll probably want to expand your map if you haven't yet.\nGo to the tools menu and select \"Expand/Shrink Columns/Rows\"."), 0,0, 4, 1);

			gp.add(new Label("Anchor upper left corner of new map at which terrain tile?"), 0,1, 4, 1);
			gp.add(new Label( "Upper Left X:"), 0,2);
			// The anchor tile is chosen from 0 to 20000 in each direction and defaults to (50,
			// 50).
			Spinner<Integer> xspinner = new FocusSpinner<>(0, 20000, 50);
			xspinner.setEditable(true);
			xspinner.setMaxWidth(100);
			gp.add(xspinner, 1, 2);
			gp.add(new Label( "Y:"), 2,2);
			Spinner<Integer> yspinner = new FocusSpinner<>(0, 20000, 50);
			yspinner.setEditable(true);
			yspinner.setMaxWidth(100);
			gp.add(yspinner, 3, 2);

			gp.add(new Label( "Rotate (degrees):"), 0,3);
			// Rotation is limited to the four right-angle turns.
			Integer[] r = {0, 90, 180, 270};
			ComboBox<Integer> rotateCombo = new ComboBox<>(FXCollections.observableArrayList(r));
			rotateCombo.getSelectionModel().select(0);
			gp.add(rotateCombo, 1, 3);

			CheckBox doubleSizeCB = new CheckBox("Double source map size (make a 10x10 map 20x20)");
			gp.add(doubleSizeCB, 2,3,3,1);

			dialog.getDialogPane().setContent(gp);

			ButtonType okButton = new ButtonType( "OK" );
			ButtonType cancel = new ButtonType( "Cancel" );
			dialog.getDialogPane().getButtonTypes().addAll( okButton, cancel );
			Optional<ButtonType> result = dialog.showAndWait();
			// The file is chosen only after OK, and the spinner values, rotation and doubling are
			// passed where Open passes its fixed values.
			if ((result.isPresent()) && (result.get() == okButton)){

				FileChooser fc = new FileChooser();
				FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Worldographer XML (*.wxx)", "*.wxx" );
				fc.getExtensionFilters().add(extFilter);

				File d = FileSaveLoad.getLastUsedDir();
				if(d!=null)
					fc.setInitialDirectory(d);

				File f = fc.showOpenDialog(worldographer.getPrimaryStage());
				if(f !=null)
					new FileSaveLoad(worldographer).loadFile(f, false, xspinner.getValue(), yspinner.getValue(), rotateCombo.getSelectionModel().getSelectedItem(), doubleSizeCB.isSelected());
			}
		});

		// Builds one large battlemat by placing randomly chosen .wxx maps on a grid.
		MenuItem dungeonGeomorphMap = new MenuItem("Make Dungeon Geomorph Map...");
		dungeonGeomorphMap.setOnAction(event -> {

			Dialog<ButtonType> dialog = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Make Dungeon Geomorph Map" );
			dialog.setHeaderText( "Make Dungeon Geomorph Map");
			dialog.setContentText("Loading map...");

			GridPane gp = new GridPane();
			gp.setHgap(5);
			gp.setVgap(5);

			gp.add(new Label("Note: This creates a new map by loading in several maps combined into one large map.\nIt works best if you have a folder with many square dungeon/cave maps of the same size."), 0,0, 4, 1);

			gp.add(new Label( "# tiles across per map:"), 0,2);
			// Tiles per map default to 20 by 20 and maps to 5 across by 4 high, so by default the
			// new map is 100 by 80 tiles.
			Spinner<Integer> xtilesspinner = new FocusSpinner<>(0, 20000, 20);
			xtilesspinner.setMaxWidth(100);
			xtilesspinner.setEditable(true);
			gp.add(xtilesspinner, 1, 2);
			gp.add(new Label( "# tiles high per map:"), 2,2);
			Spinner<Integer> ytilesspinner = new FocusSpinner<>(0, 20000, 20);
			ytilesspinner.setMaxWidth(100);
			ytilesspinner.setEditable(true);
			gp.add(ytilesspinner, 3, 2);

			gp.add(new Label( "# maps across:"), 0,3);
			Spinner<Integer> xmapsspinner = new FocusSpinner<>(0, 20000, 5);
			xmapsspinner.setMaxWidth(100);
			xmapsspinner.setEditable(true);
			gp.add(xmapsspinner, 1, 3);
			gp.add(new Label( "# maps high:"), 2,3);
			Spinner<Integer> ymapsspinner = new FocusSpinner<>(0, 20000, 4);
			ymapsspinner.setMaxWidth(100);
			ymapsspinner.setEditable(true);
			gp.add(ymapsspinner, 3, 3);
			gp.add(new Label( "# maps high:"), 2,3);

			CheckBox doubleSizeCB = new CheckBox("Double source map size (make a 10x10 map 20x20)");
			gp.add(doubleSizeCB, 0,4,4,1);

			dialog.getDialogPane().setContent(gp);

			ButtonType okButton = new ButtonType( "OK" );
			ButtonType cancel = new ButtonType( "Cancel" );
			dialog.getDialogPane().getButtonTypes().addAll( okButton, cancel );
			Optional<ButtonType> result = dialog.showAndWait();

			if ((result.isPresent()) && (result.get() == okButton)){

				FileChooser dc = new FileChooser();
				FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Worldographer XML (*.wxx)", "*.wxx" );
				dc.getExtensionFilters().add(extFilter);

				File d = FileSaveLoad.getLastUsedDir();
				if(d!=null)
					dc.setInitialDirectory(d);

				// Multiple files can be picked; a cancelled chooser returns null and the handler
				// returns.
				List<File> files = dc.showOpenMultipleDialog(worldographer.getPrimaryStage());

				List<File> worldographerfiles = new ArrayList<>();
				if(files == null){
					return;
				}
				// Only names ending in .wxx (any case) are kept; with none, no map is created.
				for(File f : files){
					if(f.getName().toLowerCase().endsWith(".wxx"))
						worldographerfiles.add(f);
				}
				if(worldographerfiles.size()>0) {

					// Total size is tiles per map times maps in each direction: 20 times 5 by 20
					// times 4 gives 100 by 80.
					MapDataSetup setup = geomorphSetup(xtilesspinner.getValue() * xmapsspinner.getValue(), ytilesspinner.getValue() * ymapsspinner.getValue());

					new StartNewMapDialog().startNewMap(setup, worldographer);

					// Every grid cell gets a piece; cell (2, 3) with 20-tile pieces is placed at
					// tile (40, 60).
					for(int x=0; x<xmapsspinner.getValue(); x++) {
						for (int y = 0; y < ymapsspinner.getValue(); y++) {
							// Pieces are drawn at random with replacement, so one file can appear
							// several times and another not at all.
							File f = worldographerfiles.get((int) (Math.random() * worldographerfiles.size()));
							// Rotation is a random whole quarter turn: (int)(random times 4) is 0
							// to 3, times 90 gives 0, 90, 180 or 270.
							new FileSaveLoad(worldographer).loadFile(f, false, x * xtilesspinner.getValue(), y * ytilesspinner.getValue(), ((int) (Math.random() * 4)) * 90, doubleSizeCB.isSelected());
						}
					}
				}
			}
		});

		// Saves to the map's own file when it has one, otherwise falls through to Save As.
		MenuItem saveMap = new MenuItem("Save");
		saveMap.setAccelerator(new KeyCodeCombination(KeyCode.S, KeyCombination.SHORTCUT_DOWN));
		saveMap.setOnAction(event -> {
			File f = mapUI().getMapData().getFile();
			if(f!=null) {
				new FileSaveLoad(worldographer).saveFile(f, false, true,false );
			} else {
				new FileSaveLoad(worldographer).saveAsFile(false);
			}
		});

		// Always asks for a file, bound to Ctrl+Shift+S.
		MenuItem saveAsMap = new MenuItem("Save As");
		saveAsMap.setAccelerator(new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN));
		saveAsMap.setOnAction(event -> {
			new FileSaveLoad(worldographer).saveAsFile(false);
		});

		// Imports an older-format .hxm map as a new map at a chosen view level, defaulting to
		// World.
		MenuItem importMap = new MenuItem("Import Hexographer 1 Map");
		importMap.setOnAction(event -> {

			Dialog<ButtonType> dialog = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Import Hexographer 1 Map" );
			dialog.setHeaderText( "Import Hexographer 1 Map");
			dialog.setContentText("Loading map...");
			HBox box = new HBox();
			box.getChildren().add(new Label( "Import map as view level: " ));

			// The level list comes from the view-level box, so only levels it offers can be
			// chosen.
			ComboBox<ViewLevel> viewLevelCombo = new ComboBox<>(FXCollections.observableArrayList(worldographer.viewLevelBox.levels));
			viewLevelCombo.getSelectionModel().select(ViewLevel.WORLD);

			box.getChildren().add(viewLevelCombo);
			dialog.getDialogPane().setContent(box);

			ButtonType okButton = new ButtonType( "OK" );
			ButtonType cancel = new ButtonType( "Cancel" );
			dialog.getDialogPane().getButtonTypes().addAll( okButton, cancel );
			Optional<ButtonType> result = dialog.showAndWait();

			if ((result.isPresent()) && (result.get() == okButton)) {
				File d = FileSaveLoad.getLastUsedDir();

				FileChooser fc = new FileChooser();
				FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Hexographer 1 (*.hxm)", "*.hxm");
				fc.getExtensionFilters().add(extFilter);
				if (d != null) {
					fc.setInitialDirectory(d);
				}
				File f = fc.showOpenDialog(worldographer.getPrimaryStage());

				if (f != null) {
					// Passes -1 for both positions and null for orientation, where the import-into
					// item passes spinner values.
					new FileSaveLoad(worldographer).importFile(f, viewLevelCombo.getSelectionModel().getSelectedItem(), -1, -1, null);
				}
			}
		});

		// Imports a .hxm map into the current map at a chosen anchor, on the current view level.
		MenuItem importIntoMap = new MenuItem("Import Hexographer 1 Map Into Current Map");
		importIntoMap.setOnAction(event -> {
			if(UserPrefs.FULL) {

				Dialog<ButtonType> dialog = new StyledDialog<>(true,worldographer.getPrimaryStage(), "Import Hexographer 1 Map" );
				dialog.setHeaderText( "Import Hexographer 1 Map");
				dialog.setContentText("Loading map...");

				GridPane gp = new GridPane();
				gp.setHgap(5);
				gp.setVgap(5);

				gp.add(new Label("Note: You'll probably want to expand your map if you haven't yet.\nGo to the tools menu aand select \"Expand/Shrink Columns/Rows\"."), 0,0, 4, 1);

				gp.add(new Label("Anchor upper left corner of new map at which terrain hex?"), 0,1, 4, 1);
				gp.add(new Label( "X:"), 0,2);
				Spinner<Integer> xspinner = new FocusSpinner<>(0, 20000, 50);
				xspinner.setEditable(true);
				gp.add(xspinner, 1, 2);
				gp.add(new Label( "Y:"), 2,2);
				Spinner<Integer> yspinner = new FocusSpinner<>(0, 20000, 50);
				yspinner.setEditable(true);
				gp.add(yspinner, 3, 2);

				dialog.getDialogPane().setContent(gp);

				ButtonType okButton = new ButtonType( "OK" );
				ButtonType cancel = new ButtonType( "Cancel" );
				dialog.getDialogPane().getButtonTypes().addAll( okButton, cancel );
				Optional<ButtonType> result = dialog.showAndWait();

				if ((result.isPresent()) && (result.get() == okButton)) {
					File d = FileSaveLoad.getLastUsedDir();

					FileChooser fc = new FileChooser();
					FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Hexographer 1 (*.hxm)", "*.hxm");
					fc.getExtensionFilters().add(extFilter);
					if (d != null) {
						fc.setInitialDirectory(d);
					}
					File f = fc.showOpenDialog(worldographer.getPrimaryStage());

					if (f != null) {
						// The current view level is used, not a chosen one, and the anchor comes
						// from the spinners.
						new FileSaveLoad(worldographer).importFile(f, mapUI().viewLevel, xspinner.getValue(), yspinner.getValue(), null);
					}
				}
			} else {
				StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Importing maps into existing maps is only available if using a Pro version license.",
						"Sorry, some features are reserved for our Pro/paid version. \nIf you find the software useful, considering unlocking these special features and supporting \nthe many hours of work to create Worldographer with a Pro license. \nSee www.mapvendor.example for details.\n", null, "");
			}
		});

		// Imports a .dgo map as a battlemat with square tiles and no anchor.
		MenuItem importDungeonMap = new MenuItem("Import Dungeonographer 1 Map");
		importDungeonMap.setOnAction(event -> {
			File d = FileSaveLoad.getLastUsedDir();

			FileChooser fc = new FileChooser();
			FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Dungeonographer 1 (*.dgo)", "*.dgo" );
			fc.getExtensionFilters().add(extFilter);
			if(d!=null)
				fc.setInitialDirectory(d);
			File f = fc.showOpenDialog(worldographer.getPrimaryStage());

			// A cancelled chooser gives null and nothing is imported.
			if(f !=null)
				new FileSaveLoad(worldographer).importFile(f, ViewLevel.BATTLEMAT, -1, -1, HexOrientation.SQUARE);
		});

		// Imports a .cgx map through a separate import method.
		MenuItem importCityMap = new MenuItem("Import Cityographer 1 Map");
		importCityMap.setOnAction(event -> {
			File d = FileSaveLoad.getLastUsedDir();

			FileChooser fc = new FileChooser();
			FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Cityographer 1 (*.cgx)", "*.cgx" );
			fc.getExtensionFilters().add(extFilter);
			if(d!=null)
				fc.setInitialDirectory(d);
			File f = fc.showOpenDialog(worldographer.getPrimaryStage());

			if(f !=null)
				new FileSaveLoad(worldographer).importCityFile(f);
		});

		// Exports the whole map area as a PNG through saveImage.
		MenuItem exportMap = new MenuItem("Export Image");
		exportMap.setAccelerator(new KeyCodeCombination(KeyCode.E, KeyCombination.CONTROL_DOWN));
		exportMap.setOnAction(event -> saveImage(false));

		MenuItem exportSelectImageMap = new MenuItem("Export Selected Area as Image");
		exportSelectImageMap.setOnAction(event -> {
			// Needs at least two selection points before exporting the selected area; otherwise it
			// explains how to select one.
			if(mapUI().selectPts==null || mapUI().selectPts.size()<2) {
				StandardDialog.showDialog(worldographer.getPrimaryStage(), "No Selection", "You must first select an area to export.",
						"To select an area, go to the Edit menu and choose \"Select\" then click one corner of\nthe area you wish to print and drag to the opposite corner to make a rectangular area.\nNext, re-select the \"Export Selected Area as Image\" menu item.\n", null, "");
			} else {
				saveImage(true);
			}
		});

		// The PDF dialog is given the last used folder and false for a whole-map export.
		MenuItem exportPdf = new MenuItem("Export to PDF");
		exportPdf.setOnAction(event -> new ExportPDFDialog(worldographer, mapUI(), "Tiles", false, FileSaveLoad.getLastUsedDir()));

		// Same selection test as the image export, then the PDF dialog with true for the selected
		// area.
		MenuItem exportSelectPdf = new MenuItem("Export Selected Area as PDF");
		exportSelectPdf.setOnAction(event -> { if(mapUI().selectPts==null || mapUI().selectPts.size()<2) {
				StandardDialog.showDialog(worldographer.getPrimaryStage(), "No Selection", "You must first select an area to export.",
						"To select an area, go to the Edit menu and choose \"Select\" then click one corner of\nthe area you wish to print and drag to the opposite corner to make a rectangular area.\nNext, re-select the \"Export Selected Area as PDF\" menu item.\n", null, "");
			} else {
					new ExportPDFDialog(worldographer, mapUI(), "Tiles", true, FileSaveLoad.getLastUsedDir());
			}
		} );

		// Exports world information and notes in a chosen format, optionally with small map
		// images.
		MenuItem exportNotes = new MenuItem("Export Notes/Information");
		exportNotes.setOnAction(event -> {
			Dialog<ButtonType> dialog = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Export Notes/Information" );
			dialog.setHeaderText("Export Notes/Information");

			GridPane gp = new GridPane();
			gp.setHgap(5);
			gp.setVgap(5);

			gp.add(new Label("If you want to export the notes of only a portion of the map, choose \"Select\nMap Area\" on the Edit menu, then click and drag to select a rectangular area\non your map. Only Notes in that area will be exported."), 0,0, 4, 1);

			gp.add(new Label("Data to Export:"), 0,1);
			// Info is exported when "World Info & Notes" or "World Info Only" is chosen; notes
			// when "World Info & Notes" or "Notes Only" is chosen.
			ToggleGroup infoNotesGroup = new ToggleGroup(); 
         	RadioButton infoNotesRadioButton = new RadioButton("World Info & Notes"); 
         	infoNotesRadioButton.setToggleGroup(infoNotesGroup); 
         	infoNotesRadioButton.setSelected(true); 
         	gp.add(infoNotesRadioButton, 1, 1);
			RadioButton infoOnlyRadioButton = new RadioButton("World Info Only"); 
			infoOnlyRadioButton.setToggleGroup(infoNotesGroup); 
         	gp.add(infoOnlyRadioButton, 2, 1);
			RadioButton notesOnlyRadioButton = new RadioButton("Notes Only"); 
			notesOnlyRadioButton.setToggleGroup(infoNotesGroup); 
         	gp.add(notesOnlyRadioButton, 3, 1);

			ToggleGroup formatGroup = new ToggleGroup();
			gp.add(new Label("Data Format:"), 0,2);
			RadioButton htmlRadioButton = new RadioButton("HTML");
			// The format reaches the task through each button's user data: "HTML", "MarkDown" or
			// "Plain".
			htmlRadioButton.setUserData("HTML");
			htmlRadioButton.setToggleGroup(formatGroup); 
			htmlRadioButton.setSelected(true); 
         	gp.add(htmlRadioButton, 1, 2);
			RadioButton markdownRadioButton = new RadioButton("Markdown");
			markdownRadioButton.setUserData("MarkDown");
			markdownRadioButton.setToggleGroup(formatGroup);
         	gp.add(markdownRadioButton, 2, 2);
			RadioButton plainTextRadioButton = new RadioButton("Plain Text");
			plainTextRadioButton.setUserData("Plain");
			plainTextRadioButton.setToggleGroup(formatGroup);
         	gp.add(plainTextRadioButton, 3, 2);

			CheckBox includeFeatureImages = new CheckBox("Include small images of notes on the map.");
			includeFeatureImages.setSelected(true); 
			gp.add(includeFeatureImages, 0, 3, 4, 1);
			gp.add(new Label("      (This may create many small image files; best to save to its own folder.)"), 0,4,4,1);
 
			dialog.getDialogPane().setContent(gp);

			ButtonType okButton = new ButtonType( "OK" );
			ButtonType cancel = new ButtonType( "Cancel" );
			dialog.getDialogPane().getButtonTypes().addAll( okButton, cancel );
			Optional<ButtonType> result = dialog.showAndWait();

			if ((result.isPresent()) && (result.get() == okButton)) {
                FileChooser fc = new FileChooser();
                File lastDir = FileSaveLoad.getLastUsedDir();
                if(lastDir!=null) {
                    fc.setInitialDirectory(lastDir);
                }
				// The save chooser has no extension filter, so any name is accepted.
				File f = fc.showSaveDialog(worldographer.getPrimaryStage());
                if(f !=null) {
					// Two areas are taken: false gives the area rendered to an image, true gives
					// the selected area passed as rectArea.
					Rectangle rect = mapUI().getSnapShotArea(false);
					Rectangle rectArea = mapUI().getSnapShotArea(true);
					BufferedImage bi = mapUI().getSnapShotMapAsImage(rect);
					Task<MapData> task = new ExportNotesTask( mapUI(), infoNotesRadioButton.isSelected() || infoOnlyRadioButton.isSelected(), infoNotesRadioButton.isSelected() || notesOnlyRadioButton.isSelected(), (String) formatGroup.getSelectedToggle().getUserData(), includeFeatureImages.isSelected(), worldographer, f, bi, rectArea );
					// The success handler only reads the result; the export itself runs in the
					// task.
					task.setOnSucceeded(event2 -> {
						task.getValue();
					});
					new Thread(task).start();
                }
            }

		});

		// Delegates to the no-argument exportAsUVTT, which confirms and asks for a file.
		MenuItem exportUVTT = new MenuItem("Export as UVTT File");
		exportUVTT.setOnAction(event -> {
			exportAsUVTT();
		});

		// With UserPrefs.FULL true, offers to remove the stored registration code; otherwise shows
		// another dialog.
		MenuItem licenseMI = new MenuItem("Check/Update Worldographer 2025 License");
		licenseMI.setOnAction(event -> {
			if(UserPrefs.FULL) {	
				//Ask whether to remove the license code
				boolean removeCode = StandardDialog.showYesNoDialog(worldographer.getPrimaryStage(), "Worldographer 2025 License", "Remove License Code", "Do you wish to reset/remove your registration code?\n(Make sure you still have the code.)", "Yes (Remove Code)", "No (Just Close Dialog)");
				if(removeCode) {
					// Removal stores an empty string and flushes at once; the change takes effect
					// after a restart.
					UserPrefs.PREFS.put("lik2025", "");
					FileSaveLoad.flushPrefs();
					StandardDialog.showInformationAlert("License Removed", "You'll need to restart Worldographer for the change to take effect.");
				}
			} else {
				new OtherDialog().showOtherDialog(worldographer.getPrimaryStage());
			}
		});	
		
		MenuItem exit = new MenuItem("Exit");
		exit.setOnAction(event -> {
			// Exits the JVM at once with status 0; this handler does not save or ask first.
			System.exit(0);
		});

		// File menu order, grouped by separators into new/open, save, import, export, registration
		// and exit.
		menuFile.getItems().addAll(newMap, newCityMap, newBattlematMap, newCosmicMap, openMap, openRecentMap, openIntoMap, dungeonGeomorphMap, new SeparatorMenuItem(),
				saveMap, saveAsMap, new SeparatorMenuItem(),
				importMap, importIntoMap, importDungeonMap, importCityMap, new SeparatorMenuItem(),
				exportMap, exportSelectImageMap, exportPdf, exportSelectPdf, exportNotes, exportUVTT, new SeparatorMenuItem(), licenseMI, new SeparatorMenuItem(), exit);
	}

	/**
	 * Shows the export notes, asks for a .uvtt file and passes it to the overload, which does
	 * nothing when the result is null.
	 */
	private void exportAsUVTT() {
		boolean continueExport = StandardDialog.showYesNoDialog(worldographer.getPrimaryStage(), "Export as UVTT File", "Export as UVTT Warnings/Details",
				"This is still an early version of the UVTT export.  Please look for the Worldographer 2025 UVTT video for more details, but in summary: \n* It is best for Battlemats.\n* Walls are any shapes with the tag 'wall' or 'room'.\n* Wall lines need to stop/not overlap with doors or\n  windows for them to work properly.\n* For doors & windows, any feature with the word\n  'door' in the name is a door and features with\n  'window' in the name are windows.\n* Likewise features with 'torch' or 'fire' in\n  the name or have the tag 'light' are lights.",
				"Continue Export",
				"Cancel Export");
		// Declining the notes stops the export before any file chooser appears.
		if (!continueExport) return;


		FileChooser fc = new FileChooser();
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Universal VTT (*.uvtt)", "*.uvtt");
		fc.getExtensionFilters().add(extFilter);

		File lastDir = FileSaveLoad.getLastUsedDir();
		if(lastDir!=null) {
			fc.setInitialDirectory(lastDir);
		}
		File file = fc.showSaveDialog(worldographer.getPrimaryStage());
		exportAsUVTT(file);
	}

	/** Writes the current map to the UVTT file chosen above. */
	public void exportAsUVTT(File file) {
		// A null file, from a cancelled chooser, writes nothing.
		if(file !=null) {
			try {

				MapData mapData = worldographer.getMapUI().getMapData();
				final ViewLevel currentViewLevel = worldographer.getMapUI().getViewLevel();

				// The extension test is case-sensitive, so "map.UVTT" becomes "map.UVTT.uvtt".
				if (!file.getName().endsWith(".uvtt")) {
					String filename = file.getAbsolutePath() + ".uvtt";
					file = new File(filename);
				}

				// The whole document is built in a StringBuilder and written in one go at the end;
				// the writer uses the platform default charset.
				FileOutputStream fos = new FileOutputStream(file);
				OutputStreamWriter w = new OutputStreamWriter(fos);
				StringBuilder sb = new StringBuilder();

				sb.append("{\n");
				sb.append("\t\"format\": 0.3,\n");
				sb.append("\t\"resolution\": {\n");
				sb.append("\t\t\"map_origin\": {\n");
				sb.append("\t\t\t\"x\": 0,\n");
				sb.append("\t\t\t\"y\": 0\n");
				sb.append("\t\t},\n");
				sb.append("\t\t\"map_size\": {\n");
				// map_size is the current level's terrain size in tiles (columns, then rows);
				// pixels_per_grid is the map's tile width.
				sb.append("\t\t\t\"x\": " + mapData.getTerrain(currentViewLevel).length + ",\n");
				sb.append("\t\t\t\"y\": " + mapData.getTerrain(currentViewLevel)[0].length + "\n");
				sb.append("\t\t},\n");
				sb.append("\t\t\"pixels_per_grid\": " + mapData.getTileWidth() + "\n");
				sb.append("\t},\n");

				sb.append("\t\"line_of_sight\": [\n");

				//Walls are shapes tagged 'wall' or 'room'
				ArrayList<MapShape> shapesToExport = new ArrayList<>();
				// Tag matching is a lowercase substring test on the shape's tags.
				for (MapShape ms : mapData.getShapes()) {
					if (ms.getTags().toLowerCase().contains("wall") || ms.getTags().toLowerCase().contains("room")) {
						shapesToExport.add(ms);
					}
				}
				// Each wall shape becomes one array of points in line_of_sight.
				for (int j = 0; j < shapesToExport.size(); j++){
					sb.append("\t\t[\n");
					List<Point2D> pts = new ArrayList<>();
					PathTransition pt = null;
					boolean isCurve = false;
					// A Path containing any CubicCurveTo, or any Arc, is sampled through a
					// PathTransition; other shapes use their own points.
					if (shapesToExport.get(j).getShape() instanceof Path) {
						for (PathElement pe : ((Path) shapesToExport.get(j).getShape()).getElements()) {
							if (pe instanceof CubicCurveTo) {
								isCurve = true;
							}
						}
						if (isCurve) {
							pt = new PathTransition(Duration.ONE, (Path) shapesToExport.get(j).getShape(), new Path());
						}
					} else if (shapesToExport.get(j).getShape() instanceof Arc){
						pt = new PathTransition(Duration.ONE, (Arc) shapesToExport.get(j).getShape(), new Arc());
					}

					//Curved shapes are sampled along their path
					if (pt != null) {
						long t0 = System.currentTimeMillis();
						pt.playFromStart();
						pt.stop();
						// The step is one thirtieth, so frac runs 0 up to about 0.99999 and 31
						// points are taken; 31 steps would pass 1 and end the loop.
						for (double frac = 0; frac <= 1; frac += 0.0333333333) {
							
							// interpolate moves the transition's node along the path, and its
							// translate values are read as the next point.
							pt.interpolate(frac);
							pts.add(new Point2D(pt.getNode().getTranslateX(), pt.getNode().getTranslateY()));
						}
						long t1 = System.currentTimeMillis();
						System.out.println("Evaluation took: " + (t1 - t0) + "ms");


					} else {
						pts = shapesToExport.get(j).getShapePoints();
						// A polygon is closed by repeating its first point at the end; open lines
						// are left as they are.
						if (shapesToExport.get(j).getShape() instanceof Polygon) {
							pts.add(new Point2D(pts.get(0).getX(), pts.get(0).getY())); //Close the polygon
						}
					}
					for (int i = 0; i < pts.size(); i++) {
						sb.append("\t\t\t{\n");
						// Model coordinates are divided by 300.0, so a point at x = 450 is written
						// as 1.5.
						sb.append("\t\t\t\t\"x\": " + pts.get(i).getX() / 300.0 + ",\n");
						sb.append("\t\t\t\t\"y\": " + pts.get(i).getY() / 300.0 + "\n");
						sb.append("\t\t\t}");

						// Commas go between points and between shapes, never after the last, to
						// keep the JSON valid.
						if (i != pts.size() - 1) {
							sb.append(",\n");
						} else {
							sb.append("\n");
						}
					}
					sb.append("\t\t]");

					if (j != shapesToExport.size() - 1) {
						sb.append(",\n");
					} else {
						sb.append("\n");
					}
				}
				sb.append("\t],\n");

				//Columns, pillars and wall features block sight as rectangles
				List<Feature> featuresToExport = new ArrayList<>();
				// Feature type names containing "column", "pillar" or "wall" are written as
				// blocking rectangles.
				for (Feature f : mapData.getFeatures()) {
					if (f.getTypeName().toLowerCase().contains("column") ||
							f.getTypeName().toLowerCase().contains("pillar") ||
							f.getTypeName().toLowerCase().contains("wall")) {
						featuresToExport.add(f);
					}
				}

				sb.append("\t\"objects_line_of_sight\": [\n");
				for (int j = 0; j < featuresToExport.size(); j++) {
					Feature feature = featuresToExport.get(j);
					Point2D fLoc = feature.getLocation(mapUI().viewLevel);
					// Height falls back to the plain scale when the height scale is 0 or below.
					double ht = feature.getScaleHtFallbackType();
					if(ht<=0) ht = feature.getScaleFallbackType();
					sb.append("\t\t[\n");
					sb.append("\t\t\t{\n");
					// Five corners around the centre, with the last repeating the first to close
					// the box. At (600, 300) with scale 2.2 and height 1.1, x runs from 1.99 to
					// 2.01 and y from 0.995 to 1.005.
					sb.append("\t\t\t\t\"x\": " + (fLoc.getX() / 300.0 - feature.getScaleFallbackType() / 220.0) + ",\n");
					sb.append("\t\t\t\t\"y\": " + (fLoc.getY() / 300.0 - ht / 220.0) + "\n");
					sb.append("\t\t\t},\n");
					sb.append("\t\t\t{\n");
					sb.append("\t\t\t\t\"x\": " + (fLoc.getX() / 300.0 - feature.getScaleFallbackType() / 220.0) + ",\n");
					sb.append("\t\t\t\t\"y\": " + (fLoc.getY() / 300.0 + ht / 220.0) + "\n");
					sb.append("\t\t\t},\n");
					sb.append("\t\t\t{\n");
					sb.append("\t\t\t\t\"x\": " + (fLoc.getX() / 300.0 + feature.getScaleFallbackType() / 220.0) + ",\n");
					sb.append("\t\t\t\t\"y\": " + (fLoc.getY() / 300.0 + ht / 220.0) + "\n");
					sb.append("\t\t\t},\n");
					sb.append("\t\t\t{\n");
					sb.append("\t\t\t\t\"x\": " + (fLoc.getX() / 300.0 + feature.getScaleFallbackType() / 220.0) + ",\n");
					sb.append("\t\t\t\t\"y\": " + (fLoc.getY() / 300.0 - ht / 220.0) + "\n");
					sb.append("\t\t\t},\n");
					sb.append("\t\t\t{\n");
					sb.append("\t\t\t\t\"x\": " + (fLoc.getX() / 300.0 - feature.getScaleFallbackType() / 220.0) + ",\n");
					sb.append("\t\t\t\t\"y\": " + (fLoc.getY() / 300.0 - ht / 220.0) + "\n");
					sb.append("\t\t\t}\n");
					sb.append("\t\t]");

					if (j != featuresToExport.size() - 1) {
						sb.append(",\n");
					} else {
						sb.append("\n");
					}
				}
				sb.append("\t],\n");

				sb.append("\t\"portals\": [\n");

				// Each portal is written with a comma before it except the first, so no trailing
				// comma is left.
				boolean isFirstPortal = true;
				//Doors and windows have 'door' or 'window' within their names
				for (Feature feature: mapData.getFeatures()){
					//Walls need to not overlap the door portals
					if (feature.getTypeName().toLowerCase().startsWith("door") ||
							feature.getTypeName().toLowerCase().contains(" door") ||
							feature.getTypeName().toLowerCase().contains("/door") ||
							feature.getTypeName().toLowerCase().startsWith("window") ||
							feature.getTypeName().toLowerCase().contains(" window") ||
							feature.getTypeName().toLowerCase().contains("/window")
					) {
						// Matches "door" or "window" only at the start of the name or after a
						// space or slash, so "Trapdoor" is no portal here although doorWindowBoxes
						// counts it.
						Point2D pt = feature.getLocation(worldographer.getMapUI().viewLevel);
						// A door or window with no location on the current level is skipped and
						// its name and tags printed.
						if (pt == null) {
							System.out.println("null:" + feature.getTypeName() + ":" + feature.getTags());
							continue;
						}
						// Half the portal length, scale divided by 200, is rotated by the
						// feature's angle and added to and subtracted from the centre. Scale 2
						// turned 90 degrees gives (0, 0.01), so the bounds run vertically.
						Rotate rotation = new Rotate(feature.getRotate(), 0, 0);
						Point2D rotatedPoint = rotation.transform(feature.getScaleFallbackType() / 200.0, 0);
						if (!isFirstPortal) {
							sb.append(",\n");
						}
						isFirstPortal = false;

						sb.append("\t\t{\n");
						sb.append("\t\t\t\"position\": {\n");
						sb.append("\t\t\t\t\"x\": " + pt.getX() / 300.0 + ",\n");
						sb.append("\t\t\t\t\"y\": " + pt.getY() / 300.0 + "\n");
						sb.append("\t\t\t},\n");
						sb.append("\t\t\t\"bounds\": [\n");
						sb.append("\t\t\t\t{\n");
						sb.append("\t\t\t\t\"x\": " + (pt.getX() / 300.0 - rotatedPoint.getX()) + ",\n");
						sb.append("\t\t\t\t\"y\": " + (pt.getY() / 300.0 - rotatedPoint.getY()) + "\n");
						sb.append("\t\t\t\t},\n");
						sb.append("\t\t\t\t{\n");
						sb.append("\t\t\t\t\"x\": " + (pt.getX() / 300.0 + rotatedPoint.getX()) + ",\n");
						sb.append("\t\t\t\t\"y\": " + (pt.getY() / 300.0 + rotatedPoint.getY()) + "\n");
						sb.append("\t\t\t\t}\n");
						sb.append("\t\t\t],\n");
						// Rotation is written in radians: 90 degrees becomes about 1.5708.
						sb.append("\t\t\t\"rotation\": " + Math.toRadians(feature.getRotate()) + ",\n");
						//Only doors are exported as closed
						boolean closed = feature.getTypeName().toLowerCase().startsWith("door") ||
							feature.getTypeName().toLowerCase().contains(" door") ||
							feature.getTypeName().toLowerCase().contains("/door");
						// Windows are written as open portals and doors as closed.
						sb.append("\t\t\t\"closed\": " + closed + ",\n");
						sb.append("\t\t\t\"freestanding\": false\n");
						sb.append("\t\t}");
					}

				}
				// Closes the portals array; with no portals it is still a valid empty array.
				sb.append("\n");

				sb.append("\t],\n");
				// Fixed lighting: no baked lighting and full ambient light.
				sb.append("\t\"environment\": {\n");
				sb.append("\t\t\"baked_lighting\": false,\n");
				sb.append("\t\t\"ambient_light\": \"ffffffff\"\n");
				sb.append("\t},\n");
				sb.append("\t\"lights\": [\n");

				//Lights are torches, fires or features tagged 'light'
				boolean isFirstLight = true;
				// Lights are names containing "torch" at a word start or after a slash, any name
				// containing "fire", and any feature tagged "light".
				for (Feature feature: mapData.getFeatures()){
					if (feature.getTypeName().toLowerCase().startsWith("torch") ||
							feature.getTypeName().toLowerCase().contains(" torch") ||
							feature.getTypeName().toLowerCase().contains("/torch")||
							feature.getTypeName().toLowerCase().contains("fire")||
							feature.getTags().toLowerCase().contains("light")
					) {
						if (!isFirstLight) {
							sb.append(",\n");
						}
						isFirstLight = false;

						sb.append("\t\t{\n");
						sb.append("\t\t\t\"position\": {\n");
						Point2D pt = feature.getLocation(worldographer.getMapUI().viewLevel);
						sb.append("\t\t\t\t\"x\": " + pt.getX() / 300.0 + ",\n");
						sb.append("\t\t\t\t\"y\": " + pt.getY() / 300.0 + "\n");
						sb.append("\t\t\t},\n");
						// Every light gets the same range, intensity, color and shadows.
						sb.append("\t\t\t\"range\": 4,\n");
						sb.append("\t\t\t\"intensity\": 0.5,\n");
						sb.append("\t\t\t\"color\": \"ffeccd8b\",\n");
						sb.append("\t\t\t\"shadows\": true\n");
						sb.append("\t\t}");
					}


				}
				sb.append("\t],\n");

				// The whole snapshot area, not a selection, is rendered for the embedded image.
				worldographer.addStatus("Creating image.");
				Rectangle rect = worldographer.getMapUI().getSnapShotArea(false);
				BufferedImage bi = worldographer.getMapUI().getSnapShotMapAsImage(rect);
				ByteArrayOutputStream bas = new ByteArrayOutputStream();
				// The image is encoded as PNG into memory and then as Base64 text inside the JSON.
				ImageIO.write(bi, "png", bas);
				worldographer.addStatus("Image written.");

				sb.append("\t\"image\": \"" + Base64.encodeBytes(bas.toByteArray(), 8) + "\"\n");
				sb.append("}");

				// The file is written only after the whole document has been built.
				w.write(sb.toString());
				w.close();

			} catch ( Exception ex ) {
				// Any failure during the build or write is printed and shown in an exception
				// dialog.
				ex.printStackTrace();
				StandardDialog.showException(worldographer.getPrimaryStage(), "Save Failed", "UVTT File Not Saved", "There was an error saving your mapimage.", "The exception stacktrace was:", ex);
			}
		}
	}

	/**
	 * Asks to confirm, then for DPI, then for a blue shift when needed, then for a PNG file, and
	 * exports the chosen area.
	 */
	private void saveImage(boolean selectedArea) {
		boolean confirm = StandardDialog.showYesNoDialog(worldographer.getPrimaryStage(), "Export Uses Current Size", "Map Export Uses Current Size Settings", "If you want a 'larger' map (more pixels) change the tile width and/or height (under the mini-map).",
				"Continue",
				"Cancel");
		if (!confirm) return;
		
		File d = FileSaveLoad.getLastUsedDir();
		// A DPI of -1 means the dialog was cancelled and nothing is exported.
		double dpi = new DPIDialog().promptForDPI(worldographer);
		if ( dpi == -1 ) { return; }
		double blue = -1;
		// The blue shift is asked only on a battlemat with simple icons; otherwise -1 is passed.
		if ( mapUI().getViewLevel() == ViewLevel.BATTLEMAT && mapUI().isUseAlternateIcons() ) {
			blue = new BlueColorShiftDialog().promptForBlueColorShift(worldographer);
		}
		FileChooser fc = new FileChooser();
		fc.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Portable Network Graphics", "*.png"));
		if(d!=null)
			fc.setInitialDirectory(d);
		// A cancelled save chooser gives null and nothing is exported.
		File f = fc.showSaveDialog(worldographer.getPrimaryStage());
		if(f !=null) {
			// The true or false passed in decides whether the selected area or the whole map is
			// exported.
			Rectangle rect = mapUI().getSnapShotArea(selectedArea);
			new FileSaveLoad(worldographer).exportImage(mapUI(), f, rect, blue, dpi, true);
		}
	}

	/**
	 * Rebuilds the Open Recent submenu from the stored list.
	 */
	public void updateRecentMapsMenu() {
		Preferences prefs = Preferences.userRoot().node("com/obvibex/worldographer2025");
		// The list is one string of paths separated by tabs: "a.wxx\tb.wxx" gives two items.
		String recents = prefs.get("recent","");
		openRecentMap.getItems().clear();
		if(recents!=null && !recents.equals("")) {
			// Each item takes its text from one path.
			String[] recentmaps = recents.split("\\t");
			for(final String recentmap : recentmaps) {
				MenuItem mi = new MenuItem(recentmap);
				// The handler reads the item's own text when clicked, so each item opens the path
				// it shows.
				mi.setOnAction(event -> new FileSaveLoad(worldographer).loadFile(new File(mi.getText()), false, Integer.MAX_VALUE, Integer.MAX_VALUE,0, false ));
				openRecentMap.getItems().add(mi);
			}
		} else {
			// With nothing stored, a single "None" item is shown; it has no handler.
			openRecentMap.getItems().add(new MenuItem("None"));
		}
	}

	/**
	 * Shows the world/kingdom Generate menu and the terrain-style items, and hides the settlement
	 * menu and the icon-style items.
	 */
	public void setupWorldKingdomMenu() {
		menuBar.getMenus().remove(menuGenerateCity);
		// Index 5 places it before Data; the contains test stops a second copy being added.
		if(!menuBar.getMenus().contains(menuGenerateWorld))
			menuBar.getMenus().add(5, menuGenerateWorld);
		// The icon items are removed before the terrain items are inserted at positions 1 and 2.
		menuTools.getItems().remove( switchIconsRealMenuItem );
		menuTools.getItems().remove( switchIconsSimpleMenuItem );
		menuTools.getItems().add(1, switchTerrainIsoMenuItem);
		menuTools.getItems().add(2, switchTerrainClassicMenuItem);
	}

	/**
	 * A battlemat shows neither Generate menu, and the terrain-style items give way to the
	 * icon-style items at positions 1 and 2.
	 */
	public void setupBattlematMenu() {
		menuBar.getMenus().remove( menuGenerateWorld );
		menuBar.getMenus().remove( menuGenerateCity );		
		menuTools.getItems().remove( switchTerrainIsoMenuItem );
		menuTools.getItems().remove( switchTerrainClassicMenuItem );
		menuTools.getItems().add(1, switchIconsRealMenuItem);
		menuTools.getItems().add(2, switchIconsSimpleMenuItem);
	}

	/**
	 * Shows the settlement Generate menu at index 5 and removes the world menu and the
	 * terrain-style items.
	 */
	public void setupSettlementMenu() {
		menuBar.getMenus().remove(menuGenerateWorld);
		if(!menuBar.getMenus().contains(menuGenerateCity))
			menuBar.getMenus().add(5, menuGenerateCity);
		// The icon-style items are not touched here, so whatever the previous setup left stays in
		// the Tools menu.
		menuTools.getItems().remove( switchTerrainIsoMenuItem );
		menuTools.getItems().remove( switchTerrainClassicMenuItem );
	}

}
