/*
 * Represents one hex cell whose look and default values come from a TerrainType looked up by name
 * in the shared terrainTypes table. Setting the type copies its elevation and icon size and rolls
 * resource amounts through GenerateResources. The paint methods fill or outline the same hexagon
 * for flat-topped columns or pointy-topped rows and draw the type's icons, and getXML writes the
 * cell for saving.
 */
package com.obvibex.ographer.model;

import java.util.HashMap;
import java.util.Map;

import com.obvibex.ographer.map.GenerateResources;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A Hex in the map.
 */
public class Terrain {
    /**
     * Built once when the class loads; restoreDefaults points terrainTypes at this very map, so
     * later edits through terrainTypes change it too.
     */
    public static final Map<String,TerrainType> DEFAULT_TERRAIN = TerrainType.setupDefaults();
    /**
     * Null until assigned, and setType dereferences it, so restoreDefaults or another assignment
     * must come before any Terrain is built. A name missing from the map leaves type null and
     * throws at getElevation.
     */
    public static Map<String, TerrainType> terrainTypes;
    private TerrainType type;
    private Color backgroundColor = null;
    private int elevation = 0;
    private boolean isIcy;
    private double imageSize = 0.8;
    private boolean isGMOnly = false;
    private Map<String,Integer> resources = new HashMap<String,Integer>();
    public enum PURPOSE {NONE, TERRAIN, NATIONS}
    private PURPOSE specialPurpose = PURPOSE.NONE;
    /**
     * The order fixes the mapping from the generated array: values[0] goes to Animals and
     * values[6] to Rock, so the array needs at least seven entries.
     */
    public static String[] RESOURCE_KEYS = {"Animals", "Brick", "Crops", "Gems", "Lumber", "Metals", "Rock"};

    public Terrain(String t) {
        setType(t);
    }

    public Map<String, Integer> getResources() {
        return resources;
    }

    public void setResources(Map<String, Integer> resources) {
        this.resources = resources;
    }

    public boolean isGMOnly() {
        return isGMOnly;
    }

    public void setGMOnly(boolean isGMOnly) {
        this.isGMOnly = isGMOnly;
    }

    public void setType(String type) {
        // The type is resolved first because elevation, resources and icon size all read it;
        // calling setType again resets any elevation set by hand.
        this.type = terrainTypes.get(type);
        this.elevation = this.type.getElevation();
        generateResources();
        this.imageSize = this.type.getIconSize();
    }

    public TerrainType getType() {
        return type;
    }

    public String getTypeName() {
        if (type == null)
            return null;
        else
            return type.getType();
    }

    public void generateResources() {
        // The keyword rules are in map.GenerateResources. A type name that matches none of them
        // adds nothing here, so earlier values stay in the map.
        int[] values = GenerateResources.generateResources(getTypeName());
        if (values != null) {
            for (int i = 0; i < RESOURCE_KEYS.length; i++)
                getResources().put(RESOURCE_KEYS[i], values[i]);
        }
    }

    public void paintBorder(GraphicsContext g, double basex, double basey, double w, double h, Color c, HexOrientation orientation) {
        g.setStroke(c);

        if (orientation == HexOrientation.COLUMNS) {
            // Flat-topped hexagon, starting at the left middle point and going clockwise: with
            // base 0,0, w=40 and h=30 the points are (0,15), (10,0), (30,0), (40,15), (30,30),
            // (10,30).
            double[] xs = new double[] { basex,  basex+(w/4.0),     basex+(w*3.0/4.0),  basex+w, basex+(w*3.0/4.0),  basex+(w/4.0)};
            double[] ys = new double[] { (int) (basey + (h/2.0)), basey, basey,  basey+(h/2.0), basey+h,  basey+h};
            g.strokePolygon(xs, ys, xs.length);
        } else {
            // Pointy-topped hexagon. Most coordinates are cut to whole pixels and the quarter
            // heights are rounded half up by +0.5. With w=40 and h=30 at 0,0 the ys are 8, 0, 8,
            // 23, 30, 23 and the xs are 0, 20, 40, 40, 20, 0.
            double[] xs = new double[] { basex,  (int)((basex+(w/2.0))), (int)((basex+w)),  (int)(basex+w), (int)((basex+(w/2.0))),  basex};
            double[] ys = new double[] { (int)((basey+(h/4.0))+0.5), basey, (int)((basey+(h/4.0))+0.5),  (int)((basey+(h*3.0/4.0))+0.5), (int)(basey+h),  (int)((basey+(h*3.0/4.0))+0.5)};
            g.strokePolygon(xs, ys, xs.length);
        }
    }

    public void paintText(GraphicsContext g, int i, int j, double basex, double basey, double w, double h1, Color c, HexOrientation orientation) {
        // The colour and orientation arguments are ignored; the label "i.j" is always black, a
        // quarter width in and one pixel above basey+h1.
        g.setFill(Color.BLACK);
        g.fillText(i+"."+j, basex+(w/4.0), basey+h1-1);
    }

