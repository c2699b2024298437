/*
 * Models a user profile as a MongoDB document: User is itself a BasicDBObject, and every setter
 * both puts a value under a fixed key in that map and copies it into a matching m_ field. Getters
 * read only the fields, so the map the driver stores and the getters agree only while values go in
 * through the setters. Objects are built either empty with a few defaults or from a Jackson
 * JsonNode whose keys are read one by one, with the nested coordinate turned from JSON text into a
 * BasicDBObject.
 */
package com.bramezo.user;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.util.Date;

import org.codehaus.jackson.JsonNode;

public class User extends BasicDBObject {

	/**
	 * BasicDBObject is a serializable map, so the subclass fixes its own version id.
	 */
	private static final long serialVersionUID = -3552851557054928140L;
	private String m_name;
	private String m_profileImageUrl;
	private Date m_createdAt;
	private String m_location;
	private boolean m_isTranslator;
	private String m_idStr;
	private boolean m_defaultProfile;
	private String m_url;
	private String m_profileImageUrlHttps;
	private long m_utcOffset;
	private long m_id;
	private boolean m_profileUseBackgroundImage;
	private String m_profileTextColor;
	private String m_lang;
	private boolean m_protectStatus;
	private boolean m_notifications;
	private String m_profileBackgroundImageUrlHttps;
	private String m_profileBackgroundColor;
	private boolean m_verified;
	private boolean m_geoEnabled;
	/**
	 * Typed as DBObject; the JsonNode overload of setCoordinate fills it with a BasicDBObject
	 * parsed from JSON.
	 */
	private DBObject m_coordinate;
	private String m_timeZone;
	private String m_description;
	private boolean m_defaultProfileImage;
	private String m_profileBackgroundImageUrl;
	/**
	 * The three thread counts stay 0 after the default constructor, which puts no map entry for
	 * them until their setters run.
	 */
	private int m_assignedThreadCount;
	private int m_createdThreadCount;
	private int m_forwardedThreadCount;
	private String m_primaryEmailId;
	private String m_secondaryEmailId;
	private String m_mobileNo;
	private boolean m_mobileVerified;
	
	/**
	 * Fills createdAt with the current time and eight flags, each through its setter so the map
	 * gets the keys too; every other field stays null, 0 or false and has no map key, so an object
	 * saved straight away holds only these nine entries.
	 */
	public User() {
		setCreatedAt(new Date());
		setTranslator(false);
		setDefaultProfile(true);
		setProfileUseBackgroundImage(true);
		setProtectStatus(true);
		setNotifications(true);
		setVerified(false);
		setDefaultProfileImage(true);
		setMobileVerified(false);
	}

	/**
	 * Reads each profile key from config without calling the default constructor, so createdAt is
	 * neither set nor put and stays null. Every key must be present: JsonNode.get returns null for
	 * a missing key and the chained call then throws NullPointerException, leaving a half-filled
	 * object. The JSON key protected feeds setProtectStatus, and getTextValue yields null for a
	 * node that is not text, such as a JSON number under name.
	 */
	public User(JsonNode config) {
		setName(config.get("name").getTextValue());
		setProfileImageUrl(config.get("profileImageUrl").getTextValue());
		setLocation(config.get("location").getTextValue());
		setTranslator(config.get("isTranslator").getBooleanValue());
		setIdStr(config.get("idStr").getTextValue());
		setDefaultProfile(config.get("defaultProfile").getBooleanValue());
		setUrl(config.get("url").getTextValue());
		setProfileImageUrlHttps(config.get("profileImageUrlHttps").getTextValue());
		setUtcOffset(config.get("utcOffset").getLongValue());
		setId(config.get("id").getLongValue());
		setProfileUseBackgroundImage(config.get("profileUseBackgroundImage").getBooleanValue());
		setProfileTextColor(config.get("profileTextColor").getTextValue());
		setLang(config.get("lang").getTextValue());
		setProtectStatus(config.get("protected").getBooleanValue());
		setNotifications(config.get("notifications").getBooleanValue());
		setProfileBackgroundImageUrlHttps(config.get("profileBackgroundImageUrlHttps").getTextValue());
		setProfileBackgroundColor(config.get("profileBackgroundColor").getTextValue());
		setVerified(config.get("verified").getBooleanValue());
		setGeoEnabled(config.get("geoEnabled").getBooleanValue());
		// config.get returns a JsonNode, so this picks the JsonNode overload, which converts the
		// node into a BasicDBObject rather than storing the Jackson node in the map.
		setCoordinate(config.get("coordinate"));
		setTimeZone(config.get("timeZone").getTextValue());
		setDescription(config.get("description").getTextValue());
		setDefaultProfileImage(config.get("defaultProfileImage").getBooleanValue());
		setProfileBackgroundImageUrl(config.get("profileBackgroundImageUrl").getTextValue());
		setAssignedThreadCount(config.get("assignedThreadCount").getIntValue());
		setCreatedThreadCount(config.get("createdThreadCount").getIntValue());
		setForwardedThreadCount(config.get("forwardedThreadCount").getIntValue());
		setPrimaryEmailId(config.get("primaryEmailId").getTextValue());
		setSecondaryEmailId(config.get("secondaryEmailId").getTextValue());
		setMobileNo(config.get("mobileNo").getTextValue());
		setMobileVerified(config.get("mobileVerified").getBooleanValue());
	}
	
