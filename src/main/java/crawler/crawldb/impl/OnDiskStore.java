/*
 * Adds persistence to the in-memory store. init reads a Java-serialized map from path/crawldb.ser
 * into the shared items map, and shutdown writes the whole map back. Changes made in between live
 * only in memory until shutdown runs.
 */
package crawler.crawldb.impl;

import crawler.common.ComponentInitException;
import crawler.common.CrawlItem;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.crawldb.Store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A crawl database kept in a folder, so the next crawl sees what the last one reached. The items
 * are read at init and written back at shutdown.
 */
public class OnDiskStore extends InMemoryStore {

  private static final Logger LOG = LoggerFactory.getLogger(OnDiskStore.class);

  @Property(type = Property.Type.STRING, title = "Crawl database folder")
  public static final String PATH = "path";

  private static final String FILE_NAME = "crawldb.ser";

  private File file;

  @Override
  public void init(CrawlConfig.View<Store> config) throws ComponentInitException {
    file = new File(config.getString(PATH), FILE_NAME);
    // With no file yet, the crawl starts from an empty database.
    if (file.isFile()) {
      try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
        items.putAll((Map<String, CrawlItem>) in.readObject());
      } catch (IOException | ClassNotFoundException e) {
        throw new ComponentInitException("Cannot read the crawl database " + file, e);
      }
    }
  }

  @Override
  public synchronized void shutdown() {
    // Creates the folder on the first save. A write failure is only logged, so shutdown never
    // throws it.
    file.getParentFile().mkdirs();
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
      // A HashMap snapshot of the items is written, and init casts whatever it reads back to a
      // Map.
      out.writeObject(new HashMap<>(items));
    } catch (IOException e) {
      LOG.error("Cannot write the crawl database {}", file, e);
    }
  }

  @Override
  public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {
    // A missing folder fails validation before init can build the file path.
    if (null == config.getString(PATH)) {
      throw new CrawlConfigException(PATH, "No crawl database folder");
    }
  }
}
