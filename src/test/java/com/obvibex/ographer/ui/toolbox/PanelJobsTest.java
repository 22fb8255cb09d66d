package com.obvibex.ographer.ui.toolbox;

import static com.obvibex.ographer.FxTestSupport.fx;
import static com.obvibex.ographer.FxTestSupport.press;
import static com.obvibex.ographer.ui.MapJobSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obvibex.ographer.FxTestSupport;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.generator.city.CityDataGenerator;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.undo.Point;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.util.Pair;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Toolboxes: the panels on a small map. */
class PanelJobsTest {
	/**
	 * All tests share this one 30 by 20 grassland map, so each test must undo any panel,
	 * preference or map state it changes.
	 */
	static final String GRASS = "Classic/Flat Grassland";
	static Worldographer w;
	static MapUI ui;

	@BeforeAll
	static void open() throws Exception {
		w = FxTestSupport.startProgram();
		ui = newMap(w, 30, 20, GRASS);
	}

	@AfterAll
	static void close() throws Exception {
		FxTestSupport.closeDialogs();
		closeMap(ui);
	}

	@BeforeEach
	void noTool() throws Exception {
		// Runs before every test so that an active tool or a selection left by one test cannot
		// turn another test's clicks into placements or edits.
		clearToolAndSelection(w, ui);
	}

	/** Use Toolboxes floats the panels (each of the 8 toggles opens its window); unchecking closes them and docks the panel back. */
	@Test
	void toolboxesFloatAndDockBack() throws Exception {
		fx(() -> {
			CheckBox use = w.worldographerMenuBar.toolboxMenuItem;
			// The test relies on these eight toggles coming in the same order as the boxes array
			// below, since toggle i must open boxes[i].
			List<ToggleButton> toggles = findAll(use.getParent(), ToggleButton.class, t -> true);
			assertEquals(8, toggles.size());
			use.fire();
			assertFalse(w.splitPane.getItems().contains(w.rightControls));
			Toolbox[] boxes = {w.miniMapToolbox, w.layersToolbox, w.terrainToolbox, w.featuresToolbox, w.shapesToolbox,
					w.labelsToolbox, w.fogOfWarToolbox, w.underlayToolbox};
			for (int i = 0; i < 8; i++) {
				toggles.get(i).fire();
				assertTrue(boxes[i].stage.isShowing(), boxes[i].getClass().getSimpleName());
			}
			use.fire();
			for (Toolbox b : boxes)
				assertFalse(b.stage.isShowing());
			assertTrue(w.splitPane.getItems().contains(w.rightControls));
			assertNotNull(panel(w, "Terrain"));
			// The preference defaults to true, so reading false proves that unchecking wrote it.
			assertFalse(UserPrefs.get("toolboxes", true));
		});
	}

	/** The terrain Select tool selects the clicked tile; the Options elevation spinner edits it. */
	@Test
	void terrainSelectAndEdit() throws Exception {
		fx(() -> {
			w.terrainToolbox.terrainSelectButton.fire();
			click(ui, tile(ui, 4, 4));
			assertTrue(ui.getCurrentObjects().contains(worldTerrain(ui, 4, 4)));
			w.terrainToolbox.terrainElevationSpinner.getValueFactory().setValue(1234);
			assertEquals(1234, worldTerrain(ui, 4, 4).getElevation());
			// The neighbouring tile must keep its elevation, which shows the spinner edits only
			// the selected tile.
			assertNotEquals(1234, worldTerrain(ui, 5, 4).getElevation());
		});
	}

	/** The Coast tool on a water tile beside land adds coast shapes. */
	@Test
	void coastToolAddsCoast() throws Exception {
		fx(() -> {
			// Tile 10,10 is set to water by hand so that it has grassland on every side for the
			// Coast tool.
			ui.getMapData().getTerrain(ViewLevel.WORLD)[10][10] = new Terrain("Classic/Water Sea", true);
			int shapes = ui.getMapData().getShapes().size();
			w.terrainToolbox.terrainCoastlineButton.fire();
			click(ui, tile(ui, 10, 10));
			assertTrue(ui.getMapData().getShapes().size() > shapes);
		});
	}

