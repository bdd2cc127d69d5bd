package crawler.common.sharepoint.dto;

/**
 * The signature a site carries between crawls (JSON): its type, the top-level site it was found
 * under and the hash of its ACLs.
 */
public class SiteSignature {
	private String type;
	private String topParentSiteUrl;
	private String ACLsHash;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTopParentSiteUrl() {
		return topParentSiteUrl;
	}

	public void setTopParentSiteUrl(String topParentSiteUrl) {
		this.topParentSiteUrl = topParentSiteUrl;
	}

	public String getACLsHash() {
		return ACLsHash;
	}

	public void setACLsHash(String aclsHash) {
		this.ACLsHash = aclsHash;
	}
}
