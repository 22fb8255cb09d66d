package com.obvibex.ographer.ui;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.undo.PointInt;

import java.awt.Graphics;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ScrollBar;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;

public class MapUI extends BorderPane
{
    private boolean useAlternateIcons = false;
    public final ResizableCanvas canvas;
    public final ScrollBar hScrollBar = new ScrollBar();
    public final ScrollBar vScrollBar = new ScrollBar();
    final MapData mapData;
    /**
     * Both tag filters are semicolon-separated lists, and an empty string turns the filter off.
     */
    String hideTags = "";
    String showTags = "";
    public ViewLevel viewLevel;

    public class ResizableCanvas extends Canvas
    {
        /**
         * Sets the grid colour and line width, then outlines groups of factor tiles.
         */
        private void drawHigherLevelGridHelperSetup(final GraphicsContext gc, Terrain[][] terrain, Color gridcolor, double linewidth, double offseth, double offsetv, double userChosenOffsetX, double userChosenOffsetY, double h, double w, double factor)
        {
            gc.setStroke(gridcolor);
            gc.setLineWidth(linewidth);

            // Offsets are shifted by the user-chosen offset, and the cell is scaled to factor
            // tiles. Passing false adds the extra edge row and column.
            drawHigherLevelGridHelper(gc, offseth - userChosenOffsetX, offsetv - userChosenOffsetY, h, w, factor, w * factor, h * factor, terrain, false);
        }

