/*
 * Exercises the File menu exports on one shared blank 10 by 8 battlemat: a PNG at a chosen DPI for
 * the whole map and for a selection, a PDF through the export dialog, notes in three text formats,
 * and the grid JSON file. The map is opened once in openMap and closed in closeMap. clearSelection
 * empties the selection after each test, so selectArea's points do not affect later whole-map
 * exports. Model positions use 300 units per tile while the map draws tiles at 50 px, so the whole
 * map is 500 by 400 px. Tests that add a note or feature remove it in finally, and the small-map
 * test selects the shared tab again.
 */
package com.obvibex.ographer.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvibex.ographer.FxTestSupport;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.task.ExportNotesTask;
import com.obvibex.ographer.ui.MapJobSupport;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.dialog.DPIDialog;
import com.obvibex.ographer.ui.dialog.ExportPDFDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import javafx.geometry.Point2D;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.shape.Rectangle;
import javafx.scene.web.WebEngine;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** File menu exports on a 10x8 battlemat of 50 px tiles. */
class ExportJobsTest {
	static Worldographer w;
	static MapUI map;
	static Tab tab;
	/**
	 * Temporary directory that receives every exported file.
	 */
	static Path dir;

	@BeforeAll
	static void openMap() throws Exception {
		w = FxTestSupport.startProgram();
		dir = FxTestSupport.tempDir();
		map = MapJobSupport.openMap(MapJobSupport.battlematSetup("Blank", 10, 8));
		// The shared map's tab, kept so that closeMap can close it and the small-map test can
		// select it again.
		tab = FxTestSupport.fx(() -> w.tabPane.getSelectionModel().getSelectedItem());
	}

	@AfterAll
	static void closeMap() throws Exception {
		FxTestSupport.closeTab(tab);
	}

	@AfterEach
	void clearSelection() throws Exception {
		FxTestSupport.fx(() -> map.selectPts.clear());
	}

	/** Selects tiles (1,1)-(3,2) as the Select tool does, in model units of 300 per tile. */
	static void selectArea() throws Exception {
		FxTestSupport.fx(() -> {
			// The points (300,300) and (900,600) are the corners of tiles (1,1) and (3,2). The
			// area spans 2 tiles by 1, which is 100 by 50 px at 50 px per tile.
			map.selectPts.add(new Point2D(300, 300));
			map.selectPts.add(new Point2D(900, 600));
		});
	}

	/** The DPI asked for goes into the PNG, which has the map's (or the selection's) size. */
	@Test
	void exportImageWritesPngOfMapAndOfSelectedArea() throws Exception {
		assertNotNull(FxTestSupport.menuItem("Export Image"));
		assertNotNull(FxTestSupport.menuItem("Export Selected Area as Image"));
		// The prompt runs later while answer sets its spinner to 150 and presses OK, and the
		// future then completes with that value.
		CompletableFuture<Double> dpi = FxTestSupport.later(() -> new DPIDialog().promptForDPI(w));
		FxTestSupport.answer("Select Image DPI", root -> ((Spinner<Double>) root.lookup(".spinner")).getValueFactory().setValue(150.0), "OK");
		assertEquals(150.0, dpi.get(20, TimeUnit.SECONDS));

		File whole = dir.resolve("whole.png").toFile();
		FxTestSupport.fx(() -> new FileSaveLoad(w).exportImage(map, whole, map.getSnapShotArea(false), -1, 150.0, false));
		BufferedImage png = ImageIO.read(whole);
		// 10 tiles times 50 px gives 500 and 8 times 50 gives 400, so the DPI changes only the
		// metadata, not the pixel size.
		assertEquals(500, png.getWidth());
		assertEquals(400, png.getHeight());
		try (ImageInputStream in = ImageIO.createImageInputStream(whole)) {
			ImageReader r = ImageIO.getImageReaders(in).next();
			r.setInput(in);
			IIOMetadataNode root = (IIOMetadataNode) r.getImageMetadata(0).getAsTree("javax_imageio_png_1.0");
			IIOMetadataNode pHYs = (IIOMetadataNode) root.getElementsByTagName("pHYs").item(0);
			// The pHYs chunk stores pixels per metre. 150 DPI is about 5906 per metre, and 5906
			// times 0.0254 metres per inch is about 150.0, within the 0.5 tolerance for rounding.
			assertEquals(150.0, Integer.parseInt(pHYs.getAttribute("pixelsPerUnitXAxis")) * 0.0254, 0.5);
		}

		selectArea();
		File area = dir.resolve("area.png").toFile();
		// At 72 DPI the selected area keeps its 100 by 50 px size.
		FxTestSupport.fx(() -> new FileSaveLoad(w).exportImage(map, area, map.getSnapShotArea(true), -1, 72.0, false));
		png = ImageIO.read(area);
		assertEquals(100, png.getWidth());
		assertEquals(50, png.getHeight());
	}

