/*
 * Fetches crawler content from a Drupal site through its REST services. init reads the
 * configuration, builds a DrupalServicesClient for the first start link and logs in when a
 * username is set, so fetch and login need init to have run first. fetch maps each id to a URL
 * type through the client: the base URL yields links to nodes and taxonomy terms, while other ids
 * are loaded through getData. getData first checks a shared cache that fetch fills with the DTOs
 * linked from each node it loads, and only then asks the service. shutdown releases the client and
 * empties the cache.
 */
package crawler.fetch.impl.drupal;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.MutableContent;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.common.drupal.AbstractDrupalClient;
import crawler.common.drupal.DrupalClient;
import crawler.common.drupal.dto.DrupalDTO;
import crawler.common.drupal.dto.DrupalNode;
import crawler.common.drupal.impl.DrupalServicesClient;
import crawler.common.drupal.util.DrupalAlias;
import crawler.common.util.LRUCache;
import crawler.fetch.Fetcher;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;

import org.apache.http.client.HttpResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each annotated constant below is a configuration key that init reads.
 */
public class DrupalFetcher implements Fetcher {
	private static final Logger LOG = LoggerFactory
			.getLogger(DrupalFetcher.class);

	@Property(title = "Drupal username", type = Property.Type.STRING, defaultValue = "", desc = "Optional username, only required if the REST service requires authentication.")
	public static final String DRUPAL_USERNAME_PROP = "drupal_username";

	@Property(title = "Drupal password", type = Property.Type.SECRET, defaultValue = "", desc = "Password to access the REST service, if required.")
	public static final String DRUPAL_PASSWORD_PROP = "drupal_password";

	@Property(title = "Connection timeout (ms)", type = Property.Type.INTEGER, defaultValue = "10000", desc = "Time in ms to wait for a server response.")
	public static final String TIMEOUT_MS_PROP = "timeoutMS";

	@Property(title = "Drupal Endpoint", type = Property.Type.STRING, defaultValue = "rest", desc = "Name of the REST endpoint defined when you added the REST service to Drupal.")
	public static final String DRUPAL_ENDPOINT = "endpoint";

	@Property(title = "Drupal node service", type = Property.Type.STRING, defaultValue = "node", desc = "Name of the Node resource to be able to index node data. If you did not create an alias for the 'node' object, keep the default.")
	public static final String NODE_SERVICE = "node";

	@Property(title = "Drupal user service", type = Property.Type.STRING, defaultValue = "user", desc = "Name of the User resource to be able to login, if authenticating to the REST service is required. If you did not create an alias for the 'user' object, keep the default.")
	public static final String USER_SERVICE = "user";

	@Property(title = "Drupal file service", type = Property.Type.STRING, defaultValue = "file", desc = "Name of the File resource to be able to index file data. If you did not create an alias for the 'file' object, keep the default.")
	public static final String FILE_SERVICE = "file";

	@Property(title = "Drupal comment service", type = Property.Type.STRING, defaultValue = "comment", desc = "Name of the Comment resource to be able to index comment data. If you did not create an alias for the 'comment' object, keep the default.")
	public static final String COMMENT_SERVICE = "comment";

	@Property(title = "Drupal Taxonomy Vocabulary service", type = Property.Type.STRING, defaultValue = "taxonomy_vocabulary", desc = "Name of the Taxonomy Vocabulary resource to be able to index taxonomy data. If you did not create an alias for the 'taxonomy_vocabulary' object, keep the default.")
	public static final String TAXONOMY_VOCABULARY_SERVICE = "taxonomy_vocabulary";

	@Property(title = "Drupal Taxonomy Term service", type = Property.Type.STRING, defaultValue = "taxonomy_term", desc = "Name of the Taxonomy Term resource to be able to index taxonomy term data. If you did not create an alias for the 'taxonomy_term' object, keep the default.")
	public static final String TAXONOMY_TERMS_SERVICE = "taxonomy_term";

	@Property(title = "Cache size (number of entries)", type = Property.Type.INTEGER, defaultValue = "2000", desc = "The number of entries to cache when making REST requests.")
	public static final String CACHE_SIZE_PROP = "cacheSize";

