/*
 * Builds a message document whose map carries a path list, a placeHolder map of eight status flags
 * and a creation time taken at construction. The path list and flag map are the same objects held
 * in both the fields and the map entries, so addToPath and the setAs methods change the stored
 * document without another put; setPath and setPlaceHolder swap in new objects in both places.
 */
package com.bramezo.user;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Date;

public class UserMessage extends BasicDBObject{

	private static final long serialVersionUID = 1L;
	private int id;
	private Date createdAt;
	private int threadId;
	private int bundleId;
	private BasicDBList path = new BasicDBList();
	private BasicDBObject placeHolder = new BasicDBObject();
	
	public UserMessage(){
		
		// All eight flags start false so each isX getter finds its key from the start.
		placeHolder.append("isSend", false)
				   .append("isReceived", false)
				   .append("isTrash", false)
				   .append("isRead", false)
				   .append("isDraft", false)
				   .append("isNotification", false)
				   .append("isEvent", false)
				   .append("isMessage", false);
		
		createdAt = new Date();
			
		put("path",path);
		put("placeHolder",placeHolder);
		put("createdAt",createdAt);
	}

	public int getThreadId() {
		return threadId;
	}

	public void setThreadId(int threadId) {
		this.threadId = threadId;
		put("threadId",threadId);
	}

	public BasicDBList getPath() {
		return path;
	}
	
	public BasicDBObject getPlaceHolder() {
		return placeHolder;
	}

	public void setPath(BasicDBList path) {
		this.path = path;
		put("path",path);
	}
	
	/**
	 * Mutates the list that path currently refers to; after setPath, that is the newly given list.
	 */
	public void addToPath(DBObject object){
		path.add(object);
	}

	public void setPlaceHolder(BasicDBObject placeHolder) {
		this.placeHolder = placeHolder;
		put("placeHolder",placeHolder);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
		put("id",id);
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
		put("createdAt",createdAt);
	}

	public int getBundleId() {
		return bundleId;
	}

	public void setBundleId(int bundleId) {
		this.bundleId = bundleId;
		put("bundleId",bundleId);
	}

	/**
	 * Reads the flag from whichever placeHolder map is current, so after setPlaceHolder it
	 * reflects the replacing map.
	 */
	public boolean isSend() {
		return placeHolder.getBoolean("isSend");
	}

	public boolean isReceived() {
		return placeHolder.getBoolean("isReceived");
	}

	public boolean isTrash() {
		return placeHolder.getBoolean("isTrash");
	}

	public boolean isRead() {
		return placeHolder.getBoolean("isRead");
	}

	public boolean isDraft() {
		return placeHolder.getBoolean("isDraft");
	}

	public boolean isNotification() {
		return placeHolder.getBoolean("isNotification");
	}

	public boolean isEvent() {
		return placeHolder.getBoolean("isEvent");
	}

	public boolean isMessage() {
		return placeHolder.getBoolean("isMessage");
	}

	/**
	 * After construction flags only move to true; no method in this class puts false back except
	 * by replacing the whole map through setPlaceHolder.
	 */
	public void setAsSend() {
		placeHolder.put("isSend",true);
	}

	public void setAsReceived() {
		placeHolder.put("isReceived",true);
	}

	public void setAsTrash() {
		placeHolder.put("isTrash",true);
	}

	public void setAsRead() {
		placeHolder.put("isRead",true);
	}

	public void setAsDraft() {
		placeHolder.put("isDraft",true);
	}

	public void setAsNotification() {
		placeHolder.put("isNotification",true);
	}

	public void setAsEvent() {
		placeHolder.put("isEvent",true);
	}

	public void setAsMessage() {
		placeHolder.put("isMessage",true);
	}
}
