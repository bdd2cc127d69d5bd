/*
 * Holds one group's identifiers and flags, with optional nested groups forming a tree; toString
 * prints the fields and only the nameInAcl of each nested group.
 */
package crawler.common.sharepoint.wrapper;

import java.util.List;

public class Group {
	public String id;
	public String name;
	public String loginName;
	public boolean sharepointGroup;
	public String nameInAcl;
	/**
	 * Null when no nested groups are known; toString then prints empty brackets.
	 */
	public List<Group> nestedGroups = null;
	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder
				.append("{").append("id: ").append(id).append(", name: ")
				.append(name).append(", loginName: ").append(loginName)
				.append(", nameInAcl: ")
				.append(nameInAcl)
				.append(", sharepointGroup: ")
				.append(sharepointGroup)
				.append(", nested groups: ");
		stringBuilder.append("[");
		
		if (nestedGroups != null) {
			for (Group currentGroup : nestedGroups) {
				stringBuilder.append(currentGroup.nameInAcl);
			}	
		}
		stringBuilder.append("]}");
		return stringBuilder.toString();
	}
	
}
