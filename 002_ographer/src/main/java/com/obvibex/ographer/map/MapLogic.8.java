package com.obvibex.ographer.map;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.task.GenerateEmpiresTask;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.undo.PointInt;
import com.obvibex.ographer.undo.UndoAction;
import com.obvibex.ographer.undo.UndoActionGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.util.Pair;

public class MapLogic {     
       
    private static void generateRegionRoadsMakeRoadsForRemainingFeatures(MapUI mapUI,
            final UndoActionGroup uag, final boolean useCurves, final boolean fractalize,
            HashSet<Point2D> featurePoints, Map<Double, Pair<Point2D, Point2D>> distancesToFeatures, List<Point2D> roadPoints, MapLayer roadsLayer, javafx.scene.paint.Color color) {
        // The map is refilled on every call because roadPoints and featurePoints change after each
        // road is added.
        distancesToFeatures.clear();
        //add distance between each city to a map sorted by distance so equidistances don't overwrite each other, but later are used
        for(Point2D apt : roadPoints){
            for(Point2D bpt : featurePoints){
                if(apt != bpt){ //don't try to connect something to itself
                    // The random fraction below 1 keeps equal distances from landing on the same
                    // TreeMap key and overwriting each other; it also breaks ties randomly. A road
                    // point that is also a feature point is skipped only when it is the same
                    // object.
                    distancesToFeatures.put( (apt.distance(bpt))+Math.random(), new Pair(apt,bpt) );
                }
            }
        }

        // Throws if no pair was added, e.g. when featurePoints is empty or holds only the road
        // point objects themselves. Being a TreeMap, the first key is the shortest distance.
        Double minDistance = distancesToFeatures.keySet().iterator().next();
        Pair<Point2D,Point2D> minDistanceFeatures = distancesToFeatures.get(minDistance);

        //draw path between the closest road point and feature
        Path p = new Path();
        Point2D pt1 = minDistanceFeatures.getKey();
        Point2D pt2 = minDistanceFeatures.getValue();

        p.getElements().add( new MoveTo(pt1.getX(), pt1.getY()));
        p.getElements().add( new LineTo(pt2.getX(), pt2.getY()));

        // Curves also fractalize first (with strength 0.3 instead of 1) so a long segment is split
        // before being bent; a single long segment with random control points could bend badly.
        if( fractalize || useCurves ){ //if using curves do this too so extreme cases don't occur
            p = fractalize(p, 150, useCurves ? 0.3 : 1);
        }
        if( useCurves ){
            p = convertLineToCurve(p, 0.3);
        }
        
        MapShape ms = new MapShape( mapUI.viewLevel, mapUI.viewLevel, p, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false, "road",
                        0, 0, 0, 0, true, true, true, true, roadsLayer );
        // Stroke is set after the MapShape is built from p; this works because p is the same Path
        // object that ms holds.
        p.setStrokeWidth(.05);
        p.setStroke(color);
        mapUI.getMapData().getShapes().add( ms );

        //create UndoAction
        uag.addAction(new UndoAction(UndoAction.Action.ADD,
                        UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));

        //adjust featurePoints and roadpoints
        roadPoints.add(pt2);
        // Moving the reached feature into roadPoints lets the next call connect from it, so
        // repeated calls grow one network until featurePoints is empty.
        featurePoints.remove(pt2);        
    }    

