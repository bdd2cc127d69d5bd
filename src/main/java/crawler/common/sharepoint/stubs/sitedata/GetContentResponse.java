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
 * Response wrapper for GetContent. For the synchronous call, the JAX-WS runtime moves its two
 * elements into the caller's Holder arguments. The polling variant hands back this object itself.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getContentResult", "lastItemIdOnPage"})
@XmlRootElement(name = "GetContentResponse")
public class GetContentResponse {

    // Holds the element text as a plain String, and stays null when the server leaves the element
    // out.
    @XmlElement(name = "GetContentResult")
    protected String getContentResult;

    // Likewise null when the element is absent. The value is kept as text and never parsed here.
    @XmlElement(name = "lastItemIdOnPage")
    protected String lastItemIdOnPage;

    public String getGetContentResult() {
        return getContentResult;
    }

    public void setGetContentResult(String value) {
        this.getContentResult = value;
    }

    public String getLastItemIdOnPage() {
        return lastItemIdOnPage;
    }

    public void setLastItemIdOnPage(String value) {
        this.lastItemIdOnPage = value;
    }
}
