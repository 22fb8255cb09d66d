/*
 * Exports the current map, or a selected area of it, to a multi-page PDF at a nominal 300 pixels
 * per inch. The constructor builds a modal options dialog and, on OK, calls exportImage. That
 * method asks for an output file, has resizeRepaintMap set a temporary tile size from the chosen
 * scale and page, and has snapShotMap render the map to an image. It then hands off to run on a
 * new thread. run cuts the image into page-sized pieces, writes them with PDFBox, saves the file
 * and restores the original tile size. The instance fields carry the chosen page size, margins,
 * snapshot and output file from the UI thread to that worker thread.
 */
package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.widget.FocusSpinner;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Acts as its own Runnable, so the fields filled in on the JavaFX thread by exportImage are read
 * later by run on the background thread it starts.
 */
public class ExportPDFDialog implements Runnable {
	final MapData mapData;
	final MapUI mapUI;
	final Dialog<ButtonType> mainDialog;
	final String type;
	final RadioButton spisRadio;
	final RadioButton fitPageRadio;
	final RadioButton presetPageSize;
	final RadioButton customPageSize;
	final ComboBox<String> pageSizeList;
	final CheckBox rotateCB;
	final Spinner<Double> squaresPerInchTF;
	final boolean isArea;
	final Spinner<Double> pageWidthSpinner;
	final Spinner<Double> pageHeightSpinner;
	final Spinner<Double> rightMarginTF;
	final Spinner<Double> leftMarginTF;
	final Spinner<Double> topMarginTF;
	final Spinner<Double> bottomMarginTF;

	/**
	 * Filled in by resizeRepaintMap and always held in inches, even when the unit combo is set to
	 * centimetres, so run can convert them straight to points and pixels.
	 */
	double rightMargin;
	double leftMargin;
	double topMargin;
	double bottomMargin;

	final ComboBox<UNITS> unitCombo;
	final CheckBox trueDimensionsCheckBox;
	/**
	 * A field rather than a local so the progress lambdas queued with Platform.runLater can read
	 * it; each lambda reads the value at the moment it runs, not when it was queued.
	 */
	int count;

	enum UNITS {INCH, CM};
		
	/**
	 * Checked before each page is built; once true, run returns early and the remaining pages are
	 * not written.
	 */
	boolean cancelled = false;
	/**
	 * Rendered map image at the temporary tile size; it is the source for every page in run.
	 */
	BufferedImage snapshot = null;
	File outputFile = null;

	/**
	 * Tile size captured at construction, before resizeRepaintMap changes it, so run can put the
	 * map back the way it was.
	 */
	final double oldwidth;
	final double oldheight;
	/**
	 * Page size in PDF points (72 per inch), already rotated when the rotate box is ticked.
	 */
	PDRectangle pageSize;
	File lastUsedDir;
	Worldographer worldographer;

