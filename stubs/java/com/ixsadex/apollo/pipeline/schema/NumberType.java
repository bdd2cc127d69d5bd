// Stand-in for the host platform's schema NumberType: only what the plug-in calls.
package com.ixsadex.apollo.pipeline.schema;

/** A number property. */
public class NumberType extends AnyType {

  public static NumberType create() {
    return new NumberType();
  }

  @Override
  public String getType() {
    return "number";
  }

  @Override
  public NumberType withTitle(String title) {
    super.withTitle(title);
    return this;
  }

  @Override
  public NumberType withDescription(String description) {
    super.withDescription(description);
    return this;
  }

  @Override
  public NumberType withHints(String... hints) {
    super.withHints(hints);
    return this;
  }

  /** May be null: no default. */
  public NumberType withDefaultValue(Double defaultValue) {
    setDefaultValue(defaultValue);
    return this;
  }
}
