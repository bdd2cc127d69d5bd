/*
 * Declares the contract for talking to a JIRA server. It covers setting and checking the REST base
 * URL, authenticating, and fetching projects, issues, comments, attachments, worklogs and custom
 * fields as generic maps. It also lists the users allowed to see a project or issue, and shuts
 * down. Every method except shutdown can throw.
 */
package crawler.common.jira.util;

import crawler.common.ComponentInitException;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface JiraClient {

    /**
     * Unlike the other methods, failures here surface as ComponentInitException rather than a bare
     * Exception.
     */
    public String validateAndSetRestURL(String restURL) throws ComponentInitException;

    public void authenticate(String jiraUsername, String jiraPassword) throws Exception;

    public List<Map<String, Object>> getProjects() throws Exception;

    public Map<String, Object> getProject(String projectKey) throws Exception;

    public Map<String, String> getProjectIssues(String projectKey, int maxResults) throws Exception;

    public Map<String, Object> getIssue(String issueKey) throws Exception;

    public Map<String, Object> getComment(String commentID) throws Exception;

    public Map<String, Object> getAttachment(String attachmentID) throws Exception;

    public String getAttachmentBody(String attachmentID) throws Exception;

    public Map<String, Object> getWorklog(String worklogID) throws Exception;

    public void shutdown();

    public Set<String> getAuthorizedUsersForProject(String projectKey, int siteID) throws Exception;

    public Set<String> getAuthorizedUsersForIssue(String issueKey, int siteID) throws Exception;

    public List<Map<String, Object>> getCustomFields() throws Exception;
}
