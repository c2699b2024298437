package com.bramezo.logger;

/**
 * The project's logger, handed out by LoggingManager and kept on each ActionEvent. It writes
 * through java.util.logging under the name "bramezo".
 */
public class Logger {

	private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("bramezo");

	public static Logger getLogger() {
		return new Logger();
	}

	public void info(String message) {
		LOG.info(message);
	}

	public void error(String message) {
		LOG.severe(message);
	}
}
