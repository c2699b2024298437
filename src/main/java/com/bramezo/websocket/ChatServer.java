/*
 * Defines the WebSocket endpoint at "/chat". ChatConfigurator prepares user properties at
 * handshake, TextDecoder turns incoming text into BaseHandle objects, and the four encoders
 * serialize outgoing handles. A single static SessionHandler is shared by every connection.
 * Opening registers the session and announces the join, closing removes it and announces the
 * departure, and text messages are routed by handle type. Binary and pong frames are accepted and
 * ignored.
 */
package com.bramezo.websocket;

import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.websocket.decoders.TextDecoder;
import com.bramezo.websocket.encoders.JoinEncoder;
import com.bramezo.websocket.encoders.LeftEncoder;
import com.bramezo.websocket.encoders.MessageEncoder;
import com.bramezo.websocket.encoders.TypingEncoder;
import com.bramezo.websocket.encoders.handles.BaseHandle;
import com.bramezo.websocket.encoders.handles.MessageHandle;
import com.bramezo.websocket.encoders.handles.TypingHandle;

import java.nio.ByteBuffer;

import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.PongMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.json.JSONException;

@ServerEndpoint(
        value="/chat", 
        configurator = ChatConfigurator.class,
		encoders = {JoinEncoder.class ,LeftEncoder.class ,MessageEncoder.class,TypingEncoder.class},
        decoders = TextDecoder.class
)
public class ChatServer {
	
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	
    // ---- shared objects ----

    // hold the session data
    private static SessionHandler sessionHandler = new SessionHandler();

    // ---- event handling ----

    @OnOpen
    public void onOpen(Session session, EndpointConfig config) {
        // retrieve user name and id from handshake
        String userName = (String) config.getUserProperties().get("name");
        // These values were put there by ChatConfigurator and are null when the HTTP session
        // carried no user.
        String userId = (String) config.getUserProperties().get("id");
        
        // store in incoming session for future use
        session.getUserProperties().put("userId", userId);
        // SessionHandler reads "userId" and "userName" from the session, not from the config.
        session.getUserProperties().put("userName", userName);

        try {
			// The session is added before the broadcast; broadcastUserJoined skips the joining
			// session by identity.
			sessionHandler.addSession(session);
			sessionHandler.broadcastUserJoined(session);
		} catch (JSONException e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
    }

    @OnClose
    public void onClose(Session session) {
    	
        // update session handler
        sessionHandler.removeSession(session);
        // Removing the session first keeps it out of the set; the broadcast also skips it by
        // identity.
        sessionHandler.broadcastUserLeft(session);
    }

    @OnError
    public void onError(Throwable error) {
        error.printStackTrace();
    }

    @OnMessage
    public void onTextMessage(Session session, BaseHandle handle) {
    	
		try {
			// Handle types other than message and typing are dropped silently.
			if(handle instanceof MessageHandle) {
				sessionHandler.broadcastUserMessage(session, (MessageHandle)handle);
			} else if(handle instanceof TypingHandle) {
				sessionHandler.broadcastUserTyping(session, (TypingHandle)handle);
			}
		
		} catch (Exception e) {
			// Failures, including database and push errors raised inside broadcastUserMessage, are
			// only logged; the client gets no error reply.
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
    }

    @OnMessage
    public void onBinaryMessage(Session session, ByteBuffer msg) {
    }

    @OnMessage
    public void pongMessage(Session session, PongMessage msg) {
    }
}
