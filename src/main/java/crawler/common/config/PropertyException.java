package crawler.common.config;

/**
 * Thrown when the @Property declarations of a class cannot be read or their defaults parsed.
 */
public class PropertyException extends Exception {

  public PropertyException(String message) {
    super(message);
  }

  public PropertyException(String message, Throwable cause) {
    super(message, cause);
  }
}
