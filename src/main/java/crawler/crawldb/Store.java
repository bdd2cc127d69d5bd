package crawler.crawldb;

import crawler.common.Component;
import crawler.common.CrawlItem;

import java.util.Collection;

/**
 * The crawl database: one CrawlItem per id reached, kept from one crawl to the next.
 */
public interface Store extends Component<Store> {

  CrawlItem get(String id) throws Exception;

  void put(CrawlItem item) throws Exception;

  void remove(String id) throws Exception;

  Collection<String> getIDs() throws Exception;
}
