/*
 * A JavaFX window for browsing and editing a tree of Information entries: a TreeView on the left
 * and, on the right, an HTML editor with Save/Reset buttons plus a button that regenerates all
 * data. Selecting a tree item fires changed(), which loads that item's text into the editor. Save
 * writes the editor's HTML back into the selected item, and Reset reloads the stored text.
 * Renaming an item in its tree cell replaces the old title in the text of every entry reachable
 * from the infos list. The infos list is shared with the caller and is refilled in place on
 * regeneration.
 */
package com.obvibex.ographer.ui;

import com.obvibex.ographer.model.Culture;
import com.obvibex.ographer.model.Information;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.web.HTMLEditor;
import javafx.stage.Stage;

public class WorldBook extends Application implements ChangeListener<TreeItem<Information>> {
    BorderPane borderPane = new BorderPane();
    GridPane dataPane;
    HTMLEditor details;
    List<Information> infos;
    TreeView<Information> tree;
    Information currentInfo = null;
    List<Information> cultures = new ArrayList<>();
    public static String VERSION = "0.3";
    private Stage primaryStage;

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to infos are visible to
     * the caller.
     */
    public WorldBook(List<Information> info) {
        infos = info;
    }

    @Override
    public void start(Stage primaryStage) {
        this.primaryStage = primaryStage;
        primaryStage.setTitle("World Information");

        // The root holds a Culture only so the tree has a single parent; setShowRoot(false) hides
        // it, so the top-level infos appear as the visible roots.
        TreeItem<Information> rootItem = new TreeItem<>(new Culture("1", "2", "3"), null);
        rootItem.setExpanded(true);
        addChildTreeNodes(rootItem, infos);
        tree = new TreeView<>(rootItem);

        tree.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // Registers this object as the selection listener, so changed() runs each time the
        // selected item changes.
        tree.getSelectionModel().selectedItemProperty().addListener(this);
        tree.setShowRoot(false);
        tree.setEditable(true);
        // Each cell is a TextFieldTreeCellImpl, so with setEditable(true) a title can be renamed
        // in place.
        tree.setCellFactory(treeView -> new TextFieldTreeCellImpl());
        tree.setPrefSize(140, 440);
        borderPane.setLeft(tree);

        Button regeneratebutton = new Button("Regenerate All Data");
        regeneratebutton.setOnAction(event -> {
            Dialog<ButtonType> d = new Dialog<>();
            d.setTitle("Confirm Regenerate All Data");
            d.setHeaderText("Are you sure?");
            d.getDialogPane().setContent(new Label("Doing this will rewrite all the non-map data. Continue?"));
            ButtonType yes = new ButtonType("Yes");
            ButtonType no = new ButtonType("Cancel");
            d.getDialogPane().getButtonTypes().addAll(yes, no);
            Optional<ButtonType> result = d.showAndWait();
            if ((result.isPresent() && result.get() == yes)) {
                // Empties the same list object the constructor received, so the caller and
                // changeReferences see the regenerated data rather than a stale list.
                infos.removeAll(infos);
                infos.addAll(Information.generateAllInfo());
                // A new root is built and swapped in, which clears the selection; changed() then
                // receives null and returns early.
                TreeItem<Information> newRootItem = new TreeItem<>(new Culture("1", "2", "3"), null);
                newRootItem.setExpanded(true);
                addChildTreeNodes(newRootItem, infos);
                tree.setRoot(newRootItem);
            }
        });
        HBox topbox = new HBox();
        topbox.setAlignment(Pos.BASELINE_RIGHT);
        topbox.getChildren().add(regeneratebutton);

        dataPane = new GridPane();
        dataPane.add(topbox, 0, 0);
        borderPane.setRight(dataPane);

        details = new HTMLEditor();
        details.setPrefSize(660, 440);
        dataPane.add(details, 0, 1);

        Button saveButton = new Button("Save");
        saveButton.setOnAction(event -> {
                    if (tree.getSelectionModel().getSelectedItem() == null) {
                        return;
                    }
                    // Copies the editor's current HTML into the selected Information; nothing is
                    // stored until Save is pressed.
                    tree.getSelectionModel().getSelectedItem().getValue().setText(details.getHtmlText());
                    System.out.println("save:" + tree.getSelectionModel().getSelectedItem().getValue().getText());
                }
        );
        Button resetButton = new Button("Reset");
        resetButton.setOnAction(event -> {
                    if (tree.getSelectionModel().getSelectedItem() == null) {
                        return;
                    }
                    // Reset discards unsaved editor changes by reloading the text last stored in
                    // the selected item.
                    details.setHtmlText(tree.getSelectionModel().getSelectedItem().getValue().getText());
                }
        );
        HBox buttonbox = new HBox();
        buttonbox.getChildren().add(saveButton);
        buttonbox.getChildren().add(resetButton);
        buttonbox.setAlignment(Pos.BASELINE_RIGHT);
        dataPane.add(buttonbox, 0, 2);

        primaryStage.setScene(new Scene(borderPane, 800, 480));
        primaryStage.show();
    }

