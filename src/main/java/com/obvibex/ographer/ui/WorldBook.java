/*
 * Shows the world's non-map notes in a popup window, with a tree of Information nodes on the left
 * and an HTML editor plus a culture or language picker on the right. The shared list infos is the
 * single model: every edit from the context menu changes that list or a node's children, then
 * rebuildTree replaces the whole TreeView root from it. The selection listener changed writes the
 * editor and picker back into the previously selected node before loading the new one, so text is
 * kept when switching notes. The start method must run first, because it creates the tree, editor
 * and grid that the listener and menu actions use.
 */
package com.obvibex.ographer.ui;

import com.obvibex.ographer.generator.world.WorldAndNameData;
import com.obvibex.ographer.information.Culture;
import com.obvibex.ographer.information.Information;
import com.obvibex.ographer.information.Nation;
import com.obvibex.ographer.information.Religion;
import com.obvibex.ographer.ui.dialog.StandardDialog;
import com.obvibex.ographer.ui.widget.PopupStage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.web.HTMLEditor;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Pair;

/**
 * Registers itself as the tree's selection listener, so each selection change runs changed with
 * the old and new TreeItem.
 */
public class WorldBook extends PopupStage implements ChangeListener<TreeItem<Information>> {
    /**
     * Holds the tree on the left and dataPane on the right, and is itself wrapped in the scroll
     * pane passed to the popup.
     */
    final BorderPane borderPane = new BorderPane();
    GridPane dataPane;
    HTMLEditor details;
    final Label culturesLabel = new Label("");
    /**
     * Both combos are replaced with new instances on each selection in changed, and save reads
     * whichever instance is current.
     */
    ComboBox<Information> culturesCombo = new ComboBox<>();
    ComboBox<String> langsCombo = new ComboBox<>();
    /**
     * The same list object passed to the constructor, edited in place, so the caller sees every
     * add, move, removal and regeneration.
     */
    final List<Information> infos;
    TreeView<Information> tree;
    Information currentInfo = null;
    public static String VERSION = "0.3";
    private Worldographer worldographer;

    public WorldBook(Worldographer worldographer, List<Information> info) {
        this.worldographer = worldographer;
        this.infos = info;
    }

