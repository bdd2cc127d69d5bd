package crawler.common.refresh;

import crawler.common.CrawlItem;

/**
 * Decides whether an item already in the crawl database is fetched again.
 */
public interface RefreshPolicy {

  boolean shouldRefresh(CrawlItem ci);
}
