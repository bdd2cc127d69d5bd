/*
 * Describes the script-driven connector type to its framework. It names JavascriptFetcher as the
 * fetcher and exposes only that fetcher's script setting. It pins some crawl settings to fixed
 * values, changes the defaults of others, and sorts the remaining settings into groups for link
 * discovery, document limits and recrawl rules. Each map getter builds a new HashMap on every
 * call.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.connectors.anda.AndaType;

import crawler.fetch.Fetcher;
import crawler.fetch.impl.script.JavascriptFetcher;

import java.util.HashMap;
import java.util.Map;

public class JavascriptAndaType extends AndaType {

  protected JavascriptAndaType() {
    super("Script", "Connector for document routines written in JavaScript to fetch content from filesystems and websites.", "JavaScript");
  }

  @Override
  public Class<? extends Fetcher> getFetcherClass() {
    return JavascriptFetcher.class;
  }

  @Override
  public String[] getFetcherProperties() {
    return new String[]{JavascriptFetcher.SCRIPT_PROP};
  }

  /**
   * These values are fixed for this type: the single "*" entry accepts every URI scheme, and fetch
   * delay, archive splitting and embedded-ID tracking are switched off.
   */
  @Override
  public Map<String, Object> getGlobalStaticProperties() {
    return new HashMap<String, Object>() {{
      put("splitCSV", null);
      put("fetchDelayMSPerHost", false);
      put("legalURISchemes", new String[]{"*"});
      put("reevaluateCrawlDBOnStart", false);
      put("trackEmbeddedIDs", false);
      put("splitArchives", false);
    }};
  }

  /**
   * These defaults stay editable: a single fixed start link, with tree restriction off.
   */
  @Override
  public Map<String, Object> getGlobalOverriddenPropertyDefaults() {
    return new HashMap<String, Object>() {{
      put("startLinks", new String[]{"__js__"});
      put("restrictToTree", false);
      put("restrictToTreeIgnoredHostPrefixes", new String[]{"www."});
    }};
  }

  @Override
  protected String[] getLinkDiscoveryProps() {
    return new String[]{
        "restrictToTree", "restrictToTreeAllowSubdomains", "restrictToTreeUseHostAndPath",
        "restrictToTreeIgnoredHostPrefixes"
    };
  }

  @Override
  protected String[] getLimitDocumentsProps() {
    return new String[]{
        "depth", "maxItems", "includeExtensions", "includeRegexes", "excludeExtensions",
        "excludeRegexes"
    };
  }

  @Override
  protected String[] getRecrawlRulesProps() {
    return new String[]{
        "refreshAll", "refreshStartLinks", "refreshErrors", "refreshOlderThan", "refreshIDPrefixes",
        "refreshIDRegexes", "refreshScript", "forceRefresh", "delete", "deleteErrorsAfter"
    };
  }
}
