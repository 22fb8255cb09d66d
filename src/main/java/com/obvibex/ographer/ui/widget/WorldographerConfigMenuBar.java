/*
 * Builds the Configure menu: the items that show or change the configuration folder, load user
 * images as terrain, features or textures, and open the configuration screens. createMenuBarConfig
 * makes each MenuItem, attaches a handler and adds them all to the given menu in one fixed order.
 * Most loading handlers run only when UserPrefs.FULL is set and otherwise show the same style of
 * notice dialog. The file and folder choosers feed the static helpers at the bottom, which walk
 * folders, call the type loaders and post a count to the status bar. Those helpers share the
 * static category lists and type tables held by the main application and model classes.
 */
package com.obvibex.ographer.ui.widget;

import com.obvibex.ographer.io.FileSaveLoad;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.FeatureType;
import com.obvibex.ographer.model.typesstyles.TerrainType;
import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.configure.ConfigureLabelStylesScreen;
import com.obvibex.ographer.ui.dialog.AddCustomFeatureTerrainTexture;
import com.obvibex.ographer.ui.dialog.ConfigurationDialog;
import com.obvibex.ographer.ui.dialog.StandardDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class WorldographerConfigMenuBar {

    /**
     * Fills menuConfigure with its items; saveConfig and loadConfig are built by the caller and go
     * first. Handlers read UserPrefs and the passed-in application object when they fire, not when
     * the menu is built.
     */
    public void createMenuBarConfig(Worldographer worldographer, Menu menuConfigure, MenuItem saveConfig, MenuItem loadConfig) {
        MenuItem showConfigFolderMenuItem = new MenuItem("Show Configuration Folder");
        showConfigFolderMenuItem.setOnAction(
                (event) -> {
                    // Shows the folder path stored in UserPrefs.CONFIG_FOLDER at the moment of the
                    // click, so it reflects any change made earlier this session.
                    StandardDialog.showDialog(worldographer.getPrimaryStage(), "Configuration Folder", "Configuration Folder Location",
                            "You can add icons to Worldographer automatically by placing them in subfolders of the following folder:\n" + UserPrefs.CONFIG_FOLDER +
                                    "\nFull instructions are on the Worldographer website.  See the Instructions menu and pick the How to Easily Add Custom\n Icons link. Note: Restart Worldographer after changing the contents of the Worldographer folder to see changes.", null, "");
                }
        );

        MenuItem changeConfigFolderMenuItem = new MenuItem("Change Configuration Folder");
        changeConfigFolderMenuItem.setOnAction(
                (event) -> {
                    DirectoryChooser fc = new DirectoryChooser();
                    // Starts the chooser in the last directory used for saving or loading when one
                    // is known; a null result leaves the platform default.
                    File d = FileSaveLoad.getLastUsedDir();
                    if (d != null) {
                        fc.setInitialDirectory(d);
                    }
                    // The chooser has no owner window here; a null result means the user
                    // cancelled, and nothing is changed.
                    File f = fc.showDialog(null);
                    if (f != null) {
                        // Updates both the in-memory value and the stored preference under
                        // "configfolder", so later reads this session and the next launch see the
                        // new path, though the dialog says a restart is needed for the change to
                        // take effect.
                        UserPrefs.CONFIG_FOLDER = f.getAbsolutePath();
                        UserPrefs.PREFS.put("configfolder", f.getAbsolutePath());
                        StandardDialog.showDialog(worldographer.getPrimaryStage(), "Configuration Folder Updated", "Configuration Folder Updated", "You need to restart Worldographer for this change to take effect.\n\nThe configuration folder is now: "
                                + f.getAbsolutePath(), null, "");
                    }
                    // Runs whether or not a folder was picked.
                    Worldographer.pingUsage("http://www.mapmaker.example/usage/menu_changeConfigFolder.txt");
                }
        );
        MenuItem addConfigSubfoldersMenuItem = new MenuItem("Add Configuration Subfolders");
        addConfigSubfoldersMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                // Non-FULL users get the notice dialog in the else branch and never see the tree.
                if (UserPrefs.FULL) {
                    File rootfile = new File(UserPrefs.CONFIG_FOLDER);

                    CheckBoxTreeItem<String> root = new CheckBoxTreeItem<>("Root node");
                    // Fills the invisible root with one checkbox item per subfolder that leads to
                    // features, terrain or textures content; the boolean it returns is not needed
                    // here.
                    addSubfoldersToTree(root, rootfile, true);

                    root.setExpanded(true);

                    TreeView<String> treeView = new TreeView<>(root);
                    treeView.setShowRoot(false);
                    // CheckBoxTreeCell shows each CheckBoxTreeItem's selected state as a checkbox;
                    // in JavaFX, ticking a parent item also ticks its children by default.
                    treeView.setCellFactory(view -> new CheckBoxTreeCell<>());

                    Dialog<ButtonType> d2 = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Add Configuration Subfolders");

                    VBox box = new VBox();
                    box.getChildren().add(new Label("This tree is based on all the subfolders of your\n" +
                            "configuration folder that have features, terrain, or\n" +
                            "textures subfolders of their own.\n"));
                    box.getChildren().add(treeView);
                    d2.getDialogPane().setContent(box);

                    //Add OK and CANCEL buttons
                    ButtonType ok = new ButtonType("OK");
                    ButtonType cancel = new ButtonType("Cancel");
                    d2.getDialogPane().getButtonTypes().addAll(ok, cancel);

                    Optional<ButtonType> result = d2.showAndWait();
                    // Any other outcome, including closing the dialog, loads nothing.
                    if (result.isPresent() && result.get() == ok) {
                        //Load the selected folders on a separate thread so the main UI is not blocked
                        Task<Void> task = new Task<Void>() {
                            // Running totals live on the task object so every level of the
                            // recursive loadSelected adds to the same counts.
                            int terrainCount = 0;
                            int featureCount = 0;
                            int textureCount = 0;

                            @Override
                            public Void call() {
                                // Starts at the root's children with the configuration folder
                                // itself as their parent, so the placeholder text "Root node"
                                // never becomes part of a path.
                                loadSelected(root, "", rootfile);
                                return null;
                            }

                            // Walks the tree and the disk side by side: each child item's value is
                            // a folder name, so joining it to the parent's path gives that folder.
                            // For every ticked item it scans the folder's direct entries and hands
                            // features, terrain and textures subfolders (matched in any letter
                            // case) to the matching loader. It then recurses into the child
                            // whatever its state, so ticked items deeper down are found under
                            // unticked parents.
                            private void loadSelected(CheckBoxTreeItem<String> node, String parentfolders, File parent) {
                                for (TreeItem<String> child : node.getChildren()) {
                                    CheckBoxTreeItem<String> cbchild = (CheckBoxTreeItem<String>) child;
                                    // For example, a root of /cfg with child item "Elves" and
                                    // grandchild "Forest" gives /cfg/Elves and then
                                    // /cfg/Elves/Forest.
                                    File childfile = new File(parent.getAbsoluteFile() + File.separator + child.getValue());
                                    if (cbchild.isSelected()) {
                                        // If the folder cannot be listed, listFiles() returns null
                                        // and the resulting exception is printed here; the loop
                                        // still recurses into this child and carries on with the
                                        // next one.
                                        try {
                                            System.out.println("cb selected:" + childfile.getAbsolutePath() + "--" + childfile.listFiles().length);
                                            for (File subdir : Objects.requireNonNull(childfile.listFiles())) {
                                                System.out.println("subdir:" + subdir.getAbsolutePath() + subdir.getName());
                                                if (subdir.isDirectory() && "features".equalsIgnoreCase(subdir.getName())) {
                                                    System.out.println("recursing");
                                                    //pass in the folder from the tree to use as the category for the loaded feature
                                                    featureCount = loadFeaturesRecurse(child.getValue(), subdir, featureCount);
                                                } else if (subdir.isDirectory() && "terrain".equalsIgnoreCase(subdir.getName())) {
                                                    terrainCount = loadTerrainRecurse(child.getValue(), subdir, terrainCount);
                                                } else if (subdir.isDirectory() && "textures".equalsIgnoreCase(subdir.getName())) {
                                                    textureCount = loadTexturesRecurse(subdir, textureCount);
                                                    // Texture toolbox updates go through
                                                    // Platform.runLater because this code runs on the
                                                    // background thread, not the JavaFX thread.
                                                    Platform.runLater(() -> worldographer.shapesToolbox.updateTextures());
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // The accumulated path is lowercased at each step, so "Elves"
                                    // then "Forest" gives "/elves/forest".
                                    loadSelected(cbchild, parentfolders + "/" + child.getValue().toLowerCase(), childfile);
                                }
                                //Once done, update the user
                                int finalTerrainCount = terrainCount;
                                int finalFeatureCount = featureCount;
                                int finalTextureCount = textureCount;
                                // Posted from every call of loadSelected, including the recursive
                                // ones, and each post shows the totals reached so far.
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        Worldographer.getWorldographer().addStatus(
                                                finalTerrainCount + " terrain, " + finalFeatureCount + " features, & " + finalTextureCount + " textures added.", false);
                                    }
                                });
                            }
                        };
                        // A plain thread, not the JavaFX thread, so the dialog closes and the UI
                        // stays responsive while files load.
                        new Thread(task).start();
                    }
                    Worldographer.pingUsage("http://www.mapmaker.example/usage/menu_configSubfolders.txt");
                } else {
                    StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Adding custom terrain is only available if using a Pro version license.", "Sorry, some features are reserved for our Pro/paid version. \n" +
                            "If you find the software useful, considering unlocking these special features and supporting \n" +
                            "the many hours of work to create Worldographer with a Pro license. \n" +
                            "See www.mapmaker.example for details.\n", null, "");

                }
            }


            // Adds a checkbox item for each subfolder that has, directly or further down, a folder
            // named features, terrain or textures, and returns true when parentfile itself has
            // such a folder below it. Worked example: /cfg holding textures, Elves/features and
            // Misc/Notes gives a tree with Elves only. The top-level textures folder is skipped,
            // Elves is kept because its recursion returns true, and Notes then Misc are removed
            // because each has no children and returns false.
            private boolean addSubfoldersToTree(TreeItem<String> parentItem, File parentfile, boolean istoplevel) {
                // A missing or unreadable folder lists as null; returning false here lets the
                // caller drop the empty item it just added.
                if (parentfile == null || parentfile.listFiles() == null) //return if no dir (sanity check)
                    return false;

                boolean hadadirectorywewant = false;

                for (File f : Objects.requireNonNull(parentfile.listFiles())) {
                    if (f.isDirectory()) {
                        //skip features, terrain, or textures folders directly under the root
                        String lowercasename = f.getName().toLowerCase();
                        // The match is case-insensitive because the name was lowercased.
                        boolean b = "features".equals(lowercasename) || "terrain".equals(lowercasename) || "textures".equals(lowercasename);
                        // At the top level these three folder names are ignored completely; they
                        // belong to the configuration folder itself, not to a subfolder the user
                        // can pick.
                        if (!istoplevel || !b) {
                            // Below the top level the same names are never shown as items; they
                            // only mark the parent as worth keeping.
                            if (b) {
                                //Don't show features, terrain, or textures folders in the tree, they're our trigger to add custom entries so just need to flag that we should show this item
                                hadadirectorywewant = true;
                            } else {
                                CheckBoxTreeItem<String> childNode = new CheckBoxTreeItem<>(f.getName());
                                parentItem.getChildren().add(childNode);
                                //keep this folder only if it or one of its subfolders has features, terrain, or textures
                                boolean result = addSubfoldersToTree(childNode, f, false);
                                if (result) {
                                    hadadirectorywewant = true;
                                }
                                // Keeps an item that has children even when its own recursion
                                // returned false.
                                if (!result && childNode.getChildren().size() == 0) {
                                    parentItem.getChildren().remove(childNode);
                                }
                            }
                        }
                    }
                }
                return hadadirectorywewant;
            }
        });
        MenuItem customTerrain = new MenuItem("Add Custom Terrain");
        customTerrain.setOnAction((event) -> {
            if (UserPrefs.FULL) {
                FileChooser fc = new FileChooser();
                // The filters only guide the dialog; addCustomTerrain gets whatever list the
                // dialog returns.
                fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Portable Network Graphic (*.png)", "*.png"));
                fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Graphic Interchange Format (*.gif)", "*.gif"));
                fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Joint Photographer Experts Group (*.jpg)", "*.jpg"));
                File d = FileSaveLoad.getLastUsedDir();
                if (d != null) {
                    fc.setInitialDirectory(d);
                }
                // Returns null when the user cancels, which addCustomTerrain treats as zero files.
                List<File> fs = fc.showOpenMultipleDialog(worldographer.getPrimaryStage());
                addCustomTerrain(worldographer, fs);
            } else {
                StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Adding custom terrain is only available if using a Pro version license.", "Sorry, some features are reserved for our Pro/paid version. \n" +
                        "If you find the software useful, considering unlocking these special features and supporting \n" +
                        "the many hours of work to create Worldographer with a Pro license. \n" +
                        "See www.mapmaker.example for details.\n", null, "");

            }
        });

        MenuItem customTerrainFolder = new MenuItem("Add Custom Terrain Folder");
        customTerrainFolder.setOnAction((event) -> {
            if (UserPrefs.FULL) {
                DirectoryChooser dc = new DirectoryChooser();
                File d = FileSaveLoad.getLastUsedDir();
                if (d != null) {
                    dc.setInitialDirectory(d);
                }
                // The empty list is built before the null check; a cancelled chooser returns
                // without adding or reporting anything.
                File folder = dc.showDialog(worldographer.getPrimaryStage());
                List<File> fs = new ArrayList<>();
                if (folder == null) {
                    return;
                }
                // Collects every image below the chosen folder, at any depth, into fs.
                getAllImageFilesRecurse(folder, fs);
                // All the collected files go to the terrain loader in one call, so a status
                // message reports the total.
                addCustomTerrain(worldographer, fs);
            } else {
                StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Adding custom terrain is only available if using a Pro version license.", "Sorry, some features are reserved for our Pro/paid version. \n" +
                        "If you find the software useful, considering unlocking these special features and supporting \n" +
                        "the many hours of work to create Worldographer with a Pro license. \n" +
                        "See www.mapmaker.example for details.\n", null, "");

            }
        });

        MenuItem customFeaturesFolder = new MenuItem("Add Custom Features Folder");
        customFeaturesFolder.setOnAction((event) -> {

            if (UserPrefs.FULL) {
                DirectoryChooser dc = new DirectoryChooser();
                File d = FileSaveLoad.getLastUsedDir();
                if (d != null) {
                    dc.setInitialDirectory(d);
                }
                File folder = dc.showDialog(worldographer.getPrimaryStage());
                List<File> fs = new ArrayList<>();
                if (folder == null) {
                    return;
                }
                // The same folder walk as for terrain, but the files go to the features loader.
                getAllImageFilesRecurse(folder, fs);
                addCustomFeatures(worldographer, fs);
            } else {
                StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Adding custom features is only available if using a Pro version license.", "Sorry, some features are reserved for our Pro/paid version. \n" +
                        "If you find the software useful, considering unlocking these special features and supporting \n" +
                        "the many hours of work to create Worldographer with a Pro license. \n" +
                        "See www.mapmaker.example for details.\n", null, "");

            }
        });

        MenuItem customFeatures = new MenuItem("Add Custom Features");
        customFeatures.setOnAction((event) -> {
            if (UserPrefs.FULL) {
                FileChooser fc = new FileChooser();
                fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Portable Network Graphic (*.png)", "*.png"));
                fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Graphic Interchange Format (*.gif)", "*.gif"));
                fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Joint Photographer Experts Group (*.jpg)", "*.jpg"));
                File d = FileSaveLoad.getLastUsedDir();
                if (d != null) {
                    fc.setInitialDirectory(d);
                }
                // A cancelled dialog gives null, and addCustomFeatures still refreshes the toolbox
                // and reports "0 features added".
                List<File> fs = fc.showOpenMultipleDialog(worldographer.getPrimaryStage());

                addCustomFeatures(worldographer, fs);
            } else {
                StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Adding custom features is only available if using a Pro version license.", "Sorry, some features are reserved for our Pro/paid version. \n" +
                        "If you find the software useful, considering unlocking these special features and supporting \n" +
                        "the many hours of work to create Worldographer with a Pro license. \n" +
                        "See www.mapmaker.example for details.\n", null, "");

            }
        });

        MenuItem customTextures = new MenuItem("Add Custom Textures");
        customTextures.setOnAction((event) -> {
            if (UserPrefs.FULL) {
                FileChooser fc = new FileChooser();
                fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Portable Network Graphic (*.png)", "*.png"));
                fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Graphic Interchange Format (*.gif)", "*.gif"));
                fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Joint Photographer Experts Group (*.jpg)", "*.jpg"));
                File d = FileSaveLoad.getLastUsedDir();
                if (d != null) {
                    fc.setInitialDirectory(d);
                }
                List<File> fs = fc.showOpenMultipleDialog(worldographer.getPrimaryStage());
                // The count goes up for every chosen file, whatever
                // TextureType.loadUserTextureSingleFile does with it.
                int count = 0;
                if (fs != null) {
                    for (File f : fs) {
                        TextureType.loadUserTextureSingleFile(f);
                        count++;
                    }
                }
                // Called directly because this handler already runs on the JavaFX thread; the
                // refresh happens after all files are loaded.
                worldographer.shapesToolbox.updateTextures();
                int finalCount = count;
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        Worldographer.getWorldographer().addStatus(finalCount + " textures added. Choose 'Configure Textures' from the Configure menu to customize.", false);
                    }
                });
                Worldographer.pingUsage("http://www.mapmaker.example/usage/menu_addCustomTextures.txt");
            } else {
                StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Adding custom textures is only available if using a Pro version license.", "Sorry, some features are reserved for our Pro/paid version. \n" +
                        "If you find the software useful, considering unlocking these special features and supporting \n" +
                        "the many hours of work to create Worldographer with a Pro license. \n" +
                        "See www.mapmaker.example for details.\n", null, "");

            }
        });

        MenuItem configureTerrain = new MenuItem("Configure Terrain");
        configureTerrain.setOnAction((event) -> {
            // Each configure item makes a fresh ConfigurationDialog and passes the application
            // object, with no license check here.
            new ConfigurationDialog().launchConfigureTerrain(worldographer);
        });

        MenuItem configureFeatures = new MenuItem("Configure Features");
        configureFeatures.setOnAction((event) -> {
            new ConfigurationDialog().launchConfigureFeatures(worldographer);
        });

        MenuItem configureTextures = new MenuItem("Configure Textures");
        configureTextures.setOnAction((event) -> {
            new ConfigurationDialog().launchConfigureTextures(worldographer);
        });

        MenuItem configureLabelStyles = new MenuItem("Configure Label Styles");
        configureLabelStyles.setOnAction((event) -> {
            // The open-map check comes before the license check, so non-FULL users with no map
            // open see the "No Map Open" message.
            if (Worldographer.getMapUI() == null)
                StandardDialog.showDialog(worldographer.getPrimaryStage(), "No Map Open", "Label Styles are Part of a Map.", "Label styles are part of a specific map. Create or Load a map to configure the map's styles.", null, null);
            else if (UserPrefs.FULL) {
                Stage stage = new Stage();
                ConfigureLabelStylesScreen ss = new ConfigureLabelStylesScreen(worldographer);
                // The screen builds its content into the new Stage, which is shown afterwards as
                // its own window.
                ss.start(stage);
                stage.show();
            } else {
                StandardDialog.showDialog(worldographer.getPrimaryStage(), "Pro Feature", "Configuring label styles is only available if using a Pro version license.", "Sorry, some features are reserved for our Pro/paid version. \n" +
                        "If you find the software useful, considering unlocking these special features and supporting \n" +
                        "the many hours of work to create Worldographer with a Pro license. \n" +
                        "See www.mapmaker.example for details.\n", null, "");

            }
        });

        MenuItem configureDynamicTerrain = new MenuItem("Configure Dynamic Terrain");
        configureDynamicTerrain.setOnAction((event) -> {
            new ConfigurationDialog().launchConfigureDynamicTerrain(worldographer);
        });

        MenuItem configureSettlementData = new MenuItem("Configure Settlement Data");
        configureSettlementData.setOnAction((event) -> {
            new ConfigurationDialog().launchConfigureCityData(worldographer);
        });

        MenuItem configureWorldNameData = new MenuItem("Configure World & Name Data");
        configureWorldNameData.setOnAction((event) -> {
            new ConfigurationDialog().launchConfigureWorldNameData(worldographer);
        });

        // This order fixes the menu layout; the separators split it into file handling, folder
        // tools, custom loading, type configuration and data configuration.
        menuConfigure.getItems().addAll(
                saveConfig,
                loadConfig,
                new SeparatorMenuItem(),
                showConfigFolderMenuItem, changeConfigFolderMenuItem, addConfigSubfoldersMenuItem,
                new SeparatorMenuItem(),
                customTerrain, customTerrainFolder,
                customFeatures, customFeaturesFolder,
                customTextures,
                new SeparatorMenuItem(),
                configureTerrain, configureFeatures, configureTextures,
                configureLabelStyles,
                new SeparatorMenuItem(),
                configureDynamicTerrain, configureSettlementData, configureWorldNameData);
    }

    /**
     * Passes the chosen files to AddCustomFeatureTerrainTexture with the "Features" kind and the
     * shared feature category list, then refreshes the feature buttons and posts the count. The
     * running count starts at 0 and the loader returns the new total.
     */
    private static void addCustomFeatures(Worldographer worldographer, List<File> fs) {
        int count = 0;
        if (fs != null) {
            count = new AddCustomFeatureTerrainTexture().addCustomFeatureTerrainTexture(worldographer, fs, "Features", count, Worldographer.featureCategories);
        }
        // Runs even when fs is null, so the toolbox is always refreshed after the call.
        worldographer.featuresToolbox.updateFeatureButtons();
        int finalCount = count;
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Worldographer.getWorldographer().addStatus(finalCount + " features added. Choose 'Configure Features' from the Configure menu to customize.", false);
            }
        });
        Worldographer.pingUsage("http://www.mapmaker.example/usage/menu_addCustomFeatures.txt");
    }

    /**
     * Appends to fs, depth first, every file under folder whose name ends in .png, .gif, .jpg or
     * .jpeg. The match is case-sensitive, so "Tree.PNG" is skipped. Folders that cannot be listed
     * are skipped silently.
     */
    private static void getAllImageFilesRecurse(File folder, List<File> fs) {
        if (folder == null || folder.listFiles() == null)
            return;
        for (File f : Objects.requireNonNull(folder.listFiles())) {
            if (f.isDirectory()) {
                getAllImageFilesRecurse(f, fs);
            } else {
                if (f.getName().endsWith(".png") ||
                        f.getName().endsWith(".gif") ||
                        f.getName().endsWith(".jpg") ||
                        f.getName().endsWith(".jpeg")) {
                    fs.add(f);
                }
            }
        }
    }

    /**
     * The terrain counterpart of addCustomFeatures: it uses the "Terrain" kind, the shared terrain
     * category list and the terrain toolbox refresh.
     */
    private static void addCustomTerrain(Worldographer worldographer, List<File> fs) {
        int count = 0;
        if (fs != null) {
            count = new AddCustomFeatureTerrainTexture().addCustomFeatureTerrainTexture(worldographer, fs, "Terrain", count, Worldographer.terrainCategories);
        }
        worldographer.terrainToolbox.updateTerrainButtonsFlow();
        int finalCount = count;
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Worldographer.getWorldographer().addStatus(finalCount + " terrain added. Choose 'Configure Terrain' from the Configure menu to customize.", false);
            }
        });
        Worldographer.pingUsage("http://www.mapmaker.example/usage/menu_addCustomTerrain.txt");
    }


    /**
     * Loads every file under featuresDir, at any depth, as a feature and returns count plus the
     * number the loader accepted. For example, called with count 3 on a folder holding two
     * loadable images and a subfolder with one more, it returns 6. It throws if featuresDir cannot
     * be listed.
     */
    public static int loadFeaturesRecurse(String folder, File featuresDir, int count) {
        System.out.println("Loading features from " + featuresDir);
        for (File childfile : Objects.requireNonNull(featuresDir.listFiles())) {
            if (childfile.isDirectory()) {
                count = loadFeaturesRecurse(folder, childfile, count);
            } else {
                // The category passed to the loader carries a trailing space, while the category
                // list below stores the plain folder name.
                String category = folder + " ";

                boolean success = FeatureType.loadUserFeatureSingleFile(category, Feature.featureTypes, childfile);
                if (success) {
                    count++;
                }
                // A category is added only once a file in it loads, and never twice, so folders
                // with no valid images add no category.
                if (success && !Worldographer.featureCategories.contains(folder)) {
                    Worldographer.featureCategories.add(folder);
                }
            }
        }
        return count;
    }

    /**
     * Works like loadFeaturesRecurse, but for terrain. The -1.0 and null arguments go to the
     * terrain loader unchanged, and the accepted count is threaded through the recursion.
     */
    public static int loadTerrainRecurse(String folder, File terrainDir, int count) {
        for (File childfile : Objects.requireNonNull(terrainDir.listFiles())) {
            if (childfile.isDirectory()) {
                count = loadTerrainRecurse(folder, childfile, count);
            } else {
                String category = folder + " ";

                boolean success = TerrainType.loadUserTerrainSingleFile(category, Terrain.terrainTypes, childfile, -1.0, null);
                if (success) {
                    count++;
                }
                // Same rule as for features: the first file that loads adds the folder name to the
                // shared terrain categories.
                if (success && !Worldographer.terrainCategories.contains(folder)) {
                    Worldographer.terrainCategories.add(folder);
                }
            }
        }
        return count;
    }

    /**
     * Loads every file under textureDir, at any depth, as a texture, with no category. It returns
     * count plus the number of files that loaded, and it throws if textureDir cannot be listed.
     */
    public static int loadTexturesRecurse(File textureDir, int count) {
        for (File childfile : Objects.requireNonNull(textureDir.listFiles())) {
            if (childfile.isDirectory()) {
                count = loadTexturesRecurse(childfile, count);
            } else {
                boolean success = TextureType.loadUserTextureSingleFile(childfile);
                if (success) {
                    count++;
                }
            }
        }
        return count;
    }

}
