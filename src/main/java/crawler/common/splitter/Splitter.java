package crawler.common.splitter;

import crawler.common.EmbeddedContentContainer;
import crawler.common.config.CrawlConfig;

import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * Splits a container (an archive, a CSV file) into embedded contents.
 */
public interface Splitter {

  boolean shouldSplit(String id, String mimeType);

  EmbeddedContentContainer split(String id, String mimeType, Callable<InputStream> isCallable, CrawlConfig config) throws Exception;
}
