/*
 * Checked base exception with a message; GitHubNotFoundException extends Exception instead, so
 * catching this type misses it.
 */
package crawler.common.github.exception;

/**
 * Exceptions thrown by the API
 *
 *
 */
public class GitHubException extends Exception {

    private static final long serialVersionUID = 1090252733983072042L;

    public GitHubException(String message) {
        super(message);
    }
}
