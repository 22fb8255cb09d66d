/*
 * Describes one fill texture: a name, an image, a built-in flag and a pixel width that sets how
 * large one copy of the image is on the map. A static initializer fills the shared ALL_TEXTURES
 * map with built-in textures loaded from bundled resources, assigning each a width by name.
 * loadUserTextures walks a "textures" folder and adds user images into the same static map,
 * replacing any built-in entry with the same name and taking a width from the file name.
 * writeXMLString serializes one texture as a texturetype element with its image as Base64 PNG
 * text.
 */
package com.obvibex.ographer.model.typesstyles;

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
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

public class TextureType
{
    public String type;
    Image icon;
    public boolean isDefaultAndUnchanged;
    int width; //The total number of SQUARE PIXELS the default texture image is wide or tall (assuming square or more or less so)
        // Default textures use 174, 200, 299, 300 or 1500 (smaller numbers mean the image on the map repeats more often)

    public static final Map<String, TextureType> ALL_TEXTURES = new TreeMap<>();
    /**
     * Runs once when the class is first used, so ALL_TEXTURES already holds every built-in entry
     * before any user texture is added; a repeated key in the list simply replaces the earlier
     * entry.
     */
    static
    {
        var keys = new String[] { "Badlands", "Beach", "Blacktop", "Brick Floor Brown", "Brick Floor Grey", "Brick Floor Red",
                                "Cobblestone", "Cobblestone Dark", "Cobblestone Light", "Desert Dark Floor", "Desert Floor", "Flagstones", "Flagstones Dark", "Flagstones Light", "Forest Dead", "Forest Deciduous", "Forest Evergreen", "Forest Floor", "Forest Fungal", "Forest Jungle", "Forest Mixed",
                                "Grass", "Grassland", "Hills", "Jungle", "Mountain", "Rock Dark", "Rock Light", "Rock Medium", "Desert Rocky", "Mountain Floor", "Pavers Dark", "Pavers", "Pavers Light",
                                "Rough Stone Dark", "Rough Stone Light", "Rough Stone Dark", "Stone Light", "Stone Light 5x5", "Desert Sandy", "Savannah", "Sea",
                                "Shrubland", "Swamp", "Tile Deluxe", "Volcano", "Water", "Wood", "Wood Dark", "Wood Light", "Wood Vert", "Wood Dark Vert", "Wood Light Vert", "Wood Wall Pine", "Wood Wall Walnut", "Wood Wall Weathered"
        };
        for ( var key : keys )
        {
            // Resource names are the key lowercased with spaces turned into underscores: "Brick
            // Floor Brown" loads "textures/brick_floor_brown.png".
            var fname = key.toLowerCase();
            fname = fname.replaceAll( " ", "_" );

            Image img;
            // Tries png, then jpg, then gif; a gif failure escapes the static initializer, which
            // makes class initialization fail.
            try { img = LoadImage.image(MapController.class, "textures/" + fname + ".png" ); }
            catch ( Exception e )
            {
                try { img = LoadImage.image(MapController.class, "textures/" + fname + ".jpg" );}
                catch ( Exception e2 ) { img = LoadImage.image(MapController.class, "textures/" + fname + ".gif" );}
            }

            // Widths by group: 300 for the stone-light and wood-plank textures, 200 for tile, 1500
            // for the floor textures, 299 for rock, wall and brick, and 174 for everything else.
            if( key.equals("Stone Light") || key.equals("Stone Light 5x5") || key.startsWith("Floor Wood ") )
            {
                ALL_TEXTURES.put(key, new TextureType(key, img, true, 300));
            }
            else  if ( key.equals("Tile Deluxe") )
            {
                ALL_TEXTURES.put(key, new TextureType(key, img, true, 200));
            }
            else if ( key.equals("Forest Floor") || key.equals("Desert Floor") || key.equals("Mountain Floor") )
            {
                ALL_TEXTURES.put(key, new TextureType(key, img, true, 1500));
            }
            else if ( key.equals("Wood") || key.equals("Wood Dark") || key.equals("Wood Light") || key.equals("Wood Vert") || key.equals("Wood Dark Vert") || key.equals("Wood Light Vert") )
            {
                ALL_TEXTURES.put(key, new TextureType(key, img, true, 300));
            }
            else if ( key.equals("Rock Dark") || key.equals("Rock Light") || key.equals("Rock Medium") ||
                    key.equals("Wood Wall Pine") || key.equals("Wood Wall Walnut") || key.equals("Wood Wall Weathered") ||
                    key.equals("Brick Floor Brown") || key.equals("Brick Floor Grey") || key.equals("Brick Floor Red") )

            {
                ALL_TEXTURES.put(key, new TextureType(key, img, true, 299));
            }
            else
            {
                ALL_TEXTURES.put(key, new TextureType(key, img, true, 174));
            }
        }
    }

