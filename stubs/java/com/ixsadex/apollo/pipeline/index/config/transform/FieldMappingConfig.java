// Stand-in for the host platform's FieldMappingConfig: only what the plug-in calls.
package com.ixsadex.apollo.pipeline.index.config.transform;

import java.util.ArrayList;
import java.util.List;

/** Named field-mapping rules, plus the rule for fields no rule names (null: leave them). */
public class FieldMappingConfig {

  private final String name;
  private final List<FieldMappingRule> mappings;
  private final FieldMappingRule unmapped;

  public FieldMappingConfig(String name, List<FieldMappingRule> mappings, FieldMappingRule unmapped) {
    this.name = name;
    this.mappings = new ArrayList<>(mappings);
    this.unmapped = unmapped;
  }

  public String getName() {
    return name;
  }

  public List<FieldMappingRule> getMappings() {
    return mappings;
  }

  public FieldMappingRule getUnmapped() {
    return unmapped;
  }
}
