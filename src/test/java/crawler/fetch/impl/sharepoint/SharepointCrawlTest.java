/*
 * Crawls the sharepoint type through HostRunner against SharepointStandIn and checks several
 * things: which pages, items, folders, files and attachments come back, with their bodies and
 * fields; how a recrawl reacts to one edited and one deleted item; that a library start link stays
 * inside that library; and that a wrong password fails validation. Each test first copies the
 * sample data into a temporary folder, because the recrawl test edits the files the server reads.
 * Documents are compared by their id with the site URL cut off, so the site itself has the key ""
 * and an item has a key such as "Lists/Tasks/DispForm.aspx?ID=1".
 */
package crawler.fetch.impl.sharepoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.runner.HostRunner;
import com.ixsadex.runner.PrintingPipeline;
import com.ixsadex.standin.sharepoint.SharepointStandIn;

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
 * The sharepoint type crawled through the host runner against the SharePoint stand-in serving a
 * copy of stubs/data/sharepoint, without security trimming.
 */
public class SharepointCrawlTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File data;
  private SharepointStandIn sharepoint;
  private String site;

  @Before
  public void start() throws Exception {
    data = tmp.newFolder("sharepoint");
    // Copied rather than served in place, so editing or deleting item files in one test leaves
    // stubs/data/sharepoint untouched for the others.
    FileUtils.copyDirectory(new File("stubs/data/sharepoint"), data);
    System.setProperty("anda.data.dir", tmp.newFolder("anda").getPath());
    sharepoint = new SharepointStandIn(data).start(0);
    // Every expected id starts with this prefix, and docs() strips it to build the keys used in
    // the assertions.
    site = sharepoint.url() + "/sites/team/";
  }

  @After
  public void stop() {
    sharepoint.stop();
  }

  private DataSource ds(String startLink, String password) {
    Map<String, Object> props = new HashMap<>();
    props.put("startLinks", Arrays.asList(startLink));
    props.put("f.username", "crawler");
    props.put("f.password", password);
    props.put("f.domain", "CORP");
    props.put("f.sharepoint_services_timeout", 5000);
    props.put("crawlDBType", "on-disk");
    props.put("deleteErrorsAfter", 1);
    return new DataSource("sp", "sharepoint", props);
  }

  private List<PipelineDocument> crawl(DataSource ds) throws Exception {
    PrintingPipeline pipeline = new PrintingPipeline(System.out);
    JobStatus status = new HostRunner(System.out).crawl(ds, pipeline, null, 0);
    // The job's throwable, if there is one, becomes the failure message, so a crash shows its
    // cause and not only the wrong state.
    assertEquals(String.valueOf(status.getThrowable()), JobStatus.State.FINISHED, status.getState());
    return pipeline.getReceived();
  }

  private Map<String, PipelineDocument> docs(List<PipelineDocument> received) {
    Map<String, PipelineDocument> docs = new HashMap<>();
    for (PipelineDocument d : received) {
      if (!d.isDeleteByQuery()) {
        // Each id must start with the site URL. Delete-by-query documents carry no id, so they are
        // skipped. If an id repeats, the last document wins.
        docs.put(d.getId().substring(site.length()), d);
      }
    }
    return docs;
  }

  /**
   * Returns every value of the field in the order added, or an empty list when the document lacks
   * the field.
   */
  private static List<Object> field(PipelineDocument d, String name) {
    List<Object> values = new ArrayList<>();
    for (PipelineDocument.Field f : d.getFields()) {
      if (f.getName().equals(name)) {
        values.add(f.getValue());
      }
    }
    return values;
  }

  private static String body(PipelineDocument d) {
    return new String(d.getContent(), StandardCharsets.UTF_8);
  }

  @Test
  public void crawlEmitsSitesListsItemsFoldersDocumentsAndAttachments() throws Exception {
    Map<String, PipelineDocument> docs = docs(crawl(ds(site, "s3cret")));
    assertEquals(new TreeSet<>(Arrays.asList("", "projects/", "Lists/Tasks/AllItems.aspx", "Documents/Forms/AllItems.aspx",
        "projects/Lists/Milestones/AllItems.aspx", "Lists/Tasks/DispForm.aspx?ID=1", "Lists/Tasks/DispForm.aspx?ID=2",
        "Lists/Tasks/DispForm.aspx?ID=3", "Lists/Tasks/Attachments/1/notes.txt", "Documents/Reports",
        "Documents/Reports/q1.txt", "Documents/handbook.txt", "projects/Lists/Milestones/DispForm.aspx?ID=1")),
        new TreeSet<>(docs.keySet()));
    assertEquals("The team's site", body(docs.get("")));
    assertEquals(Arrays.asList("Team"), field(docs.get(""), "Title"));
    assertEquals("Team tasks", body(docs.get("Lists/Tasks/AllItems.aspx")));
    assertEquals(Arrays.asList("Projects"), field(docs.get("projects/Lists/Milestones/DispForm.aspx?ID=1"), "parentwebtitle"));
    PipelineDocument item = docs.get("Lists/Tasks/DispForm.aspx?ID=1");
    assertEquals(Arrays.asList("Alice"), field(item, "ows_AssignedTo"));
    assertEquals(Arrays.asList(site + "Lists/Tasks/Attachments/1/notes.txt"), field(item, "attachment_0_url_s"));
    assertEquals("Plan notes: ship in March.", body(docs.get("Lists/Tasks/Attachments/1/notes.txt")));
    assertEquals(Arrays.asList("Document"), field(docs.get("Documents/Reports/q1.txt"), "type"));
    assertEquals("Revenue grew in the first quarter.", body(docs.get("Documents/Reports/q1.txt")));
    assertEquals("Folder Body", body(docs.get("Documents/Reports")));
    assertTrue(field(item, "acls_ss").isEmpty());
  }

  @Test
  public void recrawlUsesTheChangeTokenAndDeletesTheRemovedItem() throws Exception {
    DataSource ds = ds(site, "s3cret");
    crawl(ds);
    File items = new File(data, "sites/team/lists/Tasks/items");
    // Rewrites item 2 with a new title and a later modified time, then removes item 3's file, so
    // the next crawl has one change and one deletion to find.
    Files.write(new File(items, "2.json").toPath(), ("{\"title\": \"Review budget (done)\", \"contentType\": \"Task\","
        + " \"modified\": \"2024-03-02T09:00:00Z\"}").getBytes(StandardCharsets.UTF_8));
    assertTrue(new File(items, "3.json").delete());

    List<PipelineDocument> received = crawl(ds);
    // Only the list page and the changed item come again; the untouched items, folders and files
    // are not re-emitted.
    assertEquals(new TreeSet<>(Arrays.asList("Lists/Tasks/AllItems.aspx", "Lists/Tasks/DispForm.aspx?ID=2")),
        new TreeSet<>(docs(received).keySet()));
    assertTrue(body(docs(received).get("Lists/Tasks/DispForm.aspx?ID=2")).startsWith("Review budget (done)"));
    List<String> deletes = new ArrayList<>();
    for (PipelineDocument d : received) {
      if (d.isDeleteByQuery()) {
        deletes.add(d.getDeleteQuery());
      }
    }
    assertEquals(1, deletes.size());
    // The single delete query names item 3; in it the "?" is escaped with a backslash and the id
    // is followed by a closing quote.
    assertTrue(deletes.get(0), deletes.get(0).contains("DispForm.aspx\\?ID=3'"));
  }

  @Test
  public void libraryStartLinkCrawlsOnlyThatLibrary() throws Exception {
    Map<String, PipelineDocument> docs = docs(crawl(ds(site + "Documents/Forms/AllItems.aspx", "s3cret")));
    assertEquals(new TreeSet<>(Arrays.asList("Documents/Forms/AllItems.aspx", "Documents/Reports",
        "Documents/Reports/q1.txt", "Documents/handbook.txt")), new TreeSet<>(docs.keySet()));
  }

  @Test
  public void wrongPasswordFailsValidation() throws Exception {
    List<ValidationError> errors = new HostRunner(System.out).validate(ds(site, "wrong"));
    assertEquals(1, errors.size());
    assertEquals("Error when validating Sharepoint credentials", errors.get(0).getMessage());
    // The same site with the right password gives no errors, so the failure above comes from the
    // password alone.
    assertTrue(new HostRunner(System.out).validate(ds(site, "s3cret")).isEmpty());
  }
}
