/*
 * Defines a map-shape style: stroke and fill paints, textures, line cap and join, and shadow and
 * blur effect settings. The name is the only field that can change after construction. The short
 * constructor forwards to the full one with every effect number set to zero and the cap and join
 * set to "SQUARE" and "ROUND". Shared preset instances are built when the class is initialised,
 * and setupShapeStyles copies a subset of them into a caller's map according to the ViewLevel.
 * getXMLString writes every field as attributes of one self-closing shapestyle element.
 */
package com.obvibex.ographer.model.typesstyles;

import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapDataIO;
import com.obvibex.ographer.model.mapobjects.MapShape;

import java.util.Map;

import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

public class ShapeStyle {

	/**
	 * Only non-final field. Presets are shared static instances, so calling setName on one renames
	 * it for every map that holds it.
	 */
	private String name;
	private final MapShape.StrokeType strokeType;
	private final boolean isFractal;
	/**
	 * Boxed, but both constructors take a primitive double, so these fields are always autoboxed
	 * and never null.
	 */
	private final Double strokeWidth;
	private final Paint strokePaint;
	private final Paint fillPaint;
	private final Double opacity;
	private final boolean snapVertices;
	private final String tags;
	
	private final boolean dropShadow;
	private final boolean innerShadow;
	private final boolean boxBlur;
	
	/**
	 * Effect numbers are stored and serialised whether or not the matching boolean flag is on.
	 */
	private final double dsSpread;
	private final double dsRadius;
	private final double dsOffsetX;
	private final double dsOffsetY;
	
	private final double insChoke;
	private final double insRadius;
	private final double insOffsetX;
	private final double insOffsetY;
	
	private final double bbWidth;
	private final double bbHeight;
	private final int bbIterations;
	
	/**
	 * May be null; getXMLString then writes the literal text "null" for the colour.
	 */
	private final Color dsColor;
	private final Color insColor;
	/**
	 * Textures are optional; each is null unless a constructor caller supplies one.
	 */
	private final TextureType fillTexture;
	private final TextureType strokeTexture;

	/**
	 * Kept as plain strings; the short constructor always supplies "SQUARE" and "ROUND".
	 */
	private final String lineCap;
	private final String lineJoin;
	
	/**
	 * The argument order differs from the full constructor: strokeTexture comes before
	 * fillTexture, and tags before snapVertices. Callers must follow this signature's order.
	 */
	public ShapeStyle(String name, MapShape.StrokeType strokeType, boolean isFractal, double strokeWidth, Paint strokePaint, Paint fillPaint, TextureType strokeTexture, TextureType fillTexture, double opacity, String tags, boolean snapVertices, boolean dropShadow, boolean innerShadow, boolean boxBlur, Color dsColor, Color insColor) {
		// Reorders the textures into the full constructor's fillTexture, strokeTexture order. All
		// ten effect doubles and bbIterations become zero.
		this(name, strokeType, isFractal, strokeWidth, strokePaint, fillPaint,  opacity, snapVertices, tags, dropShadow, innerShadow, boxBlur, 0d,0d,0d,0d,0d,0d,0d,0d,0d,0d, 0, dsColor,insColor,fillTexture,strokeTexture,"SQUARE","ROUND");
	}
	
