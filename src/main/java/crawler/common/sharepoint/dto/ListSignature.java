package crawler.common.sharepoint.dto;

/**
 * The signature a list or library carries between crawls (JSON): type, top-level and parent site,
 * list id, the change token of its last crawl and the hash of its ACLs.
 */
public class ListSignature {
	private String type;
	private String topParentSiteUrl;
	private String parentUrl;
	private String id;
	private String token;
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

	public String getParentUrl() {
		return parentUrl;
	}

	public void setParentUrl(String parentUrl) {
		this.parentUrl = parentUrl;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getACLsHash() {
		return ACLsHash;
	}

	public void setACLsHash(String aclsHash) {
		this.ACLsHash = aclsHash;
	}
}
