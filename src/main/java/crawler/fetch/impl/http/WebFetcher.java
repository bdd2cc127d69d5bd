/*
 * Turns each fetch into one GET on an HttpClient that init builds from the timeout, user-agent and
 * size settings, so init must come before fetch and shutdown closes the client. A known earlier
 * fetch time becomes an If-Modified-Since header, and the response status then picks the result,
 * with a 2xx response giving the body, its Last-Modified time and its declared MIME type and
 * charset.
 */
package crawler.fetch.impl.http;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.annotations.Property;
import crawler.fetch.Fetcher;

import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Fetches a URL over HTTP(S): a changed page gives its body, a page not modified since the last
 * fetch is discarded, a page gone (404, 410) is deleted.
 */
public class WebFetcher implements Fetcher {

  @Property(type = Property.Type.INTEGER, defaultValue = "10000", title = "Timeout (ms)", desc = "Connect and read timeout.")
  public static final String TIMEOUT_MS = "timeoutMS";

  @Property(type = Property.Type.STRING, defaultValue = "Ixsadex-Anda/1.4", title = "User agent")
  public static final String USER_AGENT = "userAgent";

  /**
   * A negative value turns the limit off; with the default of 10485760 bytes, a 12 MB page comes
   * back as a "Too large" content without its body.
   */
  @Property(type = Property.Type.INTEGER, defaultValue = "10485760", title = "Maximum size (bytes)", desc = "Larger pages are discarded.")
  public static final String MAX_SIZE_BYTES = "maxSizeBytes";

  private CloseableHttpClient client;
  private int maxSizeBytes;

  public WebFetcher() {
  }

  @Override
  public void init(CrawlConfig.View<Fetcher> config) {
    // The one value serves as both the connect timeout and the socket timeout, the longest wait
    // between two reads.
    int timeout = config.getInteger(TIMEOUT_MS);
    maxSizeBytes = config.getInteger(MAX_SIZE_BYTES);
    client = HttpClients.custom()
        .setUserAgent(config.getString(USER_AGENT))
        .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build())
        .build();
  }

  @Override
  public void validateConfig(CrawlConfig.View config) {
  }

  @Override
  public Content fetch(String url, long lastModified, String signature) throws Exception {
    HttpGet get = new HttpGet(url);
    // A value of 0 or less means no earlier fetch time is known, so the request stays
    // unconditional.
    if (lastModified > 0) {
      get.setHeader("If-Modified-Since", DateUtils.formatDate(new Date(lastModified)));
    }
    try (CloseableHttpResponse res = client.execute(get)) {
      int status = res.getStatusLine().getStatusCode();
      if (status == HttpStatus.SC_NOT_MODIFIED) {
        // Keeps the caller's time, since a 304 carries no new one.
        return new Content(url, lastModified, "Unmodified");
      }
      if (status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_GONE) {
        return Content.DELETED;
      }
      // Catches 1xx codes, 3xx codes left after the client's redirect handling and any 4xx or 5xx
      // other than 404 and 410; a 500 gives "HTTP 500 fetching " followed by the URL.
      if (status < 200 || status >= 300) {
        throw new Exception("HTTP " + status + " fetching " + url);
      }
      Header lm = res.getFirstHeader("Last-Modified");
      Date modified = null == lm ? null : DateUtils.parseDate(lm.getValue());
      // A missing or unparsable Last-Modified header falls back to the time of this fetch.
      long time = null == modified ? System.currentTimeMillis() : modified.getTime();
      HttpEntity entity = res.getEntity();
      byte[] body = null == entity ? new byte[0] : EntityUtils.toByteArray(entity);
      if (maxSizeBytes >= 0 && body.length > maxSizeBytes) {
        return new Content(url, time, "Too large");
      }
      Content c = new Content(url, time, body);
      // Null when the entity has no Content-Type header; "text/plain" without a charset sets only
      // the MIME type.
      ContentType type = null == entity ? null : ContentType.get(entity);
      if (null != type) {
        c.setString(Content.MIME_TYPE_FIELD, type.getMimeType());
        if (null != type.getCharset()) {
          c.setString(Content.CHAR_SET_FIELD, type.getCharset().name());
        }
      }
      return c;
    }
  }

  @Override
  public void shutdown() {
    // The null check lets shutdown run even if init never did; a failure while closing is dropped.
    try {
      if (null != client) {
        client.close();
      }
    } catch (java.io.IOException e) {
      // closing only
    }
  }
}
