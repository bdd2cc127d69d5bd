/*
 * Talks to a Jira server's REST API through one pooled Apache HttpClient, turning JSON responses
 * into Gson maps and lists. validateAndSetRestURL must run before the project, search, permission
 * and field calls, because it is the only place that sets jiraRestURL; authenticate posts
 * credentials, and the client's cookie store keeps whatever session cookie comes back for later
 * requests. Every request goes through doGet or doPost, which read the body with processResponse
 * and then turn the HTTP status into a Jira exception type in evaluateHttpStatus. Paged listings
 * recurse between getPaginatedContent and processContentPage or processUserPage, filling one map
 * owned by the caller until a short page arrives. getIssue also stores the attachments, comments
 * and worklogs embedded in an issue in an LRU cache, and baseGetIssueComponent checks that cache
 * before it sends any request.
 */
package crawler.common.jira.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import crawler.common.ComponentInitException;
import crawler.common.jira.exception.JiraBadRequestException;
import crawler.common.jira.exception.JiraException;
import crawler.common.jira.exception.JiraForbiddenException;
import crawler.common.jira.exception.JiraInternalServerException;
import crawler.common.jira.exception.JiraNotFoundException;
import crawler.common.jira.exception.JiraUnauthorizedException;
import crawler.common.util.LRUCache;
import crawler.fetch.impl.jira.JiraFetcher;

