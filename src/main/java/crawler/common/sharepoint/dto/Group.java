package crawler.common.sharepoint.dto;

import java.util.List;

/**
 * Bean containing Group information
 *
 */
public class Group {
	private String id;
	private String name;
	private String ownerId;
	private String description;
	private boolean sharepointGroup;
	/**
	 * Name used when this group appears in an ACL; MetadataUtil upper-cases it, so it must be set
	 * or that conversion throws.
	 */
	private String nameInAcl;
	/**
	 * Stays null until setNestedGroups is called; toString checks for null, but getNestedGroups
	 * can still return null to callers.
	 */
	private List<Group> nestedGroups =null;
	

	/**
	 * Getter for id
	 * 
	 * @return id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Setter for id
	 * 
	 * @param id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Getter for name
	 * 
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Setter for name
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Getter for ownerId
	 * 
	 * @return ownerId
	 */
	public String getOwnerId() {
		return ownerId;
	}

	/**
	 * Setter for ownerId
	 * 
	 * @param ownerId
	 */
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	/**
	 * Getter for description
	 * 
	 * @return description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Setter for description
	 * 
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Getter for sharepointGroup
	 * 
	 * @return sharepointGroup
	 */
	public boolean isSharepointGroup() {
		return sharepointGroup;
	}

	/**
	 * Setter for sharepointGroup
	 * 
	 * @param sharepointGroup
	 */
	public void setSharepointGroup(boolean sharepointGroup) {
		this.sharepointGroup = sharepointGroup;
	}

	/**
	 * Getter for nameInAcl
	 * 
	 * @return nameInAcl
	 */
	public String getNameInAcl() {
		return nameInAcl;
	}

	/**
	 * Setter for nameInAcl
	 * 
	 * @param nameInAcl
	 */
	public void setNameInAcl(String nameInAcl) {
		this.nameInAcl = nameInAcl;
	}

	@Override
	public String toString() {
		// Nested groups are listed by nameInAcl only, appended with no separator, so two groups
		// "A" and "B" print as "[AB]".
		StringBuilder nestedGroupsSB = new StringBuilder();
		nestedGroupsSB.append("[");
		if(nestedGroups!=null){
			for(Group currentGroup:nestedGroups){
				nestedGroupsSB.append(currentGroup.getNameInAcl());
			}
		}
		nestedGroupsSB.append("]");
		return "{ id: " + id + ", name: " + name + ", ownerId: " + ownerId + ", description: "
				+ description + ", sharepointGroup: " + sharepointGroup+", nestede groups: "+nestedGroupsSB.toString()+" }";
	}

	/**
	 * Returns the stored list itself, so changes by the caller show up in this group.
	 */
	public List<Group> getNestedGroups() {
		return nestedGroups;
	}

	public void setNestedGroups(List<Group> nestedGroups) {
		this.nestedGroups = nestedGroups;
	}
	

}
