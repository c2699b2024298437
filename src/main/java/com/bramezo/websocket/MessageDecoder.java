/*
 * Decodes JSON text frames into Message objects. The "message" and "type" fields come from the
 * JSON, and the sender's name and id come from the endpoint config captured in init, so init must
 * run before decode. willDecode accepts every string, so malformed input surfaces as a
 * DecodeException from decode rather than being rejected beforehand.
 */
package com.bramezo.websocket;

import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;

import java.util.Date;

import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.EndpointConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDecoder implements Decoder.Text<Message>{

	private String userId = null;
	private String userName = null;
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	
	@Override
	public Message decode(String messageStr) throws DecodeException {
		
		try {
			
			// getString throws JSONException when "message" or "type" is absent, and that becomes
			// a DecodeException carrying the original text.
			JSONObject messageObject = new JSONObject(messageStr);
			
			Message message = new Message();
			
			message.setMessage(messageObject.getString("message"));
			message.setMessageType(messageObject.getString("type"));
			message.setReceivedDate(new Date());
			message.setUserName(this.userName);
			message.setUserId(this.userId);
			
			return message;
		 
		} catch (JSONException e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
			throw new DecodeException(messageStr, e.getMessage(), e);
		}
	}

	@Override
	public boolean willDecode(String messageStr) {
		return true;
	}

	@Override
	public void destroy() {
		// Only userId is cleared; userName keeps its value.
		this.userId = null;
	}
	
	@Override
	public void init(EndpointConfig config) {
		this.userName = (String) config.getUserProperties().get("name");
		this.userId = (String) config.getUserProperties().get("id");
	}

}
