/*
 * Runs the main window of a JavaFX map editor and turns canvas input into editing actions. main
 * restores type defaults and takes an optional file from the arguments. start builds the stage,
 * menu bar, toolboxes and a tab pane whose tabs each hold a MapUI; a tab switch makes that MapUI
 * the static current map and reconfigures controls for its view level. Mouse handlers read the
 * selected toggle's user data and the toolbox select buttons to choose between panning, placing,
 * selecting, dragging, resizing, rotating or sampling a color. handleMouseDragged sets gesture
 * state on the current MapUI, and handleMouseReleased turns it into undo actions and clears it.
 */
package com.obvibex.ographer.ui;

import atlantafx.base.theme.CupertinoDark;
import atlantafx.base.theme.CupertinoLight;
import atlantafx.base.theme.Dracula;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.generator.battlemat.BattlematDataGenerator;
import com.obvibex.ographer.information.Information;
import com.obvibex.ographer.information.Nation;
import com.obvibex.ographer.io.AutoSave;
import com.obvibex.ographer.io.FileSaveLoad;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.map.LocationAndScale;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapLogic;
import com.obvibex.ographer.map.MapProjection;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.ui.dialog.LicenseDialog;
import com.obvibex.ographer.ui.dialog.NoteDialog;
import com.obvibex.ographer.ui.gesture.KeyPress;
import com.obvibex.ographer.ui.gesture.RightClickMenu;
import com.obvibex.ographer.ui.toolbox.AgesToolbox;
import com.obvibex.ographer.ui.toolbox.FeaturesToolbox;
import com.obvibex.ographer.ui.toolbox.FogOfWarToolbox;
import com.obvibex.ographer.ui.toolbox.LabelsToolbox;
import com.obvibex.ographer.ui.toolbox.LayersToolbox;
import com.obvibex.ographer.ui.toolbox.MiniMapToolbox;
import com.obvibex.ographer.ui.toolbox.RoomToolbox;
import com.obvibex.ographer.ui.toolbox.ShapesToolbox;
import com.obvibex.ographer.ui.toolbox.TerrainToolbox;
import com.obvibex.ographer.ui.toolbox.UnderlayToolbox;
import com.obvibex.ographer.ui.toolbox.ViewLevelBox;
import com.obvibex.ographer.ui.toolbox.ViewOptions;
import com.obvibex.ographer.ui.toolbox.WLogger;
import com.obvibex.ographer.ui.widget.ColorPickerWithSelector;
import com.obvibex.ographer.ui.widget.DraggableTab;
import com.obvibex.ographer.ui.widget.StyledDialog;
import com.obvibex.ographer.undo.CopyDataHolder;
import com.obvibex.ographer.undo.Point;
import com.obvibex.ographer.undo.PointInt;
import com.obvibex.ographer.undo.UndoAction;
import com.obvibex.ographer.undo.UndoActionGroup;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DataFormat;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.robot.Robot;
import javafx.scene.shape.Arc;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.transform.Rotate;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Pair;

/**
 * Silences duplicate-code inspection warnings for the class, whose drag handlers repeat
 * near-identical blocks for features, notes and labels at each view level.
 */
@SuppressWarnings("Duplicates")

public class Worldographer extends Application {  //extends Application
    /**
     * Switch read by pingUsage. While it is false, pingUsage returns at once and creates no thread
     * or connection. Because it is public and static, other code can turn it on at run time.
     */
    public static boolean REPORTING = false;
    /**
     * Category names offered in the feature filter combo box. On every tab switch,
     * tabPaneSelectionModelChange appends each entry the combo lacks. The list created here is
     * replaced by the one assigned in the static block below, which runs next in textual order, so
     * the block's list is the one in use.
     */
    public static ObservableList<String> featureCategories = FXCollections.observableArrayList();

    static {
        featureCategories = FXCollections.observableArrayList("All Features", "Favorites", "Battlemat",
                "Classic Water", "Classic", "Cosmic", "Creature", "General", "Isometric Region", "Lineart",
                "Perspective", "Structure", "Token");
    }

    /**
     * Terrain filter categories, kept in step with the terrain filter combo box the same way as
     * featureCategories. Here too the static block below supplies the list actually in use.
     */
    public static ObservableList<String> terrainCategories = FXCollections.observableArrayList();

    static {
        terrainCategories = FXCollections.observableArrayList("All Terrain", "Favorites", "Classic", "Cosmic",
                "Floor", "Full Classic", "ISO Cols", "ISO Rows");
    }


    /**
     * Each toolbox receives this instance during field initialization, before start runs, so a
     * toolbox constructor cannot rely on the stage, the scene or a current map. Their controls are
     * built later, by the init calls in start and by createRightTabControls.
     */
    public final FeaturesToolbox featuresToolbox = new FeaturesToolbox(this);
    public final ShapesToolbox shapesToolbox = new ShapesToolbox(this);
    public final TerrainToolbox terrainToolbox = new TerrainToolbox(this);
    public final LabelsToolbox labelsToolbox = new LabelsToolbox(this);
    public final UnderlayToolbox underlayToolbox = new UnderlayToolbox(this);
    public final MiniMapToolbox miniMapToolbox = new MiniMapToolbox(this);
    public final LayersToolbox layersToolbox = new LayersToolbox(this);
    public final FogOfWarToolbox fogOfWarToolbox = new FogOfWarToolbox(this);
    public final RoomToolbox roomToolbox = new RoomToolbox(this);
    public final AgesToolbox agesToolbox = new AgesToolbox(this);
    public final ViewOptions viewOptions = new ViewOptions();
    public final ViewLevelBox viewLevelBox = new ViewLevelBox(this);
    /**
     * The field has the same simple name as its type. Inside this class the plain name WLogger
     * resolves to this field, because Java prefers a variable over a type when a name is
     * ambiguous, so WLogger.setup() in start is an instance call on it.
     */
    public final WLogger WLogger = new WLogger();

    /**
     * Appended to the window title that start sets.
     */
    public static final String version = "2.09"; //software version

    //preferences root node
    public static final String ROOT_NODE = "com/obvibex/worldographer2025";
    /**
     * Data format id for Java-serialized objects in clipboard or drag-and-drop content. JavaFX
     * refuses to create a second DataFormat with an id that is already registered, so this single
     * static instance must be reused rather than constructed again.
     */
    public static final DataFormat SERIALIZED_MIME_TYPE = new DataFormat("application/x-java-serialized-object");
    /**
     * Set in handleMouseDragged once a drag gets past the edge-scroll and pan checks.
     * handleMouseClicked treats the click event that follows such a drag as part of the drag: it
     * resets the flag and returns without placing or selecting anything.
     */
    public static boolean WAS_DRAGGING = false;
    /**
     * Shared palette of eleven opaque colors (alpha 1), exposed as a static array so other classes
     * can offer them.
     */
    public static final Color[] customColors = {new Color(0.69, 0.69, 0, 1),
            new Color(1.0, 1.0, 0.6, 1),
            new Color(0.58, 0.78, 0.39, 1),
            new Color(0.627, 0.843, 0.42, 1),
            new Color(0.48, 0.7, 0.27, 1),
            new Color(0.9, 0.95, 0.61, 1),
            new Color(0.91, 0.81, 0.35, 1),
            new Color(0.7, 0.5, 0, 1),
            new Color(0, 0.4, 0.6, 1),
            new Color(0.55, 0.7, 0.85, 1),
            new Color(0.6, 0.8, 1, 1)};
    /**
     * Set by main when any argument equals newui. That argument is also kept out of the file name
     * that main assembles.
     */
    static boolean newui = false;
    public static int mapcount = 1;
    /**
     * AWT splash window handed in through setSplashFrame. start disposes of it after its startup
     * work and any command-line file load, and leaves it alone when none was set.
     */
    private static Frame splashFrame = null;
    /**
     * Holds one tab per open map. onClose and tabPaneSelectionModelChange cast each tab's content
     * to MapUI, so nothing else may be placed here.
     */
    public final TabPane tabPane = new TabPane();
    /**
     * The map of the selected tab, replaced through setMapUI whenever the selection changes. It is
     * static so that the static getMapUI can reach it. Most handlers below dereference it without
     * a null check and therefore assume that a map tab is open.
     */
    private static MapUI mapUI = null;
    public WorldographerMenuBar worldographerMenuBar;
    public SplitPane splitPane;
    /**
     * Group of the placement and tool toggles. The mouse handlers read the selected toggle's user
     * data as the prototype to place (Terrain, Feature or MapLabel). With no toggle selected, the
     * handlers place nothing and hover tooltips become eligible.
     */
    public final ToggleGroup toggleGroup = new ToggleGroup();
    /**
     * Split pane for the right-side controls. It must be assigned before createRightTabControls
     * runs, because that method adds the tool tab pane to it and adds it as the second item of
     * splitPane.
     */
    public SplitPane rightControls = null;

    /**
     * Scene coordinates of the pointer at the latest mouse-move event, updated by
     * handleMouseMoved.
     */
    Point2D mouseLocation;

    /**
     * Passed as the record-undo flag to toolbox and controller calls. updateSelectionControls
     * holds it false while it copies a selected object's settings into the toolbox controls, then
     * sets it back to true after dispatching.
     */
    public boolean undoEnabled = true;
    CopyDataHolder copyDataHolder = null;
    /**
     * Grid coordinates of the tile under the pointer while the terrain select button is on. They
     * are refreshed on each move, before the map redraws.
     */
    public Point2D measurePt = null;
    /**
     * The mask label and its color picker are shown only for maps that use the icosahedral
     * projection. The view-level setup methods toggle their visibility on each tab switch.
     */
    public final Label maskLabel = new Label(" Mask:");
    public final ColorPicker maskColorPicker = new ColorPicker(Color.GRAY);
    /**
     * Scrollbar values captured when a pan drag starts. Each later pan event offsets from these
     * rather than from the current values, so per-event rounding does not build up.
     */
    double scrollbarxdragstart = 0;
    double scrollbarydragstart = 0;
    /**
     * Layers of the current map as an observable list that backs the layers table and the feature
     * and terrain layer combos. On each tab switch, updateLayersToolbox empties and refills it
     * from the map instead of replacing the list, so bound controls keep the same instance.
     */
    public ObservableList<MapLayer> observableLayers = FXCollections.observableList(new ArrayList());
    /**
     * Center used while dragging an arc. handleMouseReleased sets it back to null at the start of
     * every release.
     */
    public Point2D arcDragCenter = null;
    /**
     * Its icon is loaded through from() during field initialization. If the resource is missing,
     * from returns null and the button shows no image.
     */
    public final ToggleButton selectMapAreaToggle = new ToggleButton("Select\nArea", new ImageView(from("other_imgs/select_area.png")));

    //Right click context menu
    ContextMenu contextMenu = null;
    /**
     * Model coordinates of the last right click that handleMouseClicked accepted, kept for the
     * context menu actions.
     */
    public Point2D rightClickModelPt = null;
    /**
     * Time in milliseconds of the last accepted right click. Another secondary click within 500 ms
     * of it is ignored.
     */
    double rightClickTime = 0;
    /**
     * Time in milliseconds of the last edge scroll performed by adjustView.
     */
    long adjustView = 0;

    /**
     * Scroll position per tab as a pair of horizontal and vertical scrollbar values. It is stored
     * when a tab loses the selection and applied when the tab is selected again.
     */
    final Map<Tab, Pair<Double, Double>> tabScrollBarSettings = new HashMap<>();
    /**
     * Before-state clones of the selected features and labels, taken once when a label handle is
     * grabbed. addResizeUndoAction reads them as the undo originals and then empties the map, so
     * the next grab takes a fresh snapshot.
     */
    private final Map<MapObject, MapObject> resizeOrigs = new HashMap<>();

    /**
     * Container rebuilt by updateMapObjectsPane, with the tool buttons on top and, when terrain
     * placing is on, the terrain palette in the center.
     */
    final BorderPane mapObjectsBorderPane = new BorderPane();
    final ToggleButton selectButton = new ToggleButton("Select");
    final ToggleButton newTerrainButton = new ToggleButton("Place\nTerrain");
    final ToggleButton newFeatureButton = new ToggleButton("Place\nFeatures");
    /**
     * Holds the terrain palette buttons. The scroll pane's width listener sizes it to fit the
     * number of buttons per row.
     */
    final FlowPane terrainbuttonpane = new FlowPane();

    /**
     * Stage passed to start. It is static so that setTheme and dialogs elsewhere can reach it.
     */
    public static Stage primaryStage;
    /**
     * Status messages shown to the user. addStatus keeps the list to at most 31 entries and
     * scrolls to the newest.
     */
    private ListView<String> statusList = new ListView<>();
    private Button cancelButton = new Button("Cancel");
    /**
     * Right-hand tab pane for the tool drawers, filled by createRightTabControls. The rooms tab is
     * added to it or removed from it when the selected map's view level changes.
     */
    private TabPane controlsTabPane = new TabPane();
    /**
     * The tool tabs are created on the first createRightTabControls call and reused afterwards,
     * each time with fresh content nodes.
     */
    Tab layersTab, terrainTab, featuresTab, shapesTab, labelsTab, roomsTab, fogTab, traceTab, agesTab;
    /**
     * Color pickers that have an eyedropper selector button. While any of their selector buttons
     * is on, a map click samples the screen color instead of running a tool. The sampled color is
     * written into every picker whose selector is on.
     */
    public List<ColorPickerWithSelector> colorPickerWithSelectorList = new ArrayList<>();

    /**
     * Fixed button and icon sizes in pixels, exposed for the toolbox and menu code.
     */
    public static final int buttonW = 56;
    public static final int buttonH = 56;
    public static final int iconSize = 28;
    /**
     * Instance assigned in start and returned by getWorldographer. It stays null until the JavaFX
     * launcher has called start.
     */
    private static Worldographer worldographer;

    /**
     * Only a frame set before start finishes gets disposed of, because start checks this field
     * once, near its end.
     */
    public static void setSplashFrame(Frame f) {
        splashFrame = f;
    }

    /**
     * Entry point. Terrain and feature defaults are restored before launch so that the type tables
     * exist when the window and toolboxes are built. The remaining arguments become an optional
     * file to open.
     */
    public static void main(String[] args) {
        System.out.println("Worldographer\nRestoring defaults");
        Terrain.restoreDefaults();
        Feature.restoreDefaults(UserPrefs.CONFIG_FOLDER, UserPrefs.FULL);

        // Scans every argument for newui and stops at the first match.
        for (String arg : args) {
            if ("newui".equals(arg)) {
                newui = true;
                break;
            }
        }

        System.out.println("done restore");

        // Example: the arguments My and World.wxx are joined as My World.wxx, so an unquoted path
        // containing a space still opens as one file.
        if (args.length > 0) {  //grab filename, if given
            StringBuilder fnameBuilder = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                // Arguments that look like JVM properties, a class name or "newui" are skipped. The rest
                // are joined with spaces so paths containing spaces survive unquoted.
                if (args[i].startsWith("-D") || args[i].startsWith("com.obvibex.") || "newui".equals(args[i])) {
                    continue; //skip JVM property, class name and newui args
                }
                if (i != 0) {
                    fnameBuilder.append(" ");
                }
                fnameBuilder.append(args[i]);
            }

            String fname = fnameBuilder.toString();  //this can have spaces

            // Nothing is recorded when every argument was skipped, so start loads a file only when
            // a name remains.
            if (!"".equals(fname)) {
                FileSaveLoad.loadfile = fname;
            }
        }

        System.out.println("Args checked");

