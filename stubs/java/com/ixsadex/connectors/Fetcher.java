// Stand-in for the host platform's Fetcher: only what the plug-in calls.
package com.ixsadex.connectors;

import com.ixsadex.common.models.Checkpoint;

/** Runs a job: init stores it, start marks it running, stop clears that flag. */
public abstract class Fetcher {

  protected ConnectorJob job;
  protected volatile boolean running;

  public Fetcher() {
  }

  public void init(ConnectorJob job) throws ConnectorException {
    this.job = job;
  }

  public void start(Checkpoint lastCheckpoint) throws ConnectorException {
    running = true;
  }

  public void stop() throws ConnectorException {
    running = false;
  }
}
