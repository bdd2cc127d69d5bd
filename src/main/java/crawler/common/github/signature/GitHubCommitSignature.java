/*
 * Commit signature adding file and comment counts, both starting at zero.
 */
package crawler.common.github.signature;

public class GitHubCommitSignature extends GitHubSignature {

    public int files = 0;

    public int comments = 0;

}