        /*Used to draw the kingdomFactor level grid outlines or the provinceFactor level grid outlines
         * cf - currentfactor
         */
        private void drawHigherLevelGridHelper(GraphicsContext gc, double offseth, double offsetv, double h, double w, double cf, double wc, double hc, Terrain[][] terrain, boolean iscurrentlevel)
        {
            // With no terrain there are no dimensions to loop over, so nothing is drawn.
            if (terrain == null)
                return;
            //draw the six points of each hexagon outline
            if (mapData.getTileOrientation() == HexOrientation.COLUMNS || (mapData.getTileOrientation() == HexOrientation.SQUARE && mapData.getGrid().getSquare() < 8)) {
                double squareadjforx = 0;
                if (mapData.getTileOrientation() == HexOrientation.SQUARE) {
                    //scale up the square size slightly to avoid drawing double lines
                    squareadjforx = wc * .08;
                    // The square pad is taken from wc before wc is enlarged, so the order matters.
                    // For example, wc = 100 gives a pad of 8 and a drawn width of 133.
                    wc *= 1.33;
                }
                // Higher-level outlines get one extra column so that a partial group at the far
                // edge is still outlined.
                for (int i = 0; i < terrain.length + (iscurrentlevel ? 0 : 1); i++) //iterate over columns
                {
                    double basex = 0;
                    if (mapData.getTileOrientation() == HexOrientation.SQUARE) {
                        basex = (i * w * cf - (w * cf) / 2) - offseth + w / 4 + squareadjforx;
                    } else {
                        // Columns advance by three quarters of the group width. For example, w =
                        // 40 and cf = 3 give a 120-wide cell and a step of 90 per column.
                        basex = (i * w * cf * 3) / 4 - (w * cf) / 2 - offseth + w / 2;    //by 3/4s because the line starts to overlap where it should just connect (looks bad)
                    }

                    // basex only grows with i, so columns left of the view are skipped and the
                    // first column past the right edge ends the loop.
                    if (basex + w * cf < 0)
                        continue;
                    else if (basex - w * cf > getWidth())
                        break;    //if it's outside the visible window, don't draw it!

                    //in an odd column, draw first shifted halfway down
                    double basey = 0;
                    // Odd columns start half a tile lower, so only even columns get the extra row
                    // added for higher-level outlines.
                    for (int j = 0; j < terrain[0].length + (iscurrentlevel || i % 2 == 1 ? 0 : 1); j++) //iterate over rows
                    {
                        basey = j * h * cf - (h * cf) / 2 + (i % 2 == 1 ? (h * cf) / 2 : 0) - offsetv + h / 2;

                        // This tests the tile's bottom edge, so a tile that is only partly above
                        // the view is still drawn. basey grows with j, so once a row starts below
                        // the view the rest of the column is dropped.
                        if ((j + 1) * h * cf - (h * cf) / 2 + (i % 2 == 1 ? (h * cf) : (h * cf) / 2) - offsetv + h / 2 < 0)
                            continue;
                        else if (basey > getHeight())
                            break;    //if it's outside the visible window, don't draw it!

                        // The vertices run left middle, top left, top right, right middle, bottom
                        // right, bottom left, giving a flat-topped hexagon wc wide and hc tall.
                        double xs[] = {
                                basex,
                                basex + wc / 4,
                                basex + (wc * 3) / 4,
                                basex + wc,
                                basex + (wc * 3) / 4,
                                basex + wc / 4
                        };
                        double ys[] = {
                                basey + hc / 2,
                                basey,
                                basey,
                                basey + hc / 2,
                                basey + hc,
                                basey + hc
                        };
                        gc.strokePolygon(xs, ys, xs.length);
                    }
                }
            } else //ROWS tileOrientation, and SQUARE grids with a square setting of 8 or more
            {
                double squareadjfory = 0;
                if (mapData.getTileOrientation() == HexOrientation.SQUARE) {
                    //scale up the square size slightly to avoid drawing double lines
                    squareadjfory = hc * .08;
                    // The pad comes from hc before hc is enlarged. For example, hc = 60 gives a
                    // pad of 4.8 and a drawn height of 79.8.
                    hc *= 1.33;
                }
                for (int i = 0; i < terrain.length + (iscurrentlevel ? 0 : 1); i++) //iterate over columns
                {
                    for (int j = 0; j < terrain[0].length + (iscurrentlevel || i % 2 == 1 ? 0 : 1); j++) //iterate over rows
                    {
                        //in an odd row, shift the tile halfway across
                        double basex = i * w * cf - (w * cf) / 2 + (j % 2 == 1 ? (w * cf) / 2 : 0) - offseth + w / 2;
                        // Each tile's x depends on its row's parity, so x does not grow steadily
                        // with j. An off-screen tile is skipped with continue rather than ending
                        // the loop.
                        if (basex + w * cf < 0 || basex - w * cf > getWidth())
                            continue;    //if it's outside the visible window, don't draw it!

                        double basey = 0;
                        if (mapData.getTileOrientation() == HexOrientation.SQUARE) {
                            basey = j * h * cf - (h * cf) / 2 - offsetv + h / 4 + squareadjfory;
                        } else //HexOrientation.ROWS
                        {
                            // Rows advance by three quarters of the group height. For example, h =
                            // 40 and cf = 3 give a step of 90.
                            basey = (j * h * cf * 3) / 4 - (h * cf) / 2 - offsetv + h / 2;    //by 3/4s because the line starts to overlap where it should just connect (looks bad)
                        }
                        if (basey + h * cf < 0 || basey - h * cf > getHeight())
                            continue;    //if it's outside the visible window, don't draw it!

                        // The vertices run upper left, top point, upper right, lower right, bottom
                        // point, lower left, giving a pointy-topped hexagon.
                        double xs[] = {
                                basex,
                                basex + wc / 2,
                                basex + wc,
                                basex + wc,
                                basex + wc / 2,
                                basex
                        };
                        double ys[] = {
                                basey + hc / 4,
                                basey,
                                basey + hc / 4,
                                basey + (hc * 3) / 4,
                                basey + hc,
                                basey + (hc * 3) / 4
                        };
                        gc.strokePolygon(xs, ys, xs.length);
                    }
                }
            }
        }

