/*
 * Wraps the SharePoint UserGroup SOAP service and turns its responses into the crawler's User and
 * Group objects. Each public fetch method builds a Callable that makes one asynchronous SOAP call,
 * waits for it and returns the first element of the result. That Callable runs under a Retryer
 * obtained through the inherited newRetryerBuilder, and the element it returns goes to a matching
 * process method. The process methods walk the response's owner document two levels down and turn
 * each entry into a User or a Group; every Group is built by buildGroup. Results go into
 * caller-supplied maps keyed by id or into new lists, and ACL names get the upper-cased configured
 * domain as a prefix when they have none.
 */
package crawler.common.sharepoint.service;

import com.github.rholder.retry.RetryerBuilder;

import crawler.common.sharepoint.stubs.usergroup.GetGroupCollectionFromSiteResponse;
import crawler.common.sharepoint.stubs.usergroup.GetGroupCollectionFromUserResponse;
import crawler.common.sharepoint.stubs.usergroup.GetUserCollectionFromGroupResponse;
import crawler.common.sharepoint.stubs.usergroup.GetUserCollectionFromSiteResponse;
import crawler.common.sharepoint.stubs.usergroup.UserGroup;
import crawler.common.sharepoint.stubs.usergroup.UserGroupSoap;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.SharepointResponseWrapper;
import crawler.common.sharepoint.wrapper.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserGroupService extends BaseService<UserGroupSoap> {

    private static final Logger LOG = LoggerFactory.getLogger(UserGroupService.class);

    /**
     * The soap proxy, endpointAddress and sharepointPropertiesWrapper used below are inherited
     * from BaseService; this passes it the UserGroup.asmx path, the stub interface and the service
     * descriptor.
     */
    public UserGroupService(String endpoint, SharepointPropertiesWrapper sharepointPropertiesWrapper) {
        super(endpoint, UserGroupSoap.class, "_vti_bin/UserGroup.asmx", UserGroup.SERVICE, sharepointPropertiesWrapper);
    }

    /**
     * Builds one Group from a user-or-group element, with sharepointGroup choosing the naming
     * rule. Every attribute string is interned, so equal values across all parsed entries share
     * one String instance. A domain group takes loginName from LoginName, while a SharePoint group
     * copies Name into loginName.
     */
    private Group buildGroup(Element element, boolean sharepointGroup) {
        Group group = new Group();
        group.id = element.getAttribute("id".toUpperCase());
        if (null != group.id) {
            group.id = group.id.intern();
        }
        group.name = element.getAttribute("Name");
        if (null != group.name) {
            group.name = group.name.intern();
        }
        if (!sharepointGroup) {
            group.loginName = element.getAttribute("LoginName");
        } else {
            group.loginName = group.name;
        }
        if (null != group.loginName) {
            group.loginName = group.loginName.intern();
        }
        group.sharepointGroup = sharepointGroup;
        // A name that already holds a backslash is kept as it is; otherwise the upper-cased domain
        // is prepended. With domain corp, the name Readers becomes CORP\Readers and OTHER\Readers
        // stays unchanged. For a SharePoint group loginName equals name, so both branches start
        // from the same text.
        if (!sharepointGroup) {
            group.nameInAcl = group.name.contains("\\") ? group.name : sharepointPropertiesWrapper.domain.toUpperCase() + "\\" + group.name;
        } else {
            group.nameInAcl = group.loginName.contains("\\") ? group.loginName : sharepointPropertiesWrapper.domain.toUpperCase() + "\\" + group.loginName;
        }
        if (null != group.nameInAcl) {
            group.nameInAcl = group.nameInAcl.intern();
        }
        // Each parsed group is logged only in diagnostic mode, through Group's toString.
        if (sharepointPropertiesWrapper.diagnosticMode) {
            LOG.info("Group found: {}", group);
        }
        return group;
    }

    /**
     * Reads the site's user collection; domain groups found in it are put into
     * groups, all other entries into users.
     */
    public void getUsersAndAdGroupsCollectionFromSite(final Map<String, User> users, final Map<String, Group> groups) throws Exception {

        // The Callable goes to a Retryer whose policy comes from newRetryerBuilder, so a failed
        // attempt may be run again. With guava-retrying, a failure leaves call as
        // ExecutionException or RetryException.
        try {
            Element resultElement = (Element) newRetryerBuilder(RetryerBuilder.<Element> newBuilder())
                    .build()
                    .call(new Callable<Element>() {
                public Element call() throws Exception {

                    // Each attempt gets a new response wrapper, so a retried call never reads the
                    // response of an earlier attempt. The result is read from the wrapper only
                    // after waitForResponse returns.
                    SharepointResponseWrapper<GetUserCollectionFromSiteResponse> sharepointResponseWrapper = new SharepointResponseWrapper<>(sharepointPropertiesWrapper);
                    Future<?> response = soap.getUserCollectionFromSiteAsync(sharepointResponseWrapper);
                    waitForResponse(sharepointResponseWrapper, response);

                    // Only the first content item of the result is used, and it must be a DOM
                    // Element, or the cast throws inside the attempt.
                    return (Element) sharepointResponseWrapper.response.getGetUserCollectionFromSiteResult().getContent().get(0);
                }
            });

            // Parsing runs outside the Callable, so a response that fails to parse is not retried.
            processGetUsersAndAdGroupsCollectionFromSite(resultElement, users, groups);

        } catch (Exception e) {
            LOG.error("Error at getUsersAndAdGroupsCollectionFromSite for endpoint: " + endpointAddress);
            throw e;
        }
    }

    /**
     * Entries whose IsDomainGroup attribute reads true, in any case, become Groups. All other
     * entries, including those without the attribute, become Users.
     */
    public void processGetUsersAndAdGroupsCollectionFromSite(Element elementRoot, final Map<String, User> users, Map<String, Group> groups) {
        // Where elementRoot sits does not matter here: the walk starts at its owner document,
        // whose first child's first child must hold the entries.
        Document doc = elementRoot.getOwnerDocument();
        Node mainNode = doc.getFirstChild();
        Node usersNode = mainNode.getFirstChild();
        NodeList nodeList = usersNode.getChildNodes();
        int childSize = nodeList.getLength();
        // loop over all the items returned
        for (int jchildCounter = 0; jchildCounter < childSize; jchildCounter++) {
            // Every child is cast to Element, so that node must hold only elements.
            Element userElement = (Element) nodeList.item(jchildCounter);
            boolean isDomainGroup = "true".equalsIgnoreCase(userElement.getAttribute("IsDomainGroup"));
            if (isDomainGroup) {
                Group group = buildGroup(userElement, false);
                // Both maps are keyed by id. A repeated id replaces the earlier entry, and entries
                // already in the caller's maps stay unless overwritten.
                groups.put(group.id, group);
            } else {
                User user = new User();
                user.id = userElement.getAttribute("id".toUpperCase());
                if (null != user.id) {
                    user.id = user.id.intern();
                }
                user.name = userElement.getAttribute("Name");
                if (null != user.name) {
                    user.name = user.name.intern();
                }
                user.loginName = userElement.getAttribute("LoginName");
                if (null != user.loginName) {
                    user.loginName = user.loginName.intern();
                }
                // Same ACL rule as buildGroup, applied to loginName: jdoe with domain corp gives
                // CORP\jdoe.
                user.nameInAcl = user.loginName.contains("\\") ? user.loginName : sharepointPropertiesWrapper.domain.toUpperCase() + "\\" + user.loginName;
                if (null != user.nameInAcl) {
                    user.nameInAcl = user.nameInAcl.intern();
                }
                if (sharepointPropertiesWrapper.diagnosticMode) {
                    LOG.info("User found: {}", user);
                }
                users.put(user.id, user);
            }
        }
    }

    /**
     * Fills responseMap with the site's SharePoint groups, keyed by id. It follows the same retry,
     * log and rethrow pattern as getUsersAndAdGroupsCollectionFromSite.
     */
    public void getGroupCollectionFromSite(final Map<String, Group> responseMap) throws Exception {
        try {
            Element responseElement = (Element) newRetryerBuilder(RetryerBuilder.<Element> newBuilder())
                    .build()
                    .call(new Callable<Element>() {
                public Element call() throws Exception {

                    SharepointResponseWrapper<GetGroupCollectionFromSiteResponse> sharepointResponseWrapper = new SharepointResponseWrapper<>(sharepointPropertiesWrapper);
                    Future<?> response = soap.getGroupCollectionFromSiteAsync(sharepointResponseWrapper);
                    waitForResponse(sharepointResponseWrapper, response);

                    return (Element) sharepointResponseWrapper.response.getGetGroupCollectionFromSiteResult().getContent().get(0);
                }
            });

            processGetGroupCollectionFromSite(responseElement, responseMap);

        } catch (Exception e) {
            LOG.error("Error at getGroupCollectionFromSite for endpoint: " + endpointAddress);
            throw e;
        }
    }

    /**
     * Uses the same document walk as processGetUsersAndAdGroupsCollectionFromSite. Every entry is
     * built as a SharePoint group, with no IsDomainGroup check.
     */
    public void processGetGroupCollectionFromSite(Element elementRoot, Map<String, Group> response) {
        Document document = elementRoot.getOwnerDocument();
        Node mainNode = document.getFirstChild();
        Node groupsNode = mainNode.getFirstChild();

        NodeList groupsNodeList = groupsNode.getChildNodes();
        int childSize = groupsNodeList.getLength();
        // loop over all the SharePoint groups
        for (int childCounter = 0; childCounter < childSize; childCounter++) {
            Element groupElement = (Element) groupsNodeList.item(childCounter);
            Group group = buildGroup(groupElement, true);
            response.put(group.id, group);
        }
    }

    /**
     * Returns the SharePoint groups the user belongs to
     */
    public List<Group> getGroupCollectionFromUser(final String username) throws Exception {
        // username is sent to the service unchanged, and a failure is logged with both the user
        // and the endpoint before being rethrown.
        try {
            Element resultElement = (Element) newRetryerBuilder(RetryerBuilder.<Element> newBuilder())
                    .build()
                    .call(new Callable<Element>() {
                public Element call() throws Exception {

                    SharepointResponseWrapper<GetGroupCollectionFromUserResponse> sharepointResponseWrapper = new SharepointResponseWrapper<>(sharepointPropertiesWrapper);
                    Future<?> response = soap.getGroupCollectionFromUserAsync(username, sharepointResponseWrapper);
                    waitForResponse(sharepointResponseWrapper, response);

                    return (Element) sharepointResponseWrapper.response.getGetGroupCollectionFromUserResult().getContent().get(0);
                }
            });

            return processGetGroupCollectionFromUser(resultElement, username);

        } catch (Exception e) {
            LOG.error("Error at getGroupCollectionFromUser for user: " + username + " and endpoint: " + endpointAddress);
            throw e;
        }
    }

    /**
     * Returns the groups in document order in a new list. A repeated group is kept twice here,
     * unlike in the map-filling methods.
     */
    public List<Group> processGetGroupCollectionFromUser(Element elementRoot, String username) {
        List<Group> groups = new ArrayList<>();

        Document document = elementRoot.getOwnerDocument();
        Node mainNode = document.getFirstChild();
        Node groupsNode = mainNode.getFirstChild();

        NodeList groupsNodeList = groupsNode.getChildNodes();
        int childSize = groupsNodeList.getLength();
        // loop over all the SharePoint groups
        for (int childCounter = 0; childCounter < childSize; childCounter++) {
            Element groupElement = (Element) groupsNodeList.item(childCounter);
            Group group = buildGroup(groupElement, true);
            groups.add(group);
        }

        return groups;
    }

    /**
     * Returns all the native AD groups inside a native SharePoint group
     */
    public List<Group> getNestedADGroupsFromSharepointGroup(final String groupName) {
        // Unlike the other fetch methods, this one never throws. Any failure, including exhausted
        // retries, is logged and gives an empty list.
        try {
            Element resultElement = (Element) newRetryerBuilder(RetryerBuilder.<Element> newBuilder())
                    .build()
                    .call(new Callable<Element>() {
                public Element call() throws Exception {

                    SharepointResponseWrapper<GetUserCollectionFromGroupResponse> sharepointResponseWrapper = new SharepointResponseWrapper<>(sharepointPropertiesWrapper);
                    Future<?> response = soap.getUserCollectionFromGroupAsync(groupName, sharepointResponseWrapper);
                    waitForResponse(sharepointResponseWrapper, response);

                    return (Element) sharepointResponseWrapper.response.getGetUserCollectionFromGroupResult().getContent().get(0);
                }
            });

            return processGetNestedADGroupsFromSharepointGroup(resultElement, groupName);

        } catch (Exception e) {
            // The stack trace is logged only in diagnostic mode.
            if (this.sharepointPropertiesWrapper.diagnosticMode) {
                LOG.error("Error at getNestedADGroupsFromSharepointGroup for group: " + groupName + " and endpoint: " + endpointAddress, e);
            } else {
                LOG.error("Error at getNestedADGroupsFromSharepointGroup for group: " + groupName + " and endpoint: " + endpointAddress);
            }
        }

        // Reached only through the catch, since the try returns. Collections.emptyList is
        // immutable, so callers must not add to the list they get on this path.
        return Collections.emptyList();
    }

    /**
     * Walks the same two levels as the other parsers but keeps only entries marked IsDomainGroup
     * true, built as domain groups. Ordinary users in the SharePoint group are dropped.
     */
    public List<Group> processGetNestedADGroupsFromSharepointGroup(Element elementRoot, String groupName) {
        List<Group> groups = new ArrayList<>();

        Document document = elementRoot.getOwnerDocument();
        Node mainNode = document.getFirstChild();
        mainNode = mainNode.getFirstChild();
        Node groupsNode = mainNode;

        NodeList groupsNodeList = groupsNode.getChildNodes();
        int childSize = groupsNodeList.getLength();
        // loop over all the AD groups
        for (int childCounter = 0; childCounter < childSize; childCounter++) {
            Element userElement = (Element) groupsNodeList.item(childCounter);
            boolean isDomainGroup = "true".equalsIgnoreCase(userElement.getAttribute("IsDomainGroup"));
            if (isDomainGroup) {
                Group group = buildGroup(userElement, false);
                groups.add(group);
            }
        }

        return groups;
    }
}
