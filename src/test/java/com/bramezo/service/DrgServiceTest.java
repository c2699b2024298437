/*
 * Checks requests 7002 and 7003 against a PostgreSQL database on the local host. Each request
 * carries the connection details, and the drg_desc column is read back directly over JDBC. Setup
 * deletes the three test codes first, so the insert step sees them as new on every run.
 */
package com.bramezo.service;

import static org.junit.Assert.assertEquals;

import com.bramezo.TestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;

public class DrgServiceTest {

	static TestServer.Client client;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		client = new TestServer.Client().signIn("drg.vera@example.com", "pw", false);
		try (Connection sql = warehouse()) {
			sql.createStatement().execute("DELETE FROM all_dim_drg WHERE drg IN ('T870', 'T871', 'T872')");
		}
	}

	static Connection warehouse() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/drg", "bramezo", "bramezo");
	}

	/**
	 * Wraps the row objects into {data:[...]} as drgDetails and adds the connection fields.
	 */
	static String drg(String req, String rows) throws Exception {
		return client.bramezo("req", req, "hostname", "127.0.0.1", "port", "5432", "username", "bramezo", "password", "bramezo", "db", "drg",
				"drgDetails", "{\"data\":[" + rows + "]}");
	}

	static String description(String drg) throws Exception {
		try (Connection sql = warehouse()) {
			ResultSet row = sql.createStatement().executeQuery("SELECT drg_desc FROM all_dim_drg WHERE drg = '" + drg + "'");
			// Null when the code has no row.
			return row.next() ? row.getString(1) : null;
		}
	}

	@Test
	public void newDrgsAreInsertedExistingOnesReportedThenUpdated() throws Exception {
		// An empty answer means none of the codes existed yet, so both were inserted.
		assertEquals(0, new JSONArray(drg("7002", "{\"drg_id\":\"T870\",\"drg_desc\":\"Septicemia with MV\"},{\"drg_id\":\"T871\",\"drg_desc\":\"Septicemia\"}")).length());
		// T871 already exists and is reported back, while T872 is new; the checks below show 7002
		// leaves T871's description as it was.
		JSONArray existing = new JSONArray(drg("7002", "{\"drg_id\":\"T871\",\"drg_desc\":\"again\"},{\"drg_id\":\"T872\",\"drg_desc\":\"Sepsis w/o MCC\"}"));
		assertEquals(1, existing.length());
		assertEquals("T871", existing.getJSONObject(0).getString("drg_id"));
		assertEquals("Septicemia", description("T871"));
		assertEquals("Sepsis w/o MCC", description("T872"));

		// 7003 overwrites the descriptions of codes that already exist.
		drg("7003", "{\"drg_id\":\"T870\",\"drg_desc\":\"Septicemia with MV over 96 hours\"},{\"drg_id\":\"T872\",\"drg_desc\":\"Sepsis\"}");
		assertEquals("Septicemia with MV over 96 hours", description("T870"));
		assertEquals("Sepsis", description("T872"));
	}
}
