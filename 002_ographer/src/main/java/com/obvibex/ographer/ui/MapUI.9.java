package com.obvibex.ographer.ui;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ScrollBar;
import javafx.scene.layout.BorderPane;

/**
 * A map view that holds the scroll bars, the map data and the current view level. The view level
 * is public and mutable, and it is read on each mask paint and hit test.
 */
public class MapUI extends BorderPane {

    public final ScrollBar hScrollBar = new ScrollBar();
    public final ScrollBar vScrollBar = new ScrollBar();

    final MapData mapData;
    public ViewLevel viewLevel;

    /**
     * This is an inner class so it can read the outer scroll bars, mapData and viewLevel directly.
     */
    public class ResizableCanvas extends Canvas {
        /**
         * Fills the north and south regions outside the icosahedral net with the mask colour.
         * Orientation selects between the column and row vertex builders, and every vertex is
         * shifted by the scroll offsets.
         */
        public void paintIcosahedralMask(GraphicsContext gc, MapData data, double offseth, double offsetv, double hexWidth, double hexHeight, ViewLevel vl) {

            final double triangleSize = data.getView().getTriangleSize(vl);

            gc.setFill(data.getMaskColor());
            if (data.getTileOrientation() == HexOrientation.COLUMNS) {
                /*
                 * paint geodesic border
                 *
                 * looking at the outside map, to check the various inflection points, the
                 * visible width is determined by either the odd or even maps, hence here we
                 * check if the size is odd or even, and thereby define the width by multiples
                 * of either width or width/2:
                 */
                double[] x2s = getNorthXsColumns(triangleSize, hexWidth, offseth);
                double[] y2s = getNorthYsColumns(triangleSize, hexWidth, hexHeight, offsetv, vl);
                // fillPolygon reads x2s.length points, so each y array must hold at least as many
                // entries as the matching x array.
                gc.fillPolygon(x2s, y2s, x2s.length);

                double[] xs = getSouthXsColumns(triangleSize, hexWidth, offseth);
                double[] ys = getSouthYsColumns(triangleSize, hexHeight, offsetv, vl);
                gc.fillPolygon(xs, ys, xs.length);

            } else {
                double[] x2s = getNorthXsRows(triangleSize, hexWidth, offseth);
                double[] y2s = getNorthYsRows(triangleSize, hexHeight, offsetv);
                gc.fillPolygon(x2s, y2s, x2s.length);

                double[] xs = getSouthXsRows(triangleSize, hexWidth, offseth);
                double[] ys = getSouthYsRows(triangleSize, hexHeight, offsetv);
                gc.fillPolygon(xs, ys, xs.length);
            }
        }

        /**
         * If tileOrientation == COLUMNS
         */
        public double[] getNorthXsColumns(double triangleSize, double hexWidth, double offseth) {
            // Even triangle sizes start the border half a hex in, odd sizes a full hex in. Columns
            // advance 3/4 hexWidth each, so with triangleSize 4 and hexWidth 40 the step is
            // 4*0.5*30 = 60: the vertices run 20, 80, 140, and so on up to 560. The path then
            // jumps to 680 and 800.
            double offset = (triangleSize % 2 == 0) ? hexWidth / 2 : hexWidth;
            double[] xs = {
                0,
                offset,
                triangleSize * .5 * hexWidth * 3 / 4 + offset,
                triangleSize * 1.0 * hexWidth * 3 / 4 + offset,
                triangleSize * 1.5 * hexWidth * 3 / 4 + offset,
                triangleSize * 2.0 * hexWidth * 3 / 4 + offset,
                triangleSize * 2.5 * hexWidth * 3 / 4 + offset,
                triangleSize * 3.0 * hexWidth * 3 / 4 + offset,
                triangleSize * 3.5 * hexWidth * 3 / 4 + offset,
                triangleSize * 4.0 * hexWidth * 3 / 4 + offset,
                triangleSize * 4.5 * hexWidth * 3 / 4 + offset,
                triangleSize * 5.5 * hexWidth * 3 / 4 + offset,
                triangleSize * 5.5 * hexWidth * 3 / 4 + hexWidth * 3 + offset,
                triangleSize * 5.5 * hexWidth * 3 / 4 + hexWidth * 3 + offset,
                0,
            };

            for (int i = 0; i < xs.length; i++) {
                xs[i] -= offseth;
            }
            return xs;
        }

