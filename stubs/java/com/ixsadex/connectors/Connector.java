// Stand-in for the host platform's Connector: only what the plug-in calls.
package com.ixsadex.connectors;

/** Base of a connector plug-in; the host hands it a DataSourceManager. */
public abstract class Connector {

  protected DataSourceManager dsMgr;

  public Connector() {
  }

  public void setDataSourceManager(DataSourceManager dsMgr) {
    this.dsMgr = dsMgr;
  }

  /** Clears what the connector keeps for the data source; the base keeps nothing. */
  public void reset(String dsID) throws Exception {
  }
}