        private void drawSelectionControlPoints(GraphicsContext gc, Feature selectedf, Point2D pt, double w, double h)
        {
            //Draw centerpoint
            double d = Math.min(w, h);
            // The centre uses whatever fill gc already holds, and the handles after it use
            // translucent red.
            gc.fillOval(pt.getX() - d / 2, pt.getY() - d / 2, d, d);

            gc.setFill(new Color(1, .0, .0, .5));

            //Draw the corner points
            Rotate rotate = new Rotate();
            // Corners are rotated about the centre by the feature's rotation in degrees, so the
            // handles follow the rotated outline.
            rotate.setAngle(selectedf.getRotate());
            rotate.setPivotX(pt.getX());
            rotate.setPivotY(pt.getY());

            Point2D pt1 = rotate.transform(pt.getX() - w / 2, pt.getY() - h / 2);
            Point2D pt2 = rotate.transform(pt.getX() + w / 2, pt.getY() + h / 2);
            Point2D pt3 = rotate.transform(pt.getX() - w / 2, pt.getY() + h / 2);
            Point2D pt4 = rotate.transform(pt.getX() + w / 2, pt.getY() - h / 2);

            // Corner handles are drawn only for a non-negative scale. The rotate handle is always
            // drawn.
            if (selectedf.getScale() >= 0) {
                gc.fillOval(pt1.getX() - 3, pt1.getY() - 3, 6, 6);
                gc.fillOval(pt2.getX() - 3, pt2.getY() - 3, 6, 6);
                gc.fillOval(pt3.getX() - 3, pt3.getY() - 3, 6, 6);
                gc.fillOval(pt4.getX() - 3, pt4.getY() - 3, 6, 6);
            }
            //Draw the rotate handle
            double diffx = Math.cos(Math.toRadians(selectedf.getRotate())) * w / 2;
            double diffy = Math.sin(Math.toRadians(selectedf.getRotate())) * w / 2;

            gc.setStroke(new Color(.0, .0, .0, .5));
            gc.setLineWidth(1);

            gc.moveTo(pt.getX(), pt.getY());
            gc.lineTo(pt.getX() + diffx, pt.getY() + diffy);
            gc.fillOval(pt.getX() + diffx - 3, pt.getY() + diffy - 3, 6, 6);

            // Outlines are drawn after all fills so the rings stay on top.
            if (selectedf.getScale() >= 0) {
                gc.strokeOval(pt1.getX() - 3, pt1.getY() - 3, 6, 6);
                gc.strokeOval(pt2.getX() - 3, pt2.getY() - 3, 6, 6);
                gc.strokeOval(pt3.getX() - 3, pt3.getY() - 3, 6, 6);
                gc.strokeOval(pt4.getX() - 3, pt4.getY() - 3, 6, 6);
            }
            gc.strokeOval(pt.getX() + diffx - 3, pt.getY() + diffy - 3, 6, 6);
        }

        //Draw the control points
        private void drawSelectionControlPoints(GraphicsContext gc, List<Point2D> points, boolean rotateOnly)
        {
            // With rotateOnly set, the first four points are skipped and only points from index
            // four on get handles.
            int start = rotateOnly ? 4 : 0;

            // A null list draws nothing.
            if (points == null)
                return;

            for (int i = start; i < points.size(); i++) {
                Point2D pt = points.get(i);

                //Draw the corner points
                gc.setFill(new Color(1, .0, .0, .5));
                gc.fillOval(pt.getX() - 3, pt.getY() - 3, 6, 6);

                gc.setStroke(new Color(.0, .0, .0, .5));
                gc.setLineWidth(1);
                gc.strokeOval(pt.getX() - 3, pt.getY() - 3, 6, 6);
            }
        }

        private void paintOverviewBox(Graphics gc, double hexWidth, double hexHeight)
        {
            // paints the overview box, translucent green with a yellow border
            java.awt.Color c = new java.awt.Color(0, 255, 0, 80);
            gc.setColor(c);
            // Scroll values are scaled as model units of 300 per tile into overview pixels. For
            // example, a value of 600 with hexWidth 10 gives x = 20.
            Point2D pt = new Point2D(hScrollBar.getValue() * hexWidth / 300, vScrollBar.getValue() * hexHeight / 300);
            gc.fillRect((int) pt.getX(), (int) pt.getY(),
                    (int) (canvas.getWidth() * hexWidth / mapData.getTileWidth()), (int) (canvas.getHeight() * hexHeight / mapData.getTileHeight()));
            gc.setColor(java.awt.Color.YELLOW);
            // The yellow border is drawn one pixel outside the translucent fill.
            gc.drawRect((int) pt.getX() - 1, (int) pt.getY() - 1,
                    (int) (canvas.getWidth() * hexWidth / mapData.getTileWidth()) + 1, (int) (canvas.getHeight() * hexHeight / mapData.getTileHeight()) + 1);
        }

