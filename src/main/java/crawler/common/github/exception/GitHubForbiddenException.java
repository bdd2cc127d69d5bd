/*
 * Checked GitHubException subtype for the forbidden case, carrying only a message.
 */
package crawler.common.github.exception;

public class GitHubForbiddenException extends GitHubException {

    private static final long serialVersionUID = 8139760516730252698L;

    public GitHubForbiddenException(String message) {
        super(message);
    }

}
