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
 * Request wrapper for the GetContent operation. JAXB reads and writes the fields directly, not
 * through the accessors. propOrder fixes the child elements to the order objectType, objectId,
 * folderUrl, itemId, retrieveChildItems, securityOnly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"objectType", "objectId", "folderUrl", "itemId", "retrieveChildItems", "securityOnly"})
@XmlRootElement(name = "GetContent")
public class GetContent {

    // Written as the enum's XmlEnumValue text, so LIST becomes List. A null value leaves the
    // element out of the request.
    @XmlElement(name = "objectType")
    protected ObjectType objectType;

    // A String field left null is left out of the request, not sent as an empty element.
    @XmlElement(name = "objectId")
    protected String objectId;

    @XmlElement(name = "folderUrl")
    protected String folderUrl;

    @XmlElement(name = "itemId")
    protected String itemId;

    // Primitive flags can never be null, so both flags are always written. A new instance sends
    // false for each, for example <retrieveChildItems>false</retrieveChildItems>.
    @XmlElement(name = "retrieveChildItems")
    protected boolean retrieveChildItems;

    @XmlElement(name = "securityOnly")
    protected boolean securityOnly;

    public ObjectType getObjectType() {
        return objectType;
    }

    public void setObjectType(ObjectType value) {
        this.objectType = value;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String value) {
        this.objectId = value;
    }

    public String getFolderUrl() {
        return folderUrl;
    }

    public void setFolderUrl(String value) {
        this.folderUrl = value;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String value) {
        this.itemId = value;
    }

    public boolean isRetrieveChildItems() {
        return retrieveChildItems;
    }

    public void setRetrieveChildItems(boolean value) {
        this.retrieveChildItems = value;
    }

    public boolean isSecurityOnly() {
        return securityOnly;
    }

    public void setSecurityOnly(boolean value) {
        this.securityOnly = value;
    }
}
