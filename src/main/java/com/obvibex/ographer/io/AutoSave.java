/*
 * A background loop that every two minutes saves the open map to a sibling "-autosave" file. It
 * saves only while the menu checkbox is ticked and the map has a file. For each source path it
 * remembers the undo action that was on top at the last autosave, and skips the save when that has
 * not changed.
 */
package com.obvibex.ographer.io;

import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.undo.UndoAction;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.CheckMenuItem;

public class AutoSave implements Runnable {
	private final CheckMenuItem autoSaveItem;
	private final Worldographer worldographer;
	
	public AutoSave(CheckMenuItem autoSaveItem, Worldographer worldographer) {
		this.autoSaveItem = autoSaveItem;
		this.worldographer = worldographer;
	}
	
	private MapUI mapUI() {
		return Worldographer.getMapUI();
	}
	
	public static void start(Worldographer worldographer) {
		new Thread(new AutoSave(worldographer.worldographerMenuBar.autoSaveItem, worldographer)).start();
	}
	
	public void run() {
		// The map is keyed by the original file's absolute path, not the autosave path. It lives
		// only as long as this thread.
		Map<String, UndoAction> fileNamesToTopActions = new HashMap<>();
		while (true) {
			try {
				// 2 * 60 * 1000 ms is 120000 ms, so the checks happen every two minutes.
				Thread.sleep(2*60*1000);
				if (mapUI() != null) {
					File f = mapUI().getMapData().getFile();
					if (f != null && autoSaveItem.isSelected()) {
						UndoAction topUndoAction = mapUI().getController().getUndoRedoHandler().getTopAction();
						String fileName = f.getAbsolutePath();
						UndoAction lastSavedUndoAction = fileNamesToTopActions.get(fileName);
						
						// Skip saving when nothing has changed since the last autosave
						if (lastSavedUndoAction != null && lastSavedUndoAction == topUndoAction || lastSavedUndoAction == null && topUndoAction == null)
							continue;
						
						// "-autosave" goes in before the last dot: /maps/world.wxx becomes
						// /maps/world-autosave.wxx. With no dot, it is added at the end.
						int i = fileName.lastIndexOf(".");
						if (i < 0) {
							i = fileName.length();
						}
						fileName = fileName.substring(0, i) + "-autosave" + fileName.substring(i);
						new FileSaveLoad(worldographer).saveFile(new File(fileName), false, false, true);
						fileNamesToTopActions.put(f.getAbsolutePath(), topUndoAction);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
