/*
 * Builds a JavaFX 3D view of a hex map. The two-argument constructor groups the map's features by
 * layer name, then fills the world group with feature icons and one thin hex mesh per terrain
 * cell, topped with pyramids, cones, trunk-and-sphere trees or an icon. start() then builds a
 * camera rig of three nested Xforms, adds a sample pyramid and the world group to root, and
 * installs mouse and key handlers that rotate, dolly and pan that rig. The mouse fields carry drag
 * state from one event to the next, and terrainPolygons lets updateTerrain recolor a cell's hex
 * after drawTerrain has run.
 */
package com.obvibex.ographer.ui;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Application;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Sphere;
import javafx.scene.shape.TriangleMesh;
import javafx.stage.Stage;

/**
 * Extends Application so main() can launch it; when built with map data, all map nodes are created
 * in the constructor, before start() attaches them to a scene.
 */
public class MapScene extends Application {

	//three dimensional stuff
    final Group root = new Group();
    /**
     * Parent of every map node; start() adds it under root after the camera rig and sample
     * pyramid.
     */
    final Xform world = new Xform();
    final PerspectiveCamera camera = new PerspectiveCamera(true);
    /**
     * Camera rig: cameraXform carries the orbit angles rx and ry, cameraXform2 the pan translation
     * t, cameraXform3 a fixed 180 degree Z roll, and the camera's own Z translation is the dolly
     * distance.
     */
    final Xform cameraXform = new Xform();
    final Xform cameraXform2 = new Xform();
    final Xform cameraXform3 = new Xform();
    private static final double CAMERA_INITIAL_DISTANCE = -1500;
    private static final double CAMERA_INITIAL_X_ANGLE = -230.0;
    private static final double CAMERA_INITIAL_Y_ANGLE = 180;
    private static final double CAMERA_NEAR_CLIP = 0.1;
    private static final double CAMERA_FAR_CLIP = 10000.0;
    /**
     * Drag speed factors: Ctrl scales movement to a tenth and Shift multiplies it by ten; Shift
     * wins when both are held because it is checked second.
     */
    private static final double CONTROL_MULTIPLIER = 0.1;
    private static final double SHIFT_MULTIPLIER = 10.0;
    private static final double MOUSE_SPEED = 1.0;
    private static final double ROTATION_SPEED = 1.0;
    private static final double TRACK_SPEED = 1.0;
    /**
     * mousePos holds the latest pointer position and mouseOld the one before it; the deltas are
     * recomputed from them on every drag event.
     */
    double mousePosX;
    double mousePosY;
    double mouseOldX;
    double mouseOldY;
    double mouseDeltaX;
    double mouseDeltaY;

    /**
     * Overwritten by each createHexMesh call, so it only holds the last mesh built.
     */
    TriangleMesh hexMesh;

    /**
     * Null after the no-arg constructor; calculateTerrainPointXY, updateTerrain and the drawing
     * methods all read it, so they need the two-argument constructor.
     */
    final MapData mapData;
	//One polygon for every terrain cell
	Polygon[][] terrainPolygons;

    final Group knight = null;
	
    @Override
    public void start(Stage primaryStage) {
        buildCamera();
        createMeshes();
        // The fourth argument requests a depth buffer, so nearer 3D nodes hide farther ones
        // instead of being drawn in insertion order.
        Scene scene = new Scene(root, 1024, 768, true);
        scene.setFill(Color.BISQUE);
        handleKeyboard(scene, world);
        handleMouse(scene, world);

        root.getChildren().add(world);
 
        primaryStage.setTitle("Molecule Sample Application");
        primaryStage.setScene(scene);
        primaryStage.show();
 
        scene.setCamera(camera);
    }

    /** For launch() from main(): with no map, the scene holds only the camera and the sample mesh. */
    public MapScene() {
        mapData = null;
    }