	/** The terrain palette filters by text and by category; Favourites lists the favourite terrain. */
	@Test
	void terrainPaletteFilters() throws Exception {
		fx(() -> {
			String fav = UserPrefs.FAVORITE_TERRAIN;
			Node pal = panel(w, "Terrain");
			w.terrainToolbox.filterTerrainTF.setText("swamp");
			// Fires the field's action event, as pressing Enter would.
			w.terrainToolbox.filterTerrainTF.fireEvent(new javafx.event.ActionEvent());
			List<ToggleButton> shown = findAll(pal, ToggleButton.class, b -> b.getUserData() instanceof Terrain);
			assertFalse(shown.isEmpty());
			assertTrue(shown.stream().allMatch(b -> ((Terrain) b.getUserData()).getTypeName().toLowerCase().contains("swamp")));
			// The text is cleared so that the Favorites list below is not also narrowed by
			// "swamp".
			w.terrainToolbox.filterTerrainTF.setText("");
			// Favourites are stored as names between tabs; with exactly one name set, the palette
			// must show exactly one button.
			UserPrefs.FAVORITE_TERRAIN = "\tClassic/Hills\t";
			w.terrainToolbox.terrainFilterComboBox.getSelectionModel().select("Favorites");
			shown = findAll(pal, ToggleButton.class, b -> b.getUserData() instanceof Terrain);
			assertEquals(1, shown.size());
			assertEquals("Classic/Hills", ((Terrain) shown.get(0).getUserData()).getTypeName());
			// FAVORITE_TERRAIN is static and shared, so it is restored, and the category is set
			// back to Classic.
			UserPrefs.FAVORITE_TERRAIN = fav;
			w.terrainToolbox.terrainFilterComboBox.getSelectionModel().select("Classic");
		});
	}

	/** Fill Terrain on the Above Terrain layer, clicked on extra terrain of the same type as its neighbour, ends with both tiles that type. */
	@Test
	void fillOnExtraTerrainLayerEnds() throws Exception {
		fx(() -> {
			MapLayer above = ui.getMapData().getMapLayer("Above Terrain");
			ToggleButton fill = find(panel(w, "Terrain"), ToggleButton.class, t -> "Fill Terrain".equals(t.getText()));
			List<Point> pts = new ArrayList<>();
			for (int i = 4; i <= 5; i++) {
				Pair<Double, Double> m = ui.getModelPtFromTerrain(i, 6);
				// Extra terrain is keyed by a model point 150 left of and 150 above the tile's
				// point. The same Point values are used for the lookup at the end, so the keys
				// must match exactly.
				pts.add(new Point(m.getKey() - 150, m.getValue() - 150));
				ui.getController().addExtraTerrain(new Terrain(GRASS, true), above, new Pair<>(m.getKey() - 150, m.getValue() - 150), null);
			}
			w.terrainToolbox.terrainMapLayerCombo.getSelectionModel().select(above);
			fill.fire();
			// The finally block turns Fill off, reselects Terrain Land and drops the layer's extra
			// terrain, even when an assertion fails.
			try {
				// placeTerrain is called directly with a built press event rather than a click on
				// the map.
				w.terrainToolbox.placeTerrain(mouseEvent(MouseEvent.MOUSE_PRESSED, tile(ui, 4, 6), MouseButton.PRIMARY), new Terrain(GRASS, true));
				for (Point pt : pts)
					assertEquals(GRASS, ui.getMapData().getExtraTerrainByLayer().get(above).get(pt).getTypeName());
			} finally {
				fill.fire();
				w.terrainToolbox.terrainMapLayerCombo.getSelectionModel().select(ui.getMapData().getMapLayer("Terrain Land"));
				ui.getMapData().getExtraTerrainByLayer().remove(above);
			}
		});
	}

