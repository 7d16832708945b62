package de.eq3.lib.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger der eQ-3 Klassen, schreibt über slf4j. Nachrichten dürfen {}-Platzhalter enthalten,
 * ein Throwable als letztes Argument wird mit Stacktrace ausgegeben.
 */
public class Eq3Logger {

	private final Logger logger;

	public Eq3Logger(Class<?> clazz) {
		this.logger = LoggerFactory.getLogger(clazz);
	}

	public void debug(String message, Object... args) {
		logger.debug(message, args);
	}

	public void info(String message, Object... args) {
		logger.info(message, args);
	}

	public void warn(String message, Object... args) {
		logger.warn(message, args);
	}

	public void error(String message, Object... args) {
		logger.error(message, args);
	}
}
