/*
 * Holds a text label on a hex map: its own appearance settings, an optional named style that
 * overrides them, and a position, scale and optional Bezier curve for each view level. Painting,
 * hit testing and background boxes first convert a stored model point to screen space as
 * coordinate times hex size over 300 minus the scroll offset. They then measure the text with an
 * off-screen JavaFX Text built by getTextObjectQuick. Labels with curve points are drawn glyph by
 * glyph along a cubic curve through an arc-length table, and other labels as plain lines. clone
 * and makeIdenticalTo copy the full state for undo, and getXMLString writes it out.
 */
package com.obvibex.ographer.model.mapobjects;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.LocationAndScale;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapDataIO;
import com.obvibex.ographer.model.typesstyles.LabelStyle;
import com.obvibex.ographer.undo.Undoable;
import com.obvibex.ographer.util.ArcLengthLUT;
import com.obvibex.ographer.util.PointAndAngle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.DropShadow;
import javafx.scene.paint.Color;
import javafx.scene.shape.CubicCurve;
import javafx.scene.shape.Polygon;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.transform.Rotate;

/**
 * Mutable label: setters change fields in place, and getLocationAndScaleByViewLevel hands out the
 * live map, so a caller's change affects this label directly.
 */
public class MapLabel extends MapObject implements Undoable {

    /**
     * Key into the label-style map of MapData. When the key is present there, paint, getFont and
     * getTextObjectQuick take font, colors, scale and spacing from that style instead of this
     * label's own fields.
     */
    private String style;
    /**
     * Label text. Line breaks split it into lines that are drawn separately, and null or blank
     * text makes paint draw nothing, background included.
     */
    private String text;

    /**
     * Font family for labels without a matching style, passed to Font.font together with the bold
     * and italic flags.
     */
    private String fontFace;
    /**
     * Fill color for the unstyled path, written to XML as red, green, blue and opacity components.
     */
    private Color color;
    /**
     * Stroke color for the outline pass, used only when the outline width works out above zero.
     */
    private Color outlineColor;
    /**
     * When non-null, paint fills a padded box behind the text in this color before drawing the
     * text.
     */
    private Color backgroundColor;
    /**
     * When non-null, a DropShadow with this color is set as the effect while the text is filled.
     */
    private Color dropShadowColor;
    /**
     * Shadow radius as a percentage of hex height: 10 with hexh 60 gives a 6 px radius.
     */
    private double dropShadowRadius;
    private double dropShadowSpread;
    /**
     * Outline stroke width as a percentage of hex height: 5 with hexh 40 gives a 2 px line, and
     * zero skips the stroke.
     */
    private double outlineSize;

    /**
     * Multiplier on the font's natural line height between lines. 1.0 keeps JavaFX's default gap
     * and is left out of the XML.
     */
    private double lineSpacing = 1.0;


    /**
     * Rotation about the label's anchor point, applied to the canvas when drawing and to the
     * points in getRotatedBoundingBoxPoints. Zero skips both transforms.
     */
    private double rotate;
    private boolean isBold;
    private boolean isItalic;

    /**
     * Layer the label belongs to. Only its name is written to XML, and a label without a layer is
     * written with an empty name.
     */
    private MapLayer mapLayer;

    /**
     * Level flags copied by clone and makeIdenticalTo and written to XML; the drawing and
     * measuring code here does not read them.
     */
    private boolean isWorld;
    private boolean isContinent;
    private boolean isKingdom;
    private boolean isProvince;
    /**
     * Free-form tag string, escaped when written to XML.
     */
    private String tags;
    /**
     * Alignment handed to the canvas and to measured Text nodes. CENTER and RIGHT shift the box in
     * getRotatedBoundingBoxPoints left by half or all of the text width.
     */
    private TextAlignment textAlignment;
    /**
     * Placement per level. A missing key and a null value both mean the label has no position at
     * that level. clearOtherLocationsAndScales stores nulls, and clone, makeIdenticalTo and the
     * XML output skip them.
     */
    private Map<ViewLevel, LocationAndScale> locationAndScaleByViewLevel = new HashMap<>();