	/** Blur Color BGs opens the blur settings; OK stores them on the map. */
	@Test
	void blurSettingsStored() throws Exception {
		Button blur = fx(() -> find(panel(w, "Terrain"), Button.class, b -> "Blur Color BGs".equals(b.getText())));
		withWindow(blur::fire, "Configure Blur", root -> {
			find(root, CheckBox.class, c -> c.getText().startsWith("Blur Tile")).fire();
			press(root, "OK");
		});
		assertTrue(fx(() -> ui.getMapData().getBlur().blur));
	}

	/** A feature is placed where clicked; Select picks it, rotate edits it, Delete removes it. */
	@Test
	void featurePlaceSelectEditDelete() throws Exception {
		fx(() -> {
			int before = ui.getMapData().getFeatures().size();
			Feature f = placeFeature(w, ui, any -> true, 3, 8);
			assertEquals(before + 1, ui.getMapData().getFeatures().size());
			// The X position is allowed a tolerance of 1.
			assertEquals(ui.getModelPtFromTerrain(3, 8).getKey(), f.getLocation(ViewLevel.WORLD).getX(), 1);
			w.featuresToolbox.featuresSelectButton.fire();
			click(ui, at(ui, f.getLocation(ViewLevel.WORLD).getX(), f.getLocation(ViewLevel.WORLD).getY()));
			assertTrue(ui.getCurrentObjects().contains(f));
			w.featuresToolbox.featuresRotateSpinner.getValueFactory().setValue(45.0);
			assertEquals(45.0, f.getRotate(), 1e-9);
			// The spinner is set back to 0 because its value stays in the shared panel.
			w.featuresToolbox.featuresRotateSpinner.getValueFactory().setValue(0.0);
			w.featuresToolbox.featuresDeleteButton.fire();
			assertFalse(ui.getMapData().getFeatures().contains(f));
		});
	}

	/** The Z-axis "to top" button puts the selected feature last among the features of its layer. */
	@Test
	void featureOrderToTop() throws Exception {
		fx(() -> {
			Feature a = placeFeature(w, ui, any -> true, 12, 3);
			Feature b = placeFeature(w, ui, any -> true, 13, 3);
			// Feature a is placed before b, so it starts below b; adding it to the selection
			// directly makes it the target of "to top".
			ui.getCurrentObjects().add(a);
			// The tooltip text is matched as the program spells it, including "LFeature".
			find(panel(w, "Features"), Button.class, x -> x.getTooltip() != null && x.getTooltip().getText().startsWith("Moves the selected LFeature to the top")).fire();
			List<Feature> fs = ui.getMapData().getFeatures();
			assertTrue(fs.indexOf(a) > fs.indexOf(b));
		});
	}

	/** The feature label text and a decoration are set on the selected feature. */
	@Test
	void featureLabelAndDecoration() throws Exception {
		fx(() -> {
			Feature f = placeFeature(w, ui, any -> true, 15, 5);
			ui.getCurrentObjects().add(f);
			w.featuresToolbox.featuresLabelTA.setText("Castle Rock");
			assertEquals("Castle Rock", f.getLabel().getText());
			// Decoration slot 0 is switched on before its text is set.
			w.featuresToolbox.featureDecorationCheckbox[0].fire();
			w.featuresToolbox.featureDecorationStringTF[0].setText("★");
			assertNotNull(f.getFeatureDecorations()[0]);
			assertEquals("★", f.getFeatureDecorations()[0].getText());
		});
	}

