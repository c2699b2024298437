/*
 * Hands out loggers: every overload ignores its arguments, builds a new Logger, stores it in the
 * shared static field and returns it.
 */
package com.bramezo.logger;

public class LoggingManager {

	static Logger logger = null;

	public static Logger getLoggerByName(String AppName, String AppLog,
			boolean enabled) {
		logger = new Logger();
		return logger;
	}

	public static Logger getLoggerByName(String AppName) {
		logger = new Logger();
		return logger;
	}

	public static Logger getLoggerByName(String AppName, String AppLog) {
		logger = new Logger();
		return logger;
	}

}
