/*
 * Holds one text label on the hex map and draws or hit-tests it. A label keeps a model-space point
 * for each view level in its location map. getLocation fills in a missing level by scaling a point
 * stored at another level, then stores the result. Both paint and isInsideLabelBoundingBox turn
 * the stored model point into screen pixels the same way. They then take the font and colours from
 * a shared LabelStyle when the style string is a registry key, or from the label's own fields
 * otherwise. clone and makeIdenticalTo copy all of this state for the Undoable contract.
 */
package com.obvibex.ographer.model;

import com.obvibex.ographer.model.MapData.ViewLevel;
import com.sun.javafx.tk.Toolkit;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.transform.Rotate;
import javafx.scene.text.Text;

public class    MapLabel extends MapObject implements Undoable{
	
	/**
	 * Key into LabelStyle.LABEL_STYLES. When it matches, the shared style's font, size and colours
	 * override this label's own fields at paint and hit-test time.
	 */
	private String style = "";
	private String text = "";
	private String fontFace = "";
	private Color color = null;
	private Color outlineColor = null;
	/**
	 * Rotation in degrees about the label's centre, as passed to a JavaFX Rotate. Zero skips the
	 * transform entirely.
	 */
	private double rotate = 0f;
	/**
	 * Font size as a percentage of the hex height in pixels. For example, scale 20 with a 50-pixel
	 * hex gives a 10-point font.
	 */
	private double scale = 20f;		//Percentage
	private boolean isBold = false;
	private boolean isItalic = false;
	private boolean isGMOnly;
	private boolean isWorld;
	private boolean isContinent;
	private boolean isKingdom;
	private boolean isProvince = true;
	
	private String tags = "";
	
	/**
	 * Model-space anchor for each view level. A level may be missing, and paint draws nothing for
	 * a missing level.
	 */
	private Map<ViewLevel,Point2D> location = new HashMap<ViewLevel,Point2D>();
	
	public MapLabel(String style, String text, String fontFace, Color color, Color outlineColor, double rotate, double scale, boolean isWorld, boolean isContinent, boolean isKingdom, boolean isProvince, boolean isBold, boolean isItalic, boolean gmOnly, String tags) {
		super();
		this.style = style;
		this.text = text;
		this.fontFace = fontFace;
		this.color = color;
		this.outlineColor = outlineColor;
		this.rotate = rotate;
		this.scale = scale;
		this.isWorld = isWorld;
		this.isContinent = isContinent;
		this.isKingdom = isKingdom;
		this.isProvince = isProvince;
		this.isBold = isBold;
		this.isItalic = isItalic;
		this.isGMOnly = gmOnly;
		this.tags = tags;
	}	
	
