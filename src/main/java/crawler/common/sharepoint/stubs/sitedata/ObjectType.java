// Hand-written JAX-WS client binding (Apache CXF) for the SharePoint SiteData web service: only the
// operations the crawler calls.
package crawler.common.sharepoint.stubs.sitedata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Object kinds for GetContent. JAXB writes and reads each one as its XmlEnumValue text, not as the
 * constant name.
 */
@XmlType(name = "ObjectType")
@XmlEnum
public enum ObjectType {
    @XmlEnumValue("VirtualServer") VIRTUAL_SERVER("VirtualServer"),
    @XmlEnumValue("ContentDatabase") CONTENT_DATABASE("ContentDatabase"),
    @XmlEnumValue("SiteCollection") SITE_COLLECTION("SiteCollection"),
    @XmlEnumValue("Site") SITE("Site"),
    @XmlEnumValue("Folder") FOLDER("Folder"),
    @XmlEnumValue("List") LIST("List"),
    @XmlEnumValue("ListItem") LIST_ITEM("ListItem"),
    @XmlEnumValue("ListItemAttachments") LIST_ITEM_ATTACHMENTS("ListItemAttachments");

    /**
     * Holds the same text as the XmlEnumValue annotation; value() and fromValue depend on the two
     * staying equal.
     */
    private final String value;

    ObjectType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans values() in declaration order and compares with case-sensitive equals.
     * fromValue("ListItem") returns LIST_ITEM, while "listitem" or null matches nothing and throws
     * IllegalArgumentException carrying the input.
     */
    public static ObjectType fromValue(String v) {
        for (ObjectType c : ObjectType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
