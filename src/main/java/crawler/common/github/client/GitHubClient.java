/*
 * Declares the contract for GET requests against GitHub URLs. Two overloads take a previous fetch
 * signature and a target type and return a decoded object, one of them also copying response
 * headers out. A third returns raw bytes, and shutdown releases resources.
 */
package crawler.common.github.client;

import crawler.common.github.exception.GitHubException;
import crawler.common.github.exception.GitHubNotFoundException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import org.apache.http.auth.AuthenticationException;

/**
 * GitHub Client interface.
 */
public interface GitHubClient {

  Object executeGetRequest(String url, String lastFetchSignature, Type clazz, Map<String, String> httpResponseHeaders)
    throws AuthenticationException, IOException, GitHubException, GitHubNotFoundException;

  Object executeGetRequest(String url, String lastFetchSignature, Type clazz)
    throws AuthenticationException, IOException, GitHubException, GitHubNotFoundException;

  byte[] executeGetRequest(String url)throws Exception;

  void shutdown();
}
