package com.obvibex.ographer.ui;

import com.obvibex.ographer.model.Feature;
import com.obvibex.ographer.model.MapData;
import com.obvibex.ographer.model.MapLabel;
import com.obvibex.ographer.model.MapLogic;
import com.obvibex.ographer.model.MapShape;
import com.obvibex.ographer.model.TextureType;
import com.obvibex.ographer.model.UndoRedoHandler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.application.Application;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Polygon;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Main map window. It builds the menu bar and reads and writes map files, handing parsed file data
 * to startNewMap as a key-to-object map.
 */
public class MapScreen extends Application {

	private MapData mapData;

    MapUI mapUI = null;
    UndoRedoHandler undoRedoHandler;
	
    /**
     * Builds the File, Edit, Tools and Help menus and returns them wrapped in a VBox so the caller
     * can stack the bar above other content. A MenuItem appears only if it is added to a menu's
     * item list. Its accelerator fires only while it is in the bar.
     */
    private VBox createMenuBar() {
    	MenuBar menuBar = new MenuBar();

        Menu menuFile = new Menu("File");
        Menu menuEdit = new Menu("Edit");
        Menu menuTools = new Menu("Tools");
        Menu menuHelp = new Menu("Help");
        menuBar.getMenus().addAll(menuFile, menuEdit, menuTools, menuHelp);
        
        VBox box = new VBox();
        box.getChildren().addAll(menuBar);

        MenuItem newMap = new MenuItem("New");
        newMap.setAccelerator(new KeyCodeCombination(KeyCode.N, KeyCombination.ALT_DOWN));
        newMap.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
            	// Each New opens a separate setup stage that holds this screen, so the setup can
            	// hand its result back here.
            	Stage stage= new Stage();
        		SetupScreen ss = new SetupScreen(MapScreen.this);
        		ss.start(stage);
        		stage.show();
            }
        });
        
        MenuItem openMap = new MenuItem("Open");
        openMap.setAccelerator(new KeyCodeCombination(KeyCode.O, KeyCombination.ALT_DOWN));
        openMap.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
            	// Open starts in the last used directory. Save and Export do not set one, so they
            	// open in the platform default.
            	File d = getLastUsedDir();
            	FileChooser fc = new FileChooser();
            	fc.setInitialDirectory(d);
            	File f = fc.showOpenDialog(null);
            	if( f != null ) {
            		loadFile(f);
            	}
            }
        });

        MenuItem saveMap = new MenuItem("Save");
        saveMap.setAccelerator(new KeyCodeCombination(KeyCode.S, KeyCombination.ALT_DOWN));
        saveMap.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
            	FileChooser fc = new FileChooser();
            	File f = fc.showSaveDialog(null);
            	if( f != null ) {
            		saveFile(f);
            	}
            }
        });
        
        MenuItem exportMap = new MenuItem("Export");
        exportMap.setAccelerator(new KeyCodeCombination(KeyCode.E, KeyCombination.ALT_DOWN));
        exportMap.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
            	FileChooser fc = new FileChooser();
            	File f = fc.showSaveDialog(null);
            	if( f != null ) {
            		exportImage(f);
            	}
            }
        });
        
        MenuItem exit = new MenuItem("Exit");
        exit.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
            	// Ends the JVM at once with status 0. Unsaved changes are not checked.
            	System.exit(0);
            }
        });
        
        menuFile.getItems().addAll(newMap, exit);

		// undo redo
		MenuItem undoItem = new MenuItem("Undo");
		undoItem.setAccelerator(new KeyCodeCombination(KeyCode.Z, KeyCombination.CONTROL_DOWN));
		undoItem.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
            	// Undo and redo can change or remove what is selected, so the selection controls
            	// are refreshed after each one.
            	undoRedoHandler.handleUndo(t);
              	updateSelectionControls();
            }
		});

		MenuItem redoItem = new MenuItem("Redo");
		redoItem.setAccelerator(new KeyCodeCombination(KeyCode.Y, KeyCombination.CONTROL_DOWN));
		redoItem.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
            	undoRedoHandler.handleRedo(t);
              	updateSelectionControls();
            }
		});
		menuEdit.getItems().addAll(undoItem,redoItem);


        MenuItem genRiversItem = new MenuItem("Generate Rivers");
        genRiversItem.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
        		Dialog<ButtonType> d = new Dialog<ButtonType>();
		    	d.setTitle("Generate Rivers");
		    	d.setHeaderText("Enter the number of rivers to add.");
		    	
		    	GridPane grid = new GridPane();
		    	grid.setHgap(10);
		    	grid.setVgap(10);
		    	grid.setPadding(new Insets(10,10,10,10));

		    	grid.add(new Label("# Rivers:"), 0, 0);

		    	// Accepts 1 to 400 rivers and starts at 10. Because the spinner is editable, typed
		    	// text is committed through the spinner's value factory.
		    	Spinner<Integer> riversSpinner = new Spinner<Integer>(1, 400, 10);
		    	riversSpinner.setEditable(true);
		    	grid.add(riversSpinner, 1, 0);

		    	d.getDialogPane().setContent(grid);
		    	ButtonType yes = new ButtonType("OK");
		    	ButtonType cancel = new ButtonType("Cancel");
		    	d.getDialogPane().getButtonTypes().addAll(yes, cancel);
		    	
		    	Optional<ButtonType> result = d.showAndWait();
		    	// Closing the dialog without a button gives an empty result, and Cancel is a
		    	// different ButtonType. Rivers are added only when OK is pressed.
		    	if (result.isPresent() && result.get() == yes) {
		    		// Rivers are generated from the terrain of the level being viewed and appended
		    		// to the existing shapes. They do not replace them.
		    		mapData.getShapes().addAll(MapLogic.addRivers(mapData.getTerrain(mapUI.viewLevel),
		    				mapData.getHexOrientation(), 346.0, 300.0, riversSpinner.getValue()));
		    		mapUI.draw();
		    	}
            }
        });

        MenuItem genCoastsItem = new MenuItem("Generate Coasts");
        genCoastsItem.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
    			// Coastlines are appended to the existing shapes each time, so running this again
    			// adds another set.
    			mapData.getShapes().addAll(MapLogic
    					.addCoastlines(mapData.getTerrain(mapUI.viewLevel), mapData.getHexOrientation()));
    			mapUI.draw();
            }
        });

        MenuItem genEmpiresItem = new MenuItem("Generate Nations/Empires");
        genEmpiresItem.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
        		Dialog<ButtonType> d = new Dialog<ButtonType>();
		    	d.setTitle("Generate Nations/Empires");
		    	d.setHeaderText("Enter the number of nations/empires to add.");
		    	
		    	GridPane grid = new GridPane();
		    	grid.setHgap(10);
		    	grid.setVgap(10);
		    	grid.setPadding(new Insets(10,10,10,10));

		    	grid.add(new Label("# Nations/Empires:"), 0, 0);

		    	Spinner<Integer> empiresSpinner = new Spinner<Integer>(1, 400, 5);
		    	empiresSpinner.setEditable(true);
		    	grid.add(empiresSpinner, 1, 0);

		    	d.getDialogPane().setContent(grid);
		    	ButtonType yes = new ButtonType("OK");
		    	ButtonType cancel = new ButtonType("Cancel");
		    	d.getDialogPane().getButtonTypes().addAll(yes, cancel);
		    	
		    	Optional<ButtonType> result = d.showAndWait();
		    	if (result.isPresent() && result.get() == yes) {
		    		// Generated cities go into the feature list, not the shape list.
		    		mapData.getFeatures().addAll(MapLogic.addCities(mapData.getTerrain(mapUI.viewLevel),
		    				mapData.getHexOrientation(), empiresSpinner.getValue()));
		    		mapUI.draw();
		    	}
            }
        });

        MenuItem worldInfoItem = new MenuItem("World Info");
        worldInfoItem.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
              	Stage stage= new Stage();
              	WorldBook wb = new WorldBook(mapData.getInformation());
              	wb.start(stage);
              	stage.show();
            }
        });
        
        menuTools.getItems().addAll(genCoastsItem, genRiversItem);

        MenuItem license = new MenuItem("License");
        license.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
            	Dialog<ButtonType> d = new Dialog<ButtonType>();
    	    	d.setTitle("Worldographer/Hexographer 2 End User License");
    	    	d.setHeaderText("Worldographer/Hexographer 2 End User License");
    	    	
    	    	WebView view = new WebView();
            	view.setMinSize(300, 300);
            	view.setPrefSize(550, 550);
            	
            	getEndUserLicenseWebView(view);
            	d.getDialogPane().setContent(view);
    	    	ButtonType yes = new ButtonType("OK");
    	    	d.getDialogPane().getButtonTypes().addAll(yes);
    	    	
    	    	d.showAndWait();
            }
        });

        
        MenuItem about = new MenuItem("About");
        about.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
            	Dialog<ButtonType> d = new Dialog<ButtonType>();
    	    	d.setTitle("Worldographer/Hexographer 2 About");
    	    	d.setHeaderText("Feature Plans");
    	    	
    	    	WebView view = new WebView();
            	view.setMinSize(300, 300);
            	view.setPrefSize(550, 550);
            	
            	getWhatsInOutWebView(view);
            	d.getDialogPane().setContent(view);
    	    	ButtonType yes = new ButtonType("OK");
    	    	d.getDialogPane().getButtonTypes().addAll(yes);
    	    	
    	    	d.showAndWait();
            }
        });
        
        menuHelp.getItems().addAll(about, license);
        return box;
    }
 	/**
 	 * Writes the snapshot canvas as a PNG image whatever extension the chosen file has. A failure
 	 * prints a message and leaves the last used directory unchanged.
 	 */
 	private void exportImage(File f) {
		SnapshotParameters ssparams = new SnapshotParameters();
		
		// The snapshot canvas is redrawn first so the image shows the current map rather than an
		// earlier frame.
		mapUI.snapShotCanvas.draw();
		// The target image takes its size from the canvas, truncated to whole pixels.
		WritableImage wi = new WritableImage((int)mapUI.snapShotCanvas.getWidth(), (int)mapUI.snapShotCanvas.getHeight() );
		WritableImage writableImage = mapUI.snapShotCanvas.snapshot(ssparams, wi);
 	    
        try {
        	FileOutputStream fos = new FileOutputStream(f);
        	BufferedImage bi = new BufferedImage(400, 400, BufferedImage.TYPE_INT_ARGB);
        	bi = SwingFXUtils.fromFXImage(writableImage, bi);
        	ImageIO.write(bi, "png", fos);
        	
            fos.flush();
            fos.close();
            System.out.println("out:"+f);
        	// The directory is remembered only after the image was written without an exception.
        	updateLastUsedDir(f.getParentFile());
        } catch(Exception e) {
        	System.err.println("Image not saved to disk");
        }
        System.out.println("out2:"+f);
	}

	/**
	 * Parses a map file into a key-to-object map and starts a new map from it. The last used
	 * directory is updated before parsing, so it changes even when the file fails to load.
	 */
	private void loadFile(File f) {
		updateLastUsedDir(f.getParentFile());
		Map<String, Object> data = new HashMap<String, Object>();
 	    try {
 	        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
 	        // no external entities or DTDs are resolved while reading a map file
 	        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
 	        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
 	        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
 	        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
 	        InputSource inputSource = new InputSource();
 	        inputSource.setCharacterStream(new FileReader(f));
 	        Document doc = documentBuilder.parse(inputSource);
 	        
 	       // Each reader puts its own keys into the data map. Any exception from any reader aborts
 	       // the whole load.
 	       readTerrain(data, doc);
 	       readFeatures(data, doc);
 	       readShapes(data, doc);
 	       readLabelsHelper(data, doc);
 	        
 	    } catch (Exception e) {
 	        // On any parse or format error the current map is kept, because startNewMap is never
 	        // reached.
 	        e.printStackTrace();
 	    	return;
 	    }
 	    // Reached only when every reader finished without an exception.
 	    startNewMap(data);
	}
	
	/**
	 * Reads the map-wide labels from the first labels element. A file with no labels element loads
	 * without a labels key.
	 */
	private void readLabelsHelper(Map<String, Object> data, Document doc) {
        NodeList labelsnode= doc.getElementsByTagName("labels");
        Element el = (Element)labelsnode.item(0);
        if( el != null ) {
        	// Passing a null feature makes readLabels collect every label into the data map rather
        	// than attach one to a feature.
        	readLabels(data, el.getElementsByTagName("label"), null);	//The main map labels (not labels on features)
        }
	}
	
	/**
	 * Reads every shape element under the first shapes element into MapShape objects stored under
	 * the shapes key. A file with no shapes element makes el null, which throws and aborts the
	 * load.
	 */
	private void readShapes(Map<String, Object> data, Document doc) {
		NodeList shapesnode = doc.getElementsByTagName("shapes");
        Element el = (Element)shapesnode.item(0);
        NodeList mss = el.getElementsByTagName("shape");
        List<MapShape> mapshapes = new ArrayList<MapShape>();
        
        for (int i = 0; i < mss.getLength(); i++) {
        	Element ms = (Element) mss.item(i);
        	// Enum valueOf throws on any name it does not know, including an empty attribute. That
        	// aborts the load.
        	MapData.ViewLevel hvl = MapData.ViewLevel.valueOf(ms.getAttribute("highestViewLevel"));
        	MapData.ViewLevel cvl = MapData.ViewLevel.valueOf(ms.getAttribute("currentShapeViewLevel"));
        	ms.getAttribute("type");

        	
        	NodeList pts = ms.getElementsByTagName("point");
        	List<Double> xsys = new ArrayList<Double>();
        	for(int j = 0; j < pts.getLength()*2; j++) {
        		Element pt = (Element)pts.item(j/2);
            	
            	xsys.add(Double.valueOf(pt.getAttribute("x")));
            	xsys.add(Double.valueOf(pt.getAttribute("y")));
        	}
            // The flat list alternates x and y values in the form a JavaFX Polygon expects, for
            // example x1, y1, x2, y2.
            Polygon p = new Polygon();
            p.getPoints().addAll(xsys);

        	String tags = ms.getAttribute("tags");
        	boolean isWorld = Boolean.parseBoolean(ms.getAttribute("isWorld"));
        	boolean isContinent = Boolean.parseBoolean(ms.getAttribute("isContinent"));
        	boolean isKingdom = Boolean.parseBoolean(ms.getAttribute("isKingdom"));
        	boolean isProvince = Boolean.parseBoolean(ms.getAttribute("isProvince"));
        	boolean isGMOnly = Boolean.parseBoolean(ms.getAttribute("isGMOnly"));
        	boolean isCurve = Boolean.parseBoolean(ms.getAttribute("isCurve"));
        	String st1 = ms.getAttribute("strokeType");
        	// numeric stroke types map to their enum names
        	if (st1.equals("0"))
        	{
        		st1 = "SIMPLE";
        	}
        	if (st1.equals("1"))
        	{
        		st1 = "DASHED";
        	}
        	if (st1.equals("2"))
        	{
        		st1 = "DOTTED";
        	}
        	MapShape.StrokeType st = MapShape.StrokeType.valueOf(st1);
        	
        	MapShape mapshape = new MapShape(hvl, cvl, p, isCurve, st, isGMOnly, tags, isWorld, isContinent, isKingdom, isProvince);
        	mapshape.setSnapVertices(Boolean.parseBoolean(ms.getAttribute("isSnapVertices")));
        	mapshape.setDropShadow(Boolean.parseBoolean(ms.getAttribute("isDropShadow")));
        	mapshape.setInnerShadow(Boolean.parseBoolean(ms.getAttribute("isInnerShadow")));
        	mapshape.setBoxBlur(Boolean.parseBoolean(ms.getAttribute("isBoxBlur")));
        	// These numeric attributes are required. An empty or missing one makes valueOf throw a
        	// NumberFormatException.
        	mapshape.setDsSpread(Double.valueOf(ms.getAttribute("dsSpread")));
        	mapshape.setDsRadius(Double.valueOf(ms.getAttribute("dsRadius")));
        	mapshape.setDsOffsetX(Double.valueOf(ms.getAttribute("dsOffsetX")));
        	mapshape.setDsOffsetY(Double.valueOf(ms.getAttribute("dsOffsetY")));
        	mapshape.setInsChoke(Double.valueOf(ms.getAttribute("insChoke")));
        	mapshape.setInsRadius(Double.valueOf(ms.getAttribute("insRadius")));
        	mapshape.setInsOffsetX(Double.valueOf(ms.getAttribute("insOffsetX")));
        	mapshape.setInsOffsetY(Double.valueOf(ms.getAttribute("insOffsetY")));
        	mapshape.setBbWidth(Double.valueOf(ms.getAttribute("bbWidth")));
        	mapshape.setBbHeight(Double.valueOf(ms.getAttribute("bbHeight")));
        	mapshape.setBbIterations(Integer.valueOf(ms.getAttribute("bbIterations")));
        	mapshape.setMapLayer(MapData.Layer.valueOf(ms.getAttribute("mapLayer")));
        	
        	// An unknown texture name, or a texture with no icon, leaves the fill unset here. A
        	// fillColor attribute read later can still set it.
        	String filltexture = ms.getAttribute("fillTexture");	//Texture name is a key into TextureType.ALL_TEXTURES
        	if(filltexture != null) {
        		TextureType tt = TextureType.ALL_TEXTURES.get(filltexture);
        		if(tt != null && tt.getIcon() != null) {
                	Image fillicon = tt.getIcon();
                	mapshape.getShape().setFill(new ImagePattern(fillicon, 0, 0, 100, 173, false));
                    // The fill texture is recorded only together with the pattern, so the two stay
                    // in step.
                    mapshape.setFillTexture(TextureType.ALL_TEXTURES.get(filltexture));
        		}
        	}
        	String stroketexture = ms.getAttribute("strokeTexture");	//Texture name is a key into TextureType.ALL_TEXTURES
        	if(stroketexture != null) {
        		TextureType tt = TextureType.ALL_TEXTURES.get(stroketexture);
        		if(tt != null && tt.getIcon() != null) {
	            	Image strokeicon = tt.getIcon();
	            	mapshape.getShape().setStroke(new ImagePattern(strokeicon, 0, 0, 100, 173, false));
	                mapshape.setStrokeTexture(TextureType.ALL_TEXTURES.get(stroketexture));
        		}
	        }
        	
        	
        	// Colours are stored as four comma-separated doubles for red, green, blue and opacity.
        	// The JavaFX Color constructor requires each one to be between 0 and 1. For example
        	// "0.0,0.5,1.0,1.0" gives an opaque blue. A value with fewer than four parts throws.
        	String dscolorstr = ms.getAttribute("dsColor");
        	if(dscolorstr != null) {
        		String[] vals = dscolorstr.split(",");
        		Color c = new Color(Double.parseDouble(vals[0]),
        				Double.parseDouble(vals[1]),
        				Double.parseDouble(vals[2]),
        				Double.parseDouble(vals[3]));
 		    
        		mapshape.setDsColor(c);
        	}
        	
        	String inscolorstr = ms.getAttribute("insColor");
        	if(inscolorstr != null && !inscolorstr.equals("null")) {
        		String[] vals = inscolorstr.split(",");
        		Color c = new Color(Double.parseDouble(vals[0]),
        				Double.parseDouble(vals[1]),
        				Double.parseDouble(vals[2]),
        				Double.parseDouble(vals[3])
        				);
 		    
        		mapshape.setDsColor(c);
        	}
        	
        	// Stroke width is required for every shape and parsed as a double.
        	mapshape.getShape().setStrokeWidth(Double.valueOf(ms.getAttribute("strokeWidth")));

        	
        	// The text "null" or an empty string means no stroke colour. In that case any stroke
        	// already set from a texture is kept.
        	String strokecolorstr = ms.getAttribute("strokeColor");
        	if(strokecolorstr != null && !strokecolorstr.equals("null") && !strokecolorstr.equals("")) {
	        		String[] vals = strokecolorstr.split(",");
	        		Color c = new Color(Double.parseDouble(vals[0]),
	        				Double.parseDouble(vals[1]),
	        				Double.parseDouble(vals[2]),
	        				Double.parseDouble(vals[3])
	        				);
	 		    
	                mapshape.getShape().setStroke(c);
        	}
        	String fillcolorstr = ms.getAttribute("fillColor");
        	// A fill colour set here replaces a fill pattern set from fillTexture above, because
        	// it comes later.
        	if(fillcolorstr != null && !fillcolorstr.equals("null") && !fillcolorstr.equals("")) {
	        		String[] vals = fillcolorstr.split(",");
	        		Color c = new Color(Double.parseDouble(vals[0]),
	        				Double.parseDouble(vals[1]),
	        				Double.parseDouble(vals[2]),
	        				Double.parseDouble(vals[3])
	        				);
	 		    
	                mapshape.getShape().setFill(c);
        	}
        	
        	mapshapes.add(mapshape);
        }
        
        data.put("shapes", mapshapes);
	}
	
	
	
	
	/**
	 * Builds a MapLabel for each label element. With a null feature, all labels are stored under
	 * the labels key. With a feature, only the first label is used, attached to that feature, and
	 * the data map is not touched.
	 */
	private void readLabels(Map<String, Object> data, NodeList labels, Feature feature) {	//Also called for labels "on" feature icons like Cities (thus the Feature param)
		MapLabel label = null;
		List<MapLabel> labellist = new ArrayList<MapLabel>();
	    for (int i = 0; i < labels.getLength(); i++) {
	    	Element l = (Element)labels.item(i);
	    	double lx = Double.valueOf(l.getAttribute("x"));
        	double ly = Double.valueOf(l.getAttribute("y"));
	        String style = l.getAttribute("style");
	        String fontface = l.getAttribute("fontFace");
	        
	        String colorString = l.getAttribute("color");
	        Color color = null;
	        // An empty string or the text "null" leaves the colour null. Otherwise the four-part
	        // colour format is required.
	        if( colorString != null && !"".equals(colorString) && !"null".equals(colorString)) {
	        	String[] vals = colorString.split(",");
	        	color = new Color(Double.parseDouble(vals[0]),
	        			Double.parseDouble(vals[1]),
	        			Double.parseDouble(vals[2]),
	        			Double.parseDouble(vals[3])
	        			);
	        }
	        
	        String outlineColorString = l.getAttribute("outlineColor");
	        Color outlineColor = null;
	        if( outlineColorString != null && !"".equals(outlineColorString) && !"null".equals(outlineColorString)) {
	        	String[] vals = outlineColorString.split(",");
	        	outlineColor = new Color(Double.parseDouble(vals[0]),
	        			Double.parseDouble(vals[1]),
	        			Double.parseDouble(vals[2]),
	        			Double.parseDouble(vals[3])
	        			);
	        }
	        
	        String ltags = l.getAttribute("tags");
	    	// Rotate and scale are required. Missing values throw and abort the load.
	    	double lrotate = Double.parseDouble(l.getAttribute("rotate"));
	    	double lscale = Double.parseDouble(l.getAttribute("scale"));
	    	boolean lisBold = Boolean.parseBoolean(l.getAttribute("isBold"));
	    	boolean lisItalic = Boolean.parseBoolean(l.getAttribute("isItalic"));
	    	boolean lisWorld = Boolean.parseBoolean(l.getAttribute("isWorld"));
	    	boolean lisContinent = Boolean.parseBoolean(l.getAttribute("isContinent"));
	    	boolean lisKingdom = Boolean.parseBoolean(l.getAttribute("isKingdom"));
	    	boolean lisProvince = Boolean.parseBoolean(l.getAttribute("isProvince"));
	    	boolean lisGMOnly = Boolean.parseBoolean(l.getAttribute("isGMOnly"));
	    	// The label text is the element's text content, including any text inside child
	    	// elements.
	    	String text = l.getTextContent();
	    	
	    	label = new MapLabel(style, text, fontface, color, outlineColor, lrotate, lscale, 
	    			lisWorld, lisContinent, lisKingdom, lisProvince,
	    			lisBold, lisItalic, lisGMOnly, ltags);
            // The position read from the file is stored for the WORLD view level only.
            label.setLocation(MapData.ViewLevel.WORLD, lx, ly);
            if( feature != null ) {
            	feature.setLabel( label );
            	// Returning here skips the put below, so feature labels never overwrite the
            	// map-wide labels key.
            	return;	// a feature takes a single label, so just return.
            } else {
            	labellist.add(label);
            }
	    }
	    // An empty labels element still stores an empty list under the labels key.
	    data.put("labels", labellist);
	}
}
