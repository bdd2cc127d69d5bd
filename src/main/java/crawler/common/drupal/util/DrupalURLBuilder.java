/*
 * Builds Drupal URLs from a base URI, a list of path segments and an optional paging query. add
 * and addPage change the builder and return it for chaining, and toString assembles the current
 * state on each call, so one builder can be reused for successive pages. The path and paging
 * fields persist until clearPath or another addPage call changes them.
 */
package crawler.common.drupal.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This class is used to build URLs that point
 * to a Drupal installation.
 * 
 */
public class DrupalURLBuilder {
	private static final Logger LOG = LoggerFactory.getLogger(DrupalURLBuilder.class);
	private static final char PATH_SEPARATOR = '/';
	private static final String UTF8 = "UTF-8";
	private static final String PAGE = "?page=";
	private static final String FIELD_NID = "&fields=";
	private static final String PAGE_SIZE = "&pagesize=";

	private URI baseUrl;
	private List<String> path;
	/**
	 * -1 means unset; toString then writes no paging query.
	 */
	private int page = -1;
	private int pageSize = -1;
	private String fieldID;


	public DrupalURLBuilder(URI base) throws MalformedURLException {
		init();
		setBase(base);
	}

	private void init() {
		clearPath();
	}

	public URI getBase() {
		return baseUrl;
	}

	public void setBase(URI base) throws MalformedURLException {
		StringBuilder newUrl = new StringBuilder();
		if (base.isOpaque()) {
			// Opaque URIs such as mailto: have no hierarchical path to append to.
			throw new MalformedURLException("Unsupported opaque URI: " + base.toString());
		}
		if (base.getScheme() != null) {
			newUrl.append(base.getScheme());
			newUrl.append("://");
			newUrl.append(base.getAuthority());
		}
		newUrl.append(base.getPath());
		try {
			baseUrl = new URI(newUrl.toString());
		} catch (URISyntaxException e) {
			// On failure baseUrl keeps its previous value, which is null when called from the
			// constructor.
			LOG.warn("Malformed URL " + newUrl.toString());
		}
	}

	public DrupalURLBuilder add(Object componentPath) {
		// Splits on slashes and drops empty tokens, so "a//b/" adds a and b, and a number such as
		// 7 adds "7".
		StringTokenizer stringTokenizer = new StringTokenizer(componentPath.toString(), Character.toString(PATH_SEPARATOR));
		while(stringTokenizer.hasMoreTokens()) {
			path.add(stringTokenizer.nextToken());
		}
		return this;
	}

	public DrupalURLBuilder addPage(int page, int pageSize, String fieldID) {
		this.page = page;
		this.pageSize = pageSize;
		this.fieldID = fieldID;
		return this;
	}

	/**
	 * Leaves pageSize and fieldID as previously set.
	 */
	public DrupalURLBuilder addPage(int page) {
		this.page = page;
		return this;
	}

	public void clearPath() {
		path = new ArrayList<String>();
	}

	@Override
	public String toString() {
		StringBuilder uri = new StringBuilder(baseUrl.toString()); 
		Iterator<String> it;
		if ((it = path.iterator()).hasNext()) {
			// Adds a separator only if the base does not already end with one, avoiding a double
			// slash.
			if (uri.length() != 0 && uri.charAt(uri.length() - 1) != PATH_SEPARATOR) {
				uri.append(PATH_SEPARATOR);
			}
			try {
				// Each segment is form-encoded, so a space becomes +; segments hold no slashes
				// because add split them out.
				uri.append(URLEncoder.encode(it.next(), UTF8));
				while (it.hasNext()) {
					uri.append(PATH_SEPARATOR).append(URLEncoder.encode(it.next(), UTF8));
				}
			} catch (UnsupportedEncodingException e) {
				// Java guarantees UTF-8 support, so this branch is not expected to run.
				LOG.warn("Unsupported Encoding " + UTF8);
			}

		}
		if (page != -1) {
			uri.append(PATH_SEPARATOR).append(PAGE).append(page);
			// Page size and field are written only when a page is set.
			if (pageSize != -1) {
				uri.append(PAGE_SIZE).append(pageSize);
			}
			if (fieldID != null && ! fieldID.isEmpty()) {
				uri.append(FIELD_NID).append(fieldID);
			}
		}
		return uri.toString();
	}

	public URI toURI() throws URISyntaxException {
		// Throws URISyntaxException if the assembled string is not a valid URI.
		return new URI(toString());
	}
}
