/*
 * Crawls SharePoint sites, lists and libraries, list items, folders and attachments one URL at a
 * time, returning each as Content together with a JSON signature that records its type and parent
 * context. fetch takes the type from URL patterns when there is no signature (a start link) or
 * from the signature otherwise, then hands off to a per-type method. Each method emits child links
 * with their own signatures: a site yields subsites and lists, a list yields items, and an item
 * with attachments yields attachment links. Change detection compares the parsed last-modified
 * time with the previous one and, when security trimming is configured, an ACL hash kept in the
 * signature. init or validateConfig must run before fetch because they build the shared client and
 * properties wrapper, and shutdown closes the client.
 */
package crawler.fetch.impl.sharepoint;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.common.config.annotations.Property.Type;
import crawler.common.sharepoint.client.SharepointClient;
import crawler.common.sharepoint.client.impl.SharepointClientImpl;
import crawler.common.sharepoint.dto.ListItemSignature;
import crawler.common.sharepoint.dto.ListSignature;
import crawler.common.sharepoint.dto.SiteSignature;
import crawler.common.sharepoint.util.SharepointUtil;
import crawler.common.sharepoint.util.SystemPropertyPrivileged;
import crawler.common.sharepoint.wrapper.ListOrLibrary;
import crawler.common.sharepoint.wrapper.SharepointListItemDocument;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.SinceTokenResponse;
import crawler.common.sharepoint.wrapper.Site;
import crawler.common.splitter.Splitter;
import crawler.fetch.Fetcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Holds the client, size limits, splitter and view set up during init; fetch reads these fields
 * without locking, and siteTitlesCache is the only concurrent structure.
 */
public class SharepointFetcher implements Fetcher {
  private static final Logger LOG = LoggerFactory
      .getLogger(SharepointFetcher.class);

  /**
   * Applies only to list item and attachment bodies; the check is guarded by maxSizeBytes > 0, so
   * 0 or a negative value turns the upper limit off. The default 4194304 is 4 MiB.
   */
  @Property(title = "Maximum file size (bytes)", type = Type.INTEGER, defaultValue = "4194304",

  desc = "Maximum size, in bytes, of a document to crawl.")
  public static final String MAX_SIZE_BYTES_PROP = "maxSizeBytes";

  /**
   * With the default 0 nothing is rejected as too small, since a byte array length is never
   * negative.
   */
  @Property(title = "Minimum file size (bytes)", type = Type.INTEGER, defaultValue = "0",

  desc = "Minimum size, in bytes, of a document to crawl.")
  public static final String MIN_SIZE_BYTES_PROP = "minSizeBytes";

  /**
   * Username, password and domain are read in buildSharepointPropertiesWrapper and passed
   * unchanged to the client through the properties wrapper.
   */
  @Property(title = "SharePoint username", type = Type.STRING,

  desc = "Name of a SharePoint user who has the required permissions to access SharePoint via the SOAP API.")
  public static final String SP_USERNAME_PROP = "username";

  @Property(title = "SharePoint password", type = Type.SECRET,

  desc = "Password for the SharePoint user.")
  public static final String SP_PASSWORD_PROP = "password";

  @Property(title = "SharePoint domain", type = Type.STRING,

  desc = "Authentication domain for the SharePoint user.")
  public static final String SP_DOMAIN_PROP = "domain";

  @Property(title = " Avoid SSL hostname verification ", type = Type.BOOLEAN, defaultValue = "FALSE",

  desc = "Enable this when using self-signed certificates, or in cases where the CN on an SSL certificate does not match the IP of the server.")
  public static final String SP_AVOID_SSL_HOSTNAME_VERIFICATION = "avoid_ssl_hostname_verification";
  /**
   * Read with getLong and a fallback of 600000 ms, which is ten minutes, when the key is absent.
   */
  @Property(title = "Sharepoint services timeout", type = Type.LONG, defaultValue = "600000",
  desc = "Time in milliseconds to wait for a server response.", uiHints = "advanced")
  public static final String SP_SERVICES_TIMEOUT = "sharepoint_services_timeout";

  @Property(title = "Enable HTTP headers debugging", type = Type.BOOLEAN,
  desc = "Prints DEBUG level information to the logs.", defaultValue = "FALSE", uiHints = "advanced")
  public static final String SP_ENABLE_HTTP_HEADERS_DEBUGGING = "enable_http_headers_debugging";

  /**
   * This key and the LDAP keys below are not read from this datasource's own view:
   * buildSharepointPropertiesWrapper looks them up under an "f." prefix in the global
   * "enable_security_trimming" map. When that map has no entry for this key, SharePoint trimming
   * defaults to true.
   */
  @Property(title = "Enable Sharepoint user/group security trimming", type = Type.BOOLEAN, desc =
      "Enable indexing and query-time security-trimming of Sharepoint users/groups " +
      "(i.e. in addition to users/groups in Active Directory)", defaultValue = "TRUE", uiHints = "advanced")
  public static final String SP_ENABLE_SP_SECURITY_TRIMMING = "enable_sharepoint_security_trimming";

  @Property(title = "Enable security filter cache", type = Type.BOOLEAN, defaultValue = "TRUE", uiHints = "advanced",
      desc = "Cache of document access control rules.")
  public static final String SP_SECURITY_FILTER_CACHE = "security_filter_cache";

  @Property(title = "Enable global security-filter cache", type = Type.BOOLEAN, defaultValue = "false", uiHints = "advanced",
      desc = "Enable shared cacheing of access-control filters across datasources")
  public static final String SP_GLOBAL_SECURITY_FILTER_CACHE = "global_security_filter_cache";

  /**
   * The default is computed as 2*60*60 = 7200 seconds, which is two hours.
   */
  @Property(title = "Security cache expiration time", type = Type.LONG, defaultValue = "" + (2*60*60), uiHints = "advanced",
      desc = "Time in seconds before the security filter cache expires.")
  public static final String SP_CACHE_EXPIRATION_TIME = "cache_expiration_time";

  @Property(title = "Security cache max size", type = Type.LONG, defaultValue = "1000", uiHints = "advanced",
      desc = "Maximum number of items to hold in the security filter cache.")
  public static final String SP_CACHE_MAX_SIZE = "cache_max_size";

