/*
 * Holds one Drupal file record whose JSON carries the file body as Base64 text. During setMap the
 * fid, timestamp, uri_full and file keys are routed to setMandatoryFields and kept out of the
 * flattened map. As a result getContent never holds the encoded body, and getDataBytes decodes it
 * on each call instead.
 */
package crawler.common.drupal.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

public class DrupalFile extends DrupalDTO {

  private static final String FID_FIELD = "fid";
  private static final String TIMESTAMP_FIELD = "timestamp";
  private static final String URI_FULL_FIELD = "uri_full";
  private static final String FILE_FIELD = "file";

  private static final Set<String> EXCLUDE_FIELDS = new HashSet<String>() {
    {
      add(FID_FIELD);
      add(TIMESTAMP_FIELD);
      add(URI_FULL_FIELD);
      add(FILE_FIELD);
    }
  };

  @Expose
  private Long fid;

  @Expose
  private Long timestamp;

  @SerializedName(URI_FULL_FIELD)
  @Expose
  private String uriFull;

  @Expose
  private String file;

  public Long getFid() {
    return fid;
  }

  public void setFid(Long fid) {
    this.fid = fid;
  }

  /**
   * Converts the stored seconds to milliseconds; timestamp must be set first, as a null throws on
   * unboxing.
   */
  public Long getTimestamp() {
    return timestamp * 1000L;
  }

  public void setTimestamp(Long timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * Decodes afresh on every call; the bytes are not cached.
   */
  public byte[] getFileByte() {
    return Base64.decodeBase64(file);
  }

  /**
   * The full file URI doubles as the unique ID, so it is null until uri_full has been set.
   */
  @Override
  public String getID() {
    return getUriFull();
  }

  @Override
  public Long getLastModifiedDate() {
    return getTimestamp();
  }

  @Override
  public byte[] getDataBytes() {
    return getFileByte();
  }

  public void setFile(String file) {
    this.file = file;
  }

  public String getUriFull() {
    return uriFull;
  }

  public void setUriFull(String uriFull) {
    this.uriFull = uriFull;
  }

  @Override
  public Map<String, Object> getContent() {
    Map<String, Object> content = new HashMap<>();
    content.put(FID, fid);
    // Raw seconds, unlike getTimestamp; the encoded file body is deliberately not added here.
    content.put(TIMESTAMP, timestamp);
    content.put(URI_FULL, uriFull);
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
      case FID_FIELD:
        setFid(Long.parseLong(value.toString()));
        break;
      case TIMESTAMP_FIELD:
        setTimestamp(Long.parseLong(value.toString()));
        break;
      case URI_FULL_FIELD:
        setUriFull(value.toString());
        break;
      case FILE_FIELD:
        setFile(value.toString());
        break;
    }
  }
}
