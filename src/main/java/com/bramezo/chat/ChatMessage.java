package com.bramezo.chat;

import com.mongodb.BasicDBObject;

import java.util.Date;

import org.codehaus.jackson.JsonNode;

public class ChatMessage extends BasicDBObject {

	private static final long serialVersionUID = -279109595543207242L;

	private int m_msgId;
	private String m_senderId;
	private String m_reciverId;
	private Date m_sendDate;
	private String m_msgType;
	private String m_msgText;
	private int m_mediaId;
	private String m_senderIp;
	private boolean m_isRead;

	public ChatMessage() {
		this.setSendDate(new Date());
	}

	public ChatMessage(JsonNode config) {

		this.setMsgId(config.get("msgId").getIntValue());
		this.setSenderId(config.get("senderId").getTextValue());
		this.setReciverId(config.get("reciverId").getTextValue());
		this.setSendDate(new Date(System.currentTimeMillis()));
		this.setMsgType(config.get("msgType").getTextValue());
		this.setMsgText(config.get("msgText").getTextValue());
		this.setMediaId(config.get("mediaId").getIntValue());
		this.setSenderIp(config.get("senederIp").getTextValue());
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
	 * Sets ID of message to Database
	 * 
	 * @param id
	 */
	public void setMsgId(int id) {
		this.put("msgId", id);
		m_msgId = id;
	}

	/**
	 * Gets ID of message
	 * 
	 * @return
	 */
	public int getMsgId() {
		return m_msgId;
	}

	/**
	 * Sets senderId(Email address of sender) of message to Database
	 * 
	 * @param senederId
	 */
	public void setSenderId(String senederId) {
		this.put("senderId", senederId);
		m_senderId = senederId;
	}

	/**
	 * Gets senderId(Email address of sender) of message
	 * 
	 * @return
	 */
	public String getSenderId() {
		return m_senderId;
	}

	/**
	 * Sets receiverId(Email address of receiver) of message to Database
	 * 
	 * @param reciverId
	 */
	public void setReciverId(String reciverId) {
		this.put("reciverId", reciverId);
		m_reciverId = reciverId;
	}

	/**
	 * Gets receiverId(Email address of receiver) of message
	 * 
	 * @return
	 */
	public String getReciverId() {
		return m_reciverId;
	}

	/**
	 * Sets the recived/sent message to Database
	 * 
	 * @param msgText
	 */
	public void setMsgText(String msgText) {
		this.put("msgText", msgText);
		m_msgText = msgText;
	}

	/**
	 * Gets the recived/sent message
	 * 
	 * @return
	 */
	public String getMsgText() {
		return m_msgText;
	}

	/**
	 * Sets the type of message recived/sent means simple text message, file
	 * Image Vedio etc... to Database
	 * 
	 * @param msgType
	 */
	public void setMsgType(String msgType) {
		this.put("msgType", msgType);
		m_msgType = msgType;
	}

	/**
	 * Gets the type of message recived/sent means simple text message, file
	 * Image Vedio etc...
	 * 
	 */
	public String setMsgType() {
		return m_msgType;
	}

	/**
	 * Sets the id number of media(FileAttachment) associated with the message
	 * to Database
	 * 
	 * @param mediaId id number of media
	 */
	public void setMediaId(int mediaId) {
		this.put("mediaId", mediaId);
		m_mediaId = mediaId;
	}

	/**
	 * Gets the id number of media(FileAttachment) associated with the message
	 * 
	 * @return mediaId id number of media
	 */
	public int getMediaId() {
		return m_mediaId;
	}

	/**
	 * Sets the IP of sender to Database
	 * 
	 * @param senderIP
	 */
	public void setSenderIp(String senderIP) {
		this.put("senderIp", senderIP);
		m_senderIp = senderIP;
	}

	/**
	 * Gets the IP of sender
	 * 
	 * @return
	 */
	public String setSenderIp() {
		return m_senderIp;
	}

	/**
	 * Sets the status of message to Database
	 * 
	 * @param isRead
	 */
	public void setMsgStatus(boolean isRead) {
		this.put("isRead", isRead);
		m_isRead = isRead;
	}

	/**
	 * Gets the status of message
	 * 
	 * @return
	 */
	public boolean getMsgStatus(boolean isRead) {
		return m_isRead;
	}
}
