/*
 * Talks to a Drupal site's Services endpoint over HTTP: it classifies URLs with the alias
 * patterns, lists nodes and taxonomy terms page by page, fetches single items and the comments and
 * files under a node, and posts login credentials. Every GET goes through executeGet, whose
 * DrupalResponseHandler holds the response body that Gson then parses. Item URLs are built from
 * hostname, endpoint and the matching alias. The aliases and patterns fields are set once in the
 * constructor and only read afterwards.
 */
package crawler.common.drupal.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import crawler.common.drupal.AbstractDrupalClient;
import crawler.common.drupal.DrupalClient;
import crawler.common.drupal.dto.DrupalComment;
import crawler.common.drupal.dto.DrupalDTO;
import crawler.common.drupal.dto.DrupalFile;
import crawler.common.drupal.dto.DrupalNode;
import crawler.common.drupal.dto.DrupalTaxonomyTerm;
import crawler.common.drupal.util.DrupalAlias;
import crawler.common.drupal.util.DrupalAliasPattern;
import crawler.common.drupal.util.DrupalResponseHandler;
import crawler.common.drupal.util.DrupalURLBuilder;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This class uses Drupal Services to communicate with the
 * drupal site.
 *
 */
public class DrupalServicesClient extends AbstractDrupalClient {
	private static Logger LOG = LoggerFactory.getLogger(DrupalServicesClient.class);

	private static final String COMMENTS_PATH = "comments";
	private static final String COMMENT_PATH = "comment";
	private static final String FILES_PATH = "files";

	/**
	 * Gson needs these TypeToken-captured types to build typed lists, since a plain List.class
	 * loses its element type to erasure.
	 */
	private static final Type LIST_OBJECT_TYPE = new TypeToken<List<Object>>() {
	}.getType();

	private static final Type LIST_NODE_TYPE = new TypeToken<List<DrupalNode>>() {
	}.getType();

	private static final Type LIST_TAXONOMY_TYPE = new TypeToken<List<DrupalTaxonomyTerm>>() {
	}.getType();

	private DrupalAlias aliases;
	private DrupalAliasPattern patterns;

	public DrupalServicesClient(URI hostname, String endpoint, int timeoutMillis, int threadCount, boolean diagnosticMode, int pageSize, DrupalAlias aliases) {
		super(hostname, endpoint, timeoutMillis, threadCount, diagnosticMode, pageSize);
		this.aliases = aliases;
		// The patterns are compiled from the same endpoint and aliases used to build request URLs,
		// so getType recognises the URLs this client creates.
		this.patterns = new DrupalAliasPattern(endpoint, aliases);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see crawler.common.drupal.DrupalClient#getType(java.lang.
	 * String)
	 */
	@Override
	public DrupalClient.DrupalURLType getType(String uri) {
		if (null == uri) {
			return DrupalURLType.UNKNOWN;
		}
		// Only an exact string match with the hostname counts as BASE; a URL differing by a
		// trailing slash falls through to the patterns.
		if (getHostname().toString().equals(uri)) {
			return DrupalURLType.BASE;
		}
		// Every occurrence of the hostname text is removed, leaving a path such as /rest/node/12,
		// which the patterns accept with or without a leading slash.
		uri = uri.replace(getHostname().toString(), "");
		// Checks run in this order and the first match wins, so a URL fitting several aliases
		// takes the earliest type.
		if (patterns.isNode(uri)) {
			return DrupalURLType.NODE;
		}
		if (patterns.isComment(uri)) {
			return DrupalURLType.COMMENT;
		}
		if (patterns.isFile(uri)) {
			return DrupalURLType.FILE;
		}
		if (patterns.isUser(uri)) {
			return DrupalURLType.USER;
		}
		if (patterns.isTaxonomyTerm(uri)) {
			return DrupalURLType.TAXONOMY_TERM;
		}
		if (patterns.isTaxonomyVocabulary(uri)) {
			return DrupalURLType.TAXONOMY_VOCABULARY;
		}
		return DrupalURLType.UNKNOWN;
	}

