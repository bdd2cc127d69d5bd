// Stand-in for the host platform's SecurityFilter: only what the plug-in calls.
package com.ixsadex.common.models;

/** A Solr filter query that trims search results to what one user may see. */
public class SecurityFilter {

  private final String filter;

  public SecurityFilter(String fq) {
    this.filter = fq;
  }

  public String getFilter() {
    return filter;
  }

  @Override
  public String toString() {
    return "SecurityFilter[" + filter + "]";
  }
}
