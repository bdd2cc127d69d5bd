/*
 * Gathers the string constants the JIRA crawler shares: JSON property names, REST endpoint paths
 * and query prefixes, document type tags, Solr dynamic field suffixes, security field names, size
 * limits and FieldWrapper mappings. Many later constants are built by joining earlier ones, so
 * renaming a base value such as DISPLAY_NAME or SOLR_STRING_ARRAY_SUFFIX renames every field
 * derived from it. As interface fields they are all implicitly public, static and final. The
 * FieldWrapper instances are created once, when the interface is initialized, and are shared by
 * all code that reads them.
 */
package crawler.common.jira.util;

import com.ixsadex.connectors.anda.wrapper.FieldWrapper;

/**
 * Constants for the JIRA resource adapter API calls.
 *
 */
public interface JiraConstants {

    //Symbols
    public static final String UNDERSCORE = "_";
    /**
     * EQUAL, AMPERSAND and INTERROGATION are query-string separators; for example, SEARCH_PATH +
     * INTERROGATION + START_AT_PREFIX + 0 yields /search?startAt=0.
     */
    public static final String EQUAL = "=";
    public static final String AMPERSAND = "&";
    public static final String INTERROGATION = "?";
    public static final String SLASH = "/";
    public static final String DOUBLE_QUOTE = "\"";

    // Fields
    public static final String FILENAME = "filename";
    public static final String ID = "id";
    public static final String BODY = "body";
    public static final String CONTENT = "content";
    public static final String KEY = "key";
    public static final String CREATED = "created";
    public static final String UPDATED = "updated";
    public static final String STARTED = "started";
    /**
     * RESOLUTION_DATE, DUE_DATE and SUB_TASKS use underscores while LAST_VIEWED uses camel case,
     * so each value must be copied exactly rather than inferred from its constant name.
     */
    public static final String RESOLUTION_DATE = "resolution_date";
    public static final String DUE_DATE = "due_date";
    public static final String LAST_VIEWED = "lastViewed";
    public static final String FIELDS = "fields";
    public static final String VALUE = "value";
    public static final String SELF = "self";
    public static final String DESCRIPTION = "description";
    public static final String NAME = "name";
    public static final String DISPLAY_NAME = "displayName";
    public static final String ISSUES = "issues";
    public static final String WATCH_COUNT = "watchCount";
    public static final String TOTAL = "total";
    public static final String SUB_TASKS = "sub_tasks";
    public static final String COMMENT = "comment";
    public static final String COMMENTS = "comments";
    public static final String WORKLOG = "worklog";
    public static final String WORKLOGS = "worklogs";
    /**
     * ATTACHMEMNT holds attachment, the same text as ATTACHMENT_TYPE, and is the base of
     * FIELDS_ATTACHMENT.
     */
    public static final String ATTACHMEMNT = "attachment";
    // Fields JIRA SPECIFIC
    public static final String VERSIONS = "versions";
    public static final String FIX_VERSIONS = "fixVersions";
    public static final String AFFECTED_VERSIONS = "affectedVersions";
    /**
     * ISSUE_TYPE_FIELD is issuetype, unlike ISSUE_TYPE further down, which is the document tag
     * issue; the two are not interchangeable.
     */
    public static final String ISSUE_TYPE_FIELD = "issuetype";
    public static final String ISSUE_TYPES = "issueTypes";
    public static final String PRIORITY = "priority";
    public static final String PROJECT = "project";
    public static final String COMPONENTS = "components";
    public static final String STATUS = "status";
    public static final String CREATOR = "creator";
    public static final String REPORTER = "reporter";
    public static final String ASSIGNEE = "assignee";
    public static final String VOTES = "votes";
    public static final String WATCHES = "watches";
    public static final String RESOLUTION = "resolution";
    public static final String LABELS = "labels";
    /**
     * These progress and time keys are all lowercase, unlike the camel-case keys above.
     */
    public static final String AGGREGATE_PROGRESS = "aggregateprogress";
    public static final String PROGRESS = "progress";
    public static final String TIME_ORIGINAL_ESTIMATE = "timeoriginalestimate";
    public static final String AGGREGATE_TIMESPENT = "aggregatetimespent";
    /**
     * OUTWARD_ISSUE, INWARD_ISSUE, OUTWARD, INWARD and TYPE name the parts of an entry under
     * issuelinks in a JIRA issue.
     */
    public static final String OUTWARD_ISSUE = "outwardIssue";
    public static final String INWARD_ISSUE = "inwardIssue";
    public static final String OUTWARD = "outward";
    public static final String INWARD = "inward";
    public static final String TYPE = "type";
    public static final String ISSUE_LINKS = "issuelinks";
    // project additional elements
    public static final String EXPAND = "expand";
    public static final String AVATAR_URLS = "avatarUrls";
    public static final String LEAD = "lead";
    public static final String ROLES = "roles";
    public static final String PROJECT_CATEGORY = "projectCategory";
    public static final String AUTHOR = "author";
    public static final String UPDATE_AUTHOR = "updateAuthor";
    public static final String ISSUE_LINK = "issuelink";
    public static final String SCHEMA = "schema";
    /**
     * SCHEMA, CUSTOM and CUSTOM_ID match keys in the schema that JIRA returns for each field from
     * the field endpoint.
     */
    public static final String CUSTOM = "custom";
    public static final String CUSTOM_ID = "customId";
    public static final String NONE = "none";
    public static final String CHILD = "child";
    public static final String PARENT_ISSUE_KEY = "parent_issue_key";
    // End of fields JIRA SPECIFIC

