/*
 * Crawls GitHub through its REST API, turning each crawl URL into a Content document with child
 * links and embedded items. init, or validateConfig, first loads settings through initProperties;
 * init then builds the client and the GitHubService that the fetch methods call. fetch matches the
 * URL path after baseUrl against the patterns to pick organization, repository, branch, commit,
 * folder, pull request or issue (or "-" for the signed-in user), then hands a FieldsWrapper to the
 * matching fetch method. Most of these methods send a conditional request with the ETag kept in
 * the stored signature and rebuild the signature with the new ETag and item counts. On a
 * not-modified answer they return a placeholder that keeps the old date. The per-thread
 * GitHubType, the seen-commit cache and the login-name cache are the state shared across calls.
 */
package crawler.fetch.impl.github;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.reflect.TypeToken;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.EmbeddedContent;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.common.github.client.GitHubClient;
import crawler.common.github.client.impl.DefaultGitHubClientImpl;
import crawler.common.github.exception.GitHubException;
import crawler.common.github.exception.GitHubNotModifiedException;
import crawler.common.github.service.GitHubService;
import crawler.common.github.signature.GitHubBranchSignature;
import crawler.common.github.signature.GitHubCommitSignature;
import crawler.common.github.signature.GitHubIssueSignature;
import crawler.common.github.signature.GitHubRepositorySignature;
import crawler.common.github.signature.GitHubSignature;
import crawler.common.github.util.GitHubConstants;
import crawler.common.github.util.GitHubType;
import crawler.common.github.util.SignatureHelper;
import crawler.common.github.util.UrlsBuilder;
import crawler.common.github.wrapper.FieldsWrapper;
import crawler.common.github.wrapper.UrlsWrapper;
import crawler.fetch.Fetcher;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//This class is the backbone of GitHub content fetcher plugin.
public class GitHubFetcher implements Fetcher {

    private static final Logger LOG = LoggerFactory.getLogger(GitHubFetcher.class);

    /**
     * Each constant names a config key. initProperties reads these keys through their literal
     * strings rather than through the constants, so changing a value here must be matched there.
     */
    @Property(title = "GitHub Base URL", type = Property.Type.STRING, defaultValue = "https://github.com")
    public static final String GITHUB_BASE_URL_PROP = "github_base_url";

    /**
     * Besides choosing the enterprise service, this flag is the only way validateConfig allows
     * fetchThreads above 1, and it gates the self-signed certificate option.
     */
    @Property(title = "GitHub Enterprise", type = Property.Type.BOOLEAN, defaultValue = "false")
    public static final String GITHUB_ENTERPRISE = "github_enterprise";

    @Property(title = "GitHub username", type = Property.Type.STRING, defaultValue = "__EMPTY__")
    public static final String GITHUB_USERNAME_PROP = "github_username";

    /**
     * Password and token are both optional on their own: createGitHubClient uses the token when it
     * is non-empty, and otherwise needs both username and password.
     */
    @Property(title = "GitHub password", type = Property.Type.SECRET, defaultValue = "__EMPTY__")
    public static final String GITHUB_PASSWORD_PROP = "github_password";

    @Property(title = "GitHub oAuth Token", type = Property.Type.SECRET, defaultValue = "__EMPTY__")
    public static final String GITHUB_OAUTH_TOKEN_PROP = "github_oauth_token";

    /**
     * Only takes effect when github_enterprise is also true, because initProperties ANDs the two
     * values.
     */
    @Property(title = "Accept self signed SSL certificate", type = Property.Type.BOOLEAN, defaultValue = "true")
    public static final String GITHUB_ACCEPT_SELF_SIGNED_SSL_CERTIFICATE = "github_accept_self_signed_ssl_certificate";

    /**
     * Turning this off does not stop branch links from being followed. fetchRepository still lists
     * branches so that fetchBranch can reach commits, and fetchBranch then marks the branch
     * document as discarded.
     */
    @Property(title = "Branches", type = Property.Type.BOOLEAN, defaultValue = "false")
    public static final String BRANCHES = "branches";

    @Property(title = "Commits", type = Property.Type.BOOLEAN, defaultValue = "true")
    public static final String COMMITS = "commits";

    /**
     * Enabling diffs also makes fetchBranch collect commit links even when commits is off, since
     * fetchBranch tests commits || commitDiffs.
     */
    @Property(title = "Commit diffs", type = Property.Type.BOOLEAN, defaultValue = "false")
    public static final String COMMIT_DIFFS = "commit_diffs";

    @Property(title = "Commit comments", type = Property.Type.BOOLEAN, defaultValue = "false")
    public static final String COMMIT_COMMENTS = "commit_comments";

    /**
     * When on, fetchRepository downloads the root files into embedded items and adds root folders
     * as links, which fetchContent then handles.
     */
    @Property(title = "Content (blobs)", type = Property.Type.BOOLEAN, defaultValue = "false")
    public static final String BLOBS = "blobs";

    @Property(title = "Pull requests", type = Property.Type.BOOLEAN, defaultValue = "true")
    public static final String PULL_REQUESTS = "pull_requests";

    @Property(title = "Pull request comments", type = Property.Type.BOOLEAN, defaultValue = "false")
    public static final String PULL_REQUEST_COMMENTS = "pull_request_comments";

    @Property(title = "Issues", type = Property.Type.BOOLEAN, defaultValue = "true")
    public static final String ISSUES = "issues";

    @Property(title = "Issue comments", type = Property.Type.BOOLEAN, defaultValue = "false")
    public static final String ISSUE_COMMENTS = "issue_comments";

    /**
     * Tags, milestones, collaborators and releases are not crawled as separate URLs.
     * fetchRepository embeds them in the repository document.
     */
    @Property(title = "Tags", type = Property.Type.BOOLEAN, defaultValue = "false")
    public static final String TAGS = "tags";

    @Property(title = "Milestones", type = Property.Type.BOOLEAN, defaultValue = "false")
    public static final String MILESTONES = "milestones";

    @Property(title = "Collaborators", type = Property.Type.BOOLEAN, defaultValue = "false")
    public static final String COLLABORATORS = "collaborators";

    @Property(title = "Releases", type = Property.Type.BOOLEAN, defaultValue = "false")
    public static final String RELEASES = "releases";

    /**
     * Thread to hold the url type that being processed
     */
    private ThreadLocal<GitHubType> urlsThreadLocal = new ThreadLocal<GitHubType>();

    /**
     * Null until init or validateCredentials runs; shutdown checks for that.
     */
    private GitHubService service;

    /**
     * Set either by the one-argument constructor or by createGitHubClient. Only a client built by
     * createGitHubClient is handed urlsThreadLocal and lastModifiedFormatter.
     */
    private GitHubClient client;

    /**
     * validateLinks replaces this array with the trimmed, de-duplicated, sorted set when more than
     * one link is configured.
     */
    private String[] startLinks;
    private boolean enterprise;
    private boolean acceptSelfSigned;

    /**
     * init strips one trailing slash, because fetch takes the path with
     * substring(baseUrl.length()) and the patterns expect it to start with "/".
     */
    private String baseUrl;
    private String username;
    private String password;
    private String oauthToken;
    /**
     * Tells getPaginatedRequests how to read each page. UrlsWrapper pages yield URL strings that
     * become links, while listOfMapType pages yield raw JSON objects that become embedded items.
     */
    private Type urlWrapperType;

    private Type listOfMapType;

    /**
     * Kept from init so that isLegaLink can reach the link checker during fetches.
     */
    private CrawlConfig.View<Fetcher> config;

    private boolean diagnosticMode;

    /**
     * Holds commit SHAs already listed by any branch, bounded to 10000 entries. Evicted SHAs can
     * be listed again by a later branch.
     */
    private final Cache<String, Boolean> seen = CacheBuilder.newBuilder()
            .maximumSize(10000).build();

    /**
     * Maps a GitHub login to its profile name, or to Optional.absent() when the profile has no
     * name. Caching the absent result keeps nameless logins from causing a user API call each time
     * they appear.
     */
    private final Cache<String, Optional<String>> loginToUsernameCache = CacheBuilder.newBuilder()
            .maximumSize(5000).build();

    // CONFIG Options
    private boolean branches;
    private boolean commits;
    private boolean commitDiffs;
    private boolean commitComments;
    private boolean blobs;
    private boolean pullRequests;
    private boolean pullRequestComments;
    private boolean issues;
    private boolean issueComments;
    private boolean tags;
    private boolean milestones;
    private boolean collaborators;
    private boolean releases;

    // this is a flag to make sure fetchUser adds the repository and organization links only once
    private boolean fetchUser = false;

