/*
 * Builds and drives a tool window for placing and editing map features. initFeaturesControls must
 * run first, because it creates the shared controls that setup, createFeaturesDrawer and the pane
 * builders then lay out and wire to handlers. The same controls serve two roles. Their current
 * values become the settings of each new feature: handleMouseMoved builds a hover preview and
 * placeFeature commits it through the map controller. Their handlers also push edits to every
 * Feature in the map UI's current selection and then redraw. updateSelectionControls copies a
 * selected feature back into the controls, and updateFeatureButtons rebuilds the type buttons from
 * the global type table, a text filter, a category combo and a favourites string kept in user
 * preferences.
 */
package com.obvibex.ographer.ui.toolbox;

import com.obvibex.ographer.data.FeatureDecoration;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.io.LoadImage;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.typesstyles.FeatureType;
import com.obvibex.ographer.model.typesstyles.LabelStyle;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.configure.ConfigureSingleFeatureScreen;
import com.obvibex.ographer.ui.dialog.ConfigurationDialog;
import com.obvibex.ographer.ui.dialog.StandardDialog;
import com.obvibex.ographer.ui.widget.ColorPickerWithSelector;
import com.obvibex.ographer.ui.widget.FocusSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

import org.kordamp.ikonli.javafx.FontIcon;

//Creates & updates Features Toolbox.
public class FeaturesToolbox extends Toolbox {

	/**
	 * Root pane of the drawer; createFeaturesDrawer replaces it with a new BorderPane on every
	 * call.
	 */
	public BorderPane featuresBorderPane;
	/**
	 * Hosts featuresFlowPane, whose children updateFeatureButtons removes and re-adds on every
	 * rebuild.
	 */
	private ScrollPane featureButtonsScrollPane = new ScrollPane();
	FlowPane featuresFlowPane = new FlowPane();

	/**
	 * Besides the Place Freely option, this checkbox decides the placement path: unchecked snaps
	 * to a tile through getSnapFeatureModelPt plus the type's offset, checked converts the raw
	 * screen point to model coordinates.
	 */
	public CheckBox featuresPlaceFreelyCB;
	CheckBox featuresHideTerrainIconCB;
	/**
	 * When either box is unchecked, the handlers and the placement paths send -1 for that scale
	 * instead of the spinner value, and updateSelectionControls reads a negative scale back as
	 * unchecked.
	 */
	public CheckBox featuresScaleCB, featuresScaleHtCB;
	CheckBox featuresOverrideColorCB, featuresGMOnlyCB, featuresFillTileBottomCB;

	ColorPicker featuresOverrideColorBGCP, featuresLabelBackgroundCP, featuresLabelDropShadowCP,
			featuresRingColorCP;
	public ColorPicker featuresLabelColorCP, featuresLabelOutlineColorCP;
	/**
	 * The scale spinners hold a percentage of a tile's width or height; the rotate spinner holds
	 * clockwise degrees and is filled by typing or by clicking the rotation dial.
	 */
	public Spinner<Double> featuresScaleSpinner, featuresScaleHtSpinner, featuresRotateSpinner;
	Spinner<Double> featuresLabelScale, featuresLabelOutlineSizeSpinner, featuresLabelDropShadowRadiusSpinner, featuresLabelDropShadowSpreadSpinner,
			featuresLabelLineSpacingSpinner;
	/**
	 * Integer distance between a feature and its label, sent to updateFeatureLabelDistance and
	 * used in the hover label offset in handleMouseMoved.
	 */
	Spinner<Integer> featuresLabelDistance;

	CheckBox featureFlipHorizontalCB, featureFlipVerticalCB;
	public ComboBox<MapLayer> featuresMapLayerCombo;
	Spinner<Double> featuresLabelPositionSpinner, featuresLabelRotationSpinner;
	public ToggleButton featuresSelectButton;
	Button featuresDrawBuildingButton, featuresNoteButton, featuresDeleteButton;
	CheckBox featuresLabelBold, featuresLabelItalic, featuresLabelBackground, featuresRing, featuresLabelDropShadowCB;
	ComboBox<String> featureLabelStyleCombo;
	public ComboBox<String> featuresLabelFontCombo, featureFilterComboBox;

	TextField featuresTagsTF;
	TextArea featuresLabelTA;

	ToggleButton useSimilarNamedFeaturesButton;
	private Spinner<Integer> iconSizeSpinner;
	/**
	 * All four start checked; each one's handler refuses to be unchecked for the level the map is
	 * currently showing.
	 */
	CheckBox featureWorldCB, featureContinentCB, featureKingdomCB, featureProvinceCB;

	// Feature Decoration UI
	final int numFeatureDecorations = 8;
	final CheckBox[] featureDecorationCheckbox = new CheckBox[numFeatureDecorations];
	final TextField[] featureDecorationStringTF = new TextField[numFeatureDecorations];
	final Spinner<Double>[] featureDecorationLocationSpinner = new Spinner[numFeatureDecorations];
	final ColorPicker[] featureDecorationCP = new ColorPicker[numFeatureDecorations];

	public TextField featureFilterTF;
	GridPane featureIconsGrid;
	/**
	 * Button cache keyed by type name, a colon and the icon size, for example "Tower:40"; a new
	 * icon size creates separate entries, and only clearFeatureButtons empties it.
	 */
	final HashMap<String, ToggleButton> featureButtons = new HashMap();

	/**
	 * Wrappers whose getNode() is what goes into the layouts, while the wrapped ColorPickers keep
	 * the change handlers that update the selection.
	 */
	public ColorPickerWithSelector featuresOverrideColorPickerWSelector, featuresRingColorPickerWSelector, labelColorPickerWSelector,
			labelOutlineColorPickerWSelector, labelBackgroundColorPickerWSelector, labelDropShadowColorPickerWSelector;

	/**
	 * Only hands the worldographer object to Toolbox; none of the controls exist until
	 * initFeaturesControls is called.
	 */
	public FeaturesToolbox(Worldographer worldographer) {
		super(worldographer);
	}

	/**
	 * Builds the drawer with the shared undo flag and shows it in a toolbox stage; closing that
	 * stage unselects the toggle that opened it, so the toggle's state follows the window.
	 */
	@Override
	public void setup(ToggleButton sourceb) {
		createToolbox("Features",
				"other_imgs/features_24.png",
				createFeaturesDrawer(worldographer.undoEnabled),
				450,
				400,
				true);
		stage.show();
		stage.setOnCloseRequest(event -> sourceb.setSelected(false));
	}

	public Node createFeaturesDrawer(boolean undoEnabled) {
		System.out.println("fave features:" + UserPrefs.FAVORITE_FEATURES);

		// The top row holds the filter box, the select/note/configure/delete buttons and the icon
		// size box; each of these reads fields that initFeaturesControls must already have
		// created.
		featuresBorderPane = new BorderPane();
		featuresBorderPane.setPadding(new Insets(2, 2, 2, 2));

		FlowPane topBox = new FlowPane();
		topBox.setHgap(10);
		topBox.setVgap(5);
		topBox.setPadding(new Insets(5, 0, 5, 0));
		HBox filterBox = createFilterBox();

		HBox featureSelectBox = createSelectNoteConfigureDeleteBox();
		featureSelectBox.setAlignment(Pos.CENTER_LEFT);
		topBox.getChildren().add(filterBox);
		topBox.getChildren().add(featureSelectBox);
		topBox.getChildren().add(createSizeBox());

		featuresBorderPane.setTop(topBox);

		// Fills the flow pane before it is put into the scroll pane; this first call also needs
		// iconSizeSpinner and featureFilterComboBox to exist.
		updateFeatureButtons();
		featureButtonsScrollPane.setContent(featuresFlowPane);
		featureButtonsScrollPane.setFitToWidth(true);
		featureButtonsScrollPane.setMaxWidth(1000);
		featureButtonsScrollPane.setPrefWidth(1000);

		// Horizontal split with the type buttons on the left and the Details, Label and
		// Decorations tabs on the right.
		SplitPane centerSplitPane = new SplitPane();
		centerSplitPane.setOrientation(Orientation.HORIZONTAL);
		centerSplitPane.getItems().add(featureButtonsScrollPane);
		featuresBorderPane.setCenter(centerSplitPane);

		TabPane featureOptionTabPane = new TabPane();
		featureOptionTabPane.setSide(Side.TOP);

		centerSplitPane.getItems().add(featureOptionTabPane);

		Tab detailsTab = new Tab("Details", getFeatureDetailsPane());
		detailsTab.setClosable(false);
		featureOptionTabPane.getTabs().add(detailsTab);

		// Wrap our gridpane in a scrollpane so that if Window is too small, user can still access all labels settings
		ScrollPane labelScrollPane = new ScrollPane(createFeatureLabelPane());
		Tab labelTab = new Tab("Label", labelScrollPane);
		labelTab.setClosable(false);
		featureOptionTabPane.getTabs().add(labelTab);

		// The decoration rows are wrapped in a scroll pane like the label tab, so all eight rows
		// stay reachable in a small window.
		Tab decorationTab = new Tab("Decorations", new ScrollPane(createFeatureDecorationsPane()));
		decorationTab.setClosable(false);
		featureOptionTabPane.getTabs().add(decorationTab);

		return featuresBorderPane;
	}

