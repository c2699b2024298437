/*
 * Holds a chat message, its received date and the target user id on top of the BaseHandle fields.
 * toJSON gives the form sent over the socket. getMsgObj builds a MongoDB document with more fields
 * under different names, and targetUserId appears only in that document.
 */
package com.bramezo.websocket.encoders.handles;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageHandle extends BaseHandle {
	private String message;
	private Date receivedDate;
	private String targetUserId;
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getReceivedDate() {
		return receivedDate;
	}

	public void setReceivedDate(Date receivedDate) {
		this.receivedDate = receivedDate;
	}

	public String getTargetUserId() {
		return targetUserId;
	}

	public void setTargetUserId(String targetUserId) {
		this.targetUserId = targetUserId;
	}

	
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject object = super.toJSON();
		// JSONObject.put with a null value removes the key, so a null message or receivedDate
		// leaves that field out of the JSON.
		object.put("message", this.message);
		object.put("type", "MESSAGE");
		object.put("receivedDate", this.receivedDate);
		return object;
	}

	/**
	 * Keys are renamed for storage: targetUserId becomes receiverId, userId becomes sender, and
	 * deviceId becomes sysId. BasicDBObject.append keeps keys whose value is null.
	 */
	public DBObject getMsgObj() {
		BasicDBObject object = new BasicDBObject();
		new MessageHandle();
		object.append("message",this.message);
		object.append("msgId",this.getMsgId());
		object.append("sentAt",this.getSendTime());
		object.append("type","MESSAGE");
		object.append("receivedDate",this.receivedDate);
		object.append("receiverId",this.targetUserId);
		object.append("sender",this.getUserId());
		object.append("userName",this.getUserName());
		object.append("sysId",this.getDeviceId());
		object.append("regId",this.getRegId());
        object.append("msgDeliveredAt",this.getDeliveryTime());
		object.append("msgDeliver",this.isMsgDelivered());
		return object;
	} 
}
