/*
 * Local-filesystem crawls through HostRunner, each test over a fresh data directory and a
 * five-file tree. One file exceeds f.maxSizeBytes and one matches the .log exclude set in ds. The
 * tests check emitted ids and field values, job counters, recrawl changes with an on-disk crawl
 * database, depth and maxItems limits, include rules, stop and abort, and a start link that cannot
 * be read.
 */
package crawler.control.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.runner.HostRunner;
import com.ixsadex.runner.PrintingPipeline;

import java.io.File;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Local-filesystem crawls through the host runner and AndaFetcher, as the host runs them.
 */
public class FileCrawlTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File root;
  private HostRunner runner;

  @Before
  public void setUp() throws Exception {
    System.setProperty("anda.data.dir", tmp.newFolder("data").getPath());
    root = tmp.newFolder("docs");
    write("a.txt", "alpha");
    write("sub/b.txt", "beta");
    write("sub/deep/c.txt", "gamma");
    // 40 bytes is over the 20-byte f.maxSizeBytes that ds sets, so this file is skipped.
    write("big.txt", "0123456789012345678901234567890123456789");
    // Matched by the .*\.log exclude regex, so it is neither emitted nor counted as input.
    write("sub/skip.log", "excluded");
    runner = new HostRunner(System.out);
  }

  private void write(String path, String text) throws Exception {
    File f = new File(root, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
  }

  /**
   * Defaults are put first and kv pairs override them; the id is always "fs", so on-disk crawls
   * within one test share a crawl database.
   */
  private DataSource ds(Object... kv) {
    Map<String, Object> props = new HashMap<>();
    props.put("startLinks", Arrays.asList(root.getPath()));
    props.put("f.maxSizeBytes", 20);
    props.put("excludeRegexes", Arrays.asList(".*\\.log"));
    for (int i = 0; i < kv.length; i += 2) {
      props.put((String) kv[i], kv[i + 1]);
    }
    return new DataSource("fs", "file", props);
  }

  /**
   * Leaves out deletes and sorts the ids, so assertions can compare plain lists.
   */
  private static List<String> ids(PrintingPipeline p) {
    return p.getReceived().stream().filter(d -> !d.isDeleteByQuery()).map(PipelineDocument::getId).sorted().collect(Collectors.toList());
  }

  /**
   * If two fields share a name, the later value wins.
   */
  private static Map<String, Object> fields(PipelineDocument d) {
    Map<String, Object> m = new HashMap<>();
    d.getFields().forEach(f -> m.put(f.getName(), f.getValue()));
    return m;
  }

  @Test
  public void crawlEmitsEachKeptFileWithItsMetadata() throws Exception {
    PrintingPipeline p = new PrintingPipeline(System.out);
    JobStatus status = runner.crawl(ds(), p, null, 0);
    assertEquals(JobStatus.State.FINISHED, status.getState());
    assertEquals(Arrays.asList(root + "/a.txt", root + "/sub/b.txt", root + "/sub/deep/c.txt"), ids(p));
    PipelineDocument a = p.getReceived().stream().filter(d -> d.getId().endsWith("a.txt")).findFirst().get();
    Map<String, Object> f = fields(a);
    assertEquals("alpha", new String(a.getContent(), "UTF-8"));
    assertEquals(root.getPath(), f.get("parent"));
    assertEquals("text/plain", f.get("mimeType"));
    // length is the byte count of "alpha", 5.
    assertEquals(5, f.get("length"));
    assertTrue(((String) f.get("lastModified")).matches("\\d{4}-\\d\\d-\\d\\dT.*Z"));
    assertTrue(f.containsKey("owner") && f.containsKey("group") && f.containsKey("fetchedDate"));
    // 3 folders and the large file are skipped
    assertEquals(Long.valueOf(7), status.getCounters().get("input"));
    // Input 7 is root, sub, sub/deep, a.txt, b.txt, c.txt and big.txt, and output 3 plus skipped 4
    // equals 7.
    assertEquals(Long.valueOf(3), status.getCounters().get("output"));
    assertEquals(Long.valueOf(4), status.getCounters().get("skipped"));
  }

  @Test
  public void onDiskRecrawlEmitsChangedFilesAndDeletesRemovedOnes() throws Exception {
    runner.crawl(ds("crawlDBType", "on-disk"), new PrintingPipeline(System.out), null, 0);
    write("a.txt", "alpha, changed");
    // The time is moved 5000 ms past now, so it differs from what the first crawl recorded.
    new File(root, "a.txt").setLastModified(System.currentTimeMillis() + 5000);
    new File(root, "sub/b.txt").delete();
    PrintingPipeline p = new PrintingPipeline(System.out);
    JobStatus status = runner.crawl(ds("crawlDBType", "on-disk"), p, null, 0);
    // Only the changed a.txt is emitted, and b.txt becomes one delete. Nothing was added, so new
    // is 0, and the folders and big.txt keep skipped at four or more.
    assertEquals(Arrays.asList(root + "/a.txt"), ids(p));
    List<PipelineDocument> deletes = p.getReceived().stream().filter(PipelineDocument::isDeleteByQuery).collect(Collectors.toList());
    assertEquals(1, deletes.size());
    assertTrue(deletes.get(0).getDeleteQuery().contains("b.txt"));
    assertEquals(Long.valueOf(1), status.getCounters().get("deleted"));
    assertEquals(Long.valueOf(0), status.getCounters().get("new"));
    assertTrue(status.getCounters().get("skipped") >= 4);
  }

  @Test
  public void depthAndMaxItemsLimitTheCrawl() throws Exception {
    PrintingPipeline p = new PrintingPipeline(System.out);
    // Depth counts from the root at 0, so depth 2 keeps a.txt at 1 and sub/b.txt at 2 and drops
    // sub/deep/c.txt at 3.
    runner.crawl(ds("depth", 2), p, null, 0);
    assertEquals(Arrays.asList(root + "/a.txt", root + "/sub/b.txt"), ids(p));
    p = new PrintingPipeline(System.out);
    // maxItems 2 caps input at 2, and the job still ends FINISHED.
    JobStatus status = runner.crawl(ds("maxItems", 2), p, null, 0);
    assertEquals(Long.valueOf(2), status.getCounters().get("input"));
    assertEquals(JobStatus.State.FINISHED, status.getState());
  }

  @Test
  public void includeRulesKeepFoldersAndFilterFiles() throws Exception {
    write("sub/d.csv", "x");
    PrintingPipeline p = new PrintingPipeline(System.out);
    // Folders are still walked under the csv-only include, so sub/d.csv is found, while the deep
    // folder is cut by the exclude regex.
    runner.crawl(ds("includeExtensions", Arrays.asList("csv"), "excludeRegexes", Arrays.asList(".*/deep")), p, null, 0);
    assertEquals(Arrays.asList(root + "/sub/d.csv"), ids(p));
  }

  @Test
  public void stopEndsStoppedAndAbortEndsAborted() throws Exception {
    for (int i = 0; i < 30; i++) {
      write("many/f" + i + ".txt", "x");
    }
    // With a 100 ms delay per fetch over more than 30 items, passing "stop" with 700 must end the
    // job before every file is read, so it ends STOPPED with input under 30.
    JobStatus stopped = runner.crawl(ds("fetchDelayMS", 100), new PrintingPipeline(System.out), "stop", 700);
    assertEquals(JobStatus.State.STOPPED, stopped.getState());
    assertTrue(stopped.getCounters().get("input") < 30);
    JobStatus aborted = runner.crawl(ds("fetchDelayMS", 100), new PrintingPipeline(System.out), "abort", 700);
    assertEquals(JobStatus.State.ABORTED, aborted.getState());
  }

  @Test
  public void anUnreadableStartLinkFailsTheJob() throws Exception {
    // A bound Unix domain socket is a file that is neither a regular file nor a folder. The job
    // ends in EXCEPTION with its path in the message, and the socket exists only inside the try
    // block.
    File socket = new File(root, "socket");
    try (ServerSocketChannel ch = ServerSocketChannel.open(java.net.StandardProtocolFamily.UNIX)) {
      ch.bind(UnixDomainSocketAddress.of(socket.toPath()));
      Map<String, Object> props = new HashMap<>();
      props.put("startLinks", Arrays.asList(socket.getPath()));
      JobStatus status = runner.crawl(new DataSource("fs", "file", props), new PrintingPipeline(System.out), null, 0);
      assertEquals(JobStatus.State.EXCEPTION, status.getState());
      assertTrue(status.getThrowable().getMessage().contains(socket.getPath()));
    }
  }
}
