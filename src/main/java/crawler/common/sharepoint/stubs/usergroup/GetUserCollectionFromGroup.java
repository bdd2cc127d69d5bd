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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"groupName"})
@XmlRootElement(name = "GetUserCollectionFromGroup")
public class GetUserCollectionFromGroup {

    @XmlElement(name = "groupName")
    protected String groupName;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String value) {
        this.groupName = value;
    }
}