    public void start(final Stage popStage) {
        popStage.setTitle("World Information");

        //build the UI
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setContent(borderPane);
        scrollPane.setMinViewportWidth(800);
        scrollPane.setPrefViewportWidth(840);
        scrollPane.setMinViewportHeight(560);

        // Shows the scroll pane in the popup stage relative to the main window, via the PopupStage
        // base class.
        setLocationAndPopup(scrollPane, worldographer, popStage);

        //Content for tree
        TreeItem<Information> rootItem = new TreeItem<>(new Culture("1", "2", "3"), null);
        rootItem.setExpanded(true);
        // Selection is null here, so nothing is pre-selected and only the root is expanded.
        addChildTreeNodes(rootItem, infos, null);
        tree = new TreeView<>(rootItem);
        tree.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        tree.getSelectionModel().selectedItemProperty().addListener(this);
        tree.setShowRoot(false);
        tree.setEditable(true);
        // Installs a cell factory, so every cell the tree creates gets its own context menu bound
        // to that cell.
        setupContextMenus(popStage);
        tree.setPrefSize(140, 440);

        borderPane.setLeft(tree);

        Button regeneratebutton = new Button("Regenerate All Data");
        regeneratebutton.setOnAction((ActionEvent event) -> {
            Dialog<ButtonType> d = new Dialog<>();
            d.setTitle("Confirm Regenerate All Data");
            d.setHeaderText("Are you sure?");
            d.getDialogPane().setContent(new Label("Doing this will rewrite all the non-map data. Continue?"));

            ButtonType yes = new ButtonType("Yes");
            ButtonType no = new ButtonType("Cancel");
            d.getDialogPane().getButtonTypes().addAll(yes, no);

            Optional<ButtonType> result = d.showAndWait();
            if (result.isPresent() && result.get() == yes) {
                // Clears the list in place rather than replacing it, since infos is final and
                // shared with the caller.
                infos.removeAll(infos);
                infos.addAll(WorldAndNameData.generateAllInfo(10));
                // Passing null means no node is selected after the rebuild.
                rebuildTree(null);
            }
        });
        HBox topbox = new HBox();
        topbox.setAlignment(Pos.BASELINE_RIGHT);
        topbox.getChildren().add(regeneratebutton);
        dataPane = new GridPane();
        dataPane.setHgap(5);
        dataPane.setVgap(5);
        dataPane.setPadding(new Insets(5, 5, 5, 5));
        // Row 0 holds the regenerate button across both columns, row 1 the editor, row 2 the
        // culture or language combo in column 1, and row 3 the hint and buttons.
        dataPane.add(topbox, 0, 0, 2, 1);
        borderPane.setRight(dataPane);

        //Content for html view
        details = new HTMLEditor();
        details.setPrefSize(640, 440);
        dataPane.add(details, 0, 1, 2, 1);

        Button saveButton = new Button("Save");
        saveButton.setOnAction(event -> {
            if (tree.getSelectionModel().getSelectedItem() != null) {
                // Writes the editor and combo values into the selected node without waiting for a
                // selection change.
                save(tree.getSelectionModel().getSelectedItem().getValue());
            }
        });

        Button resetButton = new Button("Reset");
        resetButton.setOnAction(event -> {
            if (tree.getSelectionModel().getSelectedItem() != null) {
                // Discards unsaved edits by reloading the node's stored HTML into the editor; the
                // combos are left as they are.
                details.setHtmlText(tree.getSelectionModel().getSelectedItem().getValue().getText());
            }
        });

        Button closeButton = new Button("Close");
        closeButton.setOnAction(event -> {
            popStage.close();
        });

        HBox bottombox = new HBox();
        bottombox.getChildren().add(new Label("Right-click tree to add, move, rename, & remove. Text auto-saves when switching notes."));
        dataPane.add(bottombox, 0, 3);

        HBox buttonbox = new HBox();
        buttonbox.getChildren().add(saveButton);
        buttonbox.getChildren().add(resetButton);
        buttonbox.getChildren().add(closeButton);
        buttonbox.setAlignment(Pos.BASELINE_RIGHT);
        dataPane.add(buttonbox, 1, 3);

        popStage.show();

        // Must come after details and dataPane exist, because selecting fires changed, which
        // writes to both; row 0 is the first top-level entry since the root is hidden.
        tree.getSelectionModel().select(0);
    }

    /**
     * Rebuilds every TreeItem from infos and reselects the given node by identity;
     * addChildTreeNodes expands each ancestor of that node, so its row is visible when getRow is
     * called.
     */
    private void rebuildTree(Information selection) {
        TreeItem<Information> arootItem = new TreeItem<>(new Culture("1", "2", "3"), null);
        arootItem.setExpanded(true);
        TreeItem<Information> selected = addChildTreeNodes(arootItem, infos, selection);
        tree.setRoot(arootItem);
        if (selected != null) {
            tree.getSelectionModel().select(tree.getRow(selected));
        }
    }

    /**
     * Each cell's menu reads cell.getItem() when an item is clicked, so the actions work on
     * whatever node the cell shows at that moment rather than on the current selection.
     */
    private void setupContextMenus(Stage parentStage) {
        tree.setCellFactory(new Callback<TreeView<Information>, TreeCell<Information>>() {
            @Override
            public TreeCell<Information> call(TreeView<Information> treeView) {
                final TreeCell<Information> cell = new TreeCell<Information>() {
                    @Override
                    protected void updateItem(Information info, boolean empty) {
                        super.updateItem(info, empty);
                        // Empty cells must clear their text, or a reused cell would keep showing a
                        // removed node's name.
                        if (empty) {
                            setText(null);
                        } else {
                            setText(info.toString());
                        }
                    }
                };

                ContextMenu cm = createContextMenu(parentStage, cell);
                cell.setContextMenu(cm);

                return cell;
            }
        });
    }

