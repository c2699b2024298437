/*
 * Drives the user services through a signed-in admin: the first test creates, checks, reads,
 * updates and removes users bi1 and bi2 in one fixed sequence, since each step relies on the state
 * the earlier steps left. The second test sends the same create and check requests to the org
 * hierarchy servlet on a client that carries sign-in fields in each post. That client then gets an
 * empty answer on the main servlet.
 */
package com.bramezo.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class UserServiceTest {

	/**
	 * Shared by both tests; it is set once in start.
	 */
	static TestServer.Client admin;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		admin = new TestServer.Client().signIn("una@example.com", "pw", true);
	}

	/**
	 * Lists the roles in the given order under orgHierarchyUserRole and takes the last one as
	 * primary, so user("bi1", "Auditor", "Reviewer") makes Reviewer primary. At least one role is
	 * needed, or roles[roles.length - 1] throws.
	 */
	private static String user(String id, String... roles) {
		return "{\"userFirstName\":\"F\",\"userLastName\":\"L\",\"userEmailId\":\"" + id + "@example.com\",\"userID\":\"" + id + "\",\"password\":\"p\","
				+ "\"orgHierarchyUserRole\":[\"" + String.join("\",\"", roles) + "\"],\"primaryRole\":[\"" + roles[roles.length - 1] + "\"]}";
	}

	@Test
	public void biUsersAreCreatedUpdatedReadAndRemoved() throws Exception {
		assertEquals("success", new JSONObject(admin.bramezo("req", "100037", "data", user("bi1", "Auditor", "Reviewer"))).getString("status"));
		admin.bramezo("req", "100037", "data", user("bi2", "Auditor"));
		// A second create of the existing bi1 must fail.
		assertEquals("failure", new JSONObject(admin.bramezo("req", "100037", "data", user("bi1", "Auditor"))).getString("status"));
		assertTrue(new JSONObject(admin.bramezo("req", "100036", "userId", "bi1")).getBoolean("isExist"));
		assertEquals("userId can not be empty or null.", new JSONObject(admin.bramezo("req", "100036", "userId", "")).getString("msg"));
		// The role list keeps the order of creation, so index 1 is Reviewer, the primary role
		// given by user().
		JSONArray roles = new JSONObject(admin.bramezo("req", "100041", "userId", "bi1")).getJSONArray("data");
		assertEquals("Reviewer", roles.getJSONObject(1).getString("role_name"));
		assertTrue(roles.getJSONObject(1).getBoolean("is_primary"));
		String allRoles = new JSONObject(admin.bramezo("req", "100042")).getJSONArray("data").toString();
		assertTrue(allRoles.contains("\"Auditor\"") && allRoles.contains("\"Reviewer\""));
		// Request 100043 answers with a bare array, one entry per requested id in order; bi9 is
		// never created.
		JSONArray exists = new JSONArray(admin.bramezo("req", "100043", "data", "{\"userIdList\":[\"bi1\",\"bi9\"]}"));
		assertEquals("true false", exists.getJSONObject(0).getBoolean("isExist") + " " + exists.getJSONObject(1).getBoolean("isExist"));
		// The update wraps the user in recentData and replaces bi1's roles with Lead alone, which
		// 100044 then reports.
		admin.bramezo("req", "100038", "data", "{\"recentData\":" + user("bi1", "Lead") + "}");
		assertEquals("Lead", new JSONObject(admin.bramezo("req", "100044", "data", "{\"userIdList\":[\"bi1\",\"bi2\"]}")).getJSONObject("data")
				.getJSONArray("bi1").getJSONObject(0).getString("role_name"));
		assertEquals("userIdList can not be empty or null.", new JSONObject(admin.bramezo("req", "100044", "data", "{}")).getString("msg"));
		// bi9 does not exist, so only bi2 counts as removed.
		assertEquals("1 of 2 users removed", new JSONObject(admin.bramezo("req", "100040", "data", "{\"userIdList\":[\"bi2\",\"bi9\"]}")).getString("msg"));
		// An untrashed thread is made for request 100039, which must mark it trashed and also
		// leave bi1 no longer existing.
		TestServer.mongo().insertIntoCollection("thread", new BasicDBObject("id", 990001).append("isTrash", false));
		assertTrue(new JSONObject(admin.bramezo("req", "100039", "data", "{\"id\":990001,\"recentData\":{\"userID\":\"bi1\"}}")).getJSONArray("isTrashed").getBoolean(0));
		assertFalse(new JSONObject(admin.bramezo("req", "100036", "userId", "bi1")).getBoolean("isExist"));
		assertTrue(TestServer.mongo().findOne(new BasicDBObject("id", 990001), "thread").getBoolean("isTrash"));
	}

	@Test
	public void orgHierarchyServletSignsInRunsTheJobAndEndsTheSession() throws Exception {
		TestServer.Client service = new TestServer.Client();
		// Every post on this client repeats these sign-in fields, since the servlet signs in
		// before it runs the job.
		String signIn[] = { "defaultLogin", "ok", "orgId", "1", "userid", "una@example.com", "password", "pw" };
		assertEquals("success", new JSONObject(service.post("OrgHeirarchyManager", concat(signIn, "req", "100037", "data", user("oh1", "Auditor")))).getString("status"));
		assertTrue(new JSONObject(service.post("OrgHeirarchyManager", concat(signIn, "req", "100036", "userId", "oh1"))).getBoolean("isExist"));
		// This client has made no sign-in request of its own on the main servlet, and the empty
		// answer is what the test expects there.
		assertEquals("", service.bramezo("req", "1005"));
	}

	/**
	 * Copies a into a longer array and writes b after it, e.g. {x, y} and z give {x, y, z}.
	 */
	private static String[] concat(String[] a, String... b) {
		String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