	/**
	 * Assigns every argument without any check, so null names, paints, colours and textures are
	 * all accepted.
	 */
	public ShapeStyle(String name, MapShape.StrokeType strokeType, boolean isFractal, double strokeWidth, Paint strokePaint, Paint fillPaint, double opacity, boolean snapVertices, String tags, boolean dropShadow, boolean innerShadow, boolean boxBlur, double dsSpread, double dsRadius, double dsOffsetX, double dsOffsetY, double insChoke, double insRadius, double insOffsetX, double insOffsetY, double bbWidth, double bbHeight, int bbIterations, Color dsColor, Color insColor, TextureType fillTexture, TextureType strokeTexture, String lineCap, String lineJoin) {
		this.name = name;
		this.strokeType = strokeType;
		this.isFractal=isFractal;
		this.strokeWidth = strokeWidth;
		this.strokePaint = strokePaint;
		this.fillPaint = fillPaint;
		this.opacity = opacity;
		this.snapVertices = snapVertices;
		this.tags = tags;
		
		this.dropShadow = dropShadow;
		this.innerShadow = innerShadow;
		this.boxBlur = boxBlur;
		this.dsSpread = dsSpread;
		this.dsRadius = dsRadius;
		this.dsOffsetX = dsOffsetX;
		this.dsOffsetY = dsOffsetY;
		this.insChoke = insChoke;
		this.insRadius = insRadius;
		this.insOffsetX = insOffsetX;
		this.insOffsetY = insOffsetY;
		this.bbWidth = bbWidth;
		this.bbHeight = bbHeight;
		this.bbIterations = bbIterations;
		this.dsColor = dsColor;
		this.insColor = insColor;
		this.fillTexture = fillTexture;
		this.strokeTexture = strokeTexture;
		this.lineCap = lineCap;
		this.lineJoin = lineJoin;
	}

	/**
	 * Top-down river: width 10, no fill, opacity 100, no textures and all effects off.
	 */
	public final static ShapeStyle RIVER = new ShapeStyle("River", MapShape.StrokeType.SIMPLE, false, 10d , new Color(.55,.7,.85, 1), null, null, null,100d, "river", false, false, false,false, null, null);// River Top-Down
	/**
	 * dropShadow and boxBlur are on, with dsSpread .7, dsRadius 14, a 2 by 2 bb size over 3
	 * iterations, and round cap and join.
	 */
	public final static ShapeStyle RIVER_ISOMETRIC = new ShapeStyle("River Isometric", MapShape.StrokeType.SIMPLE, false, 3d , new Color(.31,.57,.68, 1), null, 100d, false, "river", true, false, true, .7d, 14d, 0d, 0d, 0d, 0d, 0d, 0d, 2d, 2d, 3, new Color(.8, .81, .76, 1), null, null, null,"ROUND", "ROUND");// River	

	/**
	 * The "Sea" fill texture is looked up once, during class initialisation. Whatever that lookup
	 * returns is kept for the life of the preset.
	 */
	public final static ShapeStyle COAST_ISOMETRIC = new ShapeStyle("Coast Isometric", MapShape.StrokeType.COAST, false, .5d , new Color(.92,.92,.92, 1), null, 100d, false, "coast", true, false, true, .85d, 10d, 0d, 0d, 0d, 0d, 0d, 0d, 3d, 3d, 3, new Color(.8, .81, .76, 1), null, TextureType.ALL_TEXTURES.get("Sea"),null,"ROUND", "ROUND");//Coast Isometric	
	
	public final static ShapeStyle ROAD    = new ShapeStyle("Road", MapShape.StrokeType.SIMPLE, false, 10d, new Color(0, 0, 0, 1), null, null, null, 100d, "road", false, false, false,false, null, null); // Road Top-Down
	/**
	 * Identical to ROAD except for its name and a width of 30 instead of 10.
	 */
	public final static ShapeStyle SETTLEMENT_ROAD    = new ShapeStyle("Settlement Road", MapShape.StrokeType.SIMPLE, false, 30d, new Color(0, 0, 0, 1), null, null, null, 100d, "road", false, false, false,false, null, null); // Road Top-Down		
	/**
	 * Uses the same values as RIVER_ISOMETRIC; only the name differs.
	 */
	public final static ShapeStyle SETTLEMENT_RIVER = new ShapeStyle("Settlement River", MapShape.StrokeType.SIMPLE, false, 3d , new Color(.31,.57,.68, 1), null, 100d, false, "river", true, false, true, .7d, 14d, 0d, 0d, 0d, 0d, 0d, 0d, 2d, 2d, 3, new Color(.8, .81, .76, 1), null, null, null,"ROUND", "ROUND");// River	
	
