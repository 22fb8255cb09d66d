package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.io.FileSaveLoad;
import com.obvibex.ographer.model.NoteTable;
import com.obvibex.ographer.model.TableData;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.widget.StyledDialog;
import com.obvibex.ographer.undo.UndoActionGroup;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javafx.collections.FXCollections;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.web.HTMLEditor;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import javax.imageio.ImageIO;

public class NoteDialog extends Dialog<Boolean>
{
    Map<String, NoteTable> origNoteTables = new TreeMap<>();

    CheckBox worldCheckBox = new CheckBox("World  ");
    CheckBox continentCheckBox = new CheckBox("Continent  ");
    CheckBox kingdomCheckBox = new CheckBox("Kingdom  ");
    CheckBox provinceCheckBox = new CheckBox("Province  ");

    public NoteDialog(Note note, Worldographer worldographer)
    {
        // Create the custom dialog.
        setTitle("Note: " + note.getTitle());
        setHeaderText("Note");
        setResizable(true);

        if (note.getTableData() != null)
        {
            origNoteTables = new TreeMap<>();
            for (String tablekey : note.getTableData().keySet())
            {
                NoteTable oldnt = note.getTableData().get(tablekey);
                TableData newheadings = new TableData(oldnt.getHeadings().getA(), oldnt.getHeadings().getB(), oldnt.getHeadings().getC(),
                            oldnt.getHeadings().getD(), oldnt.getHeadings().getE(), oldnt.getHeadings().getF(),
                            oldnt.getHeadings().getG(), oldnt.getHeadings().getH());
                List<TableData> data = new ArrayList<>();
                for (TableData olddata : oldnt.getData())
                {
                    data.add(new TableData(olddata.getA(), olddata.getB(), olddata.getC(),
                            olddata.getD(), olddata.getE(), olddata.getF(),
                            olddata.getG(), olddata.getH()));
                }
                origNoteTables.put(tablekey, new NoteTable(newheadings, FXCollections.observableArrayList(data)));
            }
        }

        // Set the button types.
        ButtonType saveButtonType = new ButtonType("Save", ButtonBar.ButtonData.APPLY);
        ButtonType deleteButtonType = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);
        ButtonType cancelButtonType = new ButtonType("Close", ButtonBar.ButtonData.CANCEL_CLOSE);
        if (note.getParent() != null && note.getParent() instanceof Feature)
            getDialogPane().getButtonTypes().addAll(new ButtonType[]{saveButtonType, cancelButtonType});
        else
            getDialogPane().getButtonTypes().addAll(new ButtonType[]{saveButtonType, cancelButtonType, deleteButtonType});

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(5, 5, 5, 5));

        TextField title = new TextField(note.getTitle());
        title.setPromptText("Title");

        HTMLEditor details = new HTMLEditor();
        details.setMaxHeight(400);
        details.setHtmlText(note.getDetails());

        ColorPicker colorpicker = new ColorPicker(note.getColor());
        colorpicker.setMinHeight(25);

        grid.add(new Label("Title:"), 0, 0);
        grid.add(title, 1, 0);
        grid.add(new Label("Color:"), 0, 1);
        grid.add(colorpicker, 1, 1);

        grid.add(new Label("File:"), 0, 2);
        HBox filebox = new HBox();
        filebox.setSpacing(5);
        TextField filenameLabel = new TextField(note.getFilename());
        filenameLabel.setEditable(false);
        filenameLabel.setMinWidth(300);
        filenameLabel.setMaxWidth(300);

        filebox.getChildren().add(filenameLabel);
        Button changebutton = new Button("Change File");
        changebutton.setOnAction(event ->
        {
            FileChooser fc = new FileChooser();
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Worldographer XML (*.wxx)", "*.wxx", 
            		"GIF Picture (*.gif)", "*.gif", 
                    "JPeG Picture (*.jpg)", "*.jpg",
                    "PNG Picture (*.png)", "*.png"));

            File d = FileSaveLoad.getLastUsedDir();
            if (d != null)
            {
                fc.setInitialDirectory(d);
            }
            File f = fc.showOpenDialog(null);
            if (f != null)
            {
                filenameLabel.setText(f.getAbsoluteFile().getAbsoluteFile().getPath());
            }
        });
        filebox.getChildren().add(changebutton);

        Button openbutton = new Button("Open File");
        openbutton.setOnAction(event ->
        {
            if (filenameLabel.getText().endsWith(".wxx"))
            {
                FileSaveLoad fl = new FileSaveLoad(worldographer);
                fl.loadFile(new File(filenameLabel.getText()), false,
                        Integer.MAX_VALUE, Integer.MAX_VALUE,  0, false);
            }
            else
            {
                Alert imgdialog = new Alert(Alert.AlertType.INFORMATION);
                imgdialog.setTitle("Image");
                imgdialog.setResizable(true);
                imgdialog.setHeaderText(filenameLabel.getText());
                String filename = filenameLabel.getText();
                try
                {
                    BufferedImage bufferedImage = ImageIO.read(new File(filename));
                    Image img = SwingFXUtils.toFXImage(bufferedImage, null);

                    ImageView iv = new ImageView(img);

                    ScrollPane sp = new ScrollPane();
                    sp.setContent(iv);
                    sp.setPrefSize(600, 400);
                    imgdialog.getDialogPane().setContent(sp);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                imgdialog.show();
            }
        });
        filebox.getChildren().add(openbutton);
        grid.add(filebox, 1, 2);
        if (Worldographer.getMapUI().getViewLevel() == ViewLevel.WORLD
                || Worldographer.getMapUI().getViewLevel() == ViewLevel.CONTINENT
                || Worldographer.getMapUI().getViewLevel() == ViewLevel.KINGDOM
                || Worldographer.getMapUI().getViewLevel() == ViewLevel.PROVINCE)
        {
            grid.add(new Label("View Levels:"), 0, 4);
            worldCheckBox.setSelected(note.isWorld());
            continentCheckBox.setSelected(note.isContinent());
            kingdomCheckBox.setSelected(note.isKingdom());
            provinceCheckBox.setSelected(note.isProvince());
            HBox box = new HBox(worldCheckBox, continentCheckBox, kingdomCheckBox, provinceCheckBox);
            grid.add(box, 1, 4);
        }

        TabPane tabPane = new TabPane();
        grid.add(tabPane, 0, 5, 2, 1);

        addTabPanes(note, details, tabPane);

        if (note.getParent() != null && note.getParent() instanceof Feature)
        {
            Feature f = note.getParent();
            Button regenDetails = new Button("Regenerate Details");
            regenDetails.setOnAction(event ->
            {
                Dialog<ButtonType> d = new Dialog<>();
                d.setTitle("Confirm Replacing Details");
                d.setHeaderText("Confirm Replacing Details.");
                d.getDialogPane().setContent(new Label("Regenerating Details will delete the existing text.  Do you wish to continue?"));
                ButtonType yes = new ButtonType("OK");
                ButtonType cancel = new ButtonType("Cancel");
                d.getDialogPane().getButtonTypes().addAll(yes, cancel);

                Optional<ButtonType> result = d.showAndWait();

                if (result.isPresent() && result.get() == yes)
                {
                    int selected = tabPane.getSelectionModel().getSelectedIndex();

                    if (note.getDetails() != null && !note.getDetails().trim().equals(""))
                    {
                        note.setDetails("");
                        note.generateNoteInfo(note.getOriginalViewLevel(), f.getTypeName());
                        details.setHtmlText(note.getDetails());
                    }
                    else
                    {
                        note.generateNoteInfo(note.getOriginalViewLevel(), f.getTypeName());
                        details.setHtmlText(note.getDetails());
                    }
                    tabPane.getTabs().removeAll(tabPane.getTabs());
                    addTabPanes(note, details, tabPane);
                    tabPane.getSelectionModel().select(selected);
                }
            });
            grid.add(regenDetails, 0, 6, 2, 1);

        }

        getDialogPane().setContent(grid);

        // Save, delete or close the note depending on the button pressed.
        setResultConverter(dialogButton -> {
            if (dialogButton == saveButtonType)
            {
                Worldographer.getMapUI().getController().getUndoRedoHandler().setChanged(true);

                note.setTitle(title.getText());
                if (note.getTableData() != null)
                {
                    TreeMap<String, NoteTable> newNoteTables = new TreeMap<>();
                    for (String tablekey : note.getTableData().keySet())
                    {
                        NoteTable oldnt = note.getTableData().get(tablekey);
                        TableData newheadings = new TableData(swapOutSmartQuotes(oldnt.getHeadings().getA()), swapOutSmartQuotes(oldnt.getHeadings().getB()), swapOutSmartQuotes(oldnt.getHeadings().getC()),
                                swapOutSmartQuotes(oldnt.getHeadings().getD()), swapOutSmartQuotes(oldnt.getHeadings().getE()), swapOutSmartQuotes(oldnt.getHeadings().getF()),
                                swapOutSmartQuotes(oldnt.getHeadings().getG()), swapOutSmartQuotes(oldnt.getHeadings().getH()));
                        List<TableData> data = new ArrayList<>();
                        for (TableData olddata : oldnt.getData())
                        {
                            data.add(new TableData(swapOutSmartQuotes(olddata.getA()), swapOutSmartQuotes(olddata.getB()), swapOutSmartQuotes(olddata.getC()),
                                    swapOutSmartQuotes(olddata.getD()), swapOutSmartQuotes(olddata.getE()), swapOutSmartQuotes(olddata.getF()),
                                    swapOutSmartQuotes(olddata.getG()), swapOutSmartQuotes(olddata.getH())));
                        }
                        newNoteTables.put(tablekey, new NoteTable(newheadings, FXCollections.observableArrayList(data)));
                    }
                    note.setTableData(newNoteTables);
                }
                note.setDetails(swapOutSmartQuotes(details.getHtmlText()));
                note.setWorld(worldCheckBox.isSelected());
                note.setContinent(continentCheckBox.isSelected());
                note.setKingdom(kingdomCheckBox.isSelected());
                note.setProvince(provinceCheckBox.isSelected());
                note.setColor(colorpicker.getValue());
                note.setFilename(filenameLabel.getText());

                UndoActionGroup uag = new UndoActionGroup();
                Worldographer.getMapUI().getMapData().addNewNote(Worldographer.getMapUI().getViewLevel(), uag, note);
                Worldographer.getMapUI().getController().getUndoRedoHandler().push(uag);

                close();
            }
            else if (dialogButton == deleteButtonType)
            {
                Dialog<ButtonType> d = new StyledDialog<ButtonType>(true, worldographer.getPrimaryStage(), "Confirm Delete");
                d.setHeaderText("Confirm Delete.");
                d.getDialogPane().setContent(new Label("Are you sure you wish to delete this note?"));

                ButtonType yes = new ButtonType("OK");
                ButtonType cancel = new ButtonType("Cancel");
                d.getDialogPane().getButtonTypes().addAll(yes, cancel);

                Optional<ButtonType> result = d.showAndWait();

                if (result.isPresent() && result.get() == yes)
                {
                    UndoActionGroup uag = new UndoActionGroup();
                    Worldographer.getMapUI().getController().deleteNote(note, uag);
                    Worldographer.getMapUI().getController().getUndoRedoHandler().push(uag);
                    close();
                }

            }
            else if (dialogButton == cancelButtonType)
            {
                if (note.getTableData() != null)
                    note.setTableData(new TreeMap<>(origNoteTables));
                close();
            }
            return null;
        });
    }

    // Replaces typographic quotes with plain ones and strips \u0002 characters.
    private static String swapOutSmartQuotes(
            String detailsText)
    {
        detailsText = detailsText.replaceAll("’", "'");
        detailsText = detailsText.replaceAll("‘", "'");
        detailsText = detailsText.replaceAll("“", "\"");
        detailsText = detailsText.replaceAll("”", "\"");
        if (detailsText.contains("\u0002"))
            System.out.println("found it");
        detailsText = detailsText.replaceAll("\u0002", "");
        return detailsText;
    }

    private void addTabPanes(Note note, HTMLEditor details, TabPane tabPane)
    {
        tabPane.getTabs().add(new Tab("Details", details));
        for (String key : note.getTableData().keySet())
        {
            TableView<TableData> tableview = new TableView<TableData>();
            tableview.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

            final KeyCodeCombination keyCodeCopy = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_ANY);
            tableview.setOnKeyPressed(event -> {
                if (keyCodeCopy.match(event))
                {
                    copySelectionToClipboard(tableview);
                }
            });
            tableview.setOnMouseClicked(event -> {
                if (event.isPopupTrigger())
                {
                    ContextMenu cm = new ContextMenu();
                    MenuItem copy = new MenuItem("Copy");
                    copy.setOnAction(evt -> copySelectionToClipboard(tableview));
                    cm.getItems().add(copy);
                    cm.show(tableview, event.getScreenX(), event.getScreenY());
                }
            });
            BorderPane bp = new BorderPane();
            bp.setCenter(tableview);

            tableview.setEditable(true);
            TableData columns = note.getTableData().get(key).getHeadings();
            TableColumn<TableData, String> aCol = createTableColumn(columns, "a");
            TableColumn<TableData, String> bCol = createTableColumn(columns, "b");
            TableColumn<TableData, String> cCol = createTableColumn(columns, "c");
            TableColumn<TableData, String> dCol = createTableColumn(columns, "d");
            TableColumn<TableData, String> eCol = createTableColumn(columns, "e");
            TableColumn<TableData, String> fCol = createTableColumn(columns, "f");
            TableColumn<TableData, String> gCol = createTableColumn(columns, "g");
            TableColumn<TableData, String> hCol = createTableColumn(columns, "h");

            tableview.getColumns().addAll(aCol, bCol, cCol, dCol, eCol, fCol, gCol, hCol);

            tableview.setItems(note.getTableData().get(key).getData());
            GridPane gp = new GridPane();
            tabPane.getTabs().add(new Tab(key, bp));

            if (note.getParent() != null && note.getParent() instanceof Feature)
            {
                Feature f = note.getParent();
                Button regentabbutton = new Button("Regenerate Tab");
                regentabbutton.setOnAction(event ->
                {
                    Dialog<ButtonType> d = new Dialog<>();
                    d.setTitle("Confirm Replacing Details");
                    d.setHeaderText("Confirm Replacing Details.");
                    d.getDialogPane().setContent(new Label("Regenerating Details will delete the existing text.  Do you wish to continue?"));
                    ButtonType yes = new ButtonType("OK");
                    ButtonType cancel = new ButtonType("Cancel");
                    d.getDialogPane().getButtonTypes().addAll(yes, cancel);

                    Optional<ButtonType> result = d.showAndWait();

                    if (result.isPresent() && result.get() == yes)
                    {
                        int selected = tabPane.getSelectionModel().getSelectedIndex();

                        String keptDetails = note.getDetails();
                        note.generateNoteInfo(note.getOriginalViewLevel(), f.getTypeName(), key);
                        note.setDetails(keptDetails);
                        tabPane.getTabs().removeAll(tabPane.getTabs());
                        addTabPanes(note, details, tabPane);
                        tabPane.getSelectionModel().select(selected);
                    }
                });
                gp.add(regentabbutton, 1, 0);
            }
            Button addrowbutton = new Button("Add Row");
            addrowbutton.setOnAction(event ->
            {
                note.getTableData().get(key).getData().add(new TableData("new row", "", "", "", "", "", "", ""));
            });
            gp.setAlignment(Pos.CENTER);
            gp.add(addrowbutton, 2, 0);
            bp.setBottom(gp);
        }
    }

    private TableColumn<TableData, String> createTableColumn(TableData columns, String col)
    {
        TableColumn<TableData, String> aCol;

        switch (col)
        {
            case "a": aCol = new TableColumn<TableData, String>(columns.getA());
                break;
            case "b": aCol = new TableColumn<TableData, String>(columns.getB());
                break;
            case "c": aCol = new TableColumn<TableData, String>(columns.getC());
                break;
            case "d": aCol = new TableColumn<TableData, String>(columns.getD());
                break;
            case "e":
                aCol = new TableColumn<TableData, String>(columns.getE());
                break;
            case "f":
                aCol = new TableColumn<TableData, String>(columns.getF());
                break;
            case "g":
                aCol = new TableColumn<TableData, String>(columns.getG());
                break;
            default:
            {
                aCol = new TableColumn<TableData, String>(columns.getH());
            }
        }

        aCol.setCellValueFactory(new PropertyValueFactory<TableData, String>(col));

        // Use editable text cells for the values in this column
        Callback<TableColumn<TableData, String>, TableCell<TableData, String>> cellFactory =
                (TableColumn<TableData, String> p) -> new EditingCell();
        aCol.setCellFactory(cellFactory);
        aCol.setOnEditCommit(event ->
        {
            switch (col)
            {
                case "a":
                    (event.getTableView().getItems().get(event.getTablePosition().getRow()))
                            .setA(event.getNewValue());
                    break;
                case "b":
                    (event.getTableView().getItems().get(event.getTablePosition().getRow()))
                            .setB(event.getNewValue());
                    break;
                case "c":
                    (event.getTableView().getItems().get(event.getTablePosition().getRow()))
                            .setC(event.getNewValue());
                    break;
                case "d":
                    (event.getTableView().getItems().get(event.getTablePosition().getRow()))
                            .setD(event.getNewValue());
                    break;
                case "e":
                    (event.getTableView().getItems().get(event.getTablePosition().getRow()))
                            .setE(event.getNewValue());
                    break;
                case "f":
                    (event.getTableView().getItems().get(event.getTablePosition().getRow()))
                            .setF(event.getNewValue());
                    break;
                case "g":
                    (event.getTableView().getItems().get(event.getTablePosition().getRow()))
                            .setG(event.getNewValue());
                    break;
                default:
                    (event.getTableView().getItems().get(event.getTablePosition().getRow()))
                            .setH(event.getNewValue());
                    break;
            }
        });
        return aCol;
    }

    public void copySelectionToClipboard(TableView<?> table)
    {
        // temporary storage and later sort based on the Index
        Set<Integer> rows = new TreeSet<>();
        for (TablePosition tablePosition : table.getSelectionModel().getSelectedCells())
        {
            rows.add(tablePosition.getRow());
        }

        final StringBuilder strb = new StringBuilder();
        boolean firstRow = true;
        for (Integer row : rows)
        {
            if (!firstRow)
            {
                strb.append('\n');
            }
            firstRow = false;
            boolean firstCol = true;
            for (TableColumn<?, ?> column : table.getColumns())
            {
                if (!firstCol)
                {
                    strb.append('\t');
                }
                firstCol = false;
                final Object cellData = column.getCellData(row);
                strb.append(cellData == null ? "" : cellData.toString());
            }
        }

        // Store on the clipboard
        final ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(strb.toString());
        Clipboard.getSystemClipboard().setContent(clipboardContent);
    }

    static class EditingCell extends TableCell<TableData, String>
    {
        private TextField textField;

        public EditingCell()
        {
        }

        @Override
        public void startEdit()
        {
            // Don't enter edit mode if we're empty
            if (isEmpty())
            {
                return;
            }
            super.startEdit();
            createTextField();
            setText(null);
            setGraphic(textField);
            textField.selectAll();
        }

        @Override
        public void cancelEdit()
        {
            super.cancelEdit();

            setText(getItem());
            setGraphic(null);
        }

        @Override
        public void updateItem(String item, boolean empty)
        {
            super.updateItem(item, empty);

            if (empty)
            {
                setText(null);
                setGraphic(null);
            }
            else
            {
                if (isEditing())
                {
                    if (textField != null)
                    {
                        textField.setText(getString());
                    }
                    setText(null);
                    setGraphic(textField);
                }
                else
                {
                    setText(getString());
                    setGraphic(null);
                }
            }
        }

        private void createTextField()
        {
            textField = new TextField(getString());
            textField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
            textField.focusedProperty().addListener(
                    (arg0, arg1, arg2) -> {
                        if (!arg2)
                        {
                            commitEdit(textField.getText());
                        }
                    });
        }

        private String getString()
        {
            return getItem() == null ? "" : getItem();
        }
    }
}
