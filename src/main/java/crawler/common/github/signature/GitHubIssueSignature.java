/*
 * Issue signature adding a comment count that starts at zero.
 */
package crawler.common.github.signature;

public class GitHubIssueSignature extends GitHubSignature {

    public int comments = 0;

}