import crawlercommons.fetcher.http.UserAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraClientImpl implements JiraClient {

  private Logger logger = LoggerFactory.getLogger(JiraClientImpl.class);
  private CloseableHttpClient client;
  private String baseURL;
  /**
   * Set only by validateAndSetRestURL. getProjects, getProjectIssues, the permission lookups and
   * getCustomFields build their URLs from it, so that call has to succeed first.
   */
  private String jiraRestURL;
    
  /**
   * Only adds info-level logging in the methods below; it never changes which requests are sent or
   * what is returned.
   */
  private boolean diagnosticMode;
    
  private Gson objectMapper;
  /**
   * Keys are component self URLs, with comment and worklog URLs rewritten to use the issue key;
   * values are the parsed component maps. The synchronized wrapper makes each single call atomic,
   * not a sequence of calls.
   */
  private Map<String, Object> contentCache;
    
  /**
   * Picks both the query parameters getPaginatedContent builds and the parser that reads the page;
   * COMMENT and WORKLOG build no parameters, so their URL is fetched as given.
   */
  enum COMMAND{
    ISSUE_SEARCH, COMMENT, WORKLOG, PROJECT_PERMISSIONS, ISSUE_PERMISSIONS
  }
  
  /**
   * timeoutMillis bounds connecting, reading the socket and leasing a pooled connection alike, and
   * cacheSize caps the LRU cache. Automatic retries are disabled, so a single failed request fails
   * the whole call.
   */
  public JiraClientImpl(int timeoutMillis, int threadCount, boolean diagnosticMode, int cacheSize, String baseURL) {
    this.diagnosticMode = diagnosticMode;
    this.baseURL = baseURL;
    contentCache = Collections.synchronizedMap(new LRUCache(cacheSize));    
    GsonBuilder gsonbuilder = new GsonBuilder();
    this.objectMapper = gsonbuilder.setPrettyPrinting().create();    
    UserAgent userAgent = new UserAgent("IxsaDex-anda/1.0", "", "");    
    // Registers socket factories for the plain http scheme and the TLS https scheme; a URL with
    // any other scheme has no factory.
    PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", SSLConnectionSocketFactory.getSocketFactory()).build());
    // Two connections more than the thread count per host; for example threadCount 4 allows 6
    // concurrent connections to the Jira server.
    manager.setDefaultMaxPerRoute(threadCount + 2);
    // A non-positive value turns off the stale-connection check that HttpClient runs before
    // reusing an idle pooled connection.
    manager.setValidateAfterInactivity(-1);
    // When the server offers several auth challenges, they are tried in the order Digest, NTLM,
    // Basic.
    RequestConfig defaultRequestConfig = RequestConfig.custom().setCookieSpec(CookieSpecs.DEFAULT).setExpectContinueEnabled(true).setTargetPreferredAuthSchemes(Arrays.asList(new String[] {"Digest", "NTLM", "Basic"})).setSocketTimeout(timeoutMillis).setConnectTimeout(timeoutMillis).setConnectionRequestTimeout(timeoutMillis).build();
    HttpClientBuilder builder = HttpClients.custom().setConnectionManager(manager).setUserAgent(userAgent.getUserAgentString()).setDefaultCookieStore(new BasicCookieStore()).setDefaultRequestConfig(defaultRequestConfig).disableAutomaticRetries();
    client = builder.build();
  }
  
  /* (non-Javadoc)
 * @see crawler.common.jira.util.JiraClient#shutdown()
 */
  @Override
public void shutdown() {
    // Any error while closing is logged and swallowed, so shutdown itself never throws; calling it
    // twice just closes the client again.
    if ((null != client)) {
      try {
        client.close();
      } catch (Throwable t) {
        logger.warn("Failed to close the http client", t);
      }
    }
  }

  /* (non-Javadoc)
 * @see crawler.common.jira.util.JiraClient#validateAndSetRestURL(java.lang.String)
 */
    @Override
    public String validateAndSetRestURL(String baseURL) throws ComponentInitException {
        // Replaces the baseURL given to the constructor, so later authenticate calls use the
        // validated address.
        this.baseURL = baseURL;
        String serverInfoURL = new StringBuilder().append(baseURL).append("/rest/api/2").append("/serverInfo").toString();
        logger.info("Trying with URL: {}", serverInfoURL);
        try {          
          // The response body is not read; the probe succeeds only if the status is 200, because
          // evaluateHttpStatus throws on anything else.
          doGet(serverInfoURL, null, null);
          // jiraRestURL is assigned only after the probe passes, so a failed validation leaves its
          // previous value in place.
          return jiraRestURL = baseURL + "/rest/api/2";          
        } catch (Throwable t) {         
          logger.info("Error while verifying JIRA path {}", serverInfoURL, t);
          // Only the message survives the wrap, so the specific Jira exception subtype and its
          // cause are dropped here.
          throw new ComponentInitException(t.getMessage());
        }
    }
  
  /* (non-Javadoc)
 * @see crawler.common.jira.util.JiraClient#authenticate(java.lang.String, java.lang.String)
 */
  @Override
public void authenticate(String username, String password) throws Exception {
    // Values are serialized as JSON strings so quotes and backslashes are escaped
    String data = "{ \"username\":" + objectMapper.toJson(username) + "," + "\"password\":" + objectMapper.toJson(password) + "}";
    // The session endpoint sits under baseURL rather than jiraRestURL, so this works after either
    // the constructor or validateAndSetRestURL has set baseURL.
    String authenticationURL = baseURL + "/rest/auth/1/session";
    try{
      // A null container means the reply body is not read; success just means a 200 status.
      doPost(authenticationURL, data, null);      
    }catch (Throwable t) {
      logger.error("Can not authenticate user against URL: " + authenticationURL, t);
      throw t;
    }
  }
  
  /**
   * The status is recorded before the body is read, so the finally block can still check it if
   * reading fails. If that check throws, its exception replaces any exception from reading the
   * body.
   */
  @SuppressWarnings("unused")
  private int doPost(String url, String stringData, StringBuilder responseContainer) throws Exception {
    
    HttpPost httpPost = null;
    InputStreamReader responseInputStreamReader = null;
    BufferedReader responseBufferedReader = null;
    int httpResponseStatus = -1;
    
    try {
      httpPost = new HttpPost(url);
      httpPost.addHeader("Content-type", "application/json");
      httpPost.addHeader("Accept", "application/json");     
      StringEntity stringEntity = new StringEntity(stringData);
      httpPost.setEntity(stringEntity);
      logger.info("Quering URL: {}", url);
      HttpResponse httpResponse = client.execute(httpPost);
      httpResponseStatus = httpResponse.getStatusLine().getStatusCode();
      
      return processResponse(httpResponse, responseContainer);
      
    } finally {
      if(httpPost != null){
        // The pooled connection is released before the status check, so a thrown status exception
        // does not keep the connection leased.
        httpPost.releaseConnection();
      }
      if(responseInputStreamReader != null){
        responseInputStreamReader.close();
      }
      if(responseBufferedReader != null){
        responseBufferedReader.close();
      }
      // -1 means execute threw before any response arrived; in that case the status check is
      // skipped and the original exception propagates.
      if(httpResponseStatus != -1){
        evaluateHttpStatus(url, httpResponseStatus);
      }
    }
      
  }
  
    /**
     * Recursive pager: each call fetches one page and hands it to a parser, which calls back here
     * with startAt advanced. The recursion depth therefore equals the number of full pages.
     * retryCounter and maxRetries are passed through the recursion unchanged.
     */
    protected void getPaginatedContent(String url, String name, int startAt, int maxResults, int totalResults, int currentCounter, int retryCounter, int maxRetries, Map<String, String> issuesUrls, COMMAND command) throws Exception {
        
        if (diagnosticMode) {
            logger.info("Getting paginated Content. Key: {} startAt: {} maxResults:  {} totalResults: {}", name, startAt, maxResults, totalResults);
        }
        StringBuilder responseStringBuilder = new StringBuilder();
        
        try {
            
            String parameters = null;
            
            switch (command) {
                case ISSUE_SEARCH:
                    parameters = buildSearchParameters(name, startAt, maxResults);
                    break;
                case PROJECT_PERMISSIONS:
                    parameters = buildACLParametersForProject(name, startAt, maxResults, totalResults);
                    break;
                case ISSUE_PERMISSIONS:
                    parameters = buildACLParametersForIssue(name, startAt, maxResults, totalResults);
                    break;
                default:
                    break;
            }
            
            doGet(url, parameters != null ? parameters.toString() : null, responseStringBuilder);
            
        } catch (Throwable t) {
            logger.info("Error performing query: {}", url, t);
            throw new JiraException(t.getMessage());
        }
        // This runs only after a successful fetch; each parser decides whether another page is
        // requested.
        switch (command) {
            case ISSUE_SEARCH:
            case COMMENT:
            case WORKLOG:
                processContentPage(url, name, maxResults, currentCounter, retryCounter, maxRetries, issuesUrls, responseStringBuilder, command);
                break;
            case PROJECT_PERMISSIONS:
            case ISSUE_PERMISSIONS:
                processUserPage(url, name, maxResults, currentCounter, retryCounter, maxRetries, issuesUrls, responseStringBuilder, command);
                break;
            default:
                break;
        }
        
    }
  
  /**
   * For project ABC, startAt 0 and maxResults 50 this gives
   * jql=project=%22ABC%22&startAt=0&maxResults=50&fields=issues.self. Only the project name is
   * URL-encoded, and processContentPage reads self and key from each returned issue.
   */
  protected String buildSearchParameters(String projectName, int startAt, int maxResults) {
        
        StringBuilder parameters = new StringBuilder();
        parameters.append("jql=").append("project").append("=").append(processProjectName(projectName)).append("&").
        append("startAt").append("=").append(startAt).append("&").
        append("maxResults").append("=").append(maxResults).append("&").
        append("fields").append("=").append("issues.self");
        
        return parameters.toString();
    }
  
/**
 * Double quotes keep names with spaces as one JQL value, and encoding makes the result URL-safe;
 * for example My Proj becomes %22My+Proj%22. If encoding throws, the error is logged and the
 * quoted but unencoded name is returned.
 */
public String processProjectName(String projectName) {
    String response = "\"" + projectName + "\"";
    try{
      response = URLEncoder.encode(response, "UTF-8");
    }catch(Exception e){
      logger.error("", e);
    }
    return response;
  }
  
    /**
     * The empty username plus permissions=BROWSE asks for users who can browse the project.
     * totalResults is only logged, and the key is appended without URL encoding.
     */
    protected String buildACLParametersForProject(String projectKey, int startAt, int maxResults, int totalResults) throws JiraException {
        
        if (projectKey == null) {
            
            if (diagnosticMode) {
                logger.info("projectKey is null");
            }
            throw new JiraException("Necessary project key");
        }
        
        if (diagnosticMode) {
            logger.info("Getting paginated users. projectKey: {}  startAt: {} maxResults:  {} totalResults: {}", projectKey, startAt, maxResults, totalResults);
        }
        
        StringBuilder urlStringBuilder = new StringBuilder();
        
        // For key ABC, startAt 0 and maxResults 50 this gives
        // username=&permissions=BROWSE&startAt=0&maxResults=50&projectKey=ABC.
        urlStringBuilder.append("username").append("=").append("&").
        append("permissions").append("=").append("BROWSE").append("&").
        append("startAt").append("=").append(startAt).append("&").
        append("maxResults").append("=").append(maxResults).append("&").
        append("projectKey").append("=").append(projectKey);
        
        return urlStringBuilder.toString();
    }
    
    /**
     * Same query as the project variant, except the scope is an issueKey parameter; a null key is
     * rejected before any request.
     */
    protected String buildACLParametersForIssue(String issueKey, int startAt, int maxResults, int totalResults) throws JiraException {
        
        if (issueKey == null) {
            
            if (diagnosticMode) {
                logger.info("issueKey is null");
            }
            throw new JiraException("Necessary issueKey");
        }
        
        if (diagnosticMode) {
            logger.info("Getting paginated users. issueKey: {}  startAt: {} maxResults:  {} totalResults: {}", issueKey, startAt, maxResults, totalResults);
        }
        
        StringBuilder urlStringBuilder = new StringBuilder();
        
        urlStringBuilder.append("username").append("=").append("&").
        append("permissions").append("=").append("BROWSE").append("&").
        append("startAt").append("=").append(startAt).append("&").
        append("maxResults").append("=").append(maxResults).append("&").
        append("issueKey").append("=").append(issueKey);
        
        return urlStringBuilder.toString();
    }
    
  /**
   * GET counterpart of doPost with the same finally order: release the connection first, then
   * check the status. Error messages name the URL without its query string.
   */
  private int doGet(String url, String parameters, StringBuilder responseContainer) throws Exception {
    
    HttpGet httpGet = null;
    int httpResponseStatus = -1;
    try {
      
      String urlToUse = url;
      // Null or empty parameters leave the URL untouched, so no bare trailing question mark is
      // sent.
      if(parameters != null && !parameters.isEmpty()){
        urlToUse = url + "?" + parameters;
      }
      httpGet = new HttpGet(urlToUse);
      logger.info("Quering URL: {}", urlToUse);
      HttpResponse httpResponse = client.execute(httpGet);
      httpResponseStatus = httpResponse.getStatusLine().getStatusCode();
      
      return processResponse(httpResponse, responseContainer);
      
    } finally {
      if(httpGet != null){
        httpGet.releaseConnection();
      }
      if(httpResponseStatus != -1){
        evaluateHttpStatus(url, httpResponseStatus);
      }
    }
      
  }
  
  /* (non-Javadoc)
 * @see crawler.common.jira.util.JiraClient#getProjects()
 */
  @Override
public List<Map<String, Object>> getProjects() throws Exception {
    // Any request or status failure is wrapped in an Exception naming the URL, with the original
    // kept as the cause.
    String projectsURL = jiraRestURL + "/project";
    if (diagnosticMode) {
      logger.info("Calling getProjects: {}", projectsURL);
    }
    StringBuilder responseBuilder = new StringBuilder();
    try {
      doGet(projectsURL, null, responseBuilder);
    } catch (Throwable t) {
      throw new Exception("Error while querying url: " + projectsURL, t);
    }
    return objectMapper.fromJson(responseBuilder.toString(), JiraFetcher.ListType);
  }
  
  /* (non-Javadoc)
 * @see crawler.common.jira.util.JiraClient#getProject(java.lang.String)
 */
  @Override
public Map<String, Object> getProject(String url) throws Exception {
    if (diagnosticMode) {
      logger.info("calling getProject: {}", url);
    }
    StringBuilder responseBuilder = new StringBuilder();
    try {
      doGet(url, null, responseBuilder);
    } catch (Throwable t) {
      throw new Exception("Error while querying url: " + url, t);
    }
    return objectMapper.fromJson(responseBuilder.toString(), JiraFetcher.MapType);
  }
  
  /* (non-Javadoc)
 * @see crawler.common.jira.util.JiraClient#getProjectIssues(java.lang.String, int)
 */
  @Override
public Map<String, String> getProjectIssues(String projectName, int maxResults) throws Exception {
        // Keys are issue self URLs and values are issue keys, so an issue seen twice simply
        // overwrites its own entry. Paging starts at 0, and 0 and 2 are passed as the retry
        // counter and retry limit.
        Map<String, String> issuesidByIssueURL = new HashMap<String, String>();
        int startAt = 0;
        int totalResults = 0;
        int currentCounter = 0;
        String url = jiraRestURL + "/search";
        getPaginatedContent(url, projectName, startAt, maxResults, totalResults, currentCounter, 0, 2, issuesidByIssueURL, COMMAND.ISSUE_SEARCH);
        if (diagnosticMode) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("\nIssues found for project: ").append(projectName);
            for (Map.Entry<String, String> entry : issuesidByIssueURL.entrySet()) {
                stringBuilder.append("\n\t").append(entry.getKey()).append("=>").append(entry.getValue());
            }
            logger.info(stringBuilder.toString());
        }
        return issuesidByIssueURL;
    }

    /**
     * Returns the status without judging it; callers check it in their finally blocks. With a null
     * container the body is never read.
     */
    public int processResponse(HttpResponse httpResponse, StringBuilder responseContainer) throws Exception {
        
        InputStreamReader responseInputStreamReader = null;
        BufferedReader responseBufferedReader = null;
        
        try {
            
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            
            if (diagnosticMode) {
                logger.info("Response status: {}", statusCode);
            }
            
            if (responseContainer != null) {
                
                responseInputStreamReader = new InputStreamReader(httpResponse.getEntity().getContent());
                responseBufferedReader = new BufferedReader(responseInputStreamReader);
                
                String output;
                // readLine drops line terminators and the lines are joined with nothing between
                // them. That is harmless for JSON but changes any multi-line text body, such as an
                // attachment body.
                while ((output = responseBufferedReader.readLine()) != null) {
                    responseContainer.append(output);
                }
            }
            
            return statusCode;
            
        } finally {
            if (responseInputStreamReader != null) {
                responseInputStreamReader.close();
            }
            if (responseBufferedReader != null) {
                responseBufferedReader.close();
            }
        }
    }
    
    /**
     * Parses one page of issues, comments or worklogs, records the self URL and identifier of each
     * entry, and requests the next page only while pages come back full.
     */
    @SuppressWarnings("unchecked")
    public void processContentPage(String url, String projectName, int maxResults, int currentCounter, int retryCounter, int maxRetries, Map<String, String> issuesUrls, StringBuilder responseStringBuilder, COMMAND command)
      throws Exception {
    
    Map<String, Object> responseMap = objectMapper.fromJson(responseStringBuilder.toString(), JiraFetcher.MapType);
    
    List<Map<String, String>> contentsList = new ArrayList<Map<String, String>>();
    // Issues are identified by their key field, comments and worklogs by their id field.
    String valueField = "key";
    
    switch (command) {
    case ISSUE_SEARCH:
      contentsList = (List<Map<String, String>>) responseMap.get("issues");
      if(contentsList == null){
        logger.info("Response does not contain issues field:\n{}", objectMapper.toJson(responseMap));
        throw new Exception("Response does not contain issues field");
      }
      valueField = "key";
      break;
    case COMMENT:
      contentsList = (List<Map<String, String>>) responseMap.get("comments");
      if(contentsList == null){
        logger.info("Response does not contain comment field:\n{}", objectMapper.toJson(responseMap));
        throw new Exception("Response does not contain comment field");
      }
      valueField = "id";
      break;
    case WORKLOG:
      contentsList = (List<Map<String, String>>) responseMap.get("worklogs");
      if(contentsList == null){
        logger.info("Response does not contain worklogs field:\n{}", objectMapper.toJson(responseMap));
        throw new Exception("Response does not contain worklogs field");
      }
      valueField = "id";
      break;
    // Any other command leaves contentsList as the empty list, so the size check below ends paging
    // without a further request.
    default:
      logger.info("Invalid command in get paginated content");
    }
    
    logger.info("Page size: " + contentsList.size());
    for(Map<String, String> currentContent : contentsList){
      String selfURL = currentContent.get("self");
      String id = currentContent.get(valueField);
      // An entry missing either field is logged and skipped rather than stored under a null key or
      // value.
      if(selfURL == null || id == null){
        logger.info("Issue entry does not have self or id/key fields");
      }
      else{
        issuesUrls.put(selfURL, id);
      }
    }
    
    int numberOfContents = contentsList.size();
    // A short page ends paging. For example, with maxResults 50 and a total of 112 issues, pages
    // of 50, 50 and 12 are fetched at startAt 0, 50 and 100. With exactly 100 issues, a fourth
    // request returns an empty page and paging stops there.
    if(numberOfContents == 0 || numberOfContents < maxResults){
      if(diagnosticMode){
        logger.info("Current page is the last one with " + numberOfContents + " issues of {}", maxResults);
      }
      return;
    }
    
    currentCounter += numberOfContents;
    
    int newStartAt = currentCounter;
    int newTotalResults = 0;
    // Gson usually parses numbers in untyped maps as Double, so both numeric forms are accepted;
    // anything else leaves 0. The value is only logged by the next call.
    Object totalNumberOfContents = responseMap.get("total");
    if(totalNumberOfContents instanceof Integer){
      newTotalResults = (Integer)responseMap.get("total");
    }
    else if(totalNumberOfContents instanceof Double){
      newTotalResults = ((Double)responseMap.get("total")).intValue();
    }
    
    getPaginatedContent(url, projectName, newStartAt, maxResults, newTotalResults, currentCounter, retryCounter, maxRetries, issuesUrls, command);
  
    }
    
    /* (non-Javadoc)
     * @see crawler.common.jira.util.JiraClient#getIssue(java.lang.String)
     */
    @Override
    public Map<String, Object> getIssue(String url) throws Exception {
        StringBuilder responseContainer = new StringBuilder();
        doGet(url, null, responseContainer);
        Map<String, Object> data = objectMapper.fromJson(responseContainer.toString(), JiraFetcher.MapType);
        cacheIssueComponents(data);
        return data;
    }
  
  @SuppressWarnings("unchecked")
