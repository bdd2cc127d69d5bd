// Stand-in for the Active Directory server the SharePoint connector reads: UnboundID's in-memory
// directory server, seeded from stubs/data/ldap (schema.ldif, directory.ldif).
package com.ixsadex.standin.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.schema.Schema;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Serves the directory on 127.0.0.1 (port 0: any free port). Each user's tokenGroups (the SIDs of
 * all groups it is in, nested ones included) is computed from the groups' member values.
 */
public class LdapStandIn {

  public static final String BASE = "dc=corp,dc=example";

  private final InMemoryDirectoryServer server;

  public LdapStandIn(int port, File data) throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
    config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(),
        Schema.getSchema(new File(data, "schema.ldif"))));
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), port, null));
    server = new InMemoryDirectoryServer(config);
    server.importFromLDIF(true, new File(data, "directory.ldif"));
    computeTokenGroups();
    server.startListening();
  }

  /**
   * tokenGroups is computed once at startup from member values and stored as an ordinary
   * attribute, so later group changes do not update it, and a user in no group gets none. In
   * Active Directory it is a constructed attribute, read only through a base-scope search, and it
   * also holds the primary group's SID.
   */
  private void computeTokenGroups() throws Exception {
    List<Entry> groups = server.search(BASE, com.unboundid.ldap.sdk.SearchScope.SUB, "(objectClass=group)").getSearchEntries()
        .stream().map(e -> (Entry) e).collect(java.util.stream.Collectors.toList());
    for (Entry user : server.search(BASE, com.unboundid.ldap.sdk.SearchScope.SUB, "(objectClass=user)").getSearchEntries()) {
      List<byte[]> sids = new ArrayList<>();
      Set<String> seen = new HashSet<>();
      Deque<String> members = new ArrayDeque<>();
      members.add(user.getParsedDN().toNormalizedString());
      while (!members.isEmpty()) {
        String member = members.poll();
        for (Entry group : groups) {
          for (String m : group.getAttributeValues("member") == null ? new String[0] : group.getAttributeValues("member")) {
            if (new com.unboundid.ldap.sdk.DN(m).toNormalizedString().equals(member)
                && seen.add(group.getParsedDN().toNormalizedString())) {
              sids.add(group.getAttributeValueBytes("objectSid"));
              members.add(group.getParsedDN().toNormalizedString());
            }
          }
        }
      }
      if (!sids.isEmpty()) {
        server.modify(user.getDN(), new Modification(ModificationType.REPLACE, "tokenGroups", sids.toArray(new byte[0][])));
      }
    }
  }

  public int getPort() {
    return server.getListenPort();
  }

  public void stop() {
    server.shutDown(true);
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 10389;
    LdapStandIn s = new LdapStandIn(port, new File(args.length > 1 ? args[1] : "stubs/data/ldap"));
    System.out.println("LDAP stand-in on ldap://127.0.0.1:" + s.getPort() + " base " + BASE);
  }
}
