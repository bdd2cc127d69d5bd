package crawler.common.sharepoint.dto;

/**
 * Cache entry for a list item, holding its own ids and the urls of the site and list that contain
 * it.
 */
public class ListItemCacheValue extends CacheValue {
	private String parentSiteUrl;
	private String id;
	private String parentId;
	private String token;
	private String parentListUrl;
	private String itemId;
	/**
	 * Read through getAttachment rather than an "is" getter, so bean tools that expect
	 * isAttachment will not find it.
	 */
	private boolean attachment;
	/**
	 * Starts false on every new value and changes only through setHasChanged.
	 */
	private boolean hasChanged = false;

	/**
	 * Setter for parentSiteUrl
	 * 
	 * @param parentSiteUrl
	 */
	public void setParentSiteUrl(String parentSiteUrl) {
		this.parentSiteUrl = parentSiteUrl;
	}

	/**
	 * Setter for id
	 * 
	 * @param id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Setter for parentId
	 * 
	 * @param parentId
	 */
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	/**
	 * Setter for token
	 * 
	 * @param token
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Setter for parentListUrl
	 * 
	 * @param parentListUrl
	 */
	public void setParentListUrl(String parentListUrl) {
		this.parentListUrl = parentListUrl;
	}

	/**
	 * Setter for attachment
	 * 
	 * @param attachment
	 */
	public void setAttachment(boolean attachment) {
		this.attachment = attachment;
	}

	/**
	 * Getter for token
	 * 
	 * @return token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * Getter for parentSiteUrl
	 * 
	 * @return parentSiteUrl
	 */
	public String getParentSiteUrl() {
		return parentSiteUrl;
	}

	/**
	 * Getter for id
	 * 
	 * @return id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Getter for parentId
	 * 
	 * @return parentId
	 */
	public String getParentId() {
		return parentId;
	}

	/**
	 * Getter for parentListUrl
	 * 
	 * @return parentListUrl
	 */
	public String getParentListUrl() {
		return parentListUrl;
	}

	/**
	 * Getter for attachment
	 * 
	 * @return attachment
	 */
	public boolean getAttachment() {
		return attachment;
	}

	/**
	 * Setter for itemId
	 * 
	 * @param itemId
	 */
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	/**
	 * Getter for itemId
	 * 
	 * @return itemId
	 */
	public String getItemId() {
		return itemId;
	}

	public boolean isHasChanged() {
		return hasChanged;
	}

	public void setHasChanged(boolean hasChanged) {
		this.hasChanged = hasChanged;
	}

	@Override
	public String toString() {
		// Prints the token in plain form, so anything that logs this value also logs the token.
		StringBuilder builder = new StringBuilder();
		builder.append("{").append("parentSiteUrl: ").append(parentSiteUrl).append(", id: ").append(id)
				.append(", parentId: ").append(parentId).append(", token: ").append(token).append(", parentListUrl: ")
				.append(parentListUrl).append(", itemId: ").append(itemId).append(", attachment: ").append(attachment)
				.append(", hasChanged: ").append(hasChanged).append("}");

		return builder.toString();
	}
}
