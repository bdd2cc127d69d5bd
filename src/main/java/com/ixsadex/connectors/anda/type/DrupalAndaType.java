/*
 * Registers Drupal as a repository connector type. It names the fetcher class that does the
 * crawling and lists the configuration properties the fetcher and the performance tuning accept.
 * It also groups the URL alias properties under one heading, fixes the order in which property
 * groups are shown, and pins global properties to fixed values.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.connectors.anda.AndaType;

import crawler.fetch.Fetcher;
import crawler.fetch.impl.drupal.DrupalFetcher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DrupalAndaType extends AndaType {

  /**
   * Key shared by the alias group map and the group ordering, so both refer to the same heading.
   */
  private final static String DRUPAL_URL_ALIASES = "Drupal URL Aliases";
  
  protected DrupalAndaType() {
    super("Repository", "Drupal connector to retrieve data from a Drupal instance. This "
        + "connector requires installation of Drupal's Services module as described at https://www.drupal.org/project/services "
        + "and has only been tested with Drupal 7.x.", "Drupal");
  }

  @Override
  public Class<? extends Fetcher> getFetcherClass() {
    return DrupalFetcher.class;
  }

  @Override
  protected String[] getCrawlPerformanceProps() {
    return new String[]{ "pageSize", "cacheSize", "timeoutMS",
                         "chunkSize", "fetchThreads", "fetchDelayMS", "fetchDelayMSPerHost",
                         "emitThreads", "failFastOnStartLinkFailure", "retryEmit" };    
  }
  
  @Override
  public String[] getFetcherProperties() {
    return new String[]{ "drupal_username", "drupal_password", "pageSize", "cacheSize", "timeoutMS"};
  }

  @Override
  public Map<String, String[]> getFetcherPropertyGroups() {
    return new LinkedHashMap<String, String[]>() {{
      // LinkedHashMap returns groups in insertion order; a new map is built on every call, so a
      // caller that changes it does not affect other callers.
      put(DRUPAL_URL_ALIASES, new String[]{ "endpoint", "node", "user", "file", "comment", "taxonomy_vocabulary"
          , "taxonomy_term" });
    }};
  }

  protected String[] getGroupsOrder() {
    return new String[]{ DRUPAL_URL_ALIASES, "Limit Documents", "Complex Documents", "Crawl Performance", "Dedupe", "Recrawl Rules", "Crawl History" };
  }
  
  @Override
  public Map<String, Object> getGlobalStaticProperties() {
    // HashMap accepts the null values below, so those keys are present with no value rather than
    // left out; a fresh map is returned on each call.
    return new HashMap<String, Object>() {{
      put("restrictToTree", false);
      put("restrictToTreeAllowSubdomains", false);
      put("restrictToTreeUseHostAndPath", false);
      put("restrictToTreeIgnoredHostPrefixes", null);
      put("splitCSV", null);
      put("trackEmbeddedIDs", false);
      put("splitArchives", false);
    }};
  }
}
