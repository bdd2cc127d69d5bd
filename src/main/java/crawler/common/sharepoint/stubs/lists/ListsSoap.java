// Hand-written JAX-WS client binding (Apache CXF) for the SharePoint Lists web service: only the
// operations the crawler calls.
package crawler.common.sharepoint.stubs.lists;

import java.util.concurrent.Future;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.AsyncHandler;
import javax.xml.ws.Holder;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.Response;
import javax.xml.ws.ResponseWrapper;

/**
 * Port interface for the Lists service; BaseService.init builds a proxy from it when it is given
 * as the port class. Each of the three operations appears in three forms. The blocking call
 * returns the inner result, the polling call returns a Response, and the callback call takes an
 * AsyncHandler and returns a Future. The namespace, operation names and SOAP actions must match
 * the server's exactly. Every className string must name an existing wrapper class, so renaming or
 * moving a stub class means editing these annotations as well.
 */
@WebService(targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", name = "ListsSoap")
@XmlSeeAlso({ObjectFactory.class})
public interface ListsSoap {

    // Blocking form. The listName argument becomes the listName child of a GetList element, and
    // the answer is unwrapped to its GetListResult child. As for every method here, the SOAP
    // action is the namespace followed by the operation name.
    @WebMethod(operationName = "GetList", action = "http://schemas.microsoft.com/sharepoint/soap/GetList")
    @RequestWrapper(localName = "GetList", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.lists.GetList")
    @ResponseWrapper(localName = "GetListResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.lists.GetListResponse")
    @WebResult(name = "GetListResult", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/")
    GetListResponse.GetListResult getList(@WebParam(name = "listName", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String listName);

    // Polling form: it returns at once. Response.get blocks and yields the whole GetListResponse,
    // whose getGetListResult gives the same value the blocking form returns; a failed call is
    // thrown from get wrapped in an ExecutionException.
    @WebMethod(operationName = "GetList", action = "http://schemas.microsoft.com/sharepoint/soap/GetList")
    @RequestWrapper(localName = "GetList", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.lists.GetList")
    @ResponseWrapper(localName = "GetListResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.lists.GetListResponse")
    Response<GetListResponse> getListAsync(@WebParam(name = "listName", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String listName);

    // Callback form: CXF calls the handler when the answer or a failure arrives, and the returned
    // Future can be cancelled. The handler is a client-side argument and is not sent in the
    // request.
    @WebMethod(operationName = "GetList", action = "http://schemas.microsoft.com/sharepoint/soap/GetList")
    @RequestWrapper(localName = "GetList", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.lists.GetList")
    @ResponseWrapper(localName = "GetListResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.lists.GetListResponse")
    Future<?> getListAsync(@WebParam(name = "listName", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String listName,
        @WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<GetListResponse> asyncHandler);

    // Blocking form with eight parts written in the order of the request wrapper's propOrder; null
    // arguments are left out of the request. query, viewFields, queryOptions and contains carry
    // caller-built DOM markup, while rowLimit and changeToken travel as plain strings. The result
    // comes back as unparsed DOM content for the caller to read.
    @WebMethod(operationName = "GetListItemChangesSinceToken", action = "http://schemas.microsoft.com/sharepoint/soap/GetListItemChangesSinceToken")
    @RequestWrapper(localName = "GetListItemChangesSinceToken", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.lists.GetListItemChangesSinceToken")
    @ResponseWrapper(localName = "GetListItemChangesSinceTokenResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.lists.GetListItemChangesSinceTokenResponse")
    @WebResult(name = "GetListItemChangesSinceTokenResult", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/")
    GetListItemChangesSinceTokenResponse.GetListItemChangesSinceTokenResult getListItemChangesSinceToken(@WebParam(name = "listName", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String listName,
        @WebParam(name = "viewName", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String viewName,
        @WebParam(name = "query", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") GetListItemChangesSinceToken.Query query,
        @WebParam(name = "viewFields", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") GetListItemChangesSinceToken.ViewFields viewFields,
        @WebParam(name = "rowLimit", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String rowLimit,
        @WebParam(name = "queryOptions", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") GetListItemChangesSinceToken.QueryOptions queryOptions,
        @WebParam(name = "changeToken", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String changeToken,
        @WebParam(name = "contains", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") GetListItemChangesSinceToken.Contains contains);

    // Polling form of the same call. The Response yields the whole
    // GetListItemChangesSinceTokenResponse, and the caller reads
    // getGetListItemChangesSinceTokenResult from it; a null there means the answer had no result
    // element.
    @WebMethod(operationName = "GetListItemChangesSinceToken", action = "http://schemas.microsoft.com/sharepoint/soap/GetListItemChangesSinceToken")
    @RequestWrapper(localName = "GetListItemChangesSinceToken", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.lists.GetListItemChangesSinceToken")
    @ResponseWrapper(localName = "GetListItemChangesSinceTokenResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.lists.GetListItemChangesSinceTokenResponse")
    Response<GetListItemChangesSinceTokenResponse> getListItemChangesSinceTokenAsync(@WebParam(name = "listName", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String listName,
        @WebParam(name = "viewName", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String viewName,
        @WebParam(name = "query", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") GetListItemChangesSinceToken.Query query,
        @WebParam(name = "viewFields", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") GetListItemChangesSinceToken.ViewFields viewFields,
        @WebParam(name = "rowLimit", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String rowLimit,
        @WebParam(name = "queryOptions", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") GetListItemChangesSinceToken.QueryOptions queryOptions,
        @WebParam(name = "changeToken", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String changeToken,
        @WebParam(name = "contains", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") GetListItemChangesSinceToken.Contains contains);

    // Callback form. Arguments are marshalled as in the blocking form, and the handler receives
    // the whole response wrapper or the failure. Its Future fits the future parameter of
    // BaseService.waitForResponse, which cancels it when the wait ends unfinished.
    @WebMethod(operationName = "GetListItemChangesSinceToken", action = "http://schemas.microsoft.com/sharepoint/soap/GetListItemChangesSinceToken")
    @RequestWrapper(localName = "GetListItemChangesSinceToken", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.lists.GetListItemChangesSinceToken")
    @ResponseWrapper(localName = "GetListItemChangesSinceTokenResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.lists.GetListItemChangesSinceTokenResponse")
    Future<?> getListItemChangesSinceTokenAsync(@WebParam(name = "listName", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String listName,
        @WebParam(name = "viewName", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String viewName,
        @WebParam(name = "query", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") GetListItemChangesSinceToken.Query query,
        @WebParam(name = "viewFields", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") GetListItemChangesSinceToken.ViewFields viewFields,
        @WebParam(name = "rowLimit", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String rowLimit,
        @WebParam(name = "queryOptions", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") GetListItemChangesSinceToken.QueryOptions queryOptions,
        @WebParam(name = "changeToken", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String changeToken,
        @WebParam(name = "contains", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") GetListItemChangesSinceToken.Contains contains,
        @WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<GetListItemChangesSinceTokenResponse> asyncHandler);

    // Blocking form: listName and listItemID are both sent as strings, and the returned result
    // holds the answer's markup as mixed DOM content.
    @WebMethod(operationName = "GetAttachmentCollection", action = "http://schemas.microsoft.com/sharepoint/soap/GetAttachmentCollection")
    @RequestWrapper(localName = "GetAttachmentCollection", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.lists.GetAttachmentCollection")
    @ResponseWrapper(localName = "GetAttachmentCollectionResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.lists.GetAttachmentCollectionResponse")
    @WebResult(name = "GetAttachmentCollectionResult", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/")
    GetAttachmentCollectionResponse.GetAttachmentCollectionResult getAttachmentCollection(@WebParam(name = "listName", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String listName,
        @WebParam(name = "listItemID", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String listItemID);

    // Polling form. get on the Response blocks until the answer arrives or the call fails; a
    // failure is thrown wrapped in an ExecutionException, which BaseService.waitForResponse
    // unwraps by one level when it finds one among a wrapper's recorded exceptions.
    @WebMethod(operationName = "GetAttachmentCollection", action = "http://schemas.microsoft.com/sharepoint/soap/GetAttachmentCollection")
    @RequestWrapper(localName = "GetAttachmentCollection", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.lists.GetAttachmentCollection")
    @ResponseWrapper(localName = "GetAttachmentCollectionResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.lists.GetAttachmentCollectionResponse")
    Response<GetAttachmentCollectionResponse> getAttachmentCollectionAsync(@WebParam(name = "listName", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String listName,
        @WebParam(name = "listItemID", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String listItemID);

    // Callback form. Its Future fits the future parameter of BaseService.waitForResponse, which
    // cancels it when the wait ends without the call finishing; the handler itself is not sent in
    // the request.
    @WebMethod(operationName = "GetAttachmentCollection", action = "http://schemas.microsoft.com/sharepoint/soap/GetAttachmentCollection")
    @RequestWrapper(localName = "GetAttachmentCollection", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.lists.GetAttachmentCollection")
    @ResponseWrapper(localName = "GetAttachmentCollectionResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.lists.GetAttachmentCollectionResponse")
    Future<?> getAttachmentCollectionAsync(@WebParam(name = "listName", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String listName,
        @WebParam(name = "listItemID", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String listItemID,
        @WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<GetAttachmentCollectionResponse> asyncHandler);
}
