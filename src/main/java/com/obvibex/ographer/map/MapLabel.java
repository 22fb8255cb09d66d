/*
 * Holds a text label placed on the map, with its own font, colors, outline, drop shadow and
 * rotation, and one LocationAndScale per ViewLevel giving its anchor point, font scale and, for
 * curved text, two Bézier control points and an end point. Painting, sizing and hit testing all
 * read the entry for the current level, and when the label's style names an entry in the map's
 * label styles, that style's font, colors and scale are used instead of the label's own. Text is
 * drawn either straight at the anchor or one character at a time along a cubic curve that starts
 * at the anchor. clone and makeIdenticalTo copy the whole state for undo, and getXMLString writes
 * it out as a label element.
 */
package com.obvibex.ographer.map;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.model.typesstyles.LabelStyle;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.undo.Undoable;
import com.obvibex.ographer.util.ArcLengthLUT;
import com.obvibex.ographer.util.PointAndAngle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class MapLabel extends MapObject implements Undoable {
	/**
	 * Key looked up in the map's label styles; when found, that style's font, colors, outline,
	 * shadow and scale replace this label's own values in paint, getFont and getTextObjectQuick.
	 */
	private String style;
	private String text;
	private String fontFace;
	private Color color;
	private Color outlineColor;
	private Color backgroundColor;
	private Color dropShadowColor;
	/**
	 * Radius and outline size are percentages of the tile height: drawing uses value * hexh / 100,
	 * so 5 with a 60-pixel tile gives 3 pixels. The spread is handed to DropShadow unscaled.
	 */
	private double dropShadowRadius;
	private double dropShadowSpread;
	private double outlineSize;
	/**
	 * Rotation in degrees about the anchor point, applied both when painting and when building the
	 * bounding box.
	 */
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
	
	/**
	 * One entry per view level; a key may map to null after clearOtherLocationsAndScales, and
	 * getScale, getLocation and clone treat a null value like a missing key.
	 */
	private Map<ViewLevel, LocationAndScale> locationAndScaleByViewLevel = new HashMap<>();

	public MapLabel(String style, String text, String fontFace, Color color, double outlineSize, Color outlineColor, Color backgroundColor,
			Color dropShadowColor, double dropShadowRadius, double dropShadowSpread,
			double rotate, boolean isWorld, boolean isContinent, boolean isKingdom, boolean isProvince, boolean isBold,
			boolean isItalic, boolean gmOnly, TextAlignment ta, String tags, MapLayer ml) {
		// Arguments are stored as given; the view-level map starts empty, so the label has no
		// location at any level until setLocationAndScale or updateLocation adds one.
		this.style = style;
		this.text = text;
		this.fontFace = fontFace;
		this.color = color;
		this.outlineSize = outlineSize;
		this.outlineColor = outlineColor;
		this.backgroundColor = backgroundColor;
		this.dropShadowColor = dropShadowColor;
		this.dropShadowRadius = dropShadowRadius;
		this.dropShadowSpread = dropShadowSpread;
		this.rotate = rotate;
		this.isWorld = isWorld;
		this.isContinent = isContinent;
		this.isKingdom = isKingdom;
		this.isProvince = isProvince;
		this.isBold = isBold;
		this.isItalic = isItalic;
		mapLayer = ml;
		this.gmOnly = gmOnly;
		this.tags = tags;
		this.textAlignment = ta;
	}
	
	@Override
	public MapLabel clone() {
		// Colors, tags and the layer are passed by reference; JavaFX Color is immutable, and the
		// layer object is shared with the copy.
		MapLabel f = new MapLabel(style, text, fontFace, color, outlineSize, outlineColor, backgroundColor, dropShadowColor,
				dropShadowRadius, dropShadowSpread, rotate, isWorld, isContinent, isKingdom, isProvince, isBold, 
				isItalic, gmOnly, textAlignment, tags, mapLayer);
		// Each level's entry is copied into a fresh LocationAndScale so edits to the copy's map
		// never reach this label; null entries left by clearOtherLocationsAndScales are skipped
		// rather than copied.
		for (ViewLevel vl : locationAndScaleByViewLevel.keySet()) {
			LocationAndScale ls = locationAndScaleByViewLevel.get(vl);
			if (ls != null) {
				LocationAndScale ls2 = new LocationAndScale(ls.scale, 
						new Point2D(ls.location.getX(), ls.location.getY()));
				if (ls.getControlPoint1() != null)
					ls2.setControlPoint1(new Point2D(ls.controlPoint1.getX(), ls.controlPoint1.getY()));
				if (ls.getControlPoint2() != null)
					ls2.setControlPoint2(new Point2D(ls.controlPoint2.getX(), ls.controlPoint2.getY()));
				if (ls.getEndPoint() != null)
					ls2.setEndPoint(new Point2D(ls.endPoint.getX(), ls.endPoint.getY()));
				f.locationAndScaleByViewLevel.put(vl, ls2);
			}
		}
		
		return f;
	}
	
	@Override
	public void makeIdenticalTo(Undoable u) {
		// Only acts when given another MapLabel; any other Undoable leaves this label unchanged.
		if (u instanceof MapLabel f) {
			style = f.style;
			text = f.text;
			fontFace = f.fontFace;
			color = f.color;
			outlineColor = f.outlineColor;
			outlineSize = f.outlineSize;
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
			// The map is replaced rather than cleared, so a map obtained earlier from
			// getLocationAndScaleByViewLevel keeps the old entries while this label gets fresh
			// copies of the source's entries.
			locationAndScaleByViewLevel = new HashMap<>();
			for (ViewLevel vl : f.locationAndScaleByViewLevel.keySet()) {
				LocationAndScale ls = f.locationAndScaleByViewLevel.get(vl);
				LocationAndScale ls2 = new LocationAndScale(ls.scale, 
						new Point2D(ls.location.getX(), ls.location.getY()));
				if (ls.getControlPoint1() != null)
					ls2.setControlPoint1(new Point2D(ls.controlPoint1.getX(), ls.controlPoint1.getY()));
				if (ls.getControlPoint2() != null)
					ls2.setControlPoint2(new Point2D(ls.controlPoint2.getX(), ls.controlPoint2.getY()));
				if (ls.getEndPoint() != null)
					ls2.setEndPoint(new Point2D(ls.endPoint.getX(), ls.endPoint.getY()));
				locationAndScaleByViewLevel.put(vl, ls2);
			}
		}
	}

	/**
	 * @return the style
	 */
	public String getStyle() {
		return style;
	}

	/**
	 * @param style the style to set
	 */
	public void setStyle(String style) {
		this.style = style;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param text the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * @return the fontFace
	 */
	public String getFontFace() {
		return fontFace;
	}

	/**
	 * @param fontFace the fontFace to set
	 */
	public void setFontFace(String fontFace) {
		this.fontFace = fontFace;
	}

	/**
	 * @return the color
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * @param color the color to set
	 */
	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * @return the outlineColor
	 */
	public Color getOutlineColor() {
		return outlineColor;
	}

	/**
	 * @param outlineColor the outlineColor to set
	 */
	public void setOutlineColor(Color outlineColor) {
		this.outlineColor = outlineColor;
	}

	/**
	 * @return the outlineSize
	 */
	public double getOutlineSize() {
		return outlineSize;
	}

	/**
	 * @param outlineSize the outlineSize to set
	 */
	public void setOutlineSize(double outlineSize) {
		this.outlineSize = outlineSize;
	}

	/**
	 * @return the backgroundColor
	 */
	public Color getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * @param backgroundColor the backgroundColor to set
	 */
	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * @return the dropShadowColor
	 */
	public Color getDropShadowColor() {
		return dropShadowColor;
	}

	/**
	 * @param dropShadowColor the dropShadowColor to set
	 */
	public void setDropShadowColor(Color dropShadowColor) {
		this.dropShadowColor = dropShadowColor;
	}

	/**
	 * @return the dropShadowRadius
	 */
	public double getDropShadowRadius() {
		return dropShadowRadius;
	}

	/**
	 * @param dropShadowRadius the dropShadowRadius to set
	 */
	public void setDropShadowRadius(double dropShadowRadius) {
		this.dropShadowRadius = dropShadowRadius;
	}

	/**
	 * @return the dropShadowSpread
	 */
	public double getDropShadowSpread() {
		return dropShadowSpread;
	}

	/**
	 * @param dropShadowSpread the dropShadowSpread to set
	 */
	public void setDropShadowSpread(double dropShadowSpread) {
		this.dropShadowSpread = dropShadowSpread;
	}

	/**
	 * @return the isBold
	 */
	public boolean isBold() {
		return isBold;
	}

	/**
	 * @param isBold the isBold to set
	 */
	public void setBold(boolean isBold) {
		this.isBold = isBold;
	}

	/**
	 * @return the isItalic
	 */
	public boolean isItalic() {
		return isItalic;
	}

	/**
	 * @param isItalic the isItalic to set
	 */
	public void setItalic(boolean isItalic) {
		this.isItalic = isItalic;
	}

	/**
	 * @return the isWorld
	 */
	public boolean isWorld() {
		return isWorld;
	}

	/**
	 * @param isWorld the isWorld to set
	 */
	public void setWorld(boolean isWorld) {
		this.isWorld = isWorld;
	}

	/**
	 * @return the isContinent
	 */
	public boolean isContinent() {
		return isContinent;
	}

	/**
	 * @param isContinent the isContinent to set
	 */
	public void setContinent(boolean isContinent) {
		this.isContinent = isContinent;
	}
	
	public boolean isKingdom() {
		return isKingdom;
	}

	public void setKingdom(boolean isKingdom) {
		this.isKingdom = isKingdom;
	}

	/**
	 * @return the isProvince
	 */
	public boolean isProvince() {
		return isProvince;
	}

	/**
	 * @param isProvince the isProvince to set
	 */
	public void setProvince(boolean isProvince) {
		this.isProvince = isProvince;
	}

	/**
	 * @return the locationAndScaleByViewLevel
	 */
	public Map<ViewLevel, LocationAndScale> getLocationAndScaleByViewLevel() {
		// Returns the live map, so callers that put or remove entries change this label directly.
		return locationAndScaleByViewLevel;
	}

	/**
	 * @param locationscale the locationAndScale to set
	 */
	public void setLocationAndScale(ViewLevel vl, LocationAndScale locationscale) {
		// Replaces the whole entry for the level, curve points included.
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
	
	public Double getScale(ViewLevel vl) {
		// Null when the level has no entry or its entry is null.
		if (locationAndScaleByViewLevel.get(vl) == null)
			return null;
		return locationAndScaleByViewLevel.get(vl).scale;
	}

	/**
	 * Entries are overwritten with null rather than removed, so those keys remain in the map;
	 * COSMIC, SETTLEMENT and BATTLEMAT entries are never touched, even when one of them is the
	 * given level.
	 */
	public void clearOtherLocationsAndScales(ViewLevel vl) {
		//Clear the locations at the world, continent, kingdom and province levels other than the given one
		if (vl != ViewLevel.WORLD)
			locationAndScaleByViewLevel.put(ViewLevel.WORLD, null);
		if (vl != ViewLevel.CONTINENT)
			locationAndScaleByViewLevel.put(ViewLevel.CONTINENT, null);
		if (vl != ViewLevel.KINGDOM)
			locationAndScaleByViewLevel.put(ViewLevel.KINGDOM, null);
		if (vl != ViewLevel.PROVINCE)
			locationAndScaleByViewLevel.put(ViewLevel.PROVINCE, null);
	}
	
	/**
	 * Copies the label's position from priorvl into newvl: the anchor and each curve point go
	 * through mapData.calculateCoordinateAtNewLevel, while the scale is carried over unchanged.
	 * The newvl entry is written only when the anchor converts to a non-null point, so a failed
	 * conversion leaves any existing entry at newvl in place.
	 */
	public void updateLocation(ViewLevel priorvl, ViewLevel newvl, MapData mapData) {
		//set new location for label, based on previous position
		Double scaleorig = getScale(priorvl);
		// An entry whose scale is null is treated like a missing one, even if it has a location.
		if (scaleorig == null)
			return; //nothing to do
		
		LocationAndScale prior = locationAndScaleByViewLevel.get(priorvl);
		Point2D loc = mapData.calculateCoordinateAtNewLevel(priorvl, newvl, prior.getLocation());
		Point2D control1 = null;
		Point2D control2 = null;
		Point2D end = null;
		
		// Curve points are converted one by one; a point that is null at priorvl stays null at
		// newvl.
		if (prior.getControlPoint1() != null)
			control1 = mapData.calculateCoordinateAtNewLevel(priorvl, newvl, prior.getControlPoint1());
		if (prior.getControlPoint2() != null)
			control2 = mapData.calculateCoordinateAtNewLevel(priorvl, newvl, prior.getControlPoint2());
		if (prior.getEndPoint() != null)
			end = mapData.calculateCoordinateAtNewLevel(priorvl, newvl, prior.getEndPoint());
		
		if (loc != null) {
			setLocationAndScale(newvl, new LocationAndScale(scaleorig, loc, control1, control2, end));
		}
	}

	/**
	 * @return the rotate
	 */
	public double getRotate() {
		return rotate;
	}

	/**
	 * @param rotate the rotate to set
	 */
	public void setRotate(double rotate) {
		this.rotate = rotate;
	}
	
	public MapLayer getMapLayer() {
		return mapLayer;
	}

	public void setMapLayer(MapLayer mapLayer) {
		this.mapLayer = mapLayer;
	}
	
	public Point2D getLocation(ViewLevel vl) {
		if (locationAndScaleByViewLevel.get(vl) == null)
			return null;
		return locationAndScaleByViewLevel.get(vl).location;
	}

	public void setLocationAndScale(ViewLevel vl, Point2D pt, Double scale) {
		locationAndScaleByViewLevel.put(vl, new LocationAndScale(scale, pt));
	}

	/**
	 * Converts the anchor from model to screen space and delegates to the screen-coordinate
	 * overload. Model units are 300 per tile, so x = model * hexw / 300 - offsetscrollx; for
	 * example model x 600, hexw 50 and offset 10 give 600 * 50 / 300 - 10 = 90.
	 */
	public void paint(GraphicsContext g, MapData md, double hexw, double hexh, double offsetscrollx,
			double offsetscrolly, ViewLevel vl, HexOrientation tileorientation, double continentfactor, double kingdomfactor, double provincefactor,
			boolean glowGMOnly) {
		LocationAndScale ls = locationAndScaleByViewLevel.get(vl);
		// No entry at this level means the label is not drawn there.
		if ( ls == null)
			return;
		
		Point2D modelpt = ls.location;
		Point2D pt = new Point2D((modelpt.getX() * hexw / 300.0) - offsetscrollx, (modelpt.getY() * hexh / 300) - offsetscrolly);
		paint(g, md, pt.getX(), pt.getY(), hexw, hexh, offsetscrollx, offsetscrolly, vl, tileorientation, continentfactor, kingdomfactor, provincefactor, glowGMOnly);
	}
	
	/**
	 * Builds the font the label would be drawn with at a level. With a label style the size is
	 * hexh * style scale / 100, multiplied by continentfactor at CONTINENT and by both
	 * continentfactor and kingdomfactor at KINGDOM; for example hexh 60 and style scale 50 give
	 * 30, and a continentfactor of 0.5 at CONTINENT gives 15. Every other level uses the
	 * unmultiplied size.
	 */
	public Font getFont(MapData md, double hexh, ViewLevel vl, double continentfactor, double kingdomfactor) {
		if (md.getLabelStyles() != null && md.getLabelStyles().containsKey(style)) {
			LabelStyle ls = md.getLabelStyles().get(style);
			FontWeight fw = ls.isBold() ? FontWeight.BOLD : FontWeight.NORMAL;
			FontPosture fp = ls.isItalic() ? FontPosture.ITALIC : FontPosture.REGULAR;
			double fontSize = hexh * ls.getScale() / 100;

			if (vl.equals(ViewLevel.CONTINENT))
				fontSize = fontSize * continentfactor;
			if (vl.equals(ViewLevel.KINGDOM))
				fontSize = fontSize * continentfactor * kingdomfactor;
			//TODO: Add provinces and settlements?
			
			return Font.font(ls.getFontFace(), fw, fp, fontSize);
		}
		
		FontWeight fw = isBold ? FontWeight.BOLD : FontWeight.NORMAL;
		FontPosture fp = isItalic ? FontPosture.ITALIC : FontPosture.REGULAR;
		Double scale = getScale(vl);
		
		// The fallback searches levels in this fixed order and takes the first scale found, COSMIC
		// not included, then uses 20, so this branch always returns a font; with hexh 60 the
		// default gives 60 * 20 / 100 = 12.
		if (scale == null) {//try other sizes
			ViewLevel[] vls = new ViewLevel[] { ViewLevel.WORLD, ViewLevel.CONTINENT, ViewLevel.KINGDOM, ViewLevel.PROVINCE, ViewLevel.SETTLEMENT, ViewLevel.BATTLEMAT };
			for (ViewLevel avl : vls) {
				scale = getScale(avl);
				
				if (scale != null) {
					break;
				}
			}
			
			//Still null?
			if (scale == null)
				scale = 20d;
		}
		
		return Font.font(getFontFace(), fw, fp, hexh * scale / 100.0);
	}

	/**
	 * Draws the label with its anchor already in screen coordinates. State is set on the shared
	 * context in this order: glow effect, font, background polygon, rotation transform, fill
	 * color, alignment, drop shadow, then the text. Afterwards the rotation is restored and
	 * alignment and effect are reset, so later drawing starts from CENTER alignment and no effect.
	 */
	public void paint(GraphicsContext g, MapData md, double x, double y, double hexw, double hexh, double offseth, double offsetv, ViewLevel vl,
			HexOrientation tileorientation, double continentfactor, double kingdomfactor, double provincefactor, boolean glowGMOnly) {
		// Clears any dash pattern left on the shared context by earlier drawing so outline strokes
		// come out solid.
		g.setLineDashes(null);
		
		// Labels flagged gmOnly get a half-transparent red glow when glowGMOnly is set; a drop
		// shadow set further down replaces this effect, and straight text clears it before its
		// outline stroke.
		if (glowGMOnly && isGmOnly()) {
			DropShadow ds = new DropShadow();
			ds.setSpread(2);
			ds.setRadius(2);
			ds.setColor(new Color(1, 0, 0, 0.5));
			ds.setOffsetX(0);
			ds.setOffsetY(0);
			g.setEffect(ds);
		}

			
		if (md.getLabelStyles().containsKey(style)) {
			//Use LabelStyle
			if (text != null && !text.trim().equals("")) {
				LabelStyle ls = md.getLabelStyles().get(style);
				g.setStroke(ls.getColor());
				FontWeight fw = ls.isBold() ? FontWeight.BOLD : FontWeight.NORMAL;
				FontPosture fp = ls.isItalic() ? FontPosture.ITALIC : FontPosture.REGULAR;
				// When the style scale is non-null, getAdjustedScale returns it unchanged, so the
				// size is hexh * scale / 100 at every level, without the view-level factors that
				// getFont applies.
				double scale = getAdjustedScale(vl, continentfactor, kingdomfactor, provincefactor, ls.getScale());
				g.setFont(Font.font(ls.getFontFace(), fw, fp, (hexh * scale / 100)));

				// The background is a filled quadrilateral from the first four bounding-box
				// points, drawn before the rotation transform because those points are already
				// rotated; for a curved label the four points are the curve's start, both control
				// points and its end.
				if (ls.getBackgroundColor() != null) {
					g.setFill(ls.getBackgroundColor());
					
					List<Point2D> labelscreencontrolpts = getRotatedBoundingBoxPoints(md, x, y, hexw, hexh, continentfactor, kingdomfactor, provincefactor, offseth, offsetv, vl);
					if (labelscreencontrolpts != null) {
						double[] polyxpts = new double[] { labelscreencontrolpts.get(0).getX(), labelscreencontrolpts.get(1).getX(), labelscreencontrolpts.get(2).getX(), labelscreencontrolpts.get(3).getX() };
						double[] polyypts = new double[] { labelscreencontrolpts.get(0).getY(), labelscreencontrolpts.get(1).getY(), labelscreencontrolpts.get(2).getY(), labelscreencontrolpts.get(3).getY() };
						g.fillPolygon(polyxpts, polyypts, polyxpts.length);
					}
				}
				
				// Sets the context transform to a rotation of rotate degrees about the anchor so
				// fillText at (x, y) turns around its own anchor; save pairs with the restore
				// after drawing, and both run only when rotate is non-zero.
				if (rotate != 0) {
					g.save();
					Rotate r = new Rotate(rotate, x, y);
					g.setTransform(r.getMxx(), r.getMyx(), r.getMxy(), r.getMyy(), r.getTx(), r.getTy());
				}
				g.setFill(ls.getColor());
				g.setTextAlign(textAlignment);
				if (ls.getDropShadowColor() != null) {
					DropShadow ds = new DropShadow();
					// The shadow radius scales with tile height in the same way as the outline
					// width.
					ds.setRadius(ls.getDropShadowRadius() * hexh / 100);
					ds.setSpread(ls.getDropShadowSpread());
					ds.setColor(ls.getDropShadowColor());
					g.setEffect(ds);	
				}
				
				// A first control point marks curved text; the second control point and end point
				// are then read without checks, so they must be set together with it. The curve
				// starts at the anchor (x, y), and its other points are converted to screen space
				// through the map UI.
				if (locationAndScaleByViewLevel.get(vl).controlPoint1 != null) {
					LocationAndScale locationAndScale = locationAndScaleByViewLevel.get(vl);
			        Point2D screenC1 = Worldographer.getMapUI().getScreenCoordsFromModelCoords(locationAndScale.controlPoint1.getX(), locationAndScale.controlPoint1.getY());
			        Point2D screenC2 = Worldographer.getMapUI().getScreenCoordsFromModelCoords(locationAndScale.controlPoint2.getX(), locationAndScale.controlPoint2.getY());
			        Point2D screenEnd = Worldographer.getMapUI().getScreenCoordsFromModelCoords(locationAndScale.endPoint.getX(), locationAndScale.endPoint.getY());

			        CubicCurve curve = new CubicCurve(x, y, screenC1.getX(), screenC1.getY(), screenC2.getX(), screenC2.getY(), screenEnd.getX(), screenEnd.getY());
					// The glow or shadow stays active for every glyph on the curve, outline
					// strokes included, until the final reset.
					drawCenteredTextOnCurve(g, text, curve, ls.getOutlineSize() / 100 * hexh, ls.getOutlineColor());
				} else {
					// The fill is drawn with the shadow or glow, then the effect is cleared so the
					// outline stroked on top is drawn without it.
					g.fillText(text, x, y);
					g.setEffect(null);
					if (ls.getOutlineSize() > 0) {
						g.setStroke(ls.getOutlineColor());
						g.setLineWidth(ls.getOutlineSize() / 100 * hexh);
						g.strokeText(text, x, y);
					}
				}
				
				if (rotate != 0)
					g.restore();
				// CENTER is restored as the context's alignment for later drawing, whatever
				// textAlignment was.
				g.setTextAlign(TextAlignment.CENTER);
			}
		}
		else {
			//No label style: use this label's own fields
			if (text != null && !text.trim().equals("")) {
				FontWeight fw = isBold ? FontWeight.BOLD : FontWeight.NORMAL;
				FontPosture fp = isItalic ? FontPosture.ITALIC : FontPosture.REGULAR;
				Double scale = getScale(vl);
				// Without a style the scale comes from this level's entry or, when that is null,
				// from getAdjustedScale's conversion of another level's scale; if neither exists
				// nothing is drawn.
				scale = getAdjustedScale(vl, continentfactor, kingdomfactor, provincefactor, scale);
				if (scale != null) { //TODO: if scale == null we need to find a scale!
					g.setFont(Font.font(getFontFace(), fw, fp, hexh * scale / 100.0));
					if (getBackgroundColor() != null) {
						g.setFill(getBackgroundColor());
						
						List<Point2D> labelscreencontrolpts = getRotatedBoundingBoxPoints(md, x, y, hexw, hexh, continentfactor, kingdomfactor, provincefactor, offseth, offsetv, vl);
						if (labelscreencontrolpts != null) {
							double[] polyxpts = new double[] { labelscreencontrolpts.get(0).getX(), labelscreencontrolpts.get(1).getX(), labelscreencontrolpts.get(2).getX(), labelscreencontrolpts.get(3).getX() };
							double[] polyypts = new double[] { labelscreencontrolpts.get(0).getY(), labelscreencontrolpts.get(1).getY(), labelscreencontrolpts.get(2).getY(), labelscreencontrolpts.get(3).getY() };
							g.fillPolygon(polyxpts, polyypts, polyxpts.length);
						}
					}
					
					if (rotate != 0) {
						g.save();
						Rotate r = new Rotate(rotate, x, y);
						g.setTransform(r.getMxx(), r.getMyx(), r.getMxy(), r.getMyy(), r.getTx(), r.getTy());
					}
					
					// Same sequence as the style branch, using this label's own color, shadow and
					// outline fields.
					g.setFill(this.color);
					g.setTextAlign(textAlignment);
					if (getDropShadowColor() != null) {
						DropShadow ds = new DropShadow();
						ds.setRadius(getDropShadowRadius() * hexh / 100);
						ds.setSpread(getDropShadowSpread());
						ds.setColor(getDropShadowColor());
						g.setEffect(ds);
					}
					
					if (locationAndScaleByViewLevel.get(vl).controlPoint1 != null) {
						LocationAndScale locationAndScale = locationAndScaleByViewLevel.get(vl);
				        Point2D screenC1 = Worldographer.getMapUI().getScreenCoordsFromModelCoords(locationAndScale.controlPoint1.getX(), locationAndScale.controlPoint1.getY());
				        Point2D screenC2 = Worldographer.getMapUI().getScreenCoordsFromModelCoords(locationAndScale.controlPoint2.getX(), locationAndScale.controlPoint2.getY());
				        Point2D screenEnd = Worldographer.getMapUI().getScreenCoordsFromModelCoords(locationAndScale.endPoint.getX(), locationAndScale.endPoint.getY());

				        CubicCurve curve = new CubicCurve(x, y, screenC1.getX(), screenC1.getY(), screenC2.getX(), screenC2.getY(), screenEnd.getX(), screenEnd.getY());
				        drawCenteredTextOnCurve(g, text, curve, this.outlineSize / 100 * hexh, this.outlineColor);
					} else {
						g.fillText(text, x, y);
						g.setEffect(null);
						if (this.outlineSize > 0) {
							g.setStroke(outlineColor);
							g.setLineWidth(outlineSize/100 * hexh);
							g.strokeText(text, x, y);
						}
					}
				}
				if (rotate != 0)
					g.restore();
				g.setTextAlign(TextAlignment.CENTER);
			}
		}
		
		// Clears the glow or drop shadow so it does not leak into whatever is drawn next on this
		// context.
		g.setEffect(null);
	}
	
	 /**
	  * Lays text along the curve one character at a time, centred on the curve's arc length. An
	  * arc-length lookup table turns a distance along the curve into the Bézier parameter t, and
	  * each character is drawn at the point for that distance, turned to the curve's tangent
	  * angle. Uses the context's current font, fill and effect, so callers set those first; the
	  * text baseline is restored afterward, but the text alignment is left at CENTER.
	  */
	 public void drawCenteredTextOnCurve(GraphicsContext gc, String text, CubicCurve curve, double outlineSize, Color outlineColor) {
			ArcLengthLUT lut = new ArcLengthLUT(curve, 300);
			double curveLength = lut.getTotalLength();

			VPos priorBaseline = gc.getTextBaseline();
			gc.setTextBaseline(VPos.CENTER);
			gc.setTextAlign(javafx.scene.text.TextAlignment.CENTER);

			double tracking = 2.0; // Space between characters
			double totalTextWidth = getTextWidth(gc, text) + (text.length() - 1) * tracking;
			// The block is centred by starting at half the slack: a 200-pixel curve holding 5
			// characters that measure 90 pixels has total width 90 + 4 * 2 = 98, so the first
			// character's span starts at (200 - 98) / 2 = 51. Text longer than the curve gives a
			// negative start.
			double startOffset = (curveLength - totalTextWidth) / 2;

			StringBuilder measuredSoFar = new StringBuilder();
			double previousStringEnd = 0;

			// Centres come from the widths of growing prefixes rather than from summed
			// single-character widths, so any difference between the two is absorbed; for "AB"
			// with prefix widths 10 and 22, A is centred at 5 and B at 16 + 2 = 18, each before
			// adding startOffset.
			for (int i = 0; i < text.length(); i++) {
				String charStr = String.valueOf(text.charAt(i));
				
				// Add the current character to our "measured" string
			    measuredSoFar.append(charStr);

			    // Get the width of the WHOLE accumulated string
			    double currentStringEnd = getTextWidth(gc, measuredSoFar.toString());
			    
			    // The center is halfway between where the previous string ended and where this one ends
			    double charCenterInString = (previousStringEnd + currentStringEnd) / 2.0;
			    
			    // Add the fixed spacing so the text stays centered on the curve
			    double targetDistance = startOffset + charCenterInString + (i * tracking);
			    
			    // Advance the "memory" for the next iteration
			    previousStringEnd = currentStringEnd;

			    // Characters whose centre falls before the start or past the end of the curve are
			    // skipped, not clamped, so overlong text loses characters at both ends while the
			    // rest stay in place.
			    if (targetDistance < 0 || targetDistance > curveLength) continue;

			    PointAndAngle pa = getPointOnPath(curve, targetDistance, lut);

				// Each glyph gets its own save and restore so translate and rotate do not build up
				// across characters; with CENTER alignment and baseline the glyph is centred on
				// the curve point.
				gc.save();
				gc.translate(pa.x, pa.y);
				gc.rotate(pa.angle);

				gc.fillText(charStr, 0, 0);
				
				// The outline is stroked after the fill so it sits on top, using the pixel width
				// already computed by the caller.
				if (outlineSize > 0) {
					gc.setStroke(outlineColor);
					gc.setLineWidth(outlineSize);
					gc.strokeText(charStr, 0, 0);
				}

				gc.restore();
			}
			gc.setTextBaseline(priorBaseline);
		}

		private PointAndAngle getPointOnPath(CubicCurve curve, double distance, ArcLengthLUT lut) {
			// Distance is mapped to t first, so equal distance steps give equal spacing along the
			// curve even where the parameter moves faster or slower.
			double t = lut.getTForDistance(distance);
			return calculateBezierPointAndAngle(curve, t);
		}
		
		/**
		 * Evaluates the cubic Bézier in Bernstein form; t = 0 gives the start point and t = 1 the
		 * end point. Example: start (0,0), controls (0,100) and (100,100), end (100,0) at t = 0.5
		 * give x = 0.375 * 100 + 0.125 * 100 = 50 and y = 0.375 * 100 + 0.375 * 100 = 75.
		 */
		public static Point2D getBezierPoint(CubicCurve c, double t) {
		    double invT = 1 - t;
		    double x = Math.pow(invT, 3) * c.getStartX() + 3 * Math.pow(invT, 2) * t * c.getControlX1() 
		               + 3 * invT * Math.pow(t, 2) * c.getControlX2() + Math.pow(t, 3) * c.getEndX();
		    double y = Math.pow(invT, 3) * c.getStartY() + 3 * Math.pow(invT, 2) * t * c.getControlY1() 
		               + 3 * invT * Math.pow(t, 2) * c.getControlY2() + Math.pow(t, 3) * c.getEndY();
		    return new Point2D(x, y);
		}

		/**
		 * Returns the same point as getBezierPoint plus the direction of the first derivative in
		 * degrees, which drawCenteredTextOnCurve passes to rotate. A curve running left to right
		 * along a horizontal line gives 0, one running straight down the screen gives 90, and
		 * where the derivative is zero atan2(0, 0) gives 0.
		 */
		private PointAndAngle calculateBezierPointAndAngle(CubicCurve c, double t) {
			double invT = 1 - t;
			
			double x = Math.pow(invT, 3) * c.getStartX() + 3 * Math.pow(invT, 2) * t * c.getControlX1() + 3 * invT * Math.pow(t, 2) * c.getControlX2() + Math.pow(t, 3) * c.getEndX();
			    double y = Math.pow(invT, 3) * c.getStartY() + 3 * Math.pow(invT, 2) * t * c.getControlY1() + 3 * invT * Math.pow(t, 2) * c.getControlY2() + Math.pow(t, 3) * c.getEndY();
			    
			    double dx = 3 * Math.pow(invT, 2) * (c.getControlX1() - c.getStartX()) + 6 * invT * t * (c.getControlX2() - c.getControlX1()) + 3 * Math.pow(t, 2) * (c.getEndX() - c.getControlX2());
			    double dy = 3 * Math.pow(invT, 2) * (c.getControlY1() - c.getStartY()) + 6 * invT * t * (c.getControlY2() - c.getControlY1()) + 3 * Math.pow(t, 2) * (c.getEndY() - c.getControlY2());
			    
			    return new PointAndAngle(x, y, Math.toDegrees(Math.atan2(dy, dx)));
		}
		
		/**
		 * Measures with a throwaway Text node in the context's current font, so it must run after
		 * the font is set; the result is the node's layout-bounds width.
		 */
		private double getTextWidth(GraphicsContext gc, String charStr) {
		    Text textNode = new Text(charStr);
		    textNode.setFont(gc.getFont());
		    return textNode.getLayoutBounds().getWidth();
		}

	/**
	 * Only fills in a missing scale: a non-null scale is returned as given, and null is returned
	 * when none of CONTINENT, WORLD, KINGDOM or PROVINCE has a scale. Otherwise each of those
	 * levels that has a scale, checked in that order, is converted to vl through
	 * getConversionFactor and blended with its own value by adjustScaleFactor percent; every later
	 * match overwrites the earlier result, so the last level found wins.
	 */
	private Double getAdjustedScale(ViewLevel vl, double continentfactor, double kingdomfactor, double provincefactor,
			Double scale) {
		if (scale == null) {
			if (getScale(ViewLevel.CONTINENT) != null) {
				double scaleorig = getScale(ViewLevel.CONTINENT);
				scale = getScale(ViewLevel.CONTINENT) * getConversionFactor(ViewLevel.CONTINENT, vl, continentfactor,
						kingdomfactor, provincefactor);
				// Blend example: a WORLD scale of 40 with factor 0.5 converts to 20, a difference
				// of -20, and with adjustScaleFactor 50 the result is 40 + (-20 * 50) / 100 = 30;
				// adjustScaleFactor 100 keeps the full conversion and 0 keeps the original.
				double scalediff = scale - scaleorig;
				scale = scaleorig + ((scalediff * adjustScaleFactor) / 100);
			}
			if (getScale(ViewLevel.WORLD) != null) {
				double scaleorig = getScale(ViewLevel.WORLD);
				scale = getScale(ViewLevel.WORLD) * getConversionFactor(ViewLevel.WORLD, vl, continentfactor,
						kingdomfactor, provincefactor);
				double scalediff = scale - scaleorig;
				scale = scaleorig + ((scalediff * adjustScaleFactor) / 100);
			}
			if (getScale(ViewLevel.KINGDOM) != null) {
				double scaleorig = getScale(ViewLevel.KINGDOM);
				scale = getScale(ViewLevel.KINGDOM) * getConversionFactor(ViewLevel.KINGDOM, vl, continentfactor,
						kingdomfactor, provincefactor);
				double scalediff = scale - scaleorig;
				scale = scaleorig + ((scalediff * adjustScaleFactor) / 100);
			}
			if (getScale(ViewLevel.PROVINCE) != null) {
				double scaleorig = getScale(ViewLevel.PROVINCE);
				scale = getScale(ViewLevel.PROVINCE) * getConversionFactor(ViewLevel.PROVINCE, vl, continentfactor,
						kingdomfactor, provincefactor);
				double scalediff = scale - scaleorig;
				scale = scaleorig + ((scalediff * adjustScaleFactor) / 100);
			}
		}
		return scale;
	}
	
	/**
	 * returns Text object for the label without drawing anything. Useful for
	 * shifting the font type and size based on the Label Style
	 * 
	 * @param md
	 * @param vl
	 * @param x            x location at which to start writing the label
	 * @param y            y location at which to start writing the label
	 * @param hexh
	 * @param continentfactor
	 * @param kingdomfactor
	 * @param provincefactor
	 * @param isRotate     whether to apply the label's rotation to the Text object
	 * @return the Text object, or null if no scale could be found
	 */
	public Text getTextObjectQuick(MapData md, ViewLevel vl, double x, double y, double hexh, double continentfactor,
			double kingdomfactor, double provincefactor, boolean isRotate) {
		
		// A style always yields a Text object; only the no-style branch can return null. x is not
		// moved for textAlignment here, since getRotatedBoundingBoxPoints applies that shift
		// itself.
		if (md.getLabelStyles() != null && md.getLabelStyles().containsKey(style)) {
			LabelStyle ls = md.getLabelStyles().get(style);
			FontWeight fw = ls.isBold() ? FontWeight.BOLD : FontWeight.NORMAL;
			FontPosture fp = ls.isItalic() ? FontPosture.ITALIC : FontPosture.REGULAR;
			double scale = getAdjustedScale(vl, continentfactor, kingdomfactor, provincefactor, ls.getScale());
			Text t = new Text(text);
			t.setTextAlignment(textAlignment);
			t.setX(x); //TODO: ALIGN?
			t.setY(y);
			t.setFont(Font.font(ls.getFontFace(), fw, fp, hexh * scale / 100.0));
			// Bounding boxes pass false and rotate their corner points instead.
			if (isRotate)
				t.setRotate(rotate); // Rotate JavaFX text object
			return (t);
		}

		else {

			FontWeight fw = isBold ? FontWeight.BOLD : FontWeight.NORMAL;
			FontPosture fp = isItalic ? FontPosture.ITALIC : FontPosture.REGULAR;
			Double scale = getScale(vl);

			scale = getAdjustedScale(vl, continentfactor, kingdomfactor, provincefactor, scale);

			if (scale != null) {
				Text t = new Text(text);
				t.setTextAlignment(textAlignment);
				t.setX(x); //TODO: SHIFT BY ALIGNMENT
				t.setY(y);
				t.setFont(Font.font(getFontFace(), fw, fp, hexh * (double)scale / 100.0));
				if (isRotate)
					t.setRotate(rotate); // Rotate JavaFX text object
				return (t);
			} else
				return null;
			
		}

	}
	
	/**
	 * Hit test in screen space: builds a polygon from the first four bounding points and tests the
	 * point against it. The label must have an entry at vl, since the point list is used without a
	 * null check; for curved labels the polygon runs through the curve's start, both control
	 * points and end.
	 */
	public boolean isInsideLabelBoundingBox(MapData md, double hexw, double hexh,
			double continentfactor, double kingdomfactor, double provincefactor, double offsetscrollx,
			double offsetscrolly, ViewLevel vl, Point2D pointofinterest) {
		List<Point2D> pointList = getRotatedBoundingBoxPoints(md, hexw, hexh,
				continentfactor, kingdomfactor, provincefactor, offsetscrollx, offsetscrolly, vl);
		
		Polygon poly = new Polygon(new double[] { 
				pointList.get(0).getX(), pointList.get(0).getY(),
				pointList.get(1).getX(), pointList.get(1).getY(),	
				pointList.get(2).getX(), pointList.get(2).getY(),
				pointList.get(3).getX(), pointList.get(3).getY() 
		});
		
		return poly.contains(pointofinterest);
	}

	/**
	 * Returns screen points for the label at vl, or null when it has no entry there; every model
	 * point goes through the same conversion as paint, value * tile size / 300 minus scroll.
	 */
	public List<Point2D> getRotatedBoundingBoxPoints(MapData md, double hexw, double hexh,
			 double continentfactor, double kingdomfactor, double provincefactor,
			double offsetscrollx, double offsetscrolly, ViewLevel vl) {
		
		if (locationAndScaleByViewLevel.get(vl) == null)
			return null;
		
		Point2D modelpt = locationAndScaleByViewLevel.get(vl).location;
		Point2D pt = new Point2D((modelpt.getX() * hexw / 300.0) - offsetscrollx, (modelpt.getY() * hexh / 300) - offsetscrolly);

		// For curved text the list holds four points, start, first control, second control and
		// end, with no fifth right-edge point; controlPoint1 and controlPoint2 must be non-null
		// whenever endPoint is.
		if (locationAndScaleByViewLevel.get(vl).endPoint != null) {//curved text, so use the endpoints
			List<Point2D> pts = new ArrayList<>();
			pts.add(pt);
			Point2D control1 = locationAndScaleByViewLevel.get(vl).controlPoint1;
			control1 = new Point2D((control1.getX() * hexw / 300.0) - offsetscrollx, (control1.getY() * hexh / 300) - offsetscrolly); 
			pts.add(control1);
			Point2D control2 = locationAndScaleByViewLevel.get(vl).controlPoint2;
			control2 = new Point2D((control2.getX() * hexw / 300.0) - offsetscrollx, (control2.getY() * hexh / 300) - offsetscrolly); 
			pts.add(control2);
			Point2D end = locationAndScaleByViewLevel.get(vl).endPoint;
			end = new Point2D((end.getX() * hexw / 300.0) - offsetscrollx, (end.getY() * hexh / 300) - offsetscrolly); 
			pts.add(end);
			return pts;
		}
		else {
			// Straight text passes the converted anchor to the overload that measures the text.
			return getRotatedBoundingBoxPoints(md,
					pt.getX(), pt.getY(), 
					hexw, hexh, continentfactor, kingdomfactor, provincefactor, offsetscrollx, offsetscrolly, vl);
		}
	}

	/**
	 * returns location of the four corners of the rotated text object, followed by
	 * the middle of its right edge, as list
	 * 
	 * @param md
	 * @param screenX       x location at which to start writing the label
	 * @param screenY       y location at which to start writing the label
	 * @param hexw          total width of tile
	 * @param hexh          total height of tile
	 * @param continentfactor
	 * @param kingdomfactor
	 * @param provincefactor
	 * @param offsetscrollx
	 * @param offsetscrolly
	 * @param vl
	 * @return the list of points
	 */
	public List<Point2D> getRotatedBoundingBoxPoints(MapData md, double screenX, double screenY, double hexw, double hexh,
			double continentfactor, double kingdomfactor, double provincefactor, double offsetscrollx,
			double offsetscrolly, ViewLevel vl) {
		
		// Measured unrotated; the rotation is applied to the corners below.
		Text text = getTextObjectQuick(md, vl, screenX, screenY, hexh, continentfactor, kingdomfactor, provincefactor, false);
		Bounds boundsX = text.getLayoutBounds();
		// Pads the layout box by 10% of its height on every side: bounds at x 100, y 80, width
		// 120, height 30 become x 97, y 77, width 126, height 36.
		BoundingBox bounds = new BoundingBox(boundsX.getMinX() - (boundsX.getHeight() * .1), boundsX.getMinY() - (boundsX.getHeight() * .1), boundsX.getWidth() + (boundsX.getHeight() * .2), boundsX.getHeight() + (boundsX.getHeight() * .2));
		List<Point2D> pointlist = new ArrayList<>();

		// fillText with CENTER or RIGHT alignment draws the text left of its anchor by half or all
		// of its width, so the box is moved the same way, using the unpadded width; centred text
		// 120 pixels wide moves left 60. LEFT and JUSTIFY get no shift.
		double recenterForAlign = 0; //LEFT
		if (textAlignment == TextAlignment.CENTER)
			recenterForAlign = boundsX.getWidth() / 2;
		else if (textAlignment == TextAlignment.RIGHT)
			recenterForAlign = boundsX.getWidth();
		
		// Rotates about the anchor, the same pivot paint uses, so the box turns with the drawn
		// text.
		if (this.rotate != 0) {
			Rotate r = new Rotate(this.rotate, screenX, screenY);

			Point2D upperleft = r.transform(new Point2D(bounds.getMinX() - recenterForAlign, bounds.getMinY()));
			Point2D upperright = r.transform(new Point2D(bounds.getMaxX() - recenterForAlign, bounds.getMinY()));
			Point2D lowerright = r.transform(new Point2D(bounds.getMaxX() - recenterForAlign, bounds.getMaxY()));
			Point2D lowerleft = r.transform(new Point2D(bounds.getMinX() - recenterForAlign, bounds.getMaxY()));
			Point2D rotate = r.transform(new Point2D(bounds.getMaxX() - recenterForAlign, bounds.getCenterY()));

			// Corners go around the box in order so the first four points form a polygon directly
			// for fillPolygon and contains; the right-edge midpoint comes last so callers can take
			// just the first four.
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

	/**
	 * Serializes the label as one label element: attributes for the layer name (empty when there
	 * is no layer), style, font, colors, sizes and flags, then a location child for each level
	 * that has one, and finally the escaped label text as element content. Colors are written as
	 * red,green,blue,opacity components, each in the 0 to 1 range.
	 */
	public String getXMLString() {
		String layerName = "";
		if (this.getMapLayer() != null)
			layerName = this.getMapLayer().getName();
		StringBuilder sb = new StringBuilder();
		sb.append("<label ");
		sb.append(" mapLayer=\"" + MapDataIO.toEscapedXML(layerName) +"\"");
		sb.append(" style=\"" + MapDataIO.toEscapedXML(this.getStyle()) +
				"\" fontFace=\"" + MapDataIO.toEscapedXML(this.getFontFace()) + "\"");
		// A null color is written as the word null, while a null background color is left out
		// entirely.
		if (this.getColor() != null)
			sb.append(" color=\"" + this.getColor().getRed() + "," + this.getColor().getGreen() + ","
					+ this.getColor().getBlue() + "," + this.getColor().getOpacity() + "\"");
		else
			sb.append(" color=\"null\"");
		if (this.getBackgroundColor() != null)
			sb.append(" backgroundColor=\"" + this.getBackgroundColor().getRed() + "," + this.getBackgroundColor().getGreen() + ","
					+ this.getBackgroundColor().getBlue() + "," + this.getBackgroundColor().getOpacity() + "\"");

		// Outline
		if (this.getOutlineColor() != null)
			sb.append(" outlineColor=\"" + this.getOutlineColor().getRed() + "," + this.getOutlineColor().getGreen() + ","
					+ this.getOutlineColor().getBlue() + "," + this.getOutlineColor().getOpacity() + "\"");
		else
			sb.append(" outlineColor=\"null\"");
		sb.append(" outlineSize=\"" + this.getOutlineSize() + "\"");

		// dropShadow
		if (this.getDropShadowColor() != null)
			sb.append(" dropShadowColor=\"" + this.getDropShadowColor().getRed() + "," + this.getDropShadowColor().getGreen() + ","
					+ this.getDropShadowColor().getBlue() + "," + this.getDropShadowColor().getOpacity() + "\"");
		else
			sb.append(" dropShadowColor=\"null\"");

		// drop shadow radius and spread
		sb.append(" dropShadowRadius=\"" + this.getDropShadowRadius() + "\"");
		sb.append(" dropShadowSpread=\"" + this.getDropShadowSpread() + "\"");

		sb.append(" rotate=\"" + this.getRotate() + "\"" + " isBold=\"" + this.isBold() + "\" isItalic=\""
				+ this.isItalic() + "\"");

		// world
		sb.append(" isWorld=\"" + this.isWorld() + "\"");

		// continent+
		sb.append(" isContinent=\"" + this.isContinent() + "\"");
		sb.append(" isKingdom=\"" + this.isKingdom() + "\"");
		sb.append(" isProvince=\"" + this.isProvince() + "\"");
		sb.append(" isGMOnly=\"" + isGmOnly() + "\" tags=\"" + MapDataIO.toEscapedXML(this.getTags()) + "\"");

		sb.append(">");

		// Levels are written in a fixed order; a level without a location writes nothing.
		appendLocationXML(sb, ViewLevel.COSMIC);
		appendLocationXML(sb, ViewLevel.WORLD);
		appendLocationXML(sb, ViewLevel.CONTINENT);
		appendLocationXML(sb, ViewLevel.KINGDOM);
		appendLocationXML(sb, ViewLevel.PROVINCE);
		appendLocationXML(sb, ViewLevel.SETTLEMENT);
		appendLocationXML(sb, ViewLevel.BATTLEMAT);
		

		sb.append(MapDataIO.toEscapedXML(this.getText()) + "</label>\n");
		return (sb.toString());
	}
	
	/**
	 * Writes a self-closing location element with the anchor and scale; curve attributes appear
	 * only when all three curve points are set, so a partly set curve is saved as straight text.
	 */
	private void appendLocationXML(StringBuilder sb, ViewLevel vl) {
		if (this.getLocation(vl) != null) {
			LocationAndScale ls = getLocationAndScaleByViewLevel().get(vl);
			sb.append("<location viewLevel=\"" + vl.name() + "\" x=\"" + ls.getLocation().getX()
					+ "\" y=\"" + ls.getLocation().getY() + "\" scale=\"" + this.getScale(vl)
					+ "\" ");
			if (ls.getControlPoint1() != null && ls.getControlPoint2() != null && ls.getEndPoint() != null) {
				sb.append("control1x=\"" + ls.getControlPoint1().getX() + "\" control1y=\"" + ls.getControlPoint1().getY() + "\" ");
				sb.append("control2x=\"" + ls.getControlPoint2().getX() + "\" control2y=\"" + ls.getControlPoint2().getY() + "\" ");
				sb.append("endx=\"" + ls.getEndPoint().getX() + "\" endy=\"" + ls.getEndPoint().getY() + "\" ");
				
			}
			sb.append("/>");
		}
	}
}
