// Stand-in for the host platform's SolrClientFactory: only what the plug-in calls.
package com.ixsadex.apollo.component;

import org.apache.solr.client.solrj.SolrClient;

/** Gives a SolrClient bound to one collection. */
public interface SolrClientFactory {

  SolrClient getSolrServer(String collection);
}
