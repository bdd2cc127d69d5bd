package crawler.fetch.impl.jira;

import com.google.common.reflect.TypeToken;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.common.jira.exception.JiraException;
import crawler.common.jira.util.JiraClient;
import crawler.common.jira.util.JiraClientImpl;
import crawler.common.jira.util.JiraCustomFieldUtil;
import crawler.common.jira.util.JiraMetadataUtil;
import crawler.fetch.Fetcher;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link JiraFetcher} component fetching projects, issues, attachments, comments
 * and worklogs from JIRA through its REST API as search engine documents.
 */
public class JiraFetcher implements Fetcher {

	private Logger logger = LoggerFactory.getLogger(JiraFetcher.class);

	public enum TYPE {
		INITIAL_URL, PROJECT, ISSUE, COMMENT, WORKLOG, ATTACHMENT, UNKNOWN
	}

	@Property(title = "JIRA username", type = Property.Type.STRING, defaultValue = "", desc = "Username for accessing the JIRA REST API. "
			+ "This user must be a project-level administrator to index single projects, "
			+ "or a global or system-level administrator to index all projects. "
			+ "Leave empty if your JIRA system does not require authentication "
			+ "to see projects, issues, comments and attachments.")
	public static final String JIRA_USERNAME_PROP = "jira_username";

	@Property(title = "JIRA password", type = Property.Type.SECRET, defaultValue = "", desc = "Password for the adminstrator user, if required.")
	public static final String JIRA_PASSWORD_PROP = "jira_password";

	@Property(title = "Index Projects", type = Property.Type.BOOLEAN, defaultValue = "false", desc = "Select to index project-level information.")
	public static final String INDEX_PROJECTS_PROP = "index_projects";

	@Property(title = "Index Documents", type = Property.Type.BOOLEAN, defaultValue = "true", desc = "Select to index issues.")
	public static final String INDEX_ISSUES_PROP = "index_issues";

	@Property(title = "Index Comments", type = Property.Type.BOOLEAN, defaultValue = "true", desc = "Select to index comments on issues.")
	public static final String INDEX_COMMENTS_PROP = "index_comments";

	@Property(title = "Index Attachments", type = Property.Type.BOOLEAN, defaultValue = "true", desc = "Select to index attachments on issues.")
	public static final String INDEX_ATTACHMENTS_PROP = "index_attachments";

	@Property(title = "Index Worklogs", type = Property.Type.BOOLEAN, defaultValue = "false", desc = "Select to index worklogs on issues.")
	public static final String INDEX_WORKLOGS_PROP = "index_worklogs";

	@Property(title = "Connection timeout (ms)", type = Property.Type.INTEGER, defaultValue = "10000", desc = "Time in milliseconds to wait for server response.")
	public static final String TIMEOUT_MS_PROP = "timeoutMS";

	@Property(title = "Cache size (number of entries)", type = Property.Type.INTEGER, defaultValue = "2000", desc = "Number of entries to cache when making REST requests.")
	public static final String CACHE_SIZE_PROP = "cacheSize";

	@Property(title = "Maximum file size (bytes)", type = Property.Type.INTEGER, defaultValue = "32000", desc = "Maximum size, in bytes, of a project description, issue description, worklog, issue comment, or attachment.")
	public static final String MAX_SIZE_BYTES_PROP = "maxSizeBytes";

	@Property(title = "Minimum file size (bytes)", type = Property.Type.INTEGER, defaultValue = "0", desc = "Minimum size, in bytes, of a project description, issue description, worklog, issue comment, or attachment.")
	public static final String MIN_SIZE_BYTES_PROP = "minSizeBytes";

	@Property(title = "Max results per page", type = Property.Type.INTEGER, defaultValue = "500", desc = "The number of items to retrieve with each request.")
	public static final String MAX_RESULTS_PROP = "maxResults";

	// Jira Client
	private String baseURL;
	private String jiraRestURL;
	private String username;
	private String password;
	private int maxResults;
	private JiraClient jiraClient;

	// Content file size
	protected int maxSizeBytes;
	protected int minSizeBytes;

	// Date format
	private DateTimeFormatter dateFormatter;

	// Diagnostics mode
	private boolean diagnosticMode;

	// Security trimming
	private boolean securityTrimmingEnabled;

	// Metadata utility
	private JiraMetadataUtil metadataUtil;

	// Custom fields utility
	private JiraCustomFieldUtil customFieldUtil;

	// Selection criteria
	private boolean indexProjects;
	private boolean indexIssues;
	private boolean indexComments;
	private boolean indexAttachments;
	private boolean indexWorklogs;

