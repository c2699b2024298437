/*
 * Checks that the published-dashboard tree returned to a signed-in user is cut down to the
 * dashboards listed in that user's olap field. Setup starts the test server and writes a fixed
 * tree of one root, two packages and three dashboards into its web root. The admin session sees
 * every Sales dashboard. After the user's olap list is set to d1 and d3, the user sees only those
 * leaves, still under their packages. After a 1005 request on the same client, the tree request
 * reports no success.
 */
package com.bramezo.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class DashboardServiceTest {

	/**
	 * Root holds Sales (d1, d2) and Care (d3). Granting d1 and d3 should therefore leave Sales
	 * with [d1] and Care with [d3].
	 */
	private static final String TREE = "{\"publishers\":[{\"id\":\"Root\",\"text\":\"Root\",\"leaf\":false,\"packageKey\":\"[Root]\",\"children\":["
			+ "{\"id\":\"Sales\",\"text\":\"Sales\",\"leaf\":false,\"packageKey\":\"[Root].[Sales]\",\"children\":["
			+ "{\"id\":\"d1\",\"text\":\"Revenue\",\"leaf\":true,\"publishedDashboardId\":\"Sales/d1\"},"
			+ "{\"id\":\"d2\",\"text\":\"Pipeline\",\"leaf\":true,\"publishedDashboardId\":\"Sales/d2\"}]},"
			+ "{\"id\":\"Care\",\"text\":\"Care\",\"leaf\":false,\"packageKey\":\"[Root].[Care]\",\"children\":["
			+ "{\"id\":\"d3\",\"text\":\"Sepsis\",\"leaf\":true,\"publishedDashboardId\":\"Care/d3\"}]}]}]}";

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// Replaces any config at this path with TREE before any test reads it.
		Files.write(new File(TestServer.webRoot, "AppRepo/warehouse/1/publishedDashboardConfig.json").toPath(), TREE.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The answer's data field is itself a JSON string. It is parsed, and the children of its first
	 * node, Root, are returned: the package list.
	 */
	private static JSONArray tree(TestServer.Client client) throws Exception {
		JSONObject answer = new JSONObject(client.bramezo("req", "1502"));
		assertTrue(answer.getBoolean("success"));
		return new JSONArray(answer.getString("data")).getJSONObject(0).getJSONArray("children");
	}

	@Test
	public void usersSeeOnlyTheirPublishedDashboards() throws Exception {
		// Signed in with the true flag, the admin gets both Sales dashboards unfiltered.
		assertEquals(2, tree(new TestServer.Client().signIn("dash.admin@example.com", "pw", true)).getJSONObject(0).getJSONArray("children").length());
		// The olap list is set between two sign-ins, and the tree is read only through the second
		// session.
		new TestServer.Client().signIn("dash.user@example.com", "pw", false);
		BasicDBList olap = new BasicDBList();
		olap.add("d1");
		olap.add("d3");
		// $set replaces the whole olap field on the user_confidential record matched by emailId.
		TestServer.mongo().update(new BasicDBObject("emailId", "dash.user@example.com"), new BasicDBObject("$set", new BasicDBObject("olap", olap)), "user_confidential");
		TestServer.Client user = new TestServer.Client().signIn("dash.user@example.com", "pw", false);
		JSONArray packages = tree(user);
		// Package order is kept. Sales stays first but loses d2, and Care keeps d3.
		assertEquals("Sales", packages.getJSONObject(0).getString("id"));
		assertEquals(1, packages.getJSONObject(0).getJSONArray("children").length());
		assertEquals("d1", packages.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("id"));
		assertEquals("d3", packages.getJSONObject(1).getJSONArray("children").getJSONObject(0).getString("id"));
		// After this 1005 request with defaultLogin, the same client's tree request must report
		// success false.
		user.bramezo("req", "1005", "defaultLogin", "ok", "orgId", "2", "userid", "dash.user@example.com", "password", "pw");
		assertFalse(new JSONObject(user.bramezo("req", "1502")).getBoolean("success"));
	}
}
