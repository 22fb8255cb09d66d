package com.obvibex.ographer.ui;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapKeyEntry;
import com.obvibex.ographer.map.MapKeyType;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.util.Pair;

public class MapUI extends BorderPane {

    private boolean useAlternateIcons = false;

    final MapData mapData;
    public ViewLevel viewLevel;

    /**
     * Canvas whose drawing reads the enclosing MapUI's mapData and viewLevel.
     */
    public class ResizableCanvas extends Canvas {

        /**
         * Draw centered at provided pt the configured Map Key 
         * @param gc
         * @param offseth
         * @param offsetv
         * @param windowbounds
         */
        private void drawMapKey(GraphicsContext gc, double offseth, double offsetv, Rectangle windowbounds) {
            // The title, scale and labels are all drawn starting from their x position.
            gc.setTextAlign(TextAlignment.LEFT);
            if(mapData.getMapKeySettings() == null) return;
            
            //Don't draw if height is 0 or 1, allow taller
            int ht = mapData.getMapKeySettings().height;
            // ht is the number of rows per column. It also sets the background height.
            if(ht <= 1) return;
            
            Double posx = mapData.getMapKeySettings().positionx;
            Double posy = mapData.getMapKeySettings().positiony;
            ViewLevel vl = mapData.getMapKeySettings().viewlevel;
            // posx and posy are used as a grid position and turned into a model point here.
            Pair<Double, Double> mapkeymodelpt = getModelPtFromTerrain(posx, posy); //TODO, currently using posx/posy as grid position for placing labels
            Map<String, WritableImage> imagecache = new HashMap<>();
            
            // The key's position belongs to its own view level. This factor rescales it to the
            // level being shown.
            double conversionfactor = MapObject.getConversionFactor(viewLevel, vl,
                    mapData.getView().getContinentFactor(),
                    mapData.getView().getKingdomFactor(), mapData.getView().getProvinceFactor());
            
            //Modify factor by view factor to calculate new mappings from viewing location to current
            double xposition = mapkeymodelpt.getKey() *conversionfactor;
            double yposition = mapkeymodelpt.getValue() *conversionfactor;
            
            //Map keys
            Map<String, MapKeyEntry> entries = mapData.getMapKeySettings().entries;   
            //Sort keys by order number
            Map<Integer, MapKeyEntry> sortedentries = new TreeMap<>();
            
            //Widest label width for the entry font
            double wideststring = 0;
            Font font;
            
            //Get default font for maps
            font = Font.font(mapData.getMapKeySettings().entryFontFace,
                    mapData.getMapKeySettings().entryFontBold?FontWeight.BOLD:FontWeight.NORMAL,
                    mapData.getMapKeySettings().entryFontItalic?FontPosture.ITALIC:FontPosture.REGULAR,
                    mapData.getTileHeight() * mapData.getMapKeySettings().entryScale / 100.0);
            // Font size follows tile height: a 60 px tile at a scale of 50 gives a 30 px font.
            gc.setFont(font);
            
            
            //For measuring text size
            Text texttest = new Text();
            texttest.setFont(font);

            // Every entry is measured, so all columns share the widest label's width.
            for(MapKeyEntry mke: entries.values()) {
                texttest.setText(mke.getLabel());
                double w = texttest.getLayoutBounds().getWidth();
                if(w > wideststring) {
                    wideststring = w;
                }
                // Entries with an order of 0 or less are never drawn, but their labels still widen
                // the columns above. Two entries with the same order share one TreeMap key, so
                // only one of them is kept.
                if(mke.getOrder() > 0) { //Put all positive order entries in sorted list
                    sortedentries.put(mke.getOrder(), mke);
                }
            }
            // Columns are the entry count divided by rows per column, rounded up: 7 entries with a
            // height of 3 give 2 full columns plus 1 for the remainder, so 3.
            int numcolumns = (sortedentries.size() / ht);
            if((sortedentries.size() % ht) > 0) { //Handle remainders
                numcolumns++;
            }

            //Size of one map key row in model units
            final double GRIDPIXELS = 300; 
            
            // Screen pixels are turned into model units at 300 per tile: a 20 px tall label with a
            // 60 px tile height gives 100 model units. The widest label is converted the same way
            // against tile width.
            double textheight = texttest.getLayoutBounds().getHeight() *GRIDPIXELS / mapData.getTileHeight();
            // The screen width is kept before conversion because the background rectangle is sized
            // in screen pixels.
            double wideststringscreen = wideststring;
            wideststring = wideststring *GRIDPIXELS / mapData.getTileWidth();
            Point2D screenpt = getScreenCoordsFromModelCoords(xposition, yposition, offseth, offsetv, (double)mapData.getTileWidth(), (double)mapData.getTileHeight());
            //Draw background
            Color fill = mapData.getMapKeySettings().backgroundColor;
            // Opacity is stored as a percentage, so it must stay within 0 to 100 or the Color
            // constructor throws. The cast keeps the division from truncating to 0.
            fill = new Color(fill.getRed(), fill.getGreen(), fill.getBlue(), ((double)mapData.getMapKeySettings().backgroundOpacity / 100));
            // The background starts half a tile left of and one tile above the key point. With 60
            // px tiles, a 100 px widest label, 2 columns and a height of 3 it is 2*(100+80)+60 =
            // 420 px wide and 3*60+105 = 285 px tall.
            gc.setFill(fill);
            
            
            //Each column holds an icon, spacing and the widest label; extra height leaves room for title and scale
            gc.fillRect(screenpt.getX() - mapData.getTileWidth()/2.0, screenpt.getY() - mapData.getTileHeight(), (numcolumns *(wideststringscreen + 4.0*mapData.getTileWidth()/3.0)) + mapData.getTileWidth(), (ht *mapData.getTileHeight())+1.75*mapData.getTileHeight());
                   
            
            //Draw title
            drawMapKeyTitle(gc, screenpt);

            //Draw scale below the title, or beside it if there are several columns
            screenpt = (numcolumns == 1) ? getScreenCoordsFromModelCoords(xposition, yposition +GRIDPIXELS, offseth, offsetv, (double)mapData.getTileWidth(), (double)mapData.getTileHeight()) : getScreenCoordsFromModelCoords(xposition +400.0 + wideststring, yposition, offseth, offsetv, (double)mapData.getTileWidth(), (double)mapData.getTileHeight());
            // With one column the scale goes one row below the title. With more it sits on the
            // title row, shifted by one column step.
            drawMapKeyScale(gc, screenpt);

            //Loop through drawing entries based on Order all moved if title is 2 rows tall instead of 1
            double ypositionorig = yposition;
            // With one column the first entry starts below the scale row. Otherwise entries share
            // the title row's top, beside the scale.
            yposition = (numcolumns == 1) ? yposition + GRIDPIXELS : yposition;
            yposition += 75; //some padding for spacing from edges of grid (block)
            
            //yposition and x change here
            double wpt75 = mapData.getTileWidth()*0.75;
            double hpt75 = mapData.getTileHeight()*0.75;
            for(MapKeyEntry mke: sortedentries.values()) {
                if(mke.getOrder() > 0) {
                    //Ordered
                    
                    //If too tall, move to next column
                    if(yposition > ypositionorig + ht*GRIDPIXELS) {
                        yposition = (numcolumns == 1) ? ypositionorig + GRIDPIXELS : ypositionorig;
                        yposition += 75; //some padding for spacing from edges of grid (block)
                        // One column step is 400 model units plus the widest label in model units,
                        // which leaves room for the 300 unit icon box and the label drawn at +310.
                        xposition +=400.0 + wideststring;
                    }
                    if(MapKeyType.EE_TERRAIN == mke.getType()) {
                        //Draw Terrain EE_TERRAIN
                        Terrain t = new Terrain(mke.getKey(), false);
                        t.setBackgroundColor(mke.getColor());
                        screenpt = getScreenCoordsFromModelCoords(xposition, yposition, offseth, offsetv, (double)mapData.getTileWidth(), (double)mapData.getTileHeight());
                        t.paint(gc, -1, -1, screenpt.getX(), screenpt.getY(), mapData.getTileWidth(), mapData.getTileHeight(), wpt75, hpt75, Color.BLACK, mapData.getTileOrientation(), true, true, true, null, isUseAlternateIcons(), null);
                    }
                    if(MapKeyType.LL_FEATURE == mke.getType()) {
                        //Draw Terrain LL_FEATURE
                        Terrain t = new Terrain("Blank", false);
                        t.setBackgroundColor(mke.getColor());
                        screenpt = getScreenCoordsFromModelCoords(xposition, yposition, offseth, offsetv, (double)mapData.getTileWidth(), (double)mapData.getTileHeight());
                        t.paint(gc, -1, -1, screenpt.getX(), screenpt.getY(), mapData.getTileWidth(), mapData.getTileHeight(), wpt75, hpt75, Color.BLACK, mapData.getTileOrientation(), true, true, true, null, isUseAlternateIcons(), null);
                        //Draw icon on top of ^
                        Feature f = new Feature(mke.getKey());
                        // The feature is placed at +150, the centre of the 300 unit row box, so it
                        // sits on the blank tile drawn just before it.
                        f.setLocation(getViewLevel(), new Point2D(xposition+150, yposition+150));
                        f.setScale(mke.getScale());
                        f.paint(gc, mapData, mapData.getTileWidth(), mapData.getTileHeight(), offseth, offsetv, mapData.getTileOrientation(), viewLevel, false, false, useAlternateIcons, null);
                    }
                    if(MapKeyType.SS_SHAPE == mke.getType()) {
                        //Draw shape SS_SHAPE
                        MapShape ms = null;
                        for(MapShape m: mapData.getShapes()) {
                            if(m.getTags().equals(mke.getKey())) {
                                // The first shape whose tags equal the entry key is used. If none
                                // matches, only the label is drawn for this entry.
                                ms = m.clone();
                                break;
                            }
                        }
                        if(ms != null) { //just in case, it should be non-null
                            if(ms.getShape() instanceof Polygon){
                                Polygon p = (Polygon)ms.getShape();
                                ObservableList<Double> pts = p.getPoints();
                                pts.remove(0, pts.size());
                                // The polygon is replaced by a square inset 25 units inside the
                                // row box, from (+25,+25) to (+275,+275).
                                pts.add(xposition +25d); //+25 to center in box with margins
                                pts.add(yposition +25d);
                                pts.add(xposition +25d); //+25 to center in box with margins
                                pts.add(yposition +GRIDPIXELS-25d);
                                pts.add(xposition +GRIDPIXELS-25d);
                                pts.add(yposition +GRIDPIXELS-25d);
                                pts.add(xposition +GRIDPIXELS-25d);
                                pts.add(yposition +25d);
                            }
                            if(ms.getShape() instanceof Path){
                                Path p = (Path)ms.getShape();
                                p.getElements().remove(0, p.getElements().size());
                                // A path becomes a horizontal line across the middle of the row
                                // box, from +25 to +275 at +150.
                                MoveTo mt = new MoveTo(xposition +25d, yposition +GRIDPIXELS/2d);
                                p.getElements().add(mt);
                                LineTo lt = new LineTo(xposition +GRIDPIXELS-25d, yposition +GRIDPIXELS/2d);
                                p.getElements().add(lt);
                            }
                            if(ms.getShape() instanceof Arc){
                                Arc a = (Arc)ms.getShape();
                                // An arc is centred on the box's inset corner with a radius of
                                // 250.
                                a.setCenterX(xposition +25d); //+25 to center in box with margins
                                a.setCenterY(yposition +25d);
                                a.setRadiusX(GRIDPIXELS-50d); //-50 for margins
                                a.setRadiusY(GRIDPIXELS-50d);
                            }
                            // Shapes of any other type are drawn with their own geometry. The
                            // image cache is shared by every shape in this one key.
                            drawShape(gc, offseth, offsetv, mapData.getTileHeight(), mapData.getTileWidth(), windowbounds, imagecache, ms, viewLevel, false);
                        }
                    }
                    //Draw text
                    String text = mke.getLabel();
                    // The label starts just right of the 300 unit icon box, with its baseline half
                    // a text height below the row's centre.
                    screenpt = getScreenCoordsFromModelCoords(xposition +310, yposition+150+textheight/2, offseth, offsetv, (double)mapData.getTileWidth(), (double)mapData.getTileHeight());
                    
                    //Setup entry text font
                    font = Font.font(mapData.getMapKeySettings().entryFontFace,
                            mapData.getMapKeySettings().entryFontBold?FontWeight.BOLD:FontWeight.NORMAL,
                            mapData.getMapKeySettings().entryFontItalic?FontPosture.ITALIC:FontPosture.REGULAR,
                            mapData.getTileHeight() * mapData.getMapKeySettings().entryScale / 100.0);
                    // The font and fill are set again for every label because the icon painting
                    // above draws on the same GraphicsContext.
                    gc.setFont(font);
                    gc.setFill(mapData.getMapKeySettings().entryFontColor);
                    // Lift the text by a tenth of a tile height in screen pixels.
                    gc.fillText(text, screenpt.getX(), screenpt.getY() - mapData.getTileHeight() /10.0);
                   
                    //Move to next entry row
                    yposition +=GRIDPIXELS;
                }
            }
            resetOverview();
        }
        
