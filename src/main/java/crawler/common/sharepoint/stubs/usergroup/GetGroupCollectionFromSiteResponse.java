// Hand-written JAX-WS client binding (Apache CXF) for the SharePoint UserGroup web service: only the
// operations the crawler calls.
package crawler.common.sharepoint.stubs.usergroup;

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
 * Response wrapper for GetGroupCollectionFromSite. The result element is kept as loose XML rather
 * than typed fields, so reading the groups out of it is up to the caller.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getGroupCollectionFromSiteResult"})
@XmlRootElement(name = "GetGroupCollectionFromSiteResponse")
public class GetGroupCollectionFromSiteResponse {

    // Null when the reply has no result element, so check it before calling getContent.
    @XmlElement(name = "GetGroupCollectionFromSiteResult")
    protected GetGroupCollectionFromSiteResponse.GetGroupCollectionFromSiteResult getGroupCollectionFromSiteResult;

    public GetGroupCollectionFromSiteResponse.GetGroupCollectionFromSiteResult getGetGroupCollectionFromSiteResult() {
        return getGroupCollectionFromSiteResult;
    }

    public void setGetGroupCollectionFromSiteResult(GetGroupCollectionFromSiteResponse.GetGroupCollectionFromSiteResult value) {
        this.getGroupCollectionFromSiteResult = value;
    }

    // Mixed-content holder: the text between elements and the child elements both land in one
    // list, in document order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"content"})
    public static class GetGroupCollectionFromSiteResult {
        // Without lax, JAXB stores each child element as a DOM Element and each text run,
        // whitespace included, as a String. An indented result wrapping one child element gives a
        // whitespace String, an Element, then another String, so callers must skip the entries
        // that are not Elements.
        @XmlMixed
        @XmlAnyElement
        protected List<Object> content;

        // Creates the list on first use and returns the field itself, not a copy, so changes made
        // through it alter this object.
        public List<Object> getContent() {
            if (content == null) {
                content = new ArrayList<Object>();
            }
            return this.content;
        }
    }
}
