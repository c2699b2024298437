package com.bramezo.websocket;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat frame of the earlier chat (MessageDecoder, MessageEncoderOld, SessionHandlerBackup):
 * its text, its type (join, left, or the client's type) and its sender.
 */
public class Message {
	private String message;
	private String messageType;
	private Date receivedDate;
	private String userName;
	private String userId;

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public void setReceivedDate(Date receivedDate) {
		this.receivedDate = receivedDate;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("message", message);
		object.put("type", messageType);
		object.put("receivedDate", receivedDate);
		object.put("userName", userName);
		object.put("userId", userId);
		return object;
	}
}