    // Date formats
    private final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /**
     * Reads HTTP header dates such as Last-Modified (day name, day, month name, year, time, zone).
     * It is also handed to the client built in createGitHubClient.
     */
    private final DateTimeFormatter lastModifiedFormatter = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss z");

    // URL patterns
    private final String OWNER_REGEX = "([a-zA-Z0-9-_]+)";
    private final String REPO_REGEX = "([a-zA-Z0-9-_]+)";
    /**
     * All patterns are applied with Matcher.matches(), so the whole path must fit. "/acme/widgets"
     * fails this one and matches REPO_PATTERN.
     */
    private final Pattern ORGANIZATION_PATTERN = Pattern.compile("/" + OWNER_REGEX);
    private final Pattern REPO_PATTERN = Pattern.compile("/" + OWNER_REGEX + "/" + REPO_REGEX);
    /**
     * The branch group allows dots but no slash. "/acme/widgets/tree/v1.2" is a branch, while
     * "/acme/widgets/tree/v1.2/docs" falls through to CONTENT_FOLDER_PATTERN.
     */
    private final Pattern BRANCH_PATTERN = Pattern.compile("/" + OWNER_REGEX + "/" + REPO_REGEX + "/tree/([a-zA-Z0-9-_.]+)");
    private final Pattern COMMIT_PATTERN = Pattern.compile("/" + OWNER_REGEX + "/" + REPO_REGEX + "/commit/([a-zA-Z0-9]+)");
    /**
     * The leading ".*" lets the pattern match a full URL including host, as handed to the stop
     * handler in fetchBranch. Group 3 is still the SHA.
     */
    private final Pattern FULL_COMMIT_PATTERN = Pattern.compile(".*/" + OWNER_REGEX + "/" + REPO_REGEX + "/commit/([a-zA-Z0-9]+)");
    /**
     * Group 3 is the branch and group 4 is the folder path, which may contain further slashes.
     */
    private final Pattern CONTENT_FOLDER_PATTERN = Pattern.compile("/" + OWNER_REGEX + "/" + REPO_REGEX + "/tree/([a-zA-Z0-9-_.]+)/(.+)");
    private final Pattern PULL_REQUEST_PATTERN = Pattern.compile("/" + OWNER_REGEX + "/" + REPO_REGEX + "/pull/([0-9]+)");
    private final Pattern ISSUES_PATTERN = Pattern.compile("/" + OWNER_REGEX + "/" + REPO_REGEX + "/issues/([0-9]+)");

    public GitHubFetcher() {
    }

    /**
     * Lets a ready client be supplied; init and validateCredentials then skip createGitHubClient.
     */
    public GitHubFetcher(GitHubClient client) {
        this.client = client;
    }

    @Override
    public void init(CrawlConfig.View<Fetcher> config) throws ComponentInitException {
        this.config = config;

        // Must run before the baseUrl trim and client creation, since both read fields that this
        // call sets.
        initProperties(config);

        if (baseUrl.endsWith("/")) {
            // Example: a base ending in "/" loses it, so a crawl URL of base + "/acme" yields the
            // match path "/acme".
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }

        if (client == null) {
            createGitHubClient();
        }

        // The anonymous TypeToken subclasses capture the generic types at runtime. The list type
        // must exist before the GitHubService below is built, because the service takes it.
        urlWrapperType = new TypeToken<UrlsWrapper>() {
        }.getType();
        listOfMapType = new TypeToken<List<Map<String, Object>>>() {
        }.getType();
        service = new GitHubService(client, enterprise, baseUrl, listOfMapType);
    }

    /**
     * Create the GitHub client always give preference to oauth
     *
     * @throws ComponentInitException
     */
    private void createGitHubClient() throws ComponentInitException {
        // The token wins whenever it is non-empty; username and password are then ignored.
        if (!oauthToken.isEmpty()) {
            if (diagnosticMode) {
                LOG.info("Creating GitHubClient using access token");
            }
            client = new DefaultGitHubClientImpl(oauthToken, acceptSelfSigned, urlsThreadLocal, lastModifiedFormatter);
        } else {

            // Without a token, both username and password are required. An empty value from the
            // config default counts as missing.
            if (username.isEmpty() || password.isEmpty()) {
                throw new ComponentInitException("Unable to create a GithubClient since there are no credentials or OAuth token");
            }
            if (diagnosticMode) {
                LOG.info("Creating GitHubClient using credentials");
            }

            client = new DefaultGitHubClientImpl(username, password, acceptSelfSigned, urlsThreadLocal, lastModifiedFormatter);
        }
    }

    private void initProperties(CrawlConfig.View<Fetcher> config) {
        // startLinks and diagnosticMode are read from the global section, while the rest come from
        // this fetcher's own config view.
        startLinks = config.getGlobalStringArray("startLinks");
        username = config.getString("github_username", "");
        password = config.getString("github_password", "");
        oauthToken = config.getString("github_oauth_token", "");
        baseUrl = config.getString("github_base_url");
        enterprise = config.getBoolean("github_enterprise");
        // The self-signed option only counts for enterprise hosts; for other hosts
        // acceptSelfSigned stays false whatever is configured.
        acceptSelfSigned = enterprise && config.getBoolean("github_accept_self_signed_ssl_certificate");
        diagnosticMode = config.getGlobalBoolean("diagnosticMode");
        branches = config.getBoolean("branches");
        commits = config.getBoolean("commits");
        commitDiffs = config.getBoolean("commit_diffs");
        commitComments = config.getBoolean("commit_comments");
        blobs = config.getBoolean("blobs");
        pullRequests = config.getBoolean("pull_requests");
        pullRequestComments = config.getBoolean("pull_request_comments");
        issues = config.getBoolean("issues");
        issueComments = config.getBoolean("issue_comments");
        tags = config.getBoolean("tags");
        milestones = config.getBoolean("milestones");
        collaborators = config.getBoolean("collaborators");
        releases = config.getBoolean("releases");
    }

    @Override
    public void shutdown() {
        // service is null if neither init nor validateCredentials ran, so there is nothing to shut
        // down.
        if (null != service) {
            service.shutdown();
        }
    }

    /**
     * We're trying to mimic the workings of curl http://api.github.com/user
     * username password.
     *
     * @param config
     * @throws crawler.common.config.CrawlConfigException
     */
    private void validateCredentials(CrawlConfig.View config) throws CrawlConfigException {
        try {
            // create a client if it's not set. When mocking the client will be set.
            if (client == null) {
                createGitHubClient();
            }
            // Replaces any existing service so the checks below and validateLinksReachability use
            // the freshly created client.
            service = new GitHubService(client, enterprise, baseUrl, listOfMapType);

            String authenticationURL = UrlsBuilder.buildUserApiUrl(service.getApiUrl());
            LOG.info("Performing credentials verification to URL: {}", authenticationURL);
            // A plain GET of the authenticated user endpoint. The response is discarded; only the
            // absence of an exception counts as valid credentials.
            client.executeGetRequest(authenticationURL, null, GitHubConstants.MAP_TYPE);

            LOG.info("Credentials are valid");
        } catch (Throwable e) {
            LOG.error("Error while validating credentials: " + e.getMessage(), e);
            // Any failure, including client creation, becomes a CrawlConfigException on the
            // Credentials field carrying the original message.
            throw new CrawlConfigException("Credentials", e.getMessage());
        }
    }

    public void validateLinks() throws CrawlConfigException {
        // With zero or one link, none of the checks below run and startLinks is kept exactly as
        // configured.
        if (startLinks.length <= 1) {
            return;
        }
        // startLinks need to be in a format that we can use, so that it doesn't
        // overlap each other
        Set<String> linksSet = new TreeSet<String>();
        for (String startLink : startLinks) {
            // Every link must start with baseUrl, except the "-" marker that stands for the
            // authenticated user.
            if (!startLink.startsWith(baseUrl) && !startLink.equals("-")) {
                // invalid startlink
                throw new CrawlConfigException("startLinks", baseUrl + " must be prefix of " + startLink);
            }

            // remove the trailing /
            if (startLink.endsWith("/")) {
                // Trailing slash and surrounding spaces are removed before the duplicate check, so
                // two spellings of one link count as duplicates.
                startLink = startLink.substring(0, startLink.length() - 1);
            }

            startLink = startLink.trim();

            // Example: "X/acme/" and "X/acme" both normalize to "X/acme", and the second one
            // raises the duplicate error.
            if (linksSet.contains(startLink)) {
                throw new CrawlConfigException("startLinks", "Duplicated startlink: " + startLink);
            }
            linksSet.add(startLink);

        }// end startlinks loop

        // make sure user doesn't have any other links other than "-"
        if (linksSet.contains("-") && linksSet.size() > 1) {
            // "-" crawls the user together with their repositories and organizations, so it must
            // be the only start link.
            throw new CrawlConfigException("startLinks", "Cannot crawl other Github objects when user is selected");
        }

        // The TreeSet is sorted, so a link that extends another follows it. Each link is compared
        // only with the one before it. Example: "X/acme" then "X/acme/widgets" fails because the
        // second starts with the first.
        Iterator<String> linksIterator = linksSet.iterator();
        String baseLink = linksIterator.next();
        while (linksIterator.hasNext()) {
            String currentStartLink = linksIterator.next();
            if (currentStartLink.startsWith(baseLink)) {
                throw new CrawlConfigException("startLinks", currentStartLink + " is contained in " + baseLink);
            }
            baseLink = currentStartLink;
        }

        // The sorted, normalized set becomes the working list used by validateLinksReachability.
        startLinks = linksSet.toArray(new String[0]);

    }