	// Regular Expression Patterns for matching
	private Pattern projectPattern;
	private Pattern issuePattern;
	private Pattern commentPattern;
	private Pattern attachmentPattern;
	private Pattern worklogPattern;

	/**
	 * Reusable generic types for the list-of-maps and map shapes of the REST JSON responses.
	 */
	public static Type ListType = new TypeToken<List<Map<String, Object>>>() {
	}.getType();

	public static Type MapType = new TypeToken<Map<String, Object>>() {
	}.getType();

	public JiraFetcher() {
	}

	/**
	 * Creates a fetcher that uses the given client instead of creating one in init.
	 * 
	 * @param jiraClient
	 *            client used for the REST requests
	 */
	public JiraFetcher(JiraClient jiraClient) {
		this.jiraClient = jiraClient;
	}

	/**
	 * The order is required. The client must exist before the REST URL is validated and before
	 * authentication. metadataUtil and customFieldUtil must exist before getIssueFields, which
	 * also needs a working, authenticated client.
	 */
	public void init(CrawlConfig.View config) throws ComponentInitException {

		// Date format
		dateFormatter = DateTimeFormat.forPattern("yyy-MM-dd'T'HH:mm:ss.SSSZ");

		maxSizeBytes = config.getInteger(MAX_SIZE_BYTES_PROP);
		minSizeBytes = config.getInteger(MIN_SIZE_BYTES_PROP);
		// Only the first start link is used. validateConfig requires exactly one.
		baseURL = config.getGlobalStringArray("startLinks")[0];
		username = config.getString(JIRA_USERNAME_PROP);
		password = config.getString(JIRA_PASSWORD_PROP);

		// Client
		int timeoutMillis = config.getInteger(TIMEOUT_MS_PROP);
		int threadCount = config.getThreadCount();
		int cacheSize = config.getInteger(CACHE_SIZE_PROP);
		maxResults = config.getInteger(MAX_RESULTS_PROP);

		// Misc
		diagnosticMode = config.getGlobalBoolean("diagnosticMode");
		// Security trimming turns on whenever the global key is present, whatever its value,
		// including "false".
		securityTrimmingEnabled = (config.getGlobal("enable_security_trimming") != null);

		// Selection criteria
		indexProjects = config.getBoolean(INDEX_PROJECTS_PROP, false);
		indexIssues = config.getBoolean(INDEX_ISSUES_PROP, true);
		indexComments = config.getBoolean(INDEX_COMMENTS_PROP, true);
		indexAttachments = config.getBoolean(INDEX_ATTACHMENTS_PROP, true);
		indexWorklogs = config.getBoolean(INDEX_WORKLOGS_PROP, false);

		// Init REST client
		if (jiraClient == null) {
			// No client was injected
			jiraClient = new JiraClientImpl(timeoutMillis, threadCount,
					diagnosticMode, cacheSize, baseURL);
		}

		// Init Metadata Util
		metadataUtil = new JiraMetadataUtil(diagnosticMode, dateFormatter);

		// Init Custom field util
		customFieldUtil = new JiraCustomFieldUtil(diagnosticMode);

		// Validate and extract rest URL
		jiraRestURL = jiraClient.validateAndSetRestURL(baseURL);
		logger.info("JIRA REST URL: {}", jiraRestURL);

		// Authentication
		boolean authenticationEnabled = (username != null && !username.isEmpty());
		logger.info("Username: {}", username);
		if (authenticationEnabled) {
			logger.info("Authentication enabled");
			authenticate();
		} else {
			logger.info("Authentication disabled");
		}

		logger.info("JiraFetcher created successfuly");

		// Patterns. Allowed characters: [a-z][A-Z][0-9]
		String projectBaseURL = "^.*\\/browse\\/[A-Z][A-Z0-9]+";
		projectPattern = Pattern.compile(projectBaseURL + "$");
		issuePattern = Pattern.compile(projectBaseURL + "-[a-zA-Z0-9]+$");
		commentPattern = Pattern.compile(projectBaseURL
				+ "-[a-zA-Z0-9]+\\?focusedCommentId=[0-9]+$");
		// An attachment URL needs a numeric ID segment followed by a non-empty file name segment.
		attachmentPattern = Pattern.compile("^.*\\/secure\\/attachment\\/[0-9]+\\/(.)+");
		worklogPattern = Pattern.compile(projectBaseURL
				+ "-[a-zA-Z0-9]+\\?focusedWorklogId=[0-9]+$");

		// Getting custom field names
		getIssueFields();
	}