	/**
	 * Collects node summaries by requesting pages from 0 upward until one adds no items; with page
	 * size 20 and 25 nodes, pages 0, 1 and 2 return 20, 5 and 0 items, so three requests are made.
	 */
	public List<DrupalNode> getNodesIDS() throws IOException {
		List<DrupalNode> nodes = new ArrayList<DrupalNode>();
		DrupalURLBuilder urlBuilder = new DrupalURLBuilder(getHostname()).add(getEndpoint()).add(aliases.getNode());
		int page = 0;
		int size;
		do {
			// Count taken before the fetch; the loop stops when this page leaves it unchanged.
			size = nodes.size();
			// addPage overwrites the page number on the same builder, so the path stays fixed and
			// only the query changes; page++ advances it for the next round.
			DrupalResponseHandler handler = executeGet(urlBuilder.addPage(page++, getPageSize(), "nid").toString());
			nodes.addAll(json.<List<DrupalNode>>fromJson(handler.getEntity(), LIST_NODE_TYPE));
			if (isDiagnosticMode()) {
				// Logged after addPage, so it shows the URL of the page just fetched.
				LOG.info("Getting Nodes from page [" + urlBuilder.toString() + "]");
			}
		} while (size != nodes.size());
		return nodes;
	}

	@Override
	public List<String> getNodesAsLinks() throws IOException {
		List<String> links = new ArrayList<String>();
		DrupalURLBuilder urlBuilder = new DrupalURLBuilder(getHostname()).add(getEndpoint()).add(aliases.getNode());
		List<DrupalNode> nodes = getNodesIDS();
		for (DrupalNode node : nodes) {
			links.add(urlBuilder.toString() + "/" + node.getNid());
		}
		return links;
	}

	@Override
	public DrupalFile getFile(String id) throws IOException {
		// id is a full URL, not a bare identifier; the body is parsed into generic JSON objects
		// and stored as the file's map.
		DrupalResponseHandler handler = executeGet(id);
		Object map = json.<Object>fromJson(handler.getEntity(),
				Object.class);
		DrupalFile file = new DrupalFile();
		file.setMap(map);
		return file;
	}

	@Override
	public List<String> getTaxonomyTermAsLinks() throws IOException {
		List<String> links = new ArrayList<String>();
		DrupalURLBuilder urlBuilder = new DrupalURLBuilder(getHostname()).add(getEndpoint()).add(aliases.getTaxonomyTerm());
		List<DrupalTaxonomyTerm> terms = getTaxonomyTerms();
		for (DrupalTaxonomyTerm term : terms) {
			links.add(urlBuilder.toString() + "/" + term.getTid());
		}
		return links;
	}

	/**
	 * Same paging loop as getNodesIDS, asking for the tid field instead of nid.
	 */
	public List<DrupalTaxonomyTerm> getTaxonomyTerms() throws IOException {
		List<DrupalTaxonomyTerm> terms = new ArrayList<DrupalTaxonomyTerm>();
		DrupalURLBuilder urlBuilder = new DrupalURLBuilder(getHostname()).add(getEndpoint()).add(aliases.getTaxonomyTerm());
		int page = 0;
		int size;
		do {
			size = terms.size();
			DrupalResponseHandler handler = executeGet(urlBuilder.addPage(page++, getPageSize(), "tid").toString());
			terms.addAll(json.<List<DrupalTaxonomyTerm>>fromJson(handler.getEntity(), LIST_TAXONOMY_TYPE));
			if (isDiagnosticMode()) {
				LOG.info("Getting Nodes from page [" + urlBuilder.toString() + "]");
			}
		} while (size != terms.size());
		return terms;
	}

