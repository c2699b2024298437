/*
 * Serializes a LeftHandle to JSON text for the connection it is registered on. Before serializing,
 * it sets the handle's sendTo to the id that init read from the user property "id". A
 * JSONException is logged, and encode then returns null instead of throwing EncodeException.
 */
package com.bramezo.websocket.encoders;

import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.websocket.encoders.handles.LeftHandle;

import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

import org.json.JSONException;

public class LeftEncoder implements Encoder.Text<LeftHandle> {
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	private String userId = null;

	@Override
	public String encode(LeftHandle object) throws EncodeException {
		object.setSendTo(userId);
		try {
			return object.toJSON().toString();
		} catch (JSONException e) {
			LOGGER.error(e.toString());
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void destroy() {

	}

	@Override
	public void init(EndpointConfig config) {
		userId = (String) config.getUserProperties().get("id");
	}

}
