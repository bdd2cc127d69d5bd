/*
 * Checked GitHubException subtype for the method-not-allowed case, carrying only a message.
 */
package crawler.common.github.exception;

public class GitHubMethodNotAllowedException extends GitHubException {

    private static final long serialVersionUID = 1960887858689289690L;

    public GitHubMethodNotAllowedException(String message) {
        super(message);
    }

}
