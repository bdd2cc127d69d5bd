/*
 * Checked GitHubException subtype for the unsupported-media-type case, carrying only a message.
 */
package crawler.common.github.exception;

public class GitHubUnsupportedMediaType extends GitHubException {

    private static final long serialVersionUID = -3302118140617269973L;

    public GitHubUnsupportedMediaType(String message) {
        super(message);
    }

}
