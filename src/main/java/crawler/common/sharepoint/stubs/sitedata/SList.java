// Hand-written JAX-WS client binding (Apache CXF) for the SharePoint SiteData web service: only the
// operations the crawler calls.
package crawler.common.sharepoint.stubs.sitedata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One list entry inside ArrayOfSList. JAXB fills the fields from the capitalised child elements
 * InternalName, Title, DefaultViewUrl and BaseType, in that order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "_sList", propOrder = {"internalName", "title", "defaultViewUrl", "baseType"})
public class SList {

    // Every field is a String and is null when its element is missing from the entry.
    @XmlElement(name = "InternalName")
    protected String internalName;
    @XmlElement(name = "Title")
    protected String title;
    @XmlElement(name = "DefaultViewUrl")
    protected String defaultViewUrl;
    // BaseType is kept as raw text and not mapped to any enum, so any value the server sends is
    // stored unchanged.
    @XmlElement(name = "BaseType")
    protected String baseType;

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String value) {
        this.internalName = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public String getDefaultViewUrl() {
        return defaultViewUrl;
    }

    public void setDefaultViewUrl(String value) {
        this.defaultViewUrl = value;
    }

    public String getBaseType() {
        return baseType;
    }

    public void setBaseType(String value) {
        this.baseType = value;
    }
}
