/*
 * Holds the display data for one kind of terrain (name, icon, icon size, background colour,
 * elevation, optional similar-terrain names and icon offsets) and builds name-keyed maps of them
 * from two sources. setupDefaults reads a bundled tab-separated properties resource into a sorted
 * map of built-in entries flagged as default. loadUserTerrain walks a "terrain" folder under a
 * given path, recursing into subfolders, and for each image parses metadata encoded in the file
 * name. An optional polygon can first cut the image down to its bounding box. writeXMLString
 * serializes one instance as a terraintype element with the icon embedded as Base64 PNG text.
 */
package com.obvibex.ographer.model.typesstyles;

import com.obvibex.ographer.io.LoadGeneratorData;
import com.obvibex.ographer.io.LoadImage;
import com.obvibex.ographer.map.MapDataIO;
import com.obvibex.ographer.model.MapController;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

import javax.imageio.ImageIO;

public class TerrainType
{
    String type;
    Color bgColor;
    int elevation;
    Image icon;
    double iconSize;
    /**
     * Stored as fractions of the icon: the file loaders divide their percent arguments by 100
     * before storing them here, so 25 percent becomes 0.25.
     */
    double offsetXDecimal;
    double offsetYDecimal;
    /**
     * True for entries built by setupDefaults and false for every entry made from a user file.
     */
    public boolean isDefaultAndUnchanged;
    /**
     * Built by splitting a semicolon-separated string in the constructor, but written back out
     * joined with ":::" by writeXMLString.
     */
    String[] similarTerrain = null;
    /**
     * Incremented once per instance, including instances made through the shorter constructor,
     * because that constructor delegates to the full one.
     */
    static int count = 0;

    /**
     * Convenience form with no similar-terrain list and zero offsets.
     */
    public TerrainType( String type, Image icon, double iconSize, Color bgcolor, int elevation, boolean isdefault )
    {
        this(type, icon, iconSize, bgcolor, elevation, (String) null, isdefault, 0d, 0d);
    }

    /**
     * The offset parameters are stored unchanged, so callers pass fractions despite the parameter
     * names; a null similarterrain leaves the array null, while "Hills;Mountain" becomes
     * ["Hills","Mountain"].
     */
    public TerrainType( String type, Image icon, double iconSize, Color bgcolor, int elevation,  String similarterrain, boolean isdefault, double offsetXPercent, double offsetYPercent )
    {
        count++;
        this.type = type;
        this.elevation = elevation;
        this.icon = icon;
        this.iconSize = iconSize;
        this.bgColor = bgcolor;
        if ( similarterrain != null ) { this.similarTerrain = similarterrain.split(";"); }
        this.isDefaultAndUnchanged = isdefault;
        this.offsetXDecimal = offsetXPercent;
        this.offsetYDecimal = offsetYPercent;
    }

    public void setDefaultAndUnchanged( boolean isDefaultAndUnchanged )
    {
        this.isDefaultAndUnchanged = isDefaultAndUnchanged;
    }

    public String[] getSimilarTerrain()
    {
        return similarTerrain;
    }

    public void setSimilarTerrain( String[] similarTerrain )
    {
        this.similarTerrain = similarTerrain;
    }

    public String getType()
    {
        return type;
    }

    public void setType( String type )
    {
        this.type = type;
    }

    public Color getBgColor()
    {
        return bgColor;
    }

    public void setBgColor( Color bgColor )
    {
        this.bgColor = bgColor;
    }

    public int getElevation()
    {
        return elevation;
    }

    public void setElevation( int elevation )
    {
        this.elevation = elevation;
    }

    public Image getIcon()
    {
        return icon;
    }

    public void setIcon( Image icon )
    {
        this.icon = icon;
    }

    public double getIconSize()
    {
        return iconSize;
    }

    public void setIconSize( double iconSize )
    {
        this.iconSize = iconSize;
    }

    public double getOffsetXDecimal()
    {
        return offsetXDecimal;
    }

