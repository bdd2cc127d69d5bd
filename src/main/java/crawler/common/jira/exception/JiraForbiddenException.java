/*
 * Marks a forbidden response from JIRA; the two constructors forward the message and, when given,
 * the cause to JiraException.
 */
package crawler.common.jira.exception;

/**
 * JIRA forbidden exception.
 *
 */
public class JiraForbiddenException extends JiraException {
	private static final long serialVersionUID = 6617527922303356571L;

	public JiraForbiddenException(String message, Throwable cause) {
		super(message,cause);
	}
	
	public JiraForbiddenException(String message) {
		super(message);
	}
}