  @Property(title = "LDAP server host", type = Type.STRING, defaultValue = "",
      desc = "Hostname of the LDAP or AD server where user information is stored.")
  public static final String SP_LDAP_HOST_PROP = "ldap_host";

  /**
   * 389 is the standard unencrypted LDAP port.
   */
  @Property(title = "LDAP server port", type = Type.INTEGER, defaultValue = "389",
      desc = "Port for the LDAP or AD server.")
  public static final String SP_LDAP_PORT_PROP = "ldap_port";

  @Property(title = "LDAP server use ssl", type = Type.BOOLEAN, defaultValue = "FALSE",
      desc = "Enable to use SSL when connecting to the LDAP or AD server.")
  public static final String SP_LDAP_USE_SSL = "ldap_use_ssl";

  @Property(title = "LDAP search base", type = Type.STRING, defaultValue = "",
      desc = "Base node for LDAP or AD user and group searches.")
  public static final String SP_LDAP_SEARCH_BASE = "ldap_search_base";

  @Property(title = "LDAP read groups type", type = Type.STRING, defaultValue = "TOKEN_GROUPS",
      desc = "Mode for reading groups from LDAP or AD.")
  public static final String SP_LDAP_READ_GROUPS_TYPE = "ldap_read_groups_type";

  @Property(title = "Remove prepended IDs", type = Type.BOOLEAN, defaultValue = "TRUE", uiHints = "advanced",
      desc = "If fields have been defined to include PrependIds, this option will remove those IDs before indexing.")
  public static final String SP_REMOVE_PREPENDED_IDS = "remove_prepended_ids";

  public static final Pattern ROOT_PATTERN = Pattern
      .compile("(http://|https://)[^/]+/?$");

  @Property(title = "Log Sharepoint Soap XML", type = Type.BOOLEAN, defaultValue = "FALSE", uiHints = "advanced",
      desc = "When analyzing SharePoint crawls, it can be helpful to log the Soap XML messages between Fusion and SharePoint. " +
           "By selecting this, SharePoint will log the xml of all messages to the connectors log.")
  public static final String SP_LOG_SHAREPOINT_XML = "log_sharepoint_xml";
  
  @Property(title = "Replace invalid xml entities", type = Type.BOOLEAN, defaultValue = "FALSE", uiHints = "advanced",
      desc = "Replace invalid xml entities to avoid the error: \"Unmarshalling Error: Illegal character entity: expansion character ...\"")
  public static final String SP_REPLACE_INVALID_XML_ENTITIES = "replace_invalid_xml_entities";

  public static final Pattern LIBRARY_PATTERN      = Pattern.compile("(http://|https://)(.+)/(.+)/Forms/(.+)");
  public static final Pattern LIST_PATTERN         = Pattern.compile("(http://|https://)(.+)/Lists/(.+)/(.+)");

  /**
   * May be injected through the constructor; when null, buildSharepointClient creates a
   * SharepointClientImpl from the properties wrapper.
   */
  private SharepointClient client;
  private int maxSizeBytes;
  private int minSizeBytes;
  private CrawlConfig.View<Fetcher> config;
  private Splitter splitter;
  private SharepointPropertiesWrapper sharepointPropertiesWrapper;
  /**
   * True exactly when the global "enable_security_trimming" map exists. Both fields are set as a
   * side effect of buildSharepointPropertiesWrapper.
   */
  private boolean securityTrimming;
  private Map<String,Object> securityTrimmingContainer;
  /**
   * Passed to getListItemChangesSinceToken; fetchList makes one such call per fetch.
   */
  private int listItemsBatchSize = 1000;
  /**
   * Run once in the constructor through AccessController.doPrivileged, with the property name and
   * Integer.MAX_VALUE given here.
   */
  private final SystemPropertyPrivileged systemPropertyPrivileged = new SystemPropertyPrivileged("org.apache.cxf.stax.maxAttributeSize", String.valueOf(Integer.MAX_VALUE));

  private final ObjectMapper mapper = new ObjectMapper();

  /**
   * Each format matches one timestamp shape: site dates use a space and a literal Z, list dates
   * use a compact date then a time, and item dates use a T and a literal Z. The quoted Z is
   * matched as text, not as a zone, so Joda reads the time in its default zone.
   */
  public static final DateTimeFormatter siteLastModifiedFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss'Z'");
  public static final DateTimeFormatter listLastModifiedFormat = DateTimeFormat.forPattern("yyyyMMdd HH:mm:ss");
  public static final DateTimeFormatter listItemLastModifiedFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

  /**
   * Maps a site URL with its trailing slash to that site's title. Both writers use putIfAbsent, so
   * the first title stored for a URL is kept for the lifetime of the instance.
   */
  private ConcurrentHashMap<String, String> siteTitlesCache;

  /**
   * Leaves the client null so that init or validateConfig builds one from the configuration.
   */
  public SharepointFetcher() {
    this(null);
  }

  public SharepointFetcher(SharepointClient client) {
    LOG.info("Creating SharepointFetcher");
    // A JVM-wide system property set on every construction, so it affects all code in the process,
    // not only this instance.
    System.setProperty("isThreadContextMapInheritable", "true");
    AccessController.doPrivileged(systemPropertyPrivileged);
    this.client = client;
    siteTitlesCache = new ConcurrentHashMap<String, String>();
  }

