package crawler.common;

import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

/**
 * A part of the crawler, built with a no-arg constructor and configured through a view of the
 * crawl configuration.
 */
public interface Component<T> {

  void init(CrawlConfig.View<T> config) throws ComponentInitException;

  void shutdown();

  void validateConfig(CrawlConfig.View config) throws CrawlConfigException;
}
