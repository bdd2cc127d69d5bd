/*
 * Runs box-type crawls through HostRunner against a BoxStandIn server started before each test
 * from stubs/data/box. A system property points BoxFS at that server, and tearDown clears it
 * again. Every crawl passes client credentials, a refresh token and a token file, and the file
 * afterwards holds a different token that a second crawl can use. The tests check emitted
 * documents and fields, generated shared links, and that a wrong secret ends the job in EXCEPTION
 * with nothing emitted.
 */
package crawler.common.filesystem.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.runner.HostRunner;
import com.ixsadex.runner.PrintingPipeline;
import com.ixsadex.standin.box.BoxStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Box crawls through the host runner against the Box stand-in (stubs/data/box).
 */
public class BoxCrawlTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private BoxStandIn box;
  private File tokenFile;
  private JobStatus status;

  @Before
  public void setUp() throws Exception {
    System.setProperty("anda.data.dir", tmp.newFolder("data").getPath());
    // box.url() is the address the connector is sent to through the property set on the next line.
    box = BoxStandIn.start(0, new File("stubs/data/box"));
    System.setProperty(BoxFS.API_URL_SYSTEM_PROPERTY, box.url());
    tokenFile = new File(tmp.getRoot(), "refresh-token.txt");
  }

  @After
  public void tearDown() {
    box.stop();
    System.clearProperty(BoxFS.API_URL_SYSTEM_PROPERTY);
  }

  /**
   * The fixed credentials are put first, so key/value pairs in kv override them; kv must have even
   * length with String keys at even positions. The status is kept for tests that inspect its
   * throwable, and its text is the failure message when the state differs from expected.
   */
  private PrintingPipeline crawl(JobStatus.State expected, Object... kv) throws Exception {
    Map<String, Object> props = new HashMap<>();
    props.put("startLinks", Arrays.asList("0"));
    props.put("f.fs.apiKey", "standin-client");
    props.put("f.fs.apiSecret", "standin-secret");
    props.put("f.fs.refreshToken", "standin-refresh-0");
    props.put("f.fs.refreshTokenFile", tokenFile.getPath());
    for (int i = 0; i < kv.length; i += 2) {
      props.put((String) kv[i], kv[i + 1]);
    }
    PrintingPipeline pipeline = new PrintingPipeline(System.out);
    status = new HostRunner(System.out).crawl(new DataSource("box", "box", props), pipeline, null, 0);
    assertEquals(String.valueOf(status.getThrowable()), expected, status.getState());
    return pipeline;
  }

  /** Path to document, for the documents (not deletes) received. */
  private static Map<String, PipelineDocument> byPath(PrintingPipeline p) {
    // TreeMap sorts by path, so keySet prints in a fixed order; if two documents share a path, the
    // later one replaces the earlier.
    Map<String, PipelineDocument> docs = new TreeMap<>();
    p.getReceived().stream().filter(d -> !d.isDeleteByQuery()).forEach(d -> docs.put((String) field(d, "path"), d));
    return docs;
  }

  private static Object field(PipelineDocument d, String name) {
    // Gives the first field with that name, or null if there is none.
    return d.getFields().stream().filter(f -> f.getName().equals(name)).map(PipelineDocument.Field::getValue).findFirst().orElse(null);
  }

  @Test
  public void crawlGivesEveryFileInNestedFoldersAndKeepsTheRotatedRefreshToken() throws Exception {
    Map<String, PipelineDocument> docs = byPath(crawl(JobStatus.State.FINISHED));
    // Three files from nested folders; folders themselves do not appear among the documents.
    assertEquals("[/docs/guide.txt, /docs/notes/meeting.txt, /readme.txt]", docs.keySet().toString());
    PipelineDocument meeting = docs.get("/docs/notes/meeting.txt");
    assertEquals("Meeting notes: ship the connector on Friday.\n", new String(meeting.getContent(), StandardCharsets.UTF_8));
    assertEquals("meeting.txt", field(meeting, "name"));
    assertEquals("dana@example.com", field(meeting, "owner"));
    // A top-level file's parent is folder id "0", the same id used as the start link.
    assertEquals("0", field(docs.get("/readme.txt"), "parent"));
    assertNull(field(meeting, "sharedLink"));

    // The token file now holds a token other than the one configured, and the repeated crawl below
    // must succeed with it.
    String rotated = new String(Files.readAllBytes(tokenFile.toPath()), StandardCharsets.UTF_8);
    assertNotEquals("standin-refresh-0", rotated);
    // the used token no longer works, the saved one does
    crawl(JobStatus.State.FINISHED);
  }

  @Test
  public void sharedLinksAreCreatedForFilesWithoutOne() throws Exception {
    // With generation enabled, each of the three files gets a link under the server's /s/ path,
    // since none had one.
    Map<String, PipelineDocument> docs = byPath(crawl(JobStatus.State.FINISHED, "f.fs.isGenerateSharedLinkWhenAbsent", true,
        "f.fs.generatedSharedLinksAccess", "company", "f.fs.generatedSharedLinksExpireDays", 7));
    assertEquals(3, docs.size());
    for (PipelineDocument d : docs.values()) {
      assertTrue(String.valueOf(field(d, "sharedLink")).startsWith(box.url() + "/s/"));
    }
  }

  @Test
  public void aWrongSecretFailsTheJob() throws Exception {
    // The wrong secret fails before any document is emitted. invalid_client appears somewhere in
    // the cause chain, so the whole stack trace is searched.
    PrintingPipeline p = crawl(JobStatus.State.EXCEPTION, "f.fs.apiSecret", "wrong");
    assertTrue(p.getReceived().isEmpty());
    assertTrue(ExceptionUtils.getFullStackTrace(status.getThrowable()).contains("invalid_client"));
  }
}