    public MapScene(MapData md, ViewLevel viewLevel) {
		mapData = md;

		//Key = LayerName ; Value is the list of Features
		Map<String, List<Feature>> featuresByLayer = new HashMap<>();
		// Null entries are skipped; each remaining feature is appended to the list for its layer's
		// name, so order within a layer follows the map's feature order.
		for (Feature f : mapData.getFeatures()) {
			if (f == null) continue;
			if (!featuresByLayer.containsKey(f.getMapLayer().getName())) {
				featuresByLayer.put(f.getMapLayer().getName(), new ArrayList<>());
			}
			featuresByLayer.get(f.getMapLayer().getName()).add(f);
		}

		Map<String, List<MapLabel>> labelsByLayer = new HashMap<>();
		for (MapLabel ml : mapData.getMapLabels()) {
			if (!labelsByLayer.containsKey(ml.getMapLayer().getName())) {
				labelsByLayer.put(ml.getMapLayer().getName(), new ArrayList<>());
			}
			labelsByLayer.get(ml.getMapLayer().getName()).add(ml);
		}

		Map<String, List<MapShape>> shapesByLayer = new HashMap<>();
		for (MapShape ms : mapData.getShapes()) {
			// Shapes without a layer are skipped; labels get no such check, so every label must
			// have a layer.
			if (ms.getMapLayer() == null) continue;
			if (!shapesByLayer.containsKey(ms.getMapLayer().getName())) {
				shapesByLayer.put(ms.getMapLayer().getName(), new ArrayList<>());
			}
			shapesByLayer.get(ms.getMapLayer().getName()).add(ms);
		}


		// Index of the last layer; drawing walks the layer list from this index down to 0, and an
		// empty list gives -1 so every draw loop is skipped.
		int layercount = mapData.getMapLayers().size()-1;

		//Create layer shapes from front to back
		layercount = drawFeaturesLabelsShapesByLayers(md, viewLevel, world, featuresByLayer, labelsByLayer,
				shapesByLayer, layercount, "Terrain Water");
		drawTerrain(md, viewLevel, world);
		layercount = drawFeaturesLabelsShapesByLayers(md, viewLevel, world, featuresByLayer, labelsByLayer,
				shapesByLayer, layercount, "Terrain Land");
		// Unless some layer carries this exact name, this call runs on down to index 0 and returns
		// -1.
		layercount = drawFeaturesLabelsShapesByLayers(md, viewLevel, world, featuresByLayer, labelsByLayer,
				shapesByLayer, layercount, "All the rest don't match this string...");

	}

	/**
	 * Builds a closed hexagonal prism with its bottom centered on the origin: s1 is the
	 * flat-to-flat width and w1 the corner-to-corner width, which for a regular hexagon is 2/√3,
	 * about 1.1547, times s1. With 40, corners sit at x ±23.09 and ±11.55 and y ±20. Points 0 and
	 * 13 are the bottom and top centers, 1 to 6 the bottom ring, and 7 to 12 the top ring at z =
	 * height. Faces are six bottom fans, twelve side triangles and six top fans; each face entry
	 * is a point index followed by index 0 of the single texture coordinate.
	 */
	public TriangleMesh createHexMesh(float widthSidetoSide, float height){
		//this is the final hex mesh being returned
		hexMesh = new TriangleMesh();
		hexMesh.getTexCoords().addAll(
			0, 0 //texture coordinates
		);
		float s1 = widthSidetoSide;
		float w1 = s1 * 1.1547f;
		float h1 = height;
		
		hexMesh.getPoints().addAll(
			0,0,0,	//center bottom point
			w1/2,0,0,	//right point
			w1/4,-s1/2,0,	//right lower point
			-w1/4,-s1/2,0,	//left lower point
			-w1/2,0,0,		//left point
			-w1/4,s1/2,0,	//left top point
			w1/4,s1/2,0,	//right top point
			w1/2,0,h1, //right top
			w1/4,-s1/2,h1, //right bottom
			-w1/4,-s1/2,h1, //left bottom
			-w1/2,0,h1, //left top
			-w1/4,s1/2,h1,	//left top
			w1/4,s1/2,h1,	//right top
			0,0,h1
		);

		hexMesh.getFaces().addAll(
			// a dummy texture coord array {which has one coordinate {0,0}}
			//is added for the faces.
		    //Note. All faces in the mesh must be triangles
		    0,0,  1,0,   2, 0,
		    0,0,  2,0,   3, 0,
		    0,0,  3,0,   4, 0,
		    0,0,  4,0,   5, 0,
		    0,0,  5,0,   6, 0,
			0,0,  6,0,   1, 0,

			//side triangles are made here
			1,0,  12,0,   7, 0,
			1,0,  6,0,   12, 0,
			2,0,  7,0,   8, 0,
			2,0,  1,0,   7, 0,
			3,0,  8,0,   9, 0,
			3,0,  2,0,   8, 0,
			4,0,  9,0,   10, 0,
			4,0,  3,0,   9, 0,
			5,0,  10,0,   11, 0,
			5,0,  4,0,   10, 0,
			6,0,  11,0,   12, 0,
			6,0,  5,0,   11, 0,

			//top triangles
			13,0, 7,0,   8, 0,
			13,0, 8,0,   9, 0,
			13,0, 9,0,   10, 0,
			13,0, 10,0,  11, 0,
			13,0, 11,0,  12, 0,
			13,0, 12,0,  7, 0
		);
		
		return hexMesh;
	}

