/*
 * Generates a settlement map in the background as a JavaFX Task, running coast, river, main roads,
 * wall, streets, buildings and vegetation in that order inside call(), each stage gated by the
 * CITYGEN choice and by cancellation. Every stage adds shapes and features straight into the
 * MapData held by the MapUI and records each addition in one UndoActionGroup, which call() pushes
 * to the undo handler once at the end. Later stages find earlier output by tag text such as
 * "coast", "river", "main road", "road" and "wall", so stage order matters: walls ring the main
 * roads' crossing, streets avoid walls and water, buildings avoid water, roads, walls and earlier
 * features, and trees avoid all of these. Placement is random trial and rejection throughout, with
 * retry limits rather than guarantees. Progress text goes out through updateMessage, and three
 * static counters tally why building placements failed.
 */
package com.obvibex.ographer.task;

import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.generator.city.CityDataGenerator;
import com.obvibex.ographer.generator.city.SettlementData;
import com.obvibex.ographer.generator.city.StreetGenConfig;
import com.obvibex.ographer.io.LoadGeneratorData;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.map.MapLogic;
import com.obvibex.ographer.model.NoteTable;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.typesstyles.FeatureType;
import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.setup.SetupCityScreen;
import com.obvibex.ographer.undo.UndoAction;
import com.obvibex.ographer.undo.UndoActionGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.TextAlignment;
import javafx.util.Pair;

public class GenerateCityTask extends Task<MapDataSetup> {


    /**
     * Selects which stage call() runs: ALL runs every stage, any other value runs only that one.
     * Whatever the value, call() still looks up the main-road crossing from the existing shapes
     * when none is known, because the wall, street, building and vegetation stages all build
     * around it.
     */
    public enum CITYGEN {
        COAST,
        RIVER,
        MAINROADS,
        WALL,
        BUILDINGS,
        STREETS,
        VEGETATION,
        ALL
    };

    /**
     * Column and row letters for building codes: a coordinate's fraction of the map size times 26,
     * truncated, picks the letter, so an x at 30% of the width gives index 7, "H".
     */
    private static final String[] letters = { "A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z" };
    /**
     * Settings read by call(); the task returns this same object as its value.
     */
    private final MapDataSetup setup;
    private final CITYGEN citygen;
    /**
     * Source of the map data, view level and map size for every stage; the static helpers receive
     * it as a parameter instead.
     */
    private final MapUI mapUI;

    /**
     * Failure tallies shared by every instance because they are static; placeSingleBuilding adds
     * one per rejected placement by cause (water, road, other building), and each new task resets
     * all three in its constructor. The selected-area and near/away checks return early and count
     * nothing.
     */
    public static int buildingFailsCoastRiver = 0;
    public static int buildingFailsRoad = 0;
    public static int buildingFailsOtherBuilding = 0;

    /**
     * UI controls are touched here, so construction has to happen on the JavaFX application
     * thread, before the task is started.
     */
    public GenerateCityTask(MapDataSetup mapDataSetup, Worldographer worldographer, CITYGEN citygen, MapUI mapUI) {
        this.setup = mapDataSetup;
        this.citygen = citygen;
        this.mapUI = mapUI;
        
        GenerateCityTask.buildingFailsCoastRiver = 0;
        GenerateCityTask.buildingFailsRoad = 0;
        GenerateCityTask.buildingFailsOtherBuilding = 0;
        
        
        // Task delivers message changes on the JavaFX application thread and may merge rapid
        // updates, so the status area can receive only the latest of several quick messages.
        messageProperty().addListener((observable, oldValue, newValue) -> {
        	worldographer.addStatus(newValue); 
        });
        
        worldographer.getCancelButton().setDisable(false);
        // call() notices cancellation at its isCancelled checks, so items added before the next
        // check stay on the map and are still pushed as one undo group. The button is disabled
        // once used and the map is redrawn to show what was placed.
        worldographer.getCancelButton().setOnAction((ActionEvent event) -> {
            this.cancel();
            worldographer.getCancelButton().setDisable(true);
            Worldographer.getMapUI().draw();
        });
        
        // settlementData is static and shared, so the default settings are parsed only when no
        // races are loaded yet, and then stay loaded for later tasks.
        if( CityDataGenerator.settlementData.getRaces().size() == 0 ) {
        	CityDataGenerator.parseSettings(new LoadGeneratorData().getCityMedieval(), false);
        }
        
	}
    /**
     * Flattens every Path shape tagged road, plus walls when includewalls is true, into straight
     * Line segments for the collision and branching tests. Shapes with null tags or non-Path
     * geometry contribute nothing. A shape whose tags hold both words adds its segments twice when
     * walls are included.
     */
    private static List<Line> getRoadSegments(MapData data, boolean includewalls) {
    	List<Line> hsl = new ArrayList<>();
    	
    	for( MapShape l : data.getShapes() ) {
    		if( l.getTags() != null && l.getTags().contains("road") && l.getShape() instanceof Path) {
				getRoadSegmentsHelper(hsl, l);
    		}
    		if( includewalls && (l.getTags() != null && l.getTags().contains("wall") && l.getShape() instanceof Path) ) {
    			getRoadSegmentsHelper(hsl, l);
    		} 
    	}
    	
    	return hsl;
	}
    /**
     * Same flattening as getRoadSegments, limited to shapes whose tags mention wall.
     */
    private static List<Line> getWallSegments(MapData data) {
    	List<Line> hsl = new ArrayList<>();
    	
    	for( MapShape l : data.getShapes() ) {
    		if( l.getTags() != null && l.getTags().contains("wall") && l.getShape() instanceof Path) {
    			getRoadSegmentsHelper(hsl, l);
    		} 
    	}
    	
    	return hsl;
    }
	/**
	 * Walks one Path's elements, keeping the previous point, and appends a Line from it to each
	 * following point. A MoveTo after the first point still produces a segment, so gaps in the
	 * path are bridged. A LineTo that is exactly horizontal or vertical adds no segment but still
	 * moves the previous point: MoveTo(0,0), LineTo(100,0), LineTo(200,50) yields only
	 * (100,0)-(200,50). Paths with fewer than two elements add nothing.
	 */
	private static void getRoadSegmentsHelper(List<Line> hsl, MapShape l) {
		Point2D priorpt = null;
		List<PathElement> pes = ((Path)l.getShape()).getElements();
		if( pes.size() > 1 ) {
			for( PathElement pe : pes ) {
				if( pe instanceof MoveTo mt ) {
					if( priorpt == null ) {
						priorpt = new Point2D(mt.getX(),mt.getY());
						continue;
					}
						
					Point2D nextpt = new Point2D(mt.getX(),mt.getY());
					Line line = new Line(priorpt.getX(), priorpt.getY(), nextpt.getX(), nextpt.getY());
					hsl.add(line);
					priorpt = nextpt;
					continue;
				} else if ( pe instanceof LineTo lt ) {
					if( priorpt == null ) {
						priorpt = new Point2D(lt.getX(),lt.getY());
						continue;
					}
					Point2D nextpt = new Point2D(lt.getX(),lt.getY());
					//horizontal and vertical segments are skipped
					if( priorpt.getX() != nextpt.getX() && priorpt.getY() != nextpt.getY() ) {
						Line line = new Line(priorpt.getX(), priorpt.getY(), nextpt.getX(), nextpt.getY());
						hsl.add(line);
					}
					priorpt = nextpt;
				}
				
			}
		}
	}
	/**
	 * Tries to place originalF once beside road and returns -1 on rejection or, on success, the
	 * resident count read from the new building's note tables, which can be 0. Checks run in
	 * order: selected area, near/away distance from the centre, canvas bounds, water, roads, then
	 * earlier buildings. Even a rejected try leaves originalF at the tested location; a success
	 * also mutates features, buildingborderlines, buildingcodes, the map's notes and the undo
	 * group. Both callers pass roads and walls together as roads.
	 */
	private static int placeSingleBuilding(final UndoActionGroup uag, final MapUI mapUI, List<Feature> features,
			List<Line> roads, List<Shape> buildingborderlines,
			Line road, double dx, double dy, double slope, double rotation, int extraPushBack, double percent
			,Feature originalF, double mapwidth, double mapheight, boolean onroad, Point2D cityCenter,
			Map<String,Integer> buildingcodes, MapLayer labellayer, boolean dense, Shape selectedAreaPolygon,
			String labelOptions) {
		// Icon height is negative when unset, so the icon size gives the depth used to push the
		// building off the road.
		double fHeight = originalF.getType().getIconHeight();
        if( fHeight < 0 ) {
        	fHeight = originalF.getType().getIconSize();
        }
       
		// Distance from the road line to the building centre: stroke width and icon height are
		// each scaled by 100, plus three units per extraPushBack. A 0.25-wide road, height 1 and
		// extraPushBack 10 give 25 + 100 + 30 = 155.
		double pushbackdistance = (road.getStrokeWidth()*100) + (fHeight*100) + extraPushBack*3;
		// The offset follows the road's normal, slope -1/slope, and dividing by sqrt(1 + m²)
		// scales it to length pushbackdistance. For a road of slope 1 and distance 155 the normal
		// slope is -1, pbdx ≈ 109.6 and pbdy ≈ -109.6; a vertical road has infinite slope, so the
		// normal slope is -0, pbdx = 155 and pbdy = 0.
		double inverseslope = (-1/slope);
		double pbdx = Math.sqrt(( (pushbackdistance*pushbackdistance))/ (1+(inverseslope*inverseslope)));
		double pbdy = inverseslope*pbdx;
		// A coin toss picks the side of the road; the sign of pbdy later also decides the 180
		// degree turn applied on success.
		if( Math.random() < 0.5 ) {
			pbdx = -pbdx;
			pbdy = -pbdy;
		}
		
		// Set true by any failed check; the road and building tests run only while it is still
		// false, and only a false value at the end places the building.
		boolean intersect = false;
		//location based on percentage along road length, and expand out from that
		double x = road.getStartX() + dx*percent + pbdx;
		// The spot is the point a fraction percent along the road (0 at its start, 1 at its end)
		// plus the side offset, so percent 0.5 puts the building opposite the road's midpoint.
		double y = road.getStartY() + dy*percent + pbdy;
		
		
		double scale = originalF.getScale();
		if( scale <= 0 ) {
			scale = originalF.getType().getIconSize();
		}
		// The height scale falls back to the icon height when not positive; it sizes the vertical
		// margin in the canvas test below.
		double scaleht = originalF.getScaleHt();
		if( scaleht <= 0 ) {
			scaleht = originalF.getType().getIconHeight();
		}
		
		// Buildings not bound to a road take a uniform random point on the map; the road then only
		// matters through pbdy's effect on the final rotation.
		if( !onroad ) {
			x = mapwidth*Math.random();
			y = mapheight*Math.random();
		}
		
		// Only the centre point is tested, so part of the footprint may still lie outside the
		// selected area.
		if( selectedAreaPolygon != null ) {
			if( !selectedAreaPolygon.contains(x, y) ) { //if a selected area exists, the location must be inside it
				return -1;
			}
		}
		
		// Building keys and the type name are compared after lower-casing and turning spaces into
		// underscores, and the key need only be a substring: key "Town Hall" becomes "town_hall",
		// which matches "structure/medieval_town_hall".
		final String fkey = originalF.getTypeName().toLowerCase().replaceAll(" ", "_");
		double distance = 5000;
		
		//If it's specified to be near or away from the cityCenter, then place accordingly
		if( cityCenter != null ) {
			distance = cityCenter.distance(x, y);
			
			// Only the first matching key in the map's iteration order is applied, then the loop
			// stops. A near rule rejects spots farther than 300 × getDistance() from the centre
			// and an away rule rejects nearer ones; with getDistance() 10 the threshold is 3000.
			for( String buildingkey : CityDataGenerator.settlementData.buildings.keySet() ) {
				String bkey = buildingkey.toLowerCase().replaceAll(" ", "_");
				if( fkey.contains(bkey) ) {
					SettlementData.Building b = CityDataGenerator.settlementData.buildings.get(buildingkey);
					if( b.getPlacement().equalsIgnoreCase("near") && distance > 300*b.getDistance()) {
						return -1;
					}
					if( b.getPlacement().equalsIgnoreCase("away") && distance < 300*b.getDistance() ) {
						return -1;
					}
					break;
				}
			}
		}
		
		// Half the footprint is scale × 150 wide and scaleht × 150 tall; the building must start
		// at 0 or more and end no later than 300 short of the right or bottom edge. Failing only
		// marks intersect, so processing goes on to the tests below.
		if( x-originalF.getScale()*300/2 < 0 || x+originalF.getScale()*300/2 > mapwidth-300
				|| y-scaleht*300/2 < 0 || y+scaleht*300/2 > mapheight-300 ) {
			intersect = true; //failure to place due to won't fit on canvas
		}
		// The location must be set before the footprints are built, because calculateBuildingShape
		// reads the SETTLEMENT location.
		originalF.setLocation(ViewLevel.SETTLEMENT, new Point2D(x,y));
		
		
		// Three footprints of the same rotated rectangle with different padding: 10 units for
		// water and, normally, other buildings; 0 for building-to-building tests in dense mode; 30
		// for roads, so buildings keep a wider gap from streets than from each other.
		Shape buildingShape = calculateBuildingShape(originalF, 10);		
		Shape tightBuildingShape = null;
		if( dense ) {
			tightBuildingShape  = calculateBuildingShape(originalF, 0);
		}
		Shape wideBuildingShape = calculateBuildingShape(originalF, 30);
		
		
        
        // Coast and river shapes are read from the live map data rather than from a list passed
        // in.
        List<MapShape> shapes = mapUI.getMapData().getShapes();
		
        //add handling for being too close to coast or river
        for( MapShape ms : shapes ) {
			// Shape.intersect returns a Path with no elements when the two areas do not overlap,
			// which is the overlap test used for every collision here. Both the coast polygon and
			// its shoreline path carry the coast tag, so both are tested.
			if( ms.getTags().contains("coast") || ms.getTags().contains("river") ) {
				Shape s = ms.getShape();
				for( int i = 0; i < 4; i++ ) {
					Shape inter = Shape.intersect(s, buildingShape);
                                        if( inter instanceof Path && ((Path)inter).getElements().size() != 0) {
						intersect = true;
						GenerateCityTask.buildingFailsCoastRiver++;
						break;
					}
				}
				if (intersect)
				{
					break;
				}
			}
		}
        
        
		// Road collision tests the wide footprint against each road and wall line the caller
		// passed in.
		if( !intersect ) {
			//add handling for overlapping roads
			for( Line r : roads ) {
				Shape inter = Shape.intersect(r, wideBuildingShape);
				
				if( inter instanceof Path  && ((Path)inter).getElements().size() != 0 ) {
					intersect = true;
					GenerateCityTask.buildingFailsRoad++;
					break;
				} 
			}
		}
		// Dense towns swap in the unpadded footprint here, so buildings may touch but not overlap,
		// and that tighter footprint is also the one stored for later tests.
		if( !intersect ) {
			if( dense ) {
				buildingShape = tightBuildingShape;
			}
			
			for( Shape existingBuildingShape : buildingborderlines ) {
				Shape inter = Shape.intersect(existingBuildingShape, buildingShape);
				//add handling for buildings on top of other buildings
				if( inter instanceof Path  && ((Path)inter).getElements().size() != 0) {
					intersect = true;
					GenerateCityTask.buildingFailsOtherBuilding++;
					break;
				} 
			}
		}
	
		// The flip comes after the collision tests; a rectangle turned 180 degrees about its
		// centre covers the same area, so those tests still hold.
		if( !intersect ) {
			if( pbdy > 0 ) { //rotate by 180 when pushed back to the positive side of the road
				originalF.setRotate((originalF.getRotate() + 180) % 360); 
			}
			// call() passes the map's own feature list down to here, so the building appears on
			// the map directly.
			features.add(originalF);
			// Each accepted building is logged for undo, and its footprint is then appended so
			// later tries in the same run test against it.
			uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.FEATURE, originalF, null, null, null, null, null));
			
			//Add the building border to the array to test against later
			buildingborderlines.add(buildingShape);
			
			//add note to building too
			final Note n = new Note(ViewLevel.SETTLEMENT,x,y);
                        
                        // The canvas test keeps x and y below the map size on this path, so both
                        // indices stay within 0 to 25. An x at 30% of the width and a y at 55% of
                        // the height give 7 and 14, cell "HO".
                        String letterx = letters[(int) ((x/mapwidth)*26  )];
                        String lettery = letters[(int) ((y/mapheight)*26 )];
                        // Codes count up per cell within one placeBuildings run: the first
                        // building in cell HO is HO1, the next HO2.
                        Integer code = buildingcodes.get(letterx+lettery);
                        if( code == null ) {
                            code = 1;
                        } else {
                            code++;
                        }
                        buildingcodes.put(letterx+lettery,code);
                        
