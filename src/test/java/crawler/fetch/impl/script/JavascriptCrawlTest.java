/*
 * Drives the javascript data source through HostRunner with an inline script in f.script, then
 * compares what the PrintingPipeline received. The root item has the id "__js__". A script can add
 * links that come back as further items, return an array whose elements become child documents,
 * return a map that becomes fields, or fetch a page through _fetcher. A throw inside the script
 * marks that item as failed without stopping the job.
 */
package crawler.fetch.impl.script;

import static org.junit.Assert.assertEquals;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.runner.HostRunner;
import com.ixsadex.runner.PrintingPipeline;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * JavaScript data sources crawled through the host runner.
 */
public class JavascriptCrawlTest {

  /**
   * JUnit builds a new instance for each test method, so each test sees only its own received
   * documents.
   */
  private final PrintingPipeline pipeline = new PrintingPipeline(System.out);

  private JobStatus crawl(String script, Object... kv) throws Exception {
    Map<String, Object> props = new HashMap<>();
    props.put("f.script", script);
    // kv holds alternating keys and values, so crawl(s, "a", 1) sets a=1; the keys must be Strings
    // and the count must be even.
    for (int i = 0; i < kv.length; i += 2) {
      props.put((String) kv[i], kv[i + 1]);
    }
    return new HostRunner(System.out).crawl(new DataSource("js", "javascript", props), pipeline, null, 0);
  }

  private List<String> received() {
    return pipeline.getReceived().stream()
        .map(d -> d.getId() + (null == d.getContent() ? "" : "=" + new String(d.getContent(), StandardCharsets.UTF_8)))
        .sorted().collect(Collectors.toList());
  }

  @Test
  public void childrenOfAnArrayAndLinksAddedToTheContentAreDocuments() throws Exception {
    crawl("if (id == '__js__') { content.addLink('page'); Java.to(['one', 'two'], 'java.lang.String[]'); }"
        + " else { ctx.put('seen', 'yes'); var m = new java.util.HashMap(); m.put('title_s', id + ' ' + ctx.get('seen')); m; }");
    // The two array elements become __js__#0 and __js__#1 with those strings as content; the map
    // returned for page carries no content, so it shows as "page" alone.
    assertEquals(Arrays.asList("__js__#0=one", "__js__#1=two", "page"), received());
    PipelineDocument page = pipeline.getReceived().stream().filter(d -> d.getId().equals("page")).findFirst().get();
    assertEquals("page yes", page.getFields().stream().filter(f -> f.getName().equals("title_s")).findFirst().get().getValue());
  }

  @Test
  public void theWebFetcherGetsAPageForTheScript() throws Exception {
    // Bound to port 0, so the port the system picks is read back through getAddress() when the URL
    // is built.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/page", x -> {
      byte[] body = "served page".getBytes(StandardCharsets.UTF_8);
      x.sendResponseHeaders(200, body.length);
      x.getResponseBody().write(body);
      x.close();
    });
    server.start();
    try {
      crawl("var c = _fetcher.getWebFetcher().fetch('http://127.0.0.1:" + server.getAddress().getPort() + "/page', 0, null);"
          + " new java.lang.String(c.getRawContent(), 'UTF-8');");
      assertEquals(Arrays.asList("__js__=served page"), received());
    } finally {
      // Stopped in finally so a failed assertion still releases the port.
      server.stop(0);
    }
  }

  @Test
  public void aScriptThatThrowsFailsItsItem() throws Exception {
    JobStatus status = crawl("if (id == 'bad') { throw 'no such page'; } if (id == '__js__') { content.addLink('bad'); } 'text of ' + id;");
    assertEquals(Arrays.asList("__js__=text of __js__"), received());
    assertEquals(Long.valueOf(1), status.getCounters().get("failed"));
    assertEquals(JobStatus.State.FINISHED, status.getState());
  }
}
