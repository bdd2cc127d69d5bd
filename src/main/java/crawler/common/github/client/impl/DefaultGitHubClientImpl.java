/*
 * Implements GitHubClient over a pooled Apache HttpClient and authenticates each GET with either
 * Basic credentials or an OAuth token header, depending on which public constructor was used. A
 * typed request passes through executeGetRequest, which may first sleep through an exhausted rate
 * limit. It then calls httpGetRequest to download the body, updateRateLimits to record the
 * X-RateLimit headers, processResponse to turn the status into a Gson-decoded object or an
 * exception, and addGithubHeaders to attach ETag and Last-Modified to map results. The three
 * rate-limit counters are atomics shared by every thread that uses the instance.
 */
package crawler.common.github.client.impl;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import crawler.common.ComponentInitException;
import crawler.common.github.client.GitHubClient;
import crawler.common.github.deserializer.UrlsDeserializer;
import crawler.common.github.exception.GitHubBadRequestException;
import crawler.common.github.exception.GitHubException;
import crawler.common.github.exception.GitHubForbiddenException;
import crawler.common.github.exception.GitHubInternalServerError;
import crawler.common.github.exception.GitHubMethodNotAllowedException;
import crawler.common.github.exception.GitHubNotFoundException;
import crawler.common.github.exception.GitHubNotModifiedException;
import crawler.common.github.exception.GitHubUnauthorizedException;
import crawler.common.github.exception.GitHubUnsupportedMediaType;
import crawler.common.github.util.GitHubType;
import crawler.common.github.wrapper.UrlsWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default GitHub client implementation based on the HTTP client.
 */
public class DefaultGitHubClientImpl implements GitHubClient {

  private static final Logger LOG = LoggerFactory.getLogger(DefaultGitHubClientImpl.class);

  /**
   * Parses the Last-Modified response header into epoch milliseconds inside addGithubHeaders.
   */
  private DateTimeFormatter lastModifiedFormatter;

  private CloseableHttpClient httpClient;

  private HttpClientConnectionManager manager;

  /**
   * Maps snake_case JSON keys to camelCase fields, for example html_url to htmlUrl. The field is
   * visible to subclasses.
   */
  protected Gson mapper;

  private Credentials credentials;

  /**
   * Holds the full Authorization header value, "token " followed by the token. It is null when the
   * username/password constructor is used.
   */
  private String oAuth;

  /**
   * Reset time from the latest X-RateLimit-Reset header, in epoch seconds.
   */
  private AtomicLong resetTime;

  /**
   * Starts at -1, so the first request never waits. A value of 0 means the quota is spent, and the
   * next typed request sleeps until the reset.
   */
  private AtomicLong remainingLimit;

  /**
   * Set once, from the first X-RateLimit-Limit header seen, and read only for the log message.
   */
  private AtomicLong limit;

  private DefaultGitHubClientImpl(boolean acceptSelfSigned, ThreadLocal<GitHubType> urlsThreadLocal,
      DateTimeFormatter lastModifiedFormatter) throws ComponentInitException {
    this.lastModifiedFormatter = lastModifiedFormatter;

    SSLConnectionSocketFactory sslConnectionSocketFactory = null;

    try {
      // With acceptSelfSigned, self-signed server certificates are trusted and hostname checking
      // is turned off. Otherwise the system trust store and browser-compatible hostname matching
      // apply.
      if (acceptSelfSigned) {
        SSLContextBuilder sslContextBuilder = new SSLContextBuilder();
        sslContextBuilder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
        sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContextBuilder.build(), SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
      } else {
        sslConnectionSocketFactory = new SSLConnectionSocketFactory(SSLContexts.createSystemDefault(), new BrowserCompatHostnameVerifier());
      }
    } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
      LOG.error("SSL error", e);

      // The cause is logged above but not chained into the thrown exception.
      throw new ComponentInitException("Error when creating SSLConnectionSocketFactory");
    }

