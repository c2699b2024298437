/*
 * Keeps the set of connected chat sessions and relays join, leave, typing and message handles to
 * other sessions through Broadcaster. Every broadcast loop walks a toArray snapshot, so sessions
 * can be removed during the loop, and closed sessions found along the way are dropped. Typing and
 * message handles reach only sessions whose "userId" equals the handle's target. A message is also
 * given a sequence id, saved through ChatManager, and pushed to the target user's registered
 * devices, which are found with an SQL query on the sender's organization connection.
 */
package com.bramezo.websocket;

import com.authentication.ConnectionFactory;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.push.App;
import com.bramezo.websocket.broadcaster.Broadcaster;
import com.bramezo.websocket.encoders.handles.BaseHandle;
import com.bramezo.websocket.encoders.handles.JoinHandle;
import com.bramezo.websocket.encoders.handles.LeftHandle;
import com.bramezo.websocket.encoders.handles.MessageHandle;
import com.bramezo.websocket.encoders.handles.TypingHandle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.websocket.Session;

import org.json.JSONException;

public class SessionHandler {
	
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	
    // maintain a user list
    private final Set<Session> sessions = Collections.synchronizedSet(new HashSet<Session>());

    /**
     * This returns the live synchronized set, not a copy, so callers that iterate it must
     * synchronize on it.
     */
    public Set<Session> getSessions() {
    	return this.sessions;
    }
    
    public void addSession(Session session) throws JSONException {
        sessions.add(session);
    }
 
    public void removeSession(Session session) {
        sessions.remove(session);
    }

    
    private void sendToSession(Session session, BaseHandle handle) {
    	
    	Broadcaster.broadcast(session,handle);
        
    }

    public void broadcastUserJoined(Session session) {
    	
    	String userName = (String) session.getUserProperties().get("userName");
        String userId = (String) session.getUserProperties().get("userId");
    	JoinHandle handle = new JoinHandle();
    	
        handle.setUserId(userId);
        handle.setUserName(userName);
        
        // toArray takes a consistent copy under the set's lock. The != test compares identity, so
        // only the triggering session is skipped.
        for (Session userSession : sessions.toArray(new Session[0])) {
            if(userSession != session) {
            	if (userSession.isOpen()) {
            		sendToSession(userSession, handle);
            	} else {
            		removeSession(userSession);
            	}
            }
        }
    }
    
    public void broadcastUserLeft(Session session) {
        
    	String userName = (String) session.getUserProperties().get("userName");
        String userId = (String) session.getUserProperties().get("userId");
        LeftHandle handle = new LeftHandle();
        
        handle.setUserId(userId);
        handle.setUserName(userName);
       
        for (Session userSession : sessions.toArray(new Session[0])) {
            if(userSession != session) {
            	if (userSession.isOpen()) {
            		sendToSession(userSession, handle);
            	} else {
            		removeSession(userSession);
            	}
            }
        }
    }
    
    public void broadcastUserTyping(Session session, TypingHandle handle) {
       
    	
    	for (Session userSession : sessions.toArray(new Session[0])) {
            if(userSession != session) {
            	
            	String userId = (String) userSession.getUserProperties().get("userId");
            	
            	if (userSession.isOpen()) {
            		// A null target reaches no one. Each session's "userId" was stored in onOpen
            		// from the handshake.
            		if(handle.getTargetUserId() != null && userId.equals(handle.getTargetUserId())) {
                		sendToSession(userSession, handle);
                	}
            	} else {
            		removeSession(userSession);
            	}
            }
        }
    }
    
    public void broadcastUserMessage(Session session, MessageHandle handle) throws Exception{
        
    	MongoDBManager m_mongoMgr = MongoDBManager.getInstance();
    	
    	// The id is assigned before delivery, so the delivered handle and the saved record carry
    	// the same msgId.
    	handle.setMsgId(Integer.toString(m_mongoMgr.getSequenceNextVal("chat_message_id_seq")));
    	for (Session userSession : sessions.toArray(new Session[0])) {
            if(userSession != session) {
            	
            	String userId = (String) userSession.getUserProperties().get("userId");
            	
            	if (userSession.isOpen()) {
            		if(handle.getTargetUserId() != null && userId.equals(handle.getTargetUserId())) {
                		sendToSession(userSession, handle);
                		// The flag is set once the handle has been passed to Broadcaster for an
                		// open session of the target; it is left untouched when no such session
                		// exists.
                		handle.setDeliveryStatus(true);
                	}
            		
            	} else {
            		removeSession(userSession);
            	}
            }
        }
    	
    	
    	// Saving chat data to db.
		handle.setSendTime(new Date());
		
		ChatManager manager = new ChatManager();
		
		// The message is saved whether or not any recipient session was found.
		manager.saveChatDetails(handle);
		
		// push notifications
		
		Connection con =null;
		ConnectionFactory conFactory = new ConnectionFactory();
		
		String orgId = (String) session.getUserProperties().get("orgId");
		String name=(String)session.getUserProperties().get("name");
		// The connection is chosen by the sender's organization id from the handshake, with
		// "admin" as the second argument.
		con =  conFactory.getConnection(orgId,"admin");
		String select_query="Select regd_id,build_type,device_type from user_registry "
				+ "where user_id = ? and status = true";
		String message=handle.getMessage();
		String type="chat";
		
		try {
			
			if(con!=null){
				PreparedStatement ps = con.prepareStatement(select_query);
				ps.setString(1, handle.getTargetUserId());
			
				ResultSet rs=ps.executeQuery();
				
				while(rs.next()){
					String device = rs.getString("device_type");
				
					// iOS registrations also pass the build type to iosContent; every other device
					// type goes to createContent.
					if(device.equalsIgnoreCase("ios")){
						App.iosContent(rs.getString("regd_id"),rs.getString("build_type"),type,name,message,handle.getUserId());
					}else{
						App.createContent(rs.getString("regd_id"),type,name,message,handle.getUserId());
					}
				}
			}
			
		}catch (Exception e) {
			LOGGER.error(e.toString());
		}finally {
			// The connection is closed in finally, on both the success and failure paths.
			if(con!=null){
				con.close();
			}
		}
		
    }
    
    
    
}
