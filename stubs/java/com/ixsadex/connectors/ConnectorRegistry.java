// Stand-in for the host platform's ConnectorRegistry: only what the plug-in calls.
package com.ixsadex.connectors;

import java.io.File;

/**
 * Knows where plug-ins are installed: the system property "connectors.plugins.dir", else
 * "plugins" under the working directory.
 */
public class ConnectorRegistry {

  public ConnectorRegistry() {
  }

  public File getPluginsDir() {
    return new File(System.getProperty("connectors.plugins.dir", "plugins"));
  }
}