        private void drawFeatures(GraphicsContext gc, double offseth, double offsetv, double hexHeight, double hexWidth, Collection<Feature> layerfeatures, Rectangle windowbounds)
        {
            if (layerfeatures == null || layerfeatures.size() == 0) return;
            for (Feature f : layerfeatures) {
                //skip features that are not shown at the current ViewLevel
                if (viewLevel == ViewLevel.WORLD && !f.isWorld() ||
                        viewLevel == ViewLevel.CONTINENT && !f.isContinent() ||
                        viewLevel == ViewLevel.KINGDOM && !f.isKingdom() ||
                        viewLevel == ViewLevel.PROVINCE && !f.isProvince()) {
                    continue;
                }
                Point2D floc = f.getLocation(viewLevel);
                if (floc == null) continue;

                //check and see if the features are currently on screen
                double fw = f.getScaleFallbackType() * 3;
                double fth = f.getScaleHtFallbackType();
                // When no separate height scale is set, the width scale is used for the height.
                if (fth <= 0) fth = f.getScaleFallbackType();
                double fh = fth * 3;
                Bounds flocrect = new BoundingBox(floc.getX() - fw, floc.getY() - fh, fw * 2, fh * 2);
                // A feature outside the window is still kept if its label may reach into the
                // window.
                if (!windowbounds.intersects(flocrect)) {
                    //if the features aren't on screen, BUT their labels might be...
                    if (f.getLabel() == null || "".equals(f.getLabel().getText()) || !mapData.getShow().isFeatureLabels())
                        continue;

                    //calculate the bounds of the labels
                    Point2D modelpt = f.getLocation(viewLevel);
                    if (modelpt == null) return;
                    MapLabel label = f.getLabel();
                    // The font is set before placement because the default label position reads
                    // gc's font size.
                    gc.setFont(label.getFont(mapData, hexHeight, viewLevel, 1, 1));

                    //check if the label is within the window
                    if (label.getLocationAndScaleByViewLevel() == null || label.getLocation(viewLevel) == null)
                        label.setLocationAndScale(viewLevel, new Point2D(modelpt.getX(),
                                modelpt.getY() + f.getLabelDistance() / 100.0 * 300 + gc.getFont().getSize() / 2.0 * 300 / hexHeight), label.getScale(viewLevel));

                    Text text = label.getTextObjectQuick(mapData, viewLevel, label.getLocation(viewLevel).getX(), label.getLocation(viewLevel).getY(),
                            hexHeight, mapData.getView().getContinentFactor(), mapData.getView().getKingdomFactor(), mapData.getView().getProvinceFactor(), true);
                    if (text == null) continue;
                    Bounds b = text.getBoundsInLocal();
                    double x = b.getMinX() + b.getWidth() / 2 * 300 / hexWidth;
                    double y = b.getMinY() + b.getHeight() / 2 * 300 / hexHeight;
                    double maxwh = Math.max(b.getWidth() * 300, b.getHeight() * 300);
                    // The label test uses a square whose side is the larger text dimension, so
                    // rotated or wide text is kept if it might show.
                    if (!windowbounds.intersects(x - maxwh / 2, y - maxwh / 2, maxwh, maxwh))
                        continue;
                }
                // Tag filters only apply to tagged objects, so untagged ones ignore show and hide
                // tags. Show tags are checked before hide tags, so matching both hides the object.
                if (f.isGmOnly() && !mapData.getShow().isGMOnly())
                    continue;
                else if (!f.getTags().equals("")) {
                    //Check if it matches the show tags
                    if (!showTags.equals("")) {
                        String[] showTagArray = showTags.split(";");
                        boolean found = doesObjectMatchTags(f.getTags(), showTagArray);
                        //if it does not include at least one of the query tags, skip it
                        if (!found) continue;
                    }
                    //Check if it matches hide tags
                    if (!hideTags.equals("")) {
                        String[] hideTagArray = hideTags.split(";");
                        boolean found = doesObjectMatchTags(f.getTags(), hideTagArray);
                        //if it includes at least one of the query tags, skip it
                        if (found) continue;
                    }
                }

                Point2D tilecenterpt = null;

                // Fill-bottom features are anchored to the centre of the tile that holds their
                // location. Otherwise a null centre is passed to paint.
                if (f.isFillHexBottom()) {
                    final PointInt tilecoord = mapData.getTerrainFromModelPt(floc.getX(), floc.getY());
                    tilecenterpt = calculateTerrainPointXY(tilecoord.getX(), tilecoord.getY(), offseth, offsetv, hexWidth, hexHeight);
                    //offset the drawing to the center of the hex
                    tilecenterpt = tilecenterpt.add(hexWidth / 2, hexHeight / 2);
                }

                f.paint(gc, mapData, hexWidth, hexHeight, offseth, offsetv, mapData.getTileOrientation(), viewLevel, mapData.getShow().isGMOnlyGlow(), mapData.getShow().isFeatureLabels(), useAlternateIcons, tilecenterpt);
            }
        }

