// Stand-in for the host platform's AclProcessor: only what the plug-in calls.
package com.ixsadex.connectors.security;

import com.ixsadex.common.models.SecurityFilter;

import java.util.List;

/** Turns a searcher's principals into a search filter. */
public interface AclProcessor {

  SecurityFilter buildSearchFilter(List<Principal> principals);
}