  /**
   * Reads credentials and options from the datasource view, start links and diagnostic mode from
   * the global config, and LDAP and trimming settings from the global trimming map. It also
   * assigns securityTrimmingContainer and securityTrimming, which the fetch methods later rely on.
   */
  private SharepointPropertiesWrapper buildSharepointPropertiesWrapper(CrawlConfig.View<Fetcher> config){
    String username = config.getString(SP_USERNAME_PROP);
    String password = config.getString(SP_PASSWORD_PROP);
    String domain = config.getString(SP_DOMAIN_PROP);
    boolean avoidSslHostnameVerification = config.getBoolean(SP_AVOID_SSL_HOSTNAME_VERIFICATION);
    long servicesTimeout = config.getLong(SP_SERVICES_TIMEOUT,
        600000L);
    String[] startLinks = config.getGlobalStringArray("startLinks");
    boolean diagnosticMode = config.getGlobalBoolean("diagnosticMode");
    securityTrimmingContainer = (Map<String, Object>)config.getGlobal("enable_security_trimming");
    securityTrimming = securityTrimmingContainer != null;
    boolean enableHttpHeadersDebugging = config.getBoolean(SP_ENABLE_HTTP_HEADERS_DEBUGGING, false);
    boolean removePrependedIds = config.getBoolean(SP_REMOVE_PREPENDED_IDS, true);
    boolean spSecurityTrimming = false;
    boolean logSoapMessages = config.getBoolean(SP_LOG_SHAREPOINT_XML, false);
    boolean replaceInvalidXmlEntities = config.getBoolean(SP_REPLACE_INVALID_XML_ENTITIES, false);
    String ldapHost = null;
    int ldapPort = -1;
    boolean ldapUseSsl = false;
    String ldapSearchBase = null;
    String ldapReadGroupType = null;

    if (securityTrimming){
      // An absent entry means true; otherwise the stored Boolean is used as is.
      spSecurityTrimming = securityTrimmingContainer.get("f." + SP_ENABLE_SP_SECURITY_TRIMMING) == null ? true :
          (Boolean) securityTrimmingContainer.get("f." + SP_ENABLE_SP_SECURITY_TRIMMING);
      ldapHost = (String) securityTrimmingContainer.get("f." + SP_LDAP_HOST_PROP);
      // The port and SSL flag are unboxed into primitives, so when trimming is on the container
      // must carry both keys.
      ldapPort = (Integer) securityTrimmingContainer.get("f." + SP_LDAP_PORT_PROP);
      ldapUseSsl = (Boolean) securityTrimmingContainer.get("f." + SP_LDAP_USE_SSL);
      ldapSearchBase = (String) securityTrimmingContainer.get("f." + SP_LDAP_SEARCH_BASE);
      ldapReadGroupType = (String) securityTrimmingContainer.get("f." + SP_LDAP_READ_GROUPS_TYPE);
    }

      // Arguments are positional and must follow the wrapper constructor's parameter order
      // exactly.
      return new SharepointPropertiesWrapper(username,
          password,
          domain,
          avoidSslHostnameVerification,
          servicesTimeout,
          securityTrimming,
          spSecurityTrimming,
          startLinks,
          diagnosticMode,
          logSoapMessages,
          replaceInvalidXmlEntities,
          ldapHost,
          ldapPort,
          ldapReadGroupType,
          ldapSearchBase,
          ldapUseSsl,
          enableHttpHeadersDebugging,
          removePrependedIds);
  }

  /**
   * Builds the wrapper and the client at most once. If validateConfig runs first on the same
   * instance, init reuses what it built, and a later view with different settings does not replace
   * them.
   */
  private void buildSharepointClient(CrawlConfig.View config) {
    if (sharepointPropertiesWrapper == null) {
      sharepointPropertiesWrapper = buildSharepointPropertiesWrapper(config);
    }
    if (client == null) client = new SharepointClientImpl(sharepointPropertiesWrapper);
  }

  /**
   * Tags log lines on the current thread. Each public entry point sets these in a try and removes
   * them in finally, so the values do not carry over to the next task run on a pooled thread.
   */
  private void setMDCValues(String id) {
    MDC.put("connector", "anda.sharepoint");
    MDC.put("id", id);
  }

  private void clearMDCValues() {
    MDC.remove("connector");
    MDC.remove("id");
  }

  /**
   * Reads the size limits and splitter, builds the client and turns on header logging. When
   * security trimming is on, it loads SharePoint users and groups eagerly, so a failure there
   * aborts init as a ComponentInitException. The MDC is cleared whatever the outcome.
   */
  @Override
  public void init(CrawlConfig.View<Fetcher> config)
      throws ComponentInitException {
    LOG.info("init SharepointFetcher");
    try {
      this.config = config;
      maxSizeBytes = config.getInteger(MAX_SIZE_BYTES_PROP);
      minSizeBytes = config.getInteger(MIN_SIZE_BYTES_PROP);
      splitter = config.getSplitter();
      buildSharepointClient(config);
      setMDCValues(config.getID());
      SharepointUtil.enableHttpHeadersLogs(sharepointPropertiesWrapper);
      if (sharepointPropertiesWrapper.securityTrimming){
        try {
          client.getUsersAndGroupsFromSite();
        } catch(Exception e) {
          throw new ComponentInitException("Error while getting Sharepoint users and groups", e);
        }
      }
    } finally {
      clearMDCValues();
    }
  }

  /**
   * Links are validated before credentials. Any exception, including one raised while building the
   * client, is rethrown as a CrawlConfigException under the credentials label. Header logging is
   * switched off in finally here, whereas after init it stays on until shutdown.
   */
  @Override
  public void validateConfig(CrawlConfig.View config)
      throws CrawlConfigException {
    LOG.info("validateConfig SharepointFetcher");
    try {
      buildSharepointClient(config);
      // A datasource that has not been created yet has no ID, so a fixed label is used for the log
      // context.
      setMDCValues(config.getID() == null ? "create sharepoint datasource" : config.getID());
      SharepointUtil.enableHttpHeadersLogs(sharepointPropertiesWrapper);
      client.validateLinks();
      client.validateCredentials();
    } catch (Exception e) {
      LOG.error("Error on validateConfig(config)", e);
      throw new CrawlConfigException("Sharepoint credentials",
          "Error when validating Sharepoint credentials", e);
    } finally {
      clearMDCValues();
      if (sharepointPropertiesWrapper != null) SharepointUtil.disableHttpHeadersLogs(sharepointPropertiesWrapper);
    }
  }

  /**
   * Uses matches(), so the whole URL must fit the pattern rather than a substring. It returns the
   * matcher so callers can read its groups, or null when there is no match.
   */
  public static Matcher validatePattern(Pattern pattern, String url) {
    Matcher matcher;
    matcher = pattern.matcher(url);
    if (matcher.matches()) {
          return matcher;
      }
      return null;
  }

