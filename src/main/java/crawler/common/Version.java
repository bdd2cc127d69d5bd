package crawler.common;

/**
 * The crawler's version; the major version is the serial version of the crawl-database items.
 */
public final class Version {

  public static final Version CURRENT = new Version(1, 0);

  private final int major;
  private final int minor;

  private Version(int major, int minor) {
    this.major = major;
    this.minor = minor;
  }

  public int getMajorVersion() {
    return major;
  }

  @Override
  public String toString() {
    return major + "." + minor;
  }
}
