// Stand-in for the host platform's BasicAclProcessor: only what the plug-in calls.
package com.ixsadex.connectors.security;

import com.ixsadex.common.models.SecurityFilter;

import java.util.List;

/**
 * Matches documents whose ACL field holds any of the principals' names, in the form the plug-in's
 * own filters use: {!lucene q.op=OR} acls_ss:"DOMAIN\\USER" acls_ss:"GROUP" ... Each name is a
 * quoted term (backslashes and quotes escaped). The prefix (e.g. "SP") only labels the source of
 * the ACLs: it is not added to the terms, because the crawled ACL values (SharePoint's acls_ss:
 * upper-cased DOMAIN\login) carry none. Principals with a null or empty name are skipped; with
 * none left the filter is "-*:*", which matches nothing.
 */
public class BasicAclProcessor implements AclProcessor {

  private final String aclField;
  private final String prefix;

  public BasicAclProcessor(String aclField, String prefix) {
    this.aclField = aclField;
    this.prefix = prefix;
  }

  @Override
  public SecurityFilter buildSearchFilter(List<Principal> principals) {
    StringBuilder filter = new StringBuilder("{!lucene q.op=OR}");
    int terms = 0;
    for (Principal p : principals) {
      String name = p.getName();
      if (name == null || name.isEmpty()) {
        continue;
      }
      filter.append(' ').append(aclField).append(':').append(quoteTerm(name));
      terms++;
    }
    return new SecurityFilter(terms == 0 ? "-*:*" : filter.toString());
  }

  private static String quoteTerm(String value) {
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  @Override
  public String toString() {
    return "BasicAclProcessor[" + prefix + ", " + aclField + "]";
  }
}