    /**
     * Mirrors the Information hierarchy depth-first: each entry becomes a child item, and a
     * non-null children list is walked recursively beneath it.
     */
    private void addChildTreeNodes(TreeItem<Information> parentNode, List<Information> infos) {
        for (Information info : infos) {
            TreeItem<Information> item = new TreeItem<>(info);

            parentNode.getChildren().add(item);
            if (info.children != null) {
                addChildTreeNodes(item, info.children);
            }

        }
    }

    @Override
    public void changed(ObservableValue<? extends TreeItem<Information>> observableValue, TreeItem<Information> oldItem, TreeItem<Information> newItem) {
        // selection is cleared (null) e.g. when the tree root is replaced
        if (newItem == null) {
            return;
        }
        // Loads the newly selected entry's stored text, replacing whatever was in the editor.
        details.setHtmlText(newItem.getValue().getText());
    }

    private final class TextFieldTreeCellImpl extends TreeCell<Information> {

        private TextField textField;

        public TextFieldTreeCellImpl() {

        }

        @Override
        public void startEdit() {
            super.startEdit();

            // The text field is created lazily on the first edit and then reused for later edits
            // of the same cell.
            if (textField == null) {
                createTextField();
            }
            textField.setText(getString());
            setText(null);
            setGraphic(textField);
            textField.selectAll();
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            setText(getItem().getTitle());
            setGraphic(getTreeItem().getGraphic());
        }

        @Override
        public void updateItem(Information item, boolean empty) {
            super.updateItem(item, empty);

            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                // A cell reused while editing keeps the text field as its graphic, refreshed with
                // the new item's text, so an ongoing edit is not replaced by a plain label.
                if (isEditing()) {
                    if (textField != null) {
                        textField.setText(getString());
                    }
                    setText(null);
                    setGraphic(textField);
                } else {
                    setText(getString());
                    setGraphic(getTreeItem().getGraphic());
                }
            }
        }

        private void createTextField() {
            textField = new TextField(getString());
            textField.setOnKeyReleased((KeyEvent t) -> {
                if (t.getCode() == KeyCode.ENTER) {
                    // The old title is captured before setTitle so changeReferences knows which
                    // text to search for.
                    final String oldname = getItem().getTitle();
                    getItem().setTitle(textField.getText());
                    commitEdit(getItem());
                    // Searches from the top-level infos, so references are updated across the
                    // whole tree and not only below the renamed item.
                    changeReferences(oldname, textField.getText(), infos);
                    // Refreshes the editor, since the renamed item's own text may have been
                    // rewritten by changeReferences.
                    details.setHtmlText(getItem().getText());
                } else if (t.getCode() == KeyCode.ESCAPE) {
                    cancelEdit();
                }
            });
        }

        private String getString() {
            // An empty cell has no item, so an empty string is shown instead of calling toString
            // on null.
            return getItem() == null ? "" : getItem().toString();
        }

        // Replaces every occurrence of the old title in the text of the given infos and their descendants.
        void changeReferences(String oldname, String newname, List<Information> infos) {
            int index, subindex;
            for (Information info : infos) {
                // An empty old title would be found at index 0 and then after every inserted copy,
                // so it is not searched for.
                index = oldname.isEmpty() ? -1 : info.getText().indexOf(oldname);
                while (index >= 0) {
                    info.setText(
                            info.getText().substring(0, index) +
                                    newname +
                                    info.getText().substring(index + oldname.length())
                    );
                    // The search resumes after the inserted name, so a new name containing the old
                    // one (old "X", new "XX") is not matched again. Example: "a X b X" with old
                    // "X", new "YY": index 2 gives "a YY b X"; the search from 4 finds X at offset
                    // 3, so index becomes 7, giving "a YY b YY"; the next search finds nothing.
                    subindex = info.getText().substring(index + newname.length()).indexOf(oldname);
                    if (subindex >= 0) {
                        index = index + newname.length() + subindex;
                    } else {
                        index = -1;
                    }
                }
                info.getText().replaceAll(oldname, newname);
                // Descends into the children so that nested entries are rewritten too.
                if (info.children != null) {
                    changeReferences(oldname, newname, info.children);
                }
            }
        }
    }
}
