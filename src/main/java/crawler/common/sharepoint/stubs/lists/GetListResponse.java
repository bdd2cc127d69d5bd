// Hand-written JAX-WS client binding (Apache CXF) for the SharePoint Lists web service: only the
// operations the crawler calls.
package crawler.common.sharepoint.stubs.lists;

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
 * JAXB wrapper for the GetList answer; getListAsync hands back this object, while getList returns
 * only its GetListResult.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getListResult"})
@XmlRootElement(name = "GetListResponse")
public class GetListResponse {

    // Null when the answer has no GetListResult element.
    @XmlElement(name = "GetListResult")
    protected GetListResponse.GetListResult getListResult;

    public GetListResponse.GetListResult getGetListResult() {
        return getListResult;
    }

    public void setGetListResult(GetListResponse.GetListResult value) {
        this.getListResult = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"content"})
    public static class GetListResult {
        // Mixed any-element content: a DOM Element for each child element and a String for text,
        // in document order.
        @XmlMixed
        @XmlAnyElement
        protected List<Object> content;

        // Never null: the list is created on demand, and changes to it stay in this object.
        public List<Object> getContent() {
            if (content == null) {
                content = new ArrayList<Object>();
            }
            return this.content;
        }
    }
}
