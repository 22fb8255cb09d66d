/*
 * Changes the number of tiles on each side of the map, adding Blank tiles for positive margins and
 * dropping edge tiles for negative ones. The constructor builds and shows a modal dialog with four
 * margin spinners. On OK, leavesTiles checks that no level would end with zero columns or rows,
 * and only then does expandMap run. Battlemat and settlement maps change only their own level; the
 * other levels are processed together from world to province, with margins scaled by each level's
 * factor. For each level, shapes, labels and features are shifted before the terrain grid is
 * replaced, and the map is then resized and redrawn.
 */
package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapLogic;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.widget.FocusSpinner;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Pair;

public class ExpandShrinkTilesDialog {
    final Dialog<ButtonType> mainDialog;
    final MapUI mapPanel;
    final MapData mapData;
    /**
     * Negative values remove tiles; margins that would leave a level without tiles are refused
     * before anything changes.
     */
    private final Spinner<Integer> topMargin = new FocusSpinner<>(-1000,1000, 0);
    private final Spinner<Integer> bottomMargin = new FocusSpinner<>(-1000,1000,0);
    private final Spinner<Integer> leftMargin = new FocusSpinner<>(-1000,1000,0);
    private final Spinner<Integer> rightMargin = new FocusSpinner<>(-1000,1000,0);
    final ViewLevel viewLevel;
    final double oldwidth;
    final double oldheight;
    final String type;

    public ExpandShrinkTilesDialog(Stage parentStage, MapUI mp, String type) {

        // The view level is read once here, and both leavesTiles and expandMap use it to decide
        // whether one level or the world-to-province set is changed.
        viewLevel = mp.getViewLevel();

        mapData = mp.getMapData();
        oldwidth = mapData.getTileWidth();
        oldheight = mapData.getTileHeight();

        this.mapPanel = mp;
        this.type = type;

        mainDialog = new StyledDialog<>(true, parentStage, "Worldographer Expand/Shrink Tiles");
        mainDialog.setWidth(900);
        VBox mainBox = new VBox();
        mainBox.setPadding(new Insets(5,5,5,5));

        // The third instruction line depends on orientation; square tiles get an empty label.
        Label instructionLabelLine3 = new Label(mp.getMapData().getTileOrientation() == HexOrientation.COLUMNS ?
                "Because your map is set up so the columns line up, make sure you add/subtract an\n" +
                        "even number of tiles on the left margin--otherwise some map objects/shapes may \n" +
                        "seem to shift due to the staggered nature of hexes."
                : (mp.getMapData().getTileOrientation() == HexOrientation.ROWS ?
                "Because your map is set up so the rows line up, make sure you add/subtract an\n" +
                        "even number of tiles on the top margin--otherwise some map objects/shapes may\n" +
                        "seem to shift due to the staggered nature of hexes."
                : ""));

        mainBox.getChildren().add(new Label("Enter the number of rows and columns of " + type + " you wish to add to each side of the"));
        mainBox.getChildren().add(new Label("highest level (usually world) map. These changes cascade to the other map levels as"));
        mainBox.getChildren().add(new Label("needed. Use negative numbers if you wish to delete rows/columns."));
        mainBox.getChildren().add(instructionLabelLine3);

        BorderPane bp = new BorderPane();

        HBox topBox = new HBox(new Label("Top Margin:"), topMargin);
        topBox.setAlignment(Pos.CENTER);
        bp.setTop(topBox);
        topMargin.setMaxWidth(80);

        HBox bottomBox = new HBox( new HBox(new Label("Bottom Margin:"), bottomMargin) );
        bottomBox.setAlignment(Pos.CENTER);
        bp.setBottom(bottomBox);
        bottomMargin.setMaxWidth(80);

        bp.setLeft(new VBox(new Label("Left Margin:"), leftMargin));
        leftMargin.setMaxWidth(80);
        bp.setRight(new VBox(new Label("Right Margin:"), rightMargin));
        rightMargin.setMaxWidth(80);

        mainBox.getChildren().add(bp);

        mainDialog.setHeaderText("Worldographer Expand/Shrink Tiles");
        mainDialog.getDialogPane().setContent(mainBox);


        mainDialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Optional<ButtonType> result = mainDialog.showAndWait();

        // Nothing changes unless OK is pressed and the check passes; refused margins only bring up
        // a notice.
        if (result.isPresent() && result.get() == ButtonType.OK){
            if (leavesTiles()) {
                expandMap();
            } else {
                StandardDialog.showDialog(parentStage, "Expand/Shrink Tiles", "The map was not changed.",
                        "These margins would remove every row or column of tiles.", null, null);
            }
        }
    }