	/**
	 * The dialog is built and shown from inside the constructor, so creating the object runs the
	 * whole export flow and blocks until the dialog closes.
	 */
	public ExportPDFDialog(Worldographer worldographer, MapUI mp, String type, boolean isArea, File lastUsedDir) {
		this.worldographer = worldographer;
		mapData = mp.getMapData();
		oldwidth = mapData.getTileWidth();
		oldheight = mapData.getTileHeight(); //save original values for restore after temp resizing
		mapUI = mp;
		
		this.lastUsedDir = lastUsedDir;
		this.type = type;
		this.isArea = isArea;
		
		mainDialog = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Worldographer Export to PDF");
		GridPane gp = new GridPane();

		gp.setHgap(5);
		gp.setVgap(5);
		gp.setPadding(new Insets(5, 5, 5, 5));

		Label instructionlabel = new Label(
				"Helpful notes about the options below:\n" +
						type+" per inch will determine how many "+type.toLowerCase()+" will be in an inch of your image.\n" +
						"Or select the \"Scale map to 1 full page...\" option and the map will be sized to fit one page.\n" +
						"\"Page Size\" sets the paper size.  The resulting image will automatically span multiple pages.\n" +
						"\"Tiles/inch\" Values < 1 (tiles larger than 1\") may take a while.");
				instructionlabel.setMinWidth(600);
		gp.add(instructionlabel, 0, 0, 4, 1);
		// Default is 4 tiles per inch, which resizeRepaintMap turns into a tile 75 pixels across
		// (300 / 4).
		squaresPerInchTF = new FocusSpinner<>(0.0, 10000.0, 4.0);
		squaresPerInchTF.setMaxWidth(60);
		
		spisRadio = new RadioButton(type+"/inch:");
		fitPageRadio = new RadioButton("or Scale map to 1 full page, don't use Tiles/inch  ");
		final ToggleGroup toggleGroup = new ToggleGroup();
		spisRadio.setToggleGroup(toggleGroup);
		fitPageRadio.setToggleGroup(toggleGroup);	
		spisRadio.setSelected(true);
		
		HBox row1Box = new HBox(spisRadio, squaresPerInchTF, fitPageRadio);
		gp.add(row1Box, 0,1,4,1);
		
		gp.add(new Label(" "),0,2);
		// A JavaFX node can have only one parent, so adding fitPageRadio to the grid takes it back
		// out of row1Box and places it on grid row 2.
		gp.add(fitPageRadio, 0,2,3,1);
		
		String[] pss = { "Letter", "Legal", "A0", "A1", "A2", "A3", "A4", "A5", 
				"ANSI B 11\"x17\"", "ANSI C 17\"x22\"", "ANSI D 22\"x34\"","ANSI E 34\"x44\"",
				"Arch A 9\"x12\"", "Arch B 12\"x18\"", "Arch C 18\"x24\"", "Arch D 24\"x36\"","Arch E 36\"x48\""
				};
		pageSizeList = new ComboBox<String> (FXCollections.observableArrayList(pss));
		pageSizeList.getSelectionModel().select("Letter");
		
		final ToggleGroup pageSizeToggleGroup = new ToggleGroup();
		presetPageSize = new RadioButton("Preset Page Size:");
		presetPageSize.setToggleGroup(pageSizeToggleGroup);
		presetPageSize.setSelected(true);
		rotateCB = new CheckBox("Rotate 90\u00b0");
		HBox presetBox = new HBox(pageSizeList,rotateCB);
		presetBox.setSpacing(5);
		presetBox.setAlignment(Pos.CENTER);
		gp.add(presetPageSize,0,4,1,1);
		gp.add(presetBox,1,4,3,1);
		
		customPageSize = new RadioButton("or Custom Page Size:");
		customPageSize.setToggleGroup(pageSizeToggleGroup);
		gp.add(customPageSize,0,5,1,1);
		HBox customPageSizeBox = new HBox();
			customPageSizeBox.setSpacing(5);
			customPageSizeBox.setAlignment(Pos.CENTER);
			Label widthLabel = new Label("Width:");
			widthLabel.setAlignment(Pos.CENTER);
			customPageSizeBox.getChildren().add(widthLabel);
			pageWidthSpinner = new FocusSpinner<Double>(1.0, 10000.0, 8.5);
			pageWidthSpinner.setMaxWidth(70);
			customPageSizeBox.getChildren().add(pageWidthSpinner);
			customPageSizeBox.getChildren().add(new Label("Height:"));
			pageHeightSpinner = new FocusSpinner<Double>(1.0, 10000.0, 11.0);
			pageHeightSpinner.setMaxWidth(70);
			customPageSizeBox.getChildren().add(pageHeightSpinner);
		gp.add(customPageSizeBox,1,5,3,1);
			
		final UNITS[] units = {UNITS.INCH, UNITS.CM};
		unitCombo = new ComboBox<UNITS> (FXCollections.observableArrayList(units));
		unitCombo.getSelectionModel().select(UNITS.INCH);
		
		gp.add(new Label("Page & Margin Units:"),0,6,2,1);
		gp.add(unitCombo,1,6,2,1);
		
		Label marginLabel = new Label("Margins:");
			marginLabel.setMinWidth(60);
			HBox marginBox = new HBox(marginLabel);
			marginBox.setSpacing(5);
			marginBox.setAlignment(Pos.CENTER);
			Label marginTopLabel = new Label("  Top:");
			marginTopLabel.setMinWidth(35);
			marginBox.getChildren().add(marginTopLabel);
			topMarginTF = new FocusSpinner<Double>(0.0, 10000.0, 1.0);
			topMarginTF.setMaxWidth(70);
			topMarginTF.setMinWidth(70);
			marginBox.getChildren().add(topMarginTF);
			Label marginBottomLabel = new Label("  Bottom:");
			marginBottomLabel.setMinWidth(60);
			marginBox.getChildren().add(marginBottomLabel);
			bottomMarginTF = new FocusSpinner<Double>(0.0, 10000.0, 1.0);
			bottomMarginTF.setMaxWidth(70);
			bottomMarginTF.setMinWidth(70);
			marginBox.getChildren().add(bottomMarginTF);
			Label marginLeftLabel = new Label("  Left:");
			marginLeftLabel.setMinWidth(35);
			marginBox.getChildren().add(marginLeftLabel);
			leftMarginTF = new FocusSpinner<Double>(0.0, 10000.0, 1.0);
			leftMarginTF.setMaxWidth(70);
			leftMarginTF.setMinWidth(70);
			marginBox.getChildren().add(leftMarginTF);
			Label marginRightLabel = new Label("  Right:");
			marginRightLabel.setMinWidth(45);
			marginBox.getChildren().add(marginRightLabel);
			rightMarginTF = new FocusSpinner<Double>(0.0, 10000.0, 1.0);
			rightMarginTF.setMaxWidth(70);
			rightMarginTF.setMinWidth(70);
			marginBox.getChildren().add(rightMarginTF);
		
		gp.add(marginBox,0,7,4,1);
		
		
		trueDimensionsCheckBox = new CheckBox("Ignore current hex/width ratio and make true hexes.");
		// The true-dimensions checkbox sits on grid row 8 below the margins and is only added
		// for hex maps.
		if(type.equalsIgnoreCase("hexes")) {
			gp.add(trueDimensionsCheckBox,0,8,4,1);
		}
		
		
		mainDialog.setHeaderText("Worldographer Export to PDF");
		mainDialog.getDialogPane().setContent(gp);
		mainDialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		// Blocks until the user closes the dialog; the export only proceeds if OK was pressed.
		Optional<ButtonType> result = mainDialog.showAndWait();
		if (result.isPresent() && result.get() == ButtonType.OK){
			exportImage(worldographer);
		}
		
	}