    private static void generateRegionRoadsMakeRoadForSelectedFeature(MapUI mapUI, final UndoActionGroup uag, Feature selectedFeature, 
            final boolean useCurves, final boolean fractalize,
            HashSet<Point2D> featurePoints, List<Point2D> roadPoints, MapLayer roadsLayer, javafx.scene.paint.Color color) {
        
        Point2D fPoint = selectedFeature.getLocation(mapUI.viewLevel);
        Point2D closestPt = null;
        double closestDistance = Double.MAX_VALUE;
        for(Point2D apt : roadPoints){
            double distance = apt.distance(fPoint);
            // Points within 150 model units (half a hex) are ignored, so the feature never
            // connects to itself or to something in its own hex. If nothing lies farther away,
            // closestPt stays null and building the LineTo below throws.
            if( distance < closestDistance && distance > 150 ){
                closestPt = apt;
                closestDistance = distance;
            }
        }
        for(Point2D apt : featurePoints){
            double distance = apt.distance(fPoint);
            if(  distance < closestDistance && distance > 150 ){
                closestPt = apt;
                closestDistance = distance;
            }
        }
        
        Path p = new Path();
        p.getElements().add( new MoveTo(fPoint.getX(), fPoint.getY()));
        p.getElements().add( new LineTo(closestPt.getX(), closestPt.getY()));        
        if( fractalize || useCurves ){ //if using curves do this too so extreme cases don't occur
            p = fractalize(p, 150, useCurves ? 0.3 : 1);
        }
        if( useCurves ){
            p = convertLineToCurve(p, 0.3);
        }
        
        MapShape ms = new MapShape( mapUI.viewLevel, mapUI.viewLevel, p, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false, "road",
        0, 0, 0, 0, true, true, true, true, roadsLayer );
        p.setStrokeWidth(.05);
        p.setStroke(color);
        mapUI.getMapData().getShapes().add( ms );    
        
        //create UndoAction
        uag.addAction(new UndoAction(UndoAction.Action.ADD,
                      UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));        
    }      
    
    /**
     * Keys are distance plus a random value in [0,1), kept in ascending order by the TreeMap, so
     * the first entry is roughly the closest pair.
     */
    private static Map<Double, Pair<Point2D, Point2D>> generateRegionRoadsComputeDistancesToFeatures(HashSet<Point2D> featurePoints) {
        Map<Double,Pair<Point2D,Point2D>> distancesToFeatures = new TreeMap<>();
        //add distance between each city to a map sorted by distance so equidistances don't overwrite each other, but later are used
        for(Point2D apt : featurePoints){
            for(Point2D bpt : featurePoints){
                if(apt != bpt){ //don't try to connect something to itself
                    // Each unordered pair goes in twice (a to b and b to a), with different random
                    // offsets. The first key may come from either direction.
                    distancesToFeatures.put( (apt.distance(bpt)) + Math.random(), new Pair(apt,bpt) );
                }
            }
        }
        return distancesToFeatures;
    }

    private static void generateRegionRoadsMakeFirstRoad(MapUI mapUI, final UndoActionGroup uag, final boolean useCurves, final boolean fractalize,
            HashSet<Point2D> featurePoints, Map<Double, Pair<Point2D, Point2D>> distancesToFeatures, List<Point2D> roadPoints, MapLayer roadsLayer, javafx.scene.paint.Color color) {
        
        //get the pair of features with the shortest distance
        Double minDistance = distancesToFeatures.keySet().iterator().next();
        Pair<Point2D,Point2D> minDistanceFeatures = distancesToFeatures.get(minDistance);
        
        //draw path between the two closest features
        Path p = new Path();
        Point2D pt1 = minDistanceFeatures.getKey();
        Point2D pt2 = minDistanceFeatures.getValue();

        p.getElements().add( new MoveTo(pt1.getX(), pt1.getY()));
        p.getElements().add( new LineTo(pt2.getX(), pt2.getY()));
        if( fractalize || useCurves ){ //if using curves do this too so extreme cases don't occur
            p = fractalize(p, 150, useCurves ? 0.3 : 1);
        }
        if( useCurves ){
            p = convertLineToCurve(p, 0.3);
        }
        
        MapShape ms = new MapShape( mapUI.viewLevel, mapUI.viewLevel, p, MapShape.CreationType.BASIC, MapShape.StrokeType.SIMPLE, false, "road",
        0, 0, 0, 0, true, true, true, true, roadsLayer );
        p.setStrokeWidth(.05);
        p.setStroke(color);
        mapUI.getMapData().getShapes().add( ms );
        
        //adjust featurePoints and roadpoints
        roadPoints.add(pt1);
        roadPoints.add(pt2);
        // Both ends of the first road now count as network points and are taken out of the
        // unconnected set.
        featurePoints.remove(pt1);
        featurePoints.remove(pt2);
        
        //create UndoAction
        uag.addAction(new UndoAction(UndoAction.Action.ADD,
                   UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));        
    }

