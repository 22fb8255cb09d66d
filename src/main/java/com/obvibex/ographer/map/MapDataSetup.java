/*
 * Holds the working state of a map being set up: the show, view, grid, trace, numbering, city and
 * blur setup objects, one terrain grid per view level, extra terrain per layer, the notes,
 * features, shapes and labels, the label and shape style maps, and file, version and generation
 * options. Every field is public and is read and written directly by other code. The two
 * view-level methods are the only logic, and they map each ViewLevel to its grid field in both
 * directions.
 */
package com.obvibex.ographer.map;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.information.Information;
import com.obvibex.ographer.map.component.BlurData;
import com.obvibex.ographer.map.component.GridDataSetup;
import com.obvibex.ographer.map.component.NumberingData;
import com.obvibex.ographer.map.component.ShowDataSetup;
import com.obvibex.ographer.map.component.TraceDataSetup;
import com.obvibex.ographer.map.component.ViewLevelDataSetup;
import com.obvibex.ographer.map.generator.CitySetup;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.LabelStyle;
import com.obvibex.ographer.model.typesstyles.ShapeStyle;
import com.obvibex.ographer.ui.setup.SetupWorldRegionScreen;
import com.obvibex.ographer.undo.Point;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

public class MapDataSetup {

    //---------------------------------------------
    //Map Data and Preferences shared by the panels on the map screen
    
    public ShowDataSetup show = new ShowDataSetup();
    
    public ViewLevelDataSetup view = new ViewLevelDataSetup();
    
    /** current grid data, if any */
    public GridDataSetup grid = new GridDataSetup();
   
    /** current trace data, if any */
    public TraceDataSetup trace = new TraceDataSetup();
   
    /** current numbering data, if any */
    public NumberingData numbering = new NumberingData();
    
    /** City and settlement generation */
    public CitySetup city = new CitySetup();    
    
    /** Blur Data */
    public BlurData blur = new BlurData();
    
    ////Map Info
    public MapData.Type type = MapData.Type.WORLD;
    /**
     * mapLayers, the terrain grids, information and the style maps have no initializer and start
     * out null, while the notes, features, shapes and labels collections start empty.
     */
    public List <MapLayer> mapLayers;
    /**
     * Only getTerrainByViewLevel and setTerrainByViewLevel map a ViewLevel to one of these seven
     * grid fields.
     */
    public Terrain[][] settlementTerrain;
    public Terrain[][] battleMatTerrain;
    public Terrain[][] cosmicTerrain;
    public Terrain[][] worldTerrain;
    public Terrain[][] continentTerrain;
    public Terrain[][] kingdomTerrain;
    public Terrain[][] provinceTerrain;
    
    /** Extra terrain for each MapLayer, by tile */
    public Map<MapLayer, Map<Point, Terrain>> extraTerrainByLayer = new HashMap<>();
    
    /**
     * A set, so adding a note that is already present, by Note's equality, does not add it twice.
     */
    public Set<Note> notes = new HashSet<>();
    public List<Feature> features = new ArrayList<>();
    public List<MapShape> shapes = new ArrayList<>();
    public List<MapLabel> labels = new ArrayList<>();
    public List<Information> information;
    
    public double hexWidth;
    public double hexHeight;
    public HexOrientation hexOrientation;
    public MapProjection mapProjection;
   
    public Integer numNations;
    public String hexNumbering;
    public MapKeySettings mapKeySettings;
    public Map<String, LabelStyle> labelStyles;
    public Map<String, ShapeStyle> shapeStyles;
    
    public File filename;
    
    public String release;
    public double schema;
    public String version;
    public Double versionNum;
    
    /* The view level last shown. */
    public String lastViewLevel;
    
    public SetupWorldRegionScreen.TerrainStyle terrainStyle;
    public SetupWorldRegionScreen.TerrainStyle iconStyle;
    public long sendTime;
    public boolean generateOneTerrain;
    public String solidTerrain;
    public Color bgColor;
    public String generate; //type of generation
    /** The selected area */
    public Polygon selectedAreaPoly;
    
    public String riverType;
    /** number of rivers to generate */
    public Integer numRivers;
    public String coastType;
    /** canvas wrapper scroll bar positions */
    public double hScrollBar;
    /** canvas wrapper scroll bar positions */
    public double vScrollBar;    
    
    /**
     * Any level not listed returns null, which is the same result as a level whose grid was never
     * set, so callers cannot tell these two cases apart.
     */
    public Terrain[][] getTerrainByViewLevel(ViewLevel viewLevel) {
        switch( viewLevel ) {
            case WORLD:
                return worldTerrain;
            case CONTINENT:
                return continentTerrain;
            case KINGDOM:
                return kingdomTerrain;
            case PROVINCE:
                return provinceTerrain;
            case SETTLEMENT:
                return settlementTerrain;
            case BATTLEMAT:
                return battleMatTerrain;
            case COSMIC:
                return cosmicTerrain;
            default:
                return null;
        }
    }

    /**
     * Stores the caller's array reference itself, so later changes the caller makes to that array
     * show up here.
     */
    public void setTerrainByViewLevel(ViewLevel viewLevel, Terrain[][] t) {
        switch( viewLevel ) {
            case WORLD:
                worldTerrain = t;
                break;
            case CONTINENT:
                continentTerrain = t;
                break;
            case KINGDOM:
                kingdomTerrain = t;
                break;
            case PROVINCE:
                provinceTerrain = t;
                break;
            case SETTLEMENT:
                settlementTerrain = t;
                break;
            case BATTLEMAT:
                battleMatTerrain = t;
                break;
            case COSMIC:
                cosmicTerrain = t;
                break;
            default:
                // Unlike the getter, which returns null, an unlisted level fails here with an
                // exception.
                throw new RuntimeException("Invalid terrain view level.");
        }
    }

}
