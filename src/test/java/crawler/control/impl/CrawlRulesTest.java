/*
 * Runs crawls through one HostRunner per test, with an on-disk crawl database under a fresh data
 * directory. Each test checks that rules set as data-source properties change which ids reach the
 * pipeline: CSV and archive splitting with deletes for vanished rows, content dedupe, refresh by
 * regex or script when refreshAll is off, link rewriting past an exclude rule, and alias expiry.
 * Crawls that reuse a data-source id share a crawl database, which is what turns later crawls into
 * recrawls. The tree restriction is checked directly on a CrawlConfig link checker, with no crawl.
 */
package crawler.control.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.runner.HostRunner;
import com.ixsadex.runner.PrintingPipeline;

import crawler.common.config.CrawlConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The crawl rules the types offer: splitting, dedupe, recrawl rules, link rewriting and the tree
 * restriction.
 */
public class CrawlRulesTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File root;
  private HostRunner runner;

  @Before
  public void setUp() throws Exception {
    System.setProperty("anda.data.dir", tmp.newFolder("data").getPath());
    root = tmp.newFolder("docs");
    runner = new HostRunner(System.out);
  }

  /**
   * The modification time is set explicitly, so a recrawl sees a change only when a later time is
   * given.
   */
  private File write(String path, byte[] bytes, long modified) throws Exception {
    File f = new File(root, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), bytes);
    f.setLastModified(modified);
    return f;
  }

  /**
   * Builds an in-memory zip with one entry; nesting the call gives an archive inside an archive.
   */
  private static byte[] zip(String name, byte[] bytes) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(out)) {
      z.putNextEntry(new ZipEntry(name));
      z.write(bytes);
    }
    return out.toByteArray();
  }

  /**
   * Returns sorted strings where documents appear as their ids and deletes as "DELETE " followed
   * by the query, so both kinds sort together. kv must hold String keys at even positions.
   */
  private List<String> crawl(String id, Object... kv) throws Exception {
    Map<String, Object> props = new HashMap<>();
    props.put("startLinks", Arrays.asList(root.getPath()));
    props.put("crawlDBType", "on-disk");
    for (int i = 0; i < kv.length; i += 2) {
      props.put((String) kv[i], kv[i + 1]);
    }
    PrintingPipeline p = new PrintingPipeline(System.out);
    runner.crawl(new DataSource(id, "file", props), p, null, 0);
    return p.getReceived().stream().map(d -> d.isDeleteByQuery() ? "DELETE " + d.getDeleteQuery() : d.getId())
        .sorted().collect(Collectors.toList());
  }

  @Test
  public void csvRowsAndNestedArchiveEntriesAreDocumentsAndGoneRowsAreDeleted() throws Exception {
    write("rows.csv", "id,name\n7,seven\n8,eight\n".getBytes("UTF-8"), 1000);
    write("a.zip", zip("inner.zip", zip("in.txt", "in".getBytes("UTF-8"))), 1000);
    Map<String, Object> csv = new HashMap<>();
    csv.put("csvIDColumn", "id");
    assertEquals(Arrays.asList(root + "/a.zip#inner.zip#in.txt", root + "/rows.csv#7", root + "/rows.csv#8"),
        crawl("split", "splitCSV", csv, "splitArchives", true));

    // Dropping row 8 and moving the time from 1000 to 2000 refetches the CSV. Row 7 is emitted
    // again and row 8 becomes a delete, while the unchanged a.zip is not emitted. Sorting puts the
    // id, which starts with '/', before the "DELETE" entry.
    write("rows.csv", "id,name\n7,seven\n".getBytes("UTF-8"), 2000);
    List<String> second = crawl("split", "splitCSV", csv, "splitArchives", true);
    assertEquals(2, second.size());
    assertEquals(root + "/rows.csv#7", second.get(0));
    assertTrue(second.get(1).startsWith("DELETE") && second.get(1).contains("rows.csv#8"));
  }

  @Test
  public void dedupeEmitsOneOfTwoEqualFiles() throws Exception {
    write("d1.txt", "same".getBytes("UTF-8"), 1000);
    write("d2.txt", "same".getBytes("UTF-8"), 1000);
    // Two files with equal bytes and time produce a single emitted document.
    assertEquals(1, crawl("dedupe", "dedupe", true).size());
  }

  @Test
  public void withoutRefreshAllOnlyMatchingOrScriptApprovedItemsAreFetchedAgain() throws Exception {
    write("a.txt", "a".getBytes("UTF-8"), 1000);
    write("b.txt", "b".getBytes("UTF-8"), 1000);
    crawl("regex", "retainOutlinks", true);
    write("a.txt", "a2".getBytes("UTF-8"), 2000);
    write("b.txt", "b2".getBytes("UTF-8"), 2000);
    // Both files changed, yet with refreshAll off only ids matching refreshIDRegexes are fetched
    // again, so a.txt alone comes back.
    assertEquals(Arrays.asList(root + "/a.txt"),
        crawl("regex", "retainOutlinks", true, "refreshAll", false, "refreshIDRegexes", Arrays.asList(".*/a\\.txt")));
    write("a.txt", "a3".getBytes("UTF-8"), 3000);
    write("b.txt", "b3".getBytes("UTF-8"), 3000);
    // The same selection by script: shouldRefresh returns false for any id containing b.txt.
    assertEquals(Arrays.asList(root + "/a.txt"), crawl("regex", "retainOutlinks", true, "refreshAll", false,
        "refreshScript", "function shouldRefresh(id) { return id.indexOf('b.txt') < 0; }"));
  }

  @Test
  public void aRewrittenLinkIsFollowed() throws Exception {
    write("a.txt", "a".getBytes("UTF-8"), 1000);
    write("hidden/z.txt", "z".getBytes("UTF-8"), 1000);
    // The link to a.txt is rewritten to hidden/z.txt, so z.txt is reached even though the hidden
    // folder is excluded, and a.txt itself is never emitted.
    assertEquals(Arrays.asList(root + "/hidden/z.txt"), crawl("rewrite", "excludeRegexes", Arrays.asList(".*/hidden"),
        "rewriteLinkScript", "function rewriteLink(link) { return link.replace('/a.txt', '/hidden/z.txt'); }"));
  }

  @Test
  public void anAliasIsFollowedToItsTargetUntilItExpires() throws Exception {
    Map<String, Object> props = new HashMap<>();
    props.put("crawlDBType", "on-disk");
    props.put("aliasExpiration", 1);
    // The start id '__js__' yields 'root' with a link to 'old'. Fetching 'old' returns content
    // whose id is set to 'new', and any other id yields "direct " plus the id.
    props.put("f.script", "if (id == '__js__') { content.addLink('old'); 'root'; }"
        + " else if (id == 'old') { content.setId('new'); content.setRawContent(new java.lang.String('via old').getBytes()); content; }"
        + " else { 'direct ' + id; }");
    DataSource ds = new DataSource("alias", "javascript", props);
    List<String> bodies = new java.util.ArrayList<>();
    // With aliasExpiration 1, the document 'new' comes via 'old' in the first crawl, is fetched
    // directly in the second, and comes via 'old' again in the third. No crawl emits a delete.
    for (int i = 0; i < 3; i++) {
      PrintingPipeline p = new PrintingPipeline(System.out);
      runner.crawl(ds, p, null, 0);
      bodies.add(p.getReceived().stream().filter(d -> "new".equals(d.getId())).map(d -> new String(d.getContent())).findFirst().orElse("none"));
      assertTrue(p.getReceived().stream().noneMatch(PipelineDocument::isDeleteByQuery));
    }
    assertEquals(Arrays.asList("via old", "direct new", "via old"), bodies);
  }

  @Test
  public void treeRestrictionComparesHostsAndPaths() throws Exception {
    CrawlConfig c = new CrawlConfig("tree");
    c.set(c.getGlobalConfigKey(), "startLinks", new String[]{"http://www.example.com/docs/"});
    c.set(c.getGlobalConfigKey(), "restrictToTreeIgnoredHostPrefixes", new String[]{"www."});
    assertTrue(c.getLinkChecker().isLegalLink("http://example.com/docs/a.html"));
    assertFalse(c.getLinkChecker().isLegalLink("http://example.com/other/a.html"));
    assertFalse(c.getLinkChecker().isLegalLink("http://sub.example.com/docs/a.html"));
    c = new CrawlConfig("tree2");
    c.set(c.getGlobalConfigKey(), "startLinks", new String[]{"http://example.com/docs/"});
    c.set(c.getGlobalConfigKey(), "restrictToTreeAllowSubdomains", true);
    assertTrue(c.getLinkChecker().isLegalLink("http://sub.example.com/docs/a.html"));
  }
}
