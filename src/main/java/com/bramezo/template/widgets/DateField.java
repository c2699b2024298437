/*
 * A date widget: FormField reads the shared settings, then its "properties" object is written into
 * the document.
 */
package com.bramezo.template.widgets;

import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.bramezo.template.widgets.itf.IFormField;

import org.codehaus.jackson.JsonNode;

public class DateField extends FormField implements IFormField {

	private static final long serialVersionUID = 2946068390302484252L;

	public DateField() {
		super();
	}
	
	public DateField(JsonNode widget) {
		super(widget);
		setProperties(widget.get("properties"));
	}

	@Override
	public void setProperties(JsonNode properties) {
		// Converts the Jackson node to a driver object through its JSON text. A missing node
		// throws NullPointerException.
		put("properties", (DBObject) JSON.parse(properties.toString()));
	}
	
}
