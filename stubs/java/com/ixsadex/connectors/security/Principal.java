// Stand-in for the host platform's Principal: only what the plug-in calls.
package com.ixsadex.connectors.security;

/** A user or group a searcher acts as; type is "USER" or "GROUP". */
public class Principal {

  private final String name;
  private final String type;

  public Principal(String name, String type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  @Override
  public String toString() {
    return type + ":" + name;
  }
}