  /**
   * Routes one URL to the fetch method for its type. The signature is the JSON written by one of
   * the build…Signature methods, and its "type" key picks the branch. Survey and Issue are handled
   * like lists, and an unknown type is logged and yields null.
   */
  @SuppressWarnings("unchecked")
  @Override
  public Content fetch(String origURI, long oldLastModified, String signature)
      throws Exception {
    try {
      setMDCValues(config.getID());
      Content content = null;
      String type = null;
      if (null == signature) {
        // it's a start link - type is inferred from its URL
        if (validatePattern(LIST_PATTERN, origURI) != null) {
          type = "GenericList";
        }else if (validatePattern(LIBRARY_PATTERN, origURI) != null) {
          type = "DocumentLibrary";
        } else {
          type = "Site";
        }
      } else {
        // it's already been fetched - type is in signature
        Map<String,Object> stored = mapper.readValue(signature, Map.class);
        type = (String) stored.get("type");
      }
      switch (type) {
      case "Site":
        // always verify that we have a trailing slash
        if (!origURI.endsWith("/")) origURI = origURI + "/";
        content = fetchSite(origURI, oldLastModified, signature);
        break;
      case "GenericList":
      case "DocumentLibrary":
      case "Survey":
      case "Issue":
        content = fetchList(origURI, oldLastModified, signature);
        break;
      case "Folder":
        content = fetchFolder(origURI, oldLastModified, signature);
        break;
      case "List_Item":
        content = fetchListItem(origURI, oldLastModified, signature);
        break;
      case "Attachment":
        content = fetchAttachment(origURI, oldLastModified, signature);
        break;
      default:
        LOG.info("Unknown type: {}, URL: {}, signature: {}", type, origURI, signature);
        break;
      }
      return content;
    } finally {
      clearMDCValues();
    }
  }

  @Override
  public void shutdown() {
    LOG.info("Shutdown SharepointFetcher");
    client.close();
    if (sharepointPropertiesWrapper != null) SharepointUtil.disableHttpHeadersLogs(sharepointPropertiesWrapper);
    System.gc();
  }


  /**
   * Writes a JSON SiteSignature holding the type, the top parent URL and the ACL hash; getSiteData
   * reads it back on the next fetch of the same URL.
   */
  private String buildSiteSignature(String topParentSiteUrl, String aclsHash) throws JsonProcessingException {
    SiteSignature siteSignature = new SiteSignature();
    siteSignature.setType("Site");
    siteSignature.setTopParentSiteUrl(topParentSiteUrl);
    siteSignature.setACLsHash(aclsHash);
    return mapper.writeValueAsString(siteSignature);
  }

  /**
   * A null signature, meaning a start link, yields an empty SiteSignature whose null top parent
   * makes fetchSite treat the site as its own top parent.
   */
  private SiteSignature getSiteData(String signature) throws JsonParseException, JsonMappingException, IOException {
    if (signature != null) {
      return mapper.readValue(signature, SiteSignature.class);
    }
    SiteSignature siteSignature = new SiteSignature();
    return siteSignature;
  }

  /**
   * Fetches a site's metadata, decides whether it changed, then queues subsites, site collections
   * (root URL only) and every list or library as links. Metadata is attached last.
   */
  @SuppressWarnings("unchecked")
  private Content fetchSite(String origURI, long oldLastModified,
      String signature) throws Exception {
    LOG.info("Site found: {}, signature: {}", origURI, signature);
    SiteSignature siteSignature = getSiteData(signature);
    String topParentSiteUrl = siteSignature.getTopParentSiteUrl();
    Map<String,Object> metadata = client.getSiteMetadata(origURI, null == topParentSiteUrl ? origURI : topParentSiteUrl);
    String siteBody = (String)metadata.get("Description");
    // A placeholder keeps the body non-empty when the site has no description.
    if (siteBody == null || siteBody.isEmpty()){
      siteBody = "Site Body";
    }
    String siteTitle = (String)metadata.get("Title");
    siteTitlesCache.putIfAbsent(origURI, siteTitle);
    
    // Removed so addMetadataToContent does not copy the raw timestamp string as a field; the list
    // and item methods do the same with "Modified" and "ows_Modified".
    String lastModifiedMetadata = (String)metadata.remove("LastModified");
    long siteLastModified = -1;
    // A missing or unparsable date falls back to the current time, which almost never equals
    // oldLastModified, so such a site is re-emitted as changed on every crawl.
    boolean invalidLastModified = lastModifiedMetadata == null || lastModifiedMetadata.isEmpty();
    if (invalidLastModified){
      LOG.info("Site: {} its last modified is null or empty, current system date will be used", origURI);
      siteLastModified = System.currentTimeMillis();
    } else {
    try {
      DateTime parseDateTime = siteLastModifiedFormat.parseDateTime(lastModifiedMetadata);
      siteLastModified = parseDateTime.toDate().getTime();
    } catch(Throwable e){
      LOG.error("Error while parsing site last modified. URL:" + origURI + ", with last modified value:" + lastModifiedMetadata, e);
      siteLastModified = System.currentTimeMillis();
    }
    }
    String newACLsHash = null;
    boolean aclsHaveChanged = false;
    // Get ACLs information
    if (securityTrimming){
      newACLsHash = makeACLsHash((List<String>)metadata.get("acls_ss"));
      String oldACLsHash = siteSignature.getACLsHash();
      if (null == oldACLsHash || null == newACLsHash || !newACLsHash.equals(oldACLsHash)) {
        if (sharepointPropertiesWrapper.diagnosticMode) LOG.info("ACLs of {} have changed",origURI);
        aclsHaveChanged = true;
      }
    }
    // Any millisecond difference in the timestamp or a changed ACL hash marks the site as changed.
    // Otherwise an "unmodified" Content keeps the old timestamp but still carries the new
    // signature, so the latest ACL hash is stored.
    boolean hasChanged = siteLastModified != oldLastModified || aclsHaveChanged;
    // For a start link topParentSiteUrl stays null here, so later fetches again treat the site as
    // its own top parent.
    String newSignature = buildSiteSignature(topParentSiteUrl, newACLsHash);    
    Content content = null;
    if (hasChanged){
      if (sharepointPropertiesWrapper.diagnosticMode) LOG.info("New or changed site: {}",origURI);
      content = new Content(origURI, siteLastModified, newSignature, siteBody.getBytes());
    } else {
      content = new Content(origURI, oldLastModified, newSignature, "unmodified");
    }
    // Links section - these items will be added to the queue.
    boolean foundSites = false;
    for(Site subSite : client.getSites(origURI)) {
      foundSites = true;
      if (sharepointPropertiesWrapper.diagnosticMode) LOG.info("Next subsite: {}",subSite.url);
      content.addLinkMap(subSite.url, buildSiteSignature(null == topParentSiteUrl ? origURI : topParentSiteUrl, null));
    }
    if (null != validatePattern(ROOT_PATTERN, origURI)) {
      // If this is the root page (ie, http://host/), fetch also all site collections
      for (Site siteC: client.getSitesFromSiteCollections(origURI)) {
        foundSites = true;
        if (sharepointPropertiesWrapper.diagnosticMode) LOG.info("Next subsite: {}", siteC.url);
        // Unlike subsites, each site collection found from a root start link becomes its own top
        // parent, because siteC.url is used when there is no inherited top parent.
        content.addLinkMap(siteC.url, buildSiteSignature(null == topParentSiteUrl ? siteC.url : topParentSiteUrl, null));
      }
    }
    if (!foundSites && sharepointPropertiesWrapper.diagnosticMode) LOG.info("No subsites for {}",origURI);
    List<ListOrLibrary> listsOrLibraries = client.getListOrLibraries(origURI);
    if (listsOrLibraries.size() == 0) {
      if (sharepointPropertiesWrapper.diagnosticMode) LOG.info("No lists/libraries for {}",origURI);
    }
    else {
      for (ListOrLibrary currentListOrLibrary: listsOrLibraries) {
        // Each list URL is the site URL merged with the list's relative URL. Its signature carries
        // this site as parent and the list ID, so fetchList can skip pattern matching. The token
        // and ACL hash are null, so change tracking starts from scratch.
        String url = SharepointUtil.merge(origURI, currentListOrLibrary.relativeUrl);
        if (sharepointPropertiesWrapper.diagnosticMode) LOG.info("Next list/library URL: {}, ID: {}, type: {}", url, currentListOrLibrary.id, currentListOrLibrary.type);
        String listSignature = buildListLibrarySignature(currentListOrLibrary.type, null == topParentSiteUrl ? origURI : topParentSiteUrl,
            origURI, currentListOrLibrary.id, null, null);
        content.addLinkMap(url, listSignature);
      }
    }
    // End of links section
    SharepointUtil.addMetadataToContent(metadata, content, sharepointPropertiesWrapper);
    return content;
  }

