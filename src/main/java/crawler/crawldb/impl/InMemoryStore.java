/*
 * Keeps crawl items in a concurrent map keyed by item id, so worker threads can get and put at
 * once; nothing outlives the object.
 */
package crawler.crawldb.impl;

import crawler.common.ComponentInitException;
import crawler.common.CrawlItem;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.crawldb.Store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A crawl database that lives as long as the crawl.
 */
public class InMemoryStore implements Store {

  /**
   * Protected so that OnDiskStore loads into and saves from the same map.
   */
  protected final Map<String, CrawlItem> items = new ConcurrentHashMap<>();

  @Override
  public void init(CrawlConfig.View<Store> config) throws ComponentInitException {
  }

  @Override
  public void shutdown() {
  }

  @Override
  public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {
  }

  @Override
  public CrawlItem get(String id) {
    return items.get(id);
  }

  @Override
  public void put(CrawlItem item) {
    items.put(item.getID(), item);
  }

  @Override
  public void remove(String id) {
    items.remove(id);
  }

  @Override
  public Collection<String> getIDs() {
    // Returns a copy, so callers may remove items while iterating over it, as deleteUnreached and
    // reevaluateCrawlDB do.
    return new ArrayList<>(items.keySet());
  }
}