    public void paint(GraphicsContext g, double basex, double basey, double w, double h, Color c, HexOrientation orientation) {
        g.setStroke(c);

        // The first matching branch sets the fill: the Empty check, then icy white, then the
        // per-hex background colour, then the type's own colour.
        if (getType().equals("Empty"))
            g.setFill(Color.BLACK);
        else if (isIcy)
            g.setFill(Color.WHITE);
        else if (backgroundColor != null)
            g.setFill(backgroundColor);
        else
            g.setFill(type.getBgColor());

        if (orientation == HexOrientation.COLUMNS) {
            double[] xs = new double[] { basex,  basex+(w/4.0),     basex+(w*3.0/4.0),  basex+w, basex+(w*3.0/4.0),  basex+(w/4.0)};
            double[] ys = new double[] { (int) (basey + (h/2.0)), basey, basey,  basey+(h/2.0), basey+h,  basey+h};
            g.fillPolygon(xs, ys, xs.length);
        } else {
            double[] xs = new double[] { basex,  (int)((basex+(w/2.0))), (int)((basex+w)),  (int)(basex+w), (int)((basex+(w/2.0))),  basex};
            double[] ys = new double[] { (int)((basey+(h/4.0))+0.5), basey, (int)((basey+(h/4.0))+0.5),  (int)((basey+(h*3.0/4.0))+0.5), (int)(basey+h),  (int)((basey+(h*3.0/4.0))+0.5)};
            g.fillPolygon(xs, ys, xs.length);
        }
        // Shifting after the fill moves only the icon, two pixels left and two down, in row
        // layout.
        if (orientation == HexOrientation.ROWS) {
            basex -= 2.0;
            basey += 2.0;
        }
        if (type.getIcon() != null) {
            // Centres the scaled icon: with imageSize 0.8 and w=40 the icon is 32 wide and starts
            // 4 pixels in.
            double offsetx = (w - (w * imageSize)) / 2.0;
            double offsety = (h - (h * imageSize)) / 2.0;
            // Protrude icons get 1.5 times the height: with h=30 the icon is 36 tall and starts
            // about 1.5 above basey, so it reaches past the hex at both top and bottom.
            if (getTypeName().contains("Protrude")) {
                h *= 1.5;
                offsety = (h - (h * imageSize*1.3333)) / 2.0;
            }
            g.drawImage(type.getIcon(), basex + offsetx, basey + offsety, (w * imageSize), (h * imageSize));
        }
    }

    public void paintTopIcon(GraphicsContext g, double basex, double basey, double w, double h, Color c, HexOrientation orientation) {
        // Sized like the main icon but without the row-layout shift; nothing is drawn when the
        // type has no top icon.
        if (type.getTopIcon() != null) {
            double offsetx = (w - (w*imageSize))/2.0;
            double offsety = (h - (h*imageSize))/2.0;
            if (getTypeName().contains("Protrude")) {
                h *= 1.5;
                offsety = (h - (h * imageSize*1.3333)) / 2.0;
            }
            g.drawImage(type.getTopIcon(), basex+offsetx, basey+offsety, (w * imageSize), (h * imageSize));
        }
    }


    public void paintBorders(GraphicsContext g, double basex, double basey, double w, double h, Color c, HexOrientation orientation) {
        // Fills with whatever fill colour the context already has, because c is not applied;
        // callers must set the fill first.
        if (orientation == HexOrientation.COLUMNS) {
            double[] xs = new double[] { basex,  basex+(w/4.0),     basex+(w*3.0/4.0),  basex+w, basex+(w*3.0/4.0),  basex+(w/4.0)};
            double[] ys = new double[] { (int) (basey + (h/2.0)), basey, basey,  basey+(h/2.0), basey+h,  basey+h};
            g.fillPolygon(xs, ys, xs.length);
        } else {
            double[] xs = new double[] { basex,  (int)((basex+(w/2.0))), (int)((basex+w)),  (int)(basex+w), (int)((basex+(w/2.0))),  basex};
            double[] ys = new double[] { (int)((basey+(h/4.0))+0.5), basey, (int)((basey+(h/4.0))+0.5),  (int)((basey+(h*3.0/4.0))+0.5), (int)(basey+h),  (int)((basey+(h*3.0/4.0))+0.5)};
            g.fillPolygon(xs, ys, xs.length);
        }
    }
    public int getElevation() {
        return elevation;
    }
    public void setElevation(int elevation) {
        this.elevation = elevation;
    }
    public void setIcy(boolean isIcy) {
        this.isIcy = isIcy;
    }
    public boolean isIcy() {
        return isIcy;
    }
    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
    public Color getBackgroundColor() {
        return backgroundColor;
    }
    public void setSpecialPurpose(PURPOSE specialPurpose) {
        this.specialPurpose = specialPurpose;
    }
    public PURPOSE getSpecialPurpose() {
        return specialPurpose;
    }

    public static void restoreDefaults() {
        terrainTypes = DEFAULT_TERRAIN;
    }

    public Element getXML(Document doc) {
        // Only the type name and, when set, icy="true" are written; elevation, resources, colours,
        // the GM-only flag and purpose are left out.
        Element hex = doc.createElement("hex");
        hex.setAttribute("type", type.getType());
        if (isIcy)
            hex.setAttribute("icy","true");
        return hex;
    }
}
