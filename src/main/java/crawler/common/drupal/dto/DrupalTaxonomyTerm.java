package crawler.common.drupal.dto;

import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A Drupal taxonomy term; its ID is built from the base URL set through setContentID and the term
 * id. Terms carry no change date, so the time the term was read stands in for it.
 */
public class DrupalTaxonomyTerm extends DrupalDTO {

  private static final String TID_FIELD = "tid";
  private static final String NAME_FIELD = "name";

  private static final Set<String> EXCLUDE_FIELDS = new HashSet<String>() {
    {
      add(TID_FIELD);
      add(NAME_FIELD);
    }
  };

  @Expose
  private Long tid;

  @Expose
  private String name;

  private String baseURL;

  private long readDate = System.currentTimeMillis();

  public Long getTid() {
    return tid;
  }

  public void setTid(Long tid) {
    this.tid = tid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * A trailing slash is removed so the ID does not contain "//taxonomy/term/".
   */
  public void setContentID(String baseURL) {
    if (baseURL.endsWith("/")) {
      baseURL = baseURL.substring(0, baseURL.length() - 1);
    }
    this.baseURL = baseURL;
  }

  @Override
  public String getID() {
    return baseURL + TAXONOMY_TERM_PATH + tid;
  }

  @Override
  public Long getLastModifiedDate() {
    return readDate;
  }

  @Override
  public Map<String, Object> getContent() {
    Map<String, Object> content = new HashMap<>();
    content.put(TID, tid);
    content.put(NAME, name);
    content.putAll(getMap());
    return content;
  }

  @Override
  public Set<String> getExcludeFields() {
    return EXCLUDE_FIELDS;
  }

  @Override
  public void setMandatoryFields(String key, Object value) {
    switch (key) {
      case TID_FIELD:
        setTid(Long.parseLong(value.toString()));
        break;
      case NAME_FIELD:
        setName(value.toString());
        break;
    }
  }
}
