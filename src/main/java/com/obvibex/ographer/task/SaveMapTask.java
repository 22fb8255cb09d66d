/*
 * Writes the current map to disk as gzip-compressed XML in UTF-16, running as a JavaFX background
 * task. saveFile builds the map header and the grid, blur, terrain-map and layer elements in a
 * StringBuilder, then writes the tiles, map key, features, extra terrain, labels, shapes, notes,
 * information and configuration through the same writer. It writes everything to a sibling
 * temporary file, then deletes the target and renames the temporary file into its place. Each
 * progress text set through updateMessage reaches the application's status line through a listener
 * attached in the constructor.
 */
package com.obvibex.ographer.task;

import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.generator.world.WorldAndNameData;
import com.obvibex.ographer.information.Information;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapDataIO;
import com.obvibex.ographer.map.MapKeyEntry;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.ResourceType;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.undo.Point;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javafx.concurrent.Task;
import javafx.scene.paint.Color;

public class SaveMapTask extends Task<Integer> {
	/**
	 * State captured at construction and only read by saveFile; the two scrollbar positions are
	 * stored so the saved file can restore the view.
	 */
	final File file;
    final MapData mapData;
    final ViewLevel currentViewLevel;
    final double hScrollbarPos;
    final double vScrollbarPos;

	/**
	 * The listener forwards every message change to addStatus; JavaFX may merge rapid
	 * updateMessage calls, so some intermediate progress texts may never reach the status line.
	 */
	public SaveMapTask(Worldographer worldographer, File f, MapData md, ViewLevel currentviewlevel, double hScrollbarPos, double vScrollbarPos) {
		this.file = f;
		this.mapData = md;
		this.currentViewLevel = currentviewlevel;
		this.hScrollbarPos = hScrollbarPos;
		this.vScrollbarPos = vScrollbarPos;

		messageProperty().addListener(
            (observable, oldValue, newValue) -> worldographer.addStatus(newValue)
        );
	}

    @Override
    protected Integer call() throws Exception {
        updateMessage("Starting . . .");
        saveFile();
        updateMessage("Finished.");
        return 1;
    }

