/*
 * Marks a bad request failure from JIRA; both constructors pass the message and optional cause to
 * JiraException unchanged.
 */
package crawler.common.jira.exception;

/**
 * JIRA bad request exception.
 *
 */
public class JiraBadRequestException extends JiraException {
	private static final long serialVersionUID = 7728867875588087819L;

	public JiraBadRequestException(String message, Throwable cause) {
		super(message,cause);
	}
	
	public JiraBadRequestException(String message) {
		super(message);
	}
}
