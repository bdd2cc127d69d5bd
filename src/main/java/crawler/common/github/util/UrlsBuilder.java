/*
 * Builds GitHub web and API URL strings by plainly joining a root, fixed path pieces from
 * GitHubConstants, and values from a FieldsWrapper or the arguments. Most methods build on
 * buildRepositoryApiUrl, which gives apiUrl/repos/owner/repository. The builders ending in
 * ?page=<page> produce templates for GitHubService.getPaginatedRequests rather than URLs that can
 * be requested directly. Values are appended as given with no escaping, and a null field appears
 * as the text null.
 */
package crawler.common.github.util;

import static crawler.common.github.util.GitHubConstants.*;

import crawler.common.github.wrapper.FieldsWrapper;

import java.net.MalformedURLException;

public class UrlsBuilder {

    /**
     * apiUrl followed by /user; the user repository and organization templates extend it.
     */
    public static String buildUserApiUrl(String apiUrl) {
        StringBuilder builder = new StringBuilder();
        builder.append(apiUrl).append(USER_PATH);

        return builder.toString();
    }

    /**
     * Gives apiUrl/user/repos?page=<page>, a template for getPaginatedRequests.
     */
    public static String buildUserRepositoriesApiUrl(String apiUrl) {
        StringBuilder builder = new StringBuilder();
        builder.append(buildUserApiUrl(apiUrl)).append(REPOS_PATH).append(PAGE_PARAMETER);

        return builder.toString();
    }

    public static String buildUserOrganizationsApiUrl(String apiUrl) {
        StringBuilder builder = new StringBuilder();
        builder.append(buildUserApiUrl(apiUrl)).append(ORGS_PATH).append(PAGE_PARAMETER);

        return builder.toString();
    }

    /**
     * Gives apiUrl/orgs/owner with owner taken from the wrapper; the organization repository
     * template appends /repos?page=<page>.
     */
    public static String buildOrganizationApiUrl(FieldsWrapper fieldsWrapper) {
        StringBuilder builder = new StringBuilder();
        builder.append(fieldsWrapper.apiUrl).append(ORGS_PATH).append(SLASH).append(fieldsWrapper.owner);

        return builder.toString();
    }

    public static String buildOrganizationRepositoriesApiUrl(FieldsWrapper fieldsWrapper) {
        StringBuilder builder = new StringBuilder();
        builder.append(buildOrganizationApiUrl(fieldsWrapper)).append(REPOS_PATH).append(PAGE_PARAMETER);

        return builder.toString();
    }

    /**
     * Uses baseUrl, not apiUrl, so the result is baseUrl/owner/repository rather than an API path.
     */
    public static String buildRepositoryUrl(FieldsWrapper fieldsWrapper) {
        StringBuilder builder = new StringBuilder();
        builder.append(fieldsWrapper.baseUrl).append(SLASH).append(fieldsWrapper.owner).append(SLASH)
                .append(fieldsWrapper.repository);

        return builder.toString();
    }

    /**
     * Base of every repository-scoped builder below: apiUrl + /repos/ + owner + / + repository.
     */
    public static String buildRepositoryApiUrl(FieldsWrapper fieldsWrapper) {
        StringBuilder builder = new StringBuilder();
        builder.append(fieldsWrapper.apiUrl).append(REPOS_PATH).append(SLASH).append(fieldsWrapper.owner).append(SLASH)
                .append(fieldsWrapper.repository);

        return builder.toString();
    }

    public static String buildContentsApiUrl(FieldsWrapper fieldsWrapper) {
        StringBuilder builder = new StringBuilder();
        builder.append(buildRepositoryApiUrl(fieldsWrapper)).append(CONTENTS_PATH);

        return builder.toString();
    }

    /**
     * The tags, pulls, issues, milestones, collaborators, releases and branches builders each
     * append one fixed path to the repository API URL, with no page placeholder.
     */
    public static String buildTagsApiUrl(FieldsWrapper fieldsWrapper) {
        StringBuilder builder = new StringBuilder();
        builder.append(buildRepositoryApiUrl(fieldsWrapper)).append(TAGS_PATH);

        return builder.toString();
    }

    public static String buildPullsApiUrl(FieldsWrapper fieldsWrapper) {
        StringBuilder builder = new StringBuilder();
        builder.append(buildRepositoryApiUrl(fieldsWrapper)).append(PULLS_PATH);

        return builder.toString();
    }

    /**
     * Appends the wrapper's number after /pulls/; with owner o, repository r and number 7, the
     * path under apiUrl is /repos/o/r/pulls/7.
     */
    public static String buildPullRequestApiUrl(FieldsWrapper fieldsWrapper) {
        StringBuilder builder = new StringBuilder();
        builder.append(buildPullsApiUrl(fieldsWrapper)).append(SLASH).append(fieldsWrapper.number);

        return builder.toString();
    }

