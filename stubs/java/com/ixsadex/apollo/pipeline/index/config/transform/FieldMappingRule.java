// Stand-in for the host platform's FieldMappingRule: only what the plug-in calls.
package com.ixsadex.apollo.pipeline.index.config.transform;

/** Moves, copies, deletes, sets or keeps a document field. */
public class FieldMappingRule {

  public static enum Operation {
    MOVE, COPY, DELETE, SET, KEEP
  }

  private final String source;
  private final String target;
  private final Operation operation;

  public FieldMappingRule(String source, String target, Operation operation) {
    this.source = source;
    this.target = target;
    this.operation = operation;
  }

  public String getSource() {
    return source;
  }

  public String getTarget() {
    return target;
  }

  public Operation getOperation() {
    return operation;
  }

  @Override
  public String toString() {
    return operation + " " + source + " -> " + target;
  }
}
