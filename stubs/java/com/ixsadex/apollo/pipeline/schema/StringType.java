// Stand-in for the host platform's schema StringType: only what the plug-in calls.
package com.ixsadex.apollo.pipeline.schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** A string property; allowed values show in toMap() as "enum". */
public class StringType extends AnyType {

  private List<String> allowedValues;

  public static StringType create() {
    return new StringType();
  }

  @Override
  public String getType() {
    return "string";
  }

  @Override
  public StringType withTitle(String title) {
    super.withTitle(title);
    return this;
  }

  @Override
  public StringType withDescription(String description) {
    super.withDescription(description);
    return this;
  }

  @Override
  public StringType withHints(String... hints) {
    super.withHints(hints);
    return this;
  }

  /** May be null: no default. */
  public StringType withDefaultValue(String defaultValue) {
    setDefaultValue(defaultValue);
    return this;
  }

  /** Null or empty means any value is allowed. */
  public StringType withAllowedValues(String[] allowedValues) {
    this.allowedValues = (allowedValues == null || allowedValues.length == 0) ? null : Arrays.asList(allowedValues);
    return this;
  }

  /** Null when any value is allowed. */
  public List<String> getAllowedValues() {
    return allowedValues;
  }

  @Override
  public Map<String, Object> toMap() {
    Map<String, Object> m = super.toMap();
    if (allowedValues != null) {
      m.put("enum", new ArrayList<>(allowedValues));
    }
    return m;
  }
}
