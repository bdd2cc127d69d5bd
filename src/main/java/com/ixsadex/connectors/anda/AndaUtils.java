/*
 * Resolves a data source's type through a properties descriptor on the classpath, turns the data
 * source's settings into a CrawlConfig, and derives folders and the Solr collection name from the
 * data source's id. The job-level initConfig builds on the data-source-level one, then registers
 * ConnectorsEmitter with the job's pipeline and context. Settings are applied in a fixed order:
 * type defaults, then data-source values, then type static values. The data folder comes from the
 * system property anda.data.dir.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.common.models.DataSource;
import com.ixsadex.connectors.ConnectorException;
import com.ixsadex.connectors.ConnectorJob;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.crawldb.impl.OnDiskStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Builds a data source's crawl configuration and names its folders and Solr collection.
 */
public class AndaUtils {

  /** The plug-in's descriptor: its parts and the AndaType class of each data-source type. */
  public static final String DESCRIPTOR = "anda-plugin.properties";
  /**
   * Descriptor keys are this prefix plus the type name. For example, type "web" is looked up as
   * "type.web", whose value is a class name.
   */
  public static final String TYPE_PREFIX = "type.";
  /** The folder under which the crawl databases and containers are kept. */
  public static final String DATA_DIR_PROP = "anda.data.dir";

  private static final String CRAWLDB_DIR = "crawldb";
  private static final String CONTAINER_DIR = "containers";
  /**
   * The in-memory store is named by string, so its class is only loaded when the crawler builds
   * the store.
   */
  private static final String IN_MEMORY_STORE = "crawler.crawldb.impl.InMemoryStore";

  /**
   * The descriptor is read from the classpath on every call. A missing resource yields a null
   * stream, which Properties.load rejects.
   */
  public static Properties getDescriptor() throws IOException {
    Properties p = new Properties();
    try (InputStream in = AndaUtils.class.getClassLoader().getResourceAsStream(DESCRIPTOR)) {
      p.load(in);
    }
    return p;
  }

  /**
   * The AndaType the descriptor names for a data-source type.
   */
  public static AndaType getType(String typeName) throws ReflectiveOperationException, IOException {
    // An unknown type name becomes a ClassNotFoundException, so callers handle it with the other
    // reflection failures.
    String className = getDescriptor().getProperty(TYPE_PREFIX + typeName);
    if (null == className) {
      throw new ClassNotFoundException("No data-source type " + typeName);
    }
    // setAccessible lets the type class keep a non-public no-arg constructor. A class that is not
    // an AndaType fails at the cast.
    java.lang.reflect.Constructor<?> ctor = Class.forName(className).getDeclaredConstructor();
    ctor.setAccessible(true);
    return (AndaType) ctor.newInstance();
  }

  /**
   * The job's crawl configuration, with ConnectorsEmitter sending into the job's pipeline.
   */
  public static CrawlConfig initConfig(ConnectorJob job) throws ConnectorException {
    DataSource ds = job.getDataSource();
    try {
      // Reflection, I/O and configuration failures are all wrapped in one ConnectorException
      // naming the data source.
      CrawlConfig config = initConfig(ds, getType(ds.getType()));
      // setEmitters returns one key per class name given; with a single emitter its key is element
      // 0.
      CrawlConfig.Key<?> emitter = config.setEmitters(new String[]{ConnectorsEmitter.class.getName()}).get(0);
      config.set(emitter, ConnectorsEmitter.PIPELINE_KEY, job.getPipeline());
      config.set(emitter, ConnectorsEmitter.CONTEXT_KEY, job.getContext());
      return config;
    } catch (Exception e) {
      throw new ConnectorException("Cannot configure the crawl of data source " + ds.getId(), e);
    }
  }

