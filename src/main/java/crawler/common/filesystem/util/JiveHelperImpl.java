/*
 * Presents a remote REST content API to a crawler as a read-only filesystem. The base URL and any
 * paged listing URL containing startIndex are directories, and every other URL is a file whose
 * bytes are the JSON content.text field. One of the setConfiguration overloads must run before
 * init, which builds the pooled HTTP client that executeGet uses with preemptive Basic auth for
 * every request. Parsed JSON is kept per URL in a shared synchronized cache, so exists,
 * getDirectoryListing, getLength, getMetadata and read usually need one fetch per URL between
 * them. Metadata turns JSON fields into "_s"-suffixed keys and derives an acl_ss value from
 * visibility, and buildSecurityFilter builds the matching per-user query filter.
 */
package crawler.common.filesystem.util;

import com.google.gson.Gson;

import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.FS.Metadata;
import crawler.common.filesystem.FSException;
import crawler.common.util.LRUCache;

import crawlercommons.fetcher.http.UserAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one HTTP client, one credentials provider and one content cache for the whole crawl; the
 * cache and client are shared by all crawler threads.
 */
public class JiveHelperImpl implements JiveHelper{
  private static final Logger LOG = LoggerFactory.getLogger(JiveHelperImpl.class);
  /**
   * Joined with CONTENTS_PATH, this forms the root listing endpoint that getDirectoryListing
   * appends to the base URL and isDirectory compares against.
   */
  private static final String API_PATH = "/api/core/v3";
  private static final String CONTENTS_PATH = "/contents";
  private static final String PEOPLE_PATH = "/people";
  private static final String EMAIL_PATH = "/email";
  /**
   * Any URL containing this text counts as a listing page, in both isDirectory and exists.
   */
  private static final String START_INDEX_QUERY_PARAM = "startIndex";
  private static final String LINKS_PROPERTY = "links";
  private static final String NEXT_PROPERTY = "next";
  private static final String LIST_PROPERTY = "list";
  private static final String RESOURCES_PROPERTY = "resources";
  private static final String SELF_PROPERTY = "self";
  private static final String REF_PROPERTY = "ref";
  private static final String UPDATED_PROPERTY = "updated";
  private static final String CONTENT_PROPERTY = "content";
  private static final String TEXT_PROPERTY = "text";
  private static final String AUTHOR_PROPERTY = "author";
  private static final String DISPLAY_NAME_PROPERTY = "displayName";
  private static final String VISIBILITY_PROPERTY = "visibility";
  private static final String VISIBILITY_ALL_PROPERTY = "all";
  private static final String VISIBILITY_PEOPLE_PROPERTY = "people";
  private static final String VISIBILITY_GROUP_PROPERTY = "place";
  private static final String USERS_PROPERTY = "users";
  private static final String PARENT_PLACE_PROPERTY = "parentPlace";
  private static final String NAME_PROPERTY = "name";
  private static final String MEMBERS_PROPERTY = "members";
  private static final String GROUP_PROPERTY = "group";
  private static final String GROUP_TYPE_PROPERTY = "groupType";
  private static final String ALL_PROPERTY = "all";
  private static final String URI_PROPERTY = "uri";
  private static final String ID_PROPERTY = "id";
  /**
   * Appended to every exported metadata key except the ACL field, so "type" is stored as "type_s".
   */
  private static final String SOLR_SUFFIX = "_s";
  private static final String JIVE_DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
  /**
   * Written as a metadata key by handleVisibility and queried by buildSecurityFilter, so both
   * sides must use the same name.
   */
  public static final String ACL_SS_FIELD = "acl_ss";
  public static final String UNDERSCORE = "_";
  /**
   * OPEN and MEMBER_ONLY groups map to the "all" ACL value, while PRIVATE and SECRET groups map to
   * their underscored name.
   */
  public static final String OPEN_GROUP = "OPEN";
  public static final String MEMBERS_ONLY_GROUP = "MEMBER_ONLY";
  public static final String PRIVATE_GROUP = "PRIVATE";
  public static final String SECRET_GROUP = "SECRET";
  /**
   * SimpleDateFormat keeps internal state and this one instance is shared, so stringDateToLong
   * locks on it around each parse.
   */
  private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(JIVE_DATE_FORMAT_PATTERN);
  private Map<String, String> config;
  private String baseURL;
  private String username;
  private String password;
  private CredentialsProvider credentialsProvider;
  private Gson objectMapper = new Gson();
  private UserAgent userAgent;
  private CloseableHttpClient client;
  private int timeoutMS;
  /**
   * Maps a URL to its parsed JSON. A listing page is instead stored as a map whose "next" key
   * holds its String[] of children. The synchronized wrapper guards single calls only, so two
   * threads can both miss and both fetch the same URL.
   */
  private Map<String, Map<String, Object>> contentCache = Collections.synchronizedMap(new LRUCache(2000));
  /**
   * Sizes the per-route connection limit in init.
   */
  private int threadCount;

