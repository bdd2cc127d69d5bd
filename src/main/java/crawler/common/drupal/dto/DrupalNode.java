/*
 * Holds one Drupal node decoded from JSON. setMandatoryFields lifts nid, language, changed and
 * path out of the top level while setMap flattens the rest. The node path serves as its ID, and
 * the change time, converted to milliseconds, serves as its last-modified date.
 */
package crawler.common.drupal.dto;

import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DrupalNode extends DrupalDTO {

  private static final String NID_FIELD = "nid";
  private static final String LANGUAGE_FIELD = "language";
  private static final String CHANGED_FIELD = "changed";
  private static final String PATH_FIELD = "path";

  private static final Set<String> EXCLUDE_FIELDS = new HashSet<String>() {
    {
      add(NID_FIELD);
      add(LANGUAGE_FIELD);
      add(CHANGED_FIELD);
      add(PATH_FIELD);
    }
  };

  @Expose
  private Long nid;

  @Expose
  private String language;

  @Expose
  private String path;

  @Expose
  private Long changed;

  public Long getNid() {
    return nid;
  }

  public void setNid(Long nid) {
    this.nid = nid;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  /**
   * Seconds to milliseconds, e.g. 1400000000 gives 1400000000000; a null changed throws on
   * unboxing.
   */
  public Long getChanged() {
    return changed * 1000L;
  }

  public void setChanged(Long changed) {
    this.changed = changed;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  /**
   * Null until a path has been set.
   */
  @Override
  public String getID() {
    return getPath();
  }

  @Override
  public Long getLastModifiedDate() {
    return getChanged();
  }

  @Override
  public Map<String, Object> getContent() {
    Map<String, Object> content = new HashMap<>();
    content.put(NID, nid);
    content.put(LANGUAGE, language);
    // Raw seconds, not the milliseconds that getChanged returns; getMap must be non-null for the
    // putAll below, so setMap has to run first.
    content.put(CHANGED, changed);
    content.put(PATH, path);
    content.putAll(getMap());
    return content;
  }

  @Override
  public Set<String> getExcludeFields() {
    return EXCLUDE_FIELDS;
  }

  @Override
  public void setMandatoryFields(String key, Object value) {
    // Integer fields are parsed from the value's string form, so a non-numeric value throws
    // NumberFormatException; any other key is ignored.
    switch (key) {
      case NID_FIELD:
        setNid(Long.parseLong(value.toString()));
        break;
      case CHANGED_FIELD:
        setChanged(Long.parseLong(value.toString()));
        break;
      case LANGUAGE_FIELD:
        setLanguage(value.toString());
        break;
      case PATH_FIELD:
        setPath(value.toString());
        break;
    }
  }
}
