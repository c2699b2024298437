package com.bramezo.logger;

public class PropertyConfigurator {

	public static void configure(String path) {
		// intentionally a no-op
	}

}
