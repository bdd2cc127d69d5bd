/*
 * Checked exception for file-system failures, with an optional cause.
 */
package crawler.common.filesystem;

public class FSException extends Exception {

  public FSException(String message) {
    super(message);
  }

  public FSException(String message, Throwable cause) {
    super(message, cause);
  }
}
