/*
 * Reads a map saved as tab-separated text and turns it into a MapDataSetup for one view level.
 * importFile reads the lines in a fixed order: the header, an optional show/hide line, template
 * lines, an optional map key, an optional "hexes" line, the terrain block and then item lines
 * until end of file. Each line kind is passed to one of the importHex1 helpers. Terrain hexes and
 * deferred map items are built only after every item line has been read, because Icon and
 * CustomMapItem blocks register types in the static Terrain.terrainTypes and Feature.featureTypes
 * registries that later lookups depend on. The static worldographer field is set on each call and
 * receives status messages for names that cannot be resolved.
 */
package com.obvibex.ographer.io;

import com.obvibex.ographer.data.FeatureDecoration;
import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.LocationAndScale;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapDataSetTerrain;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.map.MapProjection;
import com.obvibex.ographer.map.component.NumberingData;
import com.obvibex.ographer.map.mapping.FeatureImportMappings;
import com.obvibex.ographer.map.mapping.MapItemImportMappings;
import com.obvibex.ographer.map.mapping.TerrainImportMappings;
import com.obvibex.ographer.map.mapping.TextureImportMappings;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.model.typesstyles.FeatureType;
import com.obvibex.ographer.model.typesstyles.LabelStyle;
import com.obvibex.ographer.model.typesstyles.ShapeStyle;
import com.obvibex.ographer.model.typesstyles.TerrainType;
import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.task.LoadMapTask;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.setup.SetupWorldRegionScreen;
import com.obvibex.ographer.util.Base64;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.util.Pair;

import javax.imageio.ImageIO;

/**
 * Holds only static members, so every import shares the worldographer field and writes into the
 * same global type registries.
 */
public class Import {