    private static HashSet<Point2D> getFeaturePointsFiltered(MapUI mapUI, final boolean includeVillages, final boolean includeRuins, 
            List<Point2D> roadTerrainPoints){
        
        HashSet<Point2D> featurePoints = new HashSet<>();

        ////Filter out all towns, cities, villages, etc that are in water or in previous "roadPoints"
        for(Feature f : mapUI.getMapData().getFeatures()){
            final Point2D fpt = f.getLocation(mapUI.viewLevel);
                            
            PointInt tpt =  mapUI.getTerrainFromModelPt(fpt.getX(), fpt.getY());
            
            // Features standing on water terrain are never connected by roads.
            if( mapUI.getMapData().getTerrain(mapUI.viewLevel)[tpt.getX()][tpt.getY()].getTypeName().toLowerCase().contains("water")){
                continue;
            }
            
            //add what we want as Features
            String fname = f.getTypeName().toLowerCase(); //abuse naming convention

            if( fname.contains("town") || fname.contains("city") || fname.contains("capital") || fname.contains("castle")){  //abuse naming convention while not ideal, at least just one place to change
                PointInt modelPair = mapUI.getMapData().getTerrainFromModelPt(f.getLocation(mapUI.viewLevel).getX(), f.getLocation(mapUI.viewLevel).getY());
                Point2D pt = new Point2D(modelPair.getX(), modelPair.getY());
                // roadTerrainPoints holds terrain grid coordinates, so the feature's model
                // location is converted the same way before comparing. Features in a hex where a
                // road already ends are skipped, yet the model location is what gets stored.
                if(!roadTerrainPoints.contains(pt))
                    featurePoints.add( f.getLocation(mapUI.viewLevel) );
            }
            else if( (includeVillages && fname.contains("village")) || (fname.contains("fort")) ){  //abuse naming convention, at least just one place to change
                PointInt modelPair = mapUI.getMapData().getTerrainFromModelPt(f.getLocation(mapUI.viewLevel).getX(), f.getLocation(mapUI.viewLevel).getY());
                Point2D pt = new Point2D(modelPair.getX(), modelPair.getY());
                if(!roadTerrainPoints.contains(pt))
                    featurePoints.add( f.getLocation(mapUI.viewLevel) );
            }
            else if( (includeRuins && fname.contains("ruins")) ){ //abuse naming convention, at least just one place to change
                PointInt modelPair = mapUI.getMapData().getTerrainFromModelPt(f.getLocation(mapUI.viewLevel).getX(), f.getLocation(mapUI.viewLevel).getY());
                Point2D pt = new Point2D(modelPair.getX(), modelPair.getY());
                if(!roadTerrainPoints.contains(pt))
                    featurePoints.add( f.getLocation(mapUI.viewLevel) );
            }
        }
        return featurePoints;
    }