	/**
	 * Any failure, including runtime errors, becomes a ComponentInitException naming only the base
	 * URL. The original cause is not attached.
	 */
	private void authenticate() throws ComponentInitException {
		try {
			jiraClient.authenticate(username, password);
			logger.info("Authentication successful");
		} catch (Throwable e) {
			throw new ComponentInitException("Can not authenticate against URL: "
					+ baseURL);
		}
	}

	public Content fetch(String originalURL, long lastModified, String restURL)
			throws Exception {

		logger.info("\nFetching\n\tOriginal URL : {} \n\tREST URL: {}", originalURL,
				restURL);

		// Returned only if the type switch below falls through. The known types either return
		// earlier or throw.
		Content content = new Content(originalURL, 0L, "Invalid content");

		// URL type
		TYPE urlType = getType(originalURL);
		if (diagnosticMode) {
			logger.info("URL: {}, type: {}", originalURL, urlType.name());
		}

		if (urlType == TYPE.UNKNOWN) {
			throw new IllegalArgumentException("Invalid JIRA URL: " + originalURL);
		}

		// The base URL yields only project links. Its content is marked "Discard base URL", so it
		// is never indexed itself.
		if (urlType == TYPE.INITIAL_URL) {
			// Base URL i.e. https://jiraURL/jira
			return fetchInitialURL(originalURL);
		}

		// REST URL
		if (restURL == null) {
			restURL = toRestURL(originalURL, urlType);
		}

		// Metadata and content
		switch (urlType) {
		case PROJECT:
			return fetchProject(originalURL, restURL, lastModified);

		case ISSUE:
			return fetchIssue(originalURL, restURL, lastModified);

		case COMMENT:
			return fetchComment(originalURL, restURL, lastModified);

		case ATTACHMENT:
			return fetchAttachment(originalURL, restURL, lastModified);

		case WORKLOG:
			return fetchWorklog(originalURL, restURL, lastModified);

		default:
			break;
		}

		logger.info("Unknown URL type: {}", restURL);
		return content;
	}

	// Base URL i.e. https://jiraURL/jira
	private Content fetchInitialURL(String url) throws Exception {

		// C: https://[url]
		if (diagnosticMode) {
			logger.info("Fetching Projects List: {}", url);
		}
		List<Map<String, Object>> data = jiraClient.getProjects();

		Content content = new Content(url, 0L, "Discard base URL");

		// Adding links: one per project
		addLinks(content, null, data, TYPE.INITIAL_URL);

		return content;
	}

	private Content fetchProject(String originalURL, String restURL, long oldLastModified)
			throws Exception {

		// C: https://[url]/browse/[project key]
		// L: https://[url]/browse/[issue key]-[issue ID]
		if (diagnosticMode) {
			logger.info("Fetching Project: {}", originalURL);
		}

		Map<String, Object> data = jiraClient.getProject(restURL);
		Content content = createContent(originalURL, restURL, data, oldLastModified,
				TYPE.PROJECT);

		if (content.getDiscardMessage() == null) {
			// Discard is not set: update document fields

			// Acls
			addACLs(content, data, (String) data.get("key"), TYPE.PROJECT);

			// Metadata: Content is passed as reference
			metadataUtil.setContentFromMetadata(data, content, TYPE.PROJECT);

			// Adding links: In order to fully index a project, all its issue
			// links are needed
			addLinks(content, data, null, TYPE.PROJECT);
		} else {
			logger.info("avoid metadata processing for url: {}", originalURL);
		}

		// Should we index projects contents?
		if (!indexProjects) {
			content.setDiscardMessage("Discard project document");
		}

		return content;
	}

	private Content fetchIssue(String userURL, String restURL, long oldLastModified)
			throws Exception {

		// C: https://[url]/browse/[project key]-[issue ID]
		// L: https://[url]/secure/attachment/[attachment ID]/[attachment file
		// name]
		// https://[url]/browse/[project key]-[issue ID]?focusedCommentId=[comment
		// ID]
		// https://[url]/browse/[project key]-[issue
		// ID]?focusedWorklogId=[worklog ID]
		if (diagnosticMode) {
			logger.info("Fetching Issue: {}", userURL);
		}

		Map<String, Object> data = jiraClient.getIssue(restURL);

		Content content = createContent(userURL, restURL, data, oldLastModified,
				TYPE.ISSUE);
		if (content.getDiscardMessage() == null) {
			// Discard is not set: update document fields

			// Acls
			addACLs(content, data, (String) data.get("key"), TYPE.ISSUE);

			// Add links: Attachments, comments and worklog
			addLinks(content, data, null, TYPE.ISSUE);

			// Break apart
			removeIssueComponents(data);

			// Metadata: Content is passed as reference
			metadataUtil.setContentFromMetadata(data, content, TYPE.ISSUE);
		}

		// Should we index issues contents?
		if (!indexIssues) {
			content.setDiscardMessage("Discard issue document");
		}

		return content;
	}

