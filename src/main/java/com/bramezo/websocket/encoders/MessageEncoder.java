/*
 * Serializes a MessageHandle to JSON text for the connection it is registered on, after setting
 * the handle's sendTo to the id that init read from the user property "id". It builds the JSON
 * twice: once to print it to standard output and once to return it. A JSONException is logged, and
 * encode then returns null.
 */
package com.bramezo.websocket.encoders;

import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.websocket.encoders.handles.MessageHandle;

import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

import org.json.JSONException;

public class MessageEncoder implements Encoder.Text<MessageHandle> {
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	private String userId = null;

	@Override
	public String encode(MessageHandle object) throws EncodeException {
		object.setSendTo(userId);
		try {
			System.out.println("-->"+object.toJSON().toString());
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