    public void setOffsetXDecimal( double offsetXDecimal )
    {
        this.offsetXDecimal = offsetXDecimal;
    }

    public double getOffsetYDecimal()
    {
        return offsetYDecimal;
    }

    public void setOffsetYDecimal( double offsetYDecimal )
    {
        this.offsetYDecimal = offsetYDecimal;
    }

    /**
     * Each property value holds tab-separated fields: icon path or "x" for none, icon size, RGBA
     * colour as four comma-separated values in 0..1, elevation, and, in the six-field form, two
     * more fields, the last being a semicolon list of similar terrain; values with any other field
     * count add nothing, and the TreeMap keeps keys sorted.
     */
    public static Map<String, TerrainType> setupDefaults()
    {
        var props = loadDefaults();

        var terrain = new TreeMap< String, TerrainType>();

        for ( var key : props.keySet() )
        {
            var vals = props.getProperty( (String) key).split( "\t" );

            try
            {
                Image img = null;

                // A fifth field, when present, is not read in this branch.
                if ( vals.length == 4 || vals.length ==5 )
                {
                    if ( !vals[0].trim().equals( "x" ) )
                    {
                        // An "x" placeholder leaves img null, so the entry has only a background
                        // colour.
                        img = LoadImage.image(MapController.class, vals[0] );
                    }
                    // rgba percent values, ex. "0.66,1,0.3,0.3"
                    var colorstrs = vals[2].split(",");
                    // The Color constructor throws IllegalArgumentException for a component
                    // outside 0..1; the catch below then skips just this entry.
                    var color = new Color( Double.parseDouble(colorstrs[0]),
                                        Double.parseDouble(colorstrs[1]),
                                        Double.parseDouble(colorstrs[2]),
                                        Double.parseDouble(colorstrs[3]));

                    terrain.put((String) key, new TerrainType((String) key, img, Double.parseDouble(vals[1]), color, Integer.parseInt(vals[3]), true));
                }
                if ( vals.length == 6 )
                {
                    if ( !vals[0].trim().equals( "x" ) )
                    {
                        img = LoadImage.image(MapController.class, vals[0] );
                    }
                    Image imgtop = null;
                    if ( !vals[4].trim().equals( "" ) )
                    {
                        if ( !vals[4].trim().equals( "x" ) )
                        {
                            imgtop = LoadImage.image( TerrainType.class, vals[4] );
                        }
                    }

                    // rgba percent values, ex. "0.66,1,0.3,0.3"
                    var colorstrs = vals[2].split(",");
                    var color = new Color( Double.parseDouble(colorstrs[0]),
                                        Double.parseDouble(colorstrs[1]),
                                        Double.parseDouble(colorstrs[2]),
                                        Double.parseDouble(colorstrs[3]));

                    // The sixth field goes to the constructor's similarterrain argument, where it
                    // is split on ";"; offsets start at zero.
                    terrain.put((String) key, new TerrainType((String) key, img, Double.parseDouble( vals[1] ), color, Integer.parseInt(vals[3]), vals[5], true, 0d, 0d ));
                }
            }
            catch ( Exception e )
            {
                // Covers parse failures, bad colours and image loading failures; the loop
                // continues, so one bad line drops only its own key.
                System.err.println("Terrain not loaded:" + key + ":" + vals[0] + ":" );
                e.printStackTrace();
            }
        }

        return terrain;

    }

    /**
     * Returns an empty Properties if the resource cannot be read, which makes setupDefaults return
     * an empty map; the try-with-resources closes the stream either way.
     */
    static Properties loadDefaults()
    {
        var  prop = new Properties();

        try ( var in = new LoadGeneratorData().getTerrainProperties() )
        {
            prop.load(in);
        }
        catch ( Exception e )
        {
            System.err.println("Unable to load Terrain properties");
            e.printStackTrace();

        }
        return prop;
    }