  /**
   * Returns the cached title, or fetches site metadata and caches its Title. Two threads that miss
   * at the same time both fetch, and each returns its own fetched value while putIfAbsent keeps
   * only the first.
   */
  private String getSiteTitle(String parentUrl, String topParentSiteUrl) throws Exception {
    String siteTitle = siteTitlesCache.get(parentUrl);
    if(siteTitle != null) {
      return siteTitle;
    }
    Map<String, Object> metadata = client.getSiteMetadata(parentUrl, topParentSiteUrl);
    siteTitlesCache.putIfAbsent(parentUrl, siteTitle = (String)metadata.get("Title"));
    return siteTitle;
  }

  private ListSignature getListData(String origURI, String signature) throws JsonParseException, JsonMappingException, IOException {
    if (signature != null) {
      return mapper.readValue(signature, ListSignature.class);
    } else {
      return new ListSignature();
    }
  }
  
  /**
   * The token holds the list's change position and is null in signatures that fetchSite creates.
   */
  private String buildListLibrarySignature(String type, String topParentSiteUrl, String parentSiteUrl, String id,
                                    String token, String aclsHash) throws JsonProcessingException
  {
      ListSignature listSignature = new ListSignature();
      listSignature.setType(type);
      listSignature.setTopParentSiteUrl(topParentSiteUrl);
      listSignature.setParentUrl(parentSiteUrl);
      listSignature.setId(id);
      listSignature.setToken(token);
      listSignature.setACLsHash(aclsHash);
  
      return mapper.writeValueAsString(listSignature);
  }

