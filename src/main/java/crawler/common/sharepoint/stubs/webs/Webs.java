// Hand-written JAX-WS client binding (Apache CXF) for the SharePoint Webs web service: only the
// operations the crawler calls.
package crawler.common.sharepoint.stubs.webs;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

/**
 * The Webs service (_vti_bin/Webs.asmx); no WSDL is read, the port is built from WebsSoap.
 */
@WebServiceClient(name = "Webs", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/")
public class Webs extends Service {

    public static final QName SERVICE = new QName("http://schemas.microsoft.com/sharepoint/soap/", "Webs");
    public static final QName WebsSoap = new QName("http://schemas.microsoft.com/sharepoint/soap/", "WebsSoap");

    public Webs(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    @WebEndpoint(name = "WebsSoap")
    public WebsSoap getWebsSoap() {
        return super.getPort(WebsSoap, WebsSoap.class);
    }
}