    /** True when the margins, scaled per level as in expandMap, leave every level at least one tile. */
    private boolean leavesTiles() {
        int top = topMargin.getValue(), bottom = bottomMargin.getValue(), left = leftMargin.getValue(), right = rightMargin.getValue();
        // Mirrors expandMap's level list and scaling, so the margins it accepts are the ones
        // expandMap applies.
        ViewLevel vls[] = (viewLevel == ViewLevel.BATTLEMAT || viewLevel == ViewLevel.SETTLEMENT) ? new ViewLevel[]{viewLevel}
                : new ViewLevel[]{ViewLevel.WORLD, ViewLevel.COSMIC, ViewLevel.CONTINENT, ViewLevel.KINGDOM, ViewLevel.PROVINCE};
        for(ViewLevel vl:vls) {
            int factor = vl == ViewLevel.CONTINENT ? mapData.getView().getContinentFactor()
                    : vl == ViewLevel.KINGDOM ? mapData.getView().getKingdomFactor()
                    : vl == ViewLevel.PROVINCE ? mapData.getView().getProvinceFactor() : 0;
            // Factors multiply into the running margins, so they compound down the levels. Top 2
            // with continent factor 10 and kingdom factor 5 is checked as 20 at continent and 100
            // at kingdom. World and cosmic get factor 0 and use the raw margins.
            if(factor > 0) { top*=factor; bottom*=factor; left*=factor; right*=factor; }
            Terrain[][] terrain = mapData.getTerrain(vl);
            // Terrain is indexed [x][y]: length counts columns (left and right margins), and
            // terrain[0].length counts rows (top and bottom). Levels without terrain are skipped.
            if(terrain != null && (terrain.length + left + right < 1 || terrain[0].length + top + bottom < 1)) return false;
        }
        return true;
    }

