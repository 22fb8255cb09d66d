package com.obvibex.ographer.ui;

import com.obvibex.ographer.model.Feature;
import com.obvibex.ographer.model.MapData;
import com.obvibex.ographer.model.Note;
import com.obvibex.ographer.model.Terrain;
import com.obvibex.ographer.model.UndoAction;
import com.obvibex.ographer.model.UndoRedoHandler;

import javafx.application.Application;
import javafx.event.ActionEvent;
import javafx.geometry.Point2D;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.web.HTMLEditor;
import javafx.stage.WindowEvent;
import javafx.util.Pair;

public class MapScreen extends Application
{
    private MapData mapData;
    MapUI mapUI = null;
    UndoRedoHandler undoRedoHandler;
    boolean undoEnabled = true;
    private CheckBox showGridCB;
    private CheckBox showGMOnlyCB;
    private CheckBox showNotesCB;
    ToggleButton noteButton;
    CheckBox overrideColorCB;
    ColorPicker overrideTerrainBGCP;
    CheckBox featuresPlaceFreelyCB;
    CheckBox featuresHideTerrainIconCB;
    CheckBox featuresOverrideColorCB;
    ColorPicker featuresOverrideColorBGCP;

    private void applyFeatureOverrideColor(final ActionEvent event) {
        // Runs only when the override checkbox is on; a null picker value clears the override
        // instead of setting one.
        if (this.mapUI.selection != null && this.mapUI.selection instanceof Feature && this.featuresOverrideColorCB.isSelected()) {
            if (this.featuresOverrideColorBGCP.getValue() != null) {
                if (this.undoEnabled) {
                    // The undo entry is pushed before the setter so the current override color is
                    // captured as the old value.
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
     * Unlike applyFeatureOverrideColor, nothing happens when the picker has no color, even if the
     * checkbox was just cleared.
     */
    private void toggleFeatureOverrideColor(final ActionEvent event) {
        if (this.featuresOverrideColorBGCP.getValue() != null && this.mapUI.selection != null && this.mapUI.selection instanceof Feature) {
            // The old color is captured before the setter runs, because this method pushes its
            // undo entry after the change rather than before it.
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

    private void onFeaturePlaceFreelyChanged(final ActionEvent event) {
        if (this.mapUI.selection != null && this.mapUI.selection instanceof Feature) {
            ((Feature)this.mapUI.selection).setPlaceFreely(this.featuresPlaceFreelyCB.isSelected());
            if (this.undoEnabled) {
                // The old value is taken as the negation of the checkbox, which holds only when
                // the feature's flag matched the checkbox before this toggle.
                this.undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, this.mapUI.selection, Boolean.valueOf(this.featuresPlaceFreelyCB.isSelected()), Boolean.valueOf(!this.featuresPlaceFreelyCB.isSelected()), "placefreely", null, null));
            }
        }
    }

    private void onFeatureHideTerrainIconChanged(final ActionEvent event) {
        if (this.mapUI.selection != null && this.mapUI.selection instanceof Feature) {
            ((Feature)this.mapUI.selection).setHideTerrainIcon(this.featuresHideTerrainIconCB.isSelected());
            if (this.undoEnabled) {
                // As with place-freely, the previous value is assumed to be the opposite of the
                // checkbox state.
                this.undoRedoHandler.push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, this.mapUI.selection, Boolean.valueOf(this.featuresHideTerrainIconCB.isSelected()), Boolean.valueOf(!this.featuresHideTerrainIconCB.isSelected()), "hideterrainicon", null, null));
            }
        }
    }

    private void moveFeatureToTop(final ActionEvent event) {
        if (this.mapUI.selection != null && this.mapUI.selection instanceof Feature) {
            // The old index is read before removal so the undo entry can put the feature back at
            // its original position; new index is read after the add.
            final int oldindex = this.mapData.getFeatures().indexOf(this.mapUI.selection);
            this.mapData.getFeatures().remove(this.mapUI.selection);
            this.mapData.getFeatures().add(0, (Feature)this.mapUI.selection);
            // Reordering always records undo here, even when undoEnabled is false, unlike the
            // color and flag handlers.
            this.undoRedoHandler.push(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.FEATURE, this.mapUI.selection, Integer.valueOf(this.mapData.getFeatures().indexOf(this.mapUI.selection)), Integer.valueOf(oldindex), null, null, null));
            this.mapUI.draw();
        }
    }

    private void moveFeatureUp(final ActionEvent event) {
        if (this.mapUI.selection != null && this.mapUI.selection instanceof Feature) {
            final int oldindex = this.mapData.getFeatures().indexOf(this.mapUI.selection);
            this.mapData.getFeatures().remove(this.mapUI.selection);
            // Removing first shifts later items down by one, so oldindex - 1 is the slot just
            // above; Math.max keeps a feature already at index 0 in place.
            this.mapData.getFeatures().add(Math.max(0, oldindex - 1), (Feature)this.mapUI.selection);
            this.undoRedoHandler.push(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.FEATURE, this.mapUI.selection, Integer.valueOf(this.mapData.getFeatures().indexOf(this.mapUI.selection)), Integer.valueOf(oldindex), null, null, null));
            this.mapUI.draw();
        }
    }

