// Stand-in for the host platform's schema BooleanType: only what the plug-in calls.
package com.ixsadex.apollo.pipeline.schema;

/** A boolean property. */
public class BooleanType extends AnyType {

  public static BooleanType create() {
    return new BooleanType();
  }

  @Override
  public String getType() {
    return "boolean";
  }

  @Override
  public BooleanType withTitle(String title) {
    super.withTitle(title);
    return this;
  }

  @Override
  public BooleanType withDescription(String description) {
    super.withDescription(description);
    return this;
  }

  @Override
  public BooleanType withHints(String... hints) {
    super.withHints(hints);
    return this;
  }

  /** May be null: no default. */
  public BooleanType withDefaultValue(Boolean defaultValue) {
    setDefaultValue(defaultValue);
    return this;
  }
}
