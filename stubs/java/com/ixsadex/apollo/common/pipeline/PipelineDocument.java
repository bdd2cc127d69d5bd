// Stand-in for the host platform's PipelineDocument: only what the plug-in calls.
package com.ixsadex.apollo.common.pipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A document sent into the index pipeline: id, raw content and fields in the order they were
 * added (a name may repeat). newDeleteByQuery builds instead a request to delete what a query
 * matches.
 */
public class PipelineDocument {

  /** One added field value with its annotations. */
  public static final class Field {

    private final String name;
    private final Object value;
    private final String[] annotations;

    public Field(String name, Object value, String[] annotations) {
      this.name = name;
      this.value = value;
      this.annotations = annotations;
    }

    public String getName() {
      return name;
    }

    public Object getValue() {
      return value;
    }

    public String[] getAnnotations() {
      return annotations;
    }

    @Override
    public String toString() {
      return name + "=" + value;
    }
  }

  private String id;
  private byte[] content;
  private final List<Field> fields = new ArrayList<>();
  private String deleteQuery;
  private boolean commit;

  public PipelineDocument() {
  }

  public static PipelineDocument newDeleteByQuery(String q, boolean commit) {
    PipelineDocument doc = new PipelineDocument();
    doc.deleteQuery = q;
    doc.commit = commit;
    return doc;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public byte[] getContent() {
    return content;
  }

  public void setContent(byte[] content) {
    this.content = content;
  }

  public void addField(String name, Object value, String[] annotations) {
    fields.add(new Field(name, value, annotations));
  }

  /** The fields in the order they were added (read-only view). */
  public List<Field> getFields() {
    return Collections.unmodifiableList(fields);
  }

  public boolean isDeleteByQuery() {
    return deleteQuery != null;
  }

  public String getDeleteQuery() {
    return deleteQuery;
  }

  /** The commit flag given to newDeleteByQuery. */
  public boolean isCommit() {
    return commit;
  }

  @Override
  public String toString() {
    return isDeleteByQuery() ? "PipelineDocument[deleteByQuery=" + deleteQuery + "]"
      : "PipelineDocument[id=" + id + ", fields=" + fields + "]";
  }
}
