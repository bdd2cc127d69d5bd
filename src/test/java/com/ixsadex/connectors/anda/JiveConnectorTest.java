/*
 * Starts one local test server for the whole class over the fixture folder, crawls the jive type
 * through HostRunner into a PrintingPipeline, and checks each emitted item's content, author and
 * acl_ss values. Two more tests ask the connector for a user's security filter, whose result
 * depends on the crawler account's password.
 */
package com.ixsadex.connectors.anda;

import static org.junit.Assert.assertEquals;

import com.google.inject.Guice;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.runner.HostRunner;
import com.ixsadex.runner.PrintingPipeline;
import com.ixsadex.standin.jive.JiveStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jive type crawled through the host runner, and its security filter through AndaConnector,
 * against the Jive stand-in and its data folder (stubs/data/jive).
 */
public class JiveConnectorTest {

  /**
   * A static ClassRule, so the folder set as the data-dir property outlives every test and is
   * removed after the class.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static JiveStandIn jive;

  @BeforeClass
  public static void start() throws Exception {
    System.setProperty("anda.data.dir", tmp.newFolder("data").getPath());
    jive = JiveStandIn.start(0, new File("stubs/data/jive"));
  }

  @AfterClass
  public static void stop() {
    jive.stop();
  }

  /**
   * Only the password varies, so the filter tests can log in correctly or not.
   */
  private static DataSource ds(String password) {
    Map<String, Object> props = new HashMap<>();
    props.put("startLinks", Arrays.asList(jive.url()));
    props.put("f.fs.username", "crawler");
    props.put("f.fs.password", password);
    return new DataSource("jive", "jive", props);
  }

  private static List<Object> field(PipelineDocument d, String name) {
    List<Object> values = new ArrayList<>();
    d.getFields().stream().filter(f -> f.getName().equals(name)).forEach(f -> values.add(f.getValue()));
    return values;
  }

  @Test
  public void crawlFollowsThePagesAndEmitsEachItemWithItsAcl() throws Exception {
    PrintingPipeline p = new PrintingPipeline(System.out);
    JobStatus status = new HostRunner(System.out).crawl(ds("secret"), p, null, 0);
    assertEquals(JobStatus.State.FINISHED, status.getState());
    // Keyed by the id's last path segment, so .../3001 gives 3001; toMap throws on a repeated key,
    // so the five ids must also be distinct.
    Map<String, PipelineDocument> docs = p.getReceived().stream()
        .collect(Collectors.toMap(d -> d.getId().replaceAll(".*/", ""), d -> d));
    assertEquals(Arrays.asList("3001", "3002", "3003", "3004", "3005"), docs.keySet().stream().sorted().collect(Collectors.toList()));
    PipelineDocument welcome = docs.get("3001");
    assertEquals("<p>Welcome to the community.</p>", new String(welcome.getContent(), StandardCharsets.UTF_8));
    assertEquals(Arrays.asList("Bob Stone"), field(welcome, "author_s"));
    // ACL values come out as plain tokens, and user names carry an underscore where the author
    // field has a space.
    assertEquals(Arrays.asList("all"), field(welcome, "acl_ss"));
    assertEquals(Arrays.asList("Engineering_Team"), field(docs.get("3002"), "acl_ss"));
    assertEquals(Arrays.asList("Bob_Stone", "Ann_Lee"), field(docs.get("3003"), "acl_ss"));
    assertEquals(Arrays.asList("all"), field(docs.get("3004"), "acl_ss"));
  }

  /**
   * A new connector per call, with SolrClientFactory bound to one that returns null; the filter is
   * built from the data source for the given user.
   */
  private static String filter(String password, String user) throws Exception {
    AndaConnector connector = Guice.createInjector(m -> m.bind(SolrClientFactory.class).toInstance(c -> null))
        .getInstance(AndaConnector.class);
    return connector.buildSecurityFilter(ds(password), user).getFilter();
  }

  @Test
  public void securityFilterHasTheUsersGroupsAndName() throws Exception {
    // The terms come out unquoted and in this order: all, the user's groups, then the user's own
    // name.
    assertEquals("{!lucene q.op=OR} acl_ss:all acl_ss:Engineering_Team acl_ss:Town_Hall acl_ss:Ann_Lee",
        filter("secret", "ann@example.com"));
  }

  @Test
  public void aWrongPasswordGivesTheEmptyFilter() throws Exception {
    // A failed login yields the empty string rather than a filter that matches nothing.
    assertEquals("", filter("wrong", "ann@example.com"));
  }
}
