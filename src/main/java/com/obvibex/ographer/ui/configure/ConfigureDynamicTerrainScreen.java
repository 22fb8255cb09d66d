/*
 * Runs a JavaFX dialog for editing dynamic terrain settings: for each terrain, a max point budget
 * and up to three feature match strings, each with a point cost. createGrid builds a left panel
 * for filtering and picking terrain types, plus a scrolling grid seeded from the map UI's
 * dynamicTerrainSettingMap. createGridRow appends one row per terrain and registers that row's
 * controls in seven maps keyed by terrain name. applyChanges reads those maps back into new
 * DynamicTerrainSetting objects and replaces the map UI's settings map. The bottom bar adds XML
 * save, which applies first and writes one TerrainFeatureMatches element per terrain, and XML
 * load, which parses that same shape, installs the settings and closes the window.
 */
package com.obvibex.ographer.ui.configure;

import com.obvibex.ographer.generator.world.DynamicTerrainSetting;
import com.obvibex.ographer.io.FileSaveLoad;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.dialog.StandardDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ConfigureDynamicTerrainScreen extends ConfigureScreen {

	// Per-terrain input controls, keyed by terrain name.
	Map<String, TextField> terrainToFeatureFilterTF1 = new HashMap<>();
	Map<String, TextField> terrainToFeatureFilterTF2 = new HashMap<>();
	Map<String, TextField> terrainToFeatureFilterTF3 = new HashMap<>();
	/**
	 * The spinner maps are TreeMaps, so iterating over them visits terrain names in sorted order;
	 * save depends on this, so file rows come out alphabetical by terrain name.
	 */
	Map<String, Spinner<Integer>> terrainToFeatureFilterSpinnerMax = new TreeMap<>();
	Map<String, Spinner<Integer>> terrainToFeatureFilterSpinner1 = new TreeMap<>();
	Map<String, Spinner<Integer>> terrainToFeatureFilterSpinner2 = new TreeMap<>();
	Map<String, Spinner<Integer>> terrainToFeatureFilterSpinner3 = new TreeMap<>();
	/**
	 * One grid holds every terrain row; row 0 is the header, so data rows start at index 1.
	 */
	GridPane gridPane = new GridPane();

	public ConfigureDynamicTerrainScreen(Worldographer ms)
	{
		super(ms, 1060, 400);
	}

	@Override
	public void setValues()
	{
		title = "Configure Dynamic Terrain";
		configureLabel = "";

		configureTitle = "Configure Dynamic Terrain Instructions";
		configureHeader = "Configure Dynamic Terrain Instructions";
		configureScreenHelpText = "<p>This window lets you configure 'dynamic' terrain--terrain which automatically adds features\n" +
				"to an 'Above Terrain Y-Ordered' layer on the map.</p>\n"
				+ "<p>Note: You must click 'apply' for the changes to take effect.</p>\n"
				+ "<p>'Save Configuration' performs an 'apply' before saving.</p>\n\n"
				+ "<h3>General Info</h3>\n"
				+ "<p>When placing terrain, select the 'Dynamic Terrain' button to use this functionality when placing\n"
				+ "terrain.  If that toggle button is on and the terrain you choose to place is listed in the Terrain\n"
				+ "section below, then any features that have the words in the 1st Match, 2nd Match, or 3rd Match columns\n"
				+ "will be added to the map to the 'Above Terrain Y-Ordered' map layer.  The number of features is limited\n"
				+ "by the 'Max Pts' field, and each match has a point value.</p>\n\n"
				+ "<p>For example, if a Deciduous Forest terrain type is added to the list of Dynamic Terrain, and the\n"
				+ "Max Points is 10, and 1st Match is 'Parchment Deciduous Forest Small' with 1st Pts set to 2, 2nd Match\n"
				+ "set to 'Parchment Deciduous Forest Medium' and 2nd Pts set to 4, and 3rd Match left empty, then the system\n"
				+ "will randomly select some features that have the words 'Parchment' 'Deciduous' 'Forest' as well as\n"
				+ "'Small' or 'Medium' such that it places up to 10 points word.  (Perhaps 2 Mediums of 4 points each and 1\n"
				+ "small for 2 more points totaling 10; or 5 small ones for 10 points.)\n\n\n"
				+ "<h3>Explanations For Each Field</h3>\n"
				+ "<ul>\n"
				+ "<li>Filter Terrain List/Update Matching Terrain: Type text here and click 'Update Matching Terrain' to limit the number of\n"
				+ "terrain types in the list of terrain below.</li>\n"
				+ "<li>Terrain List/Add Selected: Select a terrain type in the list, then click the 'Add Selected' button to\n"
				+ "add data rows to customize on the right side.</li>\n"
				+ "<li>Terrain: Name of terrain to make dynamic.</li>\n"
				+ "<li>Max Points: Total number of points to use to spend to place features.</li>\n"
				+ "<li>1st, 2nd, 3rd Match: These fields can have several words (word order and upper/lowercase doesn't matter) which will be used to filter features to use\n"
				+ "when placing dynamic terrain. Ex: 'Deciduous Forest' will match features named 'isometric forest deciduous a'\n"
				+ "as well as 'parchment deciduous forest' and 'parchment mountains deciduous forest'.  Add a '-'in front\n"
				+ "of a word to exclude that.  Also note that partial words also will filter.  So adding '-mountain' will\n"
				+ "exclude any feature with the word mountain or mountains.</li>\n"
				+ "<li>1st, 2nd, 3rd Pts: Use these selectors to specify the 'cost' of that feature being added to the map.</li>\n"
				+ "</ul>\n"
				+ "<h3>Load/Save/Close/Apply</h3>\n"
				+ "<ul>\n"
				+ "<li>Load Configuration: Load saved dynamic terrain configuration\n" +
					"data.</li>\n"
				+ "<li>Save Configuration: Save the current dynamic terrain configuration data. Implicitly calls\n" +
					"'Apply' in case there are unsaved changes.</li>\n"
				+ "<li>Close: Closes the dialog without saving.</li>\n"
				+ "<li>Apply: Stores the configuration changes for use with the map currently displayed.</li>"
				+ "</ul>";

	}

	@Override
	protected HBox createBottomBar()
	{
		// The load and save buttons go at child indices 2 to 4 of the base bar. List.add at an
		// index throws IndexOutOfBoundsException unless the base bar already holds at least two
		// children.
		HBox bottombar = super.createBottomBar();
		bottombar.setPadding(new Insets(3.0, 3.0, 3.0, 3.0));

		Button loadButton = new Button("Load Configuration");
		loadButton.setOnAction((ActionEvent event) ->
		{
			FileChooser fc = new FileChooser();
			FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(" XML (*.xml)", "*.xml");
			fc.getExtensionFilters().add(extFilter);

			File d = FileSaveLoad.getLastUsedDir();
			if (d != null)
				fc.setInitialDirectory(d);

			File f = fc.showOpenDialog(null);
			if (f != null)
			{
				try
				{
					FileInputStream fis = new FileInputStream(f);
					DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
					// Turning on this parser feature makes parse throw on any document with a
					// DOCTYPE declaration; that error lands in the catch below as a load error.
					documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
					InputSource inputSource = new InputSource();
					inputSource.setCharacterStream(new InputStreamReader(fis, StandardCharsets.UTF_8));
					Document doc = documentBuilder.parse(inputSource);
					// Each TerrainFeatureMatches element becomes one setting and one grid row; a
					// file with no such elements installs an empty settings map.
					NodeList nodes = doc.getElementsByTagName("TerrainFeatureMatches");

					Map<String, DynamicTerrainSetting> dynamicTerrainSettingMap = new TreeMap<>();

					for (int i = 0; i < nodes.getLength(); i++)
					{
						Element el = (Element) nodes.item(i);
						String terrain = el.getAttribute("Terrain");
						// getAttribute returns an empty string for a missing attribute, so a
						// missing max or pts attribute makes parseInt throw. In that case grid
						// rows already created for earlier elements stay, but the settings map is
						// not replaced.
						Integer max = Integer.parseInt(el.getAttribute("max"));
						String filter1 = el.getAttribute("filter1");
						Integer pts1 = Integer.parseInt(el.getAttribute("pts1"));
						String filter2 = el.getAttribute("filter2");
						Integer pts2 = Integer.parseInt(el.getAttribute("pts2"));
						String filter3 = el.getAttribute("filter3");
						Integer pts3 = Integer.parseInt(el.getAttribute("pts3"));

						DynamicTerrainSetting dts = new DynamicTerrainSetting();
						dts.setTerrainName(terrain);
						dts.setMaxPts(max);
						// Filters are keyed by their match text, so two identical match strings
						// collapse into one entry and the later point value wins. Three empty
						// match fields likewise leave a single "" entry holding pts3.
						HashMap<String, Integer> featureFilters = new HashMap<>();
						featureFilters.put(filter1, pts1);
						featureFilters.put(filter2, pts2);
						featureFilters.put(filter3, pts3);
						dts.setFeatureFilters(featureFilters);

						dynamicTerrainSettingMap.put(terrain, dts);
						createGridRow(terrain, max, filter1, pts1, filter2, pts2, filter3, pts3);
					}

					// The whole map is replaced, not merged, so terrains absent from the file lose
					// their dynamic settings.
					Worldographer.getMapUI().dynamicTerrainSettingMap = dynamicTerrainSettingMap;

					FileSaveLoad.updateLastUsedDir(f.getParentFile());

					// The window closes right after loading, so the new rows only appear when the
					// dialog is reopened and createGrid reseeds the grid from the installed map.
					primaryStage.close();
					StandardDialog.showDialog(worldographer.getPrimaryStage(), "Configuration Loaded",
							"Settlement Configuration Loaded", "Reopen the settlement configuration to see the changes",
							null, null);
				}
				catch (Exception e)
				{
					StandardDialog.showException(worldographer.getPrimaryStage(), "Error", "Error",
							"There was an error while loading your file.", "The stacktrace was:", e);
				}
			}
		});
		bottombar.getChildren().add(2, loadButton);

		Button saveButton = new Button("Save Configuration");
		saveButton.setOnAction((ActionEvent event) ->
		{
			// Applying first makes the map UI's settings match the controls being written, so a
			// saved file never differs from what is in effect.
			applyChanges(true);
			FileChooser fc = new FileChooser();
			FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(" XML (*.xml)", "*.xml");
			fc.getExtensionFilters().add(extFilter);

			File d = FileSaveLoad.getLastUsedDir();
			if (d != null)
				fc.setInitialDirectory(d);

			File f = fc.showSaveDialog(null);
			if (f != null)
			{
				try
				{
					String exportconfig = "<dynamicTerrain>\n";
					// Iterating the max-spinner map's keys gives alphabetical rows; each key must
					// also exist in the other six maps, which createGridRow guarantees by filling
					// all seven together.
					for (String terrain : terrainToFeatureFilterSpinnerMax.keySet()) {
						// Every text value goes through escapeXml so that quotes or angle brackets
						// in names or match words cannot end the attribute early. For example, a
						// match of 'big "oak"' is written as big &quot;oak&quot;.
						exportconfig += "<TerrainFeatureMatches Terrain=\"" + escapeXml(terrain) +
								"\" max=\"" + terrainToFeatureFilterSpinnerMax.get(terrain).getValue() +
								"\" filter1=\"" + escapeXml(terrainToFeatureFilterTF1.get(terrain).getText()) +
								"\" pts1=\"" + terrainToFeatureFilterSpinner1.get(terrain).getValue() +
								"\" filter2=\"" + escapeXml(terrainToFeatureFilterTF2.get(terrain).getText()) +
								"\" pts2=\"" + terrainToFeatureFilterSpinner2.get(terrain).getValue() +
								"\" filter3=\"" + escapeXml(terrainToFeatureFilterTF3.get(terrain).getText()) +
								"\" pts3=\"" + terrainToFeatureFilterSpinner3.get(terrain).getValue() + "\"/>\n";
					}

					FileOutputStream fos = new FileOutputStream(f);
					OutputStreamWriter w = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
					w.write("<?xml version='1.0' encoding='utf-8'?>\n");
					// The closing root tag is written after all rows, so the file is the XML
					// declaration, one dynamicTerrain root, and one self-closing element per
					// terrain.
					w.write(exportconfig + "</dynamicTerrain>");
					w.flush();
					w.close();

					FileSaveLoad.updateLastUsedDir(f.getParentFile());

					StandardDialog.showDialog(worldographer.getPrimaryStage(), "Configuration Saved",
							"Settlement Configuration Saved", "The settlement configuration was successfully saved.", null, null);
				}
				catch (Exception e)
				{
					StandardDialog.showException(worldographer.getPrimaryStage(), "Error", "Error",
							"There was an error while saving your file.", "The stacktrace was:", e);
				}
			}
		});
		bottombar.getChildren().add(3, saveButton);
		bottombar.getChildren().add(4,new Label("    "));

		return bottombar;
	}

	// Escapes text for use inside a double-quoted XML attribute.
	private static String escapeXml(String s)
	{
		if (s == null)
			return null;
		// The ampersand must be replaced first; otherwise the entities added by later replacements
		// would be escaped again. For example, "<" would become "&lt;" and then "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void loadCityDataAndShowDialog(InputStream is)
	{
		primaryStage.close();
		StandardDialog.showDialog(worldographer.getPrimaryStage(), "Configuration Loaded",
				"Settlement Configuration Loaded", "Reopen the settlement configuration to see the changes.", null, null);
	}

	@Override
	protected void applyChanges(boolean userInitiated)
	{
		// The settings map is rebuilt from scratch out of whatever rows the grid holds, so the map
		// UI ends up with exactly one setting per terrain that has a row.
		Map<String, DynamicTerrainSetting> dynamicTerrainSettingMap = new HashMap<>();

		// The TF1 map's keys drive the loop; the other maps are read with the same key, which
		// holds because createGridRow registers a terrain in all seven maps at once.
		for (String tName : terrainToFeatureFilterTF1.keySet()) {
			DynamicTerrainSetting dts = new DynamicTerrainSetting();
			dts.setTerrainName(tName);
			dts.setMaxPts(terrainToFeatureFilterSpinnerMax.get(tName).getValue());
			HashMap<String, Integer> featureFilters = new HashMap<>();
			featureFilters.put(terrainToFeatureFilterTF1.get(tName).getText(), terrainToFeatureFilterSpinner1.get(tName).getValue());
			featureFilters.put(terrainToFeatureFilterTF2.get(tName).getText(), terrainToFeatureFilterSpinner2.get(tName).getValue());
			featureFilters.put(terrainToFeatureFilterTF3.get(tName).getText(), terrainToFeatureFilterSpinner3.get(tName).getValue());
			dts.setFeatureFilters(featureFilters);

			dynamicTerrainSettingMap.put(tName, dts);
		}

		Worldographer.getMapUI().dynamicTerrainSettingMap = dynamicTerrainSettingMap;
	}

	@Override
	protected Node createGrid()
	{
		VBox left = new VBox();
		Label terrainLabel = new Label("Filter Terrain List:");
		TextField terrainTF = new TextField("");
		Button terrainButton = new Button("Update Matching Terrain");
		left.getChildren().add(terrainLabel);
		left.getChildren().add(terrainTF);
		left.getChildren().add(terrainButton);
		ListView<String> terrainListView = new ListView<>();
		terrainListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// Terrain.terrainTypes keys fill the list at start-up, so before the first filter it shows
		// every terrain type, in that map's key order.
		terrainListView.getItems().addAll(Terrain.terrainTypes.keySet());
		left.getChildren().add(terrainListView);
		Button addSelectedButton = new Button("Add Selected");
		left.getChildren().add(addSelectedButton);

		BorderPane bp = new BorderPane();
		bp.setPadding(new Insets(3.0, 3.0, 3.0, 3.0));
		bp.setLeft(left);

		gridPane.add(new Label("Terrain    "), 0, 0);
		gridPane.add(new Label("Max Pts  "), 1, 0);
		gridPane.add(new Label("1st Match    "), 2, 0);
		gridPane.add(new Label("1st Pts  "), 3, 0);
		gridPane.add(new Label("2nd Match    "), 4, 0);
		gridPane.add(new Label("2nd Pts  "), 5, 0);
		gridPane.add(new Label("3rd Match    "), 6, 0);
		gridPane.add(new Label("3rd Pts"), 7, 0);

		// Existing settings seed the grid. Each setting becomes a row, and missing filters fall
		// back to empty text with 1 point.
		for (String key : Worldographer.getMapUI().dynamicTerrainSettingMap.keySet()) {
			DynamicTerrainSetting dts = Worldographer.getMapUI().dynamicTerrainSettingMap.get(key);

			// The filter strings are taken in the feature-filter map's key iteration order, so
			// which string lands in the 1st, 2nd or 3rd column follows that map and not the order
			// in which they were entered.
			Object[] filters = dts.getFeatureFilters().keySet().toArray();
			createGridRow(key, dts.getMaxPts(),
					filters.length > 0 ?  (String)filters[0] : "", filters.length > 0 ? dts.getFeatureFilters().get(filters[0]) : 1,
					filters.length > 1 ?  (String)filters[1] : "", filters.length > 1 ? dts.getFeatureFilters().get(filters[1]) : 1,
					filters.length > 2 ?  (String)filters[2] : "", filters.length > 2 ? dts.getFeatureFilters().get(filters[2]) : 1);
		}

		ScrollPane sp = new ScrollPane(gridPane);
		bp.setCenter(sp);

		terrainButton.setOnAction(event ->
		{
			terrainListView.getItems().clear();
			// The filter text is lower-cased and split on single spaces, and a terrain is kept
			// only if its lower-cased name contains every token. For example, "dec for" keeps
			// "Deciduous Forest". Empty text, or doubled spaces, yields an empty token, which
			// matches every name. A leading '-' has no special meaning here and is matched
			// literally.
			String[] matchCriteria = terrainTF.getText().toLowerCase().split(" ");
			for (String tName : Terrain.terrainTypes.keySet()) {
				String tNameLower = tName.toLowerCase();
				boolean match = true;
				for (String matchFactor : matchCriteria) {
					if (!tNameLower.contains(matchFactor)) {
						match = false;
						break;
					}
				}
				if (match)
					terrainListView.getItems().add(tName);
			}
		});

		addSelectedButton.setOnAction(event ->
		{
			List<String> terrainList = terrainListView.getSelectionModel().getSelectedItems();
			// New rows default to 10 max points with costs of 6, 3 and 1. Adding a terrain that
			// already has a row adds a second grid row, while the seven maps then point only at
			// the newest controls.
			for (String tName : terrainList)
				createGridRow(tName, 10,	"", 6, "", 3, "", 1);
		});

		return bp;
	}

	/**
	 * Adds a grid row for one terrain with the columns:
	 * Terrain,Max Pts,1st Match,1st Pts,2nd Match,2nd Pts,3rd Match,3rd Pts
	 *
	 * @param tName
	 * @param initialMax
	 * @param filter1
	 * @param pts1
	 * @param filter2
	 * @param pts2
	 * @param filter3
	 * @param pts3
	 */
	public void createGridRow(String tName, int initialMax, String filter1, int pts1,
			String filter2, int pts2, String filter3, int pts3)
	{
		// getRowCount includes the header, so the first data row goes at index 1, the next at 2,
		// and so on.
		int row = gridPane.getRowCount();

		gridPane.add(new Label(tName), 0, row);
		// Max points are limited to the range 1 to 20.
		Spinner<Integer> total = new Spinner<>(1, 20, initialMax);
		terrainToFeatureFilterSpinnerMax.put(tName, total);
		total.setMaxWidth(70.);
		gridPane.add(total , 1, row);

		TextField featureFieldTF1 = new TextField(filter1);
		terrainToFeatureFilterTF1.put(tName, featureFieldTF1);
		gridPane.add(featureFieldTF1, 2, row);
		// Each match cost is limited to the range 1 to 10, so the default 10-point budget affords
		// at least one feature of any cost.
		Spinner<Integer> spinner1 = new Spinner<>(1, 10, pts1);
		spinner1.setMaxWidth(70.);
		terrainToFeatureFilterSpinner1.put(tName, spinner1);
		gridPane.add(spinner1, 3, row);

		TextField featureFieldTF2 = new TextField(filter2);
		terrainToFeatureFilterTF2.put(tName, featureFieldTF2);
		gridPane.add(featureFieldTF2, 4, row);
		Spinner<Integer> spinner2 = new Spinner<>(1, 10, pts2);
		spinner2.setMaxWidth(70.);
		terrainToFeatureFilterSpinner2.put(tName, spinner2);
		gridPane.add(spinner2, 5, row);

		TextField featureFieldTF3 = new TextField(filter3);
		terrainToFeatureFilterTF3.put(tName, featureFieldTF3);
		gridPane.add(featureFieldTF3, 6, row);
		Spinner<Integer> spinner3 = new Spinner<>(1, 10, pts3);
		spinner3.setMaxWidth(70.);
		terrainToFeatureFilterSpinner3.put(tName, spinner3);
		gridPane.add(spinner3, 7, row);
	}
}