   /* (non-Javadoc)
   * @see crawler.common.filesystem.util.JiveHelper#setConfiguration(crawler.common.config.CrawlConfig.View)
   */
  @Override
public void setConfiguration(CrawlConfig.View config){
    // The first global start link becomes the root directory and the prefix of every API path
    // built here.
    baseURL = config.getGlobalStringArray("startLinks")[0];
    username = config.getString("username");
    password = config.getString("password");
    // Used as the connect, socket and pool-wait timeout alike.
    timeoutMS = config.getInteger("timeoutMS");
    threadCount = config.getThreadCount();

    // A non-null map also serves as the marker that init checks to confirm a configuration was
    // applied.
    this.config = new HashMap<>();
    this.config.put("userAgentName", config.getString("userAgentName"));
    this.config.put("userAgentEmail", config.getString("userAgentEmail"));
    this.config.put("userAgentWebAddr", config.getString("userAgentWebAddr"));
  }

  /* (non-Javadoc)
  * @see crawler.common.filesystem.util.JiveHelper#setConfiguration(java.util.Map)
  */
 @Override
public void setConfiguration(Map<String, Object> config) {

   // This overload expects startLinks as one String and timeoutMS as an Integer. A missing timeout
   // fails on unboxing, and a value of another boxed type fails the cast.
   baseURL = (String) config.get("startLinks");
   username = (String) config.get("username");
   password = (String) config.get("password");
   timeoutMS = (int) config.get("timeoutMS");
   // With one thread, the pool allows 3 connections per route.
   threadCount = 1;


    this.config = new HashMap<>();
    this.config.put("userAgentName", (String) config.get("userAgentName"));
    this.config.put("userAgentEmail", (String) config.get("userAgentEmail"));
    this.config.put("userAgentWebAddr", (String) config.get("userAgentWebAddr"));
 }

  /* (non-Javadoc)
   * @see crawler.common.filesystem.util.JiveHelper#init()
   */
  @Override
public void init(){
    // Neither setConfiguration overload has run yet, so there is nothing to build from.
    if(config == null){
      throw new RuntimeException("Configuration not found");
    }

    // The credentials are stored under AuthScope.ANY so that executeGet can look them up without
    // knowing the host.
    credentialsProvider = this.getCredentialsProvider(username, password);
    userAgent = new UserAgent(config.get("userAgentName"), config.get("userAgentEmail"), config.get("userAgentWebAddr"));

    // Registers plain and TLS socket factories. TLS uses the system default SSL context and
    // browser-compatible hostname checks.
    PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
        RegistryBuilder.<ConnectionSocketFactory>create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory())
            .register("https", new SSLConnectionSocketFactory(SSLContexts
                    .createSystemDefault(),
                new BrowserCompatHostnameVerifier()))
            .build());
    // Two connections above the thread count. For example, 4 crawler threads give 6 concurrent
    // connections to the same host.
    manager.setDefaultMaxPerRoute(threadCount+2);

    // Applies the one timeout to connecting, reading and waiting for a pooled connection, and
    // prefers Digest, then NTLM, then Basic when challenged.
    RequestConfig defaultRequestConfig = RequestConfig.custom()
        .setCookieSpec(CookieSpecs.BEST_MATCH)
        .setExpectContinueEnabled(true)
        .setStaleConnectionCheckEnabled(true)
        .setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.DIGEST, AuthSchemes.NTLM, AuthSchemes.BASIC))
        .setSocketTimeout(this.timeoutMS)
        .setConnectTimeout(this.timeoutMS)
        .setConnectionRequestTimeout(this.timeoutMS)
        .build();

    // With automatic retries disabled, a failed request reaches the caller once, either as a
    // status code or as an exception.
    HttpClientBuilder builder = HttpClients.custom()
        .setConnectionManager(manager)
        .setUserAgent(userAgent.getUserAgentString())
        .setDefaultCookieStore(new BasicCookieStore())
        .setDefaultRequestConfig(defaultRequestConfig)
        .disableAutomaticRetries();

    client = builder.build();
  }

  /**
   * Creates new credentials provider from user credentials
   * @param username - login username
   * @param password - login password
   * @return - credentials provider for given user credentials
   */
  private CredentialsProvider getCredentialsProvider(String username, String password) {
    CredentialsProvider provider = new BasicCredentialsProvider();
    UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(
            username, password);
    // AuthScope.ANY matches any host, port and realm.
    provider.setCredentials(AuthScope.ANY, credentials);
    return provider;
  }

  /* (non-Javadoc)
   * @see crawler.common.filesystem.util.JiveHelper#close()
   */
  @Override
