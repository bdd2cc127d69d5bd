// Stand-in for the host platform's schema AnyType: only what the plug-in calls.
package com.ixsadex.apollo.pipeline.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the schema builders: title, description, UI hints (each withHints call appends) and a
 * default value. Subclasses override the with* methods to return their own type. toMap() gives
 * {type, title, description, default, hints} with null or empty entries left out; subclasses add
 * their own keys.
 */
public abstract class AnyType {

  private String title;
  private String description;
  private final List<String> hints = new ArrayList<>();
  private Object defaultValue;

  /** The JSON-schema type name: "string", "boolean", "integer", "number", "array" or "object". */
  public abstract String getType();

  public AnyType withTitle(String title) {
    this.title = title;
    return this;
  }

  public AnyType withDescription(String description) {
    this.description = description;
    return this;
  }

  /** Appends the hints; null adds nothing. */
  public AnyType withHints(String... hints) {
    if (hints != null) {
      Collections.addAll(this.hints, hints);
    }
    return this;
  }

  protected void setDefaultValue(Object defaultValue) {
    this.defaultValue = defaultValue;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public List<String> getHints() {
    return hints;
  }

  public Object getDefaultValue() {
    return defaultValue;
  }

  public Map<String, Object> toMap() {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("type", getType());
    if (title != null) {
      m.put("title", title);
    }
    if (description != null) {
      m.put("description", description);
    }
    if (defaultValue != null) {
      m.put("default", defaultValue);
    }
    if (!hints.isEmpty()) {
      m.put("hints", new ArrayList<>(hints));
    }
    return m;
  }
}
