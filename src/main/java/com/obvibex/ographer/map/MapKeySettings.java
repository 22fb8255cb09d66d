/*
 * Holds the look and contents of a map key: its position, view level and height, its background,
 * three text styles for the title, scale line and entries, and the entries keyed by string. The
 * constructor fills every style field with fixed defaults. Position starts at 0,0, the view level
 * at null and the height at -1.
 */
package com.obvibex.ographer.map;

import com.obvibex.ographer.data.ViewLevel;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.paint.Color;

public class MapKeySettings {
    
    /**
     * A boxed Double that can hold fractional values; positiony uses the same type and also starts
     * at 0.
     */
    public Double positionx = 0d; //NB fractional!
    public Double positiony = 0d;
    public ViewLevel viewlevel = null;
    public int height = -1;
    
    public Color backgroundColor;
    public int backgroundOpacity;
    public String titleText;
    public String titleFontFace;
    public Color titleFontColor;
    public boolean titleFontBold;
    public boolean titleFontItalic;
    /**
     * The default scales are 80 for the title, 65 for the scale text and 55 for entries, so the
     * three kinds of text start from largest to smallest.
     */
    public int titleScale;
    public String scaleText;
    public String scaleFontFace;
    public Color scaleFontColor;
    public boolean scaleFontBold;
    public boolean scaleFontItalic;
    public int scaleScale;
    public String entryFontFace;
    public Color entryFontColor;
    public boolean entryFontBold;
    public boolean entryFontItalic;
    public int entryScale;

    public Map<String, MapKeyEntry> entries;
    
    public MapKeySettings() {
        this.backgroundColor = Color.ANTIQUEWHITE;
        this.backgroundOpacity = 50;
        
        this.titleText = "Map Key";
        this.titleFontFace = "Arial";
        this.titleFontColor = Color.BLACK;
        this.titleFontBold = true;
        this.titleFontItalic = false;
        this.titleScale = 80;
        
        this.scaleText = "1 Hex = ? units";
        this.scaleFontFace = "Arial";
        this.scaleFontColor = Color.BLACK;
        this.scaleFontBold = true;
        this.scaleFontItalic = false;
        this.scaleScale = 65;
        
        this.entryFontFace = "Arial";
        this.entryFontColor = Color.BLACK;
        this.entryFontBold = true;
        this.entryFontItalic = false;
        this.entryScale = 55;
        
        this.entries = new HashMap<>();

    }
}
