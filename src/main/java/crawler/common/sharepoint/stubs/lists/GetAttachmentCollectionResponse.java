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
 * JAXB fills this from the GetAttachmentCollectionResponse element. The blocking ListsSoap method
 * returns only its inner result; the asynchronous ones return this whole object.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getAttachmentCollectionResult"})
@XmlRootElement(name = "GetAttachmentCollectionResponse")
public class GetAttachmentCollectionResponse {

    // Null when the answer carried no GetAttachmentCollectionResult element.
    @XmlElement(name = "GetAttachmentCollectionResult")
    protected GetAttachmentCollectionResponse.GetAttachmentCollectionResult getAttachmentCollectionResult;

    public GetAttachmentCollectionResponse.GetAttachmentCollectionResult getGetAttachmentCollectionResult() {
        return getAttachmentCollectionResult;
    }

    public void setGetAttachmentCollectionResult(GetAttachmentCollectionResponse.GetAttachmentCollectionResult value) {
        this.getAttachmentCollectionResult = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"content"})
    public static class GetAttachmentCollectionResult {
        // Mixed content with any element: text arrives as String and child elements as DOM Element
        // objects, in document order.
        @XmlMixed
        @XmlAnyElement
        protected List<Object> content;

        // Never returns null: the list is created on first call and returned live, so changes go
        // straight into this object.
        public List<Object> getContent() {
            if (content == null) {
                content = new ArrayList<Object>();
            }
            return this.content;
        }
    }
}
