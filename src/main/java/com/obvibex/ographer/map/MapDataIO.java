/*
 * Turns map data into text: an XML-style configuration block of changed type definitions and map
 * styles, tab-separated tile grids for each view level, and a notes document in HTML, Markdown or
 * plain text. Configuration output walks the static terrain, feature and texture registries and
 * the label and shape styles of a MapData, and filters by use when a MapData is given. Tile output
 * visits the view levels in a fixed order, writes each tile as a line of values keyed through a
 * caller-supplied type-index map, and reports progress to a SaveMapTask. The notes export builds
 * one HTML body in memory and applies the output format only at the end.
 */
package com.obvibex.ographer.map;

import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.information.Information;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.ResourceType;
import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.task.SaveMapTask;
import com.vladsch.flexmark.html2md.converter.FlexmarkHtmlConverter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class MapDataIO {

    //These two String ESCAPE definitions must align by index
    public static final String ESCAPE_CHARS = "<>&\"\'";
    /**
     * Example: for '&', ESCAPE_CHARS.indexOf gives 2, and index 2 here is "&amp;"; adding a
     * character to one side without the other at the same index pairs it with the wrong entity.
     */
    public static final List<String> ESCAPE_STRINGS = List.of("&lt;", "&gt;", "&amp;", "&quot;", "&apos;");

    public static void saveConfigFile(File file, MapData md) throws Exception {

        FileOutputStream fos = new FileOutputStream(file);
        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_16));

        w.write("<map type=\"WORLD-CONFIG\">");

       writeConfigString(md, w);

        w.write("</map>");
        w.close();
    }

    /**
     * Writes five sections in a fixed order: terrain, features, textures, label styles, then shape
     * styles. With md null, every registry type whose isDefaultAndUnchanged is false is written
     * and the label and shape sections stay empty. With md given, types are also limited to those
     * the map reports as used.
     */
    public static void writeConfigString(MapData md, Writer w) throws IOException {
        w.write("<configuration>\n");

        //TERRAIN
        w.write("  <terrain-config>\n");

        for( String key : Terrain.terrainTypes.keySet() ) {
            // Both tests must pass, so a changed type that is not used on the map is left out when
            // md is supplied.
            if( Terrain.terrainTypes.get(key).isDefaultAndUnchanged == false // Skip printing default values
              && (md == null || md.isTerrainUsed(key)) )
            {
                    Terrain.terrainTypes.get(key).writeXMLString(w);
                    w.flush();
            }
        }

        w.write("  </terrain-config>\n");

        //FEATURES

        w.write("  <feature-config>\n");

        for( String key : Feature.featureTypes.keySet() ) {
            if( Feature.featureTypes.get(key).isDefaultAndUnchanged == false // Skip printing default values
              && (md == null || md.isFeatureUsed(key)) )
            {
                    Feature.featureTypes.get(key).writeXMLString(w);
                    w.flush();
            }
        }

        w.write("  </feature-config>\n");

        //TEXTURES
        w.write("  <texture-config>\n");

        for( String key : TextureType.ALL_TEXTURES.keySet() ) {
            if( TextureType.ALL_TEXTURES.get(key).isDefaultAndUnchanged == false // Skip printing default values
              && (md == null || md.isTextureUsed(key)))
            {
                    TextureType.ALL_TEXTURES.get(key).writeXMLString(w);
                    w.flush();
            }
        }

        w.write("  </texture-config>\n");

        //LABELS
        w.write("  <text-config>\n");

        // Label and shape styles come only from the map, unlike the static registries above, and
        // each style's XML string gets its own trailing newline.
        if( md != null )
            for( String key : md.getLabelStyles().keySet() ) {
                String s = md.getLabelStyles().get(key).getXMLString() + "\n";

                w.write(s);
                w.flush();
            }

        w.write("  </text-config>\n");

        //SHAPES
        w.write("  <shape-config>\n");

        if( md != null && md.getShapeStyles() != null)
            for( String key : md.getShapeStyles().keySet() ) {
                w.write(md.getShapeStyles().get(key).getXMLString() + "\n");
                w.flush();
            }

        w.write("  </shape-config>\n");

        w.write("  </configuration>\n");
        w.flush();
    }

    public static String toEscapedXML(String content) {
        return toEscapedXML(content, true);
    }

    /**
     * Escapes characters outside the printable ASCII range as numeric entities.
     * @param escapeHTML if true, escape <>&"'
     */
    public static String toEscapedXML(String content, boolean escapeHTML) {
        // Null and empty input are returned as they are, without entering the loop.
        String result = content;

        if( content != null && content.length() > 0 ) {
            boolean modified = false;
            StringBuilder stringBuilder = new StringBuilder(content.length()); // initial size
            String character;
            int pos;

            int count = content.length();
            for( int i = 0; i < count; i++ ) {
                // Works one UTF-16 char at a time, so a character outside the basic plane comes
                // out as two numeric entities, one per surrogate.
                character = content.substring(i, i + 1);

                pos = -1;
                if( escapeHTML ) {
                    // With escapeHTML false, pos stays -1 and <, >, &, " and ' reach the range
                    // test below, where they are kept as they are because their codes lie between
                    // 32 and 127.
                    pos = ESCAPE_CHARS.indexOf(character);
                }

                if( pos > -1 ) {
                    stringBuilder.append( ESCAPE_STRINGS.get(pos) );
                    modified = true;
                } else {
                    final String UNICODE_HIGH = "\u007F";// char(127);
                    final String UNICODE_LOW = " "; //char(32)

                    // Keeps chars from space (32) through 127 as they are; anything else becomes a
                    // decimal entity, e.g. a tab (9) becomes "&#9;" and 'é' becomes "&#233;".
                    if( (character.compareTo(UNICODE_LOW) > -1) && (character.compareTo(UNICODE_HIGH) < 1) ) {
                        stringBuilder.append(character);
                    } else {
                        stringBuilder.append("&#").append((int) character.charAt(0)).append(";");
                        modified = true;
                    }
                }
            }

            // The built string replaces the input only when something was escaped; otherwise the
            // original string object is returned.
            if (modified) result = stringBuilder.toString();
        }

        return result;
    }

    /**
     *  Writes the tiles of every view level, terrain types given by their index in terrainMap.
     */
    public static void getTilesXMLString(MapData mapData, Writer w, Map<String, Integer> terrainMap,
                                         SaveMapTask task) throws IOException {
        // A level whose grid is null writes no tiles element, only a flush.
        getTilesXMLStringViewLevel(mapData, ViewLevel.COSMIC, w, terrainMap, task);
        getTilesXMLStringViewLevel(mapData, ViewLevel.WORLD, w, terrainMap, task);
        getTilesXMLStringViewLevel(mapData, ViewLevel.CONTINENT, w, terrainMap, task);
        getTilesXMLStringViewLevel(mapData, ViewLevel.KINGDOM, w, terrainMap, task);
        getTilesXMLStringViewLevel(mapData, ViewLevel.PROVINCE, w, terrainMap, task);
        getTilesXMLStringViewLevel(mapData, ViewLevel.SETTLEMENT, w, terrainMap, task);
        getTilesXMLStringViewLevel(mapData, ViewLevel.BATTLEMAT, w, terrainMap, task);
    }

    public static void getTilesXMLStringViewLevel(MapData mapData, ViewLevel vl,
                                                  Writer w, Map<String, Integer> terrainMap, SaveMapTask task) throws IOException {
        // Each outer array becomes one tilerow; the outer length is written as tilesWide and
        // t[0].length as tilesHigh, so every inner array is taken to be as long as the first.
        Terrain [][] t = mapData.getTerrain(vl);

        if( t != null ) {
            // Computed in long so large grids cannot overflow int; e.g. a 200 by 150 grid gives
            // 30000 tiles, and the check below sends messages at counts 0, 1000, up to 29000, 30
            // in all.
            long totalTiles = t.length * (long)t[0].length;
            long count = 0;

            w.write("<tiles viewLevel=\"" + vl + "\" "
                    + "tilesWide=\"" + t.length +"\" "
                    + "tilesHigh=\"" + t[0].length + "\">" + "\n");


            for( Terrain[] terrains : t ) {
                w.write("<tilerow>\n");

                for( Terrain terrain : terrains ) {
                    if( count % 1000 == 0 ) { // Every 1000 to keep update usage to a minimum
                        task.updateMessagePublic("Saving " + vl
                                + " Tiles: " + count+"/"+totalTiles);
                    }
                    count++;

                    // Null tiles and tiles that report themselves unsavable both become the
                    // literal line "null", so each row still has one line per entry.
                    if( terrain == null || terrain.isSavable() == false) {
                        w.write("null\n");
                    }  else {//good
                        // The index map is looked up by the escaped type name, so the caller must
                        // key terrainMap with names that have gone through toEscapedXML.
                        String escapedName = MapDataIO.toEscapedXML(terrain.getTypeName());
                        w.write(terrainMap.get(escapedName)
                                + "\t" + terrain.getElevation()
                                + "\t" + (terrain.isIcy() ? "1" : "0")
                                + "\t" + (terrain.isGmOnly() ? "1" : "0"));

                        // In the compact form, when only the first resource is non-zero, that
                        // value is written followed by a Z marker. Otherwise one value is written
                        // for every ResourceType, so readers must accept both lengths.
                        if (terrain.getExtraInfo().areAllResourcesButFirstZero()) {
                            w.write("\t" + terrain.getExtraInfo().getResources()[0] + "\tZ");
                        } else {
                            for (int k = 0; k < ResourceType.values().length; k++) {
                                w.write("\t" + terrain.getExtraInfo().getResources()[k]);
                            }
                        }

                        // An optional trailing field of red, green, blue and opacity joined by
                        // commas appears only when the tile has a background colour, so the field
                        // count of a line varies.
                        if( terrain.getBackgroundColor() != null ) {
                            w.write("\t" + terrain.getBackgroundColor().getRed() + ","
                              + terrain.getBackgroundColor().getGreen() + ","
                              + terrain.getBackgroundColor().getBlue() + ","
                              + terrain.getBackgroundColor().getOpacity());
                        }

                        w.write("\n");
                    }
                }

                w.write("</tilerow>\n");
                w.flush();
            }

            w.write("</tiles>\n");
        }

        w.flush();
    }

    /**
     * Compiles notes into one document for export, as HTML, MarkDown or plain text.
     */
    public static void exportNotes(MapData mapData, Map<String, Note> notesMap, ViewLevel viewLevel, File file, boolean includeWorldInfo,
                                   boolean includeFeatureImages, boolean includeNotes, String format) throws IOException {
        StringBuilder sb = new StringBuilder("<h1>Map Notes Export</h1>\n");

        // Each top-level Information entry goes to the recursive helper at indent 1, so a heading
        // it writes is an h2 under the h1 title.
        for( Information info : mapData.getInformation() ) {
            if( includeWorldInfo ) {
                exportInfoHelper(sb, info, 1);
            }
        }

        if( includeNotes ) {
            sb.append("<h1>Other Notes</h1>\n"); //<h1> so this ends up just under Map Notes Export <h1>

            // Notes come out in the iteration order of notesMap.values(), each as a title, an
            // optional image tag, the body content and the note's table HTML.
            for( Note n : notesMap.values() ) {
                String details = n.getDetails();

                //crop out the <head> if it exists
                int begin = details.indexOf("<body");
                int end = details.indexOf("</body");

                // Example: "<html><head>..</head><body class=x>Hi</body></html>" is cut to "<body
                // class=x>Hi" and then, after the first '>', to "Hi". Text without both body tags
                // is used whole.
                if( begin >= 0 && end > begin) {
                    details = details.substring(begin, end);

                    begin = details.indexOf(">");
                    if( begin > 0 ) {
                        details = details.substring(begin + 1);
                    }
                }

                // The image tag after the title is added only when feature images are wanted and
                // the note or its parent has a location at this view level; the image's file name
                // is the note's integer key plus .png.
                sb.append("<h2>").append(n.getTitle()).append("</h2>\n");

                if( includeFeatureImages && ((n.getParent() != null && n.getParent().getLocation(viewLevel) != null)
                  || (n.getLocation(viewLevel) != null )) ) {
                    //<img> is relative path to image. User will need to move exported images
                    // in the same folder as the exported HTML

                    sb.append("<img src=\"").append(n.getKeyInt()).append(".png\" alt=\"Small map of this feature's area.\">\n");
                }

                sb.append(details).append("\n");
                sb.append(n.getTableDataHTMLString());
            }
        }

        final String out;
        // Format is matched by substring: a value containing HTML wraps the body in a full page,
        // one containing MarkDown is converted by Flexmark's HTML-to-Markdown converter, and
        // anything else is written as the HTML fragment itself.
        if( format.contains("HTML") ) {
            out = "<html><head><title>Map Notes Export</title></head>\n"
              + "<body>\n" + sb.toString() + "\n" + "</body></html>";
        } else if( format.contains("MarkDown") ) {
            out = FlexmarkHtmlConverter.builder().build().convert(sb.toString());
        } else {
            out = sb.toString();
        }

        BufferedWriter w = new BufferedWriter(new FileWriter(file));

        w.write(out);

        w.close();
    }

    /**
     * Recursive helper method for exporting world info to file
     */
    private static void exportInfoHelper(StringBuilder sb, Information info, int indent) {

        // Uses the same body cropping as exportNotes, so an entry whose text is a full HTML page
        // contributes only its body content.
        String details = info.getText();

        //crop out the <head> if it exists
        int begin = details.indexOf("<body");
        int end = details.indexOf("</body");

        if( begin >= 0 && end > begin) {
            details = details.substring(begin, end);

            begin = details.indexOf(">");
            if( begin > 0 ) {
                details = details.substring(begin + 1);
            }
        }

        // A heading with the entry's name is written only when the cropped text is blank; for
        // example, an empty entry at indent 1 gets an h2.
        if( details.trim().length() == 0 ) {
            sb.append("<h" + (indent+1) + ">").append(info.getName() + "</h" + (indent+1) + ">\n");
        }
        sb.append(details).append("\n");

        if( info.children != null && info.children.size() > 0 ) {
            for( Information n : info.children ) {
                // Children get max(indent + 1, 3): from indent 1 a child moves to 3 (h4 headings),
                // its children to 4 (h5), then 5 (h6), so depth grows by one per level after the
                // first.
                exportInfoHelper(sb, n, Math.max(indent+1, 3));
            }
        }
    }
}