        /**
         * Draws the scale text with its own font settings, with the baseline at the given screen
         * point.
         */
        private void drawMapKeyScale(GraphicsContext gc, Point2D screenpt) {
            String scale = mapData.getMapKeySettings().scaleText; 
            
            //Setup isn't global, each entry on the Map Key must indicate font, size, bold/italics.
            Font font = Font.font(mapData.getMapKeySettings().scaleFontFace,
                    mapData.getMapKeySettings().scaleFontBold?FontWeight.BOLD:FontWeight.NORMAL,
                    mapData.getMapKeySettings().scaleFontItalic?FontPosture.ITALIC:FontPosture.REGULAR,
                    mapData.getTileHeight() * mapData.getMapKeySettings().scaleScale / 100.0);
            gc.setFont(font);
            gc.setFill(mapData.getMapKeySettings().scaleFontColor);
            gc.fillText(scale, screenpt.getX(), screenpt.getY());
        }
        
        /**
         * Draws the title text with its own font settings, with the baseline at the given screen
         * point.
         */
        private void drawMapKeyTitle(GraphicsContext gc, Point2D screenpt) {
            String title = mapData.getMapKeySettings().titleText; 
            
            //Setup isn't global, each entry on the Map Key must indicate font, size, bold/italics.
            Font font = Font.font(mapData.getMapKeySettings().titleFontFace,
                    mapData.getMapKeySettings().titleFontBold?FontWeight.BOLD:FontWeight.NORMAL,
                    mapData.getMapKeySettings().titleFontItalic?FontPosture.ITALIC:FontPosture.REGULAR,
                    mapData.getTileHeight() * mapData.getMapKeySettings().titleScale / 100.0);
            gc.setFont(font);
            gc.setFill(mapData.getMapKeySettings().titleFontColor);
            gc.fillText(title, screenpt.getX(), screenpt.getY());
        }
        
