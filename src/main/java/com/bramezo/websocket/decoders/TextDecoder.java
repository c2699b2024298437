/*
 * Turns incoming JSON text frames into MessageHandle or TypingHandle objects for the endpoint.
 * init reads the connection's name and id from the endpoint config's user properties, and decode
 * stamps them on every handle it builds, so init must run first or both stay null. willDecode
 * accepts only frames whose type is MESSAGE or TYPING, and decode turns a JSON error into a
 * DecodeException.
 */
package com.bramezo.websocket.decoders;

import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.websocket.encoders.handles.BaseHandle;
import com.bramezo.websocket.encoders.handles.MessageHandle;
import com.bramezo.websocket.encoders.handles.TypingHandle;

import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.EndpointConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class TextDecoder implements Decoder.Text<BaseHandle> {

	private String userId = null;
	private String userName = null;
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

	@Override
	public BaseHandle decode(String dataString) throws DecodeException {
		try {
			JSONObject data = new JSONObject(dataString);
			// getString throws JSONException when "type" or any required field is missing, and
			// that path raises a DecodeException.
			if (data.getString("type").equals("MESSAGE")) {
				MessageHandle handle = new MessageHandle();
				handle.setUserId(userId);
				handle.setUserName(userName);
				handle.setMessage(data.getString("message"));
				handle.setTargetUserId(data.getString("targetUserId"));
				return handle;
			} else if (data.getString("type").equals("TYPING")) {
				TypingHandle handle = new TypingHandle();
				handle.setUserId(userId);
				handle.setUserName(userName);
				handle.setTyping(data.getBoolean("typing"));
				handle.setTargetUserId(data.getString("targetUserId"));
				return handle;
			}

			// Reached for any other type value, although willDecode rejects those frames first.
			return null;
		} catch (JSONException e) {
			LOGGER.error(e.toString());
			e.printStackTrace();
			throw new DecodeException(dataString, "Unable to decode message", e);
		}

	}

	@Override
	public boolean willDecode(String dataString) {
		boolean decodeResult = false;
		try {
			JSONObject data = new JSONObject(dataString);
			// Malformed JSON or a missing type throws JSONException, which is logged and becomes a
			// false result.
			if (data.getString("type").equals("MESSAGE") || data.getString("type").equals("TYPING")) {
				return true;
			}
		} catch (JSONException e) {
			LOGGER.error(e.toString());
			e.printStackTrace();
		}
		return decodeResult;
	}

	@Override
	public void destroy() {

	}

	@Override
	public void init(EndpointConfig config) {
		// A non-String property makes the cast throw ClassCastException, and an absent one leaves
		// the field null.
		userName = (String) config.getUserProperties().get("name");
		userId = (String) config.getUserProperties().get("id");
	}

}
