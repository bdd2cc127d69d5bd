/*
 * Tracks per-fetch state for one crawl item: the ID the fetch resolved to, the links found, an
 * optional link map and a deletion mark. Other data is read and written through the wrapped
 * CrawlItem. merge folds the fetched ID and, on request, the links back into that CrawlItem, and
 * discard counts and logs a discard. Equality, hash code and text form come from the CrawlItem
 * alone.
 */
package crawler.common;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Mutable wrapper around a {@link CrawlItem} that additionally holds the
 * fetched ID, the discovered links and a deletion flag. Most accessors
 * delegate to the wrapped {@link CrawlItem}.
 * </p>
 *
 * <p>
 * FetchItem implements {@link java.io.Serializable}.
 * </p>
 */
public class FetchItem implements Serializable {
	/**
	 * Tied to the major version, so serialized items written under another major version fail to
	 * deserialize with InvalidClassException.
	 */
	public static final long serialVersionUID = Version.CURRENT.getMajorVersion();
	private static final transient Logger LOG = LoggerFactory.getLogger(FetchItem.class);

	private String fetchedID;
	private Set<String> links;
	private Map<String, String> linksMap;
	private boolean deleted;
	private CrawlItem ci;

	public FetchItem(CrawlItem ci) {
		this.ci = ci;
	}

	/**
	 * Leaves ci null; every delegating method would throw NullPointerException on such an
	 * instance.
	 */
	FetchItem() {
	}

	public void setFetchedID(String fetchedID) {
		this.fetchedID = fetchedID;
	}

	public void setLinks(Set<String> links) {
		this.links = links;
	}

	public void delete() {
		this.deleted = true;
	}

	public CrawlItem getCrawlItem() {
		return this.ci;
	}

	public String getFetchedID() {
		return this.fetchedID;
	}

	/** Returns true if links are present. */
	public boolean hasLinks() {
		// A null set and an empty set both report false.
		return (null != this.links && !this.links.isEmpty());
	}

	public Set<String> getLinks() {
		return this.links;
	}

	/** Returns true if linksMap is present. */
	public boolean hasLinksMap() {
		return (this.linksMap != null && !this.linksMap.isEmpty());
	}

	/** Set the linksMap. */
	public void setLinksMap(Map<String, String> linksMap) {
		// Stores the caller's map by reference; later changes to it show through getLinksMap.
		this.linksMap = linksMap;
	}

	public Map<String, String> getLinksMap() {
		return this.linksMap;
	}

	public boolean isDeleted() {
		return this.deleted;
	}

	public boolean isAlias() {
		// Example: ID "a" with fetched ID "b" gives true; after merge the ID becomes "b" and this
		// turns false.
		return (null != this.fetchedID && !this.fetchedID.equals(getID()));
	}

	/**
	 * Example: ID "a", fetched "b": merge sets origID to "a" and ID to "b". A second call would
	 * then set origID to "b", so it should run once per fetch.
	 */
	public void merge(boolean mergeLinks) {
		if (!this.ci.isError()) {
			this.ci.setOrigID(this.ci.getID());
			// fetchedID is copied without a null check, so setFetchedID is expected to have run
			// first.
			this.ci.setID(this.fetchedID);
			if (mergeLinks && null != this.links) {
				this.ci.setLinks(this.links);
			}
		}

		// Links are dropped in every case, including on error or when mergeLinks is false, so they
		// can't be merged later.
		this.links = null;
	}

	public void setLastModified(long lastModified) {
		this.ci.setLastModified(lastModified);
	}

	public void setDepth(int depth) {
		this.ci.setDepth(depth);
	}

	public void setFetchedDate(long fetchedDate) {
		this.ci.setFetchedDate(fetchedDate);
	}

	public void setEmittedDate(long emittedDate) {
		this.ci.setEmittedDate(emittedDate);
	}

	public void setSignature(long signature) {
		this.ci.setSignature(signature);
	}

	public void setContentSignature(String contentSignature) {
		this.ci.setContentSignature(contentSignature);
	}

	public void setContent(Content c) {
		this.ci.setContent(c);
	}

	public void nullifyContent() {
		this.ci.nullifyContent();
	}

	public void setError(CrawlItemException e) {
		this.ci.setError(e);
	}

	public void clearError() {
		this.ci.clearError();
	}

	public void setFetched(boolean fetched) {
		this.ci.setFetched(fetched);
	}

	public void discard(String discardMessage, AtomicLong counter) {
		if (!isDiscarded()) {
			// The counter rises only on the first discard; repeated calls still update the message
			// and log again.
			counter.incrementAndGet();
		}

		this.ci.discard(discardMessage);

		// Examples: no fetched ID gives "[ a ]", an alias gives "[ a -> b ]", otherwise "[ b ]".
		String idStr = "[ " + ((null == getFetchedID()) ? getID() : isAlias() ? (getID() + " -> " + getFetchedID()) : getFetchedID()) + " ]";
		LOG.info("discard(msg='{}'): {}", discardMessage, idStr);
	}

	public void link() {
		this.ci.link();
	}

	public void clearSignature() {
		this.ci.clearSignature();
	}

	public String getID() {
		return this.ci.getID();
	}

	public String getParentID() {
		return this.ci.getParentID();
	}

	public long getBatchID() {
		return this.ci.getBatchID();
	}

	public long getLastModified() {
		return this.ci.getLastModified();
	}

	public int getDepth() {
		return this.ci.getDepth();
	}

	public long getSignature() {
		return this.ci.getSignature();
	}

	public String getContentSignature() {
		return this.ci.getContentSignature();
	}

	public long getFetchedDate() {
		return this.ci.getFetchedDate();
	}

	public CrawlItemException getError() {
		return this.ci.getError();
	}

	public Set<String> getEmbeddedIDs() {
		return this.ci.getEmbeddedIDs();
	}

	public Set<String> getDiscardedEmbeddedIDs() {
		return this.ci.getDiscardedEmbeddedIDs();
	}

	public Map<String, Integer> getIntegerEmbeddedIDs() {
		return this.ci.getIntegerEmbeddedIDs();
	}

	public boolean hasContent() {
		return this.ci.hasContent();
	}

	public Content getContent() {
		return this.ci.getContent();
	}

	public boolean isDedupeable() {
		return this.ci.isDedupeable();
	}

	public boolean isFetched() {
		return this.ci.isFetched();
	}

	public boolean isFailedEmit() {
		return this.ci.isFailedEmit();
	}

	public boolean isDiscarded() {
		return this.ci.isDiscarded();
	}

	public boolean isEmitted() {
		return this.ci.isEmitted();
	}

	public boolean isError() {
		return this.ci.isError();
	}

	@Override
	public int hashCode() {
		return this.ci.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Ignores fetchedID, links, linksMap and the deleted flag; only the wrapped CrawlItems are
		// compared.
		return (o instanceof FetchItem && this.ci.equals(((FetchItem) o).getCrawlItem()));
	}

	@Override
	public String toString() {
		return this.ci.toString();
	}

}