    /**
     * Validate the startlinks are accessible
     */
    private void validateLinksReachability() throws CrawlConfigException {
        // make all the startlinks are valid ones
        for (String startLink : startLinks) {
            // we match based on url not including base url, so that we can
            // match based on the pattern
            // easily
            String startLinkApiUrl;
            if (startLink.equals("-")) {
                // The user marker is checked against the authenticated user API URL.
                startLinkApiUrl = UrlsBuilder.buildUserApiUrl(service.getApiUrl());
            } else {
                // Strips baseUrl so the patterns see only the path. Example: base +
                // "/acme/widgets" gives "/acme/widgets", which fails BRANCH_PATTERN and matches
                // REPO_PATTERN.
                String matchUrl = startLink.substring(baseUrl.length(), startLink.length());

                FieldsWrapper fieldsWrapper = new FieldsWrapper();
                fieldsWrapper.apiUrl = service.getApiUrl();

                Matcher matcher;
                if ((matcher = validatePattern(BRANCH_PATTERN, matchUrl)) != null) {
                    fieldsWrapper.owner = matcher.group(1);
                    fieldsWrapper.repository = matcher.group(2);
                    fieldsWrapper.branch = matcher.group(3);
                    startLinkApiUrl = UrlsBuilder.buildBranchApiUrl(fieldsWrapper);
                } else if ((matcher = validatePattern(REPO_PATTERN, matchUrl)) != null) {
                    fieldsWrapper.owner = matcher.group(1);
                    fieldsWrapper.repository = matcher.group(2);
                    startLinkApiUrl = UrlsBuilder.buildRepositoryApiUrl(fieldsWrapper);
                } else if ((matcher = validatePattern(ORGANIZATION_PATTERN, matchUrl)) != null) {
                    fieldsWrapper.owner = matcher.group(1);
                    startLinkApiUrl = UrlsBuilder.buildOrganizationApiUrl(fieldsWrapper);
                } else {
                    // Only branch, repository, organization and "-" links are accepted as start
                    // links. Commit, folder, pull request and issue URLs are rejected here even
                    // though fetch can handle them.
                    throw new CrawlConfigException("startLinks", "Invalid startlink pattern for: " + startLink);
                }
            }

            try {
                // Reaching the API URL is the only check; the returned metadata is not inspected.
                service.getMetadata(startLinkApiUrl);
            } catch (Throwable e) {
                LOG.error("Error when validating startlink " + startLink, e);
                throw new CrawlConfigException("startLinks", "Invalid startlink: " + startLink);
            }

        }// end startlinks loop

    }

    /**
     * The following checks are done validateLinks validateCredentials
     * validateLinksReachability
     */
    @Override
    public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {
        initProperties(config);

        // For accounts without enterprise, any fetchThreads value above 1 is rejected before any
        // network call.
        int fetchThreads = config.getGlobalInteger("fetchThreads");
        if (!enterprise && fetchThreads > 1) {
            throw new CrawlConfigException("fetchThreads", "fetchThreads must be 1 for non-GitHub-Enterprise (github.com) account, " + fetchThreads);
        }
        // Order matters. validateCredentials builds the service that validateLinksReachability
        // calls, and validateLinks normalizes startLinks before reachability reads them.
        validateCredentials(config);
        validateLinks();
        validateLinksReachability();
    }

    /**
     * Returns the matcher only on a full match, so callers can test for null and read groups in
     * one step.
     */
    private Matcher validatePattern(Pattern pattern, String url) {
        Matcher matcher = pattern.matcher(url);
        if (matcher.matches()) {
            return matcher;
        }
        return null;
    }

    /**
     * With no link checker configured, every URL is treated as legal.
     */
    private boolean isLegaLink(String url) {
        return !config.hasLinkChecker()
                || config.getLinkChecker().isLegalLink(url);
    }

    /**
     * Crawler call this method with url, crawler's globally used lastModified in db
     * and signature stored in db, also one important fact: the signature is get
     * from previous processed url of this link. So it will be null if this is first
     * time of the process.
     */
    @Override
    public Content fetch(String url, long oldLastModified, String signature) throws Exception {

        // The user marker bypasses pattern matching. The REPOSITORY type is set for the user
        // lookup and always removed afterwards, even when fetchUser throws.
        if (url.equals("-")) {
            try {
                urlsThreadLocal.set(GitHubType.REPOSITORY);
                return fetchUser(oldLastModified, signature);
            } finally {
                urlsThreadLocal.remove();
            }

        }

        // by default it will be null;
        Content content = null;

        // Patterns are tried from shortest to longest path. Example: "/acme/widgets/pull/7" fails
        // organization, repository, branch, commit and folder and matches PULL_REQUEST_PATTERN,
        // giving owner acme, repository widgets and number 7.
        GitHubType type = null;
        Matcher matcher = null;
        FieldsWrapper fieldsWrapper = new FieldsWrapper();

        // match on the path after the base url
        String matchUrl = url.substring(baseUrl.length(), url.length());

        // there are couple of patterns available for Github
        if ((matcher = validatePattern(ORGANIZATION_PATTERN, matchUrl)) != null) {
            type = GitHubType.ORGANIZATION;

        } else if ((matcher = validatePattern(REPO_PATTERN, matchUrl)) != null) {
            type = GitHubType.REPOSITORY;

        } else if ((matcher = validatePattern(BRANCH_PATTERN, matchUrl)) != null) {
            type = GitHubType.BRANCH;

        } else if ((matcher = validatePattern(COMMIT_PATTERN, matchUrl)) != null) {
            type = GitHubType.COMMIT;
        } else if ((matcher = validatePattern(CONTENT_FOLDER_PATTERN, matchUrl)) != null) {
            type = GitHubType.CONTENT;
        } else if ((matcher = validatePattern(PULL_REQUEST_PATTERN, matchUrl)) != null) {
            type = GitHubType.PULL_REQUEST;
        } else if ((matcher = validatePattern(ISSUES_PATTERN, matchUrl)) != null) {
            type = GitHubType.ISSUE;
        } else {
            LOG.error("**** Ignoring this URL because it didn't match any pattern: " + url);
            // An unmatched URL yields null content rather than an exception.
            return null;
        }

        // each github link should contain the owner at least
        fieldsWrapper.owner = matcher.group(1);
        // Only the organization pattern has a single group, so repository stays null for
        // organizations.
        if (matcher.groupCount() > 1) {
            fieldsWrapper.repository = matcher.group(2);
        }
        fieldsWrapper.baseUrl = baseUrl;
        // apiUrl comes from the service, so fetch depends on init having built it.
        fieldsWrapper.apiUrl = service.getApiUrl();

        try {

            switch (type) {
                case ORGANIZATION:
                    // set repository so that child pages (repositories) can be rendered
                    urlsThreadLocal.set(GitHubType.REPOSITORY);

                    content = fetchOrganization(url, oldLastModified, signature, fieldsWrapper);
                    // These fields are added even when the fetch method returned an unmodified
                    // placeholder.
                    content.addFieldValue("github_content_type_s", "organization");
                    content.addFieldValue("github_owner_s", fieldsWrapper.owner);
                    break;
                case REPOSITORY:
                    content = fetchRepository(url, oldLastModified, signature, fieldsWrapper);
                    content.addFieldValue("github_content_type_s", "repository");
                    content.addFieldValue("github_owner_s", fieldsWrapper.owner);
                    content.addFieldValue("github_repository_s", fieldsWrapper.repository);
                    break;
                case BRANCH:
                    // set commit so that child pages (commits) can be rendered
                    urlsThreadLocal.set(GitHubType.COMMIT);

                    // Group 3 means branch here, SHA for commits and number for pull requests and
                    // issues, because each pattern puts that value third.
                    fieldsWrapper.branch = matcher.group(3);
                    content = fetchBranch(url, oldLastModified, signature, fieldsWrapper);
                    content.addFieldValue("github_content_type_s", "branch");
                    content.addFieldValue("github_owner_s", fieldsWrapper.owner);
                    content.addFieldValue("github_repository_s", fieldsWrapper.repository);
                    break;
                case COMMIT:
                    fieldsWrapper.commitSha = matcher.group(3);
                    content = fetchCommit(url, oldLastModified, signature, fieldsWrapper);
                    content.addFieldValue("github_content_type_s", "commit");
                    content.addFieldValue("github_owner_s", fieldsWrapper.owner);
                    content.addFieldValue("github_repository_s", fieldsWrapper.repository);
                    break;
                case CONTENT:
                    fieldsWrapper.folder = matcher.group(4);
                    content = fetchContent(url, oldLastModified, signature, fieldsWrapper);
                    content.addFieldValue("github_content_type_s", "blob");
                    content.addFieldValue("github_owner_s", fieldsWrapper.owner);
                    content.addFieldValue("github_repository_s", fieldsWrapper.repository);
                    break;
                case PULL_REQUEST:
                    fieldsWrapper.number = matcher.group(3);
                    content = fetchPullRequest(url, oldLastModified, signature, fieldsWrapper);
                    content.addFieldValue("github_content_type_s", "pull_request");
                    content.addFieldValue("github_owner_s", fieldsWrapper.owner);
                    content.addFieldValue("github_repository_s", fieldsWrapper.repository);
                    break;
                case ISSUE:
                    fieldsWrapper.number = matcher.group(3);
                    content = fetchIssue(url, oldLastModified, signature, fieldsWrapper);
                    content.addFieldValue("github_content_type_s", "issue");
                    content.addFieldValue("github_owner_s", fieldsWrapper.owner);
                    content.addFieldValue("github_repository_s", fieldsWrapper.repository);
                    break;
                default:
                    break;
            }
        } finally {
            // Clears the per-thread type on every path, so the next fetch on this thread does not
            // inherit a type set here or inside the fetch methods.
            urlsThreadLocal.remove();
        }

        return content;
    }

