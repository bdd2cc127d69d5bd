/*
 * Reads nodes at HEAD through one JavaHL SVNClient, which init makes only after pointing JavaHL at
 * a native library, then gives credentials and a configuration directory when they are set. fetch
 * looks the node up with info first: a missing path gives the deleted marker, a directory gives a
 * content whose links are its direct children, and a file whose last-changed revision equals the
 * stored signature gives an unmodified marker with no download. Any other file is streamed whole
 * into memory and tagged with its parent URL, revision, author and a MIME type guessed from its
 * name. shutdown disposes the client.
 */
package crawler.fetch.subversion;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.common.subversion.util.SubversionConnectorBinariesLoader;
import crawler.fetch.Fetcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.subversion.javahl.ClientException;
import org.apache.subversion.javahl.SVNClient;
import org.apache.subversion.javahl.types.Depth;
import org.apache.subversion.javahl.types.DirEntry;
import org.apache.subversion.javahl.types.Info;
import org.apache.subversion.javahl.types.NodeKind;
import org.apache.subversion.javahl.types.Revision;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Crawls a Subversion repository at HEAD through JavaHL. Ids are repository URLs (file://, svn://,
 * http(s)://): a directory gives its entries as links, a file its content with the last-changed
 * date, revision and author; a path gone from HEAD is deleted.
 */
public class SubversionFetcher implements Fetcher {

  private static final Logger LOG = LoggerFactory.getLogger(SubversionFetcher.class);

  /** The native-library value that stands for the plug-in's bundled JavaHL binaries. */
  public static final String BUNDLED_BINARIES = "fusion-svn-binaries";
  /** The bundled binaries' JavaHL version (SubversionConnectorBinariesLoader). */
  private static final String BUNDLED_JAVAHL_VERSION = "1.8.10";
  /**
   * The system property through which an explicit library path reaches JavaHL.
   */
  private static final String NATIVE_LIBRARY_PROPERTY = "subversion.native.library";

  public static final String AUTHOR_FIELD = "author";
  public static final String REVISION_FIELD = "revision";

  /** Subversion error codes for a path that is not in the revision asked for. */
  private static final int SVN_ERR_FS_NOT_FOUND = 160013;
  private static final int SVN_ERR_RA_ILLEGAL_URL = 170000;

  @Property(type = Property.Type.STRING, defaultValue = "", title = "Username", desc = "Subversion username; empty for anonymous access.")
  public static final String USERNAME = "subversion_username";

  @Property(type = Property.Type.SECRET, defaultValue = "", title = "Password", desc = "Subversion password.")
  public static final String PASSWORD = "subversion_password";

  @Property(type = Property.Type.STRING, defaultValue = BUNDLED_BINARIES, title = "JavaHL native library",
      desc = "Path of the JavaHL native library (libsvnjavahl-1.so / .dll), or " + BUNDLED_BINARIES + " for the bundled binaries.")
  public static final String NATIVE_LIBRARY = "subversion_native_library";

  @Property(type = Property.Type.STRING, defaultValue = "__EMPTY__", title = "Configuration directory",
      desc = "Subversion configuration directory (servers, auth cache); empty for the user's default.")
  public static final String CONFIGURATION_DIRECTORY = "subversion_configuration_directory";

  @Property(type = Property.Type.INTEGER, defaultValue = "1000", title = "Batch size", desc = "Kept for saved data sources; JavaHL lists each directory in one call, so it does not change the crawl.")
  public static final String BATCH_SIZE = "subversion_batch_size";

  private SVNClient client;

  @Override
  public void init(CrawlConfig.View<Fetcher> config) throws ComponentInitException {
    // Comes first so the chosen library is in place when the constructor below needs it; a link
    // failure there becomes an init error that names the setting to change.
    loadNativeLibrary(config.getString(NATIVE_LIBRARY));
    try {
      client = new SVNClient();
    } catch (UnsatisfiedLinkError e) {
      throw new ComponentInitException("Cannot load the JavaHL native library; set " + NATIVE_LIBRARY, e);
    }
    String username = config.getString(USERNAME);
    // With no username the password is not used and access is anonymous; a null password is sent
    // as an empty one.
    if (null != username && !username.isEmpty()) {
      client.username(username);
      client.password(null == config.getString(PASSWORD) ? "" : config.getString(PASSWORD));
    }
    String configDir = config.getString(CONFIGURATION_DIRECTORY);
    // An empty value keeps JavaHL's default directory; a directory JavaHL rejects fails init.
    if (null != configDir && !configDir.isEmpty()) {
      try {
        client.setConfigDirectory(configDir);
      } catch (ClientException e) {
        throw new ComponentInitException("Bad Subversion configuration directory " + configDir, e);
      }
    }
  }

  /**
   * The marker loads the bundled binaries, which name the JavaHL library they go with; a path names
   * it directly. JavaHL loads the named library when its first client is made, and falls back to
   * the java.library.path when there is none or it does not load.
   */
  private static void loadNativeLibrary(String nativeLibrary) {
    if (null == nativeLibrary || nativeLibrary.isEmpty() || BUNDLED_BINARIES.equals(nativeLibrary)) {
      try {
        SubversionConnectorBinariesLoader.loadBinaries(BUNDLED_JAVAHL_VERSION);
      } catch (UnsatisfiedLinkError e) {
        // Only a warning, so a library already on java.library.path can still serve the client.
        LOG.warn("Bundled Subversion binaries not loaded ({}); JavaHL will search java.library.path", e.getMessage());
      }
    } else {
      System.setProperty(NATIVE_LIBRARY_PROPERTY, nativeLibrary);
    }
  }

  @Override
  public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {
    String nativeLibrary = config.getString(NATIVE_LIBRARY);
    // Only an explicit path is checked, and it must be an existing file; the marker and an empty
    // value pass.
    if (null != nativeLibrary && !nativeLibrary.isEmpty() && !BUNDLED_BINARIES.equals(nativeLibrary) && !new File(nativeLibrary).isFile()) {
      throw new CrawlConfigException(NATIVE_LIBRARY, "No such file: " + nativeLibrary);
    }
  }

  @Override
  public Content fetch(String id, long lastModified, String signature) throws Exception {
    Info info = info(id);
    if (null == info) {
      return Content.DELETED;
    }
    long modified = null == info.getLastChangedDate() ? 0L : info.getLastChangedDate().getTime();
    // The last-changed revision, not HEAD's: a file last changed in revision 40 reads "40" even
    // when HEAD is at 57, so it stays equal to the signature until the file itself changes.
    String revision = String.valueOf(info.getLastChangedRev());
    // Directories are listed on every fetch, whatever the signature.
    if (NodeKind.dir == info.getKind()) {
      Content dir = new Content(id, modified, revision, "Directory");
      dir.setLinks(list(id).toArray(new String[0]));
      return dir;
    }
    if (revision.equals(signature)) {
      return new Content(id, modified, revision, "Unmodified");
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    client.streamFileContent(id, Revision.HEAD, Revision.HEAD, bytes);
    Content c = new Content(id, modified, revision, bytes.toByteArray());
    c.setString(Content.PARENT_FIELD, id.substring(0, id.lastIndexOf('/')));
    c.setLong(REVISION_FIELD, info.getLastChangedRev());
    if (null != info.getLastChangedAuthor()) {
      c.setString(AUTHOR_FIELD, info.getLastChangedAuthor());
    }
    // Guessed from the file name alone; a name the JDK's table does not know gives null and leaves
    // the field unset.
    String mimeType = URLConnection.guessContentTypeFromName(id);
    if (null != mimeType) {
      c.setString(Content.MIME_TYPE_FIELD, mimeType);
    }
    return c;
  }

  /** The node's info at HEAD, or null when the path is not in HEAD. */
  private Info info(String url) throws ClientException {
    // A one-element array lets the callback hand its result out; with Depth.empty only the target
    // itself is reported.
    Info[] found = new Info[1];
    try {
      client.info(url, Revision.HEAD, Revision.HEAD, Depth.empty, false, false, false, null, i -> found[0] = i);
    } catch (ClientException e) {
      // Every message in the error chain is checked, as the not-found code may sit under another
      // error.
      for (ClientException.ErrorMessage m : e.getAllMessages()) {
        if (m.getCode() == SVN_ERR_FS_NOT_FOUND || m.getCode() == SVN_ERR_RA_ILLEGAL_URL) {
          return null;
        }
      }
      // Any other failure propagates to fetch's caller.
      throw e;
    }
    return found[0];
  }

  /** The URLs of a directory's entries at HEAD. */
  private List<String> list(String url) throws ClientException {
    String base = url.endsWith("/") ? url : url + "/";
    List<String> links = new ArrayList<>();
    // Depth.immediates reports the directory itself and its direct children, with paths relative
    // to it, so each subdirectory is a single link and is not listed here.
    client.list(url, Revision.HEAD, Revision.HEAD, null, Depth.immediates, DirEntry.Fields.all, false, false, (entry, lock, externalParent, externalTarget) -> {
      // The directory's own entry has an empty path and would otherwise link to itself.
      if (!entry.getPath().isEmpty()) {
        links.add(base + entry.getPath());
      }
    });
    return links;
  }

  @Override
  public void shutdown() {
    if (null != client) {
      // Frees the client's native resources; nulling the field makes a second shutdown do nothing.
      client.dispose();
      client = null;
    }
  }
}