	@Property(title = "Node Page Size (number of nodes per page)", type = Property.Type.INTEGER, defaultValue = "100", desc = "The number of items that will be returned. The Drupal default without this value is 20, this allows you to request more items and reduce the overall number of Node requests to fetch all content.")
	public static final String NODE_PAGE_SIZE = "pageSize";

	private String baseURL;
	private String username;
	private String password;
	private String endpoint;
	private int timeoutMS;
	private int threadCount;
	private DrupalAlias alias;

	private AbstractDrupalClient client;
	private boolean diagnosticMode;
	private int cacheSize;
	private int pageSize;
	/**
	 * Holds DTOs already received as links of fetched nodes, keyed by their id, so a later fetch
	 * of those ids needs no REST call.
	 */
	private Map<String, DrupalDTO> contentCache;

	@Override
	public void init(CrawlConfig.View config) throws ComponentInitException {
		// Only the first start link is used as the Drupal base URL; an empty array makes this line
		// throw.
		baseURL = config.getGlobalStringArray("startLinks")[0];
		username = config.getString(DRUPAL_USERNAME_PROP);
		password = config.getString(DRUPAL_PASSWORD_PROP);
		timeoutMS = config.getInteger(TIMEOUT_MS_PROP);
		endpoint = config.getString(DRUPAL_ENDPOINT);
		threadCount = config.getThreadCount();
		diagnosticMode = config.getGlobalBoolean("diagnosticMode");
		cacheSize = config.getInteger(CACHE_SIZE_PROP);
		pageSize = config.getInteger(NODE_PAGE_SIZE);
		// The synchronized wrapper lets concurrent fetch calls put and remove entries; capacity
		// comes from cacheSize, 2000 by default.
		contentCache = Collections
				.synchronizedMap(new LRUCache<String, DrupalDTO>(cacheSize));
		// Argument order must follow the DrupalAlias constructor, with the configured resource
		// names filling every slot but the fixed one.
		alias = new DrupalAlias(
				config.getString(NODE_SERVICE),
				config.getString(USER_SERVICE),
				config.getString(FILE_SERVICE),
				config.getString(COMMENT_SERVICE),
				"system", // Fixed value, not configurable
				config.getString(TAXONOMY_TERMS_SERVICE),
				config.getString(TAXONOMY_VOCABULARY_SERVICE));
		// A malformed base URL is wrapped in ComponentInitException carrying the URL, so init
		// fails instead of leaving client null.
		try {
			client = new DrupalServicesClient(new URI(baseURL), endpoint,
					timeoutMS, threadCount, diagnosticMode, pageSize, alias);
		} catch (URISyntaxException e) {
			throw new ComponentInitException(
					"Failed to initialize the DrupalFetcher, baseURL='"
							+ baseURL + "'", e);
		}
		// A null or empty username skips login; login must come after the client is built because
		// it calls the client.
		boolean authenticationEnabled = (username != null && !username.isEmpty());
		LOG.info("Username: {}", username);
		if (authenticationEnabled) {
			LOG.info("Authentication enabled");
			login();
		} else {
			LOG.info("Authentication disabled");
		}
		LOG.info("DrupalFetcher successfully created");
	}