    /**
     * Copies every appearance field from the builder. The location map starts empty, so positions
     * must be added afterwards with setLocationAndScale before anything can be painted or
     * measured.
     */
    private MapLabel(Builder builder) {
        style = builder.style;
        text = builder.text;
        fontFace = builder.fontFace;
        color = builder.color;
        outlineSize = builder.outlineSize;
        lineSpacing = builder.lineSpacing;
        outlineColor = builder.outlineColor;
        backgroundColor = builder.backgroundColor;
        dropShadowColor = builder.dropShadowColor;
        dropShadowRadius = builder.dropShadowRadius;
        dropShadowSpread = builder.dropShadowSpread;
        rotate = builder.rotate;
        isWorld = builder.isWorld;
        isContinent = builder.isContinent;
        isKingdom = builder.isKingdom;
        isProvince = builder.isProvince;
        isBold = builder.isBold;
        isItalic = builder.isItalic;
        mapLayer = builder.mapLayer;
        gmOnly = builder.gmOnly;
        tags = builder.tags;
        textAlignment = builder.textAlignment;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fluent builder. Unset fields keep Java defaults: null colors and strings, zero sizes and
     * rotation, false flags. The exception is lineSpacing, which starts at 1.0 so that leaving it
     * unset means default spacing.
     */
    public static class Builder {

        private String style;
        private String text;
        private String fontFace;
        private Color color;
        private Color outlineColor;
        private Color backgroundColor;
        private Color dropShadowColor;
        private double dropShadowRadius;
        private double dropShadowSpread;
        private double outlineSize;
        private double lineSpacing = 1.0;
        private double rotate;
        private boolean isBold;
        private boolean isItalic;
        private MapLayer mapLayer;
        private boolean isWorld;
        private boolean isContinent;
        private boolean isKingdom;
        private boolean isProvince;
        private String tags;
        private TextAlignment textAlignment;
        private boolean gmOnly;

        public Builder style(String aStyle) {
            style = aStyle;
            return this;
        }

        public Builder text(String aText) {
            text = aText;
            return this;
        }

        public Builder fontFace(String aFontFace) {
            fontFace = aFontFace;
            return this;
        }

        public Builder color(Color aColor) {
            color = aColor;
            return this;
        }

        public Builder outlineSize(double aOutlineSize) {
            outlineSize = aOutlineSize;
            return this;
        }

        public Builder lineSpacing(double aLineSpacing) {
            lineSpacing = aLineSpacing;
            return this;
        }

        public Builder outlineColor(Color aOutlineColor) {
            outlineColor = aOutlineColor;
            return this;
        }

        public Builder backgroundColor(Color aBackgroundColor) {
            backgroundColor = aBackgroundColor;
            return this;
        }

        public Builder dropShadowColor(Color aDropShadowColor) {
            dropShadowColor = aDropShadowColor;
            return this;
        }

        public Builder dropShadowRadius(double aDropShadowRadius) {
            dropShadowRadius = aDropShadowRadius;
            return this;
        }

        public Builder dropShadowSpread(double aDropShadowSpread) {
            dropShadowSpread = aDropShadowSpread;
            return this;
        }

        public Builder rotate(double aRotate) {
            rotate = aRotate;
            return this;
        }

        public Builder isBold(boolean aIsBold) {
            isBold = aIsBold;
            return this;
        }

        public Builder isItalic(boolean aIsItalic) {
            isItalic = aIsItalic;
            return this;
        }

        public Builder mapLayer(MapLayer aMapLayer) {
            mapLayer = aMapLayer;
            return this;
        }

        public Builder isWorld(boolean aIsWorld) {
            isWorld = aIsWorld;
            return this;
        }

        public Builder isContinent(boolean aIsContinent) {
            isContinent = aIsContinent;
            return this;
        }

        public Builder isKingdom(boolean aIsKingdom) {
            isKingdom = aIsKingdom;
            return this;
        }

        public Builder isProvince(boolean aIsProvince) {
            isProvince = aIsProvince;
            return this;
        }

        public Builder tags(String aTags) {
            tags = aTags;
            return this;
        }

        public Builder textAlignment(TextAlignment aTextAlignment) {
            textAlignment = aTextAlignment;
            return this;
        }

        public Builder gmOnly(boolean aGmOnly) {
            gmOnly = aGmOnly;
            return this;
        }

        /**
         * Each call creates a new label from the builder's current values, so one builder can
         * produce several labels.
         */
        public MapLabel build() {
            return new MapLabel(this);
        }
    }

    /**
     * Builds a new label with the same field values through the builder. It then copies each
     * non-null level entry into a new LocationAndScale with new Point2D objects, so editing the
     * clone's entries does not touch this label's entries. Colors, layer and strings are passed
     * across as the same references.
     */
    @Override
    public MapLabel clone() {
        MapLabel f = MapLabel.builder()
                .style(style)
                .text(text)
                .fontFace(fontFace)
                .color(color)
                .outlineSize(outlineSize)
                .lineSpacing(lineSpacing)
                .outlineColor(outlineColor)
                .backgroundColor(backgroundColor)
                .dropShadowColor(dropShadowColor)
                .dropShadowRadius(dropShadowRadius)
                .dropShadowSpread(dropShadowSpread)
                .rotate(rotate)
                .isWorld(isWorld)
                .isContinent(isContinent)
                .isKingdom(isKingdom)
                .isProvince(isProvince)
                .isBold(isBold)
                .isItalic(isItalic)
                .gmOnly(gmOnly)
                .textAlignment(textAlignment)
                .tags(tags)
                .mapLayer(mapLayer)
                .build();

        for (ViewLevel vl : locationAndScaleByViewLevel.keySet()) {
            LocationAndScale ls = locationAndScaleByViewLevel.get(vl);
            // Null entries, such as those left by clearOtherLocationsAndScales, are skipped, so
            // the clone has no key for those levels rather than a null value.
            if (ls != null) {
                LocationAndScale ls2 = new LocationAndScale(ls.getScale(), new Point2D(ls.getLocation().getX(), ls.getLocation().getY()));
                // Curve points are copied one at a time because an entry may hold only some of
                // them; missing points stay null in the copy.
                if (ls.getControlPoint1() != null) {
                    ls2.setControlPoint1(new Point2D(ls.getControlPoint1().getX(), ls.getControlPoint1().getY()));
                }
                if (ls.getControlPoint2() != null) {
                    ls2.setControlPoint2(new Point2D(ls.getControlPoint2().getX(), ls.getControlPoint2().getY()));
                }
                if (ls.getEndPoint() != null) {
                    ls2.setEndPoint(new Point2D(ls.getEndPoint().getX(), ls.getEndPoint().getY()));
                }

                f.locationAndScaleByViewLevel.put(vl, ls2);
            }
        }
        return f;
    }

    /**
     * Overwrites every field with those of another MapLabel, so an undo step can restore a saved
     * copy. An argument of any other Undoable type is ignored and leaves this label unchanged.
     */
    @Override
    public void makeIdenticalTo(Undoable u) {
        if (u instanceof MapLabel f) {
            style = f.style;
            text = f.text;
            fontFace = f.fontFace;
            color = f.color;
            outlineColor = f.outlineColor;
            outlineSize = f.outlineSize;
            lineSpacing = f.lineSpacing;
            backgroundColor = f.backgroundColor;
            dropShadowColor = f.dropShadowColor;
            dropShadowRadius = f.dropShadowRadius;
            dropShadowSpread = f.dropShadowSpread;
            rotate = f.rotate;
            isWorld = f.isWorld;
            isContinent = f.isContinent;
            isKingdom = f.isKingdom;
            isProvince = f.isProvince;
            isBold = f.isBold;
            isItalic = f.isItalic;
            mapLayer = f.mapLayer;
            gmOnly = f.gmOnly;
            textAlignment = f.textAlignment;
            tags = f.tags;

            // A new map replaces the old one instead of clearing it, so a map obtained earlier
            // from getLocationAndScaleByViewLevel no longer belongs to this label. Entries are
            // deep-copied the same way clone copies them.
            locationAndScaleByViewLevel = new HashMap<>();
            for (ViewLevel vl : f.locationAndScaleByViewLevel.keySet()) {
                LocationAndScale ls = f.locationAndScaleByViewLevel.get(vl);
                if (ls == null) {
                    continue;
                }
                LocationAndScale ls2 = new LocationAndScale(ls.getScale(), new Point2D(ls.getLocation().getX(), ls.getLocation().getY()));
                if (ls.getControlPoint1() != null) {
                    ls2.setControlPoint1(new Point2D(ls.getControlPoint1().getX(), ls.getControlPoint1().getY()));
                }
                if (ls.getControlPoint2() != null) {
                    ls2.setControlPoint2(new Point2D(ls.getControlPoint2().getX(), ls.getControlPoint2().getY()));
                }
                if (ls.getEndPoint() != null) {
                    ls2.setEndPoint(new Point2D(ls.getEndPoint().getX(), ls.getEndPoint().getY()));
                }
                locationAndScaleByViewLevel.put(vl, ls2);
            }
        }
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String string) {
        this.style = string;
    }

    public String getText() {
        return text;
    }

    public void setText(String string) {
        this.text = string;
    }

    public String getFontFace() {
        return fontFace;
    }

    public void setFontFace(String string) {
        this.fontFace = string;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getOutlineColor() {
        return outlineColor;
    }

    public void setOutlineColor(Color outlineColor) {
        this.outlineColor = outlineColor;
    }

    public double getOutlineSize() {
        return outlineSize;
    }

    public void setOutlineSize(double outlineSize) {
        this.outlineSize = outlineSize;
    }

    public double getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(double lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Color getDropShadowColor() {
        return dropShadowColor;
    }

    public void setDropShadowColor(Color dropShadowColor) {
        this.dropShadowColor = dropShadowColor;
    }

    public double getDropShadowRadius() {
        return dropShadowRadius;
    }

    public void setDropShadowRadius(double dropShadowRadius) {
        this.dropShadowRadius = dropShadowRadius;
    }

    public double getDropShadowSpread() {
        return dropShadowSpread;
    }

    public void setDropShadowSpread(double dropShadowSpread) {
        this.dropShadowSpread = dropShadowSpread;
    }

    public boolean isBold() {
        return isBold;
    }

    public void setBold(boolean isBold) {
        this.isBold = isBold;
    }

    public boolean isItalic() {
        return isItalic;
    }

    public void setItalic(boolean isItalic) {
        this.isItalic = isItalic;
    }

    public boolean isWorld() {
        return isWorld;
    }

    public void setWorld(boolean isWorld) {
        this.isWorld = isWorld;
    }

    public boolean isContinent() {
        return isContinent;
    }

    public void setContinent(boolean isContinent) {
        this.isContinent = isContinent;
    }

    public boolean isKingdom() {
        return isKingdom;
    }

    public void setKingdom(boolean isKingdom) {
        this.isKingdom = isKingdom;
    }

    public boolean isProvince() {
        return isProvince;
    }

    public void setProvince(boolean isProvince) {
        this.isProvince = isProvince;
    }

    /**
     * Returns the live map, not a copy, so writes through it change this label at once.
     */
    public Map<ViewLevel, LocationAndScale> getLocationAndScaleByViewLevel() {
        return locationAndScaleByViewLevel;
    }

    /**
     * Stores the entry as given and replaces any entry for that level. Passing null marks the
     * level as having no position.
     */
    public void setLocationAndScale(ViewLevel vl, LocationAndScale locationscale) {
        locationAndScaleByViewLevel.put(vl, locationscale);
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public TextAlignment getTextAlignment() {
        return textAlignment;
    }

    public void setTextAlignment(TextAlignment textAlignment) {
        this.textAlignment = textAlignment;
    }

    /**
     * Returns null both when the level has no entry and when the entry's own scale is null.
     * Callers read null as not placed at this level.
     */
    public Double getScale(ViewLevel vl) {
        if (locationAndScaleByViewLevel.get(vl) == null) {
            return null;
        }
        return locationAndScaleByViewLevel.get(vl).getScale();
    }

    /**
     * Stores null for each of WORLD, CONTINENT, KINGDOM and PROVINCE except the given level, and
     * leaves COSMIC, SETTLEMENT and BATTLEMAT untouched. Example: with KINGDOM, the WORLD,
     * CONTINENT and PROVINCE entries become null and KINGDOM keeps its position.
     */
    public void clearOtherLocationsAndScales(ViewLevel vl) {
        if (vl != ViewLevel.WORLD) locationAndScaleByViewLevel.put(ViewLevel.WORLD, null);
        if (vl != ViewLevel.CONTINENT) locationAndScaleByViewLevel.put(ViewLevel.CONTINENT, null);
        if (vl != ViewLevel.KINGDOM) locationAndScaleByViewLevel.put(ViewLevel.KINGDOM, null);
        if (vl != ViewLevel.PROVINCE) locationAndScaleByViewLevel.put(ViewLevel.PROVINCE, null);
    }

    /**
     * Derives the placement at newvl from the one at priorvl. MapData converts the anchor and each
     * curve point that is present, and the original scale is reused unchanged. Nothing happens
     * when priorvl has no scale. Nothing is stored when the anchor converts to null, so any
     * existing newvl entry then stays as it was.
     */
    public void updateLocation(
            ViewLevel priorvl,
            ViewLevel newvl,
            MapData mapData
    ) {
        Double scaleorig = getScale(priorvl);

        if (scaleorig == null) {
            return;
        }

        LocationAndScale prior = locationAndScaleByViewLevel.get(priorvl);

        Point2D loc = mapData.calculateCoordinateAtNewLevel(priorvl, newvl, prior.getLocation());
        Point2D control1 = null;
        Point2D control2 = null;
        Point2D end = null;

        // Curve points are converted only when present, so a straight label stays straight at the
        // new level.
        if (prior.getControlPoint1() != null) {
            control1 = mapData.calculateCoordinateAtNewLevel(priorvl, newvl, prior.getControlPoint1());
        }

        if (prior.getControlPoint2() != null) {
            control2 = mapData.calculateCoordinateAtNewLevel(priorvl, newvl, prior.getControlPoint2());
        }

        if (prior.getEndPoint() != null) {
            end = mapData.calculateCoordinateAtNewLevel(priorvl, newvl, prior.getEndPoint());
        }

        if (loc != null) {
            setLocationAndScale(newvl, new LocationAndScale(scaleorig, loc, control1, control2, end));
        }
    }

    // degrees of rotation
    public double getRotate() {
        return rotate;
    }

    public void setRotate(double rotate) {
        this.rotate = rotate;
    }

    public MapLayer getMapLayer() {
        return mapLayer;
    }

    public void setMapLayer(MapLayer mapLayer) {
        this.mapLayer = mapLayer;
    }

    /**
     * Returns the anchor in model space, not screen coordinates, or null when the level has no
     * entry.
     */
    public Point2D getLocation(ViewLevel vl) {
        if (locationAndScaleByViewLevel.get(vl) == null) return null;

        return locationAndScaleByViewLevel.get(vl).getLocation();
    }

    /**
     * Creates a straight-label entry with no curve points, replacing any curve previously stored
     * for that level.
     */
    public void setLocationAndScale(ViewLevel vl, Point2D pt, Double scale) {
        locationAndScaleByViewLevel.put(vl, new LocationAndScale(scale, pt));
    }

    /**
     * Entry point for drawing at a view level: converts the stored model anchor to screen space
     * and delegates to the coordinate-based paint. Example: model x 600 with hexw 60 and scroll 10
     * gives 600*60/300-10 = 110 px. Labels with no entry at vl are not drawn.
     */
    public void paint(
            GraphicsContext g,
            MapData md,
            double hexw,
            double hexh,
            double offsetscrollx,
            double offsetscrolly,
            ViewLevel vl,
            HexOrientation tileorientation,
            double continentfactor,
            double kingdomfactor,
            double provincefactor,
            boolean glowGMOnly
    ) {
        LocationAndScale ls = locationAndScaleByViewLevel.get(vl);

        if (ls == null) {
            return;
        }

        Point2D modelpt = ls.getLocation();
        Point2D pt = new Point2D(
                (modelpt.getX() * hexw / 300.0) - offsetscrollx,
                (modelpt.getY() * hexh / 300.0) - offsetscrolly
        );

        // The scroll offsets are passed on as offseth and offsetv so the curve points get the same
        // conversion as the anchor.
        this.paint(
                g,
                md,
                pt.getX(),
                pt.getY(),
                hexw,
                hexh,
                offsetscrollx,
                offsetscrolly,
                vl,
                tileorientation,
                continentfactor,
                kingdomfactor,
                provincefactor,
                glowGMOnly
        );
    }

    /**
     * Builds the font the label would use at a level without touching a canvas. With a matching
     * style, size is hexh times the style scale over 100. It is then multiplied by continentfactor
     * at CONTINENT and by continentfactor and kingdomfactor at KINGDOM: hexh 50, scale 40 and
     * continentfactor 0.5 give 20, then 10 px. Otherwise the label's own scale at vl is used.
     */
    public Font getFont(
            MapData md,
            double hexh,
            ViewLevel vl,
            double continentfactor,
            double kingdomfactor
    ) {
        // A null style map or an unknown key falls through to the label's own bold, italic, font
        // face and scale.
        if (md.getLabelStyles() != null && md.getLabelStyles().containsKey(style)) {
            LabelStyle ls = md.getLabelStyles().get(style);
            FontWeight fw = ls.isBold() ? FontWeight.BOLD : FontWeight.NORMAL;
            FontPosture fp = ls.isItalic() ? FontPosture.ITALIC : FontPosture.REGULAR;

            double fontsize = hexh * ls.getScale() / 100;

            if (vl.equals(ViewLevel.CONTINENT)) {
                fontsize = fontsize * continentfactor;
            }

            if (vl.equals(ViewLevel.KINGDOM)) {
                fontsize = fontsize * continentfactor * kingdomfactor;
            }

            return Font.font(ls.getFontFace(), fw, fp, fontsize);
        } else {
            FontWeight fw = isBold ? FontWeight.BOLD : FontWeight.NORMAL;
            FontPosture fp = isItalic ? FontPosture.ITALIC : FontPosture.REGULAR;

            Double scale = getScale(vl);

            // The fallback order matters: a label placed only at PROVINCE and asked for at COSMIC
            // uses its PROVINCE scale. A label with no scale anywhere gets 20, so hexh 50 gives a
            // 10 px font.
            if (scale == null) {
                ViewLevel[] vls = {ViewLevel.WORLD, ViewLevel.CONTINENT, ViewLevel.KINGDOM, ViewLevel.PROVINCE, ViewLevel.SETTLEMENT, ViewLevel.BATTLEMAT};

                for (ViewLevel avl : vls) {
                    scale = getScale(avl);
                    if (scale != null) {
                        break;
                    }
                }

                if (scale == null) {
                    scale = 20.0;
                }
            }

            return Font.font(getFontFace(), fw, fp, (hexh * scale) / 100);
        }
    }

    /**
     * Draws the label with its anchor at screen point (x, y). Both branches set the font, fill the
     * optional background, apply rotation, set fill and shadow, and draw the text straight or
     * along the curve. The effect is reset to null at the end so later drawing on the same context
     * gets no glow or shadow. The styled branch takes every setting from the LabelStyle, the other
     * branch from this label's fields.
     */
    public void paint(
            GraphicsContext g,
            MapData md,
            double x,
            double y,
            double hexw,
            double hexh, double offseth,
            double offsetv, ViewLevel vl,
            HexOrientation tileorientation,
            double continentfactor,
            double kingdomfactor,
            double provincefactor,
            boolean glowGMOnly
    ) {
        // Resets the dash pattern and baseline that earlier drawing on the shared context may have
        // left. The CENTER alignment is replaced by textAlignment before the text is filled.
        g.setLineDashes((double[]) null);
        g.setTextBaseline(VPos.BASELINE);
        g.setTextAlign(TextAlignment.CENTER);


        // Labels for which isGmOnly is true get a half-transparent red glow when glowGMOnly is
        // set. A drop shadow set later replaces it, since the context holds one effect at a time.
        if (glowGMOnly && isGmOnly()) {
            DropShadow ds = new DropShadow();
            ds.setSpread(2.0);
            ds.setRadius(2.0);
            ds.setColor(new Color(1.0, 0, 0, .5));
            ds.setOffsetX(0.0);
            ds.setOffsetY(0.0);
            g.setEffect(ds);
        }

        if (md.getLabelStyles().containsKey(style)) {
            // Blank or null text skips all drawing for a styled label, including the background.
            if (text != null && !text.trim().equals("")) {
                LabelStyle ls = md.getLabelStyles().get(style);

                g.setStroke(ls.getColor());

                FontWeight fw = ls.isBold() ? FontWeight.BOLD : FontWeight.NORMAL;
                FontPosture fp = ls.isItalic() ? FontPosture.ITALIC : FontPosture.REGULAR;

                // Font size is hexh times the scale over 100: hexh 60 and scale 25 give 15 px. The
                // font must be on the context before drawTextLines, because lineHeight reads it
                // from there.
                double scale = getAdjustedScale(vl, continentfactor, kingdomfactor, provincefactor, ls.getScale());
                g.setFont(Font.font(ls.getFontFace(), fw, fp, (hexh * scale) / 100));

                // The background is filled before the rotation transform is set, because the
                // points from getRotatedBoundingBoxPoints are already rotated about the anchor.
                if (ls.getBackgroundColor() != null) {
                    g.setFill(ls.getBackgroundColor());

                    List<Point2D> labelscreencontrolpts = getRotatedBoundingBoxPoints(
                            md, x, y, hexw, hexh, continentfactor, kingdomfactor, provincefactor, offseth, offsetv, vl, true
                    );

                    // Only the first four points form the polygon; for a straight label these are
                    // the padded corners from upper-left round to lower-left.
                    if (labelscreencontrolpts != null) {
                        double[] polyxpts = {
                                labelscreencontrolpts.get(0).getX(),
                                labelscreencontrolpts.get(1).getX(),
                                labelscreencontrolpts.get(2).getX(),
                                labelscreencontrolpts.get(3).getX()
                        };

                        double[] polyypts = {
                                labelscreencontrolpts.get(0).getY(),
                                labelscreencontrolpts.get(1).getY(),
                                labelscreencontrolpts.get(2).getY(),
                                labelscreencontrolpts.get(3).getY()
                        };

                        g.fillPolygon(polyxpts, polyypts, polyxpts.length);
                    }
                }

                // setTransform replaces the context's whole transform with a rotation about the
                // anchor, so save and the matching restore are needed to get the previous
                // transform back.
                if (rotate != 0) {
                    g.save();
                    Rotate r = new Rotate(rotate, x, y);
                    g.setTransform(r.getMxx(), r.getMyx(), r.getMxy(), r.getMyy(), r.getTx(), r.getTy());
                }

                g.setFill(ls.getColor());
                g.setTextAlign(textAlignment);


                // The shadow radius scales with hex height like the font, so its size relative to
                // the text stays fixed as hexh changes.
                if (ls.getDropShadowColor() != null) {
                    DropShadow ds = new DropShadow();
                    ds.setRadius(ls.getDropShadowRadius() * hexh / 100);
                    ds.setSpread(ls.getDropShadowSpread());
                    ds.setColor(ls.getDropShadowColor());
                    g.setEffect(ds);
                }

                // A curve is drawn only when controlPoint1 is set; control point 2 and the end
                // point are then read as well. All three are converted to screen space with the
                // same hex-size-over-300 rule as the anchor, and the anchor becomes the curve
                // start.
                if (locationAndScaleByViewLevel.get(vl) != null && locationAndScaleByViewLevel.get(vl).getControlPoint1() != null) {
                    LocationAndScale locationAndScale = locationAndScaleByViewLevel.get(vl);
                    Point2D screenC1 = new Point2D(((locationAndScale.getControlPoint1().getX() * hexw / 300.0) - offseth), ((locationAndScale.getControlPoint1().getY() * hexh / 300.0) - offsetv));
                    Point2D screenC2 = new Point2D(((locationAndScale.getControlPoint2().getX() * hexw / 300.0) - offseth), (locationAndScale.getControlPoint2().getY() * hexh / 300.0) - offsetv);
                    Point2D screenEnd = new Point2D((locationAndScale.getEndPoint().getX() * hexw / 300.0) - offseth, (locationAndScale.getEndPoint().getY() * hexh / 300.0) - offsetv);

                    CubicCurve curve = new CubicCurve(x, y, screenC1.getX(), screenC1.getY(), screenC2.getX(), screenC2.getY(), screenEnd.getX(), screenEnd.getY());
                    // Outline width is the style's outline size as a percentage of hex height, and
                    // line spacing comes from the style too.
                    drawCenteredTextOnCurve(g, text, curve, ((ls.getOutlineSize() / 100) * hexh), ls.getOutlineColor(), ls.getLineSpacing());
                } else {
                    drawTextLines(g, text, x, y, ls.getLineSpacing(), (ls.getOutlineSize() / 100) * hexh, ls.getOutlineColor());
                }

                if (rotate != 0) {
                    g.restore();
                }
            }
        } else if (text != null && !text.trim().equals("")) {

            // Unstyled branch: no style matches, so the label's own bold, italic, font face,
            // colors, outline and spacing are used.
            FontWeight fw = isBold ? FontWeight.BOLD : FontWeight.NORMAL;

            FontPosture fp = isItalic ? FontPosture.ITALIC : FontPosture.REGULAR;

            // Starts from the scale stored at vl. When that is null, getAdjustedScale derives one
            // from the other levels, and if the result is still null no text or background is
            // drawn.
            Double scale = getScale(vl);
            scale = getAdjustedScale(vl, continentfactor, kingdomfactor, provincefactor, scale);
            if (scale != null) {
                g.setFont(Font.font(getFontFace(), fw, fp, (hexh * scale) / 100));

                if (getBackgroundColor() != null) {
                    g.setFill(getBackgroundColor());

                    List<Point2D> labelscreencontrolpts = getRotatedBoundingBoxPoints(
                            md, x, y, hexw, hexh, continentfactor, kingdomfactor, provincefactor, offseth, offsetv, vl, true
                    );

                    if (labelscreencontrolpts != null) {
                        double[] polyxpts = {
                                labelscreencontrolpts.get(0).getX(),
                                labelscreencontrolpts.get(1).getX(),
                                labelscreencontrolpts.get(2).getX(),
                                labelscreencontrolpts.get(3).getX()
                        };

                        double[] polyypts = {
                                labelscreencontrolpts.get(0).getY(),
                                labelscreencontrolpts.get(1).getY(),
                                labelscreencontrolpts.get(2).getY(),
                                labelscreencontrolpts.get(3).getY()
                        };

                        g.fillPolygon(polyxpts, polyypts, polyxpts.length);
                    }
                }

                if (rotate != 0) {
                    g.save();
                    Rotate r = new Rotate(rotate, x, y);
                    g.setTransform(r.getMxx(), r.getMyx(), r.getMxy(), r.getMyy(), r.getTx(), r.getTy());
                }

                g.setFill(color);
                g.setTextAlign(textAlignment);

                // Same shadow setup as the styled branch, but with this label's radius and spread.
                if (getDropShadowColor() != null) {
                    DropShadow ds = new DropShadow();
                    ds.setRadius((getDropShadowRadius() / 100) * hexh);
                    ds.setSpread(getDropShadowSpread());
                    ds.setColor(getDropShadowColor());
                    g.setEffect(ds);
                }

                // Same curve handling as the styled branch, using this label's own outline size,
                // outline color and line spacing.
                if (locationAndScaleByViewLevel.get(vl) != null && locationAndScaleByViewLevel.get(vl).getControlPoint1() != null) {

                    LocationAndScale locationAndScale = locationAndScaleByViewLevel.get(vl);
                    Point2D screenC1 = new Point2D(((locationAndScale.getControlPoint1().getX() * hexw / 300.0) - offseth), ((locationAndScale.getControlPoint1().getY() * hexh / 300.0) - offsetv));
                    Point2D screenC2 = new Point2D(((locationAndScale.getControlPoint2().getX() * hexw / 300.0) - offseth), (locationAndScale.getControlPoint2().getY() * hexh / 300.0) - offsetv);
                    Point2D screenEnd = new Point2D((locationAndScale.getEndPoint().getX() * hexw / 300.0) - offseth, (locationAndScale.getEndPoint().getY() * hexh / 300.0) - offsetv);

                    CubicCurve curve = new CubicCurve(x, y, screenC1.getX(), screenC1.getY(), screenC2.getX(), screenC2.getY(), screenEnd.getX(), screenEnd.getY());
                    drawCenteredTextOnCurve(g, text, curve, ((outlineSize / 100) * hexh), outlineColor, lineSpacing);
                } else {
                    drawTextLines(g, text, x, y, lineSpacing, (outlineSize / 100) * hexh, outlineColor);
                }
            }

            if (rotate != 0) {
                g.restore();
            }

        }
        // Clears whichever effect is still set, such as the GM glow when no text was drawn.
        g.setEffect(null);
    }

    /**
     * Fills (and optionally strokes) {@code text} onto the canvas. When
     * {@code lineSpacing != 1.0} and the text contains a newline, each line is
     * rendered separately with the requested gap; otherwise the text is passed
     * to JavaFX unmodified, keeping the default line gap.
     */
    private static void drawTextLines(
            GraphicsContext g,
            String text,
            double x,
            double y,
            double lineSpacing,
            double outlineWidth,
            javafx.scene.paint.Color outlineColor
    ) {
        // Example: spacing 1.5 and a natural line height of 20 give an advance of 30, so three
        // lines are filled at y, y+30 and y+60. The -1 split limit keeps trailing empty lines, so
        // the count matches the line breaks.
        if (lineSpacing != 1.0 && text.indexOf('\n') >= 0) {
            // Render line-by-line with the requested inter-line gap
            String[] lines = text.split("\r?\n", -1);
            double advance = lineHeight(g.getFont()) * lineSpacing;
            for (int i = 0; i < lines.length; i++) {
                g.fillText(lines[i], x, y + i * advance);
            }
            // Clear the shadow effect after fill so it isn't applied to the
            // outline pass.
            g.setEffect(null);
            // Stroking after the fill lays the outline over the glyph edges, and each line is
            // stroked at the same position as its fill.
            if (outlineWidth > 0) {
                g.setStroke(outlineColor);
                g.setLineWidth(outlineWidth);
                for (int i = 0; i < lines.length; i++) {
                    g.strokeText(lines[i], x, y + i * advance);
                }
            }
        } else {
            // Single-line or default spacing — leave JavaFX's normal path intact
            g.fillText(text, x, y);
            // Text containing line breaks at spacing 1.0 also comes here, and the canvas then
            // breaks the lines itself with its own gap.
            g.setEffect(null);
            if (outlineWidth > 0) {
                g.setStroke(outlineColor);
                g.setLineWidth(outlineWidth);
                g.strokeText(text, x, y);
            }
        }
    }

    // Natural (100%) line height cache, keyed by font. Measured as the height
    // difference between a two-line and a one-line Text.
    private static final Map<Font, Double> lineHeights = new ConcurrentHashMap<>();

    /**
     * Shared by all labels. "Ag" has both an ascender and a descender, so the two measured blocks
     * differ by exactly one line. A non-positive difference falls back to 1.2 times the font size,
     * e.g. 24 for a 20 px font. Once the cache holds more than 500 fonts it is emptied before the
     * new one is added, so it cannot grow without limit as new font sizes appear.
     */
    static double lineHeight(javafx.scene.text.Font font) {
        Double h = lineHeights.get(font);
        if (h == null) {
            javafx.scene.text.Text one = new javafx.scene.text.Text("Ag");
            one.setFont(font);
            javafx.scene.text.Text two = new javafx.scene.text.Text("Ag\nAg");
            two.setFont(font);
            h = two.getLayoutBounds().getHeight() - one.getLayoutBounds().getHeight();
            if (h <= 0) h = font.getSize() * 1.2;
            if (lineHeights.size() > 500) lineHeights.clear();
            lineHeights.put(font, h);
        }
        return h;
    }

    /**
     * Applies the lineSpacing multiplier to a {@link javafx.scene.text.Text} as
     * a pixel delta over the natural line height: 1.0 ⇒ default gap.
     */
    private static void applyLineSpacing(javafx.scene.text.Text t, double lineSpacing) {
        // Example: spacing 1.5 with a natural height of 20 sets 10 px of extra spacing, while 1.0
        // leaves the node's own spacing untouched.
        if (lineSpacing != 1.0) {
            t.setLineSpacing((lineSpacing - 1.0) * lineHeight(t.getFont()));
        }
    }

    /**
     * Draws single-spaced; the same as passing lineSpacing 1.0.
     */
    public void drawCenteredTextOnCurve(GraphicsContext gc, String text, CubicCurve curve, double outlineSize, Color outlineColor) {
        drawCenteredTextOnCurve(gc, text, curve, outlineSize, outlineColor, 1.0);
    }

    /**
     * Builds one arc-length table for the base curve and draws each line with drawLineOnCurve at
     * its perpendicular offset. The caller's text baseline is restored afterwards, while alignment
     * is left at CENTER. Example: three lines of height 20 at spacing 1.0 sit at offsets -20, 0
     * and 20, and a single line has advance 0 and sits on the curve.
     */
    public void drawCenteredTextOnCurve(GraphicsContext gc, String text, CubicCurve curve, double outlineSize, Color outlineColor, double lineSpacing) {
        ArcLengthLUT lut = new ArcLengthLUT(curve, 300);
        VPos priorBaseline = gc.getTextBaseline();
        // CENTER baseline and alignment centre each glyph on its own sample point, which the
        // per-glyph translate and rotate in drawLineOnCurve rely on.
        gc.setTextBaseline(VPos.CENTER);
        gc.setTextAlign(TextAlignment.CENTER);

        String[] lines = text.split("\r?\n", -1);

        // Line i is drawn at perpendicular offset (i - (n-1)/2)·advance from the
        // curve, so the block of lines is centred on it.
        double advance = (lines.length > 1) ? lineHeight(gc.getFont()) * lineSpacing : 0;
        for (int li = 0; li < lines.length; li++) {
            double offset = (li - (lines.length - 1) / 2.0) * advance;
            drawLineOnCurve(gc, lines[li], curve, lut, offset, outlineSize, outlineColor);
        }
        gc.setTextBaseline(priorBaseline);
    }

    /**
     * Draws one line of text along the curve, perpendicular-offset by
     * {@code offset} screen pixels (0 = the curve itself; continuations of a
     * multiline (curved) label sit above/below it).
     */
    private void drawLineOnCurve(GraphicsContext gc, String text, CubicCurve curve, ArcLengthLUT lut, double offset, double outlineSize, Color outlineColor) {
        // With a perpendicular offset the line follows a parallel offset curve,
        // which gets its own arc-length LUT.
        ArcLengthLUT offsetLut = (offset == 0) ? null : new ArcLengthLUT(curve, offset, 300);
        // Centring uses the length of the curve the line actually follows, so an offset line is
        // centred on its own parallel curve.
        final double curveLength = (offsetLut == null) ? lut.getTotalLength() : offsetLut.getTotalLength();

        // Optional: add spacing between letters
        final double tracking = 2; // pixels

        // Calculate total text width and center offset
        double totalTextWidth = getTextWidth(gc, text) + (text.length() - 1) * tracking;
        // Example: a curve 200 long with five glyphs 100 px wide and 2 px tracking gives a total
        // of 108 and a start of 46. Text longer than the curve gives a negative start, and glyphs
        // that fall before 0 or past the end are skipped.
        double startOffset = (curveLength - totalTextWidth) / 2.0;

        // Each glyph's width comes from measuring the growing prefix, so kerning between
        // neighbours is included. previousStringEnd and currentStringEnd are the prefix widths
        // before and after the current glyph.
        StringBuilder measuredSoFar = new StringBuilder();
        double previousStringEnd = 0;

        for (int i = 0; i < text.length(); i++) {
            String charStr = String.valueOf(text.charAt(i));
            measuredSoFar.append(charStr);

            double currentStringEnd = getTextWidth(gc, measuredSoFar.toString());
            // The glyph's centre sits midway between the two prefix widths: 18 and 30 give 24, and
            // then the start offset and i times the tracking are added.
            double charCenterInString = (previousStringEnd + currentStringEnd) / 2.0;

            double targetDistance = startOffset + charCenterInString + (i * tracking);

            // Prevent drawing beyond ends
            if (targetDistance < 0 || targetDistance > curveLength) {
                // previousStringEnd must advance even for a skipped glyph, or the next glyph's
                // centre would be measured from the wrong prefix.
                previousStringEnd = currentStringEnd;
                continue;
            }

            PointAndAngle pa = (offsetLut == null)
                    ? getPointOnPath(curve, targetDistance, lut)
                    : calculateBezierPointAndAngle(curve, offsetLut.getTForDistance(targetDistance));

            // The offset curve's point is pa translated perpendicular to the
            // tangent, so glyphs keep the base curve's orientation and stay
            // offset px from it.
            double a = Math.toRadians(pa.angle);
            // save and restore bracket each glyph's translate and rotate, so transforms never
            // build up from one glyph to the next.
            gc.save();
            // The glyph is moved along the normal (-sin a, cos a), the same left-hand normal
            // ArcLengthLUT uses, so a positive offset goes the same way in both places. The
            // angle comes from the base curve at the offset curve's t, so glyphs stay parallel to
            // the base curve.
            gc.translate(pa.x - Math.sin(a) * offset, pa.y + Math.cos(a) * offset);
            gc.rotate(pa.angle);
            gc.fillText(charStr, 0, 0);
            if (outlineSize > 0) {
                gc.setStroke(outlineColor);
                gc.setLineWidth(outlineSize);
                gc.strokeText(charStr, 0, 0);
            }
            gc.restore();

            previousStringEnd = currentStringEnd;
        }
    }

    /**
     * Maps an arc length from the curve start to the parameter t through the table, then evaluates
     * the point and tangent angle there.
     */
    private PointAndAngle getPointOnPath(CubicCurve curve, double distance, ArcLengthLUT lut) {
        double t = lut.getTForDistance(distance);
        return calculateBezierPointAndAngle(curve, t);
    }

    /**
     * Evaluates the cubic in Bernstein form: t 0 gives the start, t 1 the end, and t 0.5 gives
     * (start + 3·control1 + 3·control2 + end)/8. Values outside 0 to 1 are not clamped.
     */
    public static Point2D getBezierPoint(CubicCurve c, double t) {
        double omt = 1 - t;

        double x = Math.pow(omt, 3) * c.getStartX()
                + 3 * Math.pow(omt, 2) * t * c.getControlX1()
                + 3 * omt * Math.pow(t, 2) * c.getControlX2()
                + Math.pow(t, 3) * c.getEndX();

        double y = Math.pow(omt, 3) * c.getStartY()
                + 3 * Math.pow(omt, 2) * t * c.getControlY1()
                + 3 * omt * Math.pow(t, 2) * c.getControlY2()
                + Math.pow(t, 3) * c.getEndY();

        return new Point2D(x, y);
    }


    /**
     * Uses the same position formula as getBezierPoint plus the first derivative. The tangent
     * direction from atan2 is in degrees between -180 and 180, ready for GraphicsContext.rotate. A
     * zero-length tangent, as at t 0 when control point 1 equals the start, gives an angle of 0.
     */
    private PointAndAngle calculateBezierPointAndAngle(CubicCurve c, double t) {
        // Position
        double omt = 1 - t;
        double x = Math.pow(omt, 3) * c.getStartX()
                + 3 * Math.pow(omt, 2) * t * c.getControlX1()
                + 3 * omt * Math.pow(t, 2) * c.getControlX2()
                + Math.pow(t, 3) * c.getEndX();
        double y = Math.pow(omt, 3) * c.getStartY()
                + 3 * Math.pow(omt, 2) * t * c.getControlY1()
                + 3 * omt * Math.pow(t, 2) * c.getControlY2()
                + Math.pow(t, 3) * c.getEndY();

        // Derivative (tangent)
        double dx = 3 * Math.pow(omt, 2) * (c.getControlX1() - c.getStartX())
                + 6 * omt * t * (c.getControlX2() - c.getControlX1())
                + 3 * Math.pow(t, 2) * (c.getEndX() - c.getControlX2());
        double dy = 3 * Math.pow(omt, 2) * (c.getControlY1() - c.getStartY())
                + 6 * omt * t * (c.getControlY2() - c.getControlY1())
                + 3 * Math.pow(t, 2) * (c.getEndY() - c.getControlY2());

        double angle = Math.toDegrees(Math.atan2(dy, dx));
        return new PointAndAngle(x, y, angle);
    }


    /**
     * Measures with a new Text node set to the context's current font, so the font must be on gc
     * before the call. drawLineOnCurve calls this for the whole line and again for every growing
     * prefix.
     */
    private double getTextWidth(GraphicsContext gc, String charStr) {
        Text textNode = new Text(charStr);
        textNode.setFont(gc.getFont());
        return textNode.getLayoutBounds().getWidth();
    }


    /**
     * A non-null scale is returned unchanged. For null, each of CONTINENT, WORLD, KINGDOM and
     * PROVINCE that has a scale is converted to vl with getConversionFactor. The result is blended
     * toward that value by adjustScaleFactor percent, tried in that order, and the last level
     * present wins. Example: stored 40, factor 2 gives 80, and adjustScaleFactor 50 yields 40 +
     * 40·50/100 = 60. With none of the four set, the result stays null.
     */
    private Double getAdjustedScale(ViewLevel vl, double continentfactor, double kingdomfactor, double provincefactor, Double scale) {
        if (scale == null) {
            if (getScale(ViewLevel.CONTINENT) != null) {
                double scaleorig = getScale(ViewLevel.CONTINENT);
                scale = getScale(ViewLevel.CONTINENT) * getConversionFactor(ViewLevel.CONTINENT, vl, continentfactor, kingdomfactor, provincefactor);
                double scalediff = scale - scaleorig;
                scale = scaleorig + (scalediff * adjustScaleFactor / 100);
            }

            if (getScale(ViewLevel.WORLD) != null) {
                double scaleorig = getScale(ViewLevel.WORLD);
                scale = getScale(ViewLevel.WORLD) * getConversionFactor(ViewLevel.WORLD, vl, continentfactor, kingdomfactor, provincefactor);
                double scalediff = scale - scaleorig;
                scale = scaleorig + (scalediff * adjustScaleFactor / 100);
            }

            if (getScale(ViewLevel.KINGDOM) != null) {
                double scaleorig = getScale(ViewLevel.KINGDOM);
                scale = getScale(ViewLevel.KINGDOM) * getConversionFactor(ViewLevel.KINGDOM, vl, continentfactor, kingdomfactor, provincefactor);
                double scalediff = scale - scaleorig;
                scale = scaleorig + (scalediff * adjustScaleFactor / 100);
            }

            if (getScale(ViewLevel.PROVINCE) != null) {
                double scaleorig = getScale(ViewLevel.PROVINCE);
                scale = getScale(ViewLevel.PROVINCE) * getConversionFactor(ViewLevel.PROVINCE, vl, continentfactor, kingdomfactor, provincefactor);
                double scalediff = scale - scaleorig;
                scale = scaleorig + (scalediff * adjustScaleFactor / 100);
            }
        }

        return scale;
    }


    /**
     * Builds an off-screen Text node at (x, y) with the same font, alignment and spacing that
     * paint would use, so its bounds can be measured. isRotate applies the label's rotation to the
     * node itself. Returns null only for an unstyled label whose scale can neither be found at vl
     * nor derived from other levels.
     */
    public Text getTextObjectQuick(MapData md, ViewLevel vl, double x, double y, double hexh, double continentfactor, double kingdomfactor, double provincefactor, boolean isRotate) {

        if (md.getLabelStyles() != null && md.getLabelStyles().containsKey(style)) {
            LabelStyle ls = md.getLabelStyles().get(style);

            FontWeight fw = ls.isBold() ? FontWeight.BOLD : FontWeight.NORMAL;
            FontPosture fp = ls.isItalic() ? FontPosture.ITALIC : FontPosture.REGULAR;

            double scale = getAdjustedScale(vl, continentfactor, kingdomfactor, provincefactor, ls.getScale());

            Text t = new Text(text);
            t.setTextAlignment(textAlignment);
            t.setX(x);
            t.setY(y);
            t.setFont(Font.font(ls.getFontFace(), fw, fp, (hexh * scale) / 100));
            // Canvas drawing spaces lines in drawTextLines, but a Text node needs the same spacing
            // set in pixels so its measured height matches the painted text.
            applyLineSpacing(t, ls.getLineSpacing());
            if (isRotate) {
                t.setRotate(rotate);
            }

            return t;
        } else {
            FontWeight fw = isBold ? FontWeight.BOLD : FontWeight.NORMAL;
            FontPosture fp = isItalic ? FontPosture.ITALIC : FontPosture.REGULAR;

            Double scale = getScale(vl);
            scale = getAdjustedScale(vl, continentfactor, kingdomfactor, provincefactor, scale);

            if (scale != null) {
                Text t = new Text(text);
                t.setTextAlignment(textAlignment);
                t.setX(x);
                t.setY(y);
                t.setFont(Font.font(getFontFace(), fw, fp, (hexh * scale) / 100));
                applyLineSpacing(t, lineSpacing);
                if (isRotate) {
                    t.setRotate(rotate);
                }

                return t;
            } else {
                return null;
            }
        }
    }

    /**
     * Hit test: rebuilds the padded box in screen space and checks whether the given point lies
     * inside the polygon formed by its first four points. The point must be in the same scrolled
     * screen space. Returns false when the label has no position at vl.
     */
    public boolean isInsideLabelBoundingBox(
            MapData md,
            double hexw,
            double hexh,
            double continentfactor,
            double kingdomfactor,
            double provincefactor,
            double offsetscrollx,
            double offsetscrolly,
            ViewLevel vl,
            Point2D pointofinterest
    ) {
        if (locationAndScaleByViewLevel.get(vl) == null) {
            return false;
        }

        Point2D modelpt = locationAndScaleByViewLevel.get(vl).getLocation();
        Point2D pt = new Point2D(
                (modelpt.getX() * hexw / 300.0) - offsetscrollx,
                (modelpt.getY() * hexh / 300.0) - offsetscrolly
        );
        List<Point2D> pointList = getRotatedBoundingBoxPoints(
                md, pt.getX(), pt.getY(), hexw, hexh, continentfactor, kingdomfactor, provincefactor, offsetscrollx, offsetscrolly, vl, true
        );

        // The Polygon serves only as a geometry test for contains and is never shown.
        Polygon poly = new Polygon(pointList.get(0).getX(), pointList.get(0).getY(),
                pointList.get(1).getX(), pointList.get(1).getY(),
                pointList.get(2).getX(), pointList.get(2).getY(),
                pointList.get(3).getX(), pointList.get(3).getY()
        );

        return poly.contains(pointofinterest);
    }

    /**
     * Overload that takes scroll offsets instead of a screen anchor: converts the stored model
     * anchor and delegates. Returns null when the level has no entry.
     */
    public List<Point2D> getRotatedBoundingBoxPoints(
            MapData md,
            double hexw,
            double hexh,
            double continentfactor,
            double kingdomfactor,
            double provincefactor, double offsetscrollx,
            double offsetscrolly,
            ViewLevel vl,
            boolean forBackground
    ) {
        if (locationAndScaleByViewLevel.get(vl) == null) {
            return null;
        }

        Point2D modelpt = locationAndScaleByViewLevel.get(vl).getLocation();
        Point2D pt = new Point2D(
                (modelpt.getX() * hexw / 300.0) - offsetscrollx,
                (modelpt.getY() * hexh / 300.0) - offsetscrolly
        );

        return getRotatedBoundingBoxPoints(
                md, pt.getX(), pt.getY(), hexw, hexh, continentfactor, kingdomfactor, provincefactor, offsetscrollx, offsetscrolly, vl, forBackground
        );
    }

    /**
     * Returns screen-space points describing the label's extent. For a curved label these are the
     * anchor, both control points and the end point, each rotated about the anchor, plus the four
     * corners of their axis-aligned box when forBackground is set. For a straight label they are
     * the four corners of the padded text box, clockwise from upper-left, then the middle of its
     * right edge, all rotated about the anchor.
     */
    public List<Point2D> getRotatedBoundingBoxPoints(
            MapData md,
            double screenX,
            double screenY,
            double hexw,
            double hexh,
            double continentfactor,
            double kingdomfactor,
            double provincefactor,
            double offsetscrollx,
            double offsetscrolly,
            ViewLevel vl,
            boolean forBackground
    ) {
        Text text = getTextObjectQuick(md, vl, screenX, screenY, hexh, continentfactor, kingdomfactor, provincefactor, false);
        // Layout bounds come from an unrotated node at (screenX, screenY), and rotation is applied
        // to the resulting points afterwards. The box then grows by a tenth of the text height
        // left and right, a fifth above and a tenth below: height 20 adds 2 px at each side, 4 px
        // on top and 2 px at the bottom.
        Bounds boundsX = text.getLayoutBounds();

        // grow it!
        Bounds bounds = new BoundingBox(
                boundsX.getMinX() - boundsX.getHeight() * 0.1,
                boundsX.getMinY() - boundsX.getHeight() * 0.2,
                boundsX.getWidth() + boundsX.getHeight() * 0.2,
                boundsX.getHeight() + boundsX.getHeight() * 0.3
        );

        // An end point marks a curved label; such an entry is expected to carry both control
        // points as well, since they are read here without a null check.
        if (locationAndScaleByViewLevel.get(vl).getEndPoint() != null) {
            List<Point2D> pts = new ArrayList<>();

            Point2D control1 = locationAndScaleByViewLevel.get(vl).getControlPoint1();
            control1 = new Point2D(((control1.getX() * hexw / 300.0) - offsetscrollx), (control1.getY() * hexh / 300.0) - offsetscrolly);
            Point2D control2 = locationAndScaleByViewLevel.get(vl).getControlPoint2();
            control2 = new Point2D((control2.getX() * hexw / 300.0) - offsetscrollx, (control2.getY() * hexh / 300.0) - offsetscrolly);
            Point2D end = locationAndScaleByViewLevel.get(vl).getEndPoint();
            end = new Point2D((end.getX() * hexw / 300.0) - offsetscrollx, (end.getY() * hexh / 300.0) - offsetscrolly);

            Point2D screenPt = new Point2D(screenX, screenY);
            // All four points are rotated about the anchor so they line up with the rotated canvas
            // transform used when painting.
            if (rotate != 0) {
                Rotate r = new Rotate(rotate, screenX, screenY);

                screenPt = r.transform(screenPt);
                control1 = r.transform(control1);
                control2 = r.transform(control2);
                end = r.transform(end);
            }

            pts.add(screenPt);
            pts.add(control1);
            pts.add(control2);
            pts.add(end);


            if (forBackground) {
                // figure out bounds for rectangle to act as the label background
                double minX = Double.MAX_VALUE;
                double minY = Double.MAX_VALUE;
                double maxX = -Double.MAX_VALUE;
                double maxY = -Double.MAX_VALUE;

                for (Point2D pt : pts) {
                    minX = Math.min(minX, pt.getX());
                    minY = Math.min(minY, pt.getY());
                    maxX = Math.max(maxX, pt.getX());
                    maxY = Math.max(maxY, pt.getY());
                }

                // Multiline (curved) labels render their lines above and below the
                // baseline, so grow the background accordingly. Same spacing the
                // paint path renders with — from the saved label style for data-driven
                // styles, the label's own value for custom labels.
                int lineCount = (this.text == null) ? 1 : this.text.split("\r?\n", -1).length;
                // Example: three lines at natural height 20 and spacing 1.0 give a pad of 20 on
                // every side, and text without a line break gets no pad. The line height comes
                // from the measuring node's font, so it matches the painted size.
                if (lineCount > 1) {
                    double spacing = (md.getLabelStyles() != null && md.getLabelStyles().containsKey(style))
                            ? md.getLabelStyles().get(style).getLineSpacing()
                            : lineSpacing;
                    double pad = (lineCount - 1) / 2.0 * lineHeight(text.getFont()) * spacing;
                    minX -= pad;
                    minY -= pad;
                    maxX += pad;
                    maxY += pad;
                }

                // The box corners follow the four curve points in the order upper-left,
                // lower-left, lower-right, upper-right.
                pts.add(new Point2D(minX, minY));
                pts.add(new Point2D(minX, maxY));
                pts.add(new Point2D(maxX, maxY));
                pts.add(new Point2D(maxX, minY));
            }

            return pts;
        } else {
            List<Point2D> pointlist = new ArrayList<>();

            // Canvas text with CENTER or RIGHT alignment extends left of the anchor, while the
            // measuring node starts at it, so the box is shifted left. A 100 px wide centred label
            // at x 200 spans about 150 to 250 before padding.
            double recenterForAlign = 0;
            if (textAlignment == TextAlignment.CENTER) {
                recenterForAlign = boundsX.getWidth() / 2;
            } else if (textAlignment == TextAlignment.RIGHT) {
                recenterForAlign = boundsX.getWidth();
            }

            if (rotate != 0) {
                Rotate r = new Rotate(rotate, screenX, screenY);

                Point2D upperleft = r.transform(new Point2D(bounds.getMinX() - recenterForAlign, bounds.getMinY()));
                Point2D upperright = r.transform(new Point2D(bounds.getMaxX() - recenterForAlign, bounds.getMinY()));
                Point2D lowerright = r.transform(new Point2D(bounds.getMaxX() - recenterForAlign, bounds.getMaxY()));
                Point2D lowerleft = r.transform(new Point2D(bounds.getMinX() - recenterForAlign, bounds.getMaxY()));
                // The fifth point is the middle of the shifted box's right edge, transformed the
                // same way as the corners.
                Point2D rotate = r.transform(new Point2D(bounds.getMaxX() - recenterForAlign, bounds.getCenterY()));

                pointlist.add(upperleft);
                pointlist.add(upperright);
                pointlist.add(lowerright);
                pointlist.add(lowerleft);
                pointlist.add(rotate);

                return pointlist;
            } else {
                pointlist.add(new Point2D(bounds.getMinX() - recenterForAlign, bounds.getMinY()));
                pointlist.add(new Point2D(bounds.getMaxX() - recenterForAlign, bounds.getMinY()));
                pointlist.add(new Point2D(bounds.getMaxX() - recenterForAlign, bounds.getMaxY()));
                pointlist.add(new Point2D(bounds.getMinX() - recenterForAlign, bounds.getMaxY()));
                pointlist.add(new Point2D(bounds.getMaxX() - recenterForAlign, bounds.getCenterY()));

                return pointlist;
            }
        }
    }

    /**
     * Writes the label as one label element: appearance as attributes, one location child per
     * placed level, and the escaped text as the element body, ending in a newline. Colors are
     * written as red, green, blue and opacity fractions, so opaque white is 1.0,1.0,1.0,1.0.
     */
    public String getXMLString() {
        String layerName = "";

        if (getMapLayer() != null) {
            layerName = getMapLayer().getName();
        }

        StringBuilder sb = new StringBuilder("<label ")
                .append(" mapLayer=\"").append(MapDataIO.toEscapedXML(layerName)).append("\"")
                .append(" style=\"").append(MapDataIO.toEscapedXML(getStyle())).append("\" fontFace=\"").append(MapDataIO.toEscapedXML(getFontFace())).append("\"");

        if (getColor() != null) {
            sb.append(" color=\"").append(getColor().getRed()).append(",")
                    .append(getColor().getGreen()).append(",")
                    .append(getColor().getBlue()).append(",")
                    .append(getColor().getOpacity()).append("\"");
        } else {
            sb.append(" color=\"null\"");
        }

        // A null background color leaves the attribute out, while null fill, outline and shadow
        // colors are written as the literal null.
        if (getBackgroundColor() != null) {
            sb.append(" backgroundColor=\"").append(getBackgroundColor().getRed()).append(",")
                    .append(getBackgroundColor().getGreen()).append(",")
                    .append(getBackgroundColor().getBlue()).append(",")
                    .append(getBackgroundColor().getOpacity()).append("\"");
        }

        if (getOutlineColor() != null) {
            sb.append(" outlineColor=\"").append(getOutlineColor().getRed()).append(",")
                    .append(getOutlineColor().getGreen()).append(",")
                    .append(getOutlineColor().getBlue()).append(",")
                    .append(getOutlineColor().getOpacity()).append("\""
                    );
        } else {
            sb.append(" outlineColor=\"null\"");
        }

        sb.append(" outlineSize=\"").append(getOutlineSize()).append("\"");
        // Only emitted when non-default.
        if (getLineSpacing() != 1.0) {
            sb.append(" lineSpacing=\"").append(getLineSpacing()).append("\"");
        }

        if (getDropShadowColor() != null) {
            sb.append(" dropShadowColor=\"").append(getDropShadowColor().getRed()).append(",")
                    .append(getDropShadowColor().getGreen()).append(",")
                    .append(getDropShadowColor().getBlue()).append(",")
                    .append(getDropShadowColor().getOpacity()).append("\"");
        } else {
            sb.append(" dropShadowColor=\"null\"");
        }

        sb
                .append(" dropShadowRadius=\"").append(getDropShadowRadius()).append("\"")
                .append(" dropShadowSpread=\"").append(getDropShadowSpread()).append("\"")
                .append(" rotate=\"").append(getRotate()).append("\"")
                .append(" isBold=\"").append(isBold()).append("\"")
                .append(" isItalic=\"").append(isItalic()).append("\"")
                .append(" isWorld=\"").append(isWorld()).append("\"")
                .append(" isContinent=\"").append(isContinent()).append("\"")
                .append(" isKingdom=\"").append(isKingdom()).append("\"")
                .append(" isProvince=\"").append(isProvince()).append("\"");

        // A null alignment leaves the attribute out rather than writing a placeholder.
        if (getTextAlignment() != null) {
            sb.append(" textAlignment=\"").append(getTextAlignment().name()).append("\"");
        }

        sb.append(" isGMOnly=\"").append(isGmOnly()).append("\"")
                .append(" tags=\"").append(MapDataIO.toEscapedXML(getTags())).append("\">");

        // Levels without a position produce nothing, and this order from COSMIC to BATTLEMAT fixes
        // the order of the location children.
        appendLocationXML(sb, ViewLevel.COSMIC);
        appendLocationXML(sb, ViewLevel.WORLD);
        appendLocationXML(sb, ViewLevel.CONTINENT);
        appendLocationXML(sb, ViewLevel.KINGDOM);
        appendLocationXML(sb, ViewLevel.PROVINCE);
        appendLocationXML(sb, ViewLevel.SETTLEMENT);
        appendLocationXML(sb, ViewLevel.BATTLEMAT);

        // The text goes after the location children as element content, escaped with
        // MapDataIO.toEscapedXML.
        sb.append(MapDataIO.toEscapedXML(getText())).append("</label>\n");

        return sb.toString();
    }

    /**
     * Writes a self-closing location element with the level name, the model x and y and the scale.
     * Curve attributes are added only when control point 1, control point 2 and the end point are
     * all present; otherwise the entry is written without them, like a straight label.
     */
    private void appendLocationXML(StringBuilder sb, ViewLevel vl) {
        if (getLocation(vl) != null) {
            LocationAndScale ls = getLocationAndScaleByViewLevel().get(vl);

            sb.append("<location ")
                    .append("viewLevel=\"").append(vl.name()).append("\"")
                    .append(" x=\"").append(ls.getLocation().getX()).append("\"")
                    .append(" y=\"").append(ls.getLocation().getY()).append("\"")
                    .append(" scale=\"").append(getScale(vl)).append("\"").append(" ");
            if (ls.getControlPoint1() != null && ls.getControlPoint2() != null && ls.getEndPoint() != null) {
                sb.append("control1x=\"").append(ls.getControlPoint1().getX()).append("\"").append(" control1y=\"").append(ls.getControlPoint1().getY()).append("\"").append(" ");
                sb.append("control2x=\"").append(ls.getControlPoint2().getX()).append("\"").append(" control2y=\"").append(ls.getControlPoint2().getY()).append("\"").append(" ");
                sb.append("endx=\"").append(ls.getEndPoint().getX()).append("\"").append(" endy=\"").append(ls.getEndPoint().getY()).append("\"").append(" ");
            }
            sb.append("/>");
        }
    }
}
