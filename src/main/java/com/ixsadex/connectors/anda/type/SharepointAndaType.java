/*
 * Describes the SharePoint repository connector: it ties the type to SharepointFetcher and
 * supplies the property names for each settings group, fixed values for global properties, a
 * replaced start-links description and the order of groups. Each map-returning method builds a new
 * map on every call through double-brace initialization, so a caller can change the map it gets
 * without affecting later calls.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.connectors.anda.AndaType;

import crawler.fetch.Fetcher;
import crawler.fetch.impl.sharepoint.SharepointFetcher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SharepointAndaType extends AndaType
{
  
  /**
   * Key of the only group built in getFetcherPropertyGroups; getGroupsOrder repeats the same text
   * as a literal, so renaming one without the other makes the two differ.
   */
  private static final String AUTHENTICATION = "Authentication";

  protected SharepointAndaType()
  {
    super("Repository", "A crawler for SharePoint 2010 and 2013 sites, lists, and libraries.", "SharePoint");
  }

  public Class<? extends Fetcher> getFetcherClass()
  {
    return SharepointFetcher.class;
  }

  public String[] getFetcherProperties()
  {
    // Both names also appear in getLimitDocumentsProps.
    return new String[] { "maxSizeBytes", "minSizeBytes" };
  }

  @Override
  public LinkedHashMap<String, String[]> getFetcherPropertyGroups()
  {
    // A LinkedHashMap keeps insertion order. Besides credentials, the Authentication group holds
    // connection and diagnostic options such as the service timeout, SSL hostname checks and XML
    // logging.
    return new LinkedHashMap<String, String[]>()
    {
      {
        put(AUTHENTICATION,
          new String[] { "username", "password", "domain", "avoid_ssl_hostname_verification",
            "sharepoint_services_timeout", "enable_http_headers_debugging", "remove_prepended_ids",
            "log_sharepoint_xml", "replace_invalid_xml_entities" });
      }
    };
  }

  public LinkedHashMap<String, String[]> getFetcherObjectProperties()
  {
    // The enable_security_trimming key is mapped to the LDAP and cache settings listed with it.
    return new LinkedHashMap<String, String[]>()
    {
      {
        put("enable_security_trimming",
          new String[] { "ldap_host", "ldap_port", "ldap_use_ssl", "ldap_search_base",
            "ldap_read_groups_type", "enable_sharepoint_security_trimming", "security_filter_cache",
            "global_security_filter_cache", "cache_expiration_time", "cache_max_size" });
      }
    };
  }

  public Map<String, Object> getGlobalStaticProperties()
  {
    // A plain HashMap, so the iteration order of these values is unspecified;
    // restrictToTreeIgnoredHostPrefixes is stored with a null value, which HashMap permits.
    return new HashMap<String, Object>()
    {
      {
        put("restrictToTree", Boolean.FALSE);
        put("restrictToTreeAllowSubdomains", Boolean.FALSE);
        put("restrictToTreeUseHostAndPath", Boolean.FALSE);
        put("restrictToTreeIgnoredHostPrefixes", null);
        put("legalURISchemes", new String[] { "http", "https" });
        put("reevaluateCrawlDBOnStart", Boolean.FALSE);
        put("fetchDelayMSPerHost", Boolean.FALSE);
        put("aliasExpiration", Integer.valueOf(1));
        put("retainOutlinks", Boolean.TRUE);
        put("trackEmbeddedIDs", Boolean.FALSE);
      }
    };
  }

  public Map<String, String> getGlobalOverwrittenDescriptions()
  {
    return new HashMap<String, String>()
    {
      {
        put("startLinks",
          "Sharepoint Sites, Sharepoint Lists e.g. http(s)://<site_url>/Lists/<list_name>/AllItems.aspx and Sharepoint Libraries e.g. http(s)://<site_url>/<library_name>/Forms/AllItems.aspx are allowed.");
      }
    };
  }

  protected String[] getLimitDocumentsProps()
  {
    return new String[] { "includeRegexes", "excludeRegexes", "includeExtensions", 
      "excludeExtensions", "depth", "maxItems", "maxSizeBytes", "minSizeBytes", "delete", "deleteErrorsAfter" };
  }

  protected String[] getRecrawlRulesProps()
  {
    return new String[] { "refreshAll", "refreshStartLinks", "refreshErrors", "refreshOlderThan", 
      "refreshIDPrefixes", "refreshIDRegexes", "refreshScript", "forceRefresh" };
  }

  protected String[] getGroupsOrder()
  {
    // Eight group names, while the map from getFetcherPropertyGroups holds only the Authentication
    // group.
    return new String[] { "Authentication", "Security Trimming", "Limit Documents",
      "Complex Documents", "Dedupe", "Recrawl Rules", "Crawl Performance", "Crawl History" };
  }

  protected boolean enableSecurityTrimming()
  {
    return true;
  }
}
