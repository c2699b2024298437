package com.authentication;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/* Stand-in for the sign-in library's com.authentication.ConnectionPoolDataSource: opens JDBC connections to one warehouse database. */
public class ConnectionPoolDataSource {

	private final String url;
	private final String user;
	private final String password;

	public ConnectionPoolDataSource(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}
}