        /**
         * If tileOrientation == COLUMNS
         */
        public double[] getNorthYsColumns(double triangleSize, double hexWidth, double hexHeight, double offsetv, ViewLevel vl) {
            double ys[];
            double ht3quarter = hexHeight * 3 / 4;
            double offset = (triangleSize % 4 == 0) ? 0 : hexWidth / 2;

            // This holds 15 vertices, matching the 15 x values. The entries alternate between the
            // deep edge and the 0.5-hexHeight tips to form the zigzag. The final two -hexHeight
            // points close the polygon above the top of the map.
            ys = new double[]{
                    triangleSize * ht3quarter + hexHeight / 2 + offset,
                    triangleSize * ht3quarter + hexHeight / 2 + offset,
                    .5 * hexHeight + offset,
                    triangleSize * ht3quarter + hexHeight / 2 + offset,
                    .5 * hexHeight + offset,
                    triangleSize * ht3quarter + hexHeight / 2 + offset,
                    .5 * hexHeight + offset,
                    triangleSize * ht3quarter + hexHeight / 2 + offset,
                    .5 * hexHeight + offset,
                    triangleSize * ht3quarter + hexHeight / 2 + offset,
                    .5 * hexHeight + offset,
                    2 * triangleSize * ht3quarter + hexHeight / 2 + offset,
                    2 * triangleSize * ht3quarter + hexHeight / 2 + offset,
                    -hexHeight,
                    -hexHeight
            };
            for (int i = 0; i < ys.length; i++) {
                // The sign is tested before offsetv is subtracted, so it reflects map coordinates
                // rather than scrolled ones. Positive points are pushed down by half a scaled hex
                // and the closing corners are pushed up, so the mask grows outward at CONTINENT
                // and KINGDOM levels.
                if (ys[i] > 0) {
                    if (vl == ViewLevel.CONTINENT) {
                        ys[i] += hexHeight * getMapData().getView().getContinentFactor() / 2;
                    }
                    if (vl == ViewLevel.KINGDOM) {
                        ys[i] += hexHeight * getMapData().getView().getKingdomFactor() * getMapData().getView().getContinentFactor() / 2;
                    }
                } else {
                    if (vl == ViewLevel.CONTINENT) {
                        ys[i] -= hexHeight * getMapData().getView().getContinentFactor() / 2;
                    }
                    if (vl == ViewLevel.KINGDOM) {
                        ys[i] -= hexHeight * getMapData().getView().getKingdomFactor() * getMapData().getView().getContinentFactor() / 2;
                    }
                }
                // The scroll shift comes after the zoom adjustment, so scrolling moves every
                // vertex by the same amount.
                ys[i] -= offsetv;
            }
            return ys;
        }

        /**
         * Unlike the north border, this one includes the 5.0 step, giving 15 x values in all.
         */
        public double[] getSouthXsColumns(double triangleSize, double hexWidth, double offseth) {
            double offset = (triangleSize % 2 == 0) ? hexWidth / 2 : hexWidth;
            double[] xs = {
                    0,
                    offset,
                    (int) (triangleSize * 1.0 * hexWidth * 3 / 4) + offset,
                    triangleSize * 1.5 * hexWidth * 3 / 4 + offset,
                    triangleSize * 2.0 * hexWidth * 3 / 4 + offset,
                    triangleSize * 2.5 * hexWidth * 3 / 4 + offset,
                    triangleSize * 3.0 * hexWidth * 3 / 4 + offset,
                    triangleSize * 3.5 * hexWidth * 3 / 4 + offset,
                    triangleSize * 4.0 * hexWidth * 3 / 4 + offset,
                    triangleSize * 4.5 * hexWidth * 3 / 4 + offset,
                    triangleSize * 5.0 * hexWidth * 3 / 4 + offset,
                    triangleSize * 5.5 * hexWidth * 3 / 4 + offset,
                    triangleSize * 5.5 * hexWidth * 3 / 4 + hexWidth * 3 + offset,
                    triangleSize * 5.5 * hexWidth * 3 / 4 + hexWidth * 3 + offset,
                    0,
            };
            for (int i = 0; i < xs.length; i++) {

                xs[i] -= offseth;
            }
            return xs;
        }

