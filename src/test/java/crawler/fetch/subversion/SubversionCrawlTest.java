package crawler.fetch.subversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.runner.HostRunner;
import com.ixsadex.runner.PrintingPipeline;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Crawls of a real repository (svnadmin create + svn import) as file:// through the host runner.
 */
public class SubversionCrawlTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String trunk;
  private HostRunner runner;

  @Before
  public void setUp() throws Exception {
    System.setProperty("anda.data.dir", tmp.newFolder("data").getPath());
    File repo = new File(tmp.getRoot(), "repo");
    File src = tmp.newFolder("src");
    write(src, "one.txt", "hello one");
    write(src, "docs/two.txt", "second file");
    write(src, "docs/deep/three.txt", "deep three");
    run("svnadmin", "create", repo.getPath());
    trunk = repo.toURI().toString().replace("file:/", "file:///") + "trunk";
    // Importing as alice creates revision 1, which the first test reads back as the author and
    // revision fields.
    run("svn", "import", "-q", "-m", "init", "--username", "alice", src.getPath(), trunk);
    runner = new HostRunner(System.out);
  }

  private static void write(File dir, String path, String text) throws Exception {
    File f = new File(dir, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
  }

  private static void run(String... cmd) throws Exception {
    // inheritIO sends the tool's output to the test log, and a non-zero exit fails with the
    // command as the message.
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    assertEquals(Arrays.toString(cmd), 0, p.waitFor());
  }

  /** Debian's JavaHL library for this machine's architecture, which the type's default probes miss on arm64. */
  private static String nativeLibrary() {
    // Picks any /usr/lib subdirectory that holds jni/libsvnjavahl-1.so; at least one must exist,
    // or indexing libs[0] throws.
    File[] libs = new File("/usr/lib").listFiles(d -> new File(d, "jni/libsvnjavahl-1.so").isFile());
    return new File(libs[0], "jni/libsvnjavahl-1.so").getPath();
  }

  private PrintingPipeline crawl() throws Exception {
    Map<String, Object> props = new HashMap<>();
    props.put("startLinks", Arrays.asList(trunk));
    props.put("f.subversion_native_library", nativeLibrary());
    props.put("crawlDBType", "on-disk");
    PrintingPipeline p = new PrintingPipeline(System.out);
    JobStatus status = runner.crawl(new DataSource("svn", "subversion", props), p, null, 0);
    assertTrue(String.valueOf(status.getThrowable()), status.isOneOf(JobStatus.State.FINISHED));
    return p;
  }

  private static List<String> ids(PrintingPipeline p) {
    return p.getReceived().stream().filter(d -> !d.isDeleteByQuery()).map(PipelineDocument::getId).sorted().collect(Collectors.toList());
  }

  private static Map<String, Object> fields(PipelineDocument d) {
    Map<String, Object> m = new HashMap<>();
    // A repeated field name keeps only its last value.
    d.getFields().forEach(f -> m.put(f.getName(), f.getValue()));
    return m;
  }

  @Test
  public void crawlEmitsEachFileWithItsContentAndLastChange() throws Exception {
    PrintingPipeline p = crawl();
    // Only files are emitted, and they are sorted by full id, so the docs/ paths come before
    // one.txt; directories produce no documents.
    assertEquals(Arrays.asList(trunk + "/docs/deep/three.txt", trunk + "/docs/two.txt", trunk + "/one.txt"), ids(p));
    PipelineDocument one = p.getReceived().stream().filter(d -> (trunk + "/one.txt").equals(d.getId())).findFirst().get();
    assertEquals("hello one", new String(one.getContent(), "UTF-8"));
    Map<String, Object> f = fields(one);
    assertEquals("alice", f.get("author"));
    // Compared as text, so the assertion holds whether the field is a number or a string.
    assertEquals("1", String.valueOf(f.get("revision")));
    assertTrue(f.containsKey("lastModified"));
  }

  @Test
  public void recrawlReemitsTheChangedFileAndDeletesTheRemovedOne() throws Exception {
    crawl();
    // Written outside src, because svnmucc put reads a local file and commits it straight to the
    // repository without a working copy.
    File changed = new File(tmp.getRoot(), "one.txt");
    Files.write(changed.toPath(), "hello one, changed".getBytes("UTF-8"));
    // One commit by bob, revision 2, both replaces one.txt and removes docs/two.txt.
    run("svnmucc", "-m", "change", "--username", "bob", "-U", trunk, "put", changed.getPath(), "one.txt", "rm", "docs/two.txt");

    PrintingPipeline p = crawl();
    assertEquals(Arrays.asList(trunk + "/one.txt"), ids(p));
    PipelineDocument one = p.getReceived().stream().filter(d -> !d.isDeleteByQuery()).findFirst().get();
    assertEquals("hello one, changed", new String(one.getContent(), "UTF-8"));
    assertEquals("bob", fields(one).get("author"));
    List<String> deletes = p.getReceived().stream().filter(PipelineDocument::isDeleteByQuery).map(PipelineDocument::getDeleteQuery).collect(Collectors.toList());
    assertEquals(1, deletes.size());
    assertTrue(deletes.get(0), deletes.get(0).contains("two.txt"));
  }
}
