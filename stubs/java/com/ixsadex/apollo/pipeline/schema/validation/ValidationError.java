// Stand-in for the host platform's ValidationError: only what the plug-in calls.
package com.ixsadex.apollo.pipeline.schema.validation;

/** A problem with one data-source property: its name, the value given and a message. */
public class ValidationError {

  private final String property;
  private final Object value;
  private final String message;
  private final transient Throwable cause;

  public ValidationError(String property, Object value, String message) {
    this(property, value, message, null);
  }

  public ValidationError(String property, Object value, String message, Throwable cause) {
    this.property = property;
    this.value = value;
    this.message = message;
    this.cause = cause;
  }

  public String getProperty() {
    return property;
  }

  public Object getValue() {
    return value;
  }

  public String getMessage() {
    return message;
  }

  public Throwable getCause() {
    return cause;
  }

  @Override
  public String toString() {
    return property + ": " + message + " (value=" + value + ")" + (cause == null ? "" : " caused by " + cause);
  }
}
