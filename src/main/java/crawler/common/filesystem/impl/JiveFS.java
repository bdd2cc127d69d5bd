/*
 * Presents Jive content as an FS by passing existence checks, listings, timestamps, lengths,
 * metadata, directory checks and reads to a JiveHelper. init must run first, because it creates
 * and configures that helper and every delegating method uses it. Paths are not composed:
 * getAbsolutePath returns the URL unchanged, and the separator, name and parent are empty strings.
 * open, shutdown and validateConfig do nothing, and isOpen reports false. The annotated constants
 * name the configuration keys, their titles and defaults.
 */
package crawler.common.filesystem.impl;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.util.JiveHelper;
import crawler.common.filesystem.util.JiveHelperImpl;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiveFS implements FS {

    private static final Logger LOG = LoggerFactory.getLogger(JiveFS.class);

    /**
     * Each annotated constant is a configuration key, and JiveAndaType returns these keys as its
     * FS properties.
     */
    @Property(title = "Jive username", type = Property.Type.STRING)
    public static final String JIVE_USERNAME_PROP = "username";

    /**
     * Marked as SECRET type, unlike the other keys, which are STRING or INTEGER.
     */
    @Property(title = "Jive password", type = Property.Type.SECRET)
    public static final String JIVE_PASSWORD_PROP = "password";

    @Property(title = "HTTP user-agent name", type = Property.Type.STRING,
            defaultValue = "Ixsadex-Anda/1.4")
    public static final String USER_AGENT_NAME_PROP = "userAgentName";

    @Property(title = "HTTP user-agent email address", type = Property.Type.STRING, defaultValue = "")
    public static final String USER_AGENT_EMAIL_PROP = "userAgentEmail";

    @Property(title = "HTTP user-agent web address", type = Property.Type.STRING, defaultValue = "")
    public static final String USER_AGENT_WEB_ADDR_PROP = "userAgentWebAddr";

    @Property(title = "Connection timeout (ms)", type = Property.Type.INTEGER, defaultValue = "10000")
    public static final String TIMEOUT_MS_PROP = "timeoutMS";

    /**
     * Null until init runs; set once there and used by every delegating method and by close.
     */
    private JiveHelper jiveHelper;

    @Override
    public void init(CrawlConfig.View config) throws ComponentInitException {
        jiveHelper = new JiveHelperImpl();
        jiveHelper.setConfiguration(config);
        jiveHelper.init();
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {
    }

    /**
     * Synchronized so that concurrent close calls reach the helper one at a time.
     */
    @Override
    public synchronized void close() throws FSException {
        jiveHelper.close();
    }

    @Override
    public boolean exists(String url) throws FSException {
        return jiveHelper.exists(url);
    }

    @Override
    public String getAbsolutePath(String url) throws FSException {
        return url;
    }

    @Override
    public String[] getDirectoryListing(String url) throws FSException {
        return jiveHelper.getDirectoryListing(url);
    }

    @Override
    public String getFileSeparator() {
        return "";
    }

    @Override
    public long getLastModified(String url) throws FSException {
        return jiveHelper.getLastModified(url);
    }

    @Override
    public int getLength(String url) throws FSException {
        return jiveHelper.getLength(url);
    }

    @Override
    public Map<String, Metadata> getMetadata(String url) throws FSException {
        return jiveHelper.getMetadata(url);
    }

    @Override
    public String getScheme() {
        return "jive";
    }

    @Override
    public String getName(String url) throws FSException {
        return "";
    }

    @Override
    public String getParent(String url) throws FSException {
        return "";
    }

    @Override
    public boolean isDirectory(String url) throws FSException {
        return jiveHelper.isDirectory(url);
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    @Override
    public void open() throws FSException {

    }

    /**
     * Costs two helper calls: the length is fetched first to size the buffer, e.g. a length of 512
     * gives a 512-byte array, which the two-argument read then fills.
     */
    @Override
    public byte[] read(String url) throws FSException {
        int length = getLength(url);
        byte[] response = new byte[length];
        read(url, response);
        return response;
    }

    @Override
    public void read(String url, byte[] bytes) throws FSException {
        jiveHelper.read(url, bytes);
    }
}
