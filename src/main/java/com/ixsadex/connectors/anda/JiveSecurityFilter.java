/*
 * Builds a per-user SecurityFilter for a data source by asking a JiveHelper for a filter string,
 * and caches the result under a key made from the collection and the user. On a cache miss it
 * reads the credentials and the first start link from the data source properties, configures and
 * initializes a fresh helper, and closes that helper in every case. Failures are logged and yield
 * an uncached filter built from an empty string, so a later call for the same key tries again.
 */
package com.ixsadex.connectors.anda;

import com.google.common.cache.Cache;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.SecurityFilter;

import crawler.common.filesystem.util.JiveHelper;
import crawler.common.filesystem.util.JiveHelperImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiveSecurityFilter implements AndaSecurityFilter {

    private transient Logger LOG = LoggerFactory.getLogger(JiveSecurityFilter.class);

    public SecurityFilter buildSecurityFilter(DataSource ds, String user, Cache<String, SecurityFilter> cache) {

        // The cache key joins the collection and the user with an underscore, e.g. collection
        // "docs" and user "alice" give "docs_alice".
        String key = ds.getCollection() + "_" +user;

        SecurityFilter securityFilter = cache.getIfPresent(key);
        if (securityFilter == null) {
            JiveHelper jiveHelper = new JiveHelperImpl();
            try {
                String username = (String)ds.getProperties().get("f.fs.username");
                String password = (String)ds.getProperties().get("f.fs.password");
                List<String> startUris = (List<String>)ds.getProperties().get("startLinks");
                // Only the first start link is passed on; a missing or empty list throws here and
                // falls into the catch below.
                String baseURL = startUris.get(0);

                Map<String, Object> config = new HashMap<>();
                config.put("username", username);
                config.put("password", password);
                config.put("startLinks", baseURL);
                // The timeout is fixed at 10000 ms here rather than read from the data source.
                config.put("timeoutMS", 10000);
                config.put("userAgentName", "IxsaDex-anda/1.0");
                config.put("userAgentEmail", "");
                config.put("userAgentWebAddr", "");

                jiveHelper.setConfiguration(config);
                jiveHelper.init();

                String securityFilterString = jiveHelper.buildSecurityFilter(user);

                securityFilter = new SecurityFilter(securityFilterString);
                // Only successful builds reach the cache.
                cache.put(key, securityFilter);
            } catch (Throwable t) {
                LOG.info("Error building security filter", t);
                securityFilter = new SecurityFilter("");
            } finally {
                // Close errors are logged and swallowed, so they cannot replace the filter already
                // chosen.
                try {
                    jiveHelper.close();
                } catch (Throwable t) {
                    LOG.info("Error closing jiveHelper", t);
                }
            }
        }
        return securityFilter;
    }


    public String getTypeName() {
        return "jive";
    }
}
