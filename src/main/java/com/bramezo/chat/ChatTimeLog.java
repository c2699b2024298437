package com.bramezo.chat;

import com.mongodb.BasicDBObject;

import java.util.Date;

import org.codehaus.jackson.JsonNode;

public class ChatTimeLog extends BasicDBObject {

	private static final long serialVersionUID = -279109595543207242L;

	private int m_id;
	private String m_messangerId;
	private String m_memberId;
	private String m_groupId;
	private Date m_sendDate;
	private String m_direction;

	public ChatTimeLog() {
		this.setSendDate(new Date());

	}

	public ChatTimeLog(JsonNode config) {

		this.setId(config.get("id").getIntValue());
		this.setMessagerId(config.get("messagerId").getTextValue());
		this.setMemberId(config.get("memberId").getTextValue());
		this.setSendDate(new Date(System.currentTimeMillis()));
		this.setGroupId(config.get("groupId").getTextValue());
		this.setDirection(config.get("direction").getTextValue());
	}

	/**
	 * Sets Date(TimeStamp) of send/recived message chat message to Database
	 * 
	 * @param sendAt
	 */
	public void setSendDate(Date sendAt) {
		this.put("sendDate", sendAt);
		m_sendDate = sendAt;
	}

	/**
	 * Gets Date(TimeStamp) of send/recived message chat message
	 * 
	 * @return
	 */
	public Date getSendDate() {
		return m_sendDate;
	}

	/**
	 * Sets ID of the log entry to Database
	 * 
	 * @param id
	 */
	public void setId(int id) {
		this.put("msgId", id);
		m_id = id;
	}

	/**
	 * Gets ID of the log entry
	 * 
	 * @return
	 */
	public int getId() {
		return m_id;
	}

	/**
	 * Sets Id(EmailId of Sender) of message to Database
	 * 
	 * @param senederId
	 */
	public void setMessagerId(String senederId) {
		this.put("senderId", senederId);
		m_messangerId = senederId;
	}

	/**
	 * Gets senderId(Email address of sender) of message
	 * 
	 * @return
	 */
	public String getMessagerId() {
		return m_messangerId;
	}

	/**
	 * Sets memberId(Email address of member with whom chating) of message to
	 * Database
	 * 
	 * @param memberId
	 */
	public void setMemberId(String memberId) {
		this.put("memberId", memberId);
		m_memberId = memberId;
	}

	/**
	 * Gets memberId(Email address of member with whom chating) of message
	 * 
	 * @return
	 */
	public String getMemberId() {
		return m_memberId;
	}

	/**
	 * Sets the GroupId of message if send chat in group to Database
	 * 
	 * @param groupId
	 */
	public void setGroupId(String groupId) {
		this.put("msgText", groupId);
		m_groupId = groupId;
	}

	/**
	 * Gets the GroupId of message if chat send into group
	 * 
	 * @return
	 */
	public String setGroupId() {
		return m_groupId;
	}

	/**
	 * Sets the direction of message if sending to receiving of sending chat to
	 * Database
	 * 
	 * @param direction
	 */
	public void setDirection(String direction) {
		this.put("direction", direction);
		m_direction = direction;
	}

	/**
	 * Gets the direction of message mean Send Or Receiving
	 * 
	 * @return
	 */
	public String setDirection() {
		return m_direction;
	}
	
}
