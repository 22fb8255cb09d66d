/*
 * Describes one kind of map terrain: its name, icon, optional top icon, icon scale, background
 * color, elevation and an optional list of similar terrain names. setupDefaults builds a sorted
 * map keyed by terrain name from the bundled properties that loadDefaults reads. loadUserTerrain
 * then adds entries to that map, decoding each entry's values from image file names in the user's
 * home folder. Entries with the same key replace earlier ones.
 */
package com.obvibex.ographer.model;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

public class TerrainType {
	String type;
	Color bgColor;
	int elevation;
	Image icon;
	
	Image topIcon;
	
	double iconSize;
 	String[] similarTerrain=null;
 	
	public TerrainType(String type, Image icon, double iconsize, Color bgcolor, int elevation){
 		this(type, icon, iconsize, bgcolor, elevation, null);
	}
	
	public TerrainType(String type, Image icon, double iconsize, Color bgcolor, int elevation, Image topicon){
 		this(type, icon, iconsize, bgcolor, elevation, topicon, null);
	}
	
	
	public TerrainType(String type, Image icon, double iconsize, Color bgcolor, int elevation, Image topicon, String similarterrain){
		this.type = type;
		this.elevation = elevation;
		this.icon = icon;
		this.iconSize = iconsize;
		bgColor = bgcolor;
		topIcon = topicon;
 // A null string leaves similarTerrain null; otherwise it is split on ";", so "a;b" becomes
 // ["a","b"].
 if(similarterrain!=null)
  similarTerrain = similarterrain.split(";");
	}
	
	
 public String[] getSimilarTerrain() {
 return similarTerrain;
 }

 public void setSimilarTerrain(String[] similarTerrain) {
 this.similarTerrain = similarTerrain;
 }

 public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public Color getBgColor() {
		return bgColor;
	}
	public void setBgColor(Color bgColor) {
		this.bgColor = bgColor;
	}
	public int getElevation() {
		return elevation;
	}
	public void setElevation(int elevation) {
		this.elevation = elevation;
	}
	public Image getIcon() {
		return icon;
	}
	public void setIcon(Image icon) {
		this.icon = icon;
	}
	
	
	 public Image getTopIcon() {
  return topIcon;
 }

 public void setTopIcon(Image topIcon) {
  this.topIcon = topIcon;
 }

 public double getIconSize() {
		return iconSize;
	}
	public void setIconSize(double iconSize) {
		this.iconSize = iconSize;
	}

	static Map<String, TerrainType> setupDefaults(){
		Properties props = loadDefaults();
		Map<String, TerrainType> terrain = new TreeMap<>();
 
		// Each value is tab-separated: icon path ("x" for none), icon size, color as four
		// comma-separated components from 0 to 1 (red, green, blue, opacity), elevation, then an
		// optional top icon path and an optional similar-terrain list. For example
		// "x\t1.0\t0.2,0.4,0.1,1\t3" gives no icon, size 1.0 and elevation 3.
		for(Object key : props.keySet()){
			String vals[] = props.getProperty((String)key).split("\t");
			System.out.println(vals[0]);

			Image img = null;
			if(!vals[0].trim().equals("x"))
				img = new Image(TerrainType.class.getResourceAsStream(vals[0]));
			// Exactly four fields makes an entry without a top icon. Fewer than four fields
			// matches neither branch, so the key is skipped.
			if(vals.length==4){
				String colorstrs[] = vals[2].split(",");
				Color color = new Color(Double.parseDouble(colorstrs[0]), Double.parseDouble(colorstrs[1]),
						Double.parseDouble(colorstrs[2]),	Double.parseDouble(colorstrs[3]));
				terrain.put((String)key, new TerrainType((String)key, img, Double.parseDouble(vals[1]), color, Integer.parseInt(vals[3])));
			}
			if(vals.length>4){
				Image imgtop = null;
				System.out.println(vals[4]);
				// An empty or "x" fifth field leaves the top icon null.
				if(!vals[4].trim().equals("") && !vals[4].trim().equals("x"))
					imgtop = new Image(TerrainType.class.getResourceAsStream(vals[4]));
				String colorstrs[] = vals[2].split(",");
				Color color = new Color(Double.parseDouble(colorstrs[0]), Double.parseDouble(colorstrs[1]),
						Double.parseDouble(colorstrs[2]),	Double.parseDouble(colorstrs[3]));
				// The sixth field, when present, is passed on unsplit; the constructor splits it
				// on ";".
				terrain.put((String)key, new TerrainType((String)key, img, Double.parseDouble(vals[1]), color, Integer.parseInt(vals[3]), 
    imgtop, vals.length>5?vals[5]:null));
			}
		}
		
		return terrain;
	}
	
