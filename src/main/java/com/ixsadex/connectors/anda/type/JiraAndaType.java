/*
 * Describes the JIRA connector type to the framework: its category, description and label, and
 * JiraFetcher as the class that crawls. It also sorts configuration property names into fetcher
 * properties, document limits and recrawl rules. Some names sit in more than one list, such as
 * timeoutMS and cacheSize, which appear in both the fetcher and recrawl lists. Fixed global
 * properties turn off tree restriction, embedded ID tracking and archive splitting, and security
 * trimming is switched on.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.connectors.anda.AndaType;

import crawler.fetch.Fetcher;
import crawler.fetch.impl.jira.JiraFetcher;

import java.util.HashMap;
import java.util.Map;

public class JiraAndaType extends AndaType {

    /**
     * Protected, so only subclasses or code in the same package can create this type.
     */
    protected JiraAndaType() {
        super(
                "Repository",
                "Atlassian JIRA connector to retrieve issues, comments, worklogs and attachments.",
                "JIRA"
        );
    }

    @Override
    public Class<? extends Fetcher> getFetcherClass() {
        return JiraFetcher.class;
    }

    public String[] getFetcherProperties() {
        return new String[] {
                "jira_username",
                "jira_password",
                "maxSizeBytes",
                "minSizeBytes",
                "maxResults",
                "index_projects",
                "index_issues",
                "index_comments",
                "index_attachments",
                "index_worklogs",
                "timeoutMS",
                "cacheSize"
        };
    }

    @Override
    protected String[] getLimitDocumentsProps() {
        // Combines the JIRA size, result-count and index_ switches from the fetcher list with
        // general crawl limits such as depth, maxItems and the include and exclude filters.
        return new String[]{
                "maxSizeBytes",
                "minSizeBytes",
                "maxResults",
                "index_projects",
                "index_issues",
                "index_comments",
                "index_attachments",
                "index_worklogs",
                "depth",
                "maxItems",
                "includeExtensions",
                "includeRegexes",
                "excludeExtensions",
                "excludeRegexes",
                "delete",
                "deleteErrorsAfter"
        };
    }

    @Override
    protected String[] getRecrawlRulesProps() {
        return new String[]{
                "timeoutMS",
                "cacheSize",
                "refreshAll",
                "refreshStartLinks",
                "refreshErrors",
                "refreshOlderThan",
                "refreshIDPrefixes",
                "refreshIDRegexes",
                "refreshScript",
                "forceRefresh"
        };
    }

    @Override
    public Map<String,Object> getGlobalStaticProperties() {
        // Double-brace initialization builds a new anonymous HashMap subclass on each call, and
        // HashMap accepts the null values given for the two unset options.
        return new HashMap<String,Object>() {{
            put("restrictToTree", false);
            put("restrictToTreeAllowSubdomains", false);
            put("restrictToTreeUseHostAndPath", false);
            put("restrictToTreeIgnoredHostPrefixes", null);
            put("splitCSV", null);
            put("trackEmbeddedIDs", false);
            put("splitArchives", false);
        }};
    }

    @Override
    protected boolean enableSecurityTrimming() {
        return true;
    }
}