public synchronized void close() throws FSException{
    // Close failures are only logged, so the cache is still cleared afterwards.
    if (null != client) {
      try {
        client.close();
      } catch (Throwable t) {
        LOG.warn("Failed to close the http client", t);
      }
    }

    if (null != contentCache) {
      contentCache.clear();
    }
  }

  /* (non-Javadoc)
   * @see crawler.common.filesystem.util.JiveHelper#exists(java.lang.String)
   */
  @Override
public boolean exists(String url)
      throws FSException {
    try {
      // A cache hit of either shape counts as existing, with no request.
      Map<String, Object> content = contentCache.get(url);
      if (content == null) {
        LOG.debug("URL not cached: " + url);
        // For the base URL the container stays null, so executeGet does not read the body and only
        // the status matters.
        StringBuffer stringBuffer = null;
        if (!url.equals(this.baseURL)) {
          stringBuffer = new StringBuffer();
        }
        int statusCode = executeGet(url, null, stringBuffer);
        if (statusCode == 200) {
          // The base URL is never cached because its body was not read.
          if (!url.equals(this.baseURL)) {
            LOG.debug("caching url: " + url);
            contentCache.put(url, (Map<String, Object>) objectMapper.fromJson(stringBuffer.toString(), Map.class));
          }
          // For a listing page, the parsed JSON just stored is replaced by a map holding the
          // children array under "next", the shape getDirectoryListing reads back. Each child item
          // is also cached on the way.
          if (url.contains(START_INDEX_QUERY_PARAM)) {
            LOG.debug("caching directory URL: " + url);
            String[] childs = getContentURLAndCache(stringBuffer);
            Map<String, Object> childsMap = new HashMap<>();
            childsMap.put(NEXT_PROPERTY, childs);
            contentCache.put(url, childsMap);
          }
          return true;
        } else {
          return false;
        }
      } else {
        LOG.debug("exists - Content cached, no request needed, for url: " + url);
        return true;
      }
    } catch (Throwable t) {
      LOG.info("Error", t);
      return false;
    }
  }

  /* (non-Javadoc)
   * @see crawler.common.filesystem.util.JiveHelper#getDirectoryListing(java.lang.String)
   */
  @Override
public String[] getDirectoryListing(String url)
      throws FSException {
    try {
      // The API contents path is appended to any URL lacking it, so the base URL resolves to the
      // root listing at base + /api/core/v3/contents.
      if (!url.contains(API_PATH + CONTENTS_PATH)) {
        url = url + API_PATH + CONTENTS_PATH;
      }
      Map<String, Object> content = contentCache.get(url);
      if (content != null) {
        LOG.debug("getDirectoryListing - Content cached, no request needed, for url: " + url);
        // The cached listing entry comes from exists, which stores the children under "next".
        String[] childs = (String[]) ((String[]) content.get(NEXT_PROPERTY));
        return childs;
      } else {
        StringBuffer stringBuffer = new StringBuffer();
        int statusCode = executeGet(url, null, stringBuffer);
        if (statusCode == 200) {
          // A listing fetched here caches its child items but not the listing itself.
          return getContentURLAndCache(stringBuffer);
        } else {
          LOG.info("HTTP status: " + statusCode + "; error: " + stringBuffer.toString());
        }
      }
    } catch (Throwable t) {
      LOG.info("Error", t);
    }

    // Non-200 responses and any errors both yield an empty listing rather than an exception.
    return new String[0];
  }

  /* (non-Javadoc)
   * @see crawler.common.filesystem.util.JiveHelper#getLastModified(java.lang.String)
   */
  @Override
public long getLastModified(String url)
      throws FSException {
    try {
      // Directories report 0, the same value used for errors.
      if (isDirectory(url)) {
        return 0;
      }

      Map<String, Object> content = contentCache.get(url);
      if (content == null) {
        StringBuffer stringBuffer = new StringBuffer();
        int statusCode = executeGet(url, null, stringBuffer);
        if (statusCode == 200) {
          LOG.debug("caching url: " + url);
          Map<String, Object> contentMap = (Map<String, Object>) objectMapper.fromJson(stringBuffer.toString(), Map.class);
          contentCache.put(url, contentMap);
          // The "updated" string is parsed with the class pattern; a missing or unparseable value
          // gives 0.
          return stringDateToLong((String) contentMap.get(UPDATED_PROPERTY));
        } else {
          LOG.info("HTTP status: " + statusCode + "Error:" + stringBuffer.toString());
          return 0;
        }
      } else {
        LOG.debug("getLastModified - Content cached, no request needed, for url: " + url);
        return stringDateToLong((String) content.get(UPDATED_PROPERTY));
      }
    } catch (Throwable t) {
      LOG.info("Error", t);
      return 0;
    }
  }

  /* (non-Javadoc)
   * @see crawler.common.filesystem.util.JiveHelper#getLength(java.lang.String)
   */
  @Override
