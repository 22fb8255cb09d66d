/*
 * Holds everything one map contains: a terrain grid for each view level, sparse terrain placed on
 * named layers, notes, features, shapes, labels, their styles, and the grid, numbering, trace,
 * blur, show and view-level settings. A map is built either from a MapDataSetup or as a copy of
 * another MapData that keeps only one level's terrain grid. Helpers convert between tile indices
 * and 300-unit model points, and between view levels using the view's factors and offsets.
 * changeTerrain uses the parent and children coordinate helpers to carry a tile edit between
 * WORLD, CONTINENT and KINGDOM, recording every modified tile in one shared UndoActionGroup.
 */
package com.obvibex.ographer.map;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.generator.world.WorldAndNameData;
import com.obvibex.ographer.generator.world.WorldSimulator;
import com.obvibex.ographer.information.Information;
import com.obvibex.ographer.map.component.BlurData;
import com.obvibex.ographer.map.component.GridData;
import com.obvibex.ographer.map.component.NumberingData;
import com.obvibex.ographer.map.component.ShowData;
import com.obvibex.ographer.map.component.TraceData;
import com.obvibex.ographer.map.component.ViewLevelData;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.FeatureType;
import com.obvibex.ographer.model.typesstyles.LabelStyle;
import com.obvibex.ographer.model.typesstyles.ResourceType;
import com.obvibex.ographer.model.typesstyles.ShapeStyle;
import com.obvibex.ographer.model.typesstyles.TerrainType;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.toolbox.WLogger;
import com.obvibex.ographer.undo.Point;
import com.obvibex.ographer.undo.PointInt;
import com.obvibex.ographer.undo.UndoAction;
import com.obvibex.ographer.undo.UndoActionGroup;
import com.obvibex.ographer.undo.UndoRedoHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.util.Pair;

/**
 * Represents the contents of the entire Map.
 * Holds the terrain of each view level, layers, notes, features, shapes, labels
 * and the display settings (view levels, grid, numbering, trace, blur, show options).
 */
public class MapData {	
    
        /**
         * This object contains all information on the view levels of a map.
         */
        private ViewLevelData view = new ViewLevelData();

        //This holds a reference to any trace image that might be loaded,
        //including any offset.
        private TraceData trace = new TraceData();

        //All the grid data for this map.
        private GridData grid = new GridData();

        //Holds the options for the background blur.
        private BlurData blur = new BlurData();

        //This determines all of the options for hiding or showing things on in the app.
        private ShowData show = new ShowData();

        //All the numbering information for this map.
        private NumberingData numbering = new NumberingData();
	
        //Map key information
        private final MapKeySettings mapKeySettings;

        /**
         * Per-map information entries; the setup constructor generates them when the setup
         * supplies none.
         */
        private List<Information> information;
        private File file = null;
        /**
         * Set only through setWorldSimulator and returned by its getter; nothing else in this
         * class reads it.
         */
        private WorldSimulator worldSimulator;
        //Arrays containing all the Terrain information.  Each "ViewLevel" (map zoom
        //level) has its own tile array.
        private Terrain[][] terrainWorldLevel;
        /**
         * Each grid is indexed [x][y]: changeTerrain bounds x by the outer length and y by the
         * length of row 0. A level the map lacks stays null, and most methods skip a level whose
         * grid is null.
         */
        private Terrain[][] terrainContinentLevel;
        private Terrain[][] terrainKingdomLevel;
        private Terrain[][] terrainProvinceLevel;
        private Terrain[][] terrainBattlematLevel;
        private Terrain[][] terrainSettlementLevel;

        //Cosmic level for planets and StarSystems
        private Terrain[][] terrainCosmicLevel;

        /**
         * Terrain placed on a MapLayer instead of the level grids, keyed by point; both
         * constructors tell each Terrain its layer and point.
         */
        private Map<MapLayer, Map<Point, Terrain>> extraTerrainByLayer;

        //Any attached notes.
        private Set<Note> notes;

        //Color of Fog of War
        private Color maskColor = Color.GRAY;

        /**
         * COLUMNS, ROWS or SQUARE; picks the formulas in the parent, children and model-point
         * conversions.
         */
        private HexOrientation hexOrientation;
        private MapProjection mapProjection;

        /**
         * Ordered list of layers; getOrCreateMapLayer inserts new layers by index into this list
         * and mirrors the insert in the layers toolbox table.
         */
        private List<MapLayer> mapLayers;

        /**
         * Features, shapes and labels are plain lists owned by this map; the copy constructor
         * fills them with clones.
         */
        private List<Feature> features;
        private List<MapShape> shapes;
        private List<MapLabel> labels;

        /**
         * Tile display size, changed only through setTileWidthHeight, which can derive one side
         * from the other.
         */
        private double hexWidth;
        private double hexHeight;
        /**
         * Style maps keyed by style name; the copy constructor shares these maps with its source
         * rather than copying them.
         */
        private Map<String, LabelStyle> labelStyles;
        private Map<String, ShapeStyle> shapeStyles;