    /**
     * Builds a standalone sample pyramid with its apex at the origin and a square base at y = 100
     * whose corners lie 50 from its center; the last two faces cover that base.
     */
    public void createMeshes() {
    	TriangleMesh pyramidMesh = new TriangleMesh();
    	pyramidMesh.getTexCoords().addAll(//texture cords
	    		0, 0
	    		);
		float h = 100;  // Height
		float s = 100;  // Side
		pyramidMesh.getPoints().addAll(
			    0, 0, 0,       //Point 0 - Top
			    0, h, -s/2,    //Point 1 - Front
			    -s/2, h, 0,    //Point 2 - Left
			    s/2, h, 0,     //Point 3 - Back
			    0, h, s/2      //Point 4 - Right
			);
		pyramidMesh.getFaces().addAll(
			    0,0, 2,0, 1,0,  // Front left face
			    0,0, 1,0, 3,0,  // Front right face
			    0,0, 3,0, 4,0,  // Back right face
			    0,0, 4,0, 2,0,  // Back left face
			    4,0, 1,0, 2,0,  // Bottom rear face
			    4,0, 3,0, 1,0   // Bottom front face
			);
    	MeshView pyramid = new MeshView(pyramidMesh);
    	pyramid.setDrawMode(DrawMode.FILL);
    	pyramid.setMaterial(new PhongMaterial(Color.BLUEVIOLET));
    	pyramid.setTranslateX(200);
    	pyramid.setTranslateY(100);
    	pyramid.setTranslateZ(200);
    	// Added to root rather than world, so it appears even when no map was given.
    	root.getChildren().add(pyramid);
	}

    /**
     * Draws visible layers from index layercount downward and returns the index it stopped at,
     * which becomes the starting index of the next call. Hidden layers are skipped but still
     * counted. A layer with no features gives a null list, which drawFeatures ignores. It always
     * passes false and empty tag strings, so GM-only features are not drawn and the tag filters do
     * nothing.
     */
    private int drawFeaturesLabelsShapesByLayers(MapData md, ViewLevel vl, Group world,
			Map<String, List<Feature>> featuresByLayer, Map<String, List<MapLabel>> labelsByLayer,
			Map<String, List<MapShape>> shapesByLayer, int layercount, String lastlayername) {
		while (layercount >= 0) {
			MapLayer currentMapLayer = mapData.getMapLayers().get(layercount);
			if (currentMapLayer.isVisible()) {
				drawFeatures(md, vl, world, featuresByLayer.get(currentMapLayer.getName()), false, "", "");
			}
			layercount--;						//Next layer
			// Only the next layer's name is tested, so the layer at the starting index is drawn
			// without this check, and the named layer is left to be drawn first by the following
			// call.
			if (layercount < 0 || mapData.getMapLayers().get(layercount).getName().equals(lastlayername) ) break;
		}
		return layercount;
	}
    
