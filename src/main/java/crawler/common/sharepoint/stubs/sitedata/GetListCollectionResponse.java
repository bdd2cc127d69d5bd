// Hand-written JAX-WS client binding (Apache CXF) for the SharePoint SiteData web service: only the
// operations the crawler calls.
package crawler.common.sharepoint.stubs.sitedata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper for GetListCollection, holding a numeric result and then the returned list
 * descriptions, in that element order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getListCollectionResult", "vLists"})
@XmlRootElement(name = "GetListCollectionResponse")
public class GetListCollectionResponse {

    // A primitive long, so a reply without this element gives 0 rather than null. The Holder<Long>
    // in SiteDataSoap receives it boxed.
    @XmlElement(name = "GetListCollectionResult")
    protected long getListCollectionResult;

    // Null when vLists is absent. Otherwise ArrayOfSList.getSList gives the entries, and creates
    // an empty list if there are none.
    @XmlElement(name = "vLists")
    protected ArrayOfSList vLists;

    public long getGetListCollectionResult() {
        return getListCollectionResult;
    }

    public void setGetListCollectionResult(long value) {
        this.getListCollectionResult = value;
    }

    public ArrayOfSList getVLists() {
        return vLists;
    }

    public void setVLists(ArrayOfSList value) {
        this.vLists = value;
    }
}
