/*
 * Implements the SharePoint client with two kinds of access. A pooled HttpClient, set up once with
 * NTLM and other auth schemes, serves raw document downloads. For everything else, each method
 * builds a short-lived service wrapper against the fixed-up service URL, initializes it, makes one
 * call and closes it in a finally block. Users and groups are cached per site URL in two
 * concurrent maps that getUsersAndGroupsFromSite fills in parallel. When security trimming is on,
 * the metadata and content methods look up those maps by the top parent site, so the users and
 * groups must be loaded first. validateLinks normalizes and rewrites the configured start links,
 * validateCredentials probes each one, and close shuts down the connection pool.
 */
package crawler.common.sharepoint.client.impl;

import crawler.common.sharepoint.client.SharepointClient;
import crawler.common.sharepoint.exception.SharepointHttpException;
import crawler.common.sharepoint.service.ListsService;
import crawler.common.sharepoint.service.SiteDataService;
import crawler.common.sharepoint.service.UserGroupService;
import crawler.common.sharepoint.service.WebsService;
import crawler.common.sharepoint.stubs.sitedata.ObjectType;
import crawler.common.sharepoint.util.JCIFSNTLMSchemeFactory;
import crawler.common.sharepoint.util.SharepointUtil;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.ListOrLibrary;
import crawler.common.sharepoint.wrapper.SharepointListItemDocument;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.SinceTokenResponse;
import crawler.common.sharepoint.wrapper.Site;
import crawler.common.sharepoint.wrapper.User;
import crawler.fetch.impl.sharepoint.SharepointFetcher;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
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

public class SharepointClientImpl implements SharepointClient {

    private static final Logger LOG = LoggerFactory.getLogger(SharepointClientImpl.class);

    /**
     * System property that overrides the default thread count of 16 used by
     * getUsersAndGroupsFromSite.
     */
    private static final String PERMISSIONS_FETCH_CONCURRENCY_PROP = "anda.sharepoint.permissionsFetchConcurrency";

    /**
     * Used only by getDocument; the service wrappers are built from sharepointPropertiesWrapper
     * instead.
     */
    private CloseableHttpClient httpClient;

    /**
     * Kept so close can shut the pool down, which makes httpClient unusable afterwards.
     */
    private HttpClientConnectionManager manager;

    private SharepointPropertiesWrapper sharepointPropertiesWrapper;
    /**
     * Outer key is a site URL exactly as passed to the private getUsersAndGroupsFromSite, normally
     * with a trailing slash; inner maps are shared with the SiteDataService instances that resolve
     * ACLs.
     */
    private Map<String, Map<String, User>> users;
    /**
     * Keyed the same way as users; both maps get an entry for a site together, so a lookup in one
     * matches the other.
     */
    private Map<String, Map<String, Group>> groups;

    public SharepointClientImpl(SharepointPropertiesWrapper sharepointPropertiesWrapper) {
        this.sharepointPropertiesWrapper = sharepointPropertiesWrapper;
        users = new ConcurrentHashMap<String, Map<String, User>>();
        groups= new ConcurrentHashMap<String, Map<String, Group>>();
        // Schemes registered here are the ones the client can answer a server challenge with; NTLM
        // goes through the JCIFS-based factory.
        Registry<AuthSchemeProvider> authSchemeRegistry =
                RegistryBuilder.<AuthSchemeProvider> create()
                        .register("NTLM", new JCIFSNTLMSchemeFactory())
                        .register("Basic", new BasicSchemeFactory())
                        .register("Digest", new DigestSchemeFactory())
                        .register("Negotiate", new SPNegoSchemeFactory())
                        .register("Kerberos", new KerberosSchemeFactory())
                        .build();

        // A null workstation is passed; the same credentials are offered for AuthScope.ANY, so
        // every host and realm receives them.
        NTCredentials ntCredentials = new NTCredentials(sharepointPropertiesWrapper.username,
                sharepointPropertiesWrapper.password, null,
                sharepointPropertiesWrapper.domain);

        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(AuthScope.ANY, ntCredentials);
        // When avoidSslHostnameVerification is set, the system default SSL context is kept but the
        // certificate host name is not checked against the URL.
        SSLConnectionSocketFactory socketFactory = sharepointPropertiesWrapper.avoidSslHostnameVerification ?
                new SSLConnectionSocketFactory(SSLContexts.createSystemDefault(),
                        NoopHostnameVerifier.INSTANCE) :
                SSLConnectionSocketFactory.getSocketFactory();
        PoolingHttpClientConnectionManager manager =
                new PoolingHttpClientConnectionManager(RegistryBuilder
                        .<ConnectionSocketFactory> create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", socketFactory)
                        .build());

        // Up to 1000 connections to one host and 5000 overall, so many parallel downloads to a
        // single SharePoint host are not throttled by the pool.
        manager.setDefaultMaxPerRoute(1000);
        manager.setMaxTotal(5000);
        this.manager = manager;

        HttpClientBuilder httpClientBuilder = HttpClients.custom().setConnectionManager(this.manager)
                .setUserAgent("Mozilla/5.0")
                .setDefaultAuthSchemeRegistry(authSchemeRegistry)
                .setDefaultCredentialsProvider(credentialsProvider);

        this.httpClient = httpClientBuilder.build();
    }


