package crawler.common.sharepoint.dto;

/**
 * The signature a folder, list item or attachment carries between crawls (JSON): type, sites,
 * item id, list id and url, the list's change token, the hash of its ACLs and whether it has
 * attachments.
 */
public class ListItemSignature {
	private String type;
	private String topParentSiteUrl;
	private String parentSiteUrl;
	private String parentListUrl;
	private String id;
	private String parentId;
	private String token;
	private String ACLsHash;
	private boolean attachment;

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

	public String getParentSiteUrl() {
		return parentSiteUrl;
	}

	public void setParentSiteUrl(String parentSiteUrl) {
		this.parentSiteUrl = parentSiteUrl;
	}

	public String getParentListUrl() {
		return parentListUrl;
	}

	public void setParentListUrl(String parentListUrl) {
		this.parentListUrl = parentListUrl;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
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

	public boolean isAttachment() {
		return attachment;
	}

	public void setAttachment(boolean attachment) {
		this.attachment = attachment;
	}
}
