/*
 * Drives the asynchronous job dispatch in two ways. The first is full requests from TestServer
 * clients that name a job by asyncCallableReqId or asyncCallableClassPath, judged by the userList
 * the job leaves in the user_chat_members collection. The second is
 * BramezoAsyncHttpClientUtils.asyncReq called directly, judged by a local JDK HttpServer that
 * records what it receives. Every test relies on the one TestServer started before the class. The
 * last test rewrites MongoConfig.properties under the web root so asyncReq reaches the capture
 * server, and it always puts the saved text back.
 */
package com.bramezo.msn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.bramezo.msn.AsyncHttpClientWithThreadPool.BramezoAsyncHttpClientUtils;
import com.bramezo.web.utils.ActionEvent;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class BramezoAsyncHttpClientUtilsTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	public void dispatchRunsTheNamedJobInItsOwnSessionThenEndsIt() throws Exception {
		// A separate client first sends the name, email and password that both dispatches below
		// sign in with.
		new TestServer.Client().bramezo("req", "1009", "collection", "config", "full_name", "Async", "email", "async.fin@example.com", "password", "pw");
		TestServer.Client caller = new TestServer.Client();
		// The first name in the array is sent before the second, so the second name is expected at
		// index 1 of the list, with one entry appended per dispatch.
		for (String name : new String[] { "Gus", "Hal" })
			caller.bramezo("req", "1111", "defaultLogin", "ok", "orgId", "1", "userid", "async.fin@example.com", "password", "pw",
					"asyncCallableReqId", "1801", "userName", name, "emailId", name.toLowerCase() + "@example.com");
		// Looks up the document keyed by the signing-in email; its userList should have grown by
		// one entry for each job that ran.
		BasicDBList added = (BasicDBList) TestServer.mongo().findOne(new BasicDBObject("user", "async.fin@example.com"), "user_chat_members").get("userList");
		assertEquals(2, added.size());
		assertEquals("Hal", ((BasicDBObject) added.get(1)).getString("userName"));
		// the session the dispatch signed in with is over
		assertEquals("", caller.bramezo("req", "1802", "start", "0", "limit", "10"));
	}

	@Test
	public void dispatchRunsANamedClassPathOnlyWhenItIsARegisteredService() throws Exception {
		new TestServer.Client().bramezo("req", "1009", "collection", "config", "full_name", "Path", "email", "async.path@example.com", "password", "pw");
		// Both strings use the Class@method form; the expected count of 1 means exactly one of the
		// two calls added a user.
		for (String classPath : new String[] { "com.bramezo.websocket.ChatManager@addUserToList", "com.bramezo.chat.ChatManager@addUserToList" })
			new TestServer.Client().bramezo("req", "1111", "defaultLogin", "ok", "orgId", "1", "userid", "async.path@example.com", "password", "pw",
					"asyncCallableClassPath", classPath, "userName", "Ivy", "emailId", "ivy@example.com");
		// the registered 1801 ran, the chat manager that no id names did not
		assertEquals(1, ((BasicDBList) TestServer.mongo().findOne(new BasicDBObject("user", "async.path@example.com"), "user_chat_members").get("userList")).size());
	}

	@Test
	public void asyncRequestSendsItsFieldsAndLoginInTheFormBody() throws Exception {
		// Capacity 3 matches the three values the handler adds for one request; a second request
		// would make add throw IllegalStateException on the full queue.
		BlockingQueue<String> seen = new ArrayBlockingQueue<String>(3);
		// Port 0 lets the system pick a free port, which is read back when the settings line is
		// written.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler adds URI, Content-Type and body in that order, which is the order the three
		// polls below take them.
		server.createContext("/", exchange -> {
			seen.add(exchange.getRequestURI().toString());
			// String.valueOf turns a missing header into the text null, so the startsWith check
			// fails with a message instead of a NullPointerException.
			seen.add(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
			seen.add(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
			// A length of -1 sends no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		File settings = new File(TestServer.webRoot, "WEB-INF/classes/MongoConfig.properties");
		// The original text is kept so the finally block can restore it exactly.
		String kept = FileUtils.readFileToString(settings, StandardCharsets.UTF_8);
		try {
			FileUtils.writeStringToFile(settings, kept + "\nAsync-Port=" + server.getAddress().getPort() + "\n", StandardCharsets.UTF_8);
			ActionEvent event = new ActionEvent();
			event.setParameter("data", "{\"asyncCallableReqId\":\"1801\",\"userName\":\"Joy\"}");
			new BramezoAsyncHttpClientUtils().asyncReq(event);
			// Each poll waits up to 20 seconds and returns null on timeout, which then fails the
			// next assertion.
			String uri = seen.poll(20, TimeUnit.SECONDS), type = seen.poll(20, TimeUnit.SECONDS), body = seen.poll(20, TimeUnit.SECONDS);
			// The login must travel only in the form body: the URI may not contain the password,
			// while the body must carry it together with req=1111 and the job id.
			assertFalse(uri, uri.contains("password"));
			assertTrue(type, type.startsWith("application/x-www-form-urlencoded"));
			assertTrue(body, body.contains("password=service") && body.contains("asyncCallableReqId=1801") && body.contains("req=1111"));
		} finally {
			// Restores the settings before stopping the server, and runs even when an assertion
			// fails.
			FileUtils.writeStringToFile(settings, kept, StandardCharsets.UTF_8);
			server.stop(0);
		}
	}
}