	@Override
	public Undoable clone() {
		MapLabel f = new MapLabel(style, text, fontFace, color, outlineColor, rotate, scale, isWorld, isContinent, isKingdom, isProvince, isBold, isItalic, isGMOnly, tags);
		for(ViewLevel vl : location.keySet()){
			f.location.put(vl, location.get(vl));
		}
		return f;
	}
	@Override
	public void makeIdenticalTo(Undoable u) {
		// Anything other than a MapLabel is ignored, leaving this label unchanged.
		if(!( u instanceof MapLabel) ){
			return;
		}
		MapLabel f = (MapLabel)u;
		this.style=f.style;
		this.text=f.text;
		this.fontFace=f.fontFace;
		this.color=f.color;
		this.outlineColor=f.outlineColor;
		this.rotate=f.rotate;
		this.scale=f.scale;
		this.isBold=f.isBold;
		this.isItalic=f.isItalic;
		this.isWorld=f.isWorld;
		this.isContinent=f.isContinent;
		this.isKingdom=f.isKingdom;
		this.isProvince=f.isProvince;
		this.isGMOnly=f.isGMOnly;
		this.tags=f.tags;

		// Uses a fresh map rather than f's own, so later location edits on either label stay
		// separate.
		this.location = new HashMap<ViewLevel,Point2D>();
		for(ViewLevel vl : f.location.keySet()){
			this.location.put(vl, f.location.get(vl));
		}
	}
	
	
	public String getStyle() {
		return style;
	}
	public void setStyle(String style) {
		this.style = style;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getFontFace() {
		return fontFace;
	}
	public void setFontFace(String fontFace) {
		System.out.println("set font face:"+fontFace);
		this.fontFace = fontFace;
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
	 * Returns the live map, not a copy, so changes made through it alter this label directly.
	 */
	public Map<ViewLevel,Point2D> getLocation() {
		return location;
	}

	/**
	 * Adopts the caller's map as it is, so later changes the caller makes to that map show up in
	 * this label.
	 */
	public void setLocation(Map<ViewLevel,Point2D> location) {
		this.location = location;
	}

	public String getTags() {
		return tags;
	}
	public void setTags(String tags) {
		this.tags = tags;
	}
	public double getScale() {
		return scale;
	}
	public void setScale(double scale) {
		this.scale = scale;
	}
	public double getRotate() {
		return rotate;
	}
	public void setRotate(double rotate) {
		this.rotate = rotate;
	}
	public boolean isGMOnly() {
		return isGMOnly;
	}
	public void setGMOnly(boolean isGMOnly) {
		this.isGMOnly = isGMOnly;
	}
	/**
	 * Returns the point stored for vl if there is one. Otherwise it falls back in the fixed order
	 * WORLD, CONTINENT, KINGDOM and scales the first point found, returning null only when no
	 * level has a point. The converted point is stored under vl, so later calls return it directly
	 * and it no longer follows moves made at the source level.
	 */
	public Point2D getLocation(ViewLevel vl,int continentfactor, int kingdomfactor){
		Point2D pt = location.get(vl);
		if(pt!=null){ return pt; }
		
		// For example, a WORLD point (10,20) requested at CONTINENT with continentfactor 4 becomes
		// (40,80).
		pt = location.get(ViewLevel.WORLD);
		if(pt!=null){
			return convertPointByViewLevel(vl,ViewLevel.WORLD,continentfactor, kingdomfactor, pt);
		}
		
		pt = location.get(ViewLevel.CONTINENT);
		if(pt!=null){
			return convertPointByViewLevel(vl,ViewLevel.CONTINENT,continentfactor, kingdomfactor, pt);
		}
		
		pt = location.get(ViewLevel.KINGDOM);
		if(pt!=null){
			return convertPointByViewLevel(vl,ViewLevel.KINGDOM,continentfactor, kingdomfactor, pt);
		}
		
		return null;
	}	
	
	/**
	 * Multiplies both coordinates by the factor from getConversionFactor. Storing the result under
	 * vl is a side effect of the lookup.
	 */
	private Point2D convertPointByViewLevel(ViewLevel vl, ViewLevel oldptviewLevel,int continentfactor, int kingdomfactor,Point2D pt) {
		double factor = getConversionFactor(vl, oldptviewLevel, continentfactor,kingdomfactor);
		Point2D newpt = new Point2D(pt.getX()*factor,pt.getY()*factor);
		location.put(vl, newpt);
		return newpt;
	}
	


	public void setLocation(ViewLevel vl,double x, double y){
		setLocation(vl,new Point2D(x,y));
	}
	/**
	 * Sets only this level's point. Points stored for other levels, including ones cached by
	 * getLocation, keep their old values.
	 */
	public void setLocation(ViewLevel vl,Point2D pt){
		location.put(vl,pt);
		System.out.println("feature loc:"+pt.getX()+","+pt.getY());
	}

	/**
	 * Draws nothing when vl has no point of its own. Unlike getLocation, it does not fall back to
	 * other levels.
	 */
	public void paint(GraphicsContext g, double hexw, double hexh, double offsetscrollx, double offsetscrolly, Color c, HexOrientation orientation, ViewLevel vl) {
		Point2D modelpt = location.get(vl);
		if(modelpt==null){
			return;
		}
		
		Point2D pt = null;
		// Model units map to hex size differently per orientation. With COLUMNS, x counts 346
		// units per hex width and y counts 300 per hex height; the two are swapped otherwise. For
		// example, with COLUMNS, model x 692, hexw 50 and scroll 30, the screen x is 692*50/346-30
		// = 70.
		if(orientation == HexOrientation.COLUMNS){
			pt = new Point2D( (modelpt.getX() * hexw/346.0)-offsetscrollx, (modelpt.getY() * hexh/300.0) - offsetscrolly);
		} else {
			pt = new Point2D( (modelpt.getX() * hexw/300.0)-offsetscrollx, (modelpt.getY() * hexh/346.0) - offsetscrolly);
		}
		paint(g,pt.getX(), pt.getY(), hexw, hexh, offsetscrollx, offsetscrolly, c, orientation, vl);
	}
	
	/**
	 * x and y are the label's centre in screen pixels.
	 */
	public void paint(GraphicsContext g, double x, double y, double hexw, double hexh, double offsetscrollx, double offsetscrolly, Color c, HexOrientation orientation, ViewLevel vl) {
		
		// Font size is the style's scale as a percentage of the hex height
		if(LabelStyle.LABEL_STYLES.keySet().contains(style)){
			// The registry style wins over the label's own font, size and colours, so editing
			// those fields has no visible effect while style names a registered style.
			LabelStyle ls = LabelStyle.LABEL_STYLES.get(style);
			g.setStroke(ls.getColor());
				
				final FontWeight fw = ls.isBold() ? FontWeight.BOLD : FontWeight.NORMAL;
				final FontPosture fp = ls.isItalic() ? FontPosture.ITALIC : FontPosture.REGULAR;
				g.setFont(Font.font(ls.getFontFace(), fw, fp, hexh * ls.getScale()/100.0));
				float width = stringWidth(text, g.getFont());
				// The line height from the toolkit's font metrics gives the vertical extent used
				// to centre the text.
				float height = Toolkit.getToolkit().getFontLoader().getFontMetrics(g.getFont()).getLineHeight();
				
				// setTransform replaces the whole current transform with a rotation about (x,y),
				// so any transform already on g is not applied to the text. save and restore
				// bracket this so that g gets its previous transform back.
				if(rotate!=0){
					g.save();
					final Rotate r = new Rotate(rotate, x,y);
					g.setTransform(r.getMxx(),r.getMyx(),r.getMxy(),r.getMyy(),r.getTx(),r.getTy());
				}	
				
				g.setFill(ls.getColor());
				// The text is centred horizontally on x, with its baseline half a line height
				// below y.
				g.fillText(text, x-(width/2),y+(height/2));
				
				// The outline is stroked after the fill so it is drawn on top of it.
				g.setStroke(ls.getOutlineColor());
				g.strokeText(text, x-(width/2),y+(height/2));
				
				
				if(rotate!=0){
					g.restore();
				}

		} else {
			
			// Without a registered style, the label's own fields supply the font, size and
			// colours.
			g.setStroke(c);
			
				final FontWeight fw = isBold ? FontWeight.BOLD : FontWeight.NORMAL;
				final FontPosture fp = isItalic ? FontPosture.ITALIC : FontPosture.REGULAR;
				g.setFont(Font.font(getFontFace(), fw, fp, hexh * getScale()/100.0));
				float width = stringWidth(text, g.getFont());
				float height = Toolkit.getToolkit().getFontLoader().getFontMetrics(g.getFont()).getLineHeight();
				
				if(rotate!=0){
					g.save();
					final Rotate r = new Rotate(rotate, x,y);
					g.setTransform(r.getMxx(),r.getMyx(),r.getMxy(),r.getMyy(),r.getTx(),r.getTy());
				}	
				
				g.setFill(color);
				g.fillText(text, x-(width/2),y+(height/2));
				
				g.setStroke(outlineColor);
				g.strokeText(text, x-(width/2),y+(height/2));
				
				
				if(rotate!=0){
					g.restore();
				}
		}
		

	}	
	
	/**
	 * Returns true when pointofinterest, given in screen pixels, falls inside the label's text box
	 * at vl, and false when vl has no point of its own. As a side effect it sets the font on g,
	 * and in the style branch also the stroke.
	 */
	public boolean isInsideLabelBoundingBox(GraphicsContext g, double hexw, double hexh, double offsetscrollx, double offsetscrolly, HexOrientation orientation, ViewLevel vl, Point2D pointofinterest) {
		boolean isit = false;
		Point2D modelpt = location.get(vl);
		if(modelpt==null){
			return isit;
		}
		
		Point2D pt = null;
		if(orientation == HexOrientation.COLUMNS){
			// Uses the same model-to-screen conversion as paint, so the tested box sits where the
			// text is drawn.
			pt = new Point2D( (modelpt.getX() * hexw/346.0)-offsetscrollx, (modelpt.getY() * hexh/300.0) - offsetscrolly);
		} else {
			pt = new Point2D( (modelpt.getX() * hexw/300.0)-offsetscrollx, (modelpt.getY() * hexh/346.0) - offsetscrolly);
		}
		
		if(LabelStyle.LABEL_STYLES.keySet().contains(style)){
			LabelStyle ls = LabelStyle.LABEL_STYLES.get(style);
			g.setStroke(ls.getColor());
				
				final FontWeight fw = ls.isBold() ? FontWeight.BOLD : FontWeight.NORMAL;
				final FontPosture fp = ls.isItalic() ? FontPosture.ITALIC : FontPosture.REGULAR;
				g.setFont(Font.font(ls.getFontFace(), fw, fp, hexh * ls.getScale()/100.0));
				// Width and height are measured exactly as in paint, so the box matches the drawn
				// size.
				float width = stringWidth(text, g.getFont());
				float height = Toolkit.getToolkit().getFontLoader().getFontMetrics(g.getFont()).getLineHeight();
				
				if(rotate!=0){
					g.save();
					// With rotation, the four corners of the unrotated box centred on pt are each
					// turned about pt, and the result is tested as a polygon.
					final Rotate r = new Rotate(rotate, pt.getX(),pt.getY());

					Point2D upperleft= r.transform(new Point2D((pt.getX()-(width/2)), (pt.getY()-(height/2))));
					Point2D upperright= r.transform(new Point2D(pt.getX()+(width/2), pt.getY()-(height/2)));
					Point2D lowerright= r.transform(new Point2D(pt.getX()+(width/2), pt.getY()+(height/2)));
					Point2D lowerleft= r.transform(new Point2D(pt.getX()-(width/2), pt.getY()+(height/2)));
					Polygon poly = new Polygon(upperleft.getX(),upperleft.getY(), upperright.getX(),upperright.getY(), lowerright.getX(),lowerright.getY(), lowerleft.getX(), lowerleft.getY());

					if(poly.contains(pointofinterest)){
						return true;
					}
					
				} else {
					
					// An unrotated label uses a plain rectangle centred on pt, as wide as the text
					// and as tall as one line.
					Rectangle2D rect = new Rectangle2D((pt.getX()-(width/2)), (pt.getY()-(height/2)), width, height);
					
					if(rect.contains(pointofinterest)){
						return true;
					}										
				}
				
				

		} else {
				// The same test, using the label's own font fields because no registered style
				// matched.
				final FontWeight fw = isBold ? FontWeight.BOLD : FontWeight.NORMAL;
				final FontPosture fp = isItalic ? FontPosture.ITALIC : FontPosture.REGULAR;
				g.setFont(Font.font(getFontFace(), fw, fp, hexh * getScale()/100.0));
				float width = stringWidth(text, g.getFont());
				float height = Toolkit.getToolkit().getFontLoader().getFontMetrics(g.getFont()).getLineHeight();
				
				if(rotate!=0){
					g.save();
					final Rotate r = new Rotate(rotate, pt.getX(),pt.getY());

					Point2D upperleft= r.transform(new Point2D((pt.getX()-(width/2)), (pt.getY()-(height/2))));
					Point2D upperright= r.transform(new Point2D(pt.getX()+(width/2), pt.getY()-(height/2)));
					Point2D lowerright= r.transform(new Point2D(pt.getX()+(width/2), pt.getY()+(height/2)));
					Point2D lowerleft= r.transform(new Point2D(pt.getX()-(width/2), pt.getY()+(height/2)));
					Polygon poly = new Polygon(upperleft.getX(),upperleft.getY(), upperright.getX(),upperright.getY(), lowerright.getX(),lowerright.getY(), lowerleft.getX(), lowerleft.getY());

					if(poly.contains(pointofinterest)){
						return true;
					}
					
				} else {
					
					Rectangle2D rect = new Rectangle2D((pt.getX()-(width/2)), (pt.getY()-(height/2)), width, height);
					
					if(rect.contains(pointofinterest)){
						return true;
					}										
				}
				
		}

		
		
		return isit;
	}
	

	
	/** Width of the string in the font, measured by a JavaFX Text node. */
	static float stringWidth(String text, Font font) {
		// A fresh Text node is laid out on each call, and the width of its layout bounds is
		// narrowed to float.
		Text measure = new Text(text);
		measure.setFont(font);
		return (float) measure.getLayoutBounds().getWidth();
	}
}
