/*
 * Resolves a security filter for a data source by its type, using filter implementations found
 * with ServiceLoader and one expiring cache shared by all of them. It also resets a data source:
 * it deletes and re-creates its crawl-db directory, empties its Solr crawl-db collection when one
 * is configured, then runs the base reset. Filters are found and given their injected fields once,
 * in the constructor, so a filter added later is not seen until a new connector is built.
 */
package com.ixsadex.connectors.anda;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.SecurityFilter;
import com.ixsadex.connectors.Connector;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndaConnector extends Connector {

  private static final transient Logger LOG = LoggerFactory.getLogger(AndaConnector.class);

  public static enum PrincipalType {
    USER, GROUP
  }

  private Injector injector;
  /**
   * Shared by every filter. It holds at most 1000 entries, and each entry expires 7200 seconds (2
   * hours) after it is written.
   */
  private Cache<String, SecurityFilter> cache = null;
  /**
   * Keyed by getTypeName(). If two implementations report the same type name, the one loaded later
   * replaces the earlier one.
   */
  private Map<String, AndaSecurityFilter> securityFilterServices;
  private static final long cacheMaxSize = 1000;
  private static final long cacheExpirationTime = 7200;// 2h

  @Inject
  private SolrClientFactory solrClientFactory;

  @Inject
  public AndaConnector(Injector injector) {
    this.injector = injector;
    cache = CacheBuilder.newBuilder().maximumSize(cacheMaxSize).expireAfterWrite(cacheExpirationTime, TimeUnit.SECONDS).build();

    // find all the security filter implementations
    securityFilterServices = new HashMap<>();
    ServiceLoader<AndaSecurityFilter> serviceLoader =
      ServiceLoader.load(AndaSecurityFilter.class, AndaConnector.class.getClassLoader());
    for (AndaSecurityFilter andaSecurityFilter : serviceLoader) {
      LOG.info("Loading AndaSecurityFilter: " + andaSecurityFilter.getTypeName());
      securityFilterServices.put(andaSecurityFilter.getTypeName(), andaSecurityFilter);
      // ServiceLoader builds each filter with its no-argument constructor, so Guice only fills its
      // injected members here, after construction.
      injector.injectMembers(andaSecurityFilter);
    }
  }

  /**
   * Returns null when no filter is registered for ds.getType(). Otherwise the chosen filter builds
   * the result and may read or fill the shared cache.
   */
  public SecurityFilter buildSecurityFilter(DataSource ds, String user) throws Exception {
    LOG.info("Building securityFilter");
    AndaSecurityFilter andaSecurityFilter = securityFilterServices.get(ds.getType());
    if (andaSecurityFilter == null) {
      LOG.info("No AndaSecurityFilter for "+ds.getType());
      return null;
    }

    return andaSecurityFilter.buildSecurityFilter(ds, user, cache);
  }

  @Override
  public void reset(String dsID) throws Exception {
    DataSource ds = dsMgr.getDataSource(dsID);

    // also remove the crawl-database, it will re-add links discovered in a previous crawl
    File f = AndaUtils.getCrawlDBPath(ds);
    LOG.info("Removing the crawldb for datasource '{}': [ {} ]", dsID, f.getCanonicalPath());
    // Deleting the directory also drops links found in earlier crawls, so the next crawl starts
    // from an empty crawl-db.
    FileUtils.deleteDirectory(f);

    // have to re-add the directory back once deleted
    if (!f.mkdirs())
      throw new Exception("Failed to re-create the crawldb directory for datasource '" + dsID + "': [ " + f.getCanonicalPath() + " ]");

    // clear the Solr crawl-db collection if present
    if (AndaUtils.hasSolrCrawlDB(ds)) {
      String c = AndaUtils.getSolrCrawlDBCollectionName(ds);
      // A failure to clear the collection is only logged, so the reset still reaches super.reset.
      try {
        LOG.info("Clearing the Solr crawl-database collection: {}", c);
        SolrClient solrClient = solrClientFactory.getSolrServer(c);
        solrClient.deleteByQuery("*:*");
        solrClient.commit();
      } catch (Exception exc) {
        LOG.warn("Failed to clear the Solr crawl-database collection", exc);
      }
    }

    // Runs last, and only if the crawl-db directory was re-created; a failed mkdirs throws before
    // this line.
    super.reset(dsID);
  }
}
