/*
 * Marks an unauthorized failure from JIRA, passing the message and optional cause up to
 * JiraException unchanged.
 */
package crawler.common.jira.exception;

public class JiraUnauthorizedException extends JiraException {
	private static final long serialVersionUID = 1010090922292346380L;

	public JiraUnauthorizedException(String message, Throwable cause) {
		super(message,cause);
	}
	
	public JiraUnauthorizedException(String message) {
		super(message);
	}
}