        /**
         * Takes grids and collections from the setup mostly by reference, then fills in defaults:
         * layers, registered categories, information and map key settings. The show, view, grid,
         * numbering and trace settings are applied into this map's own objects. Blur, by contrast,
         * is replaced with the setup's object. Finally, each extra terrain is bound to its layer
         * and point.
         */
        public MapData(MapDataSetup setup) {
            terrainSettlementLevel     = setup.settlementTerrain;
            terrainBattlematLevel      = setup.battleMatTerrain;
            terrainCosmicLevel         = setup.cosmicTerrain;
            terrainWorldLevel          = setup.worldTerrain;
            terrainKingdomLevel        = setup.kingdomTerrain;
            terrainProvinceLevel       = setup.provinceTerrain;
            terrainContinentLevel      = setup.continentTerrain;
            extraTerrainByLayer        = setup.extraTerrainByLayer;
            labelStyles                = setup.labelStyles;
            shapeStyles                = setup.shapeStyles;

            // The field has no initializer, so it is always null here and a new set is made; the
            // setup's notes are then copied into it, which requires setup.notes to be non-null.
            if( notes == null ) notes = new HashSet<>();
            notes.addAll( setup.notes ); 

            setMapLayers( setup.mapLayers );

            // Without layers from the setup, eight default layers are created in this fixed order,
            // from Labels down to Below All. getOrCreateMapLayer matches these names
            // case-insensitively when placing new layers.
            if( getMapLayers() == null ) {
                setMapLayers( new ArrayList<>() );
                getMapLayers().add( new MapLayer( "Labels" ) );
                getMapLayers().add( new MapLayer( "Grid" ) );
                getMapLayers().add( new MapLayer( "Features" ) );
                getMapLayers().add( new MapLayer( "Above Terrain" ) );
                getMapLayers().add( new MapLayer( "Terrain Land" ) );
                getMapLayers().add( new MapLayer( "Above Water" ) );
                getMapLayers().add( new MapLayer( "Terrain Water" ) );
                getMapLayers().add( new MapLayer( "Below All" ) );
            }

            // Registers the category prefix of every known terrain type in the shared
            // Worldographer list. The prefix is the text before the first "/", so "Hills/Rocky"
            // adds "Hills". Names with no slash, or with a slash at index 0, add nothing, and the
            // contains check keeps the list free of duplicates.
            for( TerrainType tt : Terrain.terrainTypes.values() ) {
                int index = tt.getType().indexOf( "/" );
                if( index > 0 ) {
                    String cat = tt.getType().substring( 0, index );
                    if( !Worldographer.terrainCategories.contains( cat ) )
                        Worldographer.terrainCategories.add( cat );   
                }
            }

            // Feature categories come from the static Feature.featureTypes table, not from the
            // features just set; the "/" prefix rule matches the terrain loop above.
            setFeatures( setup.features );
            for( FeatureType ft : Feature.featureTypes.values() ) {
                int index = ft.getType().indexOf( "/" );
                if( index > 0 ) {
                    String cat = ft.getType().substring( 0, index );
                    if( !Worldographer.featureCategories.contains( cat ) )
                        Worldographer.featureCategories.add( cat );   
                }
            }

            setShapes( setup.shapes );
            setLabels( setup.labels );

            hexWidth = setup.hexWidth;
            hexHeight = setup.hexHeight;
            hexOrientation = setup.hexOrientation;
            mapProjection = setup.mapProjection;

            // Show, view, grid and numbering copy the setup's values into the objects already held
            // here. The view also receives this map, so it must run after the fields above are
            // set.
            getShow().apply(setup.show);
            getView().apply(setup.view, this);
            getGrid().apply(setup.grid);
            getNumbering().apply(setup.numbering);
            blur = setup.blur;
                
            // When the setup has no information, settlement, battlemat and cosmic maps are given
            // zero nations, checked in that order. Any other map uses setup.numNations.
            information = setup.information;
            if (information == null) {
                if (terrainSettlementLevel != null) {
                    information = WorldAndNameData.generateAllInfo(0);
                } else if (terrainBattlematLevel != null) {
                    information = WorldAndNameData.generateAllInfo(0);
                } else if (terrainCosmicLevel != null) {
                    information = WorldAndNameData.generateAllInfo(0);
                } else {
                    information = WorldAndNameData.generateAllInfo(setup.numNations);
                }
            }
            
            getTrace().apply(setup.trace);

            // A null key setting in the setup gets a fresh MapKeySettings, so getMapKeySettings
            // never returns null from this constructor.
            if (setup.mapKeySettings == null) mapKeySettings = new MapKeySettings();
            else mapKeySettings = setup.mapKeySettings;

            // The field was assigned this same map at the top of the constructor, so each put
            // stores an entry back under its own key. The lasting effect is that every Terrain
            // learns its layer and point. This loop requires setup.extraTerrainByLayer to be
            // non-null.
            for (MapLayer mapLayer : setup.extraTerrainByLayer.keySet()) {
                getExtraTerrainByLayer().put(mapLayer, setup.extraTerrainByLayer.get(mapLayer));
                for (Point pt : setup.extraTerrainByLayer.get(mapLayer).keySet())
                    setup.extraTerrainByLayer.get(mapLayer).get(pt).setMapLayerAndLocation(new Pair<>(mapLayer, pt));
            }
        }

        /**
         * Creates a copy of source that holds the terrain of only the given view level.
         * @param source - map data to copy
         * @param viewLevel - view level whose terrain is taken over
         */
        public MapData(MapData source, ViewLevel viewLevel) {
            // Only the requested level's grid array is taken, and it is the source's own array, so
            // tile edits show up in both maps; every other level stays null.
            if (viewLevel == ViewLevel.SETTLEMENT) terrainSettlementLevel = source.getTerrain(ViewLevel.SETTLEMENT);
            if (viewLevel == ViewLevel.BATTLEMAT) terrainBattlematLevel = source.getTerrain(ViewLevel.BATTLEMAT);
            if (viewLevel == ViewLevel.COSMIC) terrainCosmicLevel = source.getTerrain(ViewLevel.COSMIC);
            if (viewLevel == ViewLevel.WORLD) terrainWorldLevel = source.getTerrain(ViewLevel.WORLD);
            if (viewLevel == ViewLevel.KINGDOM) terrainKingdomLevel = source.getTerrain(ViewLevel.KINGDOM);
            if (viewLevel == ViewLevel.CONTINENT) terrainContinentLevel = source.getTerrain(ViewLevel.CONTINENT);
            if (viewLevel == ViewLevel.PROVINCE) terrainProvinceLevel = source.getTerrain(ViewLevel.PROVINCE);

            // Layers are recreated by name, so the copy has its own MapLayer objects.
            // destLayersMap lets the extra-terrain copy below find each new layer by the source
            // layer's name; with duplicate names, the last layer wins.
            List<MapLayer> destLayers = new ArrayList<>();
            Map<String, MapLayer> destLayersMap = new HashMap<>();
            for (MapLayer layer : source.getMapLayers()) {
                MapLayer ml = new MapLayer(layer.getName());
                destLayers.add(ml);
                destLayersMap.put(layer.getName(), ml);
            }
            setMapLayers(destLayers);

            // Extra terrain is copied in depth: a new Point and a cloned Terrain go under the
            // matching new layer, creating that layer's point map on first use.
            Map<MapLayer, Map<Point, Terrain>> destExtraTerrainByLayer = new HashMap<>();
            for (MapLayer mapLayer : source.extraTerrainByLayer.keySet()) {
                MapLayer destLayer = destLayersMap.get(mapLayer.getName());
                Map<Point, Terrain> destExtraTerrainOneLayer = destExtraTerrainByLayer.get(destLayer);
                if (destExtraTerrainOneLayer == null) {
                    destExtraTerrainOneLayer = new HashMap<>();
                    destExtraTerrainByLayer.put(destLayer, destExtraTerrainOneLayer);
                }
                for (Point pt : source.extraTerrainByLayer.get(mapLayer).keySet()) {
                    Terrain t = source.extraTerrainByLayer.get(mapLayer).get(pt);
                    destExtraTerrainOneLayer.put(new Point(pt.getX(), pt.getY()), t.clone());
                }
            }
            extraTerrainByLayer = destExtraTerrainByLayer;

            labelStyles = source.getLabelStyles();
            shapeStyles = source.getShapeStyles();

            // Notes, features, shapes and labels are cloned one by one, so moving an object in the
            // copy leaves the source unchanged.
            Set<Note> destNotes = new HashSet<>();
            for (Note n : source.getNotes()) destNotes.add((Note)n.clone());
            setNotes(destNotes);

            List<Feature> destFeatures = new ArrayList<>();
            for (Feature f : source.getFeatures()) destFeatures.add(f.clone());
            setFeatures(destFeatures);

            List<MapShape> destShapes = new ArrayList<>();
            for (MapShape x : source.getShapes()) destShapes.add(x.clone());
            setShapes(destShapes);

            List<MapLabel> destLabels = new ArrayList<>();
            for (MapLabel l : source.getLabels()) destLabels.add(l.clone());
            setLabels(destLabels);

            hexWidth = source.hexWidth;
            hexHeight = source.hexHeight;
            hexOrientation = source.hexOrientation;
            mapProjection = source.mapProjection;
            
            
            
            // Only these seven show flags are carried over; any other show setting keeps
            // ShowData's defaults.
            ShowData showData = new ShowData();
            showData.setFeatureLabels(source.show.isFeatureLabels());
            showData.setGMOnly(source.show.isGMOnly());
            showData.setGMOnlyGlow(source.show.isGMOnlyGlow());
            showData.setGrid(source.show.isGrid());
            showData.setGridNumbers(source.show.isGridNumbers());
            showData.setShadows(source.show.isShadows());
            showData.setNotes(source.show.isNotes());
            show = showData;
            
            // A fresh ViewLevelData is used, so the factors and offsets that
            // calculateCoordinateAtNewLevel and the parent and children helpers read come from its
            // defaults, not from the source.
            ViewLevelData viewLevelData = new ViewLevelData();
            view = viewLevelData;

            GridData gridData = new GridData();
            gridData.setOffsetX(source.grid.getOffsetX());
            gridData.setOffsetY(source.grid.getOffsetY());
            gridData.setSquare(source.grid.getSquare());
            gridData.setSquareHeight(source.grid.getSquareHeight());
            gridData.setSquareWidth(source.grid.getSquareWidth());
            gridData.width = source.grid.getWidth();
            gridData.color = source.grid.getColor();
            grid = gridData;
            
            NumberingData numberingData = new NumberingData();
            numberingData.setFirstColumn(source.numbering.getFirstColumn());
            numberingData.setFirstRow(source.numbering.getFirstRow());
            numberingData.setFontColor(source.numbering.getFontColor());
            numberingData.setFontName(source.numbering.getFontName());
            numberingData.setFontSize(source.numbering.getFontSize());
            numberingData.setFontStyle(source.numbering.getFontStyle());
            numberingData.setPosition(source.numbering.getPosition());
            numberingData.setPrePadNums(source.numbering.getPrePadNums());
            numberingData.setOrder(source.numbering.getOrder());
            numberingData.setSeparator(source.numbering.getSeparator());
            numbering = numberingData;
            
            // This replaces the grid and numbering copies built just above with the source's own
            // objects, so from here on both maps share them.
            grid = source.getGrid();
            numbering = source.numbering;

            // Information and trace are shared with the source by reference.
            information = source.information;
            
            trace = source.trace;
            
            if (source.mapKeySettings == null) mapKeySettings = new MapKeySettings();
            else mapKeySettings = source.mapKeySettings;

            // Re-binds every cloned extra terrain to the new layer object and the new point, since
            // the clones came from terrain bound to the source's layers.
            for (MapLayer mapLayer : extraTerrainByLayer.keySet()) {
                for (Point pt : extraTerrainByLayer.get(mapLayer).keySet())
                    extraTerrainByLayer.get(mapLayer).get(pt).setMapLayerAndLocation(new Pair<>(mapLayer, pt));
            }
        }

