package com.obvibex.ographer.ui.dialog;

import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.ui.widget.StyledDialog;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

public class UpdaterDialog {
	public static final String UPDATE_URL = "https://mapmaker.example/world-config-2025.properties";

	/** The versions file: UPDATE_URL, unless the system property "update.url" points elsewhere (e.g. a local test server). */
	static String updateUrl() {
		return System.getProperty("update.url", UPDATE_URL);
	}

    public void getUpdateWebView(WebView view, String version) {
        StringBuilder sb = new StringBuilder();
        try {
	        URL propsURL = new URL(updateUrl());
			Properties props = new Properties();
			BufferedReader in1 = new BufferedReader(new InputStreamReader(propsURL.openStream()));
			props.load(in1);
			String currversion = props.getProperty("current");
			// A missing "current" property counts as up to date, and nothing is shown.
			if (currversion != null && !currversion.equals(version)) {
				//Display update info
				String updaterInfo = "<h2>Update Available</h2>\n" +
						"<p>You can download the latest version at https://mapmaker.example/download/</p>\n" +
						"<h3>Changes since you last updated:</h3>\n";
				sb.append(updaterInfo);

				// The versions list is read newest first. Listing stops at the first entry not
				// newer than the running version, so only newer releases appear. Every listed
				// version needs its own property of ";"-separated changes.
				String[] versions = props.getProperty("versions").split(";");
    	        try {
	    	        // If the running version or any listed version is not numeric, the change list
	    	        // is cut short. The download page still opens.
	    	        double currv = Double.parseDouble(version);
					for (String v : versions) {
						double dv = Double.parseDouble(v);
						if (currv >= dv) {
							break;
						}

						sb.append("<p>").append("Version ").append(v).append(":").append("<ul>");

						String[] changes = props.getProperty(v).split(";");

						for (String c : changes) {
							sb.append("<li>").append(c).append("</li>");
						}

						sb.append("</ul>").append("</p>");
					}
    	        } catch (NumberFormatException e) {
				}

				//Open the download page
				URI u = new URI("https://www.mapmaker.example/download/");
	            // The browser opens whenever an update exists, before the dialog content is shown.
	            Desktop.getDesktop().browse(u);
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        }

	    // On any failure the builder may be empty, and the view then shows only the stylesheet.
	    WebEngine updateTab = view.getEngine();
	    updateTab.loadContent("<style type=\"text/css\">p {font-family: Futura,Trebuchet MS,Arial,sans-serif; font-size:0.875em; padding: 0; margin: 0} h1,h2,h3 {font-family: Futura,Trebuchet MS,Arial,sans-serif; padding: 0; margin: 0}</style>"+sb+"\n");
    }

    public void getUpdateInfo(Stage parentStage, String version) {
        Dialog<ButtonType> d = new StyledDialog<>(true, parentStage, "Worldographer Update Info");
        d.setHeaderText("Worldographer Update Info");
		WebView view = new WebView();
		view.setMinSize(300, 300);
		view.setPrefSize(550, 350);
        getUpdateWebView(view, version);
        d.getDialogPane().setContent(view);

        ButtonType yes = new ButtonType("OK");
        d.getDialogPane().getButtonTypes().addAll(yes);

        d.showAndWait();
    }

	/**
	 * Check if our version matches with the current version
	 * @return  true ONLY IF we definitively know that we are out of date
	 */
	public boolean checkIsOutdated(String version) {
		try {
			URL propsURL = new URL(updateUrl());
			Properties props = new Properties();
			BufferedReader in1 = new BufferedReader(new InputStreamReader(propsURL.openStream()));
			props.load(in1);
			String currversion = props.getProperty("current");

    		// An exact string match means up to date. A null "current" value does not match here
    		// and falls through to the numeric comparison.
    		if (version.equals(currversion)) {
    			return false;
    		} else {
	    		try {
	    			// A numeric comparison, so "2.10" is treated as 2.1 and is lower than "2.9".
	    			if (Double.parseDouble(version.trim()) > Double.parseDouble(currversion.trim())) {
	    				//Our version is newer than the published one
	    				return false;
	    			} else {
	    				return true; //Out of date
	    			}
	    		} catch (NumberFormatException e) {
	    			return true; //Unparseable versions that differ count as out of date
	    		}
    		}
		} catch (Exception e) {
			// Failing to read the config turns reporting off for the rest of the session.
			Worldographer.REPORTING = false;
			e.printStackTrace();
	        //The update config could not be read

		}
        return false; //We're not sure we're outdated, so don't bother the user
	}

}
