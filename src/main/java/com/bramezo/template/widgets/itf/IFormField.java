/*
 * Defines a form field contract as getter and setter pairs for widget, text, tab index,
 * description, type and a mandatory flag, while tooltip, properties and rules stay as untyped
 * Jackson JSON trees.
 */
package com.bramezo.template.widgets.itf;

import org.codehaus.jackson.JsonNode;

public interface IFormField {

        String getWidget();
        void setWidget(String widget);
        
        String getText();
        void setText(String text);

        int getTabIndex();
        void setTabIndex(int index);

        String getDescription();
        void setDescription (String desc);

        String getType();
        void setType(String type);

        JsonNode getTooltip();
        void setTooltip (JsonNode tooltip);

        boolean isMandatory();
        void setMandatory (boolean flag);

        JsonNode getProperties();
        void setProperties (JsonNode properties);

        JsonNode getRules();
        void setRules (JsonNode rules);
}