    /**
     * The new handler is not stored by this class; it receives this map and the logger at
     * construction.
     */
    public void setupUndoRedoHandler(WLogger log) {
        new UndoRedoHandler(this, log);
    }

    public MapKeySettings getMapKeySettings() {
        return mapKeySettings;
    }

    public Map<String, LabelStyle> getLabelStyles() {
        return labelStyles;
    }

    public Map<String, ShapeStyle> getShapeStyles() {
        return shapeStyles;
    }

    public WorldSimulator getWorldSimulator() {
        return worldSimulator;
    }

    public void setWorldSimulator(WorldSimulator worldSimulator) {
        this.worldSimulator = worldSimulator;
    }

    /**
     * WORLD and any level not listed both fall to the default and return the world grid. The
     * result is null when the map lacks that level.
     */
    public Terrain[][] getTerrain(ViewLevel vl) {
        switch (vl) {
            case COSMIC:     return terrainCosmicLevel;
            case CONTINENT:  return terrainContinentLevel;
            case KINGDOM:    return terrainKingdomLevel;
            case PROVINCE:   return terrainProvinceLevel;
            case SETTLEMENT: return terrainSettlementLevel;
            case BATTLEMAT:  return terrainBattlematLevel;
            case WORLD:
            default:
                             return terrainWorldLevel;
        }
    }

    /**
     * Mirrors getTerrain: any level not listed writes the world grid.
     */
    public void setTerrain(Terrain[][] t, ViewLevel level) {
        switch (level) {
            case COSMIC:     terrainCosmicLevel     = t; break;
            case CONTINENT:  terrainContinentLevel  = t; break;
            case KINGDOM:    terrainKingdomLevel    = t; break;
            case PROVINCE:   terrainProvinceLevel   = t; break;
            case SETTLEMENT: terrainSettlementLevel = t; break;
            case BATTLEMAT:  terrainBattlematLevel  = t; break;
            case WORLD:
            default:
                             terrainWorldLevel      = t;
        }
    }

    public Map<MapLayer, Map<Point, Terrain>> getExtraTerrainByLayer() {
        return extraTerrainByLayer;
    }

    public void setExtraTerrainByLayer(Map<MapLayer, Map<Point, Terrain>> extraTerrainByLayer) {
        this.extraTerrainByLayer = extraTerrainByLayer;
    }

    /**
     * Linear, case-sensitive search by name; returns null when no layer matches, and key must be
     * non-null.
     */
    public MapLayer getMapLayer(String key) {
        for (MapLayer ml : getMapLayers()) {
            if (key.equals(ml.getName())) return ml;
        }
        return null;
    }

    /**
     * An exact, case-sensitive name match returns the existing layer. Otherwise the new layer is
     * inserted before the first layer whose name matches createAboveThisML ignoring case. For
     * example, with [Labels, Grid, Features] and "grid", the result is [Labels, new, Grid,
     * Features]. If no name matches, found stays 0 and the layer goes to the front of the list.
     */
    public MapLayer getOrCreateMapLayer(String key, String createAboveThisML) {
        for (MapLayer ml : getMapLayers()) {
            if (key.equals(ml.getName())) return ml;
        }
        //if ML is not found, create it and add it above createAboveThisML (or at the top if that is not found)
        MapLayer ml = new MapLayer(key);
        int found = 0;
        for (int i=0; i<getMapLayers().size(); ++i) {
            if (getMapLayers().get(i).getName().equalsIgnoreCase(createAboveThisML)) {
                found = i;
                break;
            }
        }
        getMapLayers().add(found, ml);
        // Keeps the layers toolbox table in step with mapLayers at the same index; this needs the
        // Worldographer window and its toolbox to exist.
        Worldographer.getWorldographer().layersToolbox.layersTableView.getItems().add(found, ml);
        return ml;
    }

    public List<MapLayer> getMapLayers() {
        return mapLayers;
    }

