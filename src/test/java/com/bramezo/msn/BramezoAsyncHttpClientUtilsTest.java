package com.bramezo.msn;

import static org.junit.Assert.assertEquals;

import com.bramezo.TestServer;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import org.junit.BeforeClass;
import org.junit.Test;

public class BramezoAsyncHttpClientUtilsTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	public void dispatchRunsTheNamedJobInItsOwnSessionThenEndsIt() throws Exception {
		new TestServer.Client().bramezo("req", "1009", "collection", "config", "full_name", "Async", "email", "async.fin@example.com", "password", "pw");
		TestServer.Client caller = new TestServer.Client();
		for (String name : new String[] { "Gus", "Hal" })
			caller.bramezo("req", "1111", "defaultLogin", "ok", "orgId", "1", "userid", "async.fin@example.com", "password", "pw",
					"asyncCallableReqId", "1801", "userName", name, "emailId", name.toLowerCase() + "@example.com");
		BasicDBList added = (BasicDBList) TestServer.mongo().findOne(new BasicDBObject("user", "async.fin@example.com"), "user_chat_members").get("userList");
		assertEquals(2, added.size());
		assertEquals("Hal", ((BasicDBObject) added.get(1)).getString("userName"));
		// the session the dispatch signed in with is over
		assertEquals("", caller.bramezo("req", "1802", "start", "0", "limit", "10"));
	}
}