	/**
	 * For each feature, the code applies the view-level filter, skips features without a location,
	 * sizes the icon, applies the GM and tag filters, and only then adds an ImageView to the world
	 * group.
	 */
	private void drawFeatures(MapData md, ViewLevel viewLevel, Group world,
			List<Feature> layerfeatures, boolean isShowGMOnly, String showTags, String hideTags) {
		if (layerfeatures == null) return;
		for (Feature f : layerfeatures) {
			//Skip features not shown at this view level
			if (!((viewLevel == ViewLevel.WORLD && !f.isWorld()) ||
				(viewLevel == ViewLevel.CONTINENT && !f.isContinent()) ||
				(viewLevel == ViewLevel.KINGDOM && !f.isKingdom()))) {

				//Draw if featuretag list empty, or if one of the tags match
				Point2D floc = f.getLocation(viewLevel);
				if (floc == null) continue;
				
				double fw = f.getScaleFallbackType();
				double fth = f.getScaleHtFallbackType();
				// A non-positive height scale falls back to the width scale, which makes the icon
				// square.
				if (fth <= 0) fth = f.getScaleFallbackType();
				double fh = fth;

				//GM-only features are drawn only when GM content is shown
				if (!f.isGmOnly() || isShowGMOnly) {
					
					//Filter by Tags/Year?
					if (!f.getTags().equals("")) {
						// The feature is kept only if a show tag matches a feature tag. A "year:N"
						// show tag matches a "years:a/b:c/d" tag when N lies in any inclusive
						// range, e.g. year:1200 against years:1100/1150:1190/1250 fails the first
						// range and matches the second. Text that cannot be parsed counts as 0.
						if (!showTags.equals("")) {
							String[] showTagArray = showTags.split(";");
							boolean found = false;
							for (String s : showTagArray) {
								s = s.trim().toLowerCase();
								for (String t : f.getTags().split(";")) {
									String featuretag = t.trim().toLowerCase();
									// A year tag is compared only with years: feature tags, never
									// as exact text.
									if (s.startsWith("year:")) {
										int yr = 0;
										try {	yr = Integer.parseInt(s.substring(5));
										} catch (NumberFormatException nfe) { }
										if (featuretag.startsWith("years:")) {
											String[] yearranges = featuretag.split(":");
											for (int i=1; i<yearranges.length; i++) {
												String[] years = yearranges[i].split("/");
												int start = 0;
												try {	start = Integer.parseInt(years[0]);
												} catch (NumberFormatException nfe) { }
												int end = 0;
												try {	end = Integer.parseInt(years[1]);
												} catch (NumberFormatException nfe) { }
												if (yr >= start && yr <= end) {
													found = true;
													break;
												}
											}
											if (found) break;
										}
									} else if (featuretag.equals(s) )  {
										found = true;
										break;
									}
								}
							}
							// Continues the outer feature loop, so an unmatched feature is not
							// drawn.
							if (!found) continue;
						}

						// The feature is hidden when a feature tag equals a hide tag, or when a
						// "year!:N" hide tag meets a years: tag none of whose ranges contain N.
						// For example, year!:1300 hides a feature tagged years:1100/1150 but not
						// one tagged years:1250/1350. A feature with no years: tag is not hidden
						// by year!.
						if (!hideTags.equals("")) {
							String[] hideTagArray = hideTags.split(";");
							boolean found = false;
							for (String h : hideTagArray) {
								h = h.trim().toLowerCase();
								for (String t : f.getTags().split(";")) {
									String featuretag = t.trim().toLowerCase();
									if (h.startsWith("year!:")) {
										int yr = 0;
										try {	yr = Integer.parseInt(h.substring(6));
										} catch (NumberFormatException nfe) { }
										boolean yearfound = false;
										if (featuretag.startsWith("years:")) {
											String[] yearranges = featuretag.split(":");
											for (int i=1; i<yearranges.length; i++) {
												String[] years = yearranges[i].split("/");
												int start = 0;
												try {	start = Integer.parseInt(years[0]);
												} catch (NumberFormatException nfe) { }
												int end = 0;
												try {	end = Integer.parseInt(years[1]);
												} catch (NumberFormatException nfe) { }
												if (yr >= start && yr <= end) {
													yearfound = true;
													break;
												}
											}
											if (!yearfound) {
												found = true;
												break;
											}
										}
									} else if (featuretag.equals(h) )  {
										found = true;
									}
								}
							}
							if (found) continue;
						}
					}
					
					
					//Draw Features
					
					ImageView iv = new ImageView(f.getType().getIcon());

					// Scales are percentages of the tile: a scale of 50 on a 60-wide tile gives a
					// 30-wide icon.
					double w = fw * md.getTileWidth()/100;
					double h = fh * md.getTileHeight()/100;
					
					// Trace: location x 600 on a 60-wide tile with w 30 gives 600*60/300 - 15 =
					// 105, so the icon's center lands on the scaled location.
					iv.setX(floc.getX() * md.getTileWidth() / 300 - w / 2);
					iv.setY(floc.getY() * md.getTileHeight() / 300  - h / 2);

					// Without a preserved ratio, both fit sizes apply and the icon is stretched to
					// exactly w by h.
					iv.setPreserveRatio(false);
					//We have to shift by half a tile as the X,Y points at the center of the Feature
					//TODO: Labels need to drawn on top of the Features
					iv.setFitWidth(w);
					iv.setFitHeight(h);
					world.getChildren().add(iv);
				}
			}
		}
	}