public int getLength(String url)
      throws FSException {
    // The length is the byte count of content.text in the platform default charset. For example,
    // "héllo" is 6 bytes in UTF-8.
    try {
      if (isDirectory(url)) {
        return 0;
      }

      Map<String, Object> content = contentCache.get(url);
      if (content == null) {
        StringBuffer stringBuffer = new StringBuffer();
        int statusCode = executeGet(url, null, stringBuffer);
        if (statusCode == 200) {
          LOG.debug("caching url: " + url);
          Map<String, Object> contentMap = (Map<String, Object>) objectMapper.fromJson(stringBuffer.toString(), Map.class);
          contentCache.put(url, contentMap);
          return ((String)((Map<String, Object>)contentMap.get(CONTENT_PROPERTY)).get(TEXT_PROPERTY)).getBytes().length;
        } else {
          LOG.info("HTTP status: " + statusCode + "; error: " + stringBuffer.toString());
          return 0;
        }
      } else {
        LOG.debug("getLength - Content cached, no request needed, for url: " + url);
        return ((String)((Map<String, Object>)content.get(CONTENT_PROPERTY)).get(TEXT_PROPERTY)).getBytes().length;
      }
    } catch (Throwable t) {
      LOG.info("Error", t);
      return 0;
    }
  }

  /* (non-Javadoc)
   * @see crawler.common.filesystem.util.JiveHelper#getMetadata(java.lang.String)
   */
  @Override
public Map<String, Metadata> getMetadata(String url)
      throws FSException {

    // Stays empty for directories, non-200 responses and errors.
    Map<String, Metadata> response = Collections.emptyMap();
    try {
      StringBuffer stringBuffer = new StringBuffer();
      if (isDirectory(url)) {
        return Collections.emptyMap();
      }

      Map<String, Object> content = contentCache.get(url);
      if (content == null) {
        int statusCode = executeGet(url, null, stringBuffer);
        if (statusCode == 200) {
          LOG.debug("caching url: " + url);
          Map<String, Object> contentMap = (Map<String, Object>) objectMapper.fromJson(stringBuffer.toString(), Map.class);
          contentCache.put(url, contentMap);
          // The body is parsed twice, once for the cache and once inside getMetadataFromJson.
          response = getMetadataFromJson(stringBuffer);
        } else {
          LOG.info("HTTP status: " + statusCode + "; error: " + stringBuffer.toString());
        }
      } else {
        LOG.debug("getMetadata - Content cached, no request needed, for url: " + url);
        response = getMetadataFromMap(content);
      }
    } catch (Throwable t) {
      LOG.info("Error", t);
    }

    return response;
  }

  /* (non-Javadoc)
   * @see crawler.common.filesystem.util.JiveHelper#read(java.lang.String)
   */
  @Override
public byte[] read(String url)
      throws FSException {
    // The buffer is sized by getLength, which caches the response, so the following read is
    // normally served from the cache. On any failure the length is 0 and an empty array is
    // returned.
    int length = getLength(url);
    byte[] response = new byte[length];
    this.read(url, response);
    return response;
  }

  /* (non-Javadoc)
   * @see crawler.common.filesystem.util.JiveHelper#read(java.lang.String, byte[])
   */
  @Override
public void read(String url, byte[] bytes)
      throws FSException {
    try {
      if (isDirectory(url)) {
        return;
      }
      Map<String, Object> content = contentCache.get(url);
      if (content == null) {
        StringBuffer stringBuffer = new StringBuffer();
        int statusCode = executeGet(url, null, stringBuffer);
        if (statusCode == 200) {
          LOG.debug("caching url: " + url);
          Map<String, Object> contentMap = (Map<String, Object>) objectMapper.fromJson(stringBuffer.toString(), Map.class);
          contentCache.put(url, contentMap);
          String data = (String)((Map<String, Object>) contentMap.get(CONTENT_PROPERTY)).get(TEXT_PROPERTY);
          // Copies exactly bytes.length bytes from the start of the encoded text. A longer array
          // makes arraycopy throw before copying anything, and the error is only logged.
          System.arraycopy(data.getBytes(), 0, bytes, 0, bytes.length);
        } else {
          LOG.info("HTTP status: " + statusCode + "; error: " + stringBuffer.toString());
        }
      } else {
        LOG.debug("Content cached, no request needed, for url: " + url);
        String data = (String)((Map<String, Object>) content.get(CONTENT_PROPERTY)).get(TEXT_PROPERTY);
        System.arraycopy(data.getBytes(), 0, bytes, 0, bytes.length);
      }
    } catch (Throwable t) {
      LOG.info("Error", t);
    }
  }

  /* (non-Javadoc)
   * @see crawler.common.filesystem.util.JiveHelper#isDirectory(java.lang.String)
   */
  @Override