	/**
	 * Set at the start of importFile and read by importHex1Terrain to report unknown terrain and
	 * feature names; it holds the window of the most recent call.
	 */
	static Worldographer worldographer;
	/**
	 * xhexadj and yhexadj shift everything by whole hexes, mapdata (may be null) supplies existing
	 * lists and a terrain grid to add into, and a null hexorientation is chosen from the file
	 * header.
	 */
	public static MapDataSetup importFile(Worldographer world, File file, ViewLevel level, int xhexadj, int yhexadj, MapData mapdata, HexOrientation hexorientation) throws Exception {
		worldographer=world;
		MapDataSetup setup = new MapDataSetup();

		// Later code picks layers by position, so this order is fixed: index 0 takes labels, 1
		// takes symbols, map items and hex features, 2 takes lines and contours above terrain, and
		// 6 takes contours marked below all.
		ArrayList<MapLayer> mapLayers = new ArrayList<>();
		mapLayers.add(new MapLayer("Labels"));
		mapLayers.add(new MapLayer("Grid"));
		mapLayers.add(new MapLayer("Features"));
		mapLayers.add(new MapLayer("Above Terrain"));
		mapLayers.add(new MapLayer("Terrain Land"));
		mapLayers.add(new MapLayer("Above Water"));
		mapLayers.add(new MapLayer("Terrain Water"));
		mapLayers.add(new MapLayer("Below All"));
		setup.mapLayers=mapLayers;

		// With mapdata present, the label, feature and shape lists it returns are used in place of
		// new empty ones, so imported items are added to those lists; notes instead go into a new
		// set seeded with mapdata's notes.
		List<MapLabel> mapLabels = new ArrayList<>();
		if (mapdata != null) {
			mapLabels = mapdata.getMapLabels();
		}

		List<Feature> features = new ArrayList<>();
		if (mapdata != null) {
			features = mapdata.getFeatures();
		}

		List<MapShape> mapShapes = new ArrayList<>();
		if (mapdata!=null) {
			mapShapes = mapdata.getShapes();
		}

		Set<Note> notes = new HashSet<>();
		if (mapdata!=null) {
			notes.addAll(mapdata.getNotes());
		}

		// Map items are parsed last because importHex1MapItem looks names up in
		// Feature.featureTypes, which CustomMapItem blocks anywhere later in the file can still
		// add to.
		List<StringTokenizer> mapItemLinesToParse = new ArrayList<StringTokenizer>(); //Need to add these after the terrainType map has been created

		FileReader fr = null;
		BufferedReader br = null;
		// The file is first decoded as UTF-16; if that first line holds the marker text, the
		// header is on the second line. Otherwise the stream is closed and the file is reopened
		// with the platform charset, and its first line is taken as the header.
		FileInputStream fis=new FileInputStream(file);
		br=new BufferedReader( new InputStreamReader( fis, StandardCharsets.UTF_16 ) );
		String s=br.readLine();
		long linecount=1;
		if (s.contains("ographer")) {
			s=br.readLine();
			linecount++;
		} else {
			fis.close();
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			s=br.readLine();
			linecount++;
		}
		// The header is split on commas and spaces into width, height and zoom; for example "40,
		// 30, 1.5" gives a 40 by 30 grid and hexw = hexh = (int)(36*1.5) = 54, while a zoom of
		// "300x260" sets hexw 300 and hexh 260 directly.
		StringTokenizer st=new StringTokenizer(s,", ");
		int width=Integer.parseInt(st.nextToken());
		int height=Integer.parseInt(st.nextToken());
		int hexw, hexh;
		int uploadid=0;
		String zoom=st.nextToken();
		String mask="";
		boolean truerows=false;
		boolean showhexnumbers=false;
		if (zoom.contains("x")) {
			StringTokenizer st2=new StringTokenizer(zoom,"x");
			hexw=Integer.parseInt(st2.nextToken());
			hexh=Integer.parseInt(st2.nextToken());
		} else {
			double z=Double.parseDouble(zoom);
			hexw=(int)(36*z);
			hexh=(int)(36*z);
		}
		// The optional "id:" token is consumed first, so "truerows" is still found when it follows
		// the id. If "id:" is the last token, no further token is read.
		if (st.hasMoreTokens()) {
			String rc=st.nextToken();
			if (rc.startsWith("id:")) {
				uploadid=Integer.parseInt(rc.substring(rc.indexOf(":")+1));
				rc=st.hasMoreTokens() ? st.nextToken() : "";
			}
			if ("truerows".equals(rc)) {
				truerows=true;
			}
		}
		// A caller-supplied orientation wins; only when it is null does the header decide, with
		// "truerows" giving ROWS and any other case COLUMNS.
		if (hexorientation==null) {
			if (truerows) {
				hexorientation = HexOrientation.ROWS;
			} else {
				hexorientation = HexOrientation.COLUMNS;
			}
		}

		if (st.hasMoreTokens()) {
			String t=st.nextToken();
			if ("icosahedral".equals(t)) {
				mask="icosahedral";
			}
		}
		// The show/hide line is optional; when present it is consumed and the next line read, so
		// the template loop below always starts on the line after it.
		s=br.readLine();
		linecount++;
		if (s.startsWith("show/hide")) {
			StringTokenizer st2=new StringTokenizer(s,"\t");
			while (st2.hasMoreTokens()) {
				String t=st2.nextToken();
				if ("show:hex_numbers".equals(t)) {
					showhexnumbers = true;
				}
			}
			s=br.readLine();
			linecount++;
		}
		// These two maps are local to one import and keyed by the name after any import mapping;
		// Icon blocks later look templates up here.
		Map<String, TerrainType> terrainTemplateTerrainTypes = new HashMap<>();
		Map<String, FeatureType> terrainTemplateFeatureTypes = new HashMap<>();
		Terrain[][] t = null;
		Map<String, LabelStyle> labelStyleMap = new HashMap<>();
		// Consumes every consecutive template line; the first line that is not a template ends the
		// loop and is tested next for a map key.
		while (s.startsWith("line_template") || s.startsWith("text_template") || s.startsWith("terrain_template")) {
			st=new StringTokenizer(s,"\t");
			String type=st.nextToken();
			if ("line_template".equals(type)) {
				//line templates are skipped
			} else if ("text_template".equals(type)) {
				Pair<String, LabelStyle> stylePair = importHex1TextTemplate(st);
				labelStyleMap.put(stylePair.getKey(), stylePair.getValue());
			} else if ("terrain_template".equals(type)) {
				// Fields are tab-separated: name, a skipped column count, scale, background colour
				// or "nobackgroundcolor", then four flags of which only the feature flag is kept.
				String name=st.nextToken(); 	//name
				st.nextToken(); 						//terraincolumns

				double scale=Double.parseDouble(st.nextToken());
				String bgcolorstring=st.nextToken();
				Color bgcolor = null;
				if (!bgcolorstring.equals("nobackgroundcolor")) {
					// The single-int java.awt.Color constructor builds an opaque colour, so the
					// alpha here is always 1.0.
					java.awt.Color awtc = new java.awt.Color(Integer.parseInt(bgcolorstring));
					bgcolor = new Color(awtc.getRed()/255.0, awtc.getGreen()/255.0, awtc.getBlue()/255.0, awtc.getAlpha()/255.0);
				}
				boolean isFeature=st.nextToken().equalsIgnoreCase("true"); 					// featureterrain
				st.nextToken().equalsIgnoreCase("true");		// ocean
				st.nextToken().equalsIgnoreCase("true");		// isrough
				st.nextToken().equalsIgnoreCase("true");		//hasicon
				String fname=null; 					//icon filename
				//Need to determine whether 6th is filename or custom
				String simplefname = null;
				boolean isCustom=false;

				if (st.hasMoreTokens()) {
					fname = st.nextToken();
					if (fname.equalsIgnoreCase("true") || fname.equalsIgnoreCase("false")) {
						isCustom = fname.equalsIgnoreCase("true");
						fname = null;
					}
				}
				if (st.hasMoreTokens()) {
					isCustom = st.nextToken().equalsIgnoreCase("true");
				}
				// A terrain name that has an import mapping and was not already created here is
				// renamed and no new type is made; otherwise a new TerrainType is stored both
				// locally and in the global registry, replacing any entry of the same name.
				if (!isFeature) {
					boolean needtoaddtoterraintypes=true;
					if (!terrainTemplateTerrainTypes.containsKey(name)) {
						if (TerrainImportMappings.TERRAIN_IMPORT_MAPPINGS.containsKey(name)) {
							name= TerrainImportMappings.TERRAIN_IMPORT_MAPPINGS.get(name);
							needtoaddtoterraintypes=false;
						}
					}

					if (needtoaddtoterraintypes) {
						TerrainType tt = new TerrainType(name, null, scale, bgcolor, 100, !isCustom);
						terrainTemplateTerrainTypes.put(name, tt);
						Terrain.terrainTypes.put(name, tt);
					}
				} else {
					// Feature templates are always created, but only locally; they reach
					// Feature.featureTypes only if an Icon block for the same name appears later.
					if (!terrainTemplateFeatureTypes.containsKey(name)) {
						if (FeatureImportMappings.FEATURE_IMPORT_MAPPINGS.containsKey(name)) {
							name = FeatureImportMappings.FEATURE_IMPORT_MAPPINGS.get(name);
						}
					}
					FeatureType ft = new FeatureType(name, null, scale, !isCustom);
					terrainTemplateFeatureTypes.put(name, ft);
				}
			}
			s=br.readLine();
			linecount++;
		}
		// The map key is read and discarded; the helper returns the first line after its end
		// marker.
		if (s.startsWith("map-key")) {
			s = importHex1MapKey(br, s);
		}

		String hexnumbering = null;

		// A "hexes" line is kept unparsed and handed to the setup as its hex numbering string.
		if (s.startsWith("hexes")) {
			hexnumbering = s;
			s = br.readLine();
		}

		// The helper returns the terrain lines followed by the first line after the block; that
		// last entry is removed here to start the item loop.
		List<String> terrainstrings = importHex1TerrainToStringArray(br, s, width, height);
		s=terrainstrings.remove(terrainstrings.size()-1);

		// Each hex spans 300 pixels, and along the axis where hexes interlock the step shrinks to
		// three quarters; for example, with columns, xhexadj = 2 gives 2*300*0.75 = 450 pixels
		// across and yhexadj = 2 gives 600 down.
		double xpixeladj=xhexadj * 300;
		double ypixeladj=yhexadj * 300;
		if (hexorientation==HexOrientation.ROWS) {
			ypixeladj*=0.75;
		} else {
			xpixeladj*=0.75;
		}
		// Item lines are split on tabs and commas and dispatched on their first token until
		// readLine returns null at end of file.
		while (s!=null) {
			st=new StringTokenizer(s,"\t,");
			String s2=st.nextToken();
			if ("line".equalsIgnoreCase(s2)) {
				importHex1Lines(mapShapes, st, level, xpixeladj, ypixeladj, mapLayers.get(2));
			} else if ("contour".equalsIgnoreCase(s2)) {
				// Contours get layer 6 for "below all", layer 2 both as the default and for "above
				// terrain", and layer 0 for "above map items" and "above all".
				importHex1Shapes(mapShapes, st, level, xpixeladj, ypixeladj, mapLayers.get(6), mapLayers.get(2), mapLayers.get(2), mapLayers.get(0), mapLayers.get(0));
			} else if ("text".equalsIgnoreCase(s2)) {
				importHex1MapLabels(mapLabels, st, br, truerows, level, xpixeladj, ypixeladj, mapLayers.get(0));
			} else if ("symbol".equalsIgnoreCase(s2)) {
				importHex1SimpleSymbol(features, st, level, xpixeladj, ypixeladj, mapLayers.get(1));
			} else if ("freeterrain".equalsIgnoreCase(s2)) {
				//ignored
			} else if ("mapitem".equalsIgnoreCase(s2)) {
				mapItemLinesToParse.add(st);	//Save for later
			} else if ("~~~~~~~~*&Begin Note".equals(s2)) {
				linecount = importHex1Note(level, notes, br, linecount, st, "Note", hexorientation, xpixeladj, ypixeladj);
			} else if ("~~~~~~~~*&Begin PreNote".equals(s2)) {
				//ignored
			} else if ("~~~~~~~~*&Begin PostNote".equals(s2)) {
				//ignored
			} else if ("~~~~~~~~*&Begin Icon".equals(s2)) {
				// An Icon block without a type name gets a generated "unknown" name, so its image
				// is read but matches no template.
				String type;
				if (st.hasMoreTokens()) {
					type = st.nextToken();
				} else {
					type="unknown " + (System.nanoTime() % 100000);
				}
				// The body lines are joined without separators up to the end marker, which also
				// moves the reader past the block; a missing end marker makes readLine return null
				// and the contains call throw.
				StringBuilder desc=new StringBuilder();
				String s3=br.readLine();
				while (!s3.contains("~~~~~~~~*&End Icon")) {
					desc=desc.append(s3);
					s3=br.readLine();
				}
				byte[] ba = decodeImageBytes(desc.toString().trim());
				InputStream in = new ByteArrayInputStream(ba);
				BufferedImage image = ImageIO.read(in);
				// The name is mapped first when no template carries it, and mapped again once a
				// terrain template is found, in which case the type itself is renamed; the
				// template then gets the icon and replaces the global registry entry under the
				// final name.
				if (!terrainTemplateTerrainTypes.containsKey(type)) {
					if (TerrainImportMappings.TERRAIN_IMPORT_MAPPINGS.containsKey(type)) {
						type = TerrainImportMappings.TERRAIN_IMPORT_MAPPINGS.get(type);
					}
				}

				TerrainType  tt = terrainTemplateTerrainTypes.get(type);
				if (tt != null) {
					if (TerrainImportMappings.TERRAIN_IMPORT_MAPPINGS.containsKey(type)) {
						type = TerrainImportMappings.TERRAIN_IMPORT_MAPPINGS.get(type);
						tt.setType(type);
					}
					tt.setIcon(SwingFXUtils.toFXImage(image, null));
					Terrain.terrainTypes.put(type, tt);
				} else {
					// Feature icons follow the same two mapping steps; this is the only path by
					// which a feature template enters Feature.featureTypes.
					if (!terrainTemplateFeatureTypes.containsKey(type)) {
						if (FeatureImportMappings.FEATURE_IMPORT_MAPPINGS.containsKey(type)) {
							type = FeatureImportMappings.FEATURE_IMPORT_MAPPINGS.get(type);
						}
					}
					FeatureType ft = terrainTemplateFeatureTypes.get(type);
					if (ft != null) {
						if (FeatureImportMappings.FEATURE_IMPORT_MAPPINGS.containsKey(type)) {
							type = FeatureImportMappings.FEATURE_IMPORT_MAPPINGS.get(type);
							ft.setType(type);
						}
						ft.setIcon(SwingFXUtils.toFXImage(image, null));
						Feature.featureTypes.put(type, ft);
					}
				}
			} else if ("~~~~~~~~*&Begin Simple Icon".equals(s2)) {
				// Simple Icon blocks are read to their end marker and discarded so the loop
				// resumes after them.
				String type;
				if (st.hasMoreTokens()) {
					type = st.nextToken();
				} else {
					type="unknown " + (System.nanoTime() % 100000);
				}
				StringBuilder desc=new StringBuilder();
				String s3=br.readLine();
				while (!s3.contains("~~~~~~~~*&End Simple Icon")) {
					desc=desc.append(s3);
					s3=br.readLine();
				}
			} else if ("~~~~~~~~*&Begin CustomMapItem".equals(s2)) {
				importHex1CustomMapItem(br, st);
			} else if ("~~~~~~~~*&Begin CustomSimpleMapItem".equals(s2)) {	//Not used
				// The body is read and decoded like an icon, but nothing is registered from it.
				String name = null;
				if (st.hasMoreTokens()) {
					name=st.nextToken();
				}
				StringBuilder desc=new StringBuilder();
				String s3=br.readLine();
				while (!s3.contains("~~~~~~~~*&End CustomSimpleMapItem")) {
					desc.append(s3);
					s3=br.readLine();
				}

				byte[] ba = decodeImageBytes(desc.toString().trim());
				InputStream in = new ByteArrayInputStream(ba);
				BufferedImage image = ImageIO.read(in);
			}
			s=br.readLine();
		}
		// Terrain is built only now so that icon and custom item blocks read above have already
		// updated the type registries used to resolve names.
		t = importHex1Terrain(level,terrainstrings, width, height, features, hexorientation, terrainTemplateTerrainTypes, xhexadj, yhexadj, mapdata, mapLayers);

		for (StringTokenizer stx : mapItemLinesToParse) {
			importHex1MapItem(level, features, stx, xpixeladj, ypixeladj, mapLayers.get(1));
		}

		// Only one of the two streams is still open: fis when the UTF-16 reader was kept, fr when
		// the file was reopened.
		if (fr != null) {
			fr.close();
		} else {
			fis.close();
		}
		// The file carries no level scaling, so every factor is 1 and every offset 0 regardless of
		// its content.
		setup.view.continentFactor = 1;
		setup.view.kingdomFactor = 1;
		setup.view.provinceFactor = 1;

		setup.view.worldToContinentHOffset = 0;
		setup.view.continentToKingdomHOffset = 0;
		setup.view.kingdomToProvinceHOffset = 0;
		setup.view.worldToContinentVOffset = 0;
		setup.view.continentToKingdomVOffset = 0;
		setup.view.kingdomToProvinceVOffset = 0;

		setup.hexWidth = hexw;
		setup.hexHeight = hexh;
		setup.hexOrientation = hexorientation;
		setup.mapProjection = MapProjection.FLAT;

		// The terrain grid is stored under the requested view level only.
		setup.setTerrainByViewLevel(level, t);
		setup.generateOneTerrain=false;
		setup.solidTerrain=null;

		setup.iconStyle = SetupWorldRegionScreen.TerrainStyle.Isometric;
		setup.notes = notes;
		setup.features = features;
		setup.shapes = mapShapes;
		setup.labels = mapLabels;

		setup.information = new ArrayList<>();
		setup.hexNumbering = hexnumbering;
		setup.labelStyles = labelStyleMap;
		// Shape styles are not read from the file; every import gets this same fixed set of seven.
		Map<String, ShapeStyle> shapeStyleMap = new HashMap<>();
		shapeStyleMap.put("River", ShapeStyle.RIVER);
		shapeStyleMap.put("River Isometric", ShapeStyle.RIVER_ISOMETRIC);
		shapeStyleMap.put("Coast Isometric", ShapeStyle.COAST_ISOMETRIC);
		shapeStyleMap.put("Road", ShapeStyle.ROAD);
		shapeStyleMap.put("Trail", ShapeStyle.TRAIL);
		shapeStyleMap.put("Border", ShapeStyle.BORDER);
		shapeStyleMap.put("Shipping", ShapeStyle.SHIPPING);
		setup.shapeStyles=shapeStyleMap;
		return setup;
	}