	/*
	 * Builds the terrain box by box: a hex mesh per cell, plus
	 * 3D decorations for mountains, hills and forests.
	 */
	private void drawTerrain(MapData md, ViewLevel viewLevel, Group world)  {

		// Sized from row 0's length while the loops read each row's own length, so the grid must
		// be rectangular.
		terrainPolygons = new Polygon[md.getTerrain(viewLevel).length][md.getTerrain(viewLevel)[0].length];
		double wpt75 = mapData.getTileWidth()*0.75;
		double hpt75 = mapData.getTileHeight()*0.75;
		
		if (knight != null) {
			world.getChildren().add(knight);
			knight.setTranslateX(10);
	    	knight.setTranslateY(10);
	    	knight.setTranslateZ(-10);
	    	knight.setScaleX(10);
	    	knight.setScaleY(10);
	    	knight.setScaleZ(10);
	    	knight.setRotationAxis(new Point3D(1,0,0));
	    	knight.setRotate(270);
		}
		
		//for each row
		for (int i=0; i<md.getTerrain(viewLevel).length; i++) {
			for (int j=0; j<md.getTerrain(viewLevel)[i].length ; j++) {
				//Put Terrain First - then other elements i.e. forests/hills/mountains
				
				final Point2D pt = calculateTerrainPointXY(i, j, 0, 0, mapData.getTileWidth(), mapData.getTileHeight());
				
				// Each cell gets its own mesh, 40 across and 1 thick, whatever the tile size.
				MeshView hex = new MeshView(createHexMesh(40f,1f));
		        hex.setDrawMode(DrawMode.FILL);
		        // A cell's own background color wins; otherwise its type's default color is used.
		        Color bg = md.getTerrain(viewLevel)[i][j].getBackgroundColor();
		        if (bg == null) {
                    bg = md.getTerrain(viewLevel)[i][j].getType().getBgColor();
                }
		        final PhongMaterial hexMaterial = new PhongMaterial(bg);
		        hex.setMaterial(hexMaterial);
		        // The polygon holds the cell's color. The listener is added after the first
		        // setFill, so it fires only on later changes, e.g. from updateTerrain, and copies
		        // the new fill into the hex material. The fill must be a Color, or the cast
		        // throws.
		        terrainPolygons[i][j] = new Polygon();
		        terrainPolygons[i][j].setFill(bg);
		        terrainPolygons[i][j].fillProperty().addListener((obs, oldFill, newFill) -> hexMaterial.setDiffuseColor((Color) newFill));
		        hex.setTranslateX(pt.getX());
		        hex.setTranslateY(pt.getY());
		        hex.setTranslateZ(20);
 		        world.getChildren().add(hex);

				//OVERLAP FEATURES			
 		        int x = i; int y = j;
 		        // Both sizes come from the tile height, so decorations scale only with tile
 		        // height.
 		        float h = (float)mapData.getTileHeight();
 		        float s = (float)mapData.getTileHeight();
 		        
 		        
				// Checks are case-sensitive substring tests in a fixed order. A name containing
				// both Mountains and Forest gets green pyramids, and Hills is tested before
				// Forest.
				if (md.getTerrain(viewLevel)[i][j].getTypeName().contains("Mountains")) {

			    	TriangleMesh pyramidMesh = new TriangleMesh();
		        	pyramidMesh.getTexCoords().addAll(//texture cords
				    		0, 0
				    		);
		        	// The base square lies in the plane z = h/2, with corners s/4 from its center
		        	// and the apex at the origin. The -h/2 translation below brings the base to z
		        	// 0 and the apex to z -h/2.
		        	pyramidMesh.getPoints().addAll(
		        		    0, 0, 0,       //Point 0 - apex
		        		    0, -s/4, h/2,    //Point 1 - base
		        		    -s/4,0, h/2,    //Point 2 - base
		        		    s/4,0, h/2,     //Point 3 - base
		        		    0, s/4, h/2      //Point 4 - base
		        		);
		        	pyramidMesh.getFaces().addAll(
		        		    0,0, 1,0, 2,0,  // Front left face
		        		    0,0, 3,0, 1,0,  // Front right face
		        		    0,0, 4,0, 3,0,  // Back right face
		        		    0,0, 2,0, 4,0,  // Back left face
		        		    4,0, 2,0, 1,0,  // Bottom rear face
		        		    4,0, 1,0, 3,0   // Bottom front face
		        		);
		        	// Offsets from the tile center for the three peaks, which all share one mesh;
		        	// for a 420-unit tile they are x -70, 0, 60 and y -84, 70, -105.
		        	double[] xs = new double[] { -mapData.getTileWidth()/6, 0, mapData.getTileWidth()/7 };
		        	double[] ys = new double[] { -mapData.getTileHeight()/5, mapData.getTileHeight()/6, -mapData.getTileHeight()/4 };
			    	List<MeshView> mntns = new ArrayList<>();
		        	for (int k=0; k<xs.length; k++) {
			        	MeshView pyramid = new MeshView(pyramidMesh);
				    	pyramid.setDrawMode(DrawMode.FILL);
				    	if (md.getTerrain(viewLevel)[i][j].getTypeName().contains("Forest")) {
				    		pyramid.setMaterial(new PhongMaterial(Color.GREEN));
				    	} else {
				    		pyramid.setMaterial(new PhongMaterial(Color.SADDLEBROWN));
				    	}
				    	// Positions are measured from pt plus half a tile in each direction.
				    	pyramid.setTranslateX(pt.getX() + mapData.getTileWidth()/2 + xs[k]);
				    	pyramid.setTranslateY(pt.getY() + mapData.getTileHeight()/2 + ys[k]);
				    	pyramid.setTranslateZ(-h/2);
				    	mntns.add(pyramid);
				    	world.getChildren().add(pyramid);
		        	}
			        
		        } else if (md.getTerrain(viewLevel)[i][j].getTypeName().contains("Hills")) {
					TriangleMesh coneMesh = new TriangleMesh();
			    	for (int k=0; k<3; k++) {
						MeshView cone = new MeshView(coneMesh);
				    	cone.setDrawMode(DrawMode.FILL);
				    	if (md.getTerrain(viewLevel)[i][j].getTypeName().contains("Forest")) {
				    		cone.setMaterial(new PhongMaterial(Color.GREEN));
				    	} else {
				    		cone.setMaterial(new PhongMaterial(Color.TAN));
				    	}
				    	// Cones stand at a quarter, half and three quarters of the tile width, and
				    	// each gets its own vertical fraction of the tile height.
				    	cone.setTranslateX(pt.getX() + (mapData.getTileWidth() * (k+1)/4));
				    	if (k==0) cone.setTranslateY(pt.getY() + (mapData.getTileHeight() * .63));
				    	if (k==1) cone.setTranslateY(pt.getY() + (mapData.getTileHeight() * .3));
				    	if (k==2) cone.setTranslateY(pt.getY() + (mapData.getTileHeight() * .66));
				    	cone.setTranslateZ(-h/5);
				    	cone.setRotationAxis(new Point3D(1,0,0));
				    	cone.setRotate(270);
				    	world.getChildren().add(cone);   	
			    	}  	

		        	
		        } else if (md.getTerrain(viewLevel)[i][j].getTypeName().contains("Forest")) {
			
		        	//surround each
		        	double[] xs = new double[] { -mapData.getTileWidth()/4, mapData.getTileWidth()/5,  0,                    -mapData.getTileWidth()/5, mapData.getTileWidth()/4 };
		        	double[] ys = new double[] { mapData.getTileHeight()/5, mapData.getTileHeight()/4, 0, -mapData.getTileHeight()/4, -mapData.getTileHeight()/5  };
		        	
		        	if (md.getTerrain(viewLevel)[i][j].getTypeName().contains("Heavy")) {
		        		xs = new double[] { mapData.getTileWidth()/8,  -mapData.getTileWidth()/5,  mapData.getTileWidth()/4,  -mapData.getTileWidth()/6, -mapData.getTileWidth()/4,                  0, mapData.getTileWidth()/4, -mapData.getTileWidth()/4, mapData.getTileWidth()/4, mapData.getTileWidth()/6,  -mapData.getTileWidth()/8 };
			        	ys = new double[] { -mapData.getTileHeight()/3, -mapData.getTileHeight()/4, -mapData.getTileHeight()/5, -mapData.getTileHeight()/6,  -mapData.getTileHeight()/9 , 0, mapData.getTileHeight()/9, mapData.getTileHeight()/6, mapData.getTileHeight()/6, mapData.getTileHeight()/5, mapData.getTileHeight()/4  };
		        	}
		        	
			    	//Trunks
		        	for (int k=0; k<xs.length; k++) {
				        // A Cylinder's axis runs along Y, so the 90 degree turn about X stands the
				        // trunk along Z. For tile height 60, the trunk has radius 2 and length 6
				        // and is centered at z -6, and the crown center is at z -15.
				        Cylinder cyl = new Cylinder(h/30, h/10);
				        cyl.setDrawMode(DrawMode.FILL);
						cyl.setMaterial(new PhongMaterial(Color.SADDLEBROWN));
				        cyl.setTranslateX(pt.getX() + mapData.getTileWidth()/2 + xs[k]);
				        cyl.setTranslateY(pt.getY() + mapData.getTileHeight()/2 + ys[k]);
				        cyl.setTranslateZ(-h/10);
				        cyl.setRotationAxis(new Point3D(1,0,0));
				        cyl.setRotate(90);
				        world.getChildren().add(cyl);
	    	
						//Tops
				        Sphere sphere = new Sphere(mapData.getTileWidth()/10);
				    	sphere.setDrawMode(DrawMode.FILL);
				        sphere.setMaterial(new PhongMaterial(Color.GREEN));
				    	sphere.setTranslateX(pt.getX() + mapData.getTileWidth()/2 + xs[k]);
				    	sphere.setTranslateY(pt.getY() + mapData.getTileHeight()/2 + ys[k]);
				    	sphere.setTranslateZ(-h/4);
				    	world.getChildren().add(sphere);
		        	}
		        	
		        } else { //Just Draw the combined Image
					// Fallback for other terrain types: the type's icon size is a fraction of the
					// tile, e.g. 0.5 on a 60-wide tile gives width 30 placed 15 in from pt. Only
					// fitWidth is set, so the image's own ratio sets the height.
					Image image = md.getTerrain(viewLevel)[i][j].getType().getIcon();
					if (image != null) {
						ImageView iv = new ImageView(image);
						double w = mapData.getTileWidth() * md.getTerrain(viewLevel)[i][j].getType().getIconSize();
						double ht = mapData.getTileHeight() * md.getTerrain(viewLevel)[i][j].getType().getIconSize();
						iv.setX(pt.getX() + (mapData.getTileWidth()-w)/2);
						iv.setY(pt.getY() + (mapData.getTileHeight()-ht)/2);
						iv.setFitWidth(w);
						iv.setPreserveRatio(true);
						world.getChildren().add(iv);
					}
		        }
			}  //End Cols
		}//end Rows
	}

