/*
 * Marks an internal server error reported by JIRA; the constructors pass the message and optional
 * cause up to JiraException.
 */
package crawler.common.jira.exception;

/**
 * JIRA internal server exception.
 *
 */
public class JiraInternalServerException extends JiraException {
	private static final long serialVersionUID = 8915506671530469690L;

	public JiraInternalServerException(String message, Throwable cause) {
		super(message,cause);
	}
	
	public JiraInternalServerException(String message) {
		super(message);
	}
}
