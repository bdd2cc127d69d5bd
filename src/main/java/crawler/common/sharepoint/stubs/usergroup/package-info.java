// Hand-written JAX-WS client binding (Apache CXF) for the SharePoint UserGroup web service: only the
// operations the crawler calls.
@javax.xml.bind.annotation.XmlSchema(namespace = "http://schemas.microsoft.com/sharepoint/soap/directory/", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package crawler.common.sharepoint.stubs.usergroup;
