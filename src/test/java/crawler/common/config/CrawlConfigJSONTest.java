/*
 * Parses crawl-configuration JSON into CrawlConfig objects keyed by their top-level name and reads
 * them through component views. A view returns its component's own keys and falls back to defaults
 * for keys the JSON leaves out, and it reaches global settings through the getGlobal* calls. A
 * component object with no class entry makes parsing throw.
 */
package crawler.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

public class CrawlConfigJSONTest {

  /**
   * The parser reads a stream, so the JSON is turned into UTF-8 bytes first; the result maps each
   * top-level key to one config.
   */
  private static Map<String, CrawlConfig> parse(String json) throws Exception {
    return CrawlConfigJSON.parseJSON(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  public void componentsAndGlobalsAreReadThroughTheirViews() throws Exception {
    CrawlConfig c = parse("{\"c1\": {\"fetcher\": {\"class\": \"crawler.fetch.impl.http.WebFetcher\", \"timeoutMS\": 5000},"
        + " \"emitters\": {\"emitter1\": {\"class\": \"com.ixsadex.connectors.anda.ConnectorsEmitter\"}},"
        + " \"startLinks\": [\"http://127.0.0.1/\"], \"depth\": 2}}").get("c1");
    CrawlConfig.View<?> fetcher = c.getView(c.getFetcherKey());
    assertEquals(Integer.valueOf(5000), fetcher.getInteger("timeoutMS"));
    // Neither userAgent nor refreshAll appears in the JSON, so these two values come from
    // defaults.
    assertEquals("Ixsadex-Anda/1.4", fetcher.getString("userAgent"));
    assertEquals(Integer.valueOf(2), fetcher.getGlobalInteger("depth"));
    assertEquals("http://127.0.0.1/", fetcher.getGlobalStringArray("startLinks")[0]);
    assertTrue(fetcher.getGlobalBoolean("refreshAll"));
    assertEquals(1, c.getEmitterKeys().size());
  }

  @Test
  public void aComponentWithoutClassIsRejected() throws Exception {
    try {
      parse("{\"bad\": {\"fetcher\": {\"timeoutMS\": 5}}}");
      // fail() marks the case where parsing returns instead of throwing.
      fail();
    } catch (RuntimeException e) {
      assertEquals("No 'class' value found for component 'fetcher'", e.getMessage());
    }
  }
}