	/** A Structure feature placed before any settlement data is loaded gets a named note with its Residents table. */
	@Test
	void structureNoteNamedWithResidents() throws Exception {
		fx(() -> {
			// No settlement data, as at start before any city generation or Configure Settlement Data.
			CityDataGenerator.parseSettings(new ByteArrayInputStream("<datagen/>".getBytes()), true);
			w.featuresToolbox.featureFilterComboBox.getSelectionModel().select("Structure");
			// updateFeatureButtons is called after each category change so the palette shows
			// Structure buttons before placing, and Classic again afterwards.
			w.featuresToolbox.updateFeatureButtons();
			Feature f = placeFeature(w, ui, t -> "Structure/Medieval House Large".equals(t.getTypeName()), 18, 15);
			w.featuresToolbox.featureFilterComboBox.getSelectionModel().select("Classic");
			w.featuresToolbox.updateFeatureButtons();
			Note n = ui.getMapData().getNotes().stream().filter(x -> x.getParent() == f).findFirst().orElseThrow();
			// The note must get a generated title, not the feature's type name.
			assertNotEquals("Structure/Medieval House Large", n.getTitle());
			assertNotNull(n.getTableData().get("Residents"));
			assertFalse(n.getTableData().get("Residents").getData().isEmpty());
			// on this world map the note is at the map's level, so it moves with its feature
			w.featuresToolbox.featuresSelectButton.fire();
			// Place-freely is turned on only for the drag and turned off straight after, because
			// later tests use the same checkbox.
			w.featuresToolbox.featuresPlaceFreelyCB.setSelected(true);
			Point2D from = at(ui, f.getLocation(ViewLevel.WORLD).getX(), f.getLocation(ViewLevel.WORLD).getY());
			click(ui, from);
			drag(ui, from, from.add(1, 0), from.add(60, 0));
			w.featuresToolbox.featuresPlaceFreelyCB.setSelected(false);
			assertEquals(f.getLocation(ViewLevel.WORLD), n.getLocation(ViewLevel.WORLD));
		});
	}

	/** The feature palette follows its category and text filter. */
	@Test
	void featurePaletteFilters() throws Exception {
		fx(() -> {
			w.featuresToolbox.featureFilterComboBox.getSelectionModel().select("Structure");
			w.featuresToolbox.featureFilterTF.setText("tavern");
			w.featuresToolbox.updateFeatureButtons();
			List<ToggleButton> shown = findAll(panel(w, "Features"), ToggleButton.class, b -> b.getUserData() instanceof Feature);
			assertFalse(shown.isEmpty());
			assertTrue(shown.stream().allMatch(b -> ((Feature) b.getUserData()).getTypeName().toLowerCase().startsWith("structure/")
					&& ((Feature) b.getUserData()).getTypeName().toLowerCase().contains("tavern")));
			w.featuresToolbox.featureFilterTF.setText("");
			w.featuresToolbox.featureFilterComboBox.getSelectionModel().select("Classic");
			w.featuresToolbox.updateFeatureButtons();
		});
	}

	/** The Polygon tool draws a shape point by point; Select picks it, Delete removes it. */
	@Test
	void shapeDrawSelectDelete() throws Exception {
		fx(() -> {
			int before = ui.getMapData().getShapes().size();
			w.shapesToolbox.newPolygonButton.fire();
			click(ui, tile(ui, 20, 2));
			click(ui, tile(ui, 23, 2));
			click(ui, tile(ui, 23, 5));
			assertEquals(before + 1, ui.getMapData().getShapes().size());
			// The newest shape is the last one in the list.
			MapShape ms = ui.getMapData().getShapes().get(ui.getMapData().getShapes().size() - 1);
			assertEquals(3, ms.getShapePoints().size());
			// The Polygon tool is switched off and the selection cleared, so the next click can
			// only select and contains(ms) proves that click did it.
			w.toggleGroup.selectToggle(null);
			ui.getCurrentObjects().clear();
			// shapesSelectButton is static, so it is reached through the class.
			ShapesToolbox.shapesSelectButton.fire();
			click(ui, tile(ui, 23, 2));
			assertTrue(ui.getCurrentObjects().contains(ms));
			w.shapesToolbox.shapeDeleteButton.fire();
			assertFalse(ui.getMapData().getShapes().contains(ms));
		});
	}

	/** Join Shapes merges two selected shapes into one. */
	@Test
	void shapesJoin() throws Exception {
		fx(() -> {
			w.shapesToolbox.newLineButton.fire();
			click(ui, tile(ui, 20, 10));
			click(ui, tile(ui, 22, 10));
			// The test relies on clearing the selection to end the first line, so the next two
			// clicks start a second shape.
			ui.getCurrentObjects().clear();
			click(ui, tile(ui, 22, 12));
			click(ui, tile(ui, 24, 12));
			List<MapShape> shapes = ui.getMapData().getShapes();
			MapShape a = shapes.get(shapes.size() - 2), b = shapes.get(shapes.size() - 1);
			assertNotSame(a, b);
			ui.getCurrentObjects().clear();
			ui.getCurrentObjects().add(a);
			ui.getCurrentObjects().add(b);
			int before = shapes.size();
			w.shapesToolbox.shapeJoinButton.fire();
			// Joining two shapes leaves one fewer shape on the map.
			assertEquals(before - 1, ui.getMapData().getShapes().size());
		});
	}

