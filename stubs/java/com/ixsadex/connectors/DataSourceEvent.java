// Stand-in for the host platform's DataSourceEvent: only what the plug-in calls.
package com.ixsadex.connectors;

import com.ixsadex.common.models.DataSource;

/** A change to a data source; type and status are the names of the enums below. */
public class DataSourceEvent {

  public static enum Status {
    OK, FAILED
  }

  public static enum Type {
    ADD, UPDATE, REMOVE
  }

  private final DataSource dataSource;
  private final String type;
  private final String status;

  public DataSourceEvent(DataSource dataSource, String type, String status) {
    this.dataSource = dataSource;
    this.type = type;
    this.status = status;
  }

  public DataSource getDataSource() {
    return dataSource;
  }

  public String getType() {
    return type;
  }

  public String getStatus() {
    return status;
  }

  @Override
  public String toString() {
    return "DataSourceEvent[" + type + ", " + status + ", " + dataSource + "]";
  }
}
