/*
 * Copies every record of a finished crawl's database store into Solr, using field names whose
 * suffixes name the value type (_s, _l, _i, _ss). index walks the store's ids and builds one
 * SolrInputDocument per CrawlItem, with addIfSet leaving out null values. It sends the documents
 * in batches of BATCH, flushes the remainder, and commits once at the end.
 */
package com.ixsadex.connectors.anda;

import crawler.common.CrawlItem;
import crawler.common.config.CrawlConfig;
import crawler.crawldb.Store;

import java.util.ArrayList;
import java.util.List;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.common.SolrInputDocument;

/**
 * Writes a finished crawl's database into Solr, one document per record.
 */
public class AndaSolrCrawlDBIndexer {

  /**
   * Documents held before each add call. With 1,200 records the adds carry 500, 500, then 200
   * after the loop.
   */
  private static final int BATCH = 500;

  public static void index(CrawlConfig config, SolrClient solr) throws Exception {
    Store store = config.getCrawlDBStore();
    List<SolrInputDocument> docs = new ArrayList<>();
    for (String id : store.getIDs()) {
      CrawlItem ci = store.get(id);
      // An id whose record comes back null is skipped, so no empty document is sent.
      if (null == ci) {
        continue;
      }
      SolrInputDocument doc = new SolrInputDocument();
      doc.addField("id", ci.getID());
      addIfSet(doc, "origID_s", ci.getOrigID());
      addIfSet(doc, "parent_s", ci.getParentID());
      // These primitive fields are always written, so an unset value appears as 0 rather than
      // being absent.
      doc.addField("depth_i", ci.getDepth());
      doc.addField("lastModified_l", ci.getLastModified());
      doc.addField("fetchedDate_l", ci.getFetchedDate());
      doc.addField("emittedDate_l", ci.getEmittedDate());
      doc.addField("signature_l", ci.getSignature());
      addIfSet(doc, "contentSignature_s", ci.getContentSignature());
      addIfSet(doc, "discard_s", ci.getDiscardMessage());
      if (ci.isError()) {
        doc.addField("error_s", ci.getError().getMessage());
      }
      // Links stay null until setLinks is called, so they need this check. The embedded-id set is
      // created with the record and is never null.
      if (null != ci.getLinks()) {
        for (String link : ci.getLinks()) {
          doc.addField("links_ss", link);
        }
      }
      for (String embedded : ci.getEmbeddedIDs()) {
        doc.addField("embeddedIDs_ss", embedded);
      }
      docs.add(doc);
      // Flushing at the threshold bounds memory to one batch, whatever the store's size.
      if (docs.size() >= BATCH) {
        solr.add(docs);
        docs.clear();
      }
    }
    if (!docs.isEmpty()) {
      solr.add(docs);
    }
    // A single commit after all adds makes the whole crawl database visible at once.
    solr.commit();
  }

  private static void addIfSet(SolrInputDocument doc, String field, Object value) {
    if (null != value) {
      doc.addField(field, value);
    }
  }
}