    /**
     * The same approach is used all over, first we will check if the content were
     * modified, if not - we just return empty link list and UNMODIFIED content and
     * engine doesn't persist anything. If it were modified - we fetch content,
     * serialize it, create signature object and it will be responsibility of page
     * processor to add new links from content document. Most methods are
     * implemented exactly the same way, so we can read them from top to bottom.
     */
    private Content fetchOrganization(String url, long oldLastModified, String stringSignature, FieldsWrapper fieldsWrapper) throws Exception {
        // A stored signature carries the API URL and last ETag. A new one starts with only the API
        // URL, so the first request is unconditional.
        GitHubSignature signature;

        // if signature is null, it means this is first time to fetch link.
        if (stringSignature != null) {
            signature = SignatureHelper.getSignature(stringSignature);

        } else {
            signature = new GitHubSignature();
            signature.apiUrl = UrlsBuilder.buildOrganizationApiUrl(fieldsWrapper);
        }
        Content organizationContent;
        try {
            // get ETag signature from github API.
            Map<String, Object> organization = service.getMetadata(signature.apiUrl, signature.etag);
            // get the update time and get the last modified time.
            String updatedAt = (String) organization.get("updated_at");
            // lastModified comes from the organization's updated_at field, not from response
            // headers.
            long lastModified = dateFormatter.parseDateTime(updatedAt).getMillis();

            // The new ETag is written before the signature is serialized, so the next crawl sends
            // it and can receive a not-modified answer.
            signature.etag = (String) organization.get("ETag");
            String newSignature = SignatureHelper.buildSignature(signature);
            organizationContent = new Content(url, lastModified, newSignature, (organization.get("login") + "repositories").getBytes());
        } catch (GitHubNotModifiedException notModifiedException) {
            // On not-modified, the old signature string is returned unchanged and the repository
            // listing below is skipped, so no links are re-added.
            return createUnmodifiedContent(url, oldLastModified, stringSignature);
        } catch (GitHubException ghe) {
            LOG.error("Error fetching URL " + signature.apiUrl, ghe);
            throw ghe;
        }

        // add repository object as link, each repository item from organization response will become a fetch link

        String apiUrl = UrlsBuilder.buildOrganizationRepositoriesApiUrl(fieldsWrapper);
        // Each repository from the organization listing becomes a fetch link. The REPOSITORY type
        // set in fetch is still active on this thread here.
        List<String> urls = service.getPaginatedRequests(apiUrl, urlWrapperType);

        organizationContent.addLinks(urls);
        return organizationContent;
    }

    /**
     * This is special case, we fetch information about current authenticated user
     * and return list of his repositories as new links. It's possible to customize
     * API url to fetch list of repositories for any user.
     */
    private Content fetchUser(long oldLastModified, String stringSignature) throws Exception {

        // Mirrors fetchOrganization, but the API URL is the authenticated user and the document
        // URL is baseUrl instead of "-".
        Content userContent = null;
        GitHubSignature signature;
        if (stringSignature != null) {
            signature = SignatureHelper.getSignature(stringSignature);
        } else {
            signature = new GitHubSignature();
            signature.apiUrl = UrlsBuilder.buildUserApiUrl(service.getApiUrl());
        }
        try {
            Map<String, Object> user = service.getMetadata(signature.apiUrl, signature.etag);
            signature.etag = (String) user.get("ETag");

            String updatedAt = (String) user.get("updated_at");
            long lastModified = dateFormatter.parseDateTime(updatedAt).getMillis();
            String newSignature = SignatureHelper.buildSignature(signature);
            userContent = new Content(baseUrl, lastModified, newSignature, (user.get("name") + "repositories").getBytes());

        } catch (GitHubNotModifiedException notModifiedException) {
            // Not-modified returns before the flag check, so links are not added on that path.
            return createUnmodifiedContent(baseUrl, oldLastModified, stringSignature);

        } catch (Exception e) {
            // Errors other than not-modified are logged and rethrown.
            LOG.error("Error when fetching URL: " + signature.apiUrl, e);
            throw e;
        }

        // links are only added on the first call
        if (fetchUser) {
            // fetchUser is an instance field, so only the first successful user fetch of this
            // fetcher adds repository and organization links; later ones return the document
            // alone.
            return userContent;
        }

        fetchUser = true;

        String userRepositoriesApiUrl = UrlsBuilder.buildUserRepositoriesApiUrl(service.getApiUrl());
        // Listed while the REPOSITORY type set in fetch is active on this thread.
        List<String> urls = service.getPaginatedRequests(userRepositoriesApiUrl, urlWrapperType);

        userContent.addLinks(urls);

        // user has organizations too, back when user is selected, we need to
        // traverse through his organizations as well
        // set the thread local variable to ORGANIZATION so the url is properly
        // rendered
        urlsThreadLocal.set(GitHubType.ORGANIZATION);

        String userOrganizationsUrl = UrlsBuilder.buildUserOrganizationsApiUrl(service.getApiUrl());
        List<String> organizations = service.getPaginatedRequests(userOrganizationsUrl, urlWrapperType);

        // add the organization URL so that we can traverse the repositories
        for (String organization : organizations) {

            // Example: organization "acme" becomes the link baseUrl + "/acme", which fetch later
            // matches with ORGANIZATION_PATTERN.
            userOrganizationsUrl = baseUrl + "/" + organization;
            if (diagnosticMode) {
                LOG.info("Organization URL: " + userOrganizationsUrl);
            }
            userContent.addLink(userOrganizationsUrl);
        }

        return userContent;
    }

