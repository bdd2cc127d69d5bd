// Stand-in for the host platform's schema ObjectType: only what the plug-in calls.
package com.ixsadex.apollo.pipeline.schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An object with named properties (in the order added; a name added again is replaced), the
 * names that are required (each once) and named groups of property names (a group added again
 * is replaced). toMap() adds "properties" (name to toMap()), "required" (list) and
 * "propertyGroups" (group name to list of property names), each only when non-empty.
 */
public class ObjectType extends AnyType {

  private final Map<String, AnyType> properties = new LinkedHashMap<>();
  private final List<String> required = new ArrayList<>();
  private final Map<String, List<String>> propertyGroups = new LinkedHashMap<>();

  public static ObjectType create() {
    return new ObjectType();
  }

  @Override
  public String getType() {
    return "object";
  }

  @Override
  public ObjectType withTitle(String title) {
    super.withTitle(title);
    return this;
  }

  @Override
  public ObjectType withDescription(String description) {
    super.withDescription(description);
    return this;
  }

  @Override
  public ObjectType withHints(String... hints) {
    super.withHints(hints);
    return this;
  }

  public ObjectType withProperty(String name, AnyType type) {
    properties.put(name, type);
    return this;
  }

  public ObjectType withRequired(String name) {
    if (!required.contains(name)) {
      required.add(name);
    }
    return this;
  }

  public ObjectType withPropertyGroup(String groupName, String[] propertyNames) {
    propertyGroups.put(groupName, new ArrayList<>(Arrays.asList(propertyNames)));
    return this;
  }

  /** The live property map. */
  public Map<String, AnyType> getProperties() {
    return properties;
  }

  public List<String> getRequired() {
    return required;
  }

  public Map<String, List<String>> getPropertyGroups() {
    return propertyGroups;
  }

  @Override
  public Map<String, Object> toMap() {
    Map<String, Object> m = super.toMap();
    if (!properties.isEmpty()) {
      Map<String, Object> props = new LinkedHashMap<>();
      for (Map.Entry<String, AnyType> e : properties.entrySet()) {
        props.put(e.getKey(), e.getValue().toMap());
      }
      m.put("properties", props);
    }
    if (!required.isEmpty()) {
      m.put("required", new ArrayList<>(required));
    }
    if (!propertyGroups.isEmpty()) {
      Map<String, Object> groups = new LinkedHashMap<>();
      for (Map.Entry<String, List<String>> e : propertyGroups.entrySet()) {
        groups.put(e.getKey(), new ArrayList<>(e.getValue()));
      }
      m.put("propertyGroups", groups);
    }
    return m;
  }
}
