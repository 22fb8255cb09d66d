package com.obvibex.ographer.map;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.generator.world.WorldAndNameData;
import com.obvibex.ographer.information.Culture;
import com.obvibex.ographer.information.Nation;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.task.GenerateEmpiresTask;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.undo.Point;
import com.obvibex.ographer.undo.UndoAction;
import com.obvibex.ographer.undo.UndoActionGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Polygon;
import javafx.scene.text.TextAlignment;
import javafx.util.Pair;

public class MapLogic {

	
	/**
	 * This places a random hex-crawl encounter at modelPt for the terrain type and the given
	 * level. It may add a feature, a note, or both, recorded in uag, and may open the note dialog.
	 * Nothing is added when the generator returns null.
	 */
	public static void getHexCrawlLocation(Point2D modelPt, Terrain ter, MapData mapData, ViewLevel viewLevel, Worldographer worldographer, String level, UndoActionGroup uag, boolean openDialog) {

		Worldographer.pingUsage("http://www.mapmaker.example/usage/rightClick_generateHexCrawl-"+level+".txt");
		Pair<String, String> titleAndDetails = WorldAndNameData.generateRandomEncounter(ter.getTypeName(), level);

		if(titleAndDetails != null) {
			
			//place feature if shown in results
			Note note = null;
			Feature feature = null;
			if(titleAndDetails.getValue().startsWith("Feature")) {
				String featureType = null;

								
				// The map's style is judged from tile [0][0] only. Type names starting with "ISO "
				// mean isometric art, and anything else counts as classic. An empty terrain array
				// throws here.
				boolean isClassicTerrain = !mapData.getTerrain( viewLevel )[0][0].getTypeName().startsWith("ISO ");
				if(isClassicTerrain) {
					String key = titleAndDetails.getKey();
					// A key with no "/" has no category folder, so the classic folder is put in
					// front.
					if(!key.contains("/")) {
						key = "Classic/"+key; //Turn "Military Castle" to ""Classic/Military Castle"
					}
					titleAndDetails = new Pair<>(key, titleAndDetails.getValue());
				}
				
				// The isometric art uses different names, so known encounter keys are mapped to
				// specific isometric types. Any other key is tried as "<key> A" and kept only if
				// that image exists.
				if(!isClassicTerrain) {
					if("Military Castle".equals(titleAndDetails.getKey())) {
						featureType = "Military Isometric Castle A";
					} else if("Settlement City".equals(titleAndDetails.getKey())) {
						featureType = "Settlement Medieval City A";
					} else if("Symbol Dungeon".equals(titleAndDetails.getKey())) {
						featureType = "Other Other Dungeon A";
					} else if("Military Fort".equals(titleAndDetails.getKey())) {
						featureType = "Military Fort A";
					} else if("Symbol Monster Lair".equals(titleAndDetails.getKey())) {
						featureType = "Other Monster Lair A";
					} else if("Settlement Ruins".equals(titleAndDetails.getKey())) {
						featureType = "Other Medieval Ruins A";
					} else if("Building Shrine".equals(titleAndDetails.getKey())) {
						featureType = "Building Medieval Shrine A";
					} else if("Building Temple".equals(titleAndDetails.getKey())) {
						featureType = "Building Medieval Temple A";
					} else if("Settlement Town".equals(titleAndDetails.getKey())) {
						featureType = "Settlement Medieval Town A";
					} else if("Symbol Battle".equals(titleAndDetails.getKey())) {
						featureType = "Other Battle A";
					} else if("Military Camp".equals(titleAndDetails.getKey())) {
						featureType = "Settlement Medieval Camp A";
					} else if("Settlement Camp".equals(titleAndDetails.getKey())) {
						featureType = "Other Medieval Logging Camp A";
					} else if("Settlement Village".equals(titleAndDetails.getKey())) {
						featureType = "Settlement Medieval Village A";
					} else if("Military Fort".equals(titleAndDetails.getKey())) {
						featureType = "Military Fort A";
					} else if("Building Palace".equals(titleAndDetails.getKey())) {
						featureType = "Other Medieval Palace A";
					} else if("Building Pyramid".equals(titleAndDetails.getKey())) {
						featureType = "Other Medieval Pyramid A";
					} else if("Building Tower".equals(titleAndDetails.getKey())) {
						featureType = "Building Medieval Tower A";
					} else if("Building Waystation".equals(titleAndDetails.getKey())) {
						featureType = "Building Medieval Waystation A";
					} else if("Symbol Crater".equals(titleAndDetails.getKey())) {
						featureType = "Other Crater A";
					} else if("Natural Geyser".equals(titleAndDetails.getKey())) {
						featureType = "Other Geyser A";
					} else if("Symbol Oasis".equals(titleAndDetails.getKey())) {
						featureType = "Other Oasis A";
					} else if("Symbol Shipwreck".equals(titleAndDetails.getKey())) {
						featureType = "Other Shipwreck A";
					} else {
						String title = titleAndDetails.getKey();
						String possibleFeature = title+" A";
						if(Feature.featureTypes.containsKey(possibleFeature)) {
							featureType = possibleFeature;
						}
					}

					if(featureType != null) {
						featureType = "Isometric Region/"+featureType;
					}
					
					
				
				} 
				//can't 'else' because ISO settings might not have an ISO image

				//only specific cases are in ISO
				if(featureType == null) {
					featureType = titleAndDetails.getKey();
					if(!featureType.startsWith("Classic/") && !featureType.startsWith("Creature/")) {
						featureType = "Classic/"+featureType;
					}
				}
				
				//even the default fallbacks could be missing an image, so nothing gets added
				if(featureType != null && Feature.featureTypes.containsKey(featureType)) {
					feature = new Feature(featureType, false, 
							false, false, false, null, 0, null, 
							isClassicTerrain ? 75 : 40, -1f, 
							false, false, null, "", true, true, true, true,
							mapData.getMapLayer("Features"));
					feature.setLocation(viewLevel, new Point2D(modelPt.getX(), modelPt.getY()) );

					Point2D loc = feature.getLocation(viewLevel);
					// "Feature::" alone carries no details, so the feature is placed without a
					// note of its own.
					if(!titleAndDetails.getValue().equals("Feature::")) {
						note = new Note(viewLevel, loc.getX(), loc.getY());

						if(note.getDetails() == null || note.getDetails().equals("")) {
							note.generateNoteInfo( note.getOriginalViewLevel(), feature.getTypeName() );
							// The title must come after generateNoteInfo because generation may
							// set its own title.
							note.setTitle(titleAndDetails.getKey()); //set this after the generation above
						}
						note.setParent(feature);
					}
					
					mapData.addNewFeature(viewLevel, uag, feature, modelPt.getX(), modelPt.getY());			
				}
				
				
			} 
			
			// Runs for every result except plain "Feature", so a "Feature::" result with details
			// gets a second note here that replaces any note built above. Only this last note is
			// added and opened.
			if(!titleAndDetails.getValue().equals("Feature")) {
				String details = titleAndDetails.getValue();
				if(details.startsWith("Feature::")) {
					// Strips the 9-character "Feature::" prefix so only the text after it becomes
					// the note body.
					details = details.substring(9);
				}
				note = new Note(viewLevel, modelPt.getX(), modelPt.getY());
				note.setTitle(titleAndDetails.getKey());
				// Each "[a,b,c]" group is replaced by one randomly chosen option, left to right,
				// until no "[" remains. For example "A [red,blue] gem" becomes "A red gem" or "A
				// blue gem". A "[" with no later "]" makes indexOf return -1 and substring throws.
				while(details.contains("[")) {
					String[] list = details.substring(details.indexOf('[')+1, details.indexOf(']')).split(",");
					details = details.substring(0, details.indexOf('[')) + 
							   list[(int) (Math.random()*list.length)] +
							   details.substring(details.indexOf("]")+1);
				}
				note.setDetails(details);
				if(feature != null) {
					note.setParent(feature);
				}
			}
			
			if(note != null) {
				uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.NOTE, note));
				Worldographer.getMapUI().getMapData().addNewNote(viewLevel, uag, note);

				if(openDialog) {
					worldographer.popNoteDialog(note);
				}
			}
		}
	}
	
	
	
	
	/**
	 * This copies the MoveTo and LineTo coordinates of path into a polygon as flat x,y pairs. It
	 * appends minX, minY, width and height to bounds. Only LineTo points count toward the bounds,
	 * so a lone MoveTo start point outside them is not covered. With no LineTo the bounds stay at
	 * ±MAX_VALUE.
	 */
	public static Polygon convertPathToPolygon(Path path, List<Double> bounds) {
		
		double minx = Double.MAX_VALUE;
		double miny = Double.MAX_VALUE;
		double maxx = -Double.MAX_VALUE;
		double maxy = -Double.MAX_VALUE;
		
		List<Double> points = new ArrayList<>();
		int i = 0;
		for(PathElement el : path.getElements()) {
			if(el instanceof MoveTo mt) {
				points.add(mt.getX());
				points.add(mt.getY());
				
				
			}
			
			if(el instanceof LineTo lt) {
				points.add(lt.getX());
				points.add(lt.getY());
				if(lt.getX() < minx) {
					minx = lt.getX();
				}
				if(lt.getY() < miny) {
					miny = lt.getY();
				}
				if(lt.getX() > maxx) {
					maxx = lt.getX();
				}
				if(lt.getY() > maxy) {
					maxy = lt.getY();
				}
				
			}
		}
		
		// Order is x, y, width, height. For example, points (10,5) and (40,25) give 10, 5, 30, 20.
		bounds.add(minx);
		bounds.add(miny);
		bounds.add(maxx-minx);
		bounds.add(maxy-miny);
		Polygon newPolygon = new Polygon();
		newPolygon.getPoints().addAll(points);
		return newPolygon;
	}	
	
	
	/**
	 * This tries up to 10 random edge tiles of the empire to place one settlement. A tile is
	 * rejected if it is water, already owned by an empire, or already holds a feature. Each
	 * rejection counts as a failure. A success adds the settlement and its note to uag and to
	 * empireFeatures.
	 */
	private static void addCityTownVillageToEmpire(GenerateEmpiresTask empiresTask, int numempirescount, int totalEmpiresToAdd, Nation nation, ViewLevel vl, MapData mapdata, Map<Point, Terrain> allEmpiresTerrain, Map<Point, Terrain> empireTerrain, Set<Feature> empireFeatures,
			int settlementsLimit, Set<Pair<Integer, Integer>> allFeatureTerrainLocations, int terraintype, int x,
			int y, boolean foundcity, int foundcityfails, Color empirecolor, int excludex, int excludey, 
			List<Polygon> empirepolygons, UndoActionGroup uag, MapLayer ml, Set<Note> notes, int empireGrowSize, boolean placeFreely) {
		
		ArrayList<Pair<Point, Terrain>> edgeTerrain = computeEdgeTerrain(mapdata.getTerrain(vl), mapdata.getTileOrientation(), empireTerrain);

		if(empiresTask != null) {
			empiresTask.updateMessage("Placing Empire #"+(numempirescount+1)+"/"+totalEmpiresToAdd+" settlement#:"+empireFeatures.size()+"/"+settlementsLimit);
		}
		while(!foundcity && foundcityfails < 10) {
			// An empty edge list gives size 0, so get(0) throws.
			Pair<Point, Terrain> p = edgeTerrain.get((int) ( edgeTerrain.size() * Math.random()));
			Point k = p.getKey();
			int cx = (int) k.getX();
			int cy = (int) k.getY();
			
			if(mapdata.getTerrain(vl)[cx][cy].getTypeName().toLowerCase().contains("water")) {
				foundcityfails++;
				continue;
			}
			
			if(allEmpiresTerrain.containsKey(new Point(cx, cy))) {
				foundcityfails++;
				continue;
			}
			
			Pair<Integer, Integer> featureTerrainLoc = new Pair<>(cx, cy);
			if(allFeatureTerrainLocations.contains(featureTerrainLoc)) {
				foundcityfails++;
				continue;
			}

			String type = "town";
			Map<String, Integer> resourcessum = getAdjacentResourcesSum(mapdata.getTerrain(vl), mapdata.getTileOrientation(), cx, cy);

			// The first check guards only "Crops" against null. The other resource keys are
			// unboxed directly and must be present.
			if((resourcessum.get("Crops") != null && (resourcessum.get("Crops") + resourcessum.get("Animals") > 200)) && 
					resourcessum.get("Lumber") + resourcessum.get("Metals") + resourcessum.get("Rock") > 100) { 
				//add a city
						//needs high amounts of animals+crops

				int numCities = 0;
				int numTowns = 0;
				for(Feature f : empireFeatures) {
					if(f.getTypeName().toLowerCase().contains("city")) {
						numCities++;
					}
					if(f.getTypeName().toLowerCase().contains("town")) {
						numTowns++;
					}
				}
				
				//World: lumber+metals+rock > 200
				//Continent: lumber+metals+rock > 250, cities under 1/4 of the empire's features
				//Kingdom: lumber+metals+rock > 300, cities under 1/20 of the empire's features
				Feature settlement = new Feature(          		(terraintype == 0 ? 
				   		"Classic/Settlement Town" : "Isometric Region/Settlement Medieval Town A"), false, 
				   		false, false, false, null, 0, null, 
						terraintype == 0 ? 75 : 50, -1f, 
						false, false, null, "town political", false, true, true, true, ml);

				String name = creatureLocationName(nation);

				MapLayer layer = mapdata.getMapLayer("Labels");
				if(layer == null) {
					layer = new MapLayer("Labels");
					mapdata.getMapLayers().add(0, layer);
				}
				
				settlement.setLabel(MapLabel.builder().style("City").text(name).fontFace("Arial")
						.color(Color.BLACK).outlineSize(0).outlineColor(Color.BLACK).backgroundColor(null)
						.dropShadowColor(null).dropShadowRadius(0).dropShadowSpread(0).rotate(0)
						.isWorld(true).isContinent(true).isKingdom(true).isProvince(true)
						.isBold(false).isItalic(false).gmOnly(false).textAlignment(TextAlignment.CENTER)
						.tags("town political").mapLayer(layer).build());
				settlement.setLabelDistance( 50 );
				
				//city rules
				if((vl == ViewLevel.WORLD && resourcessum.get("Lumber") + resourcessum.get("Metals") + 
						resourcessum.get("Rock") > 200) ||
					(vl == ViewLevel.CONTINENT && resourcessum.get("Lumber") + resourcessum.get("Metals") + 
							resourcessum.get("Rock") > 250 && numCities * 1.0 / empireFeatures.size() < 0.25) ||
					(vl == ViewLevel.KINGDOM && resourcessum.get("Lumber") + resourcessum.get("Metals") + 
						resourcessum.get("Rock") > 300 && numCities * 1.0 / empireFeatures.size() < 0.05)) {
					settlement = new Feature(
							(terraintype == 0 ? "Classic/Settlement City" : "Isometric Region/Settlement Medieval City A"), false, 
							false, false, false, null, 0, null, 
							terraintype == 0 ? 75 : 50, -1f, 
							false, false, null, "city political", true, true, true, true, ml);
					type = "city";
 
					settlement.setLabel(MapLabel.builder().style("City").text(name).fontFace("Arial")
							.color(Color.BLACK).outlineSize(0).outlineColor(Color.BLACK).backgroundColor(null)
							.dropShadowColor(null).dropShadowRadius(0).dropShadowSpread(0).rotate(0)
							.isWorld(true).isContinent(true).isKingdom(true).isProvince(true)
							.isBold(false).isItalic(false).gmOnly(false).textAlignment(TextAlignment.CENTER)
							.tags("city political").mapLayer(layer).build());
					settlement.setLabelDistance( 50 );
					growEmpire(mapdata.getTerrain(vl), mapdata.getTileOrientation(), empireTerrain, cx, cy, empireGrowSize, empirecolor, empirepolygons, nation.getName()+":");
				} 

				//town rules
				else if((vl == ViewLevel.CONTINENT && resourcessum.get("Lumber") + resourcessum.get("Metals") + 
								resourcessum.get("Rock") > 150) ||
							(vl == ViewLevel.KINGDOM && resourcessum.get("Lumber") + resourcessum.get("Metals") + 
								resourcessum.get("Rock") > 225 && numTowns * 1.0 / empireFeatures.size() < 0.25)) {
					settlement = new Feature( 
							(terraintype == 0 ? "Classic/Settlement Town" : "Isometric Region/Settlement Medieval Town A"), false, 
							false, false, false, null, 0, null, 
							terraintype == 0 ? 75 : 50, -1f, 
							false, false, null, "town political", false, true, true, true, ml);
					type = "town";

					settlement.setLabel(MapLabel.builder().style("City").text(name).fontFace("Arial")
							.color(Color.BLACK).outlineSize(0).outlineColor(Color.BLACK).backgroundColor(null)
							.dropShadowColor(null).dropShadowRadius(0).dropShadowSpread(0).rotate(0)
							.isWorld(true).isContinent(true).isKingdom(true).isProvince(true)
							.isBold(false).isItalic(false).gmOnly(false).textAlignment(TextAlignment.CENTER)
							.tags("town political").mapLayer(layer).build());
					settlement.setLabelDistance( 50 );
					growEmpire(mapdata.getTerrain(vl), mapdata.getTileOrientation(), empireTerrain, cx, cy, empireGrowSize, empirecolor, empirepolygons, nation.getName()+":");
				}
				

				else if((resourcessum.get("Metals") > 100 || resourcessum.get("Rock") > 100) && vl == ViewLevel.KINGDOM) {
					//mines
					settlement =  new Feature( 
							(terraintype == 0 ? "Classic/Resource Mines" : "Isometric Region/Other Medieval Mine A"), false, 
							false, false, false, null, 0, null, 
							terraintype == 0 ? 75 : 50, -1f, 
							false, false, null, "mine infrastructure", false, false, true, true, ml);
					type ="mines";
				}
				//KINGDOM
				else if(resourcessum.get("Lumber") > 100 && vl == ViewLevel.KINGDOM) {
					//logger lumber camp
					settlement = new Feature( 
										(terraintype == 0 ? 
								   		"Classic/Resource Logging Camp" : 
								   			"Isometric Region/Other Medieval Logging Camp A"), false, 
								   		false, false, false, null, 0, null, 
								   		terraintype == 0 ? 75 : 50, -1f, 
										false, false, null, "lumber infrastructure", false, false, true, true, ml);
					type ="logging camp";
				} 
				//KINGDOM rules
				else if((resourcessum.get("Animals") + resourcessum.get("Crops") + resourcessum.get("Brick") +  
						resourcessum.get("Lumber") + resourcessum.get("Metals") + resourcessum.get("Rock") > 200) &&
							vl == ViewLevel.KINGDOM) {
					
					settlement = new Feature( 
							(terraintype == 0 ? 
				   		"Classic/Settlement Village" : "Isometric Region/Settlement Medieval Village A"), false, 
				   		false, false, false, null, 0, null, 
						terraintype == 0 ? 75 : 50, -1f, 
						false, false, null, "village political", false, false, true, true, ml);
					type = "village";											
				} else {
					growEmpire(mapdata.getTerrain(vl), mapdata.getTileOrientation(), empireTerrain, cx, cy, empireGrowSize/2, empirecolor, empirepolygons, nation.getName()+":");
				} 
				
				// Towns are not placed at world level. This counts as a failure even though the
				// empire may already have grown.
				if(settlement.getTypeName().toLowerCase().contains("town") && vl == ViewLevel.WORLD) {
					foundcityfails++;
					continue;
				}
				
				allFeatureTerrainLocations.add(new Pair<Integer,Integer>(cx,cy));
				
				// Column layout uses hexes 300 wide, with columns spaced 3/4 of that (225) and odd
				// columns shifted down 150. The +150 centres the point, so (2,1) gives 600, 600.
				// placeFreely adds a random offset of ±100 on each axis.
				double locX = cx*300*3/4+150 -  (placeFreely ? (-100+Math.random()*200) : 0);
				double locY = cy*300+(cx % 2 == 0 ? 0 : 150)+150 -  (placeFreely ? (-100+Math.random()*200) : 0);
				// Row layout swaps the roles, so odd rows shift right by 150 and rows are spaced
				// 225 apart.
				if(mapdata.getTileOrientation() == HexOrientation.ROWS) {
					locX = (cx*300+(cy % 2 == 0 ? 0 : 150))+150 -  (placeFreely ? (-100+Math.random()*200) : 0);
					locY = cy*300*3/4+150 -  (placeFreely ? (-100+Math.random()*200) : 0);
				}
				
				mapdata.addNewFeature(vl, uag, settlement, locX, locY);		
				Note note = new Note(vl, locX, locY);
				note.setTitle(name+" - "+type);
				note.setParent(settlement);

				if(note.getDetails() == null || note.getDetails().equals("")) {
					note.generateNoteInfo( note.getOriginalViewLevel(), settlement.getTypeName() );
				}		
				mapdata.addNewNote(vl, uag, note);

				
				empireFeatures.add(settlement);
				foundcity = true;

			} else {
				foundcityfails++;
				continue;
			}
			
			
		}
	}
	

	
	/**
	 * Returns a location name in the language of a random culture of the nation. For a null nation
	 * it returns "". A nation with no cultures throws.
	 */
	public static String creatureLocationName(Nation nation) {
		String name = "";
		
		if(nation != null) {
			int i = (int) (Math.random()*nation.getCultures().size());
			Culture c = (Culture) nation.getCultures().get(i);
			name = WorldAndNameData.getNameDynamic(c.getLanguage(), WorldAndNameData.NameType.LocationName, null );
		}
		
		return name;
	}
	
	
	//find terrain all the way around the entire empire shape
	private static ArrayList<Pair<Point, Terrain>> computeEdgeTerrain(Terrain[][] terrain, HexOrientation ho, Map<Point, Terrain> empireTerrain) {
		ArrayList<Pair<Point, Terrain>> edgeTerrain = new ArrayList<>();
		for (Point key : empireTerrain.keySet()) {
			Terrain t = empireTerrain.get(key);
									
			Map<Point, Terrain> adjterrainmap = getAdjTerrainPoint(terrain, ho, (int) key.getX(), (int) key.getY());
			for (Point adjterrainkey : adjterrainmap.keySet()) {
				Terrain adjterrain = adjterrainmap.get(adjterrainkey);
				
				// This uses containsValue, so a neighbour counts as inside the empire if any
				// empire tile holds an equal Terrain object, not by position. A tile is added once
				// for each outside neighbour, which weights the random pick toward tiles with more
				// exposed sides.
				if(!empireTerrain.containsValue(adjterrain)) {
					edgeTerrain.add(new Pair<>(key, t));
				}
			}
		}
		return edgeTerrain;
	}

}
