/*
 * Drives the map file lifecycle for the main window: saving and loading .wxx maps, importing other
 * formats and city files, and exporting the map view as a PNG. Saves and loads run as JavaFX tasks
 * on new threads. Their success handlers run on the application thread and update the open map,
 * the toolboxes and the recent-files menu. A load either opens a new map tab or merges the loaded
 * notes, features, shapes, labels and terrain into the current map. These operations also record
 * the file's folder in user preferences, and the same preferences node holds the recent-files
 * list.
 */
package com.obvibex.ographer.io;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapDataIO;
import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.task.ImportCityTask;
import com.obvibex.ographer.task.LoadMapTask;
import com.obvibex.ographer.task.SaveMapTask;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.dialog.StandardDialog;
import com.obvibex.ographer.ui.dialog.StartNewMapDialog;
import com.obvibex.ographer.ui.widget.DraggableTab;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Dialog;
import javafx.scene.control.Tab;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public class FileSaveLoad {

	public static String loadfile = "";

	/**
	 * Main window whose stage owns the dialogs here, and whose tab pane, menu bar and toolboxes
	 * are refreshed after saves and loads.
	 */
	private final Worldographer worldographer;

	public FileSaveLoad(final Worldographer worldographer) {
		this.worldographer = worldographer;
	}

	/**
	 * The import runs on the caller's thread. The folder is remembered and the new-map dialog
	 * opened only after it returns, so a failed import leaves the preferences untouched and shows
	 * the error instead.
	 */
	public void importCityFile(File f) {
		try {
			MapDataSetup data = ImportCityTask.importCity(worldographer.getPrimaryStage(), f);
			updateLastUsedDir(f.getParentFile());

			new StartNewMapDialog().startNewMap(data, worldographer);
		} catch (Exception e) {
			StandardDialog.showException(worldographer.getPrimaryStage(), "Error", "Error", "There was an error while importing your file.", "The exception stacktrace was:", e);
			e.printStackTrace();
		}

	}

	/** Useful if converting image to blue; generally call on snapshot */
	public void exportImage(MapUI mapUI, File f, Rectangle rect, double converttoblue, double dpi, boolean showdialog) {
		// The threshold arrives as a fraction of full brightness and is scaled to the 0–255
		// channel range, so 0.5 becomes 127.5. A negative value skips the two-colour conversion
		// below.
		converttoblue = converttoblue * 255;

		try {
			BufferedImage bi = mapUI.getSnapShotMapAsImage(rect);

			// TODO separate method
			if (converttoblue >= 0) {
				for (int x = 0; x < bi.getWidth(); x++) {
					for (int y = 0; y < bi.getHeight(); y++) {
						int rgb = bi.getRGB(x, y);
						Color c = new Color(rgb);
						int r = c.getRed();
						int g = c.getGreen();
						int b = c.getBlue();

						b = (b + g + r) / 3;
						// A pixel whose integer channel average is below the threshold becomes the
						// fixed blue, otherwise white. With threshold 127.5, a grey of
						// (100,100,100) averages 100 and turns blue, while (200,180,160) averages
						// 180 and turns white.
						if (b < converttoblue) {
							c = new Color(44, 153, 206, 255);
						} else {
							c = new Color(255, 255, 255, 255);
						}

						bi.setRGB(x, y, c.getRGB());
					}
				}
			}

			String formatName = "png";
			Iterator<ImageWriter> iw = ImageIO.getImageWritersByFormatName(formatName);
			// Takes the first PNG writer whose default metadata is editable in the standard
			// format, because setDPI merges a standard-format tree. Writers that cannot take it
			// are skipped, and the loop stops after one write.
			while (iw.hasNext()) {
				ImageWriter writer = iw.next();
				ImageWriteParam writeParam = writer.getDefaultWriteParam();
				ImageTypeSpecifier typeSpecifier = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB);
				IIOMetadata metadata = writer.getDefaultImageMetadata(typeSpecifier, writeParam);
				if (metadata.isReadOnly() || !metadata.isStandardMetadataFormatSupported()) {
					continue;
				}
				// Setup Compression
				if (writeParam.canWriteCompressed()) {
					writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					// PNG compression is lossless, so this setting affects file size and write
					// time, not the pixels.
					writeParam.setCompressionQuality(0.0f);
				}

				// Setup DPI parameter
				setDPI(metadata, dpi);

				// Write to disk
				try (ImageOutputStream stream = ImageIO.createImageOutputStream(f)) {
					writer.setOutput(stream);
					writer.write(metadata, new IIOImage(bi, null, metadata), writeParam);
				}
				break;
			}


			// The folder is remembered and the confirmation shown only when the write block
			// completes without throwing. Any exception skips both and reports the error instead.
			updateLastUsedDir(f.getParentFile());
			if (showdialog) {
				StandardDialog.showDialog(worldographer.getPrimaryStage(), "Export Complete", "Export Complete", "The map image was successfully exported.", null, null);
			}

		} catch (Exception ex) {
			System.err.println("Image not saved to disk");
			ex.printStackTrace();
			StandardDialog.showException(worldographer.getPrimaryStage(), "Image Not Saved", "Image Not Saved", "There was an error saving your mapimage.", "The exception stacktrace was:", ex);

		}
	}

	/**
	 * Writes the preferences node to the backing store immediately. A failure is only printed, so
	 * callers carry on as if it had been stored.
	 */
	public static void flushPrefs() {
		try {
			Preferences.userRoot().node(Worldographer.ROOT_NODE).flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when no folder was stored, or when the stored folder no longer exists or cannot
	 * be read. A missing key makes new File(null) throw, and the catch turns that into null.
	 */
	public static File getLastUsedDir() {
		Preferences prefs = Preferences.userRoot().node("com/obvibex/worldographer2025");
		String f = prefs.get("lastUsedDir", null);

		try {
			File d = new File(f);
			if (!d.exists() || !d.canRead()) {
				return null;
			}
			return new File(f);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns true once the save has started without an exception. A full map save finishes on a
	 * background thread, so a later write failure is reported by the task's failure handler, not
	 * by this return value. Config-only saves write the config for the current map data, or for
	 * null when no map is open, and touch neither the recent list nor the changed flag. Autosaves
	 * also skip both.
	 */
	public boolean saveFile(File file, boolean configonly, boolean showdialog, boolean isautosave) {
		updateLastUsedDir(file.getParentFile());
		try {
			if (configonly) {
				MapDataIO.saveConfigFile(file, Worldographer.getMapUI()==null ? null : Worldographer.getMapUI().getMapData());
			} else {
				saveFile(file, showdialog, worldographer);
				if (!isautosave) {
					updateRecentFilesProperty(file);
					worldographer.worldographerMenuBar.updateRecentMapsMenu();
				}
			}

			if (!configonly && !isautosave) {
				Worldographer.getMapUI().getController().getUndoRedoHandler().setChanged(false);
			}
			return true;
		} catch (Throwable e) {
			StandardDialog.showException(worldographer.getPrimaryStage(), "Error", "Error", "There was an error while saving your file! \nPlease send the exception (click the arrow/\"Show Details\" to see it) to support@mapmaker.example.", "The exception stacktrace was:", e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A null file does nothing. The optional progress dialog is handed to the background task,
	 * which closes it on success; it is closed here only if starting the save throws.
	 */
	public void saveFile(File f, boolean showdialog, Worldographer worldographer) {
		if (f != null) {
			Dialog<?> d2 = null;
			if (showdialog) {
				d2 = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Save File");
			}

			try {
				saveFileHelper(f, d2, Worldographer.getMapUI());
			} catch (Throwable th) {
				if (d2 != null) {
					d2.close();
				}
				StandardDialog.showException(worldographer.getPrimaryStage(), "Error", "Error", "There was an error while saving your file! \nPlease send the exception (click the arrow/\"Show Details\" to see it) to support@mapmaker.example.", "The exception stacktrace was:", th);
			}
		}

	}

	/**
	 * Saves the map to the XML file on a separate thread.
	 */
	private void saveFileHelper(File f, Dialog<?> d2, MapUI mapUI) {
		// Posting the status through Platform.runLater keeps the UI update on the JavaFX
		// application thread, whichever thread calls this.
		Platform.runLater(() -> worldographer.addStatus("Saving map..."));
		// The view level and both scroll positions are read now, before the thread starts, so the
		// file records the view as it was when the save was requested.
		Task<Integer> task = new SaveMapTask(worldographer, f, mapUI.getMapData(), mapUI.viewLevel, mapUI.hScrollBar.getValue(), mapUI.vScrollBar.getValue());
		task.setOnSucceeded(event -> {

			task.getValue();
			if (d2 != null) {
				d2.close();
			}
		});
		task.setOnFailed(event -> {
			// A manual save marks the map saved as the write starts. Nothing was written, so the
			// map is marked changed again.
			mapUI.getController().getUndoRedoHandler().setChanged(true);
			StandardDialog.showException(worldographer.getPrimaryStage(), "Error Saving File", "There was a problem saving your file.", "If this issue occurs again, email support@mapmaker.example with your prior file and copy the details below.", "Details", task.getException());
		});
		// The task runs on a plain new thread. JavaFX delivers the success and failure handlers
		// back on the application thread.
		new Thread(task).start();
	}


	/**
	 * Keeps the recent maps as one tab-separated string under the recent key, newest first. A file
	 * already at the front leaves the list unchanged. A file found further in is cut out together
	 * with the tab after it and reinserted at the front. Example: with entries a, b, c, saving b
	 * gives b, a, c.
	 */
	public void updateRecentFilesProperty(File file) {
		Preferences prefs = Preferences.userRoot().node("com/obvibex/worldographer2025");

		StringBuilder recents = Optional.ofNullable(prefs.get("recent", "")).map(StringBuilder::new).orElse(null);

		if (recents != null) {
			if (recents.length() > 0) {
				int recentLoc = recents.toString().indexOf(file.toString());
				if (recentLoc == 0) {
					return;
				}

				if (recentLoc > 0)
				 {
					recents.replace(recentLoc, recentLoc + file.toString().length() + 1, "");
				}
				recents.insert(0, file + "\t");
			} else {
				recents = Optional.ofNullable(file.toString()).map(StringBuilder::new).orElse(null);
			}
		}

		String[] recentmaps = {};
		if (recents != null) {
			// Rebuilding from the split array caps the list at ten entries, the first plus at most
			// nine more. Any later entry equal to None is dropped.
			recentmaps = recents.toString().split("\\t");
		}
		recents = Optional.ofNullable(recentmaps[0]).map(StringBuilder::new).orElse(null);

		for (int i = 1; i < recentmaps.length; i++) {
			if (i >= 10) {
				break;
			}
			if (!recentmaps[i].equals("None")) {
				recents = (recents == null ? new StringBuilder("null") : recents).append("\t").append(recentmaps[i]);
			}
		}
		// Flushed straight away so the new order is stored even if the program ends before the
		// preferences would otherwise be synced.
		prefs.put("recent", recents == null ? null : recents.toString());

		flushPrefs();
	}

	/**
	 * Stores the absolute path so the file choosers can reopen in this folder, and flushes it at
	 * once.
	 */
	public static void updateLastUsedDir(File dir) {
		Preferences prefs = Preferences.userRoot().node("com/obvibex/worldographer2025");
		prefs.put("lastUsedDir", dir.getAbsolutePath());
		flushPrefs();
	}

	/**
	 * The chooser offers only the .wxx filter and opens in the remembered folder when that folder
	 * is still readable. Cancelling returns false without saving.
	 */
	public boolean saveAsFile(boolean configonly) {
		// filechooser to select file
		FileChooser fc = new FileChooser();
		ExtensionFilter extFilter;
		extFilter = new ExtensionFilter("Worldographer XML (*.wxx)", "*.wxx");
		fc.getExtensionFilters().add(extFilter);
		File d = getLastUsedDir();
		if (d != null) {
			fc.setInitialDirectory(d);
		}
		File f = fc.showSaveDialog(null);

		boolean success = false;
		if (f != null) {
			success = saveFile(f, configonly, true, false);
			// Only a successful full map save points the map at the new file and renames the
			// selected tab. A config-only save leaves the open map tied to its previous file.
			if (success && !configonly) {

				Worldographer.getMapUI().getMapData().setFile(f);
				((DraggableTab) worldographer.tabPane.getSelectionModel().getSelectedItem()).setLabelText(f.getName());
			}
		}

		return success;
	}

	/**
	 * An offset pair of -1 and -1 means import into a new map: the offsets become 0, no existing
	 * map data is passed, and the result opens through the new-map dialog. Any other pair imports
	 * into the current map at that offset and redraws it.
	 */
	public void importFile(File f, ViewLevel level, int xadj, int yadj, HexOrientation tileorientation) {
		boolean createnew = false;
		if (xadj == -1 && yadj == -1) {
			xadj = 0;
			yadj = 0;
			createnew = true;
		}

		try {
			MapDataSetup setup = Import.importFile(worldographer, f, level, xadj, yadj, createnew ? null : Worldographer.getMapUI().getMapData(), tileorientation);
			updateLastUsedDir(f.getParentFile());

			if (createnew) {
				new StartNewMapDialog().startNewMap(setup, worldographer);
			} else {
				Worldographer.getMapUI().draw();
			}
		} catch (Exception e) {
			StandardDialog.showException(worldographer.getPrimaryStage(), "Error", "Error", "There was an error while importing your file.", "The exception stacktrace was:", e);
			e.printStackTrace();
		}
	}

	/**
	 * The progress dialog is created on every call and handed to the background load that
	 * loadFileHelper starts.
	 */
	public void loadFile(File f, boolean configonly, int offsetx, int offsety, int rotate, boolean doublesize) {
		if (f != null) {
			Dialog<?> d2 = new StyledDialog<>(true, worldographer.getPrimaryStage(), "Worldographer Load FIle");
			try {
				loadFileHelper(f, configonly, d2, offsetx, offsety, rotate, doublesize);
			} catch (Throwable th) {
				d2.close();
				StandardDialog.showException(worldographer.getPrimaryStage(), "Error", "Error", "There was an error while loading your file.", "The stacktrace was:", th);
			}
		}
	}

	private void loadFileHelper(File f, boolean configonly, Dialog<?> d2, int offsetx, int offsety, int rotate, boolean doublesize) {

		// The task parses the file in the background. All changes to the open maps happen in the
		// success handler on the JavaFX application thread.
		Task<MapDataSetup> task = new LoadMapTask(worldographer, f, configonly, offsetx, offsety, rotate, doublesize);
		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				MapDataSetup data = task.getValue();
				// The loaded setup records its source file before it is opened or merged.
				data.filename = f;

				FileSaveLoad.updateLastUsedDir(f.getParentFile());

				// A config-only load merges label and shape styles into the current map by key,
				// replacing styles with the same name, and refreshes the toolboxes. It returns
				// before the recent list or scroll positions are touched. With no map open,
				// nothing is merged.
				if (configonly) {
					if (Worldographer.getMapUI() != null) {
						for (String k : data.labelStyles.keySet()) {
							Worldographer.getMapUI().getMapData().getLabelStyles().put(k, data.labelStyles.get(k));
						}
						for (String k : data.shapeStyles.keySet()) {
							Worldographer.getMapUI().getMapData().getShapeStyles().put(k, data.shapeStyles.get(k));
						}

						// TODO might also need to update ui via Platform.runLater
						worldographer.viewLevelBox.updateOverviewLabel(true);// TODO TEST
						worldographer.terrainToolbox.updateTerrainButtonsFlow();
						worldographer.featuresToolbox.updateFeatureButtons();
						worldographer.shapesToolbox.updateShapeStyleList();
						worldographer.shapesToolbox.updateTextures();
						worldographer.labelsToolbox.updateTextStylesList();

						// possible change to terrain definition/textures; update roads if needed
						for (Tab tab : worldographer.tabPane.getTabs()) {
							MapUI mu = (MapUI) tab.getContent();
							// Re-setting each tile's type from its own type name makes every open
							// tab, at every view level, pick up terrain definitions that the
							// config may have changed.
							ViewLevel[] vls = new ViewLevel[] { ViewLevel.WORLD, ViewLevel.CONTINENT, ViewLevel.KINGDOM, ViewLevel.PROVINCE, ViewLevel.BATTLEMAT, ViewLevel.SETTLEMENT };
							for (ViewLevel vl : vls) {
								Terrain[][] ter = mu.getMapData().getTerrain(vl);
								if (ter != null) {
									for (Terrain[] terrains : ter) {
										for (Terrain terrain : terrains) {
											if (terrain != null) {
												terrain.setType(terrain.getTypeName());
											}
										}
									}
								}
							}
						}
						Worldographer.getMapUI().draw();
					}
					return;
				}

				// If either offset is Integer.MAX_VALUE, the data opens as a new map. Otherwise
				// notes, features, shapes and labels are appended to the current map, and each
				// view level's terrain is copied in at the offset.
				if (offsetx == Integer.MAX_VALUE || offsety == Integer.MAX_VALUE) {
					new StartNewMapDialog().startNewMap(data, worldographer);
				} else {
					Worldographer.getMapUI().getMapData().getNotes().addAll(data.notes);
					Worldographer.getMapUI().getMapData().getFeatures().addAll(data.features);
					Worldographer.getMapUI().getMapData().getShapes().addAll(data.shapes);
					Worldographer.getMapUI().getMapData().getMapLabels().addAll(data.labels);
					addToTerrain(offsetx, offsety, data, ViewLevel.SETTLEMENT, rotate, doublesize);
					addToTerrain(offsetx, offsety, data, ViewLevel.BATTLEMAT, rotate, doublesize);
					addToTerrain(offsetx, offsety, data, ViewLevel.WORLD, rotate, doublesize);
					addToTerrain(offsetx, offsety, data, ViewLevel.CONTINENT, rotate, doublesize);
					addToTerrain(offsetx, offsety, data, ViewLevel.KINGDOM, rotate, doublesize);
					addToTerrain(offsetx, offsety, data, ViewLevel.PROVINCE, rotate, doublesize);
					Worldographer.getMapUI().draw();
				}
				worldographer.viewLevelBox.updateOverviewLabel(true);// TODO TEST
				worldographer.terrainToolbox.updateTerrainButtonsFlow();
				worldographer.featuresToolbox.updateFeatureButtons();
				worldographer.shapesToolbox.updateTextures();
				worldographer.labelsToolbox.updateTextStylesList();

				// The recent list and menu are updated for both new and merged loads, but never
				// for config-only loads, which returned earlier.
				new FileSaveLoad(worldographer).updateRecentFilesProperty(f);
				worldographer.worldographerMenuBar.updateRecentMapsMenu();

				// restore the scroll position saved in the map
				Worldographer.getMapUI().hScrollBar.setValue(data.hScrollBar);
				Worldographer.getMapUI().vScrollBar.setValue(data.vScrollBar);
			}

			// Copies the loaded grid for one view level into the current map's grid, and does
			// nothing when either grid is null. The first index is the column, so tilesWide counts
			// columns and tilesHigh comes from the first column. Tiles that would land past the
			// right or bottom edge are dropped.
			private void addToTerrain(int offsetx, int offsety, MapDataSetup data, ViewLevel vl, int rotate, boolean doublesize) {
				Terrain[][] newterrain = data.getTerrainByViewLevel(vl);
				if (newterrain != null && Worldographer.getMapUI().getMapData().getTerrain(vl) != null) {
					final int tilesWide = newterrain.length;
					final int tilesHigh = newterrain[0].length;

					for (int i = 0; i < newterrain.length; i++) {
						for (int j = 0; j < newterrain[0].length; j++) {
							int x = i;
							int y = j;

							// TODO Fix; didn't work in pixelmode, has overrun map bounds?
							if (rotate != 0) {
								// A quarter turn swaps the sides: with tilesHigh 4, tile (0,0)
								// rotated 90 lands at (3,0). Rotation values other than 90, 180
								// and 270 leave the tile in place.
								if (rotate == 90) {
									int tx = tilesHigh - y - 1;
									y = x;
									x = tx;
								} else if (rotate == 180) {
									int tx = tilesWide - x - 1;
									y = tilesHigh - y - 1;
									x = tx;
								} else if (rotate == 270) {
									int tx = y;
									y = tilesWide - x - 1;
									x = tx;
								}
							}
							// TODO Needed offsets?
							if (doublesize) {
								// Doubling writes each source tile into a 2 by 2 block, checking
								// only the block's far corner against the grid, and gives each
								// cell its own clone. Example: offset (1,1) and tile position
								// (2,0) fill (5,1), (5,2), (6,1) and (6,2).
								if (offsetx + (x * 2 + 1) < Worldographer.getMapUI().getMapData().getTerrain(vl).length && offsety + (y * 2 + 1) < Worldographer.getMapUI().getMapData().getTerrain(vl)[offsetx + (x * 2 + 1)].length) {
									Worldographer.getMapUI().getMapData().getTerrain(vl)[offsetx + (x * 2)][offsety + (y * 2)] = newterrain[i][j].clone();
									Worldographer.getMapUI().getMapData().getTerrain(vl)[offsetx + (x * 2)][offsety + (y * 2 + 1)] = newterrain[i][j].clone();
									Worldographer.getMapUI().getMapData().getTerrain(vl)[offsetx + (x * 2 + 1)][offsety + (y * 2)] = newterrain[i][j].clone();
									Worldographer.getMapUI().getMapData().getTerrain(vl)[offsetx + (x * 2 + 1)][offsety + (y * 2 + 1)] = newterrain[i][j].clone();
								}
							} else {
								if (x + offsetx < Worldographer.getMapUI().getMapData().getTerrain(vl).length && y + offsety < Worldographer.getMapUI().getMapData().getTerrain(vl)[x + offsetx].length) {

									// Without doubling, the loaded tile object itself is stored,
									// not a copy.
									Worldographer.getMapUI().getMapData().getTerrain(vl)[offsetx + x][offsety + y] = newterrain[i][j];
								}
							}
						}
					}
				}
			}
		});
		// A failed load reports the task's exception and changes nothing in the open maps.
		task.setOnFailed(event -> {
			StandardDialog.showException(worldographer.getPrimaryStage(), "Error Loading File", "There was a problem loading your file.", "If this issue occurs again, email support@mapmaker.example with your file and copy the details below.", "Details", task.getException());
		});
		new Thread(task).start();

	}

	/**
	 * Sets the horizontal and vertical resolution in the given metadata object in dpi.
	 * 
	 * @param metadata the metadata to manipulate
	 * @param dpi the resolution in dots per inch
	 * @throws IIOInvalidTreeException Thrown when there is a problem with the Metadata tree, should never be thrown when coded properly
	 */
	private void setDPI(IIOMetadata metadata, double dpi) throws IIOInvalidTreeException {


		// Converts dots per inch to dots per millimetre. An inch is 25.4 mm, so 300 dpi gives
		// about 11.81.
		double dotsPerMilli = dpi / 10 / 2.54;

		// the standard metadata names the size of one pixel in millimeters, but the JDK's PNG
		// writer stores the value as pixels per millimeter, so the dots per millimeter go in
		IIOMetadataNode horiz = new IIOMetadataNode("HorizontalPixelSize");
		horiz.setAttribute("value", Double.toString(dotsPerMilli));

		IIOMetadataNode vert = new IIOMetadataNode("VerticalPixelSize");
		vert.setAttribute("value", Double.toString(dotsPerMilli));

		IIOMetadataNode dim = new IIOMetadataNode("Dimension");
		dim.appendChild(horiz);
		dim.appendChild(vert);

		IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
		root.appendChild(dim);

		// Merging rather than replacing keeps the writer's other default metadata and overrides
		// only the pixel sizes. An invalid tree throws here, which aborts the export.
		metadata.mergeTree("javax_imageio_1.0", root);
	}

}
