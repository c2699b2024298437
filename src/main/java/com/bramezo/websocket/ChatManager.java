/*
 * Reads and writes chat data in MongoDB: it saves messages, pages the conversation between two
 * users, keeps a per-user contact list with unread counts, and marks messages read. The
 * constructor resolves the collection names once. Each request handler takes an ActionEvent and
 * reads the caller's profile from the HTTP session attribute "userProfileInfo", which holds JSON
 * text. It then writes a JSON object with "success", and "data" where there is any, to the event's
 * writer. saveChatDetails assigns the inherited m_mongoMgr from MongoDBManager.getInstance(); the
 * other methods use that field without assigning it.
 */
package com.bramezo.websocket;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bramezo.chat.ChatUser;
import com.bramezo.db.MongoCollection;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;
import com.bramezo.websocket.encoders.handles.MessageHandle;

import java.io.IOException;

import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatManager extends ServiceManager{
	
	/**
	 * Collection names come from the MongoCollection enum and are fixed after construction.
	 */
	private String m_chatMessagecollectionName = null;
	private String m_chatTimeLogcollectionName = null;
	private String m_userChatMembers = null;
	
	public ChatManager() throws Exception {
		m_chatMessagecollectionName = MongoCollection.CHAT_MESSAGE.getCollectionName();
		m_chatTimeLogcollectionName = MongoCollection.CHAT_TIMELOG.getCollectionName();
		m_userChatMembers  = MongoCollection.USER_CHAT_MEMBERS.getCollectionName();
	}
	
	public void saveChatDetails(MessageHandle handle) throws JSONException {
		
		// Saving chat data to db.
		m_mongoMgr = MongoDBManager.getInstance();
		
		// The message document is whatever handle.getMsgObj() builds. A false result only skips
		// the console line and is not reported to the caller.
		boolean saveStatus = m_mongoMgr.insertIntoCollection(m_chatMessagecollectionName, handle.getMsgObj());
		
		if(saveStatus) {
			System.out.println("chat saved");
		}
		
	}
	
	public void getChatMessages(ActionEvent event) throws JSONException, IOException {
		
		DBObject responseObject = new BasicDBObject();
		
		HttpSession session = event.getSession(false);
		boolean status = false;
		
		if (session != null) {
			
			// The profile is stored as JSON text. "idStr" identifies the sender in message
			// documents, whereas the contact-list methods key on "primaryEmailId".
			JSONObject userProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
			String senderId = userProfile.getString("idStr");
			
			String receiverId = event.getParameter("receiverId");
			
			// Integer.parseInt throws NumberFormatException when "start" or "limit" is missing or
			// not numeric.
			int startValue = Integer.parseInt(event.getParameter("start"));
			int limitValue = Integer.parseInt(event.getParameter("limit"));
			
			DBObject limit = new BasicDBObject().append("$limit", limitValue );
			DBObject skip = new BasicDBObject().append("$skip", startValue );
			
			// The match covers both directions of the conversation: (sender = me and receiverId =
			// them) or (sender = them and receiverId = me).
			BasicDBList list1 = new BasicDBList();
			list1.add(new BasicDBObject().append("sender",senderId));
			list1.add(new BasicDBObject().append("receiverId",receiverId));
			
			BasicDBObject andQuery1 = new BasicDBObject();
			andQuery1.put("$and", list1);
			
			BasicDBList list2 = new BasicDBList();
			list2.add(new BasicDBObject().append("sender",receiverId));
			list2.add(new BasicDBObject().append("receiverId",senderId));
			
			BasicDBObject andQuery2 = new BasicDBObject();
			andQuery2.put("$and", list2);
			
			BasicDBList list3 = new BasicDBList();
			list3.add(andQuery1);
			list3.add(andQuery2);
			
			BasicDBObject query = new BasicDBObject();
			query.put("$or", list3);
			
			// Sorting newest first before skip and limit makes pages count back from the latest
			// message; for example, start=20 and limit=10 return the 21st to 30th newest messages.
			DBObject sort = new BasicDBObject().append("sentAt", -1);
			
			BasicDBObject sortQuery1 = new BasicDBObject("$sort",sort);
			BasicDBObject match = new BasicDBObject("$match",query);
			
			// The pipeline order is match, sort, skip, limit, and the later stages depend on it.
			BasicDBList data = m_mongoMgr.aggregate(m_chatMessagecollectionName,match,sortQuery1,skip,limit);
			
			responseObject.put("data", data);
			responseObject.put("success",true);
			
		} else {
			responseObject.put("data", new BasicDBList());
			responseObject.put("success", status);
		}
		
		event.getWriter().print(responseObject.toString());
		
	}
	
	public void addUserToList(ActionEvent event) throws IOException, JSONException {
		
		DBObject responseObject = new BasicDBObject();
		HttpSession session = event.getSession(false);
		
		boolean status = false;
		
		if (session != null) {
			
			// A sequence value is taken before the lookup, so every call consumes one id, whether
			// or not the save succeeds.
			int chatUserSeqId = m_mongoMgr.getSequenceNextVal("chat_user_id_seq");
			ChatUser chatUser = new ChatUser();
			
			chatUser.setUserName(event.getParameter("userName"));
			chatUser.setEmailId(event.getParameter("emailId"));
			chatUser.setUserId(chatUserSeqId);
			chatUser.setTimeStamp();
			
			JSONObject userProfile =  new JSONObject(session.getAttribute("userProfileInfo").toString());
			String currentUserId = userProfile.getString("primaryEmailId");
			
			// The contact list is one document per owner, keyed by the owner's "primaryEmailId"
			// under "user".
			DBObject searchById  = new BasicDBObject().append("user", currentUserId);
			
			DBObject found = m_mongoMgr.findOne(searchById, m_userChatMembers);
			
			// A result with no keys means the owner has no document yet, so one is created holding
			// a one-entry list. Otherwise $push appends, and it does not check for an existing
			// entry, so a contact added twice appears twice.
			if (found.keySet().isEmpty()) {
				
				BasicDBList userList = new BasicDBList();
				userList.add(chatUser);
				
				BasicDBObject userObj = new BasicDBObject("userList", userList).append("user", currentUserId);
				
				status = m_mongoMgr.insertIntoCollection(m_userChatMembers, userObj);
				
			} else {
				
				BasicDBObject update = new BasicDBObject();
				update.put("$push", new BasicDBObject().append("userList", chatUser));
				
				status = m_mongoMgr.update(searchById, update , m_userChatMembers);
				
			}
			
		}
		
		responseObject.put("success", status);
		
		event.getWriter().print(responseObject.toString());
	}
	
	public void getChatUserList(ActionEvent event) throws JSONException, IOException {
		
		int startValue = event.getInt("start");
		int limitValue = event.getInt("limit");
		
		DBObject responseObject = new BasicDBObject();
		HttpSession session = event.getSession(false);
		
		if (session != null) {
			
			JSONObject userProfile =  new JSONObject(session.getAttribute("userProfileInfo").toString());
			String currentUserId = userProfile.getString("primaryEmailId");
			
			DBObject match = new BasicDBObject().append("$match", new BasicDBObject().append("user", currentUserId));
			DBObject limit = new BasicDBObject().append("$limit", limitValue );
			DBObject skip = new BasicDBObject().append("$skip", startValue );
			
			// Only the first matched document is read below, and its whole "userList" is returned.
			BasicDBList dataArray = m_mongoMgr.aggregate(m_userChatMembers, match, skip, limit);
			
			BasicDBList chatUsers = new BasicDBList();
			
			if(dataArray.size() > 0) {
				
				BasicDBObject data =  (BasicDBObject) dataArray.get(0);
				BasicDBList userlist =  (BasicDBList) data.get("userList");
				
				for(Object obj : userlist) {
					
					DBObject chatUser = (DBObject)obj;
					
					// Unread messages for a contact are those with isRead false, "senderId" equal
					// to the contact's emailId and "reciverId" equal to the current user. The
					// field names are spelled as they are stored.
					BasicDBList list2 = new BasicDBList();
					list2.add(new BasicDBObject().append("senderId",chatUser.get("emailId")));
					list2.add(new BasicDBObject().append("reciverId",currentUserId));
					
					BasicDBObject andQuery2 = new BasicDBObject();
					andQuery2.put("$and", list2);
					
					
					BasicDBList list3 = new BasicDBList();
					list3.add(andQuery2);
					
					BasicDBObject query = new BasicDBObject();
					query.append("isRead",false);
					query.put("$and", list3);
					
					DBObject sort = new BasicDBObject().append("msgId", -1);
					
					long count = m_mongoMgr.count(query ,m_chatMessagecollectionName);
					
					// The count is written into the contact object itself, so each returned entry
					// carries "unReadMsgs".
					chatUser.put("unReadMsgs", count);
					
					chatUsers.add(chatUser);
					
				}
				
			}
			
			responseObject.put("data", chatUsers );
			responseObject.put("success",true );
			
		} else {
			responseObject.put("data",new BasicDBList());
			responseObject.put("success",false);
		}
		
		event.getWriter().print(responseObject.toString());
		
	}
	
	public void changeUnreadStatus(ActionEvent event) throws JSONException, IOException {
		
		String senderId = event.getString("senderId");
		DBObject responseObject = new BasicDBObject();
		HttpSession session = event.getSession(false);
		
		if (session != null) {
			
			JSONObject userProfile =  new JSONObject(session.getAttribute("userProfileInfo").toString());
			String currentUserId = userProfile.getString("primaryEmailId");
			
			// This filter is the same one getChatUserList counts, so after this update that
			// contact's "unReadMsgs" drops to zero.
			BasicDBList list2 = new BasicDBList();
			list2.add(new BasicDBObject().append("senderId",senderId));
			list2.add(new BasicDBObject().append("reciverId",currentUserId));
			
			BasicDBObject match = new BasicDBObject();
			match.append("isRead",false);
			match.put("$and", list2);
			
			BasicDBObject update = new BasicDBObject();
			update.put("$set", new BasicDBObject().append("isRead", true));
			
			boolean status = m_mongoMgr.update(match, update, false, true, m_chatMessagecollectionName);
			
			// The response is written only when a session exists.
			responseObject.put("success",status);
			
			event.getWriter().print(responseObject.toString());
		}
		
		
		
	}
	
}