        public double[] getSouthYsColumns(double triangleSize, double hexHeight, double offsetv, ViewLevel vl) {
            double ys[];
            double ht3quarter = hexHeight * 3 / 4;
            double offset = (triangleSize % 4 == 0) ? hexHeight / 2 : hexHeight;

            // This array has 16 entries but its x array has 15. Because fillPolygon reads only
            // xs.length points, the last y is never drawn.
            ys = new double[]{
                    triangleSize * ht3quarter + offset,
                    triangleSize * ht3quarter + offset,
                    3 * triangleSize * ht3quarter + offset,
                    (2 * triangleSize) * ht3quarter + offset,
                    (3 * triangleSize) * ht3quarter + offset,
                    (2 * triangleSize) * ht3quarter + offset,
                    3 * triangleSize * ht3quarter + offset,
                    (2 * triangleSize) * ht3quarter + offset,
                    (3 * triangleSize) * ht3quarter + offset,
                    2 * triangleSize * ht3quarter + offset,
                    (3 * triangleSize) * ht3quarter + offset,
                    2 * triangleSize * ht3quarter + offset,
                    (2 * triangleSize) * ht3quarter + offset,
                    (3 * triangleSize + 3) * ht3quarter + offset,
                    (3 * triangleSize + 3) * ht3quarter + offset,
                    (3 * triangleSize + 3) * ht3quarter + offset

            };
            for (int i = 0; i < ys.length; i++) {

                if (ys[i] == (triangleSize * 3 + 2) * ht3quarter + offset) {
                    if (vl == ViewLevel.CONTINENT) {
                        ys[i] += hexHeight * getMapData().getView().getContinentFactor() / 2;
                    }
                    if (vl == ViewLevel.KINGDOM) {
                        ys[i] += hexHeight * getMapData().getView().getKingdomFactor() * getMapData().getView().getContinentFactor() / 2;
                    }
                }
                // At CONTINENT and KINGDOM every south vertex drops by half a scaled hex, so the
                // whole polygon moves down as one piece.
                if (vl == ViewLevel.CONTINENT) {
                    ys[i] += hexHeight * getMapData().getView().getContinentFactor() / 2;
                }
                if (vl == ViewLevel.KINGDOM) {
                    ys[i] += hexHeight * getMapData().getView().getKingdomFactor() * getMapData().getView().getContinentFactor() / 2;
                }
                ys[i] -= offsetv;
            }
            return ys;
        }

        /**
         * If tileOrientation == ROWS
         */
        public double[] getNorthXsRows(double triangleSize, double hexWidth, double offseth) {
            double offset = (triangleSize % 2 == 0) ? hexWidth / 2 : hexWidth;
            // Rows advance a full hexWidth per step, not 3/4. With triangleSize 4 and hexWidth 40
            // the offset is 20, so the vertices run 20, 100, 180, and so on.
            double[] xs = {
                    0,
                    offset,
                    triangleSize * .5 * hexWidth + offset,
                    triangleSize * 1.0 * hexWidth + offset,
                    triangleSize * 1.5 * hexWidth + offset,
                    triangleSize * 2.0 * hexWidth + offset,
                    triangleSize * 2.5 * hexWidth + offset,
                    triangleSize * 3.0 * hexWidth + offset,
                    triangleSize * 3.5 * hexWidth + offset,
                    triangleSize * 4.0 * hexWidth + offset,
                    triangleSize * 4.5 * hexWidth + offset,
                    triangleSize * 5.5 * hexWidth + offset,
                    triangleSize * 5.5 * hexWidth + hexWidth * 3 + offset,
                    triangleSize * 5.5 * hexWidth + hexWidth * 3 + offset,
                    0,
            };

            for (int i = 0; i < xs.length; i++) {
                xs[i] -= offseth;
            }
            return xs;
        }

        public double[] getNorthYsRows(double triangleSize, double hexHeight, double offsetv) {
            double ys[];
            double ht3quarter = hexHeight * 3 / 4;

            // Unlike the column version, the rows border closes at y = 0 and has no view-level
            // adjustment.
            ys = new double[]{
                    (.5 + triangleSize) * ht3quarter + 3,
                    (.5 + triangleSize) * ht3quarter + 3,
                    .5 * ht3quarter + 3,
                    (.5 + triangleSize) * ht3quarter + 3,
                    .5 * ht3quarter + 3,
                    ((.5 + triangleSize) * ht3quarter) + 3,
                    .5 * ht3quarter + 3,
                    ((.5 + triangleSize) * ht3quarter) + 3,
                    .5 * ht3quarter + 3,
                    ((.5 + triangleSize) * ht3quarter) + 3,
                    .5 * ht3quarter + 3,
                    ((.5 + 2 * triangleSize) * ht3quarter) + 3,
                    ((.5 + 2 * triangleSize) * ht3quarter) + 3,
                    0,
                    0
            };
            for (int i = 0; i < ys.length; i++) {
                ys[i] -= offsetv;
            }
            return ys;
        }

