/*
 * Thread is a record stored as a MongoDB document: it extends BasicDBObject, so the object itself
 * is the map that gets saved. Every setter writes its value both under a document key and into a
 * typed field, and getters read only the typed field, so the two views agree only while all
 * changes go through the setters. One constructor fills defaults for a fresh record. The other
 * copies a Jackson JSON configuration, turning nested arrays and objects into MongoDB types by
 * printing them as JSON text and parsing that again.
 */
package com.bramezo.thread;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.util.Date;

import org.codehaus.jackson.JsonNode;

public class Thread extends BasicDBObject {

	private static final long serialVersionUID = -279109595543207242L;
	/**
	 * Each field here mirrors one document key, usually the field name without the m_ prefix;
	 * m_email is the exception and is stored under ownerEmail.
	 */
	private int m_id;
        private String m_ownerId;
	private String m_ownerName;
	private String m_owner;
	private String m_email;
	private Date m_createdAt;
	private BasicDBList m_coordinates;
	private String m_profileImageUrl;
	private boolean m_favorited;
	private boolean m_truncated;
        private boolean m_singleTon;
	private String m_text;
	private String m_description;
	private BasicDBList m_recipients;
	private BasicDBObject m_recipientModel;
	private BasicDBList m_attendees;
	private long m_attendeeCount;
	private long m_recipientCount;
	private boolean m_active;
	private int m_importanceLevel;
	private int m_templateId;
	private String m_templateName;
	private long replyCount;
	private DBObject attachments;
	private DBObject documents;
	private DBObject infoData;
    private DBObject recentData;
    private DBObject configData;
	private int bundleId;
	private boolean isPublicThread;
	private boolean isTrash;
    private DBObject dashboards;
    private int boxId;

	/**
	 * Defaults for a new record: created now, not in trash, not truncated, active, importance
	 * level 3 and zero replies; every other key is absent from the document until its setter runs.
	 */
	public Thread() {
		 this.setCreatedAt(new Date());
		 this.setTrash(false);
		 this.setTruncate(false);
		 this.setActive(true);
		 this.setImportanceLevel(3);
		 this.setReplyCount((long) 0);

	}

	/**
	 * Every key read here except configData must exist, because the node returned by get is used
	 * without a null check. createdAt is always the current time rather than any value from the
	 * input, and isTrash is forced to false. replyCount, bundleId, ownerName, ownerEmail,
	 * isPublicThread, documents, attachments, infoData, recentData, dashboards and boxId are not
	 * set.
	 */
	public Thread(JsonNode config) {
		 this.setId(config.get("id").getIntValue());
		 // getValueAsText also accepts a numeric owner id, turning 42 into "42".
		 this.setOwnerId(config.get("ownerId").getValueAsText());
		 this.setOwner(config.get("owner").getTextValue());
		 this.setCreatedAt(new Date(System.currentTimeMillis()));
		 this.setCoordinates(config.get("coordinates"));
		 this.setProfileImageUrl(config.get("profileImageUrl").getTextValue());
		 this.setFavorite(config.get("favorited").getBooleanValue());
		 this.setTruncate(config.get("truncated").getBooleanValue());
		 this.setText(config.get("text").getTextValue());
		 this.setDescription(config.get("description").getTextValue());
		 this.setRecipients(config.get("recipients"));
		 this.setRecipientModel(config.get("recipientModel"));
		 this.setAttendees(config.get("attendees"));
		 this.setAttendeeCount(config.get("attendeeCount").getLongValue());
		 this.setRecipientCount(config.get("recipientCount").getLongValue());
		 this.setActive(config.get("active").getBooleanValue());
		 this.setImportanceLevel(config.get("importanceLevel").getIntValue());
		 this.setTemplateId(config.get("templateId").getIntValue());
		 this.setTemplateName(config.get("templateName").getTextValue());
		 // singleTon is read as text and parsed: "true" or "TRUE" gives true and any other string
		 // gives false. A JSON boolean node has no text value, so parseBoolean receives null and
		 // yields false.
		 this.setSingleTon(Boolean.parseBoolean(config.get("singleTon").getTextValue()));
		 this.setTrash(false);
		 // configData is the only optional key: when it is absent, null is stored under
		 // configData; otherwise the node is printed and parsed into a MongoDB object, so it must
		 // be a JSON object or array for the cast to hold.
		 JsonNode configDataNode = config.get("configData");
		 this.setCofigData(configDataNode == null ? null : (DBObject) JSON.parse(configDataNode.toString()));
	}
	public int getId() {
		return m_id;
	}
	public DBObject getRecentData() {
		return recentData;
	}

