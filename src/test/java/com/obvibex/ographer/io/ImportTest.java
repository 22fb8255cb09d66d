/*
 * Writes small map files in the legacy text layout to a temporary directory and imports them. The
 * tests check that old terrain and feature names map to current types and that shapes, labels,
 * notes and their positions come through. Each file has a header line whose first two numbers are
 * the width and height, then one line per tile, taken column by column. Tab-separated attributes
 * follow on each tile line. Feature, shape, label and note lines come after the tiles, with notes
 * between begin and end marker lines. Most tests call the importers directly, with only the FX
 * toolkit started and default feature types restored. dungeonFeaturesAndNotesLandOnTheirSquares
 * starts the whole program, because its import opens a map tab that it closes afterwards.
 */
package com.obvibex.ographer.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvibex.ographer.FxTestSupport;
import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.task.ImportCityTask;
import com.obvibex.ographer.ui.Worldographer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.control.Tab;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Legacy world (.hxm), dungeon (.dgo) and city (.cgx) files, written by hand in the layout Import reads. */
class ImportTest {

	@TempDir
	static java.nio.file.Path dir;

	@BeforeAll
	static void startFx() {
		FxTestSupport.startToolkit();
		Feature.restoreDefaults(null, false);
	}

	private static File write(String name, String... lines) throws Exception {
		java.nio.file.Path p = dir.resolve(name);
		// Lines are joined with newlines and the file ends with one, as in the files the importer
		// reads.
		Files.writeString(p, String.join("\n", lines) + "\n");
		return p.toFile();
	}

	private static String type(Terrain[][] t, int x, int y) {
		// Grids are indexed [x][y], so the tile lines fill (0,0), (0,1), (1,0) and (1,1) in that
		// order.
		return t[x][y].getTypeName();
	}

	@Test
	void worldMapImportsWithLegacyNamesMapped() throws Exception {
		// The feature line follows the first tile, which is marked hasfeatures:1.
		File f = write("world.hxm",
				"2, 2, 1",
				"text_template\tBig\tArial\t12\t1\t-16777216",
				"Grassland\thasfeatures:1",
				"feature\ttype:Town\tlocationx:0\tlocationy:0\tfeaturescale:0.5",
				"Ocean",
				"Hills\televation:500",
				"ISO Cols Hills A",
				"line\tnatural\t-16776961\t600\t0\t0\t300\t300",
				"contour\tocean\tcolor:-16777216\t0.5\t20\t0\t0\t0\t0\t0\t300\t0\t300\t300",
				"text\tn/a\t36\t1\t-16777216\t150\t150",
				"\tArial",
				"\tRiverton",
				"~~~~~~~~*&Begin Note\t1\t1",
				"Old Mill",
				"Grinds grain.",
				"~~~~~~~~*&End Note");

		MapDataSetup s = Import.importFile(null, f, ViewLevel.WORLD, 0, 0, null, null);

		Terrain[][] t = s.getTerrainByViewLevel(ViewLevel.WORLD);
		assertEquals("Classic/Flat Grassland", type(t, 0, 0));
		assertEquals("Classic/Ocean", type(t, 0, 1));
		assertEquals("Classic/Hills", type(t, 1, 0));
		assertEquals(500, t[1][0].getElevation());
		assertEquals("ISO Cols/Hills A", type(t, 1, 1));

		assertEquals(1, s.features.size());
		assertEquals("Classic/Settlement Town", s.features.get(0).getTypeName());
		// The feature at offset (0,0) in tile (0,0) lands at (150,150), the centre of that tile at
		// 300 units per tile.
		assertEquals(new Point2D(150, 150), s.features.get(0).getLocation(ViewLevel.WORLD));

		assertEquals(2, s.shapes.size());
		// The contour comes out as shape 0 and the line as shape 1, although the line comes first
		// in the file.
		assertEquals("Sea", s.shapes.get(0).getFillTexture().type);
		assertTrue(s.shapes.get(1).getShape() instanceof javafx.scene.shape.Path);

		assertEquals(1, s.labels.size());
		assertEquals("Riverton", s.labels.get(0).getText());
		// The label style defined by the text_template line is kept under its name, Big.
		assertTrue(s.labelStyles.containsKey("Big"));

		assertEquals(1, s.notes.size());
		Note n = s.notes.iterator().next();
		assertEquals("Old Mill", n.getTitle());
		assertEquals("Grinds grain.", n.getDetails());
	}

	/** A UTF-16 world file whose first line is the program's header imports from the line after it. */
	@Test
	void utf16WorldMapWithHeaderImports() throws Exception {
		java.nio.file.Path p = dir.resolve("utf16.hxm");
		// The file is written as UTF-16 and its first line holds the header text, so the importer
		// must detect the encoding and skip that line.
		Files.writeString(p, "Hexographer\n2, 2, 1\nGrassland\nOcean\nHills\nOcean\n", StandardCharsets.UTF_16);

		MapDataSetup s = Import.importFile(null, p.toFile(), ViewLevel.WORLD, 0, 0, null, null);

		Terrain[][] t = s.getTerrainByViewLevel(ViewLevel.WORLD);
		assertEquals("Classic/Flat Grassland", type(t, 0, 0));
		assertEquals("Classic/Hills", type(t, 1, 0));
	}