    /**
     * Adds entries into the caller's map, replacing any existing entry with the same key; on an
     * exception it logs and returns, keeping whatever was already added.
     */
    public static void loadUserTerrain( Map<String, TerrainType> terrain, String folder )
    {
        File dir = null;
        try
        {
            dir = new File( folder + File.separator + "terrain");

            loadUserTerrainHelper("", dir, terrain );

        }
        catch ( Exception e )
        {
            System.err.println("Error loading custom terrain: " + dir );
            e.printStackTrace();
            return;
        }
    }

    /**
     * Returns false for a null directory or one whose listFiles gives null (missing or not a
     * directory); the recursive calls' results are not folded in, so the result reflects only
     * files directly in dir.
     */
    public static Boolean loadUserTerrainHelper( String prefix, File dir, Map<String, TerrainType> terrain )
    {
        boolean success = false;

        if(dir == null) return false;
        if(dir.listFiles() == null) return false;

        for ( final var f : Objects.requireNonNull(dir.listFiles()) )
        {
            if ( f.isDirectory() )
            {
                // Each folder level appends its name plus a space, so nested folders A then B give
                // the prefix "A B ".
                loadUserTerrainHelper( prefix + f.getName() + " ", f, terrain );
            }
            else
            {
                // The single-file loader returns true only for image files whose names contain
                // "--", so success stays false for a folder of plain-named images even though they
                // are added.
                boolean loadedFile = loadUserTerrainSingleFile(prefix, terrain, f, -1, null);
                if(loadedFile) success = true;
            }
        }

        return success;
    }

    //name format: (filename)--(iconSize)-(bgColorRed)-(bgColorGreen)-(bgColorBlue)-(bgColorAlpha)-(elevation).png
    //Example: Mountain--100-50-50-50-1-500.png
    //or: (filename)--(iconSize)-(bgColorHex)-(elevation).png
    //Example: Mountain--100-808080-500.png
    //or: (filename)--(iconSize)-(elevation).png
    //Example: Mountain--100-500.png
    //or: (filename).png
    //Example: Mountain.png
    public static boolean loadUserTerrainSingleFile(String prefix, Map<String, TerrainType> terrain, File f, double sizeOverridePercent, Color backgroundColor)
    {
        // Uses zero offsets, no polygon, and elevation 1000 for files whose names carry no usable
        // elevation.
        return loadUserTerrainSingleFile(prefix, terrain, f, sizeOverridePercent, backgroundColor, 0, 0, 1000, "");
    }//end loadUserTerrainSingleFile

