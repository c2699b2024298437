/*
 * Checks request 7001 of type alert against device registrations written straight into the
 * user_registry table of a local MariaDB, and against the pushes that PushServiceStandIn records.
 * Setup starts the shared server, signs in a user who is not org admin, and replaces every
 * registration whose id starts with alert-, so each run begins from the same four rows.
 */
package com.bramezo.alertevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.stream.Collectors;

import localservers.PushServiceStandIn;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class AlertEventHandlerTest {

	static TestServer.Client client;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		client = new TestServer.Client().signIn("alert.nina@example.com", "pw", false);
		try (Connection sql = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/admin", "bramezo", "bramezo")) {
			sql.createStatement().execute("DELETE FROM user_registry WHERE regd_id LIKE 'alert-%'");
			// Four devices: user 1 has one row TRUE and one FALSE, user 2 and user 3 one TRUE row
			// each, user 3's on ios; the first test expects pushes only for the TRUE android rows.
			sql.createStatement().execute("INSERT INTO user_registry VALUES ('alert-u1-phone', 'alert-user-1', 'production', 'android', TRUE),"
					+ " ('alert-u1-old', 'alert-user-1', 'production', 'android', FALSE), ('alert-u2-phone', 'alert-user-2', 'production', 'android', TRUE),"
					+ " ('alert-u3-pad', 'alert-user-3', 'production', 'ios', TRUE)");
		}
	}

	static List<JSONObject> pushesTo(String devicePrefix) {
		// received is static and may hold pushes sent by other tests, so filtering on the device
		// prefix keeps only this class's devices.
		return PushServiceStandIn.received.stream().filter(p -> p.optString("to").startsWith(devicePrefix)).collect(Collectors.toList());
	}

	@Test
	public void alertIsPushedToEveryActiveDeviceOfTheListedUsers() throws Exception {
		// users is sent as a quoted, comma-separated list, the form the request takes as is.
		assertTrue(new JSONObject(client.bramezo("req", "7001", "orgId", "1", "type", "alert", "users", "'alert-user-1','alert-user-2'", "message", "Bed 4<br/>lactate high")).getBoolean("success"));
		List<JSONObject> pushes = pushesTo("alert-u");
		assertEquals(2, pushes.size());
		// alert-u1-old receives nothing since its row is FALSE, and the pushes are expected in the
		// order the users were listed.
		assertEquals("alert-u1-phone", pushes.get(0).getString("to"));
		assertEquals("alert-u2-phone", pushes.get(1).getString("to"));
		JSONObject data = pushes.get(1).getJSONObject("data");
		assertEquals("ALERT", data.getString("title"));
		// The HTML break in the sent message is expected to arrive as a newline in the push data.
		assertEquals("Bed 4\nlactate high", data.getString("message"));
		assertEquals("alert-user-2", data.getString("userId"));
	}

	/**
	 * Only user 3's ios device is listed, so no push can go out, yet the reply must still parse as
	 * JSON.
	 */
	@Test
	public void aFailedPushStillAnswers() throws Exception {
		// the iOS push needs the app's certificate, which is not here
		assertFalse(new JSONObject(client.bramezo("req", "7001", "orgId", "1", "type", "alert", "users", "alert-user-3", "message", "x")).getBoolean("success"));
	}
}
