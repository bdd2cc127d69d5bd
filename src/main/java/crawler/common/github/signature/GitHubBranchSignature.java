/*
 * Branch signature adding a commit sha and a commit count, which is zero until set.
 */
package crawler.common.github.signature;

public class GitHubBranchSignature extends GitHubSignature {

    public String commitSha;

    public int commits = 0;

}
