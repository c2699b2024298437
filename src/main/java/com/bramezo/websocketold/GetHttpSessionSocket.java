/*
 * Relays chat text between WebSocket connections, identified by the user id in their HTTP session,
 * and records each relayed message through ChatManager. open registers the instance in a static
 * set shared by all connections, and end removes it. echo parses each frame and hands the text to
 * broadcast, which delivers it to the receiver's connections and then calls logChatDetails. The
 * HTTP session must carry a userId attribute and a userProfileInfo attribute whose text is a JSON
 * object.
 */
package com.bramezo.websocketold;

import com.bramezo.chat.ChatManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.servlet.http.HttpSession;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

import org.json.JSONException;
import org.json.JSONObject;

public class GetHttpSessionSocket {
	private Session wsSession;
	private String nickname;
	private HttpSession httpSession;
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	/**
	 * A copy-on-write set lets broadcast iterate over a snapshot while connections open, close or
	 * are removed inside the loop, without ConcurrentModificationException.
	 */
	private static final Set<GetHttpSessionSocket> connections = new CopyOnWriteArraySet<>();

	@OnOpen
	public void open(Session session, EndpointConfig config) {
		this.wsSession = session;
		// If the config holds no HttpSession under this key, the next line throws
		// NullPointerException and the connection is never registered.
		this.httpSession = (HttpSession) config.getUserProperties().get(HttpSession.class.getName());
		this.nickname = httpSession.getAttribute("userId").toString();
		connections.add(this);

	}

	@OnClose
	public void end() {
		connections.remove(this);
		String message = String.format("* %s %s", nickname, "has disconnected.");
	}

	@OnMessage
	public void echo(String message) throws IOException, JSONException {
		// Both stay null unless parsing succeeds. Because receiverId is read first, a frame
		// missing either field leaves mesageText null, and nothing is sent.
		String receiverId = null, mesageText = null;
		try {
			JSONObject messageObj = new JSONObject(message);
			receiverId = messageObj.getString("receiverId");
			mesageText = messageObj.getString("message");
		} catch (JSONException e) {
			LOGGER.error(e.toString());
			e.printStackTrace();
		}

		if (mesageText != null) {
			String userId = httpSession.getAttribute("userId").toString();
			JSONObject userObj = new JSONObject(httpSession.getAttribute("userProfileInfo").toString());
			broadcast(mesageText, userId, userObj, receiverId);
		}
	}

	private boolean checkSocketExist() {
		boolean status = false;
		for (GetHttpSessionSocket client : connections) {
			String userId = httpSession.getAttribute("userId").toString();
			if (client.nickname == userId) {
				return true;
			} else {
				status = false;
			}
		}
		return status;
	}

	/**
	 * Adds a msg field to userObj and delivers it to every open connection whose nickname matches
	 * receiverId, ignoring case. For example, with two open connections for the receiver, two
	 * copies go out and readStatus becomes true. userObj is changed in place and is then logged.
	 */
	private static void broadcast(String msg, String userId, JSONObject userObj, String receiverId) {
		boolean readStatus = false;
		GetHttpSessionSocket sender = null;
		for (GetHttpSessionSocket client : connections) {
			try {
				// Serializes concurrent broadcast calls that send through the same client's
				// blocking basic remote.
				synchronized (client) {
					if (client.nickname == userId) {
						if (client.wsSession.isOpen()) {
							sender = client;
						}
					}

					else if (receiverId.equalsIgnoreCase(client.nickname)) {
						if (client.wsSession.isOpen()) {
							readStatus = true;
							userObj.put("msg", msg);
							client.wsSession.getBasicRemote().sendText(userObj.toString());
						}
					}
				}
			} catch (IOException e) {
				// A failed send drops that client from the set and closes its session, and the
				// loop then goes on to the remaining clients.
				LOGGER.error(e.toString());
				// clean up once the WebSocket connection is closed
				connections.remove(client);
				try {
					client.wsSession.close();
				} catch (IOException e1) {
					LOGGER.error(e1.toString());
					e1.printStackTrace();
				}
				String message = String.format("* %s %s", client.nickname, "has been disconnected.");
				LOGGER.error(message);
			} catch (JSONException e) {
				LOGGER.error(e.toString());
				e.printStackTrace();
			}
		}
		// Runs once per call.
		logChatDetails(sender, msg, receiverId, userObj, readStatus);

	}

	private static void logChatDetails(GetHttpSessionSocket client, String msg, String receiverId, JSONObject userObj,
			boolean readStatus) {
		try {
			JSONObject chatConf = new JSONObject();
			// A profile without primaryEmailId throws JSONException, which is caught below, so no
			// record is saved.
			chatConf.put("senderId", userObj.get("primaryEmailId"));
			chatConf.put("reciverId", receiverId);
			chatConf.put("msgType", "text");
			chatConf.put("msgText", msg);
			chatConf.put("isRead", readStatus);
			chatConf.put("senderIp", "null");
			try {
				ChatManager chatMng = new ChatManager();
				chatMng.saveChatDeatils(chatConf.toString());
			} catch (Exception e) {
				LOGGER.error(e.toString());
				e.printStackTrace();
			}
		} catch (JSONException e) {
			LOGGER.error(e.toString());
			e.printStackTrace();
		}

	}
}
