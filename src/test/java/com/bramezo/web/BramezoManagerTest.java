/*
 * Checks how the main request servlet answers clients with and without a session: unknown service
 * ids, open and closed collections, and sign-in. Each test uses fresh clients, so no test starts
 * out with another's cookies.
 */
package com.bramezo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class BramezoManagerTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	public void unknownServiceIdAnswersNotFound() throws Exception {
		// The sign-in happens on a different client, so the fresh client below has no session, and
		// the echoed reqParams must not carry that sign-in's password.
		new TestServer.Client().signIn("eli@example.com", "secret", false);
		JSONObject answer = new JSONObject(new TestServer.Client().bramezo("req", "424242", "collection", "config"));
		assertEquals("false", answer.getString("success"));
		assertEquals("Service Id Not Found", answer.getString("msg"));
		// another user's sign-in parameters are not echoed
		assertFalse(answer.getJSONObject("reqParams").has("password"));
	}

	@Test
	public void withoutSessionOnlyOpenCollectionsAreServed() throws Exception {
		TestServer.Client client = new TestServer.Client();
		// Without a session, the thread collection gets an empty body while the config collection
		// still answers with session false.
		assertEquals("", client.bramezo("req", "1003", "collection", "thread"));
		assertEquals(false, new JSONObject(client.bramezo("req", "1003", "collection", "config")).getBoolean("session"));
	}

	@Test
	public void signInServiceOpensASessionThatReachesTheJob() throws Exception {
		TestServer.Client client = new TestServer.Client();
		// Wrong credentials give the plain text "Invalid Login", not JSON.
		assertEquals("Invalid Login", client.bramezo("req", "1003", "defaultLogin", "ok", "orgId", "1",
				"userid", "nobody@example.com", "password", "x", "collection", "thread"));
		client.signIn("dora@example.com", "pw", false);
		// The profile sits two levels down, under data.data.
		JSONObject session = new JSONObject(client.bramezo("req", "1013")).getJSONObject("data").getJSONObject("data");
		assertEquals("dora@example.com", session.getJSONObject("userProfileInfo").getString("primaryEmailId"));
		assertTrue(new JSONObject(client.bramezo("req", "1003")).getBoolean("session"));
	}
}
