/*
 * Wraps the SharePoint SiteData SOAP service so the crawler can read content XML for list items,
 * sites and lists, enumerate site URLs through virtual server and content database listings, and
 * fetch a site's lists. Most fetches run an async SOAP call inside a retryer and block on
 * waitForResponse, then hand the XML or list array to a public process method. The process methods
 * copy XML attributes into a caller-supplied metadata map. When security trimming is enabled, they
 * also resolve permission member ids against the users and groups maps given at construction and
 * fill a caller-supplied acls map. Matched groups are then expanded through LDAP or the
 * UserGroupService, depending on the group's sharepointGroup flag.
 */
package crawler.common.sharepoint.service;

import com.github.rholder.retry.RetryerBuilder;
import com.ixsadex.utils.XMLUtils;

import crawler.common.sharepoint.exception.SharepointHttpException;
import crawler.common.sharepoint.ldap.LdapService;
import crawler.common.sharepoint.stubs.sitedata.ArrayOfSList;
import crawler.common.sharepoint.stubs.sitedata.GetContentResponse;
import crawler.common.sharepoint.stubs.sitedata.GetListCollectionResponse;
import crawler.common.sharepoint.stubs.sitedata.ObjectType;
import crawler.common.sharepoint.stubs.sitedata.SList;
import crawler.common.sharepoint.stubs.sitedata.SiteData;
import crawler.common.sharepoint.stubs.sitedata.SiteDataSoap;
import crawler.common.sharepoint.util.SharepointPermissions;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.ListOrLibrary;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.SharepointResponseWrapper;
import crawler.common.sharepoint.wrapper.Site;
import crawler.common.sharepoint.wrapper.User;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.Holder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Every fetching method except getSitesFromSiteCollections pairs a network call with a public
 * process method, so the process methods can also run on XML or list data obtained elsewhere.
 */
public class SiteDataService extends BaseService<SiteDataSoap> {

    private static final Logger LOG = LoggerFactory.getLogger(SiteDataService.class);

    /**
     * Keyed by the memberid attribute of permission elements; this map is consulted before groups,
     * so an id present in both maps resolves to the user.
     */
    protected Map<String, User> users;
    protected Map<String, Group> groups;

    /**
     * Null maps become empty HashMaps so later lookups never hit null; non-null maps are stored by
     * reference, so the caller's later additions are seen here.
     */
    public SiteDataService(String endpoint, SharepointPropertiesWrapper sharepointPropertiesWrapper,
                           Map<String, User> users, Map<String, Group> groups) {
        super(endpoint, SiteDataSoap.class, "_vti_bin/SiteData.asmx", SiteData.SERVICE,
                sharepointPropertiesWrapper);
        this.users = users == null ? new HashMap<>() : users;
        this.groups = groups == null ? new HashMap<>() : groups;
    }

