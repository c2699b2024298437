package com.bramezo.push;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One push message for the push service: the devices it goes to (registration_ids) and its data
 * (title, message, userId).
 */
public class Content {
	private final List<String> registrationIds = new ArrayList<String>();
	private final Map<String, String> data = new LinkedHashMap<String, String>();

	public void addRegId(String regId) {
		registrationIds.add(regId);
	}

	public void createData(String title, String message, String userId) {
		data.put("title", title);
		data.put("message", message);
		data.put("userId", userId);
	}

	public JSONObject toJSON() throws JSONException {
		return new JSONObject().put("registration_ids", registrationIds).put("data", data);
	}
}
