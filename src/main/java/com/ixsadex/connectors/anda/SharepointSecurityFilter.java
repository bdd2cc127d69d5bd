/*
 * Builds a per-user search security filter for a Sharepoint datasource. buildSecurityFilter reads
 * the connector and LDAP trimming settings, derives an MD5 cache key, and checks an optional
 * instance-wide cache and a per-datasource cache before building anything. On a miss,
 * createSecurityFilter starts an LdapService, adds the user as a principal, and collects each
 * start link's groups. When Sharepoint trimming is on, it first looks the user up over the
 * Sharepoint REST list through getUserByName and SharepointXmlParser, then hands all principals to
 * an ACL processor. Both caches belong to this instance and are shared by all calls, while each
 * buildSecurityFilter call builds its own NTLM-authenticated HTTP client.
 */
package com.ixsadex.connectors.anda;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.SecurityFilter;
import com.ixsadex.connectors.security.AclProcessor;
import com.ixsadex.connectors.security.BasicAclProcessor;
import com.ixsadex.connectors.security.Principal;

import crawler.common.sharepoint.ldap.LdapService;
import crawler.common.sharepoint.service.UserGroupService;
import crawler.common.sharepoint.util.JCIFSNTLMSchemeFactory;
import crawler.common.sharepoint.util.SharepointUtil;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.User;
import crawler.fetch.impl.sharepoint.SharepointFetcher;

