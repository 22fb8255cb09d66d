package com.obvibex.ographer.map;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.mapping.ConvertTerrainMappings;
import com.obvibex.ographer.map.mapping.TerrainImportMappings;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.TerrainType;
import com.obvibex.ographer.undo.UndoAction;
import com.obvibex.ographer.undo.UndoActionGroup;
import com.obvibex.ographer.undo.UndoRedoHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapDataSetTerrain {

    /**
     * Sets every terrain & feature to the closest classic map version by using the ConvertTerrain mappings.
     * Pushes an undo action to the supplied UndoRedoHandler.
     */
    public static void setTerrainToClassic(Terrain[][] t, List<Feature> features, ViewLevel vl, UndoRedoHandler urh) {
        UndoActionGroup uag = new UndoActionGroup();

        //Will only change the supplied terrain @ ViewLevel vl
        for( int x = 0; x < t.length; x++ ) {
            // Every cell must hold a Terrain; a null cell throws.
            for( int y = 0; y < t[x].length; y++ ) {
                String key = t[x][y].getTypeName();
                // Names longer than 9 characters lose their first 9 before lookup; shorter names
                // are looked up as they are.
                if( key.length() > 9 ) //drop the 9 character prefix
                    key = key.substring(9);

                String val = ConvertTerrainMappings.CONVERT_TERRAIN_MAPPINGS_TO_CLASSIC.get(key);

                // A key shorter than 2 characters makes this substring throw.
                if( val == null ) { //if not found, look for the type without its 2 character variant suffix
                    val = ConvertTerrainMappings.CONVERT_TERRAIN_MAPPINGS_TO_CLASSIC.get(key.substring(0, key.length() - 2));
                }

                if( val != null ) {
                    // The undo action records the new type first and the previous type second,
                    // taken before setType changes it.
                    UndoAction ua = new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.TERRAIN, null,
                      val, t[x][y].getTypeName(), x, y, vl);
                    uag.addAction(ua);

                    t[x][y].setType(val);
                } else {
                    System.err.println("Converting terrain to classic, terrain not found:" + key);
                }
            }
        }

        //Also convert the three isometric volcanoes to the classic ones, if they're here
        for( Feature f : features ) {
            if( f.getTypeName().equals("Isometric Region/Other Volcano A")
              || f.getTypeName().equals("Isometric Region/Other Volcano B") ) {
                f.setType("Classic/Natural Volcano");
            } else if( f.getTypeName().equals("Isometric Region/Other Volcano C") ) {
                f.setType("Classic/Natural Volcano Dormant");
            }
        }

        if( urh != null ) {
            urh.push(uag);
        }
    }

    public static void setTerrainToIsometric(Terrain[][] t, List<Feature> features, ViewLevel vl, HexOrientation ho, UndoRedoHandler urh) {
        UndoActionGroup uag = new UndoActionGroup();

        //Will only change the supplied terrain @ ViewLevel vl
        String orientation = (HexOrientation.ROWS == ho) ? "Rows/" : "Cols/";
        System.out.println("Setting isometric");

        for( int x = 0; x < t.length; x++ ) {
            for( int y = 0; y < t[x].length; y++ ) {
                String key = t[x][y].getTypeName();
                // An unmapped key gives a val ending in "null", which finds no alternates, so the
                // cell keeps its type.
                String val = "ISO " + orientation + ConvertTerrainMappings.CONVERT_TERRAIN_MAPPINGS.get(key);

                List<String> alternates = new ArrayList<>();
                //could optimize for looking for val first, then searching for val light dense or heavy...
                for( String s : Terrain.terrainTypes.keySet() ) {
                    if( s.equals(val) //shouldn't happen but if the matching found is the non-variant/subtype
                      || s.substring(0, s.length() - 2).equals(val) ) // TODO Fix this, this is hacked
                    {
                        alternates.add(s);
                    }
                }

                if( key.toLowerCase().contains("volcano") ) {
                    System.out.println("key:" + key + ":" + alternates.size());
                }

                if( alternates.size() > 0 ) {
                    //pick one of the variants at random
                    val = alternates.get((int) (alternates.size() * Math.random()));
                    UndoAction ua = new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.TERRAIN, null,
                      val, t[x][y].getTypeName(), x, y, vl);
                    uag.addAction(ua);

                    t[x][y].setType(val);
                } else {
                    System.err.println("Converting terrain to isometric, terrain not found:" + key);
                }
            }
        }

        //convert all the volcano features to better match the new style of Isometric
        for( Feature f : features ) {
            if( f.getTypeName().equals("Classic/Natural Volcano") ) {
                // Active volcanoes get variant A or B with even odds; the dormant one always
                // becomes C.
                if( Math.random() < .5 ) {
                    f.setType("Isometric Region/Other Volcano A");
                } else {
                    f.setType("Isometric Region/Other Volcano B");
                }
            } else     if( f.getTypeName().equals("Classic/Natural Volcano Dormant") ) {
                f.setType("Isometric Region/Other Volcano C");
            }
        }

        if( urh != null ) {
            //put undo on the map urh stack
            urh.push(uag);
        }
    }

    /**
     * Maps an imported type name through the import mappings. An unmapped name that is already a
     * current terrain type is kept, and anything else becomes "Empty". The template map is never
     * read.
     */
    public static String convertTerrainType(String terraintype, Map<String, TerrainType> terrainTemplateTerrainTypes) {
        String orig = terraintype;
        terraintype = TerrainImportMappings.TERRAIN_IMPORT_MAPPINGS.get(terraintype);

        if (terraintype == null) { //Check if it's a valid latest version terrain type
            TerrainType tt = Terrain.terrainTypes.get(orig);

            if (tt != null) {
                return orig; //valid name
            }

            //unknown type, fall back to 'Empty'
            terraintype = "Empty";
        }

        return terraintype;
    }
}
