package crawler.common.jira.util;

/**
 * Chooses how setCustomField turns a custom field's JSON value into index fields.
 */
public enum ValueType {
  PRIMITIVE, // 1 value
  ARRAY,     // list of objects
  OBJECT,    // several values
  LABEL,     // a list of labels
  LIST_CASCADING; // a list of two values, they are normally inside value and child
}
