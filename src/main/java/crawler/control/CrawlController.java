package crawler.control;

import crawler.common.Component;
import crawler.common.CrawlStatus;

import java.util.List;

/**
 * Runs a crawl: start() returns at once, shutdown() waits for the crawl to end and leaves the
 * final status readable.
 */
public interface CrawlController extends Component<CrawlController> {

  void start() throws CrawlControllerException;

  void abort() throws CrawlControllerException;

  CrawlStatus getStatus();

  List<Exception> getExceptions();
}
