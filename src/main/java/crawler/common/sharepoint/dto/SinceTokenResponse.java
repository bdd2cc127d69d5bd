package crawler.common.sharepoint.dto;

import java.util.Map;

public class SinceTokenResponse {
	/**
	 * Must be set before getAndRemoveDocument is called, or that call throws a
	 * NullPointerException.
	 */
	private Map<String, Document> documents;
	private boolean changed;
	private String token;

	/**
	 * Setter for documents
	 * 
	 * @param documents
	 */
	public void setDocuments(Map<String, Document> documents) {
		this.documents = documents;
	}

	/**
	 * Getter for status (Since token and old token equality). If true, token
	 * has changed.
	 * 
	 * @return changed
	 */
	public boolean isChanged() {
		return changed;
	}

	/**
	 * Setter for changed which represent status
	 * 
	 * @param changed
	 */
	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	/**
	 * Setter for token
	 * 
	 * @param token
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Getter for token
	 * 
	 * @return token value
	 */
	public String getToken() {
		return token;
	}

	/**
	 * Method for getting document based on url and removing it from the map.
	 * 
	 * @param origURI
	 * @return document corresponding to url
	 */
	public Document getAndRemoveDocument(String origURI) {
		// Removes the entry, so a second call for the same url returns null; a url that is not in
		// the map also gives null.
		return documents.remove(origURI);
	}

	/**
	 * Getter for Map of documents
	 * 
	 * @return documents
	 */
	public Map<String, Document> getDocuments() {
		// Returns the map itself, so documents removed above are gone from it as well.
		return this.documents;
	}
}
