package crawler.common.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A configuration error, keyed by the unprefixed name of each property that is wrong.
 */
public class CrawlConfigException extends Exception {

  private final Map<String, String> propertyToMessageMap = new LinkedHashMap<>();

  public CrawlConfigException(String property, String message) {
    super(property + ": " + message);
    propertyToMessageMap.put(property, message);
  }

  public CrawlConfigException(String property, String message, Throwable cause) {
    super(property + ": " + message, cause);
    propertyToMessageMap.put(property, message);
  }

  public Map<String, String> getPropertyToMessageMap() {
    return propertyToMessageMap;
  }
}
