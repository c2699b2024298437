/*
 * Holds a form's tabs and top-level fields as a MongoDB document. The "tabs" and "fields" entries
 * are the same list objects kept in m_tabs and m_fields. Building from JSON turns each tab node
 * into a Tab and each field node into a widget through FormField.createFormField.
 */
package com.bramezo.template;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bramezo.template.container.Container;
import com.bramezo.template.container.Tab;
import com.bramezo.template.widgets.FormField;

import org.codehaus.jackson.JsonNode;

public class Schema extends BasicDBObject {
	
	private static final long serialVersionUID = -1595624687762329902L;
	
	// class variables
	private BasicDBList m_tabs		= new BasicDBList();
	private BasicDBList m_fields	= new BasicDBList();

	public Schema() {
		super();
		// The list stored here is the one addTab appends to, so later additions appear in the
		// document without another put.
		put("tabs", m_tabs);
		put("fields", m_fields);
	}
	
	/**
	 * Both "tabs" and "fields" must be present in the JSON, because iterating a missing node
	 * throws NullPointerException.
	 */
	public Schema(JsonNode schema) {
		super();
		setTabs(schema.get("tabs"));
		setFields(schema.get("fields"));
	}
	
	private void setTabs(JsonNode tabs) {
		for (JsonNode tab : tabs) {
			addTab(new Tab(tab));
		}
		put("tabs", m_tabs);
	}
	
	private void setFields(JsonNode fields) {
		for (JsonNode field : fields) {
			addField(FormField.createFormField(field));
		}
		put("fields", m_fields);
	}

	public BasicDBList getTabs() {
		return m_tabs;
	}

	public void setTabs(BasicDBList tabs) {
		this.m_tabs = tabs;
		put("tabs", m_tabs);
	}
	
	public boolean addTab(Container tab) {
		return m_tabs.add(tab);
	}

	public BasicDBList getFields() {
		return m_fields;
	}

	public void setFields(BasicDBList fields) {
		this.m_fields = fields;
		put("fields", m_fields);
	}
	
	public boolean addField(BasicDBObject field) {
		return m_fields.add(field);
	}

}