    PoolingHttpClientConnectionManager manager =
      new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
        .register("http", PlainConnectionSocketFactory.getSocketFactory())
        .register("https", sslConnectionSocketFactory)
        .build());

    // Requests to one host share a route, so at most 1000 pooled connections serve a single host
    // and 5000 serve all hosts together.
    manager.setDefaultMaxPerRoute(1000);
    manager.setMaxTotal(5000);

    this.manager = manager;

    HttpClientBuilder builder = HttpClients.custom().setConnectionManager(this.manager);

    httpClient = builder.build();

    // UrlsDeserializer is registered for every UrlsWrapper value and receives the same ThreadLocal
    // that was passed to this constructor.
    mapper = new GsonBuilder()
      .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
      .registerTypeAdapter(UrlsWrapper.class, new UrlsDeserializer(urlsThreadLocal))
      .create();

    remainingLimit = new AtomicLong(-1);
    resetTime = new AtomicLong(0);
    limit = new AtomicLong(0);
  }

  public DefaultGitHubClientImpl(String token, boolean acceptSelfSigned, ThreadLocal<GitHubType> urlsThreadLocal,
      DateTimeFormatter lastModifiedFormatter) throws ComponentInitException {
    this(acceptSelfSigned, urlsThreadLocal, lastModifiedFormatter);
    // The shared constructor runs first. credentials stays null, so httpGetRequest sends only this
    // token header.
    oAuth = "token " + token;
  }

  public DefaultGitHubClientImpl(String username, String password, boolean acceptSelfSigned, ThreadLocal<GitHubType> urlsThreadLocal,
      DateTimeFormatter lastModifiedFormatter) throws ComponentInitException {
    this(acceptSelfSigned, urlsThreadLocal, lastModifiedFormatter);
    // oAuth stays null here, so only the Basic Authorization header is sent.
    credentials = new UsernamePasswordCredentials(username, password);
  }

  /**
   * Copies the stream into buffer in 16 KB reads until end of stream. It does not close content;
   * httpGetRequest does that in its finally block.
   */
  public void parseResponse(InputStream content, ByteArrayOutputStream buffer) throws IOException {
    byte[] data = new byte[16384];

    int nRead;
    while ((nRead = content.read(data, 0, data.length)) != -1) {
      buffer.write(data, 0, nRead);
    }

    buffer.flush();
  }

  /**
   * Returns the HTTP status and fills buffer with the body only for status 200; any other status
   * leaves buffer untouched. Response headers are copied when httpResponseHeaders is non-null, and
   * a later header with the same name replaces an earlier one.
   */
  public int httpGetRequest(String url, String etag, Map<String, String> httpResponseHeaders, ByteArrayOutputStream buffer)
    throws AuthenticationException, IOException {
    HttpGet request = new HttpGet(url);

    if (credentials != null) {
      request.addHeader(new BasicScheme().authenticate(credentials, request, new BasicHttpContext()));
    }

    if (oAuth != null) {
      request.addHeader("Authorization", oAuth);
    }

    if (etag != null) {
      request.addHeader("If-None-Match", etag);
    }

    // Returned unchanged if execute throws, so a failed connection reaches processResponse as a
    // 400 bad request.
    int status = 400;

    HttpEntity entity = null;

    InputStream entityContentStream = null;

    try {
      HttpResponse httpResponse = httpClient.execute(request);

      entity = httpResponse.getEntity();

      status = httpResponse.getStatusLine().getStatusCode();

      if (httpResponseHeaders != null) {
        Header[] headers = httpResponse.getAllHeaders();

        for (Header header : headers) {
          httpResponseHeaders.put(header.getName(), header.getValue());
        }
      }

      if (status == 200) {
        entityContentStream = entity.getContent();

        parseResponse(entityContentStream, buffer);
      }

      return status;
    } catch (Throwable e) {
      LOG.error("HTTP GET request error", e);
    } finally {
      if (entityContentStream != null) {
        entityContentStream.close();
      }

      if (entity != null) {
        EntityUtils.consume(entity);
      }

      request.releaseConnection();
    }

    return status;
  }

  /**
   * Only status 200 yields a value, decoded by Gson from data into clazz. Each listed status
   * throws its own exception; for example, 304 after a matching If-None-Match gives
   * GitHubNotModifiedException. Any unlisted code, such as 502, becomes a plain GitHubException.
   */
  public Object processResponse(int status, String data, Type clazz, String url) throws GitHubException, GitHubNotFoundException {
    switch (status) {
      case 200:
        return mapper.fromJson(data, clazz);
      case 304:
        throw new GitHubNotModifiedException("Unmodified object, URL: " + url);
      case 400:
        throw new GitHubBadRequestException("Bad request, URL: " + url);
      case 401:
        throw new GitHubUnauthorizedException("Unauthorized request, URL: " + url);
      case 403:
        throw new GitHubForbiddenException("Forbidden request, URL: " + url);
      case 404:
        throw new GitHubNotFoundException("Unknow URL: " + url);
      case 405:
        throw new GitHubMethodNotAllowedException("Method not allowed, URL: " + url);
      case 415:
        throw new GitHubUnsupportedMediaType("Method not allowed, URL: " + url);
      case 500:
        throw new GitHubInternalServerError("Internal server error, URL: " + url);
      default:
        throw new GitHubException("Error in request: " + url + ", status: " + status);
    }
  }

  protected void addGithubHeaders(Object response, Map<String, String> httpResponseHeaders, int status) {
    // Only Map results change. ETag is stored even when the header is absent, in which case it is
    // null. Last-Modified is parsed to epoch milliseconds, and a value the formatter rejects is
    // logged and left out.
    if (response instanceof Map) {
      Map<String, Object> object = (Map) response;

      object.put("ETag", httpResponseHeaders.get("ETag"));

      String lastModified = httpResponseHeaders.get("Last-Modified");

      if (lastModified != null) {
        try {
          object.put("Last-Modified", lastModifiedFormatter.parseDateTime(lastModified).getMillis());
        } catch (Exception e) {
          LOG.warn("Error when parsing: " + lastModified);
        }
      }
    }
  }

  @Override
  public Object executeGetRequest(String url, String lastFetchSignature, Type clazz)
    throws AuthenticationException, IOException, GitHubException, GitHubNotFoundException {
    return executeGetRequest(url, lastFetchSignature, clazz, null);
  }

  @Override
  public Object executeGetRequest(String url, String lastFetchSignature, Type clazz,
                                  Map<String, String> httpResponseHeaders) throws AuthenticationException, IOException, GitHubException, GitHubNotFoundException {
    LOG.info("URL to request: " + url);

    // A remaining count of 0 from the previous response makes this call sleep until one minute
    // after the reset time. Example: if the reset is 30 s away, wait = 30000 + 60000 = 90000 ms,
    // logged as 90 seconds. If the reset passed more than a minute ago, wait is negative,
    // Thread.sleep throws, and the error is only logged before the request goes ahead.
    if (remainingLimit.get() == 0) {
      try {
        long minute = 60000;
        long wait = resetTime.get() * 1000 - System.currentTimeMillis() + minute;

        LOG.info("Rate limit of " + limit.get() + " was reached, sleeping for " + wait / 1000 + " seconds before restarting the crawl process");

        Thread.sleep(wait);
      } catch (Exception e) {
        LOG.error("Error on sleep ", e);
      } finally {
        LOG.info("Restart the crawl process");
      }
    }

    Map<String, String> localResponseHeaders;

    // A caller-supplied map receives the headers. Without one, a local map is still needed,
    // because updateRateLimits and addGithubHeaders both read from it.
    if (httpResponseHeaders != null) {
      localResponseHeaders = httpResponseHeaders;
    } else {
      localResponseHeaders = new HashMap<>();
    }

    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    int status = httpGetRequest(url, lastFetchSignature, localResponseHeaders, buffer);

    // Runs before processResponse, so the counters are updated even when the status turns into an
    // exception.
    updateRateLimits(localResponseHeaders);

    // Decodes the bytes with the platform default charset. For statuses other than 200 the buffer
    // is empty, and processResponse throws without reading it.
    Object response = processResponse(status, new String(buffer.toByteArray()), clazz, url);

    addGithubHeaders(response, localResponseHeaders, status);

    return response;
  }

  @Override
  public byte[] executeGetRequest(String url)throws Exception {
    LOG.info("URL to request: " + url);

    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    httpGetRequest(url, null, null, buffer);

    return buffer.toByteArray();
  }

  private void updateRateLimits(Map<String, String> httpResponseHeaders) {
    if (httpResponseHeaders == null) {
      return;
    }

    // These local names shadow the fields, so the fields are reached through this.
    String rateLimit = null, remainingLimit = null, resetTime = null;

    if ((limit.get() == 0L) && ((rateLimit = httpResponseHeaders.get("X-RateLimit-Limit")) != null)) {
      // Long.valueOf throws NumberFormatException if a header value is not numeric. The same holds
      // for the two headers below.
      limit.set(Long.valueOf(rateLimit));
    }

    if ((remainingLimit = httpResponseHeaders.get("X-RateLimit-Remaining")) != null) {
      this.remainingLimit.set(Long.valueOf(remainingLimit));
    }

    if ((resetTime = httpResponseHeaders.get("X-RateLimit-Reset")) != null) {
      this.resetTime.set(Long.valueOf(resetTime));
    }
  }

  @Override
  public void shutdown() {
    // Shutting down the pool closes the connections it holds.
    if (manager != null) {
      manager.shutdown();
    }
  }
}
