/*
 * Compiles one regular expression per alias and answers whether a host-stripped URL path points at
 * that resource kind. Patterns are built once from the constructor, and the is-methods only run
 * full matches against them.
 */
package crawler.common.drupal.util;

import java.util.regex.Pattern;

public class DrupalAliasPattern {
	private Pattern comment;
	private Pattern node;
	private Pattern user;
	private Pattern file;
	private Pattern taxonomyTerm;
	private Pattern taxonomyVocabulary;
	private String endpoint;
	private DrupalAlias alias;

	public DrupalAliasPattern(String endpoint, DrupalAlias alias) {
		this.endpoint = endpoint;
		this.alias = alias;
		// init runs last so endpoint and alias are set before the patterns are compiled.
		init();
	}

	public boolean isNode(String uri) {
		// matches() requires the whole string to fit the pattern, not just a substring.
		return node.matcher(uri).matches();
	}

	public boolean isComment(String uri) {
		return comment.matcher(uri).matches();
	}

	public boolean isUser(String uri) {
		return user.matcher(uri).matches();
	}

	public boolean isFile(String uri) {
		return file.matcher(uri).matches();
	}

	public boolean isTaxonomyTerm(String uri) {
		return taxonomyTerm.matcher(uri).matches();
	}

	public boolean isTaxonomyVocabulary(String uri) {
		return taxonomyVocabulary.matcher(uri).matches();
	}

	private void init() {
		comment = Pattern.compile(getPattern(alias.getComment()));
		node = Pattern.compile(getPattern(alias.getNode()));
		user = Pattern.compile(getPattern(alias.getUser()));
		file = Pattern.compile(getPattern(alias.getFiles()));
		taxonomyTerm = Pattern.compile(getPattern(alias.getTaxonomyTerm()));
		taxonomyVocabulary = Pattern.compile(getPattern(alias.getTaxonomyVocabulary()));
	}

	private String getPattern(String alias) {
		// With endpoint rest and alias node this gives ^/?rest/node(/|/\d+)?(/|/\?.*)?$, matching
		// /rest/node, /rest/node/12 and /rest/node/?page=0 but not /rest/node/12/comments;
		// endpoint and alias are inserted as regex text, so characters like dots act as pattern
		// syntax.
		return "^/?" + endpoint + "/" + alias + "(/|/\\d+)?(/|/\\?.*)?$";
	}
}
