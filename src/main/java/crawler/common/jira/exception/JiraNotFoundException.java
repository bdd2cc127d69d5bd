/*
 * Marks a JIRA not found failure; both constructors delegate straight to the matching
 * JiraException constructor.
 */
package crawler.common.jira.exception;

/**
 * JIRA not found exception.
 *
 */
public class JiraNotFoundException extends JiraException {
	private static final long serialVersionUID = -4122125763750508429L;

	public JiraNotFoundException(String message, Throwable cause) {
		super(message,cause);
	}
	
	public JiraNotFoundException(String message) {
		super(message);
	}
}
