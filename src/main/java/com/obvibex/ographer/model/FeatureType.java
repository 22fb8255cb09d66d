/*
 * Pairs a feature name with its icon image and builds registries of such types: defaults from the
 * bundled terrain.properties resource and extra ones from image files under the user's home
 * folder.
 */
package com.obvibex.ographer.model;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javafx.scene.image.Image;

public class FeatureType 
{

	String type;
	Image icon;
	double iconSize;
	
	public FeatureType(String type, Image icon)
	{
		this.type=type;
		this.icon=icon;
	}
	
	public String getType()
	{
		return type;
	}
	
	public void setType(String type)
	{
		this.type=type;
	}
	
	public Image getIcon()
	{
		return icon;
	}
	
	public void setIcon(Image icon)
	{
		this.icon=icon;
	}
	
	/**
	 * Each property value splits on tabs: the first field is an icon resource path or x for no
	 * icon, and only values with exactly two fields become types; the TreeMap keeps them sorted by
	 * name.
	 */
	static Map<String, FeatureType> setupDefaults()
	{
		Properties props = loadDefaults();

		Map<String, FeatureType> features=new TreeMap<String, FeatureType>();
		for(Object key : props.keySet()) //feature types are listed in the terrain property file
		{
			String[] vals=props.getProperty((String) key).split("\t");
			Image img=null;
			if(!vals[0].trim().equals("x")) img=new Image(FeatureType.class.getResourceAsStream(vals[0]));
			if(vals.length==2)
				features.put((String) key, new FeatureType((String) key, img));
		}
		return features;
	}	
	
	static Properties loadDefaults()
	{
		Properties prop = new Properties();

		// Any failure, such as a missing resource, leaves the properties empty, so setupDefaults
		// then returns an empty map.
		try {
			InputStream in = Terrain.class.getResourceAsStream("terrain.properties");
			prop.load(in);
			in.close();
		} catch (Exception e) {}
		return prop;	
	}
	
	public static void loadUserFeatures(Map<String, FeatureType> features)
	{
		File dir=null;
		try
        { 
			dir=new File(System.getProperty("user.home")+File.separator+"worldographer"+File.separator+"features");
			// Keys are folder name, space, file name; every file is loaded as an image, and any
			// exception, including listFiles returning null for a missing folder, ends the scan
			// while keeping types already added.
			for(File subdir : dir.listFiles()) //each subfolder's files are named after the folder
			{
				if(subdir.isDirectory())
				{
					for(File f : subdir.listFiles())
					{
						Image image = new Image(f.toURI().toString());
						features.put(subdir.getName()+" "+f.getName(), new FeatureType(subdir.getName()+" "+f.getName(), image ));
						System.out.println("f:"+f.getName()+" added to all features.");
					}					
				}
				
			}
			
        }
        catch(Exception e)
        {
            System.err.println("Custom Features folder not found.");  
            return;
        }	
	}
}
