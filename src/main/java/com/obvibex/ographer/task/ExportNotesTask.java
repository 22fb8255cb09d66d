package com.obvibex.ographer.task;

import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapDataIO;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Point2D;
import javafx.scene.shape.Rectangle;

import javax.imageio.ImageIO;

/**
 * Background task that crops a PNG per note from the map snapshot and then writes the notes
 * export; the snapshot and the export rectangle must share pixel space.
 */
public class ExportNotesTask extends Task<MapData> {
	final MapData mapData;
	final MapUI mapUI;
	final File file;
	final BufferedImage image;
	final Worldographer worldographer;
	final javafx.scene.shape.Rectangle rectangle;
	final boolean includeWorldInfo;
	final boolean includeNotes;
	final boolean includeFeatureImages;
	final String format;
	
	public ExportNotesTask(MapUI mapUI, boolean includeWorldInfo, boolean includeNotes, String format, boolean includeFeatureImages, Worldographer worldographer, File file, BufferedImage bi, Rectangle rect) {
		mapData = mapUI.getMapData();
		this.mapUI = mapUI;
		this.includeWorldInfo = includeWorldInfo;
		this.includeNotes = includeNotes;
		this.includeFeatureImages = includeFeatureImages;
		this.format = format;
		this.worldographer = worldographer;
		this.file = file;
		this.image = bi;

		double x = rect.getX();
		double y = rect.getY();
		double width = rect.getWidth();
		double height = rect.getHeight();
		if (width < 0) {//negative width or height: make it positive and move the origin back accordingly
			width = Math.abs(width);
			x -= width;
		}
		if (height < 0) {
			height = Math.abs(height);
			y -= height;
		}
				//transform to the map size
		rectangle = new javafx.scene.shape.Rectangle(x*300 / mapUI.getMapData().getTileWidth(), y*300 / mapUI.getMapData().getTileHeight(), width*300 / mapUI.getMapData().getTileWidth(), height*300 / mapUI.getMapData().getTileHeight());
	}
	
	@Override
	protected MapData call() throws InterruptedException {
		Platform.runLater(() -> worldographer.addStatus("Exporting notes..."));
		
		
		File imagefolder = file.getParentFile();
		
		try {
			// The key is title, a NUL and the uuid, so notes with the same or a null title are all
			// kept and still sort by title.
			Map<String, Note> exportNotes = new TreeMap<String, Note>(); //Notes sorted by title
			int count = 0;
			int skipped = 0; //Notes not included due to not being in the area
			
			if( includeNotes ) {
				for(Note n : mapUI.getMapData().getNotes() ) {
					exportNotes.put((n.getTitle() == null ? "" : n.getTitle())+'\0'+n.uuid, n);
				}
			}
			
			if (includeNotes && includeFeatureImages) {
				for (Note n : mapUI.getMapData().getNotes()) {
					int finalCount = count;
					int finalSkipped = skipped;

					// Counts are copied into locals because the lambda needs effectively final
					// values and runs later on the FX thread.
					Platform.runLater(() -> worldographer.addStatus("Exporting note image " + (finalCount + 1) + "/" + mapUI.getMapData().getNotes().size() + " skipped:" + finalSkipped, true));

					// Fallback size is 225x300 when the note has no parent; otherwise the parent's
					// scale times 3.
					double w = Math.abs(225);
					double h = Math.abs(300);
					if (n.getParent() != null) {
						w = Math.abs(n.getParent().getScaleFallbackType() * 3);
						h = Math.abs(n.getParent().getScaleHtFallbackType() * 3);
					}

					//Ensure image is square and not squished looking
					if (w > h)
						h = w;

					Point2D pt = null;
					if (n.getParent() != null && n.getParent().getLocation(mapUI.viewLevel) != null) //use parent Note's location if parent note is on this layer
						pt = n.getParent().getLocation(mapUI.getViewLevel());
					else if (n.getLocation(mapUI.viewLevel) != null) //else use this note's location
						pt = n.getLocation(mapUI.viewLevel);

					if (pt != null
							&& rectangle.contains(pt)) //in selected area for export?
					{
						// Converts map units back to image pixels and shifts by half the size so
						// the crop centers on the marker. With tileWidth 50, x = 600 and w = 300
						// gives 100 - 150 = -50.
						pt = new Point2D(pt.getX() * mapUI.getMapData().getTileWidth() / 300 - w / 2.0, pt.getY() * mapUI.getMapData().getTileHeight() / 300 - h / 2.0); //adjust to center image on marker
						//Need to adjust rectangle for images near right and bottom edges--
						double tmpW = w;
						double tmpH = h;
						// The width is clipped so that getSubimage stays inside the image at the
						// right and bottom edges.
						if (pt.getX() + w > image.getWidth())
							tmpW = image.getWidth() - pt.getX();
						if (pt.getY() + h > image.getHeight())
							tmpH = image.getHeight() - pt.getY();

						// The origin is clamped at 0, and the width and height lose the part cut off
						// on the left or top.
						Rectangle rect = new javafx.scene.shape.Rectangle(Math.max(0, pt.getX()), Math.max(0, pt.getY()), tmpW + Math.min(0, pt.getX()), tmpH + Math.min(0, pt.getY()));

						// The file is named by key, so notes with the same key overwrite each
						// other's image.
						File imagefile = new File(imagefolder + File.separator + n.getKeyInt() + ".png");
						BufferedImage cropped = image.getSubimage((int) rect.getX(), (int) rect.getY(), (int) rect.getWidth(), (int) rect.getHeight());
						FileOutputStream fos = new FileOutputStream(imagefile);
						ImageIO.write(cropped, "png", fos);
						fos.flush();
						fos.close();
					} else {
						skipped++;
					}
					count++;
				}
				Platform.runLater(() -> worldographer.addStatus("Exporting notes webpage.", false));
			}
			
			// Runs even when neither notes nor images were chosen; exportNotes is then empty.
			MapDataIO.exportNotes(mapUI.getMapData(), exportNotes, mapUI.getViewLevel(), file, includeWorldInfo, includeFeatureImages, includeNotes, format);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Platform.runLater(() -> worldographer.addStatus("Exporting notes finished.", false));
		return mapData;
	}

}
