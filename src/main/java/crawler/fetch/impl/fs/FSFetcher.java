/*
 * Maps each id to a path in a pluggable FS and turns it into Content. fetch() first checks
 * existence (returning the DELETED sentinel), then whether the id is a directory (its listing
 * becomes links). It then applies the size bounds and the unchanged modification time, and only
 * after that reads the bytes and adds the parent, a guessed MIME type and optional metadata
 * fields. init builds and opens the FS from the fs.* settings with the prefix stripped, and
 * shutdown closes it.
 */
package crawler.fetch.impl.fs;

import crawler.common.ComponentFactory;
import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.fetch.Fetcher;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Crawls a file system through an FS: a directory gives its entries as links, a file its bytes.
 * The FS is built from fs.class and reads the fs.* settings by their bare names.
 */
public class FSFetcher implements Fetcher {

  private static final Logger LOG = LoggerFactory.getLogger(FSFetcher.class);

  @Property(type = Property.Type.INTEGER, defaultValue = "10485760", title = "Maximum file size (bytes)", desc = "Larger files are skipped; -1 for no limit.")
  public static final String MAX_SIZE_BYTES = "maxSizeBytes";

  @Property(type = Property.Type.INTEGER, defaultValue = "0", title = "Minimum file size (bytes)", desc = "Smaller files are skipped.")
  public static final String MIN_SIZE_BYTES = "minSizeBytes";

  @Property(type = Property.Type.BOOLEAN, defaultValue = "true", title = "Add file metadata", desc = "Add the file system's metadata (owner, group...) as fields.")
  public static final String ADD_FILE_METADATA = "addFileMetadata";

  @Property(type = Property.Type.STRING, title = "File system class")
  public static final String FS_CLASS = "fs.class";

  private static final String FS_PREFIX = "fs.";

  private FS fs;
  private int maxSizeBytes;
  private int minSizeBytes;
  private boolean addFileMetadata;

  @Override
  public void init(CrawlConfig.View<Fetcher> config) throws ComponentInitException {
    maxSizeBytes = config.getInteger(MAX_SIZE_BYTES);
    minSizeBytes = config.getInteger(MIN_SIZE_BYTES);
    addFileMetadata = config.getBoolean(ADD_FILE_METADATA);
    // The FS is a sub-component with its own settings, taken from the fs.* entries of this
    // fetcher's config.
    fs = ComponentFactory.initSubComponent(config, config.getString(FS_CLASS), FS.class, fsProperties(config));
    try {
      // Opened here, so a file system that cannot be opened fails the fetcher's init.
      fs.open();
    } catch (FSException e) {
      throw new ComponentInitException("Cannot open the file system", e);
    }
  }

  /**
   * The fs.* settings under their bare names.
   */
  private static Map<String, Object> fsProperties(CrawlConfig.View config) {
    Map<String, Object> props = new HashMap<>();
    for (Map.Entry<String, Object> e : ((Map<String, Object>) config.getProperties()).entrySet()) {
      // For example, fs.root=/data becomes root=/data; fs.class is left out because it only
      // chooses the class.
      if (e.getKey().startsWith(FS_PREFIX) && !FS_CLASS.equals(e.getKey())) {
        props.put(e.getKey().substring(FS_PREFIX.length()), e.getValue());
      }
    }
    return props;
  }

  @Override
  public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {
    if (null == config.getString(FS_CLASS)) {
      throw new CrawlConfigException(FS_CLASS, "No file system class");
    }
    try {
      // Builds a temporary FS only to validate its settings; it is never opened.
      FS f = ComponentFactory.newInstance(config.getString(FS_CLASS), FS.class);
      f.validateConfig(CrawlConfig.View.forSubComponent(config, f.getClass(), fsProperties(config)));
    } catch (ComponentInitException e) {
      throw new CrawlConfigException(FS_CLASS, e.getMessage(), e);
    }
  }

  @Override
  public Content fetch(String id, long lastModified, String signature) throws Exception {
    if (!fs.exists(id)) {
      // The controller deletes an id reported as DELETED, together with its embedded ids.
      return Content.DELETED;
    }
    long modified = fs.getLastModified(id);
    if (fs.isDirectory(id)) {
      Content dir = new Content(id, modified, "Directory");
      // The directory's entries become links, which the controller follows within its depth limit.
      dir.setLinks(fs.getDirectoryListing(id));
      return dir;
    }
    int length = fs.getLength(id);
    // With the default 10485760, a file of 10485761 bytes is skipped; -1 turns the check off.
    if (maxSizeBytes >= 0 && length > maxSizeBytes) {
      return new Content(id, modified, "Too large");
    }
    // The default minimum of 0 never skips a file.
    if (length < minSizeBytes) {
      return new Content(id, modified, "Too small");
    }
    // Only when a previous date exists (above 0) and is exactly equal; a change in either
    // direction counts as modified.
    if (lastModified > 0 && modified == lastModified) {
      return new Content(id, modified, "Unmodified");
    }
    Content c = new Content(id, modified, fs.read(id));
    String parent = fs.getParent(id);
    // An empty parent, as for a top-level entry, adds no field.
    if (null != parent && !parent.isEmpty()) {
      c.setString(Content.PARENT_FIELD, parent);
    }
    // Guessed from the file name alone; an unknown extension gives null and no field.
    String mimeType = URLConnection.guessContentTypeFromName(id);
    if (null != mimeType) {
      c.setString(Content.MIME_TYPE_FIELD, mimeType);
    }
    if (addFileMetadata) {
      for (Map.Entry<String, FS.Metadata> m : fs.getMetadata(id).entrySet()) {
        Object value = m.getValue().getValue();
        if (value instanceof List) {
          // A list value becomes one field value per element, and a null value adds nothing.
          for (Object v : (List<?>) value) {
            c.addFieldValue(m.getKey(), v);
          }
        } else if (null != value) {
          c.addFieldValue(m.getKey(), value);
        }
      }
    }
    return c;
  }

  @Override
  public void shutdown() {
    // fs stays null if init failed before building it. shutdown is still called after a failed
    // close.
    if (null != fs) {
      try {
        fs.close();
      } catch (FSException e) {
        LOG.warn("Failed to close the file system", e);
      }
      fs.shutdown();
    }
  }
}
