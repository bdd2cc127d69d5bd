// Hand-written JAX-WS client binding (Apache CXF) for the SharePoint Lists web service: only the
// operations the crawler calls.
package crawler.common.sharepoint.stubs.lists;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

/**
 * The Lists service (_vti_bin/Lists.asmx); no WSDL is read, the port is built from ListsSoap.
 */
@WebServiceClient(name = "Lists", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/")
public class Lists extends Service {

    public static final QName SERVICE = new QName("http://schemas.microsoft.com/sharepoint/soap/", "Lists");
    public static final QName ListsSoap = new QName("http://schemas.microsoft.com/sharepoint/soap/", "ListsSoap");

    public Lists(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    @WebEndpoint(name = "ListsSoap")
    public ListsSoap getListsSoap() {
        return super.getPort(ListsSoap, ListsSoap.class);
    }
}