    /**
     * Fetches a repository together with its embedded items and child links.
     *
     */
    public Content fetchRepository(String url, long oldLastModified, String stringSignature, FieldsWrapper fieldsWrapper) throws Exception {

        // GitHubRepositorySignature stores per-section item counts besides the ETag. A count of
        // zero makes the section run again even when the repository is unmodified.
        GitHubRepositorySignature signature = null;

        // if signature is null, it means this is first time to fetch link.
        if (stringSignature != null) {
            signature = SignatureHelper.getSignature(stringSignature, GitHubRepositorySignature.class);
        } else {
            signature = new GitHubRepositorySignature();
            signature.apiUrl = UrlsBuilder.buildRepositoryApiUrl(fieldsWrapper);
        }

        Content repositoryContent = null;
        boolean notModifiedRepository = false;

        try {
            Map<String, Object> repository = service.getMetadata(signature.apiUrl, signature.etag);

            signature.etag = (String) repository.get("ETag");
            String updatedAt = (String) repository.get("updated_at");

            long lastModified = dateFormatter.parseDateTime(updatedAt).getMillis();

            // Built without a signature; the full signature is set near the end, once every
            // section has updated its count.
            repositoryContent = new Content(url, lastModified, ("Repository" + repository.get("name")).getBytes());
            service.addMetadata(repositoryContent, repository);

        } catch (GitHubNotModifiedException notModifiedException) {
            // Instead of directly return, it should go to following operations
            // to
            // check if other items are be modified.
            repositoryContent = createUnmodifiedContent(url, oldLastModified);
            // Instead of returning, the flag lets each section run again when its stored count is
            // zero. Example: tags enabled, repository unmodified and signature.tags == 0 means the
            // tags are listed again.
            notModifiedRepository = true;

        } catch (GitHubException ghe) {
            LOG.error("Error fetching URL " + signature.apiUrl, ghe);
            throw ghe;
        }

        List<String> links = new ArrayList<String>();
        List<EmbeddedContent> embeddedContents = new ArrayList<EmbeddedContent>();

        // Fetch contents
        // if the repository is modified or no blobs were recorded yet
        if (blobs && (!notModifiedRepository || (notModifiedRepository && signature.blobs == 0))) {
            // Root contents use the non-paginated getList, so only the single response of the
            // contents call is read.
            String contentsUrl = UrlsBuilder.buildContentsApiUrl(fieldsWrapper);
            List<Map<String, Object>> contents = service.getList(contentsUrl);

            signature.blobs = contents.size();

            // Files become embedded items in embeddedContents and folders become links in links;
            // only the links are added to the document here.
            processContents(contents, embeddedContents, links);

            // These are root folder
            repositoryContent.addLinks(links);

        }

        // Fetch tags
        // if the repository is modified or no tags were recorded yet
        if (tags && (!notModifiedRepository || (notModifiedRepository && signature.tags == 0))) {
            String tagsUrl = UrlsBuilder.buildTagsApiUrl(fieldsWrapper);
            List<Map<String, Object>> repositoryTags = service.getList(tagsUrl);

            signature.tags = repositoryTags.size();

            for (Map<String, Object> repositoryTag : repositoryTags) {
                String tagName = (String) repositoryTag.get("name");
                // Example: tag "v1" in acme/widgets gives the repository URL + "/tree/v1#". The
                // trailing "#" is added to the tag, milestone, collaborator, release and file item
                // URLs here.
                String tagUrl = UrlsBuilder.buildRepositoryUrl(fieldsWrapper) + "/tree/" + tagName + "#";

                boolean isLegalLink = isLegaLink(tagUrl);

                if (isLegalLink) {
                    EmbeddedContent embeddedContent = new EmbeddedContent(tagUrl, ("Tag " + tagName).getBytes());
                    embeddedContent.addFieldValue("github_owner_s", fieldsWrapper.owner);
                    embeddedContent.addFieldValue("github_repository_s", fieldsWrapper.repository);
                    embeddedContent.addFieldValue("github_content_type_s", "tag");
                    service.addMetadata(embeddedContent, repositoryTag);

                    embeddedContents.add(embeddedContent);
                } else {
                    LOG.warn("Illegal link: {}", tagUrl);
                }
            }
        }

        // Fetch pulls/pull requests
        // if the repository is modified or no pulls were recorded yet
        if (pullRequests && (!notModifiedRepository || (notModifiedRepository && signature.pulls == 0))) {
            // Set so the client produces pull request URLs while the pages are read; later
            // sections overwrite it.
            urlsThreadLocal.set(GitHubType.PULL_REQUEST);

            String pullsUrl = UrlsBuilder.buildPullsApiUrl(fieldsWrapper);

            // The page URL carries a "<page>" token and state=all, the GitHub API filter that
            // includes closed pull requests.
            List<String> pullUrls = service.getPaginatedRequests(pullsUrl + "?page=<page>" + "&state=all", urlWrapperType);

            signature.pulls = pullUrls.size();
            // Keep the pull requests urls in Content and process them later

            repositoryContent.addLinks(pullUrls);
        }

        // Fetch issues
        // if the repository is modified or no issues were recorded yet
        if (issues && (!notModifiedRepository || (notModifiedRepository && signature.issues == 0))) {
            urlsThreadLocal.set(GitHubType.ISSUE);

            String issuesUrl = UrlsBuilder.buildIssuesApiUrl(fieldsWrapper);
            // filter=all asks the GitHub issues API for every issue rather than only those tied to
            // the caller.
            List<String> issuesUrls = service.getPaginatedRequests(issuesUrl + "?page=<page>" + "&filter=all", urlWrapperType);

            signature.issues = issuesUrls.size();

            repositoryContent.addLinks(issuesUrls);
        }

        // Fetch milestones
        // if the repository is modified or no milestones were recorded yet
        if (milestones && (!notModifiedRepository || (notModifiedRepository && signature.milestones == 0))) {

            String milestonesUrl = UrlsBuilder.buildMilestonesApiUrl(fieldsWrapper);
            // listOfMapType makes each page yield JSON objects, so milestones are embedded
            // directly rather than crawled as links.
            List<Map<String, Object>> milestones = service.getPaginatedRequests(milestonesUrl + "?page=<page>", listOfMapType);

            signature.milestones = milestones.size();

            for (Map<String, Object> milestone : milestones) {
                String milestoneUrl = milestone.get("html_url") + "#";
                boolean isLegalLink = isLegaLink(milestoneUrl);

                if (isLegalLink) {
                    String title = (String) milestone.get("title");

                    EmbeddedContent embeddedContent = new EmbeddedContent(milestoneUrl, title.getBytes());
                    embeddedContent.addFieldValue("github_content_type_s", "milestone");
                    service.addMetadata(embeddedContent, milestone);

                    embeddedContents.add(embeddedContent);
                } else {
                    LOG.warn("Illegal link: {}", milestoneUrl + "#");
                }
            }
        }

        // Fetch collaborators
        // if the repository is modified or no collaborators were recorded yet
        if (collaborators && (!notModifiedRepository || (notModifiedRepository && signature.collaborators == 0))) {

            String collaboratorsUrl = UrlsBuilder.buildCollaboratorsApiUrl(fieldsWrapper);
            List<Map<String, Object>> collaborators = service.getPaginatedRequests(collaboratorsUrl + "?page=<page>", listOfMapType);

            signature.collaborators = collaborators.size();

            for (Map<String, Object> collaborator : collaborators) {
                String collaboratorUrl = collaborator.get("html_url") + "#";
                boolean isLegalLink = isLegaLink(collaboratorUrl);

                if (isLegalLink) {
                    // The collaborator document body is "collaborator " followed by the login.
                    String title = "collaborator " + collaborator.get("login");

                    EmbeddedContent embeddedContent = new EmbeddedContent(collaboratorUrl, title.getBytes());
                    embeddedContent.addFieldValue("github_content_type_s", "collaborator");
                    service.addMetadata(embeddedContent, collaborator);

                    embeddedContents.add(embeddedContent);
                } else {
                    LOG.warn("Illegal link: {}", collaboratorUrl + "#");
                }
            }
        }

        // Fetch releases
        // if the repository is modified or no releases were recorded yet
        if (releases && (!notModifiedRepository || (notModifiedRepository && signature.releases == 0))) {

            String releasesUrl = UrlsBuilder.buildReleasesApiUrl(fieldsWrapper);
            List<Map<String, Object>> releases = service.getPaginatedRequests(releasesUrl + "?page=<page>", listOfMapType);

            signature.releases = releases.size();

            for (Map<String, Object> release : releases) {
                String releaseUrl = release.get("html_url") + "#";
                boolean isLegalLink = isLegaLink(releaseUrl);

                if (isLegalLink) {
                    // The body is taken out of the map, so addMetadata does not see it and it is
                    // stored only as the item's content; a release without a body gets a
                    // metadata-only item.
                    String body = (String) release.remove("body");

                    EmbeddedContent embeddedContent = null;
                    if (body == null) {
                        embeddedContent = new EmbeddedContent(releaseUrl);
                    } else {
                        embeddedContent = new EmbeddedContent(releaseUrl, body.getBytes());
                    }
                    embeddedContent.addFieldValue("github_content_type_s", "release");
                    service.addMetadata(embeddedContent, release);

                    embeddedContents.add(embeddedContent);
                } else {
                    LOG.warn("Illegal link: {}", releaseUrl);
                }
            }
        }

        // Fetch branches
        if (!notModifiedRepository || (notModifiedRepository && signature.branches == 0)) {
            // Branches are listed whatever the branches setting, because fetchBranch is the only
            // route to commits. The outer check still skips this on an unmodified repository with
            // a non-zero stored count.
            urlsThreadLocal.set(GitHubType.BRANCH);

            String branchesUrl = UrlsBuilder.buildBranchesApiUrl(fieldsWrapper);
            List<String> branchNames = service.getPaginatedRequests(branchesUrl + "?page=<page>", urlWrapperType);

            // only increment the signatures
            if (branches) {
                // With branches off the count stays as stored, normally zero, so an unmodified
                // repository still lists its branches on every crawl.
                signature.branches = branchNames.size();
            }

            for (String branchName : branchNames) {
                // Example: branch "main" becomes the repository URL + "/tree/main", which fetch
                // matches with BRANCH_PATTERN.
                String branchUrl = UrlsBuilder.buildRepositoryUrl(fieldsWrapper) + "/tree/" + branchName;
                // Branch will be filtered by config when indexing processing
                repositoryContent.addLink(branchUrl);
            }
        }

        // On an unmodified repository this keeps the old ETag and any counts not refreshed above.
        String newSignature = SignatureHelper.buildSignature(signature,
                GitHubRepositorySignature.class);
        repositoryContent.setSignature(newSignature);
        repositoryContent.setEmbeddedContent(embeddedContents);

        return repositoryContent;
    }

