package crawler.common.sharepoint.wrapper;

/**
 * A list or library of a site: its id (the internal name, a guid), its default view url relative
 * to the server, and its base type (GenericList, DocumentLibrary, Survey, Issue).
 */
public class ListOrLibrary {
	public String id;
	public String relativeUrl;
	public String type;
}