        //Draw Grid Higher levels
        private void drawHigherLevelGrid(GraphicsContext gc, double offseth, double offsetv, double h, double w) {
            // Grid width and color index 0 is the grid of the level being shown. Indexes 1 to 3
            // outline the levels one, two and three above it. A width of 0 turns that level off.
            // In province view, index 3 is read, so both arrays need four entries.
            double cf, wf, kf;
            double userChosenOffsetX, userChosenOffsetY;
            double pf;

            if (mapData.getGrid().getWidth()[0] != 0) {
                gc.setStroke(mapData.getGrid().getColor()[0]);
                gc.setLineWidth(mapData.getGrid().getWidth()[0]);
                drawHigherLevelGridHelper(gc, offseth, offsetv, h, w, 1, w, h, mapData.getTerrain(viewLevel), true);
            }
            if (viewLevel == ViewLevel.CONTINENT) {
                //Continent Primary
                if (mapData.getGrid().getWidth()[1] != 0) {
                    //World outlines over continents
                    cf = mapData.getView().getContinentFactor();

                    // The user offset is in cells. Hex columns advance by 0.75 of a width and hex
                    // rows by 0.75 of a height, so an offset of 2 with 60 px tiles in columns is
                    // 90 px across.
                    userChosenOffsetX = mapData.getTileOrientation() == HexOrientation.COLUMNS ?  mapData.getView().getGridOffsetWorldContinentX() *w*0.75 :  mapData.getView().getGridOffsetWorldContinentX() *w;
                    userChosenOffsetY = mapData.getTileOrientation() == HexOrientation.COLUMNS ?  mapData.getView().getGridOffsetWorldContinentY() *h :  mapData.getView().getGridOffsetWorldContinentY() *h*0.75;
                    drawHigherLevelGridHelperSetup(gc, mapData.getTerrain(ViewLevel.WORLD), mapData.getGrid().getColor()[1], mapData.getGrid().getWidth()[1], offseth, offsetv, userChosenOffsetX, userChosenOffsetY, h, w, cf);
                }
            }

            if (viewLevel == ViewLevel.KINGDOM) {
                //Continent L1
                if (mapData.getGrid().getWidth()[1] != 0) {
                    //Draw continents
                    kf = mapData.getView().getKingdomFactor();
                    
                    userChosenOffsetX = mapData.getTileOrientation() == HexOrientation.COLUMNS ?  mapData.getView().getGridOffsetContinentKingdomX() *w*0.75 :  mapData.getView().getGridOffsetContinentKingdomX() *w;
                    userChosenOffsetY = mapData.getTileOrientation() == HexOrientation.COLUMNS ?  mapData.getView().getGridOffsetContinentKingdomY() *h :  mapData.getView().getGridOffsetContinentKingdomY() *h*0.75;
                    
                    drawHigherLevelGridHelperSetup(gc, mapData.getTerrain(ViewLevel.CONTINENT), mapData.getGrid().getColor()[1], mapData.getGrid().getWidth()[1], offseth, offsetv, userChosenOffsetX, userChosenOffsetY, h, w, kf);
                }
                //World L2
                if (mapData.getGrid().getWidth()[2] != 0) {
                    // The scale factor for a level several steps up is the product of the factors
                    // in between. With continent 10 and kingdom 5, one world cell spans 50 kingdom
                    // cells.
                    wf = mapData.getView().getContinentFactor()
                            * mapData.getView().getKingdomFactor();
                    userChosenOffsetX = mapData.getTileOrientation() == HexOrientation.COLUMNS ?  mapData.getView().getGridOffsetWorldKingdomX() *w*0.75 :  mapData.getView().getGridOffsetWorldKingdomX() *w;
                    userChosenOffsetY = mapData.getTileOrientation() == HexOrientation.COLUMNS ?  mapData.getView().getGridOffsetWorldKingdomY() *h :  mapData.getView().getGridOffsetWorldKingdomY() *h*0.75;
                    
                    drawHigherLevelGridHelperSetup(gc, mapData.getTerrain(ViewLevel.WORLD), mapData.getGrid().getColor()[2], mapData.getGrid().getWidth()[2], offseth, offsetv, userChosenOffsetX, userChosenOffsetY, h, w, wf);
                }
            }

            // In province view all three factors multiply for world outlines. With factors 10, 5
            // and 4, one world cell spans 200 province cells.
            if (viewLevel == ViewLevel.PROVINCE) {
                //Kingdom L1
                if (mapData.getGrid().getWidth()[1] != 0) {
                    //Draw Kingdoms                    
                    pf = mapData.getView().getProvinceFactor();
                    
                    //offset user chosen base on Tile Orientation
                    userChosenOffsetX = mapData.getTileOrientation() == HexOrientation.COLUMNS ?  mapData.getView().getGridOffsetKingdomProvinceX() *w*0.75 :  mapData.getView().getGridOffsetKingdomProvinceX() *w;
                    userChosenOffsetY = mapData.getTileOrientation() == HexOrientation.COLUMNS ?  mapData.getView().getGridOffsetKingdomProvinceY() *h :  mapData.getView().getGridOffsetKingdomProvinceY() *h*0.75;
                    
                    drawHigherLevelGridHelperSetup(gc, mapData.getTerrain(ViewLevel.KINGDOM), mapData.getGrid().getColor()[1], mapData.getGrid().getWidth()[1], offseth, offsetv, userChosenOffsetX, userChosenOffsetY, h, w, pf);
                }
                //Continent L2
                if (mapData.getGrid().getWidth()[2] != 0) {
                    //Draw continents outlines 
                    kf = mapData.getView().getKingdomFactor() * mapData.getView().getProvinceFactor();
                    
                    userChosenOffsetX = mapData.getTileOrientation() == HexOrientation.COLUMNS ?  mapData.getView().getGridOffsetContinentKingdomX() *w*0.75 :  mapData.getView().getGridOffsetContinentKingdomX() *w;
                    userChosenOffsetY = mapData.getTileOrientation() == HexOrientation.COLUMNS ?  mapData.getView().getGridOffsetContinentKingdomY() *h :  mapData.getView().getGridOffsetContinentKingdomY() *h*0.75;
                    
                    drawHigherLevelGridHelperSetup(gc, mapData.getTerrain(ViewLevel.CONTINENT), mapData.getGrid().getColor()[2], mapData.getGrid().getWidth()[2], offseth, offsetv, userChosenOffsetX, userChosenOffsetY, h, w, kf);
                }
                //World L3
                if (mapData.getGrid().getWidth()[3] != 0) {
                    //Draw "world" outlines
                    wf = mapData.getView().getContinentFactor()
                            * mapData.getView().getKingdomFactor()
                            * mapData.getView().getProvinceFactor();
                    
                    userChosenOffsetX = mapData.getTileOrientation() == HexOrientation.COLUMNS ?  mapData.getView().getGridOffsetWorldKingdomX() *w*0.75 :  mapData.getView().getGridOffsetWorldKingdomX() *w;
                    userChosenOffsetY = mapData.getTileOrientation() == HexOrientation.COLUMNS ?  mapData.getView().getGridOffsetWorldKingdomY() *h :  mapData.getView().getGridOffsetWorldKingdomY() *h*0.75;
                    
                    drawHigherLevelGridHelperSetup(gc, mapData.getTerrain(ViewLevel.WORLD), mapData.getGrid().getColor()[3], mapData.getGrid().getWidth()[3], offseth, offsetv, userChosenOffsetX, userChosenOffsetY, h, w, wf);
                }
            }
        }
    }
}