    @Override
    public List<Site> getSites(String value) throws Exception {
        // Starts as null so the finally block only closes a service whose constructor returned.
        WebsService websService = null;
        List<Site> sites;
        try {
            websService = new WebsService(SharepointUtil.fixServiceURL(value), sharepointPropertiesWrapper);
            websService.init();
            sites = websService.getSites();
        } finally {
            if (websService != null) {
                websService.close();
            }
        }
        return sites;
    }

    @Override
    public List<Site> getSitesFromSiteCollections(String value) throws Exception {
        // Null users and groups are passed because only site listings are requested, not ACLs.
        SiteDataService siteDataService = null;
        List<Site> response;
        try {
            siteDataService = new SiteDataService(SharepointUtil.fixServiceURL(value), sharepointPropertiesWrapper, null, null);
            siteDataService.init();
            response = siteDataService.getSitesFromSiteCollections();
        } finally {
            if (siteDataService != null) {
                siteDataService.close();
            }
        }
        return response;
    }

    @Override
    public List<ListOrLibrary> getListOrLibraries(String value) throws Exception {
        SiteDataService siteDataService = null;
        List<ListOrLibrary> response;
        try {
            siteDataService = new SiteDataService(SharepointUtil.fixServiceURL(value), sharepointPropertiesWrapper, null, null);
            siteDataService.init();
            response = siteDataService.getListsOrLibraries();
        } finally {
            if (siteDataService != null) {
                siteDataService.close();
            }
        }
        return response;
    }

    @Override
    public SinceTokenResponse getListItemChangesSinceToken(String value, String id, String token, int batchSize) throws Exception {

        // The response is returned from inside the try, and the finally block still closes the
        // service before the caller receives it.
        ListsService ls = null;
        try {
            ls = new ListsService(SharepointUtil.fixServiceURL(value), sharepointPropertiesWrapper);
            ls.init();
            SinceTokenResponse response = ls.getListItemChangesSinceToken(id, token, batchSize);
            return response;
        } finally {
            if(ls != null){
                ls.close();
            }
        }
    }

    @Override
    public List<SharepointListItemDocument> getAttachments(String value, String listId, String listItemsId) throws Exception {
        ListsService ls = null;
        try{
            ls = new ListsService(SharepointUtil.fixServiceURL(value), sharepointPropertiesWrapper);
            ls.init();
            return ls.getAttachments(listId, listItemsId);

        } finally {
            if(ls != null){
                ls.close();
            }
        }
    }