    // API endpoint paths

    public static final String API_PATH = "/rest/api/2";
    public static final String JIRA_PATH = "/jira";
    /**
     * Evaluates to /jira/rest/api/2, the API root when JIRA is served under a /jira context path.
     */
    public static final String JIRA_API_PATH = JIRA_PATH + API_PATH;

    /**
     * The session path sits under /rest/auth/1 rather than API_PATH, so it must not be prefixed
     * with the /rest/api/2 root.
     */
    public static final String AUTHENTICATION_PATH = "/rest/auth/1/session";
    public static final String SERVER_INFO_PATH = "/serverInfo";
    public static final String PROJECT_PATH = "/project";
    public static final String ISSUE_PATH = "/issue";
    public static final String COMMENT_PATH = "/comment";
    public static final String WORKLOG_PATH = "/worklog";
    public static final String ATTACHMENT_PATH = "/attachment";
    public static final String SEARCH_PATH = "/search";
    public static final String SECURE_PATH = "/secure";
    /**
     * USER_PERMISSION_SEARCH below holds the same value.
     */
    public static final String USER_PERMISSION_SEARCH_PATH = "/user/permission/search";
    public static final String BROWSE = "/browse";

    // Query parameter prefixes
    public static final String JQL_PREFIX = "jql=";
    /**
     * Each prefix already ends in =, so a value is appended directly: MAX_RESULTS_PREFIX + 50
     * gives maxResults=50, and AMPERSAND joins further pairs.
     */
    public static final String START_AT_PREFIX = "startAt=";
    public static final String MAX_RESULTS_PREFIX = "maxResults=";
    public static final String FIELDS_PREFIX = "fields=";
    public static final String USERNAME_PREFIX = "username=";
    public static final String PERMISSIONS_PREFIX = "permissions=";
    public static final String PROJECT_KEY_PREFIX = "projectKey=";
    public static final String ISSUE_KEY_PREFIX = "issueKey=";
    public static final String FOCUSED_COMMENT_ID = "focusedCommentId=";
    public static final String FOCUSED_WORKLOG_ID = "focusedWorklogId=";
    /**
     * PERMISSIONS_PREFIX + BROWSE_PARAMETER_VALUE yields permissions=BROWSE.
     */
    public static final String BROWSE_PARAMETER_VALUE = "BROWSE";
    /**
     * Evaluates to issues.self.
     */
    public static final String ISSUES_SELF = ISSUES + "." + SELF;

    public static final String USER_PERMISSION_SEARCH = "/user/permission/search";
    public static final String FIELD_PATH = "/field";

    // Values used for handling the document
    public static final String JIRA_CONTENT_TYPE = "jira_content_type";
    /**
     * The type tags here are lowercase. PROJECT_TYPE holds the same text as PROJECT, and
     * ATTACHMENT_TYPE the same text as ATTACHMEMNT, but they are separate constants, so changing
     * one leaves the other as it was.
     */
    public static final String PROJECT_TYPE = "project";
    public static final String ISSUE_TYPE = "issue";
    public static final String ATTACHMENT_TYPE = "attachment";
    public static final String WORKLOG_TYPE = "worklog";
    public static final String COMMENT_TYPE = "comment";
    public static final String UNKNOWN_TYPE = "unknown";

    // Solr dynamic field suffixes

