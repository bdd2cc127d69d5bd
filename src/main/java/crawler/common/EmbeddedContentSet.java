/*
 * Wraps an iterator of contents a fetcher already has as a container, with open and close doing
 * nothing. peekNextID pulls one item ahead into next, which hasNext and next check before the
 * iterator, so peeking never loses an item.
 */
package crawler.common;

import java.util.Arrays;
import java.util.Iterator;

/**
 * A container over contents a fetcher already holds.
 */
public class EmbeddedContentSet extends EmbeddedContentContainer {

  private final Iterator<EmbeddedContent> itr;
  private EmbeddedContent next;

  public EmbeddedContentSet(EmbeddedContent... contents) {
    this(Arrays.asList(contents));
  }

  public EmbeddedContentSet(Iterable<EmbeddedContent> contents) {
    this(contents.iterator());
  }

  public EmbeddedContentSet(Iterator<EmbeddedContent> contents) {
    this.itr = contents;
  }

  @Override
  public void open() {
  }

  @Override
  public void close() {
  }

  @Override
  public boolean hasNext() {
    return null != next || itr.hasNext();
  }

  @Override
  public String peekNextID() {
    if (null == next) {
      // Peeking past the end throws the iterator's NoSuchElementException.
      next = itr.next();
    }
    return next.getID();
  }

  @Override
  public EmbeddedContent next() {
    EmbeddedContent ec = null == next ? itr.next() : next;
    // Cleared so the following call resumes from the iterator.
    next = null;
    return ec;
  }
}
