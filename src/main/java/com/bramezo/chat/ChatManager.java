package com.bramezo.chat;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bramezo.db.MongoCollection;
import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatManager extends ServiceManager {
	private String m_chatMessagecollectionName = null;
	private String m_chatTimeLogcollectionName = null;
	private String m_userChatMembers = null;

	public ChatManager() throws Exception {
		m_chatMessagecollectionName = MongoCollection.CHAT_MESSAGE
				.getCollectionName();
		m_chatTimeLogcollectionName = MongoCollection.CHAT_TIMELOG
				.getCollectionName();
		m_userChatMembers = MongoCollection.USER_CHAT_MEMBERS
				.getCollectionName();
	}

	/**
	 * Saves the message to Database
	 * 
	 * @param chatConf
	 * @throws Exception
	 */
	public void saveChatDeatils(String chatConf) throws Exception {

		m_mongoMgr = MongoDBManager.getInstance();
		ObjectMapper mapper = new ObjectMapper();
		JsonParser jp = mapper.getJsonFactory().createJsonParser(chatConf);
		JsonNode node = jp.readValueAsTree();

		// Getting the Next Value from the database
		int msgId = m_mongoMgr.getSequenceNextVal("chat_message_id_seq");

		ChatMessage chatMessage = new ChatMessage();

		chatMessage.setMsgId(msgId);

		String senederId = node.get("senderId").getValueAsText();
		String reciverId = node.get("reciverId").getValueAsText();
		String msgType = node.get("msgType").getValueAsText();
		String msgText = node.get("msgText").getValueAsText();
		boolean isRead = node.get("isRead").getBooleanValue();

		int mediaId = 0;

		if (node.get(mediaId) != null) {
			mediaId = Integer.parseInt(node.get("mediaId").getValueAsText());
		}

		String senderIp = node.get("senderIp").getValueAsText();

		chatMessage.setSenderId(senederId);
		chatMessage.setReciverId(reciverId);
		chatMessage.setMsgType(msgType);
		chatMessage.setMsgText(msgText);
		chatMessage.setMsgStatus(isRead);
		chatMessage.setMediaId(mediaId);
		chatMessage.setSenderIp(senderIp);

		boolean saveStatus = m_mongoMgr.insertIntoCollection(
				m_chatMessagecollectionName, chatMessage);

		if (saveStatus) {
			System.out.println("Save Chat Message");
		}
	}

	/**
	 * Get the Chat records for a particular user from Database
	 * 
	 * @param event
	 * @throws JSONException
	 * @throws IOException
	 */
	public void getChatData(ActionEvent event) throws JSONException,
			IOException {

		DBObject responseObject = new BasicDBObject();

		HttpSession session = event.getSession(false);
		boolean status = false;

		if (session != null) {

			JSONObject userProfile = new JSONObject(session.getAttribute(
					"userProfileInfo").toString());
			String senderId = userProfile.getString("primaryEmailId");
			String receiverId = event.getParameter("receiverId");

			List<BasicDBObject> list1 = new ArrayList<BasicDBObject>();

			list1.add(new BasicDBObject().append("senderId", senderId));
			list1.add(new BasicDBObject().append("reciverId", receiverId));

			BasicDBObject andQuery1 = new BasicDBObject();
			andQuery1.put("$and", list1);

			List<BasicDBObject> list2 = new ArrayList<BasicDBObject>();

			list2.add(new BasicDBObject().append("senderId", receiverId));
			list2.add(new BasicDBObject().append("reciverId", senderId));

			BasicDBObject andQuery2 = new BasicDBObject();
			andQuery2.put("$and", list2);

			List<BasicDBObject> list3 = new ArrayList<BasicDBObject>();
			list3.add(andQuery1);
			list3.add(andQuery2);

			BasicDBObject query = new BasicDBObject();
			query.put("$or", list3);

			DBObject sort = new BasicDBObject().append("msgId", -1);

			BasicDBList data = m_mongoMgr.find(query, null, sort,
					0, 15, m_chatMessagecollectionName, null, session);

			responseObject.put("data", data);
			responseObject.put("sucsess", true);

		} else {

			responseObject.put("data", new BasicDBList());
			responseObject.put("success", status);

		}

		event.getWriter().print(responseObject.toString());

	}

	/**
	 * Adds a user to the current user's chat member list
	 * 
	 * @param event
	 * @throws IOException
	 * @throws JSONException
	 */
	public void addUserToList(ActionEvent event) throws IOException,
			JSONException {

		DBObject responseObject = new BasicDBObject();

		HttpSession session = event.getSession(false);
		boolean status = false;
		if (session != null) {
			// Getting the Next Id from the Database
			int chatUserSeqId = m_mongoMgr
					.getSequenceNextVal("chat_user_id_seq");

			ChatUser chatUser = new ChatUser();

			chatUser.setUserName(event.getParameter("userName"));
			chatUser.setEmailId(event.getParameter("emailId"));
			chatUser.setUserId(chatUserSeqId);
			chatUser.setTimeStamp();

			// Getting Current User ID who is already login
			JSONObject userProfile = new JSONObject(session.getAttribute(
					"userProfileInfo").toString());
			String currentUserId = userProfile.getString("primaryEmailId");

			DBObject searchById = new BasicDBObject().append("user",
					currentUserId);

			// Querying the Database if the User is present
			DBObject found = m_mongoMgr.findOne(searchById, m_userChatMembers);

			// If the user has no list yet, create a new document for the user
			if (found == null) {

				BasicDBList userList = new BasicDBList();
				userList.add(chatUser);

				BasicDBObject userObj = new BasicDBObject("userList", userList)
						.append("user", currentUserId);

				status = m_mongoMgr.insertIntoCollection(m_userChatMembers,
						userObj);

			} else {

				// If the user already exist Update userList in the collection
				BasicDBObject update = new BasicDBObject();
				update.put("$push",
						new BasicDBObject().append("userList", chatUser));

				status = m_mongoMgr.update(searchById, update,
						m_userChatMembers);

			}
		}

		responseObject.put("success", status);
		event.getWriter().print(responseObject.toString());
	}

	/**
	 * Gets the chat users of the current user with their unread message counts
	 * 
	 * @param event
	 * @throws JSONException
	 * @throws IOException
	 */
	public void getChatUserList(ActionEvent event) throws JSONException,
			IOException {

		int startValue = event.getInt("start");
		int limitValue = event.getInt("limit");

		DBObject responseObject = new BasicDBObject();

		HttpSession session = event.getSession(false);

		if (session != null) {
			JSONObject userProfile = new JSONObject(session.getAttribute(
					"userProfileInfo").toString());
			String currentUserId = userProfile.getString("primaryEmailId");

			DBObject match = new BasicDBObject().append("$match",
					new BasicDBObject().append("user", currentUserId));

			DBObject limit = new BasicDBObject().append("$limit", limitValue);

			DBObject skip = new BasicDBObject().append("$skip", startValue);

			BasicDBList dataArray = m_mongoMgr.aggregate(m_userChatMembers,
					match, skip, limit);

			BasicDBObject data;
			BasicDBList chatUsers = new BasicDBList();
			DBObject chatUser;

			if (dataArray.size() > 0) {
				data = (BasicDBObject) dataArray.get(0);
				BasicDBList userlist = (BasicDBList) data.get("userList");

				for (Object obj : userlist) {

					chatUser = (DBObject) obj;

					List<BasicDBObject> list2 = new ArrayList<BasicDBObject>();

					list2.add(new BasicDBObject().append("senderId", chatUser
							.get("emailId")));
					list2.add(new BasicDBObject().append("reciverId",
							currentUserId));

					BasicDBObject andQuery2 = new BasicDBObject();
					andQuery2.put("$and", list2);

					List<BasicDBObject> list3 = new ArrayList<BasicDBObject>();
					list3.add(andQuery2);

					BasicDBObject query = new BasicDBObject();
					query.append("isRead", false);
					query.put("$and", list3);

					DBObject sort = new BasicDBObject().append("msgId", -1);

					long count = m_mongoMgr.count(query,
							m_chatMessagecollectionName);

					chatUser.put("unReadMsgs", count);
					chatUsers.add(chatUser);
				}
			}

			responseObject.put("data", chatUsers);
			responseObject.put("success", true);

		} else {

			responseObject.put("data", new BasicDBList());
			responseObject.put("success", false);

		}

		event.getWriter().print(responseObject.toString());
	}

	/**
	 * Changes The status of the record from unRead to Read
	 * 
	 * @param event
	 * @throws JSONException
	 * @throws IOException
	 */
	public void changeUnreadStatus(ActionEvent event) throws JSONException,
			IOException {

		String senderId = event.getString("senderId");

		DBObject responseObject = new BasicDBObject();

		HttpSession session = event.getSession(false);

		if (session != null) {
			JSONObject userProfile = new JSONObject(session.getAttribute(
					"userProfileInfo").toString());
			String currentUserId = userProfile.getString("primaryEmailId");

			List<BasicDBObject> list2 = new ArrayList<BasicDBObject>();

			list2.add(new BasicDBObject().append("senderId", senderId));
			list2.add(new BasicDBObject().append("reciverId", currentUserId));

			BasicDBObject match = new BasicDBObject();
			match.append("isRead", false);
			match.put("$and", list2);

			BasicDBObject update = new BasicDBObject();
			update.put("$set",
					new BasicDBObject().append("isRead", true));

			boolean status = m_mongoMgr.update(match, update,
					m_chatMessagecollectionName);

			responseObject.put("success", status);
			event.getWriter().print(responseObject.toString());

		}

	}

	/**
	 * Maintains the logs of recently chat indivisuals/users
	 * 
	 * @param event
	 * @throws Exception
	 */
	public void saveChatTime(ActionEvent event) throws Exception {

		m_mongoMgr = MongoDBManager.getInstance();
		ObjectMapper mapper = new ObjectMapper();
		JsonParser jp = mapper.getJsonFactory().createJsonParser(
				event.getParameter("chatConf"));
		JsonNode node = jp.readValueAsTree();

		int id = m_mongoMgr.getSequenceNextVal("chat_timeLog_id_seq");

		ChatTimeLog chattimeLog = new ChatTimeLog();

		chattimeLog.setId(id);

		String memberId = node.get("memberId").getValueAsText();
		String messagerId = node.get("messagerId").getValueAsText();
		String groupId = node.get("groupId").getValueAsText();
		String direction = node.get("direction").getValueAsText();

		chattimeLog.setMemberId(memberId);
		chattimeLog.setMessagerId(messagerId);
		chattimeLog.setGroupId(groupId);
		chattimeLog.setDirection(direction);

		boolean saveStatus = m_mongoMgr.insertIntoCollection(
				m_chatTimeLogcollectionName, chattimeLog);

		if (saveStatus) {

			System.out.println("Save Chat Log");

		}
	}

}
