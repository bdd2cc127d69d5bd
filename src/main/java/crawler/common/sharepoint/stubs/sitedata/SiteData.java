// Hand-written JAX-WS client binding (Apache CXF) for the SharePoint SiteData web service: only the
// operations the crawler calls.
package crawler.common.sharepoint.stubs.sitedata;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

/**
 * The SiteData service (_vti_bin/SiteData.asmx); no WSDL is read, the port is built from SiteDataSoap.
 */
@WebServiceClient(name = "SiteData", targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/")
public class SiteData extends Service {

    public static final QName SERVICE = new QName("http://schemas.microsoft.com/sharepoint/soap/", "SiteData");
    public static final QName SiteDataSoap = new QName("http://schemas.microsoft.com/sharepoint/soap/", "SiteDataSoap");

    public SiteData(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    @WebEndpoint(name = "SiteDataSoap")
    public SiteDataSoap getSiteDataSoap() {
        return super.getPort(SiteDataSoap, SiteDataSoap.class);
    }
}