        public double[] getSouthXsRows(double triangleSize, double hexWidth, double offseth) {
            double offset = (triangleSize % 2 == 0) ? hexWidth / 2 : hexWidth;
            double[] xs = {
                    0,
                    offset,
                    (int) (triangleSize * 1.0 * hexWidth) + offset,
                    triangleSize * 1.5 * hexWidth + offset,
                    triangleSize * 2.0 * hexWidth + offset,
                    triangleSize * 2.5 * hexWidth + offset,
                    triangleSize * 3.0 * hexWidth + offset,
                    triangleSize * 3.5 * hexWidth + offset,
                    triangleSize * 4.0 * hexWidth + offset,
                    triangleSize * 4.5 * hexWidth + offset,
                    triangleSize * 5.0 * hexWidth + offset,
                    triangleSize * 5.5 * hexWidth + offset,
                    triangleSize * 5.5 * hexWidth + hexWidth * 3 + offset,
                    triangleSize * 5.5 * hexWidth + hexWidth * 3 + offset,
                    0,
            };
            for (int i = 0; i < xs.length; i++) {

                xs[i] -= offseth;
            }
            return xs;
        }

        public double[] getSouthYsRows(double triangleSize, double hexHeight, double offsetv) {
            double ys[];
            double ht3quarter = hexHeight * 3 / 4;

            // The tips alternate between 2 and 3 triangle heights. The last three entries sit one
            // 3/4-hex row below the deepest tip, and only the first xs.length of them are drawn.
            ys = new double[]{
                    (.5 + triangleSize) * ht3quarter + 3,
                    (.5 + triangleSize) * ht3quarter + 3,
                    (.5 + 3 * triangleSize) * ht3quarter + 3,
                    ((.5 + 2 * triangleSize) * ht3quarter) + 3,
                    (.5 + 3 * triangleSize) * ht3quarter + 3,
                    ((.5 + 2 * triangleSize) * ht3quarter) + 3,
                    (.5 + 3 * triangleSize) * ht3quarter + 3,
                    ((.5 + 2 * triangleSize) * ht3quarter) + 3,
                    (.5 + 3 * triangleSize) * ht3quarter + 3,
                    ((.5 + 2 * triangleSize) * ht3quarter) + 3,
                    (.5 + 3 * triangleSize) * ht3quarter + 3,
                    (((.5 + 2 * triangleSize) * ht3quarter)) + 3,
                    ((.5 + 2 * triangleSize) * ht3quarter) + 3,
                    ((1.5 + 3 * triangleSize) * ht3quarter) + 3,
                    ((1.5 + 3 * triangleSize) * ht3quarter) + 3,
                    ((1.5 + 3 * triangleSize) * ht3quarter) + 3,
            };
            for (int i = 0; i < ys.length; i++) {
                ys[i] -= offsetv;
            }
            return ys;
        }

        public boolean isInsideLabelBoundingBox(MapLabel ml, Point2D pt) {
            // This converts a scroll value measured against the base tile size into pixels at the
            // current tile size. For example, a value of 500 with a base width of 2000 and a
            // current width of 4000 gives an offset of 1000.
            final double offseth = (hScrollBar.getValue() * computeTotalMapWidthPixelsCurrentTileSize()) / computeTotalMapWidthPixelsBaseTileSize();
            final double offsetv = (vScrollBar.getValue() * computeTotalMapHeightPixelsCurrentTileSize()) / computeTotalMapHeightPixelsBaseTileSize();
            // Hit testing uses the same offsets, tile size and zoom factors as painting, so a
            // click lines up with the drawn label.
            return ml.isInsideLabelBoundingBox(mapData, mapData.getTileWidth(), mapData.getTileHeight(), mapData.getView().getContinentFactor(), mapData.getView().getKingdomFactor(), mapData.getView().getProvinceFactor(), offseth, offsetv, viewLevel, pt);
        }

        /**
         * A plain Canvas reports itself as not resizable. Returning true lets layout parents treat
         * it as resizable.
         */
        @Override
        public boolean isResizable() {
            return true;
        }

        @Override
        public double prefWidth(double height) {
            return getWidth();
        }

        @Override
        public double prefHeight(double width) {
            return getHeight();
        }
    }
}
