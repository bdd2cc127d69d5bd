package crawler.common.splitter;

import crawler.common.EmbeddedContent;
import crawler.common.EmbeddedContentContainer;
import crawler.common.config.CrawlConfig;
import crawler.common.splitter.impl.ArchiveSplitter;
import crawler.common.util.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Stack;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>RecursiveSplitter</code> is a decorator {@link Splitter} that splits a container, recursively, into
 * its components till there are no more splittable components.
 *
 * <p>Given a set of primary {@link Splitter}s, the <code>RecursiveSplitter</code> iterates over the content and
 * returns an {@link EmbeddedContent} for each element it encounters in the container's stream. The
 * <i>{@link EmbeddedContent contentID}</i> provided for the element is derived from the containerID (of the
 * container) and the element's name (the way it appears in the container's input-stream, as given out by the
 * implementation doing the split). For eg., if the container is say <i>http://www.example.com/archive.zip</i>
 * (the corresponding <i>contentID</i>) having the elements <i>foo.html</i> and <i>bar.pdf</i>, the
 * implementation shall attempt to provide the next elements in the container just like
 * {@link EmbeddedContent#getID()}, as:
 *
 * <ul>
 *   <li>http://www.example.com/archive.zip#foo.html</li>
 *   <li>http://www.example.com/archive.zip#bar.pdf</li>
 * </ul>.
 *
 * If any of these elements be splittable, the container will be recursively split and returned as well. So if
 * <i>bar.pdf</i> was a recursively splittable archive, the implementation shall return the <i>bar.pdf</i>'s
 * elements as:
 *
 * <ul>
 *   <li>http://www.example.com/archive.zip#bar.pdf#a.doc</li>
 *   <li>http://www.example.com/archive.zip#bar.pdf#b.xls</li>
 * </ul>
 *
 * and not as:
 *
 * <ul>
 *   <li>http://www.example.com/archive.zip#a.doc</li>
 *   <li>http://www.example.com/archive.zip#b.xls</li>
 * </ul>
 *
 * This is to ensure that there is no ambiguity in the {@link EmbeddedContent#getID() id} of an
 * element &mdash; for eg. maybe <i>bar.pdf</i> had an entry called <i>a.doc</i> and the top-level archive
 * <i>archive.zip</i> may also have an entry by the same name.
 *
 * <p>In order to exit from the recursive descent into the elements, the implementation checks if a particular
 * element is splittable using information made available by one of its primary splitters. If one of the
 * configured splitters can handle the split, the implementation will recursively dig
 * deeper into the element and provide its elements to the caller (which invoked the container's
 * {@link EmbeddedContentContainer#open()} to begin with).
 *
 * <p>While an implementation is performing a depth-traversal, it could be fooled by incorrectly declared
 * archives that may contain such nested/zipped elements like:
 *
 * <ul>
 *   <li>http://www.example.com/archive.zip#foo.zip</li>
 *   <li>http://www.example.com/archive.zip#foo.zip#foo.zip</li>
 *   <li>http://www.example.com/archive.zip#foo.zip#foo.zip#foo.zip</li>
 *   <li>http://www.example.com/archive.zip#foo.zip#foo.zip#foo.zip#...</li>
 * </ul>
 *
 * <p>To protect against (malicious or otherwise) such archives, the implementation would reject any further
 * descent if it encounters a depth of beyond a specific, configured value. The default value it uses is defined
 * by {@link #MAX_DEPTH}. Clients of the implementation can set the system property {@value #MAX_DEPTH_PROP} to
 * set a different (higher) value in order to accommodate genuine complex, nested archives. When such a descent
 * is rejected, the implementation will emit a warning that the specific content-ID is being rejected its
 * re-split.
 *
 * <p><b>Note:</b> Implementations of <code>RecursiveSplitter</code> <i>must</i> ensure that all the candidate
 * {@link Splitter}s which may end up splitting a specific component (and it's decedents) <i>must</i> support
 * stream splitting. Else the iteration will blow up because the iterator has a reference to the input-stream of
 * the container being split at the upper level. The reasons are explained in {@link ArchiveSplitter}.
 *
 */
public class RecursiveSplitter implements Splitter {

  private static final Logger LOG = LoggerFactory.getLogger(RecursiveSplitter.class);

  /**
   * The default depth-threshold for which the splitter beyond which the implementation <b>will not traverse</b>
   *
   * @see #MAX_DEPTH_PROP
   */
  private static final int MAX_DEPTH = 16;

  /**
   * The system property built-in to influence the un-traversible depth (specified as Integer)
   */
  private static final String MAX_DEPTH_PROP = "anda.splitter.maxDepth";

  private final int maxDepth;

  private final Collection<Splitter> splitters;

  /**
   * @see {@link #RecursiveSplitter(Collection)}
   */
  public RecursiveSplitter(Splitter... splitters) {
    this(Arrays.asList(splitters));
  }

  /**
   * Initialized a <code>RecursiveSplitter</code> using the specified <code>splitters</code>. A single container
   * can be subject to split by certain number of these configured splitters. The implementation is not optimal
   * in the sense that it will iterate over each of these to determine if one of them is applicable to the
   * container.
   *
   * @param splitters the primary or constituent splitters to use for the split.
   */
  public RecursiveSplitter(Collection<Splitter> splitters) {
    this.splitters = splitters;

    int maxDepthInt = MAX_DEPTH;
    String maxDepthProp = System.getProperty(MAX_DEPTH_PROP);
    if (null != maxDepthProp) {
      try {
        maxDepthInt = Integer.parseInt(maxDepthProp);
      }
      catch (NumberFormatException e) {
        LOG.warn("Invalid " + MAX_DEPTH_PROP + " specified: '" + maxDepthProp + "', using the default value of " + MAX_DEPTH, e);
      }
    }
    this.maxDepth = maxDepthInt;
  }

  @Override
  public boolean shouldSplit(String id, String mimeType) {
    for (Splitter splitter : splitters) {
      if (splitter.shouldSplit(id, mimeType)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public EmbeddedContentContainer split(String id, String mimeType, final Callable<InputStream> isCallable, final CrawlConfig config) {
    return new RecursiveEmbeddedContentContainer(id, mimeType, isCallable, config);
  }

  /**
   * <code>RecursiveEmbeddedContentContainer</code> implements a recursive descent of the specified
   * <code>containerID</code> &mdash; iterating over it's elements and returning them as {@link EmbeddedContent}
   * components, while recursively digging into stream-splittable elements till there are none of the latter
   * remaining.
   *
   */
  private final class RecursiveEmbeddedContentContainer extends EmbeddedContentContainer {

    private final String containerID;
    private final String containerMIMEType;
    private final Callable<InputStream> isCallable;
    private final CrawlConfig config;

    private InputStream is;

    private Stack<EmbeddedContentContainer> stack;
    private EmbeddedContent next;

    private final EmbeddedContent NO_MORE_CONTENT = new EmbeddedContent("__NO_MORE_CONTENT__");

    /**
     * @param containerID the originating container's id
     * @param containerMIMEType the MIME type of the container (helps in split-identification)
     * @param isCallable a {@link Callable} that'll provide the input-stream of the container
     * @param config the {@link CrawlConfig}
     */
    private RecursiveEmbeddedContentContainer(String containerID, String containerMIMEType, final Callable<InputStream> isCallable, final CrawlConfig config) {
      this.containerID = containerID;
      this.containerMIMEType = containerMIMEType;
      this.isCallable = isCallable;
      this.config = config;
    }

    @Override
    public void open() throws Exception {
      this.is = this.isCallable.call();

      this.stack = new Stack<EmbeddedContentContainer>();
      for (Splitter s : splitters) {
        if (s.shouldSplit(this.containerID, this.containerMIMEType)) {
          EmbeddedContentContainer ecc = s.split(this.containerID + "#", this.containerMIMEType, Utils.getInputStreamCallable(this.is), this.config);
          ecc.open();
          this.stack.push(ecc);
          break;
        }
      }
    }

    @Override
    public void close() {
      if (null != this.is) {
        try {
          this.is.close();
        } catch (IOException e) {
          LOG.warn("Failed to close() the stream", e);
        }
      }
    }

    @Override
    public boolean hasNext() throws Exception {
      return this.checkAndSetNext();
    }

    @Override
    public String peekNextID() throws Exception {
      this.ensureNext();
      return this.next.getID();
    }

    @Override
    public EmbeddedContent next() throws Exception {
      this.ensureNext();
      EmbeddedContent content = this.next;
      this.next = null;
      return content;
    }

    private void ensureNext() throws Exception {
      if (!this.checkAndSetNext()) {
        throw new IllegalStateException("No next item, check using hasNext()");
      }
    }

    private boolean checkAndSetNext() throws Exception {
      if (null == this.next) {
        /**
         * Descend recursively until you find "something" in the stack that you can split any further. Note
         * that - at any stage of iteration, we must be able to stream-split the top of the stack, else
         * iteration can result in loss of current elements in top of the stack.
         */
        while (!this.stack.isEmpty()) {
          EmbeddedContentContainer ecc = this.stack.peek();
          if (ecc.hasNext()) {
            String nextID = ecc.peekNextID();
            Splitter s = null;
            for (Splitter splitter : splitters) {
              if (splitter.shouldSplit(nextID, null)) {
                s = splitter;
                break;
              }
            }
            if (null == s) {
              break; // this is it, we can't descend any further
            }
            if (this.stack.size() >= maxDepth) {
              LOG.warn("{}={} reached, will not re-split: [ {} ]", MAX_DEPTH_PROP, maxDepth, nextID);
              break;
            }
            LOG.debug("Descending into [ {} ]", nextID);

            ecc = s.split(nextID + "#", null, Utils.getInputStreamCallable(ecc.getInputStream()), this.config);
            ecc.open();
            this.stack.push(ecc);
            return this.checkAndSetNext();
          }
          /**
           * Current level of recursion doesn't have any more elements, backup till you find at least one more
           * element to serve
           */
          this.stack.pop();
          while (!this.stack.isEmpty()) {
            ecc = this.stack.peek();
            ecc.next();
            if (ecc.hasNext()) {
              break;
            }
            this.stack.pop();
          }
        }
        this.next = this.stack.isEmpty() ?
          this.NO_MORE_CONTENT :
          this.stack.peek().next();
      }
      return this.NO_MORE_CONTENT != this.next;
    }
  }

  public static void main(String[] args) throws Exception {
    EmbeddedContentContainer itr = new RecursiveSplitter(new ArchiveSplitter()).split(args[0], null, Utils.getInputStreamCallable(new FileInputStream(args[0])), null);

    int count = 0;
    try {
      itr.open();
      while (itr.hasNext()) {
        LOG.info("next(): {}{}", Utils.NEWLINE, itr.next().toString());
        ++count;
      }
      LOG.info("Total files: {}", count);
    }
    finally {
      itr.close();
    }
  }
}
