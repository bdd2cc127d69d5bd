/*
 * Contract for a type-specific builder of a user's SecurityFilter; AndaConnector selects
 * implementations by getTypeName().
 */
package com.ixsadex.connectors.anda;

import com.google.common.cache.Cache;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.SecurityFilter;

public interface AndaSecurityFilter {

  public SecurityFilter buildSecurityFilter(DataSource ds, String user, Cache<String, SecurityFilter> cache) throws Exception;

  public String getTypeName();
}
