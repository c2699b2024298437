/*
 * Lists the widget kinds, each paired with the lowercase name that getType returns. Upper-casing
 * that name gives the constant's own name.
 */
package com.bramezo.template.widgets;

public enum Widget {
	
	TEXTFIELD("textfield"),
	NUMBERFIELD("numberfield"),
	DATEFIELD("datefield"),
	COMBO("combo"),
	RADIO("radio"),
	CHECKBOX("checkbox"),
	GRID("grid"),
	TEXTAREA("textarea");
	
	private String m_type = null;
	
	Widget(String type) {
		m_type = type;
	}
	
	public String getType() {
		return m_type;
	}
}
