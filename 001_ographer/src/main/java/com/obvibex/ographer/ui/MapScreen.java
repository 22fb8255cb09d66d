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

public class MapScreen extends Application
{
    public static final boolean IS_DEMO = true;

    double offset = 2.5;
    public static final String ROOT_NODE = "com/obvibex/hexographer2";

    private Stage primaryStage;
    private MapData mapData;
    BorderPane border;
    ScrollPane leftScrollPane = new ScrollPane();
    ScrollPane rightScrollPane = new ScrollPane();
    Canvas canvas = new Canvas();
    ToggleGroup toggleGroup = new ToggleGroup();
    MapUI mapUI = null;
    UndoRedoHandler undoRedoHandler;
    boolean undoEnabled = true;
    private Spinner<Double> hexWidthSpinner;
    private Spinner<Double> hexHeightSpinner;
    /**
     * Set while one size spinner updates the other, so the change does not bounce back and loop
     * between width and height.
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
     * Re-entrancy guard for UI updates that would otherwise fire their own listeners again.
     */
    boolean alreadyUpdating = false;
    ToggleButton noteButton;
    /**
     * Only WORLD and CONTINENT are offered as view levels, even though the feature, shape and
     * label panels have checkboxes for kingdom and province too.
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
     * The order of this array sets the order of entries in the shape layer combo box.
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
     * Ten preset colors, all fully opaque, given as RGB fractions in the 0 to 1 range.
     */
    Color[] customColors = {new Color(0.69, 0.69, 0.0, 1.0), new Color(1.0, 1.0, 0.6, 1.0),
            new Color(0.58, 0.78, 0.39, 1.0), new Color(0.627, 0.843, 0.42, 1.0), new Color(0.48, 0.7, 0.27, 1.0),
            new Color(0.9, 0.95, 0.61, 1.0), new Color(0.91, 0.81, 0.35, 1.0), new Color(0.7, 0.5, 0.0, 1.0),
            new Color(0.0, 0.4, 0.6, 1.0), new Color(0.6, 0.8, 1.0, 1.0)};

    @Override
    public void start(Stage primaryStage)
    {
        this.primaryStage = primaryStage;
        // User textures, terrain and features are loaded before the menu bar is built, so any menu
        // or palette built from these types already includes the user entries.
        TextureType.loadUserTextures();
        TerrainType.loadUserTerrain(Terrain.DEFAULT_TERRAIN);
        FeatureType.loadUserFeatures(Feature.DEFAULT_FEATURES);

        primaryStage.setTitle("Worldographer: Hexographer 2");
        // The icon is read relative to this class's package, so the image must stay beside
        // MapScreen in the resources.
        primaryStage.getIcons().add(new Image(MapScreen.class.getResourceAsStream("other_imgs/cornerlogo.png")));
        border = new BorderPane();
        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();

        // The window opens at 90% of the primary screen's usable area, e.g. 1728 x 972 for a 1920
        // x 1080 visual bound, leaving room for the taskbar.
        Scene scene = new Scene(border, primaryScreenBounds.getWidth() * 0.9, primaryScreenBounds.getHeight() * 0.9);

        border.setTop(createMenuBar());

        scene.setOnKeyPressed(new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(KeyEvent t)
            {
                // Scene-level key presses are ignored.
            }
        });
        primaryStage.setScene(scene);
        primaryStage.show();
        // Installed after show() and before the blocking dialogs, so closing the main window
        // during startup is still routed through this handler.
        primaryStage.setOnCloseRequest(MapScreen::_lambda$start$0);
        setupResizeDetection();
        // The license check runs after the stage is shown, so the main window is already visible
        // behind the modal dialog; it must stay before the preview dialog so that a refusal exits
        // first.
        showLicenseDialog();

        showPreviewDetailsDialog();
    }

    /**
     * Informational dialog listing what the preview includes; it blocks until closed and never
     * stops the program.
     */
    private void showPreviewDetailsDialog()
    {
        Preferences prefs = Preferences.userRoot().node(ROOT_NODE);
        // This key is separate from the license key, so dismissing the preview notes never counts
        // as accepting the license, and the reverse.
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
            d.getDialogPane().getButtonTypes().addAll(yes, no);
            {
                Optional<ButtonType> result = d.showAndWait();
                // Only "Don't show this again" stores the flag; "Got it" or closing the window
                // leaves it unset, so the dialog returns on the next launch.
                if (result.isPresent() && result.get() == yes)
                {
                    prefs.putBoolean("previewshownyyzzz", true);
                    try
                    {
                        // The flag is flushed at once so it survives even if the process ends
                        // abruptly; a failed flush is only printed, and the dialog simply shows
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

    /**
     * Modal license gate: the program continues only if the user accepts now or has accepted
     * before on this account.
     */
    private void showLicenseDialog()
    {
        Preferences prefs = Preferences.userRoot().node(ROOT_NODE);
        // Acceptance is remembered per OS user under ROOT_NODE, so the license dialog is shown
        // only until someone answers "Yes" once; changing this key name makes every user accept
        // again.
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
                if (result.isPresent() && result.get() == yes)
                {
                    prefs.putBoolean("useragreedyyyz", true);
                    try
                    {
                        // A failed flush does not stop startup; the user keeps working this
                        // session but may be asked to accept again on the next launch.
                        prefs.flush();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else // No option or dialog closed
                {
                    // Declining, or closing the dialog without choosing, ends the process before
                    // the preview dialog or any later startup step can run.
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("License Declined");
                    alert.setContentText("Sorry, to use the software you must accept the license.\nThe software will exit once you click 'ok.'");
                    alert.showAndWait();
                    System.exit(0);
                }
            }
        }
    }

}