	/** On a rows map, as on a columns map, a feature lands in the middle of its hex and a note 100 left of it. */
	@Test
	void rowsWorldFeaturesAndNotesCentredInTheirHex() throws Exception {
		// The word truerows at the end of the header line makes the map use ROWS orientation.
		File f = write("rows.hxm",
				"1, 2, 1, truerows",
				"Grassland",
				"Hills\thasfeatures:1",
				"feature\ttype:Town\tlocationx:0\tlocationy:0",
				"~~~~~~~~*&Begin Note\t0\t1",
				"Old Mill",
				"Grinds grain.",
				"~~~~~~~~*&End Note");

		MapDataSetup s = Import.importFile(null, f, ViewLevel.WORLD, 0, 0, null, null);

		assertEquals(HexOrientation.ROWS, s.hexOrientation);
		// hex (0, 1): the odd row is shifted half a hex right, its centre is 225 + 150 down
		assertEquals(new Point2D(300, 375), s.features.get(0).getLocation(ViewLevel.WORLD));
		// The note is 100 units left of the feature's centre, so 300 minus 100 gives x = 200.
		assertEquals(new Point2D(200, 375), s.notes.iterator().next().getLocation(ViewLevel.WORLD));
	}

	@Test
	void dungeonMapImportsAsSquareBattlemat() throws Exception {
		File f = write("dungeon.dgo",
				"2, 1, 1",
				"Stone Floor\thasfeatures:1",
				"feature\ttype:Door",
				"Wall",
				"contour\tcolor:-8355712\tcolor:-16777216\tlayer:225\troomorcorr:true\t1\t10\t0\t0\t0\t0\t0\t300\t0\t300\t300\t0\t300",
				"text\tgm_only\t30\t0\t-16777216\t100\t100",
				"\tArial",
				"\tGuard Room",
				"~~~~~~~~*&Begin Note\t0\t0",
				"Trap",
				"A pit.",
				"~~~~~~~~*&End Note");

		// A dungeon file is imported at the battlemat level with square tiles.
		MapDataSetup s = Import.importFile(null, f, ViewLevel.BATTLEMAT, 0, 0, null, HexOrientation.SQUARE);

		Terrain[][] t = s.battleMatTerrain;
		assertEquals("Floor/Stone Light", type(t, 0, 0));
		assertEquals("Floor/Stone Dark", type(t, 1, 0));
		assertEquals(HexOrientation.SQUARE, s.hexOrientation);

		assertEquals(1, s.features.size());
		assertEquals("Battlemat/Door Wood", s.features.get(0).getTypeName());
		assertEquals(1, s.shapes.size());
		// Eight numbers are the four corners (0,0), (300,0), (300,300) and (0,300) of the contour.
		assertEquals(8, ((javafx.scene.shape.Polygon) s.shapes.get(0).getShape()).getPoints().size());
		MapLabel l = s.labels.get(0);
		assertEquals("Guard Room", l.getText());
		// The gm_only field on the text line marks the label for the game master only.
		assertTrue(l.isGmOnly());
		assertEquals("Trap", s.notes.iterator().next().getTitle());
	}

	/** As the menu runs it: a feature and a note on square (1,1) land on that square, the note 100 left of its centre. */
	@Test
	void dungeonFeaturesAndNotesLandOnTheirSquares() throws Exception {
		// The whole program is started because this import path opens a map tab.
		Worldographer w = FxTestSupport.startProgram();
		List<Tab> before = FxTestSupport.tabs();
		File f = write("squares.dgo",
				"2, 2, 1",
				"Stone Floor",
				"Stone Floor",
				"Stone Floor",
				"Stone Floor\thasfeatures:1",
				"feature\ttype:Door",
				"~~~~~~~~*&Begin Note\t1\t1",
				"Trap",
				"A pit.",
				"~~~~~~~~*&End Note");
		try {
			// An empty list means the import showed no dialogs.
			assertEquals(List.of(), FxTestSupport.closingDialogs(() -> new FileSaveLoad(w).importFile(f, ViewLevel.BATTLEMAT, -1, -1, HexOrientation.SQUARE)));
			MapData data = FxTestSupport.fx(() -> Worldographer.getMapUI().getMapData());
			// Square (1,1) has its centre at 1 times 300 plus 150, which is 450 on both axes. The
			// note is 100 to the left, at x = 350.
			assertEquals(new Point2D(450, 450), data.getFeatures().get(0).getLocation(ViewLevel.BATTLEMAT));
			assertEquals(new Point2D(350, 450), data.getNotes().iterator().next().getLocation(ViewLevel.BATTLEMAT));
		} finally {
			FxTestSupport.closeNewTabs(before);
		}
	}

	@Test
	void cityMapImportsAsSettlement() throws Exception {
		File f = write("city.cgx",
				"2, 1, 1",
				"Grass",
				"Road",
				"mapitem\tbuilding\tshape:Fighter's Guild\tlocationx:450\tlocationy:150\twidth:1\theight:1\tlabel:Arms Hall",
				"line\t-16777216\t300\t0\t150\t600\t150",
				"text\tn/a\t45\t0\t-16777216\t300\t50",
				"\tSerif",
				"\tMarket Square",
				"~~~~~~~~*&Begin Note\t1\t0",
				"Guild",
				"Members only.",
				"~~~~~~~~*&End Note");

		// City files go through a separate import task that builds a settlement-type map.
		MapDataSetup s = ImportCityTask.importCity(null, f);

		assertEquals(MapData.Type.CITY, s.type);
		Terrain[][] t = s.settlementTerrain;
		assertEquals("Floor/Grass", type(t, 0, 0));
		// The legacy Road tile maps to Cobblestone.
		assertEquals("Floor/Cobblestone", type(t, 1, 0));

		assertEquals(1, s.features.size());
		Feature b = s.features.get(0);
		assertEquals("Structure/Medieval Guildhall", b.getTypeName());
		// The building keeps its file location unchanged at the settlement level.
		assertEquals(new Point2D(450, 150), b.getLocation(ViewLevel.SETTLEMENT));
		assertEquals(1, s.shapes.size());
		assertEquals("Market Square", s.labels.get(0).getText());
		assertEquals("Members only.", s.notes.iterator().next().getDetails());
	}
}
