/*
 * Describes a tab as a MongoDB document. Each setter writes its value under a key such as "tabId"
 * or "tabName" and keeps a typed copy for the getter.
 */
package com.bramezo.template.container;

import com.mongodb.BasicDBObject;

public class Container extends BasicDBObject {

	private static final long serialVersionUID = -6452584766510696805L;

	// class variables
	private int		m_tabId			;
	private String	m_tabName		= null;
	/**
	 * The getter returns 1 from the start, but the document has no "tabIndex" entry until setIndex
	 * is called. Likewise, no other field has a document entry before its setter runs.
	 */
	private int 	m_tabIndex 		= 1;
	private boolean	m_isDefault		= false;
	private String	m_layout		= null;
	private String	m_description	= null;
	
	public int getId() {
		return m_tabId;
	}
	
	public void setId(int id) {
		put("tabId", id);
		this.m_tabId = id;
	}
	
	public String getName() {
		return m_tabName;
	}
	
	public void setName(String name) {
		put("tabName", name);
		this.m_tabName = name;
	}
	
	public int getIndex() {
		return m_tabIndex;
	}
	
	public void setIndex(int index) {
		put("tabIndex", index);
		this.m_tabIndex = index;
	}
	public boolean isDefault() {
		return m_isDefault;
	}
	public void setDefault(boolean isDefault) {
		// The document key is "default", which is the same key Tab reads from the JSON.
		put("default", isDefault);
		this.m_isDefault = isDefault;
	}
	public String getLayout() {
		return m_layout;
	}
	public void setLayout(String layout) {
		put("layout", layout);
		this.m_layout = layout;
	}
	public String getDescription() {
		return m_description;
	}
	public void setDescription(String description) {
		put("description", description);
		this.m_description = description;
	}

}
