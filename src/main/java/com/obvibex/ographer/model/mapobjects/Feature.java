/*
 * Represents a placeable map item whose icon, size and height defaults come from a shared
 * FeatureType, looked up by name in the static featureTypes registry that restoreDefaults rebuilds
 * from copies of DEFAULT_FEATURES. Instances are made through the Builder or the chained
 * constructors, and these draw a fresh random UUID; each instance keeps a model position per
 * ViewLevel plus four per-level existence flags. paint turns the position for one view level into
 * screen coordinates, draws the scaled, recolored, flipped or rotated icon, and then adds the
 * optional bottom fill, ring, label and decorations. getXMLString writes the same state out, while
 * clone and makeIdenticalTo copy it for undo snapshots.
 */
package com.obvibex.ographer.model.mapobjects;

import com.obvibex.ographer.data.FeatureDecoration;
import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapDataIO;
import com.obvibex.ographer.model.typesstyles.FeatureType;
import com.obvibex.ographer.undo.Undoable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.shape.ArcType;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.scene.transform.Rotate;

public class Feature extends MapObject implements Undoable {

	/**
	 * Master set of types built once at class load; restoreDefaults fills featureTypes with
	 * copies, so changing an entry in featureTypes does not change these objects.
	 */
	public static final Map<String, FeatureType> DEFAULT_FEATURES = FeatureType.setupDefaults();
	/**
	 * Live registry keyed by type name and kept sorted by the TreeMap. setType resolves names
	 * here, so a Feature holds whatever FeatureType object was present when its type was last set,
	 * even after this map is replaced.
	 */
	public static Map<String, FeatureType> featureTypes = new TreeMap<>();
	
	private FeatureType type;
	private MapLayer mapLayer; //not sure if this should be in Feature or as (ie "city Layer," "road Layer," etc)
	
	/**
	 * Any negative value means use the type's icon size; otherwise this is a percentage of hex
	 * width (see getScaleFallbackType).
	 */
	private double scale = -1;
	/**
	 * Negative means derive the height from the type; otherwise this is a percentage of hex height
	 * that paint uses directly.
	 */
	private double scaleHt = -1;
	private boolean horizontalFlip = false;
	private boolean verticalFlip = false;
	/**
	 * Model position per view level, in units where 300 equals one hex width or height, because
	 * paint divides by 300. A level with no entry is not drawn at that level.
	 */
	private Map<ViewLevel,Point2D> location = new HashMap<>();

	private boolean hideTerrainIcon = true;
	private Color overrideColor = null;
	private double rotate = 0;
	private boolean placeFreely = false;
	private boolean fillHexBottom = false; //ie for things on a ring over a hex
	private Color ring = null;
	private String tags = ""; // string parsed internally separated by commas ("Forest,Elf,OhNoes")
	private MapLabel label;
	
	//TODO add operations for these
	//"exists at worldview"
	//"exists at kingdomview"
	//"exists at continentview"
	//"exists at provinceview"
	private boolean isWorld = true;
	private boolean isContinent = true;
	private boolean isKingdom = true;
	private boolean isProvince = true;

	private boolean overrideLabelStyle = false;
	private FeatureDecoration[] featureDecorations = new FeatureDecoration[8]; //one above, diagonals, below, and diagonals
	private double labelPosition; //in degrees, north is 0, east is 90, south is 180, west is 270
	private int labelDistance; //% in relation to hex size

	private UUID uuid;
	private int[] resources = {0,0,0,0,0,0,0}; //copper, tin, iron, coal, silver, gold, mithril ;;;For export only 
	
	/**
	 * Collects optional settings with the same defaults as the Feature fields, except that
	 * labelPosition starts at 180 (south). build hands the builder to the private constructor,
	 * which copies each value.
	 */
	public static class Builder {
		private String type;
		private MapLayer mapLayer;
		private double scale = -1;
		private double scaleHt = -1;
		private boolean horizontalFlip = false;
		private boolean verticalFlip = false;
		private boolean hideTerrainIcon = true;
		private Color overrideColor = null;
		private double rotate = 0;
		private boolean placeFreely = false;
		private boolean fillHexBottom = false; //ie for things on a ring over a hex
		private Color ring = null;
		private String tags = ""; // string parsed internally separated by commas ("Forest,Elf,OhNoes")
		private MapLabel label;
		
		//TODO add operations for these
		//"exists at worldview"
		//"exists at kingdomview"
		//"exists at continentview"
		//"exists at provinceview"
		private boolean isWorld = true;
		private boolean isContinent = true;
		private boolean isKingdom = true;
		private boolean isProvince = true;

		private FeatureDecoration[] featureDecorations;
		private double labelPosition = 180; //in degrees, north is 0, east is 90, south is 180, west is 270
		private int labelDistance = 0; //% in relation to hex size
		
