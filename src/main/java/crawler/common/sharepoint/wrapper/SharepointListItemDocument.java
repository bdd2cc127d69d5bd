/*
 * Plain holder for one item found while walking a list; the setters store values as given, with no
 * checks or copies. hasAttachment is kept apart from attachments, which stays null until
 * setAttachments is called, so neither one implies the other.
 */
package crawler.common.sharepoint.wrapper;

import java.util.List;

/**
 * A list item, folder or attachment found in a list: documentType is "Folder", "List_Item" or
 * "Attachment".
 */
public class SharepointListItemDocument {
	private String id;
	private String url;
	private String documentType;
	private boolean hasAttachment;
	private List<String> attachments;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDocumentType() {
		return documentType;
	}

	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}

	public boolean isHasAttachment() {
		return hasAttachment;
	}

	public void setHasAttachment(boolean hasAttachment) {
		this.hasAttachment = hasAttachment;
	}

	public List<String> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<String> attachments) {
		this.attachments = attachments;
	}
}