	//Text style: name, font face, font size, font style, text color, (skipped), outline color
	private static Pair<String,LabelStyle> importHex1TextTemplate(StringTokenizer st2) {
		String name=st2.nextToken();
		String face=st2.nextToken().trim();
		Double sz=Double.parseDouble(st2.nextToken().trim());
		int sy=Integer.parseInt(st2.nextToken().trim());
		String c=st2.nextToken().trim();
		java.awt.Color awtc = new java.awt.Color(Integer.parseInt(c));
		Color color = new Color(awtc.getRed()/255.0, awtc.getGreen()/255.0, awtc.getBlue()/255.0, awtc.getAlpha()/255.0);
		Color outlinecolor=null;
		if (st2.hasMoreTokens()) {
			String textsize = st2.nextToken().trim();
			String oc = st2.nextToken().trim();
			java.awt.Color awtoc = new java.awt.Color(Integer.parseInt(oc));
			outlinecolor = new Color(awtoc.getRed()/255.0, awtoc.getGreen()/255.0, awtoc.getBlue()/255.0, awtoc.getAlpha()/255.0);
		}
		LabelStyle ls = new LabelStyle(name, face, color, 0.0, outlinecolor, sz, sy==1, sy==2, null, null, 0, 0);
		return new Pair<>(name, ls);
	}