        private void drawLabels(GraphicsContext gc, MapData md, double offseth, double offsetv, double hexHeight, double hexWidth, List<MapLabel> labels, Rectangle windowbounds)
        {
            if (labels == null) return;
            for (MapLabel ml : labels) {
                // Labels with no position at this level are skipped before the level flags are
                // checked.
                if (ml.getLocation(viewLevel) == null) continue;
                if (getViewLevel() == ViewLevel.WORLD && !ml.isWorld() ||
                        getViewLevel() == ViewLevel.CONTINENT && !ml.isContinent() ||
                        getViewLevel() == ViewLevel.KINGDOM && !ml.isKingdom() ||
                        getViewLevel() == ViewLevel.PROVINCE && !ml.isProvince())
                    continue;
                final Text text = ml.getTextObjectQuick(md, viewLevel, ml.getLocation(viewLevel).getX(), ml.getLocation(viewLevel).getY(),
                        hexHeight, mapData.getView().getContinentFactor(), mapData.getView().getKingdomFactor(), mapData.getView().getProvinceFactor(), true);
                if (text == null) continue;
                Bounds b = text.getBoundsInLocal();
                double x = b.getMinX() + b.getWidth() / 2 * 300 / hexWidth;
                double y = b.getMinY() + b.getHeight() / 2 * 300 / hexHeight;
                double maxwh = Math.max(b.getWidth() * 300, b.getHeight() * 300);
                // This culls by text bounds before the GM and tag checks, so hidden labels cost a
                // text layout.
                if (!windowbounds.intersects(x - maxwh / 2, y - maxwh / 2, maxwh, maxwh))
                    continue;
                if (ml.isGmOnly() && !mapData.getShow().isGMOnly())
                    continue;
                else if (!ml.getTags().equals("")) {
                    //Check if it matches the show tags
                    if (!showTags.equals("")) {
                        String[] showTagArray = showTags.split(";");
                        boolean found = doesObjectMatchTags(ml.getTags(), showTagArray);
                        //if it does not include at least one of the query tags, skip it
                        if (!found) continue;
                    }
                    //Check if it matches hide tags
                    if (!hideTags.equals("")) {
                        String[] hideTagArray = hideTags.split(";");
                        boolean found = doesObjectMatchTags(ml.getTags(), hideTagArray);
                        //if it includes at least one of the query tags, skip it
                        if (found) continue;
                    }
                }
                ml.paint(gc, md, hexWidth, hexHeight, offseth, offsetv, viewLevel, mapData.getTileOrientation(),
                        mapData.getView().getContinentFactor(), mapData.getView().getKingdomFactor(),
                        mapData.getView().getProvinceFactor(), mapData.getShow().isGMOnlyGlow());
            }
        }

        private Rectangle getWindowOffsetBounds(double offseth, double offsetv, double hexHeight, double hexWidth)
        {
            //offset values are in pixels, but all the features themselves are in model units (300 per tile)
            double w = getWidth() * 300 / hexWidth;
            double h = getHeight() * 300 / hexHeight;
            offseth = offseth * 300 / hexWidth;
            offsetv = offsetv * 300 / hexHeight;
            return new Rectangle(offseth, offsetv, w, h);
        }

        /* Helper method that draws the given shapes
         * iterates through the dataset and fills out the gc along the way
         */
        private void drawShapeHelper(GraphicsContext gc, List<MapShape> shapes, double offseth, double offsetv, double hexHeight, double hexWidth, ViewLevel vl, Rectangle windowbounds, boolean expedited)
        {
            if (shapes == null || shapes.size() == 0) {
                return;
            }
            // Stroke and line width are saved here and restored after all shapes are drawn.
            final Paint origstroke = gc.getStroke();
            final double origlinewidth = gc.getLineWidth();
            // One image cache is shared by every shape in a single call and dropped afterwards.
            final Map<String, WritableImage> imagecache = new HashMap<>();
            int numskipped = 0;
            for (MapShape ms : shapes) {
                numskipped += drawShape(gc, offseth, offsetv, hexHeight, hexWidth, windowbounds, imagecache, ms, vl, expedited);
            }

            gc.setStroke(origstroke);
            gc.setLineWidth(origlinewidth);
            // Dashes are not saved, so they are always cleared, not restored.
            gc.setLineDashes(null);	//undo the dashes, if any
        }

        private final HashMap<String, Color> textureColors = new HashMap<>();

    }
}
