// Hand-written JAX-WS client binding (Apache CXF) for the SharePoint SiteData web service: only the
// operations the crawler calls.
package crawler.common.sharepoint.stubs.sitedata;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public GetContent createGetContent() {
        return new GetContent();
    }

    public GetContentResponse createGetContentResponse() {
        return new GetContentResponse();
    }

    public GetListCollection createGetListCollection() {
        return new GetListCollection();
    }

    public GetListCollectionResponse createGetListCollectionResponse() {
        return new GetListCollectionResponse();
    }

    public ArrayOfSList createArrayOfSList() {
        return new ArrayOfSList();
    }

    public SList createSList() {
        return new SList();
    }
}
