/*
 * Serializes a Message to JSON text through its toJSON method. A JSON failure is logged and
 * rethrown as an EncodeException, and since the encoder keeps no state, init and destroy do
 * nothing.
 */
package com.bramezo.websocket;

import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;

import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

import org.json.JSONException;

public class MessageEncoderOld implements Encoder.Text<Message> {

	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	
    @Override
    public String encode(Message message) throws EncodeException {
        
    	try {
			return message.toJSON().toString();
		} catch (JSONException e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
			throw new EncodeException(message, "Unable to convert message to JSON", e);
		}
    }
    
    @Override
    public void destroy() {
        
    }

	@Override
	public void init(EndpointConfig config) {
		
	}
    
    
}
