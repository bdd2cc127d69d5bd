package crawler.common.sharepoint.util;

import crawler.common.sharepoint.dto.Group;
import crawler.common.sharepoint.dto.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class for forming ACLs which are applied as metadata to the crawled item.
 * 
 */
public class MetadataUtil {
	/**
	 * Utility method for converting acls object to the list of string objects
	 * with capital letters, so it could be filled as metadata.
	 * 
	 * @param acls
	 * @return list of string object
	 */
	public static List<String> aclsToMetadata(Map<String, Object> acls) {
		List<String> response = new ArrayList<String>();
		// Map keys are not used; only values that are User or Group become entries, and any other
		// value is skipped.
		for (String key : acls.keySet()) {
			Object acl = acls.get(key);
			if (acl instanceof User) {
				// Upper-cased so entries compare the same whatever their case, and throws if
				// nameInAcl is null.
				response.add(((User) acl).getNameInAcl().toUpperCase());
			} else if (acl instanceof Group) {
				response.add(((Group) acl).getNameInAcl().toUpperCase());
			}
		}
		return response;
	}
}