	/**
	 * Runs on the JavaFX thread. The sequence is: optional colour prompt, file chooser, resize,
	 * snapshot, then the background thread. The snapshot has to be taken at the temporary tile
	 * size, before run restores the original one.
	 */
	public void exportImage(Worldographer worldographer) {
		
		// -1 means no recolouring; snapShotMap scales it to -255, which fails its >= 0 test, so
		// the pixels are left alone.
		double blueShift = -1;
		if(mapUI.getViewLevel() == ViewLevel.BATTLEMAT && mapUI.isUseAlternateIcons()) { 
			blueShift = new BlueColorShiftDialog().promptForBlueColorShift(worldographer);
		}
		
		worldographer.addStatus("Export to PDF setting up...");
	
		mapUI.isSelectingArea = false;
		

		FileChooser fc = new FileChooser();
		fc.getExtensionFilters().addAll(
			 new ExtensionFilter("Portable Document Format", "*.pdf") );
		if (lastUsedDir != null) {
			fc.setInitialDirectory(lastUsedDir);
		}

		// A null result means the chooser was dismissed; returning here leaves the tile size
		// untouched, since nothing has been resized yet.
		outputFile = fc.showSaveDialog(null);

		if (outputFile== null)
			return; //Dialog Cancelled

		resizeRepaintMap();
		
		snapShotMap(blueShift);
		
		// The PDF is built off the JavaFX thread; run reports back through Platform.runLater.
		new Thread(this).start();
	}

