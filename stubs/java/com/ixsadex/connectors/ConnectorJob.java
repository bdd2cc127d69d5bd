// Stand-in for the host platform's ConnectorJob: only what the plug-in calls.
package com.ixsadex.connectors;

import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.pipeline.PipelineProcessor;

/** One run of a data source: where its documents go (pipeline, context) and its status. */
public class ConnectorJob {

  private final DataSource dataSource;
  private final PipelineProcessor pipeline;
  private final Context context;
  private final JobStatus jobStatus = new JobStatus();

  public ConnectorJob(DataSource dataSource, PipelineProcessor pipeline, Context context) {
    this.dataSource = dataSource;
    this.pipeline = pipeline;
    this.context = context;
  }

  public DataSource getDataSource() {
    return dataSource;
  }

  public JobStatus getJobStatus() {
    return jobStatus;
  }

  public PipelineProcessor getPipeline() {
    return pipeline;
  }

  public Context getContext() {
    return context;
  }
}
