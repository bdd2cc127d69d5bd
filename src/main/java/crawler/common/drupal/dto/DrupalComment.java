/*
 * Holds one Drupal comment decoded from JSON. setMap flattens the JSON through the base class,
 * which hands the top-level cid, changed, language and signature keys to setMandatoryFields
 * instead of flattening them. setContentID then supplies the site base so getID can build the
 * comment's URL. getContent joins the mandatory values with the flattened map, so setMap must run
 * before it.
 */
package crawler.common.drupal.dto;

import com.google.gson.annotations.Expose;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DrupalComment extends DrupalDTO {

  private static final String CID_FIELD = "cid";
  private static final String CHANGED_FIELD = "changed";
  private static final String LANGUAGE_FIELD = "language";
  private static final String SIGNATURE_FIELD = "signature";

  /**
   * Top-level keys routed to setMandatoryFields rather than into the flattened map.
   */
  private static final Set<String> EXCLUDE_FIELDS = new HashSet<String>() {
    {
      add(CID_FIELD);
      add(LANGUAGE_FIELD);
      add(CHANGED_FIELD);
      add(SIGNATURE_FIELD);
    }
  };

  @Expose
  private Long cid;

  @Expose
  private Long changed;

  @Expose
  private String signature;

  @Expose
  private String language;

  private String baseURL;

  /**
   * Helper method to extract all values of a comment from the DTO.
   *
   * @param object For JsonObject, all the values are extracted. For Json object
   * array, entire array is returned.
   * @return Collection of objects which represents the comments.
   */
  public static Collection<Object> intoComment(Object object) {
    // Null and scalar input fall through both checks to the empty set; the Map case returns the
    // map's live values view, not a copy.
    if (object instanceof Map) {
      return ((Map) object).values();
    }
    if (object instanceof List) {
      return (List) object;
    }
    return Collections.emptySet();
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public Long getCid() {
    return cid;
  }

  public void setCid(Long cid) {
    this.cid = cid;
  }

  /**
   * Drupal gives seconds and this returns milliseconds, e.g. 1400000000 becomes 1400000000000;
   * changed must be set first, as unboxing a null throws NullPointerException.
   */
  public Long getChanged() {
    return changed * 1000L;
  }

  public void setChanged(Long changed) {
    this.changed = changed;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  /**
   * The cid appears twice, as path and as anchor: base B and cid 5 give B/comment/5#comment-5.
   */
  public String getContentID() {
    return baseURL + COMMENT_PATH + cid + COMMENT_QUERY + cid;
  }

  public void setContentID(String baseURL) {
    // Drops a single trailing slash so the base joins COMMENT_PATH without a double slash.
    if(baseURL.endsWith("/")) {
      baseURL = baseURL.substring(0, baseURL.length() - 1);
    }
    this.baseURL = baseURL;
  }

  @Override
  public String getID() {
    return getContentID();
  }

  @Override
  public Long getLastModifiedDate() {
    return getChanged();
  }

  @Override
  public Map<String, Object> getContent() {
    Map<String, Object> content = new HashMap<>();
    content.put(CID, cid);
    // Stores the raw seconds, not the milliseconds that getChanged returns.
    content.put(CHANGED, changed);
    content.put(LANGUAGE, language);
    content.put(SIGNATURE, signature);
    content.putAll(getMap());
    return content;
  }

  @Override
  public Set<String> getExcludeFields() {
    return EXCLUDE_FIELDS;
  }

  @Override
  public void setMandatoryFields(String key, Object value) {
    // Numeric fields are parsed from the value's string form, so a non-numeric value throws
    // NumberFormatException; keys outside the four are ignored.
    switch (key) {
      case CID_FIELD:
        setCid(Long.parseLong(value.toString()));
        break;
      case CHANGED_FIELD:
        setChanged(Long.parseLong(value.toString()));
        break;
      case LANGUAGE_FIELD: 
        setLanguage(value.toString());
        break;
      case SIGNATURE_FIELD:
        setSignature(value.toString());
        break;
    }
  }
}
