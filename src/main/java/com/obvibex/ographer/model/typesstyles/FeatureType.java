/*
 * Describes one kind of map feature: its icon, an optional alternate icon, a width scale, an
 * optional height scale, drawing offsets and a flag marking built-in defaults. The static methods
 * fill a key-to-type map from two sources. setupDefaults reads tab-separated property values
 * through loadDefaults and setupOneDefault. loadUserFeatures walks a folder's "features" subtree
 * and turns each gif, jpg or png file into a type, keyed by its subfolder path plus a name built
 * from the file name. writeXMLString writes one type out with its icons embedded as base64 PNG
 * data.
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
import java.io.InputStream;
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
import javafx.scene.shape.Polygon;

import javax.imageio.ImageIO;

public class FeatureType {
	String type;
	public Image icon;
	Image alternateIcon;
	public double iconSize;
	/**
	 * A value of -1 means no separate height was given; only positive heights replace it, and
	 * writeXMLString writes the -1 out as it is.
	 */
	private double iconHeight = -1;
	private double offsetX =0;
	private double offsetY =0;
	/**
	 * True for types built by setupOneDefault and false for types loaded from user image files.
	 */
	public boolean isDefaultAndUnchanged; 

	public FeatureType(String type, Image icon, boolean isdefault) {
		this.type = type;
		this.icon = icon;
		this.isDefaultAndUnchanged = isdefault;
	}
	public FeatureType(String type, String imagefilename, boolean isdefault) {
		this.type = type;
		this.icon = LoadImage.image(FeatureType.class,imagefilename);
		this.isDefaultAndUnchanged = isdefault;
	}
	public FeatureType(String type, Image icon, Double iconsize, boolean isdefault) {
		this.type = type;
		this.icon = icon;
		this.iconSize = iconsize;
		this.isDefaultAndUnchanged = isdefault;
	}
	public FeatureType(String type, Image icon, Double iconsize, Double iconht, boolean isdefault) {
		this.type = type;
		this.icon = icon;
		this.iconSize = iconsize;
		this.iconHeight = iconht;
		this.isDefaultAndUnchanged = isdefault;
	}
	public boolean isDefaultAndUnchanged() {
		return isDefaultAndUnchanged;
	}
	public void setDefaultAndUnchanged(boolean isDefaultAndUnchanged) {
		this.isDefaultAndUnchanged = isDefaultAndUnchanged;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public Image getIcon() {
		return icon;
	}
	public void setIcon(Image icon) {
		this.icon = icon;
	}
	public Image getAlternateIcon() {
		return alternateIcon;
	}
	public void setAlternateIcon(Image aIcon) {
		this.alternateIcon = aIcon;
	}

	public double getIconSize() {
		return iconSize;
	}
	public void setIconSize(double iconSize) {
		this.iconSize = iconSize;
	}
	public void setIconHeight(double height) {
		this.iconHeight = height;
	}
	public double getIconHeight() {
		return iconHeight;
	}
	public double getOffsetX() {
		return offsetX;
	}
	public void setOffsetX(double offsetX) {
		this.offsetX = offsetX;
	}
	public double getOffsetY() {
		return offsetY;
	}
	public void setOffsetY(double offsetY) {
		this.offsetY = offsetY;
	}


	/**
	 * The TreeMap keeps keys sorted, and entries that setupOneDefault rejects are left out instead
	 * of being stored as null.
	 */
	public static Map<String, FeatureType> setupDefaults() {
		Properties props = FeatureType.loadDefaults();
		Map<String, FeatureType> features = new TreeMap<String, FeatureType>();
		for (Object key:props.keySet()) {
			FeatureType ft = FeatureType.setupOneDefault(key, props);
			if (ft!=null) features.put((String)key, ft);
		}
		return features;
	}

	/**
	 * A value holds an image resource path, a tab, a size, and optionally a tab and an alternate
	 * icon path. A path of "x" means no icon. A size of "*" takes pixels divided by 300, so a
	 * 600x300 image gives width 2.0 and height 1.0. "a/b" gives an explicit width and height, and
	 * any other size is parsed as one number. With "x", a "*" size fails to parse and the entry
	 * becomes null.
	 */
	public static FeatureType setupOneDefault(Object key, Properties props) {
		System.out.println(key);
		String val = props.getProperty((String)key);
		if (val==null) return null;
		String[] vals = val.split("\t");
		try {
			if (vals.length!=2 && vals.length!=3) return null;
			Image img = null;
			if (!vals[0].trim().equals("x")) {
				// requireNonNull turns a missing resource into an exception, which the catch below
				// turns into a skipped feature.
				img = new Image(Objects.requireNonNull(MapController.class.getResourceAsStream(vals[0])));
			}
			double w;
			double h=-1;  //only set when a separate height is known
			if (img != null && vals[1].equals("*")) {
				w = img.getWidth() / 300d;
				h = img.getHeight() / 300d;
			} else if (vals[1].contains("/")) { //width/height
				w = Double.parseDouble(vals[1].substring(0,vals[1].indexOf('/')));
				h = Double.parseDouble(vals[1].substring(vals[1].indexOf('/')+1));
			} else w =  Double.parseDouble(vals[1]);  //same scale for width and height
			FeatureType ft = new FeatureType((String)key, img, w, true); //set true from default loading 
			if (vals.length==3)
				ft.setAlternateIcon(new Image(Objects.requireNonNull(MapController.class.getResourceAsStream(vals[2]))));

			if(h > 0) {
				ft.setIconHeight(  h  );
			}
			return ft;
		} catch (Exception e) {
			System.err.println("Feature not loaded:"+key);
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * On any failure the empty Properties object is returned, so setupDefaults then yields an
	 * empty map.
	 */
	public static Properties loadDefaults() {
		Properties prop = new Properties();
		try {
			InputStream in = new LoadGeneratorData().getTerrainProperties();
			prop.load(in);
			in.close();

		} catch (Exception e) {
			System.err.println("Default feature properties not found.");
		}
		return prop;
	}

	/**
	 * A missing folder makes listFiles return null, and requireNonNull then throws into the catch.
	 * The folder is added as a category only when an image directly inside "features" loads,
	 * because the helper ignores the results of its recursive calls.
	 */
	public static void loadUserFeatures(Map<String, FeatureType> features, String folder) {
		File dir = null;
		try {
			dir = new File(folder+File.separator+"features");
			boolean success = loadUserFeaturesHelper("",dir,features);
			if (success && !Worldographer.featureCategories.contains(folder)) Worldographer.featureCategories.add(folder);
		} catch (Exception e) {
			System.err.println("Custom Features folder not found: " + dir);
		}
	}
	
	/**
	 * Each nested folder adds its name and a space to the prefix. For features/Trees/Pine/a.png
	 * the prefix is "Trees Pine ", which loadUserFeatureSingleFile turns into "Trees Pine/".
	 */
	public static boolean loadUserFeaturesHelper(String prefix, File dir, Map<String, FeatureType> features)
	{
		boolean success = false;
		for (final File f : Objects.requireNonNull(dir.listFiles())) {
			if (f.isDirectory()) {
				loadUserFeaturesHelper(prefix + f.getName() + " ",f,features);
			} else {
				boolean loadedFile = FeatureType.loadUserFeatureSingleFile(prefix,features,f);
				if (loadedFile) success = true;
			}
		}
		return success;
	}

	public static boolean loadUserFeatureSingleFile(String prefix, Map<String, FeatureType> features, File f) {
		// No overrides: the key comes from the file name, the size comes from the name or the
		// image, the offsets are zero and no cropping is done.
		return loadUserFeatureSingleFile(prefix,features,f,null, -1,-1,0,0,"");
	}

	/**
	 * A non-null key, a positive width or a positive height replaces the derived value, and a
	 * non-empty polygonString crops the image before sizing.
	 */
	public static boolean loadUserFeatureSingleFile(String prefix, Map<String, FeatureType> features, File f, String key, double width, double height, double offsetX, double offsetY, String polygonString) {
		// runLater posts the status update to the JavaFX thread, whatever thread calls this.
		Platform.runLater(() -> Worldographer.getWorldographer().addStatus("Loading feature: "+f.getName()+" from "+f.getAbsolutePath(), false));
		if (prefix == null) {
			prefix="";
		}
		if (prefix.endsWith(" ")) prefix = prefix.substring(0,prefix.length()-1);

		if (prefix.length()>0 && !prefix.endsWith("/")) prefix = prefix+"/";
		System.out.println("load feature single file:"+prefix+":"+f);

		Image image = new Image(f.toURI().toString());
		// The string needs an even number of values, because a lone trailing x makes points[i + 1]
		// throw. The output is the bounding box shrunk by one pixel on each side: points
		// 10,10,110,10,110,60 give a 98x48 image read from source pixel 11,11 on. Pixels outside
		// the polygon are not written and stay transparent.
		if (!polygonString.isEmpty()) {
			// Crop the image to the polygon given as "x,y,x,y,..."
			String[] points = polygonString.split(",");
			Double[] pointInts = new Double[points.length];
			double minX = Double.MAX_VALUE;
			double maxX = -Double.MAX_VALUE;
			double minY = Double.MAX_VALUE;
			double maxY = -Double.MAX_VALUE;
			for (int i = 0; i < points.length; i += 2) {
				double pt = Double.parseDouble(points[i].trim());
				if (pt < minX) minX = pt;
				if (pt > maxX) maxX = pt;
				pointInts[i] = pt;

				double pt2 = Double.parseDouble(points[i + 1].trim());
				if (pt2 < minY) minY = pt2;
				if (pt2 > maxY) maxY = pt2;
				pointInts[i + 1] = pt2;
			}
			PixelReader pr = image.getPixelReader();

			WritableImage writableImage = new WritableImage((int) (maxX - minX-2), (int) (maxY - minY-2));
			PixelWriter pw = writableImage.getPixelWriter();

			Polygon polygon = new Polygon();
			polygon.getPoints().addAll(pointInts);
			for (int x = 0; x < maxX-minX-2; x++) {
				for (int y = 0; y < maxY-minY-2; y++) {
					if (polygon.contains(x+minX+1, y+minY+1)) {
						pw.setColor(x, y, pr.getColor((int) minX + x+1, (int) minY + y+1));
					}
				}
			}
			image = writableImage;
		}
		String name= f.getName();
		// The extension check ignores case, and any other file returns false without adding a
		// type.
		if (name.toLowerCase().endsWith(".gif") || name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".png")) {
			name = name.substring(0,f.getName().lastIndexOf('.'));

			double size;
			double sizeht;

			//Test if the name ends with a size "-nnn"
			if (name.contains("-")) {
				// The suffix stays in the name, and the height follows the aspect ratio:
				// "Castle-150" on a 300x200 image gives size 150 and height 100. A suffix that is
				// not a number, as in "Old-Tower", falls back to a third.
				try {
					size = (double) Integer.parseInt(name.substring(name.lastIndexOf('-') + 1));
					sizeht = size * image.getHeight() / image.getWidth();
				} catch (Exception e) { // default: a third of the image size
					size = image.getWidth() / 3d;
					sizeht = image.getHeight() / 3d;
				}
			} else { // default: a third of the image size
				size = image.getWidth()/3d;
				sizeht = image.getHeight()/3d;
			}
			if (width > 0)  size = width;
			if (height > 0) sizeht = height;
			String structure = "";
			
			// Matches "structure" anywhere in the absolute path, unless the prefix already names
			// it.
			if (f.getAbsolutePath().toLowerCase().contains("structure") && !prefix.toLowerCase().contains("structure")){
				structure = "Structure/";
			}

			// Only the first matching style code is replaced by its word, for example "FD-Hall"
			// becomes "Dwarf Hall".
			if (name.startsWith("FD-")) name = "Dwarf "+name.substring(3);
			else if (name.startsWith("FE-")) name = "Elf "+name.substring(3);
			else if (name.startsWith("FH-")) name = "Halfling "+name.substring(3);
			else if (name.startsWith("FO-")) name = "Orc "+name.substring(3);
			else if (name.startsWith("FT-")) name = "Tree "+name.substring(3);
			else if (name.startsWith("FW-")) name = "Wizard "+name.substring(3);
			else if (name.startsWith("FC-")) name = "Future Clean "+name.substring(3);
			else if (name.startsWith("FG-")) name = "Future Gritty "+name.substring(3);
			else if (name.startsWith("FR-")) name = "Future Retro "+name.substring(3);
			else if (name.startsWith("F-")) name = "Fantasy "+name.substring(2);
			else if (name.startsWith("M-")) name = "Modern "+name.substring(2);
			else if (name.startsWith("W-")) name = "Western "+name.substring(2);
			else if (name.startsWith("P-")) name = "Post-Apocalypse "+name.substring(2);
			else if (name.startsWith("R-")) name = "Rubble "+name.substring(2);

			name = structure+name;
			
			if (key == null) key = prefix+name;
			// Cutting at "--" lets a size suffix stay out of the key: "Keep--120" is sized 120 but
			// keyed "Keep".
			if (key.contains("--")) key = key.substring(0,key.indexOf("--"));
			// Pixel sizes are divided by 100 into scales, so a size of 150 becomes 1.5.
			FeatureType ft;
			if (sizeht==-1) {
				ft = new FeatureType(key, image, size / 100d, false);
			} else {
				ft = new FeatureType(key, image, size / 100d, sizeht / 100d, false);
			}
			ft.setOffsetX(offsetX);
			ft.setOffsetY(offsetY);
			// put replaces any existing entry with the same key, including a default type.
			features.put(key,ft);
			return true;
		}
		return false;
	}
	
	/**
	 * The type name is escaped for XML. The alternate icon goes into an attribute and the main
	 * icon into the element text, both as base64 PNG, and a null icon leaves the element empty.
	 */
	public void writeXMLString(Writer w) throws IOException {
		w.write("<featuretype type=\""+ MapDataIO.toEscapedXML(type)+"\" iconSize=\""+iconSize
				+"\" iconHeight=\""+iconHeight+"\" offsetX=\""+offsetX+"\" offsetY=\""+offsetY+"\" isDefault=\""+isDefaultAndUnchanged+"\"");
		if (alternateIcon!=null) {
			w.write(" alternateIcon=\"");
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			ImageIO.write(SwingFXUtils.fromFXImage(alternateIcon, null), "png", bas);
			w.write(Base64.encodeObject(bas.toByteArray()));
			w.write("\"");
		}
		w.write(">");
		if (icon!=null)  {
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			ImageIO.write(SwingFXUtils.fromFXImage(icon, null), "png", bas);
			w.write(Base64.encodeObject(bas.toByteArray()));
		}
		w.write("</featuretype>\n");
	}
}