	public final static ShapeStyle TRAIL   = new ShapeStyle("Trail", MapShape.StrokeType.SIMPLE, false, 10d, new Color(.81, .71, .3, 1), null, null, null, 100d, "trail", false, false, false,false, null, null); //Trail Top-Down
	/**
	 * Through the short constructor's order, the true after "border" sets snapVertices. BORDER is
	 * the only preset built that way with snapping on.
	 */
	public final static ShapeStyle BORDER  = new ShapeStyle("Border", MapShape.StrokeType.SIMPLE, false, 10d , new Color(.81, 0, 0, 1), null,null, null, 100d, "border", true, false, false, false, null, null);	// Border
	/**
	 * Has a stroke texture but no fill texture, and snaps vertices.
	 */
	public final static ShapeStyle STONE_WALL  = new ShapeStyle("Stone Wall", MapShape.StrokeType.SIMPLE, false, 15d , new Color(.15, .15, .15, 1), null,  100d, true, "wall", false, false, false, 0d, 0d, 0d, 0d, 0d, 0d, 0d, 0d, 0d, 0d, 0, null, null, null, TextureType.ALL_TEXTURES.get("Rock Dark"),"SQUARE", "ROUND");
	/**
	 * Has both textures: "Stone Light 5x5" for the fill and "Rock Dark" for the stroke.
	 */
	public final static ShapeStyle DUNGEON  = new ShapeStyle("Dungeon Floor/Wall", MapShape.StrokeType.SIMPLE, false, 15d , new Color(.15, .15, .15, 1), null,  100d, true, "dungeon", false, false, false, 0d, 0d, 0d, 0d, 0d, 0d, 0d, 0d, 0d, 0d, 0, null, null, TextureType.ALL_TEXTURES.get("Stone Light 5x5"), TextureType.ALL_TEXTURES.get("Rock Dark"),"SQUARE", "ROUND");

	/**
	 * SHIPPING and COSMIC_ROUTE hold the same values except their names, and both carry the
	 * "shipping" tag.
	 */
	public final static ShapeStyle SHIPPING  = new ShapeStyle("Shipping", MapShape.StrokeType.DOTTED, false,  10d, new Color(1, 1, 1, 1), null,  100d, false, "shipping", false, false, false, 0d, 0d, 0d, 0d, 0d, 0d, 0d, 0d, 0d, 0d, 0, null, null,null,null,"ROUND", "ROUND");
	public final static ShapeStyle COSMIC_ROUTE = new ShapeStyle("Cosmic Route", MapShape.StrokeType.DOTTED, false,  10d, new Color(1, 1, 1, 1), null,  100d, false, "shipping", false, false, false, 0d, 0d, 0d, 0d, 0d, 0d, 0d, 0d, 0d, 0d, 0, null, null,null,null,"ROUND", "ROUND");
	
	/**
	 * Adds the ShapeStyles appropriate for a given ViewLevel. (For instance 
	 * Battle Mat ShapeStyles should only be available on Battle Mat maps.)
	 * 
	 * @param shapeStyleMap Map of the ShapeStyles for the current map.
	 * @param vl ViewLevel for the current map.
	 */
	public static void setupShapeStyles(Map<String, ShapeStyle> shapeStyleMap, ViewLevel vl) {
		// Only adds entries and never clears the map, so existing entries are kept and any with
		// the same key are replaced. A null or unlisted ViewLevel falls through to the final else
		// branch.
		if (vl == ViewLevel.BATTLEMAT) {
			shapeStyleMap.put("Dungeon Floor/Wall", ShapeStyle.DUNGEON);
			// The key "Wall" differs from the preset's own name "Stone Wall", so code that looks
			// up by getName will not find this entry.
			shapeStyleMap.put("Wall", ShapeStyle.STONE_WALL);
		} else if (vl == ViewLevel.COSMIC) {
			shapeStyleMap.put("Cosmic Route", ShapeStyle.COSMIC_ROUTE);
		} else if (vl == ViewLevel.SETTLEMENT) {
			shapeStyleMap.put("Settlement Road", ShapeStyle.SETTLEMENT_ROAD);
			shapeStyleMap.put("Settlement River", ShapeStyle.SETTLEMENT_RIVER);
		} else {
			shapeStyleMap.put("River", ShapeStyle.RIVER);// River Top-Down
			shapeStyleMap.put("River Isometric", ShapeStyle.RIVER_ISOMETRIC);	
			shapeStyleMap.put("Coast Isometric", ShapeStyle.COAST_ISOMETRIC);	
	
			shapeStyleMap.put("Road", ShapeStyle.ROAD);// Road Top-Down
	
			shapeStyleMap.put("Trail", ShapeStyle.TRAIL);// Trail Top-Down
	
			shapeStyleMap.put("Border", ShapeStyle.BORDER);
	
			shapeStyleMap.put("Shipping", ShapeStyle.SHIPPING);
		}
	}