  /**
   * Resolves the list's ID and parent site, fetches its metadata, decides whether it changed, and
   * asks the server for item changes since the stored token. Every returned item is queued with a
   * signature that carries the new token.
   */
  @SuppressWarnings("unchecked")
  private Content fetchList(String origURI, long oldLastModified, String signature)
      throws Exception {
    
    ListSignature listSignature = getListData(origURI, signature);
    String gui = listSignature.getId();
    String topParentSiteUrl = listSignature.getTopParentSiteUrl();
    String parentSiteUrl = listSignature.getParentUrl();
    String type = listSignature.getType();
    // A start link has no signature, so the ID and parent are null and must be derived from the
    // URL.
    if(gui == null || parentSiteUrl == null) {
      // it's not from an internal link - we have to match the patterns
      // to figure out what the listcollection URL is, and then get the ID
      // via that route
      Matcher matcher = null;
      if((matcher = validatePattern(LIST_PATTERN,origURI)) != null) {
        type = "GenericList";
      }
      if(matcher == null && (matcher = validatePattern(LIBRARY_PATTERN,origURI)) != null) {
        type = "DocumentLibrary";
      }
      if(matcher == null) {
        throw new Exception("The list URL: "+origURI+" does not match with any valid pattern");
      }
      parentSiteUrl = matcher.group(1)+matcher.group(2);
      gui = client.getListIdByUrl(parentSiteUrl,origURI);
    }
    parentSiteUrl = parentSiteUrl.endsWith("/") ? parentSiteUrl : parentSiteUrl + "/";
    // Without an inherited top parent, the parent site stands in as top parent.
    topParentSiteUrl = null == topParentSiteUrl ? parentSiteUrl : topParentSiteUrl;
    String siteTitle = getSiteTitle(parentSiteUrl, topParentSiteUrl);
    LOG.info("List found: {}, ID: {}, signature: {}", origURI, gui, signature);
    Map<String, Object> metadata = client.getListMetadata(parentSiteUrl, topParentSiteUrl, gui);
    metadata.put("parentwebtitle", siteTitle);
    String listBody = (String)metadata.get("Description");
    // Replaced by the ID that the list metadata returns, and that value is what the new signature
    // and the item signatures store.
    gui = (String)metadata.get("gui");
    if (listBody == null || listBody.isEmpty()) {
      listBody = "List/Library Body";
    }
    String listLastModified = (String)metadata.remove("Modified");
    long lastModified = -1;
    boolean invalidLastModified = listLastModified == null || listLastModified.isEmpty();
    if (invalidLastModified){
      LOG.info("List: {}, its last modified is null or empty, current system date will be used", origURI);
      lastModified = System.currentTimeMillis();
    } else {
      try {
        DateTime parseDateTime = listLastModifiedFormat.parseDateTime(listLastModified);
        lastModified = parseDateTime.toDate().getTime();
      } catch(Throwable e){
        LOG.error("Error while parsing list last modified. URL:" + origURI + ", with last modified value:" + listLastModified, e);
        lastModified = System.currentTimeMillis();
      }      
    }
    String token = listSignature.getToken();
    // The token from the previous crawl is sent, and the response token replaces it in the new
    // signature and in every item signature, so the next crawl of this list asks only for changes
    // after this one. Up to listItemsBatchSize items are requested.
    SinceTokenResponse listItemsByToken = client.getListItemChangesSinceToken(parentSiteUrl,gui,token,listItemsBatchSize);
    token = listItemsByToken.token;
    Content content = null;
    String newACLsHash = null;
    boolean aclsHaveChanged = false;
    // Get ACLs information
    if (securityTrimming){
        List<String> acls = (List<String>)metadata.get("acls_ss");
        newACLsHash = makeACLsHash((List<String>) metadata.get("acls_ss"));
        String oldACLsHash = listSignature.getACLsHash();
        if (null == oldACLsHash || null == newACLsHash || !newACLsHash.equals(oldACLsHash)){
          if (sharepointPropertiesWrapper.diagnosticMode) LOG.info("ACLs of {} have changed",origURI);
          aclsHaveChanged = true;
        }
    }
    boolean hasChanged = lastModified != oldLastModified || aclsHaveChanged;
    String newSignature = buildListLibrarySignature(type,topParentSiteUrl,parentSiteUrl,gui,token,newACLsHash);
    if (hasChanged){
      if (sharepointPropertiesWrapper.diagnosticMode) LOG.info("New or changed list: {}",origURI);
      content = new Content(origURI, lastModified, newSignature, listBody.getBytes());
    } else {
      content = new Content(origURI, oldLastModified, newSignature, "unmodified");
    }
    Map<String, SharepointListItemDocument> documents = listItemsByToken.documents;
    // A null document map is treated as empty.
    int size = documents != null ? documents.size() : 0;
    if (size > 0){
      for(String key : documents.keySet()){
        SharepointListItemDocument document = documents.get(key);
        String url = document.getUrl();
        // Each item URL is normalized through SharepointUtil using the item's ID before it is used
        // as a link.
        url = SharepointUtil.fixListItemUrl(url, document.getId());
        if (sharepointPropertiesWrapper.diagnosticMode) {
          LOG.info("Next list item URL: {}, type: {}, parent ID: {}, ID: {}, has attachment: {}",url,
                   document.getDocumentType(), gui, document.getId(), document.isHasAttachment());
        }
        // An item without an ID aborts the whole list fetch with an IOException, and the links
        // already added are lost with the Content.
        if (document.getId() == null){
          throw new IOException("Not list item ID");
        }
        // The item's own document type becomes its signature type, which is how fetch later tells
        // folders from list items. The list ID is stored as parentId and this list URL as
        // parentListUrl; the ACL hash is null so the first fetch counts as changed.
        String listItemSignature = buildListItemSignature(document.getDocumentType(), topParentSiteUrl, parentSiteUrl,
                                                          document.getId(), gui, token, origURI, null, document.isHasAttachment());
        content.addLinkMap(url, listItemSignature);
      }
    } else {
      if (sharepointPropertiesWrapper.diagnosticMode) LOG.info("No list items for {}",origURI);
    }
    SharepointUtil.addMetadataToContent(metadata, content, sharepointPropertiesWrapper);
    return content;
  }

  /**
   * Expects a non-null signature, since folders and items are reached only through list links.
   */
  private ListItemSignature getListItemData(String origURI, String signature) throws Exception {
    return mapper.readValue(signature, ListItemSignature.class);
  }

  private String buildListItemSignature(String type, String topParentSiteUrl, String parentSiteUrl, String id,
                                        String parentId, String token, String parentListUrl, String aclsHash,
                                        boolean attachment) throws JsonProcessingException {
    ListItemSignature listItemSignature = new ListItemSignature();
    listItemSignature.setType(type);
    listItemSignature.setTopParentSiteUrl(topParentSiteUrl);
    listItemSignature.setParentSiteUrl(parentSiteUrl);
    listItemSignature.setParentListUrl(parentListUrl);
    listItemSignature.setId(id);
    listItemSignature.setToken(token);
    listItemSignature.setParentId(parentId);
    listItemSignature.setACLsHash(aclsHash);
    listItemSignature.setAttachment(attachment);
    return mapper.writeValueAsString(listItemSignature);
  }