private void cacheIssueComponents(Map<String, Object> issueData){
    
    Map<String, Object> fieldsMap = (Map<String, Object>)issueData.get("fields");
    if(fieldsMap == null){
      if(diagnosticMode){
        logger.info("Issue without fields field");
      }
      return;
    }
    
    String projectKey = null;
    Object projectObj = fieldsMap.get("project");
    if(projectObj != null && projectObj instanceof Map){
      Map<String, Object> projectMap = (Map<String, Object>)projectObj;
      Object obj = projectMap.get("key");
      if(obj != null && obj instanceof String){
        projectKey = (String)obj;
      }
    }
    
    // Attachments are cached under their own self URL unchanged; entries without a self URL are
    // given a project entry but not cached.
    List<Map<String, Object>> attachmentList = (List<Map<String, Object>>)fieldsMap.get("attachment");
    if(attachmentList == null){
      if(diagnosticMode){
        logger.info("Issue without attachments");
      }
    }
    else{
      for(Map<String, Object> currentAttachment : attachmentList){
        String selfURL = (String)currentAttachment.get("self");
        currentAttachment.put("project", projectKey);
        if(selfURL != null){
          contentCache.put(selfURL, currentAttachment);
          if(diagnosticMode)
            logger.info("Data cached for URL: {}", selfURL);
        }
      }
    }
    
    // Comment and worklog self URLs carry the numeric issue id; rewriting them needs the key, so
    // without one the method stops here.
    String issueKey = (String)issueData.get("key");
    if(issueKey == null){
      if(diagnosticMode){
        logger.info("Comments and worklogs can not be cached because issue does not have a key");
      }
      return;
    }
    
    // Comments are read from the comments list inside the fields.comment object.
    Map<String, Object> commentPage =  (Map<String, Object>)fieldsMap.get("comment");
    List<Map<String, Object>> commentsList = (List<Map<String, Object>>)commentPage.get("comments");
    if(commentsList == null){
      if(diagnosticMode){
        logger.info("Issue without comments");
      }
    }
    else{
      for(Map<String, Object> currentComment : commentsList){
        String selfURL = (String)currentComment.get("self");
        currentComment.put("project", projectKey);
        if(selfURL != null){
          String newURL = changeIssueIdWithKey(selfURL, issueKey);
          contentCache.put(newURL, currentComment);
          if(diagnosticMode)
            logger.info("Data cached for URL: {}", newURL);
        }
      }
    }
    
    // Worklogs are read the same way, from the worklogs list inside the fields.worklog object.
    Map<String, Object> worklogPage = (Map<String, Object>)fieldsMap.get("worklog");
    List<Map<String, Object>> worklogsList = (List<Map<String, Object>>)worklogPage.get("worklogs");
    if(worklogsList == null){
      if(diagnosticMode){
        logger.info("Issue without worklogs");
      }
    }
    else{
      for(Map<String, Object> currentWorklog : worklogsList){
        String selfURL = (String)currentWorklog.get("self");
        currentWorklog.put("project", projectKey);
        if(selfURL != null){
          String newURL = changeIssueIdWithKey(selfURL, issueKey);
          contentCache.put(newURL, currentWorklog);
          if(diagnosticMode)
            logger.info("Data cached for URL: {}", newURL);
        }
      }
    }
  }
    
    /**
     * Swaps the issue id segment for the issue key. For example, issue/10001/comment/200 with key
     * ABC-1 becomes issue/ABC-1/comment/200. The URL is cut just after the last issue/ and resumes
     * at the first comment/, or at worklog/ if there is no comment/. If neither segment appears,
     * the URL is returned unchanged.
     */
    private String changeIssueIdWithKey(String issueIdURL, String issueKey) {
        
        int end = issueIdURL.lastIndexOf("issue/") + 6;
        int start = issueIdURL.indexOf("comment/");
        if (start == -1) {
            start = issueIdURL.indexOf("worklog/");
        }
        
        if (end == -1 || start == -1) {
            if (diagnosticMode) {
                logger.info("URL cannot be changed: {}", issueIdURL);
            }
            return issueIdURL;
        }
        
        String urlBase = issueIdURL.substring(0, end);
        String urlEnd = issueIdURL.substring(start);
        String response = urlBase + issueKey + "/" + urlEnd;
        
        if (diagnosticMode) {
            logger.info("URL changed from: {}, to: {}", issueIdURL, response);
        }
        
        return response;
    }
    
    /* (non-Javadoc)
     * @see crawler.common.jira.util.JiraClient#getComment(java.lang.String)
     */
    @Override
    public Map<String, Object> getComment(String url) throws Exception {
        
        // Served from the cache when getIssue has already stored this URL; otherwise the comment
        // is fetched and parsed.
        return baseGetIssueComponent(url);
        
    }
    
    /* (non-Javadoc)
     * @see crawler.common.jira.util.JiraClient#getAttachment(java.lang.String)
     */
    @Override
    public Map<String, Object> getAttachment(String url) throws Exception {
        return baseGetIssueComponent(url);
    }
  
  /* (non-Javadoc)
 * @see crawler.common.jira.util.JiraClient#getAttachmentBody(java.lang.String)
 */
  @Override