	private Content fetchComment(String userURL, String restURL, long oldLastModified)
			throws Exception {

		// C: https://[url]/browse/[project key]-[issue
		// ID]?focusedCommentId=[comment ID]
		if (diagnosticMode) {
			logger.info("Fetching Comment: {}", userURL);
		}

		Map<String, Object> data = jiraClient.getComment(restURL);

		Content content = createContent(userURL, restURL, data, oldLastModified,
				TYPE.COMMENT);

		if (content.getDiscardMessage() == null) {
			// Discard is not set: update document fields

			// Metadata: Content is passed as reference
			metadataUtil.setContentFromMetadata(data, content, TYPE.COMMENT);

			// Inherit the Acl of parent
			addParentIssueKey(userURL, content);
		}

		return content;
	}

	private void addParentIssueKey(String userURL, Content content)
			throws MalformedURLException {
		// Inherit ACLs from parent
		String parentIssueKey = JiraMetadataUtil.issueKeyFromJiraURL(userURL);

		if (parentIssueKey != null) {
			content.setString(
					JiraMetadataUtil.normalizeName("parent_issue_key"),
					parentIssueKey);
		}
	}

	private Content fetchAttachment(String userURL, String restURL, long oldLastModified)
			throws Exception {

		// C: https://[url]/secure/attachment/[attachment ID]/[attachment file
		// name]
		if (diagnosticMode) {
			logger.info("Fetching Attachment: {}", userURL);
		}

		Map<String, Object> data = jiraClient.getAttachment(restURL);

		Content content = createContent(userURL, restURL, data, oldLastModified,
				TYPE.ATTACHMENT);

		if (content.getDiscardMessage() == null) {
			// Discard is not set: update document fields

			// Metadata: Content is passed as reference
			metadataUtil.setContentFromMetadata(data, content, TYPE.ATTACHMENT);
		}

		return content;
	}

	private Content fetchWorklog(String userURL, String restURL, long oldLastModified)
			throws Exception {

		// C: https://[url]/browse/[project key]-[issue ID]?focusedWorklogId=[worklog
		// ID]
		if (diagnosticMode) {
			logger.info("Fetching Worklog: {}", userURL);
		}

		Map<String, Object> data = jiraClient.getWorklog(restURL);

		Content content = createContent(userURL, restURL, data, oldLastModified,
				TYPE.WORKLOG);
		if (content.getDiscardMessage() == null) {
			// Discard is not set: update document fields

			// Metadata: Content is passed as reference
			metadataUtil.setContentFromMetadata(data, content, TYPE.WORKLOG);

			// Inherit the Acl of parent
			addParentIssueKey(userURL, content);
		}

		return content;
	}

	@Override
	public void shutdown() {
		if (diagnosticMode) {
			logger.info("Calling Shutdown on JiraFetcher");
		}
		jiraClient.shutdown();
	}

	/**
	 * maxSizeBytes must be -1, meaning no limit, or positive. 0 and other negative values are
	 * rejected. minSizeBytes must be at least 0.
	 */
	public void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException {

		// At least one link is required
		String[] startLinks = testConfig.getGlobalStringArray("startLinks", null);
		if (startLinks == null || startLinks.length == 0) {
			throw new CrawlConfigException("startLinks", "At least one link is required");
		}

		// Only one start link is allowed
		if (startLinks.length > 1) {
			throw new CrawlConfigException("startLinks", "Only one Start link is allowed");
		}

		// Maximum size
		int maxSizeBytes = testConfig.getInteger(MAX_SIZE_BYTES_PROP);
		if (maxSizeBytes <= 0 && maxSizeBytes != -1) {
			throw new CrawlConfigException(MAX_SIZE_BYTES_PROP,
					"maxSizeBytes must be either -1 or > 0");
		}

		// Minimum Size
		int minSizeBytes = testConfig.getInteger(MIN_SIZE_BYTES_PROP);
		if (minSizeBytes < 0) {
			throw new CrawlConfigException(MIN_SIZE_BYTES_PROP,
					"minSizeBytes must be >= 0");
		}
	}