  /**
   * Shared by folders and list items. It takes a body (or derives one), rejects bodies outside the
   * size limits, detects changes by timestamp and ACL hash, optionally splits the body, and queues
   * one link per attachment when the signature's attachment flag is set.
   */
  @SuppressWarnings("unchecked")
  private Content fetchCommonListItem(String origURI, long oldLastModified, ListItemSignature listItemSignature, byte[] bodyContent)
          throws Exception {
    String topParentSiteUrl = listItemSignature.getTopParentSiteUrl();
    String parentSiteUrl = listItemSignature.getParentSiteUrl();
    String id = listItemSignature.getId();
    String parentId = listItemSignature.getParentId();
    String siteTitle = getSiteTitle(parentSiteUrl, topParentSiteUrl);
    // A null or empty ID is rejected with IllegalArgumentException before any item metadata is
    // requested.
    if (id == null || id.isEmpty()){
      throw new IllegalArgumentException("Invalid ID: "+id);
    }
    Map<String,Object> metadata = new HashMap<String,Object>();
    client.getListItemMetadata(parentSiteUrl, topParentSiteUrl, parentId, id, metadata);
    metadata.put("parentwebtitle", siteTitle);
    String newACLsHash = null;
    // Get ACLs information
    if (securityTrimming){
      newACLsHash = makeACLsHash((List<String>) metadata.get("acls_ss"));
    }
    // A null body, such as when the document download returned nothing, falls back to the
    // ows_Title bytes, or to the type plus " Body" when there is no title.
    if (bodyContent == null) {
      String title = (String)metadata.get("ows_Title");
      if(title != null) {
        bodyContent = title.getBytes();
      }
      else {
        String stringBodyContent = listItemSignature.getType() + " " + "Body";
        bodyContent = stringBodyContent.getBytes();            
      }
    }
    int contentLength = bodyContent.length;
    String newSignature = buildListItemSignature(listItemSignature.getType(), topParentSiteUrl, parentSiteUrl, id,
        parentId, listItemSignature.getToken(), listItemSignature.getParentListUrl(), newACLsHash, listItemSignature.isAttachment());
    // With the default limit of 4194304, a 5000000-byte body returns "Too large" with timestamp 0,
    // so no date comparison or attachment listing happens for it.
    if(maxSizeBytes > 0 && contentLength > maxSizeBytes){
      return new Content(origURI, 0, newSignature, "Too large");
    }
    if (contentLength < minSizeBytes) {
      return new Content(origURI, 0, newSignature, "Too small");
    }    
    // Items use their own timestamp format and the key "ows_Modified", with the same current-time
    // fallback as sites and lists.
    String listItemLastModified = (String)metadata.remove("ows_Modified");
    long lastModified = -1;
    boolean invalidLastModified = listItemLastModified == null || listItemLastModified.isEmpty();
    if (invalidLastModified){
      LOG.info("List item: {}, its last modified is null or empty, current system date will be used", origURI);
      lastModified = System.currentTimeMillis();
    } else {
      try {
        DateTime parseDateTime = listItemLastModifiedFormat.parseDateTime(listItemLastModified);
        lastModified = parseDateTime.toDate().getTime();
      } catch(Throwable e){
        LOG.error("Error while parsing list item last modified. URL:" + origURI + ", with last modified value:" + listItemLastModified, e);
        lastModified = System.currentTimeMillis();
      }
    }
    metadata.put("id", origURI);
    boolean aclsHaveChanged = false;
    if (securityTrimming){
      String oldACLsHash = listItemSignature.getACLsHash();
      if (null == oldACLsHash || null == newACLsHash || !newACLsHash.equals(oldACLsHash)){
        if (sharepointPropertiesWrapper.diagnosticMode) LOG.info("ACLs of {} have changed",origURI);
        aclsHaveChanged = true;
      }
    }
    Content content = null;
    boolean hasChanged = lastModified != oldLastModified || aclsHaveChanged;
    if (hasChanged){
      if (sharepointPropertiesWrapper.diagnosticMode) LOG.info("New or changed list item: {}",origURI);
      // Splitting needs a splitter that accepts this URL and a non-empty body. The result is a
      // "Container" Content created without the signature, whose embedded parts come from the
      // splitter.
      if(null != splitter && splitter.shouldSplit(origURI, null) && contentLength > 0) {
        content = new Content(origURI, lastModified, "Container");
        content.setEmbeddedContent(splitter.split(
            origURI, null, getSplitterInputStreamCallable(bodyContent), config.getFullConfig()));
      }
      else {
        content = new Content(origURI, lastModified, newSignature, bodyContent);
      }
    } else {
      content = new Content(origURI, oldLastModified, newSignature, "unmodified");
    }
    SharepointUtil.addMetadataToContent(metadata, content, sharepointPropertiesWrapper);
    // Attachment links are added even when the item itself is unchanged. Each link's signature has
    // type "Attachment" and reuses the item and list IDs, so fetchAttachment can load the parent
    // item's ACLs. The URLs are also stored as attachment_0_url_s, attachment_1_url_s and so on.
    if(listItemSignature.isAttachment()){
      if (sharepointPropertiesWrapper.diagnosticMode) LOG.info("Get attachment of List Item: {}",origURI);
      List<SharepointListItemDocument> attachmentsList = client.getAttachments(parentSiteUrl, parentId, id);
      int attachmentIdx = 0;
      for(SharepointListItemDocument attachment : attachmentsList){
        if (sharepointPropertiesWrapper.diagnosticMode) LOG.info("Next attachment: {}",attachment.getUrl());
        String attachmentSignature = buildListItemSignature("Attachment", topParentSiteUrl, parentSiteUrl, id, 
            parentId, listItemSignature.getToken(), listItemSignature.getParentListUrl(),
            null, false);
        content.addLinkMap(attachment.getUrl(), attachmentSignature);
        content.setString("attachment_" + attachmentIdx + "_url_s", attachment.getUrl());
        attachmentIdx++;
      }
    }
    return content;
  }
  
  /**
   * Folders have no downloadable body, so the body is the type plus " Body"; for type "Folder"
   * that gives "Folder Body".
   */
  private Content fetchFolder(String origURI, long oldLastModified, String signature)
      throws Exception {
    LOG.info("Folder found: {}, signature: {}", origURI, signature);
    ListItemSignature listItemSignature = getListItemData(origURI, signature);
    
    String bodyContent = listItemSignature.getType() + " " + "Body";
    Content content = fetchCommonListItem(origURI, oldLastModified, listItemSignature, bodyContent.getBytes());
    return content;
  }

