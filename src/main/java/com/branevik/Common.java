/*
 * Holds a static Swing helper for picking a folder. The modal chooser accepts directories only and
 * blocks the caller until it is closed.
 */
package com.branevik;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

public class Common {
	/**
	 * A folder chooser; the chosen folder, or null when cancelled.
	 */
	public static File doBrowse(Component parent) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if(chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
			return null;
		return chooser.getSelectedFile();
	}
}
