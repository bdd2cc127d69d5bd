/*
 * Holds the connection settings and the single pooled HTTP client that concrete Drupal clients use
 * for their REST calls. The constructor stores the settings and then builds the client from them,
 * so the thread count and timeout must be assigned before that step. Subclasses read the settings
 * back through the getters and use the protected Gson instance for JSON. The client stays open
 * until shutdown closes it.
 */
package crawler.common.drupal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import crawlercommons.fetcher.http.UserAgent;

import java.net.URI;
import java.util.Arrays;

import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDrupalClient implements DrupalClient { 
  
  private Logger LOG = LoggerFactory.getLogger(AbstractDrupalClient.class);
  private static final String ANDA_USER_AGENT = "IxsaDex-Anda/1.3";
  
  protected Gson json;
  private CloseableHttpClient client;
  private URI hostname;
  private String endpoint;
  private int timeoutMillis;
  private int threadCount;
  private boolean diagnosticMode;
  private int pageSize;

  /**
   * Order matters: timeoutMillis and threadCount are assigned before registerClient, which reads
   * them through the getters; pageSize is only stored for subclasses.
   */
  protected AbstractDrupalClient(URI hostname, String endpoint,
      int timeoutMillis, int threadCount, boolean diagnosticMode, int pageSize) {
    this.hostname = hostname;
    this.endpoint = endpoint;
    this.timeoutMillis = timeoutMillis;
    this.threadCount = threadCount;
    this.diagnosticMode = diagnosticMode;
    this.client = registerClient();
    this.pageSize = pageSize;
    json = new GsonBuilder().setPrettyPrinting().create();
  }


  /**
   * Builds a pooled client for plain and TLS connections, checking TLS host names with the
   * browser-compatible verifier.
   */
  private CloseableHttpClient registerClient() {
    PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
        RegistryBuilder.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory())
            .register("https",
                new SSLConnectionSocketFactory(SSLContexts.createSystemDefault(), new BrowserCompatHostnameVerifier())).build());
    // Allows two connections per route beyond the thread count, so with 4 threads up to 6
    // connections to one host can be open at once.
    manager.setDefaultMaxPerRoute(getThreadCount() + 2);

    // One timeout value bounds connecting, reading from the socket and waiting for a pooled
    // connection; pooled connections are checked for staleness before reuse.
    RequestConfig defaultRequestConfig = RequestConfig.custom().setCookieSpec(CookieSpecs.BEST_MATCH).setExpectContinueEnabled(true)
        .setStaleConnectionCheckEnabled(true).setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.DIGEST, AuthSchemes.NTLM, AuthSchemes.BASIC))
        .setSocketTimeout(getTimeoutMillis()).setConnectTimeout(getTimeoutMillis()).setConnectionRequestTimeout(getTimeoutMillis()).build();

    // The shared cookie store sends cookies that a response set back on later requests through
    // this client; automatic retries are off, so a failed request reaches the caller at once.
    HttpClientBuilder builder = HttpClients.custom().setConnectionManager(manager).setUserAgent(new UserAgent(ANDA_USER_AGENT, "", "").getUserAgentString())
        .setDefaultCookieStore(new BasicCookieStore()).setDefaultRequestConfig(defaultRequestConfig).disableAutomaticRetries();
    return builder.build();
  }
  
  /**
   * Errors while closing are logged, not thrown, so shutdown never fails its caller.
   */
  @Override
  public void shutdown() {
    if (null != client) {
      try {
        client.close();
      } catch (Throwable t) {
        LOG.warn("Failed to close the http client", t);
      }
    }    
  }

  @Override
  public URI getHostname() {
    return hostname;
  }
  
  @Override
  public String getEndpoint() {
    return endpoint;
  }
  
  @Override
  public CloseableHttpClient getClient() {
    return client;
  }

  public int getTimeoutMillis() {
    return timeoutMillis;
  }

  public int getThreadCount() {
    return threadCount;
  }

  public boolean isDiagnosticMode() {
    return diagnosticMode;
  }

  public int getPageSize() {
    return pageSize;
  }
}
