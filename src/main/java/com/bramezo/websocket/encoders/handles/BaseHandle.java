package com.bramezo.websocket.encoders.handles;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What every chat frame carries: the sender (userId, userName), the user it is encoded for
 * (sendTo), and the message's id and delivery state that the stored document keeps.
 */
public class BaseHandle {
	private String userId;
	private String userName;
	private String sendTo;
	private String msgId;
	private Date sendTime;
	private String deviceId;
	private String regId;
	private Date deliveryTime;
	private boolean msgDelivered;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setSendTo(String sendTo) {
		this.sendTo = sendTo;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public Date getSendTime() {
		return sendTime;
	}

	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getRegId() {
		return regId;
	}

	public Date getDeliveryTime() {
		return deliveryTime;
	}

	public boolean isMsgDelivered() {
		return msgDelivered;
	}

	/** Marks the message delivered (or not) now. */
	public void setDeliveryStatus(boolean delivered) {
		this.msgDelivered = delivered;
		this.deliveryTime = delivered ? new Date() : null;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("userId", userId);
		object.put("userName", userName);
		object.put("sendTo", sendTo);
		object.put("msgId", msgId);
		object.put("sendTime", sendTime);
		return object;
	}
}
