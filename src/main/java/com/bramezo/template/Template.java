/*
 * Represents a form template as a MongoDB document. Each setter writes its value under a fixed key
 * and also keeps it in a typed field, so the getters and the stored map agree. The JSON
 * constructor reads the scalar settings, stamps the creation time and builds the nested Schema,
 * which becomes the "schema" entry.
 */
package com.bramezo.template;

import com.mongodb.BasicDBObject;

import java.util.Date;

import org.codehaus.jackson.JsonNode;

public class Template extends BasicDBObject {
	private static final long serialVersionUID = -4063447923017261932L;

	// class variables
	private String		m_id			= null;
	private String		m_name			= null;
	private Date		m_createdAt		= null;
	private String		m_owner			= null;
	private boolean		m_active		= false;
	private boolean		m_truncate		= false;
	private String		m_theme			= null;
	private String		m_language		= null;
	private Schema		schema  		= null;
	
	public Template() {
		super();
	}

	public Template(JsonNode template) {
		super();

		// Every key read below must exist in the JSON. A missing one makes get return null, and
		// the chained call then throws NullPointerException.
		setId(template.get("id").getTextValue());
		setName(template.get("name").getTextValue());
		// The creation time is the moment of construction; any value in the JSON is not read.
		setCreatedAt(new Date(System.currentTimeMillis()));
		setOwner(template.get("owner").getTextValue());
		setStatus(template.get("active").getBooleanValue());
		setTruncate(template.get("truncate").getBooleanValue());
		setTheme(template.get("theme").getTextValue());
		setLanguage(template.get("language").getTextValue());
		setSchema(new Schema(template.get("schema")));
	}

	public Schema getSchema() {
		return schema;
	}

	public void setSchema(Schema schema) {
		put("schema", schema);
		this.schema = schema;
	}

	public String getId() {
		return m_id;
	}

	public void setId(String id) {
		put("id", id);
		this.m_id = id;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		put("name", name);
		this.m_name = name;
	}

	public Date getCreatedAt() {
		return m_createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		// The map gets the date as a locale-formatted string while getCreatedAt returns the Date
		// itself. A null date throws here.
		put("createdAt", createdAt.toLocaleString());
		this.m_createdAt = createdAt;
	}

	public String getOwner() {
		return m_owner;
	}

	public void setOwner(String owner) {
		put("owner", owner);
		this.m_owner = owner;
	}

	public boolean isStatus() {
		return m_active;
	}

	/**
	 * The status is stored under the document key "active".
	 */
	public void setStatus(boolean status) {
		put("active", status);
		this.m_active = status;
	}

	public boolean isTruncate() {
		return m_truncate;
	}

	public void setTruncate(boolean truncate) {
		put("truncate", truncate);
		this.m_truncate = truncate;
	}

	public String getTheme() {
		return m_theme;
	}

	public void setTheme(String theme) {
		put("theme", theme);
		this.m_theme = theme;
	}

	public String getLanguage() {
		return m_language;
	}

	public void setLanguage(String language) {
		put("language", language);
		this.m_language = language;
	}
	
}