			// The note title joins the cell code, its count and the generated name, with a space
			// before the name.
			String name = CityDataGenerator.getName(originalF.getTypeName());
                        n.setTitle(letterx+lettery+code+" " + name);
                        
                        String labelText = name.trim();
                        // Name cleanup: cut at "(", drop a known leading word together with the
                        // character after it, drop a final word of one or two characters, drop a
                        // trailing "Narrow" word, and blank anything containing "House". For
                        // "Medieval Smithy 2", substring(9) leaves "Smithy 2", whose last space
                        // sits at length minus 2, leaving "Smithy".
                        if( labelOptions.equals("Name") || labelOptions.equals("Name & Coord") )  {                            
                            if( labelText.contains("(") ) {
                                labelText = labelText.substring(0, labelText.indexOf("(")).trim();
                            }
                            if( labelText.toLowerCase(Locale.ROOT).startsWith("structure") ) {
                                labelText = labelText.substring(10);
                            }  
                            if( labelText.toLowerCase(Locale.ROOT).startsWith("medieval") ) {
                                labelText = labelText.substring(9);
                            }  
                            if( labelText.toLowerCase(Locale.ROOT).startsWith("modern") ) {
                                labelText = labelText.substring(7);
                            } 
                            if( labelText.toLowerCase(Locale.ROOT).startsWith("western") ) {
                                labelText = labelText.substring(8);
                            } 
                            if( labelText.lastIndexOf(' ') == labelText.length()-2 ||  labelText.lastIndexOf(' ') == labelText.length()-3) {
                                labelText = labelText.substring(0, labelText.lastIndexOf(' '));
                            }  
                            labelText = labelText.trim();
                            if( labelText.endsWith("Narrow")) {
                                labelText = labelText.substring(0,labelText.lastIndexOf(' '));
                            }
                            // Any remaining text containing "House" is blanked, so plain houses
                            // carry no name in their label.
                            if( labelText.contains("House") ) {
                                labelText = "";
                            }
                        }
                        // "Name & Coord" puts the code directly before the cleaned name with no
                        // separator, "Coordinate" shows the code alone, "None" shows nothing,
                        // "Name" keeps the cleaned name, and any other value keeps the trimmed
                        // name without cleanup; all of them then pass through the prefix removal
                        // below.
                        if( labelOptions.equals("Name & Coord") ) {    
                            labelText = letterx+lettery+code+ labelText;
                        } else if( labelOptions.equals("None") ) {
                            labelText = "";
                        } else if( labelOptions.equals("Coordinate") ) {
                            labelText = letterx+lettery+code;
                        }
                        
                        //force removal of genre and pack prefixes
                        
                        labelText = removeUnneededTextInLabel(labelText,"Structure ");
                        labelText = removeUnneededTextInLabel(labelText,"Medieval ");
                        labelText = removeUnneededTextInLabel(labelText,"Modern ");
                        labelText = removeUnneededTextInLabel(labelText,"Fantasy ");
                        labelText = removeUnneededTextInLabel(labelText,"Settlement ");
                        labelText = removeUnneededTextInLabel(labelText,"Mappack ");
                        labelText = removeUnneededTextInLabel(labelText,"Post-apocalypse ");
                        labelText = removeUnneededTextInLabel(labelText,"Settlement-apocalypse ");
                        labelText = removeUnneededTextInLabel(labelText,"Settlement-modern ");
                        labelText = removeUnneededTextInLabel(labelText,"Settlement-futuristic ");
                        labelText = removeUnneededTextInLabel(labelText,"Future-clean ");
                        labelText = removeUnneededTextInLabel(labelText,"Future Clean ");
                        labelText = removeUnneededTextInLabel(labelText,"future Clean ");
                        labelText = removeUnneededTextInLabel(labelText,"Future-gritty ");
                        labelText = removeUnneededTextInLabel(labelText,"future Gritty ");
                        labelText = removeUnneededTextInLabel(labelText,"Future Gritty ");
                        labelText = removeUnneededTextInLabel(labelText,"Future-retro ");
                        labelText = removeUnneededTextInLabel(labelText,"Future Retro ");
                        labelText = removeUnneededTextInLabel(labelText,"future Retro ");
                        
                        
			// Only the text and the layer differ between building labels; style, font, colours and
			// the remaining flags are fixed here.
			originalF.setLabel(MapLabel.builder()
					.style("Building")
                    .text(labelText)
                    .fontFace("Arial")
                    .color(Color.BLACK)
                    .outlineSize(0)
                    .outlineColor(Color.BLACK)
                    .backgroundColor(null)
                    .dropShadowColor(null)
                    .dropShadowRadius(0)
                    .dropShadowSpread(0)
                    .rotate(0)
                    .isWorld(true)
                    .isContinent(true)
                    .isKingdom(true)
                    .isProvince(true)
                    .isBold(false)
                    .isItalic(false)
                    .gmOnly(false)
                    .textAlignment(TextAlignment.CENTER)
                    .tags("town political")
                    .mapLayer(labellayer)
                    .build());
			
			originalF.setLabelDistance(50);
			
