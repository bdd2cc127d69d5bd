/*
 * Keeps the on-disk directories and the optional Solr crawl-db collection of a data source in step
 * with data-source events. Only events whose status is OK are handled. ADD creates the crawl-db
 * and container directories and makes sure the collection exists, UPDATE only makes sure the
 * collection exists, and REMOVE deletes both directories and the collection. Every failure is
 * logged and never thrown, so one failed step does not stop the steps after it.
 */
package com.ixsadex.connectors.anda;

import com.google.inject.Inject;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.connectors.ConnectorListener;
import com.ixsadex.connectors.DataSourceEvent;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndaConnectorListener extends ConnectorListener {

  private static final Logger LOG = LoggerFactory.getLogger(AndaConnectorListener.class);

  private CollectionManager collectionManager;

  @Inject
  public AndaConnectorListener(CollectionManager collectionManager) {
    this.collectionManager = collectionManager;
  }

  public void filteredEvent(DataSourceEvent event) {
    DataSource ds = event.getDataSource();
    // Events with any status other than OK are ignored.
    if (DataSourceEvent.Status.OK.toString().equals(event.getStatus())) {

      // Enum valueOf throws IllegalArgumentException if the type string is not the exact name of a
      // DataSourceEvent.Type constant.
      switch (DataSourceEvent.Type.valueOf(event.getType())) {
      case ADD:
        // update the working directory
        File crawlDBPath = AndaUtils.getCrawlDBPath(ds);
        // mkdirs returns false both on failure and when the directory already exists, so the
        // exists check tells these two cases apart.
        if (crawlDBPath.mkdirs()) {
          LOG.info("Created the crawldb directory: {}", crawlDBPath.getAbsolutePath());
        } else {
          if (crawlDBPath.exists()) {
            // already exists, lucky for us ...
          } else {
            LOG.error("Failed to create the crawldb directory: {}", crawlDBPath.getAbsolutePath());
          }
        }
        File containerPath = AndaUtils.getContainerPath(ds);
        if (containerPath.mkdirs()) {
          LOG.info("Created the container directory: {}", containerPath.getAbsolutePath());
        } else {
          // An existing container directory is fine. Only a directory that is still missing is
          // logged, at warn level rather than the error level used for the crawl-db.
          if (!containerPath.exists()) {
            LOG.warn("Failed to create the container directory: {}", containerPath.getAbsolutePath());
          }
        }

        if (AndaUtils.hasSolrCrawlDB(ds)) {
          ensureSolrCrawlDBCollection(ds);
        }
        break;
      case UPDATE:
        if (AndaUtils.hasSolrCrawlDB(ds)) {
          ensureSolrCrawlDBCollection(ds);
        }
        break;
      // Each deletion has its own try block, so a failure on the crawl-db directory still lets the
      // container directory and the collection be removed.
      case REMOVE:
        try {
          FileUtils.deleteDirectory(AndaUtils.getCrawlDBPath(ds));
        } catch (IOException exc) {
          LOG.warn("Failed to remove the crawldb directory", exc);
        }
        try {
          FileUtils.deleteDirectory(AndaUtils.getContainerPath(ds));
        } catch (IOException exc) {
          LOG.warn("Failed to remove the container directory", exc);
        }
        if (AndaUtils.hasSolrCrawlDB(ds)) {
          deleteSolrCrawlDBCollection(ds);
        }
        break;

      default:
        // nothing to do
        break;
      }
    }
  }

  /**
   * Creates the collection only when getCollection reports it absent. This makes repeated ADD or
   * UPDATE events harmless, and a creation failure is only logged.
   */
  private void ensureSolrCrawlDBCollection(DataSource ds) {
    String collectionID = AndaUtils.getSolrCrawlDBCollectionName(ds);
    ItemReadStore.ItemAndVersion<Collection> c = collectionManager.getCollection(collectionID);
    if (!c.isPresent()) {
      Collection coll = new Collection(collectionID, new Date(), "default", -1, null);
      try {
        collectionManager.createCollection(coll, false);
        LOG.info("Created the Solr crawl-database collection: {}", collectionID);
      } catch (RESTError | Exception exc) {
        LOG.error("Failed to create the Solr crawl-database collection", exc);
      }
    }
  }

  /**
   * Failures are logged as warnings, so a REMOVE event completes even when the collection cannot
   * be deleted.
   */
  private void deleteSolrCrawlDBCollection(DataSource ds) {
    String collectionID = AndaUtils.getSolrCrawlDBCollectionName(ds);
    try {
      collectionManager.deleteCollection(collectionID, true, true, false, -1);
      LOG.info("Deleted the Solr crawl-database collection: {}", collectionID);
    } catch (RESTError | Exception exc) {
      LOG.warn("Failed to delete the Solr crawl-database collection", exc);
    }
  }
}