    @Override
    public byte[] getDocument(String encodedUrl, final long maxSizeBytes) throws Exception{
        // Fix the space in the URL
        encodedUrl = SharepointUtil.encodePath(encodedUrl);
        if(sharepointPropertiesWrapper.diagnosticMode){
            LOG.info("Get document: {}", encodedUrl);
        }
        HttpGet request = new HttpGet(encodedUrl);

        HttpEntity httpEntity = null;
        int status;
        try{
            HttpResponse httpResponse = httpClient.execute(request);
            status = httpResponse.getStatusLine().getStatusCode();
            // Any status other than 200 skips the body, lets the finally block release the
            // connection, and reaches the exception thrown after the try.
            if(status == HttpStatus.SC_OK) {
                httpEntity = httpResponse.getEntity();
                
                // A maxSizeBytes of zero or less means no limit, and a length of -1 (unknown)
                // never exceeds a positive limit. For example, a limit of 1000 with a
                // Content-Length of 5000 returns an empty array without reading the body.
                if (null != httpEntity && maxSizeBytes > 0
                        && maxSizeBytes < httpEntity.getContentLength()) {
                    LOG.info("Document content is too large ({}): [ {} ]",
                            httpEntity.getContentLength(), encodedUrl);
                    return new byte[0];
                }
                
                return (null == httpEntity) ? new byte[0] : IOUtils.toByteArray(httpEntity.getContent());
            }

        }catch (final Throwable e){
            String message = "Error when retrieving document for URL: " + encodedUrl;
            LOG.error(message, e);
            throw new SharepointHttpException(message, e);
        } finally{
            if(httpEntity != null){
                // Draining the entity lets the pooled connection be reused; releaseConnection then
                // returns it to the manager.
                EntityUtils.consume(httpEntity);
            }
            request.releaseConnection();
        }

        // Only reached for non-200 responses; being outside the try, it is not rewrapped by the
        // catch.
        throw new SharepointHttpException("Unreachable "+encodedUrl+", HTTP status: "+status);
    }
    /**
     * Fetches site or list content and ACLs into the caller's metadata and acls maps. With
     * security trimming on, ACL entries are resolved against the cached users and groups of
     * topParentSite; with it off, empty maps are used instead.
     */
    public void getContentByListOrSite(String endpoint, String topParentSite,
                                                                               ObjectType objectType,
                                                                               String objectId,
                                                                               String folderUrl,
                                                                               String itemId,
                                                                               boolean retrieveChildItems,
                                                                               boolean securityOnly,
                                                                               Map<String, Object> metadata,
                                                                               Map<String, Object> acls,
                                                                               SharepointPropertiesWrapper sharepointPropertiesWrapper) throws Exception {
        SiteDataService siteDataService = null;
        try {
            Map<String, User> siteUsers = (sharepointPropertiesWrapper.securityTrimming) ? users.get(topParentSite) : new HashMap<String, User>();
            Map<String, Group> siteGroups = (sharepointPropertiesWrapper.securityTrimming) ? groups.get(topParentSite) : new HashMap<String, Group>();

            // With trimming on, a null here means the private getUsersAndGroupsFromSite never ran
            // for exactly this topParentSite string, including its trailing slash.
            if (null == siteUsers || null == siteGroups) {
                throw new IllegalStateException("Unknown top-level parent site: "
                        + topParentSite);
            }

            siteDataService = new SiteDataService(
                    SharepointUtil.fixServiceURL(endpoint),
                    sharepointPropertiesWrapper, siteUsers, siteGroups);
            siteDataService.init();
            siteDataService.getContentBySiteOrList(objectType, objectId, folderUrl,
                    itemId, retrieveChildItems, securityOnly, metadata, acls);
        } finally {
            if (siteDataService != null) {
                siteDataService.close();
            }
        }
    }

