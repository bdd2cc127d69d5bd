// Stand-in for the host platform: loads the plug-in's parts from its descriptor, as the host
// would, and runs one job per command on a data-source JSON file.
package com.ixsadex.runner;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.common.models.SecurityFilter;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.DataSourceEvent;
import com.ixsadex.connectors.anda.AndaConnector;
import com.ixsadex.connectors.anda.AndaConnectorListener;
import com.ixsadex.connectors.anda.AndaFetcher;
import com.ixsadex.connectors.anda.AndaType;
import com.ixsadex.connectors.anda.AndaUtils;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocumentList;

/**
 * Commands: types | schema TYPE | validate DS.json | crawl DS.json [stop|abort MS] |
 * event ADD|UPDATE|REMOVE DS.json [STATUS] | reset DS.json | filter DS.json USER | solr COLLECTION.
 * Solr is embedded (SolrHost), its home is &lt;anda.data.dir&gt;/solr.
 * A data-source file holds {"id", "type", "properties": {...}} as the host's UI stores them.
 */
public class HostRunner {

  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

  private final Injector injector;
  private final Properties descriptor;
  private final PrintStream out;
  private final SolrHost solr = new SolrHost(new File(System.getProperty(AndaUtils.DATA_DIR_PROP, "data"), "solr").toPath());

  public HostRunner(PrintStream out) throws Exception {
    this.out = out;
    this.descriptor = AndaUtils.getDescriptor();
    this.injector = Guice.createInjector(new AbstractModule() {
      @Override
      protected void configure() {
        bind(SolrClientFactory.class).toInstance(solr);
        bind(CollectionManager.class).toInstance(solr);
      }
    });
  }

  /** Type name to AndaType class, from the plug-in's descriptor. */
  public Map<String, String> types() {
    Map<String, String> types = new TreeMap<>();
    for (String key : descriptor.stringPropertyNames()) {
      if (key.startsWith(AndaUtils.TYPE_PREFIX)) {
        types.put(key.substring(AndaUtils.TYPE_PREFIX.length()), descriptor.getProperty(key));
      }
    }
    return types;
  }

  /** The type built by Guice, its schema built as the host does once. */
  public AndaType type(String name) throws ClassNotFoundException {
    String className = types().get(name);
    if (null == className) {
      throw new IllegalArgumentException("Unknown data-source type: " + name);
    }
    AndaType type = (AndaType) injector.getInstance(Class.forName(className));
    type.getSchema();
    return type;
  }

  public List<ValidationError> validate(DataSource ds) throws Exception {
    return type(ds.getType()).validate(ds);
  }