    public void setMapLayers(List<MapLayer> mapLayers) {
        this.mapLayers = mapLayers;
    }
        /**
         *
         * @param x - intXCoordinate At Current ViewLevel
         * @param y - intYCoordinate At Current ViewLevel
         * @param currentLevel - ViewLevel of current area (CONTINENT means parent is WORLD)
         * @param onlyReturnExactChildren - only return values that are exact on the provided coordinates
         * @return Point representing the coordinates of the hexagon one level above x, y 
         */    
        public Point2D getParentTerrainCoords(int x, int y, ViewLevel currentLevel, boolean onlyReturnExactChildren) {
            //Error condition, WORLD has no parent
            if (currentLevel == ViewLevel.WORLD)
                return null;
            // The ratio is the kingdom factor for every level except CONTINENT, which uses the
            // continent factor.
            int expansionRatio = getView().getKingdomFactor();
            if (currentLevel == ViewLevel.CONTINENT) {
                    expansionRatio = getView().getContinentFactor();
            }
            // Integer division: a ratio of 5 gives a half of 2.
            int halfExpansion = expansionRatio / 2;

            if (getTileOrientation() == HexOrientation.COLUMNS) {
                double parentX = x*1d/expansionRatio;
                // In the parent grid, odd columns sit half a tile lower, so the child y is shifted
                // by halfExpansion before dividing. With ratio 4, child (4,10) gives parentX 1,
                // which is odd, so parentY = (10-2)/4 = 2 and the result is (1,2). Child (8,6)
                // gives (2,1.5), which is not exact, so it returns null when exact children are
                // required. Otherwise the values are truncated by the int casts.
                double parentY = parentX % 2 == 0 ? y*1d/expansionRatio : (y-halfExpansion)*1d /expansionRatio;
                if (onlyReturnExactChildren && (parentX % 1 != 0 || parentY % 1 != 0))
                    return null;
                return new Point2D((int)parentX, (int)parentY);
            } else { //ROWS
                double parentY = y*1d/expansionRatio;
                // ROWS applies the same rule with the axes swapped: odd parent rows are shifted by
                // half a tile in x.
                double parentX = (parentY % 2 == 0) ? x*1d/expansionRatio : (x-halfExpansion)*1d /expansionRatio;
                if (onlyReturnExactChildren && (parentX % 1 != 0 || parentY % 1 != 0))
                    return null;
                return new Point2D((int)parentX, (int)parentY);
            }
        }
 