		/**
		 * Carried into the gmOnly field that Feature inherits and reads through isGmOnly.
		 */
		private boolean gmOnly = false;
		
		public Builder type(String type) {
			this.type = type;
			return this;
		}
		
		public Builder mapLayer(MapLayer mapLayer) {
			this.mapLayer = mapLayer;
			return this;
		}
		
		public Builder scale(double scale) {
			this.scale = scale;
			return this;
		}
		
		public Builder scaleHt(double scaleHt) {
			this.scaleHt = scaleHt;
			return this;
		}
		
		public Builder horizontalFlip(boolean horizontalFlip) {
			this.horizontalFlip = horizontalFlip;
			return this;
		}
		
		public Builder verticalFlip(boolean verticalFlip) {
			this.verticalFlip = verticalFlip;
			return this;
		}
		
		public Builder hideTerrainIcon(boolean b) {
			this.hideTerrainIcon = b;
			return this;
		}
		
		public Builder overrideColor(Color overrideColor) {
			this.overrideColor = overrideColor;
			return this;
		}
		
		public Builder rotate(double rotate) {
			this.rotate = rotate;
			return this;
		}
		
		public Builder placeFreely(boolean placeFreely) {
			this.placeFreely = placeFreely;
			return this;
		}
		
		public Builder fillHexBottom(boolean fillHexBottom) {
			this.fillHexBottom = fillHexBottom;
			return this;
		}
		
		public Builder ring(Color ring) {
			this.ring = ring;
			return this;
		}
		
		public Builder tags(String tags) {
			this.tags = tags;
			return this;
		}
		
		public Builder label(MapLabel label) {
			this.label = label;
			return this;
		}
		
		public Builder isWorld(boolean isWorld) {
			this.isWorld = isWorld;
			return this;
		}
		
		public Builder isContinent(boolean isContinent) {
			this.isContinent = isContinent;
			return this;
		}
		
		public Builder isKingdom(boolean isKingdom) {
			this.isKingdom = isKingdom;
			return this;
		}
		
		public Builder isProvince(boolean isProvince) {
			this.isProvince = isProvince;
			return this;
		}

		public Builder featureDecorations(FeatureDecoration[] featureDecorations) {
			this.featureDecorations = featureDecorations;
			return this;
		}
		
		public Builder labelPosition(double labelPosition) {
			this.labelPosition = labelPosition;
			return this;
		}
		
		public Builder labelDistance(int labelDistance) {
			this.labelDistance = labelDistance;
			return this;
		}
		
		public Builder gmOnly(boolean gmOnly) {
			this.gmOnly = gmOnly;
			return this;
		}
		
		/**
		 * Each call yields a separate Feature with its own random UUID, so one Builder can produce
		 * several features.
		 */
		public Feature build() {
			return new Feature(this);
		}
	}

