/*
 * Holds a chat user's name, email, numeric id and timestamp both in fields and as keys of the
 * underlying BasicDBObject, so a value reaches the stored document only through its setter.
 * setTimeStamp takes no argument and records the current time.
 */
package com.bramezo.chat;

import com.mongodb.BasicDBObject;

import java.util.Date;

public class ChatUser extends BasicDBObject {

	private String userName;
	private String emailId;
	private Date timeStamp;
	private int userId;

	public Date getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp() {

		Date timeStamp = new Date(System.currentTimeMillis());

		this.put("timeStamp", timeStamp);
		this.timeStamp = timeStamp;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.put("emailId", emailId);
		this.emailId = emailId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.put("userId", userId);
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.put("userName", userName);
		this.userName = userName;
	}
}
