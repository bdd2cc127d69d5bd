/*
 * Checked GitHubException subtype for the bad-request case, carrying only a message.
 */
package crawler.common.github.exception;

public class GitHubBadRequestException extends GitHubException {

    private static final long serialVersionUID = -6985183814124613997L;

    public GitHubBadRequestException(String message) {
        super(message);
    }

}