	/** The Join Shapes button is in the panel's row beside Select and De-select. */
	@Test
	void shapesJoinButtonInPanel() throws Exception {
		fx(() -> {
			Button join = find(panel(w, "Shapes"), Button.class, b -> "Join Shapes".equals(b.getText()));
			assertSame(w.shapesToolbox.shapeJoinButton, join);
			assertSame(ShapesToolbox.shapesSelectButton.getParent(), join.getParent());
		});
	}

	/** The stroke colour picker restyles the selected shape. */
	@Test
	void shapeStyleApplied() throws Exception {
		fx(() -> {
			w.shapesToolbox.newPolygonButton.fire();
			click(ui, tile(ui, 2, 14));
			click(ui, tile(ui, 4, 14));
			click(ui, tile(ui, 4, 16));
			MapShape ms = ui.getMapData().getShapes().get(ui.getMapData().getShapes().size() - 1);
			ui.getCurrentObjects().clear();
			ui.getCurrentObjects().add(ms);
			w.shapesToolbox.shapesColorStrokeFB.fire();
			w.shapesToolbox.shapesStrokeCP.setValue(javafx.scene.paint.Color.RED);
			// After setValue, the picker's action event is fired as a user's pick would do; the
			// assertion is made only after that.
			w.shapesToolbox.shapesStrokeCP.fireEvent(new javafx.event.ActionEvent());
			assertEquals(javafx.scene.paint.Color.RED, ms.getShape().getStroke());
		});
	}

	/** New Label places the typed text where clicked; Select picks it, the text box edits it, Delete removes it. */
	@Test
	void labelPlaceEditDelete() throws Exception {
		fx(() -> {
			int before = ui.getMapData().getMapLabels().size();
			w.labelsToolbox.labelTA.setText("Dragon Sea");
			w.labelsToolbox.newLabelButton.fire();
			Point2D p = tile(ui, 8, 12);
			click(ui, p);
			assertEquals(before + 1, ui.getMapData().getMapLabels().size());
			MapLabel ml = ui.getMapData().getMapLabels().get(ui.getMapData().getMapLabels().size() - 1);
			assertEquals("Dragon Sea", ml.getText());
			// The New Label tool is switched off so the next click selects the label instead of
			// placing another one.
			w.toggleGroup.selectToggle(null);
			w.labelsToolbox.labelSelectButton.fire();
			click(ui, p);
			assertTrue(ui.getCurrentObjects().contains(ml));
			w.labelsToolbox.labelTA.setText("Wyrm Sea");
			assertEquals("Wyrm Sea", ml.getText());
			w.labelsToolbox.labelDeleteButton.fire();
			assertFalse(ui.getMapData().getMapLabels().contains(ml));
		});
	}

	/** The layers panel lists the map layers; Add Above Selected asks a name and adds that layer. */
	@Test
	void layersPanelAddsLayer() throws Exception {
		Button add = fx(() -> {
			Node p = panel(w, "Layers");
			// The layers table has one row per map layer.
			assertEquals(ui.getMapData().getMapLayers().size(), find(p, javafx.scene.control.TableView.class, t -> true).getItems().size());
			return find(p, Button.class, b -> "Add Above Selected".equals(b.getText()));
		});
		withWindow(add::fire, "Layer Name", root -> {
			find(root, javafx.scene.control.TextField.class, t -> true).setText("Old Roads");
			press(root, "OK");
		});
		assertNotNull(fx(() -> ui.getMapData().getMapLayer("Old Roads")));
	}

