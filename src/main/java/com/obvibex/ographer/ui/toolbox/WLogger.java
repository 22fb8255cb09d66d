/*
 * Sends minor messages to standard output and others to standard error until setup creates a text
 * area. After that, each timestamped message is prepended to the area, minor ones only while the
 * checkbox is ticked. isTest silences everything.
 */
package com.obvibex.ographer.ui.toolbox;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;

public class WLogger {
	public TextArea logTextArea;
	public CheckBox logMinorCheckBox;
	boolean visual=false;
	boolean test=false;
	
	public void addLogText(String newText, boolean isMinor) {
		if(test)
			return;
		if(visual) {
			if(isMinor && logMinorCheckBox !=null && !logMinorCheckBox.isSelected())
				return;
			if(logMinorCheckBox ==null)
				return;
			try {
				String text= "2.09 " + System.currentTimeMillis() + ": " + newText + "\n" + logTextArea.getText();
				// Prepending puts the newest entries first, so truncating keeps them.
				if(text.length()>50000) {//cap the amount of text kept
					text = text.substring(0, 50000);
				}
				logTextArea.setText(text);
			}catch(IndexOutOfBoundsException e) {};
		}
		else {
			if(isMinor) {
				System.out.println(newText);
			}
			else {
				System.err.println(newText);
			}
		}
	}
	
	public void setup() {
		logTextArea = new TextArea();
		logMinorCheckBox = new CheckBox("Log Minor Actions");
		visual=true;
	}
	
	public void isTest() {
		test=true;
	}
}