	//mapitem	area	contour	political:Inhabited	area_type:Political	area_design:Province	220	-16777216	3483	20	20	20	-4441445	0	0	1	914:732	1798:820	831:1529	701:1462	- ]
	private static void importHex1Shapes(List<MapShape> mapShapes, StringTokenizer st, ViewLevel level, double xadjust, double yadjust, MapLayer belowallml, MapLayer aboveterrainml, MapLayer shapesml, MapLayer abovemapitemsml, MapLayer aboveallml) {
		// The first field is treated as tags only if it contains one of the four tag words;
		// otherwise it is already the fill field, and the tags stay empty.
		String tags=st.nextToken();
		String fcs;
		if (!(tags.contains("political") || tags.contains("infrastructure") || tags.contains("natural") || tags.contains("gm_only"))) {
			fcs=tags;
			tags="";
		} else {
			fcs=st.nextToken();
		}
		int type=0;
		Polygon p=new Polygon();
		// An optional "type:" token is parsed and passed over so the fill field follows it.
		if (fcs.startsWith("type:")) {
			type=Integer.parseInt(fcs.substring(fcs.indexOf(":")+1));
			fcs=st.nextToken();
		}
		java.awt.Color awtfc = null;
		java.awt.Color awtbc = null;
		// Fill and stroke are each either "color:" followed by an int or a texture name; texture
		// names are resolved only after the points are in place.
		if (fcs.startsWith("color:")) {
			awtfc = new java.awt.Color(Integer.parseInt(fcs.substring(fcs.indexOf(":") + 1)));
			p.setFill(new Color(awtfc.getRed()/255.0, awtfc.getGreen()/255.0, awtfc.getBlue()/255.0, awtfc.getAlpha()/255.0));
		}
		String bcs=st.nextToken();
		if (bcs.startsWith("color:")) {
			awtbc = new java.awt.Color(Integer.parseInt(bcs.substring(bcs.indexOf(":") + 1)));
			p.setStroke(new Color(awtbc.getRed()/255.0, awtbc.getGreen()/255.0, awtbc.getBlue()/255.0, awtbc.getAlpha()/255.0));
		}

		// The optional tokens must come in this order: creationstyle, layer, roomorcorr, snap;
		// each check looks only at the current token, so a token out of order reaches the opacity
		// parse.
		MapShape.CreationType creationStyle=MapShape.CreationType.BASIC;
		String layerstr=st.nextToken();
		if (layerstr.startsWith("creationstyle:")) {
			if ("FRACTAL".equals(layerstr.substring(layerstr.indexOf(":") + 1))) {
				creationStyle= MapShape.CreationType.FRACTAL;
			} else if ("CURVE".equals(layerstr.substring(layerstr.indexOf(":") + 1))) {
				creationStyle= MapShape.CreationType.CURVE;
			}
			layerstr=st.nextToken();
		}
		// Layer codes map to layers: 225 to the below-all layer, 275 (also the default) to above
		// terrain, 325 to above map items, and 375 to above all; any other code keeps the shapes
		// layer given to the constructor.
		int layer=275;
		String next;
		if (layerstr.startsWith("layer:")) {
			layer=Integer.parseInt(layerstr.substring(layerstr.indexOf(":")+1));
			next = st.nextToken();
		} else {
			next=layerstr;
		}

		boolean roomorcorridor = false;
		if (next.startsWith("roomorcorr:")) {
			roomorcorridor=Boolean.parseBoolean(next.substring(next.indexOf(":")+1));
			next = st.nextToken();
		}
		boolean snap = false;
		if (next.startsWith("snap:")) {
			snap = Boolean.parseBoolean(next.substring(next.indexOf(":")+1));
			next = st.nextToken();
		}
		MapShape ms=new MapShape(level, level, p, creationStyle, MapShape.StrokeType.SIMPLE, tags.contains("gm_only"), tags, 16, 16, 8, 10, true, true, true, true, shapesml);

		if (layer == 225) {
			ms.setMapLayer(belowallml); //below all land
		} else if (layer == 275) {
			ms.setMapLayer(aboveterrainml); //above terrain
		} else if (layer == 325) {
			ms.setMapLayer(abovemapitemsml); //above map items
		} else if (layer == 375) {
			ms.setMapLayer(aboveallml); //above all
		}

		// After the flags come opacity, width and three skipped integers; width is divided by 100
		// and tripled, so 150 gives a stroke of 4.5.
		double o=Double.parseDouble(next);
		double w=Double.parseDouble(st.nextToken())/100;
		p.setStrokeWidth(w * 3);
		Integer.valueOf(st.nextToken());
		Integer.valueOf(st.nextToken());
		Integer.valueOf(st.nextToken());
		int count=0;
		// Remaining tokens alternate x and y and each is shifted by its pixel offset; for example,
		// with xadjust 450, the pair 100,200 becomes the points 550 and 200.
		while (st.hasMoreTokens()) {
			if (count % 2 == 0) {
				p.getPoints().add(Double.parseDouble(st.nextToken())+xadjust);
			} else {
				p.getPoints().add(Double.parseDouble(st.nextToken())+yadjust);
			}
			count++;
		}
		ms.setShape(p);
		ms.getShape().setOpacity(o);

		// A non-colour field is looked up through the texture import mapping and then in
		// ALL_TEXTURES; if both succeed the texture is tiled as a 100 by 100 pattern, and unknown
		// names leave the shape's current paint.
		if (!fcs.startsWith("color:")) {
			String texturestr=TextureImportMappings.TEXTURE_IMPORT_MAPPINGS.get(fcs);
			if (texturestr != null) {
				TextureType tt = TextureType.ALL_TEXTURES.get(texturestr);
				if (tt != null) {
					ms.getShape().setFill(new ImagePattern(tt.getIcon(), 0, 0, 100, 100, false));
					ms.setFillTexture(tt);
				}
			}
		}
		if (!bcs.startsWith("color:")) {
			String texturestr=TextureImportMappings.TEXTURE_IMPORT_MAPPINGS.get(bcs);
			if (texturestr != null) {
				TextureType tt = TextureType.ALL_TEXTURES.get(texturestr);
				if (tt != null) {
					ms.getShape().setStroke(new ImagePattern(tt.getIcon(), 0, 0, 100, 100, false));
					ms.setStrokeTexture(tt);
				}
			}
		}

		// Contours are inserted at the front, so they end up in reverse file order and ahead of
		// every line appended afterwards.
		mapShapes.add(0, ms);
	}

	// line style width coordinates no arrow
	private static void importHex1Lines(List<MapShape> mapShapes, StringTokenizer st, ViewLevel level, double xadjust, double yadjust, MapLayer ml) {
		String ty=st.nextToken();
		String texture = null;
		String hashinvert = "";
		String cs;
		// A field is taken as tags when it holds a tag word or is blank; anything else is already
		// the next field.
		if (!(ty.contains("political") || ty.contains("infrastructure") || ty.contains("natural") || ty.contains("gm_only")) && !ty.trim().equals("")) {
			cs=ty;
			ty="";
		} else {
			cs=st.nextToken();
		}
		MapShape.StrokeType style= MapShape.StrokeType.SIMPLE; // style
		MapShape.CreationType creationStyle=MapShape.CreationType.BASIC;
		if (cs.startsWith("creationstyle:")) {
			String scs = cs.substring(cs.indexOf(":") + 1);
			if ("FRACTAL".equals(scs)) {
				creationStyle= MapShape.CreationType.FRACTAL;
			}
			if ("CURVE".equals(scs)) {
				creationStyle= MapShape.CreationType.CURVE;
			}
			cs=st.nextToken();
		}
		if (cs.startsWith("texture:")) {
			texture = cs.substring(cs.indexOf(":") + 1);
			cs=st.nextToken();
		}
		if (cs.startsWith("style:")) {
			String stylestr=cs.substring(cs.indexOf(":") + 1);
			// Only the first character of the style counts: 1 dashed, 2 dotted, 3 elevation, 5
			// railroad, any other digit or a non-digit simple; for example "style:12" gives
			// dashed.
			if (Character.isDigit(stylestr.charAt(0))) {
				int stylenum = Integer.parseInt("" + stylestr.charAt(0));
				if (stylenum == 1) {
					style = MapShape.StrokeType.DASHED;
				} else if (stylenum == 2) {
					style = MapShape.StrokeType.DOTTED;
				} else if (stylenum == 3) {
					style = MapShape.StrokeType.ELEVATION;
				} else if (stylenum == 5) {
					style = MapShape.StrokeType.RAILROAD;
				}
			}
			cs=st.nextToken();
		}

		// hashinvert only changes the result for elevation strokes, where "true" switches to the
		// inverted variant.
		if (cs.startsWith("hashinvert:")) {
			hashinvert = cs.substring(cs.indexOf(":") + 1);
			if (style == MapShape.StrokeType.ELEVATION) {
				if (hashinvert.equalsIgnoreCase("true")) {
					style = MapShape.StrokeType.ELEV_INVERTED;
				}
			}
			cs=st.nextToken();
		}
		String c=cs;
		String w=st.nextToken();
		Path p=new Path();
		java.awt.Color awtc = new java.awt.Color(Integer.parseInt(c));
		Color color = new Color(awtc.getRed()/255.0, awtc.getGreen()/255.0, awtc.getBlue()/255.0, awtc.getAlpha()/255.0);
		p.setStroke(color);

		// The stored width is in 300ths, so 600 gives a stroke of 2.0.
		p.setStrokeWidth(Double.parseDouble(w) / 300.0);

		MapShape ms=new MapShape(level, level, p, creationStyle, style, ty.contains("gm_only"), ty, 16, 16, 8, 8, true, true, true, true, ml);
		ms.setStrokeType(style);

		p.setStrokeLineCap(StrokeLineCap.ROUND);
		p.setStrokeLineJoin(StrokeLineJoin.ROUND);

		boolean first=true;
		// The first pair opens the path with a MoveTo; after that, curve shapes take six numbers
		// per CubicCurveTo (two control points then the end point) and drop a shorter tail, while
		// other shapes add one LineTo per pair.
		while (st.hasMoreTokens()) {
			if (first) {
				first=false;
				MoveTo moveTo = new MoveTo();
				moveTo.setX(xadjust + Double.parseDouble(st.nextToken()));
				moveTo.setY(yadjust + Double.parseDouble(st.nextToken()));

				p.getElements().add(moveTo);
				continue;
			}
			//Curves: two control points followed by the end point
			if (ms.getCreationType() == MapShape.CreationType.CURVE) {
				Double[] pts = new Double[6];

				for (int i = 0; i < pts.length; i++) {
					pts[i] = null;
				}
				int ptcount = 0;
				while (st.hasMoreTokens() && ptcount < 6) {
					pts[ptcount] = Double.parseDouble(st.nextToken());
					ptcount++;
				}
				if (ptcount == 6) {
					CubicCurveTo cubicTo = new CubicCurveTo();
					cubicTo.setControlX1(xadjust + pts[0]);
					cubicTo.setControlY1(yadjust + pts[1]);
					cubicTo.setControlX2(xadjust + pts[2]);
					cubicTo.setControlY2(yadjust + pts[3]);
					cubicTo.setX(xadjust + pts[4]);
					cubicTo.setY(yadjust + pts[5]);
					p.getElements().add(cubicTo);
				}
			} else {
				LineTo lineTo = new LineTo();
				lineTo.setX(xadjust + Double.parseDouble(st.nextToken()));
				lineTo.setY(yadjust + Double.parseDouble(st.nextToken()));
				p.getElements().add(lineTo);
			}


		}
		mapShapes.add(ms);
	}

