package com.obvibex.ographer.task;

import com.obvibex.ographer.data.FeatureDecoration;
import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.information.Culture;
import com.obvibex.ographer.information.Information;
import com.obvibex.ographer.information.Nation;
import com.obvibex.ographer.information.Religion;
import com.obvibex.ographer.io.Import;
import com.obvibex.ographer.map.LocationAndScale;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.map.MapKeyEntry;
import com.obvibex.ographer.map.MapKeySettings;
import com.obvibex.ographer.map.MapKeyType;
import com.obvibex.ographer.map.MapProjection;
import com.obvibex.ographer.map.component.NumberingData;
import com.obvibex.ographer.model.NoteTable;
import com.obvibex.ographer.model.TableData;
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
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.undo.Point;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.TextAlignment;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Background task that reads a map written by SaveMapTask (gzip of UTF-16 XML 1.1), or a
 * configuration file written by MapDataIO.saveConfigFile (the same XML, not gzipped), into a
 * MapDataSetup. The terrain, feature and texture types carried in the configuration go straight
 * into the shared type maps. With an offset other than Integer.MAX_VALUE (Open Into This Map) the
 * objects are moved, rotated and doubled the way FileSaveLoad places the terrain.
 */
public class LoadMapTask extends Task<MapDataSetup> {

	/** Older terrain names (legacy import) mapped to current ones. */
	public static final Map<String, String> v1Tov2TerrainTypes = new HashMap<>();
	/** Older feature names (legacy import) mapped to current ones. */
	public static final Map<String, String> v1Tov2FeatureTypes = new HashMap<>();
	/** Old name prefix at each even index, its current form at the odd index after it. */
	public static final String[] terrainPrefixes = {
		"ISO Cols ", "ISO Cols/",
		"ISO Rows ", "ISO Rows/",
		"", "Classic/"
	};

	static {
		// The classic terrain of the first version had no category prefix.
		String[] classic = { "Water Ocean", "Water Sea", "Ocean", "Flat Grassland", "Flat Moor", "Flat Swamp", "Flat Farmland",
				"Flat Desert Rocky", "Flat Desert Sandy", "Flat Forest", "Flat Forest Deciduous", "Flat Forest Deciduous Heavy",
				"Flat Forest Evergreen", "Flat Forest Evergreen Heavy", "Flat Forest Jungle", "Flat Forest Jungle Heavy",
				"Hills", "Hills Forest Deciduous", "Hills Forest Evergreen", "Hills Forest Jungle",
				"Mountains", "Mountains Forest Deciduous", "Mountains Forest Evergreen", "Mountains Forest Jungle",
				"Natural Volcano", "Natural Volcano Dormant", "Other Badlands", "Resource Mines", "Resource Logging Camp",
				"Settlement Capital", "Settlement City", "Settlement Town", "Settlement Village", "Military Fort",
				"Building Tower", "Building Shrine" };
		for (String s : classic) {
			// "Water Ocean" becomes "Classic/Water Ocean".
			v1Tov2TerrainTypes.put(s, "Classic/" + s);
		}
		// Two older names map to renamed classic entries.
		v1Tov2TerrainTypes.put("Jungle Mountains", "Classic/Mountains Forest Jungle");
		v1Tov2TerrainTypes.put("Mountain Volcano", "Classic/Natural Volcano");

		v1Tov2FeatureTypes.put("Settlement Isometric City 1A", "Isometric Region/Settlement Medieval City A");
		v1Tov2FeatureTypes.put("Settlement Isometric Town 1A", "Isometric Region/Settlement Medieval Town A");
		v1Tov2FeatureTypes.put("Settlement Isometric Village 1A", "Isometric Region/Settlement Medieval Village A");
		v1Tov2FeatureTypes.put("Resource Isometric Mine 1A", "Isometric Region/Other Medieval Mine A");
		v1Tov2FeatureTypes.put("Resource Wood", "Isometric Region/Other Medieval Logging Camp A");
	}

	final File file;
	final boolean configonly;
	final int offsetx;
	final int offsety;
	final int rotate;
	final boolean doublesize;

	private MapDataSetup setup;

	/**
	 * Every status message the task posts is forwarded to the application's status area.
	 */
	public LoadMapTask(Worldographer worldographer, File f, boolean configonly, int offsetx, int offsety, int rotate, boolean doublesize) {
		this.file = f;
		this.configonly = configonly;
		this.offsetx = offsetx;
		this.offsety = offsety;
		this.rotate = rotate;
		this.doublesize = doublesize;

		// updateMessage coalesces. The listener runs on the FX thread and sees only the latest
		// message, so quick successive messages may not all reach the status area.
		messageProperty().addListener(
			(observable, oldValue, newValue) -> worldographer.addStatus(newValue)
		);
	}

