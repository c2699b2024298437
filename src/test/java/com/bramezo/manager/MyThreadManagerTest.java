/*
 * Checks reading a thread with the owner flag and removing a file by id. The start method reuses
 * ThreadManagerTest's server and registers template 5510 with no handlers.
 */
package com.bramezo.manager;

import static com.bramezo.manager.ThreadManagerTest.admin;
import static com.bramezo.manager.ThreadManagerTest.save;
import static com.bramezo.manager.ThreadManagerTest.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bramezo.TestServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class MyThreadManagerTest {

	@BeforeClass
	public static void start() throws Exception {
		ThreadManagerTest.start();
		template("5510", null, null);
	}

	@Test
	public void onlyTheThreadsOwnerReadsItAsOwner() throws Exception {
		int id = save(admin, 5511, "5510", "{}");
		TestServer.Client other = new TestServer.Client().signIn("g5.olly@example.com", "pw", true);
		// With owner set to "true", the creator reads back the thread as one record, while another
		// signed-in user gets none.
		assertEquals(1, new JSONObject(admin.bramezo("req", "1402", "threadId", "" + id, "bundleId", "5511", "owner", "true")).getJSONArray("data").length());
		assertEquals(0, new JSONObject(other.bramezo("req", "1402", "threadId", "" + id, "bundleId", "5511", "owner", "true")).getJSONArray("data").length());
	}

	@Test
	public void aFileThatIsNotRemovedIsNotAnsweredAsRemoved() throws Exception {
		// A file id that was never stored cannot be removed, so the request must not answer
		// success.
		assertFalse(new JSONObject(admin.bramezo("req", "1406", "query", "{\"id\":\"5512.txt\"}", "fileIds", "[\"5512.txt\"]")).getBoolean("success"));
	}
}