	/**
	 * Besides its own tokens, a text item consumes the next two lines of the reader: the font face
	 * and then the text, each taken after its first tab.
	 */
	private static void importHex1MapLabels(List<MapLabel> mapLabels, StringTokenizer st, BufferedReader br, boolean truerows, ViewLevel level, double xadjust, double yadjust, MapLayer layer) throws Exception {
		String ty=st.nextToken();
		if ("n/a".equals(ty)) {
			ty="";
		}
		boolean gmonly=false;
		// "gm_only" is cut out together with the one character after it, if any; for example
		// "gm_only political" becomes "political" and "natural gm_only" becomes "natural ".
		if (ty!=null && ty.contains("gm_only")) {
			gmonly=true;
			int index=ty.indexOf("gm_only");
			int endindex=index+"gm_only".length();
			if (endindex < ty.length()) {
				endindex++;
			}
			ty = ty.substring(0,index)+(endindex<ty.length()?ty.substring(endindex):"");
		}

		// Font sizes are stored tripled, so 36 gives 12.
		double fontsize=Double.parseDouble(st.nextToken())/3.0;
		int fontstyle=Integer.parseInt(st.nextToken());
		java.awt.Color awtc = new java.awt.Color(Integer.parseInt(st.nextToken()));
		Color c = new Color(awtc.getRed()/255.0, awtc.getGreen()/255.0, awtc.getBlue()/255.0, awtc.getAlpha()/255.0);

		String next = st.nextToken();

		float rotation=0;

		// The optional rotation, outline colour and outline size must come in this order; the
		// outline size is halved, and a size of zero drops the outline colour as well.
		if (next.startsWith("rotation:")) {
			String r = next.substring(next.indexOf(':')+1);
			rotation = Float.parseFloat(r);
			next = st.nextToken();
		}

		Color outlinecolor = null;
		if (next.startsWith("outlinecolor:")) {
			String oc = next.substring(next.indexOf(':')+1);
			java.awt.Color awtoutlinecolor = new java.awt.Color(Integer.parseInt(oc));
			outlinecolor = new Color(awtoutlinecolor.getRed()/255.0, awtoutlinecolor.getGreen()/255.0, awtoutlinecolor.getBlue()/255.0, awtoutlinecolor.getAlpha()/255.0);
			next = st.nextToken();
		}

		float outlinesize = 0;

		if (next.startsWith("outlinesize:")) {
			String os = next.substring(next.indexOf(':')+1);
			outlinesize = Float.parseFloat(os) / 2;
			next = st.nextToken();
		}
		if (outlinesize==0) {
			//No outline
			outlinecolor = null;
		}

		double mlx=xadjust+Double.parseDouble(next);
		double mly=yadjust+Double.parseDouble(st.nextToken());
		String fontface=br.readLine();
		fontface=fontface.substring(fontface.indexOf('\t')+1);
		String strtext=br.readLine();
		strtext=strtext.substring(strtext.indexOf('\t')+1);
		// A blank text adds no label, but its two lines have already been consumed, so the reader
		// stays aligned.
		if (!strtext.trim().equals("")) {
			MapLabel ml = MapLabel.builder()
					.style("")
					.text(strtext).fontFace(fontface).color(c)
					.outlineSize(outlinesize).outlineColor(outlinecolor)
					.backgroundColor(null).dropShadowColor(null)
					.dropShadowRadius(0).dropShadowSpread(0).rotate(rotation)
					.isWorld(true).isContinent(true).isKingdom(true).isProvince(true)
					.isBold(fontstyle == 1).isItalic(fontstyle == 2)
					.gmOnly(gmonly).textAlignment(TextAlignment.CENTER)
					.tags(ty)
					.mapLayer(layer).build();
			// The text is measured in the chosen font on a scratch canvas, and the anchor is moved
			// by that width along the rotation; for example, width 80 with rotation 0 adds 80 to
			// x, and with rotation 90 it adds 80 to y.
			Canvas canvas = new Canvas(250,250);
			GraphicsContext gc = canvas.getGraphicsContext2D();
			gc.setFont(Font.font(fontface, fontstyle==1?FontWeight.BOLD:FontWeight.NORMAL, fontstyle==2?FontPosture.ITALIC:FontPosture.REGULAR, fontsize));
			float width = (float) MapUI.getFontStringWidth(gc.getFont(), strtext);
			double dx = Math.cos(Math.toRadians(rotation))*width;
			double dy = Math.sin(Math.toRadians(rotation))*width;
			ml.setLocationAndScale(level, new LocationAndScale(fontsize, new Point2D(mlx+dx, mly+dy) ));
			mapLabels.add(ml);
		}
	}

	//hex-numbers <fontname> <fontsize> <fontstyle> <color> <order> <position> <first column> [<separator>] <first row>
	public static void importHex1HexNumbersx(MapData mapData, String s) {
		StringTokenizer st2=new StringTokenizer(s,"\t");
		String cmd=st2.nextToken();
		mapData.getNumbering().setFontName(st2.nextToken());
		mapData.getNumbering().setFontSize(Integer.parseInt(st2.nextToken()));
		int style=Integer.parseInt(st2.nextToken());
		if (style==1) {
			mapData.getNumbering().setFontStyle(NumberingData.FontStyle.BOLD);
		} else if (style==2) {
			mapData.getNumbering().setFontStyle(NumberingData.FontStyle.ITALIC);
		} else {
			mapData.getNumbering().setFontStyle(NumberingData.FontStyle.PLAIN);
		}
		java.awt.Color awtc = new java.awt.Color(Integer.parseInt(st2.nextToken()));
		mapData.getNumbering().setFontColor(new Color(awtc.getRed()/255.0, awtc.getGreen()/255.0, awtc.getBlue()/255.0, awtc.getAlpha()/255.0));
		String order=st2.nextToken();
		if ("Col Row".equals(order)) {
			mapData.getNumbering().setOrder(NumberingData.OrderNumbers.COL_ROW);
		} else {
			mapData.getNumbering().setOrder(NumberingData.OrderNumbers.ROW_COL);
		}
		String pos=st2.nextToken();
		if ("Top".equals(pos)) {
			mapData.getNumbering().setPosition(NumberingData.NumberPosition.TOP);
		} else {
			mapData.getNumbering().setPosition(NumberingData.NumberPosition.BOTTOM);
		}

		mapData.getNumbering().setFirstColumn(Integer.parseInt(st2.nextToken()));
		//second is either first row or separator
		String separator=st2.nextToken();

		if (st2.hasMoreTokens()) {		//This means separator was used so this is the firstrow
			mapData.getNumbering().setSeparator(separator);
			mapData.getNumbering().setFirstRow(Integer.parseInt(st2.nextToken()));
			if (st2.hasMoreTokens()) {
			}
		} else { 							//No separator, so this is the first row
			mapData.getNumbering().setSeparator("");
			mapData.getNumbering().setFirstRow(Integer.parseInt(separator));
		}


	}