    // Solr - string
    public static final String SOLR_STRING_SUFFIX = "_s";
    // Solr - arrayOfString
    public static final String SOLR_STRING_ARRAY_SUFFIX = "_ss";
    // Solr - long
    public static final String SOLR_LONG_SUFFIX = "_l";
    // Solr - double
    public static final String SOLR_DOUBLE_SUFFIX = "_d";
    // Solr - date
    public static final String SOLR_DATE_SUFFIX = "_dt";
    // Solr - int
    public static final String SOLR_INTEGER_SUFFIX = "_i";
    // Solr - arrayOfText
    public static final String SOLR_TEXT_SUFFIX = "_t";

    public static final String USER_AGENT_NAME = "IxsaDex-anda/1.0";

    /**
     * A SimpleDateFormat-style pattern: 'T' is a literal, SSS takes milliseconds and Z takes a
     * numeric offset such as +0100. With three y letters, a four-digit year is still read and
     * written in full.
     */
    public static final String JIRA_DATE_FORMAT = "yyy-MM-dd'T'HH:mm:ss.SSSZ";

    public static final String EMPTY_BODY = "EMPTY BODY";
    /**
     * These evaluate to fields_comment, fields_worklog and fields_attachment.
     */
    public static final String FIELDS_COMMENT = FIELDS + UNDERSCORE + COMMENT;
    public static final String FIELDS_WORKLOG = FIELDS + UNDERSCORE + WORKLOG;
    public static final String FIELDS_ATTACHMENT = FIELDS + UNDERSCORE + ATTACHMEMNT;

    // Constants for security fields

    public static final String ACL_SS = "acl_ss";
    /**
     * Evaluates to temporal_acl_ss, which also ends in the string-array suffix.
     */
    public static final String TEMPORAL_ACL_SS = "temporal_acl_ss";

    // Constants for validations when indexing object
    public static final String TOO_LARGE = " Too large";
    public static final String TOO_SMALL = " Too small";
    public static final String BASE_URL_TYPE = "baseUrl";
    public static final String BASE_URL_BODY = "Base URL body";

    // Maximum field size
    public static final int MAXIMUM_FIELD_SIZE = 1024 * 32;
    /**
     * JIRA custom field IDs take this prefix followed by a number, as in customfield_10000.
     */
    public static final String CUSTOM_FIELD_PREFIX = "customfield_";

    // Dynamic fields added from JIRA Objects
    public static final String VERSIONS_STRING_ARRAY = VERSIONS + SOLR_STRING_ARRAY_SUFFIX;
    public static final String FIX_VERSIONS_STRING_ARRAY = FIX_VERSIONS + SOLR_STRING_ARRAY_SUFFIX;
    public static final String AFFECTED_VERSIONS_STRING_ARRAY = AFFECTED_VERSIONS + SOLR_STRING_ARRAY_SUFFIX;

    /**
     * This gives components_ss; the display-name fields join the base and displayName with an
     * underscore, as in creator_displayName.
     */
    public static final String COMPONENTS_STRING_ARRAY = COMPONENTS + SOLR_STRING_ARRAY_SUFFIX;
    public static final String CREATOR_DISPLAYNAME = CREATOR + UNDERSCORE + DISPLAY_NAME;
    public static final String REPORTER_DISPLAYNAME = REPORTER + UNDERSCORE + DISPLAY_NAME;
    public static final String ASSIGNEE_DISPLAYNAME = ASSIGNEE + UNDERSCORE + DISPLAY_NAME;

    /**
     * These evaluate to aggregateprogress_progress and aggregateprogress_total.
     */
    public static final String AGGREGATE_PROGRESS_PROGRESS = AGGREGATE_PROGRESS + UNDERSCORE + PROGRESS;
    public static final String AGGREGATE_PROGRESS_TOTAL = AGGREGATE_PROGRESS + UNDERSCORE + TOTAL;

    /**
     * They follow the same patterns: lead_displayName, issueTypes_ss, roles_ss, author_displayName
     * and updateAuthor_displayName.
     */
    public static final String LEAD_DISPLAYNAME = LEAD + UNDERSCORE + DISPLAY_NAME;
    public static final String ISSUE_TYPES_STRING_ARRAY = ISSUE_TYPES + SOLR_STRING_ARRAY_SUFFIX;
    public static final String ROLES_STRING_ARRAY = ROLES + SOLR_STRING_ARRAY_SUFFIX;
    public static final String AUTHOR_DISPLAYNAME = AUTHOR + UNDERSCORE + DISPLAY_NAME;
    public static final String UPDATE_AUTHOR_DISPLAYNAME = UPDATE_AUTHOR + UNDERSCORE + DISPLAY_NAME;

    // Fields used to extract correct data from the JSON files when doing JIRA field mapping

