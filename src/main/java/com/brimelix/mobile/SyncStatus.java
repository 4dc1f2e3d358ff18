package com.brimelix.mobile;

import javax.microedition.lcdui.TextBox;

/**
 * Reports the steps of an upload on the upload screen, one line each.
 */
public class SyncStatus {
	public static void show(String message, TextBox box) {
		String text = box.getString();
		// No newline goes before the first line, so the box never starts blank.
		box.setString(text.length() == 0 ? message : text + "\n" + message);
	}
}