  private Content fetchListItem(String origURI, long oldLastModified, String signature)
      throws Exception {
    LOG.info("List Item found: {}, signature: {}", origURI, signature);
    ListItemSignature listItemSignature = getListItemData(origURI, signature);
    // The size limit is passed to the client as well; a null result falls back to the title body
    // in fetchCommonListItem.
    byte[] byteArrayContent = client.getDocument(origURI, maxSizeBytes);    
    Content content = fetchCommonListItem(origURI, oldLastModified, listItemSignature, byteArrayContent);    
    return content;
  }

  /**
   * Sorts the caller's list in place, so the same ACLs in any order give the same value, and the
   * sorted order is what ends up in the metadata. It then gzips the concatenated UTF-8 bytes and
   * decodes the output as a UTF-8 string. The result is only ever compared for equality with the
   * previous value.
   */
  private static String makeACLsHash(List<String> acls) {
    if (null == acls) return null;
    Collections.sort(acls);
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try {
      GZIPOutputStream out = new GZIPOutputStream(buf);
      for(String acl : acls) out.write(acl.getBytes("UTF-8"));
      out.flush();
      out.close();
      return new String(buf.toByteArray(), "UTF-8");
    } catch (IOException e) {
      // IOException is rethrown unchecked, so callers need no handling for it.
      throw new RuntimeException(e);
    }
  }

  private ListItemSignature getAttachmentData(String origURI, String signature) throws Exception {
    return mapper.readValue(signature, ListItemSignature.class);
  }

  /**
   * Downloads the attachment and takes its ACLs and timestamp from the parent list item, using the
   * item and list IDs copied into the signature. Only acls_ss and id end up in the attachment's
   * metadata.
   */
  @SuppressWarnings("unchecked")
  private Content fetchAttachment(String origURI, long oldLastModified, String signature)
          throws Exception {
    LOG.info("Attachment found: {}, signature: {}", origURI, signature);
    ListItemSignature listItemSignature = getAttachmentData(origURI, signature);

    byte[] byteArrayContent = client.getDocument(origURI, maxSizeBytes);
    // A missing download is an error here, whereas list items fall back to their title.
    if (byteArrayContent == null) {
      throw new IllegalArgumentException("Non-existent attachment: " + origURI);
    }
    // we need the list item where this attachment is from to fetch its ACLs - those will be
    // used as this document's ACL list
    Map<String,Object> metadata = new HashMap<String,Object>();
    Map<String,Object> itemMetadata = new HashMap<String,Object>();
    client.getListItemMetadata(listItemSignature.getParentSiteUrl(), listItemSignature.getTopParentSiteUrl(), listItemSignature.getParentId(),
            listItemSignature.getId(), itemMetadata);
    String newACLsHash = null;
    // Get ACLs information
    if (securityTrimming){
        // Moved from the item's metadata into the attachment's metadata; with trimming off, the
        // attachment carries only its id field.
        List<String> acls = (List<String>)itemMetadata.remove("acls_ss");
        newACLsHash = makeACLsHash(acls);
        metadata.put("acls_ss", acls);
    }
    // The attachment flag is forced false, so the attachment is never treated as a list item with
    // attachments of its own.
    String newSignature = buildListItemSignature(listItemSignature.getType(), listItemSignature.getTopParentSiteUrl(), listItemSignature.getParentSiteUrl(), listItemSignature.getId(),
        listItemSignature.getParentId(), listItemSignature.getToken(), listItemSignature.getParentListUrl(), newACLsHash, false);

    int contentLength = byteArrayContent.length;
    if(maxSizeBytes > 0 && contentLength > maxSizeBytes){
      return new Content(origURI, 0, newSignature, "Too large");
    }
    if (contentLength < minSizeBytes) {
      return new Content(origURI, 0, newSignature, "Too small");
    }
    String listItemLastModified = (String)itemMetadata.remove("ows_Modified");
    long lastModified = -1;
    boolean invalidLastModified = listItemLastModified == null || listItemLastModified.isEmpty();
    if (invalidLastModified){
      LOG.info("List item: {}, its last modified is null or empty, current system date will be used", origURI);
      lastModified = System.currentTimeMillis();
    } else {
      try {
        DateTime parseDateTime = listItemLastModifiedFormat.parseDateTime(listItemLastModified);
        lastModified = parseDateTime.toDate().getTime();
      } catch(Throwable e){
        LOG.error("Error while parsing list item last modified. URL:" + origURI + ", with last modified value:" + listItemLastModified, e);
        lastModified = System.currentTimeMillis();
      }
    }
    Content content = null;
    boolean aclsHaveChanged = false;
    if (securityTrimming){
      String oldACLsHash = listItemSignature.getACLsHash();
      if (null == oldACLsHash || null == newACLsHash || !newACLsHash.equals(oldACLsHash)){
        if (sharepointPropertiesWrapper.diagnosticMode) LOG.info("ACLs of {} have changed",origURI);
        aclsHaveChanged = true;
      }
    }
    boolean hasChanged = lastModified != oldLastModified || aclsHaveChanged;

    if (hasChanged){
      if (sharepointPropertiesWrapper.diagnosticMode) LOG.info("New or changed attachment: {}",origURI);

      // Unlike list items there is no length check before splitting; only bodies below
      // minSizeBytes or above the maximum have already returned.
      if (null != splitter && splitter.shouldSplit(origURI, null)) {
        content = new Content(origURI, lastModified, "Container");
        content.setEmbeddedContent(splitter.split(
                origURI, null, getSplitterInputStreamCallable(byteArrayContent), config.getFullConfig()));
      } else {
        content = new Content(origURI, lastModified, newSignature, byteArrayContent);
      }
    } else {
      content = new Content(origURI, oldLastModified, newSignature, "unmodified");
    }
    metadata.put("id",origURI);
    SharepointUtil.addMetadataToContent(metadata, content, sharepointPropertiesWrapper);
    return content;
  }

  /**
   * Each call returns a new stream over the same array, so the splitter can read the body more
   * than once; the array is shared, not copied.
   */
  private Callable<InputStream> getSplitterInputStreamCallable(final byte[] content) {
    return new Callable<InputStream>() {
      @Override
      public InputStream call() throws Exception {
        return new ByteArrayInputStream(content);
      }
    };
  }

}
