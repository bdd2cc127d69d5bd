/*
 * Maps string ids onto paths of the local disk and answers the FS calls with java.nio Files and
 * java.io File: existence, directory listings, size, modification time, owner metadata and
 * content. Every id goes through path(), which drops a leading "file:" and makes the path
 * absolute, so relative ids resolve against the process working directory. open() and close() only
 * flip the flag that isOpen() reports, and no method here checks it; init, shutdown and
 * validateConfig do nothing.
 */
package crawler.common.filesystem.impl;

import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The locally mounted file system; ids are absolute paths.
 */
public class LocalFS implements FS {

  /**
   * Starts false; only open() and close() change it.
   */
  private boolean open;

  @Override
  public void init(CrawlConfig.View cfg) {
  }

  @Override
  public void shutdown() {
  }

  @Override
  public void validateConfig(CrawlConfig.View cfg) {
  }

  @Override
  public void open() {
    open = true;
  }

  @Override
  public boolean isOpen() {
    return open;
  }

  @Override
  public void close() {
    open = false;
  }

  private static Path path(String id) {
    // Removes the five characters of "file:", so "file:/tmp/a" becomes /tmp/a, then makes the
    // result absolute against the working directory, so "docs" becomes <working dir>/docs.
    return Paths.get(id.startsWith("file:") ? id.substring(5) : id).toAbsolutePath();
  }

  @Override
  public boolean exists(String id) {
    return Files.exists(path(id));
  }

  @Override
  public boolean isDirectory(String id) {
    return Files.isDirectory(path(id));
  }

  @Override
  public String[] getDirectoryListing(String id) throws FSException {
    // listFiles gives null when the path is not a directory or cannot be read, which is turned
    // into an FSException; an empty directory yields an empty array instead.
    File[] files = path(id).toFile().listFiles();
    if (null == files) {
      throw new FSException("Cannot list " + id);
    }
    // Sorting the absolute path strings gives the same order on every call, and each returned
    // entry can be passed back as an id.
    return Arrays.stream(files).map(File::getAbsolutePath).sorted().toArray(String[]::new);
  }

  @Override
  public long getLastModified(String id) throws FSException {
    try {
      return Files.getLastModifiedTime(path(id)).toMillis();
    } catch (IOException e) {
      throw new FSException("Cannot read " + id, e);
    }
  }

  @Override
  public int getLength(String id) throws FSException {
    try {
      return (int) Files.size(path(id));
    } catch (IOException e) {
      throw new FSException("Cannot read " + id, e);
    }
  }

  /**
   * Owner and group (POSIX systems), and whether the file is hidden or a link.
   */
  @Override
  public Map<String, Metadata> getMetadata(String id) throws FSException {
    Map<String, Metadata> metadata = new HashMap<>();
    Path p = path(id);
    try {
      // Any IOException from the calls below stops the whole read, so the caller gets no partial
      // map.
      metadata.put("owner", new Metadata<>(Files.getOwner(p).getName(), String.class));
      try {
        // NOFOLLOW_LINKS reads the attributes of a link itself rather than of its target.
        PosixFileAttributes a = Files.readAttributes(p, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        metadata.put("group", new Metadata<>(a.group().getName(), String.class));
      } catch (UnsupportedOperationException e) {
        // no POSIX group on this file system
      }
      metadata.put("isHidden", new Metadata<>(Files.isHidden(p), Boolean.class));
      metadata.put("isSymbolicLink", new Metadata<>(Files.isSymbolicLink(p), Boolean.class));
    } catch (IOException e) {
      throw new FSException("Cannot read the metadata of " + id, e);
    }
    return metadata;
  }

  @Override
  public byte[] read(String id) throws FSException {
    try {
      return Files.readAllBytes(path(id));
    } catch (IOException e) {
      throw new FSException("Cannot read " + id, e);
    }
  }

  @Override
  public void read(String id, byte[] bytes) throws FSException {
    // try-with-resources closes the stream on success and on failure.
    try (InputStream in = Files.newInputStream(path(id))) {
      int off = 0;
      int n;
      // One read may return fewer bytes than asked, hence the loop. It stops when the array is
      // full or read returns -1 at end of file, so a shorter file leaves the array's tail
      // unchanged and a longer one is cut at bytes.length.
      while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0) {
        off += n;
      }
    } catch (IOException e) {
      throw new FSException("Cannot read " + id, e);
    }
  }

  @Override
  public String getAbsolutePath(String id) {
    return path(id).toString();
  }

  @Override
  public String getName(String id) {
    Path name = path(id).getFileName();
    // getFileName is null for a root such as "/", which becomes "".
    return null == name ? "" : name.toString();
  }

  @Override
  public String getParent(String id) {
    Path parent = path(id).getParent();
    // A root has no parent, so "/" gives null.
    return null == parent ? null : parent.toString();
  }

  @Override
  public String getScheme() {
    return "file";
  }

  @Override
  public String getFileSeparator() {
    // The platform separator: "/" on Unix, "\" on Windows.
    return File.separator;
  }
}
