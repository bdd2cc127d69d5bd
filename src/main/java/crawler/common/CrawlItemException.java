package crawler.common;

import java.io.Serializable;

/**
 * The error recorded for an item that failed, kept in the crawl database.
 */
public class CrawlItemException extends Exception implements Serializable {

  private static final long serialVersionUID = 1L;

  public CrawlItemException(String message) {
    super(message);
  }

  public CrawlItemException(String message, Throwable cause) {
    super(message, cause);
  }
}
