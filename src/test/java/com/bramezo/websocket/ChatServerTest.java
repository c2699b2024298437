/*
 * Drives the chat feature end to end against the server that TestServer starts. Two signed-in
 * WebSocket clients exchange join, message, typing and leave frames. HTTP requests 1803, 1801,
 * 1802 and 1804 then check the stored history, the push to a registered device and the unread
 * counts of the chat list. ChatClient signs in over HTTP first and reuses that sign-in's cookie
 * for the /chat handshake. Frames arrive on the container's thread and reach the test thread
 * through a blocking queue.
 */
package com.bramezo.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bramezo.TestServer;
import com.mongodb.BasicDBObject;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import localservers.PushServiceStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ChatServerTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	/** A signed-in user's /chat connection; the frames it receives queue up. */
	static class ChatClient extends Endpoint {
		/**
		 * Filled by the message handler on the container's thread and drained by next() on the
		 * test thread.
		 */
		final BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<JSONObject>();
		final TestServer.Client http;
		final Session session;
		final String id;

		ChatClient(String email) throws Exception {
			http = new TestServer.Client().signIn(email, "pw", false);
			// Request 1005 answers the signed-in user's profile; its data.idStr is the id that the
			// chat frames carry as userId and sendTo.
			id = new JSONObject(http.bramezo("req", "1005")).getJSONObject("data").getString("idStr");
			ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
				@Override
				public void beforeRequest(Map<String, List<String>> headers) {
					// The handshake carries the HTTP sign-in's cookie; nothing else in the request
					// names the user, yet frames come back with this user's id.
					headers.put("Cookie", Collections.singletonList(http.cookie()));
				}
			}).build();
			session = ContainerProvider.getWebSocketContainer().connectToServer(this, config,
					new URI("ws://127.0.0.1:" + TestServer.port + "/bramezo/chat"));
		}

		@Override
		public void onOpen(Session session, EndpointConfig config) {
			session.addMessageHandler(new MessageHandler.Whole<String>() {
				@Override
				public void onMessage(String text) {
					try {
						// A frame that is not a JSON object throws here on the container's thread
						// and never reaches the queue, so next() times out instead.
						frames.add(new JSONObject(text));
					} catch (org.json.JSONException e) {
						throw new IllegalStateException(e);
					}
				}
			});
		}

		JSONObject next() throws InterruptedException {
			// Gives null after 10 seconds without a frame, so a missing frame shows up as a
			// NullPointerException in the caller rather than a hang.
			return frames.poll(10, TimeUnit.SECONDS);
		}

		void send(JSONObject frame) throws Exception {
			session.getBasicRemote().sendText(frame.toString());
		}
	}

	@Test
	public void twoUsersJoinChatTypeAndLeave() throws Exception {
		ChatClient ann = new ChatClient("chat.ann@example.com");
		ChatClient bob = new ChatClient("chat.bob@example.com");
		// Registers bob's device before anything is sent. Older rows for the same user or device
		// id are deleted first so the insert does not clash on a rerun. The push for ann's message
		// is looked for under this device id.
		try (Connection sql = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/admin", "bramezo", "bramezo")) {
			sql.createStatement().execute("DELETE FROM user_registry WHERE user_id = '" + bob.id + "' OR regd_id = 'chat-bob-phone'");
			sql.createStatement().execute("INSERT INTO user_registry VALUES ('chat-bob-phone', '" + bob.id + "', 'production', 'android', TRUE)");
		}
		// Ann connected first, so her first frame is bob joining.
		JSONObject joined = ann.next();
		assertEquals("JOIN", joined.getString("type"));
		assertEquals(bob.id, joined.getString("userId"));

		ann.send(new JSONObject().put("type", "MESSAGE").put("message", "hello bob").put("targetUserId", bob.id));
		JSONObject message = bob.next();
		assertEquals("hello bob", message.getString("message"));
		assertEquals(ann.id, message.getString("userId"));
		assertEquals(bob.id, message.getString("sendTo"));

		bob.send(new JSONObject().put("type", "TYPING").put("typing", true).put("targetUserId", ann.id));
		JSONObject typing = ann.next();
		assertEquals("TYPING", typing.getString("type"));
		assertTrue(typing.getBoolean("typing"));

		// Ann must receive LEFT for bob before her own socket is closed.
		bob.session.close();
		assertEquals("LEFT", ann.next().getString("type"));
		ann.session.close();

		// the message is stored under the id it was delivered with, and pushed to bob's phone
		JSONArray history = new JSONObject(bob.http.bramezo("req", "1803", "receiverId", ann.id, "start", "0", "limit", "10")).getJSONArray("data");
		// Exactly one entry assumes that no message between these two users is left from an
		// earlier run; only user_registry is cleared above.
		assertEquals(1, history.length());
		assertEquals(message.getString("msgId"), history.getJSONObject(0).getString("msgId"));
		assertEquals(bob.id, history.getJSONObject(0).getString("receiverId"));
		JSONObject push = pushTo("chat-bob-phone");
		assertEquals("hello bob", push.getJSONObject("data").getString("message"));
		assertEquals(ann.id, push.getJSONObject("data").getString("userId"));
	}

	/** The first push that the push service received for the device, waiting up to 10 s. */
	static JSONObject pushTo(String device) throws InterruptedException {
		// Polls up to 100 times with a 100 ms sleep after each miss, about 10 seconds in all. The
		// first matching push in arrival order wins, including pushes that other tests in the same
		// JVM left in the list.
		for (int i = 0; i < 100; i++) {
			for (JSONObject push : PushServiceStandIn.received)
				if (push.optString("to").equals(device))
					return push;
			Thread.sleep(100);
		}
		throw new AssertionError("no push to " + device);
	}

	@Test
	public void chatListCountsUnreadMessagesUntilTheyAreMarkedRead() throws Exception {
		TestServer.Client cleo = new TestServer.Client().signIn("chat.cleo@example.com", "pw", false);
		cleo.bramezo("req", "1801", "userName", "Dina", "emailId", "chat.dina@example.com");
		cleo.bramezo("req", "1801", "userName", "Ezra", "emailId", "chat.ezra@example.com");
		// Unread messages go straight into chat_message, keyed by e-mail addresses, with the field
		// spelled reciverId, the spelling the count below depends on.
		for (String text : new String[] { "one", "two" })
			TestServer.mongo().insertIntoCollection("chat_message", new BasicDBObject("senderId", "chat.dina@example.com")
					.append("reciverId", "chat.cleo@example.com").append("msgText", text).append("isRead", false));

		JSONArray users = new JSONObject(cleo.bramezo("req", "1802", "start", "0", "limit", "10")).getJSONArray("data");
		assertEquals(2, users.length());
		// Dina, with the two unread messages, is expected first, and Ezra, with none, second.
		assertEquals("chat.dina@example.com", users.getJSONObject(0).getString("emailId"));
		// The count comes back as extended JSON for a long, an object with a $numberLong key,
		// hence getInt on that key.
		assertEquals(2, users.getJSONObject(0).getJSONObject("unReadMsgs").getInt("$numberLong"));
		assertEquals(0, users.getJSONObject(1).getJSONObject("unReadMsgs").getInt("$numberLong"));

		// Request 1804 with dina's e-mail as senderId marks her messages read, so the recount
		// drops to 0.
		assertTrue(new JSONObject(cleo.bramezo("req", "1804", "senderId", "chat.dina@example.com")).getBoolean("success"));
		users = new JSONObject(cleo.bramezo("req", "1802", "start", "0", "limit", "10")).getJSONArray("data");
		assertEquals(0, users.getJSONObject(0).getJSONObject("unReadMsgs").getInt("$numberLong"));
	}
}
