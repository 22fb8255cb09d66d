/*
 * Models one map tile's terrain: a shared TerrainType looked up by name in the static terrainTypes
 * table, an elevation, a gmOnly flag, and a TerrainExtraInfo that holds the icy state, an optional
 * background colour and seven resource bytes. Each data mutator sets savable to true, so the flag
 * stays raised until a caller clears it with setSavable(false). Painting goes through paint, which
 * picks a fill colour, builds a hex or square outline for the orientation, hands it to
 * fillBackgroundAndDrawBorder, and then draws the type's icon on top. Static counters add up the
 * nanoseconds spent in each painting phase across all tiles.
 */
package com.obvibex.ographer.model.mapobjects;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.map.GenerateResources;
import com.obvibex.ographer.map.component.BlurData;
import com.obvibex.ographer.model.typesstyles.ResourceType;
import com.obvibex.ographer.model.typesstyles.TerrainType;
import com.obvibex.ographer.undo.Point;

import java.util.Map;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.Paint;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Polygon;
import javafx.util.Pair;

public class Terrain extends MapObject {
	
	/**
	 * Built by its own setupDefaults call; restoreDefaults later points terrainTypes at this same
	 * map.
	 */
	public static final Map<String, TerrainType> DEFAULT_TERRAIN = TerrainType.setupDefaults();
	/**
	 * Shared table from type name to TerrainType, read by setType and the four-argument
	 * constructor; replacing it changes every later lookup made by any tile.
	 */
	public static Map<String, TerrainType> terrainTypes = TerrainType.setupDefaults();
	
	private TerrainType type;
    private int elevation;

    /**
     * Set to true by every data mutator; only setSavable clears it.
     */
    private boolean savable;
    
    //Used for Undo
    private Pair<MapLayer, Point> mapLayerAndLocation = null;

	public TerrainExtraInfo getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(TerrainExtraInfo extraInfo) {
		this.extraInfo = extraInfo;
	}

	/**
	 * Initialized on the field, so each constructor starts with a non-null instance; setExtraInfo
	 * and makeEqual can still replace it with null.
	 */
	private TerrainExtraInfo extraInfo = new TerrainExtraInfo();  //Prevent from ever being nulled at creation time

    //(For Generating Resources in Grid Mode)
    transient int gridTempX = -1;
    /**
     * Together with gridTempX, these are scratch grid coordinates that default to -1; transient
     * keeps them out of Java serialization.
     */
    transient int gridTempY = -1;


	/**
	 * Goes through setType, so an unknown name falls back to "Blank" and the elevation comes from
	 * the type; resources are generated only when setDefaults is true.
	 */
	public Terrain(String t, boolean setDefaults) {
		setType(t, setDefaults);
		savable = true;//make sure generated resources are saved/persisted
	}

	/**
	 * Unlike setType, this looks the name up without the "Blank" fallback, so an unknown name
	 * leaves type null; the elevation argument is used as given.
	 */
	public Terrain(String t, int e, boolean icy, boolean gmOnly) {
		this.type = terrainTypes.get(t);
		this.gmOnly = gmOnly;
		this.elevation=e;
		this.extraInfo.setIcy(icy);
		savable = true;
	}
	
	@Override
	public Terrain clone() {
		// Passing false skips resource generation, because the resource bytes are copied from this
		// tile just below; mapLayerAndLocation and the grid scratch coordinates are not carried
		// over.
		Terrain clone = new Terrain(type.getType(), false);
		clone.setGmOnly(gmOnly);
		clone.setElevation(elevation);
		clone.extraInfo.setIcy(extraInfo.isIcy());
		clone.extraInfo.setBackgroundColor(extraInfo.getBackgroundColor());
		// Copies into the clone's own array, so later edits to either tile's resources stay
		// separate.
		System.arraycopy(extraInfo.getResources(), 0, clone.extraInfo.getResources(), 0, extraInfo.getResources().length);
		return clone;
	}
    
	@Override
	public boolean isGmOnly() {
		return gmOnly;
	}
	@Override
	public void setGmOnly(boolean gmOnly) {
		this.gmOnly=gmOnly;
		savable = true;
	}

    public boolean isSavable() {
        return savable;
    }

    public void setSavable(boolean savable) {
        this.savable = savable;
    }

    public Pair<MapLayer, Point> getMapLayerAndLocation() {
        return mapLayerAndLocation;
    }

    public void setMapLayerAndLocation(Pair<MapLayer, Point> mapLayerAndLocation) {
        this.mapLayerAndLocation = mapLayerAndLocation;
    }