	//ignoring map keys
	private static String importHex1MapKey(BufferedReader br, String s) throws IOException {
		s=s.substring(s.indexOf('\t')+1);
		s=br.readLine();//key-font
		while (!s.startsWith("end-map-key")) {
			StringTokenizer st2;
			st2=new StringTokenizer(s,"\t");
			String cmd=st2.nextToken();
			if (s.startsWith("title")) { //title   <skipped>   <color>   <skipped>   <skipped>   <text>
				st2.nextToken();
				java.awt.Color awtc = new java.awt.Color(Integer.parseInt(st2.nextToken()));
				st2.nextToken();
				st2.nextToken();

				String text="";
				if (st2.hasMoreTokens()) {
					text = st2.nextToken();
				}
			}
			if (s.startsWith("scale")) { //scale   <skipped>   <color>   <skipped>   <skipped>   <scale text>
				st2.nextToken();
				java.awt.Color awtc = new java.awt.Color(Integer.parseInt(st2.nextToken()));
				st2.nextToken();
				st2.nextToken();
				String text = "";
				if (st2.hasMoreTokens()) {
					text=st2.nextToken();
				}
			}
			if (s.startsWith("item-font")) { //item-font   <font face>   <color>   <text size>   <text size>
				st2.nextToken(); //<font face>
				java.awt.Color awtc = new java.awt.Color(Integer.parseInt(st2.nextToken())); //<color>
				st2.nextToken(); // <text size>
				st2.nextToken(); // <text size>
			}
			if (s.startsWith("entry")) {
			}
			s=br.readLine();
		}
		s=br.readLine();
		return s;
	}

	//collects each terrain line and its feature lines, then adds the last line read as the final entry
	private static List<String> importHex1TerrainToStringArray(BufferedReader br, String s, int width, int height) throws IOException {
		List<String> sout = new ArrayList<String>();
		boolean first=true;
		String tt;
		for (int x=0;x<width;x++) {
			for (int y=0;y<height;y++) {
				StringTokenizer st;
				sout.add(s);
				// The name derived from a class-style line is not kept here; the line is split on
				// spaces so that its later tokens can still be scanned for a feature count.
				if (s.startsWith("class ")) { //e.g.    class hex1.maps.AbstractTerrainBlock$GreenPlains
					st=new StringTokenizer(s," ");
					st.nextToken();
					tt=st.nextToken();
					tt=tt.substring(tt.lastIndexOf('.'));
					StringBuilder terraintype= new StringBuilder("" + tt.charAt(1));
					for (int i = 2; i < tt.length(); i++) {
						char c = tt.charAt(i);
						if (Character.isUpperCase(c)) {
							terraintype.append(" ").append(c);
						} else {
							terraintype.append(c);
						}
					}
				} else {
					st=new StringTokenizer(s,"\t");
					String terraintype = st.nextToken();

					//handle typo in v1 files:
					if ("Jungle Mountainss".equals(terraintype)) {
						terraintype="Jungle Mountains";
					}
				}
				boolean showterrainicon=true;
				while (st.hasMoreTokens()) {
					String s2=st.nextToken();
					if (s2.startsWith("hasfeatures")) {
						int featurecount=	Integer.parseInt(s2.substring(s2.indexOf(':')+1));
						for (int i=0;i<featurecount;i++) {
							String fs=br.readLine();
							sout.add(fs);
						}
					}
				}
				s=br.readLine();
			}
		}
		sout.add(s);
		return sout;
	}

