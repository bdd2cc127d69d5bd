// Hand-written JAX-WS client binding (Apache CXF) for the SharePoint SiteData web service: only the
// operations the crawler calls.
package crawler.common.sharepoint.stubs.sitedata;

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
 * Service endpoint interface for SiteData. The JAX-WS runtime builds a proxy for it through
 * SiteData.getSiteDataSoap and turns each call into a SOAP message in the SharePoint SOAP
 * namespace. XmlSeeAlso adds the ObjectFactory types to the JAXB context, so the wrappers,
 * ArrayOfSList, SList and ObjectType can all be bound. Each operation comes in three forms:
 * synchronous with Holder outputs, polling through Response, and callback through an AsyncHandler.
 */
@WebService(targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", name = "SiteDataSoap")
@XmlSeeAlso({ObjectFactory.class})
public interface SiteDataSoap {

    // Wrapper style: the six inputs are placed into a GetContent element in declaration order, and
    // the action string goes in the SOAPAction header. Outputs come back through the two OUT
    // Holders, so the caller passes Holder objects and reads value after the call returns. For
    // example, a new Holder<String>() passed for getContentResult afterwards holds the response
    // text, or null if the element was absent. A SOAP fault surfaces as an exception thrown from
    // this call.
    @WebMethod(operationName = "GetContent", action = "http://schemas.microsoft.com/sharepoint/soap/GetContent")
    @RequestWrapper(localName = "GetContent", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.sitedata.GetContent")
    @ResponseWrapper(localName = "GetContentResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.sitedata.GetContentResponse")
    void getContent(@WebParam(name = "objectType", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") ObjectType objectType,
        @WebParam(name = "objectId", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String objectId,
        @WebParam(name = "folderUrl", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String folderUrl,
        @WebParam(name = "itemId", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String itemId,
        @WebParam(name = "retrieveChildItems", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") boolean retrieveChildItems,
        @WebParam(name = "securityOnly", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") boolean securityOnly,
        @WebParam(name = "lastItemIdOnPage", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", mode = WebParam.Mode.OUT) Holder<String> lastItemIdOnPage,
        @WebParam(name = "GetContentResult", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", mode = WebParam.Mode.OUT) Holder<String> getContentResult);

    // Polling form: the call returns at once. Response.get() blocks until the reply arrives, then
    // yields the whole GetContentResponse, whose getters hold both results. isDone() checks
    // without blocking, and failures surface as an ExecutionException from get().
    @WebMethod(operationName = "GetContent", action = "http://schemas.microsoft.com/sharepoint/soap/GetContent")
    @RequestWrapper(localName = "GetContent", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.sitedata.GetContent")
    @ResponseWrapper(localName = "GetContentResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.sitedata.GetContentResponse")
    Response<GetContentResponse> getContentAsync(@WebParam(name = "objectType", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") ObjectType objectType,
        @WebParam(name = "objectId", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String objectId,
        @WebParam(name = "folderUrl", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String folderUrl,
        @WebParam(name = "itemId", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String itemId,
        @WebParam(name = "retrieveChildItems", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") boolean retrieveChildItems,
        @WebParam(name = "securityOnly", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") boolean securityOnly,
        @WebParam(name = "lastItemIdOnPage", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", mode = WebParam.Mode.OUT) Holder<String> lastItemIdOnPage,
        @WebParam(name = "GetContentResult", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", mode = WebParam.Mode.OUT) Holder<String> getContentResult);

    // Callback form: the runtime calls asyncHandler.handleResponse with the Response once the
    // reply or a failure arrives. The returned Future can be used to wait or to cancel. The
    // handler is recognised by its AsyncHandler type and is not sent as part of the message.
    @WebMethod(operationName = "GetContent", action = "http://schemas.microsoft.com/sharepoint/soap/GetContent")
    @RequestWrapper(localName = "GetContent", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.sitedata.GetContent")
    @ResponseWrapper(localName = "GetContentResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.sitedata.GetContentResponse")
    Future<?> getContentAsync(@WebParam(name = "objectType", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") ObjectType objectType,
        @WebParam(name = "objectId", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String objectId,
        @WebParam(name = "folderUrl", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String folderUrl,
        @WebParam(name = "itemId", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") String itemId,
        @WebParam(name = "retrieveChildItems", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") boolean retrieveChildItems,
        @WebParam(name = "securityOnly", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/") boolean securityOnly,
        @WebParam(name = "lastItemIdOnPage", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", mode = WebParam.Mode.OUT) Holder<String> lastItemIdOnPage,
        @WebParam(name = "GetContentResult", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", mode = WebParam.Mode.OUT) Holder<String> getContentResult,
        @WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<GetContentResponse> asyncHandler);

    // Takes no input, so the request body is an empty GetListCollection element. The response's
    // primitive long is boxed into the Holder<Long>, so it reads 0 rather than null when the
    // element is missing. vLists.value may be null when the server sends no vLists element.
    @WebMethod(operationName = "GetListCollection", action = "http://schemas.microsoft.com/sharepoint/soap/GetListCollection")
    @RequestWrapper(localName = "GetListCollection", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.sitedata.GetListCollection")
    @ResponseWrapper(localName = "GetListCollectionResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.sitedata.GetListCollectionResponse")
    void getListCollection(@WebParam(name = "GetListCollectionResult", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", mode = WebParam.Mode.OUT) Holder<Long> getListCollectionResult,
        @WebParam(name = "vLists", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", mode = WebParam.Mode.OUT) Holder<ArrayOfSList> vLists);

    // Polling variant that returns the whole GetListCollectionResponse; read getVLists() from it
    // after Response.get() completes.
    @WebMethod(operationName = "GetListCollection", action = "http://schemas.microsoft.com/sharepoint/soap/GetListCollection")
    @RequestWrapper(localName = "GetListCollection", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.sitedata.GetListCollection")
    @ResponseWrapper(localName = "GetListCollectionResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.sitedata.GetListCollectionResponse")
    Response<GetListCollectionResponse> getListCollectionAsync(@WebParam(name = "GetListCollectionResult", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", mode = WebParam.Mode.OUT) Holder<Long> getListCollectionResult,
        @WebParam(name = "vLists", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", mode = WebParam.Mode.OUT) Holder<ArrayOfSList> vLists);

    // Callback variant: handleResponse receives the Response holding a GetListCollectionResponse,
    // and the Future can be used to cancel or to wait.
    @WebMethod(operationName = "GetListCollection", action = "http://schemas.microsoft.com/sharepoint/soap/GetListCollection")
    @RequestWrapper(localName = "GetListCollection", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.sitedata.GetListCollection")
    @ResponseWrapper(localName = "GetListCollectionResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.sitedata.GetListCollectionResponse")
    Future<?> getListCollectionAsync(@WebParam(name = "GetListCollectionResult", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", mode = WebParam.Mode.OUT) Holder<Long> getListCollectionResult,
        @WebParam(name = "vLists", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", mode = WebParam.Mode.OUT) Holder<ArrayOfSList> vLists,
        @WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<GetListCollectionResponse> asyncHandler);
}
