package crawler.common.sharepoint.util;

import crawler.common.Content;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.User;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Url fixes, ACL and metadata helpers shared by the SharePoint client and fetcher.
 */
public class SharepointUtil {

	private static final Pattern PREPENDED_ID = Pattern.compile("^\\d+;#");
	private static final String HEADERS_LOGGER = "org.slf4j.simpleLogger.log.org.apache.http.headers";

	/**
	 * A site url as the base of a service url: with a trailing slash.
	 */
	public static String fixServiceURL(String url) {
		return url.endsWith("/") ? url : url + "/";
	}

	/**
	 * Encodes the spaces of a url.
	 */
	public static String encodePath(String url) {
		return url.replace(" ", "%20");
	}

	/**
	 * The upper-cased ACL names of the users and groups in acls, each once.
	 */
	public static List<String> aclsToMetadata(Map<String, Object> acls) {
		Set<String> names = new LinkedHashSet<String>();
		for (Object acl : acls.values()) {
			if (acl instanceof User) {
				names.add(((User) acl).nameInAcl.toUpperCase());
			} else if (acl instanceof Group) {
				names.add(((Group) acl).nameInAcl.toUpperCase());
			}
		}
		return new ArrayList<String>(names);
	}

	/**
	 * The path of a list url as SharePoint reports its default view url: decoded.
	 */
	public static String fixRelativeListUrl(String relativeListUrl) {
		try {
			return URLDecoder.decode(relativeListUrl.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * An empty paging position means there is no next page.
	 */
	public static String fixPositionNext(String positionNext) {
		return positionNext == null || positionNext.isEmpty() ? null : positionNext;
	}

	/**
	 * The absolute url of a server-relative url, on the site's scheme, host and port.
	 */
	public static String merge(String siteUrl, String serverRelativeUrl) {
		if (!serverRelativeUrl.startsWith("/")) {
			return fixServiceURL(siteUrl) + serverRelativeUrl;
		}
		URI site = URI.create(encodePath(siteUrl));
		return site.getScheme() + "://" + site.getRawAuthority() + serverRelativeUrl;
	}

	/**
	 * A list item's encoded url ends in "ID_.000", which no server answers: it becomes the item's
	 * display form. Document urls stay as they are.
	 */
	public static String fixListItemUrl(String encodedAbsUrl, String id) {
		String suffix = "/" + id + "_.000";
		if (encodedAbsUrl != null && encodedAbsUrl.endsWith(suffix)) {
			return encodedAbsUrl.substring(0, encodedAbsUrl.length() - suffix.length())
					+ "/DispForm.aspx?ID=" + id;
		}
		return encodedAbsUrl;
	}

	/**
	 * Copies the metadata into the content's fields: lists as multi-valued strings, other values
	 * as strings, without the "ID;#" prefix of lookup values when so configured.
	 */
	public static void addMetadataToContent(Map<String, Object> metadata, Content content,
			SharepointPropertiesWrapper sharepointPropertiesWrapper) {
		for (Map.Entry<String, Object> entry : metadata.entrySet()) {
			Object value = entry.getValue();
			if (value == null) {
				continue;
			}
			if (value instanceof List) {
				List<String> values = new ArrayList<String>();
				for (Object v : (List<?>) value) {
					values.add(String.valueOf(v));
				}
				content.setStrings(entry.getKey(), values);
			} else {
				String string = String.valueOf(value);
				if (sharepointPropertiesWrapper.removePrePendedIds) {
					string = PREPENDED_ID.matcher(string).replaceFirst("");
				}
				content.setString(entry.getKey(), string);
			}
		}
	}

	/**
	 * Logs the HTTP headers at debug level when so configured (read when the loggers are made).
	 */
	public static void enableHttpHeadersLogs(SharepointPropertiesWrapper sharepointPropertiesWrapper) {
		if (sharepointPropertiesWrapper.enableHttpHeadersDebugging) {
			System.setProperty(HEADERS_LOGGER, "debug");
		}
	}

	public static void disableHttpHeadersLogs(SharepointPropertiesWrapper sharepointPropertiesWrapper) {
		if (sharepointPropertiesWrapper.enableHttpHeadersDebugging) {
			System.clearProperty(HEADERS_LOGGER);
		}
	}
}
