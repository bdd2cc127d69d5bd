// Stand-in for the host platform's Constants: only what the plug-in calls.
package com.ixsadex;

/**
 * OS flags and the folder holding bundled plug-in resources. The folder comes from the system
 * property "connectors.plugins.resources.dir", else "plugins-resources" under the working directory.
 */
public final class Constants {

  private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

  public static final boolean IS_WINDOWS = OS_NAME.startsWith("windows");
  public static final boolean IS_UNIX = !IS_WINDOWS;

  public static final String CONNECTORS_PLUGINS_RESOURCES_DIR =
    System.getProperty("connectors.plugins.resources.dir", "plugins-resources");

  private Constants() {
  }
}
