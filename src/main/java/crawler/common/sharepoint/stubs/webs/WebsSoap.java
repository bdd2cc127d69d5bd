// Hand-written JAX-WS client binding (Apache CXF) for the SharePoint Webs web service: only the
// operations the crawler calls.
package crawler.common.sharepoint.stubs.webs;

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

@WebService(targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", name = "WebsSoap")
@XmlSeeAlso({ObjectFactory.class})
public interface WebsSoap {

    // Blocking call with no parameters: it sends an empty GetWebCollection element with the action
    // as SOAPAction, and returns the GetWebCollectionResult child, whose raw content holds the
    // webs listed by the server.
    @WebMethod(operationName = "GetWebCollection", action = "http://schemas.microsoft.com/sharepoint/soap/GetWebCollection")
    @RequestWrapper(localName = "GetWebCollection", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.webs.GetWebCollection")
    @ResponseWrapper(localName = "GetWebCollectionResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.webs.GetWebCollectionResponse")
    @WebResult(name = "GetWebCollectionResult", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/")
    GetWebCollectionResponse.GetWebCollectionResult getWebCollection();

    // Polling form: get() blocks until the reply arrives and yields the whole
    // GetWebCollectionResponse; faults come out as ExecutionException.
    @WebMethod(operationName = "GetWebCollection", action = "http://schemas.microsoft.com/sharepoint/soap/GetWebCollection")
    @RequestWrapper(localName = "GetWebCollection", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.webs.GetWebCollection")
    @ResponseWrapper(localName = "GetWebCollectionResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.webs.GetWebCollectionResponse")
    Response<GetWebCollectionResponse> getWebCollectionAsync();

    // Callback form: the handler gets the Response on a runtime thread, and the Future can be used
    // to wait or cancel.
    @WebMethod(operationName = "GetWebCollection", action = "http://schemas.microsoft.com/sharepoint/soap/GetWebCollection")
    @RequestWrapper(localName = "GetWebCollection", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.webs.GetWebCollection")
    @ResponseWrapper(localName = "GetWebCollectionResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", className = "crawler.common.sharepoint.stubs.webs.GetWebCollectionResponse")
    Future<?> getWebCollectionAsync(@WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<GetWebCollectionResponse> asyncHandler);
}