	/**
	 * Works only after drawTerrain has filled terrainPolygons, and i and j must lie inside that
	 * grid. The polygon's fill listener carries the color to the hex; the type's color is used and
	 * any per-cell background is ignored.
	 */
	public void updateTerrain(int i, int j, Terrain t) {
		terrainPolygons[i][j].setFill(t.getType().getBgColor());
	}
	
	/**
	 * Does not translate terrain.
	 * The offsets are subtracted from the computed position.
	 * @param x column of the terrain cell
	 * @param y row of the terrain cell
	 * @return the top-left position of the cell
	 */
	public Point2D calculateTerrainPointXY(int x, int y, double offseth, double offsetv, double hexWidth, double hexHeight) {
		// In COLUMNS layout, columns are 3/4 of a width apart and odd columns drop half a height.
		// For example, width 60, height 52, x 3, y 2 gives (135, 130). ROWS swaps the roles, and
		// any other orientation gives a plain square grid.
		if (mapData.getTileOrientation() == HexOrientation.COLUMNS) {
			return new Point2D( (x * hexWidth*3.0/4.0)-offseth,
								(y*hexHeight + (x%2 == 0 ? 0 : hexHeight/2) ) - offsetv);
		}
		if (mapData.getTileOrientation() == HexOrientation.ROWS)  {
			return new Point2D( (x * hexWidth + (y % 2 == 0 ? 0 : hexWidth/2))-offseth,
					y * hexHeight *3.0/4.0-offsetv);
		}
		return new Point2D(x * hexWidth-offseth, y * hexHeight-offsetv);
	}
	
