package com.obvibex.ographer.ui;

import com.obvibex.ographer.model.Feature;
import com.obvibex.ographer.model.LabelStyle;
import com.obvibex.ographer.model.MapLabel;
import com.obvibex.ographer.model.Terrain;
import com.obvibex.ographer.model.UndoAction;
import com.obvibex.ographer.model.UndoRedoHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

public class MapScreen extends Application {
    private Stage primaryStage;
    BorderPane border;
    ScrollPane rightScrollPane = new ScrollPane();
    ToggleGroup toggleGroup = new ToggleGroup();
    MapUI mapUI = null;

    //Keeps track of Undoable/Redoable actions
    UndoRedoHandler undoRedoHandler;
    /**
     * When false, the control listeners still apply their changes but push no undo entries. This
     * lets code refill the controls from a selected label without recording each refill as a user
     * edit.
     */
    boolean undoEnabled = true; //Allows disabling/reenabling undoable actions
    
    ColorPicker featuresLabelColorCP, featuresLabelOutlineColorCP;
    Spinner<Double> featuresLabelScale;
    ComboBox<String> featuresLabelFontCombo;


    TextArea labelTA;
    ToggleButton newLabelButton, labelSelectButton;
    ColorPicker labelColorBGCP, labelOutlineColorBGCP;
    Spinner<Double> labelScaleSpinner, labelRotateSpinner;
    CheckBox labelOutlineCB, labelGMOnlyCB, labelBoldCB, labelItalicCB, labelWorldCB, labelContinentCB, labelKingdomCB, labelProvinceCB;
    Button labelDeleteButton;
    TextField labelTagsTF;
    ComboBox<String> styleCombo, labelFontCombo;    

    
    private TitledPane createLabelsDrawer() {
    	BorderPane labelsborderpane = new BorderPane();
    	GridPane labelTFGrid = new GridPane();
    	labelTFGrid.setAlignment(Pos.TOP_CENTER);
    	labelTFGrid.setHgap(5); labelTFGrid.setVgap(5);
    	labelTFGrid.setPadding(new Insets(5,5,5,5));
    	
    	newLabelButton = new ToggleButton("New Text Label");
    	newLabelButton.setToggleGroup(toggleGroup);
    	// The toggle's user data is a template MapLabel with empty text. Its font, colors and
    	// scale are copied from the features drawer controls once, at build time, so later changes
    	// to those controls do not update this template.
    	newLabelButton.setUserData(new MapLabel("", "", featuresLabelFontCombo.getSelectionModel().getSelectedItem(), featuresLabelColorCP.getValue(), featuresLabelOutlineColorCP.getValue(), 0.0, featuresLabelScale.getValue(), false, false, false, false, false, false, false, ""));

    	labelTFGrid.add(newLabelButton,0,0); 
    	
    	Label textlabel = new Label("Text:");
    	labelTFGrid.add(textlabel,0,1);
    	
    	labelTA = new TextArea("");
    	labelTA.setPrefRowCount(3);
    	labelTA.setPrefColumnCount(12);
    	// Every edit of the text is applied straight to the selected label. Each keystroke pushes
    	// its own MODIFY_TEXT entry, holding the new and old text. Nothing happens when no label
    	// is selected.
    	labelTA.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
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
    	
		// Index 0 is always "Use Custom Style". The saved style names from LabelStyle.LABEL_STYLES
		// follow it, in that map's key order.
		List<String> styles = new ArrayList<String>();
		styles.add("Use Custom Style");
		styles.addAll(LabelStyle.LABEL_STYLES.keySet());
    	ObservableList<String> soptions = FXCollections.observableArrayList(styles);
    	styleCombo = new ComboBox(soptions);
    	
    	labelTFGrid.add(styleCombo,0,4);
    	// The style name is applied to the selected label before the undo entry is pushed. The
    	// undo entry keeps both the new and the old combo value.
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
    	
    	// Rotation ranges from 0 to 360 and starts at 0. The spinner is editable, so typed values
    	// also reach the listener below.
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
    	
    	// All four level boxes start checked, which matches a new label that appears at every map
    	// level.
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
    	// Shared custom colors are added only while the picker holds at most one custom color.
    	// This keeps the same entries from being added again.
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
    	
    	// Size is a percentage of hex height. It ranges from 1 to 400 and starts at 75, so 75.0
    	// means three quarters of a hex's height.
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

    	// Each checkbox's own caption is drawn in the weight or posture it toggles. The family and
    	// size are kept from the default font.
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
    
    /**
     * Builds the right-hand accordion. The features drawer must be created before the labels
     * drawer, because createLabelsDrawer reads featuresLabelFontCombo, featuresLabelColorCP,
     * featuresLabelOutlineColorCP and featuresLabelScale to build the new-label template.
     */
    private void createRightControls()  {        			
    	// Any tool switch drops the current selection, hover and in-progress shape, then redraws,
    	// so no stale highlight or half-drawn shape carries over into the newly chosen tool.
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
     * Terrain and feature defaults are restored before launch, so they are in place before any UI
     * is built.
     */
    public static void main(String[] args) {
		Terrain.restoreDefaults();
		Feature.restoreDefaults();
	    launch(args);
    }

    /**
     * Saves the custom-style controls under the name entered. An existing name is overwritten,
     * because LABEL_STYLES.put replaces that entry. A cancelled dialog changes nothing. An empty
     * name is still stored.
     */
    private void _lambda$createLabelsDrawer$76(List<String> styles, ActionEvent event) {
		TextInputDialog dialog = new TextInputDialog("");
		dialog.setTitle("Save As New/Update Text Style");
		dialog.setHeaderText("Save As New/Update Text Style");
		dialog.setContentText("Enter a style name (using an existing name overwrites that style):");

		Optional<String> result = dialog.showAndWait();
		if (result.isPresent()){
			
			LabelStyle ls = new LabelStyle(result.get(), labelFontCombo.getSelectionModel().getSelectedItem(), labelColorBGCP.getValue(), labelOutlineColorBGCP.getValue(), labelScaleSpinner.getValue(), labelBoldCB.isSelected(), labelItalicCB.isSelected());
			LabelStyle.LABEL_STYLES.put(result.get(),ls);
			// The styles list passed in is cleared and left holding only the saved name. The combo
			// keeps its own item list, which was built from a copy of styles.
			styles.clear(); styles.add(result.get());
			// Selecting the name fires the styleCombo listener. When a label is selected, that
			// listener applies the style and pushes a MODIFY_STYLE undo entry.
			styleCombo.getSelectionModel().select(result.get());
			mapUI.draw();
		}
    }

    /**
     * Italic is recorded as MODIFY_STYLE with the tag "italic", so the entry can be told apart
     * from a style-name change. The old value is the negation of the new checkbox state.
     */
    private void _lambda$createLabelsDrawer$75(ActionEvent event) {
		if (mapUI.selection != null && mapUI.selection instanceof MapLabel) {
			((MapLabel)mapUI.selection).setItalic(labelItalicCB.isSelected());
			if (undoEnabled) undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_STYLE, UndoAction.Thing.LABEL, mapUI.selection, labelItalicCB.isSelected(), !labelItalicCB.isSelected(), "italic", null, null));
			mapUI.draw();
		}
    }

    /**
     * Bold works the same way as italic, using the tag "bold". The old value is taken to be the
     * opposite of the current checkbox state.
     */
    private void _lambda$createLabelsDrawer$74(ActionEvent event) {
		if (mapUI.selection != null && mapUI.selection instanceof MapLabel) {    			
			((MapLabel)mapUI.selection).setBold(labelBoldCB.isSelected());    			
			if (undoEnabled) undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY_STYLE, UndoAction.Thing.LABEL, mapUI.selection, labelBoldCB.isSelected(), !labelBoldCB.isSelected(), "bold", null, null));
			mapUI.draw();
		}
    }

    /**
     * The outline color picker has an effect only while "Has Outline" is checked. Otherwise a
     * color choice is kept in the picker and not applied to the label.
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
     * When "Has Outline" is checked, the picker's color is applied. When it is unchecked, the
     * outline color becomes null. The undo entry keeps the previous color, so undo can restore an
     * outline that was removed.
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
    }
}