	/**
	 * Reads the list produced by importHex1TerrainToStringArray with a running index, writing
	 * hexes at x and y shifted by xadj and yadj. When mapdata is given, its grid for the level is
	 * written into, and hexes outside that grid are skipped, though their feature lines are still
	 * consumed. For example, with xadj 3, width 10 and a 12-wide grid, columns 3 to 11 are filled
	 * and column 12 is skipped.
	 */
	private static Terrain[][] importHex1Terrain(ViewLevel vl, List<String> terrainstrings, int width, int height, List<Feature> features, HexOrientation hexorientation, Map<String, TerrainType> terrainTemplateTerrainTypes, int xadj, int yadj, MapData mapdata, ArrayList<MapLayer> mapLayers) throws IOException {
		boolean first=true;
		String tt;
		StringTokenizer st;
		Terrain[][] t;
		t = new Terrain[width][height];
		if (mapdata !=null) {
			t = mapdata.getTerrain(vl);
		}
		int count=0;
		for (int x=xadj;x<width+xadj;x++) {
			for (int y=yadj;y<height+yadj;y++) {
				String s = terrainstrings.get(count);
				count++;
				if (x>=width+xadj || y>=height+yadj) {
					continue;
				}
				if (s.startsWith("class ")) { //e.g.    class hex1.maps.AbstractTerrainBlock$GreenPlains
					st=new StringTokenizer(s," ");
					st.nextToken();
					tt=st.nextToken();
					// The class name is cut after its last dot or dollar sign and split at
					// capitals; for example "hex1.maps.AbstractTerrainBlock$GreenPlains" becomes
					// "Green Plains".
					tt=tt.substring(Math.max(tt.lastIndexOf('.'), tt.lastIndexOf('$')));
					StringBuilder terraintype= new StringBuilder("" + tt.charAt(1));
					for (int i=2;i<tt.length();i++) {
						char c = tt.charAt(i);
						if (Character.isUpperCase(c)) {
							terraintype.append(" ").append(c);
						} else {
							terraintype.append(c);
						}
					}
					//create new terrain
					if (x < t.length && y < t[x].length) {
						t[x][y] = new Terrain(terraintype.toString(), true);
					}

				} else {
					st=new StringTokenizer(s,"\t");
					String terraintype = st.nextToken();
					//handle typo in v1 files:
					if ("Jungle Mountainss".equals(terraintype)) {
						terraintype="Jungle Mountains";
					}
					//handle mapping v1 terrain type to a known v2 type
					terraintype = MapDataSetTerrain.convertTerrainType(terraintype, terrainTemplateTerrainTypes);
					//and again... but now is a known v1 type that has been mapped to a v2 type?
					if (LoadMapTask.v1Tov2TerrainTypes.containsKey(terraintype)) {
						terraintype=LoadMapTask.v1Tov2TerrainTypes.get(terraintype);
					} else if (terraintype.startsWith("ISO Cols ")) {
						if (Terrain.DEFAULT_TERRAIN.containsKey("ISO Cols/" + terraintype.substring(9))) {
							terraintype="ISO Cols/" + terraintype.substring(9);
						}
					} else if (terraintype.startsWith("ISO Rows ")) {
						if (Terrain.DEFAULT_TERRAIN.containsKey("ISO Rows/" + terraintype.substring(9))) {
							terraintype="ISO Rows/" + terraintype.substring(9);
						}
					}
					// An unknown name is reported but still used to create the hex.
					if (!Terrain.DEFAULT_TERRAIN.containsKey(terraintype)) {
						worldographer.addStatus("Terrain type:" + terraintype + " not found.");
					}
					if (x < t.length && y < t[x].length) {
						t[x][y] = new Terrain(terraintype, true);
					}

				}
				boolean showterrainicon=true;
				boolean fillhexbottom=false;
//s2 = ringed  color:-52
//s2 = hasfeatures:0
				while (st.hasMoreTokens()) {
					String s2=st.nextToken();
					if ("icy".equals(s2)) {
						if (x < t.length && y < t[x].length) {
							t[x][y].setIcy(true);
						}
						continue;
					}
					if ("ringed".equals(s2)) {
						st.nextToken();
						continue;
					}
					if (s2.startsWith("elevation:")) {
						if (x < t.length && y < t[x].length) {
							t[x][y].setElevation(Integer.parseInt(s2.substring(s2.indexOf(":")+1)));
						}
						continue;
					}
					if (s2.startsWith("gmonly")) {
						if (x < t.length && y < t[x].length) {
							t[x][y].setGmOnly(true);
						}
						continue;
					}
					if (s2.startsWith("cropped")) {
						continue;
					}
					if (s2.startsWith("no-terrain-icon")) {
						showterrainicon=false;
						continue;
					}
					if (s2.startsWith("fill-hex-bottom")) {
						fillhexbottom=true;
						continue;
					}
					// The next N entries of the list are this hex's feature lines, and the index
					// moves past each one even when the line is empty or does not start with
					// "feature".
					if (s2.startsWith("hasfeatures")) {
						int featurecount=	Integer.parseInt(s2.substring(s2.indexOf(':')+1));
						for (int i=0;i<featurecount;i++) {
							String fs=terrainstrings.get(count);
							count++;
							StringTokenizer fst;
							fst=new StringTokenizer(fs,"\t");

							if (!fst.hasMoreTokens()) {
								continue;
							}
							String featureprefix = fst.nextToken();				//line with word feature followed by a tab

							if (!featureprefix.equals("feature")) {
								continue;
							}
							String featurename=null; //shape
							int locationx=-1;
							int locationy=-1;
							Color featurecolor=null;
							Color ringcolor=null;
							boolean fgmonly=false;
							float featurescale=-1;
							float rotation=0;

							List<FeatureDecoration> featuredecs=new ArrayList<FeatureDecoration>();
							// Feature tokens are key:value pairs in any order, and a repeated key
							// keeps its last value.
							while (fst.hasMoreTokens()) {
								String str;
								str=fst.nextToken();
								if (str.startsWith("type:")) {
									featurename=str.substring(str.indexOf(':')+1);
									continue;
								}
								if (str.startsWith("locationx:")) {
									locationx=Integer.parseInt(str.substring(str.indexOf(':')+1));
									continue;
								}
								if (str.startsWith("locationy:")) {
									locationy=Integer.parseInt(str.substring(str.indexOf(':')+1));
									continue;
								}
								if (str.startsWith("featurecolor:")) {
									String fcs=str.substring(str.indexOf(':')+1);
									java.awt.Color awtc = new java.awt.Color(Integer.parseInt(fcs));
									featurecolor = new Color(	awtc.getRed()/255.0, awtc.getGreen()/255.0, awtc.getBlue()/255.0, 1.0 - (awtc.getAlpha()/255.0));
									continue;
								}
								if (str.startsWith("ringcolor:")) {
									String rcs=str.substring(str.indexOf(':')+1);
									if (rcs != null) {
										java.awt.Color awtc = new java.awt.Color(Integer.parseInt(rcs));
										ringcolor = new Color(awtc.getRed() / 255.0, awtc.getGreen()/255.0, awtc.getBlue()/255.0, awtc.getAlpha()/255.0);
									}
									continue;
								}
								if (str.startsWith("gmonly:")) {
									fgmonly="true".equalsIgnoreCase(str.substring(str.indexOf(':')+1));
									continue;
								}
								if (str.startsWith("featurescale:")) {
									// The scale is stored as a fraction and kept as a percentage,
									// so 0.5 gives 50; when it is absent or comes out below 1, the
									// type's icon size times 100 is used instead.
									featurescale=Float.parseFloat(str.substring(str.indexOf(':')+1))*100;
									continue;
								}
								if (str.startsWith("rotation:")) {
									rotation=Float.parseFloat(str.substring(str.indexOf(':')+1));
									continue;
								}
								// A decoration takes the five following tokens in fixed order:
								// position, location, font, size and colour; only the position and
								// colour are kept, with the position scaled by 30, so 2 gives 60.
								if (str.startsWith("featuredec:")) {
									String dec=str.substring(str.indexOf(':')+1);
									str=fst.nextToken();
									int 		pos=Integer.parseInt(str.substring(str.indexOf(':')+1));

									str=fst.nextToken();
									String fdloc=str.substring(str.indexOf(':')+1);

									str=fst.nextToken();
									String font=str.substring(str.indexOf(':')+1);

									str=fst.nextToken();
									int fdsize = Integer.parseInt(str.substring(str.indexOf(':')+1));

									str=fst.nextToken();
									java.awt.Color fdawtcolor = new java.awt.Color(Integer.parseInt(str.substring(str.indexOf(':')+1)));
									Color fdcolor = new Color(fdawtcolor.getRed()/255.0, fdawtcolor.getGreen()/255.0, fdawtcolor.getBlue()/255.0, fdawtcolor.getAlpha()/255.0);
									featuredecs.add(new FeatureDecoration(dec, fdcolor, (double) pos * 30));
								}
							}

							// An unknown name is tried through the feature import mapping, then
							// the v1-to-v2 table, and then through terrainPrefixes read as old/new
							// pairs at even and odd indexes; a prefix rewrite is taken only when
							// the rewritten name exists in DEFAULT_FEATURES.
							if (!Feature.featureTypes.containsKey(featurename)) {

								//check for another known name:
								if (FeatureImportMappings.FEATURE_IMPORT_MAPPINGS.containsKey(featurename)) {
									featurename = FeatureImportMappings.FEATURE_IMPORT_MAPPINGS.get(featurename);
								}
								String type2 = LoadMapTask.v1Tov2FeatureTypes.get(featurename);
								if (type2 == null) {
									//maybe it's a terrain related feature
									for (int k=0;k<LoadMapTask.terrainPrefixes.length;k+=2) {
										if (featurename.startsWith(LoadMapTask.terrainPrefixes[k])
												&& Feature.DEFAULT_FEATURES.containsKey(LoadMapTask.terrainPrefixes[k+1]+featurename.substring(LoadMapTask.terrainPrefixes[k].length()))) {
											featurename=LoadMapTask.terrainPrefixes[k+1]+featurename.substring(LoadMapTask.terrainPrefixes[k].length());
											break;
										}
									}
								} else {
									featurename = type2;
								}
							}
							// Names still unknown after every mapping are reported and the feature
							// is not created.
							if (!Feature.featureTypes.containsKey(featurename)) {
								worldographer.addStatus("feature not found:" + featurename);
							} else {
								if (featurescale < 1) {
									featurescale = (float) Feature.featureTypes.get(featurename).iconSize * 100;
								}
								Feature f = new Feature(featurename, false, !showterrainicon, fgmonly, fillhexbottom, ringcolor, rotation, featurecolor, featurescale, -1, false, false, null, "", true, true, true, true, mapLayers.get(1));
								for (int j = 0; j < featuredecs.size() && j < f.getFeatureDecorations().length; j++) {
									f.getFeatureDecorations()[j] = featuredecs.get(j);
								}

								// Features are centered in their hex on a 300 px grid. With
								// columns, x steps 225 and odd columns shift down half a hex; for
								// example x=1, y=0 gives (375, 300).
								double ptx = hexorientation == HexOrientation.COLUMNS ? x * 300 * 3 / 4 + 150 : hexorientation == HexOrientation.SQUARE ? x * 300 + 150 : x * 300 + (y % 2 == 0 ? 150 : 300);
								// x and y already include the hex offsets, so no pixel offset is
								// added here; rows give x=1, y=1 as (600, 375) and square hexes
								// give x=1, y=0 as (450, 150), and 300*3 divides evenly by 4, so
								// the integer arithmetic is exact.
								double pty = hexorientation == HexOrientation.COLUMNS ? y * 300 + (x % 2 == 0 ? 150 : 300) : hexorientation == HexOrientation.SQUARE ? y * 300 + 150 : y * 300 * 3 / 4 + 150;
								f.setLocation(vl, ptx, pty);

								// When decorations were parsed, the feature's decoration array is
								// replaced by one sized exactly to them.
								if (featuredecs.size() > 0) {
									FeatureDecoration[] featureDecorations = new FeatureDecoration[featuredecs.size()];
									for (int k = 0; k < featureDecorations.length; k++) {
										featureDecorations[k] = featuredecs.get(k);
									}
									f.setFeatureDecorations(featureDecorations);
								}
								features.add(f);
							}
						}
					}
				}
			}
		}
		return t;
	}

	//mapitem	symbol	Nature:Trees	34	230	-16777216	- ]
	private static void importHex1SimpleSymbol(List<Feature> features, StringTokenizer st, ViewLevel level, double xadjust, double yadjust, MapLayer ml) {
		String ty=st.nextToken();
		int x=Integer.parseInt(st.nextToken());
		int y=Integer.parseInt(st.nextToken());
		java.awt.Color awtc = new java.awt.Color(Integer.parseInt(st.nextToken()));
		Color c = new Color(awtc.getRed()/255.0, awtc.getGreen()/255.0, awtc.getBlue()/255.0, awtc.getAlpha()/255.0);
		boolean gmonly=false;
		if (st.hasMoreTokens()) {
			gmonly=Boolean.parseBoolean(st.nextToken());
		}
		Feature f = new Feature(ty, true, false, gmonly, false, null, 0, c, 40, 40, false, false, null, "", true, true, true, true, ml);
		f.setLocation(level, x + xadjust, y + yadjust);
		if (f.getType() != null) {
			features.add(f);
		}
	}