	@Override
	protected MapDataSetup call() throws Exception {
		updateMessage("Loading " + file.getName() + " . . ."); //$NON-NLS-1$ //$NON-NLS-2$
		setup = new MapDataSetup();
		// Made before readConfiguration, which puts label and shape styles into these maps.
		setup.labelStyles = new HashMap<>();
		setup.shapeStyles = new HashMap<>();

		Element map = parse(file).getDocumentElement();

		// The types go first: tiles and features look their type up when they are built.
		Element config = child(map, "configuration"); //$NON-NLS-1$
		// Types go into static maps, shared by every map loaded in this process; a type with the
		// same name is replaced.
		if (config != null) {
			readConfiguration(config);
		}
		// A config-only load stops before the header, so type, view and grid settings are not
		// read.
		if (configonly) {
			updateMessage("Finished."); //$NON-NLS-1$
			return setup;
		}

		readHeader(map);
		// Layers named by <maplayer> are made here, in file order. An object naming any other
		// layer adds it at the end later.
		for (Element e : children(map, "maplayer")) { //$NON-NLS-1$
			MapLayer ml = layer(e.getAttribute("name")); //$NON-NLS-1$
			ml.setVisible(bool(e, "isVisible")); //$NON-NLS-1$
			ml.setOpacity(dbl(e, "opacity")); //$NON-NLS-1$
		}

		updateMessage("Loading Tiles..."); //$NON-NLS-1$
		Map<Integer, String> terrainmap = new HashMap<>();
		Element tm = child(map, "terrainmap"); //$NON-NLS-1$
		// Tab-separated name and index pairs, e.g. "Classic/Hills\t0\tClassic/Ocean\t1". A
		// trailing unpaired entry is ignored.
		if (tm != null && tm.getTextContent().trim().length() > 0) {
			String[] pairs = tm.getTextContent().trim().split("\t"); //$NON-NLS-1$
			for (int i = 0; i + 1 < pairs.length; i += 2) {
				terrainmap.put(Integer.parseInt(pairs[i + 1]), pairs[i]);
			}
		}
		// Tile lines name their terrain by the indices in terrainmap, so it must be filled first.
		for (Element e : children(map, "tiles")) { //$NON-NLS-1$
			readTiles(e, terrainmap);
		}

		Element mapkey = child(map, "mapkey"); //$NON-NLS-1$
		if (mapkey != null) {
			readMapKey(mapkey);
		}

		updateMessage("Loading Features..."); //$NON-NLS-1$
		Map<String, Feature> featuresByUUID = new HashMap<>();
		// Features come before notes, which find their parent by uuid. A feature dropped for an
		// unknown type leaves such a note with no parent.
		for (Element e : section(map, "features", "feature")) { //$NON-NLS-1$ //$NON-NLS-2$
			Feature f = readFeature(e);
			if (f != null) {
				setup.features.add(f);
				featuresByUUID.put(f.getUUID().toString(), f);
			}
		}

		updateMessage("Loading Extra Terrain..."); //$NON-NLS-1$
		for (Element e : section(map, "extraTerrain", "mapLayer")) { //$NON-NLS-1$ //$NON-NLS-2$
			Map<Point, Terrain> byLocation = new HashMap<>();
			for (Element te : children(e, "terrainAndLocation")) { //$NON-NLS-1$
				Terrain t = terrain(te.getAttribute("name")); //$NON-NLS-1$
				t.setElevation(integer(te, "elevation")); //$NON-NLS-1$
				t.setIcy(bool(te, "icy")); //$NON-NLS-1$
				t.setGmOnly(bool(te, "gmOnly")); //$NON-NLS-1$
				byte[] res = new byte[7];
				// "Z" means all seven resources are 0. Otherwise values are comma-separated: past
				// the seventh they are ignored, and any missing stay 0.
				if (!"Z".equals(te.getAttribute("resources"))) { //$NON-NLS-1$ //$NON-NLS-2$
					String[] r = te.getAttribute("resources").split(","); //$NON-NLS-1$ //$NON-NLS-2$
					for (int k = 0; k < res.length && k < r.length; k++) {
						res[k] = Byte.parseByte(r[k].trim());
					}
				}
				t.setResources(res);
				if (te.hasAttribute("bgColor")) { //$NON-NLS-1$
					t.setBackgroundColor(color(te.getAttribute("bgColor"))); //$NON-NLS-1$
				}
				String[] loc = te.getAttribute("location").split(","); //$NON-NLS-1$ //$NON-NLS-2$
				byLocation.put(new Point(Double.parseDouble(loc[0]), Double.parseDouble(loc[1])), t);
			}
			setup.extraTerrainByLayer.put(layer(e.getAttribute("name")), byLocation); //$NON-NLS-1$
		}

		updateMessage("Loading Labels..."); //$NON-NLS-1$
		for (Element e : section(map, "labels", "label")) { //$NON-NLS-1$ //$NON-NLS-2$
			setup.labels.add(readLabel(e));
		}

		updateMessage("Loading Shapes..."); //$NON-NLS-1$
		for (Element e : section(map, "shapes", "shape")) { //$NON-NLS-1$ //$NON-NLS-2$
			MapShape ms = readShape(e);
			if (ms != null) {
				setup.shapes.add(ms);
			}
		}

		updateMessage("Loading Notes..."); //$NON-NLS-1$
		for (Element e : section(map, "notes", "note")) { //$NON-NLS-1$ //$NON-NLS-2$
			setup.notes.add(readNote(e, featuresByUUID));
		}

		updateMessage("Loading Information..."); //$NON-NLS-1$
		Element infos = child(map, "informations"); //$NON-NLS-1$
		if (infos != null) {
			// Cultures are built first, since nations and religions name them by uuid, wherever
			// in the tree they stand.
			Map<String, Culture> cultures = new HashMap<>();
			// getElementsByTagName searches all descendants, so cultures nested anywhere are
			// found. The loop below takes only direct children and readInformation recurses.
			NodeList all = infos.getElementsByTagName("information"); //$NON-NLS-1$
			for (int i = 0; i < all.getLength(); i++) {
				Element e = (Element) all.item(i);
				if ("Culture".equals(e.getAttribute("type"))) { //$NON-NLS-1$ //$NON-NLS-2$
					cultures.put(e.getAttribute("uuid"), new Culture(e.getAttribute("title"), e.getAttribute("language"), cdata(e), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							UUID.fromString(e.getAttribute("uuid")))); //$NON-NLS-1$
				}
			}
			setup.information = new ArrayList<>();
			for (Element e : children(infos, "information")) { //$NON-NLS-1$
				setup.information.add(readInformation(e, cultures));
			}
		}

		// The offsets are Integer.MAX_VALUE for a plain open; either one set so skips placement.
		// Placement runs last because place() needs the tiles and hexOrientation read above.
		if (offsetx != Integer.MAX_VALUE && offsety != Integer.MAX_VALUE) {
			placeObjects();
		}

		updateMessage("Finished."); //$NON-NLS-1$
		return setup;
	}

	/**
	 * Gzip is told by its magic number, so a configuration file (plain UTF-16) and a map both
	 * load. Each UTF-16 unit outside ASCII was written as its own character reference, so a
	 * surrogate pair is joined into one reference first; the parser refuses lone surrogates.
	 */
	static Document parse(File f) throws Exception {
		String text;
		try (InputStream fin = new BufferedInputStream(new FileInputStream(f))) {
			// Peek at two bytes, then reset so the chosen stream starts at the first byte. An
			// empty or one-byte file reads -1 and is taken as plain text.
			fin.mark(2);
			int b1 = fin.read();
			int b2 = fin.read();
			fin.reset();
			InputStream in = (b1 == 0x1f && b2 == 0x8b) ? new GZIPInputStream(fin) : fin;
			// UTF_16 follows a byte order mark when there is one, and reads big-endian when there
			// is none.
			Reader r = new InputStreamReader(in, StandardCharsets.UTF_16);
			StringWriter sw = new StringWriter();
			r.transferTo(sw);
			text = sw.toString();
		}
		// Must run before parsing, because the parser rejects a reference to a single surrogate.
		text = joinSurrogates(text);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// no external entities or DTDs are resolved while reading a map file
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		DocumentBuilder db = dbf.newDocumentBuilder();
		return db.parse(new InputSource(new StringReader(text)));
	}

	private static final Pattern SURROGATE_PAIR = Pattern.compile("&#(5[56]\\d\\d\\d);&#(5[67]\\d\\d\\d);"); //$NON-NLS-1$

