package crawler.common;

/**
 * Thrown when a crawler component cannot be built or initialized.
 */
public class ComponentInitException extends Exception {

  public ComponentInitException(String message) {
    super(message);
  }

  public ComponentInitException(String message, Throwable cause) {
    super(message, cause);
  }
}