    private void moveFeatureDown(final ActionEvent event) {
        if (this.mapUI.selection != null && this.mapUI.selection instanceof Feature) {
            final int oldindex = this.mapData.getFeatures().indexOf(this.mapUI.selection);
            this.mapData.getFeatures().remove(this.mapUI.selection);
            // After removal the list is one shorter, so oldindex + 1 is one slot further down;
            // Math.min clamps to the end, so the last feature stays last (e.g. size 5, oldindex 4:
            // list is 4 long, add at 4).
            this.mapData.getFeatures().add(Math.min(this.mapData.getFeatures().size(), oldindex + 1), (Feature)this.mapUI.selection);
            this.undoRedoHandler.push(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.FEATURE, this.mapUI.selection, Integer.valueOf(this.mapData.getFeatures().indexOf(this.mapUI.selection)), Integer.valueOf(oldindex), null, null, null));
            this.mapUI.draw();
        }
    }

    private void moveFeatureToBottom(final ActionEvent event) {
        if (this.mapUI.selection != null && this.mapUI.selection instanceof Feature) {
            final int oldindex = this.mapData.getFeatures().indexOf(this.mapUI.selection);
            this.mapData.getFeatures().remove(this.mapUI.selection);
            this.mapData.getFeatures().add((Feature)this.mapUI.selection);
            this.undoRedoHandler.push(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.FEATURE, this.mapUI.selection, Integer.valueOf(this.mapData.getFeatures().indexOf(this.mapUI.selection)), Integer.valueOf(oldindex), null, null, null));
            this.mapUI.draw();
        }
    }

    private void removeSelectedFeature(final ActionEvent event) {
        if (this.mapUI.selection != null && this.mapUI.selection instanceof Feature) {
            this.mapData.getFeatures().remove(this.mapUI.selection);
            // The removed feature is kept in the undo entry so undo can restore it; selection and
            // hover are cleared so nothing still points at the removed feature.
            this.undoRedoHandler.push(new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.FEATURE, this.mapUI.selection, null, null, null, null, null));
            this.mapUI.selection = null;
            this.mapUI.hover = null;
            this.mapUI.draw();
        }
    }

    private void editFeatureNote(final ActionEvent event) {
        if (this.mapUI.selection == null || !(this.mapUI.selection instanceof Feature)) {
            return;
        }

        final Feature f = (Feature)this.mapUI.selection;
        Note found = null;
        // A feature has at most one note in use here: the first note whose parent is this feature
        // is edited, found by identity.
        for (final Note n : this.mapData.getNotes().values()) {
            if (n.getParent() == this.mapUI.selection) {
                found = n;
                break;
            }
        }

        // With no existing note, a new one is made at the feature's location on the current view
        // level; it is stored in the map only when the dialog's save button is pressed.
        if (found == null) {
            final Point2D loc = f.getLocation(mapUI.viewLevel);

            found = new Note(mapUI.viewLevel, loc.getX(), loc.getY());

            // Generate details for ruins and cities
                if (found.getDetails() == null || found.getDetails().equals("")) {
                    // Matching is by substring of the lower-cased type name, and ruins is checked
                    // before city, so a name with both gets ruins details.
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

    private void refreshFeatureButtons(final GridPane pane, final TextField field, final ActionEvent event) {
            // All children are cleared before rebuilding so the filtered buttons do not stack on
            // the old ones.
            pane.getChildren().removeAll(pane.getChildren());
        this.updateFeatureButtonIcons(pane, field.getText());
    }

    private void applyTerrainOverrideColor(final ActionEvent event) {
        if (this.mapUI.selection != null && this.mapUI.selection instanceof Terrain) {
            if (this.overrideColorCB.isSelected()) {
                if (this.undoEnabled) {
                    // Pushed before the setter so the terrain's current background color is
                    // recorded as the value to restore.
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
     * Same behavior as applyTerrainOverrideColor, for a second control.
     */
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

    private void onNoteButtonToggled(final ActionEvent event) {
        // Sets the field directly, unlike onShowNotesChanged, and does not redraw.
        this.mapUI.showNotes = this.noteButton.isSelected();
    }

    private Pair savePopupNote(final ButtonType type, final Note note, final TextField field, final HTMLEditor editor, final ButtonType dialogButton) {
        // Only the matching button saves; any other button leaves the note unchanged and unstored.
        // The method always returns null.
        if (dialogButton == type) {
            note.setTitle(field.getText());
            note.setDetails(editor.getHtmlText());
            // put by key replaces any stored note with the same key, so editing an existing note
            // updates it in place.
            this.mapData.getNotes().put(note.getKey(), note);
            this.mapUI.draw();
        }
        return null;
    }

    private static void onWindowClose(WindowEvent e) {
        // Exits the whole JVM when the window closes, without further shutdown steps.
        System.exit(0);
    }
}
