/*
 * Checked GitHubException subtype for the not-modified case, carrying only a message.
 */
package crawler.common.github.exception;

public class GitHubNotModifiedException extends GitHubException {

    private static final long serialVersionUID = 973853928268479159L;

    public GitHubNotModifiedException(String message) {
        super(message);
    }

}