	public String getName() {
		return m_name;
	}
	public void setName(String name) {
		// Each setter below follows this pattern: put under the map key, then copy into the field,
		// so a save of this object and getName() see the same value.
		put("name", name);
		m_name = name;
	}
	public String getProfileImageUrl() {
		return m_profileImageUrl;
	}
	public void setProfileImageUrl(String profileImageUrl) {
		put("profileImageUrl", profileImageUrl);
		m_profileImageUrl = profileImageUrl;
	}
	public Date getCreatedAt() {
		return m_createdAt;
	}
	public void setCreatedAt(Date createdAt) {
		put("createdAt", createdAt);
		m_createdAt = createdAt;
	}
	public String getLocation() {
		return m_location;
	}
	public void setLocation(String location) {
		put("location", location);
		m_location = location;
	}
	public boolean isTranslator() {
		return m_isTranslator;
	}
	public void setTranslator(boolean isTranslator) {
		put("isTranslator", isTranslator);
		m_isTranslator = isTranslator;
	}
	public String getIdStr() {
		return m_idStr;
	}
	public void setIdStr(String idStr) {
		// idStr is kept apart from the numeric id; nothing here keeps the two in step, so setting
		// one leaves the other unchanged.
		put("idStr", idStr);
		m_idStr = idStr;
	}
	public boolean isDefaultProfile() {
		return m_defaultProfile;
	}
	public void setDefaultProfile(boolean defaultProfile) {
		put("defaultProfile", defaultProfile);
		m_defaultProfile = defaultProfile;
	}
	public String getUrl() {
		return m_url;
	}
	public void setUrl(String url) {
		put("url", url);
		m_url = url;
	}
	public String getProfileImageUrlHttps() {
		return m_profileImageUrlHttps;
	}
	public void setProfileImageUrlHttps(String profileImageUrlHttps) {
		put("profileImageUrlHttps", profileImageUrlHttps);
		m_profileImageUrlHttps = profileImageUrlHttps;
	}
	public long getUtcOffset() {
		return m_utcOffset;
	}
	public void setUtcOffset(long utcOffset) {
		// The primitive is boxed on put, so the map holds a Long, e.g. 3600 is stored as Long
		// 3600, while the field keeps the raw long.
		put("utcOffset", utcOffset);
		m_utcOffset = utcOffset;
	}
	public long getId() {
		return m_id;
	}
	public void setId(long id) {
		put("id", id);
		m_id = id;
	}
	public boolean isProfileUseBackgroundImage() {
		return m_profileUseBackgroundImage;
	}
	public void setProfileUseBackgroundImage(boolean profileUseBackgroundImage) {
		put("profileUseBackgroundImage", profileUseBackgroundImage);
		m_profileUseBackgroundImage = profileUseBackgroundImage;
	}
	public String getProfileTextColor() {
		return m_profileTextColor;
	}
	public void setProfileTextColor(String profileTextColor) {
		put("profileTextColor", profileTextColor);
		m_profileTextColor = profileTextColor;
	}
	public String getLang() {
		return m_lang;
	}
	public void setLang(String lang) {
		put("lang", lang);
		m_lang = lang;
	}
	public boolean isProtectStatus() {
		return m_protectStatus;
	}
	public void setProtectStatus(boolean protectStatus) {
		// Stored under the key protected, not protectStatus; the JsonNode constructor reads the
		// same key, so both directions of the round trip use this name.
		put("protected", protectStatus);
		m_protectStatus = protectStatus;
	}
	public boolean isNotifications() {
		return m_notifications;
	}
	public void setNotifications(boolean notifications) {
		put("notifications", notifications);
		m_notifications = notifications;
	}
	public String getProfileBackgroundImageUrlHttps() {
		return m_profileBackgroundImageUrlHttps;
	}
	public void setProfileBackgroundImageUrlHttps(String profileBackgroundImageUrlHttps) {
		put("profileBackgroundImageUrlHttps", profileBackgroundImageUrlHttps);
		m_profileBackgroundImageUrlHttps = profileBackgroundImageUrlHttps;
	}
	public String getProfileBackgroundColor() {
		return m_profileBackgroundColor;
	}
	public void setProfileBackgroundColor(String profileBackgroundColor) {
		put("profileBackgroundColor", profileBackgroundColor);
		m_profileBackgroundColor = profileBackgroundColor;
	}
	public boolean isVerified() {
		return m_verified;
	}
	public void setVerified(boolean verified) {
		put("verified", verified);
		m_verified = verified;
	}
	public boolean isGeoEnabled() {
		return m_geoEnabled;
	}
	public void setGeoEnabled(boolean geoEnabled) {
		put("geoEnabled", geoEnabled);
		m_geoEnabled = geoEnabled;
	}
	public DBObject getCoordinate() {
		return m_coordinate;
	}
	public void setCoordinate(DBObject coordinate) {
		put("coordinate", coordinate);
		m_coordinate = coordinate;
	}
	