    public void expandMap() {
        //reset totalMapWidths since they may have changed
        mapPanel.totalMapWidthBase = 0;
        mapPanel.totalMapHeightBase = 0;

        // Battlemat and settlement levels are changed alone and unscaled, using a full 300 units
        // per tile on both axes whatever the orientation.
        if(viewLevel == ViewLevel.BATTLEMAT || viewLevel == ViewLevel.SETTLEMENT) {
            Terrain[][] terrain = mapData.getTerrain(viewLevel);
            int top = topMargin.getValue();
            int bottom = bottomMargin.getValue();
            int left = leftMargin.getValue();
            int right = rightMargin.getValue();

            if(terrain != null) {
                // Left 2 and top 1 shift objects by (600, 300).
                Point2D diff = new Point2D(left*300, top*300);
                // getModelPtFromTerrain gets the new column and row counts, so objects are
                // adjusted against the grown or shrunk size.
                Pair<Double,Double> wh = mapData.getModelPtFromTerrain(terrain.length + left + right, terrain[0].length + top + bottom);
                // Objects are moved before setTerrain, while the old grid is still stored for this
                // level.
                MapLogic.adjustShapesLabelsFeatures(mapData, mapPanel.viewLevel, diff,viewLevel, wh.getKey()-1, wh.getValue()-1);
                mapData.setTerrain(expandTerrainOneLevel(terrain, top, bottom, left, right), viewLevel);
            }

            mapPanel.recaclulateMapSize();
            mapPanel.draw();

            return;
        }


        int top = topMargin.getValue();
        int bottom = bottomMargin.getValue();
        int left = leftMargin.getValue();
        int right = rightMargin.getValue();

        ViewLevel vls[] = {ViewLevel.WORLD, ViewLevel.COSMIC, ViewLevel.CONTINENT, ViewLevel.KINGDOM, ViewLevel.PROVINCE};

        // Levels are visited in this order, and the scaled margins carry from one level to the
        // next, which is what makes the factors compound.
        for(ViewLevel vl:vls) {
            Terrain[][] terrain = mapData.getTerrain(vl);
            if (terrain != null) {

                int factor = 0;
                if (vl == ViewLevel.CONTINENT) {
                    factor = mapData.getView().getContinentFactor();
                } else if (vl == ViewLevel.KINGDOM) {
                    factor = mapData.getView().getKingdomFactor();
                } else if (vl == ViewLevel.PROVINCE) {
                    factor = mapData.getView().getProvinceFactor();
                }

                if(factor > 0) {
                    top*=factor;
                    bottom*=factor;
                    left*=factor;
                    right*=factor;
                }
                // Offsets use 300 model units per tile, and with staggered hexes the overlapping
                // axis advances by three quarters of a tile. For orientations other than columns
                // and square, top 2 gives a vertical shift of 450. On columns layouts, left 2
                // gives a horizontal shift of 450. Square tiles use the full 300 on both axes.
                Point2D diff = new Point2D(left*300, top*300*3/4.0);
                if(mapData.getTileOrientation() == HexOrientation.COLUMNS) {
                    diff = new Point2D(left*300*3/4.0,top*300);
                } else if(mapData.getTileOrientation() == HexOrientation.SQUARE) {
                    diff = new Point2D(left*300,top*300);
                }
                Pair<Double,Double> wh = mapData.getModelPtFromTerrain(terrain.length + left + right, terrain[0].length + top + bottom);
                MapLogic.adjustShapesLabelsFeatures(mapData, mapPanel.viewLevel, diff,vl, wh.getKey()-1, wh.getValue()-1);
                mapData.setTerrain(expandTerrainOneLevel(terrain, top, bottom, left, right), vl);
            }
        }

        mapPanel.recaclulateMapSize();
        mapPanel.draw();
    }

    /**
     * Builds a grid of (left + columns + right) by (top + rows + bottom) and fills it cell by
     * cell. Cells outside the shifted old range get new Blank terrain; the rest reuse the old
     * Terrain objects by reference.
     */
    private Terrain[][] expandTerrainOneLevel(Terrain[][] terrain, int top, int bottom, int left, int right) {
        Terrain[][] newTerrain = new Terrain[left + terrain.length + right][top+terrain[0].length+bottom];

        for(int x = 0; x < newTerrain.length; x++) {
            for(int y = 0; y < newTerrain[0].length;y++) {
                // Columns at or past the old width plus the left margin, and columns before the
                // left margin, are new edge columns.
                if (x >= terrain.length + left) {
                    newTerrain[x][y] = new Terrain("Blank", true);
                } else if (x < left) {
                    newTerrain[x][y] = new Terrain("Blank", true);
                } else if (y < top) {
                    newTerrain[x][y] = new Terrain("Blank", true);
                } else if (y >=terrain[0].length + top) {
                    newTerrain[x][y] = new Terrain("Blank", true);
                } else {
                    // Negative margins work through the same index shift. With 10 columns, left -2
                    // and right 0, the new grid has 8 columns, and x 0..7 reads old columns 2..9,
                    // dropping the first two.
                    newTerrain[x][y] = terrain[x - left][y-top];
                }
            }
        }

        return newTerrain;
    }
}