	public void setRecentData(DBObject recentData) {
		this.put("recentData", recentData);
		this.recentData = recentData;
	}
	public DBObject getConfigData() 
        {
            return configData;
        }

	public void setCofigData(DBObject configData) 
        {
            this.put("configData",configData);
            this.configData = configData;
        }
	public void setId(int id) {

		put("id", id);
		m_id = id;

	}

	public String getOwnerId() {
            return m_ownerId;
        }
	public String getOwnerName() {
            return m_ownerName;
        }

	public void setOwnerId(String ownerId) 
        {
		put("ownerId", ownerId);
		m_ownerId = ownerId;
	}
	public void setOwnerName(String ownerName)
        {
		put("ownerName", ownerName);
		m_ownerName = ownerName;
	}
	public String getOwner() {
		return m_owner;
	}

	public void setOwner(String owner) {
		put("owner", owner);
		m_owner = owner;
	}

	public String getOwnerEmail() {
		return m_email;
	}

	/**
	 * The parameter shadows the field, so this. is needed for the assignment; the document key is
	 * ownerEmail, not email.
	 */
	public void setOwnerEmail(String m_email) {
		put("ownerEmail", m_email);
		this.m_email = m_email;
	}

	public Date getCreatedAt() {
		return m_createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		put("createdAt", createdAt);
		m_createdAt = createdAt;
	}

	public BasicDBList getCoordinates() {
		return m_coordinates;
	}

	public void setCoordinates(BasicDBList coordinates) {
		put("coordinates", coordinates);
		m_coordinates = coordinates;
	}

	/**
	 * Converts the Jackson node by printing it as JSON and parsing that with the MongoDB parser;
	 * the cast needs a JSON array, and a null node fails on toString.
	 */
	public void setCoordinates(JsonNode coordinates) {
		BasicDBList dbList_coordinates = (BasicDBList) JSON.parse(coordinates.toString());
		put("coordinates", dbList_coordinates);
		m_coordinates = dbList_coordinates;
	}

	public String getProfileImgURL() {
		return m_profileImageUrl;
	}

	/**
	 * Stored under profileImageUrl and read back through getProfileImgURL.
	 */
	public void setProfileImageUrl(String profileImgageUrl) {
		put("profileImageUrl", profileImgageUrl);
		m_profileImageUrl = profileImgageUrl;
	}

	public boolean isFavorite() {
		return m_favorited;
	}

	/**
	 * The document key is favorited.
	 */
	public void setFavorite(boolean favorited) {
		put("favorited", favorited);
		m_favorited = favorited;
	}

	public boolean isTruncate() {
		return m_truncated;
	}

	/**
	 * The document key is truncated.
	 */
	public void setTruncate(boolean truncated) {
		put("truncated", truncated);
		m_truncated = truncated;
	}

	public String getText() {
		return m_text;
	}

	public void setText(String text) {
		put("text", text);
		m_text = text;
	}

	public String getDescription() {
		return m_description;
	}

	public void setDescription(String description) {
		put("description", description);
		m_description = description;
	}

	public BasicDBList getRecipients() {
		return m_recipients;
	}

	public void setRecipients(BasicDBList recipients) {
		put("recipients", recipients);
		m_recipients = recipients;
	}

	/**
	 * Same conversion as setCoordinates; the node must be a JSON array.
	 */
	public void setRecipients(JsonNode recipients) {
		BasicDBList dbList_recipients = (BasicDBList) JSON.parse(recipients.toString());
		put("recipients", dbList_recipients);
		m_recipients = dbList_recipients;
	}

	public BasicDBObject getRecipientModel() {
		return m_recipientModel;
	}

	public void setRecipientModel(BasicDBObject recipientModel) {
		put("recipientModel", recipientModel);
		m_recipientModel = recipientModel;
	}

