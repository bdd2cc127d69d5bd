// Stand-in for the host platform's schema IntegerType: only what the plug-in calls.
package com.ixsadex.apollo.pipeline.schema;

/** An integer (whole-number) property. */
public class IntegerType extends AnyType {

  public static IntegerType create() {
    return new IntegerType();
  }

  @Override
  public String getType() {
    return "integer";
  }

  @Override
  public IntegerType withTitle(String title) {
    super.withTitle(title);
    return this;
  }

  @Override
  public IntegerType withDescription(String description) {
    super.withDescription(description);
    return this;
  }

  @Override
  public IntegerType withHints(String... hints) {
    super.withHints(hints);
    return this;
  }

  /** May be null: no default. */
  public IntegerType withDefaultValue(Long defaultValue) {
    setDefaultValue(defaultValue);
    return this;
  }
}
