/*
 * Serves Box folders and files to the crawler through the Box SDK, reached via a BoxFacade. open()
 * builds an authenticated connection, either as a JWT app user or from an OAuth refresh token that
 * can be saved to a file on each refresh. It stores the connection in a volatile field that every
 * remote call reads through api(). info() fetches item details lazily, using what listings and
 * earlier lookups taught it about whether an id is a folder or a file. It keeps up to 1000 infos,
 * dropping the oldest inserted. Names, sizes, dates and metadata come from that info, while
 * downloads and listings always call Box.
 */
package crawler.common.filesystem.impl;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIConnectionListener;
import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxSharedLink;

import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Box.com folders and files through the Box SDK; ids are Box ids, the root folder is "0".
 * The system property box.api.url (outside the data source's settings) points the SDK's API,
 * upload and token URLs at another address, e.g. a stand-in.
 */
public class BoxFS implements FS {

  private static final Logger LOG = LoggerFactory.getLogger(BoxFS.class);

  /**
   * Read on each open(); when set, it replaces the SDK's API, upload and token URLs.
   */
  public static final String API_URL_SYSTEM_PROPERTY = "box.api.url";

  /**
   * Has no defaultValue, so it has no default.
   */
  @Property(title = "Box API key (client ID)", type = Property.Type.STRING)
  public static final String API_KEY = "apiKey";

  @Property(title = "Box API secret (client secret)", type = Property.Type.SECRET)
  public static final String API_SECRET = "apiSecret";

  /**
   * With the EMPTY default, an unset token reads as null.
   */
  @Property(title = "Refresh token", type = Property.Type.SECRET, defaultValue = Property.EMPTY,
    desc = "OAuth2 refresh token; each use replaces it with a new one.")
  public static final String REFRESH_TOKEN = "refreshToken";

  /**
   * A non-blank token in this file overrides the refreshToken setting, and each refresh rewrites
   * the file.
   */
  @Property(title = "Refresh token file", type = Property.Type.STRING, defaultValue = Property.EMPTY,
    desc = "Keeps the newest refresh token; when it holds one, it is used instead of the refresh token setting.")
  public static final String REFRESH_TOKEN_FILE = "refreshTokenFile";

  /**
   * validateConfig treats the JWT route as configured only when all four JWT settings are
   * non-empty.
   */
  @Property(title = "JWT app user ID", type = Property.Type.STRING, defaultValue = Property.EMPTY)
  public static final String APP_USER_ID = "appUserId";

  @Property(title = "JWT public key ID", type = Property.Type.STRING, defaultValue = Property.EMPTY)
  public static final String PUBLIC_KEY_ID = "publicKeyId";

  @Property(title = "JWT private key file", type = Property.Type.STRING, defaultValue = Property.EMPTY)
  public static final String PRIVATE_KEY_FILE = "privateKeyFile";

  @Property(title = "JWT private key password", type = Property.Type.SECRET, defaultValue = Property.EMPTY)
  public static final String PRIVATE_KEY_PASSWORD = "privateKeyPassword";

  @Property(title = "Generate shared links", type = Property.Type.BOOLEAN, defaultValue = "false",
    desc = "Create a shared link for each file that has none.")
  public static final String IS_GENERATE_SHARED_LINK_WHEN_ABSENT = "isGenerateSharedLinkWhenAbsent";

  /**
   * 0 or a negative value gives a link with no unshare date.
   */
  @Property(title = "Generated shared links expire after (days)", type = Property.Type.INTEGER, defaultValue = "0",
    desc = "0 for no expiry.")
  public static final String GENERATED_SHARED_LINKS_EXPIRE_DAYS = "generatedSharedLinksExpireDays";

  /**
   * Checked against BoxSharedLink.Access after uppercasing, so "company" maps to COMPANY.
   */
  @Property(title = "Generated shared links access", type = Property.Type.STRING, defaultValue = "open",
    allowedValues = { "open", "company", "collaborators" })
  public static final String GENERATED_SHARED_LINKS_ACCESS = "generatedSharedLinksAccess";

  @Property(title = "Generated shared links allow download", type = Property.Type.BOOLEAN, defaultValue = "true")
  public static final String IS_GENERATE_SHARED_LINK_PERMISSION_CAN_DOWNLOAD = "isGenerateSharedLinkPermissionCanDownload";

  @Property(title = "Generated shared links allow preview", type = Property.Type.BOOLEAN, defaultValue = "true")
  public static final String IS_GENERATE_SHARED_LINK_PERMISSION_CAN_PREVIEW = "isGenerateSharedLinkPermissionCanPreview";

  /**
   * Fields requested on each lookup; the getters used in this class read from these.
   */
  private static final String[] FOLDER_FIELDS = { "name", "modified_at", "parent", "path_collection", "owned_by" };
  private static final String[] FILE_FIELDS = { "name", "size", "modified_at", "parent", "path_collection", "owned_by", "shared_link" };
  /**
   * Upper bound on the number of cached item infos.
   */
  private static final int MAX_CACHED_INFOS = 1000;

  private final BoxFacade boxFacade = new BoxFacade();
  /**
   * Filled by listings and lookups, and never trimmed; it decides which endpoint info() tries for
   * an id.
   */
  private final Map<String, Boolean> isFolder = new ConcurrentHashMap<>();
  /**
   * Insertion-ordered, so once it holds more than 1000 entries, the one inserted first is dropped;
   * the wrapper makes each call synchronized.
   */
  private final Map<String, BoxItem.Info> infos = Collections.synchronizedMap(new LinkedHashMap<String, BoxItem.Info>() {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, BoxItem.Info> eldest) {
      return size() > MAX_CACHED_INFOS;
    }
  });

  private CrawlConfig.View config;
  /**
   * volatile, so threads see the connection set by open() and the null set by close() without
   * locking.
   */
  private volatile BoxAPIConnection api;

  @Override
  public void init(CrawlConfig.View cfg) {
    // Only stores the view; no connection exists until open().
    this.config = cfg;
  }

  @Override
  public void shutdown() {
  }

  @Override
  public void validateConfig(CrawlConfig.View cfg) throws CrawlConfigException {
    // The JWT route needs all four JWT settings to be non-empty.
    boolean jwt = !StringUtils.isEmpty(cfg.getString(APP_USER_ID)) && !StringUtils.isEmpty(cfg.getString(PUBLIC_KEY_ID))
      && !StringUtils.isEmpty(cfg.getString(PRIVATE_KEY_FILE)) && !StringUtils.isEmpty(cfg.getString(PRIVATE_KEY_PASSWORD));
    // The error is reported against the refreshToken property.
    if (!jwt && StringUtils.isEmpty(cfg.getString(REFRESH_TOKEN)) && StringUtils.isEmpty(cfg.getString(REFRESH_TOKEN_FILE))) {
      throw new CrawlConfigException(REFRESH_TOKEN, "A refresh token (or refresh token file), or all four JWT app-user settings, are needed");
    }
    try {
      BoxSharedLink.Access.valueOf(cfg.getString(GENERATED_SHARED_LINKS_ACCESS).toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      throw new CrawlConfigException(GENERATED_SHARED_LINKS_ACCESS, "Unknown access: " + cfg.getString(GENERATED_SHARED_LINKS_ACCESS));
    }
  }

  /**
   * Connects (JWT app user when all four JWT settings are given, else the refresh token) and gets
   * an access token, so bad credentials fail here.
   */
  @Override
  public synchronized void open() throws FSException {
    String refreshTokenFile = config.getString(REFRESH_TOKEN_FILE);
    String refreshToken = config.getString(REFRESH_TOKEN);
    try {
      // The saved token wins only when the file exists and its trimmed content is not empty.
      String saved = StringUtils.isEmpty(refreshTokenFile) || !Files.exists(Paths.get(refreshTokenFile)) ? null
        : new String(Files.readAllBytes(Paths.get(refreshTokenFile)), StandardCharsets.UTF_8).trim();
      if (!StringUtils.isEmpty(saved)) {
        refreshToken = saved;
      }
    } catch (IOException e) {
      throw new FSException("Cannot read the refresh token file " + refreshTokenFile, e);
    }
    try {
      // An empty refresh token is passed as null.
      BoxAPIConnection connection = boxFacade.newApiConnection(config.getString(API_KEY), config.getString(API_SECRET),
        StringUtils.isEmpty(refreshToken) ? null : refreshToken, config.getString(APP_USER_ID), config.getString(PUBLIC_KEY_ID),
        config.getString(PRIVATE_KEY_FILE), config.getString(PRIVATE_KEY_PASSWORD));
      String apiURL = System.getProperty(API_URL_SYSTEM_PROPERTY);
      if (!StringUtils.isEmpty(apiURL)) {
        apiURL = StringUtils.removeEnd(apiURL, "/");
        connection.setBaseURL(apiURL + "/2.0/");
        connection.setBaseUploadURL(apiURL + "/api/2.0/");
        connection.setTokenURL(apiURL + "/oauth2/token");
      }
      if (!StringUtils.isEmpty(refreshTokenFile)) {
        // Registered before the access token is requested, so any refresh from then on is written
        // to the file.
        connection.addListener(new BoxAPIConnectionListener() {
          @Override
          public void onRefresh(BoxAPIConnection refreshed) {
            saveRefreshToken(Paths.get(refreshTokenFile), refreshed.getRefreshToken());
          }

          @Override
          public void onError(BoxAPIConnection failed, BoxAPIException error) {
          }
        });
      }
      // A connection with no access token is treated as a failed open.
      if (null == connection.getAccessToken()) {
        throw new FSException("No Box access token: no refresh token is configured");
      }
      // Assigned only on success, so isOpen() stays false after a failed open().
      api = connection;
    } catch (BoxAPIException e) {
      throw new FSException("Box authentication failed: " + e.getResponseCode() + " " + e.getResponse(), e);
    }
  }

  /**
   * static synchronized, so refreshes on different instances don't write the file at the same
   * time. A failed write is only logged, so the connection keeps working while the file keeps the
   * older token.
   */
  private static synchronized void saveRefreshToken(Path file, String refreshToken) {
    try {
      Files.write(file, refreshToken.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      LOG.error("Could not save the new Box refresh token to " + file, e);
    }
  }

  @Override
  public boolean isOpen() {
    return null != api;
  }

  @Override
  public void close() {
    // Only drops the reference.
    api = null;
  }

  private BoxAPIConnection api() throws FSException {
    // Read once into a local, so a concurrent close() between the check and the use cannot yield
    // null.
    BoxAPIConnection connection = api;
    if (null == connection) {
      throw new FSException("The Box file system is not open");
    }
    return connection;
  }

  /**
   * The folder or file info, or null when there is none. A listed id is looked up as the kind its
   * folder listed it as; another id (a start link) as a folder, then as a file.
   */
  private BoxItem.Info info(String id) throws FSException {
    // A cache hit needs no remote call.
    BoxItem.Info info = infos.get(id);
    if (null != info) {
      return info;
    }
    Boolean folder = isFolder.get(id);
    try {
      // An unknown kind (null) tries folder first, then file; a known file skips the folder call
      // and a known folder skips the file call. For example, an unlisted file id gets a 404 as a
      // folder, then is found as a file.
      if (!Boolean.FALSE.equals(folder)) {
        info = lookUp(boxFacade.getFolderById(api(), id), FOLDER_FIELDS);
      }
      if (null == info && !Boolean.TRUE.equals(folder)) {
        info = lookUp(boxFacade.getFileById(api(), id), FILE_FIELDS);
      }
    } catch (BoxAPIException e) {
      // Errors other than 404 become FSException with the response code.
      throw new FSException("Cannot look up Box item " + id + ": " + e.getResponseCode(), e);
    }
    if (null != info) {
      // Records the kind that was found, so later lookups of this id go straight to the right
      // endpoint.
      isFolder.put(id, info instanceof BoxFolder.Info);
      infos.put(id, info);
    }
    return info;
  }

  private static BoxItem.Info lookUp(BoxItem item, String[] fields) {
    try {
      return item.getInfo(fields);
    } catch (BoxAPIException e) {
      // 404 means "not this kind or not there", which lets info() try the other kind or return
      // null.
      if (404 == e.getResponseCode()) {
        return null;
      }
      throw e;
    }
  }

  private BoxItem.Info existing(String id) throws FSException {
    BoxItem.Info info = info(id);
    if (null == info) {
      throw new FSException("No Box item " + id);
    }
    return info;
  }

  @Override
  public boolean exists(String id) throws FSException {
    // False only when every lookup tried returned 404.
    return null != info(id);
  }

  @Override
  public boolean isDirectory(String id) throws FSException {
    return existing(id) instanceof BoxFolder.Info;
  }

  @Override
  public String[] getDirectoryListing(String id) throws FSException {
    try {
      List<String> ids = new ArrayList<>();
      // Only the name field is requested. Children go into isFolder and not into infos, so each
      // child later costs one info() lookup.
      for (BoxItem.Info child : boxFacade.getFolderById(api(), id).getChildren("name")) {
        // Other item kinds, such as web links, are left out of the listing.
        if (child instanceof BoxFolder.Info || child instanceof BoxFile.Info) {
          isFolder.put(child.getID(), child instanceof BoxFolder.Info);
          ids.add(child.getID());
        }
      }
      return ids.toArray(new String[0]);
    } catch (BoxAPIException e) {
      throw new FSException("Cannot list Box folder " + id + ": " + e.getResponseCode(), e);
    }
  }

  @Override
  public long getLastModified(String id) throws FSException {
    Date modified = existing(id).getModifiedAt();
    // An item with no modification date reports 0.
    return null == modified ? 0 : modified.getTime();
  }

  @Override
  public int getLength(String id) throws FSException {
    return (int) existing(id).getSize();
  }

  /**
   * name, owner (login), path (folder names below the root, then the name) and sharedLink (created
   * first when absent and isGenerateSharedLinkWhenAbsent is on).
   */
  @Override
  public Map<String, Metadata> getMetadata(String id) throws FSException {
    BoxItem.Info info = existing(id);
    Map<String, Metadata> metadata = new HashMap<>();
    metadata.put("name", new Metadata<>(info.getName(), String.class));
    if (null != info.getOwnedBy()) {
      // The login is preferred; the owner's name is used when the login is null.
      metadata.put("owner", new Metadata<>(null == info.getOwnedBy().getLogin() ? info.getOwnedBy().getName()
        : info.getOwnedBy().getLogin(), String.class));
    }
    StringBuilder path = new StringBuilder();
    if (null != info.getPathCollection()) {
      for (BoxFolder.Info folder : info.getPathCollection()) {
        // The root folder "0" is skipped: a path collection of [0, A, B] with the name "x.pdf"
        // gives "/A/B/x.pdf".
        if (!"0".equals(folder.getID())) {
          path.append('/').append(folder.getName());
        }
      }
    }
    metadata.put("path", new Metadata<>(path.append('/').append(info.getName()).toString(), String.class));
    BoxSharedLink link = info.getSharedLink();
    // Only files get generated links; folders never do.
    if (null == link && info instanceof BoxFile.Info && config.getBoolean(IS_GENERATE_SHARED_LINK_WHEN_ABSENT)) {
      link = createSharedLink(id);
    }
    if (null != link) {
      metadata.put("sharedLink", new Metadata<>(link.getURL(), String.class));
    }
    return metadata;
  }

  private BoxSharedLink createSharedLink(String id) throws FSException {
    BoxSharedLink.Permissions permissions = new BoxSharedLink.Permissions();
    // Both permissions default to true when unset.
    permissions.setCanDownload(config.getBoolean(IS_GENERATE_SHARED_LINK_PERMISSION_CAN_DOWNLOAD, true));
    permissions.setCanPreview(config.getBoolean(IS_GENERATE_SHARED_LINK_PERMISSION_CAN_PREVIEW, true));
    Integer days = config.getInteger(GENERATED_SHARED_LINKS_EXPIRE_DAYS);
    // With 30 days, the unshare date is now + 30 × 86,400,000 ms.
    Date unshareDate = null == days || days <= 0 ? null : new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days));
    BoxSharedLink.Access access = BoxSharedLink.Access.valueOf(config.getString(GENERATED_SHARED_LINKS_ACCESS).toUpperCase(Locale.ROOT));
    try {
      BoxSharedLink link = boxFacade.getFileById(api(), id).createSharedLink(access, unshareDate, permissions);
      // The cached info is dropped so the next lookup shows the new link instead of the old info
      // without one.
      infos.remove(id);
      return link;
    } catch (BoxAPIException e) {
      throw new FSException("Cannot create a shared link for Box file " + id + ": " + e.getResponseCode() + " " + e.getResponse(), e);
    }
  }

  @Override
  public byte[] read(String id) throws FSException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      // The whole file is buffered in memory before it is returned.
      boxFacade.getFileById(api(), id).download(out);
    } catch (BoxAPIException e) {
      throw new FSException("Cannot download Box file " + id + ": " + e.getResponseCode(), e);
    }
    return out.toByteArray();
  }

  @Override
  public void read(String id, byte[] bytes) throws FSException {
    byte[] content = read(id);
    // Copies at most bytes.length bytes; when the content is shorter, the rest of the buffer is
    // left as it was.
    System.arraycopy(content, 0, bytes, 0, Math.min(content.length, bytes.length));
  }

  @Override
  public String getAbsolutePath(String id) {
    // Box ids are already complete, so the id is the path.
    return id;
  }

  @Override
  public String getName(String id) throws FSException {
    return existing(id).getName();
  }

  /**
   * The id of the parent folder; null for the root.
   */
  @Override
  public String getParent(String id) throws FSException {
    BoxFolder.Info parent = existing(id).getParent();
    // The root has no parent, so it gives null.
    return null == parent ? null : parent.getID();
  }

  @Override
  public String getScheme() {
    return "box";
  }

  @Override
  public String getFileSeparator() {
    // Ids are opaque Box ids that are never joined as paths, hence the empty separator.
    return "";
  }
}
