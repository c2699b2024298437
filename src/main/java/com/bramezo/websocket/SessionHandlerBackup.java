/*
 * Keeps a synchronized set of sessions and sends Message objects asynchronously to every session
 * except the triggering one. Join and leave messages are built here from the session's "userName"
 * and "userId". Unlike SessionHandler, typing and chat messages are not filtered by target. A
 * failed send closes the failing session with CLOSED_ABNORMALLY and removes it from the set.
 */
package com.bramezo.websocket;

import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.websocket.CloseReason;
import javax.websocket.Session;

import org.json.JSONException;

public class SessionHandlerBackup {
	
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	
    // maintain a user list
    private final Set<Session> sessions = Collections.synchronizedSet(new HashSet<Session>());

    public Set<Session> getSessions() {
    	return this.sessions;
    }
    
    public void addSession(Session session) throws JSONException {
        sessions.add(session);
    }
 
    public void removeSession(Session session) {
        sessions.remove(session);
    }

    
    private void sendToSession(Session session, Message message) {
        
        try {
            // Only exceptions thrown by the call itself reach the handler below; the Future
            // returned by sendObject is not examined.
            session.getAsyncRemote().
            sendObject(message);
        } catch (Exception e) {
        	
        	LOGGER.error(e.toString());
        	
        	// The close reason carries the exception message as its reason phrase.
        	CloseReason cr = new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY , e.getMessage());
        	try {
				session.close(cr);
			} catch (IOException ioe2) {
				LOGGER.error(ioe2.toString());
			}
        	// The session is removed whether or not the close succeeded.
        	sessions.remove(session);
            e.printStackTrace();
        }
        
    }

    public void broadcastUserJoined(Session session) {
    	
    	String userName = (String) session.getUserProperties().get("userName");
        String userId = (String) session.getUserProperties().get("userId");
    	Message message = new Message();
    	
        // The text is built by concatenation, so a null name yields "null Joined to chat.".
        message.setMessage(userName+" Joined to chat.");
        message.setMessageType("join");
        message.setReceivedDate(new Date());
        message.setUserName(userName);
        message.setUserId(userId);
        
        for (Session userSession : sessions) {
            if(userSession != session) {
            	if (session.isOpen()) {
            		sendToSession(userSession, message);
            	} else {
            		removeSession(userSession);
            	}
            	
            }
        }
    }
    
    public void broadcastUserLeft(Session session) {
        
    	String userName = (String) session.getUserProperties().get("userName");
        String userId = (String) session.getUserProperties().get("userId");
        Message message = new Message();
        
        message.setMessage(userName+" left the conversation.");
        message.setMessageType("left");
        message.setReceivedDate(new Date());
        message.setUserName(userName);
        message.setUserId(userId);
        
        // The copy is made while holding the set's lock, so sessions removed during the loop do
        // not disturb the iteration.
        Set<Session> snapshot;
        synchronized (sessions) {
            snapshot = new HashSet<Session>(sessions);
        }
        for (Session userSession : snapshot) {
            if(userSession != session) {
            	if (userSession.isOpen()) {
            		sendToSession(userSession, message);
            	} else {
            		removeSession(userSession);
            	}
            	
            }
        }
    }
    
    public void broadcastUserTyping(Session session, Message message) {
       
    	for (Session userSession : sessions) {
            if(userSession != session) {
            	if (session.isOpen()) {
            		sendToSession(userSession, message);
            	} else {
            		removeSession(userSession);
            	}
            	
            }
        }
    }
    
    /**
     * The message goes unchanged to every other session, with no target check.
     */
    public void broadcastUserMessage(Session session, Message message) {
        
    	for (Session userSession : sessions) {
            if(userSession != session) {
            	if (session.isOpen()) {
            		sendToSession(userSession, message);
            	} else {
            		removeSession(userSession);
            	}
            	
            }
        }
    }
    
    
}
