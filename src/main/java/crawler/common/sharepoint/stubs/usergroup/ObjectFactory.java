// Hand-written JAX-WS client binding (Apache CXF) for the SharePoint UserGroup web service: only the
// operations the crawler calls.
package crawler.common.sharepoint.stubs.usergroup;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    /**
     * Each create method returns a new, empty object and keeps no reference to it, so a caller may
     * fill one in without affecting objects from later calls.
     */
    public GetUserCollectionFromSite createGetUserCollectionFromSite() {
        return new GetUserCollectionFromSite();
    }

    public GetUserCollectionFromSiteResponse createGetUserCollectionFromSiteResponse() {
        return new GetUserCollectionFromSiteResponse();
    }

    public GetGroupCollectionFromSite createGetGroupCollectionFromSite() {
        return new GetGroupCollectionFromSite();
    }

    public GetGroupCollectionFromSiteResponse createGetGroupCollectionFromSiteResponse() {
        return new GetGroupCollectionFromSiteResponse();
    }

    public GetGroupCollectionFromUser createGetGroupCollectionFromUser() {
        return new GetGroupCollectionFromUser();
    }

    public GetGroupCollectionFromUserResponse createGetGroupCollectionFromUserResponse() {
        return new GetGroupCollectionFromUserResponse();
    }

    /**
     * The request wrappers carry only what the interface methods take: nothing for the two
     * site-wide calls, a user login name or a group name for the other two.
     */
    public GetUserCollectionFromGroup createGetUserCollectionFromGroup() {
        return new GetUserCollectionFromGroup();
    }

    public GetUserCollectionFromGroupResponse createGetUserCollectionFromGroupResponse() {
        return new GetUserCollectionFromGroupResponse();
    }

    /**
     * The result types are static nested classes of their responses, so they are built here
     * without first creating the enclosing response, and the new result is not attached to any
     * response.
     */
    public GetUserCollectionFromSiteResponse.GetUserCollectionFromSiteResult createGetUserCollectionFromSiteResponseGetUserCollectionFromSiteResult() {
        return new GetUserCollectionFromSiteResponse.GetUserCollectionFromSiteResult();
    }

    public GetGroupCollectionFromSiteResponse.GetGroupCollectionFromSiteResult createGetGroupCollectionFromSiteResponseGetGroupCollectionFromSiteResult() {
        return new GetGroupCollectionFromSiteResponse.GetGroupCollectionFromSiteResult();
    }

    public GetGroupCollectionFromUserResponse.GetGroupCollectionFromUserResult createGetGroupCollectionFromUserResponseGetGroupCollectionFromUserResult() {
        return new GetGroupCollectionFromUserResponse.GetGroupCollectionFromUserResult();
    }

    public GetUserCollectionFromGroupResponse.GetUserCollectionFromGroupResult createGetUserCollectionFromGroupResponseGetUserCollectionFromGroupResult() {
        return new GetUserCollectionFromGroupResponse.GetUserCollectionFromGroupResult();
    }
}
