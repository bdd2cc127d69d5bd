/*
 * Contract for a file system that a crawl walks by string ids, from configuration and connection
 * lifecycle to navigation and reading of content and metadata. Callers validate and init it, open
 * it before any id-based call and close it afterwards. Every id-based operation reports failures
 * through the checked FSException, and Metadata pairs each value with its Class so consumers can
 * handle the value by type.
 */
package crawler.common.filesystem;

import crawler.common.Component;
import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

import java.util.Map;

/**
 * A file system FSFetcher crawls: ids are complete paths or URLs, a directory lists the ids of its
 * entries.
 */
public interface FS extends Component<FS> {

  void init(CrawlConfig.View cfg) throws ComponentInitException;

  void shutdown();

  void validateConfig(CrawlConfig.View cfg) throws CrawlConfigException;

  void open() throws FSException;

  boolean isOpen();

  void close() throws FSException;

  boolean exists(String id) throws FSException;

  boolean isDirectory(String id) throws FSException;

  String[] getDirectoryListing(String id) throws FSException;

  long getLastModified(String id) throws FSException;

  int getLength(String id) throws FSException;

  Map<String, Metadata> getMetadata(String id) throws FSException;

  byte[] read(String id) throws FSException;

  /**
   * Fills a buffer that the caller provides, typically sized from getLength.
   */
  void read(String id, byte[] bytes) throws FSException;

  String getAbsolutePath(String id) throws FSException;

  String getName(String id) throws FSException;

  String getParent(String id) throws FSException;

  String getScheme();

  String getFileSeparator();

  /**
   * A metadata value of a file, with its type.
   */
  class Metadata<T> {
    private final T value;
    private final Class<T> type;

    public Metadata(T value, Class<T> type) {
      this.value = value;
      this.type = type;
    }

    public T getValue() {
      return value;
    }

    public Class<T> getType() {
      return type;
    }
  }
}
