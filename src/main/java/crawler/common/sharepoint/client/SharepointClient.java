/*
 * Declares the SharePoint operations a client offers: listing sites of a site collection, lists
 * and libraries of a site, metadata at site, list and item level, attachments, raw document bytes
 * and paged change reading from a change id. It also declares credential and link validation and
 * close. Every method except close declares Exception, so callers must handle failures.
 */
package crawler.common.sharepoint.client;

import crawler.common.sharepoint.wrapper.ListOrLibrary;
import crawler.common.sharepoint.wrapper.SharepointListItemDocument;
import crawler.common.sharepoint.wrapper.SinceTokenResponse;
import crawler.common.sharepoint.wrapper.Site;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface SharepointClient {
	
	
	/**
	 * Takes no arguments and returns nothing, so its effect stays inside the implementation.
	 */
	public void getUsersAndGroupsFromSite() throws Exception;

	public void close();

	/**
	 * The page argument lets a caller ask for successive pages of changes after lastChangeId.
	 */
	public SinceTokenResponse getListItemChangesSinceToken(String siteUrl,
			String listId, String lastChangeId, int page) throws Exception;

	public Map<String, Object> getSiteMetadata(String siteUrl, String siteId)
			throws Exception;

	public List<Site> getSites(String siteCollectionUrl) throws Exception;

	public List<Site> getSitesFromSiteCollections(String siteCollectionUrl)
			throws Exception;

	public List<ListOrLibrary> getListOrLibraries(String siteUrl)
			throws Exception;

	public Map<String, Object> getBasicListMetadata(String siteUrl, String listId)
			throws Exception;

	public Map<String, Object> getListMetadata(String siteUrl, String listId, String documentUrl)
			throws Exception;

	/**
	 * Returns nothing; the caller passes its own docMetadata map along with the item id.
	 */
	public void getListItemMetadata(String siteUrl, String listId,
			String documentUrl, String id, Map<String, Object> docMetadata)
			throws Exception;

	public List<SharepointListItemDocument> getAttachments(String siteUrl,
			String listId, String itemId) throws Exception;

	/**
	 * maxDocumentSize is a long, so sizes beyond the int range can be given.
	 */
	public byte[] getDocument(String documentUrl, long maxDocumentSize)
			throws IOException, Exception;

	public void validateCredentials() throws Exception;

	public void validateLinks() throws Exception;

	public String getListIdByUrl(String siteUrl, String listUrl)
			throws Exception;

}
