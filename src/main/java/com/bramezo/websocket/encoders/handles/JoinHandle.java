/*
 * Extends BaseHandle's JSON form by setting the type field to JOIN, replacing any type the base
 * already put.
 */
package com.bramezo.websocket.encoders.handles;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinHandle extends BaseHandle {
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject object = super.toJSON();
		object.put("type", "JOIN");
		return object;
	}
}
