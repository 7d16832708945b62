package de.eq3.lib.measurement.internal;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the diagram configuration files ("*.dic").
 */
public class DiagramConfigurationFileFilter implements FileFilter {

	public boolean accept(File file) {
		return file.isFile() && file.getName().endsWith(".dic");
	}

}