	@Override
	public Content fetch(String uri, final long lastModified,
			final String signature) throws Exception {
		// When a signature is supplied it, not the uri, is the id used for type checks, lookups
		// and the returned content.
		boolean withSignature = (signature != null);
		String id = withSignature ? signature : uri;
		Content content = null;

		if (client.getType(id) == DrupalClient.DrupalURLType.BASE) {
			// The root URL has no content of its own; it only provides the
			// links to the nodes and taxonomy terms
			if (!withSignature) {
				content = new Content(id, lastModified, id, "Base URL");
			} else {
				// With a signature the root URL is reported as not modified
				content = new Content(id, lastModified, id, "Unmodified");
			}
			// Both branches get the links, so the crawl reaches every node and taxonomy term even
			// when the base URL is reported unmodified.
			content.addLinks(client.getNodesAsLinks());
			content.addLinks(client.getTaxonomyTermAsLinks());
			return content;
		}

		DrupalDTO dto = null;
		
		try {
			dto = getData(id);
		} catch (Exception e) {
			// A 404 from the service marks the resource as deleted; any other failure, including
			// other HTTP statuses, is rethrown to the caller.
			if (e instanceof HttpResponseException
					&& ((HttpResponseException) e).getStatusCode() == 404) {
				LOG.error("Resource not found " + id, e);
				return Content.DELETED;
			}
			throw e;
		}
		

		// If the document contains links (such as a node) let's cache them
		// because we already have them, and otherwise we would have to make
		// another REST call to get them
		Map<String, DrupalDTO> toCache = null;
		if (dto != null) {
			// The linked DTOs are cached and their ids later become this content's links, saving
			// one request per link.
			if (client.getType(id) == DrupalClient.DrupalURLType.NODE) {
				toCache = client.getLinksFromNode((DrupalNode) dto);
				contentCache.putAll(toCache);
			}
			boolean isTaxonomyTerm = (client.getType(id) == DrupalClient.DrupalURLType.TAXONOMY_TERM);
			// Full content is built only when the service date differs from lastModified, and
			// never for a taxonomy term fetched with a signature. Example: no signature,
			// lastModified 100, service date 200 gives MutableContent; with a signature on a
			// taxonomy term the result is Unmodified even at 200.
			if (dto.getLastModifiedDate() != lastModified
					&& (!withSignature || !isTaxonomyTerm)) {
				MutableContent mutableContent = new MutableContent(
						dto.getID(), dto.getLastModifiedDate(), id,
						dto.getDataBytes());
				Map<String, Object> contentMap = dto.getContent();
				// Every field of the DTO is copied onto the content so none is lost.
				for (Map.Entry<String, Object> entry : contentMap.entrySet()) {
					mutableContent.addFieldValue(entry.getKey(),
							entry.getValue());
				}
				if (toCache != null) {
					mutableContent.setLinks(toCache.keySet());
				}
				return mutableContent;
			} else {
				content = new Content(dto.getID(), dto.getLastModifiedDate(),
						id, "Unmodified");
				if (toCache != null) {
					content.setLinks(toCache.keySet());
				}
				return content;
			}
		} else {
			// With no DTO, user, vocabulary and unknown URLs get placeholder content; any other
			// type leaves content null, and that null is returned.
			switch (client.getType(id)) {
			case USER:
				content = new Content(id, lastModified, "User URL");
				break;
			case TAXONOMY_VOCABULARY:
				content = new Content(id, lastModified,
						"Taxonomy Vocabulary URL");
				break;
			case UNKNOWN:
				content = new Content(id, lastModified, "Unknown type of URL");
			}
		}
		return content;
	}

	@Override
	public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {

	}


	@Override
	public void shutdown() {
		// The null checks let shutdown run after a failed or partial init.
		if (null != client) {
			client.shutdown();
		}
		if (null != contentCache) {
			contentCache.clear();
		}
	}

	/**
	 * This method will get the DrupalDTO from cache or from the rest service in
	 * case it is not in the cache
	 * 
	 * @param id
	 *            the id of the node
	 * @return the DrupalDTO from cache (or from the rest service)
	 */
	private DrupalDTO getData(String id) throws IOException {
		if (diagnosticMode) {
			LOG.info("Calling getData() for: '{}'", id);
		}
		// First we look up on the local map (which in theory should result in a
		// cache hit) and if it doesn't exist then it will do the rest request
		
		DrupalDTO dto = contentCache.remove(id);
		if (dto == null) {
			if (diagnosticMode) {
				LOG.info("Cache miss for: '{}'", id);
			}
			dto = client.getDTO(id);
		}
		return dto;
	}

	/**
	 * Returns 200 on success; 401 gives an invalid-credentials error, any other status a generic
	 * one naming the base URL.
	 */
	protected int login() throws ComponentInitException {
		try {
			int status = client.login(username, password);
			if (status != 200) {
				if (status == 401) {
					LOG.info("Invalid credentials");
					throw new ComponentInitException("Invalid credentials");
				} else {
					LOG.info("Authentication has failed: {}", status);
					throw new ComponentInitException(
							"Can not authenticate against URL: '" + baseURL + "'");
				}
			} else {
				LOG.info("Authentication successful");
				return status;
			}
		} catch (Throwable t) {
			// A ComponentInitException thrown above passes through unchanged; anything else from
			// the client is wrapped with the base URL as cause.
			if (t instanceof ComponentInitException)
				throw ((ComponentInitException) t);
			throw new ComponentInitException(
					"Can not authenticate against URL: '" + baseURL + "'", t);
		}
	}
}
