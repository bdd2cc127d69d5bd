// Hand-written JAX-WS client binding (Apache CXF) for the SharePoint UserGroup web service: only the
// operations the crawler calls.
package crawler.common.sharepoint.stubs.usergroup;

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

@WebService(targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", name = "UserGroupSoap")
@XmlSeeAlso({ObjectFactory.class})
public interface UserGroupSoap {

    // Blocking call with no parameters: the request body is an empty GetUserCollectionFromSite
    // element. The caller receives the GetUserCollectionFromSiteResult child of the response
    // wrapper rather than the wrapper itself.
    @WebMethod(operationName = "GetUserCollectionFromSite", action = "http://schemas.microsoft.com/sharepoint/soap/directory/GetUserCollectionFromSite")
    @RequestWrapper(localName = "GetUserCollectionFromSite", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", className = "crawler.common.sharepoint.stubs.usergroup.GetUserCollectionFromSite")
    @ResponseWrapper(localName = "GetUserCollectionFromSiteResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", className = "crawler.common.sharepoint.stubs.usergroup.GetUserCollectionFromSiteResponse")
    @WebResult(name = "GetUserCollectionFromSiteResult", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/")
    GetUserCollectionFromSiteResponse.GetUserCollectionFromSiteResult getUserCollectionFromSite();

    // Polling form: it returns at once, and Response.get() blocks until the reply is in. Unlike
    // the blocking form it yields the whole response wrapper, so the result must be taken out
    // through its getter. A SOAP fault surfaces as an ExecutionException thrown from get() rather
    // than from this call.
    @WebMethod(operationName = "GetUserCollectionFromSite", action = "http://schemas.microsoft.com/sharepoint/soap/directory/GetUserCollectionFromSite")
    @RequestWrapper(localName = "GetUserCollectionFromSite", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", className = "crawler.common.sharepoint.stubs.usergroup.GetUserCollectionFromSite")
    @ResponseWrapper(localName = "GetUserCollectionFromSiteResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", className = "crawler.common.sharepoint.stubs.usergroup.GetUserCollectionFromSiteResponse")
    Response<GetUserCollectionFromSiteResponse> getUserCollectionFromSiteAsync();

    // Callback form: the handler's handleResponse receives the Response once the reply arrives, on
    // a runtime thread rather than the caller's. The AsyncHandler parameter is not mapped into the
    // message. The returned Future only serves to wait for or cancel the exchange.
    @WebMethod(operationName = "GetUserCollectionFromSite", action = "http://schemas.microsoft.com/sharepoint/soap/directory/GetUserCollectionFromSite")
    @RequestWrapper(localName = "GetUserCollectionFromSite", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", className = "crawler.common.sharepoint.stubs.usergroup.GetUserCollectionFromSite")
    @ResponseWrapper(localName = "GetUserCollectionFromSiteResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", className = "crawler.common.sharepoint.stubs.usergroup.GetUserCollectionFromSiteResponse")
    Future<?> getUserCollectionFromSiteAsync(@WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<GetUserCollectionFromSiteResponse> asyncHandler);

    // Same shape as the site's user call, for the site's groups: an empty request element, with
    // the GetGroupCollectionFromSiteResult child returned.
    @WebMethod(operationName = "GetGroupCollectionFromSite", action = "http://schemas.microsoft.com/sharepoint/soap/directory/GetGroupCollectionFromSite")
    @RequestWrapper(localName = "GetGroupCollectionFromSite", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", className = "crawler.common.sharepoint.stubs.usergroup.GetGroupCollectionFromSite")
    @ResponseWrapper(localName = "GetGroupCollectionFromSiteResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", className = "crawler.common.sharepoint.stubs.usergroup.GetGroupCollectionFromSiteResponse")
    @WebResult(name = "GetGroupCollectionFromSiteResult", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/")
    GetGroupCollectionFromSiteResponse.GetGroupCollectionFromSiteResult getGroupCollectionFromSite();

    // Polling counterpart; get() yields the whole GetGroupCollectionFromSiteResponse, not just its
    // result.
    @WebMethod(operationName = "GetGroupCollectionFromSite", action = "http://schemas.microsoft.com/sharepoint/soap/directory/GetGroupCollectionFromSite")
    @RequestWrapper(localName = "GetGroupCollectionFromSite", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", className = "crawler.common.sharepoint.stubs.usergroup.GetGroupCollectionFromSite")
    @ResponseWrapper(localName = "GetGroupCollectionFromSiteResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", className = "crawler.common.sharepoint.stubs.usergroup.GetGroupCollectionFromSiteResponse")
    Response<GetGroupCollectionFromSiteResponse> getGroupCollectionFromSiteAsync();

    // Callback counterpart; the handler runs on a runtime thread, so any state it touches must
    // tolerate access from another thread.
    @WebMethod(operationName = "GetGroupCollectionFromSite", action = "http://schemas.microsoft.com/sharepoint/soap/directory/GetGroupCollectionFromSite")
    @RequestWrapper(localName = "GetGroupCollectionFromSite", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", className = "crawler.common.sharepoint.stubs.usergroup.GetGroupCollectionFromSite")
    @ResponseWrapper(localName = "GetGroupCollectionFromSiteResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", className = "crawler.common.sharepoint.stubs.usergroup.GetGroupCollectionFromSiteResponse")
    Future<?> getGroupCollectionFromSiteAsync(@WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<GetGroupCollectionFromSiteResponse> asyncHandler);

    // The one argument is marshalled as a userLoginName child of the request wrapper, in the
    // directory namespace because the package schema is qualified. For example,
    // getGroupCollectionFromUser("x") sends
    // <GetGroupCollectionFromUser><userLoginName>x</userLoginName></GetGroupCollectionFromUser>
    // and returns the GetGroupCollectionFromUserResult child of the reply.
    @WebMethod(operationName = "GetGroupCollectionFromUser", action = "http://schemas.microsoft.com/sharepoint/soap/directory/GetGroupCollectionFromUser")
    @RequestWrapper(localName = "GetGroupCollectionFromUser", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", className = "crawler.common.sharepoint.stubs.usergroup.GetGroupCollectionFromUser")
    @ResponseWrapper(localName = "GetGroupCollectionFromUserResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", className = "crawler.common.sharepoint.stubs.usergroup.GetGroupCollectionFromUserResponse")
    @WebResult(name = "GetGroupCollectionFromUserResult", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/")
    GetGroupCollectionFromUserResponse.GetGroupCollectionFromUserResult getGroupCollectionFromUser(@WebParam(name = "userLoginName", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/") String userLoginName);

    // Polling counterpart; the login name is sent exactly as in the blocking form, and the whole
    // response wrapper comes back through get().
    @WebMethod(operationName = "GetGroupCollectionFromUser", action = "http://schemas.microsoft.com/sharepoint/soap/directory/GetGroupCollectionFromUser")
    @RequestWrapper(localName = "GetGroupCollectionFromUser", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", className = "crawler.common.sharepoint.stubs.usergroup.GetGroupCollectionFromUser")
    @ResponseWrapper(localName = "GetGroupCollectionFromUserResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", className = "crawler.common.sharepoint.stubs.usergroup.GetGroupCollectionFromUserResponse")
    Response<GetGroupCollectionFromUserResponse> getGroupCollectionFromUserAsync(@WebParam(name = "userLoginName", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/") String userLoginName);

    // Callback counterpart: JAX-WS requires the AsyncHandler to be the last parameter, after the
    // message arguments.
    @WebMethod(operationName = "GetGroupCollectionFromUser", action = "http://schemas.microsoft.com/sharepoint/soap/directory/GetGroupCollectionFromUser")
    @RequestWrapper(localName = "GetGroupCollectionFromUser", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", className = "crawler.common.sharepoint.stubs.usergroup.GetGroupCollectionFromUser")
    @ResponseWrapper(localName = "GetGroupCollectionFromUserResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", className = "crawler.common.sharepoint.stubs.usergroup.GetGroupCollectionFromUserResponse")
    Future<?> getGroupCollectionFromUserAsync(@WebParam(name = "userLoginName", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/") String userLoginName,
        @WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<GetGroupCollectionFromUserResponse> asyncHandler);

    // Takes the group's name, marshalled as a groupName child of the request wrapper. Returns the
    // GetUserCollectionFromGroupResult child of the reply.
    @WebMethod(operationName = "GetUserCollectionFromGroup", action = "http://schemas.microsoft.com/sharepoint/soap/directory/GetUserCollectionFromGroup")
    @RequestWrapper(localName = "GetUserCollectionFromGroup", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", className = "crawler.common.sharepoint.stubs.usergroup.GetUserCollectionFromGroup")
    @ResponseWrapper(localName = "GetUserCollectionFromGroupResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", className = "crawler.common.sharepoint.stubs.usergroup.GetUserCollectionFromGroupResponse")
    @WebResult(name = "GetUserCollectionFromGroupResult", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/")
    GetUserCollectionFromGroupResponse.GetUserCollectionFromGroupResult getUserCollectionFromGroup(@WebParam(name = "groupName", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/") String groupName);

    // Polling counterpart; the group name is sent the same way, and get() yields the whole
    // response wrapper.
    @WebMethod(operationName = "GetUserCollectionFromGroup", action = "http://schemas.microsoft.com/sharepoint/soap/directory/GetUserCollectionFromGroup")
    @RequestWrapper(localName = "GetUserCollectionFromGroup", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", className = "crawler.common.sharepoint.stubs.usergroup.GetUserCollectionFromGroup")
    @ResponseWrapper(localName = "GetUserCollectionFromGroupResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", className = "crawler.common.sharepoint.stubs.usergroup.GetUserCollectionFromGroupResponse")
    Response<GetUserCollectionFromGroupResponse> getUserCollectionFromGroupAsync(@WebParam(name = "groupName", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/") String groupName);

    // Callback counterpart, with groupName first and the handler last, as in the user lookup.
    @WebMethod(operationName = "GetUserCollectionFromGroup", action = "http://schemas.microsoft.com/sharepoint/soap/directory/GetUserCollectionFromGroup")
    @RequestWrapper(localName = "GetUserCollectionFromGroup", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", className = "crawler.common.sharepoint.stubs.usergroup.GetUserCollectionFromGroup")
    @ResponseWrapper(localName = "GetUserCollectionFromGroupResponse", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", className = "crawler.common.sharepoint.stubs.usergroup.GetUserCollectionFromGroupResponse")
    Future<?> getUserCollectionFromGroupAsync(@WebParam(name = "groupName", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/") String groupName,
        @WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<GetUserCollectionFromGroupResponse> asyncHandler);
}