	/**
	 * The pattern admits 55000 to 57999 for both units, which is wider than the surrogate ranges,
	 * so isSurrogatePair decides. Any other match is written back unchanged. Only adjacent
	 * references are joined: &#55357;&#56832; becomes &#128512;.
	 */
	static String joinSurrogates(String text) {
		Matcher m = SURROGATE_PAIR.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			char hi = (char) Integer.parseInt(m.group(1));
			char lo = (char) Integer.parseInt(m.group(2));
			String rep = m.group();
			if (Character.isSurrogatePair(hi, lo)) {
				rep = "&#" + Character.toCodePoint(hi, lo) + ";"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			// The replacement holds only '&', '#', digits and ';', so it needs no quoting.
			m.appendReplacement(sb, rep);
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Undoes toEscapedXML(text, false) inside CDATA, where the parser leaves &#N; as it is. */
	static String unescapeNumeric(String text) {
		Matcher m = Pattern.compile("&#(\\d+);").matcher(text); //$NON-NLS-1$
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			// quoteReplacement is needed because a decoded character may be '$' or '\', which
			// appendReplacement would read as a group reference or an escape. A number beyond the
			// Unicode range makes toChars throw.
			m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(m.group(1))))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	//----------------------------------------------------------------- header and settings

	private void readHeader(Element map) {
		String type = map.getAttribute("type"); //$NON-NLS-1$
		// "SETTLEMENT" becomes CITY; any other value, or none, gives WORLD.
		if ("BATTLEMAT".equals(type)) { //$NON-NLS-1$
			setup.type = MapData.Type.BATTLEMAT;
		} else if ("SETTLEMENT".equals(type)) { //$NON-NLS-1$
			setup.type = MapData.Type.CITY;
		} else {
			setup.type = MapData.Type.WORLD;
		}
		setup.release = map.getAttribute("release"); //$NON-NLS-1$
		setup.version = map.getAttribute("version"); //$NON-NLS-1$
		// Requires a numeric version attribute, or parsing throws.
		setup.versionNum = Double.valueOf(setup.version);
		setup.schema = dbl(map, "schema"); //$NON-NLS-1$
		setup.lastViewLevel = map.getAttribute("lastViewLevel"); //$NON-NLS-1$

		setup.view.triangleSize = integer(map, "triangleSize"); //$NON-NLS-1$
		setup.view.continentFactor = integer(map, "continentFactor"); //$NON-NLS-1$
		setup.view.kingdomFactor = integer(map, "kingdomFactor"); //$NON-NLS-1$
		setup.view.provinceFactor = integer(map, "provinceFactor"); //$NON-NLS-1$
		setup.view.worldToContinentHOffset = dbl(map, "worldToContinentHOffset"); //$NON-NLS-1$
		setup.view.continentToKingdomHOffset = dbl(map, "continentToKingdomHOffset"); //$NON-NLS-1$
		setup.view.kingdomToProvinceHOffset = dbl(map, "kingdomToProvinceHOffset"); //$NON-NLS-1$
		setup.view.worldToContinentVOffset = dbl(map, "worldToContinentVOffset"); //$NON-NLS-1$
		setup.view.continentToKingdomVOffset = dbl(map, "continentToKingdomVOffset"); //$NON-NLS-1$
		setup.view.kingdomToProvinceVOffset = dbl(map, "kingdomToProvinceVOffset"); //$NON-NLS-1$

		// Trace settings are read only when an image name is present.
		if (map.hasAttribute("traceImageFileName")) { //$NON-NLS-1$
			setup.trace.imageFileName = map.getAttribute("traceImageFileName"); //$NON-NLS-1$
			setup.trace.opacity = dbl(map, "traceOpacity"); //$NON-NLS-1$
			setup.trace.width = dbl(map, "traceWidth"); //$NON-NLS-1$
			setup.trace.height = dbl(map, "traceHeight"); //$NON-NLS-1$
			setup.trace.topLeftX = dbl(map, "traceTopLeftX"); //$NON-NLS-1$
			setup.trace.topLeftY = dbl(map, "traceTopLeftY"); //$NON-NLS-1$
		}

		setup.hScrollBar = dbl(map, "hScrollbarPos"); //$NON-NLS-1$
		setup.vScrollBar = dbl(map, "vScrollbarPos"); //$NON-NLS-1$
		setup.hexWidth = dbl(map, "hexWidth"); //$NON-NLS-1$
		setup.hexHeight = dbl(map, "hexHeight"); //$NON-NLS-1$
		// valueOf throws on an absent or unknown name, so both attributes must be present.
		setup.hexOrientation = HexOrientation.valueOf(map.getAttribute("hexOrientation")); //$NON-NLS-1$
		setup.mapProjection = MapProjection.valueOf(map.getAttribute("mapProjection")); //$NON-NLS-1$

		setup.show.notes = bool(map, "showNotes"); //$NON-NLS-1$
		setup.show.GMOnly = bool(map, "showGMOnly"); //$NON-NLS-1$
		setup.show.GMOnlyGlow = bool(map, "showGMOnlyGlow"); //$NON-NLS-1$
		setup.show.featureLabels = bool(map, "showFeatureLabels"); //$NON-NLS-1$
		setup.show.grid = bool(map, "showGrid"); //$NON-NLS-1$
		setup.show.gridNumbers = bool(map, "showGridNumbers"); //$NON-NLS-1$
		setup.show.shadows = bool(map, "showShadows"); //$NON-NLS-1$

		Element g = child(map, "gridandnumbering"); //$NON-NLS-1$
		if (g != null) {
			setup.grid.gridcolor0 = Color.web(g.getAttribute("color0")); //$NON-NLS-1$
			setup.grid.gridcolor1 = Color.web(g.getAttribute("color1")); //$NON-NLS-1$
			setup.grid.gridcolor2 = Color.web(g.getAttribute("color2")); //$NON-NLS-1$
			setup.grid.gridcolor3 = Color.web(g.getAttribute("color3")); //$NON-NLS-1$
			setup.grid.gridcolor4 = Color.web(g.getAttribute("color4")); //$NON-NLS-1$
			setup.grid.gridwidth0 = dbl(g, "width0"); //$NON-NLS-1$
			setup.grid.gridwidth1 = dbl(g, "width1"); //$NON-NLS-1$
			setup.grid.gridwidth2 = dbl(g, "width2"); //$NON-NLS-1$
			setup.grid.gridwidth3 = dbl(g, "width3"); //$NON-NLS-1$
			setup.grid.gridwidth4 = dbl(g, "width4"); //$NON-NLS-1$
			setup.view.gridOffsetContinentKingdomX = dbl(g, "gridOffsetContinentKingdomX"); //$NON-NLS-1$
			setup.view.gridOffsetContinentKingdomY = dbl(g, "gridOffsetContinentKingdomY"); //$NON-NLS-1$
			setup.view.gridOffsetWorldContinentX = dbl(g, "gridOffsetWorldContinentX"); //$NON-NLS-1$
			setup.view.gridOffsetWorldContinentY = dbl(g, "gridOffsetWorldContinentY"); //$NON-NLS-1$
			setup.view.gridOffsetWorldKingdomX = dbl(g, "gridOffsetWorldKingdomX"); //$NON-NLS-1$
			setup.view.gridOffsetWorldKingdomY = dbl(g, "gridOffsetWorldKingdomY"); //$NON-NLS-1$
			setup.grid.gridSquare = integer(g, "gridSquare"); //$NON-NLS-1$
			setup.grid.gridSquareHeight = dbl(g, "gridSquareHeight"); //$NON-NLS-1$
			setup.grid.gridSquareWidth = dbl(g, "gridSquareWidth"); //$NON-NLS-1$
			setup.grid.gridOffsetX = dbl(g, "gridOffsetX"); //$NON-NLS-1$
			setup.grid.gridOffsetY = dbl(g, "gridOffsetY"); //$NON-NLS-1$

			NumberingData n = setup.numbering;
			n.setFontName(g.getAttribute("numberFont")); //$NON-NLS-1$
			n.setFontColor(Color.web(g.getAttribute("numberColor"))); //$NON-NLS-1$
			n.setFontSize(integer(g, "numberSize")); //$NON-NLS-1$
			n.setFontStyle(NumberingData.FontStyle.valueOf(g.getAttribute("numberStyle"))); //$NON-NLS-1$
			n.setFirstColumn(integer(g, "numberFirstCol")); //$NON-NLS-1$
			n.setFirstRow(integer(g, "numberFirstRow")); //$NON-NLS-1$
			n.setOrder(NumberingData.OrderNumbers.valueOf(g.getAttribute("numberOrder"))); //$NON-NLS-1$
			n.setPosition(NumberingData.NumberPosition.valueOf(g.getAttribute("numberPosition"))); //$NON-NLS-1$
			n.setPrePadNums(NumberingData.PrePadNums.valueOf(g.getAttribute("numberPrePad"))); //$NON-NLS-1$
			n.setSeparator(g.getAttribute("numberSeparator")); //$NON-NLS-1$
		}

		Element blur = child(map, "blurTerrainBG"); //$NON-NLS-1$
		if (blur != null) {
			setup.blur.blur = bool(blur, "blur"); //$NON-NLS-1$
			setup.blur.topBleed = dbl(blur, "topBleed"); //$NON-NLS-1$
			setup.blur.bottomBleed = dbl(blur, "bottomBleed"); //$NON-NLS-1$
			setup.blur.randomness = dbl(blur, "randomness"); //$NON-NLS-1$
			setup.blur.blurStart = dbl(blur, "blurStart"); //$NON-NLS-1$
			setup.blur.blurEnd = dbl(blur, "blurEnd"); //$NON-NLS-1$
		}
	}

	/**
	 * One tilerow per column, one line per tile: index, elevation, icy, GM-only, then either the
	 * first resource and "Z" or all seven resources, then an optional background colour.
	 */
	private void readTiles(Element tiles, Map<Integer, String> terrainmap) {
		ViewLevel vl = ViewLevel.valueOf(tiles.getAttribute("viewLevel")); //$NON-NLS-1$
		// The first index is the tilerow's position, the second the line within it. More tilerows
		// or lines than tilesWide or tilesHigh throw.
		Terrain[][] t = new Terrain[integer(tiles, "tilesWide")][integer(tiles, "tilesHigh")]; //$NON-NLS-1$ //$NON-NLS-2$
		int x = 0;
		for (Element row : children(tiles, "tilerow")) { //$NON-NLS-1$
			int y = 0;
			// Blank lines are skipped without counting. "null" leaves the cell empty but still
			// advances y.
			for (String line : row.getTextContent().split("\n")) { //$NON-NLS-1$
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				if (!"null".equals(line)) { //$NON-NLS-1$
					String[] v = line.split("\t"); //$NON-NLS-1$
					Terrain tr = terrain(terrainmap.get(Integer.parseInt(v[0])));
					tr.setElevation(Integer.parseInt(v[1]));
					tr.setIcy("1".equals(v[2])); //$NON-NLS-1$
					tr.setGmOnly("1".equals(v[3])); //$NON-NLS-1$
					byte[] res = new byte[7];
					int next;
					// Short form: "4\t120\t0\t1\t3\tZ" is index 4, elevation 120, not icy,
					// GM-only, resources {3,0,0,0,0,0,0}, colour at 6. Long form: v[4] to v[10],
					// colour at 11.
					if ("Z".equals(v[5])) { //$NON-NLS-1$
						res[0] = Byte.parseByte(v[4]);
						next = 6;
					} else {
						for (int k = 0; k < res.length; k++) {
							res[k] = Byte.parseByte(v[4 + k]);
						}
						next = 4 + res.length;
					}
					tr.setResources(res);
					if (v.length > next) {
						tr.setBackgroundColor(color(v[next]));
					}
					t[x][y] = tr;
				}
				y++;
			}
			x++;
		}
		setup.setTerrainByViewLevel(vl, t);
	}

	private void readMapKey(Element e) {
		MapKeySettings mk = new MapKeySettings();
		mk.positionx = dbl(e, "positionx"); //$NON-NLS-1$
		mk.positiony = dbl(e, "positiony"); //$NON-NLS-1$
		// The literal "null" gives no view level; anything else must be a ViewLevel name.
		mk.viewlevel = "null".equals(e.getAttribute("viewlevel")) ? null : ViewLevel.valueOf(e.getAttribute("viewlevel")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		mk.height = integer(e, "height"); //$NON-NLS-1$
		mk.backgroundColor = color(e.getAttribute("backgroundcolor")); //$NON-NLS-1$
		mk.backgroundOpacity = integer(e, "backgroundopacity"); //$NON-NLS-1$
		mk.titleText = e.getAttribute("titleText"); //$NON-NLS-1$
		mk.titleFontFace = e.getAttribute("titleFontFace"); //$NON-NLS-1$
		mk.titleFontColor = color(e.getAttribute("titleFontColor")); //$NON-NLS-1$
		mk.titleFontBold = bool(e, "titleFontBold"); //$NON-NLS-1$
		mk.titleFontItalic = bool(e, "titleFontItalic"); //$NON-NLS-1$
		mk.titleScale = integer(e, "titleScale"); //$NON-NLS-1$
		mk.scaleText = e.getAttribute("scaleText"); //$NON-NLS-1$
		mk.scaleFontFace = e.getAttribute("scaleFontFace"); //$NON-NLS-1$
		mk.scaleFontColor = color(e.getAttribute("scaleFontColor")); //$NON-NLS-1$
		mk.scaleFontBold = bool(e, "scaleFontBold"); //$NON-NLS-1$
		mk.scaleFontItalic = bool(e, "scaleFontItalic"); //$NON-NLS-1$
		mk.scaleScale = integer(e, "scaleScale"); //$NON-NLS-1$
		mk.entryFontFace = e.getAttribute("entryFontFace"); //$NON-NLS-1$
		mk.entryFontColor = color(e.getAttribute("entryFontColor")); //$NON-NLS-1$
		mk.entryFontBold = bool(e, "entryFontBold"); //$NON-NLS-1$
		mk.entryFontItalic = bool(e, "entryFontItalic"); //$NON-NLS-1$
		mk.entryScale = integer(e, "entryScale"); //$NON-NLS-1$
		// <entry type key label order color scale/>, as MapKeyEntry.getXMLString writes it
		for (Element en : children(e, "entry")) { //$NON-NLS-1$
			MapKeyType type = MapKeyType.valueOf(en.getAttribute("type")); //$NON-NLS-1$
			MapKeyEntry mke = new MapKeyEntry(type, en.getAttribute("key"), en.getAttribute("label"), integer(en, "order"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					color(en.getAttribute("color")), integer(en, "scale")); //$NON-NLS-1$ //$NON-NLS-2$
			// Keyed by type, "_" and key. A later entry with the same pair replaces the earlier
			// one.
			mk.entries.put(type + "_" + mke.getKey(), mke); //$NON-NLS-1$
		}
		setup.mapKeySettings = mk;
	}

	//----------------------------------------------------------------- map objects

	private Feature readFeature(Element e) {
		String type = e.getAttribute("type"); //$NON-NLS-1$
		// An old name is mapped only when it is not itself a current type.
		if (!Feature.featureTypes.containsKey(type) && v1Tov2FeatureTypes.containsKey(type)) {
			type = v1Tov2FeatureTypes.get(type);
		}
		if (!Feature.featureTypes.containsKey(type)) {
			// A feature without a type can be neither drawn nor saved again.
			updateMessage("feature not found:" + type); //$NON-NLS-1$
			return null;
		}
		MapLabel label = null;
		Element le = child(e, "label"); //$NON-NLS-1$
		if (le != null) {
			label = readLabel(le);
		}
		Color ring = e.hasAttribute("ringColor") ? color(e.getAttribute("ringColor")) : null; //$NON-NLS-1$ //$NON-NLS-2$
		Feature f = new Feature(type, bool(e, "isPlaceFreely"), bool(e, "isHideTerrainIcon"), bool(e, "isGMOnly"), bool(e, "isFillHexBottom"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				ring, dbl(e, "rotate"), color(e.getAttribute("color")), dbl(e, "scale"), dbl(e, "scaleHt"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				bool(e, "isFlipHorizontal"), bool(e, "isFlipVertical"), label, integer(e, "labelDistance"), dbl(e, "labelPosition"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				e.getAttribute("tags"), bool(e, "isWorld"), bool(e, "isContinent"), bool(e, "isKingdom"), bool(e, "isProvince"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				layer(e.getAttribute("mapLayer"))); //$NON-NLS-1$
		f.setUUID(e.getAttribute("uuid")); //$NON-NLS-1$
		int i = 0;
		for (Element d : children(e, "decoration")) { //$NON-NLS-1$
			// Decorations beyond the feature's array are dropped.
			if (i < f.getFeatureDecorations().length) {
				f.getFeatureDecorations()[i++] = new FeatureDecoration(d.getTextContent(), color(d.getAttribute("color")), dbl(d, "location")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		for (Element l : children(e, "location")) { //$NON-NLS-1$
			f.setLocation(ViewLevel.valueOf(l.getAttribute("viewLevel")), dbl(l, "x"), dbl(l, "y")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return f;
	}

	private MapLabel readLabel(Element e) {
		String layername = e.getAttribute("mapLayer"); //$NON-NLS-1$
		MapLabel.Builder b = MapLabel.builder()
				.style(e.getAttribute("style")) //$NON-NLS-1$
				.fontFace(e.getAttribute("fontFace")) //$NON-NLS-1$
				.color(color(e.getAttribute("color"))) //$NON-NLS-1$
				.backgroundColor(color(e.getAttribute("backgroundColor"))) //$NON-NLS-1$
				.outlineColor(color(e.getAttribute("outlineColor"))) //$NON-NLS-1$
				.outlineSize(dbl(e, "outlineSize")) //$NON-NLS-1$
				.dropShadowColor(color(e.getAttribute("dropShadowColor"))) //$NON-NLS-1$
				.dropShadowRadius(dbl(e, "dropShadowRadius")) //$NON-NLS-1$
				.dropShadowSpread(dbl(e, "dropShadowSpread")) //$NON-NLS-1$
				.rotate(dbl(e, "rotate")) //$NON-NLS-1$
				.isBold(bool(e, "isBold")) //$NON-NLS-1$
				.isItalic(bool(e, "isItalic")) //$NON-NLS-1$
				.isWorld(bool(e, "isWorld")) //$NON-NLS-1$
				.isContinent(bool(e, "isContinent")) //$NON-NLS-1$
				.isKingdom(bool(e, "isKingdom")) //$NON-NLS-1$
				.isProvince(bool(e, "isProvince")) //$NON-NLS-1$
				.gmOnly(bool(e, "isGMOnly")) //$NON-NLS-1$
				.tags(e.getAttribute("tags")) //$NON-NLS-1$
				.mapLayer(layername.isEmpty() ? null : layer(layername))
				.text(e.getTextContent());
		// Without these attributes the builder's own line spacing and alignment stay.
		if (e.hasAttribute("lineSpacing")) { //$NON-NLS-1$
			b.lineSpacing(dbl(e, "lineSpacing")); //$NON-NLS-1$
		}
		if (e.hasAttribute("textAlignment")) { //$NON-NLS-1$
			b.textAlignment(TextAlignment.valueOf(e.getAttribute("textAlignment"))); //$NON-NLS-1$
		}
		MapLabel ml = b.build();
		for (Element l : children(e, "location")) { //$NON-NLS-1$
			Point2D c1 = null;
			Point2D c2 = null;
			Point2D end = null;
			// endx marks a curved label and brings both control points. Without it all three stay
			// null.
			if (l.hasAttribute("endx")) { //$NON-NLS-1$
				c1 = new Point2D(dbl(l, "control1x"), dbl(l, "control1y")); //$NON-NLS-1$ //$NON-NLS-2$
				c2 = new Point2D(dbl(l, "control2x"), dbl(l, "control2y")); //$NON-NLS-1$ //$NON-NLS-2$
				end = new Point2D(dbl(l, "endx"), dbl(l, "endy")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			ml.setLocationAndScale(ViewLevel.valueOf(l.getAttribute("viewLevel")), //$NON-NLS-1$
					new LocationAndScale(dbl(l, "scale"), new Point2D(dbl(l, "x"), dbl(l, "y")), c1, c2, end)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return ml;
	}

	private MapShape readShape(Element e) {
		List<Element> pts = children(e, "p"); //$NON-NLS-1$
		Shape s;
		switch (e.getAttribute("type")) { //$NON-NLS-1$
			case "Path": { //$NON-NLS-1$
				Path path = new Path();
				for (Element p : pts) {
					String pt = p.getAttribute("type"); //$NON-NLS-1$
					// "m" moves, "c" curves, "close" closes. Any other type, or none, draws a
					// straight line to x,y.
					if ("m".equals(pt)) { //$NON-NLS-1$
						path.getElements().add(new MoveTo(dbl(p, "x"), dbl(p, "y"))); //$NON-NLS-1$ //$NON-NLS-2$
					} else if ("c".equals(pt)) { //$NON-NLS-1$
						path.getElements().add(new CubicCurveTo(dbl(p, "cx1"), dbl(p, "cy1"), dbl(p, "cx2"), dbl(p, "cy2"), dbl(p, "x"), dbl(p, "y"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
					} else if ("close".equals(pt)) { //$NON-NLS-1$
						path.getElements().add(new ClosePath());
					} else {
						path.getElements().add(new LineTo(dbl(p, "x"), dbl(p, "y"))); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				if (e.hasAttribute("fillRule")) { //$NON-NLS-1$
					path.setFillRule(FillRule.valueOf(e.getAttribute("fillRule"))); //$NON-NLS-1$
				}
				s = path;
				break;
			}
			case "Arc": { //$NON-NLS-1$
				// centre, then the radius handle
				Arc arc = new Arc();
				// Needs at least two p elements. Radii are the handle minus the centre: centre
				// (100,100), handle (160,130) gives 60 and 30.
				arc.setCenterX(dbl(pts.get(0), "x")); //$NON-NLS-1$
				arc.setCenterY(dbl(pts.get(0), "y")); //$NON-NLS-1$
				arc.setRadiusX(dbl(pts.get(1), "x") - arc.getCenterX()); //$NON-NLS-1$
				arc.setRadiusY(dbl(pts.get(1), "y") - arc.getCenterY()); //$NON-NLS-1$
				arc.setStartAngle(dbl(e, "startAngle")); //$NON-NLS-1$
				arc.setType(ArcType.valueOf(e.getAttribute("arcType"))); //$NON-NLS-1$
				arc.setLength(dbl(e, "length")); //$NON-NLS-1$
				s = arc;
				break;
			}
			case "Polygon": { //$NON-NLS-1$
				Polygon polygon = new Polygon();
				for (Element p : pts) {
					polygon.getPoints().addAll(dbl(p, "x"), dbl(p, "y")); //$NON-NLS-1$ //$NON-NLS-2$
				}
				s = polygon;
				break;
			}
			default:
				updateMessage("shape type not known:" + e.getAttribute("type")); //$NON-NLS-1$ //$NON-NLS-2$
				return null;
		}

		String st = e.getAttribute("strokeType"); //$NON-NLS-1$
		String ct = e.getAttribute("creationType"); //$NON-NLS-1$
		String layername = e.getAttribute("mapLayer"); //$NON-NLS-1$
		// An empty or "null" creation type and an empty stroke type become null.
		MapShape ms = new MapShape(viewLevel(e.getAttribute("highestViewLevel")), viewLevel(e.getAttribute("currentShapeViewLevel")), s, //$NON-NLS-1$ //$NON-NLS-2$
				ct.isEmpty() || "null".equals(ct) ? null : MapShape.CreationType.valueOf(ct), //$NON-NLS-1$
				st.isEmpty() ? null : MapShape.StrokeType.valueOf(st), bool(e, "isGMOnly"), e.getAttribute("tags"), //$NON-NLS-1$ //$NON-NLS-2$
				dbl(e, "extraLineDistance"), dbl(e, "extraLineLength"), dbl(e, "extraLineWidth"), dbl(e, "extraLineSeparation"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				bool(e, "isWorld"), bool(e, "isContinent"), bool(e, "isKingdom"), bool(e, "isProvince"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				layername.isEmpty() ? null : layer(layername));
		ms.setSnapVertices(bool(e, "isSnapVertices")); //$NON-NLS-1$
		ms.setMatchTileBorders(bool(e, "isMatchTileBorders")); //$NON-NLS-1$
		ms.setDropShadow(bool(e, "isDropShadow")); //$NON-NLS-1$
		ms.setInnerShadow(bool(e, "isInnerShadow")); //$NON-NLS-1$
		ms.setBoxBlur(bool(e, "isBoxBlur")); //$NON-NLS-1$
		ms.setDsSpread(dbl(e, "dsSpread")); //$NON-NLS-1$
		ms.setDsRadius(dbl(e, "dsRadius")); //$NON-NLS-1$
		ms.setDsOffsetX(dbl(e, "dsOffsetX")); //$NON-NLS-1$
		ms.setDsOffsetY(dbl(e, "dsOffsetY")); //$NON-NLS-1$
		ms.setInsChoke(dbl(e, "insChoke")); //$NON-NLS-1$
		ms.setInsRadius(dbl(e, "insRadius")); //$NON-NLS-1$
		ms.setInsOffsetX(dbl(e, "insOffsetX")); //$NON-NLS-1$
		ms.setInsOffsetY(dbl(e, "insOffsetY")); //$NON-NLS-1$
		ms.setBbWidth(dbl(e, "bbWidth")); //$NON-NLS-1$
		ms.setBbHeight(dbl(e, "bbHeight")); //$NON-NLS-1$
		ms.setBbIterations(integer(e, "bbIterations")); //$NON-NLS-1$
		ms.setDsColor(color(e.getAttribute("dsColor"))); //$NON-NLS-1$
		ms.setInsColor(color(e.getAttribute("insColor"))); //$NON-NLS-1$

		s.setStrokeLineCap(StrokeLineCap.valueOf(e.getAttribute("lineCap"))); //$NON-NLS-1$
		s.setStrokeLineJoin(StrokeLineJoin.valueOf(e.getAttribute("lineJoin"))); //$NON-NLS-1$
		s.setOpacity(dbl(e, "opacity")); //$NON-NLS-1$
		s.setStrokeWidth(dbl(e, "strokeWidth")); //$NON-NLS-1$
		// Only solid colours are written; a textured fill or stroke is an ImagePattern of the
		// texture, as the shape tools make it, and anything else was not saved.
		s.setFill(null);
		s.setStroke(null);
		String filltexture = e.getAttribute("fillTexture"); //$NON-NLS-1$
		if (!filltexture.isEmpty() && TextureType.ALL_TEXTURES.get(filltexture) != null) {
			ms.setFillTexture(TextureType.ALL_TEXTURES.get(filltexture));
			if (ms.getFillTexture().getIcon() != null) {
				// The pattern is a 50 by 25 tile in absolute coordinates, not scaled to the
				// shape's bounds.
				s.setFill(new ImagePattern(ms.getFillTexture().getIcon(), 0, 0, 50, 25, false));
			}
		}
		String stroketexture = e.getAttribute("strokeTexture"); //$NON-NLS-1$
		if (!stroketexture.isEmpty() && TextureType.ALL_TEXTURES.get(stroketexture) != null) {
			ms.setStrokeTexture(TextureType.ALL_TEXTURES.get(stroketexture));
			if (ms.getStrokeTexture().getIcon() != null) {
				s.setStroke(new ImagePattern(ms.getStrokeTexture().getIcon(), 0, 0, 50, 25, false));
			}
		}
		// Colours are applied after textures, so a saved colour replaces a texture pattern on the
		// same fill or stroke.
		if (e.hasAttribute("fillColor")) { //$NON-NLS-1$
			s.setFill(color(e.getAttribute("fillColor"))); //$NON-NLS-1$
		}
		if (e.hasAttribute("strokeColor")) { //$NON-NLS-1$
			s.setStroke(color(e.getAttribute("strokeColor"))); //$NON-NLS-1$
		}
		return ms;
	}

	private Note readNote(Element e, Map<String, Feature> featuresByUUID) {
		// key = "LEVEL,x,y", the location at the original view level
		String[] key = e.getAttribute("key").split(","); //$NON-NLS-1$ //$NON-NLS-2$
		// The key needs three comma parts, e.g. "WORLD,450.0,300.0".
		Note n = new Note(ViewLevel.valueOf(key[0]), Double.parseDouble(key[1]), Double.parseDouble(key[2]));
		n.setFilename(e.getAttribute("filename")); //$NON-NLS-1$
		// No feature with that uuid gives a null parent.
		n.setParent(featuresByUUID.get(e.getAttribute("parent"))); //$NON-NLS-1$
		n.setColor(color(e.getAttribute("color"))); //$NON-NLS-1$
		n.setWorld(bool(e, "isWorld")); //$NON-NLS-1$
		n.setContinent(bool(e, "isContinent")); //$NON-NLS-1$
		n.setKingdom(bool(e, "isKingdom")); //$NON-NLS-1$
		n.setProvince(bool(e, "isProvince")); //$NON-NLS-1$
		n.setTitle(e.getAttribute("title")); //$NON-NLS-1$
		Element text = child(e, "notetext"); //$NON-NLS-1$
		// Numeric references inside CDATA survive parsing and are decoded here.
		n.setDetails(text == null ? "" : unescapeNumeric(text.getTextContent())); //$NON-NLS-1$
		for (Element t : children(e, "table")) { //$NON-NLS-1$
			TableData headings = new TableData(t.getAttribute("headingA"), t.getAttribute("headingB"), t.getAttribute("headingC"), t.getAttribute("headingD"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					t.getAttribute("headingE"), t.getAttribute("headingF"), t.getAttribute("headingG"), t.getAttribute("headingH")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			List<TableData> rows = new ArrayList<>();
			for (String line : t.getTextContent().split("\n")) { //$NON-NLS-1$
				if (line.isEmpty()) {
					continue;
				}
				// Limit -1 keeps trailing empty cells, and cell() fills absent ones with "", so
				// every row has eight.
				String[] c = line.split("\t", -1); //$NON-NLS-1$
				rows.add(new TableData(cell(c, 0), cell(c, 1), cell(c, 2), cell(c, 3), cell(c, 4), cell(c, 5), cell(c, 6), cell(c, 7)));
			}
			n.getTableData().put(t.getAttribute("key"), new NoteTable(headings, FXCollections.observableArrayList(rows))); //$NON-NLS-1$
		}
		for (Element l : children(e, "location")) { //$NON-NLS-1$
			n.setLocation(ViewLevel.valueOf(l.getAttribute("viewLevel")), new Point2D(dbl(l, "x"), dbl(l, "y"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return n;
	}

	private static String cell(String[] c, int i) {
		return i < c.length ? c[i] : ""; //$NON-NLS-1$
	}

	private Information readInformation(Element e, Map<String, Culture> cultures) {
		String type = e.getAttribute("type"); //$NON-NLS-1$
		String title = e.getAttribute("title"); //$NON-NLS-1$
		String text = cdata(e);
		UUID uuid = UUID.fromString(e.getAttribute("uuid")); //$NON-NLS-1$
		Information info;
		if ("Culture".equals(type)) { //$NON-NLS-1$
			// The same Culture object built in call() is used here, so nations and religions refer
			// to the instances in the tree.
			info = cultures.get(e.getAttribute("uuid")); //$NON-NLS-1$
		} else if ("Nation".equals(type)) { //$NON-NLS-1$
			List<Culture> cs = new ArrayList<>();
			// Unknown culture ids are skipped.
			for (String id : e.getAttribute("cultures").split(",")) { //$NON-NLS-1$ //$NON-NLS-2$
				if (cultures.get(id) != null) {
					cs.add(cultures.get(id));
				}
			}
			String rulers = e.getAttribute("rulers"); //$NON-NLS-1$
			// Rulers are separated by comma and space; an empty attribute gives none.
			info = new Nation(title, cs, e.getAttribute("government"), rulers.isEmpty() ? new String[0] : rulers.split(", "), text, uuid); //$NON-NLS-1$ //$NON-NLS-2$
		} else if ("Religion".equals(type)) { //$NON-NLS-1$
			String domains = e.getAttribute("domains"); //$NON-NLS-1$
			info = new Religion(title, e.getAttribute("religionType"), cultures.get(e.getAttribute("culture")), //$NON-NLS-1$ //$NON-NLS-2$
					domains.isEmpty() ? null : domains.split(","), e.getAttribute("holySymbol"), text, new ArrayList<>(), uuid); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			info = new Information(title, text, new ArrayList<>(), uuid);
		}
		for (Element c : children(e, "information")) { //$NON-NLS-1$
			info.addChild(readInformation(c, cultures));
		}
		return info;
	}

	/** The text of the CDATA sections directly under e, without the whitespace around children. */
	private static String cdata(Element e) {
		StringBuilder sb = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Whitespace text between child elements is not CDATA and is skipped. Several sections
			// are joined.
			if (n.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(n.getNodeValue());
			}
		}
		return sb.toString();
	}

	//----------------------------------------------------------------- configuration

	private void readConfiguration(Element config) throws Exception {
		updateMessage("Loading Configuration..."); //$NON-NLS-1$
		for (Element e : section(config, "terrain-config", "terraintype")) { //$NON-NLS-1$ //$NON-NLS-2$
			String similar = e.getAttribute("similarTerrain"); //$NON-NLS-1$
			// ":::" in the file becomes ";". Absent decimal offsets are 0.
			TerrainType tt = new TerrainType(e.getAttribute("type"), image(e.getTextContent()), dbl(e, "iconSize"), //$NON-NLS-1$ //$NON-NLS-2$
					color(e.getAttribute("color")), integer(e, "elevation"), similar.isEmpty() ? null : similar.replace(":::", ";"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					bool(e, "isDefault"), //$NON-NLS-1$
					e.hasAttribute("offsetXDecimal") ? dbl(e, "offsetXDecimal") : 0, //$NON-NLS-1$ //$NON-NLS-2$
					e.hasAttribute("offsetYDecimal") ? dbl(e, "offsetYDecimal") : 0); //$NON-NLS-1$ //$NON-NLS-2$
			Terrain.terrainTypes.put(tt.getType(), tt);
		}
		for (Element e : section(config, "feature-config", "featuretype")) { //$NON-NLS-1$ //$NON-NLS-2$
			FeatureType ft = new FeatureType(e.getAttribute("type"), image(e.getTextContent()), dbl(e, "iconSize"), dbl(e, "iconHeight"), bool(e, "isDefault")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			ft.setOffsetX(dbl(e, "offsetX")); //$NON-NLS-1$
			ft.setOffsetY(dbl(e, "offsetY")); //$NON-NLS-1$
			if (e.hasAttribute("alternateIcon")) { //$NON-NLS-1$
				ft.setAlternateIcon(image(e.getAttribute("alternateIcon"))); //$NON-NLS-1$
			}
			Feature.featureTypes.put(ft.getType(), ft);
		}
		// Textures load before shape styles, so styles find textures from this same configuration.
		for (Element e : section(config, "texture-config", "texturetype")) { //$NON-NLS-1$ //$NON-NLS-2$
			TextureType tt = new TextureType(e.getAttribute("type"), image(e.getTextContent()), bool(e, "isDefault"), integer(e, "width")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			TextureType.ALL_TEXTURES.put(tt.getType(), tt);
		}
		for (Element e : section(config, "text-config", "labelstyle")) { //$NON-NLS-1$ //$NON-NLS-2$
			LabelStyle ls = new LabelStyle(e.getAttribute("name"), e.getAttribute("fontFace"), color(e.getAttribute("color")), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					dbl(e, "outlineSize"), color(e.getAttribute("outlineColor")), dbl(e, "scale"), bool(e, "isBold"), bool(e, "isItalic"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					color(e.getAttribute("backgroundColor")), color(e.getAttribute("dropShadowColor")), //$NON-NLS-1$ //$NON-NLS-2$
					dbl(e, "dropShadowRadius"), dbl(e, "dropShadowSpread")); //$NON-NLS-1$ //$NON-NLS-2$
			if (e.hasAttribute("lineSpacing")) { //$NON-NLS-1$
				ls.setLineSpacing(dbl(e, "lineSpacing")); //$NON-NLS-1$
			}
			setup.labelStyles.put(ls.getName(), ls);
		}
		for (Element e : section(config, "shape-config", "shapestyle")) { //$NON-NLS-1$ //$NON-NLS-2$
			String st = e.getAttribute("strokeType"); //$NON-NLS-1$
			ShapeStyle ss = new ShapeStyle(e.getAttribute("name"), "null".equals(st) ? null : MapShape.StrokeType.valueOf(st), //$NON-NLS-1$ //$NON-NLS-2$
					bool(e, "isFractal"), dbl(e, "strokeWidth"), color(e.getAttribute("strokePaint")), color(e.getAttribute("fillPaint")), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					dbl(e, "opacity"), bool(e, "snapVertices"), e.getAttribute("tags"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					bool(e, "dropShadow"), bool(e, "innerShadow"), bool(e, "boxBlur"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					dbl(e, "dsSpread"), dbl(e, "dsRadius"), dbl(e, "dsOffsetX"), dbl(e, "dsOffsetY"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					dbl(e, "insChoke"), dbl(e, "insRadius"), dbl(e, "insOffsetX"), dbl(e, "insOffsetY"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					dbl(e, "bbWidth"), dbl(e, "bbHeight"), integer(e, "bbIterations"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					color(e.getAttribute("dscolor")), color(e.getAttribute("insColor")), //$NON-NLS-1$ //$NON-NLS-2$
					TextureType.ALL_TEXTURES.get(e.getAttribute("fillTexture")), TextureType.ALL_TEXTURES.get(e.getAttribute("strokeTexture")), //$NON-NLS-1$ //$NON-NLS-2$
					e.getAttribute("lineCap"), e.getAttribute("lineJoin")); //$NON-NLS-1$ //$NON-NLS-2$
			setup.shapeStyles.put(ss.getName(), ss);
		}
	}

	/** Base64 of a Java-serialised PNG byte[]; empty text means no image. */
	private static Image image(String b64) throws Exception {
		if (b64 == null || b64.trim().isEmpty()) {
			return null;
		}
		return new Image(new ByteArrayInputStream(Import.decodeImageBytes(b64.trim())));
	}

	//----------------------------------------------------------------- Open Into This Map

	/**
	 * Moves every object the way FileSaveLoad.addToTerrain moves the tiles: rotated within the
	 * loaded map's tiles, doubled, then shifted by the tile offset. Model units are 300 per tile,
	 * 225 across the overlapping direction of a hex grid.
	 */
	private void placeObjects() {
		for (Feature f : setup.features) {
			for (ViewLevel vl : ViewLevel.values()) {
				if (f.getLocation(vl) != null) {
					f.setLocation(vl, place(f.getLocation(vl), vl));
				}
			}
			if (f.getLabel() != null) {
				placeLabel(f.getLabel());
			}
		}
		for (MapLabel ml : setup.labels) {
			placeLabel(ml);
		}
		for (Note n : setup.notes) {
			for (ViewLevel vl : ViewLevel.values()) {
				if (n.getLocation(vl) != null) {
					n.setLocation(vl, place(n.getLocation(vl), vl));
				}
			}
		}
		for (MapShape ms : setup.shapes) {
			// Shape points use the tile counts of the shape's current view level.
			ViewLevel vl = ms.getCurrentShapeViewLevel();
			Shape s = ms.getShape();
			if (s instanceof Polygon) {
				List<Double> p = ((Polygon) s).getPoints();
				for (int i = 0; i + 1 < p.size(); i += 2) {
					Point2D np = place(new Point2D(p.get(i), p.get(i + 1)), vl);
					p.set(i, np.getX());
					p.set(i + 1, np.getY());
				}
			} else if (s instanceof Path) {
				for (PathElement pe : ((Path) s).getElements()) {
					if (pe instanceof MoveTo mt) {
						Point2D np = place(new Point2D(mt.getX(), mt.getY()), vl);
						mt.setX(np.getX());
						mt.setY(np.getY());
					} else if (pe instanceof LineTo lt) {
						Point2D np = place(new Point2D(lt.getX(), lt.getY()), vl);
						lt.setX(np.getX());
						lt.setY(np.getY());
					} else if (pe instanceof CubicCurveTo ct) {
						Point2D np = place(new Point2D(ct.getX(), ct.getY()), vl);
						Point2D c1 = place(new Point2D(ct.getControlX1(), ct.getControlY1()), vl);
						Point2D c2 = place(new Point2D(ct.getControlX2(), ct.getControlY2()), vl);
						ct.setX(np.getX());
						ct.setY(np.getY());
						ct.setControlX1(c1.getX());
						ct.setControlY1(c1.getY());
						ct.setControlX2(c2.getX());
						ct.setControlY2(c2.getY());
					}
				}
			} else if (s instanceof Arc arc) {
				Point2D np = place(new Point2D(arc.getCenterX(), arc.getCenterY()), vl);
				arc.setCenterX(np.getX());
				arc.setCenterY(np.getY());
				// On a quarter turn the axes swap, each rescaled by the step ratio like the
				// centre. Under COLUMNS, radii (60,30) become (22.5,80). The start angle turns
				// against the rotation.
				if (rotate == 90 || rotate == 270) {
					double stepx = setup.hexOrientation == HexOrientation.COLUMNS ? 225 : 300;
					double stepy = setup.hexOrientation == HexOrientation.ROWS ? 225 : 300;
					double rx = arc.getRadiusX();
					arc.setRadiusX(arc.getRadiusY() * stepx / stepy);
					arc.setRadiusY(rx * stepy / stepx);
					arc.setStartAngle(arc.getStartAngle() + (rotate == 90 ? -90 : 90));
				} else if (rotate == 180) {
					arc.setStartAngle(arc.getStartAngle() + 180);
				}
				// Only the radii are doubled here; place() already doubled the centre.
				if (doublesize) {
					arc.setRadiusX(arc.getRadiusX() * 2);
					arc.setRadiusY(arc.getRadiusY() * 2);
				}
			}
		}
	}

	private void placeLabel(MapLabel ml) {
		for (ViewLevel vl : ViewLevel.values()) {
			LocationAndScale ls = ml.getLocationAndScaleByViewLevel().get(vl);
			if (ls != null) {
				ls.setLocation(place(ls.getLocation(), vl));
				// Control and end points move too, so a curved label keeps its shape.
				if (ls.getControlPoint1() != null) ls.setControlPoint1(place(ls.getControlPoint1(), vl));
				if (ls.getControlPoint2() != null) ls.setControlPoint2(place(ls.getControlPoint2(), vl));
				if (ls.getEndPoint() != null) ls.setEndPoint(place(ls.getEndPoint(), vl));
			}
		}
	}

	/**
	 * Rotate, then double, then shift, the same order as the tiles. Square grid, 10 tiles high,
	 * rotate 90, doubled, offset (2,3): (150,450) becomes (2550,150), then (5100,300), then
	 * (5700,1200). A null view level, or one without tiles, counts as 0 tiles, so rotation
	 * measures from the origin.
	 */
	private Point2D place(Point2D pt, ViewLevel vl) {
		// Model units per tile: COLUMNS advance 225 in x, ROWS 225 in y, squares 300 both ways.
		double stepx = setup.hexOrientation == HexOrientation.COLUMNS ? 225 : 300;
		double stepy = setup.hexOrientation == HexOrientation.ROWS ? 225 : 300;
		Terrain[][] t = vl == null ? null : setup.getTerrainByViewLevel(vl);
		int tilesWide = t == null ? 0 : t.length;
		int tilesHigh = t == null || t.length == 0 ? 0 : t[0].length;
		double x = pt.getX();
		double y = pt.getY();
		// The continuous form of FileSaveLoad's tile rotation, in tiles: tile x covers [x, x+1).
		if (rotate == 90) {
			// Going through tile units keeps one tile across equal to one tile down on a hex grid.
			// With COLUMNS, an x of 225 becomes a y of 300.
			double tx = (tilesHigh - y / stepy) * stepx;
			y = x / stepx * stepy;
			x = tx;
		} else if (rotate == 180) {
			x = tilesWide * stepx - x;
			y = tilesHigh * stepy - y;
		} else if (rotate == 270) {
			double tx = y / stepy * stepx;
			y = (tilesWide - x / stepx) * stepy;
			x = tx;
		}
		if (doublesize) {
			x *= 2;
			y *= 2;
		}
		// The offset is in whole tiles and is added after doubling, so it is not doubled.
		return new Point2D(x + offsetx * stepx, y + offsety * stepy);
	}

	//----------------------------------------------------------------- helpers

	/** The layer of that name, made and put last if not met before. */
	private MapLayer layer(String name) {
		// The list is made on first use.
		if (setup.mapLayers == null) {
			setup.mapLayers = new ArrayList<>();
		}
		for (MapLayer ml : setup.mapLayers) {
			if (ml.getName().equals(name)) {
				return ml;
			}
		}
		MapLayer ml = new MapLayer(name);
		// <maplayer> elements come in stacking order, so each goes below those read before it.
		setup.mapLayers.add(ml);
		return ml;
	}

	private static Terrain terrain(String name) {
		// An old name is mapped only when it is not a current terrain type.
		if (!Terrain.terrainTypes.containsKey(name) && v1Tov2TerrainTypes.containsKey(name)) {
			name = v1Tov2TerrainTypes.get(name);
		}
		return new Terrain(name, false);
	}

	private static ViewLevel viewLevel(String s) {
		return s.isEmpty() || "null".equals(s) ? null : ViewLevel.valueOf(s); //$NON-NLS-1$
	}

	/** "r,g,b,opacity" with parts from 0 to 1; "null", empty or absent give null. */
	static Color color(String s) {
		if (s == null || s.isEmpty() || "null".equals(s)) { //$NON-NLS-1$
			return null;
		}
		String[] v = s.split(","); //$NON-NLS-1$
		// Four parts, each from 0 to 1; "1,0.5,0,1" is opaque orange. Fewer parts, or a value
		// outside 0 to 1, throws.
		return new Color(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]), Double.parseDouble(v[3]));
	}

	private static double dbl(Element e, String name) {
		String s = e.getAttribute(name);
		// An empty or "null" value gives 0.
		return s.isEmpty() || "null".equals(s) ? 0 : Double.parseDouble(s); //$NON-NLS-1$
	}

	private static int integer(Element e, String name) {
		String s = e.getAttribute(name);
		// Read as a double and truncated toward zero: "2.7" gives 2, "-2.7" gives -2.
		return s.isEmpty() || "null".equals(s) ? 0 : (int) Double.parseDouble(s); //$NON-NLS-1$
	}

	private static boolean bool(Element e, String name) {
		// Only "true", in any case, is true; an absent attribute is false.
		return Boolean.parseBoolean(e.getAttribute(name));
	}

	private static Element child(Element parent, String tag) {
		List<Element> l = children(parent, tag);
		return l.isEmpty() ? null : l.get(0);
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> l = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Direct children only, in document order.
			if (n instanceof Element && tag.equals(n.getNodeName())) {
				l.add((Element) n);
			}
		}
		return l;
	}

	/** The elements named tag directly inside the first parent child named section. */
	private static List<Element> section(Element parent, String section, String tag) {
		Element s = child(parent, section);
		// A missing section gives an empty list, so nothing from it is loaded.
		return s == null ? new ArrayList<>() : children(s, tag);
	}
}
