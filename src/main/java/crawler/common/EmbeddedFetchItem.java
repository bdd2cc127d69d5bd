/*
 * Builds a fetch item for content embedded in a container, creating its CrawlItem from the
 * embedded ID and the container's fetched ID. It copies the container's depth, last-modified date
 * and metadata, writes identity and dates into the content's fields, then attaches the content.
 */
package crawler.common;

import java.util.List;
import java.util.Map;

public class EmbeddedFetchItem extends FetchItem {

	private final boolean isIntegerID;

	public EmbeddedFetchItem(EmbeddedContentContainer c, EmbeddedContent ec, long fetchedDate) {
		super(new CrawlItem(ec.getID(), c.getContainerFetchedID()));
		// Fetched ID equals the ID, so isAlias is false for these items.
		setFetchedID(getID());
		setDepth(c.getContainerDepth());
		setLastModified(c.getContainerLastModified());
		setFetchedDate(fetchedDate);

		ec.setString("id", getID());
		ec.setString("parent", getParentID());
		ec.setLong("lastModified", getLastModified());
		ec.setLong("fetchedDate", getFetchedDate());

		if (c.hasContainerMetadata()) {
			for (Map.Entry<String, Object> me : c.getContainerMetadata().entrySet()) {
				String key = me.getKey();
				Object value = me.getValue();
				if (value instanceof List) {
					ec.set(key, (List) value);
				} else {
					ec.set(key, value);
				}
			}
		}

		// Snapshot taken now, so a later markAsIntegerID on ec does not reach this item.
		this.isIntegerID = ec.isIntegerID();
		setContent(ec.toContent());
	}

	public boolean isIntegerID() {
		return this.isIntegerID;
	}

}
