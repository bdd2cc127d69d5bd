/*
 * Runs whole crawls of the jira data source type through HostRunner into a PrintingPipeline
 * against a local test server, and checks the emitted documents by their path under that server's
 * base URL. Each test gets a fresh copy of the fixture folder and a fresh data-dir folder, both
 * under the per-test TemporaryFolder, so the re-crawl test can edit issues.json and keep crawl
 * state without touching the other tests. The shared settings log in as admin with the given
 * password and index worklogs, and each test adds its own.
 */
package com.ixsadex.connectors.anda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.runner.HostRunner;
import com.ixsadex.runner.PrintingPipeline;
import com.ixsadex.standin.jira.JiraStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jira type crawled through the host runner, and its security filter through AndaConnector,
 * against the Jira stand-in serving a copy of stubs/data/jira.
 */
public class JiraConnectorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File data;
  private JiraStandIn jira;

  @Before
  public void start() throws Exception {
    // Copied, not served in place, because recrawlReemitsOnlyTheUpdatedIssue rewrites issues.json.
    data = tmp.newFolder("jira");
    FileUtils.copyDirectory(new File("stubs/data/jira"), data);
    System.setProperty("anda.data.dir", tmp.newFolder("anda").getPath());
    jira = new JiraStandIn(0, data);
  }

  @After
  public void stop() {
    jira.stop();
  }

  /**
   * The varargs are key and value pairs read two at a time, and a key already set above is
   * overwritten; an odd count fails with ArrayIndexOutOfBoundsException.
   */
  private DataSource ds(String password, Object... more) {
    Map<String, Object> props = new HashMap<>();
    props.put("startLinks", Arrays.asList(jira.getBaseURL()));
    props.put("f.jira_username", "admin");
    props.put("f.jira_password", password);
    props.put("f.index_worklogs", true);
    props.put("f.maxResults", 2);
    for (int i = 0; i < more.length; i += 2) {
      props.put((String) more[i], more[i + 1]);
    }
    return new DataSource("jira", "jira", props);
  }

  private Map<String, PipelineDocument> crawl(DataSource ds) throws Exception {
    PrintingPipeline pipeline = new PrintingPipeline(System.out);
    JobStatus status = new HostRunner(System.out).crawl(ds, pipeline, null, 0);
    assertEquals(String.valueOf(status.getThrowable()), JobStatus.State.FINISHED, status.getState());
    Map<String, PipelineDocument> docs = new HashMap<>();
    for (PipelineDocument d : pipeline.getReceived()) {
      // Keys drop the base URL, so base plus /browse/ALPHA-1 is stored under /browse/ALPHA-1; a
      // repeated id keeps the last document.
      docs.put(d.getId().substring(jira.getBaseURL().length()), d);
    }
    return docs;
  }

  private static List<Object> field(PipelineDocument d, String name) {
    List<Object> values = new ArrayList<>();
    for (PipelineDocument.Field f : d.getFields()) {
      if (f.getName().equals(name)) {
        values.add(f.getValue());
      }
    }
    return values;
  }

  @Test
  public void crawlEmitsProjectsIssuesAndTheirParts() throws Exception {
    Map<String, PipelineDocument> docs = crawl(ds("secret", "f.index_projects", true));
    // index_projects adds the two project pages; with the issues, their comments, one worklog and
    // one attachment that makes eleven ids, compared as sets so emission order does not matter.
    assertEquals(new TreeSet<>(Arrays.asList("/browse/ALPHA", "/browse/BETA", "/browse/ALPHA-1", "/browse/ALPHA-2",
        "/browse/ALPHA-3", "/browse/BETA-1", "/browse/ALPHA-1?focusedCommentId=10100",
        "/browse/ALPHA-1?focusedCommentId=10101", "/browse/BETA-1?focusedCommentId=10110",
        "/browse/ALPHA-1?focusedWorklogId=10300", "/secure/attachment/10200/timeout.log")), new TreeSet<>(docs.keySet()));
    PipelineDocument issue = docs.get("/browse/ALPHA-1");
    assertEquals(Arrays.asList(5.0), field(issue, "Story_Points_d"));
    assertEquals(Arrays.asList("spring", "hotfix"), field(issue, "Release_Tags_ss"));
    assertEquals(Arrays.asList("ALPHA-2"), field(issue, "issuelink_blocks_ss"));
    assertEquals(Arrays.asList("ALPHA-1"), field(docs.get("/browse/ALPHA-2"), "issuelink_is_blocked_by_ss"));
    assertEquals(Arrays.asList("Profiling the login servlet."), field(docs.get("/browse/ALPHA-1?focusedWorklogId=10300"), "comment_s"));
    String log = new String(docs.get("/secure/attachment/10200/timeout.log").getContent(), StandardCharsets.UTF_8);
    assertTrue(log, log.contains("session pool exhausted"));
    assertTrue(field(issue, "acl_ss").isEmpty());
  }

  @Test
  public void trimmingSetsBrowseUsersThatTheUsersFilterMatches() throws Exception {
    DataSource ds = ds("secret", "enable_security_trimming", true);
    Map<String, PipelineDocument> docs = crawl(ds);
    // Compared after sorting, which also drops duplicates, so only the set of ACL values counts.
    assertEquals(Arrays.asList("admin", "alice"), sorted(field(docs.get("/browse/ALPHA-2"), "acl_ss")));
    assertEquals(Arrays.asList("admin", "alice", "bob"), sorted(field(docs.get("/browse/ALPHA-1?focusedCommentId=10100"), "acl_ss")));
    assertEquals(Arrays.asList("admin", "carol"), sorted(field(docs.get("/browse/BETA-1"), "acl_ss")));

    // The injector binds SolrClientFactory to one that returns null, which is enough for building
    // a filter; for a single user the filter is one quoted acl_ss term under q.op=OR.
    AndaConnector connector = Guice.createInjector(m -> m.bind(SolrClientFactory.class).toInstance(c -> null))
        .getInstance(AndaConnector.class);
    assertEquals("{!lucene q.op=OR} acl_ss:\"bob\"", connector.buildSecurityFilter(ds, "bob").getFilter());
  }

  private static List<Object> sorted(List<Object> values) {
    return new ArrayList<>(new TreeSet<>(values));
  }

  @Test
  public void wrongPasswordFailsTheJobWithTheLoginError() throws Exception {
    // A rejected login ends the job in EXCEPTION state, its throwable carrying the login message,
    // rather than as a finished crawl with no documents.
    JobStatus status = new HostRunner(System.out).crawl(ds("wrong"), new PrintingPipeline(System.out), null, 0);
    assertEquals(JobStatus.State.EXCEPTION, status.getState());
    assertTrue(String.valueOf(status.getThrowable()), String.valueOf(status.getThrowable()).contains("Can not authenticate"));
  }

  @Test
  public void recrawlReemitsOnlyTheUpdatedIssue() throws Exception {
    // The on-disk crawl database keeps state between the two crawl calls, which is what lets the
    // second one tell a changed issue from the unchanged ones.
    DataSource ds = ds("secret", "crawlDBType", "on-disk", "refreshAll", true, "delete", false);
    // Nine documents: the eleven of the first test minus the two project pages.
    assertEquals(9, crawl(ds).size());
    File issues = new File(data, "issues.json");
    String json = new String(Files.readAllBytes(issues.toPath()), StandardCharsets.UTF_8);
    // Moves the timestamp that closes one issue record to a later value, which changes only
    // ALPHA-3.
    Files.write(issues.toPath(), json.replace("2024-03-03T09:00:00.000+0000\"}", "2024-03-07T09:00:00.000+0000\"}")
        .getBytes(StandardCharsets.UTF_8));
    // Only the issue whose update time moved is emitted again; the eight unchanged documents are
    // not.
    assertEquals(Arrays.asList("/browse/ALPHA-3"), new ArrayList<>(crawl(ds).keySet()));
  }
}
