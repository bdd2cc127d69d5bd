// Stand-in for the host platform's PipelineProcessor: only what the plug-in calls.
package com.ixsadex.connectors.pipeline;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;

/** Takes documents (and delete-by-query documents) into the index pipeline. */
public interface PipelineProcessor {

  void process(PipelineDocument doc, Context context) throws Exception;
}