public String getAttachmentBody(String url) throws Exception {
    
    // Returns the raw response text unparsed, with line breaks removed by processResponse.
    StringBuilder responseContainer = new StringBuilder();
    doGet(url, null, responseContainer);
    return responseContainer.toString();
  }
  
  /* (non-Javadoc)
 * @see crawler.common.jira.util.JiraClient#getWorklog(java.lang.String)
 */
  @Override
public Map<String, Object> getWorklog(String url) throws Exception {
    
    return baseGetIssueComponent(url);
  }
  
  /**
   * Cached maps are returned as the very objects getIssue stored, including the added project
   * entry, while a map fetched here has no project entry. Entries are not removed here, so a
   * repeated call with the same URL returns the same object.
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> baseGetIssueComponent(String url) throws Exception{
    if(contentCache.containsKey(url)){
      logger.info("Content for URL found in cache: {}, avoiding request", url);
      return (Map<String, Object>) contentCache.get(url);
    }
    else{
      StringBuilder responseContainer = new StringBuilder();
      doGet(url, null, responseContainer);
      return objectMapper.fromJson(responseContainer.toString(), JiraFetcher.MapType);
    }
  }
    
    /* (non-Javadoc)
     * @see crawler.common.jira.util.JiraClient#getAuthorizedUsersForProject(java.lang.String, int)
     */
    @Override
    public Set<String> getAuthorizedUsersForProject(String projectKey, int maxResults) throws Exception {
        
        Map<String, String> authorizedUsersMap = new HashMap<String, String>();
        int startAt = 0;
        int totalResults = 0;
        int currentCounter = 0;
        String url = jiraRestURL + "/user/permission/search";
        getPaginatedContent(url, projectKey, startAt, maxResults, totalResults, currentCounter, 0, 2, authorizedUsersMap, COMMAND.PROJECT_PERMISSIONS);
        if (diagnosticMode) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("\nAuthorized users found for project: ").append(projectKey);
            for (Map.Entry<String, String> entry : authorizedUsersMap.entrySet()) {
                stringBuilder.append("\n\t").append(entry.getKey()).append("=>").append(entry.getValue());
            }
            logger.info(stringBuilder.toString());
        }
        return authorizedUsersMap.keySet();
        
    }
    
    /**
     * Same as the project variant, but the permission search is scoped by an issueKey parameter.
     */
    @Override
    public Set<String> getAuthorizedUsersForIssue(String issueKey, int maxResults) throws Exception {
        
        Map<String, String> authorizedUsersMap = new HashMap<String, String>();
        int startAt = 0;
        int totalResults = 0;
        int currentCounter = 0;
        String url = jiraRestURL + "/user/permission/search";
        getPaginatedContent(url, issueKey, startAt, maxResults, totalResults, currentCounter, 0, 2, authorizedUsersMap, COMMAND.ISSUE_PERMISSIONS);
        if (diagnosticMode) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("\nAuthorized users found for issue: ").append(issueKey);
            for (Map.Entry<String, String> entry : authorizedUsersMap.entrySet()) {
                stringBuilder.append("\n\t").append(entry.getKey()).append("=>").append(entry.getValue());
            }
            logger.info(stringBuilder.toString());
        }
        return authorizedUsersMap.keySet();
        
    }
    
    /**
     * Only 200 passes; every other status, including other 2xx codes such as 201 or 204, throws.
     * For example, 404 raises JiraNotFoundException, and 302 falls to the generic JiraException.
     */
    private void evaluateHttpStatus(String url, int httpResponseStatus) throws JiraException {
        
        if (diagnosticMode) {
            logger.info("Evaluating http status: {}", httpResponseStatus);
        }
        
        switch (httpResponseStatus) {
            case HttpStatus.SC_OK: {
                if (diagnosticMode) {
                    logger.info("Query to URL {} was correct", url);
                }
                break;
            }
            case HttpStatus.SC_BAD_REQUEST: {
                throw new JiraBadRequestException("Error while querying URL " + url + ", http status response: " + httpResponseStatus);
            }
            case HttpStatus.SC_FORBIDDEN: {
                throw new JiraForbiddenException("Error while querying URL " + url + ", http status response: " + httpResponseStatus);
            }
            case HttpStatus.SC_NOT_FOUND: {
                throw new JiraNotFoundException("Error while querying URL " + url + ", http status response: " + httpResponseStatus);
            }
            case HttpStatus.SC_UNAUTHORIZED: {
                throw new JiraUnauthorizedException("Error while querying URL " + url + ", http status response: " + httpResponseStatus);
            }
            case HttpStatus.SC_INTERNAL_SERVER_ERROR: {
                throw new JiraInternalServerException("Error while querying URL " + url + ", http status response: " + httpResponseStatus);
            }
            default: {
                throw new JiraException("Error while querying URL " + url + ", http status response: " + httpResponseStatus);
            }
        }
        
    }
    
    /**
     * The page is a JSON array of user objects. Each user's name becomes a key in the shared map,
     * and users without a name are skipped.
     */
    @SuppressWarnings("unchecked")
    private void processUserPage(String url, String name, int maxResults, int currentCounter, int retryCounter, int maxRetries, Map<String, String> responseMap, StringBuilder responseStringBuilder, COMMAND command) throws Exception {
        
        List<Map<String, Object>> responseList = objectMapper.fromJson(responseStringBuilder.toString(), JiraFetcher.ListType);
        
        logger.info("Users page size: " + responseList.size());
        for (Map<String, Object> currentUserMap : responseList) {
            String username = (String) currentUserMap.get("name");
            if (username != null) {
                if (diagnosticMode) {
                    logger.info("Adding user: {}", username);
                }
                responseMap.put(username, null);
            } else {
                if (diagnosticMode) {
                    logger.info("User retrieved without name");
                }
            }
        }
        
        int numberOfContents = responseList.size();
        // Ends paging the same way as processContentPage: an empty page or one shorter than
        // maxResults is treated as the last.
        if (numberOfContents == 0 || numberOfContents < maxResults) {
            if (diagnosticMode) {
                logger.info("Current page is the last one with " + numberOfContents + " users of {}", maxResults);
            }
            return;
        }
        
        currentCounter += numberOfContents;
        int newStartAt = currentCounter;
        // Set to this page's size and only logged by the next call; it has no effect on when
        // paging stops.
        int newTotalResults = responseList.size();
        
        getPaginatedContent(url, name, newStartAt, maxResults, newTotalResults, currentCounter, retryCounter, maxRetries, responseMap, command);
        
    }

  /* (non-Javadoc)
 * @see crawler.common.jira.util.JiraClient#getCustomFields()
 */
  @Override
public List<Map<String, Object>> getCustomFields() throws Exception {
    
    StringBuilder responseContainer = new StringBuilder();
    String url = jiraRestURL + "/field";
    // The field list is fetched whole in one unpaged request, and failures propagate straight from
    // doGet without wrapping.
    doGet(url, null, responseContainer);
    return objectMapper.fromJson(responseContainer.toString(), JiraFetcher.ListType);

  }
   
}
