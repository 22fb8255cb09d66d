/*
 * Pairs a texture name with its image. The static map ALL_TEXTURES is filled at class load with
 * the twelve bundled images "textures/<key>.png". loadUserTextures adds every file in the user's
 * worldographer/textures folder, keyed by full file name, and replaces any entry with the same
 * key.
 */
package com.obvibex.ographer.model;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;

public class TextureType {

	String type;
	Image icon;
	
	public static Map<String, TextureType> ALL_TEXTURES = new HashMap<>();
	static{
		String[] keys = {"badlands","deciduous_forest","evergreen_forest","grass","grassland","hills","mountain","rocky_desert","sandy_desert","swamp-no-trees","volcano","water"};
		
		for(String key:keys){

			Image img = null;

			img = new Image(TextureType.class.getResourceAsStream("textures/"+key+".png"));
			ALL_TEXTURES.put(key, new TextureType(key, img));
		}

	}
	
	
	public TextureType(String type, Image icon){
		this.type = type;
		this.icon = icon;
	}
	
	public static void loadUserTextures(){
		File dir = null;
		try{
			dir = new File(System.getProperty("user.home") + File.separator + "worldographer" + File.separator + "textures");
				// A missing folder makes listFiles return null. The resulting exception lands in
				// the catch below, as does any image that fails to load, and it ends the loop.
				for (File f: dir.listFiles()){
							Image image = new Image(f.toURI().toString());
							ALL_TEXTURES.put(f.getName(), new TextureType(f.getName(), image));
				}
			

		}
		catch(Exception e){
			System.err.println("Custom Textures folder not found.");
		}
	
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
	@Override
	public String toString() {
		return type;
	}
}