	/**
	 * Builds the Details tab from the shared controls and wires each one to apply its value to
	 * every selected Feature and redraw. It covers z-order, layer, shown levels, scale, rotation,
	 * flip, override color, ring, tags and the tile options, all on one grid in a scroll pane with
	 * no horizontal bar.
	 */
	private ScrollPane getFeatureDetailsPane() {
		GridPane featuresDetailsPane = new GridPane();
		featuresDetailsPane.setPrefWidth(180);
		featuresDetailsPane.setHgap(5);
		Label zAxis = new Label("Z-Axis:");
		featuresDetailsPane.add(zAxis, 0, 0);
		HBox zAxisBox = new HBox(0);
		zAxisBox.setAlignment(Pos.CENTER_LEFT);
		featuresDetailsPane.add(zAxisBox, 0, 1);

		ImageView movetopImage = new ImageView(LoadImage.image("other_imgs/move_to_top.png"));
		movetopImage.setFitWidth(24);
		movetopImage.setFitHeight(24);
		Button featuresMoveTopButton = new Button("", movetopImage);
		featuresMoveTopButton.setTooltip(new Tooltip("Moves the selected LFeature to the top of all the LFeature on this map layer.\n(To move it to another layer look for the layer placement field below.)"));
		// Each z-order button hands the whole current selection to the controller and redraws only
		// when the controller reports that something moved.
		featuresMoveTopButton.setOnAction(event -> {
			boolean changed = mapUI().getController().moveFeatureTop(mapUI().getCurrentObjects());
			if (changed) {
				mapUI().draw();
			}
		});

		zAxisBox.getChildren().add(featuresMoveTopButton);

		ImageView moveUpImage = new ImageView(LoadImage.image("other_imgs/move_up.png"));
		moveUpImage.setFitWidth(24);
		moveUpImage.setFitHeight(24);
		Button featuresMoveUpButton = new Button("", moveUpImage);
		featuresMoveUpButton.setTooltip(new Tooltip("Moves the selected LFeature above one other overlapping LFeature on this map layer.\n(To move it to another layer look for the layer placement field below.)"));
		featuresMoveUpButton.setOnAction(event -> {
			boolean changed = mapUI().getController().moveFeatureUp(mapUI().getCurrentObjects());
			if (changed) {
				mapUI().draw();
			}
		});

		zAxisBox.getChildren().add(featuresMoveUpButton);

		ImageView moveDownImage = new ImageView(LoadImage.image("other_imgs/move_down.png"));
		moveDownImage.setFitWidth(24);
		moveDownImage.setFitHeight(24);
		Button featuresMoveDownButton = new Button("", moveDownImage);
		featuresMoveDownButton.setTooltip(new Tooltip("Moves the selected LFeature below one other overlapping LFeature on this map layer.\n(To move it to another layer look for the layer placement field below.)"));
		featuresMoveDownButton.setOnAction(event -> {
			boolean changed = mapUI().getController().moveFeatureDown(mapUI().getCurrentObjects());
			if (changed) {
				mapUI().draw();
			}
		});

		zAxisBox.getChildren().add(featuresMoveDownButton);

		ImageView moveBottomImage = new ImageView(LoadImage.image("other_imgs/move_to_bottom.png"));
		moveBottomImage.setFitWidth(24);
		moveBottomImage.setFitHeight(24);
		Button featuresMoveBottomButton = new Button("", moveBottomImage);
		featuresMoveBottomButton.setTooltip(new Tooltip("Moves the selected LFeature to the bottom of all the LFeature on this map layer.\n(To move it to another layer look for the layer placement field below.)"));
		featuresMoveBottomButton.setOnAction(event -> {
			boolean changed = mapUI().getController().moveFeatureBottom(mapUI().getCurrentObjects());
			if (changed) {
				mapUI().draw();
			}
		});

		zAxisBox.getChildren().add(featuresMoveBottomButton);
		FlowPane layerPane = new FlowPane();
		Label layerlabel = new Label("Layer:");
		layerlabel.setTooltip(new Tooltip("The selected LFeature can be moved among the map's various layers. A map has several layers such\n" +
				"as Labels, Grid, Features, Above Terrain, & more. Features (and shapes and labels) can actually be placed on any layer.\n" +
				"See the Layers drawer/toolbox to turn then on/off or reorder them."));
		layerPane.getChildren().add(layerlabel);
		// Preselects the "Features" layer, or the first layer of the map if no layer has that
		// name.
		MapLayer featureslayer = mapUI().getMapData().getMapLayer("Features");
		if (featureslayer == null) {
			featureslayer = mapUI().getMapData().getMapLayers().get(0);
		}
		featuresMapLayerCombo.getSelectionModel().select(featureslayer);
		featuresMapLayerCombo.setTooltip(new Tooltip("The selected LFeature can be moved among the map's various layers. A map has several layers such\n" +
				"as Labels, Grid, Features, Above Terrain, & more. Features (and shapes and labels) can actually be placed on any layer.\n" +
				"See the Layers drawer/toolbox to turn then on/off or reorder them."));
		featuresMapLayerCombo.setMaxWidth(120);
		// Moves every selected Feature to the chosen layer, redrawing after each one; an empty
		// combo selection changes nothing.
		featuresMapLayerCombo.setOnAction(event -> {
			if (featuresMapLayerCombo.getSelectionModel().getSelectedItem() != null) {
				for (Object mo : mapUI().getCurrentObjects()) {
					if (mo instanceof Feature) {
						Feature f = (Feature) mo;
						mapUI().getController().updateFeatureMapLayer(worldographer.undoEnabled,
								f, featuresMapLayerCombo.getSelectionModel().getSelectedItem());
						mapUI().draw();
					}
				}
			}
		});
		layerPane.getChildren().add(featuresMapLayerCombo);

		featuresDetailsPane.add(layerPane, 0, 2, 2, 1);

		//Levels stuff
		GridPane featureLevelGrid = new GridPane();
		Label levelsLabel = new Label("Levels:");
		levelsLabel.setMinWidth(50);
		featureLevelGrid.add(levelsLabel, 0, 0);
		featureLevelGrid.setHgap(2);
		featureLevelGrid.setVgap(2);
		featureLevelGrid.setPadding(new Insets(2, 2, 2, 2));

		// Each level checkbox updates the matching level flag on every selected Feature; with
		// nothing selected it only changes the value used for the next placement.
		featureWorldCB.setSelected(true);
		featureWorldCB.setMinWidth(90);
		featureWorldCB.setTooltip(new Tooltip("Toggles if the selected feature should be shown on the World map level.\n" +
				"Note: you can't toggle this off if it is the map level you're currently viewing."));
		featureWorldCB.setOnAction(event -> {
			for (MapObject mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					//Don't let them toggle off level the are working on.
					if (mapUI().viewLevel == ViewLevel.WORLD && !featureWorldCB.isSelected()) {
						featureWorldCB.setSelected(true);
						return;
					}

					mapUI().getController().updateFeatureWorld(worldographer.undoEnabled, (Feature) mo, featureWorldCB.isSelected());

					mapUI().draw();
				}
			}
		});
		featureLevelGrid.add(featureWorldCB, 1, 0);