    /**
     * If the group is based on a Github user name, and the user's name exists in
     * their profile we map it to "username" field. The purpose of this is to
     * better be able to search by people's name.
     *
     * @param metadata
     * @throws Exception
     */
    private void getUsernameFromCommit(Map<String, Object> metadata) throws Exception {

        // Tries in order the author's login, the committer's login, the commit author's plain name
        // and the commit committer's plain name, and stops at the first that sets "username".
        if (resolveLogin(metadata, "author")) {
            return;
        }

        if (resolveLogin(metadata, "committer")) {
            return;
        }

        // try author name
        Object commitObj = metadata.get("commit");
        // The inner commit object holds git-level author and committer names, used when neither
        // account login resolves to a profile name.
        if (commitObj != null && commitObj instanceof Map) {
            Map commitMap = (Map) commitObj;
            if (commitMap.get("author") != null && commitMap.get("author") instanceof Map) {
                Object obj = ((Map) commitMap.get("author")).get("name");
                if (obj != null && obj instanceof String) {
                    metadata.put("username", (String) obj);
                    return;
                }

            }

            // try committer name
            if (commitMap.get("committer") != null && commitMap.get("committer") instanceof Map) {
                Object obj = ((Map) commitMap.get("committer")).get("name");
                if (obj != null && obj instanceof String) {
                    metadata.put("username", (String) obj);
                    return;
                }
            }
        }

    }