	/** The PDF dialog's export (Letter, 4 tiles/inch) writes a PDF with a page, and the tile size comes back. */
	@Test
	void exportPdfWritesPagesForMapAndSelectedArea() throws Exception {
		assertNotNull(FxTestSupport.menuItem("Export to PDF"));
		assertNotNull(FxTestSupport.menuItem("Export Selected Area as PDF"));
		// The first pass exports the whole map. The second sets the selection, which stays in
		// place until clearSelection runs after the test.
		for (boolean isArea : new boolean[] { false, true }) {
			if (isArea)
				selectArea();
			// Dialogs opened while the export dialog is built are closed by fxClosingDialogs.
			ExportPDFDialog pdf = FxTestSupport.fxClosingDialogs(() -> new ExportPDFDialog(w, map, "Tiles", isArea, dir.toFile()));
			File out = dir.resolve("map" + isArea + ".pdf").toFile();
			// The private output file is set by reflection, so no file chooser has to be answered.
			Field outputFile = ExportPDFDialog.class.getDeclaredField("outputFile");
			outputFile.setAccessible(true);
			outputFile.set(pdf, out);
			// The map is resized and snapshotted on the FX thread before run is called from the
			// test thread.
			FxTestSupport.fx(() -> {
				pdf.resizeRepaintMap();
				pdf.snapShotMap(-1);
			});
			pdf.run();
			try (PDDocument doc = Loader.loadPDF(out)) {
				assertEquals(1, doc.getNumberOfPages());
				// 612 points is 8.5 inches at 72 points per inch, the Letter page width.
				assertEquals(612f, doc.getPage(0).getMediaBox().getWidth(), 0.5f);
			}
			// The export changes the tile size for the page. The tile width must be back at 50
			// afterwards, for the selection pass as well.
			assertEquals(50.0, map.getMapData().getTileWidth());
		}
	}

	/** A PDF export whose side margins fill the page width ends with an error, writes no file and restores the tile size. */
	@Test
	@SuppressWarnings("unchecked")
	void exportPdfWithMarginsFillingThePageEnds() throws Exception {
		ExportPDFDialog pdf = FxTestSupport.fxClosingDialogs(() -> new ExportPDFDialog(w, map, "Tiles", false, dir.toFile()));
		File out = dir.resolve("margins.pdf").toFile();
		Field outputFile = ExportPDFDialog.class.getDeclaredField("outputFile");
		outputFile.setAccessible(true);
		outputFile.set(pdf, out);
		// Two margins of 4.25 inches add up to the full 8.5 inch Letter width, leaving no
		// printable width.
		for (String margin : List.of("leftMarginTF", "rightMarginTF")) {
			Field f = ExportPDFDialog.class.getDeclaredField(margin);
			f.setAccessible(true);
			Spinner<Double> spinner = (Spinner<Double>) f.get(pdf);
			FxTestSupport.fx(() -> spinner.getValueFactory().setValue(4.25));
		}
		FxTestSupport.fx(() -> {
			pdf.resizeRepaintMap();
			pdf.snapShotMap(-1);
		});
		// Fails the test if run has not ended within 10 seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(10), pdf::run);
		FxTestSupport.waitFx();
		// The only dialog left open after the failed export is titled Exception.
		assertEquals(List.of("Exception"), FxTestSupport.closeDialogs());
		assertFalse(out.exists());
		assertEquals(50.0, map.getMapData().getTileWidth());
	}

	/** The notes export writes the note's title and text as HTML, Markdown and plain text, with its map image. */
	@Test
	void exportNotesWritesEachFormat() throws Exception {
		assertNotNull(FxTestSupport.menuItem("Export Notes/Information"));
		// Model position (450,450) is the centre of tile (1,1), at 300 units per tile.
		Note note = new Note(ViewLevel.BATTLEMAT, 450, 450);
		note.setTitle("Guard Room");
		// The details are stored as HTML. Each format must still contain the paragraph text.
		note.setDetails("<html><head></head><body><p>Two sleepy guards.</p></body></html>");
		FxTestSupport.fx(() -> map.getMapData().getNotes().add(note));
		try {
			for (String format : List.of("HTML", "MarkDown", "Plain")) {
				File f = dir.resolve("notes-" + format + ".txt").toFile();
				// As the menu's OK does: whole-map image, selected-area (here whole map) rectangle.
				ExportNotesTask task = FxTestSupport.fx(() -> {
					Rectangle rect = map.getSnapShotArea(false);
					return new ExportNotesTask(map, true, true, format, true, w, f, map.getSnapShotMapAsImage(rect), map.getSnapShotArea(true));
				});
				task.run();
				assertNotNull(task.get());
				String text = Files.readString(f.toPath());
				assertTrue(text.contains("Guard Room") && text.contains("Two sleepy guards."), format + ": " + text);
				// Only the HTML output starts with an html tag.
				assertEquals(format.equals("HTML"), text.startsWith("<html>"));
				// Only Markdown underlines the 10-letter title with dashes on the next line.
				assertEquals(format.equals("MarkDown"), text.contains("Guard Room\n----------"));
			}
			// The note's map image is written beside the notes file and named after the note's
			// key.
			assertTrue(Files.exists(dir.resolve(note.getKeyInt() + ".png")));
		} finally {
			FxTestSupport.fx(() -> map.getMapData().getNotes().remove(note));
		}
	}