	static Properties loadDefaults(){
		Properties prop = new Properties();
		
		try{
			// The resource is found relative to the Terrain class. Any failure is swallowed and
			// the empty Properties is returned, which makes setupDefaults return an empty map.
			InputStream in = Terrain.class.getResourceAsStream("terrain.properties");
			prop.load(in);
			in.close();
		}catch(Exception e){ 
		}
		return prop;
	}
	
	public static void loadUserTerrain(Map<String, TerrainType> terrain){
		File dir = null;
		try{
			// default to user dir
			dir = new File(System.getProperty("user.home") + File.separator + "worldographer" + File.separator + "terrain");

		
			if(dir!=null){
				
				// If the folder does not exist, listFiles returns null and the loop throws. The
				// catch below then prints the message. Any parse exception also stops the
				// remaining files from loading.
				for (File subdir: dir.listFiles()){
					if(subdir.isDirectory()){
						for(File f : subdir.listFiles()){
							System.out.println("t:"+f.getName());
							
							Image image = new Image(f.toURI().toString());
							// values are encoded in the file name after the last "--", separated by "-"
							String valstr = f.getName().substring(f.getName().lastIndexOf("--")+2, f.getName().lastIndexOf("."));
							String[] vals = valstr.split("-");
							if(vals.length==6){
								// size red green blue opacity elevation
								Color color = new Color(Double.parseDouble(vals[1])/255.0, Double.parseDouble(vals[2])/255.0, Double.parseDouble(vals[3])/255.0, Double.parseDouble(vals[4])/255.0);
								// The key is the subfolder name, a space, then the full file name
								// including its extension.
								terrain.put(subdir.getName()+" "+f.getName(), new TerrainType(subdir.getName()+" "+f.getName(), image, Double.parseDouble(vals[0])/100.0, color, Integer.parseInt(vals[5])));
								System.out.println("t:"+f.getName()+ " added to all terrain.");
							}
							
							// The top image is the sibling file with "-Top" before the extension,
							// so "...-hastop.png" loads "...-hastop-Top.png". That sibling splits
							// into eight values, so when the loop reaches it, it matches neither
							// branch and is not added itself.
							if(vals.length==7 && vals[6].equalsIgnoreCase("hastop")){
								String topimagefilename = f.toURI().toString();
								topimagefilename =topimagefilename.substring(0, topimagefilename.lastIndexOf('.'))+"-Top"+topimagefilename.substring(topimagefilename.lastIndexOf('.'));
								Image topimage = new Image(topimagefilename);
								// size red green blue opacity elevation
								Color color = new Color(Double.parseDouble(vals[1])/255.0, Double.parseDouble(vals[2])/255.0, Double.parseDouble(vals[3])/255.0, Double.parseDouble(vals[4])/255.0);
								terrain.put(subdir.getName()+" "+f.getName(), new TerrainType(subdir.getName()+" "+f.getName(), image, Double.parseDouble(vals[0])/100.0, color, Integer.parseInt(vals[5]), topimage));
								System.out.println("t:"+f.getName()+ " added to all terrain w/top.");
							}							
						}
					}
				}
					
			}
			
		}catch(Exception e){
			System.err.println("Custom Terrain folder not found.");
		}
		
	}	
	
}
