package crawler.common.filesystem.util;

import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;

import java.util.Map;

/**
 * Operations a Jive helper gives to JiveFS and JiveSecurityFilter: configuration from a crawl
 * config view or a plain map, init, file-system-style queries and reads, raw GET requests,
 * per-user security filter strings, and close. Both callers set the configuration, then call init,
 * before any other use.
 */
public interface JiveHelper {

    public void setConfiguration(CrawlConfig.View config);

    public void setConfiguration(Map<String, Object> map);

    public void init();

    public void close() throws FSException ;

    public boolean exists(String url) throws FSException ;

    public String[] getDirectoryListing(String url) throws FSException ;

    public long getLastModified(String url) throws FSException ;

    public int getLength(String url) throws FSException ;

    public byte[] read(String url) throws FSException ;

    public void read(String url, byte[] bytes) throws FSException ;

    /**
     * Returns an int and writes the reply into the supplied StringBuffer, which the caller owns.
     */
    public int executeGet(String url, String bodyString, StringBuffer response) throws Exception ;

    public boolean isDirectory(String uris) throws FSException;

    public Map<String, FS.Metadata> getMetadata(String url) throws FSException;

    public String buildSecurityFilter(String user);

}
