/*
 * Writes the current view level of the map as a UVTT file: gzip-compressed, UTF-16 JSON holding
 * the grid size, wall outlines and a base64 PNG of the map snapshot. call() runs exportUVTTFile()
 * on the task thread, and each updateMessage() step reaches the application status bar through the
 * listener added in the constructor. The whole JSON text is built in one StringBuilder and written
 * only once, at the end.
 */
package com.obvibex.ographer.task;

import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.util.Base64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import javafx.concurrent.Task;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Rectangle;

import javax.imageio.ImageIO;

/**Exports the map in UVTT format.
 * 
 *
 */

public class ExportUVTTMapTask extends Task<Integer> {
	File file;
	final MapData mapData;
	final MapUI mapUI;
	final ViewLevel currentViewLevel;
	
	public ExportUVTTMapTask(Worldographer worldographer, File f, MapData md, ViewLevel currentViewLevel) {
		file = f;
		mapData = md;
		// The map UI comes from the static Worldographer accessor and is used only to take the
		// image snapshot.
		mapUI = Worldographer.getMapUI();
		this.currentViewLevel = currentViewLevel;

		// JavaFX applies message updates on the FX application thread and may merge quick ones, so
		// addStatus runs there and may skip some intermediate messages.
		messageProperty().addListener((observable, oldValue, newValue) -> worldographer.addStatus(newValue));
	}

	@Override
	protected Integer call() throws Exception {
		updateMessage("Starting . . .");
		exportUVTTFile();
		updateMessage("Finished.");
		return 1;
	}
	
public void exportUVTTFile() throws Exception {//UVTT is gzip-compressed UTF-16 encoded JSON
		

		
		if( ! file.getName().toLowerCase().endsWith(".uvtt") ) {
			// This drops any existing extension from the file name, such as ".json", and then
			// appends ".uvtt".
			String filename = file.getName();
			// A dot at index 0 is kept, so "map.json" becomes "map.uvtt", "map" becomes "map.uvtt"
			// and ".hidden" becomes ".hidden.uvtt".
			int dot = filename.lastIndexOf('.');
			if( dot > 0 )
				filename = filename.substring(0, dot);
			filename += ".uvtt";
			file = new File(file.getAbsoluteFile().getParentFile(), filename);
		}
		
		FileOutputStream fos = new FileOutputStream(file);
		OutputStreamWriter w = new OutputStreamWriter(new GZIPOutputStream(fos), StandardCharsets.UTF_16);
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("{\n");
		sb.append("\"software\": \"Worldographer 2025\",");
		sb.append("\"format\": 1.0,\n");
		sb.append("\"resolution\": {\n");
		sb.append("     \"map_origin\": {\n");
		sb.append("          \"x\": 0,\n");
		sb.append("          \"y\": 0\n");
		sb.append("     },\n");
		sb.append("     \"map_size\": {\n");
		// The terrain array's first dimension gives x and its first row's length gives y, so the
		// terrain needs at least one column.
		sb.append("          \"x\": "+mapData.getTerrain(currentViewLevel).length+",\n");
		sb.append("          \"y\": "+mapData.getTerrain(currentViewLevel)[0].length+"\n");
		sb.append("     },\n");
		sb.append("     \"pixels_per_grid\": "+mapData.getTileWidth()+"\n");
		sb.append("},\n");
		sb.append("\"line_of_sight\": [\n");
		

		ArrayList<Path> paths = new ArrayList<Path>();
		for(MapShape ms : mapData.getShapes() ) {
			// The tag test is a case-insensitive substring match, so any tag that contains "wall"
			// qualifies, and every matching shape must be a Path for the cast to work.
			if( ms.getTags().toLowerCase().contains("wall")) {
				paths.add((Path) ms.getShape());
			}
		}
		for(int j=0; j<paths.size(); j++) {
			Path path = paths.get(j);
			sb.append("     [\n");
			
			ArrayList<PathElement> pathElements = new ArrayList<PathElement>();
			// Only MoveTo and LineTo points are kept, so curve segments and ClosePath elements add
			// no points to the wall.
			for(PathElement pe : path.getElements() ) {
				if( pe instanceof MoveTo)
					pathElements.add(pe);
				if( pe instanceof LineTo)
					pathElements.add(pe);
			}
			
			for( int i=0; i<pathElements.size(); i++) {
				PathElement pe = pathElements.get(i);
				
				if( pe instanceof MoveTo) {
					MoveTo mt = (MoveTo) pe;
					sb.append("          {");
					// The division is in floating point, so a point at x = 450 is written as 1.5.
					sb.append("          \"x\": "+(mt.getX() / 300)+",\n");
					sb.append("          \"y\": "+mt.getY() / 300+"\n");
					sb.append("          }");
					
					// A comma follows each point except the last, so the JSON array stays valid.
					if( i != pathElements.size()-1 )
						sb.append(",\n");
					else
						sb.append("\n");
				}else if( pe instanceof LineTo) {
					LineTo lt = (LineTo) pe;
					sb.append("          {");
					sb.append("          \"x\": "+(lt.getX() / 300)+",\n");
					sb.append("          \"y\": "+lt.getY() / 300+"\n");
					sb.append("          }");
					
					if( i != pathElements.size()-1 )
						sb.append(",\n");
					else
						sb.append("\n");
				}
			}
			sb.append("     ]");
			
			if( j != paths.size()-1 )
				sb.append(",\n");
			else
				sb.append("\n");
		}
		
		sb.append("],\n");//end line of sight
		
		updateMessage("Creating image.");
		
		//Image
		Rectangle rect = mapUI.getSnapShotArea(false);
		updateMessage("Got area for image.");
		BufferedImage bi = mapUI.getSnapShotMapAsImage(rect);
		updateMessage("Got Image.");
		 ByteArrayOutputStream bas = new ByteArrayOutputStream();
		 ImageIO.write(bi, "png", bas);
		 updateMessage("Image written.");
		 sb.append("\"image\": \""+Base64.encodeBytes(bas.toByteArray())+"\"\n" );
		 updateMessage("Image encoded.");
		sb.append("}");
				
		w.write(sb.toString());
		// Closing the writer also closes the gzip and file streams and writes the gzip trailer, so
		// the file is not complete until this call.
		w.close();
		
		updateMessage("UVTT export complete.");
	}
	
	/**
	 * Lets other classes post progress text, since updateMessage is protected in Task.
	 */
	public void updateMessagePublic(String message) {
		updateMessage(message);
	}

}