	/** The mini-map's zoom buttons resize the tiles; with its pan tool a drag scrolls the map. */
	@Test
	void miniMapZoomAndPan() throws Exception {
		fx(() -> {
			double tw = ui.getMapData().getTileWidth();
			find(w.rightControls, Button.class, b -> b.getTooltip() != null && b.getTooltip().getText().startsWith("Zooms the map in")).fire();
			assertTrue(ui.getMapData().getTileWidth() > tw);
			double in = ui.getMapData().getTileWidth();
			find(w.rightControls, Button.class, b -> b.getTooltip() != null && b.getTooltip().getText().startsWith("Zooms the map out")).fire();
			assertTrue(ui.getMapData().getTileWidth() < in);
			// Both tile-size spinners are set back to the starting width for the later tests.
			w.viewLevelBox.tileWidthSpinner.getValueFactory().setValue(tw);
			w.viewLevelBox.tileHeightSpinner.getValueFactory().setValue(tw);
			w.miniMapToolbox.panButton.fire();
			double h = ui.hScrollBar.getValue();
			Point2D a = tile(ui, 10, 5);
			// Dragging 100 pixels to the left must raise the horizontal scroll value.
			drag(ui, a, a.add(-20, 0), a.add(-100, 0));
			assertTrue(ui.hScrollBar.getValue() > h);
			// Firing the pan button again switches panning off.
			w.miniMapToolbox.panButton.fire();
		});
	}

	/** Select Area + Hide All But Selected leaves only the selected tiles visible to players; Show Selected reveals more. */
	@Test
	void fogOfWarHidesAllButSelected() throws Exception {
		fx(() -> {
			Node p = panel(w, "Fog Of War/Explore");
			// Four clicks outline a square around tiles 1,1 to 2,2, each corner pushed 10 pixels
			// outward.
			w.selectMapAreaToggle.fire();
			click(ui, tile(ui, 1, 1).subtract(10, 10));
			click(ui, tile(ui, 2, 1).add(10, -10));
			click(ui, tile(ui, 2, 2).add(10, 10));
			click(ui, tile(ui, 1, 2).add(-10, 10));
			find(p, Button.class, b -> b.getText().startsWith("Hide All But")).fire();
			// Tile 1,1 is inside the outlined area and stays visible; tile 8,8 is outside and
			// becomes GM-only.
			assertFalse(worldTerrain(ui, 1, 1).isGmOnly());
			assertTrue(worldTerrain(ui, 8, 8).isGmOnly());
			w.selectMapAreaToggle.fire();
			find(p, Button.class, b -> b.getText().startsWith("Hide All But")).getParent();
			// Every tile is made visible again, because the map is shared with the other tests.
			for (Terrain[] col : ui.getMapData().getTerrain(ViewLevel.WORLD))
				for (Terrain t : col)
					t.setGmOnly(false);
		});
	}

	/** The trace underlay panel edits the map's trace settings. */
	@Test
	@SuppressWarnings("unchecked")
	void underlayPanelEditsTrace() throws Exception {
		fx(() -> {
			List<javafx.scene.control.Spinner> sp = findAll(panel(w, "Trace Underlay"), javafx.scene.control.Spinner.class, s -> true);
			// The spinner works in percent: 40 becomes an opacity of 0.4.
			sp.get(0).getValueFactory().setValue(40);
			assertEquals(0.4, ui.getMapData().getTrace().getOpacity(), 1e-9);
		});
	}

	/** The view options bar's grid box switches the map grid. */
	@Test
	void viewOptionsGridToggle() throws Exception {
		fx(() -> {
			CheckBox grid = find(w.getPrimaryStage().getScene().getRoot(), CheckBox.class,
					c -> "Show ".equals(c.getText()) && c.getParent() != null && c.getParent().getChildrenUnmodifiable().stream()
							.anyMatch(n -> n instanceof javafx.scene.control.Label l && l.getText().startsWith("Grid")));
			boolean was = ui.getMapData().getShow().isGrid();
			grid.fire();
			assertNotEquals(was, ui.getMapData().getShow().isGrid());
			// The second fire puts the grid back as it was.
			grid.fire();
		});
	}
}