    public static String buildIssuesApiUrl(FieldsWrapper fieldsWrapper) {
        StringBuilder builder = new StringBuilder();
        builder.append(buildRepositoryApiUrl(fieldsWrapper)).append(ISSUES_PATH);

        return builder.toString();
    }

    public static String buildIssueApiUrl(FieldsWrapper fieldsWrapper) {
        StringBuilder builder = new StringBuilder();
        builder.append(buildIssuesApiUrl(fieldsWrapper)).append(SLASH).append(fieldsWrapper.number);

        return builder.toString();
    }

    /**
     * Chains three builders: number 7 gives apiUrl/repos/o/r/issues/7/comments, with no page
     * placeholder.
     */
    public static String buildIssueCommentsApiUrl(FieldsWrapper fieldsWrapper) {
        StringBuilder builder = new StringBuilder();
        builder.append(buildIssueApiUrl(fieldsWrapper)).append(COMMENTS_PATH);

        return builder.toString();
    }

    public static String buildMilestonesApiUrl(FieldsWrapper fieldsWrapper) {
        StringBuilder builder = new StringBuilder();
        builder.append(buildRepositoryApiUrl(fieldsWrapper)).append(MILESTONES_PATH);

        return builder.toString();
    }

    public static String buildCollaboratorsApiUrl(FieldsWrapper fieldsWrapper) {
        StringBuilder builder = new StringBuilder();
        builder.append(buildRepositoryApiUrl(fieldsWrapper)).append(COLLABORATORS_PATH);

        return builder.toString();
    }

    public static String buildReleasesApiUrl(FieldsWrapper fieldsWrapper) {
        StringBuilder builder = new StringBuilder();
        builder.append(buildRepositoryApiUrl(fieldsWrapper)).append(RELEASES_PATH);

        return builder.toString();
    }

    public static String buildBranchesApiUrl(FieldsWrapper fieldsWrapper) {
        StringBuilder builder = new StringBuilder();
        builder.append(buildRepositoryApiUrl(fieldsWrapper)).append(BRANCHES_PATH);

        return builder.toString();
    }

    /**
     * Produces apiUrl/repos/o/r/commits?page=<page>&sha=S; once getPaginatedRequests fills page 1,
     * it reads ?page=1&per_page=95&sha=S.
     */
    public static String buildCommitsUrl(FieldsWrapper fieldsWrapper, String sha) throws MalformedURLException {
        StringBuilder builder = new StringBuilder();
        builder.append(buildRepositoryApiUrl(fieldsWrapper)).append(COMMITS_PATH).append(PAGE_PARAMETER).append("&")
                .append(SHA_PARAMETER).append(sha);

        return builder.toString();
    }

    /**
     * Appends the wrapper's branch name after /branches/ as given, so any slash in the name
     * becomes a further path segment.
     */
    public static String buildBranchApiUrl(FieldsWrapper fieldsWrapper) {
        StringBuilder builder = new StringBuilder();
        builder.append(buildRepositoryApiUrl(fieldsWrapper)).append(BRANCHES_PATH).append(SLASH)
                .append(fieldsWrapper.branch);

        return builder.toString();
    }

    public static String buildCommitApiUrl(FieldsWrapper fieldsWrapper) {
        StringBuilder builder = new StringBuilder();
        builder.append(buildRepositoryApiUrl(fieldsWrapper)).append(COMMITS_PATH).append(SLASH)
                .append(fieldsWrapper.commitSha);

        return builder.toString();
    }

    /**
     * Unlike buildCommitsUrl, the page placeholder here is the only query, giving
     * apiUrl/repos/o/r/commits/sha/comments?page=<page>.
     */
    public static String buildCommitCommentsApiUrl(FieldsWrapper fieldsWrapper) {
        StringBuilder builder = new StringBuilder();
        builder.append(buildCommitApiUrl(fieldsWrapper)).append(COMMENTS_PATH).append(PAGE_PARAMETER);

        return builder.toString();
    }

    /**
     * Takes apiUrl directly rather than a wrapper; login l gives apiUrl/users/l.
     */
    public static String buildLoginUserApiUrl(String apiUrl, String login) {
        StringBuilder builder = new StringBuilder();
        builder.append(apiUrl).append(USERS_PATH).append("/").append(login);

        return builder.toString();
    }

    /**
     * The wrapper's folder follows /contents/; buildContentsApiUrl gives the same path without the
     * trailing slash and folder.
     */
    public static String buildContentApiUrl(FieldsWrapper fieldsWrapper) {
        StringBuilder builder = new StringBuilder();
        builder.append(buildRepositoryApiUrl(fieldsWrapper)).append(CONTENTS_PATH).append(SLASH)
                .append(fieldsWrapper.folder);

        return builder.toString();
    }
}
