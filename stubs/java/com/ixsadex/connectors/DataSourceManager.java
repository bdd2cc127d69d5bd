// Stand-in for the host platform's data-source manager: only what the plug-in calls.
package com.ixsadex.connectors;

import com.ixsadex.common.models.DataSource;

/** Looks data sources up by id. */
public interface DataSourceManager {

  DataSource getDataSource(String id);
}
