/*
 * Holds the configured path segment for each kind of Drupal resource; DrupalServicesClient appends
 * these to the endpoint to build request URLs, and DrupalAliasPattern turns them into URL
 * patterns. Values are set once in the constructor and have no setters.
 */
package crawler.common.drupal.util;

public class DrupalAlias {
	private String node;
	private String user;
	private String files;
	private String comment;
	private String system;
	private String taxonomyTerm;
	private String taxonomyVocabulary;

	public DrupalAlias(String node, String user, String files, String comment, String system, String taxonomyTerm, String taxonomyVocabulary) {
		this.node = node;
		this.user = user;
		this.files = files;
		this.comment = comment;
		this.system = system;
		this.taxonomyTerm = taxonomyTerm;
		this.taxonomyVocabulary = taxonomyVocabulary;
	}

	public String getNode() {
		return node;
	}

	public String getUser() {
		return user;
	}

	public String getFiles() {
		return files;
	}

	public String getComment() {
		return comment;
	}

	public String getSystem() {
		return system;
	}

	public String getTaxonomyTerm() {
		return taxonomyTerm;
	}

	public String getTaxonomyVocabulary() {
		return taxonomyVocabulary;
	}
}