	private Feature(Builder builder) {
		// An unknown name is only reported on standard output. setType then stores null, and paint
		// draws nothing when the type is null.
		if(builder.type != null && !featureTypes.containsKey(builder.type))
			System.out.println("Feature "+builder.type+" not found");
		// With no type name given, the type field stays null.
		if(builder.type != null) setType(builder.type);
		this.mapLayer = builder.mapLayer;
		this.placeFreely = builder.placeFreely;
		this.hideTerrainIcon = builder.hideTerrainIcon;
		this.gmOnly = builder.gmOnly;
		this.fillHexBottom = builder.fillHexBottom;
		this.ring = builder.ring;
		this.rotate = builder.rotate;
		this.overrideColor = builder.overrideColor;
		this.scale = builder.scale;
		this.scaleHt = builder.scaleHt;
		this.horizontalFlip = builder.horizontalFlip;
		this.verticalFlip = builder.verticalFlip;
		this.tags = builder.tags;
		this.label = builder.label;
		this.labelDistance = builder.labelDistance;
		this.labelPosition = builder.labelPosition;
		this.isWorld = builder.isWorld;
		this.isContinent = builder.isContinent;
		this.isKingdom = builder.isKingdom;
		this.isProvince = builder.isProvince;
		// The identity is always new here; setUUID can replace it afterwards with a stored id.
		uuid = UUID.randomUUID();
		// The caller's array is stored by reference, so later changes to that array show up in
		// this Feature.
		if(builder.featureDecorations != null) {
			this.featureDecorations = builder.featureDecorations;
		} else
			Arrays.fill(this.featureDecorations, null);
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	/**
	 * Minimal constructor: only the type and UUID are set. Every other field keeps its declared
	 * default, including labelPosition 0 rather than the Builder's 180.
	 */
	public Feature(String type) {
		setType(type);
		uuid = UUID.randomUUID();
	}
	/**
	 *  NOTE: Use of this short constructor location is not set.
	 */
	public Feature(String t, boolean placefreely, boolean hideterrainicon, boolean isgmonly, boolean fillhexbottom, Color ring, double rotate, Color overridecolor, double scale, double scaleHt, MapLabel label, String tags, boolean isworld, boolean iscontinent, boolean iskingdom, boolean isprovince, MapLayer ml) {
		// Delegates with both flips off, labelDistance 0 and labelPosition 180. A distance of 0
		// makes the label sit directly on the feature's point.
		this(t, placefreely, hideterrainicon, isgmonly, fillhexbottom, ring, rotate, overridecolor, scale, scaleHt, false, false, label,
				0, 180, tags, isworld, iscontinent, iskingdom, isprovince, ml);
	}
	
	public Feature(String t, boolean placefreely, boolean hideterrainicon, boolean isgmonly, boolean fillhexbottom, Color ring, double rotate, Color overridecolor, double scale, double scaleHt, boolean hflip, boolean vflip, MapLabel label, String tags, boolean isworld, boolean iscontinent, boolean iskingdom, boolean isprovince, MapLayer ml) {
		// Uses the same label defaults as the shorter constructor but keeps the given flips.
		this(t, placefreely, hideterrainicon, isgmonly, fillhexbottom, ring, rotate, overridecolor, scale, scaleHt, hflip, vflip, label, 
				0, 180, tags, isworld, iscontinent, iskingdom, isprovince, ml);
	}
	
	/**
	 * Full constructor that the shorter constructors and clone end in. Decoration slots start
	 * empty, all eight of them.
	 */
	public Feature(String t, boolean placefreely, boolean hideterrainicon, boolean isgmonly, boolean fillhexbottom, Color ring, double rotate, Color overridecolor, double scale, double scaleHt, boolean hflip, boolean vflip, MapLabel label, int labeldist, double labelpos, String tags, boolean isworld, boolean iscontinent, boolean iskingdom, boolean isprovince, MapLayer ml) {
		// Unknown names are only printed. The type still resolves to null, so the object is
		// created but is not drawn.
		if(!featureTypes.containsKey(t)) System.out.println("Feature "+t+" not found");
		setType(t);
		mapLayer = ml;
		this.placeFreely = placefreely;
		this.hideTerrainIcon = hideterrainicon;
		this.gmOnly = isgmonly;
		this.fillHexBottom = fillhexbottom;
		this.ring = ring;
		this.rotate = rotate;
		this.overrideColor = overridecolor;
		this.scale = scale;
		this.scaleHt = scaleHt;
		this.horizontalFlip = hflip;
		this.verticalFlip = vflip;
		this.tags = tags;
		this.label = label;
		this.labelDistance = labeldist;
		this.labelPosition = labelpos;
		this.isWorld = isworld;
		this.isContinent = iscontinent;
		this.isKingdom = iskingdom;
		this.isProvince = isprovince;
		uuid = UUID.randomUUID();
		Arrays.fill(this.featureDecorations, null);
	}
	
	/**
	 * Makes an independent copy: the label and each decoration are copied into new objects.
	 * Point2D values are shared, since JavaFX points are immutable. The copy receives a new UUID
	 * from the constructor.
	 */
	public Feature clone() {
		Feature f = new Feature(type.getType(), placeFreely, hideTerrainIcon, gmOnly, fillHexBottom, ring, rotate, overrideColor, scale, scaleHt, horizontalFlip, verticalFlip, label==null?null:label.clone(), labelDistance, labelPosition, tags, isWorld, isContinent, isKingdom, isProvince, mapLayer);
		for(ViewLevel vl : location.keySet()) {
			f.location.put(vl, location.get(vl));
		}
		for(int i=0; i<featureDecorations.length; i++) {
			FeatureDecoration fd = featureDecorations[i];
			if(fd==null) {
				f.featureDecorations[i] = null;
			} else
				f.featureDecorations[i] = new FeatureDecoration(fd.getText(), fd.getColor(), fd.getLocation());
		}
		return f;
	}
	
	/**
	 * Restores this object's state in place from a snapshot and keeps its own UUID. Any Undoable
	 * that is not a Feature is ignored.
	 */
	public void makeIdenticalTo(Undoable u) {
		if(u instanceof Feature) {
			Feature f = (Feature) u;
			// The type is re-resolved by name in the current registry rather than copied. A
			// snapshot taken before restoreDefaults therefore picks up the new FeatureType object,
			// or null if the name is gone.
			this.setType(f.getTypeName());
			this.mapLayer = f.mapLayer;
			this.placeFreely = f.isPlaceFreely();
			this.hideTerrainIcon = f.hideTerrainIcon;
			this.gmOnly = f.gmOnly;
			this.fillHexBottom = f.fillHexBottom;
			this.ring = f.ring;
			this.rotate = f.rotate;
			this.overrideColor = f.overrideColor;
			this.scale = f.scale;
			this.scaleHt = f.scaleHt;
			this.tags = f.tags;
			this.label = f.label==null?null:f.label.clone();
			this.labelPosition = f.labelPosition;
			this.labelDistance = f.labelDistance;
			this.overrideLabelStyle = f.overrideLabelStyle;
			this.horizontalFlip = f.horizontalFlip;
			this.verticalFlip = f.verticalFlip;
			this.isWorld = f.isWorld;
			this.isContinent = f.isContinent;
			this.isKingdom = f.isKingdom;
			this.isProvince = f.isProvince;
			// A fresh map replaces the old one, so view levels that are absent from the snapshot
			// are removed instead of left behind.
			location = new HashMap<>();
			for(ViewLevel vl : f.location.keySet()) {
				location.put(vl, f.location.get(vl));
			}
			// Decorations are copied slot by slot into this Feature's existing array, each one as
			// a new FeatureDecoration.
			for(int i=0; i<f.featureDecorations.length; i++) {
				FeatureDecoration fd = f.featureDecorations[i];
				if(fd==null) {
					featureDecorations[i] = null;
				} else
					featureDecorations[i] = new FeatureDecoration(fd.getText(), fd.getColor(), fd.getLocation());
			}
		}
	}
	
	/**
	 * Null or empty input yields a new random id. Any other string goes to UUID.fromString, which
	 * throws IllegalArgumentException when the string is not in UUID form.
	 */
	public void setUUID(String uuidstr) {
		if(uuidstr == null || uuidstr.equals(""))
			uuid = UUID.randomUUID();
		else
			this.uuid = UUID.fromString(uuidstr);
	}
	
	public UUID getUUID() {
		return uuid;
	}
	
	public MapLayer getMapLayer() {
		return mapLayer;
	}

	public void setMapLayer(MapLayer mapLayer) {
		this.mapLayer = mapLayer;
	}
	
	/**
	 * Returns the live array, not a copy. paint and getXMLString both skip null slots.
	 */
	public FeatureDecoration[] getFeatureDecorations() {
		return featureDecorations;
	}
	/**
	 * paint and getXMLString also tolerate a null array; they then draw and write no decorations.
	 */
	public void setFeatureDecorations(FeatureDecoration[] featureDecorations) {
		this.featureDecorations = featureDecorations;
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
	
	public double getScaleHt() {
		return scaleHt;
	}
	
	public void setScaleHt(double scaleHt) {
		this.scaleHt = scaleHt;
	}
	
	public boolean isHorizontalFlip() {
		return horizontalFlip;
	}
	
	public void setHorizontalFlip(boolean horizontalFlip) {
		this.horizontalFlip = horizontalFlip;
	}
	
	public boolean isVerticalFlip() {
		return verticalFlip;
	}
	
	public void setVerticalFlip(boolean verticalFlip) {
		this.verticalFlip = verticalFlip;
	}
	
	public MapLabel getLabel() {
		return label;
	}
	
	public void setLabel(MapLabel label) {
		this.label = label;
	}
	
	/**
	 * Boxed as Double, although the backing primitive field can never be null.
	 */
	public Double getLabelPosition() {
		return labelPosition;
	}
	
	public void setLabelPosition(double labelPosition) {
		this.labelPosition = labelPosition;
	}

	public int getLabelDistance() {
		return labelDistance;
	}

	public void setLabelDistance(int labelDistance) {
		this.labelDistance = labelDistance;
	}

	public String getTags() {
		return tags;
	}
	public void setTags(String tags) {
		this.tags = tags;
	}
	/** returns the size the Feature scales relative to a hexagon in % ie 100 means icon size equals hexagon size. 90 equals 90% size of hexagon (good for visually bracketing) */
	public double getScale() {
		return scale;
	}

	public double getScaleFallbackType() {
		// A negative scale falls back to the type's icon size times 100, so an icon size of 0.8
		// gives 80.
		if(scale < 0 ) return type.getIconSize()*100;
		return scale;
	}

	public double getScaleHtFallbackType() {
		// Same fallback for height, using the type's icon height; 0.5 gives 50.
		if(scaleHt < 0 ) return type.getIconHeight()*100;
		return scaleHt;
	}
	/** NOTE: Effecting this value is optional, set to -1 if using automation or default value*/
	public void setScale(double scale) {
		this.scale = scale;
	}
	/** Rotation of the image in degrees */
	public double getRotate() {
		return rotate;
	}
	/** Rotation of the image in degrees */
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

	public Color getRing() {
		return ring;
	}

	public void setRing(Color ring) {
		this.ring = ring;
	}

	public boolean isHideTerrainIcon() {
		return hideTerrainIcon;
	}

	public void setHideTerrainIcon(boolean hideTerrainIcon) {
		this.hideTerrainIcon = hideTerrainIcon;
	}

	/** Returns null if the feature does not exist at the given view level */
	public Point2D getLocation(ViewLevel vl) {
		// Only these four levels can be hidden by their flags. Any other level, such as COSMIC,
		// SETTLEMENT or BATTLEMAT, returns the stored point, which may itself be null.
		if ( (  vl.equals(ViewLevel.WORLD) && !isWorld()) ||
			 (  vl.equals(ViewLevel.KINGDOM) && !isKingdom()) ||
			 (  vl.equals(ViewLevel.CONTINENT) && !isContinent()) ||
			 (  vl.equals(ViewLevel.PROVINCE) && !isProvince()) ) {
			return null;
		}
		return location.get(vl);
	}
	public void setLocation(ViewLevel vl, double x, double y) {
		setLocation(vl,new Point2D(x,y));
	}
	public void setLocation(ViewLevel vl, Point2D pt) {
		// Stores the point regardless of the existence flags. getLocation still hides it while
		// that level's flag is false.
		location.put(vl,pt);
	}
	/** Looks up the type by name; unknown names give a null type */
	public void setType(String type) {
		this.type = featureTypes.get(type);
	}
	public FeatureType getType() {
		return type;
	}
	public FeatureType type() {
		return type;
	}
	/** returns the text name of type, because type is a compound object (name and icon size) */
	public String getTypeName() {
		if(type == null) return null;
		return type.getType();
	}

	/** returns resources for use with export */
	public int[] getResources() {
		return resources;
		
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder("Feature:"+type.getType());
		sb.append(" scale:").append(scale);
		sb.append(" scaleHt:").append(scaleHt);
		sb.append(" location:").append(location);
		sb.append(" hideTerrainIcon:").append(hideTerrainIcon);
		sb.append(" overrideColor:").append(overrideColor);
		sb.append(" rotate:").append(rotate);
		sb.append(" placeFreely:").append(placeFreely);
		sb.append(" fillHexBottom:").append(fillHexBottom);
		sb.append(" ring:").append(ring);
		sb.append(" isGMOnly:").append(gmOnly);
		sb.append(" tags:").append(tags);
		sb.append(" label:").append(label);
		sb.append(" labelPosition:").append(labelPosition);
		sb.append(" labelDistance:").append(labelDistance);
		sb.append(" layer:").append(mapLayer);
		return sb.toString();
	}

	/**
	 * Draws nothing unless the type has an icon and a location exists for vl. tilecenterpt is used
	 * only for the bottom fill and may be null.
	 */
	public void paint(GraphicsContext g, MapData md, double hexw, double hexh, double offsetscrollx, double offsetscrolly, HexOrientation orientation, ViewLevel vl, boolean glowGMOnly, boolean showFeatureLabels, boolean useAlternateIcons, Point2D tilecenterpt) {
		if(this.type ==null) {
			return;
		}
		if(type.getIcon() != null) {
			Image icon = type.getIcon();
			// The alternate icon is used only when it is requested and the type has one; otherwise
			// the main icon is drawn.
			if(useAlternateIcons && type.getAlternateIcon() != null) icon = type.getAlternateIcon();
			double scalew = this.scale;
			// Width is a percentage of hex width: hexw 60 with a scale of 80 gives 48 pixels.
			if(scalew<0) scalew = getType().getIconSize()*100;
			double imageadjwidth = hexw*(scalew)*.01;
			double imageadjheight;
			// An explicit scaleHt is a percentage of hex height. Otherwise a positive type icon
			// height is scaled by the same ratio as the width. Example: hexw 60, iconSize 0.8,
			// iconHeight 0.5 and scale 80 give 60*0.5*80/0.8*0.01 = 30, so a custom scale
			// stretches height in step with width. With no type height, height is hex height times
			// the width percentage.
			if(scaleHt>=0) {
				imageadjheight = hexh*(scaleHt)*.01;
			} else {
				double typeht = getType().getIconHeight();
				if(typeht > 0) {
					imageadjheight = hexw*typeht*(scalew)/getType().getIconSize()*.01;
				} else
					imageadjheight = hexh*(scalew)*.01;
			}
			// A fully transparent override color counts as no override. Otherwise a recolored copy
			// of the icon is built on every paint call.
			if(this.overrideColor != null && overrideColor.getOpacity()!=0) {
				icon = overrideImageColor(icon, overrideColor);
			}
			
			// Reads the map directly, so the per-level existence flags checked in getLocation are
			// not applied here.
			Point2D modelpt = location.get(vl);
			if(modelpt==null) return;

			// One hex spans 300 model units. For example, x 600 with hexw 60 maps to 120 pixels
			// before the scroll offset is subtracted.
			Point2D pt = new Point2D( (modelpt.getX()*hexw)/300 - offsetscrollx, (modelpt.getY()*hexh)/300 - offsetscrolly );
			
			// A half-transparent red glow marks GM-only features. The effect stays on the context
			// for the icon, label and decorations until it is cleared at the end.
			if(glowGMOnly && this.isGmOnly()) {
				 DropShadow ds = new DropShadow();
				    ds.setSpread(2.0);
				    ds.setRadius(2.0);
				    ds.setColor(new Color(1.0,0,0,.5));
				    ds.setOffsetX(0);
				    ds.setOffsetY(0);
				    g.setEffect(ds);
			}
			
			//handle fillhexbottom (for rings)
			if(isFillHexBottom() && tilecenterpt!=null) {
				g.setFill(Color.BLACK);
				// The fill order sets priority: black first, then dark red for any type name
				// containing capital in any case, then the override color if one is set.
				if(getTypeName().toLowerCase().contains("capital")) 
					g.setFill(Color.web("rgb(198,11,11)"));
				if(this.getOverrideColor() != null)
					g.setFill(this.getOverrideColor());
				// For COLUMNS the band is a trapezoid from hexh/5 to hexh/2 below center, 13/16 of
				// hexw wide at the top and hexw/2 at the bottom. For example, hexw 64 gives widths
				// 52 and 32.
				if(orientation == HexOrientation.COLUMNS){
					double[] xs = {tilecenterpt.getX()-((13/32.0)*hexw), tilecenterpt.getX()+((13/32.0)*hexw),
							tilecenterpt.getX()+(hexw/4.0),tilecenterpt.getX()-(hexw/4.0)};
					double[] ys = {tilecenterpt.getY()+(hexh/5.0),tilecenterpt.getY()+(hexh/5.0),
							tilecenterpt.getY()+(hexh/2.0), tilecenterpt.getY()+(hexh/2.0)};
					g.fillPolygon(xs, ys, xs.length);

				} else if (orientation == HexOrientation.ROWS) {
					// For ROWS the five-point shape mixes hexw and hexh offsets and narrows to a
					// single point at hexh/2 below center.
					double[] xs = {tilecenterpt.getX()-(hexw/2.0), tilecenterpt.getX()+(hexw/2.0),
							tilecenterpt.getX()+(hexh/2.0),tilecenterpt.getX(), tilecenterpt.getX()-(hexh/2.0)};
					double[] ys = {tilecenterpt.getY()+(hexh/5.0),tilecenterpt.getY()+(hexh/5.0),
							tilecenterpt.getY()+(hexh/4.0), tilecenterpt.getY()+(hexh/2.0), tilecenterpt.getY()+(hexh/4.0)};
					g.fillPolygon(xs, ys, xs.length);
				} 
				
			}
			//handle rotation
			
			if(rotate != 0) {
				// setTransform replaces the whole transform with a rotation about the icon's
				// screen point. save and restore bring the previous transform back after the icon
				// is drawn.
				g.save();
				Rotate r = new Rotate(rotate, pt.getX(),pt.getY());
				g.setTransform(r.getMxx(), r.getMyx(), r.getMxy(), r.getMyy(), r.getTx(), r.getTy());
			}
			//draw image
			g.drawImage(icon, pt.getX()-imageadjwidth/2 + (horizontalFlip?imageadjwidth:0),
					pt.getY()-imageadjheight/2 + (verticalFlip?imageadjheight:0), 
					horizontalFlip?-imageadjwidth:imageadjwidth, verticalFlip?-imageadjheight:imageadjheight); //TODO for feature size, allow user to use default size or custom size 
			
			// The draw above mirrors the icon by starting at the far edge with a negative size.
			// For example, a width of 48 at x 120 starts at 144 and extends left to 96. Only the
			// icon is rotated, not the ring, label or decorations.
			if(rotate != 0) {
				g.restore();
			}
			//add ring
			if(getRing() != null) {
				// The ring radius is 3/8 of hex width around the feature point. hexw 60 gives r
				// 22.5, a circle 45 pixels across with a 3-pixel stroke.
				g.setStroke(ring);
				g.setLineWidth(3);
				double r = hexw*3/8.0;
				g.strokeArc(pt.getX()-r, pt.getY()-r, r*2, r*2, 0, 360, ArcType.CHORD);
			}
			//draw label
			if(this.label != null && !"".equals(label.getText()) && showFeatureLabels)
			{
				// The distance is a percentage of hex size, so labelDistance 50 becomes 0.5 and
				// places the label half a hex away in the direction given by labelPosition.
				Point2D pos = calculateFeatureDecorationPt(hexw,hexh, (double)getLabelDistance()/100, pt, getLabelPosition());

				// The font is set first so that the vertical adjustment below can use its size.
				// label.paint receives the adjusted point.
				g.setFont(label.getFont(md,hexh,vl, 1.0, 1.0));
				double x = pos.getX();
				double y = (pos.getY() + g.getFont().getSize()/2.0);  //TODO center may not be good yet
				label.paint(g, md, x, y, hexw, hexh, offsetscrollx, offsetscrolly, vl, orientation, 1.0, 1.0, 1, glowGMOnly);
			}

			//draw feature decorations

				if(featureDecorations != null) 
				for(FeatureDecoration featureDecoration : featureDecorations) {
					if(featureDecoration!=null && featureDecoration.getLocation() != null){
					// Every decoration uses the same Arial font at a quarter of hex height,
					// centered, half a hex from the point. The CENTER text alignment stays on the
					// context after paint returns.
					g.setFont(Font.font("Arial", hexh/4.0));
					g.setTextAlign(TextAlignment.CENTER);
					Point2D pos = calculateFeatureDecorationPt(hexw,hexh, .5, pt, featureDecoration.getLocation());
					double x = pos.getX();
					double y = (pos.getY() + g.getFont().getSize()/2.0);  //TODO center may not be good yet
					g.setFill(featureDecoration.getColor());
					g.fillText(featureDecoration.getText(), x, y);
					}
				}
				//remove effects
				g.setEffect(null);
		}
	}


	/**
	 * Converts a compass bearing (0 north, clockwise) to a screen point. Subtracting 90 turns it
	 * into a screen angle where y grows downward. With hexw 60, hexh 52 and diffH 0.5, bearing 0
	 * gives (0,-26) from pt, 90 gives (+30,0) and 180 gives (0,+26). x and y are scaled
	 * separately, so the offsets trace an ellipse.
	 */
	public Point2D calculateFeatureDecorationPt(double hexw, double hexh, double diffH, Point2D pt, double loc) {
		double x = pt.getX() + hexw*diffH*Math.cos(Math.toRadians(loc-90));
		double y = pt.getY() + hexh*diffH*Math.sin(Math.toRadians(loc-90)); //TODO: This may not be right
		return new Point2D(x,y);
		
	}

	public void setOverrideColor(Color color) {
		this.overrideColor = color;
		
	}
	public Color getOverrideColor() {
		return overrideColor;
	}

	public static void restoreDefaults(String folder, boolean isfull) {
		// The registry is replaced with a new TreeMap, so Features already holding FeatureType
		// objects keep the old ones until setType runs again.
		featureTypes = new TreeMap<>();
		// When isfull is set, loadUserFeatures receives DEFAULT_FEATURES and the folder before
		// every entry is copied in.
		if(isfull) FeatureType.loadUserFeatures(DEFAULT_FEATURES,folder);
		for(FeatureType ft : DEFAULT_FEATURES.values()) {
			featureTypes.put(ft.getType(),copyOf(ft));
		}
	}

	/** A fresh copy of a type with its icons, size, height and offsets. */
	static FeatureType copyOf(FeatureType ft) {
		// The isDefaultAndUnchanged flag passes through the constructor; the alternate icon and
		// the offsets need setters.
		FeatureType copy = new FeatureType(ft.getType(),ft.getIcon(),ft.getIconSize(),ft.getIconHeight(),ft.isDefaultAndUnchanged());
		copy.setAlternateIcon(ft.getAlternateIcon());
		copy.setOffsetX(ft.getOffsetX());
		copy.setOffsetY(ft.getOffsetY());
		return copy;
	}
	
	/**
	 * Rebuilds one type from the defaults properties. A copy goes into the registry and the
	 * uncopied object is returned, so changes to the result do not reach featureTypes. Returns
	 * null when setupOneDefault yields nothing, and the registry is then left unchanged.
	 */
	public static FeatureType restoreOneDefault(String typename) {
		Properties props = FeatureType.loadDefaults();
		FeatureType ft = FeatureType.setupOneDefault(typename, props);	
		if(ft != null) {
			featureTypes.put(ft.getType(),copyOf(ft));
			return ft;
		}
		return ft;
	}
	
	
	/************************************************   I/O Operations  ************************************************/

	public String getXMLString() {
		// All attributes come first on the feature element, followed by child elements:
		// decorations, then locations in a fixed view-level order, then the label's own XML.
		StringBuilder sb = new StringBuilder();
		sb.append("<feature type=\"").append(MapDataIO.toEscapedXML(getTypeName())).append("\" rotate=\"").append(getRotate()).append("\" uuid=\"").append(uuid).append("\"");
		sb.append(" mapLayer=\"").append(MapDataIO.toEscapedXML(getMapLayer().getName())).append("\" isFlipHorizontal=\"").append(isHorizontalFlip()).append("\" isFlipVertical=\"").append(isVerticalFlip()).append("\"");
		sb.append(" scale=\"").append(getScale()).append("\" scaleHt=\"").append(getScaleHt()).append("\" tags=\"").append(MapDataIO.toEscapedXML(getTags())).append("\"");
		// Colors are written as four comma-separated components in the 0 to 1 range, or as the
		// literal null.
		if(getOverrideColor() !=null)
			sb.append(" color=\"").append(getOverrideColor().getRed()).append(",").append(getOverrideColor().getGreen()).append(",").append(getOverrideColor().getBlue()).append(",").append(getOverrideColor().getOpacity()).append("\"");
		else
			sb.append(" color=\"null\"");
		if(getRing() !=null)
			sb.append(" ringColor=\"").append(getRing().getRed()).append(",").append(getRing().getGreen()).append(",").append(getRing().getBlue()).append(",").append(getRing().getOpacity()).append("\""); //null if no ring is set
		else
			sb.append(" ringcolor=\"null\"");
		sb.append(" isGMOnly=\"").append(isGmOnly()).append("\" isPlaceFreely=\"").append(isPlaceFreely()).append("\"");
		sb.append(" labelPosition=\"").append(getLabelPosition()).append("\" labelDistance=\"").append(getLabelDistance()).append("\"");
		sb.append(" isWorld=\"").append(isWorld()).append("\" isContinent=\"").append(isContinent()).append("\" isKingdom=\"").append(isKingdom()).append("\" isProvince=\"").append(isProvince()).append("\"");
		sb.append(" isFillHexBottom=\"").append(isFillHexBottom()).append("\" isHideTerrainIcon=\"").append(isHideTerrainIcon()).append("\">");
		
		// A decoration missing a location or a color is left out of the output.
		if(featureDecorations != null)
		for(FeatureDecoration fd : getFeatureDecorations()) {
			if(fd != null) {
				if(fd.getLocation() != null && fd.getColor() != null) {
					sb.append("<decoration color=\"").append(fd.getColor().getRed()).append(",").append(fd.getColor().getGreen()).append(",")
							  .append(fd.getColor().getBlue()).append(",").append(fd.getColor().getOpacity()).append("\"").append(" location=\"").append(fd.getLocation())
							  .append("\">").append(MapDataIO.toEscapedXML(fd.getText())).append("</decoration>\n");
				}
			}
		}
		
		// Only levels for which getLocation returns a point are written, so a level disabled by
		// its flag is saved with no position.
		appendLocationXML(sb, ViewLevel.COSMIC);
		appendLocationXML(sb, ViewLevel.WORLD);
		appendLocationXML(sb, ViewLevel.CONTINENT);
		appendLocationXML(sb, ViewLevel.KINGDOM);
		appendLocationXML(sb, ViewLevel.PROVINCE);
		appendLocationXML(sb, ViewLevel.SETTLEMENT);
		appendLocationXML(sb, ViewLevel.BATTLEMAT);
		
		if(getLabel() != null)
			sb.append(getLabel().getXMLString());
		sb.append("</feature>\n");
		return sb.toString();
	}
	
	private void appendLocationXML(StringBuilder sb, ViewLevel vl) {
		if(getLocation(vl) != null) {
			Point2D loc = getLocation(vl);
			sb.append("<location viewLevel=\"").append(vl.name()).append("\" x=\"").append(loc.getX()).append("\" y=\"").append(loc.getY()).append("\" />");
		}
	}
	
	/**
	 * Keeps each pixel's alpha and replaces its RGB with newcolor's, so the icon's shape and
	 * antialiased edges keep their transparency while the color changes. Fully transparent pixels
	 * are never written and stay transparent in the new WritableImage. The new image's size is
	 * truncated to int.
	 */
	public static Image overrideImageColor(Image image, Color newcolor) {
	     PixelReader pixelReader = image.getPixelReader();
	     WritableImage wImage = new WritableImage((int)image.getWidth(), (int)image.getHeight());
	     PixelWriter pixelWriter = wImage.getPixelWriter();
	     for (int readY = 0; readY < image.getHeight(); readY++) {
	          for (int readX = 0; readX < image.getWidth(); readX++) {
	               Color color = pixelReader.getColor(readX, readY);
	               if(color.getOpacity()>0) {
	            	   pixelWriter.setColor(readX, readY, new Color(newcolor.getRed(),newcolor.getGreen(),newcolor.getBlue(),color.getOpacity()));
	               }
	          }
	     }
	     return wImage;
	}
}