public boolean isDirectory(String url)
      throws FSException {
    // There are three directory cases: the base URL itself, the root contents endpoint, or any URL
    // containing startIndex.
    if (url.equals(this.baseURL) || url.equals(this.baseURL + API_PATH + CONTENTS_PATH) || url.contains(START_INDEX_QUERY_PARAM)) {
      LOG.debug("URL: " + url + " is a Directory");
      return true;
    }
    LOG.debug("URL: " + url + " is a File");
    return false;
  }

  /* (non-Javadoc)
   * @see crawler.common.filesystem.util.JiveHelper#executeGet(java.lang.String, java.lang.String, java.lang.StringBuffer)
   */
  @Override
public int executeGet(String url, String params, StringBuffer responseContainer) throws Exception {
    HttpGet httpGet = null;
    InputStreamReader responseInputStreamReader = null;
    BufferedReader responseBufferedReader = null;
    try {
      String urlToUse = url;
      // params is appended as-is, with no URL encoding.
      if (params != null && !params.isEmpty()) {
        urlToUse = url + "?" + params;
      }
      httpGet = new HttpGet(urlToUse);
      LOG.debug("quering URL: " + urlToUse);
      // Sends the Basic Authorization header on every request instead of waiting for a 401
      // challenge.
      httpGet.addHeader(new BasicScheme().authenticate(
                    credentialsProvider.getCredentials(AuthScope.ANY), httpGet,
                    new BasicHttpContext()));
      HttpResponse httpResponse = client.execute(httpGet);
      int statusCode = httpResponse.getStatusLine().getStatusCode();
      // The entity stream is opened even when no container is given; the finally block releases it
      // either way.
      responseInputStreamReader = new InputStreamReader(httpResponse.getEntity().getContent());
      responseBufferedReader = new BufferedReader(responseInputStreamReader);
      String output;
      if (responseContainer != null) {
        // readLine drops line terminators, so the buffer holds the body with its lines joined.
        while ((output = responseBufferedReader.readLine()) != null) {
          responseContainer.append(output);
        }
        // strip everything up to and including the first ';' (JSON security prefix)
        int top = responseContainer.indexOf(";") + 1;
        // With no ';' in the body, indexOf returns -1, top becomes 0 and nothing is removed.
        responseContainer.delete(0, top);
        LOG.debug("Response from GET request " + urlToUse + ":\n" + responseContainer.toString());
      }
      // Non-2xx statuses are returned rather than thrown; only transport and parsing errors
      // propagate.
      return statusCode;
    } catch (Throwable t) {
      // Rethrowing still runs the finally block, so the pooled connection is returned on failure
      // too.
      throw t;
    } finally {
      if (httpGet != null) {
        // Returns the connection to the pool; without this, threadCount+2 requests would exhaust
        // the route.
        httpGet.releaseConnection();
      }
      if(responseInputStreamReader != null){
    	  responseInputStreamReader.close();
      }
      if(responseBufferedReader != null){
    	  responseBufferedReader.close();
      }
    }
  }

  /**
   * parses date in string format to long
   *
   * @param date - string date to parse
   * @return parsed date
   */
  private long stringDateToLong(String date) {
    try {
      Date contentDate;
      // Locks on the shared formatter, because concurrent parse calls could corrupt its state.
      synchronized (simpleDateFormat) {
        contentDate = simpleDateFormat.parse(date);
      }
      return contentDate.getTime();
    } catch (Throwable t) {
      LOG.info("Error " + t.getMessage(), t);
      return 0;
    }
  }

  /**
   * sets proper acl field in response from json of given content
   *
   * @param visibility - visibility from content json
   * @param contentJson - content json
   * @param response - map of metadata to set proper acl field
   */
  private void handleVisibility(String visibility, Map<String, Object> contentJson, Map<String, Metadata> response) {
    List<String> aclValue = null;
    // Only "all", "people" and "place" produce an ACL. Any other value is logged and leaves the
    // response without acl_ss.
    if (visibility.equals(VISIBILITY_ALL_PROPERTY)) {
      aclValue = Arrays.asList(VISIBILITY_ALL_PROPERTY);
    } else if (visibility.equals(VISIBILITY_PEOPLE_PROPERTY)) {
      aclValue = getUsersFromJson(contentJson);
    } else if (visibility.equals(VISIBILITY_GROUP_PROPERTY)) {
      // Wraps the single group value, which is "all", an underscored group name or an empty
      // string.
      aclValue = (List<String>) Arrays.asList(getGroupFromJson(contentJson));
    } else {
      LOG.info("Unknown visibility: " + visibility);
      return;
    }
    // The metadata type is the runtime class of the list, which differs between the Arrays.asList
    // and ArrayList cases.
    Class<List<String>> clazz = (Class<List<String>>) aclValue.getClass();
    response.put(ACL_SS_FIELD, new Metadata(aclValue, clazz));
  }

  /**
   * produces list of users to whom the content should be shown from content JSON.
   *
   * @param contentJson - content json
   * @return display names of the users and the author, or null if no users are listed
   */
  private List<String> getUsersFromJson(Map<String, Object> contentJson) {
    List<Map<String, Object>> usersList = (List<Map<String, Object>>) contentJson.get(USERS_PROPERTY);
    if (usersList != null && usersList.size() != 0) {
      List<String> response = new ArrayList<>();
      for (Map<String, Object> currentUser : usersList) {
        String displayName = (String) currentUser.get(DISPLAY_NAME_PROPERTY);
        // Runs of whitespace become one underscore so each name is a single query term, e.g.
        // "First  Last" becomes "First_Last".
        displayName = displayName.replaceAll("\\s+", UNDERSCORE);
        response.add(displayName);
      }
      // The author is appended after the listed users, but only when at least one user is listed.
      Map<String, Object> authorMap = (Map<String, Object>) contentJson.get(AUTHOR_PROPERTY);
      if (authorMap != null && authorMap.containsKey(DISPLAY_NAME_PROPERTY)) {
        String author = (String) authorMap.get(DISPLAY_NAME_PROPERTY);
        response.add(author.replaceAll("\\s+", UNDERSCORE));
      }
      return response;
    } else {
      return null;
    }
  }

  /**
   * resolves the group acl value of the content's parent place from content JSON.
   *
   * @param contentJson - content json
   * @return group acl value, empty on failure, or null if there is no parent place
   */
  private String getGroupFromJson(Map<String, Object> contentJson) {
    Map<String, Object> parentPlaceMap = (Map<String, Object>) contentJson.get(PARENT_PLACE_PROPERTY);
    if (parentPlaceMap != null && parentPlaceMap.size() != 0) {
      try {
        // The parent place URI is both the request URL and the cache key for the group.
        String groupURL = (String) parentPlaceMap.get(URI_PROPERTY);
        Map<String, Object> content = contentCache.get(groupURL);
        if (content == null) {
          StringBuffer stringBuffer = new StringBuffer();
          int statusCode = executeGet(groupURL, null, stringBuffer);
          if (statusCode == 200) {
            // A fresh group response is parsed and then cached by getGroupTypeFromMap.
            return getGroupTypeFromGroup(stringBuffer, groupURL);
          } else {
            LOG.info("HTTP status: " + statusCode + "; error: " + stringBuffer.toString());
            // An empty string is returned for a non-200 response, which is distinct from null for
            // content with no parent place.
            return new String();
          }
        } else {
          LOG.debug("getGroupFromJson - Content cached, no request needed, for url: " + groupURL);
          return getGroupTypeFromMap(content, groupURL);
        }

      } catch (Throwable t) {
        LOG.info("Error", t);
        return new String();
      }
    } else {
      return null;
    }
  }

  /**
   * resolves the group acl value from group JSON.
   *
   * @param group - group JSON
   * @param url - group URL used as cache key
   * @return group acl value, empty on failure
   */
  private String getGroupTypeFromGroup(StringBuffer group, String url) {
    try {
      Map<String, Object> groupMap = (Map<String, Object>) objectMapper.fromJson(group.toString(), Map.class);
      return getGroupTypeFromMap(groupMap, url);
    } catch (Throwable t) {
      LOG.info("Error: " + t.getMessage(), t);
      return new String();
    }
  }

  /**
   * caches the group and resolves its acl value from the group type.
   *
   * @param groupMap - parsed group JSON
   * @param url - group URL used as cache key
   * @return "all" for open groups, the group name for private ones, empty otherwise
   */
  private String getGroupTypeFromMap(Map<String, Object> groupMap, String url) {
    // The group is cached before its type is read, so even a group of unknown type is not fetched
    // again.
    contentCache.put(url, groupMap);
    String groupType = (String) groupMap.get(GROUP_TYPE_PROPERTY);
    // A null groupType throws here, and the exception is caught by both callers, which return an
    // empty string. For example, a SECRET group named "Team Alpha" yields "Team_Alpha".
    if (groupType.equals(MEMBERS_ONLY_GROUP) || groupType.equals(OPEN_GROUP)) {
      return ALL_PROPERTY;
    } else if (groupType.equals(PRIVATE_GROUP) || groupType.equals(SECRET_GROUP)) {
      String response = (String) groupMap.get(NAME_PROPERTY);
      return response.replaceAll("\\s+", UNDERSCORE);
    }
    return new String();
  }

  /**
   * builds array of String objects that represents URLs to other children content
   *
   * @param stringBuffer - as JSON String object that was returned form GET request
   * @return array of String objects that represents URLs to other children content
   */
  private String[] getContentURLAndCache(StringBuffer stringBuffer) {
    try {
      List<String> childURLList = new ArrayList<>();
      // Reads the listing JSON: links.next for the following page and list[].resources.self.ref
      // for each child.
      Map<String, Object> responseBody = (Map<String, Object>) objectMapper.fromJson(stringBuffer.toString(), Map.class);
      if (responseBody.containsKey(LINKS_PROPERTY)) {
        Map<String, Object> links = (Map<String, Object>) responseBody.get(LINKS_PROPERTY);
        if (links.containsKey(NEXT_PROPERTY)) {
          String nextPageURL = (String) links.get(NEXT_PROPERTY);
          // The next page URL goes first in the result, so paging continues as another child
          // entry. isDirectory treats it as a directory when it contains startIndex.
          childURLList.add(nextPageURL);
          LOG.debug("Next page: " + nextPageURL);
        }
      }
      List<Map<String, Object>> childs = (List<Map<String, Object>>) responseBody.get(LIST_PROPERTY);
      for (Map<String, Object> currentChild : childs) {
        Map<String, Object> currentResources = (Map<String, Object>) currentChild.get(RESOURCES_PROPERTY);
        Map<String, Object> currentSelf = (Map<String, Object>) currentResources.get(SELF_PROPERTY);
        String reference = (String) currentSelf.get(REF_PROPERTY);
        if (reference != null) {
          LOG.debug("Child URL found: " + reference);
          childURLList.add(reference);
        }
          // Each list item is cached under its ref so later calls on that child can skip a
          // request. Existing entries are kept, not overwritten.
          if (!contentCache.containsKey(reference)) {
            LOG.debug("Caching URL: " + reference);
            contentCache.put(reference, currentChild);
          }
      }
      String[] response = new String[childURLList.size()];
        int index = 0;
        for (String currentRef : childURLList) {
          response[index] = currentRef;
          index++;
        }
        return response;
    } catch (Throwable t) {
      LOG.info("Error reading json", t);
    }
    // A parse error or an unexpected structure yields an empty array.
    return new String[0];
  }

  /**
   * Parses the string JSON and creates appropriate metadata HashMap
   *
   * @param stringBuffer - StringBuffer representing JSON input
   * @return Map of metadata bellonging to this object
   */
  private Map<String, Metadata> getMetadataFromJson(StringBuffer stringBuffer) {
    Map<String, Object> responseBody = (Map<String, Object>) objectMapper.fromJson(stringBuffer.toString(), Map.class);
    return getMetadataFromMap(responseBody);
  }

  /**
   * Creates appropriate metadata HashMap from the parsed JSON
   *
   * @param map - parsed JSON input
   * @return Map of metadata bellonging to this object
   */
  private Map<String, Metadata> getMetadataFromMap(Map<String, Object> map) {
    Map<String, Metadata> response = new HashMap<>();
    for (String key : map.keySet()) {
      // The id field is skipped before any other check, so it is never exported.
      if (key.equals(ID_PROPERTY)) {
        // the id field is not exported as metadata
        continue;
      }
      Object value = map.get(key);
      Metadata<?> metadata = null;
      // Visibility becomes the acl_ss entry, with no suffix, rather than a plain field.
      if (key.equals(VISIBILITY_PROPERTY)) {
        handleVisibility((String) map.get(key), map, response);
        continue;
      } else if (value instanceof String) {
        String valueString = (String) map.get(key);
        metadata = new Metadata(valueString, String.class);
      } else if (value instanceof Double) {
        Double valueDouble = (Double) map.get(key);
        metadata = new Metadata(valueDouble.intValue(), Integer.class);
      } else if (value instanceof Boolean) {
        boolean valueBoolean = (boolean) map.get(key);
        metadata = new Metadata(valueBoolean, Boolean.class);
      } else if (key.equals(AUTHOR_PROPERTY)) {
        Map<String, String> authorMap = (Map<String, String>) map.get(AUTHOR_PROPERTY);
        metadata = new Metadata(authorMap.get(DISPLAY_NAME_PROPERTY), String.class);
      }
      if (metadata != null) {
        response.put(key + SOLR_SUFFIX, metadata);
      }
    }

    return response;
  }

  /**
   * @param user   - user's email for which we want to get security filter
   * @return String object representing user security filter
   */
  @Override
  public String buildSecurityFilter(String user) {
    try {
      List<String> userGroups = new ArrayList<>();
      StringBuffer sb = new StringBuffer();
      // Looks the user up by email address, which is appended without encoding.
      String url = baseURL + API_PATH + PEOPLE_PATH + EMAIL_PATH + "/" + user;
      int statusCode = executeGet(url, null, sb);
      if (statusCode == 200) {
        Map<String, Object> userMap = (Map<String, Object>) objectMapper.fromJson(sb.toString(), Map.class);
        String userDisplayName = (String) userMap.get(DISPLAY_NAME_PROPERTY);
        userDisplayName = userDisplayName.replaceAll("\\s+", UNDERSCORE);

        Map<String, Object> resourcesMap = (Map<String, Object>) userMap.get(RESOURCES_PROPERTY);
        Map<String, Object> membersMap = (Map<String, Object>) resourcesMap.get(MEMBERS_PROPERTY);
        String memberUrl = (String) membersMap.get(REF_PROPERTY);
        // Returns null when the user has no members link, unlike the empty string returned on
        // errors.
        if (memberUrl == null || memberUrl.isEmpty()) {
          return null;
        }
        LOG.debug("member URL: " + memberUrl);
        sb = new StringBuffer();
        statusCode = executeGet(memberUrl, null, sb);
        if (statusCode == 200) {
          Map<String, Object> userDetailMap = (Map<String, Object>) objectMapper.fromJson(sb.toString(), Map.class);
          List<Map<String, Object>> membershipList = (List<Map<String, Object>>) userDetailMap.get(LIST_PROPERTY);
          for (Map<String, Object> currentMembership : membershipList) {
            // Memberships without a group entry are skipped.
            if (currentMembership.containsKey(GROUP_PROPERTY)) {
              Map<String, Object> groupMap = (Map<String, Object>) currentMembership.get(GROUP_PROPERTY);
              userGroups.add((String) groupMap.get(NAME_PROPERTY));
            }
          }
          LOG.debug("Groups found: " + userGroups.toString());
          List<String> groupFilter = new ArrayList<>();
          for (String currentGroup : userGroups) {
            // Group names are underscored and then escaped so they equal the acl_ss values that
            // getGroupTypeFromMap stores for private groups.
            groupFilter.add(ACL_SS_FIELD + ":" + escapeQueryValue(String.valueOf(currentGroup).replaceAll("\\s+", UNDERSCORE)));
          }
          StringBuilder filter = new StringBuilder();
          // For a user "First Last" in group "Team Alpha", the result is "{!lucene q.op=OR}
          // acl_ss:all acl_ss:Team_Alpha acl_ss:First_Last". q.op=OR lets a document match any one
          // term.
          filter.append("{!lucene q.op=OR} " + ACL_SS_FIELD + ":" + ALL_PROPERTY + " ");
          for (String currentGroupFilter : groupFilter) {
            filter.append(currentGroupFilter.replaceAll("\\s+", UNDERSCORE)).append(" ");
          }
          filter.append(ACL_SS_FIELD + ":" + escapeQueryValue(userDisplayName));
          LOG.info("Security filter for user: " + user + " = " + filter.toString());
          return filter.toString();
        } else {
          LOG.info("Problem:(" + statusCode + ") " + sb.toString());
        }
      } else {
        LOG.info("Problem:(" + statusCode + ") " + sb.toString());
      }
    } catch (Exception e) {
      LOG.error("Error: " + e.getMessage(), e);
    }

    // Reached on any non-200 response or exception. An empty filter differs from the null returned
    // when there is no members link.
    return new String();
  }

  /**
   * Escapes Lucene query syntax characters so the value is matched as a literal term.
   *
   * @param value - term value
   * @return value with query syntax characters escaped
   */
  private static String escapeQueryValue(String value) {
    StringBuilder escaped = new StringBuilder();
    for (char c : value.toCharArray()) {
      // Backslash-escapes each query syntax character and each whitespace character. For example,
      // "R&D" becomes "R\&D" and "a/b" becomes "a\/b".
      if ("\\+-!():^[]\"{}~*?|&;/".indexOf(c) >= 0 || Character.isWhitespace(c)) {
        escaped.append('\\');
      }
      escaped.append(c);
    }
    return escaped.toString();
  }
}
