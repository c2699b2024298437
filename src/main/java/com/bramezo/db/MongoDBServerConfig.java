/*
 * Holds MongoDB connection settings as enum constants whose defaults are replaced once, when the
 * enum is first initialised. The static block decrypts the properties file under
 * BramezoManager.appPath and applies one of three connection modes; callers then read the settings
 * through getValue. A failure is logged and leaves the values set so far in place.
 */
package com.bramezo.db;

import com.cryptomanager.CryptoHandler;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.BramezoManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

public enum MongoDBServerConfig {
	
	REPLICA_SET_IPS(""),
	IP_ADDRESS("localhost"),
	PORT("27017"),
	DATABASE("bramezo"),
	USER(""),
	PWD(""),
	ATLAS("false"),
	OBJECTROCKET_CONNECT("false"),
	OBJECTROCKET_IP(""),
	OBJECTROCKET_DATABASE(""),
	OBJECTROCKET_USER(""),
	OBJECTROCKET_PWD(""),
	OBJECTROCKET_OPTIONS("");
	

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	
	String m_value = null;
	
	private MongoDBServerConfig(String value) {
		m_value = value;
	}
	
	/**
	 * @return m_value
	 */
	public String getValue() {
		return m_value;
	}
	
	/**
	 * Set the value of property
	 * 
	 * @param value
	 */
	public void setValue(String value) {
		m_value = value;
	}
	
	/**
	 * load the key-value pair from the property file
	 */
	static {
		
		System.out.println("\n\n\n\n (((((((((((((((((((((((((((inside MongoDBServerConfig"
				+ BramezoManager.appPath + ")))))))))))))))))))))");
		
		Properties properties = new Properties();
		// appPath is read only here, during class initialisation, so it must be set before the
		// enum is first used.
		String configFileName = BramezoManager.appPath + "/WEB-INF/classes/MongoConfig.properties";
		
		//This for encrypted property file
		String configFile = null;
		try {
			configFile = CryptoHandler.getDecryptedFileContent(configFileName);
			if(configFile == null) {
				// retry once if the first read returned nothing
				configFile = CryptoHandler.getDecryptedFileContent(configFileName);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			LOGGER.error(e1.toString());
		}
		
		try {
		 
			// Thrown only to reach the catch below, which logs it and keeps the defaults.
			if(configFile == null)
				throw new FileNotFoundException("property file '" + configFileName 
							+ "' not found in the classpath");
			
			//This for encrypted property file
			properties.load(new StringReader(configFile));

			// OBJECTROCKET.CONNECT set to true takes precedence, then a non-empty
			// MONGO.REPLICA_SET_IPS. Only otherwise are MONGO.IP and MONGO.PORT read, falling back
			// to localhost and 27017.
			if (properties.getProperty("OBJECTROCKET.CONNECT") != null && properties.getProperty("OBJECTROCKET.CONNECT").equals("true")) {
				OBJECTROCKET_CONNECT.setValue(properties.getProperty("OBJECTROCKET.CONNECT"));
				OBJECTROCKET_DATABASE.setValue(properties.getProperty("OBJECTROCKET.DATABASE"));
				OBJECTROCKET_IP.setValue(properties.getProperty("OBJECTROCKET.IP"));
				OBJECTROCKET_USER.setValue(properties.getProperty("OBJECTROCKET.USER"));
				OBJECTROCKET_PWD.setValue(properties.getProperty("OBJECTROCKET.PWD"));
				OBJECTROCKET_OPTIONS.setValue(properties.getProperty("OBJECTROCKET.OPTIONS"));
			} else if (properties.getProperty("MONGO.REPLICA_SET_IPS") != null && !properties.getProperty("MONGO.REPLICA_SET_IPS").equals("")) {
				REPLICA_SET_IPS.setValue(properties.getProperty("MONGO.REPLICA_SET_IPS"));
			} else {
				// Get the property value
				IP_ADDRESS.setValue(properties.getProperty("MONGO.IP", IP_ADDRESS.getValue()));

				PORT.setValue(properties.getProperty("MONGO.PORT", PORT.getValue()));
			}

			DATABASE.setValue(properties.getProperty("MONGO.DATABASE", DATABASE.getValue()));
			// With no default given, USER and PWD become null when their keys are absent.
			USER.setValue(properties.getProperty("MONGO.USER"));
			PWD.setValue(properties.getProperty("MONGO.PWD"));

			// ATLAS keeps its false default unless the key is present.
			if(properties.getProperty("MONGO.ATLAS") != null) {
			    ATLAS.setValue(properties.getProperty("MONGO.ATLAS"));
            }
			
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
	}
}