        // JavaFX creates its own instance of this class and calls start on the JavaFX application
        // thread. The same arguments are passed through.
        launch(args);
    }

    /**
     * Loads an image resource relative to this class's package. A missing resource is reported on
     * stderr and yields null instead of an exception, so callers receive a null image.
     */
    public Image from(String location) {
        InputStream x = Worldographer.class.getResourceAsStream(location);
        if (x == null) {
            System.err.println("Unable to load image from " + Worldographer.class.getCanonicalName() + " " + location);
            return null;
        }
        return new Image(x);
    }


    /**
     * The startup order matters. The static instance and the stage are set first because setTheme
     * and the key handler reach them through getWorldographer. The scene must also be on the stage
     * before setTheme edits its stylesheets.
     */
    public void start(Stage primaryStage) {
        System.out.println("Start");
        worldographer = this;
        Worldographer.primaryStage = primaryStage;

        // Calls setup on the logger field, not on the WLogger type.
        WLogger.setup();
        System.out.println("Logger set");

        // Preferences are loaded before the theme is read from them and before freeModeAlert runs.
        UserPrefs.load();
        System.out.println("Prefs loaded");

        primaryStage.setTitle("Worldographer 2025 v" + version +
                " platform " + System.getProperty("java.version"));
        primaryStage.getIcons().add(from("other_imgs/cornerlogo.png"));

        splitPane = new SplitPane();
        BorderPane mainborder = new BorderPane();

        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();

        // The toolbox controls are initialized before the menu bar is constructed and before
        // createRightTabControls later places them in the tool tabs.
        viewOptions.initViewOptionsControls();
        viewLevelBox.initControls(); //initialize view level box
        terrainToolbox.initTerrainControls(); //initialize terrain controls
        shapesToolbox.initShapesControls();
        miniMapToolbox.initMiniMapControls(toggleGroup);
        labelsToolbox.initLabelsControls();
        featuresToolbox.initFeaturesControls(undoEnabled);

        //Menu
        worldographerMenuBar = new WorldographerMenuBar(this);

        //========================================================================
        int width = (int) (primaryScreenBounds.getWidth() * 0.9);
        // Both window dimensions start at 90 percent of the primary screen's usable area.
        int height = (int) (primaryScreenBounds.getHeight() * 0.9);

        // Example: a usable area of 3840x2160 gives 3456x1944. Width is the larger side and
        // exceeds 2000, so height becomes 2000*1944/3456 = 1125 and width becomes 2000, which
        // keeps the aspect ratio. Multiplying before dividing keeps integer precision.
        int largeSize = 2000;  //cap the larger window dimension, keeping aspect ratio

        if (width > height && width > largeSize) {
            height = largeSize * height / width;
            width = largeSize;
        } else if (height > width && height > largeSize) {
            width = largeSize * width / height;
            height = largeSize;
        }

        Scene scene = new Scene(mainborder, width, height);

        primaryStage.setScene(scene);

        // Applies the saved theme, or the dark default when none is stored. setTheme needs the
        // scene attached just above.
        setTheme(UserPrefs.PREFS.get("theme", "Cupertino Dark"));

        //===========================================================
        // KEY PRESS

        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> KeyPress.handleKeyPress(e, getMapUI(), worldographer));

        // The menu bar goes into a VBox at the top of the main border pane.
        VBox topBox = new VBox();
        topBox.getChildren().add(worldographerMenuBar.createMenuBar());
        mainborder.setTop(topBox);

        //===========================================================
        // DRAW MAP

        mainborder.setCenter(splitPane);

        // The map tab pane is the split pane's first item; createRightTabControls adds the tool
        // controls as the second.
        splitPane.getItems().add(tabPane);

        // Tab switches go through tabPaneSelectionModelChange, which swaps the current map and
        // reconfigures the controls.
        tabPane.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldTab, newTab) -> tabPaneSelectionModelChange(observable, oldTab, newTab));
        // The view options bar is built with whatever map is current at this point. setMapUI
        // forwards each later map to viewOptions.
        mainborder.setBottom(viewOptions.createViewOptionsBar(primaryStage, toggleGroup, getMapUI()));

        // Show the Stage (window)
        primaryStage.show();

        // Closing goes through onClose, which may consume the event to keep the window open.
        primaryStage.setOnCloseRequest((event) -> {
            onClose(event);
        });

        // Bubbling-phase handler that sends only arrow keys to KeyPress. The filter registered
        // above already passes every key press to KeyPress in the capture phase. Both evaluate
        // getMapUI() per event, so each reaches the map that is current at that moment.
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.UP || e.getCode() == KeyCode.DOWN ||
                    e.getCode() == KeyCode.LEFT || e.getCode() == KeyCode.RIGHT) {
                KeyPress.handleKeyPress(e, getMapUI(), worldographer);
            }
        });

        // Keeps the map view's size limits in step with the stage as it is resized; see
        // setupResizeDetection.
        setupResizeDetection();

        // Shown with the primary stage as owner, before any file from the command line is opened.
        new LicenseDialog().showLicenseDialog(primaryStage);

        UserPrefs.freeModeAlert();

        //launch with file
        if (!"".equals(FileSaveLoad.loadfile)) {
            // Opens the file named on the command line, using the given load options.
            new FileSaveLoad(this).loadFile(new File(FileSaveLoad.loadfile), false, Integer.MAX_VALUE, Integer.MAX_VALUE, 0, false);
        }

        // The splash frame closes only after the startup work and the optional file load are done.
        if (splashFrame != null) {
            splashFrame.dispose(); //close splash window once done
        }

        // Autosave starts last, once the initial file, if any, has loaded.
        AutoSave.start(this);
    }

    /**
     * Clears the scene's stylesheets and installs the matching theme as the user-agent stylesheet,
     * a global setting for every JavaFX window. It then adds the light or dark toggle sheet and
     * adds the scrollbar sheet last so its rules win ties. Any name other than the light or
     * Dracula theme falls back to the dark theme, and the chosen name is saved to preferences. It
     * needs getWorldographer and the stage's scene, which are both set only once start has run.
     */
    public static void setTheme(String themeName) {
        getWorldographer().getPrimaryStage().getScene().getStylesheets().clear();

        if (themeName.equals("Cupertino Light")) {
            Application.setUserAgentStylesheet(new CupertinoLight().getUserAgentStylesheet());
            getWorldographer().getPrimaryStage().getScene().getStylesheets().add(Worldographer.class.getResource("light-mode-toggle.css").toExternalForm());
        } else if (themeName.equals("Dracula")) {
            Application.setUserAgentStylesheet(new Dracula().getUserAgentStylesheet());
            getWorldographer().getPrimaryStage().getScene().getStylesheets().add(Worldographer.class.getResource("dark-mode-toggle.css").toExternalForm());
        } else {
            Application.setUserAgentStylesheet(new CupertinoDark().getUserAgentStylesheet());
            getWorldographer().getPrimaryStage().getScene().getStylesheets().add(Worldographer.class.getResource("dark-mode-toggle.css").toExternalForm());
        }
        //Restore default scrollbar styling
        getWorldographer().getPrimaryStage().getScene().getStylesheets().add(Worldographer.class.getResource("restore-scrollbar.css").toExternalForm());

        UserPrefs.PREFS.put("theme", themeName);
    }

    /**
     * Returns null until start has run.
     */
    public static Worldographer getWorldographer() {
        return worldographer;
    }

    /**
     * Treats a message as an update of the newest entry when both strings are longer than 12
     * characters and share their first 12. Example: Loading map 20% after Loading map 10% shares
     * the prefix Loading map plus its trailing space, 12 characters in all, so it replaces the old
     * line instead of adding a new one.
     */
    public void addStatus(String message) {
        boolean isUpdate = false;

        if (statusList.getItems().size() > 0) {
            String old = statusList.getItems().get(statusList.getItems().size() - 1);
            if (old.length() > 12 && message.length() > 12 && old.substring(0, 12).equals(message.substring(0, 12))) {
                isUpdate = true;
            }
        }

        addStatus(message, isUpdate);
    }

    /**
     * An update removes the newest entry before adding, so the count stays the same. Otherwise the
     * oldest entry is dropped once there are more than 30. At 31 entries one is removed and the
     * new message brings the count back to 31, which caps growth through this method.
     */
    public void addStatus(String message, boolean isUpdate) {
        if (!isUpdate && statusList.getItems().size() > 30) {
            statusList.getItems().remove(0);
        }

        if (isUpdate && statusList.getItems().size() > 0) {
            statusList.getItems().remove(statusList.getItems().size() - 1);
        }

        statusList.getItems().add(message);
        // Keeps the newest message in view.
        statusList.scrollTo(statusList.getItems().size() - 1);
    }

    public ListView<String> getStatusList() {
        return statusList;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    /**
     * Sets up a cosmic map the same way as a world or kingdom map. That means kingdom controls,
     * the world/kingdom menu, restored filters, and the mask picker for icosahedral projection.
     * The rooms tab is removed unless the toolbox menu item is selected.
     */
    private void setupCosmicSpecificControls() {
        viewLevelBox.setupKingdomSpecificControls();

        worldographerMenuBar.setupWorldKingdomMenu();
        resetTerrainAndFeatureFilters();

        if (getMapUI().getMapData().getMapProjection() == MapProjection.ICOSAHEDRAL) {
            maskLabel.setVisible(true);
            maskColorPicker.setVisible(true);
        } else {
            maskLabel.setVisible(false);
            maskColorPicker.setVisible(false);
        }

        // For these maps the rooms tab is kept only while the toolbox menu item is selected;
        // otherwise it is removed if present.
        if (!worldographerMenuBar.toolboxMenuItem.isSelected() && controlsTabPane.getTabs().contains(roomsTab)) {
            controlsTabPane.getTabs().remove(roomsTab);
        }
        viewLevelBox.updateViewLevelBox(getMapUI().getViewLevel());
    }

    /**
     * Restores the filter combo selection and filter text that the newly current map remembers.
     * Each half runs only when its combo exists, a map is current and the map has a stored combo
     * value. Nothing happens before the toolbox controls are built, or for a map that never stored
     * a filter.
     */
    private void resetTerrainAndFeatureFilters() {
        if (terrainToolbox.terrainFilterComboBox != null && mapUI != null && mapUI.lastTerrainFilterCombo != null) {
            terrainToolbox.terrainFilterComboBox.getSelectionModel().select(mapUI.lastTerrainFilterCombo);
            terrainToolbox.filterTerrainTF.setText(mapUI.lastTerrainFilterText);
        }

        if (featuresToolbox.featureFilterComboBox != null && mapUI != null && mapUI.lastFeatureFilterCombo != null) {
            featuresToolbox.featureFilterComboBox.getSelectionModel().select(mapUI.lastFeatureFilterCombo);
            featuresToolbox.featureFilterTF.setText(mapUI.lastFeatureFilterText);
        }
    }

    /**
     * The fallback setup that tabPaneSelectionModelChange uses for every view level other than
     * settlement, battlemat and cosmic.
     */
    private void setupWorldKingdomSpecificControls() {
        viewLevelBox.setupKingdomSpecificControls();
        worldographerMenuBar.setupWorldKingdomMenu();
        resetTerrainAndFeatureFilters();

        if (getMapUI().getMapData().getMapProjection() == MapProjection.ICOSAHEDRAL) {
            maskLabel.setVisible(true);
            maskColorPicker.setVisible(true);
        } else {
            maskLabel.setVisible(false);
            maskColorPicker.setVisible(false);
        }

        if (!worldographerMenuBar.toolboxMenuItem.isSelected() && controlsTabPane.getTabs().contains(roomsTab)) {
            controlsTabPane.getTabs().remove(roomsTab);
        }

        viewLevelBox.updateViewLevelBox(getMapUI().getViewLevel());
    }

    /**
     * Battlemat maps never show the mask picker, and they get the battlemat menu.
     */
    private void setupBattlematSpecificControls() {
        maskLabel.setVisible(false);
        maskColorPicker.setVisible(false);

        worldographerMenuBar.setupBattlematMenu();
        resetTerrainAndFeatureFilters();

        // Inserts the rooms tab at index 5 when it is absent. The size check keeps add(5, ...)
        // within range, because List.add at an index throws when the list has fewer than five
        // tabs.
        if (roomToolbox != null && !worldographerMenuBar.toolboxMenuItem.isSelected()
                && controlsTabPane.getTabs().size() > 4 && !controlsTabPane.getTabs().contains(roomsTab)) {
            controlsTabPane.getTabs().add(5, roomsTab);
        }

        viewLevelBox.updateViewLevelBox(getMapUI().getViewLevel());
    }

    /**
     * Settlement maps hide the mask picker and get the settlement menu. They drop the rooms tab
     * unless the toolbox menu item is selected.
     */
    private void setupSettlementSpecificControls() {
        maskLabel.setVisible(false);
        maskColorPicker.setVisible(false);

        worldographerMenuBar.setupSettlementMenu();
        resetTerrainAndFeatureFilters();

        if (!worldographerMenuBar.toolboxMenuItem.isSelected() && controlsTabPane.getTabs().contains(roomsTab)) {
            controlsTabPane.getTabs().remove(roomsTab);
        }

        viewLevelBox.updateViewLevelBox(getMapUI().getViewLevel());
    }

    /**
     * One shared listener reacts to both width and height changes, so a diagonal resize triggers
     * it twice. It does nothing without a current map. Otherwise it bounds the map view between
     * half the stage width and the full stage width, and to the stage height minus 70. It then
     * rebuilds the overview and the map size, redraws, and refreshes the overview label.
     */
    private void setupResizeDetection() {
        // Add one listener
        ChangeListener<Number> listener = (observable, oldValue, newValue) -> {
            if (getMapUI() == null) {
                return;
            }

            getMapUI().setMinWidth(primaryStage.getWidth() / 2.0);
            getMapUI().setMaxWidth(primaryStage.getWidth());
            getMapUI().setMaxHeight(primaryStage.getHeight() - 70);
            getMapUI().resetOverview();
            getMapUI().recaclulateMapSize();
            getMapUI().draw();

            viewLevelBox.updateOverviewLabel(false);
        };

        // Add the same listener to both width and height properties
        primaryStage.widthProperty().addListener(listener);
        primaryStage.heightProperty().addListener(listener);
    }

    /**
     * Copies the first selected object's settings into the toolbox that edits its type. Only index
     * 0 of the selection is consulted, so with a mixed selection the controls reflect whichever
     * object was added first. With an empty selection it returns before any toolbox is touched.
     */
    public void updateSelectionControls() {
        undoEnabled = false;

        Object o = null;

        if (getMapUI().getCurrentObjects().size() > 0) {
            o = getMapUI().getCurrentObjects().get(0);
        }

        if (o == null) {
            return;
        }

        // The checks are separate ifs, so an object that matches several types updates each
        // matching toolbox.
        if (o instanceof Feature f) {
            featuresToolbox.updateSelectionControls(f);
        }

        if (o instanceof MapLabel ml) {
            labelsToolbox.updateSelectionControls(ml);
        }

        if (o instanceof Terrain t) {
            terrainToolbox.updateSelectionControls(t);
        }

        if (o instanceof MapShape ms) {
            shapesToolbox.updateSelectionControls(ms);
        }

        undoEnabled = true;


    }

    /**
     * Runs on each pointer move over the map. In terrain select mode it only tracks the tile under
     * the pointer and returns. Otherwise the selected toggle's user data decides which preview is
     * drawn under the pointer: a feature, a label or, with the new-room button, a room. Tooltips
     * follow, then hover highlighting of vertices, features, labels or shapes, depending on the
     * active select button.
     */
    public void handleMouseMoved(MouseEvent t) {
        if (worldographer.terrainToolbox.terrainSelectButton.isSelected()) {
            measurePt = mapUI.getTerrainFromScenePt(t.getX(), t.getY());
            mapUI.draw();
            return;
        }

        // getSelectedToggle is read twice: first to test for null, then for its user data. The
        // user data may itself be null, in which case it matches no instanceof branch.
        Object o = toggleGroup.getSelectedToggle();

        if (o != null) {
            o = toggleGroup.getSelectedToggle().getUserData();
        }

        if (o instanceof Feature f) {
            featuresToolbox.handleMouseMoved(t.getX(), t.getY(), f);
        } else if (o instanceof MapLabel) {
            getMapUI().setPlacingObject(labelsToolbox.makeMapLabel(t));
            getMapUI().draw();
        } else if (roomToolbox.newRoomButton.isSelected()) {
            // Converts the pointer to quarter-tile steps. Screen pixels divided by tile width give
            // tiles, and the scrollbar value divided by 300 gives tiles scrolled; both are
            // multiplied by 4 and the sum is truncated. Example: x 130, tile width 100 and
            // scrollbar 600 give 5.2 + 8 = 13.2, truncated to 13, which is 3.25 tiles.
            int i = (int) ((t.getX() / mapUI.getMapData().getTileWidth() * 4)
                    + ((mapUI.hScrollBar.getValue() / 300.0) * 4));
            int j = (int) ((t.getY() / mapUI.getMapData().getTileHeight() * 4) +
                    ((mapUI.vScrollBar.getValue() / 300.0) * 4));

            Point2D coords = new Point2D(i / 4.0, j / 4.0);
            // The room is centered on the pointer by subtracting half its size in tiles from the
            // snapped point. Example: 3.25 with a room 4 tiles wide gives a left edge at 1.25.
            double topleftx = coords.getX() - ((double) roomToolbox.tilesWideSpinner.getValue() / 2);
            double toplefty = coords.getY() - ((double) roomToolbox.tilesHighSpinner.getValue() / 2);
            // The preview builds only a wall-and-floor outline. The full room, with doors and
            // furniture, is generated on click in handleMouseClicked.
            MapShape ms = BattlematDataGenerator.makeRoom(topleftx, toplefty,
                    topleftx + (double) roomToolbox.tilesWideSpinner.getValue(),
                    toplefty + (double) roomToolbox.tilesHighSpinner.getValue(),
                    roomToolbox.wallTextureStrokeCombo.getValue().toString(),
                    0.15,
                    roomToolbox.floorTextureFillCombo.getValue().toString(), mapUI.getMapData().getMapLayer("Above Terrain"));
            // The preview gets the current view level, so it is drawn at the level being edited.
            ms.setCurrentShapeViewLevel(mapUI.viewLevel);

            mapUI.setPlacingObject(ms);
            mapUI.draw();
        } else {
            // Any other tool clears the placement preview.
            getMapUI().setPlacingObject(null);
        }

        // Hover tooltips appear only when the menu option is on and no placement toggle is
        // selected. Terrain details are added only at the world, continent, kingdom and province
        // levels.
        if (worldographerMenuBar.showHoverDetailsItem.isSelected() && toggleGroup.getSelectedToggle() == null) {
            boolean showterraintooltips = getMapUI().getViewLevel() == ViewLevel.WORLD || getMapUI().getViewLevel() == ViewLevel.CONTINENT
                    || getMapUI().getViewLevel() == ViewLevel.KINGDOM || getMapUI().getViewLevel() == ViewLevel.PROVINCE;

            // The pointer is converted to model coordinates and back, giving the screen position
            // where the tooltip is anchored.
            Point2D modelpt = getMapUI().getModelCoordsFromScreenPt(t.getX(), t.getY());
            Point2D ptonscreen = getMapUI().getScreenCoordsFromModelCoords(modelpt.getX(), modelpt.getY());

            addToolTip(modelpt, ptonscreen, showterraintooltips);
        }

        mouseLocation = new Point2D(t.getSceneX(), t.getSceneY());

        // Tracks whether anything was hovered during this move. If nothing was, the check at the
        // end clears any earlier highlight.
        boolean triggered = false;
        // A vertex of a selected shape within 5 pixels on both axes becomes the hover object. The
        // inner break stops at that shape's first such vertex, but later shapes can still replace
        // it.
        for (MapObject mo : getMapUI().getCurrentObjects()) {
            if (mo instanceof MapShape ms) {
                for (Point2D pt : ms.getShapePoints()) {
                    Point2D shapeptonscreen = getMapUI().getScreenCoordsFromModelCoords(pt.getX(), pt.getY());
                    double diffx = Math.abs(shapeptonscreen.getX() - t.getX());
                    double diffy = Math.abs(shapeptonscreen.getY() - t.getY());

                    if (diffx < 5 && diffy < 5) {
                        getMapUI().hoverObject = pt;
                        getMapUI().draw();
                        triggered = true;
                        break;
                    }
                }
            }
        }

        // With feature select on, the first feature whose hit box contains the pointer is
        // highlighted if its layer is visible. A feature with no layer is not highlighted.
        if (featuresToolbox.featuresSelectButton != null && featuresToolbox.featuresSelectButton.isSelected()) {
            Point2D modelpt = getMapUI().getModelCoordsFromScreenPt(t.getX(), t.getY());
            Feature hoveredFeature = this.getFeatureMouseIsOver(modelpt, false);

            if (hoveredFeature != null && hoveredFeature.getMapLayer() != null && hoveredFeature.getMapLayer().isVisible()) {
                getMapUI().hoverObject = hoveredFeature;

                getMapUI().draw();
                triggered = true;
            }
        } else if (labelsToolbox.labelSelectButton != null && labelsToolbox.labelSelectButton.isSelected()) {
            // Pixel offset of the view into the full map: the scrollbar fraction times the part of
            // the map that is wider than the canvas. Example: value 150 of max 300, with a map
            // 3000 pixels wide and a canvas 1000 wide, gives 0.5 * 2000 = 1000.
            double offseth = (getMapUI().hScrollBar.getValue() / getMapUI().hScrollBar.getMax()) *
                    (getMapUI().computeTotalMapWidthPixelsCurrentTileSize() - getMapUI().canvas.getWidth());
            double offsetv = (getMapUI().vScrollBar.getValue() / getMapUI().vScrollBar.getMax()) *
                    (getMapUI().computeTotalMapHeightPixelsCurrentTileSize() - getMapUI().canvas.getHeight());
            Point2D modelpt = getMapUI().getModelCoordsFromScreenPt(t.getX(), t.getY());
            // Model coordinates use 300 units per tile, so a model value times tile size over 300
            // gives map pixels. The offsets above turn those into canvas pixels for the label
            // bounding-box test.
            Point2D ptonscreen = new Point2D((modelpt.getX() * mapUI.getMapData().getTileWidth() / 300.0) - offseth,
                    (modelpt.getY() * mapUI.getMapData().getTileHeight() / 300.0) - offsetv);

            // Labels on hidden layers, or without a location at this level, are skipped. There is
            // no break, so when several labels overlap, the last one in the list ends up as the
            // hover object.
            for (MapLabel ml : getMapUI().getMapData().getMapLabels()) {
                if (ml.getMapLayer() != null && !ml.getMapLayer().isVisible() ||
                        ml.getLocation(mapUI.getViewLevel()) == null) {
                    continue;
                }

                if (mapUI.canvas.isInsideLabelBoundingBox(ml, ptonscreen)) {
                    getMapUI().hoverObject = ml;

                    getMapUI().draw();
                    triggered = true;
                }
            }
        } else if (ShapesToolbox.shapesSelectButton != null && ShapesToolbox.shapesSelectButton.isSelected()) {
            // With shape select on, any vertex of a visible shape within 5 pixels highlights the
            // whole shape. Later shapes overwrite earlier ones.
            for (MapShape ms : getMapUI().getMapData().getShapes()) {
                if (ms.getMapLayer() != null && !ms.getMapLayer().isVisible()) {
                    continue;
                }

                for (Point2D pt : ms.getShapePoints()) {
                    Point2D shapeptonscreen = getMapUI().getScreenCoordsFromModelCoords(pt.getX(), pt.getY());
                    double diffx = Math.abs(shapeptonscreen.getX() - t.getX());
                    double diffy = Math.abs(shapeptonscreen.getY() - t.getY());
                    if (diffx < 5 && diffy < 5) {
                        getMapUI().hoverObject = ms;
                        getMapUI().draw();
                        triggered = true;
                        break;
                    }
                }
            }
        }

        // Clears a highlight left over from an earlier move when nothing matched this time, and
        // redraws only in that case.
        if (getMapUI().hoverObject != null && !triggered) {
            getMapUI().hoverObject = null;
            getMapUI().draw();
        }

    }

    /**
     * Builds the hover tooltip in priority order. Notes within 50 model units of the pointer on
     * both axes come first, then features within the same range. When allowed, the last fallback
     * is the terrain tile's type, elevation and resources. set records whether a higher-priority
     * source produced text; if no source did, any tooltip still showing is removed.
     */
    private void addToolTip(Point2D modelpt, Point2D ptonscreen, boolean showterraintooltips) {
        boolean set = false;

        // Every note in range rewrites the tooltip, so the last matching note in the list is the
        // one shown.
        for (Note n : getMapUI().getMapData().getNotes()) {
            Point2D loc = n.getLocation(getMapUI().getViewLevel());
            if (loc == null) {
                continue;
            }
            double diffx = Math.abs(modelpt.getX() - loc.getX());
            double diffy = Math.abs(modelpt.getY() - loc.getY());

            if (diffx < 50 && diffy < 50) {
                String ttt = n.getTitle();

                //change HTML format into plain text
                if (n.getDetails() != null) {
                    ttt += "\n";

                    String details = n.getDetails();

                    //must go from innermost -> outermost cascading else closing to something already removed
                    String[] html = {"<html", "<head", "</head", "<body", "<p></p>", "<p", "</p>", "<span", "</span", "<ul", "</ul",
                            "<li", "</li", "</body", "</html"};

                    // Each pass cuts from the tag's start through the next closing bracket.
                    // Example: in <p>Hi</p>, the <p pass removes <p>, and the </p> pass then
                    // replaces </p> with a line break, leaving Hi followed by a newline.
                    for (String htmltag : html) {
                        while (details.contains(htmltag)) {  //remove unwanted HTML tags
                            int start = details.indexOf(htmltag);
                            String sub = details.substring(start);
                            int end = sub.indexOf(">");
                            // Closing paragraph and list-item tags become line breaks, so the
                            // plain text keeps its line structure.
                            boolean hasnewline = htmltag.equals("</li") || htmltag.equals("</p>");

                            details = details.substring(0, start) + (hasnewline ? "\n" : "") + details.substring(start + end + 1);
                        }
                    }

                    // Non-breaking space entities become ordinary spaces; other entities are left
                    // as they are.
                    details = details.replaceAll("&nbsp;", " ");

                    ttt += details;
                }

                // Compares the unwrapped text with the text of the tooltip currently shown.
                if (getMapUI().getToolTipText() != null &&
                        ttt.equals(getMapUI().getToolTipText().getValue())) {
                    continue;
                }

                //wrap long lines
                String[] lines = ttt.split("\n");
                ttt = "";

                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i];
                    if (i != 0) {
                        ttt += "\n";
                    }
                    if (line.length() < 50) {
                        ttt += line;
                    } else {
                        String[] words = line.split(" ");
                        String assembledLine = words[0];
                        for (int j = 1; j < words.length; j++) {
                            int length = assembledLine.length() + words[j].length() + 1;
                            if (length < 45) {
                                assembledLine += " " + words[j];
                            } else {
                                ttt += assembledLine + "\n";
                                assembledLine = words[j];
                            }
                        }

                        if (assembledLine.length() > 0) {
                            ttt += assembledLine;
                        }
                    }
                }

                // The tooltip stores a copy of the screen anchor together with its text. Setting
                // it and redrawing happens once for each matching note.
                Pair<Point2D, String> tooltip = new Pair<>(new Point2D(ptonscreen.getX(), ptonscreen.getY()), ttt);
                getMapUI().setToolTipText(tooltip);
                getMapUI().draw();
                set = true;
            }
        }

        // Features are consulted only when no note supplied text, using the same 50-unit box. The
        // last feature in range wins, and its type name becomes the text.
        if (!set) {
            for (Feature f : getMapUI().getMapData().getFeatures()) {
                if (f.getLocation(getMapUI().getViewLevel()) == null) {
                    continue;
                }
                double diffx = Math.abs(modelpt.getX() - f.getLocation(getMapUI().getViewLevel()).getX());
                double diffy = Math.abs(modelpt.getY() - f.getLocation(getMapUI().getViewLevel()).getY());

                if (diffx < 50 && diffy < 50) {
                    Pair<Point2D, String> tooltip = new Pair<>(new Point2D(ptonscreen.getX(), ptonscreen.getY()), f.getTypeName());
                    getMapUI().setToolTipText(tooltip);
                    getMapUI().draw();
                    set = true;
                }
            }
        }

        // The tile under the pointer is used only when it lies inside the current level's terrain
        // array on both axes, so points off the map produce no terrain tooltip.
        if (showterraintooltips) {
            PointInt tercoord = getMapUI().getTerrainFromModelPt(modelpt.getX(), modelpt.getY());
            if (!set && tercoord != null && tercoord.getX() >= 0 && tercoord.getY() >= 0 &&
                    tercoord.getX() < getMapUI().getMapData().getTerrain(getMapUI().getViewLevel()).length &&
                    tercoord.getY() < getMapUI().getMapData().getTerrain(getMapUI().getViewLevel())[tercoord.getX()].length) {
                Terrain ter = getMapUI().getMapData().getTerrain(getMapUI().getViewLevel())[tercoord.getX()][tercoord.getY()];

                if (ter != null) {
                    // Resource slots 0 to 6 are shown in a fixed order, each with a fixed caption.
                    String ttt = ter.getTypeName() + " Elev:" + ter.getElevation() +
                            "\nAnimals:" + ter.getExtraInfo().getResources()[0] +
                            " Brick:" + ter.getExtraInfo().getResources()[1] +
                            " Crops:" + ter.getExtraInfo().getResources()[2] +
                            " Gems:" + ter.getExtraInfo().getResources()[3] +
                            "\nLumber:" + ter.getExtraInfo().getResources()[4] +
                            " Metals:" + ter.getExtraInfo().getResources()[5] +
                            " Rock:" + ter.getExtraInfo().getResources()[6];
                    // The tooltip is replaced and redrawn only when its text differs from the one
                    // showing.
                    if ((getMapUI().getToolTipText() == null ||
                            !ttt.equals(getMapUI().getToolTipText().getValue()))) {

                        Pair<Point2D, String> tooltip = new Pair<>(new Point2D(ptonscreen.getX(), ptonscreen.getY()), ttt);
                        getMapUI().setToolTipText(tooltip);
                        getMapUI().draw();
                        set = true;
                    }
                }
            }
        }

        // Removes a stale tooltip when no source matched, redrawing only if one was showing.
        if (!set && getMapUI().getToolTipText() != null) {
            getMapUI().setToolTipText(null);
            getMapUI().draw();
        }
    }

    /**
     * Handles every drag event over the map. The checks run in order: edge auto-scroll, panning,
     * area selection, brush placement from the selected toggle, shape drawing, and ctrl-drag of
     * shape vertices or whole shapes. Then come label and feature resize or rotate handles,
     * picking up a feature or label, and finally moving whatever is being dragged. Most steps
     * return when they act, so earlier steps take precedence.
     */
    public void handleMouseDragged(MouseEvent t) {
        // While the pointer is past a canvas edge, the view scrolls and the rest of the drag
        // handling is skipped.
        if (adjustView(t)) return;

        //Pan
        if (miniMapToolbox.panButton.isSelected() || t.isAltDown() || t.isMiddleButtonDown()) {
            // The first pan event records the screen point and the scrollbar values. Later events
            // move the scrollbars against the pointer by the pixel delta converted to model units
            // (times 300 over tile size). Example: with tile width 100, a 50-pixel drag to the
            // right lowers the horizontal value by 150.
            if (getMapUI().dragStart == null) {
                getMapUI().dragStart = new Point2D(t.getX(), t.getY());
                scrollbarxdragstart = getMapUI().hScrollBar.getValue();
                scrollbarydragstart = getMapUI().vScrollBar.getValue();
            } else {
                double newx = scrollbarxdragstart - (((t.getX() - getMapUI().dragStart.getX()) * 300) / getMapUI().getMapData().getTileWidth());
                double newy = scrollbarydragstart - (((t.getY() - getMapUI().dragStart.getY()) * 300) / getMapUI().getMapData().getTileHeight());

                getMapUI().hScrollBar.setValue(newx);
                getMapUI().vScrollBar.setValue(newy);

                getMapUI().draw();
            }
            // Consuming the event keeps other drag handlers from also acting on a pan.
            t.consume();
            return;
        }

        // Marks that the next click event belongs to this drag. Panning returns before this point,
        // so it does not set the flag.
        WAS_DRAGGING = true;

        //Selection box
        if (worldographerMenuBar.selectItem.isSelected()) {
            if (!getMapUI().creatingDragSelectArea) {
                getMapUI().creatingDragSelectArea = true;
                getMapUI().selectPts.clear();
                getMapUI().selectPts.add(getMapUI().getModelCoordsFromScreenPt(t.getX(), t.getY()));
                addStatus("Selecting Area");
            } else {
                Point2D firstpt = getMapUI().selectPts.get(0);
                getMapUI().selectPts.clear();
                getMapUI().selectPts.add(firstpt);
                Point2D newpt = getMapUI().getModelCoordsFromScreenPt(t.getX(), t.getY());
                getMapUI().selectPts.add(new Point2D(newpt.getX(), getMapUI().selectPts.get(0).getY()));
                getMapUI().selectPts.add(newpt);
                getMapUI().selectPts.add(new Point2D(getMapUI().selectPts.get(0).getX(), newpt.getY()));

                getMapUI().draw();
                displaySelectedAreaSize();
            }
            return;
        }

        //===== NORMAL PLACEMENT =====
        if (toggleGroup.getSelectedToggle() == null) {
            return;
        }

        Object o = toggleGroup.getSelectedToggle().getUserData();

        // Terrain is painted on every drag event.
        if (o instanceof Terrain ter) {
            terrainToolbox.placeTerrain(t, ter);
            return;
        } else if (o instanceof Feature && getMapUI().selectedScalePt == null) {

            // Feature brush: a new feature is placed on the first event. After that, one is placed
            // only once the pointer has moved more than about 141 model units from the last
            // placement, because the squared distance must exceed 20000 (141.4 squared).
            double distance = 0;

            if (getMapUI().dragPlaceFeatureLastPoint != null) {
                double x = (t.getX() - getMapUI().dragPlaceFeatureLastPoint.getX()) * 300 / getMapUI().getMapData().getTileWidth();
                double y = (t.getY() - getMapUI().dragPlaceFeatureLastPoint.getY()) * 300 / getMapUI().getMapData().getTileHeight();
                distance = x * x + y * y;
            }

            if (distance == 0 || distance > 20000) {
                Feature f = (Feature) o;
                // Width and height share one random factor in the range 0.8 to just under 1.2, so
                // brushed features vary in size but keep their proportions. Example: width 40 with
                // a factor of 1.1 gives 44. The height is adjusted only when its checkbox is on.
                double w = featuresToolbox.featuresScaleCB.isSelected() ? (double) featuresToolbox.featuresScaleSpinner.getValue() : -1;
                double diff = (Math.random() * .4); //random +/- 20%
                w = w * .8 + diff * w;

                double h = featuresToolbox.featuresScaleHtCB.isSelected() ? (double) featuresToolbox.featuresScaleHtSpinner.getValue() : -1;
                if (h != -1) {
                    h = h * .8 + diff * h;
                }

                featuresToolbox.placeFeature(t, f, w, h);

                // The reference point moves only when a feature was actually placed.
                getMapUI().dragPlaceFeatureLastPoint = new Point2D(t.getX(), t.getY());
            }

            return;

        } else if (!t.isShiftDown() && !t.isControlDown() && shapesToolbox.isSelected()) {
            // Plain drags with a shape tool add points or draw the shape.
            shapesToolbox.placeShapeOrAddPoints(t);
            return;

        } else if (t.isControlDown() && getMapUI().getCurrentObjects().size() > 0 && getMapUI().draggingObject == null) {
            //Check for dragging a point in a shape
            for (MapObject mo : getMapUI().getCurrentObjects()) {
                // A ctrl-drag within 9 pixels on both axes of a vertex of a selected shape grabs
                // that vertex. The clone of the parent shape is the before-state for the undo
                // pushed on release. There is no break, so the last qualifying vertex wins.
                if (mo instanceof MapShape ms) {
                    for (Point2D pt : ms.getShapePoints()) {
                        Point2D shapeptonscreen = getMapUI().getScreenCoordsFromModelCoords(pt.getX(), pt.getY());
                        double diffx = Math.abs(shapeptonscreen.getX() - t.getX());
                        double diffy = Math.abs(shapeptonscreen.getY() - t.getY());

                        if (diffx < 9 && diffy < 9) {
                            getMapUI().draggingObjectParentOrig = ms.clone();
                            getMapUI().draggingObject = pt;
                            getMapUI().draggingObjectParent = ms;
                        }
                    }
                }
            }

            //Prep for move selected shape(s)
            if (getMapUI().draggingObject == null) {
                getMapUI().dragShapeOrigsToCopies = new HashMap<>();

                for (MapObject mo : getMapUI().getCurrentObjects()) {
                    if (mo instanceof MapShape ms) {
                        if (getMapUI().draggingObject == null) {
                            getMapUI().draggingObject = mo;
                        }

                        if (ms != null && ms.getShape() != null) {
                            getMapUI().dragShapeOrigsToCopies.put(ms, ms.clone());
                        }
                    }
                }
                // Shape moves are measured from this model point.
                getMapUI().dragStart = getMapUI().getModelCoordsFromScreenPt(t.getX(), t.getY());
            }
        }

        //Check for rotating/scaling label or features...
        for (MapObject mo : getMapUI().getCurrentObjects()) {
            // While nothing is being dragged, a selected label or feature gets the chance to start
            // or continue a handle resize or rotation. When one acts, the drag handling ends here.
            if (getMapUI().draggingObject == null && mo instanceof MapLabel) {
                boolean didaction = resizeRotateMapLabel(t);
                if (didaction) return;
            }
            if (getMapUI().draggingObject == null && mo instanceof Feature) {
                boolean didaction = resizeRotateFeature(t);
                if (didaction) return;
            }
        }

        //Check for dragging a feature or label
        if (getMapUI().draggingObject == null) {
            for (MapObject mo : getMapUI().getCurrentObjects()) {  //Drag the feature instead of something else if inside it
                if (mo instanceof Feature f) {
                    //Determine if we clicked on a feature
                    Point2D fpt = f.getLocation(getMapUI().getViewLevel());
                    if (fpt != null) {
                        // Hit box for a selected feature: 1.5 times its scale on each side of its
                        // location, using the height factor vertically when that factor is
                        // positive. The two diagonal corners are rotated about the box center, and
                        // the rectangle they span is the hit area. Example: scale 20 at (600, 300)
                        // spans 570 to 630 by 270 to 330 before rotation.
                        double fx = fpt.getX() - (f.getScaleFallbackType() * 1.5);
                        double fy = f.getScaleHtFallbackType() > 0 ?
                                fpt.getY() - (f.getScaleHtFallbackType() * 1.5) :
                                fpt.getY() - (f.getScaleFallbackType() * 1.5);
                        double foppx = fpt.getX() + (f.getScaleFallbackType() * 1.5);
                        double foppy = f.getScaleHtFallbackType() > 0 ?
                                fpt.getY() + (f.getScaleHtFallbackType() * 1.5) :
                                fpt.getY() + (f.getScaleFallbackType() * 1.5);

                        Rotate rotate = new Rotate();
                        rotate.setAngle(f.getRotate());
                        rotate.setPivotX((foppx - fx) / 2 + fx);
                        rotate.setPivotY((foppy - fy) / 2 + fy);

                        Point2D pt1 = rotate.transform(fx, fy);
                        Point2D pt2 = rotate.transform(foppx, foppy);

                        Polygon fshape = new Polygon();

                        fshape.getPoints().addAll(pt1.getX(), pt1.getY(), pt2.getX(), pt1.getY(), pt2.getX(), pt2.getY(), pt1.getX(), pt2.getY());
                        fshape.setFill(Color.WHITE);

                        // A hit adds this feature to the selection and makes it the dragged
                        // object. dragStart is set to its location, so moves are measured from
                        // where it started.
                        if (fshape.contains(getMapUI().getModelCoordsFromScreenPt(t.getX(), t.getY()))) {
                            getMapUI().getCurrentObjects().add(f);
                            featuresToolbox.updateCB(f);
                            getMapUI().draggingObject = f;

                            //Prepare dragging in unison
                            getMapUI().dragStart = f.getLocation(getMapUI().getViewLevel());

                            //also drag notes attached to the feature
                            for (Note n : getMapUI().getMapData().getNotes()) {
                                // Notes whose parent is this feature move with it; their start
                                // locations are stored in alsoDragging.
                                if (n.getParent() == f) {
                                    getMapUI().alsoDragging.put(n, n.getLocation(getMapUI().getViewLevel()));
                                }
                            }

                            //also drag other objects currently selected
                            for (MapObject smo : getMapUI().getCurrentObjects()) {
                                // Other selected features, and their child notes, move in unison,
                                // each from its own start location.
                                if (smo != f && smo instanceof Feature) {
                                    getMapUI().alsoDragging.put(smo, ((Feature) smo).getLocation(getMapUI().getViewLevel()));

                                    for (Note n : getMapUI().getMapData().getNotes()) {
                                        if (n.getParent() == smo) {
                                            getMapUI().alsoDragging.put(n, n.getLocation(getMapUI().getViewLevel()));
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (mo instanceof Note n) {
                    // A selected note moves along with a dragged feature, starting from its
                    // current location.
                    getMapUI().alsoDragging.put(mo, n.getLocation(getMapUI().getViewLevel()));
                }
            }

            // Unless a label handle is held, the first label whose bounding box contains the
            // pointer becomes the dragged object. Its location and curve points are snapshotted,
            // so every move can be recomputed from the start state.
            for (MapLabel ml : getMapUI().getMapData().getMapLabels()) {
                if (getMapUI().selectedScaleNW == null && getMapUI().selectedScaleNE == null &&
                        getMapUI().selectedScaleSW == null && getMapUI().selectedScaleSE == null) {
                    if (!mapUI.canvas.isInsideLabelBoundingBox(ml, new Point2D(t.getX(), t.getY()))) {
                        continue;
                    }

                    getMapUI().draggingObject = ml;
                    getMapUI().dragStart = ml.getLocation(getMapUI().getViewLevel());

                    getMapUI().dragStartLabelLocation = new LocationAndScale(
                            ml.getScale(mapUI.getViewLevel()),
                            ml.getLocationAndScaleByViewLevel().get(mapUI.getViewLevel()).getLocation(),
                            ml.getLocationAndScaleByViewLevel().get(mapUI.getViewLevel()).getControlPoint1(),
                            ml.getLocationAndScaleByViewLevel().get(mapUI.getViewLevel()).getControlPoint2(),
                            ml.getLocationAndScaleByViewLevel().get(mapUI.getViewLevel()).getEndPoint()
                    );
                    break;
                }
            }
        }

        //handle drag label, feature, & point on polygon
        if (getMapUI().draggingObject != null) {
            double x = t.getX();
            double y = t.getY();

            // Snapping applies only to features, and only while place-freely is off; the target
            // tile is the one under the pointer.
            if (!featuresToolbox.featuresPlaceFreelyCB.isSelected() && getMapUI().draggingObject instanceof Feature) {  //Snap in place
                Point2D coords = getMapUI().getTerrainFromScenePt(t.getX(), t.getY());

                // Hex columns: each column advances 225 model units (three quarters of 300), and
                // odd columns drop by half a tile. Example: column 3, row 2 gives x = 3*225 + 150
                // = 825, and since column 3 is odd, y = 600 + 300 = 900.
                if (getMapUI().getMapData().getTileOrientation() == HexOrientation.COLUMNS) {
                    x = coords.getX() * 300.0 * 3 / 4 + 150;
                    y = coords.getY() * 300 + (coords.getX() % 2 == 1 ? 300 : 150);
                } else if (getMapUI().getMapData().getTileOrientation() == HexOrientation.ROWS) {
                    // Hex rows mirror the column case, with the odd-row offset applied to x.
                    x = coords.getX() * 300 + (coords.getY() % 2 == 1 ? 300 : 150);
                    y = coords.getY() * 300.0 * 3 / 4 + 150;
                } else {
                    // Square grids round the model point to the nearest multiple of 75. Example:
                    // 112 becomes 75, since (112 + 37) / 75 truncates to 1, while 113 becomes 150.
                    Point2D modelpt = getMapUI().getModelCoordsFromScreenPt(x, y);

                    x = (int) (modelpt.getX() + 37) / 75 * 75;
                    y = (int) (modelpt.getY() + 37) / 75 * 75;
                }

                ((Feature) getMapUI().draggingObject).setLocation(getMapUI().getViewLevel(), x, y);

                // With auto-update on, the feature's location is carried to each of the world,
                // continent and kingdom levels that exist in the map and are not the current
                // level.
                if (worldographerMenuBar.autoUpdateOtherLevelsItem.isSelected()) {
                    if (getMapUI().getViewLevel() != ViewLevel.WORLD && getMapUI().getMapData().getTerrain(ViewLevel.WORLD) != null) {
                        getMapUI().getMapData().updateFeatureLocationNewLevel(getMapUI().getViewLevel(), ViewLevel.WORLD,
                                (Feature) getMapUI().draggingObject ); //update the feature
                    }
                    if (getMapUI().getViewLevel() != ViewLevel.CONTINENT && getMapUI().getMapData().getTerrain(ViewLevel.CONTINENT) != null) {
                        getMapUI().getMapData().updateFeatureLocationNewLevel(getMapUI().getViewLevel(), ViewLevel.CONTINENT,
                                (Feature) getMapUI().draggingObject );
                    }
                    if (getMapUI().getViewLevel() != ViewLevel.KINGDOM && getMapUI().getMapData().getTerrain(ViewLevel.KINGDOM) != null) {
                        getMapUI().getMapData().updateFeatureLocationNewLevel(getMapUI().getViewLevel(), ViewLevel.KINGDOM,
                                (Feature) getMapUI().draggingObject );
                    }
                }

                // Each companion keeps its offset from the dragged feature: its new position is
                // its start plus the dragged feature's displacement from dragStart. Example: a
                // dragStart of (825, 900) snapped to (1050, 900) moves a companion from (1000,
                // 500) to (1225, 500). Companions are not snapped themselves.
                for (MapObject mo : getMapUI().alsoDragging.keySet()) {
                    if (mo instanceof Feature f) {
                        Point2D alsodragstart = getMapUI().alsoDragging.get(mo);
                        double newx = alsodragstart.getX() + x - getMapUI().dragStart.getX();
                        double newy = alsodragstart.getY() + y - getMapUI().dragStart.getY();
                        f.setLocation(getMapUI().getViewLevel(), newx, newy);

                        if (worldographerMenuBar.autoUpdateOtherLevelsItem.isSelected()) {
                            if (getMapUI().getViewLevel() != ViewLevel.WORLD && getMapUI().getMapData().getTerrain(ViewLevel.WORLD) != null) {
                                getMapUI().getMapData().updateFeatureLocationNewLevel(getMapUI().getViewLevel(), ViewLevel.WORLD, f); //update the feature
                            }
                            if (getMapUI().getViewLevel() != ViewLevel.CONTINENT && getMapUI().getMapData().getTerrain(ViewLevel.CONTINENT) != null) {
                                getMapUI().getMapData().updateFeatureLocationNewLevel(getMapUI().getViewLevel(), ViewLevel.CONTINENT, f);
                            }
                            if (getMapUI().getViewLevel() != ViewLevel.KINGDOM && getMapUI().getMapData().getTerrain(ViewLevel.KINGDOM) != null) {
                                getMapUI().getMapData().updateFeatureLocationNewLevel(getMapUI().getViewLevel(), ViewLevel.KINGDOM, f);
                            }
                        }
                    }

                    // Attached or selected notes move by the same displacement and are carried to
                    // the other levels through the note variant of the update.
                    if (mo instanceof Note n) {
                        Point2D alsodragstart = getMapUI().alsoDragging.get(mo);
                        double newx = alsodragstart.getX() + x - getMapUI().dragStart.getX();
                        double newy = alsodragstart.getY() + y - getMapUI().dragStart.getY();
                        n.setLocation(getMapUI().getViewLevel(), new Point2D(newx, newy));

                        if (worldographerMenuBar.autoUpdateOtherLevelsItem.isSelected()) {
                            if (getMapUI().getViewLevel() != ViewLevel.WORLD && getMapUI().getMapData().getTerrain(ViewLevel.WORLD) != null) {
                                getMapUI().getMapData().updateNoteLocationNewLevel(getMapUI().getViewLevel(), ViewLevel.WORLD, n); //update the note
                            }
                            if (getMapUI().getViewLevel() != ViewLevel.CONTINENT && getMapUI().getMapData().getTerrain(ViewLevel.CONTINENT) != null) {
                                getMapUI().getMapData().updateNoteLocationNewLevel(getMapUI().getViewLevel(), ViewLevel.CONTINENT, n);
                            }
                            if (getMapUI().getViewLevel() != ViewLevel.KINGDOM && getMapUI().getMapData().getTerrain(ViewLevel.KINGDOM) != null) {
                                getMapUI().getMapData().updateNoteLocationNewLevel(getMapUI().getViewLevel(), ViewLevel.KINGDOM, n);
                            }
                        }
                    }
                }
            } else if (getMapUI().draggingObject instanceof Feature) { //Free placement
                // Free placement puts the feature at the unsnapped model point under the pointer,
                // and companions follow by the same displacement rule.
                Point2D modelcoords = getMapUI().getModelCoordsFromScreenPt(x, y);

                ((Feature) getMapUI().draggingObject).setLocation(getMapUI().getViewLevel(), modelcoords);

                if (worldographerMenuBar.autoUpdateOtherLevelsItem.isSelected()) {
                    if (getMapUI().getViewLevel() != ViewLevel.WORLD && getMapUI().getMapData().getTerrain(ViewLevel.WORLD) != null) {
                        getMapUI().getMapData().updateFeatureLocationNewLevel(getMapUI().getViewLevel(), ViewLevel.WORLD,
                                (Feature) getMapUI().draggingObject ); //update the feature
                    }
                    if (getMapUI().getViewLevel() != ViewLevel.CONTINENT && getMapUI().getMapData().getTerrain(ViewLevel.CONTINENT) != null) {
                        getMapUI().getMapData().updateFeatureLocationNewLevel(getMapUI().getViewLevel(), ViewLevel.CONTINENT,
                                (Feature) getMapUI().draggingObject );
                    }
                    if (getMapUI().getViewLevel() != ViewLevel.KINGDOM && getMapUI().getMapData().getTerrain(ViewLevel.KINGDOM) != null) {
                        getMapUI().getMapData().updateFeatureLocationNewLevel(getMapUI().getViewLevel(), ViewLevel.KINGDOM,
                                (Feature) getMapUI().draggingObject );
                    }
                }

                for (MapObject mo : getMapUI().alsoDragging.keySet()) {
                    if (mo instanceof Feature f) {
                        Point2D alsodragstart = getMapUI().alsoDragging.get(mo);
                        double newx = alsodragstart.getX() + modelcoords.getX() - getMapUI().dragStart.getX();
                        double newy = alsodragstart.getY() + modelcoords.getY() - getMapUI().dragStart.getY();
                        f.setLocation(getMapUI().getViewLevel(), newx, newy);

                        if (worldographerMenuBar.autoUpdateOtherLevelsItem.isSelected()) {
                            if (getMapUI().getViewLevel() != ViewLevel.WORLD && getMapUI().getMapData().getTerrain(ViewLevel.WORLD) != null) {
                                getMapUI().getMapData().updateFeatureLocationNewLevel(getMapUI().getViewLevel(), ViewLevel.WORLD, f); //update the feature
                            }
                            if (getMapUI().getViewLevel() != ViewLevel.CONTINENT && getMapUI().getMapData().getTerrain(ViewLevel.CONTINENT) != null) {
                                getMapUI().getMapData().updateFeatureLocationNewLevel(getMapUI().getViewLevel(), ViewLevel.CONTINENT, f);
                            }
                            if (getMapUI().getViewLevel() != ViewLevel.KINGDOM && getMapUI().getMapData().getTerrain(ViewLevel.KINGDOM) != null) {
                                getMapUI().getMapData().updateFeatureLocationNewLevel(getMapUI().getViewLevel(), ViewLevel.KINGDOM, f);
                            }
                        }
                    }

                    if (mo instanceof Note n) {
                        Point2D alsodragstart = getMapUI().alsoDragging.get(mo);
                        double newx = alsodragstart.getX() + modelcoords.getX() - getMapUI().dragStart.getX();
                        double newy = alsodragstart.getY() + modelcoords.getY() - getMapUI().dragStart.getY();
                        n.setLocation(getMapUI().getViewLevel(), new Point2D(newx, newy));

                        if (worldographerMenuBar.autoUpdateOtherLevelsItem.isSelected()) {
                            if (getMapUI().getViewLevel() != ViewLevel.WORLD && getMapUI().getMapData().getTerrain(ViewLevel.WORLD) != null) {
                                getMapUI().getMapData().updateNoteLocationNewLevel(getMapUI().getViewLevel(), ViewLevel.WORLD, n); //update the note
                            }
                            if (getMapUI().getViewLevel() != ViewLevel.CONTINENT && getMapUI().getMapData().getTerrain(ViewLevel.CONTINENT) != null) {
                                getMapUI().getMapData().updateNoteLocationNewLevel(getMapUI().getViewLevel(), ViewLevel.CONTINENT, n);
                            }
                            if (getMapUI().getViewLevel() != ViewLevel.KINGDOM && getMapUI().getMapData().getTerrain(ViewLevel.KINGDOM) != null) {
                                getMapUI().getMapData().updateNoteLocationNewLevel(getMapUI().getViewLevel(), ViewLevel.KINGDOM, n);
                            }
                        }
                    }
                }
            } else if (getMapUI().draggingObject instanceof MapLabel mapLabel) { //Label move
                // The offset is the pointer's model point minus dragStart. It is added to the
                // snapshotted location and, for curved labels, to the three curve points. Working
                // from the snapshot means repeated events do not compound.
                Point2D modelPt = getMapUI().getModelCoordsFromScreenPt(x, y);
                double scale = mapLabel.getScale(getMapUI().getViewLevel());

                Point2D diff = modelPt.subtract(getMapUI().dragStart);
                LocationAndScale updatedLocation = new LocationAndScale(scale, getMapUI().dragStartLabelLocation.getLocation().add(diff));

                // Curve points are moved only when the label has a first control point at this
                // level; a straight label carries only its location and scale.
                if (mapLabel.getLocationAndScaleByViewLevel().get(getMapUI().getViewLevel()).getControlPoint1() != null) {
                    updatedLocation.setControlPoint1(getMapUI().dragStartLabelLocation.getControlPoint1().add(diff));
                    updatedLocation.setControlPoint2(getMapUI().dragStartLabelLocation.getControlPoint2().add(diff));
                    updatedLocation.setEndPoint(getMapUI().dragStartLabelLocation.getEndPoint().add(diff));
                }

                mapLabel.setLocationAndScale(getMapUI().getViewLevel(), updatedLocation);

                // With auto-update on, the label's location is carried to the other existing
                // world, continent and kingdom levels through the label variant of the update.
                if (worldographerMenuBar.autoUpdateOtherLevelsItem.isSelected()) {
                    if (getMapUI().getViewLevel() != ViewLevel.WORLD && getMapUI().getMapData().getTerrain(ViewLevel.WORLD) != null) {
                        getMapUI().getMapData().updateMapLabelLocationNewLevel(getMapUI().getViewLevel(), ViewLevel.WORLD,
                                mapLabel );
                    }
                    if (getMapUI().getViewLevel() != ViewLevel.CONTINENT && getMapUI().getMapData().getTerrain(ViewLevel.CONTINENT) != null) {
                        getMapUI().getMapData().updateMapLabelLocationNewLevel(getMapUI().getViewLevel(), ViewLevel.CONTINENT,
                                mapLabel );
                    }
                    if (getMapUI().getViewLevel() != ViewLevel.KINGDOM && getMapUI().getMapData().getTerrain(ViewLevel.KINGDOM) != null) {
                        getMapUI().getMapData().updateMapLabelLocationNewLevel(getMapUI().getViewLevel(), ViewLevel.KINGDOM,
                                mapLabel );
                    }
                }
            } else if (getMapUI().draggingObject instanceof Point2D) {
                // For a vertex drag, if the parent shape is not known yet, it is taken from the
                // first selected shape that holds a vertex equal to the dragged point.
                Point2D newpt = getMapUI().getModelCoordsFromScreenPt(x, y);

                if (getMapUI().draggingObjectParent == null) {
                    for (MapObject mo : (getMapUI().getCurrentObjects())) {
                        if (mo instanceof MapShape ms) {
                            for (Point2D pt : ms.getShapePoints()) {
                                if (pt.getX() == ((Point2D) getMapUI().draggingObject).getX() &&
                                        pt.getY() == ((Point2D) getMapUI().draggingObject).getY()) {
                                    getMapUI().draggingObjectParent = ms.clone();
                                    break;
                                }
                            }
                            if (getMapUI().draggingObjectParent != null) {
                                break;
                            }
                        }
                    }
                }

                // Shapes with vertex snapping round the new point through
                // getSnapModelPtFromModelPt.
                if (getMapUI().draggingObjectParent.isSnapVertices()) {
                    newpt = getSnapModelPtFromModelPt(newpt);
                }

                // The old vertex is replaced by the new point, and draggingObject becomes that
                // point, so the next event looks up the moved vertex by its new value.
                getMapUI().draggingObjectParent.updatePoint((Point2D) getMapUI().draggingObject, newpt);
                getMapUI().draggingObject = newpt;
            } else if (getMapUI().dragShapeOrigsToCopies.size() > 0) {   //Drag all points of selected shapes
                // For a whole-shape move, each original's coordinates are rewritten as its copy's
                // coordinates plus the pointer's displacement from dragStart. Positions therefore
                // never accumulate across events. Example: a copy vertex at (100, 200) with a
                // displacement of (30, -10) puts the original's vertex at (130, 190).
                for (MapShape origms : getMapUI().dragShapeOrigsToCopies.keySet()) {

                    Shape shape = getMapUI().dragShapeOrigsToCopies.get(origms).getShape();
                    Point2D currentmodelpt = getMapUI().getModelCoordsFromScreenPt(t.getX(), t.getY());
                    double diffx = currentmodelpt.getX() - getMapUI().dragStart.getX();
                    double diffy = currentmodelpt.getY() - getMapUI().dragStart.getY();

                    if (shape instanceof Polygon) {
                        Polygon p = (Polygon) shape;
                        Polygon origp = (Polygon) origms.getShape();
                        // Polygon points are stored as a flat list of x, y pairs, hence the step
                        // of two.
                        for (int i = 0; i < p.getPoints().size(); i += 2) {
                            try {
                                origp.getPoints().set(i, p.getPoints().get(i) + diffx);
                                origp.getPoints().set(i + 1, p.getPoints().get(i + 1) + diffy);
                            } catch (ArrayIndexOutOfBoundsException e) {
                                //ignore
                            }
                        }
                    } else if (shape instanceof Arc) {
                        // Arcs move by their center only.
                        Arc a = (Arc) shape;
                        Arc origa = (Arc) origms.getShape();
                        origa.setCenterX(a.getCenterX() + diffx);
                        origa.setCenterY(a.getCenterY() + diffy);
                    } else if (shape instanceof Path) {
                        Path p = (Path) shape;
                        Path origp = (Path) origms.getShape();
                        // Path elements are matched by index, which relies on the copy having the
                        // same elements as the original. Move, line and cubic curve elements are
                        // shifted; other element types are left in place.
                        for (int i = 0; i < p.getElements().size(); i++) {
                            PathElement pe = p.getElements().get(i);
                            PathElement origpe = origp.getElements().get(i);

                            if (pe instanceof MoveTo) {
                                MoveTo mt = (MoveTo) pe;
                                MoveTo origmt = (MoveTo) origpe;
                                origmt.setX(mt.getX() + diffx);
                                origmt.setY(mt.getY() + diffy);
                            } else if (pe instanceof LineTo) {
                                LineTo lt = (LineTo) pe;
                                LineTo origlt = (LineTo) origpe;
                                origlt.setX(lt.getX() + diffx);
                                origlt.setY(lt.getY() + diffy);
                            } else if (pe instanceof CubicCurveTo) {
                                CubicCurveTo ct = (CubicCurveTo) pe;
                                CubicCurveTo origct = (CubicCurveTo) origpe;
                                origct.setX(ct.getX() + diffx);
                                origct.setY(ct.getY() + diffy);
                                origct.setControlX1(ct.getControlX1() + diffx);
                                origct.setControlY1(ct.getControlY1() + diffy);
                                origct.setControlX2(ct.getControlX2() + diffx);
                                origct.setControlY2(ct.getControlY2() + diffy);
                            }
                        }
                    }
                }
            }

            // One redraw per event after any drag update.
            getMapUI().draw();
        }
    }

    /**
     * Shows the bounding size of the selection points in current pixels: the model extent times
     * tile size over 300. Example: a model width of 900 at tile width 50 reads as 150 pixels. The
     * status is sent as an update, so it replaces the newest entry.
     */
    private void displaySelectedAreaSize() {
        double minx = Double.MAX_VALUE, maxx = -Double.MAX_VALUE, miny = Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
        for (Point2D pt : getMapUI().selectPts) {
            if (pt.getX() < minx) {
                minx = pt.getX();
            }
            if (pt.getX() > maxx) {
                maxx = pt.getX();
            }
            if (pt.getY() < miny) {
                miny = pt.getY();
            }
            if (pt.getY() > maxy) {
                maxy = pt.getY();
            }
        }

        addStatus("Selected Area: " + (int) ((maxx - minx) * mapUI.getMapData().getTileWidth() / 300) +
                "x" + (int) ((maxy - miny) * mapUI.getMapData().getTileHeight() / 300) + " pixels", true);
    }

    public void handleScrollEvent(ScrollEvent event, MapData mapData) {
        // Ctrl-scroll rotates every selected feature by 15 degrees through the controller with
        // undo on: counter-clockwise for a positive wheel delta, clockwise for a negative one. The
        // angle is then mirrored in the rotate spinner. Java's remainder keeps the sign, so 10 -
        // 15 gives -5, not 355.
        if (event.isControlDown()) {     //Rotate
            for (MapObject mo : mapUI.getCurrentObjects()) {
                if (mo instanceof Feature f) {
                    if (event.getDeltaY() > 0) {
                        getMapUI().getController().updateFeatureRotate(true, f, (f.getRotate() - 15) % 360);
                    }
                    if (event.getDeltaY() < 0) {
                        getMapUI().getController().updateFeatureRotate(true, f, (f.getRotate() + 15) % 360);
                    }

                    featuresToolbox.featuresRotateSpinner.getValueFactory().setValue(f.getRotate());
                }
            }

            mapUI.draw();
            return;
        }

        // Without ctrl, the wheel changes the tile size by 10 percent per event: scrolling up
        // enlarges and scrolling down shrinks.
        double adj = .1;

        if (event.getDeltaY() < 0) {
            adj = -.1;
        }

        double newwidth = mapData.getTileWidth() + (adj * mapData.getTileWidth());   //+/-10%
        double newheight = mapData.getTileHeight() + (adj * mapData.getTileHeight());   //+/-10%

        // Zooming needs the menu option on and both new sizes within 10 to 400; a step out of
        // range does nothing. Example: 100 becomes 110 or 90, but 380 cannot grow to 418.
        if (worldographerMenuBar.scrollWheelItem.isSelected() && newwidth >= 10 && newwidth <= 400 && newheight >= 10 && newheight <= 400) {
            //Zoom around the mouse position
            Point2D mouseModelPt = getMapUI().getModelCoordsFromScreenPt(event.getX(), event.getY());
            // The pointer's model distance from the view's top-left corner is scaled by the old
            // total map size over the new one. The scrollbars are then set to the pointer's model
            // point minus that distance. Example: a distance of 1000 with a width ratio of 100/110
            // becomes about 909.
            Point2D oldupperLeftModelPt = getMapUI().getModelCoordsFromScreenPt(0, 0);

            double oldscreenmapwidth = getMapUI().computeTotalMapWidthPixelsCurrentTileSize();
            double oldscreenmapheight = getMapUI().computeTotalMapHeightPixelsCurrentTileSize();

            double oldmodeldistancefromleft = mouseModelPt.getX() - oldupperLeftModelPt.getX();
            double oldmodeldistancefromtop = mouseModelPt.getY() - oldupperLeftModelPt.getY();

            // The new tile size is applied before the new map size is measured.
            mapData.setTileWidthHeight(newwidth, newheight, false);

            double newscreenmapwidth = getMapUI().computeTotalMapWidthPixelsCurrentTileSize();
            double newscreenmapheight = getMapUI().computeTotalMapHeightPixelsCurrentTileSize();
            double newmodeldistancefromleft = oldmodeldistancefromleft * oldscreenmapwidth / newscreenmapwidth;
            double newmodeldistancefromtop = oldmodeldistancefromtop * oldscreenmapheight / newscreenmapheight;

            // The tile spin boxes are updated to match when they exist, and the map size is
            // recalculated either way.
            if (viewLevelBox.tileHeightSpinner != null) {
                viewLevelBox.tileHeightSpinner.getValueFactory().setValue(newheight);
                getMapUI().recaclulateMapSize();
            } else {
                getMapUI().recaclulateMapSize();
            }

            if (viewLevelBox.tileWidthSpinner != null) {
                viewLevelBox.tileWidthSpinner.getValueFactory().setValue(newwidth);
                getMapUI().recaclulateMapSize();
            } else {
                getMapUI().recaclulateMapSize();
            }

            getMapUI().hScrollBar.setValue(mouseModelPt.getX() - newmodeldistancefromleft);
            getMapUI().vScrollBar.setValue(mouseModelPt.getY() - newmodeldistancefromtop);
        }

        // With the zoom option off, the wheel pans instead: the pixel deltas, converted to model
        // units (times 300 over tile size), are subtracted from the scrollbars.
        if (!worldographerMenuBar.scrollWheelItem.isSelected()) {
            getMapUI().hScrollBar.setValue(getMapUI().hScrollBar.getValue() - event.getDeltaX() * 300 / mapData.getTileWidth());
            getMapUI().vScrollBar.setValue(getMapUI().vScrollBar.getValue() - event.getDeltaY() * 300 / mapData.getTileHeight());
        }
    }

    /**
     * Scrolls the view when a drag leaves the canvas. The overshoot in pixels beyond the edge is
     * added to the matching scrollbar value, and adjustView records the time. All four edges are
     * checked independently, so a pointer past a corner scrolls both axes. Returns true when any
     * scroll happened, which ends the drag handling for that event.
     */
    private boolean adjustView(MouseEvent t) {
        boolean adjusted = false;

        if (t.getX() > getMapUI().canvas.getWidth() && adjustView < System.currentTimeMillis() + 500) {
            getMapUI().hScrollBar.setValue(getMapUI().hScrollBar.getValue() + (t.getX() - getMapUI().canvas.getWidth()));
            adjustView = System.currentTimeMillis();
            getMapUI().draw();
            adjusted = true;
        }
        if (t.getX() < 0 && adjustView < System.currentTimeMillis() + 500) {
            getMapUI().hScrollBar.setValue(getMapUI().hScrollBar.getValue() + t.getX());
            adjustView = System.currentTimeMillis();
            getMapUI().draw();
            adjusted = true;
        }
        if (t.getY() > getMapUI().canvas.getHeight() && adjustView < System.currentTimeMillis() + 500) {
            getMapUI().vScrollBar.setValue(getMapUI().vScrollBar.getValue() + (t.getY() - getMapUI().canvas.getHeight()));
            adjustView = System.currentTimeMillis();
            getMapUI().draw();
            adjusted = true;
        }
        if (t.getY() < 0 && adjustView < System.currentTimeMillis() + 500) {
            getMapUI().vScrollBar.setValue(getMapUI().vScrollBar.getValue() + t.getY());
            adjustView = System.currentTimeMillis();
            getMapUI().draw();
            adjusted = true;
        }

        return adjusted;
    }

    /**
     * Drives the resize and rotate handles of each selected feature. The first event near a handle
     * grabs it: the rotation handle within 5 pixels, a corner within 3. On later events, with the
     * handle held, the feature rotates toward the pointer, or its scale is set from the pointer's
     * distance to the center. Returns true when a handle was grabbed or an adjustment was applied.
     */
    private boolean resizeRotateFeature(MouseEvent t) {
        boolean didaction = false;

        for (MapObject mo : getMapUI().getCurrentObjects()) {
            if (mo instanceof Feature f) {
                double x = t.getX();
                double y = t.getY();

                // On-screen size: a negative scale means the type's icon size times the tile
                // width; otherwise the scale is a percentage of the tile. Example: scale 50 with
                // tile width 100 gives 50 pixels. A negative height scale falls back to the width
                // scale.
                double w = f.getScale() < 0 ? f.getType().getIconSize() * getMapUI().getMapData().getTileWidth() :
                        ((f.getScale() / 100) * getMapUI().getMapData().getTileWidth());
                double h = f.getScaleHt() < 0 ? ((f.getScale() / 100) * getMapUI().getMapData().getTileHeight()) :
                        ((f.getScaleHt() / 100) * getMapUI().getMapData().getTileHeight());

                double diffx;
                double diffy;

                Point2D fcenteronscreen =
                        getMapUI().getScreenCoordsFromModelCoords(f.getLocation(getMapUI().getViewLevel()).getX(), f.getLocation(getMapUI().getViewLevel()).getY());

                // Double.MIN_VALUE is the smallest positive double and serves as a not-measured
                // marker. Only a real distance above it triggers scaling below.
                diffx = Double.MIN_VALUE;
                diffy = Double.MIN_VALUE;

                //rotation handle position on screen
                double rotatediffx = fcenteronscreen.getX() + Math.cos(Math.toRadians(f.getRotate())) * w / 2;
                // The rotation handle sits half the width from the center along the feature's
                // rotated x axis, which is the middle of its right edge.
                double rotatediffy = fcenteronscreen.getY() + Math.sin(Math.toRadians(f.getRotate())) * w / 2;

                // The four corners of the unrotated box around the center, rotated by the
                // feature's angle, are the scale handles.
                Rotate rotate = new Rotate();
                rotate.setAngle(f.getRotate());
                rotate.setPivotX(fcenteronscreen.getX());
                rotate.setPivotY(fcenteronscreen.getY());

                Point2D pt1 = rotate.transform(fcenteronscreen.getX() - w / 2, fcenteronscreen.getY() - h / 2);
                Point2D pt2 = rotate.transform(fcenteronscreen.getX() + w / 2, fcenteronscreen.getY() + h / 2);
                Point2D pt3 = rotate.transform(fcenteronscreen.getX() + w / 2, fcenteronscreen.getY() - h / 2);
                Point2D pt4 = rotate.transform(fcenteronscreen.getX() - w / 2, fcenteronscreen.getY() + h / 2);

                if (getMapUI().selectedRotate == null) { //Handle click for rotating features
                    if (Math.abs(rotatediffx - x) < 5 && Math.abs(rotatediffy - y) < 5) {
                        // -1 marks the starting angle as not yet recorded, so only the first grab
                        // of a gesture stores it. handleMouseReleased resets it to -1.
                        if (getMapUI().initialRotate == -1) {
                            getMapUI().initialRotate = f.getRotate();
                        }

                        getMapUI().selectedRotate = f.getLocation(getMapUI().viewLevel);
                    } else if (getMapUI().selectedScalePt != null) {
                        Rotate rotate2 = new Rotate();
                        rotate2.setAngle(-f.getRotate());
                        rotate2.setPivotX(fcenteronscreen.getX());
                        rotate2.setPivotY(fcenteronscreen.getY());

                        Point2D rotatedscaleptonscreen = rotate2.transform(t.getX(), t.getY());

                        diffx = Math.abs(rotatedscaleptonscreen.getX() - fcenteronscreen.getX());
                        diffy = Math.abs(rotatedscaleptonscreen.getY() - fcenteronscreen.getY());
                    } else if (Math.abs(x - pt1.getX()) < 3 && Math.abs(y - pt1.getY()) < 3) {
                        getMapUI().initialScaleH = f.getScale();
                        if (getMapUI().initialScaleH == -1) {
                            getMapUI().initialRotate = f.getScaleHt();
                        }

                        getMapUI().selectedScalePt = pt1;
                        didaction = true;
                    } else if (Math.abs(x - pt2.getX()) < 3 && Math.abs(y - pt2.getY()) < 3) {
                        getMapUI().initialScaleH = f.getScale();
                        if (getMapUI().initialScaleH == -1) {
                            getMapUI().initialRotate = f.getScaleHt();
                        }

                        getMapUI().selectedScalePt = pt2;
                        didaction = true;
                    } else if (Math.abs(x - pt3.getX()) < 3 && Math.abs(y - pt3.getY()) < 3) {
                        getMapUI().initialScaleH = f.getScale();
                        if (getMapUI().initialScaleH == -1) {
                            getMapUI().initialRotate = f.getScaleHt();
                        }

                        getMapUI().selectedScalePt = pt3;
                        didaction = true;
                    } else if (Math.abs(x - pt4.getX()) < 3 && Math.abs(y - pt4.getY()) < 3) {
                        getMapUI().initialScaleH = f.getScale();
                        if (getMapUI().initialScaleH == -1) {
                            getMapUI().initialRotate = f.getScaleHt();
                        }

                        getMapUI().selectedScalePt = pt4;
                        didaction = true;
                    }
                }


                // For rotation, the angle is built from the pointer offset quadrant by quadrant,
                // giving 0 to 360 with y pointing down. Example: an offset of (-10, -10) gives 45
                // + 180 = 225, (10, -10) gives 45 + 270 = 315, and (-10, 10) gives 45 + 90 = 135.
                if (getMapUI().selectedRotate != null) {
                    diffx = x - fcenteronscreen.getX();
                    diffy = y - fcenteronscreen.getY();

                    double newValue = Math.toDegrees(Math.atan(Math.abs(diffy) / Math.abs(diffx)));
                    double newValue2 = Math.toDegrees(Math.atan(Math.abs(diffx) / Math.abs(diffy)));

                    if (diffy < 0 && diffx < 0) { // top left
                        newValue = newValue + 180;
                    } else if (diffy < 0) { // top right
                        newValue = newValue2 + 270;
                    } else if (diffx < 0) { // bottom left
                        newValue = newValue2 + 90;
                    }

                    f.setRotate(newValue);

                    featuresToolbox.featuresRotateSpinner.getValueFactory().setValue(newValue);
                    getMapUI().draw();

                    didaction = true;
                } else if (diffx > Double.MIN_VALUE) {
                    // The scale is the full extent as a percentage of the tile: the half-width
                    // times two, over the tile width, times 100. Example: 40 pixels at tile width
                    // 100 gives 80. A feature without its own height scale gets the larger of the
                    // two values, which keeps its shape.
                    double scalex = diffx * 2 / getMapUI().getMapData().getTileWidth() * 100;
                    double scaley = diffy * 2 / getMapUI().getMapData().getTileHeight() * 100;

                    if (f.getScaleHt() < 0) {
                        f.setScale(Math.max(scalex, scaley));
                    } else {
                        f.setScale(scalex);
                        f.setScaleHt(scaley);
                    }

                    // The spin boxes are updated only for positive values.
                    if (f.getScale() > 0) {
                        featuresToolbox.featuresScaleSpinner.getValueFactory().setValue(f.getScale());
                    }

                    if (f.getScaleHt() > 0) {
                        featuresToolbox.featuresScaleHtSpinner.getValueFactory().setValue(f.getScaleHt());
                    }

                    getMapUI().draw();
                    didaction = true;
                }
            }
        }

        return didaction;
    }

    /**
     * Handles the curve and rotation handles of selected labels. The label's bounding points come
     * in the order NW, NE, SE, SW, then the rotation handle. A handle is selected when the pointer
     * is within 5 pixels of it, measured after rotating both back by the label's angle. A held
     * corner handle then moves the label's location, first control point, second control point or
     * end point to the pointer. A held rotation handle turns the label toward the pointer.
     */
    private boolean resizeRotateMapLabel(MouseEvent t) {
        MapData mapData = getMapUI().getMapData();
        boolean didaction = false;
        // Same scroll offsets as in handleMouseMoved, passed to the bounding-box computation.
        double offseth = (getMapUI().hScrollBar.getValue() / getMapUI().hScrollBar.getMax()) *
                (getMapUI().computeTotalMapWidthPixelsCurrentTileSize() - getMapUI().canvas.getWidth());
        double offsetv = (getMapUI().vScrollBar.getValue() / getMapUI().vScrollBar.getMax()) *
                (getMapUI().computeTotalMapHeightPixelsCurrentTileSize() - getMapUI().canvas.getHeight());

        for (MapObject mo : getMapUI().getCurrentObjects()) {
            // Only labels are handled here; other objects in a mixed selection are skipped.
            if (!(mo instanceof MapLabel ml)) {
                continue;
            }

            Point2D labellocation = ml.getLocation(getMapUI().viewLevel);
            Point2D screenlabellocation = getMapUI().getScreenCoordsFromModelCoords(labellocation.getX(), labellocation.getY());

            // Double.MIN_VALUE again marks a distance as not measured; only the held-handle branch
            // sets one.
            double rdiffy = Double.MIN_VALUE;

            List<Point2D> labelscreenboundingpoints = ml.getRotatedBoundingBoxPoints(mapData, mapData.getTileWidth(),
                    mapData.getTileHeight(), mapData.getView().getContinentFactor(), mapData.getView().getKingdomFactor(),
                    mapData.getView().getProvinceFactor(), offseth, offsetv, getMapUI().getViewLevel(), false);

            if (getMapUI().selectedRotate == null) {
                if (getMapUI().selectedScaleNW == null && getMapUI().selectedScaleSW == null &&
                        getMapUI().selectedScaleNE == null && getMapUI().selectedScaleSE == null) { //Check for clicks on the label handles
                    // mlcount is the index of the bounding point being tested, and it decides the
                    // handle: 0 is NW, 1 is NE, 2 is SE, 3 is SW and 4 is rotation.
                    int mlcount = 0;

                    if (!didaction) {
                        for (Point2D pt : labelscreenboundingpoints) {
                            Rotate r = new Rotate(-ml.getRotate(), screenlabellocation.getX(), screenlabellocation.getY());

                            Point2D derotatedshapeptonscreen = r.transform(pt);
                            Point2D derotatedt = r.transform(new Point2D(t.getX(), t.getY()));

                            double diffx = Math.abs(derotatedshapeptonscreen.getX() - derotatedt.getX());
                            double diffy = Math.abs(derotatedshapeptonscreen.getY() - derotatedt.getY());
                            if (diffx < 5 && diffy < 5) {
                                if (mlcount == 0) {
                                    getMapUI().selectedScaleNW = pt;
                                }
                                if (mlcount == 1) {
                                    getMapUI().selectedScaleNE = pt;
                                }
                                if (mlcount == 2) {
                                    getMapUI().selectedScaleSE = pt;
                                }
                                if (mlcount == 3) {
                                    getMapUI().selectedScaleSW = pt;
                                }
                                // The undo before-state is captured once per grab for every
                                // selected feature and label, and only while resizeOrigs is empty.
                                if (mlcount < 4 && resizeOrigs.isEmpty()) {
                                    for (MapObject cur : getMapUI().getCurrentObjects()) {
                                        if (cur instanceof Feature cf) {
                                            resizeOrigs.put(cur, cf.clone());
                                        } else if (cur instanceof MapLabel cl) {
                                            resizeOrigs.put(cur, cl.clone());
                                        }
                                    }
                                }

                                if (mlcount == 4) {
                                    // Grabbing the rotation handle sets selectedRotate, so the
                                    // rotation branch below already runs in this same call.
                                    getMapUI().selectedRotate = pt;

                                    if (getMapUI().initialRotate == -1) {
                                        getMapUI().initialRotate = ml.getRotate();
                                    }
                                }

                                didaction = true;
                            }

                            mlcount++;
                        }
                    }
                } else {
                    // With a handle held, rdiffy is the pointer's vertical distance from the
                    // label's anchor in the label's unrotated frame. A distance of zero skips the
                    // edit for this event.
                    Point2D ptonscreen = getMapUI().getScreenCoordsFromModelCoords(labellocation.getX(), labellocation.getY());

                    Rotate r = new Rotate(-ml.getRotate(), screenlabellocation.getX(), screenlabellocation.getY());
                    Point2D derotatedshapeptonscreen = r.transform(ptonscreen);
                    Point2D derotatedt = r.transform(new Point2D(t.getX(), t.getY()));

                    rdiffy = Math.abs(derotatedshapeptonscreen.getY() - derotatedt.getY());
                }
            }


            if (getMapUI().selectedRotate != null) {   //Rotate
                // If the starting angle is not yet recorded, it is taken from the first selected
                // label.
                if (getMapUI().initialRotate == -1) {
                    for (MapObject currentObject : getMapUI().getCurrentObjects()) {
                        if (currentObject instanceof MapLabel) {
                            getMapUI().initialRotate = ((MapLabel) currentObject).getRotate();
                            break;
                        }
                    }
                }

                // The angle is found by quadrant, as for features, measured from the label's
                // screen location. It is applied to the first selected label only.
                double diffx = t.getX() - screenlabellocation.getX();
                double diffy = t.getY() - screenlabellocation.getY();

                double newValue = Math.toDegrees(Math.atan(Math.abs(diffy) / Math.abs(diffx)));
                double newValue2 = Math.toDegrees(Math.atan(Math.abs(diffx) / Math.abs(diffy)));

                if (diffy < 0 && diffx < 0) { // top left
                    newValue = newValue + 180;
                } else if (diffy < 0) { // top right
                    newValue = newValue2 + 270;
                } else if (diffx < 0) { // bottom left
                    newValue = newValue2 + 90;
                }

                for (MapObject currentObject : getMapUI().getCurrentObjects()) {
                    if (currentObject instanceof MapLabel) {
                        ((MapLabel) currentObject).setRotate(newValue);
                        break;
                    }
                }

                labelsToolbox.labelRotateSpinner.getValueFactory().setValue(newValue);
                getMapUI().draw();

                didaction = true;
            } else if (rdiffy > Double.MIN_VALUE) {
                for (MapObject currentObject : getMapUI().getCurrentObjects()) {
                    if (currentObject instanceof MapLabel selected) {

                        // Every selected label gets the same handle edit, setting a point to the
                        // pointer's model point: NW sets the location, NE the first control point,
                        // SE the second control point and SW the end point.
                        if (getMapUI().selectedScaleNW != null) {
                            Point2D modelPt = getMapUI().getModelCoordsFromScreenPt(t.getX(), t.getY());
                            selected.getLocationAndScaleByViewLevel().get(mapUI.getViewLevel()).setLocation(modelPt);
                        } else if (getMapUI().selectedScaleNE != null) {
                            Point2D modelPt = getMapUI().getModelCoordsFromScreenPt(t.getX(), t.getY());
                            selected.getLocationAndScaleByViewLevel().get(mapUI.getViewLevel()).setControlPoint1(modelPt);
                        } else if (getMapUI().selectedScaleSE != null) {
                            Point2D modelPt = getMapUI().getModelCoordsFromScreenPt(t.getX(), t.getY());
                            selected.getLocationAndScaleByViewLevel().get(mapUI.getViewLevel()).setControlPoint2(modelPt);
                        } else if (getMapUI().selectedScaleSW != null) {
                            Point2D modelPt = getMapUI().getModelCoordsFromScreenPt(t.getX(), t.getY());
                            selected.getLocationAndScaleByViewLevel().get(mapUI.getViewLevel()).setEndPoint(modelPt);
                        }
                    }
                }

                getMapUI().draw();

                // The event is consumed after a handle edit.
                t.consume();

                didaction = true;
            }
        }

        return didaction;
    }

    /**
     * Ends the current gesture and records undo steps. A held label handle pushes a resize undo
     * for the selection and clears only that handle. Otherwise a held rotation is committed
     * through the controller. A feature or note drag pushes location undos, a vertex drag pushes a
     * shape-modify undo, and a shape move pushes one location undo per shape.
     */
    public void handleMouseReleased(MouseEvent t) {
        getMapUI().creatingDragSelectArea = false;
        arcDragCenter = null;

        // The undo is pushed before the handle is cleared. The first non-null handle is then
        // cleared and the method returns, leaving rotation and drag state untouched for that
        // release.
        if (getMapUI().selectedScaleNW != null || getMapUI().selectedScaleNE != null || getMapUI().selectedScaleSE != null || getMapUI().selectedScaleSW != null) {
            addResizeUndoAction();
        }

        if (getMapUI().selectedScaleNW != null) {
            getMapUI().selectedScaleNW = null;
            return;
        }
        if (getMapUI().selectedScaleNE != null) {
            getMapUI().selectedScaleNE = null;
            return;
        }
        if (getMapUI().selectedScaleSW != null) {
            getMapUI().selectedScaleSW = null;
            return;
        }
        if (getMapUI().selectedScaleSE != null) {
            getMapUI().selectedScaleSE = null;
            return;
        }

        // The feature corner handle is released on every release that gets this far.
        getMapUI().selectedScalePt = null;

        // The rotation is committed with the current undo setting. Labels also pass the angle
        // recorded at the grab so undo can restore it. The -1 reset marks the next grab's angle as
        // not yet recorded.
        if (getMapUI().selectedRotate != null) {
            for (MapObject mo : getMapUI().getCurrentObjects()) {
                if (mo instanceof Feature) {
                    getMapUI().getController().updateFeatureRotate(undoEnabled, (Feature) mo, ((Feature) mo).getRotate());
                }
                if (mo instanceof MapLabel) {
                    getMapUI().getController().updateLabelRotate(undoEnabled, (MapLabel) mo, ((MapLabel) mo).getRotate(), getMapUI().initialRotate);
                }
            }

            getMapUI().selectedRotate = null;
            getMapUI().initialRotate = -1;
            getMapUI().draw();
            return;
        }

        if (getMapUI().draggingObject != null) {
            double x = t.getX();
            double y = t.getY();

            getMapUI().getModelCoordsFromScreenPt(t.getX(), t.getY());

            if (getMapUI().draggingObject instanceof Feature) {
                ((Feature) getMapUI().draggingObject).getLocation(getMapUI().getViewLevel());
                // The undo records the feature's current location as the new value and dragStart
                // as the old value. Companions use their stored start locations.
                getMapUI().getController().getUndoRedoHandler().push(
                        new UndoAction(UndoAction.Action.MODIFY_LOCATION, UndoAction.Thing.FEATURE,
                                getMapUI().draggingObject, ((Feature) getMapUI().draggingObject).getLocation(getMapUI().viewLevel),
                                getMapUI().dragStart, getMapUI().viewLevel, null, null));

                getMapUI().draggingObject = null;

                for (MapObject smo : getMapUI().alsoDragging.keySet()) {
                    if (smo instanceof Feature f) {
                        getMapUI().getController().getUndoRedoHandler().push(
                                new UndoAction(UndoAction.Action.MODIFY_LOCATION, UndoAction.Thing.FEATURE,
                                        smo, f.getLocation(getMapUI().viewLevel),
                                        getMapUI().alsoDragging.get(smo), getMapUI().viewLevel, null, null));
                    }
                    if (smo instanceof Note n) {
                        getMapUI().getController().getUndoRedoHandler().push(
                                new UndoAction(UndoAction.Action.MODIFY_LOCATION, UndoAction.Thing.NOTE,
                                        smo, n.getLocation(getMapUI().viewLevel),
                                        getMapUI().alsoDragging.get(smo), getMapUI().viewLevel, null, null));
                    }
                }
            } else if (getMapUI().draggingObject instanceof MapLabel) {
                // A label drag only clears its drag state.
                getMapUI().draggingObject = null;
                getMapUI().dragStartLabelLocation = null;
            } else if (getMapUI().draggingObject instanceof Point2D) {
                // The shape's current state is cloned as the new value, and the clone taken at the
                // grab is the old value.
                MapShape mapShape = getMapUI().draggingObjectParent.clone();
                getMapUI().getController().getUndoRedoHandler().push(
                        new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE,
                                getMapUI().draggingObjectParent, mapShape, getMapUI().draggingObjectParentOrig, getMapUI().viewLevel, null, null));

                getMapUI().draggingObject = null;
                getMapUI().draggingObjectParent = null;
                getMapUI().draggingObjectParentOrig = null;
            } else if (getMapUI().dragShapeOrigsToCopies.size() > 0) {
                // Each moved shape gets one undo that records the move by its start and release
                // model points.
                Point2D releasecoords = getMapUI().getModelCoordsFromScreenPt(x, y);

                for (MapShape ms : getMapUI().dragShapeOrigsToCopies.keySet()) {
                    getMapUI().getController().getUndoRedoHandler().push(
                            new UndoAction(UndoAction.Action.MODIFY_LOCATION, UndoAction.Thing.MAP_SHAPE,
                                    ms , getMapUI().dragStart, releasecoords, getMapUI().viewLevel, null, null));
                }

                getMapUI().draggingObject = null;
                getMapUI().draggingObjectParent = null;
                getMapUI().dragShapeOrigsToCopies.clear();
            }

            // The companions are cleared, so the next drag starts with an empty set.
            getMapUI().alsoDragging.clear();
            getMapUI().draw();
        }

        if (getMapUI().dragStart != null) {
            getMapUI().dragStart = null;
        }
        // draggingObject is always null after a release that gets this far.
        getMapUI().draggingObject = null;
    }

    /**
     * Pushes one modify undo per selected feature and label, pairing a clone of its current state
     * with the snapshot taken at the grab. When no snapshot exists, the fallback is a clone of the
     * current state, so the before and after states are equal. The snapshot map is emptied
     * afterwards.
     */
    private void addResizeUndoAction() {
        for (MapObject mo : getMapUI().getCurrentObjects()) {
            if (mo instanceof Feature f) {
                Feature old = (Feature) resizeOrigs.getOrDefault(f, f.clone());
                getMapUI().getController().getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE,
                        f, f.clone(), old, null, null, null));
            }

            if (mo instanceof MapLabel ml) {
                MapLabel old = (MapLabel) resizeOrigs.getOrDefault(ml, ml.clone());
                getMapUI().getController().getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                        ml, ml.clone(), old, null, null, null));
            }
        }
        resizeOrigs.clear();
    }

    /**
     * Returns the note near a model point at the current level, or a new note at that point. A
     * note matches when it is within 50 model units on both axes and flagged for the current
     * level; the last match in list order wins. A new note is only constructed here, not added to
     * the map's note list.
     */
    private Note findOrCreateNoteByLocation(Point2D coords) {
        Note n = null;

        for (Note existingNote : getMapUI().getMapData().getNotes()) {
            Point2D pt = existingNote.getLocation(getMapUI().getViewLevel());
            if (pt == null || Math.abs(coords.getX() - pt.getX()) >= 50 ||
                    Math.abs(coords.getY() - pt.getY()) >= 50) {
                continue;
            }
            if ((mapUI.viewLevel == ViewLevel.WORLD && !existingNote.isWorld()) ||
                    (mapUI.viewLevel == ViewLevel.CONTINENT && !existingNote.isContinent()) ||
                    (mapUI.viewLevel == ViewLevel.KINGDOM && !existingNote.isKingdom()) ||
                    (mapUI.viewLevel == ViewLevel.PROVINCE && !existingNote.isProvince())) {
                continue;
            }

            n = existingNote;
        }

        if (n == null) {
            n = new Note(getMapUI().getViewLevel(), coords.getX(), coords.getY());
        }

        return n;
    }

    /**
     * The dialog is owned by the main window. showAndWait blocks until it closes, then the map
     * redraws to show any edits.
     */
    public void popNoteDialog(Note note) {
        Dialog<Boolean> dialog = new NoteDialog(note, this);
        dialog.initOwner(primaryStage);
        dialog.showAndWait();
        getMapUI().draw();
    }

    /**
     * Walks the information tree depth first and appends every Nation, including nested ones, to
     * nations in pre-order. The output list is not cleared, so results are added after whatever it
     * already holds.
     */
    public void getNations(List<Information> input, List<Information> nations) {
        for (Information information : input) {
            if (information instanceof Nation) {
                nations.add(information);
            }
            if (information.children != null) {
                getNations(information.children, nations);
            }
        }
    }

    /**
     * Clears the tooltip and the placement preview when the pointer leaves the map, redrawing once
     * and only if either one was showing.
     */
    public void handleMouseExited(MouseEvent t) {
        //clear moving tooltip
        if(getMapUI() != null){
            boolean trigger = false;
            if(getMapUI().getToolTipText() != null) {
                getMapUI().setToolTipText(null);
                trigger = true;
            }
            if(getMapUI().getPlacingObject() != null){
                getMapUI().setPlacingObject(null);
                trigger = true;
            }
            if(trigger){
                getMapUI().draw();
            }
        }
    }

    /**
     * Middle clicks are ignored because middle drags pan, and an open context menu is hidden
     * first. A click that ends a drag is skipped. If any color selector is on, the click samples a
     * screen pixel instead. Otherwise select-area mode adds a polygon corner per click, right
     * clicks change level or open the menu, and the remaining tools run one after another. The
     * tools are not exclusive, so several can act on one click.
     */
    public void handleMouseClicked(MouseEvent t) {
        if (t.getButton() == MouseButton.MIDDLE) {
            return;
        } else if (contextMenu != null) {
            contextMenu.hide();
        }

        //Skip mouse clicked from drag
        if (WAS_DRAGGING) {
            WAS_DRAGGING = false;
            return;
        }

        boolean colorPickersSelected = false;

        for(ColorPickerWithSelector cps : colorPickerWithSelectorList){
            if(cps.getSelectorButton().isSelected()){
                colorPickersSelected = true;
            }
        }

        if (!colorPickersSelected && !shapesToolbox.shapesFillCPWSelector.getSelectorButton().isSelected() &&
                !shapesToolbox.shapesStrokeCPWSelector.getSelectorButton().isSelected() &&
                !terrainToolbox.backgroundCPWSelector.getSelectorButton().isSelected() &&
                !labelsToolbox.labelColorPickerWSelector.getSelectorButton().isSelected() &&
                !labelsToolbox.labelOutlineColorPickerWSelector.getSelectorButton().isSelected() &&
                !labelsToolbox.labelBackgroundColorPickerWSelector.getSelectorButton().isSelected() &&
                !featuresToolbox.featuresRingColorPickerWSelector.getSelectorButton().isSelected() &&
                !featuresToolbox.featuresOverrideColorPickerWSelector.getSelectorButton().isSelected() &&
                !featuresToolbox.labelColorPickerWSelector.getSelectorButton().isSelected() &&
                !featuresToolbox.labelOutlineColorPickerWSelector.getSelectorButton().isSelected() &&
                !featuresToolbox.labelBackgroundColorPickerWSelector.getSelectorButton().isSelected()
        ) {
            if (worldographerMenuBar.selectItem.isSelected()) {
                getMapUI().selectPts.add(getMapUI().getModelCoordsFromScreenPt(t.getX(), t.getY()));
                getMapUI().draw();

                if (getMapUI().selectPts.size() > 1) {
                    addStatus("Selecting Area");
                }

                displaySelectedAreaSize();
                return;
            } else if (t.getButton() == MouseButton.SECONDARY) {
                // Right clicks within 500 ms of the last accepted one are dropped.
                if (rightClickTime > System.currentTimeMillis() - 500) {
                    return;
                }

                rightClickModelPt = getMapUI().getModelCoordsFromScreenPt(t.getX(), t.getY());
                rightClickTime = System.currentTimeMillis();

                // Ctrl plus right click steps in one level (world to continent, continent to
                // kingdom) when the target level has terrain, and shift steps out the other way.
                // Changing the combo selection performs the switch.
                if (t.isControlDown()) {
                    if (getMapUI().getViewLevel() == ViewLevel.WORLD && getMapUI().getMapData().getTerrain(ViewLevel.CONTINENT) != null) {
                        viewLevelBox.viewLevelCombo.getSelectionModel().select(ViewLevel.CONTINENT);
                    } else if (getMapUI().getViewLevel() == ViewLevel.CONTINENT && getMapUI().getMapData().getTerrain(ViewLevel.KINGDOM) != null) {
                        viewLevelBox.viewLevelCombo.getSelectionModel().select(ViewLevel.KINGDOM);
                    }
                } else if (t.isShiftDown()) {

                    if (getMapUI().getViewLevel() == ViewLevel.KINGDOM && getMapUI().getMapData().getTerrain(ViewLevel.CONTINENT) != null) {
                        viewLevelBox.viewLevelCombo.getSelectionModel().select(ViewLevel.CONTINENT);
                    } else if (getMapUI().getViewLevel() == ViewLevel.CONTINENT && getMapUI().getMapData().getTerrain(ViewLevel.WORLD) != null) {
                        viewLevelBox.viewLevelCombo.getSelectionModel().select(ViewLevel.WORLD);
                    }
                } else if (!t.isAltDown()) { //alt click is pan (handled elsewhere)
                    // A plain right click builds a new context menu each time and shows it at the
                    // pointer's screen position.
                    contextMenu = RightClickMenu.createRightClickMenu(t, getMapUI(), this);

                    contextMenu.show(getMapUI().canvas, t.getScreenX(), t.getScreenY());
                }
                return;
            }

            if (viewOptions.noteButton.isSelected()) {
                // Clicking with the note tool edits a nearby note, or a new one if none is near.
                Note n = findOrCreateNoteByLocation(getMapUI().getModelCoordsFromScreenPt(t.getX(), t.getY()));
                popNoteDialog(n);
            }

            if (terrainToolbox.terrainSelectButton.isSelected()) {
                selectTerrain(t);
            }

            if (terrainToolbox.terrainCoastlineButton.isSelected()) {
                generateCoastlineForTile(t);
            }

            if (featuresToolbox.featuresSelectButton.isSelected()) {
                selectFeature(t);
                selectNote(t);  //also select a note near the click
            }

            if (labelsToolbox.labelSelectButton.isSelected()) {
                selectMapLabel(t);
            }

            // Shift-click with the delete-point tool removes any vertex of a selected shape that
            // is under the pointer.
            if (t.isShiftDown() && getMapUI().getCurrentObjects().size() > 0 && shapesToolbox.deletePointSelected()) {
                deletePoint(t);
            }

            if (roomToolbox.newRoomButton.isSelected()) {
                // Uses the same quarter-tile centering as the room preview in handleMouseMoved.
                int i = (int) ((t.getX() / mapUI.getMapData().getTileWidth() * 4)
                        + ((mapUI.hScrollBar.getValue() / 300.0) * 4));
                int j = (int) ((t.getY() / mapUI.getMapData().getTileHeight() * 4) +
                        ((mapUI.vScrollBar.getValue() / 300.0) * 4));

                Point2D coords = new Point2D(i / 4.0, j / 4.0);

                double topleftx = coords.getX() - ((double) roomToolbox.tilesWideSpinner.getValue() / 2);
                double toplefty = coords.getY() - ((double) roomToolbox.tilesHighSpinner.getValue() / 2);

                // Existing features are turned into rectangles that are passed to the room
                // generator. Each box is 3 times the feature's scales, centered on its location,
                // with width and height swapped unless the rotation is exactly 0 or 180. Doors use
                // their width scale for the height as well. Example: width 20, height 10 and
                // rotation 90 give a box 30 wide and 60 high, starting 15 left of and 30 above the
                // location.
                Set<Rectangle> featureBoundingBoxes = new HashSet<>();

                for (Feature existingFeature : mapUI.getMapData().getFeatures()) {
                    double ht = existingFeature.getScaleHtFallbackType();
                    if (ht <= 0) {
                        ht = existingFeature.getScaleFallbackType();
                    }
                    if (existingFeature.getTypeName().contains("Door")) {
                        ht = existingFeature.getScaleFallbackType();
                    }

                    double rotate = existingFeature.getRotate();
                    double locX = existingFeature.getLocation(mapUI.viewLevel).getX();
                    double locY = existingFeature.getLocation(mapUI.viewLevel).getY();

                    Rectangle rect = new Rectangle(
                            rotate != 0 && rotate != 180 ? locX - ht / 2 * 3 :
                                    locX - existingFeature.getScaleFallbackType() / 2 * 3,
                            rotate != 0 && rotate != 180 ? locY - existingFeature.getScaleFallbackType() / 2 * 3 :
                                    locY - ht / 2 * 3,
                            rotate != 0 && rotate != 180 ? ht * 3 : existingFeature.getScaleFallbackType() * 3,
                            rotate != 0 && rotate != 180 ? existingFeature.getScaleFallbackType() * 3 : ht * 3
                    );
                    featureBoundingBoxes.add(rect);
                }

                // The room type string picks the generator. A type that matches none leaves the
                // list empty, so nothing is added.
                List list = new ArrayList<>();
                if ( roomToolbox.roomTypeCombo.getValue().equals("Empty/Hall")) {
                    list = BattlematDataGenerator.makeRoomWithDoorsAndWindows(new Random(),
                            topleftx,
                            toplefty,
                            topleftx + (double) roomToolbox.tilesWideSpinner.getValue(),
                            toplefty + (double) roomToolbox.tilesHighSpinner.getValue(),
                            roomToolbox.wallTextureStrokeCombo.getValue().toString(),
                            0.15,
                            roomToolbox.floorTextureFillCombo.getValue().toString(),
                            roomToolbox.furnitureStylesCombo.getValue(), roomToolbox.doorsTopSpinner.getValue(), roomToolbox.doorsLeftSpinner.getValue(),
                            roomToolbox.doorsBottomSpinner.getValue(), roomToolbox.doorsRightSpinner.getValue(),
                            roomToolbox.windowsTopSpinner.getValue(), roomToolbox.windowsLeftSpinner.getValue(),
                            roomToolbox.windowsBottomSpinner.getValue(), roomToolbox.windowsRightSpinner.getValue(),
                            roomToolbox.torchesTopSpinner.getValue(), roomToolbox.torchesLeftSpinner.getValue(),
                            roomToolbox.torchesBottomSpinner.getValue(), roomToolbox.torchesRightSpinner.getValue(),
                            mapUI.getMapData().getMapLayer("Above Terrain"), mapUI.getMapData().getMapLayer("Features"), featureBoundingBoxes,
                            roomToolbox.centerDoorsCheckBox.isSelected(), false);
                } else if ( roomToolbox.roomTypeCombo.getValue().equals("Bedroom")) {
                    list = BattlematDataGenerator.makeBedroom(new Random(),
                            topleftx,
                            toplefty,
                            topleftx + (double) roomToolbox.tilesWideSpinner.getValue(),
                            toplefty + (double) roomToolbox.tilesHighSpinner.getValue(),
                            roomToolbox.wallTextureStrokeCombo.getValue().toString(),
                            0.15,
                            roomToolbox.floorTextureFillCombo.getValue().toString(),
                            roomToolbox.furnitureStylesCombo.getValue(),
                            roomToolbox.doorsTopSpinner.getValue(),
                            roomToolbox.doorsLeftSpinner.getValue(),
                            roomToolbox.doorsBottomSpinner.getValue(),
                            roomToolbox.doorsRightSpinner.getValue(),
                            roomToolbox.windowsTopSpinner.getValue(),
                            roomToolbox.windowsLeftSpinner.getValue(),
                            roomToolbox.windowsBottomSpinner.getValue(),
                            roomToolbox.windowsRightSpinner.getValue(),
                            roomToolbox.torchesTopSpinner.getValue(),
                            roomToolbox.torchesLeftSpinner.getValue(),
                            roomToolbox.torchesBottomSpinner.getValue(),
                            roomToolbox.torchesRightSpinner.getValue(),
                            mapUI.getMapData().getMapLayer("Above Terrain"), mapUI.getMapData().getMapLayer("Features"),
                            featureBoundingBoxes, mapUI.viewLevel, roomToolbox.bedWallsCombo.getValue(),
                            roomToolbox.bedTypeCombo.getValue());
                } else if ( roomToolbox.roomTypeCombo.getValue().equals("Study")) {
                    list = BattlematDataGenerator.makeStudy(new Random(),
                            topleftx,
                            toplefty,
                            topleftx + (double) roomToolbox.tilesWideSpinner.getValue(),
                            toplefty + (double) roomToolbox.tilesHighSpinner.getValue(),
                            roomToolbox.wallTextureStrokeCombo.getValue().toString(),
                            0.15,
                            roomToolbox.floorTextureFillCombo.getValue().toString(),
                            roomToolbox.furnitureStylesCombo.getValue(),
                            roomToolbox.doorsTopSpinner.getValue(),
                            roomToolbox.doorsLeftSpinner.getValue(),
                            roomToolbox.doorsBottomSpinner.getValue(),
                            roomToolbox.doorsRightSpinner.getValue(),
                            roomToolbox.windowsTopSpinner.getValue(),
                            roomToolbox.windowsLeftSpinner.getValue(),
                            roomToolbox.windowsBottomSpinner.getValue(),
                            roomToolbox.windowsRightSpinner.getValue(),
                            roomToolbox.torchesTopSpinner.getValue(),
                            roomToolbox.torchesLeftSpinner.getValue(),
                            roomToolbox.torchesBottomSpinner.getValue(),
                            roomToolbox.torchesRightSpinner.getValue(),
                            mapUI.getMapData().getMapLayer("Above Terrain"), mapUI.getMapData().getMapLayer("Features"),
                            featureBoundingBoxes, mapUI.viewLevel, roomToolbox.getSelectedDesks(),
                            roomToolbox.getSelectedChairs(), roomToolbox.getSelectedBookcases(),
                            roomToolbox.wallBookcasesSpinner.getValue());
                } else if ( roomToolbox.roomTypeCombo.getValue().equals("Dining")) {
                    list = BattlematDataGenerator.makeDiningRoom(new Random(),
                            topleftx,
                            toplefty,
                            topleftx + (double) roomToolbox.tilesWideSpinner.getValue(),
                            toplefty + (double) roomToolbox.tilesHighSpinner.getValue(),
                            roomToolbox.wallTextureStrokeCombo.getValue().toString(),
                            0.15,
                            roomToolbox.floorTextureFillCombo.getValue().toString(),
                            roomToolbox.furnitureStylesCombo.getValue(),
                            roomToolbox.doorsTopSpinner.getValue(),
                            roomToolbox.doorsLeftSpinner.getValue(),
                            roomToolbox.doorsBottomSpinner.getValue(),
                            roomToolbox.doorsRightSpinner.getValue(),
                            roomToolbox.windowsTopSpinner.getValue(),
                            roomToolbox.windowsLeftSpinner.getValue(),
                            roomToolbox.windowsBottomSpinner.getValue(),
                            roomToolbox.windowsRightSpinner.getValue(),
                            roomToolbox.torchesTopSpinner.getValue(),
                            roomToolbox.torchesLeftSpinner.getValue(),
                            roomToolbox.torchesBottomSpinner.getValue(),
                            roomToolbox.torchesRightSpinner.getValue(),
                            mapUI.getMapData().getMapLayer("Above Terrain"), mapUI.getMapData().getMapLayer("Features"),
                            featureBoundingBoxes, mapUI.viewLevel, roomToolbox.getSelectedTables(),
                            roomToolbox.getSelectedChairs(), roomToolbox.tablesSpinner.getValue());
                } else if ( roomToolbox.roomTypeCombo.getValue().equals("Barracks")) {
                    list = BattlematDataGenerator.makeBarracks(new Random(),
                            topleftx,
                            toplefty,
                            topleftx + (double) roomToolbox.tilesWideSpinner.getValue(),
                            toplefty + (double) roomToolbox.tilesHighSpinner.getValue(),
                            roomToolbox.wallTextureStrokeCombo.getValue().toString(),
                            0.15,
                            roomToolbox.floorTextureFillCombo.getValue().toString(),
                            roomToolbox.furnitureStylesCombo.getValue(),
                            roomToolbox.doorsTopSpinner.getValue(),
                            roomToolbox.doorsLeftSpinner.getValue(),
                            roomToolbox.doorsBottomSpinner.getValue(),
                            roomToolbox.doorsRightSpinner.getValue(),
                            roomToolbox.windowsTopSpinner.getValue(),
                            roomToolbox.windowsLeftSpinner.getValue(),
                            roomToolbox.windowsBottomSpinner.getValue(),
                            roomToolbox.windowsRightSpinner.getValue(),
                            roomToolbox.torchesTopSpinner.getValue(),
                            roomToolbox.torchesLeftSpinner.getValue(),
                            roomToolbox.torchesBottomSpinner.getValue(),
                            roomToolbox.torchesRightSpinner.getValue(),
                            mapUI.getMapData().getMapLayer("Above Terrain"), mapUI.getMapData().getMapLayer("Features"),
                            featureBoundingBoxes, mapUI.viewLevel, roomToolbox.getSelectedBeds(),
                            roomToolbox.bedsSpinner.getValue());
                } else if ( roomToolbox.roomTypeCombo.getValue().equals("Kitchen")) {
                    list = BattlematDataGenerator.makeKitchen(new Random(),
                            topleftx,
                            toplefty,
                            topleftx + (double) roomToolbox.tilesWideSpinner.getValue(),
                            toplefty + (double) roomToolbox.tilesHighSpinner.getValue(),
                            roomToolbox.wallTextureStrokeCombo.getValue().toString(),
                            0.15,
                            roomToolbox.floorTextureFillCombo.getValue().toString(),
                            roomToolbox.furnitureStylesCombo.getValue(),
                            roomToolbox.doorsTopSpinner.getValue(),
                            roomToolbox.doorsLeftSpinner.getValue(),
                            roomToolbox.doorsBottomSpinner.getValue(),
                            roomToolbox.doorsRightSpinner.getValue(),
                            roomToolbox.windowsTopSpinner.getValue(),
                            roomToolbox.windowsLeftSpinner.getValue(),
                            roomToolbox.windowsBottomSpinner.getValue(),
                            roomToolbox.windowsRightSpinner.getValue(),
                            roomToolbox.torchesTopSpinner.getValue(),
                            roomToolbox.torchesLeftSpinner.getValue(),
                            roomToolbox.torchesBottomSpinner.getValue(),
                            roomToolbox.torchesRightSpinner.getValue(),
                            mapUI.getMapData().getMapLayer("Above Terrain"), mapUI.getMapData().getMapLayer("Features"),
                            featureBoundingBoxes, mapUI.viewLevel, roomToolbox.heatSourcesWallsCombo.getValue(),
                            roomToolbox.heatSourcesCombo.getValue() );
                } else if ( roomToolbox.roomTypeCombo.getValue().equals("Library")) {
                    list = BattlematDataGenerator.makeLibrary(new Random(),
                            topleftx,
                            toplefty,
                            topleftx + (double) roomToolbox.tilesWideSpinner.getValue(),
                            toplefty + (double) roomToolbox.tilesHighSpinner.getValue(),
                            roomToolbox.wallTextureStrokeCombo.getValue().toString(),
                            0.15,
                            roomToolbox.floorTextureFillCombo.getValue().toString(),
                            roomToolbox.furnitureStylesCombo.getValue(),
                            roomToolbox.doorsTopSpinner.getValue(),
                            roomToolbox.doorsLeftSpinner.getValue(),
                            roomToolbox.doorsBottomSpinner.getValue(),
                            roomToolbox.doorsRightSpinner.getValue(),
                            roomToolbox.windowsTopSpinner.getValue(),
                            roomToolbox.windowsLeftSpinner.getValue(),
                            roomToolbox.windowsBottomSpinner.getValue(),
                            roomToolbox.windowsRightSpinner.getValue(),
                            roomToolbox.torchesTopSpinner.getValue(),
                            roomToolbox.torchesLeftSpinner.getValue(),
                            roomToolbox.torchesBottomSpinner.getValue(),
                            roomToolbox.torchesRightSpinner.getValue(),
                            mapUI.getMapData().getMapLayer("Above Terrain"), mapUI.getMapData().getMapLayer("Features"),
                            featureBoundingBoxes, mapUI.viewLevel, roomToolbox.statuesCombo.getValue(),
                            roomToolbox.wallBookcasesSpinner.getValue(),
                            roomToolbox.sofasSpinner.getValue(),
                            roomToolbox.chairsSpinner.getValue());
                }

                // Generated shapes and features are appended straight to the map's lists, and the
                // map then redraws.
                for (Object o : list) {
                    if (o instanceof MapShape) {
                        mapUI.getMapData().getShapes().add((MapShape) o);
                    }
                    if (o instanceof Feature) {
                        mapUI.getMapData().getFeatures().add((Feature) o);
                    }
                }

                mapUI.draw();
            }

            // Selecting a shape ends the click handling.
            boolean selectedshape = selectShape(t);
            if (selectedshape) {
                return;
            }

            if (!t.isShiftDown() && shapesToolbox.addPointsSelected()) {
                // Adding points with shape select on needs a selected shape; with none, the click
                // does nothing.
                if (getMapUI().getCurrentObjects().size() == 0 && ShapesToolbox.shapesSelectButton.isSelected()) {
                    return;
                }

                shapesToolbox.placeShapeOrAddPoints(t);
                return;
            }

            // Finally, the selected toggle's prototype is placed, whether terrain, feature or
            // label.
            Object o = toggleGroup.getSelectedToggle();
            if (o == null) {
                return;
            }
            o = toggleGroup.getSelectedToggle().getUserData();
            if (o == null) {
                return; //nothing to place
            } else if (o instanceof Terrain ter) {
                terrainToolbox.placeTerrain(t, ter);
            } else if (o instanceof Feature f) {
                featuresToolbox.placeFeature(t, f);
            } else if (o instanceof MapLabel ml) {
                labelsToolbox.placeMapLabel(t, ml);
            }

            return;
        }

        // Reached only when a color selector is on. The pixel under the pointer is applied, and
        // the selectors are turned off.
        updateColorPickersAndselectedMapObjects();

        getMapUI().draw();
        // Resets the cursor once sampling is done.
        primaryStage.getScene().setCursor(Cursor.DEFAULT);
    }

    /**
     * Reads the on-screen color under the pointer and applies it. Each selected object first gets
     * the color through the controller, according to which selector is on. Shapes take it only
     * when their current fill or stroke is a plain Color. Features take it for override, ring or
     * label colors, and labels for their three colors. Terrain takes it only when override color
     * is checked. Then the selector's color picker takes the value and its selector button is
     * turned off.
     */
    private void updateColorPickersAndselectedMapObjects() {
        //Get pixel color
        try {
            // Robot reads the actual on-screen pixel color at the pointer, in screen coordinates.
            // The JavaFX robot is used: the AWT one hangs on the JavaFX thread under GTK.
            Robot robot = new Robot();
            // The pixel is read at the robot's pointer position, in screen coordinates.
            javafx.scene.paint.Color jfxColor;
            jfxColor = robot.getPixelColor(robot.getMousePosition());

            for(MapObject mo : getMapUI().getCurrentObjects()){
                if(mo instanceof MapShape ms){
                    if (shapesToolbox.shapesFillCPWSelector.getSelectorButton().isSelected() && ms.getShape().getFill() instanceof Color) {
                        mapUI.getController().updateShapeColorFill(true, null, ms, jfxColor);
                    } else if (shapesToolbox.shapesStrokeCPWSelector.getSelectorButton().isSelected() && ms.getShape().getStroke() instanceof Color) {
                        List<MapObject> msList = new ArrayList<>();
                        msList.add(ms);
                        mapUI.getController().updateShapeColorStroke(true, msList, jfxColor);
                    }
                } else if(mo instanceof Feature f){
                    if (featuresToolbox.featuresOverrideColorPickerWSelector.getSelectorButton().isSelected()) {
                        mapUI.getController().updateFeatureOverrideColor(f, jfxColor);
                    } else if (featuresToolbox.featuresRingColorPickerWSelector.getSelectorButton().isSelected()) {
                        mapUI.getController().updateFeatureRingColor(f, jfxColor);
                    } else if (featuresToolbox.labelColorPickerWSelector.getSelectorButton().isSelected()) {
                        mapUI.getController().updateLabelColor(true, f.getLabel(), jfxColor);
                    } else if (featuresToolbox.labelOutlineColorPickerWSelector.getSelectorButton().isSelected()) {
                        mapUI.getController().updateLabelOutlineColor(true, f.getLabel(), jfxColor);
                    } else if (featuresToolbox.labelBackgroundColorPickerWSelector.getSelectorButton().isSelected()) {
                        mapUI.getController().updateLabelBackgroundColor(true, f.getLabel(), jfxColor);
                    }
                } else if (mo instanceof MapLabel l) {
                    if (labelsToolbox.labelColorPickerWSelector.getSelectorButton().isSelected()) {
                        mapUI.getController().updateLabelColor(true, l, jfxColor);
                    } else if (labelsToolbox.labelOutlineColorPickerWSelector.getSelectorButton().isSelected()) {
                        mapUI.getController().updateLabelOutlineColor(true, l, jfxColor);
                    } else if (labelsToolbox.labelBackgroundColorPickerWSelector.getSelectorButton().isSelected()) {
                        mapUI.getController().updateLabelBackgroundColor(true, l, jfxColor);
                    }
                } else if(mo instanceof Terrain ter){
                    if(terrainToolbox.backgroundCPWSelector.getSelectorButton().isSelected() && terrainToolbox.overrideColorCB.isSelected()){
                        mapUI.getController().updateTerrainBackgroundColor(true, ter, jfxColor);
                    }
                }
            }

            // Every registered picker whose selector is on takes the color and is switched off.
            for(ColorPickerWithSelector cps : colorPickerWithSelectorList){
                if(cps.getSelectorButton().isSelected()) {
                    cps.getColorPicker().setValue(jfxColor);
                    cps.getSelectorButton().setSelected(false);
                }
            }

            // Among the fixed toolbox selectors, only the first one that is on, in this order, is
            // updated and switched off.
            if (shapesToolbox.shapesFillCPWSelector.getSelectorButton().isSelected()) {
                shapesToolbox.shapesFillCPWSelector.getColorPicker().setValue(jfxColor);
                shapesToolbox.shapesFillCPWSelector.getSelectorButton().setSelected(false); //Turn off selector toggle button after selection
            } else if (shapesToolbox.shapesStrokeCPWSelector.getSelectorButton().isSelected()) {
                shapesToolbox.shapesStrokeCPWSelector.getColorPicker().setValue(jfxColor);
                shapesToolbox.shapesStrokeCPWSelector.getSelectorButton().setSelected(false); //Turn off selector toggle button after selection
            } else if (featuresToolbox.featuresOverrideColorPickerWSelector.getSelectorButton().isSelected()) {
                featuresToolbox.featuresOverrideColorPickerWSelector.getColorPicker().setValue(jfxColor);
                featuresToolbox.featuresOverrideColorPickerWSelector.getSelectorButton().setSelected(false); //Turn off selector toggle button after selection
            } else if (featuresToolbox.featuresRingColorPickerWSelector.getSelectorButton().isSelected()) {
                featuresToolbox.featuresRingColorPickerWSelector.getColorPicker().setValue(jfxColor);
                featuresToolbox.featuresRingColorPickerWSelector.getSelectorButton().setSelected(false); //Turn off selector toggle button after selection
            } else if (featuresToolbox.labelColorPickerWSelector.getSelectorButton().isSelected()) {
                featuresToolbox.labelColorPickerWSelector.getColorPicker().setValue(jfxColor);
                featuresToolbox.labelColorPickerWSelector.getSelectorButton().setSelected(false); //Turn off selector toggle button after selection
            } else if (featuresToolbox.labelOutlineColorPickerWSelector.getSelectorButton().isSelected()) {
                featuresToolbox.labelOutlineColorPickerWSelector.getColorPicker().setValue(jfxColor);
                featuresToolbox.labelOutlineColorPickerWSelector.getSelectorButton().setSelected(false); //Turn off selector toggle button after selection
            } else if (featuresToolbox.labelBackgroundColorPickerWSelector.getSelectorButton().isSelected()) {
                featuresToolbox.labelBackgroundColorPickerWSelector.getColorPicker().setValue(jfxColor);
                featuresToolbox.labelBackgroundColorPickerWSelector.getSelectorButton().setSelected(false); //Turn off selector toggle button after selection
            } else if (labelsToolbox.labelColorPickerWSelector.getSelectorButton().isSelected()) {
                labelsToolbox.labelColorPickerWSelector.getColorPicker().setValue(jfxColor);
                labelsToolbox.labelColorPickerWSelector.getSelectorButton().setSelected(false); //Turn off selector toggle button after selection
            } else if (labelsToolbox.labelOutlineColorPickerWSelector.getSelectorButton().isSelected()) {
                labelsToolbox.labelOutlineColorPickerWSelector.getColorPicker().setValue(jfxColor);
                labelsToolbox.labelOutlineColorPickerWSelector.getSelectorButton().setSelected(false); //Turn off selector toggle button after selection
            } else if (labelsToolbox.labelBackgroundColorPickerWSelector.getSelectorButton().isSelected()) {
                labelsToolbox.labelBackgroundColorPickerWSelector.getColorPicker().setValue(jfxColor);
                labelsToolbox.labelBackgroundColorPickerWSelector.getSelectorButton().setSelected(false); //Turn off selector toggle button after selection
            } else if (terrainToolbox.backgroundCPWSelector.getSelectorButton().isSelected() && terrainToolbox.overrideColorCB.isSelected()) {
                terrainToolbox.backgroundCPWSelector.getColorPicker().setValue(jfxColor);
                terrainToolbox.backgroundCPWSelector.getSelectorButton().setSelected(false); //Turn off selector toggle button after selection
            }
        } catch (IllegalStateException e) {
            // A failure while sampling is rethrown as an unchecked exception. The JavaFX robot
            // throws IllegalStateException when used off the application thread.
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds coastline shapes to the tile under the pointer as one undo group. The click's distance
     * from the tile center sets the amount passed to the water coastline generator: (150 -
     * distance) * 3/4. Example: a click 50 units from the center gives 75, and a click at the
     * center gives 112.
     */
    public void generateCoastlineForTile(MouseEvent t) {
        Point2D terrain = getMapUI().getTerrainFromScenePt(t.getX(), t.getY());
        Point2D modelclickcoords = getMapUI().getModelCoordsFromScreenPt(t.getX(), t.getY());
        Pair<Double, Double> terrainmodelcoords = getMapUI().getModelPtFromTerrain((int) terrain.getX(), (int) terrain.getY());
        double diffx = Math.abs(modelclickcoords.getX() - terrainmodelcoords.getKey());
        double diffy = Math.abs(modelclickcoords.getY() - terrainmodelcoords.getValue());

        int distancefromcenter = (int)Math.sqrt(diffx*diffx + diffy*diffy);

        UndoActionGroup uag = new UndoActionGroup();

        // The tile's type name chooses the method. Names containing water use the water coastline
        // on the Above Water layer, and names starting with iso use the isometric one. Other tiles
        // get no shapes.
        String terrainTypeName = mapUI.getMapData().getTerrain(mapUI.getViewLevel())[(int) terrain.getX()][(int) terrain.getY()].getTypeName();

        if (terrainTypeName.toLowerCase().contains("water")) {
            MapLogic.addCoastlineToTile(uag, getMapUI().getMapData(), getMapUI().getMapData().getShapes(),
                    (int)terrain.getX(), (int)terrain.getY(), (150-distancefromcenter)*3/4,
                    getMapUI().viewLevel, getMapUI().getMapData().getMapLayer("Above Water"), false);
        } else if (terrainTypeName.toLowerCase().startsWith("iso ")) {
            // Rocky shores are chosen when the type name contains mountain, volcano, badlands or
            // rocky. Unlike the two tests above, this one is case-sensitive on the original name.
            boolean useRockyCoast = terrainTypeName.contains("mountain") || terrainTypeName.contains("volcano") ||
                    terrainTypeName.contains("badlands") || terrainTypeName.contains("rocky");

            //create the y-ordered layer below "Above Terrain" if missing
            MapLayer ml = mapUI.getMapData().getMapLayer("Above Terrain Y-Ordered");
            // The Y-ordered layer is created on first use. It is inserted at the index of the
            // first layer named Above Terrain (ignoring case), so it sits just before that layer;
            // without such a layer it goes first.
            if (ml == null) {
                int found = 0;
                List<MapLayer> layers = mapUI.getMapData().getMapLayers();
                for (int i = 0; i < layers.size(); i++) {
                    if (layers.get(i).getName().equalsIgnoreCase("Above Terrain")) {
                        found = i;
                        break;
                    }
                }
                ml = new MapLayer("Above Terrain Y-Ordered");
                layers.add(found, ml);
            }

            // Both shore tables are filled, and the rocky or the normal one is passed in.
            Map<String, List<String>> shoreTypesToShores = new HashMap<>();
            Map<String, List<String>> shoreTypesToShoresRocky = new HashMap<>();
            MapLogic.setupShoresForCoasts(shoreTypesToShores, shoreTypesToShoresRocky);

            MapLogic.addISOCoastlineToTile(uag, mapUI.getMapData(), (int) terrain.getX(), (int) terrain.getY(), mapUI.getViewLevel(), ml, false, useRockyCoast ? shoreTypesToShoresRocky : shoreTypesToShores, useRockyCoast);
        }

        // All coastline changes from this click become a single undo step.
        getMapUI().getController().getUndoRedoHandler().push(uag);
        getMapUI().draw();
    }

    /**
     * Deletes, through the controller, any vertex of a selected shape within 5 pixels of the
     * click, with undo as currently enabled.
     */
    private void deletePoint(MouseEvent t) {
        for (MapObject mo : (getMapUI().getCurrentObjects())) {
            //Check if shape points contain that vertex
            if (mo instanceof MapShape ms) {
                for (int i = 0; i < ms.getShapePoints().size(); i++) {
                    Point2D pt = ms.getShapePoints().get(i);

                    Point2D shapeptonscreen = getMapUI().getScreenCoordsFromModelCoords(pt.getX(), pt.getY());
                    double diffx = Math.abs(shapeptonscreen.getX() - t.getX());
                    double diffy = Math.abs(shapeptonscreen.getY() - t.getY());

                    if (diffx < 5 && diffy < 5) {
                        getMapUI().getController().deletePointFromShape(undoEnabled, ms, pt);
                        getMapUI().draggingObject = null;
                        getMapUI().draw();
                    }
                }
            }
        }
    }

    /**
     * Selects labels whose bounding box contains the click, using the same offset conversion as
     * hovering. Without ctrl, each match clears the selection first, so with overlapping labels
     * the last one in the list stays selected. With ctrl, all matches are added. The selection
     * controls update only when exactly one object is selected.
     */
    private void selectMapLabel(MouseEvent t) {
        double offseth = (getMapUI().hScrollBar.getValue() / getMapUI().hScrollBar.getMax()) *
                (getMapUI().computeTotalMapWidthPixelsCurrentTileSize() - getMapUI().canvas.getWidth());
        double offsetv = (getMapUI().vScrollBar.getValue() / getMapUI().vScrollBar.getMax()) *
                (getMapUI().computeTotalMapHeightPixelsCurrentTileSize() - getMapUI().canvas.getHeight());
        Point2D modelpt = getMapUI().getModelCoordsFromScreenPt(t.getX(), t.getY());
        Point2D ptonscreen = new Point2D((modelpt.getX() * mapUI.getMapData().getTileWidth() / 300.0) - offseth,
                (modelpt.getY() * mapUI.getMapData().getTileHeight() / 300.0) - offsetv);

        for (MapLabel ml : getMapUI().getMapData().getMapLabels()) {
            if (ml.getMapLayer() != null && !ml.getMapLayer().isVisible() ||
                    ml.getLocation(mapUI.getViewLevel()) == null) {
                continue;
            }

            if (mapUI.canvas.isInsideLabelBoundingBox(ml, ptonscreen)) {
                if (!t.isControlDown()) { //Cleanup multi-selection based on control (if not already handled)
                    getMapUI().getCurrentObjects().clear();
                }

                getMapUI().getCurrentObjects().add(ml);
                if (getMapUI().getCurrentObjects().size() == 1) {
                    updateSelectionControls();
                }

                getMapUI().draw();
            }
        }

        getMapUI().draw();
    }

    /**
     * Selects the feature under the click, replacing the selection unless ctrl is held. The
     * toolbox controls update only for a single selection.
     */
    private void selectFeature(MouseEvent t) {
        Point2D clickModelPt = getMapUI().getModelCoordsFromScreenPt(t.getX(), t.getY());
        Feature f = getFeatureMouseIsOver(clickModelPt, true);

        if (f != null) {
            if (!t.isControlDown()) { //Cleanup multi-selection based on control (if not already handled)
                getMapUI().getCurrentObjects().clear();
            }

            getMapUI().getCurrentObjects().add(f);
            if (getMapUI().getCurrentObjects().size() == 1) {
                updateSelectionControls();
            }
        }

        getMapUI().draw();
    }

    /**
     * A note near the click is added to the selection without clearing it, so it joins whatever
     * the feature click selected.
     */
    private void selectNote(MouseEvent t) {
        Point2D clickModelPt = getMapUI().getModelCoordsFromScreenPt(t.getX(), t.getY());
        Note n = mapUI.getMapData().getNoteNearPoint(mapUI.viewLevel, clickModelPt.getX(), clickModelPt.getY());

        if (n != null) {
            getMapUI().getCurrentObjects().add(n);
        }
    }

    /**
     * Finds the feature whose hit box contains a model point, skipping hidden layers. The
     * half-width is 1.5 times the scale, or 10 when that is under 5. The half-height is 1.5 times
     * the first positive value among: height scale, scale times the icon's height-to-size ratio,
     * the height fallback, and the scale fallback; it is at least 10. Example: scale 20 with a 100
     * by 50 icon gives half-sizes of 30 and 15.
     */
    private Feature getFeatureMouseIsOver(Point2D clickModelPt, boolean select) {
        List<Feature> featureMatches = new ArrayList<>();

        for (Feature f : getMapUI().getMapData().getFeatures()) {
            if (f.getMapLayer() != null && !f.getMapLayer().isVisible()) {
                continue;
            }

            Point2D fpt = f.getLocation(getMapUI().getViewLevel());

            if (fpt != null) {
                double fw = f.getScaleFallbackType() * 1.5;  //Fudge factor

                if (fw < 5) {
                    fw = 10;
                }

                double fx = fpt.getX() - fw;

                double htFactor = f.getScaleHt();
                if (htFactor <= 0 && f.getType().getIconHeight() > 0) {
                    // fall back to the type's icon height, scaled by the feature's scale
                    htFactor = f.getScale() * f.getType().getIconHeight() / f.getType().getIconSize();
                }
                if (htFactor <= 0) {
                    htFactor = f.getScaleHtFallbackType();
                }
                if (htFactor <= 0) {
                    htFactor = f.getScaleFallbackType();
                }

                double fh = htFactor * 1.5;  //Fudge factor

                if (fh < 10) {
                    fh = 10;
                }

                double fy = fpt.getY() - fh;

                double fOppX = fpt.getX() + fw;
                double fOppY = fpt.getY() + fh;

                Rotate rotate = new Rotate();
                rotate.setAngle(f.getRotate());
                rotate.setPivotX(fpt.getX());
                rotate.setPivotY(fpt.getY());

                Polygon fShape = new Polygon();
                fShape.getPoints().addAll(fx, fy, fx, fOppY, fOppX, fOppY, fOppX, fy);

                fShape.setFill(Color.WHITE);
                if (fShape.contains(clickModelPt)) {
                    featureMatches.add(f);
                }
            }
        }

        // For hovering, the first match in feature order is returned.
        if (!select) {
            if (featureMatches.size() == 0) {
                return null;
            } else { //only return one of the mouseovers!
                return featureMatches.get(0);
            }
        } else {
            // For a click, a single match is selected. With several matches, layers are walked in
            // map order and, within each layer, matches are checked from last to first. The
            // earliest layer therefore wins, and within it the later feature.
            if (featureMatches.size() == 1) {
                getMapUI().getCurrentObjects().add(featureMatches.get(0));
                return featureMatches.get(0);
            } else if (featureMatches.size() > 1) {
                //pick the match on the first layer in layer order
                for (MapLayer ml : getMapUI().getMapData().getMapLayers()) {
                    for (int i = featureMatches.size() - 1; i >= 0; i--) {
                        Feature f = featureMatches.get(i);
                        if (f.getMapLayer() == ml) {
                            getMapUI().getCurrentObjects().add(f);
                            return f;
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * Selects the terrain under the click from the first visible layer that yields something.
     * Layers not named terrain land or terrain water, and every layer when the base tile is border
     * only, are searched for extra terrain. That search is keyed by the tile's model point less
     * 150 on each axis, and a hit is selected. The first other visible layer selects the base tile
     * and stores its grid position on it. Either way, at most one terrain is selected.
     */
    private void selectTerrain(MouseEvent t) {
        Point2D coords = getMapUI().getTerrainFromScenePt(t.getX(), t.getY());
        Pair<Double, Double> modelClickCoords = mapUI.getModelPtFromTerrain(coords.getX(), coords.getY());
        Point extraTerrainClickPt = new Point(modelClickCoords.getKey() - 150, modelClickCoords.getValue() - 150);
        Terrain tx = getMapUI().getMapData().getTerrain(getMapUI().getViewLevel())[(int) coords.getX()][(int) coords.getY()];

        for (MapLayer ml : mapUI.getMapData().getMapLayers()) {
            if (ml.isVisible()) {
                //non-base layers, or "border only" base terrain: look for extra terrain on the layer
                if ((!ml.getName().toLowerCase().equals("terrain land") && !ml.getName().toLowerCase().equals("terrain water"))
                        || tx.getTypeName().toLowerCase().equals("border only")) {
                    Map<Point, Terrain> map = mapUI.getMapData().getExtraTerrainByLayer().get(ml);
                    if (map != null) {  //no extra terrain on this layer: move on to next layer
                        Terrain ter = map.get(extraTerrainClickPt);
                        if (ter != null) {
                            if (!t.isControlDown()) { //Cleanup multi-selection based on control (if not already handled)
                                getMapUI().getCurrentObjects().clear();
                            }

                            getMapUI().getCurrentObjects().add(ter);
                            if (getMapUI().getCurrentObjects().size() == 1) {
                                updateSelectionControls();
                            }

                            getMapUI().draw();
                            return;
                        }
                    }
                    continue;
                }

                if (!t.isControlDown()) { //Cleanup multi-selection based on control (if not already handled)
                    getMapUI().getCurrentObjects().clear();
                }

                getMapUI().getCurrentObjects().add(tx);
                tx.setGridTempX((int) coords.getX());
                tx.setGridTempY((int) coords.getY());

                if (getMapUI().getCurrentObjects().size() == 1) {
                    updateSelectionControls();
                }

                getMapUI().draw();
                return; //only select top terrain layer!
            }
        }
    }

    /**
     * Shape selection runs only with shape select on. The first pass removes fills, so only
     * outlines and vertices count. If nothing was hit, a second pass temporarily fills unfilled
     * shapes so their interiors count.
     */
    private boolean selectShape(MouseEvent t) {
        Point2D modelpt = getMapUI().getModelCoordsFromScreenPt(t.getX(), t.getY());
        boolean selectedatleastone = false;

        if (ShapesToolbox.shapesSelectButton.isSelected()) {
            boolean triggered = selectShapeHelper(modelpt, false, false);

            if (!triggered) {
                triggered = selectShapeHelper(modelpt, false, true);
            }

            if (triggered) {
                selectedatleastone = true;
            }
        }
        return selectedatleastone;
    }

    /**
     * JavaFX Shape.contains tests the interior only when the shape has a fill, so fills are
     * swapped for each pass and restored afterwards. A shape is selected when inside-polygon
     * selection is enabled and the shape contains the point, or when the point is near one of its
     * vertices. Every match is added, and triggered carries over the caller's value.
     */
    private boolean selectShapeHelper(Point2D modelpt, boolean triggered, boolean fill) {
        for (int i = 0; i < getMapUI().getMapData().getShapes().size(); i++) {
            MapShape ms = getMapUI().getMapData().getShapes().get(i);

            if (ms.getMapLayer() != null && !ms.getMapLayer().isVisible()) {
                continue;
            }

            boolean filled = false;
            Paint unfilled = null;

            if (ms.getShape() != null) {
                if (ms.getShape().getFill() == null && fill) { //fill shapes w/o fill to allow click selection
                    filled = true;
                    ms.getShape().setFill(new Color(1, 1, 1, 1));
                } else if (ms.getShape().getFill() != null && !fill) {
                    unfilled = ms.getShape().getFill();
                    ms.getShape().setFill(null);
                }

                if ((worldographerMenuBar.selectInsidePolygonsItem.isSelected() && ms.getShape().contains(modelpt)) ||
                        isClickNearShapePoint(modelpt, ms.getShapePoints())) {
                    if (filled) {
                        ms.getShape().setFill(null);
                        filled = false;
                    }
                    if (unfilled != null) {
                        ms.getShape().setFill(unfilled);
                        unfilled = null;
                    }

                    getMapUI().getCurrentObjects().add(ms);
                    getMapUI().draw();
                    triggered = true;
                }
                if (filled) {  //restore original fill
                    ms.getShape().setFill(null);
                }
                if (unfilled != null) {
                    ms.getShape().setFill(unfilled);
                }

                // The selection controls update only for a single selection.
                if (triggered && getMapUI().getCurrentObjects().size() == 1) {
                    updateSelectionControls();
                }
            }

        }
        return triggered;
    }

    /**
     * Returns true when some vertex lies within 20 model units on both axes. Because the tolerance
     * is in model units, on screen it is 20 times tile size over 300 pixels, about 7 pixels at
     * tile width 100.
     */
    private boolean isClickNearShapePoint(Point2D clickpt, List<Point2D> shapePoints) {
        for (Point2D shapept : shapePoints) {
            if (Math.abs(shapept.getX() - clickpt.getX()) < 20 && Math.abs(shapept.getY() - clickpt.getY()) < 20) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rounds to the 75-unit grid by shifting x by 37 and y by 43 before truncating division.
     * Example: (112, 100) becomes (75, 75), and (113, 110) becomes (150, 150).
     */
    public Point2D getSnapModelPtFromModelPt(Point2D modelpt) {
        int x = (int) modelpt.getX() + (37);
        int y = (int) modelpt.getY() + (43);

        modelpt = new Point2D((x / 75) * 75, (y / 75) * 75);  //75 is 1/4 of typical 300 pixel size

        return modelpt;
    }

    /**
     * Builds the mini map and the right-hand tool tabs for a map. Each call creates fresh drawer
     * nodes, while the tabs are created once and reused with the new content. The tab order is
     * fixed, and the rooms tab is included only when the initial view is battlemat. rightControls
     * must already exist. It is added to the main split pane only while that pane has fewer than
     * two items, and the divider is set at three quarters.
     */
    public void createRightTabControls(ViewLevel initialvl) {
        //Mini map
        miniMapToolbox.createMiniMap(initialvl);

        //Right Controls Tabs
        controlsTabPane.setSide(Side.RIGHT);

        Node layersNode = layersToolbox.createLayersTable();
        Node terrainNode = terrainToolbox.createTerrainDrawer(undoEnabled);
        Node featuresNode = featuresToolbox.createFeaturesDrawer(undoEnabled);
        Node shapesNode = shapesToolbox.createShapesDrawer();
        Node labelsNode = labelsToolbox.createLabelsDrawer(toggleGroup, featuresToolbox, undoEnabled);
        Node roomsNode = roomToolbox.createRoomDrawer(toggleGroup);
        Node fogOfWarNode = fogOfWarToolbox.createFogOfWarDrawer();
        Node underlayNode = underlayToolbox.createTraceUnderlayDrawer();
        Node agesNode = agesToolbox.createAgesDrawer();

        //Create Tabs with visual editors or reuse
        if (layersTab == null) {
            layersTab = new Tab("Layers", layersNode);
            layersTab.setClosable(false);
        } else {
            layersTab.setContent(layersNode);
        }

        if (terrainTab == null) {
            terrainTab = new Tab("Terrain", terrainNode);
            terrainTab.setClosable(false);
        } else {
            terrainTab.setContent(terrainNode);
        }

        if (featuresTab == null) {
            featuresTab = new Tab("Features", featuresNode);
            featuresTab.setClosable(false);
        } else {
            featuresTab.setContent(featuresNode);
        }

        if (shapesTab == null) {
            shapesTab = new Tab("Shapes", shapesNode);
            shapesTab.setClosable(false);
        } else {
            shapesTab.setContent(shapesNode);
        }

        if (labelsTab == null) {
            labelsTab = new Tab("Labels", labelsNode);
            labelsTab.setClosable(false);
        } else {
            labelsTab.setContent(labelsNode);
        }

        if (roomsTab == null) {
            roomsTab = new Tab("Rooms", roomsNode);
            roomsTab.setClosable(false);
        } else {
            roomsTab.setContent(roomsNode);
        }

        if (fogTab == null) {
            fogTab = new Tab("Fog Of War/Explore", fogOfWarNode);
            fogTab.setClosable(false);
        } else {
            fogTab.setContent(fogOfWarNode);
        }

        if (traceTab == null) {
            traceTab = new Tab("Trace Underlay", underlayNode);
            traceTab.setClosable(false);
        } else {
            traceTab.setContent(underlayNode);
        }

        if (agesTab == null) {
            agesTab = new Tab("Through the Ages", agesNode);
            agesTab.setClosable(false);
        } else {
            agesTab.setContent(agesNode);
        }

        controlsTabPane.getTabs().clear(); // a repeat call (first tab after all were closed) reuses the tabs
        controlsTabPane.getTabs().add(terrainTab);
        controlsTabPane.getTabs().add(featuresTab);
        controlsTabPane.getTabs().add(shapesTab);
        controlsTabPane.getTabs().add(labelsTab);
        if (initialvl == ViewLevel.BATTLEMAT) {
            controlsTabPane.getTabs().add(roomsTab);
        }
        controlsTabPane.getTabs().add(layersTab);
        controlsTabPane.getTabs().add(fogTab);
        controlsTabPane.getTabs().add(traceTab);
        controlsTabPane.getTabs().add(agesTab);

        rightControls.getItems().add(controlsTabPane);

        if (splitPane.getItems().size() < 2) {
            splitPane.getItems().add(rightControls);
        }
        splitPane.setDividerPosition(0, 0.75);

        controlsTabPane.setMinWidth(100);
    }

    /**
     * Delegates to the layers toolbox.
     */
    public void addToLayersTableView(int index, MapLayer ml) {
        layersToolbox.addToLayersTableView(index, ml);
    }

    /**
     * Rebuilds the object buttons pane, and rewires the new-terrain button on each call to rebuild
     * the pane again. When that button is selected, up to 121 terrain types get palette buttons,
     * in the type table's iteration order. Buttons are cached by type name, so later calls only
     * refresh their images.
     */
    private Node updateMapObjectsPane() {
        newTerrainButton.setOnAction(e -> {
            updateMapObjectsPane();
        });

        mapObjectsBorderPane.getChildren().clear();
        HBox topbox1 = new HBox();

        topbox1.getChildren().add(selectButton);
        topbox1.getChildren().add(newTerrainButton);
        topbox1.getChildren().add(newFeatureButton);
        topbox1.getChildren().add(labelsToolbox.newLabelButton);

        HBox topbox2 = new HBox();

        shapesToolbox.addShapesButtons(topbox2);

        FlowPane topflowpane = new FlowPane();
        topflowpane.getChildren().add(topbox1);
        topflowpane.getChildren().add(topbox2);
        mapObjectsBorderPane.setTop(topflowpane);

        //Terrain Palette Buttons
        if (newTerrainButton.isSelected()) {
            int tisocount = 0;

            Object[] terraintypenames = Terrain.terrainTypes.keySet().toArray();

            for (Object o : terraintypenames) {
                Terrain t = new Terrain((String) o, true);
                ToggleButton button = terrainToolbox.terrainButtons.get(t.getTypeName());

                if (button == null) {
                    button = new ToggleButton();
                    terrainToolbox.createTerrainButton(t, button, true, 48.0);
                    terrainToolbox.terrainButtons.put(t.getTypeName(), button);
                } else {
                    String tn = t.getTypeName();
                    terrainToolbox.setTerrainButtonImage(t, button, tn, 48.0);
                }

                terrainbuttonpane.getChildren().add(button);

                // The counter is incremented before the test, so the loop stops after the 121st
                // button.
                if (++tisocount > 120) {
                    break;
                }
            }

            int buttoncount = tisocount;

            ScrollPane terrainscrollpane = new ScrollPane(terrainbuttonpane);
            terrainscrollpane.setFitToHeight(true);
            terrainscrollpane.setFitToWidth(true);
            terrainscrollpane.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);

            //resize the button pane to fit the scroll pane width
            terrainscrollpane.widthProperty().addListener(e -> {
                // Row layout: the buttons per row are the width less 15, divided by 80, and the
                // row count is rounded up. Example: a width of 415 gives 5 per row, so 121 buttons
                // need 25 rows and a preferred height of 1875.
                int buttonsperline = (int) ((terrainscrollpane.getWidth() - 15) / 80);
                int ht = buttoncount / buttonsperline + (buttoncount % buttonsperline == 0 ? 0 : 1);

                terrainbuttonpane.setPrefSize(terrainscrollpane.getWidth() - 15, ht * 75);
                terrainbuttonpane.setMinSize(terrainscrollpane.getWidth() - 15, ht * 75);
                terrainbuttonpane.setMaxSize(terrainscrollpane.getWidth() - 15, ht * 756);
            });

            mapObjectsBorderPane.setCenter(terrainscrollpane);
        }

        return mapObjectsBorderPane;
    }

    /**
     * Builds a polygon from the selection points and passes it, with the flag, to the canvas's
     * setTerrainGMOnly. The points are converted with zero scroll offsets, so the polygon is in
     * whole-map pixel coordinates rather than the current view's.
     */
    public void setSelectedGMOnly(boolean gmonly) {
        Polygon p = new Polygon();
        for (int i = 0; i < getMapUI().selectPts.size(); i++) {
            //Convert from model pt to screen coordinates
            Point2D pt = MapUI.getScreenCoordsFromModelCoords(getMapUI().selectPts.get(i).getX(), getMapUI().selectPts.get(i).getY(),
                    0, 0, getMapUI().getMapData().getTileWidth(), getMapUI().getMapData().getTileHeight());
            p.getPoints().add(pt.getX());
            p.getPoints().add(pt.getY());
        }
        p.setFill(Color.RED);

        ((MapUI.ResizableCanvas) getMapUI().getCanvas()).setTerrainGMOnly(p, gmonly);
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }

    /**
     * Lists every tab whose undo handler reports changes. With no changes, or with no map open,
     * the program exits at once. Otherwise a dialog asks for confirmation: OK exits, and any other
     * outcome consumes the close request. System.exit ends the process directly, without calling
     * Application.stop.
     */
    private void onClose(WindowEvent e) {
        if (getMapUI() != null) { //Check for changes with all maps
            StringBuilder changedmapnames = new StringBuilder();

            for (Tab t : tabPane.getTabs()) {
                // Each tab must hold a MapUI and be a DraggableTab for these casts to succeed.
                MapUI mu = (MapUI) t.getContent();
                if (mu.getController().getUndoRedoHandler() != null && mu.getController().getUndoRedoHandler().isChanged()) {
                    changedmapnames.append("• ").append(((DraggableTab) t).getLabelText()).append("\n");
                }
            }

            if (!changedmapnames.toString().equals("")) {
                StyledDialog<ButtonType> d = new StyledDialog<>(true, primaryStage, "Confirm Close");
                d.setHeaderText("Changes Not Saved.");

                d.getDialogPane().setContent(new Label("Changes you've made to the following maps haven't been saved:\n" +
                        changedmapnames + "Are you sure you wish to close the program?"));

                ButtonType yes = new ButtonType("OK");
                ButtonType cancel = new ButtonType("Cancel");
                d.getDialogPane().getButtonTypes().addAll(yes, cancel);

                Optional<ButtonType> result = d.showAndWait();

                if (result.isPresent() && result.get() == yes) {
                    System.exit(0);
                } else {
                    e.consume();  //Prevent Stage from closing
                }
            } else {
                System.exit(0);
            }
        } else {
            System.exit(0);
        }
    }

    /**
     * Called on every change of tab selection. The old tab's scroll position is stored while
     * getMapUI still refers to the old map, and then the current map is swapped.
     * dontRecalculateViewLevels is held true while the combos and level-specific controls are set
     * up, and false afterwards. The new tab's stored scroll position is restored, then the
     * spinners, layers, combos, view options and style lists are refreshed and the map is redrawn.
     */
    private void tabPaneSelectionModelChange(ObservableValue<? extends Tab> ov, Tab oldtab, Tab newtab) {
        //remember scroll position of the old tab
        if (getMapUI() != null) {
            // On the very first selection the old tab is null, which HashMap accepts as a key.
            tabScrollBarSettings.put(oldtab, new Pair(getMapUI().hScrollBar.getValue(), getMapUI().vScrollBar.getValue()));
        }

        // A null new tab occurs when the last tab closes; the current map is then left unchanged.
        if (newtab == null) { //Prevent RTE on last tab close
            return;
        }

        setMapUI((MapUI) newtab.getContent());

        //Update dropdowns for new view level
        ViewLevelBox.dontRecalculateViewLevels = true;

        // Category entries are added only when missing, so repeated switches do not duplicate
        // them.
        for (String fc : featureCategories) {
            if (!featuresToolbox.featureFilterComboBox.getItems().contains(fc)) {
                featuresToolbox.featureFilterComboBox.getItems().add(fc);
            }
        }

        for (String tc : terrainCategories) {
            if (!terrainToolbox.terrainFilterComboBox.getItems().contains(tc)) {
                terrainToolbox.terrainFilterComboBox.getItems().add(tc);
            }
        }

        // The view level picks the control setup. Every level other than settlement, battlemat and
        // cosmic uses the world and kingdom setup.
        if (getMapUI().getViewLevel() == ViewLevel.SETTLEMENT) {
            setupSettlementSpecificControls();
        } else if (getMapUI().getViewLevel() == ViewLevel.BATTLEMAT) {
            setupBattlematSpecificControls();
        } else if (getMapUI().getViewLevel() == ViewLevel.COSMIC) {
            setupCosmicSpecificControls();
        } else {
            setupWorldKingdomSpecificControls();
        }

        ViewLevelBox.dontRecalculateViewLevels = false;

        //restore scroll position stored for the new tab
        Pair<Double, Double> scrollsettings = tabScrollBarSettings.get(newtab);
        // A tab with no stored position keeps whatever the scrollbars already show.
        if (scrollsettings != null) {
            getMapUI().hScrollBar.setValue(scrollsettings.getKey());
            getMapUI().vScrollBar.setValue(scrollsettings.getValue());
        }

        viewLevelBox.updateOverviewLabel(true);
        viewLevelBox.updateSpinners();

        updateLayersToolbox();
        if (featuresToolbox.featuresMapLayerCombo != null) {
            featuresToolbox.featuresMapLayerCombo.setItems(observableLayers);
        }

        if (terrainToolbox.terrainMapLayerCombo != null) {
            terrainToolbox.terrainMapLayerCombo.setItems(observableLayers);
        }

        viewOptions.update();

        // --- shapes combobox ---
        shapesToolbox.updateShapeStyleList();

        // --- labels combobox ---
        labelsToolbox.updateTextStylesList();

        observableLayers.addListener((ListChangeListener<MapLayer>) c -> {
            while (c.next()) {
                if (c.wasPermutated()) {
                    for (int i = c.getFrom(); i < c.getTo(); i++) {
                        //permutate
                    }
                } else if (c.wasUpdated()) {
                    //update item
                }
            }
        });

        getMapUI().draw();
    }

    /**
     * Refills the shared layer list from the current map. Each layer combo's selection is read
     * first and reapplied afterwards, because emptying the list behind a combo drops its
     * selection. The feature combo is reselected only when it had a selection.
     */
    public void updateLayersToolbox() {
        MapLayer featureLayer = featuresToolbox.featuresMapLayerCombo.getSelectionModel().getSelectedItem();
        MapLayer shapesLayer = shapesToolbox.shapesMapLayerCombo.getSelectionModel().getSelectedItem();
        MapLayer terrainLayer = terrainToolbox.terrainMapLayerCombo.getSelectionModel().getSelectedItem();
        MapLayer labelsLayer = labelsToolbox.labelsMapLayerCombo.getSelectionModel().getSelectedItem();

        if (observableLayers == null) {
            // When the field is null, the map's own layer list is wrapped. Otherwise the existing
            // observable list is kept and its contents are replaced, so controls bound to it see
            // the change.
            observableLayers = FXCollections.observableList(getMapUI().getMapData().getMapLayers());
        } else {
            observableLayers.clear();
            observableLayers.addAll(getMapUI().getMapData().getMapLayers());
        }

        layersToolbox.layersTableView.setItems(observableLayers);

        if (featureLayer != null) { //Don't update layer combos if initializing!
            featuresToolbox.featuresMapLayerCombo.getSelectionModel().select(featureLayer);
        }
        shapesToolbox.shapesMapLayerCombo.getSelectionModel().select(shapesLayer);
        terrainToolbox.terrainMapLayerCombo.getSelectionModel().select(terrainLayer);
        labelsToolbox.labelsMapLayerCombo.getSelectionModel().select(labelsLayer);
    }

    /**
     * Static access to the selected tab's map. It is null before any map tab has been selected.
     */
    public static MapUI getMapUI() {
        return mapUI;
    }

    /**
     * The map is stored in a static field through an instance method, and the view options receive
     * the same map.
     */
    public void setMapUI(MapUI mapUI) {
        Worldographer.mapUI = mapUI;
        viewOptions.setMapUI(getMapUI());
    }

    /**
     * Sends a usage ping to the given URL when reporting is enabled.
     */
    public static void pingUsage(String location) {
        // Reporting is off by default, so nothing is sent unless REPORTING has been set.
        if (!Worldographer.REPORTING) {  //don't report unless set to true
            return;
        }

        // The request runs on a new thread so the caller does not wait on the network; failures
        // are only printed.
        Thread th = new Thread(() -> {
            BufferedReader in = null;
            try {
                // Opening the stream sends the request. The reader is closed in the finally block
                // without reading the response.
                URL propsURL = new URL(location);
                in = new BufferedReader(new InputStreamReader(propsURL.openStream()));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        th.start();
    }
}
