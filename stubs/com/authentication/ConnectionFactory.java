package com.authentication;

import com.cryptomanager.CryptoHandler;
import com.bramezo.web.utils.AbsolutePath;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/*
 * Stand-in for the sign-in library's com.authentication.ConnectionFactory: hands out the SQL
 * warehouse connections of an organisation. Settings: WEB-INF/classes/ConnectionFactory.properties
 * (jdbc.url with {name} for the connection's name, or jdbc.url.{name} for that connection alone,
 * jdbc.user, jdbc.password).
 */
public class ConnectionFactory {

	private static Properties settings;

	public static synchronized void initializeConnections() throws IOException {
		Properties props = new Properties();
		props.load(new StringReader(CryptoHandler.getDecryptedFileContent(AbsolutePath.getInstance().getPath()
				+ "/WEB-INF/classes/ConnectionFactory.properties")));
		settings = props;
	}

	public static ConnectionPoolDataSource getDataSource(String orgId, String name) throws IOException {
		if (settings == null)
			initializeConnections();
		return new ConnectionPoolDataSource(settings.getProperty("jdbc.url." + name, settings.getProperty("jdbc.url")).replace("{name}", name),
				settings.getProperty("jdbc.user"), settings.getProperty("jdbc.password"));
	}

	public Connection getConnection(String orgId, String name) throws IOException, SQLException {
		return getDataSource(orgId, name).getConnection();
	}
}
