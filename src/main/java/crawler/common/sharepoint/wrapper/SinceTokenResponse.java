package crawler.common.sharepoint.wrapper;

import java.util.Map;

/**
 * Result of one change query: documents keyed by string, the token to resume from, and the
 * next-page position.
 */
public class SinceTokenResponse {
	public Map<String, SharepointListItemDocument> documents;
	public String token;
	public String positionNext;

}