	// Convert a String date into long date in miliseconds
	private long stringDateToLong(String date) throws JiraException {
		try {
			return dateFormatter.parseDateTime(date).getMillis();
		} catch (Throwable t) {
			throw new JiraException(t.getMessage());
		}
	}

	// Return the type of user URL
	private TYPE getType(String url) {

		if (diagnosticMode) {
			logger.info("Getting type of url {}", url);
		}

		// Base URL i.e. https://jiraURL/jira
		if (url.equals(baseURL)) {
			return TYPE.INITIAL_URL;
		}

		// C: https://[base URL]/browse/[project key]
		if (projectPattern.matcher(url).matches()) {
			return TYPE.PROJECT;
		}

		// C: https://[base URL]/browse/[project key]-[issue ID]
		if (issuePattern.matcher(url).matches()) {
			return TYPE.ISSUE;
		}

		// C: https://[base URL]/browse/[project key]-[issue
		// ID]?focusedCommentId=[comment ID]
		if (commentPattern.matcher(url).matches()) {
			return TYPE.COMMENT;
		}

		// C:https://[base URL]/secure/attachment/[attachment ID]/[attachment file
		// name]
		if (attachmentPattern.matcher(url).matches()) {
			return TYPE.ATTACHMENT;
		}

		// C:https://[base URL]/browse/[project key]-[issue ID]?focusedWorklogId=[worklog
		// ID]
		if (worklogPattern.matcher(url).matches()) {
			return TYPE.WORKLOG;
		}

		return TYPE.UNKNOWN;
	}

	// Getting the date of last update for the given URL
	public long getLastModified(Map<String, Object> data, TYPE type)
			throws JiraException {

		if (diagnosticMode) {
			logger.info("Calling getLastModified: {}", data.get("self"));
		}

		// Default value
		long defaultTime = new DateTime(DateTimeZone.UTC).getMillis();

		switch (type) {
		case PROJECT:
		case INITIAL_URL:
			return defaultTime;

		case ISSUE:
			// The metadata utility extracts the issue's last update date
			String updatedDate = metadataUtil.getIssueLastModified(data);
			return (updatedDate == null) ? defaultTime : stringDateToLong(updatedDate);

		case COMMENT:
		case WORKLOG:
			String response = (String) data.get("updated");
			return (response != null) ? stringDateToLong(response) : defaultTime;

		case ATTACHMENT:
			response = (String) data.get("created");
			return (response != null) ? stringDateToLong(response) : defaultTime;
		}

		// Unknown type
		return defaultTime;
	}

	// Get the Body of user URL
	public byte[] read(Map<String, Object> data, TYPE type) throws Exception {

		if (diagnosticMode) {
			logger.info("Calling read: {}", data.get("self"));
		}

		byte[] response = "EMPTY BODY".getBytes();
		switch (type) {
		case PROJECT:
			// O:
			// http://localhost:8080/jira/rest/api/2/project/[project key]
			if (data.get("description") != null) {
				response = ((String) data.get("description")).getBytes();
			}
			break;
		case ISSUE:
			// O:
			// http://localhost:8080/jira/rest/api/2/issue/[issue key]-[issue
			// ID]
			Map<String, Object> fieldsMap = (Map<String, Object>) data.get("fields");
			if (fieldsMap != null && fieldsMap.get("description") != null) {
				response = ((String) fieldsMap.get("description")).getBytes();
			}
			break;
		case COMMENT:
			// O:
			// http://localhost:8080/jira/rest/api/2/issue/
			// [issue key]-[issue ID]/comment/[comment ID]
			response = ((String) data.get("body")).getBytes();
			break;
		case ATTACHMENT:
			// O:
			// http://localhost:8080/jira/rest/api/2/attachment/[attachment
			// ID]
			String attachmentContentURL = (String) data.get("content");
			if (attachmentContentURL == null) {
				throw new Exception("Attachment does not contain content URL:\n"
						+ data.toString());
			}
			response = jiraClient.getAttachmentBody(attachmentContentURL).getBytes();
			break;
		case WORKLOG:
			// O:
			// http://localhost:8080/jira/rest/api/2/issue/[issue key]-[issue
			// ID]/worklog/[worklog ID]
			response = ((String) data.get("comment")).getBytes();
			break;
		case INITIAL_URL:
			response = "Base URL body".getBytes();
			break;
		}

		return response;
	}

