/*
 * Extends the tab document with its own list of widgets. From JSON it reads the tab settings and
 * turns each element of "fields" into a widget through FormField.createFormField.
 */
package com.bramezo.template.container;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.template.widgets.FormField;

import org.codehaus.jackson.JsonNode;

public class Tab extends Container {

	private static final long serialVersionUID = 5852195632105638321L;
	
	// class variables
	private BasicDBList m_fields		= new BasicDBList();

	public Tab() {
		super();
	}
	
	public Tab(JsonNode tab) {
		super();

		// All seven keys must be present, or the chained call throws NullPointerException.
		setId(tab.get("tabId").getIntValue());
		setName(tab.get("tabName").getTextValue());
		setIndex(tab.get("tabIndex").getIntValue());
		setDefault(tab.get("default").getBooleanValue());
		setDescription(tab.get("description").getTextValue());
		setLayout(tab.get("layout").getTextValue());
		setFields(tab.get("fields"));
		
	}
	
	private void setFields(JsonNode fields) {
		for (JsonNode field : fields) {
			addField(FormField.createFormField(field));
		}
		put("fields", m_fields);
	}

	public BasicDBList getFields() {
		return m_fields;
	}

	public void setFields(BasicDBList fields) {
		// Replacing the list also replaces the document entry, so addField keeps writing to the
		// stored list.
		this.m_fields = fields;
		put("fields", m_fields);
	}
	
	public boolean addField(BasicDBObject field) {
		return m_fields.add(field);
	}
	
}