  /**
   * Maps the data source's settings onto the crawler's: bare keys are global properties, "f.X"
   * the fetcher's property X ("f.fs.X" its file-system property fs.X). The type's overridden
   * defaults come first, the data source's values over them, its static values last.
   */
  public static CrawlConfig initConfig(DataSource ds, AndaType type) throws ComponentInitException {
    try {
      CrawlConfig config = new CrawlConfig(ds.getId());
      CrawlConfig.Key<?> fetcher = config.setFetcher(type.getFetcherClass().getName());
      CrawlConfig.Key<?> global = config.getGlobalConfigKey();
      // Only the exact ON_DISK type string selects the on-disk store, at an absolute path under
      // the crawldb folder. Any other value, or none, gives the in-memory store.
      if (AndaType.CrawlDBType.ON_DISK.getType().equals(ds.getString(AndaType.CRAWLDB_TYPE_PROP))) {
        config.set(config.setCrawlDBStore(OnDiskStore.class.getName()), OnDiskStore.PATH, getCrawlDBPath(ds).getAbsolutePath());
      } else {
        config.setCrawlDBStore(IN_MEMORY_STORE);
      }
      setAll(config, global, type.getGlobalOverriddenPropertyDefaults());
      setAll(config, fetcher, type.getFetcherOverriddenPropertyDefaults());
      for (Map.Entry<String, Object> e : ds.getProperties().entrySet()) {
        String key = e.getKey();
        Object value = e.getValue();
        // These two settings are consumed here and by hasSolrCrawlDB, so they are never passed to
        // the crawler.
        if (key.equals(AndaType.CRAWLDB_TYPE_PROP) || key.equals(AndaType.INDEX_CRAWLDB_TO_SOLR_PROP)) {
          continue;
        }
        // Security trimming reaches the crawler only when set to something other than null or
        // false. This key matches Crawler.ENABLE_SECURITY_TRIMMING.
        if (key.equals("enable_security_trimming") && (null == value || Boolean.FALSE.equals(value))) {
          continue;
        }
        // The prefix is stripped before setting: "f.fs.X" becomes fetcher property "fs.X".
        if (key.startsWith(AndaType.FETCHER_PREFIX)) {
          config.set(fetcher, key.substring(AndaType.FETCHER_PREFIX.length()), convert(value));
        } else {
          config.set(global, key, convert(value));
        }
      }
      setAll(config, global, type.getGlobalStaticProperties());
      setAll(config, fetcher, type.getFetcherStaticProperties());
      return config;
    } catch (CrawlConfigException e) {
      throw new ComponentInitException("Cannot configure the crawl of data source " + ds.getId(), e);
    }
  }

  private static void setAll(CrawlConfig config, CrawlConfig.Key<?> key, Map<String, Object> values) {
    for (Map.Entry<String, Object> e : values.entrySet()) {
      config.set(key, e.getKey(), convert(e.getValue()));
    }
  }

  /**
   * Lists become String[] and whole Doubles Integer, inside maps too.
   */
  private static Object convert(Object value) {
    // Each list element becomes String.valueOf(element), so a null element becomes the text
    // "null".
    if (value instanceof List) {
      List<String> l = new ArrayList<>();
      for (Object o : (List<?>) value) {
        l.add(String.valueOf(o));
      }
      return l.toArray(new String[0]);
    }
    // 3.0 becomes 3, while 2.5 stays a Double. -2147483648.0 also stays a Double, because its
    // absolute value exceeds Integer.MAX_VALUE.
    if (value instanceof Double && ((Double) value) % 1 == 0 && Math.abs((Double) value) <= Integer.MAX_VALUE) {
      return ((Double) value).intValue();
    }
    // Nested maps are rebuilt with string keys and converted values, keeping their entry order.
    if (value instanceof Map) {
      Map<String, Object> m = new LinkedHashMap<>();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        m.put(String.valueOf(e.getKey()), convert(e.getValue()));
      }
      return m;
    }
    return value;
  }

  private static File getDataDir() {
    // The property is read on each call. The relative default "data" resolves against the
    // process's working directory.
    return new File(System.getProperty(DATA_DIR_PROP, "data"));
  }

  public static File getCrawlDBPath(DataSource ds) {
    // With the default data folder, data source "ds1" gets data/crawldb/ds1.
    return new File(new File(getDataDir(), CRAWLDB_DIR), ds.getId());
  }

  public static File getContainerPath(DataSource ds) {
    return new File(new File(getDataDir(), CONTAINER_DIR), ds.getId());
  }

  public static boolean hasSolrCrawlDB(DataSource ds) {
    // An unset flag means no Solr copy of the crawl database.
    return ds.getBoolean(AndaType.INDEX_CRAWLDB_TO_SOLR_PROP, false);
  }

  public static String getSolrCrawlDBCollectionName(DataSource ds) {
    // Data source "ds1" maps to collection "crawldb_ds1".
    return "crawldb_" + ds.getId();
  }
}
