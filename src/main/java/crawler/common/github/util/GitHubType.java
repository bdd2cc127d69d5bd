/*
 * Entity kinds; UrlsDeserializer picks the extracted field per kind and returns nothing for
 * CONTENT.
 */
package crawler.common.github.util;

public enum GitHubType {
    ORGANIZATION,
    REPOSITORY,
    BRANCH,
    COMMIT,
    CONTENT,
    PULL_REQUEST,
    ISSUE;
}
