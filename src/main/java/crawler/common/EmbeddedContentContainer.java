package crawler.common;

import java.io.InputStream;
import java.util.Map;

/**
 * Iterates over the contents embedded in a container (archive entries, CSV rows, children made by
 * a fetcher). The crawl sets the container's fetched id, depth, last-modified and metadata, which
 * each embedded item inherits.
 */
public abstract class EmbeddedContentContainer {

  private String containerFetchedID;
  private int containerDepth;
  private long containerLastModified;
  private Map<String, Object> containerMetadata;

  public abstract void open() throws Exception;

  public abstract void close() throws Exception;

  public abstract boolean hasNext() throws Exception;

  public abstract String peekNextID() throws Exception;

  public abstract EmbeddedContent next() throws Exception;

  /**
   * The stream of the current entry, for containers that can be split further.
   */
  public InputStream getInputStream() {
    throw new UnsupportedOperationException(getClass().getName() + " has no entry streams");
  }

  public void setContainer(String fetchedID, int depth, long lastModified, Map<String, Object> metadata) {
    this.containerFetchedID = fetchedID;
    this.containerDepth = depth;
    this.containerLastModified = lastModified;
    this.containerMetadata = metadata;
  }

  public String getContainerFetchedID() {
    return containerFetchedID;
  }

  public int getContainerDepth() {
    return containerDepth;
  }

  public long getContainerLastModified() {
    return containerLastModified;
  }

  public boolean hasContainerMetadata() {
    return null != containerMetadata && !containerMetadata.isEmpty();
  }

  public Map<String, Object> getContainerMetadata() {
    return containerMetadata;
  }
}
