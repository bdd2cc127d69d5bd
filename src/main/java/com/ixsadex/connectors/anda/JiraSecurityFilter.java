/*
 * Builds the per-user Solr filter for JIRA data sources. The filter is a single clause that
 * requires the document's acl_ss field to contain the user name, written as a quoted and escaped
 * phrase; the string is logged and wrapped in a SecurityFilter.
 */
package com.ixsadex.connectors.anda;

import com.google.common.cache.Cache;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.SecurityFilter;

import crawler.common.jira.util.JiraConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraSecurityFilter implements AndaSecurityFilter {

    private transient Logger LOG = LoggerFactory.getLogger(JiraSecurityFilter.class);

    @Override
    public SecurityFilter buildSecurityFilter(DataSource ds, String user, Cache<String, SecurityFilter> cache) {
        StringBuilder filter = new StringBuilder();
        // Solr local params select the standard Lucene parser and make OR the default operator
        // between clauses.
        filter.append("{!lucene q.op=OR} ");

        // For user alice the full text becomes {!lucene q.op=OR} acl_ss:"alice".
        filter.append(JiraConstants.ACL_SS).append(":").append(quoteTerm(user));

        LOG.info("Security filter for user: " + user + " = " + filter.toString());
        SecurityFilter response = new SecurityFilter(filter.toString());
        return response;
    }

    // Quotes the user name so that it is matched as a single term and cannot alter the query
    private static String quoteTerm(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so a\"b becomes "a\\\"b"; in the
        // other order the backslashes added for quotes would be doubled too.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    public String getTypeName() {
        return "jira";
    }
}
