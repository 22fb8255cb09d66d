/*
 * Models one icon placed on the hex map: a registered feature type, a position for each view
 * level, and drawing options such as scale, rotation, color override and an optional label. Types
 * are resolved by name through the static featureTypes registry, so that registry must be filled,
 * for example by restoreDefaults, before any feature is built. clone and makeIdenticalTo give the
 * Undoable contract a snapshot and a restore. paint converts stored model coordinates to screen
 * pixels for the current hex size and scroll offset.
 */
package com.obvibex.ographer.model;

import java.util.HashMap;
import java.util.Map;

import com.obvibex.ographer.model.MapData.ViewLevel;

import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.transform.Rotate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Feature implements Undoable
{
	/***Begin static things -> predefined feature types and icons*/
	public static final Map<String, FeatureType> DEFAULT_FEATURES = FeatureType.setupDefaults();
	/**
	 * Registry that setType reads; while it is null, constructing a Feature or calling setType
	 * throws NullPointerException.
	 */
	public static Map<String, FeatureType> featureTypes;
	/***End static things*/
	
	
	/***Begin object state*/
	private FeatureType type; //Set with setType, never directly. 
	/**
	 * Icon width as a percent of hex width; the default 75 draws the icon 75 pixels wide in a
	 * 100-pixel-wide hex.
	 */
	private double scale=75;
	/**
	 * A negative value lets paint derive the height from the icon's aspect ratio; zero or more
	 * sets height as a percent of hex height.
	 */
	private double scaleHt=-1;
	/**
	 * Model-space point per view level; paint draws nothing at a level with no entry.
	 */
	private Map<ViewLevel, Point2D> location = new HashMap<ViewLevel, Point2D>();
	private boolean hideTerrainIcon=true;
	private Color overrideColor=null;
	private double rotate=0;
	private boolean placeFreely=false;
	private boolean fillHexBottom=false;
	private boolean isGMOnly=false;
	private String tags="";
	private MapLabel label; //Optional label
	/**
	 * isWorld and isContinent start false, so paint skips the feature at those levels until set;
	 * isKingdom and isProvince are not consulted by paint.
	 */
	private boolean isWorld;
	private boolean isContinent;
	private boolean isKingdom;
	private boolean isProvince=true;
	private boolean overrideLabelStyle = false;
/***End object state*/
	
	
	public Feature(String type)
	{
		setType(type);
	}
	
	/**
	 * Sets every drawing option at once, as clone needs; the location map starts empty.
	 */
	public Feature(String t, boolean placefreely, boolean hideterrainicon, boolean isgmonly, boolean fillhexbottom, double rotate, Color overridecolor,  
					double scale, double scaleHt, MapLabel label, String tags, boolean isworld, boolean iscontinent, boolean iskingdom, boolean isprovince)
	{
		setType(t);
		this.placeFreely=placefreely;
		this.hideTerrainIcon=hideterrainicon;
		this.isGMOnly=isgmonly;
		this.fillHexBottom=fillhexbottom;
		this.rotate=rotate;
		this.overrideColor=overridecolor;
		this.scale=scale;
		this.scaleHt=scaleHt;
		this.tags = tags;
		this.label=label;
		
		this.isWorld=isworld;
		this.isContinent=iscontinent;
		this.isKingdom=iskingdom;
		this.isProvince=isprovince;
	}
	

	/**
	 * Snapshot for undo: primitives are copied, the location map is rebuilt so the copy has its
	 * own map, and the label reference is shared.
	 */
	@Override
	public Undoable clone()
	{
		Feature f=new Feature(type.getType(), placeFreely, hideTerrainIcon, isGMOnly, fillHexBottom, rotate, overrideColor, 
				scale, scaleHt, label, tags, isWorld, isContinent, isKingdom, isProvince );
		for(ViewLevel vl : location.keySet())
		{
			f.location.put(vl, location.get(vl));
		}
		return f;
	}
	
	@Override
	public void makeIdenticalTo(Undoable u)
	{
		// Anything other than a Feature is ignored silently.
		if(!(u instanceof Feature)) return;
		Feature f=(Feature) u;
		this.setType(f.getTypeName());
		this.placeFreely=f.isPlaceFreely();
		this.hideTerrainIcon=f.hideTerrainIcon;
		this.isGMOnly=f.isGMOnly;
		this.fillHexBottom=f.fillHexBottom;
		this.rotate=f.rotate;
		this.overrideColor=f.overrideColor;
		this.scale=f.scale;
		this.scaleHt=f.scaleHt;
		this.tags = f.tags;
		this.label=f.label;
		this.overrideLabelStyle = f.overrideLabelStyle;
		
		this.isWorld = f.isWorld;
		this.isContinent = f.isContinent;
		this.isKingdom = f.isKingdom;
		this.isProvince = f.isProvince;

		// A fresh map keeps later setLocation calls on this feature from altering f's positions.
		this.location = new HashMap<>();
		for(ViewLevel vl : f.location.keySet()) 
		{
			this.location.put(vl, f.location.get(vl));
		}
	}
	
	public boolean isWorld() 
	{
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

	public double getScaleHt() {
		return scaleHt;
	}

	public void setScaleHt(double scaleHt) {
		this.scaleHt = scaleHt;
	}

	public MapLabel getLabel() {
		return label;
	}

	public void setLabel(MapLabel label) {
		this.label = label;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public double getScale()
	{
		return scale;
	}
	
	public void setScale(double scale)
	{
		this.scale=scale;
	}
	
	public double getRotate() {
		return rotate;
	}

	public void setRotate(double rotate) {
		this.rotate = rotate;
	}

	public boolean isPlaceFreely() {
		return placeFreely;
	}

	public void setPlaceFreely(boolean placeFreely) {
		this.placeFreely = placeFreely;
	}

	public boolean isFillHexBottom() {
		return fillHexBottom;
	}

	public void setFillHexBottom(boolean fillHexBottom) {
		this.fillHexBottom = fillHexBottom;
	}

	public boolean isGMOnly() {
		return isGMOnly;
	}

	public void setGMOnly(boolean isGMOnly) {
		this.isGMOnly = isGMOnly;
	}

	public boolean isHideTerrainIcon() {
		return hideTerrainIcon;
	}

	public void setHideTerrainIcon(boolean hideTerrainIcon) {
		this.hideTerrainIcon = hideTerrainIcon;
	}

	public Point2D getLocation(ViewLevel vl)
	{
		return location.get(vl);
	}
	
	public void setLocation(ViewLevel vl, double x, double y)
	{
		setLocation(vl, new Point2D(x,y));
	}
	
	public void setLocation(ViewLevel vl, Point2D pt)
	{
		location.put(vl, pt);
	}
	
	/**
	 * A name missing from featureTypes stores null, which getTypeName reports as null.
	 */
	public void setType(String type)
	{
		this.type=featureTypes.get(type);
	}
	
	public FeatureType getType()
	{
		return type;
	}
	
	public String getTypeName()
	{
		if(type==null)
				return null;
		else
			return type.getType();
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder( "Feature:"+type.getType() );
		sb.append(" scale:"+scale);
		sb.append(" scaleHt:"+scaleHt);
		sb.append(" location:"+location);
		sb.append(" hideTerrainIcon:"+hideTerrainIcon);
		sb.append(" overrideColor:"+overrideColor);
		sb.append(" rotate:"+rotate);
		sb.append(" placeFreely:"+placeFreely);
		sb.append(" fillHexBottom:"+fillHexBottom);
		sb.append(" isGMOnly:"+isGMOnly);
		sb.append(" tags:"+tags);
		sb.append(" label:"+label);
		return sb.toString();
	}

	/**
	 * Draws the icon centered on its location for level vl, then its label. Example with COLUMNS,
	 * hexw 100, hexh 86.6, scale 75 and a 200x100 icon: width 75, height 0.5*100*0.75 = 37.5, and
	 * model point (173,150) maps to (50, 43.3) before scroll offsets, so the image spans x 12.5 to
	 * 87.5.
	 */
	public void paint(GraphicsContext g, double hexw, double hexh, double offsetscrollx, double offsetscrolly, Color c, HexOrientation orientation, ViewLevel vl)
	{
		if( (vl==ViewLevel.WORLD && !isWorld)
			|| (vl==ViewLevel.CONTINENT && !isContinent)
			) 
			return;
		
		g.setStroke(c);
		// Without an icon nothing is drawn, including the label.
		if(type.getIcon()!=null)
		{
			Image icon= type.getIcon();
			double imageadjw=hexw*(scale/100);
			double imageadjh=(icon.getHeight()/icon.getWidth())*hexw*(scale/100);
			if(scaleHt>=0) //manual setting of height to match need for uneven width vs height icon
			{
				imageadjh=hexh*(scaleHt/100);
			}
			double offsetx=imageadjw/2;
			double offsety=imageadjh/2;
			if(overrideColor!=null)
			{
				// A recolored copy is built on every paint call.
				icon=overrideImageColor(icon, overrideColor);
			}
			Point2D modelpt=location.get(vl);
			if(modelpt==null) return;
			
			//model coordinates are based on a 346x300 (or 300x346) hex
			Point2D pt;
			// Scroll offsets are subtracted after scaling, so they are in screen pixels.
			if(orientation==HexOrientation.COLUMNS)
				pt=new Point2D(modelpt.getX()*(hexw)/346 - offsetscrollx, (modelpt.getY()*(hexh)/300 - offsetscrolly) );
			else
				pt=new Point2D(modelpt.getX()*(hexw)/300 - offsetscrollx, modelpt.getY()*(hexh)/346 - offsetscrolly );
			if(rotate!=0)
			{
				// Rotation is in degrees about the icon's center; setTransform replaces the whole
				// current transform, and save/restore puts the previous one back after the draw.
				g.save();
				Rotate r = new Rotate(rotate, pt.getX(), pt.getY());
				g.setTransform(r.getMxx(), r.getMyx(), r.getMxy(), r.getMyy(), r.getTx(), r.getTy());
			}
			g.drawImage(icon,pt.getX()-offsetx, (pt.getY()-offsety), imageadjw, imageadjh );
			if(rotate!=0)
			{
				g.restore();
			}
			
			if(label!=null)
			{
				// The label is anchored at the icon's bottom center and drawn after restore, so it
				// is never rotated.
				label.paint(g, pt.getX(), pt.getY()+offsety, hexw, hexh, offsetscrollx, offsetscrolly, c, orientation, vl);
				
			}
		}
		
	}
	
	public void setOverrideColor(Color color)
	{
		overrideColor=color;
	}
	
	public Color getOverrideColor()
	{
		return overrideColor;
	}
	
	/**
	 * Assigns the defaults map itself, not a copy, so later puts into featureTypes also change
	 * DEFAULT_FEATURES.
	 */
	public static void restoreDefaults()
	{
		Feature.featureTypes=DEFAULT_FEATURES;
	}
	
	
	/**
	 * The element carries only the type name.
	 */
	public Element getXML(Document doc)
	{
		Element f=doc.createElement("feature");
		f.setAttribute("type", type.getType());
		
		return f;
	}
	
/**
 * Returns a copy of the image with every non-transparent pixel set to the given color, keeping its opacity.
 */

	public static Image overrideImageColor(Image image, Color newcolor)
	{
		// Transparent pixels keep the new image's initial value, and newcolor's own opacity is
		// ignored; for example a half-opaque pixel becomes newcolor at opacity 0.5.
		PixelReader pixelReader = image.getPixelReader();
		WritableImage wImage = new WritableImage((int)image.getWidth(), (int)image.getHeight() );
		PixelWriter pixelWriter = wImage.getPixelWriter();
		 
		for (int readY = 0; readY < image.getHeight(); readY++) {
		    for (int readX = 0; readX < image.getWidth(); readX++) {
		    	Color color = pixelReader.getColor(readX, readY);
		    	if(color.getOpacity()>0)
		    	{	    		
		    		pixelWriter.setColor(readX, readY, new Color(newcolor.getRed(), newcolor.getGreen(), newcolor.getBlue(), color.getOpacity() ));
		    	}
		    		
		    }
		}
		return wImage;
	} 

}
