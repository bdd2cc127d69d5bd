/*
 * Exercises the data-source lifecycle through one HostRunner built once for the class, over a
 * shared temporary data directory and a two-file tree. ADD and REMOVE events create and delete the
 * crawl-database and container folders and the per-source Solr core named crawldb_<id>, but only
 * when the outcome is OK. A finished crawl mirrors the crawl database into that core, and reset
 * empties both. Each test uses its own data-source id, so tests sharing the runner never touch
 * each other's folders or core.
 */
package com.ixsadex.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixsadex.common.models.DataSource;
import com.ixsadex.connectors.anda.AndaUtils;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.output.NullOutputStream;
import org.apache.solr.common.SolrDocument;
import org.junit.BeforeClass;
import org.junit.Test;

/** Data-source events, reset, crawl database to Solr and filter dispatch, on one embedded Solr. */
public class LifecycleTest {

  /**
   * NullOutputStream drops every byte, so runner and pipeline output is discarded.
   */
  private static final PrintStream QUIET = new PrintStream(NullOutputStream.INSTANCE);
  private static File docs;
  private static HostRunner runner;

  /**
   * The data-dir property is set before the runner is built. The tree of one file at depth one and
   * one under sub is what yields the four crawl-database records asserted later: root, a.txt, sub
   * and sub/b.txt.
   */
  @BeforeClass
  public static void setUp() throws Exception {
    File tmp = Files.createTempDirectory("lifecycle").toFile();
    System.setProperty(AndaUtils.DATA_DIR_PROP, new File(tmp, "data").getPath());
    docs = new File(tmp, "docs");
    new File(docs, "sub").mkdirs();
    Files.writeString(new File(docs, "a.txt").toPath(), "one");
    Files.writeString(new File(docs, "sub/b.txt").toPath(), "two");
    runner = new HostRunner(QUIET);
  }

  /**
   * indexCrawlDBToSolr is on, which is what makes a crawl write its crawl-database records into
   * the crawldb_<id> core that these tests query.
   */
  private static DataSource ds(String id) {
    Map<String, Object> props = new HashMap<>();
    props.put("startLinks", Arrays.asList(docs.getPath()));
    props.put("crawlDBType", "on-disk");
    props.put("indexCrawlDBToSolr", true);
    return new DataSource(id, "file", props);
  }

  /**
   * Keeps the order solrDocs returns, and the indexing test's list comparison depends on that
   * order.
   */
  private static List<Object> ids(String dsID) throws Exception {
    return runner.solrDocs("crawldb_" + dsID).stream().map(d -> d.getFieldValue("id")).collect(Collectors.toList());
  }

  @Test
  public void addCreatesFoldersAndCoreRemoveDeletesThemNotOkChangesNothing() throws Exception {
    DataSource ds = ds("ev");
    // A FAILED outcome leaves no trace: there is no folder, and solrDocs gives null because the
    // core does not exist at all, rather than an empty result.
    runner.event(ds, "ADD", "FAILED");
    assertFalse(AndaUtils.getCrawlDBPath(ds).exists());
    assertNull(runner.solrDocs("crawldb_ev"));

    runner.event(ds, "ADD", "OK");
    assertTrue(AndaUtils.getCrawlDBPath(ds).isDirectory());
    assertTrue(AndaUtils.getContainerPath(ds).isDirectory());
    // An OK ADD creates the core empty, so the count is 0 and not null.
    assertEquals(0, runner.solrDocs("crawldb_ev").getNumFound());

    // A failed REMOVE keeps the folders that the OK ADD created.
    runner.event(ds, "REMOVE", "FAILED");
    assertTrue(AndaUtils.getCrawlDBPath(ds).isDirectory());

    runner.event(ds, "REMOVE", "OK");
    assertFalse(AndaUtils.getCrawlDBPath(ds).exists());
    assertFalse(AndaUtils.getContainerPath(ds).exists());
    assertNull(runner.solrDocs("crawldb_ev"));
  }

  @Test
  public void finishedCrawlIndexesOneDocumentPerCrawlDBRecord() throws Exception {
    DataSource ds = ds("ix");
    runner.event(ds, "ADD", "OK");
    runner.crawl(ds, new PrintingPipeline(QUIET), null, 0);
    String root = docs.getPath();
    // Depth counts from the start link: root is 0, sub is 1 and sub/b.txt is 2, which is the value
    // asserted for index 3 below.
    assertEquals(Arrays.asList(root, root + "/a.txt", root + "/sub", root + "/sub/b.txt"), ids("ix"));

    SolrDocument b = runner.solrDocs("crawldb_ix").get(3);
    assertEquals(root + "/sub", b.getFieldValue("parent_s"));
    assertEquals(2, b.getFieldValue("depth_i"));
    assertTrue((Long) b.getFieldValue("fetchedDate_l") > 0);
  }

  @Test
  public void resetEmptiesCrawlDBAndCoreSoTheNextCrawlFetchesAllAgain() throws Exception {
    DataSource ds = ds("rs");
    runner.event(ds, "ADD", "OK");
    runner.crawl(ds, new PrintingPipeline(QUIET), null, 0);
    // A second crawl with nothing changed counts zero new items, which shows the crawl database
    // persisted between crawls.
    assertEquals(0L, (long) runner.crawl(ds, new PrintingPipeline(QUIET), null, 0).getCounters().get("new"));

    runner.connector(ds).reset("rs");
    assertEquals(0, AndaUtils.getCrawlDBPath(ds).list().length);
    assertEquals(0, runner.solrDocs("crawldb_rs").getNumFound());

    // After reset, all four records are new again and reappear in the core.
    assertEquals(4L, (long) runner.crawl(ds, new PrintingPipeline(QUIET), null, 0).getCounters().get("new"));
    assertEquals(4, runner.solrDocs("crawldb_rs").getNumFound());
  }

  @Test
  public void securityFilterIsPickedByDataSourceType() throws Exception {
    // A jira source with no properties gets an OR query over acl_ss for the user, while a file
    // source gets null, meaning no filter.
    DataSource jira = new DataSource("j", "jira", new HashMap<>());
    assertEquals("{!lucene q.op=OR} acl_ss:\"jdoe\"", runner.connector(jira).buildSecurityFilter(jira, "jdoe").getFilter());
    DataSource file = ds("f");
    assertNull(runner.connector(file).buildSecurityFilter(file, "jdoe"));
  }
}
