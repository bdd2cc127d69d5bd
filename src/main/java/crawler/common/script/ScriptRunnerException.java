/*
 * A checked exception that pairs a message with its underlying cause.
 */
package crawler.common.script;

public class ScriptRunnerException extends Exception {

  public ScriptRunnerException(String message, Throwable cause) {
    super(message, cause);
  }
}