    /**
     * Returns the terrain grid cells of the first and last element of every Path tagged road. A
     * road can add the same cell more than once, and a cell can appear for several roads.
     */
    private static List<Point2D> getRoadEndPointsByTerrainCoords(MapUI mapUI) {
        List<Point2D> endPointsByTerrainCoord = new ArrayList<>();
        for(MapShape ms : mapUI.getMapData().getShapes()){
            if( ms.getTags().toLowerCase().contains("road") && ms.getShape() instanceof Path){
                Path p = (Path)ms.getShape();
                
                // A path made of only a MoveTo has no ending apart from its start and is skipped.
                if( p.getElements().size() > 1 ){  //don't bother with single point MoveTo
                    //get beginning point
                    if( p.getElements().get(0) instanceof MoveTo ){
                        MoveTo mt = (MoveTo)p.getElements().get(0);
                        final PointInt modelPair = mapUI.getMapData().getTerrainFromModelPt(mt.getX(), mt.getY());
                        endPointsByTerrainCoord.add(new Point2D(modelPair.getX(), modelPair.getY()));
                    }
                    else if( p.getElements().get(0) instanceof LineTo ){
                        LineTo mt = (LineTo)p.getElements().get(0);
                        final PointInt modelPair = mapUI.getMapData().getTerrainFromModelPt(mt.getX(), mt.getY());
                        endPointsByTerrainCoord.add(new Point2D(modelPair.getX(), modelPair.getY()));
                    }
                    else if( p.getElements().get(0) instanceof CubicCurveTo ){
                        CubicCurveTo mt = (CubicCurveTo)p.getElements().get(0);
                        final PointInt modelPair = mapUI.getMapData().getTerrainFromModelPt(mt.getX(), mt.getY());
                        endPointsByTerrainCoord.add(new Point2D(modelPair.getX(), modelPair.getY()));
                    }
                    
                    if( p.getElements().get(p.getElements().size()-1) instanceof MoveTo ){
                        MoveTo mt = (MoveTo)p.getElements().get(p.getElements().size()-1);
                        final PointInt modelPair = mapUI.getMapData().getTerrainFromModelPt(mt.getX(), mt.getY());
                        endPointsByTerrainCoord.add(new Point2D(modelPair.getX(), modelPair.getY()));
                    }
                    else if( p.getElements().get(p.getElements().size()-1) instanceof LineTo ){
                        LineTo mt = (LineTo)p.getElements().get(p.getElements().size()-1);
                        final PointInt modelPair = mapUI.getMapData().getTerrainFromModelPt(mt.getX(), mt.getY());
                        endPointsByTerrainCoord.add(new Point2D(modelPair.getX(), modelPair.getY()));
                    }
                    else if( p.getElements().get(p.getElements().size()-1) instanceof CubicCurveTo ){
                        CubicCurveTo mt = (CubicCurveTo)p.getElements().get(p.getElements().size()-1);
                        final PointInt modelPair = mapUI.getMapData().getTerrainFromModelPt(mt.getX(), mt.getY());
                        endPointsByTerrainCoord.add(new Point2D(modelPair.getX(), modelPair.getY()));
                    }                    
                }
            }
        }
        return endPointsByTerrainCoord;
    }

    /**
     * Expects a MoveTo followed only by LineTo elements, as fractalize or a plain two-point path
     * produce; any other element causes a ClassCastException.
     */
    private static Path convertLineToCurve(Path input, double maxControlChangePercent){
        Path out = new Path();
        MoveTo first = (MoveTo)input.getElements().get(0);
        out.getElements().add(new MoveTo(first.getX(), first.getY()));
        
        double priorX = first.getX();
        double priorY = first.getY();
        
        for(int i=1; i<input.getElements().size(); i++){
            LineTo line = (LineTo)input.getElements().get(i);
            Point2D linePt = new Point2D(line.getX(), line.getY());
            //compute curve
            double halfx = priorX + ((line.getX()-priorX)/2);
            double halfy = priorY + ((line.getY()-priorY)/2);
            // Each control point is placed at random in a square centred on the segment midpoint
            // whose side is 300*maxControlChangePercent; with 0.3 that means plus or minus 45
            // units on each axis.
            double control1x = (halfx- (300*maxControlChangePercent/2)) 
                               + ( (300*maxControlChangePercent)*Math.random()) ;
            double control1y = (halfy- (300*maxControlChangePercent/2))
                               + ( (300*maxControlChangePercent)*Math.random() );
            double control2x = (halfx- (300*maxControlChangePercent/2)) 
                               + ( (300*maxControlChangePercent)*Math.random()) ;
            double control2y = (halfy- (300*maxControlChangePercent/2)) 
                               + ( (300*maxControlChangePercent)*Math.random() );
            //make sure control x,y pts aren't farther from the LineEndpoint than the other, and switch coords if necessary
            if(linePt.distance(control2x, control2y) < linePt.distance(control1x, control1y)){
                double tempx = control1x;
                double tempy = control1y;
                control1x = control2x;
                control1y = control2y;
                control2x = tempx;
                control2y = tempy;
            }
            CubicCurveTo curve = new CubicCurveTo(control1x, control1y, control2x, control2y, line.getX(), line.getY());
            out.getElements().add(curve);
            priorX = line.getX();
            priorY = line.getY();            
        }
        
        return out;
    }

