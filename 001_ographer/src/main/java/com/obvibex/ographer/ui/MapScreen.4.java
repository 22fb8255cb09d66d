package com.obvibex.ographer.ui;

import com.obvibex.ographer.model.Feature;
import com.obvibex.ographer.model.HexOrientation;
import com.obvibex.ographer.model.MapData;
import com.obvibex.ographer.model.MapLabel;
import com.obvibex.ographer.model.MapProjection;
import com.obvibex.ographer.model.MapShape;
import com.obvibex.ographer.model.Terrain;
import com.obvibex.ographer.model.TextureType;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.geometry.Point2D;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MapScreen extends Application {
	private MapData mapData;
	MapUI mapUI = null;
	boolean undoEnabled = true;
	CheckBox featuresPlaceFreelyCB;
	CheckBox featuresHideTerrainIconCB;
	CheckBox featuresScaleHtCB;
	CheckBox featuresOverrideColorCB;
	CheckBox featuresGMOnlyCB;
	CheckBox featuresFillHexBottomCB;
	ColorPicker featuresOverrideColorBGCP;
	ColorPicker featuresLabelColorCP;
	ColorPicker featuresLabelOutlineColorCP;
	Spinner<Double> featuresScaleSpinner;
	Spinner<Double> featuresScaleHtSpinner;
	Spinner<Double> featuresRotateSpinner;
	Spinner<Double> featuresLabelScale;
	CheckBox featureLabelOutline;
	CheckBox featuresLabelBold;
	CheckBox featuresLabelItalic;
	ComboBox<String> featureLabelStyleCombo;
	ComboBox<String> featuresLabelFontCombo;
	TextField featuresTagsTF;
	TextField featuresLabelTF;
	CheckBox shapesSnapCB;
	CheckBox shapesGMOnlyCB;
	RadioButton shapesNoFillCB;
	RadioButton shapesColorFillFB;
	RadioButton shapesTextureFillFB;
	RadioButton shapesColorStrokeFB;
	RadioButton shapesTextureStrokeFB;
	ColorPicker shapesFillCP;
	ColorPicker shapesStrokeCP;
	Spinner<Double> shapesOpacitySpinner;
	Spinner<Double> strokeWidthSpinner;
	ComboBox<MapData.Layer> shapesLayerCombo = new ComboBox(FXCollections.observableArrayList(layers));
	ComboBox<TextureType> shapesTextureStrokeCombo;
	ComboBox<TextureType> shapesTextureFillCombo;
	TextField shapesTagsTF;
	ComboBox<StrokeLineCap> strokeLineCapCombo;
	ComboBox<StrokeLineJoin> strokeLineJoinCombo;
	ComboBox<MapShape.StrokeType> strokeTypeCombo;
	Spinner<Double> arcStartSpinner;
	Spinner<Double> arcExtentSpinner;
	ComboBox<ArcType> arcTypeCombo = new ComboBox(FXCollections.observableArrayList(ArcType.values()));
	CheckBox shapeDropShadowCB;
	CheckBox shapeInnerShadowCB;
	CheckBox shapeBoxBlurCB;
	Spinner<Double> shapeDropShadowSpreadTF;
	Spinner<Double> shapeDropShadowRadiusTF;
	Spinner<Double> shapeDropShadowOffsetXTF;
	Spinner<Double> shapeDropShadowOffsetYTF;
	ColorPicker shapeDropShadowCP;
	Spinner<Double> shapeInnerShadowChokeTF;
	Spinner<Double> shapeInnerShadowRadiusTF;
	Spinner<Double> shapeInnerShadowOffsetXTF;
	Spinner<Double> shapeInnerShadowOffsetYTF;
	ColorPicker shapeInnerShadowCP;
	Spinner<Double> shapeBoxBlurWidthTF;
	Spinner<Double> shapeBoxBlurHeightTF;
	Spinner<Integer> shapeBoxBlurIterTF;
	TextArea labelTA;
	ColorPicker labelColorBGCP;
	ColorPicker labelOutlineColorBGCP;
	Spinner<Double> labelScaleSpinner;
	Spinner<Double> labelRotateSpinner;
	CheckBox labelOutlineCB;
	CheckBox labelGMOnlyCB;
	CheckBox labelBoldCB;
	CheckBox labelItalicCB;
	CheckBox labelWorldCB;
	CheckBox labelContinentCB;
	CheckBox labelKingdomCB;
	CheckBox labelProvinceCB;
	TextField labelTagsTF;
	ComboBox<String> styleCombo;
	ComboBox<String> labelFontCombo;

	private void readFeatures(Map<String, Object> data, Document doc) {
		NodeList fs = doc.getElementsByTagName("feature");
		List<Feature> features = new ArrayList<>();

		for (int i = 0; i < fs.getLength(); i++) {
			Element f = (Element) fs.item(i);
			// getAttribute returns "" for a missing attribute, so a missing number makes parsing
			// throw. A missing boolean flag parses as false.
			double x = Double.valueOf(f.getAttribute("x"));
			double y = Double.valueOf(f.getAttribute("y"));
			String type = f.getAttribute("type");
			double rotate = Double.parseDouble(f.getAttribute("rotate"));
			double scale = Double.parseDouble(f.getAttribute("scale"));
			double scaleHt = Double.parseDouble(f.getAttribute("scaleHt"));

			String tags = f.getAttribute("tags");
			
			boolean isWorld = Boolean.parseBoolean(f.getAttribute("isWorld"));
			boolean isContinent = Boolean.parseBoolean(f.getAttribute("isContinent"));
			boolean isKingdom = Boolean.parseBoolean(f.getAttribute("isKingdom"));
			boolean isProvince = Boolean.parseBoolean(f.getAttribute("isProvince"));
			
			// saveFile writes the override color as the "color" attribute
			String overrideColorString = f.getAttribute("color");
			Color overrideColor = null;
			// The literal "null" matches what saveFile writes when a feature has no override
			// color. An empty string covers files that lack the attribute. The value holds four
			// comma-separated doubles in the range 0 to 1, in the order red, green, blue, opacity,
			// for example "1.0,0.0,0.0,1.0".
			if(overrideColorString != null && !"".equals(overrideColorString) && !"null".equals(overrideColorString)) {
				String[] vals = overrideColorString.split(",");
				overrideColor = new Color(Double.parseDouble(vals[0]), Double.parseDouble(vals[1]), Double.parseDouble(vals[2]), Double.parseDouble(vals[3]));
			}
			boolean isGMOnly = Boolean.parseBoolean(f.getAttribute("isGMOnly"));
			
			boolean isPlaceFreely = Boolean.parseBoolean(f.getAttribute("isPlaceFreely"));
			boolean isHideTerrainIcon = Boolean.parseBoolean(f.getAttribute("isHideTerrainIcon"));
			boolean isFillHexBottom = Boolean.parseBoolean(f.getAttribute("isFillHexBottom"));
			
			Feature feature = new Feature(type, isPlaceFreely, isHideTerrainIcon, isGMOnly, isFillHexBottom, rotate, overrideColor, scale, scaleHt, null, tags, isWorld, isContinent, isKingdom, isProvince);
			// Labels are searched among the descendants of this feature element only, so each
			// feature gets its own label.
			readLabels(data, f.getElementsByTagName("label"), feature);
			// Only the world-level location is stored in the file, so only that level is restored
			// here.
			feature.setLocation(MapData.ViewLevel.WORLD, x, y);

			features.add(feature);

		}
		// An empty file gives an empty list, not a missing key.
		data.put("features", features);
	}

	private void readTerrain(Map<String, Object> data, Document doc) {
		NodeList tilesnode = doc.getElementsByTagName("tiles");
		Element el = (Element) tilesnode.item(0);
		int w = Integer.valueOf(el.getAttribute("tilesWide"));
		int h = Integer.valueOf(el.getAttribute("tilesHigh"));

		// The grid is indexed [x][y] to match the tile attributes written by saveFile. A tile
		// outside tilesWide by tilesHigh throws, and a cell with no tile element stays null.
		Terrain[][] t = new Terrain[w][h];
		NodeList tiles = el.getElementsByTagName("tile");
		for (int i = 0; i < tiles.getLength(); i++) {
			Element tile = (Element) tiles.item(i);
			int x = Integer.valueOf(tile.getAttribute("x"));
			int y = Integer.valueOf(tile.getAttribute("y"));
			t[x][y] = new Terrain(tile.getAttribute("type"));
		}

		// Hex size, orientation, projection and the other settings below are not saved in the
		// file. Every loaded map gets these same fixed values.
		data.put("terrain", t);
		data.put("hexWidth", 173.00);
		data.put("hexHeight", 100.00);
		data.put("hexOrientation", HexOrientation.COLUMNS);
		data.put("triangleSize", 10);
		data.put("mapProjection", MapProjection.FLAT);
		data.put("generateOneTerrain", false);
		data.put("solidTerrain", null);
		data.put("iconStyle", SetupScreen.TerrainStyle.Isometric);
		data.put("notes", new HashMap<>());

	}

	private void updateLastUsedDir(File dir) {
		// This node path must match the one in getLastUsedDir, or the saved directory will not be
		// found.
		Preferences prefs = Preferences.userRoot().node("com/obvibex/hexographer2");
		prefs.put("lastUsedDir", dir.getAbsolutePath());
		try {
			// A failed flush is only printed, and the value may not persist across runs.
			prefs.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private File getLastUsedDir() {
		Preferences prefs = Preferences.userRoot().node("com/obvibex/hexographer2");
		// Returns null when no directory has been stored yet.
		String f = prefs.get("lastUsedDir", null);
		if (f != null) {
			return new File(f);
		}
		else {
			return null;
		}
	}	

	private void saveFile(File file) {
		// The remembered directory is updated before writing, even if the write later fails.
		updateLastUsedDir(file.getParentFile());
		StringBuilder sb = new StringBuilder("<map>\n");
		Terrain[][] t = mapData.getTerrain(MapData.ViewLevel.WORLD);
		// The terrain grid must have at least one column, because the height is read from t[0].
		sb.append("<tiles level=\"world\" tilesWide=\"" + t.length + "\" tilesHigh=\"" + t[0].length + "\">\n");
		for (int i = 0; i < t.length; i++) {
			for (int j = 0; j < t[i].length; j++) {
				// Tiles are written column by column. Each cell must be non-null.
				sb.append("<tile x=\"" + i + "\" y=\"" + j + "\" type=\"" + t[i][j].getTypeName() + "\"/>\n");
			}
		}
		sb.append("</tiles>\n");

		sb.append("<features>\n");
		for (Feature f : mapData.getFeatures()) {
			Point2D loc = f.getLocation(MapData.ViewLevel.WORLD);
			// Type names, style and font are written without escaping. Only tags and label text
			// pass through escapeXml.
			sb.append("<feature type=\"" + f.getTypeName() + "\" x=\"" + loc.getX() + "\" y=\"" + loc.getY()
					+ "\" rotate=\"" + f.getRotate() + "\"");
			sb.append(" scale=\"" + f.getScale() + "\" scaleHt=\"" + f.getScaleHt() + "\" tags=\"" + escapeXml(f.getTags()) + "\"");
			
			// An absent override color is written as "null", which readFeatures treats as no
			// color.
			if(f.getOverrideColor() != null)
				sb.append(" color=\"" + f.getOverrideColor().getRed() + "," + f.getOverrideColor().getGreen() + "," + f.getOverrideColor().getBlue() + ","+ f.getOverrideColor().getOpacity() + "\"");
			else
				sb.append(" color=\"null\"");
			
			sb.append(" isGMOnly=\"" + f.isGMOnly() + "\" isPlaceFreely=\"" + f.isPlaceFreely() + "\"");
			sb.append(" isWorld=\"" + f.isWorld() + "\" isContinent=\"" + f.isContinent() + "\" isKingdom=\"" + f.isKingdom() + "\" isProvince=\"" + f.isProvince() + "\"");
			sb.append(" isFillHexBottom=\"" + f.isFillHexBottom() + "\" isHideTerrainIcon=\"" + f.isHideTerrainIcon() + "\">\n");
			// A feature label is nested inside its feature element, which is how readFeatures
			// finds it again.
			if (f.getLabel() != null)
				sb.append(getLabelXML(f.getLabel()));

			sb.append("</feature>\n");
		}
		sb.append("</features>\n");

		sb.append("<labels>\n");
		for (MapLabel ml : mapData.getMapLabels()) {
			sb.append(getLabelXML(ml));
		}
		sb.append("</labels>\n");

		sb.append("<shapes>\n");
		for (MapShape ms : mapData.getShapes()) {
			sb.append(ms.getXMLString());
		}
		sb.append("</shapes>\n");

		sb.append("</map>");

		// A write failure is only printed. The caller gets no signal that the file was not saved.
		try (BufferedWriter w = new BufferedWriter(new FileWriter(file))){
			w.write(sb.toString());			 
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// escapes user text so it cannot break the saved XML
	private static String escapeXml(String s) {
		if (s == null)
			return null;
		// The ampersand is replaced first so that the entities added by the later replacements are
		// not escaped a second time. A null input stays null and is written as the text "null".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private String getLabelXML(MapLabel ml) {
		// Labels without a world location are written with x and y equal to -1.
		Point2D loc = ml.getLocation(MapData.ViewLevel.WORLD, -1, -1);
		StringBuilder sb = new StringBuilder("<label ");
		sb.append(" x=\"" + (loc != null ? loc.getX() : -1) + "\" y=\"" + (loc != null ? loc.getY() : -1) + "\" style=\"" + ml.getStyle() + "\" fontFace=\"" + ml.getFontFace() + "\"");
		// Colors use the same four-part, comma-separated format as feature override colors, and
		// "null" means absent.
		if(ml.getColor() != null)
			sb.append(" color=\"" + ml.getColor().getRed() + "," + ml.getColor().getGreen() + "," + ml.getColor().getBlue() + ","+ ml.getColor().getOpacity() + "\"");
		else
			sb.append(" color=\"null\"");

		if(ml.getOutlineColor() != null)
			sb.append(" outlineColor=\"" + ml.getOutlineColor().getRed() + "," + ml.getOutlineColor().getGreen() + "," + ml.getOutlineColor().getBlue() + ","+ ml.getOutlineColor().getOpacity() + "\"");
		else
			sb.append(" outlineColor=\"null\"");

		sb.append(" rotate=\"" + ml.getRotate() + "\" scale=\"" + ml.getScale() + "\"");
		sb.append(" isBold=\"" + ml.isBold() + "\" isItalic=\"" + ml.isItalic() + "\"");
		sb.append(" isWorld=\"" + ml.isWorld() + "\" isContinent=\"" + ml.isContinent() + "\" isKingdom=\"" + ml.isKingdom() + "\" isProvince=\"" + ml.isProvince() + "\"");
		// The label text is the element content, not an attribute.
		sb.append(" isGMOnly=\"" + ml.isGMOnly() + "\" tags=\"" + escapeXml(ml.getTags()) + "\">" + escapeXml(ml.getText()) + "</label>\n");
		return sb.toString();
	}

	private void updateSelectionControls() {
		// Controls are filled from the model with undoEnabled off, so change listeners that check
		// it do not record these programmatic updates as user edits. Every exit must set it back
		// to true, including the early return below.
		undoEnabled = false;

		Object o = mapUI.getSelection();
		if(o == null) {
			// With nothing selected, the shape currently being drawn supplies the control values.
			o = mapUI.currentShape;			
		}
		
		if(o == null) {
			undoEnabled = true;
			return;//nothing is selected
		}

		// The checks are not exclusive, so an object matching several types would fill every
		// matching group of controls.
		if(o instanceof Feature) {
			Feature f = (Feature) o;
			featuresHideTerrainIconCB.setSelected(f.isHideTerrainIcon());
			featuresPlaceFreelyCB.setSelected(f.isPlaceFreely());
			featuresOverrideColorCB.setSelected(f.getOverrideColor() != null);
			// An absent override color sets the picker value to null.
			featuresOverrideColorBGCP.setValue(f.getOverrideColor());
			featuresFillHexBottomCB.setSelected(f.isFillHexBottom());
			featuresScaleSpinner.getValueFactory().setValue(f.getScale());
			// A scaleHt of -1 means no separate height scale. The spinner is then left at its
			// previous value, and only the checkbox is cleared.
			if(f.getScaleHt() == -1) {
				featuresScaleHtCB.setSelected(false);
			}
			else {
				featuresScaleHtCB.setSelected(true);
				featuresScaleHtSpinner.getValueFactory().setValue(f.getScaleHt());
			}	
			featuresRotateSpinner.getValueFactory().setValue(f.getRotate());
			featuresGMOnlyCB.setSelected(f.isGMOnly());
			featuresTagsTF.setText(f.getTags());
			featuresLabelTF.setText(f.getLabel().getText());
			featureLabelStyleCombo.setValue(f.getLabel().getStyle());
			featuresLabelFontCombo.setValue(f.getLabel().getFontFace());
			
			featuresLabelColorCP.setValue(f.getLabel().getColor());
			featureLabelOutline.setSelected(f.getLabel().getOutlineColor() != null);			
			featuresLabelOutlineColorCP.setValue(f.getLabel().getOutlineColor());			
			featuresLabelScale.getValueFactory().setValue(f.getLabel().getScale());			
			featuresLabelBold.setSelected(f.getLabel().isBold());
			featuresLabelItalic.setSelected(f.getLabel().isItalic());
		}
		if(o instanceof MapLabel) {
			MapLabel ml = (MapLabel) o;
			labelTA.setText(ml.getText());
			labelColorBGCP.setValue(ml.getColor());
			labelOutlineCB.setSelected(ml.getOutlineColor() != null);			
			labelOutlineColorBGCP.setValue(ml.getOutlineColor());
			labelScaleSpinner.getValueFactory().setValue(ml.getScale());

			labelRotateSpinner.getValueFactory().setValue(ml.getRotate());
			labelGMOnlyCB.setSelected(ml.isGMOnly());
			labelBoldCB.setSelected(ml.isBold());
			labelItalicCB.setSelected(ml.isItalic());
			labelWorldCB.setSelected(ml.isWorld());
			labelContinentCB.setSelected(ml.isContinent());
			labelKingdomCB.setSelected(ml.isKingdom());
			labelProvinceCB.setSelected(ml.isProvince());
			labelTagsTF.setText(ml.getTags());

			// Fonts and styles are selected by value. A value not in the combo's items leaves the
			// selection unchanged.
			labelFontCombo.getSelectionModel().select(ml.getFontFace());
			styleCombo.getSelectionModel().select(ml.getStyle());
		}
		if(o instanceof MapShape) {
			MapShape ms = (MapShape) o;
			shapesSnapCB.setSelected(ms.isSnapVertices());
			shapesGMOnlyCB.setSelected(ms.isGmOnly());
			// Each fill radio button follows the runtime type of the paint: null means no fill,
			// Color means color fill and ImagePattern means texture fill.
			shapesNoFillCB.setSelected(ms.getShape().getFill() == null);
			shapesColorFillFB.setSelected(ms.getShape().getFill() instanceof Color);
			shapesTextureFillFB.setSelected(ms.getShape().getFill() instanceof ImagePattern);

			shapesColorStrokeFB.setSelected(ms.getShape().getStroke() instanceof Color);
			shapesTextureStrokeFB.setSelected(ms.getShape().getStroke() instanceof ImagePattern);

			// The color pickers and texture combos are updated only when the paint is of the
			// matching type. Otherwise they keep whatever the last selection set.
			if(ms.getShape().getFill() instanceof Color)
				shapesFillCP.setValue((Color) ms.getShape().getFill());

			if(ms.getShape().getStroke() instanceof Color)
				shapesStrokeCP.setValue((Color) ms.getShape().getStroke());

			// Opacity is stored in the range 0 to 1 and shown as a percentage, so 0.5 shows as 50.
			shapesOpacitySpinner.getValueFactory().setValue(ms.getShape().getOpacity() * 100);
			// The spinner shows the stroke width multiplied by 346, so a stored width of 0.01
			// shows as 3.46. Code that writes the spinner back to the shape has to divide by the
			// same factor.
			strokeWidthSpinner.getValueFactory().setValue(ms.getShape().getStrokeWidth() * 346);

			shapesLayerCombo.getSelectionModel().select(ms.getMapLayer());

			if(ms.getShape().getStroke() instanceof ImagePattern)
				shapesTextureStrokeCombo.getSelectionModel().select(ms.getStrokeTexture());

			if(ms.getShape().getFill() instanceof ImagePattern)
				shapesTextureFillCombo.getSelectionModel().select(ms.getFillTexture());

			shapesTagsTF.setText(ms.getTags());

			strokeLineCapCombo.getSelectionModel().select(ms.getShape().getStrokeLineCap());
			strokeLineJoinCombo.getSelectionModel().select(ms.getShape().getStrokeLineJoin());
			strokeTypeCombo.getSelectionModel().select(ms.getStrokeType());

			// The arc controls change only for an Arc shape. For other shapes they keep stale
			// values.
			if(ms.getShape() instanceof Arc) {
				arcStartSpinner.getValueFactory().setValue(((Arc)ms.getShape()).getStartAngle());
				arcExtentSpinner.getValueFactory().setValue(((Arc)ms.getShape()).getLength());
				arcTypeCombo.getSelectionModel().select(((Arc)ms.getShape()).getType());
			}

			shapeDropShadowCB.setSelected(ms.isDropShadow());
			shapeInnerShadowCB.setSelected(ms.isInnerShadow());
			shapeBoxBlurCB.setSelected(ms.isBoxBlur());

			shapeDropShadowSpreadTF.getValueFactory().setValue(ms.getDsSpread());
			shapeDropShadowRadiusTF.getValueFactory().setValue(ms.getDsRadius());
			shapeDropShadowOffsetXTF.getValueFactory().setValue(ms.getDsOffsetX());
			shapeDropShadowOffsetYTF.getValueFactory().setValue(ms.getDsOffsetY());
			shapeDropShadowCP.setValue(ms.getDsColor());

			shapeInnerShadowChokeTF.getValueFactory().setValue(ms.getInsChoke());
			shapeInnerShadowRadiusTF.getValueFactory().setValue(ms.getInsRadius());
			shapeInnerShadowOffsetXTF.getValueFactory().setValue(ms.getInsOffsetX());
			shapeInnerShadowOffsetYTF.getValueFactory().setValue(ms.getInsOffsetY());
			shapeInnerShadowCP.setValue(ms.getInsColor());

			shapeBoxBlurWidthTF.getValueFactory().setValue(ms.getBbWidth());
			shapeBoxBlurHeightTF.getValueFactory().setValue(ms.getBbHeight());
			shapeBoxBlurIterTF.getValueFactory().setValue(ms.getBbIterations());
		}
		undoEnabled = true;
	}
}
