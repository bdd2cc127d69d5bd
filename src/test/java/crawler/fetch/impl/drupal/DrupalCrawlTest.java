/*
 * Runs drupal-type crawls through HostRunner against a DrupalStandIn server that serves a per-test
 * copy of stubs/data/drupal under endpoint "api" with renamed resources. ds passes the same
 * renames through f.* properties, and emitted ids still use node, comment, taxonomy/term and file
 * paths. The tests check the full id set and field values, deletes after a node file is removed
 * between two crawls, and a wrong password failing the job with the login error.
 */
package crawler.fetch.impl.drupal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.runner.HostRunner;
import com.ixsadex.runner.PrintingPipeline;
import com.ixsadex.standin.drupal.DrupalStandIn;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drupal crawls through the host runner against the Drupal stand-in, serving the data folder
 * stubs/data/drupal under renamed endpoint and resources.
 */
public class DrupalCrawlTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File site;
  private DrupalStandIn drupal;
  private String base;

  @Before
  public void setUp() throws Exception {
    System.setProperty("anda.data.dir", tmp.newFolder("data").getPath());
    site = tmp.newFolder("site");
    // Working on a copy lets the recrawl test delete nodes/2.json without changing stubs/data.
    FileUtils.copyDirectory(new File("stubs/data/drupal"), site);
    Map<String, String> names = new HashMap<>();
    names.put("node", "content");
    names.put("file", "attachment");
    names.put("comment", "reply");
    names.put("taxonomy_term", "term");
    // These renames must match the f.* properties in ds, or the connector would ask for resources
    // the server does not serve under those names.
    drupal = new DrupalStandIn(0, site, "api", names);
    base = drupal.getBaseURL();
  }

  @After
  public void tearDown() {
    drupal.stop();
  }

  private DataSource ds(String password) {
    Map<String, Object> props = new HashMap<>();
    props.put("startLinks", Collections.singletonList(base));
    props.put("crawlDBType", "on-disk");
    props.put("f.drupal_username", "admin");
    props.put("f.drupal_password", password);
    // A page size of 1 puts one item on each listing page, so reading two nodes takes more than
    // one page.
    props.put("f.pageSize", 1);
    props.put("f.endpoint", "api");
    props.put("f.node", "content");
    props.put("f.file", "attachment");
    props.put("f.comment", "reply");
    props.put("f.taxonomy_term", "term");
    return new DataSource("drupal", "drupal", props);
  }

  private static Map<String, PipelineDocument> docs(PrintingPipeline p) {
    // toMap throws on a duplicate id, so an id emitted twice fails the test.
    return p.getReceived().stream().filter(d -> !d.isDeleteByQuery()).collect(Collectors.toMap(PipelineDocument::getId, d -> d));
  }

  private static Object field(PipelineDocument d, String name) {
    return d.getFields().stream().filter(f -> f.getName().equals(name)).map(PipelineDocument.Field::getValue).findFirst().orElse(null);
  }

  @Test
  public void crawlEmitsNodesCommentsFilesAndTerms() throws Exception {
    PrintingPipeline p = new PrintingPipeline(System.out);
    JobStatus status = new HostRunner(System.out).crawl(ds("secret"), p, null, 0);
    assertEquals(JobStatus.State.FINISHED, status.getState());
    Map<String, PipelineDocument> docs = docs(p);
    // Seven ids: two comments with #comment-N fragments, two nodes, one file by its public path
    // and two terms.
    assertEquals(Arrays.asList(base + "/comment/1#comment-1", base + "/comment/2#comment-2", base + "/node/1", base + "/node/2",
        base + "/sites/default/files/hello.txt", base + "/taxonomy/term/1", base + "/taxonomy/term/2"),
        docs.keySet().stream().sorted().collect(Collectors.toList()));
    PipelineDocument node = docs.get(base + "/node/1");
    // Numbers arrive as Long under an _l suffix and text under _s, and the nested body value is
    // flattened into body_und_1_value_s.
    assertEquals(1L, field(node, "nid_l"));
    assertEquals("Welcome", field(node, "title_s"));
    assertEquals("Hello from the Drupal stand-in.", field(node, "body_und_1_value_s"));
    assertEquals("-- the admin", field(docs.get(base + "/comment/1#comment-1"), "comment_signature_l"));
    assertEquals("Hello, file attached to node 1.\n", new String(docs.get(base + "/sites/default/files/hello.txt").getContent(), "UTF-8"));
    assertEquals("News", field(docs.get(base + "/taxonomy/term/1"), "name_s"));
  }

  @Test
  public void recrawlDeletesARemovedNodeAndItsComments() throws Exception {
    HostRunner runner = new HostRunner(System.out);
    runner.crawl(ds("secret"), new PrintingPipeline(System.out), null, 0);
    assertTrue(new File(site, "nodes/2.json").delete());
    PrintingPipeline p = new PrintingPipeline(System.out);
    JobStatus status = runner.crawl(ds("secret"), p, null, 0);
    assertEquals(JobStatus.State.FINISHED, status.getState());
    List<String> deletes = p.getReceived().stream().filter(PipelineDocument::isDeleteByQuery)
        .map(PipelineDocument::getDeleteQuery).collect(Collectors.toList());
    // Slashes in the delete queries are escaped, hence the \\/ in these matches. Node 2 and
    // comment 2 are deleted and node 1 is not.
    assertTrue(deletes.stream().anyMatch(q -> q.contains("\\/node\\/2'")));
    assertTrue(deletes.stream().anyMatch(q -> q.contains("\\/comment\\/2#comment")));
    assertTrue(deletes.stream().noneMatch(q -> q.contains("\\/node\\/1'")));
  }

  @Test
  public void wrongCredentialsFailTheJobWithTheLoginError() throws Exception {
    JobStatus status = new HostRunner(System.out).crawl(ds("wrong"), new PrintingPipeline(System.out), null, 0);
    assertEquals(JobStatus.State.EXCEPTION, status.getState());
    // The login error names the base URL the crawl started from.
    assertTrue(status.getThrowable().getMessage().contains("Can not authenticate against URL: '" + base + "'"));
  }
}
