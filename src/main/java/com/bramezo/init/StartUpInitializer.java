package com.bramezo.init;

import com.cryptomanager.CryptoHandler;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.AbsolutePath;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * Runs once when BramezoManager starts: loads the settings that the services read
 * (WEB-INF/classes/MongoConfig.properties and AppRepo/Bramezo/bramezoServer/bramezoConfig.properties
 * under the webapp's root) and opens the MongoDB connection.
 */
public class StartUpInitializer {

	public static Properties mongoConfigProp = new Properties();
	public static Properties bramezoConfigProp = new Properties();

	public static void initialize() throws Exception {
		String root = AbsolutePath.getInstance().getPath();
		mongoConfigProp = load(root + "/WEB-INF/classes/MongoConfig.properties");
		bramezoConfigProp = load(root + "/AppRepo/Bramezo/bramezoServer/bramezoConfig.properties");
		new ServiceManager();
	}

	private static Properties load(String path) throws IOException {
		Properties properties = new Properties();
		properties.load(new StringReader(CryptoHandler.getDecryptedFileContent(path)));
		return properties;
	}
}