	public String getXMLString(){

		// A nameless style produces an empty string rather than an element.
		if( name==null ){
			return "";
		}
		
		StringBuilder sb = new StringBuilder();

		// Only the texture's type string is written; a missing texture becomes the text "null".
		String ft = null;
		if(fillTexture!=null){
			ft = fillTexture.getType();
		}
		String st = null;
		if(strokeTexture!=null){
			st = strokeTexture.getType();
		}
		
		// The name and tags values are escaped for use inside XML attributes. A null texture,
		// strokeWidth or opacity appears as the text "null".
		sb.append("<shapestyle name=\"")
		.append(MapDataIO.toEscapedXML(name))
		.append("\" strokeType=\"").append(strokeType)
		.append("\" isFractal=\"").append(isFractal)
		.append("\" strokeWidth=\"").append(strokeWidth)
		.append("\" opacity=\"").append(opacity)
		.append("\" snapVertices=\"").append(snapVertices)
		.append("\" tags=\"").append(MapDataIO.toEscapedXML(tags))
		.append("\" dropShadow=\"").append(dropShadow)
		.append("\" innerShadow=\"").append(innerShadow)
		.append("\" boxBlur=\"").append(boxBlur)
		
		.append("\" dsSpread=\"").append(dsSpread)
		.append("\" dsRadius=\"").append(dsRadius)
		.append("\" dsOffsetX=\"").append(dsOffsetX)
		.append("\" dsOffsetY=\"").append(dsOffsetY)
		
		.append("\" insChoke=\"").append(insChoke)
		.append("\" insRadius=\"").append(insRadius)
		.append("\" insOffsetX=\"").append(insOffsetX)
		.append("\" insOffsetY=\"").append(insOffsetY)
		
		.append("\" bbWidth=\"").append(bbWidth)
		.append("\" bbHeight=\"").append(bbHeight)
		.append("\" bbIterations=\"").append(bbIterations)
		
		.append("\" fillTexture=\"").append(ft)
		.append("\" strokeTexture=\"").append(st)
		.append("\" ");
		
		// Only a Color writes its four components, as red, green, blue and opacity joined by
		// commas. Any other Paint kind is written as "null".
		if( strokePaint!=null && strokePaint instanceof Color){
			sb.append(" strokePaint=\"")
			.append(((Color)strokePaint).getRed()).append(",")
			.append(((Color)strokePaint).getGreen()).append(",")
			.append(((Color)strokePaint).getBlue()).append(",")			
			.append(((Color)strokePaint).getOpacity()).append("\" ");
		}else{
			sb.append(" strokePaint=\"").append("null").append("\" ");
		}
		
		// Follows the same rule as strokePaint, so a gradient or texture paint is not kept in the
		// fill attribute.
		if( fillPaint!=null && fillPaint instanceof Color){
			sb.append(" fillPaint=\"")
			.append(((Color)fillPaint).getRed()).append(",")
			.append(((Color)fillPaint).getGreen()).append(",")
			.append(((Color)fillPaint).getBlue()).append(",")			
			.append(((Color)fillPaint).getOpacity()).append("\" ");
		}else{
			sb.append(" fillPaint=\"").append("null").append("\" ");
		}
		
		//Effect Colors
		
		if(getDsColor()!=null){
			// The attribute is spelled "dscolor" in lower case, unlike the camel-case insColor.
			// Any reader of this XML must match these exact spellings.
			sb.append(" dscolor=\"")
			.append(getDsColor().getRed()).append(",")
			.append(getDsColor().getGreen()).append(",")
			.append(getDsColor().getBlue()).append(",")			
			.append(getDsColor().getOpacity()).append("\" ");
		}else{
			sb.append(" dscolor=\"").append("null").append("\" ");
		}

		
		if(getInsColor()!=null){
			// Uses the same four-value comma format as the paints; a null colour writes "null".
			sb.append(" insColor=\"")
			.append(getInsColor().getRed()).append(",")
			.append(getInsColor().getGreen()).append(",")
			.append(getInsColor().getBlue()).append(",")			
			.append(getInsColor().getOpacity()).append("\" ");
		}else{
			sb.append(" insColor=\"").append("null").append("\" ");
		}	
		
		
		// A null cap or join is appended as the text "null".
		sb.append(" lineCap=\"").append(getLineCap()).append("\" ");
		sb.append(" lineJoin=\"").append(getLineJoin()).append("\" ");
		// Every attribute adds its own leading and trailing spaces, so double spaces appear
		// between attributes. XML parsers ignore these.
		sb.append(" />");

		return sb.toString();
	}
	
