/*
 * Holds one LDAP connection, opened in init() and used by every lookup until close() sets it back
 * to null, so init must run before any other call. Account names are turned into DNs by searching
 * sAMAccountName or cn under the configured search base. A user's groups come either from the SIDs
 * in its tokenGroups attribute or by repeatedly searching for groups whose member attribute holds
 * a DN already found. Entries are converted into User and Group objects whose login names prefix
 * the account name with the configured domain, and an optional UserGroupService adds SharePoint
 * groups when trimming is asked for.
 */
package crawler.common.sharepoint.ldap;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import crawler.common.sharepoint.service.UserGroupService;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.User;

import java.security.GeneralSecurityException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.SocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads users and groups from Active Directory (or any LDAP server with its attributes:
 * sAMAccountName, member, objectSid and the computed tokenGroups).
 */
public class LdapService {

	private static final Logger LOG = LoggerFactory.getLogger(LdapService.class);

	/**
	 * Compared case-insensitively with ldapReadGroupType; a null or empty mode also selects it.
	 */
	public static final String TOKEN_GROUPS = "TOKEN_GROUPS";

	/**
	 * Enough for toGroup and toUser to name an entry and for hasObjectClass to tell groups from
	 * users.
	 */
	private static final String[] ENTRY_ATTRIBUTES = { "objectClass", "sAMAccountName", "cn" };

	private final SharepointPropertiesWrapper sharepointPropertiesWrapper;
	private LDAPConnection connection;
	/**
	 * Optional; while null, findAllGroups adds no SharePoint groups.
	 */
	private UserGroupService userGroupService;

	public LdapService(SharepointPropertiesWrapper sharepointPropertiesWrapper) {
		this.sharepointPropertiesWrapper = sharepointPropertiesWrapper;
	}

	/**
	 * Connects and binds as the crawl account: by the DN found for its account name, else as
	 * user@domain.
	 */
	public void init() throws LDAPException, GeneralSecurityException {
		SharepointPropertiesWrapper p = sharepointPropertiesWrapper;
		LDAPConnectionOptions options = new LDAPConnectionOptions();
		// Clamps the timeout to 1..Integer.MAX_VALUE before the int cast, so 0 or a negative value
		// becomes 1 ms and 30000 stays 30000.
		int timeout = (int) Math.min(Integer.MAX_VALUE, Math.max(1, p.servicesTimeout));
		options.setConnectTimeoutMillis(timeout);
		options.setResponseTimeoutMillis(timeout);
		// A null factory gives a plain connection; with ldapSsl a TLS factory is built, its
		// SSLUtil chosen by avoidSslHostnameVerification.
		SocketFactory socketFactory = !p.ldapSsl ? null : (p.avoidSslHostnameVerification
				? new SSLUtil(new TrustAllTrustManager()) : new SSLUtil()).createSSLSocketFactory();
		// A zero or negative ldapPort falls back to 636 with SSL and 389 without.
		int port = p.ldapPort > 0 ? p.ldapPort : (p.ldapSsl ? 636 : 389);
		connection = new LDAPConnection(socketFactory, options, p.ldapHost, port);
		// Without a username the connection stays unbound.
		if (p.username != null && !p.username.isEmpty()) {
			String bindName = null;
			try {
				// This search runs before any bind; a refusal is only logged, and the bind falls
				// back below.
				bindName = getDistinguishedName(p.username);
			} catch (LDAPException e) {
				LOG.debug("Anonymous search refused by {}", p.getLdapUrl(), e);
			}
			if (bindName == null) {
				// For example username "svc" and domain "corp" bind as "svc@corp".
				bindName = p.username + "@" + p.domain;
			}
			connection.bind(bindName, p.password);
		}
	}

	public void close() {
		if (connection != null) {
			connection.close();
			// Clearing the field lets close() be called twice without error.
			connection = null;
		}
	}

	public void setUserGroupService(UserGroupService userGroupService) {
		this.userGroupService = userGroupService;
	}

	/**
	 * The DN of the user or group with this account name (a "DOMAIN\" prefix is dropped), or null.
	 */
	public String getDistinguishedName(String name) throws LDAPException {
		// lastIndexOf returns -1 without a backslash, so the whole name is kept; "CORP\svc" gives
		// "svc".
		String account = name.substring(name.lastIndexOf('\\') + 1);
		// The attribute list "1.1" asks for no attributes, only the DNs of the matches.
		SearchResult result = connection.search(sharepointPropertiesWrapper.ldapSearchBase,
				SearchScope.SUB, Filter.createORFilter(Filter.createEqualityFilter("sAMAccountName", account),
						Filter.createEqualityFilter("cn", account)), "1.1");
		// If several entries match, the first returned is used.
		return result.getEntryCount() == 0 ? null : result.getSearchEntries().get(0).getDN();
	}

