// Stand-in for the host platform's Defaults: only what the plug-in calls.
package com.ixsadex.common.models;

import com.google.inject.Injector;

/** Holds the host's Guice injector; whoever starts the plug-in sets it. */
public final class Defaults {

  public static Injector injector;

  private Defaults() {
  }
}
