// Stand-in for the host platform's CollectionManager: only what the plug-in calls.
package com.ixsadex.apollo.component;

import com.ixsadex.apollo.common.models.Collection;

/**
 * Creates, looks up and deletes search collections. Failures may surface as RESTError. The plug-in
 * calls deleteCollection(id, true, true, false, -1).
 */
public interface CollectionManager {

  ItemReadStore.ItemAndVersion<Collection> getCollection(String id);

  void createCollection(Collection collection, boolean ignoreIfExists);

  void deleteCollection(String id, boolean deleteSolrCollection, boolean purge, boolean force, int timeout);
}
