/*
 * Adds a typing flag and a target user to the base frame. toJSON extends the base JSON with the
 * flag and the fixed type TYPING; targetUserId is not written into the JSON and is read back only
 * through its getter.
 */
package com.bramezo.websocket.encoders.handles;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells one user (targetUserId) that the sender is typing or has stopped.
 */
public class TypingHandle extends BaseHandle {
	private boolean typing;
	private String targetUserId;

	public void setTyping(boolean typing) {
		this.typing = typing;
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
		object.put("typing", this.typing);
		object.put("type", "TYPING");
		return object;
	}
}