	/**
	 * Round-trips the node through text: toString renders JSON, the driver's JSON.parse rebuilds
	 * it as driver types, and the cast requires an object. For
	 * {"type":"Point","coordinates":[1,2]} the result is a BasicDBObject whose coordinates value
	 * is a BasicDBList; a JSON array would parse to a BasicDBList and the cast would throw
	 * ClassCastException, while a JSON null parses to null and stores null.
	 */
	public void setCoordinate(JsonNode coordinate) {
		BasicDBObject coordinateObj = (BasicDBObject) JSON.parse(coordinate.toString());
		put("coordinate", coordinateObj);
		m_coordinate = coordinateObj;
	}
	
	public String getTimeZone() {
		return m_timeZone;
	}
	public void setTimeZone(String timeZone) {
		put("timeZone", timeZone);
		m_timeZone = timeZone;
	}
	public String getDescription() {
		return m_description;
	}
	public void setDescription(String description) {
		put("description", description);
		m_description = description;
	}
	public boolean isDefaultProfileImage() {
		return m_defaultProfileImage;
	}
	public void setDefaultProfileImage(boolean defaultProfileImage) {
		put("defaultProfileImage", defaultProfileImage);
		m_defaultProfileImage = defaultProfileImage;
	}
	public String getProfileBackgroundImageUrl() {
		return m_profileBackgroundImageUrl;
	}
	public void setProfileBackgroundImageUrl(String profileBackgroundImageUrl) {
		put("profileBackgroundImageUrl", profileBackgroundImageUrl);
		m_profileBackgroundImageUrl = profileBackgroundImageUrl;
	}
	public int getAssignedThreadCount() {
		return m_assignedThreadCount;
	}
	public void setAssignedThreadCount(int assignedThreadCount) {
		// Boxed to Integer on put; there is no range or sign check, so a negative count is stored
		// as given.
		put("assignedThreadCount", assignedThreadCount);
		m_assignedThreadCount = assignedThreadCount;
	}
	public int getCreatedThreadCount() {
		return m_createdThreadCount;
	}
	public void setCreatedThreadCount(int createdThreadCount) {
		put("createdThreadCount", createdThreadCount);
		m_createdThreadCount = createdThreadCount;
	}
	public int getForwardedThreadCount() {
		return m_forwardedThreadCount;
	}
	public void setForwardedThreadCount(int forwardedThreadCount) {
		put("forwardedThreadCount", forwardedThreadCount);
		m_forwardedThreadCount = forwardedThreadCount;
	}
	public String getPrimaryEmailId() {
		return m_primaryEmailId;
	}
	public void setPrimaryEmailId(String primaryEmailId) {
		put("primaryEmailId", primaryEmailId);
		m_primaryEmailId = primaryEmailId;
	}
	public String getSecondaryEmailId() {
		return m_secondaryEmailId;
	}
	public void setSecondaryEmailId(String secondaryEmailId) {
		put("secondaryEmailId", secondaryEmailId);
		m_secondaryEmailId = secondaryEmailId;
	}
	public String getMobileNo() {
		return m_mobileNo;
	}
	public void setMobileNo(String mobileNo) {
		put("mobileNo", mobileNo);
		m_mobileNo = mobileNo;
	}
	public boolean isMobileVerified() {
		return m_mobileVerified;
	}
	public void setMobileVerified(boolean mobileVerified) {
		// Last key read by the JsonNode constructor, and one of the defaults set to false by the
		// no-argument constructor.
		put("mobileVerified", mobileVerified);
		m_mobileVerified = mobileVerified;
	}
}
