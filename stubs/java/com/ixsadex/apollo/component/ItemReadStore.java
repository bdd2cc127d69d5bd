// Stand-in for the host platform's ItemReadStore: only what the plug-in calls.
package com.ixsadex.apollo.component;

/** Holder of the ItemAndVersion result type. */
public interface ItemReadStore {

  /** An item looked up by id with its version; a null item means it was not found. */
  public static final class ItemAndVersion<T> {

    private final T item;
    private final long version;

    public ItemAndVersion(T item, long version) {
      this.item = item;
      this.version = version;
    }

    public boolean isPresent() {
      return item != null;
    }

    public T getItem() {
      return item;
    }

    public long getVersion() {
      return version;
    }
  }
}
