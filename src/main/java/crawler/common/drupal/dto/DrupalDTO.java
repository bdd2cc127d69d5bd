package crawler.common.drupal.dto;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base for Drupal entities read as JSON. The fixed fields go into typed fields, and every other
 * value is flattened into Solr-style keys whose suffix gives the type.
 */
public abstract class DrupalDTO {

  public static final String SOLR_STRING_SUFFIX = "_s";

    public static final String LANGUAGE = "language" + SOLR_STRING_SUFFIX;

    public static final String LOG = "log" + SOLR_STRING_SUFFIX;

    public static final String TYPE = "type" + SOLR_STRING_SUFFIX;

  public static final String NAME = "name" + SOLR_STRING_SUFFIX;

  public static final String URI_FULL = "uri_full" + SOLR_STRING_SUFFIX;

  public static final String PATH = "path" + SOLR_STRING_SUFFIX;

  public static final String SOLR_STRING_ARRAY_SUFFIX = "_ss";

    public static final String SOLR_LONG_SUFFIX = "_l";
  
  public static final String NID = "nid" + SOLR_LONG_SUFFIX;

  public static final String FID = "fid" + SOLR_LONG_SUFFIX;

    public static final String TIMESTAMP = "timestamp" + SOLR_LONG_SUFFIX;

  public static final String TID = "tid" + SOLR_LONG_SUFFIX;

  public static final String CHANGED = "changed" + SOLR_LONG_SUFFIX;

  public static final String SIGNATURE = "comment_signature" + SOLR_LONG_SUFFIX;

  public static final String CID  = "cid" + SOLR_LONG_SUFFIX;

  public static final String SOLR_LONG_ARRAY_SUFFIX = "_ls";

  public static final String TAXONOMY_TERM_PATH = "/taxonomy/term/";

  public static final String COMMENT_PATH = "/comment/";

  public static final String COMMENT_QUERY = "#comment-";

  /**
   * Flattened content; it stays null until setMap is called, and getContent in the subclasses
   * needs it to be set.
   */
  protected Map<String,Object> map;

  /**
   * Returns unique ID to this DTO.
   */
  public abstract String getID();

  /**
   * Returns last modified date of this DTO
   */
  public abstract Long getLastModifiedDate();

  /**
   * Most of the sub-classes has only JSON data hence returns null. Few like
   * file has bytes.
   */
  public byte[] getDataBytes() {
    return null;
  }

  /**
   * Returns all the content of this DTO which are JSON converted into Map.
   */
  public abstract Map<String, Object> getContent();

  /**
   * JSON attributes of any values which are mutually exclusive across all the
   * dto.
   *
   * @return list of attributes.
   */
  public abstract Set<String> getExcludeFields();

  /**
   * A mandatory fields which are deserialized, this method provides values to
   * them.
   */
  public abstract void setMandatoryFields(String key, Object value);

  public Map<String,Object> getMap() {
    return map;
  }

  /**
   * This empties the given JSON structure while reading it, so the caller cannot reuse it
   * afterwards.
   */
  public void setMap(Object map) {
    this.map = addContentFromJson(map);
  }

  /**
   * Recursively navigates the DTO and extract all the content besides the mandatory fields.
   */
  public Map<String,Object> addContentFromJson(Object values) {
    Map<String, Object> content = new HashMap<>();
    addKeyValue(content, values, "", getExcludeFields());
    return content;
  }

  /**
   * Only top-level keys are checked against excludeKeys; nested levels pass an empty set, so a
   * nested "nid" is flattened like any other key.
   */
  private void addKeyValue(Map<String, Object> content, Object object, String parentKey, Set<String> excludeKeys) {
    if (object instanceof Map) {
      Map map = (Map) object;
      Set<String> keys = map.keySet();
      for (String key : keys) {
        Object value = map.get(key);
        if (parentKey.isEmpty() && excludeKeys.contains(key)) {
          setMandatoryFields(key, value);
          continue;
        }

        // Nested keys are joined with "_", so {"body":{"value":"x"}} becomes body_value_s = "x".
        key = parentKey.isEmpty() ? key : parentKey + "_" + key;
        // Only Long and String are leaf values; numbers of any other type, booleans and nulls go
        // through the recursive call, which stores nothing for them.
        if (value instanceof Long) {
          content.put(key + SOLR_LONG_SUFFIX, value);
        } else if (value instanceof String) {
          content.put(key + SOLR_STRING_SUFFIX, value.toString());
        } else {
          addKeyValue(content,value,key,Collections.EMPTY_SET);
        }
      }
      // Clearing inside the key loop changes the map while it is being iterated.
      map.clear();
    } else if (object instanceof List) {
      List list = (List) object;
      // A list of objects is numbered from 1, as in tags_1_name_s, tags_2_name_s.
      int count = 1;
      for (Object value : list) {
        if (value instanceof Long) {
          // Scalar list items all share one key, so each put replaces the one before and only the
          // last item is kept.
          content.put(parentKey + SOLR_LONG_ARRAY_SUFFIX, value);
        } else if (value instanceof String) {
          content.put(parentKey + SOLR_STRING_ARRAY_SUFFIX, value.toString());
        } else {
          addKeyValue(content, value, parentKey + "_" + (count++), Collections.EMPTY_SET);
        }
      }
      list.clear();
    }
  }
}