		featureContinentCB.setSelected(true);
		featureContinentCB.setMinWidth(90);
		featureContinentCB.setTooltip(new Tooltip("Toggles if the selected feature should be shown on the Continent map level.\n" +
				"Note: you can't toggle this off if it is the map level you're currently viewing."));
		featureContinentCB.setOnAction(event -> {
			for (MapObject mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					//Don't let them toggle off level the are working on.
					if (mapUI().viewLevel == ViewLevel.CONTINENT && !featureContinentCB.isSelected()) {
						featureContinentCB.setSelected(true);
						return;
					}

					mapUI().getController().updateFeatureContinent(worldographer.undoEnabled, (Feature) mo, featureContinentCB.isSelected());
					mapUI().draw();
				}
			}
		});
		featureLevelGrid.add(featureContinentCB, 2, 0);

		featureKingdomCB.setSelected(true);
		featureKingdomCB.setMinWidth(90);
		featureKingdomCB.setTooltip(new Tooltip("Toggles if the selected feature should be shown on the Kingdom map level.\n" +
				"Note: you can't toggle this off if it is the map level you're currently viewing."));
		featureKingdomCB.setOnAction(event -> {
			for (MapObject mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					//Don't let them toggle off level the are working on.
					if (mapUI().viewLevel == ViewLevel.KINGDOM && !featureKingdomCB.isSelected()) {
						featureKingdomCB.setSelected(true);
						return;
					}

					mapUI().getController().updateFeatureKingdom(worldographer.undoEnabled, (Feature) mo, featureKingdomCB.isSelected());
					mapUI().draw();
				}
			}
		});
		featureLevelGrid.add(featureKingdomCB, 1, 1);

		featureProvinceCB.setSelected(true);
		featureProvinceCB.setMinWidth(90);
		featureProvinceCB.setTooltip(new Tooltip("Toggles if the selected feature should be shown on the Province map level.\n" +
				"Note: you can't toggle this off if it is the map level you're currently viewing."));
		featureProvinceCB.setOnAction(event -> {
			for (MapObject mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					//Don't let them toggle off level the are working on.
					if (mapUI().viewLevel == ViewLevel.PROVINCE && !featureProvinceCB.isSelected()) {
						featureProvinceCB.setSelected(true);
						return;
					}

					mapUI().getController().updateFeatureProvince(worldographer.undoEnabled, (Feature) mo, featureProvinceCB.isSelected());
					mapUI().draw();
				}
			}
		});
		featureLevelGrid.add(featureProvinceCB, 2, 1);

		featuresDetailsPane.add(featureLevelGrid, 0, 3, 2, 1);
		// Scale
		Label scaleLabel = new Label("Scale:");
		featuresDetailsPane.add(scaleLabel, 0, 4);

		GridPane scaleGrid = new GridPane();
		scaleGrid.setHgap(3);
		scaleGrid.setAlignment(Pos.CENTER_LEFT);
		featuresDetailsPane.add(scaleGrid, 0, 5);
		scaleGrid.add(featuresScaleCB, 0, 0);
		featuresScaleCB.setTooltip(new Tooltip(
				"Check this box to override the width of the selected LFeature using the value entered in\n" +
						"the field below as a percentage of a tile's width. If unchecked the LFeature's default size is used."));
		// Sends the spinner value when checked and -1 when unchecked to each selected Feature.
		featuresScaleCB.setOnAction(event -> {
			boolean scaleSet = false;
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					Feature f = (Feature) mo;
					double newval = -1;
					if (featuresScaleCB.isSelected()) {
						newval = featuresScaleSpinner.getValue();
					}

					mapUI().getController().updateFeatureScale(worldographer.undoEnabled, f, newval);

					//spinner still holds an unset (negative) scale, so load the feature's fallback scale into it
					if (!scaleSet && featuresScaleCB.isSelected() && featuresScaleSpinner.getValue() < 0) {
						featuresScaleSpinner.getValueFactory().setValue(((Feature) mo).getScaleFallbackType());
						scaleSet = true;
					}
					mapUI().draw();
				}
			}
		});
		featuresScaleSpinner.setMaxWidth(80);
		featuresScaleSpinner.setTooltip(new Tooltip(
				"If the scale percent checkbox is selected, the selected LFeature's width is set to\n" +
						"the value entered as a percentage of a tile's width."));
		scaleGrid.add(featuresScaleSpinner, 1, 0);
		featuresScaleSpinner.setEditable(true);
		// Runs on every committed spinner value and reapplies the scale to the whole selection;
		// while the checkbox is unchecked it sends -1, so an edit then leaves the features at
		// their default width.
		featuresScaleSpinner.valueProperty().addListener((ChangeListener<Double>) (observable, oldValue, newValue) -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					Feature f = (Feature) mo;
					double newval = -1;
					if (featuresScaleCB.isSelected()) {
						newval = featuresScaleSpinner.getValue();
					}
					mapUI().getController().updateFeatureScale(worldographer.undoEnabled, f, newval);
					mapUI().draw();
				}
			}
		});

		Label featuresScaleLabel = new Label("%\nTile");
		scaleGrid.add(featuresScaleLabel, 2, 0);

		scaleGrid.add(featuresScaleHtCB, 0, 1);
		featuresScaleHtCB.setTooltip(new Tooltip(
				"Check this box to override the height of the selected LFeature using the value entered in\n" +
						"the field below as a percentage of a tile's height. If unchecked the LFeature's default size is used.\n" +
						"But if the scale % above is checked but this is not, the height is scaled proportionally to the width."));
		// Height counterpart of the width scale handler: -1 when unchecked, and a one-time load of
		// the fallback height scale when the spinner is still negative.
		featuresScaleHtCB.setOnAction(event -> {
			boolean scaleSet = false;
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					Feature f = (Feature) mo;
					double newval = -1;
					if (featuresScaleHtCB.isSelected()) {
						newval = featuresScaleHtSpinner.getValue();
					}

					mapUI().getController().updateFeatureScaleHt(worldographer.undoEnabled, f, newval);

					//spinner still holds an unset (negative) height scale, so load the feature's fallback height scale into it
					if (!scaleSet && featuresScaleHtCB.isSelected() && featuresScaleHtSpinner.getValue() < 0) {
						featuresScaleHtSpinner.getValueFactory().setValue(((Feature) mo).getScaleHtFallbackType());
						scaleSet = true;
					}
					mapUI().draw();
				}
			}
		});
		featuresScaleHtSpinner.setMaxWidth(80);
		featuresScaleHtSpinner.setTooltip(new Tooltip("If the scale height independent checkbox is selected, the selected LFeature's height\n" +
				"is set to the value entered as a percentage of a tile's height."));
		featuresScaleHtSpinner.setEditable(true);
		scaleGrid.add(featuresScaleHtSpinner, 1, 1);
		// Applies the height spinner value to every selected Feature, or -1 while the height box
		// is unchecked.
		featuresScaleHtSpinner.valueProperty().addListener((ChangeListener<Double>) (observable, oldValue, newValue) -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					Feature f = (Feature) mo;
					double newval = -1;
					if (featuresScaleHtCB.isSelected()) {
						newval = featuresScaleHtSpinner.getValue();
					}
					mapUI().getController().updateFeatureScaleHt(worldographer.undoEnabled, f, newval);
					mapUI().draw();
				}
			}
		});

		Label featuresScaleHtLabel = new Label("%\nTile");
		scaleGrid.add(featuresScaleHtLabel, 2, 1);

		GridPane rotateGrid = new GridPane();
		featuresDetailsPane.add(rotateGrid, 0, 7, 2, 2);

		Label featuresRotateLabel = new Label("Rotate (cw):  ");
		featuresRotateLabel.setTooltip(new Tooltip("The selected Feature will be rotated by the chosen number of degrees, clockwise."));
		rotateGrid.add(featuresRotateLabel, 0, 0);
		featuresRotateSpinner.setMaxWidth(75);
		featuresRotateSpinner.setMinWidth(75);
		featuresRotateSpinner.setTooltip(new Tooltip("The selected LFeature will be rotated by the chosen number of degrees, clockwise."));
		featuresRotateSpinner.setEditable(true);
		rotateGrid.add(featuresRotateSpinner, 0, 1);
		// Applies the spinner's degrees to every selected Feature on each value change, including
		// changes made by clicking the rotation dial.
		featuresRotateSpinner.valueProperty().addListener((ChangeListener<Double>) (observable, oldValue, newValue) -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					Feature f = (Feature) mo;
					mapUI().getController().updateFeatureRotate(worldographer.undoEnabled, f, featuresRotateSpinner.getValue());
					mapUI().draw();
				}
			}
		});

		ImageView rotationImage = new ImageView(LoadImage.image("other_imgs/rotation.png"));
		rotationImage.setFitWidth(54);
		rotationImage.setFitHeight(54);

		StackPane rotatePreSetButton = new StackPane();
		rotatePreSetButton.setMaxHeight(60);
		rotatePreSetButton.setMaxWidth(60);
		rotatePreSetButton.setMinHeight(60);
		rotatePreSetButton.setMinWidth(60);
		rotatePreSetButton.getChildren().add(rotationImage);

		Canvas canvas = new Canvas();
		canvas.setHeight(60);
		canvas.setWidth(60);
		rotatePreSetButton.getChildren().add(canvas);

		rotateGrid.add(rotatePreSetButton, 1, 0, 1, 2);

		// Converts a click on the 60 by 60 dial into a clockwise angle from straight up, in 15
		// degree steps. rise is the click's offset below the centre, so atan2 yields screen angles
		// with 0 pointing right and 90 pointing down.
		rotatePreSetButton.setOnMouseClicked(mouseEvent -> {
			double rise = -(rotatePreSetButton.getHeight() / 2 - mouseEvent.getY());
			double run = mouseEvent.getX() - rotatePreSetButton.getWidth() / 2;
			double degrees = Math.toDegrees(Math.atan2(rise, run));
			// Adding 97.5 turns east-based angles into top-based ones (90) and adds half a step
			// (7.5) before truncating to a multiple of 15. A click straight up gives atan2 = -90,
			// (7.5/15) truncates to 0, and the result is 0. A click to the right gives 97.5/15 =
			// 6.5, truncated to 6, so 90. Bottom gives 180 and left (180 + 97.5) gives 270 once
			// the +360 and %360 wrap is applied.
			degrees = ((int) ((degrees + 97.5) / 15)) * 15;
			degrees += 360;
			degrees %= 360;

			// Setting the spinner fires its value listener, which rotates the selected features.
			featuresRotateSpinner.getValueFactory().setValue(degrees);
			// Draws a 6 pixel dot on a radius of 27 around the point (27, 27), so at 0 degrees it
			// sits at (27, 0) and at 90 degrees at (54, 27); the dot's centre is therefore offset
			// by 3 to lie on the dial's centre line.
			GraphicsContext g = canvas.getGraphicsContext2D();
			g.clearRect(0, 0, 60, 60);
			g.setFill(Color.DARKRED);
			g.setLineWidth(0);
			g.fillOval(27 + 27 * Math.cos(Math.toRadians(degrees - 90)),
					27 + 27 * Math.sin(Math.toRadians(degrees - 90)),
					6, 6);
		});
		Label featuresFlipLabel = new Label("Flip:");
		featuresFlipLabel.setTooltip(new Tooltip("Flip the selected Feature horizontally or vertically."));
		featuresDetailsPane.add(featuresFlipLabel, 0, 9);
		HBox rotateBox = new HBox(5);
		featuresDetailsPane.add(rotateBox, 0, 10);
		rotateBox.getChildren().add(featureFlipVerticalCB);
		// The flip checkboxes pass their checked state to every selected Feature.
		featureFlipVerticalCB.setOnAction(event -> {
			System.out.println("vert flip:" + mapUI().getCurrentObjects().size());
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					Feature f = (Feature) mo;
					mapUI().getController().updateFeatureFlipVertical(worldographer.undoEnabled, f, featureFlipVerticalCB.isSelected());
					mapUI().draw();
				}
			}
		});
		rotateBox.getChildren().add(featureFlipHorizontalCB);
		featureFlipHorizontalCB.setOnAction(event -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					Feature f = (Feature) mo;
					mapUI().getController().updateFeatureFlipHorizontal(worldographer.undoEnabled, f, featureFlipHorizontalCB.isSelected());
					mapUI().draw();
				}
			}
		});

		FlowPane overrideColorPane = new FlowPane();
		Tooltip featuresOverrideColorToolTip =
				new Tooltip("If checked, the Feature's icon will be re-colored to\n" +
						"match the adjacent color chooser's value.");
		featuresOverrideColorToolTip.setFont(new Font("Arial", 11));

		featuresOverrideColorCB.setMinWidth(70);
		featuresOverrideColorCB.setTooltip(featuresOverrideColorToolTip);
		// Applies only while the override picker has a value, sending that color when checked and
		// null when unchecked; these override color calls pass no undo flag.
		featuresOverrideColorCB.setOnAction(event -> {
			if (featuresOverrideColorBGCP.getValue() != null) {
				for (Object mo : mapUI().getCurrentObjects()) {
					if (mo instanceof Feature) {
						Feature f = (Feature) mo;
						Color newval = (featuresOverrideColorCB.isSelected()) ? featuresOverrideColorBGCP.getValue() : null;
						mapUI().getController().updateFeatureOverrideColor(f, newval);
						mapUI().draw();
					}
				}
			}
		});

		overrideColorPane.getChildren().add(featuresOverrideColorCB);
		featuresOverrideColorBGCP.setMaxWidth(120);
		featuresOverrideColorBGCP.setTooltip(new Tooltip("If the adjacent 'Override Color' checkbox is checked, then the color\n" +
				"selected with this will be used to recolor the LFeature icon."));

		// Adds the shared custom colors only while the palette holds at most one entry, so once it
		// is filled, building the pane again does not append them again.
		if (featuresOverrideColorBGCP.getCustomColors().size() <= 1) {
			featuresOverrideColorBGCP.getCustomColors().addAll(Worldographer.customColors);
		}
		// Picking a color applies it to the selection only when the override box is checked;
		// otherwise it sends null, which keeps the override cleared.
		featuresOverrideColorBGCP.setOnAction(event -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {

					Feature f = (Feature) mo;
					Color newval = (featuresOverrideColorCB.isSelected()) ? featuresOverrideColorBGCP.getValue() : null;
					mapUI().getController().updateFeatureOverrideColor(f, newval);
					mapUI().draw();
				}
			}
		});
		overrideColorPane.getChildren().add(featuresOverrideColorPickerWSelector.getNode());

		featuresDetailsPane.add(overrideColorPane, 0, 11, 2, 1);

		FlowPane ringPane = new FlowPane();
		ringPane.getChildren().add(featuresRing);
		featuresRing.setTooltip(new Tooltip("If checked, this will add a colored ring (matching the color of the adjacent color chooser)\n" +
				"around the LFeature. Useful for emulating a particular star systems map style."));
		// Checking the ring box applies the ring picker's color to every selected Feature;
		// unchecking sends null.
		featuresRing.setOnAction(event -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {

					Feature f = (Feature) mo;
					Color c = (featuresRing.isSelected()) ? featuresRingColorCP.getValue() : null;

					mapUI().getController().updateFeatureRingColor(f, c);
					mapUI().draw();
				}
			}
		});

		featuresRingColorCP.setMaxWidth(120);
		featuresRingColorCP.setTooltip(new Tooltip("If the adjacent Ring checkbox is checked, this will add a colored ring (matching the\n" +
				"selected color) around the LFeature. Useful for emulating a specific  star systems map style."));
		// A new ring color is applied only while the ring box is checked, so in this branch the
		// ternary always yields the picker value.
		featuresRingColorCP.setOnAction(event -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					Feature f = (Feature) mo;
					if (featuresRing.isSelected()) {
						Color c = (featuresRing.isSelected()) ? featuresRingColorCP.getValue() : null;

						mapUI().getController().updateFeatureRingColor(f, c);
						mapUI().draw();
					}
				}
			}
		});
		ringPane.getChildren().add(featuresRingColorPickerWSelector.getNode());

		featuresDetailsPane.add(ringPane, 0, 13, 2, 1);

		//Tags
		FlowPane tagsPane = new FlowPane();
		Label tagslabel = new Label("Tags:");
		tagslabel.setTooltip(new Tooltip("The selected LFeature will be marked with the tags in the textfield. These tags are used with\n" +
				"the 'Show Objs w/' and 'Hide Objs w/' fields in the controls below the map."));
		tagsPane.getChildren().add(tagslabel);
		featuresTagsTF.setMaxWidth(120);
		// Fires on every text change, so each keystroke writes the full tag text to all selected
		// features through the undo-aware controller call.
		featuresTagsTF.textProperty().addListener((observable, oldValue, newValue) -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					Feature f = (Feature) mo;
					mapUI().getController().updateFeatureTags(worldographer.undoEnabled, f, newValue);
					mapUI().draw();
				}
			}
		});
		featuresTagsTF.setTooltip(new Tooltip("The selected LFeature will be marked with the tags in the textfield. These tags are used with\n" +
				"the 'Show Objs w/' and 'Hide Objs w/' fields in the controls below the map."));
		tagsPane.getChildren().add(featuresTagsTF);

		featuresDetailsPane.add(tagsPane, 0, 15, 2, 1);

		featuresDetailsPane.add(featuresHideTerrainIconCB, 0, 17);
		Tooltip featuresHideTerrainIconToolTip = new Tooltip("If checked and the LTerrain in this LFeature's tile location has an icon,\n" +
				"the LTerrain icon won't be shown. (Makes the LFeature icon easier to see.)");
		featuresHideTerrainIconToolTip.setFont(new Font("Arial", 11));
		featuresHideTerrainIconCB.setTooltip(featuresHideTerrainIconToolTip);
		// The hide-terrain-icon, fill-tile-bottom and place-freely boxes each write their checked
		// state to every selected Feature and redraw.
		featuresHideTerrainIconCB.setOnAction(event -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					Feature f = (Feature) mo;
					mapUI().getController().updateFeatureHideTerrainIcon(worldographer.undoEnabled, f, featuresHideTerrainIconCB.isSelected());
					mapUI().draw();
				}
			}
		});

		featuresDetailsPane.add(featuresFillTileBottomCB, 0, 18);
		featuresFillTileBottomCB.setTooltip(new Tooltip("Fills the bottom portion (about 25%) of the tile with a solid color. This helps\n" +
				"the LFeatures stand out & emulates a particular map style."));
		featuresFillTileBottomCB.setOnAction(event -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					Feature f = (Feature) mo;
					mapUI().getController().updateFeatureFillHexBottom(worldographer.undoEnabled, f, featuresFillTileBottomCB.isSelected());
					mapUI().draw();
				}
			}
		});

		featuresDetailsPane.add(featuresPlaceFreelyCB, 0, 19);
		Tooltip featuresPlaceFreelyToolTip = new Tooltip("If checked, the LFeature icon won't be anchored to the center of a specific tile.");
		featuresPlaceFreelyToolTip.setFont(new Font("Arial", 11));
		featuresPlaceFreelyCB.setTooltip(featuresPlaceFreelyToolTip);
		featuresPlaceFreelyCB.setOnAction(event -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					Feature f = (Feature) mo;
					mapUI().getController().updateFeaturePlaceFreely(worldographer.undoEnabled, f, featuresPlaceFreelyCB.isSelected());
					mapUI().draw();
				}
			}
		});

		// The GM Only handler was installed in initFeaturesControls, which passes the whole
		// selection to updateGMOnly.
		featuresDetailsPane.add(featuresGMOnlyCB, 0, 20);
		featuresGMOnlyCB.setTooltip(new Tooltip("The selected LFeature will be marked as 'GM Only'. So if the 'GM Only' checkbox on\n" +
				"Worldographer's bottom toolbar is un-checked, the LFeature won't be shown."));

		ScrollPane featureDetailsScrollPane = new ScrollPane(featuresDetailsPane);
		featureDetailsScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		return featureDetailsScrollPane;

	}

	/**
	 * Empties the button cache, so the next updateFeatureButtons call builds new buttons; buttons
	 * already shown stay in the flow pane until that rebuild.
	 */
	public void clearFeatureButtons() {
		featureButtons.clear();
	}

	/**
	 * Builds a fresh context menu for a type button each time one is requested, offering Configure
	 * and either the add or the remove favourites entry. The choice depends on whether the
	 * tab-wrapped token fave occurs in the favourites string.
	 */
	private void setupFeatureButtonContextMenu(ContextMenuEvent menuEvent, String fave, String typename) {
		ContextMenu cm = new ContextMenu();

		MenuItem editMenuItem = new MenuItem("Configure");
		cm.getItems().add(editMenuItem);
		// Opens a new configuration window for this one type name.
		editMenuItem.setOnAction(event -> {
			Stage stage = new Stage();
			ConfigureSingleFeatureScreen ss = new ConfigureSingleFeatureScreen(worldographer, typename);
			ss.start(stage);
			stage.show();
		});

		// Favourites are one string of tab-wrapped names. Matching on the wrapped token keeps
		// "Tree" from matching inside "\tTree 2\t".
		if (UserPrefs.FAVORITE_FEATURES.contains(fave)) {
			MenuItem mitem = new MenuItem("Remove From Favorites");
			mitem.setOnAction(event -> {
				int index = UserPrefs.FAVORITE_FEATURES.indexOf(fave);
				if (index >= 0) {
					// Cuts the token out at its first position. For "\tA\t\tB\t", removing "\tB\t"
					// finds index 3 and keeps substring(0, 3) + substring(6), giving "\tA\t".
					UserPrefs.FAVORITE_FEATURES = UserPrefs.FAVORITE_FEATURES.substring(0, index) + UserPrefs.FAVORITE_FEATURES.substring(index + fave.length());

					// Stores the new string under the "favorites features" key and flushes. A
					// flush failure is only printed, and the in-memory string stays updated.
					UserPrefs.PREFS.put("favorites features", UserPrefs.FAVORITE_FEATURES);
					try {
						UserPrefs.PREFS.flush();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Rebuilds the buttons so that, under the Favorites filter, the removed type
					// disappears straight away.
					updateFeatureButtons();
				}
			});
			cm.getItems().add(mitem);
		} else {
			MenuItem mitem = new MenuItem("Add To Favorites");
			mitem.setOnAction(event -> {
				// Appends the wrapped token; the menu offers this branch only when the token is
				// absent, so no duplicate is added here.
				UserPrefs.FAVORITE_FEATURES = UserPrefs.FAVORITE_FEATURES + fave;

				UserPrefs.PREFS.put("favorites features", UserPrefs.FAVORITE_FEATURES);
				try {
					UserPrefs.PREFS.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			cm.getItems().add(mitem);
		}
		// Shows the menu at the screen point of the request, owned by the primary stage.
		cm.setAnchorX(menuEvent.getScreenX());
		cm.setAnchorY(menuEvent.getScreenY());
		cm.show(worldographer.getPrimaryStage());
	}

	/**
	 * The filter text field rebuilds the buttons on its action event (Enter), and the category
	 * combo rebuilds them whenever a new item is chosen.
	 */
	private HBox createFilterBox() {
		HBox filterBox = new HBox();
		filterBox.setAlignment(Pos.CENTER);
		Label filterLabel = new Label("");
		FontIcon filterIcon = new FontIcon();
		filterIcon.setStyle("-fx-icon-code:mdi2f-filter;-fx-icon-size:32;");
		filterLabel.setGraphic(filterIcon);
		filterLabel.setTooltip(new Tooltip("Filter Feature items in the list by name."));
		filterBox.getChildren().add(filterLabel);

		filterBox.getChildren().add(featureFilterTF);
		featureFilterTF.setOnAction(event -> updateFeatureButtons());
		featureFilterTF.setMaxWidth(100);
		featureFilterTF.setTooltip(new Tooltip("Filter Feature items in the list by name."));

		Label spacer = new Label(" ");
		filterBox.getChildren().add(spacer);

		featureFilterComboBox.getSelectionModel().select("All Features");
		featureFilterComboBox.setTooltip(new Tooltip("Filter Feature items in the list by type."));
		featureFilterComboBox.setOnAction(event -> updateFeatureButtons()); //when user selects from combobox a new item

		filterBox.getChildren().add(featureFilterComboBox);
		return filterBox;
	}

	/**
	 * Lays out Select, Note, Configure, Randomize and Delete in one row; Select and Randomize were
	 * created in initFeaturesControls and are only placed here.
	 */
	private HBox createSelectNoteConfigureDeleteBox() {
		HBox featuresSelectBox = new HBox();
		featuresSelectBox.getChildren().add(featuresSelectButton);
		featuresSelectBox.getChildren().add(new Label(" ")); //spacer
		// Opens or creates notes for the selected features at the map's current view level.
		featuresNoteButton.setOnAction(event -> generateNote(Worldographer.getMapUI().getViewLevel()));
		featuresSelectBox.getChildren().add(featuresNoteButton);
		Button configureFeaturesnButton = Toolbox.makeButtonWithStyleIcon("Configure", "mdi2c-cog", 28,
				"-fx-font-size: 8px", "Configure Features\n" +
						"Opens a dialog to configure LTerrain (change the icon, size, etc.)", 56, 56);
		configureFeaturesnButton.setOnAction(event -> new ConfigurationDialog().launchConfigureFeatures(worldographer));
		featuresSelectBox.getChildren().add(configureFeaturesnButton);
		featuresSelectBox.getChildren().add(useSimilarNamedFeaturesButton);
		featuresSelectBox.getChildren().add(featuresDeleteButton);
		featuresDeleteButton.setOnAction(event -> deleteFeature());
		return featuresSelectBox;
	}

	private void generateNote(ViewLevel vl) {
		//Opens the note dialog for each selected feature. If the Feature has a LNote, that one is used. Otherwise
		//a new LNote is created, filled with generated info if it has no details, and attached to the feature.
		for (MapObject mo : mapUI().getCurrentObjects()) {
			if (mo instanceof Feature) {
				Feature f = (Feature) mo;
				Note found = null;
				// Linear search; the first note whose parent has the same UUID as the feature is
				// used.
				for (Note n : mapUI().getMapData().getNotes()) {
					if (n.getParent() != null && n.getParent() != null) {
						Feature pf = n.getParent();
						if (pf.getUUID() == f.getUUID()) {
							found = n;
							break;
						}
					}
				}
				// A new note is placed at the feature's location for the current view level,
				// attached to the feature and added to the map's notes before the dialog opens, so
				// it remains even if the dialog is dismissed.
				if (found == null) {
					Point2D loc = f.getLocation(mapUI().viewLevel);
					found = new Note(mapUI().viewLevel, loc.getX(), loc.getY());
					if (found.getDetails() == null || found.getDetails().equals("")) {
						found.generateNoteInfo(vl, f.getTypeName());
					}
					found.setParent(f);
					mapUI().getMapData().getNotes().add(found);
				}
				// One note dialog is opened for each selected Feature, in selection order.
				worldographer.popNoteDialog(found);
			}
		}
	}

	/**
	 * Builds the icon size control: a label with an icon above its text and the shared
	 * iconSizeSpinner.
	 */
	public HBox createSizeBox() {

		HBox sizeBox = new HBox();
		sizeBox.setAlignment(Pos.CENTER);

		Label sizeLabel = new Label("Icon Size");
		FontIcon sizeIcon = new FontIcon();
		sizeIcon.setStyle("-fx-icon-code:mdi2i-image-size-select-small;-fx-icon-size:28;");
		sizeLabel.setGraphic(sizeIcon);
		sizeLabel.setStyle("-fx-font-size: 8px");
		sizeLabel.setTextAlignment(TextAlignment.CENTER);
		sizeLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
		sizeLabel.setContentDisplay(ContentDisplay.TOP);

		sizeLabel.setTooltip(new Tooltip("Change icon size."));
		sizeBox.getChildren().add(sizeLabel);

		iconSizeSpinner.setTooltip(new Tooltip("Change icon size."));
		iconSizeSpinner.setMinWidth(70);
		iconSizeSpinner.setMaxWidth(70);
		iconSizeSpinner.setEditable(true);
		// A size change schedules the button rebuild with Platform.runLater instead of rebuilding
		// inside the value-change notification.
		iconSizeSpinner.valueProperty().addListener((ChangeListener<Integer>) (observable, oldValue, newValue) -> Platform.runLater(this::updateFeatureButtons));

		sizeBox.getChildren().add(iconSizeSpinner);

		return sizeBox;
	}

	/**
	 * Builds the Label tab. Every handler here passes the local undoEnabled, which is false,
	 * instead of the shared undo flag. Only the text area creates a label; the other controls
	 * change features that already have one.
	 */
	public Node createFeatureLabelPane() {
		boolean undoEnabled = false;
		GridPane featuresLabelGrid = new GridPane();

		Label labelLabel = new Label("Label:");
		labelLabel.setTooltip(new Tooltip("The text entered here will be placed near (usually below) the selected LFeature."));
		featuresLabelGrid.add(labelLabel, 0, 0, 2, 1);

		featuresLabelTA.setMaxWidth(500);
		featuresLabelTA.setPrefWidth(100);
		featuresLabelTA.setTooltip(new Tooltip("The text entered here will be placed near (usually below) the selected LFeature."));
		// Each text change calls createOrUpdateFeatureMapLabel with all current label settings, so
		// typing on a feature without a label creates one from the panel's style, font, colors,
		// bold, italic and layer. The background color is sent only when the background box is
		// checked.
		featuresLabelTA.textProperty().addListener((observable, oldValue, newValue) -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					mapUI().getController().createOrUpdateFeatureMapLabel(undoEnabled, (Feature) mo,
							featureLabelStyleCombo.getSelectionModel().getSelectedItem(),
							featuresLabelTA.getText(),
							featuresLabelFontCombo.getSelectionModel().getSelectedItem(),
							featuresLabelColorCP.getValue(),
							featuresLabelOutlineSizeSpinner.getValue(),
							featuresLabelOutlineColorCP.getValue(),
							featuresLabelBackground.isSelected() ? featuresLabelBackgroundCP.getValue() : null,
							null, 0.0, 0.0, 0.0,
							featuresLabelBold.isSelected(),
							featuresLabelItalic.isSelected(),
							featuresMapLayerCombo.getSelectionModel().getSelectedItem());
					mapUI().draw();
				}
			}
		});
		featuresLabelGrid.add(featuresLabelTA, 0, 1, 2, 1);

		Label labeldistancelabel = new Label("Distance:");
		labeldistancelabel.setTooltip(new Tooltip("How far away from the LFeature will the text label be placed."));
		featuresLabelGrid.add(labeldistancelabel, 0, 2);
		featuresLabelDistance.setMaxWidth(100);
		featuresLabelDistance.setTooltip(new Tooltip("How far away from the LFeature will the text label be placed."));
		featuresLabelDistance.setEditable(true);
		featuresLabelGrid.add(featuresLabelDistance, 1, 2);
		// Distance is stored per feature through updateFeatureLabelDistance, not on the label
		// itself.
		featuresLabelDistance.valueProperty().addListener((ChangeListener<Integer>) (observable, oldValue, newValue) -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					mapUI().getController().updateFeatureLabelDistance(undoEnabled, (Feature) mo, featuresLabelDistance.getValue());
					mapUI().draw();
				}
			}
		});

		Label labelpositionlabel = new Label("Position:");
		labelpositionlabel.setTooltip(new Tooltip("In which direction (based on clock positions) will the text label be placed."));

		featuresLabelGrid.add(labelpositionlabel, 0, 4);
		featuresLabelPositionSpinner.setMaxWidth(100);
		featuresLabelPositionSpinner.setTooltip(new Tooltip("In which direction (based on clock positions) will the text label be placed."));
		featuresLabelGrid.add(featuresLabelPositionSpinner, 1, 4);
		// The position and rotation spinners each write their value to every selected Feature and
		// redraw.
		featuresLabelPositionSpinner.valueProperty().addListener((ChangeListener<Double>) (observable, oldValue, newValue) -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					Feature fe = (Feature) mo;
					mapUI().getController().updateFeatureLabelPosition(undoEnabled, fe, featuresLabelPositionSpinner.getValue());
					mapUI().draw();
				}
			}
		});

		Label labelrotationlabel = new Label("Rotation:");
		labelrotationlabel.setTooltip(new Tooltip("How much will the text label be rotated."));
		featuresLabelGrid.add(labelrotationlabel, 0, 5);
		featuresLabelRotationSpinner.setMaxWidth(100);
		featuresLabelRotationSpinner.setTooltip(new Tooltip("How much will the text label be rotated (degrees)."));
		featuresLabelGrid.add(featuresLabelRotationSpinner, 1, 5);
		featuresLabelRotationSpinner.valueProperty().addListener((ChangeListener<Double>) (observable, oldValue, newValue) -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					Feature fe = (Feature) mo;
					mapUI().getController().updateFeatureLabelRotation(undoEnabled, fe, featuresLabelRotationSpinner.getValue());
					mapUI().draw();
				}
			}
		});
		Label labelstylelabel = new Label("Label Style:");
		labelstylelabel.setTooltip(new Tooltip("Select a pre-set style or 'No Preset Style' to use the settings below.\n" +
				"Configure label styles using the via the option on the Configure menu."));
		featuresLabelGrid.add(labelstylelabel, 0, 6);

		//Labelstyles
		List<String> styles = new ArrayList<>();
		styles.add("No Preset Style");
		styles.addAll(Worldographer.getMapUI().getMapData().getLabelStyles().keySet());
		ObservableList<String> soptions = FXCollections.observableArrayList(styles);
		featureLabelStyleCombo = new ComboBox(soptions);
		featureLabelStyleCombo.setMaxWidth(100);
		featureLabelStyleCombo.setTooltip(new Tooltip("Select a pre-set style or 'No Preset Style' to use the settings below.\n" +
				"Configure label styles using the via the option on the Configure menu."));
		featureLabelStyleCombo.getSelectionModel().select(LabelStyle.CITY.getName());
		// Changing the style updates the label of each selected Feature that already has one.
		featureLabelStyleCombo.valueProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					Feature f = (Feature) mo;
					if (f.getLabel() != null) {
						MapLabel label = f.getLabel();
						mapUI().getController().updateLabelStyle(undoEnabled, label, newValue);
						mapUI().draw();
					}
				}
			}
		});
		featuresLabelGrid.add(featureLabelStyleCombo, 1, 6);

		// The heading font is the label's own family, bold, two points larger.
		Label featuresLabelHeading = new Label("If Style is \"No Preset Style\":");
		Font fl = featuresLabelHeading.getFont();
		fl = Font.font(fl.getFamily(), FontWeight.BOLD, FontPosture.REGULAR, fl.getSize() + 2);
		featuresLabelHeading.setFont(fl);
		featuresLabelGrid.add(featuresLabelHeading, 0, 8, 2, 1);

		// Label Font Style and Color
		Label labelfontlabel = new Label("Label Font:");
		featuresLabelGrid.add(labelfontlabel, 0, 9);
		featuresLabelFontCombo.setMaxWidth(100);
		// Defaults to the first font family that Font.getFamilies() returned.
		featuresLabelFontCombo.getSelectionModel().select(0);
		featuresLabelGrid.add(featuresLabelFontCombo, 1, 9);
		featuresLabelFontCombo.valueProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					if (((Feature) mo).getLabel() != null) {
						mapUI().getController().updateLabelFontFace(undoEnabled, ((Feature) mo).getLabel(), featuresLabelFontCombo.getSelectionModel().getSelectedItem());
						mapUI().draw();
					}
				}
			}
		});

		Label labelcolorlabel = new Label("Label Color:");
		featuresLabelGrid.add(labelcolorlabel, 0, 11);
		// Same guard as the override picker: shared custom colors are added only while the palette
		// has at most one entry.
		if (featuresLabelColorCP.getCustomColors().size() <= 1) {
			featuresLabelColorCP.getCustomColors().addAll(Worldographer.customColors);
		}
		featuresLabelColorCP.setMaxWidth(100);
		featuresLabelGrid.add(labelColorPickerWSelector.getNode(), 1, 11);
		featuresLabelColorCP.setOnAction(event -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					if (((Feature) mo).getLabel() != null) {
						Color newval = featuresLabelColorCP.getValue();
						mapUI().getController().updateLabelColor(undoEnabled, ((Feature) mo).getLabel(), newval);
						mapUI().draw();
					}
				}
			}
		});
		featuresLabelGrid.add(new Label("Outline Size:"), 0, 13);

		//Outline, Line Spacing & Outline Color
		featuresLabelOutlineSizeSpinner.valueProperty().addListener((ChangeListener<Double>) (observable, oldValue, newValue) -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					if (((Feature) mo).getLabel() != null) {
						mapUI().getController().updateLabelOutlineSize(undoEnabled, ((Feature) mo).getLabel(), featuresLabelOutlineSizeSpinner.getValue());
						mapUI().draw();
					}
				}
			}
		});
		featuresLabelOutlineSizeSpinner.setMaxWidth(100);
		featuresLabelGrid.add(featuresLabelOutlineSizeSpinner, 1, 13);

		Label featuresLabelLineSpacingLabel = new Label("Line Spacing:");
		featuresLabelLineSpacingLabel.setTooltip(new Tooltip("Space between the lines of a multi-line label (1 = normal, 2 = double), if it doesn't have a pre-set style."));
		featuresLabelGrid.add(featuresLabelLineSpacingLabel, 0, 14);
		featuresLabelLineSpacingSpinner.setTooltip(new Tooltip("Space between the lines of a multi-line label (1 = normal, 2 = double), if it doesn't have a pre-set style."));
		featuresLabelLineSpacingSpinner.valueProperty().addListener((ChangeListener<Double>) (observable, oldValue, newValue) -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					if (((Feature) mo).getLabel() != null) {
						mapUI().getController().updateLabelLineSpacing(undoEnabled, ((Feature) mo).getLabel(), newValue);
						mapUI().draw();
					}
				}
			}
		});
		featuresLabelLineSpacingSpinner.setMaxWidth(100);
		featuresLabelGrid.add(featuresLabelLineSpacingSpinner, 1, 14);

		if (featuresLabelOutlineColorCP.getCustomColors().size() <= 1) {
			featuresLabelOutlineColorCP.getCustomColors().addAll(Worldographer.customColors);
		}
		featuresLabelGrid.add(new Label("Outline Color:"), 0, 15);
		featuresLabelOutlineColorCP.setMaxWidth(100);
		featuresLabelGrid.add(labelOutlineColorPickerWSelector.getNode(), 1, 15);
		featuresLabelOutlineColorCP.setOnAction(event -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					if (((Feature) mo).getLabel() != null) {
						Color newval = featuresLabelOutlineColorCP.getValue();
						mapUI().getController().updateLabelOutlineColor(undoEnabled, ((Feature) mo).getLabel(), newval);
						mapUI().draw();
					}
				}
			}
		});
		//labelstylescale
		Label labelscalelabel = new Label("Size (tile ht%):");
		featuresLabelGrid.add(labelscalelabel, 0, 17);
		featuresLabelScale.setMaxWidth(80);
		featuresLabelGrid.add(featuresLabelScale, 1, 17);
		// Passes both the label's current scale at the map's view level and the new spinner value
		// to updateLabelScale.
		featuresLabelScale.valueProperty().addListener((ChangeListener<Double>) (observable, oldValue, newValue) -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					if (((Feature) mo).getLabel() != null) {
						mapUI().getController().updateLabelScale(undoEnabled, ((Feature) mo).getLabel(), ((Feature) mo).getLabel().getScale(mapUI().viewLevel), featuresLabelScale.getValue());
						mapUI().draw();
					}
				}
			}
		});

		// Shows the Bold checkbox's own text in bold, keeping its family and size.
		Font f = featuresLabelBold.getFont();
		f = Font.font(f.getFamily(), FontWeight.BOLD, FontPosture.REGULAR, f.getSize());
		featuresLabelBold.setFont(f);
		featuresLabelBold.setOnAction(event -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					if (((Feature) mo).getLabel() != null) {
						mapUI().getController().updateLabelBold(undoEnabled, ((Feature) mo).getLabel(), featuresLabelBold.isSelected());
						mapUI().draw();
					}
				}
			}
		});

		featuresLabelGrid.add(new Label("Style:"), 0, 19);

		HBox styleBox = new HBox();
		styleBox.getChildren().add(featuresLabelBold);
		// Shows the Italic checkbox's text in italic with normal weight.
		f = featuresLabelItalic.getFont();
		f = Font.font(f.getFamily(), FontWeight.NORMAL, FontPosture.ITALIC, f.getSize());
		featuresLabelItalic.setFont(f);
		featuresLabelItalic.setOnAction(event -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					if (((Feature) mo).getLabel() != null) {
						mapUI().getController().updateLabelItalic(undoEnabled, ((Feature) mo).getLabel(), featuresLabelItalic.isSelected());
						mapUI().draw();
					}
				}
			}
		});
		styleBox.getChildren().add(featuresLabelItalic);
		featuresLabelGrid.add(styleBox, 1, 19);

		HBox bgBox = new HBox();
		featuresLabelGrid.add(bgBox, 0, 21, 2, 1);
		bgBox.getChildren().add(featuresLabelBackground);
		featuresLabelBackground.setAlignment(Pos.CENTER_LEFT);
		// The background checkbox and its picker share one rule: send the picker color when
		// checked and null when unchecked, only for features that have a label.
		featuresLabelBackground.setOnAction(event -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					if (((Feature) mo).getLabel() != null) {
						Color newval = featuresLabelBackground.isSelected() ? featuresLabelBackgroundCP.getValue() : null;
						mapUI().getController().updateLabelBackgroundColor(undoEnabled, ((Feature) mo).getLabel(), newval);
						mapUI().draw();
					}
				}
			}
		});
		//Background Colors & Drop Shadow

		featuresLabelBackgroundCP.setMaxWidth(100);
		bgBox.getChildren().add(labelBackgroundColorPickerWSelector.getNode());
		featuresLabelBackgroundCP.setOnAction(event -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					if (((Feature) mo).getLabel() != null) {
						Color newval = featuresLabelBackground.isSelected() ? featuresLabelBackgroundCP.getValue() : null;
						mapUI().getController().updateLabelBackgroundColor(undoEnabled, ((Feature) mo).getLabel(), newval);
						mapUI().draw();
					}
				}
			}
		});
		// Drop shadow follows the same rule as the background: the picker color when the box is
		// checked, null otherwise.
		featuresLabelDropShadowCB.setOnAction(event -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					if (((Feature) mo).getLabel() != null) {
						Color newval = featuresLabelDropShadowCB.isSelected() ? featuresLabelDropShadowCP.getValue() : null;
						mapUI().getController().updateLabelDropShadowColor(undoEnabled, ((Feature) mo).getLabel(), newval);
						mapUI().draw();
					}
				}
			}
		});
		featuresLabelDropShadowCP.setOnAction(event -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					if (((Feature) mo).getLabel() != null) {
						Color newval = featuresLabelDropShadowCB.isSelected() ? featuresLabelDropShadowCP.getValue() : null;
						mapUI().getController().updateLabelDropShadowColor(undoEnabled, ((Feature) mo).getLabel(), newval);
						mapUI().draw();
					}
				}
			}
		});
		HBox dropShadowBox = new HBox(featuresLabelDropShadowCB, labelDropShadowColorPickerWSelector.getNode());
		featuresLabelGrid.add(dropShadowBox, 0, 22, 2, 1);

		Label dsRadiusLabel = new Label("  --Radius:");

		featuresLabelGrid.add(dsRadiusLabel, 0, 23);
		featuresLabelDropShadowRadiusSpinner.setMaxWidth(70);
		// Radius and spread are sent as raw spinner values, whether or not the drop shadow box is
		// checked.
		featuresLabelDropShadowRadiusSpinner.valueProperty().addListener((ChangeListener<Double>) (observable, oldValue, newValue) -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					if (((Feature) mo).getLabel() != null) {
						mapUI().getController().updateLabelDropShadowRadius(undoEnabled, ((Feature) mo).getLabel(), featuresLabelDropShadowRadiusSpinner.getValue());
						mapUI().draw();
					}
				}
			}
		});

		featuresLabelGrid.add(featuresLabelDropShadowRadiusSpinner, 1, 23);

		Label dsSpreadLabel = new Label("  --Spread:");
		featuresLabelGrid.add(dsSpreadLabel, 0, 24);

		featuresLabelDropShadowSpreadSpinner.setMaxWidth(70);
		featuresLabelDropShadowSpreadSpinner.valueProperty().addListener((ChangeListener<Double>) (observable, oldValue, newValue) -> {
			for (Object mo : mapUI().getCurrentObjects()) {
				if (mo instanceof Feature) {
					if (((Feature) mo).getLabel() != null) {
						mapUI().getController().updateLabelDropShadowSpread(undoEnabled, ((Feature) mo).getLabel(), featuresLabelDropShadowSpreadSpinner.getValue());
						mapUI().draw();
					}
				}
			}
		});
		featuresLabelGrid.add(featuresLabelDropShadowSpreadSpinner, 1, 24);

		return featuresLabelGrid;
	}

	/**
	 * Builds the Decorations tab: a bold heading with a help dialog, a read-only field of symbols
	 * to copy, and numFeatureDecorations rows, each with a checkbox, text, clock-position spinner
	 * and color picker.
	 */
	public Node createFeatureDecorationsPane() {
		GridPane featuresDecorationGrid = new GridPane();
		featuresDecorationGrid.setAlignment(Pos.CENTER);

		//Decorations
		Label featuredeclabel = new Label("Feature Decorations:");
		Font fdl = featuredeclabel.getFont();
		fdl = Font.font(fdl.getFamily(), FontWeight.BOLD, FontPosture.REGULAR, fdl.getSize() + 2);
		featuredeclabel.setFont(fdl);

		HBox featuredecbox = new HBox();
		HBox.setHgrow(featuredeclabel, Priority.ALWAYS);
		featuredeclabel.setMaxWidth(Double.MAX_VALUE);
		featuredecbox.getChildren().add(featuredeclabel);
		Button featureDecHelpButton = new Button("", new ImageView(LoadImage.image("other_imgs/question.png")));
		featureDecHelpButton.setPadding(new Insets(1, 1, 1, 1));
		featureDecHelpButton.setOnAction(event -> StandardDialog.showDialog(
				worldographer.getPrimaryStage(),
				"Feature Decoration Instructions",
				"Feature Decoration Instructions",
				"Feature decorations are symbols or letters which will appear around the feature at a specified clock position.\n\n" +
						"They were originally added for some science fiction game maps which use various symbols (such as triangles, \n" +
						"circles, etc.) to denote if the star system has a military base, a space station, etc.) But you can also use them \n" +
						"to denote the strength of a castle, number of troops, etc.\n\n" +

						"Instructions:\n" +
						"1. Check the box to include that row as a feature decoration.\n" +
						"2. Enter text to display in the text box. One character is best.\n" +
						"3. Select a clock position for the decoration's location.\n" +
						"4. Choose the text color.\n\n" +

						"The settings will be used for any features you add after you set up the above. They will also change for a feature \n" +
						"that is currently selected.\n"
				,
				null,
				null
		));
		featuredecbox.getChildren().add(featureDecHelpButton);
		featuresDecorationGrid.add(featuredecbox, 0, 0, 4, 1);
		Label featuredecoptionslabel = new Label("Copy/paste Symbols:");
		featuresDecorationGrid.add(featuredecoptionslabel, 0, 1, 4, 1);
		// Not editable, so it serves only as a source for copying symbols into the row text
		// fields.
		TextField specialTF = new TextField("■ □ ▲ △ ◆ ◇ ● ○ π ✪ ✭ ↑ α β γ");
		specialTF.setEditable(false);
		featuresDecorationGrid.add(specialTF, 0, 2, 4, 1);

		for (int i = 0; i < numFeatureDecorations; i++) {
			// A per-iteration copy of the row index for the lambdas, which capture index rather
			// than the loop variable i.
			int index = i;
			featureDecorationCheckbox[i] = new CheckBox("");
			featureDecorationCheckbox[i].setSelected(false);
			// Checking a row stores a new FeatureDecoration built from that row's text, color and
			// location in the same slot of every selected Feature; unchecking stores null, which
			// clears the slot.
			featureDecorationCheckbox[i].setOnAction(event -> {
				for (Object mo : mapUI().getCurrentObjects()) {
					if (mo instanceof Feature) {
						Feature fe = (Feature) mo;

						if (featureDecorationCheckbox[index].isSelected()) {
							FeatureDecoration fd = new FeatureDecoration(featureDecorationStringTF[index].getText(),
									featureDecorationCP[index].getValue(),
									featureDecorationLocationSpinner[index].getValue());
							mapUI().getController().updateFeatureDecoration(worldographer.undoEnabled, fe, index, fd);
						} else {
							mapUI().getController().updateFeatureDecoration(worldographer.undoEnabled, fe, index, null);
						}
						mapUI().draw();
					}
				}
			});
			featuresDecorationGrid.add(featureDecorationCheckbox[i], 0, i + 3);

			featureDecorationStringTF[i] = new TextField();
			featureDecorationStringTF[i].setMaxWidth(35);
			featureDecorationStringTF[i].setMinWidth(35);
			// Edits to a row's text, location or color reach the selected features only while that
			// row is checked.
			featureDecorationStringTF[i].textProperty().addListener((observable, oldValue, newValue) -> {
				for (Object mo : mapUI().getCurrentObjects()) {
					if (mo instanceof Feature) {
						Feature fe = (Feature) mo;

						if (featureDecorationCheckbox[index].isSelected()) {
							mapUI().getController().updateFeatureDecorationString(worldographer.undoEnabled, fe, index, featureDecorationStringTF[index].getText());
							mapUI().draw();
						}
					}
				}
			});
			featuresDecorationGrid.add(featureDecorationStringTF[i], 1, i + 3);

			// Location spinner from 0 to 360 in steps of 15, starting at 0.
			featureDecorationLocationSpinner[i] = new Spinner(0.0, 360.0, 0.0, 15.0);
			featureDecorationLocationSpinner[i].setEditable(true);
			featureDecorationLocationSpinner[i].setMaxWidth(90);
			featureDecorationLocationSpinner[i].valueProperty().addListener((ChangeListener<Double>) (observable, oldValue, newValue) -> {
				for (Object mo : mapUI().getCurrentObjects()) {
					if (mo instanceof Feature) {
						Feature fe = (Feature) mo;

						if (featureDecorationCheckbox[index].isSelected()) {
							mapUI().getController().updateFeatureDecorationLocation(worldographer.undoEnabled, fe, index, featureDecorationLocationSpinner[index].getValue());
							mapUI().draw();
						}
					}
				}
			});
			featuresDecorationGrid.add(featureDecorationLocationSpinner[i], 2, i + 3);

			featureDecorationCP[i] = new ColorPicker();
			featureDecorationCP[i].setMaxWidth(50);
			featureDecorationCP[i].setOnAction(event -> {
				for (Object mo : mapUI().getCurrentObjects()) {
					if (mo instanceof Feature) {
						Feature fe = (Feature) mo;

						if (featureDecorationCheckbox[index].isSelected()) {
							mapUI().getController().updateFeatureDecorationColor(worldographer.undoEnabled, fe, index, featureDecorationCP[index].getValue());
							mapUI().draw();
						}
					}
				}
			});
			featuresDecorationGrid.add(featureDecorationCP[i], 3, i + 3);
		}

		return featuresDecorationGrid;
	}

	/**
	 * Rebuilds the visible type buttons from Feature.featureTypes, keeping those whose lower-cased
	 * name passes the text matchers and the category combo and whose type has an icon. Buttons are
	 * reused from the cache when one exists for the same name and size. It finishes by recording
	 * the filter values on the map UI.
	 */
	public void updateFeatureButtons() {
		int size = iconSizeSpinner.getValue();
		if (featuresFlowPane == null) {
			return;
		}
		// Removes every current button before re-adding the matches, so the flow pane holds only
		// this rebuild's results.
		featuresFlowPane.getChildren().removeAll(featuresFlowPane.getChildren());

		featuresFlowPane.setHgap(4.0f);
		featuresFlowPane.setVgap(4.0f);

		String[] textToMatchArrayTemp = new String[]{};
		List<String> positiveMatchers = new ArrayList<>();
		List<String> negativeMatchers = new ArrayList<>();
		// The inherited setupMatchers fills the positive and negative matcher lists from the
		// filter text field.
		setupMatchers(featureFilterTF, textToMatchArrayTemp, negativeMatchers, positiveMatchers);

		//load the default feature types if none are present
		Object[] featuretypenames = Feature.featureTypes.keySet().toArray();
		// If the type table is empty, it is first restored to its defaults, then the names are
		// read again.
		if (featuretypenames.length == 0) {
			Feature.restoreDefaults(null, false);
		}
		featuretypenames = Feature.featureTypes.keySet().toArray();
		for (Object o : featuretypenames) {
			String typename = ((String) o).toLowerCase();
			// A temporary Feature is made for each type name only to reach its type, icon and
			// display name.
			Feature f = new Feature((String) o);
			// The tab-wrapped token used by the Favorites filter and captured by the context menu.
			String fave = "\t" + f.getTypeName() + "\t";

			boolean textMatches = matchesFilter(positiveMatchers, negativeMatchers, typename);

			if (f.type() == null) {
				if (f.type() != null) {
					f.setType((String) o);
				}
			}
			// Category test: "All Features" passes everything, "Favorites" passes names in the
			// favourites string, and any other category passes names containing it plus a slash,
			// case-insensitively. For example, category "Cities" matches "cities/castle".
			if (f.type() != null && textMatches &&
					f.type().getIcon() != null &&
					("All Features".equals(featureFilterComboBox.getSelectionModel().getSelectedItem()) ||
							("Favorites".equals(featureFilterComboBox.getSelectionModel().getSelectedItem()) && UserPrefs.FAVORITE_FEATURES.contains(fave)) ||
							typename.toLowerCase(Locale.ROOT).contains(featureFilterComboBox.getSelectionModel().getSelectedItem().toLowerCase(Locale.ROOT) + "/"))
			) {
				// Looks up the cache with the same name-plus-size key it stores under, so changing
				// only the filter reuses existing buttons.
				ToggleButton button = featureButtons.get(f.getTypeName() + ":" + size);

				if (button == null) {
					button = new ToggleButton();
					createFeatureButton(f, button, true, size);
					featureButtons.put(f.getTypeName() + ":" + size, button);
					// The menu handler captures this button's fave and type name when the button
					// is first created.
					button.setOnContextMenuRequested(menuEvent ->
							setupFeatureButtonContextMenu(menuEvent, fave, f.getTypeName())
					);
				}
				// Buttons are 1.2 times the icon size wide and from 1.2 to 2.4 times tall; at size
				// 40 that is 48 wide and 48 to 96 tall.
				button.setMinSize(size * 1.2, size * 1.2);
				button.setMaxSize(size * 1.2, size * 2.4);
				button.setTextAlignment(TextAlignment.CENTER);
				button.setAlignment(Pos.TOP_CENTER);
				featuresFlowPane.getChildren().add(button);

			}
		}

		// Records the last category and filter text on the map UI when it exists.
		if (mapUI() != null) {
			mapUI().lastFeatureFilterCombo = featureFilterComboBox.getValue();
			mapUI().lastFeatureFilterText = featureFilterTF.getText();
		}
	}

	/**
	 * Sets the button graphic from the type's icon. Names starting with "ISO Cols " get a box 0.9
	 * times the size tall and 1.4 times wide (36 by 56 at size 40), "ISO Rows " the reverse, and
	 * neither keeps the ratio. Any other icon keeps its ratio within a size-by-size box.
	 */
	public void setFeatureButtonImage(Feature feature, ToggleButton button, String tn, double size) {
		ImageView iv;
		if (tn.startsWith("ISO Cols ")) {
			iv = new ImageView(feature.type().getIcon());
			iv.setFitHeight(size * .9);
			iv.setFitWidth(size * 1.4);
		} else if (tn.startsWith("ISO Rows ")) {
			iv = new ImageView(feature.type().getIcon());
			iv.setFitHeight(size * 1.4);
			iv.setFitWidth(size * .9);
		} else {
			Image icon = feature.type().getIcon();
			iv = new ImageView(icon);
			iv.setPreserveRatio(true);
			iv.setFitHeight(size);
			iv.setFitWidth(size);
		}

		button.setGraphic(iv);

	}

	public ToggleButton createFeatureButton(Feature f, ToggleButton button, boolean addToToggleGroup, double size) {
		String tn = f.getTypeName();
		setFeatureButtonImage(f, button, tn, size);

		//mod some title names for display
		if (tn.contains("/")) {//drop the folder prefix
			tn = tn.substring(tn.lastIndexOf('/') + 1);
		}
		if (tn.startsWith("ISO Cols ") || tn.startsWith("ISO Rows ")) {
			tn = tn.substring(9);
		}
		tn = tn.replace("Deciduous", "Decid.");
		tn = tn.replace("Evergreen", "Evrgr.");
		tn = tn.replace("Mountain", "Mtn");
		tn = tn.replace("Heavy", "Hvy");
		tn = tn.replace("Light", "Lt");
		button.setText(tn);
		button.setWrapText(true);
		button.setStyle("-fx-font-size: 8px");

		// The Feature used to build the button travels with it as user data.
		button.setUserData(f);

		//determine if button can be selected (such as on Features panel) or just clicked (such as on Terrain panel where it cannot "stick")
		if (addToToggleGroup) {
			// Joining the shared toggle group keeps at most one button in that group selected at a
			// time.
			button.setToggleGroup(worldographer.toggleGroup);
		}
		// The tooltip keeps the full type name, including any folder prefix that the button text
		// dropped.
		button.setTooltip(new Tooltip(f.getTypeName()));
		button.setMinSize(size * 1.2, size * 1.2);
		button.setMaxSize(size * 1.2, size * 2.4);
		button.setTextAlignment(TextAlignment.CENTER);
		button.setAlignment(Pos.TOP_CENTER);
		button.setTextOverrun(OverrunStyle.ELLIPSIS);
		button.setContentDisplay(ContentDisplay.TOP);
		return button;
	}

	//Use feature to update controls (and thus settings that relate to that LFeature)
	//When a selection tool selects object THEN that object updates this panel ***
	public void updateSelectionControls(Feature f) {
		// Copies one feature's settings into the panel. Spinner values and text changes fire their
		// listeners, which write the loaded values back to the selected features through the
		// controller. Parts with nothing stored on the feature keep their previous values: the
		// ring color when there is no ring, every label control except the text when there is no
		// label, and the text, location and color of unused decoration rows.
		featuresHideTerrainIconCB.setSelected(f.isHideTerrainIcon());
		featuresPlaceFreelyCB.setSelected(f.isPlaceFreely());
		featuresOverrideColorCB.setSelected(f.getOverrideColor() != null);
		featuresOverrideColorBGCP.setValue(f.getOverrideColor());
		featuresFillTileBottomCB.setSelected(f.isFillHexBottom());
		featuresRing.setSelected(f.getRing() != null);
		featureFlipHorizontalCB.setSelected(f.isHorizontalFlip());
		featureFlipVerticalCB.setSelected(f.isVerticalFlip());
		featuresMapLayerCombo.getSelectionModel().select(f.getMapLayer());

		if (f.getRing() != null) {
			featuresRingColorCP.setValue(f.getRing());
		}

		// A negative scale means no override, so the box is unchecked while the spinner still
		// receives the raw value, for example -1.
		featuresScaleCB.setSelected(!(f.getScale() < 0));
		featuresScaleSpinner.getValueFactory().setValue(f.getScale());

		featuresScaleHtCB.setSelected(!(f.getScaleHt() < 0));
		featuresScaleHtSpinner.getValueFactory().setValue(f.getScaleHt());

		// Takes the rotation modulo 360 so that, for example, 450 shows as 90; negative rotations
		// keep their sign, such as -30.
		featuresRotateSpinner.getValueFactory().setValue(f.getRotate() % 360);

		featuresGMOnlyCB.setSelected(f.isGmOnly());
		featuresTagsTF.setText(f.getTags());
		if (f.getLabel() != null) {
			featuresLabelTA.setText(f.getLabel().getText());
		} else {
			featuresLabelTA.setText("");
		}
		if (f.getLabel() != null) {
			featureLabelStyleCombo.setValue(f.getLabel().getStyle());
			featuresLabelFontCombo.setValue(f.getLabel().getFontFace());
			featuresLabelColorCP.setValue(f.getLabel().getColor());
			featuresLabelOutlineSizeSpinner.getValueFactory().setValue(f.getLabel().getOutlineSize());
			featuresLabelLineSpacingSpinner.getValueFactory().setValue(f.getLabel().getLineSpacing());
			featuresLabelOutlineColorCP.setValue(f.getLabel().getOutlineColor());
			// The label scale is loaded only when the label has one for the map's current view
			// level.
			if (f.getLabel().getScale(worldographer.getMapUI().viewLevel) != null) {
				featuresLabelScale.getValueFactory().setValue(f.getLabel().getScale(worldographer.getMapUI().viewLevel));
			}
			featuresLabelBold.setSelected(f.getLabel().isBold());
			featuresLabelItalic.setSelected(f.getLabel().isItalic());

			featuresLabelDistance.getValueFactory().setValue(f.getLabelDistance());
			featuresLabelPositionSpinner.getValueFactory().setValue(f.getLabelPosition());

			featuresLabelBackground.setSelected((f.getLabel().getBackgroundColor() != null));
			if (f.getLabel().getBackgroundColor() != null) {
				featuresLabelBackgroundCP.setValue(f.getLabel().getBackgroundColor());
			}

			featuresLabelDropShadowCB.setSelected(f.getLabel().getDropShadowColor() != null);
			if (f.getLabel().getDropShadowColor() != null) {
				featuresLabelDropShadowCP.setValue(f.getLabel().getDropShadowColor());
			}

			featuresLabelDropShadowRadiusSpinner.getValueFactory().setValue(f.getLabel().getDropShadowRadius());
			featuresLabelDropShadowSpreadSpinner.getValueFactory().setValue(f.getLabel().getDropShadowSpread());

		}

		//Levels
		featureContinentCB.setSelected(f.isContinent());
		featureKingdomCB.setSelected(f.isKingdom());
		featureWorldCB.setSelected(f.isWorld());
		featureProvinceCB.setSelected(f.isProvince());

		//featureDecorations
		for (int i = 0; i < f.getFeatureDecorations().length; i++) {
			if (f.getFeatureDecorations()[i] == null) {
				featureDecorationCheckbox[i].setSelected(false);
			} else {
				featureDecorationCheckbox[i].setSelected(true);
				featureDecorationStringTF[i].setText(f.getFeatureDecorations()[i].getText());
				featureDecorationLocationSpinner[i].getValueFactory().setValue(f.getFeatureDecorations()[i].getLocation());
				featureDecorationCP[i].setValue(f.getFeatureDecorations()[i].getColor());
			}
		}
	}

	/**
	 * Builds a preview Feature from the panel's current settings at the pointer and hands it to
	 * the map UI as the object being placed, so the preview matches what placeFeature would
	 * create. The Feature argument supplies only the type name and the type offsets.
	 */
	public void handleMouseMoved(double x, double y, Feature f) {
		Point2D modelpt;
		if (!featuresPlaceFreelyCB.isSelected()) {
			modelpt = worldographer.getMapUI().getSnapFeatureModelPt(x, y, false);
			// A snapped point is shifted by 300 times the type's offsets; an offset of 0.1 in x
			// moves it 30 model units.
			if (f.getType().getOffsetX() != 0 || f.getType().getOffsetY() != 0) {
				modelpt = new Point2D(modelpt.getX() + 300 * f.getType().getOffsetX(),
						modelpt.getY() + 300 * f.getType().getOffsetY());
			}
		} else {
			Point2D pt = worldographer.getMapUI().getModelCoordsFromScreenPt(x, y);
			x = pt.getX();
			y = pt.getY();

			modelpt = new Point2D(x, y);
		}

		// Without a selected layer, it uses the "Features" layer; if the map has none, a new one
		// is created and inserted at index 1, after the first existing layer.
		MapLayer layer = featuresMapLayerCombo.getSelectionModel().getSelectedItem();
		if (layer == null) {
			layer = worldographer.getMapUI().getMapData().getMapLayer("Features");
			if (layer == null) {
				layer = new MapLayer("Features");
				worldographer.getMapUI().getMapData().getMapLayers().add(1, layer);
			}
		}
		Color ringcolor = featuresRing.isSelected() ? featuresRingColorCP.getValue() : null;
		Color overridecolor = featuresOverrideColorCB.isSelected() ? featuresOverrideColorBGCP.getValue() : null;

		// One slot for each decoration row; unchecked rows leave null, which the feature treats as
		// an unused slot.
		FeatureDecoration[] fds = new FeatureDecoration[featureDecorationCheckbox.length];
		for (int index = 0; index < featureDecorationCheckbox.length; index++) {
			if (featureDecorationCheckbox[index].isSelected()) {
				fds[index] = new FeatureDecoration(featureDecorationStringTF[index].getText(),
						featureDecorationCP[index].getValue(),
						featureDecorationLocationSpinner[index].getValue());
			} else {
				fds[index] = null;
			}
		}

		Color backgroundColor = featuresLabelBackground.isSelected() ? featuresLabelBackgroundCP.getValue() : null;
		// createFeature only builds the feature, while the controller's placeFeature commits it.
		// The arguments follow the same order as in placeFeature, minus the location and the
		// trailing label scale.
		Feature hoverFeature = worldographer.getMapUI().getController().createFeature(
				worldographer.getMapUI().getViewLevel(),
				f.getTypeName(),
				featuresPlaceFreelyCB.isSelected(),
				featuresHideTerrainIconCB.isSelected(),
				featuresGMOnlyCB.isSelected(),
				featuresFillTileBottomCB.isSelected(),
				ringcolor,
				featuresRotateSpinner.getValue(),
				overridecolor,
				featuresScaleCB.isSelected() ? featuresScaleSpinner.getValue() : -1,
				featuresScaleHtCB.isSelected() ? featuresScaleHtSpinner.getValue() : -1,
				featureFlipHorizontalCB.isSelected(),
				featureFlipVerticalCB.isSelected(),
				featuresLabelDistance.getValue(),
				featuresLabelPositionSpinner.getValue(),
				featuresTagsTF.getText(),
				featureWorldCB.isSelected(),
				featureContinentCB.isSelected(),
				featureKingdomCB.isSelected(),
				featureProvinceCB.isSelected(),
				layer,
				featureLabelStyleCombo.getSelectionModel().getSelectedItem(),
				featuresLabelTA.getText(),//Init label
				featuresLabelFontCombo.getSelectionModel().getSelectedItem(),
				featuresLabelColorCP.getValue(),
				featuresLabelOutlineSizeSpinner.getValue(),
				featuresLabelOutlineColorCP.getValue(),
				backgroundColor,
				featuresLabelDropShadowCB.isSelected() ? featuresLabelDropShadowCP.getValue() : null,
				featuresLabelDropShadowRadiusSpinner.getValue(),
				featuresLabelDropShadowSpreadSpinner.getValue(),
				featuresLabelRotationSpinner.getValue(),
				false, false, false, false,
				featuresLabelBold.isSelected(), featuresLabelItalic.isSelected(),
				false, 0.0, "", fds
		);
		// The location is set after creation for the map's current view level.
		hoverFeature.setLocation(worldographer.getMapUI().getViewLevel(), modelpt);
		if (hoverFeature.getLabel() != null) {
			hoverFeature.getLabel().setLineSpacing(featuresLabelLineSpacingSpinner.getValue());
		}
		// Puts the label below the feature. With distance 50, scale 25 and a tile height of 300,
		// the y offset is 50/100*300 = 150 plus (25/2*300)/300 = 12.5, so 162.5.
		hoverFeature.getLabel().setLocationAndScale(worldographer.getMapUI().getViewLevel(),
				new Point2D(
						modelpt.getX(),
						(modelpt.getY() + hoverFeature.getLabelDistance() / 100d * 300) + (featuresLabelScale.getValue() / 2d * 300) / worldographer.getMapUI().getMapData().getTileHeight()
				),
				featuresLabelScale.getValue());

		// The map UI draws this object as the placing preview on the next redraw.
		worldographer.getMapUI().setPlacingObject(hoverFeature);
		worldographer.getMapUI().draw();
	}

	/**
	 * Loads only the override color and the four tile options from a feature; a feature without an
	 * override color also clears the picker.
	 */
	public void updateCB(Feature f) {
		if (f.getOverrideColor() != null) {
			featuresOverrideColorCB.setSelected(true);
			featuresOverrideColorBGCP.setValue(f.getOverrideColor());
		} else {
			featuresOverrideColorCB.setSelected(false);
			featuresOverrideColorBGCP.setValue(null);
		}
		featuresPlaceFreelyCB.setSelected(f.isPlaceFreely());
		featuresHideTerrainIconCB.setSelected(f.isHideTerrainIcon());
		featuresGMOnlyCB.setSelected(f.isGmOnly());
		featuresFillTileBottomCB.setSelected(f.isFillHexBottom());
	}

	/**
	 * Uses the panel's scale spinners, or -1 for any scale whose box is unchecked.
	 */
	public void placeFeature(MouseEvent t, Feature f) {
		placeFeature(t, f,
				featuresScaleCB.isSelected() ? featuresScaleSpinner.getValue() : -1,
				featuresScaleHtCB.isSelected() ? featuresScaleHtSpinner.getValue() : -1);
	}

	/**
	 * Places a feature at the mouse point with the panel's settings and the given scales. When
	 * Randomize is on, it first swaps the feature for a randomly chosen type with a similar name.
	 */
	public void placeFeature(MouseEvent t, Feature f, double widthscale, double heightscale) {
		if (useSimilarNamedFeaturesButton.isSelected()) { //determine if place similar feature
			List<FeatureType> matchingfeatures = new ArrayList<>();
			// Similar names share the text before the last space and differ in length by fewer
			// than 3. For "Tree 1" the prefix is "Tree", so "Tree 2" and "Tree 12" both qualify,
			// and so does any other type starting with "Tree" whose length is within 2 of six. A
			// last space at index 2 or lower skips the search.
			if (f.getTypeName().lastIndexOf(' ') > 2) {
				for (FeatureType featureType : Feature.featureTypes.values()) {
					String fname = f.getTypeName().substring(0, f.getTypeName().lastIndexOf(' '));
					if (featureType.getType().startsWith(fname)) {//same name up to the last space
						if (Math.abs(featureType.getType().length() - f.getTypeName().length()) < 3) {
							matchingfeatures.add(featureType);
						}
					}
				}
			}
			// A swap happens only with at least two matches; the random index is in 0 to size-1
			// because the scaled random value is truncated.
			if (matchingfeatures.size() > 1) {
				int i = (int) (Math.random() * matchingfeatures.size());
				f = new Feature(matchingfeatures.get(i).getType());
			}
		}

		if (f != null) {
			double x = t.getX();
			double y = t.getY();

			Point2D modelpt;
			// The same snapping, offset and free-placement rules as in handleMouseMoved turn the
			// mouse point into a model point.
			if (!featuresPlaceFreelyCB.isSelected()) {
				modelpt = worldographer.getMapUI().getSnapFeatureModelPt(x, y, false);
				if (f.getType().getOffsetX() != 0 || f.getType().getOffsetY() != 0) {
					modelpt = new Point2D(modelpt.getX() + f.getType().getOffsetX() * 300,
							modelpt.getY() + f.getType().getOffsetY() * 300);
				}
			} else {
				Point2D pt = worldographer.getMapUI().getModelCoordsFromScreenPt(x, y);
				x = pt.getX();
				y = pt.getY();

				modelpt = new Point2D(x, y);
			}

			MapLayer layer = featuresMapLayerCombo.getSelectionModel().getSelectedItem();
			if (layer == null) {
				layer = worldographer.getMapUI().getMapData().getMapLayer("Features");
				if (layer == null) {
					layer = new MapLayer("Features");
					worldographer.getMapUI().getMapData().getMapLayers().add(1, layer);
				}
			}
			Color ringcolor = featuresRing.isSelected() ? featuresRingColorCP.getValue() : null;
			Color overridecolor = featuresOverrideColorCB.isSelected() ? featuresOverrideColorBGCP.getValue() : null;

			//Create a list of Feature decorations where a null spot in array is non-use position
			FeatureDecoration[] fds = new FeatureDecoration[featureDecorationCheckbox.length];
			for (int index = 0; index < featureDecorationCheckbox.length; index++) {
				if (featureDecorationCheckbox[index].isSelected()) {
					fds[index] = new FeatureDecoration(featureDecorationStringTF[index].getText(),
							featureDecorationCP[index].getValue(),
							featureDecorationLocationSpinner[index].getValue());
				} else {
					fds[index] = null;
				}
			}

			Color backgroundColor = featuresLabelBackground.isSelected() ? featuresLabelBackgroundCP.getValue() : null;
			// Commits through the controller with the same arguments as the hover preview plus the
			// model point and the label scale spinner value.
			Feature featurePlaced = worldographer.getMapUI().getController().placeFeature(
					worldographer.getMapUI().getViewLevel(),
					modelpt,
					f.getTypeName(),
					featuresPlaceFreelyCB.isSelected(),
					featuresHideTerrainIconCB.isSelected(),
					featuresGMOnlyCB.isSelected(),
					featuresFillTileBottomCB.isSelected(),
					ringcolor,
					featuresRotateSpinner.getValue(),
					overridecolor,
					widthscale,
					heightscale,
					featureFlipHorizontalCB.isSelected(),
					featureFlipVerticalCB.isSelected(),
					featuresLabelDistance.getValue(),
					featuresLabelPositionSpinner.getValue(),
					featuresTagsTF.getText(),
					featureWorldCB.isSelected(),
					featureContinentCB.isSelected(),
					featureKingdomCB.isSelected(),
					featureProvinceCB.isSelected(),
					layer,
					featureLabelStyleCombo.getSelectionModel().getSelectedItem(),
					featuresLabelTA.getText(),//Init label
					featuresLabelFontCombo.getSelectionModel().getSelectedItem(),
					featuresLabelColorCP.getValue(),
					featuresLabelOutlineSizeSpinner.getValue(),
					featuresLabelOutlineColorCP.getValue(),
					backgroundColor,
					featuresLabelDropShadowCB.isSelected() ? featuresLabelDropShadowCP.getValue() : null,
					featuresLabelDropShadowRadiusSpinner.getValue(),
					featuresLabelDropShadowSpreadSpinner.getValue(),
					featuresLabelRotationSpinner.getValue(),
					false, false, false, false,
					featuresLabelBold.isSelected(), featuresLabelItalic.isSelected(),
					false, 0.0, "", fds, featuresLabelScale.getValue());
			// Line spacing is set on the placed label after the call, not passed to the
			// controller.
			if (featurePlaced != null && featurePlaced.getLabel() != null) {
				featurePlaced.getLabel().setLineSpacing(featuresLabelLineSpacingSpinner.getValue());
			}
			// When the menu option is on, it switches to the Select toggle and makes the new
			// feature the only selected object.
			if (worldographer.worldographerMenuBar.selectFeatureWhenPlaced.isSelected()) {
				featuresSelectButton.setSelected(true);
				worldographer.getMapUI().getCurrentObjects().clear();
				worldographer.getMapUI().getCurrentObjects().add(featurePlaced);
				System.out.println(worldographer.getMapUI().getCurrentObjects().size());
			}
			worldographer.getMapUI().draw();
		}

	}

	/**
	 * Creates every shared control with its initial value; it must run before setup or any pane
	 * builder, because they dereference these fields. The undoEnabled argument is captured only by
	 * the GM Only handler.
	 */
	public void initFeaturesControls(boolean undoEnabled) {
		featureFilterTF = new TextField("");
		// Icon size ranges from 24 to 200 in steps of 1 and starts at 40.
		iconSizeSpinner = new Spinner<>(24, 200, 40, 1);
		featureFilterComboBox = new ComboBox();
		featureFilterComboBox.setItems(Worldographer.featureCategories);
		// Starts on "All Features", so the first rebuild shows every type that has an icon.
		featureFilterComboBox.getSelectionModel().select("All Features");

		featuresSelectButton = Toolbox.makeToggleButtonWithStyleIcon("Select", "mdi2s-selection-ellipse-arrow-inside", 28,
				"-fx-font-size: 8px", "Select\n" +
						"Click this, then click a Feature on the map to update all the settings on this panel\n" +
						"to match that Feature. Also when selected, move it, rotate it, or change any of the\n" +
						"settings below. Control-click to select multiple LFeatures--this lets you move several\n" +
						"at once & a setting change on this panel will apply to all of them.",
				worldographer.toggleGroup, 56, 56);
		featuresNoteButton = Toolbox.makeButtonWithStyleIcon("F. Note", "mdi2n-note-text", 28, "-fx-font-size: 8px", "Notes of Selected Feature\n" +
				"Select a Feature on the map first, then click this button to pull up a LNote\n" +
				"associated with that Feature. If the Feature doesn't have a Note associated, this\n" +
				"will generate a Note for many common world/kingdom or city/village Features.", 56, 56);

		useSimilarNamedFeaturesButton = Toolbox.makeToggleButtonWithStyleIcon("Randomize", "mdi2a-alphabetical-variant",
				28, "-fx-font-size: 8px", "Randomize\n" +
						"Click this, then any feature with a similar name (all but the last letter or two matching)\n" +
						"may be placed instead of the one you selected.", null, 56, 56);

		featuresDrawBuildingButton = new Button("Draw\nBuilding",
				new ImageView(LoadImage.image("other_imgs/delete_selected.png")));
		featuresDeleteButton = makeButtonWithStyleIcon( "Delete", "mdi2d-delete", 28, "-fx-font-size: 8px",
				"Deletes the currently selected shape(s).", 56, 56 );
		featuresHideTerrainIconCB = new CheckBox("Hide Terrain Icon");
		featuresPlaceFreelyCB = new CheckBox("Place Freely");
		featuresOverrideColorCB = new CheckBox("Override Color:");
		featuresOverrideColorBGCP = new ColorPicker();
		featuresOverrideColorPickerWSelector = new ColorPickerWithSelector( featuresOverrideColorBGCP );
		featuresFillTileBottomCB = new CheckBox("Fill Tile Bottom");
		featuresRing = new CheckBox("Add Ring:");
		featuresRingColorCP = new ColorPicker();
		featuresRingColorPickerWSelector = new ColorPickerWithSelector( featuresRingColorCP );

		featuresScaleCB = new CheckBox("Override\nDefault:");
		// The scale spinners take -1.0 as their first argument, matching the -1 no-override value
		// that updateSelectionControls may load into them.
		featuresScaleSpinner = new FocusSpinner<>(-1.0, 100000.0, 75.0);
		featuresScaleSpinner.setMaxWidth(60);
		featuresScaleHtCB = new CheckBox("Scale Ht.\nSeparate:");
		featuresScaleHtSpinner = new FocusSpinner<>(-1.0, 100000.0, 75.0);
		featuresScaleHtSpinner.setMaxWidth(60);
		featuresRotateSpinner = new FocusSpinner<>(-360.0, 360.0, 0.0);
		featuresRotateSpinner.setMaxWidth(60);
		featureFlipVerticalCB = new CheckBox("");
		FontIcon flipVerticalIcon = new FontIcon();
		flipVerticalIcon.setStyle("-fx-icon-code:mdi2f-flip-vertical;-fx-icon-size:28;");
		featureFlipVerticalCB.setGraphic(flipVerticalIcon);
		featureFlipHorizontalCB = new CheckBox("");
		FontIcon flipHorizontalIcon = new FontIcon();
		flipHorizontalIcon.setStyle("-fx-icon-code:mdi2f-flip-horizontal;-fx-icon-size:28;");
		featureFlipHorizontalCB.setGraphic(flipHorizontalIcon);
		featuresGMOnlyCB = new CheckBox("GM Only");
		// GM Only hands the whole current selection to updateGMOnly, not just the Feature objects
		// in it.
		featuresGMOnlyCB.setOnAction(event -> {
			worldographer.getMapUI().getController().updateGMOnly(undoEnabled, worldographer.getMapUI().getCurrentObjects(), featuresGMOnlyCB.isSelected());
			worldographer.getMapUI().draw();
		});
		featuresTagsTF = new TextField();
		// The layer combo shares the worldographer object's observable layer list, so it shows
		// that list's current layers.
		featuresMapLayerCombo = new ComboBox(worldographer.observableLayers);

		featureWorldCB = new CheckBox("World");
		featureWorldCB.setSelected(true);
		featureContinentCB = new CheckBox("Continent");
		featureContinentCB.setSelected(true);
		featureKingdomCB = new CheckBox("Kingdom");
		featureKingdomCB.setSelected(true);
		featureProvinceCB = new CheckBox("Province");
		featureProvinceCB.setSelected(true);

		featuresLabelTA = new TextArea();
		featuresLabelTA.setMaxHeight(40);
		featuresLabelDistance = new FocusSpinner<>(-10000, 10000, 50, 5);
		// The label position starts at 270 - 90, which is 180.
		featuresLabelPositionSpinner = new FocusSpinner<>(0d, 360d, 270d - 90d, 5d);
		featuresLabelRotationSpinner = new FocusSpinner<>(0d, 360d, 0d, 5d);

		List<String> styles = new ArrayList<>();
		styles.add("No Preset Style");

		ObservableList<String> soptions = FXCollections.observableArrayList(styles);
		// A placeholder holding only "No Preset Style"; createFeatureLabelPane replaces it with
		// the full style list.
		featureLabelStyleCombo = new ComboBox(soptions);

		// Font choices are all family names that JavaFX reports for the system.
		ObservableList<String> options = FXCollections.observableArrayList(Font.getFamilies());
		featuresLabelFontCombo = new ComboBox(options);//feature label font combo box
		featuresLabelColorCP = new ColorPicker(Color.BLACK);//feature label color
		labelColorPickerWSelector = new ColorPickerWithSelector( featuresLabelColorCP );
		featuresLabelOutlineSizeSpinner = new FocusSpinner<>(0.0, 100.0, 2.0);
		featuresLabelLineSpacingSpinner = new FocusSpinner<>(.5, 3.0, 1.0, .05);
		featuresLabelOutlineColorCP = new ColorPicker(Color.BLACK);
		labelOutlineColorPickerWSelector = new ColorPickerWithSelector( featuresLabelOutlineColorCP );
		featuresLabelBackgroundCP = new ColorPicker(Color.BLACK);
		labelBackgroundColorPickerWSelector = new ColorPickerWithSelector( featuresLabelBackgroundCP );
		featuresLabelScale = new FocusSpinner<>(1.0, 400.0, 25.0);

		featuresLabelBold = new CheckBox("Bold");
		featuresLabelItalic = new CheckBox("Italic");
		featuresLabelBackground = new CheckBox("Background");
		featuresLabelDropShadowCB = new CheckBox("Drop Shadow");
		featuresLabelDropShadowCP = new ColorPicker(Color.BLACK);
		labelDropShadowColorPickerWSelector = new ColorPickerWithSelector( featuresLabelDropShadowCP );
		featuresLabelDropShadowRadiusSpinner = new FocusSpinner<>(0.0, 100.0, 0.0);
		featuresLabelDropShadowSpreadSpinner = new FocusSpinner<>(0.0, 1.0, 0.0, .1);
	}

	/**
	 * Deletes every selected Feature through the controller, clearing the hover object and
	 * redrawing after each one; non-Feature objects stay selected.
	 */
	public void deleteFeature() {
		List<Feature> todelete = new ArrayList<>();
		for (MapObject mo : mapUI().getCurrentObjects()) {
			if (mo instanceof Feature) {
				mapUI().getController().deleteFeature((Feature) mo, null);
				todelete.add((Feature) mo);
				mapUI().hoverObject = null;
				mapUI().draw();
			}
		}
		// Selection entries are removed after the loop, because removing them while iterating the
		// same list would break the iteration.
		mapUI().getCurrentObjects().removeAll(todelete);
	}
}
