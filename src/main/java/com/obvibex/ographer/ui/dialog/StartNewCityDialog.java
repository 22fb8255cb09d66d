package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.map.MapDataSetup;
import com.obvibex.ographer.task.GenerateCityTask;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.Worldographer;

import javafx.concurrent.WorkerStateEvent;

/**
 * Starts a new settlement map from the city setup screen, then (unless a blank map was asked for)
 * runs every city generation step on it in the background.
 */
public class StartNewCityDialog {

	public MapUI startNewCityMap(MapDataSetup setup, Worldographer worldographer) {
		MapUI mapUI = new StartNewMapDialog().startNewMap(setup, worldographer);

		// With dontGenerate set, the new map is returned blank and no task or thread is started.
		if (!setup.city.dontGenerate) {
			final GenerateCityTask generateMapTask = new GenerateCityTask(setup, worldographer, GenerateCityTask.CITYGEN.ALL, mapUI);

			worldographer.getCancelButton().setDisable(false);
			// The shared cancel button is rebound so it cancels this task.
			worldographer.getCancelButton().setOnAction((event) -> {
				generateMapTask.cancel();
				worldographer.getCancelButton().setDisable(true);
				mapUI.draw();
			});

			// Task callbacks run on the JavaFX application thread, so draw is called there and not
			// on the worker thread.
			generateMapTask.setOnSucceeded((WorkerStateEvent wse) -> {
				mapUI.draw();
			});

			Thread thread = new Thread(generateMapTask);
			thread.start();
		}
		// Returns at once, before generation has finished.
		return mapUI;
	}
}