			// Note details come from MapLogic.createStructureNoteDetails for the type and spot;
			// setParent then ties the note to its building.
			n.setDetails(MapLogic.createStructureNoteDetails(originalF.getTypeName(),x,y));
			n.setParent(originalF);
			mapUI.getMapData().getNotes().add(n);
			uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.NOTE, n, null, null, null, null, null));
			
			
			// The returned population sums the rows of every note table with a non-empty heading,
			// except tables whose key mentions staff, patrons or employees. A "Residents" table of
			// 4 rows and a "Staff" table of 2 give 4; a building with no qualifying table returns
			// 0, which still counts as success.
			Map<String,NoteTable> noteTableMap = n.getTableData();
                        int population = 0;
                        for( String key : noteTableMap.keySet() ) {
                            NoteTable noteTable = noteTableMap.get(key);
                            if( !noteTable.getHeadings().getH().equals("") && !key.toLowerCase().contains("staff") && !key.toLowerCase().contains("patrons") && !key.toLowerCase().contains("employees") ) {
                                population += noteTable.getData().size();
                            }
                        }
			return population;
		} 
	
	
		// Reached on every rejection; the caller decides whether to retry.
		return -1;
	}
	/**
	 * Removes only the first occurrence of searchFor and matches case exactly, which is why the
	 * caller lists several spellings of the same prefix; text without it comes back unchanged.
	 */
	private static String removeUnneededTextInLabel(String labelText, final String searchFor) {
            if( labelText.contains(searchFor) ) {
                int loc = labelText.indexOf(searchFor);
                labelText = labelText.substring(0, loc) + labelText.substring(loc + searchFor.length());
            }
            return labelText;
        }
	/**
	 * Builds the footprint used by every collision test: a rectangle centred on the SETTLEMENT
	 * location with half-width 150 × icon size + modifier and half-height 150 × icon height +
	 * modifier, turned by the feature's angle. The feature's own scale is not used. For icon 1 ×
	 * 1, modifier 10, angle 0 and centre (1000,1000) the corners are (840,840), (1160,840),
	 * (1160,1160) and (840,1160).
	 */
	private static Shape calculateBuildingShape(final Feature f, final int modifier) {
		final double rotation = Math.toRadians(f.getRotate());
		double x = f.getLocation(ViewLevel.SETTLEMENT).getX();
		double y = f.getLocation(ViewLevel.SETTLEMENT).getY();
	
		double halfw = ( 150 * f.getType().getIconSize() ) + modifier;
		double halfh = ( 150 * f.getType().getIconHeight() ) + modifier;
		
		double x1 = -halfw, y1 = -halfh;
		double y2 =-halfh;
		double x4 = -halfw;

		// Each corner offset (cx, cy) is turned by x' = cx·cos − cy·sin, y' = cy·cos + cx·sin and
		// added to the centre; the corners go in order around the rectangle so the polygon does
		// not cross itself.
		double x1p = x + x1 * Math.cos(rotation)-y1 * Math.sin(rotation);
		double y1p = y + y1 * Math.cos(rotation)+x1 * Math.sin(rotation);
		
		double x2p = x + halfw * Math.cos(rotation)-y2 * Math.sin(rotation);
		double y2p = y + y2 * Math.cos(rotation)+halfw * Math.sin(rotation);
		
		double x3p = x + halfw * Math.cos(rotation)-halfh * Math.sin(rotation);
		double y3p = y + halfh * Math.cos(rotation)+halfw * Math.sin(rotation);

		double x4p = x + x4 * Math.cos(rotation)-halfh * Math.sin(rotation);
		double y4p = y + halfh * Math.cos(rotation)+x4 * Math.sin(rotation);

		Polygon p = new Polygon();
		p.getPoints().add(x1p);
		p.getPoints().add(y1p);
		p.getPoints().add(x2p);
		p.getPoints().add(y2p);
		p.getPoints().add(x3p);
		p.getPoints().add(y3p);
		p.getPoints().add(x4p);
		p.getPoints().add(y4p); 
		p.setFill(Color.RED);
		
		return p;
	}
	/**
	 * Adds one straight segment between two towers, at the current view level, as a road or wall
	 * MapShape. texture is either a Color, used directly, or a texture name looked up in
	 * TextureType.ALL_TEXTURES. For walls it then puts a gatehouse at each point where the new
	 * segment crosses an existing road segment.
	 */
	private static void addStraightRoadOrWallBetweenTowers(final UndoActionGroup uag, final MapUI mapUI, Feature previous, Feature f, MapLayer ml,
			final Object texture, boolean isRoads) {
		Path p = new Path();
		p.getElements().add(new MoveTo(f.getLocation(mapUI.getViewLevel()).getX(), f.getLocation(mapUI.getViewLevel()).getY()));
		p.getElements().add(new LineTo(previous.getLocation(mapUI.getViewLevel()).getX(), previous.getLocation(mapUI.getViewLevel()).getY()));
		// The "road" or "wall" tag is what getRoadSegments and getWallSegments look for later.
		final MapShape ms = new MapShape(ViewLevel.SETTLEMENT, ViewLevel.SETTLEMENT, p, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false,
				isRoads ? "road" : "wall", 0d, 0d, 0d, 0d, true, true, true, true, ml);
		
		// Roads are drawn about twice as wide as walls.
		p.setStrokeWidth(isRoads ? 0.25 : 0.12);
		
		// texture is a texture name, or a Color for roads in the colour road style.
		if( texture instanceof Color ) {
			p.setStroke((Color) texture);
		} else {
			ms.setStrokeTexture(TextureType.ALL_TEXTURES.get(texture));

			final ImagePattern newtexture = new ImagePattern(TextureType.ALL_TEXTURES.get(texture).getIcon(), 0, 0, 50, 25, false);
			p.setStroke(newtexture);
		}
		
		p.setStrokeLineCap(StrokeLineCap.ROUND);
		
		// The shape joins the map before the road lookup below, but that lookup leaves walls out,
		// so a new wall is never tested against itself.
		mapUI.getMapData().getShapes().add(ms);
		uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
		
		
		List<Line> mainroads = getRoadSegments(mapUI.getMapData(),false);
		if( !isRoads ) {
			//place a gatehouse wherever the wall crosses a road
			for( Line mainroad : mainroads ) {
				// A non-null result from MapLogic.intersection is used as the crossing point of
				// the road segment and the new wall.
				Point2D intersectpoint = MapLogic.intersection(mainroad.getStartX(), mainroad.getStartY(), mainroad.getEndX(), mainroad.getEndY(),
						f.getLocation(mapUI.getViewLevel()).getX(), f.getLocation(mapUI.getViewLevel()).getY(),
						previous.getLocation(mapUI.getViewLevel()).getX(), previous.getLocation(mapUI.getViewLevel()).getY());
				if( intersectpoint != null ) {
					// The gatehouse is turned 90 degrees from the road's direction: slope 0 gives
					// 90 degrees and slope 1 gives 135.
					double slope = (mainroad.getStartY()-mainroad.getEndY()) / (mainroad.getStartX() - mainroad.getEndX());
					Feature gatehouse = new Feature("Structure/Medieval Gatehouse",true,false,false,false,null,
							Math.toDegrees(Math.atan(slope))+90,null,-1,-1,null,"building gatehouse",
							true, true, true, true, ml);
					
					gatehouse.setLocation(mapUI.getViewLevel(), new Point2D(intersectpoint.getX(),intersectpoint.getY()));
					
					// Gatehouses go to the front of the feature list rather than the end, and
					// share the wall's undo group.
					mapUI.getMapData().getFeatures().add(0,gatehouse);
					uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.FEATURE, gatehouse, null, null, null, null, null));
				}
			}
		}
	}
	
	/**
	 * One attempt to add a branch street from the start of a random known road segment, heading
	 * roughly at right angles to it. Returns -1 if the street would start too far from the centre,
	 * leave the map, cross a wall, enter water, come within 300 of an edge or end too near another
	 * road; on success it adds the fractalized street to data and to roadsegments and returns 1.
	 * Because roadsegments grows with each success, later streets can branch off earlier ones.
	 */
	private static int makeBranchingStreet(final UndoActionGroup uag, final StreetGenConfig sgc, final Point2D intersectionPoint, int maxchange, int randomsize, int basesize, double streetWidth,
			MapData data, List<Line> roadsegments, List<Line> wallsegments, List<Shape> water, boolean minimzereconnections, Object texturetypeorcolor, MapLayer ml) {
		if( roadsegments.size() == 0 ) {
			
		}
		Line segment = roadsegments.get((int)(Math.random()*roadsegments.size()));
		
		double distancefromintersect = intersectionPoint.distance(segment.getStartX(), segment.getStartY());
		// Segments whose start lies farther from the centre than a random draw up to half the map
		// width are refused, so branches cluster near the centre: on a 12000-wide map a start 3000
		// away passes about half the time.
		if( distancefromintersect > (Math.random()*sgc.mapWidth/2)) { 
			return -1;
		}
		
		double slope = (segment.getEndY()-segment.getStartY()) / (segment.getEndX()-segment.getStartX());
		// Length in units: a value from -300 to 300 plus segmentLength × 300 × a random value up
		// to randomsize. With segmentLength 5 and randomsize 5 it ranges from -300 to almost 7800;
		// a negative length just points the street the other way.
		int distance =  (int)(Math.random()*600-300 + (sgc.segmentLength*300*(Math.random()*randomsize)));
		
		// atan turns the infinite value from a horizontal segment into -π/2, so only a NaN slope,
		// from a zero-length segment where dy/dx is 0/0, reaches the fallback below.
		double tangentslope = -1/slope;
		Double angle = Math.atan(  tangentslope );
		// Double.equals, unlike ==, matches NaN, which is why angle is a boxed Double.
		if( angle.equals(Double.NaN) ) {
			angle = Math.PI/2;
		}

		// small random offset so mostly turning same or near direction
		angle += -Math.PI/16 + (Math.random()*Math.PI/8);

		// Offsets are truncated to whole units before being added to or subtracted from the
		// segment start, the branch choosing one side at random.
		int x = (int) ( Math.cos(angle) * distance );
		int y = (int) ( Math.sin(angle) * distance );
		if( Math.random() < 0.5 ) {
			x = (int) segment.getStartX()-x;
			y = (int) segment.getStartY()-y;
		} else {
			x = (int) segment.getStartX()+x;
			y = (int) segment.getStartY()+y;
		}
		
		if( x < 0 || x > sgc.mapWidth || y < 0 || y > sgc.mapHeight ) { //off the map
			return -1;
		}
		
		//streets may not cross walls
		for( Line l : wallsegments ) {
			// Walls are tested against the straight line from start to chosen end, before
			// fractalizing adds its bends.
			if( null != MapLogic.intersection(l.getStartX(), l.getStartY(), l.getEndX(), l.getEndY(), 
					segment.getStartX(), segment.getStartY(), x, y) ) {
				return -1;
			}
		}
		
		// Water shapes are checked edge by edge along their point lists; polygons also get their
		// closing edge and a test of whether either end lies inside, so a street wholly inside a
		// lake is refused, while the coast's shoreline Path is checked by its edges only.
		for( Shape s : water ) {
			List<Point2D> pts = MapShape.getShapePoints(s);
			
			for( int i = 0; i < pts.size()-1; i++ ) {
				if( null != MapLogic.intersection(pts.get(i).getX(), pts.get(i).getY(), pts.get(i+1).getX(), pts.get(i+1).getY(), 
						segment.getStartX(), segment.getStartY(), x, y) ) {
					return -1;
				}		
			}
			
			if(s instanceof Polygon ){ //here we want to check within the shape, too
				if( null != MapLogic.intersection(pts.get(pts.size()-1).getX(), pts.get(pts.size()-1).getY(), pts.get(0).getX(), pts.get(0).getY(), 
						segment.getStartX(), segment.getStartY(), x, y) ) {
					return -1;
				}		
				if( s.contains(segment.getStartX(), segment.getStartY()) ||
						s.contains(x, y) ) {
					return -1;
				}
			}
		}
		
		// The path is assembled before the margin tests; a refused street is simply dropped.
		Path p = new Path();
		p.getElements().add(new MoveTo(segment.getStartX(), segment.getStartY()));
		p.getElements().add(new LineTo(x, y));
		
		// Both ends must sit at least 300 units inside every map edge, a stricter test than the
		// off-map one above.
		if( segment.getStartX() < 300 || segment.getStartX() > sgc.mapWidth - 300 ||
				x < 300 || x > sgc.mapWidth - 300) { 
			return -1;
		}
		if( segment.getStartY() < 300 || segment.getStartY() > sgc.mapHeight - 300 ||
				y < 300 || y > sgc.mapHeight - 300) { 
			return -1;
		}
		
		// The straight street is replaced by the path MapLogic.fractalize returns for it, and the
		// spacing test below runs on that path's segments.
		p = MapLogic.fractalize(p,650,.3);
		
		final MapShape ms = new MapShape(ViewLevel.SETTLEMENT, ViewLevel.SETTLEMENT, p, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false,
				"road", 0d, 0d, 0d, 0d, true, true, true, true, ml);
		p.setStrokeWidth(streetWidth);

		// A TextureType becomes both the saved stroke texture and a tiled ImagePattern; anything
		// else is cast to Color.
		if( texturetypeorcolor instanceof TextureType ) {
			ms.setStrokeTexture((TextureType) texturetypeorcolor);

			final ImagePattern newtexture = new ImagePattern(((TextureType)texturetypeorcolor).getIcon(), 0, 0, 50, 25, false);
			p.setStroke(newtexture);
		} else {
			p.setStroke((Color) texturetypeorcolor);
		}
		
        // Spacing test: each segment of the new street is compared with each known segment by the
        // distances between their end points. The limit is 570; a distance above 3 and below 285
        // always refuses the street, and one below 570 refuses it when minimzereconnections is
        // set, otherwise only when the segments run within 30 degrees of each other. Distances of
        // 3 or less count as joined, which lets the street start on its parent. An end 400 away
        // refuses the street under Branching, but under Haphazard only for a near-parallel pair.
        Point2D pt1 = null, pt2 = null;
        List<Line> tempsegments = new ArrayList<>();
        // Pieces of the new street that are exactly horizontal or vertical are dropped by the
        // helper, so they take no part in the spacing test and are not added to roadsegments.
        getRoadSegmentsHelper(tempsegments, ms);	        		        
        double toocloselimit = 200*3 - 30;
        for( Line l : tempsegments ) {
        	for( Line asegment : roadsegments ) {
        		pt1 = new Point2D(asegment.getStartX(), asegment.getStartY());	        		
        		pt2 = new Point2D(asegment.getEndX(), asegment.getEndY());
        		double pt1startdistance = pt1.distance(l.getStartX(), l.getStartY());
        		double pt1enddistance = pt1.distance(l.getEndX(), l.getEndY());
        		double pt2startdistance = pt2.distance(l.getStartX(), l.getStartY());	        		
        		double pt2enddistance = pt2.distance(l.getEndX(), l.getEndY());
        		
        		int tooclosecount = 0;
        		
        		//add handling for maybe too close to other roads
        		if( pt1startdistance < toocloselimit/2 && pt1startdistance > 3 || pt1enddistance < toocloselimit/2 && pt1enddistance > 3 ) {
        			tooclosecount++;
        		} else if( pt1startdistance < toocloselimit && pt1startdistance > 3 || pt1enddistance < toocloselimit && pt1enddistance > 3 ) {
        			//able to reconnect
        			if(minimzereconnections) {
	        			tooclosecount++;
	        		} else {
	        			boolean tooclose = isSlopeTooClose(l, asegment);
	        			if( tooclose ) {
	        				tooclosecount++;
	        			}
	        		}
        		} 
        		if( pt2startdistance < toocloselimit/2 && pt2startdistance > 3 || pt2enddistance < toocloselimit/2  && pt2enddistance > 3  ) {
        			tooclosecount++;
        		} else if( pt2startdistance < toocloselimit && pt2startdistance > 3 || pt2enddistance < toocloselimit && pt2enddistance > 3) {
        			//able to reconnect
        			
        			if(minimzereconnections) {
	        			tooclosecount++;
	        		} else {
	        			boolean tooclose = isSlopeTooClose(l, asegment);
	        			if( tooclose ) {
	        				tooclosecount++;
	        			}
	        		}
        		}
        		
        		if( tooclosecount > 0 ) {
        			return -1;
        		}
        	}	        		        	
        }

		// Only after every test has passed does the street reach the map and the undo group.
		data.getShapes().add(ms);
		uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));	
		
		roadsegments.addAll(tempsegments);
		
		return 1;
	}
	/**
	 * True when two segments' directions differ by under 30 degrees, comparing atan angles in
	 * degrees between -90 and 90; slopes 1 and 2 give 45 and 63.4, a difference of 18.4, so true.
	 */
	private static boolean isSlopeTooClose(Line asegment, Line bsegment) {
		double aslope = (asegment.getEndY()-asegment.getStartY()) / (asegment.getEndX() - asegment.getStartX());
		double bslope = (bsegment.getEndY() - bsegment.getStartY()) / (bsegment.getEndX() - bsegment.getStartX());
		
		Double aangle = Math.toDegrees( Math.atan(aslope) );
		Double bangle = Math.toDegrees( Math.atan(bslope) );
		
		double diff =  Math.abs(aangle - bangle);
		
		return (diff < 30);
	}
	/**
	 * Keys the map by segment length, so the later drawing pass goes from shortest to longest; an
	 * equal length is nudged upward by random fractions until the key is free, so no segment
	 * overwrites another.
	 */
	private static void putInSegmentMap(TreeMap<Double,Line> segments, Line lnew2) {
		double length = getLineLength(lnew2);
		while( segments.containsKey( length )) {
			length += Math.random();
		}		
		segments.put(length, lnew2);
	}
	/**
	 * True when the straight line between two towers crosses any given wall segment; used to keep
	 * ring streets from cutting through an existing wall.
	 */
	private static boolean crossesAnyWall(List<Line> wallSegments, Feature f, Feature fNext) {
		for( Line l : wallSegments ) {
			if( MapLogic.intersection(l.getStartX(), l.getStartY(), l.getEndX(), l.getEndY(),
					f.getLocation(ViewLevel.SETTLEMENT).getX(), f.getLocation(ViewLevel.SETTLEMENT).getY(),
					fNext.getLocation(ViewLevel.SETTLEMENT).getX(), fNext.getLocation(ViewLevel.SETTLEMENT).getY()) != null ) {
				return true;
			}
		}
		return false;
	}
	private static double getLineLength(Line la) {
		return Math.sqrt( (la.getEndY() - la.getStartY())*(la.getEndY() - la.getStartY()) + (la.getEndX() - la.getStartX())*(la.getEndX() - la.getStartX())  );
	}

	/**
	 * Runs the chosen stages in fixed order on the task's worker thread, checking isCancelled
	 * before each one; a main-road failure cancels the task so the remaining stages are skipped.
	 * Whatever happened, everything added is pushed as one undo group and the original setup is
	 * returned.
	 */
	@Override
    protected MapDataSetup call() throws InterruptedException {
        updateMessage("City Generator task begun.");
        
       
        // Map size in pixels at the base tile size; every stage uses it as the bounds of the
        // settlement.
        final double width = mapUI.computeTotalMapWidthPixelsBaseTileSize();
        final double height = mapUI.computeTotalMapHeightPixelsBaseTileSize();
        // One group collects every addition, so the whole run undoes in a single step.
        UndoActionGroup uag = new UndoActionGroup();
        
        // Java passes references by value, so generateMainRoads cannot fill this in; it stays null
        // until it is derived from the main-road shapes after that stage.
        Point2D intersectionPoint = null;
        
        if( !isCancelled() && (this.citygen == CITYGEN.ALL || this.citygen == CITYGEN.COAST)) {
            boolean hascoast = setup.city.hasCoast;
            if(hascoast) {
                    updateMessage("Creating coast...");
                    generateCoastline(uag, width, height, setup.city.coastStart, setup.city.coastEnd, mapUI.getMapData().getMapLayer("Above Terrain"));
                    updateMessage("Creating coast done.");
            }
        }
        if( !isCancelled() && (this.citygen == CITYGEN.ALL || this.citygen == CITYGEN.RIVER)) {
            boolean hasriver = setup.city.hasRiver;
            if(hasriver) {
                    updateMessage("Creating river...");
                    generateRiver(uag, width, height, setup.city.riverStart, setup.city.riverEnd, mapUI.getMapData().getMapLayer("Above Terrain")  );
                    updateMessage("Creating river done.");
            }
        }

        TextureType roadTexture = null;
        Color roadColor = null;
        
        // Exactly one of these is set: a texture when the road type is "texture", otherwise a
        // colour; later calls pass whichever is not null.
        if( "texture".equals(setup.city.roadtype) ) {
            roadTexture = setup.city.roadtexture;
        } else {
            roadColor = setup.city.roadcolor;
        }
        
        if( !isCancelled() && (this.citygen == CITYGEN.ALL || this.citygen == CITYGEN.MAINROADS)) {
            updateMessage("Creating main roads...");
            Double windiness = setup.city.windiness;
            Boolean tangent = setup.city.mainRoadsPerpendicular;

            // 0.3 is the main roads' stroke width.
            boolean mainRoadsSuccess = generateMainRoads(uag, mapUI.getMapData(), setup, 0.3, intersectionPoint, width, height, roadTexture, roadColor, windiness, tangent, mapUI.getMapData().getMapLayer("Above Terrain"));
            // Cancelling here makes every later isCancelled test true, so no other stage runs and
            // call() ends by reporting "Cancelled.".
            if (!mainRoadsSuccess) {
                updateMessage("Main roads intersection was too close to the map's edge. Try again with different main road clock positions.");
                cancel();
            } else {
                updateMessage("Creating main roads done.");
            }
        }
        
        if( !isCancelled()) {
        	// The crossing is recovered from the "main road" shapes already on the map, so a stage
        	// run on its own still finds it when main roads exist; it can remain null.
        	if( intersectionPoint == null ) {
        		intersectionPoint = getMainRoadsIntersectionPoint();
        	}
        	
        	if( this.citygen == CITYGEN.ALL || this.citygen == CITYGEN.WALL ) {
        		updateMessage("Creating wall...");
        		
        		// The first coast-tagged shape is used; generateCoastline adds the sea polygon
        		// before its shoreline path, so a coast made by this class yields the polygon,
        		// whose area the wall code tests points against.
        		MapShape coast = null;
        		for( MapShape ms : mapUI.getMapData().getShapes() ) {
        			if( ms.getTags().contains("coast") ) {
        				coast = ms;
        				break;
        			}
        		}
        		
        		boolean haswall = setup.city.hasWall;
        		if( haswall ) {
        			Integer walltowers = setup.city.wallTowers;
        			Integer wallradius = setup.city.wallRadius;
        			
        			// wallRadius is multiplied by 300 to get units, and Math.random() turns the
        			// tower ring by up to one tower spacing; "Cobblestone" names the wall texture.
        			generateStraightRoadOrWall(uag, width, height, walltowers, wallradius*300, intersectionPoint, mapUI, mapUI.getMapData().getMapLayer("Features"), Math.random(), "Cobblestone", false, coast, null);
        		}
        	}
        	
        	
        }
         
        
        if( !isCancelled() && (this.citygen == CITYGEN.ALL || this.citygen == CITYGEN.STREETS) ) {
            updateMessage("Creating " + setup.city.streetLayout + " streets...");
            
            MapShape coast = null;
    		for( MapShape ms : mapUI.getMapData().getShapes() ) {
    			if( ms.getTags().contains("coast") ) {
    				coast = ms;
    				break;
    			}
    		}
            
			final StreetGenConfig sgc  = new StreetGenConfig();
            // Streets split 30/70 into longer and shorter, each truncated: 15 streets give 4
            // longer and 10 shorter.
            sgc.numLongerStreets = (int) ((setup.city.numStreets/10d*3)) ; //30% of the streets are longer
            sgc.numShorterStreets = (int) ((setup.city.numStreets/10d*7)); //70% of the streets are shorter
            sgc.numStreets = setup.city.numStreets;
            sgc.numStreetLinks = 7;
            sgc.skipChance = setup.city.skipChance;
            sgc.variance = 0;
            sgc.segmentLength = 5;
            sgc.circular = Math.random() < 0.5;
            // Map size in whole units, used by the street off-map and margin tests.
            sgc.mapWidth = (int) mapUI.computeTotalMapWidthPixelsBaseTileSize();
            sgc.mapHeight = (int) mapUI.computeTotalMapHeightPixelsBaseTileSize();
            
            // Main roads feed the grid layouts; coast and river shapes, including the coast's
            // shoreline path, form the water that streets must avoid.
            List<Shape> mainroads = new ArrayList<>();
            List<Shape> waterfeatures = new ArrayList<>();
            for( MapShape ms : mapUI.getMapData().getShapes()) {
            	if( ms.getTags().contains("main road") ) {
            		mainroads.add(ms.getShape());
            	}
            	if( ms.getTags().contains("coast") ) {
            		waterfeatures.add(ms.getShape());
            	}
            	if( ms.getTags().contains("river") ) {
            		waterfeatures.add(ms.getShape());
            	}
            }
            
            // The branching and grid layouts get texture or colour as one Object, while polygon
            // rings get roadTexture and read the colour from setup themselves; 0.25 is the street
            // width.
            generateStreets(uag, setup.city.streetLayout, sgc, intersectionPoint, 0.25, this.mapUI, mainroads, waterfeatures, roadTexture != null ? roadTexture : roadColor, mapUI.getMapData().getMapLayer("Above Terrain"), width,height,roadTexture,coast);
        }
        
        
        if( !isCancelled() && (this.citygen == CITYGEN.ALL || this.citygen == CITYGEN.BUILDINGS) ) {
        	
        	final boolean dense = setup.city.dense;
            final Integer extraPushBack = setup.city.extraPushBack;
            MapLayer labellayer = mapUI.getMapData().getMapLayer("Labels");
            // Labels go to the "Labels" layer when it exists, else to "Features".
            if( labellayer == null ) {
            	labellayer = mapUI.getMapData().getMapLayer("Features");
            }

           
            //notes for the buildings are placed within placeBuildings()
            placeBuildings(uag, width, height, extraPushBack, mapUI.getMapData().getFeatures(), setup.city.population, intersectionPoint, dense, 
                mapUI.getMapData().getMapLayer("Features"), labellayer, setup.selectedAreaPoly, setup.city.buildingLabels);                                  
        }
        
        if(!isCancelled() && (this.citygen == CITYGEN.ALL || this.citygen == CITYGEN.VEGETATION) ) {
        	updateMessage("Creating vegetation...");
        	final Integer deciduous = setup.city.deciduous;
        	final Integer evergreen = setup.city.evergreen;
        	final Integer tropical = setup.city.tropical;
        	
        	// With all three shares zero nothing is planted, which also keeps placeVegetation from
        	// dividing by a zero total.
        	if( deciduous != 0 || evergreen != 0 || tropical != 0 ) {	        	
	        	MapLayer veglayer = mapUI.getMapData().getMapLayer("Vegetation");
	        	if( veglayer == null ) { //if doesn't exist, create it
	        		veglayer = new MapLayer("Vegetation");
	        		List<MapLayer> layers = mapUI.getMapData().getMapLayers();
	        		for( int i = 0; i < layers.size(); i++ ) {
	        			if( layers.get(i).getName().equals("Features") ) {
	        				// The new layer sits right after "Features" in the layer list.
	        				layers.add(i+1,veglayer); //put just after features
	        				break;
	        			}
	        		}
	        	}
	        	placeVegetation(uag, width, height, mapUI.getMapData().getFeatures(), deciduous, evergreen, tropical, intersectionPoint, veglayer);
        	}
        	updateMessage("Creating vegetation done.");
        }
        
        
        // The group is pushed even after cancellation, so partial results can be undone in one
        // step.
        mapUI.getController().getUndoRedoHandler().push(uag);
        
        if( isCancelled() ) {
            updateMessage("Cancelled.");
        }
        // Map changes are side effects; the task's value is just the setup it received.
        return this.setup;
    }
    /**
     * Cuts a river band across the map between two clock positions, 0 to 11, with 0 at top centre
     * and 3 at right middle. The centre line runs from an edge point just outside the map, through
     * three jittered interior points, to the other edge point; each centre point is pushed 300
     * units to either side along the local normal, and the two banks form one closed polygon,
     * which is fractalized, filled with the water texture and tagged river.
     */
    public void generateRiver(UndoActionGroup uag, final double width, final double height, double start, double end, final MapLayer ml) {

        //no river if the start and end are the same
        if(start == end) {
        	return;
        }
        //if end before start, swap them
        if( end < start ) { 
        	// Swapping makes start the smaller position; the band is symmetric, so direction does
        	// not matter.
        	double temp = end;
        	end = start;
        	start = temp;
        }
        // Flat list of x, y pairs.
        List<Double> pts  = new ArrayList<>();

        //Clock points style
        if( start == 0 ) {
            // Each clock position maps to a point 10% of the map size beyond an edge: for a 10000
            // × 8000 map, position 3 is (11000, 4000) and position 7 is (2500, 8800). Values other
            // than whole numbers 0 to 11 add no point.
            pts.add(width/2);
            pts.add(-height/10);
        }
        if( start == 1 ) {
            pts.add(width*3/4);
            pts.add(-height/10);
        }
        if( start == 2 ) {
            pts.add(width*11/10);
            pts.add(height/4);
        }
        if( start == 3 ) {
            pts.add(width*11/10);
            pts.add(height/2);
        }
        if( start == 4 ) {
            pts.add(width*11/10);
            pts.add(height*3/4);
        }
        if( start == 5 ) { 
            pts.add(width*3/4);
            pts.add(height*11/10);
        }
        if( start == 6 ) {
            pts.add(width/2);
            pts.add(height*11/10);
        }
        if( start == 7 ) {
            pts.add(width/4);
            pts.add(height*11/10);
        }
        if( start == 8 ) { 
            pts.add(-width/10);
            pts.add(height*3/4);
        }
        if( start == 9 ) {
            pts.add(-width/10);
            pts.add(height/2);
        }
        if( start == 10 ) {
            pts.add(-width/10);
            pts.add(height/4);
        }
        if( start == 11 ) {
            pts.add(width/4);
            pts.add(-height/10);
        }
        if( end == 0 ) {
            pts.add(width/2);
            pts.add(-height/10);
        }
        if( end == 1 ) {
            pts.add(width*3/4);
            pts.add(-height/10);
        }
        if( end == 2 ) {
            pts.add(width*11/10);
            pts.add(height/4);
        }
        if( end == 3 ) {
            pts.add(width*11/10);
            pts.add(height/2);
        }
        if( end == 4 ) {
            pts.add(width*11/10);
            pts.add(height*3/4);
        }
        if( end == 5 ) { 
            pts.add(width*3/4);
            pts.add(height*11/10);
        }
        if( end == 6 ) {
            pts.add(width/2);
            pts.add(height*11/10);
        }
        if( end == 7 ) {
            pts.add(width/4);
            pts.add(height*11/10);
        }
        if( end == 8 ) { 
            pts.add(-width/10);
            pts.add(height*3/4);
        }
        if( end == 9 ) {
            pts.add(-width/10);
            pts.add(height/2);
        }
        if( end == 10 ) {
            pts.add(-width/10);
            pts.add(height/4);
        }
        if( end == 11 ) {
            pts.add(width/4);
            pts.add(-height/10);
        }
        // Math.random() is always below 1, so all three extra points are always added.
        if( Math.random() < 1 ) {
            // The extra points sit at 1/3, 1/2 and 2/3 of the straight line from start to end,
            // each shifted by up to 2400 units in x and y; the end pair stays last, so this still
            // reads the end point. For start (11000,4000) and end (2500,8800) the first base point
            // is (8166.7, 5600).
            double x = (pts.get(pts.size()-2) - pts.get(0))/3 + pts.get(0);
            double y = (pts.get(pts.size()-1) - pts.get(1))/3 + pts.get(1);

            x = x-2400 + Math.random()*4800;
            y = y-2400 + Math.random()*4800;

            //add an extra point
            pts.add(pts.size()-2, x);
            // Inserting y at size-2 after x has already grown the list puts it right after x and
            // before the end pair: [sx, sy, ex, ey] becomes [sx, sy, x, y, ex, ey].
            pts.add(pts.size()-2, y);
        }

        if( Math.random() < 1 ) {
            double x = (pts.get(pts.size()-2) - pts.get(0))/2 + pts.get(0);
            double y = (pts.get(pts.size()-1) - pts.get(1))/2 + pts.get(1);

            x = x-2400 + Math.random()*4800;
            y = y-2400 + Math.random()*4800;

            //add an extra point
            pts.add(pts.size()-2, x);
            pts.add(pts.size()-2, y);
        }

        //add a third extra point
        if( Math.random() < 1 ) {
            double x = (pts.get(pts.size()-2) - pts.get(0)) * 2/3 + pts.get(0);
            double y = (pts.get(pts.size()-1) - pts.get(1)) * 2/3 + pts.get(1);

            x = x-2400 + Math.random()*4800;
            y = y-2400 + Math.random()*4800;

            //add an extra point
            pts.add(pts.size()-2, x);
            pts.add(pts.size()-2, y);
        }
                
        List<Double> firstpts = new ArrayList<>();
        List<Double> returnpts = new ArrayList<>();
        double ddy,ddx;
        // Each centre point's direction comes from its neighbours: the next point for the first,
        // the previous one for the last, and the points either side for the rest. When start and
        // end share a y value, every point instead uses the first step's x change with no y
        // change.
        for( int i = 0; i < pts.size(); i += 2) {
            if( pts.get(1).equals( pts.get(pts.size()-1) )) {
                ddx=pts.get(0) - pts.get(2);
                ddy=0;
            } else { 
                if( i == 0 ) {
                    ddx=pts.get(0) - pts.get(2);
                    ddy=pts.get(1) - pts.get(3);
                } else if( i == pts.size()-2) {
                    ddx=pts.get(i-2) - pts.get(i);
                    ddy=pts.get(i-1) - pts.get(i+1);
                } else {
                    ddx=pts.get(i-2) - pts.get(i+2);
                    ddy=pts.get(i-1) - pts.get(i+3);
                }
            }
            // A horizontal direction gives slope 0 and is given a normal slope of 100000, nearly
            // vertical; a vertical direction gives an infinite slope, normal slope -0, and a
            // purely horizontal offset.
            double slope = ddy / ddx; 
            if( slope == Double.NaN ) {
                slope = Double.MAX_VALUE;
            }
            double inverseslope = -1/slope;
            if( slope == 0 ) {
                inverseslope = 100000;
            }
            
            double riverwidth = 300l; //offset on each side of the river's center line
            
            // Same scaling as the building offset: with normal slope 100000, pbdx ≈ 0.003 and pbdy
            // ≈ 300.
            double pbdx = Math.sqrt(  (riverwidth*riverwidth)/ ( 1+(inverseslope*inverseslope)));
            double pbdy = inverseslope*pbdx;

            // One bank is kept in order and the other is appended in reverse, so the outline runs
            // down one bank and back up the other without crossing itself.
            firstpts.add( pts.get(i) + pbdx);
            firstpts.add( pts.get(i+1) + pbdy);
            
            returnpts.add( pts.get(i) - pbdx);
            returnpts.add( pts.get(i+1) - pbdy);
        }
        pts = firstpts;
        
        for( int i = returnpts.size()-2; i >= 0; i -= 2) {
            pts.add(returnpts.get(i));
            pts.add(returnpts.get(i+1));
        }
        
        List<Double> fractaledpts = new ArrayList<>();

        // Every edge, including the closing one from the last point back to the first via the
        // modulo, is passed to MapLogic.fractalize with the map size, and the returned points are
        // concatenated.
        for( int i = 0; i < pts.size(); i+=2 ) {
            fractaledpts.addAll( MapLogic.fractalize(pts.get(i % pts.size()), pts.get((i+1) % pts.size()), pts.get((i+2) % pts.size()), pts.get((i+3) % pts.size()), 600, 0.5, width, height) );
        }
        pts = fractaledpts;

        final Polygon sea = new Polygon();
        sea.getPoints().addAll(pts);
        // Unlike the coast, the river is a WORLD-level shape; building and tree tests still find
        // it by its river tag.
        final MapShape ms = new MapShape(ViewLevel.WORLD, ViewLevel.WORLD, sea, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false,
				"river", 0d, 0d, 0d, 0d, true, true, true, true, ml);
        sea.setStrokeWidth(0);
        sea.setStroke(Color.WHITE);

        ms.setFillTexture(TextureType.ALL_TEXTURES.get("Water"));

        final ImagePattern newtexture = new ImagePattern(TextureType.ALL_TEXTURES.get("Water").getIcon(), 0, 0, 50, 25, false);
        sea.setFill(newtexture);

        mapUI.getMapData().getShapes().add(ms);
        uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));	
    }
    /**
     * Builds the sea between two clock hours and the map edge, with hours unrolled onto 0 to 24 so
     * a span can wrap past 12. The first pass adds a shore point for each hour in the span,
     * clockwise, at a random depth inside the map; the second walks back through the same hours
     * just outside the edges, adding corner points where the span turns a corner, so the polygon
     * closes round the sea. Two coast-tagged shapes result: the filled polygon and a translucent
     * shoreline path.
     */
    public void generateCoastline(final UndoActionGroup uag, double width, double height, double fromdegrees, double todegrees, MapLayer ml) {
        //get the coast start and end points, with some interesting variation
        List<Double> pts  = new ArrayList<>();
        
        if( todegrees <= fromdegrees ) { //allow coast that wraps past 12 o'clock
        	// An end at or before the start moves 12 hours on: 10 to 2 becomes 10 to 14, covering
        	// 10, 11, 12, 1 and 2 o'clock, and equal values become a full circle, e.g. 0 to 12.
        	todegrees += 12;
        }
        
        //Clock points style
        if( fromdegrees <= 0 && todegrees >= 0 ) {
            // Shore points sit 5% to 25% of the map size in from the edge: hour 0 on an 8000-high
            // map lies at x = width/2 with y between 400 and 2000. Hours 12 to 22 repeat the spots
            // of hours 0 to 10 for wrapped spans.
            pts.add(width/2);
            pts.add(height/20 + (height/5)*Math.random());
        }
        if( fromdegrees <= 1 && todegrees >= 1 ) {
            pts.add(width*2/3);
            pts.add(height/20 +(height/5)*Math.random());
        }
        if( fromdegrees <= 2 && todegrees >= 2 ) {
            pts.add(width*75/100 + (width/5)*Math.random());
            pts.add(height/3);
        }
        if( fromdegrees <= 3 && todegrees >= 3 ) {
            pts.add(width*75/100 + (width/5)*Math.random());
            pts.add(height/2);
        }
        if( fromdegrees <= 4 && todegrees >= 4 ) {
            pts.add(width*75/100 + (width/5)*Math.random());
            pts.add(height*2/3);
        }
        if( fromdegrees <= 5 && todegrees >= 5 ) {
            pts.add(width*2/3);
            pts.add(height*75/100 + (height/5)*Math.random());
        }
        if( fromdegrees <= 6 && todegrees >= 6 ) {
            pts.add(width/2);
            pts.add(height*75/100 + (height/5)*Math.random());
        }
        if( fromdegrees <= 7 && todegrees >= 7 ) {
            pts.add(width/3);
            pts.add(height*75/100 + (height/5)*Math.random());
        }
        if( fromdegrees <= 8 && todegrees >= 8 ) {
            pts.add(width/20 + (width/5)*Math.random());
            pts.add(height*2/3);
        }
        if( fromdegrees <= 9 && todegrees >= 9) {
            pts.add(width/20 + (width/5)*Math.random());
            pts.add(height/2);
        }
        if( fromdegrees <= 10 && todegrees >= 10) {
            pts.add(width/20 + (width/5)*Math.random());
            pts.add(height/3);
        }
        if( fromdegrees <= 11 && todegrees >= 11) {
            pts.add(width/3);
            pts.add(height/20 +(height/5)*Math.random());
        }
        if( fromdegrees <= 12 && todegrees >= 12) {
            pts.add(width/2);
            pts.add(height/20 +(height/5)*Math.random());
        }
        if( fromdegrees <= 13 && todegrees >= 13) {
            pts.add(width*2/3);
            pts.add(height/20 + (height/5)*Math.random());
        }
        if( fromdegrees <= 14 && todegrees >= 14) {
            pts.add(width*75/100 + (width/5)*Math.random());
            pts.add(height/3);
        }
        if( fromdegrees <= 15 && todegrees >= 15) {
            pts.add(width*75/100 + (width/5)*Math.random());
            pts.add(height/2);
        }
        if( fromdegrees <= 16 && todegrees >= 16) {
            pts.add(width*75/100 + (width/5)*Math.random());
            pts.add(height*2/3);
        }
        if( fromdegrees <= 17 && todegrees >= 17) {
            pts.add(width*2/3);
            pts.add(height*75/100 + (height/5)*Math.random());
        }
        if( fromdegrees <= 18 && todegrees >= 18) {
            pts.add(width/2);
            pts.add(height*75/100 + (height/5)*Math.random());
        }
        if( fromdegrees <= 19 && todegrees >= 19) {
            pts.add(width/3);
            pts.add(height*75/100 + (height/5)*Math.random());
        }
        if( fromdegrees <= 20 && todegrees >= 20) {
            pts.add(width/20 + (width/5)*Math.random());
            pts.add(height*2/3);
        }
        if( fromdegrees <= 21 && todegrees >= 21) { 
            pts.add(width/20 + (width/5)*Math.random());
            pts.add(height/2);
        }
        if( fromdegrees <= 22 && todegrees >= 22) {
            pts.add(width/20 + (width/5)*Math.random());
            pts.add(height/3);
        }
        
        //Extra coastline for edges
        if( fromdegrees <= 23 && todegrees >= 24) { //if wrap all the way around
        	// A span reaching 24 gets one more shore point, at hour 23's spot on the top edge,
        	// before the return walk.
        	pts.add(width/3);
            pts.add(height/20 +(height/5)*Math.random());
        }
        // The return walk runs from hour 23 down to 0 with one point just outside the map per hour
        // (coordinate -1 or size + 1); a corner such as (-1, -1) is added only when the span
        // includes the hours on both sides of it, here 22 and 23.
        if( fromdegrees <= 23 && todegrees >= 23) {
            pts.add(width/3);
            pts.add(-1d);
        }
        if( fromdegrees <= 22 && todegrees >= 23) {
            pts.add(-1d);
            pts.add(-1d);
        }
        if( fromdegrees <= 22 && todegrees >= 22) {
            pts.add(-1d);
            pts.add(height/3);
        }
        if( fromdegrees <= 21 && todegrees >= 21) {
            pts.add(-1d);
            pts.add(height/2);
        }
        if( fromdegrees <= 20 && todegrees >= 20) {
            pts.add(-1d);
            pts.add(height*2/3);
        }
        if( fromdegrees <= 19 && todegrees >= 20) {
            pts.add(-1d);
            pts.add(height+1);
        }
        if( fromdegrees <= 19 && todegrees >= 19) {
            pts.add(width/3);
            pts.add(height+1);
        }
        if( fromdegrees <= 18 && todegrees >= 18) {
            pts.add(width/2);
            pts.add(height+1);
        }
        if( fromdegrees <= 17 && todegrees >= 17) {
            pts.add(width*2/3);
            pts.add(height+1);
        }
        if( fromdegrees <= 16 && todegrees >= 17) {
            pts.add(width+1);
            pts.add(height+1);
        }
        if( fromdegrees <= 16 && todegrees >= 16) {
            pts.add(width+1);
            pts.add(height*2/3);
        }
        if( fromdegrees <= 15 && todegrees >= 15) {
            pts.add(width+1);
            pts.add(height/2);
        }
        if( fromdegrees <= 14 && todegrees >= 14) {
            pts.add(width+1);
            pts.add(height/3);
        }
        if( fromdegrees <= 13 && todegrees >= 14) {
            pts.add(width+1);
            pts.add(-height/10);
        }
        if( fromdegrees <= 13 && todegrees >= 13) {
            pts.add(width*2/3);
            pts.add(-1d);
        }
        if( fromdegrees <= 12 && todegrees >= 12) {
            // For a 10000-wide map this top point becomes 5500 and the last one 4500, so the full
            // ring's two top-edge points do not coincide.
            if( fromdegrees == 0 && todegrees == 12 ) { //go a little further in if the whole way around 
            	pts.add(width*.55);
            } else {
            	pts.add(width/2);
            }
            pts.add(-1d);
        }
        if( fromdegrees <= 11 && todegrees >= 11) {
            pts.add(width/3);
            pts.add(-1d);
        }
        if( fromdegrees <= 10 && todegrees >= 11) {
            pts.add(-1d);
            pts.add(-1d);
        }
        if( fromdegrees <= 10 && todegrees >= 10) {
            pts.add(-1d);
            pts.add(height/3);
        }
        if( fromdegrees <= 9 && todegrees >= 9) {
            pts.add(-1d);
            pts.add(height/2);
        }
        if( fromdegrees <= 8 && todegrees >= 8) {
            pts.add(-1d);
            pts.add(height*2/3);
        }
        if( fromdegrees <= 7 && todegrees >= 8) {
            pts.add(-1d);
            pts.add(height+1);
        }
        if( fromdegrees <= 7 && todegrees >= 7) {
            pts.add(width/3);
            pts.add(height+1);
        }
        if( fromdegrees <= 6 && todegrees >= 6) {
            pts.add(width/2);
            pts.add(height+1);
        }
        if( fromdegrees <= 5 && todegrees >= 5) {
            pts.add(width*2/3);
            pts.add(height+1);
        }
        if( fromdegrees <= 4 && todegrees >= 5) {
            pts.add(width+1);
            pts.add(height+1);
        }
        if( fromdegrees <= 4 && todegrees >= 4) {
            pts.add(width+1);
            pts.add(height*2/3);
        }
        if( fromdegrees <= 3 && todegrees >= 3) {
            pts.add(width+1);
            pts.add(height/2);
        }
        if( fromdegrees <= 2 && todegrees >= 2) {
            pts.add(width+1);
            pts.add(height/3);
        }
        if( fromdegrees <= 1 && todegrees >= 2) {
            pts.add(width+1);
            pts.add(-1d);
        }
        if( fromdegrees <= 1 && todegrees >= 1) {
            pts.add(width*2/3);
            pts.add(-1d);
        }
        
        if( fromdegrees <= 0 && todegrees >= 0) {
        	if( fromdegrees == 0 && todegrees == 12 ) { //go a little further in if the whole way around 
            	pts.add(width*.45);
           
            } else {
        		pts.add(width/2);
        	}
        	pts.add(-1d);
        }

        List<Double> fractaledpts = new ArrayList<>();
        
        // Every edge including the closing one is fractalized, as for the river, with different
        // arguments.
        for( int i = 0; i < pts.size(); i+=2 ) {
            fractaledpts.addAll( MapLogic.fractalize(pts.get(i % pts.size()), pts.get((i+1) % pts.size()), pts.get((i+2) % pts.size()), pts.get((i+3) % pts.size()), 300, 2, width, height) );    			
		}
        pts = fractaledpts;

        final Polygon sea = new Polygon();
        sea.getPoints().addAll(pts);
        final MapShape ms = new MapShape(ViewLevel.SETTLEMENT, ViewLevel.SETTLEMENT, sea, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false,
				"coast", 0d, 0d, 0d, 0d, true, true, true, true, ml);

        ms.setFillTexture(TextureType.ALL_TEXTURES.get("Water"));

        final ImagePattern newtexture = new ImagePattern(TextureType.ALL_TEXTURES.get("Water").getIcon(), 0, 0, 50, 25, false);
        sea.setFill(newtexture);
        sea.setStrokeWidth(0); //the coastline handled below
        sea.setStroke(Color.PALEGOLDENROD);
        mapUI.getMapData().getShapes().add(ms);
        uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));	
        

        //coastline, as different stroke thing (can't have multiple strokes)
        final Path coastline = new Path();

        // The shoreline skips parts of the polygon that run outside the map: a point becomes a
        // MoveTo when it and both neighbours are off the map, otherwise a LineTo, so only edges
        // touching the visible area are stroked.
        for( int i = 0; i < pts.size(); i+=2 ) {        	
        	//determine if this point, the prior point and the next point are off the map
        	double x1 = pts.get(i), y1 = pts.get(i+1);
        	boolean pt1offmap = x1 < 0 || y1 < 0 || x1 > width || y1 > height;
        	
        	// Neighbour indices wrap with modulo, so the first point's prior is the last point.
        	double xprior = pts.get((i-2 + pts.size()) % pts.size()), yprior = pts.get((i-1+pts.size()) % pts.size());
            boolean priorptoffmap = xprior < 0 || yprior < 0 || xprior > width || yprior > height;
            
            double xnext = pts.get((i+2) % pts.size()), ynext = pts.get((i+3) % pts.size());
            boolean nextptoffmap = xnext < 0 || ynext < 0 || xnext > width || ynext > height;
            
            if( pt1offmap && priorptoffmap && nextptoffmap ) { //lines don't touch the map, so don't draw them
            	coastline.getElements().add(new MoveTo(pts.get(i), pts.get(i+1)));
            } else {
	            	coastline.getElements().add(new LineTo(pts.get(i), pts.get(i+1)));
            }
        	
        }

        // Pale yellow at 70% opacity.
        final Color c = Color.rgb(243, 235, 163,0.7);

        coastline.setStrokeWidth(0.1);            
        coastline.setStrokeLineJoin(StrokeLineJoin.ROUND);
        coastline.setStroke(c);

        // This second MapShape starts from the sea polygon and then takes the shoreline path as
        // its shape; it carries the coast tag too, so coast lookups see both, the polygon first.
        final MapShape ms2 = new MapShape(ViewLevel.SETTLEMENT, ViewLevel.SETTLEMENT, sea, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false,
                "coast", 0d, 0d, 0d, 0d, true, true, true, true, ml);
        ms2.setShape(coastline);
        mapUI.getMapData().getShapes().add(ms2);
        uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms2, null, null, null, null, null));	   
        
    }
    /**
     * Places buildings until populationTarget residents are counted, in three phases. First each
     * settlement building with a per-population rate gets a count and matching feature types, and
     * placeSpecificBuildings places those counts, smallest count first. In dense mode narrow
     * filler buildings then line the roads nearest the centre until a quarter of the target is
     * reached. Finally random filler buildings go on random roads until the target is met or 1000
     * tries add nobody; every phase returns early on cancellation.
     */
    public void placeBuildings(UndoActionGroup uag, final double width, final double height, int extraPushBack, 
    		List<Feature> features, final int populationTarget, Point2D cityCenter, boolean dense, 
            MapLayer ml, MapLayer labellayer, final Object selectedAreaPolygon, String labelOptions) {
    	
        // Per-cell counters for building codes, shared by every placement in this run.
        Map<String,Integer> buildingcodes = new HashMap<>();
    	int fails = 0;
    	// Buildings anchor to roads only, while collision tests use roads and walls together.
    	List<Line> roads = getRoadSegments(mapUI.getMapData(), false);
    	List<Line> roadsandwalls = getRoadSegments(mapUI.getMapData(), true);
    	List<Shape> buildingShapes = new ArrayList<>();
        
    	// Every feature already on the map, towers and gatehouses included, starts the footprint
    	// list, so new buildings avoid them.
    	for( Feature f : mapUI.getMapData().getFeatures() ) {
    		buildingShapes.add(calculateBuildingShape(f,10));
    	}
    	
		TreeMap<Double,FeatureType> numberordertofeaturetypemap = new TreeMap<>();
		// For each settlement building: its count plus a random fraction, and the feature types
		// whose name contains the building name.
		final Map<SettlementData.Building,Pair<Double,List<FeatureType>>> buildingtonumberordermap = new HashMap<>();
    	
    	//start with longest strings
    	//check for existence in feature types
    	final Map<FeatureType,Boolean> featureonroadmap = new HashMap<>();
    	
    	int maxlength = 0;
    	
        for( SettlementData.Building building : CityDataGenerator.settlementData.buildings.values() ) {
	   		maxlength = Math.max(maxlength, building.getName().length());
	   	}
    	
        int populationcount = 0;
    	for( int i = maxlength; i > 0; i-- ) {	 //start with longest length string (very specific constraints) -> generic constraints    		
    	   	
           
	    	for( SettlementData.Building building : CityDataGenerator.settlementData.buildings.values() ) {
	   			// Each pass handles only names of exactly length i, so every name is visited once,
	   			// longest first.
	   			if( building.getName().length() != i ) continue;
	   			
				for( FeatureType ft : Feature.featureTypes.values() ) {
				
					// A type qualifies when its lower-cased name contains "structure/" and the
					// lower-cased building name, and the building has a positive per-population
					// rate, which also keeps the division below away from zero.
					if(  ft.getType().toLowerCase().contains("structure/") 
							&& ft.getType().toLowerCase().contains(building.getName().toLowerCase())  && building.getPerPopulation() > 0 ) {
					   			
						// Integer count: a target of 1000 at one per 250 gives 4; a rate above the
						// target gives 0 and schedules nothing, though the onRoad flag is still
						// recorded.
						int numtoadd = populationTarget/building.getPerPopulation();
				   		if( numtoadd > 0 ) {
					   		// The random fraction keeps keys distinct and orders buildings with
					   		// equal counts at random; placeSpecificBuildings runs while its index
					   		// is below key - 1, so a key of 4.37 yields exactly 4 placements.
					   		Double num = numtoadd + Math.random();
					   				
					   		numberordertofeaturetypemap.put(num, ft);
					   		// A building's key comes from its first matching type; later matches
					   		// only join its type list.
					   		Pair<Double,List<FeatureType>> numberAndFeatures = buildingtonumberordermap.get(building);
					   		if( numberAndFeatures == null ) {
					   			List<FeatureType> featuresList = new ArrayList<>();
					   			featuresList.add(ft);
					   			buildingtonumberordermap.put(building, new Pair<>( num, featuresList ));
					   		} else {
					   			List<FeatureType> featuresList = numberAndFeatures.getValue();
					   			featuresList.add(ft);
					   			buildingtonumberordermap.put(building, new Pair<>( numberAndFeatures.getKey(), featuresList ));
					   		}
				   		}
					   		
					   	// Recorded per type; when a type matches several names, a later match from
					   	// a name no longer than the earlier one overwrites the flag.
					   	featureonroadmap.put(ft, building.onRoad);
				    }
				}
	    	}
    	}
    	//add number for each in buildingtypecount, sort low -> high, pack sorted order into list to work through
    	TreeMap<Double,List<FeatureType>> featuresByNumber = new TreeMap<>();
    	// Re-keyed by count so the loop below visits buildings from the smallest count to the
    	// largest.
    	for( Pair<Double,List<FeatureType>> entry : buildingtonumberordermap.values() ) {
    		featuresByNumber.put(entry.getKey(), entry.getValue());
    	}
	    
    	for( Map.Entry<Double, List<FeatureType>> entrylist : featuresByNumber.entrySet() ) {
		   	// Each call continues from the running population and returns the new total.
		   	populationcount = placeSpecificBuildings(uag, width, height, extraPushBack, features, cityCenter, dense,
		   			ml, labellayer, selectedAreaPolygon, buildingcodes, roads, roadsandwalls,
		   			buildingShapes, featureonroadmap, populationTarget, populationcount, entrylist, labelOptions);
    	}	   	
	   	
    	//sort the roads by distance from the city center
    	Map<Double,Line> distancesToRoads = new TreeMap<>();
    	// Roads are ranked by the mean distance of their two ends from the centre; equal distances
    	// get a random nudge so no road is lost from the TreeMap, and the reverse map lets the
    	// last phase compare two roads directly.
    	Map<Line,Double> roadsToDistances = new HashMap<>();
    	for( Line road : roads ) {
    		double d1 = cityCenter.distance(road.getStartX(), road.getStartY());
    		double d2 = cityCenter.distance(road.getEndX(), road.getEndY());
    		double distance = (d1+d2)/2.0;
    		while( distancesToRoads.containsKey( distance ) ) {
    			distance += Math.random();
    		}
    		distancesToRoads.put(distance, road);
    		roadsToDistances.put(road,distance);
    	}
    	
    	List<String> matchingremainingbuildings = new ArrayList<>(); 
    	// Filler names match a feature type key exactly after lower-casing, or otherwise every
    	// type key containing them. An empty entry, like cancellation, ends the whole method
    	// before any filler building is placed.
    	for( String b : CityDataGenerator.settlementData.remainingBuildings ) {
	   		if( isCancelled() ) {return;}                
			if( b.equals("") ) return;
			
			b = b.toLowerCase();
			if( Feature.featureTypes.containsKey(b)) {
				matchingremainingbuildings.add(b);
			} else {
				for( String f : Feature.featureTypes.keySet() ) {
					if( f.toLowerCase().contains(b) ) {
						matchingremainingbuildings.add(f);
					}
				}
			}
	   }
    	
    	// Dense mode prefers filler types whose key contains "Narrow" and falls back to all filler
    	// types when there are none.
    	if( dense ) {
    		List<String> tightremainingbuildings = new ArrayList<>();
    		for( String bn : matchingremainingbuildings ) {
    			if( bn.contains("Narrow")  ) {
    				tightremainingbuildings.add(bn);
    			}
    		}
    		if( tightremainingbuildings.size() == 0 ) {
    			tightremainingbuildings = matchingremainingbuildings; //just use them all
    		}
        	// Each pass walks roads from nearest to farthest, trying 50 positions along each,
        	// until a quarter of the target is reached, the list runs out, or more than 50 roads
        	// in that pass add nobody; while still short, the outer loop starts again from the
        	// nearest road.
        	for (int i = populationcount; i < populationTarget/4; i++) { 
        		if( isCancelled() ) {return;}
        		
            	Iterator<Line> roaditer = distancesToRoads.values().iterator();
            	Line road = roaditer.next();
            	fails = 0;
            	
            	while( i < populationTarget/4 && roaditer.hasNext() ) {
            		int priorpop = populationcount;
            		// The helper returns the new population, which also serves as this loop's
            		// index.
            		i = placeBuildingsHelper(uag, width, height, extraPushBack, features, roads, roadsandwalls, buildingShapes, populationTarget, populationcount, road, 50, tightremainingbuildings, cityCenter, ml, buildingcodes, labellayer, dense, selectedAreaPolygon, labelOptions);
            		road = roaditer.next();
            		populationcount = i;
            		if( priorpop == populationcount ) {
            			fails++;
            		}
            		if( fails > 50 ) {
            			break;
                	}
            	}
            	
        	}
    	}
    		
    	fails = 0;
       	for (int i = populationcount; i < populationTarget; i++) {
               
    		if( isCancelled() ) {return;}
    		
    		// Each try uses a random road; in dense mode the one nearest the centre of three
    		// random roads is kept, favouring the middle.
    		Line road = roads.get((int)(roads.size()*Math.random()));
    		if( dense ) {
	    		for( int k = 0; k < 2; k++ ) {    			//get a spot closer to the center
	    			Line road2 = roads.get((int)(roads.size()*Math.random()));
	    			if( roadsToDistances.get(road2) < roadsToDistances.get(road) ) {
	    				road = road2;
	    			}
	    		}
    		}
			int priorpop = populationcount;    			
    		// Five positions per road normally, a hundred in dense mode; dense is passed as false,
    		// so these fillers are tested with the padded footprint.
    		i = placeBuildingsHelper(uag, width, height, extraPushBack, features, roads, roadsandwalls, buildingShapes, populationTarget, populationcount, road, dense ? 100 : 5, matchingremainingbuildings, cityCenter, ml, buildingcodes, labellayer, false, selectedAreaPolygon, labelOptions);		       
    		populationcount = i;
    		if( priorpop == populationcount ) {
    			fails++;
    		}
    		// fails is not reset after a success, so this phase ends after 1000 unproductive tries
    		// in total.
    		if( fails > 1000 ) {
    			break;
        	}
        	
        }
        
    	updateMessage("Population " + populationcount + "/" + populationTarget + " residents placed.");
        
    }
    /**
     * Places the buildings for one count entry: the key's whole part gives how many, and the value
     * the feature types, one chosen at random per building. A rejected try repeats its slot
     * through i--, up to 1000 failures in total, while a slot whose road search misses the
     * selected area is given up. Returns the running population.
     */
    private int placeSpecificBuildings(UndoActionGroup uag, final double width, final double height, int extraPushBack,
    		List<Feature> features, Point2D cityCenter, boolean dense, MapLayer ml, MapLayer labellayer, final Object selectedAreaPolygon,
    		Map<String,Integer> buildingcodes, List<Line> roads, List<Line> roadsandwalls, List<Shape> buildingborderlines,
    		final Map<FeatureType,Boolean> featureonroadmap, final int populationTarget, int population, final Map.Entry<Double,List<FeatureType>> entrylist, String labelOptions) {
    	
    	int success = -1;
    	Line road;
    	boolean onroad;
       
        int fails = 0;
    	for( int i = 0; i < entrylist.getKey() - 1; i++  ) {   	//if number was 4.2 try 4x    		
    		if( isCancelled() ) {return population;}
    			double percent;
				List<FeatureType> entries = entrylist.getValue();
				FeatureType entry = entries.get((int)(Math.random()*entries.size()));
				
				road = roads.get((int)(roads.size()*Math.random()));
				onroad = featureonroadmap.get(entry);

				percent = 0;
				double dx = road.getEndX() - road.getStartX();
	            double dy = road.getEndY() - road.getStartY();
				
				// With a selected area, roads are redrawn until the road's end point lies inside
				// it; after 1000 misses the slot is skipped, and continue bypasses i--, so it
				// counts as done.
				if( selectedAreaPolygon != null ) {
					int tries2 = 0;
					while( tries2 < 1000 &&  //loop until in polygon bounds
							!((Shape)selectedAreaPolygon).contains(road.getStartX()+dx, road.getStartY()+dy) ) {
	    				tries2++;
	    				road = roads.get((int)(roads.size()*Math.random()));
	    				dx = road.getEndX() - road.getStartX();
			            dy = road.getEndY() - road.getStartY();
			            onroad = featureonroadmap.get(entry);
	    			} 
					
					if( tries2 >= 1000 ) { //forced to exit because had no chance of being in the area
						continue;
					}
				}
				
				// Buildings turn to the road's direction; atan keeps the angle between -90 and 90
				// degrees, and the side-of-road flip in placeSingleBuilding supplies the rest.
				double slope = (dy) / (dx);
				double rotation = Math.atan(slope);
				
				percent = Math.random();
				
				//dense use narrow buildings when close to center
				if( dense ) {
					// Within 3000 units of the centre at either road end, dense mode swaps in a
					// narrow variant: first the type name plus " Narrow", then the name with its
					// last word replaced by "Narrow"; if neither exists the original type stays.
					if( cityCenter.distance( road.getEndX(), road.getEndY() ) < 3000 ||
							cityCenter.distance( road.getStartX(), road.getStartY() ) < 3000 ) {
						
						String key = entry.getType() + " Narrow";
						FeatureType ft = Feature.featureTypes.get(key);
						if( ft != null ) {
							entry = ft;
						} else {
							key = entry.getType().substring(0, entry.getType().lastIndexOf(' ')) + " Narrow";
							ft = Feature.featureTypes.get(key);
							if( ft != null ) {
								entry = ft;
							} else {
								key = "fail:" + key;
							}
						}
					}
				}
				
				// A fresh feature each try, turned to the road.
				Feature f = new Feature(entry.getType(),true,false,false,false,null,Math.toDegrees(rotation),null,-1,-1,null,"house",true, true, true, true, ml);

				success = placeSingleBuilding(uag, mapUI, features, roadsandwalls, buildingborderlines,
						road, dx, dy, slope, rotation, extraPushBack, percent, f, width, height, onroad,
						cityCenter, buildingcodes, labellayer, dense, (Shape) selectedAreaPolygon, labelOptions);
				
				// A building with no counted residents still adds 1, so every success moves the
				// total and the loops can end.
				if( success >= 0 ) {
					if( success == 0 ) {
						success = 1;
					}
					population += success;
					updateMessage("Placing Buildings " + population + "/" + populationTarget + " residents: " + entry.getType());	
				} else {
					i--;
					fails++;
				}
            
            // fails rises by one at a time, so this test stops the loop at exactly 1000 failures.
            if( fails == 1000 ) {
            	return population;
            }
    	}
    	return population;
    }
    /**
     * Tries tries positions spaced evenly along one road at fractions k / tries: with 50 tries
     * they are 0, 0.02, ... 0.98. The same feature is retried until it fits, then a new random
     * filler type is drawn for the following positions. Returns the running population, early once
     * it exceeds the target; callers use it as their loop index.
     */
    private int placeBuildingsHelper(UndoActionGroup uag, final double width, final double height,
    		int extraPushBack, List<Feature> features,
    		List<Line> roads, List<Line> roadsandwalls, List<Shape> buildingborderlines,
    		final int populationTarget, int population, Line road, final double tries, final List<String> matchingremainingbuildings,
    		final Point2D cityCenter, MapLayer ml, Map<String,Integer> buildingcodes, MapLayer labellayer, boolean dense, final Object selectedAreaPolygon, String labelOptions) {
		
    	double dx = road.getEndX() - road.getStartX();
        double dy = road.getEndY() - road.getStartY();
			
		// The search for a road ending inside the selected area stops after 1000 tries without
		// skipping; placeSingleBuilding's own containment test then rejects spots outside it.
		if( selectedAreaPolygon != null ) {
			int tries2 = 0;
			while( tries2 < 1000 &&  //loop until in polygon bounds
					!((Shape)selectedAreaPolygon).contains(road.getStartX()+dx, road.getStartY()+dy) ) {

				tries2++;
				road = roads.get((int)(roads.size()*Math.random()));
				dx = road.getEndX() - road.getStartX();
			    dy = road.getEndY() - road.getStartY();
			} 
		}
		
		double slope = (dy) / (dx);
		double rotation = Math.atan(slope);
		double percent = 0;
		String buildingname = matchingremainingbuildings.get((int)(matchingremainingbuildings.size()*Math.random()));
		boolean onroad = true;
		// Filler names are feature type keys; onRoad defaults to true unless a settlement building
		// of the same name says otherwise.
		SettlementData.Building bdata = CityDataGenerator.settlementData.buildings.get(buildingname);
		if( bdata != null ) onroad = bdata.onRoad;
		Feature f = new Feature(buildingname,true,false,false,false,null,Math.toDegrees(rotation),null,-1,-1,null,"house",true, true, true, true, ml);
		
		//try to place the next "tries" buildings at this spot and location along the road
		for( int k = 0; k < tries; k++ ) {        		
        	if( isCancelled() ) {return population;}
			int success = placeSingleBuilding(uag, mapUI, features, roadsandwalls, buildingborderlines,
					road, dx, dy, slope, rotation, extraPushBack, percent+(k/tries), f, width, height, onroad,
					cityCenter, buildingcodes, labellayer, dense, (Shape) selectedAreaPolygon, labelOptions);
            if( success >= 0 ) {
            	population += success;
            	updateMessage("Placing Buildings " + population + "/" + populationTarget + " residents: " + buildingname);	
            	if( population > populationTarget ) {
            		return population;
            	}
				buildingname = matchingremainingbuildings.get((int)(matchingremainingbuildings.size()*Math.random()));
				onroad = true;
				bdata = CityDataGenerator.settlementData.buildings.get(buildingname);
				if( bdata != null ) onroad = bdata.onRoad;
				f = new Feature(buildingname,true,false,false,false,null,Math.toDegrees(rotation),null,-1,-1,null,"house",true, true, true, true, ml);
            }
		}        		
		return population;
	}
	/**
	 * Scatters trees over the map: the count scales with map area and the three percentages, each
	 * tree's kind is drawn by its share, and a tree is kept only if its footprint misses water,
	 * roads, walls and every feature present before this stage. Rejected points are retried until
	 * the count is reached.
	 */
	public void placeVegetation(UndoActionGroup uag, double width, double height, List<Feature> features, int deciduous, int evergreen, int tropical, Point2D intersectionPoint, MapLayer ml) {
    	
    	//don't allow trees to be placed on paths/rivers/buildings, trees should be closer to center
    	List<Line> roads = getRoadSegments(mapUI.getMapData(), true); //includewalls
    	// Footprints are taken once before planting, so trees placed in this call are not tested
    	// against one another.
    	List<Shape> buildingShapes = new ArrayList<>();
    	
    	for( Feature f : mapUI.getMapData().getFeatures() ) {
    		buildingShapes.add(calculateBuildingShape(f,10));
    	}
		
    	// One slot per five 300-unit squares: a 12000 × 9000 map gives 40 × 30 / 5 = 240, and
    	// percentages of 20, 10 and 0 then give 240 × 0.3 = 72 trees.
    	int totalpossibletoadd = (int) ((width/300)*(height/300)/5); //scales with size of map
    	int numbertoadd = (int) ( totalpossibletoadd * ((deciduous/100d) + (evergreen/100d) + (tropical/100d)) );
    	
    	// Shares of the total percentage: 20 and 10 give 0.667 deciduous and 0.333 evergreen.
    	double deciduouspercentofforest = deciduous*1.0/(tropical+deciduous+evergreen);
    	double evergreenpercentofforest = evergreen*1.0/(tropical+deciduous+evergreen);
    	double tropicalpercentofforest = tropical*1.0/(tropical+deciduous+evergreen);
    	
    	int count = 0;
    	for( int i = 0; i < numbertoadd; i++ ) {
    		updateMessage("Creating vegetation " + i +"/"+numbertoadd);
    		Point2D pt = new Point2D(width*Math.random(), height*Math.random());
    		
    		// A point is kept with probability distance / (2 × width): on a 12000-wide map a point
    		// 3000 from the centre survives one draw in eight. A rejected point decrements i, so
    		// the loop runs until numbertoadd trees are placed.
    		double distancefromintersection = pt.distance(intersectionPoint);
    		double percentfromintersection = distancefromintersection/width/2;
    		
    		if( Math.random() > percentfromintersection ) { i--; continue; }
    		
    		Feature f = null;
    		// ran1 picks the kind by cumulative share and ran the variant: a single tree below
    		// 0.55, then each of the three cluster variants at 0.15.
    		double ran1 = Math.random();
    		double ran = Math.random();
    		if( ran1 < deciduouspercentofforest ) {
    			if( ran < .55 ) {
    				f = new Feature("Battlemat/Semi-Real Tree",true,false,false,false,null,
    						Math.random()*360,null,-1,-1,null,"vegetation", true, true, true, true, ml);
    			} else if( ran < .7 ) {
    				f = new Feature("Battlemat/Semi-Real Tree Cluster",true,false,false,false,null,
    						Math.random()*360,null,-1,-1,null,"vegetation", true, true, true, true, ml);
    			} else if( ran < .85 ) {
    				f = new Feature("Battlemat/Semi-Real Tree Cluster 2",true,false,false,false,null,
    						Math.random()*360,null,-1,-1,null,"vegetation", true, true, true, true, ml);
    			} else {
    				f = new Feature("Battlemat/Semi-Real Tree Cluster 3",true,false,false,false,null,
    						Math.random()*360,null,-1,-1,null,"vegetation", true, true, true, true, ml);
    			}
    		} else if( ran1 < deciduouspercentofforest+evergreenpercentofforest ) {
    			if( ran < .55 ) {
    				f = new Feature("Battlemat/Semi-Real Evergreen",true,false,false,false,null,
    						Math.random()*360,null,-1,-1,null,"vegetation", true, true, true, true, ml);
    			} else if( ran < .7 ) {
    				f = new Feature("Battlemat/Semi-Real Evergreen Cluster",true,false,false,false,null,
    						Math.random()*360,null,-1,-1,null,"vegetation", true, true, true, true, ml);
    			} else if( ran < .85 ) {
    				f = new Feature("Battlemat/Semi-Real Evergreen Cluster 2",true,false,false,false,null,
    						Math.random()*360,null,-1,-1,null,"vegetation", true, true, true, true, ml);
    			} else {
    				f = new Feature("Battlemat/Semi-Real Evergreen Cluster 3",true,false,false,false,null,
    						Math.random()*360,null,-1,-1,null,"vegetation", true, true, true, true, ml);
    			}
    		} else if( ran1 < deciduouspercentofforest+evergreenpercentofforest+tropicalpercentofforest ) {
    			if( ran < .55 ) {
    				f = new Feature("Battlemat/Semi-Real Tropical",true,false,false,false,null,
    						Math.random()*360,null,-1,-1,null,"vegetation", true, true, true, true, ml);
    			} else if( ran < .7 ) {
    				f = new Feature("Battlemat/Semi-Real Tropical Cluster",true,false,false,false,null,
    						Math.random()*360,null,-1,-1,null,"vegetation", true, true, true, true, ml);
    			} else if( ran < .85 ) {
    				f = new Feature("Battlemat/Semi-Real Tropical Cluster 2",true,false,false,false,null,
    						Math.random()*360,null,-1,-1,null,"vegetation", true, true, true, true, ml);
    			} else {
    				f = new Feature("Battlemat/Semi-Real Tropical Cluster 3",true,false,false,false,null,
    						Math.random()*360,null,-1,-1,null,"vegetation", true, true, true, true, ml);
    			}
    		}
    			
    		// If ran1 falls beyond the summed shares no feature is made, and the slot is skipped
    		// without a retry.
    		if( f == null ) continue; 
    		
    		f.setLocation(ViewLevel.SETTLEMENT, pt);
    		
    		// Trees use the same 10-unit padded rectangle as buildings, sized from their icon.
    		Shape vegborder = calculateBuildingShape(f,10);
    		
    		 boolean intersect = false;
             
             List<MapShape> shapes = mapUI.getMapData().getShapes();
     		
             //add handling for being too close to coast or river
             for( MapShape ms : shapes ) {
     			if( ms.getTags().contains("coast") || ms.getTags().contains("river") ) {
     				Shape s = ms.getShape();
     				Shape inter = Shape.intersect(s, vegborder);
                                        if( inter instanceof Path && ((Path)inter).getElements().size() != 0) {
     					intersect = true;
     					break;
     				}
     			}
     		}    		
    		 if( intersect ) {
    			 i--;
    			 continue;
    		 } 
    		 
    		 // Roads and walls are tested with this same 10-unit footprint, not the 30-unit one
    		 // buildings use.
    		 for( Line r : roads ) {
    			 Shape inter = Shape.intersect(r, vegborder);
                 if( inter instanceof Path && ((Path)inter).getElements().size() != 0) {
    				 intersect = true;
    				 break;
    			 } 
    		 }
    		 for( Shape existingbuildingline : buildingShapes ) {
    			 Shape inter = Shape.intersect(existingbuildingline, vegborder);
                 if( inter instanceof Path && ((Path)inter).getElements().size() != 0) {
    				 intersect = true;    				 
    				 break;
    			 } 
    		 }
    		 
    		 if( intersect ) {
    			 i--;
    			 continue;
    		 } 
    		 
    		 features.add(f);
    		 count++;
    		 uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.FEATURE, f, null, null, null, null, null));
    	}        	
    	updateMessage("Vegetation " +count + "/" + numbertoadd + " placed.\n" + 
    			"Note: Not all streets/buildings/vegetation is placed.\n(After several collisions with other buildings or\nroads, the system moves on to the next.)");        		
        
    }
    /**
     * Rings the crossing with numtowers points and joins them in order, last back to first, with
     * straight segments. Walls (isRoads false) place a tower feature at each kept point and
     * gatehouses where a segment crosses a road; road rings add only segments and skip any
     * crossing the given wallSegments. With a coast polygon, an edge running from land into sea
     * gets an extra point at the shoreline and edges touching sea are left out. No crossing, or
     * any point off the map, leaves the ring unplaced.
     */
    public void generateStraightRoadOrWall(UndoActionGroup uag, double wd, double ht, int numtowers, 
    		double distancefromintersection, Point2D intersectPoint, MapUI mapUI, MapLayer ml,
    		double degreeStartRatio, Object texture, boolean isRoads,
    		MapShape coast, List<Line> wallSegments) {
    	
    	List<Line> roadSegments = getRoadSegments(mapUI.getMapData(),false);
		// These first picks need at least two road segments; the search below replaces them.
		Line l1 = roadSegments.get(0),  l2 = roadSegments.get(1);
		
		// Without a given crossing, the first pair of road segments that intersect supplies it.
		if( intersectPoint == null ) {
			for( int i = 0; i < roadSegments.size(); i++ ) {
				l1 = roadSegments.get(i);					
				for( int j = 0; j < roadSegments.size(); j++ ) {
					if( i == j ) continue; //same series		
					l2 = roadSegments.get(j);
					intersectPoint = MapLogic.intersection(l1.getStartX(), l1.getStartY(), l1.getEndX(), l1.getEndY(),								
						l2.getStartX(), l2.getStartY(), l2.getEndX(), l2.getEndY());
					if( intersectPoint != null ) {
						break;
					}	
				}
				if( intersectPoint != null ) 
					break;
			}
		}
		
		if( intersectPoint == null ) {
			if( !isRoads ) updateMessage("Wall not placed--no road intersection found.");
			return;
		}
		
		//evenly spaced towers in a loop around the intersection
		double degreesdiff = 360.0/numtowers;
		// Towers are spaced 360/numtowers degrees apart starting at degreeStartRatio of one step:
		// 6 towers and ratio 0.5 put the first at 30 degrees, then 90, 150 and so on.
		double currentdegrees = degreeStartRatio*degreesdiff;
		Feature f = null, previous = null, first = null;
		ArrayList<Feature> towers = new ArrayList<>();

		
		for( int i = 0; i < numtowers; i++ ) {
			// Each tower is turned to its own angle around the ring.
			f = new Feature("Structure/Medieval Walltower",true,false,false,false,null,currentdegrees,null,-1,-1,null,"building tower", true, true, true, true, ml);
			double x = intersectPoint.getX() + distancefromintersection*Math.cos(Math.toRadians(currentdegrees));
			// The vertical radius is scaled by tile width over tile height; with square tiles the
			// ring is a circle, and 300 × 200 tiles make it 1.5 times taller than wide.
			double y = intersectPoint.getY() + distancefromintersection*(mapUI.getMapData().getTileWidth()/mapUI.getMapData().getTileHeight()) * Math.sin(Math.toRadians(currentdegrees));
			
			f.setLocation(ViewLevel.SETTLEMENT, new Point2D(x,y));
			
			// This runs before anything is added, so one point off the map abandons the whole ring
			// with nothing placed.
			if( x < 0 || y < 0 || x > wd || y > ht ) { //no wall off map
				if( !isRoads ) updateMessage("Wall not placed--it would extend beyond map.");
				
				
				return;
			}
			
			
			
			towers.add(f);
			
			currentdegrees += degreesdiff;
		}
		
		// First coast pass: for an edge with exactly one end inside the coast polygon, the first
		// crossing with the coast's point chain gets a cloned tower inserted after the edge's
		// start; j++ steps over the new tower, so its outgoing edge is not examined.
		Set<Feature> newTowers = new HashSet<>();
		for( int j = 0; j < towers.size(); j++ ) {
			f = towers.get(j);
			Feature fNext = towers.get( (j+1) % towers.size() );
			
			if( coast != null && (coast.getShape().contains( f.getLocation(ViewLevel.SETTLEMENT) ) || coast.getShape().contains( fNext.getLocation(ViewLevel.SETTLEMENT) ))
					&&
					!(coast.getShape().contains( f.getLocation(ViewLevel.SETTLEMENT) ) && coast.getShape().contains( fNext.getLocation(ViewLevel.SETTLEMENT) ))) {
				
				// Only consecutive coast points are paired, not the last with the first.
				List<Point2D> coastPts = coast.getShapePoints();
				Point2D coastIntersect = null;
				
				for( int i = 1; i < coastPts.size(); i++ ) {
					coastIntersect = MapLogic.intersection(
						coastPts.get(i-1).getX(), coastPts.get(i-1).getY(), coastPts.get(i).getX(), coastPts.get(i).getY(),
						f.getLocation(ViewLevel.SETTLEMENT).getX(), f.getLocation(ViewLevel.SETTLEMENT).getY(),
						fNext.getLocation(ViewLevel.SETTLEMENT).getX(), fNext.getLocation(ViewLevel.SETTLEMENT).getY() );
					
					if( coastIntersect != null ) {
						break;
					}
				}
				
				if( coastIntersect != null ) {
					Feature newF = f.clone();
					newF.setLocation(ViewLevel.SETTLEMENT, coastIntersect);
					newTowers.add(newF);
					towers.add(j+1,newF);
					j++;
				}
			}
		}
		
		
		// Second pass: each edge, including last to first, is drawn only if both ends are on land
		// or are shoreline towers, so a ring meeting the coast is cut where it enters the sea.
		for( int j = 0; j < towers.size(); j++ ) {
			f = towers.get(j);
			Feature fNext = towers.get( (j+1) % towers.size() );
			
			if( coast != null && coast.getShape() != null ) { //don't allow a wall to overlap the coast
				if( newTowers.contains(f) || !coast.getShape().contains( f.getLocation(ViewLevel.SETTLEMENT) )) {
					if( newTowers.contains(fNext) || !coast.getShape().contains( fNext.getLocation(ViewLevel.SETTLEMENT) )) {
						
		    			// wallSegments is null when placing walls and holds the existing walls for
		    			// road rings, keeping rings from cutting through a wall.
		    			if( wallSegments == null || !crossesAnyWall(wallSegments, f, fNext) ) {
		    				addStraightRoadOrWallBetweenTowers(uag, mapUI, f, fNext, ml, texture, isRoads);
		    			}
					}
				}
			} else if( wallSegments == null || !crossesAnyWall(wallSegments, f, fNext) ) {
				addStraightRoadOrWallBetweenTowers(uag, mapUI, f, fNext, ml, texture, isRoads);
			}
			
			
			// Towers go onto the map only for walls, and only where they stand on land or at the
			// shoreline, after their edge has been handled.
			if( !isRoads ) {
				if( newTowers.contains(f) || coast == null || !coast.getShape().contains( f.getLocation(ViewLevel.SETTLEMENT) )) {
					mapUI.getMapData().getFeatures().add(f);
					uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.FEATURE, f, null, null, null, null, null));
				}
			}
		}       	        	
    	updateMessage("Creating " + (isRoads ? "road loop" : "wall") + " done.\n");
    }
    /**
     * Returns the first crossing between segments of two different "main road" shapes, testing
     * consecutive points of each; each pair is tried in both orders, and null comes back when no
     * two cross.
     */
    private Point2D getMainRoadsIntersectionPoint() {
    	List<MapShape> mapshapes = new ArrayList<>();
    	for( MapShape ms : mapUI.getMapData().getShapes() ) {
    		if( ms.getTags().contains("main road") ) {
    			mapshapes.add(ms);
    		}
    	}
    	
    	for( int i = 0; i < mapshapes.size(); i++ ) {
    		MapShape a = mapshapes.get(i);
    		List<Point2D> apts = a.getShapePoints();
    		for( int j = 0; j < mapshapes.size(); j++ ) {
    			if( i == j ) continue;
    			
    			MapShape b = mapshapes.get(j);
    			List<Point2D> bpts = b.getShapePoints();
    			
    			for( int m = 0; m < apts.size()-1; m++ ) {
    				for( int n = 0; n < bpts.size()-1; n++ ) {
    					Point2D pt = MapLogic.intersection(apts.get(m).getX(), apts.get(m).getY(), apts.get(m+1).getX(), apts.get(m+1).getY(), 
    							bpts.get(n).getX(), bpts.get(n).getY(), bpts.get(n+1).getX(), bpts.get(n+1).getY());
    					if( pt != null ) {
    						return pt;
    					}
    				}
    			}
    		}
    	}
    	
    	return null;
	}
	/**
	 * Resolves Random or null to a concrete layout by the weights below, then dispatches to the
	 * builder for it.
	 */
	public void generateStreets(UndoActionGroup uag, SetupCityScreen.LAYOUTS choice, StreetGenConfig sgc, Point2D intersectionPoint, double streetWidth, MapUI mapUI, List<Shape> mainroads, List<Shape> water, Object texturetypeorcolor, MapLayer ml, double width, double height, TextureType roadTexture, MapShape coast) {
		// The weights for a random layout are 25% Branching, 25% Haphazard, 10% Ordered, 5%
		// Very_Ordered, 5% each for Square through Nonagon, and the remaining 5% Decagon.
		if( SetupCityScreen.LAYOUTS.Random == choice || choice == null ) {
			double rnd = Math.random();
			if( rnd < 0.25 ) {
				choice = SetupCityScreen.LAYOUTS.Branching;
			} else if( rnd < 0.5 ) {
				choice = SetupCityScreen.LAYOUTS.Haphazard;
			} else if( rnd < 0.6 ) {
				choice = SetupCityScreen.LAYOUTS.Ordered;
			} else if( rnd < 0.65 ) {
				choice = SetupCityScreen.LAYOUTS.Very_Ordered;
			}  else if (rnd < 0.7) {
				choice = SetupCityScreen.LAYOUTS.Square;
			} else if (rnd < 0.75) {
				choice = SetupCityScreen.LAYOUTS.Pentagon;
			} else if (rnd < 0.8) {
				choice = SetupCityScreen.LAYOUTS.Hexagon;
			} else if (rnd < 0.85) {
				choice = SetupCityScreen.LAYOUTS.Heptagon;
			} else if (rnd < 0.9) {
				choice = SetupCityScreen.LAYOUTS.Octagon;
			} else if (rnd < 0.95) {
				choice = SetupCityScreen.LAYOUTS.Nonagon;
			} else {
				choice = SetupCityScreen.LAYOUTS.Decagon;
			}
			
		}
		// Branching and Haphazard both use branchingCrossStreets and differ only in
		// minimizereconnections; Very_Ordered builds a grid from both main roads, Ordered reaches
		// the default branch and builds it from the first road and its perpendicular, and the
		// polygon layouts build rings with that many corners.
		switch(choice) {
			case Branching:            			
				branchingCrossStreets(uag, sgc, intersectionPoint, streetWidth, mapUI.getMapData(), water, true, texturetypeorcolor);			
				break;
			case Haphazard: 			
				branchingCrossStreets(uag, sgc, intersectionPoint, streetWidth, mapUI.getMapData(), water, false, texturetypeorcolor);				
				break;
			case Very_Ordered:
				buildOutRoadsVeryOrdered(uag, mapUI.getMapData(), sgc, intersectionPoint, mainroads, water, true, texturetypeorcolor, ml);
				break;
            case Square:
            	generateEvenlyShapedStreets(uag, intersectionPoint, mapUI, width, height, roadTexture, coast, 4);
				break;
            case Pentagon:
            	generateEvenlyShapedStreets(uag, intersectionPoint, mapUI, width, height, roadTexture, coast, 5);
				break;
            case Hexagon:
            	generateEvenlyShapedStreets(uag, intersectionPoint, mapUI, width, height, roadTexture, coast, 6);
				break;
            case Heptagon:
            	generateEvenlyShapedStreets(uag, intersectionPoint, mapUI, width, height, roadTexture, coast, 7);
				break;
            case Octagon:
            	generateEvenlyShapedStreets(uag, intersectionPoint, mapUI, width, height, roadTexture, coast, 8);
				break;
            case Nonagon:
            	generateEvenlyShapedStreets(uag, intersectionPoint, mapUI, width, height, roadTexture, coast, 9);
				break;
            case Decagon:
            	generateEvenlyShapedStreets(uag, intersectionPoint, mapUI, width, height, roadTexture, coast, 10);
				break;
			default:
				buildOutRoadsVeryOrdered(uag, mapUI.getMapData(), sgc, intersectionPoint, mainroads, water, false, texturetypeorcolor, ml);
		}
	}
    /**
     * Builds concentric polygon rings of streets around the crossing, one ring per walltowers
     * streets: numStreets 20 with 5 corners gives 4 rings at 1, 2, 3 and 4 times streetDistance ×
     * 300 units. A ring is kept when a draw from 0 to 100 exceeds skipChance, so 25 keeps about
     * three in four. All rings share one starting angle, so their corners line up along the same
     * rays.
     */
    private void generateEvenlyShapedStreets(UndoActionGroup uag, Point2D intersectionPoint, MapUI mapUI, 
    		double width, double height, TextureType roadTexture, MapShape coast, int walltowers) {
    	
    	if( walltowers > 0 ) {
    		int rings = setup.city.numStreets/walltowers;
    	
	    	double degreeStartRatio = Math.random();
	    	double distanceFromIntersection = setup.city.streetDistance;
	    	// Walls are collected once; the rings are roads, so they never join this list.
	    	List<Line> wallSegments = getWallSegments(mapUI.getMapData());
	    	for( int i = 0; i < rings; i++ ) {
	    		double skip = Math.random()*100;
		    	if( skip > setup.city.skipChance ) {
		    		// Rings take the texture name when a road texture is set, otherwise the colour
		    		// from setup, the two forms addStraightRoadOrWallBetweenTowers accepts.
		    		generateStraightRoadOrWall(uag, width, height, walltowers, distanceFromIntersection*300, intersectionPoint, mapUI, mapUI.getMapData().getMapLayer("Features"), degreeStartRatio, roadTexture != null ? roadTexture.type : setup.city.roadcolor, true, coast, wallSegments);
		    	}
		    	distanceFromIntersection += setup.city.streetDistance;
	    	}
    	}
    }
	/**
	 * Grows branch streets in two rounds, longer then shorter; each round retries failed attempts
	 * through i-- until it has its successes or 10000 failures come in a row.
	 */
	private void branchingCrossStreets(UndoActionGroup uag, StreetGenConfig sgc, Point2D intersectionPoint, double streetWidth, MapData data, 
			List<Shape> water, boolean minimizereconnections, Object texturetypeorcolor) {
		MapLayer ml = data.getMapLayer("Above Terrain");
		// Counts consecutive failures; each success resets it.
		int bailcount = 0;
    	List<Line> roadsegments = getRoadSegments(data, false);
    	List<Line> wallsegments = getWallSegments(data);
    	
		int streetsplaced = 0;
		int streetcount = sgc.numLongerStreets + sgc.numShorterStreets;
    	
        for( int i = 0; i <= sgc.numLongerStreets; i++ ) {
        	// Longer streets use randomsize 5 and the full width; shorter ones use randomsize 3
        	// and 90% of the width, so with segmentLength 5 their random extra length tops out at
        	// 4500 instead of 7500.
        	int success = makeBranchingStreet(uag, sgc, intersectionPoint, 5, 5, 3, streetWidth, data, roadsegments, wallsegments, water, minimizereconnections, texturetypeorcolor, ml);
        	if( success == -2 ) {
        		return;
        	} else if ( success == -1 ) {
        		i--;
        		if( ++bailcount == 10000 ) { //give up after too many failures in a row
        			break;
        		}
        	} else {
        		bailcount = 0;
        		streetsplaced++;
        	}                                
            updateMessage("Placing Streets " + streetsplaced + "/" + streetcount);
        }
        bailcount = 0;
        for( int i = 0; i < sgc.numShorterStreets; i++ ) {
        	int success = makeBranchingStreet(uag, sgc, intersectionPoint, 10, 3, 2, streetWidth*.9, data, roadsegments, wallsegments, water, minimizereconnections, texturetypeorcolor, ml);
        	if( success == -2 ) {
        		return;
        	} else if ( success == -1 ) {
        		i--;
        		if( ++bailcount == 10000 ) {
        			break;
        		}
        	} else {
        		bailcount = 0;
        		streetsplaced++;
        	}                
            updateMessage("Placing Streets " + streetsplaced + "/" + streetcount);
        }            	        
        updateMessage("Streets " + streetsplaced + "/" + streetcount + " placed.\n");	
    }
    /**
     * Asks MapLogic.generateMainRoadsHelper for the main roads between the setup's clock
     * positions, passing the coast shapes and the windiness and perpendicular options, and adds
     * each result as a "main road" shape at world level with the given width and texture or
     * colour. Returns false, adding nothing, when fewer than two shapes come back.
     */
    public boolean generateMainRoads(UndoActionGroup uag,
    		final MapData mapData,
    		final MapDataSetup setup,
    		final double highwayWidth,
    		Point2D intersectionPoint,
    		final double width,
    		final double height,
                final TextureType roadTexture,
                final Color roadColor,
    		final double windiness,
    		final boolean tangent,
                final MapLayer ml) {

        List<MapShape> coasts = new ArrayList<>();
        
        for( MapShape ms : mapData.getShapes() ) {

                if( ms.getTags().contains("coast") ) {
                        coasts.add(ms);
                }
        }

        List<Shape> mainroads = MapLogic.generateMainRoadsHelper((int) width, (int) height, setup.city.mainRoad1Start,
                setup.city.mainRoad1End, setup.city.mainRoad2Start, setup.city.mainRoad2End, 1200, windiness, intersectionPoint, coasts, tangent);

        if( mainroads == null || mainroads.size() < 2 ) {
                return false;
        } else {
                for( Shape l : mainroads ) {
                    final MapShape ms = new MapShape(ViewLevel.WORLD, ViewLevel.WORLD, l, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false,
                            "main road", 0d, 0d, 0d, 0d, true, true, true, true, ml);

                    l.setStrokeWidth(highwayWidth);
                    
                    if( roadTexture != null ) {
                    	ms.setStrokeTexture(roadTexture);
                    	final ImagePattern newtexture = new ImagePattern(roadTexture.getIcon(), 0, 0, 50, 25, false);
                    	l.setStroke(newtexture);
                    } else {
                    	l.setStroke(roadColor);
                    }

                    mapData.getShapes().add(ms);
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));	

                }
        }

        return true;
    }
    /**
     * Builds a grid of cross streets out from the main roads' intersection.
     *
     * @param sgc street generator config
     */

    private void buildOutRoadsVeryOrdered(UndoActionGroup uag, final MapData data, final StreetGenConfig sgc, final Point2D intersectPoint, List<Shape> mainroads, 
    		List<Shape> water, boolean usebothroads, Object texturetypeorcolor, MapLayer ml) {

        // Builds a straight grid of short cross-street segments around the crossing, gathers them
        // in a length-keyed map, then adds each as its own two-point road shape. With usebothroads
        // the grid follows both main roads' overall directions; otherwise it follows the first
        // road and its perpendicular. mainroads must hold at least two Path shapes, since both are
        // read either way.
        final TreeMap<Double,Line> segments = new TreeMap<>();

                // A road's overall direction runs from its last MoveTo to its last LineTo; for a
                // path with one MoveTo that is its first point to its last, ignoring bends.
                double road1startx = 0, road1starty = 0, road1endx = 0, road1endy = 0;
                for( PathElement pe : ((Path) mainroads.get(0)).getElements() ) {
                    if( pe instanceof MoveTo ) {
                        road1startx = ((MoveTo) pe).getX();
                        road1starty = ((MoveTo) pe).getY();
                    } else if( pe instanceof LineTo ) {
                        road1endx = ((LineTo) pe).getX();
                        road1endy = ((LineTo) pe).getY();
                    }
                }
                updateMessage("Got first main road..." + mainroads.size());
                double road2startx = 0, road2starty = 0, road2endx = 0, road2endy = 0;
                for( PathElement pe : ((Path) mainroads.get(1)).getElements() ) {
                    if( pe instanceof MoveTo ) {
                        road2startx = ((MoveTo) pe).getX();
                        road2starty = ((MoveTo) pe).getY();
                    } else if( pe instanceof LineTo ) {
                        road2endx = ((LineTo) pe).getX();
                        road2endy = ((LineTo) pe).getY();
                    }
                }
                updateMessage("Got second main road...");
		List<Line> wallsegments = getWallSegments(data);
                // dx, dy and d are the first road's chord and its length; dividing by d later
                // gives unit steps.
                double dx = road1endx - road1startx, dy = road1endy-road1starty;
                double d = Math.sqrt(dx*dx + dy*dy);
                // One grid step in units: segmentLength 5 gives 1500.
                double segmentlength = sgc.segmentLength*300;

                // Each axis is walked both ways from the crossing: along road 1 the cross streets
                // follow road 2's direction, and along road 2 they follow road 1's.
                if( usebothroads ) {	            	
                    double dx2 = road2endx - road2startx, dy2 = road2endy-road2starty;
                    double d2 = Math.sqrt(dx2*dx2 + dy2*dy2);

                    updateMessage("About to build cross streets...");
                    buildVeryOrderedCrossStreets(sgc, segments, intersectPoint, dx, dy, d, segmentlength, 1, wallsegments, water, dx2, dy2);		            

                    updateMessage("Cross streets section 1 done.");
                    buildVeryOrderedCrossStreets(sgc, segments, intersectPoint, dx, dy, d, segmentlength, -1, wallsegments, water, dx2, dy2);		            

                    updateMessage("Cross streets section 2 done.");
                    buildVeryOrderedCrossStreets(sgc, segments, intersectPoint, dx2, dy2, d2, segmentlength, 1, wallsegments, water, dx, dy);	

                    updateMessage("Cross streets section 3 done.");
                    buildVeryOrderedCrossStreets(sgc, segments, intersectPoint, dx2, dy2, d2, segmentlength, -1, wallsegments, water, dx, dy);

                    updateMessage("Cross streets section 4 done.");
                } else {
                    updateMessage("Building cross streets (one road)...");
                    // One-road grid: cross streets perpendicular to road 1 on both sides of the
                    // crossing; the next two calls use (-dy, dx), so their cross streets run
                    // parallel to road 1.
                    buildVeryOrderedCrossStreets(sgc, segments, intersectPoint, dx, dy, d, segmentlength, 1, wallsegments, water);

                    updateMessage("Cross streets section 1 complete.");
                    buildVeryOrderedCrossStreets(sgc, segments, intersectPoint, dx, dy, d, segmentlength, -1, wallsegments, water);

                    updateMessage("Cross streets section 2 complete.");
                    //the same on the perpendicular axis
                    buildVeryOrderedCrossStreets(sgc, segments, intersectPoint, -dy, dx, d, segmentlength, 1, wallsegments, water);

                    updateMessage("Cross streets section 3 complete.");
                    buildVeryOrderedCrossStreets(sgc, segments, intersectPoint, -dy, dx, d, segmentlength, -1, wallsegments, water);	  

                    updateMessage("Cross streets section 4 complete.");
                }

                // Segments are drawn shortest first, with cancellation checked between them.
                for( Line l : segments.values() ) {
                    if( isCancelled() ) {return;}
                    final Path p = new Path();
                    p.getElements().add(new MoveTo(l.getStartX(), l.getStartY()));
                    p.getElements().add(new LineTo(l.getEndX(), l.getEndY()));
                    final MapShape ms = new MapShape(ViewLevel.SETTLEMENT, ViewLevel.SETTLEMENT, p, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false,
      					"road", 0d, 0d, 0d, 0d, true, true, true, true, ml);
                    
                    // Fixed width 0.25; texture or colour handled as for the other street types.
                    p.setStrokeWidth(.25);
                    if( texturetypeorcolor instanceof TextureType ) {
                    	ms.setStrokeTexture((TextureType) texturetypeorcolor);

                    	final ImagePattern newtexture = new ImagePattern(((TextureType)texturetypeorcolor).getIcon(), 0, 0, 50, 25, false);
                    	p.setStroke(newtexture);
                    } else {
                    	p.setStroke((Color) texturetypeorcolor);
                    }

                    data.getShapes().add(ms);
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));		            		               
                }
    }
    /**
     * Lays cross streets along one axis: starting one step from the crossing in direction, it
     * takes numStreets/4 steps along (dx, dy) and at each lays numStreets/4 pieces in the other
     * road's direction on each side. Pieces near an edge, across a wall or with an end in a water
     * polygon are dropped; the rest go into segments.
     */
    private void buildVeryOrderedCrossStreets(StreetGenConfig sgc, TreeMap<Double,Line> segments, final Point2D intersectPoint, 
    		double dx, double dy, double d, double segmentlength, int direction, List<Line> wallsegments, List<Shape> water, double otherdx, double otherdy) {
        double intersectx = intersectPoint.getX() + (dx/d)*segmentlength*direction;
        double intersecty = intersectPoint.getY() + (dy/d)*segmentlength*direction;
        // numStreets 20 gives 5 stations with up to 5 pieces on each side, 50 per call.
        for( int i = 0; i < sgc.numStreets/4; i++ ) {
            for( int j = 0; j < sgc.numStreets/4; j++ ) {	            	       
                if( isCancelled() ) {return;}

                double intersecttype = Math.random();
                Line lnew = null, lnew2 = null;

                // The other road's slope gives the unit step (1, slope)/r with r = sqrt(1 +
                // slope²): for slope 1, each piece advances segmentlength/1.414 in both x and y.
                double slope = otherdy/otherdx;
                double r = Math.sqrt( 1+Math.pow(slope, 2) );
                // One draw per piece position decides the sides: below skipChance only the plus
                // side is laid, below twice skipChance only the minus side, otherwise both;
                // skipChance 10 gives 10%, 10% and 80%.
                if( intersecttype < sgc.skipChance/100d ) {
                    lnew = new Line(
                            intersectx + (j*segmentlength/r), intersecty + (j*segmentlength*slope/r),
                            intersectx + ((j+1)*segmentlength/r), intersecty + ((j+1)*segmentlength*slope/r)
                    );
                } else if( intersecttype < (sgc.skipChance/100d*2) ) {
                    lnew = new Line(
                            intersectx - (j*segmentlength/r), intersecty - (j*segmentlength*slope/r),
                            intersectx - ((j+1)*segmentlength/r), intersecty - ((j+1)*segmentlength*slope/r)
                    );
                } else {                	
                    lnew = new Line(
                            intersectx + (j*segmentlength/r), intersecty + (j*segmentlength*slope/r),
                            intersectx + ((j+1)*segmentlength/r), intersecty + ((j+1)*segmentlength*slope/r)
                    );
                    lnew2 = new Line(
                            intersectx - (j*segmentlength/r), intersecty - (j*segmentlength*slope/r),
                            intersectx - ((j+1)*segmentlength/r), intersecty - ((j+1)*segmentlength*slope/r)
                    );
                }                

                // A piece with either end within 300 units of an edge is dropped.
                if( lnew.getStartX() < 300 || lnew.getStartX() > sgc.mapWidth - 300 ||
                        lnew.getEndX() < 300 || lnew.getEndX() > sgc.mapWidth - 300 ||
                        lnew.getStartY() < 300 || lnew.getStartY() > sgc.mapHeight - 300 ||
                        lnew.getEndY() < 300 || lnew.getEndY() > sgc.mapHeight - 300) { 
                    lnew = null;
                } 

                if( lnew2 != null ) {
                    if( lnew2.getStartX() < 300 || lnew2.getStartX() > sgc.mapWidth - 300 
                            || lnew2.getEndX() < 300 || lnew2.getEndX() > sgc.mapWidth - 300
                            || lnew2.getStartY() < 300 || lnew2.getStartY() > sgc.mapHeight - 300 
                            || lnew2.getEndY() < 300 || lnew2.getEndY() > sgc.mapHeight - 300 ) { 
                            lnew2 = null;
                    } 
                }

                if( lnew != null ) {
                	boolean intersects = false;
                	for(Line l : wallsegments ) {
                		if( MapLogic.intersection(l.getStartX(), l.getStartY(), l.getEndX(), l.getEndY(),
                				lnew.getStartX(), lnew.getStartY(), lnew.getEndX(), lnew.getEndY()) != null) {
                			intersects = true;
                			break;
                		}
                	}
                	// Only polygon water is tested, and only at the piece's two ends.
                	for( Shape s : water ) {
                		if( s instanceof Polygon ) {
                			if( s.contains(lnew.getStartX(), lnew.getStartY()) || s.contains(lnew.getEndX(), lnew.getEndY() ) ) {
                    			intersects = true;
                    			break;
                    		}
                		}
                	}
                	if( !intersects ) {
		                putInSegmentMap(segments, lnew);
                	}
                }
                if( lnew2 != null ) {
                	boolean intersects = false;
                	for(Line l : wallsegments ) {
                		if( null != MapLogic.intersection(l.getStartX(), l.getStartY(), l.getEndX(), l.getEndY(),
                				lnew2.getStartX(), lnew2.getStartY(), lnew2.getEndX(), lnew2.getEndY())) {
                			intersects = true;
                			break;
                		}
                	}
                	for( Shape s : water ) {
                		if( s instanceof Polygon ) {
                			if( s.contains(lnew2.getStartX(), lnew2.getStartY()) || s.contains(lnew2.getEndX(), lnew2.getEndY() ) ) {
                    			intersects = true;
                    			break;
                    		}
                		}
                	}
                	if( !intersects ) {
		                putInSegmentMap(segments, lnew2);
                	}
                }
            }

            // Moves to the next station one step further along the axis.
            intersectx += (dx/d)*segmentlength*direction;
            intersecty += (dy/d)*segmentlength*direction;
        }
    }
	/**
	 * One-road variant: the same station walk, but pieces run perpendicular to (dx, dy), using
	 * (dy/d, -dx/d) for the plus side and its opposite for the minus side.
	 */
	private void buildVeryOrderedCrossStreets(final StreetGenConfig sgc, final TreeMap<Double,Line> segments, final Point2D intersectPoint, 
			double dx, double dy, double d, double segmentlength, int direction, List<Line> wallsegments, List<Shape> water) {

		double intersectx = intersectPoint.getX() + (dx/d)*segmentlength*direction;
		double intersecty = intersectPoint.getY() + (dy/d)*segmentlength*direction;
		for( int i = 0; i < sgc.numStreets/4; i++ ) {
			for( int j = 0; j < sgc.numStreets/4; j++ ) {	            	       
				if( isCancelled() ) {return;}

				double intersecttype = Math.random();
				Line lnew = null;
				Line lnew2 = null;
				// Same one-side or both-sides split by skipChance as the other variant.
				if( intersecttype < sgc.skipChance/100d ) {
					lnew = new Line(
							intersectx+dy/d*segmentlength*j, intersecty-dx/d*segmentlength*j, 
							intersectx+dy/d*segmentlength*(j+1), intersecty-dx/d*segmentlength*(j+1)
							);
				} else 
					if( intersecttype < (sgc.skipChance/100d*2) ) {
						lnew = new Line(
								intersectx-dy/d*segmentlength*j, intersecty+dx/d*segmentlength*j, 
								intersectx-dy/d*segmentlength*(j+1), intersecty+dx/d*segmentlength*(j+1)
								);

					} else {
						lnew = new Line(
								intersectx+dy/d*segmentlength*j, intersecty-dx/d*segmentlength*j,
								intersectx+dy/d*segmentlength*(j+1), intersecty-dx/d*segmentlength*(j+1)
								);
						lnew2 = new Line(
								intersectx-dy/d*segmentlength*j, intersecty+dx/d*segmentlength*j, 
								intersectx-dy/d*segmentlength*(j+1), intersecty+dx/d*segmentlength*(j+1)
								);
					}                
				// A piece with either end within 300 units of an edge is dropped.
				if( lnew.getStartX() < 300 || lnew.getStartX() > sgc.mapWidth-300
						|| lnew.getEndX() < 300 || lnew.getEndX() > sgc.mapWidth-300	
						|| lnew.getStartY() < 300 || lnew.getStartY() > sgc.mapHeight-300
						|| lnew.getEndY() < 300 || lnew.getEndY() > sgc.mapHeight-300	) { 
					lnew = null;
				} 
				if( lnew2 != null ) {
					if( lnew2.getStartX() < 300 || lnew2.getStartX() > sgc.mapWidth-300
							|| lnew2.getEndX() < 300 || lnew2.getEndX() > sgc.mapWidth-300
							|| lnew2.getStartY() < 300 || lnew2.getStartY() > sgc.mapHeight-300
							|| lnew2.getEndY() < 300 || lnew2.getEndY() > sgc.mapHeight-300
							) { 
						lnew2 = null;
					} 
				}

				if( lnew != null ) {
                	boolean intersects = false;
                	for(Line l : wallsegments ) {
                		if( MapLogic.intersection(l.getStartX(), l.getStartY(), l.getEndX(), l.getEndY(),
                				lnew.getStartX(), lnew.getStartY(), lnew.getEndX(), lnew.getEndY()) != null) {
                			intersects = true;
                			break;
                		}
                	}
                	for( Shape s : water ) {
                		if( lnew != null && s instanceof Polygon ) {
                			if( s.contains(lnew.getStartX(), lnew.getStartY()) || s.contains(lnew.getEndX(), lnew.getEndY() ) ) {
                    			intersects = true;
                    			break;
                    		}
                		}
                	}
                	if( !intersects ) {
						putInSegmentMap(segments, lnew);
                	}
				}
				if( lnew2 != null ) {
                	boolean intersects = false;
                	for(Line l : wallsegments ) {
                		if( MapLogic.intersection(l.getStartX(), l.getStartY(), l.getEndX(), l.getEndY(),
                				lnew2.getStartX(), lnew2.getStartY(), lnew2.getEndX(), lnew2.getEndY()) != null) {
                			intersects = true;
                			break;
                		}
                	}
                	for( Shape s : water ) {
                		if( lnew2 != null && s instanceof Polygon ) {
                			if( s.contains(lnew2.getStartX(), lnew2.getStartY()) || s.contains(lnew2.getEndX(), lnew2.getEndY() ) ) {
                    			intersects = true;
                    			break;
                    		}
                		}
                	}
                	if( !intersects ) {
						putInSegmentMap(segments, lnew2);
                	}
				}
			}

			// Moves to the next station one step further along the axis.
			intersectx += (dx/d)*segmentlength*direction;
			intersecty += (dy/d)*segmentlength*direction;
	    }
	}
}