    /**
     * Returns false for non-image files (nothing added) and for names without "--" (entry added
     * anyway), and true for every other image, including ones whose metadata falls back to
     * defaults; polygon parse errors are thrown before the try and reach the caller.
     */
    public static boolean loadUserTerrainSingleFile(String prefix, Map<String, TerrainType> terrain, File f, double sizeOverridePercent, Color backgroundColor, double offsetXPercent, double offsetYPercent, int elevation, String polygonString)
    {
        // The status message is posted to the JavaFX application thread, so it appears
        // asynchronously whatever thread calls this method.
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                Worldographer.getWorldographer().addStatus("Loading terrain: " + f.getName() + " from " + f.getAbsolutePath(), false);
            }
        });

        if(prefix == null) prefix = "";

        // Turns the folder prefix into a key path: "Forest Dark " becomes "Forest Dark/", a prefix
        // already ending in "/" is kept, and "" stays empty.
        if (prefix.endsWith(" "))
        {
            prefix = prefix.substring(0, prefix.length()-1);
        }
        if (prefix.length() > 0 && !prefix.endsWith("/"))
        {
            prefix = prefix + "/";
        }
        var lowercasename = f.getName().toLowerCase();
        // Case-insensitive extension check; anything else is skipped without touching the map.
        if (!lowercasename.endsWith(".png") && !lowercasename.endsWith(".gif") && !lowercasename.endsWith(".jpg"))
        {
            return false;
        }

        Image image = new Image(f.toURI().toString());

        // polygonString is alternating x,y coordinates in source-image pixels separated by commas;
        // an odd count fails at points[i+1].
        if(!polygonString.isEmpty()) //if there is a polygon shape to make this into
        {
            String[] points = polygonString.split(",");

            var pointInts = new Double[points.length];

            var minX = Double.MAX_VALUE;
            var maxX = -Double.MAX_VALUE;
            var minY = Double.MAX_VALUE;
            var maxY = -Double.MAX_VALUE;

            // Reads the points in pairs, copying them into the array for the Polygon while
            // tracking the bounding box.
            for (int i = 0; i < points.length; i+=2)
            {
               double pt = Double.parseDouble(points[i].trim());
               if (pt < minX) minX = pt;
               if (pt > maxX) maxX = pt;
               pointInts[i] = pt;
               pt = Double.parseDouble(points[i+1].trim());
               if (pt < minY) minY = pt;
               if (pt > maxY) maxY = pt;
               pointInts[i+1] = pt;
            }

            //Create new terrain image from our polygon, excising stuff from the Image
            PixelReader pr = image.getPixelReader();
            // The cut image is the bounding box less one pixel on each side: x from 10 to 110
            // gives width 98, and output column 0 maps to source column 11.
            var writableImage = new WritableImage((int) (maxX - minX - 2), (int) (maxY - minY - 2));

            PixelWriter pw = writableImage.getPixelWriter();
            Polygon polygon = new Polygon();
            polygon.getPoints().addAll(pointInts);
            for (int x =0; x < maxX-minX-2; x++)
            {
                for (int y = 0; y < maxY-minY-2; y++)
                {
                    // Only pixels whose source position lies inside the polygon are copied; the
                    // rest keep the new image's transparent initial value.
                    if (polygon.contains(x+minX+1, y+minY+1))
                    {
                        pw.setColor(x, y, pr.getColor(x+(int)(minX)+1,y+(int)(minY)+1));
                    }
                }
            }

            // The cut image replaces the loaded one for every naming branch below.
            image = writableImage;
         }

        // A plain name such as "Mountain.png" under prefix "Hills/" becomes key "Hills/Mountain",
        // with size 0.8 unless overridden, the given or grey background and the elevation
        // argument.
        if (!f.getName().contains("--")) //Icon without meta
        {
            double size = 0.8; //default
            if (sizeOverridePercent >= 0)
            {
                size = sizeOverridePercent/100d;
            }

            String name = f.getName().substring(0, f.getName().lastIndexOf("."));
            terrain.put(prefix + name, new TerrainType(prefix + name, image, size, (backgroundColor != null) ? backgroundColor : Color.GRAY, elevation, null, false, offsetXPercent/100d, offsetYPercent/100d));

            // Returns false although the entry was added, which is what the folder helper counts
            // as not successful.
            return false; //not loaded as a legacy item

        }//end if no meta delineator


        //Meta of some kind is included...
        //Parse the file name into its constituents, saving the IconName for the Map key,
        //  the icon size, elevation, and background as as available
        var name = f.getName().substring(0, f.getName().lastIndexOf("--"));
        // Metadata is the text between the last "--" and the last ".":
        // "Mountain--100-808080-500.png" gives name "Mountain" and vals ["100","808080","500"];
        // since "-" separates values, a leading "n" marks a negative elevation, so "n200" becomes
        // -200.
        var valstr = f.getName().substring(f.getName().lastIndexOf("--") + 2, f.getName().lastIndexOf("."));
        var vals = valstr.split("-");

        //check if there are the right number of parameters
        try
        {
        // Each colour component is a percent, so "50" becomes 0.5; the size is a percent too, so
        // "100" becomes 1.0.
        if (vals.length == 6)    //--(iconSize)-(bgColorRed)-(bgColorGreen)-(bgColorBlue)-(bgColorAlpha)-(elevation)
        {
            // rgba percentage values Example: "66,100,30,30"
            var color = new Color(Double.parseDouble(vals[1]) / 100d, Double.parseDouble(vals[2]) / 100d,
                    Double.parseDouble(vals[3]) / 100d, Double.parseDouble(vals[4]) / 100d);
            // A non-null backgroundColor argument wins, but the name's colour values are still
            // parsed first, so invalid ones still send the file to the fallback below.
            if (backgroundColor != null)
            {
                color = backgroundColor;
            }
            var elev = vals[5];
            if (elev.startsWith("n"))
            {
                elev = "-" + vals[5].substring(1);
            }

            double size = Double.parseDouble(vals[0]) / 100d;
            // A non-negative override percent replaces the size parsed from the name; -1 from the
            // short overload means no override.
            if (sizeOverridePercent >= 0)
            {
                size = sizeOverridePercent/100d;
            }

            terrain.put(prefix + name,
                    new TerrainType(prefix + name, image, size, color, Integer.parseInt(elev), null, false, offsetXPercent/100d, offsetYPercent/100d));
        }
        else if (vals.length == 3)  //--(iconSize)-(bgColorHex)-(elevation)
        {
            var hexCode = vals[1];
            // Accepts hex with or without "0x": "0x808080" and "808080" both become
            // Color.web("#808080"), which throws IllegalArgumentException on bad hex.
            if(hexCode.startsWith("0x"))
            {
                hexCode = hexCode.substring(2);
            }

            var color = Color.web("#" + hexCode);
            if (backgroundColor != null)
            {
                color = backgroundColor;
            }
            var elev = vals[2];
            if (elev.startsWith("n"))
            {
                elev = "-" + vals[2].substring(1);
            }

            double size = Double.parseDouble(vals[0]) / 100d;
            if (sizeOverridePercent >= 0)
            {
                size = sizeOverridePercent/100d;
            }

            terrain.put(prefix + name,
                    new TerrainType(prefix + name, image, size, color, Integer.parseInt(elev), null, false, offsetXPercent/100d, offsetYPercent/100d));
        }
        else if (vals.length == 2) //--(iconSize)-(elevation)
        {
            // With only size and elevation, the background is derived from the image itself, and
            // the backgroundColor argument is not consulted in this branch.
            var elev = vals[1];
            if (elev.startsWith("n"))
            {
                elev = "-" + elev.substring(1);
            }

            double size = Double.parseDouble(vals[0]) / 100d;
            if (sizeOverridePercent >= 0)
            {
                size = sizeOverridePercent/100d;
            }


            //Give the default background color the most average of all the values from a sample from the image
            PixelReader pr = image.getPixelReader();
            // Samples eight points at 35, 50 and 65 percent of width and height; the centre is
            // read twice (c4 and c5), so it carries double weight in the average.
            Color c1 = pr.getColor((int) (image.getWidth() * .35), (int)(image.getHeight() * .35));
            Color c2 = pr.getColor((int) (image.getWidth() * .65), (int)(image.getHeight() * .35));
            Color c3 = pr.getColor((int) (image.getWidth() * .5), (int)(image.getHeight() * .35));
            Color c4 = pr.getColor((int) (image.getWidth() * .5), (int)(image.getHeight() * .5));
            Color c5 = pr.getColor((int) (image.getWidth() * .5), (int)(image.getHeight() * .5));
            Color c6 = pr.getColor((int) (image.getWidth() * .5), (int)(image.getHeight() * .65));
            Color c7 = pr.getColor((int) (image.getWidth() * .35), (int)(image.getHeight() * .65));
            Color c8 = pr.getColor((int) (image.getWidth() * .65), (int)(image.getHeight() * .65));



            // Each channel is the mean of eight values in 0..1, so the result stays in range; the
            // opacity of the result is always 1.
            double red = ((c1.getRed() + c2.getRed() + c3.getRed() + c4.getRed() + c5.getRed() + c6.getRed() + c7.getRed() + c8.getRed())/8);
            double green = ((c1.getGreen() + c2.getGreen() + c3.getGreen() + c4.getGreen() + c5.getGreen() + c6.getGreen() + c7.getGreen() + c8.getGreen())/8);
            double blue = ((c1.getBlue() + c2.getBlue() + c3.getBlue() + c4.getBlue() + c5.getBlue() + c6.getBlue() + c7.getBlue() + c8.getBlue())/8);


            terrain.put(prefix + name,
                    new TerrainType(prefix + name, image, size, new Color(red, green, blue, 1), Integer.parseInt(elev), null, false, offsetXPercent/100d, offsetYPercent/100d));
        }
        else  //no (correct) meta
        {

            // Any other value count, such as one, four or five, is treated like a name without
            // metadata, except that this path still returns true.
            double size = 0.8; //default
            if (sizeOverridePercent >= 0)
            {
                size = sizeOverridePercent/100d;
            }

            terrain.put(prefix + name, new TerrainType(prefix + name, image, size, (backgroundColor != null) ? backgroundColor : Color.GRAY, elevation, null, false, offsetXPercent/100d, offsetYPercent/100d));
        }
        }
        catch (IllegalArgumentException e) //values in the name are not numbers or a colour: load as no (correct) meta
        {
            double size = (sizeOverridePercent >= 0) ? sizeOverridePercent/100d : 0.8;
            terrain.put(prefix + name, new TerrainType(prefix + name, image, size, (backgroundColor != null) ? backgroundColor : Color.GRAY, elevation, null, false, offsetXPercent/100d, offsetYPercent/100d));
        }

        return true;
    }


    /**
     * Writes type, elevation, similarTerrain (empty when null), iconSize and isDefault attributes,
     * offsets only when nonzero, and colour as decimal red,green,blue,opacity or the literal
     * "null"; the icon, if any, becomes the element's text.
     */
    public void writeXMLString( Writer w ) throws IOException
    {
        StringBuilder similarTerrainString = new StringBuilder();

        if(similarTerrain != null)
        {
            for(int i = 0; i < similarTerrain.length; i++)
            {
                // Joins with ":::", so ["Hills","Mountain"] is written as "Hills:::Mountain".
                if(i != 0) similarTerrainString.append(":::");
                similarTerrainString.append(similarTerrain[i]);
            }
        }

        w.write( "<terraintype type=\"" + MapDataIO.toEscapedXML(type) + "\" elevation=\"" + elevation
                + "\" similarTerrain=\"" + MapDataIO.toEscapedXML(similarTerrainString.toString()) + "\""
                + " iconSize=\"" + iconSize +"\""
                + " isDefault=\"" + isDefaultAndUnchanged + "\"");


        if(getOffsetXDecimal() != 0)
        {
            w.write(" offsetXDecimal=\"" + offsetXDecimal + "\"");
        }
        if(getOffsetYDecimal() != 0)
        {
            w.write(" offsetYDecimal=\"" + offsetYDecimal + "\"");
        }

        if ( getBgColor() != null )
            w.write(" color=\"" + getBgColor().getRed() + "," + getBgColor().getGreen() + "," +
                    getBgColor().getBlue() + "," + getBgColor().getOpacity() + "\" >");
        else w.write( " color=\"null\" >" );

        if ( icon != null )
        {
            var bas = new ByteArrayOutputStream();
            // The JavaFX image is converted to a BufferedImage so ImageIO can encode it as PNG;
            // the bytes go through the project's Base64.encodeObject before being written.
            ImageIO.write( SwingFXUtils.fromFXImage(icon, null), "png", bas );
            w.write( Base64.encodeObject(bas.toByteArray()) );
        }

        w.write( "</terraintype>\n" );

        // Flushes after each element, so each terrain entry is pushed to the writer's destination
        // as soon as it is written.
        w.flush();
    }
}