    public static void genHexCrawlLocations(Worldographer worldographer, GenerateEmpiresTask task, MapUI mapUI, UndoActionGroup uag, Random r, double landFreq, double waterFreq) {

        //Collect points that already have features on the World level so we don't add to them
        Set<Point2D> terrainWithLocations = new HashSet<>();

        // These are World-level model locations, so the exact-match test below only lines up with
        // hex centres computed at that level.
        for( Feature f : mapUI.getMapData().getFeatures()){
            terrainWithLocations.add( f.getLocation(ViewLevel.WORLD) );
        }
        
        for(int x=0; x<mapUI.getMapData().getTerrain(mapUI.viewLevel).length; x++){
            // x runs over columns, so the message shows the percentage of columns done, e.g. x=25
            // of 100 gives 25.0.
            if( task != null ) task.updateMessage("Generating Hex Crawl locations:" + (100*(double)x/(double)mapUI.getMapData().getTerrain(mapUI.viewLevel).length) );
            for(int y=0; y<mapUI.getMapData().getTerrain(mapUI.viewLevel)[x].length; y++){
                //approximately yield freq# of points
                if( mapUI.getMapData().getTerrain(mapUI.viewLevel)[x][y].getTypeName().toLowerCase().contains("water") ){
                    // Each hex is chosen with probability waterFreq or landFreq, so the expected
                    // count is roughly freq times the number of hexes of that kind.
                    if(r.nextDouble() > waterFreq){
                        continue;
                    }
                }else{
                    if(r.nextDouble() > landFreq){
                        continue;
                    }                    
                }
                
                //center of the hex in model coordinates
                double tlocx = x*300*3/4 + 150;
                double tlocy = y*300 + (x % 2 == 0 ? 0 : 150) + 150;
                // Row orientation swaps the axes: odd rows shift right by 150 and rows sit 225
                // apart.
                if(mapUI.getMapData().getTileOrientation() == HexOrientation.ROWS){
                    tlocx = x*300 + (y % 2 == 0 ? 0 : 150) + 150;
                    tlocy = y*300*3/4 + 150;                            
                }        

                //Actually Generate Hexcrawl Location point
                if( !terrainWithLocations.contains(new Point2D(tlocx, tlocy)) ){
                    String level = "Minor";
                    // Both draws are independent: 0.5 chance of Medium or better, then 0.4 of that
                    // becomes Major, so about 50% Minor, 30% Medium (0.5*0.6) and 20% Major
                    // (0.5*0.4).
                    if(Math.random() < .5){ level = "Medium"; //quick and dirty 50% minor, 30% medium, 20% major
                        if(Math.random() < .4){ level = "Major"; }
                    }
                    getHexCrawlLocation(new Point2D(tlocx,tlocy), mapUI.getMapData().getTerrain(mapUI.viewLevel)[x][y], mapUI.getMapData(),  ViewLevel.WORLD, worldographer, level, uag, false);           
                }
            }
        }
    }
}
