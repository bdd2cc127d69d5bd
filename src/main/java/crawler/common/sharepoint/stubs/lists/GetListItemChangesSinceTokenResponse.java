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
 * Response wrapper for GetListItemChangesSinceToken. The asynchronous ListsSoap methods return it
 * whole; the blocking method returns just the inner result.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getListItemChangesSinceTokenResult"})
@XmlRootElement(name = "GetListItemChangesSinceTokenResponse")
public class GetListItemChangesSinceTokenResponse {

    // Null if the response element had no GetListItemChangesSinceTokenResult child.
    @XmlElement(name = "GetListItemChangesSinceTokenResult")
    protected GetListItemChangesSinceTokenResponse.GetListItemChangesSinceTokenResult getListItemChangesSinceTokenResult;

    public GetListItemChangesSinceTokenResponse.GetListItemChangesSinceTokenResult getGetListItemChangesSinceTokenResult() {
        return getListItemChangesSinceTokenResult;
    }

    public void setGetListItemChangesSinceTokenResult(GetListItemChangesSinceTokenResponse.GetListItemChangesSinceTokenResult value) {
        this.getListItemChangesSinceTokenResult = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"content"})
    public static class GetListItemChangesSinceTokenResult {
        // The result's markup is kept unparsed, with child elements as DOM Element objects and
        // text as String, so the caller walks the DOM itself.
        @XmlMixed
        @XmlAnyElement
        protected List<Object> content;

        // Creates an empty list on first call, so an answer with no content reads as an empty list
        // rather than null.
        public List<Object> getContent() {
            if (content == null) {
                content = new ArrayList<Object>();
            }
            return this.content;
        }
    }
}
