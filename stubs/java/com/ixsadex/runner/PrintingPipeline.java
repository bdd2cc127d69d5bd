// Stand-in for the host platform's index pipeline: prints each document it receives.
package com.ixsadex.runner;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.connectors.pipeline.PipelineProcessor;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Prints each document (id, fields, content length) or delete, and keeps them for the caller. */
public class PrintingPipeline implements PipelineProcessor {

  private final PrintStream out;
  private final List<PipelineDocument> received = new CopyOnWriteArrayList<>();

  public PrintingPipeline(PrintStream out) {
    this.out = out;
  }

  @Override
  public void process(PipelineDocument doc, Context context) {
    received.add(doc);
    if (doc.isDeleteByQuery()) {
      out.println("DELETE " + doc.getDeleteQuery());
      return;
    }
    out.println("DOC " + doc.getId() + " (content: " + (null == doc.getContent() ? 0 : doc.getContent().length) + " bytes)");
    for (PipelineDocument.Field f : doc.getFields()) {
      out.println("  " + f.getName() + " = " + f.getValue());
    }
  }

  public List<PipelineDocument> getReceived() {
    return received;
  }
}
