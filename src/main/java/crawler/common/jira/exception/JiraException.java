package crawler.common.jira.exception;

/**
 * Base of the JIRA client exceptions: a failed REST call or an unexpected reply.
 */
public class JiraException extends Exception {

	private static final long serialVersionUID = -2871632480158212950L;

	public JiraException(String message, Throwable cause) {
		super(message, cause);
	}

	public JiraException(String message) {
		super(message);
	}
}