	@Override
	public DrupalTaxonomyTerm getTaxonomyTerm(String id) throws IOException {
		DrupalResponseHandler handler = executeGet(id);
		Object map = json.<Object>fromJson(handler.getEntity(), Object.class);
		DrupalTaxonomyTerm term = new DrupalTaxonomyTerm();
		// Terms and comments get the hostname as content ID; getNode and getFile set none.
		term.setContentID(getHostname().toString());
		term.setMap(map);
		return term;
	}


	@Override
	public DrupalNode getNode(String id) throws IOException {
		DrupalResponseHandler handler = executeGet(id);

		Object map = json.<Object>fromJson(handler.getEntity(),
									  Object.class);
		DrupalNode node = new DrupalNode();
		node.setMap(map);
		return node;
	}

	@Override
	public DrupalComment getComment(String id) throws IOException {
		DrupalResponseHandler handler = executeGet(id);
		Object map = json.<Object> fromJson(handler.getEntity(),
				Object.class);

		DrupalComment comment = new DrupalComment();
		comment.setContentID(getHostname().toString());
		comment.setMap(map);
		return comment;
	}

	/**
	 * Reads a node's comments from endpoint/node alias/id/comments and wraps each element returned
	 * by DrupalComment.intoComment in a DrupalComment tagged with the hostname.
	 */
	public List<DrupalComment> getCommentsFromNode(Long nodeID)
			throws IOException {
		DrupalURLBuilder urlBuilder = new DrupalURLBuilder(getHostname()).add(getEndpoint()).add(aliases.getNode()).add(nodeID).add(COMMENTS_PATH);
		DrupalResponseHandler handler = null; 
		
        try {
        	handler = executeGet(urlBuilder.toString());
        } catch (IOException e) {
        	// Only a server error on the node comments path falls back to the comment path filtered by node id
        	if (!(e instanceof HttpResponseException) || ((HttpResponseException)e).getStatusCode() != HttpStatus.SC_INTERNAL_SERVER_ERROR) {
        		// Any other failure, including other HTTP statuses, goes to the caller unchanged.
        		throw e;
        	} else {
        		String failedUrlBuilder  = urlBuilder.toString();
        		urlBuilder = new DrupalURLBuilder(getHostname()).add(getEndpoint()).add(COMMENT_PATH);
        		String urlNodeId = urlBuilder.toString() + "/?nid=" + nodeID;
        		LOG.warn("Trying with URL {}, due: {}. ", urlNodeId, e.getMessage() + " with URL " + failedUrlBuilder);
            	// A failure of this second request is not caught and reaches the caller.
            	handler = executeGet(urlNodeId);
        	}
        }
		Collection<Object> objects = DrupalComment.intoComment(json.<Object> fromJson(handler.getEntity(), Object.class));
		List<DrupalComment> comments = new ArrayList<DrupalComment>();
		for (Object object: objects) {
			DrupalComment comment = new DrupalComment();
			comment.setContentID(getHostname().toString());
			comment.setMap(object);
			comments.add(comment);
		}
		return comments;
	}

	public List<DrupalFile> getFilesFromNode(Long nodeID) throws IOException {
		// The body must be a JSON array; each element becomes the map of one DrupalFile.
		DrupalURLBuilder urlBuilder = new DrupalURLBuilder(getHostname()).add(getEndpoint()).add(aliases.getNode()).add(nodeID).add(FILES_PATH);
		DrupalResponseHandler handler = executeGet(urlBuilder.toString());
		List<Object> objects = json.<List<Object>>fromJson(handler.getEntity(), LIST_OBJECT_TYPE);
		List<DrupalFile> files = new ArrayList<DrupalFile>();
		for (Object object : objects) {
			DrupalFile file = new DrupalFile();
			file.setMap(object);
			files.add(file);
		}
		return  files;
	}

