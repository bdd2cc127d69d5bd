// Hand-written JAX-WS client binding (Apache CXF) for the SharePoint Webs web service: only the
// operations the crawler calls.
package crawler.common.sharepoint.stubs.webs;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public GetWebCollection createGetWebCollection() {
        return new GetWebCollection();
    }

    public GetWebCollectionResponse createGetWebCollectionResponse() {
        return new GetWebCollectionResponse();
    }

    public GetWebCollectionResponse.GetWebCollectionResult createGetWebCollectionResponseGetWebCollectionResult() {
        return new GetWebCollectionResponse.GetWebCollectionResult();
    }
}