    /**
     * Uses the same three fields as equals (elevation, extraInfo, type); gmOnly and savable take
     * no part in either method.
     */
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + elevation;
		result = prime * result + ((extraInfo == null) ? 0 : extraInfo.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Terrain other = (Terrain) obj;
		if (elevation != other.elevation)
			return false;
		if (extraInfo == null) {
			if (other.extraInfo != null)
				return false;
		} else if (!extraInfo.equals(other.extraInfo))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}

	/** Used to copy/paste
	 * 
	 * @param input
	 */
	public void makeEqual(Terrain input) {
		// setType regenerates resources for the new type, but the copy further down overwrites
		// those bytes.
		this.setType(input.getTypeName());
		this.setBackgroundColor(input.getBackgroundColor());
		this.setGmOnly(input.isGmOnly());
		this.setElevation(input.elevation);
		
		if(input.extraInfo == null) {
			extraInfo = null;
		} else {
			// A fresh TerrainExtraInfo is built rather than shared, so isTempGMOnly resets to
			// false instead of being copied.
			extraInfo = new TerrainExtraInfo(input.extraInfo.isIcy());
			extraInfo.setBackgroundColor(input.extraInfo.getBackgroundColor());
			System.arraycopy(input.extraInfo.getResources(), 0, this.extraInfo.getResources(), 0, extraInfo.getResources().length);
		}
		// Assigned last because each setter above forces savable to true; this line restores the
		// source's flag.
		savable = input.savable;
	}

    public void setResources(byte[] resources) {
        extraInfo.setResources(resources);
        savable = true;
    }

    public void setOneResource(String key, byte value) {
        extraInfo.getResources()[ResourceType.valueOf(key).value()] = value;
        savable = true;
    }

    /**
     * The double is truncated toward zero to an int and then narrowed to a byte; for example, 3.9
     * becomes 3 and 200.0 wraps to -56.
     */
    public void setOneResource(String key, double value) {
        extraInfo.getResources()[ResourceType.valueOf(key).value()] = (byte) ((int) value);
        savable = true;
    }

    public void setTempGMOnly(boolean isTempGMOnly) {
        this.extraInfo.setTempGMOnly(isTempGMOnly);
        savable = true;
    }

    public void setType(String type) {
		setType(type, true);
		savable = true;
	}

	public void setType(String type, boolean setDefaults) {
		// A null or unknown name falls back to the "Blank" entry.
		if (type!= null && terrainTypes != null && terrainTypes.get(type) != null) {
			this.type = terrainTypes.get(type);
		}
		else {
			this.type = terrainTypes.get("Blank");
		}
		// Each type change resets elevation to the type's default, discarding any earlier value.
		this.elevation=this.type.getElevation();
		if(setDefaults)
			generateResources();//always generate based on new type
		savable = true;
	}

	public TerrainType getType() {
		return type;
	}

    public TerrainType type() {
        return type;
    }

    public String getTypeName() {
    	// Returns null instead of throwing when no type is set, which the four-argument
    	// constructor can leave.
    	if(type == null) {
    		return null;
    	}
		return type.getType();
	}

	public void generateResources() {
        savable = true;
        GenerateResources.generateTerrainResources(this);
    }

	//does NOT support GMOnly (don't draw line)
	public void paintBorder(GraphicsContext g, double baseX, double baseY, double w, double h, Color c, HexOrientation orientation) {
		g.setStroke(c);
		if(orientation == HexOrientation.COLUMNS) {
        	// The COLUMNS outline runs left point, top-left, top-right, right point, bottom-right,
        	// bottom-left; only the left point's y is truncated to an int.
        	double[] xs	= {baseX,  		 baseX+w/4.0,  baseX+w*3.0/4.0,  baseX+w,  		baseX+w*3.0/4.0, baseX+w/4.0};
			double[] ys = {(int)(baseY+h/2.0),  baseY,        baseY,           baseY+h/2.0,  baseY+h,          baseY+h};
			g.strokePolygon(xs, ys, xs.length);
		}
		else if(orientation == HexOrientation.ROWS){
	        // In ROWS the points run left-upper, top, right-upper, right-lower, bottom,
	        // left-lower. Adding 0.5 before the int cast rounds positive values to the nearest
	        // pixel: baseY=10.3 and h=40 give 10.3+10+0.5=20.8, stored as 20.
	        double[] xs = {baseX,  		(int)(baseX+w/2.0), (int)(baseX+w),	                   (int)(baseX+w), 	        (int)(baseX+w/2.0),     baseX};
	        double[] ys = {(int)(baseY+h/4.0+0.5), baseY,     (int)(baseY+h/4.0+0.5),  (int)(baseY+h*3.0/4.0 + 0.5),   (int)(baseY+h),     (int)(baseY+h*3.0/4.0 + 0.5)};
			g.strokePolygon(xs, ys, xs.length);
		}
		else {
			// Any other orientation, including null, draws a plain w-by-h rectangle.
			double[] xs	= {baseX,  baseX+w,  		baseX+w,    baseX};
			double[] ys = {baseY,  baseY, 		    baseY+h,    baseY+h};
			g.strokePolygon(xs, ys, xs.length);
		}
	}