    /**
     * Fetches the item's content XML with retries, then parses it into metadata and acls; any
     * failure is logged at info level with the ids and endpoint and rethrown to the caller.
     */
    public void getContentByListItem(ObjectType objectType, final String objectId,
                                     final String folderUrl, final String itemId,
                                     final boolean retrieveChildItems, final boolean securityOnly,
                                     Map<String, Object> metadata, Map<String, Object> acls)
            throws Exception {

        // Final copy so the anonymous Callable below can capture the object type.
        final ObjectType oType = objectType;
        try {
            String result = newRetryerBuilder(RetryerBuilder.<String> newBuilder()).build()
                    .call(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // Created inside call() so every retry attempt works with its own
                            // wrapper rather than one left over from a failed attempt.
                            SharepointResponseWrapper<GetContentResponse> respWrapper = new SharepointResponseWrapper<>(
                                    sharepointPropertiesWrapper);

                            Future<?> resp = soap.getContentAsync(oType, objectId, folderUrl, itemId,
                                    retrieveChildItems, securityOnly, null, null, respWrapper);
                            // The result is read from the wrapper's response field once
                            // waitForResponse returns, not from the Future itself.
                            waitForResponse(respWrapper, resp);
                            return respWrapper.response.getGetContentResult();
                        }
                    });
            // Parsing runs outside the retryer, so a missing z:row (SharepointHttpException) is
            // not retried; it goes straight to the catch and is rethrown.
            processGetContentByListItem(result, metadata, acls);
        } catch (Exception ex) {
            LOG.info("Error at getContentByListItem for objectId: " + objectId + ", itemId: " +
                    itemId + "  and endpoint: " + endpointAddress, ex);
            throw ex;
        }
    }

    /**
     * If the XML does not parse, this logs and returns with both maps untouched. Otherwise it
     * reads only the first Item element, fills acls when security trimming is on and acls is
     * non-null, and always writes into metadata, so metadata must not be null.
     */
    public void processGetContentByListItem(String result, Map<String, Object> metadata,
                                            Map<String, Object> acls)
            throws SharepointHttpException {

        Document doc;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Any response containing a DOCTYPE is rejected by the parser and ends in the catch
            // below, so nothing is added to either map.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder
                    .parse(new InputSource(new StringReader(result)));
        } catch (Exception ex) {
            LOG.error("Error while processing getContentByListItem", ex);
            return;
        }

        // getElementsByTagName searches all descendants in document order, so a nested Item would
        // also count; only the first one found is used.
        NodeList nodeListItem = doc.getElementsByTagName("Item");
        Element item = (Element) nodeListItem.item(0);

        // parse ACLs:
        if (sharepointPropertiesWrapper.securityTrimming && acls != null) {
            NodeList nodeListMetadata = item.getElementsByTagName("Metadata");
            Element metadataElement = (Element) nodeListMetadata.item(0);

            // Permissions are collected from anywhere under the first Metadata element of the
            // item.
            NodeList permissionNodeList = metadataElement.getElementsByTagName("permission");

            for (int permissionIndex = 0, sizePermission = permissionNodeList
                    .getLength(); permissionIndex < sizePermission; permissionIndex++) {
                Element permission = (Element) permissionNodeList.item(permissionIndex);
                String mask = permission.getAttribute("mask");
                String memberId = permission.getAttribute("memberid");

                if (sharepointPropertiesWrapper.diagnosticMode) {
                    logXML("Permission XML:", permission);
                }

                // Masks that SharepointPermissions.hasPermissions rejects against the constant
                // 196609 are skipped; in diagnostic mode they are logged as Limited Access.
                if (!SharepointPermissions.hasPermissions(mask, 196609L)) {
                    if (sharepointPropertiesWrapper.diagnosticMode) {
                        LOG.info(
                                "Dropping 'Limited Access' ACL: memberId={}; mask={}",
                                memberId, mask);
                    }
                } else {

                    // Ids found in neither map are ignored silently. Entries are keyed by
                    // memberId, so a repeated memberid overwrites the same acls entry.
                    User user = users.get(memberId);
                    if (user != null) {
                        acls.put(memberId, user);

                        if (sharepointPropertiesWrapper.diagnosticMode) {
                            LOG.info("User found: {} -> {}", user.name, user.nameInAcl);
                        }
                    } else {
                        Group group = groups.get(memberId);
                        if (group != null) {
                            acls.put(memberId, group);
                            if (sharepointPropertiesWrapper.diagnosticMode) {
                                LOG.info("Group found: {} -> {}", group.name, group.nameInAcl);
                            }
                            // Expansion adds nested groups keyed by group name, not member id, and
                            // exceptions from a SharePoint group lookup are not caught here, so
                            // they propagate out of this method.
                            handleNestedGroups(group, sharepointPropertiesWrapper, acls);
                        }

                    }

                }

            }
        }

        // parse metadata:
        NodeList rowNodeList = item.getElementsByTagName("z:row");
        // Only the first z:row is read; without one the item has no metadata, so this throws
        // instead of returning an empty map.
        Element z_row = (Element) rowNodeList.item(0);

        if (null == z_row) {
            throw new SharepointHttpException("z:row Element Not Found in Node List");
        }

        NamedNodeMap nm = z_row.getAttributes();

        // Every z:row attribute is copied as a string, overwriting existing keys; for example
        // ows_ContentType="Document" becomes the entry ows_ContentType -> Document.
        for (int nmIndex = 0; nmIndex < nm.getLength(); nmIndex++) {
            Attr attr = ((Attr) nm.item(nmIndex));
            String fieldKey = attr.getName();
            String fieldValue = attr.getValue();
            metadata.put(fieldKey, fieldValue);
        }

        // Normalises the item type: "Document" and "Folder" are kept as they are, and any other
        // value, such as "Task", is stored as "List_Item" under the key "type".
        String type = (String) metadata.get("ows_ContentType");
        if (!type.equals("Document") && !type.equals("Folder"))
            type = "List_Item";
        metadata.put("type", type);

    }

    /**
     * Same retry-then-parse pattern as getContentByListItem. processGetContentBySiteOrList
     * swallows its own errors, so only SOAP or retry failures reach this catch, where they are
     * logged at error level and rethrown.
     */
    public void getContentBySiteOrList(final ObjectType objectType, final String objectId,
                                       final String folderUrl, final String itemId,
                                       final boolean retrieveChildItems, final boolean securityOnly,
                                       Map<String, Object> metadata, Map<String, Object> acls)
            throws Exception {

        SharepointResponseWrapper<GetContentResponse> respWrapper;
        respWrapper = new SharepointResponseWrapper<>(sharepointPropertiesWrapper);

        try {
            String result = newRetryerBuilder(RetryerBuilder.<String> newBuilder()).build()
                    .call(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            SharepointResponseWrapper<GetContentResponse> respWrapper = new SharepointResponseWrapper<>(
                                    sharepointPropertiesWrapper);
                            Future<?> resp = soap.getContentAsync(objectType, objectId, folderUrl,
                                    itemId, retrieveChildItems, securityOnly, null, null,
                                    respWrapper);
                            waitForResponse(respWrapper, resp);
                            return respWrapper.response.getGetContentResult();
                        }
                    });
            // Returns normally even when parsing fails, because parse errors are logged inside the
            // process method.
            processGetContentBySiteOrList(objectType, result, metadata, acls);
        } catch (Exception ex) {
            LOG.error("Error at getContentBySiteOrList for objectId: " + objectId + ", itemId: " +
                    itemId + " and endpoint: " + endpointAddress, ex);
            throw ex;
        }

    }

    /**
     * SITE content is read from the first Web element and LIST content from the first List
     * element. Metadata attributes are copied when metadata is non-null, and ACL permissions are
     * read when trimming is on. Any exception is logged and swallowed, so the maps may be left
     * partly filled.
     */
    public void processGetContentBySiteOrList(ObjectType objectType, String result,
                                              Map<String, Object> metadata,
                                              Map<String, Object> acls) {

        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder
                    .parse(new InputSource(new StringReader(result)));

            String rootTag = null;
            if (objectType == ObjectType.SITE) {
                rootTag = "Web";
            } else if (objectType == ObjectType.LIST) {
                rootTag = "List";
            }
            NodeList nodeListItem = doc.getElementsByTagName(rootTag);
            Element item = (Element) nodeListItem.item(0);

            // parse metadata and ACLs:
            NodeList nodeListMetadata = item.getElementsByTagName("Metadata");
            Element metadataElement = (Element) nodeListMetadata.item(0);

            // Unlike the list-item variant, a null metadata map is allowed here and simply skips
            // the copy.
            if (metadata != null) {
                NamedNodeMap metadataAttribs = metadataElement.getAttributes();
                int l = metadataAttribs.getLength();

                for (int attribIndex = 0; attribIndex < l; attribIndex++) {
                    Node attribNode = metadataAttribs.item(attribIndex);
                    final String fieldKey = attribNode.getNodeName();
                    final String fieldValue = attribNode.getNodeValue();
                    metadata.put(fieldKey, fieldValue);
                }
            }

            if (sharepointPropertiesWrapper.securityTrimming && acls != null) {
                // Site and list permissions come from the first ACL element, not from Metadata as
                // they do for list items.
                NodeList nodeListAcl = item.getElementsByTagName("ACL");
                Element aclElement = (Element) nodeListAcl.item(0);

                NodeList permissionsNodeList = aclElement.getElementsByTagName("permission");
                int l = permissionsNodeList.getLength();
                for (int nodeIndex = 0; nodeIndex < l; nodeIndex++) {
                    Element permission = (Element) permissionsNodeList.item(nodeIndex);
                    final String mask = permission.getAttribute("mask");
                    final String memberId = permission.getAttribute("memberid");

                    if (sharepointPropertiesWrapper.diagnosticMode) {
                        logXML("Permission XML:", permission);
                    }

                    // Uses the same mask filter and user-before-group lookup as list items, so
                    // both paths produce the same acls for the same permissions.
                    if (!SharepointPermissions.hasPermissions(mask, 196609L)) {
                        if (sharepointPropertiesWrapper.diagnosticMode) {
                            LOG.info(
                                    "Dropping 'Limited Access' ACL: memberId={}; mask={}",
                                    memberId, mask);
                        }
                    } else {

                        User user = users.get(memberId);
                        if (user != null) {
                            acls.put(memberId, user);
                            if (sharepointPropertiesWrapper.diagnosticMode) {
                                LOG.info("User found: {}", user);
                                LOG.info("User [memberid={}]: {}", memberId, user.toString());
                            }
                        } else {
                            Group group = groups.get(memberId);
                            if (group != null) {
                                acls.put(memberId, group);
                                if (sharepointPropertiesWrapper.diagnosticMode) {
                                    LOG.info("Group found: {}", group);
                                }

                                handleNestedGroups(group, sharepointPropertiesWrapper, acls);

                                if (sharepointPropertiesWrapper.diagnosticMode) {
                                    LOG.info("Group [memberid={}]: {}", memberId, group.toString());
                                }
                            }
                        }

                    }
                }

            }
        } catch (Exception ex) {
            // Exceptions from nested SharePoint group expansion also end here, so they are logged
            // rather than thrown for sites and lists.
            LOG.error("Error while processing getContentByListOrSite", ex);
        }
    }

    /**
     * Dispatches on the group's sharepointGroup flag; ldapData is the same properties wrapper,
     * passed on unchanged to both handlers.
     */
    private void handleNestedGroups(Group group, SharepointPropertiesWrapper ldapData,
                                    Map<String, Object> acls) {
        if (!group.sharepointGroup) {
            // This is a group from Active Directory:
            handleADNestedGroups(group, acls, ldapData);
        } else {
            // This is a group in Sharepoint:
            handleSharepointNestedGroups(group, acls, ldapData);
        }
    }

    /**
     * Opens a new LdapService for each call, resolves the group's distinguished name from its
     * name, collects its members, and puts only the nested groups into acls, keyed by name. Any
     * Throwable is logged, which leaves acls with whatever was already added.
     */
    private void handleADNestedGroups(Group group, Map<String, Object> acls,
                                             SharepointPropertiesWrapper ldapData) {
        try {
            if (sharepointPropertiesWrapper.diagnosticMode) {
                LOG.info("Getting AD nested groups from: {}", group.name);
            }

            // Contact AD and retrieve nested groups

            LdapService ls = new LdapService(ldapData);
            // init must run before getDistinguishedName and getADGroupMembers use the service.
            ls.init();
            String groupDistinguishedName = ls.getDistinguishedName(group.name);
            if (sharepointPropertiesWrapper.diagnosticMode) {
                LOG.info("groupDistinguishedName: {}", groupDistinguishedName);
            }

            // get AD groups:
            List<User> userList = new ArrayList<>();
            List<Group> groupList = new ArrayList<>();

            ls.getADGroupMembers(groupDistinguishedName, userList, groupList, null);

            // The service is closed only after the member lookup, because the lists are already
            // filled at this point.
            ls.close();

            // ACL:
            for (Group currentGroup : groupList) {
                if (sharepointPropertiesWrapper.diagnosticMode) {
                    LOG.info("Nested group found {}, {}", currentGroup.name,
                            currentGroup.loginName);
                }
                acls.put(currentGroup.name, currentGroup);
            }
        } catch (Throwable e) {
            LOG.error("Error handling nested groups", e);
        }
    }

    /**
     * Opens a new UserGroupService against the same endpoint and initialises it before querying.
     * Each nested group is added keyed by name and then expanded again through handleNestedGroups,
     * so AD groups go to LDAP and SharePoint groups recurse. Failures are not caught here.
     */
    private void handleSharepointNestedGroups(final Group group, final Map<String, Object> acls,
            final SharepointPropertiesWrapper ldapData) {
        if (sharepointPropertiesWrapper.diagnosticMode) {
            LOG.info("Getting SP nested groups from group: {}", group.name);
        }

        UserGroupService los = new UserGroupService(endpoint, sharepointPropertiesWrapper);
        los.init();
        final List<Group> nestedGroups = los
                .getNestedADGroupsFromSharepointGroup(group.loginName);

        for (Group currentNestedGroup : nestedGroups) {
            if (sharepointPropertiesWrapper.diagnosticMode) {
                LOG.info("Nested group found {}, {}", currentNestedGroup.name,
                        currentNestedGroup.loginName);
            }
            acls.put(currentNestedGroup.name, currentNestedGroup);
            handleNestedGroups(currentNestedGroup, ldapData, acls);
        }
    }

    /**
     * Fetches the site's list collection with retries; errors are logged with the endpoint and
     * rethrown.
     */
    public ArrayOfSList getListCollection() throws Exception {
        try {
            return newRetryerBuilder(RetryerBuilder.<ArrayOfSList> newBuilder()).build()
                    .call(new Callable<ArrayOfSList>() {
                        @Override
                        public ArrayOfSList call() throws Exception {
                            SharepointResponseWrapper<GetListCollectionResponse> respWrapper = new SharepointResponseWrapper<>(
                                    sharepointPropertiesWrapper);

                            // The async call takes out-parameter holders, but the lists are read
                            // from the wrapper's response below, not from these holders.
                            Holder<ArrayOfSList> vLists = new Holder<>();
                            Holder<Long> getListCollectionResult = new Holder<>();

                            Future<?> resp = soap.getListCollectionAsync(getListCollectionResult,
                                    vLists, respWrapper);
                            waitForResponse(respWrapper, resp);

                            return respWrapper.response.getVLists();
                        }
                    });
        } catch (Exception ex) {
            LOG.error("Error retrieving data from " + endpoint, ex);
            throw ex;
        }

    }

    /**
     * Makes one VIRTUAL_SERVER call, then one CONTENT_DATABASE call per database id found, without
     * any retryer. Any exception is logged and the sites gathered so far are returned, so a
     * failure shows up as a shorter list, not an exception.
     */
    public List<Site> getSitesFromSiteCollections() throws Exception {
        SharepointResponseWrapper<GetContentResponse> respWrapper = new SharepointResponseWrapper<>(
                sharepointPropertiesWrapper);
        List<Site> sites = new ArrayList<>();

        try {
            Future<?> vsResp = soap.getContentAsync(ObjectType.VIRTUAL_SERVER, null, null, null,
                    true, false, null, null,
                    respWrapper);
            waitForResponse(respWrapper, vsResp);

            String vsXML = respWrapper.response.getGetContentResult();
            if (sharepointPropertiesWrapper.diagnosticMode) {
                LOG.info("VirtualServer XML: \n{}", vsXML);
            }

            // Matches only the exact self-closing form with this spacing; for <ContentDatabase
            // ID="{abc}" /> group 1 is abc, without the braces.
            Matcher cdbMatcher = Pattern
                    .compile("(?:<ContentDatabase ID=\"\\{([^\\}]+)\\}\" />)").matcher(vsXML);
            while (cdbMatcher.find()) {
                String cdbID = cdbMatcher.group(1);
                // A fresh wrapper is used for each database call so its response field holds only
                // that call's result.
                respWrapper = new SharepointResponseWrapper<>(
                        sharepointPropertiesWrapper);

                Future<?> cdbResp = soap.getContentAsync(ObjectType.CONTENT_DATABASE, cdbID, null,
                        null, true, false, null, null,
                        respWrapper);
                waitForResponse(respWrapper, cdbResp);

                String cdbXML = respWrapper.response.getGetContentResult();
                if (sharepointPropertiesWrapper.diagnosticMode) {
                    LOG.info("ContentDatabase XML: \n{}", cdbXML);
                }

                // Captures the URL attribute of a Site tag when no other tag starts before it; for
                // URL="/sites/a" the stored url becomes "/sites/a/" after the slash step below.
                Matcher siteMatcher = Pattern.compile("(?:<Site[^<]*URL=\"([^\"]+)\")")
                        .matcher(cdbXML);

                while (siteMatcher.find()) {
                    Site site = new Site();
                    site.url = siteMatcher.group(1);
                    if (!site.url.endsWith("/")) {
                        site.url += "/";
                    }
                    sites.add(site);

                    if (sharepointPropertiesWrapper.diagnosticMode) {
                        LOG.info("Found a site: {}", site.url);
                    }

                }
            }
        } catch (Exception e) {
            LOG.error("Failed to retrieve sites from site collections", e);
        }

        return sites;
    }

    /**
     * Fetches the list collection with retries, then maps it to ListOrLibrary objects.
     */
    public List<ListOrLibrary> getListsOrLibraries() throws Exception {
        final ArrayOfSList arrayOfSList = getListCollection();

        return processGetListsOrLibraries(arrayOfSList);
    }

    /**
     * Produces one ListOrLibrary per SList, in the same order; an empty collection yields an empty
     * list.
     */
    public List<ListOrLibrary> processGetListsOrLibraries(ArrayOfSList vLists) {
        List<SList> sLists = vLists.getSList();
        List<ListOrLibrary> response = new ArrayList<>();
        for (SList cList : sLists) {

            final ListOrLibrary listOrLibrary = new ListOrLibrary();
            listOrLibrary.id = cList.getInternalName();
            listOrLibrary.relativeUrl = cList.getDefaultViewUrl();
            listOrLibrary.type = cList.getBaseType();

            response.add(listOrLibrary);
        }

        return response;
    }

    /**
     * Fetches the whole list collection on every call and looks up the matching list, so repeated
     * lookups repeat the SOAP call.
     */
    public String getListIdByUrl(final String relativeListUrl) throws Exception {
        if (sharepointPropertiesWrapper.diagnosticMode) {
            LOG.info("Get list ID from relative URL: {}", relativeListUrl);
        }

        final ArrayOfSList arrayOfSList = getListCollection();
        return processGetListIdByUrl(arrayOfSList, relativeListUrl);
    }

    /**
     * Linear scan with a case-sensitive exact match on the default view URL. The first match wins;
     * if none matches, a plain Exception naming the URL is thrown instead of returning null.
     */
    private String processGetListIdByUrl(ArrayOfSList vLists, final String relativeListUrl)
            throws Exception {
        List<SList> sLists = vLists.getSList();

        String id = null;
        for (SList cList : sLists) {
            if (sharepointPropertiesWrapper.diagnosticMode) {
                LOG.info("Next relative URL: {}", cList.getDefaultViewUrl());
            }
            if (cList.getDefaultViewUrl().equals(relativeListUrl)) {
                id = cList.getInternalName();
                break;
            }
        }

        if (id == null) {
            throw new Exception("Unknown relative list URL: " + relativeListUrl);
        }

        return id;
    }

    /**
     * Serialises the element with XMLUtils on its own line after the message; a serialisation
     * failure is only logged as a warning, so diagnostic logging never stops permission parsing.
     */
    private static void logXML(final String message, final Element elem) {
        try {
            LOG.info(message + "{}", String.format("\n%s", XMLUtils.toString(elem,
                    Collections.<String, String> emptyMap())));
        } catch (Exception ex) {
            LOG.warn("Failed to print XML", ex);
        }
    }

}
