/*
 * Checks paging and access on the group request (key, condition, initial, reduce). Threads are
 * saved through ThreadManagerTest.save under template 5520, and each test uses its own bundle.
 */
package com.bramezo.manager;

import static com.bramezo.manager.ThreadManagerTest.admin;
import static com.bramezo.manager.ThreadManagerTest.save;
import static com.bramezo.manager.ThreadManagerTest.template;
import static org.junit.Assert.assertEquals;

import com.bramezo.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class SearchManagerTest {

	@BeforeClass
	public static void start() throws Exception {
		ThreadManagerTest.start();
		template("5520", null, null);
	}

	@Test
	public void theSecondPageOfGroupsStartsAfterTheFirst() throws Exception {
		for (String level : new String[] { "a", "b", "c" })
			save(admin, 5521, "5520", "{\"level\":\"" + level + "\"}");
		// The levels form three groups, a, b and c; with start 1 and limit 1 the first group is
		// skipped and only b is returned.
		JSONArray second = new JSONObject(admin.bramezo("req", "3101", "collection", "thread", "key", "{\"recentData.level\":1}", "condition", "{\"bundleId\":5521}",
				"initial", "{\"n\":0}", "reduce", "function(cur, res) { res.n++; }", "start", "1", "limit", "1")).getJSONArray("data");
		assertEquals("b", second.getJSONObject(0).getString("recentData.level"));
	}

	@Test
	public void usersWithoutBundlesGroupNoRecords() throws Exception {
		save(admin, 5522, "5520", "{\"level\":\"x\"}");
		TestServer.Client plain = new TestServer.Client().signIn("sal@example.com", "pw", false);
		String[] ask = { "req", "3101", "collection", "thread", "key", "{\"recentData.level\":1}", "condition", "{\"bundleId\":5522}",
				"initial", "{\"n\":0}", "reduce", "function(cur, res) { res.n++; }" };
		// The same request array is sent by both clients: the admin gets the one group, while a
		// user with no bundle access gets no records.
		assertEquals(1, new JSONObject(admin.bramezo(ask)).getJSONArray("data").length());
		assertEquals(0, new JSONObject(plain.bramezo(ask)).getJSONArray("data").length());
	}
}
