/*
 * Repository signature with eight counts, one per child kind, each zero unless set or read from
 * JSON.
 */
package crawler.common.github.signature;

public class GitHubRepositorySignature extends GitHubSignature {

    public int blobs = 0;

    public int tags = 0;

    public int pulls = 0;

    public int issues = 0;

    public int milestones = 0;

    public int collaborators = 0;

    public int releases = 0;

    public int branches = 0;

}