	//	~~~~~~~~*&Begin Note	0	0	n/a]
	//Title
	//detailed description
	// - ]
	private static long importHex1Note(ViewLevel vl, Set<Note> notes, BufferedReader br, long linecount, StringTokenizer st, String key, HexOrientation hexorientation, double xadjust, double yadjust) throws IOException {
		int x = Integer.parseInt(st.nextToken());
		int y = Integer.parseInt(st.nextToken());

		int ptx = (hexorientation == HexOrientation.COLUMNS ? x * 300 * 3 / 4 + 50 : hexorientation == HexOrientation.SQUARE ? x * 300 + 50 : x * 300 + (y % 2 == 0 ? 50 : 200)) + (int) xadjust;
		int pty = (hexorientation == HexOrientation.COLUMNS ? y * 300 + (x % 2 == 0 ? 150 : 300) : hexorientation == HexOrientation.SQUARE ? y * 300 + 150 : y * 300 * 3 / 4 + 150) + (int) yadjust;

		String title=br.readLine();
		String link = null;
		// A first line starting with "**link:" is stripped of that seven-character prefix, and the
		// line after it becomes the title.
		if (title!=null && title.startsWith("**link:")) {
			link=title;
			link = link.substring(7);
			title=br.readLine();
		}
		linecount++;
		StringBuilder desc=new StringBuilder();
		String s3=br.readLine();
		linecount++;
		// Body lines are joined with newlines up to "~~~~~~~~*&End " plus the key, and the final
		// newline is then removed; a missing end marker makes readLine return null and the
		// contains call throw.
		while (!s3.contains("~~~~~~~~*&End " + key)) {
			desc=desc.append(s3).append('\n');
			s3=br.readLine();
			linecount++;
		}
		if (desc.length()>0) {
			desc=new StringBuilder(desc.substring(0, desc.length() - 1));
		}
		Note n = new Note(vl, ptx, pty);
		n.setTitle(title);
		n.setDetails(desc.toString());
		notes.add(n);
		return linecount;
	}

	//~~~~~~~~*&Begin CustomMapItem   <name>]
	private static void importHex1CustomMapItem(BufferedReader br, StringTokenizer st) throws IOException {
		String name=null;
		if (st.hasMoreTokens()) {
			name=st.nextToken();
		}
		StringBuilder desc=new StringBuilder();

		String s3=br.readLine();
		while (!s3.contains("~~~~~~~~*&End CustomMapItem")) {
			desc.append(s3);
			s3=br.readLine();
		}
		byte[] ba = decodeImageBytes(desc.toString().trim());
		InputStream in = new ByteArrayInputStream(ba);
		BufferedImage image = ImageIO.read(in);

		Feature.featureTypes.put(name, new FeatureType(name, SwingFXUtils.toFXImage(image,null), false));
	}

	//base64 text holding a serialized byte array, optionally gzipped
	public static byte[] decodeImageBytes(String encoded) throws IOException {
		// The MIME decoder skips line separators and other characters outside the Base64 alphabet,
		// so lines joined without separators still decode.
		byte[] raw = java.util.Base64.getMimeDecoder().decode(encoded);
		InputStream in = new ByteArrayInputStream(raw);
		// The two bytes checked are the standard gzip magic number, so compressed and plain
		// payloads are both accepted.
		if (raw.length >= 2 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b) {
			in = new GZIPInputStream(in);
		}
		try (ObjectInputStream ois = new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Only the byte-array class name "[B" may be resolved; any other class in the
				// stream stops the read with InvalidClassException.
				if (!"[B".equals(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in image data");
				}
				return super.resolveClass(desc);
			}
		}) {
			return (byte[]) ois.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	//	mapitem	building shape:Fighter's Guild gm_only layer:#3 locationx:9748 locationy:18139 width:0.7999999999999998 labeltextcolor:-1 labelbgcolor:-1 rel-to-viewport:false ]
	private static void importHex1MapItem(ViewLevel level, List<Feature> features, StringTokenizer stx, double xadjust, double yadjust, MapLayer ml) {
		String shape="0";
		int x=0;
		int y=0;
		String texture="";
		String label="";
		int outlinecolor=0;
		int fillcolor=0;
		int labeltextcolor=0;
		int labelbgcolor=0;
		int rotation=0;
		double miwidth=-1;
		double miheight=-1;
		boolean showroofline=false;
		boolean gmonly=false;
		String str;

		while (stx.hasMoreTokens()) {
			str=stx.nextToken();
			if (str.startsWith("shape:")) {
				shape=str.substring(str.indexOf(58)+1);
				continue;
			}
			if (str.startsWith("locationx:")) {
				x=Integer.parseInt(str.substring(str.indexOf(58)+1));
				continue;
			}
			if (str.startsWith("locationy:")) {
				y=Integer.parseInt(str.substring(str.indexOf(58)+1));
				continue;
			}
			if (str.startsWith("texture:")) {
				texture=str.substring(str.indexOf(58)+1);
				continue;
			}
			if (str.startsWith("outlinecolor:")) {
				outlinecolor=Integer.parseInt(str.substring(str.indexOf(58)+1));
				continue;
			}
			if (str.startsWith("fillcolor:")) {
				fillcolor=Integer.parseInt(str.substring(str.indexOf(58)+1));
				continue;
			}
			if (str.startsWith("rotation:")) {
				rotation=Integer.parseInt(str.substring(str.indexOf(58)+1));
				continue;
			}
			if (str.startsWith("width:")) {
				miwidth=Double.parseDouble(str.substring(str.indexOf(58)+1));
				continue;
			}
			if (str.startsWith("height:")) {
				miheight=Double.parseDouble(str.substring(str.indexOf(58)+1));
				continue;
			}
			if (str.startsWith("showroofline:")) {
				showroofline="true".equalsIgnoreCase(str.substring(str.indexOf(58)+1));
				continue;
			}

			if (str.startsWith("gmonly:")) {
				gmonly="true".equalsIgnoreCase(str.substring(str.indexOf(58)+1));
				continue;
			}

			if (str.startsWith("label:")) {
				label=str.substring(str.indexOf(58)+1);
				continue;
			}
			if (str.startsWith("labeltextcolor:")) {
				labeltextcolor=Integer.parseInt(str.substring(str.indexOf(58)+1));
				continue;
			}
			if (str.startsWith("labelbgcolor:")) {
				labelbgcolor=Integer.parseInt(str.substring(str.indexOf(58)+1));
				continue;
			}
		}

		// The map item mapping is consulted only when the shape name is not already a registered
		// feature type.
		if (!Feature.featureTypes.containsKey(shape)) {
			//check for another known name:
			String importshape = MapItemImportMappings.MAP_ITEM_IMPORT_MAPPINGS.get(shape);
			if (importshape!=null) {
				shape = importshape;
			}
		}

		// A non-empty label becomes a fixed "City" style label in black Arial with a light grey
		// outline, gm-only like its item.
		MapLabel featureLabel = null;
		if (!label.equalsIgnoreCase("")) {
			featureLabel = MapLabel.builder().style("City")
					.text(label).fontFace("Arial").color(Color.BLACK)
					.outlineSize(1).outlineColor(Color.LIGHTGRAY)
					.backgroundColor(null).dropShadowColor(null)
					.dropShadowRadius(0).dropShadowSpread(0)
					.rotate(0).isWorld(true).isContinent(true)
					.isKingdom(true).isProvince(true)
					.isBold(false).isItalic(false)
					.gmOnly(gmonly).textAlignment(TextAlignment.CENTER)
					.tags("").mapLayer(ml).build();
		}

		Feature f = new Feature(shape, true, false, gmonly, false, null, rotation, null, miwidth, miheight, false, false, featureLabel, "", true, true, true, true, ml);

		if (f.getType() != null) {
			Image icon = f.getType().getIcon();
			if (icon!=null) {
				// The stored width is relative to a 300 pixel hex, so a width of 0.8 on a 150
				// pixel icon gives a scale of 0.8*150/300 = 0.4; without an icon, the
				// constructor's sizes stand.
				f.setScale(miwidth * icon.getWidth() / 300);
				f.setScaleHt(miheight * icon.getHeight()/300);
			}
		}

		// Items are positioned in raw pixels plus the pixel offsets and, like symbols, kept only
		// when their type resolved.
		f.setLocation(level, x+xadjust, y+yadjust);
		if (f.getType()!=null) {
			features.add(f);
		}
	}

}
