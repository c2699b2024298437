package applicationLogger;

/*
 * Stand-in for the maker's applicationLogger.LoggerManager (outside logging library, not in this
 * source): writes each line to standard output or error, prefixed with the logger's name.
 */
public class LoggerManager {

	public static void info(String loggerName, String message) {
		System.out.println("[" + loggerName + "] " + message);
	}

	public static void info(String message) {
		System.out.println(message);
	}

	public static void error(String loggerName, Exception e) {
		System.err.println("[" + loggerName + "] " + e);
	}
}