    /**
     * Collects every Culture at any depth of the given list into cultures, depth-first in tree
     * order, for use as combo options.
     */
    private void getCultures(List<Information> input, List<Information> cultures) {
        for (Information info : input) {
            if (info instanceof Culture) {
                cultures.add(info);
            }
            if (info.children != null) {
                getCultures(info.children, cultures);
            }
        }
    }

    private ContextMenu createContextMenu(Stage parentStage, TreeCell<Information> cell) {
        ContextMenu cm = new ContextMenu();

        MenuItem addChildItem = new MenuItem("Add Child");
        addChildItem.setOnAction(event -> {
            addChild(cell);
        });
        cm.getItems().add(addChildItem);

        MenuItem addBeforeItem = new MenuItem("Add Before");
        addBeforeItem.setOnAction(event -> {
            addNode(cell, true, null);
        });
        cm.getItems().add(addBeforeItem);

        MenuItem addAfterItem = new MenuItem("Add After");
        addAfterItem.setOnAction(event -> {
            addNode(cell, false, null);
        });
        cm.getItems().add(addAfterItem);

        MenuItem moveUpItem = new MenuItem("Move Up Within Level");
        moveUpItem.setOnAction(event -> {
            Information info = cell.getItem();
            if (info != null) {
                // findParent returns the containing node (null at top level) and the node's index
                // within that level.
                Pair<Information, Integer> parent = findParent(info, infos);
                if (parent != null) {
                    if (parent.getKey() != null) {
                        parent.getKey().children.remove(info);
                        // Reinserts one slot earlier, clamped at 0; for example, the child at
                        // index 2 is removed and put back at index 1, while index 0 stays at 0.
                        parent.getKey().addChild(Math.max(0, parent.getValue() - 1), info);
                        rebuildTree(info);
                    } else {
                        infos.remove(info);
                        infos.add(Math.max(0, parent.getValue() - 1), info);
                        rebuildTree(info);
                    }
                }
            }
        });
        cm.getItems().add(moveUpItem);

        MenuItem moveDownItem = new MenuItem("Move Down Within Level");
        moveDownItem.setOnAction(event -> {
            Information info = cell.getItem();
            if (info != null) {
                Pair<Information, Integer> parent = findParent(info, infos);
                if (parent != null) {
                    if (parent.getKey() != null) {
                        parent.getKey().children.remove(info);
                        parent.getKey().addChild(parent.getValue() + 1, info);
                        rebuildTree(info);
                    } else {
                        infos.remove(info);
                        // Clamps to the list size after the removal; for example, in four
                        // top-level entries, index 1 is removed (size 3) and reinserted at min(3,
                        // 2) = 2.
                        infos.add(Math.min(infos.size(), parent.getValue() + 1), info);
                        rebuildTree(info);
                    }
                }
            }
        });
        cm.getItems().add(moveDownItem);

        MenuItem moveUpLevelItem = new MenuItem("Move Up A Level");
        moveUpLevelItem.setOnAction(event -> {
            Information info = cell.getItem();
            if (info != null) {
                Pair<Information, Integer> parent = findParent(info, infos);
                if (parent != null) {
                    // The parent's own position decides the target: a null key means the parent is
                    // top level, so the node goes to the end of infos; otherwise it is appended to
                    // the grandparent's children.
                    Pair<Information, Integer> grandparent = findParent(parent.getKey(), infos);
                    if (grandparent != null) {
                        // This branch is reached only when the parent is a real node, because a
                        // top-level node's findParent key is null and findParent(null, infos)
                        // finds nothing.
                        parent.getKey().children.remove(info);
                        if (grandparent.getKey() != null) {
                            grandparent.getKey().addChild(info);
                            rebuildTree(info);
                        } else {
                            infos.add(info);
                        }
                        rebuildTree(info);
                    }
                }
            }
        });
        cm.getItems().add(moveUpLevelItem);

        MenuItem moveDownLevelItem = new MenuItem("Move Down A Level");
        moveDownLevelItem.setOnAction(event -> {
            Information info = cell.getItem();
            if (info != null) {
                Pair<Information, Integer> parent = findParent(info, infos);
                Dialog<ButtonType> d = new Dialog<>();
                d.setTitle("Select Child");
                d.setHeaderText("Select the destination item.");
                GridPane grid = new GridPane();
                grid.setHgap(10);
                grid.setVgap(10);
                grid.setPadding(new Insets(10, 10, 10, 10));
                grid.add(new Label("Destination:"), 0, 0);
                // Offers the node's siblings as destinations: the top-level entries, or the
                // parent's children when the node is nested.
                ObservableList<Information> options = FXCollections.observableArrayList(infos);
                if (parent.getKey() != null) {
                    options = FXCollections.observableArrayList(parent.getKey().children);
                }
                // Removing the node itself from the options keeps it from being made its own
                // child.
                options.remove(info);//don't add child to itself
                ComboBox<Information> combo = new ComboBox<>(options);
                grid.add(combo, 1, 0);
                d.getDialogPane().setContent(grid);
                ButtonType yes = new ButtonType("OK");
                ButtonType cancel = new ButtonType("Cancel");
                d.getDialogPane().getButtonTypes().addAll(yes, cancel);
                Optional<ButtonType> result = d.showAndWait();
                if (result.isPresent() && result.get() == yes) {
                    Information destination = combo.getSelectionModel().getSelectedItem();
                    if (destination != null) {
                        // Detaches the node from its current place (first match found depth-first)
                        // before appending it as the last child of the chosen sibling.
                        removeInfo(info, infos);
                        destination.addChild(info);
                        rebuildTree(info);
                    }
                }
            }
        });
        cm.getItems().add(moveDownLevelItem);

        MenuItem renameItem = new MenuItem("Rename");
        renameItem.setOnAction(event -> {
            Information info = cell.getItem();
            if (info == null) {
                return;
            }

            Dialog<ButtonType> d = new Dialog<>();
            d.setTitle("Rename");
            d.setHeaderText("Enter the new name.");
            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(10, 10, 10, 10));
            grid.add(new Label("Name:"), 0, 0);
            TextField tf = new TextField(info.getName());
            grid.add(tf, 1, 0);
            d.getDialogPane().setContent(grid);
            ButtonType yes = new ButtonType("OK");
            ButtonType cancel = new ButtonType("Cancel");
            d.getDialogPane().getButtonTypes().addAll(yes, cancel);
            Optional<ButtonType> result = d.showAndWait();

            if (result.isPresent() && result.get() == yes) {
                String oldname = info.getName();

                // The name is changed on the model object directly; the TreeItem text only updates
                // because rebuildTree recreates the cells.
                info.setName(tf.getText());

                // Rewrites the heading in the editor's current HTML so the page title follows the
                // new name; the change reaches the node's text when save runs.
                details.setHtmlText(details.getHtmlText().replace("<h2>"+oldname, "<h2>" + tf.getText()));
                
                rebuildTree(info);
            }
        });
        cm.getItems().add(renameItem);

