// Hand-written JAX-WS client binding (Apache CXF) for the SharePoint Webs web service: only the
// operations the crawler calls.
package crawler.common.sharepoint.stubs.webs;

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
 * Response wrapper of GetWebCollection. The runtime unmarshals the reply body into it; the
 * blocking getWebCollection call returns only its result field, while the async forms hand over
 * the whole object.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getWebCollectionResult"})
@XmlRootElement(name = "GetWebCollectionResponse")
public class GetWebCollectionResponse {

    @XmlElement(name = "GetWebCollectionResult")
    protected GetWebCollectionResponse.GetWebCollectionResult getWebCollectionResult;

    public GetWebCollectionResponse.GetWebCollectionResult getGetWebCollectionResult() {
        return getWebCollectionResult;
    }

    public void setGetWebCollectionResult(GetWebCollectionResponse.GetWebCollectionResult value) {
        this.getWebCollectionResult = value;
    }

    // The result keeps the service's XML raw: @XmlMixed with a non-lax @XmlAnyElement stores text
    // as String and each child element as a DOM Element, in document order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"content"})
    public static class GetWebCollectionResult {
        @XmlMixed
        @XmlAnyElement
        protected List<Object> content;

        // Created lazily, so the method never returns null. The list is live: changes to it change
        // this result.
        public List<Object> getContent() {
            if (content == null) {
                content = new ArrayList<Object>();
            }
            return this.content;
        }
    }
}