    @Override
    public void getUsersAndGroupsFromSite() throws Exception {
        String[] startLinks = sharepointPropertiesWrapper.startLinks;

        // Decide on the concurrency we use to fetch permissions info from sites; we can't just
        // blindly spin up as many threads as there are sites as they we risk use up the client-
        // side or sharepoint-side resources
        int concurrency = 16;
        // A value that fails to parse is logged and the default of 16 is kept. A zero or negative
        // value parses fine, but then newFixedThreadPool throws IllegalArgumentException.
        final String concurrencyProperty =
                System.getProperty(PERMISSIONS_FETCH_CONCURRENCY_PROP);
        if (null != concurrencyProperty) {
            try {
                concurrency = Integer.parseInt(concurrencyProperty.trim());
            } catch (final Exception e) {
                LOG.warn("Invalid {} specified: {}; using the default-value of {}",
                        PERMISSIONS_FETCH_CONCURRENCY_PROP, concurrencyProperty,
                        concurrency, e);
            }
        }

        final ExecutorService exec = Executors.newFixedThreadPool(concurrency);
        final List<Future<?>> futures = new ArrayList<Future<?>>();

        // For each start link, the site to load is derived first, then every site in its
        // collection is queued for loading.
        for (String startLink : startLinks) {
            String startLinkSite = startLink;
            Matcher matcher;

            // For list or library links, groups 1 and 2 of the pattern form the owning site URL,
            // so permissions are loaded for the site and not for the list path.
            if ((matcher = SharepointFetcher.validatePattern(
                    SharepointFetcher.LIST_PATTERN, startLink)) != null) {
                startLinkSite = matcher.group(1) + matcher.group(2);
            }
            else if ((matcher = SharepointFetcher.validatePattern(
                    SharepointFetcher.LIBRARY_PATTERN, startLink)) != null) {
                startLinkSite = matcher.group(1) + matcher.group(2);
            }

            // The trailing slash keeps the key identical to the site URLs compared below and later
            // used as topParentSite.
            startLinkSite = startLinkSite.endsWith("/") ?
                    startLinkSite : startLinkSite + "/";

            List<Site> sites = new ArrayList<Site>();
            // A failed listing is only logged, because the link may be a plain site rather than a
            // site collection; the start site is still loaded below.
            try {
                sites.addAll(getSitesFromSiteCollections(startLinkSite));
            } catch (Exception e) {
                LOG.warn("Failed to fetch sites for possible site-collection: {}",
                        startLinkSite, e);
            }

            boolean foundStartLink = false;
            for (Site s : sites) {
                // Exact string comparison, so the start site is appended only when the collection
                // listing did not already return it.
                foundStartLink |= s.url.equals(startLinkSite);
            }

            if (! foundStartLink) {
                Site s = new Site();
                s.url = startLinkSite;
                sites.add(s);
            }

            for (final Site site : sites) {
                // Each site becomes its own task; failures are logged inside the task so one site
                // cannot stop the others.
                futures.add(exec.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getUsersAndGroupsFromSite(site.url);
                        } catch (Exception e) {
                            LOG.warn("Failed to load users and groups for site: {}",
                                    site.url, e);
                        }
                    }
                }));
            }
        }
        // Blocks until every queued site has finished, so the caches are fully filled when this
        // method returns.
        for (final Future<?> future : futures) {
            future.get(); // wait till complete
        }

    }

    /**
     * Loads users and groups for one site into the maps under the key endpoint, creating those
     * maps if absent; it is called concurrently from the pool.
     */
    private void getUsersAndGroupsFromSite(String endpoint) throws Exception {
        LOG.info("Loading site users and groups for '{}'...", endpoint);

        UserGroupService userGroupService = null;
        try {
            userGroupService = new UserGroupService(SharepointUtil.fixServiceURL(endpoint),
                    sharepointPropertiesWrapper);

            userGroupService.init();

            userGroupService = new UserGroupService(
                    SharepointUtil.fixServiceURL(endpoint),
                    sharepointPropertiesWrapper);

            userGroupService.init();

            Map<String, User> siteUsers = users.get(endpoint);
            // Checks again under the lock so that two threads loading the same endpoint end up
            // filling one shared inner map instead of replacing each other's.
            if (null == siteUsers) {
                synchronized (users) {
                    siteUsers = users.get(endpoint);
                    if (null == siteUsers) {
                        users.put(endpoint,
                                siteUsers = new ConcurrentHashMap<String, User>());
                    }
                }
            }

            Map<String, Group> siteGroups = groups.get(endpoint);
            if (null == siteGroups) {
                synchronized (groups) {
                    siteGroups = groups.get(endpoint);
                    if (null == siteGroups) {
                        groups.put(endpoint,
                                siteGroups = new ConcurrentHashMap<String, Group>());
                    }
                }
            }

            //Load Users and Groups from Site
            userGroupService.getUsersAndAdGroupsCollectionFromSite(siteUsers,
                    siteGroups);
            userGroupService.getGroupCollectionFromSite(siteGroups);
        } finally {
            if (userGroupService != null) {
                userGroupService.close();
            }
        }
    }

    /**
     * Returns the Active Directory groups nested in the named SharePoint group, using a fresh
     * service for the call.
     */
    public List<Group> getNestedGroupsBySharepointGroup(String endpoint, String groupName)
            throws Exception {
        UserGroupService userGroupService = null;
        try{
            userGroupService = new UserGroupService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper);
            userGroupService.init();

            return userGroupService.getNestedADGroupsFromSharepointGroup(groupName);
        } finally {
            if(userGroupService != null){
                userGroupService.close();
            }
        }

    }

    /**
     * Fills metadata for one list item; when security trimming is on, the item's ACLs are
     * collected separately and stored under acls_ss.
     */
    @Override
    public void getListItemMetadata(String endpoint, String topParentSite,
                                                                               String parentId,
                                                                               String id,
                                                                               Map<String, Object> metadata) throws Exception {
        SiteDataService siteDataService = null;
        try {
            Map<String, User> siteUsers = (sharepointPropertiesWrapper.securityTrimming) ? users.get(topParentSite) : new HashMap<String, User>();
            Map<String, Group> siteGroups = (sharepointPropertiesWrapper.securityTrimming) ? groups.get(topParentSite) : new HashMap<String, Group>();

            if (sharepointPropertiesWrapper.securityTrimming && null == siteUsers || null == siteGroups) {
                throw new IllegalStateException(
                        "Unknown top-level parent site: " + topParentSite);
            }

            // Local ACL sink; its contents only reach the caller as acls_ss, and are dropped when
            // trimming is off.
            Map<String, Object> acls = new HashMap<String, Object>();
            siteDataService = new SiteDataService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper, siteUsers, siteGroups);
            siteDataService.init();

            // Passes an empty folder URL and false for child retrieval and security-only, so only
            // this item's own content and permissions are requested.
            siteDataService.getContentByListItem(ObjectType.LIST_ITEM, parentId, "", id, false, false, metadata, acls);
            if (sharepointPropertiesWrapper.securityTrimming) {
                List<String> acls_ss = SharepointUtil.aclsToMetadata(acls);
                metadata.put("acls_ss", acls_ss);
            }
        } finally {
            if(siteDataService != null){
                siteDataService.close();
            }
        }
    }

    /**
     * Returns a new map each call, built from the site's content with ObjectType.SITE and empty
     * object, folder and item ids.
     */
    @Override
    public Map<String, Object> getSiteMetadata(String endpoint, String topParentSite) throws Exception {
        Map<String, Object> metadata = new HashMap<String, Object>();
        Map<String, Object> acls = new HashMap<String, Object>();

        getContentByListOrSite(SharepointUtil.fixServiceURL(endpoint), topParentSite, ObjectType.SITE, "", "", "", false, false, metadata,
                acls, sharepointPropertiesWrapper);
        // The service stores the site identifier under the key ID; it is moved to gui so it does
        // not appear as ID, and left out entirely when absent.
        String gui = (String)metadata.remove("id".toUpperCase());
        if (gui != null) {
            metadata.put("gui", gui);
        }

        if (sharepointPropertiesWrapper.securityTrimming) {
            metadata.put("acls_ss", SharepointUtil.aclsToMetadata(acls));
        }
        return metadata;
    }
	
	/**
	 * Returns the list's metadata from the lists service alone, without ACLs or any use of the
	 * cached users and groups.
	 */
	@Override
    public Map<String, Object> getBasicListMetadata(final String endpoint, final String id)
            throws Exception {
        ListsService listsService = null;
        try {
            listsService = new ListsService(
                    SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper);

            listsService.init();

            Map<String, Object> map = listsService.getListMetadata(id);
            return map;
        } finally {
            if(listsService != null){
                listsService.close();
            }
        }
    }
	
	
	/**
	 * Builds on getBasicListMetadata and adds acls_ss only with security trimming, which then also
	 * needs the users and groups cached for topParentSite.
	 */
	@Override
	public Map<String, Object> getListMetadata(String endpoint, String topParentSite, String id) throws Exception {
		Map<String, Object> acls = new HashMap<String, Object>();
		Map<String, Object> metadata = getBasicListMetadata(SharepointUtil.fixServiceURL(endpoint), id);
	    if (sharepointPropertiesWrapper.securityTrimming) {
	        // Passes null metadata because only ACLs are wanted here; the list fields already came
	        // from getBasicListMetadata.
	        getContentByListOrSite(SharepointUtil.fixServiceURL(endpoint), topParentSite, ObjectType.LIST, id, "", "", false, false, null, acls, sharepointPropertiesWrapper);
	        metadata.put("acls_ss", SharepointUtil.aclsToMetadata(acls));
	    } 
	    // Name is dropped and ID is renamed to gui, in the same way as in getSiteMetadata.
	    metadata.remove("Name");
	    String gui = (String)metadata.remove("id".toUpperCase());
	    if (gui != null) {
	        metadata.put("gui", gui);
	    }
        return metadata;
    }

    /**
     * Probes a site by requesting its security-only content with child retrieval; any
     * authentication or connection failure propagates to the caller.
     */
    public void validateSiteCredentials(final String endpoint) throws Exception {
        SiteDataService siteDataService = null;
        try {
            siteDataService = new SiteDataService(
                    SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper,
                    null, null);
            siteDataService.init();
            // Null metadata and acls sinks are passed, so nothing is collected; only the success
            // of the call matters.
            siteDataService.getContentBySiteOrList(ObjectType.SITE, null, null, null, true, true, null, null);
        } finally {
            if(siteDataService != null){
                siteDataService.close();
            }
        }
    }

    /**
     * The matcher must come from the list or library pattern, whose groups 1 and 2 form the site
     * URL; the site URL is used both as endpoint and as top parent site.
     */
    private void validateListCredentials(Matcher matcher, String startLink) throws Exception {
        String siteUrl = matcher.group(1) + matcher.group(2);
        siteUrl = (siteUrl.endsWith("/")) ? siteUrl : siteUrl + "/";
        // Resolves the list id first, because getListMetadata needs an id rather than a URL.
        String id = getListIdByUrl(siteUrl, startLink);
        getListMetadata(siteUrl, siteUrl, id);
    }

    @Override
    public void validateCredentials() throws Exception {
        String[] startLinks = sharepointPropertiesWrapper.startLinks;
        Matcher matcher;

        // Each link is checked as a list, then as a library, and anything else is treated as a
        // site URL.
        for (String startLink : startLinks) {
            if ((matcher = SharepointFetcher.validatePattern(
                    SharepointFetcher.LIST_PATTERN, startLink)) != null) {
                validateListCredentials(matcher, startLink);
            }
            else if ((matcher = SharepointFetcher.validatePattern(
                    SharepointFetcher.LIBRARY_PATTERN, startLink)) != null) {
                validateListCredentials(matcher, startLink);
            }
            else {
                validateSiteCredentials(startLink);
            }
        }
    }
    
    @Override
    public void validateLinks() throws Exception {
    	
    	String[] startLinks = sharepointPropertiesWrapper.startLinks;
    	
        // With zero or one link there is nothing to compare, and startLinks is left exactly as
        // configured.
        if (startLinks.length <= 1) {
        	return;
        }

    	Set<String> linksSet = new TreeSet<String>(); 	
    	for (String startLink : startLinks) {     		
    		// List and library links keep their form; every other link gets a trailing slash so a
    		// site and its subsite compare as path prefixes.
    		if (SharepointFetcher.validatePattern(
    				SharepointFetcher.LIST_PATTERN, startLink) != null
    				|| 
    				SharepointFetcher.validatePattern(
    	    	    		SharepointFetcher.LIBRARY_PATTERN, startLink) != null
    	    		|| 
    				startLink.endsWith("/")) {
    		}
    		else {
    			startLink += "/";
    		}
    		
    		startLink = startLink.trim();
    		
    		if (linksSet.contains(startLink)) {
    			throw new Exception("Duplicated startlink: " + startLink);
    		}
    		
    		linksSet.add(startLink);    		
    	}
    	
    	// Replaces the configured links with the sorted, deduplicated and normalized set.
    	sharepointPropertiesWrapper.startLinks = linksSet.toArray(new String[0]);
    	
    	Iterator<String> linksIterator = linksSet.iterator();
    	String baseLink = linksIterator.next();
    	String currentStartLink;
    	while (linksIterator.hasNext()) {
    		currentStartLink = linksIterator.next();    		
    		if (currentStartLink.startsWith(baseLink)) {
    			throw new Exception(currentStartLink + " is contained in " + baseLink);
    		}
    		baseLink = currentStartLink;    		
    	}
    }

    @Override
    public void close() {
        // Shuts down the pooled connections only; the service wrappers are closed by each method
        // on its own.
        manager.shutdown();
    }

    @Override
    public String getListIdByUrl(final String siteUrl,
                                 final String stringListUrl) throws Exception {
        SiteDataService siteDataService = null;
        // Only the path of the list URL is used, so the host, query and fragment are dropped; a
        // malformed URL fails here before any service is created.
        URL listUrl = new URL(stringListUrl);
        String relativeListUrl = listUrl.getPath();
        try {
            siteDataService = new SiteDataService(
                    SharepointUtil.fixServiceURL(siteUrl), sharepointPropertiesWrapper, null, null);
            siteDataService.init();
            return siteDataService.getListIdByUrl(
                    SharepointUtil.fixRelativeListUrl(relativeListUrl));
        } finally {
            if(siteDataService != null){
                siteDataService.close();
            }
        }
    }
}
