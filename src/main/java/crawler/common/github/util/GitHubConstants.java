/*
 * Shared string constants for GitHub API paths, JSON field names, HTTP header names and output
 * field names, plus one Gson type token. UrlsBuilder joins the path pieces into request URLs.
 * GitHubService matches LINK_HEADER and REL_NEXT to follow pagination and appends the
 * SOLR_SUFFIX_* values to metadata field names. UrlsDeserializer picks HTML_URL, NAME or LOGIN
 * according to the GitHubType.
 */
package crawler.common.github.util;

import com.google.common.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class GitHubConstants {

    /**
     * JSON field that UrlsDeserializer reads for each branch.
     */
    public static final String NAME = "name";

    public static final String TREE_FOLDER = "/tree/";

    public static final String COMMITS = "commits";

    public static final String BRANCHES = "branches";

    public static final String REPOSITORY = "Repository";

    public static final String REPOSITORIES = "repositories";

    public static final String TYPE = "type";

    /**
     * JSON field that UrlsDeserializer reads for repositories, commits, pull requests and issues.
     */
    public static final String HTML_URL = "html_url";

    public static final String REPOS_PATH = "/repos";

    public static final String USERS_PATH = "/users";

    public static final String ORGS_PATH = "/orgs";

    public static final String SLASH = "/";

    public static final String COMMITS_PATH = "/commits";

    public static final String UNMODIFIED = "Unmodified";

    public static final String BRANCHES_PATH = "/branches";

    /**
     * Response header that GitHubService reads after each page to decide whether another page
     * follows.
     */
    public static final String LINK_HEADER = "Link";

    /**
     * Holds the <page> placeholder, which is replaced only inside
     * GitHubService.getPaginatedRequests by the page number plus a per_page of 95.
     */
    public static final String PAGE_PARAMETER = "?page=<page>";

    public static final String CONTENTS_PATH = "/contents";

    public static final String LAST_MODIFIED = "Last-Modified";

    /**
     * Appended after an ampersand by UrlsBuilder.buildCommitsUrl and followed by its sha argument.
     */
    public static final String SHA_PARAMETER = "sha=";

    public static final String ETAG = "ETag";

    /**
     * Quoted relation marker; pagination continues only while the Link header contains this exact
     * text.
     */
    public static final String REL_NEXT = "rel=\"next\"";

    public static final String AUTHORIZATION = "Authorization";

    /**
     * Standard HTTP header that sends a stored ETag, so an unchanged resource can be answered with
     * 304 Not Modified.
     */
    public static final String IF_NONE_MATCH = "If-None-Match";

    public static final String RATE_LIMIT_LIMIT = "X-RateLimit-Limit";

    public static final String RATE_LIMIT_REMAINING = "X-RateLimit-Remaining";

    public static final String RATE_LIMIT_RESET = "X-RateLimit-Reset";

    public static final String ISSUES_PATH = "/issues";

    public static final String PULLS_PATH = "/pulls";

    public static final String TAGS_PATH = "/tags";

    public static final String MILESTONES_PATH = "/milestones";

    public static final String COLLABORATORS_PATH = "/collaborators";

    public static final String COMMENTS_PATH = "/comments";

    public static final String RELEASES_PATH = "/releases";

    public static final String USER_PATH = "/user";

    /**
     * Added after the host and port of an enterprise base URL to form its API root.
     */
    public static final String GITHUB_ENTERPRISE_API_PATH = "/api/v3";

    public static final String GITHUB_API_URL = "https://api.github.com";

    public static final String TITLE = "title";

    public static final String BODY = "body";

    public static final String USER = "user";

    public static final String FOLDER = "Folder";

    public static final String NUMBER_SIGN = "#";

    public static final String TAG = "Tag";

    /**
     * Ends in the same _s as SOLR_SUFFIX_STRING, matching how addMetadata names string fields.
     */
    public static final String GITHUB_CONTENT_TYPE = "github_content_type_s";

    public static final String GITHUB_CONTENT_TYPE_COMMIT = "commit";

    public static final String GITHUB_CONTENT_TYPE_COMMIT_DIFF = "commit_diff";

    public static final String GITHUB_CONTENT_TYPE_ORGANIZATION = "organization";

    public static final String GITHUB_CONTENT_TYPE_REPOSITORY = "repository";

    public static final String GITHUB_CONTENT_TYPE_TAG = "tag";

    public static final String GITHUB_CONTENT_TYPE_MILESTONE = "milestone";

    public static final String GITHUB_CONTENT_TYPE_COLLABORATOR = "collaborator";

    public static final String GITHUB_CONTENT_TYPE_RELEASE = "release";

    public static final String GITHUB_CONTENT_TYPE_COMMENT = "comment";

    public static final String GITHUB_CONTENT_TYPE_BRANCH = "branch";

    public static final String GITHUB_CONTENT_TYPE_BLOB = "blob";

    public static final String GITHUB_CONTENT_TYPE_PR = "pull_request";

    public static final String GITHUB_CONTENT_TYPE_ISSUE = "issue";

    public static final String GITHUB_OWNER = "github_owner_s";

    public static final String GITHUB_REPOSITORY = "github_repository_s";

    /**
     * Appended by GitHubService.addMetadata: _s for String, _d for Double and _b for Boolean
     * values, unless a fields map overrides it.
     */
    public static final String SOLR_SUFFIX_STRING = "_s";

    public static final String SOLR_SUFFIX_DOUBLE = "_d";

    public static final String SOLR_SUFFIX_BOOLEAN = "_b";

    public static final String SOLR_SUFFIX_TEXT = "_txt";

    /**
     * JSON field that UrlsDeserializer reads for organizations.
     */
    public static final String LOGIN = "login";

    public static final String COLLABORATOR = "collaborator";

    public static final String UPDATED_AT = "updated_at";

    public static final String COMMIT = "commit";

    public static final String COMMITER = "committer";

    public static final String DATE = "date";

    public static final String SHA = "sha";

    public static final String MESSAGE = "message";

    public static final String FILES = "files";

    public static final String PATCH = "patch";

    public static final String BLOB_URL = "blob_url";

    public static final String TYPE_FILE = "file";

    public static final String DOWNLOAD_URL = "download_url";

    public static final String TYPE_DIR = "dir";

    public static final String AUTHOR = "author";

    public static final String COMMITTER = "committer";

    public static final String USERNAME = "username";

    /**
     * Type token for a JSON object decoded as Map<String, Object>, the same type GitHubService
     * builds for getMetadata.
     */
    public final static Type MAP_TYPE = new TypeToken<Map<String, Object>>() {
    }.getType();

}