    public TextureType(String type, Image icon, boolean isDefaultAndUnchanged, int w)
    {
        this.type = type;
        this.icon = icon;
        this.isDefaultAndUnchanged = isDefaultAndUnchanged;
        this.width = w;
    }

    /**
     * An exception in the walk, including the NullPointerException that requireNonNull throws for
     * a missing folder, is reported as a missing folder and ends the load with earlier files kept.
     */
    public static void loadUserTextures( String folder )
    {
        File dir = null;
        try
        {
            dir = new File( folder + File.separator + "textures");

            loadUserTexturesHelper("", dir);

        }
        catch ( Exception e )
        {
            System.err.println("Custom Textures folder not found: " + dir );
        }
    }

    public static void loadUserTexturesHelper( String prefix, File dir )
    {
        for ( final var f : Objects.requireNonNull(dir.listFiles()) )
        {
            if ( f.isDirectory() )
            {
                // The prefix grows with each folder level but is not passed to the single-file
                // loader, so keys come from file names alone and same-named files in different
                // folders replace one another.
                loadUserTexturesHelper(prefix + f.getName() + " ", f);
            }
            else
            {
                loadUserTextureSingleFile(f);
            }
        }
    }

    /**
     * Returns false and adds nothing for files other than gif, jpg or png; otherwise adds or
     * replaces the entry named after the file without its extension, flagged as not default.
     */
    public static boolean loadUserTextureSingleFile(File f)
    {
        Platform.runLater(new Runnable()
            {
                @Override
                public void run() {
                    Worldographer.getWorldographer().addStatus("Loading texture: " + f.getName() + " from " + f.getAbsolutePath(), false);
                }
            });

        var name = f.getName();
        if ( !name.toLowerCase().endsWith( ".gif" ) && !name.toLowerCase().endsWith(".jpg") && !name.toLowerCase().endsWith( ".png" ) )
        {
            return false;
        }
        int w = 174;

        //If there is a dash in the name, put the number part in as the width
        if ( name.contains( "-" ) )
        {
                try
                {
                    // Takes the text between the last "-" and the last ".", so "Marble-250.png"
                    // gets width 250 but keeps the key "Marble-250"; a non-number such as
                    // "Dark-Stone.png" prints a stack trace and keeps width 174.
                    w = Integer.parseInt(name.substring(name.lastIndexOf("-") + 1, name.lastIndexOf(".")));
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

        }

        Image image = new Image(f.toURI().toString());

        name = name.substring( 0, f.getName().lastIndexOf( '.' ) );
        // User textures are flagged as not default, and a file named like a built-in texture
        // replaces that entry.
        ALL_TEXTURES.put( name, new TextureType(name, image, false, w) );

        return true;
    }


    public void setDefaultAndUnchanged( boolean isDefaultAndUnchanged )
    {
        this.isDefaultAndUnchanged = isDefaultAndUnchanged;
    }

    public String getType()
    {
        return type;
    }

    public void setType( String type )
    {
        this.type = type;
    }

    public Image getIcon()
    {
        return icon;
    }

    public void setIcon( Image icon )
    {
        this.icon = icon;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth( int value )
    {
        this.width = value;
    }

    @Override
    public String toString()
    {
        return this.type;
    }

    /**
     * Writes type, width and isDefault as attributes and, when an icon exists, its PNG bytes
     * through the project's Base64.encodeObject as the element text.
     */
    public void writeXMLString( Writer w ) throws IOException
    {
        w.write( "<texturetype type=\"" + MapDataIO.toEscapedXML(type) + "\" width=\"" + this.getWidth() + "\" isDefault=\"" + this.isDefaultAndUnchanged + "\">" );

        if ( icon != null )
        {
            var bas = new ByteArrayOutputStream();
            ImageIO.write( SwingFXUtils.fromFXImage(icon, null), "png", bas );
            w.write( Base64.encodeObject(bas.toByteArray()) );
        }

        w.write( "</texturetype>\n" );
    }
}