    /**
     * Sets the location at vl first; each later conversion reads that location. It then converts
     * the location to every level that has a grid, including vl itself, where the conversion
     * returns the same point. Finally it adds the feature and records one ADD action in the
     * caller's group. COSMIC is not among the levels converted.
     */
    public void addNewFeature(ViewLevel vl, UndoActionGroup uag, Feature f, double x, double y) {
        f.setLocation(vl, x, y);
        
        if (getTerrain(ViewLevel.CONTINENT) != null) updateFeatureLocationNewLevel(vl, ViewLevel.CONTINENT, f);
        if (getTerrain(ViewLevel.KINGDOM) != null) updateFeatureLocationNewLevel(vl, ViewLevel.KINGDOM, f);
        if (getTerrain(ViewLevel.PROVINCE) != null) updateFeatureLocationNewLevel(vl, ViewLevel.PROVINCE, f);
        if (getTerrain(ViewLevel.WORLD) != null) updateFeatureLocationNewLevel(vl, ViewLevel.WORLD, f);
        if (getTerrain(ViewLevel.SETTLEMENT) != null) updateFeatureLocationNewLevel(vl, ViewLevel.SETTLEMENT, f);
        if (getTerrain(ViewLevel.BATTLEMAT) != null) updateFeatureLocationNewLevel(vl, ViewLevel.BATTLEMAT, f);
        
        getFeatures().add(f);
        
        UndoAction ua = new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.FEATURE, f, null, null, null, null, null);
        uag.addAction(ua);
    }

    /**
     * Unlike addNewFeature, no location is set here; the note must already have one at vl, or the
     * conversions skip it.
     */
    public void addNewNote(ViewLevel vl, UndoActionGroup uag, Note n) {
        if (getTerrain(ViewLevel.CONTINENT) != null) updateNoteLocationNewLevel(vl, ViewLevel.CONTINENT, n);
        if (getTerrain(ViewLevel.KINGDOM) != null) updateNoteLocationNewLevel(vl, ViewLevel.KINGDOM, n);
        if (getTerrain(ViewLevel.PROVINCE) != null) updateNoteLocationNewLevel(vl, ViewLevel.PROVINCE, n);
        if (getTerrain(ViewLevel.WORLD) != null) updateNoteLocationNewLevel(vl, ViewLevel.WORLD, n);
        if (getTerrain(ViewLevel.SETTLEMENT) != null) updateNoteLocationNewLevel(vl, ViewLevel.SETTLEMENT, n);
        if (getTerrain(ViewLevel.BATTLEMAT) != null) updateNoteLocationNewLevel(vl, ViewLevel.BATTLEMAT, n);

        getNotes().add(n);
        
        UndoAction ua = new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.NOTE, n, null, null, null, null, null);
        uag.addAction(ua);
    }

    /**
     * Stores the location, curve control points and scale at vl, then lets the label convert
     * itself to each other level with a grid. No undo action is recorded here, unlike features and
     * notes.
     */
    public void addNewMapLabel(ViewLevel vl, MapLabel ml, Point2D pt, Point2D controlPt1, Point2D controlPt2, Point2D endPoint, double scale) {
        ml.setLocationAndScale(vl, new LocationAndScale(scale, pt, controlPt1, controlPt2, endPoint));

        updateLabel(vl, ml, ViewLevel.CONTINENT, ViewLevel.KINGDOM, ViewLevel.PROVINCE);
        updateLabel(vl, ml, ViewLevel.WORLD, ViewLevel.SETTLEMENT, ViewLevel.BATTLEMAT);

        getMapLabels().add(ml);
    }

    /**
     * Despite the parameter names, any three levels can be passed; vl itself is skipped and so are
     * levels without a grid.
     */
    private void updateLabel(ViewLevel vl, MapLabel ml, ViewLevel world, ViewLevel settlement, ViewLevel battlemat) {
        if (vl != world && getTerrain(world) != null) updateMapLabelLocationNewLevel(vl, world, ml);
        if (vl != settlement && getTerrain(settlement) != null) updateMapLabelLocationNewLevel(vl, settlement, ml);
        if (vl != battlemat && getTerrain(battlemat) != null) updateMapLabelLocationNewLevel(vl, battlemat, ml);
    }

    /**
     * Returns true only when the tile at coords was changed. It picks a terrain from the list and
     * builds a new Terrain of that type with the requested color and flags. If type, background
     * color, GM-only and icy all match the current tile, it returns false. Otherwise it copies the
     * new values into the existing tile object in place and records a MODIFY action. It may then
     * recurse into parent or child tiles at other levels, and every action lands in the same uag.
     */
    public boolean changeTerrain(UndoActionGroup uag, List<Terrain> terrainList, Point2D coords, ViewLevel vl, ViewLevel originalViewLevel, boolean autoUpdateOtherLevels, Color overrideTerrainBGCPValue, boolean terrainGMOnly, boolean terrainIcy, boolean terrainOverrideValues, int terrainElevation, byte[] terrainResources) {
        // The bounds test below indexes the grid of vl, so that grid must be non-null and have at
        // least one row.
        boolean wasChanged = false;
        //Outside map bounds
        if( coords.getX() < 0 || coords.getY() < 0 || 
            coords.getX() > (getTerrain(vl).length-1) ||
            coords.getY() > (getTerrain(vl)[0].length-1) )
            return false;

        // This is the same tile object that toChange fetches below.
        Terrain changed = getTerrain(vl)[(int)coords.getX()][(int)coords.getY()];

        //Don't procede if Terrain did not change:
        Terrain terrain = terrainList.get(0);
        // Math.random()*size lies in [0,size), so the cast gives an index from 0 to size-1. An
        // empty list fails at get(0) above.
        if (terrainList.size() > 1) //decide randomly from list
            terrain = terrainList.get((int)(Math.random()*terrainList.size()));
        String newType = terrain.getTypeName();

        Terrain newTerrain = new Terrain(newType, false);
        // A differing type name counts as a change; each check below can also set the flag, but
        // none clears it.
        if (!newType.equals(changed.getTypeName()))
            wasChanged = true;

            // An override color replaces the tile's color. Without one, an existing color is
            // cleared, which also counts as a change.
            if (overrideTerrainBGCPValue != null) {
                newTerrain.setBackgroundColor(overrideTerrainBGCPValue);
                if (!overrideTerrainBGCPValue.equals(changed.getBackgroundColor())) {
                    wasChanged = true;
                }
            } else {
                if( (changed.getBackgroundColor()) != null ) {
                    newTerrain.setBackgroundColor(null);
                    wasChanged = true;
                }
            }

            if( terrainGMOnly != changed.isGmOnly() ) {
                wasChanged = true;
            }
            newTerrain.setGmOnly(terrainGMOnly);
            if( terrainIcy != changed.isIcy() ) {
                wasChanged = true;
            }
            newTerrain.setIcy(terrainIcy);

            //If terrain was not changed, don't do anything
            if( !wasChanged )
                return false;

            // Copies one resource entry for each ResourceType value, so terrainResources must be
            // at least that long.
            if (terrainOverrideValues) {
                //We're overriding values - set the custom values instead of the default
                newTerrain.setElevation(terrainElevation);
                for( int i=0; i<ResourceType.values().length; i++ )
                    newTerrain.getExtraInfo().getResources()[i] = terrainResources[i];
            } else {
                //Keeping values default - regen the resources, setup elevation
                newTerrain.setElevation(terrain.getType().getElevation());
                newTerrain.generateResources();
            }

            Terrain toChange = getTerrain(vl)[(int)coords.getX()][(int)coords.getY()];

            String toName = toChange.getTypeName();

            // A tile with no type name is overwritten without an undo record and without touching
            // other levels.
            if( toName != null ) {//If original spot was terrain
                // Snapshots the tile before makeEqual overwrites it, so the undo action holds both
                // the before and after states. Copying into the existing object keeps any
                // references to that tile valid.
                Terrain originalCopy = new Terrain(toName, false);
                originalCopy.makeEqual(toChange);		//Copy the values over for alterations
                toChange.makeEqual(newTerrain);

                //Undo/Redo Functionality - store in undo stack:
                UndoAction ua = new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.TERRAIN, null,
                                newTerrain, originalCopy,
                                (int)coords.getX(), (int)coords.getY(), vl);	//save the new Terrain here (itemAfter)
                uag.addAction(ua);

                // originalViewLevel is passed unchanged through the recursion, which stops edits
                // from bouncing back. A KINGDOM edit climbs KINGDOM, CONTINENT, WORLD. A WORLD
                // edit descends WORLD, CONTINENT, KINGDOM. A CONTINENT edit goes up to WORLD and
                // down to KINGDOM once each. A recursive call on a tile that is already equal
                // returns early and goes no further.
                if (autoUpdateOtherLevels) {
                    //If changing a CONTINENT tile, add changes to the parent
                    if (originalViewLevel == ViewLevel.CONTINENT && vl == ViewLevel.CONTINENT ||
                        originalViewLevel == ViewLevel.KINGDOM && vl == ViewLevel.CONTINENT ||
                        originalViewLevel == ViewLevel.KINGDOM && vl == ViewLevel.KINGDOM
                          ) {
                        // Passing true means only the child whose coordinates divide evenly onto a
                        // parent updates that parent, so painting an off-center child leaves the
                        // parent alone.
                        Point2D parentCoordsToChange = getParentTerrainCoords( (int)coords.getX(), (int)coords.getY(), vl, true );
                        if( parentCoordsToChange != null ) {//If not null, it's an 'exact' set of coordinates
                            ViewLevel parentViewLevel = ViewLevel.CONTINENT;
                            if (vl == ViewLevel.CONTINENT) parentViewLevel = ViewLevel.WORLD; //Don't assume next layer up is Continent, could be jumping through to World
                            if (getTerrain(parentViewLevel) != null) changeTerrain(uag, terrainList, parentCoordsToChange, parentViewLevel, originalViewLevel, autoUpdateOtherLevels, overrideTerrainBGCPValue, terrainGMOnly, terrainIcy, terrainOverrideValues, terrainElevation, terrainResources);
                        }
                    }

                    //If changing a WORLD tile, add changes to all Continents within radius
                    //If we're changing a CONTINENT tile, add changes to all Kingdoms within radius									
                    if ( originalViewLevel == ViewLevel.WORLD && vl == ViewLevel.WORLD ||
                         originalViewLevel == ViewLevel.CONTINENT && vl == ViewLevel.CONTINENT ||
                         originalViewLevel == ViewLevel.WORLD && vl == ViewLevel.CONTINENT) {

                        // The children list can hold negative or too-large indices near the map
                        // edge; the check below drops them before recursing.
                        List<Pair<Integer, Integer>> childrenCoordsToChange = getChildrenTerrainCoords( (int)coords.getX(), (int)coords.getY(), vl );
                        if( childrenCoordsToChange != null ) {
                            ViewLevel childViewLevel = ViewLevel.CONTINENT;
                            if (vl == ViewLevel.CONTINENT) childViewLevel = ViewLevel.KINGDOM;
                            if (getTerrain(childViewLevel) != null) for( Pair<Integer, Integer> childCoordinate : childrenCoordsToChange ) {
                                if(childCoordinate.getKey() >= 0 && childCoordinate.getValue() >= 0 &&
                                   childCoordinate.getKey() < getTerrain(childViewLevel).length && childCoordinate.getValue() < getTerrain(childViewLevel)[0].length)
                                    //RECURSIVE CALL
                                    changeTerrain(uag, terrainList, new Point2D(childCoordinate.getKey(), childCoordinate.getValue()), childViewLevel, originalViewLevel, autoUpdateOtherLevels, overrideTerrainBGCPValue, terrainGMOnly, terrainIcy, terrainOverrideValues, terrainElevation, terrainResources);
                            }
                        }
                    }
                }
            } else	//if original spot was empty
                toChange.makeEqual(newTerrain);

            return true;
    }
                
        /**
         * @param x - intXCoordinate At Current ViewLevel
         * @param y - intYCoordinate At Current ViewLevel
         * @param currentLevel - ViewLevel of current area (WORLD means children are CONTINENT coordinates)
         * @return list of coordinate pair (x, y) in one list, all of which are one layer below the provided x,y
            * OR null if KINGDOM current level
         */         
        public List<Pair<Integer,Integer>> getChildrenTerrainCoords(int x, int y, ViewLevel currentLevel) {
            //Error condition, KINGDOM has no children
            if (currentLevel == ViewLevel.KINGDOM)
                    return null;
            // The ratio is the continent factor from WORLD and the kingdom factor from any other
            // level. KINGDOM returns null above, so the list is never empty for the levels
            // changeTerrain passes.
            int expansionRatio = getView().getKingdomFactor();
            if (currentLevel == ViewLevel.WORLD) {
                    expansionRatio = getView().getContinentFactor();
            }
            int halfExpansion = expansionRatio / 2;

            List<Pair<Integer, Integer>> list = new ArrayList<>();
            if (getTileOrientation() == HexOrientation.COLUMNS) {
                // In COLUMNS, the center of the child block is the parent index times the ratio,
                // with odd parent columns moved down by half a block. With ratio 4 and parent
                // (1,1), the center is (4,6).
                int newX = x * expansionRatio;
                int newY = (y * expansionRatio) + (x % 2 == 0 ? 0 : halfExpansion);
                // Scans the square from center minus ratio up to, but not including, center plus
                // ratio on each axis, so 64 candidates for ratio 4.
                for (int i=newX - expansionRatio; i < newX + expansionRatio; i++) {
                    double valX = ((newX-i)*(newX-i));
                    for (int j=newY - expansionRatio; j < newY + expansionRatio; j++) {
                       //offset y by 0.15 so that it's slightly skewed
                       double valY = ((newY-j+.15)*(newY-j+.15));

                       //Distance is a measure from center
                       double val = Math.sqrt( valX+valY );
                       // A child is kept when its distance from the center is at most 0.5835 times
                       // the ratio. It is also kept when its horizontal offset is at least its
                       // vertical offset and the distance is at most 0.65 times the ratio. With
                       // ratio 4, the limits are 2.334 and 2.6. The cell two right of center has
                       // distance about 2.006 and is kept, while the cell two right and two up has
                       // distance about 2.94 and is dropped.
                       if (val <= (expansionRatio*1.167/2.0) || valX >= valY && val <= (expansionRatio*1.3/2.0))
                       list.add( new Pair<>(i,j) );
                    }
                }
            } else { //ROWS
                // ROWS shifts odd parent rows by half a block in x instead; the distance test
                // below is the same as for columns, with the 0.15 skew still applied to y.
                int newY = y * expansionRatio;
                int newX = (x * expansionRatio) + (y % 2 == 0 ? 0 : halfExpansion);
                    for (int i=newX - expansionRatio; i < newX + expansionRatio; i++) {
                    double valX = ((newX-i)*(newX-i));
                    for (int j=newY - expansionRatio; j < newY + expansionRatio; j++) {
                       //offset y by 0.15 so that it's slightly skewed
                       double valY = ((newY-j+.15)*(newY-j+.15));

                       //Distance is a measure from center
                       double val = Math.sqrt( valX+valY );
                       if (val <= (expansionRatio*1.167/2.0) || valX >= valY && ( val <= (expansionRatio*1.3/2.0)))
                           list.add( new Pair<>(i,j) );
                    }
                }
            }
            return list;
        }

        public File getFile() {
          return file;
        }

        public void setFile(File file) {
          this.file = file;
        }

        /**
         * @return the information
         */
        public List<Information> getInformation() {
            return information;
        }

        /**
         * @param information the information to set
         */
        public void setInformation(List<Information> information) {
            this.information = information;
        }

        /**
         * @return the notes
         */
        public Set<Note> getNotes() {
            return notes;
        }
        
        /**
         * Returns the first note whose location at vl lies strictly within 30 model units of the
         * point on both axes. The notes are held in a HashSet, so when several notes overlap,
         * which one is returned is not fixed. Notes without a location at vl are skipped.
         */
        public Note getNoteNearPoint(ViewLevel vl, double x, double y) {
            for (Note n : notes) {
                Point2D loc = n.getLocation(vl);
                if (loc != null && x > loc.getX()-30 && x < loc.getX()+30 && y > loc.getY()-30 && y < loc.getY()+30) return n;
            }
            return null;
        }

        /**
         * @param notes the notes to set
         */
        public void setNotes(Set<Note> notes) {
            this.notes = notes;
        }

        /**
         * @return the features
         */
        public List<Feature> getFeatures() {
            return features;
        }

        /**
         * @param features the features to set
         */
        public void setFeatures(List<Feature> features) {
            this.features = features;
        }

        /**
         * Same list as getLabels; both names read and write the labels field.
         */
        public List<MapLabel> getMapLabels() {
            return getLabels();
        }

        public void setMapLabels(List<MapLabel> labels) {
            this.setLabels(labels);
        }

        /**
         * @return the shapes
         */
        public List<MapShape> getShapes() {
            return shapes;
        }

        /**
         * @param mapShapes the shapes to set
         */
        public void setShapes(List<MapShape> mapShapes) {
            this.shapes = mapShapes;
        }

        /**
         * @return the maskColor
         */
        public Color getMaskColor() {
            return maskColor;
        }

        /**
         * @param maskColor the maskColor to set
         */
        public void setMaskColor(Color maskColor) {
            this.maskColor = maskColor;
        }

        /**
         * Does nothing when the feature has no location at the prior level. For pairs of levels
         * the conversion does not handle, the null result is passed to setLocation as is.
         */
        public void updateFeatureLocationNewLevel(ViewLevel priorViewLevel, ViewLevel newViewLevel, Feature f) {
            Point2D loc = f.getLocation(priorViewLevel);
            if (loc != null) f.setLocation(newViewLevel, calculateCoordinateAtNewLevel(priorViewLevel, newViewLevel, loc));
        }
        
        /**
         * The label converts its own location, given this map for the level factors and offsets.
         */
        public void updateMapLabelLocationNewLevel(ViewLevel priorViewLevel, ViewLevel newViewLevel, MapLabel ml) {
            ml.updateLocation(priorViewLevel, newViewLevel, this);
        }

        public void updateNoteLocationNewLevel(ViewLevel priorViewLevel, ViewLevel newViewLevel, Note n) {
            Point2D location = n.getLocation(priorViewLevel);
            if (location != null) {
                Point2D newLocation = calculateCoordinateAtNewLevel(priorViewLevel, newViewLevel, location);
                n.setLocation(newViewLevel, newLocation);
            }
        }
            
        /**
         * Convenience overload that unpacks the point.
         */
        public Point2D calculateCoordinateAtNewLevel(ViewLevel priorViewLevel, ViewLevel newViewLevel, Point2D loc) {
            return calculateCoordinateAtNewLevel(priorViewLevel, newViewLevel, loc.getX(), loc.getY());
        }

        /**
         * Converts x,y at priorViewLevel to the matching coordinates at newViewLevel.
         * Returns null for levels that have no conversion.
         */
        public Point2D calculateCoordinateAtNewLevel(ViewLevel priorViewLevel, ViewLevel newViewLevel, double x, double y) {
            // Going down a level multiplies by that level's factor and subtracts its offset times
            // 300. Going up divides by the factor and adds the offset times 300 over the factor,
            // which undoes the downward step. For example, with a continent factor of 4 and a
            // horizontal offset of 2, world x 1000 becomes continent 4000-600 = 3400, and 3400/4 +
            // 600/4 gives back 1000. Settlement and battlemat targets return the point unchanged.
            // Any other unhandled pair, including any COSMIC pair, returns null.
            switch (newViewLevel) {
                case SETTLEMENT:
                    //FALL THROUGH USING BATTLEMAT
                case BATTLEMAT:
                    //known dead end, return now
                    return new Point2D(x, y);
                case PROVINCE:
                    switch (priorViewLevel) {
                        case CONTINENT:
                            // Applies the continent-to-kingdom step and then the
                            // kingdom-to-province step in one expression.
                            return new Point2D( ((x * getView().getKingdomFactor() - getView().getContinentToKingdomHOffset()*300d) * getView().getProvinceFactor()) - getView().getKingdomToProvinceHOffset()*300d,
                                                ((y * getView().getKingdomFactor() - getView().getContinentToKingdomVOffset()*300d) * getView().getProvinceFactor()) - getView().getKingdomToProvinceVOffset()*300d );
                        case KINGDOM:
                            return new Point2D( x * getView().getProvinceFactor() - (getView().getKingdomToProvinceHOffset()*300d),
                                                y * getView().getProvinceFactor() - (getView().getKingdomToProvinceVOffset()*300d) );
                        case PROVINCE:
                            //known dead end, return now
                            return new Point2D(x, y);
                        case WORLD:
                            //Project down through continent and kingdom, applying each level's offset
                            return new Point2D( (((x * getView().getContinentFactor() - getView().getWorldToContinentHOffset()*300d) * getView().getKingdomFactor()) - getView().getContinentToKingdomHOffset()*300d) * getView().getProvinceFactor() - getView().getKingdomToProvinceHOffset()*300d,
                                                (((y * getView().getContinentFactor() - getView().getWorldToContinentVOffset()*300d) * getView().getKingdomFactor()) - getView().getContinentToKingdomVOffset()*300d) * getView().getProvinceFactor() - getView().getKingdomToProvinceVOffset()*300d );
                        default:
                            return null;
                    }
                case KINGDOM:
                    switch (priorViewLevel) {
                        case CONTINENT:
                            return new Point2D( (x * getView().getKingdomFactor() - (getView().getContinentToKingdomHOffset()*300d)) ,
                                                (y * getView().getKingdomFactor() - getView().getContinentToKingdomVOffset()*300d) );
                        case KINGDOM:
                            //known dead end, return now
                            return new Point2D(x, y);
                        case PROVINCE:
                            // Inverse of KINGDOM to PROVINCE: divide by the province factor and
                            // add back the offset divided by that factor.
                            return new Point2D( (x / getView().getProvinceFactor()) + ((getView().getKingdomToProvinceHOffset() * 300d) / getView().getProvinceFactor()),
                                                (y / getView().getProvinceFactor()) + ((getView().getKingdomToProvinceVOffset() * 300d) / getView().getProvinceFactor()) );
                        case WORLD:
                            //Project down to continent first, then to kingdom
                            return new Point2D( (x * getView().getContinentFactor() - (getView().getWorldToContinentHOffset()*300d)) * getView().getKingdomFactor() - getView().getContinentToKingdomHOffset()*300d, 
                                                (y * getView().getContinentFactor() - (getView().getWorldToContinentVOffset()*300d)) * getView().getKingdomFactor() - getView().getContinentToKingdomVOffset()*300d );
                        default:
                            return null;
                    }
                case CONTINENT:
                    switch (priorViewLevel) {
                        case CONTINENT:
                            //known dead end, return now
                            return new Point2D(x, y);
                        case KINGDOM:
                            return new Point2D( (x / getView().getKingdomFactor()) + ((getView().getContinentToKingdomHOffset() * 300d) / getView().getKingdomFactor()),
                                                (y / getView().getKingdomFactor()) + ((getView().getContinentToKingdomVOffset() * 300d) / getView().getKingdomFactor()) );
                        case PROVINCE:
                            // Reaches CONTINENT by first converting to KINGDOM and then converting
                            // that point up.
                            return calculateCoordinateAtNewLevel(ViewLevel.KINGDOM, ViewLevel.CONTINENT, calculateCoordinateAtNewLevel(ViewLevel.PROVINCE, ViewLevel.KINGDOM, x, y));
                        case WORLD:
                            return new Point2D( x * getView().getContinentFactor() - (getView().getWorldToContinentHOffset()*300d) , 
                                                y * getView().getContinentFactor() - (getView().getWorldToContinentVOffset()*300d) );
                        default:
                            return null;
                    }
                case WORLD:
                    switch (priorViewLevel) {
                        case CONTINENT:
                            return new Point2D( x / getView().getContinentFactor() + ((getView().getWorldToContinentHOffset()*300d) ) / getView().getContinentFactor(),
                                                y / getView().getContinentFactor() + ((getView().getWorldToContinentVOffset()*300d) ) / getView().getContinentFactor() );
                        // Applies the kingdom-to-continent inverse and then the continent-to-world
                        // inverse, each adding back its own offset over its own factor.
                        case KINGDOM:
                            //Project up to Continent, then up to World, adding both offsets
                            return new Point2D( (( (x / getView().getKingdomFactor()) + ((getView().getContinentToKingdomHOffset()*300d) / getView().getKingdomFactor()) ) / getView().getContinentFactor()) + getView().getWorldToContinentHOffset()*300d / getView().getContinentFactor(),
                                                (( (y / getView().getKingdomFactor()) + ((getView().getContinentToKingdomVOffset()*300d) / getView().getKingdomFactor()) ) / getView().getContinentFactor()) + getView().getWorldToContinentVOffset()*300d / getView().getContinentFactor() );
                        case PROVINCE:
                            // Same two-step route as PROVINCE to CONTINENT, ending at WORLD.
                            return calculateCoordinateAtNewLevel(ViewLevel.KINGDOM, ViewLevel.WORLD, calculateCoordinateAtNewLevel(ViewLevel.PROVINCE, ViewLevel.KINGDOM, x, y));
                        case WORLD:
                            //known dead end, return now
                            return new Point2D(x, y);
                        default:
                            return null;
                    }
                default:
                    return null;
            }
        }

        public double getTileWidth() {
            return hexWidth;
        }

        /**
         * With preserveAspect, a negative side is derived from the other side and the current
         * ratio. For a 300 by 260 tile, (-1, 520) gives a width of 300*520/260 = 600, and (600,
         * -1) gives a height of 260*600/300 = 520. Only positive results are stored, so zero or
         * negative values leave a side unchanged. If both sides are negative, nothing changes.
         */
        public void setTileWidthHeight(double hexWidth, double hexHeight, boolean preserveAspect) {
            if (hexWidth < 0 && preserveAspect) hexWidth = (this.hexWidth * hexHeight) / this.hexHeight;
            else if (hexHeight < 0 && preserveAspect) hexHeight = (this.hexHeight * hexWidth) / this.hexWidth;
            if (hexHeight > 0) this.hexHeight = hexHeight;
            if (hexWidth > 0) this.hexWidth = hexWidth;
        }
        
        public double getTileHeight() { return hexHeight; }

        public HexOrientation getTileOrientation() {
            return hexOrientation;
        }

        public void setHexOrientation(HexOrientation hexOrientation) {
            this.hexOrientation = hexOrientation;
        }

        public MapProjection getMapProjection() {
            return mapProjection;
        }

        public void setMapProjection(MapProjection mapProjection) {
            this.mapProjection = mapProjection;
        }
        
        /**
         * Gives each distinct escaped terrain type name a number in first-seen order. Levels are
         * scanned from COSMIC down to BATTLEMAT, and each grid by x then y. For example, world
         * tiles Grass, Water, Grass followed by a continent Forest give Grass 0, Water 1, Forest
         * 2. Extra terrain on layers is not scanned.
         */
        public Map<String,Integer> makeTerrainMap() {
            Integer count = 0;
            Map<String,Integer> map = new HashMap<>();
            
            count = makeTerrainMapOneLevel(count, map, ViewLevel.COSMIC );
            count = makeTerrainMapOneLevel(count, map, ViewLevel.WORLD );
            count = makeTerrainMapOneLevel(count, map, ViewLevel.CONTINENT );
            count = makeTerrainMapOneLevel(count, map, ViewLevel.KINGDOM );
            count = makeTerrainMapOneLevel(count, map, ViewLevel.PROVINCE );
            count = makeTerrainMapOneLevel(count, map, ViewLevel.SETTLEMENT );
            count = makeTerrainMapOneLevel(count, map, ViewLevel.BATTLEMAT );
            
            return map;
        }
        /**
         * The running count is returned, because reassigning the Integer parameter does not reach
         * the caller. Null cells are skipped, and names are escaped with MapDataIO.toEscapedXML
         * before being used as keys.
         */
        private Integer makeTerrainMapOneLevel(Integer count, Map<String,Integer> map, ViewLevel vl) {
            if( getTerrain(vl) != null ) {
                Terrain[][] t = getTerrain(vl);
                for( Terrain[] terrains : t ) {
                    for( Terrain terrain : terrains ) {
                        if( terrain != null ) {
                            String name = MapDataIO.toEscapedXML(terrain.getTypeName());
                            if( !map.containsKey( name ) ) {
                                map.put(name, count);
                                count++;
                            }
                        }
                    }
                }
            }
            return count;
        }

        /**
         * Simple helper to see if any MapShape (or subclass) is using a texture.
         * 
         * @param key - name of texture
         * @return true if a shape's fill or stroke is using this texture
         */
        boolean isTextureUsed(String key) {
            for (MapShape ms : getShapes()) { 
                if (ms.getFillTexture() != null && key.equals(ms.getFillTexture().getType())) return true;
                if (ms.getStrokeTexture() != null && key.equals(ms.getStrokeTexture().getType())) return true;
            }
            return false;
        }

        /**
         * Compares against each feature's type name, so every feature must have a non-null type.
         */
        boolean isFeatureUsed(String key) {
            for (Feature f : getFeatures()) {
                if (key.equals(f.getType().getType())) return true;
            }
            return false;
        }

        /**
         * Checks the six grids from WORLD down to BATTLEMAT, then every layer's extra terrain, and
         * returns at the first match.
         */
        boolean isTerrainUsed(String key) {
            if( isTerrainUsedViewLevel(ViewLevel.WORLD, key) ) return true;
            if( isTerrainUsedViewLevel(ViewLevel.CONTINENT, key) ) return true;
            if( isTerrainUsedViewLevel(ViewLevel.KINGDOM, key) ) return true;
            if( isTerrainUsedViewLevel(ViewLevel.PROVINCE, key) ) return true;
            if( isTerrainUsedViewLevel(ViewLevel.SETTLEMENT, key) ) return true;
            if( isTerrainUsedViewLevel(ViewLevel.BATTLEMAT, key) ) return true;
            
            for (Map<Point, Terrain> ptMap : extraTerrainByLayer.values()) {
                for (Terrain t : ptMap.values()) {
                    if (key.equals(t.getTypeName())) return true;
                }
            }
            return false;
        }
        
        /**
         * Reads each row's own length and skips null cells and unnamed tiles, so ragged or partly
         * filled grids are handled.
         */
        private boolean isTerrainUsedViewLevel(ViewLevel vl, String key) {
            if( getTerrain(vl) != null ) 
                for( int i=0; i<getTerrain(vl).length; i++ )
                    for( int j=0; j<getTerrain(vl)[i].length; j++ )
                        if( getTerrain(vl) != null && getTerrain(vl)[i][j] != null && getTerrain(vl)[i][j].getTypeName() != null && getTerrain(vl)[i][j].getTypeName().equals(key) )
                            return true;
            return false;
        }

        /**
         * Gives the center of tile (i,j) in model units, with tiles 300 units across. In COLUMNS,
         * columns are 225 apart (three quarters of 300) and odd columns sit 150 lower. For
         * example, (1,2) gives x = 225+150 = 375 and y = 600+300 = 900. ROWS swaps the roles of
         * the axes, and SQUARE uses i*300+150 and j*300+150. A negative odd index has remainder
         * -1, so it is placed like an even one.
         */
        public Pair<Double, Double> getModelPtFromTerrain(int i, int j) {
            if (getTileOrientation() == HexOrientation.COLUMNS) {
                return new Pair<>( ((i*300d*3d/4d)+150d), (j*300d+(i % 2 == 1 ? 300 : 150))  );
            } else if (getTileOrientation() == HexOrientation.ROWS) {
                return new Pair<>( (i*300d)+(j % 2 == 1 ? 300 : 150), ((j*300d*3d/4d)+150d) );
            }
            return new Pair<>( i*300d+150d, j*300d+150d );
        }

        /**
         * Static form of the method above for callers that have an orientation but no map.
         */
        public static Pair<Double, Double> getModelPtFromTerrain(int i, int j, HexOrientation ho) {		
            if (ho == HexOrientation.COLUMNS) {
                return new Pair<>( ((i*300d*3d/4d)+150d), (j*300d+(i % 2 == 1 ? 300 : 150)) );
            } else if (ho == HexOrientation.ROWS) {
                return new Pair<>( (i*300d+(j % 2 == 1 ? 300 : 150)), ((j*300d*3d/4d)+150d) );
            }
            return new Pair<>( i*300d+150d, j*300d+150d );
        }

        /**
         * Approximate inverse of getModelPtFromTerrain using rectangular bands. In COLUMNS, the
         * column is x/225 truncated, and odd columns subtract 150 from y before dividing by 300.
         * For example, (375,900) gives column 1 and row (900-150)/300 = 2.5, truncated to 2, which
         * returns (1,2). The int casts truncate toward zero, so small negative coordinates also
         * map to index 0.
         */
        public PointInt getTerrainFromModelPt(double x, double y) {
            if (getTileOrientation() == HexOrientation.SQUARE) {
                return new PointInt( (int)(x/300.0), (int)(y/300.0) );
            } else if (getTileOrientation() == HexOrientation.COLUMNS) {
                int i = (int)((x / 300.0) * 4d / 3d);
                int j = (int)(( (i % 2 == 0 ? y : y-150d) / 300.0));
                return new PointInt(i, j);
            } else { //HEX ROWS
                // HEX ROWS swaps the axes: the row comes from y/225 and odd rows subtract 150 from
                // x.
                int j = (int)((y / 300.0) * 4d / 3d);
                int i = (int)(( (j % 2 == 0 ? x : x-150d) / 300.0));
                return new PointInt(i, j);
            }
        }

    /**
     * @return the view
     */
    public ViewLevelData getView() {
        return view;
    }

    public TraceData getTrace() {
        return trace;
    }
    
    public GridData getGrid() {
        return grid;
    }

    public BlurData getBlur() {
        return blur;
    }

    public ShowData getShow() {
        return show;
    }

    public NumberingData getNumbering() {
        return numbering;
    }

    /**
     * @return the labels
     */
    public List<MapLabel> getLabels() {
        return labels;
    }

    /**
     * @param labels the labels to set
     */
    public void setLabels(List<MapLabel> labels) {
        this.labels = labels;
    }

    public enum Type { WORLD, BATTLEMAT, CITY };
}