	/**
	 * Works out the page size in points, converts the margins to inches, and sets a temporary tile
	 * size for rendering at 300 pixels per inch. In fit-page mode the tile size is chosen so the
	 * map fills the printable area; otherwise it comes from the tiles-per-inch value.
	 */
	public void resizeRepaintMap() {
		
		
		
		try {
			if(customPageSize.isSelected()) {
				// Spinner values are in the selected unit; 72 points per inch, so a 21 cm width
				// gives 21 * 72 / 2.54 ≈ 595 points.
				float unitFactor = unitCombo.getSelectionModel().getSelectedItem().equals(UNITS.CM)?1f/2.54f:1f;
				pageSize = new PDRectangle((float)(pageWidthSpinner.getValue()*72.0*unitFactor), (float)(pageHeightSpinner.getValue()*72.0*unitFactor));
			}	else { //Set to preset, can be rotated
				String pss = pageSizeList.getSelectionModel().getSelectedItem();
	
				switch(pss) {
				case "Legal":
					pageSize = new PDRectangle(PDRectangle.LEGAL.getWidth(), PDRectangle.LEGAL.getHeight());
					break;
				case "A5":
					pageSize = new PDRectangle(PDRectangle.A5.getWidth(), PDRectangle.A5.getHeight());
					break;
				case "A4":
					pageSize = new PDRectangle(PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());
					break;
				case "A3":
					pageSize = new PDRectangle(PDRectangle.A3.getWidth(), PDRectangle.A3.getHeight());
					break;
				case "A2":
					pageSize = new PDRectangle(PDRectangle.A2.getWidth(), PDRectangle.A2.getHeight());
					break;
				case "A1":
					pageSize = new PDRectangle(PDRectangle.A1.getWidth(), PDRectangle.A1.getHeight());
					break;
				case "A0":
					pageSize = new PDRectangle(PDRectangle.A0.getWidth(), PDRectangle.A0.getHeight());
					break;
				case "ANSI B 11\"x17\"":
					pageSize = new PDRectangle(792, 1224);
					break;
				case "ANSI C 17\"x22\"":
					pageSize = new PDRectangle(1224, 1584);
					break;
				case "ANSI D 22\"x34\"":
					pageSize = new PDRectangle(1584, 2448);
					break;
				case "ANSI E 34\"x44\"":
					pageSize = new PDRectangle(2448, 3168);
					break;
				case "Arch A 9\"x12\"":
					pageSize = new PDRectangle(648, 864);
					break;
				case "Arch B 12\"x18\"":
					pageSize = new PDRectangle(864, 1296);
					break;
				case "Arch C 18\"x24\"":
					pageSize = new PDRectangle(1296, 1728);
					break;
				case "Arch D 24\"x36\"":
					pageSize = new PDRectangle(1728, 2592);
					break;
				case "Arch E 36\"x48\"":
					pageSize = new PDRectangle(2592, 3456);
					break;
				default: //Letter
					pageSize = new PDRectangle(PDRectangle.LETTER.getWidth(), PDRectangle.LETTER.getHeight());
					break;
				}
			}
			// Swaps width and height: Letter, 612 x 792 points, becomes 792 x 612.
			if(rotateCB.isSelected()) {
				float x,y;
				x = pageSize.getUpperRightX();
				y = pageSize.getUpperRightY();
				pageSize.setLowerLeftX(0.0f);
				pageSize.setLowerLeftY(0.0f);
				pageSize.setUpperRightX(y);
				pageSize.setUpperRightY(x);
			}
		} catch (Throwable e) {
			if(e instanceof OutOfMemoryError) {
				
				Alert alert = new Alert(AlertType.ERROR);
				alert.setTitle("Out of Memory");
				alert.setHeaderText("Out of Memory");
				alert.setContentText("You don't have enough memory to print the map this large.");
				alert.showAndWait();
			} else {
				
				Alert alert = new Alert(AlertType.ERROR);
				alert.setTitle("Exception");
				alert.setHeaderText("Exception");
				alert.setContentText("An exception occurred while printing the map:\n"+e.getMessage());
				alert.showAndWait();
			}
			e.printStackTrace();
		}
		
		
		//now calculate hex size
		
		double newhexwidth;
		double newhexheight;
		
		double spi = squaresPerInchTF.getValue();
		
		leftMargin = leftMarginTF.getValue();
		rightMargin = rightMarginTF.getValue();	
		topMargin = topMarginTF.getValue();
		bottomMargin = bottomMarginTF.getValue();

		// Converts centimetre margins to inches, so a 2.54 cm margin becomes 1.0.
		if(unitCombo.getSelectionModel().getSelectedItem().equals(UNITS.CM)){
			leftMargin /= 2.54f;
			rightMargin /= 2.54f;
			topMargin /= 2.54f;
			bottomMargin /= 2.54f;
		}
		
		// Printable area in 300-DPI pixels. For Letter with 1-inch margins on every side, the
		// width is 612*300/72 - 600 - 3 = 1947 and the height is 3300 - 600 - 3 = 2697. The extra
		// 3 pixels keep the scaled map slightly smaller than that area.
		if(fitPageRadio.isSelected()) {
			float leftRightMargin = (float)(leftMargin + rightMargin)*300f;
			float topBottomMargin = (float)(topMargin + bottomMargin)*300f;
			double printAreaWidthInPixels = (pageSize.getWidth()*300.0/72.0)-leftRightMargin-3;
			double printAreaHeightInPixels = (pageSize.getHeight()*300.0/72.0)-topBottomMargin-3;
			
			if(isArea) {
				Rectangle area = mapUI.getSnapShotArea(true);
				double ratio = printAreaWidthInPixels/area.getWidth();
				double ratioH = printAreaHeightInPixels/area.getHeight();
				// Uses the smaller of the two ratios so the map fits in both directions while
				// keeping its aspect ratio.
				if(ratioH < ratio) ratio = ratioH;
				
				newhexwidth = oldwidth * ratio;
				newhexheight = oldheight * ratio;
			} else {
				double mapwidth = mapUI.computeTotalMapWidthPixelsCurrentTileSize();
				double mapheight = mapUI.computeTotalMapHeightPixelsCurrentTileSize();
				double ratio = printAreaWidthInPixels/mapwidth;
				double ratioH = printAreaHeightInPixels/mapheight;
				if(ratioH < ratio) ratio = ratioH;
				
				newhexwidth = oldwidth * ratio;
				newhexheight = oldheight * ratio;
			}
			
			
		} else {
			// For column orientation the tile height follows from tiles per inch, and the width
			// keeps the current width/height ratio.
			if(mapData.getTileOrientation() == HexOrientation.COLUMNS) {
				newhexheight = (int) (300.0 / spi);
				newhexwidth = newhexheight * oldwidth / oldheight;
				
				if(trueDimensionsCheckBox.isSelected()) {
					// Sets the width to 2*sqrt((h/2)^2 + (h/4)^2), about 1.118*h. For a height of
					// 75 that gives 2*sqrt(1406.25 + 351.5625) ≈ 83.85, truncated to 83.
					newhexwidth = (int)(Math.sqrt((newhexheight/2.0*(newhexheight/2.0) + newhexheight/4.0*newhexheight/4.0))*2.0); //convert height to true width of hex
				}
			} else { //Rows
				// For row orientation the roles swap: the tile width is 300 / tiles-per-inch,
				// truncated, and the height keeps the current ratio.
				newhexwidth = (int) (300.0 / spi);
				newhexheight = newhexwidth * oldheight / oldwidth;
				
				if(trueDimensionsCheckBox.isSelected()) {
					newhexheight = (int)(Math.sqrt((newhexwidth/2.0*(newhexwidth/2.0) + newhexwidth/4.0*newhexwidth/4.0))*2.0); //convert Width to true height of hex
				}
			}
		}


		// This tile size stays in effect until the end of run, which resets it to
		// oldwidth/oldheight.
		mapData.setTileWidthHeight(newhexwidth, newhexheight, false); //change map to calculated tile size.
		
		
	}

