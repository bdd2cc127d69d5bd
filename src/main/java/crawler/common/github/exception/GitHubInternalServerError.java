/*
 * Checked GitHubException subtype for internal server errors, carrying only a message.
 */
package crawler.common.github.exception;

public class GitHubInternalServerError extends GitHubException {

    private static final long serialVersionUID = 6513044834726807355L;

    public GitHubInternalServerError(String message) {
        super(message);
    }

}
