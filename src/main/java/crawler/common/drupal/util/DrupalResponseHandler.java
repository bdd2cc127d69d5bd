package crawler.common.drupal.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Keeps the status code and the body (read as UTF-8 when no charset is given) of a Drupal REST
 * response. A status outside 2xx throws HttpResponseException, so callers can tell a 404 or a 500
 * apart by its status code.
 */
public class DrupalResponseHandler implements ResponseHandler<String> {

  private int statusCode;
  private String entity;

  @Override
  public String handleResponse(HttpResponse response) throws IOException {
    statusCode = response.getStatusLine().getStatusCode();
    HttpEntity body = response.getEntity();
    entity = null == body ? null : EntityUtils.toString(body, StandardCharsets.UTF_8);
    if (statusCode < 200 || statusCode >= 300) {
      throw new HttpResponseException(statusCode, response.getStatusLine().getReasonPhrase());
    }
    return entity;
  }

  public String getEntity() {
    return entity;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
