/*
 * The base widget document. Its JSON constructor copies the shared settings into typed fields and
 * document keys, and createFormField picks which subclass to build from the "widget" name. Tooltip
 * and rules are kept twice: as the Jackson node for the getters, and as a MongoDB object parsed
 * from that node's text for the document.
 */
package com.bramezo.template.widgets;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import org.codehaus.jackson.JsonNode;

public class FormField extends BasicDBObject {

	private static final long serialVersionUID = -310326975892827281L;
	
	// class variables we're got from the widget such as textfield, datefield etc.
	private String		m_text			= null;
	private int			m_tabIndex		= 1;
	private String		m_description	= null;
	private String		m_type			= null;
	private JsonNode	m_tooltip		= null;
	private boolean		m_mandatory		= false;
	private JsonNode	m_properties	= null;
	
	// an enum for WIDGETS
	private Widget 		m_widget		= Widget.TEXTFIELD;
	
	// the following field represents a combination of widget properties related to rules engine
	private JsonNode	m_rules			= null;
	
	public FormField() {
		super();
	}
	public FormField(JsonNode widget) {
		super();		
		
		setText(widget.get("text").getTextValue());
		setTabIndex(widget.get("tabIndex").getIntValue());
		setDescription(widget.get("description").getTextValue());
		setType(widget.get("type").getTextValue());
		setTooltip(widget.get("tooltip"));
		setMandatory(widget.get("mandatory").getBooleanValue());
		setWidget(widget.get("widget").getTextValue());
		setRules(widget.get("rules"));
		// Only the field is set here. The subclass constructors then call setProperties to add the
		// document entry.
		this.m_properties = widget.get("properties");
		
	}
	
	/**
	 * The "widget" string is upper-cased to match an enum constant, so "datefield" becomes
	 * DATEFIELD. A name that matches no constant makes Widget.valueOf throw
	 * IllegalArgumentException.
	 */
	public static BasicDBObject createFormField(JsonNode config) {
		
		BasicDBObject formField = null;
		
		// read the type of the widget
		String type = config.get("widget").getTextValue();
		
		switch (Widget.valueOf(type.toUpperCase())) {
		
            case TEXTFIELD:
            	formField = new TextField(config);
            	break;
            	
            case NUMBERFIELD:
            	formField = new NumberField(config);
            	break;
            	
            case DATEFIELD:
            	formField = new DateField(config);
            	break;
            
            case TEXTAREA:
            	formField = new TextField(config);
            	break;
            	
            case GRID:
            	formField = new NumberField(config);
            	break;
            	
            case COMBO:
            	formField = new DateField(config);
            	break;
            	
            case RADIO:
            	formField = new TextField(config);
            	break;
            	
            case CHECKBOX:
            	formField = new NumberField(config);
            	break;
            default:
            	break;
        }
		
		return formField;
	}

	public String getWidget() {
		return m_widget.getType();
	}

	/**
	 * The document keeps the string as given while the field holds the enum. For example,
	 * "DateField" is stored as is, but getWidget returns "datefield".
	 */
	public void setWidget(String widget) {
		put("widget", widget);
		this.m_widget = Widget.valueOf(widget.toUpperCase());
		
	}

	public String getText() {
		return m_text;
	}

	public void setText(String text) {
		put("text", text);
		this.m_text = text;
	}

	public int getTabIndex() {
		return m_tabIndex;
	}

	public void setTabIndex(int tabIndex) {
		put("tabIndex", tabIndex);
		this.m_tabIndex = tabIndex;
	}

	public String getDescription() {
		return m_description;
	}

	public void setDescription(String description) {
		put("description", description);
		this.m_description = description;
	}

	public String getType() {
		return m_type;
	}

	public void setType(String type) {
		put("type", type);
		this.m_type = type;
	}

	public JsonNode getTooltip() {
		return m_tooltip;
	}

	/**
	 * The tooltip must be a JSON object or array, because its re-parsed text is cast to DBObject.
	 * A null node throws NullPointerException.
	 */
	public void setTooltip(JsonNode tooltip) {
		// store as json
		put("tooltip", (DBObject) JSON.parse(tooltip.toString()));
		this.m_tooltip = tooltip;
	}

	public boolean isMandatory() {
		return m_mandatory;
	}

	public void setMandatory(boolean mandatory) {
		put("mandatory", mandatory);
		this.m_mandatory = mandatory;
	}

	public JsonNode getProperties() {
		return m_properties;
	}

	public JsonNode getRules() {
		return m_rules;
	}

	/**
	 * Same conversion as the tooltip: the document gets a parsed MongoDB object, while getRules
	 * returns the original node.
	 */
	public void setRules(JsonNode rules) {
		put("rules", (DBObject) JSON.parse(rules.toString()));
		this.m_rules = rules;
	}
	
}
