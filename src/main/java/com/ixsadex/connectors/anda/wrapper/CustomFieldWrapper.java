/*
 * Carries the mapping settings for one JIRA custom field: its name, its CustomFieldType, the
 * property to extract and the ValueType. toString renders them as an indented multiline summary
 * for logs.
 */
package com.ixsadex.connectors.anda.wrapper;

import crawler.common.jira.util.CustomFieldType;
import crawler.common.jira.util.ValueType;

public class CustomFieldWrapper {

    public String name;
    public CustomFieldType customFieldType;
    public String propertyName;
    public ValueType valueType;

    public CustomFieldWrapper(String name, CustomFieldType customFieldType, String propertyName, ValueType valueType) {
        this.name = name;
        this.customFieldType = customFieldType;
        this.propertyName = propertyName;
        this.valueType = valueType;
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        // customFieldType and valueType must be non-null, because calling name() on null throws
        // NullPointerException.
        stringBuilder.append("\nCustomField:\n").
                append("\tname: ").append(name).append("\n").
                append("\tcustomFieldType: ").append(customFieldType.name()).append("\n").
                append("\tproperty to extract: ");

        // A null propertyName prints as a dash instead of the word null.
        if(propertyName != null) {
            stringBuilder.append(propertyName);
        } else {
            stringBuilder.append("-");
        }
        stringBuilder.append("\n\tvalue type: ").append(valueType.name());

        return stringBuilder.toString();
    }
}
