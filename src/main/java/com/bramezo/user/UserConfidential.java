/*
 * Holds a user's login-related data as a MongoDB document, using the same pattern as User: each
 * setter puts under a map key and copies into an m_ field that the getter reads. The JsonNode
 * constructor fills every key, turning the two list-valued entries from JSON into driver
 * BasicDBList objects, and addPreviousPassword appends to that same list.
 */
package com.bramezo.user;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.util.JSON;

import org.codehaus.jackson.JsonNode;

public class UserConfidential extends BasicDBObject{

	private static final long serialVersionUID = -1236880469637106773L;
	private String m_mobile;
	private String m_emailId;
	private String m_alternateEmailId;
	private BasicDBList m_secretQuestions;
	private String m_password;
	private BasicDBList m_previousPasswords;
	private String m_userIdStr;
	
	/**
	 * Leaves the map empty and every field null; nothing is put until a setter runs.
	 */
	public UserConfidential(){
		
	}
	
	public UserConfidential(JsonNode config){
		setMobile(config.get("mobile").getTextValue());
		setEmailId(config.get("emailId").getTextValue());
		setAlternateEmailId(config.get("alternateEmailId").getTextValue());
		setSecretQuestions(config.get("secretQuestions"));
		setPassword(config.get("password").getTextValue());
		setPreviousPasswords(config.get("previousPasswords"));
		setUserIdStr(config.get("userIdStr").getTextValue());
	}
	
	public String getMobile() {
		return m_mobile;
	}
	public void setMobile(String mobile) {
		put("mobile", mobile);
		m_mobile = mobile;
	}
	public String getEmailId() {
		return m_emailId;
	}
	public void setEmailId(String emailId) {
		put("emailId", emailId);
		m_emailId = emailId;
	}
	public String getAlternateEmailId() {
		return m_alternateEmailId;
	}
	public void setAlternateEmailId(String alternateEmailId) {
		put("alternateEmailId",alternateEmailId);
		m_alternateEmailId = alternateEmailId;
	}
	
	public BasicDBList getSecretQuestions() {
		return m_secretQuestions;
	}

	public void setSecretQuestions(BasicDBList secretQuestions) {
		put("secretQuestions",secretQuestions);
		m_secretQuestions = secretQuestions;
	}
	
	public void setSecretQuestions(JsonNode secretQuestion) {
		// Serialises the node to JSON text and reparses it with the driver; the cast needs a JSON
		// array, e.g. [{"q":"a"}] becomes a one-element BasicDBList, while an object would throw
		// ClassCastException.
		BasicDBList securityQ = (BasicDBList) JSON.parse(secretQuestion.toString());
		put("secretQuestions",securityQ);
		m_secretQuestions = securityQ;
	}

	public String getPassword() {
		return m_password;
	}
	public void setPassword(String password) {
		put("password", password);
		m_password = password;
	}
	public BasicDBList getPreviousPasswords() {
		return m_previousPasswords;
	}
	
	public void setPreviousPasswords(BasicDBList previousPasswords) {
		put("previousPasswords",previousPasswords);
		m_previousPasswords = previousPasswords;
	}
	
	public void setPreviousPasswords(JsonNode previousPasswords) {
		BasicDBList prevPasswords = (BasicDBList) JSON.parse(previousPasswords.toString());
		put("previousPasswords",prevPasswords);
		m_previousPasswords = prevPasswords;
	}
	
	public void addPreviousPassword(JsonNode password){
		// Creating the list through setPreviousPasswords also puts it in the map, and since map
		// and field then share one list, the add below shows up in the stored document.
		if (m_previousPasswords == null) {
			setPreviousPasswords(new BasicDBList());
		}
		// The node must be a text node whose string is JSON object text, e.g. the string {"v":1}
		// becomes a BasicDBObject with key v; a node that is not text gives null from
		// getTextValue.
		m_previousPasswords.add((BasicDBObject)JSON.parse(password.getTextValue()));
	}
	public String getUserIdStr() {
		return m_userIdStr;
	}
	public void setUserIdStr(String userIdStr) {
		put("userIdStr",userIdStr);
		m_userIdStr = userIdStr;
	}
}
