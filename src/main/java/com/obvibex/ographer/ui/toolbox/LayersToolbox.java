/*
 * Builds a floating Layers window whose table lists the map's layers and lets the user toggle
 * visibility, rename, set opacity, reorder by drag and drop, and add or remove layers. The table's
 * items are the shared observableLayers list, so row edits change that list directly, while
 * reordering also moves the layer in the map data's own layer list. Each edit redraws the map
 * through mapUI(). setup must run before the window is shown, and it builds the table through
 * createLayersTable.
 */
package com.obvibex.ographer.ui.toolbox;

import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.dialog.StandardDialog;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

public class LayersToolbox extends Toolbox{
	public final TableView<MapLayer> layersTableView = new TableView<>();
	/**
	 * A single shared instance, so the remove-then-add in the visibility cell factory finds it by
	 * identity and each layer keeps at most one copy.
	 */
	private final InvalidationListener visibleRedrawListener = l -> mapUI().draw();
	public LayersToolbox(Worldographer worldographer){
		super(worldographer);
	}

	@Override
	public void setup(ToggleButton toggleButton) {
		// Builds the window content before the stage is shown.
		this.createToolbox("Layers", "other_imgs/layers_24.png", createLayersTable(), 300, 300, false);

		stage.show();

		stage.setOnCloseRequest(event -> {
			toggleButton.setSelected(false); //Closing the window (the X) turns the toolbox button off
		});
	}