	private Content createContent(String userURL, String restURL,
			Map<String, Object> data, long lastModified, TYPE type) throws Exception {

		if (diagnosticMode) {
			logger.info("Creating content for: {}", (restURL == null) ? userURL
					: restURL);
		}

		// Result
		Content content = null;

		// Get last modified
		long newLastModified = getLastModified(data, type);

		// Check if Should we index
		if ((newLastModified != 0L) && (newLastModified == lastModified)) {
			// Unchanged!
			content = new Content(userURL, newLastModified, restURL, "Unmodified");
		} else {
			// Get content
			byte[] body = read(data, type);
			int length = body.length;

			// A maxSizeBytes of -1 (allowed by validateConfig) turns the upper limit off. For
			// example, with the default 32000, a 40000-byte body is replaced by the text " Too
			// large", while the real timestamp is kept.
			if (length > maxSizeBytes && maxSizeBytes > 0) {
				content = new Content(userURL, newLastModified, restURL,
						" Too large".getBytes());
			} else if (length < minSizeBytes) {
				content = new Content(userURL, newLastModified, restURL,
						" Too small".getBytes());
			} else {
				content = new Content(userURL, newLastModified, restURL, body);
			}
		}

		return content;
	}

	private void addLinks(Content content, Map<String, Object> entityDetails,
			List<Map<String, Object>> entityList, TYPE type) throws Exception {

		List<String> links = new ArrayList<String>();
		switch (type) {
		case PROJECT:
			// Get all issues for the project key
			// First get the project name
			String projectName = content.getFirstString("name_s");
			if (projectName == null) {
				throw new JiraException("Invalid project name");
			}

			// Second: Index issues
			// Map: Key -> ID
			Map<String, String> issues = jiraClient.getProjectIssues(projectName,
					maxResults);
			for (Map.Entry<String, String> entry : issues.entrySet()) {
				links.add(toJiraURL(entry.getValue(), null, TYPE.ISSUE));
			}
			break;
		case ISSUE:
			links = getIssueLinks(entityDetails);
			break;
		case INITIAL_URL:
			// Get all project keys and names
			Map<String, String> projectkeys = metadataUtil.getProjectsKeys(entityList);
			for (Map.Entry<String, String> entry : projectkeys.entrySet()) {
				// C: https://[url]/browse/[project key]
				links.add(toJiraURL(entry.getValue(), null, TYPE.PROJECT));
			}
			break;
		}

		// Set links
		content.setLinks(links);

		// Log links
		if (diagnosticMode) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("\nAdding links: ");
			for (String link : links) {
				stringBuilder.append("\n\t").append(link);
			}
			logger.info(stringBuilder.toString());
		}
	}

	private List<String> getIssueLinks(Map<String, Object> data) throws Exception {
		// C: https://[url]/browse/[project key]-[issue ID]
		// L: https://[url]/secure/attachment/[attachment ID]/[attachment
		// file
		// name]
		// https://[url]/browse/[project key]-[issue
		// ID]?focusedCommentId=[comment ID]
		// https://[url]/browse/[project key]-[issue
		// ID]?focusedWorklogId=[worklog ID]
		List<String> links = new ArrayList<String>();

		if (indexAttachments) {
			Map<String, String> attachmentsLinks = metadataUtil
					.getIssueAttachmentLinks(data);
			// The attachment map's value is the attachment ID and its key is the file name, giving
			// "base/secure/attachment/[ID]/[file name]".
			for (Map.Entry<String, String> entry : attachmentsLinks.entrySet()) {
				// Write into links: Attach ID and file name
				String link = toJiraURL(entry.getValue(), entry.getKey(),
						TYPE.ATTACHMENT);
				if (link != null) {
					links.add(link);
				}
			}
		}

		// Process ID
		String issueKey = (String) data.get("key");
		if (issueKey == null) {
			throw new Exception("Invalid issue key");
		}

		if (indexComments) {
			Map<String, String> commentsLinks = metadataUtil.getIssueCommentLinks(data);
			for (Map.Entry<String, String> entry : commentsLinks.entrySet()) {
				// Write into links: Issue ID and comment ID
				String link = toJiraURL(issueKey, entry.getValue(), TYPE.COMMENT);
				if (link != null) {
					links.add(link);
				}
			}
		}

		if (indexWorklogs) {
			Map<String, String> worklogsLinks = metadataUtil.getIssueWorklogLinks(data);
			for (Map.Entry<String, String> entry : worklogsLinks.entrySet()) {
				// Write into links: Issue ID and worklog ID
				String link = toJiraURL(issueKey, entry.getValue(), TYPE.WORKLOG);
				if (link != null) {
					links.add(link);
				}
			}
		}

		return links;
	}

	// Generate valid JIRA user URLs
	private String toJiraURL(String mainEntityIdOrKey, String subEntityIdOrKey,
			TYPE toType) throws Exception {
		if (mainEntityIdOrKey == null || mainEntityIdOrKey.isEmpty()) {
			throw new Exception("Invalid key or ID: " + mainEntityIdOrKey);
		}

		String jiraURL = null;
		switch (toType) {
		case PROJECT:
		case ISSUE:
			// C: http://[url]/browse/[project or issue key]
			jiraURL = new StringBuilder().append(baseURL).append("/browse").append("/")
					.append(mainEntityIdOrKey).toString();
			break;
		case COMMENT:
		case WORKLOG:
			// C:
			// https://[url]/browse/[issue key]-[issue ID]?focusedCommentId=[comment
			// ID]
			// C:
			// https://[url]/browse/[project key]-[issue
			// ID]?focusedWorklogId=[worklog ID]
			jiraURL = new StringBuilder().append(baseURL).append("/browse").append("/")
					.append(mainEntityIdOrKey).append("?")
					.append((toType == TYPE.COMMENT) ? "focusedCommentId="
							: "focusedWorklogId=").append(subEntityIdOrKey).toString();
			break;
		case ATTACHMENT:
			// C:https://[url]/secure/attachment/[attachment
			// ID]/[attachment file
			// name]
			jiraURL = new StringBuilder().append(baseURL).append("/secure").append("/")
					.append("attachment").append("/").append(mainEntityIdOrKey)
					.append("/").append(subEntityIdOrKey).toString();
			break;
		}

		if (diagnosticMode) {
			logger.info("Generated JIRA URL: {}", jiraURL);
		}

		return jiraURL;
	}

	private String toRestURL(String userURL, TYPE type) throws Exception {
		String restURL = null;
		switch (type) {
		case PROJECT:
			// C: http://[url]/browse/[project key]
			restURL = new StringBuilder().append(jiraRestURL).append("/project")
					.append("/").append(extractLatestValueFrom(userURL, "/")).toString();
			break;
		case ISSUE:
			// C: http://[url]/browse/[issue key]
			restURL = new StringBuilder().append(jiraRestURL).append("/issue").append("/")
					.append(extractLatestValueFrom(userURL, "/")).toString();
			break;
		case COMMENT:
		case WORKLOG:
			// C:
			// https://[url]/browse/[issue key]-[issue ID]?focusedCommentId=[comment
			// ID]
			// C:
			// https://[url]/browse/[issue key]-[issue ID]?focusedWorklogId=[worklog
			// ID]

			// Extract issue key
			int start = userURL.lastIndexOf("/");
			int end = userURL.indexOf("?");
			if (start == -1 || end == -1) {
				throw new Exception("Can not find issue key on url: " + userURL);
			}

			String issueKey = userURL.substring(start + 1, end);
			String commentId = extractLatestValueFrom(userURL, "=");

			restURL = new StringBuilder()
					.append(jiraRestURL)
					.append("/issue")
					.append("/")
					.append(issueKey)
					.append((type == TYPE.COMMENT) ? "/comment" : "/worklog")
					.append("/").append(commentId).toString();
			break;
		case ATTACHMENT:
			// C:
			// https://[base
			// URL]/secure/attachment/[attachment
			// ID]/[attachment file name]
			String substring = userURL.substring(0, userURL.lastIndexOf("/"));
			String attachmentId = extractLatestValueFrom(substring, "/");

			restURL = new StringBuilder().append(jiraRestURL).append("/attachment")
					.append("/").append(attachmentId).toString();
		}

		if (diagnosticMode) {
			logger.info("URL transformed , from: {}, to: {}", userURL, restURL);
		}

		return restURL;
	}

	/**
	 * Returns the text after the last delimiter. It throws if the delimiter is absent or if it
	 * ends the string, for example "base/browse/" with "/".
	 */
	private String extractLatestValueFrom(String userURL, String delimiter)
			throws Exception {
		int delimiterIndex = userURL.lastIndexOf(delimiter);
		if (delimiterIndex == -1) {
			throw new Exception("Can not find \"" + delimiter + "\" in " + userURL);
		}

		String projectKey = userURL.substring(delimiterIndex + 1, userURL.length());
		if (projectKey == null || projectKey.isEmpty()) {
			throw new Exception("Can not extract project key from " + userURL);
		}

		return projectKey;
	}

	/**
	 * Does nothing unless security trimming is on. Only projects and issues get an "acl_ss" field;
	 * other types leave the set empty. For issues, the same users are also copied onto the nested
	 * attachments, comments and worklogs.
	 */
	private void addACLs(Content content, Map<String, Object> contentData,
			String projectOrIssueKey, TYPE type) throws Exception {
		// Security trimming disabled
		if (!securityTrimmingEnabled) {
			if (diagnosticMode) {
				logger.info("Security trimming disabled, acl_ss field will not be added");
			}
			return;
		}

		// Add the acl_ss field
		Set<String> authorizedUsers = new HashSet<String>();
		switch (type) {
		case PROJECT:
			authorizedUsers = jiraClient.getAuthorizedUsersForProject(projectOrIssueKey,
					maxResults);
			break;
		case ISSUE:
			authorizedUsers = jiraClient.getAuthorizedUsersForIssue(projectOrIssueKey,
					maxResults);

			// Acls from issues are applied also to its attachments, comments and worklogs.
			addAuthorizedUsersToIssueComponents(contentData, authorizedUsers);
		}

		if (diagnosticMode) {
			logger.info("Setting authorized users to {} {}: {}", type.name(),
					projectOrIssueKey, authorizedUsers);
		}

		content.setField(new Content.Field("acl_ss",
				authorizedUsers, Set.class));
	}

	/**
	 * Mutates the nested attachment, comment and worklog maps inside issueData in place, storing
	 * the issue's user set under "temporal_acl_ss" on each entry. Every entry shares the same Set
	 * instance. A missing "fields", list or page is skipped silently.
	 */
	private void addAuthorizedUsersToIssueComponents(Map<String, Object> issueData,
			Set<String> authorizedUsers) {
		// Authorized users
		if (diagnosticMode) {
			logger.info("Setting issue authorized users: {}", authorizedUsers);
		}

		// Issue
		Map<String, Object> fieldsMap = (Map<String, Object>) issueData
				.get("fields");
		if (fieldsMap == null) {
			logger.info("The issue has no fields so authorized users cannot be added");
			return;
		}

		// Attachment. Apply the same authorization to every single attachment
		List<Map<String, Object>> attachmentList = (List<Map<String, Object>>) fieldsMap
				.get("attachment");
		if (attachmentList != null) {
			for (Map<String, Object> currentAttachment : attachmentList) {
				currentAttachment.put("temporal_acl_ss",
						authorizedUsers);
			}
		}

		// Comments
		Map<String, Object> commentPage = (Map<String, Object>) fieldsMap
				.get("comment");
		if (commentPage != null) {
			List<Map<String, Object>> commentsList = (List<Map<String, Object>>) commentPage
					.get("comments");

			if (commentsList != null) {
				for (Map<String, Object> currentComment : commentsList) {
					currentComment.put("temporal_acl_ss",
							authorizedUsers);
				}
			}
		}

		// Worklogs
		Map<String, Object> worklogPage = (Map<String, Object>) fieldsMap
				.get("worklog");
		if (worklogPage != null) {
			List<Map<String, Object>> worklogsList = (List<Map<String, Object>>) worklogPage
					.get("worklogs");

			if (worklogsList != null) {
				for (Map<String, Object> currentWorklog : worklogsList) {
					currentWorklog.put("temporal_acl_ss",
							authorizedUsers);
				}
			}
		}
	}

	/**
	 * Custom field names are loaded once at init. Any failure aborts init, keeping the original
	 * exception as the cause.
	 */
	private void getIssueFields() throws ComponentInitException {
		// Retrieve all custom field names with aliases. This information is
		// needed for post processing
		try {
			// Call REST API
			List<Map<String, Object>> fieldsData = jiraClient.getCustomFields();

			// Process fields
			metadataUtil.setCustomFieldMap(customFieldUtil.processFields(fieldsData));
		} catch (Throwable t) {
			throw new ComponentInitException(t.getMessage(), t);
		}
	}

	/**
	 * Strips attachments, comments and worklogs from the issue data, so the issue's own metadata
	 * holds only its own fields; each of those sub-entities is fetched as a separate document
	 * through its link. This must run after addACLs and addLinks, which both read these lists, and
	 * before setContentFromMetadata, which should not see them.
	 */
	private void removeIssueComponents(Map<String, Object> issueData) {
		Map<String, Object> fieldsMap = (Map<String, Object>) issueData
				.get("fields");
		if (fieldsMap == null) {
			if (diagnosticMode) {
				logger.info("Issue without fields field");
			}

			return;
		}

		// Remove components
		fieldsMap.remove("attachment");
		fieldsMap.remove("comment");
		fieldsMap.remove("worklog");
	}
}
