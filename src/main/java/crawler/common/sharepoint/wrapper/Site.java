package crawler.common.sharepoint.wrapper;

/**
 * Plain holder for a site's title and url.
 */
public class Site {
	public String title;
	public String url;
}
