/*
 * Maps each MongoDB collection the application uses to its collection name.
 */
package com.bramezo.db;

public enum MongoCollection {
	THREAD("thread"),
	TEMPLATE("template"),
	USER_CONFIDENTIAL("user_confidential"),
	USER("user"),
	USER_GROUP("user_group"),
	SEQUENCES("sequences"),
	USER_INBOX_ITEMS("user_inbox_items"),
	THREAD_DATA("thread_data"),
	UPLOAD_CONF("upload_conf"),
	SEND_NOTIFICATION("send_notification"),
	CHAT_MESSAGE("chat_message"),
	CHAT_TIMELOG("chat_timelog"),
	USER_CHAT_MEMBERS("user_chat_members");
	
	private String m_collectionName = null;
	
	private MongoCollection(String value) {
		m_collectionName = value;
	}
	
	/**
	 * Set the collection name
	 * 
	 * @param value
	 */
	public void setCollectionName(String value) {
		// The name changes on the shared constant, so every later getCollectionName call on it
		// returns the new value.
		m_collectionName = value;
	}

	/**
	 * @return collectionName
	 */
	public String getCollectionName() {
		return m_collectionName;
	}
}