    public static final FieldWrapper LEAD_FIELD_WRAPPER = new FieldWrapper(NAME, LEAD);
    public static final FieldWrapper LEAD_DISPLAYNAME_FIELD_WRAPPER = new FieldWrapper(DISPLAY_NAME, LEAD_DISPLAYNAME);

    /**
     * Targets components_ss, the string-array field derived above.
     */
    public static final FieldWrapper COMPONENTS_WRAPPER = new FieldWrapper(NAME, COMPONENTS_STRING_ARRAY);

    public static final FieldWrapper ISSUE_TYPES_WRAPPER = new FieldWrapper(NAME, ISSUE_TYPES_STRING_ARRAY);

    public static final FieldWrapper VERSIONS_WRAPPER = new FieldWrapper(NAME, VERSIONS_STRING_ARRAY);

    public static final FieldWrapper PROJECT_CATEGORY_WRAPPER = new FieldWrapper(NAME, PROJECT_CATEGORY);

    public static final FieldWrapper FIX_VERSIONS_WRAPPER = new FieldWrapper(NAME, FIX_VERSIONS_STRING_ARRAY);

    /**
     * ISSUE_TYPE_WRAPPER targets issuetype, while ISSUE_TYPES_WRAPPER above targets issueTypes_ss;
     * their constant names differ only by an S.
     */
    public static final FieldWrapper ISSUE_TYPE_WRAPPER = new FieldWrapper(NAME, ISSUE_TYPE_FIELD);

    public static final FieldWrapper PRIORITY_WRAPPER = new FieldWrapper(NAME, PRIORITY);

    public static final FieldWrapper PROJECT_WRAPPER = new FieldWrapper(NAME, PROJECT);

    public static final FieldWrapper STATUS_WRAPPER = new FieldWrapper(NAME, STATUS);

    public static final FieldWrapper CREATOR_WRAPPER = new FieldWrapper(NAME, CREATOR);
    public static final FieldWrapper CREATOR_DISPLAYNAME_WRAPPER = new FieldWrapper(DISPLAY_NAME, CREATOR_DISPLAYNAME);

    public static final FieldWrapper REPORTER_WRAPPER = new FieldWrapper(NAME, REPORTER);
    public static final FieldWrapper REPORTER_DISPLAYNAME_WRAPPER = new FieldWrapper(DISPLAY_NAME, REPORTER_DISPLAYNAME);

    public static final FieldWrapper ASSIGNEE_WRAPPER = new FieldWrapper(NAME, ASSIGNEE);
    public static final FieldWrapper ASSIGNEE_DISPLAYNAME_WRAPPER = new FieldWrapper(DISPLAY_NAME, ASSIGNEE_DISPLAYNAME);

    /**
     * WATCHES_WRAPPER and VOTES_WRAPPER use the same text for property and target, watchCount and
     * votes, rather than reading name.
     */
    public static final FieldWrapper WATCHES_WRAPPER = new FieldWrapper(WATCH_COUNT, WATCH_COUNT);

    public static final FieldWrapper VOTES_WRAPPER = new FieldWrapper(VOTES, VOTES);

    public static final FieldWrapper RESOLUTION_WRAPPER = new FieldWrapper(NAME, RESOLUTION);

    /**
     * These map progress and total to aggregateprogress_progress and aggregateprogress_total.
     */
    public static final FieldWrapper AGGREGATE_PROGRESS_PROGRESS_WRAPPER = new FieldWrapper(PROGRESS, AGGREGATE_PROGRESS_PROGRESS);
    public static final FieldWrapper AGGREGATE_PROGRESS_TOTAL_WRAPPER = new FieldWrapper(TOTAL, AGGREGATE_PROGRESS_TOTAL);

    /**
     * The author pairs follow the lead pattern: name maps to updateAuthor or author, and
     * displayName maps to the matching _displayName field.
     */
    public static final FieldWrapper UPDATE_AUTHOR_WRAPPER = new FieldWrapper(NAME, UPDATE_AUTHOR);
    public static final FieldWrapper UPDATE_AUTHOR_DISPLAYNAME_WRAPPER = new FieldWrapper(DISPLAY_NAME, UPDATE_AUTHOR_DISPLAYNAME);

    public static final FieldWrapper AUTHOR_WRAPPER = new FieldWrapper(NAME, AUTHOR);
    public static final FieldWrapper AUTHOR_DISPLAYNAME_WRAPPER = new FieldWrapper(DISPLAY_NAME, AUTHOR_DISPLAYNAME);
}
