package crawler.common.sharepoint.dto;

import java.util.HashSet;
import java.util.Set;

/*
 * Class for encapsulating token value that will be stored inside cache.
 * 
 */
public class SinceTokenCacheValue {
	private String token;
	/**
	 * Stays null until a url is added, a set is given, or confirmAndRemove runs; getChangedUrls
	 * can return null before that.
	 */
	private Set<String> changedUrls;

	/**
	 * Getter for token
	 * 
	 * @return token
	 */
	public String getToken() {
		return token;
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
	 * Getter for changedUrls
	 * 
	 * @return changedUrls
	 */
	public Set<String> getChangedUrls() {
		return changedUrls;
	}

	/**
	 * Setter for changedUrls
	 * 
	 * @param changedUrls
	 */
	public void setChangedUrls(Set<String> changedUrls) {
		this.changedUrls = changedUrls;
	}

	/**
	 * Method for pushing url to changedUrls set
	 * 
	 * @param url
	 */
	public void addUrl(String url) {
		// Created on first use so callers never have to supply a set first.
		if (changedUrls == null) {
			changedUrls = new HashSet<String>();
		}
		changedUrls.add(url);
	}

	/**
	 * Method for checking is existing url in context of recently changed
	 * attachments. If url exist in the set, method removes it from the set.
	 * 
	 * @param url
	 * @return boolean if url exist
	 */
	public boolean confirmAndRemove(String url) {
		// Creating the set here means an unset value answers false instead of throwing.
		if (changedUrls == null) {
			changedUrls = new HashSet<String>();
		}
		// Each url is confirmed at most once, since a successful check removes it.
		boolean status = changedUrls.contains(url);
		if (status) {
			changedUrls.remove(url);
		}
		return status;
	}

}
