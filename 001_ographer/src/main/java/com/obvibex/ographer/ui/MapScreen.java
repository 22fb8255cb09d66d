/*
 * Runs the main window of a hex map editor built on JavaFX. start shows the license and preview
 * dialogs and a menu bar, and the New menu item opens a SetupScreen that is given this window. A
 * map is built through startNewMap from a key-value map, which loadFile also fills by parsing XML.
 * startNewMap creates the shared MapData, MapUI and UndoRedoHandler, the left settings panel, the
 * canvas mouse handlers and the right-hand drawers for terrain, features, shapes and labels. The
 * mouse handlers read the active toggle of one shared toggleGroup, and most control listeners
 * write into mapUI.selection or mapUI.currentShape, push an UndoAction and redraw, unless
 * undoEnabled has been cleared while updateSelectionControls fills the controls.
 */
package com.obvibex.ographer.ui;

import com.obvibex.ographer.model.Feature;
import com.obvibex.ographer.model.FeatureType;
import com.obvibex.ographer.model.MapData;
import com.obvibex.ographer.model.MapShape;
import com.obvibex.ographer.model.Terrain;
import com.obvibex.ographer.model.TerrainType;
import com.obvibex.ographer.model.TextureType;
import com.obvibex.ographer.model.UndoRedoHandler;
import java.util.Optional;
import java.util.prefs.Preferences;
import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.web.WebView;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import java.util.Timer;
import java.util.TimerTask;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.web.WebEngine;
import com.obvibex.ographer.model.MapLabel;
import com.obvibex.ographer.model.MapLogic;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Polygon;
import javafx.stage.FileChooser;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import com.obvibex.ographer.model.HexOrientation;
import com.obvibex.ographer.model.MapProjection;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import javafx.geometry.Point2D;
import javafx.scene.shape.Arc;
import com.obvibex.ographer.model.Note;
import com.obvibex.ographer.model.UndoAction;
import javafx.application.Platform;
import javafx.scene.control.ButtonBar;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.HTMLEditor;
import javafx.util.Pair;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import com.obvibex.ographer.model.MapData.ViewLevel;
import com.obvibex.ographer.model.MapShape.StrokeType;
import javafx.geometry.Pos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Accordion;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.transform.Scale;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.text.TextAlignment;
import com.obvibex.ographer.model.LabelStyle;
import javafx.collections.ObservableList;
import javafx.scene.layout.HBox;
import javafx.scene.text.FontPosture;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Toggle;
import java.util.Properties;
import com.obvibex.ographer.model.Undoable;
import javafx.scene.paint.Paint;


/**
 * JavaFX Application whose many control fields are shared by the mouse handlers,
 * updateSelectionControls and the listeners, so that each can read or set the same widgets. The
 * fields are created by the create...Drawer and createLeftControls methods, which means they stay
 * null until startNewMap has run once; only the combos created at declaration exist earlier.
 */
public class MapScreen extends Application
{
    public static final boolean IS_DEMO = true;

    /**
     * Level factor passed to mapData.updateFeatureLocationNewLevel when a selected feature's world
     * or continent flag is turned on and it has no location on that level yet. handleMouseClicked
     * passes the same value 2.5 as a literal when it copies a newly placed feature to the other
     * level.
     */
    double offset = 2.5;
    /**
     * Path of the user Preferences node. The license flag and the preview flag are stored under
     * it, and updateLastUsedDir and getLastUsedDir name the same path as a literal string, so all
     * of these values live in one node.
     */
    public static final String ROOT_NODE = "com/obvibex/hexographer2";

    private Stage primaryStage;
    private MapData mapData;
    BorderPane border;
    ScrollPane leftScrollPane = new ScrollPane();
    ScrollPane rightScrollPane = new ScrollPane();
    Canvas canvas = new Canvas();
    ToggleGroup toggleGroup = new ToggleGroup();
    /**
     * Null until startNewMap runs. Every mouse handler, control listener and most menu actions go
     * through it, together with mapData and undoRedoHandler, which are created in the same call,
     * so these three always belong to the same map.
     */
    MapUI mapUI = null;
    UndoRedoHandler undoRedoHandler;
    /**
     * Gate for undo recording that many listeners check before pushing. updateSelectionControls
     * clears it while it copies a selection's values into the controls, because each setValue or
     * setSelected there fires a listener, and sets it back when it is done.
     */
    boolean undoEnabled = true;
    private Spinner<Double> hexWidthSpinner;
    private Spinner<Double> hexHeightSpinner;
    /**
     * Breaks the loop between the two hex size spinners when the aspect ratio is kept: without it,
     * setting the height from the width listener would fire the height listener, which would set
     * the width again. The width listener in createLeftControls traces the exact order.
     */
    private boolean dontCascadeSizeChanges = false;
    private CheckBox preserveAspectCB;

    private CheckBox showGridCB;
    private CheckBox showGMOnlyCB;
    private CheckBox showNotesCB;
    private TextField hideTagsTF;
    private TextField showTagsTF;

    Label overviewLabel;
    /**
     * Re-entrancy guard for updateOverviewLabel, which is called from both scroll bar listeners,
     * from the hex size listeners and from the view level change, so a nested call while a
     * snapshot is taken returns at once.
     */
    boolean alreadyUpdating = false;
    ToggleButton noteButton;
    /**
     * Only WORLD and CONTINENT are offered in the view level combo, although the level change
     * listener in createLeftControls also knows how to step from continent to kingdom and from
     * kingdom to province.
     */
    MapData.ViewLevel[] levels = {MapData.ViewLevel.WORLD, MapData.ViewLevel.CONTINENT};
    private ComboBox<MapData.ViewLevel> viewLevelCombo = new ComboBox<>(FXCollections.observableArrayList(levels));
    ToggleButton terrainCoastlineButton;
    ToggleButton terrainSelectButton;
    Spinner<Integer> terrainElevationSpinner;
    Spinner<Integer> terrainPopulationSpinner;
    Spinner<Integer>[] terrainResourceSpinners;
    CheckBox terrainOverrideValues;
    CheckBox overrideColorCB;
    ColorPicker overrideTerrainBGCP;
    CheckBox featuresPlaceFreelyCB;
    CheckBox featuresHideTerrainIconCB;
    CheckBox featuresScaleHtCB;
    CheckBox featuresOverrideColorCB;
    CheckBox featuresGMOnlyCB;
    CheckBox featuresFillHexBottomCB;
    ColorPicker featuresOverrideColorBGCP;
    ColorPicker featuresLabelColorCP;
    ColorPicker featuresLabelOutlineColorCP;
    Spinner<Double> featuresScaleSpinner;
    Spinner<Double> featuresScaleHtSpinner;
    Spinner<Double> featuresRotateSpinner;
    Spinner<Double> featuresLabel;
    Spinner<Double> featuresLabelScale;
    ToggleButton featuresSelectButton;
    CheckBox featureLabelOutline;
    CheckBox featuresLabelBold;
    CheckBox featuresLabelItalic;
    Button featuresNoteButton;
    Button featuresDeleteButton;
    ComboBox<String> featureLabelStyleCombo;
    ComboBox<String> featuresLabelFontCombo;
    TextField featuresTagsTF;
    TextField featuresLabelTF;
    CheckBox featureWorldCB;
    CheckBox featureContinentCB;
    CheckBox featureKingdomCB;
    CheckBox featureProvinceCB;
    CheckBox shapesSnapCB;
    CheckBox shapesGMOnlyCB;
    RadioButton shapesNoFillCB;
    RadioButton shapesColorFillFB;
    RadioButton shapesTextureFillFB;
    RadioButton shapesColorStrokeFB;
    RadioButton shapesTextureStrokeFB;
    ColorPicker shapesFillCP;
    ColorPicker shapesStrokeCP;
    Spinner<Double> shapesOpacitySpinner;
    Spinner<Double> strokeWidthSpinner;
    ToggleButton newOvalButton;
    ToggleButton newPolygonButton;
    ToggleButton newLineButton;
    ToggleButton newCurveButton;
    ToggleButton shapesSelectButton;
    Button shapeDeleteButton;
    /**
     * Choices for shapesLayerCombo, in the order shown in the drop-down; createShapesDrawer
     * selects ABOVE_TERRAIN as the default layer for new shapes.
     */
    MapData.Layer[] layers = {MapData.Layer.ABOVE_TERRAIN, MapData.Layer.ABOVE_WATER, MapData.Layer.BELOW_ALL};
    ComboBox<MapData.Layer> shapesLayerCombo = new ComboBox<>(FXCollections.observableArrayList(layers));
    ComboBox<TextureType> shapesTextureStrokeCombo;
    ComboBox<TextureType> shapesTextureFillCombo;
    TextField shapesTagsTF;
    ComboBox<StrokeLineCap> strokeLineCapCombo;
    ComboBox<StrokeLineJoin> strokeLineJoinCombo;
    ComboBox<MapShape.StrokeType> strokeTypeCombo;
    Spinner<Double> arcStartSpinner;
    Spinner<Double> arcExtentSpinner;
    ComboBox<ArcType> arcTypeCombo = new ComboBox<>(FXCollections.observableArrayList(ArcType.values()));
    CheckBox shapeWorldCB;
    CheckBox shapeContinentCB;
    CheckBox shapeKingdomCB;
    CheckBox shapeProvinceCB;
    CheckBox shapeDropShadowCB;
    CheckBox shapeInnerShadowCB;
    CheckBox shapeBoxBlurCB;
    CheckBox gradientEdgeCB;
    Spinner<Double> shapeDropShadowSpreadTF;
    Spinner<Double> shapeDropShadowRadiusTF;
    Spinner<Double> shapeDropShadowOffsetXTF;
    Spinner<Double> shapeDropShadowOffsetYTF;
    ColorPicker shapeDropShadowCP;
    Spinner<Double> shapeInnerShadowChokeTF;
    Spinner<Double> shapeInnerShadowRadiusTF;
    Spinner<Double> shapeInnerShadowOffsetXTF;
    Spinner<Double> shapeInnerShadowOffsetYTF;
    ColorPicker shapeInnerShadowCP;
    Spinner<Double> shapeBoxBlurWidthTF;
    Spinner<Double> shapeBoxBlurHeightTF;
    Spinner<Integer> shapeBoxBlurIterTF;
    TextArea labelTA;
    ToggleButton newLabelButton;
    ToggleButton labelSelectButton;
    ColorPicker labelColorBGCP;
    ColorPicker labelOutlineColorBGCP;
    Spinner<Double> labelScaleSpinner;
    Spinner<Double> labelRotateSpinner;
    CheckBox labelOutlineCB;
    CheckBox labelGMOnlyCB;
    CheckBox labelBoldCB;
    CheckBox labelItalicCB;
    CheckBox labelWorldCB;
    CheckBox labelContinentCB;
    CheckBox labelKingdomCB;
    CheckBox labelProvinceCB;
    Button labelDeleteButton;
    TextField labelTagsTF;
    ComboBox<String> styleCombo;
    ComboBox<String> labelFontCombo;
    /**
     * Ten extra swatches added to each ColorPicker whose custom color list has at most one entry,
     * so every picker in the drawers offers the same map colors next to the standard palette.
     */
    Color[] customColors = {new Color(0.69, 0.69, 0.0, 1.0), new Color(1.0, 1.0, 0.6, 1.0),
            new Color(0.58, 0.78, 0.39, 1.0), new Color(0.627, 0.843, 0.42, 1.0), new Color(0.48, 0.7, 0.27, 1.0),
            new Color(0.9, 0.95, 0.61, 1.0), new Color(0.91, 0.81, 0.35, 1.0), new Color(0.7, 0.5, 0.0, 1.0),
            new Color(0.0, 0.4, 0.6, 1.0), new Color(0.6, 0.8, 1.0, 1.0)};

    @Override
    public void start(Stage primaryStage)
    {
        // The stage is kept in a field so setupResizeDetection can size the canvas from its width
        // and height and getPrimaryStage can hand it out.
        this.primaryStage = primaryStage;
        // User textures, terrain and features are loaded first, before startNewMap can build
        // drawers that list TextureType.ALL_TEXTURES, Terrain.terrainTypes and
        // Feature.featureTypes.
        TextureType.loadUserTextures();
        TerrainType.loadUserTerrain(Terrain.DEFAULT_TERRAIN);
        FeatureType.loadUserFeatures(Feature.DEFAULT_FEATURES);

        primaryStage.setTitle("Worldographer: Hexographer 2");
        // The window icon is read from the classpath relative to the MapScreen class, so the image
        // must be packaged next to this class under other_imgs.
        primaryStage.getIcons().add(new Image(MapScreen.class.getResourceAsStream("other_imgs/cornerlogo.png")));
        border = new BorderPane();
        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();

        // The scene takes 90 percent of the primary screen's visible bounds in each direction; on
        // a 1920 by 1040 visible area that is a 1728 by 936 window.
        Scene scene = new Scene(border, primaryScreenBounds.getWidth() * 0.9, primaryScreenBounds.getHeight() * 0.9);

        // Only the top region is filled now; the left, center and right regions stay empty until
        // startNewMap builds them for a created or loaded map.
        border.setTop(createMenuBar());

        // Shortcuts are not handled here; the menu items carry their own accelerators, set in
        // createMenuBar.
        scene.setOnKeyPressed(new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(KeyEvent t)
            {
                // Scene-level key presses are ignored.
            }
        });
        primaryStage.setScene(scene);
        // The window is shown before the resize listeners and the dialogs, so the modal dialogs
        // appear over a visible main window.
        primaryStage.show();
        primaryStage.setOnCloseRequest(MapScreen::_lambda$start$0);
        setupResizeDetection();
        // The license check runs before the preview notes; declining calls System.exit, so in that
        // case the preview dialog is never reached.
        showLicenseDialog();