    /**
     * Returns true only when the map at key has a login whose profile has a non-empty name, in
     * which case that name is written into metadata as "username".
     */
    private boolean resolveLogin(Map<String, Object> metadata, String key) throws Exception {
        Object userObj = metadata.get(key);
        if (userObj != null && userObj instanceof Map) {
            Map userMap = (Map) userObj;
            Object loginObj = userMap.get("login");
            if (loginObj != null && loginObj instanceof String) {

                String login = (String) loginObj;

                // cache login lookups to reduce the number of HTTP calls
                Optional<String> result = loginToUsernameCache.getIfPresent(login);
                // A cache miss costs one user API call; the outcome, found or not, is cached
                // below.
                if (result == null) {
                    String userApiUrl = UrlsBuilder.buildLoginUserApiUrl(service.getApiUrl(), login);
                    Map<String, Object> userMetadata = service.getMetadata(userApiUrl);
                    // A null response returns false without caching, so the login is looked up
                    // again next time.
                    if (userMetadata == null) {
                        return false;
                    }
                    Object nameObj = userMetadata.get("name");
                    if (nameObj instanceof String) {
                        String name = (String) nameObj;
                        if (name != null && !name.isEmpty()) {
                            result = Optional.fromNullable(name);
                        }
                    }
                    // A missing, non-string or empty name caches absent.
                    if (result == null) {
                        result = Optional.absent();
                    }
                    loginToUsernameCache.put(login, result);
                }
                if (result.isPresent()) {
                    if (diagnosticMode) {
                        LOG.info("Github login " + login + " resolved to " + result);
                    }
                    metadata.put("username", result.get());
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Gets the committer of the branch head commit, used for the branch date
     *
     * @param branch
     * @return
     */
    private Map<String, Object> getCommitter(Map<String, Object> branch) {
        // Expects the branch JSON to nest commit.commit.committer and returns that committer
        // object, whose date gives the branch's lastModified.
        Map<String, Object> resourceCommit = (Map<String, Object>) branch.get("commit");
        Map<String, Object> commit = (Map<String, Object>) resourceCommit.get("commit");

        return (Map<String, Object>) commit.get("committer");
    }

    /**
     * For branch, it will return actual content
     *
     * @param url
     * @param oldLastModified
     * @param stringSignature
     * @param fieldsWrapper
     * @return
     * @throws Exception
     */
    public Content fetchBranch(String url, long oldLastModified, String stringSignature, FieldsWrapper fieldsWrapper) throws Exception {

        // GitHubBranchSignature keeps the head commit SHA and the number of commit links found.
        GitHubBranchSignature signature = null;

        if (stringSignature != null) {
            signature = SignatureHelper.getSignature(stringSignature, GitHubBranchSignature.class);
        } else {
            signature = new GitHubBranchSignature();
            signature.apiUrl = UrlsBuilder.buildBranchApiUrl(fieldsWrapper);
        }

        Content branchContent = null;
        Map<String, Object> branch = null;
        boolean notModifiedBranch = false;

        try {
            branch = service.getMetadata(signature.apiUrl, signature.etag);

            // lastModified is the head commit's committer date, not a branch update time.
            Map<String, Object> commiter = getCommitter(branch);

            Map<String, Object> commit = (Map<String, Object>) branch.get("commit");
            // The head SHA is stored in the signature, so after a not-modified answer the cache
            // check below still has the SHA from the previous crawl.
            signature.commitSha = (String) commit.get("sha");

            String date = (String) commiter.get("date");

            long lastModified = dateFormatter.parseDateTime(date).getMillis();
            String branchName = (String) branch.get("name");

            branchContent = new Content(url, lastModified, branchName.getBytes());

            if (!branches) {
                // The document is still built and returned, so commit links can be added below
                // even when branch documents are not wanted.
                branchContent.setDiscardMessage("Discard branch document per configuration");
            } else {
                String etag = (String) branch.get("ETag");
                // The ETag is saved only when branches are on, so with branches off each crawl
                // sends an unconditional request and refreshes the head SHA.
                signature.etag = etag;
                service.addMetadata(branchContent, branch);
            }

        } catch (GitHubNotModifiedException notModifiedException) {
            notModifiedBranch = true;
            branchContent = createUnmodifiedContent(url, oldLastModified);
        } catch (GitHubException ghe) {
            LOG.error("Error fetching URL " + signature.apiUrl, ghe);
            throw ghe;
        }

        // Commit links are needed both to index commits and to reach their diffs.
        boolean get_commits = commits || commitDiffs;

        if (get_commits && (!notModifiedBranch || (notModifiedBranch && signature.commits == 0))) {
            // this cache is used to avoid crawling shas from different branches
            if (seen.getIfPresent(signature.commitSha) == null) {
                // Runs only when this head SHA has not been seen. A branch whose head was already
                // listed from another branch adds no commit links and keeps its stored count.
                String commitsUrl = UrlsBuilder.buildCommitsUrl(fieldsWrapper, signature.commitSha);

                // The stop handler sees each listed commit URI. It ends pagination at the first
                // SHA already in seen and marks the others as seen. Example: main lists a, b, c; a
                // branch whose history reads d then a marks d and stops at a.
                List<String> urls = service.getPaginatedRequests(commitsUrl, urlWrapperType, new GitHubService.StopHandler<String>() {
                    @Override
                    public boolean stop(String uri) {
                        // the creation of the cache highly depends on the timestamp starting from the last
                        // so when we find the sha present, the rest of the shas should all be present
                        Matcher matcher = validatePattern(FULL_COMMIT_PATTERN, uri);
                        // URIs that are not commit URLs never stop pagination and are not cached.
                        if (matcher == null) {
                            return false;
                        }

                        String sha = matcher.group(3);
                        boolean present = seen.getIfPresent(sha) != null;
                        if (present) {
                            if (diagnosticMode) {
                                LOG.info("Cached sha: {}", sha);
                            }
                            return true;
                        } else {
                            seen.put(sha, true);
                        }

                        return false;
                    }
                });

                // The count records how many commit links this branch produced; zero makes an
                // unmodified branch list commits again.
                signature.commits = urls.size();
                branchContent.addLinks(urls);
            } else {

                if (diagnosticMode) {
                    LOG.info("Cached sha: {} of branch: {}", signature.commitSha, url);
                }

            }

        }

        // signature will be created in anyway.
        String newSignature = SignatureHelper.buildSignature(signature, GitHubBranchSignature.class);
        branchContent.setSignature(newSignature);
        return branchContent;
    }

    /**
     * For commit, it will return actual content
     *
     * @param url
     * @param oldLastModified
     * @param stringSignature
     * @param fieldsWrapper
     * @return
     * @throws Exception
     */
    public Content fetchCommit(String url, long oldLastModified, String stringSignature, FieldsWrapper fieldsWrapper) throws Exception {

        // GitHubCommitSignature tracks the number of embedded diff files and the number of
        // comments besides the ETag.
        GitHubCommitSignature signature;

        boolean notModified = false;

        if (stringSignature != null) {
            signature = SignatureHelper.getSignature(stringSignature, GitHubCommitSignature.class);
        } else {
            signature = new GitHubCommitSignature();
            signature.apiUrl = UrlsBuilder.buildCommitApiUrl(fieldsWrapper);
        }

        Content content = null;
        Map<String, Object> repositoryCommit = null;

        try {
            repositoryCommit = service.getMetadata(signature.apiUrl, signature.etag);

            // try to resolved the user from json map
            getUsernameFromCommit(repositoryCommit);

            Map<String, Object> commit = (Map<String, Object>) repositoryCommit.get("commit");
            Map<String, Object> committer = (Map<String, Object>) commit.get("committer");

            String date = (String) committer.get("date");

            long lastModified = dateFormatter.parseDateTime(date).getMillis();

            String message = (String) commit.get("message");

            // The commit message is the document body and the committer date its lastModified.
            content = new Content(url, lastModified, message.getBytes());

            // With commits off, the commit is still fetched so diffs and comments can be
            // collected, but the document itself is marked for discard.
            if (commits) {

                service.addMetadata(content, repositoryCommit);
                if (commitDiffs) {
                    // The ETag is kept only when both commits and diffs are on; in other cases the
                    // next crawl sends an unconditional request.
                    signature.etag = (String) repositoryCommit.get("ETag");
                }
            } else {
                // in case we want to get diffs
                content.setDiscardMessage("Discard commit per configuration");
            }

        } catch (GitHubNotModifiedException notModifiedException) {
            notModified = true;
            content = createUnmodifiedContent(url, oldLastModified);
        } catch (GitHubException ghe) {
            LOG.error("Error fetching URL " + signature.apiUrl, ghe);
            throw ghe;
        }

        List<EmbeddedContent> embeddedContents = new ArrayList<EmbeddedContent>();

        // Diffs are embedded only once per commit: after signature.files is set to a non-zero
        // count, or on a 304 (no body to read them from), they are skipped. The files list is
        // removed so the patches are not duplicated in the commit metadata.
        if (commitDiffs && !notModified && (signature.files == 0)) {
            // Removing the list also takes it out of the map handed back by getMetadata.
            List<Map<String, Object>> commitFiles = (List<Map<String, Object>>) repositoryCommit.remove("files");

            for (Map<String, Object> commitFile : commitFiles) {
                // Each changed file becomes an item keyed by its blob URL plus "#", holding the
                // patch text when the file has one.
                String bloburl = (String) commitFile.get("blob_url") + "#";
                boolean isLegalLink = isLegaLink(bloburl);

                if (isLegalLink) {
                    EmbeddedContent embeddedContent = null;
                    String patch = (String) commitFile.get("patch");
                    if (patch != null) {
                        embeddedContent = new EmbeddedContent(bloburl, patch.getBytes());
                    } else {
                        embeddedContent = new EmbeddedContent(bloburl);
                    }

                    embeddedContent.addFieldValue("github_content_type_s", "commit_diff");
                    embeddedContent.addFieldValue("github_owner_s", fieldsWrapper.owner);
                    embeddedContent.addFieldValue("github_repository_s", fieldsWrapper.repository);

                    Map<String, String> fields = new HashMap<String, String>();
                    // Passed to addMetadata so that the patch key is handled with the "_txt"
                    // suffix instead of the default treatment.
                    fields.put("patch", "_txt");
                    service.addMetadata(embeddedContent, commitFile, fields);

                    embeddedContents.add(embeddedContent);
                } else {
                    LOG.warn("Illegal link: {}", bloburl);
                }
            }
            // Counts only files that passed the link check. If none passed, the count stays zero
            // and diffs are tried again on the next modified fetch.
            signature.files = embeddedContents.size();
        }

        if (commitComments && (!notModified || (notModified && signature.comments == 0))) {
            String commentsUrl = UrlsBuilder.buildCommitCommentsApiUrl(fieldsWrapper);
            List<Map<String, Object>> comments = service.getPaginatedRequests(commentsUrl, listOfMapType);

            signature.comments = comments.size();
            for (Map<String, Object> comment : comments) {
                String commentUrl = (String) comment.get("html_url");
                // Comment URLs are used as they are, without the "#" added to the other embedded
                // items.
                boolean isLegalLink = isLegaLink(commentUrl);
                // try to resolve users
                resolveLogin(comment, "user");
                if (isLegalLink) {
                    // The body leaves the map so it is stored as the item's content rather than as
                    // metadata.
                    String body = (String) comment.remove("body");

                    EmbeddedContent embeddedContent = new EmbeddedContent(commentUrl, body.getBytes());
                    embeddedContent.addFieldValue("github_content_type_s", "comment");
                    service.addMetadata(embeddedContent, comment);

                    embeddedContents.add(embeddedContent);
                } else {
                    LOG.warn("Illegal link: {}", commentUrl);
                }
            }
        }

        // signature will be created in anyway.
        String newSignature = SignatureHelper.buildSignature(signature, GitHubCommitSignature.class);
        // The new signature is set on both fresh and unmodified documents.
        content.setSignature(newSignature);
        content.setEmbeddedContent(embeddedContents);

        return content;
    }

    /**
     * A simple method to process JSON result array and return a list of links from
     * html url and store result in Content object.
     */
    private void processContents(List<Map<String, Object>> contents, List<EmbeddedContent> embeddedContents, List<String> links) {
        // Sorts contents API entries by type: "file" is downloaded and embedded, "dir" becomes a
        // crawl link, and any other type is embedded with metadata only.
        for (Map<String, Object> content : contents) {
            String type = (String) content.get("type");
            if (type.equals("file")) {
                String downloadUrl = (String) content.get("download_url");
                // A file without a download URL is logged and skipped; nothing is embedded for it.
                if (downloadUrl == null) {
                    LOG.error("downloadUrl of " + content.get("html_url") + " can't be NULL");
                    continue;
                }
                byte[] bodyContent;
                try {
                    // A failed download skips only that file, so one bad file does not fail the
                    // whole folder or repository.
                    bodyContent = service.downloadContent(downloadUrl);
                } catch (Exception e) {
                    LOG.error("Error when downloading: " + downloadUrl, e);
                    continue;
                }

                String fileUrl = content.get("html_url") + "#";
                boolean isLegalLink = isLegaLink(fileUrl);

                if (isLegalLink) {
                    EmbeddedContent embeddedContent = new EmbeddedContent(fileUrl, bodyContent);
                    service.addMetadata(embeddedContent, content);

                    embeddedContents.add(embeddedContent);
                } else {
                    LOG.warn("Illegal link: {}", fileUrl);
                }
            } else if (type.equals("dir")) {
                // dir
                links.add((String) content.get("html_url"));

            } else {
                // Other types are added with metadata only
                EmbeddedContent embeddedContent = new EmbeddedContent(content.get("html_url") + "#");
                // These items have no body; only the entry's JSON fields are attached.
                service.addMetadata(embeddedContent, content);

                embeddedContents.add(embeddedContent);
            }
        }
    }

    /**
     * In order to fetch contents of a folder.
     *
     * @param url
     * @param oldLastModified
     * @param stringSignature
     * @param fieldsWrapper
     * @return
     * @throws Exception
     */
    private Content fetchContent(String url, long oldLastModified, String stringSignature, FieldsWrapper fieldsWrapper) throws Exception {

        // Uses the plain GitHubSignature with no counts, because a folder is fully reprocessed
        // whenever it changes.
        GitHubSignature signature = null;

        if (stringSignature != null) {
            signature = SignatureHelper.getSignature(stringSignature);
        } else {
            signature = new GitHubSignature();
            signature.apiUrl = UrlsBuilder.buildContentApiUrl(fieldsWrapper);
        }

        List<Map<String, Object>> contents = null;
        Content contentObject = null;

        try {

            // The folder listing is a JSON array, so the ETag and date are read from response
            // headers, which getList fills in.
            Map<String, String> responseHeaders = new HashMap<String, String>();

            contents = service.getList(signature.apiUrl, signature.etag, responseHeaders);
            signature.etag = responseHeaders.get("ETag");

            String lastModified = responseHeaders.get("Last-Modified");
            String newSignature = SignatureHelper.buildSignature(signature);

            // The date comes from the Last-Modified header, parsed with the HTTP-date formatter
            // rather than the API timestamp one.
            long newLastModified = lastModifiedFormatter.parseDateTime(lastModified).getMillis();
            contentObject = new Content(url, newLastModified, newSignature, "Folder".getBytes());
        } catch (GitHubNotModifiedException notModifiedException) {
            // On not-modified, the old signature is returned unchanged and no links or items are
            // produced.
            return createUnmodifiedContent(url, oldLastModified, stringSignature);
        } catch (GitHubException ghe) {
            LOG.error("Error fetching URL " + signature.apiUrl, ghe);
            throw ghe;
        }

        List<String> links = new ArrayList<String>();
        List<EmbeddedContent> embeddedContents = new ArrayList<EmbeddedContent>();

        // Subfolders become links that come back into fetch as CONTENT URLs, so nested folders are
        // walked one level per fetch.
        processContents(contents, embeddedContents, links);

        contentObject.addLinks(links);
        contentObject.setEmbeddedContent(embeddedContents);

        return contentObject;
    }

    /**
     * GitHubIssueSignature keeps the ETag and the comment count; the issue title becomes the
     * document body.
     */
    private Content fetchIssue(String url, long oldLastModified, String stringSignature, FieldsWrapper fieldsWrapper) throws Exception {
        GitHubIssueSignature signature = null;

        if (stringSignature != null) {
            signature = SignatureHelper.getSignature(stringSignature, GitHubIssueSignature.class);
        } else {
            signature = new GitHubIssueSignature();
            signature.apiUrl = UrlsBuilder.buildIssueApiUrl(fieldsWrapper);
        }

        Map<String, Object> issue = null;
        Content content = null;
        boolean notModified = false;

        try {
            issue = service.getMetadata(signature.apiUrl, signature.etag);
            signature.etag = (String) issue.get("ETag");
            // title will be the content for issue

            String title = (String) issue.get("title");
            // The document keeps the previously stored lastModified instead of a date from the
            // issue.
            content = new Content(url, oldLastModified, title.getBytes());
            service.addMetadata(content, issue);
        } catch (GitHubNotModifiedException notModifiedException) {
            notModified = true;
            content = createUnmodifiedContent(url, oldLastModified);
        } catch (GitHubException ghe) {
            LOG.error("Error fetching URL " + signature.apiUrl, ghe);
            throw ghe;
        }

        // Comments are fetched on any modified fetch, or on an unmodified one whose stored comment
        // count is zero.
        if (issueComments && (!notModified || (notModified && signature.comments == 0))) {
            String commentsApiUrl = UrlsBuilder.buildIssueCommentsApiUrl(fieldsWrapper);

            List<Map<String, Object>> comments = service.getPaginatedRequests(commentsApiUrl + "?page=<page>", listOfMapType);

            signature.comments = comments.size();
            List<EmbeddedContent> embeddedContents = new ArrayList<EmbeddedContent>();

            for (Map<String, Object> comment : comments) {

                String commentUrl = (String) comment.get("html_url");
                boolean isLegalLink = isLegaLink(commentUrl);

                if (isLegalLink) {
                    // A comment without a body gets a metadata-only item.
                    String body = (String) comment.remove("body");
                    EmbeddedContent embeddedContent = null;
                    if (body == null) {
                        embeddedContent = new EmbeddedContent(commentUrl);
                    } else {
                        embeddedContent = new EmbeddedContent(commentUrl, body.getBytes());
                    }

                    embeddedContent.addFieldValue("github_content_type_s", "comment");
                    embeddedContent.addFieldValue("github_owner_s", fieldsWrapper.owner);
                    embeddedContent.addFieldValue("github_repository_s", fieldsWrapper.repository);

                    service.addMetadata(embeddedContent, comment);

                    embeddedContents.add(embeddedContent);
                } else {
                    LOG.warn("Illegal link: {}", commentUrl);
                }
            }
            // Embedded items are set only when comments were fetched; in other cases the document
            // carries none.
            content.setEmbeddedContent(embeddedContents);
        }

        // signature will be created in anyway.
        String newSignature = SignatureHelper.buildSignature(signature, GitHubIssueSignature.class);
        // The signature carries the new ETag, or the stored one after a not-modified answer, plus
        // the current comment count.
        content.setSignature(newSignature);

        return content;
    }

    /**
     * Follows fetchIssue but also resolves the author's login; it reuses GitHubIssueSignature and
     * reads comments through the issue comments URL builder.
     */
    private Content fetchPullRequest(String url, long oldLastModified, String stringSignature, FieldsWrapper fieldsWrapper) throws Exception {
        GitHubIssueSignature signature = null;
        if (stringSignature != null) {
            signature = SignatureHelper.getSignature(stringSignature, GitHubIssueSignature.class);
        } else {
            signature = new GitHubIssueSignature();
            signature.apiUrl = UrlsBuilder.buildPullRequestApiUrl(fieldsWrapper);
        }

        Content content = null;
        boolean notModified = false;

        try {
            Map<String, Object> pullRequest = service.getMetadata(signature.apiUrl, signature.etag);

            // try to resolve users
            resolveLogin(pullRequest, "user");

            // The ETag is read after resolveLogin, which only adds a "username" key.
            signature.etag = (String) pullRequest.get("ETag");

            // Like issues, the document keeps the previously stored lastModified and uses the
            // title as its body.
            content = new Content(url, oldLastModified, ((String) pullRequest.get("title")).getBytes());
            service.addMetadata(content, pullRequest);
        } catch (GitHubNotModifiedException notModifiedException) {
            notModified = true;
            content = createUnmodifiedContent(url, oldLastModified);
        } catch (GitHubException ghe) {
            LOG.error("Error fetching URL " + signature.apiUrl, ghe);
            throw ghe;
        }

        if (pullRequestComments && (!notModified || (notModified && signature.comments == 0))) {
            String commentsApiUrl = UrlsBuilder.buildIssueCommentsApiUrl(fieldsWrapper);

            List<Map<String, Object>> comments = service.getPaginatedRequests(commentsApiUrl + "?page=<page>", listOfMapType);

            signature.comments = comments.size();
            List<EmbeddedContent> embeddedContents = new ArrayList<EmbeddedContent>();

            for (Map<String, Object> comment : comments) {

                String commentUrl = (String) comment.get("html_url");
                // resolveLogin runs even for comments whose link is illegal, so those can still
                // cost a user API call.
                boolean isLegalLink = isLegaLink(commentUrl);
                // resolve users
                resolveLogin(comment, "user");
                if (isLegalLink) {
                    String body = (String) comment.remove("body");
                    EmbeddedContent embeddedContent = null;
                    if (body == null) {
                        embeddedContent = new EmbeddedContent(commentUrl);
                    } else {
                        embeddedContent = new EmbeddedContent(commentUrl, body.getBytes());
                    }

                    embeddedContent.addFieldValue("github_content_type_s", "comment");
                    embeddedContent.addFieldValue("github_owner_s", fieldsWrapper.owner);
                    embeddedContent.addFieldValue("github_repository_s", fieldsWrapper.repository);

                    service.addMetadata(embeddedContent, comment);

                    embeddedContents.add(embeddedContent);
                } else {
                    LOG.warn("Illegal link: {}", commentUrl);
                }
            }
            content.setEmbeddedContent(embeddedContents);
        }

        String newSignature = SignatureHelper.buildSignature(signature, GitHubIssueSignature.class);
        content.setSignature(newSignature);

        return content;
    }

    /**
     * Returns the same ThreadLocal instance that fetch sets and clears, so a client created
     * outside this class can read the same per-thread type.
     */
    public ThreadLocal<GitHubType> getUrlsThreadLocal() {
        return urlsThreadLocal;
    }

    /**
     * Whenever the content is not modified, passed signature will be returned when
     * create content
     *
     * @param url
     * @param lastModified
     * @param signature
     * @return
     */
    private Content createUnmodifiedContent(String url, long lastModified, String signature) {
        if (diagnosticMode) {
            LOG.info("Unmodified content found: {}", url);
        }
        // The body is the literal "Unmodified". Passing the stored signature keeps it unchanged
        // for callers that return this placeholder directly.
        return new Content(url, lastModified, signature, "Unmodified");
    }

    private Content createUnmodifiedContent(String url, long lastModified) {
        // Leaves the signature null; the repository, branch, commit, issue and pull request
        // methods set a rebuilt one before returning.
        return createUnmodifiedContent(url, lastModified, null);
    }
}
