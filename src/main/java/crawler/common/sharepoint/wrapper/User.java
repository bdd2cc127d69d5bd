package crawler.common.sharepoint.wrapper;

/**
 * A SharePoint user; nameInAcl is the form written into the documents' ACLs.
 */
public class User {
	public String id;
	public String name;
	public String loginName;
	public String nameInAcl;

	@Override
	public String toString() {
		return "{id: " + id + ", name: " + name + ", loginName: " + loginName + ", nameInAcl: "
				+ nameInAcl + "}";
	}
}