	//does NOT support GMOnly (don't draw line)
	public void paintText(GraphicsContext g, String text, double basex, double basey, double h, Color c) {
		g.setFill(c);
		g.fillText(text, basex, basey + h - 1);
	}

	/**
	 * Builds the same outline as paint's non-blurred case as a JavaFX Polygon, using the caller's
	 * wpt75 and hpt75 for the three-quarter offsets and pushing the right and bottom edges out by
	 * 0.7; any orientation other than COLUMNS or ROWS gives a four-point rectangle.
	 */
	public Polygon getPolygon(double basex, double basey, double w, double h, double wpt75, double hpt75, HexOrientation orientation) {
		if(orientation == HexOrientation.COLUMNS) {
	        double[] xs	= {basex,  basex+w/4.0,	 basex+wpt75+0.7,  basex+w+0.7,       basex+wpt75+0.7, basex+w/4.0};
	        double[] ys = {basey+h/2.0,  basey,        basey,           basey+h/2.0,   basey+h+0.7,     basey+h+0.7};
			return new Polygon(xs[0], ys[0], xs[1], ys[1], xs[2], ys[2], xs[3], ys[3], xs[4], ys[4], xs[5], ys[5]);
		}
		else if(orientation == HexOrientation.ROWS){
	        double[] xs = {basex,             basex+w/2.0,                                           basex+w+0.7,  	    basex+w+0.7,                        basex+w/2.0,   basex};
	        double[] ys = {basey+h/4.0+0.5,   basey,     	basey+h/4.0+0.5,    basey+hpt75 + 0.7,   	basey+h+0.7,   basey+hpt75 + 0.7};
			return new Polygon(xs[0], ys[0], xs[1], ys[1], xs[2], ys[2], xs[3], ys[3], xs[4], ys[4], xs[5], ys[5]);
		}
		else {
	        double[] xs	= {basex,  basex+w,  basex+w,   	basex};
	        double[] ys = {basey,  basey, 		basey+h,   	basey+h};
	        return new Polygon(xs[0], ys[0], xs[1], ys[1], xs[2], ys[2], xs[3], ys[3]);

		}
	}

	/**
	 * Running nanosecond totals summed over every paint call; nothing shown here resets them.
	 */
	public static long drawImageTime = 0;
	public static long calcLocTime = 0;
	public static long setupTime = 0;
	public static long offsetTime = 0;

