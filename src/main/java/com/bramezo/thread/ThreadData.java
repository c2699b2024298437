/*
 * ThreadData is a MongoDB document for one entry tied to a thread through threadId, carrying
 * sender, data, newRecentData and newConfigData objects plus id and bundleId. As in Thread, each
 * setter writes both a document key and a mirror field, and getters read only the field.
 * Construction stamps the creation and modification dates.
 */
package com.bramezo.thread;

import com.mongodb.BasicDBObject;

import java.util.Date;

public class ThreadData extends BasicDBObject {
        
	private static final long serialVersionUID = -138643343933213870L;

	/**
	 * Field initializers run before this body even though they are written below it, so the null
	 * initializer on createdAt does not erase the date set here. The two Date objects are made
	 * separately and can differ by a millisecond.
	 */
	public ThreadData(){
			this.setCreatedAt(new Date());
			this.setModifiedDate(new Date());
	}
		
	/**
	 * These keys are absent from the document until their setters run; only createdAt and
	 * modifiedDate are present from construction.
	 */
	private BasicDBObject sender = null;
	private BasicDBObject data = null;
	private BasicDBObject newRecentData = null;
	private Date createdAt = null;
	private int id;
	private int threadId;
	private int bundleId;
	private Date modifiedDate;
	private BasicDBObject newConfigData = null;

        public Date getModifiedDate() {
            return modifiedDate;
        }

        /**
         * No other setter updates this date, so changing the entry leaves it at its last explicit
         * value.
         */
        public void setModifiedDate(Date modifiedDate) {
            this.modifiedDate = modifiedDate;
            this.put("modifiedDate", modifiedDate);
        }

	public BasicDBObject getSender() {
		return sender;
	}

	public void setSender(BasicDBObject sender) {
		this.sender = sender;
		this.put("sender", sender);
	}

	public BasicDBObject getData() {
		return data;
	}

	public void setData(BasicDBObject data) {
		this.data = data;
		this.put("data", data);
	}

	public BasicDBObject getNewRecentData()
        {
            return newRecentData;
        }

	/**
	 * The parameter is named data but goes under newRecentData, separate from the data key written
	 * by setData.
	 */
	public void setNewRecentData(BasicDBObject data)
        {
            this.newRecentData = data;
            this.put("newRecentData", data);
        }
	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
		this.put("createdAt", createdAt);
	}
	public int getId() {
            return id;
	}
	
        public void setId(int id) {
            this.id = id;
            this.put("id", id);
        }
        public int getThreadId() {
            return threadId;
        }

        /**
         * The value is stored as given; nothing here checks it against any Thread id.
         */
        public void setThreadId(int threadId) {
            this.threadId = threadId;
            this.put("threadId", threadId);
        }

        public int getBundleId() {
            return bundleId;
        }

        public void setBundleId(int bundleId) {
            this.bundleId = bundleId;
            this.put("bundleId", bundleId);
        }

        public BasicDBObject getNewConfigData() {
            return newConfigData;
        }

        public void setNewConfigData(BasicDBObject newConfigData) {
            this.newConfigData = newConfigData;
            this.put("newConfigData", newConfigData);
        }

}