	/**
	 * The parsed value is cast to BasicDBObject, so the node must be a JSON object, not an array.
	 */
	public void setRecipientModel(JsonNode recipientModel) {
		BasicDBObject dbObject_recipientModel = (BasicDBObject) JSON.parse(recipientModel.toString());
		put("recipientModel", dbObject_recipientModel);
		m_recipientModel = dbObject_recipientModel;
	}

	public BasicDBList getAttendees() {
		return m_attendees;
	}

	public void setAttendees(BasicDBList attendees) {
		put("attendees", attendees);
		m_attendees = attendees;
	}

	/**
	 * Same conversion as setCoordinates; the node must be a JSON array.
	 */
	public void setAttendees(JsonNode attendees) {
		BasicDBList dbList_attendees = (BasicDBList) JSON.parse(attendees.toString());
		put("attendees", dbList_attendees);
		m_attendees = dbList_attendees;
	}

	public long getAttendeeCount() {
		return m_attendeeCount;
	}

	/**
	 * The count is stored as given; nothing here keeps it equal to the size of the attendee list,
	 * and recipientCount is likewise independent of the recipient list.
	 */
	public void setAttendeeCount(long attendeeCount) {
		put("attendeeCount", attendeeCount);
		m_attendeeCount = attendeeCount;
	}

	public long getRecipientCount() {
		return m_recipientCount;
	}

	public void setRecipientCount(long recipientCount) {
		put("recipientCount", recipientCount);
		m_recipientCount = recipientCount;
	}

	public boolean isActive() {
		return m_active;
	}

	public void setActive(boolean active) {
		put("active", active);
		m_active = active;
	}

	public int getImportanceLevel() {
		return m_importanceLevel;
	}

	/**
	 * No range check is made; the default constructor uses 3.
	 */
	public void setImportanceLevel(int importanceLevel) {

		put("importanceLevel", importanceLevel);
		m_importanceLevel = importanceLevel;
	}

	public int getTemplateId() {
		return m_templateId;
	}

	public void setTemplateId(int templateId) {
		put("templateId", templateId);
		m_templateId = templateId;
	}

	public String getTemplateName() {
		return m_templateName;
	}

	public void setTemplateName(String templateName) {
		put("templateName", templateName);
		m_templateName = templateName;
	}

	public long getReplyCount() {
		return replyCount;
	}

	/**
	 * Stored in the document as a boxed Long; the default constructor starts it at 0.
	 */
	public void setReplyCount(long replyCount) {

		this.replyCount = replyCount;
		put("replyCount", replyCount);
	}

	public DBObject getDocuments() {
		return documents;
	}

	public void setDocuments(DBObject documents) {
		this.documents = documents;
		put("documents", documents);
	}
        public DBObject getDashboards() {
		return dashboards;
	}

	public void setDashboards(DBObject dashboards) {
		this.dashboards = dashboards;
		put("dashboards", dashboards);
	}

	public DBObject getAttachments() {
		return attachments;
	}

	public void setAttachments(DBObject attachments) {
		this.attachments = attachments;
		put("attachments", attachments);
	}

	public DBObject getInfoData() {
		return infoData;
	}

	public void setInfoData(DBObject infoData) {
		this.infoData = infoData;
		put("infoData", infoData);
	}
        public boolean getSingleTon() {
            return m_singleTon;
        }

        /**
         * The parameter shadows the field, so this. is needed; the document key drops the m_
         * prefix.
         */
        public void setSingleTon(boolean m_singleTon) 
        {
            this.m_singleTon = m_singleTon;
            put("singleTon", m_singleTon);
        }

        public int getBundleId() {
            return bundleId;
        }

        public void setBundleId(int bundleId) {
            this.bundleId = bundleId;
            put("bundleId", bundleId);
        }

        public boolean isPublicThread() {
            return isPublicThread;
        }

        /**
         * The document key keeps the is prefix, as does isTrash below.
         */
        public void setPublicThread(boolean isPublicThread) {
            this.put("isPublicThread", isPublicThread);
            this.isPublicThread = isPublicThread;
        }
        public boolean isTrash() {
            return isTrash;
        }

        public void setTrash(boolean isTrash) {
            this.isTrash = isTrash;
        this.put("isTrash", isTrash);
        }
        public int getBoxId() {
            return boxId;
        }

        public void setBoxId(int boxId) {
            put("boxId", boxId);
            this.boxId = boxId;
        }
}