        showPreviewDetailsDialog();
    }

    private void showPreviewDetailsDialog()
    {
        // A missing key reads as false, so the preview dialog appears on the first run and on
        // every run until the user asks not to see it again.
        Preferences prefs = Preferences.userRoot().node(ROOT_NODE);
        boolean agreed = prefs.getBoolean("previewshownyyzzz", false);
        if (!agreed)
        {
            Dialog<ButtonType> d = new Dialog<>();
            d.setTitle("Hexographer 2 Preview Details");
            d.setHeaderText("Hexographer 2 Preview Details");
            WebView view = new WebView();
            view.setMinSize(300, 300);
            view.setPrefSize(550, 550);
            getWhatsInOutWebView(view);
            d.getDialogPane().setContent(view);

            ButtonType yes = new ButtonType("Don't show this again");
            ButtonType no = new ButtonType("Got it");
            // Only the 'Don't show this again' button stores the flag; 'Got it' or closing the
            // window leaves it false, so the dialog returns at the next start.
            d.getDialogPane().getButtonTypes().addAll(yes, no);
            {
                Optional<ButtonType> result = d.showAndWait();
                if (result.isPresent() && result.get() == yes)
                {
                    prefs.putBoolean("previewshownyyzzz", true);
                    try
                    {
                        // flush writes the change to the backing store at once; a failure is only
                        // printed, in which case the flag may not persist and the dialog shows
                        // again next time.
                        prefs.flush();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void showLicenseDialog()
    {
        Preferences prefs = Preferences.userRoot().node(ROOT_NODE);
        // Acceptance is remembered per user under the same node, so once the user presses Yes the
        // license is not asked for again.
        boolean agreed = prefs.getBoolean("useragreedyyyz", false);
        if(!agreed)
        {
            Dialog<ButtonType> d = new Dialog<>();
            d.setTitle("Hexographer 2 Confirm End User License");
            d.setHeaderText("Do you accept the End User License?");
            WebView view = new WebView();
            view.setMinSize(300, 300);
            view.setPrefSize(550, 550);
            getEndUserLicenseWebView(view);
            d.getDialogPane().setContent(view);

            ButtonType yes = new ButtonType("Yes");
            ButtonType no = new ButtonType("No");
            d.getDialogPane().getButtonTypes().addAll(yes, no);
            {
                Optional<ButtonType> result = d.showAndWait();
                // showAndWait blocks until a button is pressed or the window is closed; an empty
                // result and the No button both lead to the exit branch below.
                if (result.isPresent() && result.get() == yes)
                {
                    prefs.putBoolean("useragreedyyyz", true);
                    try
                    {
                        prefs.flush();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else // No option or dialog closed
                {
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("License Declined");
                    alert.setContentText("Sorry, to use the software you must accept the license.\nThe software will exit once you click 'ok.'");
                    alert.showAndWait();
                    // Ends the process after the alert is dismissed, so nothing that follows
                    // showLicenseDialog in start runs for a user who declines.
                    System.exit(0);
                }
            }
        }
    }

    /**
     * Fills the given WebView with the license as inline HTML; the same builder serves the
     * first-run acceptance dialog and the Help menu's License item, so both always show identical
     * text.
     */
    private void getEndUserLicenseWebView(WebView view) {
        WebEngine welcomeTab = view.getEngine();
        // loadContent renders the string directly with its own small stylesheet for paragraphs and
        // headings, so no file or network resource is read to show the page.
        welcomeTab.loadContent("<style type=\"text/css\">" +
                "p {" +
                "font-family: Futura,Trebuchet MS,Arial,sans-serif; " +
                "font-size:0.875em; " +
                "padding: 0; " +
                "margin: 0" +
                "} " +
                "h1,h2,h3 {" +
                "font-family: Futura,Trebuchet MS,Arial,sans-serif; " +
                "padding: 0; " +
                "margin: 0" +
                "}" +
                "</style>" +
                "<h3>End User Software License Agreement</h3>\n\n" +
                "<p>PLEASE READ THIS AGREEMENT CAREFULLY. BY DOWNLOADING, COPYING, INSTALLING OR\n" +
                "USING ALL OR ANY PORTION OF THIS SOFTWARE YOU AGREE TO BE BOUND BY ALL THE TERMS\n" +
                "AND CONDITIONS OF THIS AGREEMENT. IF YOU DO NOT AGREE TO ALL THE TERMS AND\n" +
                "CONDITIONS OF THIS AGREEMENT, THEN DO NOT PROCEED TO DOWNLOAED, COPY, INSTALL\n" +
                "OR USE ALL OR ANY PORTION OF THIS SOFTWARE, IN WHICH CASE IF YOU ALREADY PURCHASED\n" +
                "THIS SOFTWARE YOU MAY EITHER: (A) RETURN THIS SOFTWARE ALONG WITH PROOF OF\n" +
                "PAYMENT TO THE PLACE YOU PURCHASED IT FOR A REFUND; OR (B) IF YOU PURCHASED THIS\n" +
                "SOFTWARE DIRECTLY FROM THE MANUFACTURER'S WEBSITE AT WWW.QUILLCRAFT.EXAMPLE,\n" +
                "YOU MAY FOLLOW THE RETURN INSTRUCTIONS ON SAID WEBSITE FOR A REFUND.\n\n" +
                "<p>1. AGREEMENT. This End User Software License Agreement (referred to as 'Agreement') is\n" +
                "made and entered into between a person, or an entity created by law, who is an initial or\n" +
                "successor end user of this Software (referred to as 'You') and Quillcraft Studio, Inc., a corporation\n" +
                "created under the laws of the Commonwealth of Virginia (referred to as 'Quillcraft'), in\n" +
                "consideration of the mutual obligations described in this Agreement. The date of this\n" +
                "Agreement shall be the date when You first downloaded, copied, installed or used this\n" +
                "Software.\n\n" +
                "<p>2. SOFTWARE. In this Agreement the word 'Software' shall mean:\n" +
                "<br/>(a) all of the information with which this Agreement is provided, including but not\n" +
                "limited to: (i) Quillcraft and bundled third party software code, files and other computer\n" +
                "information whether fully or partially operational; (ii) sample and stock photographs, textual\n" +
                "works, images, sounds, clip art and other artistic and written works bundled with Quillcraft and\n" +
                "third party software code, files and other computer information, and (iii) related explanatory\n" +
                "written materials and files;\n" +
                "<br/>(b) copies of, and upgrades, updates, patches and additions to, such information\n" +
                "provided to You, and\n" +
                "<br/>(c) information that collectively may have registered and unregistered trade names and\n" +
                "marks including but not limited to Worldographer(TM), Hexographer(TM), Cityographer(TM), and Dungeonographer(TM).\n\n" +

                "<p>3. OWNERSHIP. This Software, together with any and all associated intellectual property rights,\n" +
                "is owned by Quillcraft. This Software is licensed, not sold, to You; and Quillcraft reserves all rights\n" +
                "not expressly granted to You in this Agreement. You own the media on which the Software is\n" +
                "recorded, but Quillcraft retains ownership of the Software itself. By this Agreement You\n" +
                "acknowledge and agree to comply with all provisions of applicable copyright, trademark,\n" +
                "intellectual property, export control, and other laws in the United States, and treaties to which\n" +
                "the United States is obligated, that preserve and protect Quillcraft's ownership and rights in\n" +
                "connection with this Software.\n" +

                "<p>4. LICENSE. If You purchased a code which activates a fully operational version of this\n" +
                "Software, then You have a non-exclusive right to use this Software (referred to as 'License') in\n" +
                "perpetuity during which You may (i) install and use this software on up to three computers or\n" +
                "devices owned by You whether they be networked together or not; (ii) copy or transfer this\n" +
                "Software from one computer or device owned by You to another computer or device owned by\n" +
                "You, provided that after the transfer you uninstall this Software such that this Software is\n" +
                "installed and usable on no more than three computers or devices owned by You; and (iii) copy\n" +
                "or transfer this Software on up to three devices used exclusively for archival, backup and\n" +
                "disaster recovery purposes.\n\n" +

                "<p>5. LIMITED TERM. If You purchased a code which activates a fully operational version of this\n" +
                "Software for a specific period of time (referred to as 'Term'), then the License granted to You\n" +
                "by this Agreement shall only be for such Term; and upon the expiration of such Term this\n" +
                "Software shall be automatically disabled; provided that the terms and conditions of this\n" +
                "Agreement shall survive the expiration of such Term, and further provided that You may\n" +
                "purchase and use a code which can re-activate this Software on either an unlimited or Term\n" +
                "basis.\n\n" +

                "<p>6. TRIAL VERSION. If You download, copy, install or use a trial version of this Software, which\n" +
                "may be limited in one or more ways including but not limited to being partially operational or\n" +
                "having a Term, then the License granted to You by this Agreement shall be subject to all the\n" +
                "terms and conditions of this Agreement and You shall not have the right to use any feature or\n" +
                "part of this Software that has been disabled nor use this Software after the Term has expired,\n" +
                "provided that the terms and conditions of this Agreement shall survive the expiration of such\n" +
                "Term.\n\n" +

                "<p>7. PERMITTED USE. You may, subject to all the terms and conditions of this Agreement,\n" +
                "including but not limited to the restrictions contained in Section 8 of this Agreement, use the\n" +
                "Software, including the map icons included therein, to create original maps for publication in\n" +
                "books, games or other media; Quillcraft requests that you include in such books, games or other \n" +
                "media a citation adjacent to or on the corner of the map that such maps were created using this Software, including reference to the\n" +
                "appropriate registered and unregistered trade names and marks associated with this Software.\n" +
                "\"Map made using Worldographer<sup>tm</sup>\" is a typical attribution.\n\n" +

                "<p>8. RESTRICTIONS. You may not, nor allow any third party to, violate any of the terms and\n" +
                "conditions of this Agreement, including the following restrictions:\n" +
                "<br/>(a) You may only use this Software to legally reproduce materials, and therefore this\n" +
                "License only grants You authority to reproduce non-copyrighted materials, materials in which\n" +
                "you own the copyright, or materials you are authorized or legally permitted to reproduce;\n" +
                "<br/>(b) You may not modify, translate, adapt, alter, or create derivative works from this\n" +
                "Software;\n" +
                "<br/>(c) You may not merge this Software with any other software or documentation;\n" +
                "<br/>(d) You may not reverse engineer, decompile, disassemble or otherwise attempt to\n" +
                "derive the source code of this Software;\n" +
                "<br/>(e) YOU MAY NOT SELL, DISTRIBUTE, SUBLICENSE, RENT, LEASE, LEND, GIVE OR\n" +
                "OTHERWISE TRANSFER THIS LICENSE, THIS SOFTWARE OR ANY CODE DESIGNED TO ACTIVATE\n" +
                "THIS SOFTWARE, TO ANY PERSON OR ENTITY CREATED BY LAW; and\n" +
                "<br/>(f) You may not copy, or allow others to copy, this Software for any use other than\n" +
                "those expressly permitted by this Agreement.\n\n" +

                "<p>9. TERMINATION. Your rights under this License will terminate automatically without notice\n" +
                "form Quillcraft if you fail to comply with any of the terms and conditions of this Agreement. Upon\n" +
                "termination of this License you shall cease all use of this Software and destroy all copies, full or\n" +
                "partial, of this Software.\n\n" +

                "<p>10. LIMITED WARRANTY ON MEDIA. If you purchased this Software on media, Quillcraft warrants\n" +
                "the media on which this Software is recorded and delivered to be free from defects in materials\n" +
                "and workmanship under normal use for a period of ninety (90) days from the date of the\n" +
                "original retail purchase. Your exclusive remedy under this Section shall be, at Quillcraft's option, a\n" +
                "refund of the purchase price or the replacement of this Software. THIS LIMITED WARRANTY\n" +
                "AND ANY IMPLIED WARRANTEES ON THE MEDIA INCLUDING BUT NOT LIMITED TO, THE\n" +
                "IMPLIED WARRANTIES OF MERCHANTABILITY, OF SATISFACTORY QUALITY, AND OF FITNESS\n" +
                "FOR PARTICULAR PURPOSE, ARE LIMITED IN DURATION TO NINETY (90) DAYS FROM THE DATE\n" +
                "OF ORIGNIAL RETAIL PURCHASE. THE LIMITED WARRANTY SET FORTH HEREIN IS THE ONLY\n" +
                "WARRANTY MADE TO YOU AND IS PROVIDED IN LIEU OF ANY OTHER WARRANTIES (IF ANY)\n" +
                "CREATED BY ANY DOCUMENTATION OR PACKAGING. THIS LIMITED WARRANTEE GIVES YOU\n" +
                "SPECIFIC RIGHTS, AND YOU MAY ALSO HAVE OTHER RIGHTS WHICH VARY BY JURISDICTION.\n\n" +

                "<p>11. DISCLAIMER OF WARRANTIES. YOU EXPRESSLEY ACKNOWLEGE AND AGREE THAT, TO THE\n" +
                "EXTENT PERMITTED BY APPLICABLE LAW, USE OF THIS SOFTWARE IS AT YOUR SOLE RISK AND\n" +
                "THAT THE ENTIRE RISK AS TO SATISFACTORY QUALITY, PERFORMANCE, ACCURACY AND EFFORT\n" +
                "IS WITH YOU. EXCEPT FOR THE LIMITED WARRANTY FOR THE MEDIA SET FORTH IN SECTION 9\n" +
                "ABOVE AND TO THE MAXIMUM EXTENT PERMITTED BY APPLICABLE LAW, THIS SOFTWARE IS\n" +
                "PROVIDED 'AS IS,' WITH ALL FAULTS AND WITHOUT WARRANTY OF ANY KIND, AND QUILLCRAFT\n" +
                "HEREBY DISCLAIMS ALL WARRANTIES AND CONDITIONS WITH RESPECT TO THIS SOFTWARE,\n" +
                "EITHER EXPRESS, IMPLIED OR STATUATORY, INCLUDING BUT NOT LIMITED TO, THE IMPLIED\n" +
                "WARRANTIES AND/OR CONDITIONS OF MERCHANTABILITY, OF SATISFACTORY QUALITY, OF\n" +
                "FITNESS FOR A PARTICULAR PURPOSE, OF ACCURACY, OF QUIET ENJOYMENT, AND NON-\n" +
                "INFRINGMENT OF THIRD PARTY RIGHTS. QUILLCRAFT DOES NOT WARRANT AGAINST\n" +
                "INTERFERENCE WITH YOUR ENJOYMENT OF THIS SOFTWARE, THAT THE FUNCTIONS\n" +
                "CONTAINED IN THIS SOFTWARE WILL MEET YOUR REQUIREMENTS, THAT THE OPERATION OF\n" +
                "THIS SOFTWARE WILL BE UNINTERRUPTED OR ERROR-FREE, OR THAT DEFECTS IN THIS\n" +
                "SOFTWARE WILL BE CORRECTED.\n\n" +

                "<p>12. LIMITATION OF LIABILITY. TO THE EXTENT NOT PROHIBITED BY APPLICABLE LAW, IN NO\n" +
                "EVENT SHALL QUILLCRAFT BE LIABLE FOR PERSONAL INJURY, OR ANY INCIDENTAL, SPECIAL,\n" +
                "INDIRECT OR CONSEQUENTIAL DAMAGES WHATSOEVER, INCLUDING, WITHOUT LIMITATION,\n" +
                "DAMAGES FOR LOSS OF PROFITS, LOSS OF DATA, BUSINESS INTERRUPTION OR ANY OTHER\n" +
                "COMMERCIAL DAMAGES OR LOSSES, ARISING OUT OF OR RELATED TO YOUR USE OR INABILITY\n" +
                "TO USE THIS SOFTWARE, HOWEVER CAUSED, REGARDLESS OF THE THEORY OF LIABILITY\n" +
                "(CONTRACT, TORT OR OTHERWISE) AND EVEN IF QUILLCRAFT HAS BEEN ADVISED OF THE\n" +
                "POSSIBILITY OF SUCH DAMAGES. SOME JURISDICTIONS DO NOT ALLOW THE LIMITATION OF\n" +
                "LIABILITY FOR PERSONAL INJURY, OR OF INCIDENTAL OR CONSEQUENTIAL DAMAGES, SO THIS\n" +
                "LIMITATION MAY NOT APPLY TO YOU. IN NO EVENT SHALL QUILLCRAFT'S TOTAL LIABILITY TO YOU\n" +
                "FOR ALL DAMAGES (OTHER THAN AS MAY BE REQUIRED BY APPLICABLE LAW IN CASES\n" +
                "INVOLVING PERSONAL INJURY) EXCEED THE AMOUNT OF FIFTY DOLLARS ($50.00). THE\n" +
                "FOREGOING LIMITATIONS WILL APPLY EVEN IF THE ABOVE STATED REMEDY FAILS OF ITS\n" +
                "ESSENTIAL PURPOSE.\n\n" +

                "<p>13. GOVERNMENT END USERS. This Software is within the definitions of 'Commercial Items,'\n" +
                "'Commercial Computer Software' and 'Commercial Computer Software Documentation' as\n" +
                "such terms are used in United States federal law, and therefore this Software shall only be\n" +
                "licensed to United States government end users only as Commercial Items and with only those\n" +
                "rights as are granted to all other end users pursuant to the terms and conditions of this\n" +
                "Agreement.\n\n" +

                "<p>14. PATENT AND COPYRIGHT INDEMNITY. Quillcraft shall have no liability for any claim of\n" +
                "infringement based on any computer code within this Software which was not created by\n" +
                "Quillcraft; or on the combination, operation or use of this Software with programs or data not\n" +
                "furnished by Quillcraft. In the event this Software is enjoined or otherwise restricted by a court of\n" +
                "competent jurisdiction, Quillcraft shall have the option, at its expense, to:\n" +
                "<br/>(a) modify this Software to cause it to become non-infringing;\n" +
                "<br/>(b) obtain for You a license to continue using this Software;\n" +
                "<br/>(c) substitute all or part of this Software with other reasonably comparable Software; or\n" +
                "<br/>(d) terminate this License.\n\n" +

                "<p>15. SUPPORT. At any time and without notice to You, Quillcraft has the right under this\n" +
                "Agreement to cease technical or other support of this Software; and in connection with any\n" +
                "future Term extensions, upgrades, updates, patches or additions to this Software, Quillcraft has\n" +
                "the right to alter prices, features, specifications, capabilities, functions, licensing terms, release\n" +
                "dates, general availability or other characteristics of this Software.\n\n" +

                "<p>16. ENTIRE AGREEMENT. This Agreement, including any addendum or amendment to this\n" +
                "Agreement which is included with any Term extensions, upgrades, updates, patches or\n" +
                "additions to this Software, is the entire agreement between You and Quillcraft relating to this\n" +
                "Software, and together they supersede all prior or contemporaneous oral or written\n" +
                "communications, advertisements, proposals, and representations with respect to this Software\n" +
                "or any other subject matter covered by this Agreement.\n\n" +

                "<p>17. SEVERABILITY. If any provision of this Agreement is held to be void, invalid, unenforceable\n" +
                "or illegal, the other provisions shall continue in full force and effect. Any incidence of waiver or\n" +
                "breech by Quillcraft of any term or condition of this Agreement shall not constitute a waiver of\n" +
                "the same or any other of the terms and conditions of this Agreement. All terms and conditions\n" +
                "of this Agreement survive any expiration of the Term of this Agreement or any other\n" +
                "termination of this Agreement.\n\n" +

                "<p>18. NOTICES. All warranty or other matters regarding this Agreement and the License granted\n" +
                "hereunder shall be addressed to Quillcraft Studio, Inc., 100 Sample Lane, Exampleville, VA\n" +
                "00000.\n\n" +

                "<p>19. ASSIGNMENT. Quillcraft may assign any and all of Quillcraft's rights, duties and obligations\n" +
                "under this Agreement to a third party at any time without notice to You.\n\n" +

                "<p>20. GOVERNING LAW. This Agreement, together with the License and the limitations of\n" +
                "warranties contained herein, shall be governed by the laws of the Commonwealth of Virginia in\n" +
                "the United States of America.\n\n" +

                "<p>21. JURISDICTION. The federal and state courts located in the Commonwealth of Virginia in the\n" +
                "United States of America shall have exclusive jurisdiction over any disputes between You and\n" +
                "Quillcraft arising out of this Agreement or pertaining to the subject matter hereof.\n");
    }

    /**
     * Fills the given WebView with the list of included and planned features as inline HTML; used
     * by the first-run preview dialog and by the Help menu's About item.
     */
    private void getWhatsInOutWebView(WebView view) {
        WebEngine welcomeTab = view.getEngine();
        // Uses the same inline stylesheet as the license page, so both pages share fonts and zero
        // margins.
        welcomeTab.loadContent("<style type=\"text/css\">" +
                "p {" +
                "font-family: Futura,Trebuchet MS,Arial,sans-serif; " +
                "font-size:0.875em; " +
                "padding: 0; " +
                "margin: 0" +
                "} " +
                "h1,h2,h3 {" +
                "font-family: Futura,Trebuchet MS,Arial,sans-serif; " +
                "padding: 0; " +
                "margin: 0" +
                "}" +
                "</style>" +
                "<h2>Worldographer/Hexographer 2 Demo C</h2>" +
                "<h3>What's In </h3>\n\n" +
                "<ul><li>Core functionality to create a map (Go to 'File' menu and choose 'New').</li>" +
                "<li>All the classic terrain icons and feature icons.</li>" +
                "<li>1st Edition 'World' style icons (on the 'Features' tab now').</li>" +
                "<li>New Icon Set (terrain and features) with a realistic, isometric view.</li>" +
                "<li>Improved Shapes/Lines/Ovals options (shadows, blurs, stroke caps, etc.)</li>" +
                "<li>Overall upgraded user interface.</li>" +
                "<li>A map has 4 (2 in this demo version) different zoom levels, allowing diffferent details on each level. (A later version will have the additional levels and let you choose the ratio of hexes in the new map--currently 6:1.)</li>" +
                "<li>Ability to generate coastlines and rivers.</li>" +
                "<li>Elevations and hex resources are generated and editable.</li>" +
                "<li>Objects (features, labels, map shapes) can all be tagged.  Show or hide these elements based on the tags used.</li>" +
                "<li>Easily add new features, textures, and terrain. We have a post about this.</li>" +
                "<li>HTML editors for notes.</li>" +
                "<li>Map Underlay (for tracing, but auto-generating the map based on the underlay is coming later).</li>" +
                "</ul><h3>What's Not Ready, but in the Prior Version</h3>" +
                "<p>We wanted to show off the core functionality of the new system as well as some of the most intriguing new features. However, we couldn't get finish everything we want to do yet.  Here is what your support will allow us to do:</p>" +
                "<ul><li>Loading/Saving maps.  (We aren't sure if other changes will affect our data model, so we didn't want to support loading and saving yet.)</li>" +
                "<li>Exporting images and printing. This functionality will have a major improvement to what is currently in Hexographer.</li>" +
                "<li>Map Key</li>" +
                "<li>Expanding/Shrinking an existing map.</li>" +
                "<li>Grid numbering, customizing the color, dot in center, etc.</li>" +
                "<li>Panning the map using the box in the corner mini-map.</li>" +
                "<li>Simple symbols such as dots for cities, stars for capitals, etc.</li>" +
                "<li>Feature decorations (mini-symbols placed around a feature.)</li>" +
                "<li>Hashed lines for elevation, railroad lines.</li>" +
                "<li>Terrain Wizard</li>" +
                "</ul>" +
                "<h3>What's Not Ready and not in the Prior Version</h3>" +
                "<ul><li>The other two map levels (kingdom and province) as well as the ability to choose any ratio for the other map level.</li>" +
                "<li>Grid overlay to show a larger size hex grid in addition to the main/current one.</li>" +
                "<li>Generators for notes: city details, info on caves, etc. (based on stretch goals.)</li>" +
                "<li>Many other stretch goal features.</li>" +
                "</ul>\n");
    }


    /**
     * Keeps the map canvas sized to the window: one listener instance is added to both the stage
     * width and the stage height, so any resize recomputes both canvas dimensions together.
     */
    private void setupResizeDetection() {
        ChangeListener<Number> listener = new ChangeListener<Number>() {
            final Timer timer = new Timer();
            TimerTask task = null;
            final long delayTime = 200;

            @Override
            public void changed(ObservableValue<? extends Number> observable,
                                Number oldValue, Number newValue) {
                if (task != null) {
                    task.cancel();
                }
                // Width left for the canvas is the stage width minus the left panel and a fixed
                // 200 pixels: a 1600-pixel stage with a 300-pixel left panel gives an 1100-pixel
                // canvas. The height simply follows the stage height.
                canvas.setWidth(primaryStage.getWidth() - leftScrollPane.getWidth() - 200);
                canvas.setHeight(primaryStage.getHeight());
            }
        };
        primaryStage.widthProperty().addListener(listener);
        primaryStage.heightProperty().addListener(listener);
    }
	
    /**
     * Builds the File, Edit, Tools and Help menus inside a VBox for the top of the border pane.
     * Each item's handler reads mapData and mapUI when it runs, not when the menu is built, so the
     * handlers follow whichever map is current.
     */
    private VBox createMenuBar() {
    	MenuBar menuBar = new MenuBar();

        Menu menuFile = new Menu("File");
        Menu menuEdit = new Menu("Edit");
        Menu menuTools = new Menu("Tools");
        Menu menuHelp = new Menu("Help");
        menuBar.getMenus().addAll(menuFile, menuEdit, menuTools, menuHelp);
        
        VBox box = new VBox();
        box.getChildren().addAll(menuBar);

        MenuItem newMap = new MenuItem("New");
        // These accelerators use Alt with a letter, so Alt+N opens the setup window, while Undo
        // and Redo below use Control with Z and Y.
        newMap.setAccelerator(new KeyCodeCombination(KeyCode.N, KeyCombination.ALT_DOWN));
        newMap.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
            	Stage stage= new Stage();
        		// The setup screen is given this MapScreen and is started in a new Stage of its
        		// own, separate from the main window.
        		SetupScreen ss = new SetupScreen(MapScreen.this);
        		ss.start(stage);
        		stage.show();
            }
        });
        
        MenuItem openMap = new MenuItem("Open");
        openMap.setAccelerator(new KeyCodeCombination(KeyCode.O, KeyCombination.ALT_DOWN));
        openMap.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
            	// The chooser starts in the folder remembered by updateLastUsedDir; on first use
            	// the preference is missing, getLastUsedDir returns null and the chooser falls
            	// back to its default folder.
            	File d = getLastUsedDir();
            	FileChooser fc = new FileChooser();
            	fc.setInitialDirectory(d);
            	File f = fc.showOpenDialog(null);
            	// A cancelled chooser returns null, in which case nothing is loaded and the
            	// current map stays.
            	if( f != null ) {
            		loadFile(f);
            	}
            }
        });

        MenuItem saveMap = new MenuItem("Save");
        saveMap.setAccelerator(new KeyCodeCombination(KeyCode.S, KeyCombination.ALT_DOWN));
        saveMap.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
            	FileChooser fc = new FileChooser();
            	// This chooser does not start in the remembered folder; saveFile records the
            	// chosen file's folder afterwards.
            	File f = fc.showSaveDialog(null);
            	if( f != null ) {
            		saveFile(f);
            	}
            }
        });
        
        MenuItem exportMap = new MenuItem("Export");
        exportMap.setAccelerator(new KeyCodeCombination(KeyCode.E, KeyCombination.ALT_DOWN));
        exportMap.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
            	FileChooser fc = new FileChooser();
            	// exportImage writes PNG data whatever extension the user typed in the chooser.
            	File f = fc.showSaveDialog(null);
            	if( f != null ) {
            		exportImage(f);
            	}
            }
        });
        
        MenuItem exit = new MenuItem("Exit");
        exit.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
            	// Ends the JVM at once with status 0; no prompt to save the map is shown.
            	System.exit(0);
            }
        });
        
        menuFile.getItems().addAll(newMap, exit);

		// undo redo
		MenuItem undoItem = new MenuItem("Undo");
		undoItem.setAccelerator(new KeyCodeCombination(KeyCode.Z, KeyCombination.CONTROL_DOWN));
		undoItem.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
            	// After the handler reverts a step, the drawers are refreshed from the restored
            	// selection; updateSelectionControls turns undo recording off while doing so, so
            	// the refresh does not itself add new steps.
            	undoRedoHandler.handleUndo(t);
              	updateSelectionControls();
            }
		});

		MenuItem redoItem = new MenuItem("Redo");
		redoItem.setAccelerator(new KeyCodeCombination(KeyCode.Y, KeyCombination.CONTROL_DOWN));
		redoItem.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
            	// Same refresh as for Undo, so the drawer controls show the values that the redo
            	// put back.
            	undoRedoHandler.handleRedo(t);
              	updateSelectionControls();
            }
		});
		menuEdit.getItems().addAll(undoItem,redoItem);


        MenuItem genRiversItem = new MenuItem("Generate Rivers");
        genRiversItem.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
        		Dialog<ButtonType> d = new Dialog<ButtonType>();
		    	d.setTitle("Generate Rivers");
		    	d.setHeaderText("Enter the number of rivers to add.");
		    	
		    	GridPane grid = new GridPane();
		    	grid.setHgap(10);
		    	grid.setVgap(10);
		    	grid.setPadding(new Insets(10,10,10,10));

		    	grid.add(new Label("# Rivers:"), 0, 0);

		    	// Spinner from 1 to 400 rivers, starting at 10; it is editable, so a typed count
		    	// is also accepted.
		    	Spinner<Integer> riversSpinner = new Spinner<Integer>(1, 400, 10);
		    	riversSpinner.setEditable(true);
		    	grid.add(riversSpinner, 1, 0);

		    	d.getDialogPane().setContent(grid);
		    	ButtonType yes = new ButtonType("OK");
		    	ButtonType cancel = new ButtonType("Cancel");
		    	d.getDialogPane().getButtonTypes().addAll(yes, cancel);
		    	
		    	Optional<ButtonType> result = d.showAndWait();
		    	// Only the OK button adds rivers; Cancel or closing the dialog leaves the map
		    	// unchanged.
		    	if (result.isPresent() && result.get() == yes) {
		    		// Rivers are built from the terrain of the level now shown and appended to
		    		// mapData's shape list with the model constants 346.0 and 300.0; no UndoAction
		    		// is pushed, so Undo does not take them back.
		    		mapData.getShapes().addAll(MapLogic.addRivers(mapData.getTerrain(mapUI.viewLevel),
		    				mapData.getHexOrientation(), 346.0, 300.0, riversSpinner.getValue()));
		    		mapUI.draw();
		    	}
            }
        });

        MenuItem genCoastsItem = new MenuItem("Generate Coasts");
        genCoastsItem.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
    			// Coastline shapes for the shown level are appended in one step and the map
    			// redrawn; as with rivers no undo entry is recorded.
    			mapData.getShapes().addAll(MapLogic
    					.addCoastlines(mapData.getTerrain(mapUI.viewLevel), mapData.getHexOrientation()));
    			mapUI.draw();
            }
        });

        MenuItem genEmpiresItem = new MenuItem("Generate Nations/Empires");
        genEmpiresItem.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
        		Dialog<ButtonType> d = new Dialog<ButtonType>();
		    	d.setTitle("Generate Nations/Empires");
		    	d.setHeaderText("Enter the number of nations/empires to add.");
		    	
		    	GridPane grid = new GridPane();
		    	grid.setHgap(10);
		    	grid.setVgap(10);
		    	grid.setPadding(new Insets(10,10,10,10));

		    	grid.add(new Label("# Nations/Empires:"), 0, 0);

		    	// Spinner from 1 to 400 nations, default 5; the generated result is added to the
		    	// features list rather than to the shapes.
		    	Spinner<Integer> empiresSpinner = new Spinner<Integer>(1, 400, 5);
		    	empiresSpinner.setEditable(true);
		    	grid.add(empiresSpinner, 1, 0);

		    	d.getDialogPane().setContent(grid);
		    	ButtonType yes = new ButtonType("OK");
		    	ButtonType cancel = new ButtonType("Cancel");
		    	d.getDialogPane().getButtonTypes().addAll(yes, cancel);
		    	
		    	Optional<ButtonType> result = d.showAndWait();
		    	if (result.isPresent() && result.get() == yes) {
		    		// The features returned for the chosen count are appended to mapData's feature
		    		// list and drawn, without an undo entry.
		    		mapData.getFeatures().addAll(MapLogic.addCities(mapData.getTerrain(mapUI.viewLevel),
		    				mapData.getHexOrientation(), empiresSpinner.getValue()));
		    		mapUI.draw();
		    	}
            }
        });

        MenuItem worldInfoItem = new MenuItem("World Info");
        worldInfoItem.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
              	Stage stage= new Stage();
              	// The world book window receives mapData.getInformation() and is started and shown
              	// in a new Stage.
              	WorldBook wb = new WorldBook(mapData.getInformation());
              	wb.start(stage);
              	stage.show();
            }
        });
        
        menuTools.getItems().addAll(genCoastsItem, genRiversItem);

        MenuItem license = new MenuItem("License");
        license.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
            	Dialog<ButtonType> d = new Dialog<ButtonType>();
    	    	d.setTitle("Worldographer/Hexographer 2 End User License");
    	    	d.setHeaderText("Worldographer/Hexographer 2 End User License");
    	    	
    	    	WebView view = new WebView();
            	view.setMinSize(300, 300);
            	view.setPrefSize(550, 550);
            	
            	// Reuses the license page builder with a single OK button, since acceptance was
            	// already stored at start.
            	getEndUserLicenseWebView(view);
            	d.getDialogPane().setContent(view);
    	    	ButtonType yes = new ButtonType("OK");
    	    	d.getDialogPane().getButtonTypes().addAll(yes);
    	    	
    	    	d.showAndWait();
            }
        });

        
        MenuItem about = new MenuItem("About");
        about.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
            	Dialog<ButtonType> d = new Dialog<ButtonType>();
    	    	d.setTitle("Worldographer/Hexographer 2 About");
    	    	d.setHeaderText("Feature Plans");
    	    	
    	    	WebView view = new WebView();
            	view.setMinSize(300, 300);
            	view.setPrefSize(550, 550);
            	
            	// Same page as the first-run preview dialog, shown with a single OK button.
            	getWhatsInOutWebView(view);
            	d.getDialogPane().setContent(view);
    	    	ButtonType yes = new ButtonType("OK");
    	    	d.getDialogPane().getButtonTypes().addAll(yes);
    	    	
    	    	d.showAndWait();
            }
        });
        
        menuHelp.getItems().addAll(about, license);
        return box;
    }
 	/**
 	 * Draws mapUI.snapShotCanvas, takes a snapshot of it at its own width and height, converts it
 	 * to an AWT image and writes it as PNG to the chosen file.
 	 */
 	private void exportImage(File f) {
		SnapshotParameters ssparams = new SnapshotParameters();
		
		mapUI.snapShotCanvas.draw();
		// The target image is sized from the canvas with fractional parts cut off: a 2000.6 by
		// 1500.2 canvas gives a 2000 by 1500 image.
		WritableImage wi = new WritableImage((int)mapUI.snapShotCanvas.getWidth(), (int)mapUI.snapShotCanvas.getHeight() );
		WritableImage writableImage = mapUI.snapShotCanvas.snapshot(ssparams, wi);
 	    
        try {
        	FileOutputStream fos = new FileOutputStream(f);
        	BufferedImage bi = new BufferedImage(400, 400, BufferedImage.TYPE_INT_ARGB);
        	bi = SwingFXUtils.fromFXImage(writableImage, bi);
        	// ImageIO works on AWT images, so the JavaFX snapshot is first converted with
        	// SwingFXUtils before being written as PNG.
        	ImageIO.write(bi, "png", fos);
        	
            fos.flush();
            fos.close();
            System.out.println("out:"+f);
        	// The folder is remembered only after a successful write; any exception skips this and
        	// prints a short message to standard error instead.
        	updateLastUsedDir(f.getParentFile());
        } catch(Exception e) {
        	System.err.println("Image not saved to disk");
        }
        System.out.println("out2:"+f);
	}

	/**
	 * Parses a map XML file into a key-value map with the keys startNewMap expects, then starts a
	 * new map from it. The folder is remembered first, even when parsing later fails.
	 */
	private void loadFile(File f) {
		updateLastUsedDir(f.getParentFile());
		Map<String, Object> data = new HashMap<String, Object>();
 	    try {
 	        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
 	        // no external entities or DTDs are resolved while reading a map file
 	        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
 	        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
 	        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
 	        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
 	        InputSource inputSource = new InputSource();
 	        inputSource.setCharacterStream(new FileReader(f));
 	        // The whole file is parsed into a DOM before any reading, so a malformed file fails
 	        // here and no map state has been touched.
 	        Document doc = documentBuilder.parse(inputSource);
 	        
 	       // Order matters: readFeatures calls readLabels, which stores an empty 'labels' list for
 	       // a feature without a label, and readLabelsHelper runs later and replaces that entry
 	       // with the map's own labels when the file has a labels element.
 	       readTerrain(data, doc);
 	       readFeatures(data, doc);
 	       readShapes(data, doc);
 	       readLabelsHelper(data, doc);
 	        
 	    } catch (Exception e) {
 	        // Any exception in parsing or in the read steps, such as a missing number that cannot
 	        // be parsed, is printed and the method returns before startNewMap, so the current map
 	        // stays in place.
 	        e.printStackTrace();
 	    	return;
 	    }
 	    startNewMap(data);
	}
	
	/**
	 * Reads only the first labels element in the document; a file without one leaves whatever
	 * 'labels' entry readFeatures may have stored.
	 */
	private void readLabelsHelper(Map<String, Object> data, Document doc) {
        NodeList labelsnode= doc.getElementsByTagName("labels");
        Element el = (Element)labelsnode.item(0);
        if( el != null ) {
        	readLabels(data, el.getElementsByTagName("label"), null);	//The main map labels (not labels on features)
        }
	}
	
	/**
	 * Builds a MapShape for each shape element from its attributes: levels, points, flags, stroke
	 * type, effect values, layer, textures and colors, then stores the list under 'shapes'.
	 */
	private void readShapes(Map<String, Object> data, Document doc) {
		NodeList shapesnode = doc.getElementsByTagName("shapes");
        Element el = (Element)shapesnode.item(0);
        NodeList mss = el.getElementsByTagName("shape");
        List<MapShape> mapshapes = new ArrayList<MapShape>();
        
        for (int i = 0; i < mss.getLength(); i++) {
        	Element ms = (Element) mss.item(i);
        	// valueOf throws for a name that is not a ViewLevel constant, which aborts the whole
        	// load through the catch in loadFile.
        	MapData.ViewLevel hvl = MapData.ViewLevel.valueOf(ms.getAttribute("highestViewLevel"));
        	MapData.ViewLevel cvl = MapData.ViewLevel.valueOf(ms.getAttribute("currentShapeViewLevel"));
        	ms.getAttribute("type");

        	
        	NodeList pts = ms.getElementsByTagName("point");
        	List<Double> xsys = new ArrayList<Double>();
        	for(int j = 0; j < pts.getLength()*2; j++) {
        		Element pt = (Element)pts.item(j/2);
            	
            	xsys.add(Double.valueOf(pt.getAttribute("x")));
            	xsys.add(Double.valueOf(pt.getAttribute("y")));
        	}
            Polygon p = new Polygon();
            p.getPoints().addAll(xsys);

        	String tags = ms.getAttribute("tags");
        	boolean isWorld = Boolean.parseBoolean(ms.getAttribute("isWorld"));
        	boolean isContinent = Boolean.parseBoolean(ms.getAttribute("isContinent"));
        	boolean isKingdom = Boolean.parseBoolean(ms.getAttribute("isKingdom"));
        	boolean isProvince = Boolean.parseBoolean(ms.getAttribute("isProvince"));
        	boolean isGMOnly = Boolean.parseBoolean(ms.getAttribute("isGMOnly"));
        	boolean isCurve = Boolean.parseBoolean(ms.getAttribute("isCurve"));
        	String st1 = ms.getAttribute("strokeType");
        	// numeric stroke types map to their enum names
        	if (st1.equals("0"))
        	{
        		st1 = "SIMPLE";
        	}
        	if (st1.equals("1"))
        	{
        		st1 = "DASHED";
        	}
        	if (st1.equals("2"))
        	{
        		st1 = "DOTTED";
        	}
        	// After the mapping both the digits 0, 1 and 2 and the enum names themselves are
        	// accepted; any other text makes valueOf throw.
        	MapShape.StrokeType st = MapShape.StrokeType.valueOf(st1);
        	
        	MapShape mapshape = new MapShape(hvl, cvl, p, isCurve, st, isGMOnly, tags, isWorld, isContinent, isKingdom, isProvince);
        	// Boolean.parseBoolean gives false for a missing attribute, so the four effect flags
        	// default to off, but the eleven numeric effect values below have no fallback and a
        	// missing one aborts the load.
        	mapshape.setSnapVertices(Boolean.parseBoolean(ms.getAttribute("isSnapVertices")));
        	mapshape.setDropShadow(Boolean.parseBoolean(ms.getAttribute("isDropShadow")));
        	mapshape.setInnerShadow(Boolean.parseBoolean(ms.getAttribute("isInnerShadow")));
        	mapshape.setBoxBlur(Boolean.parseBoolean(ms.getAttribute("isBoxBlur")));
        	mapshape.setDsSpread(Double.valueOf(ms.getAttribute("dsSpread")));
        	mapshape.setDsRadius(Double.valueOf(ms.getAttribute("dsRadius")));
        	mapshape.setDsOffsetX(Double.valueOf(ms.getAttribute("dsOffsetX")));
        	mapshape.setDsOffsetY(Double.valueOf(ms.getAttribute("dsOffsetY")));
        	mapshape.setInsChoke(Double.valueOf(ms.getAttribute("insChoke")));
        	mapshape.setInsRadius(Double.valueOf(ms.getAttribute("insRadius")));
        	mapshape.setInsOffsetX(Double.valueOf(ms.getAttribute("insOffsetX")));
        	mapshape.setInsOffsetY(Double.valueOf(ms.getAttribute("insOffsetY")));
        	mapshape.setBbWidth(Double.valueOf(ms.getAttribute("bbWidth")));
        	mapshape.setBbHeight(Double.valueOf(ms.getAttribute("bbHeight")));
        	mapshape.setBbIterations(Integer.valueOf(ms.getAttribute("bbIterations")));
        	// The layer must be a MapData.Layer constant name, as written by the shape's XML;
        	// anything else throws.
        	mapshape.setMapLayer(MapData.Layer.valueOf(ms.getAttribute("mapLayer")));
        	
        	String filltexture = ms.getAttribute("fillTexture");	//Texture name is a key into TextureType.ALL_TEXTURES
        	// A missing attribute reads as an empty string from the DOM, which is not a key in
        	// ALL_TEXTURES, so no texture fill is set and the shape keeps its constructed fill.
        	if(filltexture != null) {
        		TextureType tt = TextureType.ALL_TEXTURES.get(filltexture);
        		if(tt != null && tt.getIcon() != null) {
                	Image fillicon = tt.getIcon();
                	// The pattern tile is 100 by 173 model units anchored at the origin and not
                	// proportional, so the pattern is laid in absolute coordinates and lines up
                	// across neighboring shapes.
                	mapshape.getShape().setFill(new ImagePattern(fillicon, 0, 0, 100, 173, false));
                    mapshape.setFillTexture(TextureType.ALL_TEXTURES.get(filltexture));
        		}
        	}
        	String stroketexture = ms.getAttribute("strokeTexture");	//Texture name is a key into TextureType.ALL_TEXTURES
        	if(stroketexture != null) {
        		TextureType tt = TextureType.ALL_TEXTURES.get(stroketexture);
        		if(tt != null && tt.getIcon() != null) {
	            	Image strokeicon = tt.getIcon();
	            	// Stroke textures use the same fixed 100 by 173 tile as fills.
	            	mapshape.getShape().setStroke(new ImagePattern(strokeicon, 0, 0, 100, 173, false));
	                mapshape.setStrokeTexture(TextureType.ALL_TEXTURES.get(stroketexture));
        		}
	        }
        	
        	
        	String dscolorstr = ms.getAttribute("dsColor");
        	if(dscolorstr != null) {
        		// Colors are stored as four comma-separated doubles, red, green, blue and opacity,
        		// each 0 to 1, as saveFile writes them: '0.0,0.4,0.6,1.0' gives an opaque
        		// blue-green.
        		String[] vals = dscolorstr.split(",");
        		Color c = new Color(Double.parseDouble(vals[0]),
        				Double.parseDouble(vals[1]),
        				Double.parseDouble(vals[2]),
        				Double.parseDouble(vals[3]));
 		    
        		mapshape.setDsColor(c);
        	}
        	
        	String inscolorstr = ms.getAttribute("insColor");
        	if(inscolorstr != null && !inscolorstr.equals("null")) {
        		String[] vals = inscolorstr.split(",");
        		Color c = new Color(Double.parseDouble(vals[0]),
        				Double.parseDouble(vals[1]),
        				Double.parseDouble(vals[2]),
        				Double.parseDouble(vals[3])
        				);
 		    
        		mapshape.setDsColor(c);
        	}
        	
        	// Stroke width is stored in model scale, not in spinner units; createNewCurrentShape
        	// divides the spinner value by 346 before setting it.
        	mapshape.getShape().setStrokeWidth(Double.valueOf(ms.getAttribute("strokeWidth")));

        	
        	String strokecolorstr = ms.getAttribute("strokeColor");
        	// Empty text and the literal 'null' are both skipped, so a shape saved without a
        	// stroke color keeps whatever stroke it already has, including a texture set above.
        	if(strokecolorstr != null && !strokecolorstr.equals("null") && !strokecolorstr.equals("")) {
	        		String[] vals = strokecolorstr.split(",");
	        		Color c = new Color(Double.parseDouble(vals[0]),
	        				Double.parseDouble(vals[1]),
	        				Double.parseDouble(vals[2]),
	        				Double.parseDouble(vals[3])
	        				);
	 		    
	                mapshape.getShape().setStroke(c);
        	}
        	// A color fill set here replaces a texture fill set above, because setFill is called
        	// last.
        	String fillcolorstr = ms.getAttribute("fillColor");
        	if(fillcolorstr != null && !fillcolorstr.equals("null") && !fillcolorstr.equals("")) {
	        		String[] vals = fillcolorstr.split(",");
	        		Color c = new Color(Double.parseDouble(vals[0]),
	        				Double.parseDouble(vals[1]),
	        				Double.parseDouble(vals[2]),
	        				Double.parseDouble(vals[3])
	        				);
	 		    
	                mapshape.getShape().setFill(c);
        	}
        	
        	mapshapes.add(mapshape);
        }
        
        // The list is stored even when it is empty, so a successful read always leaves a 'shapes'
        // entry for MapData.
        data.put("shapes", mapshapes);
	}
	
	
	
	
	/**
	 * Each label is positioned only at the WORLD level, matching saveFile, which writes only the
	 * world location of every label.
	 */
	private void readLabels(Map<String, Object> data, NodeList labels, Feature feature) {	//Also called for labels "on" feature icons like Cities (thus the Feature param)
		MapLabel label = null;
		List<MapLabel> labellist = new ArrayList<MapLabel>();
	    for (int i = 0; i < labels.getLength(); i++) {
	    	Element l = (Element)labels.item(i);
	    	double lx = Double.valueOf(l.getAttribute("x"));
        	double ly = Double.valueOf(l.getAttribute("y"));
	        String style = l.getAttribute("style");
	        String fontface = l.getAttribute("fontFace");
	        
	        String colorString = l.getAttribute("color");
	        Color color = null;
	        // Color is optional: a missing, empty or 'null' value leaves it null, and MapLabel
	        // receives null as is; the outline color below follows the same rule.
	        if( colorString != null && !"".equals(colorString) && !"null".equals(colorString)) {
	        	String[] vals = colorString.split(",");
	        	color = new Color(Double.parseDouble(vals[0]),
	        			Double.parseDouble(vals[1]),
	        			Double.parseDouble(vals[2]),
	        			Double.parseDouble(vals[3])
	        			);
	        }
	        
	        String outlineColorString = l.getAttribute("outlineColor");
	        Color outlineColor = null;
	        if( outlineColorString != null && !"".equals(outlineColorString) && !"null".equals(outlineColorString)) {
	        	String[] vals = outlineColorString.split(",");
	        	outlineColor = new Color(Double.parseDouble(vals[0]),
	        			Double.parseDouble(vals[1]),
	        			Double.parseDouble(vals[2]),
	        			Double.parseDouble(vals[3])
	        			);
	        }
	        
	        String ltags = l.getAttribute("tags");
	    	// rotate and scale have no fallback; Double.parseDouble throws on an empty string,
	    	// aborting the load.
	    	double lrotate = Double.parseDouble(l.getAttribute("rotate"));
	    	double lscale = Double.parseDouble(l.getAttribute("scale"));
	    	boolean lisBold = Boolean.parseBoolean(l.getAttribute("isBold"));
	    	boolean lisItalic = Boolean.parseBoolean(l.getAttribute("isItalic"));
	    	boolean lisWorld = Boolean.parseBoolean(l.getAttribute("isWorld"));
	    	boolean lisContinent = Boolean.parseBoolean(l.getAttribute("isContinent"));
	    	boolean lisKingdom = Boolean.parseBoolean(l.getAttribute("isKingdom"));
	    	boolean lisProvince = Boolean.parseBoolean(l.getAttribute("isProvince"));
	    	boolean lisGMOnly = Boolean.parseBoolean(l.getAttribute("isGMOnly"));
	    	// The text comes from the element's content, which the XML parser unescapes, undoing
	    	// what escapeXml did in getLabelXML.
	    	String text = l.getTextContent();
	    	
	    	label = new MapLabel(style, text, fontface, color, outlineColor, lrotate, lscale, 
	    			lisWorld, lisContinent, lisKingdom, lisProvince,
	    			lisBold, lisItalic, lisGMOnly, ltags);
            label.setLocation(MapData.ViewLevel.WORLD, lx, ly);
            if( feature != null ) {
            	feature.setLabel( label );
            	return;	// a feature takes a single label, so just return.
            } else {
            	labellist.add(label);
            }
	    }
	    // Also reached when a feature has no label element, in which case an empty list is stored
	    // here and later replaced by readLabelsHelper.
	    data.put("labels", labellist);
	}

	private void readFeatures(Map<String, Object> data, Document doc) {
		// getElementsByTagName searches the whole document in document order, so every feature
		// element is found wherever it sits.
		NodeList fs = doc.getElementsByTagName("feature");
		List<Feature> features = new ArrayList<>();

		for (int i = 0; i < fs.getLength(); i++) {
			Element f = (Element) fs.item(i);
			double x = Double.valueOf(f.getAttribute("x"));
			double y = Double.valueOf(f.getAttribute("y"));
			String type = f.getAttribute("type");
			double rotate = Double.parseDouble(f.getAttribute("rotate"));
			double scale = Double.parseDouble(f.getAttribute("scale"));
			double scaleHt = Double.parseDouble(f.getAttribute("scaleHt"));

			String tags = f.getAttribute("tags");
			
			// Level flags default to false when missing, because Boolean.parseBoolean is true only
			// for the text 'true' in any case.
			boolean isWorld = Boolean.parseBoolean(f.getAttribute("isWorld"));
			boolean isContinent = Boolean.parseBoolean(f.getAttribute("isContinent"));
			boolean isKingdom = Boolean.parseBoolean(f.getAttribute("isKingdom"));
			boolean isProvince = Boolean.parseBoolean(f.getAttribute("isProvince"));
			
			// saveFile writes the override color as the "color" attribute
			String overrideColorString = f.getAttribute("color");
			Color overrideColor = null;
			if(overrideColorString != null && !"".equals(overrideColorString) && !"null".equals(overrideColorString)) {
				String[] vals = overrideColorString.split(",");
				overrideColor = new Color(Double.parseDouble(vals[0]), Double.parseDouble(vals[1]), Double.parseDouble(vals[2]), Double.parseDouble(vals[3]));
			}
			boolean isGMOnly = Boolean.parseBoolean(f.getAttribute("isGMOnly"));
			
			boolean isPlaceFreely = Boolean.parseBoolean(f.getAttribute("isPlaceFreely"));
			boolean isHideTerrainIcon = Boolean.parseBoolean(f.getAttribute("isHideTerrainIcon"));
			boolean isFillHexBottom = Boolean.parseBoolean(f.getAttribute("isFillHexBottom"));
			
			// The label argument is null here; readLabels attaches the feature's label right after
			// through setLabel.
			Feature feature = new Feature(type, isPlaceFreely, isHideTerrainIcon, isGMOnly, isFillHexBottom, rotate, overrideColor, scale, scaleHt, null, tags, isWorld, isContinent, isKingdom, isProvince);
			// Only label elements inside this feature element are passed, so the map's own labels
			// are not attached to it.
			readLabels(data, f.getElementsByTagName("label"), feature);
			// As with labels, only the WORLD location is read, since saveFile writes only that
			// one.
			feature.setLocation(MapData.ViewLevel.WORLD, x, y);

			features.add(feature);

		}
		data.put("features", features);
	}

	/**
	 * Rebuilds the world terrain grid from the first tiles element and adds fixed setup values for
	 * everything the file format does not store.
	 */
	private void readTerrain(Map<String, Object> data, Document doc) {
		NodeList tilesnode = doc.getElementsByTagName("tiles");
		Element el = (Element) tilesnode.item(0);
		// A missing or non-numeric tilesWide or tilesHigh throws here and aborts the load.
		int w = Integer.valueOf(el.getAttribute("tilesWide"));
		int h = Integer.valueOf(el.getAttribute("tilesHigh"));

		// The array is sized from tilesWide and tilesHigh; a tile whose x or y is out of range
		// throws, and cells without a tile element stay null.
		Terrain[][] t = new Terrain[w][h];
		NodeList tiles = el.getElementsByTagName("tile");
		for (int i = 0; i < tiles.getLength(); i++) {
			Element tile = (Element) tiles.item(i);
			int x = Integer.valueOf(tile.getAttribute("x"));
			int y = Integer.valueOf(tile.getAttribute("y"));
			t[x][y] = new Terrain(tile.getAttribute("type"));
		}

		data.put("terrain", t);
		// saveFile writes no hex size, orientation, projection or style, so a loaded map always
		// gets these defaults: 173 by 100 hexes, column layout, triangle size 10, flat projection,
		// isometric icons and an empty note map.
		data.put("hexWidth", 173.00);
		data.put("hexHeight", 100.00);
		data.put("hexOrientation", HexOrientation.COLUMNS);
		data.put("triangleSize", 10);
		data.put("mapProjection", MapProjection.FLAT);
		data.put("generateOneTerrain", false);
		data.put("solidTerrain", null);
		data.put("iconStyle", SetupScreen.TerrainStyle.Isometric);
		data.put("notes", new HashMap<>());

	}

	/**
	 * Stores the folder's absolute path under 'lastUsedDir' and flushes at once so the value is
	 * kept for the next run; a flush error is only printed.
	 */
	private void updateLastUsedDir(File dir) {
		Preferences prefs = Preferences.userRoot().node("com/obvibex/hexographer2");
		prefs.put("lastUsedDir", dir.getAbsolutePath());
		try {
			prefs.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the remembered folder as a File, or null when nothing has been stored yet; the path
	 * is not checked for existence here.
	 */
	private File getLastUsedDir() {
		Preferences prefs = Preferences.userRoot().node("com/obvibex/hexographer2");
		String f = prefs.get("lastUsedDir", null);
		if (f != null) {
			return new File(f);
		}
		else {
			return null;
		}
	}	

	/**
	 * Writes the map as hand-built XML in four sections, tiles, features, labels and shapes, the
	 * same elements loadFile reads; only the WORLD level of terrain and of locations is written.
	 */
	private void saveFile(File file) {
		updateLastUsedDir(file.getParentFile());
		StringBuilder sb = new StringBuilder("<map>\n");
		Terrain[][] t = mapData.getTerrain(MapData.ViewLevel.WORLD);
		// Width is the outer array length and height the inner one, so tile x is the first index,
		// matching new Terrain[w][h] in readTerrain; t[0] is read, so the grid needs at least one
		// column.
		sb.append("<tiles level=\"world\" tilesWide=\"" + t.length + "\" tilesHigh=\"" + t[0].length + "\">\n");
		for (int i = 0; i < t.length; i++) {
			for (int j = 0; j < t[i].length; j++) {
				// One tile element per cell: a 3 by 2 grid writes six tiles with x from 0 to 2 and
				// y from 0 to 1.
				sb.append("<tile x=\"" + i + "\" y=\"" + j + "\" type=\"" + t[i][j].getTypeName() + "\"/>\n");
			}
		}
		sb.append("</tiles>\n");

		sb.append("<features>\n");
		for (Feature f : mapData.getFeatures()) {
			Point2D loc = f.getLocation(MapData.ViewLevel.WORLD);
			sb.append("<feature type=\"" + f.getTypeName() + "\" x=\"" + loc.getX() + "\" y=\"" + loc.getY()
					+ "\" rotate=\"" + f.getRotate() + "\"");
			// Tags go through escapeXml, so quotes or ampersands typed into tags cannot end the
			// attribute early.
			sb.append(" scale=\"" + f.getScale() + "\" scaleHt=\"" + f.getScaleHt() + "\" tags=\"" + escapeXml(f.getTags()) + "\"");
			
			// A missing override color is written as the text 'null', which readFeatures treats as
			// no color.
			if(f.getOverrideColor() != null)
				sb.append(" color=\"" + f.getOverrideColor().getRed() + "," + f.getOverrideColor().getGreen() + "," + f.getOverrideColor().getBlue() + ","+ f.getOverrideColor().getOpacity() + "\"");
			else
				sb.append(" color=\"null\"");
			
			sb.append(" isGMOnly=\"" + f.isGMOnly() + "\" isPlaceFreely=\"" + f.isPlaceFreely() + "\"");
			sb.append(" isWorld=\"" + f.isWorld() + "\" isContinent=\"" + f.isContinent() + "\" isKingdom=\"" + f.isKingdom() + "\" isProvince=\"" + f.isProvince() + "\"");
			sb.append(" isFillHexBottom=\"" + f.isFillHexBottom() + "\" isHideTerrainIcon=\"" + f.isHideTerrainIcon() + "\">\n");
			// The label is nested inside the feature element, which is where readFeatures looks
			// for it with getElementsByTagName on that element.
			if (f.getLabel() != null)
				sb.append(getLabelXML(f.getLabel()));

			sb.append("</feature>\n");
		}
		sb.append("</features>\n");

		sb.append("<labels>\n");
		for (MapLabel ml : mapData.getMapLabels()) {
			sb.append(getLabelXML(ml));
		}
		sb.append("</labels>\n");

		sb.append("<shapes>\n");
		for (MapShape ms : mapData.getShapes()) {
			// Each shape writes its own element through getXMLString, whose attribute names
			// readShapes must match.
			sb.append(ms.getXMLString());
		}
		sb.append("</shapes>\n");

		sb.append("</map>");

		// try-with-resources closes the writer even when writing fails; an IOException is only
		// printed, with no message shown to the user.
		try (BufferedWriter w = new BufferedWriter(new FileWriter(file))){
			w.write(sb.toString());			 
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// escapes user text so it cannot break the saved XML
	private static String escapeXml(String s) {
		if (s == null)
			return null;
		// The ampersand must be replaced first; done later it would turn the '&lt;' just produced
		// into '&amp;lt;'. For example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Null passes
		// through, and string concatenation then writes the word null.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Builds one label element with the world location, style, font, colors, rotation, scale and
	 * flags as attributes and the escaped text as content; used for both the map's labels and
	 * labels nested in features.
	 */
	private String getLabelXML(MapLabel ml) {
		// A label with no world location is written at -1, -1 instead of failing.
		Point2D loc = ml.getLocation(MapData.ViewLevel.WORLD, -1, -1);
		StringBuilder sb = new StringBuilder("<label ");
		sb.append(" x=\"" + (loc != null ? loc.getX() : -1) + "\" y=\"" + (loc != null ? loc.getY() : -1) + "\" style=\"" + ml.getStyle() + "\" fontFace=\"" + ml.getFontFace() + "\"");
		if(ml.getColor() != null)
			sb.append(" color=\"" + ml.getColor().getRed() + "," + ml.getColor().getGreen() + "," + ml.getColor().getBlue() + ","+ ml.getColor().getOpacity() + "\"");
		else
			sb.append(" color=\"null\"");

		if(ml.getOutlineColor() != null)
			sb.append(" outlineColor=\"" + ml.getOutlineColor().getRed() + "," + ml.getOutlineColor().getGreen() + "," + ml.getOutlineColor().getBlue() + ","+ ml.getOutlineColor().getOpacity() + "\"");
		else
			sb.append(" outlineColor=\"null\"");

		sb.append(" rotate=\"" + ml.getRotate() + "\" scale=\"" + ml.getScale() + "\"");
		sb.append(" isBold=\"" + ml.isBold() + "\" isItalic=\"" + ml.isItalic() + "\"");
		sb.append(" isWorld=\"" + ml.isWorld() + "\" isContinent=\"" + ml.isContinent() + "\" isKingdom=\"" + ml.isKingdom() + "\" isProvince=\"" + ml.isProvince() + "\"");
		sb.append(" isGMOnly=\"" + ml.isGMOnly() + "\" tags=\"" + escapeXml(ml.getTags()) + "\">" + escapeXml(ml.getText()) + "</label>\n");
		return sb.toString();
	}

	/**
	 * Copies the values of the selected feature, label or shape into that drawer's controls; the
	 * object falls back to mapUI.currentShape when mapUI.getSelection() is null.
	 */
	private void updateSelectionControls() {
		// The flag must be restored on every exit path, and the early return for an empty
		// selection below does so too.
		undoEnabled = false;

		Object o = mapUI.getSelection();
		if(o == null) {
			o = mapUI.currentShape;			
		}
		
		if(o == null) {
			undoEnabled = true;
			return;//nothing is selected
		}

		if(o instanceof Feature) {
			Feature f = (Feature) o;
			featuresHideTerrainIconCB.setSelected(f.isHideTerrainIcon());
			featuresPlaceFreelyCB.setSelected(f.isPlaceFreely());
			featuresOverrideColorCB.setSelected(f.getOverrideColor() != null);
			featuresOverrideColorBGCP.setValue(f.getOverrideColor());
			featuresFillHexBottomCB.setSelected(f.isFillHexBottom());
			featuresScaleSpinner.getValueFactory().setValue(f.getScale());
			// A scale height of -1 means no separate height and shows as the checkbox off; the
			// height spinner then keeps its last value.
			if(f.getScaleHt() == -1) {
				featuresScaleHtCB.setSelected(false);
			}
			else {
				featuresScaleHtCB.setSelected(true);
				featuresScaleHtSpinner.getValueFactory().setValue(f.getScaleHt());
			}	
			featuresRotateSpinner.getValueFactory().setValue(f.getRotate());
			featuresGMOnlyCB.setSelected(f.isGMOnly());
			featuresTagsTF.setText(f.getTags());
			featuresLabelTF.setText(f.getLabel().getText());
			featureLabelStyleCombo.setValue(f.getLabel().getStyle());
			featuresLabelFontCombo.setValue(f.getLabel().getFontFace());
			
			featuresLabelColorCP.setValue(f.getLabel().getColor());
			featureLabelOutline.setSelected(f.getLabel().getOutlineColor() != null);			
			featuresLabelOutlineColorCP.setValue(f.getLabel().getOutlineColor());			
			featuresLabelScale.getValueFactory().setValue(f.getLabel().getScale());			
			featuresLabelBold.setSelected(f.getLabel().isBold());
			featuresLabelItalic.setSelected(f.getLabel().isItalic());
		}
		if(o instanceof MapLabel) {
			MapLabel ml = (MapLabel) o;
			labelTA.setText(ml.getText());
			labelColorBGCP.setValue(ml.getColor());
			labelOutlineCB.setSelected(ml.getOutlineColor() != null);			
			labelOutlineColorBGCP.setValue(ml.getOutlineColor());
			labelScaleSpinner.getValueFactory().setValue(ml.getScale());

			labelRotateSpinner.getValueFactory().setValue(ml.getRotate());
			labelGMOnlyCB.setSelected(ml.isGMOnly());
			labelBoldCB.setSelected(ml.isBold());
			labelItalicCB.setSelected(ml.isItalic());
			labelWorldCB.setSelected(ml.isWorld());
			labelContinentCB.setSelected(ml.isContinent());
			labelKingdomCB.setSelected(ml.isKingdom());
			labelProvinceCB.setSelected(ml.isProvince());
			labelTagsTF.setText(ml.getTags());

			labelFontCombo.getSelectionModel().select(ml.getFontFace());
			styleCombo.getSelectionModel().select(ml.getStyle());
		}
		if(o instanceof MapShape) {
			MapShape ms = (MapShape) o;
			shapesSnapCB.setSelected(ms.isSnapVertices());
			shapesGMOnlyCB.setSelected(ms.isGmOnly());
			// The three fill radios share fillgroup, so at most one stays selected; a fill that is
			// neither null, a Color nor an ImagePattern leaves all three off.
			shapesNoFillCB.setSelected(ms.getShape().getFill() == null);
			shapesColorFillFB.setSelected(ms.getShape().getFill() instanceof Color);
			shapesTextureFillFB.setSelected(ms.getShape().getFill() instanceof ImagePattern);

			shapesColorStrokeFB.setSelected(ms.getShape().getStroke() instanceof Color);
			shapesTextureStrokeFB.setSelected(ms.getShape().getStroke() instanceof ImagePattern);

			if(ms.getShape().getFill() instanceof Color)
				shapesFillCP.setValue((Color) ms.getShape().getFill());

			if(ms.getShape().getStroke() instanceof Color)
				shapesStrokeCP.setValue((Color) ms.getShape().getStroke());

			// Opacity is stored as a fraction and shown as a percent: 0.35 shows as 35.
			shapesOpacitySpinner.getValueFactory().setValue(ms.getShape().getOpacity() * 100);
			// Stroke width is stored divided by 346, so 5 in the spinner is about 0.01445 on the
			// shape and reads back as 5.
			strokeWidthSpinner.getValueFactory().setValue(ms.getShape().getStrokeWidth() * 346);

			shapesLayerCombo.getSelectionModel().select(ms.getMapLayer());

			if(ms.getShape().getStroke() instanceof ImagePattern)
				shapesTextureStrokeCombo.getSelectionModel().select(ms.getStrokeTexture());

			if(ms.getShape().getFill() instanceof ImagePattern)
				shapesTextureFillCombo.getSelectionModel().select(ms.getFillTexture());

			shapesTagsTF.setText(ms.getTags());

			strokeLineCapCombo.getSelectionModel().select(ms.getShape().getStrokeLineCap());
			strokeLineJoinCombo.getSelectionModel().select(ms.getShape().getStrokeLineJoin());
			strokeTypeCombo.getSelectionModel().select(ms.getStrokeType());

			// Arc values apply only to ovals; for other shapes the arc controls keep their
			// previous values.
			if(ms.getShape() instanceof Arc) {
				arcStartSpinner.getValueFactory().setValue(((Arc)ms.getShape()).getStartAngle());
				arcExtentSpinner.getValueFactory().setValue(((Arc)ms.getShape()).getLength());
				arcTypeCombo.getSelectionModel().select(((Arc)ms.getShape()).getType());
			}

			shapeDropShadowCB.setSelected(ms.isDropShadow());
			shapeInnerShadowCB.setSelected(ms.isInnerShadow());
			shapeBoxBlurCB.setSelected(ms.isBoxBlur());

			shapeDropShadowSpreadTF.getValueFactory().setValue(ms.getDsSpread());
			shapeDropShadowRadiusTF.getValueFactory().setValue(ms.getDsRadius());
			shapeDropShadowOffsetXTF.getValueFactory().setValue(ms.getDsOffsetX());
			shapeDropShadowOffsetYTF.getValueFactory().setValue(ms.getDsOffsetY());
			shapeDropShadowCP.setValue(ms.getDsColor());

			shapeInnerShadowChokeTF.getValueFactory().setValue(ms.getInsChoke());
			shapeInnerShadowRadiusTF.getValueFactory().setValue(ms.getInsRadius());
			shapeInnerShadowOffsetXTF.getValueFactory().setValue(ms.getInsOffsetX());
			shapeInnerShadowOffsetYTF.getValueFactory().setValue(ms.getInsOffsetY());
			shapeInnerShadowCP.setValue(ms.getInsColor());

			shapeBoxBlurWidthTF.getValueFactory().setValue(ms.getBbWidth());
			shapeBoxBlurHeightTF.getValueFactory().setValue(ms.getBbHeight());
			shapeBoxBlurIterTF.getValueFactory().setValue(ms.getBbIterations());
		}
		undoEnabled = true;
	}

    /**
     * Sets mapUI.hover to a vertex of the current shape, or to a feature or label location under
     * the pointer when that select tool is active, and clears it when nothing is under the
     * pointer.
     */
    private void handleMouseMoved(MouseEvent event) {
        boolean triggered = false;

        //Shape points
        if (mapUI.currentShape != null) {
            for (Point2D pt : mapUI.currentShape.getShapePoints()) {
                Point2D shapeptonscreen = mapUI.getScreenCoordsFromModelCoords(pt.getX(), pt.getY());
                // The hit test is a square of under 5 screen pixels each way around the model
                // point converted to screen coordinates: a vertex drawn at (200, 150) is hit from
                // 196 to 204 across and 146 to 154 down.
                double diffx = Math.abs(shapeptonscreen.getX() - event.getX());
                double diffy = Math.abs(shapeptonscreen.getY() - event.getY());
                if (diffx < 5 && diffy < 5) {
                    mapUI.hover = pt;
                    mapUI.draw();
                    triggered = true;
                    // The first vertex hit wins here; the feature and label loops below have no
                    // break, so for them the last match in list order wins.
                    break;
                }
            }
        }

        //Feature locations
        if (featuresSelectButton != null && featuresSelectButton.isSelected()) {
            for (Feature f : mapData.getFeatures()) {
                Point2D modelpt = f.getLocation(mapUI.getViewLevel());
                // A feature with no location at the shown level is skipped instead of being
                // converted to screen coordinates.
                if (modelpt == null) {
                    continue;
                }
                Point2D featureptonscreen = mapUI.getScreenCoordsFromModelCoords(modelpt.getX(), modelpt.getY());
                double diffx = Math.abs(featureptonscreen.getX() - event.getX());
                double diffy = Math.abs(featureptonscreen.getY() - event.getY());
                if (diffx < 5 && diffy < 5) {
                    mapUI.hover = f.getLocation(mapUI.getViewLevel());
                    mapUI.draw();
                    triggered = true;
                }
            }
        } else if (labelSelectButton != null && labelSelectButton.isSelected()) {
            //Label locations
            for (MapLabel ml : mapData.getMapLabels()) {
                Point2D mlptonscreen = mapUI.getScreenCoordsFromModelCoords(ml
                                .getLocation(mapUI.getViewLevel(), mapData.getContinentFactor(), mapData.getKingdomFactor())
                                .getX(),
                        ml.getLocation(mapUI.getViewLevel(), mapData.getContinentFactor(), mapData.getKingdomFactor()).getY());
                double diffx = Math.abs(mlptonscreen.getX() - event.getX());
                double diffy = Math.abs(mlptonscreen.getY() - event.getY());
                if (diffx < 5 && diffy < 5) {
                    mapUI.hover = ml.getLocation(mapUI.getViewLevel(), mapData.getContinentFactor(), mapData.getKingdomFactor());
                    mapUI.draw();
                    triggered = true;
                }
            }
        }
        // Redraws only when a stale hover has to be cleared, so moving over empty map does not
        // redraw on every event.
        if (mapUI.hover != null && triggered == false) {
            mapUI.hover = null;
            mapUI.draw();
        }
    }

    /**
     * Handles one drag event in order: paints terrain when a terrain button is active, extends a
     * shape being drawn, grabs a vertex on control-drag, otherwise grabs a feature or label under
     * the pointer, then moves whatever mapUI.draggingObject holds.
     */
    private void handleMouseDragged(MouseEvent event) {
        // Only terrain buttons carry a Terrain as user data, so dragging with one of them paints
        // every hex the pointer passes over.
        Object data = toggleGroup.getSelectedToggle().getUserData();
        if (data instanceof Terrain) {
            placeTerrain(event, (Terrain) data);
        }

        //Clicking on the map could be placing a new shape vertex, or selecting the current shape to move a vertex, or unselect everything and select a new feature or label
        if (!event.isShiftDown() && !event.isControlDown() && (mapUI.currentShape != null
                || newOvalButton.isSelected() || newPolygonButton.isSelected()
                || newLineButton.isSelected() || newCurveButton.isSelected())) {
            // Without shift or control, an open shape or an active new-shape tool turns each drag
            // event into an added point, and nothing else is done for that event.
            placeShapeOrAddPoints(event); //adds points or places shape
            return;
        } else if (event.isControlDown() && mapUI.currentShape != null && mapUI.draggingObject == null) {
            //Move points on currently selected shape
            for (Point2D pt : mapUI.currentShape.getShapePoints()) {
                Point2D shapeptonscreen = mapUI.getScreenCoordsFromModelCoords(pt.getX(), pt.getY());
                double diffx = Math.abs(shapeptonscreen.getX() - event.getX());
                double diffy = Math.abs(shapeptonscreen.getY() - event.getY());
                if (diffx < 5 && diffy < 5) {
                    // No break, so when two vertices lie within 5 pixels of the pointer the last
                    // one in the list is grabbed.
                    mapUI.draggingObject = pt;
                }
            }
        }

        // A feature or label is grabbed only when nothing is held yet, so once an object is picked
        // it stays held until release even if the pointer moves faster than it.
        if (mapUI.draggingObject == null) {
            //Feature locations
            for (Feature f : mapData.getFeatures()) {
                Point2D featureptonscreen = mapUI.getScreenCoordsFromModelCoords(f.getLocation(mapUI.getViewLevel()).getX(),
                        f.getLocation(mapUI.getViewLevel()).getY());
                double diffx = Math.abs(featureptonscreen.getX() - event.getX());
                double diffy = Math.abs(featureptonscreen.getY() - event.getY());
                if (diffx < 5 && diffy < 5) {
                    // The feature checkboxes are set to the grabbed feature, which matters because
                    // the move below reads featuresPlaceFreelyCB to decide whether to snap.
                    mapUI.selection = f;
                    if (f.getOverrideColor() != null) {
                        featuresOverrideColorCB.setSelected(true);
                        featuresOverrideColorBGCP.setValue(f.getOverrideColor());
                    } else {
                        featuresOverrideColorCB.setSelected(false);
                        featuresOverrideColorBGCP.setValue(null);
                    }
                    featuresPlaceFreelyCB.setSelected(f.isPlaceFreely());
                    featuresHideTerrainIconCB.setSelected(f.isHideTerrainIcon());
                    featuresGMOnlyCB.setSelected(f.isGMOnly());
                    featuresFillHexBottomCB.setSelected(f.isFillHexBottom());

                    mapUI.draggingObject = f;
                    // The start location is kept for the undo entry that handleMouseReleased
                    // pushes.
                    mapUI.dragStart = f.getLocation(mapUI.getViewLevel());
                    mapUI.draw();
                    break;
                }
            }
            //Label locations
            for (MapLabel ml : mapData.getMapLabels()) {
                Point2D mlptonscreen = mapUI.getScreenCoordsFromModelCoords(ml
                                .getLocation(mapUI.getViewLevel(), mapData.getContinentFactor(), mapData.getKingdomFactor())
                                .getX(),
                        ml.getLocation(mapUI.getViewLevel(), mapData.getContinentFactor(), mapData.getKingdomFactor()).getY());
                double diffx = Math.abs(mlptonscreen.getX() - event.getX());
                double diffy = Math.abs(mlptonscreen.getY() - event.getY());
                if (diffx < 5 && diffy < 5) {
                    mapUI.selection = ml;
                    labelTA.setText(ml.getText());
                    styleCombo.getSelectionModel().select(ml.getStyle());
                    if (ml.getColor() != null) {
                        labelColorBGCP.setValue(ml.getColor());
                    }
                    if (ml.getOutlineColor() != null) {
                        labelOutlineColorBGCP.setValue(ml.getOutlineColor());
                    }
                    labelFontCombo.getSelectionModel().select(ml.getFontFace());
                    labelTagsTF.setText(ml.getTags());
                    labelScaleSpinner.getValueFactory().setValue(ml.getScale());
                    labelRotateSpinner.getValueFactory().setValue(ml.getRotate());
                    labelGMOnlyCB.setSelected(ml.isGMOnly());
                    labelBoldCB.setSelected(ml.isBold());
                    labelItalicCB.setSelected(ml.isItalic());
                    labelWorldCB.setSelected(ml.isWorld());
                    labelContinentCB.setSelected(ml.isContinent());
                    labelKingdomCB.setSelected(ml.isKingdom());
                    labelProvinceCB.setSelected(ml.isProvince());

                    mapUI.draggingObject = ml;
                    mapUI.dragStart = ml.getLocation(mapUI.getViewLevel(), mapData.getContinentFactor(), mapData.getKingdomFactor());
                    mapUI.draw();
                    break;
                }
            }
        }

        if (mapUI.draggingObject != null) {
            double x = event.getX();
            double y = event.getY();
            // Snapping applies when Place Freely is off: the hex under the pointer is found and
            // the feature goes to its center. For column 3, row 2 integer math gives x = 3*346*3/4
            // + 173 = 778 + 173 = 951 and y = 2*300 + 300 = 900, as odd columns sit a further 150
            // lower.
            if (featuresPlaceFreelyCB.isSelected() == false && mapUI.draggingObject instanceof Feature) {
                Pair<Integer, Integer> coords = mapUI.getTerrainClicked(event.getX(), event.getY());
                if (mapData.getHexOrientation() == HexOrientation.COLUMNS) {
                    x = coords.getKey() * 346 * 3 / 4 + 346 / 2;
                    y = coords.getValue() * 300 + (coords.getKey() % 2 == 1 ? 300 : 150);
                }
                ((Feature) mapUI.draggingObject).setLocation(mapUI.getViewLevel(), x, y);
            } else if (mapUI.draggingObject instanceof Feature) {
                ((Feature) mapUI.draggingObject).setLocation(mapUI.getViewLevel(), mapUI.getModelCoordsFromPointClicked(x, y));
            } else if (mapUI.draggingObject instanceof MapLabel) {
                ((MapLabel) mapUI.draggingObject).setLocation(mapUI.getViewLevel(), mapUI.getModelCoordsFromPointClicked(x, y));
            } else if (event.isControlDown() && (mapUI.draggingObject instanceof Point2D)) {
                //moves a point of the current shape
                Point2D newpt = mapUI.getModelCoordsFromPointClicked(x, y);
                mapUI.currentShape.updatePoint((Point2D) mapUI.draggingObject, newpt);
                // The held object is replaced by newpt so the next drag event passes the point
                // just written to updatePoint as the one to replace.
                mapUI.draggingObject = newpt;
            }
            mapUI.draw();
        }
    }

    /**
     * Finishes a drag: puts a held feature or label at the release point with the same snap rules
     * as the drag, records an undo step for features, lets go of the object and redraws.
     */
    private void handleMouseReleased(MouseEvent event) {
        if (mapUI.draggingObject != null) {
            double x = event.getX();
            double y = event.getY();

            if (featuresPlaceFreelyCB.isSelected() == false && mapUI.draggingObject instanceof Feature) {
                Pair<Integer, Integer> coords = mapUI.getTerrainClicked(event.getX(), event.getY());
                if (mapData.getHexOrientation() == HexOrientation.COLUMNS) {
                    x = coords.getKey() * 346 * 3 / 4 + 346 / 2;
                    y = coords.getValue() * 300 + (coords.getKey() % 2 == 1 ? 300 : 150);
                }
                ((Feature) mapUI.draggingObject).setLocation(mapUI.getViewLevel(), x, y);
            } else if (mapUI.draggingObject instanceof Feature) {
                ((Feature) mapUI.draggingObject).setLocation(mapUI.getViewLevel(), mapUI.getModelCoordsFromPointClicked(x, y));
            } else if (mapUI.draggingObject instanceof MapLabel) {
                ((MapLabel) mapUI.draggingObject).setLocation(mapUI.getViewLevel(), mapUI.getModelCoordsFromPointClicked(x, y));
            }

            if (mapUI.draggingObject instanceof Feature) {
                //undo/redo
                Feature featureoldloc = (Feature) ((Feature) mapUI.draggingObject).clone();
                // Two clones give the undo entry an after and a before copy: this one has its
                // location set back to dragStart, and the second clone below holds the final
                // state.
                featureoldloc.setLocation(mapUI.getViewLevel(), mapUI.dragStart);

                undoRedoHandler.push(new UndoAction(
                        UndoAction.Action.MODIFY,
                        UndoAction.Thing.FEATURE,
                        mapUI.draggingObject,
                        ((Feature) mapUI.draggingObject).clone(),
                        featureoldloc,
                        null, null, null));

                mapUI.draggingObject = null;
            } else if (mapUI.draggingObject instanceof MapLabel) {
                // Labels are let go without an undo entry; only feature moves are recorded.
                mapUI.draggingObject = null;
            }

            mapUI.draw();
        }
    }

    /**
     * Looks for a note on the shown level within 50 model units of the click on both axes; without
     * a break, the last such note among the map's notes wins. A new note is only created here and
     * is not added to mapData by this method.
     */
    private Note findOrCreateNoteByLocation(Point2D coords) {
        Note found = null;
        for (Note candidate : mapData.getNotes().values()) {
            if (mapUI.getViewLevel() == candidate.getViewLevel()) {
                // Notes on other view levels are ignored even when their coordinates match.
                if (Math.abs(coords.getX() - candidate.getX()) < 50
                        && Math.abs(coords.getY() - candidate.getY()) < 50) {
                    found = candidate;
                }
            }
        }

        if (found == null) {
            found = new Note(mapUI.getViewLevel(), coords.getX(), coords.getY());
        }

        return found;
    }

    /**
     * Shows a modal dialog with a title field and an HTML editor filled from the note; the result
     * converter is handed the save button type, the note and both fields.
     */
    private void popNoteDialog(Note note) {
// Create the custom dialog.
        Dialog<Pair<String, String>> dialog = new Dialog<>();
        dialog.setTitle("Note: " + note.getTitle());
        dialog.setHeaderText("Note");

// Set the button types.
        ButtonType saveButtonType = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveButtonType, ButtonType.CANCEL);

// Create the title, details labels and fields.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        TextField title = new TextField(note.getTitle());
        title.setPromptText("Title");
        HTMLEditor details = new HTMLEditor();
        details.setHtmlText(note.getDetails());

        grid.add(new Label("Title:"), 0, 0);
        grid.add(title, 0, 1);
        grid.add(new Label("Details:"), 0, 2);
        grid.add(details, 0, 3);

        // The title field's focus request is posted with Platform.runLater, so it runs after
        // showAndWait has put the dialog on screen.
        dialog.getDialogPane().setContent(grid);

// Request focus on the title field by default.
        Platform.runLater(() -> title.requestFocus());

// Convert the result when a dialog button is clicked.
        dialog.setResultConverter(dialogButton -> _lambda$popNoteDialog$2(saveButtonType, note, title, details,
                dialogButton));

        // Blocks until Save, Cancel or close; the consumer that follows does nothing with the
        // result.
        Optional<Pair<String, String>> result = dialog.showAndWait();

        result.ifPresent(usernamePassword -> {
        });
    }


    /**
     * Dispatches a click by tool, in order: note, shape drawing (which returns), terrain select,
     * coastline, feature select, label select, shift-click vertex delete, shape select, and
     * finally placing a terrain, feature or label from the active toggle's user data.
     */
    private void handleMouseClicked(MouseEvent t) {

        // The note dialog opens and the click still goes on to the later checks; since noteButton
        // shares the toggle group, no other tool is active at that time and the placement step
        // finds no user data.
        if (noteButton.isSelected()) {
            Note n = findOrCreateNoteByLocation(mapUI.getModelCoordsFromPointClicked(t.getX(), t.getY()));
            popNoteDialog(n);
        }

        //shape drawing trumps all other actions
        if (!t.isShiftDown() && (mapUI.currentShape != null || newOvalButton.isSelected()
                || newPolygonButton.isSelected()|| newLineButton.isSelected()
                || newCurveButton.isSelected())) {

            // Without shift, an open shape or a new-shape tool takes every click, so the select
            // and placement branches below never run while drawing.
            placeShapeOrAddPoints(t);
            return;
        }

		if (terrainSelectButton.isSelected()) {
            Pair<Integer, Integer> coords = mapUI.getTerrainClicked(t.getX(), t.getY());
            // The clicked hex comes from the shown level's grid and becomes mapUI.selection before
            // the spinners are set, so the spinner listeners see it as the selected terrain.
            Terrain tx = mapData.getTerrain(mapUI.getViewLevel())[coords.getKey()][coords.getValue()];
            mapUI.selection = tx;
            terrainElevationSpinner.getValueFactory().setValue(tx.getElevation());
            // One spinner per key in Terrain.RESOURCE_KEYS, in the same order they were created in
            // createTerrainDrawer.
            for (int i = 0; i< Terrain.RESOURCE_KEYS.length; i++) {
                terrainResourceSpinners[i].getValueFactory().setValue(tx.getResources().get(Terrain.RESOURCE_KEYS[i]));
            }
            if (tx.getBackgroundColor() == null) {
                overrideColorCB.setSelected(false);
            } else {
                overrideColorCB.setSelected(true);
                overrideTerrainBGCP.setValue(tx.getBackgroundColor());

            }

            mapUI.draw();
		}

        if (terrainCoastlineButton.isSelected()) {
            Pair<Integer, Integer> coords = mapUI.getTerrainClicked(t.getX(), t.getY());

            // Adds coastline shapes for just the clicked hex to mapData's shape list, using the
            // shown level's terrain.
            MapLogic.addCoastlineToHex(mapData.getTerrain(mapUI.getViewLevel()), mapData.getHexOrientation(), mapData.getShapes(),coords.getKey(), coords.getValue());
            mapUI.draw();
        }

		if (featuresSelectButton.isSelected()) {
		    boolean triggered = false;
			for (Feature f : mapData.getFeatures()) {
			    Point2D modelpt = f.getLocation(mapUI.getViewLevel());
			    if (modelpt != null) {

                    Point2D featureptonscreen = mapUI.getScreenCoordsFromModelCoords(modelpt.getX(), modelpt.getY());
                    double diffx = Math.abs(featureptonscreen.getX() - t.getX());
                    double diffy = Math.abs(featureptonscreen.getY() - t.getY());
                    // Same 5-pixel square test as for hovering; every hit updates the controls, so
                    // with overlapping features the last one in list order stays selected.
                    if (diffx < 5 && diffy < 5) {
                        mapUI.selection = f;
                        if (f.getOverrideColor() != null) {
                            featuresOverrideColorCB.setSelected(true);
                            featuresOverrideColorBGCP.setValue(f.getOverrideColor());
                        } else {
                            featuresOverrideColorCB.setSelected(false);
                            featuresOverrideColorBGCP.setValue(null);
                        }

                        featuresPlaceFreelyCB.setSelected(f.isPlaceFreely());
                        featuresHideTerrainIconCB.setSelected(f.isHideTerrainIcon());
                        featuresGMOnlyCB.setSelected(f.isGMOnly());
                        featuresFillHexBottomCB.setSelected(f.isFillHexBottom());
                        mapUI.draw();
                        triggered = true;

                    }
                }
            }
            // A click that hits no feature clears any selection and redraws.
            if (mapUI.selection != null && !triggered) {
                mapUI.selection = null;
                mapUI.draw();
            }

        }

        if (labelSelectButton.isSelected()) {
            boolean triggered = false;
            for (MapLabel ml : mapData.getMapLabels()) {
                // Labels are hit through their drawn bounding box rather than a point test, so
                // clicking anywhere on the text selects it.
                if (mapUI.canvas.isInsideLabelBoundingBox(ml, new Point2D(t.getX(), t.getY()))) {
                    mapUI.selection = ml;
                    labelTA.setText(ml.getText());
                    styleCombo.getSelectionModel().select(ml.getStyle());

                    if (ml.getColor() != null) {
                        labelColorBGCP.setValue(ml.getColor());
                    }
                    if (ml.getOutlineColor() != null) {
                        labelOutlineColorBGCP.setValue(ml.getOutlineColor());
                    }
                    // The outline checkbox shows whether the label has an outline color at all.
                    labelOutlineCB.setSelected(ml.getOutlineColor() != null);
                    labelFontCombo.getSelectionModel().select(ml.getFontFace());
                    labelTagsTF.setText(ml.getTags());
                    labelScaleSpinner.getValueFactory().setValue(ml.getScale());
                    labelRotateSpinner.getValueFactory().setValue(ml.getRotate());
                    labelGMOnlyCB.setSelected(ml.isGMOnly());
                    labelBoldCB.setSelected(ml.isBold());
                    labelItalicCB.setSelected(ml.isItalic());
                    labelWorldCB.setSelected(ml.isWorld());
                    labelContinentCB.setSelected(ml.isContinent());
                    labelKingdomCB.setSelected(ml.isKingdom());
                    labelProvinceCB.setSelected(ml.isProvince());
                    mapUI.draw();
                    triggered = true;
                }
            }

            if (mapUI.selection != null && !triggered) {
                mapUI.selection = null;
                mapUI.draw();
            }

        }

		//if shift-clicking on a point in a shape, delete it
        if (t.isShiftDown() && mapUI.currentShape != null && (
                newPolygonButton.isSelected() || newLineButton.isSelected()
                        || newCurveButton.isSelected() || shapesSelectButton.isSelected())) {
            // Shift-click removes every vertex of the current shape that lies within the 5-pixel
            // square around the click, while a drawing or shape select tool is active.
            for (Point2D pt : mapUI.currentShape.getShapePoints()) {
                Point2D shapeptonscreen = mapUI.getScreenCoordsFromModelCoords(pt.getX(), pt.getY());
                double diffx = Math.abs(shapeptonscreen.getX() - t.getX());
                double diffy = Math.abs(shapeptonscreen.getY() - t.getY());

                if (diffx < 5 && diffy < 5) {
                    mapUI.draggingObject = pt;
                    mapUI.currentShape.removePoint(pt);
                    mapUI.draw();
                }
            }
        }

        //Shape Selection and Fill guidance
        Point2D modelpt = mapUI.getModelCoordsFromPointClicked(t.getX(), t.getY());
        // Shapes are picked only when none is current; the test runs in model coordinates and
        // counts a click inside the shape or within 20 model units of any vertex.
        if (shapesSelectButton.isSelected() && mapUI.currentShape == null) {

            boolean triggered = false;
            for (int i = 0; i < mapData.getShapes().size(); i++) {
                MapShape ms = mapData.getShapes().get(i);

                if (ms.getShape().contains(modelpt) || isClickNearShapePoint(modelpt, ms.getShapePoints())) {
                    // No break: when shapes overlap, the last one in list order becomes current
                    // and its values are copied into the drawer.
                    mapUI.currentShape = ms;

                    strokeWidthSpinner.getValueFactory().setValue(ms.getShape().getStrokeWidth() * 347.0);
                    if (ms.getShape().getFill() == null) {
                        shapesNoFillCB.setSelected(true);

                    } else if (ms.getShape().getFill() instanceof Color) {
                        shapesColorFillFB.setSelected(true);
                        shapesFillCP.setValue((Color) ms.getShape().getFill());

                    } else if (ms.getShape().getFill() instanceof ImagePattern) {
                        shapesTextureFillFB.setSelected(true);
                        shapesTextureFillCombo.getSelectionModel().select(ms.getFillTexture());

                    } else {
                        shapesNoFillCB.setSelected(true);
                    }

                    shapesOpacitySpinner.getValueFactory().setValue(ms.getShape().getOpacity() * 100);
                    shapesTagsTF.setText(ms.getTags());
                    shapesLayerCombo.getSelectionModel().select(ms.getMapLayer());
                    shapesGMOnlyCB.setSelected(ms.isGmOnly());
                    shapesSnapCB.setSelected(ms.isSnapVertices());

                    shapeDropShadowCB.setSelected(ms.isDropShadow());
                    shapeInnerShadowCB.setSelected(ms.isInnerShadow());
                    shapeBoxBlurCB.setSelected(ms.isBoxBlur());

                    shapeDropShadowSpreadTF.getValueFactory().setValue(ms.getDsSpread());
                    shapeDropShadowRadiusTF.getValueFactory().setValue(ms.getDsRadius());
                    shapeDropShadowOffsetXTF.getValueFactory().setValue(ms.getDsOffsetX());
                    shapeDropShadowOffsetYTF.getValueFactory().setValue(ms.getDsOffsetY());
                    shapeDropShadowCP.setValue(ms.getDsColor());

                    shapeInnerShadowChokeTF.getValueFactory().setValue(ms.getInsChoke());
                    shapeInnerShadowRadiusTF.getValueFactory().setValue(ms.getInsRadius());
                    shapeInnerShadowOffsetXTF.getValueFactory().setValue(ms.getInsOffsetX());
                    shapeInnerShadowOffsetYTF.getValueFactory().setValue(ms.getInsOffsetY());
                    shapeInnerShadowCP.setValue(ms.getInsColor());

                    shapeBoxBlurWidthTF.getValueFactory().setValue(ms.getBbWidth());
                    shapeBoxBlurHeightTF.getValueFactory().setValue(ms.getBbHeight());
                    shapeBoxBlurIterTF.getValueFactory().setValue(ms.getBbIterations());

                    mapUI.draw();
                    triggered = true;
                }
            }
            if (mapUI.selection != null && !triggered) {
                mapUI.selection = null;
                mapUI.draw();
            }

        }


		//User may be placing a Terrain, Feature or Label
        Object o = toggleGroup.getSelectedToggle();
        // Placement needs an active toggle with user data; select tools, the note button and the
        // coastline button carry none and stop here.
        if (o == null)
            return;

        o = toggleGroup.getSelectedToggle().getUserData();
        if (o == null)
            return;

        // A terrain button's user data is a template Terrain, whose type placeTerrain copies into
        // the clicked hex.
        if (o instanceof Terrain) {
            placeTerrain(t, (Terrain)o);
        }

        else if (o instanceof Feature) {
            Feature f = (Feature)o;
            if (f == null)
                return;

            // The feature button's Feature supplies only its type name; every other value,
            // including the new label, comes from the current feature drawer controls.
            MapLabel ml = new MapLabel(
                    featureLabelStyleCombo.getSelectionModel().getSelectedItem(),
                    featuresLabelTF.getText(),
                    featuresLabelFontCombo.getSelectionModel().getSelectedItem(),
                    featuresLabelColorCP.getValue(),
                    featureLabelOutline.isSelected() ? featuresLabelOutlineColorCP.getValue() : null,
                    0,
                    featuresLabelScale.getValue(),
                    false,
                    false,
                    false,
                    false,
                    featuresLabelBold.isSelected(),
                    featuresLabelItalic.isSelected(),
                    false,
                    "");

            // Scale height is -1 when the independent height box is off, the value that means no
            // separate height.
            Feature fclone = new Feature(f.getTypeName(),
                    featuresPlaceFreelyCB.isSelected(),
                    featuresHideTerrainIconCB.isSelected(),
                    featuresGMOnlyCB.isSelected(),
                    featuresFillHexBottomCB.isSelected(),
                    (Double)featuresRotateSpinner.getValue(),
                    featuresOverrideColorCB.isSelected() ? featuresOverrideColorBGCP.getValue() : null,
                    (Double)featuresScaleSpinner.getValue(),
                    featuresScaleHtCB.isSelected() ? (Double)featuresScaleHtSpinner.getValue() : -1,
            ml,
                    featuresTagsTF.getText(),
                    featureWorldCB.isSelected(),
                    featureContinentCB.isSelected(),
                    featureKingdomCB.isSelected(),
                    featureProvinceCB.isSelected());


            double x = t.getX();
            double y = t.getY();
            // When snapping, COLUMNS and ROWS swap roles. For a row map, column 2 and row 1 give y
            // = 1*346*3/4 + 173 = 259 + 173 = 432 and x = 2*300 + 300 = 900, since odd rows shift
            // a further 150.
            if (!featuresPlaceFreelyCB.isSelected()) {
                Pair<Integer, Integer> coords = mapUI.getTerrainClicked(t.getX(), t.getY());
                if (mapData.getHexOrientation() == HexOrientation.COLUMNS) {
                    x = (coords.getKey() * 346 * 3) / 4 + 173;
                    y = coords.getValue() * 300 + (coords.getKey() % 2 == 1 ? 300 : 150);
                } else {
                    y = (coords.getValue() * 346 * 3) / 4 + 173;
                    x = coords.getKey() * 300 + (coords.getValue() % 2 == 1 ? 300 : 150);
                }
                fclone.setLocation(mapUI.getViewLevel(), x, y);

                //copy the feature's location to the other of the CONTINENT and WORLD views
                if (mapUI.getViewLevel() == MapData.ViewLevel.CONTINENT) {
                    // Only snapped placements are copied to the other level; a freely placed
                    // feature gets a location on the shown level alone.
                    mapData.updateFeatureLocationNewLevel(MapData.ViewLevel.WORLD, 2.5, fclone);
                }
                if (mapUI.getViewLevel() == MapData.ViewLevel.WORLD) {
                    mapData.updateFeatureLocationNewLevel(MapData.ViewLevel.CONTINENT, 2.5, fclone);
                }

            } else {
                fclone.setLocation(mapUI.getViewLevel(), mapUI.getModelCoordsFromPointClicked(x,y));
            }
            // The new feature is appended, so it is last in list order, and an ADD undo entry
            // records it.
            mapData.getFeatures().add(fclone);
            undoRedoHandler.push(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.FEATURE, fclone, null, null, null, null, null));
            mapUI.draw();
        }
        else if (o instanceof MapLabel) {

            if(o == null)
                return;

            // A new label is built from the labels drawer controls; the toggle's template label
            // only marks the tool.
            MapLabel ml = new MapLabel(

                    styleCombo.getSelectionModel().getSelectedItem(),
                    labelTA.getText(),
                    labelFontCombo.getSelectionModel().getSelectedItem(),
                    labelColorBGCP.getValue(),
                    labelOutlineCB.isSelected() ? labelOutlineColorBGCP.getValue() : null,
                    0,
                    labelScaleSpinner.getValue(),
                    labelWorldCB.isSelected(),
                    labelContinentCB.isSelected(),
                    labelKingdomCB.isSelected(),
                    labelProvinceCB.isSelected(),
                    labelBoldCB.isSelected(),
                    labelItalicCB.isSelected(),
                    labelGMOnlyCB.isSelected(),
                    labelTagsTF.getText());

            double x = t.getX();
            double y = t.getY();
            // Labels are placed at the exact click point converted to model coordinates, with no
            // hex snapping.
            ml.setLocation(mapUI.getViewLevel(), mapUI.getModelCoordsFromPointClicked(x,y));

            mapData.getMapLabels().add(ml);
            undoRedoHandler.push(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LABEL, ml, null, null, null, null, null));
            mapUI.draw();
        }

    }

    /**
     * Reports whether any vertex lies within 20 model units of the click on both axes; an empty
     * point list gives false.
     */
    private boolean isClickNearShapePoint(Point2D clickpt, List<Point2D> shapePoints) {
        for (Point2D shapept : shapePoints) {
            if (Math.abs(shapept.getX()-clickpt.getX()) < 20 &&
                    Math.abs(shapept.getY()-clickpt.getY()) < 20) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds the clicked point to the current shape, creating the shape on the first click; what the
     * click does depends on whether the shape is a Polygon, an Arc or a Path.
     */
    private void placeShapeOrAddPoints(MouseEvent event ){
        if(mapUI.currentShape == null){
            createNewCurrentShape();
            // The new shape joins mapData's list at once, so it is drawn while still being edited
            // and stays even if no further points are added.
            mapData.getShapes().add(mapUI.currentShape);
        }

        Point2D modelpt = mapUI.getModelCoordsFromPointClicked(event.getX(),event.getY());
        // Snapping rounds to the nearest multiple of 86 across and 75 down for column maps: x 130
        // becomes (130+43)/86*86 = 172 and y 110 becomes (110+37)/75*75 = 75. Row maps swap the
        // two steps.
        if(mapUI.currentShape.isSnapVertices()){
            if(mapData.getHexOrientation() == HexOrientation.COLUMNS){
                modelpt = new Point2D(((new Double(modelpt.getX()).intValue()+43)/86)*86,((new Double(modelpt.getY()).intValue()+37)/75)*75);
            } else {
                modelpt = new Point2D(((new Double(modelpt.getX()).intValue()+37)/75)*75,((new Double(modelpt.getY()).intValue()+43)/86)*86);
            }
        }

        // A held vertex from a control-drag blocks adding points, so moving a vertex does not also
        // append one.
        if(mapUI.draggingObject == null) {

            if (mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor()) instanceof Polygon) {
                Polygon polygon = (Polygon) mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor());

                polygon.getPoints().addAll(modelpt.getX(), modelpt.getY());

                // The undo entry stores a copy of the added point as a new Point2D.
                if(undoEnabled) undoRedoHandler.push(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LINE_PT, mapUI.currentShape, new Point2D(modelpt.getX(),modelpt.getY()),  null, null, null,null));

                mapUI.draw();
            }

            if (mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor())  instanceof Arc) {
                Arc arc = (Arc) mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor());

                //set current values for new arc
                arc.setStartAngle((double) arcStartSpinner.getValue());
                // Start angle, extent and closure are copied from the arc controls on every click,
                // so changing them between clicks changes the arc.
                arc.setLength((double) arcExtentSpinner.getValue());
                arc.setType(arcTypeCombo.getValue());

                Point2D origcenter = new Point2D(arc.getCenterX(), arc.getCenterY());
                Point2D origradius = new Point2D(arc.getRadiusX(), arc.getRadiusY());

                // A center still at the origin means the arc was just created: the first click
                // sets the center and each later click sets the radii from it. Center (100, 200)
                // with a click at (160, 170) gives radiusX 60 and radiusY 30.
                if(arc.getCenterX() == 0 && arc.getCenterY() == 0) {
                    arc.setCenterX(modelpt.getX());
                    arc.setCenterY(modelpt.getY());
                } else {
                    arc.setRadiusX(Math.abs(arc.getCenterX()-modelpt.getX()));
                    arc.setRadiusY(Math.abs(arc.getCenterY()-modelpt.getY()));
                }
                // The undo entry keeps the new and the previous center and radii, so a step can
                // restore either state.
                if(undoEnabled) undoRedoHandler.push(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LINE_PT, mapUI.currentShape, new Point2D(arc.getCenterX(),arc.getCenterY()),  origcenter, new Point2D(arc.getRadiusX(),arc.getRadiusY()), origradius,null));

                mapUI.draw();
            }

            if (mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor())  instanceof Path) {
                Path path = (Path) mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor());

                if (path.getElements().size() == 0) {//no points yet, so this is start of path
                    MoveTo moveTo = new MoveTo();
                    moveTo.setX(modelpt.getX());
                    moveTo.setY(modelpt.getY());
                    path.getElements().add(moveTo);
                    // The undo entry records the path element and its index in the element list.
                    if(undoEnabled) undoRedoHandler.push(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LINE_PT, mapUI.currentShape, moveTo,  null, path.getElements().indexOf(moveTo),null,null));
                } else {
                    // A curve takes three clicks per segment: the first two become control points
                    // held in mapUI.curveTo1 and curveTo2, and the third is the end point that
                    // adds a CubicCurveTo and clears both.
                    if (mapUI.currentShape.isCurve()) {
                        if (mapUI.curveTo1 != null && mapUI.curveTo2 != null) {
                            CubicCurveTo cubicTo = new CubicCurveTo();
                            cubicTo.setControlX1(mapUI.curveTo1.getX());
                            cubicTo.setControlY1(mapUI.curveTo1.getY());
                            cubicTo.setControlX2(mapUI.curveTo2.getX());
                            cubicTo.setControlY2(mapUI.curveTo2.getY());
                            cubicTo.setX(modelpt.getX());
                            cubicTo.setY(modelpt.getY());
                            path.getElements().add(cubicTo);
                            if(undoEnabled) undoRedoHandler.push(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LINE_PT, mapUI.currentShape, cubicTo,  null, path.getElements().indexOf(cubicTo),null,null));
                            mapUI.curveTo1 = null;
                            mapUI.curveTo2 = null;
                        } else {
                            if (mapUI.curveTo1 == null) {
                                mapUI.curveTo1 = modelpt;
                            } else {
                                mapUI.curveTo2 = modelpt;
                            }
                        }
                    } else { //straight line
                        // A straight path adds one LineTo per click after the first MoveTo.
                        LineTo lineTo = new LineTo();
                        lineTo.setX(modelpt.getX());
                        lineTo.setY(modelpt.getY());
                        path.getElements().add(lineTo);
                        if(undoEnabled) undoRedoHandler.push(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LINE_PT, mapUI.currentShape, lineTo, null, path.getElements().indexOf(lineTo),null,null));
                    }
                }
                mapUI.draw();
            }
        }
    }

    /**
     * Changes the clicked hex of the shown level in place to the type of the given template and
     * sets its elevation, resources and background color from the terrain drawer; a null template
     * does nothing.
     */
    private void placeTerrain(MouseEvent event, Terrain terrain){
        if(terrain != null){
            Pair<Integer,Integer> coords = mapUI.getTerrainClicked(event.getX(),event.getY());
            // The old type name is read before the change for the undo entry, which records type
            // names, the hex coordinates and the level, but not elevation or resources.
            String oldtype = mapData.getTerrain(mapUI.getViewLevel())[coords.getKey()][coords.getValue()].getTypeName();

            Terrain changed = mapData.getTerrain(mapUI.getViewLevel())[coords.getKey()][coords.getValue()];
            changed.setType(terrain.getType().getType());
            // With the override box checked the spinner values are used; otherwise the elevation
            // comes from the type and resources are generated.
            if(terrainOverrideValues.isSelected()) { //set terrain values
                changed.setElevation(terrainElevationSpinner.getValue());
                for(int i=0; i<Terrain.RESOURCE_KEYS.length; i++){
                    changed.getResources().put(Terrain.RESOURCE_KEYS[i], terrainResourceSpinners[i].getValue());
                }
            } else { //use defaults - must calculate
                changed.setElevation(terrain.getType().getElevation());
                changed.generateResources();
            }
            if (overrideColorCB.isSelected()) {
                changed.setBackgroundColor(overrideTerrainBGCP.getValue());
            } else {
                changed.setBackgroundColor(null);
            }

            undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.TERRAIN, null, terrain.getType().getType(),oldtype,coords.getKey(),coords.getValue(), mapUI.viewLevel));

            mapUI.draw();
        }
    }

    private void createNewCurrentShape(){
        // Stroke width is scaled down by 346: the default spinner value 5 gives 5/346, about
        // 0.01445.
        final double width = strokeWidthSpinner.getValue()/346;

        // Callers reach this method only when no shape is current and one of the four new-shape
        // buttons is active, which picks Polygon, straight Path, curved Path or Arc.
        if(newPolygonButton.isSelected()){
            mapUI.currentShape = new MapShape(mapUI.viewLevel,mapUI.viewLevel,new Polygon(),false,strokeTypeCombo.getValue(),shapesGMOnlyCB.isSelected(),shapesTagsTF.getText(),shapeWorldCB.isSelected(),shapeContinentCB.isSelected(),shapeKingdomCB.isSelected(),shapeProvinceCB.isSelected());
        } else if(newLineButton.isSelected()){
            mapUI.currentShape = new MapShape(mapUI.viewLevel,mapUI.viewLevel,new Path(),false,strokeTypeCombo.getValue(),shapesGMOnlyCB.isSelected(),shapesTagsTF.getText(),shapeWorldCB.isSelected(),shapeContinentCB.isSelected(),shapeKingdomCB.isSelected(),shapeProvinceCB.isSelected());
       } else if(newCurveButton.isSelected()){
            mapUI.currentShape = new MapShape(mapUI.viewLevel,mapUI.viewLevel,new Path(),true,strokeTypeCombo.getValue(),shapesGMOnlyCB.isSelected(),shapesTagsTF.getText(),shapeWorldCB.isSelected(),shapeContinentCB.isSelected(),shapeKingdomCB.isSelected(),shapeProvinceCB.isSelected());
        } else if(newOvalButton.isSelected()){
            mapUI.currentShape = new MapShape(mapUI.viewLevel,mapUI.viewLevel,new Arc(),true,strokeTypeCombo.getValue(),shapesGMOnlyCB.isSelected(),shapesTagsTF.getText(),shapeWorldCB.isSelected(),shapeContinentCB.isSelected(),shapeKingdomCB.isSelected(),shapeProvinceCB.isSelected());
        }
        mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor()).setStrokeWidth(width);
        mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor()).setOpacity(shapesOpacitySpinner.getValue()/100);
        mapUI.currentShape.setMapLayer(shapesLayerCombo.getSelectionModel().getSelectedItem());
        mapUI.currentShape.setSnapVertices(shapesSnapCB.isSelected());

        mapUI.currentShape.setDropShadow(shapeDropShadowCB.isSelected());
        mapUI.currentShape.setDsColor(shapeDropShadowCP.getValue());
        mapUI.currentShape.setDsOffsetX(shapeDropShadowOffsetXTF.getValue());
        mapUI.currentShape.setDsOffsetY(shapeDropShadowOffsetYTF.getValue());
        mapUI.currentShape.setDsSpread(shapeDropShadowSpreadTF.getValue());
        mapUI.currentShape.setDsRadius(shapeDropShadowRadiusTF.getValue());

        mapUI.currentShape.setInnerShadow(shapeInnerShadowCB.isSelected());
        mapUI.currentShape.setInsColor(shapeInnerShadowCP.getValue());
        mapUI.currentShape.setInsOffsetX(shapeInnerShadowOffsetXTF.getValue());
        mapUI.currentShape.setInsOffsetY(shapeInnerShadowOffsetYTF.getValue());
        mapUI.currentShape.setInsChoke(shapeInnerShadowChokeTF.getValue());
        mapUI.currentShape.setInsRadius(shapeInnerShadowRadiusTF.getValue());

        mapUI.currentShape.setBoxBlur(shapeBoxBlurCB.isSelected());
        mapUI.currentShape.setBbWidth(shapeBoxBlurWidthTF.getValue());
        mapUI.currentShape.setBbHeight(shapeBoxBlurHeightTF.getValue());
        mapUI.currentShape.setBbIterations(shapeBoxBlurIterTF.getValue());

        if(shapesColorFillFB.isSelected()){
            // The fill color takes red, green and blue from the picker and alpha from the opacity
            // spinner, on top of the node opacity set above: 50 gives alpha 0.5.
            mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor()).setFill(new Color(shapesFillCP.getValue().getRed(), shapesFillCP.getValue().getGreen(), shapesFillCP.getValue().getBlue(), shapesOpacitySpinner.getValue()/100));
        } else if(shapesTextureFillFB.isSelected()){
            Image fillicon = shapesTextureFillCombo.getSelectionModel().getSelectedItem().getIcon();
            // A texture fill tiles at the map's hex width and height; the stroke texture below
            // tiles at a fixed 50 by 25.
            mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor()).setFill(new ImagePattern(fillicon,0,0,mapData.getHexWidth(),mapData.getHexHeight(),false));
            mapUI.currentShape.setFillTexture(shapesTextureFillCombo.getValue());
        } else {
            mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor()).setFill(null);
        }
        // If neither stroke radio is selected, no stroke is set by this method.
        if(shapesColorStrokeFB.isSelected()){
            mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor()).setStroke(new Color(shapesStrokeCP.getValue().getRed(), shapesStrokeCP.getValue().getGreen(), shapesStrokeCP.getValue().getBlue(), shapesOpacitySpinner.getValue()/100));
        } else if(shapesTextureStrokeFB.isSelected()){
            mapUI.currentShape.getShape(mapData.getHexOrientation(),mapUI.viewLevel,mapData.getContinentFactor(),mapData.getKingdomFactor()).setStroke(new ImagePattern(shapesTextureStrokeCombo.getSelectionModel().getSelectedItem().getIcon(),0,0,50,25,false));
            mapUI.currentShape.setStrokeTexture(shapesTextureStrokeCombo.getValue());
        }
    }

	/**
	 * Walks the world terrain grid and adds textured polygon shapes along the
	 * edges where water meets land.
	 */
	private void generateCoastlines(){

		// Only column layouts are handled; for row maps the method adds nothing. Each neighbor
		// direction below has its own polygon outline and its own texture.
		if (mapData.getHexOrientation() == HexOrientation.COLUMNS) {
			for (int i = 0; i < mapData.getTerrain(ViewLevel.WORLD).length; i++) {
				for (int j = 0; j < mapData.getTerrain(ViewLevel.WORLD)[i].length; j++){
					
					Terrain current = mapData.getTerrain(ViewLevel.WORLD)[i][j];
					Polygon p;
					MapShape ms;
					// A hex counts as water when its type name contains 'Water' anywhere, in that
					// exact case.
					if (current.getTypeName().contains("Water")){
						
						
						
						//check southern neighbor
						if(j+1 < mapData.getTerrain(ViewLevel.WORLD)[i].length){
							Terrain south = mapData.getTerrain(ViewLevel.WORLD)[i][j+1];
							if(!south.getTypeName().contains("Water")){
								// For hex (2, 1) in an even column, x = 2*346*3/4 = 519 and y =
								// 300 + 300 = 600; the offsets in xs and ys then trace the edge
								// shared with the southern hex.
								double x = ((i * 346 * 3) / 4) + 0;
			    				double y = (j * 300) + (i % 2 == 1 ? 450 : 300);


			    				double[] xs = {x + 87, x + 87, x + 79, x + 97, x + 110, x + 120, x + 133, 
		    							x + 143, x + 153, x + 163, x + 173, x + 190, x + 200, 
		    							x + 203, x + 213, x + 226, x + 236, x + 250, x + 268, 
		    							x + 260, x + 260};
			    				// Each jitter is a whole number from 25 to 39 (random below 15,
			    				// truncated, plus 25), and the others range from 30 to 44 and 35
			    				// to 49, so the coast outline differs on each run.
			    				int a = ((int)(Math.random() * 15)) + 25;
			    				int b = ((int)(Math.random() * 15)) + 30;
			    				int c1 = ((int)(Math.random() * 15)) + 35;
			    				int d = ((int)(Math.random() * 15)) + 30;
			    				int e = ((int)(Math.random() * 15)) + 25;

			    				double[] ys = {
		    							y + 30, y, y - 11, y - a + 5, y - a, y - a - 5, y - b + 5,
		    							y - b, y - b - 5, y - c1 + 5, y - c1, y - c1 + 5,
		    							 y - d - 5, y - d, y - d + 5, y - e - 5, y - e, y - e + 5,
		    							y - 12, y, y + 30};
								
								
			    				p = new Polygon();

			    				p.getPoints().addAll(new Double[]{xs[0], ys[0]});
			    				p.getPoints().addAll(new Double[]{xs[1], ys[1]});
			    				p.getPoints().addAll(new Double[]{xs[2], ys[2]});
			    				p.getPoints().addAll(new Double[]{xs[3], ys[3]});
			    				p.getPoints().addAll(new Double[]{xs[4], ys[4]});
			    				p.getPoints().addAll(new Double[]{xs[5], ys[5]});
			    				p.getPoints().addAll(new Double[]{xs[6], ys[6]});
			    				p.getPoints().addAll(new Double[]{xs[7], ys[7]});
			    				p.getPoints().addAll(new Double[]{xs[8], ys[8]});
			    				p.getPoints().addAll(new Double[]{xs[9], ys[9]});
			    				p.getPoints().addAll(new Double[]{xs[10], ys[10]});
			    				p.getPoints().addAll(new Double[]{xs[11], ys[11]});
			    				p.getPoints().addAll(new Double[]{xs[12], ys[12]});
			    				p.getPoints().addAll(new Double[]{xs[13], ys[13]});
			    				p.getPoints().addAll(new Double[]{xs[14], ys[14]});
			    				p.getPoints().addAll(new Double[]{xs[15], ys[15]});
			    				p.getPoints().addAll(new Double[]{xs[16], ys[16]});
			    				p.getPoints().addAll(new Double[]{xs[17], ys[17]});
			    				p.getPoints().addAll(new Double[]{xs[18], ys[18]});
			    				p.getPoints().addAll(new Double[]{xs[19], ys[19]});
			    				p.getPoints().addAll(new Double[]{xs[20], ys[20]});
					    				
					    		if (i < 1) System.out.println(p);

			    				// Stroke width 0 leaves only the texture fill visible.
			    				p.setStrokeWidth(0);

			    				// The shape is visible at all four levels, carries no tags and
			    				// goes on the ABOVE_WATER layer.
			    				ms = new MapShape(ViewLevel.WORLD, ViewLevel.WORLD, p, false, StrokeType.SIMPLE, false, "", true, true, true, true);
			    				ImagePattern ip = new ImagePattern(TextureType.ALL_TEXTURES.get("grass").getIcon(), 0, 0, mapData.getHexWidth(), mapData.getHexHeight(), false);
			    				ms.getShape(mapData.getHexOrientation(), ViewLevel.WORLD, mapData.getContinentFactor(), mapData.getKingdomFactor()).setFill(ip);
			    				ms.setFillTexture(TextureType.ALL_TEXTURES.get("grass"));
			    				ms.setMapLayer(MapData.Layer.ABOVE_WATER);
			    				mapData.getShapes().add(ms);
								
							}
						}
						
						
						//check southeast neighbor
						if(i > 0){
							Terrain southeast = null;
							// Column neighbors depend on parity: for an even column the southeast
							// hex is (i+1, j), for an odd one (i+1, j+1); bounds are checked
							// before indexing.
							if(i%2 == 0 && i + 1 < mapData.getTerrain(ViewLevel.WORLD).length)
								southeast = mapData.getTerrain(ViewLevel.WORLD)[i+1][j];
							else if (i%2 == 1 && i + 1 < mapData.getTerrain(ViewLevel.WORLD).length && j + 1 < mapData.getTerrain(ViewLevel.WORLD)[i].length)
								southeast = mapData.getTerrain(ViewLevel.WORLD)[i+1][j+1];
							
							if(southeast != null && !southeast.getTypeName().contains("Water")){
								
								int d = ((int)(Math.random() * 15)) + 10;
								int e = ((int)(Math.random() * 15)) + 15;
								int f = ((int)(Math.random() * 15)) + 20;
								int z = ((int)(Math.random() * 15)) + 15;
								int c1 = ((int)(Math.random() * 15)) + 10;
								
								double x = (((i * 346 * 3) / 4) + 260);
			    				double y = (j * 300) + (i % 2 == 1 ? 300 : 150);

			    				double[] xs = {
										x + 30, x,
			    						x - 15, 
			    						x + 79,
			    						x + 87,
			    						x + 97};
			    				double[] ys = {
										y + 150, y + 150,
			    						y + 150, 
			    						y - 11,
			    						y,
			    						y + 30};
			    				
			    				p = new Polygon();
			    				p.getPoints().addAll(new Double[]{xs[0], ys[0]});
			    				p.getPoints().addAll(new Double[]{xs[1], ys[1]});
			    				p.getPoints().addAll(new Double[]{xs[2], ys[2]});
			    				p.getPoints().addAll(new Double[]{xs[3], ys[3]});
			    				p.getPoints().addAll(new Double[]{xs[4], ys[4]});
			    				p.getPoints().addAll(new Double[]{xs[5], ys[5]});
			    								    				
			    				if (i < 1) System.out.println(p);

					    		
					    		p.setStrokeWidth(0);

			    				ms = new MapShape(ViewLevel.WORLD, ViewLevel.WORLD, p, false, StrokeType.SIMPLE, false, "", true, true, true, true);
			    				ImagePattern ip = new ImagePattern(TextureType.ALL_TEXTURES.get("grassland").getIcon(), 0, 0, mapData.getHexWidth(), mapData.getHexHeight(), false);
			    				ms.getShape(mapData.getHexOrientation(), ViewLevel.WORLD, mapData.getContinentFactor(), mapData.getKingdomFactor()).setFill(ip);
			    				ms.setFillTexture(TextureType.ALL_TEXTURES.get("grassland"));
								ms.setMapLayer(MapData.Layer.ABOVE_WATER);
			    				mapData.getShapes().add(ms);
			    				
							}
						}
						
						
						//check northeast neighbor
						if(i > 0){
							Terrain northeast = null;
							// Northeast mirrors that: an even column uses (i+1, j-1) and an odd
							// column (i+1, j).
							if(i%2 == 0 && i + 1 < mapData.getTerrain(ViewLevel.WORLD).length && j > 0)
								northeast = mapData.getTerrain(ViewLevel.WORLD)[i+1][j-1];
							else if (i%2 == 1 && i + 1 < mapData.getTerrain(ViewLevel.WORLD).length)
								northeast = mapData.getTerrain(ViewLevel.WORLD)[i+1][j];
							
							if(northeast != null && !northeast.getTypeName().contains("Water")){
								
								
								double x = (((i * 346 * 3) / 4) + 260);
			    				double y = (j * 300) + (i % 2 == 1 ? 0 : -150);

			    				double[] xs = {x + 30, x,
								x - 15, x + 79,
								x + 87, x + 97};
			    				double[] ys = {
										y + 150, y + 150,
			    						y + 150, y + 311,
			    						y + 300, y + 270};
			    				
			    				p = new Polygon();
			    				p.getPoints().addAll(new Double[]{xs[0], ys[0]});
			    				p.getPoints().addAll(new Double[]{xs[1], ys[1]});
			    				p.getPoints().addAll(new Double[]{xs[2], ys[2]});
			    				p.getPoints().addAll(new Double[]{xs[3], ys[3]});
			    				p.getPoints().addAll(new Double[]{xs[4], ys[4]});
			    				p.getPoints().addAll(new Double[]{xs[5], ys[5]});
			    				
			    				if (i < 1) System.out.println(p);

					    		
					    		p.setStrokeWidth(0);

			    				ms = new MapShape(ViewLevel.WORLD, ViewLevel.WORLD, p, false, StrokeType.SIMPLE, false, "", true, true, true, true);
			    				ImagePattern ip = new ImagePattern(TextureType.ALL_TEXTURES.get("rocky_desert").getIcon(), 0, 0, mapData.getHexWidth(), mapData.getHexHeight(), false);
			    				ms.getShape(mapData.getHexOrientation(), ViewLevel.WORLD, mapData.getContinentFactor(), mapData.getKingdomFactor()).setFill(ip);
			    				ms.setFillTexture(TextureType.ALL_TEXTURES.get("rocky_desert"));
								ms.setMapLayer(MapData.Layer.ABOVE_WATER);
			    				mapData.getShapes().add(ms);
			    				
							}
						}
						//check northern neighbor
						if(j - 1 > 0){
							
							// The northern neighbor is (i, j-1) in either parity.
							Terrain north = mapData.getTerrain(ViewLevel.WORLD)[i][j-1];
							if(!north.getTypeName().contains("Water")){
								
								double x = ((i * 346 * 3) / 4) + 0;
			    				double y = (j * 300) + (i % 2 == 1 ? 150 : 0);

			    				double[] xs = {x + 87, x + 87, x + 95, x + 97, 
			    						x + 110, x + 120, x + 133, x + 143, 
			    						x + 153, x + 163, x + 173, x + 190,
			    						x + 200, x + 203, x + 213, x + 226,
			    						x + 236, x + 250, x + 268, x + 260, x + 260};
			    				
			    				int a = ((int)(Math.random() * 15)) + 25;
			    				int b = ((int)(Math.random() * 15)) + 30;
			    				int c1 = ((int)(Math.random() * 15)) + 35;
			    				int d = ((int)(Math.random() * 15)) + 30;
			    				int e = ((int)(Math.random() * 15)) + 25;

			    				
			    				double[] ys = {
		    							y - 30, y, y + 11, y + a - 5, y + a,
		    							y + a + 5, y + b - 5, y + b, y + b + 5,
		    							y + c1 - 5, y + c1, y + c1 - 5, 
		    							y + d - 5, y + d, y + d - 5, y + e + 5, 
		    							y + e, y + e - 5, y + 12, y, y - 30};
								
								
			    				p = new Polygon();

			    				p.getPoints().addAll(new Double[]{xs[0], ys[0]});
			    				p.getPoints().addAll(new Double[]{xs[1], ys[1]});
			    				p.getPoints().addAll(new Double[]{xs[2], ys[2]});
			    				p.getPoints().addAll(new Double[]{xs[3], ys[3]});
			    				p.getPoints().addAll(new Double[]{xs[4], ys[4]});
			    				p.getPoints().addAll(new Double[]{xs[5], ys[5]});
			    				p.getPoints().addAll(new Double[]{xs[6], ys[6]});
			    				p.getPoints().addAll(new Double[]{xs[7], ys[7]});
			    				p.getPoints().addAll(new Double[]{xs[8], ys[8]});
			    				p.getPoints().addAll(new Double[]{xs[9], ys[9]});
			    				p.getPoints().addAll(new Double[]{xs[10], ys[10]});
			    				p.getPoints().addAll(new Double[]{xs[11], ys[11]});
			    				p.getPoints().addAll(new Double[]{xs[12], ys[12]});
			    				p.getPoints().addAll(new Double[]{xs[13], ys[13]});
			    				p.getPoints().addAll(new Double[]{xs[14], ys[14]});
			    				p.getPoints().addAll(new Double[]{xs[15], ys[15]});
			    				p.getPoints().addAll(new Double[]{xs[16], ys[16]});
			    				p.getPoints().addAll(new Double[]{xs[17], ys[17]});
			    				p.getPoints().addAll(new Double[]{xs[18], ys[18]});
			    				p.getPoints().addAll(new Double[]{xs[19], ys[19]});
			    				p.getPoints().addAll(new Double[]{xs[20], ys[20]});
					    				
					    		if (i < 1) System.out.println(p);

			    				p.setStrokeWidth(0);

			    				ms = new MapShape(ViewLevel.WORLD, ViewLevel.WORLD, p, false, StrokeType.SIMPLE, false, "", true, true, true, true);
			    				ImagePattern ip = new ImagePattern(TextureType.ALL_TEXTURES.get("badlands").getIcon(), 0, 0, mapData.getHexWidth(), mapData.getHexHeight(), false);
			    				ms.getShape(mapData.getHexOrientation(), ViewLevel.WORLD, mapData.getContinentFactor(), mapData.getKingdomFactor()).setFill(ip);
			    				ms.setFillTexture(TextureType.ALL_TEXTURES.get("badlands"));
								ms.setMapLayer(MapData.Layer.ABOVE_WATER);
			    				mapData.getShapes().add(ms);
								
							}
						}
						//check northwest neighbor
						if(i > 0){
							Terrain northwest = null;
							// Northwest: an even column uses (i-1, j-1), an odd column (i-1, j).
							if(i%2 == 0 && i > 0 && j > 0)
								northwest = mapData.getTerrain(ViewLevel.WORLD)[i-1][j-1];
							else if (i%2 == 1 && i > 0)
								northwest = mapData.getTerrain(ViewLevel.WORLD)[i-1][j];
							
							if(northwest != null && !northwest.getTypeName().contains("Water")){
								
								
								double x = (((i * 346 * 3) / 4));
			    				double y = (j * 300) + (i % 2 == 1 ? 150 : 0);

			    				double[] xs = {x - 30, x,
								x + 8, x + 94,
								x + 87, x + 67};
			    				double[] ys = {
			    						y + 140, y + 150,
			    						y + 162, y,
			    						y, y};
			    				
			    				p = new Polygon();
			    				p.getPoints().addAll(new Double[]{xs[0], ys[0]});
			    				p.getPoints().addAll(new Double[]{xs[1], ys[1]});
			    				p.getPoints().addAll(new Double[]{xs[2], ys[2]});
			    				p.getPoints().addAll(new Double[]{xs[3], ys[3]});
			    				p.getPoints().addAll(new Double[]{xs[4], ys[4]});
			    				p.getPoints().addAll(new Double[]{xs[5], ys[5]});
			    				
			    				if (i < 1) System.out.println(p);

					    		
					    		p.setStrokeWidth(0);

			    				ms = new MapShape(ViewLevel.WORLD, ViewLevel.WORLD, p, false, StrokeType.SIMPLE, false, "", true, true, true, true);
			    				ImagePattern ip = new ImagePattern(TextureType.ALL_TEXTURES.get("volcano").getIcon(), 0, 0, mapData.getHexWidth(), mapData.getHexHeight(), false);
			    				ms.getShape(mapData.getHexOrientation(), ViewLevel.WORLD, mapData.getContinentFactor(), mapData.getKingdomFactor()).setFill(ip);
			    				ms.setFillTexture(TextureType.ALL_TEXTURES.get("volcano"));
			    				ms.setMapLayer(MapData.Layer.ABOVE_WATER);
			    				mapData.getShapes().add(ms);
			    				
							}
						}
						//check southwest neighbor
						if(i > 0){
							Terrain southwest = null;
							// Southwest: an even column uses (i-1, j), an odd column (i-1, j+1).
							if(i%2 == 0 && i > 0)
								southwest = mapData.getTerrain(ViewLevel.WORLD)[i-1][j];
							else if (i%2 == 1 && i > 0 && j + 1 < mapData.getTerrain(ViewLevel.WORLD)[i].length)
								southwest = mapData.getTerrain(ViewLevel.WORLD)[i-1][j+1];
							
							if(southwest != null  && !southwest.getTypeName().contains("Water")){
								
								
								int d = ((int)(Math.random() * 15)) + 10;
								int e = ((int)(Math.random() * 15)) + 15;
								int f = ((int)(Math.random() * 15)) + 20;
								int z = ((int)(Math.random() * 15)) + 15;
								int c1 = ((int)(Math.random() * 15)) + 10;
								
								double x = (((i * 346 * 3) / 4));
			    				double y = (j * 300) + (i % 2 == 1 ? 300 : 150);

			    				double[] xs = {x - 30, x,
								x + 8, x + 97,
								x + 87, x + 79};
			    				double[] ys = {
										y + 20, y,
										y - 12, y + 150,
										y + 150, y + 150};
			    				
			    				p = new Polygon();
			    				p.getPoints().addAll(new Double[]{xs[0], ys[0]});
			    				p.getPoints().addAll(new Double[]{xs[1], ys[1]});
			    				p.getPoints().addAll(new Double[]{xs[2], ys[2]});
			    				p.getPoints().addAll(new Double[]{xs[3], ys[3]});
			    				p.getPoints().addAll(new Double[]{xs[4], ys[4]});
			    				p.getPoints().addAll(new Double[]{xs[5], ys[5]});
			    				
			    				if (i < 1) System.out.println(p);

					    		
					    		p.setStrokeWidth(0);

			    				ms = new MapShape(ViewLevel.WORLD, ViewLevel.WORLD, p, false, StrokeType.SIMPLE, false, "", true, true, true, true);
			    				ImagePattern ip = new ImagePattern(TextureType.ALL_TEXTURES.get("grassland").getIcon(), 0, 0, mapData.getHexWidth(), mapData.getHexHeight(), false);
			    				ms.getShape(mapData.getHexOrientation(), ViewLevel.WORLD, mapData.getContinentFactor(), mapData.getKingdomFactor()).setFill(ip);
			    				ms.setFillTexture(TextureType.ALL_TEXTURES.get("grassland"));
								ms.setMapLayer(MapData.Layer.ABOVE_WATER);
			    				mapData.getShapes().add(ms);
			    				
							}
						}
					}
				}
			}

		} 	
	}



    /**
     * Replaces the current map with one built from the given data and rebuilds the window around
     * it. Order matters: createLeftControls listens to mapUI's scroll bars, and the drawers read
     * mapData and mapUI when built.
     */
    public void startNewMap(Map<String, Object> data) {
        mapData = new MapData(data);
        mapUI = new MapUI(mapData);
        undoRedoHandler = new UndoRedoHandler(mapData, mapUI);
        createLeftControls();
        // The map view takes the center region, replacing any earlier map's view.
        border.setCenter(mapUI);

        // Handlers go on mapUI.canvas and use drawer controls made further down in
        // createRightControls; no event can be delivered before this method returns on the JavaFX
        // thread.
        mapUI.canvas.addEventHandler(MouseEvent.MOUSE_MOVED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                handleMouseMoved(t);
            }
        });

        mapUI.canvas.addEventHandler(MouseEvent.MOUSE_DRAGGED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                handleMouseDragged(t);
            }
        });


        mapUI.canvas.addEventHandler(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                handleMouseReleased(t);
            }
        });

        mapUI.canvas.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                handleMouseClicked(t);
            }
        });


        // createLabelsDrawer reads feature label controls, so the drawer order inside
        // createRightControls matters.
        createRightControls();

        createBottomControls();

        // The overview thumbnail is drawn once here; afterwards the scroll bar listeners, hex size
        // listeners and level changes refresh it.
        updateOverviewLabel();
    }


    /**
     * Builds the left panel: overview thumbnail, view level choice, hex size spinners, note and
     * visibility toggles, memory readout, tag filters, grid toggle and the trace-image settings,
     * and puts it in leftScrollPane.
     */
    private void createLeftControls() {
        GridPane grid = new GridPane();
        grid.setAlignment(Pos.CENTER);
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(25, 25, 25, 25));

        overviewLabel = new Label();
        overviewLabel.setMaxSize(200, 150);
        // Scrolling either way refreshes the overview so its viewport box follows the visible
        // area.
        mapUI.hScrollBar.valueProperty().addListener(new ChangeListener<Number>() {
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                updateOverviewLabel();
            }
        });

        mapUI.vScrollBar.valueProperty().addListener(new ChangeListener<Number>() {
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                updateOverviewLabel();
            }
        });
        grid.add(overviewLabel, 0, 0, 2, 4);


        //stepping one level deeper onto a level without terrain generates a child map from the level above
        Label levelLabel = new Label("View Level:");
        grid.add(levelLabel, 0, 5);
        grid.add(viewLevelCombo, 1, 5);
        viewLevelCombo.getSelectionModel().select(MapData.ViewLevel.WORLD);
        viewLevelCombo.valueProperty().addListener(new ChangeListener<MapData.ViewLevel>() {
            public void changed(ObservableValue<? extends MapData.ViewLevel> observable, MapData.ViewLevel oldValue, MapData.ViewLevel newValue) {
                GridPane grid = new GridPane();
                grid.setHgap(10);
                grid.setVgap(10);
                grid.setPadding(new Insets(20, 150, 10, 10));



                // The level switch runs on a new thread; the overview refresh is handed back to
                // the JavaFX thread with Platform.runLater.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        Terrain[][] before = mapData.getTerrain(mapUI.getViewLevel());
                        int beforetrianglesize = mapData.getTriangleSize(mapUI.getViewLevel());
                        mapUI.setViewLevel(newValue);
                        Terrain[][] after = mapData.getTerrain(mapUI.getViewLevel());
                        // A child map is generated only when the target level has no terrain and
                        // the step goes exactly one level deeper: world to continent, continent to
                        // kingdom, or kingdom to province. Going back up or revisiting a level
                        // keeps its grid.
                        if(after == null && (oldValue == MapData.ViewLevel.WORLD && newValue == MapData.ViewLevel.CONTINENT
                                || oldValue == MapData.ViewLevel.CONTINENT && newValue == MapData.ViewLevel.KINGDOM
                                || oldValue == MapData.ViewLevel.KINGDOM && newValue == MapData.ViewLevel.PROVINCE)) {
                            after = mapData.makeChildMap(before, newValue, 6);
                            mapData.setTerrain(after, newValue);
                            // The child level's triangle size is six times the parent's, matching
                            // the factor 6 passed to makeChildMap: 10 becomes 60.
                            mapData.setTriangleSize(mapUI.getViewLevel(), beforetrianglesize * 6);
                            System.out.println("made child map");
                        }
                        System.out.println("mapUI:" + mapUI);
                        mapUI.recaclulateMapSize();
                        mapUI.draw();
                        Platform.runLater(() -> updateOverviewLabel());
                    }
                };
                t.start();
            }
        });

        Text numHexesTitle = new Text("Hex Size");
        numHexesTitle.setFont(Font.font("Tahoma", FontWeight.NORMAL, 20));
        grid.add(numHexesTitle, 0, 6, 2, 1);

        Label widthLabel = new Label("Hex Width:");
        grid.add(widthLabel, 0, 7);

        // Hex size spinners accept 10 to 400 and start at the map's current size.
        hexWidthSpinner = new Spinner<Double>(10d,400d,mapData.getHexWidth());
        hexWidthSpinner.setEditable(true);
        hexWidthSpinner.setMaxWidth(60);
        grid.add(hexWidthSpinner, 1, 7);
        hexWidthSpinner.valueProperty().addListener(new ChangeListener<Double>() {
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                mapData.setHexWidth(newValue);

                //if preserve aspect them, calc it and set it and deal with not cascading
                if(preserveAspectCB.isSelected()) {
                    // With the aspect kept, the other side scales by the same ratio: width 173
                    // changed to 200 with height 100 gives 100*200/173, about 115.6.
                    double newheight = mapData.getHexHeight() * newValue / oldValue;
                    // Setting the height spinner fires the height listener, which sees the flag
                    // set, skips its own width update and clears the flag; back here the new
                    // height is stored and the flag cleared again, so the change stops after one
                    // hop.
                    if(!dontCascadeSizeChanges) {
                        dontCascadeSizeChanges = true;
                        hexHeightSpinner.getValueFactory().setValue(newheight);
                        mapData.setHexHeight(newheight);
                    }
                    dontCascadeSizeChanges = false;
                }

                mapUI.recaclulateMapSize();
                mapUI.draw();
                updateOverviewLabel();

            }
        });



        Label heightLabel = new Label("Hex Height:");
        grid.add(heightLabel, 0, 8);

        hexHeightSpinner = new Spinner<Double>(10d,400d,mapData.getHexHeight());
        hexHeightSpinner.setEditable(true);
        hexHeightSpinner.setMaxWidth(60);
        grid.add(hexHeightSpinner, 1, 8);
        hexHeightSpinner.valueProperty().addListener(new ChangeListener<Double>() {
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                mapData.setHexHeight(newValue);
                //if preserve aspect them, calc it and set it and deal with not cascading
                if(preserveAspectCB.isSelected()) {
                    // Mirror of the width listener: height 100 changed to 120 with width 173 gives
                    // 173*120/100 = 207.6.
                    double newwidth = mapData.getHexWidth() * newValue / oldValue;
                    if(!dontCascadeSizeChanges) {
                        dontCascadeSizeChanges = true;
                        hexWidthSpinner.getValueFactory().setValue(newwidth);
                        mapData.setHexWidth(newwidth);
                    }
                    dontCascadeSizeChanges = false;
                }

                mapUI.recaclulateMapSize();
                mapUI.draw();
                updateOverviewLabel();

            }
        });

        preserveAspectCB = new CheckBox("Preserve Aspect Ratio");
        preserveAspectCB.setSelected(true);
        grid.add(preserveAspectCB, 0, 9, 2,1);

        noteButton = new ToggleButton("Add/Edit/View Note");
        // The note button belongs to the shared toggle group, so choosing it deselects whatever
        // drawing or select tool was active.
        noteButton.setOnAction(event -> { handleNoteButtonAction(event);});
        noteButton.setToggleGroup(toggleGroup);
        grid.add(noteButton, 0, 10, 2,1);

        showNotesCB = new CheckBox("Show Notes");
        showNotesCB.setSelected(true);
        grid.add(showNotesCB, 0, 11, 2,1);
        showNotesCB.setOnAction(event -> { handleShowNotesAction(event);});

        showGMOnlyCB = new CheckBox("Show GM Only Items");
        grid.add(showGMOnlyCB, 0, 12, 2,1);
        showGMOnlyCB.setOnAction(event -> { handleShowGMOnlyAction(event);});

        Label memLabel = new Label("Mem Usage:");
        grid.add(memLabel, 0, 13);

        // Used memory as a fraction of the maximum heap: total 512 MB, free 128 MB and max 1024 MB
        // give (512-128)/1024 = 0.375.
        ProgressBar memBar = new ProgressBar((Runtime.getRuntime().totalMemory()*1.0 - Runtime.getRuntime().freeMemory()) / (Runtime.getRuntime().maxMemory()));
        grid.add(memBar, 1,13);

        Label memLabel2 = new Label("Mem Free:"+(Runtime.getRuntime().freeMemory()/1024/1024)+" Total:"+(Runtime.getRuntime().totalMemory()/1024/1024)+" Max:"+(Runtime.getRuntime().maxMemory()/1024/1024));
        grid.add(memLabel2, 0,14,2,1);
        // A background thread refreshes the memory readout every 10 seconds; the control updates
        // are posted to the JavaFX thread with Platform.runLater, and the outer loop restarts
        // after any exception.
        Thread t = new Thread() {
            @Override
            public void run() {
                while (true) {
                    try {
                        while (true) {
                            sleep(10000);
                            Platform.runLater(new Runnable() { @Override public void run() {
                            memLabel2.setText("Mem Free:" + (Runtime.getRuntime().freeMemory() / 1024 / 1024) + " Total:" + (Runtime.getRuntime().totalMemory() / 1024 / 1024) + " Max:" + (Runtime.getRuntime().maxMemory() / 1024 / 1024));
                            final double mem = (Runtime.getRuntime().totalMemory() * 1.0 - Runtime.getRuntime().freeMemory()) / (Runtime.getRuntime().maxMemory());
                            memBar.setProgress(mem);
                        }});}
                    } catch (final Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }};
        t.start();

        Label hideTagsLabel = new Label("Hide Objs w/Tags:");
        grid.add(hideTagsLabel, 0, 15, 2, 1);

        hideTagsTF = new TextField();
        hideTagsTF.textProperty().addListener(new ChangeListener<String>() {
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // The filter text goes to mapUI on every keystroke, exactly as typed, and the map
                // is redrawn each time; the show-only field below works the same way.
                mapUI.setHideTags(newValue);
                mapUI.draw();
            }
        });
        grid.add(hideTagsTF, 0, 16, 2, 1);

        Label showTagsLabel = new Label("Show Only Objs w/Tags:");
        grid.add(showTagsLabel, 0, 17, 2, 1);

        showTagsTF = new TextField();
        showTagsTF.textProperty().addListener(new ChangeListener<String>() {
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                mapUI.setShowTags(newValue);
                mapUI.draw();
            }
        });
        grid.add(showTagsTF, 0, 18, 2, 1);

        showGridCB = new CheckBox("Show Grid");
        showGridCB.setSelected(true);
        grid.add(showGridCB, 0, 19, 2,1);
        showGridCB.setOnAction(event -> { handleShowGridAction(event);});

        Accordion accordion = new Accordion ();
        GridPane grid2 = new GridPane();
        grid2.setHgap(10);
        grid2.setVgap(10);
        grid2.setPadding(new Insets(10, 10, 10, 10));

        Button filebutton = new Button("Select/Change Image File");
        grid2.add(filebutton, 0,0,2,1);
        filebutton.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent t) {

                FileChooser fc = new FileChooser();
                File f = fc.showOpenDialog(null);
                if(f != null) {
                    // The chosen image is loaded from its file URI; cancelling the chooser clears
                    // the trace image and resets the button text.
                    mapUI.setTraceImage(new Image(f.toURI().toString()));
                    filebutton.setText(f.getName());
                } else {
                    mapUI.setTraceImage(null);
                    filebutton.setText("Select/Change File");
                }
                mapUI.draw();
            }
        });

        grid2.add(new Label("Opacity (%)"), 0,1);
        Spinner<Integer> opacityTF = new Spinner<Integer>(0, 100, 100);
        opacityTF.setMaxWidth(70);
        grid2.add(opacityTF, 1,1);
        opacityTF.setEditable(true);
        opacityTF.valueProperty().addListener(new ChangeListener<Integer>() {
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                // The spinner percent becomes a fraction: 40 gives 0.4.
                mapUI.setTraceOpacity(opacityTF.getValue() / 100.0);
                mapUI.draw();
            }
        });

        grid2.add(new Label("Top Left X"), 0,2);
        Spinner<Integer> topleftXTF = new Spinner<Integer>(0, 10000, 0);
        topleftXTF.setMaxWidth(70);
        grid2.add(topleftXTF, 1,2);
        topleftXTF.setEditable(true);
        topleftXTF.valueProperty().addListener(new ChangeListener<Integer>() {
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                // Top-left offsets are passed as whole numbers from 0 to 10000.
                mapUI.setTraceTopLeftX(topleftXTF.getValue());
                mapUI.draw();
            }
        });

        grid2.add(new Label("Top Left Y"), 0,3);
        Spinner<Integer> topleftYTF = new Spinner<Integer>(0, 10000, 0);
        topleftYTF.setMaxWidth(70);
        grid2.add(topleftYTF, 1,3);
        topleftYTF.setEditable(true);
        topleftYTF.valueProperty().addListener(new ChangeListener<Integer>() {
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                mapUI.setTraceTopLeftY(topleftYTF.getValue());
                mapUI.draw();
            }
        });

        grid2.add(new Label("Image Width (%)"), 0,4);
        Spinner<Double> widthTF = new Spinner<Double>(0.0, 10000.0, 100.0);
        widthTF.setMaxWidth(70);
        grid2.add(widthTF, 1,4);
        widthTF.setEditable(true);
        widthTF.valueProperty().addListener(new ChangeListener<Double>() {
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                // The width percent is passed as a factor: 150 gives 1.5; the height spinner below
                // does the same.
                mapUI.setTraceWidth(widthTF.getValue() / 100.0);
                mapUI.draw();
            }
        });


        grid2.add(new Label("Image height (%)"), 0,5);
        Spinner<Double> heightTF = new Spinner<Double>(0.0, 10000.0, 100.0);
        heightTF.setMaxWidth(70);
        grid2.add(heightTF, 1,5);
        heightTF.setEditable(true);
        heightTF.valueProperty().addListener(new ChangeListener<Double>() {
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                mapUI.setTraceHeight(heightTF.getValue() / 100.0);
                mapUI.draw();
            }
        });

        TitledPane tracetp = new TitledPane("Trace an Image", grid2);
        accordion.getPanes().add(tracetp);


        grid.add(accordion, 0, 20, 2, 1);


        leftScrollPane.setContent(grid);
        border.setLeft(leftScrollPane);
    }

    /**
     * Puts an overview thumbnail of at most 200 by 150 pixels into overviewLabel; maps under 8000
     * pixels wide get a scaled snapshot of mapUI.overviewCanvas, larger ones a black footprint
     * with a blue box for the visible area.
     */
    private void updateOverviewLabel() {
        if(alreadyUpdating) return;
        alreadyUpdating = true;
        if(mapUI.computeTotalMapWidthPixelsCurrentHexSize() < 8000) {
            SnapshotParameters ssparams = new SnapshotParameters();
            mapUI.overviewCanvas.draw();
            double w = 200.0 / mapUI.overviewCanvas.getWidth();
            double h = 150.0 / mapUI.overviewCanvas.getHeight();
            // The smaller of the two scales keeps the aspect ratio: a 1000 by 500 canvas gives
            // min(0.2, 0.3) = 0.2, a 200 by 100 thumbnail.
            ssparams.setTransform(new Scale(Math.min(w,h),Math.min(w,h)));
            overviewLabel.setGraphic(new ImageView(mapUI.overviewCanvas.snapshot(ssparams, null)));
        } else {
            //really big maps get footprint summary and viewportish poslabel/sizelabel
            double scalew = 200.0 / mapUI.computeTotalMapWidthPixelsBaseHexSize();
            double scaleh = 150.0 / mapUI.computeTotalMapHeightPixelsBaseHexSize();
            //the smaller scale makes the map fit both dimensions
            double scale = Math.min(scalew, scaleh);
            double tw = mapUI.computeTotalMapWidthPixelsBaseHexSize() * scale;
            double th = mapUI.computeTotalMapHeightPixelsBaseHexSize() * scale;
            double x = mapUI.hScrollBar.getValue() * scale;
            double y = mapUI.vScrollBar.getValue() * scale;
            // The viewport box is the pane size in hexes times the base spacing and the scale: a
            // 1000-pixel pane with 100-pixel hexes at scale 0.01 gives 1000/100*346*0.01 = 34.6
            // pixels.
            double w = mapUI.stackPane.getWidth() / mapData.getHexWidth() * 346 * scale;
            double h = mapUI.stackPane.getHeight() / mapData.getHexHeight() * 300 * scale;

             // Row layouts swap the two base spacings, 300 across and 346 down.
             if(mapData.getHexOrientation() == HexOrientation.ROWS) {
                w = mapUI.stackPane.getWidth() / mapData.getHexWidth() * 300 * scale;
                h = mapUI.stackPane.getHeight() / mapData.getHexHeight() * 346 * scale;
            }
            Canvas c = new Canvas(tw, th);
            GraphicsContext g2 = c.getGraphicsContext2D();
            g2.setFill(new Color(0,0,0,1.0));
            g2.fillRect(0, 0, tw, th);
            g2.setFill(new Color(0, 0, 1, 1.0));
            g2.fillRect(x,y,w,h);
            SnapshotParameters ssparams = new SnapshotParameters();
            ssparams.setTransform(new Scale(1,1));
            overviewLabel.setGraphic(new ImageView(c.snapshot(ssparams, null)));

        }
        // Cleared only at the end, so a nested call during the snapshot returns without work.
        alreadyUpdating = false;
    }

    /**
     * Builds the Terrain drawer: one toggle button per terrain type sorted into Classic, Cosmic,
     * ISO Columns and ISO Rows grids, plus select and coastline tools and the options read by
     * placeTerrain and terrain selection.
     */
    private TitledPane createTerrainDrawer() {
        BorderPane terrainborderpane = new BorderPane();

        GridPane terrainCosmicGrid = new GridPane();
        terrainCosmicGrid.setAlignment(Pos.CENTER);
        terrainCosmicGrid.setHgap(3);
        terrainCosmicGrid.setVgap(3);
        terrainCosmicGrid.setPadding(new Insets(5, 5, 5, 5));

        GridPane terrainClassicGrid = new GridPane();
        terrainClassicGrid.setAlignment(Pos.CENTER);
        terrainClassicGrid.setHgap(3);
        terrainClassicGrid.setVgap(3);
        terrainClassicGrid.setPadding(new Insets(5, 5, 5, 5));

        GridPane terrainIsoRowsGrid = new GridPane();
        terrainIsoRowsGrid.setAlignment(Pos.CENTER);
        terrainIsoRowsGrid.setHgap(3);
        terrainIsoRowsGrid.setVgap(3);
        terrainIsoRowsGrid.setPadding(new Insets(5, 5, 5, 5));

        GridPane terrainIsoColsGrid = new GridPane();
        terrainIsoColsGrid.setAlignment(Pos.CENTER);
        terrainIsoColsGrid.setHgap(3);
        terrainIsoColsGrid.setVgap(3);
        terrainIsoColsGrid.setPadding(new Insets(5, 5, 5, 5));

        // Types come from the keys of Terrain.terrainTypes in that map's iteration order.
        Object[] terraintypenames = Terrain.terrainTypes.keySet().toArray();

        int tclassiccount = 0;
        int tcosmiccount = 0;
        int tisocount = 0;
        int tisorowcount = 0;

        // one toggle button per terrain type, sorted into the grid of its family, five per row
        for (Object o : terraintypenames) {
            ToggleButton button = new ToggleButton();
            Terrain t = new Terrain((String) o);
            String tn = t.getTypeName();

            if (t.getType().getIcon() != null) {
                ImageView iv = new ImageView(t.getType().getIcon());
                iv.setFitHeight(48);
                // Isometric icons are 76 by 48 and have no colored background; all others are 48
                // square on a background of the type's color.
                if (tn.startsWith("ISO Cols ") || tn.startsWith("ISO Rows ")) iv.setFitWidth(76);
                else iv.setFitWidth(48);
                button.setGraphic(iv);
            }
            if (!(tn.startsWith("ISO Cols ") || tn.startsWith("ISO Rows "))) {
                button.setBackground(new Background(new BackgroundFill(t.getType().getBgColor(), new CornerRadii(3.0), new Insets(5.0, 5.0, 5.0, 5.0))));
            }
            if (tn.startsWith("ISO Cols ") || tn.startsWith("ISO Rows ")) {
                // Drops the nine-character 'ISO Cols ' or 'ISO Rows ' prefix, so 'ISO Rows X'
                // shows as 'X'.
                tn = tn.substring(9);
            }

            // shorten the label so it fits the button
            tn = tn.replace("Deciduous", "Decid.");
            tn = tn.replace("Evergreen", "Evrgr.");
            tn = tn.replace("Mountain", "Mtn");
            tn = tn.replace("Heavy", "Hvy");
            tn = tn.replace("Light", "Lt");
            tn = tn.replace("Flat ", "");

            // The shortened name is only the button text; the tooltip keeps the full type name and
            // the Terrain in user data is what placement uses.
            button.setText(tn);
            button.setStyle("-fx-font-size: 9px");
            button.setUserData(t);
            button.setToggleGroup(toggleGroup);
            button.setTooltip(new Tooltip(t.getTypeName()));
            button.setMinSize(80, 75);
            button.setMaxSize(80, 75);

            button.setTextAlignment(TextAlignment.CENTER);
            button.setTextOverrun(OverrunStyle.ELLIPSIS);
            button.setContentDisplay(ContentDisplay.TOP);

            // The grid is chosen from the original key, and each grid keeps its own counter, so
            // the seventh button of a grid goes to column 2, row 1.
            if (((String) o).startsWith("ISO Cols")) {

                terrainIsoColsGrid.add(button, tisocount % 5, tisocount / 5);
                terrainIsoColsGrid.setStyle("background-color: #00ff00;");
                tisocount++;
            } else if (((String) o).startsWith("ISO Rows")) {

                terrainIsoRowsGrid.add(button, tisorowcount % 5, tisorowcount / 5);
                terrainIsoRowsGrid.setStyle("background-color: #00ff00;");
                tisorowcount++;
            } else if (((String) o).startsWith("Cosmic")) {

                terrainCosmicGrid.add(button, tcosmiccount % 5, tcosmiccount / 5);
                terrainCosmicGrid.setStyle("background-color: #000000;");
                tcosmiccount++;
            } else {

                terrainClassicGrid.add(button, tclassiccount % 5, tclassiccount / 5);
                terrainClassicGrid.setStyle("background-color: #00ff00;");
                tclassiccount++;
            }
        }

        GridPane terrainOptionsGrid = new GridPane();
        terrainOptionsGrid.setHgap(5);
        terrainOptionsGrid.setVgap(5);
        terrainOptionsGrid.setPadding(new Insets(5, 5, 5, 5));

        terrainSelectButton = new ToggleButton("Select", new ImageView(new Image(MapScreen.class.getResourceAsStream("other_imgs/select.png"))));
        terrainSelectButton.setStyle("-fx-font-size: 9px");
        terrainSelectButton.setTextAlignment(TextAlignment.CENTER);
        terrainSelectButton.setTextOverrun(OverrunStyle.ELLIPSIS);
        terrainSelectButton.setContentDisplay(ContentDisplay.TOP);
        terrainSelectButton.setToggleGroup(toggleGroup);
        terrainOptionsGrid.add(terrainSelectButton, 0, 0);


        terrainCoastlineButton = new ToggleButton("Make\nCoastline", new ImageView(new Image(MapScreen.class.getResourceAsStream("other_imgs/select.png"))));
        terrainCoastlineButton.setStyle("-fx-font-size: 9px");
        terrainCoastlineButton.setTextAlignment(TextAlignment.CENTER);
        terrainCoastlineButton.setTextOverrun(OverrunStyle.ELLIPSIS);
        terrainCoastlineButton.setContentDisplay(ContentDisplay.TOP);
        terrainCoastlineButton.setToggleGroup(toggleGroup);
        terrainOptionsGrid.add(terrainCoastlineButton, 1, 0);


        Label terrainOptionsLabel = new Label("Options:");
        terrainOptionsLabel.setStyle("-fx-font-weight: bold");
        terrainOptionsGrid.add(terrainOptionsLabel, 0, 1, 2, 1);

        overrideColorCB = new CheckBox("Override BG:");
        overrideColorCB.setOnAction((ActionEvent event) -> _lambda$createTerrainDrawer$9(event));
        terrainOptionsGrid.add(overrideColorCB, 2, 1);

        overrideTerrainBGCP = new ColorPicker();
        if (overrideTerrainBGCP.getCustomColors().size() <= 1) {
            overrideTerrainBGCP.getCustomColors().addAll(customColors);
        }
        overrideTerrainBGCP.setOnAction((ActionEvent event) -> _lambda$createTerrainDrawer$10(event));
        terrainOptionsGrid.add(overrideTerrainBGCP, 3, 1);

        Label elevLabel = new Label("Elevation:");
        terrainOptionsGrid.add(elevLabel, 0, 2);

        // Elevation spinner from 0 to 100000, default 1000.
        terrainElevationSpinner = new Spinner<Integer>(0, 100000, 1000);
        terrainElevationSpinner.setEditable(true);
        terrainOptionsGrid.add(terrainElevationSpinner, 1, 2);
        terrainElevationSpinner.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                // Edits apply only when a terrain hex is selected; the undo entry holds the new
                // and old elevation.
                if (mapUI.selection != null && mapUI.selection instanceof Terrain) {
                    if (undoEnabled)
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_HEIGHT, UndoAction.Thing.TERRAIN, mapUI.selection,
                                terrainElevationSpinner.getValue(), Integer.valueOf(((Terrain) mapUI.selection).getElevation()),
                                null, null, null));
                    ((Terrain) mapUI.selection).setElevation(terrainElevationSpinner.getValue());
                    mapUI.draw();
                }
            }
        });

        Label popLabel = new Label("Population:");
        terrainPopulationSpinner = new Spinner<Integer>(0, 100000, 1000);
        terrainPopulationSpinner.setEditable(true);

        terrainResourceSpinners = new Spinner[Terrain.RESOURCE_KEYS.length];

        // label and spinner pairs, two resources per row starting at row 3
        for (int i = 0; i < Terrain.RESOURCE_KEYS.length; i++) {
            Label label = new Label(Terrain.RESOURCE_KEYS[i] + ":");
            // Pair i goes to column (i%2)*2 and row i/2+3: resource 3 has its label in column 2
            // and its spinner in column 3 of row 4.
            terrainOptionsGrid.add(label, (i % 2) * 2, i / 2 + 3);
            terrainResourceSpinners[i] = new Spinner<Integer>(0, 100, 10);
            terrainResourceSpinners[i].setEditable(true);
            // index is a final copy of i, so each listener updates its own resource key.
            final int index = i;
            terrainResourceSpinners[i].valueProperty().addListener(new ChangeListener<Integer>() {
                @Override
                public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                    // Writes the spinner value to the selected hex under its resource key and
                    // redraws.
                    if (mapUI.selection != null && mapUI.selection instanceof Terrain) {
                        if (undoEnabled)
                            undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.TERRAIN, mapUI.selection,
                                    terrainResourceSpinners[index].getValue(), null, null, null, null));
                        ((Terrain) mapUI.selection).getResources().put(Terrain.RESOURCE_KEYS[index], terrainResourceSpinners[index].getValue());
                        mapUI.draw();
                    }
                }
            });
            terrainOptionsGrid.add(terrainResourceSpinners[i], (i % 2) * 2 + 1, i / 2 + 3);
        }


        // When checked, placeTerrain uses the elevation and resource spinners for painted hexes
        // instead of type defaults.
        terrainOverrideValues = new CheckBox("Use these values for new terrain");
        terrainOptionsGrid.add(terrainOverrideValues, 0, 7, 4, 1);

        Accordion terrainAccordion = new Accordion();
        terrainAccordion.getPanes().add(new TitledPane("Classic", terrainClassicGrid));
        terrainAccordion.getPanes().add(new TitledPane("Cosmic", terrainCosmicGrid));
        terrainAccordion.getPanes().add(new TitledPane("ISO Columns", terrainIsoColsGrid));
        terrainAccordion.getPanes().add(new TitledPane("ISO Rows", terrainIsoRowsGrid));

        terrainborderpane.setCenter(terrainAccordion);
        terrainborderpane.setBottom(terrainOptionsGrid);

        return new TitledPane("Terrain", terrainborderpane);
    }

    /**
     * Builds the Features drawer: a filterable grid of feature type buttons, select, note and
     * delete tools, z-order buttons, and the options and label settings used both for placement
     * and for the selected feature.
     */
    private TitledPane createFeaturesDrawer() {

        BorderPane featuresborderpane = new BorderPane();

        GridPane featureIsometricBuildingGrid = new GridPane();
        featureIsometricBuildingGrid.setAlignment(Pos.CENTER);
        featureIsometricBuildingGrid.setHgap(5);
        featureIsometricBuildingGrid.setVgap(5);
        featureIsometricBuildingGrid.setPadding(new Insets(5, 5, 5, 5));

        HBox topbox1 = new HBox();
        Label filterlabel = new Label("Filter: ");
        topbox1.getChildren().add(filterlabel);
        TextField filtertf = new TextField("");
        topbox1.getChildren().add(filtertf);
        featuresborderpane.setTop(topbox1);

        filtertf.setOnAction(event -> _lambda$createFeaturesDrawer$11(featureIsometricBuildingGrid, filtertf, event));
        // The grid starts unfiltered.
        updateFeatureButtonIcons(featureIsometricBuildingGrid, null);
        featuresborderpane.setCenter(featureIsometricBuildingGrid);

        GridPane featuresOptionsGrid = new GridPane();
        featuresOptionsGrid.setHgap(5);
        featuresOptionsGrid.setVgap(5);
        featuresOptionsGrid.setPadding(new Insets(5, 5, 5, 5));

        BorderPane topborderpane = new BorderPane();

        HBox topbox = new HBox();
        topborderpane.setRight(topbox);

        featuresSelectButton = new ToggleButton("Select", new ImageView(new Image(MapScreen.class.getResourceAsStream("other_imgs/select.png"))));
        featuresSelectButton.setStyle("-fx-font-size: 9px");
        featuresSelectButton.setTextAlignment(TextAlignment.CENTER);
        featuresSelectButton.setTextOverrun(OverrunStyle.ELLIPSIS);
        featuresSelectButton.setContentDisplay(ContentDisplay.TOP);
        featuresSelectButton.setToggleGroup(toggleGroup);
        topbox.getChildren().add(featuresSelectButton);

        featuresNoteButton = new Button("Note", new ImageView(new Image(MapScreen.class.getResourceAsStream("other_imgs/select.png"))));
        featuresNoteButton.setStyle("-fx-font-size: 9px");
        featuresNoteButton.setTextAlignment(TextAlignment.CENTER);
        featuresNoteButton.setTextOverrun(OverrunStyle.ELLIPSIS);
        featuresNoteButton.setContentDisplay(ContentDisplay.TOP);
        topbox.getChildren().add(featuresNoteButton);
        featuresNoteButton.setOnAction(event -> _lambda$createFeaturesDrawer$12(event));

        Label spacer2 = new Label("    ");
        topbox.getChildren().add(spacer2);

        featuresDeleteButton = new Button("Delete", new ImageView(new Image(MapScreen.class.getResourceAsStream("other_imgs/delete_selected.png"))));
        featuresDeleteButton.setStyle("-fx-font-size: 9px");
        featuresDeleteButton.setTextAlignment(TextAlignment.CENTER);
        featuresDeleteButton.setTextOverrun(OverrunStyle.ELLIPSIS);
        featuresDeleteButton.setContentDisplay(ContentDisplay.TOP);
        topbox.getChildren().add(featuresDeleteButton);
        featuresDeleteButton.setOnAction(event -> _lambda$createFeaturesDrawer$13(event));


        featuresOptionsGrid.add(topborderpane, 0, 0, 2, 1);


        Label zaxis = new Label("Change Z-Axis:");
        featuresOptionsGrid.add(zaxis, 0, 1, 2, 1);
        HBox optionstopbox = new HBox();

        Button featuresMoveTopButton = new Button("", new ImageView(new Image(MapScreen.class.getResourceAsStream("other_imgs/move_to_top.png"))));
        featuresMoveTopButton.setOnAction(event -> _lambda$createFeaturesDrawer$14(event));
        optionstopbox.getChildren().add(featuresMoveTopButton);

        Button featuresMoveUpButton = new Button("", new ImageView(new Image(MapScreen.class.getResourceAsStream("other_imgs/move_up.png"))));
        featuresMoveUpButton.setOnAction(event -> _lambda$createFeaturesDrawer$15(event));
        optionstopbox.getChildren().add(featuresMoveUpButton);

        Button featuresMoveDownButton = new Button("", new ImageView(new Image(MapScreen.class.getResourceAsStream("other_imgs/move_down.png"))));
        featuresMoveDownButton.setOnAction(event -> _lambda$createFeaturesDrawer$16(event));
        optionstopbox.getChildren().add(featuresMoveDownButton);

        Button featuresMoveBottomButton = new Button("", new ImageView(new Image(MapScreen.class.getResourceAsStream("other_imgs/move_to_bottom.png"))));
        featuresMoveBottomButton.setOnAction(event -> _lambda$createFeaturesDrawer$17(event));
        optionstopbox.getChildren().add(featuresMoveBottomButton);

        featuresOptionsGrid.add(optionstopbox, 0, 2, 2, 1);

        Label featureOptionsLabel = new Label("Options:");
        featureOptionsLabel.setStyle("-fx-font-weight: bold");
        featuresOptionsGrid.add(featureOptionsLabel, 0, 3, 2, 1);

        featuresHideTerrainIconCB = new CheckBox("Hide Terrain Icon (soon)");
        featuresOptionsGrid.add(featuresHideTerrainIconCB, 0, 4, 2, 1);
        featuresHideTerrainIconCB.setOnAction(event -> _lambda$createFeaturesDrawer$18(event));

        featuresPlaceFreelyCB = new CheckBox("Place Freely");
        featuresOptionsGrid.add(featuresPlaceFreelyCB, 0, 5, 2, 1);
        featuresPlaceFreelyCB.setOnAction(event -> _lambda$createFeaturesDrawer$19(event));

        featuresOverrideColorCB = new CheckBox("Override color:");
        featuresOptionsGrid.add(featuresOverrideColorCB, 0, 6);
        featuresOverrideColorCB.setOnAction(event -> _lambda$createFeaturesDrawer$20(event));
        featuresOverrideColorBGCP = new ColorPicker();
        featuresOverrideColorBGCP.setMaxWidth(100);
        //Only add the custom colors if the picker does not have them yet
        if (featuresOverrideColorBGCP.getCustomColors().size() <= 1) {
            featuresOverrideColorBGCP.getCustomColors().addAll(customColors);
        }
        featuresOptionsGrid.add(featuresOverrideColorBGCP, 1, 6);
        featuresOverrideColorBGCP.setOnAction(event -> _lambda$createFeaturesDrawer$21(event));

        featuresFillHexBottomCB = new CheckBox("Fill Hex Bottom (soon)");
        featuresOptionsGrid.add(featuresFillHexBottomCB, 0, 7, 2, 1);
        featuresFillHexBottomCB.setOnAction(event -> _lambda$createFeaturesDrawer$22(event));

        Label featuresScaleLabel = new Label("Size (hex%):");
        featuresOptionsGrid.add(featuresScaleLabel, 0, 8, 2, 1);
        // Feature size is a percent of a hex, 1 to 400, default 75.
        featuresScaleSpinner = new Spinner(1.0, 400.0, 75.0);
        featuresScaleSpinner.setMaxWidth(80);
        featuresOptionsGrid.add(featuresScaleSpinner, 1, 9);

        featuresScaleSpinner.setEditable(true);
        featuresScaleSpinner.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                // Only a selected feature changes; with nothing selected the spinner only sets the
                // size handleMouseClicked uses for the next placement.
                if (mapUI.selection != null && mapUI.selection instanceof Feature) {
                    if (undoEnabled) {
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_SIZE, UndoAction.Thing.FEATURE, mapUI.selection, featuresScaleSpinner.getValue(), ((Feature) mapUI.selection).getScale(), null, null, null));
                    }
                    ((Feature) mapUI.selection).setScale(featuresScaleSpinner.getValue());
                    mapUI.draw();
                }
            }
        });

        featuresScaleHtCB = new CheckBox("Scale height independent:");
        featuresOptionsGrid.add(featuresScaleHtCB, 0, 10, 2, 1);
        featuresScaleHtCB.setOnAction(event -> _lambda$createFeaturesDrawer$23(event));

        featuresScaleHtSpinner = new Spinner(1.0, 400.0, 75.0);
        featuresScaleHtSpinner.setMaxWidth(80);
        featuresScaleHtSpinner.setEditable(true);
        featuresOptionsGrid.add(featuresScaleHtSpinner, 1, 11);

        featuresScaleHtSpinner.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if (mapUI.selection != null && mapUI.selection instanceof Feature) {
                    // Checked stores the spinner value; unchecked stores -1, the value that means
                    // no separate height.
                    if (featuresScaleHtCB.isSelected()) {
                        if (undoEnabled) {
                            undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_HEIGHT, UndoAction.Thing.FEATURE, mapUI.selection, featuresScaleHtSpinner.getValue(), ((Feature) mapUI.selection).getScaleHt(), null, null, null));
                        }
                        ((Feature) mapUI.selection).setScaleHt(featuresScaleHtSpinner.getValue());
                    } else {
                        if (undoEnabled) {
                            undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_HEIGHT, UndoAction.Thing.FEATURE, mapUI.selection, -1, ((Feature) mapUI.selection).getScaleHt(), null, null, null));
                        }
                        ((Feature) mapUI.selection).setScaleHt(-1.0);
                    }
                    mapUI.draw();
                }
            }
        });

        Label featuresRotateLabel = new Label("Rotate:");
        featuresOptionsGrid.add(featuresRotateLabel, 0, 12, 2, 1);
        featuresRotateSpinner = new Spinner(0.0, 360.0, 0.0);
        featuresRotateSpinner.setMaxWidth(80);
        featuresOptionsGrid.add(featuresRotateSpinner, 1, 13);

        featuresRotateSpinner.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                // Rotation applies to the selected feature only; otherwise the value waits for the
                // next placement.
                if (mapUI.selection != null && mapUI.selection instanceof Feature) {
                    if (undoEnabled) {
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_ROTATION, UndoAction.Thing.FEATURE, mapUI.selection, featuresRotateSpinner.getValue(), ((Feature) mapUI.selection).getScaleHt(), null, null, null));
                    }
                    ((Feature) mapUI.selection).setRotate(featuresRotateSpinner.getValue());
                    mapUI.draw();
                }
            }
        });

        featuresGMOnlyCB = new CheckBox("GM Only");
        featuresOptionsGrid.add(featuresGMOnlyCB, 0, 14, 2, 1);
        featuresGMOnlyCB.setOnAction(event -> _lambda$createFeaturesDrawer$24(event));

        Label tagslabel = new Label("Tags:");
        featuresOptionsGrid.add(tagslabel, 0, 16, 2, 1);
        featuresTagsTF = new TextField();
        featuresTagsTF.setMaxWidth(120);
        featuresTagsTF.textProperty().addListener(new javafx.beans.value.ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable,
                                String oldValue, String newValue) {
                // Tags are set first, then an undo entry with old and new text is pushed for each
                // keystroke.
                if (mapUI.selection != null && mapUI.selection instanceof Feature) {
                    ((Feature) mapUI.selection).setTags(newValue);
                    if (undoEnabled) {
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.FEATURE, mapUI.selection, newValue, oldValue, null, null, null));
                    }
                    mapUI.draw();
                }
            }
        });

        featuresOptionsGrid.add(featuresTagsTF, 0, 17, 2, 1);

        GridPane featureLevelGrid = new GridPane();
        featureLevelGrid.setHgap(2);
        featureLevelGrid.setVgap(2);
        featureLevelGrid.setPadding(new Insets(2, 2, 2, 2));

        //Level checkboxes laid out in a 2x2 grid
        featureWorldCB = new CheckBox("World");
        featureWorldCB.setSelected(true);
        featureWorldCB.setOnAction(event -> _lambda$createFeaturesDrawer$25(event));
        featureLevelGrid.add(featureWorldCB, 0, 0);

        featureContinentCB = new CheckBox("Continent");
        featureContinentCB.setSelected(true);
        featureContinentCB.setOnAction(event -> _lambda$createFeaturesDrawer$26(event));
        featureLevelGrid.add(featureContinentCB, 1, 0);

        featureKingdomCB = new CheckBox("Kingdom");
        featureKingdomCB.setSelected(true);
        featureKingdomCB.setOnAction(event -> _lambda$createFeaturesDrawer$27(event));
        featureLevelGrid.add(featureKingdomCB, 0, 1);

        featureProvinceCB = new CheckBox("Province");
        featureProvinceCB.setSelected(true);
        featureProvinceCB.setOnAction(event -> _lambda$createFeaturesDrawer$28(event));
        featureLevelGrid.add(featureProvinceCB, 1, 1);

        featuresOptionsGrid.add(featureLevelGrid, 0, 18, 2, 1);

        Label labellabel = new Label("Label:");
        featuresOptionsGrid.add(labellabel, 0, 19, 2, 1);
        featuresLabelTF = new TextField();
        featuresLabelTF.setMaxWidth(120);
        featuresLabelTF.textProperty().addListener(new javafx.beans.value.ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable,
                                String oldValue, String newValue) {
                if (mapUI.selection != null && mapUI.selection instanceof Feature) {

                    MapLabel l = ((Feature) mapUI.selection).getLabel();

                    // A selected feature without a label gets one built from the label controls on
                    // the first keystroke; later keystrokes only change its text.
                    if (l == null) {
                        l = new MapLabel(featureLabelStyleCombo.getSelectionModel().getSelectedItem(), featuresLabelTF.getText(),
                                featuresLabelFontCombo.getSelectionModel().getSelectedItem(),
                                featuresLabelColorCP.getValue(), featureLabelOutline.isSelected() ? featuresLabelOutlineColorCP.getValue() : null,
                                0.0, featuresLabelScale.getValue(), false, false, false, false,
                                featuresLabelBold.isSelected(), featuresLabelItalic.isSelected(), false, null);
                        if (undoEnabled) {
                            undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_LABEL, UndoAction.Thing.FEATURE, mapUI.selection, l, null, "text", null, null));
                        }
                        ((Feature) mapUI.selection).setLabel(l);
                    } else {
                        if (undoEnabled) {
                            undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_LABEL, UndoAction.Thing.FEATURE, mapUI.selection, newValue, l.getText(), "text", null, null));
                        }
                        l.setText(newValue);
                    }
                    mapUI.draw();
                }
            }
        });

        featuresOptionsGrid.add(featuresLabelTF, 0, 20, 2, 1);

        GridPane featuresLabelGrid = new GridPane();
        featuresLabelGrid.setAlignment(Pos.CENTER);
        featuresLabelGrid.setHgap(5);
        featuresLabelGrid.setVgap(5);
        featuresLabelGrid.setPadding(new Insets(5, 5, 5, 5));
        featuresLabelGrid.setBackground(new Background(new BackgroundFill(Color.GRAY, null, null)));

        featuresOptionsGrid.add(featuresLabelGrid, 0, 23, 2, 13);

        Label labelstylelabel = new Label("Label Style:");
        featuresOptionsGrid.add(labelstylelabel, 0, 21, 2, 1);
        // 'No Preset Style' comes first, followed by every name in LabelStyle.LABEL_STYLES.
        List<String> styles = new ArrayList<>();
        styles.add("No Preset Style");
        styles.addAll(LabelStyle.LABEL_STYLES.keySet());

        ObservableList<String> soptions = FXCollections.observableArrayList(styles);
        featureLabelStyleCombo = new ComboBox<String>(soptions);
        // City style is selected by default for new feature labels.
        featureLabelStyleCombo.getSelectionModel().select(LabelStyle.CITY.getName());
        featureLabelStyleCombo.valueProperty().addListener(new javafx.beans.value.ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (mapUI.selection != null && mapUI.selection instanceof Feature) {
                    // The label settings grid is gray for no preset and dark gray when a preset
                    // style is chosen.
                    if (newValue.equals("No Preset Style")) {
                        featuresLabelGrid.setBackground(new Background(new BackgroundFill(Color.GRAY, null, null)));
                    } else {
                        featuresLabelGrid.setBackground(new Background(new BackgroundFill(Color.DARKGRAY, null, null)));
                    }
                    ((Feature) mapUI.selection).getLabel().setStyle(newValue);
                    undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_STYLE, UndoAction.Thing.FEATURE, mapUI.selection, newValue, oldValue, null, null, null));
                    mapUI.draw();
                }
            }
        });

        featuresOptionsGrid.add(featureLabelStyleCombo, 0, 22, 2, 1);

        Label labelfontlabel = new Label("Label Font:");
        featuresLabelGrid.add(labelfontlabel, 0, 0, 2, 1);
        // Fonts are every family JavaFX reports; the first one is selected.
        ObservableList<String> options = FXCollections.observableArrayList(Font.getFamilies());
        featuresLabelFontCombo = new ComboBox<String>(options);
        featuresLabelFontCombo.setMaxWidth(150);
        featuresLabelFontCombo.getSelectionModel().select(0);
        featuresLabelGrid.add(featuresLabelFontCombo, 0, 1, 2, 1);

        featuresLabelFontCombo.valueProperty().addListener(new javafx.beans.value.ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (mapUI.selection != null && mapUI.selection instanceof Feature) {
                    ((Feature) mapUI.selection).getLabel().setFontFace(featuresLabelFontCombo.getSelectionModel().getSelectedItem());
                    undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_LABEL, UndoAction.Thing.FEATURE, mapUI.selection, newValue, oldValue, "font", null, null));
                    mapUI.draw();
                }
            }
        });

        Label labelcolorlabel = new Label("Label Color:");
        featuresLabelGrid.add(labelcolorlabel, 0, 2);
        featuresLabelColorCP = new ColorPicker(Color.BLACK);
        //Only add the custom colors if the picker does not have them yet
        if (featuresLabelColorCP.getCustomColors().size() <= 1) {
            featuresLabelColorCP.getCustomColors().addAll(customColors);
        }
        featuresLabelColorCP.setMaxWidth(100);
        featuresLabelGrid.add(featuresLabelColorCP, 1, 2);
        featuresLabelColorCP.setOnAction(event -> _lambda$createFeaturesDrawer$29(event));

        featureLabelOutline = new CheckBox("Outline Color:");
        featuresLabelGrid.add(featureLabelOutline, 0, 3);
        featureLabelOutline.setOnAction(event -> _lambda$createFeaturesDrawer$30(event));

        featuresLabelOutlineColorCP = new ColorPicker(Color.BLACK);
        //Only add the custom colors if the picker does not have them yet
        if (featuresLabelOutlineColorCP.getCustomColors().size() <= 1) {
            featuresLabelOutlineColorCP.getCustomColors().addAll(customColors);
        }
        featuresLabelOutlineColorCP.setMaxWidth(100);
        featuresLabelGrid.add(featuresLabelOutlineColorCP, 1, 3);
        featuresLabelOutlineColorCP.setOnAction(event -> _lambda$createFeaturesDrawer$31(event));

        Label labelscalelabel = new Label("Size (hex ht%):");
        featuresLabelGrid.add(labelscalelabel, 0, 4);
        // Feature label size is a percent of hex height, 1 to 400, default 25.
        featuresLabelScale = new Spinner(1.0, 400.0, 25.0);
        featuresLabelScale.setMaxWidth(80);
        featuresLabelGrid.add(featuresLabelScale, 1, 4);

        featuresLabelScale.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {

                if (mapUI.selection != null && mapUI.selection instanceof Feature) {
                    undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_LABEL, UndoAction.Thing.FEATURE, mapUI.selection, featuresLabelScale.getValue(), ((Feature) mapUI.selection).getLabel().getScale(), "size", null, null));
                    ((Feature) mapUI.selection).getLabel().setScale(featuresLabelScale.getValue());
                    mapUI.draw();
                }
            }
        });

        featuresLabelBold = new CheckBox("Bold");
        Font f = featuresLabelBold.getFont();
        // The Bold and Italic checkboxes show their own caption in that style.
        f = Font.font(f.getFamily(), FontWeight.BOLD, FontPosture.REGULAR, f.getSize());
        featuresLabelBold.setFont(f);
        featuresLabelBold.setOnAction(event -> _lambda$createFeaturesDrawer$32(event));
        featuresLabelGrid.add(featuresLabelBold, 0, 5);

        featuresLabelItalic = new CheckBox("Italic");
        f = featuresLabelItalic.getFont();
        f = Font.font(f.getFamily(), FontWeight.NORMAL, FontPosture.ITALIC, f.getSize());
        featuresLabelItalic.setFont(f);
        featuresLabelItalic.setOnAction(event -> _lambda$createFeaturesDrawer$33(event));
        featuresLabelGrid.add(featuresLabelItalic, 1, 5);

        featuresborderpane.setRight(featuresOptionsGrid);

        return new TitledPane("Features", featuresborderpane);
    }

    /**
     * Adds a button for each feature type that has an icon and matches the filter, three per row
     * from row 1. A null filter shows all; otherwise matching is a case-insensitive substring, so
     * 'tow' matches 'Tower'.
     */
    private void updateFeatureButtonIcons(GridPane featureIsometricBuildingGrid, String filter) {

        Object[] featuretypenames = Feature.featureTypes.keySet().toArray();
        int fibuildingcount = 0;
        for (Object o : featuretypenames) {
            ToggleButton button = new ToggleButton();
            Feature f = new Feature((String) o);

            if ((filter == null || ((String) o).toLowerCase().contains(filter.toLowerCase())) && f.getType().getIcon() != null) {
                ImageView iv = new ImageView(f.getType().getIcon());
                iv.setFitHeight(60.0);
                iv.setFitWidth(60.0);
                button.setGraphic(iv);
                button.setUserData(f);
                button.setToggleGroup(toggleGroup);
                button.setTooltip(new Tooltip(f.getTypeName()));
                // Button 4 goes to column 4%3 = 1 and row 4/3+1 = 2; row 0 stays empty.
                featureIsometricBuildingGrid.add(button, fibuildingcount % 3, fibuildingcount / 3 + 1);
                featureIsometricBuildingGrid.setStyle("background-color: #00ff00;");
                fibuildingcount++;
            }
            // Size limits are set on every button, but only matching ones are added to the grid.
            button.setMinSize(64, 62);
            button.setMaxSize(64, 62);
        }
    }
    
    
    
  /**
   * Builds the Shapes drawer: new-shape tools, select and delete, stroke, fill, opacity, tags,
   * levels, layer, snap, line cap and join, arc options, z-order buttons and shadow and blur
   * effects.
   */
  private TitledPane createShapesDrawer() {
      //Panes
      GridPane maingp = new GridPane();
      BorderPane topborderpane = new BorderPane();
      HBox topbox = new HBox();      //New shape tools
       topbox.setSpacing(5);
       topbox.setPadding(new Insets(5, 5, 5, 5));
      topborderpane.setLeft(topbox);
        Label newl = new Label("New:");
         topbox.getChildren().add(newl);
        newOvalButton = new ToggleButton("Arc/Oval", new ImageView(new Image(MapScreen.class.getResourceAsStream(
                "other_imgs/new_oval.png" ))));
         newOvalButton.setStyle("-fx-font-size: 9px");
         newOvalButton.setTextAlignment(TextAlignment.CENTER);
         newOvalButton.setTextOverrun(OverrunStyle.ELLIPSIS);
         newOvalButton.setContentDisplay(ContentDisplay.TOP);
         newOvalButton.setToggleGroup(toggleGroup);
         topbox.getChildren().add(newOvalButton);
        newPolygonButton = new ToggleButton("Polygon", new ImageView(new Image(MapScreen.class.getResourceAsStream(
                "other_imgs/new_polygon.png" ))));
         newPolygonButton.setStyle("-fx-font-size: 9px");
         newPolygonButton.setTextAlignment(TextAlignment.CENTER);
         newPolygonButton.setTextOverrun(OverrunStyle.ELLIPSIS);
         newPolygonButton.setContentDisplay(ContentDisplay.TOP);
         newPolygonButton.setToggleGroup(toggleGroup);
         topbox.getChildren().add(newPolygonButton);
        newLineButton = new ToggleButton("Line", new ImageView(new Image(MapScreen.class.getResourceAsStream(
                "other_imgs/new_line.png" ))));
         newLineButton.setStyle("-fx-font-size: 9px");
         newLineButton.setTextAlignment(TextAlignment.CENTER);
         newLineButton.setTextOverrun(OverrunStyle.ELLIPSIS);
         newLineButton.setContentDisplay(ContentDisplay.TOP);
         newLineButton.setToggleGroup(toggleGroup);
         topbox.getChildren().add(newLineButton);
        newCurveButton = new ToggleButton("Curve", new ImageView(new Image(MapScreen.class.getResourceAsStream(
                "other_imgs/new_curve.png" ))));
         newCurveButton.setStyle("-fx-font-size: 9px");
         newCurveButton.setTextAlignment(TextAlignment.CENTER);
         newCurveButton.setTextOverrun(OverrunStyle.ELLIPSIS);
         newCurveButton.setContentDisplay(ContentDisplay.TOP);
         newCurveButton.setToggleGroup(toggleGroup);
         topbox.getChildren().add(newCurveButton);

      HBox topbox2 = new HBox();    //Select and delete existing shape
       topbox2.setSpacing(5);
       topbox2.setPadding(new Insets(5, 5, 5, 5));
      topborderpane.setRight(topbox2);
        shapesSelectButton = new ToggleButton("Select", new ImageView(new Image(MapScreen.class.getResourceAsStream(
                "other_imgs/select.png" ))));
         shapesSelectButton.setStyle("-fx-font-size: 9px");
         shapesSelectButton.setTextAlignment(TextAlignment.CENTER);
         shapesSelectButton.setTextOverrun(OverrunStyle.ELLIPSIS);
         shapesSelectButton.setContentDisplay(ContentDisplay.TOP);
         shapesSelectButton.setToggleGroup(toggleGroup);
         shapesSelectButton.setAlignment(Pos.BASELINE_RIGHT);
         topbox2.getChildren().add(shapesSelectButton);        
        Label spacer2 = new Label("    ");
         topbox2.getChildren().add(spacer2);
        shapeDeleteButton = new Button("Delete", new ImageView(new Image(MapScreen.class.getResourceAsStream(
                "other_imgs/delete_selected.png" ))));
         shapeDeleteButton.setStyle("-fx-font-size: 9px");
         shapeDeleteButton.setTextAlignment(TextAlignment.CENTER);
         shapeDeleteButton.setTextOverrun(OverrunStyle.ELLIPSIS);
         shapeDeleteButton.setContentDisplay(ContentDisplay.TOP);
         shapeDeleteButton.setAlignment(Pos.BASELINE_RIGHT);
         topbox2.getChildren().add(shapeDeleteButton);
         shapeDeleteButton.setOnAction((event) -> _lambda$createShapesDrawer$34(event));
      maingp.add(topborderpane, 0, 0, 2, 1);
          
      // Stroke Options Pane
      GridPane gp = new GridPane();
       gp.setPadding(new Insets(5, 5, 5, 5)); 
      Label typelabel = new Label("Type"); //Stroke type
       gp.add(typelabel, 0, 0);
      strokeTypeCombo = new ComboBox<>(FXCollections.observableArrayList(MapShape.StrokeType.values()));
       strokeTypeCombo.getSelectionModel().select(MapShape.StrokeType.SIMPLE);
       strokeTypeCombo.setOnAction((event) -> _lambda$createShapesDrawer$35(event));
      gp.add(strokeTypeCombo, 1, 0);
      Label borderDetailsLabel = new Label("Stroke (Border) Details:"); //stroke details
       gp.add(borderDetailsLabel, 0, 1, 2, 1);
      Label borderwidthlabel = new Label("Width:"); //stroke width
       gp.add(borderwidthlabel, 0, 2);
      // Width spinner is 0 to 100 in steps of 1, default 5, and is stored divided by 346.
      strokeWidthSpinner = new Spinner<>(0d,100d, 5d, 1);
       strokeWidthSpinner.setEditable(true);
       strokeWidthSpinner.setMaxWidth(60);
      gp.add(strokeWidthSpinner, 1, 2);
       strokeWidthSpinner.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                // Edits go to mapUI.currentShape; with none the value is only kept for the next
                // new shape.
                if(mapUI.currentShape != null){
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_STROKE, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               strokeWidthSpinner.getValue().doubleValue()/ 346.0, mapUI.currentShape.getShape().getStrokeWidth(), "strokewidth", null, null));
                    }
                    mapUI.currentShape.getShape().setStrokeWidth(strokeWidthSpinner.getValue() / 346.0);
                    mapUI.draw();
                }
            }
        });
      // Stroke color and stroke texture share bordergroup so only one is on; fill has its own
      // three-way group.
      ToggleGroup bordergroup = new ToggleGroup();
      shapesColorStrokeFB = new RadioButton("Color:"); //Stroke Color
       shapesColorStrokeFB.setToggleGroup(bordergroup);
       gp.add(shapesColorStrokeFB, 0, 3);
       shapesColorStrokeFB.setOnAction((event) -> _lambda$createShapesDrawer$36(event));
      shapesStrokeCP = new ColorPicker();
       if (shapesStrokeCP.getCustomColors().size() <= 1){
           shapesStrokeCP.getCustomColors().addAll(customColors);
       }
       gp.add(shapesStrokeCP, 1, 3);
       shapesStrokeCP.setOnAction((event) -> _lambda$createShapesDrawer$37(event));
      shapesTextureStrokeFB = new RadioButton("Texture:"); //Texture Stroke
       shapesTextureStrokeFB.setToggleGroup(bordergroup);
       shapesTextureStrokeFB.setOnAction((event) -> _lambda$createShapesDrawer$38(event));
       gp.add(shapesTextureStrokeFB, 0, 4);
      // Both texture combos list every entry of TextureType.ALL_TEXTURES as it is when the drawer
      // is built.
      shapesTextureStrokeCombo = new ComboBox<>(FXCollections.observableArrayList(TextureType.ALL_TEXTURES.values()));
       shapesTextureStrokeCombo.setMaxWidth(120);
       gp.add(shapesTextureStrokeCombo, 1, 4);
       shapesTextureStrokeCombo.setOnAction((event) -> _lambda$createShapesDrawer$39(event));
      //Shape Fill Options
      Label fillDetailsLabel = new Label("Fill Details:"); //Fill Details
       gp.add(fillDetailsLabel, 0, 5, 2, 1);
      ToggleGroup fillgroup = new ToggleGroup(); //Fill Type
      shapesNoFillCB = new RadioButton("No Fill");
       shapesNoFillCB.setToggleGroup(fillgroup);
       gp.add(shapesNoFillCB, 0, 6);
       shapesNoFillCB.setOnAction((event) -> _lambda$createShapesDrawer$40(event));
      shapesColorFillFB = new RadioButton("Color:");
       shapesColorFillFB.setToggleGroup(fillgroup);
       gp.add(shapesColorFillFB, 0, 7);
       shapesColorFillFB.setOnAction((event) -> _lambda$createShapesDrawer$41(event));
      shapesFillCP = new ColorPicker();
       gp.add(shapesFillCP, 1, 7);
       if (shapesFillCP.getCustomColors().size() <= 1){
           shapesFillCP.getCustomColors().addAll(customColors);
       }
       shapesFillCP.setOnAction((event) -> _lambda$createShapesDrawer$42(event));
      shapesTextureFillFB = new RadioButton("Texture:"); //Texture Fill
       shapesTextureFillFB.setToggleGroup(fillgroup);
      gp.add(shapesTextureFillFB, 0, 8);
       shapesTextureFillFB.setOnAction((event) -> _lambda$createShapesDrawer$43(event));
      shapesTextureFillCombo = new ComboBox<>(FXCollections.observableArrayList(TextureType.ALL_TEXTURES.values()));
       shapesTextureFillCombo.setMaxWidth(120);
      gp.add(shapesTextureFillCombo, 1, 8);
       shapesTextureFillCombo.setOnAction((event) -> _lambda$createShapesDrawer$44(event));
      Label opacitylabel = new Label("Opacity"); //Opacity
       gp.add(opacitylabel, 0, 9);
      // Opacity 0 to 100 percent, stored on the shape as a fraction.
      shapesOpacitySpinner = new Spinner<>(0d,100d, 100d, 1);
       shapesOpacitySpinner.setEditable(true);
       shapesOpacitySpinner.setMaxWidth(60);
       shapesOpacitySpinner.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if(mapUI.currentShape != null){
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_OPACITY, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               shapesOpacitySpinner.getValue() / 100.0, mapUI.currentShape.getShape().getOpacity(), null, null, null));
                    }
                    mapUI.currentShape.getShape().setOpacity(shapesOpacitySpinner.getValue() / 100.0);
                    mapUI.draw();
                }
            }
        });
      Label opacitypercentlabel = new Label("%");
      HBox shapesopacitybox = new HBox();
       shapesopacitybox.getChildren().add(shapesOpacitySpinner);
       shapesopacitybox.getChildren().add(opacitypercentlabel);
      gp.add(shapesopacitybox, 1, 9);
      Label tagslabel = new Label("Tags"); //Tags
       gp.add(tagslabel, 0, 10);
      shapesTagsTF = new TextField();
       shapesTagsTF.setMaxWidth(120);
       shapesTagsTF.textProperty().addListener(new ChangeListener<String>() {
            @Override 
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if(mapUI.currentShape != null){
                    mapUI.currentShape.setTags(newValue);
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newValue, oldValue, null, null, null));
                    }
                    mapUI.draw();
                }
            }
        });
       gp.add(shapesTagsTF, 1, 10);
      GridPane shapeLevelGrid = new GridPane(); //Map level flags
       shapeLevelGrid.setHgap(2);
       shapeLevelGrid.setVgap(2);
       shapeLevelGrid.setPadding(new Insets(2,2,2,2));
      shapeWorldCB = new CheckBox("World");
       // All four level boxes start checked, so new shapes show at every level.
       shapeWorldCB.setSelected(true);
       shapeWorldCB.setOnAction((event) -> _lambda$createShapesDrawer$45(event));
       shapeLevelGrid.add(shapeWorldCB, 0, 0);
      shapeContinentCB = new CheckBox("Continent");
       shapeContinentCB.setSelected(true);
       shapeContinentCB.setOnAction((event) -> _lambda$createShapesDrawer$46(event));
       shapeLevelGrid.add(shapeContinentCB, 1, 0);
      shapeKingdomCB = new CheckBox("Kingdom");
       shapeKingdomCB.setSelected(true);
       shapeKingdomCB.setOnAction((event) -> _lambda$createShapesDrawer$47(event));
       shapeLevelGrid.add(shapeKingdomCB, 0, 1);
      shapeProvinceCB = new CheckBox("Province");
       shapeProvinceCB.setSelected(true);
       shapeProvinceCB.setOnAction((event) -> _lambda$createShapesDrawer$48(event));
       shapeLevelGrid.add(shapeProvinceCB, 1, 1);
       gp.add(shapeLevelGrid, 0, 11, 2, 1);
      Label layerlabel = new Label("Layer Placement: "); //Layers
       gp.add(layerlabel, 0, 12);
      gp.add(shapesLayerCombo, 1, 12);
       shapesLayerCombo.getSelectionModel().select(MapData.Layer.ABOVE_TERRAIN);
       shapesLayerCombo.setOnAction((event) -> _lambda$createShapesDrawer$49(event));
      shapesGMOnlyCB = new CheckBox("GM Only"); //GM Only
       shapesGMOnlyCB.setOnAction((event) -> _lambda$createShapesDrawer$50(event));
       gp.add(shapesGMOnlyCB, 0, 13);
      shapesSnapCB = new CheckBox("Snap Points"); //Snap Points
       shapesSnapCB.setOnAction((event) -> _lambda$createShapesDrawer$51(event));
       gp.add(shapesSnapCB, 0, 14);
      Label linecaplabel = new Label("Line Cap:");
       gp.add(linecaplabel, 0, 15);
      strokeLineCapCombo = new ComboBox<>(FXCollections.observableArrayList(StrokeLineCap.values()));
       // Line cap starts at the first StrokeLineCap value, line join at the last StrokeLineJoin
       // value.
       strokeLineCapCombo.getSelectionModel().selectFirst();
       strokeLineCapCombo.setOnAction((event) -> _lambda$createShapesDrawer$52(event));
       gp.add(strokeLineCapCombo, 1, 15);
      Label linejoinlabel = new Label("Line Join:");
       gp.add(linejoinlabel, 0, 16);
      strokeLineJoinCombo = new ComboBox<>(FXCollections.observableArrayList(StrokeLineJoin.values()));
       strokeLineJoinCombo.getSelectionModel().selectLast();
       strokeLineJoinCombo.setOnAction((event) -> _lambda$createShapesDrawer$53(event));
       gp.add(strokeLineJoinCombo, 1, 16);
      Label arclabel = new Label("Arc Options:"); //Arc Options
       gp.add(arclabel, 0, 17);
      Label arcsalabel = new Label("Start Angle:");
       gp.add(arcsalabel, 0, 18);
      // Start angle 0 to 360 degrees; extent is also 0 to 360 with a default of 360, a full oval.
      arcStartSpinner = new Spinner<>(0d, 360d, 0d, 1);
       arcStartSpinner.setMaxWidth(80);
       gp.add(arcStartSpinner, 1, 18);
       arcStartSpinner.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                // Angle edits only apply when the current shape is an Arc.
                if(mapUI.currentShape != null && mapUI.currentShape.getShape() instanceof Arc){
                    Arc a = ((Arc)mapUI.currentShape.getShape());
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_START_ANGLE, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newValue, a.getStartAngle(), null, null, null));
                    }
                    a.setStartAngle((Double) newValue);
                    mapUI.draw();
                }
            }
        });
      Label arcealabel = new Label("Extent Angle:");
       gp.add(arcealabel, 0, 19);
      arcExtentSpinner = new Spinner<>(0d,360d, 360d, 1);
       arcExtentSpinner.setMaxWidth(80);
       gp.add(arcExtentSpinner, 1, 19);
       arcExtentSpinner.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if(mapUI.currentShape != null && mapUI.currentShape.getShape() instanceof Arc){
                    Arc a = ((Arc)mapUI.currentShape.getShape());
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_END_ANGLE, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newValue, a.getLength(), null, null, null));
                    }
                    a.setLength((Double) newValue);
                    mapUI.draw();
                }
            }
        });
      Label arctypelabel = new Label("Closure Type:");
       gp.add(arctypelabel, 0, 20);
       gp.add(arcTypeCombo, 1, 20);
       arcTypeCombo.getSelectionModel().selectFirst();
       arcTypeCombo.setOnAction((event) -> _lambda$createShapesDrawer$54(event));
          
      //Shape Options Pane
      maingp.add(gp, 0, 1);
      GridPane gp2 = new GridPane();
       gp2.setPadding(new Insets(5, 5, 5, 5)); 
      Label zAxisLabel = new Label("Change Z-Axis: ");
       gp2.add(zAxisLabel, 0, 0, 2, 1);
      HBox optionstopbox = new HBox();
      Button shapesMoveTopButton = new Button("", new ImageView(new Image(MapScreen.class.getResourceAsStream(
                "other_imgs/move_to_top.png" ))));
       shapesMoveTopButton.setOnAction((event) -> _lambda$createShapesDrawer$55(event));
       optionstopbox.getChildren().add(shapesMoveTopButton);
      Button shapesMoveUpButton = new Button("", new ImageView(new Image(MapScreen.class.getResourceAsStream(
                "other_imgs/move_up.png" ))));
       shapesMoveUpButton.setOnAction((event) -> _lambda$createShapesDrawer$56(event));
       optionstopbox.getChildren().add(shapesMoveUpButton);
      Button shapesMoveDownButton = new Button("", new ImageView(new Image(MapScreen.class.getResourceAsStream(
                "other_imgs/move_down.png" ))));
       shapesMoveDownButton.setOnAction((event) -> _lambda$createShapesDrawer$57(event));
       optionstopbox.getChildren().add(shapesMoveDownButton);
      Button shapesMoveBottomButton = new Button("", new ImageView(new Image(MapScreen.class.getResourceAsStream(
                "other_imgs/move_to_bottom.png" ))));
       shapesMoveBottomButton.setOnAction((event) -> _lambda$createShapesDrawer$58(event));
       optionstopbox.getChildren().add(shapesMoveBottomButton);
       gp2.add(optionstopbox, 0, 1, 2, 1);
      Label optionslabel = new Label("Options:"); //Shape Options
       optionslabel.setStyle("-fx-font-weight: bold");
       gp2.add(optionslabel, 0, 2, 2, 1);
      shapeDropShadowCB = new CheckBox("Drop Shadow");
       gp2.add(shapeDropShadowCB, 0, 3, 2, 1);
       shapeDropShadowCB.setOnAction((event) -> _lambda$createShapesDrawer$59(event));
      Label dsspreadlabel = new Label("Spread:");
       gp2.add(dsspreadlabel, 0, 4);
      // Spread steps by 0.1 from a default of 0.2, and the value is set again right after
      // creation.
      shapeDropShadowSpreadTF = new Spinner<>(0d, 1000d, .2d, .1);
       shapeDropShadowSpreadTF.getValueFactory().setValue(.2d);
       shapeDropShadowSpreadTF.setMaxWidth(80);
       gp2.add(shapeDropShadowSpreadTF, 1, 4);
       shapeDropShadowSpreadTF.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if(mapUI.currentShape != null){
                    Double newval = (Double) shapeDropShadowSpreadTF.getValue();
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_DROP_SHADOW, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newval, mapUI.currentShape.getDsSpread(), "spread", null, null));
                    }
                    mapUI.currentShape.setDsSpread(newval);
                    mapUI.draw();
                }
            }
        });
      Label dsradiuslabel = new Label("Radius:");
       gp2.add(dsradiuslabel, 0, 5);
      shapeDropShadowRadiusTF = new Spinner<>(0d, 1000d, 50d, 1d);
       shapeDropShadowRadiusTF.setMaxWidth(80);
       gp2.add(shapeDropShadowRadiusTF, 1, 5);
       shapeDropShadowRadiusTF.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if(mapUI.currentShape != null){
                    Double newval = (Double) shapeDropShadowRadiusTF.getValue();
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_DROP_SHADOW, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newval, mapUI.currentShape.getDsRadius(), "radius", null, null));
                    }
                    mapUI.currentShape.setDsRadius(newval);
                    mapUI.draw();
                }
            }
        });
      Label dsoffsetxlabel = new Label("Offset X:");
       gp2.add(dsoffsetxlabel, 0, 6);
      shapeDropShadowOffsetXTF = new Spinner<>(0d, 1000d, 0d, 1d);
       shapeDropShadowOffsetXTF.setMaxWidth(80);
       gp2.add(shapeDropShadowOffsetXTF, 1, 6);
       shapeDropShadowOffsetXTF.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if(mapUI.currentShape != null){
                    Double newval = (Double) shapeDropShadowOffsetXTF.getValue();
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_DROP_SHADOW, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newval, mapUI.currentShape.getDsOffsetX(), "offsetx", null, null));
                    }
                    mapUI.currentShape.setDsOffsetX(newval);
                    mapUI.draw();
                }
            }
        });
      Label dsoffsetylabel = new Label("Offset Y:");
       gp2.add(dsoffsetylabel, 0, 7);
      shapeDropShadowOffsetYTF = new Spinner<>(0d, 1000d, 0d, 1d);
       shapeDropShadowOffsetYTF.setMaxWidth(80);
       gp2.add(shapeDropShadowOffsetYTF, 1, 7);
       shapeDropShadowOffsetYTF.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if(mapUI.currentShape != null){
                    Double newval = (Double) shapeDropShadowOffsetYTF.getValue();
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_DROP_SHADOW, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newval, mapUI.currentShape.getDsOffsetY(), "offsety", null, null));
                    }
                    mapUI.currentShape.setDsOffsetY(newval);
                    mapUI.draw();
                }
            }
        });
      Label shapedropshadowcolorlabel = new Label("Color:");
       gp2.add(shapedropshadowcolorlabel, 0, 8);
      // Both shadow pickers start at bisque.
      shapeDropShadowCP = new ColorPicker(Color.BISQUE);
       if (shapeDropShadowCP.getCustomColors().size() <= 1){
           shapeDropShadowCP.getCustomColors().addAll(customColors);
       }
       shapeDropShadowCP.setMaxWidth(120);
       gp2.add(shapeDropShadowCP, 1, 8);
       shapeDropShadowCP.setOnAction((event) -> _lambda$createShapesDrawer$60(event));
      shapeInnerShadowCB = new CheckBox("Inner Shadow");
       gp2.add(shapeInnerShadowCB, 0, 9, 2, 1);
       shapeInnerShadowCB.setOnAction((event) -> _lambda$createShapesDrawer$61(event));
      Label inschokelabel = new Label("Choke:");
       gp2.add(inschokelabel, 0, 10);
      shapeInnerShadowChokeTF = new Spinner<>(0d, 1000d, .2d, .1);
       shapeInnerShadowChokeTF.setMaxWidth(80);
       gp2.add(shapeInnerShadowChokeTF, 1, 10);
       shapeInnerShadowChokeTF.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if(mapUI.currentShape != null){
                    Double newval = (Double) shapeInnerShadowChokeTF.getValue();
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_INNER_SHADOW, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newval, mapUI.currentShape.getInsChoke(), "choke", null, null));
                    }
                    mapUI.currentShape.setInsChoke(newval);
                    mapUI.draw();
                }
            }
        });
      Label insradiuslabel = new Label("Radius:");
       gp2.add(insradiuslabel, 0, 11);
      shapeInnerShadowRadiusTF = new Spinner<>(0d, 1000d, 50d, 1d);
       shapeInnerShadowRadiusTF.setMaxWidth(80);
       gp2.add(shapeInnerShadowRadiusTF, 1, 11);
       shapeInnerShadowRadiusTF.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if(mapUI.currentShape != null){
                    Double newval = (Double) shapeInnerShadowRadiusTF.getValue();
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_INNER_SHADOW, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newval, mapUI.currentShape.getInsRadius(), "radius", null, null));
                    }
                    mapUI.currentShape.setInsRadius(newval);
                    mapUI.draw();
                }
            }
        });
      Label insoffsetxlabel = new Label("Offset X:");
       gp2.add(insoffsetxlabel, 0, 12);
      shapeInnerShadowOffsetXTF = new Spinner<>(0d, 1000d, 0d, 1d);
       shapeInnerShadowOffsetXTF.setMaxWidth(80);
       gp2.add(shapeInnerShadowOffsetXTF, 1, 12);
       shapeInnerShadowOffsetXTF.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if(mapUI.currentShape != null){
                    Double newval = (Double) shapeInnerShadowOffsetXTF.getValue();
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_INNER_SHADOW, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newval, mapUI.currentShape.getInsOffsetX(), "offsetx", null, null));
                    }
                    mapUI.currentShape.setInsOffsetX(newval);
                    mapUI.draw();
                }
            }
        });
      Label insoffsetylabel = new Label("Offset Y:");
       gp2.add(insoffsetylabel, 0, 13);
      shapeInnerShadowOffsetYTF = new Spinner<>(0d, 1000d, 0d, 1d);
       shapeInnerShadowOffsetYTF.setMaxWidth(80);
       gp2.add(shapeInnerShadowOffsetYTF, 1, 13);
       shapeInnerShadowOffsetYTF.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if(mapUI.currentShape != null){
                    Double newval = (Double) shapeInnerShadowOffsetYTF.getValue();
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_INNER_SHADOW, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newval, mapUI.currentShape.getInsOffsetY(), "offsety", null, null));
                    }
                    mapUI.currentShape.setInsOffsetY(newval);
                    mapUI.draw();
                }
            }
        });
      Label shapeinnershadowcolorlabel = new Label("Color:");
       gp2.add(shapeinnershadowcolorlabel, 0, 14);
      shapeInnerShadowCP = new ColorPicker(Color.BISQUE);
       if (shapeInnerShadowCP.getCustomColors().size() <= 1){
           shapeInnerShadowCP.getCustomColors().addAll(customColors);
       }
       shapeInnerShadowCP.setMaxWidth(120);
       gp2.add(shapeInnerShadowCP, 1, 14);
       shapeInnerShadowCP.setOnAction((event) -> _lambda$createShapesDrawer$62(event));
      shapeBoxBlurCB = new CheckBox("Box Blur");
       gp2.add(shapeBoxBlurCB, 0, 15, 2, 1);
       shapeBoxBlurCB.setOnAction((event) -> _lambda$createShapesDrawer$63(event));
      Label bbwidthlabel = new Label("Width:");
       gp2.add(bbwidthlabel, 0, 16);
      shapeBoxBlurWidthTF = new Spinner<>(0d, 1000d, 10d, 1d);
       shapeBoxBlurWidthTF.setMaxWidth(80);
       gp2.add(shapeBoxBlurWidthTF, 1, 16);
       shapeBoxBlurWidthTF.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if(mapUI.currentShape != null){
                    Double newval = (Double) shapeBoxBlurWidthTF.getValue();
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_BOX_BLUR, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newval, mapUI.currentShape.getBbWidth(), "width", null, null));
                    }
                    mapUI.currentShape.setBbWidth(newval);
                    mapUI.draw();
                }
            }
        });
      Label bbheightlabel = new Label("Height:");
       gp2.add(bbheightlabel, 0, 17);
      shapeBoxBlurHeightTF = new Spinner<>(0d, 1000d, 10d, 1d);
       shapeBoxBlurHeightTF.setMaxWidth(80);
       gp2.add(shapeBoxBlurHeightTF, 1, 17);
       shapeBoxBlurHeightTF.valueProperty().addListener(new ChangeListener<Double>() {
            @Override 
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
                if(mapUI.currentShape != null){
                    Double newval = (Double) shapeBoxBlurHeightTF.getValue();
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_BOX_BLUR, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newval, mapUI.currentShape.getBbHeight(), "height", null, null));
                    }
                    mapUI.currentShape.setBbHeight(newval);
                    mapUI.draw();
                }
            }
        });
      Label bbiterlabel = new Label("Iterations:");
       gp2.add(bbiterlabel, 0, 18);
      // Whole-number iterations from 0 to 1000, default 3.
      shapeBoxBlurIterTF = new Spinner<>(0, 1000, 3, 1);
       shapeBoxBlurIterTF.setMaxWidth(80);
       gp2.add(shapeBoxBlurIterTF, 1, 18);
       shapeBoxBlurIterTF.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override 
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                if(mapUI.currentShape != null){
                    Integer newval = (Integer) shapeBoxBlurIterTF.getValue();
                    if(undoEnabled){
                        undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_BOX_BLUR, UndoAction.Thing.SHAPE, mapUI.currentShape,
                               newval, mapUI.currentShape.getBbIterations(), "iterations", null, null));
                    }
                    mapUI.currentShape.setBbIterations(newval);
                    mapUI.draw();
                }
            }
        });
      gradientEdgeCB = new CheckBox("Gradient Edge");
       gp2.add(gradientEdgeCB, 0, 19, 2, 1);
       gradientEdgeCB.setOnAction((event) -> _lambda$createShapesDrawer$64(event));
      maingp.add(gp2, 1, 1);
      
      return new TitledPane("Shapes", maingp);
  }    

    
    /**
     * Builds the Text Labels drawer: new label tool, text, style, rotation, GM and level flags,
     * select and delete tools, and custom style options that can be saved under a name. It runs
     * after createFeaturesDrawer because the tool's template reads feature label controls.
     */
    private TitledPane createLabelsDrawer() {
    	BorderPane labelsborderpane = new BorderPane();
    	GridPane labelTFGrid = new GridPane();
    	labelTFGrid.setAlignment(Pos.TOP_CENTER);
    	labelTFGrid.setHgap(5); labelTFGrid.setVgap(5);
    	labelTFGrid.setPadding(new Insets(5,5,5,5));
    	
    	newLabelButton = new ToggleButton("New Text Label");
    	newLabelButton.setToggleGroup(toggleGroup);
    	// The template only marks the tool; handleMouseClicked builds each new label from this
    	// drawer's controls.
    	newLabelButton.setUserData(new MapLabel("", "", featuresLabelFontCombo.getSelectionModel().getSelectedItem(), featuresLabelColorCP.getValue(), featuresLabelOutlineColorCP.getValue(), 0.0, featuresLabelScale.getValue(), false, false, false, false, false, false, false, ""));

    	labelTFGrid.add(newLabelButton,0,0); 
    	
    	Label textlabel = new Label("Text:");
    	labelTFGrid.add(textlabel,0,1);
    	
    	labelTA = new TextArea("");
    	labelTA.setPrefRowCount(3);
    	labelTA.setPrefColumnCount(12);
    	labelTA.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            	// Typing changes only a selected label; otherwise the text waits for the next
            	// placement.
            	if (mapUI.selection != null && mapUI.selection instanceof MapLabel) {
            		if (undoEnabled) undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TEXT, UndoAction.Thing.LABEL, mapUI.selection, newValue, oldValue, null, null, null));
            		((MapLabel)mapUI.selection).setText(newValue);
        			mapUI.draw();
            	}
            }
        });
    	labelTFGrid.add(labelTA,0,2);
    	
    	Label textstylelabel = new Label("Label Style:");
    	labelTFGrid.add(textstylelabel,0,3);
    	
		List<String> styles = new ArrayList<String>();
		// 'Use Custom Style' comes first, followed by the preset names.
		styles.add("Use Custom Style");
		styles.addAll(LabelStyle.LABEL_STYLES.keySet());
    	ObservableList<String> soptions = FXCollections.observableArrayList(styles);
    	styleCombo = new ComboBox(soptions);
    	
    	labelTFGrid.add(styleCombo,0,4);
    	styleCombo.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            	if (mapUI.selection != null && mapUI.selection instanceof MapLabel) {
            		((MapLabel)mapUI.selection).setStyle(newValue);
            		
            		if (undoEnabled) undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_STYLE, UndoAction.Thing.LABEL, mapUI.selection, newValue, oldValue, null, null, null));
            		mapUI.draw();
            	}
            }
        });
    	
    	Label labelRotateLabel = new Label("Rotate:");
    	labelTFGrid.add(labelRotateLabel,0,5);
    	
    	labelRotateSpinner = new Spinner<Double>(0.0,360.0,0.0); labelRotateSpinner.setMaxWidth(80);
    	labelRotateSpinner.setEditable(true);
    	labelTFGrid.add(labelRotateSpinner,0,6);
    	labelRotateSpinner.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
            	if (mapUI.selection != null && mapUI.selection instanceof MapLabel) {
                    			
            		((MapLabel)mapUI.selection).setRotate(labelRotateSpinner.getValue());
            		if (undoEnabled) undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_ROTATION, UndoAction.Thing.LABEL, mapUI.selection, newValue, oldValue, null, null, null));
            		mapUI.draw();
            	}
            }
        });
    	
    	labelGMOnlyCB = new CheckBox("GM Only");
    	labelTFGrid.add(labelGMOnlyCB,0,7);
    	labelGMOnlyCB.setOnAction(event -> _lambda$createLabelsDrawer$65(event));
    	
    	Label tagslabel = new Label("Tags:");
    	labelTFGrid.add(tagslabel,0,8);
    	
    	labelTagsTF = new TextField(); labelTagsTF.setMaxWidth(160);
    	labelTagsTF.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            	if (mapUI.selection != null && mapUI.selection instanceof MapLabel) {
        			((MapLabel)mapUI.selection).setTags(newValue);
        			if (undoEnabled) undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.LABEL, mapUI.selection, newValue, oldValue, null, null, null));
        			mapUI.draw();
            	}
            }
        });
    	labelTFGrid.add(labelTagsTF,0,9);
    	    	
    	
    	GridPane labelLevelGrid = new GridPane();
    	labelLevelGrid.setHgap(2); labelLevelGrid.setVgap(2);
    	labelLevelGrid.setPadding(new Insets(2,2,2,2));
    	
    	labelWorldCB = new CheckBox("World");
    	labelWorldCB.setSelected(true);
    	
    	labelWorldCB.setOnAction(event -> _lambda$createLabelsDrawer$66(event));

    	labelLevelGrid.add(labelWorldCB, 0, 0);

    	labelContinentCB = new CheckBox("Continent");
    	labelContinentCB.setSelected(true);
    	
    	labelContinentCB.setOnAction(event -> _lambda$createLabelsDrawer$67(event));

    	labelLevelGrid.add(labelContinentCB, 1, 0);

    	labelKingdomCB = new CheckBox("Kingdom");
    	labelKingdomCB.setSelected(true);
    	
    	labelKingdomCB.setOnAction(event -> _lambda$createLabelsDrawer$68(event));

    	labelLevelGrid.add(labelKingdomCB, 0, 1);

    	labelProvinceCB = new CheckBox("Province");
    	labelProvinceCB.setSelected(true);
    	
    	labelProvinceCB.setOnAction(event -> _lambda$createLabelsDrawer$69(event));

    	labelLevelGrid.add(labelProvinceCB, 1, 1);
    	
    	
    	labelTFGrid.add(labelLevelGrid,0,10);

        labelsborderpane.setCenter(labelTFGrid);        
    	
    	GridPane labelOptionsGrid = new GridPane();
    	labelOptionsGrid.setHgap(5); labelOptionsGrid.setVgap(5);
    	labelOptionsGrid.setPadding(new Insets(5,5,5,5));
    	
    	BorderPane topborderpane = new BorderPane();
    	HBox topbox = new HBox();
    	
    	labelSelectButton = new ToggleButton("Select", new ImageView(new Image(MapScreen.class.getResourceAsStream("other_imgs/select.png"))));
    	labelSelectButton.setStyle("-fx-font-size: 9px");
    	labelSelectButton.setTextAlignment(TextAlignment.CENTER); labelSelectButton.setTextOverrun(OverrunStyle.ELLIPSIS); labelSelectButton.setContentDisplay(ContentDisplay.TOP);
        labelSelectButton.setToggleGroup(toggleGroup);
        topbox.getChildren().add(labelSelectButton);
 
        Label spacer2 = new Label("    ");
        topbox.getChildren().add(spacer2);
        
        labelDeleteButton = new Button("Delete", new ImageView(new Image(MapScreen.class.getResourceAsStream("other_imgs/delete_selected.png"))));
    	labelDeleteButton.setStyle("-fx-font-size: 9px");    	
    	labelDeleteButton.setTextAlignment(TextAlignment.CENTER); labelDeleteButton.setTextOverrun(OverrunStyle.ELLIPSIS); labelDeleteButton.setContentDisplay(ContentDisplay.TOP);
    	topbox.getChildren().add(labelDeleteButton);
    	labelDeleteButton.setOnAction(event -> _lambda$createLabelsDrawer$70(event));
        
        topborderpane.setRight(topbox);
        labelOptionsGrid.add(topborderpane,0,0,2,1);
    	
    	Label labelOptionsLabel = new Label("Custom Style Options:");
    	labelOptionsLabel.setStyle("-fx-font-weight: bold");
    	
    	labelOptionsGrid.add(labelOptionsLabel,0,1,2,1);
    	
    	Label labelfontlabel = new Label("Label Font:");
    	labelOptionsGrid.add(labelfontlabel,0,2,2,1);
    	
    	ObservableList<String> foptions = FXCollections.observableArrayList(Font.getFamilies());
    	labelFontCombo = new ComboBox(foptions);
    	labelFontCombo.setMaxWidth(200);
    	labelOptionsGrid.add(labelFontCombo,0,3,2,1);
    	labelFontCombo.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            	if (mapUI.selection != null && mapUI.selection instanceof MapLabel) {
            		((MapLabel)mapUI.selection).setFontFace(newValue);
            		if (undoEnabled) undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_FONT, UndoAction.Thing.LABEL, mapUI.selection, newValue, oldValue, null, null, null));
            		mapUI.draw();
            	}            	
            }
        });
    	
    	Label labelcolorlabel = new Label("Label Color:");
    	labelOptionsGrid.add(labelcolorlabel,0,4,2,1);
    	
    	labelColorBGCP = new ColorPicker();
    	if(labelColorBGCP.getCustomColors().size() <= 1)
    	    labelColorBGCP.getCustomColors().addAll(customColors);
    	labelColorBGCP.setMaxWidth(120);
    	labelOptionsGrid.add(labelColorBGCP,0,5,2,1);
    	
    	labelColorBGCP.setOnAction(event -> _lambda$createLabelsDrawer$71(event));
    	
    	Label labeloutlinecolorlabel = new Label("Outline Color:");
    	labelOptionsGrid.add(labeloutlinecolorlabel,0,6);

    	labelOutlineCB = new CheckBox("Has Outline");
    	labelOptionsGrid.add(labelOutlineCB,1,6);

    	labelOutlineCB.setOnAction(event -> _lambda$createLabelsDrawer$72(event));
    	
    	labelOutlineColorBGCP = new ColorPicker();
    	if(labelOutlineColorBGCP.getCustomColors().size() <= 1)
    	    labelOutlineColorBGCP.getCustomColors().addAll(customColors);
    	labelOutlineColorBGCP.setMaxWidth(120);
    	labelOptionsGrid.add(labelOutlineColorBGCP,0,7,2,1);

    	labelOutlineColorBGCP.setOnAction(event -> _lambda$createLabelsDrawer$73(event));
    	
    	Label labelScaleLabel = new Label("Size (hex ht%):");
    	labelOptionsGrid.add(labelScaleLabel,0,8,2,1);
    	
    	// Label size 1 to 400 percent of hex height, default 75, unlike the 25 used for feature
    	// labels.
    	labelScaleSpinner = new Spinner<Double>(1.0,400.0,75.0);
    	labelOptionsGrid.add(labelScaleSpinner,0,9,2,1);
    	labelScaleSpinner.setEditable(true);
    	labelScaleSpinner.valueProperty().addListener(new ChangeListener<Double>() {
            @Override
            public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
            	if (mapUI.selection != null && mapUI.selection instanceof MapLabel) {
                    			
            		((MapLabel)mapUI.selection).setScale(labelScaleSpinner.getValue());
            		if (undoEnabled) undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_SIZE, UndoAction.Thing.LABEL, mapUI.selection, newValue, oldValue, null, null, null));
            		mapUI.draw();
            	}
            }
        });

    	
    	labelBoldCB = new CheckBox("Bold");

    	Font f = labelBoldCB.getFont();
    	f = Font.font(f.getFamily(), FontWeight.BOLD, FontPosture.REGULAR, f.getSize());  		
    	labelBoldCB.setFont(f);
    	
    	labelBoldCB.setOnAction(event -> _lambda$createLabelsDrawer$74(event));

    	labelOptionsGrid.add(labelBoldCB,0,10);
    	
    	labelItalicCB = new CheckBox("Italic");

    	f = labelItalicCB.getFont();
    	f = Font.font(f.getFamily(), FontWeight.NORMAL, FontPosture.ITALIC, f.getSize());  		
    	labelItalicCB.setFont(f);

    	labelItalicCB.setOnAction(event -> _lambda$createLabelsDrawer$75(event));

    	labelOptionsGrid.add(labelItalicCB,1,10);

    	Button saveasnewstylebutton = new Button("Save As New/Update Style");

    	saveasnewstylebutton.setOnAction(event -> _lambda$createLabelsDrawer$76(styles, event));

    	labelOptionsGrid.add(saveasnewstylebutton,0,11,2,1);

    	labelsborderpane.setRight(labelOptionsGrid);
    	
    	return new TitledPane("Text Labels", labelsborderpane);    	
    }
    
    private void createRightControls()  {        			
    	// Any tool change clears selection, hover and current shape, so an open shape is finished
    	// when another tool is picked.
    	toggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> ov, Toggle toggle, Toggle new_toggle) {
            	//Reset possible UI states
            	mapUI.selection = null;
            	mapUI.hover = null;
            	mapUI.currentShape = null;
            	mapUI.draw();
            }
         });
    	
    	Accordion accordion = new Accordion ();

    	// The labels drawer reads controls made by the features drawer, so the features drawer is
    	// built first.
    	TitledPane terraintp = createTerrainDrawer();
    	
    	accordion.getPanes().add(terraintp);
    	accordion.getPanes().add(createFeaturesDrawer());
    	accordion.getPanes().add(createShapesDrawer());
    	accordion.getPanes().add(createLabelsDrawer());    	
    	
    	rightScrollPane.setContent(accordion);
    	    	
    	border.setRight(rightScrollPane);    	
    }
    
	private void createBottomControls() {
    }
	
    public Stage getPrimaryStage()    {
        return primaryStage;
    }
	
    /**
     * Default terrain and feature tables are restored before launch, which then calls start on the
     * JavaFX thread.
     */
    public static void main(String[] args) {
		Terrain.restoreDefaults();
		Feature.restoreDefaults();
	    launch(args);
    }

    /**
     * Saves the label drawer's font, colors, size, bold and italic under the typed name; put
     * replaces an existing style of the same name. A cancelled dialog changes nothing.
     */
    private void _lambda$createLabelsDrawer$76(List<String> styles, ActionEvent event) {
		TextInputDialog dialog = new TextInputDialog("");
		dialog.setTitle("Save As New/Update Text Style");
		dialog.setHeaderText("Save As New/Update Text Style");
		dialog.setContentText("Enter a style name (using an existing name overwrites that style):");

		Optional<String> result = dialog.showAndWait();
		if (result.isPresent()){
			
			// Opacity and all other settings are taken from the custom style controls, not from
			// the selected label.
			LabelStyle ls = new LabelStyle(result.get(), labelFontCombo.getSelectionModel().getSelectedItem(), labelColorBGCP.getValue(), labelOutlineColorBGCP.getValue(), labelScaleSpinner.getValue(), labelBoldCB.isSelected(), labelItalicCB.isSelected());
			LabelStyle.LABEL_STYLES.put(result.get(),ls);
			styles.clear(); styles.add(result.get());
			styleCombo.getSelectionModel().select(result.get());
			mapUI.draw();
		}
    }

    /**
     * Sets italic on the selected label; the undo entry's old value is the opposite of the
     * checkbox.
     */
    private void _lambda$createLabelsDrawer$75(ActionEvent event) {
		if (mapUI.selection != null && mapUI.selection instanceof MapLabel) {
			((MapLabel)mapUI.selection).setItalic(labelItalicCB.isSelected());
			if (undoEnabled) undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_STYLE, UndoAction.Thing.LABEL, mapUI.selection, labelItalicCB.isSelected(), !labelItalicCB.isSelected(), "italic", null, null));
			mapUI.draw();
		}
    }

    /**
     * Same as italic, for bold.
     */
    private void _lambda$createLabelsDrawer$74(ActionEvent event) {
		if (mapUI.selection != null && mapUI.selection instanceof MapLabel) {    			
			((MapLabel)mapUI.selection).setBold(labelBoldCB.isSelected());    			
			if (undoEnabled) undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_STYLE, UndoAction.Thing.LABEL, mapUI.selection, labelBoldCB.isSelected(), !labelBoldCB.isSelected(), "bold", null, null));
			mapUI.draw();
		}
    }

    /**
     * Applies the picker's outline color to the selected label only while its outline box is
     * checked.
     */
    private void _lambda$createLabelsDrawer$73(ActionEvent event) {
		if (mapUI.selection != null && mapUI.selection instanceof MapLabel && labelOutlineCB.isSelected()) {
			Color oldval = ((MapLabel)mapUI.selection).getOutlineColor();
			Color newval = null;

			if (labelOutlineCB.isSelected()) {
				newval = labelOutlineColorBGCP.getValue();					
			}				
			
			((MapLabel)mapUI.selection).setOutlineColor(newval);				
			if (undoEnabled) undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_OUTLINE_COLOR, UndoAction.Thing.LABEL, mapUI.selection, newval, oldval, null, null, null));
			mapUI.draw();
		}
    }

    /**
     * Checked copies the picker color as outline, unchecked stores null; both push the before and
     * after colors.
     */
    private void _lambda$createLabelsDrawer$72(ActionEvent event) {
		if (mapUI.selection != null && mapUI.selection instanceof MapLabel) {
			Color oldval = ((MapLabel)mapUI.selection).getOutlineColor();
			Color newval = null;

			if (labelOutlineCB.isSelected()) {
				newval = labelOutlineColorBGCP.getValue();					
			}				
			
			((MapLabel)mapUI.selection).setOutlineColor(newval);				
			if (undoEnabled) undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_OUTLINE_COLOR, UndoAction.Thing.LABEL, mapUI.selection, newval, oldval, null, null, null));
			mapUI.draw();
		}
    }             // province-level checkbox

	// Applies the chosen colour to the currently selected label.
	private void _lambda$createLabelsDrawer$71(ActionEvent event) {
		if (this.mapUI.selection != null && this.mapUI.selection instanceof MapLabel) {
			// Old color is read before setColor so the undo entry holds the previous value.
			Object oldval = ((MapLabel)mapUI.selection).getColor();
			((MapLabel)mapUI.selection).setColor(labelColorBGCP.getValue());

			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_COLOR, UndoAction.Thing.LABEL,
						mapUI.selection, labelColorBGCP.getValue(), oldval, null, null, null));
			}
			mapUI.draw();
		}
	}

	// Removes the currently selected label from the map.
	private void _lambda$createLabelsDrawer$70(ActionEvent event) {
		if (this.mapUI.selection != null && this.mapUI.selection instanceof MapLabel) {
			mapData.getMapLabels().remove(mapUI.selection);
			// The removed label goes into the undo entry; selection and hover are cleared so
			// nothing refers to it.
			undoRedoHandler.push( new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.LABEL,
					mapUI.selection, null, null, null, null, null));
			mapUI.selection = null;
			mapUI.hover = null;
			mapUI.draw();
		}
	}

	// Toggles the province-level flag on the selected label.
	private void _lambda$createLabelsDrawer$69(ActionEvent event) {
		// Stores the checkbox state and pushes an undo entry whose old value is its opposite; no
		// redraw follows. The kingdom, continent and world handlers below work the same way.
		if (this.mapUI.selection != null && this.mapUI.selection instanceof MapLabel) {
			((MapLabel)mapUI.selection).setProvince(labelProvinceCB.isSelected());
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.LABEL,
						mapUI.selection, labelProvinceCB.isSelected(),
						!labelProvinceCB.isSelected(), "province", null, null));
			}
		}
	}

	// Toggles the kingdom-level flag on the selected label.
	private void _lambda$createLabelsDrawer$68(ActionEvent event) {
		if (this.mapUI.selection != null && this.mapUI.selection instanceof MapLabel) {
			((MapLabel)mapUI.selection).setKingdom(labelKingdomCB.isSelected());
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.LABEL,
						mapUI.selection, labelKingdomCB.isSelected(),
						!labelKingdomCB.isSelected(), "kingdom", null, null));
			}
		}
	}

	// Toggles the continent-level flag on the selected label.
	private void _lambda$createLabelsDrawer$67(ActionEvent event) {
		if (this.mapUI.selection != null && this.mapUI.selection instanceof MapLabel) {
			((MapLabel)mapUI.selection).setContinent(labelContinentCB.isSelected());
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.LABEL,
						mapUI.selection, labelContinentCB.isSelected(),
						!labelContinentCB.isSelected(), "continent", null, null));
			}
		}
	}

	// Toggles the world-level flag on the selected label.
	private void _lambda$createLabelsDrawer$66(ActionEvent event) {
		if (this.mapUI.selection != null && this.mapUI.selection instanceof MapLabel) {
			((MapLabel)mapUI.selection).setWorld(labelWorldCB.isSelected());
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.LABEL,
						mapUI.selection, labelWorldCB.isSelected(),
						!labelWorldCB.isSelected(), "world", null, null));
			}
		}
	}

	// Toggles the GM-only flag on the selected label.
	private void _lambda$createLabelsDrawer$65(ActionEvent event) {
		if (this.mapUI.selection != null && this.mapUI.selection instanceof MapLabel) {
			((MapLabel)mapUI.selection).setGMOnly(labelGMOnlyCB.isSelected());

			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_GM_ONLY, UndoAction.Thing.LABEL,
						mapUI.selection, labelGMOnlyCB.isSelected(),
						!labelGMOnlyCB.isSelected(), null, null, null));
			}
			mapUI.draw();
		}
	}

	// Toggles the gradient edge on the selected shape.
	private void _lambda$createShapesDrawer$64(ActionEvent event) {
		// The undo entry is pushed before the flag changes, with the opposite of the checkbox as
		// old value.
		if (mapUI.currentShape != null) {
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_GRADIENT_EDGE, UndoAction.Thing.SHAPE,
						mapUI.currentShape, gradientEdgeCB.isSelected(),
						!gradientEdgeCB.isSelected(), null, null, null));
			}
			mapUI.currentShape.setGradientEdge(gradientEdgeCB.isSelected());
			mapUI.draw();
		}
	}

	// Applies new box-blur settings from the UI to the selected shape.
	private void _lambda$createShapesDrawer$63(ActionEvent event) {
		if (mapUI.currentShape != null) {
			// Snapshot both the old and new values before applying, so undo can restore
			// the full box blur state at once.
			Properties oldisprops = new Properties();
			// Properties serves as a plain key-value map here, so Boolean, Double and Integer
			// values go in through put.
			oldisprops.put("enabled", mapUI.currentShape.isBoxBlur());
			oldisprops.put("width",   mapUI.currentShape.getBbWidth());
			oldisprops.put("height",  mapUI.currentShape.getBbHeight());
			oldisprops.put("iterations", mapUI.currentShape.getBbIterations());

			Properties newisprops = new Properties();
			newisprops.put("enabled",    shapeBoxBlurCB.isSelected());
			newisprops.put("width",      shapeBoxBlurWidthTF.getValue());
			newisprops.put("height",     shapeBoxBlurHeightTF.getValue());
			newisprops.put("iterations", shapeBoxBlurIterTF.getValue());
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_BOX_BLUR, UndoAction.Thing.SHAPE,
						mapUI.currentShape, newisprops,
						oldisprops, null, null, null));
			}
			mapUI.currentShape.setBoxBlur(shapeBoxBlurCB.isSelected());
			mapUI.currentShape.setBbWidth(shapeBoxBlurWidthTF.getValue());
			mapUI.currentShape.setBbHeight(shapeBoxBlurHeightTF.getValue());
			mapUI.currentShape.setBbIterations(shapeBoxBlurIterTF.getValue());
			mapUI.draw();
		}
	}

	// Applies a new inner-shadow colour from the UI to the selected shape.
	private void _lambda$createShapesDrawer$62(ActionEvent event) {
		if (mapUI.currentShape != null) {
			Color newval = shapeInnerShadowCP.getValue();
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_INNER_SHADOW, UndoAction.Thing.SHAPE,
						mapUI.currentShape, newval,
						mapUI.currentShape.getInsColor(), "color", null, null));

			}
			mapUI.currentShape.setInsColor(newval);
			mapUI.draw();
		}
	}

	// Applies all inner-shadow parameters from the UI to the selected shape, pushing
	// an undo entry containing the full before/after property snapshot.
	private void _lambda$createShapesDrawer$61(ActionEvent event) {
		if (mapUI.currentShape != null) {
			// Capture old properties before mutating.
			Properties oldisprops = new Properties();
			oldisprops.put("enabled", mapUI.currentShape.isInnerShadow());
			oldisprops.put("color",   mapUI.currentShape.getInsColor());
			oldisprops.put("offsetx", mapUI.currentShape.getInsOffsetX());
			oldisprops.put("offsety", mapUI.currentShape.getInsOffsetY());
			oldisprops.put("choke",   mapUI.currentShape.getInsChoke());
			oldisprops.put("radius",  mapUI.currentShape.getInsRadius());

			Properties newisprops = new Properties();
			newisprops.put("enabled",  shapeInnerShadowCB.isSelected());
			newisprops.put("color",    shapeInnerShadowCP.getValue());
			newisprops.put("offsetx",  shapeInnerShadowOffsetXTF.getValue());
			newisprops.put("offsety",  shapeInnerShadowOffsetYTF.getValue());
			newisprops.put("spread",   shapeInnerShadowChokeTF.getValue());
			newisprops.put("radius",   shapeInnerShadowRadiusTF.getValue());
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_INNER_SHADOW, UndoAction.Thing.SHAPE,
						mapUI.currentShape, newisprops,
						oldisprops, null, null, null));

			}
			mapUI.currentShape.setInnerShadow(shapeInnerShadowCB.isSelected());
			mapUI.currentShape.setInsColor(shapeInnerShadowCP.getValue());
			mapUI.currentShape.setInsOffsetX(shapeInnerShadowOffsetXTF.getValue());
			mapUI.currentShape.setInsOffsetY(shapeInnerShadowOffsetYTF.getValue());
			mapUI.currentShape.setInsChoke(shapeInnerShadowChokeTF.getValue());
			mapUI.currentShape.setInsRadius(shapeInnerShadowRadiusTF.getValue());
			mapUI.draw();
		}
	}

	// Applies a new drop-shadow colour from the UI to the selected shape.
	private void _lambda$createShapesDrawer$60(ActionEvent event) {
		if (mapUI.currentShape != null) {
			Color newval = shapeDropShadowCP.getValue();
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_DROP_SHADOW, UndoAction.Thing.SHAPE,
						mapUI.currentShape, newval,
						mapUI.currentShape.getDsColor(), "color", null, null));

			}
			mapUI.currentShape.setDsColor(newval);
			mapUI.draw();
		}
	}

	// Applies all drop-shadow parameters from the UI to the selected shape, pushing
	// an undo entry containing the full before/after property snapshot.
	private void _lambda$createShapesDrawer$59(ActionEvent event) {
		if (mapUI.currentShape != null) {
			// Capture old properties before mutating.
			Properties olddsprops = new Properties();
			olddsprops.put("enabled", mapUI.currentShape.isDropShadow());
			olddsprops.put("color",   mapUI.currentShape.getDsColor());
			olddsprops.put("offsetx", mapUI.currentShape.getDsOffsetX());
			olddsprops.put("offsety", mapUI.currentShape.getDsOffsetY());
			olddsprops.put("spread",  mapUI.currentShape.getDsSpread());
			olddsprops.put("radius",  mapUI.currentShape.getDsRadius());

			Properties newdsprops = new Properties();
			newdsprops.put("enabled",  shapeDropShadowCB.isSelected());
			newdsprops.put("color",    shapeDropShadowCP.getValue());
			newdsprops.put("offsetx",  shapeDropShadowOffsetXTF.getValue());
			newdsprops.put("offsety",  shapeDropShadowOffsetYTF.getValue());
			newdsprops.put("spread",   shapeDropShadowSpreadTF.getValue());
			newdsprops.put("radius",   shapeDropShadowRadiusTF.getValue());
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_DROP_SHADOW, UndoAction.Thing.SHAPE,
						mapUI.currentShape, newdsprops,
						olddsprops, null, null, null));

			}
			mapUI.currentShape.setDropShadow(shapeDropShadowCB.isSelected());
			mapUI.currentShape.setDsColor(shapeDropShadowCP.getValue());
			mapUI.currentShape.setDsOffsetX(shapeDropShadowOffsetXTF.getValue());
			mapUI.currentShape.setDsOffsetY(shapeDropShadowOffsetYTF.getValue());
			mapUI.currentShape.setDsSpread(shapeDropShadowSpreadTF.getValue());
			mapUI.currentShape.setDsRadius(shapeDropShadowRadiusTF.getValue());
			mapUI.draw();
		}
	}

	// Moves the selected shape to the start of the shape list.
	private void _lambda$createShapesDrawer$58(ActionEvent event) {
		if (mapUI.currentShape != null) {
			// oldindex is read before removal; the undo entry stores the new index 0 and the old
			// one.
			int oldindex = mapData.getShapes().indexOf(mapUI.currentShape);
			mapData.getShapes().remove(mapUI.currentShape);
			mapData.getShapes().add(0, mapUI.currentShape);
			undoRedoHandler.push(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.SHAPE,
					mapUI.currentShape, mapData.getShapes().indexOf(mapUI.currentShape), oldindex,
					null, null, null));

			mapUI.draw();
		}
	}

	// Moves the selected shape one place earlier in the shape list.
	private void _lambda$createShapesDrawer$57(ActionEvent event) {
		if (mapUI.currentShape != null) {
			int oldindex = mapData.getShapes().indexOf(mapUI.currentShape);
			mapData.getShapes().remove(mapUI.currentShape);
			// Math.max keeps a first shape at index 0: old index 0 stays 0, old index 3 becomes 2.
			mapData.getShapes().add(Math.max(0, oldindex-1), mapUI.currentShape);
			undoRedoHandler.push(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.SHAPE,
					mapUI.currentShape, mapData.getShapes().indexOf(mapUI.currentShape), oldindex,
					null, null, null));

			mapUI.draw();
		}
	}

	// Moves the selected shape one place later in the shape list.
	private void _lambda$createShapesDrawer$56(ActionEvent event) {
		if (mapUI.currentShape != null) {
			int oldindex = mapData.getShapes().indexOf(mapUI.currentShape);
			mapData.getShapes().remove(mapUI.currentShape);
			// After removal the list is one shorter, so Math.min keeps a last shape last: at index
			// 4 of 5, the shorter list has size 4 and the shape returns to index 4.
			mapData.getShapes().add(Math.min(mapData.getShapes().size(), oldindex+1), mapUI.currentShape);
			undoRedoHandler.push(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.SHAPE,
					mapUI.currentShape, mapData.getShapes().indexOf(mapUI.currentShape), oldindex,
					null, null, null));
			mapUI.draw();
		}
	}

	// Moves the selected shape to the end of the shape list.
	private void _lambda$createShapesDrawer$55(ActionEvent event) {
		if (mapUI.currentShape != null) {
			int oldindex = mapData.getShapes().indexOf(mapUI.currentShape);
			mapData.getShapes().remove(mapUI.currentShape);
			// add appends, so the shape moves to the last index.
			mapData.getShapes().add(mapUI.currentShape);
			undoRedoHandler.push(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.SHAPE,
					mapUI.currentShape, mapData.getShapes().indexOf(mapUI.currentShape), oldindex,
					null, null, null));
			mapUI.draw();
		}
	}

	// Changes the closure type of an Arc shape.
	private void _lambda$createShapesDrawer$54(ActionEvent event) {
		if (mapUI.currentShape != null && mapUI.currentShape.getShape() instanceof Arc) {
			if (mapUI.currentShape != null && mapUI.currentShape.getShape() instanceof Arc) {
				Arc arc = (Arc)mapUI.currentShape.getShape();

				// Both the chosen and the current ArcType go into the undo entry.
				if (undoEnabled) {
					//Push this onto the undo stack
					undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_CLOSURE, UndoAction.Thing.SHAPE,
							mapUI.currentShape, arcTypeCombo.getSelectionModel().getSelectedItem(),
							arc.getType(), null ,null, null));
				}

				arc.setType(arcTypeCombo.getSelectionModel().getSelectedItem());
				mapUI.draw();
			}
		}
	}

	// Applies a new line-join style to the stroke of the selected shape.
	private void _lambda$createShapesDrawer$53(ActionEvent event) {
		if (mapUI.currentShape != null) {
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_STROKE, UndoAction.Thing.SHAPE,
						mapUI.currentShape, strokeLineJoinCombo.getSelectionModel().getSelectedItem(),
						mapUI.currentShape.getShape().getStrokeLineJoin(), "linejoin", null, null));
			}

			mapUI.currentShape.getShape().setStrokeLineJoin(strokeLineJoinCombo.getSelectionModel().getSelectedItem());
			mapUI.draw();
		}
	}

	// Applies a new line-cap style to the stroke of the selected shape.
	private void _lambda$createShapesDrawer$52(ActionEvent event) {
		if (mapUI.currentShape != null) {
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_STROKE, UndoAction.Thing.SHAPE,
						mapUI.currentShape, strokeLineCapCombo.getSelectionModel().getSelectedItem(),
						mapUI.currentShape.getShape().getStrokeLineCap(), "linecap", null, null));
			}

			mapUI.currentShape.getShape().setStrokeLineCap(strokeLineCapCombo.getSelectionModel().getSelectedItem());
			mapUI.draw();
		}
	}

	// Toggles whether the selected shape snaps its vertices.
	private void _lambda$createShapesDrawer$51(ActionEvent event) {
		if (mapUI.currentShape != null) {
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_SNAP, UndoAction.Thing.SHAPE,
						mapUI.currentShape, shapesSnapCB.isSelected(),
						!shapesSnapCB.isSelected(), null, null, null));
			}
			mapUI.currentShape.setSnapVertices(shapesSnapCB.isSelected());
			mapUI.draw();
		}
	}

	// Toggles the GM-only visibility flag on the selected shape.
	private void _lambda$createShapesDrawer$50(ActionEvent event) {
		if (mapUI.currentShape != null) {
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_GM_ONLY, UndoAction.Thing.SHAPE,
						mapUI.currentShape, shapesGMOnlyCB.isSelected(),
						!shapesGMOnlyCB.isSelected(), null, null, null));

			}
			mapUI.currentShape.setGmOnly(shapesGMOnlyCB.isSelected());
			mapUI.draw();
		}
	}

	// Moves the selected shape to a different map layer.
	private void _lambda$createShapesDrawer$49(ActionEvent event) {
		if (mapUI.currentShape != null) {
			if (undoEnabled) {
				//Push this onto the undo stack
				undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_LAYER, UndoAction.Thing.SHAPE,
						mapUI.currentShape, shapesLayerCombo.getSelectionModel().getSelectedItem(),
						mapUI.currentShape.getMapLayer(), null, null, null));

			}
			mapUI.currentShape.setMapLayer(shapesLayerCombo.getSelectionModel().getSelectedItem());
			mapUI.draw();
		}
	}

	// Toggles the shape's province-level flag; while the province level is viewed
	// the flag can't be cleared and the checkbox is re-checked instead.
	private void _lambda$createShapesDrawer$48(ActionEvent event) {
		if (mapUI.currentShape != null) {
			if (mapUI.viewLevel == MapData.ViewLevel.PROVINCE && !shapeProvinceCB.isSelected()) {
				shapeProvinceCB.setSelected(true);
			} else {
				mapUI.currentShape.setProvince(shapeProvinceCB.isSelected());
				if (undoEnabled) {
					//Push this onto the undo stack
					undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.SHAPE,
							mapUI.currentShape, shapeProvinceCB.isSelected(),
							!shapeProvinceCB.isSelected(), "province", null, null));
				}
				mapUI.draw();
			}
		}
	}

	// Toggles the shape's kingdom-level flag; while the kingdom level is viewed
	// the flag can't be cleared and the checkbox is re-checked instead.
	private void _lambda$createShapesDrawer$47(ActionEvent event) {
		if (mapUI.currentShape != null) {
			if (mapUI.viewLevel == MapData.ViewLevel.KINGDOM && !shapeKingdomCB.isSelected()) {
				shapeKingdomCB.setSelected(true);
			} else {
				mapUI.currentShape.setKingdom(shapeKingdomCB.isSelected());

				if (undoEnabled) {
					//Push this onto the undo stack
					undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.SHAPE,
							mapUI.currentShape, shapeKingdomCB.isSelected(),
							!shapeKingdomCB.isSelected(), "kingdom", null, null));
				}
				mapUI.draw();
			}
		}
	}

    /**
     * Sets the current shape's continent flag; while the continent level is shown the box is
     * checked again and nothing else happens, so the shape keeps the level being edited.
     */
    private void onShapeContinentToggled(ActionEvent actionEvent) {
        if (mapUI.currentShape != null) {
            if (mapUI.viewLevel == MapData.ViewLevel.CONTINENT && !shapeContinentCB.isSelected()) {
                shapeContinentCB.setSelected(true);
                return; //ignore
            }
            mapUI.currentShape.setContinent(shapeContinentCB.isSelected());
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        Boolean.valueOf(shapeContinentCB.isSelected()), !Boolean.valueOf(shapeContinentCB.isSelected()), "continent", null, null));
            }

            mapUI.draw();
        }
    }

    /**
     * Same as the continent handler, for the world level and shapeWorldCB.
     */
    private void onShapeWorldToggled(ActionEvent actionEvent) {
        if (mapUI.currentShape != null) {
            if (mapUI.viewLevel == MapData.ViewLevel.WORLD && !shapeWorldCB.isSelected()) {
                shapeWorldCB.setSelected(true);
                return; //ignore
            }
            mapUI.currentShape.setWorld(shapeWorldCB.isSelected());
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        Boolean.valueOf(shapeWorldCB.isSelected()), !Boolean.valueOf(shapeWorldCB.isSelected()), "world", null, null));
            }
            mapUI.draw();
        }
    }

    /**
     * With the texture radio on, fills the current shape with the combo's texture at a fixed 50 by
     * 25 tile and records old and new texture and paint for undo.
     */
    private void onShapeTextureFillSelected(ActionEvent actionEvent) {
        if(mapUI.currentShape != null && shapesTextureFillFB.isSelected()) {
            Object oldval = mapUI.currentShape.getFillTexture();
            Object oldvaltexture = mapUI.currentShape.getShape(mapData.getHexOrientation(), mapUI.viewLevel, mapData.getContinentFactor(), mapData.getKingdomFactor()).getFill();
            Paint newtexture = new ImagePattern(shapesTextureFillCombo.getSelectionModel().getSelectedItem().getIcon(), 0, 0, 50, 25, false);
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_FILL, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        shapesTextureFillCombo.getValue(), oldval, "strokecolor", newtexture, oldvaltexture));
            }
            mapUI.currentShape.setFillTexture(shapesTextureFillCombo.getValue());
            mapUI.currentShape.getShape(mapData.getHexOrientation(), mapUI.viewLevel, mapData.getContinentFactor(), mapData.getKingdomFactor()).setFill(
                    newtexture
                    );
            mapUI.draw();
        }
    }

    /**
     * Identical to onShapeTextureFillSelected; both act only while shapesTextureFillFB is
     * selected.
     */
    private void onShapeTextureFillChanged(ActionEvent actionEvent) {
        if(mapUI.currentShape != null && shapesTextureFillFB.isSelected()) {

            Object oldval = mapUI.currentShape.getFillTexture();
            Object oldvaltexture = mapUI.currentShape.getShape(mapData.getHexOrientation(), mapUI.viewLevel, mapData.getContinentFactor(), mapData.getKingdomFactor()).getFill();
            Paint newtexture = new ImagePattern(shapesTextureFillCombo.getSelectionModel().getSelectedItem().getIcon(), 0, 0, 50, 25, false);
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_FILL, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        shapesTextureFillCombo.getValue(), oldval, "strokecolor", newtexture, oldvaltexture));
            }

            mapUI.currentShape.setFillTexture(shapesTextureFillCombo.getValue());
            mapUI.currentShape.getShape(mapData.getHexOrientation(), mapUI.viewLevel, mapData.getContinentFactor(), mapData.getKingdomFactor()).setFill(
                    newtexture
                    );
            mapUI.draw();
        }
    }

    /**
     * Sets the picker color as fill as is, without the opacity alpha that createNewCurrentShape
     * applies.
     */
    private void onShapeColorFillSelected(ActionEvent actionEvent) {
        if (mapUI.currentShape != null && shapesColorFillFB.isSelected()) {
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_FILL, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        shapesFillCP.getValue(), mapUI.currentShape.getShape().getFill(), null, null, null));
            }
            mapUI.currentShape.getShape().setFill(shapesFillCP.getValue());
            mapUI.draw();
        }
    }

    /**
     * Identical to onShapeColorFillSelected.
     */
    private void onShapeColorFillChanged(ActionEvent actionEvent) {
        if (mapUI.currentShape != null && shapesColorFillFB.isSelected()) {
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_FILL, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        shapesFillCP.getValue(), mapUI.currentShape.getShape().getFill(), null, null, null));
            }
            mapUI.currentShape.getShape().setFill(shapesFillCP.getValue());
            mapUI.draw();
        }
    }

    /**
     * Clears the fill to null; the undo entry keeps the previous paint.
     */
    private void onShapeNoFillSelected(ActionEvent actionEvent) {
        if (mapUI.currentShape != null && shapesNoFillCB.isSelected()) {
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_FILL, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        null, mapUI.currentShape.getShape().getFill(), null, null, null));
            }
            mapUI.currentShape.getShape(mapData.getHexOrientation(), mapUI.viewLevel, mapData.getContinentFactor(), mapData.getKingdomFactor()).setFill(null);
            mapUI.draw();
        }
    }

    /**
     * With the texture stroke radio on, strokes the current shape with the combo's texture at a 50
     * by 25 tile; the next method does the same.
     */
    private void onShapeTextureStrokeSelected(ActionEvent actionEvent) {
        if (mapUI.currentShape != null && shapesTextureStrokeFB.isSelected()) {
            Object oldval = mapUI.currentShape.getStrokeTexture();
            Object oldvaltexture = mapUI.currentShape.getShape(mapData.getHexOrientation(), mapUI.viewLevel, mapData.getContinentFactor(), mapData.getKingdomFactor()).getStroke();
            Paint newtexture = new ImagePattern(shapesTextureStrokeCombo.getSelectionModel().getSelectedItem().getIcon(), 0, 0, 50, 25, false);
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_STROKE, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        shapesTextureStrokeCombo.getValue(), oldval, "strokecolor", newtexture, oldvaltexture));
            }
            mapUI.currentShape.setStrokeTexture(shapesTextureStrokeCombo.getValue());
            mapUI.currentShape.getShape(mapData.getHexOrientation(), mapUI.viewLevel, mapData.getContinentFactor(), mapData.getKingdomFactor()).setStroke(
                    newtexture
                    );
            mapUI.draw();
        }
    }

    private void onShapeTextureStrokeChanged(ActionEvent actionEvent) {
        if (mapUI.currentShape != null && shapesTextureStrokeFB.isSelected()) {
            Object oldval = mapUI.currentShape.getStrokeTexture();
            Object oldvaltexture = mapUI.currentShape.getShape(mapData.getHexOrientation(), mapUI.viewLevel, mapData.getContinentFactor(), mapData.getKingdomFactor()).getStroke();
            Paint newtexture = new ImagePattern(shapesTextureStrokeCombo.getSelectionModel().getSelectedItem().getIcon(), 0, 0, 50, 25, false);
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_STROKE, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        shapesTextureStrokeCombo.getValue(), oldval, "strokecolor", newtexture, oldvaltexture));
            }
            mapUI.currentShape.setStrokeTexture(shapesTextureStrokeCombo.getValue());
            mapUI.currentShape.getShape(mapData.getHexOrientation(), mapUI.viewLevel, mapData.getContinentFactor(), mapData.getKingdomFactor()).setStroke(
                    newtexture
                    );
            mapUI.draw();
        }
    }

    /**
     * Sets the picker color as stroke while the color stroke radio is on; the next method is
     * identical.
     */
    private void onShapeColorStrokeSelected(ActionEvent actionEvent) {
        if (mapUI.currentShape != null && shapesColorStrokeFB.isSelected()) {
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_STROKE, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        shapesStrokeCP.getValue(), mapUI.currentShape.getShape().getStroke(), "strokecolor", null, null));
            }
            mapUI.currentShape.getShape().setStroke(shapesStrokeCP.getValue());
            mapUI.draw();
        }
    }

    private void onShapeColorStrokeChanged(ActionEvent actionEvent) {
        if (mapUI.currentShape != null && shapesColorStrokeFB.isSelected()) {
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_STROKE, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        shapesStrokeCP.getValue(), mapUI.currentShape.getShape().getStroke(), "strokecolor", null, null));
            }
            mapUI.currentShape.getShape().setStroke(shapesStrokeCP.getValue());
            mapUI.draw();
        }
    }

    /**
     * Pushes the old and new stroke type, then sets the combo's value on the current shape.
     */
    private void onShapeStrokeTypeChanged(ActionEvent actionEvent) {
        if (mapUI.currentShape != null) {
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_STYLE, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        strokeTypeCombo.getValue(), mapUI.currentShape.getStrokeType(), null, null, null));
            }
            mapUI.currentShape.setStrokeType(strokeTypeCombo.getValue());
            mapUI.draw();
        }
    }

    /**
     * Removes the current shape and clears current shape, selection and hover; a clone made
     * beforehand is kept as the undo entry's old value.
     */
    private void onShapeRemoveRequested(ActionEvent actionEvent) {
        if (mapUI.currentShape != null) {
            Undoable oldval = mapUI.currentShape.clone();

            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.SHAPE, mapUI.currentShape,
                        null, oldval, null, null, null));
            }
            mapData.getShapes().remove(mapUI.currentShape);
            mapUI.currentShape = null;
            mapUI.selection = null;
            mapUI.hover = null;
            mapUI.draw();
        }
    }

    /**
     * Sets italic on the selected feature's label and records it.
     */
    private void onFeatureItalicToggled(ActionEvent actionEvent) {
        if (mapUI.selection != null && mapUI.selection instanceof Feature) {
            undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_LABEL, UndoAction.Thing.FEATURE, mapUI.selection,
                    Boolean.valueOf(featuresLabelItalic.isSelected()), !Boolean.valueOf(featuresLabelItalic.isSelected()), "italic", null, null));
            ((Feature) mapUI.selection).getLabel().setItalic(featuresLabelItalic.isSelected());
            mapUI.draw();
        }
    }

    /**
     * Sets bold on the selected feature's label and records it.
     */
    private void onFeatureBoldToggled(ActionEvent actionEvent) {
        if (mapUI.selection != null && mapUI.selection instanceof Feature) {
            undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_LABEL, UndoAction.Thing.FEATURE, mapUI.selection,
                    Boolean.valueOf(featuresLabelBold.isSelected()), !Boolean.valueOf(featuresLabelBold.isSelected()), "bold", null, null));
            ((Feature) mapUI.selection).getLabel().setBold(featuresLabelBold.isSelected());
            mapUI.draw();
        }
    }

    /**
     * Outline color is the picker color when featureLabelOutline is checked, else null; the next
     * method is identical.
     */
    private void onFeatureOutlineColorChanged(ActionEvent actionEvent) {
        if (mapUI.selection != null && mapUI.selection instanceof Feature) {
            Color newval = featureLabelOutline.isSelected() ? featuresLabelOutlineColorCP.getValue() : null;
            undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_LABEL, UndoAction.Thing.FEATURE, mapUI.selection,
                    newval, ((Feature) mapUI.selection).getLabel().getOutlineColor(), "outlinecolor", null, null));
            ((Feature) mapUI.selection).getLabel().setOutlineColor(newval);
            mapUI.draw();
        }
    }

    private void onFeatureOutlineColorPicked(ActionEvent actionEvent) {
        if (mapUI.selection != null && mapUI.selection instanceof Feature) {
            Color newval = featureLabelOutline.isSelected() ? featuresLabelOutlineColorCP.getValue() : null;
            undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_LABEL, UndoAction.Thing.FEATURE, mapUI.selection,
                    newval, ((Feature) mapUI.selection).getLabel().getOutlineColor(), "outlinecolor", null, null));
            ((Feature) mapUI.selection).getLabel().setOutlineColor(newval);
            mapUI.draw();
        }
    }

    /**
     * Copies the label color picker onto the selected feature's label.
     */
    private void onFeatureLabelColorChanged(ActionEvent actionEvent) {
        if (mapUI.selection != null && mapUI.selection instanceof Feature) {
            undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_LABEL, UndoAction.Thing.FEATURE, mapUI.selection,
                    featuresLabelColorCP.getValue(), ((Feature) mapUI.selection).getLabel().getColor(), "color", null, null));
            ((Feature) mapUI.selection).getLabel().setColor(featuresLabelColorCP.getValue());
            mapUI.draw();
        }
    }

    /**
     * At the province level the flag cannot be cleared and the box is checked again; the kingdom
     * handler below works the same way.
     */
    private void onFeatureProvinceToggled(ActionEvent actionEvent) {
        if (mapUI.selection != null && mapUI.selection instanceof Feature) {
            if (mapUI.viewLevel == MapData.ViewLevel.PROVINCE && !featureProvinceCB.isSelected()) {
                featureProvinceCB.setSelected(true);
                return; //ignore
            }
            ((Feature) mapUI.selection).setProvince(featureProvinceCB.isSelected());
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.FEATURE, mapUI.selection,
                        Boolean.valueOf(featureProvinceCB.isSelected()), !Boolean.valueOf(featureProvinceCB.isSelected()), "province", null, null));
            }
        }
    }

    private void onFeatureKingdomToggled(ActionEvent actionEvent) {
        if (mapUI.selection != null && mapUI.selection instanceof Feature) {
            if (mapUI.viewLevel == MapData.ViewLevel.KINGDOM && !featureKingdomCB.isSelected()) {
                featureKingdomCB.setSelected(true);
                return; //ignore
            }
            ((Feature) mapUI.selection).setKingdom(featureKingdomCB.isSelected());
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.FEATURE, mapUI.selection,
                        Boolean.valueOf(featureKingdomCB.isSelected()), !Boolean.valueOf(featureKingdomCB.isSelected()), "kingdom", null, null));
            }
        }
    }

    /**
     * Turning the flag on derives a continent location using offset when getContinentFactor is
     * above 0 and none exists; turning it off clears that location.
     */
    private void onFeatureContinentToggled(ActionEvent actionEvent) {
        if (mapUI.selection != null && mapUI.selection instanceof Feature) {
            if (mapUI.viewLevel == MapData.ViewLevel.CONTINENT && !featureContinentCB.isSelected()) {
                featureContinentCB.setSelected(true);
                return; //ignore
            }
            if (featureContinentCB.isSelected()) {
                if (mapData.getContinentFactor() > 0 && ((Feature)mapUI.selection).getLocation(MapData.ViewLevel.CONTINENT) == null) {
                    mapData.updateFeatureLocationNewLevel(MapData.ViewLevel.CONTINENT, offset, (Feature) mapUI.selection);
                }
            } else {
                ((Feature)mapUI.selection).setLocation(MapData.ViewLevel.CONTINENT, null);
            }
            ((Feature) mapUI.selection).setContinent(featureContinentCB.isSelected());
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.FEATURE, mapUI.selection,
                        Boolean.valueOf(featureContinentCB.isSelected()), !Boolean.valueOf(featureContinentCB.isSelected()), "continent", null, null));
            }
        }
    }

    /**
     * Same as the continent handler, for the WORLD location, also gated on getContinentFactor.
     */
    private void onFeatureWorldToggled(ActionEvent actionEvent) {
        if (mapUI.selection != null && mapUI.selection instanceof Feature) {
            if (mapUI.viewLevel == MapData.ViewLevel.WORLD && !featureWorldCB.isSelected()) {
                featureWorldCB.setSelected(true);
                return; //ignore
            }
            if (featureWorldCB.isSelected()) {
                if (mapData.getContinentFactor() > 0 && ((Feature)mapUI.selection).getLocation(MapData.ViewLevel.WORLD) == null) {
                    mapData.updateFeatureLocationNewLevel(MapData.ViewLevel.WORLD, offset, (Feature) mapUI.selection);
                }
            } else {
                ((Feature)mapUI.selection).setLocation(MapData.ViewLevel.WORLD, null);
            }
            ((Feature) mapUI.selection).setWorld(featureWorldCB.isSelected());
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_TAGS, UndoAction.Thing.FEATURE, mapUI.selection,
                        Boolean.valueOf(featureWorldCB.isSelected()), !Boolean.valueOf(featureWorldCB.isSelected()), "world", null, null));
            }
        }
    }

    /**
     * Sets the GM-only flag on the selected feature, records it and redraws.
     */
    private void onFeatureGMOnlyToggled(ActionEvent actionEvent) {
        if (mapUI.selection != null && mapUI.selection instanceof Feature) {
            ((Feature) mapUI.selection).setGMOnly(featuresGMOnlyCB.isSelected());
            if (undoEnabled) {
                undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_GM_ONLY, UndoAction.Thing.FEATURE, mapUI.selection,
                        Boolean.valueOf(featuresGMOnlyCB.isSelected()), !Boolean.valueOf(featuresGMOnlyCB.isSelected()), null, null, null));
            }

            mapUI.draw();
        }
    }

    /**
     * Checked stores the spinner value, unchecked stores -1 for no separate height.
     */
    private void onFeatureScaleHeightChanged(ActionEvent actionEvent) {
        if (mapUI.selection != null && mapUI.selection instanceof Feature) {
            if (featuresScaleHtCB.isSelected()) {
                if (undoEnabled) {
                    undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_HEIGHT, UndoAction.Thing.FEATURE, mapUI.selection,
                            featuresScaleHtSpinner.getValue(), ((Feature) mapUI.selection).getScaleHt() ,null, null, null));
                }
                ((Feature) mapUI.selection).setScaleHt(featuresScaleHtSpinner.getValue());
            } else {
                if (undoEnabled) {
                    undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_HEIGHT, UndoAction.Thing.FEATURE, mapUI.selection,
                            -1, ((Feature) mapUI.selection).getScaleHt() ,null, null, null));
                }
                ((Feature) mapUI.selection).setScaleHt(-1.0);
            }
            mapUI.draw();
        }
    }

    /**
     * Stores the checkbox on the selected feature and always pushes an undo entry.
     */
    private void onFeatureFillHexBottomToggled(ActionEvent actionEvent) {
        if (mapUI.selection != null && mapUI.selection instanceof Feature) {
            ((Feature) mapUI.selection).setFillHexBottom(featuresFillHexBottomCB.isSelected());
            undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, mapUI.selection,
                    Boolean.valueOf(featuresFillHexBottomCB.isSelected()), !Boolean.valueOf(featuresFillHexBottomCB.isSelected()), "fillhexbottom", null,null));

        }
    }

    /**
     * Applies the picker color as override only while the override box is checked; a null picker
     * value clears the override.
     */
    private void applyFeatureOverrideColor(final ActionEvent event) {
        if (this.mapUI.selection != null && this.mapUI.selection instanceof Feature && this.featuresOverrideColorCB.isSelected()) {
            if (this.featuresOverrideColorBGCP.getValue() != null) {
                if (this.undoEnabled) {
                    this.undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_COLOR, UndoAction.Thing.FEATURE, this.mapUI.selection, this.featuresOverrideColorBGCP.getValue(), ((Feature)this.mapUI.selection).getOverrideColor(), null, null, null));
                }
                ((Feature)this.mapUI.selection).setOverrideColor((Color)this.featuresOverrideColorBGCP.getValue());
            }
            else {
                if (this.undoEnabled) {
                    this.undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_COLOR, UndoAction.Thing.FEATURE, this.mapUI.selection, null, ((Feature)this.mapUI.selection).getOverrideColor(), null, null, null));
                }
                ((Feature)this.mapUI.selection).setOverrideColor(null);
            }
            this.mapUI.draw();
        }
    }

    /**
     * Runs only when the picker holds a color: checked stores it as override, unchecked clears it;
     * the previous override goes into the undo entry.
     */
    private void toggleFeatureOverrideColor(final ActionEvent event) {
        if (this.featuresOverrideColorBGCP.getValue() != null && this.mapUI.selection != null && this.mapUI.selection instanceof Feature) {
            final Object oldvalue = ((Feature)this.mapUI.selection).getOverrideColor();
            if (this.featuresOverrideColorCB.isSelected()) {
                ((Feature)this.mapUI.selection).setOverrideColor((Color)this.featuresOverrideColorBGCP.getValue());
                if (this.undoEnabled) {
                    this.undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_COLOR, UndoAction.Thing.FEATURE, this.mapUI.selection, this.featuresOverrideColorBGCP.getValue(), oldvalue, null, null, null));
                }
            }
            else {
                ((Feature)this.mapUI.selection).setOverrideColor(null);
                if (this.undoEnabled) {
                    this.undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_COLOR, UndoAction.Thing.FEATURE, this.mapUI.selection, null, oldvalue, null, null, null));
                }
            }
            this.mapUI.draw();
        }
    }

    /**
     * Stores Place Freely on the selected feature; later drags then skip hex snapping.
     */
    private void onFeaturePlaceFreelyChanged(final ActionEvent event) {
        if (this.mapUI.selection != null && this.mapUI.selection instanceof Feature) {
            ((Feature)this.mapUI.selection).setPlaceFreely(this.featuresPlaceFreelyCB.isSelected());
            if (this.undoEnabled) {
                this.undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, this.mapUI.selection, Boolean.valueOf(this.featuresPlaceFreelyCB.isSelected()), Boolean.valueOf(!this.featuresPlaceFreelyCB.isSelected()), "placefreely", null, null));
            }
        }
    }

    /**
     * Stores the hide-terrain-icon flag on the selected feature.
     */
    private void onFeatureHideTerrainIconChanged(final ActionEvent event) {
        if (this.mapUI.selection != null && this.mapUI.selection instanceof Feature) {
            ((Feature)this.mapUI.selection).setHideTerrainIcon(this.featuresHideTerrainIconCB.isSelected());
            if (this.undoEnabled) {
                this.undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, this.mapUI.selection, Boolean.valueOf(this.featuresHideTerrainIconCB.isSelected()), Boolean.valueOf(!this.featuresHideTerrainIconCB.isSelected()), "hideterrainicon", null, null));
            }
        }
    }

    /**
     * Moves the selected feature to index 0 and records new and old index.
     */
    private void moveFeatureToTop(final ActionEvent event) {
        if (this.mapUI.selection != null && this.mapUI.selection instanceof Feature) {
            final int oldindex = this.mapData.getFeatures().indexOf(this.mapUI.selection);
            this.mapData.getFeatures().remove(this.mapUI.selection);
            this.mapData.getFeatures().add(0, (Feature)this.mapUI.selection);
            this.undoRedoHandler.push(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.FEATURE, this.mapUI.selection, Integer.valueOf(this.mapData.getFeatures().indexOf(this.mapUI.selection)), Integer.valueOf(oldindex), null, null, null));
            this.mapUI.draw();
        }
    }

    /**
     * Math.max keeps index 0 at 0: index 3 becomes 2.
     */
    private void moveFeatureUp(final ActionEvent event) {
        if (this.mapUI.selection != null && this.mapUI.selection instanceof Feature) {
            final int oldindex = this.mapData.getFeatures().indexOf(this.mapUI.selection);
            this.mapData.getFeatures().remove(this.mapUI.selection);
            this.mapData.getFeatures().add(Math.max(0, oldindex - 1), (Feature)this.mapUI.selection);
            this.undoRedoHandler.push(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.FEATURE, this.mapUI.selection, Integer.valueOf(this.mapData.getFeatures().indexOf(this.mapUI.selection)), Integer.valueOf(oldindex), null, null, null));
            this.mapUI.draw();
        }
    }

    /**
     * After removal Math.min keeps a last feature last.
     */
    private void moveFeatureDown(final ActionEvent event) {
        if (this.mapUI.selection != null && this.mapUI.selection instanceof Feature) {
            final int oldindex = this.mapData.getFeatures().indexOf(this.mapUI.selection);
            this.mapData.getFeatures().remove(this.mapUI.selection);
            this.mapData.getFeatures().add(Math.min(this.mapData.getFeatures().size(), oldindex + 1), (Feature)this.mapUI.selection);
            this.undoRedoHandler.push(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.FEATURE, this.mapUI.selection, Integer.valueOf(this.mapData.getFeatures().indexOf(this.mapUI.selection)), Integer.valueOf(oldindex), null, null, null));
            this.mapUI.draw();
        }
    }

    /**
     * add appends, moving the feature to the last index.
     */
    private void moveFeatureToBottom(final ActionEvent event) {
        if (this.mapUI.selection != null && this.mapUI.selection instanceof Feature) {
            final int oldindex = this.mapData.getFeatures().indexOf(this.mapUI.selection);
            this.mapData.getFeatures().remove(this.mapUI.selection);
            this.mapData.getFeatures().add((Feature)this.mapUI.selection);
            this.undoRedoHandler.push(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.FEATURE, this.mapUI.selection, Integer.valueOf(this.mapData.getFeatures().indexOf(this.mapUI.selection)), Integer.valueOf(oldindex), null, null, null));
            this.mapUI.draw();
        }
    }

    /**
     * Removes the selected feature, records it for undo, and clears selection and hover.
     */
    private void removeSelectedFeature(final ActionEvent event) {
        if (this.mapUI.selection != null && this.mapUI.selection instanceof Feature) {
            this.mapData.getFeatures().remove(this.mapUI.selection);
            this.undoRedoHandler.push(new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.FEATURE, this.mapUI.selection, null, null, null, null, null));
            this.mapUI.selection = null;
            this.mapUI.hover = null;
            this.mapUI.draw();
        }
    }

    /**
     * Opens the note whose parent is the selected feature; otherwise makes a new note at its
     * location on the shown level and links it.
     */
    private void editFeatureNote(final ActionEvent event) {
        if (this.mapUI.selection == null || !(this.mapUI.selection instanceof Feature)) {
            return;
        }

        final Feature f = (Feature)this.mapUI.selection;
        Note found = null;
        for (final Note n : this.mapData.getNotes().values()) {
            if (n.getParent() == this.mapUI.selection) {
                found = n;
                break;
            }
        }

        if (found == null) {
            final Point2D loc = f.getLocation(mapUI.viewLevel);

            found = new Note(mapUI.viewLevel, loc.getX(), loc.getY());

            // Generate details for ruins and cities
                if (found.getDetails() == null || found.getDetails().equals("")) {
                    // Names compare in lower case, so 'Ruins' and 'Large City' match; ruins is
                    // checked first.
                    if (f.getTypeName().toLowerCase().contains("ruins")) {
                        found.generateRuinsInfo();
                    } else if (f.getTypeName().toLowerCase().contains("city")) {
                        found.generateCityInfo();
                    }
                }


            found.setParent(f);
        }
        this.popNoteDialog(found);
    }

    /**
     * Clears the grid and rebuilds it; an empty field matches every name.
     */
    private void refreshFeatureButtons(final GridPane pane, final TextField field, final ActionEvent event) {
            pane.getChildren().removeAll(pane.getChildren());
        this.updateFeatureButtonIcons(pane, field.getText());
    }

    /**
     * Checked sets the picker color as the selected hex's background, unchecked clears it; the
     * next method is identical.
     */
    private void applyTerrainOverrideColor(final ActionEvent event) {
        if (this.mapUI.selection != null && this.mapUI.selection instanceof Terrain) {
            if (this.overrideColorCB.isSelected()) {
                if (this.undoEnabled) {
                    this.undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_COLOR, UndoAction.Thing.TERRAIN, this.mapUI.selection, this.overrideTerrainBGCP.getValue(), ((Terrain)this.mapUI.selection).getBackgroundColor(), null, null, null));
                }
                ((Terrain)this.mapUI.selection).setBackgroundColor((Color)this.overrideTerrainBGCP.getValue());
            }
            else {
                if (this.undoEnabled) {
                    this.undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_COLOR, UndoAction.Thing.TERRAIN, this.mapUI.selection, null, ((Terrain)this.mapUI.selection).getBackgroundColor(), null, null, null));
                }
                ((Terrain)this.mapUI.selection).setBackgroundColor(null);
            }
            this.mapUI.draw();
        }
    }

    private void applyTerrainOverrideColorAlt(final ActionEvent event) {
        if (this.mapUI.selection != null && this.mapUI.selection instanceof Terrain) {
            if (this.overrideColorCB.isSelected()) {
                if (this.undoEnabled) {
                    this.undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_COLOR, UndoAction.Thing.TERRAIN, this.mapUI.selection, this.overrideTerrainBGCP.getValue(), ((Terrain)this.mapUI.selection).getBackgroundColor(), null, null, null));
                }
                ((Terrain)this.mapUI.selection).setBackgroundColor((Color)this.overrideTerrainBGCP.getValue());
            }
            else {
                if (this.undoEnabled) {
                    this.undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_COLOR, UndoAction.Thing.TERRAIN, this.mapUI.selection, null, ((Terrain)this.mapUI.selection).getBackgroundColor(), null, null, null));
                }
                ((Terrain)this.mapUI.selection).setBackgroundColor(null);
            }
            this.mapUI.draw();
        }
    }

    /**
     * Passes the checkbox to mapUI and redraws; the next two methods do the same for GM-only items
     * and notes.
     */
    private void onShowGridChanged(final ActionEvent event) {
        this.mapUI.setShowGrid(this.showGridCB.isSelected());
        this.mapUI.draw();
    }

    private void onShowGMOnlyChanged(final ActionEvent event) {
        this.mapUI.setShowGMOnly(this.showGMOnlyCB.isSelected());
        this.mapUI.draw();
    }

    private void onShowNotesChanged(final ActionEvent event) {
        this.mapUI.setShowNotes(this.showNotesCB.isSelected());
        this.mapUI.draw();
    }

    /**
     * Note markers show whenever the note tool is active.
     */
    private void onNoteButtonToggled(final ActionEvent event) {
        this.mapUI.showNotes = this.noteButton.isSelected();
    }

    /**
     * On the save button, copies title and HTML into the note and stores it under its key, adding
     * or replacing; always returns null.
     */
    private Pair savePopupNote(final ButtonType type, final Note note, final TextField field, final HTMLEditor editor, final ButtonType dialogButton) {
        if (dialogButton == type) {
            note.setTitle(field.getText());
            note.setDetails(editor.getHtmlText());
            this.mapData.getNotes().put(note.getKey(), note);
            this.mapUI.draw();
        }
        return null;
    }

    /**
     * Exits the JVM, which also ends the memory readout thread.
     */
    private static void onWindowClose(WindowEvent e) {
        System.exit(0);
    }
}