	public void saveFile() throws Exception {
		// Drops the last four characters of the absolute path and appends "-tmp.wxx", so
		// "/maps/world.wxx" becomes "/maps/world-tmp.wxx"; the target name is assumed to end in a
		// four-character extension such as ".wxx".
		String tempfilename = file.getAbsolutePath().substring(0,file.getAbsolutePath().length()-4)+"-tmp.wxx"; //$NON-NLS-1$
		File tempfile = new File(tempfilename);
		FileOutputStream fos = new FileOutputStream(tempfile);
		// The charset here must match the encoding declared in the XML prolog below, which names
		// utf-16.
		OutputStreamWriter w = new OutputStreamWriter(new GZIPOutputStream(fos), StandardCharsets.UTF_16);

		//build the terrain map string
		Map<String, Integer> terrainmap = mapData.makeTerrainMap();
		// Flattens the terrain map into tab-separated name and number pairs, so entries a=0 and
		// b=1 give "a\t0\tb\t1"; trim removes the trailing tab, and the pair order follows the
		// map's key iteration.
		StringBuilder tmsb = new StringBuilder();
		for(String key: terrainmap.keySet()) {
			tmsb.append(key).append("\t").append(terrainmap.get(key)).append("\t");
		}
		String terrainmapstring = tmsb.toString().trim();

		// A map with none of the three levels' terrain is saved as WORLD; one with both Cosmic and
		// Battlemat terrain ends up as BATTLEMAT.
		String maptype = "WORLD"; //$NON-NLS-1$
		//the last matching level wins: Cosmic, then Settlement, then Battlemat
		if(mapData.getTerrain(ViewLevel.COSMIC) != null) {
			maptype = "COSMIC"; //$NON-NLS-1$
		}
		
		if(mapData.getTerrain(ViewLevel.SETTLEMENT) != null) {
			maptype = "SETTLEMENT"; //$NON-NLS-1$
		}
		if(mapData.getTerrain(ViewLevel.BATTLEMAT) != null) {
			maptype = "BATTLEMAT"; //$NON-NLS-1$
		}

		// Opens the root map element; its attributes continue over the following appends, and the
		// tag is closed only by the ">" after triangleSize.
		StringBuilder sb = new StringBuilder(
			"<?xml version='1.1' encoding='utf-16'?>\n"+ //$NON-NLS-1$
			"<map type=\""+ maptype +"\" release=\"2025\" version=\"2.09\" schema=\"1.06\" lastViewLevel=\""+currentViewLevel+"\" continentFactor=\""+mapData.getView().getContinentFactor()+"\" kingdomFactor=\""+mapData.getView().getKingdomFactor()+"\" provinceFactor=\""+mapData.getView().getProvinceFactor()+"\" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		sb.append("worldToContinentHOffset=\"").append(mapData.getView().getWorldToContinentHOffset()).append("\"").append(" continentToKingdomHOffset=\"").append(mapData.getView().getContinentToKingdomHOffset()).append("\"").append(" kingdomToProvinceHOffset=\"").append(mapData.getView().getKingdomToProvinceHOffset()).append("\" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ 
		sb.append("worldToContinentVOffset=\"").append(mapData.getView().getWorldToContinentVOffset()).append("\"").append(" continentToKingdomVOffset=\"").append(mapData.getView().getContinentToKingdomVOffset()).append("\"").append(" kingdomToProvinceVOffset=\"").append(mapData.getView().getKingdomToProvinceVOffset()).append("\" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ 
		
		// The data file name comes from a static field rather than from mapData and is escaped
		// because it is placed inside an attribute value.
		if(WorldAndNameData.datafile != null) {
			sb.append("dataFile=\"").append(MapDataIO.toEscapedXML(WorldAndNameData.datafile)).append("\" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		
		// The tracing-image attributes are written only when an image file name is set, so maps
		// without a trace omit all six of them.
		if(mapData.getTrace().getImageFileName() != null) {
			sb.append("\ntraceImageFileName=\"").append(MapDataIO.toEscapedXML(mapData.getTrace().getImageFileName())).append("\" traceOpacity=\"").append(mapData.getTrace().getOpacity()).append("\" traceWidth=\"").append(mapData.getTrace().getWidth()).append("\" traceHeight=\"").append(mapData.getTrace().getHeight()).append("\" traceTopLeftX=\"") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
				.append(mapData.getTrace().getTopLeftX()).append("\" traceTopLeftY=\"").append(mapData.getTrace().getTopLeftY()).append("\" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		
		sb.append("\nhScrollbarPos=\"").append(hScrollbarPos).append("\" vScrollbarPos=\"").append(vScrollbarPos).append("\" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Tile orientation, projection and number pad use name() so the enum constant's exact name
		// is stored; only the World-level triangle size is saved.
		sb.append("\nhexWidth=\"").append(mapData.getTileWidth()).append("\" hexHeight=\"").append(mapData.getTileHeight()).append("\" hexOrientation=\"").append(mapData.getTileOrientation().name()).append("\" mapProjection=\"").append(mapData.getMapProjection().name()).append("\"").append(" showNotes=\"").append(mapData.getShow().isNotes()).append("\" showGMOnly=\"").append(mapData.getShow().isGMOnly()).append("\" showGMOnlyGlow=\"").append(mapData.getShow().isGMOnlyGlow()).append("\" ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
				.append("showFeatureLabels=\"").append(mapData.getShow().isFeatureLabels()).append("\" showGrid=\"").append(mapData.getShow().isGrid()).append("\" showGridNumbers=\"").append(mapData.getShow().isGridNumbers()).append("\" showShadows=\"").append(mapData.getShow().isShadows()).append("\" ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				.append(" triangleSize=\"").append(mapData.getView().getTriangleSize(ViewLevel.WORLD)).append("\">\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		//Grid And Numbering
		sb.append("<gridandnumbering color0=\"").append(mapData.getGrid().getColor()[0]).append("\" color1=\"").append(mapData.getGrid().getColor()[1]).append("\" color2=\"").append(mapData.getGrid().getColor()[2]).append("\" color3=\"").append(mapData.getGrid().getColor()[3]).append("\" color4=\"").append(mapData.getGrid().getColor()[4]).append("\" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		// Grid colours and widths are written as five indexed attributes each, so both arrays must
		// hold at least five entries or an ArrayIndexOutOfBoundsException ends the save.
		sb.append("width0=\"").append(mapData.getGrid().getWidth()[0]).append("\" width1=\"").append(mapData.getGrid().getWidth()[1]).append("\" width2=\"").append(mapData.getGrid().getWidth()[2]).append("\" width3=\"").append(mapData.getGrid().getWidth()[3]).append("\" width4=\"").append(mapData.getGrid().getWidth()[4]).append("\" ");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		sb.append("gridOffsetContinentKingdomX=\"").append(mapData.getView().getGridOffsetContinentKingdomX()).append("\" gridOffsetContinentKingdomY=\"").append(mapData.getView().getGridOffsetContinentKingdomY()).append("\" ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			.append("gridOffsetWorldContinentX=\"").append(mapData.getView().getGridOffsetWorldContinentX()).append("\" gridOffsetWorldContinentY=\"").append(mapData.getView().getGridOffsetWorldContinentY()).append("\" ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			.append("gridOffsetWorldKingdomX=\"").append(mapData.getView().getGridOffsetWorldKingdomX()).append("\" gridOffsetWorldKingdomY=\"").append(mapData.getView().getGridOffsetWorldKingdomY()).append("\" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		sb.append("gridSquare=\"").append(mapData.getGrid().getSquare()).append("\" gridSquareHeight=\"").append(mapData.getGrid().getSquareHeight()).append("\" gridSquareWidth=\"").append(mapData.getGrid().getSquareWidth()).append("\" ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			.append("gridOffsetX=\"").append(mapData.getGrid().getOffsetX()).append("\" gridOffsetY=\"").append(mapData.getGrid().getOffsetY()).append("\" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		sb.append("numberFont=\"").append(mapData.getNumbering().getFontName()).append("\" numberColor=\"").append(mapData.getNumbering().getFontColor()).append("\" ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			.append("numberSize=\"").append(mapData.getNumbering().getFontSize()).append("\" numberStyle=\"").append(mapData.getNumbering().getFontStyle()).append("\" ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			.append("numberFirstCol=\"").append(mapData.getNumbering().getFirstColumn()).append("\" numberFirstRow=\"").append(mapData.getNumbering().getFirstRow()).append("\" ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			.append("numberOrder=\"").append(mapData.getNumbering().getOrder()).append("\" numberPosition=\"").append(mapData.getNumbering().getPosition()).append("\" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// Closes the self-closing gridandnumbering element that was started three statements
		// earlier.
		sb.append("numberPrePad=\"").append(mapData.getNumbering().getPrePadNums().name()).append("\" numberSeparator=\"").append(mapData.getNumbering().getSeparator()).append("\" ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			.append("/>\n"); //$NON-NLS-1$

		//SAVE THE BLUR SETTINGS too
		sb.append("<blurTerrainBG blur=\"").append(mapData.getBlur().blur).append("\" topBleed=\"").append(mapData.getBlur().topBleed).append("\" bottomBleed=\"").append(mapData.getBlur().bottomBleed).append("\" randomness=\"").append(mapData.getBlur().randomness).append("\" blurStart=\"").append(mapData.getBlur().blurStart).append("\" blurEnd=\"").append(mapData.getBlur().blurEnd).append("\"/>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$

		//SAVE THE TERRAIN MAP
		sb.append("<terrainmap>").append(terrainmapstring).append("</terrainmap>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// The header part is written and flushed here, and the builder is replaced next, so the
		// large sections that follow are not held in one growing string.
		w.write(sb.toString());
		w.flush();

		//MapLayers
		sb = new StringBuilder();
		// One self-closing maplayer element per layer in list order, carrying its escaped name,
		// visibility and opacity.
		for(MapLayer ml:mapData.getMapLayers()) {
			sb.append("<maplayer name=\"").append(MapDataIO.toEscapedXML(ml.getName())).append("\" isVisible=\"").append(ml.isVisible()).append("\" opacity=\"").append(ml.getOpacity()).append("\"/>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		}
		w.write(sb.toString());
		w.flush();

		//Tiles
		updateMessage("Saving Tiles..."); //$NON-NLS-1$
		// Tiles are written straight to the writer, given the same terrain map that was just saved
		// and this task, whose updateMessagePublic lets code outside this subclass post progress.
		MapDataIO.getTilesXMLString(mapData,w, terrainmap, this);

		//MAP KEY
		updateMessage("Saving Map Key..."); //$NON-NLS-1$
		sb = new StringBuilder();
		// The whole mapkey element, entries included, is skipped when no key settings exist.
		if(mapData.getMapKeySettings() != null) {
			Color titlefontcolor = mapData.getMapKeySettings().titleFontColor;
			Color scalefontcolor = mapData.getMapKeySettings().scaleFontColor;
			Color entryfontcolor = mapData.getMapKeySettings().entryFontColor;
			Color bgcolor = mapData.getMapKeySettings().backgroundColor;
			// JavaFX colour channels are doubles from 0 to 1, so an opaque pure red background is
			// written as "1.0,0.0,0.0,1.0".
			String bgcolorstring = bgcolor.getRed()+","+bgcolor.getGreen()+","+bgcolor.getBlue()+","+bgcolor.getOpacity(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			sb.append("<mapkey positionx=\"").append(mapData.getMapKeySettings().positionx).append("\" positiony=\"").append(mapData.getMapKeySettings().positiony).append("\" viewlevel=\"").append(mapData.getMapKeySettings().viewlevel).append("\" height=\"").append(mapData.getMapKeySettings().height).append("\" backgroundcolor=\"").append(bgcolorstring).append("\" backgroundopacity=\"").append(mapData.getMapKeySettings().backgroundOpacity) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
				.append("\" titleText=\"").append(MapDataIO.toEscapedXML(mapData.getMapKeySettings().titleText)).append("\" ").append("titleFontFace=\"").append(mapData.getMapKeySettings().titleFontFace).append("\" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			// A missing title colour is written as the literal text null under a lowercase
			// attribute name instead of the four-channel value.
			if(titlefontcolor != null) {
				sb.append(" titleFontColor=\"").append(titlefontcolor.getRed()).append(",").append(titlefontcolor.getGreen()).append(",").append(titlefontcolor.getBlue()).append(",").append(titlefontcolor.getOpacity()).append("\" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			} else {
				sb.append(" titlefontcolor=\"null\" "); //$NON-NLS-1$
			}
			sb.append("titleFontBold=\"").append(mapData.getMapKeySettings().titleFontBold).append("\" titleFontItalic=\"").append(mapData.getMapKeySettings().titleFontItalic).append("\" ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				.append("titleScale=\"").append(mapData.getMapKeySettings().titleScale).append("\" scaleText=\"").append(MapDataIO.toEscapedXML(mapData.getMapKeySettings().scaleText)).append("\" ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				.append("scaleFontFace=\"").append(mapData.getMapKeySettings().scaleFontFace).append("\" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			if(scalefontcolor != null) {
				sb.append(" scaleFontColor=\"").append(scalefontcolor.getRed()).append(",").append(scalefontcolor.getGreen()).append(",").append(scalefontcolor.getBlue()).append(",").append(scalefontcolor.getOpacity()).append("\" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			} else {
				sb.append(" scalefontcolor=\"null\" "); //$NON-NLS-1$
			}
			sb.append("scaleFontBold=\"").append(mapData.getMapKeySettings().scaleFontBold).append("\" scaleFontItalic=\"").append(mapData.getMapKeySettings().scaleFontItalic).append("\" ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				.append("scaleScale=\"").append(mapData.getMapKeySettings().scaleScale).append("\" entryFontFace=\"").append(mapData.getMapKeySettings().entryFontFace).append("\" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			if(entryfontcolor != null) {
				sb.append(" entryFontColor=\"").append(entryfontcolor.getRed()).append(",").append(entryfontcolor.getGreen()).append(",").append(entryfontcolor.getBlue()).append(",").append(entryfontcolor.getOpacity()).append("\" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			} else {
				sb.append(" entryfontcolor=\"null\" "); //$NON-NLS-1$
			}
			sb.append("entryFontBold=\"").append(mapData.getMapKeySettings().entryFontBold).append("\" ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.append("entryFontItalic=\"").append(mapData.getMapKeySettings().entryFontItalic).append("\" entryScale=\"").append(mapData.getMapKeySettings().entryScale).append("\"  >\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

			w.write(sb.toString());
			w.flush();
			sb = new StringBuilder();
			// Each non-null entry writes its own XML; a null entries map simply leaves the mapkey
			// element with no children.
			Map<String,MapKeyEntry> entries = mapData.getMapKeySettings().entries;
			if(entries != null) {
				for(MapKeyEntry mke:entries.values()) {
					if(mke != null) {
						// A failure in one entry is printed and skipped, so the rest of the key
						// and the remaining sections are still saved.
						try {
							w.write(mke.getXMLString());
							w.flush();
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			w.write("</mapkey>\n"); //$NON-NLS-1$
			w.flush();
		}

		w.write(sb.toString());
		sb = new StringBuilder();

		updateMessage("Saving Features (+"+mapData.getFeatures().size()+")..."); //$NON-NLS-1$ //$NON-NLS-2$
		//Features, skipping those without a MapLayer
		sb.append("<features>\n"); //$NON-NLS-1$
		// Features with no map layer are left out of the file, along with null list slots.
		for(Feature f:mapData.getFeatures()) {
			if(f != null && f.getMapLayer() != null) {
				sb.append(f.getXMLString());
				w.flush();
			}
		}
		sb.append("</features>\n"); //$NON-NLS-1$
		w.write(sb.toString());
		sb = new StringBuilder();
		w.flush();
				

		updateMessage("Saving Extra Terrain (+"+mapData.getFeatures().size()+")..."); //$NON-NLS-1$ //$NON-NLS-2$
		w.write("<extraTerrain>\n"); //$NON-NLS-1$

		// Extra terrain is grouped in one mapLayer element per layer, with one terrainAndLocation
		// child for each location on that layer.
		for(MapLayer ml:mapData.getExtraTerrainByLayer().keySet()) {
			w.write("\t<mapLayer name=\""+MapDataIO.toEscapedXML(ml.getName())+"\">\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			//the location, name and resources of extra terrain
			for(Point location:mapData.getExtraTerrainByLayer().get(ml).keySet()) {
				Terrain terrain = mapData.getExtraTerrainByLayer().get(ml).get(location);
				String escapedName  = MapDataIO.toEscapedXML(terrain.getTypeName());
				w.write("\t\t<terrainAndLocation name=\""+ escapedName +"\" elevation=\""+ terrain.getElevation() +"\" icy=\""+ terrain.isIcy() +"\" gmOnly=\""+terrain.isGmOnly()+"\" resources=\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	
				//Resources
				if(terrain.getExtraInfo().areAllResourcesButFirstZero() && terrain.getExtraInfo().getResources()[0] == 0) {
					w.write("Z"); //$NON-NLS-1$
				} else {
					// Otherwise one comma-separated value per ResourceType constant is written, so
					// with three types and only the first set to 5 the attribute reads "5,0,0".
					for(int k=0;k<ResourceType.values().length;k++) {
						if(k>0) {
							w.write(","); //$NON-NLS-1$
						}
						w.write(""+terrain.getExtraInfo().getResources()[k]); //$NON-NLS-1$
					}
				}
	
				w.write("\""); //$NON-NLS-1$	

				// The bgColor attribute appears only for terrain that has its own background
				// colour; the resources attribute is closed first so this attribute can be
				// appended after it.
				if(terrain.getBackgroundColor() != null) {
					w.write(" bgColor=\""+ terrain.getBackgroundColor().getRed()+","+ terrain.getBackgroundColor().getGreen()+","+terrain.getBackgroundColor().getBlue()+","+terrain.getBackgroundColor().getOpacity()+"\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				} 
				
				// The location is stored as "x,y" and closes the element.
				w.write(" location=\""+ location.getX() +","+ location.getY() +"\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			w.write("\t</mapLayer>\n"); //$NON-NLS-1$
		}

		w.write("</extraTerrain>\n"); //$NON-NLS-1$
		w.flush();
		

		updateMessage("Saving Labels (+"+mapData.getMapLabels().size()+")..."); //$NON-NLS-1$ //$NON-NLS-2$
		//Map Labels
		sb.append("<labels>\n"); //$NON-NLS-1$
		// Labels, shapes and notes are each gathered into the builder and written in one call per
		// section.
		for(MapLabel ml:mapData.getMapLabels()) {
			if(ml != null) {
				sb.append(ml.getXMLString());
				w.flush();
			}
		}
		sb.append("</labels>\n"); //$NON-NLS-1$
		w.write(sb.toString());
		sb = new StringBuilder();
		w.flush();

		updateMessage("Saving Shapes (+"+mapData.getShapes().size()+")..."); //$NON-NLS-1$ //$NON-NLS-2$
		//Map Shapes
		sb.append("<shapes>\n"); //$NON-NLS-1$
		// Shapes with no points are not saved, along with null entries.
		for(MapShape ms:mapData.getShapes()) {
			if(ms != null && ms.getShapePoints().size() > 0) {
				sb.append(ms.getXMLString());
				w.flush();
			}
		}
		sb.append("</shapes>\n"); //$NON-NLS-1$
		w.write(sb.toString());
		sb = new StringBuilder();
		w.flush();

		updateMessage("Saving Notes (+"+mapData.getNotes().size()+")..."); //$NON-NLS-1$ //$NON-NLS-2$
		//Map Notes
		sb.append("<notes>\n"); //$NON-NLS-1$
		for(Note n:mapData.getNotes()) {
			if(n != null) {
				sb.append(n.getXMLString());
				w.flush();
			}
		}
		sb.append("</notes>\n"); //$NON-NLS-1$
		w.write(sb.toString());
		sb = new StringBuilder();
		w.flush();

		updateMessage("Saving Information (+"+mapData.getInformation().size()+")..."); //$NON-NLS-1$ //$NON-NLS-2$
		w.write("<informations>\n"); //$NON-NLS-1$
		//Map Information
		if(mapData.getInformation() != null) {
			// Information entries write themselves to the writer instead of returning a string.
			for(Information i: mapData.getInformation()) {
				if(i != null) {
					i.writeXMLString(w);
				}
			}
		}
		w.write("</informations>\n"); //$NON-NLS-1$
		w.flush();

		//Configuration Options
		updateMessage("Saving Configuration Info..."); //$NON-NLS-1$
		// Configuration options come last before the root element is closed.
		MapDataIO.writeConfigString(mapData,w);

		//Finish Document
		sb.append("</map>"); //$NON-NLS-1$
		w.write(sb.toString());
		// Closing the writer also closes the gzip stream, which writes the gzip trailer; the
		// temporary file is not a complete gzip file until this point.
		w.close();

		//trash the original file and rename the temp
		file.delete();
		// The original is removed only after the temporary file has been completely written; the
		// rename result is reported in the status text, not thrown.
		boolean result = tempfile.renameTo(file);

		updateMessage("Rename file without '-tmp' result:"+result); //$NON-NLS-1$
	}
	
	/**
	 * Exposes the protected Task.updateMessage so collaborating classes that receive this task can
	 * post progress messages.
	 */
	public void updateMessagePublic(String message) {
		updateMessage(message);
	}
}