	/**
	 * The int x and y reach only fillBackgroundAndDrawBorder, where they vary the blur centre;
	 * basex, basey, w and h give the pixel box.
	 */
	public void paint(GraphicsContext g, int x, int y, double basex, double basey, double w, double h, double wpt75, double hpt75, Color c,
                      HexOrientation orientation,
                      boolean includeIcon, boolean drawborder, boolean fill,
                      Paint overrideFill, boolean dontUseIcon,
                      BlurData blurData) {
        long time3 = System.nanoTime();
		g.setStroke(c);
		// Fill priority is: "Empty" is black; an icy tile is pale blue if its name contains
		// "water" and white otherwise; then a custom background colour; then the type's colour. A
		// non-null overrideFill replaces all of these.
		if(getTypeName().equals("Empty")) {
			g.setFill(Color.BLACK);
		} else if (extraInfo != null && extraInfo.isIcy()) {
			if(getTypeName().toLowerCase().contains("water")) {
				g.setFill(Color.color(0.85, 0.9, 1.0));
			}else {
				g.setFill(Color.WHITE);
			}
		} else if (extraInfo != null && extraInfo.getBackgroundColor() != null) {
			g.setFill(extraInfo.getBackgroundColor());
		} else { //Use predefined type color
			g.setFill(type.getBgColor() );
		}

		if(overrideFill != null) {
			g.setFill(overrideFill);
		}
		setupTime += (System.nanoTime() - time3);
		long time2 = System.nanoTime();
		
		if(orientation == HexOrientation.COLUMNS) {
			double[] xs;
			double[] ys;

			// Blur pushes the vertices outward, the top ones by topBleed and the bottom ones by
			// bottomBleed, as fractions of w and h. With w=40, h=40 and topBleed=0.1, the top-left
			// x moves left by 3.2 and the top edge moves up by 4.
			if(blurData != null) {
				double[] x1s = {
						basex - (w * blurData.topBleed * 0.5),
						basex + w/4 - (w * blurData.topBleed * 0.8),
						basex + wpt75+0.7 + (w * blurData.topBleed * 0.8),
						basex + w+0.7 + (w * blurData.topBleed * 0.5),

						basex + wpt75+0.7 + (w * blurData.bottomBleed * 0.5),
						basex + w/4 - (w * blurData.bottomBleed * 0.5)
				};
				
				double[] y1s = {
						basey+h/2,
						basey - (h * blurData.topBleed),
						basey - (h * blurData.topBleed),
						basey+h/2,
						basey+h+0.7 + (h * blurData.bottomBleed),
						basey+h+0.7 + (h * blurData.bottomBleed)
				};
				xs = x1s;
				ys = y1s;
			} else {
				double[] x1s = {
						basex,
						basex + w/4,
						basex + wpt75+0.7,
						basex + w+0.7,

						basex + wpt75+0.7,
						basex + w/4
				};
		        double[] y1s = {
		        		basey+h/2,
		        		basey,
		        		basey,
		        		basey+h/2,
		        		basey+h+0.7,
		        		basey+h+0.7
				};
				xs = x1s;
				ys = y1s;
			}
			fillBackgroundAndDrawBorder(g, x, y, drawborder, fill, blurData, xs, ys);
		}
		else if(orientation == HexOrientation.ROWS){
			double[] xs;
			double[] ys;
			// The same idea applies for ROWS, with separate weights per vertex, so the top and
			// bottom points stretch further vertically than the side corners.
			if(blurData != null) {
				double[] x1s	= {
						basex - (w * blurData.topBleed * 0.6),
						basex+w/2,
						basex+w+0.7 + (w * blurData.topBleed * 0.6),
						basex+w+0.7 + (w * blurData.bottomBleed * 0.7),
						basex+w/2,
						basex - (w * blurData.bottomBleed * 0.6)
				};
		        double[] y1s = {
		        		basey+h/4 + 0.5 - (h * blurData.topBleed * 0.6),
		        		basey - (h * blurData.topBleed * 0.7),
		        		basey+h/4 + 0.5 - (h * blurData.topBleed * 0.6),
		        		basey+hpt75 + 0.7 + (h * blurData.bottomBleed * 0.6),
		        		basey+h+0.7 + (h * blurData.bottomBleed * 0.85),
		        		basey+hpt75 + 0.7 + (h * blurData.bottomBleed * 0.6)
				};
				xs = x1s;
				ys = y1s;

			} else {
				double[] x1s	= {
						basex,
						basex+w/2,
						basex+w + 0.7,
						basex+w + 0.7,
						basex+w/2,
						basex
				};
		        double[] y1s = {
		        		basey+h/4 + 0.5,
		        		basey,
		        		basey+h/4  + 0.5,
		        		basey+hpt75 + 0.7,
		        		basey+h+0.7,
		        		basey+hpt75 + 0.7
				};
				xs = x1s;
				ys = y1s;
			}
			fillBackgroundAndDrawBorder(g, x, y, drawborder, fill, blurData, xs, ys);
		}
		else {
	        // The square layout ignores blurData and fills and strokes the rectangle directly.
	        double[] xs	= {basex,  basex+w,  basex+w,   	basex};
	        double[] ys = {basey,  basey, 		basey+h,   	basey+h};
	        if(fill) {
	        	g.fillPolygon(xs, ys, xs.length);
	        }
	        if(drawborder) {
	        	g.strokePolygon(xs, ys, xs.length);
	        }
		}
		calcLocTime += (System.nanoTime() - time2);
		
		// The fill and outline are already drawn when the icon step is skipped.
		if(!includeIcon)
			return;


		//Draw taller icons for non-isometric rows/cols terrain types
		if(orientation == HexOrientation.ROWS
				&& !getTypeName().toLowerCase().contains("iso ")
				&& !getTypeName().toLowerCase().contains("isometric")
				&& !getTypeName().toLowerCase().contains("full ")
				&& (getTypeName().toLowerCase().contains("rows") || getTypeName().toLowerCase().contains("cols"))) {
			h = w;
		}
		
		if(fill) {
			if(type.getIcon() != null ) {
				long time4 = System.nanoTime();
				// Centres the scaled icon and shifts it by half the offset fraction; for example,
				// w=40, iconSize=0.8 and offsetX=0.1 give (40-32+4)/2=6.
				double offsetx = (w - w*getType().getIconSize() + w * getType().getOffsetXDecimal())/2;
				double offsety = (h - h*getType().getIconSize() + h * getType().getOffsetYDecimal())/2;

				// A nonzero vertical offset grows h by half its absolute fraction (offsetY=0.2 on
				// h=40 adds 4), and the drawn icon height scales with it.
				if(getType().getOffsetYDecimal() != 0.0d ) {
					h += Math.abs((getType().getOffsetYDecimal() / 2.0) * h);
				}

				if(getTypeName().contains("Protrude")) {
					//Protruding icons are drawn taller
					h *= 1.5;
					// offsety is recomputed for the taller box and ignores the type's vertical
					// offset.
					offsety = (h - h*getType().getIconSize() * 1.3333)/2;
				}
				offsetTime += (System.nanoTime() - time4);

				long time = System.nanoTime();

				// With dontUseIcon set, the offsets are still computed and the timer still runs,
				// but nothing is drawn.
				if(!dontUseIcon) {
					g.drawImage(type.getIcon(), basex + offsetx, basey + offsety, w * getType().getIconSize(), h * getType().getIconSize());
				}
				drawImageTime += (System.nanoTime() - time);
			}
		}
	}

