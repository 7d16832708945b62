package de.eq3.lib.measurement.internal;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the diagram template files ("*.json").
 */
public class DiagramTemplateFileFilter implements FileFilter {

	public boolean accept(File file) {
		return file.isFile() && file.getName().endsWith(".json");
	}

}
