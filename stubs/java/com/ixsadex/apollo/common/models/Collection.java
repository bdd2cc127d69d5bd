// Stand-in for the host platform's Collection: only what the plug-in calls.
package com.ixsadex.apollo.common.models;

import java.util.Date;

/**
 * A search collection. The plug-in builds one as (id, new Date(), "default", -1, null); the last
 * two arguments are only kept.
 */
public class Collection {

  private final String id;
  private final Date created;
  private final String searchClusterId;
  private final int number;
  private final Object options;

  public Collection(String id, Date created, String searchClusterId, int number, Object options) {
    this.id = id;
    this.created = created;
    this.searchClusterId = searchClusterId;
    this.number = number;
    this.options = options;
  }

  public String getId() {
    return id;
  }

  public Date getCreated() {
    return created;
  }

  public String getSearchClusterId() {
    return searchClusterId;
  }

  @Override
  public String toString() {
    return "Collection[" + id + ", cluster=" + searchClusterId + "]";
  }
}
