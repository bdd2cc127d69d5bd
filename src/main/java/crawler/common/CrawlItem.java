/*
 * Holds the crawl-database state of one id, serialized with the store. The transient content and
 * linked flag are not stored, so a loaded record starts with no content and unlinked. Identity
 * rests on the id alone: equals and hashCode use only the id, so changing it with setID while the
 * record sits in a hash set breaks lookups. Several setters keep related fields in step: emitted
 * date with failed emit, error with error count, and fetched with discard message.
 */
package crawler.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The crawl-database record of one id: where it was found, when it was fetched and emitted, its
 * signatures, links, error and embedded ids. The fetched content itself is not stored.
 */
public class CrawlItem implements Serializable {

  /**
   * Tied to the major version, so records serialized under another major version have a different
   * UID and are rejected on read.
   */
  private static final long serialVersionUID = Version.CURRENT.getMajorVersion();

  private String id;
  private String origID;
  /**
   * Final and set only by the constructor.
   */
  private final String parentID;
  /**
   * Stays null until setLinks is called, so readers must check for null.
   */
  private Set<String> links;
  private long lastModified;
  private int depth;
  private long fetchedDate;
  private long emittedDate;
  private long batchID;
  /**
   * 0 both by default and after clearSignature.
   */
  private long signature;
  private String contentSignature;
  private CrawlItemException error;
  /**
   * Counts setError calls since the last clearError.
   */
  private int errorCount;
  private boolean fetched;
  private String discardMessage;
  private boolean failedEmit;
  /**
   * The three embedded-id collections are final and never null. Their getters return these same
   * instances, so callers change them in place.
   */
  private final Set<String> embeddedIDs = new HashSet<>();
  private final Set<String> discardedEmbeddedIDs = new HashSet<>();
  private final Map<String, Integer> integerEmbeddedIDs = new HashMap<>();
  /**
   * Transient, so the fetched content never reaches the crawl database.
   */
  private transient Content content;
  /**
   * Transient, so it resets to false whenever a record is loaded; it only holds for the running
   * crawl.
   */
  private transient boolean linked;

  public CrawlItem(String id, String parentID) {
    this.id = id;
    this.parentID = parentID;
  }

  public String getID() {
    return id;
  }

  public void setID(String id) {
    this.id = id;
  }

  public String getOrigID() {
    return origID;
  }

  public void setOrigID(String origID) {
    this.origID = origID;
  }

  public String getParentID() {
    return parentID;
  }

  public Set<String> getLinks() {
    return links;
  }

  public void setLinks(Set<String> links) {
    this.links = links;
  }

  public long getLastModified() {
    return lastModified;
  }

  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }

  public int getDepth() {
    return depth;
  }

  public void setDepth(int depth) {
    this.depth = depth;
  }

  public long getFetchedDate() {
    return fetchedDate;
  }

  public void setFetchedDate(long fetchedDate) {
    this.fetchedDate = fetchedDate;
  }

  public long getEmittedDate() {
    return emittedDate;
  }

  public void setEmittedDate(long emittedDate) {
    this.emittedDate = emittedDate;
    // Before any call both emitted and failedEmit are false. setEmittedDate(0) sets failedEmit,
    // and a positive date clears it.
    this.failedEmit = emittedDate <= 0;
  }

  public long getBatchID() {
    return batchID;
  }

  public void setBatchID(long batchID) {
    this.batchID = batchID;
  }

  public long getSignature() {
    return signature;
  }

  public void setSignature(long signature) {
    this.signature = signature;
  }

  public void clearSignature() {
    this.signature = 0L;
  }

  public String getContentSignature() {
    return contentSignature;
  }

  public void setContentSignature(String contentSignature) {
    this.contentSignature = contentSignature;
  }

  public boolean hasContent() {
    return null != content;
  }

  public Content getContent() {
    return content;
  }

  public void setContent(Content content) {
    this.content = content;
  }

  /**
   * Drops the reference so the content can be released while the record stays in use.
   */
  public void nullifyContent() {
    this.content = null;
  }

  public boolean isError() {
    return null != error;
  }

  public CrawlItemException getError() {
    return error;
  }

  /**
   * Counts the crawls in a row that ended this item in error.
   */
  public void setError(CrawlItemException error) {
    this.error = error;
    // Every call adds one, whatever error is passed; three failing crawls in a row leave 3.
    this.errorCount++;
  }

  public void clearError() {
    this.error = null;
    this.errorCount = 0;
  }

  public int getErrorCount() {
    return errorCount;
  }

  public boolean isFetched() {
    return fetched;
  }

  public void setFetched(boolean fetched) {
    this.fetched = fetched;
    // Marking an item fetched drops any discard message. setFetched(false) leaves it as it is.
    if (fetched) {
      this.discardMessage = null;
    }
  }

  public void discard(String discardMessage) {
    // Passing null undoes a discard, since isDiscarded checks for a null message.
    this.discardMessage = discardMessage;
  }

  public boolean isDiscarded() {
    return null != discardMessage;
  }

  public String getDiscardMessage() {
    return discardMessage;
  }

  public boolean isEmitted() {
    // Only strictly positive dates count, so 0 and negative dates read as not emitted.
    return emittedDate > 0;
  }

  public boolean isFailedEmit() {
    return failedEmit;
  }

  public boolean isDedupeable() {
    // True when no content is held, for instance after nullifyContent.
    return null == content || content.isDedupeable();
  }

  public Set<String> getEmbeddedIDs() {
    return embeddedIDs;
  }

  public Set<String> getDiscardedEmbeddedIDs() {
    return discardedEmbeddedIDs;
  }

  public Map<String, Integer> getIntegerEmbeddedIDs() {
    return integerEmbeddedIDs;
  }

  /**
   * Marks the item as reached in the running crawl.
   */
  public void link() {
    this.linked = true;
  }

  public boolean isLinked() {
    return linked;
  }

  @Override
  public int hashCode() {
    // Uses the id only, so a record with a null id cannot be hashed.
    return id.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CrawlItem && ((CrawlItem) o).id.equals(id);
  }

  @Override
  public String toString() {
    // Only the error's message is printed, not its stack trace.
    return "CrawlItem[id=" + id + ", parent=" + parentID + ", depth=" + depth + ", lastModified=" + lastModified
        + ", fetchedDate=" + fetchedDate + ", emittedDate=" + emittedDate + ", error=" + (null == error ? null : error.getMessage()) + "]";
  }
}