    /**
     * The nesting order matters because each Xform's transform applies to everything below it. The
     * initial angles match those restored by the Z key.
     */
    private void buildCamera() {
        root.getChildren().add(cameraXform);
        cameraXform.getChildren().add(cameraXform2);
        cameraXform2.getChildren().add(cameraXform3);
        cameraXform3.getChildren().add(camera);
        cameraXform3.setRotateZ(180.0);
 
        camera.setNearClip(CAMERA_NEAR_CLIP);
        camera.setFarClip(CAMERA_FAR_CLIP);
        camera.setTranslateX(512); // Scene center
        camera.setTranslateY(384);
        camera.setTranslateZ(CAMERA_INITIAL_DISTANCE);
        cameraXform.ry.setAngle(CAMERA_INITIAL_Y_ANGLE);
        cameraXform.rx.setAngle(CAMERA_INITIAL_X_ANGLE);
    }
 
    private void handleMouse(Scene scene, final Node root) {
        // Seeds both the current and the previous position with the press point, so the first drag
        // delta is measured from where the button went down.
        scene.setOnMousePressed(me -> {
            mousePosX = me.getSceneX();
            mousePosY = me.getSceneY();
            mouseOldX = me.getSceneX();
            mouseOldY = me.getSceneY();
        });
        scene.setOnMouseDragged(me -> {
            mouseOldX = mousePosX;
            mouseOldY = mousePosY;
            mousePosX = me.getSceneX();
            mousePosY = me.getSceneY();
            mouseDeltaX = (mousePosX - mouseOldX);
            mouseDeltaY = (mousePosY - mouseOldY);
 
            double modifier = 1.0;
 
            if (me.isControlDown()) {
                modifier = CONTROL_MULTIPLIER;
            }
            if (me.isShiftDown()) {
                modifier = SHIFT_MULTIPLIER;
            }
            // With the primary button, horizontal drag turns the rig about Y and vertical drag
            // turns it about X. For example, 20 px right with Shift held lowers ry by 200 degrees.
            if (me.isPrimaryButtonDown()) {
                cameraXform.ry.setAngle(cameraXform.ry.getAngle() -
                        mouseDeltaX * modifier * ROTATION_SPEED);
                cameraXform.rx.setAngle(cameraXform.rx.getAngle() +
                        mouseDeltaY * modifier * ROTATION_SPEED);
            }
            else if (me.isSecondaryButtonDown()) {
                // With the secondary button, only horizontal movement changes the dolly distance.
                double z = camera.getTranslateZ();
                double newZ = z + mouseDeltaX * MOUSE_SPEED * modifier;
                camera.setTranslateZ(newZ);
            }
            else if (me.isMiddleButtonDown()) {
                // With the middle button, the drag pans the rig by moving cameraXform2's
                // translation.
                cameraXform2.t.setX(cameraXform2.t.getX() +
                        mouseDeltaX * MOUSE_SPEED * modifier * TRACK_SPEED);
                cameraXform2.t.setY(cameraXform2.t.getY() +
                        mouseDeltaY * MOUSE_SPEED * modifier * TRACK_SPEED);
            }
        });
    }
 
    private void handleKeyboard(Scene scene, final Node root) {
        // Z restores the initial view and O a straight-on angle; both clear the pan but leave the
        // camera distance unchanged. All other keys are ignored.
        scene.setOnKeyPressed(event -> {
            switch (event.getCode()) {
                case Z:
                    cameraXform2.t.setX(0.0);
                    cameraXform2.t.setY(0.0);
                    cameraXform.ry.setAngle(180.0);
                    cameraXform.rx.setAngle(-230.0);
                    break;
                case O:
                    cameraXform2.t.setX(0.0);
                    cameraXform2.t.setY(0.0);
                    cameraXform.ry.setAngle(180.0);
                    cameraXform.rx.setAngle(180.0);
                    break;
            }
        });
    }
 
    public static void main(String[] args) {
        // launch builds the application through the public no-arg constructor and returns only
        // when the application exits.
        launch(args);
    }
}
