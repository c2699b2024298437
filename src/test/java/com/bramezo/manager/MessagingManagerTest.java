/*
 * Checks the messaging requests on threads: replies with and without the full data wrapper, bulk
 * and partial updates, updates by query, custom collections, recipient inboxes, trashing, removal
 * by query, and invoking a handler by class name. The start method reuses ThreadManagerTest's
 * server and admin and registers template 821 with an intake-summary handler. Most tests save
 * threads through ThreadManagerTest.save and check them through its recentData read. Every test
 * uses its own bundle ids, so counts are not affected by the other tests.
 */
package com.bramezo.manager;

import static com.bramezo.manager.ThreadManagerTest.recentData;
import static com.bramezo.manager.ThreadManagerTest.save;
import static com.bramezo.manager.ThreadManagerTest.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class MessagingManagerTest {

	/**
	 * This is a copy of ThreadManagerTest.admin, taken in start after that class has signed in.
	 */
	static TestServer.Client admin;

	@BeforeClass
	public static void start() throws Exception {
		ThreadManagerTest.start();
		admin = ThreadManagerTest.admin;
		// Template 821 is given IncidentIntakeSummaryHandler under "handlers", and the first test
		// relies on it to compute intake on the parent thread.
		template("821", "handlers", "com.bramezo.handler.IncidentIntakeSummaryHandler");
	}

	/**
	 * Wraps the given recentData in the full reply shape, with empty configData, documents and
	 * dashboards.
	 */
	private static String data(String recentData) {
		return "{\"recentData\":" + recentData + ",\"configData\":{},\"documents\":[],\"dashboards\":[]}";
	}

	@Test
	public void replyUpdatesTheThreadRunsItsHandlersAndKeepsHistory() throws Exception {
		int parent = save(admin, 61, "821", "{}");
		int id = save(admin, 61, "821", "{\"a\":\"1\",\"b\":\"\"}");
		JSONObject reply = new JSONObject(admin.bramezo("req", "13021", "threadId", "" + id, "bundleId", "61", "templateId", "821",
				"data", data("{\"a\":\"2\",\"b\":\"\",\"parentId\":" + parent + "}")));
		assertTrue(reply.getJSONObject("data").getBoolean("success"));
		assertEquals("2", recentData(id).getString("a"));
		assertEquals(75, recentData(parent).getInt("intakePercentage")); // 3 of a, b, parentId, bramezoUID filled
		// A single reply that changed data leaves exactly one thread_data history record for the
		// thread.
		assertEquals(1, TestServer.mongo().count(new com.mongodb.BasicDBObject("threadId", id), "thread_data"));
		// Re-sending the stored values is answered with the "No data changed" message instead of a
		// success.
		assertEquals("No data changed", new JSONObject(admin.bramezo("req", "13021", "threadId", "" + id, "bundleId", "61", "templateId", "821",
				"data", data("{\"a\":\"2\",\"b\":\"\",\"parentId\":" + parent + ",\"intakePercentage\":75}"))).getString("msg"));
		// A reply to a thread id that does not exist is refused with the administrator message.
		assertEquals("Changes Not Allowed, Please Contact the System/Module Administrator.", new JSONObject(admin.bramezo("req", "13021",
				"threadId", "999999", "bundleId", "61", "templateId", "821", "data", data("{}"))).getString("msg"));
		// This request takes a bare recentData object with no reply wrapper and still updates the
		// field.
		admin.bramezo("req", "1302", "threadId", "" + id, "bundleId", "61", "templateId", "821", "data", "{\"a\":\"3\"}");
		assertEquals("3", recentData(id).getString("a"));
	}

	@Test
	public void bulkUpdatesMergeIntoEachThread() throws Exception {
		int first = save(admin, 62, "821", "{\"a\":\"1\"}"), second = save(admin, 62, "821", "{\"a\":\"1\"}");
		admin.bramezo("req", "13020", "webData", "[{\"id\":" + first + ",\"bundleId\":62,\"templateId\":821,\"recentData\":{\"a\":\"m\"}},"
				+ "{\"id\":" + second + ",\"bundleId\":62,\"templateId\":821,\"recentData\":{\"a\":\"n\"}}]");
		assertEquals("n", recentData(second).getString("a"));
		// The owner update is applied to both threads and answers the number of records it
		// touched.
		assertTrue(new JSONObject(admin.bramezo("req", "13022", "threadData", "[{\"id\":" + first + ",\"owner\":\"x\"},{\"id\":" + second + ",\"owner\":\"y\"}]"))
				.getString("msg").contains("Records updated successfully :2"));
		admin.bramezo("req", "13023", "threadData", "[{\"id\":" + first + ",\"recentData\":{\"stage\":\"s1\"}}]");
		// The expected "m x s1" shows that each later update merged its fields: a came from the
		// bulk update, owner from the owner update and stage from the partial update.
		assertEquals("m x s1", recentData(first).getString("a") + " " + recentData(first).getString("owner") + " " + recentData(first).getString("stage"));
		// An empty list is answered with a message rather than an error.
		assertEquals("No Records to update.", new JSONObject(admin.bramezo("req", "13023", "threadData", "[]")).getString("msg"));
		// The updateQry is applied to the thread in bundle 62 that matchQry selects.
		assertTrue(new JSONObject(admin.bramezo("req", "1218", "bundleId", "62", "matchQry", "{\"id\":" + second + "}",
				"updateQry", "{\"recentData.a\":\"c\"}")).getBoolean("success"));
		assertEquals("c", recentData(second).getString("a"));
		assertEquals("Thread Not Found", new JSONObject(admin.bramezo("req", "1218", "bundleId", "62", "matchQry", "{\"id\":999999}",
				"updateQry", "{\"recentData.a\":\"c\"}")).getString("msg"));
	}

	@Test
	public void customUpdatesAnswerTheirOutcome() throws Exception {
		template("5530", null, null);
		// This saves into the custom collection g5cases, and the update below must name the same
		// collection.
		int id = new JSONObject(admin.bramezo("req", "100032", "collection", "g5cases", "bundleId", "5531", "template",
				"{\"id\":\"5530\",\"name\":\"T5530\",\"infoData\":{\"k\":\"v1\"}}")).getInt("threadId");
		assertTrue(new JSONObject(admin.bramezo("req", "100033", "collection", "g5cases", "threadId", "" + id, "bundleId", "5531", "templateId", "5530",
				"data", data("{\"k\":\"v2\"}"))).getBoolean("success"));
		TestServer.Client user = new TestServer.Client().signIn("g5.mo@example.com", "pw", false);
		// A user signed in with the false flag, who has no bundleInfo, is refused an update by
		// query on that bundle.
		assertFalse(new JSONObject(user.bramezo("req", "1218", "bundleId", "5531", "matchQry", "{\"id\":" + id + "}", "updateQry", "{\"recentData.k\":\"x\"}"))
				.getBoolean("success"));
	}

	@Test
	public void recipientsFindTheThreadInTheirInbox() throws Exception {
		// Threads saved with a recipients field and isPublicThread false must appear in the
		// recipient's inbox for bundle 63.
		TestServer.Client bob = new TestServer.Client().signIn("bea@example.com", "pw", true);
		for (String title : new String[] { "One", "Two" })
			admin.bramezo("req", "1202", "bundleId", "63", "template", "{\"id\":\"821\",\"name\":\"T821\",\"title\":\"" + title
					+ "\",\"isPublicThread\":false,\"recipients\":\"bea@example.com\",\"infoData\":{}}");
		JSONArray inbox = new JSONObject(bob.bramezo("req", "1301", "bundleId", "63")).getJSONArray("data");
		assertEquals(2, inbox.length());
		// The inbox lists the newest thread first, so its first entry is the one titled "Two".
		JSONObject newest = inbox.getJSONObject(0).getJSONObject("items");
		assertEquals("Two", newest.getJSONObject("threadDetails").getString("text"));
		// Fetching one message by its id answers a single entry.
		assertEquals(1, new JSONObject(bob.bramezo("req", "1303", "bundleId", "63", "messageId", "" + newest.getInt("id"))).getJSONArray("data").length());
		assertEquals(2, new JSONObject(bob.bramezo("req", "1304", "bundleId", "63", "searchQuery", "[]")).getJSONArray("data").length());
		// The sender is not a recipient, so the sender's own inbox for the bundle is empty.
		assertEquals(0, new JSONObject(admin.bramezo("req", "1301", "bundleId", "63")).getJSONArray("data").length());
	}

	@Test
	public void threadsAreTrashedOrRemovedByQuery() throws Exception {
		int trashed = save(admin, 64, "821", "{}"), removed = save(admin, 64, "821", "{}");
		admin.bramezo("req", "1302", "threadId", "" + trashed, "bundleId", "64", "templateId", "821", "data", "{\"a\":\"r\"}");
		// Trashing is answered with data true, and the trashed thread can no longer be read.
		assertTrue(new JSONObject(admin.bramezo("req", "1305", "threadId", "" + trashed, "bundleId", "64")).getBoolean("data"));
		assertFalse(new JSONObject(admin.bramezo("req", "1201", "id", "" + trashed)).getBoolean("success"));
		// Seeds a record in the notes collection so the second query entry has something to
		// remove.
		TestServer.mongo().insertIntoCollection("notes", new com.mongodb.BasicDBObject("id", 1));
		// Each paramList entry removes the records its query matches, from thread by default or
		// from the named collection; each entry is answered with the string "true".
		JSONObject answer = new JSONObject(admin.bramezo("req", "1310", "paramList", "[{\"query\":{\"id\":" + removed + "},\"templateId\":\"821\","
				+ "\"bundleId\":\"64\",\"callHandler\":\"false\"},{\"query\":{\"id\":1},\"collection\":\"notes\",\"bundleId\":\"64\"}]"));
		assertEquals("[\"true\",\"true\"]", answer.getJSONArray("data").toString());
		assertFalse(new JSONObject(admin.bramezo("req", "1201", "id", "" + removed)).getBoolean("success"));
		assertEquals(0, TestServer.mongo().count(new com.mongodb.BasicDBObject("id", 1), "notes"));
		TestServer.Client user = new TestServer.Client().signIn("tom@example.com", "pw", false);
		// A user with no access to bundle 64 gets "Permission denied!" for trashing.
		assertEquals("Permission denied!", new JSONObject(user.bramezo("req", "1305", "threadId", "" + removed, "bundleId", "64")).getString("msg"));
	}

	@Test
	public void onlyHandlersAreInvokedByName() throws Exception {
		// Spaces are removed before the answer is compared with the compact JSON.
		assertEquals("{\"success\":true}", admin.bramezo("req", "1306", "actionClass", "com.bramezo.handler.ProjectHandler", "mode", "3", "data", "{}").replace(" ", ""));
		// A class that is not a handler is answered with an empty body.
		assertEquals("", admin.bramezo("req", "1306", "actionClass", "java.lang.Object", "mode", "3", "data", "{}"));
	}
}
