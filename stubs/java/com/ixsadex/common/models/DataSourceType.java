// Stand-in for the host platform's DataSourceType: only what the plug-in calls.
package com.ixsadex.common.models;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * A kind of data source: its labels, its property schema, initial field mapping and validation.
 * The host calls addConnectorSpecificSchema() once after construction; here the first getSchema()
 * call does it (validate() goes through getSchema() too). Subclasses that read `schema` directly
 * before that see it empty.
 */
public abstract class DataSourceType {

  private final String category;
  private final String typeDescription;
  private final String title;
  private boolean schemaBuilt;

  protected ObjectType schema;

  protected DataSourceType(String category, String typeDescription, String title) {
    this.category = category;
    this.typeDescription = typeDescription;
    this.title = title;
    this.schema = ObjectType.create();
  }

  public String getCategory() {
    return category;
  }

  public String getTypeDescription() {
    return typeDescription;
  }

  public String getTitle() {
    return title;
  }

  /** Adds the type's own properties to `schema`. */
  protected void addConnectorSpecificSchema() {
  }

  /** The schema, built by addConnectorSpecificSchema() on the first successful call. */
  public synchronized ObjectType getSchema() {
    if (!schemaBuilt) {
      addConnectorSpecificSchema();
      schemaBuilt = true;
    }
    return schema;
  }

  /** No rules and no rule for unmapped fields. */
  public FieldMappingConfig getInitialFieldMapping() {
    return new FieldMappingConfig(title, new ArrayList<>(), null);
  }

  /**
   * Schema-level checks: one "required" error for each top-level required property that is
   * missing or null. Returns a new mutable list.
   */
  public List<ValidationError> validate(DataSource ds) {
    List<ValidationError> errors = new ArrayList<>();
    for (String name : getSchema().getRequired()) {
      Object value = ds.getProperty(name);
      if (value == null) {
        errors.add(new ValidationError(name, null, "required"));
      }
    }
    return errors;
  }
}