	/**
	 * With small images, on a 4x3 battlemat (a 200x150 image): the crop for a note on the top
	 * left tile is the part of its 225x300 box centred on the note that lies on the image, and the
	 * notes file is written.
	 */
	@Test
	void exportNotesCropsImageOfNoteByTopLeftEdge() throws Exception {
		// 4 by 3 tiles at 50 px give a 200 by 150 image.
		MapUI small = MapJobSupport.openMap(MapJobSupport.battlematSetup("Blank", 4, 3));
		try {
			// Model position (150,150) is the centre of tile (0,0), which is pixel (25,25).
			Note note = new Note(ViewLevel.BATTLEMAT, 150, 150);
			note.setTitle("Corner Cell");
			FxTestSupport.fx(() -> small.getMapData().getNotes().add(note));
			File f = dir.resolve("corner-notes.html").toFile();
			ExportNotesTask task = FxTestSupport.fx(() -> new ExportNotesTask(small, true, true, "HTML", true, w, f,
					small.getSnapShotMapAsImage(small.getSnapShotArea(false)), small.getSnapShotArea(true)));
			task.run();
			assertNotNull(task.get());
			assertTrue(Files.readString(f.toPath()).contains("Corner Cell"));
			BufferedImage png = ImageIO.read(dir.resolve(note.getKeyInt() + ".png").toFile());
			// The 225 by 300 box centred on (25,25) runs from -87.5 to 137.5 across and from -125
			// to 175 down. Clipped to the 200 by 150 image, that leaves 137 by 150.
			assertEquals(List.of(137, 150), List.of(png.getWidth(), png.getHeight()));
		} finally {
			MapJobSupport.closeMap(small);
			FxTestSupport.fx(() -> w.tabPane.getSelectionModel().select(tab));
		}
	}

	/** The UVTT file is valid JSON with the map's grid size and its image. */
	@Test
	void exportUvttWritesJsonWithMapSize() throws Exception {
		assertNotNull(FxTestSupport.menuItem("Export as UVTT File"));
		// The path is given with no extension, and the export writes map.uvtt next to it.
		File f = dir.resolve("map").toFile();
		FxTestSupport.fx(() -> w.worldographerMenuBar.exportAsUVTT(f));
		String json = Files.readString(dir.resolve("map.uvtt"));
		// The JavaScript engine's JSON.parse throws on invalid JSON. On success, the script builds
		// a string from the grid size, the pixels per grid and whether an image is present.
		String parsed = FxTestSupport.fx(() -> (String) new WebEngine().executeScript(
				"var o = JSON.parse(" + jsString(json) + "); o.resolution.map_size.x + 'x' + o.resolution.map_size.y + ' ' + o.resolution.pixels_per_grid + ' ' + (o.image.length > 0)"));
		assertEquals("10x8 50 true", parsed);
	}

	/** A column placed from the palette, its type having no separate height, blocks sight with a box as high as it is wide. */
	@Test
	void exportUvttColumnBoxUsesWidthForHeight() throws Exception {
		Feature column = FxTestSupport.fx(() -> MapJobSupport.placeFeature(w, map, f -> "Battlemat/Column Corner".equals(f.getTypeName()), 2, 2));
		try {
			File f = dir.resolve("column").toFile();
			FxTestSupport.fx(() -> w.worldographerMenuBar.exportAsUVTT(f));
			String json = Files.readString(dir.resolve("column.uvtt"));
			String[] size = FxTestSupport.fx(() -> (String) new WebEngine().executeScript(
					"var b = JSON.parse(" + jsString(json) + ").objects_line_of_sight[0]; (b[2].x - b[0].x) + ' ' + (b[2].y - b[0].y)")).split(" ");
			// The same expected value for both sides means the box is as high as it is wide.
			assertEquals(column.getScaleFallbackType() / 110.0, Double.parseDouble(size[0]), 1e-9);
			assertEquals(column.getScaleFallbackType() / 110.0, Double.parseDouble(size[1]), 1e-9);
		} finally {
			FxTestSupport.fx(() -> map.getMapData().getFeatures().remove(column));
		}
	}

	/**
	 * Wraps the text as a single-quoted JavaScript literal. Backslashes are escaped first, so the
	 * backslashes added for quotes and line breaks are not doubled.
	 */
	static String jsString(String s) {
		return "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "'";
	}
}
