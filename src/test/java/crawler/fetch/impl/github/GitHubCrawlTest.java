/*
 * Runs a full crawl of the github type through HostRunner against a GitHubStandIn server loaded
 * from stubs/data/github, then checks which content types arrive and that a second crawl with the
 * same settings brings back almost nothing new. Each test gets a fresh server and a fresh
 * temporary folder, so crawl state carries over between the two crawls of one test but not between
 * tests. A second test checks that validating with a token the server rejects gives a single error
 * whose message starts with "Unauthorized request".
 */
package crawler.fetch.impl.github;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.runner.HostRunner;
import com.ixsadex.runner.PrintingPipeline;
import com.ixsadex.standin.github.GitHubStandIn;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GitHubCrawlTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private GitHubStandIn github;

  @Before
  public void startStandIn() throws Exception {
    // Port 0 is passed, so the real address is read back through getBaseUrl() for the data source
    // and for the expected document ids.
    github = new GitHubStandIn(0, new File("stubs/data/github")).start();
    // Points anda.data.dir at the rule's temporary folder, which is new for each test; the recrawl
    // check below relies on both crawls in one test seeing the same directory.
    System.setProperty("anda.data.dir", tmp.getRoot().getPath());
  }

  @After
  public void stopStandIn() {
    github.stop();
    // Cleared so the property does not leak into other test classes run in the same JVM.
    System.clearProperty("anda.data.dir");
  }

  private DataSource dataSource(String token) {
    Map<String, Object> props = new HashMap<>();
    props.put("startLinks", Arrays.asList("-"));
    props.put("crawlDBType", "on-disk");
    props.put("f.github_enterprise", true);
    props.put("f.github_base_url", github.getBaseUrl());
    props.put("f.github_oauth_token", token);
    // Every optional content kind is switched on, which is why the first crawl must also yield
    // blob, branch, commit_diff and comment documents.
    for (String option : new String[]{"branches", "commit_diffs", "commit_comments", "blobs", "pull_request_comments", "issue_comments"}) {
      props.put("f." + option, true);
    }
    return new DataSource("gh", "github", props);
  }

  private static Set<String> contentTypes(List<PipelineDocument> docs) {
    Set<String> types = new TreeSet<>();
    for (PipelineDocument d : docs) {
      for (PipelineDocument.Field f : d.getFields()) {
        if (f.getName().equals("github_content_type_s")) {
          types.add(String.valueOf(f.getValue()));
        }
      }
    }
    return types;
  }

  @Test
  public void crawlEmitsEachKindOfGitHubDocumentAndARecrawlGetsOnly304s() throws Exception {
    PrintingPipeline first = new PrintingPipeline(System.out);
    JobStatus status = new HostRunner(System.out).crawl(dataSource("alice-token"), first, null, 0);
    assertTrue(status.isOneOf(JobStatus.State.FINISHED));
    assertEquals(new TreeSet<>(Arrays.asList("blob", "branch", "comment", "commit", "commit_diff", "issue", "organization",
        "pull_request", "repository")), contentTypes(first.getReceived()));
    Set<String> ids = new TreeSet<>();
    first.getReceived().forEach(d -> ids.add(d.getId()));
    assertTrue(ids.contains(github.getBaseUrl() + "/acme/widgets/blob/main/docs/guide.md#"));

    PrintingPipeline second = new PrintingPipeline(System.out);
    status = new HostRunner(System.out).crawl(dataSource("alice-token"), second, null, 0);
    assertTrue(status.isOneOf(JobStatus.State.FINISHED));
    // at most the user document (its start link "-" is an alias) comes again; all else answers 304
    for (PipelineDocument d : second.getReceived()) {
      assertEquals(github.getBaseUrl(), d.getId());
    }
    // With N input items, at least N - 1 must be skipped, so only the user document may be fetched
    // again.
    assertTrue(status.getCounters().get("skipped") >= status.getCounters().get("input") - 1);
    assertEquals(Long.valueOf(0), status.getCounters().get("failed"));
    assertEquals(Long.valueOf(0), status.getCounters().get("deleted"));
  }

  @Test
  public void aBadTokenFailsValidationWithTheServers401() throws Exception {
    List<ValidationError> errors = new HostRunner(System.out).validate(dataSource("wrong-token"));
    assertEquals(1, errors.size());
    assertTrue(errors.get(0).getMessage(), errors.get(0).getMessage().startsWith("Unauthorized request"));
  }
}
