/*
 * Wraps a GitHubClient to fetch GitHub API data as typed objects, walk paginated lists, and copy
 * nested metadata maps onto Content and EmbeddedContent records. The constructor fixes the API
 * root once: either the public endpoint or one derived from an enterprise base URL. getApiUrl
 * hands that root to callers for building request URLs. getPaginatedRequests keeps requesting
 * pages until the Link header stops offering a next page, a stop handler rejects an item, or a
 * request fails. addMetadata flattens nested maps into suffixed field names, and shutdown releases
 * the client.
 */
package crawler.common.github.service;

import static crawler.common.github.util.GitHubConstants.GITHUB_API_URL;
import static crawler.common.github.util.GitHubConstants.GITHUB_ENTERPRISE_API_PATH;
import static crawler.common.github.util.GitHubConstants.LINK_HEADER;
import static crawler.common.github.util.GitHubConstants.REL_NEXT;
import static crawler.common.github.util.GitHubConstants.SOLR_SUFFIX_BOOLEAN;
import static crawler.common.github.util.GitHubConstants.SOLR_SUFFIX_DOUBLE;
import static crawler.common.github.util.GitHubConstants.SOLR_SUFFIX_STRING;

import com.google.common.reflect.TypeToken;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.EmbeddedContent;
import crawler.common.github.client.GitHubClient;
import crawler.common.github.exception.GitHubException;
import crawler.common.github.exception.GitHubNotFoundException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.auth.AuthenticationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitHubService {

    private static final Logger LOG = LoggerFactory.getLogger(GitHubService.class);

    private GitHubClient client;

    private Type metadataType;

    private Type listOfMapType;

    private String apiUrl;

    /**
     * Throws ComponentInitException when enterprise is true and baseUrl cannot be parsed; baseUrl
     * is not read otherwise.
     */
    public GitHubService(GitHubClient client, boolean enterprise, String baseUrl, Type listOfMapType) throws ComponentInitException {

        if (enterprise) {
            try {
                URL enterpriseUrl = new URL(baseUrl);
                apiUrl = enterpriseUrl.getProtocol() + "://" + enterpriseUrl.getAuthority() + GITHUB_ENTERPRISE_API_PATH;
            } catch (MalformedURLException e) {
                throw new ComponentInitException("Malformed Github base URL, Unable to create a GitHubService");
            }
        } else {
            apiUrl = GITHUB_API_URL;
        }

        this.client = client;
        // Gson type token for a JSON object decoded as Map<String, Object>, used by getMetadata.
        metadataType = new TypeToken<Map<String, Object>>() {}.getType();
        this.listOfMapType = listOfMapType;
    }

    /**
     * Callback that ends pagination: returning true for an item drops that item and every later
     * one.
     */
    public interface StopHandler<T> {
        boolean stop(T object);
    }

    public <T, V extends Collection<T>> List<T> getPaginatedRequests(String url, Type type, StopHandler<T> stopHandler) {
        List<T> response = new ArrayList<>();
        boolean status = true;
        int page = 1;
        Map<String, String> httpResponseHeaders = null;
        while (status) {
            // The url must contain the <page> placeholder from PAGE_PARAMETER; on page 2,
            // ?page=<page> becomes ?page=2&per_page=95.
            String urlTorequest = url.replace("<page>", page + "&per_page=95");

            V objects = null;

            try {
                // A fresh map per request keeps a Link header from an earlier page from being read
                // for this one.
                httpResponseHeaders = new HashMap<>();
                objects = (V) client.executeGetRequest(urlTorequest, null, type, httpResponseHeaders);
            } catch (AuthenticationException | IOException | GitHubException | GitHubNotFoundException e) {
                LOG.error("Error in getPaginatedRequests", e);
                return response;
            }

            // With no Link header, or one lacking rel="next", this page is the last, but its items
            // are still added below.
            String link = httpResponseHeaders.get(LINK_HEADER);
            if (link != null) {
                if (!link.contains(REL_NEXT)) {
                    status = false;
                }
            } else {
                status = false;
            }

            if (stopHandler != null) {
                // Example: page 1 holds a, b, page 2 holds c, d, and the handler stops on c; the
                // result is [a, b] and page 3 is never requested.
                for (T object : objects) {
                    if (stopHandler.stop(object)) {
                        status = false;
                        break;
                    } else {
                        response.add(object);
                    }
                }
            } else {
                response.addAll(objects);
            }

            page++;
        }

        return response;
    }

    public <T, V extends Collection<T>> List<T> getPaginatedRequests(String url, Type type) {
        return getPaginatedRequests(url, type, null);
    }

    public byte[] downloadContent(String url) throws Exception {
        return client.executeGetRequest(url);
    }

    /**
     * Raw cast of the client result to the list type given to the constructor; httpResponseHeaders
     * may be null, as getList(url) passes it.
     */
    public List<Map<String, Object>> getList(String url, String etag, Map<String, String> httpResponseHeaders)
            throws Exception {
        return (List<Map<String, Object>>) client.executeGetRequest(url, etag, listOfMapType, httpResponseHeaders);
    }

    public List<Map<String, Object>> getList(String url) throws Exception {
        return getList(url, null, null);
    }

    public Map<String, Object> getMetadata(String url, String etag) throws Exception {
        return (Map<String, Object>) client.executeGetRequest(url, etag, metadataType);
    }

    public Map<String, Object> getMetadata(String url) throws Exception {
        return getMetadata(url, null);
    }

    public void addMetadata(Content content, Map<String, Object> metadata) {
        addMetadata(content, null, metadata, null);
    }

    public void addMetadata(Content content, EmbeddedContent embeddedContent, Map<String, Object> metadata,
            String prefix) {
        addMetadata(content, embeddedContent, metadata, prefix, null);
    }

    public void addMetadata(EmbeddedContent embeddedContent, Map<String, Object> metadata) {
        addMetadata(embeddedContent, metadata, null);
    }

    public void addMetadata(EmbeddedContent embeddedContent, Map<String, Object> metadata, Map<String, String> fields) {
        addMetadata(null, embeddedContent, metadata, null, fields);
    }

    /**
     * Recurses into nested maps, joining keys with underscores, and writes each leaf to whichever
     * of content and embeddedContent is non-null.
     */
    public void addMetadata(Content content, EmbeddedContent embeddedContent, Map<String, Object> metadata,
            String prefix, Map<String, String> fields) {
        for (String metadataKey : metadata.keySet()) {
            Object metadataValue = metadata.get(metadataKey);

            String name = (prefix == null) ? metadataKey : prefix + "_" + metadataKey;

            if (metadataValue instanceof Map) {
                addMetadata(content, embeddedContent, (Map<String, Object>)  metadataValue, name, fields);
            } else {
                String sufix = null;

                // fields is looked up by the leaf key alone, not the joined name, so an entry for
                // login applies at any depth.
                if (fields != null) {
                    sufix = fields.get(metadataKey);
                }

                // The default suffix follows the value type; lists, nulls and any value not a
                // String, Boolean or Double are skipped unless fields supplies a suffix.
                if (sufix == null) {
                    // Set sufix by default
                    if (metadataValue instanceof String) {
                        sufix = SOLR_SUFFIX_STRING;
                    } else if (metadataValue instanceof Boolean) {
                        sufix = SOLR_SUFFIX_BOOLEAN;
                    } else if (metadataValue instanceof Double) {
                        sufix = SOLR_SUFFIX_DOUBLE;
                    } else {
                        continue;
                    }
                }

                // Example: with no prefix or fields, {"owner":{"login":"x"},"private":true} sets
                // owner_login_s and private_b.
                name += sufix;

                if (content != null) {
                    content.set(name, metadataValue);
                }

                if (embeddedContent != null) {
                    embeddedContent.set(name, metadataValue);
                }
            }
        }
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void shutdown() {
        if (client != null) {
            client.shutdown();
        }
    }

}
