package crawler.control;

/**
 * Thrown when a crawl cannot be started or aborted.
 */
public class CrawlControllerException extends Exception {

  public CrawlControllerException(String message) {
    super(message);
  }

  public CrawlControllerException(String message, Throwable cause) {
    super(message, cause);
  }
}
