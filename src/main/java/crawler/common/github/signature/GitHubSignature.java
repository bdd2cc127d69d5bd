/*
 * Base signature of an API URL and ETag, converted to and from JSON by SignatureHelper.
 */
package crawler.common.github.signature;

public class GitHubSignature {

    public String apiUrl;

    public String etag;

}