        MenuItem removeItem = new MenuItem("Remove");
        removeItem.setOnAction(event -> {
            Information info = cell.getItem();
            if (info != null) {
                boolean inuse = false;
                // A culture that is the main culture of a nation or the culture of a religion
                // blocks removal; otherwise it is first stripped from every nation's culture list
                // so no nation points to a removed culture.
                if (info instanceof Culture) {
                    for (Information i : infos) {
                        boolean val = checkForCulture(i, (Culture) info);
                        if (val) {
                            inuse = true;
                            break;
                        }
                    }
                    if (inuse) {
                        StandardDialog.showDialog(parentStage, "Can Not Remove", "Can not remove that culture.", "The culture is still in use for a religion or nation.", null, null);
                        return;
                    }
                    for (Information i : infos) {
                        removeCultureFromNations(i, (Culture) info);
                    }
                }
                // removeInfo searches the whole tree, so this works for nodes at any depth; the
                // tree is only rebuilt if the node was found.
                boolean removed = removeInfo(info, infos);
                if (removed) {
                    rebuildTree(null);
                }
            }
        });
        cm.getItems().add(removeItem);

        return cm;
    }

    /**
     * Returns true when any node in this subtree uses tofind as a religion's culture or as a
     * nation's first (main) culture, compared by identity; other entries in a nation's list do not
     * count.
     */
    private boolean checkForCulture(Information i, Culture tofind) {
        if (i instanceof Nation) {
            List<Culture> cs = ((Nation) i).getCultures();
            if (cs.size() > 0 && cs.get(0) == tofind) {
                return true;
            }
        }
        if (i instanceof Religion) {
            if (((Religion) i).getCulture() == tofind) {
                return true;
            }
        }
        if (i.children != null) {
            for (Information child : i.children) {
                boolean val = checkForCulture(child, tofind);
                if (val) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes tofind by identity from the culture list of every nation in this subtree, including
     * those where it is not the main culture.
     */
    private void removeCultureFromNations(Information i, Culture tofind) {
        if (i instanceof Nation) {
            List<Culture> cs = ((Nation) i).getCultures();
            cs.removeIf(c -> c == tofind);
        }
        if (i.children != null) {
            for (Information child : i.children) {
                removeCultureFromNations(child, tofind);
            }
        }
    }

    /**
     * Passes the clicked node as the parent at index 0, so with isBefore true the new node is
     * inserted as that node's first child.
     */
    private void addChild(TreeCell<Information> cell) {
        Information info = cell.getItem();
        if (info != null) {
            addNode(cell, true, new Pair<>(info, 0));
        }
    }

    /**
     * When parent is null it is looked up with findParent, and the new node goes at the clicked
     * node's index (before) or that index plus one (after) in the same level.
     */
    private void addNode(TreeCell<Information> cell, boolean isBefore, Pair<Information, Integer> parent) {
        Information info = cell.getItem();
        if (info != null) {
            if (parent == null) {
                parent = findParent(info, infos);
            }
            Information newInfo = null;
            if (parent != null) {
                if (parent.getKey() != null) {
                    // The kind of node to generate is chosen from the parent's name or type for
                    // cultures, but from the clicked node's own name or type for religions and
                    // nations; anything else becomes a plain note from a name prompt.
                    if ("Cultures".equals(parent.getKey().getName()) || parent.getKey() instanceof Culture) {
                        // The cast is only valid while the options are strings; a cancelled dialog
                        // or an empty selection returns null and aborts the add.
                        String lang = (String) promptFor("Select Language", "Select the culture's language.", "Language:", FXCollections.observableArrayList(WorldAndNameData.LOCATION_NAME_TYPES));
                        if (lang == null) {
                            return;
                        }
                        newInfo = WorldAndNameData.generateCulture(lang);
                        newInfo.generateInfo();
                    } else if ("Religions".equals(info.getName()) || info instanceof Religion) {
                        List<Information> cultures = new ArrayList<>();
                        // Religions and nations are generated against an existing culture chosen
                        // from every culture in the tree.
                        getCultures(infos, cultures);
                        Culture culture = (Culture) promptFor("Select Culture", "Select the religion's culture.", "Culture:", FXCollections.observableArrayList(cultures));
                        if (culture == null) {
                            return;
                        }
                        newInfo = WorldAndNameData.generateReligion(culture);
                        newInfo.generateInfo();
                    } else if ("Nations".equals(info.getName()) || info instanceof Nation) {
                        List<Information> cultures = new ArrayList<>();
                        getCultures(infos, cultures);
                        Culture culture = (Culture) promptFor("Select Culture", "Select the nation's culture.", "Culture:", FXCollections.observableArrayList(cultures));
                        if (culture == null) {
                            return;
                        }
                        newInfo = WorldAndNameData.generateNation(culture);
                        newInfo.generateInfo();
                    } else {
                        String name = showNamePromptDialog();
                        if (name == null) {
                            return;
                        }
                        // Plain notes start with the name as an h2 heading, which lets a later
                        // rename rewrite that heading.
                        newInfo = new Information(name, "<h2>" + name + "</h2><p>details</p>", null);
                    }
                    parent.getKey().addChild(parent.getValue() + (isBefore ? 0 : 1), newInfo);
                } else if (parent.getValue() != null) {
                    String name = showNamePromptDialog();
                    if (name == null) {
                        return;
                    }
                    infos.add(parent.getValue() + (isBefore ? 0 : 1), new Information(name, "<h2>" + name + "</h2><p>details</p>", null));
                }
            }
            if (info != null) {
                // Reselects the new node; if nothing was added, newInfo is null and the rebuilt
                // tree has no selection.
                rebuildTree(newInfo);
            }
        }
    }

    /**
     * Shows a modal combo dialog and returns the chosen option, or null when the dialog is
     * cancelled or nothing was picked; callers cast the result to the type of the options they
     * passed.
     */
    private Object promptFor(String title, String header, String label, ObservableList<Object> options) {
        Dialog<ButtonType> d = new Dialog<>();
        d.setTitle(title);
        d.setHeaderText(header);
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(10, 10, 10, 10));
        grid.add(new Label(label), 0, 0);
        ComboBox<Object> combo = new ComboBox<>(options);
        grid.add(combo, 1, 0);
        d.getDialogPane().setContent(grid);
        ButtonType yes = new ButtonType("OK");
        ButtonType cancel = new ButtonType("Cancel");
        d.getDialogPane().getButtonTypes().addAll(yes, cancel);
        Optional<ButtonType> result = d.showAndWait();

        if (result.isPresent() && result.get() == yes) {
            return combo.getSelectionModel().getSelectedItem();
        }
        return null;
    }

    /**
     * Searches by identity and returns a pair of the containing node and the index within its
     * children, a null key with the index in infos for a top-level node, or null when the node is
     * not found.
     */
    private Pair<Information, Integer> findParent(Information child, List<Information> nodes) {
        // The top-level check runs only for the shared list itself, so a null key can only mean a
        // direct entry of infos.
        if (nodes == infos) {
            int count = 0;
            for (Information n : nodes) {
                if (n == child) {
                    return new Pair<>(null, count);
                }
                count++;
            }
        }
        if (nodes == null) {
            return null;
        }
        for (Information n : nodes) {
            if (n.children != null) {
                int count = 0;
                for (Information n2 : n.children) {
                    if (n2 == child) {
                        return new Pair<>(n, count);
                    }
                    count++;
                }

                // Depth-first: a node's direct children are checked before its subtree, and the
                // first match wins.
                Pair<Information, Integer> parent = findParent(child, n.children);
                if (parent != null) {
                    return parent;
                }
            }
        }
        return null;
    }

    /**
     * Removes the first match using the list's equality, trying this level before recursing into
     * each node's children in order, and reports whether anything was removed.
     */
    private boolean removeInfo(Information toremove, List<Information> nodes) {
        boolean removed = nodes.remove(toremove);
        if (removed) {
            return true;
        }
        if (!removed) {
            for (Information n : nodes) {
                if (n.children != null) {
                    removed = removeInfo(toremove, n.children);
                }
                if (removed) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds TreeItems for the whole subtree and returns the item that wraps selection, compared
     * by identity, or null; each ancestor of that item is expanded so it is visible.
     */
    private TreeItem<Information> addChildTreeNodes(TreeItem<Information> parentNode, List<Information> infos, Information selection) {
        TreeItem<Information> selected = null;
        for (Information info : infos) {
            // Null entries in a list are skipped and get no tree item.
            if (info != null) {
                TreeItem<Information> item = new TreeItem<>(info);
                parentNode.getChildren().add(item);
                if (info.children != null) {
                    TreeItem<Information> s = addChildTreeNodes(item, info.children, selection);
                    if (s != null) {
                        selected = s;
                        item.setExpanded(true);
                    }
                }
                if (info == selection) {
                    selected = item;
                }
            }
        }
        return selected;
    }

    /**
     * Returns the entered text (which may be empty) or null on cancel; the field starts as "New".
     */
    private String showNamePromptDialog() {
        Dialog<ButtonType> d = new Dialog<>();
        d.setTitle("New Information");
        d.setHeaderText("Enter the name of the new item.");
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(10, 10, 10, 10));
        grid.add(new Label("Name:"), 0, 0);
        TextField tf = new TextField("New");
        grid.add(tf, 1, 0);
        d.getDialogPane().setContent(grid);
        ButtonType yes = new ButtonType("OK");
        ButtonType cancel = new ButtonType("Cancel");
        d.getDialogPane().getButtonTypes().addAll(yes, cancel);
        Optional<ButtonType> result = d.showAndWait();
        if (result.isPresent() && result.get() == yes) {
            return tf.getText();
        }
        return null;
    }

    @Override
    public void changed(ObservableValue<? extends TreeItem<Information>> observableValue, TreeItem<Information> oldItem, TreeItem<Information> newItem) {
        //save old data
        if (oldItem != null && oldItem.getValue() != null) {
            save(oldItem.getValue());
        }
        //load new selection
        if (newItem != null && newItem.getValue() != null) {
            details.setHtmlText(newItem.getValue().getText());
            Information info = newItem.getValue();
            if (info instanceof Nation || info instanceof Religion) {
                culturesLabel.setText("Main Culture:");
                // Removing the previous combos first keeps grid cell (1, 2) from stacking
                // controls; removeAll ignores a combo that is not in the pane.
                dataPane.getChildren().removeAll(culturesCombo, langsCombo);
                List<Information> cultures = new ArrayList<>();
                getCultures(infos, cultures);
                ObservableList<Information> culturesob = FXCollections.observableArrayList(cultures);
                culturesCombo = new ComboBox<>(culturesob);
                // A nation's main culture is the first entry of its culture list, so that entry is
                // preselected.
                if (info instanceof Nation && ((Nation) info).getCultures().size() > 0) {
                    culturesCombo.getSelectionModel().select(((Nation) info).getCultures().get(0));
                }
                if (info instanceof Religion && ((Religion) info).getCulture() != null) {
                    culturesCombo.getSelectionModel().select(((Religion) info).getCulture());
                }
                dataPane.add(culturesCombo, 1, 2);
            } else if (info instanceof Culture) {
                culturesLabel.setText("Main Language:");
                // This removes culturesCombo and the previous langsCombo.
                dataPane.getChildren().removeAll(culturesCombo, langsCombo);
                // The language options are the person-name types; the culture's stored language is
                // preselected.
                ObservableList culturesob = FXCollections.observableArrayList(WorldAndNameData.PERSON_NAME_TYPES);
                langsCombo = new ComboBox<>(culturesob);
                langsCombo.getSelectionModel().select(((Culture) info).getLanguage());
                dataPane.add(langsCombo, 1, 2);
            } else {
                culturesLabel.setText("");
                dataPane.getChildren().removeAll(culturesCombo, langsCombo);
            }
        }
    }

    /**
     * Writes the editor and combo values into the given node and marks the document as changed
     * through the undo/redo handler so the edit is treated as unsaved.
     */
    private void save(Information oldItem) {
        oldItem.setText(details.getHtmlText());
        if (oldItem instanceof Religion) {
            ((Religion) oldItem).setCulture((Culture) culturesCombo.getValue());
        }
        if (oldItem instanceof Nation) {
            // Makes the combo's culture the nation's first entry and drops any other copy of it;
            // for example, with [A, B, C] and B chosen, the removeIf gives [A, C] and the insert
            // gives [B, A, C], while choosing A leaves [A, B, C].
            List<Culture> cultures = ((Nation) oldItem).getCultures();
            if (cultures.size() > 0 && cultures.get(0) == culturesCombo.getValue()) {
                ((Nation) oldItem).getCultures().remove(0);
            }
            cultures.removeIf(c -> c == culturesCombo.getValue());
            cultures.add(0, (Culture) culturesCombo.getValue());
        }
        if (oldItem instanceof Culture) {
            ((Culture) oldItem).setLanguage(langsCombo.getValue());
        }
        Worldographer.getMapUI().getController().getUndoRedoHandler().setChanged(true);
    }
}
