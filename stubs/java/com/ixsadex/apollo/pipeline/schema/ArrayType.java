// Stand-in for the host platform's schema ArrayType: only what the plug-in calls.
package com.ixsadex.apollo.pipeline.schema;

import java.util.List;
import java.util.Map;

/** A list property whose items follow one type; toMap() adds "items". */
public class ArrayType extends AnyType {

  private final AnyType items;

  private ArrayType(AnyType items) {
    this.items = items;
  }

  public static ArrayType createStringArray(StringType items) {
    return new ArrayType(items);
  }

  @Override
  public String getType() {
    return "array";
  }

  public AnyType getItems() {
    return items;
  }

  @Override
  public ArrayType withTitle(String title) {
    super.withTitle(title);
    return this;
  }

  @Override
  public ArrayType withDescription(String description) {
    super.withDescription(description);
    return this;
  }

  @Override
  public ArrayType withHints(String... hints) {
    super.withHints(hints);
    return this;
  }

  /** May be null: no default. */
  public ArrayType withDefaultValue(List<?> defaultValue) {
    setDefaultValue(defaultValue);
    return this;
  }

  @Override
  public Map<String, Object> toMap() {
    Map<String, Object> m = super.toMap();
    m.put("items", items.toMap());
    return m;
  }
}