  /**
   * Runs a crawl as the host does: init, then start, which returns when the job ends; with
   * stopOrAbort "stop" or "abort", that is requested after the given milliseconds.
   */
  public JobStatus crawl(DataSource ds, PrintingPipeline pipeline, String stopOrAbort, long afterMS) throws Exception {
    type(ds.getType());
    AndaFetcher fetcher = injector.getInstance(AndaFetcher.class);
    ConnectorJob job = new ConnectorJob(ds, pipeline, new Context());
    fetcher.init(job);
    if (null != stopOrAbort) {
      Thread t = new Thread(() -> {
        try {
          Thread.sleep(afterMS);
          if ("abort".equals(stopOrAbort)) {
            fetcher.abort();
          } else {
            fetcher.stop();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      });
      t.setDaemon(true);
      t.start();
    }
    fetcher.start(null);
    return job.getJobStatus();
  }

  /** Tells the plug-in's listener that the data source was added, updated or removed. */
  public void event(DataSource ds, String type, String status) {
    injector.getInstance(AndaConnectorListener.class).filteredEvent(new DataSourceEvent(ds, type, status));
  }

  /** The plug-in's connector, its data-source manager knowing only the given data source. */
  public AndaConnector connector(DataSource ds) {
    AndaConnector connector = injector.getInstance(AndaConnector.class);
    connector.setDataSourceManager(id -> ds.getId().equals(id) ? ds : null);
    return connector;
  }

  /** The collection's documents, sorted by id; null when there is no such collection. */
  public SolrDocumentList solrDocs(String collection) throws Exception {
    if (!solr.getCollection(collection).isPresent()) {
      return null;
    }
    return solr.getSolrServer(collection).query(new SolrQuery("*:*").setSort("id", SolrQuery.ORDER.asc).setRows(10000)).getResults();
  }

  private void printState(DataSource ds) throws Exception {
    for (File f : new File[]{AndaUtils.getCrawlDBPath(ds), AndaUtils.getContainerPath(ds)}) {
      out.println("FOLDER " + f + (f.isDirectory() ? " (" + f.list().length + " files)" : " absent"));
    }
    printCollection(AndaUtils.getSolrCrawlDBCollectionName(ds));
  }

  private void printCollection(String collection) throws Exception {
    SolrDocumentList docs = solrDocs(collection);
    out.println("COLLECTION " + collection + (null == docs ? " absent" : " numFound=" + docs.getNumFound()));
    if (null != docs) {
      docs.forEach(d -> out.println("  " + d.getFieldValue("id")));
    }
  }

  public static DataSource readDataSource(File file) throws Exception {
    Map<String, Object> json = new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
        new TypeToken<Map<String, Object>>() { }.getType());
    Map<String, Object> props = (Map<String, Object>) convert(json.get("properties"));
    return new DataSource((String) json.get("id"), (String) json.get("type"), null == props ? new LinkedHashMap<>() : props);
  }

  /** Gson's numbers and arrays as the host stores them: whole numbers Integer, lists of strings. */
  private static Object convert(Object v) {
    if (v instanceof Double && (Double) v % 1 == 0 && Math.abs((Double) v) <= Integer.MAX_VALUE) {
      return ((Double) v).intValue();
    }
    if (v instanceof List) {
      List<Object> l = new ArrayList<>();
      for (Object o : (List<?>) v) {
        l.add(o instanceof String || o instanceof Map ? convert(o) : String.valueOf(convert(o)));
      }
      return l;
    }
    if (v instanceof Map) {
      Map<String, Object> m = new LinkedHashMap<>();
      ((Map<?, ?>) v).forEach((k, o) -> m.put(String.valueOf(k), convert(o)));
      return m;
    }
    return v;
  }

  private void printStatus(JobStatus status) {
    out.println("STATE " + status.getState());
    out.println("COUNTERS " + status.getCounters());
    if (null != status.getThrowable()) {
      out.println("ERROR " + status.getThrowable());
    }
  }

  private static boolean loadable(String className) {
    try {
      Class.forName(className, false, HostRunner.class.getClassLoader());
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  public static void main(String[] args) throws Exception {
    HostRunner runner = new HostRunner(System.out);
    String cmd = args.length > 0 ? args[0] : "";
    switch (cmd) {
      case "types":
        runner.types().forEach((name, cls) -> System.out.println(name + "\t" + cls + (loadable(cls) ? "" : "\t(not in this build)")));
        break;
      case "schema": {
        AndaType type = runner.type(args[1]);
        System.out.println(GSON.toJson(type.getSchema().toMap()));
        System.out.println("Initial field mapping:");
        type.getInitialFieldMapping().getMappings()
            .forEach(r -> System.out.println("  " + r.getSource() + " -> " + r.getTarget() + " (" + r.getOperation() + ")"));
        break;
      }
      case "validate": {
        List<ValidationError> errors = runner.validate(readDataSource(new File(args[1])));
        for (ValidationError e : errors) {
          System.out.println("ERROR " + e.getProperty() + ": " + e.getMessage());
        }
        System.out.println(errors.isEmpty() ? "VALID" : "INVALID");
        System.exit(errors.isEmpty() ? 0 : 1);
      }
      case "crawl": {
        JobStatus status = runner.crawl(readDataSource(new File(args[1])), new PrintingPipeline(System.out),
            args.length > 3 ? args[2] : null, args.length > 3 ? Long.parseLong(args[3]) : 0);
        runner.printStatus(status);
        System.exit(status.isOneOf(JobStatus.State.FINISHED) ? 0 : 1);
      }
      case "event": {
        DataSource ds = readDataSource(new File(args[2]));
        runner.event(ds, args[1], args.length > 3 ? args[3] : DataSourceEvent.Status.OK.toString());
        runner.printState(ds);
        break;
      }
      case "reset": {
        DataSource ds = readDataSource(new File(args[1]));
        runner.connector(ds).reset(ds.getId());
        runner.printState(ds);
        break;
      }
      case "filter": {
        DataSource ds = readDataSource(new File(args[1]));
        SecurityFilter filter = runner.connector(ds).buildSecurityFilter(ds, args[2]);
        System.out.println(null == filter ? "NO FILTER" : filter.getFilter());
        break;
      }
      case "solr":
        runner.printCollection(args[1]);
        break;
      default:
        System.out.println("usage: anda types | schema TYPE | validate DS.json | crawl DS.json [stop|abort MS]"
            + " | event ADD|UPDATE|REMOVE DS.json [STATUS] | reset DS.json | filter DS.json USER | solr COLLECTION");
        System.exit(2);
    }
    System.exit(0); // the embedded Solr's threads would keep the JVM up
  }
}
