// Stand-in for the host platform's DataSource: only what the plug-in calls.
package com.ixsadex.common.models;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A configured data source: id, type name (e.g. "jira"), target collection and its properties.
 * The plug-in expects property values as List&lt;String&gt; for lists, Integer for integers and
 * Map&lt;String,Object&gt; for objects; whoever fills the map converts to those. getProperties()
 * is the live map, the typed getters convert leniently.
 */
public class DataSource {

  private final String id;
  private final String type;
  private String collection;
  private final Map<String, Object> properties;

  /** The properties are copied into a new mutable map (null gives an empty one). */
  public DataSource(String id, String type, Map<String, Object> properties) {
    this.id = id;
    this.type = type;
    this.properties = properties == null ? new LinkedHashMap<>() : new LinkedHashMap<>(properties);
  }

  public String getId() {
    return id;
  }

  public String getType() {
    return type;
  }

  public String getCollection() {
    return collection;
  }

  public void setCollection(String collection) {
    this.collection = collection;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  public Object getProperty(String key) {
    return properties.get(key);
  }

  /** The value as a String (non-strings through String.valueOf), or null when absent. */
  public String getString(String key) {
    Object v = properties.get(key);
    return v == null ? null : v instanceof String ? (String) v : String.valueOf(v);
  }

  public boolean getBoolean(String key) {
    return getBoolean(key, false);
  }

  /** Boolean as is, a String parsed with Boolean.parseBoolean, a Number is true unless zero. */
  public boolean getBoolean(String key, boolean defaultValue) {
    Object v = properties.get(key);
    if (v instanceof Boolean) {
      return (Boolean) v;
    }
    if (v instanceof String) {
      return Boolean.parseBoolean(((String) v).trim());
    }
    if (v instanceof Number) {
      return ((Number) v).doubleValue() != 0;
    }
    return defaultValue;
  }

  /**
   * A Number through longValue(), a String parsed (also "12.0", an unparsable one throws
   * NumberFormatException); absent or other values give the default.
   */
  public long getLong(String key, long defaultValue) {
    Object v = properties.get(key);
    if (v instanceof Number) {
      return ((Number) v).longValue();
    }
    if (v instanceof String) {
      String s = ((String) v).trim();
      try {
        return Long.parseLong(s);
      } catch (NumberFormatException e) {
        return (long) Double.parseDouble(s);
      }
    }
    return defaultValue;
  }

  @Override
  public String toString() {
    return "DataSource[id=" + id + ", type=" + type + ", collection=" + collection + "]";
  }
}
