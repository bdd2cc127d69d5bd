// Hand-written JAX-WS client binding (Apache CXF) for the SharePoint Lists web service: only the
// operations the crawler calls.
package crawler.common.sharepoint.stubs.lists;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry for the Lists request and response types. The binding runtime can call these
 * factory methods to get instances when it builds a context or reads a reply. The factory keeps no
 * state, so one instance can serve any number of calls.
 */
@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    /**
     * Each create method returns a new, empty object on every call, so objects made here are never
     * shared between two requests or two responses.
     */
    public GetList createGetList() {
        return new GetList();
    }

    public GetListResponse createGetListResponse() {
        return new GetListResponse();
    }

    public GetListItemChangesSinceToken createGetListItemChangesSinceToken() {
        return new GetListItemChangesSinceToken();
    }

    public GetListItemChangesSinceTokenResponse createGetListItemChangesSinceTokenResponse() {
        return new GetListItemChangesSinceTokenResponse();
    }

    public GetAttachmentCollection createGetAttachmentCollection() {
        return new GetAttachmentCollection();
    }

    public GetAttachmentCollectionResponse createGetAttachmentCollectionResponse() {
        return new GetAttachmentCollectionResponse();
    }

    /**
     * Nested result and parameter classes get their own methods, named by joining the outer and
     * inner class names; for example, createGetListResponseGetListResult makes a
     * GetListResponse.GetListResult.
     */
    public GetListResponse.GetListResult createGetListResponseGetListResult() {
        return new GetListResponse.GetListResult();
    }

    /**
     * Each of the four nested parts of the change-token request is made by its own method below,
     * apart from the outer request object.
     */
    public GetListItemChangesSinceToken.Query createGetListItemChangesSinceTokenQuery() {
        return new GetListItemChangesSinceToken.Query();
    }

    public GetListItemChangesSinceToken.ViewFields createGetListItemChangesSinceTokenViewFields() {
        return new GetListItemChangesSinceToken.ViewFields();
    }

    public GetListItemChangesSinceToken.QueryOptions createGetListItemChangesSinceTokenQueryOptions() {
        return new GetListItemChangesSinceToken.QueryOptions();
    }

    public GetListItemChangesSinceToken.Contains createGetListItemChangesSinceTokenContains() {
        return new GetListItemChangesSinceToken.Contains();
    }

    public GetListItemChangesSinceTokenResponse.GetListItemChangesSinceTokenResult createGetListItemChangesSinceTokenResponseGetListItemChangesSinceTokenResult() {
        return new GetListItemChangesSinceTokenResponse.GetListItemChangesSinceTokenResult();
    }

    public GetAttachmentCollectionResponse.GetAttachmentCollectionResult createGetAttachmentCollectionResponseGetAttachmentCollectionResult() {
        return new GetAttachmentCollectionResponse.GetAttachmentCollectionResult();
    }
}
