// Stand-in for the host platform's ConnectorListener: only what the plug-in calls.
package com.ixsadex.connectors;

/** Told by the host about data sources being added, updated or removed. */
public abstract class ConnectorListener {

  public abstract void filteredEvent(DataSourceEvent event);
}
