/*
 * Exercises sign-up, login, session-bound user queries, notification counting and logout against
 * one TestServer started once for the class. Each test opens its own TestServer.Client instances,
 * so each holds its own session, while the server and its store are shared. Every test therefore
 * uses a distinct mail address so that users created in one test cannot affect the answers checked
 * in another.
 */
package com.bramezo.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class UserAdministratorTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	public void signupThenLoginChecksThePassword() throws Exception {
		TestServer.Client client = new TestServer.Client();
		// Before sign-up, request 1004 answers data true for this mail. After sign-up it answers
		// false.
		assertTrue(new JSONObject(client.bramezo("req", "1004", "collection", "config", "userId", "eve@example.com")).getBoolean("data"));
		assertTrue(new JSONObject(client.bramezo("req", "1009", "collection", "config", "full_name", "Eve Stone",
				"email", "Eve@Example.com", "password", "s3cret")).getBoolean("success"));
		assertFalse(new JSONObject(client.bramezo("req", "1004", "collection", "config", "userId", "EVE@example.com")).getBoolean("data"));
		// A known user with the wrong password must not log in. Only the matching password on the
		// next line gives success.
		assertFalse(new JSONObject(client.bramezo("req", "1001", "collection", "config", "userId", "eve@example.com", "password", "wrong")).getBoolean("success"));
		JSONObject login = new JSONObject(client.bramezo("req", "1001", "collection", "config", "userId", "eve@example.com", "password", "s3cret"));
		assertTrue(login.getBoolean("success"));
		assertEquals("Eve Stone", login.getJSONObject("data").getString("name"));
		// idStr comes back as a numeric string, so it is parsed before checking that it is
		// positive.
		assertTrue(Integer.parseInt(login.getJSONObject("data").getString("idStr")) > 0);
	}

	@Test
	public void sessionJobsSeeTheSignedInUser() throws Exception {
		// Only frank and ida are signed in with true. The others pass false, and the assertions
		// below show how far each can see.
		TestServer.Client admin = new TestServer.Client().signIn("frank@example.com", "pw", true);
		new TestServer.Client().signIn("gina@example.com", "pw", false);
		// Request 1005 answers for whoever holds the session, so it must return frank's mail, not
		// gina's, even though gina signed in later.
		assertEquals("frank@example.com", new JSONObject(admin.bramezo("req", "1005")).getJSONObject("data").getString("primaryEmailId"));
		JSONArray users = new JSONObject(admin.bramezo("req", "1010")).getJSONArray("data");
		assertTrue(users.toString().contains("gina@example.com") && users.toString().contains("frank@example.com"));
		// Hugo, signed in with false, gets an empty array from the same request 1010 that lists
		// both users for frank.
		assertEquals(0, new JSONObject(new TestServer.Client().signIn("hugo@example.com", "pw", false).bramezo("req", "1010")).getJSONArray("data").length());
	}

	@Test
	public void notificationsAreCountedThenCleared() throws Exception {
		TestServer.Client client = new TestServer.Client().signIn("ida@example.com", "pw", true);
		// Two unread entries addressed to ida are written straight into send_notification. The
		// field name recepient is kept exactly as the server reads it.
		for (int id = 1; id <= 2; id++)
			TestServer.mongo().insertIntoCollection("send_notification", new BasicDBObject("id", id)
					.append("recepient", "ida@example.com").append("status", "unread"));
		// The count arrives as an extended-JSON long, {"$numberLong": ...}, so it is unwrapped
		// with getJSONObject before reading the number.
		assertEquals(2, new JSONObject(client.bramezo("req", "1011")).getJSONObject("notificationCount").getInt("$numberLong"));
		// Request 1012 returns the entries it changed, now marked read. Afterwards the unread
		// count drops from 2 to 0.
		JSONArray cleared = new JSONObject(client.bramezo("req", "1012")).getJSONArray("data");
		assertEquals(2, cleared.length());
		assertEquals("read", cleared.getJSONObject(0).getString("status"));
		assertEquals(0, new JSONObject(client.bramezo("req", "1011")).getJSONObject("notificationCount").getInt("$numberLong"));
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		TestServer.Client client = new TestServer.Client().signIn("jan@example.com", "pw", false);
		assertTrue(new JSONObject(client.bramezo("req", "1002")).getBoolean("success"));
		// After logout on the same client, request 1003 reports that no session remains.
		assertFalse(new JSONObject(client.bramezo("req", "1003", "collection", "config")).getBoolean("session"));
	}
}