	/**
	 * Keys are comment URLs built from the comment alias and each cid; comments sharing a cid
	 * leave only the last one in the map.
	 */
	public Map<String, DrupalDTO> getCommentsFromNodeAsLinks(Long nodeID) throws IOException {
		Map<String, DrupalDTO> links = new HashMap<String, DrupalDTO>();
		DrupalURLBuilder urlBuilder = new DrupalURLBuilder(getHostname()).add(getEndpoint()).add(aliases.getComment());
		List<DrupalComment> comments = getCommentsFromNode(nodeID);
		for (DrupalComment comment : comments) {
			links.put(urlBuilder.toString() + "/" + comment.getCid(), comment);
		}
		return links;
	}

	public Map<String, DrupalDTO> getFilesFromNodeAsLinks(Long nodeID) throws IOException {
		Map<String, DrupalDTO> links = new HashMap<String, DrupalDTO>();
		// Keys are file URLs built from the files alias and each fid.
		DrupalURLBuilder urlBuilder = new DrupalURLBuilder(getHostname()).add(getEndpoint()).add(aliases.getFiles());
		List<DrupalFile> files = getFilesFromNode(nodeID);
		for (DrupalFile file : files) {
			links.put(urlBuilder.toString() + "/" + file.getFid(), file);
		}
		return links;
	}

	@Override
	public Map<String, DrupalDTO> getLinksFromNode(DrupalNode node) throws IOException {
		// Comment and file links share one map; a file entry replaces a comment entry only if both
		// aliases produce the same URL.
		Map<String, DrupalDTO> links = getCommentsFromNodeAsLinks(node.getNid());
		links.putAll(getFilesFromNodeAsLinks(node.getNid()));
		return links;
	}

	@Override
	public DrupalDTO getDTO(String uri) throws IOException {
		// Only NODE, COMMENT, FILE and TAXONOMY_TERM URLs are fetched; BASE, USER,
		// TAXONOMY_VOCABULARY and UNKNOWN return null without a request.
		switch (getType(uri)) {
			case NODE: return getNode(uri);
			case COMMENT: return getComment(uri);
			case FILE: return getFile(uri);
			case TAXONOMY_TERM: return getTaxonomyTerm(uri);
		}
		return null;
	}

	@Override
	public int login(String username, String password) throws IOException {
		// Credentials are written as escaped JSON string literals
		Gson escaper = new Gson();
		// Gson's toJson on a String yields a quoted, escaped literal, so a quote in a credential
		// becomes \" and the body stays valid JSON.
		StringBuilder data = new StringBuilder("{ \"username\":");
		data.append(escaper.toJson(username)).append(",\"password\":").append(escaper.toJson(password)).append("}");
		try {
			// Posts to endpoint/user alias/login.
			DrupalURLBuilder builder = new DrupalURLBuilder(getHostname()).add(getEndpoint()).add(aliases.getUser()).add("login");
			return executePost(builder.toURI(), data.toString());
		} catch (Exception e) {
			// Any failure, including a URISyntaxException from toURI, is rewrapped as an
			// IOException naming the hostname.
			throw new IOException("Cannot authenticate to the URL: " + getHostname(), e);
		}
	}

	private DrupalResponseHandler executeGet(String uri)
			throws IOException {
		// The handler is given to the HTTP client to process the response; callers then read the
		// body from the returned handler.
		HttpGet method = new HttpGet(uri);
		DrupalResponseHandler handler = new DrupalResponseHandler();
		getClient().execute(method, handler);
		return handler;
	}

	private int executePost(URI uri, String data) throws
			IOException {
		HttpPost httpPost = new HttpPost(uri);
		// JSON headers are set explicitly because a StringEntity built from a String alone is
		// labelled plain text.
		httpPost.addHeader("Content-type", "application/json");
		httpPost.addHeader("Accept", "application/json");
		httpPost.setEntity(new StringEntity(data));
		DrupalResponseHandler handler = new DrupalResponseHandler();
		getClient().execute(httpPost, handler);
		// Returns the status the handler recorded, not the body.
		return handler.getStatusCode();
	}
}