	/**
	 * Adds the members of a group to users and groups, the members of nested groups included;
	 * visited holds the groups already read (null on the first call).
	 */
	public void getADGroupMembers(String groupDN, List<User> users, List<Group> groups,
			Set<String> visited) throws LDAPException {
		if (groupDN == null) {
			return;
		}
		// The same set is passed down the recursion, so each group is read once and a cycle such
		// as A member of B member of A ends; DNs are lowercased so that case differences do not
		// defeat the check.
		Set<String> seen = visited == null ? new HashSet<String>() : visited;
		if (!seen.add(groupDN.toLowerCase())) {
			return;
		}
		SearchResultEntry group = connection.getEntry(groupDN, "member");
		if (group == null || !group.hasAttribute("member")) {
			return;
		}
		for (String memberDN : group.getAttributeValues("member")) {
			SearchResultEntry member = connection.getEntry(memberDN, ENTRY_ATTRIBUTES);
			if (member == null) {
				continue;
			}
			// Groups are added before their own members, which are then appended to the same two
			// lists.
			if (member.hasObjectClass("group")) {
				groups.add(toGroup(member));
				getADGroupMembers(memberDN, users, groups, seen);
			} else {
				users.add(toUser(member));
			}
		}
	}

	/**
	 * All groups of a user: the directory groups, nested ones included (from the user's
	 * tokenGroups, or by following member links in other read modes), and with SharePoint
	 * trimming the SharePoint groups of the user found on the site.
	 */
	public List<Group> findAllGroups(User user, String queryUser, boolean spTrimming)
			throws Exception {
		List<Group> groups = new ArrayList<Group>();
		String userDN = getDistinguishedName(queryUser);
		if (userDN != null) {
			String mode = sharepointPropertiesWrapper.ldapReadGroupType;
			// The default path: a null, empty or TOKEN_GROUPS mode reads tokenGroups.
			if (mode == null || mode.isEmpty() || TOKEN_GROUPS.equalsIgnoreCase(mode)) {
				// tokenGroups is fetched by a read of the user's own entry.
				SearchResultEntry entry = connection.getEntry(userDN, "tokenGroups");
				byte[][] sids = entry == null ? null : entry.getAttributeValueByteArrays("tokenGroups");
				// A missing entry or attribute yields an empty loop; otherwise one search per SID,
				// each match becoming a directory group.
				for (byte[] sid : sids == null ? new byte[0][] : sids) {
					SearchResult result = connection.search(sharepointPropertiesWrapper.ldapSearchBase,
							SearchScope.SUB, Filter.createEqualityFilter("objectSid", sid), ENTRY_ATTRIBUTES);
					for (SearchResultEntry group : result.getSearchEntries()) {
						groups.add(toGroup(group));
					}
				}
			} else {
				// Breadth-first search from the user's DN: each newly found group's DN is queued,
				// so if the user is in A and A is in B, the first round finds A and the second
				// finds B. The seen set keeps a group from being added or queued twice.
				Set<String> seen = new HashSet<String>();
				Deque<String> members = new ArrayDeque<String>();
				members.add(userDN);
				while (!members.isEmpty()) {
					SearchResult result = connection.search(sharepointPropertiesWrapper.ldapSearchBase,
							SearchScope.SUB, Filter.createANDFilter(Filter.createEqualityFilter("objectClass", "group"),
									Filter.createEqualityFilter("member", members.poll())), ENTRY_ATTRIBUTES);
					for (SearchResultEntry group : result.getSearchEntries()) {
						if (seen.add(group.getDN().toLowerCase())) {
							groups.add(toGroup(group));
							members.add(group.getDN());
						}
					}
				}
			}
		}
		// SharePoint groups are added only with trimming on, a known user and a service set.
		if (spTrimming && user != null && userGroupService != null) {
			groups.addAll(userGroupService.getGroupCollectionFromUser(user.loginName));
		}
		return groups;
	}

	private String accountName(SearchResultEntry entry) {
		String name = entry.getAttributeValue("sAMAccountName");
		// Falls back to cn when sAMAccountName is absent.
		return name != null ? name : entry.getAttributeValue("cn");
	}

	private Group toGroup(SearchResultEntry entry) {
		Group group = new Group();
		group.name = accountName(entry);
		// loginName keeps the domain as configured and nameInAcl upper-cases it, so domain "corp"
		// and group "staff" give "corp\staff" and "CORP\staff".
		group.loginName = sharepointPropertiesWrapper.domain + "\\" + group.name;
		group.nameInAcl = sharepointPropertiesWrapper.domain.toUpperCase() + "\\" + group.name;
		// Marks the group as coming from the directory rather than SharePoint.
		group.sharepointGroup = false;
		return group;
	}

	private User toUser(SearchResultEntry entry) {
		User user = new User();
		user.name = accountName(entry);
		user.loginName = sharepointPropertiesWrapper.domain + "\\" + user.name;
		user.nameInAcl = sharepointPropertiesWrapper.domain.toUpperCase() + "\\" + user.name;
		return user;
	}
}