	public String getLineCap(){
		return lineCap;
	}
	
	public String getLineJoin(){
		return lineJoin;
	}
	
	public String getName(){
		return name;
	}	
	
	/**
	 * Changes the name that getXMLString writes. Passing null makes getXMLString return an empty
	 * string.
	 */
	public void setName(String name){
		this.name = name;
	}

	public MapShape.StrokeType getStrokeType() {
		return strokeType;
	}

	public boolean isFractal() {
		return isFractal;
	}
	
	/**
	 * Never null for instances built by these constructors, though callers receive a boxed value.
	 */
	public Double getStrokeWidth() {
		return strokeWidth;
	}

	public Paint getStrokePaint() {
		return strokePaint;
	}

	public Paint getFillPaint() {
		return fillPaint;
	}

	/**
	 * Presets store 100 here, so the value is not confined to the 0 to 1 range that Color opacity
	 * uses.
	 */
	public Double getOpacity() {
		return opacity;
	}

	public boolean isSnapVertices() {
		return snapVertices;
	}

	public String getTags() {
		return tags;
	}

	public boolean isDropShadow() {
		return dropShadow;
	}

	public boolean isInnerShadow() {
		return innerShadow;
	}

	public boolean isBoxBlur() {
		return boxBlur;
	}

	public double getDsSpread() {
		return dsSpread;
	}

	public double getDsRadius() {
		return dsRadius;
	}

	public double getDsOffsetX() {
		return dsOffsetX;
	}

	public double getDsOffsetY() {
		return dsOffsetY;
	}

	public double getInsChoke() {
		return insChoke;
	}

	public double getInsRadius() {
		return insRadius;
	}

	public double getInsOffsetX() {
		return insOffsetX;
	}

	public double getInsOffsetY() {
		return insOffsetY;
	}

	public double getBbWidth() {
		return bbWidth;
	}

	public double getBbHeight() {
		return bbHeight;
	}

	public int getBbIterations() {
		return bbIterations;
	}

	/**
	 * Among the presets, only RIVER_ISOMETRIC, COAST_ISOMETRIC and SETTLEMENT_RIVER set a colour
	 * here.
	 */
	public Color getDsColor() {
		return dsColor;
	}

	public Color getInsColor() {
		return insColor;
	}

	/**
	 * Among the presets, only COAST_ISOMETRIC and DUNGEON have a fill texture.
	 */
	public TextureType getFillTexture() {
		return fillTexture;
	}

	/**
	 * Among the presets, only STONE_WALL and DUNGEON have a stroke texture; the rest return null.
	 */
	public TextureType getStrokeTexture() {
		return strokeTexture;
	}
}
