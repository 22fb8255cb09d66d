/*
 * Round-trips a map through SaveMapTask and LoadMapTask in a temporary directory and checks what
 * comes back. fullSetup builds a MapDataSetup with terrain, layers, extra terrain, a feature, a
 * label, two shapes, a note, information, a map key and view settings; save writes it at continent
 * view, and load reads it back with the given offsets. The tests share the static
 * Terrain.terrainTypes and Feature.featureTypes registries, which setUp fills with the test types
 * before any map is built. Integer.MAX_VALUE offsets leave positions as saved, while small offsets
 * shift objects by whole 300-unit tiles.
 */
package com.obvibex.ographer.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.obvibex.ographer.FxTestSupport;
import com.obvibex.ographer.data.FeatureDecoration;
import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.information.Information;
import com.obvibex.ographer.map.LocationAndScale;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapDataIO;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.map.MapKeyEntry;
import com.obvibex.ographer.map.MapKeySettings;
import com.obvibex.ographer.map.MapKeyType;
import com.obvibex.ographer.map.MapProjection;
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
import com.obvibex.ographer.undo.Point;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.geometry.Point2D;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Polygon;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadMapTaskTest {

	/**
	 * Saved terrain and features refer to these type names, so setUp must register them before any
	 * map loads.
	 */
	static final String GRASS = "Test Load/Grass";
	static final String SEA = "Test Load/Sea";
	static final String TOWER = "Test Load/Tower";

	/**
	 * JUnit gives each test a fresh temporary directory for its saved files.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void setUp() {
		FxTestSupport.startToolkit();
		// putIfAbsent keeps any Blank type already registered, while the three test types are
		// overwritten on each run.
		Terrain.terrainTypes.putIfAbsent("Blank", new TerrainType("Blank", null, 0.8, Color.WHITE, 0, true));
		Terrain.terrainTypes.put(GRASS, new TerrainType(GRASS, null, 0.8, Color.GREEN, 1, true));
		Terrain.terrainTypes.put(SEA, new TerrainType(SEA, null, 0.8, Color.BLUE, -1, true));
		Feature.featureTypes.put(TOWER, new FeatureType(TOWER, (javafx.scene.image.Image) null, 1.0, true));
	}

	/** A map holding every kind of object on the world and continent levels. */
	static MapDataSetup fullSetup() {
		MapDataSetup s = new MapDataSetup();
		// The 300 by 300 tiles fix the offset arithmetic: loading with offsets 2 and 1 moves
		// objects by 600 and 300.
		s.hexWidth = 300;
		s.hexHeight = 300;
		s.hexOrientation = HexOrientation.SQUARE;
		s.mapProjection = MapProjection.FLAT;
		s.view.triangleSize = 10;
		s.view.continentFactor = 4;
		s.view.kingdomFactor = 3;
		s.view.provinceFactor = 2;

		// World terrain is 3 columns by 2 rows, indexed [x][y]; several cells get a distinct
		// property so the load test can pick each one out.
		Terrain[][] w = new Terrain[3][2];
		for (Terrain[] col : w)
			for (int y = 0; y < col.length; y++)
				col[y] = new Terrain(GRASS, false);
		w[1][1] = new Terrain(SEA, false);
		w[1][1].setIcy(true);
		// Seven resource bytes; after loading, index 6 must read 7 here and index 0 must read 9 on
		// w[0][0].
		w[2][0].setResources(new byte[] { 1, 2, 3, 4, 5, 6, 7 });
		w[0][0].setResources(new byte[] { 9, 0, 0, 0, 0, 0, 0 });
		w[0][1].setBackgroundColor(Color.RED);
		s.worldTerrain = w;
		// Continent terrain is 4 by 5 while kingdom terrain is left null, and both are checked
		// after loading.
		Terrain[][] c = new Terrain[4][5];
		for (Terrain[] col : c)
			for (int y = 0; y < col.length; y++)
				col[y] = new Terrain(SEA, false);
		s.continentTerrain = c;

		MapLayer labels = new MapLayer("Labels");
		MapLayer features = new MapLayer("Features");
		MapLayer land = new MapLayer("Terrain Land");
		land.setOpacity(0.5);
		features.setVisible(false);
		// Layer order is saved and checked as Labels, Features, Terrain Land, with Features hidden
		// and Terrain Land at half opacity.
		s.mapLayers = new ArrayList<>(List.of(labels, features, land));
		Map<Point, Terrain> extra = new HashMap<>();
		extra.put(new Point(150, 450), new Terrain(SEA, false));
		// Extra terrain belongs to the land layer and is keyed by point; after loading, the test
		// looks it up by the loaded layer and Point(150, 450).
		s.extraTerrainByLayer.put(land, extra);

		s.labelStyles = new HashMap<>();
		LabelStyle.setupLabelStyles(s.labelStyles, ViewLevel.WORLD);
		s.shapeStyles = new HashMap<>();
		ShapeStyle.setupShapeStyles(s.shapeStyles, ViewLevel.WORLD);

		MapLabel flabel = MapLabel.builder().text("Tower").style("City").fontFace("Arial").color(Color.BLACK).mapLayer(features).tags("").build();
		flabel.setLocationAndScale(ViewLevel.WORLD, new Point2D(450, 150), 1.0);
		// Of the many positional arguments, the load test reads back the RED ring, the 45
		// rotation, the horizontal flip and the features layer.
		Feature f = new Feature(TOWER, false, true, true, false, Color.RED, 45, null, 1.5, -1, true, false, flabel, 10, 90, "t1", true, true, true, true, features);
		// The decoration is put at index 3 of the array, and the load test reads it back from
		// index 0.
		f.getFeatureDecorations()[3] = new FeatureDecoration("\u25c6", Color.GOLD, 315);
		f.setLocation(ViewLevel.WORLD, 450, 150);
		// The continent location is the world one times continentFactor 4, so 450, 150 becomes
		// 1800, 600.
		f.setLocation(ViewLevel.CONTINENT, 1800, 600);
		s.features.add(f);

		// The text mixes an accented letter, &, <, > and a surrogate pair, to test escaping and
		// character encoding.
		MapLabel label = MapLabel.builder().text("R\u00edo & <Sea> \ud83d\ude00").style("Geography").fontFace("Times").color(Color.DARKRED)
				.outlineColor(Color.WHITE).outlineSize(2).mapLayer(labels).isWorld(true).tags("water").build();
		// A curved placement with scale 70 and four points; the third point, (250, 180), is read
		// back as control point 2.
		label.setLocationAndScale(ViewLevel.WORLD, new LocationAndScale(70, new Point2D(100, 200), new Point2D(150, 180), new Point2D(250, 180), new Point2D(300, 200)));
		label.setLocationAndScale(ViewLevel.CONTINENT, new Point2D(400, 800), 50.0);
		s.labels.add(label);

		// Four path elements of different kinds, so the load test can check the count, a
		// fractional x of 30.5, a cubic control point and the closing element.
		javafx.scene.shape.Path path = new javafx.scene.shape.Path(new MoveTo(10, 20), new LineTo(30.5, 40), new CubicCurveTo(1, 2, 3, 4, 50, 60), new ClosePath());
		path.setStroke(Color.BLUE);
		path.setStrokeWidth(3);
		s.shapes.add(new MapShape(ViewLevel.WORLD, ViewLevel.WORLD, path, MapShape.CreationType.CURVE, MapShape.StrokeType.SIMPLE,
				false, "river", 0, 0, 0, 0, true, true, true, true, land));
		// A triangle on the continent level with a dashed stroke; its six coordinates are compared
		// after a plain load and after an offset load.
		Polygon poly = new Polygon(300, 300, 600, 300, 600, 600);
		poly.setFill(Color.YELLOW);
		s.shapes.add(new MapShape(ViewLevel.CONTINENT, ViewLevel.CONTINENT, poly, MapShape.CreationType.BASIC, MapShape.StrokeType.DASHED,
				true, "area", 0, 0, 0, 0, true, true, true, true, land));

		Note n = new Note(ViewLevel.WORLD, 450, 150);
		n.setTitle("Keep");
		n.setDetails("First line\n\u00dcber & more");
		// The note is attached to the feature; after loading, its parent must be the loaded
		// feature object itself.
		n.setParent(f);
		// A heading row and one data row of eight columns; the load test reads the eighth data
		// value "x" with getH and the second heading with getB.
		n.getTableData().put("People", new NoteTable(new TableData("Name", "Age", "", "", "", "", "", ""),
				FXCollections.observableArrayList(new TableData("Ann", "30", "", "", "", "", "", "x"))));
		s.notes.add(n);

		Information world = new Information("World", "<p>Hello</p>", new ArrayList<>());
		world.addChild(new Information("Lore", "<p>Old</p>", new ArrayList<>()));
		s.information = new ArrayList<>(List.of(world));

		s.mapKeySettings = new MapKeySettings();
		s.mapKeySettings.titleText = "Legend";
		// Entries are keyed by type and name joined with "_", and the load test looks the entry up
		// by the same key.
		s.mapKeySettings.entries.put(MapKeyType.EE_TERRAIN + "_" + SEA, new MapKeyEntry(MapKeyType.EE_TERRAIN, SEA, "Deep", 2, Color.NAVY, 80));

		// An absolute path to an image that does not exist, so the load test shows that the trace
		// settings come back without the file.
		s.trace.imageFileName = new File("no-such-trace.png").getAbsolutePath();
		s.trace.opacity = 0.4;
		s.trace.width = 2;
		s.trace.topLeftX = 1.5;
		s.grid.gridSquare = 1;
		s.grid.gridcolor2 = Color.BLUE;
		s.grid.gridwidth0 = 5;
		s.numbering.setSeparator("-");
		s.blur.blur = true;
		s.blur.topBleed = 0.2;
		return s;
	}

	File save(MapData md, String name) throws Exception {
		File f = dir.resolve(name).toFile();
		// Calling call() runs the task directly, so the file is written before save returns;
		// CONTINENT and 0.75 come back as lastViewLevel and vScrollBar.
		new SaveMapTask(null, f, md, ViewLevel.CONTINENT, 0.25, 0.75).call();
		return f;
	}

	static MapDataSetup load(File f, boolean configonly, int offsetx, int offsety) throws Exception {
		// Passes the configonly flag and the offsets straight to LoadMapTask; call() returns the
		// loaded MapDataSetup.
		return new LoadMapTask(null, f, configonly, offsetx, offsety, 0, false).call();
	}

	@Test
	void savedMapOpensAgainWithWhatItHolds() throws Exception {
		File f = save(new MapData(fullSetup()), "full.wxx");
		// Integer.MAX_VALUE offsets keep positions as saved, and the continent location check
		// depends on that.
		MapDataSetup s = load(f, false, Integer.MAX_VALUE, Integer.MAX_VALUE);

		assertEquals("CONTINENT", s.lastViewLevel);
		assertEquals(0.75, s.vScrollBar);
		assertEquals(HexOrientation.SQUARE, s.hexOrientation);
		assertEquals(3, s.view.kingdomFactor);
		assertEquals(3, s.worldTerrain.length);
		assertEquals(2, s.worldTerrain[0].length);
		assertEquals(SEA, s.worldTerrain[1][1].getTypeName());
		assertEquals(true, s.worldTerrain[1][1].isIcy());
		assertEquals(GRASS, s.worldTerrain[1][0].getTypeName());
		assertEquals(7, s.worldTerrain[2][0].getExtraInfo().getResources()[6]);
		assertEquals(9, s.worldTerrain[0][0].getExtraInfo().getResources()[0]);
		assertEquals(Color.RED, s.worldTerrain[0][1].getBackgroundColor());
		assertEquals(5, s.continentTerrain[0].length);
		// The setup had no kingdom terrain, and none is created on load.
		assertNull(s.kingdomTerrain);

		assertEquals(List.of("Labels", "Features", "Terrain Land"), s.mapLayers.stream().map(MapLayer::getName).toList());
		assertEquals(false, s.mapLayers.get(1).isVisible());
		assertEquals(0.5, s.mapLayers.get(2).getOpacity());
		Map<Point, Terrain> extra = s.extraTerrainByLayer.get(s.mapLayers.get(2));
		assertEquals(SEA, extra.get(new Point(150, 450)).getTypeName());

		Feature f2 = s.features.get(0);
		assertEquals(TOWER, f2.getTypeName());
		// assertSame requires loaded objects to point at the loaded layer instances, not at equal
		// copies.
		assertSame(s.mapLayers.get(1), f2.getMapLayer());
		assertEquals(new Point2D(1800, 600), f2.getLocation(ViewLevel.CONTINENT));
		assertEquals(Color.RED, f2.getRing());
		assertEquals(45, f2.getRotate());
		assertEquals(true, f2.isHorizontalFlip());
		FeatureDecoration fd = f2.getFeatureDecorations()[0];
		assertEquals("\u25c6", fd.getText());
		assertEquals(315, fd.getLocation());
		assertEquals("Tower", f2.getLabel().getText());

		MapLabel l = s.labels.get(0);
		assertEquals("R\u00edo & <Sea> \ud83d\ude00", l.getText());
		assertEquals(new Point2D(250, 180), l.getLocationAndScaleByViewLevel().get(ViewLevel.WORLD).getControlPoint2());
		assertEquals(50.0, l.getScale(ViewLevel.CONTINENT));
		assertSame(s.mapLayers.get(0), l.getMapLayer());

		javafx.scene.shape.Path path = (javafx.scene.shape.Path) s.shapes.get(0).getShape();
		assertEquals(4, path.getElements().size());
		assertEquals(30.5, ((LineTo) path.getElements().get(1)).getX());
		assertEquals(3, ((CubicCurveTo) path.getElements().get(2)).getControlX2());
		assertInstanceOf(ClosePath.class, path.getElements().get(3));
		assertEquals(Color.BLUE, path.getStroke());
		assertEquals(List.of(300.0, 300.0, 600.0, 300.0, 600.0, 600.0), ((Polygon) s.shapes.get(1).getShape()).getPoints());
		assertEquals(MapShape.StrokeType.DASHED, s.shapes.get(1).getStrokeType());
		assertEquals(ViewLevel.CONTINENT, s.shapes.get(1).getCurrentShapeViewLevel());

		Note n = s.notes.iterator().next();
		assertEquals("Keep", n.getTitle());
		assertEquals("First line\n\u00dcber & more", n.getDetails());
		// The note's parent is linked to the loaded feature object.
		assertSame(f2, n.getParent());
		assertEquals("x", n.getTableData().get("People").getData().get(0).getH());
		assertEquals("Age", n.getTableData().get("People").getHeadings().getB());

		assertEquals("<p>Hello</p>", s.information.get(0).getText());
		assertEquals("Lore", s.information.get(0).children.get(0).getName());
		MapKeyEntry mke = s.mapKeySettings.entries.get(MapKeyType.EE_TERRAIN + "_" + SEA);
		assertEquals("Deep", mke.getLabel());
		assertEquals(Color.NAVY, mke.getColor());
		assertEquals("Legend", s.mapKeySettings.titleText);

		assertEquals(0.4, s.trace.opacity);
		assertEquals(1.5, s.trace.topLeftX);
		assertEquals(1, s.grid.gridSquare);
		assertEquals(Color.BLUE, s.grid.gridcolor2);
		assertEquals(5, s.grid.gridwidth0);
		assertEquals("-", s.numbering.getSeparator());
		assertEquals(true, s.blur.blur);
		// The loaded label style names are compared with those exposed by a MapData built from the
		// same setup.
		assertEquals(s.labelStyles.keySet(), new MapData(fullSetup()).getLabelStyles().keySet());
		assertEquals(7, s.shapeStyles.size());

		// what MapData and StartNewMapDialog build from it
		assertNotNull(new MapData(s).getTerrain(ViewLevel.CONTINENT));
	}

	/** A shape style whose name and tags hold '&', '<' and '"' is saved and loads back unchanged. */
	@Test
	void shapeStyleWithXmlCharactersLoadsBack() throws Exception {
		// The name holds & and double quotes, and the tags hold <, all characters that must be
		// escaped in XML.
		String name = "Roads & \"Rivers\"";
		MapDataSetup setup = fullSetup();
		setup.shapeStyles.put(name, new ShapeStyle(name, MapShape.StrokeType.SIMPLE, false, 1, Color.BLACK, null, null, null, 1, "a<b", false, false, false, false, null, null));
		File f = save(new MapData(setup), "styles.wxx");

		MapDataSetup s = load(f, false, Integer.MAX_VALUE, Integer.MAX_VALUE);

		assertEquals(name, s.shapeStyles.get(name).getName());
		assertEquals("a<b", s.shapeStyles.get(name).getTags());
	}

	@Test
	void openIntoMovesObjectsByTheOffset() throws Exception {
		File f = save(new MapData(fullSetup()), "into.wxx");
		// Offsets of 2 and 1 tiles, with 300-unit tiles, add 600 to x and 300 to y: the feature at
		// 450, 150 loads at 1050, 450, the label's first point 100, 200 loads at 700, 500, and the
		// polygon's 300 becomes 900 in x.
		MapDataSetup s = load(f, false, 2, 1);

		assertEquals(new Point2D(1050, 450), s.features.get(0).getLocation(ViewLevel.WORLD));
		assertEquals(new Point2D(700, 500), s.labels.get(0).getLocation(ViewLevel.WORLD));
		assertEquals(new Point2D(1050, 450), s.notes.iterator().next().getLocation(ViewLevel.WORLD));
		assertEquals(List.of(900.0, 600.0, 1200.0, 600.0, 1200.0, 900.0), ((Polygon) s.shapes.get(1).getShape()).getPoints());
	}

	@Test
	void configFileLoadsItsStylesAndTypes() throws Exception {
		String custom = "Test Load/Custom";
		WritableImage icon = new WritableImage(2, 3);
		// A custom terrain type with a 2 by 3 icon that only this test registers.
		Terrain.terrainTypes.put(custom, new TerrainType(custom, icon, 0.7, Color.ORANGE, 2, false));
		MapDataSetup setup = fullSetup();
		setup.worldTerrain[0][0] = new Terrain(custom, false);
		setup.labelStyles.put("Test Style", new LabelStyle("Test Style", "Courier", Color.PURPLE, 1.0, Color.WHITE, 33.0, true, false, null, null, 0, 0));
		MapData md = new MapData(setup);
		File f = dir.resolve("config.wxx").toFile();
		// saveConfigFile writes the configuration; the test then removes the type, so only the
		// load can bring it back.
		MapDataIO.saveConfigFile(f, md);
		Terrain.terrainTypes.remove(custom);

		// Loading with configonly true re-registers the custom terrain type from the file, with
		// icon height 3, and leaves world terrain null.
		MapDataSetup s = load(f, true, Integer.MAX_VALUE, Integer.MAX_VALUE);

		LabelStyle ls = s.labelStyles.get("Test Style");
		assertEquals("Courier", ls.getFontFace());
		assertEquals(33.0, ls.getScale());
		assertEquals(Color.PURPLE, ls.getColor());
		assertEquals(setup.shapeStyles.keySet(), s.shapeStyles.keySet());
		assertEquals(3, Terrain.terrainTypes.get(custom).getIcon().getHeight());
		assertEquals(Color.ORANGE, Terrain.terrainTypes.get(custom).getBgColor());
		assertNull(s.worldTerrain);
		// Removes the type again, so the shared static registry holds nothing from this test.
		Terrain.terrainTypes.remove(custom);
	}
}