import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.KerberosSchemeFactory;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointSecurityFilter implements AndaSecurityFilter {

  /**
   * OData query path appended to the start link's scheme and authority; getFormattedUrl replaces
   * $$SPDOMAIN$$ and $$SPUSERNAME$$, and the filter keeps list entries whose upper-cased Account
   * contains the domain, a backslash and the user.
   */
  private static final String GET_USER_PROFILE_REST_URL = "/_vti_bin/listdata.svc/" +
    "UserInformationList?$filter=substringof(%27$$SPDOMAIN$$%5c$$SPUSERNAME$$%27%2Ctoupper(Account))" +
    "%20eq%20true";

  private transient Logger LOG = LoggerFactory.getLogger(SharepointSecurityFilter.class);
  /**
   * Per-datasource caches keyed by datasource id, each holding filters under the MD5 key of one
   * collection, LDAP URL and user; the map is synchronized so concurrent calls can add and remove
   * datasource entries.
   */
  private Map<String, Cache<String, SecurityFilter>> securityFilterCache =
    Collections.synchronizedMap(new HashMap<String, Cache<String, SecurityFilter>>());

  /**
   * Shared by every datasource, created lazily by the first call that enables it, and set back to
   * null when a call runs with the security filter cache disabled.
   */
  private Cache<String, SecurityFilter> globalSecurityFilterCache;

  /**
   * Schemes offered to every client this instance builds; NTLM is handled by
   * JCIFSNTLMSchemeFactory rather than HttpClient's own NTLM factory.
   */
  private Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
      .register(AuthSchemes.NTLM, new JCIFSNTLMSchemeFactory())
      .register(AuthSchemes.BASIC, new BasicSchemeFactory())
      .register(AuthSchemes.DIGEST, new DigestSchemeFactory())
      .register(AuthSchemes.SPNEGO, new SPNegoSchemeFactory())
      .register(AuthSchemes.KERBEROS, new KerberosSchemeFactory())
      .build();

  /**
   * Returns a cached filter for the user when one exists, otherwise builds and stores one; a
   * failure anywhere in that path triggers one uncached rebuild, and if that also fails the fixed
   * filter "-*:*" is returned instead of an exception.
   */
  public SecurityFilter buildSecurityFilter(DataSource datasource, String user, Cache<String, SecurityFilter>
      cache) {

    String datasourceId = datasource.getId();

    // Sharepoint config
    String username = (String) datasource.getString("f.username");
    String password = (String) datasource.getString("f.password");
    String domain = (String) datasource.getString("f.domain");
    boolean avoidSslHostnameVerification =
        datasource.getBoolean("f.avoid_ssl_hostname_verification");

    List<String> startLinks = (List<String>) datasource.getProperty("startLinks");
    boolean diagnosticMode = datasource.getBoolean("diagnosticMode", false);
    boolean enableHttpHeadersDebugging = datasource.getBoolean("f.enable_http_headers_debugging", false);
    boolean removePrePendedIds = datasource.getBoolean("f.remove_prepended_ids", true);
    boolean logSoapMessages = datasource.getBoolean("f.log_sharepoint_xml", false);
    boolean replaceInvalidXmlEntities =
        datasource.getBoolean("f.replace_invalid_xml_entities", false);

    // LDAP config
    Map<String, Object> securityTrimmingContainer = (Map<String, Object>) datasource.getProperty("enable_security_trimming");
    // Trimming counts as on whenever the datasource carries the enable_security_trimming map;
    // without it the LDAP settings keep the defaults below.
    boolean securityTrimming = securityTrimmingContainer != null;
    boolean spSecurityTrimming = true;
    String ldapHost = null;
    int ldapPort = -1;
    String ldapReadGroupType = null;
    String ldapSearchBase = null;
    boolean useSsl = false;
    boolean enableSecurityFilterCache = true;
    boolean enableGlobalSecurityFilterCache = false;
    long cacheMaxSize = 1000;
    long cacheExpirationTime = 7200; // In seconds

    if (securityTrimming) {
      // A missing Sharepoint trimming flag means on.
      spSecurityTrimming = securityTrimmingContainer.get("f.enable_sharepoint_security_trimming") != null
        ? (Boolean) securityTrimmingContainer.get("f.enable_sharepoint_security_trimming") : true;
      ldapHost = (String) securityTrimmingContainer.get("f.ldap_host");
      ldapPort = (Integer) securityTrimmingContainer.get("f.ldap_port");
      ldapReadGroupType = (String) securityTrimmingContainer.get("f.ldap_read_groups_type");
      ldapSearchBase = (String) securityTrimmingContainer.get("f.ldap_search_base");
      useSsl = (Boolean) securityTrimmingContainer.get("f.ldap_use_ssl");
      // A missing security filter cache flag means on, and a missing global cache flag means off.
      enableSecurityFilterCache = securityTrimmingContainer.get("f.security_filter_cache") == null
        ? true : (Boolean) securityTrimmingContainer.get("f.security_filter_cache");
      enableGlobalSecurityFilterCache = securityTrimmingContainer.get("f.global_security_filter_cache") != null
        ? (Boolean) securityTrimmingContainer.get("f.global_security_filter_cache") : false;
      // Going through String.valueOf accepts an Integer, Long or numeric String for the size and
      // for the expiration in seconds.
      cacheMaxSize = Long.valueOf(String.valueOf(securityTrimmingContainer.get("f.cache_max_size")));
      cacheExpirationTime = Long.valueOf(String.valueOf(securityTrimmingContainer.get("f.cache_expiration_time")));
    }

    String protocol = useSsl ? "ldaps://" : "ldap://";
    String ldapUrl = protocol + ldapHost + ":" + ldapPort;

    // Cache configuration
    String key = datasource.getCollection() + "_" + ldapUrl + "_" + user;
    // Hashing gives a fixed 32-character hex key whatever the lengths of the collection, URL and
    // user name.
    try {
      key = toMd5(key);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }

    // Double-checked creation under this instance's lock means concurrent first calls build only
    // one global cache; a global hit returns before any HTTP client is built.
    if (enableGlobalSecurityFilterCache) {
      if (null == globalSecurityFilterCache) {
        synchronized (this) {
          if (null == globalSecurityFilterCache) {
            globalSecurityFilterCache = CacheBuilder.newBuilder()
              .maximumSize(cacheMaxSize)
              .expireAfterWrite(cacheExpirationTime, TimeUnit.SECONDS)
              .build();
          }
        }
      }

      SecurityFilter sf = globalSecurityFilterCache.getIfPresent(key);
      if (null != sf) {
        return sf;
      }
    }

    // The workstation is null, and AuthScope.ANY offers these credentials to whichever host
    // challenges, including every start link host.
    NTCredentials ntCredentials = new NTCredentials(username, password, null, domain);
    CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    credentialsProvider.setCredentials(AuthScope.ANY, ntCredentials);

    // NoopHostnameVerifier accepts any certificate host name, while trust still comes from the
    // system default SSL context.
    SSLConnectionSocketFactory socketFactory = (avoidSslHostnameVerification) ?
      new SSLConnectionSocketFactory(SSLContexts.createSystemDefault(), NoopHostnameVerifier.INSTANCE) :
      SSLConnectionSocketFactory.getSocketFactory();

    PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(RegistryBuilder
      .<ConnectionSocketFactory>create()
      .register("http", PlainConnectionSocketFactory.getSocketFactory())
      .register("https", socketFactory)
      .build());
    manager.setDefaultMaxPerRoute(1000);
    manager.setMaxTotal(5000);

    HttpClientBuilder httpClientBuilder = HttpClients.custom()
      .setConnectionManager(manager)
      .setUserAgent("Mozilla/5.0")
      .setDefaultAuthSchemeRegistry(authSchemeRegistry)
      .setDefaultCredentialsProvider(credentialsProvider);

    CloseableHttpClient httpClient = httpClientBuilder.build();
    // The timeout defaults to 600000 when unset; the wrapper carries it with every other setting
    // that LdapService, UserGroupService and SharepointUtil read.
    long servicesTimeout = datasource.getLong("f.sharepoint_services_timeout", 600000);

    SharepointPropertiesWrapper sharepointPropertiesWrapper =
      new SharepointPropertiesWrapper(username, password, domain, avoidSslHostnameVerification,
        servicesTimeout, securityTrimming, spSecurityTrimming, startLinks.toArray(new String[startLinks.size()]), diagnosticMode,
        logSoapMessages, replaceInvalidXmlEntities, ldapHost, ldapPort, ldapReadGroupType, ldapSearchBase, useSsl,
        enableHttpHeadersDebugging, removePrePendedIds);

    // Header logging is switched on only for this build and switched off again in the finally
    // block.
    try {
      // Enable HTTP headers debugging
      SharepointUtil.enableHttpHeadersLogs(sharepointPropertiesWrapper);

      SecurityFilter securityFilter = null;
      if (enableSecurityFilterCache) {
        Cache<String, SecurityFilter> datasourceCache = securityFilterCache.get(datasourceId);

        // A freshly created datasource cache is empty, so the lookup is skipped and the filter is
        // built straight away.
        if (datasourceCache == null) {
          datasourceCache = CacheBuilder.newBuilder()
            .maximumSize(cacheMaxSize)
            .expireAfterWrite(cacheExpirationTime, TimeUnit.SECONDS)
            .build();

          securityFilterCache.put(datasourceId, datasourceCache);
        } else {
          securityFilter = datasourceCache.getIfPresent(key);
        }

        // A new filter is stored under the same key in the global cache (when enabled) and in the
        // datasource cache, so a later call finds it in either.
        if (securityFilter == null) {
          securityFilter = createSecurityFilter(httpClient, sharepointPropertiesWrapper, user);
          if (enableGlobalSecurityFilterCache) {
            globalSecurityFilterCache.put(key, securityFilter);
          }
          datasourceCache.put(key, securityFilter);
        }
      } else {
        // With caching off, this datasource's cache is dropped and the global cache is cleared for
        // all datasources, so re-enabling caching starts from empty caches.
        Cache<String, SecurityFilter> datasourceCache = securityFilterCache.get(datasourceId);
        if (datasourceCache != null) {
          datasourceCache.cleanUp();
          securityFilterCache.remove(datasourceId);
        }

        if (globalSecurityFilterCache != null) {
          synchronized (this) {
            if (globalSecurityFilterCache != null) {
              globalSecurityFilterCache.cleanUp();
              globalSecurityFilterCache = null;
            }
          }
        }
        securityFilter = createSecurityFilter(httpClient, sharepointPropertiesWrapper, user);
      }

      LOG.info("Security filter for user: {} = {}", user, securityFilter.getFilter());
      return securityFilter;
    } catch (Exception e) {
      LOG.error("Error on Sharepoint security trimming", e);
      try {
        return createSecurityFilter(httpClient, sharepointPropertiesWrapper, user);
      } catch (Exception e1) {
        LOG.error("Error when creating security filter", e);
        return new SecurityFilter("-*:*");
      }
    } finally {
      // Disable HTTP headers debugging
      if (sharepointPropertiesWrapper != null) {
        // Runs after each return above, including the fallback ones.
        SharepointUtil.disableHttpHeadersLogs(sharepointPropertiesWrapper);
      }
    }
  }

  @Override
  public String getTypeName() {
    return "sharepoint";
  }

  /**
   * Domain and user are upper-cased to match the toupper(Account) comparison in the OData filter.
   * Only protocol, host and port are kept, so the path of the start link is dropped.
   */
  private String getFormattedUrl(URL startLinkUrl, String domain, String queryUser) {
    return startLinkUrl.getProtocol() + "://" + startLinkUrl.getAuthority() + GET_USER_PROFILE_REST_URL
        .replace("$$SPDOMAIN$$", domain.toUpperCase())
        .replace("$$SPUSERNAME$$", queryUser.toUpperCase());
  }
  /**
   * Queries the user list of the start link's site; a non-200 status, a null parse result or any
   * thrown error falls through to a user built from the given names.
   */
  private User getUserByName(String startLink, CloseableHttpClient httpClient, String queryUser, String domain,
                             boolean diagnosticMode) throws Exception {
    URL startLinkUrl = new URL(startLink);

    HttpGet request = new HttpGet(getFormattedUrl(startLinkUrl, domain, queryUser));
    HttpEntity entity = null;
    InputStream entityContentStream = null;
    try {
      HttpResponse httpResponse = httpClient.execute(request);
      entity = httpResponse.getEntity();
      int status = httpResponse.getStatusLine().getStatusCode();

      if (status == HttpStatus.SC_OK) {
        entityContentStream = entity.getContent();

        User user = SharepointXmlParser.getUserFromXml(entityContentStream, domain);
        if (user != null) {
          if (diagnosticMode) {
            LOG.info("User found: {}", user);
          }
          return user;
        }
      }
    } catch (Throwable e) {
      LOG.error("HTTP GET request error", e);
    } finally {
      // Closing the stream and consuming the entity lets the pooled connection be reused before it
      // is released to the manager.
      if (entityContentStream != null) {
        entityContentStream.close();
      }
      if (entity != null) {
        EntityUtils.consume(entity);
      }
      request.releaseConnection();
    }

    // Try with the plain username
    User user = new User();
    // Example: domain "corp" and user "jdoe" give name and loginName "CORP\jdoe" and nameInAcl
    // "SP_ALLOW_USER_CORP\jdoe"; only the domain is upper-cased.
    user.name = domain.toUpperCase() + "\\" + queryUser;
    user.loginName = user.name;
    user.nameInAcl = "SP_ALLOW_USER_" + user.name;

    return user;
  }

  /**
   * Builds the filter without any cache, from the user principal plus, for each start link, the
   * groups LdapService finds, optionally resolved through Sharepoint.
   */
  private SecurityFilter createSecurityFilter(CloseableHttpClient httpClient, SharepointPropertiesWrapper
      sharepointPropertiesWrapper, String queryUser) throws Exception {

    LdapService service = new LdapService(sharepointPropertiesWrapper);
    service.init();

    List<Principal> entitlements = new ArrayList<>();
    // The user principal is always first; for example, domain "corp" and user "jdoe" give
    // "CORP\JDOE" of type USER.
    entitlements.add(new Principal(sharepointPropertiesWrapper.domain.toUpperCase() + "\\" + queryUser.toUpperCase(),
        "USER"));

    for (String startLink : sharepointPropertiesWrapper.startLinks) {
      Matcher matcher = null;
      // List and library URLs are cut down to the concatenation of their first two capture groups;
      // other start links are used as given.
      if ((matcher = SharepointFetcher.validatePattern(SharepointFetcher.LIST_PATTERN, startLink)) != null) {
        // Processing a list page
        startLink = matcher.group(1) + matcher.group(2);
      } else if ((matcher = SharepointFetcher.validatePattern(SharepointFetcher.LIBRARY_PATTERN, startLink)) != null) {
        startLink = matcher.group(1) + matcher.group(2);
      }

      User user = null;
      // Each link's UserGroupService replaces the previous one on the shared LdapService before
      // findAllGroups runs, so groups resolve against the current link; with Sharepoint trimming
      // off, user stays null.
      if (sharepointPropertiesWrapper.spSecurityTrimming) {
        UserGroupService userGroupService = new UserGroupService(SharepointUtil.fixServiceURL(startLink),
            sharepointPropertiesWrapper);
        userGroupService.init();
        service.setUserGroupService(userGroupService);

        user = getUserByName(startLink, httpClient, queryUser, sharepointPropertiesWrapper.domain,
            sharepointPropertiesWrapper.diagnosticMode);
      }

      List<Group> groups = service.findAllGroups(user, queryUser, sharepointPropertiesWrapper.spSecurityTrimming);
      // Group names are upper-cased, and a group returned for several start links is added once
      // per link.
      for (Group group : groups) {
        String name = group.nameInAcl.toUpperCase();
        entitlements.add(new Principal(name, "GROUP"));
      }
    }

    // Converts the collected user and group principals into the search filter
    AclProcessor aclProcessor = new BasicAclProcessor("acls_ss", "SP");
    return aclProcessor.buildSearchFilter(entitlements);
  }

  /**
   * Hex-encodes the MD5 digest of the key's default-charset bytes; masking with 0xff keeps
   * negative bytes as two digits (byte -1 becomes "ff"), giving 32 characters in all.
   */
  public String toMd5(String key) throws NoSuchAlgorithmException {
    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
    messageDigest.update(key.getBytes());
    byte[] digest = messageDigest.digest();
    StringBuffer stringBuffer = new StringBuffer();
    for (byte bytes : digest) {
      stringBuffer.append(String.format("%02x", bytes & 0xff));
    }
    return stringBuffer.toString();
  }
}
