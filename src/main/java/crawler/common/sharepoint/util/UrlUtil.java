package crawler.common.sharepoint.util;

/**
 * Class for extending url strings with some additional characteristic.
 * 
 */
public class UrlUtil {
	/**
	 * Method for forming url valid SharePoint url
	 * 
	 * @param url
	 * @return valid sharepoint url
	 */
	public static String verifyURL(String url) {
		String response = url;
		// Adds a trailing slash only when it is missing, so "a/b" becomes "a/b/" and "a/b/" stays
		// the same.
		if (!url.endsWith("/")) {
			return response + "/";
		}
		return response;
	}

	/**
	 * Method for encoding endpoint paths with spaces.
	 * 
	 * @param endpoint
	 * @return endpoint with replaced space signs
	 */
	public static String encodePath(String endpoint) {
		// Only spaces are encoded, so "My Docs" becomes "My%20Docs" and other special characters
		// are left as they are.
		return endpoint.replaceAll(" ", "%20");
	}
}