	/**
	 * Renders the whole map or the selected area at the current tile size. If the threshold is
	 * zero or more, every pixel is replaced with one of two colours based on its grey level.
	 * Failures, including running out of memory for a large image, are reported in an alert and
	 * leave snapshot as it was.
	 */
	public void snapShotMap(double blueThreshold){
		try {
			snapshot = mapUI.getSnapShotMapAsImage(mapUI.getSnapShotArea(isArea));
			// The prompt's value is on a 0 to 1 scale; multiplying by 255 puts it on the scale of
			// the channel average, so 0.5 becomes 127.5.
			blueThreshold = blueThreshold * 255.0;
			if(blueThreshold >= 0) {
			    for (int x = 0; x < snapshot.getWidth(); x++) {
			        for (int y = 0; y < snapshot.getHeight(); y++) {
			            int rgb = snapshot.getRGB(x, y);
			            java.awt.Color c = new java.awt.Color(rgb);
			            int r = c.getRed();
			            int g = c.getGreen();
			            int b = c.getBlue();

			            // Plain average of the three channels: (100, 120, 140) gives 120, which is
			            // below 127.5 and so becomes the blue colour.
			            b = (b+g+r)/3; // assign grey

			            if(b < blueThreshold) {
			            	c = new java.awt.Color(44, 153, 206, 255);
			            } else {
			            	c = new java.awt.Color(255, 255, 255, 255);
			            }
			            
			            snapshot.setRGB(x, y, c.getRGB() );
			        }
			    }
			}
		} catch (Throwable e) {
			if(e instanceof OutOfMemoryError) {
				
				Alert alert = new Alert(AlertType.ERROR);
				alert.setTitle("Out of Memory");
				alert.setHeaderText("Out of Memory");
				alert.setContentText("You don't have enough memory to print the map this large.");
				alert.showAndWait();
			} else {
				
				Alert alert = new Alert(AlertType.ERROR);
				alert.setTitle("Exception");
				alert.setHeaderText("Exception");
				alert.setContentText("An exception occurred while printing the map:\n"+e.getMessage());
				alert.showAndWait();
			}
			e.printStackTrace();
		}
	}

	
	@Override
	public void run() {
		PDDocument doc = new PDDocument();
		try {
			// Printable size of one page in inches: Letter with 1-inch margins gives 8.5 - 2 = 6.5
			// by 11 - 2 = 9. A size of zero or less in either direction stops the export before
			// any page is made.
			double imageWidthInches = ((pageSize.getWidth()/72.0)-rightMargin-leftMargin);
			double imageHeightInches= ((pageSize.getHeight()/72.0)-topMargin-bottomMargin);
			if ((int)(300.0*imageWidthInches) <= 0 || (int)(300.0*imageHeightInches) <= 0)
				throw new IllegalArgumentException("The margins leave no room on the page for the map.");
			//See how many pages we have to do total
			int x, y, w, h;
			// First pass only counts pages so progress can be shown as a percentage. At 300 pixels
			// per inch, 6.5 x 9 inches is 1950 x 2700 pixels. A 4000 x 3000 snapshot then splits
			// into columns of 1950, 1950 and 100 and rows of 2700 and 300, which makes 6 pages.
			int totalPages = 0;
			for (y = 0; y < snapshot.getHeight(); y+=h) {
				h = 0;
				for (x = 0; x < snapshot.getWidth(); x +=w) {
					w = (int)(300.0*imageWidthInches);
					if (x + w > snapshot.getWidth())
						w = snapshot.getWidth() - x;
					h = (int)(300.0*imageHeightInches);
					if (y + h > snapshot.getHeight())
						h = snapshot.getHeight() - y;
					totalPages++;
				}

			}
			int totalPagesF = totalPages;  //Temp variable above change must be effectively final to be readable in run lambda

			count = 0;
			// Drawing each image pixel at 72/300 of a point makes 300 pixels span one inch on
			// paper.
			float scale = 72f/300f; //PDF is 72 DPI PNG is 300
			for (y = 0; y < snapshot.getHeight(); y+=h) {
				h = 0;
				for (x = 0; x < snapshot.getWidth(); x +=w) {

					if (cancelled) {
						return; //document is closed without saving, tile size is left as is
					}

					// The divisor is totalPages + 1, so the percentage stays below 100 during the
					// loop; completion is reported separately after saving.
					Platform.runLater(() ->worldographer.addStatus(
							"Exporting PDF: "+
							(int)(count*1.0/(totalPagesF+1)*100.0) +"%"));
					w = (int)(300.0*imageWidthInches);
					if (x + w > snapshot.getWidth())
						w = snapshot.getWidth() - x;
					h = (int)(300.0*imageHeightInches);
					if (y + h > snapshot.getHeight())
						h = snapshot.getHeight() - y;
					
					PDPage page = new PDPage(pageSize);
					doc.addPage(page);
					PDPageContentStream contentStream = new PDPageContentStream(doc, page, AppendMode.APPEND, true);
					// Each page gets the next w x h slice of the snapshot. The last column and row
					// are narrower or shorter where the image runs out.
					PDImageXObject pdImage = LosslessFactory.createFromImage(doc, snapshot.getSubimage(x,y,w,h));
					// In fit-page mode the slice is centred on the page, using its size in points
					// (pixels / 300 * 72), instead of being placed at the margins.
					if(fitPageRadio.isSelected())	{
						double left = (pageSize.getWidth() - (pdImage.getWidth()/300.0)*72.0) / 2;
						double bottom = (pageSize.getHeight() - (pdImage.getHeight()/300.0)*72.0) /  2;
						contentStream.drawImage(pdImage, (int)left, (int)bottom, pdImage.getWidth()*scale, pdImage.getHeight()*scale); //centered on the page

					}	else	{
						// PDF coordinates start at the bottom-left, so the bottom margin, not the
						// top one, sets the vertical position.
						contentStream.drawImage(pdImage, (int)(leftMargin*72.0), (int)(bottomMargin*72.0), pdImage.getWidth()*scale, pdImage.getHeight()*scale); //positioned at the margins
					}
					contentStream.close();

					count++;

				}				
			}

			// The file is written only after every page has been added, so a failure partway
			// through leaves no saved output.
			doc.save(outputFile);
			doc.close();

			Platform.runLater(() ->worldographer.addStatus("Export to PDF complete."));
		} catch (Throwable e) {
			final String msg = e.getMessage();
			Platform.runLater(() -> {
				worldographer.addStatus("Export to PDF failed.");
				Alert alert = new Alert(AlertType.ERROR);
				alert.setTitle("Exception");
				alert.setHeaderText("Exception");
				alert.setContentText("An exception occurred while printing the map:\n"+msg);
				alert.showAndWait();
			});
			e.printStackTrace();
		}	finally {
			try {
				doc.close();
			} catch (IOException e) {
				
				Alert alert = new Alert(AlertType.ERROR);
				alert.setTitle("Exception");
				alert.setHeaderText("Exception");
				alert.setContentText("An exception occurred while printing the map:\n"+e.getMessage());
				alert.showAndWait();
				e.printStackTrace();
			}

		}

		// Reached after success or after a caught failure. An early return on cancel skips this,
		// so the temporary tile size stays in place in that case.
		mapData.setTileWidthHeight(oldwidth, oldheight, false);	 //restore original values
		mapUI.recaclulateMapSize();
		
		Platform.runLater(() ->mapUI.draw());
	}

}