	/**
	 * Fills the outline with the fill already set on g, then strokes it if drawborder is set.
	 */
	private void fillBackgroundAndDrawBorder(GraphicsContext g, int x, int y, boolean drawborder, boolean fill, BlurData blurData, double[] xs, double[] ys) {
		if(fill) {
			if(blurData != null) {
				// Keeps the current fill solid from the centre out to blurStart and fades it to
				// transparent at blurEnd; the gradient stays as g's fill after this call.
				Stop[] stops = new Stop[] { new Stop(0.0, (Color) g.getFill()), new Stop(blurData.blurStart, (Color) g.getFill()), new Stop(blurData.blurEnd, Color.TRANSPARENT)};

				// The centre stays at 0.5 when randomness is zero; otherwise a fraction taken from
				// the coordinates is mixed in. For x=1, y=2: (5*100)%59=28 and 28/59≈0.475, so
				// randomness 0.5 gives 0.475*0.5+0.25≈0.487.
				double randomX = blurData.randomness == 0 ? 0.5 : ((((x + y * 2) * 100.0) % 59.0) / 59.0) * blurData.randomness + (1.0 - blurData.randomness) * 0.5;
				double randomY = blurData.randomness == 0 ? 0.5 : ((((x * 2 + y) * 100.0) % 59.0) / 59.0) * blurData.randomness + (1.0 - blurData.randomness) * 0.5;

				// Proportional coordinates place the centre and the 0.5 radius relative to the
				// polygon's bounding box.
				RadialGradient radialGradient = new RadialGradient(0,0, randomX, randomY, 0.5, true, CycleMethod.NO_CYCLE, stops);

				g.setFill(radialGradient);
				g.fillPolygon(xs, ys, xs.length);
				g.setEffect(null);
			}
			else {
				g.fillPolygon(xs, ys, xs.length);
			}
		}
		if(drawborder) {
			g.strokePolygon(xs, ys, xs.length);
		}
	}

	public int getElevation() {
		return elevation;
	}

	public void setElevation(int elev) {
		this.elevation = elev;
		savable = true;
	}

	public void setIcy(boolean isIcy) {
		this.extraInfo.setIcy(isIcy);
		savable = true;
	}

	public boolean isIcy() {
		return extraInfo.isIcy();
	}

	/**
	 * A null colour is ignored when extraInfo is null; in every other case the colour is stored on
	 * extraInfo.
	 */
	public void setBackgroundColor(Color background) {

		if(background == null && extraInfo == null) {
			return; //Do nothing, since the current TerrainExtraInfo and background are already null
		} else {
			extraInfo.setBackgroundColor(background);
			savable = true;
		}
	}
	public Color getBackgroundColor() {
		if(extraInfo == null)
			return null;
		return extraInfo.getBackgroundColor();
	}
	public int getGridTempX() {
		return gridTempX;
	}
	public void setGridTempX(int gridTempX) {
		this.gridTempX=gridTempX;
	}
	public int getGridTempY() {
		return gridTempY;
	}
	public void setGridTempY(int gridTempY) {
		this.gridTempY=gridTempY;
	}
    /**
     * After this call, terrainTypes and DEFAULT_TERRAIN are the same map object.
     */
    public static void restoreDefaults(){
    	terrainTypes = DEFAULT_TERRAIN;
    }
    
}
