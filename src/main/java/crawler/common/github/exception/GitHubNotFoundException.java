/*
 * Checked exception with a message that extends Exception directly, not GitHubException, so it
 * needs its own catch.
 */
package crawler.common.github.exception;

public class GitHubNotFoundException extends Exception {

    private static final long serialVersionUID = 5195283164347494223L;

    public GitHubNotFoundException(String message) {
        super(message);
    }

}