	public Node createLayersTable (){
		// Clears existing columns so a second call does not add a duplicate set of three columns.
		layersTableView.getColumns().removeAll(layersTableView.getColumns());
		BorderPane borderpane = new BorderPane();
		borderpane.setPadding(new Insets(5,5,5,5));

		TableColumn<MapLayer, Boolean> visColumn = new TableColumn("Visible?");
		visColumn.setCellValueFactory(new PropertyValueFactory<MapLayer, Boolean>("visible"));
		// One shared visibility listener that redraws is kept on each layer; it is removed
		// before being added so repeated callbacks do not stack it.
		visColumn.setCellFactory(CheckBoxTableCell.forTableColumn( index -> {
			MapLayer input = layersTableView.getItems().get(index);
			input.visibleProperty().removeListener(visibleRedrawListener);
			input.visibleProperty().addListener(visibleRedrawListener);
			return input.visibleProperty();
		}));

		visColumn.setOnEditCommit(event -> {
			event.getRowValue().setVisible(event.getNewValue());
			mapUI().draw();
		});
		visColumn.setPrefWidth(70);

		TableColumn<MapLayer,String> nameColumn = new TableColumn("Name");
		nameColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		nameColumn.setOnEditCommit(
				new EventHandler<TableColumn.CellEditEvent<MapLayer, String>>() {
					@Override
					public void handle(TableColumn.CellEditEvent<MapLayer, String> t) {
						// The row's layer and new text go to the controller's renameLayer; this
						// handler does not set the name property itself.
						Worldographer.getMapUI().getController().renameLayer((t.getTableView().getItems().get(t.getTablePosition().getRow())), t.getNewValue());
					}
				}
		);
		nameColumn.setCellValueFactory(new PropertyValueFactory<MapLayer, String>("name"));
		nameColumn.setPrefWidth(210);

		TableColumn<MapLayer, MapLayer> opacityColumn = new TableColumn<MapLayer, MapLayer>("Opactiy");
		opacityColumn.setPrefWidth(90);
		// The cell value is the layer object itself, so the custom cell below gets the whole
		// MapLayer rather than a single number.
		opacityColumn.setCellValueFactory(cellData -> Bindings.createObjectBinding(() -> cellData.getValue()));
		//Each cell shows a spinner (0-100%) kept in sync with the layer's opacity
		opacityColumn.setCellFactory(new Callback<TableColumn<MapLayer, MapLayer>, TableCell<MapLayer, MapLayer>>() {
			@Override
			public TableCell<MapLayer, MapLayer> call(TableColumn<MapLayer, MapLayer> param) {
				TableCell<MapLayer,MapLayer> cell = new TableCell<MapLayer, MapLayer>(){
					private final Spinner<Integer> opacitySpinner;
					// Range 0 to 100, starting at 100, stepping by 5.
					private final SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory =
							new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 100, 100, 5);

					private final ChangeListener<Number> valueChangeListener;

					{
						opacitySpinner = new Spinner(valueFactory);
						opacitySpinner.setEditable(true);
						opacitySpinner.setVisible(false);
						setGraphic(opacitySpinner);

						// Layer opacity is a fraction and the spinner is a percent: 0.456 becomes
						// (int) 45.6 = 45, truncated.
						valueChangeListener = (observable, oldValue, newValue) -> {
							valueFactory.setValue((int) (newValue.doubleValue() * 100.0));
						};

						// Spinner to layer direction: 45 becomes 0.45. Setting the opacity fires
						// valueChangeListener, which writes back the same integer, so the update
						// does not keep looping.
						opacitySpinner.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
							if (getItem() != null) {
								getItem().setOpacity(((Integer) newValue) / 100.0);
								mapUI().draw();
							}
						});
					}

					@Override
					public void updateItem(MapLayer layer, boolean empty) {
						valueFactory.maxProperty().unbind();

						if (getItem() != null) {
							// Must run before super.updateItem, because after that call getItem()
							// returns the new layer and the old listener could no longer be
							// detached.
							getItem().opacityProperty().removeListener(valueChangeListener);
						}

						super.updateItem(layer, empty);

						// Empty and recycled rows hide the spinner instead of showing a stale
						// value.
						if (empty || layer == null) {
							opacitySpinner.setVisible(false);
						} else {
							valueFactory.setValue((int) (layer.getOpacity() * 100.0));
							layer.opacityProperty().addListener(valueChangeListener);
							opacitySpinner.setVisible(true);
						}
					}
				};
				return cell;
			}
		});

		layersTableView.setSortPolicy(null); //Disable sort/order change

		layersTableView.getColumns().add(visColumn);
		layersTableView.getColumns().add(nameColumn);
		layersTableView.getColumns().add(opacityColumn);

		// The table and worldographer.observableLayers are the same list from here on.
		layersTableView.setItems(worldographer.observableLayers);
		layersTableView.setEditable(true);

		layersTableView.setRowFactory(tv -> {
			TableRow<MapLayer> row = new TableRow<>();

			row.setOnDragDetected(event -> {
				if (! row.isEmpty() ) {
					// The source row index is the drag payload, and a snapshot of the row is the
					// drag image.
					Integer index = row.getIndex();
					Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
					db.setDragView(row.snapshot(null, null));
					ClipboardContent cc = new ClipboardContent();
					cc.put(Worldographer.SERIALIZED_MIME_TYPE, index);
					db.setContent(cc);
					event.consume();
				}
			});

			row.setOnDragOver(event -> {
				Dragboard db = event.getDragboard();
				// A drop is accepted only on a row other than the one being dragged.
				if (db.hasContent(Worldographer.SERIALIZED_MIME_TYPE) && row.getIndex() != ((Integer)db.getContent(Worldographer.SERIALIZED_MIME_TYPE)).intValue()) {
					event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
					event.consume();
				}
			});

			row.setOnDragDropped(event -> {
				Dragboard db = event.getDragboard();
				if (db.hasContent(Worldographer.SERIALIZED_MIME_TYPE)) {
					//Saves selections so they don't change when the ArrayList is edited
					MapLayer featuresselectedlayer = worldographer.featuresToolbox.featuresMapLayerCombo.getValue();
					MapLayer labelsselectedlayer = worldographer.labelsToolbox.labelsMapLayerCombo.getValue();
					MapLayer shapesselectedlayer = worldographer.shapesToolbox.shapesMapLayerCombo.getValue();

					int draggedIndex = (Integer) db.getContent(Worldographer.SERIALIZED_MIME_TYPE);
					// The index is read before removal. All later indices are positions in the
					// shortened list.
					MapLayer draggedLayer = layersTableView.getItems().remove(draggedIndex);

					int dropIndex;

					if (row.isEmpty()) {
						// Dropping on an empty row appends the layer: with 4 layers, dragging one
						// leaves 3, so it lands at index 3, the end.
						dropIndex = layersTableView.getItems().size();
					} else {
						// Dragging index 1 onto row 3 removes item 1, and inserting at 3 leaves
						// the layer at 3. Dragging 3 onto 1 moves it up to 1.
						dropIndex = row.getIndex();
					}

					//The drag and drop in the table doesn't move anything by itself. We need to move the layer in the MapLayers list too.
					MapLayer dragged = mapUI().getMapData().getMapLayers().remove(draggedIndex);
					mapUI().getMapData().getMapLayers().add(dropIndex, dragged);

					layersTableView.getItems().add(dropIndex, draggedLayer);
					layersTableView.getSelectionModel().select(draggedLayer);

					mapUI().draw();

					event.setDropCompleted(true);
					layersTableView.refresh();

					// Restores the three layer combo selections saved before the list was edited.
					worldographer.featuresToolbox.featuresMapLayerCombo.getSelectionModel().select(featuresselectedlayer);
					worldographer.labelsToolbox.labelsMapLayerCombo.getSelectionModel().select(labelsselectedlayer);
					worldographer.shapesToolbox.shapesMapLayerCombo.getSelectionModel().select(shapesselectedlayer);

					event.consume();
				}
			});

			return row;

		});

		borderpane.setCenter(layersTableView);

		Button addbutton = new Button("Add Above Selected");
		addbutton.setPrefWidth(150);

		addbutton.setOnAction(
			event -> {
				int index = layersTableView.getSelectionModel().getSelectedIndex();
				// With no selection the index is -1, so the new layer goes to the top row, 0.
				if(index < 0 || index >= layersTableView.getItems().size()){
					index=0;
				}

				String name = StandardDialog.showTextInputDialog("Layer Name", "Enter Layer Name", "Name:", "");
				// Only a non-null name creates a layer. An empty string is still accepted.
				if (name != null ){
					MapLayer ml = mapUI().getController().addLayer(index, name);
					// Inserting at the selected index puts the new layer above the selected one,
					// which shifts down one row.
					layersTableView.getItems().add(index, ml);
				}
			}
		);

		Button removebutton = new Button("Remove Selected");
		removebutton.setPrefWidth(150);
		removebutton.setOnAction(
			event -> {
				MapLayer ml = layersTableView.getSelectionModel().getSelectedItem();
				if (ml == null){
					StandardDialog.showDialog(worldographer.getPrimaryStage(),"No Layer Selected", "No Layer Selected","You must select a layer to remove in the table.",null,"OK");
					return;
				}
				boolean remove = StandardDialog.showYesNoDialog(worldographer.getPrimaryStage(),"Remove Selected Layer", "Remove Selected Layer","Removing the selected layer will remove all objects\non that layer and the layer.  Are you sure?","Yes, Remove Them", "No");

				if (remove == true){
					// The controller is called while the layer is still in the list, so the
					// selected index still points at it.
					mapUI().getController().removeLayer(ml, layersTableView.getSelectionModel().getSelectedIndex());
					layersTableView.getItems().remove(ml);
					worldographer.observableLayers.remove(ml);
					mapUI().draw();
				}
			}
		);

		HBox hbox = new HBox();
		hbox.getChildren().add(addbutton);
		hbox.getChildren().add(removebutton);

		borderpane.setTop(hbox);
		borderpane.setBottom(new Label("To rename a layer double-click a layer name then edit the text.\nRenaming default layers is not recommended."));

		return borderpane;
	}

	public void addToLayersTableView(int index, MapLayer ml){
		// The index must lie between 0 and the list size. The item goes into the shared
		// observableLayers list.
		layersTableView.getItems().add(index, ml);
	}

}
