/*
 * Starts a local site server and a local directory server per test, crawls one site with security
 * trimming on, and gathers each document's acls_ss values by its path under the site URL. It then
 * asks the connector for users' filters and applies each one to those values with readable, so the
 * test shows which documents each user would get. A stopped directory server must give a filter
 * that matches nothing.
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
import com.ixsadex.standin.ldap.LdapStandIn;
import com.ixsadex.standin.sharepoint.SharepointStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sharepoint type with security trimming: the crawl's acls_ss against the SharePoint and LDAP
 * stand-ins, and the users' filters (AndaConnector.buildSecurityFilter) applied to them.
 */
public class SharepointSecurityTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private SharepointStandIn sharepoint;
  private LdapStandIn ldap;
  private String site;

  @Before
  public void start() throws Exception {
    System.setProperty("anda.data.dir", tmp.newFolder("anda").getPath());
    sharepoint = new SharepointStandIn(new File("stubs/data/sharepoint")).start(0);
    ldap = new LdapStandIn(0, new File("stubs/data/ldap"));
    site = sharepoint.url() + "/sites/team/";
  }

  @After
  public void stop() {
    sharepoint.stop();
    ldap.stop();
  }

  private DataSource ds(int ldapPort) {
    Map<String, Object> trimming = new HashMap<>();
    trimming.put("f.ldap_host", "127.0.0.1");
    trimming.put("f.ldap_port", ldapPort);
    trimming.put("f.ldap_use_ssl", false);
    trimming.put("f.ldap_search_base", LdapStandIn.BASE);
    trimming.put("f.ldap_read_groups_type", "TOKEN_GROUPS");
    trimming.put("f.cache_max_size", 10);
    trimming.put("f.cache_expiration_time", 60);
    Map<String, Object> props = new HashMap<>();
    props.put("startLinks", Arrays.asList(site));
    props.put("f.username", "crawler");
    props.put("f.password", "s3cret");
    props.put("f.domain", "CORP");
    props.put("f.sharepoint_services_timeout", 5000);
    // The trimming settings go in as a nested map, with group lookup through TOKEN_GROUPS on the
    // plain-LDAP port given.
    props.put("enable_security_trimming", trimming);
    return new DataSource("sp-trimmed", "sharepoint", props);
  }

  /** The documents each user's filter lets through, by the filter's acls_ss terms. */
  private static List<String> readable(String filter, Map<String, List<Object>> acls) {
    List<String> terms = new ArrayList<>();
    // Takes the quoted text after each acls_ss: with backslash escapes kept whole, then turns each
    // doubled backslash into one, so the term "CORP\\STAFF" in the filter matches the crawled
    // value CORP\STAFF.
    Matcher m = Pattern.compile("acls_ss:\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(filter);
    while (m.find()) {
      terms.add(m.group(1).replace("\\\\", "\\"));
    }
    List<String> ids = new ArrayList<>();
    for (Map.Entry<String, List<Object>> e : acls.entrySet()) {
      // A document is let through when any of its values equals any term, as under q.op=OR; one
      // with no acls_ss values is never let through, and ids follow the map's order.
      if (e.getValue().stream().anyMatch(terms::contains)) {
        ids.add(e.getKey());
      }
    }
    return ids;
  }

  @Test
  public void crawlWritesAclsThatTheUsersFiltersMatch() throws Exception {
    DataSource ds = ds(ldap.getPort());
    PrintingPipeline pipeline = new PrintingPipeline(System.out);
    JobStatus status = new HostRunner(System.out).crawl(ds, pipeline, null, 0);
    assertEquals(String.valueOf(status.getThrowable()), JobStatus.State.FINISHED, status.getState());
    // A TreeMap keeps keys sorted, so readable and the lists built from keySet share one order for
    // assertEquals.
    Map<String, List<Object>> acls = new TreeMap<>();
    for (PipelineDocument d : pipeline.getReceived()) {
      List<Object> values = new ArrayList<>();
      d.getFields().stream().filter(f -> f.getName().equals("acls_ss")).forEach(f -> values.add(f.getValue()));
      acls.put(d.getId().substring(site.length()), values);
    }
    assertEquals(13, acls.size());
    // A list item and its attachment carry the same four values.
    List<Object> teamAcls = Arrays.asList("CORP\\BACKEND", "CORP\\ENGINEERING", "CORP\\TEAM MEMBERS", "CORP\\TEAM OWNERS");
    assertEquals(teamAcls, acls.get("Lists/Tasks/DispForm.aspx?ID=1"));
    assertEquals(teamAcls, acls.get("Lists/Tasks/Attachments/1/notes.txt"));
    assertEquals(Arrays.asList("CORP\\BOB", "CORP\\TEAM OWNERS"), acls.get("Lists/Tasks/DispForm.aspx?ID=2"));
    assertEquals(Arrays.asList("CORP\\ALICE", "CORP\\TEAM OWNERS"), acls.get("projects/"));

    AndaConnector connector = Guice.createInjector(m -> m.bind(SolrClientFactory.class).toInstance(c -> null))
        .getInstance(AndaConnector.class);
    String alice = connector.buildSecurityFilter(ds, "alice").getFilter();
    // The user's own account plus the groups found in the directory, each quoted because values
    // hold spaces, with the backslash doubled.
    assertEquals("{!lucene q.op=OR} acls_ss:\"CORP\\\\ALICE\" acls_ss:\"CORP\\\\STAFF\" acls_ss:\"CORP\\\\TEAM MEMBERS\"", alice);
    List<String> all = new ArrayList<>(acls.keySet());
    List<String> aliceReads = new ArrayList<>(all);
    // These two are the only documents whose values meet none of the three terms; ID=2, for one,
    // carries only another user's account and TEAM OWNERS.
    aliceReads.remove("Lists/Tasks/DispForm.aspx?ID=2");
    aliceReads.remove("Documents/handbook.txt");
    assertEquals(aliceReads, readable(alice, acls));
    List<String> bobReads = new ArrayList<>(all);
    // The second user misses the projects subsite, whose values name only the first user's account
    // and TEAM OWNERS.
    bobReads.removeAll(Arrays.asList("projects/", "projects/Lists/Milestones/AllItems.aspx", "projects/Lists/Milestones/DispForm.aspx?ID=1"));
    assertEquals(bobReads, readable(connector.buildSecurityFilter(ds, "bob").getFilter(), acls));
    // A third user's filter lets no document through.
    assertEquals(new ArrayList<>(), readable(connector.buildSecurityFilter(ds, "mallory").getFilter(), acls));
  }

  @Test
  public void downLdapServerGivesTheMatchNothingFilter() throws Exception {
    // The port is read before stopping, so the data source points at a closed port.
    int port = ldap.getPort();
    ldap.stop();
    AndaConnector connector = Guice.createInjector(m -> m.bind(SolrClientFactory.class).toInstance(c -> null))
        .getInstance(AndaConnector.class);
    // -*:* matches no document, so when groups cannot be looked up the user gets nothing.
    assertEquals("-*:*", connector.buildSecurityFilter(ds(port), "alice").getFilter());
  }
}
