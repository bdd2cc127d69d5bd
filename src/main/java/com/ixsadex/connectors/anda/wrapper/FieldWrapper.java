/*
 * Pairs a JSON property to read, such as name, with the target field name, such as lead.
 */
package com.ixsadex.connectors.anda.wrapper;

public class FieldWrapper {

    public String propertyName;
    public String solrFieldName;

    public FieldWrapper(String propertyName, String solrFieldName) {
        this.propertyName = propertyName;
        this.solrFieldName = solrFieldName;
    }
}
