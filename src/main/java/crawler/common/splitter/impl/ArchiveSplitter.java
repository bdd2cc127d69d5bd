package crawler.common.splitter.impl;

import crawler.common.EmbeddedContent;
import crawler.common.EmbeddedContentContainer;
import crawler.common.config.CrawlConfig;
import crawler.common.splitter.Splitter;
import crawler.common.util.Utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>ArchiveSplitter</code> is a basic {@link Splitter} for archives. It uses commons-compress to do the
 * job.
 *
 */
public class ArchiveSplitter implements Splitter {

  private static final Logger LOG = LoggerFactory.getLogger(ArchiveSplitter.class);

  /**
   * The archive extensions on which {@link ArchiveSplitter#shouldSplit(String, String)} returns true.
   */
  public static final String[] EXTENSIONS = {".zip", ".tar", ".tar.gz", ".tar.bzip2", ".tbz", ".tbz2", ".tgz", ".ar", ".jar", ".war", ".bzip", ".bzip2", ".cpio", ".dump"};

  /**
   * The archive content MIME/Content-types on which {@link ArchiveSplitter#shouldSplit(String, String)} returns
   * true. Note that some of these MIME/Content-types may be open to misuse by clients determining on what to
   * send (eg. a GZIP'ed file can get Content-typed as application/x-gzip). Hence these are just best-effort
   * attempts to get hold of an archive.
   */
  public static final String[] MIME_TYPES = {"application/x-bzip2", "application/x-cpio", "application/x-tar", "application/zip"};

  /**
   * Returns true if the specified id points to an archive (typically based on well-defined
   * {@link #EXTENSIONS}). It also considers a perfect match with any of the {@link #MIME_TYPES} as a positive
   * archive.
   *
   * @return true if the id belongs to a potential archive
   */
  @Override
  public boolean shouldSplit(String id, String mimeType) {
    String lowerId = id.toLowerCase(Locale.US);
    for (String ext : EXTENSIONS) {
      if (lowerId.endsWith(ext)) {
        return true;
      }
    }
    if (null != mimeType) {
      String lowerMimeType = mimeType.toLowerCase(Locale.US);
      for (String mt : MIME_TYPES) {
        if (lowerMimeType.equals(mt)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public EmbeddedContentContainer split(String id, String mimeType, final Callable<InputStream> isCallable, final CrawlConfig config) throws Exception {
    return new ArchiveEmbeddedContentContainer(id, isCallable, config);
  }

  /**
   * <code>ArchiveEmbeddedContentContainer</code> iterates over the contents of the archive that is currently
   * active with {@link ArchiveInputStream}.<p>
   *
   * <i>Regarding processing the entry content:</i> Note that instead of creating new streams at every entry,
   * the ArchiveInputStream itself is passed on and read for each entry's content.
   *
   */
  private static final class ArchiveEmbeddedContentContainer extends EmbeddedContentContainer {

    private final String idPrefix;
    private final Callable<InputStream> isCallable;
    private final CrawlConfig config;

    private ArchiveInputStream ais;
    private Object next;

    private final Object NO_MORE_ENTRIES = new Object();

    /**
     * @param idPrefix will be prefixed to individual content-ids (see {@link EmbeddedContent#getID()}) being
     * returned by the container
     * @param isCallable a {@link Callable} that'll provide the input-stream of the container
     * @param config the {@link CrawlConfig}
     */
    private ArchiveEmbeddedContentContainer(String idPrefix, final Callable<InputStream> isCallable, final CrawlConfig config) {
      this.idPrefix = idPrefix;
      this.isCallable = isCallable;
      this.config = config;
    }

    @Override
    public void open() throws Exception {
      InputStream is = this.isCallable.call();
      BufferedInputStream bis = new BufferedInputStream(is);
      bis.mark(512); // allows a reset if the stream turns out not to be compressed

      InputStream source;
      try {
        source = new CompressorStreamFactory().createCompressorInputStream(bis);
      }
      catch (CompressorException e) {
        bis.reset();
        source = bis;
      }
      this.ais = new ArchiveStreamFactory().createArchiveInputStream(new BufferedInputStream(source));
    }

    @Override
    public void close() {
      try {
        this.ais.close();
      } catch (IOException e) {
        LOG.warn("Failed to close() the archive input-stream", e);
      }
    }

    @Override
    public boolean hasNext() throws IOException {
      return this.checkAndSetNext();
    }

    @Override
    public String peekNextID() throws IOException {
      this.ensureNext();
      return this.idPrefix + (
        (ArchiveEntry)this.next
      ).getName();
    }

    @Override
    public EmbeddedContent next() throws IOException {
      this.ensureNext();
      ArchiveEntry entry = (ArchiveEntry)this.next;
      this.next = null;
      return new EmbeddedContent(this.idPrefix + entry.getName(), IOUtils.toByteArray(this.ais));
    }

    @Override
    public InputStream getInputStream() {
      return this.ais;
    }

    private void ensureNext() throws IOException {
      if (!this.checkAndSetNext()) {
        throw new IllegalStateException("No next item, check using hasNext()");
      }
    }

    private boolean checkAndSetNext() throws IOException {
      if (null == this.next) {
        ArchiveEntry n;
        // skip directories and entries rejected by the link checker
        while (
          (
            (null != (n = this.ais.getNextEntry())) &&
            n.isDirectory()
          ) ||
          (
            (null != n) &&
            !isLegalLink(this.idPrefix + n.getName())
          )
        );
        this.next = null != n ? n : this.NO_MORE_ENTRIES;
      }
      return this.NO_MORE_ENTRIES != this.next;
    }

    private boolean isLegalLink(String link) {
      return null == this.config ||
        !this.config.hasLinkChecker() ||
        this.config.getLinkChecker().isLegalLink(link);
    }
  }

  public static void main(String[] args) throws Exception {
    EmbeddedContentContainer itr = new ArchiveSplitter().split(args[0], null, Utils.getInputStreamCallable(new FileInputStream(args[0])), null);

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
