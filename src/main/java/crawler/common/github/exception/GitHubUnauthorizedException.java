/*
 * Checked GitHubException subtype for the unauthorized case, carrying only a message.
 */
package crawler.common.github.exception;

public class GitHubUnauthorizedException extends GitHubException {

    private static final long serialVersionUID = 6710866648978271001L;

    public GitHubUnauthorizedException(String message) {
        super(message);
    }

}
