// Hand-written JAX-WS client binding (Apache CXF) for the SharePoint UserGroup web service: only the
// operations the crawler calls.
package crawler.common.sharepoint.stubs.usergroup;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

/**
 * The UserGroup service (_vti_bin/UserGroup.asmx); no WSDL is read, the port is built from UserGroupSoap.
 */
@WebServiceClient(name = "UserGroup", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/directory/")
public class UserGroup extends Service {

    public static final QName SERVICE = new QName("http://schemas.microsoft.com/sharepoint/soap/directory/", "UserGroup");
    public static final QName UserGroupSoap = new QName("http://schemas.microsoft.com/sharepoint/soap/directory/", "UserGroupSoap");

    public UserGroup(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    @WebEndpoint(name = "UserGroupSoap")
    public UserGroupSoap getUserGroupSoap() {
        return super.getPort(UserGroupSoap, UserGroupSoap.class);
    }
}
